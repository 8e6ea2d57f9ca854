/*
 * Shows a portrait list of past actions fetched from the bound communication service, one row per
 * action labelled with its creation time; tapping a row opens the detail screen in history mode.
 * The list is built as soon as the service connects, and rebuilt 1.5 s after any child activity
 * returns, through a delayed handler message. A broadcast receiver, registered between onResume
 * and onPause, reacts to new-version, end-of-app and server-created-action notices. The endApp
 * flag goes back to the caller as an "absoluteEnd" result extra, so a chain of screens can close
 * together. A new app version is downloaded on a background task, saved as an APK and handed to
 * the system installer through a file provider.
 */
package cz.sytanor.android.asap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cz.sytanor.android.asap.components.AlertDialogCustom;
import cz.sytanor.android.asap.components.ToastCustom;
import cz.sytanor.android.asap.db.ActionData;
import cz.sytanor.android.asap.service.CommService;
import cz.sytanor.android.asap.service.LocalBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryActivity extends Activity {

    // audit log
    private final Logger FLOG = LoggerFactory.getLogger(HistoryActivity.class);
    
    // service
    private CommService commService = null;
    /**
     * Kept so onServiceDisconnected can rebind with the same intent.
     */
    private Intent commIntent = null;
    
    // progress dialog
    ProgressDialog progressDialog;
    // alert dialog
    private AlertDialogCustom alert = null;
    
    /**
     * Shared by the home button and every row listener, so the 1000 ms debounce spans all of them:
     * a tap soon after any accepted tap is ignored.
     */
    private long mLastClickTime = 0;
    /**
     * Once true, finish() adds the "absoluteEnd" extra to the result intent.
     */
    private boolean endApp = false;
    /**
     * Set after the new-version alert is first offered and cleared by either of its buttons, so
     * repeated notices do not stack dialogs.
     */
    private boolean newVersionDialog = false;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Text sizes in createList are chosen from the display width, which this lock keeps at the
        // portrait width.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.history);
        
        // creating progress dialog
        progressDialog = new ProgressDialog(this);
        // binding service
        commIntent = new Intent(getApplicationContext(), CommService.class);
        // Flag 0 binds without auto-create, so onServiceConnected fires only once the service
        // exists; the application context is used here and must also be used in onDestroy's
        // unbind.
        getApplicationContext().bindService(commIntent, mConnection, 0);
        
        // back button
        ImageButton homeButton = (ImageButton) findViewById(R.id.home);
        homeButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // Example: an accepted tap at 5000 ms elapsed and another at 5600 ms gives 600 <
               // 1000, so the second is dropped.
               if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                   return;
               }
               mLastClickTime = SystemClock.elapsedRealtime();
               finish();
           }
       });

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // commService is null until the connection completes; the catch logs that case and
        // processing continues.
        try {
            commService.setActivityClass(HistoryActivity.class);
        } catch (Exception e) {
            FLOG.error("Exception in HistoryActivity: " + Log.getStackTraceString(e));
            Log.e("HistoryActivity", "Exception: " + Log.getStackTraceString(e));
        }
        // A child that ended with "absoluteEnd" passes the end on: endApp makes this screen's own
        // result carry the same flag upward.
        if (data != null && data.getBooleanExtra("absoluteEnd", false)) {
            endApp = true;
            finish();
        }
        
        // create list of items
        sendListMsg();
    }
    
    /**
     * Schedules a delayed refresh of the list.
     */
    private void sendListMsg() {
        // The "list" flag in the bundle is the only thing handleMessage checks; a message without
        // it does nothing.
        Message msgObj = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putBoolean("list", true);
        msgObj.setData(bundle);
        // The refresh runs 1500 ms later on the main thread, not during onActivityResult itself.
        handler.sendMessageDelayed(msgObj, 1500);
    }
    
    /**
     * Refresh of actions.
     */
    private final Handler handler = new Handler() {
       public void handleMessage(Message msg) {
            if((null != msg) && msg.getData().getBoolean("list", false)){
                createList();
            }
       }
    };
    
    /**
     * Creates list up to screen.
     */
    private void createList(){
        // Needs a connected service; reached only from onServiceConnected or from the delayed
        // message after a child returns.
        List <ActionData> actionData = commService.getHistoricalActionData();
        // creating table layout for shows
        TableLayout historyShowsLayout = (TableLayout) findViewById(R.id.historyShowsLayout);
        historyShowsLayout.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        // Clearing first makes each call rebuild the table instead of appending a second copy of
        // every row.
        historyShowsLayout.removeAllViews();
        
        // creating list of shows
        for (ActionData ad : actionData) {
            // row layout
            TableRow rowLayout = new TableRow(this);
            rowLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            rowLayout.setBackground(getResources().getDrawable(R.drawable.list_back));
            
            // Each listener keeps its own ActionData, so the tap opens the action of that row.
            rowLayout.setOnClickListener(new RowClickListener(ad));
            
            // row text
            TextView rowText = new TextView(this);
            // getCreated is read as epoch milliseconds and shown to the minute in the default time
            // zone.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ad.getCreated()));
            rowText.setText(date);
            
            // setting text size
            if (getDisplayDimension().x < 540) {
                // Width buckets: below 540 px gives 19, 540 to 719 gives 20, 720 and up gives 22;
                // for example, a 600 px wide display lands on 20.
                rowText.setTextSize(19);
            } else if (getDisplayDimension().x < 720) {
                rowText.setTextSize(20);
            } else {
                rowText.setTextSize(22);
            }
            
            // text color
            rowText.setTextColor(Color.DKGRAY);
            
            // text gravity
            rowText.setGravity(Gravity.CENTER_VERTICAL);
            
            // bold font
            rowText.setTypeface(null, Typeface.BOLD);
            
            // text height & width
            if (getDisplayDimension().x < 540) {
                // Example: a 720 px display takes the third branch (550 x 170), while 1080 px and
                // wider fall to the last branch (800 x 240).
                rowText.setWidth(350);
                rowText.setHeight(80);
            } else if (getDisplayDimension().x < 720) {
                rowText.setWidth(400);
                rowText.setHeight(95);
            } else if (getDisplayDimension().x < 1080 && getDisplayDimension().x >= 720) {
                rowText.setWidth(550);
                rowText.setHeight(170);
            } else {
                rowText.setWidth(800);
                rowText.setHeight(240);
            }
            
            // text background
            rowText.setBackgroundColor(Color.TRANSPARENT);
            rowText.setPadding(20, 0, 0, 0);
            
            // add to row layout
            rowLayout.addView(rowText);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            
            // add to table layout
            historyShowsLayout.addView(rowLayout);
            
            // row separation
            TextView separator = new TextView(this);
            separator.setHeight(3);
            // Alpha 0 makes the 3 px separator fully transparent, so it shows only as a gap
            // between rows.
            separator.setBackgroundColor(Color.argb(0, 0, 0, 0)); 
            historyShowsLayout.addView(separator);                
        }
    }
   
    @Override
    public void onBackPressed() {
    	// Routing back through finish() makes the result intent and the notification update happen
    	// on back presses too.
    	finish();
    }
    
    @Override
    protected void onPause() {
        try {
            // Any exception, including the service not yet being bound, is ignored so pausing
            // always proceeds.
            commService.releaseWake();
        } catch (Exception npe) {
            // do not care about this exception
        }
    	// Pairs with the registration in onResume; broadcasts arriving while paused are not
    	// handled here.
    	unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app on this
        // action string.
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("cz.sytanor.android.asap"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    
    /**
     * Every exit path (home button, back, end notices, installer launch) comes through here, so
     * dialogs are dismissed and the result is set just once per exit.
     */
    @Override
    public void finish() {
        // dismiss alert
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
        // dismiss progress dialog
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Intent dataIntent = new Intent();
        if (endApp) {
            Bundle extras = new Bundle();
            extras.putBoolean("absoluteEnd", true);
            dataIntent.putExtras(extras);
        }
        // The result is RESULT_OK on every exit; only the presence of "absoluteEnd" tells the
        // caller to close as well.
        setResult(RESULT_OK, dataIntent);
        // set notification
        if (commService != null) {
            // Leaving this screen points the running notification back at ActivateCarActivity.
            commService.updateNotification(ActivateCarActivity.class, 
                    getString(R.string.app_name) + " " + getString(R.string.app_running));
        }
        super.finish();
    }
    

    /**
     * Gets dimension of display.
     * 
     * @return display size
     */
	private Point getDisplayDimension(){
        // getSize reports the app's usable window size in pixels, which drives the size buckets in
        // createList.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }
    
    @Override
    protected void onDestroy() {
        // dismiss alert
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
        // dismiss progress dialog
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // unbind service
        getApplicationContext().unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * Create connection to service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a LocalBinder, so the service object is used directly in this process.
            commService = (CommService) ((LocalBinder) service).getService();
            // create list of items
            createList();
            // set activity class for communication purposes
            commService.setActivityClass(HistoryActivity.class);
            // set notification
            commService.updateNotification(HistoryActivity.class, 
                    getString(R.string.app_name) + " " + getString(R.string.app_running));
        }

        public void onServiceDisconnected(ComponentName className) {
            // Rebinding with flag 0 lets this screen reconnect when the service comes back.
            getApplicationContext().bindService(commIntent, mConnection, 0);
        }
    };
    
    private class RowClickListener implements View.OnClickListener {
        ActionData ad;
        public RowClickListener(ActionData ad) {
            this.ad=ad;
        }

        @Override
        public void onClick(View v) {
            // Uses the same mLastClickTime as the home button, so a row tap right after a home tap
            // is ignored.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent i = new Intent(HistoryActivity.this, DetailActivity.class);
            i.putExtra("actionExtId", ad.getExtId());
            i.putExtra("type", ad.getOperationType());
            i.putExtra("history", true);
            // Request code 0 routes the detail screen's result to onActivityResult, which
            // refreshes the list.
            startActivityForResult(i, 0);
        }    
    }
    
    ////////////////////////// BROADCAST RECEIVER //////////////////////////////
    /**
     * Broadcast receiver for passing messages to the UI.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getBooleanExtra("new_version", false)) {
                // The dialog is offered only when the service holds a download URL.
                if (commService.getNewVersionUrl() != null) {
                    newVersion();
                }
            }
            if (intent != null && intent.getBooleanExtra("absoluteEnd", false)) {
                endApp = true;
                finish();
            }
            // A server-created action opens ActionActivity only when a car id is present (-1 is
            // the missing default) and the service has data for the given action id.
            if (intent.hasExtra("actionCreateByServer")) {
                if (intent.hasExtra("actionExtId")) {
                    long aExt = intent.getLongExtra("actionExtId", 0);
                    long cExt = intent.getLongExtra("carExtId", -1);
                    if (cExt != -1 && commService.getActionDataExtId(aExt) != null) {
                        Intent i = new Intent(HistoryActivity.this, ActionActivity.class);
                        Bundle b = new Bundle();
                        b.putLong("extId", cExt);
                        b.putBoolean("start", true);
    
                        // Tells ActionActivity which screen launched it.
                        b.putString("sourceActivity", "HistoryActivity");
                        i.putExtras(b);
                        startActivityForResult(i, 0);
                    }
                }
            }
        }
    };
  
    /**
     * Runs on the background task thread and returns the HTTP status, or 500 when an IOException
     * occurs anywhere in the download.
     */
    private int downloadAndInstallNewAppVersion(String urlString, String user, String passwd) {
        FLOG.debug("Downloading new version of application from " + urlString);
        URL url = null;
        try {
            url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            if (user != null) {
                String userPasswd = user + ':' + passwd;
                // Sends Basic authentication only when a user name is given; NO_WRAP keeps the
                // Base64 text free of line breaks that would corrupt the header.
                String basicAuth = "basic " + Base64.encodeToString(userPasswd.getBytes(), Base64.NO_WRAP);
                urlConnection.setRequestProperty("Authorization", basicAuth);
            }
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false); // a GET: with output on, Android sends a POST
            //connect
            urlConnection.connect();
            FLOG.debug ("Downloading new version with code " + urlConnection.getResponseCode());
            // Only status 200 saves and installs; any other code, e.g. 404, is returned unchanged
            // and makes doInBackground report failure.
            if (urlConnection.getResponseCode() == 200) {
                //Read file
                File apkFile = new File(commService.getAppPath(), "asap.apk");
                //Get stream; both are closed when complete or on an error
                try (FileOutputStream fileOutput = new FileOutputStream(apkFile);
                        InputStream inputStream = urlConnection.getInputStream()) {
                    // Copies in 1 KB chunks until read returns -1, overwriting any earlier
                    // asap.apk in the app path.
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;  //used to store a temporary size of the buffer
                    //now, read through the input buffer and write the contents to the file  
                    while ( (bufferLength = inputStream.read(buffer)) != -1 ) {
                        //add the data in the buffer to the file output stream
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                }
                // Set before finish() so the caller receives "absoluteEnd" and closes while the
                // installer runs.
                endApp = true;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The file is exposed as a content URI through the named provider authority; the
                // read-permission flag lets the installer open it.
                intent.setDataAndType(FileProvider.getUriForFile(HistoryActivity.this, "cz.sytanor.android.asap.fileprovider", apkFile), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
                finish();
            } 
            return urlConnection.getResponseCode();
        }  catch (IOException ioEx ) {
            Log.e("HistoryActivity", "Error IOException in downloadAndInstallNewAppVersion method: " + Log.getStackTraceString(ioEx));
            FLOG.error ("Error IOException in downloadAndInstallNewAppVersion method: " + Log.getStackTraceString(ioEx));
        }
        return 500;
    }
    
    private void newVersion() {
        // Resets the service's new-version flag before the dialog is built.
        commService.setNewVersion(false);
    	alert = new AlertDialogCustom(this, R.string.new_version_title, R.string.new_version, R.drawable.new_version);
    	// Credentials are read from the service now and carried by the listener until the user
    	// confirms.
    	alert.setPositiveButton(R.string.install, new NewVersionOnClickListener(commService.getNewVersionUrl(), commService.getUrlUser(), commService.getUrlPasswd()));
    	alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               newVersionDialog = false;
            }
         });
    	// Example: a second notice while the first alert is still open finds newVersionDialog true
    	// and shows nothing.
    	if (! alert.isShowing() && ! newVersionDialog) {
    	    alert.show();
    	}
    	newVersionDialog = true;
    }
    
    public class NewVersionOnClickListener implements DialogInterface.OnClickListener {
        String url;
        String user;
        String passwd;

        public NewVersionOnClickListener(String url, String user, String passwd) {
            this.url = url;
            this.user = user;
            this.passwd = passwd;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Clearing the flag lets a later notice offer the dialog again.
            newVersionDialog = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // starting download new version task
            DownloadAppTask downloadAppTask = new DownloadAppTask();
            // Argument order matters: doInBackground reads url, user, passwd as indexes 0, 1 and
            // 2.
            downloadAppTask.execute(url, user, passwd);
        }
    }
    
    /**
     * Async task for download new version <br>
     * DownloadAppTask
     *
     */
    private class DownloadAppTask extends AsyncTask<String, Void, String> {
       protected String doInBackground(String... url) {
    	   // Fewer than three arguments skips the download and returns "", which triggers the
    	   // failure toast.
    	   if (url.length > 2) {
                FLOG.debug("Downloading new version");
                int httpCode = downloadAndInstallNewAppVersion(url[0], url[1], url[2]);
                if (httpCode == 200) {
                    // Any non-empty string means success; only "" is treated as a failed download
                    // in onPostExecute.
                    return ";";
                }
           }
           return "";
       }

       protected void onProgressUpdate(Void... progress) {}

       protected void onPostExecute(String result) {
          // dismiss progress dialog
          if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.dismiss();
          }
          if ("".equals(result)) {
              ToastCustom.makeText(getApplicationContext(), R.string.download_problem, Toast.LENGTH_LONG).show();
          }
       }
       
       @Override
       protected void onPreExecute() {
           // dismiss progress dialog
           if (progressDialog != null && progressDialog.isShowing()) {
               // Runs on the main thread before the download: replaces the new-version alert with
               // a non-cancelable progress dialog shown until onPostExecute.
               progressDialog.dismiss();
           }
           // set dialog for downloading
           if (alert != null && alert.isShowing()) {
               alert.dismiss();
           }
           progressDialog.setMessage(getString(R.string.app_downloading));
           progressDialog.setCancelable(false);
           // show dialog
           progressDialog.show();
       }
    }
}
