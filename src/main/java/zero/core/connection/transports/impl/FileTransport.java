/*
 * Moves data between the connection request and response held in the global context and a file on
 * local disk. connect reads the operation, resolves the path through getFileName and, for PUT or
 * POST, writes the request body under a file lock, or hands the locked stream to the caller; for
 * DELETE it removes the file. respond must run after connect, because it reads the operation,
 * filename and contentType that connect stored; for GET it locks the file and publishes an input
 * stream as the response body. IO errors are not thrown to the caller but placed in the response
 * body through setException, and discard closes any stream the instance still holds.
 */
package zero.core.connection.transports.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.context.ConnectionContextConstants;
import zero.core.connection.transports.Transport;
import zero.core.connection.transports.TransportProperties;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.file.InternalFileLock;
import zero.core.utils.file.LockingFileInputStream;
import zero.core.utils.file.LockingFileOutputStream;
import zero.network.internal.http.channel.impl.HttpDateFormat;

public class FileTransport implements Transport {

    private static final String CLASS_NAME = FileTransport.class.getCanonicalName(); //$NON-NLS-1$
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages"); //$NON-NLS-1$
    
    /**
     * Null is the fallback given to MIMEUtilities.getCharacterEncoding when it finds no charset in
     * the request Content-Type.
     */
    private static final String DEFAULT_CHARSET = null;
    
    /**
     * FILE_KEY appears in the unsupported-operation log message; the other three names match the
     * path segments that the code reads as literals under "/connection/request/protocol/".
     */
    public static final String FILE_KEY = "file"; //$NON-NLS-1$
    public static final String FILENAME = "filename"; //$NON-NLS-1$
    public static final String WRITE_TIMEOUT = "writeTimeout";
    public static final String READ_TIMEOUT = "readTimeout";
    
    /**
     * Operations outside this list get an exception body in connect, and no file is touched.
     */
    private static final List<Connection.Operation> SUPPORTED_OPERATIONS = Arrays.asList(Connection.Operation.GET,
                                                                              Connection.Operation.PUT,
                                                                              Connection.Operation.POST,
                                                                              Connection.Operation.DELETE,
                                                                              Connection.Operation.HEAD);
    
    /**
     * These three fields are set by connect and read back by respond, so they carry state between
     * the two calls; contentType stays null when the request had no Content-Type header.
     */
    private Connection.Operation operation;
    private String filename;
    private String contentType;
    
    // the output stream to the target file
    private LockingFileOutputStream bodyOutputStream = null;
    
    /**
     * Opened only by respond for GET and then handed over as the response body, so it stays open
     * after respond returns until discard closes it.
     */
    private LockingFileInputStream inputStream = null;

