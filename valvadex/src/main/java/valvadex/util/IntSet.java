/*
 * An Integer LinkedSet; its inherited setMax returns the LinkedSet type.
 */
package valvadex.util;

public class IntSet extends LinkedSet<Integer> {
}
