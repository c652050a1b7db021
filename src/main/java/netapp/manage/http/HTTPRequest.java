package netapp.manage.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request: method, URI, headers and contents.
 */
public class HTTPRequest {

    /**
     * Indexed by _method; a value outside 0..2 makes getHead throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] METHODS = { "GET", "HEAD", "POST" };

    int _method;

    private String _uri;

    private int _version;

    private Map _headers;

    private byte[] _contents;

    /**
     * Create a new request
     * 
     * @param method
     *            0 for GET, 1 for HEAD, 2 for POST
     * @param uri
     *            the URI of the request
     * @param version
     *            the minor HTTP version: 0 for HTTP/1.0, 1 for HTTP/1.1
     */
    public HTTPRequest(int method, String uri, int version) {
        _method = method;
        _uri = uri;
        _version = version;
        // Headers go out in the order first set; replacing one keeps its place.
        _headers = new LinkedHashMap();
        _contents = new byte[0];
    }

    /**
     * @param contents
     *            the body of the request
     */
    public void setContents(byte[] contents) {
        // write adds no Content-Length, so a caller sending a body sets that header to match.
        _contents = contents;
    }

    /**
     * Set a header, replacing one of the same name
     * 
     * @param name
     *            the name of the header
     * @param value
     *            its value
     */
    public void setHeader(String name, String value) {
        _headers.put(name, value);
    }

    /**
     * Add a basic Authorization header; add none if login is null
     * 
     * @param login
     *            the login, or null
     * @param password
     *            the password
     */
    public void setBasicAuthorization(String login, String password) {
        if (null != login) {
            // getBytes() uses the platform charset. For example, "a" and "b" give "Basic YTpi".
            setHeader("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((login + ":" + password).getBytes()));
        }
    }

    /** The request line and headers, as sent */
    String getHead() {
        final StringBuffer sb = new StringBuffer();
        // The request line, e.g. method 2, "/apis/XMLrequest" and version 1, gives "POST
        // /apis/XMLrequest HTTP/1.1".
        sb.append(METHODS[_method] + " " + _uri + " HTTP/1." + _version
                + "\r\n");
        for (Iterator it = _headers.entrySet().iterator(); it.hasNext();) {
            Map.Entry h = (Map.Entry) it.next();
            sb.append(h.getKey() + ": " + h.getValue() + "\r\n");
        }
        return sb.toString();
    }

    void write(OutputStream out) throws IOException {
        // The extra CRLF is the blank line that ends the head. ISO-8859-1 gives one byte per char,
        // and a char above 255 becomes '?'.
        out.write((getHead() + "\r\n").getBytes("ISO-8859-1"));
        out.write(_contents);
        out.flush();
    }
}
