package valvadex.lang.step;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.FieldCodec;

/**
 * One entry of a transaction profile. start_time is ms from the transaction start; index is the
 * position in the profile.
 */
public abstract class Step {
	/**
	 * Step's own fields go first on the wire, as elapsed, index, start_time.
	 */
	public int start_time, index, elapsed;

	public abstract byte getStepType();

	public int getElapsed() {
		return elapsed;
	}

	/**
	 * Step count, then per step its type byte and plain fields.
	 */
	public static byte[] toBytes(Step[] steps) {
		// steps and each element must be non-null; the count goes before any step.
		DataOutputX o = new DataOutputX().writeInt(steps.length);
		for (Step s : steps) {
			o.writeByte(s.getStepType());
			FieldCodec.write(o, s);
		}
		return o.toByteArray();
	}

	public static Step[] toSteps(byte[] b) {
		DataInputX in = new DataInputX(b);
		List<Step> out = new ArrayList<Step>();
		// A count of zero or less gives an empty array.
		for (int n = in.readInt(); n > 0; n--) {
			// An unknown type byte throws, ending decoding of the whole profile.
			Step s = create(in.readByte());
			FieldCodec.read(in, s);
			out.add(s);
		}
		return out.toArray(new Step[out.size()]);
	}

	static Step create(byte type) {
		switch (type) {
		case 3:
			return new ResultSetStep();
		case 4:
			return new MessageStep();
		case 5:
			return new MessageStepX();
		case 8:
			return new DbcOpenStep();
		case 17:
			return new MethodStepX();
		case 18:
			return new SqlStepX();
		case 19:
			return new HttpcStepX();
		default:
			throw new IllegalArgumentException("unknown step type " + type);
		}
	}
}
