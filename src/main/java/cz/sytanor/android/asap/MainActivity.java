/*
 * Main screen of the app, which drives the whole session through the bound CommService. onStart
 * binds to the service. The connection callback stores the service, checks the phone number and
 * posts a message whose handler builds the main screen and runs startInitialize; that step offers
 * to resume or cancel a stored action and checks NFC and automatic time. Service broadcasts and
 * child-activity results update stored action data or start ActionActivity, ActivateCarActivity or
 * SettingsActivity. Shutdown goes through closeApp, which may first flush stored data with
 * SendTask, then EndAppTask deactivates and stops the service and calls finish. The shared state
 * is commService (null until connected), endApp, pause, alert and progressDialog.
 */
package cz.sytanor.android.asap;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cz.sytanor.android.asap.components.AlertDialogCustom;
import cz.sytanor.android.asap.components.ToastCustom;
import cz.sytanor.android.asap.db.ActionData;
import cz.sytanor.android.asap.db.CarStatus;
import cz.sytanor.android.asap.db.UserSettings;
import cz.sytanor.android.asap.service.CommService;
import cz.sytanor.android.asap.service.LocalBinder;
import cz.sytanor.android.asap.utils.MediaPlayerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hlavni aktivita, ze ktere se spousti vsechny operace a kde se provadi
 * inicializace vseho potrebneho.
 * 
 * Pripoji se ke CommService. Pokud zarizeni neni zaregistrovano,
 * zobrazi se aktivita SettingsActivity pro registraci.
 * 
 */
public class MainActivity extends Activity {

	// Zprava pri zahajeni odesilani dat
	public final int MESSAGE_START_SENDING_DATA = 1; 
	// Zprava pri odesilani dat
	public final int MESSAGE_SENDING_DATA = 2; 
	// Zprava pri zavirani aplikace
	public final int MESSAGE_ENDING = 3; 
	// Zprava pri ukonceni programu
	public final int MESSAGE_FINISH = 4; 
	// Zprava s upozornenim
	public final int MESSAGE_ALERT = 5; 
	// Prodlouzeni ukonceni aplikace
	public final int PROLONG_ENDING = 6;
	// Pokud probiha dialog, neukazou se znovu
	private boolean newVersionDialog = false;

	// Pocet pokusu o kontrolu telefonniho cisla
	private final int PHONE_CHECK_COUNT = 5;
	// Pocet pokusu odeslani dat
	private final int SEND_TRIES_COUNT = 5;
	
	// o spravnosti telefonniho cisla
	boolean allowed = true;
	
	/**
	 * Values compared against activatedLayout in onBackPressed to decide whether back returns to
	 * the basic screen or starts the exit sequence.
	 */
	private int BASIC_LAYOUT = 0;
	private int ACTIVE_LAYOUT = 1;
	
	/** Intent pro spusteni reportovaci sluzby */
    private Intent commIntent;
    /** Reportovaci sluzba */
    private CommService commService;

    /**
     * Read from shared preferences, falling back to the service database when the preferences hold
     * no company (companyId -1); supplies the phone number and SIM id for the authorization and
     * registration checks.
     */
    private UserSettings userSettings;
    
    /**
     * Null on devices without NFC hardware, which is why enableForegroundMode and
     * disableForegroundMode check it before use.
     */
    NfcAdapter nfcAdapter;
    
    /**
     * Relaunches this same activity with SINGLE_TOP, so while foreground dispatch is on, a
     * discovered tag is delivered to onNewIntent of the running instance instead of creating a new
     * one.
     */
    PendingIntent nfcPendingIntent;

    /**
     * Errors are written both to this SLF4J logger and to Logcat throughout the class.
     */
    private final Logger FLOG = LoggerFactory.getLogger(MainActivity.class);

	/**
	 * Starts as BASIC_LAYOUT and is reset to it by initializeBasicLayout.
	 */
	private int activatedLayout = BASIC_LAYOUT;
	private RelativeLayout basicLayout;
	private RelativeLayout activeLayout;
	
	// Tlacitko pro ukonceni aplikace
	private Button closeButton;
	
	// Boolean pro ukonceni aplikace
	private boolean endApp = false;
	/**
	 * True while a child activity or system settings screen started from here is in front, and
	 * after onPause; while it is set the broadcast receiver skips the action-update part. onResume
	 * clears it.
	 */
	private boolean pause = false;
	
	/**
	 * Single slot shared by every dialog in the class; each new dialog overwrites the reference,
	 * and onPause, onDestroy, finish and several launch paths dismiss whatever it currently holds.
	 */
	AlertDialogCustom alert = null;
	ProgressDialog progressDialog;
	/**
	 * Cancelled in finish and onDestroy so a pending result does not reach a finished activity.
	 */
	SendTask sendTask;
	/**
	 * A non-null value means shutdown has started; every place that creates EndAppTask first
	 * checks for null, so it runs at most once per activity instance, and sendDataAndEnd refuses
	 * to start a send once it exists.
	 */
	EndAppTask endTask;
	
