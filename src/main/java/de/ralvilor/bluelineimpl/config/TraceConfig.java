/*
 * Reads tracing switches for the archive and Seratio connections from the "Trace" section, each
 * paired with a target directory, plus the trace file extension. For each kind the flag is set
 * first and the directory check runs after it, so a missing or unusable directory forces that
 * trace off whatever the flag says. Directories are checked only at construction, and later
 * changes on disk are not seen.
 */
package de.ralvilor.bluelineimpl.config;

import com.ser.blueline.IProperties;

import de.ralvalix.tools.BluelineUtils;

import java.io.File;

import org.apache.commons.logging.Log;

public class TraceConfig {
	public static final String TRACE_SECTION_NAME = "Trace";
	
	public static final boolean DEFAULT_ARCHIVE_TRACE = false;
	public static final boolean DEFAULT_SERATIO_TRACE = false;
	public static final String DEFAULT_EXTENSION = ".trace";
	
	/**
	 * After the constructor, true here implies archiveTraceDir is set; the same holds for
	 * seratioTrace and seratioTraceDir.
	 */
	protected boolean archivTrace;
	protected boolean seratioTrace;
	
	protected File archiveTraceDir;
	protected File seratioTraceDir;
	
	protected String extension;
	
	private static final Log logger = BluelineUtils.getLog("blueline.config.trace");
	
	public TraceConfig(IProperties props) {
		super();
		String tmp;
		File f;
		
		tmp = props.getProperty(TRACE_SECTION_NAME,"ArchiveTrace");
		if (tmp==null) {
			logger.info ("ArchiveTrace not set. Set default to : "+DEFAULT_ARCHIVE_TRACE);
			setArchivTrace(DEFAULT_ARCHIVE_TRACE);
		} else {
			// Any value but "0" turns tracing on, so "1" and "yes" both give true.
			boolean btmp = (!"0".equalsIgnoreCase(tmp));
			logger.info("Set ArchiveTrace to: "+btmp);
			setArchivTrace(btmp);
		}
		
		tmp = props.getProperty(TRACE_SECTION_NAME,"ArchiveTraceDir");
		if (tmp==null) {
			logger.info("ArchiveTraceDir not set->ArchiveTrace disabled");
			setArchivTrace(false);
		} else {
			f = new File(tmp);
			// The path must exist, be a directory and be writable. Otherwise it is not stored and
			// the flag set above is cleared, so ArchiveTrace=1 with a read-only path ends with
			// tracing off.
			if ((f.exists()) && f.isDirectory() && (f.canWrite()))  {
				logger.info("Use ArchiveTraceDir "+f.getAbsolutePath()+" for tracing");
				// The directory is stored even when ArchiveTrace itself is off.
				setArchiveTraceDir(f);
			} else {
				logger.info("Can't use ArchiveTraceDir >"+f.getAbsolutePath()+"< for trace->ArchiveTrace disabled.");
				setArchivTrace(false);
			}
		}
		
		tmp = props.getProperty(TRACE_SECTION_NAME,"SeratioTrace");
		if (tmp==null) {
			logger.info ("SeratioTrace not set. Set default to : "+DEFAULT_SERATIO_TRACE);
			setSeratioTrace(DEFAULT_SERATIO_TRACE);
		} else {
			boolean btmp = (!"0".equalsIgnoreCase(tmp));
			logger.info("Set SeratioTrace to: "+btmp);
			setSeratioTrace(btmp);
		}
		
		tmp = props.getProperty(TRACE_SECTION_NAME,"SeratioTraceDir");
		if (tmp==null) {
			logger.info("SeratioTraceDir not set->SeratioTrace disabled");
			setSeratioTrace(false);
		} else {
			f = new File(tmp);
			if ((f.exists()) && f.isDirectory() && (f.canWrite()))  {
				logger.info("Use SeratioTraceDir "+f.getAbsolutePath()+" for tracing");
				setSeratioTraceDir(f);
			} else {
				logger.info("Can't use SeratioTraceDir >"+f.getAbsolutePath()+"< for trace->SeratioTrace disabled.");
				setSeratioTrace(false);
			}
		}
		
		tmp = props.getProperty(TRACE_SECTION_NAME,"TraceFileExtension");
		if (tmp==null) {
			logger.info("TraceFileExtension not set. Set default to : "+DEFAULT_EXTENSION);
			setExtension(DEFAULT_EXTENSION);
		} else {
			// The extension is stored exactly as given, with no dot added, while the default
			// already includes one.
			logger.info("Set TraceFileExtension to: >"+tmp+"<");
			setExtension(tmp);
		}		
	}

	public boolean isArchivTrace() {
		return archivTrace;
	}

	public void setArchivTrace(boolean archivTrace) {
		this.archivTrace = archivTrace;
	}

	public boolean isSeratioTrace() {
		return seratioTrace;
	}

	public void setSeratioTrace(boolean seratioTrace) {
		this.seratioTrace = seratioTrace;
	}

	public File getArchiveTraceDir() {
		return archiveTraceDir;
	}

	public void setArchiveTraceDir(File archiveTraceDir) {
		this.archiveTraceDir = archiveTraceDir;
	}

	public File getSeratioTraceDir() {
		return seratioTraceDir;
	}

	public void setSeratioTraceDir(File seratioTraceDir) {
		this.seratioTraceDir = seratioTraceDir;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

}
