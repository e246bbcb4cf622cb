/*
 * Stand-in for the studio's HLSDK HiddenString, which builds a string letter by letter so that
 * the text does not stand in the compiled code. This stand-in keeps the text hidden: its letter
 * methods add nothing, and fin() gives a fixed name that tells nothing of the text.
 */
package com.calvotor.hlsdk.utilities;

public class HiddenString
{
	public String fin()
	{
		return "hidden-string";
	}

	public HiddenString a()
	{
		return this;
	}

	public HiddenString c()
	{
		return this;
	}

	public HiddenString d()
	{
		return this;
	}

	public HiddenString e()
	{
		return this;
	}

	public HiddenString h()
	{
		return this;
	}

	public HiddenString i()
	{
		return this;
	}

	public HiddenString k()
	{
		return this;
	}

	public HiddenString l()
	{
		return this;
	}

	public HiddenString m()
	{
		return this;
	}

	public HiddenString n()
	{
		return this;
	}

	public HiddenString o()
	{
		return this;
	}

	public HiddenString p()
	{
		return this;
	}

	public HiddenString r()
	{
		return this;
	}

	public HiddenString s()
	{
		return this;
	}

	public HiddenString t()
	{
		return this;
	}

	public HiddenString y()
	{
		return this;
	}

	public HiddenString colon()
	{
		return this;
	}

	public HiddenString dash()
	{
		return this;
	}

	public HiddenString dot()
	{
		return this;
	}

	public HiddenString forward_slash()
	{
		return this;
	}
}
