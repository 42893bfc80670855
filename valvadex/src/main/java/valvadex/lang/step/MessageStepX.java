package valvadex.lang.step;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * A message with a plain-text title and named attributes.
 */
public class MessageStepX extends MessageStep {
	public String title;
	/**
	 * After MessageStep's hash and desc, attr goes before title by name order.
	 */
	public MapValue attr = new MapValue();

	public byte getStepType() {
		return 5;
	}

	public void setAttr(String key, Value v) {
		attr.put(key, v);
	}
}
