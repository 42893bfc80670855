package valvadex.oshi;

/**
 * System CPU in percent over one interval: total busy time and its parts.
 */
public class Cpu {
	/**
	 * Each field is a share of all ticks in the interval, from 0 to 100.
	 */
	public float total, sys, user, wait, stolen, irq;
}
