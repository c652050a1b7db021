package netapp.manage;

import java.io.IOException;

/**
 * A channel that carries an ONTAPI document to a host and brings back the
 * reply document.
 */
public interface NaInvokable {

    /**
     * @param hostname
     *            the host to send documents to
     */
    void setHostname(String hostname);

    /**
     * Send the document and return the reply
     * 
     * @param document
     *            the &lt;netapp&gt; document
     * @return the reply document
     * @throws IOException
     */
    String invoke(String document) throws IOException;
}
