/*
 * Enumeration of primitive ints, implemented by LinkedMap.Enumer for int-keyed tables.
 */
package valvadex.util;

public interface IntEnumer {
	public boolean hasMoreElements();

	public int nextInt();
}
