/*
 * Stand-in for the maker's key library, which no registry serves. It holds no key: every index
 * gives the empty string.
 */
package net.elrivo.liblicensing;

public class KeyManager
{
	public static String getLsKey(int index)
	{
		return "";
	}
}
