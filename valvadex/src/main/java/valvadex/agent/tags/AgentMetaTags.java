/*
 * Sends a TagCountPack of this agent's names, host, Java version and container, at most once an
 * hour and only after a connection has been made.
 */
package valvadex.agent.tags;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.net.TcpSession;
import valvadex.agent.tools.KubeUtil;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.SysJMX;

/**
 * The tags that describe this agent, sent once connected and then hourly.
 */
public class AgentMetaTags {
	static long last;

	public static void sendTags() {
		long now = System.currentTimeMillis();
		// last starts at 0, so the first call after connecting sends at once; calls within the
		// hour return without sending.
		if (TcpSession.last_connected_time == 0 || now - last < 3600000L)
			return;
		last = now;
		Configure conf = Configure.getInstance();
		TagCountPack pk = new TagCountPack();
		pk.category = "agent_meta";
		pk.time = now;
		pk.putTag("oname", SecurityMaster.getInstance().ONAME);
		pk.putTag("okind", conf.OKIND_NAME);
		pk.putTag("onode", conf.ONODE_NAME);
		pk.putTag("host", SysJMX.getHostName());
		pk.putTag("java", System.getProperty("java.version"));
		pk.putTag("container", KubeUtil.container_id);
		DataPackSender.send(pk);
	}
}
