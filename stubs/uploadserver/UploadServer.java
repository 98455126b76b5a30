/*
 * Stand-in for the upload service behind http://www.uploads.example/users/ (a server that can't
 * be had here), reached through -Dhttp.proxyHost/-Dhttp.proxyPort. A multipart/form-data POST
 * has its file part saved under the folder at the request's path directory, and a line of its
 * path, form fields and file is added to uploads.log in the folder; a GET serves the file at
 * that path from the folder.
 */
package uploadserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class UploadServer {

    private final File folder;

    private HttpServer server;

    public UploadServer(File folder) {
        this.folder = folder;
    }

    /** Starts on the loopback port given (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            answer = store(path, exchange.getRequestHeaders().getFirst("Content-Type"),
                    readAll(exchange.getRequestBody())).getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, path);
            if (file.isFile()) {
                answer = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                answer = ("no file " + path).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized String store(String path, String contentType, byte[] body) throws IOException {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9))
                .getBytes(StandardCharsets.ISO_8859_1);
        File directory = new File(folder, path).getParentFile();
        StringBuilder line = new StringBuilder(path);
        String stored = "nothing";
        int start = indexOf(body, boundary, 0);
        while (start >= 0 && body[start + boundary.length] != '-') {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, headersEnd);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            int length = next - 2 - (headersEnd + 4); // the part ends with CRLF before the boundary
            if (fileName == null) {
                line.append(' ').append(name).append('=')
                        .append(new String(body, headersEnd + 4, length, StandardCharsets.UTF_8));
            } else {
                File file = new File(directory, fileName);
                directory.mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(body, headersEnd + 4, length);
                }
                stored = folder.toPath().relativize(file.toPath()) + " (" + length + " bytes)";
                line.append(' ').append(name).append('=').append(stored);
            }
            start = next;
        }
        try (OutputStream log = new FileOutputStream(new File(folder, "uploads.log"), true)) {
            log.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return "stored " + stored;
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf("; " + key + "=\"");
        return at < 0 ? null : headers.substring(at + key.length() + 4, headers.indexOf('"', at + key.length() + 4));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        search:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue search;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Arguments: port, folder. */
    public static void main(String[] args) throws IOException {
        int port = new UploadServer(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("upload stand-in on 127.0.0.1:" + port + ", folder " + args[1]);
    }
}
