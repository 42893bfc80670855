package valvadex.lang.step;

/**
 * An outgoing HTTP call; url and host are hashes.
 */
public class HttpcStepX extends Step {
	// Step format version, set from trace_httpc_version.
	public static int VERSION = 1;

	/**
	 * VERSION above is static, so it is never sent with the step.
	 */
	public int url, host, port, status, start_cpu, start_mem;
	public long error, stepId;
	public String driver, param;

	public byte getStepType() {
		return 19;
	}
}
