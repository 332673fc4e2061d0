/*
 * Exposes an array of overlay layers through its single method.
 */
package de.ralvilor.shared.archiv.xfilter.export;

import com.ser.blueline.IOverlayLayer;

public interface IAnnotationSource {
	
	IOverlayLayer[] getOverlayLayer();
}
