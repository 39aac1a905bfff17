package zero.network.vendor.runtime;

/**
 * A thread pool of that name exists already.
 */
public class ThreadPoolAlreadyKnownException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Thrown by ThreadPoolRepository.createThreadPool when the name is already registered.
     */
    public ThreadPoolAlreadyKnownException(String message) {
        super(message);
    }
}
