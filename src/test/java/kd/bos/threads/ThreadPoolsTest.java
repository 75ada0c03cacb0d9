/*
 * Tests that tasks run through ThreadPools and the impl wrappers see a copy of the submitting
 * thread's request context, with the same user id, a new trace id, the given app id and an open
 * trace span, and that a pooled thread keeps nothing from an earlier task. bindCaller binds a
 * batch context whose trace id is "caller" before each test, and unbind removes it afterwards.
 * Each task reports what it saw through seen(), either as a future's result or through the out
 * queue. assertCarried then checks the pipe-separated fields. Further tests cover plain executors
 * that carry no context, resizing a dynamic executor, and a full fixed pool making its submitter
 * wait.
 */
package kd.bos.threads;

import static org.junit.Assert.*;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.OperationContext;
import kd.bos.context.OperationContextCreator;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.thread.ThreadTruck;
import kd.bos.threads.impl.RequestContextCallable;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.threads.impl.RequestContextTimerTask;
import kd.bos.trace.Tracer;

public class ThreadPoolsTest {

    /**
     * Hex of nanoTime, used as a suffix so that pool and thread names in one test never match a
     * pool created by another, which matters for the name-keyed getOrCreateFixedThreadPool.
     */
    private final String id = Long.toHexString(System.nanoTime());
    /**
     * Tasks on other threads add their seen() strings here, and the test thread reads them back
     * with next().
     */
    private final BlockingQueue<String> out = new LinkedBlockingQueue<>();

    @Before
    public void bindCaller() {
        // The user id "42" that assertCarried expects in field 1 comes from this context.
        RequestContextCreator.createBatch("ierp", "100001", "42");
        // The fixed trace id lets assertCarried show that a task received a fresh trace id rather
        // than the caller's.
        RequestContext.get().setTraceId("caller");
    }

    @After
    public void unbind() {
        // Unbinds the context so that nothing from this test is still bound to the JUnit thread
        // afterwards.
        RequestContext.set(null);
    }

    /** thread name|user id|trace id|app id|span open */
    private static String seen() {
        // Example result: "fixed-ab12-1|42|<trace>|gl|true". With no request context, the user and
        // trace part collapses into a single "null", so a context-free thread gives four fields,
        // such as "plain-ab12-1|null|null|false".
        RequestContext rc = RequestContext.get();
        OperationContext oc = OperationContext.get();
        return Thread.currentThread().getName() + "|" + (rc == null ? null : rc.getUserId() + "|" + rc.getTraceId()) + "|"
                + (oc == null ? null : oc.getAppId()) + "|" + (Tracer.getCurrentSpan() != null);
    }

    /** The task saw a copy of the caller's context with a new trace id, the app id and a span. */
    private static String[] assertCarried(String seen, String thread, String appId) {
        // The pipe is escaped because split takes a regex. Only a prefix of the thread name is
        // checked, because wrapped threads may carry a "/traceId" suffix. Passing null as appId
        // expects the text "null" in field 3.
        String[] p = seen.split("\\|");
        assertTrue(seen, p[0].startsWith(thread) && "42".equals(p[1]) && !"caller".equals(p[2]));
        assertEquals(seen, appId + "|true", p[3] + "|" + p[4]);
        return p;
    }

