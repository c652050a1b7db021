package netapp.manage;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import netapp.manage.http.HTTPClient;
import netapp.manage.http.HTTPException;
import netapp.manage.http.HTTPRequest;
import netapp.manage.http.HTTPResponse;

import org.xml.sax.SAXException;

/**
 * 
 * <p>
 * NaServer is a class representing a Data ONTAP or Data Fabric Manager (DFM)
 * server endpoint. A server can be a filer, a NetCache system, an agent or a
 * DFM server.
 * 
 * <p>
 * It is the responsibility of the <em>user</em> of the API to check whether or
 * not the communication channel is enabled on the target.
 * 
 * <p>
 * Once NaServer has been instantiated, the <em>user</em> can set the
 * appropriate fields for contacting an endpoint, in addition, the user can also
 * set whether or not to enable "transport-keepalive" which can improve the
 * latency of contacting a particular endpoint.
 * 
 * <p>
 * Once all the endpoint fields have been successfully set, the <em>user</em>
 * can call
 * {@link NaServer#invokeElem(NaElement) invokeElem(NaElement remoteAPI)} and
 * pass in a NaElement that represents a remote API call. The call is sent over
 * HTTP/HTTPS, SSH or RPC, depending on the transport and style settings.
 * 
 * @see netapp.manage.NaElement
 * 
 */
public class NaServer {

    /**
     * The server type for a filer
     */
    public static final int SERVER_TYPE_FILER = 1;

    /**
     * The server type for a NetCache system
     */
    public static final int SERVER_TYPE_NETCACHE = 2;

    /**
     * The server type for an agent
     */
    public static final int SERVER_TYPE_AGENT = 3;

    /**
     * The server type for Data Fabric Manager
     */
    public static final int SERVER_TYPE_DFM = 4;

    /**
     * The protocol type for the HTTP transport
     */
    public static final int TRANSPORT_TYPE_HTTP = 1;

    /**
     * The protocol type for the HTTPS transport
     */
    public static final int TRANSPORT_TYPE_HTTPS = 2;

    /**
     * The protocol type for the SSH transport
     */
    public static final int TRANSPORT_TYPE_SSH = 3;

    /**
     * Default ports, used only while _port is 0. Filer and cache servers share port 80. SSH
     * overrides all of them (see getPort).
     */
    private static final int TCP_PORT_FILER = 80;

    private static final int TCP_PORT_NETCACHE = 80;

    private static final int TCP_PORT_AGENT = 4092;

    private static final int TCP_PORT_DFM = 8088;

    private static final int TCP_PORT_SSH = 22;

    /**
     * Login/password HTTP authentication
     */
    public static final int STYLE_LOGIN_PASSWORD = 1;

    /**
     * /etc/hosts.equiv authentication
     */
    public static final int STYLE_HOSTSEQUIV = 2;

    /**
     * RPC invocation
     */
    public static final int STYLE_RPC = 3;

    /** Data ONTAP HTTP authentication using "basic" style HTTP authentication */
    public static final int LOGIN_PASSWORD = STYLE_LOGIN_PASSWORD;

    /** Useful for backwards compatibility. */
    public static final int HOSTSEQUIV = STYLE_HOSTSEQUIV;

    /**
     * The request path is chosen by server type in getURISuffix. Agent and DFM servers use the
     * same path.
     */
    private static final String FILER_REQUEST_URI = "/servlets/netapp.servlets.admin.XMLrequest_filer";

    private static final String NETCACHE_REQUEST_URI = "/servlets/netapp.servlets.admin.XMLrequest";

    private static final String AGENT_REQUEST_URI = "/apis/XMLrequest";

    private static final String DFM_REQUEST_URI = "/apis/XMLrequest";

    /**
     * Only the HTTP transport sends this prolog. invokeRPC builds the same <netapp> wrapper
     * without it, and invokeSSH sends the bare API element.
     */
    private static final String XML_REQUEST_BEGIN = "<?xml version='1.0' encoding='utf-8' ?>\r\n"
            + "<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_filer.dtd'>\r\n";

