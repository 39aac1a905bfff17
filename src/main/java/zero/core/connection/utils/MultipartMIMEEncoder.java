/*
 * Serializes a MultipartBody as a MIME multipart entity, with a random boundary for each multipart
 * level. A caller calls prepareHeaders on the same instance so the outer Content-Type carries the
 * boundary used by encode, sets the output on the subclass, and then calls encode. The base class
 * walks the parts and recurses into nested multiparts. The subclasses decide how lines, the
 * transfer-encoding header and part bodies are written: raw bytes to a stream, or base64 text to a
 * Writer with encoded-word header values and a MIME-Version header.
 */
package zero.core.connection.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import zero.core.connection.MultipartBody;

/**
 * Writes a MultipartBody as a MIME multipart entity. prepareHeaders sets the Content-Type with
 * the boundary; encode writes the parts, each with its properties as headers. Nested
 * MultipartBody parts are written as nested multiparts.
 */
public abstract class MultipartMIMEEncoder {

    /**
     * Ends every delimiter, header and blank line, and follows each leaf body.
     */
    protected static final String CRLF = "\r\n";

    protected final MultipartBody body;
    protected final String defaultContentType;
    protected final String defaultCharset;
    /**
     * Fixed when the object is built, so prepareHeaders and encode on one instance agree; another
     * instance would announce a different boundary.
     */
    protected final String boundary;

    protected MultipartMIMEEncoder(MultipartBody body, String defaultContentType, String defaultCharset) {
        this.body = body;
        this.defaultContentType = defaultContentType;
        this.defaultCharset = defaultCharset;
        this.boundary = newBoundary();
    }

    private static String newBoundary() {
        // A dashless UUID is 32 hex characters, so the boundary is always 43 characters long.
        return "----=_Part_" + UUID.randomUUID().toString().replace("-", "");
    }

    protected static String contentType(MultipartBody multipart, String boundary) {
        // Gives the body's own type with the boundary quoted as a parameter, for example a type
        // followed by ; boundary="----=_Part_…".
        return multipart.getContentType() + "; boundary=\"" + boundary + "\"";
    }

    /**
     * Replaces the Content-Type header by the body's multipart type with its boundary.
     */
    public void prepareHeaders(Map<String, List<Object>> headers) {
        // Removing without regard to case keeps a differently cased Content-Type from staying
        // beside the new one.
        CollectionUtilities.removeAllIgnoreCase(headers, MIMEUtilities.CONTENT_TYPE);
        CollectionUtilities.addToHeaders(headers, MIMEUtilities.CONTENT_TYPE, contentType(body, boundary));
    }

    /** Writes the whole multipart entity. */
    public void encode() throws IOException {
        encodeMultipart(body, boundary);
    }

    private void encodeMultipart(MultipartBody multipart, String multipartBoundary) throws IOException {
        for (int i = 0; i < multipart.size(); i++) {
            MultipartBody.Part part = multipart.get(i);
            // Opening delimiter before each part; the part's headers follow on the next lines.
            writeLine("--" + multipartBoundary);
            Object partBody = part.getBody();
            String nestedBoundary = null;
            String partContentType = null;
            // Content-Type is held back so it can be written once after the other headers.
            // Content-Transfer-Encoding is dropped because the encoder writes its own, and null
            // values are skipped.
            for (String key : part.getPropertyKeys()) {
                String value = part.getProperty(key);
                if (MIMEUtilities.CONTENT_TYPE.equalsIgnoreCase(key)) {
                    partContentType = value;
                    continue;
                }
                if (value != null && !MIMEUtilities.CONTENT_TRANSFER_ENCODING.equalsIgnoreCase(key)) {
                    writeHeader(key, value);
                }
            }
            // A nested multipart gets a fresh boundary and a Content-Type built from the nested
            // body, which overrides any Content-Type property set on the part.
            if (partBody instanceof MultipartBody) {
                nestedBoundary = newBoundary();
                writeHeader(MIMEUtilities.CONTENT_TYPE, contentType((MultipartBody) partBody, nestedBoundary));
            } else {
                // A leaf part without its own Content-Type takes the encoder's default.
                if (partContentType == null) {
                    partContentType = defaultContentType;
                }
                writeHeader(MIMEUtilities.CONTENT_TYPE, partContentType);
                // The raw encoder writes nothing here, and the base64 encoder writes
                // Content-Transfer-Encoding: base64.
                writePartEncodingHeader();
            }
            // The blank line ends the part's headers.
            writeLine("");
            if (partBody instanceof MultipartBody) {
                // The recursive call writes the nested parts and the nested closing delimiter
                // itself, so no extra blank line follows it.
                encodeMultipart((MultipartBody) partBody, nestedBoundary);
            } else {
                writePartBody(partBody, partContentType);
                // Ends the body so the next delimiter starts on its own line.
                writeLine("");
            }
        }
        // Closing delimiter ends this level; a multipart with no parts gets only this line.
        writeLine("--" + multipartBoundary + "--");
    }

