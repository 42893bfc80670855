/*
 * Each class's field list is built once and cached, and both write and read walk that same list.
 * Each field is handled by the case matching its type's position in TYPES, so its bytes are always
 * read back by the case that wrote them. Primitives go through the typed accessors, other types
 * through get and set. Value fields fall to the default case, where DataOutputX and DataInputX add
 * and read the type byte.
 */
package valvadex.lang.pack;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.Value;

/**
 * Writes and reads the plain public fields of packs, steps and records: superclass fields first,
 * then by name within each class, so both sides agree on the order. Static, final and other-typed
 * fields are left to the class.
 */
public class FieldCodec {
	// int[] and short[] go as a count (-1 for null) and ints; byte[] null and empty are both empty.
	private static final List<Class<?>> TYPES = Arrays.<Class<?>> asList(int.class, long.class, float.class,
			double.class, boolean.class, String.class, byte[].class, int[].class, short[].class);

	/**
	 * Computed on first use for each class and kept for the class's lifetime; getFields sees only
	 * public fields, inherited ones included.
	 */
	private static final ClassValue<Field[]> FIELDS = new ClassValue<Field[]>() {
		protected Field[] computeValue(Class<?> c) {
			List<Field> l = new ArrayList<Field>();
			for (Field f : c.getFields()) {
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0
						&& (TYPES.contains(f.getType()) || Value.class.isAssignableFrom(f.getType()))) {
					l.add(f);
				}
			}
			// Depth counts classes up to Object, so CounterPack1 (depth 3) lists AbstractPack's
			// oid, pcode and time (depth 2, in that name order) before its own fields.
			l.sort(Comparator.comparingInt((Field f) -> depth(f.getDeclaringClass())).thenComparing(Field::getName));
			return l.toArray(new Field[l.size()]);
		}
	};

	private static int depth(Class<?> c) {
		int d = 0;
		for (; c != null; c = c.getSuperclass()) {
			d++;
		}
		return d;
	}

	public static void write(DataOutputX o, Object x) {
		try {
			for (Field f : FIELDS.get(x.getClass())) {
				// Primitives are fetched unboxed in their cases.
				Object v = f.getType().isPrimitive() ? null : f.get(x);
				// Value fields are not in TYPES, so indexOf gives -1 and they take the default
				// case.
				switch (TYPES.indexOf(f.getType())) {
				case 0:
					o.writeInt(f.getInt(x));
					break;
				case 1:
					o.writeLong(f.getLong(x));
					break;
				case 2:
					o.writeFloat(f.getFloat(x));
					break;
				case 3:
					o.writeLong(Double.doubleToLongBits(f.getDouble(x)));
					break;
				case 4:
					o.writeByte(f.getBoolean(x) ? 1 : 0);
					break;
				case 5:
					o.writeText((String) v);
					break;
				case 6:
					o.writeIntBytes(v == null ? new byte[0] : (byte[]) v);
					break;
				case 7:
				case 8:
					// A short[] of 3 writes 3 and then three ints, 16 bytes in all; a null array
					// writes only -1, which read turns back into null.
					int n = v == null ? -1 : Array.getLength(v);
					o.writeInt(n);
					for (int i = 0; i < n; i++) {
						o.writeInt(Array.getInt(v, i));
					}
					break;
				default:
					o.writeValue((Value) v);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void read(DataInputX in, Object x) {
		try {
			for (Field f : FIELDS.get(x.getClass())) {
				Object v;
				switch (TYPES.indexOf(f.getType())) {
				case 0:
					f.setInt(x, in.readInt());
					// continue skips the f.set at the loop end, since the typed setter has already
					// stored the value.
					continue;
				case 1:
					f.setLong(x, in.readLong());
					continue;
				case 2:
					f.setFloat(x, in.readFloat());
					continue;
				case 3:
					f.setDouble(x, Double.longBitsToDouble(in.readLong()));
					continue;
				case 4:
					f.setBoolean(x, in.readByte() != 0);
					continue;
				case 5:
					v = in.readText();
					break;
				case 6:
					byte[] b = in.readIntBytes(DataInputX.MAX);
					// An empty byte array comes back as null, matching write, which sends null as
					// empty.
					v = b.length == 0 ? null : b;
					break;
				case 7:
				case 8:
					int n = in.readInt();
					v = n < 0 ? null : Array.newInstance(f.getType().getComponentType(), n);
					for (int i = 0; i < n; i++) {
						int e = in.readInt();
						// Elements travel as ints; for short[] fields each one is narrowed back to
						// short, as write widened it.
						Array.set(v, i, f.getType() == int[].class ? (Object) e : (Object) (short) e);
					}
					break;
				default:
					v = in.readValue();
				}
				f.set(x, v);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
