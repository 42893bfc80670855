/*
 * Sends a "metering" TagCountPack with the host UUID, IP, cloud platform and core count. It sends
 * once on the first enabled call and then at most once per five-minute slot. The UUID is read from
 * the DMI product_uuid file and cached after the first successful read, and nothing is sent while
 * it is missing or empty. The ip and core values come from the CounterPack1 fields that AgentInfo
 * fills in.
 */
package valvadex.agent.counter.task;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;

public class MeteringInfo implements ICounterTask {
    private static Configure conf = Configure.getInstance();
    private ParamPack info = AgentInfo.info;
    private static final String hostUUIDFileName = "/sys/class/dmi/id/product_uuid";
    /**
     * Forces a send on the first enabled call, whatever the current slot.
     */
    private boolean first_connected = true;
    /**
     * Five-minute slot at construction; later calls send only after the slot value has advanced
     * past the one stored here.
     */
    private long lastTime = DateUtil.getFiveMinUnit(DateUtil.currentTime());
    private String hostUUID;
    private String csp;
    /**
     * Static counters shared by all instances cap each log message at ten; after that failures are
     * silent but still return null, so the file is retried on every due call.
     */
    private static int findAttempts = 10;
    private static int readAttempts = 10;

    public void process(CounterPack1 p) {
        if (!conf.metering_tagcount_enabled) {
            return;
        }

        if (first_connected) {
            first_connected = false;
            doProcess(p);
            return;
        }

        long now = DateUtil.getFiveMinUnit(DateUtil.currentTime());
        // Advances once the clock crosses into a later five-minute slot; several ticks within one
        // slot send nothing.
        if (lastTime < now) {
            lastTime = now;
            doProcess(p);
        }
    }

    public void doProcess(CounterPack1 p) {
        String host_uuid = getHostUUID(hostUUIDFileName);
        if (host_uuid == null) {
            return;
        }
        if (host_uuid.length() == 0) {
            return;
        }

        TagCountPack pk = new TagCountPack();

        pk.category = "metering";
        // Floors to a multiple of 300000 ms, e.g. 1000000 becomes 900000.
        pk.time = DateUtil.now() / 300000L * 300000L;
        pk.putTag("otype", 1L);
        pk.putTag("subtype", 1L);
        pk.putTag("ip", p.host_ip);
        pk.putTag("_no_5m_hour_", "");
        pk.putTag("host_uuid", host_uuid);
        String csp = getCsp();
        if (csp != null) {
            pk.putTag("csp", csp);
        }

        pk.put("mcore", p.metering);

        DataPackSender.send(pk);
        if (conf.debug_metering_tagcount_enabled) {
            Logger.println("metering", pk.toString());
        }
    }

    /**
     * A cached value skips all file checks; otherwise a missing, unreadable or empty file, or any
     * throwable, yields null. The next due call then tries the file again.
     */
    private String getHostUUID(String fileName) {
        try {
            String hostUUID = getHostUUIDValue();
            if (hostUUID != null) {
                return hostUUID;
            }
            File file = new File(fileName);
            if (file.exists() == false) {
                if (findAttempts-- > 0) {
                    Logger.println("metering", "cannot find " + fileName);
                }
                return null;
            }
            if (file.canRead() == false) {
                if (readAttempts-- > 0) {
                    Logger.println("metering", "cannot read " + fileName);
                }
                return null;
            }
            byte[] b = FileUtil.readAll(file);
            if (b != null && b.length > 0) {
                hostUUID = new String(b);
            } else {
                Logger.println("metering", "failed to read " + fileName);
            }

            if (hostUUID == null) {
                return null;
            }

            // Trimming drops surrounding whitespace such as a trailing newline; the trimmed value
            // is what gets cached and sent.
            this.hostUUID = hostUUID.trim();
            return this.hostUUID;
        } catch (Throwable t) {
            Logger.println("metering", 10, t);
        }
        return null;
    }

    public String getHostUUIDValue() {
        return hostUUID;
    }

    /**
     * Falls back to AgentInfo.info while the copy taken at construction is null; returns null when
     * there is no CLOUD_PLATFORM text, and the csp tag is then omitted.
     */
    private String getCsp() {
        if (info == null) {
            info = AgentInfo.info;
        }
        if (info != null) {
            String csp = info.getText("CLOUD_PLATFORM");
            if (csp != null) {
                this.csp = csp;
                return this.csp;
            }
        }
        return null;
    }
}
