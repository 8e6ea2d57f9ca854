/*
 * Shows one incoming intervention for a car and lets the crew accept or reject it. onCreate binds
 * to CommService and reads the car and action ids from the launching intent. Once the binding
 * connects, the action record is fetched by its id, its semicolon-separated car and incident
 * fields are laid out in text views, the car list fills a spinner, and a repeating
 * sound-and-vibration alert starts. Accepting sends the confirmed and start-action states;
 * rejecting opens a reason dialog whose choice comes back through applyTexts, which sends the
 * cancel state and closes the screen. Both buttons silence the alert.
 */
package cz.sytanor.android.asap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import cz.sytanor.android.asap.db.ActionData;
import cz.sytanor.android.asap.db.CarStatus;
import cz.sytanor.android.asap.db.Car;
import cz.sytanor.android.asap.interventions.InterventionsActivity;
import cz.sytanor.android.asap.service.CommService;
import cz.sytanor.android.asap.service.LocalBinder;
import cz.sytanor.asap.comm.client.CancelableThread;

import java.util.ArrayList;

public class MultipleInterventionActivity extends Activity implements RejectDialog.ExampleDialogListener {

    /**
     * Null until onServiceConnected runs; the accept button returns early while it is still null.
     */
    private CommService commService;
    private Intent commIntent;
    /**
     * Created on each connection and cancelled by either button or by onDestroy.
     */
    private CancelableThread jingelThread;
    /**
     * Replaced on every alert round, so the button handlers can only stop the most recent player.
     */
    private MediaPlayer mp1;
    private Vibrator vibrator;
    /**
     * Both ids stay -1 unless the launching intent carries an "extId" extra; actionExtId is then
     * read from "actionExtId", again defaulting to -1.
     */
    private long carExtId = -1;
    private long actionExtId = -1;

    private ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            commService = ((LocalBinder<CommService>) service).getService();
            // The record is looked up by the action id taken from the intent.
            ActionData ad = commService.getActionDataExtId(actionExtId);
            TextView client = (TextView) MultipleInterventionActivity.this.findViewById(R.id.client);
            TextView desc = (TextView) MultipleInterventionActivity.this.findViewById(R.id.desc);
            TextView from = (TextView) MultipleInterventionActivity.this.findViewById(R.id.from);
            TextView to = (TextView) MultipleInterventionActivity.this.findViewById(R.id.to);
            TextView carDesc = (TextView) MultipleInterventionActivity.this.findViewById(R.id.carDesc);
            // With an empty client name only the phone is shown, e.g. "tel.123".
            if (ad.getClientName().length() > 0) {
                client.setText(ad.getClientName() + "\n" + "tel." + ad.getPhone());
            } else {
                client.setText("tel." + ad.getPhone());
            }
            desc.setText(ad.getIncidentDesc());
            from.setText(ad.getTargetAddress());
            to.setText(ad.getServiceAddress());
            // Without towing there is a single address, so the target is shown as the destination
            // and the origin is blanked.
            if (ad.getOperationType() == ActionData.OPERATION_WITHOUT_DRAW) {
                to.setText(ad.getTargetAddress());
                from.setText("");
            }

            TextView refNumber = (TextView) MultipleInterventionActivity.this.findViewById(R.id.referenceNumber);
            TextView persons = (TextView) MultipleInterventionActivity.this.findViewById(R.id.persons);
            TextView limits = (TextView) MultipleInterventionActivity.this.findViewById(R.id.limits);
            TextView operationType = (TextView) MultipleInterventionActivity.this.findViewById(R.id.operationType);

            ArrayList<Car> cars = new ArrayList<>(commService.getCars());

            // One label per car in list order, so spinner position i matches cars.get(i).
            String[] carNames = new String[cars.size()];

            for (int i = 0; i < cars.size(); i++) {
                carNames[i] = cars.get(i).getDesc();
            }

            Spinner spin = (Spinner) findViewById(R.id.spinnerCar);

