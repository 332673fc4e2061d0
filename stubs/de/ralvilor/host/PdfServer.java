/*
 * Stand-in for the PDF server that PDFClient sends its parts to; see README, "Stand-ins".
 */
package de.ralvilor.host;

import com.ser.blueline.IDocumentPart;

import de.ralvilor.bluelineimpl.config.BLConfig;
import de.ralvilor.shared.archiv.filter.PDFDocument;
import de.ralvilor.shared.properties.ItaProperties;
import de.ralvalix.tools.BluelineUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * A PDF server on this machine: each connection sends the serialized list of parts (a String opens
 * a section, null closes it) and gets the PDF that PDFDocument makes of them; then the connection
 * is closed.
 */
public class PdfServer implements Runnable {

    private final ServerSocket socket;
    private final String serverKey;

    /**
     * Listens on the loopback address; port 0 takes a free port.
     */
    public PdfServer(int port, String serverKey) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.serverKey = serverKey;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /**
     * Answers connections until the server is closed.
     */
    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(client.getInputStream(), client.getOutputStream());
            } catch (IOException | ClassNotFoundException | RuntimeException e) {
                if (!socket.isClosed()) {
                    BluelineUtils.getLog(PdfServer.class).error("Request failed", e);
                }
            }
        }
    }

    private void answer(InputStream in, OutputStream out) throws IOException, ClassNotFoundException {
        List<?> parts = (List<?>) new ObjectInputStream(in).readObject();
        PDFDocument document = new PDFDocument(serverKey, "ANSI1252", null);
        for (Object part : parts) {
            if (part == null) {
                document.closeSection();
            } else if (part instanceof String) {
                document.openSection((String) part);
            } else {
                document.appendDocPart((IDocumentPart) part);
            }
        }
        try (InputStream pdf = document.getDocumentInputStream()) {
            BluelineUtils.copyStream(pdf, out);
        }
        out.flush();
        document.close();
    }

    public void close() throws IOException {
        socket.close();
    }

    /**
     * PdfServer <config.ini>: serves on the configuration's PdfHostPort.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: PdfServer <config.ini>");
            System.exit(1);
        }
        String key = BLConfig.init(new ItaProperties(args[0]));
        PdfServer server = new PdfServer(BLConfig.getFilter(key).getExportFilter().getPdfFilter().getPdfHostPort(), key);
        System.out.println("PDF server listening on port " + server.getPort());
        server.run();
    }
}
