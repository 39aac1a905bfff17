package zero.core.cfadapter;

import java.util.Map;

import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.channel.Channel;
import zero.network.vendor.channel.ConnectionLink;
import zero.network.vendor.channel.Discriminator;
import zero.network.vendor.channel.base.InboundApplicationChannel;
import zero.network.vendor.channel.framework.ChannelData;
import zero.network.vendor.channel.framework.VirtualConnection;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;
import zero.network.vendor.tcp.channel.TCPConnectionListener;

/**
 * This class communicates with the Channel Framework to setup the Zero Channel.
 * Each connection gets a ZeroLink that hands requests to the configured handler.
 */
public class ZeroChannel extends InboundApplicationChannel {    
    /**
     * Property to retrieve the application Handler/Adapter that 
     * the Channel should execute.
     */
    public static final String CHANNEL_FRAMEWORK_ADAPTER_PROPERTY = "channel.framework.adapter";
    
    /** 
     * Property to retrieve the connection listener to be notified. 
     */
    public static final String CONNECTION_LISTENER_PROPERTY = "conectionListener";
    
    /** The device side interface class. */
    private Class devSideClass = null; 

    /** The discriminator instance. */
    private Discriminator discriminatorInstance = null;
    
    /** The application adapter / handler. */
    private ZeroHttpRequestHandler handler = null; 
    
    /**
     * The connection listener passed on to each link.
     */
    private TCPConnectionListener listener = null;
    
    
    /**
     * Constructor.
     * Reads the handler and connection listener from the channel properties.
     * @param config 
     */
    public ZeroChannel(ChannelData config) {
        super(config);
        
        // Read the channel properties.
        Map<String, Object> prop = config.getPropertyBag();
        Object tmpValue = null;
        
        tmpValue = prop.get(CHANNEL_FRAMEWORK_ADAPTER_PROPERTY);
        // Only a ChannelFrameworkAdapter is accepted. Any other value leaves handler null, and
        // that null is passed to every link.
        if(tmpValue instanceof ChannelFrameworkAdapter) {
            handler = (ChannelFrameworkAdapter)tmpValue;
        }
        
        // The key is looked up as spelled in CONNECTION_LISTENER_PROPERTY. A value that is not a
        // TCPConnectionListener leaves listener null.
        tmpValue = prop.get(CONNECTION_LISTENER_PROPERTY);
        if(tmpValue instanceof TCPConnectionListener) {
            listener = (TCPConnectionListener)tmpValue;
        }

        this.devSideClass = HttpInboundServiceContext.class;
        // The discriminator gets the same weight from config that getWeight reports.
        this.discriminatorInstance = new ZeroDiscriminator(
                this, config.getDiscriminatorWeight());
    }

    
    /**
     * An incoming request has been received.
     * Always returns "1".
     * @param vc The connection associated with the incoming work.
     * @param deiscrimData The discrimination data of the request.
     * @return int The discriminated weight.
     */
    public int discriminate(VirtualConnection vc, Object deiscrimData) {
        // Every request is claimed, whatever the discrimination data contains.
        return 1;
    }
    
    public Class getDiscriminatoryDataType() {
        return ZeroByteBuffer.class;
    }

    
    public Channel getChannel() {
        return this;
    }

    
    public Map getProperties() {
        // No properties are exposed.
        return null;
    }


    public int getWeight() {
        return this.config.getDiscriminatorWeight();
    }


    public Discriminator getDiscriminator() {
        return discriminatorInstance;
    }

    public ConnectionLink getConnectionLink(VirtualConnection vc) {
        // Each connection gets a new link, but all links share the same handler and listener.
        return new ZeroLink(this.handler, this.listener); 
    }

    public Class getDeviceInterface() {
        // Zero incoming requests only supported on HTTP Server Channel.
        return HttpInboundServiceContext.class;
    }

    
    public void update(ChannelData cc) {
        // Nothing to do.
    }

    
    public void start() {
        // Nothing to do.
    }

    
    public void stop(long ms) {
        // Nothing to do.
    }


    public void init() {
        // Nothing to do.
    }


    public void cleanUpState(VirtualConnection vc) {
        // Nothing to do.
    }


    public void destroy() {
        // Nothing to do.
    }
}
