/*
 * Wraps a DOM Element with typed attribute setters and getters that store every value as a string.
 * Booleans are stored as "true"/"false", numbers through String.valueOf, colors as eight hex
 * digits in RRGGBBAA order, and 3- or 2-tuples as child elements carrying x, y and z attributes.
 * New elements come from one static Document, so setDocument must be called before either creating
 * constructor; wrapping an existing Element needs no document. The getters parse the strings back.
 * A missing attribute yields null from getAttribute, which makes the numeric parsers throw, except
 * getIntAttribute with a default and getBooleanAttribute, which returns false.
 */
package star.scenefile;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A wrapper for the <element> class, which is used within the <Document> class.
 * 
 */
public class SVElement {
	private static final String TRUE_STR = "true";
	private static final String FALSE_STR = "false";

	private static final String XML_ATTRIB_X = "x";
	private static final String XML_ATTRIB_Y = "y";
	private static final String XML_ATTRIB_Z = "z";

	/**
	 * Shared by every instance and null until setDocument runs, so the two creating constructors
	 * throw NullPointerException before then.
	 */
	private static Document _doc = null;

	private Element _e;

	public static void setDocument(Document d) {
		_doc = d;
	}

	public SVElement() {
		_e = _doc.createElement("");
	}

	public SVElement(String name) {
		_e = _doc.createElement(name);
	}

	public SVElement(Element e) {
		_e = e;
	}

	public Element getElement() {
		return _e;
	}

	public String getName() {
		return _e.getTagName();
	}

	public void setAttribute(String name, boolean val) throws Exception {
		_e.setAttribute(name, val ? TRUE_STR : FALSE_STR);
	}

	public void setAttribute(String name, int val) throws Exception {
		_e.setAttribute(name, String.valueOf(val));
	}

	public void setAttribute(String name, double val) throws Exception {
		// String.valueOf gives text such as "0.5" or "1.0E-5", which Double.parseDouble reads back
		// to the same value.
		_e.setAttribute(name, String.valueOf(val));
	}

	public void setAttribute(String name, String val) throws Exception {
		_e.setAttribute(name, val);
	}

	public void setAttribute(String name, Color c) throws Exception {
		_e.setAttribute(name, colorString(c));
	}

	/**
	 * The tuple needs at least three entries; for example, {1, 2, 3} becomes a child named name
	 * with x="1.0", y="2.0" and z="3.0".
	 */
	public void setTupleAttribute(String name, double[] tuple) throws Exception {
		SVElement child = new SVElement(name);
		child.setAttribute(XML_ATTRIB_X, tuple[0]);
		child.setAttribute(XML_ATTRIB_Y, tuple[1]);
		child.setAttribute(XML_ATTRIB_Z, tuple[2]);
		_e.appendChild(child.getElement());
	}

	public void set2TupleAttribute(String name, double[] tuple)
			throws Exception {
		SVElement child = new SVElement(name);
		child.setAttribute(XML_ATTRIB_X, tuple[0]);
		child.setAttribute(XML_ATTRIB_Y, tuple[1]);
		_e.appendChild(child.getElement());
	}

	/**
	 * The rgb entries and a are taken on a 0 to 1 scale; each is multiplied by 255 and truncated,
	 * so 0.5 becomes 127 (7f), and the four bytes are packed with red in the highest byte.
	 */
	public void setColorAttribute(String name, double[] rgb, double a)
			throws Exception {
		int color = 0;
		color |= ((int) (rgb[0] * 255)) << 24;
		color |= ((int) (rgb[1] * 255)) << 16;
		color |= ((int) (rgb[2] * 255)) << 8;
		color |= ((int) (a * 255));
		_e.setAttribute(name, colorString(color));
	}