    private static final String FILER_NAMESPACE = "http://www.netapp.com/filer/admin";

    /**
     * Null when the instance was built from a name. getSession resolves it on the first HTTP call.
     * The SSH and RPC paths use _serverName instead.
     */
    private InetAddress _server;

    private String _serverName;

    private int _type;

    private int _transport;

    private String _login;

    private String _password;

    private int _style;

    private int _port;

    private int _major;

    private int _minor;

    /**
     * 0 is silent. Above 0, connection reuse is logged to stderr. Above 1, the raw and trimmed
     * response bodies are dumped too.
     */
    private int _snoop;

    private boolean _keepAlive;

    /**
     * Holds idle HTTPClient objects only. A client is removed while a request uses it and is
     * re-added by cacheSession. Guarded by this object's lock.
     */
    private List _sessions;

    /**
     * Non-null while a sweeper thread should run. The thread exits once this field no longer
     * refers to it, so setting it to null is how the sweeper is stopped.
     */
    private Thread _watcherThread;

    /**
     * Create a new NaServer instance and initialize it
     * 
     * @param server
     *            the IP address of the server
     */
    public NaServer(InetAddress server) {
        _server = server;
        // getHostName may do a reverse lookup here.
        _serverName = server.getHostName();
        _major = 1;
        _minor = 0;
        _login = null;
        _password = null;
        _type = SERVER_TYPE_FILER;
        _transport = TRANSPORT_TYPE_HTTP;
        _style = STYLE_LOGIN_PASSWORD;
        _port = 0;
        _snoop = 0;
        _keepAlive = false;
        _sessions = new ArrayList();
        _watcherThread = null;
    }

    /**
     * Create a new NaServer instance and initialize it
     * 
     * @param server
     *            The name of the server
     * @throws UnknownHostException
     */
    public NaServer(String server) throws UnknownHostException {
        // No lookup happens here. The address stays null until getSession resolves _serverName.
        _serverName = server;
        _major = 1;
        _minor = 0;
        _login = null;
        _password = null;
        _type = SERVER_TYPE_FILER;
        _transport = TRANSPORT_TYPE_HTTP;
        _style = STYLE_LOGIN_PASSWORD;
        _port = 0;
        _snoop = 0;
        _keepAlive = false;
        _sessions = new ArrayList();
        _watcherThread = null;
    }

    /**
     * Create a new NaServer instance and initialize it (backwards compatible)
     * 
     * @param server
     *            The IP address of the server
     * @param major
     *            The major version of the ONTAPI API set to use
     * @param minor
     *            The minor version of the ONTAPI API set to use
     */
    public NaServer(InetAddress server, int major, int minor) {
        this(server);
        setApiVersion(major, minor);
    }

    /**
     * Create a new NaServer instance and initialize it (backwards compatible)
     * 
     * @param server
     *            The name of the server
     * @param major
     *            The major version of the ONTAPI API set to use
     * @param minor
     *            The minor version of the ONTAPI API set to use
     * @throws UnknownHostException
     */
    public NaServer(String server, int major, int minor)
            throws UnknownHostException {
        _serverName = server;
        _login = null;
        _password = null;
        _type = SERVER_TYPE_FILER;
        _transport = TRANSPORT_TYPE_HTTP;
        _style = STYLE_LOGIN_PASSWORD;
        _port = 0;
        _snoop = 0;
        _keepAlive = false;
        _sessions = new ArrayList();
        _watcherThread = null;
        setApiVersion(major, minor);
    }

    /**
     * Set the Data ONTAP API version that this NaServer object should speak.
     * Pass in the major and minor parts of the Data ONTAP API version string.
     * 
     * The method does not restrict your choices, so the version must match a
     * real version of Data ONTAP. The default value is 1.0.
     * 
     * @param major
     *            The major version of the ONTAPI API set to use
     * @param minor
     *            The minor version of the ONTAPI API set to use
     */
    public void setApiVersion(int major, int minor) {
        _major = major;
        _minor = minor;
    }

