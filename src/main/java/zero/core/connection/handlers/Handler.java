package zero.core.connection.handlers;

/**
 * A destination handler: onRequest runs in chain order before the request is sent, onResponse in
 * reverse order once the response is there. Both work on the /connection zone.
 */
public interface Handler {

    void onRequest();

    void onResponse();
}
