package de.ralvilor.shared.archiv.xfilter.export.devices;

import com.ser.blueline.IOverlay;
import com.ser.blueline.IOverlayLayer;

/**
 * 
 * This is a helper interface for storing information about overlays
 * and their positions.
 *
 */

public interface IOverlayInfo {
    /**
     * Get the layer where the overlay is placed.
     * 
     * @return the overlay layer
     */
    IOverlayLayer getOverlayLayer();
    
    /**
     * Get the overlay.
     * 
     * @return the overlay
     */
    IOverlay getOverlay();
    
    /**
     * Get the overlay's x start position.
     * 
     * @return the x start position
     */
    float getStartX();
    
    /**
     * Get the overlay's y start position.
     * 
     * @return the y start position
     */
    float getStartY();
    
    /**
     * Get the overlay's x end position.
     * 
     * @return the x end position
     */
    float getEndX();
    
    /**
     * Get the overlay's y end position.
     * 
     * @return the y end position
     */
    float getEndY();
}
