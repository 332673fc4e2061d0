/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline;

import java.awt.Color;
import java.awt.Point;

public interface ICommentOverlay extends IOverlay {
    int getAlignment();

    Color getBackgroundColor();

    Color getColor();

    String getFontName();

    float getFontSize();

    int getFontWeight();

    int getOpacity();

    Point getStartPosition();

    boolean getStrikeOut();

    String[] getText();

    boolean getUnderline();

    boolean isItalic();
}
