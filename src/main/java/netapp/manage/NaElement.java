package netapp.manage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of an ONTAPI document: a name, attributes, and either text or
 * child elements. An API call is built as an NaElement and its results come
 * back as one.
 */
public class NaElement {

    private String _name;

    private String _content;

    private Map _attrs;

    private List _children;

    /**
     * Create a new element
     * 
     * @param name
     *            the name of the element
     */
    public NaElement(String name) {
        _name = name;
        _content = null;
        _attrs = new LinkedHashMap();
        _children = new ArrayList();
    }

    /**
     * Create a new element holding text
     * 
     * @param name
     *            the name of the element
     * @param content
     *            its text
     */
    public NaElement(String name, String content) {
        this(name);
        _content = content;
    }

    /**
     * @return the name of the element
     */
    public String getName() {
        return _name;
    }

    /**
     * @return the text of the element, or null if it has none
     */
    public String getContent() {
        return _content;
    }

    /**
     * @param content
     *            the new text of the element
     */
    public void setContent(String content) {
        _content = content;
    }

    /**
     * Add an attribute, replacing one of the same name
     * 
     * @param name
     *            the name of the attribute
     * @param value
     *            its value
     */
    public void addAttr(String name, String value) {
        _attrs.put(name, value);
    }

    /**
     * @param name
     *            the name of the attribute
     * @return its value, or null if the element has none of that name
     */
    public String getAttr(String name) {
        return (String) _attrs.get(name);
    }

    /**
     * @param child
     *            the element to add as the last child
     */
    public void addChildElem(NaElement child) {
        _children.add(child);
    }

    /**
     * Add a child element holding text
     * 
     * @param name
     *            the name of the child
     * @param content
     *            its text
     */
    public void addNewChild(String name, String content) {
        addChildElem(new NaElement(name, content));
    }

    /**
     * @return the list of child elements
     */
    public List getChildren() {
        return _children;
    }

    /**
     * @param name
     *            the name of a child element
     * @return the first child of that name, or null if there is none
     */
    public NaElement getChildByName(String name) {
        for (Iterator it = _children.iterator(); it.hasNext();) {
            NaElement child = (NaElement) it.next();
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * @param name
     *            the name of a child element
     * @return the text of the first child of that name, or null
     */
    public String getChildContent(String name) {
        NaElement child = getChildByName(name);
        return (null == child) ? null : child.getContent();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Return the element as XML, with text and attribute values escaped
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("<" + _name);
        for (Iterator it = _attrs.entrySet().iterator(); it.hasNext();) {
            Map.Entry attr = (Map.Entry) it.next();
            sb.append(" " + attr.getKey() + "=\""
                    + escape((String) attr.getValue()) + "\"");
        }
        sb.append(">");
        if (null != _content) {
            sb.append(escape(_content));
        }
        for (Iterator it = _children.iterator(); it.hasNext();) {
            sb.append(it.next());
        }
        sb.append("</" + _name + ">");
        return sb.toString();
    }
}