    /**
     * Terminates the connection and any pending threads that may have been
     * spawned.
     * 
     */
    public synchronized void close() {
        // The pool is emptied first. The interrupt then wakes the sweeper, which finds the list
        // empty, clears _watcherThread and exits.
        setKeepAliveEnabled(false);
        if (null != _watcherThread) {
            _watcherThread.interrupt();
        }
    }

    /**
     * Enable transport level keepalive for reading ahead into the next API
     * call.
     * 
     * @param keepAlive
     *            true if the underlying SDK should try and use keepalive
     *            connections
     */
    public synchronized void setKeepAliveEnabled(boolean keepAlive) {
        // Only idle pooled clients are closed here. A client in use is closed by invokeHTTP once
        // it sees _keepAlive is false.
        if (!keepAlive) {
            // Clean out all open sessions
            for (Iterator it = _sessions.iterator(); it.hasNext();) {
                HTTPClient c = (HTTPClient) it.next();
                it.remove();
                c.close();
            }
            _keepAlive = false;
        } else {
            _keepAlive = true;
        }
    }

    /**
     * Run by the sweeper thread every 5 seconds. Drops clients that have timed out or no longer
     * match the current transport, address or port, e.g. after setPort or setTransportType changed
     * them.
     */
    private synchronized void cleanSessionCache() {
        final boolean secure = (TRANSPORT_TYPE_HTTPS == this._transport);
        HTTPClient client;

        for (Iterator it = _sessions.iterator(); it.hasNext();) {
            client = (HTTPClient) it.next();
            if (!client.isCompatible(secure, _server, getPort())
                    || client.isTimedOut()) {
                it.remove();
                client.close();
            }
        }

        // An empty pool stops the sweeper. cacheSession starts a new one when a client is next
        // saved.
        if (0 == _sessions.size()) {
            _watcherThread = null;
        }
    }

    /**
     * Gets an open session for using the API, creating it if necessary,
     * reusing from a pool of entries as needed.
     */
    private synchronized HTTPClient getSession() throws IOException {
        final boolean secure = (TRANSPORT_TYPE_HTTPS == this._transport);
        final boolean hostEquiv = (STYLE_HOSTSEQUIV == this._style);
        HTTPClient client;

        // Resolution is deferred to first use, so an unknown name surfaces here as an IOException
        // rather than in the constructor.
        if (this._server == null) {
            try {
                this._server = InetAddress.getByName(this._serverName);
            } catch (final UnknownHostException e) {
                throw new IOException("The host " + this._serverName
                        + "could not be resolved");
            }
        }
        // Stale or mismatched clients are closed as they are met. The first usable one is handed
        // out and stays out of the pool until cacheSession.
        while (_sessions.size() > 0) {
            client = (HTTPClient) _sessions.remove(0);
            if (client.isTimedOut()
                    || (!client.isCompatible(secure, _server, getPort()))) {
                // Not a match, terminate it and try again
                client.close();
            } else {
                return client;
            }
        }

        // Make a new connection
        return new HTTPClient(secure, this._server, getPort(), hostEquiv);
    }

    /**
     * Returns a client to the pool and makes sure one sweeper thread is running to expire it.
     */
    private synchronized void cacheSession(HTTPClient client) {
        _sessions.add(client);

        if (null == _watcherThread) {
            _watcherThread = new Thread(new Runnable() {
                public void run() {
                    Thread self = Thread.currentThread();
                    // Compares by identity, so an old sweeper stops even if a newer thread has
                    // replaced it in the field.
                    while (NaServer.this._watcherThread == self) {
                        cleanSessionCache();
                        if (NaServer.this._watcherThread != self) {
                            break;
                        }

                        try {
                            // An interrupt only ends the sleep early. The loop condition decides
                            // whether to stop.
                            Thread.sleep(5000);
                        } catch (final InterruptedException e) {
                        }
                    }
                }
            });
            _watcherThread.start();
        }
    }

    /**
     * Set the HTTP/HTTPS port for your communication with the API server. If
     * this value is 0, then the default port is used.
     * 
     * @param port
     *            The new port number with which the class should communicate
     */
    public synchronized void setPort(int port) {
        this._port = port;
    }

