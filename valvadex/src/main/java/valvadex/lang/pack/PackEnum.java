/*
 * write sends the pack's type code as an int and then lets the pack write its own body. read takes
 * that int, narrows it to short, gets an empty pack from create and has it read its body. So any
 * code write can send needs a case in create to be read back.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.open.OpenMxHelpPack;
import valvadex.lang.pack.open.OpenMxPack;

/**
 * Pack type codes, and the registry that builds a pack from its code.
 */
public class PackEnum {
	public static final short COUNTER = 1, EVENT = 2, HITMAP = 3, PARAM = 4, PROFILE = 5, TAG_COUNT = 6, TEXT = 7,
			OPENMX = 8, OPENMX_HELP = 9, ZIP = 10, LOGSINK = 11;
	// StatTranxStatus sends 2321 for its one-minute table.
	public static final short STAT_GENERAL = 2320, STAT_GENERAL_1M = 2321;

	public static AbstractPack create(short type) {
		switch (type) {
		case COUNTER:
			return new CounterPack1();
		case EVENT:
			return new EventPack();
		case HITMAP:
			return new HitMapPack1();
		case PARAM:
			return new ParamPack();
		case PROFILE:
			return new ProfilePack();
		case TAG_COUNT:
			return new TagCountPack();
		case TEXT:
			return new TextPack();
		case OPENMX:
			return new OpenMxPack();
		case OPENMX_HELP:
			return new OpenMxHelpPack();
		case ZIP:
			return new ZipPack();
		case LOGSINK:
			return new LogSinkPack();
		case STAT_GENERAL:
		case STAT_GENERAL_1M:
			// Both stat codes share one class, which is given the code it was built for.
			return new StatGeneralPack(type);
		default:
			throw new IllegalArgumentException("unknown pack type " + type);
		}
	}

	/**
	 * The type code goes first, as an int.
	 */
	public static void write(DataOutputX o, AbstractPack p) {
		o.writeInt(p.getPackType());
		p.write(o);
	}

	public static AbstractPack read(DataInputX in) {
		// An unknown code throws in create before any of the body is read.
		AbstractPack p = create((short) in.readInt());
		p.read(in);
		return p;
	}
}
