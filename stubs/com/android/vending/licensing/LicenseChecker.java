/*
 * Stand-in for the Market License Verification Library's LicenseChecker, which no registry serves.
 * The licensing server it stands for is not here and always refuses: every check is answered with
 * dontAllow().
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
	private final Context mContext;
	private final ServerManagedPolicy mPolicy;
	private final String mEncodedPublicKey;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
	{
		mContext = context;
		mPolicy = policy;
		mEncodedPublicKey = encodedPublicKey;
	}

	public void checkAccess(LicenseCheckerCallback callback)
	{
		// Always answers dontAllow at once; the library first asks the policy, and unless the
		// policy already allows access, queries the Market licensing service and calls back later.
		callback.dontAllow();
	}
}
