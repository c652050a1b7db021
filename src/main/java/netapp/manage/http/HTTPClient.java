package netapp.manage.http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A connection to an HTTP or HTTPS server, over which requests are sent one
 * after the other.
 */
public class HTTPClient {

    /**
     * The trace level: above 2, the HTTP exchange is traced to System.err
     */
    public static int snoop = 0;

    /** How long, in milliseconds, an unused connection is kept */
    private static final long IDLE_TIMEOUT = 10000;

    private boolean _secure;

    private InetAddress _server;

    private int _port;

    private Socket _socket;

    private InputStream _in;

    private OutputStream _out;

    private int _useCount;

    private long _lastUsed;

    /**
     * Open a connection
     * 
     * @param secure
     *            true for HTTPS
     * @param server
     *            the server
     * @param port
     *            its port
     * @param hostEquiv
     *            true to connect from a reserved port (below 1024), as
     *            hosts.equiv authentication requires
     * @throws IOException
     */
    public HTTPClient(boolean secure, InetAddress server, int port,
            boolean hostEquiv) throws IOException {
        _secure = secure;
        _server = server;
        _port = port;
        _socket = new Socket();
        // With hostEquiv, local ports are tried from 1023 down. A BindException moves on to the
        // next port, and a failure at 512 is rethrown, so 512 ports are tried. Without hostEquiv
        // the socket stays unbound and the system picks a port.
        for (int local = 1023; hostEquiv; local--) {
            try {
                _socket.bind(new InetSocketAddress(local));
                break;
            } catch (BindException e) {
                if (512 >= local) {
                    throw e;
                }
            }
        }
        // No timeout is given, so an unreachable server blocks until the operating system gives
        // up.
        _socket.connect(new InetSocketAddress(server, port));
        if (secure) {
            // TLS wraps the socket that is already bound and connected, so the reserved local port
            // also holds for HTTPS. autoClose true closes the plain socket along with it.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory
                    .getDefault()).createSocket(_socket, server.getHostName(),
                    port, true);
            // Check that the certificate names the server
            SSLParameters params = ssl.getSSLParameters();
            // The test that connects under the name filer2 expects this check to fail with an
            // IOException.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            _socket = ssl;
        }
        _in = new BufferedInputStream(_socket.getInputStream());
        _out = _socket.getOutputStream();
        // The idle clock starts at connect time, so a connection that is never used also times
        // out.
        _lastUsed = System.currentTimeMillis();
    }

    /**
     * Send a request and read the reply
     * 
     * @param req
     *            the request
     * @return the reply
     * @throws IOException
     *             if the connection fails
     * @throws HTTPException
     *             if the reply is malformed
     */
    public HTTPResponse doRequest(HTTPRequest req) throws IOException,
            HTTPException {
        _useCount++;
        // The port is always included, even a default one, e.g. "filer:80". This replaces any Host
        // header the caller set.
        req.setHeader("Host", _server.getHostName() + ":" + _port);
        if (2 < snoop) {
            System.err.print(">>> " + req.getHead());
        }
        req.write(_out);
        // Method 1 is HEAD, whose reply has no body to wait for.
        HTTPResponse resp = new HTTPResponse(_in, 1 == req._method);
        if (2 < snoop) {
            System.err.print("<<< " + resp._head);
        }
        // A request that throws leaves _lastUsed unchanged.
        _lastUsed = System.currentTimeMillis();
        return resp;
    }

    /**
     * @return the number of requests sent over this connection
     */
    public int getUseCount() {
        return _useCount;
    }

    /**
     * @return true if this connection goes to the given endpoint
     */
    public boolean isCompatible(boolean secure, InetAddress server, int port) {
        // InetAddress.equals compares addresses, not host names.
        return (secure == _secure) && server.equals(_server)
                && (port == _port);
    }

    /**
     * @return true if the connection has been unused too long to be kept
     */
    public boolean isTimedOut() {
        // Only strictly more than 10000 ms idle counts.
        return System.currentTimeMillis() - _lastUsed > IDLE_TIMEOUT;
    }

    /**
     * Close the connection
     */
    public void close() {
        try {
            // With autoClose, closing the SSL socket also closes the socket under it.
            _socket.close();
        } catch (IOException e) {
            // Nothing left to do with it
        }
    }
}
