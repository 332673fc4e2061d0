/*
 * Builds the Open API listener set from the "OpenApiListener" section of the properties, where
 * each entry names a class, optionally followed by a colon and an init parameter. The constructor
 * instantiates each named class by reflection, calls init on it once for each listener interface
 * it implements, and collects it into per-interface lists. Those lists become the arrays returned
 * by the getters, and only one query action listener is kept. After construction,
 * setDocumentServerReferenzes hands a server to the document part listeners, and silentDump
 * appends text to a dump file kept open across calls.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IDocumentServer;
import com.ser.blueline.IProperties;
import com.ser.blueline.openapi.IArchiveListener;
import com.ser.blueline.openapi.IDocIDQueryListener;
import com.ser.blueline.openapi.IDocumentPartListener;
import com.ser.blueline.openapi.IInitListener;
import com.ser.blueline.openapi.IKeyChangeListener;
import com.ser.blueline.openapi.ILoginListener;
import com.ser.blueline.openapi.IQueryActionListener;
import com.ser.blueline.openapi.IQueryListener;
import com.ser.blueline.openapi.OpenApiException;

import de.ralvilor.bluelineimpl.interfaces.IRawDataListener;
import de.ralvilor.shared.properties.ItaProperties;
import de.ralvalix.tools.BluelineUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.logging.Log;

public class OpenApiConfig
{
	private static final Log logger = BluelineUtils.getLog("blueline.openapi.config");

	/**
	 * The section name is used both with getSection for the key list and with getProperty for each
	 * entry's value.
	 */
	protected String LISTENER_SECTION_NAME = "OpenApiListener";

	/**
	 * Each array starts empty, so the getters return empty arrays rather than null when the
	 * properties hold no listener section; the setters may replace them with any array.
	 */
	protected IQueryListener[] queryListener = new IQueryListener[0];
	protected IRawDataListener[] rawDataListener = new IRawDataListener[0];
	protected IDocIDQueryListener[] didQueryListener = new IDocIDQueryListener[0];
	protected IDocumentPartListener[] docPartListener = new IDocumentPartListener[0];
	protected IArchiveListener[]  archiveListener   = new IArchiveListener[0];
	protected IKeyChangeListener[]keyChangeListener =new IKeyChangeListener[0];
	protected IInitListener[] 	  initListener      =new IInitListener[0];
	protected ILoginListener[]    loginListener     =new ILoginListener[0];
	/**
	 * Stays null unless the section names a class implementing IQueryActionListener whose init
	 * succeeds.
	 */
	protected IQueryActionListener queryActionListener=null;
	
	protected Writer out;
	
	public OpenApiConfig(IProperties props)
	{
		List<IQueryListener> qrListener=new ArrayList<IQueryListener>();
		List<IArchiveListener> archiveListener=new ArrayList<IArchiveListener>();
		List<IKeyChangeListener> kcListener   =new ArrayList<IKeyChangeListener>();
		List<IInitListener> iListener   =new ArrayList<IInitListener>();
		List<ILoginListener> lListener   =new ArrayList<ILoginListener>();
		List<IDocIDQueryListener> didListener   =new ArrayList<IDocIDQueryListener>();
		List<IDocumentPartListener> dpListener   =new ArrayList<IDocumentPartListener>();
		List<IRawDataListener> rdListener   =new ArrayList<IRawDataListener>();
		Hashtable<String, String> listenerProps=null;
		// Listing the section needs ItaProperties; with any other IProperties, or with no section,
		// the constructor returns early and every listener array stays empty.
		if ((props instanceof ItaProperties)){
			ItaProperties ita =(ItaProperties)props;
			listenerProps= ita.getSection(LISTENER_SECTION_NAME);
		} else {
			return;
		}
		if (listenerProps==null){
			return; // No listeners
		} 
		// Hashtable key order is not the order in the file, so neither the order of listeners in
		// each array nor which query action listener is kept follows the configuration order.
		Enumeration<String> enumeration =listenerProps.keys();
		while (enumeration.hasMoreElements()){
			String key=enumeration.nextElement();
			String listenerName=props.getProperty(LISTENER_SECTION_NAME, key);
			String param=null;
			int colonPos;
			// Splits "class:param" at the first colon; e.g. "a.b.Listener: mode=1" gives class
			// "a.b.Listener" and param "mode=1". A colon at position 0, or no colon, leaves the
			// whole value as the class name and param null.
			if ((colonPos=listenerName.indexOf(':'))>0){
				param=listenerName.substring(colonPos+1).trim();
				listenerName=listenerName.substring(0,colonPos).trim();
			}
			logger.debug("Init for Listener:"+key);
			// Null when the class could not be loaded or instantiated; null matches none of the
			// instanceof tests below, so it ends in the unknown-listener log.
			Object candidate=getListenerForName(listenerName);


			// The checks are independent rather than else-if, so one object implementing several
			// interfaces gets init called once per interface and is added to each matching list.
			// found stays true even when init fails, so a failed init is not also reported as
			// unknown.
			boolean found=false;
			if (candidate instanceof IQueryListener){				
				IQueryListener listener=(IQueryListener)candidate;
				try {
					listener.init(param);
					qrListener.add(listener);
				} catch (OpenApiException e) {
					logger.error("InitError for listener:>"+listenerName+"<:",e);
				}
				found=true;
			}
			if (candidate instanceof IRawDataListener){				
				IRawDataListener listener=(IRawDataListener)candidate;
				try {
					listener.init(param);
					rdListener.add(listener);
				} catch (OpenApiException e) {
					logger.error("InitError for listener:>"+listenerName+"<:",e);
				}
				found=true;
			}
			if (candidate instanceof IDocIDQueryListener){
				IDocIDQueryListener listener=(IDocIDQueryListener)candidate;
				try {
					listener.init(param);
					didListener.add(listener);
				} catch (OpenApiException e) {
					logger.error("InitError for listener:>"+listenerName+"<:",e);
				}
				found=true;
			}
			if (candidate instanceof IDocumentPartListener){
				IDocumentPartListener listener=(IDocumentPartListener)candidate;
				try {
					listener.init(param);
					dpListener.add(listener);
				} catch (OpenApiException e) {
					logger.error("InitError for listener:>"+listenerName+"<:",e);
				}
				found=true;
			}
			if (candidate instanceof IArchiveListener){
				IArchiveListener listener=(IArchiveListener)candidate;
				try {
					listener.init(param);
					archiveListener.add(listener);
				} catch (OpenApiException e) {
					logger.error("InitError for listener:>"+listenerName+"<:",e);
				}
				found=true;
			}
			if (candidate instanceof IKeyChangeListener){
				IKeyChangeListener listener=(IKeyChangeListener)candidate;
				try {
					listener.init(param);
					kcListener.add(listener);
				} catch (OpenApiException e) {
					logger.error("InitError for listener:>"+listenerName+"<:",e);
				}
				found=true;
			}
			if (candidate instanceof IInitListener){
				IInitListener listener=(IInitListener)candidate;
				try {
					listener.init(param);
					iListener.add(listener);
				} catch (OpenApiException e) {
					logger.error("InitError for listener:>"+listenerName+"<:",e);
				}
				found=true;
			}
			if (candidate instanceof ILoginListener){
				ILoginListener listener=(ILoginListener)candidate;
				try {
					listener.init(param);
					lListener.add(listener);
				} catch (OpenApiException e) {
					logger.error("InitError for listener:>"+listenerName+"<:",e);
				}
				found=true;
			}
			if (candidate instanceof IQueryActionListener){
				// The first accepted query action listener wins; later candidates are logged and
				// skipped without init. A candidate whose init throws leaves the slot free for
				// later ones.
				if (queryActionListener!=null){
					logger.error("QueryListener already registerd. Only one allowed ! Listener ignored:"+key);
				} else {
					IQueryActionListener listener=(IQueryActionListener)candidate;
					try {
						listener.init(param);
						queryActionListener=listener;
					} catch (OpenApiException e) {
						logger.error("InitError for listener:>"+listenerName+"<:",e);
					} 
				}
				found=true;
			}
			
			if (!found){
				logger.error("Unknown listener:>"+listenerName+"<:");
			}
		}
		// Lists become arrays only after the loop; the local archiveListener list shadows the
		// field, hence the this. on that assignment.
		queryListener=new IQueryListener[qrListener.size()];
		qrListener.toArray(queryListener);

		this.rawDataListener=new IRawDataListener[rdListener.size()];
		rdListener.toArray(this.rawDataListener);

		this.archiveListener=new IArchiveListener[archiveListener.size()];
		archiveListener.toArray(this.archiveListener);
		
		keyChangeListener=new IKeyChangeListener[kcListener.size()];
		kcListener.toArray(this.keyChangeListener);
		
		initListener=new IInitListener[iListener.size()];
		iListener.toArray(this.initListener);
		
		loginListener=new ILoginListener[lListener.size()];
		lListener.toArray(this.loginListener);

		didQueryListener=new IDocIDQueryListener[didListener.size()];
		didListener.toArray(this.didQueryListener);

		docPartListener=new IDocumentPartListener[dpListener.size()];
		dpListener.toArray(this.docPartListener);
		
	}

	public IQueryListener[] getQueryListener(){
		return queryListener;
	}
	public void setQueryListener(IQueryListener[] queryResultListener){
		this.queryListener=queryResultListener;
	}
	

	public IRawDataListener[] getRawDataListener(){
		return rawDataListener;
	}
	public void setQueryListener(IRawDataListener[] rawDataListener){
		this.rawDataListener=rawDataListener;
	}
	
	public IArchiveListener[] getArchiveListener(){
		return archiveListener;
	}
	public void setArchiveListener(IArchiveListener[] archiveListener){
		this.archiveListener=archiveListener;
	}
	

	public IKeyChangeListener[] getKeyChangeListener(){
		return keyChangeListener;
	}
	public void setKeyChangeListener(IKeyChangeListener[] keyChangeListener){
		this.keyChangeListener=keyChangeListener;
	}
	

	public IQueryActionListener getQueryActionListener(){
		return queryActionListener;
	}
	public void setQueryActionListener(IQueryActionListener queryListener){
		this.queryActionListener=queryListener;
	}

	public IInitListener[] getInitListener() {
		return initListener;
	}
	public void setInitListener(IInitListener[] initListener) {
		this.initListener = initListener;
	}
	
	public ILoginListener[] getLoginListener() {
		return loginListener;
	}
	public void setLoginListener(ILoginListener[] loginListener) {
		this.loginListener = loginListener;
	}
	
	public IDocIDQueryListener[] getDidQueryListener() {
		return didQueryListener;
	}
	public void setDidQueryListener(IDocIDQueryListener[] didQueryListener) {
		this.didQueryListener = didQueryListener;
	}
	
	public IDocumentPartListener[] getDocPartListener() {
		return docPartListener;
	}
	public void setDocPartListener(IDocumentPartListener[] docPartListener) {
		this.docPartListener = docPartListener;
	}
	
	/**
	 * Loads the class by name and creates it through its no-argument constructor; any Exception,
	 * such as a missing class or an inaccessible constructor, is logged and yields null instead of
	 * propagating.
	 */
	protected Object getListenerForName(String className)
	{
		Object listener=null;
		try {
			Class clazz=Class.forName(className);
			listener=clazz.newInstance();
		} catch (Exception e) {
			logger.error("Can't load class:>"+className+"<:"+e.getMessage());			
		}
		return listener;
	}

	/**
	 * Opens the writer at the filesystem root lazily on the first call and keeps it open for later
	 * calls; each dump becomes one line and is flushed at once, and I/O errors are only logged.
	 */
	public void silentDump(String dump)
	{
		try {
			if (out==null){
				out=new FileWriter("/bluelinedump.txt");
			}
			out.write(dump+"\n");
			out.flush();
		} catch (IOException e){
			logger.error("Problem in silentDump",e);
		}
	}

	/**
	 * Only listeners in the current docPartListener array receive the server, so listeners set
	 * later through setDocPartListener need another call.
	 */
	public void setDocumentServerReferenzes(IDocumentServer server) {
		for (int i=0;i<docPartListener.length;i++){
			docPartListener[i].setDocumentServerReferenz(server);
		}
	}

}
