/*
 * Stand-in for a NetApp storage system, for tests, the example and runs by
 * hand; it is not part of the library. It answers ONTAPI calls over HTTP,
 * HTTPS, SSH (loopback port 22) and RPC (a TCP port) from the request and
 * its own state in memory.
 */
package netapp.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import netapp.manage.NaElement;
import netapp.manage.NaParser;

import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;

/**
 * The stand-in storage system. Start it by hand with: FilerStandIn login
 * password [httpPort httpsPort rpcPort]
 */
public class FilerStandIn {

    /** The RPC port when none is given */
    public static final int DEFAULT_RPC_PORT = 8111;

    /** The key store holding the HTTPS key; also the tests' trust store */
    public static final String KEYSTORE = "stubs/filer.p12";

    private static final List URIS = Arrays.asList(
            "/servlets/netapp.servlets.admin.XMLrequest_filer",
            "/servlets/netapp.servlets.admin.XMLrequest", "/apis/XMLrequest");

    private String _login;

    private String _password;

    private Map _volumes = new LinkedHashMap();

    private HttpServer _http;

    private HttpsServer _https;

    private SshServer _ssh;

    private KeyPair _hostKey;

    private ServerSocket _rpc;

    /**
     * @param login
     *            the login that clients must give
     * @param password
     *            its password
     */
    public FilerStandIn(String login, String password) {
        _login = login;
        _password = password;
    }

    /**
     * Start serving on loopback; a port of 0 takes a free one. SSH is on
     * port 22.
     */
    public void start(int httpPort, int httpsPort, int rpcPort)
            throws Exception {
        final InetAddress lo = InetAddress.getLoopbackAddress();
        _http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        _http.createContext("/", this::handle);
        _http.start();

        char[] pass = "netapp".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(KEYSTORE), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        _https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
        _https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        _https.createContext("/", this::handle);
        _https.start();

        // Algorithms that j2ssh 0.2.9 speaks
        _ssh = SshServer.setUpDefaultServer();
        _ssh.setHost(lo.getHostAddress());
        _ssh.setPort(22);
        _ssh.setKeyExchangeFactories(Collections.singletonList(
                ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg1)));
        _ssh.setCipherFactories(Collections.singletonList(
                BuiltinCiphers.tripledescbc));
        _ssh.setMacFactories(Collections.singletonList(BuiltinMacs.hmacsha1));
        _ssh.setSignatureFactories(Collections.singletonList(
                BuiltinSignatures.rsa));
        // An RSA host key: j2ssh's DSA signature check fails on JDK 17 when
        // a signature half has a leading zero byte
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        _hostKey = rsa.generateKeyPair();
        _ssh.setKeyPairProvider(KeyPairProvider.wrap(_hostKey));
        _ssh.setPasswordAuthenticator((user, password, session) -> _login
                .equals(user) && _password.equals(password));
        _ssh.setCommandFactory((channel, command) -> new AbstractCommandSupport(
                command, null) {
            public void run() {
                try {
                    for (Iterator it = shell(command).iterator(); it.hasNext();) {
                        String cmd = (String) it.next();
                        if (cmd.startsWith("ontapi execute ")) {
                            getOutputStream().write(answer(cmd.substring(15))
                                    .getBytes("UTF-8"));
                        }
                    }
                    getOutputStream().flush();
                    onExit(0);
                } catch (IOException e) {
                    onExit(1, e.toString());
                }
            }
        });
        _ssh.start();

