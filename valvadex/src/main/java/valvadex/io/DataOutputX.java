package valvadex.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import valvadex.lang.value.Value;

/**
 * Big-endian writer, either into its own byte array or onto a stream. Writers return this so
 * calls can be chained.
 */
public class DataOutputX implements Closeable {
	private final ByteArrayOutputStream bout;
	private final DataOutputStream out;

	public DataOutputX() {
		bout = new ByteArrayOutputStream();
		out = new DataOutputStream(bout);
	}

	public DataOutputX(OutputStream os) {
		bout = null;
		out = new DataOutputStream(os);
	}

	/**
	 * The bytes written so far; null for a stream-backed writer.
	 */
	public byte[] toByteArray() {
		// Each call returns a fresh copy of the buffer.
		return bout == null ? null : bout.toByteArray();
	}

	public DataOutputX write(byte[] b) {
		try {
			out.write(b);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return this;
	}

	public DataOutputX writeByte(int v) {
		try {
			out.writeByte(v);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return this;
	}

	public DataOutputX writeFloat(float v) {
		return writeInt(Float.floatToIntBits(v));
	}

	public DataOutputX writeInt(int v) {
		try {
			out.writeInt(v);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return this;
	}

	public DataOutputX writeLong(long v) {
		try {
			out.writeLong(v);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return this;
	}

	public DataOutputX writeIntBytes(byte[] b) {
		// The length comes first, so readIntBytes can check it before allocating.
		return writeInt(b.length).write(b);
	}

	/**
	 * UTF-8 with an int length; null is written as the empty text.
	 */
	public DataOutputX writeText(String s) {
		// Both null and "" are written as length 0, and both read back as "".
		return writeIntBytes(s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8));
	}

	public DataOutputX writeValue(Value v) {
		if (v == null) {
			// A null value is only the NULL type byte, with no body, which readValue expects.
			return writeByte(Value.NULL);
		}
		// The type byte goes first, because readValue picks the class to read from it.
		writeByte(v.getValueType());
		v.write(this);
		return this;
	}

	public void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public void close() throws IOException {
		// Closing also closes the stream or buffer underneath.
		out.close();
	}
}
