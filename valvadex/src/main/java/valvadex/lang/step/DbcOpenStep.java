package valvadex.lang.step;

/**
 * A database connection opened: hash is the URL's, sent as a DBC text.
 */
public class DbcOpenStep extends Step {
	public int hash;
	public long error;

	public byte getStepType() {
		// Must match case 8 in Step.create, or the step will not read back.
		return 8;
	}
}
