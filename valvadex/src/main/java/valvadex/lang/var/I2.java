package valvadex.lang.var;

/**
 * Pair of ints used as a hash key.
 */
public class I2 {
	public final int a;
	public final int b;

	public I2(int a, int b) {
		this.a = a;
		this.b = b;
	}

	public int hashCode() {
		// For example, (1, 2) hashes to 1 * 31 + 2 = 33; overflow just wraps.
		return a * 31 + b;
	}

	public boolean equals(Object o) {
		return o instanceof I2 && ((I2) o).a == a && ((I2) o).b == b;
	}
}
