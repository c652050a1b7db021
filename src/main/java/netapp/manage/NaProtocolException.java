package netapp.manage;

/**
 * Thrown when the server's reply does not follow the protocol.
 */
public class NaProtocolException extends Exception {

    /**
     * Create a new NaProtocolException
     * 
     * @param message
     *            what was wrong with the reply
     */
    public NaProtocolException(String message) {
        super(message);
    }

    /**
     * Create a new NaProtocolException
     * 
     * @param message
     *            what was wrong with the reply
     * @param cause
     *            the exception that caused it
     */
    public NaProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
