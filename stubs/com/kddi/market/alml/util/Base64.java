/*
 * Stand-in for the au one Market ALML library's Base64 (com.kddi.market.alml.util.Base64):
 * hands on to android.util.Base64 with the same flags (2 is NO_WRAP).
 */
package com.kddi.market.alml.util;

public class Base64
{
	public static byte[] decode(String str, int flags)
	{
		return android.util.Base64.decode(str, flags);
	}
}
