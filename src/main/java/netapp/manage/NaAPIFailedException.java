package netapp.manage;

/**
 * Thrown when the server ran the API and it failed.
 */
public class NaAPIFailedException extends Exception {

    private int _errno;

    private String _reason;

    /**
     * Create a new NaAPIFailedException
     * 
     * @param errno
     *            the error number the server reported
     * @param reason
     *            the reason the server reported
     */
    public NaAPIFailedException(int errno, String reason) {
        super(reason);
        _errno = errno;
        _reason = reason;
    }

    /**
     * @return the error number the server reported
     */
    public int getErrno() {
        return _errno;
    }

    /**
     * @return the reason the server reported
     */
    public String getReason() {
        return _reason;
    }
}
