/*
 * Sends one email over plain SMTP or SMTP over SSL, using request data read from GlobalContext,
 * and writes the outcome back there. connect checks that the operation is POST and builds an
 * SMTPSender. The sender's constructor reads protocol parameters, normalizes headers, collects
 * recipients and picks a body encoding. send then opens the socket, runs the SMTP dialogue and
 * streams the headers and body. The sender's helpers share its reader and writer fields, which are
 * set only inside send, so writeLine, waitResponse and writeBody work only while send holds the
 * connection. Any exception is caught in connect and stored as the response body.
 */
package zero.core.connection.transports.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.MultipartBody;
import zero.core.connection.transports.Transport;
import zero.core.connection.transports.impl.ssl.ConfiguredSSLSocketFactory;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.connection.utils.MultipartMIMEEncoder;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.util.Base64;
import zero.core.security.util.XOREncoder;

public class SMTPTransport implements Transport {
	private static final String CLASS_NAME = SMTPTransport.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages"); // NOI18N

    /**
     * Charset for the socket reader and writer, and the fallback charset handed to the MIME
     * encoders.
     */
    public static final String SMTP_CHARSET = "US-ASCII";
    public static final String DEFAULT_CONTENT_TYPE = "text/plain; charset=\"UTF-8\"";
	/**
	 * Chosen in SMTPSender when no port parameter is given: 25 if no smtpsConfig is set, 465 if
	 * one is.
	 */
	public static final int DEFAULT_SMTP_PORT = 25;
	public static final int DEFAULT_SMTPS_PORT = 465;
	
    /**
     * Protocol name passed to the log message for an unsupported operation.
     */
    public static final String SMTP_KEY = "smtp";
    
    /**
     * Parameter names, read by getParameterValue under /connection/request/protocol/.
     */
    public static final String HOSTNAME = "hostname";
    public static final String PORT = "port";
    public static final String USERID = "userid";
    public static final String PASSWORD = "password";
    public static final String CONNECT_TIMEOUT = "connectionTimeout";
    public static final String READ_TIMEOUT = "readTimeout";
    public static final String SMTPS_CONFIG = "smtpsConfig";

    /**
     * Header names, always compared to request header keys ignoring case.
     */
    public static final String FROM = "From";
    public static final String TO = "To";
    public static final String CC = "Cc";
    public static final String BCC = "Bcc";
    public static final String SUBJECT = "Subject";
    /**
     * Parameter that overrides the target as the primary recipient; also stripped as a "mailto:"
     * prefix from that address.
     */
    public static final String MAILTO = "mailto";

    
    /**
     * Thrown by waitResponse when a reply line does not start with the expected code, or when the
     * server closes the stream (line is null).
     */
    public static class UnexpectedSMTPResponseException extends ConnectionException {
		private static final long serialVersionUID = -6798157187443103224L;
		private String smtpResponse;
        
        UnexpectedSMTPResponseException(String response, String expected) {
            super("Sending email failed. Unexpected response from mail server: " + response);
            this.smtpResponse = response;
        }
        
        /**
         * Returns the whole reply line, not just its three-digit code; connect stores it as the
         * response status. It may be null if the stream ended.
         */
        public String getSMTPResponseCode() {
            return this.smtpResponse;
        }
    }
    
    /**
     * SSL socket factory configured from /config/connection/smtps/<configName>, one shared
     * instance per config name.
     */
    public static class SMTPConfiguredSSLSocketFactory extends ConfiguredSSLSocketFactory {
        /**
         * Cache keyed by config name; only touched inside the synchronized static methods, which
         * serialize access to this plain HashMap.
         */
        private static Map<String, SocketFactory> factories = new HashMap<String, SocketFactory>();
        
        private SMTPConfiguredSSLSocketFactory(String configName) throws ConnectionException {
            super("/config/connection/smtps/" + configName);
        }
        
