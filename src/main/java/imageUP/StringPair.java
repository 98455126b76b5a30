/*
 * Holds two strings and converts them to and from bytes with writeUTF and readUTF, so fromBytes
 * reads them in the order toBytes wrote them. Both conversions return null instead of throwing on
 * an IOException.
 */
package imageUP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StringPair {

	private String first;

	private String second;

	public StringPair(final String first, final String second) {
		this.first = first;
		this.second = second;
	}

	public static StringPair fromBytes(final byte[] data) {
		try {
			final ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			final DataInputStream dataStream = new DataInputStream(byteStream);
			// Each readUTF takes a two-byte length and then that many bytes; an array too short
			// for both strings raises EOFException, which returns null.
			final String first = dataStream.readUTF();
			final String second = dataStream.readUTF();
			dataStream.close();
			byteStream.close();
			return (new StringPair(first, second));
		} catch (IOException e) {
			return (null);
		}
	}

	public final byte[] toBytes() {
		try {
			final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			final DataOutputStream dataStream = new DataOutputStream(byteStream);
			// Each string is written as a two-byte length and its bytes, so ("a", "bc") becomes 7
			// bytes: 0, 1, 'a', 0, 2, 'b', 'c'.
			dataStream.writeUTF(first);
			dataStream.writeUTF(second);
			dataStream.flush();
			final byte[] bytes = byteStream.toByteArray();
			dataStream.close();
			byteStream.close();
			return (bytes);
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
