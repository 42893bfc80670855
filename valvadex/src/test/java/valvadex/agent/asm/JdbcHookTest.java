/*
 * Checks the JDBC hooks against an in-memory H2 database whose classes are defined through the
 * Rewrite loader with the statement, result set and connection hooks. DB_CLOSE_DELAY=-1 keeps the
 * j8 database alive between connections, so each test connects to the same database. The first
 * test sets a key in SecurityMaster to see parameters encrypted, and clears it again in finally.
 * Steps are read from the profile by their position in the transaction.
 */
package valvadex.agent.asm;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import valvadex.agent.Cypher;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.*;
import valvadex.util.HashUtil;

public class JdbcHookTest {
	static final String URL = "jdbc:h2:mem:j8;DB_CLOSE_DELAY=-1";
	static final Rewrite H2 = new Rewrite(new String[] { "org.h2." }, new JDBCStatementASM(),
			new JDBCPreparedStatementASM(), new JDBCResultSetASM(),
			new JDBCConnectionOpenASM(), new JDBCConnectionCloseASM(), new JDBCConnectionNativeASM());

	/**
	 * Conn reaches Connection only through its own sub-interface; the last test checks that the
	 * close hook still rewrites such a class.
	 */
	interface OwnConnection extends Connection {
	}

	static abstract class Conn implements OwnConnection {
		public void close() {
		}
	}

	static Connection open() throws Exception {
		// The driver is taken from the H2 loader, so every connection and statement it returns is
		// hooked.
		return ((Driver) H2.loadClass("org.h2.Driver").getDeclaredConstructor().newInstance()).connect(URL, new Properties());
	}

	@Test
	public void statementsAndRowsAreStepsWithMaskedParameters() throws Exception {
		SecurityMaster sm = SecurityMaster.getInstance();
		sm.SECURE_KEY = "k".getBytes();
		Cypher cy = sm.cypher = new Cypher(sm.SECURE_KEY, 0);
		// Reloads after setting the key and cypher so parameter masking uses them; finally clears
		// both and reloads, so later tests record parameters without them.
		ParamSecurity.reload();
		TraceContext ctx = TxTrace.startTx("/sql");
		try (Connection c = open(); Statement st = c.createStatement()) {
			st.execute("create table t(id int, name varchar)");
			PreparedStatement ps = c.prepareStatement("insert into t values(?, ?)");
			ps.setInt(1, 7);
			ps.setString(2, "x");
			ps.executeUpdate();
			ResultSet rs = st.executeQuery("select * from t");
			while (rs.next())
				;
			CallableStatement cs = c.prepareCall("select ? + 1");
			cs.setInt(1, 41);
			cs.execute();
		} finally {
			sm.SECURE_KEY = null;
			sm.cypher = null;
			ParamSecurity.reload();
		}
		Step[] s = ctx.profile.getSteps();
		TxTrace.endTx(ctx, null);
		// Step order: 0 open, 1 create, 2 insert, 3 select, 4 result set, 5 call. That gives
		// sql_count 4 (create, insert, select, call) and rs_count 1.
		DbcOpenStep open = (DbcOpenStep) s[0];
		assertEquals(URL, DataTextAgent.DbcUrlMap.get(open.hash));
		SqlStepX insert = (SqlStepX) s[2];
		assertEquals(HashUtil.hash("insert into t values(?, ?)"), insert.hash);
		assertEquals(open.hash, insert.dbc);
		// The parameters decrypt to 7,'x': the int is written plain and the string in quotes.
		assertEquals("7,'x'", new String(cy.decrypt(insert.p1, 0, insert.p1.length)));
		// One row was read, so fetch is 1.
		assertEquals(1, ((ResultSetStep) s[4]).fetch);
		byte[] call = ((SqlStepX) s[5]).p1;
		assertEquals("41", new String(cy.decrypt(call, 0, call.length)));
		assertEquals(4, ctx.sql_count);
		assertEquals(1, ctx.rs_count);
	}

	@Test
	public void badSqlIsRethrownAndRecordedAndNoContextRunsUntouched() throws Exception {
		TraceContext ctx = TxTrace.startTx("/bad");
		try (Connection c = open()) {
			// The missing table throws; the hook rethrows the same exception and keeps it and its
			// error code in the context.
			SQLException e = assertThrows(SQLException.class, () -> c.createStatement().execute("select * from nothing"));
			assertEquals(e.getErrorCode(), ctx.error.sqlErrorCode);
			assertSame(e, ctx.error.exception);
		}
		SqlStepX step = (SqlStepX) ctx.profile.getSteps()[1];
		TxTrace.endTx(ctx, null);
		assertNotEquals(0, step.error);
		// The context's current SQL is cleared once the statement ends.
		assertNull(ctx.sql);
		// After endTx there is no context, and a query through the hooked driver returns its
		// result as usual.
		try (Connection c = open(); ResultSet rs = c.createStatement().executeQuery("select 5")) {
			assertTrue(rs.next());
			assertEquals(5, rs.getInt(1));
		}
	}

	@Test
	public void connectionLeftOpenIsALeak() throws Exception {
		Object ds = H2.loadClass("org.h2.jdbcx.JdbcDataSource").getDeclaredConstructor().newInstance();
		ds.getClass().getMethod("setURL", String.class).invoke(ds, URL);
		TraceContext ctx = TxTrace.startTx("/leak");
		Connection kept = ((javax.sql.DataSource) ds).getConnection();
		// Only the connection left open stays in the map: one entry. endTx then counts it as one
		// error for the service.
		open().close();
		assertEquals(1, ctx.unclosedConnMap.size());
		// a data source's URL as its connection tells it
		assertEquals("jdbc:h2:mem:j8", DataTextAgent.DbcUrlMap.get(((DbcOpenStep) ctx.profile.getSteps()[0]).hash));
		TxTrace.endTx(ctx, null);
		assertEquals(1, HookTest.count("/leak"));
		assertEquals(1, valvadex.agent.stat.StatTranx.getInstance().getService(HashUtil.hash("/leak")).error);
		kept.close();
		byte[] dm = Rewrite.bytes("java.sql.DriverManager");
		// A different array shows that DriverManager's class was rewritten by its hook.
		assertNotSame(dm, Rewrite.apply(new JDBCDriverManagerOpenASM(), dm));
	}

	@Test
	public void connectionThroughItsOwnInterfaceIsHooked() throws Exception {
		byte[] b = Rewrite.bytes(Conn.class.getName());
		assertNotSame(b, Rewrite.apply(new JDBCConnectionCloseASM(), b));
	}
}
