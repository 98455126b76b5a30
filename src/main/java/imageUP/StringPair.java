package imageUP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Two strings kept together; toString shows only the second, so list displays show that one.
 */
public final class StringPair {

	private String first;

	private String second;

	public StringPair(final String first, final String second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * Expects two modified UTF-8 strings, each with a two-byte length prefix, as written by
	 * toBytes. Returns null if the data is shorter or malformed.
	 */
	public static StringPair fromBytes(final byte[] data) {
		String s;
		String t;
		try {
			final ByteArrayInputStream byteStream;
			final DataInputStream dataStream;
			byteStream = new ByteArrayInputStream(data);
			dataStream = new DataInputStream(byteStream);
			s = dataStream.readUTF();
			t = dataStream.readUTF();
			dataStream.close();
			byteStream.close();
			return (new StringPair(s, t));
		} catch (IOException e) {
			return (null);
		}
	}

	/**
	 * Writes first then second; fromBytes reads them back in the same order. Returns null on an IO
	 * failure, including a string too long for the two-byte length.
	 */
	public final byte[] toBytes() {
		try {
			final ByteArrayOutputStream byteStream;
			final DataOutputStream dataStream;
			byte[] r;
			byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);
			dataStream.writeUTF(first);
			dataStream.writeUTF(second);
			dataStream.flush();
			r = byteStream.toByteArray();
			dataStream.close();
			byteStream.close();
			return (r);
		} catch (IOException e) {
			return (null);
		}
	}

	public final String getFirst() {
		return (first);
	}

	public final String getSecond() {
		return (second);
	}

	public final String toString() {
		return (second);
	}
}