    protected void writeHeader(String name, String value) throws IOException {
        writeLine(name + ": " + value);
    }

    /** Writes the Content-Transfer-Encoding header of a leaf part, if the encoding needs one. */
    protected abstract void writePartEncodingHeader() throws IOException;

    protected abstract void writeLine(String line) throws IOException;

    protected abstract void writePartBody(Object partBody, String partContentType) throws IOException;

    /**
     * Writes the parts as they are (bytes of strings in the part's charset), e.g. for HTTP.
     */
    public static class RawMultipartMIMEEncoder extends MultipartMIMEEncoder {

        /**
         * Must be set before encode, since every line and body is written to it.
         */
        private OutputStream out;

        public RawMultipartMIMEEncoder(MultipartBody body, String defaultContentType, String defaultCharset) {
            super(body, defaultContentType, defaultCharset);
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void encode() throws IOException {
            super.encode();
            out.flush();
        }

        /**
         * Part bytes are sent unchanged, so no Content-Transfer-Encoding header is added.
         */
        @Override
        protected void writePartEncodingHeader() {
        }

        @Override
        protected void writeLine(String line) throws IOException {
            // Delimiters and headers are always UTF-8, whatever charset a part declares.
            out.write((line + CRLF).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        protected void writePartBody(Object partBody, String partContentType) throws IOException {
            // The charset comes from the part's Content-Type, or else the default. It only affects
            // bodies that need converting to bytes; streams and byte arrays are copied as they
            // are.
            String charset = MIMEUtilities.getCharacterEncoding(partContentType, defaultCharset);
            DataUtilities.writeToOutputStream(out, partBody, charset);
        }
    }

    /**
     * Writes each leaf part base64 encoded, e.g. for mail; headers are MIME encoded words where
     * needed.
     */
    public static class Base64MultipartMIMEEncoder extends MultipartMIMEEncoder {

        private Writer writer;

        public Base64MultipartMIMEEncoder(MultipartBody body, String defaultContentType, String defaultCharset) {
            super(body, defaultContentType, defaultCharset);
        }

        public void setWriter(Writer writer) {
            this.writer = writer;
        }

        /** Also sets MIME-Version: 1.0. */
        @Override
        public void prepareHeaders(Map<String, List<Object>> headers) {
            super.prepareHeaders(headers);
            // Remove then add, so exactly one MIME-Version header remains.
            CollectionUtilities.removeAllIgnoreCase(headers, MIMEUtilities.MIME_VERSION);
            CollectionUtilities.addToHeaders(headers, MIMEUtilities.MIME_VERSION, MIMEUtilities.MIME_VERSION_VAL);
        }

        @Override
        public void encode() throws IOException {
            super.encode();
            writer.flush();
        }

        @Override
        protected void writeHeader(String name, String value) throws IOException {
            // The offset is where the value starts in the line, counting the ": " after the name;
            // for "Subject" it is 9.
            writeLine(name + ": " + MIMEUtilities.toEncodedWordIfNecessary(value, name.length() + 2));
        }

        @Override
        protected void writePartEncodingHeader() throws IOException {
            writeLine(MIMEUtilities.CONTENT_TRANSFER_ENCODING + ": " + MIMEUtilities.BASE64);
        }

        @Override
        protected void writeLine(String line) throws IOException {
            // Writes characters; turning them into bytes is left to the Writer.
            writer.write(line + CRLF);
        }

        @Override
        protected void writePartBody(Object partBody, String partContentType) throws IOException {
            MIMEUtilities.base64EncodeToWriter(writer, partBody, partContentType, defaultCharset);
        }
    }
}
