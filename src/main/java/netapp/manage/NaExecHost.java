package netapp.manage;

import java.io.IOException;

/**
 * A host on which commands are executed, such as over SSH.
 */
public abstract class NaExecHost {

    protected String _hostname;

    protected String _username;

    protected String _password;

    /**
     * @param hostname
     *            the host to run commands on
     */
    public void setHostname(String hostname) {
        _hostname = hostname;
    }

    /**
     * @param username
     *            the user to log in as
     * @param password
     *            the user's password
     */
    public void setLogin(String username, String password) {
        _username = username;
        _password = password;
    }

    /**
     * Execute the given command on the host
     * 
     * @param cmd
     *            the command
     * @return what the command wrote
     * @throws IOException
     * @throws NaAuthenticationException
     * @throws NaProtocolException
     */
    public abstract NaExecResult exec(String cmd) throws IOException,
            NaAuthenticationException, NaProtocolException;
}
