/*
 * Keeps a lock-guarded map of named pools, each created on first request, and submits tasks to
 * them. A pool's executor is rebuilt whenever it is missing or shut down, so a pool keeps working
 * after a shutdown.
 */
package device.transport;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {

    public static Map<String, ManagedPool> pools = new HashMap<String, ManagedPool>();

    private static String DEFAULT_SINGLE_POOL_NAME = "DEFAULT_SINGLE_POOL_NAME";

    public static Object lock = new Object();

    public static ManagedPool getDefaultPool() {
        return getPool(DEFAULT_SINGLE_POOL_NAME);
    }

    /**
     * Concurrent first calls with one name get the same pool, because lookup and insertion both
     * happen under lock.
     */
    public static ManagedPool getPool(String name) {
        synchronized (lock) {
            ManagedPool p = pools.get(name);
            if (p == null) {
                p = new ManagedPool(1, 1, 5);
                pools.put(name, p);
            }
            return p;
        }
    }

    public static class ManagedPool {

        public ThreadPoolExecutor executor;

        public int corePoolSize;

        public int maxPoolSize;

        public long keepAliveTimeMillis;

        private ManagedPool(int corePoolSize, int maxPoolSize, long keepAliveTimeInSecond) {
            this.corePoolSize = corePoolSize;
            this.maxPoolSize = maxPoolSize;
            this.keepAliveTimeMillis = keepAliveTimeInSecond;
        }

        public synchronized void execute(Runnable command) {
            if (command == null) {
                return;
            }
            // The executor is rebuilt here after any shutdown, so later tasks still run.
            if (executor == null || executor.isShutdown()) {
                executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTimeMillis, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
            }
            // Every pool has one core thread and one maximum thread with an unbounded queue, so
            // its tasks run one at a time in submission order.
            executor.execute(command);
        }
    }
}
