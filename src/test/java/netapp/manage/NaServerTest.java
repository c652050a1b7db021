/*
 * Exercises NaServer end to end, against FILER and against one-shot sockets from serve that return
 * canned HTTP replies. Most tests build a client through filer(port), which logs in as root/secret
 * with API version 1.3, and then check the results, the exceptions or the trace written to
 * System.err. FILER, the netapp.rpc.port property, System.err and HTTPClient.snoop are shared by
 * every test. JUnit runs startFiler before any test and stopFiler after all of them, and restore
 * puts System.err and snoop back after each test, so a capturing test does not leak into the next
 * one.
 */
package netapp.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import netapp.manage.http.HTTPClient;
import netapp.manage.http.HTTPRequest;
import netapp.standin.FilerStandIn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NaServer's calls over each transport and style, against the stand-in
 * storage system.
 */
public class NaServerTest {

    /**
     * Started once and shared by all tests; filer() and its tests log in with these credentials.
     */
    private static final FilerStandIn FILER = new FilerStandIn("root", "secret");

    /**
     * Kept so that restore can undo the redirection made by captureErr.
     */
    private static final PrintStream ERR = System.err;

    /**
     * Prolog used in canned replies and in parser input; the DTD it names is never fetched,
     * because parseTree turns off external DTD loading.
     */
    private static final String DOCTYPE = "<?xml version='1.0' ?>\n"
            + "<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_filer.dtd'>\n";

    @BeforeClass
    public static void startFiler() throws Exception {
        FILER.start(0, 0, 0);
        // Set before any test runs, so it is in place when invokeOverRpc builds its client with
        // port 0.
        System.setProperty("netapp.rpc.port", "" + FILER.getRpcPort());
    }

    @AfterClass
    public static void stopFiler() throws IOException {
        FILER.stop();
    }

    @After
    public void restore() {
        System.setErr(ERR);
        // snoop is a static shared by every HTTPClient; above 2 it traces each exchange to
        // System.err, so a raised level would leak into later tests.
        HTTPClient.snoop = 0;
    }

    private static NaServer filer(int port) throws IOException {
        // Version 1.3 is why several tests expect a version string ending in "ONTAPI 1.3".
        NaServer server = new NaServer("localhost", 1, 3);
        server.setPort(port);
        server.setAdminUser("root", "secret");
        return server;
    }

