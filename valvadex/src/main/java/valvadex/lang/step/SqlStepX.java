package valvadex.lang.step;

public class SqlStepX extends Step {
	// SQL text and connection URL hashes; sid, serial and inst identify the database session.
	public int hash, dbc, sid, serial, inst;
	// Bound parameters, encoded by the agent.
	public byte[] p1, p2;
	// The error code when the statement failed.
	public long error;

	public byte getStepType() {
		return 18;
	}
}
