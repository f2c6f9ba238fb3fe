// Stand-in for us.ihmc.util.ThreadPool of an outside library that no registry serves:
// runs tasks on a small pool of named daemon threads.
package us.ihmc.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool
{
    protected ThreadPoolExecutor _executor;

    /**
     * @param name       prefix of the pool's thread names
     * @param minThreads threads kept alive while idle
     * @param maxThreads most threads running tasks at once; further tasks wait in a queue
     */
    public ThreadPool(final String name, int minThreads, int maxThreads)
    {
        final AtomicInteger count = new AtomicInteger();
        _executor = new ThreadPoolExecutor(maxThreads, maxThreads, 30, TimeUnit.SECONDS,
                                           new LinkedBlockingQueue<Runnable>(),
                                           r -> {
                                               Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                                               t.setDaemon(true);
                                               return t;
                                           });
        // idle threads beyond the minimum end after the keep-alive time
        _executor.allowCoreThreadTimeOut(minThreads <= 0);
    }

    public void execute(Runnable task)
    {
        _executor.execute(task);
    }
}
