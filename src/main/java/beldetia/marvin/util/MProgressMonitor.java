package beldetia.marvin.util;

/**
 * Receives the progress of a long operation and tells it whether to stop.
 */
public interface MProgressMonitor {

    /**
     * Reports the progress while working.
     * @param fraction the part done, from 0 to 1
     */
    void setProgress(double fraction);

    /**
     * @return true when the operation should stop
     */
    boolean isCancelled();

    /**
     * The operation has ended, normally or cancelled.
     */
    void done();
}
