package org.wellarel.css.util;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Utility class for dealing with an attribute list.
 */
public class AttributeList extends ArrayList implements Attributes
{
	/**
	 * Constructs a new instance of AttributeList.
	 */
	public AttributeList()
	{
	}

	/**
	 * Constructs an instance with copy of all attributes.
	 * 
	 * @param list
	 */
	public AttributeList(AttributeList list)
	{
		// Copies references only, so both lists share the same Attribute instances.
		addAll(list);
	}

	/**
	 * Returns the joined values of all non-minimized attributes with the given name.
	 * 
	 * @param name
	 * @return attribute value or null
	 */
	public String getValue(String name)
	{
		String val = "";

		// Every element must be an Attribute, or the cast throws ClassCastException.
		for (Attribute attr : (Iterable<Attribute>) this)
		{
			if (attr.name.equalsIgnoreCase(name) && !attr.isMinimized())
			{
				if (val.length() > 0)
				{
					// Repeated attributes are joined: two style entries give "a;b", and two class
					// entries give "a b".
					val = "style".equalsIgnoreCase(name) ? (val + ';') : (val + ' ');
				}
				val += attr.value;
			}
		}

		// No match, or only empty-valued matches, returns null rather than an empty string.
		if (val.length() == 0)
		{
			return null;
		}

		return val;
	}

	/* Methods for implementation of Attributes interface */

	public int getLength()
	{
		return size();
	}

	/*
	 * Namespaces are not supported, so the URI is always empty.
	 */
	public String getURI(int index)
	{
		return "";
	}

	public String getLocalName(int index)
	{
		return getQName(index);
	}

	public String getQName(int index)
	{
		return ((Attribute) get(index)).name;
	}

	/*
	 * All attribute values are reported as CDATA.
	 */
	public String getType(int index)
	{
		return "CDATA";
	}

	public void addAttribute(String name, String value)
	{
		// A null value yields a minimized attribute, which getValue(String) skips.
		if (value == null)
			add(new Attribute(name));
		else
			add(new Attribute(name, value));
	}

	/**
	 * Returns the value of the attribute at the given index.
	 */
	public String getValue(int index)
	{
		return ((Attribute) get(index)).value;
	}

	/*
	 * Namespaces are not used, so the value is looked up by local name only.
	 */
	public String getValue(String uri, String localName)
	{
		return getValue(localName);
	}

	/*
	 * Namespaces are not used, so the index is looked up by local name only.
	 */
	public int getIndex(String uri, String localName)
	{
		return getIndex(localName);
	}

	public int getIndex(String name)
	{
		int cnt = 0;
		for (Attribute at : (Iterable<Attribute>) this)
		{
			if (at.name.equalsIgnoreCase(name))
				return cnt;
			++cnt;
		}

		return -1;
	}

	/*
	 * The type does not depend on the attribute.
	 */
	public String getType(String uri, String localName)
	{
		// Every type is CDATA, so index 0 stands for any attribute.
		return getType(0);
	}

	public String getType(String name)
	{
		return getType(0);
	}

}
