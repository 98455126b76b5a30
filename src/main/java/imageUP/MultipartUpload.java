/*
 * Builds the whole multipart/form-data body in memory and then POSTs it over an MIDP
 * HttpConnection, returning the response bytes. The body holds the form fields first, then the
 * single file part, then the closing delimiter. Because the body is finished before the connection
 * opens, its exact size is known for Content-Length. Streams and the connection are closed in the
 * finally block whether the exchange succeeds or throws.
 */
package imageUP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One multipart/form-data POST: each entry of params as a form field, then the file part.
 */
public final class MultipartUpload {

	/**
	 * The boundary must not occur inside any field value or in the file bytes, because the
	 * receiver splits the body at every occurrence of it.
	 */
	private static final String BOUNDARY = "----------imageUPBoundary7d93b2";

	private final String url;

	private final Hashtable params;

	private final String fileField;

	private final String fileName;

	private final String fileType;

	private final byte[] fileBytes;

	public MultipartUpload(final String url, final Hashtable params, final String fileField, final String fileName,
			final String fileType, final byte[] fileBytes) {
		this.url = url;
		this.params = params;
		this.fileField = fileField;
		this.fileName = fileName;
		this.fileType = fileType;
		this.fileBytes = fileBytes;
	}

	/**
	 * Sends the request and returns the response body; I/O failures go to the caller.
	 */
	public final byte[] send() throws IOException {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Hashtable gives its keys in no set order, so the field parts may come in any order. Each
		// key must be a String or the cast throws ClassCastException. Each value is turned into
		// text by string concatenation.
		final Enumeration keys = params.keys();
		while (keys.hasMoreElements()) {
			final String key = (String) keys.nextElement();
			// getBytes() with no argument uses the platform's default charset, so how non-ASCII
			// names or values are encoded depends on the device.
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
					+ params.get(key) + "\r\n").getBytes());
		}
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
				+ fileName + "\"\r\nContent-Type: " + fileType + "\r\n\r\n").getBytes());
		body.write(fileBytes);
		// The leading CRLF ends the file data. The boundary followed by two dashes marks the end
		// of the body.
		body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes());
		final byte[] request = body.toByteArray();

		HttpConnection connection = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			// The connection opens only after the body is complete, so a failure while building
			// the body never leaves a connection open.
			connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			// Phones may otherwise send the body chunked, which upload scripts often refuse.
			connection.setRequestProperty("Content-Length", Integer.toString(request.length));
			out = connection.openOutputStream();
			out.write(request);
			out.flush();
			in = connection.openInputStream();
			final ByteArrayOutputStream response = new ByteArrayOutputStream();
			int ch;
			// Reading single bytes until -1 collects the whole response even when the server sends
			// no length.
			while ((ch = in.read()) != -1) {
				response.write(ch);
			}
			return (response.toByteArray());
		} finally {
			// Resources are closed in the reverse order of opening, and only those that were
			// actually opened.
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
	}
}
