package com.calrolin.bdarenaconnector.ghostover.vast;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM look-ups for the VAST parser. A null node is allowed everywhere: the list getters then
 * answer an empty list, never null, and the single-node getters null.
 */
class XmlUtils {

    static boolean nodeExists(Document doc, String name) {
        return doc.getElementsByTagName(name).getLength() > 0;
    }

    /**
     * The text of every element of that name in the document, in document order.
     */
    static List<String> getStringDataAsList(Document doc, String name) {
        List<String> result = new ArrayList<String>();
        NodeList nodes = doc.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(getNodeValue(nodes.item(i)));
        }
        return result;
    }

    static List<Node> getMatchingChildNodes(Node node, String name) {
        List<Node> result = new ArrayList<Node>();
        if (node != null) {
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
                    result.add(child);
                }
            }
        }
        return result;
    }

    static Node getFirstMatchingChildNode(Node node, String name) {
        List<Node> children = getMatchingChildNodes(node, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * The first child of that name whose attribute holds one of the given values.
     */
    static Node getFirstMatchingChildNode(Node node, String name, String attribute, List<String> values) {
        for (Node child : getMatchingChildNodes(node, name)) {
            if (nodeMatchesAttributeFilter(child, attribute, values)) {
                return child;
            }
        }
        return null;
    }

    static boolean nodeMatchesAttributeFilter(Node node, String attribute, List<String> values) {
        String value = getAttributeValue(node, attribute);
        return value != null && values.contains(value);
    }

    /**
     * The node's text, trimmed, or null for a null node.
     */
    static String getNodeValue(Node node) {
        return node == null ? null : node.getTextContent().trim();
    }

    static String getAttributeValue(Node node, String attribute) {
        if (!(node instanceof Element) || !((Element) node).hasAttribute(attribute)) {
            return null;
        }
        return ((Element) node).getAttribute(attribute);
    }

    /**
     * The attribute as a whole number, 0 when it is missing or not a number.
     */
    static int getAttributeValueAsInt(Node node, String attribute) {
        try {
            return Integer.parseInt(getAttributeValue(node, attribute).trim());
        }
        catch (RuntimeException ex) {
            return 0;
        }
    }
}
