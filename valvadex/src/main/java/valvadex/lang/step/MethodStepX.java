package valvadex.lang.step;

public class MethodStepX extends Step {
	// Hash of the method name, sent as a METHOD text.
	public int hash;
	public String component, exception;

	public byte getStepType() {
		// Must match case 17 in Step.create, or the step will not read back.
		return 17;
	}
}
