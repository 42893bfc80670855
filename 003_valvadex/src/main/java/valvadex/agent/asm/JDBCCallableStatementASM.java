package valvadex.agent.asm;

/**
 * The classes that implement java.sql.CallableStatement, as prepared statements whose parameters
 * may also go by name.
 */
public class JDBCCallableStatementASM extends JDBCPreparedStatementASM {
	public JDBCCallableStatementASM() {
		super("java/sql/CallableStatement");
	}
}
