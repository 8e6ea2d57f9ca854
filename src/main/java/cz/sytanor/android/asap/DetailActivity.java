/*
 * Shows the details of one action (client and phone, incident description, addresses and car
 * description) read from the bound CommService, and hands the caller a result intent saying how
 * the screen ended. onCreate reads actionExtId, type and history from the launching intent and
 * binds the service. onServiceConnected posts a message to the handler, whose handleMessage calls
 * start() to fill the views, or to finish when no matching record exists. While the activity is
 * resumed, the broadcast receiver handles server events (operation switch, cancellations, app end,
 * new action) and sets the flags that finish() packs into the result.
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
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import cz.sytanor.android.asap.db.ActionData;
import cz.sytanor.android.asap.db.CarStatus;
import cz.sytanor.android.asap.service.CommService;
import cz.sytanor.android.asap.service.LocalBinder;

/**
 * Detail aktuální úlohy, data získává z databáze
 *
 */
public class DetailActivity extends Activity {
    /**
     * Set by any of the three cancellation broadcasts; finish() then adds "canceled" = true to the
     * result.
     */
    private boolean canceled = false;
    /**
     * ID akce
     */
    private long actionExtId;
    /**
     * Set by the "absoluteEnd" broadcast and passed on in the result, so the calling screen can
     * end as well.
     */
    private boolean endApp = false;
    //komunikující služba
    private CommService commService;
    //intent pro službu
    private Intent commIntent;
    //typ dokumentu
    private int type = 0;
    /**
     * Read from the launching intent. It selects the history lookup in start() and the
     * notification text, and it is required before a server-created action is opened from here.
     */
    private boolean history = false;
    /**
     * Set when the server switches the operation; finish() only forwards actionType and "switched"
     * when this is true.
     */
    private boolean switched = false;

    /**
     * -1 means no type has been received; the value only reaches the result when switched is true.
     */
    private int actionType = -1;

