/*
 * Shows a stored photo for one action line, lets the user delete it, and reports the outcome to
 * the caller as an activity result. onCreate binds to CommService. Once connected, a message
 * through the handler runs showPicture, which reads the launch extras, looks up the Picture record
 * and decodes its file into the image view. A broadcast receiver, registered between onResume and
 * onPause, turns app events (shutdown, action switch, cancellations) into flags that the
 * overridden finish() packs into the result intent. NFC foreground dispatch is enabled while the
 * activity is resumed.
 */
package cz.sytanor.android.asap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import androidx.core.content.ContextCompat;

import cz.sytanor.android.asap.db.ActionData;
import cz.sytanor.android.asap.db.CarStatus;
import cz.sytanor.android.asap.db.Picture;
import cz.sytanor.android.asap.service.CommService;
import cz.sytanor.android.asap.service.LocalBinder;

import java.io.File;

/**
 * Activity for preview foto
 * 
 */
public class ImagePreviewActivity extends Activity {

	/**
	 * Path taken from the Picture record; it stays null when no record is found, and showPicture
	 * then closes the screen.
	 */
	private String fileName;
	/**
	 * Lookup and delete key for the picture kind, forced to 3 for extra pictures, while sentType
	 * keeps the received value so the caller gets its own type back.
	 */
	private int type;
	private int sentType;
	private int line;
	private int linePosition;
	private long actionExtId;
	private File imageFile;
	private boolean extra;
	private Intent commIntent;
	private CommService commService;
	/**
	 * canceled, endApp and switched are read only by finish(), which turns them into result
	 * extras.
	 */
	private boolean canceled = false;
	private boolean endApp = false;
	/**
	 * elapsedRealtime of the last accepted delete tap, used to ignore taps closer than 1000 ms.
	 */
	private long mLastClickTime = 0;
	private boolean switched = false;
	private int actionType = -1;

	// NFC
	NfcAdapter nfcAdapter;
	/**
	 * Relaunches this activity with SINGLE_TOP so a discovered tag goes to onNewIntent instead of
	 * a new instance.
	 */
	PendingIntent nfcPendingIntent;

