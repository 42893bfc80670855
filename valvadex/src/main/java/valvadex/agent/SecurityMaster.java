/*
 * Holds one shared agent identity: the project code, secure key and Cypher derived from the
 * configured access key, and this process's OID, ONAME, IP and MAC hash. init() applies the access
 * key and registers a configuration observer that re-applies it on each change.
 * decideAgentOnameOid picks the agent name from the valvadex.oname property or from a name
 * template filled in by OidUtil, hashes the name into the OID and publishes both to Configure,
 * system properties and Logger.
 */
package valvadex.agent;

import valvadex.agent.boot.JavaTypeEnum;
import valvadex.agent.util.OidUtil;
import valvadex.io.DataInputX;
import valvadex.lang.License;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.slog.SLog;
import valvadex.util.AnsiPrint;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class SecurityMaster {

	public long PCODE;
	public int OID;
	public String ONAME;
	public int IP;
	public int MAC_HASH;

	public byte[] SECURE_KEY;
	public Cypher cypher;

	private static SecurityMaster instance = new SecurityMaster();

	public static final SecurityMaster getInstance() {
		return instance;
	}

	String lastAccessKey = null;

	public void init() {
		update();
		ConfObserver.add("SecurityMaster", new Runnable() {
			public void run() {
				update();
			}
		});
	}

	private void update() {
		Configure conf = Configure.getInstance();
		String thisAccessKey = conf.accessKey;
		// The license is rebuilt only when the key is non-empty and either differs from the last
		// applied one or no cypher exists yet. lastAccessKey is set before the attempt, so if
		// License.getKey rejects a new key while an older cypher exists, the older values stay and
		// that key is not retried until its text changes. If no cypher exists yet, every
		// configuration change retries.
		if (StringUtil.isNotEmpty(thisAccessKey) && (cypher == null || thisAccessKey.equals(lastAccessKey) == false)) {
			lastAccessKey = thisAccessKey;
			try {
				resetLicense(lastAccessKey);
			} catch (Exception e) {
				Logger.println(AnsiPrint.red("ValvaDex AccessKey Error :" + e.getMessage()));
			}
		}
	}

	private void resetLicense(String lic) {
		License.Key key = License.getKey(lic);
		PCODE = key.pcode;
		Configure.PCODE = key.pcode;
		SECURE_KEY = key.security_key;
		cypher = new Cypher(SECURE_KEY, 0);
	}

	private long lastOid = 0;

	public void decideAgentOnameOid(String myIp, int mac) {
		System.setProperty("valvadex.ip",myIp);
		if ( myIp!=null && myIp.indexOf(":") >= 0) {
			// Addresses containing ':' are hashed to an int; any other address has its bytes
			// packed into an int.
			IP = HashUtil.hash(myIp);
		} else {
			IP = DataInputX.toInt(IPUtil.toBytes(myIp), 0);
		}
		MAC_HASH = mac;
		String oname = StringUtil.trim(System.getProperty("valvadex.oname"));
		// An explicit valvadex.oname wins. The name template is skipped, and lastOid is left
		// unchanged.
		if (StringUtil.isNotEmpty(oname)) {
			OID = OidUtil.mkOid(oname);
			ONAME = oname;
			Configure.OID = OID;
			System.setProperty("valvadex.oid",Integer.toString(OID));
			Logger.setProcName(oname);
			Logger.println(AnsiPrint.red("OID: " + OID + " ONAME: " + ONAME + " IP: " + IPUtil.toString(IP))
					+ " PID: " + SysJMX.getProcessPID());
			return;
		}

		Configure conf = Configure.getInstance();

		// OidUtil is given the values the name template can refer to before mkOname fills it in.
		OidUtil ou = new OidUtil();
		ou.setIp(IPUtil.toString(IP));
		int service_port = CastUtil.cint(System.getProperty("valvadex.port"));
		ou.setPort(service_port);
		ou.setPid(SysJMX.getProcessPID());
		System.setProperty("valvadex.pid",Integer.toString(SysJMX.getProcessPID()));
		ou.setHostName(SysJMX.getHostName());
		ou.setType(JavaTypeEnum.getShortName(System.getProperty("valvadex.type", "AP")));
		ou.setCmd(System.getProperty("sun.java.command"));
		ou.setAttr("okind", conf.OKIND_NAME);

		String defName;
		if(conf.VALVADEX_MICRO_ENABLED){
			defName = conf.getValue("valvadex.name.default", "{okind}-{ip2}-{ip3}");
		}else{
			// Uses the port in the default name when valvadex.port parses above 0, otherwise the
			// pid.
			if (service_port > 0) {
				defName = conf.getValue("valvadex.name.default", "{type}-{ip2}-{ip3}-{port}");
			} else {
				 defName = conf.getValue("valvadex.name.default", "{type}-{ip2}-{ip3}-{pid}");
			}
		}
		// valvadex.name takes precedence over valvadex.name.default.
		oname = ou.mkOname(conf.getValue("valvadex.name", defName));
		OID = OidUtil.mkOid(oname);
		ONAME = oname;
		Configure.OID = OID;
		Logger.setProcName(oname);

		System.setProperty("valvadex.oid", Integer.toString(OID));
		System.setProperty("valvadex.oname", ONAME);
		// Logs only when the OID differs from the one found by the previous call, so repeated
		// calls that give the same name add no log line; the explicit-oname branch above logs on
		// every call.
		if (lastOid != OID) {
			lastOid = OID;
			Logger.println(SLog.n("oid", OID).a("oname", ONAME).a("ip", IPUtil.toString(IP)).a("pid",SysJMX.getProcessPID()).cyan());
		}
	}
}
