/*
 * Stand-in for an object that the host application hands to the filters; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.ICommentOverlay;

import java.awt.Color;
import java.awt.Point;

/**
 * A text comment on the page, in black Arial 12 on white unless set otherwise.
 */
public class CommentOverlay extends Overlay implements ICommentOverlay {

    private static final long serialVersionUID = 1L;

    private final String[] text;
    private String fontName = "Arial";
    private float fontSize = 12f;

    public CommentOverlay(Point start, String... text) {
        this(2, start, text);
    }

    protected CommentOverlay(int objectType, Point start, String... text) {
        super(objectType, start, null);
        this.text = text;
        this.color = Color.BLACK;
    }

    public void setFont(String fontName, float fontSize) {
        this.fontName = fontName;
        this.fontSize = fontSize;
    }

    /** 0: horizontal text. */
    @Override
    public int getAlignment() {
        return 0;
    }

    @Override
    public Color getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public String getFontName() {
        return fontName;
    }

    @Override
    public float getFontSize() {
        return fontSize;
    }

    @Override
    public int getFontWeight() {
        return 400;
    }

    @Override
    public int getOpacity() {
        return 100;
    }

    @Override
    public boolean getStrikeOut() {
        return false;
    }

    @Override
    public String[] getText() {
        return text;
    }

    @Override
    public boolean getUnderline() {
        return false;
    }

    @Override
    public boolean isItalic() {
        return false;
    }
}