    private static ByteArrayOutputStream captureErr() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        return err;
    }

    private static String version(NaServer server) throws Exception {
        // Yields null if the reply has no version child, since getChildContent returns null then.
        return server.invokeElem(new NaElement("system-get-version"))
                .getChildContent("version");
    }

    /** Creates a volume, and returns the list of volumes as XML */
    private static String createAndList(NaServer server, String volume)
            throws Exception {
        // Each caller picks its own volume name; the SSH test uses "volssh;1" and checks that the
        // semicolon comes back unchanged in the list.
        NaElement create = new NaElement("volume-create");
        create.addNewChild("volume", volume);
        create.addNewChild("size", "5g");
        server.invokeElem(create);
        return server.invokeElem(new NaElement("volume-list-info")).toString();
    }

    private static String http(String body) {
        // Content-Length is counted in chars; every body here is ASCII, so it equals the number of
        // UTF-8 bytes that serve writes.
        return "HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                + "\r\n\r\n" + body;
    }

    /** Serves each reply on a connection of its own, after the request */
    private static int serve(final String... replies) throws IOException {
        // Bound to loopback with port 0, so the system picks a free port, which serve returns.
        final ServerSocket ss = new ServerSocket(0, 5,
                InetAddress.getLoopbackAddress());
        // Serves the replies in order, one accepted connection each, so the caller must open a new
        // connection for each call.
        new Thread(() -> {
            try {
                for (String reply : replies) {
                    try (Socket s = ss.accept()) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(s.getInputStream()));
                        String line;
                        // Discards request lines until one ends with </netapp>, or the stream
                        // ends, so a reply is written only after the whole request has arrived.
                        while (null != (line = in.readLine())
                                && !line.endsWith("</netapp>")) {
                        }
                        s.getOutputStream().write(reply.getBytes("UTF-8"));
                    }
                }
                // Once the last reply is sent, later connection attempts fail; IOExceptions here
                // are ignored, and the test outcome comes from the client side.
                ss.close();
            } catch (IOException e) {
            }
        }).start();
        return ss.getLocalPort();
    }

    @Test
    public void endpointSettings() throws Exception {
        NaServer s = new NaServer(InetAddress.getLoopbackAddress());
        // Until setPort is called, the port follows each change: 80 by default and for NETCACHE,
        // 4092 for AGENT, 8088 for DFM, 22 for SSH.
        assertEquals(80, s.getPort());
        s.setServerType(NaServer.SERVER_TYPE_NETCACHE);
        assertEquals(80, s.getPort());
        s.setServerType(NaServer.SERVER_TYPE_AGENT);
        assertEquals(4092, s.getPort());
        s.setServerType(NaServer.SERVER_TYPE_DFM);
        assertEquals(8088, s.getPort());
        s.setTransportType(NaServer.TRANSPORT_TYPE_SSH);
        assertEquals(22, s.getPort());
        s.setPort(1234);
        s.setAdminUser("root", "secret");
        s.setApiVersion(1, 7);
        String d = s.toString();
        assertTrue(d, d.contains("uri=/apis/XMLrequest,login=root,"
                + "password=(hidden),auth-style=password,protocol=SSH,"
                + "port=1234,version=1.7"));
        // toString must mask the password as "(hidden)".
        assertFalse(d.contains("secret"));
        assertTrue(new NaServer("localhost").toString().contains("version=1.0"));
        assertTrue(new NaServer("localhost", 1, 5).toString().contains(
                "server=localhost,"));
        assertTrue(new NaServer(InetAddress.getLoopbackAddress(), 1, 6)
                .toString().contains("version=1.6"));
        // One round per setter: server type 5, transport 4 and style 4 must each throw
        // IllegalArgumentException, and otherwise fail names the round.
        for (int i = 0; i < 3; i++) {
            try {
                if (0 == i) {
                    s.setServerType(5);
                } else if (1 == i) {
                    s.setTransportType(4);
                } else {
                    s.setStyle(4);
                }
                fail("setting " + i);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Test
    public void elementsAsXml() throws Exception {
        NaElement call = new NaElement("volume-create");
        call.addAttr("note", "a\"b'<");
        call.addNewChild("volume", "v&<1>");
        String xml = call.toString();
        // toString turns & < > " ' into entities in both attribute values and text; parsing that
        // XML must give back the raw strings.
        assertEquals("<volume-create note=\"a&quot;b&apos;&lt;\">"
                + "<volume>v&amp;&lt;1&gt;</volume></volume-create>", xml);
        NaElement back = NaParser.parseTree(new StringReader(xml));
        assertEquals("a\"b'<", back.getAttr("note"));
        assertEquals("v&<1>", back.getChildContent("volume"));

        // The whitespace between children is not kept: endElement sets content only on childless
        // elements, so a has null content, while the empty c gets "".
        NaElement tree = NaParser.parseTree(new StringReader(
                "<a x='1'>\n  <b>t</b>\n  <c/>\n</a>"));
        assertEquals("a", tree.getName());
        assertNull(tree.getContent());
        assertEquals(2, tree.getChildren().size());
        assertEquals("c", ((NaElement) tree.getChildren().get(1)).getName());
        assertEquals("t", tree.getChildByName("b").getContent());
        assertNull(tree.getChildByName("d"));
        // The DTD that a reply names is not read
        assertEquals("netapp", NaParser.parseTree(
                new StringReader(DOCTYPE + "<netapp/>")).getName());
    }

    @Test
    public void invokeOverHttpForEachServerType() throws Exception {
        NaServer s = filer(FILER.getHttpPort());
        // Each server type is paired with minor version equal to it, so the expected strings run
        // from "ONTAPI 1.1" to "ONTAPI 1.4".
        for (int type = 1; type <= 4; type++) {
            s.setServerType(type);
            s.setApiVersion(1, type);
            assertEquals("NetApp stand-in storage system, ONTAPI 1." + type,
                    version(s));
        }
        assertTrue(createAndList(s, "volhttp").contains(
                "<volume-info><name>volhttp</name><size-total>5g</size-total>"));
    }

    @Test
    public void apiFailure() throws Exception {
        try {
            filer(FILER.getHttpPort()).invokeElem(new NaElement("volume-create"));
            fail();
        } catch (NaAPIFailedException e) {
            // The filer reports this errno and reason when the volume input is missing.
            assertEquals(13115, e.getErrno());
            assertEquals("Missing input: volume", e.getReason());
        }
        try {
            // A failed result with no errno attribute must still raise NaAPIFailedException,
            // carrying errno 13114.
            filer(serve(http(DOCTYPE
                    + "<netapp><results status='failed' reason='r'/></netapp>")))
                    .invokeElem(new NaElement("x"));
            fail();
        } catch (NaAPIFailedException e) {
            assertEquals(13114, e.getErrno());
        }
    }

    /**
     * The timeout stops the test if a garbled reply leaves a read waiting.
     */
    @Test(timeout = 10000)
    public void refusedOrGarbledReplies() throws Exception {
        // A reply to HEAD has no body, even on a kept-alive connection
        HTTPClient head = new HTTPClient(false, InetAddress
                .getLoopbackAddress(), FILER.getHttpPort(), false);
        // The HEAD flag makes HTTPResponse skip the body; otherwise the read would wait on the
        // kept-alive connection for body bytes that never come.
        assertEquals(404, head.doRequest(new HTTPRequest(1, "/", 1))
                .getStatusCode());
        head.close();
        NaServer wrong = filer(FILER.getHttpPort());
        wrong.setAdminUser("root", "wrong");
        try {
            version(wrong);
            fail();
        } catch (NaAuthenticationException e) {
        }
        // Each of these must raise NaProtocolException: a 500 status, an empty body, a reply with
        // no DOCTYPE, a wrong root, unclosed XML, two results, a non-numeric errno, and a status
        // line that is not HTTP.
        String[] replies = {
                "HTTP/1.1 500 Server Error\r\nContent-Length: 0\r\n\r\n",
                http(""),
                http("<netapp><results status='passed'/></netapp>"),
                http(DOCTYPE + "<other/>"),
                http(DOCTYPE + "<netapp><results status='passed'>"),
                http(DOCTYPE + "<netapp><results status='passed'/>"
                        + "<results status='passed'/></netapp>"),
                http(DOCTYPE + "<netapp><results status='failed' errno='x'/>"
                        + "</netapp>"),
                "garbage\r\n\r\n" };
        for (String reply : replies) {
            try {
                // Every reply gets its own listening socket and its own client.
                version(filer(serve(reply)));
                fail(reply);
            } catch (NaProtocolException e) {
            }
        }
    }

    @Test
    public void invokeOverHttps() throws Exception {
        NaServer s = filer(FILER.getHttpsPort());
        s.setTransportType(NaServer.TRANSPORT_TYPE_HTTPS);
        assertTrue(version(s).endsWith("ONTAPI 1.3"));
        // A certificate that does not name the server is refused
        s = new NaServer(InetAddress.getByAddress("filer2", InetAddress
                .getLoopbackAddress().getAddress()), 1, 3);
        // The address carries the name filer2, and HTTPClient checks the certificate against that
        // name, so the call must fail with IOException.
        s.setPort(FILER.getHttpsPort());
        s.setTransportType(NaServer.TRANSPORT_TYPE_HTTPS);
        try {
            version(s);
            fail();
        } catch (IOException e) {
        }
    }

    @Test
    public void keepAliveReusesConnectionUntilClosed() throws Exception {
        ByteArrayOutputStream err = captureErr();
        NaServer s = filer(FILER.getHttpPort());
        s.setKeepAliveEnabled(true);
        s.setSnoop(1);
        version(s);
        version(s);
        assertTrue(err.toString().contains("*** Reusing existing connection"));
        Thread watcher = null;
        // Finds the keep-alive watcher by scanning every live thread's stack for a frame in a
        // nested or anonymous class of NaServer; after close, it must end within 2 seconds.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith(NaServer.class.getName() + "$")) {
                    watcher = t;
                }
            }
        }
        assertTrue(null != watcher);
        s.close();
        watcher.join(2000);
        assertFalse(watcher.isAlive());
    }

    @Test
    public void staleConnectionIsRetried() throws Exception {
        ByteArrayOutputStream err = captureErr();
        String passed = http(DOCTYPE
                + "<netapp><results status='passed'/></netapp>");
        // serve closes each connection after one reply, so the second call on the kept connection
        // fails first; the trace must show the failed attempt, and the call must still succeed on
        // a fresh connection.
        NaServer s = filer(serve(passed, passed));
        s.setKeepAliveEnabled(true);
        s.setSnoop(1);
        s.invokeElem(new NaElement("x"));
        s.invokeElem(new NaElement("x"));
        s.close();
        assertTrue(err.toString().contains("*** Failed attempt"));
    }

    @Test
    public void hostsEquivNeedsNoPassword() throws Exception {
        NaServer s = filer(FILER.getHttpPort());
        // With login and password cleared, the call must still succeed once the style is
        // hosts-equiv.
        s.setAdminUser(null, null);
        s.setStyle(NaServer.STYLE_HOSTSEQUIV);
        assertTrue(version(s).endsWith("ONTAPI 1.3"));
    }

    @Test
    public void invokeOverSsh() throws Exception {
        NaServer s = filer(0);
        s.setTransportType(NaServer.TRANSPORT_TYPE_SSH);
        File knownHosts = new File(System.getProperty("user.home"),
                ".ssh/known_hosts");
        // Empties known_hosts in the user's home, so the first SSH call meets an unknown host key
        // and must fail; the filer's line is then written so later calls connect.
        knownHosts.getParentFile().mkdirs();
        new FileWriter(knownHosts).close();
        try {
            version(s);
            fail("unknown host key");
        } catch (IOException e) {
        }
        try (FileWriter w = new FileWriter(knownHosts)) {
            w.write(FILER.getKnownHostsLine() + "\n");
        }
        assertTrue(createAndList(s, "volssh;1").contains(
                "<name>volssh;1</name>"));
        // After a successful login, a wrong password must raise NaAuthenticationException instead.
        s.setAdminUser("root", "wrong");
        try {
            version(s);
            fail();
        } catch (NaAuthenticationException e) {
        }
    }

    @Test
    public void invokeOverRpc() throws Exception {
        NaServer s = filer(0);
        s.setStyle(NaServer.STYLE_RPC);
        // Version 1.9 must reach the filer through the RPC style.
        s.setApiVersion(1, 9);
        assertTrue(version(s).endsWith("ONTAPI 1.9"));
    }

    @Test
    public void snoopTracesLevels() throws Exception {
        ByteArrayOutputStream err = captureErr();
        NaServer s = filer(FILER.getHttpPort());
        // Level 1 traces connection use but no bodies; level 3 adds the body and, through
        // HTTPClient's ">>> " and "<<< " lines, the request and status lines.
        s.setSnoop(1);
        version(s);
        assertTrue(err.toString().contains("*** Using new connection"));
        assertFalse(err.toString().contains("BODY"));
        s.setSnoop(3);
        version(s);
        assertTrue(err.toString().contains("BODY ====="));
        assertTrue(err.toString().contains(">>> POST "));
        assertTrue(err.toString().contains("<<< HTTP/1.1 200"));
    }
}
