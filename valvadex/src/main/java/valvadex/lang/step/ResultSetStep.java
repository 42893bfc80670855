/*
 * A profile step of type 3 that records the rows fetched.
 */
package valvadex.lang.step;

public class ResultSetStep extends Step {
	// Rows fetched.
	public int fetch;

	public byte getStepType() {
		return 3;
	}
}
