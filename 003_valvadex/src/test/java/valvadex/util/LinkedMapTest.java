package valvadex.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class LinkedMapTest {

	@Test
	public void internCreatesAndOldestIsDroppedPastMax() {
		IntKeyLinkedMap<StringBuilder> m = new IntKeyLinkedMap<StringBuilder>() {
			protected StringBuilder create(int key) {
				return new StringBuilder("k" + key);
			}
		}.setMax(2);
		assertEquals("k1", m.intern(1).toString());
		m.intern(2);
		assertSame(m.intern(2), m.get(2));
		m.intern(3);
		assertNull(m.get(1));
		IntEnumer en = m.keys();
		assertEquals(2, en.nextInt());
		assertEquals(3, en.nextInt());
		assertFalse(en.hasMoreElements());
	}

	@Test
	public void sortOutReordersInPlace() {
		LongKeyLinkedMap<Integer> m = new LongKeyLinkedMap<Integer>(10, 1.0f);
		m.put(1L, 5);
		m.put(2L, 9);
		m.put(3L, 7);
		m.sortOut((a, b) -> b.getValue() - a.getValue());
		java.util.Enumeration<LongKeyLinkedMap.LongKeyLinkedEntry<Integer>> en = m.entries();
		assertEquals(2L, en.nextElement().getKey());
		assertEquals(3L, en.nextElement().getKey());
		assertEquals(1L, en.nextElement().getKey());
	}

	@Test
	public void missingStringLongReadsZero() {
		StringLongLinkedMap m = new StringLongLinkedMap().setMax(1);
		m.put("a", 7);
		m.put("b", 8);
		assertEquals(0, m.get("a"));
		assertEquals(8, m.get("b"));
	}
}