        _rpc = new ServerSocket(rpcPort, 50, lo);
        Thread rpc = new Thread(() -> {
            while (!_rpc.isClosed()) {
                try (Socket s = _rpc.accept()) {
                    s.getOutputStream().write(answer(read(s.getInputStream()))
                            .getBytes("UTF-8"));
                } catch (IOException e) {
                    // Serve the next connection
                }
            }
        });
        rpc.setDaemon(true);
        rpc.start();
    }

    /** @return the HTTP port */
    public int getHttpPort() {
        return _http.getAddress().getPort();
    }

    /** @return the HTTPS port */
    public int getHttpsPort() {
        return _https.getAddress().getPort();
    }

    /** @return the RPC port */
    public int getRpcPort() {
        return _rpc.getLocalPort();
    }

    /** @return the SSH host key, as a known_hosts line for loopback */
    public String getKnownHostsLine() {
        return "localhost," + InetAddress.getLoopbackAddress().getHostAddress()
                + " " + PublicKeyEntry.toString(_hostKey.getPublic());
    }

    /** Stop serving */
    public void stop() throws IOException {
        _http.stop(0);
        _https.stop(0);
        _ssh.stop();
        _rpc.close();
    }

    /**
     * Split a command line as the storage system's shell does: into commands
     * at each ';' outside single quotes, with the quotes and backslash escapes
     * removed.
     */
    private static List shell(String line) {
        List cmds = new ArrayList();
        StringBuffer cmd = new StringBuffer();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if ('\'' == c) {
                quoted = !quoted;
            } else if ('\\' == c && !quoted && i + 1 < line.length()) {
                cmd.append(line.charAt(++i));
            } else if (';' == c && !quoted) {
                cmds.add(cmd.toString().trim());
                cmd.setLength(0);
            } else {
                cmd.append(c);
            }
        }
        cmds.add(cmd.toString().trim());
        return cmds;
    }

    private static String read(InputStream in) throws IOException {
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    private void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String basic = "Basic " + Base64.getEncoder().encodeToString(
                (_login + ":" + _password).getBytes("UTF-8"));
        byte[] body = new byte[0];
        int status = 200;
        if (!URIS.contains(ex.getRequestURI().getPath())) {
            status = 404;
        } else if ((null == auth) ? 1024 <= ex.getRemoteAddress().getPort()
                : !auth.equals(basic)) {
            // A request with no Authorization header passes from any port below 1024. A storage
            // system also checks the host against its hosts.equiv file, which this class never
            // reads.
            status = 401;
        } else {
            body = answer(read(ex.getRequestBody())).getBytes("UTF-8");
        }
        ex.sendResponseHeaders(status, (0 == body.length) ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /**
     * Run an API and return the reply document
     * 
     * @param request
     *            a &lt;netapp&gt; document, or the bare API element
     */
    synchronized String answer(String request) throws IOException {
        NaElement api;
        try {
            api = NaParser.parseTree(new StringReader(request.replaceFirst(
                    "<!DOCTYPE[^>]*>", "")));
        } catch (Exception e) {
            throw new IOException("Malformed request", e);
        }
        String version = "1.0";
        if ("netapp".equals(api.getName())) {
            version = api.getAttr("version");
            api = (NaElement) api.getChildren().get(0);
        }
        NaElement results = new NaElement("results");
        results.addAttr("status", "passed");
        String volume = api.getChildContent("volume");
        // The version string is fixed text that echoes the requested ONTAPI version, unlike a
        // storage system, which reports its own release.
        if ("system-get-version".equals(api.getName())) {
            results.addNewChild("version",
                    "NetApp stand-in storage system, ONTAPI " + version);
        } else if ("volume-create".equals(api.getName()) && null != volume) {
            // Only the name and size are recorded. Nothing is allocated, and any other input is
            // ignored.
            _volumes.put(volume, api.getChildContent("size"));
        } else if ("volume-list-info".equals(api.getName())) {
            NaElement volumes = new NaElement("volumes");
            for (Iterator it = _volumes.entrySet().iterator(); it.hasNext();) {
                Map.Entry v = (Map.Entry) it.next();
                NaElement info = new NaElement("volume-info");
                info.addNewChild("name", (String) v.getKey());
                info.addNewChild("size-total", (String) v.getValue());
                volumes.addChildElem(info);
            }
            results.addChildElem(volumes);
        } else {
            boolean create = "volume-create".equals(api.getName());
            results.addAttr("status", "failed");
            results.addAttr("errno", create ? "13115" : "13005");
            results.addAttr("reason", create ? "Missing input: volume"
                    : "Unable to find API: " + api.getName());
        }
        return "<?xml version='1.0' encoding='UTF-8' ?>\n"
                + "<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_filer.dtd'>\n"
                + "<netapp version='" + version
                + "' xmlns='http://www.netapp.com/filer/admin'>" + results
                + "</netapp>\n";
    }

    /**
     * Start the stand-in by hand
     * 
     * @param args
     *            login password [httpPort httpsPort rpcPort]
     */
    public static void main(String[] args) throws Exception {
        FilerStandIn filer = new FilerStandIn(args[0], args[1]);
        boolean ports = 5 <= args.length;
        filer.start(ports ? Integer.parseInt(args[2]) : 8080,
                ports ? Integer.parseInt(args[3]) : 8443,
                ports ? Integer.parseInt(args[4]) : DEFAULT_RPC_PORT);
        System.out.println("Stand-in storage system: HTTP "
                + filer.getHttpPort() + ", HTTPS " + filer.getHttpsPort()
                + ", SSH 22, RPC " + filer.getRpcPort());
        System.out.println("SSH host key: " + filer.getKnownHostsLine());
    }
}