    /**
     * Return the TCP port number associated with this API connection
     * 
     * @return the port set, or the default port for the transport and server
     *         type if none was set
     */
    public int getPort() {
        // For example, a DFM server over HTTPS with port 0 connects to 8088. The same server over
        // SSH uses 22, whatever the server type.
        if (0 != this._port) {
            return this._port;
        }

        if (TRANSPORT_TYPE_SSH == this._transport) {
            return TCP_PORT_SSH;
        } else {
            switch (this._type) {
                case SERVER_TYPE_FILER:
                    return TCP_PORT_FILER;
                case SERVER_TYPE_NETCACHE:
                    return TCP_PORT_NETCACHE;
                case SERVER_TYPE_AGENT:
                    return TCP_PORT_AGENT;
                case SERVER_TYPE_DFM:
                    return TCP_PORT_DFM;
                default:
                    // Unreachable through setServerType, which rejects other values.
                    return TCP_PORT_FILER;
            }
        }
    }

    public int getServerType() {
        return this._type;
    }

    /**
     * Only the HTTP transport uses this path. toString reports it for every transport.
     */
    private String getURISuffix() {
        switch (this._type) {
            case SERVER_TYPE_FILER:
                return FILER_REQUEST_URI;
            case SERVER_TYPE_NETCACHE:
                return NETCACHE_REQUEST_URI;
            case SERVER_TYPE_AGENT:
                return AGENT_REQUEST_URI;
            case SERVER_TYPE_DFM:
                return DFM_REQUEST_URI;
            default:
                return FILER_REQUEST_URI;
        }
    }

    /**
     * Sets the type of the target server.
     * 
     * For example, to configure the server to speak to a NetApp Filer, use a
     * call of the following form:
     * 
     * <pre>
     * NaServer s = new NaServer(...); s.setServerType( NaServer.SERVER_TYPE_FILER );
     * </pre>
     * 
     * @param type
     *            The type of the target server
     */
    public synchronized void setServerType(int type) {

        switch (type) {
            case SERVER_TYPE_FILER:
            case SERVER_TYPE_NETCACHE:
            case SERVER_TYPE_AGENT:
            case SERVER_TYPE_DFM:
                this._type = type;
                break;
            default:
                throw new IllegalArgumentException(
                        "Unknown API server type: " + type);
        }
    }

    public int getTransportType() {
        return this._transport;
    }

    /**
     * Sets the type of the transport this class will use.
     * 
     * For example, to configure the server to use HTTPS, use a call of the
     * following form:
     * 
     * <pre>
     * NaServer s = new NaServer(...); s.setTransportType( NaServer.TRANSPORT_TYPE_HTTPS );
     * </pre>
     * 
     * @param transport
     *            The transport type
     */
    public synchronized void setTransportType(int transport) {

        switch (transport) {
            case TRANSPORT_TYPE_HTTP:
            case TRANSPORT_TYPE_HTTPS:
            case TRANSPORT_TYPE_SSH:
                this._transport = transport;
                break;
            default:
                throw new IllegalArgumentException(
                        "Unknown API transport type: " + transport);
        }
    }

    /**
     * Set the administrator and password for communication with the API server.
     * Setting these values to <code>null</code> clears the value.
     * 
     * @param login
     *            Login. Null will reset it.
     * @param password
     *            Password. Null will reset it.
     */
    public void setAdminUser(String login, String password) {
        this._login = login;
        this._password = password;
    }

    public void setStyle(int style) {
        switch (style) {
            case STYLE_LOGIN_PASSWORD:
            case STYLE_HOSTSEQUIV:
            case STYLE_RPC:
                this._style = style;
                break;
            default:
                throw new IllegalArgumentException("Invalid style: " + style);
        }
    }

    public void setSnoop(int snoop) {
        this._snoop = snoop;

        // HTTPClient.snoop is static, so this changes logging for every NaServer in the JVM, not
        // just this one.
        HTTPClient.snoop = snoop;
    }

