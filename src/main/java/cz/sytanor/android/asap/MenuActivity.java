/*
 * A menu screen for the current action that binds to CommService and, once connected, reads its
 * launch extras to decide which buttons are usable. Its buttons open detail, map, photo and
 * history screens or place phone calls. Results from those screens and app-wide broadcasts update
 * shared state fields, and finish() packs those fields into the result returned to the caller. The
 * order matters: onCreate binds, onServiceConnected posts a message, and the handler then calls
 * start(), which needs a live commService.
 */
package cz.sytanor.android.asap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import androidx.core.content.ContextCompat;

import cz.sytanor.android.asap.db.ActionData;
import cz.sytanor.android.asap.db.CarStatus;
import cz.sytanor.android.asap.db.Picture;
import cz.sytanor.android.asap.service.CommService;
import cz.sytanor.android.asap.service.LocalBinder;
import cz.sytanor.android.asap.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuActivity extends Activity {
    private final Logger FLOG = LoggerFactory.getLogger(MenuActivity.class);
    /**
     * Holds a full "tel:" URI once start() has run; until then it is empty and the call button's
     * listener is not yet attached.
     */
    private String gaPhoneNumber = new String();
    /**
     * Stays null when the "client" extra is empty, which greys out and disables the call-client
     * button.
     */
    private String clientNumber = null;
    /**
     * Comes from the "map" extra and is passed to child screens; -1 means no action, which
     * disables detail, map and photo.
     */
    private Long actionExtId = new Long(-1L);
    private Boolean backAction = false;
    /**
     * type and aei are what finish() reports back; a value of 0 in either is left out of the
     * result.
     */
    private int type = 0;
    private long aei = 0;
    private Button back, cancel, detail, callGa, callClient, map, photo, history;
    private boolean canceled = false;
    private boolean backSet = false;
    /**
     * Shared by every button, so a tap on any button within 1000 ms of an accepted tap on any
     * other is ignored.
     */
    private long mLastClickTime = 0;
    private boolean endApp = false;
    /**
     * Set when a broadcast or child result reports an operation switch; finish() then forwards
     * actionType and a "switched" flag.
     */
    private boolean switched = false;
    private int actionType = -1;

    /**
     * Flags of 0 mean no auto-create, so the connection only arrives if CommService is already
     * running; start() is deliberately not called here.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_activity);
        commIntent = new Intent(getApplicationContext(), CommService.class);
        getApplicationContext().bindService(commIntent, mConnection, 0);
    }

    /**
     * Posts to the main-thread handler instead of calling start() directly, so start() runs after
     * onServiceConnected has finished its remaining calls.
     */
    private void sendConnMsg() {
        Message msgObj = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("connected", true);
        msgObj.setData(b);
        handler.sendMessage(msgObj);
    }

    /**
     * The only message it reacts to carries "connected" = true; anything else is ignored.
     */
    private final Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            if (msg != null) {
                if (msg.getData().getBoolean("connected", false)) {
                    start();
                }
            }
        }
    };

    /**
     * After CommService is connected, load settings, set listeners and
     * enable/disable the buttons according to the intent extras
     */
    private void start() {
        gaPhoneNumber = "tel:" + Utils.getGaPhone(commService.getUserSettings().getPhone(), commService.getAppSettings().getGaPhoneNumber());
        // All four extras must be present; finish() only schedules closing, so the rest of start()
        // still runs with the default field values.
        if ((getIntent().getExtras() == null) || (!getIntent().hasExtra("back")) || (!getIntent().hasExtra("client")) ||
            (!getIntent().hasExtra("map")) || (!getIntent().hasExtra("detail"))) {
            finish();
        } else {
            // An empty string leaves clientNumber null rather than building a "tel:" URI with no
            // number.
            if (!getIntent().getStringExtra("client").equals(""))
                clientNumber = getIntent().getStringExtra("client");
            if (getIntent().getLongExtra("map", -1L) != -1L)
                actionExtId = getIntent().getLongExtra("map", -1L);
            // Only a true value is copied, so backAction keeps its false default otherwise.
            if (getIntent().getBooleanExtra("back", false))
                backAction = getIntent().getBooleanExtra("back", false);
        }
        history = (Button)findViewById(R.id.history);
        // Only the presence of "history" matters; its value is never read.
        if ((getIntent().getExtras() != null) && (getIntent().hasExtra("history"))) {
            history.setVisibility(View.VISIBLE);
            history.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Example: an accepted tap at 5000 ms makes a tap at 5600 ms return early,
                    // while a tap at 6100 ms goes through and resets the timestamp.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    Intent i = new Intent(MenuActivity.this, HistoryActivity.class);
                    startActivityForResult(i, 0);
                }
            });
        } else
            history.setVisibility(View.GONE);
        // Both extras must be present before either is read, so the defaults of 0 and 1 are never
        // used here. The result fields aei and type are filled from them, while children are still
        // given actionExtId from the "map" extra.
        if ((getIntent().getExtras() != null) && (getIntent().hasExtra("type")) && (getIntent().hasExtra("actionExtId"))) {
            aei = getIntent().getLongExtra("actionExtId", 0L);
            type = getIntent().getIntExtra("type", 1);
        }
        detail = (Button)findViewById(R.id.detail);
        detail.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Intent i = new Intent(MenuActivity.this, DetailActivity.class);
                // Children get actionExtId, not aei; the two can differ until a switch or a child
                // result sets both to the same value.
                i.putExtra("actionExtId", actionExtId);
                i.putExtra("type", type);
                startActivityForResult(i, 0);
            }
        });
        callGa = (Button)findViewById(R.id.call_ga);
        callGa.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(gaPhoneNumber));
                startActivity(intent);
            }
        });
        callClient = (Button)findViewById(R.id.call_client);
        callClient.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // A null number makes the tap do nothing; the button is normally disabled in that
                // case anyway.
                if (clientNumber != null) {
                    String tel = "tel:" + clientNumber;
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
                    startActivity(intent);
                }
            }
        });
        back = (Button)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Marks the result so finish() adds "back" = true for the caller.
                backSet = true;
                finish();
            }
        });
        map = (Button)findViewById(R.id.map);
        map.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Intent i = new Intent(MenuActivity.this, MapShowActivity.class);
                i.putExtra("actionExtId", actionExtId);
                i.putExtra("type", type);
                startActivityForResult(i, 0);
            }
        });
        cancel = (Button)findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Closes without setting a flag of its own; the result carries only the state
                // gathered so far.
                finish();
            }
        });
        photo = (Button)findViewById(R.id.photo);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Intent i = new Intent(MenuActivity.this, MakeFotoActivity.class);
                i.putExtra("actionExtId", actionExtId);
                i.putExtra("fototype", Picture.PICTURE_TYPE_EXTRA);
                startActivityForResult(i, 0);
            }
        });
        // Disabled buttons are also restyled with grey text and background so the state is
        // visible; detail uses a different grey text colour from the others.
        if (actionExtId == -1L) {
            detail.setTextColor(getResources().getColor(R.color.asaptextgrey));
            detail.setBackground(getResources().getDrawable(R.drawable.button_sedy));
            detail.setEnabled(false);
            map.setTextColor(getResources().getColor(R.color.asapgrey));
            map.setEnabled(false);
            map.setBackground(getResources().getDrawable(R.drawable.button_sedy));
            photo.setTextColor(getResources().getColor(R.color.asapgrey));
            photo.setEnabled(false);
            photo.setBackground(getResources().getDrawable(R.drawable.button_sedy));
        }
        if (!backAction) {
            back.setTextColor(getResources().getColor(R.color.asapgrey));
            back.setEnabled(false);
            back.setBackground(getResources().getDrawable(R.drawable.button_sedy));
        }
        if (clientNumber == null) {
            callClient.setTextColor(getResources().getColor(R.color.asapgrey));
            callClient.setEnabled(false);
            callClient.setBackground(getResources().getDrawable(R.drawable.button_sedy));
        }
        // Defaults to true, so photo is disabled only when the caller explicitly passes false, or
        // when there is no action as handled above.
        if (!getIntent().getBooleanExtra("foto", true)) {
            photo.setTextColor(getResources().getColor(R.color.asapgrey));
            photo.setEnabled(false);
            photo.setBackground(getResources().getDrawable(R.drawable.button_sedy));
        }
    }

    /**
     * Receiver handling the following broadcast extras
     * - absoluteEnd - the application is ending
     * - switch_operation - the operation type was switched
     * - carCanceledByServer - the car was canceled by the server
     * - canceledByTimeout - the action was canceled by timeout
     * - actionCanceled - the action was canceled
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // The checks are independent, so one broadcast can match several of them and call finish()
        // more than once.
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("absoluteEnd", false)) {
                endApp = true;
                finish();
            }
            // A switch updates both actionExtId and aei so children and the result see the new
            // action. The screen closes only when the new type is one of the listed repair kinds
            // and the vehicle is in one of the listed loaded or target states.
            if (intent.hasExtra("switch_operation")) {
                FLOG.debug("Switching operation type!");
                actionExtId = intent.getLongExtra("actionExtId", -1L);
                aei = actionExtId;
                actionType = intent.getIntExtra("actionType", -1);
                switched = true;
                if (commService != null) {
                    int actualState = commService.getActionVehicleState();
                    if ((actionType == ActionData.REPAIR || actionType == ActionData.OPERATION_WITHOUT_DRAW || actionType == ActionData.CRASH_OC_REPAIR ||
                           actionType == ActionData.CRASH_WITH_PROPERTY_REPAIR || actionType == ActionData.CRASH_WITH_VEHICLE_REPAIR) &&
                        (actualState == CarStatus.LOADED || actualState == CarStatus.CONFIRMED_ON_TARGET || actualState == CarStatus.PLACE_OF_TARGET ||
                        actualState == CarStatus.ROUTE_TO_TARGET || actualState == CarStatus.UNLOAD))
                                finish();
                }
            }
            // This case looks the action up by actionExtId, while the two below use carExtId. The
            // updated state is handed back to the service, and canceled makes finish() report the
            // cancellation.
            if (intent.hasExtra("carCanceledByServer")) {
                ActionData ad = commService != null ? commService.getActionDataExtId(intent.getLongExtra("actionExtId", -1L)) : null;
                if (ad != null) {
                    ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_SERVER);
                    commService.createActionDataFromObject(ad);
                }
                canceled = true;
                finish();
            }
            if (intent.hasExtra("canceledByTimeout")) {
                ActionData ad = commService != null ? commService.getActionDataCarExtId(intent.getLongExtra("carExtId", -1L)) : null;
                if (ad != null) {
                    ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_TIMEOUT);
                    commService.createActionDataFromObject(ad);
                }
                canceled = true;
                finish();
            }
            // Treated like a server cancellation: it stores the same
            // ACTION_STATE_CANCELED_BY_SERVER state, but looks the action up by carExtId.
            if (intent.hasExtra("actionCanceled")) {
                ActionData ad = commService != null ? commService.getActionDataCarExtId(intent.getLongExtra("carExtId", -1L)) : null;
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

        @Override public void onServiceConnected(ComponentName className,
               IBinder service) {
           // sendConnMsg() runs first, but start() only runs after this method returns, so the
           // notification below is set before start() reads any extras.
           commService = (CommService) ((LocalBinder) service).getService();
           sendConnMsg();
           commService.setActivityClass(MenuActivity.class);
           // On the first connection start() has not yet run, so actionExtId still holds -1 unless
           // a broadcast has already changed it.
           if (actionExtId == -1L)
               commService.updateNotification(MenuActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_running));
           else
               commService.updateNotification(MenuActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_in_action));
        }

        // Rebinds with the same connection object and flags, so a new connection again posts the
        // "connected" message and reruns start().
        @Override public void onServiceDisconnected(ComponentName arg0) {
            getApplicationContext().bindService(commIntent, mConnection, 0);
        }
    };


    /**
     * Every return from a child screen closes this menu at the end, after copying the child's
     * result into the fields that finish() reports.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // commService is null until the first connection, so this call is guarded and any
        // exception is only logged.
        try {
            commService.setActivityClass(MenuActivity.class);
        } catch (Exception e) {
            FLOG.error("Exception in MenuActivity: " + Log.getStackTraceString(e));
            Log.e("MenuActivity", "Exception: " + Log.getStackTraceString(e));
        }
        if ((data != null) && (data.getBooleanExtra("absoluteEnd", false))) {
            endApp = true;
        }
        if ((data != null) && data.getBooleanExtra("switched", false)) {
            Log.d("Switch", "Receive: "+data.getIntExtra("actionType", -1));
            actionType = data.getIntExtra("actionType", -1);
            switched = true;
            if (commService != null) {
                int actualState = commService.getActionVehicleState();

                // Same switch rule as the broadcast path, but finish() is still called again at
                // the end of the method.
                if ((actionType == ActionData.REPAIR || actionType == ActionData.OPERATION_WITHOUT_DRAW || actionType == ActionData.CRASH_OC_REPAIR ||
                       actionType == ActionData.CRASH_WITH_PROPERTY_REPAIR || actionType == ActionData.CRASH_WITH_VEHICLE_REPAIR) &&
                    (actualState == CarStatus.LOADED || actualState == CarStatus.CONFIRMED_ON_TARGET || actualState == CarStatus.PLACE_OF_TARGET ||
                    actualState == CarStatus.ROUTE_TO_TARGET || actualState == CarStatus.UNLOAD))
                            finish();
            }
        }
        if (data != null) {
            // Any returned data overwrites these fields, including canceled. Example: a child that
            // returns no actionExtId sets aei to -1, which is non-zero, so finish() still reports
            // -1.
            actionExtId = data.getLongExtra("actionExtId", -1L);
            aei = actionExtId;
            type = data.getIntExtra("type", 1);
            canceled = data.getBooleanExtra("canceled", false);
        }
        finish();
    }

    @Override protected void onDestroy() {
        // Pairs with the bind in onCreate; the application context is used for both so they match.
        getApplicationContext().unbindService(mConnection);
        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("type", type);
        // aei is saved under the "actionExtId" key; actionExtId and the other fields are rebuilt
        // by start() from the launch intent after rebinding.
        savedInstanceState.putLong("actionExtId", aei);
    }

    @Override protected void onRestart() {
        super.onRestart();
        try {
            // Refreshes the notification text when the screen returns from the background; any
            // exception, such as a not-yet-connected service, is ignored.
            if (actionExtId == -1L)
                commService.updateNotification(MenuActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_running));
            else
                commService.updateNotification(MenuActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_in_action));
        } catch (Exception e) {
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults differ from the field defaults: a missing type becomes 1 and a missing id
        // becomes -1.
        type = savedInstanceState.getInt("type", 1);
        aei = savedInstanceState.getLong("actionExtId", -1L);
    }

    @Override protected void onResume() {
        super.onResume();
        // Registered only while resumed and not exported, so broadcasts are handled only while
        // this screen is in the foreground and only from inside the app.
        IntentFilter filter = new IntentFilter("cz.sytanor.android.asap");
        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override protected void onPause() {
        try {
            // Errors are ignored so the receiver is still unregistered, matching the registration
            // in onResume.
            commService.releaseWake();
        } catch (Exception e) {}
        unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    /**
     * Every exit path, including those from broadcasts and child results, goes through this
     * method. The result is always RESULT_OK, and only the flags that are set appear in the result
     * intent.
     */
    @Override public void finish() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (switched) {
            intent.putExtra("actionType", actionType);
            intent.putExtra("switched", true);
        }
        // The same bundle is reused, so when both back and canceled are set, the second putExtras
        // merges a bundle that already holds "back".
        if (backSet) {
            bundle.putBoolean("back", true);
            intent.putExtras(bundle);
        }
        if (canceled) {
            bundle.putBoolean("canceled", true);
            intent.putExtras(bundle);
        }
        if (endApp) {
            intent.putExtra("absoluteEnd", true);
        }
        // Example: back pressed with aei 42 and type 2 gives extras back=true, actionExtId=42 and
        // type=2.
        if (aei != 0)
            intent.putExtra("actionExtId", aei);
        if (type != 0)
            intent.putExtra("type", type);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Null until onServiceConnected, so callers outside start() check it or wrap the call in a
     * try.
     */
    private CommService commService;
    private Intent commIntent;
}
