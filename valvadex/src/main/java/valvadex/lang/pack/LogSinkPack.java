package valvadex.lang.pack;

import valvadex.lang.value.MapValue;

/**
 * One application log line: its category (AppLog, AppStdOut...), tags that say where it came
 * from, fields such as the transaction it was written in, and its text.
 */
public class LogSinkPack extends AbstractPack {
	public String category, content;
	/**
	 * Both maps start empty, never null; LogSenderThread puts the configured tags into tags.
	 */
	public MapValue tags = new MapValue(), fields = new MapValue();

	public short getPackType() {
		return PackEnum.LOGSINK;
	}
}
