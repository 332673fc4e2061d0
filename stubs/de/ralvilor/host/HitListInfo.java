/*
 * Stand-in for an object that the host application hands to the filters; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.IHighlight;
import com.ser.blueline.IHitListInfo;

import de.ralvilor.bluelineimpl.interfaces.IInternalHitListInfo;

import java.io.Serializable;

/**
 * A hit list: the extract text and the words to highlight in it. Hit lists of the same extract
 * are the same hit list.
 */
public class HitListInfo implements IHitListInfo, IInternalHitListInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private final String extract;
    private final IHighlight[] highlights;

    public HitListInfo(String extract, IHighlight... highlights) {
        this.extract = extract;
        this.highlights = highlights;
    }

    @Override
    public String getExtract() {
        return extract;
    }

    @Override
    public String getExtractIdentifier() {
        return extract;
    }

    @Override
    public IHighlight[] getHighlights() {
        return highlights;
    }
}
