package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a node tree from markup, creating a component
 * for each element and setting its attributes.
 */
public class XmlParser extends DefaultHandler implements DocumentLoader
{
	private SAXParserFactory parserFactory = null;
	private SAXParser parser = null;
	private final Stack elementStack;
	private NodeList currentContainer;
	private NodeList rootNode;
	private boolean hasRoot;
	private final NodeCollection discardNode = new NodeCollection(null);
	private AppController context;
	/** The text since the last tag, which the parser may deliver in several pieces, and its node. */
	private final StringBuffer text = new StringBuffer();
	private TextNode textNode;
	
	/**
	 * Constructor sets initial value of parser;
	 */
	public XmlParser() throws ParserConfigurationException, SAXException {
		parserFactory = SAXParserFactory.newInstance();
		// external entities are never resolved
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser = parserFactory.newSAXParser();
		elementStack = new Stack();
	}
	
	/**
	 * Parses the given InputStream and returns the root node read from it.
	 */
	public final synchronized NodeList parse(InputStream stream) {
		// The parser is reused, so state left over from an earlier or failed parse is cleared
		// first; the method is synchronized for the same reason.
		elementStack.removeAllElements();
		currentContainer = null;
		hasRoot = false;
		rootNode = null;
		textNode = null;
		try {
			parser.parse(stream, this);
		} catch (SAXException e) {
			rootNode = null;
			currentContainer = null;
			// A SAX error leaves no partial tree; it is reported as an ErrorException.
			throw new ErrorException(new ErrorInfo(
					new StringBuffer().append("Error parsing xml ").append(e.getMessage()).toString(),
					"", 4));
		} catch (IOException e) {
			// An IO error is only printed, so the method may return null or a partial root.
			e.printStackTrace();
		}
		// References are cleared before returning so the parser keeps no hold on the returned
		// tree.
		NodeList currentRoot = rootNode;
		rootNode = null;
		currentContainer = null;
		return currentRoot;
	}
	
	/**
	 * Adds non-blank character data, trimmed, as a TextNode to the current container. Pieces of
	 * one text between two tags go into the same node.
	 */
	public void characters(char[] chars, int start, int length)
			throws SAXException {
		String str;
		if (textNode == null) {
			text.setLength(0);
		}
		text.append(chars, start, length);
		// Text that is only whitespace is dropped, and the rest is stored trimmed at both ends.
		if ((str = text.toString()).trim().length() > 0) {
			if (textNode != null) {
				textNode.text = str.trim();
				return;
			}
			TextNode n = textNode = new TextNode(str.trim(), context);
			if (currentContainer != null) {
				currentContainer.addNode(n);
			}
		}
	}

	/**
	 * No-op; end of document.
	 */
	public void endDocument() throws SAXException {
		// no-op
	}

	/**
	 * Pops the finished element; when the root element closes it becomes the parse result.
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		textNode = null;
		elementStack.pop();
		if (elementStack.size() > 0) {
			currentContainer = (NodeList)elementStack.peek();
		} else {
			// this was the root element; we should be done, and able to abandon
			// our parsing stack model.
			rootNode = currentContainer;
			currentContainer = null;
		}
	}
	/**
	 * No-op; parse errors are ignored.
	 */
	public void error(SAXParseException e) throws SAXException {
		// no-op
	}

	/**
	 * No-op; ignore whitespace.
	 */
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		// no-op
	}

	/**
	 * No-op; begin document.
	 */
	public void startDocument() throws SAXException {
		// no-op
	}
	
	/**
	 * Creates the component for the element, sets its attributes and
	 * adds it to the current container.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		textNode = null;
		// hasRoot tells the factory whether a non-UI, non-Channel root has already been seen.
		Widget w = ComponentFactory.create("system.skml", qName, hasRoot, context);
		if (elementStack.size() == 0 && !(w instanceof UiComponent) && !(w instanceof Channel)) {
			hasRoot = true;
		}
		w.setProperty("nodeName", new ScriptValue(qName));
		for(int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getQName(i);
			String value = attributes.getValue(name);
			if ("text".equals(name)) {
				// Only the text attribute has its Java-style escapes unescaped.
				value = StringEscapes.unescapeJava(value);
			}
			w.setProperty(name, new ScriptValue(value));
		}
		Widget n;
		// For a Channel, getNode returns the channel and locks it, so later setProperty calls
		// are ignored.
		if ((n = w.getNode()) != null) {
			if (currentContainer != null) {
				currentContainer.addNode(n);
			}
			if (n instanceof NodeList) {
				currentContainer = (NodeList)n;
				elementStack.push(n);
			} else {
				// node cannot hold children; they go to the discard node
				currentContainer = discardNode;
				// Something is always pushed so that every endElement has a matching pop.
				elementStack.push(discardNode);
			}
		} else {
			// no node was built; children go to the discard node
			currentContainer = discardNode;
			elementStack.push(discardNode);
		}
	}
	
	/**
	 * Sets the AppController context for the parser.
	 * @param context the context to set
	 */
	public final void setContext(AppController context) {
		this.context = context;
	}
}
