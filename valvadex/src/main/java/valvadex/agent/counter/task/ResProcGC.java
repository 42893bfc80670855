/*
 * Reports per-interval GC deltas between calls. These are the count and time summed over all
 * collectors, and the old-generation collection count from the bean OldGcBeanFinder returns.
 * Previous totals are kept between calls, so the first call only records a baseline and leaves the
 * pack's GC fields unset. Any throwable disables the task for the life of the instance.
 */
package valvadex.agent.counter.task;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.util.OldGcBeanFinder;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SystemUtil;

public class ResProcGC implements ICounterTask {
    
    /**
     * -1 marks that no baseline has been taken yet.
     */
    long lastTime = -1;
    long lastCount = -1;
    long lastOldGcCount = -1;
    
    boolean err;
    
    public void process(CounterPack1 p) {
        if (SystemUtil.IS_JAVA_IBM) {
        } else if (SystemUtil.IS_WINDOWS) {
        } else {
            try {
                if (err == false) {
                    realprocess(p);
                }
            } catch (Throwable t) {
                err = true;
                Logger.println(this.getClass().getName(), t);
            }
        }
    }
    
    protected void realprocess(CounterPack1 p) {
        if (SystemUtil.IS_JAVA_IBM) {
        } else if (SystemUtil.IS_WINDOWS) {
        } else {

            long gcTime = 0;
            long gcCount = 0;

            for (GarbageCollectorMXBean curGcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
                long curCount = curGcBean.getCollectionCount();// young + old
                long curTime = curGcBean.getCollectionTime();
                // getCollectionCount returns -1 when a collector's count is undefined; such
                // collectors are left out of both sums.
                if (curCount >= 0) {
                    gcTime += curTime;
                    gcCount += curCount;
                }
            }

            long oldGcCount = OldGcBeanFinder.getMXBean().getCollectionCount();//oldgen collection count 몇번이나 하는지 

            if (lastCount >= 0) {

                // Example: totals of 120 collections last call and 125 now give gc_count 5; time
                // is the difference of getCollectionTime sums in milliseconds.
                p.gc_count = (int) (gcCount - lastCount);
                p.gc_time_sum = gcTime - lastTime;
                p.gc_oldgen_count = (int) (oldGcCount - lastOldGcCount);
            }
            lastCount = gcCount;
            lastTime = gcTime;
            lastOldGcCount = oldGcCount;
        }
    }

}
