/*
 * Runs one shell command on a remote host over SSH and returns its output, as NaServer.invokeSSH
 * does when it loads this class by name. exec opens a fresh connection through login for each
 * call, which checks the host key against the user's known_hosts file and signs in with the
 * inherited hostname, username and password. invoke then runs the command on a session channel and
 * copies stdout and stderr into two byte buffers. exec always disconnects afterwards and decodes
 * both buffers as text.
 */
package netapp.manage;

import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.configuration.SshConnectionProperties;
import com.sshtools.j2ssh.connection.ChannelState;
import com.sshtools.j2ssh.io.IOStreamConnector;
import com.sshtools.j2ssh.io.IOStreamConnectorState;
import com.sshtools.j2ssh.session.SessionChannelClient;
import com.sshtools.j2ssh.transport.AbstractKnownHostsKeyVerification;
import com.sshtools.j2ssh.transport.publickey.SshPublicKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation class for executing commands over SSH.
 * 
 * 
 */
class NaSshHost extends NaExecHost {

    static {
        // Turn off all sorts of spurious logging that goes on
        Logger.getLogger("com.sshtools").setUseParentHandlers(false);
        // Runs once, when the class is first loaded, so the library's loggers are already muted
        // before any connection is made.
        Logger.getLogger("com.sshtools").setLevel(Level.OFF);
    }

    private SshClient login() throws IOException, NaAuthenticationException {
        SshClient ssh = new SshClient();
        // The timeout is in milliseconds, so reads on a host that stops answering give up after 30
        // seconds.
        ssh.setSocketTimeout(30000);

        // Connect to an SSH server
        SshConnectionProperties properties = new SshConnectionProperties();
        properties.setHost(_hostname);
        // Asks the server to present its DSA host key, which is then matched against the
        // known_hosts entry.
        properties.setPrefPublicKey("ssh-dss");
        // Accept only the host key that ~/.ssh/known_hosts holds for the host
        ssh.connect(properties, new AbstractKnownHostsKeyVerification(new File(
                System.getProperty("user.home"), ".ssh" + File.separator
                        + "known_hosts").getAbsolutePath()) {
            public void onUnknownHost(String host, SshPublicKey pk) {
                // Refused
            }

            public void onHostKeyMismatch(String host, SshPublicKey allowed,
                    SshPublicKey actual) {
                // Refused
            }
        });

        // Authenticate the user
        PasswordAuthenticationClient pwd = new PasswordAuthenticationClient();
        pwd.setUsername(_username);
        pwd.setPassword(_password);
        int result = ssh.authenticate(pwd);

        // Determine result of authentication
        if (AuthenticationProtocolState.COMPLETE != result) {
            // Disconnects before throwing, so a failed login leaves no open connection behind.
            ssh.disconnect();
            throw new NaAuthenticationException("Authorization failed");
        }

        return ssh;
    }

    private static ByteArrayOutputStream[] invoke(SshClient ssh, String api)
            throws NaProtocolException, IOException {
        SessionChannelClient cmd;

        cmd = ssh.openSessionChannel();
        boolean execd = cmd.executeCommand(api);

        if (!execd) {
            throw new NaProtocolException("SSH exec failed");
        }

        // Index 0 holds stdout and index 1 holds stderr; exec reads them in that order.
        ByteArrayOutputStream[] result = new ByteArrayOutputStream[2];
        // Output to std out
        result[0] = new ByteArrayOutputStream();
        // Output to std err
        result[1] = new ByteArrayOutputStream();

        IOStreamConnector output = new IOStreamConnector();
        IOStreamConnector error = new IOStreamConnector();
        // The connectors leave the buffers open, so exec can still read them after the streams
        // end.
        output.setCloseOutput(false);
        error.setCloseOutput(false);

        output.connect(cmd.getInputStream(), result[0]);
        error.connect(cmd.getStderrInputStream(), result[1]);

        // Wait for the channel to close, and its output to be copied
        try {
            // Waits first for the channel to close and then for both copiers to finish, so the
            // buffers hold all output before they are returned.
            cmd.getState().waitForState(ChannelState.CHANNEL_CLOSED);
            output.getState().waitForState(IOStreamConnectorState.CLOSED);
            error.getState().waitForState(IOStreamConnectorState.CLOSED);
        } catch (InterruptedException int_ex) {
            // This should not happen
        }
        return result;
    }

    /**
     * Execute the given command over SSH
     * 
     * @param cmd
     * @return the result
     * @throws IOException
     * @throws NaAuthenticationException
     * @throws NaProtocolException
     */
    @Override
    public NaExecResult exec(String cmd) throws IOException,
            NaAuthenticationException, NaProtocolException {
        SshClient ssh = login();
        ByteArrayOutputStream[] results;
        try {
            results = invoke(ssh, cmd);
        } finally {
            // Runs even when invoke throws, for example when the exec request is refused, so the
            // connection is never left open.
            ssh.disconnect();
        }

        NaExecResult result = new NaExecResult();
        try {
            result.stdout = new String(results[0].toByteArray(), "UTF-8");
            result.stderr = new String(results[1].toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is not supported, falls back to the platform's default charset.
            result.stdout = new String(results[0].toByteArray());
            result.stderr = new String(results[1].toByteArray());
        }
        return result;
    }
}
