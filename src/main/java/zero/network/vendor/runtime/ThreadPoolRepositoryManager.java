package zero.network.vendor.runtime;

/**
 * Holds the process-wide thread pool repository.
 */
public class ThreadPoolRepositoryManager {

    /**
     * Created once when the class loads; every caller gets this same repository.
     */
    private static final ThreadPoolRepository REPOSITORY = new ThreadPoolRepository();

    public static ThreadPoolRepository getThreadPoolRepository() {
        return REPOSITORY;
    }
}
