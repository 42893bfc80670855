/*
 * Checks that SecurityMaster builds the agent name from a template and that an access key does not
 * produce a project code. Both tests pass their settings through system properties or a reloaded
 * config file.
 */
package valvadex.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import valvadex.agent.net.TcpSession;
import valvadex.agent.util.OidUtil;

public class SecurityMasterTest {

	@Test
	public void agentNameFollowsTheTemplate() {
		System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{port}");
		System.setProperty("valvadex.port", "8080");
		// All three properties are cleared here and again in finally, so no earlier setting
		// reaches this test or a later one.
		System.clearProperty("valvadex.oname");
		try {
			SecurityMaster secu = SecurityMaster.getInstance();
			secu.decideAgentOnameOid("10.1.2.3", 0);
			assertEquals("AP-2-3-8080", secu.ONAME);
			assertEquals(OidUtil.mkOid("AP-2-3-8080"), secu.OID);
			assertEquals(secu.OID, Configure.OID);
		} finally {
			System.clearProperty("valvadex.name");
			System.clearProperty("valvadex.port");
			System.clearProperty("valvadex.oname");
		}
	}

	@Test
	public void anyAccessKeyIsRefusedAndTheSessionStaysClosed() throws Exception {
		File home = ConfigureTest.home();
		ConfigureTest.write(home, "accessKey=ANY-KEY-AT-ALL\n");
		Configure.getInstance().reload();
		// After init reads the accessKey, PCODE stays 0 in both SecurityMaster and Configure, and
		// TcpSession.open returns false.
		SecurityMaster.getInstance().init();
		assertEquals(0, SecurityMaster.getInstance().PCODE);
		assertEquals(0, Configure.PCODE);
		assertFalse(new TcpSession().open());
	}
}