	public boolean getBooleanAttribute(String name) {
		String val = getAttribute(name);
		// Only the exact lowercase text "true" counts; a missing attribute, "TRUE" or "1" all give
		// false.
		if (val != null && val.compareTo(TRUE_STR) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reports a missing attribute as null, which the defaulting and tuple getters depend on.
	 */
	protected String getAttribute(String name) {
		if (!_e.hasAttribute(name)) {
			return null;
		}
		return _e.getAttribute(name);
	}

	public int getIntAttribute(String name) {
		return Integer.parseInt(getAttribute(name));
	}

	/**
	 * The default applies only when the attribute is absent; a present but non-numeric value still
	 * throws NumberFormatException.
	 */
	public int getIntAttribute(String name, int defaultVal) {
		String attr = getAttribute(name);
		if (attr == null) {
			return defaultVal;
		}
		return Integer.parseInt(attr);
	}

	public float getFloatAttribute(String name) {
		return Float.parseFloat(getAttribute(name));
	}

	public double getDoubleAttribute(String name) {
		return Double.parseDouble(getAttribute(name));
	}

	public String getStringAttribute(String name) {
		return getAttribute(name);
	}

	public Color getColorAttribute(String name) {
		return getColor(getAttribute(name));
	}

	/**
	 * Unlike the scalar getters, this returns null when the child is absent, but a child lacking
	 * x, y or z still throws.
	 */
	public double[] getTupleAttribute(String name) {
		SVElement child = getChild(name);
		if (child == null) {
			return null;
		}
		double[] tuple = new double[3];
		tuple[0] = child.getDoubleAttribute(XML_ATTRIB_X);
		tuple[1] = child.getDoubleAttribute(XML_ATTRIB_Y);
		tuple[2] = child.getDoubleAttribute(XML_ATTRIB_Z);
		return tuple;
	}

	public double[] get2TupleAttribute(String name) {
		SVElement child = getChild(name);
		if (child == null) {
			return null;
		}
		double[] tuple = new double[2];
		tuple[0] = child.getDoubleAttribute(XML_ATTRIB_X);
		tuple[1] = child.getDoubleAttribute(XML_ATTRIB_Y);
		return tuple;
	}

	public void addContent(SVElement e) throws Exception {
		_e.appendChild(e.getElement());
	}

	/**
	 * Looks only at direct children and returns the first element with that tag; text and other
	 * node kinds are skipped.
	 */
	public SVElement getChild(String name) {
		NodeList nodes = _e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				if (((Element) nodes.item(i)).getTagName().equals(name)) {
					return new SVElement((Element) nodes.item(i));
				}
			}
		}
		return null;
	}

	/**
	 * Builds a new list of child elements in document order; changing the list does not change the
	 * DOM.
	 */
	public List<SVElement> getChildren() {
		Vector<SVElement> children = new Vector<SVElement>();
		NodeList nodes = _e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				children.add(new SVElement((Element) nodes.item(i)));
			}
		}
		return children;
	}

	public void setText(String text) throws Exception {
		_e.setTextContent(text);
	}

	public String getText() throws Exception {
		return _e.getTextContent();
	}

	/**
	 * Alpha is included, so opaque red gives "ff0000ff" and opaque white gives "ffffffff".
	 */
	public static String colorString(Color c) {
		int color = 0;
		color |= c.getRed() << 24;
		color |= c.getGreen() << 16;
		color |= c.getBlue() << 8;
		color |= c.getAlpha();
		return colorString(color);
	}

	private static String colorString(int rgba) {
		// Locale.US keeps the digits ASCII, and %08x prints the int as unsigned and zero-padded,
		// so a red value of 128 or more, which makes the int negative, still gives eight digits.
		return String.format(Locale.US, "%08x", rgba);
	}

	/**
	 * Expects at least eight hex characters in RRGGBBAA order, the inverse of colorString; a null
	 * or shorter string throws.
	 */
	public static Color getColor(String colorStr) {
		int r = Integer.parseInt(colorStr.substring(0, 2), 16);
		int g = Integer.parseInt(colorStr.substring(2, 4), 16);
		int b = Integer.parseInt(colorStr.substring(4, 6), 16);
		int a = Integer.parseInt(colorStr.substring(6, 8), 16);
		return new Color(r, g, b, a);
	}
}
