package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licence library's checker and the licence server behind it. No server can be
 * reached here, so every check is refused: the policy is left as it is and the callback hears
 * dontAllow(Policy.NOT_LICENSED).
 */
public class LicenseChecker
{
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
	}

	public void checkAccess(LicenseCheckerCallback callback)
	{
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}
