package netapp.manage;

/**
 * Thrown when the server refuses the login and password, or the host.
 */
public class NaAuthenticationException extends Exception {

    /**
     * Create a new NaAuthenticationException
     * 
     * @param message
     *            why the server refused
     */
    public NaAuthenticationException(String message) {
        super(message);
    }
}
