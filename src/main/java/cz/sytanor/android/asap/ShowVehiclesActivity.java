/*
 * Shows the driver's cars as a tappable table, one row per car with a checked or unchecked icon,
 * and lets the user switch which cars are active through a bound CommService. onCreate binds to
 * the service, but the list is built only once onServiceConnected has set commService, so every
 * rebuild and toggle depends on that connection. A broadcast receiver, registered from onResume to
 * onPause, reacts to service broadcasts: a new app version, app shutdown, newly unblocked cars and
 * actions created by the server. The buttons and onActivityResult close the screen with extras
 * such as "back", "reload" or "absoluteEnd" for the caller, and finish() adds absoluteEnd whenever
 * endApp is set.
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
import android.os.IBinder;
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
import cz.sytanor.android.asap.db.Car;
import cz.sytanor.android.asap.db.CarStatus;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowVehiclesActivity extends Activity{

    /**
     * Table that createList empties and refills; it is looked up again on each rebuild.
     */
    private TableLayout carsShowsLayout;

    /**
     * Dialog now shown, either the deactivation confirmation or the new-version prompt; finish and
     * onDestroy dismiss it.
     */
    private AlertDialogCustom alert = null;
    /**
     * elapsedRealtime of the last accepted tap, shared by all buttons and rows, so any two taps
     * less than 1000 ms apart count as one.
     */
    private long mLastClickTime = 0;
    /**
     * Set only in onServiceConnected and null until then, so calls made before the bind completes
     * throw.
     */
    private CommService commService;
    /**
     * Kept so onServiceDisconnected can bind again with the same intent.
     */
    private Intent commIntent;
    ProgressDialog progressDialog ;
    /**
     * When true, finish() returns RESULT_OK with absoluteEnd so the caller closes as well.
     */
    private boolean endApp = false;
    /**
     * Stops a second new-version prompt while one is pending; either prompt button clears it.
     */
    private boolean newVersionDialog = false;

    private final Logger FLOG = LoggerFactory.getLogger(ShowVehiclesActivity.class);


    /**
     * Locks portrait, creates the progress dialog used by downloads, binds the service and wires
     * the three buttons; the list itself waits for the service connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.show_cars);

        progressDialog = new ProgressDialog(this);

        commIntent = new Intent(getApplicationContext(), CommService.class);

        // Flags 0 means this bind does not create the service, so onServiceConnected fires only
        // while the service is running.
        getApplicationContext().bindService(commIntent, mConnection, 0);

        ImageButton home = (ImageButton)findViewById(R.id.home);
        home.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Debounce: a tap within one second of the last accepted tap on any control is
                // dropped.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Home returns "back" to the caller, while the back button below returns "reload".
                Intent intent = new Intent();
                Bundle b = new Bundle();
                b.putBoolean("back", true);
                intent.putExtras(b);
                setResult(RESULT_OK, intent);
                finish();
            }

        });


        ImageButton info = (ImageButton)findViewById(R.id.info);
        info.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Opens MenuActivity for a result with detail and map at -1, an empty client and
                // history true; its answer is handled in onActivityResult.
                Bundle b = new Bundle();
                b.putBoolean("back", true);
                b.putLong("detail", -1L);
                b.putString("client", "");
                b.putLong("map", -1L);
                b.putBoolean("history", true);
                Intent menuActivity = new Intent(ShowVehiclesActivity.this, MenuActivity.class);
                menuActivity.putExtras(b);
                startActivityForResult(menuActivity, 0);
            }

        });


        Button back = (Button)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent();
                Bundle b = new Bundle();
                b.putBoolean("reload", true);
                intent.putExtras(b);
                setResult(RESULT_OK, intent);
                finish();
            }

        });


    }


    /*
    This method informs driver that some cars can be activated, because they are not blocked anymore.
     */

    private void unblockedCars(){
        // Long toast plus a sound, for drivers who are not looking at the screen.
        ToastCustom.makeText(getApplicationContext(), R.string.free_cars, Toast.LENGTH_LONG).show();
        MediaPlayerUtils.Play(this, R.raw.unblocked);
    }


    /**
     * Registers this screen with the service again, then turns the child's extras into this
     * screen's own result. The checks do not exclude each other, so several can apply to one
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Guarded because commService is null if the service never connected; the failure is
        // logged and the extras are still handled.
        try{
            commService.setActivityClass(ShowVehiclesActivity.class);
        }
        catch (Exception ex){
            FLOG.error("Exception in ShowVehiclesActivity: "+Log.getStackTraceString(ex));
            Log.e("ShowVehiclesActivity", "Exception: "+Log.getStackTraceString(ex));
        }

        if(data != null && data.getBooleanExtra("absoluteEnd", false)){
            endApp = true;
            finish();
        }
        if(data != null && data.hasExtra("home")){
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putBoolean("back", true);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }

        if(data != null && data.hasExtra("back")){
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putBoolean("reload", true);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }

        if(data != null && data.hasExtra("finished")){
            // The child reported "finished", so the table is rebuilt from the service's current
            // car list.
            createList();
        }
    }

    /**
     * Rebuilds the table from commService.getCars(): each car becomes a row holding its text and a
     * checked icon for visibility 1 or an unchecked one otherwise, followed by a 3-pixel
     * transparent spacer. Requires a connected service.
     */
    private void createList(){

        List<Car> carList = commService.getCars();



        carsShowsLayout = (TableLayout)findViewById(R.id.carsShowsLayout);

        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        carsShowsLayout.setLayoutParams(params);

        // Clearing first makes each call, such as the one after every toggle, replace the rows
        // rather than append to them.
        carsShowsLayout.removeAllViews();


        for(Car car : carList){

            TableRow carRow = new TableRow(this);
            carRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            carRow.setBackground(getResources().getDrawable(R.drawable.list_back));
            // Each listener keeps its own Car, so a tap acts on that row's car.
            carRow.setOnClickListener(new RowClickListener(car));

            ImageView iv = new ImageView(getApplicationContext());
            if(car.getVisibility() == 1) {
                iv.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.checked));
            } else {
                iv.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.unchecked));
            }

            TextView carsDescription = new TextView(this);

            String desc;
            // Descriptions longer than 14 characters are cut to their first 10: "ABCDEFGHIJKLMNOP"
            // with plate "XYZ" shows "ABCDEFGHIJ-XYZ", while 14 or fewer characters appear whole.
            if(car.getDesc().length() > 14) {
                desc = car.getDesc().substring(0, 10);
                carsDescription.setText(desc + "-" + car.getPlate());
            }  else {
                carsDescription.setText(car.getDesc() + "-" + car.getPlate());
            }

            // Text size follows display width in pixels: under 540 gives 20, 540 to 719 gives 21
            // (18 when the height is exactly 886), and 720 or more gives 23. A 600x886 screen gets
            // 18.
            if(getDisplayDimension().x < 540) {
                carsDescription.setTextSize(20);
            } else if(getDisplayDimension().x < 720) {
                if(getDisplayDimension().y == 886) {
                    carsDescription.setTextSize(18);
                } else {
                    carsDescription.setTextSize(21);
                }
            } else {
                carsDescription.setTextSize(23);
            }

            carsDescription.setTextColor(Color.DKGRAY);

            carsDescription.setGravity(Gravity.CENTER_VERTICAL);
            carsDescription.setTypeface(null, Typeface.BOLD);

            // Cell size uses the same bands, with extra bands above 720: a 1080-wide screen falls
            // under 1440 and gets 800x200, while 1440 or wider gets 1070x200.
            if(getDisplayDimension().x < 540) {
                carsDescription.setWidth(350);
                carsDescription.setHeight(75);
            } else if(getDisplayDimension().x < 720) {
                if(getDisplayDimension().y == 886) {
                    carsDescription.setWidth(420);
                    carsDescription.setHeight(100);
                } else {
                    carsDescription.setWidth(400);
                    carsDescription.setHeight(90);
                }
            } else if(getDisplayDimension().x >= 720 && getDisplayDimension().x < 1080) {
                carsDescription.setWidth(560-10);
                carsDescription.setHeight(150);
            } else if(getDisplayDimension().x < 1440) {
                carsDescription.setWidth(800);
                carsDescription.setHeight(200);
            } else {
                carsDescription.setWidth(1070);
                carsDescription.setHeight(200);
            }

            carsDescription.setBackgroundColor(Color.TRANSPARENT);
            carsDescription.setPadding(20, 0, 0, 0);
            carRow.addView(carsDescription);


            // The icon is added after the text, so it is the row's second cell.
            carRow.setGravity(Gravity.CENTER_VERTICAL);
            carRow.addView(iv);

            carsShowsLayout.addView(carRow);

            // A transparent 3-pixel view between rows acts as a gap.
            TextView tv = new TextView(this);
            tv.setHeight(3);
            tv.setBackgroundColor(Color.argb(0, 0, 0, 0));

            carsShowsLayout.addView(tv);


        }

    }


    /**
     * Same result as the back button, without the debounce.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putBoolean("reload", true);
        intent.putExtras(b);
        setResult(RESULT_OK, intent);
        finish();
        return;

    }

    /**
     * Releases the service's wake hold and ignores failures such as a null commService before the
     * receiver is removed.
     */
    @Override
    protected void onPause()
    {
        try{
            commService.releaseWake();
        }
        catch (Exception ex){

        }

        // Matches the registration in onResume, so broadcasts are handled only while this screen
        // is in front.
        unregisterReceiver(broadcastReceiver);

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        final IntentFilter intentFilter = new IntentFilter("cz.sytanor.android.asap");
        // Not exported, so broadcasts from other apps cannot reach this receiver.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Each extra is checked on its own, so one broadcast can trigger several actions in the order
     * below.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent != null){
                // Prompts only when the service is connected and holds a download URL.
                if(intent.getBooleanExtra("new_version", false) && commService != null && commService.getNewVersionUrl() != null){
                    newVersion();
                }
            }
            if(intent != null){
                if(intent.getBooleanExtra("absoluteEnd", false)){
                    endApp = true;
                    finish();
                }
            }

            if(intent != null){
                if(intent.getBooleanExtra("unblockedInfo", false)){
                    unblockedCars();
                }
            }

            // A server-created action opens ActionActivity for the car, but only when carExtId is
            // present (its default is -1) and the service already holds data for that action id.
            if (intent.hasExtra("actionCreateByServer") && intent.hasExtra("actionExtId")) {
                long carExtId = intent.getLongExtra("carExtId", -1);
                long actionExtId = intent.getLongExtra("actionExtId", 0);

                if ((carExtId != -1) && commService != null && (commService.getActionDataExtId(actionExtId) != null)) {
                    Intent actionActivity = new Intent(ShowVehiclesActivity.this, ActionActivity.class);
                    Bundle b = new Bundle();
                    b.putLong("extId", carExtId);
                    b.putBoolean("start", true);
                    b.putString("sourceActivity", "ShowVehiclesActivity");
                    actionActivity.putExtras(b);
                    startActivityForResult(actionActivity, 0);
                }
            }
        }
    };


    /**
     * Dismisses open dialogs before the window goes, sets absoluteEnd when endApp is true, and
     * points the service notification at ActivateCarActivity. A failed notification update, for
     * instance with no service, is ignored.
     */
    @Override
    public void finish()
    {
        if(alert != null && alert.isShowing()){
            alert.dismiss();
        }
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        Intent intent = new Intent();

        if(endApp){
            Bundle b = new Bundle();
            b.putBoolean("absoluteEnd", true);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
        }

        try{
            commService.updateNotification(ActivateCarActivity.class, this.getString(R.string.app_name) + " " + this.getString(R.string.app_running));
        }
        catch (Exception ex){

        }

        super.finish();
        return;
    }

    /**
     * Confirmation before an active car is deactivated: the negative button does nothing, and the
     * positive one runs MyDialogOnClickListener for this car.
     */
    private void showAlert(Car car)
    {
        alert = new AlertDialogCustom(ShowVehiclesActivity.this, R.string.active_vehicle, R.string.car_activated, R.drawable.not_activated);
        alert.setNegativeButton(R.string.dont_deactivate, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });
        alert.setPositiveButton(R.string.deactivate, new MyDialogOnClickListener(car){}
        );

        alert.show();
    }

    /**
     * Display size in pixels, queried again on each call; createList calls it several times per
     * row.
     */
    private Point getDisplayDimension() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }





    /**
     * Runs the download off the UI thread with the parameters url, user and password. It returns
     * "" for failure and ";" for success, and onPostExecute shows a toast only for "".
     */
    private class DownloadAppTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params){
            // Fewer than three parameters count as failure without any network access.
            if(params.length > 2){
                FLOG.debug("Downloading new version");

                int code = downloadAndInstallNewAppVersion(params[0], params[1], params[2]);

                if(code != HttpURLConnection.HTTP_OK){
                    return "";
                }
            } else {
                return "";
            }
            return ";";
        }

        @Override
        protected void onPostExecute(String result){
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            if("".equals(result)){
                ToastCustom.makeText(getApplicationContext(), R.string.download_problem, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onPreExecute(){
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            if(alert != null && alert.isShowing()){
                alert.dismiss();
            }
            progressDialog.setMessage(getString(R.string.app_downloading));
            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values){

        }
    }



    /**
     * Keeps the download details read from the service when the prompt was built; a click clears
     * the prompt flag and starts DownloadAppTask.
     */
    public class NewVersionOnClickListener implements DialogInterface.OnClickListener
    {
        String url;
        String user;
        String passwd;


        public NewVersionOnClickListener(String url, String user, String passwd){
            this.url = url;
            this.user = user;
            this.passwd = passwd;
        }

        public void onClick(DialogInterface dialog, int id){
            newVersionDialog = false;
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            DownloadAppTask downloadTask = new DownloadAppTask();
            downloadTask.execute(url, user, passwd);
        }


    }

    /**
     * Toggles a car's visibility. A visible car whose status is neither NOT_AVAILABLE nor BLOCKED
     * needs confirmation through showAlert; any other car is switched at once. The table is
     * redrawn straight after, so a car awaiting confirmation still shows checked until the
     * dialog's own redraw.
     */
    private class RowClickListener implements View.OnClickListener {

        Car car;
        public RowClickListener(Car car) {
            this.car = car;
        }

        @Override
        public void onClick(View v) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            if(car.getVisibility() == 1) {
                // Status is looked up by the car's external id, the same key used for every
                // service update here.
                CarStatus cs = commService.getStatusByExtId(car.getExtId());
                if(cs.getState() != CarStatus.NOT_AVAILABLE && cs.getState() != CarStatus.BLOCKED) {
                    showAlert(car);
                } else {
                    commService.updateCarVisibility(car.getExtId(), 0);
                }
            } else {
                commService.updateCarVisibility(car.getExtId(), 1);
            }
            createList();
        }
    }


    /**
     * Positive button of the deactivation dialog: it hides the car, deactivates it in the service
     * and redraws the table.
     */
    private class MyDialogOnClickListener implements DialogInterface.OnClickListener
    {
        private final Car car;

        public MyDialogOnClickListener(final Car car) {
            this.car = car;
        }

        public void onClick(DialogInterface dialog, int id)
        {
            commService.updateCarVisibility(car.getExtId(), 0);
            commService.deactivateCar(car.getExtId());
            createList();
        }
    }

    /**
     * Clears the service's new-version flag, then builds a prompt whose install button downloads
     * from the service's URL with its credentials. A new dialog is built on every call, so
     * newVersionDialog is what prevents duplicate prompts.
     */
    private void newVersion(){
        commService.setNewVersion(false);

        alert = new AlertDialogCustom(ShowVehiclesActivity.this, R.string.new_version_title, R.string.new_version, R.drawable.new_version);
        alert.setPositiveButton(R.string.install, new NewVersionOnClickListener(commService.getNewVersionUrl(), commService.getUrlUser(), commService.getUrlPasswd())
        );
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                newVersionDialog = false;
            }
        });

        if(!alert.isShowing() && !newVersionDialog){
            alert.show();
        }

        // Set after the check so that while this prompt is pending, later broadcasts build a
        // dialog but never show it.
        newVersionDialog = true;
    }


    /**
     * Runs on the background thread. It sends a GET with an optional Basic Authorization header
     * and, on HTTP 200, streams the body into asap.apk, hands the file to the package installer
     * and finishes with endApp set. It returns the response code, or 500 on IOException.
     */
    private int downloadAndInstallNewAppVersion(String url, String user, String passwd){
        URL appUrl;

        FLOG.debug("Downloading new version of application from "+url);

        try{
            appUrl = new URL(url);

            HttpURLConnection obj = (HttpURLConnection) appUrl.openConnection();
            // The header is sent only when user is non-null; user and password are joined with a
            // colon and Base64-encoded without line breaks.
            if(user != null){
                String authorisationString;
                byte [] authorisationEncoded;
                authorisationString = user + ":" + passwd;
                authorisationEncoded = Base64.encode(authorisationString.getBytes(), Base64.NO_WRAP);
                obj.setRequestProperty ("Authorization", "basic " + new String(authorisationEncoded));
            }

            obj.setRequestMethod("GET");
            obj.setDoOutput(false); // a GET: with output on, Android sends a POST
            obj.connect();

            FLOG.debug("Downloading new version with code "+obj.getResponseCode());

            if(obj.getResponseCode() == HttpURLConnection.HTTP_OK){
                // Any earlier asap.apk in the service's app path is overwritten.
                File apk = new File(commService.getAppPath(), "asap.apk");

                try (FileOutputStream fos = new FileOutputStream(apk);
                        InputStream input = obj.getInputStream()) {
                    byte[] b = new byte[1024];
                    int l;

                    // Copies in 1024-byte chunks until read returns -1; try-with-resources closes
                    // both streams even if a write fails.
                    while ((l = input.read(b)) != -1)
                    {
                        fos.write(b, 0, l);
                    }
                }
                // endApp is set before finish so the result carries absoluteEnd.
                endApp = true;
                Intent updateIntent = new Intent(Intent.ACTION_VIEW);
                updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A FileProvider content URI plus a read grant lets the installer open the file
                // without direct file access.
                updateIntent.setDataAndType(FileProvider.getUriForFile(ShowVehiclesActivity.this, "cz.sytanor.android.asap.fileprovider", apk), "application/vnd.android.package-archive");
                updateIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(updateIntent);
                finish();
            }

            // Any code other than 200 is passed back as it is, and doInBackground treats it as
            // failure.
            return obj.getResponseCode();
        }
        catch(IOException ex){
            Log.e("ShowVehiclesActivity", "Error IOException in downloadAndInstallNewAppVersion method: "+Log.getStackTraceString(ex));
            FLOG.error("Error IOException in downloadAndInstallNewAppVersion method: "+Log.getStackTraceString(ex));
            // 500 marks an I/O failure so the caller sees a non-OK code.
            return HttpURLConnection.HTTP_INTERNAL_ERROR;
        }

    }


    /**
     * Dismisses dialogs and then unbinds through the application context, the same context used to
     * bind in onCreate.
     */
    @Override
    protected void onDestroy()
    {
        if(alert != null && alert.isShowing()){
            alert.dismiss();
        }
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }


        getApplicationContext().unbindService(mConnection);

        super.onDestroy();
    }


    /**
     * Receives the service binder; everything that needs commService starts here.
     */
    private final ServiceConnection mConnection = new ServiceConnection()
    {

        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast through LocalBinder works only when the service runs in this process.
            commService = (CommService) ((LocalBinder) service).getService();

            // The first table build happens here because createList needs the service.
            createList();
            commService.setActivityClass(ShowVehiclesActivity.class);
            commService.updateNotification(ShowVehiclesActivity.class, ShowVehiclesActivity.this.getString(R.string.app_name) + " " + ShowVehiclesActivity.this.getString(R.string.app_running));

        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Binds again, still without creating the service, so the connection returns if the
            // service runs again.
            getApplicationContext().bindService(commIntent, mConnection, 0);
        }
    };



}