    public int getStyle() {
        return this._style;
    }

    /**
     * Sends one API element over RPC, SSH or HTTP. RPC style takes precedence over the transport
     * setting. The raw reply is then checked, trimmed and parsed. Returns the <results> element
     * when status is "passed". Otherwise throws NaAPIFailedException, or NaProtocolException for
     * replies of the wrong shape.
     */
    public NaElement invokeElem(NaElement e) throws IOException,
            NaAuthenticationException, NaAPIFailedException,
            NaProtocolException {
        final String api = e.toString();
        String b = null;

        /*
         * Should we call the user-mode api (ONTAPI) over an exec channel or an
         * RPC channel?
         */
        if (STYLE_RPC == this._style) {
            /*
             * ONTAPI calls are being executed over RPC
             */
            b = this.invokeRPC(api);

        } else if (TRANSPORT_TYPE_SSH == this._transport) {
            b = this.invokeSSH(api);
        } else {
            b = this.invokeHTTP(api);
        }

        if (1 < this._snoop) {
            System.err.println("BODY =====\n" + b + "\n===== END BODY");
        }
        // An empty body is rejected before any tag search.
        if (0 == b.length()) {
            throw new NaProtocolException("body of server response empty");
        }

        // look for the xml doctype
        final int doctype = b.indexOf("<!DOCTYPE");
        // look for the <netapp> start tag
        int netapp = b.indexOf("<netapp");
        if (0 > doctype) {
            throw new NaProtocolException(
                    "server response did not contain <!DOCTYPE>");
        }

        if (0 > netapp) {
            // Was unable to find a <netapp> tag
            int pos = b.indexOf("<", doctype);
            if (0 > pos) {
                throw new NaProtocolException(
                        "Output from server doesn't contain <netapp> element.");
            } else {
                throw new NaProtocolException("Unexpected tag found: "
                        + b.substring(0, doctype) + b.substring(pos));
            }
        }
        // Keeps the text before the DOCTYPE, then everything from <netapp on. For example, "<?xml
        // ...?>\n<!DOCTYPE netapp ...>\n<netapp ...>" becomes "<?xml ...?>\n<netapp ...>", so the
        // parser is never handed the DTD reference.
        b = b.substring(0, doctype) + b.substring(netapp);
        if (1 < this._snoop) {
            System.err.println("MODIFIED BODY =====\n" + b
                    + "\n===== END MODIFIED BODY");
        }

        NaElement output = null;
        try {
            output = NaParser.parseTree(new StringReader(b));
        } catch (IOException e1) {
            // Not expected
            throw new NaError("I/O error during XML parsing", e1);
        } catch (SAXException e1) {
            throw new NaProtocolException("Malformed XML", e1);
        }

        if (null != output && (output.getName().equals("netapp"))) {
            // Exactly one child is required. The caller gets that child, never the <netapp>
            // wrapper.
            if (1 != output.getChildren().size()) {
                throw new NaProtocolException(
                        "Unexpected - received multiple elements in <netapp>, expecting only one: "
                                + output.toString());
            }
            output = output.getChildByName("results");

            if ("passed".equals(output.getAttr("status"))) {
                return output;
            }

            // Got an error; use a default errno when none is reported
            final String errnoStr = output.getAttr("errno");
            // A missing errno gets a fixed default code. An errno that is present but not numeric
            // is a protocol error, not an API failure.
            int errno = ((null == errnoStr) ? 13114 : 0);
            if (null != errnoStr) {
                try {
                    errno = Integer.parseInt(errnoStr);
                } catch (final NumberFormatException e2) {
                    throw new NaProtocolException("Malformed errno code: "
                            + errnoStr, e2);
                }
            }
            throw new NaAPIFailedException(errno, output.getAttr("reason"));
        } else {
            throw new NaProtocolException(
                    "Output from server doesn't contain <netapp> element.");
        }
    }

