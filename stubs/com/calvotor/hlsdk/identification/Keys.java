/*
 * Stand-in for the studio's HLSDK key callback. The game's subclass names its identifiers in
 * generateKeyIdentifiers() through registerIdentifiers(), and Registration.register registers what
 * was kept.
 */
package com.calvotor.hlsdk.identification;

public abstract class Keys
{
	private String m_identifier;
	private boolean m_flag;

	public abstract void generateKeyIdentifiers();

	/**
	 * Keeps the identifier and its flag, which is registered as given.
	 */
	public void registerIdentifiers(String identifier, boolean flag)
	{
		m_identifier = identifier;
		m_flag = flag;
	}

	String getIdentifier()
	{
		return m_identifier;
	}

	boolean getFlag()
	{
		return m_flag;
	}
}
