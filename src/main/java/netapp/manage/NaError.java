package netapp.manage;

/**
 * An internal error of the library, such as a failed encoding or a class that
 * could not be loaded. It is unchecked.
 */
public class NaError extends RuntimeException {

    /**
     * Create a new NaError
     * 
     * @param message
     *            what went wrong
     * @param cause
     *            the exception that caused it
     */
    public NaError(String message, Throwable cause) {
        super(message, cause);
    }
}