	/**
	 * Runs showPicture on the looper of the thread that created the activity once the service
	 * connection reports in.
	 */
	private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(msg!=null)
        		if(msg.getData().getBoolean("connected", false))
        			showPicture();
        }
	};
	
	/**
	 * Each extra is tested separately, so one broadcast can hit several branches and call finish()
	 * more than once.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra("absoluteEnd", false)) {
				endApp = true;
				finish();
			}
			
			if(intent.hasExtra("switch_operation")){
				actionExtId = intent.getLongExtra("actionExtId", -1);
				actionType = intent.getIntExtra("actionType", -1);
				switched = true;
				// Without a bound service the switch is only recorded; the screen stays open and
				// the switch data reaches the caller at finish().
				if(commService!=null){
					//Get action state
					int actualState = commService.getActionVehicleState();
					
					// Closes only for repair-like action types whose vehicle is already loaded,
					// routed to, at or unloading at the target. For example, REPAIR with
					// ROUTE_TO_TARGET finishes, while REPAIR in any other state stays open.
					if((actionType == ActionData.REPAIR
								|| actionType == ActionData.OPERATION_WITHOUT_DRAW
								|| actionType == ActionData.CRASH_OC_REPAIR
								|| actionType == ActionData.CRASH_WITH_PROPERTY_REPAIR
								|| actionType == ActionData.CRASH_WITH_VEHICLE_REPAIR)
							&& 
							(actualState == CarStatus.LOADED
								|| actualState == CarStatus.CONFIRMED_ON_TARGET
								|| actualState == CarStatus.PLACE_OF_TARGET
								|| actualState == CarStatus.ROUTE_TO_TARGET
								|| actualState == CarStatus.UNLOAD
							)) finish();
				}
			}
			
			// This branch finds the action by action ext id, while the timeout and actionCanceled
			// branches use car ext id. The updated record is saved back, and canceled is set even
			// when no record or service exists.
			if(intent.hasExtra("carCanceledByServer")){
				ActionData ad = commService != null ? commService.getActionDataExtId(intent.getLongExtra("actionExtId", -1)) : null;
				if (ad != null) {
					ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_SERVER);
					commService.createActionDataFromObject(ad);
				}
				canceled = true;
				finish();
			}
			
			if(intent.hasExtra("canceledByTimeout")){
				ActionData ad = commService != null ? commService.getActionDataCarExtId(intent.getLongExtra("carExtId", -1)) : null;
				if (ad != null) {
					ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_TIMEOUT);
					commService.createActionDataFromObject(ad);
				}
				canceled = true;
				finish();
			}
			
			if(intent.hasExtra("actionCanceled")){
				ActionData ad = commService != null ? commService.getActionDataCarExtId(intent.getLongExtra("carExtId", -1)) : null;
				if (ad != null) {
					ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_SERVER);
					commService.createActionDataFromObject(ad);
				}
				canceled = true;
				finish();
			}
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			commService = (CommService) ((LocalBinder)binder).getService();
			sendConnectedMsg();
			commService.setActivityClass(ImagePreviewActivity.class);
			commService.updateNotification(ImagePreviewActivity.class,getString(R.string.app_name)+" "+getString(R.string.app_in_action));
		}

		public void onServiceDisconnected(ComponentName className) {
			// Flags 0 rebind without creating the service, so the connection returns only if the
			// service is running again.
			getApplicationContext().bindService(commIntent, mConnection, 0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setContentView(R.layout.image_preview_activity);
		
		//Intents
		commIntent = new Intent(getApplicationContext(),CommService.class);
		// Flags 0 do not start the service, so the picture appears only once an already running
		// CommService connects.
		getApplicationContext().bindService(commIntent, mConnection, 0);
		
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		
	}
	
	private void sendConnectedMsg(){
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();	        
		b.putBoolean("connected", true);
		msgObj.setData(b);
		handler.sendMessage(msgObj);
	}

	/**
	 * Show picture
	 */
	private void showPicture() {
		// Missing extras and an actionExtId of 0 both count as no action.
		if (getIntent().getExtras() == null || getIntent().getExtras().getLong(("actionExtId"),0)==0) finish();
		else {
			Bundle bundle = getIntent().getExtras();
			line = bundle.getInt("line");
			linePosition = bundle.getInt("linePosition");
			sentType = type = bundle.getInt("type");
			actionExtId = bundle.getLong("actionExtId");
			extra = bundle.getBoolean("extra",false);
			if(extra) type=3;
			// The record is keyed by action id, line, line position and type, the same key used
			// for deletion.
			Picture pic = commService.ds.getPicture(actionExtId, line, linePosition, type);
			if(pic!=null) fileName = pic.getFileName();
				
		}

		if (fileName == null) {
			finish();
			return;
		}
		imageFile = new File(fileName);
		//If soubor doesnt exist
		if (!imageFile.exists()) 
			return;
		else {
			ImageView imageView = (ImageView) findViewById(R.id.imagePreview);

			// Decodes the whole file at full resolution.
			Bitmap bitmap = BitmapFactory.decodeFile(fileName);
			Drawable drw = new BitmapDrawable(this.getApplicationContext().getResources(),bitmap);
			imageView.setImageDrawable(drw);
			
			
			//Delete button
            final ImageButton deleteButton = (ImageButton) findViewById(R.id.delete);
            Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.drawable.kos);        //Souboru z resources bude vychazet button     
            deleteButton.setBackgroundColor(Color.TRANSPARENT);
            deleteButton.setImageBitmap(bMap);
            deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Taps at 5000 ms and 5600 ms: the second is ignored.
					if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
						return;
					}
					mLastClickTime = SystemClock.elapsedRealtime();
					// Removes the file first, then the record with the same key, and closes
					// without a confirmation step.
					imageFile.delete();
					commService.ds.deletePicture(actionExtId, line, linePosition, type);
					finish();

				}
			});
		}
	}


	
	//NFC Logic
	public void enableForegroundMode() {
		IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		IntentFilter[] writeTagFilters = new IntentFilter[] { tech };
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
		NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction());
	}
	//------
	
	//Activity methods

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves type after any forcing to 3; showPicture reads both values again from the launch
        // intent on each connection.
        savedInstanceState.putInt("type", type);
        savedInstanceState.putLong("actionExtId", actionExtId);
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	try{
    		// Exceptions are ignored, which also covers commService still being null before the
    		// connection.
    		commService.updateNotification(ImagePreviewActivity.class, getString(R.string.app_name)+" "+getString(R.string.app_in_action));
    	}
    	catch(Exception e){
    		
    	}
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the values saved in onSaveInstanceState.
        type = savedInstanceState.getInt("type");
        actionExtId = savedInstanceState.getLong("actionExtId");
    }
	
	@Override
	public void finish() {
		// "type" is always sentType. actionType and switched are added only after a switch, and
		// actionExtId is the current field, which a switch broadcast may have replaced.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		if(canceled) bundle.putBoolean("canceled", true);
		if(endApp) intent.putExtra("absoluteEnd", true);
		if(switched){
			Log.d("Switch","Sending type:"+actionType);
			bundle.putInt("actionType", actionType);
			bundle.putInt("type", sentType);
			bundle.putBoolean("switched", true);
		}
		else{
			bundle.putInt("type", sentType);
		}
		bundle.putLong("actionExtId", actionExtId);
		intent.putExtras(bundle);

		//not connected yet: the connection arrives on this thread, so it cannot be waited for here
		if(commService!=null){
			// Points the notification back to MakeFotoActivity, since this screen is closing.
			commService.updateNotification(MakeFotoActivity.class, getString(R.string.app_name)+" "+getString(R.string.app_in_action));
		}
		setResult(Activity.RESULT_OK, intent);

		super.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//Registr broadcast
		ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("cz.sytanor.android.asap"), ContextCompat.RECEIVER_NOT_EXPORTED);
		//NFC
		enableForegroundMode();
	}
	
	@Override
	protected void onPause() {
		try{
			// Failures, including an unbound service, are ignored so that the NFC and receiver
			// cleanup still run.
			commService.releaseWake();
		}
		catch(Exception e){
		}
		//NFC
		disableForegroundMode();
		unregisterReceiver(broadcastReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unbinds through the application context, the same context used for bindService.
		getApplicationContext().unbindService(mConnection);
		super.onDestroy();
	}
}
