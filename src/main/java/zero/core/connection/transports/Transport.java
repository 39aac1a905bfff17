package zero.core.connection.transports;

/**
 * A transport carries one request of the connection framework. It reads the request from
 * /connection/request/* and writes the response to /connection/response/*; failures are stored
 * as an Exception in /connection/response/body.
 */
public interface Transport {

    /** Sends the request (or prepares the request body stream). */
    void connect();

    /** Fills in the response; called when the response is first asked for. */
    void respond();

    /** Releases what the transport holds. */
    void discard();
}
