/*
 * Stand-in for the ksoap2 SOAP client library, which no package registry here serves:
 * only the members that response.java calls (see README.md).
 * Writes the request as a SOAP 1.1 envelope and reads the reply with the JDK's XML parser.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope
{
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** .NET services want the parameters in the method's namespace. */
	public boolean dotNet;
	public Object bodyOut, bodyIn;

	public SoapSerializationEnvelope(int version)
	{
	}

	public void setOutputSoapObject(SoapObject soapObject)
	{
		bodyOut = soapObject;
	}

	/** The first child of the reply's response element. */
	public Object getResponse()
	{
		// Always property 0 here; ksoap2 returns null for none and a Vector for several.
		return ((SoapObject) bodyIn).getProperty(0);
	}

	public String toXml()
	{
		SoapObject request = (SoapObject) bodyOut;
		String method = (dotNet ? "" : "n0:") + request.name;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>");
		xml.append('<').append(method).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(request.namespace)).append("\">");
		for (int i = 0; i < request.getPropertyCount(); i++)
		{
			String name = request.names.get(i);
			xml.append('<').append(name).append('>').append(escape(String.valueOf(request.values.get(i)))).append("</").append(name).append('>');
		}
		return xml.append("</").append(method).append("></soap:Body></soap:Envelope>").toString();
	}

	/** Reads a reply into bodyIn; a SOAP fault throws with its faultstring. */
	public void parse(InputStream in) throws IOException
	{
		Element envelope;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new IOException("Unreadable SOAP reply: " + e.getMessage(), e);
		}
		List<Element> body = new ArrayList<Element>();
		for (Element e : elements(envelope))
		{
			if (e.getLocalName().equals("Body"))
			{
				body = elements(e);
			}
		}
		if (body.isEmpty())
		{
			throw new IOException("SOAP reply without a body");
		}
		Element reply = body.get(0);
		if (reply.getLocalName().equals("Fault") && ENV.equals(reply.getNamespaceURI()))
		{
			// ksoap2 instead keeps the fault in bodyIn for getResponse to throw.
			throw new IOException(reply.getElementsByTagName("faultstring").item(0).getTextContent());
		}
		bodyIn = read(reply);
	}

	/** An element with child elements becomes a SoapObject, a leaf its text. */
	private static Object read(Element element)
	{
		List<Element> children = elements(element);
		if (children.isEmpty())
		{
			// ksoap2 gives a SoapPrimitive for a leaf, not a String.
			return element.getTextContent();
		}
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Element child : children)
		{
			object.addProperty(child.getLocalName(), read(child));
		}
		return object;
	}

	private static List<Element> elements(Node parent)
	{
		List<Element> found = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element)
			{
				found.add((Element) node);
			}
		}
		return found;
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
