/*
 * A close hook that declares no checked exception, unlike AutoCloseable.
 */
package valvadex.util;

public interface IClose {
	public void close();
}
