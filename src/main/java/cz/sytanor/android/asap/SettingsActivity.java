/*
 * Runs a registration screen that binds to CommService and, once connected, downloads a list of
 * allowed NFC chip ids on a background thread. It then waits for NFC tags delivered through
 * foreground dispatch to onNewIntent. A known tag either sends a manual registration with a typed
 * phone number, or sends a registration SMS and shows a countdown dialog driven by
 * MyCountDownTimer, which offers to wait again when time runs out. A broadcast carrying a
 * "registered" extra ends the screen, and finish() returns that flag as the activity result.
 * Lifecycle methods rebuild or dismiss the dialog from progressDialogShowed, registerSend,
 * countDownTimer and progressDialog.
 */
package cz.sytanor.android.asap;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import cz.sytanor.android.asap.components.AlertDialogCustom;
import cz.sytanor.android.asap.components.ToastCustom;
import cz.sytanor.android.asap.service.CommService;
import cz.sytanor.android.asap.service.LocalBinder;
import cz.sytanor.android.asap.utils.MediaPlayerUtils;
import cz.sytanor.android.asap.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsActivity extends Activity {
	/**
	 * Always true, so the two manual-registration branches in onNewIntent depend only on the
	 * checkbox and the typed number.
	 */
	private final boolean MANUAL_REGISTRATION_ALLOWED = true;
	
	/**
	 * onResume registers the receiver for this action as not exported, so only broadcasts from
	 * this app reach it.
	 */
	public final String BROADCAST_ACTION = "cz.sytanor.android.asap";
	private final Logger FLOG = LoggerFactory.getLogger(SettingsActivity.class);
	
	/**
	 * Milliseconds: used as the CountDownTimer length and divided by 1000 for the seconds shown in
	 * the dialog.
	 */
	long registrationInterval;
	private Intent commIntent;
	private CommService commService;
	
	/**
	 * True once the registration dialog has been shown. onPause and onDestroy then dismiss it
	 * without checking, and onRestart rebuilds it.
	 */
	boolean progressDialogShowed = false;
	/**
	 * Never reset, so after the first Back press every later one finishes the screen.
	 */
	boolean endApp = false;
	private volatile String phoneNumbers = ""; // written by the init data thread
	/**
	 * Second line of the init response, lowercased. Scanned ids are matched against it as
	 * substrings.
	 */
	private volatile String nfcChips = "";
	/**
	 * Filled in when the service connects and dialed by the Call button after a manual
	 * registration.
	 */
	private String registrationAssistentNumber = "";
	
	ProgressDialog progressDialog;
	Context context;
	boolean added = false;
	/**
	 * Set just before the registration SMS goes out. Later intents then only reopen the dialog
	 * with the remaining time instead of registering again.
	 */
	boolean registerSend = false;
	/**
	 * Sent back to the caller in finish() as the "registered" extra.
	 */
	boolean registered = false;
	
	/**
	 * Restored in onCreate and replaced by the running timer's remaining time when the dialog is
	 * reopened.
	 */
	long timeLeft = 0;
	/**
	 * Tick period in milliseconds, so the dialog text changes once per second.
	 */
	private final long INTERVAL = 1000;
	private CheckBox manualRegistr;
	
	NfcAdapter nfcAdapter;
	PendingIntent nfcPendingIntent;
	private EditText editText;
	private TextView infoText;
	
	Tag mytag;
	AlertDialogCustom alert = null;
	private MyCountDownTimer countDownTimer;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		// Remaining countdown saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			timeLeft = savedInstanceState.getLong("timeLeft", 0);
		}
				
		// bind to comm service
		commIntent = new Intent(getApplicationContext(), CommService.class);
		// Flags 0 means no BIND_AUTO_CREATE: onServiceConnected fires only once the service is
		// running.
		getApplicationContext().bindService(commIntent, mConnection, 0);

		
		// A fixed orientation means rotating the device does not recreate the activity and its
		// dialogs.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// dismiss keyguard and keep screen turned on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.settings_activity);
		manualRegistr = (CheckBox) findViewById(R.id.manual_check);
		
		editText = (EditText) findViewById(R.id.phone_number);
		infoText = (TextView) findViewById(R.id.infoText);
		// The number field and its hint stay hidden until the manual checkbox is ticked.
		editText.setVisibility(View.GONE);
		infoText.setVisibility(View.GONE);
		manualRegistr.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			CheckBox cb = (CheckBox) v;
			   // Checking shows the field and raises the keyboard on it; unchecking hides both.
			   if(cb.isChecked()){
				   editText.setVisibility(View.VISIBLE);
				   infoText.setVisibility(View.VISIBLE);
				   editText.requestFocus();
				    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			   }else{
				   editText.setVisibility(View.GONE);
				   infoText.setVisibility(View.GONE);
				   InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				   imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			   }
			}
		});
		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP makes tag intents reach this running instance through onNewIntent instead of
        // starting a new one.
        nfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        ImageView faq = (ImageView) findViewById(R.id.faq);
        faq.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				Locale lc = Locale.getDefault();
				String webpage = "https://help.example/asap-faq/";
				// localized FAQ page for supported languages, generic page otherwise
				switch(lc.getLanguage()){
				case "cs":
				case "de":
				case "ro":
				case "lv":
				case "en":
				case "pl":
				case "sk":
					webpage += lc.getLanguage() + ".html";
					break;
				default: ;
				}
				
				Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webpage));
				startActivity(mIntent);
				
			}
		});
        
        ImageView diag = (ImageView) findViewById(R.id.diag);
        diag.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this, DiagActivity.class);
				startActivity(i);
			}
		});
	}
	
	/**
	 * Limits dispatch to ACTION_TAG_DISCOVERED with no tech lists. It does nothing on devices
	 * without NFC, where the adapter is null.
	 */
	public void enableForegroundMode() {
		IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter writeTagFilters[] = {tag};
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, writeTagFilters, null);
        }
    }
	
	 private boolean downloadInitData() {
	        URL httpUrl;
	        boolean on = false;
	        HttpURLConnection httpconn;
	        try {
	            String documentSite = commService.getAppSettings().getDocumentSite();
	            String init_site = documentSite.replace("/asap-server-web/", "") + "/asap/asap-init.php";
	            httpUrl = new URL(init_site);
	            httpconn = (HttpURLConnection) httpUrl.openConnection();
	            // NO_WRAP keeps the Base64 credentials on one line, as a header value must be.
	            String basicAuth = "basic " + Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.NO_WRAP);
	            httpconn.setRequestProperty ("Authorization", basicAuth);
	            httpconn.setRequestMethod("GET");
	            httpconn.setDoOutput(false); // a GET: with output on, Android sends a POST
	            httpconn.connect();

	            // first line: phone numbers, second line: known NFC chip ids
	            try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream()))) {
	                String line;
	                int count = 0;
	                while ((line = reader.readLine()) != null) {
	                    if (count == 0 && line.length() > 0) {
	                        phoneNumbers = line;
	                    } else if (count == 1 && line.length() > 0) {
	                        nfcChips = line.toLowerCase();
	                    }
	                    count++;
	                }
	            }
	            if (httpconn.getResponseCode() == 200)
	                on = true;
	        } catch (MalformedURLException e) {
	            Log.e("SettingsActivity", "MalformedURLException in downloadInitData");
	            FLOG.error("MalformedURLException - " + Log.getStackTraceString(e));
	        } catch (IOException e) {
	            Log.e("SettingsActivity", "IOException in downloadInitData");
	            FLOG.error("IOException - " + Log.getStackTraceString(e));
	        }
	        return on;
	    }

	public void disableForegroundMode() {
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
    }

	
    /**
     * Order of checks for a tag while nothing has been sent: an unknown id shows an alert, then a
     * valid manual number sends a manual registration, then an invalid manual number shows a
     * toast, and otherwise a registration SMS is sent. Once registerSend is true, any new intent
     * reopens the dialog instead.
     */
    @Override
    protected void onNewIntent(Intent intent) {
       if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) && !registerSend){
    	  mytag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    	  if(mytag != null ){
    		
    		  FLOG.debug("SettingsActivity - used nfcId: " + Utils.bytesToHexString(mytag.getId()));
    		  // An empty chip list rejects every tag; otherwise the hex id must appear anywhere in
    		  // the downloaded line.
    		  if(nfcChips.length() <= 0 || !(nfcChips.indexOf(Utils.bytesToHexString(mytag.getId()))  > -1)){
    		    // not in list
    		    	FLOG.debug("SettingsActivity - nfcChips length: " + nfcChips.length());
    		    	FLOG.debug("SettingsActivity - unknown/undefined nfcId");
    		    	alert = new AlertDialogCustom(this, R.string.unregistered, R.string.unregistered_wrong_nfcid, R.drawable.new_version);
        			alert.setNegativeButton(R.string.logout, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
    				   registered = false;
    				   finish();
        			   }
        			});
    			
        			// Empty handler: registerSend stays false, so the next scan goes through this
        			// check again.
        			alert.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        				}
    				});
    			
        			alert.show();
    		    } else	if(MANUAL_REGISTRATION_ALLOWED && manualRegistr.isChecked() && (editText.getText().toString().startsWith("+48") && editText.getText().toString().length() ==  12 || editText.getText().toString().length() ==  13)){
    				MediaPlayerUtils.Play(this, R.raw.success);
    				boolean registrationSentSuccesfully = false;
        			// Nothing is sent when offline or roaming; the flag stays false and the toast
        			// below is shown.
        			if (commService.isOnline() && !commService.isRoaming()) {
        				registrationSentSuccesfully = commService.sendManualRegistration(Utils.bytesToHexString(mytag.getId()), editText.getText().toString());
        			}
       				if(registrationSentSuccesfully) {      				
       					  alert = new AlertDialogCustom(this, R.string.finish_regi, R.string.call_operator_regi, R.drawable.call);
       					
       			            	alert.setNegativeButton(R.string.call, new DialogInterface.OnClickListener() {
   							public void onClick(DialogInterface dialog, int id) {
   								  String gaPhoneNumber = "tel:" + registrationAssistentNumber;
   				                  // ACTION_CALL places the call directly without the dialer, which
   				                  // needs the CALL_PHONE permission.
   				                  Intent iintent = new Intent(Intent.ACTION_CALL,
   				                     		  Uri.parse(gaPhoneNumber));
   				                  startActivity(iintent);
   							}
   						});
       			            	alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
   							public void onClick(DialogInterface dialog, int id) {
   							}
   						});
       			            	alert.show();
       				}else {
       					ToastCustom.makeText(getApplicationContext(), R.string.reg_wasnt_sent, Toast.LENGTH_LONG).show();
       				}
    		} else if(MANUAL_REGISTRATION_ALLOWED && manualRegistr.isChecked() && editText.getText().toString().length() !=  13){
    			ToastCustom.makeText(getApplicationContext(), R.string.no_phone_number, Toast.LENGTH_LONG).show();
    		} else {
    			  // Set first so that scans during the wait take the reopen branch. With an
    			  // interval of 60000 ms, the dialog starts at "60" seconds and counts down on
    			  // each tick.
    			  registerSend = true;
		    	  registrationInterval = commService.getAppSettings().getRegistrationInterval();
		    	  progressDialog = new ProgressDialog(this);
		          progressDialog.setMessage(getString(R.string.registering)  + "\n" +  getString(R.string.wait_for) + " " + registrationInterval / 1000 + " " + getString(R.string.second));
		          progressDialog.setCancelable(false);
		          progressDialog.show();

		          progressDialogShowed = true;
		          countDownTimer = new MyCountDownTimer(registrationInterval, INTERVAL);
		          countDownTimer.start();
		    	  commService.sendRegistrationSms(0L, Utils.bytesToHexString(mytag.getId()));
		    	  MediaPlayerUtils.Play(this, R.raw.success);
    		}
    	  } else {
              ToastCustom.makeText(getApplicationContext(), R.string.empty_chip, Toast.LENGTH_LONG).show();
              MediaPlayerUtils.Play(this, R.raw.unsuccess); 
          } 
    	 } else if(registerSend) {
    		  progressDialog = new ProgressDialog(this);
  	          progressDialog.setMessage(getString(R.string.registering)  + "\n" +  getString(R.string.wait_for) + " " + timeLeft / 1000 + " " + getString(R.string.second));
  	          progressDialog.setCancelable(false);
  	          progressDialog.show();
  	          progressDialogShowed = true;

  	            timeLeft = countDownTimer.getTimeLeft();
  	            countDownTimer.cancel();
  	          countDownTimer = new MyCountDownTimer(timeLeft, INTERVAL);
  	          countDownTimer.start();
	    	
	    }
    }
	
	
	 @Override
	    public void onSaveInstanceState(Bundle savedInstanceState) {
	    	// Stores 0 when no countdown has started; onCreate reads this back.
	    	if(countDownTimer != null) {
	    		savedInstanceState.putLong("timeLeft", countDownTimer.getTimeLeft());
	    	} else {
	    		savedInstanceState.putLong("timeLeft", 0);
	    	}
	    	super.onSaveInstanceState(savedInstanceState);
	    }
	    
	    /**
	     * The dialog, alert and timer are closed first, so a pending onFinish cannot open an alert
	     * on a finished screen. Then the registered flag is returned as RESULT_OK and the
	     * notification is pointed back at MainActivity.
	     */
	    @Override
	    public void finish() {
	    	if (!progressDialogShowed) {
		        if (progressDialog != null && progressDialog.isShowing()) {
		            progressDialogShowed = false;
		            progressDialog.dismiss();	
		        }
		    } else {
		        progressDialogShowed = false;
		        progressDialog.dismiss();
		    }
	    	if(alert != null && alert.isShowing()){
	    		   alert.dismiss();
	    	   }
	    	try{
	    	if(countDownTimer != null){
	    		countDownTimer.cancel();
	    	}
	    	}catch(NullPointerException e) {
	    		Log.e("SettingsActivity", "NullPointerException in finish");
	            FLOG.error("NullPointerException - " + Log.getStackTraceString(e));
	    	}
	    	
	    	Intent mIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("registered", registered);
			mIntent.putExtras(bundle);
			if (commService != null) { // Back before the service has connected
				commService.updateNotification(MainActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_running));
			}
	        setResult(RESULT_OK, mIntent);
	    	super.finish();	 
	    }

	    @Override
	    protected void onStart() {
	        super.onStart();
	    }

	    @Override
	    protected void onRestart() {
	        super.onRestart();

	        // The dialog shows the full interval text, but a timer is created only if none exists.
	        // An existing timer keeps running and its onTick updates this new dialog through the
	        // progressDialog field.
	        if (progressDialogShowed) {
	            long registrationInterval = commService.getAppSettings().getRegistrationInterval();
	            progressDialog = new ProgressDialog(this);
	            progressDialog.setMessage(getString(R.string.registering)  + "\n" +  getString(R.string.wait_for) + " " + registrationInterval / 1000 + " " + getString(R.string.second));
	            progressDialog.setCancelable(false);
	            progressDialog.show();

	            progressDialogShowed = true;
	            if(countDownTimer == null){
	            countDownTimer = new MyCountDownTimer(registrationInterval, INTERVAL);
	            countDownTimer.start();
	            }
	        }

	        // Any exception, including one from a service that has not connected yet, is logged
	        // and ignored.
	        try {
	        	commService.updateNotification(SettingsActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_running));
	        } catch (Exception e) {
	            Log.e("SettingsActivity", "Exception in onRestart");
	            FLOG.error("Exception - " + Log.getStackTraceString(e));
	        }
	    }

	    @Override
	    protected void onDestroy() {
	    	  if (!progressDialogShowed) {
	  	        if (progressDialog != null && progressDialog.isShowing()) {
	  	            progressDialog.dismiss();
	  	        }
	  	    } else {
	  	        progressDialog.dismiss();
	  	    }
	    	// The binding was made on the application context, so it is released on that same
	    	// context.
	    	getApplicationContext().unbindService(mConnection);
	    	 super.onDestroy();
	    }

	    @Override
	    protected void onResume() {
	        super.onResume();
	        // The receiver and NFC dispatch are active only while resumed; onPause undoes both.
	        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(BROADCAST_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
	        enableForegroundMode();
	    }

	    @Override
	    protected void onPause() {
	    	 // progressDialogShowed is left true here, so onRestart rebuilds the dialog.
	    	 if (!progressDialogShowed) {
	 	        if (progressDialog != null && progressDialog.isShowing()) {
	 	            progressDialog.dismiss();
	 	        }
	 	    } else {
	 	        progressDialog.dismiss();
	 	    }
	    	unregisterReceiver(broadcastReceiver);
	        // Foreground dispatch must be disabled before onPause returns, hence the call before
	        // super.onPause().
	        disableForegroundMode();
	        super.onPause();
	    }

		@Override
	    public void onBackPressed() {
	        if (!endApp) {
	        	ToastCustom.makeText(getApplicationContext(), R.string.end_app, Toast.LENGTH_LONG).show();
	            endApp = true;
	        } else {
	            registered = false;
	    		finish();
	        }
	    }

	    /**
	     * A true extra marks the screen registered, adds a shortcut and finishes. A false extra
	     * shows a toast and finishes. Intents without the extra are ignored.
	     */
	    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if (intent.hasExtra("registered") && intent.getBooleanExtra("registered", false)) {
	        		registered = true;
	        		commService.addShortcut();	
	               finish();
	                FLOG.debug("Registered");
	            } else if (intent.hasExtra("registered") && !intent.getBooleanExtra("registered", false)) {
	                ToastCustom.makeText(getApplicationContext(), R.string.wrong_registration, Toast.LENGTH_LONG).show();
	                registered = false;
	            	finish();
	              
	            }
	         
	        }
	    };
	   
	    private ServiceConnection mConnection = new ServiceConnection() {

	        @Override
	        public void onServiceConnected(ComponentName className, IBinder service) {
	            // The binder is in-process, so the service object is used directly.
	            commService = (CommService) ((LocalBinder) service).getService();
	            // network: not on the main thread, where Android refuses it
	            new Thread() {
	                public void run() {
	                    downloadInitData();
	                }
	            }.start();
	            commService.setActivityClass(SettingsActivity.class);
	            commService.updateNotification(SettingsActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_running));
	    		registrationAssistentNumber = commService.getRegistrationPhoneAssistent();
	        }
	        
	        @Override
	        public void onServiceDisconnected(ComponentName className) {
	        	// Rebinds with flags 0, so the connection returns only when the service runs
	        	// again.
	        	getApplicationContext().bindService(commIntent, mConnection, 0);
	        }        
	    };

	    /**
	     * Inner class: it reads and replaces the outer alert, progressDialog and countDownTimer.
	     * Its own timeLeft shadows the outer field.
	     */
	    public class MyCountDownTimer extends CountDownTimer {

			private long timeLeft;


			public MyCountDownTimer(long startTime, long interval) {
	            super(startTime, interval);
	        }

	        @Override
	        public void onFinish() {
	        	alert = new AlertDialogCustom(SettingsActivity.this, R.string.unregistered, R.string.unregistered_text, R.drawable.new_version);
    			alert.setNegativeButton(R.string.logout, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
				   registered = false;
				   finish();
    			    }
    			});
			
    			alert.setPositiveButton(R.string.wait, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
	            		// The interval is re-read from settings, so a changed setting applies to
	            		// the new countdown.
	            		long registrationInterval = commService.getAppSettings().getRegistrationInterval();
	           		  if (progressDialog.isShowing()) {
	  		            progressDialog.dismiss();
	  		        }
	           		 progressDialog = new ProgressDialog(context);
    		            progressDialog.setMessage(getString(R.string.registering)  + "\n" +  getString(R.string.wait_for) + " " + registrationInterval / 1000 + " " + getString(R.string.second));
    		            progressDialog.setCancelable(false);
    		            progressDialog.show();
    		            progressDialogShowed = true;
    		            
	        	        try{
	        		    	if(countDownTimer != null){
	        		    		countDownTimer.cancel();
	        		    	}
	        		    	}catch(NullPointerException e) {
	        		    		Log.e("SettingsActivity", "NullPointerException in MyCountDownTimer");
	        		            FLOG.error("NullPointerException - " + Log.getStackTraceString(e));
	        		    	}
    		    	
	        	        countDownTimer = new MyCountDownTimer(registrationInterval, INTERVAL);
	        	        countDownTimer.start();

    			        }
    			});
		
    			alert.show();
	        }

	        @Override
	        public void onTick(long millisUntilFinished) {
	                		progressDialog.setMessage(getString(R.string.registering) +  "\n" + getString(R.string.wait_for) + " " + millisUntilFinished / 1000 + " " + getString(R.string.second));
	               	 timeLeft = millisUntilFinished;  
	        }
	       
	    	    /**
	    	     * Returns 0 until the first onTick.
	    	     */
	    	    public long getTimeLeft() {
				return timeLeft;
			}
}
	    
}
