package com.melnodor.sb.adapter.common;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

import java.io.StringReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the stream-processing server's XML-to-tuple converter. The root element fills the
 * tuple field of its name. Inside an element, each field of the schema takes the attribute of that
 * name or the child element(s) of that name: a list field every such child in document order, a
 * tuple field recursively, a simple field its text parsed by the field's type. Names match without
 * their namespace prefix. An absent value, or one that reads as the null value, is null.
 */
public class XMLTupleConverter {
    private final String timestampFormat;
    private final String nullValue;
    private final String namespaceSeparator;

    /**
     * Only the timestamp format, the null value and the namespace separator are used; the logger
     * and the other settings make no difference to the XML that the decision table loaders read.
     */
    public XMLTupleConverter(Logger logger, String timestampFormat, boolean option3, boolean option4,
            String nullValue, boolean option6, String namespaceSeparator, Object option8, Object option9,
            boolean option10, Object option11, Object option12) {
        this.timestampFormat = timestampFormat;
        this.nullValue = nullValue;
        this.namespaceSeparator = namespaceSeparator;
    }

    public void populateTuple(String xml, Tuple tuple, Operator operator, int port) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        String rootName = localName(root);
        tuple.setField(rootName, valueOf(root, tuple.getSchema().getField(rootName).getCompleteDataType()));
    }

    private Object valueOf(Node node, CompleteDataType type) throws Exception {
        if (type.getDataType() == DataType.TUPLE) {
            return toTuple((Element) node, type.getSchema());
        }
        String text = node.getTextContent();
        if (text.equals(nullValue)) {
            return null;
        }
        switch (type.getDataType()) {
            case INT:
                return Integer.valueOf(text.trim());
            case LONG:
                return Long.valueOf(text.trim());
            case DOUBLE:
                return Double.valueOf(text.trim());
            case BOOL:
                return Boolean.valueOf(text.trim());
            case TIMESTAMP:
                return new Timestamp(new SimpleDateFormat(timestampFormat).parse(text.trim()).getTime());
            default:
                return text;
        }
    }

    private Tuple toTuple(Element element, Schema schema) throws Exception {
        Tuple tuple = schema.createTuple();
        for (Schema.Field field : schema.getFields()) {
            List<Node> nodes = namedNodes(element, field.getName());
            if (nodes.isEmpty()) {
                continue;
            }
            CompleteDataType type = field.getCompleteDataType();
            if (type.getDataType() == DataType.LIST) {
                List<Object> list = new ArrayList<>();
                for (Node node : nodes) {
                    list.add(valueOf(node, type.getElementType()));
                }
                tuple.setField(field.getName(), list);
            } else {
                tuple.setField(field.getName(), valueOf(nodes.get(0), type));
            }
        }
        return tuple;
    }

    /**
     * The attribute of the given name if the element has one, else its child elements of that name.
     */
    private List<Node> namedNodes(Element element, String name) {
        List<Node> nodes = new ArrayList<>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            if (localName(attributes.item(i)).equals(name)) {
                nodes.add(attributes.item(i));
                return nodes;
            }
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && localName(child).equals(name)) {
                nodes.add(child);
            }
        }
        return nodes;
    }

    private String localName(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(namespaceSeparator) + 1);
    }
}
