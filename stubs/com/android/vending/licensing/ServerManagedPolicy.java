/*
 * Stand-in for the Market License Verification Library's ServerManagedPolicy, which no registry
 * serves. Only the constructor that AuthOfGgStore calls.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy
{
	private final Context mContext;
	private final AESObfuscator mObfuscator;

	/**
	 * Loads no saved license state, unlike the library's.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
	{
		mContext = context;
		mObfuscator = obfuscator;
	}
}
