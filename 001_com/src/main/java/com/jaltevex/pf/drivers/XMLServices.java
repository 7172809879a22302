/*
 * Parses an XML document with JDOM and keeps the document and its root element, then writes it
 * back as compact or indented bytes. The document comes either from a stream or from bytes decoded
 * as UTF-8. Both constructors turn off external entities and external DTD loading before parsing.
 * isXML is a static check on raw bytes that builds no parser.
 */
package com.jaltevex.pf.drivers;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLServices {

	private Element eRoot;
	private Document doc;

	public XMLServices(InputStream in) throws IOException {
		SAXBuilder sax = new SAXBuilder(false);
		// never resolve external entities or DTDs
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try { doc = sax.build(in); }
		catch (JDOMException ex) { throw new IOException(ex.getMessage()); }
		eRoot = doc.getRootElement();
	}
	
	public XMLServices(byte[] xml) throws IOException, JDOMException {
		String s = null;
		try { s = new String(xml,"UTF-8"); }
		catch (Exception ex) { s = new String(xml); }
		Reader reader = new StringReader(s);
		SAXBuilder sax = new SAXBuilder(false);
		// never resolve external entities or DTDs
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		doc = sax.build(reader);
		eRoot = doc.getRootElement();
	}

	public byte[] getCompact() {
		XMLOutputter xo = new XMLOutputter();
		xo.setFormat(Format.getCompactFormat());
		// The string is encoded with the platform default charset, unlike getFormatted, which
		// encodes as UTF-8.
		return xo.outputString(doc).trim().getBytes();
	}
	
	public byte[] getFormatted() {
		XMLOutputter xo = new XMLOutputter();
		// Pretty format indents the output, and TRIM strips surrounding whitespace from text, so
		// text content can change.
		xo.setFormat(Format.getPrettyFormat().setEncoding("UTF-8").setTextMode(Format.TextMode.TRIM));
		String text = xo.outputString(doc).trim(); byte[] bytes = null;
		try { bytes = text.getBytes("UTF-8"); }
		catch (Exception ex){ bytes = text.getBytes(); }
		return bytes;
	}
	
	public Element getRootElement() { return eRoot; }
	
	public Element getChildElement(Element elem, String name) { return elem.getChild(name); }
	
	public String getAttribute(Element elem, String name) { return elem.getAttributeValue(name); }
	
	public String getText(Element elem) { return elem.getText(); }
	
	public static boolean isXML(byte[] data) {
		boolean isXML = false;
		// Needs more than five bytes, so data holding only the five marker bytes counts as not
		// XML.
		if(data != null && data.length > 5) {
			final String fixed = "<?xml"; // if xml, must start with that
			byte[] sample = new byte[fixed.length()];
			System.arraycopy(data, 0, sample, 0, sample.length);
			try {
				String decoded = new String(sample);
				if(decoded.startsWith(fixed)) isXML=true; else {
					// Only reached when the default charset did not match; any exception here
					// leaves the answer false.
					decoded = new String(sample,"Cp037"); // try as EBCDIC
					if(decoded.startsWith(fixed)) isXML=true;
				}
			} catch (Exception ex) { }
		}
		return isXML;
	}
	
}
