/*
 * Runs the game's main activity on top of the Unity player activity, and offers many public
 * helpers that report device, storage and network facts, read assets and expansion files, show
 * dialogs and forward notification requests. onCreate builds the main and patch OBB paths into the
 * static csrExpansion handler, loads config values, starts push registration and registers screen
 * and low-battery receivers. The OBB accessors depend on that handler, and on obbMount having
 * filled its two mounts. onStart checks the storage permission, and a grant restarts the process.
 * Keyboard state carries across pause and resume through two flags, and cleanup unregisters
 * receivers and force-unmounts the OBBs.
 */
package com.nordemex.racerclassics;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.support.Main;
import com.google.android.gcm.GCMRegistrar;
import com.nordemex.cscaller.CSCaller;
import com.nordemex.csr_config.CSRConfig;
import com.nordemex.csrclassics.CSRTwitter;
import com.nordemex.csrclassics.UnityPlayerActivity;

import notifications.NotificationBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ClassicsPlayerActivity extends UnityPlayerActivity
{
	/**
	 * Set true at the end of onCreate and false in cleanup. It is static, so any code in the
	 * process sees the current activity's state.
	 */
	static public boolean mIsRunning = false;
	/**
	 * Resolved in onCreate from the "app_name" string resource. It is used as the store manager's
	 * name and as the title in notify.
	 */
	private static String  mAppName = null;
	/**
	 * Resource ids stay at -1 until onCreate resolves them with getIdentifier, which gives 0 for a
	 * name it cannot find.
	 */
	static int    mAppNameId = -1;
	private static int    mAppIconId = -1;
	private static int    mNotifIconId = -1;
	private static final String CSRTAG = "ClassicsJava::ClassicsPlayerActivity::";
	public GooglePlayAppStoreManager mGooglePlayAppStoreManager;
	/**
	 * An empty string means no push registration is known. initializeGooglePushMessaging fills it
	 * from GCMRegistrar, and validateRegistration empties it when the stored app version differs.
	 */
	public static String mDeviceToken = "";
	
	/**
	 * Empty until onStart replaces it with a one-element list on API levels below 33. On newer
	 * levels it stays empty, so hasAllPermissions passes and no dialog appears. Arrays.asList
	 * gives a fixed-size list, so elements cannot be added to it later.
	 */
	private static List<String> requiredPermissions = new ArrayList<String>();
	/**
	 * Maps a permission name to the text shown to the user. It is filled in onCreate and read when
	 * building the explain and denied messages.
	 */
	private static Map<String,String> permissionExplanations = new HashMap<String, String>();
	/**
	 * Only results carrying this code are handled in onRequestPermissionsResult; other codes go to
	 * the superclass.
	 */
	final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
	
	/**
	 * Returns true when the permission is already granted. Otherwise it appends the permission to
	 * the list and returns false, so false means "added to the request".
	 */
	private boolean addPermission(List<String> permissionsList, String permission) {
		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			return false;
		}
		return true;
	}
	
	/**
	 * Gathers each ungranted required permission along with its explanation, then asks the user
	 * through an OK/Cancel dialog. The OK listener receives the list of missing permissions.
	 */
	private void checkPermissions(){
		Log.d(CSRTAG, "in check permissions!");
		List<String> permissionsNeeded = new ArrayList<String>();
		List<String> permissionsList = new ArrayList<String>();
		for (int i = 0; i < requiredPermissions.size(); i++) {
			if (!addPermission(permissionsList, requiredPermissions.get(i))) {
				permissionsNeeded.add(permissionExplanations.get(requiredPermissions.get(i)));
			}
		}
		if (permissionsList.size() > 0) {
			if (permissionsNeeded.size() > 0) {
				// Explain why the permissions are needed before asking for them
				String message = getStringFromResources("permissions_explain_base") + "\n" + permissionsNeeded.get(0);
				for (int i = 1; i < permissionsNeeded.size(); i++) {
					message = message + ",\n" + permissionsNeeded.get(i);
				}
				// The raw cast lets the List be handed over as an ArrayList. The 1 passed to the
				// cancel listener differs from the 0 used in the denied dialog.
				showMessageOKCancel(message + ".", new StringListClickListener(this, (ArrayList) permissionsList),
					new SettingsDialogClickListener(this, 1));
				return;
			}
			requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
		}
	}
	
	/**
	 * Looks up a string resource by name. If the name is unknown, getIdentifier yields 0 and
	 * getString throws Resources.NotFoundException, which is not caught here, unlike in
	 * getStringForC.
	 */
	private String getStringFromResources(String resourceString){
		return getResources().getString(getResources().getIdentifier(resourceString, "string", 
			getPackageName()));
	}
	
	/**
	 * Either reports which permissions were refused, or schedules a restart of the activity and
	 * exits the process so the restarted process runs with the new grant.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
						String permissions[], int[] grantResults){

		switch (requestCode) {
			case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
				Map<String, Integer> perms = new HashMap<>();
				// Initiate with 0 results
				perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
				for (int i = 0; i < permissions.length; i++) {
					perms.put(permissions[i], grantResults[i]);
				}
				// Only the storage permission decides between the two branches; other entries only
				// add lines to the message.
				if ( perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
					// If permission denied, show error message
					String message = getStringFromResources("permissions_denied");
					for(int i = 0; i < permissions.length; i++){
						// One explanation line is added for every permission in the result that
						// was not granted.
						if (perms.get(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
							message = message + "\n" + permissionExplanations.get(permissions[i]);
						}
					}
					message = message + ".";
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(message)
						.setPositiveButton(android.R.string.ok, 
						new SettingsDialogClickListener(this, 0))
						.create()
						.show();
				}
				else {
					Log.d(CSRTAG, "Permissions accepted! We are restarting our app...");
					// The restart goes through a PendingIntent fired by AlarmManager, so it
					// survives the System.exit below.
					Intent relaunchApplicationIntent = new Intent(this, ClassicsPlayerActivity.class);
					int code = 7171717; // Arbitrary intent code
					
					int flags = PendingIntent.FLAG_CANCEL_CURRENT;
					// From API 31 a PendingIntent must declare its mutability, so FLAG_MUTABLE is
					// added there. Older levels keep only FLAG_CANCEL_CURRENT, which replaces any
					// earlier intent with the same code.
					if (android.os.Build.VERSION.SDK_INT >= 31) {
						flags |= PendingIntent.FLAG_MUTABLE;
					}
					
					PendingIntent pendingRelaunchApplicationIntent = PendingIntent.getActivity(this, code,
						relaunchApplicationIntent, flags);
					AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
					mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
						pendingRelaunchApplicationIntent); // 100 is 100ms before relaunch
					// This ends the process at once. The alarm set 100 ms ahead then starts the
					// activity in a fresh process.
					System.exit(0);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
	}
	
	/**
	 * Runtime checks run only on API 23 and above. Below that every call returns true, as it also
	 * does whenever requiredPermissions is empty.
	 */
	public boolean hasAllPermissions(){		
		Log.d(CSRTAG, "In hasAllPermissions");
		if (getAPILevel() >= 23){ // For Android 6.0 and above
			for (int i = 0; i < requiredPermissions.size(); i++)
			{
				if (checkSelfPermission(requiredPermissions.get(i)) != PackageManager.PERMISSION_GRANTED)
				{
					Log.d(CSRTAG, "We don't have permission: " + requiredPermissions.get(i));
					return false;
				}
			}
		}
		Log.d(CSRTAG, "We have all permissions!");
		return true;
	}
	
	/**
	 * Shows a two-button dialog. Both listeners come from the caller, so all the follow-up logic
	 * lives in those listener classes.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener,
		DialogInterface.OnClickListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, cancelListener)
			.create()
			.show();
	}
	
	/**
	 * A 1x1 text field added only when the native keyboard is in use. It stays null otherwise, so
	 * getKeyboardText must not be called in that case.
	 */
	EditText mDummyKeyboardView = null;
	/**
	 * Set once in onCreate from detectNativeKeyboard, and it decides whether the dummy view
	 * exists.
	 */
	private boolean useNativeKeyboard = false;
	/**
	 * Persisted in mPrefs under FULLSCREEN_MODE by updateFullscreenMode, and read back in
	 * onCreate.
	 */
	protected boolean useFullscreen = false;
	/**
	 * Opened in onCreate under the name of the LocalNotificationScheduler class. It holds the
	 * fullscreen flag and the values written by updatePlayerPrefsBoolean.
	 */
	private SharedPreferences mPrefs;
	/**
	 * Compared with each new configuration so a locale change is reported to the script side only
	 * once.
	 */
	private Locale CurrentLocale = Locale.getDefault();
	private NotificationServiceClient mNotificationManager;

	// Class enabling game to listen for screen on/off
	private CSRScreenReceiver mScreenReceiver;
	
	public CSRCompress Compress = null;
	
	/**
	 * True from showKeyboard until hideKeyboard. The pause/resume code uses it to decide whether
	 * the keyboard has to be shown again.
	 */
	boolean mKeyboardActive = false;
	/**
	 * Copy of mKeyboardActive taken in onPause and consumed and reset in onResume.
	 * isKeyboardActive counts it, so the keyboard still reads as active while the activity is
	 * paused.
	 */
	private boolean mKeyboardActiveAfterResume = false;
	private BatteryChangeReceiver batteryChangeReceiver = null;
	
		
	// OBB Expansion handler
	private static ObbExpansion csrExpansion = null;
	
	/**
	 * Built in onCreate as "main.<versionCode>.<package>.obb". For version code 42 and package p,
	 * that gives "main.42.p.obb", and the patch name is built the same way.
	 */
	private static String MainFilename = null;
	private static String PatchFilename = null;
	
	//Apk Host System
	
	private static ZipFileHandle csrAPKFile = null;
	
	/**
	 * Works depth first, so children are deleted before their directory. File.delete fails on a
	 * directory that still has entries, and that case is logged. A path that does not exist throws
	 * FileNotFoundException.
	 */
	public static void deleteRecursively(File f) throws FileNotFoundException
	{
		if (!f.exists())
			throw new FileNotFoundException(f.getAbsolutePath());
		if (f.isDirectory()) {
			for (File c : f.listFiles())
				deleteRecursively(c);
		}
		if(f.isDirectory() && f.listFiles().length > 0)
		{
			Log.d(CSRTAG, "[OLD-METRICS-FILES] directory " +f.getName()+" isnt empty");
		}
		boolean success = f.delete();
		Log.d(CSRTAG, "[OLD-METRICS-FILES] Deleting " + (f.isDirectory()? "directory" : "file") +
			" '" + f.getAbsolutePath() + (success?" success":" failed"));
	}
	
	/**
	 * Returns every file and directory below path, with a directory's contents listed before the
	 * directory itself. For A/b.txt that order is [A/b.txt, A].
	 */
	private List<File> recursiveScan(File path)
	{
		List<File> total = new ArrayList<>();
		File[] files = path.listFiles();
		for (File f : files)
		{
			if (f.isDirectory())
			{
				total.addAll(recursiveScan(f));
			}
			total.add(f);
		}
		return total;
	}	
	
	/**
	 * Deletes any file or directory under the app's files dir whose name matches an entry in the
	 * set, ignoring case, so "tapjoy" matches "Tapjoy". A matching directory is removed together
	 * with everything inside it.
	 */
	private void deleteOldMetricsFiles()
	{
		//add files to blacklist
		HashSet<String> deleteNames = new HashSet<>(Arrays.asList(
			"AdjustAttribution",
			"AdjustIoActivityState",
			"AdjustIoPackageQueue",
			"AdjustSessionCallbackParameters",
			"Tapjoy",
			"NmgPortal",
			"NmgMetrics",
			"adc",
            "tjc",
			"Apsalar.sqlite",
			"ApsalarAppPrefs",
			"FLURRY_SHARED_PREFERENCES",
			"com.facebook.sdk.appEventPreferences",
			"com.facebook.sdk.attributionTracking",
			"tapjoyCacheData",
			"fiverocks",
			"tjcPreferences"
			));
		
		File scanPath = getApplicationContext().getFilesDir();
		List<File> filesToCheck =  recursiveScan(scanPath);
		// The list is taken before anything is deleted. Since children come before their parent,
		// an unmatched child is logged as kept and is then removed later along with its matching
		// parent.
		File[] filesToCheckArray = filesToCheck.toArray(new File[filesToCheck.size()]);
		Log.d(CSRTAG, "[OLD-METRICS-FILES] Looking in '" + scanPath + "' for legacy files to delete" );
		for(int i=0; i<filesToCheckArray.length;i++)
		{
			if(filesToCheckArray[i].isDirectory())
				Log.d(CSRTAG, "[OLD-METRICS-FILES] moving to '" + filesToCheckArray[i].getAbsolutePath() + "' for legacy files to delete" );
			String name = filesToCheckArray[i].getName();
			boolean found = false;
			for(String deleteName: deleteNames)
			{
				if(name.toLowerCase().equals(deleteName.toLowerCase()))
				{
					String type = "file";
					if(filesToCheckArray[i].isDirectory())
						type = "directory";
					Log.d(CSRTAG, "[OLD-METRICS-FILES] Deleting " + type + " '"+  filesToCheckArray[i].getName() + "' as the name is '" + deleteName + "'" );
					found = true;
					try {
						// Errors from a single entry are logged and the loop moves on to the next
						// entry.
						deleteRecursively(filesToCheckArray[i]);
					} catch (Exception e) {
						Log.d(CSRTAG, "[OLD-METRICS-FILES] Exception deleting file: " + e.getMessage());
                    }
					// Stops at the first matching name, so each entry is deleted at most once.
					break;
				}
			}
			if(!found)
			{
				Log.d(CSRTAG, "[OLD-METRICS-FILES] NOT deleting '" +  filesToCheckArray[i].getName() +"'" );
			}
		}
	}
	
	/**
	 * Deletes the main or the patch OBB from the directory given by ObbExpansion.obbPath. A
	 * missing file counts as success, and false comes back only when an exception is thrown.
	 */
	public boolean DeleteObb(boolean patch)
	{
		String filename = "OBBMain";
		
		String base = ObbExpansion.obbPath(getBundleIdentifier());
		
		if (patch)
		{
			filename = "OBBPatch";
		}
		
		// Maps the alias chosen above to the full path built from the static file names that
		// onCreate sets.
		if (filename.equals("OBBMain"))
		{
			filename = base + "/" + MainFilename;
		}
		else if (filename.equals("OBBPatch"))
		{
			filename = base + "/" + PatchFilename;
		}
		
		try{
			File obb = new File(filename);
			if (obb.exists())
			{
				obb.delete();
			}
			return true;
		}
		catch (Exception e)
		{
			Log.e("OBB","Failed to delete OBB!");
			return false;
		}
	}
	
	
	
	
	/**
	 * Returns the current byte length of the patch or main OBB file, or 0 when that file does not
	 * exist. It needs csrExpansion, which onCreate sets.
	 */
	public int GetObbDownloadedSize(boolean patch)
	{
		if (patch){
			File obbFile = csrExpansion.secondaryFile;
			if(obbFile.exists())
				return (int) obbFile.length();
		}
		else{
			File obbFile = csrExpansion.obbFile;
			if( obbFile.exists() )
				return (int) obbFile.length();
		}
		return 0;
	}
	
	/**
	 * Both values come from CSRConfig, which onCreate loads. The four characters select which
	 * stored value to read.
	 */
	public long GetObbExpectedCrc(boolean patch){
		if (patch){
			return CSRConfig.getLongValue('S', 'P', 'O', 'C');
		}
		return CSRConfig.getLongValue('S', 'M', 'O', 'C');
	}

	/**
	 * The patch is read through storageMount and the main OBB through zipMount. Each returns null
	 * until obbMount has set the matching mount.
	 */
	public byte[] LoadOBBFile(String path, boolean patch)
	{
		if ( patch && csrExpansion.storageMount != null ){
			return csrExpansion.storageMount.readFile(path);
		}
		if ( !patch && csrExpansion.zipMount != null){
			return csrExpansion.zipMount.readFile(path);
		}
		return null;
	}

	public boolean OBBFileExists(String path, boolean patch)
	{
		if ( patch && csrExpansion.storageMount != null){
			return csrExpansion.storageMount.fileExists(path);
		}
		if ( !patch && csrExpansion.zipMount != null){
			return csrExpansion.zipMount.fileExists(path);
		}
		return false;
	}
	
	/**
	 * Mounts the main OBB with a key taken from the config and the patch OBB without one. The
	 * result reports only whether the patch mount object was created; the main mount's state is
	 * read through isObbMounted and hasObbMountError.
	 */
	public boolean obbMount()
	{
		ObbExpansion handler = csrExpansion;
		Log.d("ClassicsJava::", "Beginning async OBB mounting process.");
		String mainKey = CSRConfig.getValue('S', 'M', 'O', 'K');
		handler.zipMount = handler.mount(handler.obbFile, false, mainKey);
		handler.storageMount = handler.mount(handler.secondaryFile, true, null);
		return handler.storageMount != null;
	}
	
	/**
	 * Passes false, while cleanup passes true for the same mounts when the activity is destroyed.
	 */
	public void obbUnmount(){
		ObbExpansion handler = csrExpansion;
		Log.d("ClassicsJava::", "Unmounting OBBs!");
		if (handler.zipMount != null){
			handler.zipMount.unmount(false);
		}
		if (handler.storageMount != null){
			handler.storageMount.unmount(false);
		}
	}

	/**
	 * Reads a file from the "assets/" folder of the zip registered by RegisterAPKFilename, in 1 KB
	 * chunks. csrAPKFile is dereferenced before the try block, so registration must have run
	 * first.
	 */
	public byte[] LoadAPKFile(String path)
	{
		ZipFile zf = csrAPKFile.zipFile;
		try
		{
			// Leading slashes are stripped, so "/data/x.bin" is looked up as "assets/data/x.bin".
			// An empty path throws inside the try block and ends up returning null.
			while (path.charAt(0) == '/')
			{
				path = path.substring(1);
			}

			ZipEntry entry = zf.getEntry("assets/" + path);
			if (entry == null)
			{
				Log.d("ClassicsJava::", "LoadFile: File " + path + " not found in APK");
				return null;
			}

			InputStream inputStream = zf.getInputStream(entry);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int read;
			while ((read = inputStream.read(data, 0, 1024)) != -1)
			{
				buffer.write(data, 0, read);
			}
			buffer.flush();
			byte[] result = buffer.toByteArray();
			inputStream.close();
			return result;
		}
		catch (Exception e)
		{
			Log.d("ClassicsJava::", "Unexpected exception " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Registered in onCreate only for ACTION_BATTERY_LOW, so each broadcast it gets becomes one
	 * low-battery callback.
	 */
	public class BatteryChangeReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			TryDoLowBatteryWarningCallback();
		}
	}
	
	/**
	 * CSCaller.Call takes a "Class:Method" target string, and the memory callback below works the
	 * same way.
	 */
	public void TryDoLowBatteryWarningCallback() {
		CSCaller.Call("AndroidApplicationManager:OnLowBatteryWarningCallback");
	}
	
	public void TryDoLowMemoryWarningCallback() {
		CSCaller.Call("AndroidApplicationManager:OnLowMemoryWarningCallback");
	}
	
	/**
	 * Order matters here. CSRConfig must be loaded before push setup reads the sender id, mPrefs
	 * must exist before updateFullscreenMode writes to it, and mAppName must be set before the
	 * store manager gets it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Main.Start(this);
		Log.d(CSRTAG, "onCreate");

		super.onCreate(savedInstanceState);
		
		permissionExplanations.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			getStringFromResources("permissions_explain_storage"));
		
		mPrefs = getSharedPreferences(LocalNotificationScheduler.class.getName(), Context.MODE_PRIVATE);

		Compress = new CSRCompress();

		CurrentLocale = getResources().getConfiguration().locale;

		CSRConfig.loadKeyValuePairs(this);

        // The version code is 0 if the package lookup fails, which would give names like
        // "main.0.<package>.obb".
        String versionString = String.valueOf(getApplicationVersionCode());

        MainFilename = "main." + versionString + "." + getBundleIdentifier() + ".obb";
        
        PatchFilename = "patch." + versionString + "." + getBundleIdentifier() + ".obb";

		//Load filenames

		String MainFile = ClassicsPlayerActivity.MainFilename;
		String PatchFile = ClassicsPlayerActivity.PatchFilename;
		String bundle = getBundleIdentifier();
		
		// Retrieve the main and patch OBB ready for mounting
		{
			String APPLICATION_PACKAGE_NAME = bundle;
			ObbExpansion handler = new ObbExpansion();
			handler.activity = this;

			// Path to the root of expansion files
			String storage_name = Environment.getExternalStorageDirectory().getAbsolutePath();
			String ObbRoot = storage_name + "/Android/obb/" + APPLICATION_PACKAGE_NAME;

			File file = new File(ObbRoot);

			if (file.exists()) {
				Log.d("ClassicsJava::", "Obb root exists: " + file.getAbsolutePath());
			} else {
				Log.e("ClassicsJava::", "Obb root failed to open: "+ file.getAbsolutePath() );
			}

			Log.v("ClassicsJava::", "ObbRoot: " + file.getAbsolutePath());

			String pathname = file.getAbsolutePath() + "/" + MainFile;
			String main = new String(pathname);
			Log.v("ClassicsJava::", main);
			
			File MainObb = new File(main);
			handler.obbFile = MainObb;
			
			String pathnamePatch = file.getAbsolutePath() + "/" + PatchFile;
			String patch = new String(pathnamePatch);
			Log.v("ClassicsJava::", patch);

			File PatchObb = new File(patch);
			handler.secondaryFile = PatchObb;

			if ( handler.zipMount != null ){
				handler.zipMount.mountedPath = MainObb.getAbsolutePath();
			}
			if (handler.storageMount != null)
			{
				handler.storageMount.mountedPath = PatchObb.getAbsolutePath();
			}
			
			Log.v("ClassicsJava::", "MainFilename: " + MainObb.getAbsolutePath());
			Log.v("ClassicsJava::", "PatchFilename: " + PatchObb.getAbsolutePath());
			
			// Every OBB accessor in this class dereferences this static handler, so none of them
			// may run before onCreate.
			csrExpansion = handler;
		}

		// The assignment inside the call also stores the resolved id in mAppNameId.
		mAppName = getString(mAppNameId = this.getResources().getIdentifier("app_name", "string", this.getPackageName()));
		mAppIconId = this.getResources().getIdentifier("app_icon", "drawable", this.getPackageName());
		mNotifIconId = this.getResources().getIdentifier("notification_icon", "drawable", this.getPackageName());

		useNativeKeyboard = detectNativeKeyboard();
		if (useNativeKeyboard) this.setupDummyKeyboard();
		
		// Push setup catches its own runtime errors, so a device without the needed services still
		// finishes onCreate.
		initializePushMessaging();
		
		CSRTwitter.Instance().onCreate(this);
		
		mGooglePlayAppStoreManager = new GooglePlayAppStoreManager(this, mAppName);
	

		// Restores the saved fullscreen choice, which defaults to false. updateFullscreenMode then
		// writes it back and applies it.
		useFullscreen = mPrefs.getBoolean(FULLSCREEN_MODE, false);
		updateFullscreenMode(useFullscreen);

		// Every _native notification method below sends its request through this client.
		mNotificationManager = new NotificationServiceClient(this, false, true);

		
		// Screen on/off and user-present broadcasts go to this receiver until cleanup unregisters
		// it.
		mScreenReceiver = new CSRScreenReceiver();
		IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mScreenReceiver, screenStateFilter);
		
		batteryChangeReceiver = new BatteryChangeReceiver();

		IntentFilter lbw = new IntentFilter(Intent.ACTION_BATTERY_LOW);

		registerReceiver(batteryChangeReceiver, lbw);
		
		mIsRunning = true;
		
		// Runs last and is wrapped, so a failure while deleting old files cannot abort onCreate
		// after the receivers are registered.
		try{
			deleteOldMetricsFiles();
		}
		catch(Exception e)
		{
			Log.d(CSRTAG, "Exception when attempting to delete old metrics files: " + e.getMessage());
		}
				
		Log.d(CSRTAG, "onCreate END");
	}
	
	/**
	 * commit writes the preference synchronously before ImmersiveModeTask runs. This is also
	 * called on resume and on focus gain so the mode is applied again.
	 */
	public void updateFullscreenMode(boolean fullscreen) {
		useFullscreen = fullscreen;
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(FULLSCREEN_MODE, useFullscreen);
		editor.commit();
		new ImmersiveModeTask(this).execute();
	}
	
	public boolean getFullscreenMode() {
		return useFullscreen;
	}
	
	/**
	 * The field is 1x1 and so hardly visible, yet it can still take focus for the input method.
	 * The input type asks for plain text without suggestions, and the IME option turns off the
	 * full-screen extract editor.
	 */
	private void setupDummyKeyboard() {
		mDummyKeyboardView = new KeyboardEditText(this, this);
		mDummyKeyboardView.setInputType(InputType.TYPE_CLASS_TEXT |
								InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
								InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                                );
		mDummyKeyboardView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		mDummyKeyboardView.setSingleLine(false);
		mDummyKeyboardView.setFocusable(true);
		mDummyKeyboardView.addTextChangedListener(new KeyboardDismissWatcher(this));
		
		LinearLayout.LayoutParams dummyKeyboardParams = new LinearLayout.LayoutParams(1,1);
		addContentView(mDummyKeyboardView, dummyKeyboardParams);
	}

	/**
	 * Posted to the UI thread, because the dummy text view may only be changed there.
	 */
	public void setKeyboardText(final String text) {
		runOnUiThread(new AlertOrTextUpdateRunnable(this, text));
	}
	
	public String getKeyboardText() {
		return mDummyKeyboardView.getText().toString();
	}

	public void updatePlayerPrefsBoolean(String key, boolean value) {
	   SharedPreferences.Editor editor = mPrefs.edit();
	   editor.putBoolean(key, value);
	   editor.commit();
	}
	
	/**
	 * Parses the SDK string, so API 19 and above use the native keyboard path.
	 */
	public boolean detectNativeKeyboard() {
		return Integer.parseInt(android.os.Build.VERSION.SDK) >= 19;
	}
	
	public boolean useNativeKeyboard() {
		return useNativeKeyboard;
	}
	
	/**
	 * Also true between onPause and onResume when the keyboard was open at pause time.
	 */
	public boolean isKeyboardActive() {
		return mKeyboardActive || mKeyboardActiveAfterResume;
	}

	/**
	 * Validation comes first, so a token left from another app version is dropped before it is
	 * read. The missing-package case throws UnsupportedOperationException, a RuntimeException
	 * caught below, so it only logs.
	 */
	private void initializeGooglePushMessaging() {
		Log.d(CSRTAG, "Validating registration version.");
		validateRegistration();
	    try {
	    	// Make sure the device has the proper dependencies. 
	    	PackageManager packageManager = getPackageManager();
	    	try {
	    		packageManager.getPackageInfo("com.google.android.gsf", 0);
	    	} catch (PackageManager.NameNotFoundException e) {
	    		throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
	    	}
	    	
	    	GCMRegistrar.checkDevice(this);
	    	
	  		// Get GCM registration ID
	  		mDeviceToken = GCMRegistrar.getRegistrationId(this);
	        
	        // With no stored token, any old registration is dropped and a new one is requested
	        // with the sender id from CSRConfig. mDeviceToken is not updated here.
	        if (mDeviceToken.equals("")) {
			  	String[] senderId = { CSRConfig.getValue('G', 'C', 'M', 'I') };
			  	
			  	// Unregister possible old token
			  	GCMRegistrar.unregister(this);
			  	
			  	// Register token
			  	GCMRegistrar.register(this, senderId);
	        } else {
	    	  Log.d(CSRTAG, "Device Token: " + mDeviceToken);
	        }
	    }catch (RuntimeException e){
	    	Log.e(CSRTAG, "ClassicsPlayerActivity.initializeGooglePushMessaging(): caught an exception");
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Compares the stored "RegisteredVersion" with the app's versionName; a missing stored value
	 * reads as "?". For stored "1.2" and app "1.3" the token is cleared and "1.3" is saved. The
	 * new version is saved even when unregistering throws.
	 */
	private void validateRegistration() {
		String appVersion = getApplicationVersion();
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		String registeredVersion = prefs.getString("RegisteredVersion", "?");
		Log.d(CSRTAG, "Registered version: " + registeredVersion + ", app version: " + appVersion);
		if (!registeredVersion.equals(appVersion)) {
			try {
				Log.d(CSRTAG, "Unregister and clear current device token.");
				GCMRegistrar.unregister(this);
				GCMRegistrar.internalUnregister(this);
				mDeviceToken = "";
			} catch (RuntimeException e) {
				Log.e(CSRTAG, "ClassicsPlayerActivity.validateRegistration(): caught an exception");
				e.printStackTrace();
			}
			writeRegisteredVersion(prefs, appVersion);
		}
	}
	
	private void writeRegisteredVersion(SharedPreferences prefs, String version) {
		SharedPreferences.Editor editor = prefs.edit();
		Log.d(CSRTAG, "Writing last registration version: " + version + " to shared prefs.");
		editor.putString("RegisteredVersion", version);
		// apply writes in the background. This is unlike the synchronous commit used for the
		// fullscreen flag.
		editor.apply();
	}
	
	private void initializePushMessaging() {
		initializeGooglePushMessaging();			
		Log.d(CSRTAG, "Finished initializing push.");
	}
	
	/**
	 * Hands this activity and the given value to CSCaller.Initialise.
	 */
	public void initCSFunctions(long unityActive) {
		Log.d(CSRTAG, "initCSFunctions");
		CSCaller.Initialise(this, unityActive);
	}

	private static final String FULLSCREEN_MODE = "FULLSCREEN_MODE";

	/**
	 * Returns the text of the named string resource, or the name itself when no such resource
	 * exists. For example, "missing_key" comes back as "missing_key".
	 */
	public String getStringForC(String resourceName) {
		String resourceString = resourceName;

		try {
			int resId = getResources().getIdentifier(resourceName, "string", 
				getPackageName());
			resourceString = getResources().getString(resId);
		} catch (Resources.NotFoundException e) {
			// Fall back to the resource name
		}

		return resourceString;
	}

	@Override
	public void onDestroy() {
	  	cleanup();
	    super.onDestroy();
	}

	/**
	 * Can run twice, from onPause while finishing and again from onDestroy. The receiver fields
	 * are set to null after unregistering, so the second run skips them.
	 */
	public void cleanup() {
		Log.d(CSRTAG, "onDestroy");
		try {
          	Context applicationContext = getApplicationContext();
	      	// The GCM receiver is checked and cleared while holding the GCMRegistrar class lock,
	      	// so two callers cannot both unregister it.
	      	synchronized(GCMRegistrar.class){
          		if(GCMRegistrar.receiver !=null){
          			Log.v("GCMRegistrar", "Unregistering receiver");
          			applicationContext.unregisterReceiver(GCMRegistrar.receiver);
          			GCMRegistrar.receiver = null;
          		}
          	}
		} catch (Exception e) {
			Log.d(CSRTAG, "Caught unexpected exception " + e.getMessage());
			e.printStackTrace();
		}
		
		if (mScreenReceiver != null) {
			unregisterReceiver(mScreenReceiver);
			mScreenReceiver = null;
		}
		if (batteryChangeReceiver != null) {
			unregisterReceiver(batteryChangeReceiver);
			batteryChangeReceiver = null;
		}

		if (mGooglePlayAppStoreManager != null) {
			mGooglePlayAppStoreManager.Dispose();
		}

		if (csrExpansion != null) {
			Log.d("ClassicsJava::", "Force Unmounting OBBs!");
			ObbExpansion handler = csrExpansion;
			if (handler.zipMount != null){
				handler.zipMount.unmount(true);
			}
			if (handler.storageMount != null)
			{
				handler.storageMount.unmount(true);
			}
        }

		mIsRunning = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The keyboard state is saved before hideKeyboard clears mKeyboardActive. When the activity is
	 * finishing, onStop and cleanup run here and the process is killed, so super.onPause and
	 * onDestroy are not reached.
	 */
	@Override
	public void onPause()
	{
		Log.d(CSRTAG, "onPause");
		if (useNativeKeyboard())
		{
			mKeyboardActiveAfterResume = mKeyboardActive;
			if (mKeyboardActiveAfterResume)
			{
				Log.d(CSRTAG, "  mKeyboardActiveAfterResume TRUE");
			}
			else
			{
				Log.d(CSRTAG, "  mKeyboardActiveAfterResume FALSE");
			}
			if (mKeyboardActive) hideKeyboard();
		}

		if (this.isFinishing())
		{
			Log.d(CSRTAG, "DestroyingApp");
			
			onStop();
			cleanup();
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		super.onPause();
	}

	/**
	 * mKeyboardActive is cleared first because __showKeyboard does nothing while that flag is
	 * true. The saved flag is then reset, so only one resume restores the keyboard.
	 */
	@Override
	public void onResume()
	{
		Log.d(CSRTAG, "onResume");
		if (useNativeKeyboard())
		{
			if (mKeyboardActiveAfterResume)
			{
				mKeyboardActive = false;
				Log.d(CSRTAG, "mKeyboardActive TRUE");
				__showKeyboard(true);
			}
			else
			{
				Log.d(CSRTAG, "mKeyboardActive FALSE");
			}
			mKeyboardActiveAfterResume = false;
		}

		updateFullscreenMode(useFullscreen);
		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		Log.d(CSRTAG, "onStart");
		
		// Below API 33 the storage permission is required. On newer levels the list is left as it
		// is.
		if (getAPILevel() < 33){
			requiredPermissions =
				Arrays.asList(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		
		if (!hasAllPermissions()){
			checkPermissions();
		}

		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		Log.d(CSRTAG, "onStop");
		super.onStop();
	}
	
	@Override
	public void onLowMemory() {
		Log.w(CSRTAG, "Low memory: onLowMemory()");
		TryDoLowMemoryWarningCallback();
	}
	
	/**
	 * Levels below 5, which is TRIM_MEMORY_RUNNING_MODERATE, are only logged. That level and every
	 * higher one fire the low-memory callback.
	 */
	@Override 
	@SuppressLint("Override") 
	public void onTrimMemory(int level) {
		Log.d(CSRTAG, "Low memory: onTrimMemory() " + level + " currently ignored if < 5");
		if (level < 5) return;
		TryDoLowMemoryWarningCallback();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.d(CSRTAG, "onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			updateFullscreenMode(useFullscreen);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		Log.d(CSRTAG, "onConfigurationChanged");
		
		// Only a real change of locale fires the callback, and the stored locale is updated before
		// the call.
		if ( !CurrentLocale.equals(newConfig.locale) ) {
			Log.d(CSRTAG, "Locale changed... from " + CurrentLocale.toString() 
				+ " to " + newConfig.locale);
			CurrentLocale = newConfig.locale;
			CSCaller.Call("AndroidSpecific:KickBackOnLocaleChanged");
		}	
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstance)
	{
		Log.d(CSRTAG, "onSaveInstaneState");
		super.onSaveInstanceState(savedInstance);
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    Log.d(CSRTAG, "onActivityResult(" + requestCode + "," + resultCode 
		    + "," + intent);
		super.onActivityResult(requestCode, resultCode, intent);
    }
	
	@Override
    public void onBackPressed() {
    	Log.d(CSRTAG, "ClassicsPlayerActivity onBackPressed");
    	super.onBackPressed();
    }
	
	/**
	 * Parses the HTML and drops its markup, keeping only the plain text.
	 */
	public String ConvertHtmlToSpanned(String html){
		return Html.fromHtml(html).toString();
	}

	/**
	 * "OBBMain" and "OBBPatch" are aliases for the full expansion-file paths, and any other value
	 * is used as the path itself. The check runs on a new thread, so this method returns before it
	 * finishes.
	 */
	public void CheckOilLevels(String filename, boolean dofast)
	{
		String path = filename;
		if (filename.equals("OBBMain"))
		{
			path = ObbExpansion.obbPath(this.getBundleIdentifier()) + "/" + ClassicsPlayerActivity.MainFilename;
		}
		else if (filename.equals("OBBPatch"))
		{
			path = ObbExpansion.obbPath(this.getBundleIdentifier()) + "/" + ClassicsPlayerActivity.PatchFilename;
		}

		Log.d(CSRTAG, "ComputeCrc " + path);
		Thread someThread = new Thread(new BackgroundCrcCheck (path, filename, dofast));
		someThread.start();

	}
	
	/**
	 * The Java heap in use plus the native heap allocated, in bytes, then narrowed to an int.
	 */
	public int GetMemoryUsage(){	
		long javaMemoryUsage = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long nativeMemoryUsage = Debug.getNativeHeapAllocatedSize();
		return (int) (javaMemoryUsage+nativeMemoryUsage);
	}
	
	/**
	 * Copies the image into a subfolder of the public Pictures folder under a name stamped with
	 * the current time. It then asks the media scanner to index the new file. Any failure returns
	 * false.
	 */
	public boolean CopyImageToCameraRoll(String path){	
		try{
			File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File csrScreenshots = new File(pictures, "CSR Classics Screenshots");
			csrScreenshots.mkdirs();
			File screenshotFile = new File(csrScreenshots, "screenshot-" + DateFormat.format("yyyy-MM-dd-kk-mm-ss", System.currentTimeMillis()) + ".jpg");
			Log.d(CSRTAG,"Copying "+ path +" to "+screenshotFile);
			try (FileInputStream in = new FileInputStream(new File(path));
					FileOutputStream out = new FileOutputStream(screenshotFile)) {
				byte[] shuffle = new byte[1024];
				int read;
				while((read = in.read(shuffle))!= -1){
					out.write(shuffle, 0, read);
				}
				in.close();
				out.flush();
				out.close();
			}
			
			Uri contentUri = Uri.fromFile(screenshotFile);
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE , contentUri);
			sendBroadcast(mediaScanIntent);
		}
		catch(Exception e){
			Log.d(CSRTAG, "Caught unexpected exception " + e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Only the process named com.nordemex.csrclassics is reported. The totals from
	 * Debug.MemoryInfo are in kilobytes.
	 */
	public String GetAllProcessMemoryUsage()
	{
			ActivityManager actMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			actMgr.getMemoryInfo(memoryInfo);

		    StringBuilder info = new StringBuilder();
		    info.append("MemoryInfo.availMem " + memoryInfo.availMem + "\n" );
		    info.append("MemoryInfo.lowMemory " + memoryInfo.lowMemory + "\n" );
		    info.append("MemoryInfo.threshold " + memoryInfo.threshold + "\n" );
		
		    List<ActivityManager.RunningAppProcessInfo> procList = actMgr.getRunningAppProcesses();
		    // Keying by pid means each process is queried once.
		    HashMap<Integer, String> pidMap = new HashMap<Integer, String>();
		    for(ActivityManager.RunningAppProcessInfo p: procList )
		    {
		            pidMap.put(p.pid, p.processName);
		    }
		    Iterator<Integer> iter = pidMap.keySet().iterator();

			while(iter.hasNext())
		    {
		    		Integer key = iter.next();
			        int pids[] = new int[1];
			        pids[0] = key;
			        // Asks for one pid at a time, so the array holds a single entry for that pid.
			        Debug.MemoryInfo[] memoryInfoArray = actMgr.getProcessMemoryInfo(pids);
				
				for(Debug.MemoryInfo pidMemoryInfo: memoryInfoArray)
		            	{
				    	if("com.nordemex.csrclassics".equals(pidMap.get(pids[0])))
					{
						info.append(String.format("** MEMINFO in pid %d [%s] **\n",pids[0],pidMap.get(pids[0])));
						info.append("pidMemoryInfo.getTotalPrivateDirty(): " + pidMemoryInfo.getTotalPrivateDirty() + "\n");
						info.append("pidMemoryInfo.getTotalPss(): " + pidMemoryInfo.getTotalPss() + "\n");
						info.append("pidMemoryInfo.getTotalSharedDirty(): " + pidMemoryInfo.getTotalSharedDirty() + "\n");
					}
			    	}
		    }
		    return info.toString();
	}
	
	/**
	 * Reads the stream as UTF-8 and adds "\n" after each line, including the last one. The stream
	 * is closed in every case.
	 */
	private static String convertStreamToString(InputStream is) throws UnsupportedEncodingException
	{

		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	public int getAPILevel(){
		return Build.VERSION.SDK_INT;
	}
	/**
	 * Falls back to "NOTELEPHONY" when there is no telephony service or it returns no id.
	 */
	public String getTelephonyID()
	{
		TelephonyManager telman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telman != null)
		{
			String deviceKey = telman.getDeviceId();
			if (deviceKey != null)
			{
				return deviceKey; // Equals to IMEI code
			}
		}

		return "NOTELEPHONY";
	}

	public String getSecureAndroidID()
	{
		String androidID = Settings.Secure.getString(this.getContentResolver(), "android_id");

		if (androidID != null)
		{
			return androidID;
		}
		return "NOSECUREANDROIDID";
	}

	public String getDeviceSerial()
	{
		String serialNumber = Build.SERIAL;

		if (serialNumber != null)
		{
			return serialNumber;
		}
		return "NOSERIAL";
	}

	public String getBuildModel()
	{
		String buildModel = Build.MODEL;
		if (buildModel != null)
		{
			return buildModel;
		}
		return "NOBUILDMODEL";
	}

	/**
	 * Whole seconds since boot as counted by uptimeMillis, which leaves out time spent in deep
	 * sleep.
	 */
	public int getOSUpTime(){
		return (int)(android.os.SystemClock.uptimeMillis()/1000);
	}

	/**
	 * Each notification call packs its arguments into a Bundle under fixed keys and sends it with
	 * a message type. The int result comes back from the notification client.
	 */
	public int _nativeNotificationAdd(int secondsAfterNow, String uniqueId, String bodyText, String actionText, int aAppID)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("secondsAfterNow", secondsAfterNow);
		bundle.putString("id", uniqueId);
		bundle.putString("bodyText", bodyText);
		bundle.putString("buttonText", actionText);
		bundle.putInt("groupId", aAppID);
		return mNotificationManager.sendMessageForInt(CSRNotificationMessage.ADD, bundle);
	}
	public int _nativeNotificationCancel(int aId)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("which", aId);
		return mNotificationManager.sendMessageForInt(CSRNotificationMessage.REMOVE_NUMBER, bundle);
	}

	/**
	 * Both find-and-remove variants send REMOVE. The isKey flag decides whether match is treated
	 * as a key or as text.
	 */
	public int _nativeNotificationFindMatchRemove(String match)
	{
		Bundle bundle = new Bundle();
		bundle.putBoolean("isKey", false);
		bundle.putString("match", match);
		return mNotificationManager.sendMessageForInt(CSRNotificationMessage.REMOVE, bundle);
	}

	public int _nativeNotificationFindMatchRemoveID(String match)
	{
		Bundle bundle = new Bundle();
		bundle.putBoolean("isKey", true);
		bundle.putString("match", match);
		return mNotificationManager.sendMessageForInt(CSRNotificationMessage.REMOVE, bundle);
	}

	public int _nativeNotificationFindMatchReplace(String match, String replace)
	{
		Bundle bundle = new Bundle();
		bundle.putString("original", match);
		bundle.putString("replaceText", replace);
		return mNotificationManager.sendMessageForInt(CSRNotificationMessage.REPLACE, bundle);
	}

	/**
	 * Skips the Bundle step and calls the client's scheduler directly.
	 */
	public int _nativeNotificationFindMatchUpdate(int secondsAfterNow, String newId, String match, String actionText, int appID)
	{
		return mNotificationManager.scheduleNotification(secondsAfterNow, newId, match, actionText, appID);
	}

	public int _nativeNotificationFindMatchUpdateID(int secondsAfterNow, String newId, String match, String actionText, int appID)
	{
		return mNotificationManager.scheduleNotification(secondsAfterNow, newId, match, actionText, appID);
	}
	
	/**
	 * Sends a null Bundle, so this message carries no arguments.
	 */
	public int _nativeNotificationClearAllNotifications()
	{
		return mNotificationManager.sendMessageForInt(CSRNotificationMessage.CLEAR_ALL, null);
	}

	public String _nativeNotificationGetScheduledNotificationJSON()
	{
		return mNotificationManager.sendMessageForString(CSRNotificationMessage.JSON);
	}

	public String _nativeNotificationGetScheduledNotificationDebugLog()
	{
		return mNotificationManager.sendMessageForString(CSRNotificationMessage.LOG);
	}

	public String _nativeNotificationGetDeviceToken()
	{
		return mDeviceToken;
	}
	
	/**
	 * As in the other OBB queries, true selects the patch mount and false the main mount. When
	 * that mount does not exist the answer is false.
	 */
	public boolean isObbStillMounting(boolean patch){
		if ( patch && csrExpansion.storageMount != null){
			return csrExpansion.storageMount.isBusy();
		}
		if ( !patch && csrExpansion.zipMount != null){
			return csrExpansion.zipMount.isBusy();
		}
		return false;
	}
	
	public boolean isObbStillUnmounting(boolean patch){
		if ( patch && csrExpansion.storageMount != null){
			return csrExpansion.storageMount.isBusy();
		}
		if ( !patch && csrExpansion.zipMount != null){
			return csrExpansion.zipMount.isBusy();
		}
		return false;
	}
	
	public boolean hasObbMountError(boolean patch){
		if ( patch && csrExpansion.storageMount != null){
			return csrExpansion.storageMount.hasError;
		}
		if ( !patch && csrExpansion.zipMount != null){
			return csrExpansion.zipMount.hasError;
		}
		return false;
	}

	public boolean isObbMounted(boolean patch)
	{
		if ( patch && csrExpansion.storageMount != null){
			return csrExpansion.storageMount.mounted;
		}
		if ( !patch && csrExpansion.zipMount != null){
			return csrExpansion.zipMount.mounted;
		}
		return false;
	}

	/**
	 * Both path getters ask the handler for its mounted path.
	 */
	public String getObbPath()
	{
		return csrExpansion.getMountedPath();
	}
	
	public String getMainObbPath()
	{
		return csrExpansion.getMountedPath();
	}

	/**
	 * Returns null until obbMount has created the patch mount, and then the patch file's absolute
	 * path.
	 */
	public String getPatchObbPath()
	{
		String result = null;
		if (csrExpansion.storageMount != null)
		{
			result = csrExpansion.secondaryFile.getAbsolutePath();
		}
		return result;
	}
	
	public String getApplicationPlatform(){
		String result = "Google";
		return result;
	}
	
	/**
	 * True only when some installed activity can handle a "mailto:" view intent.
	 */
	public boolean CanSendEmail() {
		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("mailto:"));
		boolean isIntentSafe = getPackageManager().resolveActivity(i, 0) != null;
		if (isIntentSafe) {
			return true;
		}
		return false;
	}
	
	/**
	 * The HTML body is sent as plain text, and subject and body are URI-encoded into the mailto
	 * link. If no mail app takes the intent, the exception is caught, an alert is shown and false
	 * is returned.
	 */
	public boolean SendEmail(String htmlBody, String subject) {
		String body = ConvertHtmlToSpanned(htmlBody);
		Log.d(CSRTAG, "Sending email " + body + " and subject " + subject);

		try {
			Uri uri = Uri.parse("mailto:?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			return true;
		} catch (Exception e) {
			alert("No email client found");
		}
		return false;
	}
	
	
	/**
	 * Always replaces csrAPKFile, even when opening fails; in that case the new handle has loaded
	 * false and a null zipFile.
	 */
	public void RegisterAPKFilename(String filename)
	{
		ZipFileHandle handle = new ZipFileHandle();

		handle.zipFile = null;
		handle.loaded = false;

		try
		{
            ZipFile zf = handle.zipFile = new ZipFile(filename);
			handle.loaded = true;
			Log.d("ClassicsJava::", "APK (" +filename+ ") mounted, " + zf.size() + " entries");
		}
		catch (Exception e)
		{
			Log.d("ClassicsJava::", "Unexpected exception " + e.getMessage());
			e.printStackTrace();
		}

		csrAPKFile = handle;
	}
	
	/**
	 * Strips leading slashes the same way LoadAPKFile does. Returns false when nothing is
	 * registered, when loading failed, or on any exception.
	 */
	public boolean APKFileExists(String filename)
	{
		ZipFileHandle handle = csrAPKFile;

		if (handle != null && handle.loaded)
		{
			try
			{
				ZipFileHandle thisZFH = handle;

				while (filename.charAt(0) == '/')
				{
					filename = filename.substring(1);
				}

				ZipFile zf = thisZFH.zipFile;
				ZipEntry entry = zf.getEntry("assets/" + filename);
				Log.d("ClassicsJava::", "FileExists: File " + filename + " result " + (entry != null));
				if (entry != null)
				{
					return true;
				}
			}
			catch (Exception e)
			{
				return false;
			}
		}

		return false;
	}

	/**
	 * The String comes first here, while setKeyboardText passes the activity first. The argument
	 * order picks the runnable's behaviour.
	 */
	public void alert(String alertmessage) {
		runOnUiThread(new AlertOrTextUpdateRunnable(alertmessage, this));
	}
	
	/**
	 * Returns the asset's lines, each ending with '\n', or "" when it cannot be read. Closing the
	 * reader also closes the asset stream under it.
	 */
	public String assetToString(String name) 
	{
		AssetManager am = getAssets();
		InputStream inputStream = null;
		BufferedReader br = null;
		try {
			inputStream = am.open(name);
			br = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder retString = new StringBuilder();
			String current = null;
			while ((current = br.readLine()) != null)
				retString.append(current).append('\n');
			return retString.toString();
		} catch (IOException e) {
			Log.e(CSRTAG, "assetToString IOException: " + name);
			e.printStackTrace();
		} finally {
			try {
				if (br != null) br.close();
				else if (inputStream != null) inputStream.close();
			} catch (IOException e) {
			}
		}
		return "";
	}
	
	public boolean isWifiEnabled() {
		try {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

			return wifiManager.isWifiEnabled();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	public void setWifiEnabled(boolean enabled) {
		try {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

			wifiManager.setWifiEnabled(enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * getMobileDataEnabled is reached through reflection. Any failure, including the method not
	 * existing, gives false.
	 */
	public boolean isMobileDataEnabled() {
		try {
			ConnectivityManager conman = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
			return (Boolean) conman.getClass().getMethod("getMobileDataEnabled").invoke(conman);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public void setMobileDataEnabled(boolean enable) {
		try {
			ConnectivityManager conman = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
			conman.getClass().getMethod("setMobileDataEnabled", boolean.class).invoke(conman, enable);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies an asset to a file path in 1 KB chunks. Errors are logged, and the finally block
	 * closes whatever streams were opened.
	 */
	public void copyAsset(String srcPath, String targetPath) 
	{ 
		Log.d(CSRTAG, "copyAsset " + srcPath + " -> " + targetPath);
		InputStream in = null;
		FileOutputStream out = null;
		AssetManager assetManager = this.getAssets(); 

		try {
			in = assetManager.open(srcPath);
			out = new FileOutputStream(new File(targetPath));
			// Copy the bits from instream to outstream
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
		}  
		catch (java.io.IOException e) {
			Log.d(CSRTAG, "copyAsset IOException: " + e.getMessage());
			e.printStackTrace();
		}  
		finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (java.io.IOException e) {
			}
		}
	    
	} 

	
	/**
	 * Returns one name per account of type "com.google". When there are none, or on any exception,
	 * it returns a one-element array holding "".
	 */
	public String[] getAllGMailAddresses(){
		String[] gmails = new String[]{""};
	

		try {
			AccountManager accountManager = AccountManager.get(this);
            Account[] accounts = accountManager.getAccountsByType("com.google");
			if (accounts.length>0){
				int accountCount = accounts.length;
				gmails = new String[accountCount];
				for (int i=0; i<accountCount; i++)
					gmails[i] = accounts[i].name;
			}
			else {
				Log.d(CSRTAG, "There are no accounts on this device!");
			}
		} catch (Exception e) {
			Log.d(CSRTAG, "Caught unexpected exception " + e.getMessage());
			e.printStackTrace();
		}
		
		return gmails;
	}
	
	/**
	 * Returns the first such account's name, or "" when there is none.
	 */
	public String getGMailAddress() {
		String accountName = "";

		try {
			AccountManager accountManager = AccountManager.get(this);
            Account[] accounts = accountManager.getAccountsByType("com.google");
			if (accounts.length>0){
				Account account = accounts[0];
				accountName = account.name;
			}
		} catch (Exception e) {
			Log.d(CSRTAG, "Caught unexpected exception " + e.getMessage());
			e.printStackTrace();
		}
		
		return accountName;
	}
	
	/**
	 * Returns only the default locale, such as "en_GB", whatever count is asked for; a count below
	 * 1 gives "".
	 */
	public String getLanguages(int resultCount) {
		if ( resultCount < 1 ) return "";

		return Locale.getDefault().toString();
	}
	
	
	public String getProduct(){ return Build.PRODUCT; }
	public String getManufacturer() {  return Build.MANUFACTURER; }
	public String getModel() { return Build.MODEL; }
	/**
	 * Reads the same secure setting as getSecureAndroidID, but has no fallback value.
	 */
	public String getUUID() {  return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); }
	public String getDefaultKeyboard() { return Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD); }
	
	public String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	public boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Returns "?" if the package cannot be found. validateRegistration also uses "?" as its
	 * default, so in that case no re-registration happens.
	 */
	public String getApplicationVersion() { 
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "?";
		}
	}
	
	public int getApplicationVersionCode() { 
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
    }
	
	public String getApplicationName() {
		Log.d(CSRTAG, "getApplicationName");
		return mAppName;
	}
	public String getBundleIdentifier() {
		return getPackageName();
	}
	public String getDeviceOSVersion() {
		Log.d(CSRTAG, "getDeviceOSVersion");
		return Build.VERSION.RELEASE;
	}
	public String getDeviceOSCodename() {
		Log.d(CSRTAG, "getDeviceOSCodename");
		return Build.VERSION.CODENAME;
	}
	
	/**
	 * Returns 2 if a Wi-Fi network is connected, 1 if only mobile is connected, and 0 otherwise.
	 * Wi-Fi wins when both are connected.
	 */
	public int getReachability() {
	    ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] info = manager.getAllNetworkInfo();
	    int wifi = 0;
	    int cell = 0;
	    for (NetworkInfo net:info) {
	        if (net.getTypeName().equalsIgnoreCase("WIFI")) if (net.isConnected()) wifi = 1;
	        if (net.getTypeName().equalsIgnoreCase("MOBILE")) if (net.isConnected()) cell = 1;
	    }
	    if (wifi != 0) return 2;
	    if (cell != 0) return 1;
	    return 0;
	}
	
	
	public void showKeyboard() { __showKeyboard(false); }
	
	/**
	 * The flag is set before the posted runnable runs, so repeated calls cannot queue a second
	 * show. The reshow argument is true only on the restore from onResume.
	 */
	public void __showKeyboard(boolean reshow) {
		Log.d(CSRTAG, "showKeyboard");
		if (!mKeyboardActive) {
			runOnUiThread(new KeyboardFocusRunnable(this, reshow));
			mKeyboardActive = true;
		}
	}
	
	public void hideKeyboard() {
		Log.d(CSRTAG, "hideKeyboard");
		if (mKeyboardActive) {
			runOnUiThread(new KeyboardToggleRunnable(this,1));
			mKeyboardActive = false;
		}
	}
	
	/**
	 * Reads the result and resets it to 0, so a second read returns 0 until a new result is
	 * stored. The rate page sets -1 when no store app can be opened.
	 */
	public int nativePromptResult() {
		int result = mPromptResult;
		mPromptResult = 0;
		return result;
	}
	
	static int mPromptResult;
	
	/**
	 * The runnable takes its arguments as title, message, negative and then positive, which is not
	 * the order this method receives them in.
	 */
	public void nativePromptIfShould(String noteTitle, String positiveTitle, final String negativeTitle, final String noteMessage) {
		mPromptResult = 0;
		runOnUiThread(new ConfirmDialogRunnable(noteTitle, noteMessage, negativeTitle, positiveTitle, this));
	 }
	
	/**
	 * Opens the store page for this package. An ActivityNotFoundException, for example when no
	 * store app is installed, is reported through mPromptResult as -1.
	 */
	public void nativeTriggerRateAppPage()
	{
	    try
	    {
	    	Intent i = new Intent(
	                Intent.ACTION_VIEW,
	                Uri.parse( "market://details?id=" + getPackageName()) );
	        
	        i.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY
	                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

	        startActivity(i);
	    
	        Log.d( CSRTAG, "Starting store app...");
	      }
	      catch ( ActivityNotFoundException e )
	      {
	    	  Log.e(CSRTAG, "ClassicsPlayerActivity.nativeTriggerRateAppPage(): caught an exception");
	    	  e.printStackTrace();
	          mPromptResult = -1;
	      }
		
	}

	/**
	 * Always posts with id 1, so each call replaces the notification shown before. The title is
	 * the app name and the text is shortened by limitCharSequenceLength.
	 */
	public void notify(String contentText) {
		Log.d(CSRTAG, "notify");
		String contentTitle = mAppName;
		 
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		 
		NotificationBuilder nb = new NotificationBuilder(this);
		nb.contentTitle = NotificationBuilder.limitCharSequenceLength(contentTitle);
		nb.contentText = NotificationBuilder.limitCharSequenceLength(contentText);
		nb.notification.icon = mNotifIconId;
		nb.setWhen();
		
		Notification.BigTextStyle nType = new Notification.BigTextStyle();
		nType.bigText(NotificationBuilder.limitCharSequenceLength(contentText));
		nb.setStyle(nType);
		nm.notify(1, nb.build());
		Log.d(CSRTAG, "Notify: " + contentText);
	}
	
	public String getMacAddress() {
		WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		return wifiInf.getMacAddress();
	}
	
	/**
	 * The same OBB aliases as in CheckOilLevels are accepted. Returns the length in bytes, or -1
	 * when the path is missing or is not a regular file.
	 */
	public long GetFileSize (String filename){
		if (filename.equals("OBBMain"))
		{
			filename = ObbExpansion.obbPath(this.getBundleIdentifier()) + "/" + ClassicsPlayerActivity.MainFilename;  
		}
		else if(filename.equals("OBBPatch"))
		{
			filename = ObbExpansion.obbPath(this.getBundleIdentifier()) + "/" + ClassicsPlayerActivity.PatchFilename;  
		}
		
		File file = new File(filename);		
		
		if(file.exists() && file.isFile())
		{
			return file.length();
		}
		else
		{
			Log.e("ClassicsJava::ClassicsPlayerActivity::", "File: " + filename + " does not exist!");
			return -1;
		}		

	}
	
}
