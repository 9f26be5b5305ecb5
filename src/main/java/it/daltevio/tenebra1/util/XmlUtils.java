package it.daltevio.tenebra1.util;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Utility functions for xml (w3c) documents
 */
public class XmlUtils {

    /**
     * Costruisce un elemento xml con attributi escapati
     *
     * @param name il nome dell'elemento da costruire
     * @param innerText 'contained text' se viene inizializzato a non-null e non vuoto costruisce un elemento avente la struttura <name>text</name>, in tutti gli altri casi a <name/>
     * @param attributes HashMap da cui prende left values e rigth values degli attributi
     * @return l'elemento come stringa
     */
    public static String buildElement(String name, String innerText, Map<String, String> attributes) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<" + name);

        // Attributes follow the map's iteration order. Every value must be non-null. Attribute
        // names and the element name are written as given, without escaping.
        if(attributes != null) {
            for(String attributeName : attributes.keySet()) {
                String value = attributes.get(attributeName);

                // Build properly escaped XML; '&' goes first so the other entities are not escaped twice
                value = value.replace("&", "&amp;");
                value = value.replace("\"", "&quot;");
                value = value.replace("<", "&lt;");
                value = value.replace(">", "&gt;");

                buffer.append(" " + attributeName + "=\"" + value + "\"");
            }
        }

        if(innerText != null && !innerText.equals("")) {
            // inner text is appended as is, without escaping
            buffer.append(">" + innerText + "</" + name + ">");
        } else {
            buffer.append("/>");
        }
        return buffer.toString();
    }

    public static NodeList getElementsByTag(Element element, String tagName) {
        return element.getElementsByTagName(tagName);
    }

    /**
     * Returns null on any parse error; the stack trace is printed, not thrown. If the parser
     * rejects the feature settings, parsing goes on with its defaults.
     */
    public static Document parseXml(String simpleString) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Refuse external entities where the parser supports it
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
        }
        DocumentBuilder db;
        Document document;
        try {
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(simpleString));
            document = db.parse(is);
        } catch (Exception e) {
            e.printStackTrace();
            document = null;
        }

        return document;
    }

    public static String getAttributeOrNull(Element element, String attribute) {
        if (!element.hasAttribute(attribute)) {
            // the attribute does not exist: return null
            return null;
        }

        // an attribute that is present with no value gives ""
        return element.getAttribute(attribute);
    }

    public static String getAttributeOrDefault(Element element, String attribute, String defaultValue) {
        if (!element.hasAttribute(attribute)) {
            // the attribute does not exist
            return defaultValue;
        }

        // an attribute that is present with no value gives ""
        return element.getAttribute(attribute);
    }

    /***
     * ritorna il primo discendente dell'elemento con tag: tagName
     */
    public static Element getFirstChildByTag(Element element, String tagName) {
        Element childWithRightTagName = null;

        try {
            // item(0) is null when nothing matches, so the result is null. "First" means first in
            // document order among all descendants, not only direct children.
            childWithRightTagName = (Element) element.getElementsByTagName(tagName).item(0);
        } catch (Exception e) {
            // no children with that tagName
        }
        return childWithRightTagName;
    }

    /***
     * Trova e ritorna il primo elemento con valore contenuto in attributeValue su attributeName e con tag tagName
     */
    public static Element findElementByAttribute(Element startingNode, String tagName, String attributeName, String attributeValue) {
        Element current = null;
        // Searches for descendants matching tagName
        NodeList nodes = startingNode.getElementsByTagName(tagName);
        // Descendants are scanned in document order. Elements without the attribute are skipped,
        // so a null attributeValue never matches. The comparison is exact and case-sensitive.
        for (int i = 0; i < nodes.getLength(); i++) {
            current = (Element) nodes.item(i);
            String cvalue = getAttributeOrNull(current, attributeName);
            if (cvalue == null) {
                continue;
            }
            if (cvalue.equals(attributeValue)) {
                return current;
            }
        }
        return null;
    }

    /***
     * Parsa l'xml
     * @return l'elemento root
     */
    public static Element parseRootElement(String simpleString) {
        // The input must parse. parseXml gives null on failure, and dereferencing that throws
        // here.
        return parseXml(simpleString).getDocumentElement();
    }
}
