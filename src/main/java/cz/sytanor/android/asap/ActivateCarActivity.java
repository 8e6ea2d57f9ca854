/*
 * Shows the user's visible cars as a list of rows with on/off switch images, and lets the user
 * activate, deactivate or inspect blocked cars through the bound CommService. Nothing is drawn
 * until the service binds: onServiceConnected posts a "connected" message to the handler, which
 * runs start() to inflate the layout and build the list. Activation runs as a repeating
 * CancelableThread that reports back by broadcasting on the app's action. broadcastReceiver,
 * registered only between onResume and onPause, turns those broadcasts into calls such as
 * activated() or createList(). A "reloading" dialog with a 60-second timer covers each background
 * car-list check and is closed by the next list rebuild. The screen also shows unread info
 * messages, offline and new-version alerts, downloads and launches an update package, and returns
 * an activated flag to its caller from finish().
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
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cz.sytanor.android.asap.components.AlertDialogCustom;
import cz.sytanor.android.asap.components.ToastCustom;
import cz.sytanor.android.asap.db.ActionData;
import cz.sytanor.android.asap.db.AppSettings;
import cz.sytanor.android.asap.db.Car;
import cz.sytanor.android.asap.db.CarStatus;
import cz.sytanor.android.asap.db.InfoMessage;
import cz.sytanor.android.asap.service.CommService;
import cz.sytanor.android.asap.service.LocalBinder;
import cz.sytanor.android.asap.utils.Utils;
import cz.sytanor.asap.comm.client.CancelableThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivateCarActivity extends Activity {

    /**
     * Table that createList clears and refills with one row per visible car, plus thin spacer rows
     * between them.
     */
    private TableLayout carsStatusLayout;
    
    /**
     * Result flag reported from finish(). It is set only there: true when any car is AVAILABLE,
     * and forced false when any car is in a state other than AVAILABLE or NOT_AVAILABLE. When
     * neither case occurs it keeps its previous value.
     */
    private boolean activated = false;
    private final Logger FLOG = LoggerFactory.getLogger(ActivateCarActivity.class);
	/**
	 * The adapter is null on devices without NFC, so enableForegroundMode and
	 * disableForegroundMode both check it before use.
	 */
	NfcAdapter nfcAdapter;
	PendingIntent nfcPendingIntent;
	/**
	 * Counts activation attempts made by the activation thread. It is reset to 0 when
	 * registerMaxCount is reached.
	 */
	private int registerTryCount = 0;
	/**
	 * Retry settings read from AppSettings in start(). They stay 0 if that read fails.
	 */
	private int registerInterval;
    private int registerMaxCount;
    
    /**
     * Time in ms when an info-message dialog was last shown. showMessage waits 30000 ms before
     * showing another, and the OK button resets this to 0 so the next unread message appears at
     * once.
     */
    private long lastShow = 0;
    
    /**
     * Shared by the home, menu, show-car and row click handlers, so any two of those clicks within
     * 1000 ms count as one.
     */
    private long mLastClickTime = 0;
    
    /**
     * Set when the whole app is to close. finish() then returns absoluteEnd instead of the
     * activated flag, and onRestart skips its reload.
     */
    private boolean endApp = false;
    
    private AlertDialogCustom newMessageDialog = null;
    private AlertDialogCustom blockedAlert = null;
    private AlertDialogCustom activatedAlert = null;
    private AlertDialogCustom reloadDialog = null;
    private AlertDialogCustom connectionDialog = null;
    
    /**
     * Message type posted by checkCars after the background list check. The handler rebuilds the
     * list when it receives it.
     */
    private final int LIST_UPDATED = 1;
    
    /**
     * True while the new-version alert counts as shown, so repeated new_version broadcasts do not
     * stack alerts. Either of its buttons clears it.
     */
    private boolean newVersionDialog = false;
    
    /**
     * 60-second timer behind startProgressDialog. stopActivatingDialog cancels it so its onFinish
     * alert does not appear after the list has loaded.
     */
    private CountDownTimer cdt;
    
    private Button newAction;
    
    /**
     * Number dialed by the "call" button of the activation-failed alert. It is resolved in start()
     * from the user and app settings.
     */
    private String gaPhoneNumber;
    
    /**
     * progressDialog covers car activation and is later reused for the app download.
     * startProgressDialog is the "reloading" dialog shown around a car-list check.
     */
    ProgressDialog progressDialog;
    ProgressDialog startProgressDialog;
    
    /**
     * New-version alert. DownloadAppTask dismisses it before the download starts.
     */
    AlertDialogCustom alert;
    
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	// Only "progressDialog" is read back, in onCreate, where it reopens the activation dialog
    	// after recreation.
    	if (progressDialog != null && progressDialog.isShowing()) {
            savedInstanceState.putBoolean("progressDialog", true);
        } 
    	if (startProgressDialog != null && startProgressDialog.isShowing()) {
            savedInstanceState.putBoolean("startProgressDialog", true);
        } 
        
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        
    }
	
	
	/**
	 * Receives the app's own broadcasts from the service and from the activation thread. Each
	 * extra is checked independently, so one intent can trigger several branches. The receiver
	 * runs on the main thread, so dialogs and views can be touched directly.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent i) {
	    	if (i != null) {
		    	if (i.getBooleanExtra("absoluteEnd", false)) {
		    		endApp = true;
		    		finish();
		    	}
		    	if (i.getBooleanExtra("new_version", false) && commService != null && commService.getNewVersionUrl() != null) {
		    		newVersion();
		    	}
		    	// An offline value of 0 or less means the connection is back and closes the
		    	// offline dialog. A value above 0 opens the offline dialog.
		    	if (i.hasExtra("offline") && i.getIntExtra("offline", 0) < 1) {
		    		if (connectionDialog != null && connectionDialog.isShowing()) {
		    			connectionDialog.dismiss();
		    		}
		    	}
		    	if (i.hasExtra("offline") && i.getIntExtra("offline", 0) > 0) {
		    		showOffline();
		    	}
		    	
		    	if (i.getBooleanExtra("actionListChanged", false)) {
		    		if (commService != null) {
			    		runOnUiThread(new Runnable() {
			            	public void run() {
			            		
			            		// The new-action button is hidden while the service holds no
			            		// action data.
			            		if (commService.getActionData().size() == 0) {
			    	    			newAction.setVisibility(View.GONE);
			    	    		} else {
			    	    			newAction.setVisibility(View.VISIBLE);
			    	    		}
			            	}
			    		});
		    		}
		    	}
		    	
		    	if (i.hasExtra("listUpdated")) {
		    		// This message dialog is closed first because createList ends in showMessage,
		    		// which may open the next unread message.
		    		if (newMessageDialog != null && newMessageDialog.isShowing()) {
		    			newMessageDialog.dismiss();
		    		}
		    		createList(false);
		    	}
		    	if (i.hasExtra("activatedSend")) {
					// Outcome of a RowClickListener activation. Only a failure carries carExtId. A
					// success arrives with the -1 default, which activated() does not use on that
					// path.
					activated(i.getBooleanExtra("activatedSend", false), i.getLongExtra("carExtId", -1));
		    	}
		    	if (i.hasExtra("carCanceledByServer")) {
					// Marks the action as canceled by the server, stores it back, and frees the
					// car. Any exception is only logged, and the broadcast's remaining branches
					// still run.
					try {
			    		ActionData ad = commService.getActionDataExtId(i.getLongExtra("actionExtId", -1));
			    		ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_SERVER);
			    		commService.createActionDataFromObject(ad);
			    		commService.updateCarStateByExtId(i.getLongExtra("carExtId", -1), CarStatus.NOT_AVAILABLE);
					} catch (Exception e) {
						FLOG.error("Exception in ActivateCarActivity: " + Log.getStackTraceString(e));
						Log.e("ActivateCarActivity", "Exception: " + Log.getStackTraceString(e));
					}
		    	}
		    	if (i.hasExtra("canceledByTimeout")) {
					// Same sequence as the server cancellation above, but records a timeout as the
					// reason.
					try {
			    		ActionData ad = commService.getActionDataExtId(i.getLongExtra("actionExtId", -1));
			    		ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_TIMEOUT);
			    		commService.createActionDataFromObject(ad);
			    		commService.updateCarStateByExtId(i.getLongExtra("carExtId", -1), CarStatus.NOT_AVAILABLE);
					} catch (Exception e) {
						FLOG.error("Exception in ActivateCarActivity: " + Log.getStackTraceString(e));
						Log.e("ActivateCarActivity", "Exception: " + Log.getStackTraceString(e));
					}
		    	}
		    	if (i.hasExtra("actionCreateByServer")) {
		    		FLOG.debug("Starting new action.");
		    		// The server has started an action. Every dialog of this screen is closed
		    		// before ActionActivity opens on top, so none is left behind it.
		    		if (newMessageDialog != null && newMessageDialog.isShowing()) {
		    			newMessageDialog.dismiss();
		    		}
		    		if (blockedAlert != null && blockedAlert.isShowing()) {
		    			blockedAlert.dismiss();
		    		}
		    		if (connectionDialog != null && connectionDialog.isShowing()) {
		    			connectionDialog.dismiss();
		    		}
		    		if (activatedAlert != null && activatedAlert.isShowing()) {
		    			activatedAlert.dismiss();
		    		}
		    		if (progressDialog != null && progressDialog.isShowing()) {
		    			progressDialog.dismiss();
		    		}
		    		if (startProgressDialog != null && startProgressDialog.isShowing()) {
		    			stopActivatingDialog();
		    		}
		    		// The id defaults to 0, so only an intent that carries a positive actionExtId
		    		// opens the action screen.
		    		long actionExtId = i.getLongExtra("actionExtId", 0);
		    		if (actionExtId > 0) {
						try {
				    		if (commService.getActionDataExtId(actionExtId) != null) {
				    			// ActionActivity is keyed by the selected car's external id, not
				    			// by the action id.
				    			long carExtId = commService.getActionDataExtId(actionExtId).getSelectedCarExtId();
					    		Intent innerIntent = new Intent(ActivateCarActivity.this, ActionActivity.class);
					    		Bundle bundle = new Bundle();
								bundle.putLong("extId", carExtId);
					    		bundle.putBoolean("start", true);
								bundle.putString("sourceActivity", "ActivateCarActivity");
								innerIntent.putExtras(bundle);
					    		// The child's result comes back through onActivityResult, which
					    		// decides whether to finish or refresh.
					    		startActivityForResult(innerIntent, 0);
				    		}
						} catch (Exception e) {
							FLOG.error("Exception in ActivateCarActivity: " + Log.getStackTraceString(e));
							Log.e("ActivateCarActivity", "Exception: " + Log.getStackTraceString(e));
						}
		    		}
		    	}
	    	}
	    }
	};
    
	/**
	 * Created on the main thread while the activity is constructed, so its messages run on the UI
	 * thread. Service callbacks and background threads use it to hand work to the UI. The three
	 * bundle flags are tested independently.
	 */
	private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (msg != null && msg.getData().getBoolean("list", false)) {
        		createList(false);
        	}
        	if (msg != null && msg.getData().getBoolean("connected", false)) {
        		// First message after binding. start() builds the whole screen from here.
        		start();
        	}
        	// Type 1 is LIST_UPDATED, posted by checkCars once commService.checkCarList() has
        	// returned.
        	if (msg != null && msg.getData().getInt("messageType") > 0 && msg.getData().getInt("messageType") == 1) {
        		createList(false);
        	}
    	}
	};

    /**
     * Only prepares the activation dialog and binds the service here. The layout is set later in
     * start(), once the service has connected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// Relaunches this same activity with SINGLE_TOP, so tags found during foreground dispatch
		// arrive in onNewIntent and do not start a new instance.
		nfcPendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activating));
        progressDialog.setCancelable(false);
        // Stops the running activation thread held in activate if the dialog is canceled.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {				
			public void onCancel(DialogInterface dialog) {
				activate.cancel();				
			}
		});
        
        if (savedInstanceState != null && savedInstanceState.getBoolean("progressDialog", false)) {
            progressDialog.show(); 
        }
        
		commIntent = new Intent(getApplicationContext(), CommService.class);
		
        // Binding flag 0 omits BIND_AUTO_CREATE, so mConnection fires only once the service
        // already exists. The binding uses the application context, and onDestroy unbinds with the
        // same context.
        getApplicationContext().bindService(commIntent, mConnection, 0);
        
    }
    
    
    private void start() {
    	try {
    		// A failure here is logged and the screen is still built, leaving the retry settings
    		// at 0.
    		AppSettings appSettings = commService.getAppSettings();
    		registerInterval = appSettings.getCarRegisterInterval();
    		registerMaxCount = appSettings.getCarRegisterMaxCount();
    		gaPhoneNumber = Utils.getGaPhone(commService.getUserSettings().getPhone(), commService.getAppSettings().getGaPhoneNumber());
		} catch (Exception e) {
			FLOG.error("Exception in ActivateCarActivity: " + Log.getStackTraceString(e));
			Log.e("ActivateCarActivity", "Exception: " + Log.getStackTraceString(e));
		}
    	
    	// Portrait is locked before the layout is inflated.
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activate_car);
        ImageButton home = (ImageButton) findViewById(R.id.home);
        home.setOnClickListener(new View.OnClickListener() { 	
			public void onClick(View arg0) {
				// mis-clicking prevention, using threshold of 1000 ms
		        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
		            return;
		        }
		        mLastClickTime = SystemClock.elapsedRealtime();
		        finish();
			}
		});
        
        // Unlike the other buttons, back has no double-click guard.
        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() { 	
			public void onClick(View arg0) {
				finish();
			}
		});
        
        ImageButton menu = (ImageButton) findViewById(R.id.info);
		menu.setOnClickListener(new View.OnClickListener() { 	
			public void onClick(View arg0) {
				// mis-clicking prevention, using threshold of 1000 ms
		        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
		            return;
		        }
		        mLastClickTime = SystemClock.elapsedRealtime();
		        
				// Extras that configure MenuActivity for this screen: history on, no detail,
				// client or map.
				Bundle bundle = new Bundle();
				bundle.putBoolean("back", true);
				bundle.putLong("detail", -1);
				bundle.putString("client", "");
				bundle.putLong("map", -1);
				bundle.putBoolean("history", true);
				Intent intent = new Intent(ActivateCarActivity.this, MenuActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);
			}
		});
		
		newAction =  (Button) findViewById(R.id.new_action);
		// commService is already set here, because start() runs only after the service has
		// connected.
		setNewActionButton();
		
		
		// Handles a launch intent for a server-created action. The extras are removed afterwards
		// so a later start(), for example after a reconnect, does not open the action screen
		// again.
		if (getIntent().getExtras() != null && getIntent().hasExtra("actionCreateByServer") && getIntent().hasExtra("actionExtId")) {
			
			long carExtId = getIntent().getLongExtra("carExtId", -1);
			// -1 means the launch intent carried no car id, so no action screen is opened.
			if (carExtId != -1) {
				try {
		    		if (commService.getActionDataExtId(getIntent().getLongExtra("actionExtId", 0)) != null) {
			    		Intent innerIntent = new Intent(ActivateCarActivity.this, ActionActivity.class);
			    		Bundle bundle = new Bundle();
						bundle.putLong("extId", carExtId);
						bundle.putBoolean("start", true);
						bundle.putString("sourceActivity", "ActivateCarActivity");
						innerIntent.putExtras(bundle);
			    		startActivityForResult(innerIntent, 0);
		    		}
				} catch (Exception e) {
					FLOG.error("Exception in ActivateCarActivity: " + Log.getStackTraceString(e));
					Log.e("ActivateCarActivity", "Exception: " + Log.getStackTraceString(e));
				}
			}
			getIntent().removeExtra("actionCreateByServer");
			getIntent().removeExtra("actionExtId");
		}
		
		// The list is drawn from current data first. startActivatingDialog then runs checkCars,
		// whose result rebuilds the list and closes the dialog.
		createList(false);
		startActivatingDialog();
    }
    
    private void setNewActionButton() {
    	// Visibility follows whether the service holds any action data. The click listener reads
    	// the list again when it is pressed.
    	if (commService != null) {
			boolean showButton = !commService.getActionData().isEmpty();
	    	newAction.setVisibility(showButton ? View.VISIBLE : View.GONE);
		}
		
		newAction.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View view) {

				 if (commService != null) {
					 List<ActionData> actionData = commService.getActionData();
					 // Opens the action screen only when exactly one action exists. With zero or
					 // several actions the click does nothing.
					 if (actionData.size() == 1) {
						 Intent intent = new Intent(getApplicationContext(), ActionActivity.class);
						 intent.putExtra("extId", actionData.get(0).getSelectedCarExtId());
						 intent.putExtra("start", true);
						 intent.putExtra("sourceActivity", "CommService3");
						 // NEW_TASK is needed because the start goes through the application
						 // context rather than this activity. CLEAR_TOP brings an existing
						 // ActionActivity in the task to the front.
						 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						 startActivity(intent);
					 }
				 }
			 }
		 });
    }
    
    
    private void showOffline() {
    	// Creates a new offline dialog only when none is showing, so repeated offline broadcasts
    	// do not stack dialogs.
    	if (connectionDialog == null || !connectionDialog.isShowing()) {
    		connectionDialog = new AlertDialogCustom(ActivateCarActivity.this, R.string.offline_title, R.string.no_signal, R.drawable.sending_problem);
		    connectionDialog.show();
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	try {
    		// Points the service back at this activity after a child screen returns.
    		commService.setActivityClass(ActivateCarActivity.class); 
		} catch (Exception e) {
			FLOG.error("Exception in ActivateCarActivity: " + Log.getStackTraceString(e));
			Log.e("ActivateCarActivity", "Exception: " + Log.getStackTraceString(e));
		}
    	// Extras are tested in order, so absoluteEnd wins over home, back and finished.
    	if (data != null && data.getBooleanExtra("absoluteEnd", false)) {
    		endApp = true;
    		finish();
    	} else if (data != null && data.hasExtra("home")) {
    		finish();
    	} else if (data != null && data.hasExtra("back")) {
    		finish();
    	//Action is started or canceled and we need refresh list of cars on top activity
    	} else if (data != null && data.hasExtra("finished")) {
    		createList(true);
    	} else {
    		// With no recognized extra, the list is refreshed 1500 ms later through the handler.
    		sendListMsg();
    	}
    	
    }
    
    public void enableForegroundMode() {

		// Foreground dispatch is limited to TAG_DISCOVERED. It is enabled in onResume and disabled
		// in onPause, since Android allows it only while the activity is resumed.
		IntentFilter nfc = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		IntentFilter[] writeTagFilters = new IntentFilter[] { nfc };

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

		// Handles tags delivered through nfcPendingIntent while foreground dispatch is active.
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			
		}
	}
   
	@Override
	public void finish() {
		// Closing every showing dialog before the window goes away keeps them from outliving the
		// activity.
		if (newMessageDialog != null && newMessageDialog.isShowing()) {
			newMessageDialog.dismiss();
		}
		if (activatedAlert != null && activatedAlert.isShowing()) {
			activatedAlert.dismiss();
		}
		if (blockedAlert != null && blockedAlert.isShowing()) {
			blockedAlert.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (startProgressDialog != null && startProgressDialog.isShowing()) {
			stopActivatingDialog();
		}
		if (connectionDialog != null && connectionDialog.isShowing()) {
			connectionDialog.dismiss();
		}
		// Example: states [AVAILABLE, NOT_AVAILABLE] leave activated true. [AVAILABLE, BLOCKED]
		// set it true and then force it false, because BLOCKED counts as non-active.
		boolean containNonActiveCar = false;
		try {
			List<CarStatus> carsStatus = commService.getCarsStatus();
			for (int i = 0; i < carsStatus.size(); i++) {
				if (carsStatus.get(i).getState() == CarStatus.AVAILABLE) {
					activated = true;
				} else if (carsStatus.get(i).getState() != CarStatus.NOT_AVAILABLE){
					containNonActiveCar = true;
				}
			}
		} catch (Exception e) {
			FLOG.error("Exception in ActivateCarActivity: " + Log.getStackTraceString(e));
			Log.e("ActivateCarActivity", "Exception: " + Log.getStackTraceString(e));
		}
		if (containNonActiveCar) {
			activated = false;
		}
		
		Intent resultIntent = new Intent();
		Bundle bundle = new Bundle();
		// The caller gets either absoluteEnd or the activated flag, never both. The notification
		// is retargeted to MainActivity only on the normal path.
		if (endApp) {
			bundle.putBoolean("absoluteEnd", true);
		} else {
			bundle.putBoolean("activated", activated);
			try {
				commService.updateNotification(MainActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_running));
			} catch (Exception e) {
				FLOG.error("Exception in ActivateCarActivity: " + Log.getStackTraceString(e));
				Log.e("ActivateCarActivity", "Exception: " + Log.getStackTraceString(e));
			}
		}
		resultIntent.putExtras(bundle);
		setResult(Activity.RESULT_OK, resultIntent);
		super.finish();
	}
	
    private void createList(boolean finished) {
    	// Any list rebuild also ends the reloading dialog and cancels its timer. This is how the
    	// result of checkCars closes it.
    	if (startProgressDialog != null && startProgressDialog.isShowing()) {
			stopActivatingDialog();
		}
    	try {
    		List<Car> cars = commService.getVisibleCars();
    		carsStatusLayout = (TableLayout)findViewById(R.id.carsStatusLayout);
    		TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
    				TableLayout.LayoutParams.WRAP_CONTENT);
    		carsStatusLayout.setLayoutParams(tableLayoutParams);
    		//Remove previous rows
    		carsStatusLayout.removeAllViews();
    		for (int i=0; i < cars.size(); i++) {
	        	TableRow tableRow = new TableRow(this);
	        	TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
	    				TableRow.LayoutParams.WRAP_CONTENT);
	        	tableRow.setLayoutParams(lp);
	        	tableRow.setBackground(this.getResources().getDrawable(R.drawable.list_back));
	        	ImageView iv = new ImageView(getApplicationContext());
	        	
	        	// The switch image, row listener and text colour all follow the stored status. A
	        	// missing status is drawn as off and treated as BUTTON_OFF.
	        	CarStatus carStatus = commService.getStatusByExtId(cars.get(i).getExtId());
	        	if (carStatus != null && carStatus.getState() == CarStatus.AVAILABLE) {
		        	tableRow.setOnClickListener(new RowClickListener(cars.get(i), RowClickListener.BUTTON_ON));
		        	iv.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.posuvnik_on_velky1));
		        } else if (carStatus != null && carStatus.getState() == CarStatus.BLOCKED) {
		        	tableRow.setOnClickListener(new RowClickListener(cars.get(i), RowClickListener.BUTTON_INACTIVE));
		        	iv.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.posuvnik_off_velky1_inactive));
		        } else {
		        	tableRow.setOnClickListener(new RowClickListener(cars.get(i), RowClickListener.BUTTON_OFF));
		        	iv.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.posuvnik_off_velky1));
		        }
	        	TextView carName = new TextView(this);
	        	
	        	// Long descriptions are cut. For example, a 12-character description
	        	// "ABCDEFGHIJKL" becomes "ABCDEFGHIJ-" plus the plate. An 11-character description
	        	// is kept whole.
	        	if (cars.get(i).getDesc().length() > 11) {
	        		carName.setText(cars.get(i).getDesc().substring(0, 10) + "-" + cars.get(i).getPlate());
	        	} else {
	        		carName.setText(cars.get(i).getDesc() + "-" + cars.get(i).getPlate());
	        	}
	        	// Text size follows the display width in pixels: below 540 gives 20; 540 to 719
	        	// gives 18 when the height is exactly 886, otherwise 21; 720 and above gives 23.
	        	if (getDisplayDimension().x < 540) {
        			carName.setTextSize(20);
        		} else if (getDisplayDimension().x < 720) {
        			if (getDisplayDimension().y == 886) {
        				carName.setTextSize(18);
        			} else {
        				carName.setTextSize(21);
        			}
        		} else {
        			carName.setTextSize(23);
        		}
	        	if (carStatus != null && carStatus.getState() == CarStatus.BLOCKED) {
	        		carName.setTextColor(Color.GRAY);
	        	} else {
	        		carName.setTextColor(Color.DKGRAY);
	        	}
	        	carName.setGravity(Gravity.CENTER_VERTICAL);
	        	carName.setTypeface(null, Typeface.BOLD);
	        	// The fixed name box also follows the width: 320x75 below 540, 380x100 or 370x90
	        	// up to 719, 500x150 up to 1079, 730x200 up to 1439, and 980x200 beyond.
	        	if (getDisplayDimension().x < 540) {
        			carName.setWidth(320);
        			carName.setHeight(75);
        		} else if (getDisplayDimension().x < 720) {
        			if (getDisplayDimension().y == 886) {
        				carName.setWidth(380);
            			carName.setHeight(100);
        			} else {
        				carName.setWidth(370);
            			carName.setHeight(90);
        			}
        			
        		} else if (getDisplayDimension().x >= 720 && getDisplayDimension().x < 1080) {
        			carName.setWidth(500);
        			carName.setHeight(150);
        		} else if (getDisplayDimension().x < 1440) {
        			carName.setWidth(730);
	    			carName.setHeight(200);
	    		} else {
	    			carName.setWidth(980);
	    			carName.setHeight(200);
	    		}
	        	carName.setBackgroundColor(Color.TRANSPARENT);
	        	carName.setPadding(20, 0, 0, 0);
	        	tableRow.setGravity(Gravity.CENTER_VERTICAL);
	        	tableRow.addView(carName);
	        	tableRow.addView(iv);
	        	carsStatusLayout.addView(tableRow);
	        	
	        	TextView v = new TextView(this);
	            v.setHeight(3);
	            v.setBackgroundColor(Color.argb(0, 0, 0, 0));
	            // A 3-pixel transparent spacer follows each row, except after the last row when
	            // there are more than 4 cars. With 5 cars, spacers follow rows 1 to 4. With 3
	            // cars, all three get one.
	            if (!(i == cars.size() - 1 && cars.size() > 4)) {
	            	carsStatusLayout.addView(v);
	            }
	        }
		} catch (Exception e) {
			FLOG.error("Exception in ActivateCarActivity: " + Log.getStackTraceString(e));
			Log.e("ActivateCarActivity", "Exception: " + Log.getStackTraceString(e));
		}
        // The show-car listener is attached even when building the rows failed, so the button
        // keeps working.
        Button showCarButton = (Button) findViewById(R.id.show_car);
        showCarButton.setOnClickListener(new View.OnClickListener() { 	
			public void onClick(View arg0) {
				// mis-clicking prevention, using threshold of 1000 ms
		        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
		            return;
		        }
		        mLastClickTime = SystemClock.elapsedRealtime();
		        
				Intent intent = new Intent(ActivateCarActivity.this, ShowVehiclesActivity.class);
				startActivityForResult(intent, 0);
			}
		});
        
        showMessage();
    }
    
    private void showMessage() {
    	//Show alert message
        List<InfoMessage> messages = commService.getUnreadInfoMessages();
        // Throttle: a new dialog opens only when 30000 ms have passed since lastShow, unless the
        // OK handler has reset it to 0.
        if (messages.size() > 0 && System.currentTimeMillis() - lastShow > 30000) {
        	if (newMessageDialog != null && newMessageDialog.isShowing()) {
        		newMessageDialog.dismiss();
        	}
        	newMessageDialog = new AlertDialogCustom(this);
        	// With 3 unread messages the title reads the message label followed by "1/3".
        	if (messages.size() > 1) {
        		newMessageDialog.setTitle(getString(R.string.message) + " " + "1/" + messages.size());
        	} else {
        		newMessageDialog.setTitle(getString(R.string.message));
        	}
        	newMessageDialog.setMessage(messages.get(0).getMessage());
        	newMessageDialog.setIcon(R.drawable.message);
			newMessageDialog.setPositiveButton(R.string.ok, new MyOnClickListener(messages.get(0).getMessageId()));
			lastShow = System.currentTimeMillis();
			newMessageDialog.show();
        	
        }
    }

    private void restartApp() {
		// Brings MainActivity to the front with CLEAR_TOP and passes EXIT=true.
		Intent restartApp = new Intent(getApplicationContext(), MainActivity.class);
		restartApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		restartApp.putExtra("EXIT", true);
		startActivity(restartApp);
	}
    
    
	/**
	 * Returns the default display size in pixels. createList queries it for every row.
	 */
	private Point getDisplayDimension() {
    	Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
    }
    
    private CommService commService;
    private Intent commIntent;
    private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Stores the service first, because every later call in this callback and in start()
			// depends on it.
			commService = (CommService) ((LocalBinder) binder).getService();
			commService.isOnline();
			// The screen is built through the handler, not directly, so start() runs as a separate
			// message after this callback returns.
			sendConnMsg();
			commService.setActivityClass(ActivateCarActivity.class);
			commService.updateNotification(ActivateCarActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_running));
			// Starts the background car-list check. Its LIST_UPDATED message later rebuilds the
			// list.
			checkCars();
			// newAction is null until start() has run, and start() is queued behind this callback.
			if (commService != null && newAction != null ) {
				setNewActionButton();
			}
		}
	
		public void onServiceDisconnected(ComponentName className) {
			// Rebinds at once, so the screen picks the service up again if it comes back.
			getApplicationContext().bindService(commIntent, mConnection, 0);
		}

	};
	
	/**
	 * Called from the receiver with an activation outcome. Success only redraws the list. Failure
	 * frees the car when its id is positive and offers to call gaPhoneNumber.
	 */
	private void activated(boolean result, long carExtId) {
		progressDialog.dismiss();
		if (result) {
			createList(false);
		} else {	//Register car in timeout
			if (carExtId > 0) {
				commService.updateCarStateByExtId(carExtId, CarStatus.NOT_AVAILABLE);
			}
			activatedAlert = new AlertDialogCustom(ActivateCarActivity.this, R.string.not_activated, R.string.not_activated_info, R.drawable.not_activated);
			activatedAlert.setNegativeButton(R.string.cancel , new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			activatedAlert.setPositiveButton(R.string.call , new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog, int id) {
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + gaPhoneNumber));
					startActivity(callIntent);
				}
			});
			activatedAlert.show();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		//After reopen application close all dialogs
		if (!endApp) {
			if (newMessageDialog != null && newMessageDialog.isShowing()) {
				newMessageDialog.dismiss();
			}
			// Shows the reloading dialog again and starts a fresh list check when the user
			// returns.
			startActivatingDialog();
			try {
		        // Rebinds only when no service is held yet.
		        if (commService == null) {
		    		commIntent = new Intent(getApplicationContext(), CommService.class);
		    		getApplicationContext().bindService(commIntent, mConnection, 0);
		        }
			} catch (Exception e) {
				FLOG.error("Exception in ActivateCarActivity: " + Log.getStackTraceString(e));
				Log.e("ActivateCarActivity", "Exception: " + Log.getStackTraceString(e));
			}
			
			try {
				// If commService is still null this throws, and the exception is only logged.
				commService.updateNotification(ActivateCarActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_running));
				if (!commService.isOnline()) {
					showOffline();
				} else {
		        	if (connectionDialog != null && connectionDialog.isShowing()) {
		        		connectionDialog.dismiss();
		        	}
		    	}
			} catch (Exception e) {
				FLOG.error("Exception in ActivateCarActivity: " + Log.getStackTraceString(e));
				Log.e("ActivateCarActivity", "Exception: " + Log.getStackTraceString(e));
			}
		}
	}
	
	private void startActivatingDialog(){

		// A new dialog and timer are created on every call, and cdt always refers to the latest
		// timer.
		startProgressDialog = new ProgressDialog(this);
		startProgressDialog.setMessage(getString(R.string.reloading));
		startProgressDialog.setCancelable(false);
		if (!startProgressDialog.isShowing()) {
				startProgressDialog.show();
		}
		
		// If no list rebuild has cancelled the timer within 60000 ms, the reloading dialog closes
		// and a "not reloaded" alert is shown. Ticks every 1000 ms do nothing.
		cdt = new CountDownTimer(60000, 1000) {
		public void onTick(long millisUntilFinished) {
		}

		public void onFinish() {
			if (startProgressDialog.isShowing()) {
				startProgressDialog.dismiss();
			}
			reloadDialog = new AlertDialogCustom(ActivateCarActivity.this, R.string.not_reloaded_title, R.string.not_reloaded, R.drawable.not_activated);
			reloadDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
				public void onClick(DialogInterface dialog, int id) {
					startProgressDialog.dismiss();
				}});
			
			reloadDialog.show();
		 }
		}.start();
		
		// The list check started here is what normally ends the dialog: its LIST_UPDATED message
		// leads to createList, which calls stopActivatingDialog.
		checkCars();
		
	}
	
	private void stopActivatingDialog() {
		// cdt must already exist. Callers only get here while startProgressDialog is showing, and
		// only startActivatingDialog shows it after creating the timer.
		cdt.cancel();
		startProgressDialog.dismiss();
	}
    
    @Override
	protected void onStart() {
    	super.onStart();
    	//After reopen application close all dialogs
    	if (newMessageDialog != null && newMessageDialog.isShowing()) {
			newMessageDialog.dismiss();
		}
	}
    
    @Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (newMessageDialog != null && newMessageDialog.isShowing()) {
			newMessageDialog.dismiss();
		}
		if (activatedAlert != null && activatedAlert.isShowing()) {
			activatedAlert.dismiss();
		}
		if (blockedAlert != null && blockedAlert.isShowing()) {
			blockedAlert.dismiss();
		}
		if (startProgressDialog != null && startProgressDialog.isShowing()) {
			stopActivatingDialog();
		}
		if (connectionDialog != null && connectionDialog.isShowing()) {
			connectionDialog.dismiss();
		}
		// Ends the binding made with the application context in onCreate or onRestart.
		getApplicationContext().unbindService(mConnection);
		
		super.onDestroy();
	}
    
    @Override
	protected void onResume() {
    	super.onResume();
    	// Listens only for the app's own action and is not exported. It must be registered here
    	// before onPause unregisters it, because Android throws when unregistering a receiver that
    	// is not registered.
    	ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("cz.sytanor.android.asap"), ContextCompat.RECEIVER_NOT_EXPORTED);
		enableForegroundMode();
		// Refreshes the new-action button once the screen exists and the service is bound.
		if (commService != null && newAction != null ) {
			setNewActionButton();
		}
	}
    
    @Override
    protected void onStop() {
    	//After reopen application close all dialogs
    	if (newMessageDialog != null && newMessageDialog.isShowing()) {
			newMessageDialog.dismiss();
		}
    	if (activatedAlert != null && activatedAlert.isShowing()) {
			activatedAlert.dismiss();
		}
    	if (blockedAlert != null && blockedAlert.isShowing()) {
			blockedAlert.dismiss();
		}
    	if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
    	// Stopping also cancels the reload timer, so its alert cannot appear while the screen is
    	// hidden.
    	if (startProgressDialog != null && startProgressDialog.isShowing()) {
			stopActivatingDialog();
		}
    	if (connectionDialog != null && connectionDialog.isShowing()) {
			connectionDialog.dismiss();
		}
		super.onStop();
	}
    
    @Override
	protected void onPause() {
    	//After reopen application close all dialogs
		if (newMessageDialog != null && newMessageDialog.isShowing()) {
			newMessageDialog.dismiss();
		}
		if (activatedAlert != null && activatedAlert.isShowing()) {
			activatedAlert.dismiss();
		}
		if (blockedAlert != null && blockedAlert.isShowing()) {
			blockedAlert.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Cancels the reload timer so its alert cannot fire while the activity is paused.
		if (startProgressDialog != null && startProgressDialog.isShowing()) {
			stopActivatingDialog();
		}
		if (connectionDialog != null && connectionDialog.isShowing()) {
			connectionDialog.dismiss();
		}
		try {
			// Any failure, including no bound service yet, is silently ignored.
			commService.releaseWake();
		} catch (Exception e) {}
		// Paired with registration in onResume, so broadcasts are handled only while this screen
		// is in the foreground.
		unregisterReceiver(broadcastReceiver);
		disableForegroundMode();
		
		super.onPause();
	}
	
	/**
	 * OK handler for an info-message dialog. It carries the id of the message shown.
	 */
	public class MyOnClickListener implements DialogInterface.OnClickListener {
		int messageId;
		public MyOnClickListener(int messageId){
			this.messageId = messageId;
		}

		public void onClick(DialogInterface dialog, int id) {
			try {
				newMessageDialog.dismiss();
			} catch(Exception e) {
				FLOG.error("Exception in ActivateCarActivity: " + Log.getStackTraceString(e));
				Log.e("ActivateCarActivity", "Exception: " + Log.getStackTraceString(e));
			}
			commService.setMessageRead(messageId);
			//Shows next alert message
			lastShow = 0;
			showMessage();
		}
	}
	
	
	/**
	 * Click handler for one car row. The state fixed at build time decides whether a click
	 * activates, deactivates or explains a block.
	 */
	private class RowClickListener implements View.OnClickListener{
		Car car;
		int buttonState;
		public static final int BUTTON_OFF = 0;
		public static final int BUTTON_ON = 1;
		public static final int BUTTON_INACTIVE = 2;		
	    String phone = "";

	    public RowClickListener(Car car, int buttonState){
	        this.car = car;
	        this.buttonState = buttonState;
	    }
	    
		public void onClick(View v) {
			// mis-clicking prevention, using threshold of 1000 ms
	        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
	            return;
	        }
	        mLastClickTime = SystemClock.elapsedRealtime();
			if (buttonState == BUTTON_OFF) {
				// The activation dialog stays open until a success or failure broadcast reaches
				// the receiver, which then calls activated().
				progressDialog.show();
				// Each click replaces the activation thread in activate. It is built from
				// registerInterval and a fifth of it, both read from AppSettings.
				activate = new CancelableThread(registerInterval, registerInterval / 5) {
					@Override
					public long _run() throws Exception {
						// Example: with registerMaxCount 3, the first two runs call activateCar,
						// and the third reports failure without trying.
						registerTryCount++;
						try {
							if (registerTryCount >= registerMaxCount) {
								registerTryCount = 0;
								// The failure broadcast carries the car id, so activated() can
								// mark that car NOT_AVAILABLE.
								Intent broadcastIntent = new Intent("cz.sytanor.android.asap");
								broadcastIntent.putExtra("activatedSend", false);
								broadcastIntent.putExtra("carExtId", car.getExtId());
								sendBroadcast(broadcastIntent);
								activate.cancel();
							} else if(commService.activateCar(car.getExtId(), CarStatus.AVAILABLE)) {	//The most important part (activate car)
								// The state is stored before the success broadcast, so the list
								// rebuilt in activated() already shows the car as on.
								commService.updateCarStateByExtId(car.getExtId(), CarStatus.AVAILABLE);
								Intent broadcastIntent = new Intent("cz.sytanor.android.asap");
								broadcastIntent.putExtra("activatedSend", true);
								sendBroadcast(broadcastIntent);
								activate.cancel();
							}
						} catch (Exception e) {
							FLOG.error("Exception in ActivateCarActivity: " + Log.getStackTraceString(e));
							Log.e("ActivateCarActivity", "Exception: " + Log.getStackTraceString(e));
						}
						return getDefaultWaitTo();
					}
				};
				activate.start();
	
				
			} else if (buttonState == BUTTON_ON){	//The most important part (deactivate car)
				try {
					// The local state is set to NOT_AVAILABLE before the service call, and the
					// list is rebuilt whether or not deactivation throws.
					commService.updateCarStateByExtId(car.getExtId(), CarStatus.NOT_AVAILABLE);
					commService.deactivateCar(car.getExtId());
				} catch (Exception e) {
					FLOG.error("Exception in ActivateCarActivity: " + Log.getStackTraceString(e));
					Log.e("ActivateCarActivity", "Exception: " + Log.getStackTraceString(e));
				}
				createList(false);
			} else {	//Car is blocked by another phone
				try {
					CarStatus s = commService.getStatusByExtId(car.getExtId());
					// phone stays "" if the status lookup fails, so the alert then shows and dials
					// an empty number.
					phone = s.getBlockedByPhone();
				} catch (Exception e) {
					FLOG.error("Exception in ActivateCarActivity: " + Log.getStackTraceString(e));
					Log.e("ActivateCarActivity", "Exception: " + Log.getStackTraceString(e));
				}
				
				blockedAlert = new AlertDialogCustom(ActivateCarActivity.this, getString(R.string.car_blocked), getString(R.string.car_blocked_by_phone) + " " + phone, R.drawable.blocked);
				blockedAlert.setNegativeButton(R.string.back , new DialogInterface.OnClickListener() {					
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				blockedAlert.setPositiveButton(R.string.call , new DialogInterface.OnClickListener() {					
					public void onClick(DialogInterface dialog, int id) {
						Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
						startActivity(callIntent);
					}
				});
				
				blockedAlert.show();
			}
			
		}
		
	}
	
	/**
	 * Current activation thread. The progress dialog's cancel listener and the thread itself use
	 * it to stop repeating.
	 */
	CancelableThread activate;
	
	private void sendMsg(int type) {
		// Types are delivered in a "messageType" bundle entry. Only type 1 is acted on by the
		// handler.
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("messageType", type);
		msgObj.setData(b);
		handler.sendMessage(msgObj);
	}
	
	private void sendConnMsg() {
		// Posted once per service connection. The handler answers it with start().
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("connected", true);
		msgObj.setData(b);
		handler.sendMessage(msgObj);
	}
	
	private void sendListMsg() {
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("list", true);
		msgObj.setData(b);
		// The delay is 1500 ms before the list is rebuilt after a child screen returns without a
		// recognized result.
		handler.sendMessageDelayed(msgObj, 1500);
	}
	
	//This must check car list in background
	private void checkCars() {
		// checkCarList runs off the UI thread. The result is then posted to the handler so the
		// list is redrawn on the main thread.
		Thread endingActionThread = new Thread() {
    		public void run() {
    			if (commService != null) {
    				commService.checkCarList();
        			sendMsg(LIST_UPDATED);
        		}
    			
    		}
    	};
    	endingActionThread.start();
	}
	
	private void newVersion() {
		// Clears the service's new-version flag and builds an alert whose install button carries
		// the download URL and credentials.
		commService.setNewVersion(false);
		alert = new AlertDialogCustom(ActivateCarActivity.this, R.string.new_version_title, R.string.new_version, R.drawable.new_version);
		alert.setPositiveButton(R.string.install , new NewVersionOnClickListener(commService.getNewVersionUrl(),
				commService.getUrlUser(), commService.getUrlPasswd()));
		alert.setNegativeButton(R.string.cancel , new DialogInterface.OnClickListener() {					
			public void onClick(DialogInterface dialog, int id) {
				newVersionDialog = false;
			}
		});
		// The alert is shown only if no earlier one is marked as shown. The flag is set either
		// way, so the next broadcast is ignored until a button clears it.
		if (!alert.isShowing() && !newVersionDialog) {
			alert.show();
		}
		newVersionDialog = true;
		
	}
	
/**
 * Runs on DownloadAppTask's background thread. It returns the HTTP status code, or 500 when an
 * IOException occurs. On 200 it saves the package and hands it to the system installer.
 */
private int downloadAndInstallNewAppVersion(String url, String user, String passwd) {
    	
    	FLOG.debug("Downloading new version of application from " + url);
    	
    	try {
    		URL u = new URL(url);
        	HttpURLConnection c = (HttpURLConnection) u.openConnection();
        	if (user != null) {
        		// Basic credentials are sent only when a user is given. They are Base64 of
        		// user:passwd, without line wrapping.
        		c.setRequestProperty("Authorization", "basic " + Base64.encodeToString((user + ":" + passwd).getBytes(), Base64.NO_WRAP));
        	}
        	c.setRequestMethod("GET");
        	c.setDoOutput(false); // a GET: with output on, Android sends a POST
        	c.connect();
        	FLOG.debug("Downloading new version with code " + c.getResponseCode());
        	if (c.getResponseCode() == 200) {
        		// The file is written into the service's app path and overwritten on each
        		// download. It is copied in 1024-byte chunks until read() returns -1.
        		File file = new File(commService.getAppPath(), "asap.apk");
        		try (FileOutputStream fos = new FileOutputStream(file);
        				InputStream is = c.getInputStream()) {
        			byte[] buffer = new byte[1024];
        			int count;
        			while ((count = is.read(buffer)) != -1) {
        				fos.write(buffer, 0, count);
        			}
        		}
        		// Marks the app as ending, so the finish() below reports absoluteEnd to the
        		// caller.
        		endApp = true;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The saved file is exposed through the app's FileProvider as a content URI with
                // temporary read permission, so the installer can open it.
                i.setDataAndType(FileProvider.getUriForFile(ActivateCarActivity.this, "cz.sytanor.android.asap.fileprovider", file), "application/vnd.android.package-archive");
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(i);
                finish();
        	}
        	return c.getResponseCode();
		} catch (IOException e) {
			Log.e("ActivateCarActivity", "Error IOException in downloadAndInstallNewAppVersion method: " + Log.getStackTraceString(e));
			FLOG.error("Error IOException in downloadAndInstallNewAppVersion method: " + Log.getStackTraceString(e));
		}
		// Reached only after an IOException, which is reported to the task as a failed download.
		return 500;
    }
	
	/**
	 * Install button of the new-version alert. It starts the download with the URL and credentials
	 * captured when the alert was built.
	 */
	public class NewVersionOnClickListener implements android.content.DialogInterface.OnClickListener {
		String url;
		String user;
		String passwd;
		public NewVersionOnClickListener(String url, String user, String passwd) {
			this.url = url;
			this.user = user;
			this.passwd = passwd;
		}
	    public void onClick(DialogInterface dialog, int which) {
	    	newVersionDialog = false;
	    	if (progressDialog != null && progressDialog.isShowing()) {
	        	progressDialog.dismiss();
	        }
        	// The download runs in an AsyncTask, so the network work stays off the UI thread.
        	DownloadAppTask task = new DownloadAppTask();
        	task.execute(new String[] {url, user, passwd});
	    }
	}
	
	/**
	 * Wraps the download. onPreExecute reuses progressDialog with a downloading message, and
	 * onPostExecute closes it and reports failures.
	 */
	private class DownloadAppTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected String doInBackground(String... params) {
			//params:
			//[0] = URL
			//[1] = user
			//[2] = password
			if (params.length > 2) {
				// Needs all three parameters: URL, user and password. With fewer it returns "" and
				// counts as a failure.
				FLOG.debug("Downloading new version");
				int result = downloadAndInstallNewAppVersion(params[0], params[1], params[2]);
				// A status of 200 maps to ";". Any other status, including the 500 used for
				// IOException, maps to "".
				if (result != 200) {
					return "";
				} else {
					return ";";
				}
			} else {
				return "";
			}
        }

        @Override
        protected void onPostExecute(String result) {
        	if (progressDialog != null && progressDialog.isShowing()) {
        		progressDialog.dismiss();
        	}
        	// An empty result means the download did not succeed, and a long toast reports the
        	// problem.
        	if ("".equals(result)) {
        		ToastCustom.makeText(getApplicationContext(), R.string.download_problem, Toast.LENGTH_LONG).show();
        	}

        }

        @Override
        protected void onPreExecute() {
        	// Closes the activation dialog and the new-version alert before the same
        	// progressDialog is shown again with the download message.
        	if (progressDialog != null && progressDialog.isShowing()) {
        		progressDialog.dismiss();
        	}
        	if (alert != null && alert.isShowing()) {
        		alert.dismiss();
        	}
        	progressDialog.setMessage(getString(R.string.app_downloading));
        	progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
	
	
}
