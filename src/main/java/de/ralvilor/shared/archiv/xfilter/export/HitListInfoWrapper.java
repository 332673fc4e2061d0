/*
 * Holds a hit list info together with its session, watermark container and page-numbering flag.
 * The constructor sets all four fields once, and since there are no setters the getters always
 * return those values.
 */
package de.ralvilor.shared.archiv.xfilter.export;

import com.ser.blueline.IHitListInfo;
import com.ser.blueline.ISession;
import com.ser.blueline.watermark.IWatermarkContainer;

/**
 * Wrapper around IHitListInfo interface
 */
public class HitListInfoWrapper {
	
	private IHitListInfo hitListInfo;
	
	private IWatermarkContainer watermarks;
	
	private ISession session;
	
	private boolean restartNumbering;
	
	/**
	 * None of the arguments is checked, so a null passed here comes back as null from its getter.
	 */
	public HitListInfoWrapper(IHitListInfo info, ISession session, IWatermarkContainer watermarks, boolean restartNumbering){
		this.hitListInfo=info;
		this.session=session;
		this.watermarks=watermarks;
		this.restartNumbering=restartNumbering;
	}

	public IHitListInfo getHitListInfo() {
		return hitListInfo;
	}

	public ISession getSession() {
		return session;
	}

	public IWatermarkContainer getWatermarks() {
		return watermarks;
	}

	public boolean isRestartNumbering() {
		return restartNumbering;
	}

}
