package netapp.manage.http;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP reply, read from a connection: status, headers and contents.
 */
public class HTTPResponse {

    private int _status;

    private String _reason;

    private boolean _keepAlive;

    private byte[] _contents;

    /** The status line and headers, as received */
    String _head;

    /**
     * Read a reply. Its body is read by Content-Length, or chunked, else to
     * the end of the stream; a reply to HEAD, and a 204 or 304 reply, have
     * none.
     * 
     * @param head
     *            true if the request was HEAD
     * @throws IOException
     *             if the connection fails or ends before the reply starts
     * @throws HTTPException
     *             if the reply is malformed
     */
    HTTPResponse(InputStream in, boolean head) throws IOException,
            HTTPException {
        // Only a stream that closes before the first byte gives EOFException. Any later early end
        // is an HTTPException.
        String line = readLine(in, true);
        _head = line + "\r\n";
        // The limit of 3 keeps spaces inside the reason phrase: "HTTP/1.1 500 Server Error" gives
        // "HTTP/1.1", "500" and "Server Error". A line with no space, such as "garbage", has no
        // status[1], and the exception is caught below.
        String[] status = line.split(" ", 3);
        try {
            _status = Integer.parseInt(status[1]);
        } catch (RuntimeException e) {
            throw new HTTPException("Malformed status line: " + line);
        }
        if (!status[0].startsWith("HTTP/1.")) {
            throw new HTTPException("Malformed status line: " + line);
        }
        _reason = (status.length > 2) ? status[2] : "";

        final Map headers = new HashMap();
        // An empty line ends the headers. Names are lower-cased for lookup, and a repeated header
        // keeps its last value.
        while (0 < (line = readLine(in, false)).length()) {
            _head += line + "\r\n";
            int colon = line.indexOf(':');
            if (0 > colon) {
                throw new HTTPException("Malformed header: " + line);
            }
            headers.put(line.substring(0, colon).trim().toLowerCase(), line
                    .substring(colon + 1).trim());
        }
        String connection = (String) headers.get("connection");
        // With no Connection header, HTTP/1.1 keeps the connection open and HTTP/1.0 does not. Any
        // value other than keep-alive, such as close, ends it.
        _keepAlive = (null == connection) ? status[0].equals("HTTP/1.1")
                : connection.equalsIgnoreCase("keep-alive");

        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        String length = (String) headers.get("content-length");
        try {
            // This is tested before the length headers, since these replies may carry a
            // Content-Length with no body following.
            if (head || 204 == _status || 304 == _status) {
                // No body
            } else if ("chunked".equalsIgnoreCase((String) headers
                    .get("transfer-encoding"))) {
                int size;
                // The chunk size is hex before any ';' extension, so "1a;x" gives 26. A size of 0
                // ends the chunks.
                while (0 < (size = Integer.parseInt(readLine(in, false)
                        .split(";")[0].trim(), 16))) {
                    copy(in, body, size);
                    // Skips the CRLF that follows each chunk's data.
                    readLine(in, false);
                }
                while (0 < readLine(in, false).length()) {
                    // skip the trailer
                }
            } else if (null != length) {
                copy(in, body, Integer.parseInt(length));
            } else {
                // The body runs to the end of the stream, which leaves the connection unusable for
                // another request.
                copy(in, body, -1);
                _keepAlive = false;
            }
        } catch (NumberFormatException e) {
            throw new HTTPException("Malformed body length: " + e.getMessage());
        }
        _contents = body.toByteArray();
    }

    private static String readLine(InputStream in, boolean first)
            throws IOException, HTTPException {
        final StringBuffer sb = new StringBuffer();
        int c;
        // Reads one byte at a time so nothing past the line is taken from the stream. Each byte
        // maps to the char of the same value, as in ISO-8859-1.
        while ('\n' != (c = in.read())) {
            if (-1 == c) {
                if (first && 0 == sb.length()) {
                    throw new EOFException("Connection closed by server");
                }
                throw new HTTPException("Reply ended early");
            }
            sb.append((char) c);
        }
        // trim drops the '\r' of the CRLF, so a blank line gives "".
        return sb.toString().trim();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out,
            int size) throws IOException, HTTPException {
        final byte[] buf = new byte[4096];
        int n;
        // A negative size reads to the end of the stream. Otherwise each read asks for no more
        // than remains, so 5000 reads 4096 and then 904, and nothing past the body is consumed.
        while (0 != size && -1 != (n = in.read(buf, 0, (0 > size) ? buf.length
                : Math.min(size, buf.length)))) {
            out.write(buf, 0, n);
            size -= (0 > size) ? 0 : n;
        }
        // The stream ended while bytes of the body were still owed.
        if (0 < size) {
            throw new HTTPException("Reply ended early");
        }
    }

    /**
     * @return the status code, such as 200
     */
    public int getStatusCode() {
        return _status;
    }

    /**
     * @return the reason phrase of the status line
     */
    public String getReasonPhrase() {
        return _reason;
    }

    /**
     * @return the body of the reply
     */
    public byte[] getContents() {
        return _contents;
    }

    /**
     * @return true if the connection may be used for another request
     */
    public boolean canKeepAlive() {
        return _keepAlive;
    }
}
