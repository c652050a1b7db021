package netapp.manage;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML document into a tree of NaElement.
 */
public class NaParser {

    /**
     * Parse a document into a tree. Whitespace between child elements is not
     * kept as text.
     * 
     * @param reader
     *            the document
     * @return the root element
     * @throws IOException
     * @throws SAXException
     *             if the document is not well-formed XML
     */
    public static NaElement parseTree(Reader reader) throws IOException,
            SAXException {
        // Open elements, innermost last. The one-element array lets the anonymous handler set the
        // root.
        final List stack = new ArrayList();
        final NaElement[] root = new NaElement[1];
        final StringBuffer text = new StringBuffer();

        DefaultHandler handler = new DefaultHandler() {
            public void startElement(String uri, String localName,
                    String qName, Attributes attrs) {
                // The factory is not namespace-aware, so qName is the name as written, prefix
                // included, and an xmlns declaration arrives as an ordinary attribute.
                NaElement e = new NaElement(qName);
                for (int i = 0; i < attrs.getLength(); i++) {
                    e.addAttr(attrs.getQName(i), attrs.getValue(i));
                }
                if (stack.isEmpty()) {
                    root[0] = e;
                } else {
                    ((NaElement) stack.get(stack.size() - 1)).addChildElem(e);
                }
                stack.add(e);
                // Text before a child, such as indenting whitespace, is dropped here, so only a
                // leaf's own text reaches endElement.
                text.setLength(0);
            }

            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }

            public void endElement(String uri, String localName, String qName) {
                NaElement e = (NaElement) stack.remove(stack.size() - 1);
                // Only a leaf gets content. An element with children keeps none, and an empty leaf
                // such as <c/> gets "" rather than null.
                if (e.getChildren().isEmpty()) {
                    e.setContent(text.toString());
                }
                text.setLength(0);
            }
        };

        try {
            // Read no external DTD or entity that a document names
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            factory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
            factory.setFeature("http://apache.org/xml/features/"
                    + "nonvalidating/load-external-dtd", false);
            // Without these settings, a DOCTYPE naming a file such as /etc/netapp_filer.dtd would
            // be fetched, and the parse would fail where that file is absent.
            factory.newSAXParser().parse(new InputSource(reader), handler);
        } catch (ParserConfigurationException e) {
            throw new NaError("No XML parser", e);
        }
        return root[0];
    }
}
