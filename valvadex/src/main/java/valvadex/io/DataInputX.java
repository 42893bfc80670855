package valvadex.io;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import valvadex.lang.value.BlobValue;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;

/**
 * Big-endian reader; counterpart of DataOutputX.
 */
public class DataInputX implements Closeable {
	// Cap for text and blobs inside values, so a corrupt length cannot allocate without bound.
	public static final int MAX = 8 * 1024 * 1024;

	private final DataInputStream in;

	public DataInputX(byte[] b) {
		this(new ByteArrayInputStream(b));
	}

	public DataInputX(InputStream in) {
		this.in = new DataInputStream(in);
	}

	public static int toInt(byte[] b, int off) {
		// The & 0xff keeps each byte from sign-extending. Bytes 00 00 01 02 give 258. off + 3 must
		// be inside b.
		return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
	}

	public byte readByte() {
		try {
			// End of stream arrives as an EOFException wrapped in DataIOException.
			return in.readByte();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	public int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public long readLong() {
		try {
			return in.readLong();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	/**
	 * Reads an int length and that many bytes. A negative length or one above max is refused
	 * before anything is allocated.
	 */
	public byte[] readIntBytes(int max) {
		int len = readInt();
		// With max = MAX, any length above 8388608 bytes is refused.
		if (len < 0 || len > max) {
			throw new DataIOException("bad length " + len + ", max " + max);
		}
		byte[] b = new byte[len];
		try {
			in.readFully(b);
		} catch (IOException e) {
			throw new DataIOException(e);
		}
		return b;
	}

	public String readText() {
		return new String(readIntBytes(MAX), StandardCharsets.UTF_8);
	}

	/**
	 * Reads a type byte and the value body; type NULL gives null.
	 */
	public Value readValue() {
		byte type = readByte();
		Value v;
		switch (type) {
		case Value.NULL:
			// NULL has no body, so nothing more is read for it.
			return null;
		case Value.DECIMAL:
			v = new DecimalValue();
			break;
		case Value.TEXT:
			v = new TextValue();
			break;
		case Value.BLOB:
			v = new BlobValue();
			break;
		case Value.LIST:
			v = new ListValue();
			break;
		case Value.MAP:
			v = new MapValue();
			break;
		default:
			// An unknown type fails right after its type byte, before any body is read.
			throw new DataIOException("unknown value type " + type);
		}
		// The value reads its own body from the bytes that follow.
		return v.read(this);
	}

	public void close() throws IOException {
		in.close();
	}
}