    //Obsluha události připojení ke komunikační službě
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                boolean connected = msg.getData().getBoolean("connected", false);
                if (connected) {
                    start();
                }
            }
        }
    };

    //Obsluha událostí aplikace
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calling finish() does not stop this method, so the checks below still run for the
            // same intent.
            if (intent.getBooleanExtra("absoluteEnd", false)) {
                endApp = true;
                finish();
            }
            //přepnutí aktuální operace serverem
            if (intent.hasExtra("switch_operation")) {
                // Replaces the displayed action id; a missing extra gives -1, which finish() does
                // not forward because it needs a value above 0.
                actionExtId = intent.getLongExtra("actionExtId", -1);
                actionType = intent.getIntExtra("actionType", -1);
                switched = true;
                if (commService != null) {
                    // The screen closes only when the new operation is a repair type and the
                    // vehicle is already loaded, heading to or at the target, or unloading. For
                    // example, REPAIR while ROUTE_TO_TARGET finishes, but REPAIR in any other
                    // state keeps the screen open. When the service is unbound, only the fields
                    // are updated.
                    final int actualState = commService.getActionVehicleState();
                    if (actionType == ActionData.REPAIR || actionType == ActionData.OPERATION_WITHOUT_DRAW ||
                            actionType == ActionData.CRASH_OC_REPAIR || actionType == ActionData.CRASH_WITH_PROPERTY_REPAIR ||
                            actionType == ActionData.CRASH_WITH_VEHICLE_REPAIR) {
                        if (actualState == CarStatus.LOADED || actualState == CarStatus.CONFIRMED_ON_TARGET ||
                                actualState == CarStatus.PLACE_OF_TARGET || actualState == CarStatus.ROUTE_TO_TARGET ||
                                actualState == CarStatus.UNLOAD) {
                            finish();
                        }
                    }
                }
            }
            //zrušení akce serverem
            if (intent.hasExtra("carCanceledByServer")) {
                // The record is looked up by action id. If the service is unbound or no record
                // exists, nothing is stored, but the activity still finishes with canceled set.
                ActionData ad = commService != null ? commService.getActionDataExtId(intent.getLongExtra("actionExtId", -1)) : null;
                if (ad != null) {
                    ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_SERVER);
                    commService.createActionDataFromObject(ad);
                }
                canceled = true;
                finish();
            }
            //zrušení akce serverem kvůli timeoutu úkolu
            if (intent.hasExtra("canceledByTimeout")) {
                // The timeout case looks the record up by car id instead of action id and stores
                // the timeout state.
                ActionData ad = commService != null ? commService.getActionDataCarExtId(intent.getLongExtra("carExtId", -1)) : null;
                if (ad != null) {
                    ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_TIMEOUT);
                    commService.createActionDataFromObject(ad);
                }
                canceled = true;
                finish();
            }
            //zrušení akce
            if (intent.hasExtra("actionCanceled")) {
                // Looked up by car id like the timeout case, but it stores the same state as a
                // server cancellation.
                ActionData ad = commService != null ? commService.getActionDataCarExtId(intent.getLongExtra("carExtId", -1)) : null;
                if (ad != null) {
                    ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_SERVER);
                    commService.createActionDataFromObject(ad);
                }
                canceled = true;
                finish();
            }
            // A server-created action only opens ActionActivity when this screen shows history,
            // carExtId is present and the action record exists. The car id is passed as "extId",
            // and this screen stays underneath.
            if (intent.hasExtra("actionCreateByServer")) {
                if (intent.hasExtra("actionExtId")) {
                    long carExtId = intent.getLongExtra("carExtId", -1);
                    if(history && carExtId != -1) {
                        ActionData actionData = commService.getActionDataExtId(intent.getLongExtra("actionExtId", 0));
                        if(actionData != null) {
                            Intent i = new Intent(DetailActivity.this, ActionActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putLong("extId", carExtId);
                            bundle.putBoolean("start", true);
                            bundle.putString("sourceActivity", "DetailActivity");
                            i.putExtras(bundle);
                            startActivityForResult(i, 0);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // history is not saved here; onCreate reads it again from the launching intent.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("type", type);
        savedInstanceState.putLong("actionExtId", actionExtId);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Any exception, including the one thrown while commService is still null, is ignored, so
        // the notification is then simply not updated.
        try {
            commService.updateNotification(DetailActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_in_action));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so the saved values replace the ones read from the intent; a
        // missing id becomes -1.
        super.onRestoreInstanceState(savedInstanceState);
        type = savedInstanceState.getInt("type", 0);
        actionExtId = savedInstanceState.getLong("actionExtId", -1);
    }

    /**
     * Volá se při prvním otevření aktivity
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail);

        // Flag 0 means the bind does not create the service; the connection only arrives if
        // CommService is already running.
        commIntent = new Intent(getApplicationContext(), CommService.class);
        getApplicationContext().bindService(commIntent, mConnection, 0);

        //načtení aktuální úlohy podle parametru
        actionExtId = getIntent().getLongExtra("actionExtId", 0);
        type = getIntent().getIntExtra("type", 0);
        history = getIntent().getBooleanExtra("history", false);
    }


    private void sendConnMsg() {
        // Posting through the handler lets start() run as a separate message, after
        // onServiceConnected has also set the activity class and the notification.
        Message msgObj = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putBoolean("connected", true);
        msgObj.setData(b);
        handler.sendMessage(msgObj);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            commService = (CommService) ((LocalBinder) binder).getService();
            sendConnMsg();
            commService.setActivityClass(DetailActivity.class);
            if(history) {
                commService.updateNotification(DetailActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_running));
            } else {
                commService.updateNotification(DetailActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_in_action));
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Binds again with the same connection object, so a reconnect repeats the
            // onServiceConnected path.
            getApplicationContext().bindService(commIntent, mConnection,
                    0);
        }
    };

    private void start() {
        ActionData actionData;
        // History entries come from a separate lookup; the same id may return null in one lookup
        // and a record in the other.
        if(history) {
            actionData = commService.getHistoryActionDataExtId(actionExtId);
        } else {
            actionData = commService.getActionDataExtId(actionExtId);
        }
        if (actionExtId != 0 && actionData != null) {
            TextView client = (TextView) findViewById(R.id.client);
            TextView desc = (TextView) findViewById(R.id.desc);
            TextView from = (TextView) findViewById(R.id.from);
            TextView to = (TextView) findViewById(R.id.to);
            TextView carDesc = (TextView) findViewById(R.id.carDesc);
            // An empty client name leaves only the phone line, for example "tel.123".
            if (actionData.getClientName().length() > 0) {
                client.setText(actionData.getClientName() + "\ntel." + actionData.getPhone());
            } else {
                client.setText("tel." + actionData.getPhone());
            }
            desc.setText(actionData.getIncidentDesc());
            from.setText(actionData.getTargetAddress());
            to.setText(actionData.getServiceAddress());
            // Operations without a tow have only one address, so the target address moves into the
            // "to" field and "from" is cleared.
            if (actionData.getOperationType() == ActionData.OPERATION_WITHOUT_DRAW) {
                to.setText(actionData.getTargetAddress());
                from.setText("");
            }
            if (actionData.getOperationType() == ActionData.OPERATION_WITHOUT_DRAW ||
                    actionData.getOperationType() == ActionData.REPAIR ||
                    actionData.getOperationType() == ActionData.CRASH_OC_REPAIR ||
                    actionData.getOperationType() == ActionData.CRASH_WITH_PROPERTY_REPAIR) {
            }
            // Hyphens are removed and the result is trimmed, so "AB-12-3 " becomes "AB123".
            carDesc.setText(actionData.getCarDesc().replace("-", "").trim());
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and not exported, so broadcasts sent while the screen is
        // paused are missed.
        ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(
                "cz.sytanor.android.asap"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        // Errors are ignored, for example when the service is not yet bound.
        try {
            commService.releaseWake();
        } catch (Exception e) {
        }
        // Pairs with the registration in onResume; without it the next onResume would register the
        // receiver a second time.
        unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // bound in onCreate, connected or not
        getApplicationContext().unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The result is always RESULT_OK; each extra is present only when its condition holds. For
        // example, a timeout cancellation on action 42 with type 0 returns canceled = true and
        // actionExtId = 42, but no type.
        Intent intent = new Intent();
        Bundle b = new Bundle();
        if(canceled) {
            b.putBoolean("canceled", true);
            intent.putExtras(b);
        }
        if (actionExtId > 0) {
            intent.putExtra("actionExtId", actionExtId);
        }
        if (type > 0) {
            intent.putExtra("type", type);
        }
        if (switched) {
            intent.putExtra("actionType", actionType);
            intent.putExtra("switched", true);
        }
        if (endApp) {
            intent.putExtra("absoluteEnd", true);
        }
        setResult(RESULT_OK, intent);
        if (commService != null) {
            // The notification is pointed back at ActionActivity, because that screen is expected
            // to be in front after this one closes.
            commService.updateNotification(ActionActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_in_action));
        }
        super.finish();
    }
}
