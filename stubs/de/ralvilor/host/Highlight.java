/*
 * Stand-in for an object that the host application hands to the filters; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.IHighlight;

import java.io.Serializable;

/**
 * A word to highlight and its penalty, which picks the colour.
 */
public class Highlight implements IHighlight, Serializable {

    private static final long serialVersionUID = 1L;

    private final String content;
    private final int penalty;

    public Highlight(String content, int penalty) {
        this.content = content;
        this.penalty = penalty;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public int getPenalty() {
        return penalty;
    }
}
