/*
 * Stand-in for the native RPC channel to a NetApp storage system, which
 * can't be had here; it is not part of the library's jar. It sends the
 * document over TCP to the host, on the port of the system property
 * netapp.rpc.port (by default the stand-in storage system's), and returns
 * what comes back.
 */
package netapp.manage;

import java.io.IOException;
import java.net.Socket;
import java.util.Scanner;

import netapp.standin.FilerStandIn;

/**
 * Carries ONTAPI documents to the stand-in storage system's RPC port.
 */
public class NaRPCTarget implements NaInvokable {

    private String _hostname;

    /**
     * @param hostname
     *            the host to send documents to
     */
    public void setHostname(String hostname) {
        _hostname = hostname;
    }

    /**
     * Send the document and return the reply
     */
    public String invoke(String document) throws IOException {
        try (Socket s = new Socket(_hostname, Integer.getInteger(
                "netapp.rpc.port", FilerStandIn.DEFAULT_RPC_PORT))) {
            s.getOutputStream().write(document.getBytes("UTF-8"));
            s.shutdownOutput();
            return new Scanner(s.getInputStream(), "UTF-8").useDelimiter("\\A")
                    .next();
        }
    }
}
