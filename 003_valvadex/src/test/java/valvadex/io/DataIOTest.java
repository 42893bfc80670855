package valvadex.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import valvadex.lang.value.BlobValue;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

class DataIOTest {

	@Test
	void valuesRoundTripThroughMap() {
		MapValue m = new MapValue();
		m.put("text", "h\u00e9llo");
		m.put("long", -5000000000L);
		m.put("dec", new DecimalValue(7));
		m.put("blob", new BlobValue(new byte[] { 1, -2, 3 }));
		m.put("null", (BlobValue) null);
		ListValue l = m.newList("list");
		l.add("a");
		l.add(42);
		MapValue inner = new MapValue();
		inner.put("x", 1);
		m.put("map", inner);

		byte[] b = new DataOutputX().writeValue(m).toByteArray();
		MapValue r = (MapValue) new DataInputX(b).readValue();

		assertEquals(m.toString(), r.toString());
		assertArrayEquals(new byte[] { 1, -2, 3 }, ((BlobValue) r.get("blob")).value);
		assertNull(r.get("null"));
		assertSame(r.get("list"), r.internList("list"));
	}

	@Test
	void lengthOverLimitOrNegativeIsRefused() {
		byte[] b = new DataOutputX().writeIntBytes(new byte[10]).toByteArray();
		assertEquals(10, DataInputX.toInt(b, 0));
		assertEquals(10, new DataInputX(b).readIntBytes(10).length);
		DataIOException e = assertThrows(DataIOException.class, () -> new DataInputX(b).readIntBytes(9));
		assertNull(e.getCause());
		byte[] neg = new DataOutputX().writeInt(-1).toByteArray();
		assertThrows(DataIOException.class, () -> new DataInputX(neg).readIntBytes(9));
	}

	@Test
	void truncatedInputCarriesTheIOError() {
		DataIOException e = assertThrows(DataIOException.class, () -> new DataInputX(new byte[3]).readInt());
		assertInstanceOf(java.io.EOFException.class, e.getCause());
	}
}
