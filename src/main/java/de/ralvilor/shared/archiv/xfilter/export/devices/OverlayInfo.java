package de.ralvilor.shared.archiv.xfilter.export.devices;

import com.ser.blueline.IOverlay;
import com.ser.blueline.IOverlayLayer;

/**
 * 
 * This is a helper class for storing information about overlays
 * and their positions.
 *
 */
public class OverlayInfo implements IOverlayInfo {
    /**
     * Set only by the constructor and with no setters, so an instance never changes after
     * creation, though the layer and overlay objects may.
     */
    private IOverlayLayer overlayLayer;
    private IOverlay overlay;
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    
    /**
     * Creates a new overlay info.
     * 
     * @param overlayLayer the overlay layer
     * @param overlay the overlay
     * @param startPositionX the x start position of the overlay
     * @param startPositionY the y start position of the overlay
     * @param endPositionX the x end position of the overlay
     * @param endPositionY the y end position of the overlay
     */
    protected OverlayInfo(IOverlayLayer overlayLayer, IOverlay overlay, float startPositionX, float startPositionY, float endPositionX, float endPositionY) {
        // No argument is checked: a null layer or overlay, or end positions smaller than start
        // positions, are stored as given.
        this.overlayLayer = overlayLayer;
        this.overlay = overlay;
        this.startX = startPositionX;
        this.startY = startPositionY;
        this.endX = endPositionX;
        this.endY = endPositionY;
    }

    @Override
    public IOverlayLayer getOverlayLayer() {
        return this.overlayLayer;
    }

    @Override
    public IOverlay getOverlay() {
        return this.overlay;
    }

    @Override
    public float getStartX() {
        return this.startX;
    }

    @Override
    public float getStartY() {
        return this.startY;
    }

    @Override
    public float getEndX() {
        return this.endX;
    }

    @Override
    public float getEndY() {
        return this.endY;
    }
    
    
}