    /**
     * Declares that the transport can expose its target file as the request output stream, which
     * is the OUTPUTSTREAM branch in doOutput.
     */
    @TransportProperties(supportsRequestOutputStream=true)
    @Override
    public void connect() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "ENTRY: this:{0}", new Object[] { this }); //$NON-NLS-1$
        }
        
        // The null default lets toOperation see an absent operation.
        Object opString = GlobalContext.zget("/connection/request/operation", null); //$NON-NLS-1$
        
        if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} opString:{1}", new Object[] { this, opString }); //$NON-NLS-1$
        }
        
        operation = Connection.toOperation(opString);

        // connect still returns normally here; the failure reaches the caller only through the
        // response body.
        if(!SUPPORTED_OPERATIONS.contains(operation)) {
            // log the condition
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "connect", "CWPZC1150", new Object[] {FILE_KEY, operation}); //$NON-NLS-1$
            // put an exception into the response and return success anyway.
            setException(new ConnectionException("Unsupported operation: " + operation)); //$NON-NLS-1$
        } else {
            // PUT and POST both write the body; doOutput decides between overwriting and
            // appending.
            boolean writeBody = operation == Connection.Operation.POST || operation == Connection.Operation.PUT;
            
            filename = getFileName();
            
            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} filename:{1}", new Object[] { this, filename }); //$NON-NLS-1$
            }
            
            // Clean up the Content-Type header, if present
            Object contentTypeHeader = GlobalContext.zget("/connection/request/headers/Content-Type#0", null); //$NON-NLS-1$
            // Trimmed so that respond echoes the header back without surrounding whitespace.
            if(contentTypeHeader != null) {
                contentType = contentTypeHeader.toString().trim();
            }
            
            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} contentType:{1}", new Object[] { this, contentType }); //$NON-NLS-1$
            }
            
            // Write the request body to the file, or delete the file, as required
            if (writeBody) {
                try {
                    // Any IOException from doOutput, including a lock timeout, becomes the
                    // response body instead of escaping connect.
                    doOutput(operation);
                }
                catch (IOException e) {
                    if (_logger.isLoggable(Level.FINER)) {
                        LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "this:{0} doOutput filename:{1} exception:{2}", new Object[] { this, filename, e }, e); //$NON-NLS-1$
                    }
                    setException(e);
                }
            } else if(operation == Connection.Operation.DELETE) {
                try {
                    // A missing file raises FileNotFoundException, which setException turns into a
                    // ConnectionException.
                    deleteFile(filename);
                }
                catch(IOException e) {
                    if (_logger.isLoggable(Level.FINER)) {
                        LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "this:{0} deleteFile filename:{1} exception:{2}", new Object[] { this, filename, e }, e); //$NON-NLS-1$
                    }
                    setException(e);
                }
            }
        }
        
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "EXIT: this:{0}", new Object[] { this }); //$NON-NLS-1$
        }
    }
    
    // -------------------------------------------------------------------------
    // ----- private methods
    // -------------------------------------------------------------------------

    private void doOutput(Connection.Operation operation) throws IOException {
        // POST appends to an existing file, while PUT replaces its contents.
        boolean append = operation == Connection.Operation.POST;
        
        File file = new File(filename);

        File parent = file.getParentFile();
        // getParentFile is null for a bare name such as "data.txt", so no directory is created in
        // that case; a failed mkdirs aborts before any stream is opened.
        if(parent != null && !parent.exists()) {
            // Create the parent directory
            if(!parent.mkdirs()) {
                throw new IOException("Failed to create directory");
            }
        }
        
        /*
         * Get the Write Time Out in seconds.
         */
        IOException caughtException = null;
        // Timeout in seconds, default 5. For example, 5 gives 5000 ms, and with a 100 ms sleep
        // between tries that allows about 50 lock attempts.
        int writeTimeout = ((Number)GlobalContext.zget("/connection/request/protocol/writeTimeout", Integer.valueOf(5))).intValue();
        long writeTimeoutMillis = writeTimeout * 1000;
        long startTimeMillis = System.currentTimeMillis();
        long currentTimeMillis = startTimeMillis;
        bodyOutputStream = new LockingFileOutputStream(file.getCanonicalPath(), append);
        boolean lockedOutputStream = false;
        // A do-while makes at least one lock attempt, even when the timeout is zero.
        do {
            try {
                // attemptFileLock either returns false or throws; only the most recent exception
                // is kept, and it is still reported even if later attempts just returned false.
                lockedOutputStream = bodyOutputStream.attemptFileLock();
            } catch (IOException io) {
                caughtException = io;
            }
            // Sleeps only after a failed attempt. An interrupt is swallowed, so the loop keeps
            // polling until the timeout.
            if(false == lockedOutputStream) {
                try {
                // Sleep for 1/10th of a second
                Thread.sleep(100);
                } catch (InterruptedException ex) {
                    // Ignore Exception.
                }
            }
            currentTimeMillis = System.currentTimeMillis();
        } while(lockedOutputStream == false && currentTimeMillis - startTimeMillis < writeTimeoutMillis);
        // Closing and nulling the field here means discard will not close the stream a second
        // time; the last lock exception is rethrown if there was one, otherwise a generic
        // IOException.
        if(lockedOutputStream == false) {
            // didn't lock the output stream within the write timeout so lets close the bodyOutputStream.
            bodyOutputStream.close();
            bodyOutputStream = null;
            if(null != caughtException)
                throw caughtException;
            else
                throw new IOException("Failed to obtain locking OutputStream");
        }
        
        if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "onConnect", "this:{0} bodyOutputStream:{1}", new Object[] { this, bodyOutputStream }); //$NON-NLS-1$
        }
        
        Object requestBody = GlobalContext.zget("/connection/request/body", null); //$NON-NLS-1$
        
        // When the body is the OUTPUTSTREAM marker, the caller writes the data itself through the
        // published stream, so it is left open and the field stays set for discard to close.
        if(ConnectionContextConstants.OUTPUTSTREAM.equals(requestBody)) {
            // The extended behavior. Set the connection request output stream to the file.
            GlobalContext.zput("/connection/request/outputStream", bodyOutputStream); //$NON-NLS-1$
        } else {
            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "onConnect", "this:{0} requestBody:{1}", new Object[] { this, requestBody }); //$NON-NLS-1$
            }
            
            // Write the request body to the file
            String charset = MIMEUtilities.getCharacterEncoding(contentType, DEFAULT_CHARSET);
            // The body is written with the charset taken from the request Content-Type, and the
            // stream is closed at once, so respond can read the finished file's length and date.
            DataUtilities.writeToOutputStream(bodyOutputStream, requestBody, charset);
            bodyOutputStream.close();
            bodyOutputStream = null;
        }
    }

    /**
     * Resolves the path in order: the trimmed protocol filename, otherwise the request target. An
     * empty protocol filename still counts as present and is used as is. The target is parsed as a
     * URI and its path is used. For an opaque URI such as "file:~/x.txt", getPath is null, so the
     * scheme-specific part "~/x.txt" is used. A target that does not parse is kept untouched.
     */
    protected static String getFileName() {
        String filename = null;
        Object fileObj = GlobalContext.zget("/connection/request/protocol/filename", null); //$NON-NLS-1$
        
        if(fileObj != null) {
            filename = fileObj.toString().trim();
        }
        
        if(filename == null) {
            Object targetObj = GlobalContext.zget("/connection/request/target", null); //$NON-NLS-1$

            if(targetObj != null) {
                filename = targetObj.toString();
                
                try {
                    URI uri = new URI(filename);
                    
                    filename = uri.getPath();
                    
                    if(filename == null) {
                        filename = uri.getSchemeSpecificPart();
                    }
                }
                catch (URISyntaxException e) {
                    // keep the target string as the filename
                }
            }
        }
        
        if(filename != null) {
            // get the config root
            String appRoot = GlobalContext.zget("/config/root", "/");
            if(appRoot.charAt(appRoot.length() - 1) != '/') {
                appRoot = appRoot + '/';
            }

            // paths starting with ~ are relative to the application root
            if(filename.startsWith("/~/")) {
                filename = appRoot + filename.substring(3);
            } else if(filename.startsWith("~/")) {
                filename = appRoot + filename.substring(2);
            }
        }
        
        return filename;
    }
    
    @Override
    public void respond() {       
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "ENTRY: this:{0}", new Object[] { this }); //$NON-NLS-1$
        }
        
        // Echoes the request content type, so a GET returns the type the caller declared rather
        // than one detected from the file.
        if(contentType != null) {
            GlobalContext.zput("/connection/response/headers/Content-Type", contentType); //$NON-NLS-1$
        }
        
        try {
            // Uses the same lock polling as doOutput, but with readTimeout and a
            // LockingFileInputStream.
            if (operation == Connection.Operation.GET) {
                File file = new File(filename);
                
                /*
                 * Get the Read Time Out in seconds.
                 */
                IOException caughtException = null;
                int readTimeout = ((Number)GlobalContext.zget("/connection/request/protocol/readTimeout", Integer.valueOf(5))).intValue();
                long readTimeoutMillis = readTimeout * 1000;
                long startTimeMillis = System.currentTimeMillis();
                long currentTimeMillis = startTimeMillis;
                inputStream = new LockingFileInputStream(file.getCanonicalPath());
                boolean lockedInputStream = false;
                do {
                    try {
                        lockedInputStream = inputStream.attemptFileLock();
                    } catch (IOException io) {
                        caughtException = io;
                    }
                    if(false == lockedInputStream) {
                        try {
                        // Sleep for 1/10th of a second
                        Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            // Ignore Exception.
                        }
                    }
                    currentTimeMillis = System.currentTimeMillis();
                } while(lockedInputStream == false && currentTimeMillis - startTimeMillis < readTimeoutMillis);
                
                // On timeout the stream is closed and nulled, so it is never published as the body
                // and discard has nothing left to close.
                if(lockedInputStream == false) {
                    // didn't lock the input stream within the read timeout so lets close the inputStream.
                    inputStream.close();
                    inputStream = null;
                    if(null != caughtException)
                        throw caughtException;
                    else
                        throw new IOException("Failed to obtain locking InputStream");
                }
                // Last-Modified is formatted as an RFC 1123 date from File.lastModified, and
                // Content-Length comes from File.length as a long.
                GlobalContext.zput("/connection/response/headers/Last-Modified", HttpDateFormat.getRef().getRFC1123Time(new Date(file.lastModified()))); //$NON-NLS-1$
                GlobalContext.zput("/connection/response/headers/Content-Length", file.length()); //$NON-NLS-1$
                // Put the input stream so the local client/caller can read the contents of the file.
                GlobalContext.zput("/connection/response/body", inputStream); //$NON-NLS-1$
            } else if (operation == Connection.Operation.DELETE) {
                // We don't set any response headers for DELETE, and there's no response body.
                GlobalContext.zput("/connection/response/body", null); //$NON-NLS-1$
            } else {
                // For PUT and POST this reports the metadata of the file that connect just wrote.
                File file = new File(filename);
                GlobalContext.zput("/connection/response/headers/Last-Modified", HttpDateFormat.getRef().getRFC1123Time(new Date(file.lastModified()))); //$NON-NLS-1$
                GlobalContext.zput("/connection/response/headers/Content-Length", file.length()); //$NON-NLS-1$
                // There's no response body for the other operations.
                GlobalContext.zput("/connection/response/body", null); //$NON-NLS-1$
            }
        } catch (IOException e) {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "this:{0} exception:{1}", new Object[] { this, e }, e); //$NON-NLS-1$
            }
            
            setException(e);
        }
        
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "EXIT: this:{0}", new Object[] { this }); //$NON-NLS-1$
        }
    }
    
    /**
     * Refuses to delete a file that InternalFileLock reports as locked by this VM, for example one
     * still open from another request. A false result from delete is only logged; no exception is
     * raised for it.
     */
    private void deleteFile(String filename) throws FileNotFoundException, IOException {
        File file = new File(filename);
        
        if(file.exists()) {
            boolean deleted = false;
            
            if(InternalFileLock.isResourceLockedByThisVM(file.getCanonicalPath())) {
                throw new IOException("Unable to delete file since it is locked: " + file.getCanonicalPath());
            } else {
                deleted = file.delete();
            }
            
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "deleteFile", "this:{0} deleted:{1}", new Object[] { this, deleted }); //$NON-NLS-1$
            }
        } else {
            // A missing file is reported as FileNotFoundException, which setException turns into a
            // ConnectionException.
            throw new FileNotFoundException("Unable to find file: " + file.getCanonicalPath());
        }
    }
 
    /**
     * Close failures are logged at FINE and swallowed, and each field is nulled afterwards, so a
     * repeated call does nothing.
     */
    public void discard() {   	
        if (_logger.isLoggable(Level.FINER)) { 
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "entering this:{0}", new Object[] { this }); //$NON-NLS-1$
        }
        
        // Make sure we clean up the output stream to the file
        if (bodyOutputStream != null) {
            try {
                bodyOutputStream.close();
            }
            catch (IOException io) {
                if (_logger.isLoggable(Level.FINE)) { 
                    LogHelper.log(_logger, Level.FINE, CLASS_NAME, "discard", "this:{0} exception:{1}", new Object[] { this, io }, io); //$NON-NLS-1$
                }
            };
            bodyOutputStream = null;
        }

        // Make sure we clean up the input stream to the file
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException io) {
                if (_logger.isLoggable(Level.FINE)) { 
                    LogHelper.log(_logger, Level.FINE, CLASS_NAME, "discard", "this:{0} exception:{1}", new Object[] { this, io }, io); //$NON-NLS-1$
                }
            };
            inputStream = null;
        }

        if (_logger.isLoggable(Level.FINER)) { 
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "exiting this:{0}", new Object[] { this }); //$NON-NLS-1$
        }
    }
    
    private final void setException(Exception e) {
        // Every error path ends here, so the last error replaces any earlier body.
        // A missing file is the caller's error, reported as a ConnectionException.
        GlobalContext.zput("/connection/response/body", e instanceof FileNotFoundException ? new ConnectionException(e) : e); //$NON-NLS-1$
    }
    
}
