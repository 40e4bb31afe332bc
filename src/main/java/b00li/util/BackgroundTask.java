/*
 * Runs work on a process-wide thread pool and can hand a follow-up Runnable or a computed result
 * back to the thread that created the singleton, through a Handler made there. setup must be
 * called before run or execute, because those use _singleInstance directly; later setup calls only
 * change the pool's maximum size.
 */
package b00li.util;

import android.os.Handler;

import b00li.listener.IListener1;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("UnusedDeclaration")
public class BackgroundTask {
    private static BackgroundTask _singleInstance;
    private ThreadPoolExecutor _pool;
    private Handler _handler;

    private BackgroundTask(int maxThreadNum) {
        // With 4 core threads and a queue of capacity 1, a fifth concurrent task waits and further
        // ones start extra threads up to 8 + maxThreadNum. Beyond that, AbortPolicy makes execute
        // throw RejectedExecutionException to the caller. For example, maxThreadNum 2 allows 10
        // threads plus 1 queued task, so an 11th busy thread's task, the 12th submission, is
        // rejected. Extra threads exit after 10 s idle.
        _pool = new ThreadPoolExecutor(4, 8 + maxThreadNum, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1), new ThreadPoolExecutor.AbortPolicy());
        _pool.setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                // Daemon threads do not keep the JVM alive, and they run below normal priority.
                t.setPriority(Thread.NORM_PRIORITY - 2);
                t.setDaemon(true);
                return t;
            }
        });
        // Handler() binds to the Looper of the first setup caller, and every foreground callback
        // runs on that thread.
        _handler = new Handler();
    }

    public static void setup(int maxThreadNum) {
        if (_singleInstance != null) {
            // setMaximumPoolSize throws IllegalArgumentException if the new maximum falls below
            // the core size of 4.
            _singleInstance._pool.setMaximumPoolSize(8 + maxThreadNum);
            return;
        }
        synchronized (BackgroundTask.class) {
            if (_singleInstance != null) {
                _singleInstance._pool.setMaximumPoolSize(8 + maxThreadNum);
            } else {
                _singleInstance = new BackgroundTask(maxThreadNum);
            }
        }
    }

    public static void run(final Runnable runner) {
        _singleInstance._pool.execute(runner);
    }

    public static void run(final Runnable runner, final Runnable forground) {
        _singleInstance._pool.execute(new Runnable() {
            @Override
            public void run() {
                runner.run();
                // forground is posted only if runner returns normally; an exception skips it.
                _singleInstance._handler.post(forground);
            }
        });
    }

    public static <R> void execute(final RunnableWithResult<R> runner, final IListener1<R> forground) {
        _singleInstance._pool.execute(new Runnable() {
            @Override
            public void run() {
                // The result is computed on the pool thread and only the listener call runs on the
                // Handler's thread.
                final R result = runner.run();
                _singleInstance._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        forground.onListen(result);
                    }
                });
            }
        });
    }

    public interface RunnableWithResult<T> {
        T run();
    }
}
