/*
 * Enumeration of Strings, implemented by LinkedMap.Enumer for String-keyed tables.
 */
package valvadex.util;

public interface StringEnumer {
	public boolean hasMoreElements();

	public String nextString();
}