	/**
	 * Registered in onResume for the app's own action and unregistered in onPause, so it only
	 * reacts while the screen is in front. Each extra is tested on its own, so one intent can
	 * trigger several branches.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			// endApp is set before the task starts so that the finish call made when EndAppTask
			// completes is deferred by PROLONG_ENDING instead of closing at once.
			if ((broadcastIntent != null) && broadcastIntent.getBooleanExtra("absoluteEnd", false)) {
				FLOG.debug("Received absolute end message");
				endApp = true;
				if (endTask == null) {
					endTask = new EndAppTask(getApplicationContext());
					endTask.execute();
				}
			}
			
			// The dialog only opens when the service actually holds a download URL; without one,
			// the flag is ignored.
			if ((broadcastIntent != null) && broadcastIntent.getBooleanExtra("new_version", false)) {
				if (commService.getNewVersionUrl() != null) {
					newVersion();
				}
			}
			
			if ((broadcastIntent != null) && broadcastIntent.getBooleanExtra("unblockedInfo", false)) {
				unblockedCars();
			}
			
			// Everything below works on stored action data through the service; any failure,
			// including a missing action, is caught and logged so the receiver itself never
			// throws.
			try {
				if (!pause) {
					// The action is looked up by extId (-1 when the extra is missing), marked
					// cancelled by the server, written back via createActionDataFromObject, and
					// its car is set to NOT_AVAILABLE. If no action matches, the null result
					// throws inside the try and is only logged.
					if (broadcastIntent.hasExtra("carCanceledByServer")) {
						ActionData ad = commService.getActionDataExtId(broadcastIntent.getLongExtra("actionExtId", -1L));
						ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_SERVER);
						commService.createActionDataFromObject(ad);
						commService.updateCarStateByExtId(broadcastIntent.getLongExtra("carExtId", -1L), CarStatus.NOT_AVAILABLE);
					}

					// Same sequence as the server cancel above, but the action is marked as
					// cancelled by timeout.
					if (broadcastIntent.hasExtra("canceledByTimeout")) {
						ActionData ad = commService.getActionDataExtId(broadcastIntent.getLongExtra("actionExtId", -1L));
						ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_TIMEOUT);
						commService.createActionDataFromObject(ad);
						commService.updateCarStateByExtId(broadcastIntent.getLongExtra("carExtId", -1L), CarStatus.NOT_AVAILABLE);
					}
					
					// Pokud je vytvorena zakazka ze serveru
					if (broadcastIntent.hasExtra("actionCreateByServer")) {
						// -1 marks a missing car extra; the action must also already exist in the
						// local store (looked up with 0 as its default id), otherwise no activity
						// is started.
						long carExtId = broadcastIntent.getLongExtra("carExtId", -1L);
						if (carExtId != -1L) {
							if (commService.getActionDataExtId(broadcastIntent.getLongExtra("actionExtId", 0L)) != null ) {
								FLOG.debug("Starting new action carExtId:"+carExtId);
								Intent i = new Intent(MainActivity.this, ActionActivity.class);
								Bundle bundle = new Bundle();
								bundle.putLong("extId", carExtId);
								bundle.putBoolean("start", true);
								bundle.putString("sourceActivity", "MainActivity");
								i.putExtras(bundle);
								// Set before launching so further broadcasts skip action handling
								// until this activity resumes again.
								pause = true;
								
								// Both shared dialogs are closed before switching screens so they
								// are not left attached to a window in the background.
								if ((progressDialog != null) && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								if ((alert != null) && alert.isShowing()) {
									alert.dismiss();
								}
								
								// Request code 0 like every child launch here; the outcome comes
								// back through onActivityResult, which repeats the authorization
								// checks.
								startActivityForResult(i, 0);
							}
						}
					}
				}	
			} catch (Exception e) {
				FLOG.error("Exception in MainActivity: " + Log.getStackTraceString(e));
				Log.e("MainActivity", "Exception: " + Log.getStackTraceString(e));
		    }	
		}	
	};
	
	/**
	 * Runs on the main thread and receives messages built by startMsg, stopServiceMsg, sendMsg and
	 * sendAlertMsg; each carries a Bundle with either a boolean flag or a messageType, so UI work
	 * requested from background tasks happens on the right thread.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Posted after the service connects. initializeBasicLayout must run before
			// startInitialize because startInitialize hides the basic layout again when a stored
			// action is waiting.
			if ((msg != null) && msg.getData().getBoolean("connected", false)) {
				initializeBasicLayout();
				startInitialize();
			}
			// Comes from stopServiceMsg, 1.5 s after onDestroy when the app is really ending.
			if ((msg != null) && msg.getData().getBoolean("stopService", false)) {
				stopService();
			}
			// getInt returns 0 when the key is absent, so flag-only messages such as connected or
			// stopService skip the switch.
			if ((msg != null) && (msg.getData().getInt("messageType") > 0)) {
				int message = msg.getData().getInt("messageType");
				switch (message) {
				case MESSAGE_START_SENDING_DATA:
					progressDialog.setMessage(getString(R.string.wait_for_sent));
					progressDialog.show();
					break;
				case MESSAGE_ALERT:
					// Text passed from EndAppTask; it is routed through the handler because the
					// toast must be created on the main thread.
					ToastCustom.makeText(getApplicationContext(), msg.getData().getString("alert_text"),Toast.LENGTH_LONG).show();
					break;
				case MESSAGE_FINISH:
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					finish();
					break;
				// Clearing endApp first makes the following finish take the real path. Trace:
				// finish with endApp true posts this message delayed 1000 ms; here endApp becomes
				// false, and finish dismisses dialogs, cancels tasks and calls super.finish.
				case PROLONG_ENDING:
					endApp = false;
					finish();
					break;
				}
			}
		}
	};
	
	/**
	 * Missing keys fall back to markers rather than failing: companyId and registered become -1,
	 * strings become empty, coordinates 0, and created becomes the current time. Callers treat
	 * companyId -1 as settings that are not stored in preferences.
	 */
	private UserSettings getUserSettingsFromPrefs(SharedPreferences prefs) {
		UserSettings us = new UserSettings();
		us.setCompany(prefs.getString("company", ""));
		us.setCompanyId(prefs.getLong("companyId", -1L));
		us.setCreated(prefs.getLong("created", System.currentTimeMillis()));
		us.setDepoLat(prefs.getInt("depoLat", 0));
		us.setDepoLon(prefs.getInt("depoLon", 0));
		us.setIc(prefs.getInt("ic", 0));
		us.setPhone(prefs.getString("phone", ""));
		us.setRegistered(prefs.getLong("registered", -1));
		us.setSimId(prefs.getString("simId", ""));
		us.setVersion(prefs.getString("version", ""));
		us.setAsapDevice(prefs.getString("asapDevice", ""));

		return us;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before the service is bound (binding happens in onStart) and before
		// progressDialog exists. The count lookup in closeApp therefore fails inside its try, the
		// defaults 0 and false select the direct EndAppTask branch, and onCreate still continues
		// with the layout setup below.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			FLOG.debug("Closing app on create");
		    closeApp();
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main_activity);
		
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		nfcPendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		// One non-cancelable progress dialog is reused for sending, downloading and ending; each
		// user sets its own message before showing it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.wait_for_sent));
		progressDialog.setCancelable(false);
		
