package com.fenlerel.font;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Some helper methods for parsing of fonts.xml files.
 */
class FontXmlParser {
    private FontXmlParser() { }

    /**
     * Get content of the XML TEXT nodes which are children of
     * <code>node</code>.
     * @param node Node whose children are examined.
     * @return Concatenated content of the text children of <code>node</code>,
     *         or an empty string.
     */
    public static String getText(Node node) {
        // A single text child is returned as it is, without building a new string.
        assert node != null;
        String result = "";
        StringBuilder accumulator = null;
        try {
            for (Node child = node.getFirstChild(); child != null; child =
                child.getNextSibling()) {
                if (child.getNodeType() == Node.TEXT_NODE) {
                    String text = child.getNodeValue();
                    if (text != null && 0 < text.length()) {
                        if (accumulator != null) {
                            accumulator.append(text);
                        }
                        else if (result.length() == 0) {
                            result = text;
                        }
                        else {
                            // A second non-empty text child starts the accumulator, and every
                            // later one is appended to it.
                            accumulator = new StringBuilder(result);
                            accumulator.append(text);
                        }
                    }
                }
            }
        }
        catch (IndexOutOfBoundsException e) {
            // If there are no more child nodes then
            // result should be "" or collected text.
        }
        if (accumulator != null) {
            result = accumulator.toString();
        }
        return result;
    }

    /**
     * Finds child node with the given name.
     * @param node Base node
     * @param name Children name
     * @return null if found no nodes with the same name, or the first child
     *         element with that name.
     */
    public static Node findChild(Node node, String name) {
        // Searches direct children only, not deeper descendants.
        assert node != null;
        try {
            for (Node child = node.getFirstChild(); child != null; child =
                child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    if (name.equals(child.getNodeName())) {
                        return child;
                    }
                }
            }
        }
        catch (IndexOutOfBoundsException e) {
            // If there are no more child nodes then
            // result should be null
        }
        return null;
    }

    /**
     * Returns null when there is no fileset child. Otherwise it returns a family that may be empty
     * if none of its files could be read.
     */
    public static FontFamily parseFamily(Node familyNode) {
        assert familyNode != null;
        assert "family".equals(familyNode.getNodeName());
        Node fileset = findChild(familyNode, "fileset");
        FontFamily result = null;
        if (fileset != null) {
            result = new FontFamily();
            try {
                Node node = fileset.getFirstChild();
                for (; node != null; node = node.getNextSibling()) {
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        if ("file".equals(node.getNodeName())) {
                            // The text is appended to fontDirectory without trimming, so
                            // surrounding whitespace becomes part of the path.
                            String textFieldValue = getText(node);
                            result.addFontPath(FontUtils.fontDirectory +
                                textFieldValue);
                        }
                    }
                }
            }
            catch (IndexOutOfBoundsException e) {}
        }
        return result;
    }

    /**
     * Gets helper ordering information for <code>familyNode</code>.
     * @param familyNode
     * @return order attributes value or -1 if it is unable to find or parse
     *         order attribute.
     */
    public static int getOrder(Node familyNode) {
        assert familyNode != null;
        assert "family".equals(familyNode.getNodeName());
        // For a missing attribute, getAttribute gives an empty string, which falls through to -1.
        String orderString = ((Element) familyNode).getAttribute("order");
        int order = -1;
        if (orderString != null && 0 < orderString.length()) {
            try {
                order = Integer.parseInt(orderString);
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return order;
    }

    public static Node parseFile(String path) throws IOException,
        ParserConfigurationException, SAXException {
        DocumentBuilderFactory documentBuilderFactory =
            DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory
            .newDocumentBuilder();
        Document document = documentBuilder.parse(new File(path));
        Node result = document.getDocumentElement();
        // The root element must be "familyset"; any other document is rejected with IOException.
        if (result == null || !"familyset".equals(result.getNodeName())) {
            throw new IOException();
        }
        return result;
    }

}
