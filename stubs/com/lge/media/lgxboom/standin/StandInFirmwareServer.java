/*
 * Stand-in for the firmware server the app asks for speaker updates: an HTTP server on 127.0.0.1
 * (the app is pointed at it with the preferences "firmware_check_server" and
 * "firmware_cdn_server"). Requests and replies are XML carried as Base64, as the app sends and
 * reads them. The check (servlet CdnCheckBEInfoCmd.cbec) compares the module's IMAGE_VER with the
 * image it is given for the module's FW_TYPE and answers RESULT_CD 900 with the image's version,
 * name, size, directory, a request id and a download URL of its own when the image is newer; the
 * download start and end logs (CdnSWDownloadStartLogCmd.swd, CdnSWDownloadEndLogCmd.ewd) are
 * kept; GET /image/NAME serves the image file (404 when it is gone). A request that is not
 * well-formed XML is refused (400).
 */
package com.lge.media.lgxboom.standin;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class StandInFirmwareServer {
    private final ServerSocket socket;
    /** The images by firmware type: version and file. */
    private final Map<String, String> versions = new HashMap<>();
    private final Map<String, File> images = new HashMap<>();
    /** Requests received, decoded: servlet name, then the XML. */
    private final List<String[]> requests = new ArrayList<>();
    private int requestId = 0;

    /** Starts listening on a free port of 127.0.0.1. */
    public StandInFirmwareServer() throws IOException {
        socket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread("stand-in firmware server") {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        Socket client = socket.accept();
                        Thread serve = new Thread(() -> serve(client), "stand-in firmware request");
                        serve.setDaemon(true);
                        serve.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    /** The server's base URL, as the app's preferences take it. */
    public String getAddress() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** The latest image of a firmware type and its version. */
    public synchronized void addImage(String fwType, String version, File image) {
        versions.put(fwType, version);
        images.put(fwType, image);
    }

    /** The decoded XML requests received by a servlet (e.g. "CdnSWDownloadEndLogCmd.ewd"), in order. */
    public synchronized List<String> getRequests(String servlet) {
        List<String> out = new ArrayList<>();
        for (String[] request : requests) {
            if (request[0].equals(servlet)) {
                out.add(request[1]);
            }
        }
        return out;
    }

    public void close() throws IOException {
        socket.close();
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            String line;
            while (!(line = readLine(in)).isEmpty()) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            for (int read = 0; read < length; ) {
                int n = in.read(body, read, length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            String path = requestLine[1];
            if (requestLine[0].equals("GET") && path.startsWith("/image/")) {
                File image = image(path.substring(7));
                if (image == null || !image.exists()) {
                    reply(c.getOutputStream(), "404 Not Found", new byte[0]);
                } else {
                    reply(c.getOutputStream(), "200 OK", Files.readAllBytes(image.toPath()));
                }
                return;
            }
            String servlet = path.substring(path.lastIndexOf('/') + 1);
            String xml = new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8);
            Document request;
            try {
                request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                reply(c.getOutputStream(), "400 Bad Request", new byte[0]);
                return;
            }
            synchronized (this) {
                requests.add(new String[]{servlet, xml});
            }
            String answer = servlet.equals("CdnCheckBEInfoCmd.cbec") ? check(request)
                    : "<RESPONSE><RESULT_CD>000</RESULT_CD></RESPONSE>";
            reply(c.getOutputStream(), "200 OK",
                    Base64.getEncoder().encode(answer.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            // the app went away
        }
    }

    /** The check: RESULT_CD 900 and the image when the server's is newer than IMAGE_VER. */
    private synchronized String check(Document request) {
        String type = text(request, "FW_TYPE");
        String version = versions.get(type);
        if (version == null || compare(version, text(request, "IMAGE_VER")) <= 0) {
            return "<RESPONSE><RESULT_CD>000</RESULT_CD></RESPONSE>";
        }
        File image = images.get(type);
        return "<RESPONSE><RESULT_CD>900</RESULT_CD>"
                + "<CDN_URL>" + getAddress() + "/image/" + image.getName() + "</CDN_URL>"
                + "<IMAGE_NAME>" + image.getName() + "</IMAGE_NAME>"
                + "<IMAGE_VER>" + version + "</IMAGE_VER>"
                + "<IMAGE_SIZE>" + image.length() + "</IMAGE_SIZE>"
                + "<REQ_ID>" + (++requestId) + "</REQ_ID>"
                + "<IMAGE_DIR>/" + type + "</IMAGE_DIR></RESPONSE>";
    }

    private synchronized File image(String name) {
        for (File image : images.values()) {
            if (image.getName().equals(name)) {
                return image;
            }
        }
        return null;
    }

    /** Versions compared part by part (dot-separated numbers), e.g. 1.10 is newer than 1.9. */
    private static int compare(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int vb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("US-ASCII");
    }

    private static void reply(OutputStream out, String status, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
