/*
 * Stand-in for the Market License Verification Library's AESObfuscator, which no registry serves.
 * Only the constructor that AuthOfGgStore calls: it keeps the salt and the two ids that the real
 * one derives its key from.
 */
package com.android.vending.licensing;

public class AESObfuscator
{
	private final byte[] mSalt;
	private final String mApplicationId;
	private final String mDeviceId;

	/**
	 * Only stores its arguments; the library's constructor derives an AES key from the salt,
	 * application id and device id, and throws if that fails.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
		mSalt = salt.clone();
		mApplicationId = applicationId;
		mDeviceId = deviceId;
	}
}
