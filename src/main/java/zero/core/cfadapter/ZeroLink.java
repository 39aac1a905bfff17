/*
 * Channel link that services each ready connection on the calling thread. ready binds the virtual
 * connection, and doWork then creates a fresh request and response pair, initialises both from the
 * same HTTP service context, and passes them to the shared request handler. The optional TCP
 * listener's active-connection count is raised before servicing and lowered in finally, so it
 * stays balanced even when the handler throws. The connection is closed afterwards in every case.
 */
package zero.core.cfadapter;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.network.vendor.channel.base.InboundApplicationLink;
import zero.network.vendor.channel.framework.VirtualConnection;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;
import zero.network.vendor.tcp.channel.TCPConnectionListener;

public class ZeroLink extends InboundApplicationLink {

    private static final String CLASS_NAME = ZeroLink.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.cfadapter.messages");
    
    private ZeroHttpRequestHandler requestHandler = null;
	private TCPConnectionListener listener = null;

    public ZeroLink(ZeroHttpRequestHandler requestHandler, TCPConnectionListener listener) {
        this.requestHandler = requestHandler;
		this.listener = listener;
    }
    
    /**
     * Only logs the cause; no other cleanup is done here.
     */
    protected void destroyLink(Exception e) {        
        LogHelper.log(logger, Level.WARNING, CLASS_NAME, "destroyLink", "LINK_DESTROYED", e.getMessage(), e);
    }
    
    public void ready(VirtualConnection _vc) {
        if (logger.isLoggable(Level.FINER)){
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "ready", "entering ready(VirtualConnection)");
        }
        init(_vc);
        // The connection is bound by init before doWork services it on this same thread.
        doWork();
    }

    public void doWork() {
            ZeroHttpRequestImpl request = new ZeroHttpRequestImpl();
            ZeroHttpResponseImpl response = new ZeroHttpResponseImpl();
            // The accessor is cast to the HTTP inbound context, which the request and response
            // then share.
            HttpInboundServiceContext isc = (HttpInboundServiceContext) getDeviceLink().getChannelAccessor();
            try {
            	increaseActiveConnections();
                request.init(isc);
                response.init(isc, requestHandler);
                requestHandler.service(request, response);
            } catch (Exception e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "doWork",
                        "ERROR_SERVICING_REQUEST", e.getMessage(), e);
            } finally {
            	decreaseActiveConnections();
                close();
            }
     }

    public void close() {
        if (logger.isLoggable(Level.FINER)){
            logger.logp(Level.FINER, CLASS_NAME, "completeRequest",
                    "Completing the request and closing the connection");
        }
        try {
            // A NullPointerException from closing is logged instead of escaping doWork's finally
            // block.
            super.close(vc, null);
        } catch (NullPointerException npe) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "close", "CLOSING_CONNECTION_ERROR");
        }
    }
    
    private void increaseActiveConnections() {
        // The listener is optional; with none, connection counting is skipped.
        if (listener != null) {
            listener.increaseActiveConnections();
        }
    }
    
    private void decreaseActiveConnections() {
        if (listener != null) {
            listener.decreaseActiveConnections();
        }
    }
}