            ArrayAdapter<String> dataAdapter = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, carNames);

            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spin.setAdapter(dataAdapter);

            spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });

            // These five operation types, including OPERATION_WITHOUT_DRAW, are labelled as
            // repair; every other type as tow.
            if (ad.getOperationType() == ActionData.OPERATION_WITHOUT_DRAW || ad.getOperationType() == ActionData.REPAIR || ad.getOperationType() == ActionData.CRASH_OC_REPAIR || ad.getOperationType() == ActionData.CRASH_WITH_PROPERTY_REPAIR || ad.getOperationType() == ActionData.CRASH_WITH_VEHICLE_REPAIR) {
                operationType.setText(getApplicationContext().getString(R.string.operation_type_repair));
            } else {
                operationType.setText(getApplicationContext().getString(R.string.operation_type_tow));
            }

            // Copying into fixed arrays of 8 and 5 makes missing fields read as null instead of
            // going out of bounds, and drops any extra fields; split also drops trailing empty
            // fields.
            String[] carDescFieldsOrig = ad.getCarDesc().split(";");
            String[] descFieldsOrig = ad.getIncidentDesc().split(";");
            String[] carDescFields = new String[8];
            String[] descFields = new String[5];
            System.arraycopy(carDescFieldsOrig, 0, carDescFields, 0, Math.min(carDescFieldsOrig.length, carDescFields.length));
            System.arraycopy(descFieldsOrig, 0, descFields, 0, Math.min(descFieldsOrig.length, descFields.length));
            // Fields 4 to 7 are joined, skipping null or empty ones, with a newline only once the
            // text is longer than two characters: "4x4", "", "Red", "ABS" gives "4x4\nRed\nABS",
            // but "AB" then "X" gives "ABX".
            String carParams = "";
            if (carDescFields[4] != null && carDescFields[4].length() > 0) {
                carParams += carDescFields[4];
            }

            if (carDescFields[5] != null && carDescFields[5].length() > 0) {
                if ((carParams.length() > 2) && !carParams.endsWith("\n")) {
                    carParams += "\n";
                }
                carParams += carDescFields[5];
            }

            if (carDescFields[6] != null && carDescFields[6].length() > 0) {
                if ((carParams.length() > 2) && !carParams.endsWith("\n")) {
                    carParams += "\n";
                }
                carParams += carDescFields[6];
            }
            if (carDescFields[7] != null && carDescFields[7].length() > 0) {
                if ((carParams.length() > 2) && !carParams.endsWith("\n")) {
                    carParams += "\n";
                }
                carParams += carDescFields[7];
            }

            refNumber.setText(descFields[0]);
            // Field 0 loses "null" text and hyphens and is trimmed; String.valueOf turns a missing
            // field 1 into "null", which is then removed. For example "AB-12", "Skoda", "x",
            // "Octavia" gives "AB12 Skoda - Octavia".
            carDesc.setText(carDescFields[0].replace("null", "").replace("-", "").trim() + " " + String.valueOf(carDescFields[1]).replace("null", "") + " - " + carDescFields[3]);
            // Replaces the full incident text set earlier with its third field.
            desc.setText(descFields[2]);
            persons.setText(descFields[3]);
            limits.setText(descFields[4]);

            // plays the new-action sound and vibrates
            jingelThread = new CancelableThread(12000L, 1000) {
                @Override
                public long _run() throws Exception {
                    // Each round creates a new player that releases itself when playback
                    // completes.
                    mp1 = MediaPlayer.create(getApplicationContext(), R.raw.new_action);
                    mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    mp1.start();
                    // Vibrates for 12000 ms.
                    vibrator.vibrate(12000);

                    Log.i("vibrate", "vibrate - multiple interventions activity");
                    return getDefaultWaitTo();
                }
            };
            jingelThread.start();

        }

        // Called when the connection with the service unexpectedly disconnects
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Flag 0 reconnects only when the service is running again; it does not create the
            // service.
            getApplicationContext().bindService(commIntent, mConnection, 0);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_intervention);

        commIntent = new Intent(getApplicationContext(), CommService.class);
        // Flag 0 binds without creating the service. The connection callback arrives on the main
        // thread after onCreate returns, so the ids read below are already set when it uses
        // actionExtId.
        getApplicationContext().bindService(commIntent, mConnection, 0);

        // Must be set before the connection callback starts the alert that uses it.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("extId")) {
                carExtId = getIntent().getLongExtra("extId", -1);
                actionExtId = getIntent().getLongExtra("actionExtId", -1);
            }
        }

        setActivateButton();
        setCancelButton();
    }


    @Override
    protected void onPause() {
        try {
            // The swallowed exception covers a pause that comes before the binding connects, while
            // commService is still null.
            commService.releaseWake();
        } catch (Exception ex) {
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // bound in onCreate, connected or not; the jingle stops with the screen
        getApplicationContext().unbindService(mConnection);
        // Only when an alert was started: cancels its thread and stops the vibration.
        if (jingelThread != null) {
            jingelThread.cancel();
            vibrator.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void applyTexts(String rejectReason) {
        commService.sendAtCancelState(CarStatus.CANCEL, actionExtId, carExtId, rejectReason);
        finish();
    }

    public void setActivateButton() {
        Button takeButton = (Button) findViewById(R.id.activate_intervention_btn);

        // register button click listener
        takeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commService == null) {
                    return;
                }
                // CONFIRMED is sent before START_ACTION, for the same action and car.
                commService.sendState(CarStatus.CONFIRMED, actionExtId, carExtId);
                commService.sendState(CarStatus.START_ACTION, actionExtId, carExtId);

                ActionData actionData = commService.getActionDataExtId(actionExtId);
                // Car state 3 is the highest value ActionDataAdapter still shows with the stop
                // icon.
                actionData.setCarState(3);
                commService.updateActionData(actionData);
                // The interventions list is opened only when exactly one action is stored.
                if (commService.getActionData().size() == 1) {
                    Intent i = new Intent(MultipleInterventionActivity.this, InterventionsActivity.class);
                    startActivityForResult(i, 0);
                }

                // The try absorbs the exception that stop() throws on a player already released by
                // its completion listener.
                if (jingelThread != null && mp1 != null) {
                    try {
                        mp1.stop();
                        mp1.release();
                    } catch (Exception ex) {
                    }
                    vibrator.cancel();
                    jingelThread.cancel();
                }
                // Finishing after starting the list means Back skips this screen.
                finish();
            }
        });
    }

    public void setCancelButton() {
        Button cancelButton = (Button) findViewById(R.id.cancel_intervention_btn);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The display copy has digits and '#' removed, e.g. "12#Busy" becomes "Busy",
                // while the unchanged codes are passed alongside it in the same order.
                String[] rejectValues = commService.getAppSettings().getRejectCodes(getApplicationContext()).split(";");
                String[] rejectValuesCopy = rejectValues.clone();
                for (int i = 0; i < rejectValuesCopy.length; i++) {
                    rejectValuesCopy[i] = rejectValuesCopy[i].replaceAll("[0-9]", "").replace("#", "");
                }
                RejectDialog.newInstance(rejectValues, rejectValuesCopy).show(getFragmentManager(), "reject_dialog");

                // The alert is silenced once the dialog is shown; the screen stays open until
                // applyTexts finishes it.
                if (jingelThread != null && mp1 != null) {
                    try {
                        mp1.stop();
                        mp1.release();
                    } catch (Exception ex) {
                    }
                    vibrator.cancel();
                    jingelThread.cancel();
                }
            }
        });
    }
}
