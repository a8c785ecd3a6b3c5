package com.fenlerel.font;

import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * FontFinder over the fallback families the system lists in its fonts xml file, searched in the
 * file's order (families with an order attribute first, by that order).
 */
class SystemFontFinder extends FontFinder {
    private static final String fallbackFontsXml = "/system/etc/fallback_fonts.xml";

    private final List<FontFamily> families = new ArrayList<FontFamily>();

    SystemFontFinder() throws Exception {
        Node root = FontXmlParser.parseFile(fallbackFontsXml);
        final List<Node> familyNodes = new ArrayList<Node>();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && "family".equals(node.getNodeName())) {
                familyNodes.add(node);
            }
        }
        // families without an order attribute keep their place after the ordered ones
        Collections.sort(familyNodes, new Comparator<Node>() {
            @Override
            public int compare(Node a, Node b) {
                int orderA = FontXmlParser.getOrder(a);
                int orderB = FontXmlParser.getOrder(b);
                if (orderA == -1) {
                    orderA = Integer.MAX_VALUE;
                }
                if (orderB == -1) {
                    orderB = Integer.MAX_VALUE;
                }
                return orderA < orderB ? -1 : (orderA == orderB ? 0 : 1);
            }
        });
        for (Node node : familyNodes) {
            FontFamily family = FontXmlParser.parseFamily(node);
            if (family != null && !family.isEmpty()) {
                families.add(family);
            }
        }
    }

    @Override
    protected int mapKey(int codepoint, int style) {
        return (codepoint << 2) | (style & 3);
    }

    @Override
    protected String findFont(int codepoint, int style) {
        for (FontFamily family : families) {
            String font = family.getPath(style & 3);
            if (font != null && supportsChar(codepoint, font)) {
                return font;
            }
        }
        return null;
    }

}
