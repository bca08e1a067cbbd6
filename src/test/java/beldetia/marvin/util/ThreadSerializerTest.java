package beldetia.marvin.util;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** ThreadSerializer runs tasks in order on its own thread, each whenDone right after its task. */
class ThreadSerializerTest {

    @Test
    void runsInOrderOnItsThreadAndWaits() throws Exception {
        // Vector is synchronized. Tasks append from the serializer's thread, and the test reads
        // after waitFor.
        final Vector log = new Vector();
        final Vector threads = new Vector();
        final ThreadSerializer s = new ThreadSerializer();
        for (int i = 0; i < 3; ++i) {
            final int n = i;
            s.push(new Runnable() {
                public void run() {
                    threads.add(Thread.currentThread());
                    try {
                        // the first task lasts, so a waitFor that does not wait sees it unfinished
                        Thread.sleep(n == 0 ? 100 : 0);
                    } catch (InterruptedException e) {
                    }
                    log.add("t" + n);
                    // Even when this task throws, d1 and the later tasks must still run.
                    if (n == 1) {
                        throw new IllegalStateException("task 1 fails on purpose");
                    }
                }
            }, new Runnable() {
                public void run() {
                    threads.add(Thread.currentThread());
                    log.add("d" + n);
                }
            });
        }
        // bounded: a worker killed by the failing task would leave waitFor waiting forever
        assertTimeoutPreemptively(Duration.ofSeconds(5), new Executable() {
            public void execute() {
                s.waitFor();
            }
        });
        // Each whenDone runs right after its task, including after the task that failed.
        assertEquals("[t0, d0, t1, d1, t2, d2]", log.toString());
        // Tasks do not run on the caller's thread. All tasks and whenDones share one thread.
        assertNotSame(Thread.currentThread(), threads.get(0));
        for (int i = 1; i < threads.size(); ++i) {
            assertSame(threads.get(0), threads.get(i));
        }
    }
}
