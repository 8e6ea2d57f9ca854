/*
 * Shows the details of one intervention record fetched from the bound CommService and lets the
 * user start or resume it in ActionActivity. onCreate reads the extras and binds the service.
 * onServiceConnected stores the service, posts a "connected" message whose handler calls start()
 * to fill the views, and sets the button label from the record's car state. While the screen is in
 * the foreground, a broadcast receiver turns cancel, switch and end events into flags. The
 * overridden finish() packs those flags into a RESULT_OK intent for the caller.
 */
package cz.sytanor.android.asap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import cz.sytanor.android.asap.db.ActionData;
import cz.sytanor.android.asap.db.CarStatus;
import cz.sytanor.android.asap.service.CommService;
import cz.sytanor.android.asap.service.LocalBinder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Detail of alt screen
 */
public class DetailAtActivity extends Activity {

    // screen states
    private boolean canceled = false;
    /**
     * Set when a broadcast carries "absoluteEnd"; finish() forwards it to the caller under the
     * same key.
     */
    private boolean endApp = false;

    // view vars
    private int type = 0;
    /**
     * Car state of the detailed record, 0 until the service connects. The button label compares it
     * with 5, while the click handler branches on 4.
     */
    private int status = 0;

    // params
    private long actionExtId; // id of record which detail is used
    /**
     * When true, start() reads the record from the history store, and the notification text says
     * the app is running rather than in action.
     */
    private boolean history = false;

    /**
     * Together with actionType, filled from a "switch_operation" broadcast and returned by
     * finish() as "switched" and "actionType".
     */
    private boolean switched = false;
    private int actionType = -1;
	
    // activity helpers
    private ActionData data;

    // service vars
    private CommService commService;
    /**
     * Kept so onServiceDisconnected can rebind with the same intent.
     */
    private Intent commIntent;

