/*
 * Runs as a periodic counter task that fills agent-wide fields of each CounterPack1 and drives
 * several side jobs on the same tick. Each process call refreshes masking, app-context stats,
 * component versions and URL-norm state. Heavier sends are throttled by wall-clock time: boot info
 * goes out hourly after an initial five-minute wait, and name texts go out every five minutes.
 * Method texts are sent only once the TCP session has been up for over five seconds. The handler
 * installed by attachOOMAlert records an OutOfMemoryError's thread and message in static fields,
 * and the next process call alerts and clears them, so the alert lags the error by up to one tick.
 */
package valvadex.agent.counter.task;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.app.AppCtxStatCollector;
import valvadex.agent.boot.CloudPlatformHelper;
import valvadex.agent.boot.ComponentsVersions;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.conf.ConfDiagnosis;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfVersion;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.net.TcpSession;
import valvadex.agent.pii.PiiMask;
import valvadex.agent.tags.AgentMetaTags;
import valvadex.agent.tools.KubeUtil;
import valvadex.agent.trace.Alert;
import valvadex.agent.trace.urlnorm.RebuildUrlNormScheduler;
import valvadex.diagnosis.DiagnosisAgent;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.AnsiPrint;
import valvadex.util.IPUtil;
import valvadex.util.SysJMX;

public class AgentInfo implements ICounterTask {
    /**
     * Also read by MeteringInfo, which re-reads it while its own copy is still null; here it is
     * passed to CloudPlatformHelper and sendBoot.
     */
    public static ParamPack info;
    /**
     * The first boot send waits until more than five minutes after construction; each send then
     * pushes the next one an hour ahead.
     */
    public long nextTime = System.currentTimeMillis() + 300000L;
    /**
     * Static, so the DataTextAgent reset below happens once per JVM even if this task is created
     * more than once.
     */
    private static boolean first_connected = true;

    public void process(CounterPack1 p) {
        PiiMask.update();
        // The handler thread writes these fields; nulling both after the alert means each recorded
        // OOM is reported once, and a second OOM before this tick overwrites the first.
        if (oom_message != null) {
            Logger.red("Warning OOM: " + oom_thread + " " + oom_message);
            Alert.oom_error(oom_thread, oom_message);
            oom_message = null;
            oom_thread = null;
        }
        AppCtxStatCollector.update();
        ComponentsVersions.search();
        RebuildUrlNormScheduler.checkBuildScanOrReset();

        p.starttime = SysJMX.getStartTime();
        // MeteringInfo reports these two as the host's ip and cores.
        p.host_ip = IPUtil.toString(SecurityMaster.getInstance().IP);
        p.metering = Runtime.getRuntime().availableProcessors();

        long now = System.currentTimeMillis();
        // Example: constructed at T, the first send happens on the first tick after T+300000, and
        // nextTime then becomes that tick plus 3600000.
        if (now > nextTime) {
            nextTime = now + 60 * 60 * 1000L;
            // Detection runs before sendBoot on the same info pack, and is skipped once
            // HAS_CHECKED is true.
            if (ConfAgentTags.kic_enabled && CloudPlatformHelper.HAS_CHECKED == false) {
                CloudPlatformHelper.update(info);
            }
            DataPackSender.sendBoot(AgentInfo.info);
            ComponentsVersions.send();
        }

        // A last_connected_time of 0 means no connection yet; the extra 5000 ms gives a fresh
        // session five seconds before method texts are sent.
        if (TcpSession.last_connected_time > 0) {
            if (now > TcpSession.last_connected_time + 5000) {
                // Only on the first qualifying tick is the text agent reset before sending.
                if (first_connected) {
                    first_connected = false;
                    DataTextAgent.getInstance().reset();
                }
                DataTextAgent.sendMethodAfterBoot();
            }
        }

        sendName(now);

        p.containerKey = KubeUtil.container_key;
        checkAutoScaleIn();

        // Any value other than 1, including 0, selects version 2.
        if (ConfVersion.trace_httpc_version == 1) {
            HttpcStepX.VERSION = 1;
        } else {
            HttpcStepX.VERSION = 2;
        }

        AgentMetaTags.sendTags();

        // Called every tick so toggling event_oom_enabled takes effect without a restart; a
        // failure here is swallowed so the diagnosis step below still runs.
        try {
            attachOOMAlert();
        } catch (Throwable t) {
        }

        if (ConfDiagnosis.diagnosis_enabled) {
            DiagnosisAgent.getInstance();
        }
    }

