/*
 * Start-up screen that shows the app version and collects runtime permissions. It then restarts
 * and binds the communication service and waits for a location fix before opening MainActivity.
 * onCreate asks for the permissions, and onResume runs afterAllPermissionGranted once they are
 * held; that step either ends the screen (another task of the package found, or mock locations
 * allowed) or starts the service and schedules start(). start() arms a one-shot countdown, a
 * repeating location check and a timeout countdown. When the service has a location and its update
 * check passes, either an update dialog or MainActivity follows. Accepting an update downloads an
 * APK in a background task, compares its signing certificates with the installed package and hands
 * it to the system installer.
 */
package cz.sytanor.android.asap;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import cz.sytanor.android.asap.components.AlertDialogCustom;
import cz.sytanor.android.asap.components.ToastCustom;
import cz.sytanor.android.asap.service.CommService;
import cz.sytanor.android.asap.service.LocalBinder;
import cz.sytanor.asap.comm.client.CancelableThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashActivity extends Activity {
    /**
     * Created in onResume the first time permissions are held, so it is null before that.
     */
    private Logger FLOG;
    /**
     * Runs for maxWaitForLocation; finish cancels it, so it only fires while this screen is still
     * open, and then posts the timeout message.
     */
    private MyTimeoutCount timeoutTimer;
    /**
     * One-shot countdown of splashInterval after which the first location check is made.
     */
    private MyCount counter;
    /**
     * Repeating location check started by MyCount.onFinish when the first check finds no location
     * or the update check fails; cancelled by finishThreads, the install click and a new start().
     */
    private CancelableThread locationWaitThread;
    /**
     * Set to this in afterAllPermissionGranted; used by the timeout dialog and when building the
     * installer URI.
     */
    private Context context;
    /**
     * Preferences file that holds the "paused" flag written by finish and onDestroy.
     */
    public final String PREFS_NAME = "SplashActivityState";
    /**
     * Assigned by mConnection when the bind completes and null until then, so every use before the
     * connection must tolerate null.
     */
    private CommService commService;
    /**
     * Read by onDestroy: when true it stores paused as false, otherwise as true.
     */
    private boolean finished = false;
    /**
     * Result of checkAsapRunning, true when no other task of the package was found; only then is
     * the service started, and onDestroy releases it only when this is true and mock is false.
     */
    private boolean stopped = false;
    /**
     * Set by the back button so onDestroy also stops the service, not just unbinds it.
     */
    private boolean endApp = false;
    /**
     * Tracks whether mConnection is bound; set on connect and cleared on disconnect or logout, and
     * onDestroy only unbinds when it is true.
     */
    private boolean mConnectionActive = false;
    /**
     * Starts true and is replaced by isMockSettingsON in afterAllPermissionGranted.
     */
    private boolean mock = true;
    /**
     * Names CommService for starting, binding and stopping it.
     */
    private Intent commIntent;
    /**
     * Created only in the branch that starts the service; shown while waiting for a location and
     * reused for the download progress.
     */
    ProgressDialog progressDialog;
    AlertDialogCustom alert;
    NfcAdapter nfcAdapter;
    PendingIntent nfcPendingIntent;


    /**
     * Every entry must be granted before permissionsChecked becomes true; background location is
     * requested separately after these.
     */
    private final String[] PERMISSIONS = {
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.SEND_SMS,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Request codes that tell the two permission flows apart in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION = 53;
    private final int REQUEST_BACKGROUND_PERMISSION = 55;
    /**
     * onResume does nothing until this is true.
     */
    private boolean permissionsChecked = false;
    private boolean locationBackgroundChecked = false;

    /**
     * Handler of the thread that builds the activity. Each message carries a Bundle flag, and the
     * flags are tested independently, so a bundle with several set would run each action in turn.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg != null && msg.getData().getBoolean("start", false)) {
                start();                
            }
            if (msg != null && msg.getData().getBoolean("newVersion", false)) {
                newVersion();
            }
            // With a bound service the cars are deactivated at once; without one the request is
            // posted again after 500 ms, so it keeps retrying until mConnection has set
            // commService.
            if (msg != null && msg.getData().getBoolean("inactivate", false) && commService != null) {
                commService.deactivateAllNotInActionCars();
            } else {
                if(msg != null && msg.getData().getBoolean("inactivate", false) && commService == null){
                    threadInactivateMsg();
                }
            }
            if (msg != null && msg.getData().getBoolean("timeout", false)) {
                // Shown when no location arrived within maxWaitForLocation; its only button logs
                // out.
                alert = new AlertDialogCustom(context, R.string.no_location_title, R.string.no_location, R.drawable.end);
                alert.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Logout unbinds and stops the service, then stops it again for every
                        // running entry whose class name matches, before finishing.
                        getApplicationContext().unbindService(mConnection);
                        mConnectionActive = false;
                        getApplicationContext().stopService(commIntent);
                        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
                        for (int i = 0; i < services.size(); i++) {
                            if ("cz.sytanor.android.asap.service.CommService".equals(services.get(i).service.getClassName())) {
                                getApplicationContext().stopService(commIntent);
                                FLOG.debug("Comm service stop");
                            }
                        }
                        finish();
                    }
                });
                alert.show();
            }

        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }
  
    // Returns false when another instance of the app is already running; in that case the process is restarted.
    private boolean checkAsapRunning(){
        // getRunningTasks is read for every task; the package test uses contains, so any package
        // name containing the string counts.
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> RunningTask = am.getRunningTasks(Integer.MAX_VALUE);
        boolean stop = true;
        for (int i = 0; i < RunningTask.size(); i++) {
            // A task counts only when it has more than one activity, so a task holding just this
            // splash screen does not make stop false.
            if(RunningTask.get(i).topActivity.getPackageName().contains("cz.sytanor.android.asap") && RunningTask.get(i).numActivities > 1){

                stop = false;
                FLOG.debug("SplashActivity: Found my app is running! "+ RunningTask.get(i).topActivity.getClassName());
                // Relaunches the splash as a fresh launcher task, then tears this process down;
                // each teardown call is guarded on its own so a failure in one still lets the
                // later ones run.
                Intent intentMainActivity = new Intent(getApplicationContext(), SplashActivity.class);
                intentMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentMainActivity.setAction(Intent.ACTION_MAIN);
                intentMainActivity.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(intentMainActivity);
                try{
                    finishAffinity();
                } catch(Exception e){} 
                try{
                    finish();
                } catch(Exception e){}
                try{
                    finishAndRemoveTask();
                } catch(Exception e){}
                try{
                    finishThreads();
                } catch(Exception e){}  
                try{
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch(Exception e){} 
                try{              
                    System.exit(10);
                } catch(Exception e){}                
            }
        }      
        return stop;
    }
    
    /**
     * True only when the mock-location setting is anything but "0" and the API level is below 18.
     * For example, "1" on API 17 gives true, while any value on API 28 gives false because of the
     * version test.
     */
    public static boolean isMockSettingsON(Context context) {
        return !Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0") && Build.VERSION.SDK_INT < 18;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Keeps the screen on and dismisses the keyguard while the splash waits.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.splash);
        TextView versionNameTxt = (TextView) findViewById(R.id.versionName);
        // Stays empty, and so the label shows nothing, when package info cannot be read.
        String version = "";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FLOG.error("NameNotFoundException in loadCompanyInfo method: " + Log.getStackTraceString(e));
        }
        versionNameTxt.setText(version);

        // Both checks run once here. permissionCheck also requests any missing permissions, and
        // onResume runs again after the request dialog closes, so it sees the flags that
        // onRequestPermissionsResult updates.
        this.permissionsChecked = this.permissionCheck();
        this.locationBackgroundChecked = this.backgroundLocationCheck();
    }

  /**
   * Background location is a separate permission only from Android Q, so older versions are
   * treated as granted.
   */
  private boolean backgroundLocationCheck()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Used when a denied permission may no longer be asked for: it opens this app's system
     * settings page so the user can grant it there, and closes the splash.
     */
    public void afterPermissionDenied()
    {
        ToastCustom.makeText(getApplicationContext(), R.string.you_have_some_unconfirmed_permission, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
        super.finish();
    }
  
    /**
     * Called from onResume each time the screen resumes with all permissions, so every resume
     * repeats the checks, the service restart and the binding.
     */
    private void afterAllPermissionGranted()
    {
      // Integer division by 86,400,000 ms per day: 200,000,000 ms of uptime logs 2.
      long uptimeDays = SystemClock.elapsedRealtime() / 86400000;
      FLOG.debug("Uptime of devices in days: " + uptimeDays);

      context = this;

      NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      mNotificationManager.cancel(CommService.NOTIFICATION_ID_NEW_NOTIFICATION);

      // True means no other task of the package is open, so this instance carries on; false means
      // checkAsapRunning has already relaunched and killed the process.
      stopped = checkAsapRunning();

      mock = isMockSettingsON(getApplicationContext());
      // Allowed mock locations stop start-up: the developer settings page is opened so the user
      // can turn them off.
      if (mock && stopped) {

        super.finish();
        ToastCustom.makeText(getApplicationContext(), R.string.disable_mock, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
        FLOG.debug("Stopped because active mock location!");
        super.finish();
      }
      else if (stopped) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.waiting_for_location));
        progressDialog.setCancelable(false);
        FLOG.debug("Splash activity created!");
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // NFC intents come back to this activity as single-top, which delivers them through
        // onNewIntent instead of a new instance.
        nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        boolean serviceFound = false;
        commIntent = new Intent(getApplicationContext(), CommService.class);

        // Any running CommService is stopped first, then the running list is read again; the
        // service is started only if no entry remains. For example, found and stopped, then absent
        // on the second scan, gives a fresh startForegroundService.
        for (int i = 0; i < services.size(); i++) {
          if ("cz.sytanor.android.asap.service.CommService".equals(services.get(i).service.getClassName())) {
            FLOG.debug("Comm service found");
            getApplicationContext().stopService(commIntent);
            FLOG.debug("Comm service stop");
            serviceFound = true;
          }
        }
        if (serviceFound) {
          services = am.getRunningServices(Integer.MAX_VALUE);
          serviceFound = false;
          commIntent = new Intent(getApplicationContext(), CommService.class);

          for (int i = 0; i < services.size(); i++) {
            if ("cz.sytanor.android.asap.service.CommService".equals(services.get(i).service.getClassName())) {
              serviceFound = true;
            }
          }

        }
        if (!serviceFound) {
          getApplicationContext().startForegroundService(commIntent);
        }

        // Flags of 0 do not create the service; the bind attaches to the instance started above.
        getApplicationContext().bindService(commIntent, mConnection, 0);
        // The connection callback arrives asynchronously, so the flag right after bindService
        // reflects only an earlier binding; otherwise start is posted with a 1 s delay to let the
        // connection finish.
        if (mConnectionActive) {
          start();
        } else {
          startMsg();
        }
      } else {
        FLOG.debug("SplashActivity finish");
        super.finish();
      }
    }

    private void start() {

        // Defaults used when the service has no app settings or reading them fails: a 5 s splash
        // and a 120 s location timeout.
        long splashInterval = 5_000L;
        long maxWaitForLocation = 120_000L;

        try {
            if(commService.getAppSettings() != null){
                    splashInterval = commService.getAppSettings().getSplashInterval();
            }
            if(commService.getAppSettings() != null){
                    maxWaitForLocation = commService.getAppSettings().getMaxWaitForLocationOnStart();
            }
        } catch (Exception e) {
            Log.e("SplashActivity", "AppSettingsDataSource connection error");
            FLOG.error("SplashActivity AppSettingsDataSource connection error");
        }

        // a start again on resume replaces the timers of the one before
        if (locationWaitThread != null)
            locationWaitThread.cancel();
        if (counter != null)
            counter.cancel();
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        // Built but not started here; MyCount.onFinish starts it, and each run repeats the same
        // location-and-update decision as that first check.
        locationWaitThread = new CancelableThread(splashInterval, splashInterval) {

            @Override
            public long _run() throws Exception {    
                    
                if (commService != null && commService.getActualLocation() != null){
                   if(commService.doCheckUpdate()){
                      FLOG.debug("Starting Main Activity from SplashActivity");
                      if(commService.getNewVersionUrl() != null){
                         threadMsg();
                         cancel(); // the update dialog is offered once
                      } else {
                         Intent i = new Intent(SplashActivity.this, MainActivity.class);
                         if(alert != null && alert.isShowing())
                            alert.dismiss();
                         startActivity(i);
                         finishThreads();
                      }
                  }
               }
               return getDefaultWaitTo(); // a time to wait until, not a length: the check runs each interval
               }

        };

        // After splashInterval the first check runs; the 1 s ticks do nothing.
        counter = new MyCount(splashInterval, 1000);
        counter.start();
        // Runs alongside the counter and the thread, not after them.
        timeoutTimer = new MyTimeoutCount(maxWaitForLocation, 1000);
        timeoutTimer.start();
        // Begins the deactivation request, which retries until the service is bound.
        threadInactivateMsg();
    }

    /**
     * Posts the update dialog after 500 ms so it is built on the handler's thread rather than the
     * location thread.
     */
    private void threadMsg() {
        Message msgObj = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("newVersion", true);
        msgObj.setData(b);
        handler.sendMessageDelayed(msgObj, 500);
    }

    /**
     * Posts start after 1 s; used when the service was not yet connected right after bindService.
     */
    private void startMsg() {
        Message msgObj = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("start", true);
        msgObj.setData(b);
        handler.sendMessageDelayed(msgObj, 1000);
   }
    
    /**
     * Posts the car deactivation request after 500 ms; the handler reposts it while commService is
     * null.
     */
    private void threadInactivateMsg() {
        Message msgObj = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("inactivate", true);
        msgObj.setData(b);
        handler.sendMessageDelayed(msgObj, 500);
    }
    
    /**
     * Posts the timeout dialog at once; called from MyTimeoutCount.onFinish.
     */
    private void timeoutMsg() {
        Message msgObj = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("timeout", true);
        msgObj.setData(b);
        handler.sendMessage(msgObj);
   }
          
    /**
     * The URL and credentials are read from the service when the dialog is built and kept in the
     * listener. Install starts the download, and cancel continues to MainActivity with the current
     * version.
     */
    private void newVersion(){
        alert = new AlertDialogCustom (this, R.string.new_version_title, R.string.new_version, R.drawable.new_version);
        alert.setPositiveButton(R.string.install, new SplashActivity.MyOnClickListener (commService.getNewVersionUrl(), commService.getUrlUser(), commService.getUrlPasswd()));
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(i);
                finishThreads();
            }
        });
        alert.show();
    }

    /**
     * Returns the HTTP status, or 500 when an IOException occurs or the signature check fails.
     * Only a 200 writes the file and starts the installer, so a 404 returns 404 with nothing
     * written and DownloadAppTask treats it as a failure.
     */
    private int downloadAndInstallNewAppVersion(String newVersionUrl, String user, String passwd) {
        FLOG.debug("Downloading new version of application from " + newVersionUrl);
        int responseCode = 500;
        try {

            URL url = new URL(newVersionUrl);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            if (user != null) {
                // Basic authentication: "user:passwd" is Base64-encoded, and NO_WRAP keeps the
                // header value on one line.
                c.setRequestProperty("Authorization", "basic " + Base64.encodeToString((user + ":" + passwd).getBytes(), Base64.NO_WRAP));
            }
            c.setRequestMethod("GET");
            c.setDoOutput(false); // a GET: with output on, Android sends a POST
            c.connect();
            FLOG.debug("Downloading new version with code " + c.getResponseCode());
            if (c.getResponseCode() == 200) {
                // Written to the service's app path as asap.apk, replacing any earlier download;
                // both streams are closed by try-with-resources.
                File outputFile = new File(commService.getAppPath(), "asap.apk");
                try (FileOutputStream fos = new FileOutputStream(outputFile);
                        InputStream is = c.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    while ((len1 = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len1);
                    }
                }
                // The file is checked before it reaches the installer, and a mismatch deletes it
                // and reports failure.
                if (!hasMatchingSignature(outputFile)) {
                    FLOG.error("Downloaded package does not match the installed application signature");
                    outputFile.delete();
                    return 500;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The read-grant flag lets the installer open the content URI that uriFromFile
                // returns from API 24 on.
                intent.setDataAndType(uriFromFile(context, outputFile), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
            responseCode = c.getResponseCode();

        } catch (IOException e) {
            Log.e("SplashActivity", "Error IOException in downloadAndInstallNewAppVersion method: " + Log.getStackTraceString(e));
            FLOG.error("Error IOException in downloadAndInstallNewAppVersion method: " + Log.getStackTraceString(e));
            // An I/O failure closes the splash and leaves responseCode at 500.
            finish();
        }
        return responseCode;
    }

    @SuppressWarnings("deprecation")
    private boolean hasMatchingSignature(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * From API 24 a content URI through the FileProvider authority is returned, before that a
     * plain file URI.
     */
    private Uri uriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, "cz.sytanor.android.asap.fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Routes tag-discovered intents to this activity while it is in front. Without an NFC adapter
     * a dialog that cannot be cancelled offers only quitting.
     */
    public void enableForegroundMode() {

        if (nfcAdapter != null) {

            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

            IntentFilter[] writeTagFilters = new IntentFilter[]{tech};
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, writeTagFilters, null);
        } else {
            FLOG.info("NFC is NOT available and NFC is required");
            final AlertDialogCustom alert = new AlertDialogCustom(this, R.string.nfc_required_title, R.string.nfc_required_text);
            alert.setPositiveButton(R.string.quit_app, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.setCancelable(false);
            alert.show();
        }
    }

    /**
     * Foreground dispatch must be disabled before the activity pauses, so onPause calls this.
     */
    public void disableForegroundMode() {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction());
    }

    /**
     * Cancels both countdowns, dismisses open dialogs and stores paused as false with a
     * synchronous commit before finishing. It does not cancel locationWaitThread; finishThreads
     * does that and then calls this.
     */
    public void finish() {
        if (timeoutTimer != null)
            timeoutTimer.cancel();

        if (counter != null)
            counter.cancel();

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if (alert != null && alert.isShowing())
            alert.dismiss();

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("paused", false);
        editor.commit();

        super.finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(this.permissionsChecked){
            if (FLOG == null) {
                FLOG = LoggerFactory.getLogger(SplashActivity.class);
            }
            if (locationBackgroundChecked) {
                afterAllPermissionGranted();
                enableForegroundMode();
                unlockScreen();
            } else {
                AlertDialogCustom dialog = new AlertDialogCustom(this, R.string.alert_permissions, R.string.location_background_notice);
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_BACKGROUND_PERMISSION);
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    protected void onPause() {
        if (alert != null && alert.isShowing())
            alert.dismiss();
        disableForegroundMode();
        super.onPause();
    }

    @SuppressWarnings("deprecation")
    private void unlockScreen() {

        final Window window = this.getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }


    @Override
    protected void onDestroy() {
        if (alert != null && alert.isShowing())
            alert.dismiss();
        if (stopped && !mock) {
            if (mConnectionActive)
                getApplicationContext().unbindService(mConnection);

            if (endApp) {
                getApplicationContext().stopService(commIntent);
            }
            SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            if (finished) {
                editor.putBoolean("paused", false);
            } else {
                editor.putBoolean("paused", true);
            }
            editor.commit();
        }
        super.onDestroy();
    }

    /**
     * Hides the progress dialog and cancels the repeating check before finishing, so the thread
     * does not keep opening screens afterwards.
     */
    public void finishThreads() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (locationWaitThread != null)
            locationWaitThread.cancel();

        finish();

    }

    /**
     * Makes the first location decision when the splash interval ends. progressDialog and
     * locationWaitThread exist here because start, which creates the counter, is only scheduled in
     * the branch that builds the dialog.
     */
    public class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            // Update available means the dialog is offered; otherwise MainActivity opens. Without
            // a location or a passed update check, the progress dialog appears and the repeating
            // check begins.
            if (commService != null && commService.getActualLocation() != null && commService.doCheckUpdate()){
                  FLOG.debug("Starting Main Activity from SplashActivity");
                  if(commService.getNewVersionUrl() != null){
                     threadMsg();
                  } else {
                     Intent i = new Intent(SplashActivity.this, MainActivity.class);
                     if(alert != null && alert.isShowing())
                        alert.dismiss();
                     startActivity(i);
                     finish();
                 }                  
           } else {
        
                progressDialog.show();
                locationWaitThread.start();
            }        
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Countdown for the whole location wait; its only action is the timeout message.
     */
    public class MyTimeoutCount extends CountDownTimer {
        public MyTimeoutCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            timeoutMsg();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Holds the update URL and credentials taken when the dialog was built.
     */
    public class MyOnClickListener implements DialogInterface.OnClickListener {
        String url;
        String user;
        String passwd;

        public MyOnClickListener (String url, String user, String passwd) {
            this.url = url;
            this.user = user;
            this.passwd = passwd;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Stops the location wait before downloading so the repeating check cannot open
            // MainActivity during the install.
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            locationWaitThread.cancel();
            SplashActivity.DownloadAppTask task = new SplashActivity.DownloadAppTask ();
            task.execute(new String[] { url, user, passwd });
        }
    }

    /**
     * Downloads off the main thread. The result string is empty on failure and ";" once the
     * installer has been started.
     */
    private class DownloadAppTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(final String... params) {
            // Fewer than three parameters count as a failure without any download.
            if(params.length > 2) {
                FLOG.debug("Downloading new version");
                if (downloadAndInstallNewAppVersion(params[0], params[1], params[2]) != 200) {
                    return "";
                } else {
                    return ";";
                }
            }
            return "";
        }

        @Override
        protected void onPreExecute() {
            // Reuses the splash progress dialog with a download message.
            progressDialog.setMessage(getString(R.string.app_downloading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // Failure shows a toast and continues to MainActivity with the current version;
            // success only closes the splash, leaving the installer in front.
            if (result != null && result.equals("")) {
                ToastCustom.makeText(getApplicationContext(), R.string.download_problem, Toast.LENGTH_LONG).show();

                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                if (alert != null && alert.isShowing())
                    alert.dismiss();
                startActivity(i);
                finish();
            } else {
                finish();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Marks the exit as user-chosen so onDestroy also stops the service.
     */
    public void onBackPressed() {
        this.endApp = true;
        finish();
    }

     /**
      * On connect it stores the service, starts its location updates, marks the binding active and
      * registers this activity class with the service. A start message posted earlier then finds
      * commService set.
      */
     private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            commService = (CommService) ((LocalBinder) service).getService();
            commService.initGooglePlayLocation();
            mConnectionActive = true;
            commService.setActivityClass(SplashActivity.class);
            FLOG.debug("CommService connected in SplashActivity");

        };

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mConnectionActive = false;
        };
    };
  
    /**
     * Requests only the missing permissions and returns true only when none were missing. For
     * example, with CAMERA denied it requests [CAMERA] and returns false.
     */
    public boolean permissionCheck()
    {
        List<String> notAccepted = getDeniedPermissions();
        if (!notAccepted.isEmpty()) {
            ActivityCompat.requestPermissions(this, notAccepted.toArray(new String[0]), REQUEST_PERMISSION);
        }
        return notAccepted.isEmpty();
    }

    /**
     * Lists the entries of PERMISSIONS not yet granted, in their declared order.
     */
    private List<String> getDeniedPermissions()
    {
        List<String> notAccepted = new ArrayList<String>();
        for (String permision : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permision) != PackageManager.PERMISSION_GRANTED) {
                notAccepted.add(permision);
            }
        }
        return notAccepted;
    }

    /**
     * A result counts as granted only when no entry was denied and a fresh check finds nothing
     * missing; a cancelled request with no results therefore relies on that check.
     */
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults)
    {
        if (requestCode == REQUEST_PERMISSION) {
            boolean permissionGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    permissionGranted = false;
                    break;
                }
            }
            if ((permissionGranted) && (getDeniedPermissions().isEmpty()))
            {

                this.permissionsChecked = true;
                return;
            }
            // Keeps only permissions still denied that may be asked again. When none qualify, they
            // were denied for good, and the user is sent to the settings page instead.
            final List<String> denied = new ArrayList<String>();
            for (String permission : permissions)
            {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        denied.add(permission);
                    }
                }
            }
            if (!denied.isEmpty())
            {
                AlertDialogCustom builder = new AlertDialogCustom(this, R.string.alert_permissions, R.string.some_permissions_were_denied);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ActivityCompat.requestPermissions(SplashActivity.this, denied.toArray(new String[0]), REQUEST_PERMISSION);
                    }
                });
                builder.setNegativeButton(R.string.quit_app, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SplashActivity.this.finish();
                    }
                });
                builder.show();
            }
            else
            {
                afterPermissionDenied();
            }
        }
        else if (requestCode == REQUEST_BACKGROUND_PERMISSION) {
            // Same handling for background location; success also requires every permission of the
            // main list to be granted still.
            boolean permissionGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    permissionGranted = false;
                    break;
                }
            }
            if ((permissionGranted) && (getDeniedPermissions().isEmpty()))
            {

                this.locationBackgroundChecked = true;
                return;
            }
            final List<String> denied = new ArrayList<String>();
            for (String permission : permissions)
            {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        denied.add(permission);
                    }
                }
            }
            if (!denied.isEmpty())
            {
                AlertDialogCustom builder = new AlertDialogCustom(this, R.string.alert_permissions, R.string.some_permissions_were_denied);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ActivityCompat.requestPermissions(SplashActivity.this, denied.toArray(new String[0]), REQUEST_BACKGROUND_PERMISSION);
                    }
                });
                builder.setNegativeButton(R.string.quit_app, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SplashActivity.this.finish();
                    }
                });
                builder.show();
            }
            else
            {
                afterPermissionDenied();
            }
        }
    }
}
