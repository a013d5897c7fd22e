package kd.taxc.tdm.common.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML 转 Map/List
 */
public class XmlUtil {

    /**
     * Each child of the root element is one record: a single record gives its value, several
     * give a List. An element with child elements becomes a Map of child name to value, or a List
     * of the children's values when it has the attribute list="true" (also with one or no
     * child); any other element gives its trimmed text. For example
     * {@code <bgds><bgd><billno>A1</billno><entryentity list="true"><row><hscode>84713000</hscode></row></entryentity></bgd></bgds>}
     * gives {billno=A1, entryentity=[{hscode=84713000}]}.
     */
    public static Object parseXmlString(String xml) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid xml: " + e.getMessage(), e);
        }
        List<Object> records = childValues(root);
        return records.size() == 1 ? records.get(0) : records;
    }

    private static Object value(Element element) {
        if ("true".equals(element.getAttribute("list"))) {
            return childValues(element);
        }
        List<Element> children = children(element);
        if (children.isEmpty()) {
            return element.getTextContent().trim();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Element child : children) {
            map.put(child.getTagName(), value(child));
        }
        return map;
    }

    private static List<Object> childValues(Element element) {
        List<Object> values = new ArrayList<>();
        for (Element child : children(element)) {
            values.add(value(child));
        }
        return values;
    }

    private static List<Element> children(Element element) {
        List<Element> children = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                children.add((Element) nodes.item(i));
            }
        }
        return children;
    }
}
