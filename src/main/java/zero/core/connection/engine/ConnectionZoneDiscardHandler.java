package zero.core.connection.engine;

/**
 * Releases the resources of a connection when its context is discarded.
 */
public interface ConnectionZoneDiscardHandler {

    /**
     * Declares no checked exception, so release failures must be handled inside.
     */
    void discard();
}
