package valvadex.lang.pack;

/**
 * An alert such as a thread deadlock or a silent shutdown.
 */
public class EventPack extends AbstractPack {
	public String title, message;
	public int level, status;

	/**
	 * Must match the EVENT case in PackEnum.create, or this pack reads back as another type.
	 */
	public short getPackType() {
		return PackEnum.EVENT;
	}
}
