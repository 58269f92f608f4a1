package eu.valvavia.officemanagement101.mutlithreading;

/**
 * Holds the id of the thread that created it as the main thread id.
 *
 */
public final class ThreadManager {

    /**
     * Overwritten by every ThreadManager construction with the constructing thread's id; it stays
     * 1 until the first one.
     */
    public static long mainThreadId = 1;

    public ThreadManager()  {
        mainThreadId = Thread.currentThread().getId();
    }
}
