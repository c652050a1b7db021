package netapp.manage.http;

/**
 * Thrown when an HTTP reply is malformed. It is no IOException: the
 * connection worked, but what came over it did not follow HTTP.
 */
public class HTTPException extends Exception {

    /**
     * Create a new HTTPException
     * 
     * @param message
     *            what was wrong with the reply
     */
    public HTTPException(String message) {
        super(message);
    }
}
