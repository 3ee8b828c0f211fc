/*
 * Reacts to two broadcasts. For THEME_DELETE, if the packageName extra names one of this app's
 * theme entries it enables that component and MainActivity; otherwise it kills this package's
 * background processes on a new thread. For ACTION_PACKAGE_REPLACED it re-enables MainActivity
 * when this app itself was replaced, and otherwise does the same kill. isInPackage derives the
 * valid names from MainActivity.mWriteFileName.
 */
package net.elrivo.themeinstaller.PROMPT_1304657910575;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public class StateChangeReceiver extends BroadcastReceiver
{
	private static final boolean DBG = BuildConfig.DEBUG;
	private String TAG;
	private static final String THEME_DELETE = "net.elrivo.action.THEME_DELETE";
		
	public void onReceive(Context ctx, Intent intent)
	{
		TAG = ctx.getPackageName();
		String action = intent.getAction();
		
		if (THEME_DELETE.equals(action))
		{			
			String pkgName = intent.getStringExtra("packageName");
			// 지우라네...
			if(isInPackage(ctx, pkgName))
			{
				// 패키지 매니저 가져오기
				PackageManager pm = ctx.getPackageManager();
				// With more than one theme file, isInPackage matched pkgName as this package's
				// name plus a suffix, so it is used as a class name inside this app.
				if(MainActivity.mWriteFileName.length > 1)
				{
					ComponentName cn = new ComponentName(ctx.getPackageName(), pkgName);
					
					pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				}
				ComponentName cn = new ComponentName(ctx.getPackageName(), ctx.getPackageName() + ".MainActivity");
				// Flag 0, unlike DONT_KILL_APP above, lets the system stop the app to apply the
				// change.
				pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
			}
			else
			{
				final ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
			    final String packageName = ctx.getPackageName();				

			    // The kill runs on its own thread; API 8 (FROYO) and newer use
			    // killBackgroundProcesses, older versions restartPackage.
			    Thread killThread = new Thread(new Runnable() {					
				    public void run() {
				    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				    	{
				    		am.killBackgroundProcesses(packageName);
				    	}
				    	else
				    	{
				    		am.restartPackage(packageName);
				    	}
			     }			
				});
				killThread.start();
			}
		}
		// 이게 업데이트 되었을때...
		else if(Intent.ACTION_PACKAGE_REPLACED.equals(action))
		{
			Uri packageUri = intent.getData();
			// For a package: URI the scheme-specific part is the package name.
			String pkgName = packageUri.getSchemeSpecificPart();
			if(ctx.getPackageName().equals(pkgName))
			{
				// 내가 업데이트 되었다고 하네...
				
				// 패키지 매니저 가져오기
				PackageManager pm = ctx.getPackageManager();
				
				ComponentName cn = new ComponentName(ctx.getPackageName(), ctx.getPackageName() + ".MainActivity");
				pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
			}
			else
			{
				// A replacement of any other package leads to the same background kill as an
				// unmatched THEME_DELETE.
				final ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
			    final String packageName = ctx.getPackageName();				

			    Thread killThread = new Thread(new Runnable() {					
				    public void run() {
				    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				    	{
				    		am.killBackgroundProcesses(packageName);
				    	}
				    	else
				    	{
				    		am.restartPackage(packageName);
				    	}
			     }			
				});
				killThread.start();
			}
		}
	}
	
	private boolean isInPackage(Context ctx, String strName)
	{
		boolean bRet = false;
		
		// With several entries, a file such as "blue.thm" yields this package's name plus ".blue",
		// and the first exact match wins.
		if(MainActivity.mWriteFileName.length > 1)
		{
			for(String items : MainActivity.mWriteFileName)
			{
				int last = items.indexOf(".thm");
				String pName = ctx.getPackageName() + "." + items.substring(0, last);
				if(strName.equals(pName))
				{
					bRet = true;
					break;
				}
			}
		}
		else
		{
			// With zero or one entry, only this app's own package name counts as a match.
			bRet = ctx.getPackageName().equals(strName);
		}
		
		return bRet;
	}	
}
