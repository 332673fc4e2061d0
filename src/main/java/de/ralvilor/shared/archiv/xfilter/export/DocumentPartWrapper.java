package de.ralvilor.shared.archiv.xfilter.export;

import com.ser.blueline.IDocumentPart;
import com.ser.blueline.ISession;
import com.ser.blueline.watermark.IWatermarkContainer;

/**
 * Wrapper arround the IDocumentPart Interface
 * 
 */
public class DocumentPartWrapper {
	/**
	 * DocumentPart to export
	 */
	private IDocumentPart documentPart;
	
	/**
	 * Session that created the documentPart
	 */
	private ISession session;
	
	/**
	 * Flag if annotation of documentPart 
	 * should be rendered or not 
	 */
	private boolean renderAnnotation;
	
	/**
	 * WatermarkContainer holding watermarks
	 * that should be added at rendering.
	 */
	private IWatermarkContainer watermark;
	
	/**
	 * Flag if page numbering should be reset
	 * for this document part.
	 */
	private boolean restartNumbering;
	
	/**
	 * @param part DocumentPart to export.
	 * @param session Session that created the documentPart
	 * @param renderAnnotation Flag if annotations should be rendered
	 */
	public DocumentPartWrapper(IDocumentPart part, ISession session, boolean renderAnnotation){
		// Leaves watermark null and restartNumbering false, so callers of getWatermark must handle
		// null for parts built this way.
		this.documentPart=part;
		this.session=session;
		this.renderAnnotation=renderAnnotation;
		this.watermark=null;
	}
	
	/**
	 * @param part DocumentPart to export.
	 * @param session Session that created the documentPart
	 * @param renderAnnotation Flag if annotations should be rendered
	 * @param watermark WatermarkContainer with watermark
	 * to render
	 * @param restartNumbering If PageNumbering should be restarted.
	 */
	public DocumentPartWrapper(IDocumentPart part, ISession session, boolean renderAnnotation,IWatermarkContainer watermark, boolean restartNumbering){
		// Arguments are stored as given without checks, so watermark and session may still be null
		// here.
		this.documentPart=part;
		this.session=session;
		this.renderAnnotation=renderAnnotation;
		this.watermark=watermark;
		this.restartNumbering=restartNumbering;
	}

	public IDocumentPart getDocumentPart() {
		return documentPart;
	}

	public boolean isRenderAnnotation() {
		return renderAnnotation;
	}

	/**
	 * @return the restartNumbering
	 */
	public boolean isRestartNumbering() {
		return restartNumbering;
	}

	public ISession getSession() {
		return session;
	}
	
	/**
	 * Null when the three-argument constructor was used.
	 */
	public IWatermarkContainer getWatermark(){
		return this.watermark;
	}
}
