package com.calvotor.kingdomconquest3;

import java.io.Serializable;

/**
 * One deep-linking parameter. Serializable, because lists of these travel in intent extras.
 */
public class StringPair implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_key;
	private final String m_value;

	public StringPair(String key, String value)
	{
		m_key = key;
		m_value = value;
	}

	public String getKey()
	{
		return m_key;
	}

	public String getValue()
	{
		return m_value;
	}
}