    /**
     * Contact the management interface over an HTTP channel.
     * 
     * @param api
     *            The XML input document for the engine
     * @return a <code>String</code> containing the XML output document from
     *         the engine.
     * @throws IOException
     * @throws NaAuthenticationException
     * @throws NaProtocolException
     */
    private String invokeHTTP(String api) throws IOException,
            NaAuthenticationException, NaProtocolException {
        // POST request
        final HTTPRequest req = new HTTPRequest(2, getURISuffix(), 1);
        byte[] bytes = null;
        HTTPClient http;
        HTTPResponse resp;

        /** ***************************************************************** */
        /* Encapsulate the API and create an HTTP request around it. */
        /** ***************************************************************** */
        {
            final StringBuffer b = new StringBuffer();
            b.append(XML_REQUEST_BEGIN);
            b.append("<netapp version='");
            b.append(this._major);
            b.append(".");
            b.append(this._minor);
            b.append("' xmlns='");
            b.append(FILER_NAMESPACE);
            b.append("'>");
            b.append(api);
            b.append("</netapp>\r\n");

            // Encode, and add the length header
            try {
                bytes = b.toString().getBytes("UTF-8");
            } catch (final UnsupportedEncodingException e) {
                // UTF-8 should always be valid
                throw new NaError("Failed UTF-8 encoding", e);
            }

            req.setContents(bytes);
            // The length counts encoded bytes, not characters. A document holding "é" has one more
            // byte than characters.
            req.setHeader("Content-Length", "" + bytes.length);
            req.setBasicAuthorization(this._login, this._password);

            if (this._keepAlive) {
                // Notify the other side that we want to keep this connection
                // open
                req.setHeader("Connection", "Keep-Alive");
            }
        }

        // This ends: each retry takes a different pooled client or, once the pool is empty, a
        // fresh one. A failure on a fresh one is rethrown.
        while (true) {
            /** ************************************************************* */
            /* Establish the HTTP session and send the request. */
            /** ************************************************************* */
            boolean fresh;
            {
                http = getSession();
                // A use count of 0 means this connection has never carried a request. Only a
                // reused one is allowed to fail and retry.
                fresh = (0 == http.getUseCount());

                if (0 < this._snoop) {
                    // Signal that we're using a cached connection.
                    System.err
                            .println(((fresh) ? "*** Using new connection"
                                    : "*** Reusing existing connection"));
                }

                try {
                    resp = http.doRequest(req);
                } catch (final IOException e1) {
                    // A reused connection may have gone stale; retry on
                    // another one
                    http.close();
                    if (fresh) {
                        throw e1;
                    }
                    if (0 < this._snoop) {
                        System.err.println("*** Failed attempt (" + e1
                                + ") trying again");
                    }
                    // The failed client was already closed and is not returned to the pool.
                    continue;
                } catch (HTTPException e2) {
                    // Bad formedness of packets
                    http.close();
                    throw new NaProtocolException("HTTP protocol error", e2);
                }

            }

            /** ************************************************************* */
            /* Shutdown the connection, if necessary */
            /** ************************************************************* */

            if ((this._keepAlive) && (resp.canKeepAlive())) {
                if (0 < this._snoop) {
                    System.err.println("*** Saving connection for future use");
                }
                // Save the connection
                cacheSession(http);
            } else {
                if (0 < this._snoop) {
                    System.err
                            .println("*** Closing non-reusable connection");
                }
                // Close the connection
                http.close();
            }

            /** ************************************************************* */
            /* Read the response XML or error */
            /** ************************************************************* */
            if (401 == resp.getStatusCode()) {
                throw new NaAuthenticationException("Authorization failed");
            }

            // The connection was already pooled or closed above, so these throws leave nothing
            // open.
            if (200 != resp.getStatusCode()) {
                // some other HTTP error
                throw new NaProtocolException("Unexpected HTTP response: "
                        + resp.getStatusCode() + " " + resp.getReasonPhrase());
            }

            try {
                // The body is always decoded as UTF-8, whatever the response headers say.
                return new String(resp.getContents(), "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                // UTF-8 should always be valid
                throw new NaError("Failed UTF-8 decoding", e);
            }
        }
    }

    /**
     * Runs the API through a remote shell, opening a new SSH login for each call. Keepalive and
     * the session pool do not apply.
     */
    private String invokeSSH(String api) throws IOException,
            NaAuthenticationException, NaProtocolException {

        // Load the SSH classes reflectively so the library is only needed
        // when SSH is used
        NaExecHost host = null;
        try {
            // Make sure this library is available
            Class.forName("com.sshtools.j2ssh.SshClient");

            // NaSshHost is created by name, so the SSH library is needed only when this path runs.
            host = (NaExecHost) Class.forName("netapp.manage.NaSshHost")
                    .newInstance();
        } catch (ClassNotFoundException e) {
            throw new NaError("Failed to load SSH library", e);
        } catch (InstantiationException e) {
            throw new NaError("Failed to instantiate SSH library", e);
        } catch (IllegalAccessException e) {
            throw new NaError("Illegal access loading SSH library", e);
        }

        // The host name is used as given. For the command below, each ' in the document becomes
        // '\'' (close the quote, add an escaped quote, reopen), e.g. it's becomes 'it'\''s'.
        host.setHostname(_serverName);
        host.setLogin(_login, _password);

        // Quote the document as one argument for the remote shell
        NaExecResult output = host.exec("priv set advanced ; ontapi execute '"
                + api.replace("'", "'\\''") + "'");
        // Only stdout is returned. stderr is discarded, and an empty stdout becomes the "body
        // empty" error in invokeElem.
        return output.stdout;
    }

    /**
     * Sends the API with the version wrapper but without the XML prolog. Login and password are
     * not passed to the RPC target.
     */
    private String invokeRPC(String api) throws IOException,
            NaAuthenticationException, NaProtocolException {

        // Load the RPC classes reflectively so they are only needed when RPC
        // is used
        NaInvokable target = null;
        try {
            target = (NaInvokable) Class.forName("netapp.manage.NaRPCTarget")
                    .newInstance();
        } catch (ClassNotFoundException e) {
            throw new NaError("Failed to load RPC library", e);
        } catch (InstantiationException e) {
            throw new NaError("Failed to instantiate RPC library", e);
        } catch (IllegalAccessException e) {
            throw new NaError("Illegal access loading RPC library", e);
        }

        target.setHostname(_serverName);

        final StringBuffer b = new StringBuffer();
        b.append("<netapp version='");
        b.append(this._major);
        b.append(".");
        b.append(this._minor);
        b.append("' xmlns='");
        b.append(FILER_NAMESPACE);
        b.append("'>");
        b.append(api);
        b.append("</netapp>\r\n");

        return target.invoke(b.toString());
    }

    private String getTransportString() {
        switch (_transport) {
            case TRANSPORT_TYPE_HTTP:
                return "HTTP";
            case TRANSPORT_TYPE_HTTPS:
                return "HTTPS";
            case TRANSPORT_TYPE_SSH:
                return "SSH";
            default:
                return Integer.toString(this._transport);
        }
    }

    private String getAuthStyleString() {
        switch (this._style) {
            case STYLE_LOGIN_PASSWORD:
                return "password";
            case STYLE_HOSTSEQUIV:
                return "host-equiv";
            case STYLE_RPC:
                return "RPC";
            default:
                return Integer.toString(this._style);
        }
    }

    /**
     * Return a string describing this object (for debugging)
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();

        sb.append("[ ");
        // The address is only resolved on first use when created by name
        sb.append("server=" + (null != this._server ? this._server.getHostName() : this._serverName));
        sb.append(",");
        sb.append("uri=" + getURISuffix());
        sb.append(",");
        sb.append("login=" + this._login);
        sb.append(",");
        // The password is never printed, even in debugging output.
        sb.append("password=(hidden)");
        sb.append(",");
        sb.append("auth-style=" + getAuthStyleString());
        sb.append(",");
        sb.append("protocol=" + getTransportString());
        sb.append(",");
        sb.append("port=" + getPort());
        sb.append(",");
        sb.append("version=" + this._major + "." + this._minor);
        sb.append(" ]");
        return sb.toString();
    }
}
