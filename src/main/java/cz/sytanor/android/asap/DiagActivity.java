/*
 * Gathers a diagnostic report about the device, its connection, the app version, the server
 * settings and the registration from the bound CommService, shows it, and lets the user email it
 * through DiagnosticDialog. The start button runs an AsyncTask that builds the report in the
 * background and creates the dialog when it finishes, so the send button does nothing before the
 * first run. While the activity is resumed, NFC foreground dispatch sends scanned tags to
 * onNewIntent, which passes the tag id in hex to the dialog. When the email activity returns, the
 * screen thanks the user and closes.
 */
package cz.sytanor.android.asap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cz.sytanor.android.asap.components.DiagnosticDialog;
import cz.sytanor.android.asap.components.ToastCustom;
import cz.sytanor.android.asap.service.CommService;
import cz.sytanor.android.asap.service.LocalBinder;
import cz.sytanor.android.asap.utils.Utils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diagnostika zařízení a připojení.
 *
 */
public class DiagActivity extends Activity {
    private final Logger FLOG = LoggerFactory.getLogger(DiagActivity.class);
    /**
     * Matched in onActivityResult to recognise the return from the email activity.
     */
    private final int EMAIL_REQUEST_CODE = 535;
    private ProgressBar progressBar;
    private TextView dataTV;
    /**
     * The report text is cleared in onPreExecute, extended in doInBackground and shown in
     * onPostExecute.
     */
    private String data = "";
    //ADAPTER
    private NfcAdapter nfcAdapter;
    /**
     * Předává data nfc v přiděleném intentu
     */
    private PendingIntent nfcPendingIntent;
    // komunikující služba
    private CommService commService;
    //intent pro komunikující službu
    private Intent commIntent;
    private Button startButton, sendButton;
    /**
     * Stays null until the first diagnosis finishes; the send button and NFC handling both check
     * for it.
     */
    private DiagnosticDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diag_activity);

        commIntent = new Intent(getApplicationContext(), CommService.class);
        // Flag 0 means the service is not started by this bind; commService stays null until a
        // running service connects.
        getApplicationContext().bindService(commIntent, mConnection, 0);

        //načtení NFC adaptéru
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP makes a scanned tag come back to this instance through onNewIntent instead of
        // opening a new activity.
        nfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);


        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        dataTV = (TextView) findViewById(R.id.data);

        startButton = (Button) findViewById(R.id.start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the service is not bound yet, one retry runs after 1000 ms; startDiagnose
                // then does nothing if the service is still missing.
                if (commService != null) {
                    startDiagnose();
                } else {
                    Toast.makeText(DiagActivity.this, "Wait...", Toast.LENGTH_LONG).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startDiagnose();
                        }
                    }, 1000);
                }
            }
        });

        sendButton = (Button) findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog != null) {
                    dialog.show();
                }
            }
        });
    }

    private void startDiagnose() {
        if (commService != null) {
            new AsyncTask<Void, Void, Void>() {
                long stamp = 0;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    data = "";
                    dataTV.setText(data);
                    // Both buttons are disabled during a run, so a second run cannot overlap and a
                    // half-built report cannot be sent.
                    startButton.setBackgroundResource(R.drawable.button_sedy);
                    startButton.setEnabled(false);
                    sendButton.setBackgroundResource(R.drawable.button_sedy);
                    sendButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    stamp = new Date().getTime();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                    data += "Device fingerprint: " + Build.FINGERPRINT;
                    data += "\n";
                    data += "Device Android version:  API " + Build.VERSION.SDK_INT;
                    data += "\n";

                    data += "Device connected to Internet: " + commService.isOnlineCheck();
                    data += "\n";
                    data += "Device connection type: " + commService.connectionType();
                    data += "\n";
                    data += "Device connection subtype: " + commService.connectionSubtype();
                    data += "\n";
                    data += "Device connected in country: " + commService.cellCountry();
                    data += "\n";
                    data += "Device is in roaming: " + commService.isRoamingOn();
                    data += "\n";
                    data += "Device cell operator name: " + commService.cellOperatorName();
                    data += "\n";

                    // If the package cannot be found, the version line is left out of the report.
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                        data += "ASAP version: " + pInfo.versionName;
                        data += "\n";
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    // The remaining lines come entirely from the service: server address, document
                    // URL, configuration, port information and registration data.
                    data += "IP used for connection: " + commService.getAppSettings().getHostName();
                    data += "\n";
                    data += "URL used for sending data: " + commService.getAppSettings().getDocumentSite();
                    data += "\n";
                    data += "ASAP configuration: " + commService.getConfigurationText();
                    data += "\n";
                    data += commService.getPortsInfo();
                    data += "\n";
                    data += "\n";
                    data += commService.getRegistrationData();

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    dataTV.setText(data);
                    startButton.setBackgroundResource(R.drawable.button_oranzovy);
                    startButton.setEnabled(true);
                    sendButton.setBackgroundResource(R.drawable.button_oranzovy);
                    sendButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);

                    // A new dialog replaces the old one on each run, built from the displayed
                    // text, the service log path and its log state list.
                    dialog = new DiagnosticDialog(DiagActivity.this, dataTV.getText().toString(), commService.LOGPATH, commService.getLogStateList());
                    dialog.setOnSendListener(new DiagnosticDialog.Listener() {
                        @Override
                        public void sendMail(Intent sendMailIntent) {
                            // The email intent is started only if some installed app can handle
                            // it; otherwise nothing happens.
                            if(sendMailIntent.resolveActivity(getPackageManager()) != null){
                                startActivityForResult(sendMailIntent, EMAIL_REQUEST_CODE);
                            }
                        }
                    });
                }
            }.execute();
        }
    }

    /**
     * Obsluha použitého intentu NFC,
     * nastaví čip v diagnostickém dialogu.
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // odchytání intentu pro NFC
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            // The tag id bytes are converted to a hex string; a tag scanned before the first
            // diagnosis is ignored.
            Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if(dialog != null) {
                dialog.setChip(Utils.bytesToHexString(myTag.getId()));
            }
        }
    }

    /**
     * Vypnutí nfc intentu při pauznutí aplikace
     */
    public void disableForegroundMode() {
        // The adapter is null on devices without NFC, so both foreground methods skip it.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Zapnutí nfc intentu při obnovení běhu aplikace
     */
    public void enableForegroundMode() {
        // Only ACTION_TAG_DISCOVERED is filtered, and the tech list is null, so any discovered tag
        // is delivered.
        IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter[] writeTagFilters = new IntentFilter[]{tagDetected};
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, writeTagFilters, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android only allows foreground dispatch while the activity is resumed, so it is enabled
        // here and disabled in onPause.
        enableForegroundMode();
    }

    @Override
    protected void onPause() {
        disableForegroundMode();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including a cancelled email, shows the thank-you toast and closes the
        // screen.
        if(EMAIL_REQUEST_CODE == requestCode) {
            ToastCustom.makeText(DiagActivity.this.getApplicationContext(), R.string.thank_you_mail, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Automaticky volaná metoda pro zabití aktivity
     */
    @Override
    protected void onDestroy() {
        // Matches the bind in onCreate, whether or not a connection was ever made.
        getApplicationContext().unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * Service connection pro komunikující službu
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            commService = (CommService) ((LocalBinder) binder).getService();
            // Registers this activity with the service and sets the notification to the "running"
            // text.
            commService.setActivityClass(DiagActivity.class);
            commService.updateNotification(DiagActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_running));
        }

        public void onServiceDisconnected(ComponentName className) {
            // Binds again with the same connection, so a later reconnect assigns commService
            // again.
            getApplicationContext().bindService(commIntent, mConnection,
                    0);
        }
    };
}
