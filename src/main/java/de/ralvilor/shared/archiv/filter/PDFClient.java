/*
 * Collects document parts and section markers in memory and turns them into one stored result
 * through a single server round trip. The first call to getDocumentInputStream or getDocumentSize
 * serializes the whole list over a socket to srvName:srvPort. It then copies every byte of the
 * reply into a temp file with a .pdf suffix in tmpDir. Later calls reuse that file until close
 * deletes it. Metadata setters are ignored, and header, footer, page offset and bookmark calls
 * throw.
 */
package de.ralvilor.shared.archiv.filter;

import com.ser.blueline.BlueLineException;
import com.ser.blueline.IDocumentFilter;
import com.ser.blueline.IDocumentPart;
import com.ser.blueline.IHitListInfo;
import com.ser.blueline.ISession;
import com.ser.blueline.NotImplementedException;
import com.ser.blueline.TextAlignment;
import com.ser.blueline.watermark.IWatermarkContainer;

import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvalix.ita.net.ConnectionFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Document Filter for server client Processing
 * 
 */
public class PDFClient implements IDocumentFilter {

	/**
	 * Holds entries in call order: document parts, a section name (an empty string for null) for
	 * an opened section, and null for a closed one.
	 */
	private ArrayList<Object> parts = new ArrayList<>();
	/**
	 * Set only after the reply has been fully written to the file; close clears it when deletion
	 * succeeds, so the next request contacts the server again.
	 */
	private boolean savedToFile = false;
	/**
	 * Replaced on every saveToFile call; null until the first save.
	 */
	private String fileName;

	private String srvName;
	private int srvPort;
	private String tmpDir;

	private static final String NOT_AVAILABLE_MSG = "Not available for PDFClient";

	public PDFClient(String srvName, int srvPort, String tmpDir) {
		this.srvName = srvName;
		this.srvPort = srvPort;
		this.tmpDir = tmpDir;
	}

	@Override
	public InputStream getDocumentInputStream() {
		// An empty list is rejected before any temp file or socket is created.
		if (parts.isEmpty())
			throw new BlueLineException("no document parts");

		try {

			// While savedToFile stays true, no new round trip is made and the same file is
			// reopened.
			if (!isSavedToFile())
				saveToFile();

			return new FileInputStream(fileName);

		} catch (IOException e) {
			throw new BlueLineException(e);
		}
	}

	@Override
	public void appendDocPart(IDocumentPart part) {
		// session and renderAnnotation are passed on, but the three-argument overload only stores
		// the part.
		appendDocPart(part, null, true);
	}

	@Override
	public void appendDocPart(IDocumentPart part, ISession session, boolean renderAnnotation) {
		parts.add(part);
	}

	@Override
	public void appendDocPart(IDocumentPart part, ISession session, boolean renderAnnotation, IWatermarkContainer wmc,
			boolean resetAnnotNumbering) {
		// Any non-null watermark container is refused rather than ignored.
		if (wmc != null)
			throw new BlueLineException("Watermarks not supported by filter");

		appendDocPart(part, session, renderAnnotation);
	}

	@Override
	public void appendHitListInfo(IHitListInfo hitListInfo, ISession session) {
		throw new NotImplementedException("appendHitListInfo for this filter");
	}

	@Override
	public void appendHitListInfo(IHitListInfo hitListInfo, ISession session, IWatermarkContainer watermarks,
			boolean restartNumbering) {
		throw new NotImplementedException("appendHitListInfo for this filter");
	}

	@Override
	public boolean close() {
		// The flag is reset only if the delete succeeds; the method returns true in every case.
		if (fileName != null && new File(fileName).delete())
			savedToFile = false;
		return true;
	}

	@Override
	public void openSection(String sectionName) {
		// null is mapped to "" because a null entry in parts marks closeSection.
		if (null == sectionName)
			parts.add("");
		else
			parts.add(sectionName);
	}

	@Override
	public void closeSection() {
		parts.add(null);
	}

	@Override
	public long getDocumentSize() {
		try {
			if (!isSavedToFile())
				saveToFile();
			// Returns the byte length of the stored server reply, saving it first if needed.
			return new File(fileName).length();
		} catch (Exception ex) {
			throw new BlueLineException(ex);
		}
	}

	@Override
	public void setAuthor(String author) {
		// ignore
	}

	@Override
	public void setCreationDate(Calendar creationDate) {
		// ignore
	}

	@Override
	public void setCreator(String creator) {
		// ignore
	}

	@Override
	public void setModificationDate(Calendar modificationDate) {
		// ignore
	}

	@Override
	public void setParameter(String paramName, String paramValue) {
	}

	@Override
	public void setProducer(String producer) {
		// ignore
	}

	@Override
	public void setTitle(String title) {
		// ignore
	}

	private boolean isSavedToFile() {
		return savedToFile;
	}

	private void saveToFile() {
		try {
			// createTempFile adds its own random part to the millisecond prefix, so two saves in
			// the same millisecond still get distinct files.
			fileName = File.createTempFile(String.valueOf(new Date().getTime()), ".pdf", new File(tmpDir)).getPath();
		} catch (IOException e) {
			throw new BlueLineException(e);
		}
		// The socket is closed by try-with-resources; read timeout and linger time come from the
		// archive configuration.
		try (Socket conn = ConnectionFactory.getInstance().openSocket(srvName, srvPort,
				BLConfig.getArchiv(null).getReadTimeOut(), BLConfig.getArchiv(null).getLingerTime())) {

			// The object stream is flushed but not closed, since closing it would close the
			// socket's output and end the connection before the reply is read.
			ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream());
			// einen Object Stream mit Objekten aus parts
			out.writeObject(parts);
			out.flush();

			// Blockweises lesen aktivieren
			// Use Buffering to write the document
			BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream(), 4096);
			try (FileOutputStream fos = new FileOutputStream(fileName)) {
				BufferedOutputStream outputStream = new BufferedOutputStream(fos, 4096);
				// Einen Bytestream
				// nun ein PDF File schreiben
				int b;

				// Copies until the server closes its side, since no length is sent; both 4096-byte
				// buffers keep single-byte reads and writes off the socket and the disk.
				while (-1 != (b = inputStream.read()))
					outputStream.write(b);

				outputStream.flush();
				inputStream.close();
				outputStream.close();

				// If an exception occurs earlier, the flag stays false and the next call retries
				// with a new temp file.
				savedToFile = true;
			}
		} catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
			throw new BlueLineException(e);
		}
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public void setHeader(String fontName, int fontSize, String text, TextAlignment alignment) {
		// All header, footer, page offset and bookmark calls fail with this same message.
		throw new BlueLineException(PDFClient.NOT_AVAILABLE_MSG);
	}

	@Override
	public void setFooter(String fontName, int fontSize, String text, TextAlignment alignment) {
		throw new BlueLineException(PDFClient.NOT_AVAILABLE_MSG);
	}

	@Override
	public void setHeader(String fontName, int fontSize, String text, TextAlignment alignment, int offsetX, int offsetY) {
		throw new BlueLineException(PDFClient.NOT_AVAILABLE_MSG);
	}

	@Override
	public void setFooter(String fontName, int fontSize, String text, TextAlignment alignment, int offsetX, int offsetY) {
		throw new BlueLineException(PDFClient.NOT_AVAILABLE_MSG);
	}

	@Override
	public void setPageOffset(int offset) {
		throw new BlueLineException(PDFClient.NOT_AVAILABLE_MSG);
	}

	@Override
	public void addBookmark(String label, int page, String path) {
		throw new BlueLineException(PDFClient.NOT_AVAILABLE_MSG);
	}
}
