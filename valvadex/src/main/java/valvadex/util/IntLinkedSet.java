/*
 * A linked Integer set whose setMax returns this type for chaining.
 */
package valvadex.util;

public class IntLinkedSet extends LinkedSet<Integer> {
	public IntLinkedSet setMax(int max) {
		this.max = max;
		return this;
	}
}
