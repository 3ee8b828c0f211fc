/*
 * Runs a one-screen installer that, after a short splash delay, checks that a compatible launcher
 * is present and new enough, may ask mAuth for a license check, and then copies the packaged theme
 * asset to external storage on a background thread. The copy re-keys the packaged file: it is read
 * through KeyFilterInputStream with a key built from a constant string and written through
 * KeyFilterOutputStream with a key taken from the device's ANDROID_ID, and a preview zip is
 * unpacked beside it. Progress and outcome come back through Handler messages and through
 * broadcasts (COPY_END, COPY_ERROR and the auth result) received by mReceiver, and these choose
 * which numbered dialog onCreateDialog builds. Most dialog paths end in exitApp. Launching with
 * the UNINSTALL extra skips the copy and offers to remove this package instead. The static
 * errorNo, set by whichever copy step fails, selects the error message.
 */
package net.elrivo.themeinstaller.PROMPT_1304657910575;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity {
	public static final String TAG = "ELRIVO_ThemeInstaller";
	
	/**
	 * These paths are relative and always get Environment.getExternalStorageDirectory() in front
	 * of them, so each must begin with a slash.
	 */
	private static final String THEMES_DIR = "/themelauncher"+"/themes";
	private static final String ICONPACK_DIR = "/themelauncher"+"/iconpack";
	private static final String THEMES_PREVIEW = "/themelauncher"+"/previews";
	private static final String ICONPACK_PREVIEW = "/themelauncher"+"/iconpack_preview";
	
	private static final int PKGTYPE_THEME = 0;
	private static final int PKGTYPE_ICONPACK = 1;
	/**
	 * pkgType is final and set to PKGTYPE_THEME, so getDirPath and getPreviewPath return the theme
	 * directories for this build.
	 */
	private final int pkgType = PKGTYPE_THEME; //{PKGTYPE_THEME, PKGTYPE_ICONPACK}
	
	/**
	 * Result codes of isInstallButterfly; the boundary between NEED_UPDATE and OK is
	 * mLimitVersion.
	 */
	private static final int VER_NOT_INSTALLED = 0;
	private static final int VER_NEED_UPDATE = 1;
	private static final int VER_OK = 2;

	/**
	 * Ids passed to showDialog; each needs its own case in onCreateDialog, which returns null for
	 * an id it does not handle.
	 */
	private static final int DIALOG_CHECK_TSTORE_REQUEST = 0x1100;
	private static final int DIALOG_CHECK_TSTORE_CANCEL = 0x1101;
	private static final int DIALOG_CHECK_TSTORE_PASS = 0x1102;
	private static final int DIALOG_CHECK_TSTORE_ERROR = 0x1103;
	private static final int DIALOG_NOTINSTALLED_LAUNCHER = 0x1104;
	private static final int DIALOG_UNINSTALL_THIS = 0x1105;
	private static final int DIALOG_UNINSTALL_CANCEL = 0x1108;
	private static final int DIALOG_CANCEL_THEMESHOP = 0x1106;
	private static final int DIALOG_UNABLE_THEMESHOP = 0x1107;
	private static final int DIALOG_COPY_ERROR = 0x1109;
	private static final int DIALOG_NEED_UPDATE = 0x1111;
	private static final int DIALOG_NEED_UPDATE_SA = 0x1112;
	private static final int DIALOG_CANCEL_UPDATE = 0x1113;
	private static final int DIALOG_SHOW_SA_DOWNLOAD = 0x1110;
	private static final int DIALOG_ICONPACK_APPLY_HELP = 0x1114;

	/**
	 * Minimum versionCode of the launcher package: 99 gives VER_NEED_UPDATE, and 100 or more gives
	 * VER_OK.
	 */
	private static final int mLimitVersion = 100;
	private static final String mResolveIntent = "ELRIVO_RESOLVE_INTENT";

	private static final String mThemeName = "PROMPT_1304657910575";
	/**
	 * Its bytes become readkey in fileCopy, the key that KeyFilterInputStream uses to read the
	 * packaged asset.
	 */
	private static final String mReadKeyString = mThemeName + "140206";
	/**
	 * The asset arrays are index-aligned: entry i is read from mReadFileName, written as
	 * mWriteFileName[i] and paired with mPreviewFileName[i]. CopyRunnable refuses to copy when the
	 * read and preview arrays differ in length.
	 */
	private static final String[] mReadFileName = { (mThemeName + ".ogg") };
	public static final String[] mWriteFileName = { (mThemeName + ".thm") };
	private static final String[] mPreviewFileName = { (mThemeName + "_preview.zip") };
	private static final String BROADCAST_THEMENAME = "ThemeName";
	private static final String COPY_END = "elriVo_ThemeInstaller_CopyEnd";
	private static final String COPY_ERROR = "elriVo_ThemeInstaller_CopyError";
	private static final String START_PREVIEW_CACHE = "net.elrivo.butterfly.launcher.action.START_PREVIEW_CACHE";

	/**
	 * Argument codes for exitApp: only noti_del cancels the notification, while noti_no and
	 * noti_show both just finish.
	 */
	private static final int noti_no = 0x00;
	private static final int noti_show = 0x01;
	private static final int noti_del = 0x02;

	private static final int mTimelockYear = 26169;
	private static final int mTimelockMonth = 206;
	private static final int mTimelockDay = 5015;
	private static final int mTimelockInterval = 9999;

	/**
	 * Set when a dialog sends the user off to install the launcher; onResume reads it when the
	 * user comes back to decide whether to continue.
	 */
	private boolean startInstall;
	
private static final int ERROR_ISFULL = 0x0001;
private static final int ERROR_SDMOUNT = 0x0002;
private static final int ERROR_OTHER = 0x0010;
/**
 * Static and written on the copy thread, then read when DIALOG_COPY_ERROR is built; a value of 0
 * falls through to the generic message.
 */
private static int errorNo = 0;

private static final int NOTIFICATION_ID = 0x00010101;
	
/**
 * Both keys are refilled at the start of every fileCopy call.
 */
private byte[] readkey = null;
private byte[] writekey = null;

private AuthImpl mAuth;
/**
 * Created during construction on the main thread, so SplashRunnable runs on the UI thread, where
 * showDialog may be called.
 */
private Handler mHandler = new Handler();
private SplashRunnable mSplashRunnable = new SplashRunnable();
private CopyRunnable mCopyRunnable = new CopyRunnable();
/**
 * The progress dialog shown while a copy is running; CopyRunnable cancels it and sets it back to
 * null, and mUpdate checks it before touching rows.
 */
private CustDlg pDlg = null;
/**
 * Allocated only when there is more than one file to install; in single-file mode it stays null.
 */
private InstallViewItem[] mItem;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sets the layout again so resources for the new configuration apply, because the activity
        // is not recreated when this callback is used.
        setContentView(R.layout.main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Registered before any copy or auth request can start, so COPY_END, COPY_ERROR and the
        // auth result are not missed; it is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(COPY_END);
        filter.addAction("net.elrivo.themeinstaller.PROMPT_1304657910575.Colorful.AUTH_ACTION");
        filter.addAction(COPY_ERROR);
        registerReceiver(mReceiver, filter);
        
        mAuth = new AuthOfGgStore(this);
        
        Intent it = getIntent();
        // The UNINSTALL extra is set only by the PendingIntent built in setNotification, so
        // tapping that notification lands in the uninstall branch.
        boolean isUninstall = it.getBooleanExtra(UNINSTALL, false);
        if (!isUninstall) {
        	mLog("install mode");
        	// The 1400 ms splash delay; onBackPressed removes this callback so that leaving early
        	// does not start the install flow.
        	mHandler.postDelayed(mSplashRunnable, 1400);    		
        } else {	// uninstall case
        	if(isInstallPackage()){
        		mLog("uninstall mode");
        		startInstall = false;
        		showDialog(DIALOG_UNINSTALL_THIS);	
        	} else {
        		showDialog(DIALOG_NOTINSTALLED_LAUNCHER);	
        	}
        }
        
        startInstall = false;
    }
    
	@Override
	public void onBackPressed() {
		// Without this removal, SplashRunnable could still fire after the user leaves and show
		// dialogs on a finishing activity.
		mHandler.removeCallbacks(mSplashRunnable);
		super.onBackPressed();
	}
	 
    private final static String UNINSTALL = "net.elrivo.themeinstaller.PROMPT_1304657910575.UNINSTALL";
    
	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the flow after an install screen opened from a dialog: if a usable launcher is
		// now present, the license check is offered; otherwise the cancel dialog closes out the
		// flow.
		if(startInstall){
			if(isInstallPackage()){
				showDialog(DIALOG_CHECK_TSTORE_REQUEST);
			} else {
				showDialog(DIALOG_CANCEL_THEMESHOP);	
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; leaving it out would leak the receiver.
		unregisterReceiver(mReceiver);
	}
    
	private void mLog(String msg) {
		// TAG is used both as the log tag and as a prefix of the message text.
		Log.d(TAG, TAG+msg);
	}
	
	/////////////////// Auth /////////////////////
	private void checkAuth(){
		// A true result does nothing here; the pass or error dialog that follows a started check
		// comes from the AUTH_ACTION broadcast handled in mReceiver.
		if (!mAuth.runAuthentication()) {
			mLog("runAuthentication : false");
			showDialog(DIALOG_CHECK_TSTORE_ERROR);
		}
	}
	////////////////////////////////////////////////
	
	// / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
	private class SplashRunnable implements Runnable {
		@Override
		public void run() {
			// Compares the current time against a window around a fixed calendar moment to decide
			// whether the license check can be skipped.
			final long currTime = System.currentTimeMillis();
			Calendar c = Calendar.getInstance();
			// Calendar months are zero-based, and only the year, month and day are replaced, so
			// insTime keeps the current hour, minute and second.
			c.set(2013, 1, 5); 
			final long insTime = c.getTimeInMillis();
			
			// A missing launcher package still counts as usable when some other activity answers
			// the protocol action that checkOtherLauncher uses.
			switch (isInstallButterfly()) {
			case VER_NOT_INSTALLED:
				if (!checkOtherLauncher()) {
	    			showDialog(DIALOG_NOTINSTALLED_LAUNCHER);				
				} else {
					// Installs without a license check only when currTime lies between 172800000
					// ms before insTime and 863913600000 ms after it. For example, currTime =
					// insTime + 1000 passes both comparisons and runs themeInstall; otherwise the
					// user is asked to run the check first.
					if (currTime > (insTime - 172800000) && currTime < (insTime + 863913600000L)) {
						themeInstall();
					} else {
						showDialog(DIALOG_CHECK_TSTORE_REQUEST);
					}
				}
				break;
			case VER_OK:
				if (currTime > (insTime - 172800000) && currTime < (insTime + 863913600000L)) {
					themeInstall();
				} else {
					showDialog(DIALOG_CHECK_TSTORE_REQUEST);
				}
				break;
				
			// An outdated launcher never reaches the copy from here; DIALOG_NEED_UPDATE offers the
			// same install path as a missing launcher.
			case VER_NEED_UPDATE:
				showDialog(DIALOG_NEED_UPDATE);
				break;
			}
		}
	}


	// / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
	private boolean checkOtherLauncher() {
		// Any activity that resolves this action counts as a compatible substitute launcher,
		// whichever package provides it.
		Intent it = new Intent("net.elrivo.theme.protocol");
		ComponentName cn = it.resolveActivity(getPackageManager());
		if (cn != null) {
			return true;
		}
		return false;
	}

	// / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
	private int isInstallButterfly() {
		PackageManager packageManager = this.getPackageManager();
		PackageInfo pi = null;
		int ret = VER_NOT_INSTALLED;

		try {

			// getPackageInfo throws NameNotFoundException when the package is absent, so ret keeps
			// VER_NOT_INSTALLED.
			pi = packageManager.getPackageInfo("net.elrivo.butterfly.launcher", 0);
			if (pi.versionCode >= mLimitVersion) {
				ret = VER_OK;
			} else {
				ret = VER_NEED_UPDATE;
			}
		} catch (PackageManager.NameNotFoundException e) {}

		return ret;
	}

	// / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
	private void checkThemeShop() {	
    	// Called when COPY_END arrives; the launcher is checked again because it could have
    	// changed while the copy ran.
    	if(isInstallPackage()){
    		showElrivoSettings();
    	} else {
			showDialog(DIALOG_NOTINSTALLED_LAUNCHER);	
    	}
	}
	
    private void showElrivoSettings(){
    	// Prefers an activity registered for mResolveIntent. Failing that, it tries the launcher's
    	// theme detail action, and any exception from startActivity, such as no handler being
    	// found, is swallowed.
    	Intent it = new Intent(mResolveIntent);
    	ComponentName cn = it.resolveActivity(getPackageManager());
    	if(cn == null){
        	mLog(" : "+ mResolveIntent+" resove is null");
	    	try {
	    		Intent intent = new Intent("net.elrivo.butterfly.launcher.intent.action.ACTION_VIEW_THEME_DETAIL");
	    		startActivity(intent);
	    	} catch (Exception e) {
	    	}
    	} else {
        	mLog(" : "+mResolveIntent+" resove is not null");
    		startActivity(it);
    	}
    	
    	// The activity exits whichever screen was opened; noti_show leaves the notification posted
    	// by setNotification in place.
    	exitApp(noti_show);
    }
	
	private void exitApp(int stat) {
		switch (stat) {
		// Only noti_del cancels the notification before finishing; every other code just finishes.
		case noti_del:
			delNotification();
			break;
		}
		finish();
	}

	// / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
	private void themeInstall() {
		
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = null;
        
        // Several files get a list layout with one InstallViewItem row per file, driven by
        // mUpdate; a single file gets the plain progress layout.
        if(mReadFileName.length > 1){
        	mItem = new InstallViewItem[mReadFileName.length];
        	layout = inflater.inflate(R.layout.progress_multi, null);
        	LinearLayout ll = layout.findViewById(R.id.msgContainer);
        	if(ll != null){
        		for(int i=0; i<mReadFileName.length; i++){
        			mItem[i] = new InstallViewItem(this);
        			ll.addView(mItem[i]);
        			// Drops the last four characters, the extension, so "X.ogg" shows as "[ELRIVO]
        			// X".
        			mItem[i].setText("[ELRIVO] "+mReadFileName[i].subSequence(0, mReadFileName[i].length()-4));
        			mItem[i].setMode(InstallViewItem.STATE_STANDBY);
        		}
        	}
        } else {
        	layout = inflater.inflate(R.layout.progress, null);
        }
        // pDlg is assigned and shown before the thread starts, because CopyRunnable cancels it
        // unconditionally when it finishes.
        pDlg = new CustDlg.Builder(this)
                .setContentView(layout)
                .setIcon(R.drawable.information_icon)
                .create();
        pDlg.show();
	    // The copy runs off the UI thread; its results come back only through mUpdate messages and
	    // broadcasts.
	    Thread thread = new Thread(mCopyRunnable);
	    thread.start();
	}

	// / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this only the first time an id is used; every handler calls
		// removeDialog, so the next showDialog builds a fresh dialog. DIALOG_COPY_ERROR depends on
		// that to pick up the current errorNo.
		mLog("Dialog id : "+id);
		Dialog dlg = null;
		switch (id) {
		case DIALOG_CHECK_TSTORE_REQUEST:
	        dlg = new CustDlg.Builder(this)
            .setMessage(R.string.msg_check_tstore_request)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_CHECK_TSTORE_REQUEST);
                	// The request dialog is removed first, so a synchronous failure in checkAuth
                	// can show the error dialog on its own.
                	checkAuth();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_CHECK_TSTORE_REQUEST);
                	showDialog(DIALOG_CHECK_TSTORE_CANCEL);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                	removeDialog(DIALOG_CHECK_TSTORE_REQUEST);
					exitApp(noti_no);
				}
			})
            .create();
	        
	        break;
		case DIALOG_CHECK_TSTORE_CANCEL:
	        dlg = new CustDlg.Builder(this)
            .setMessage(R.string.msg_check_tstore_cancel)
            .setIcon(R.drawable.information_icon)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_CHECK_TSTORE_CANCEL);
                	exitApp(noti_no);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                	removeDialog(DIALOG_CHECK_TSTORE_CANCEL);
					exitApp(noti_no);
				}
			})
            .create();
	        
	        break;
		case DIALOG_CHECK_TSTORE_PASS:
	        dlg = new CustDlg.Builder(this)
            .setMessage(R.string.msg_check_tstore_pass)
            .setIcon(R.drawable.information_icon)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_CHECK_TSTORE_PASS);
                	themeInstall();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                	removeDialog(DIALOG_CHECK_TSTORE_PASS);
					exitApp(noti_no);
				}
			})
            .create();
	        
	        break;
		case DIALOG_CHECK_TSTORE_ERROR:
	        dlg = new CustDlg.Builder(this)
            .setMessage(R.string.msg_check_tstore_error)
            .setIcon(R.drawable.information_icon)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   	removeDialog(DIALOG_CHECK_TSTORE_ERROR);
                	exitApp(noti_no);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                	removeDialog(DIALOG_CHECK_TSTORE_ERROR);
            		exitApp(noti_no);
				}
			})
            .create();
	        
	        break;
		case DIALOG_NOTINSTALLED_LAUNCHER:
	        dlg = new CustDlg.Builder(this)
            .setMessage(R.string.msg_install_themeshop)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_NOTINSTALLED_LAUNCHER);
                	// On true, startInstall makes onResume check the launcher again when the user
                	// returns; on false, the user is told the install screen could not be opened.
                	if (mAuth.installThemeShop()) {
                		startInstall = true;
                        } else {
                        	showDialog(DIALOG_UNABLE_THEMESHOP);
                        }
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_NOTINSTALLED_LAUNCHER);
                	// Clears any posted notification before explaining the cancel; its OK button
                	// then calls exitApp with noti_del, which cancels it again without harm.
                	delNotification();
                	showDialog(DIALOG_CANCEL_THEMESHOP);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                	removeDialog(DIALOG_NOTINSTALLED_LAUNCHER);
					exitApp(noti_del);
				}
			})
            .create();
	        
	        break;
		case DIALOG_UNABLE_THEMESHOP:
	        dlg = new CustDlg.Builder(this)
            .setMessage(R.string.msg_unable_themeshop)
            .setIcon(R.drawable.information_icon)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_UNABLE_THEMESHOP);
                    exitApp(noti_show);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                	removeDialog(DIALOG_UNABLE_THEMESHOP);
                	exitApp(noti_show);
				}
			})
            .create();
	        
	        break;
		case DIALOG_UNINSTALL_THIS:
	        dlg = new CustDlg.Builder(this)
            .setMessage(R.string.msg_ending)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_UNINSTALL_THIS);
                	// ACTION_DELETE with a "package" URI asks the system to uninstall this app;
                	// the activity finishes right after and does not wait for the result.
                	Uri uri = Uri.fromParts("package", getPackageName(), null);
                	Intent deleteIntent = new Intent(Intent.ACTION_DELETE, uri);	
                	startActivity(deleteIntent);
                	exitApp(noti_del);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_UNINSTALL_THIS);
                	delNotification();
                	showDialog(DIALOG_UNINSTALL_CANCEL);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                    removeDialog(DIALOG_UNINSTALL_THIS);
					exitApp(noti_del);
				}
			})
            .create();
	        
	        break;
		case DIALOG_UNINSTALL_CANCEL:
	        dlg = new CustDlg.Builder(this)
            .setMessage(R.string.msg_uninstall_cancel)
            .setIcon(R.drawable.information_icon)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_UNINSTALL_CANCEL);
                	exitApp(noti_del);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                	removeDialog(DIALOG_UNINSTALL_CANCEL);
					exitApp(noti_del);
				}
			})
            .create();
	        
	        break;
		case DIALOG_CANCEL_THEMESHOP:
	        dlg = new CustDlg.Builder(this)
            .setMessage(R.string.msg_cancel_themeshop)
            .setIcon(R.drawable.information_icon)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_CANCEL_THEMESHOP);
                	exitApp(noti_del);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                	removeDialog(DIALOG_CANCEL_THEMESHOP);
					exitApp(noti_del);
				}
			})
            .create();
	        
	        break;
		case DIALOG_COPY_ERROR:
			// errorNo is read here when the dialog is built; ERROR_OTHER and any unknown value
			// both give the generic message.
			int errmsg = R.string.msg_copy_error_other;
			switch(errorNo){
			case ERROR_ISFULL:
				errmsg = R.string.msg_copy_error_isfull; 
				break;
			case ERROR_SDMOUNT:
				errmsg = R.string.msg_copy_error_sdmount; 
				break;
			case ERROR_OTHER:
				errmsg = R.string.msg_copy_error_other; 
				break;
			};
	        dlg = new CustDlg.Builder(this)
            .setMessage(errmsg)
            .setIcon(R.drawable.information_icon)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_COPY_ERROR);
                	exitApp(noti_no);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                	removeDialog(DIALOG_COPY_ERROR);
					exitApp(noti_no);
				}
			})
            .create();
	        
	        break;
		case DIALOG_SHOW_SA_DOWNLOAD:
	        dlg = new CustDlg.Builder(this)
            .setMessage(R.string.msg_sa_download)
            .setIcon(R.drawable.information_icon)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_SHOW_SA_DOWNLOAD);
                	exitApp(noti_del);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                	removeDialog(DIALOG_SHOW_SA_DOWNLOAD);
					exitApp(noti_del);
				}
			})
            .create();
	        
	        break;
		case DIALOG_NEED_UPDATE:
	        dlg = new CustDlg.Builder(this)
            .setMessage(R.string.msg_update_launcher)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_NEED_UPDATE);
                	// Same continuation as the not-installed dialog: after the update the user
                	// returns to onResume, which tests the version again through isInstallPackage.
                	if (mAuth.installThemeShop()) {
                		startInstall = true;
                        } else {
                        	showDialog(DIALOG_UNABLE_THEMESHOP);
                        }
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_NEED_UPDATE);
                	delNotification();
                	showDialog(DIALOG_CANCEL_UPDATE);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                	removeDialog(DIALOG_NEED_UPDATE);
					exitApp(noti_del);
				}
			})
            .create();
	        
	        break;
		case DIALOG_NEED_UPDATE_SA:
	        dlg = new CustDlg.Builder(this)
            .setMessage(R.string.msg_update_launcher_for_sa)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_NEED_UPDATE_SA);
                	exitApp(noti_del);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                	removeDialog(DIALOG_NEED_UPDATE_SA);
					exitApp(noti_del);
				}
			})
            .create();
	        
	        break;
		case DIALOG_CANCEL_UPDATE:
	        dlg = new CustDlg.Builder(this)
            .setMessage(R.string.msg_update_cancel)
            .setIcon(R.drawable.information_icon)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_CANCEL_UPDATE);
                	exitApp(noti_del);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                	removeDialog(DIALOG_CANCEL_UPDATE);
					exitApp(noti_del);
				}
			})
            .create();
	        
	        break;
		case DIALOG_ICONPACK_APPLY_HELP:
	        dlg = new CustDlg.Builder(this)
            .setMessage(R.string.msg_iconpack_apply_help)
            .setIcon(R.drawable.information_icon)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	removeDialog(DIALOG_SHOW_SA_DOWNLOAD);
                	exitApp(noti_del);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                	removeDialog(DIALOG_SHOW_SA_DOWNLOAD);
					exitApp(noti_del);
				}
			})
            .create();
	        
	        break;
		}
		return dlg;
	}

	
	private class CopyRunnable implements Runnable {
	    @Override
	    public void run() {
	    	// Stays true only if the precondition check, the array-length check and every copy
	    	// pair succeed.
	    	boolean isCopyEnd = true;
	    	if (isEnableCopy()) {
	    		int ir = mReadFileName.length;
	    		int ip = mPreviewFileName.length;
	    		if(ir == ip){
		        	for(int i=0; i<ip; i++){
		        		// The state goes in what and the file index in arg1; the Handler belongs
		        		// to the main thread, so the row updates run there and not on this worker
		        		// thread.
		        		mUpdate.sendMessage(mUpdate.obtainMessage(InstallViewItem.STATE_INSTALL, i, 0));
		        		// With short-circuit evaluation the preview is unpacked only after its
		        		// theme file was copied. The loop stops at the first failure and leaves
		        		// errorNo set by the step that failed.
		        		if(fileCopy(mReadFileName[i], mWriteFileName[i]) && previewCopy(mPreviewFileName[i])){
		        			mUpdate.sendMessage(mUpdate.obtainMessage(InstallViewItem.STATE_COMPLETE, i, 0));
		        		} else{
		        			isCopyEnd = false;
		        			break;
		        		}
		        	}
	    		} else {
	    			isCopyEnd = false;
	    		}
	    	} else {
	    		isCopyEnd = false;
	    	}
	    			
			// The progress dialog is dismissed on both outcomes before either broadcast is sent.
			pDlg.cancel();
	        pDlg = null;
	    	
	    	if(isCopyEnd){
	    		// The notification or component change comes before COPY_END, which leads to
	    		// checkThemeShop and exitApp.
	    		setNotification();
		    	Intent i = new Intent(COPY_END);
		    	i.putExtra(BROADCAST_THEMENAME, mThemeName);
		    	sendBroadcast(i);
		        
		        Intent it = new Intent(START_PREVIEW_CACHE);
	        	it.putExtra(BROADCAST_THEMENAME, mThemeName);
	        	// Ordered broadcast that starts with result code RESULT_OK and has no final
	        	// receiver, so nothing here reads the outcome.
	        	sendOrderedBroadcast(it, null, null, null, Activity.RESULT_OK, null, null);
	    	} else {
	        	mLog("copyRunnable  COPY_ERROR"); 
		        // On failure, each output file is deleted if it exists so no partly written theme
		        // remains; unpacked preview files are left in place.
		        for(String wfn : mWriteFileName){
		        	File tf = new File(Environment.getExternalStorageDirectory()+getDirPath()+File.separator+wfn);
		        	if(tf.exists()){
		        		tf.delete();
		        	}
		        }
	    		// mReceiver turns this into DIALOG_COPY_ERROR on the UI thread, using the errorNo
	    		// left by the failing step.
	    		Intent i = new Intent(COPY_ERROR);
	    		sendBroadcast(i);
	    	}
	    			
	    }
	}
	
    private byte[] getDrm() {
        // The write key is the device's ANDROID_ID bytes, or a fixed fallback string when it is
        // null; getBytes uses the platform default charset.
        String id = Settings.Secure.getString(
                getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            id = "themelauncher";
        }
        return id.getBytes();
    }
    
	private boolean previewCopy(String fn){
        FileOutputStream out = null;
        AssetFileDescriptor afd = null;
	    FileInputStream fis = null;
        try {
            afd = getAssets().openFd(fn);
            if(afd == null){
            	errorNo = ERROR_OTHER;
            	return false;
            }
        } catch (IOException e) {
        	e.printStackTrace();
            fclose(afd);
            errorNo = ERROR_OTHER;
            return false;
        }
        
        // The preview folder name is the asset name before "_preview.", so "X_preview.zip" unpacks
        // into a folder named X under the preview path.
        String dirName = fn.substring(0,fn.indexOf("_preview."));
        File unZipDir = new File(Environment.getExternalStorageDirectory()+getPreviewPath()+File.separator+dirName);
        // The folder is created if needed, and regular files already in it are deleted so stale
        // previews do not mix with new ones; subfolders are kept.
        unZipDir.mkdirs();
        if(unZipDir.exists() && unZipDir.isDirectory()){
        	for(String filename : unZipDir.list()){
                File df = new File(unZipDir.getPath()+File.separator+filename);
                if(df.exists() && df.isFile()){
                	df.delete();
                }
        	}
        }
		// A .nomedia file in the root folder is created once; if it cannot be created, the storage
		// is treated as not writable.
		File noMedia = new File(Environment.getExternalStorageDirectory()+"/themelauncher"+"/.nomedia");
		if(!noMedia.exists()){
			try {
				noMedia.createNewFile();
			} catch (IOException e) {
	        	e.printStackTrace();
	            fclose(afd);
	            errorNo = ERROR_SDMOUNT;	
	            return false;
			}
		}
		
		try {
			fis = afd.createInputStream();
		} catch (IOException e) {
        	e.printStackTrace();
            if(fis != null) fclose(fis);
            fclose(afd);
            errorNo = ERROR_SDMOUNT;	
            return false;
		}
		// Each zip entry is written straight to unZipDir plus the entry name through a 1 KB
		// buffer; read returns -1 at the end of an entry, which ends the inner loop.
		ZipInputStream zis = new ZipInputStream(fis);
        try{
            ZipEntry ze;
	    	while ((ze = zis.getNextEntry()) != null) {
	        	String entryName = ze.getName();
	        	String ipath = unZipDir.getPath()+"/"+entryName; 
	        	out = null;
	        	try {
	        		out = new FileOutputStream(ipath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// Turned into an IOException so the single catch below handles cleanup and
					// sets ERROR_SDMOUNT.
					throw new IOException("FileNotFoundException");
				}
	            byte[] buf = new byte[1024];
	            int len;
	            while((len = zis.read(buf)) > 0){
	        		out.write(buf, 0, len);
	            }
	            // Each output is closed as soon as its entry is done, so at most one file is open
	            // at a time.
	            fclose(out);
	    	}
        	zis.close();
        }
        catch(IOException e){
        	e.printStackTrace();
            if(out != null) fclose(out);
            if(zis != null) fclose(zis);
            fclose(fis);
            fclose(afd);
            errorNo = ERROR_SDMOUNT;	
            return false;    	
    	}   
        
        // Final cleanup; closing streams that are already closed goes through fclose, which
        // ignores errors.
        if(out != null) fclose(out);
        if(zis != null) fclose(zis);
        fclose(fis);
        fclose(afd);
		return true;
	}
	
    private String getDirPath(){
    	String dir = null;
    	switch(pkgType){
    	case PKGTYPE_THEME:
        	dir = THEMES_DIR;
        	break;
    	case PKGTYPE_ICONPACK:
        	dir = ICONPACK_DIR;
        	break;
        	default:
            	dir = THEMES_DIR;
            	break;
    	}
    	return dir;
    }
    
    /**
     * Same switch as getDirPath, mapping pkgType to the preview folder.
     */
    private String getPreviewPath(){
    	String preview = null;
    	switch(pkgType){
    	case PKGTYPE_THEME:
        	preview = THEMES_PREVIEW;
        	break;
    	case PKGTYPE_ICONPACK:
        	preview = ICONPACK_PREVIEW;
        	break;
        	default:
        		preview = THEMES_PREVIEW;
            	break;
    	}
    	return preview;
    }
    
	private boolean fileCopy(String rfn, String wfn) {
        // Chain: asset bytes, then KeyFilterInputStream with readkey, then KeyFilterOutputStream
        // with writekey, then the file; the written bytes therefore depend on this device's
        // ANDROID_ID.
        readkey = mReadKeyString.getBytes();
        writekey = getDrm();
        FileInputStream fis = null;
	    KeyFilterInputStream kfis = null;
	    FileOutputStream fos = null;
	    KeyFilterOutputStream kfos = null;
        AssetFileDescriptor afd = null;
        try {
            afd = getAssets().openFd(rfn);
            if(afd == null){
            	errorNo = ERROR_OTHER;
            	return false;
            }
        } catch (IOException e) {
        	e.printStackTrace();
            fclose(afd);
            errorNo = ERROR_OTHER;
            return false;
        }
		try{
			fis = afd.createInputStream();
            kfis = new KeyFilterInputStream(fis, readkey);
            	        
	        File sDir = new File(Environment.getExternalStorageDirectory() + getDirPath());
	        if(!sDir.exists()){
	        	// mkdir creates only the last level; isEnableCopy has already created the parent
	        	// folder, so one level is enough here.
	        	sDir.mkdir();
	        }
	        String writePath = Environment.getExternalStorageDirectory() + getDirPath() + File.separator + wfn;
	        
	        try {
	        	fos = new FileOutputStream(writePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new IOException("FileNotFoundException");
			} 
            
        	kfos = new KeyFilterOutputStream(fos, writekey);
            // Copies in 64 KB chunks until read returns -1; an existing file at writePath is
            // overwritten because FileOutputStream truncates it.
            byte[] buffer = new byte[64 * 1024];
            int readCount;
            while ((readCount = kfis.read(buffer, 0, 64 * 1024)) != -1) {
                kfos.write(buffer, 0, readCount);
            }
		} catch (IOException e) {
			e.printStackTrace();
            if(kfis != null) fclose(kfis);
            if(kfos != null) fclose(kfos);
            fclose(fis);
            fclose(fos);
            fclose(afd);
            errorNo = ERROR_SDMOUNT;	
            return false;            
		}
		
        // The filter streams are closed before the streams they wrap; a second close of the same
        // stream is harmless through fclose.
        if(kfis != null) fclose(kfis);
        if(kfos != null) fclose(kfos);
		fclose(fis);
		fclose(fos);
		fclose(afd);
		
		return true;
	}

    /**
     * Closes while ignoring IOException and accepts null, so the cleanup paths can call it on any
     * stream whether or not it was opened.
     */
    private void fclose(Closeable c){
    	if (c != null) {
    		try {
    			c.close();
    		} catch (IOException e){
    		}
    	}
    }
    
    /**
     * Separate overload so descriptors are closed with the same null check and the same swallowed
     * exception.
     */
    private void fclose(AssetFileDescriptor fd){
    	if (fd != null) {
    		try {
    			fd.close();
    		} catch (IOException e){
    		}
    	}
    }
    
	// / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
	private boolean isEnableCopy() {
    	// Preconditions for the copy; each failure sets errorNo so the error dialog can say why.
    	String sDstate = Environment.getExternalStorageState();
    	if (!Environment.MEDIA_MOUNTED.equals(sDstate)) {
			errorNo = ERROR_SDMOUNT;
			return false;
		}
		
		File appRootDir = new File(Environment.getExternalStorageDirectory() + "/themelauncher");
		File appThemeDir = new File(Environment.getExternalStorageDirectory() + getDirPath());
		File appPreviewDir = new File(Environment.getExternalStorageDirectory() + getPreviewPath());
		if (!appRootDir.exists()) {
			appRootDir.mkdir();
		}
		if (!appThemeDir.exists()) {
			appThemeDir.mkdir();
		}
		if (!appPreviewDir.exists()) {
			appPreviewDir.mkdir();
		}

        // Checked after the mkdir calls because mkdir can fail without an exception, for example
        // on read-only storage.
        File tfd = new File(Environment.getExternalStorageDirectory()+getDirPath());
        if(!tfd.exists() || !tfd.isDirectory()){
			errorNo = ERROR_SDMOUNT;
			return false;
        }
        tfd = new File(Environment.getExternalStorageDirectory()+getPreviewPath());
		if(!tfd.exists() || !tfd.isDirectory()){
			errorNo = ERROR_SDMOUNT;
			return false;
        }
		
		long len = 0;
		// Sums the sizes of all source assets; a negative size stops the check, and
		// sizeOfAssetFile has already set ERROR_OTHER.
		for(String fn : mReadFileName){
			long tlen = sizeOfAssetFile(fn);
			if(tlen < 0){
				return false;
			} else{
				len += tlen;
			}
		}
		
		StatFs sfs = new StatFs(Environment.getExternalStorageDirectory().toString());
		// Requires free space of 1.5 times the total asset size. For example, 10 MB of assets
		// needs more than 15 MB available, or ERROR_ISFULL is set. The cast to long keeps blocks
		// times block size from overflowing int.
		if(len * 1.5 > (long) sfs.getAvailableBlocks() * sfs.getBlockSize()){
			errorNo = ERROR_ISFULL;
			return false;
		}

		return true;
	}
	
	private long sizeOfAssetFile(String fn){
		// -1 marks failure to callers; any value of zero or more is the descriptor's length.
		long len = -1;
        AssetFileDescriptor afd = null;
        try {
            afd = getAssets().openFd(fn);
            if(afd == null){
            	errorNo = ERROR_OTHER;
            	return len;
            } else {
            	len = afd.getLength();
                fclose(afd);
            }  
        } catch (IOException e) {
        	e.printStackTrace();
            fclose(afd);
            errorNo = ERROR_OTHER;
            return len;
        }
        return len;
	}
	
	// / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
	private MyBroadcastReceiver	mReceiver = new MyBroadcastReceiver();

	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Runs on the main thread, so showDialog is allowed; only the three registered actions
			// can arrive here.
			if (action.equals(COPY_END)) {
				checkThemeShop();
			} else if(action.equals("net.elrivo.themeinstaller.PROMPT_1304657910575.Colorful.AUTH_ACTION")) {
				// A missing result extra reads as 1 and is treated the same as a pass.
				int res = intent.getIntExtra("net.elrivo.themeinstaller.PROMPT_1304657910575.Colorful.AUTH_RESULT", 1);
				mLog("check result : " + Integer.toHexString(res));
				if (res == 1) {
					showDialog(DIALOG_CHECK_TSTORE_PASS);
				} else {
					showDialog(DIALOG_CHECK_TSTORE_ERROR);
				}
			} else if(action.equals(COPY_ERROR)){
				mLog("onReceive action is COPY_ERROR");
				showDialog(DIALOG_COPY_ERROR);
			}
		}
		
	}
	
	// / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
	private void setNotification(){
        PackageManager pm = getPackageManager();  
        ComponentName cn = null;
        PackageInfo pInfo = null;

        try {
			pInfo = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        // When versionName starts with "2.", this activity's component is disabled instead of
        // posting a notification. With several files, each alias component named after its file,
        // such as package name plus ".X" for "X.thm", is disabled too.
        if(pInfo != null && pInfo.versionName.startsWith("2.")){
    		pm.setComponentEnabledSetting(getComponentName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    		if(mWriteFileName.length > 1){
    	        for (String wfn : mWriteFileName) {
    	        	int last = wfn.indexOf(".thm");
    	        	String actName = getPackageName() + "." + wfn.substring(0, last);	        	
    	        	cn = new ComponentName(getPackageName(), actName);
    	    		pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);        	
    	        }
    		}
        } else {
			// The notification's PendingIntent reopens this activity with UNINSTALL set, which
			// sends onCreate into the uninstall branch.
			NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification note = new Notification(R.drawable.icon, getResources().getString(R.string.app_name), System.currentTimeMillis());
			Intent i = new Intent(MainActivity.this, MainActivity.class);
			i.putExtra(UNINSTALL, true);
			PendingIntent pi = PendingIntent.getActivity(MainActivity.this, 0, i, 0);
			note.setLatestEventInfo(MainActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.msg_noti), pi);
			mgr.notify(NOTIFICATION_ID, note);       	
        }
	}
	
	private void delNotification(){
		NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Uses the same NOTIFICATION_ID as setNotification; cancelling when nothing is posted has
        // no effect.
        mgr.cancel(NOTIFICATION_ID);
	}
	
	// / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / / /
	private Handler mUpdate = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Rows are updated only in multi-file mode while the progress dialog is still showing;
			// in single-file mode the messages are ignored.
			if(mReadFileName.length > 1 && pDlg != null && pDlg.isShowing()){
				mItem[msg.arg1].setMode(msg.what);
			}
		}
	};

	private boolean isInstallPackage(){
		boolean bRet = false;
		int verState = isInstallButterfly();
		boolean checked = false;
		
		// VER_NEED_UPDATE never sets checked, so an outdated launcher always returns false, even
		// if a substitute is installed.
		if (verState == VER_NOT_INSTALLED) {
			if (checkOtherLauncher()) {
				checked = true;
			}
		} else if(verState == VER_OK){
			checked = true;
		}
		
    	if(checked){
    		// A usable launcher must also resolve the theme detail action; without it the result
    		// stays false.
    		Intent intent = new Intent("net.elrivo.butterfly.launcher.intent.action.ACTION_VIEW_THEME_DETAIL");
    		ComponentName cn = intent.resolveActivity(getPackageManager());
    		if(cn != null) bRet = true;
    	}
		
		return bRet;
	}
}