		basicLayout = (RelativeLayout) findViewById(R.id.basic);
		activeLayout = (RelativeLayout) findViewById(R.id.resume_action);
		// Hidden by default; startInitialize shows it only when a stored action exists.
		activeLayout.setVisibility(View.GONE);
}
	
	/**
	 * Called through the handler after the service connects, so commService is set. With stored
	 * actions, the resume/cancel panel replaces the basic layout and the first list entry is the
	 * one resumed.
	 */
	private void startInitialize() {
		try	{
			List<ActionData> actionDataList;
			actionDataList = commService.getActionData();
		
			if (actionDataList.size() > 0) {
				FLOG.debug("There is previous action with id: " + actionDataList.get(0).getExtId());
				basicLayout.setVisibility(View.GONE);
				activeLayout.setVisibility(View.VISIBLE);

				Button cancelButton = (Button) findViewById(R.id.cancel_action);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						basicLayout.setVisibility(View.VISIBLE);
						activeLayout.setVisibility(View.GONE);
						// The list is read again at click time, and CANCEL is sent for each stored
						// action with its selected car, not just the first one.
						List<ActionData> actionDataList = commService.getActionData();
						for (ActionData ad: actionDataList) {
							commService.sendState(CarStatus.CANCEL, ad.getExtId(), ad.getSelectedCarExtId());
						}
					}
				});
			
				Button resumeButton = (Button) findViewById(R.id.continue_action);
				resumeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						basicLayout.setVisibility(View.VISIBLE);
						activeLayout.setVisibility(View.GONE);
						// Reads the list again at click time. The service's current action id is
						// set before resuming; if that fails it is logged and the resume still
						// goes ahead.
						List<ActionData> adl = commService.getActionData();
						CarStatus cs = commService.getStatusByExtId(adl.get(0).getSelectedCarExtId());
				
						try {
							commService.setActionExtId(adl.get(0).getExtId());
						} catch (Exception e) {
							FLOG.error("Exception in MainActivity: " + Log.getStackTraceString(e));
							Log.e("MainActivity", "Exception: " + Log.getStackTraceString(e));
					    }	
						// Maps the car's stored state to the step number ActionActivity restarts
						// at, for example LOADED gives 8; ROUTE_TO_ACCIDENT and PLACE_OF_ACCIDENT
						// share 3, and any unlisted state gives 0.
						switch (cs.getState()) {
							case CarStatus.CONFIRMED:
								resumeActionActivity(2, adl.get(0).getExtId(), adl.get(0).getSelectedCarExtId());
								break;
							case CarStatus.START_ACTION:
								resumeActionActivity(1, adl.get(0).getExtId(), adl.get(0).getSelectedCarExtId());
								break;
							case CarStatus.ROUTE_TO_ACCIDENT:
								resumeActionActivity(3, adl.get(0).getExtId(), adl.get(0).getSelectedCarExtId());
								break;
							case CarStatus.PLACE_OF_ACCIDENT:
								resumeActionActivity(3, adl.get(0).getExtId(), adl.get(0).getSelectedCarExtId());
								break;
							case CarStatus.LOADED:
								resumeActionActivity(8, adl.get(0).getExtId(), adl.get(0).getSelectedCarExtId());
								break;
							case CarStatus.ROUTE_TO_TARGET:
								resumeActionActivity(6, adl.get(0).getExtId(), adl.get(0).getSelectedCarExtId());
								break;
							case CarStatus.PLACE_OF_TARGET:
								resumeActionActivity(7, adl.get(0).getExtId(), adl.get(0).getSelectedCarExtId());
								break;
							case CarStatus.UNLOAD:
								resumeActionActivity(10, adl.get(0).getExtId(), adl.get(0).getSelectedCarExtId());
								break;
							case CarStatus.CONFIRMED_ON_TARGET:
								resumeActionActivity(12, adl.get(0).getExtId(), adl.get(0).getSelectedCarExtId());
								break;
							default:
								resumeActionActivity(0, adl.get(0).getExtId(), adl.get(0).getSelectedCarExtId());
								break;
						}
					}
				});
			} else {
				// With an empty list the action store is still cleared through the service.
				commService.deleteAllActionData();
			}
		} catch (Exception e) {
			FLOG.error("Exception in MainActivity: " + Log.getStackTraceString(e));
			Log.e("MainActivity", "Exception: " + Log.getStackTraceString(e));
	    }	

		// Runs even when the stored-action lookup above threw, because the catch only logs.
		checkNFC();
		checkAutoTime();
	}

	/**
	 * Any AUTO_TIME value other than 1 shows a hint and opens the date settings; if the setting
	 * cannot be read, only a stack trace is printed and no prompt appears.
	 */
	private void checkAutoTime() {
		int set;

		try {
			set = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME);
			if (set != 1) {
				FLOG.debug("Auto time from network is disabled");
				ToastCustom.makeText(getApplicationContext(), R.string.set_auto_time, Toast.LENGTH_LONG).show();
				startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tag discoveries are routed to this activity while it is resumed; Android requires this
	 * dispatch to be enabled only in the foreground, hence the call from onResume and the matching
	 * disable in onPause.
	 */
	public void enableForegroundMode() {

		IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		// Filters for all incoming intents with tags
		IntentFilter[] writeTagFilters = new IntentFilter[] { tagDetected };

		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, writeTagFilters, null);
		}
	}

	public void disableForegroundMode() {
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
		}
	}
	
	/**
	 * Only acts when NFC hardware exists but is switched off; pause is set and the progress dialog
	 * closed before the NFC settings screen takes over.
	 */
	private void checkNFC() {
		NfcAdapter nfcAdpt = NfcAdapter.getDefaultAdapter(this);
		
		if ((nfcAdpt != null) && (nfcAdpt.isEnabled() == false)) {
			ToastCustom.makeText(getApplicationContext(), R.string.no_nfc, Toast.LENGTH_LONG).show();
			Intent setnfc = new Intent(Settings.ACTION_NFC_SETTINGS);
			pause = true;
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			startActivity(setnfc);
		}
	}
	
	/**
	 * Shown when the service broadcasts unblockedInfo: a toast plus the unblocked sound.
	 */
	private void unblockedCars() {
    	ToastCustom.makeText(getApplicationContext(), R.string.free_cars, Toast.LENGTH_LONG).show();
		// Prehrat zvuk odemceni aut
		MediaPlayerUtils.Play(this, R.raw.unblocked);
	}
	
	/**
	 * Every child activity started here uses request code 0, so the requestCode is ignored and the
	 * flow is chosen from resultCode and the returned extras.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Points the service's activity class back at this screen; a failure, for example
			// before the service is bound, is only logged.
			commService.setActivityClass(MainActivity.class);
		} catch (Exception e) {
			FLOG.error("Exception in MainActivity: " + Log.getStackTraceString(e));
			Log.e("MainActivity", "Exception: " + Log.getStackTraceString(e));
	    }	
		
		// Cleared on every return so an earlier first back press does not carry over; only an
		// absoluteEnd extra sets it again.
		endApp = false;
		if ((data != null) && (data.getBooleanExtra("absoluteEnd", false))) { 
			endApp = true;
			if (endTask == null) {
				endTask = new EndAppTask(getApplicationContext());
				endTask.execute();
			}
		}
		else {
			
			// An explicit registered=false from the child means registration did not complete, so
			// the app closes.
			if ((data != null) && (data.hasExtra("registered") && !data.getBooleanExtra("registered", false))) {
    			FLOG.debug("Not registered, closing");
    			closeApp(); 
    		}
    		else {
    			try {
    				// Preferences first; a companyId of -1 means they hold no company, so the
    				// database copy from the service is used instead.
    				userSettings = getUserSettingsFromPrefs(
    						getSharedPreferences("cz.sytanor.android.asap", MODE_MULTI_PROCESS));
    				if(userSettings.getCompanyId()==-1L) {
    					userSettings = commService.getUserSettingsDb();
    				}
    			} catch (Exception e) {
    				// A failure here is treated as a lost service connection and a new bind is
    				// requested.
    				getApplicationContext().bindService(commIntent, mConnection, 0);
    				FLOG.error("Exception in MainActivity: " + Log.getStackTraceString(e));
    				Log.e("MainActivity", "Exception: " + Log.getStackTraceString(e));
    			}
    			// An empty phone skips the authorization loop, leaving allowed at its previous
    			// value.
    			String phone = "";
    			long companyId = 0;
    			if (userSettings != null) {
    				phone = userSettings.getPhone();
    				companyId = userSettings.getCompanyId();
    			}

    			// kontrola portu
    			if (commService != null) {
    				commService.portsCheck();
    			}
    			
    			// The service is asked up to PHONE_CHECK_COUNT times, stopping at the first
    			// positive answer. With answers false, false, true there are three calls; with
    			// five false answers the loop ends with c at 5 and allowed false.
    			if (!phone.equals("")) {
    				int c=0;
    				do {
    					try {
    						if (commService != null) {
    							allowed = commService.checkAllowedPhoneNumber(phone, companyId);
    						}
    					} catch (Exception e) {
    						FLOG.error("Exception in MainActivity onActivityResult method: " + Log.getStackTraceString(e));
    						Log.e("MainActivity", "Exception in MainActivity onActivityResult method: " + Log.getStackTraceString(e));
    					}
    				} while (++c<PHONE_CHECK_COUNT && !allowed);       		
    			}

    			// Only button is logout, which routes through closeApp so unsent data is still
    			// handled.
    			if (!allowed) {
    				if ((alert != null) && alert.isShowing()) {
    					alert.dismiss();
    				}
    				if ((progressDialog != null) && progressDialog.isShowing()) {
    					progressDialog.dismiss();
    				}
    		    	
    				alert = new AlertDialogCustom(this,  R.string.unauthorized_number_title, R.string.unauthorized_number, R.drawable.no_sim);
    				alert.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						FLOG.debug("Unauthorized phone number close app. (onActivityResult)");
    						closeApp();
    					}
    		        });
    		    	alert.show();
    			}
    		}
			
			if (resultCode == RESULT_OK) {
				try {
					userSettings = getUserSettingsFromPrefs(getSharedPreferences("cz.sytanor.android.asap", MODE_MULTI_PROCESS));
				} catch (Exception e) {
					getApplicationContext().bindService(commIntent, mConnection, 0);
					FLOG.error("Exception in MainActivity: " + Log.getStackTraceString(e));
					Log.e("MainActivity", "Exception: " + Log.getStackTraceString(e));
			    }	
			}
			
			
			// finished=true reopens car activation; otherwise the basic layout is rebuilt when the
			// child reported registration or sent no registration extra. With null data neither
			// branch runs and the screen stays as it was.
			if ((data != null) && data.hasExtra("finished") && data.getBooleanExtra("finished", false)) {
				initializeActiveLayout();
			} else if ((data != null) && (data.getBooleanExtra("registered", false) || !data.hasExtra("registered"))) {
				initializeBasicLayout();
			}
		}
	}

	/**
	 * Restarts ActivateCarActivity; pause keeps broadcasts from starting an action screen over it.
	 */
	private void initializeActiveLayout() {
		endApp = false;
		Intent i = new Intent(MainActivity.this, ActivateCarActivity.class);
		pause = true;
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		startActivityForResult(i, 0);
	}
	
	/**
	 * PROLONG_ENDING is delayed by 1000 ms so the ending sequence can complete before the real
	 * finish; every other type is delivered at once.
	 */
	private void sendMsg(int messageType) {
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("messageType", messageType);
		msgObj.setData(b);
		if (messageType == PROLONG_ENDING) {
			handler.sendMessageDelayed(msgObj, 1000);
		} else {
			handler.sendMessage(msgObj);
		}
	}
	
	/**
	 * The message is queued, so its handler runs only after onServiceConnected has returned.
	 */
	private void startMsg() {
		// posilani zpravy do startInitialize
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("connected", true);
		msgObj.setData(b);
		handler.sendMessage(msgObj);
	}
	
	/**
	 * The 1.5 s delay lets the deactivation calls made in onDestroy go out before the service is
	 * unbound and stopped.
	 */
	private void stopServiceMsg() {
		// posilani zpravy na zavreni sluzby
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("stopService", true);
		msgObj.setData(b);
		handler.sendMessageDelayed(msgObj, 1500);
	}
	
	/**
	 * Safe to call from a background thread because only the handler touches the UI.
	 */
	private void sendAlertMsg(String message) {
		// posilani zpravy s upozornenim
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("messageType", MESSAGE_ALERT);
		b.putString("alert_text", message);
		msgObj.setData(b);
		handler.sendMessage(msgObj);
	}
	
	/**
	 * Wires the main-screen buttons; setOnClickListener replaces any earlier listener, so repeated
	 * calls do not stack handlers.
	 */
	private void initializeBasicLayout() {
		endApp = false;
		basicLayout.setVisibility(View.VISIBLE);
		activeLayout.setVisibility(View.GONE);
		activatedLayout = BASIC_LAYOUT;

		ImageView faq = (ImageView) findViewById(R.id.faq);
		
		faq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Supported languages get a language page appended to the base address, for
				// example cs gives the base plus cs.html; any other language opens the base
				// address unchanged.
				Locale locale = Locale.getDefault();
				String webpage = "https://faq.example/asap-faq/";
				switch (locale.getLanguage()) {
				case "de":
				case "cs":
				case "en":
				case "lv":
				case "pl":
				case "ro":
				case "sk":
					webpage += locale.getLanguage() + ".html";
					break;
				default:
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webpage));
				startActivity(intent);
			}
		});

		ImageView diag = (ImageView) findViewById(R.id.diag);
		
		diag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, DiagActivity.class);
				startActivity(i);
			}
		});
        Button activateButton = (Button) findViewById(R.id.activate_car);
        activateButton.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
				// Being offline only produces a warning; activation then depends solely on GPS.
				if (commService.isOnline() == false) {
					ToastCustom.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_LONG).show();
				}

				// Location is initialised first so isGpsActive reflects the current state; without
				// active GPS the click does nothing further.
				commService.initGooglePlayLocation();
				if (commService.isGpsActive()) {
	    	        Intent i = new Intent(MainActivity.this, ActivateCarActivity.class);
					pause = true;
					if ((progressDialog != null) && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
	    	    	startActivityForResult(i, 0);
				}
    	    }
        });
        
        closeButton = (Button) findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		sendMsg(MESSAGE_ENDING);
				FLOG.debug("Close button clicked!");
	    		closeApp();
	        }
	    });

        try	{
    		userSettings = getUserSettingsFromPrefs(getSharedPreferences("cz.sytanor.android.asap", MODE_MULTI_PROCESS));		
		} catch (Exception e) {
			getApplicationContext().bindService(commIntent, mConnection, 0);
			FLOG.error("Exception in MainActivity: " + Log.getStackTraceString(e));
			Log.e("MainActivity", "Exception: " + Log.getStackTraceString(e));
	    }	
		
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Empty when no uuid is stored, in which case the registration check below is skipped.
        String uniqueID = getSharedPreferences("cz.sytanor.android.asap", MODE_MULTI_PROCESS).getString("uuid", "");

		// A SIM that is not ready blocks use: the dialog's only button starts the shutdown task.
		if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			if (commService != null) {
				// The service is not bound yet when this runs from onActivityResult before
				// connection, so the id is only passed when it exists.
				commService.setClientId(uniqueID);
			}
			
	        if ((manager != null) && (uniqueID != null) && (uniqueID.length() != 0)) {
	        	// Registration is required when there are no settings, the stored SIM id is empty,
	        	// or the uuid does not contain it; for example uuid abc123 with SIM id c12 passes,
	        	// while SIM id x9 opens SettingsActivity.
	        	if ((userSettings == null) || (userSettings.getSimId().length() == 0) ||
	            		(userSettings.getSimId().length() == 0) || !(String.valueOf(uniqueID).contains(userSettings.getSimId()))) {
	    			FLOG.debug("Starting register intent!");
					Intent i = new Intent(MainActivity.this, SettingsActivity.class);

					pause = true;
					if ((progressDialog != null) && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					
		        	startActivityForResult(i, 0);
	        	}
	        }
		} else {
			alert = new AlertDialogCustom(this, R.string.no_sim, R.string.no_sim_text, R.drawable.no_sim);
			alert.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					FLOG.debug("No SIM");
					if (endTask == null) {
						endTask = new EndAppTask(getApplicationContext());
						endTask.execute();
					}
				}
	        });
			alert.show();
		}
 	}
	
	// Obnoveni rozpracovane akce
	private void resumeActionActivity(int activityState, long actionExtId, long carExtId) {
		FLOG.debug("Resuming action with state " + activityState);
		
		// ActionActivity receives the action and car ids, restart=true and the step number chosen
		// in startInitialize.
		Intent i = new Intent(MainActivity.this, ActionActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong("actionExtId", actionExtId);
		bundle.putLong("extId", carExtId);
		bundle.putBoolean("restart", true);
		bundle.putInt("activityState", activityState);
		bundle.putString("sourceActivity", "MainActivity");
		i.putExtras(bundle);
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if ((alert != null) && alert.isShowing()) {
			alert.dismiss();
		}
		
		startActivityForResult(i, 0);
	}
	
	/**
	 * commIntent is created here, so it is null before the first onStart. Flags 0 omit
	 * BIND_AUTO_CREATE: the binding only connects once the service is running.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	
		endApp = false;
	    commIntent = new Intent(getApplicationContext(), CommService.class);
        getApplicationContext().bindService(commIntent, mConnection, 0);
	}
	
 	@Override
	protected void onDestroy() {
		
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if ((alert != null) && alert.isShowing()) {
			alert.dismiss();
		}
		
		// Pending messages are dropped first so that the stop message queued just below is the
		// only one left.
		handler.removeCallbacksAndMessages(null);		
		// Only when the app is really ending: location and device are deactivated now and the
		// service is stopped 1.5 s later via the handler.
		if (endApp == true) {
			commService.deactivateLocation();
			commService.deactivateDevice();
			stopServiceMsg();
		}

		if (sendTask != null) {
			sendTask.cancel(true);
		}
		
		if (endTask != null) {
			endTask.cancel(true);
		}
		
		super.onDestroy();
	}

	/**
	 * Unbinds, stops the service, then scans running services for CommService by class name and
	 * stops it again if still listed.
	 */
	private void stopService() {
		
 		getApplicationContext().unbindService(mConnection);
		getApplicationContext().stopService(commIntent);

        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; i < services.size(); i++) {
			if ("cz.sytanor.android.asap.service.CommService".equals(services.get(i).service.getClassName())) {
				getApplicationContext().stopService(commIntent);
				FLOG.debug("Comm service stop");
			}
		}
	}
	
    @Override
    protected void onRestart() {
    	super.onRestart();
		try {
			// Points the notification back at this screen when the user returns; failure while
			// unbound is only logged.
			commService.updateNotification(MainActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_running));
		} catch (Exception e) {
			FLOG.error("Exception in MainActivity: " + Log.getStackTraceString(e));
			Log.e("MainActivity", "Exception: " + Log.getStackTraceString(e));
	    }	
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// Not exported, so only broadcasts from inside the app with this action reach the
		// receiver.
		ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("cz.sytanor.android.asap"), ContextCompat.RECEIVER_NOT_EXPORTED);
		pause = false;
		
		// onPause dismissed any unauthorized-number dialog, so it is rebuilt each time the screen
		// comes back while the number is not allowed.
		if (!allowed) {
			if ((alert != null) && alert.isShowing()) {
				alert.dismiss();
			}
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
	    	
			alert = new AlertDialogCustom(this,  R.string.unauthorized_number_title, R.string.unauthorized_number, R.drawable.no_sim);
			alert.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					FLOG.debug("Unauthorized phone number on resume close app (onResume)");
					closeApp();
				}
	        });
			alert.show();
		}
		enableForegroundMode();
		
	}
	
	@Override
	protected void onPause() {
		// Dialogs are dismissed while the window still exists.
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if ((alert != null) && alert.isShowing()) {
			alert.dismiss();
		}

		try {
			// Any failure, such as an unbound service, is ignored so pausing always completes.
			commService.releaseWake();
		} catch (Exception e){
			
		}
		// Pairs with the registration in onResume; both must stay in these two callbacks or
		// unregister will throw for a receiver that was never registered.
		unregisterReceiver(broadcastReceiver);
		
		disableForegroundMode();
		
		// Set before super.onPause so broadcasts arriving during the transition skip action
		// handling.
		pause = true;
		
		super.onPause();
	}
	
	/**
	 * Does nothing once EndAppTask exists, so a send cannot start after shutdown has begun.
	 */
	private void sendDataAndEnd(int sdc) {
		if (endTask == null) {
			sendTask = new SendTask();
			sendTask.execute(sdc);
		}
	}
	
	/**
	 * Zastavi sluzbu posilajici vsechny zpravy a tim i zmeny stavu na
	 * server a ukonci aplikaci. 
	 */
	private void closeApp() {
		int storedDataCount = 0;
		boolean isOnLine = false;

		try {
			storedDataCount = commService.getStoredDataCount();
			isOnLine = commService.isOnline();
		} catch (Exception e) {
			FLOG.error("Exception in MainActivity: " + Log.getStackTraceString(e));
			Log.e("MainActivity", "Exception: " + Log.getStackTraceString(e));
	    }	

		if ((storedDataCount > 0) && (isOnLine == true)) {
			// zpravy k odeslani (spojeni)
			alert = new AlertDialogCustom(this, R.string.data_to_send, R.string.unsend_data, R.drawable.sending_problem);
			alert.setNegativeButton(R.string.sent, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
		    		dialog.dismiss();
					// The count is read again at click time, since messages may have been sent
					// while the dialog was open.
					sendDataAndEnd(commService.getStoredDataCount());
		    	}
			});
			alert.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (endTask == null) {
						endTask = new EndAppTask(getApplicationContext());
						endTask.execute();
					}
				}
			});
			progressDialog.dismiss();
			alert.show();    		
		}
		else if ((storedDataCount > 0) && (isOnLine == false)) {
		    // zpravy k odeslani (bez spojeni)
			alert = new AlertDialogCustom(this, R.string.data_to_send, R.string.unsend_data_no_connection, R.drawable.sending_problem);
			alert.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
		    		// back button
		    	}
			});
			alert.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (endTask == null) {
						endTask = new EndAppTask(getApplicationContext());
						endTask.execute();
					}
				}
			});
			progressDialog.dismiss();
			alert.show();    		
        } else {
    		// ukonceni aplikace
    		if (endTask == null) {
    			endTask = new EndAppTask(getApplicationContext());
    			endTask.execute();
    		}
		}
	}
	
	/**
	 * While endApp is set, closing is postponed by one second through PROLONG_ENDING; otherwise
	 * dialogs are closed and both tasks cancelled before the activity really finishes.
	 */
	@Override
	public void finish() {
		if (endApp) {
			sendMsg(PROLONG_ENDING);
		} else  {
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if ((alert != null) && alert.isShowing()) {
				alert.dismiss();
			}
			
			if (sendTask != null) {
				sendTask.cancel(true);
			}

			if (endTask != null) {
				endTask.cancel(true);
			}
			
		    super.finish();
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press on the basic screen only arms endApp and shows a hint; a second
		// press with endApp still set runs closeApp. onStart, onActivityResult and
		// initializeBasicLayout clear endApp, which disarms the first press.
		if (activatedLayout == ACTIVE_LAYOUT) {
			initializeBasicLayout();
		}
		else {
			if (activatedLayout == BASIC_LAYOUT && !endApp) {
				ToastCustom.makeText(getApplicationContext(), R.string.end_app, Toast.LENGTH_LONG).show();
				endApp = true;
			} else {
	    		sendMsg(MESSAGE_ENDING);
				FLOG.debug("Closing app back pressed");
	    		closeApp();
			}
		}
	}
	
	/**
	 * The service flag is cleared so the same version is not announced again. The dialog is shown
	 * only if none is already open; newVersionDialog stays true until install or cancel is
	 * clicked.
	 */
	private void newVersion() {
		commService.setNewVersion(false);
		alert = new AlertDialogCustom(this, R.string.new_version_title, R.string.new_version, R.drawable.new_version);
    	alert.setPositiveButton(R.string.install,
    			new NewVersionOnClickListener(commService.getNewVersionUrl(),commService.getUrlUser(), commService.getUrlPasswd()));
    	alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				newVersionDialog = false;
			}
    	});
    	if (!alert.isShowing() && !newVersionDialog) {
        	alert.show();
    	}
		newVersionDialog = true;
	}
	
    /**
     * Holds the URL and credentials read from the service when the dialog was built and starts the
     * download off the main thread when install is chosen.
     */
    public class NewVersionOnClickListener implements DialogInterface.OnClickListener {
    	
    	String url = null;
    	String user = null;
    	String passwd = null;

    	public NewVersionOnClickListener(String url, String user, String passwd) {
    		this.url = url;
    		this.user = user;
    		this.passwd = passwd;
    	}
    	
    	@Override
		public void onClick(DialogInterface dialog, int which) {
			newVersionDialog = false;
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
    		DownloadAppTask task = new DownloadAppTask();
    		task.execute(new String[] {url, user, passwd});
    	}
    }

	/**
	 * Runs on the DownloadAppTask thread. On HTTP 200 the body is streamed in 1 KB chunks to
	 * asap.apk in the service's app path, endApp is set, and the package installer is opened
	 * before finish, which the set flag defers. Returns the response code, or 500 when an
	 * IOException occurs.
	 */
	private int downloadAndInstallNewAppVersion(String newVersionUrl, String user,
			String passwd) {
		FLOG.debug("Downloading new version of application from "+newVersionUrl);
		
		try {
			URL url = new URL(newVersionUrl);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			// Basic authentication is sent only when a user name exists; NO_WRAP keeps the encoded
			// value on one header line.
			if (user != null) {
				// Konverze z string -> bytearray -> base64 string
				c.setRequestProperty("Authorization", "basic " + Base64.encodeToString((user+":"+passwd).getBytes(), Base64.NO_WRAP));
			}
			c.setRequestMethod("GET");
			c.setDoOutput(false); // a GET: with output on, Android sends a POST
			c.connect();

			FLOG.debug("Downloading new version with code "+c.getResponseCode());

			if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
				File outputFile = new File(commService.getAppPath(), "asap.apk");
				try (FileOutputStream fos = new FileOutputStream(outputFile);
						InputStream is = c.getInputStream()) {
					byte[] buffer = new byte[1024];
					int len1 = 0;
					while ((len1 = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len1);
					}
				}
				endApp = true;
				Intent intent = new Intent(Intent.ACTION_VIEW);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The installer needs read permission on the content URI, granted by the flag
				// added below.
				intent.setDataAndType(uriFromFile(this, outputFile),
						"application/vnd.android.package-archive"); 
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
				startActivity(intent);
				finish();
			}
			return c.getResponseCode();
		} catch (IOException e) {
			Log.e("MainActivity", "Error IOException in downloadAndInstallNewAppVersion method: " + Log.getStackTraceString(e));
			FLOG.error("Error IOException in downloadAndInstallNewAppVersion method: " + Log.getStackTraceString(e));
			return HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
	}

	private Uri uriFromFile(Context context, File file) {
		if (Build.VERSION.SDK_INT >= 24) {
			return FileProvider.getUriForFile(context, "cz.sytanor.android.asap.fileprovider", file);
		} else {
			return Uri.fromFile(file);
		}
	}
	
	/**
	 * Result convention: an empty string means failure and shows a toast, ";" means the server
	 * answered 200. Fewer than three parameters count as failure.
	 */
	private class DownloadAppTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPostExecute(String result) {
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if ("".equals(result)) {
				ToastCustom.makeText(getApplicationContext(), R.string.download_problem, Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if ((alert != null) && alert.isShowing()) {
				alert.dismiss();
			}
			progressDialog.setMessage(getString(R.string.app_downloading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected String doInBackground(String... params) {

			if (params.length > 2) {
				FLOG.debug("Downloading new version");
				int responseCode = downloadAndInstallNewAppVersion(params[0], params[1], params[2]);
				if ( responseCode != HttpURLConnection.HTTP_OK) {
					return "";
				} else {
					return ";";
				}
			}
			return "";
		}
	}
	
	/**
	 * Seznameni se s pripojenim k reportovaci sluzbe a registrace na 
	 * udalosti z ni. 
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			commService = (CommService) ((LocalBinder) service).getService();
			startMsg();
			commService.setActivityClass(MainActivity.class);
			commService.updateNotification(MainActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_running));
			
			String phone = "";
			long companyId = 0;
			try {
				// A failing settings read leaves phone empty, which skips the authorization loop.
				if (commService.getUserSettings() != null) {
					phone = commService.getUserSettings().getPhone();
					companyId = commService.getUserSettings().getCompanyId();
				}
			} catch (Exception e) {
				FLOG.error("Exception in MainActivity: " + Log.getStackTraceString(e));
				Log.e("MainActivity", "Exception: " + Log.getStackTraceString(e));
		    }	
			
			// kontrola portu
			if (commService != null) {
				commService.portsCheck();
			}
			
			// Same retry rule as in onActivityResult: up to PHONE_CHECK_COUNT calls, stopping at
			// the first true, but here a thrown exception is not caught by the loop.
			if (!phone.equals("")) {
				int c=0;
				do {
					allowed = commService.checkAllowedPhoneNumber(phone, companyId);
				} while (++c<PHONE_CHECK_COUNT && !allowed);       		
			}
			
			if (!allowed) {
				if ((alert != null) && alert.isShowing()) {
					alert.dismiss();
				}
				if ((progressDialog != null) && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
		    	
				alert = new AlertDialogCustom(MainActivity.this,  R.string.unauthorized_number_title, R.string.unauthorized_number, R.drawable.no_sim);
				alert.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						FLOG.debug("Closing app not authorized (onServiceConnected)");
						closeApp();
					}
		        });
		    	alert.show();
			}
		}
		
		// Triggered when the service process goes away; a new bind is requested so the connection
		// callback runs again when the service returns.
		public void onServiceDisconnected(ComponentName className) {
	    	getApplicationContext().bindService(commIntent, mConnection, 0);
	    }
	};

	/**
	 * Flushes stored messages before exit. doInBackground calls the service up to SEND_TRIES_COUNT
	 * times until it reports nothing left; if the remaining counts are 4, 2, 0 there are three
	 * calls and 0 starts EndAppTask, while five non-zero results show the send-problem dialog.
	 */
	private class SendTask extends AsyncTask<Integer, Void, Integer> {
		
		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is shown in onPreExecute, so it is normally still open here.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (result > 0) {
				// nepodarilo se odeslat data
				alert = new AlertDialogCustom(MainActivity.this, R.string.data_to_send, R.string.send_data_problem, R.drawable.sending_problem);
				alert.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// back button
		    		}
				});
				alert.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (endTask == null) {
							endTask = new EndAppTask(getApplicationContext());
							endTask.execute();
						}
					}
				});
				alert.show();    				
			} else {
				// ukonceni aplikace
				if (endTask == null) {
					endTask = new EndAppTask(getApplicationContext());
					endTask.execute();
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.wait_for_sent));
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected Integer doInBackground(Integer... unsent) {
			int cnt = 0;
			if (unsent.length > 0) {
				int sdc = unsent[0];
			}
			int sdc = 0;
			// Navysit, pokud bude velke mnozstvi dat k odeslani a data se nestihnou odeslat
			do {
				cnt++;
				sdc = commService.sendStoredDataNotThreaded();
			}
			while (sdc > 0 && cnt < SEND_TRIES_COUNT);
			return sdc;
		   }
	}
	
	/**
	 * Shutdown sequence: deactivates cars, device and location through the service, stops it,
	 * optionally posts a toast text through the handler, and stops the service again if it is
	 * still listed. Both normal completion and cancellation call finish.
	 */
	private class EndAppTask extends AsyncTask<String, Void, String> {

		Context mContext;
		
		public EndAppTask(Context applicationContext) {
			mContext = applicationContext;
		}

		protected void onPostExecute(String result) {
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			finish();
		}
		
		@Override
		protected void onCancelled(String result) {
			finish();
		}
		
		@Override
		protected void onPreExecute() {
			if (progressDialog != null) {
				progressDialog.setMessage(getString(R.string.ending_app));
				progressDialog.show();
			}
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected String doInBackground(String... toast_texts) {
			try {
				// Any failure here, such as a null service when ending from onCreate, is logged
				// and the service stop below still runs.
				commService.deactivateAllCars();
				commService.deactivateDevice();
				commService.deactivateLocation();
			} catch (Exception e) {
				FLOG.error("Exception in MainActivity: " + Log.getStackTraceString(e));
				Log.e("MainActivity", "Exception: " + Log.getStackTraceString(e));
			}	
			getApplicationContext().stopService(commIntent);
			// The text goes through the handler because this method runs off the main thread.
			if (toast_texts.length > 0) {
				sendAlertMsg(toast_texts[0]);
			}
			
	        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
			
			for (int i = 0; i < services.size(); i++) {
				if ("cz.sytanor.android.asap.service.CommService".equals(services.get(i).service.getClassName())) {
					getApplicationContext().stopService(commIntent);
					FLOG.debug("Comm service stop");
				}
			}
			// No result is needed; onPostExecute only closes the dialog and finishes.
			return null;
		}
	}
}
