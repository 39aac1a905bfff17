package zero.core.cfadapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This interface allows the <ZeroLink> to execute the application layer.
 */
public interface ZeroHttpRequestHandler {
    /**
     * execute the request.
     * @param request The inbound request.
     * @param response The response.
     * @throws IOException If an I/O error occurs
     * @throws NoSuchMethodException If a servlet cannot be found
     */
    public void service(ZeroHttpRequestImpl request, ZeroHttpResponseImpl response) 
            throws IOException, NoSuchMethodException;
    
    /**
     * Set the HTTP headers on the response.
     * @param response The response to set the headers on.
     * @param hasResponseEntity
     */
    public void setHeaders(ZeroHttpResponseImpl response, boolean hasResponseEntity);
    
    /**
     * Return the status code of the request.
     * @return int The HTTP request status code.
     */
    public int getResponseStatus();
    
    /**
     * Whether to log this request
     * @return true for logging
     */
    public boolean accessLoggingEnabled();
    
    /**
     * Mark that the headers have been sent.
     */
    public void headersSent();
    
    /**
     * Opens the file to log a request to.
     * @return <code>RandomAccessFile</code> to write to the log file
     */
    public RandomAccessFile openRequestLogFile() throws FileNotFoundException;
}
