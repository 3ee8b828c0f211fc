package net.elrivo.themeinstaller.PROMPT_1304657910575;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import net.elrivo.liblicensing.KeyManager;

public class AuthOfGgStore implements AuthImpl
{
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	/**
	 * Static, so it is shared by all instances: a later constructor matches against the key an
	 * earlier one stored, not against "0".
	 */
	private static String mGgStoreID = "0";
	private Context mCtx; 
	private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;	
	public AuthOfGgStore(Context ctx)
	{		
		mCtx = ctx;
		
		int num = 0;		
		// The stored ID picks the key index, ignoring case: "prompt" 1, "dlto" 2, "prompt2" 3,
		// "dlto2" 4; any other value, including the initial "0", keeps index 0.
		if(mGgStoreID.equalsIgnoreCase("prompt"))	// prompt
		{
			num = 1;
		}
		else if(mGgStoreID.equalsIgnoreCase("dlto"))			// dlto
		{
			num = 2;
		}
		else if(mGgStoreID.equalsIgnoreCase("prompt2"))		// prompt
		{
			num = 3;
		}
		else if(mGgStoreID.equalsIgnoreCase("dlto2"))			// dlto
		{
			num = 4;
		}
		
		mGgStoreID = KeyManager.getLsKey(num);
	}

	/**
	 * This value is passed to LicenseChecker as its key argument in runAuthentication.
	 */
	public String getID()
	{
		return mGgStoreID;
	}
	
	public String getMarketType()
	{
		return "GG";
	}
	
	public boolean installThemeShop()
    {
		String marketUri = "market://details?id=net.elrivo.butterfly.launcher";
		
		// The literal URI holds no "tablet", so only the SDK level decides: API 14
		// (ICE_CREAM_SANDWICH) or newer opens the second package's page.
		if (!marketUri.contains("tablet") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			marketUri = "market://details?id=com.dlto.atom.launcher";
		}
		
		Uri uri = Uri.parse(marketUri);
		
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mCtx.startActivity(intent);
		return true;
    }	
		
	public boolean runAuthentication()
	{
		// True only means the check was started; whether the license is granted comes later
		// through the callback broadcast.
		boolean bRet  = true;
		
    	try
    	{
	        // Try to use more data here. ANDROID_ID is a single point of attack.
    		String deviceId = Settings.Secure.getString(mCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
    		
	        // Library calls this when it's done.
	        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
	        // Construct the LicenseChecker with a Policy.
	        mChecker = new LicenseChecker(mCtx, new ServerManagedPolicy(mCtx, new AESObfuscator(SALT, mCtx.getPackageName(), deviceId)), getID());
	        // The check is asynchronous, so this returns before any callback method runs.
	        mChecker.checkAccess(mLicenseCheckerCallback);
    	}
    	catch(Exception e )
    	{
    		// Any exception while building the checker or starting the check makes the method
    		// return false.
    		e.printStackTrace();
    		// 예외가 발생하면 실패처리함
    		bRet = false;
    	}

		return bRet;
	}
	
	// 라이선스 체크 콜백
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback
	{
	   public void allow()
	   {
	        // Intent : Post Message
		   Intent intent = new Intent(AuthImpl.AUTH_ACTION);
		   // Receivers of AUTH_ACTION read AUTH_RESULT: 1 here, 0 in dontAllow, -1 in
		   // applicationError.
		   intent.putExtra(AuthImpl.AUTH_RESULT, 1);
		   mCtx.sendBroadcast(intent);           
	   }

	   public void dontAllow()
	   {
	        // Intent : Post Message
		   Intent intent = new Intent(AuthImpl.AUTH_ACTION);
		   intent.putExtra(AuthImpl.AUTH_RESULT, 0);
		   mCtx.sendBroadcast(intent);      
	   }

	   public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode)
	   {
	        // Intent : Post Message
		   Intent intent = new Intent(AuthImpl.AUTH_ACTION);
		   // The error code is not forwarded; every application error gives the same -1.
		   intent.putExtra(AuthImpl.AUTH_RESULT, -1);
		   mCtx.sendBroadcast(intent);      
	   }
	}
}