    /**
     * Starts at 0, so the first call always sends.
     */
    private long last_name_sent = 0;

    /**
     * Sends each text only when it is set (non-null name, non-zero id, non-empty spec), keyed by
     * the shown type byte. Example: a call 200000 ms after the last send returns early, and one at
     * 300000 ms sends again.
     */
    private void sendName(long now) {
        if (now - last_name_sent < 300_000L) {
            return;
        }
        last_name_sent = now;

        SecurityMaster sm = SecurityMaster.getInstance();

        if (sm.ONAME != null) {
            DataTextAgent.getInstance().add((byte) 13, sm.OID, sm.ONAME);
        }

        Configure conf = Configure.getInstance();
        if (conf.OKIND != 0)
            DataTextAgent.getInstance().add((byte) 57, conf.OKIND, conf.OKIND_NAME);
        if (conf.ONODE != 0)
            DataTextAgent.getInstance().add((byte) 63, conf.ONODE, conf.ONODE_NAME);
        if (KubeUtil.container_key != 0)
            DataTextAgent.getInstance().add((byte) 60, KubeUtil.container_key, KubeUtil.container_id);
        if (ConfMTrace.mtrace_spec != null && ConfMTrace.mtrace_spec.length() > 0) {
            DataTextAgent.getInstance().add((byte) 53, ConfMTrace.mtrace_spec_hash, ConfMTrace.mtrace_spec);
        }
    }

    /*
     * auto scale-in
     */
    private int pid = SysJMX.getProcessPID();
    File file = null;

    private void checkAutoScaleIn() {
        // The shutdown-file path is built once, since the pid does not change; e.g. pid 1234
        // checks valvadex_1234.shutdown under valvadex.home, or the working directory if it is unset.
        if (file == null) {
            String home = System.getProperty("valvadex.home", ".");
            file = new File(home, "valvadex_" + pid + ".shutdown");
            Logger.println(AnsiPrint.green("start shutdown-check: dir=[" + home + "] file=[valvadex_" + pid + ".shutdown]"));
        }

        // The file acts as a one-shot trigger: one SILENT_SHUTDOWN event is sent per file, which
        // is then deleted so a later recreation triggers a new event.
        if (file.exists() == false) {
            return;
        }
        Logger.println(AnsiPrint.red("silent-shutdown-event: " + file.getAbsolutePath()));
        EventPack e = new EventPack();
        e.title = "SILENT_SHUTDOWN";
        e.level = 10;
        e.status = 1;
        DataPackSender.send(e);
        file.delete();
    }

    /**
     * Set by the uncaught-exception handler, consumed and cleared by process.
     */
    public static String oom_message;
    public static String oom_thread;
    static boolean set_exception_handler = false;
    /**
     * Kept so that disabling the OOM event can put back the handler that was in place before
     * installation.
     */
    static Thread.UncaughtExceptionHandler origin_default_handler;

    /**
     * In the disabled state it restores the saved handler if it had installed one, and in the
     * enabled state it wraps the current default once; repeated calls in either steady state
     * change nothing.
     */
    static void attachOOMAlert() {

        if (ConfSysMon.event_oom_enabled == false) {
            if (set_exception_handler) {
                Thread.setDefaultUncaughtExceptionHandler(origin_default_handler);

                origin_default_handler = null;
                set_exception_handler = false;
            }
            return;
        }

        if (set_exception_handler) {
            return;
        }
        set_exception_handler = true;
        final Thread.UncaughtExceptionHandler origin = Thread.getDefaultUncaughtExceptionHandler();

        origin_default_handler = origin;

        // Only OutOfMemoryError is recorded, and the previous handler, if any, is always called
        // afterwards, so existing handling still runs; the inner catch keeps a failure while
        // recording from skipping that delegation.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    if (e instanceof OutOfMemoryError) {
                        AgentInfo.oom_thread = t.getName();
                        AgentInfo.oom_message = e.getMessage();
                    }
                } catch (Throwable th) {
                }
                if (origin != null) {
                    origin.uncaughtException(t, e);
                }
            }
        });
        Logger.yellow("Thread.setDefaultUncaughtExceptionHandler origin=" + (origin == null ? "null" : origin.getClass().getName()));
    }

}
