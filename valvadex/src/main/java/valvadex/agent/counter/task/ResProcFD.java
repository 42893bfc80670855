/*
 * Fills open and maximum file-descriptor counts from the platform OperatingSystem MBean on each
 * enabled call, skipping IBM JVMs and Windows. Failures are counted and reset by any success, so
 * five consecutive failures stop further attempts for the life of the instance.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.CastUtil;
import valvadex.util.SystemUtil;

public class ResProcFD implements ICounterTask {
    /**
     * Fetched again from ManagementFactory on every enabled call.
     */
    public MBeanServer mserver;
    ObjectName obj;
    int err = 0;

    Configure conf = Configure.getInstance();

    public void process(CounterPack1 p) {
        if (SystemUtil.IS_JAVA_IBM || SystemUtil.IS_WINDOWS)
            return;

        if (err < 5 && conf.counter_procfd_enabled) {
            try {
                mserver = ManagementFactory.getPlatformMBeanServer();
                // Built once and reused on later calls.
                if (obj == null)
                    obj = new ObjectName("java.lang:type=OperatingSystem");

                if (obj == null) {
                    err++;
                    Logger.println("JavaOsJmxErr", "not found java.lang:type=OperatingSystem");
                    return;
                }
                // A missing attribute or conversion failure throws, and the catch counts it as a
                // failure.
                p.proc_fd = CastUtil.cint(mserver.getAttribute(obj, "OpenFileDescriptorCount"));
                p.proc_fd_max = CastUtil.cint(mserver.getAttribute(obj, "MaxFileDescriptorCount"));
                err = 0; // reset the failure count after a successful read
            } catch (Exception e) {
                Logger.println("JavaOsJmxErr", e.getMessage() + " fail=" + err);
                err++;
            }
        }
    }

}
