package zero.core.cfadapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;

import zero.core.logging.LogHelper;
import zero.network.internal.compression.ZeroByteBufferCompression;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;

/**
 * This class determines whether data being written by the application
 * should be compressed, and compresses it,
 */
public class CompressedResponse {
    
    /**
     * Codes produced by header parsing. They are not the values given to
     * ZeroByteBufferCompression; setCompressionInfo maps them to those separately.
     */
    private static final int IDENTITY = 0;
    private static final int GZIP = 1;
    private static final int DEFLATE = 2;
    private static final int XGZIP = 3;
    
    private static final String CLASS_NAME = CompressedResponse.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            "zero.core.cfadapter.messages");

    /**
     * -1 means compression is off. Only setCompressionInfo changes it, and only for GZIP, DEFLATE
     * or XGZIP.
     */
    protected int compressionType = -1;

    /**
     * Compressed buffers held back until the response finishes or enough new output has built up.
     */
    protected List<ZeroByteBuffer> compressedBuffersn = null;    
    protected Deflater deflater = null;
    protected String responseEncodingType = null;
    protected String requestAcceptEncoding = null;
    protected byte[] buf = null;
    protected int bufSize = 4096;
    protected int bytesReturned = 0;
    
    /** 
     * Constructor, receiving the whole "Accept-Encoding" header values as String.
     * @param acceptEnodingValue
     */
    public CompressedResponse(String acceptEnodingValue) {
        requestAcceptEncoding = acceptEnodingValue;
        init();
    }
    
    /**
     * Compresses the given bytes using the compression type set at construction.
     */
    public ZeroByteBuffer[] compressBytes(
            ZeroByteBuffer[] buffers, boolean finish) throws IOException 
    {
    	ZeroByteBuffer[] compressedBuffers = null;

        // When compression is off the method returns null and does not touch the given buffers.
        if (shouldCompressResponse()) {
        	
        	// The deflater is created once and reused on every call, so all chunks of a response
        	// go into one compressed stream.
        	if(deflater == null) {
        		deflater = ZeroByteBufferCompression.getDeflater(compressionType);
        	}
        	
        	if(buf == null) {
        		buf = new byte[bufSize];
        	}
        	
            List buffersList = null;
        	try {
        		buffersList = ZeroByteBufferCompression.compressBuffers(buffers, buf, compressionType, deflater, finish);
        	} catch (IOException e) {
        		// The failure is logged and then rethrown; the deflater and pending buffers are
        		// left as they are.
        		LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "compressBytes", "RROR_COMPRESSING_RESPONSE", e.getMessage(), e);
        		throw e;
        	}
        	
        	if(buffersList != null && buffersList.size() > 0) {
        		if(compressedBuffersn == null) {
        			compressedBuffersn = new ArrayList<ZeroByteBuffer>();
        		} 
        		compressedBuffersn.addAll(buffersList);
        	}
        	
        	// Pending output is released only on finish, or once the deflater has produced at
        	// least bufSize bytes beyond bytesReturned. For example, with bufSize 4096 and
        	// bytesReturned 0, nothing is returned until getTotalOut reaches 4096. Until then the
        	// method returns null and the buffers keep piling up.
        	if(finish || deflater.getTotalOut()  - bytesReturned >= bufSize) {
        		
        		compressedBuffers = new ZeroByteBuffer[compressedBuffersn.size()];
        		compressedBuffersn.toArray(compressedBuffers);
        		if(!finish) {
        			bytesReturned = deflater.getTotalOut();
        		}
        		// Cleared so that each buffer is handed out only once.
        		compressedBuffersn.clear();
        	}
        }
    	return compressedBuffers;
    }
    
    /**
     * Returns the response compression encoding type.
     * @return String The compression type (gzip, deflate, etc).
     */
    public String getCompressionHeaderString() {
        return responseEncodingType;
    }
    
    /**
     * Returns the compression type as used by ZeroByteBufferCompression.
     */
    public int getCompressionType() {
        return this.compressionType;
    }
    
    /**
     * Analyze the "Accept-Encoding" string contents to determine what's been requested.
     * An empty value means identity, "*" or "deflate" means deflate,
     * anything else is not recognized.
     * 
     * @param acceptEncodingValue The Accept-Encoding header value passed from the client.
     * @return int IDENTITY, DEFLATE or -1 if not recognized. 
     */
    protected int getCompressionType(String acceptEncodingValue) {
        int compression = -1;
        
        // Trimming comes before the length check, so a whitespace-only value counts as identity
        // and " deflate" from a comma list still matches.
        if (acceptEncodingValue != null) acceptEncodingValue = acceptEncodingValue.trim();
        if (acceptEncodingValue == null || acceptEncodingValue.length() == 0) {
            compression = IDENTITY;
        } else if (acceptEncodingValue.equals("*") || 
                acceptEncodingValue.equalsIgnoreCase("deflate")) 
        {
            compression = DEFLATE;
        }
        return compression;
    }

    /**
     * Analyze the Accept-Encoding contents.  For ex: 
     * Accept-Encoding: gzip;q=1.0, deflate;q=0.8, *;q=0.5
     * The recognized encoding with the highest weight is used.
     */
    protected void init() {
        // The whole header is tested first. Only an unrecognized value is split into
        // comma-separated entries.
        int compType = getCompressionType(requestAcceptEncoding);
        if(compType < 0) {
            StringTokenizer st = new StringTokenizer(requestAcceptEncoding, ",");
            int compress = -1;
            float compressionWeight = -1;

            while(st.hasMoreTokens()){
                String token = st.nextToken();    
                
                int tmpCompress = getCompressionType(token);
                if(tmpCompress > -1) {
                    // Without a weight it is only taken if nothing was chosen yet
                    if(compressionWeight < 0) {
                        compress = tmpCompress;
                        compressionWeight = tmpCompress;
                    }
                } else { 
                    // This entry carries parameters, such as "deflate;q=0.8", so it is split on
                    // ';'.
                    StringTokenizer st2 = new StringTokenizer(token, ";");                    
                    float compressionWeightOfCurrent = -1;
                    int currentCompress = -1;
                    
                    while(st2.hasMoreTokens()){
                        String t2 = st2.nextToken().trim();
                        
                        // Any piece that names an encoding becomes the candidate; the remaining
                        // pieces are searched for its weight.
                        int compressThisToken = getCompressionType(t2);
                        if(compressThisToken != -1) {
                            currentCompress = compressThisToken;
                            continue;
                        } else {
                            // A weight is read from the text after '=' when 'q' comes before it:
                            // "q=0.8" gives 0.8. If the value cannot be parsed, the weight stays
                            // -1.
                            int indexOfQ = t2.indexOf('q');
                            if(indexOfQ > -1) {
                                int indexOfEq = t2.indexOf('=');
                                if(indexOfEq > 0 && indexOfEq > indexOfQ) {
                                    try{
                                        compressionWeightOfCurrent = Float.parseFloat(t2.substring(indexOfEq+1).trim()); 
                                    }catch (NumberFormatException nfe){}
                                }
                            }
                        }
                    }
                    // Now compare the compression weight of this one with the best so far.
                    if(currentCompress > -1) {
                        // Strictly greater, so on a tie the earlier entry is kept. A weight of 0
                        // marks the encoding as not acceptable.
                        if(compressionWeightOfCurrent > compressionWeight && compressionWeightOfCurrent != 0) {
                            compress = currentCompress;
                            compressionWeight = compressionWeightOfCurrent;
                        }
                    }
                }
                // Updated after every entry, so at the end it holds the best pick so far, or -1.
                compType = compress;
            }        
        }
        
        // IDENTITY and -1 both fall through to the default case, which leaves compression off.
        setCompressionInfo(compType);
    }
    
    /**
     * Sets the compressed response headers for the compression type specified.
     * The compressionValue is one of GZIP, DEFLATE or XGZIP; any other value
     * leaves compression off.
     * @param compressionValue
     */
    protected void setCompressionInfo(int compressionValue) {
        // Maps header codes to the library's types: deflate becomes 0, gzip and x-gzip become 1.
        switch (compressionValue) {
            case GZIP:
                responseEncodingType = "gzip";
                this.compressionType = 1;
                break;

            case DEFLATE:
                responseEncodingType = "deflate";
                this.compressionType = 0;
                break;

            case XGZIP:            
                responseEncodingType = "x-gzip";
                this.compressionType = 1;
                break;

            default:
                break;
        }
    }
    
    /**
     * Indicates whether the written response data should be compressed or not based on 
     * the Accept-Encoding header.
     * @return True if the response data should be compressed; false if not.
     */
    public boolean shouldCompressResponse() {
        return (compressionType != -1);
    }
}
