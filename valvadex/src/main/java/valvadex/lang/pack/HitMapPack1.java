package valvadex.lang.pack;

/**
 * Transaction counts per response-time slot: all, and failed.
 */
public class HitMapPack1 extends AbstractPack {
	/**
	 * error[i] counts the failures within the slot that hit[i] counts.
	 */
	public int[] hit, error;

	public short getPackType() {
		return PackEnum.HITMAP;
	}
}
