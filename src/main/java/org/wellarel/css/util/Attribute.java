package org.wellarel.css.util;

public class Attribute
{
	public String name;
	public String value;
	public boolean minimized;

	private int hash = 0;

	/**
	 * Constructs a new Attribute with specified name without a value.
	 * 
	 * @param name
	 */
	public Attribute(String name)
	{
		this.name = name.toLowerCase().intern();
		this.minimized = true;
	}

	/**
	 * Constructs a new Attribute with specified name and value.
	 * 
	 * @param name
	 * @param value
	 */
	public Attribute(String name, String value)
	{
		this.name = name.toLowerCase().intern();
		this.value = ("class".equals(this.name)) ? value.toLowerCase() : value;
		this.minimized = false;
	}

	public boolean isMinimized()
	{
		return minimized;
	}

	public String toString()
	{
		return minimized ? name : (name + "=" + value);
	}

	public int hashCode()
	{
		// Zero means not yet computed, so a text whose hash is zero is recomputed on each call.
		if (hash == 0)
		{
			char buf[] = toString().toCharArray();
			for (int i = buf.length - 1, factor = 1; i >= 0; i--)
			{
				hash += buf[i] * factor;
				// factor grows by 31 per step, so "ab" gives 'b'*1 + 'a'*31 = 98 + 3007 = 3105.
				factor = (factor << 5) - factor;
			}
		}

		return hash;
	}

}