    /**
     * Built with the no-argument constructor on the main thread, so messages run on the main
     * looper after the current callback returns. start() therefore runs once onServiceConnected
     * has finished.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // Only a message whose bundle has "connected" set triggers start(); any other message
            // is ignored.
            if(msg!=null&&msg.getData().getBoolean("connected",false)){
                start();
            }
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// finish() does not end onReceive, so the later checks still run if the same intent
			// carries other extras.
			if(intent.getBooleanExtra("absoluteEnd", false)){
				endApp = true;	
				finish();
			}
			// Records the new action and type. The screen closes only when the new type is one of
			// the repair kinds and the vehicle is in a towing state. For example, a REPAIR switch
			// while the state is LOADED finishes; a REPAIR switch in any other state just keeps
			// the flags.
			if(intent.hasExtra("switch_operation")){
				actionExtId = intent.getLongExtra("actionExtId", -1);
				actionType = intent.getIntExtra("actionType", -1);
				switched = true; 
				// Without a bound service the switch is only recorded, and finish() reports it
				// later.
				if (commService != null){
					int actualState = commService.getActionVehicleState();
					if (actionType==ActionData.REPAIR || 
						actionType==ActionData.OPERATION_WITHOUT_DRAW || 
						actionType==ActionData.CRASH_OC_REPAIR || 
						actionType==ActionData.CRASH_WITH_PROPERTY_REPAIR || 
						actionType==ActionData.CRASH_WITH_VEHICLE_REPAIR) {					
						if (actualState==CarStatus.LOADED || 
							actualState==CarStatus.CONFIRMED_ON_TARGET || 
							actualState==CarStatus.PLACE_OF_TARGET || 
							actualState==CarStatus.ROUTE_TO_TARGET || 
							actualState==CarStatus.UNLOAD
							) {
							finish();
						}
						
					}
				}
			}
			
			// Looks the record up by action id, while the timeout and "actionCanceled" branches
			// below look it up by carExtId. In every branch, canceled is set and the screen closes
			// even when no record is found.
			if(intent.hasExtra("carCanceledByServer")){
				ActionData ad = commService != null ? commService.getActionDataExtId(intent.getLongExtra("actionExtId",-1)) : null;
				if (ad != null) {
					ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_SERVER);
					// createActionDataFromObject writes the changed state back through the
					// service.
					commService.createActionDataFromObject(ad);
				}
				canceled = true;
				finish();
			}
			if(intent.hasExtra("canceledByTimeout")){
				ActionData ad = commService != null ? commService.getActionDataCarExtId(intent.getLongExtra("carExtId",-1)) : null;
				if (ad != null) {
					ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_TIMEOUT);
					commService.createActionDataFromObject(ad);
				}
				canceled = true;
				finish();
			}
			if(intent.hasExtra("actionCanceled")){
				ActionData ad = commService != null ? commService.getActionDataCarExtId(intent.getLongExtra("carExtId",-1)) : null;
				if (ad != null) {
					ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_SERVER);
					commService.createActionDataFromObject(ad);
				}
				canceled = true;
				finish();
			}
			// Only in history mode with a valid car id and an action known to the service does
			// this open ActionActivity with "start" set for that car.
			if(intent.hasExtra("actionCreateByServer")&& intent.hasExtra("actionExtId")){
				long carExtId = intent.getLongExtra("carExtId", -1);
				if(history&&carExtId != -1&&commService.getActionDataExtId(intent.getLongExtra("actionExtId", 0))!=null){
					Intent i = new Intent(DetailAtActivity.this, cz.sytanor.android.asap.ActionActivity.class);
	                Bundle bundle = new Bundle();
	                bundle.putLong("extId", carExtId);
	                bundle.putBoolean("start", true);
					bundle.putString("sourceActivity", "DetailActivity");
	                i.putExtras(bundle);
	                startActivityForResult(i,0);	        
				}
			}
		}

    };
    
    /**
    *
    * Manage service connection
    *
    */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, 
                IBinder binder) {
            commService = (CommService) ((LocalBinder) binder).getService();
            // The message is only queued here; start() runs after this method returns, when
            // commService and the notification are already set.
            sendConnMsg();
            commService.setActivityClass(DetailAtActivity.class);
            if(history){
        		commService.updateNotification(DetailAtActivity.class,getString(R.string.app_name)+" "+getString(R.string.app_running));
        	} else {
        		commService.updateNotification(DetailAtActivity.class,getString(R.string.app_name)+" "+getString(R.string.app_in_action));
        	}

            // get action data of the detailed record
            data = commService.getActionDataExtId(actionExtId);
            if (data != null) { // a history record may no longer be among the active ones
                status = data.getCarState();
            }
            // the label follows the state, known from here on
            Button startBtn = (Button) findViewById(R.id.action_detail_btn);
            // A state of 6 or more shows "Continue". A state of 5 or less, including 0 when no
            // active record was found, shows "Start".
            if(status>5){
                startBtn.setText("Continue");
            }else{
                startBtn.setText("Start");
            }
        }

        // Rebinds with flags 0, that is without BIND_AUTO_CREATE. The connection returns only once
        // the service is running again.
        public void onServiceDisconnected(ComponentName className) {
            getApplicationContext().bindService(commIntent,
                    mConnection, 0);
        }
    };

    @Override
    public void onSaveInstanceState(final Bundle outState){
        super.onSaveInstanceState(outState);
        // Read back in onRestoreInstanceState, with defaults 0 and -1 when a key is missing.
        outState.putInt("type", type);
        outState.putInt("status", status);
        outState.putLong("actionExtId", actionExtId);
    }

    @Override
    protected void onRestart(){
        super.onRestart();
		// commService is null until the first connection; the exception that causes is swallowed.
		// The text is the "in action" one even in history mode.
		try{
			commService.updateNotification(DetailAtActivity.class,getString(R.string.app_name)+" "+getString(R.string.app_in_action));
		}catch(final Exception e){
			
		}    
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);

        type = savedInstanceState.getInt("type", 0);
        status = savedInstanceState.getInt("status", 0);
        // onRestoreInstanceState runs after onCreate, so the saved id overrides the one onCreate
        // read from the intent.
        actionExtId = savedInstanceState.getLong("actionExtId",-1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_at);

        // init service
        commIntent = new Intent(getApplicationContext(),
                CommService.class);

        // Flags 0 mean the bind does not create the service; onServiceConnected fires only if the
        // service is already running.
        getApplicationContext().bindService(commIntent, 
                mConnection, 0);


        // get car id which is used to detail
        actionExtId = getIntent().getLongExtra("actionExtId",0);
        type = getIntent().getIntExtra("type", 0);
        history = getIntent().getBooleanExtra("history",false);

    	final Button startBtn = (Button)findViewById(R.id.action_detail_btn);
		startBtn.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View button) {
				if (data == null) { // not connected yet, or no active record
					return;
				}
				// set action id				
				try{
					// Failures are logged and the click goes on.
					commService.setActionExtId(actionExtId);
				}catch (Exception e){
					Log.e("DetailAtActivity", "Exception: "+Log.getStackTraceString(e));
				}
				
	    		// Static flag of ActionActivity; while it is set, no second intervention can be
	    		// opened from here.
	    		if (ActionActivity.active){
	 				Toast.makeText(getBaseContext(), "Some intervention is already running", Toast.LENGTH_LONG).show();   			
	    		} else {					
			    	// A state above 4 resumes at once. A state below 4 depends on the other
			    	// actions. A state of exactly 4 does nothing. For example, status 6 resumes,
			    	// status 2 goes to the list check, and status 4 ignores the click.
			    	if(status>4){
						resumeActionActivity(status,data.getExtId(),data.getSelectedCarExtId());
						finish();
			    	}else if(status<4){
						// display resume only if it is the only running action
						List<ActionData> dataList = commService.getActionData();
						// If this is the only action, it is resumed without further checks.
						if(dataList.size()==1){
							resumeActionActivity(status,data.getExtId(),data.getSelectedCarExtId());
							finish();
						}else{
							boolean existsRunning = false;
							// The loop variable shadows the field. This record's own state is
							// below 4, so it never counts as running.
							for (ActionData data : dataList){
								if(data.getCarState()>4){
									existsRunning=true;
								}
							}
							if(existsRunning){
			     				Toast.makeText(getBaseContext(), "Intervention can not be started. There is another intervention already running." , Toast.LENGTH_LONG).show();
							}else{
								// The activity is started with the old state, below 4. Only
								// afterwards is the stored record set to 5 and saved.
								resumeActionActivity(status,data.getExtId(),data.getSelectedCarExtId());
								// set state as assigned
								ActionData actionData = commService.getActionDataExtId(actionExtId);
								actionData.setCarState(5);
								commService.updateActionData(actionData);
								finish();
							}
						}						
			    	}
	    		}
			}
		});
    }
	
	/**
	 * Opens ActionActivity in restart mode with the action id, the car id and the state to resume
	 * from, using request code 0.
	 */
	private void resumeActionActivity(int activityState, long actionExtId, long carExtId){
		Intent i = new Intent(DetailAtActivity.this, ActionActivity.class);
        Bundle bundle = new Bundle();
		bundle.putLong("actionExtId", actionExtId);	
        bundle.putLong("extId", carExtId);	
        bundle.putBoolean("restart", true);
        bundle.putInt("activityState", activityState);
		bundle.putString("sourceActivity", "MainActivity");
        i.putExtras(bundle);
	    startActivityForResult(i,0);
	}

    /**
     *
     * Inform about connected main service
     *
     */
    private void sendConnMsg(){
        // The message carries only the "connected" flag that the handler checks.
        Message msgObj = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("connected", true);
        msgObj.setData(b);
        handler.sendMessage(msgObj);
    }

	/**
	 * Shows details of alt
	 */
    private void start(){
    	// content detail
		ActionData ad = null;
    	if(history){
    		ad = commService.getHistoryActionDataExtId(actionExtId);
    	}else{
	        ad = commService.getActionDataExtId(actionExtId);
    	}
    	
    	// An id of 0 or a record missing from the chosen store closes the screen without showing
    	// anything.
    	if(actionExtId == 0||ad==null){
    		finish();
    	}else{
	    	TextView client = (TextView)findViewById(R.id.client);
	    	TextView desc = (TextView)findViewById(R.id.desc);
	    	TextView from = (TextView)findViewById(R.id.from);
	    	TextView to = (TextView)findViewById(R.id.to);
	    	TextView carDesc = (TextView)findViewById(R.id.carDesc);
	    	// The phone line always appears, prefixed "tel.". The client name comes before it only
	    	// when it is non-empty.
	    	if(ad.getClientName().length()>0){
	    		client.setText(ad.getClientName()+"\n"+"tel."+ad.getPhone());
	    	}else{
	    		client.setText("tel."+ad.getPhone());
	    	}
	    	desc.setText(ad.getIncidentDesc());
	    	from.setText(ad.getTargetAddress());
	        to.setText(ad.getServiceAddress());
	        // Work without towing has a single place, so it is shown in the "to" field and "from"
	        // is cleared.
	        if (ad.getOperationType() == ActionData.OPERATION_WITHOUT_DRAW){
	        	to.setText(ad.getTargetAddress());
	    		from.setText("");
	        }
	        // Placeholder text; the semicolon fields at the end of start() replace it.
	        carDesc.setText(ad.getCarDesc().replace("-", "").trim());
	            
	        TextView referenceNumber = (TextView)findViewById(R.id.referenceNumber);
	        TextView persons = (TextView)findViewById(R.id.persons);
	        TextView limits = (TextView)findViewById(R.id.limits);
	        TextView operationType = (TextView)findViewById(R.id.operationType);
	        TextView validFromTv = (TextView)findViewById(R.id.validFrom);
	        TextView validToTv = (TextView)findViewById(R.id.validTo);
	        TextView firstName = (TextView)findViewById(R.id.firstName);
	        TextView surname = (TextView)findViewById(R.id.surname);
	        TextView productCode = (TextView)findViewById(R.id.productCode);
	        TextView description = (TextView)findViewById(R.id.description_new);
	        TextView contractNumber = (TextView)findViewById(R.id.contractNumber);
	        TextView customTextDataList = (TextView)findViewById(R.id.customTextDataList);
	        TextView owner_name = (TextView)findViewById(R.id.owner_name);
    	
	       	Date validFrom = null;
	        Date validTo = null;
	        // Validity values are epoch milliseconds stored as text. Only the time of day is
	        // shown, in UTC. For example, "3600000" shows as 01:00:00.
	        if(ad.getValidFrom() != null) validFrom = new Date(Long.parseLong(ad.getValidFrom()));
	        if(ad.getValidTo() != null) validTo = new Date(Long.parseLong(ad.getValidTo()));
	        DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
	        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	        String validFromFormatted = validFrom != null ? formatter.format(validFrom) : "";	
 	        String validToFormatted = validTo != null ? formatter.format(validTo) : "";
	        validFromTv.setText(validFromFormatted);
	        validToTv.setText(validToFormatted);
	        firstName.setText(ad.getFirstName());
	        surname.setText(ad.getSurname());
	        productCode.setText(ad.getProductCode());
	        description.setText(ad.getDescription());
	        contractNumber.setText(ad.getContractNumber());
	        customTextDataList.setText(ad.getCustomTextDataList());
	        String owner_name_text = ad.getOwnerName();
	        owner_name.setText(owner_name_text);
	        
	        // The four repair kinds and work without towing are labelled as repair; any other type
	        // is labelled as towing.
	        if(ad.getOperationType() == ActionData.OPERATION_WITHOUT_DRAW
	        || ad.getOperationType() == ActionData.REPAIR
	        || ad.getOperationType() == ActionData.CRASH_OC_REPAIR
	        || ad.getOperationType() == ActionData.CRASH_WITH_PROPERTY_REPAIR
	        || ad.getOperationType() == ActionData.CRASH_WITH_VEHICLE_REPAIR) {
	        	operationType.setText(getString(R.string.operation_type_repair));
	        }else{
	        	operationType.setText(getString(R.string.operation_type_tow));
	        }
	        
	        // Both descriptions are semicolon-separated. Copying them into arrays of fixed size 8
	        // and 5 leaves missing fields null instead of out of range and drops any extra fields.
	        // For example, "A;B" gives fields 0 and 1, with the rest null.
	        String[] carDescFieldsOrig = ad.getCarDesc().split(";");
	        String[] descFieldsOrig = ad.getIncidentDesc().split(";");
	        String[] carDescFields = new String[8];
	        String[] descFields = new String[5];
	        System.arraycopy(carDescFieldsOrig, 0, carDescFields, 0, Math.min(carDescFieldsOrig.length, carDescFields.length));
	        System.arraycopy(descFieldsOrig, 0, descFields, 0, Math.min(descFieldsOrig.length, descFields.length));
	        		
	        String carParams = "";

	        if(carDescFields[4] != null && carDescFields[4].length()>0){
	        	carParams = carParams + carDescFields[4];
	        }
        
		    if(carDescFields[5] != null && carDescFields[5].length()>0){
		        if (carParams.length()>2 && !carParams.endsWith("\n")){
		            carParams = carParams + "\n";
		        }
		    	carParams = carParams + carDescFields[5];
		    }
		    
		    if(carDescFields[6] != null && carDescFields[6].length()>0){
		        if (carParams.length()>2 && !carParams.endsWith("\n")){
		            carParams = carParams + "\n";
		        }
		    	carParams = carParams + carDescFields[6];
		    }
		    
		    if(carDescFields[7] != null &&  carDescFields[7].length()>0){
		        if (carParams.length()>2 && !carParams.endsWith("\n")){
		            carParams = carParams + "\n";
		        }
		        carParams = carParams + carDescFields[7];
		    }			    
		    
	        referenceNumber.setText(descFields[0]);
	    	// String.valueOf turns a null model field into "null", which replace then removes. For
	    	// example, "Skoda;Octavia;x;1AB" shows "Skoda Octavia - 1AB".
	    	carDesc.setText(carDescFields[0].replace("null","").replace("-", "").trim() + " " + String.valueOf(carDescFields[1]).replace("null","") + " - " +  carDescFields[3]);
	        // The placeholder description is replaced by field 2; field 1 is not shown.
	        desc.setText(descFields[2]);
	    	persons.setText(descFields[3]);
	    	limits.setText(descFields[4]);			
    	}
    }

    @Override
    protected void onResume(){
    	super.onResume();
    	// Not exported, so only broadcasts from within the app with this action reach the
    	// receiver.
    	IntentFilter filter = new IntentFilter("cz.sytanor.android.asap");
    	ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    
    @Override
    protected void onPause(){
    	try{
    		// Exceptions are ignored, covering the case where the service never connected.
    		commService.releaseWake();
    	}catch(Exception e){
    	}  
    	// Pairs with the registration in onResume, so broadcasts are handled only while the screen
    	// is in the foreground.
    	unregisterReceiver(broadcastReceiver);
    	super.onPause();
    }

    @Override
    protected void onDestroy(){
        // bound in onCreate, connected or not
        getApplicationContext().unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    public void finish(){
        // create resultIntent to inform calling activity about actions
        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();

        // end-state
        if(canceled){
            bundle.putBoolean("canceled", true);
            returnIntent.putExtras(bundle);
        }

        // add details of intervention also when it wasn't canceled
        if(actionExtId>0){
            returnIntent.putExtra("actionExtId", actionExtId);
        }
        if(type>0) returnIntent.putExtra("type", type);
        
		if(switched){
            returnIntent.putExtra("actionType", actionType);
            returnIntent.putExtra("switched", true);
		}

        if(endApp){
            returnIntent.putExtra("absoluteEnd", true);
        }

        // The result is always OK; the caller tells the outcomes apart by the extras.
        setResult(RESULT_OK,returnIntent);

		// update notification
		if(commService != null){
			// After this screen closes, the notification points back to ActionActivity.
			commService.updateNotification(ActionActivity.class,getString(R.string.app_name)+" "+getString(R.string.app_in_action));
		}
		
        super.finish();
    }
}
