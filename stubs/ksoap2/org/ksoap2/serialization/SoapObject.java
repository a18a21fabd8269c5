/*
 * Stand-in for the ksoap2 SOAP client library, which no package registry here serves:
 * only the members that response.java calls (see README.md).
 * A SOAP element with child elements: its properties are the children in order, by name.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject
{
	final String namespace, name;
	final List<String> names = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value)
	{
		names.add(name);
		values.add(value);
		return this;
	}

	public Object getProperty(int index)
	{
		return values.get(index);
	}

	public Object getProperty(String name)
	{
		int index = names.indexOf(name);
		if (index < 0)
		{
			throw new RuntimeException("illegal property: " + name);
		}
		return values.get(index);
	}

	public int getPropertyCount()
	{
		return values.size();
	}
}
