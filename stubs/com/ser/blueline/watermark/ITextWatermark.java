/*
 * Stand-in for the host application's API (com.ser.blueline), which no registry serves.
 * It declares only what this library calls; see README, "Stand-ins".
 */
package com.ser.blueline.watermark;

public interface ITextWatermark extends IWatermark {
    int[] getColor();

    String getFont();

    float getFontsize();

    int[] getPosition();

    int getRotation();

    String getText();
}