    private String next() throws InterruptedException {
        // Returns null after 10 seconds instead of blocking, so a task that never reports fails
        // the assertion rather than hanging the test.
        return out.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void fixedPoolTasksGetTheSubmittersContextAndAppId() throws Exception {
        // One thread, so both execute and submit are expected to run on the thread named
        // "fixed-<id>-1" with app id "gl".
        ThreadPool pool = ThreadPools.newFixedThreadPool("fixed-" + id, 1, "gl");
        try {
            pool.execute(() -> out.add(seen()));
            assertCarried(next(), "fixed-" + id + "-1", "gl");
            assertCarried(pool.submit(ThreadPoolsTest::seen).get(), "fixed-" + id + "-1", "gl");
        } finally {
            pool.close();
        }
        // After close, the same name is expected to give a pool again, and the second call is
        // expected to return the very same instance.
        ThreadPool again = ThreadPools.getOrCreateFixedThreadPool("fixed-" + id, 1);
        assertSame(again, ThreadPools.getOrCreateFixedThreadPool("fixed-" + id, 1));
        again.close();
    }

    @Test
    public void pooledTaskDoesNotSeeThePreviousTasksContext() throws Exception {
        ThreadPool pool = ThreadPools.newCachedThreadPool("reuse-" + id, 1, 1);
        try {
            // The first task changes every kind of thread-bound state: the user name, a new
            // operation context, the Kdtx xid and a ThreadTruck entry.
            pool.submit(() -> {
                RequestContext.get().setUserName("leaked");
                OperationContextCreator.getOrCreateForBos();
                KdtxRequestContext.get().setXid("leaked");
                ThreadTruck.put("leaked", true);
                return null;
            }).get();
            // All four are expected to be null, including the OperationContext itself, so the
            // second task must not see any state left by the first.
            assertEquals("null|null|null|null", pool.submit(() -> RequestContext.get().getUserName() + "|" + OperationContext.get()
                    + "|" + KdtxRequestContext.get().getXid() + "|" + ThreadTruck.get("leaked")).get());
        } finally {
            pool.close();
        }
    }

    @Test
    public void executeOnceRunsOnARenamedThreadThatIsClearedAfterwards() throws Exception {
        AtomicReference<Thread> thread = new AtomicReference<>();
        // The task keeps its Thread so that the test can inspect the thread's name after the task
        // has finished.
        ThreadPools.executeOnce("once-" + id, () -> {
            thread.set(Thread.currentThread());
            out.add(seen());
        }, "fi");
        String[] p = assertCarried(next(), "once-" + id, "fi");
        // While the task runs, the thread is named "once-<id>/" followed by the task's own trace
        // id, taken from field 2.
        assertEquals("once-" + id + "/" + p[2], p[0]);
        // Waits up to 10 seconds for the thread to end, so that the name check below sees the name
        // after the task.
        thread.get().join(10000);
        assertEquals("once-" + id, thread.get().getName());
    }

    @Test
    public void singleTaskWrappersCarryTheContext() throws Exception {
        RequestContext rc = RequestContext.get();
        new Thread(new RequestContextRunnable(() -> out.add(seen()), rc), "runnable").start();
        // A wrapper given only a request context still opens a span, but the app id is expected to
        // be absent, so appId is null.
        assertCarried(next(), "runnable/", null);

        OperationContext oc = new OperationContext();
        oc.setAppId("ap");
        // An explicit OperationContext is expected to supply app id "ap". The two-argument form
        // below gives no app id.
        FutureTask<String> task = new FutureTask<>(new RequestContextCallable<>(ThreadPoolsTest::seen, rc, oc));
        new Thread(task, "callable").start();
        assertCarried(task.get(10, TimeUnit.SECONDS), "callable/", "ap");
        FutureTask<String> plain = new FutureTask<>(new RequestContextCallable<>(ThreadPoolsTest::seen, rc));
        new Thread(plain, "plain").start();
        assertCarried(plain.get(10, TimeUnit.SECONDS), "plain/", null);

        // Daemon timer, so that an uncancelled timer thread cannot keep the JVM alive.
        Timer timer = new Timer("timer", true);
        timer.schedule(new RequestContextTimerTask(new TimerTask() {
            @Override
            public void run() {
                out.add(seen());
            }
        }, rc), 1);
        assertCarried(next(), "timer/", null);
        timer.cancel();
    }

    @Test
    public void plainExecutorsCarryNoContextAndClearTheirTasks() throws Exception {
        ExecutorService fixed = ThreadPools.newExecutorService("plain-" + id, 1);
        ExecutorService cached = ThreadPools.newCachedExecutorService("plaincached-" + id);
        try {
            // The task creates a context with user "leaked" on the pool's single thread. The next
            // task on that same thread, "-1", must still see no request context.
            fixed.submit(() -> RequestContext.create().setUserId("leaked")).get();
            assertEquals("plain-" + id + "-1|null|null|false", fixed.submit(ThreadPoolsTest::seen).get());
            assertEquals("plaincached-" + id + "-1|null|null|false", cached.submit(ThreadPoolsTest::seen).get());
            // Wrapping the plain cached executor makes its tasks carry context with app id "wf".
            // Closing the wrapper is expected to shut down the wrapped executor as well.
            ThreadPool wrapped = ThreadPools.toThreadPool(cached, "wf");
            assertCarried(wrapped.submit(ThreadPoolsTest::seen).get(), "plaincached-" + id, "wf");
            wrapped.close();
            assertTrue(cached.isShutdown());
        } finally {
            fixed.shutdown();
            cached.shutdown();
        }
    }

    @Test
    public void dynamicExecutorResizesAndCounts() throws Exception {
        DynamicExecutorService dyn = ThreadPools.newDynamicExecutorService("dyn-" + id, 2, 4);
        CountDownLatch hold = new CountDownLatch(1);
        try {
            // Three tasks block on hold. With core 2 and maximum 4, the third must start a thread
            // beyond the core.
            for (int i = 0; i < 3; i++) {
                dyn.execute(() -> {
                    out.add("started");
                    awaitQuietly(hold);
                });
            }
            for (int i = 0; i < 3; i++) {
                assertEquals("started", next());
            }
            // Expected core 2, maximum 4, and 3 active, 3 live and at most 3 live threads, as
            // traced above.
            assertEquals("2/4 3/3/3", dyn.getCorePoolSize() + "/" + dyn.getMaximumPoolSize() + " "
                    + dyn.getActiveCount() + "/" + dyn.getPoolSize() + "/" + dyn.getLargestPoolSize());
            // The maximum is raised to 8 first so that the core of 6 never rises above the maximum
            // at any step.
            dyn.setMaximumPoolSize(8);
            dyn.setCorePoolSize(6);
            assertEquals("6/8", dyn.getCorePoolSize() + "/" + dyn.getMaximumPoolSize());
            // core 0 becomes 3, but no more than the maximum
            ExecutorService small = ThreadPools.newCachedExecutorService("small-" + id, 0, 2);
            DynamicExecutorService one = ThreadPools.newDynamicExecutorService("one-" + id, 0, 1);
            // small asks for core 0 with maximum 2 and gets core 2; one asks for core 0 with
            // maximum 1 and gets core 1 of 1.
            assertEquals("2 1/1", ((ThreadPoolExecutor) small).getCorePoolSize() + " " + one.getCorePoolSize() + "/" + one.getMaximumPoolSize());
            small.shutdown();
            one.shutdown();
        } finally {
            // Done in finally so that a failed assertion still releases the three blocked tasks
            // before shutdown.
            hold.countDown();
            dyn.shutdown();
        }
    }

    @Test
    public void fullFixedPoolMakesTheSubmitterWait() throws Exception {
        ExecutorService pool = ThreadPools.newExecutorService("full-" + id, 1);
        CountDownLatch hold = new CountDownLatch(1);
        AtomicInteger ran = new AtomicInteger();
        AtomicInteger submitted = new AtomicInteger();
        // Occupies the pool's only thread, so every later task has to wait in the queue.
        pool.execute(() -> awaitQuietly(hold));
        FutureTask<Void> submitter = new FutureTask<>(() -> {
            // Keeps submitting no-op tasks until hold is released, counting each execute that
            // returned.
            while (hold.getCount() > 0) {
                pool.execute(ran::incrementAndGet);
                submitted.incrementAndGet();
            }
            return null;
        });
        Thread thread = new Thread(submitter, "submitter-" + id);
        thread.start();
        // once the queue (threadpool.fix.maxqueue.size, 100000) is full, WaitingRejectedHandler
        // waits in a timed offer
        long deadline = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds until the submitter is blocked in its timed wait.
        while (thread.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(Thread.State.TIMED_WAITING, thread.getState());
        // Releasing the worker lets it drain the queue, and the submitter's loop ends because the
        // count is now 0.
        hold.countDown();
        submitter.get(20, TimeUnit.SECONDS);
        pool.shutdown();
        assertTrue(pool.awaitTermination(20, TimeUnit.SECONDS));
        // Every submitted task must have run, so a full queue made the submitter wait rather than
        // drop tasks.
        assertEquals(submitted.get(), ran.get());
    }

    /**
     * Restores the interrupt flag, because a Runnable body cannot throw InterruptedException.
     */
    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
