/*
 * Runs one background thread that periodically collects host metrics (disk I/O, inode usage, and
 * IPv4 and IPv6 TCP state counts), picking a collector for the current OS. Each metric is gated by
 * its own configuration flag. getInstance lazily creates and starts the thread. run loops forever,
 * sleeping for the configured interval and then calling process. setTagAgentInfo stamps a pack
 * with the agent name, host IP and process ID.
 */
package valvadex.perfx.sys;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfPerfX;
import valvadex.lang.pack.TagCountPack;
import valvadex.perfx.sys.linux.LinuxDiskIO;
import valvadex.perfx.sys.linux.LinuxDiskInodeUsage;
import valvadex.perfx.sys.linux.LinuxDiskList;
import valvadex.perfx.sys.linux.tcp.TcpStateCounter;
import valvadex.perfx.sys.mac.tcp.TcpStateOSXCounter;
import valvadex.perfx.sys.win.WinDiskIO;
import valvadex.util.IPUtil;
import valvadex.util.StringLinkedSet;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class PerfXSystem extends Thread {
	
	private static PerfXSystem instance;
    /**
     * Synchronized so that concurrent first callers create and start only one thread. It is a
     * daemon thread, so it does not keep the JVM alive.
     */
    public static final synchronized PerfXSystem getInstance(){
        if(instance==null) {
            instance = new PerfXSystem();
            instance.setName("ValvaDex-PerfXSystem");
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }
    
    @Override
    public void run() {
    	while (true) {
    		// While disabled, the loop rechecks every 10000 ms instead of exiting, so the feature
    		// can be turned on at runtime.
    		if (!ConfPerfX.perfx_system_enabled) {
    			ThreadUtil.sleep(10000);
    			continue;
    		}
    		ThreadUtil.sleep(ConfPerfX.perfx_system_interval);
    		try {
    			if ("0.0.0.0".equals(host)) {
    				host = IPUtil.toString(SecurityMaster.getInstance().IP);
    			}
    			process();
    		} catch (Throwable t) {
    			t.printStackTrace();
    		}
    	}
    }
    
    public String host = IPUtil.toString(SecurityMaster.getInstance().IP);
    Configure conf = Configure.getInstance();
    private void process() {
    	// Disk IO
    	if (conf.getBoolean("perfx_system_disk_io_enabled", false)) {
        	if (SystemUtil.IS_LINUX) {
        		StringLinkedSet disks = LinuxDiskList.getDisks();
        		// Nothing is sent when no disks are listed.
        		if (disks.size() > 0) {
        			LinuxDiskIO.send(disks);	
        		}
        	} else if (SystemUtil.IS_WINDOWS) {
        		WinDiskIO.send();
        	}
    	}
    	    	
    	// disk inode usage
    	if (conf.getBoolean("perfx_system_disk_inode_enabled", false)) {
    		if (SystemUtil.IS_LINUX) {
    			LinuxDiskInodeUsage.send();
    		}
    	}
    	
    	// network status ipv4
    	if (conf.getBoolean("perfx_system_tcp4count_enabled", false)) {
    		if (SystemUtil.IS_LINUX) {
    			TcpStateCounter.tcp();
    		} else if (SystemUtil.IS_MAC) {
    			TcpStateOSXCounter.tcp4();
    		}
    	}
    	
    	// network status ipv6
    	if (conf.getBoolean("perfx_system_tcp6count_enabled", false)) {
    		if (SystemUtil.IS_LINUX) {
    			TcpStateCounter.tcp6();
    		} else if (SystemUtil.IS_MAC) {
    			TcpStateOSXCounter.tcp6();
    		}
    	}
    	
    }
    
    public static void setTagAgentInfo(TagCountPack p) {
    	SecurityMaster secu = SecurityMaster.getInstance();
    	p.putTag("oname", secu.ONAME);
    	// Calling getInstance here also starts the collector thread if it is not already running.
    	p.putTag("host_ip", PerfXSystem.getInstance().host);
    	p.putTag("pid", SysJMX.getProcessPID());
    }
}
