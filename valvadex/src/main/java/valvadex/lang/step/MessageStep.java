package valvadex.lang.step;

/**
 * MessageStepX extends this, so hash and desc go before its own fields.
 */
public class MessageStep extends Step {
	// Hash of the message text, sent as a MESSAGE text.
	public int hash;
	public String desc;

	public byte getStepType() {
		return 4;
	}
}
