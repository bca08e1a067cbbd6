package beldetia.marvin.util;

import java.util.Vector;

/**
 * Runs the tasks pushed to it one after the other, in push order, on one worker thread.
 */
public class ThreadSerializer {

    // pairs {task, whenDone} waiting to run; also the lock of the queue
    private final Vector queue = new Vector();
    /**
     * Created at the first push and then kept running for good.
     */
    private Thread worker;
    // tasks pushed and not done yet
    private int pending;

    /**
     * @return the lock guarding the queue; pushing under it keeps the order of several pushes
     */
    public Object getLock() {
        return queue;
    }

    /**
     * Queues a task; whenDone runs right after it, also when the task threw.
     * @param task the task
     * @param whenDone its completion
     */
    public void push(Runnable task, Runnable whenDone) {
        synchronized (queue) {
            queue.addElement(new Runnable[] {task, whenDone});
            // Counted at push rather than at run start, so waitFor also waits for tasks still
            // queued.
            ++pending;
            if (worker == null) {
                worker = new Thread("ThreadSerializer") {
                    public void run() {
                        work();
                    }
                };
                // Daemon, so an idle worker does not keep the JVM alive.
                worker.setDaemon(true);
                worker.start();
            }
            // Wakes the worker; waitFor callers recheck pending and wait again.
            queue.notifyAll();
        }
    }

    /**
     * Returns once all tasks pushed so far are done; at once on the worker thread itself.
     */
    public void waitFor() {
        synchronized (queue) {
            // On the worker, waiting would deadlock, since the calling task is itself pending.
            while (pending > 0 && Thread.currentThread() != worker) {
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    // Keeps the interrupt status and returns with tasks possibly still pending.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void work() {
        while (true) {
            Runnable[] job;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Taken under the lock but run outside it, so pushes are not blocked while a task
                // runs.
                job = (Runnable[]) queue.remove(0);
            }
            // Index 0 is the task and index 1 its whenDone, which runs even if the task threw.
            for (int i = 0; i < 2; ++i) {
                try {
                    job[i].run();
                } catch (Throwable t) {
                    // the worker must survive a failing task so later ones still run
                    t.printStackTrace();
                }
            }
            synchronized (queue) {
                // Decremented only after whenDone has run.
                --pending;
                queue.notifyAll();
            }
        }
    }
}