        public static synchronized SocketFactory getDefault() {
        	// NOTE: This method would normally return a default instance of the SocketFactory
        	//       on the assumption that a default exists.  In this case there is no default
        	//       SMTPConfiguredSSLSocketFactory.
            throw new UnsupportedOperationException("SMTPConfiguredSSLSocketFactory.getDefault() not implemented");
        }
        
        /**
         * Returns the cached factory or builds and caches a new one. If the constructor throws,
         * nothing is stored, so the next call tries again.
         */
        public static synchronized SocketFactory getInstance(String configName) throws ConnectionException {
        	if (_logger.isLoggable(Level.FINER)) {
        		LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getInstance", "ENTRY configName:{0}", new Object[] { configName }); // NOI18N
        	}
        	
            SocketFactory result = factories.get(configName);
            if (_logger.isLoggable(Level.FINEST)) {
        		LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getInstance", "result:{0}", new Object[] { // NOI18N
            		result
                });
            }
            if (result == null) {
                result = new SMTPConfiguredSSLSocketFactory(configName);
                factories.put(configName, result);
            }
            if (_logger.isLoggable(Level.FINER)) {
        		LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getInstance", "EXIT result:{0}", new Object[] { result }); // NOI18N
            }
            return result;
        }
    }


	/**
	 * Reads target, body, headers and operation from the request context, sends the mail, and
	 * always writes both /connection/response/body and /connection/response/status, even on
	 * failure.
	 */
	public void connect() {
		if (_logger.isLoggable(Level.FINER)) {
        	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "ENTRY this:{0}", new Object[] { this }); // NOI18N
    	}
    	
        Object responseBody;
        String statusCode;
        
        try {
            String target =
                GlobalContext.zget("/connection/request/target").toString(); //$NON-NLS-1$
            Object body =
                GlobalContext.zget("/connection/request/body", null); //$NON-NLS-1$
            @SuppressWarnings("unchecked")
		    Map<String, List<Object>> reqHeaders = CollectionUtilities.getHeadersFromContext("/connection/request/headers"); //$NON-NLS-1$
            Object operation =
                GlobalContext.zget("/connection/request/operation", null); //$NON-NLS-1$
            
            if (_logger.isLoggable(Level.FINEST)) {
            	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} operation:{1}", new Object[] { // NOI18N
            		this, operation
                });
            }
            
            // Only POST is accepted; any other operation becomes a ConnectionException, which the
            // catch below turns into the response body.
            if (Connection.toOperation(operation) != Connection.Operation.POST) {
            	LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "connect", "CWPZC1160", new Object[] { SMTP_KEY, operation }); // NOI18N
                throw new ConnectionException(
                		"Unspported operation: " + operation); //$NON-NLS-1$
            }
            
            SMTPSender sender = new SMTPSender(target, reqHeaders, body);
            // On success, body and status are the same string: the server's 250 reply line to the
            // end-of-data marker.
            responseBody = statusCode = sender.send();
        } catch (Exception e) {
            responseBody = e;
            statusCode = e instanceof UnexpectedSMTPResponseException ?
                ((UnexpectedSMTPResponseException)e).getSMTPResponseCode() :
                null;
        }
        
        GlobalContext.zput("/connection/response/body", responseBody); //$NON-NLS-1$
        GlobalContext.zput("/connection/response/status", statusCode); //$NON-NLS-1$
        
        if (_logger.isLoggable(Level.FINER)) {
        	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "EXIT this:{0} responseBody:{1} statusCode:{2}", new Object[] { // NOI18N
        		this, responseBody, statusCode
            });
        }
    }


	/**
	 * Only logs; all work is done in connect.
	 */
	public void respond() {
        if (_logger.isLoggable(Level.FINER)) {
        	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "this:{0}", new Object[] { this }); // NOI18N
        }
    }


	public void discard() {
        if (_logger.isLoggable(Level.FINER)) {
        	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "this:{0}", new Object[] { this }); // NOI18N
        }
    }

    
    /**
     * Holds the state of one send: settings and normalized headers are filled in by the
     * constructor, and the socket reader and writer are set by send.
     */
    class SMTPSender {

        Map<String, List<Object>> headers;
        String hostname;
        int port;
        String userid;
        String password;
        String smtpsConfig;
        int connectTimeout;
        int readTimeout;
        /**
         * Valid only during send; waitResponse, writeLine and writeBody use these two directly.
         */
        BufferedReader smtpResponseReader;
        Writer smtpWriter;
        /**
         * A set, so identical recipient strings get one RCPT command; iteration order is not
         * fixed.
         */
        Set<String> recipients;
        String fromAddress;
        /**
         * The constructor fills in one of these body paths, and writeBody checks them in this
         * order: multipart encoder, pre-encoded body, then base64 of the raw body.
         */
        MultipartMIMEEncoder.Base64MultipartMIMEEncoder multipartBodyEncoder;
        Object encodedBodyObject;
        Object unencodedBodyObject;
        String bodyContentType;
        

        /**
         * Works on a copy of the headers, so replacing entries and removing Bcc below does not
         * change the caller's map.
         */
        SMTPSender(String target, Map<String, List<Object>> originalHeaders, Object body)
            throws ConnectionException {
            
            if (_logger.isLoggable(Level.FINER)) {
            	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "SMTPSender", "ENTRY this:{0} smtp:{1} target:{2} originalHeaders:{3} body:{4}", new Object[] { // NOI18N
            		this, SMTPTransport.this, target, originalHeaders, body
                });
            }
            
            headers = new HashMap<String, List<Object>>();
            CollectionUtilities.addToHeaders(headers, originalHeaders);
            
            hostname = getParameterValue(HOSTNAME);
            if (hostname == null) {
                hostname = "localhost";
            	LogHelper.log(_logger, Level.INFO, CLASS_NAME, "getParameterValue", "CWPZC1162", hostname); // NOI18N
            }
            
            smtpsConfig = getParameterValue(SMTPS_CONFIG);
            // An empty smtpsConfig counts as absent, which means a plain socket and the SMTP
            // default port.
            if ("".equals(smtpsConfig)) { //$NON-NLS-1$
            	smtpsConfig = null;
            }
            
            String portString = getParameterValue(PORT);
            if (portString == null) {
                port = smtpsConfig == null ? DEFAULT_SMTP_PORT : DEFAULT_SMTPS_PORT;
            } else {
                // An invalid number throws NumberFormatException, which connect catches and
                // reports.
                port = Integer.parseInt(portString);
            }
            
            String timeoutString = getParameterValue(READ_TIMEOUT);
            if (timeoutString == null) {
                readTimeout = 60 * 1000;
            } else {
                // Parameters are in seconds and sockets take milliseconds: "30" gives 30000.
                // Defaults are 60 s for reads and 15 s for connecting.
                readTimeout = 1000 * Integer.parseInt(timeoutString);
            }
            
            timeoutString = getParameterValue(CONNECT_TIMEOUT);
            if (timeoutString == null) {
                connectTimeout = 15 * 1000;
            } else {
                connectTimeout = 1000 * Integer.parseInt(timeoutString);
            }
            
            if (_logger.isLoggable(Level.FINEST)) {
            	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "SMTPSender", "this:{0} hostname:{1} port:{2} smtpsConfig:{3} connectTimeout:{4} readTimeout:{5}", new Object[] { // NOI18N
            		this, hostname, port, smtpsConfig, connectTimeout, readTimeout
                });
            }

            userid = getParameterValue(USERID);
            password = getParameterValue(PASSWORD);
            // A user id with no password still triggers AUTH, using an empty password.
            if (userid != null && password == null) {
                password = "";
            }
            
            if (_logger.isLoggable(Level.FINEST)) {
            	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "SMTPSender", "this:{0} userid:{1}", new Object[] { // NOI18N
            		this, userid
                });
            }
            
            String mailtoAddress = getParameterValue(MAILTO);
            if (mailtoAddress == null) {
            	// Without the mailto parameter the target is the primary address; a leading
            	// "mailto:" (case-sensitive) is then removed, so "mailto:ops" becomes "ops".
            	mailtoAddress = target.trim();
            }
            if (mailtoAddress.startsWith(MAILTO + ":")) { //$NON-NLS-1$
            	mailtoAddress = mailtoAddress.substring((MAILTO + ":").length()); //$NON-NLS-1$
            }
            
            if (_logger.isLoggable(Level.FINEST)) {
            	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "SMTPSender", "this:{0} mailtoAddress:{1}", new Object[] { // NOI18N
            		this, mailtoAddress
                });
            }
       
            // clean up and index recipients:
            recipients = new HashSet<String>();
            // The primary address is always a recipient, whatever the headers hold.
            recipients.add(mailtoAddress);
            boolean foundMailtoAddressInHeaders = false;
            for (Map.Entry<String, List<Object>> entry : headers.entrySet()) {
                String key = entry.getKey();
                // From values are not recipients and are left untrimmed here; the sender address
                // is trimmed separately below.
                if (FROM.equalsIgnoreCase(key)) {
                    continue;
                } else if (TO.equalsIgnoreCase(key) ||
                        CC.equalsIgnoreCase(key) ||
                        BCC.equalsIgnoreCase(key)) {
                    // Each To, Cc and Bcc value is trimmed. The trimmed list replaces the header's
                    // values and also feeds the recipient set.
                    List<Object> trimmedList = new Vector<Object>();
                    for (Object val: entry.getValue()) {
                        String rcpt = val.toString().trim(); //$NON-NLS-1$
                        recipients.add(rcpt);
                        trimmedList.add(rcpt);
                        foundMailtoAddressInHeaders |=
                            mailtoAddress.equalsIgnoreCase(rcpt);
                    }
                    
                    if (_logger.isLoggable(Level.FINEST)) {
                    	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "SMTPSender", "this:{0} key:{1} trimmedList:{2}", new Object[] { // NOI18N
                    		this, key, trimmedList
                        });
                    }
                    
                    entry.setValue(trimmedList);
                }
            }
            // The primary address is added as a To header only if it is in no To, Cc or Bcc value,
            // compared ignoring case. If it appears only in Bcc, it gets no visible header.
            if (!foundMailtoAddressInHeaders) {
                CollectionUtilities.addToHeaders(headers, TO, mailtoAddress);
            }
            // Bcc addresses are already in recipients and so still get RCPT commands; removing the
            // header keeps them out of the message text.
            CollectionUtilities.removeAllIgnoreCase(headers, BCC);
            
            // set the from address:
            Map.Entry<String, List<Object>> fromHeader =
                CollectionUtilities.getFirstIngoreCase(headers, FROM);
            // With no From header, the primary recipient becomes the envelope sender and is also
            // added as the From header.
            if (fromHeader == null) {
                fromAddress = mailtoAddress;
                CollectionUtilities.addToHeaders(headers, FROM, fromAddress);
            } else {
                // Only the first value of the first From header is used for MAIL FROM.
                fromAddress = fromHeader.getValue().get(0).toString().trim(); //$NON-NLS-1$
            }
            
            // ensure a subject header is present:
            Map.Entry<String, List<Object>> subjectHeader =
                CollectionUtilities.getFirstIngoreCase(headers, SUBJECT);
            if (subjectHeader == null) {
                // An empty Subject header is added if none is present.
                CollectionUtilities.addToHeaders(headers, SUBJECT, ""); //$NON-NLS-1$
            }

            if (body instanceof MultipartBody) {
                multipartBodyEncoder = new
                    MultipartMIMEEncoder.Base64MultipartMIMEEncoder((MultipartBody)body, DEFAULT_CONTENT_TYPE,
                        SMTP_CHARSET);
                // In the multipart case the encoder sets its own headers, and none of the
                // Content-Type handling below applies.
                multipartBodyEncoder.prepareHeaders(headers);
            } else {
                Map.Entry<String, List<Object>> contentTypeHeader =
                    CollectionUtilities.getFirstIngoreCase(headers, "Content-Type");
                if (contentTypeHeader == null) {
                    bodyContentType = DEFAULT_CONTENT_TYPE;
                } else {
                    // An explicit Content-Type is kept, using its first value; otherwise UTF-8
                    // plain text is assumed.
                    bodyContentType = contentTypeHeader.getValue().get(0).toString().trim();
                }
                
                // A body that already declares MIME-Version together with multipart/mixed is taken
                // as already MIME-encoded and is sent as-is. Any other body is base64-encoded, so
                // any previous Content-Transfer-Encoding is replaced with base64.
                if ((CollectionUtilities.getFirstIngoreCase(headers, "MIME-Version") != null)
                    && bodyContentType.startsWith("multipart/mixed")) {
                    encodedBodyObject = body;
                } else {
                    unencodedBodyObject = body;
                    CollectionUtilities.removeAllIgnoreCase(headers,
                        "Content-Transfer-Encoding");
                    CollectionUtilities.addToHeaders(headers,
                                "Content-Transfer-Encoding",
                                "base64");
                }
                // Content-Type and MIME-Version are each reduced to a single value: the chosen
                // content type, and 1.0.
                CollectionUtilities.removeAllIgnoreCase(headers, "Content-Type");
                CollectionUtilities.addToHeaders(headers, "Content-Type", bodyContentType);

                CollectionUtilities.removeAllIgnoreCase(headers, "MIME-Version");
                CollectionUtilities.addToHeaders(headers, "MIME-Version", "1.0");
            }
            
            if (_logger.isLoggable(Level.FINER)) {
            	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "SMTPSender", "EXIT this:{0} recipients:{1} headers:{2}", new Object[] { // NOI18N
            		this, recipients, headers
                });
            }
        }


        /**
         * Runs the SMTP dialogue and returns the server's 250 reply to the end-of-data marker. The
         * nested finally blocks close the writer, the reader and the socket in turn, even when a
         * step throws.
         */
        String send() throws IOException, ConnectionException {
            if (_logger.isLoggable(Level.FINER)) {
            	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "send", "ENTRY this:{0}", new Object[] { this }); // NOI18N
            }
            
            Socket socket;
            if (smtpsConfig == null) {
                socket = new Socket();
            } else {
                socket = SMTPConfiguredSSLSocketFactory
                    .getInstance(smtpsConfig).createSocket();
            }
            

            try {
                InetSocketAddress socketAddress =
                    new InetSocketAddress(InetAddress.getByName(hostname), port);
                // The read timeout is set before connecting, so it also applies to waiting for the
                // server greeting.
                socket.setSoTimeout(readTimeout);
                socket.connect(socketAddress, connectTimeout);
                smtpResponseReader = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), SMTP_CHARSET));

                try {
                    smtpWriter = new OutputStreamWriter(socket.getOutputStream(), SMTP_CHARSET);

                    try {
                        waitResponse("220");
                        // Without a user id a plain HELO is enough; with one, EHLO is needed so
                        // the server lists its AUTH mechanisms.
                        if (userid == null) {
                            // The client identifies itself by its local IP address in brackets, as
                            // SMTP allows for address literals.
                            writeCommand("HELO",
                                "[" + socket.getLocalAddress().getHostAddress() + "]");
                            waitResponse("250");
                        } else {
                            writeCommand("EHLO",
                                "[" + socket.getLocalAddress().getHostAddress() + "]");

                            boolean authPlainSupported = false;
                            // Scans EHLO reply lines such as "250-AUTH LOGIN PLAIN". substring(4)
                            // drops the code and separator, giving the keywords AUTH, LOGIN and
                            // PLAIN, and the flag is set if PLAIN is among them.
                            for (String resp: waitResponse("250")) {
                                if (resp.length() > 4) {
                                    String[] keywords = resp.substring(4).toUpperCase().split(" "); //$NON-NLS-1$
                                    if ("AUTH".equals(keywords[0])) { //$NON-NLS-1$
                                        for (String authType: keywords) {
                                            authPlainSupported = authPlainSupported ||
                                                "PLAIN".equals(authType); //$NON-NLS-1$
                                        }
                                    }
                                }
                            }
                            if (!authPlainSupported) {
                            	LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "send", "CWPZC1163", "PLAIN"); // NOI18N
                                throw new ConnectionException(
                                    "Authentication method PLAIN not supported by SMTP server."); // NOI18N
                            }

                            // AUTH PLAIN: the server answers 334, then gets one base64 line made
                            // of a NUL, the user id, a NUL and the password after
                            // XOREncoder.decode, and it must reply 235.
                            writeCommand("AUTH", "PLAIN");
                            waitResponse("334");
                            String authString =
                                '\0' + userid + '\0' + XOREncoder.decode(password);
                            // written directly so the credentials never reach the log
                            smtpWriter.write(
                                Base64.encode(DataUtilities.convertToBytes(authString, "UTF-8")));
                            smtpWriter.write("\r\n");
                            smtpWriter.flush();
                            waitResponse("235");
                        }

                        writeCommand("MAIL", "FROM:<" + fromAddress + ">");
                        waitResponse("250");

                        // Each address in the set gets its own RCPT command, and every one must be
                        // answered with 250 before DATA.
                        for (Object rcpt: recipients) {
                            writeCommand("RCPT", "TO:<" + rcpt + ">");
                            waitResponse("250");
                        }

                        writeCommand("DATA", null);
                        waitResponse("354");

                        // Header values that are null are skipped, and a header with several
                        // values is written once per value.
                        for (Map.Entry<String, List<Object>> entry: headers.entrySet()) {
                            String key = entry.getKey();
                            for (Object value: entry.getValue()) {
                                if (value != null) {
                                    writeHeader(key, value.toString());
                                }
                            }
                        }

                        // The empty line ends the headers. After the body, another empty line and
                        // a lone "." end the data, and the server must then reply 250.
                        writeLine("");
                        writeBody();
                        writeLine("");
                        writeLine("."); //$NON-NLS-1$
                        String response = waitResponse("250").get(0);

                        // The QUIT reply is not read; the streams and socket are closed right
                        // after.
                        writeCommand("QUIT", null);
                        return response;
                    } finally {
                        smtpWriter.close();
                    }
                } finally {
                    smtpResponseReader.close();
                }
            } finally {
                socket.close();
                
                if (_logger.isLoggable(Level.FINER)) {
                	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "send", "EXIT this:{0}", new Object[] { this }); // NOI18N
                }
            }
        }
        

        /**
         * Strips line breaks from the header name and turns each run of them in the value into a
         * space, so a value cannot start a new header. The offset header.length() + 2 tells the
         * encoder how much of the line "Name: " already uses; for Subject that is 9.
         */
        private void writeHeader(String header, String value) throws IOException {
            if (_logger.isLoggable(Level.FINER)) {
            	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "writeHeader", "ENTRY this:{0} header:{1} value:{2}", new Object[] { // NOI18N
            		this, header, value
                });
            }
            
            header = removeLineBreaks(header, "");
            if (value == null) {
                writeLine(header + ": ");
            } else {
                writeLine(header + ": " +
                    MIMEUtilities.toEncodedWordIfNecessary(removeLineBreaks(value, " "), header.length() + 2));
            }
            
            if (_logger.isLoggable(Level.FINER)) {
            	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "writeHeader", "EXIT this:{0} header:{1}", new Object[] { // NOI18N
            		this, header
                });
            }
        }
        
        
        /**
         * Removes line breaks from the arguments so each command is exactly one CRLF-terminated
         * line, for example "RCPT TO:<ops>".
         */
        private void writeCommand(String command, String args) throws IOException {
            if (_logger.isLoggable(Level.FINER)) {
            	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "writeCommand", "ENTRY this:{0} command:{1} value:{2}", new Object[] { // NOI18N
            		this, command, args
                });
            }
            
            if (args == null) {
                writeLine(command);
            } else {
                writeLine(command + " " + removeLineBreaks(args, "")); //$NON-NLS-1$
            }
            
            if (_logger.isLoggable(Level.FINER)) {
            	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "writeCommand", "EXIT this:{0} command:{1}", new Object[] { // NOI18N
            		this, command
                });
            }
        }
        

        /**
         * Each run of CR and LF counts as one break: "a\r\nb" with " " gives "a b".
         */
        private String removeLineBreaks(String text, String replacement) {
            return text.replaceAll("[\\r\\n]+", replacement); //$NON-NLS-1$
        }
        

        /**
         * Every line is flushed at once, because the server reply to each command is read right
         * after it is written.
         */
        private void writeLine(String line) throws IOException {
            if (_logger.isLoggable(Level.FINEST)) {
            	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "writeLine", "ENTRY this:{0} line:{1}", new Object[] { // NOI18N
            		this, line
                });
            }
            
            smtpWriter.write(line);
            smtpWriter.write("\r\n");
            smtpWriter.flush();
            
            if (_logger.isLoggable(Level.FINEST)) {
            	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "writeLine", "EXIT this:{0} line:{1}", new Object[] { // NOI18N
            		this, line
                });
            }
        }
        
        
        /**
         * Collects one possibly multi-line reply. A line whose fourth character is '-' (e.g.
         * "250-SIZE") continues the reply, and the first line without it ends it. So "250-host",
         * "250-AUTH PLAIN", "250 OK" returns all three lines. Any line with another code, or end
         * of stream, throws UnexpectedSMTPResponseException.
         */
        private List<String> waitResponse(String expectedCode) throws IOException, ConnectionException {
            if (_logger.isLoggable(Level.FINEST)) {
            	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "waitResponse", "ENTRY this:{0} expectedCode:{1}", new Object[] { // NOI18N
            		this, expectedCode
                });
            }
            
            List<String> result = new ArrayList<String>();
            while (true) {
                String line = smtpResponseReader.readLine();
                
                if (_logger.isLoggable(Level.FINEST)) {
                	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "waitResponse", "this:{0} line:{1}", new Object[] { // NOI18N
                		this, line
                    });
                }
                
                // A null expected code is treated as 250.
                String code = expectedCode == null ? "250" : expectedCode; //$NON-NLS-1$
                if (line != null && line.startsWith(code)) {
                    result.add(line);
                    
                    if (line.length() > 3 && line.charAt(3) == '-') {
                        continue;
                    }
                } else {
                	LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "waitResponse", "CWPZC1161", new Object[] { expectedCode, line }); // NOI18N
                    throw new UnexpectedSMTPResponseException(line, expectedCode);
                }
                
                if (_logger.isLoggable(Level.FINEST)) {
                	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "waitResponse", "EXIT this:{0} result:{1}", new Object[] { // NOI18N
                		this, result
                    });
                }

                return result;
            }
        }
        
        
        private void writeBody() throws IOException {
            if (_logger.isLoggable(Level.FINER)) {
            	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "writeBody", "ENTRY this:{0}", new Object[] { this }); // NOI18N
            }
            
            // Splits the encoder output into SMTP body lines. A line ends at each '\n', or once it
            // grows past 72 characters, so a line holds at most 73 characters. flush() writes
            // nothing; only a line break, the length limit or close sends the pending text.
            final Writer bodyWriter = new Writer() {
                private boolean isFlushed = true;
                private StringBuilder line = new StringBuilder();
                
                public void write(char[] chars, int offset, int len)
                        throws IOException {
                    if (_logger.isLoggable(Level.FINEST)) {
                    	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "write", "ENTRY this:{0} chars:{1} offset:{2} len:{3}", new Object[] { // NOI18N
                    		this, chars, offset, len
                        });
                    }
                    
                    // Each character marks the pending line as unflushed (also after a line
                    // break inside the same call), so an empty body still writes no body line at close.
                    for (int i = offset; i < offset + len; i++) {
                        char c = chars[i];
                        isFlushed = false;
                        if (c == '\n') {
                            flushLine();
                        } else if (c < 128) {
                            line.append(c);
                        }
                        
                        if (line.length() > 72) {
                            flushLine();
                        }
                    }
                    
                    if (_logger.isLoggable(Level.FINEST)) {
                    	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "write", "EXIT this:{0}", new Object[] { this }); // NOI18N
                    }
                }

                public void flush() throws IOException {
                    if (_logger.isLoggable(Level.FINEST)) {
                    	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "flush", "this:{0}", new Object[] { this }); // NOI18N
                    }
                }

                public void close() throws IOException {
                    if (_logger.isLoggable(Level.FINEST)) {
                    	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "close", "this:{0}", new Object[] { this }); // NOI18N
                    }
                    
                    flushLine();
                }
                
                // Writes the pending line only if something was added since the last write. A
                // second '\n' in a row still writes an empty line, because each character clears
                // isFlushed first.
                private void flushLine() throws IOException {
                    if (_logger.isLoggable(Level.FINEST)) {
                    	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "flushLine", "ENTRY this:{0} isFlushed:{1}", new Object[] { // NOI18N
                    		this, isFlushed
                        });
                    }
                    
                    if (!isFlushed) {
                        isFlushed = true;
                        // Dot-stuffing: a leading '.' is doubled, so a body line "." goes out as
                        // ".." and cannot end the DATA section early.
                        if (line.length() > 0 && line.charAt(0) == '.') {
                            line.insert(0, '.');
                        }
                        // Removes any character above 127 and any CR or LF left in the buffer.
                        // After each removal the index steps back, so the character that moved
                        // into that position is checked too.
                        for (int i = 0; i < line.length(); i++) {
                            char c = line.charAt(i);
                            if (c > 127) {
                                line.deleteCharAt(i);
                                i--;
                                continue;
                            }
                            if (c == '\r' || c == '\n') {
                                line.deleteCharAt(i);
                                i--;
                                continue;
                            }
                        }
                        writeLine(line.toString());
                        line.setLength(0);
                    }
                    
                    if (_logger.isLoggable(Level.FINEST)) {
                    	LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "flushLine", "EXIT this:{0} isFlushed:{1}", new Object[] { // NOI18N
                    		this, isFlushed
                        });
                    }
                }
            };

            try {
                // The choice made in the constructor decides the path. A pre-encoded body is
                // written in the charset named by its Content-Type, falling back to US-ASCII.
                if (multipartBodyEncoder != null) {
                    multipartBodyEncoder.setWriter(bodyWriter);
                    multipartBodyEncoder.encode();
                } else if (encodedBodyObject != null) {
                    String charset =
                        MIMEUtilities.getCharacterEncoding(bodyContentType, SMTP_CHARSET);

                    DataUtilities.writeToWriter(bodyWriter, encodedBodyObject, charset);
                } else {
                    MIMEUtilities.base64EncodeToWriter(bodyWriter,
                        unencodedBodyObject, bodyContentType, SMTP_CHARSET);
                }
            } finally {
                // Closing the line writer sends any last partial line, even when encoding failed
                // partway through.
                bodyWriter.close();
                
                if (_logger.isLoggable(Level.FINER)) {
                	LogHelper.log(_logger, Level.FINER, CLASS_NAME, "writeBody", "EXIT this:{0}", new Object[] { this }); // NOI18N
                }
            }
        }
    }

    
    /**
     * Returns the trimmed string form of /connection/request/protocol/<name>, or null if it is not
     * set; an empty string is returned as it is.
     */
    private String getParameterValue(String name) throws ConnectionException {
    	Object obj = GlobalContext.zget("/connection/request/protocol/" + name, null);
    	return obj == null ? null : obj.toString().trim();
	}
}
