/*
 * Long-running foreground service that owns the database handle, the dispatch-server client,
 * location updates, wake locks and notifications; screens bind to it and call it directly. State
 * changes and photos are written as pending StoredData rows, and sendStoredDataNotThreaded pushes
 * them to the server in order, run by the sender thread started in onCreate and by screens,
 * deleting each row the server accepts. Server events arrive on the AsapSilentClientListener
 * callbacks, update the database and are turned into broadcasts with action BROADCAST_ACTION
 * restricted to this package. The front screen sets activityClass and callbacks, which decide
 * where notifications lead and how a server cancel is delivered. createClient replaces the client
 * when the uuid changes or the device registers.
 */
package cz.sytanor.android.asap.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import cz.sytanor.android.asap.ActionActivity;
import cz.sytanor.android.asap.ActivateCarActivity;
import cz.sytanor.android.asap.HistoryActivity;
import cz.sytanor.android.asap.MainActivity;
import cz.sytanor.android.asap.R;
import cz.sytanor.android.asap.ShowVehiclesActivity;
import cz.sytanor.android.asap.SplashActivity;
import cz.sytanor.android.asap.db.ActionData;
import cz.sytanor.android.asap.db.AppSettings;
import cz.sytanor.android.asap.db.Car;
import cz.sytanor.android.asap.db.CarStatus;
import cz.sytanor.android.asap.db.DataSource;
import cz.sytanor.android.asap.db.InfoMessage;
import cz.sytanor.android.asap.db.LogState;
import cz.sytanor.android.asap.db.Picture;
import cz.sytanor.android.asap.db.StoredData;
import cz.sytanor.android.asap.db.UserSettings;
import cz.sytanor.asap.comm.client.AsapContext;
import cz.sytanor.asap.comm.client.AsapCoord;
import cz.sytanor.asap.comm.client.AsapParam;
import cz.sytanor.asap.comm.client.AsapResult;
import cz.sytanor.asap.comm.client.AsapSilentClient;
import cz.sytanor.asap.comm.client.AsapSilentClientListener;
import cz.sytanor.asap.comm.client.AsapState;
import cz.sytanor.asap.comm.client.CancelableThread;
import cz.sytanor.asap.comm.client.Xml;

/**
 * The service every screen binds to: it keeps the connection to the dispatch server, the position,
 * the local database, and turns the server's events into broadcasts for the screens.
 */
public class CommService extends Service implements AsapSilentClientListener {

	/**
	 * Screens must register for this action to receive the service's broadcasts.
	 */
	public static final String BROADCAST_ACTION = "cz.sytanor.android.asap";
	public static final String PREFERENCES = "cz.sytanor.android.asap";
	public static final int NOTIFICATION_ID = 1;
	public static final int NOTIFICATION_ID_NEW_NOTIFICATION = 2;
	/**
	 * Tag of cancel notifications, whose id is the action row's id, so each canceled action has
	 * its own notification.
	 */
	private static final String NOTIFICATION_TAG_CANCEL = "cancel";
	private static final String CHANNEL_ID = "asap";

	private final Logger FLOG = LoggerFactory.getLogger(CommService.class);

	/**
	 * Opened in onCreate and closed in onDestroy, and used directly by screens such as the photo
	 * screen.
	 */
	public DataSource ds;
	/**
	 * Directory of the log files written by appendLine, set to getAppPath() in onCreate.
	 */
	public String LOGPATH;

	private final LocalBinder<CommService> binder = new LocalBinder<CommService>(this);
	/**
	 * Volatile because createClient swaps it while sender and worker threads are still calling it.
	 */
	private volatile AsapSilentClient client;
	/**
	 * Identity sent to the server. It is generated once and persisted in the shared preferences.
	 */
	private String uuid;
	/**
	 * Stays -1 until the server reports a device id on connect or registration. State rows store
	 * it.
	 */
	private long deviceId = -1;
	private UserSettings userSettings;
	/**
	 * Screen that the foreground and action notifications open, and that decides whether a new
	 * action starts ActionActivity.
	 */
	private Class<?> activityClass = SplashActivity.class;
	/**
	 * Weak, so the service does not keep a closed screen alive. It starts empty, so get() returns
	 * null until a screen registers.
	 */
	private WeakReference<ActivityInterface> callbacks = new WeakReference<ActivityInterface>(null);
	private PowerManager.WakeLock wakeLock;
	/**
	 * Background loop that sends pending rows. storeState and onConnectedToServer call go() on it.
	 */
	private CancelableThread sender;

	/**
	 * Current action, set on assignment or by screens, and used by getActionVehicleState.
	 */
	private long actionExtId = -1;
	/**
	 * These two flags are reported only with the FINISHED state and are cleared by
	 * resetFinalCheckboxes.
	 */
	private boolean suspectedFraud;
	private boolean possibleTotalDamage;

	private LocationManager locationManager;
	/**
	 * Volatile because it is written on the main looper and read by sender and screen threads.
	 */
	private volatile Location actualLocation;
	/**
	 * Reference point for movement detection. The first fix sets it and eraseMoveCoord resets it.
	 */
	private Location moveCoord;
	/**
	 * Zero means the movement broadcast has not been sent since the last eraseMoveCoord. Any other
	 * value blocks further broadcasts.
	 */
	private long speedSentTime;
	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			onNewLocation(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	private String newVersionUrl;
	private boolean newVersion;
	private String portsInfo = "";

	/**
	 * Wall-clock milliseconds, used for file names, row times and log lines.
	 */
	public static long getTime() {
		return System.currentTimeMillis();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ds = new DataSource(this);
		ds.open();
		LOGPATH = getAppPath();
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		// The uuid is created only when none is stored. commit() writes synchronously, so a
		// restart always finds the same uuid.
		uuid = prefs.getString("uuid", "");
		if (uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("uuid", uuid).commit();
		}
		userSettings = ds.getUserSettings();
		// Runs as a foreground service with an ongoing notification that opens the splash screen.
		startForeground(NOTIFICATION_ID, buildNotification(SplashActivity.class,
				getString(R.string.app_name) + " " + getString(R.string.app_running)));
		createClient();
		// The configured send interval is passed as both constructor arguments. Each run sends all
		// pending rows.
		sender = new CancelableThread(ds.getAppSettings().getSendStoredDataInterval(), ds.getAppSettings().getSendStoredDataInterval()) {
			@Override
			public long _run() throws Exception {
				sendStoredDataNotThreaded();
				return getDefaultWaitTo();
			}
		};
		sender.start();
		log("service started, client " + client.getClientID());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky, so the system recreates the service after killing it.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		sender.cancel();
		final AsapSilentClient old = client;
		// Stopping the client may block on the network, so it happens off the main thread with a
		// local copy of the reference.
		new Thread() {
			public void run() {
				old.stopListener();
				old.destroy();
			}
		}.start();
		deactivateLocation();
		releaseWake();
		stopForeground(true);
		// The database closes last, after location, wake lock and foreground state are released.
		ds.close();
		super.onDestroy();
	}

	/** A client for the current uuid and company; the one before it is stopped. */
	private synchronized void createClient() {
		final AsapSilentClient old = client;
		// Before registration there is no company, so the client gets -1.
		long companyId = userSettings != null ? userSettings.getCompanyId() : -1L;
		client = new AsapSilentClient(companyId, uuid);
		client.setHostName(ds.getAppSettings().getHostName());
		client.setListener(this);
		client.startListener();
		// The old client is stopped only after the new one listens, and on its own thread.
		if (old != null) {
			new Thread() {
				public void run() {
					old.stopListener();
					old.destroy();
				}
			}.start();
		}
	}

	// ---- screens, notifications ----

	public void setActivityClass(Class<?> cls) {
		activityClass = cls;
	}

	public void setCallbacks(ActivityInterface cb) {
		callbacks = new WeakReference<ActivityInterface>(cb);
	}

	private NotificationManager notificationManager() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Called before every notification. Creating a channel with an existing id does not add a
		// second channel.
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
		return nm;
	}

	private Notification buildNotification(Class<?> cls, String text) {
		notificationManager();
		Intent intent = new Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one pending intent and
		// updates its target screen.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		return new Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.start).setContentTitle(getString(R.string.app_name))
				.setContentText(text).setContentIntent(pi).setOngoing(true).build();
	}

	public void updateNotification(Class<?> cls, String text) {
		// The same id as startForeground, so the ongoing notification is replaced rather than
		// added.
		notificationManager().notify(NOTIFICATION_ID, buildNotification(cls, text));
	}

	private void notifyAction(String tag, int id, String text) {
		// Opens whatever screen is in front when the notification is built. The id as request code
		// keeps the pending intents of different actions apart.
		Intent intent = new Intent(this, activityClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent pi = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// New-action notifications use a null tag and id 2. Cancel notifications use the cancel
		// tag and the action row id, so each kind can be dismissed on its own.
		notificationManager().notify(tag, id, new Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.action)
				.setContentTitle(getString(R.string.app_name)).setContentText(text).setContentIntent(pi).setAutoCancel(true).build());
	}

	public void dismissNewNotification(int actionDataId) {
		// Cancels the single new-action notification whatever id is passed.
		notificationManager().cancel(NOTIFICATION_ID_NEW_NOTIFICATION);
	}

	public void dismissCancelNotification(int actionDataId) {
		notificationManager().cancel(NOTIFICATION_TAG_CANCEL, actionDataId);
	}

	public synchronized void releaseWake() {
		// Safe to call with no lock or an already released one; the field is cleared either way.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = null;
	}

	private synchronized void acquireWake() {
		releaseWake();
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "asap:action");
		// The lock releases itself after 60000 ms if onActionAcceptTimeout or releaseWake has not
		// done so earlier.
		wakeLock.acquire(60000);
	}

	private void broadcast(Intent intent) {
		intent.setAction(BROADCAST_ACTION);
		// Limits delivery to this app's receivers.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void log(String text) {
		FLOG.info(text);
		// Goes both to the slf4j logger and to the asap log file, prefixed with the local time as
		// year-month-day hours:minutes:seconds.
		appendLine(LogState.LOG_NAME_ASAP, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text);
	}

	private synchronized void appendLine(String fileName, String line) {
		// Synchronized and in append mode, so lines from several threads do not interleave. A
		// write error only reaches logcat.
		try (FileOutputStream out = new FileOutputStream(new File(LOGPATH, fileName), true)) {
			out.write((line + "\n").getBytes());
		} catch (IOException e) {
			Log.e("CommService", "log: " + e);
		}
	}

	// ---- database ----

	public List<ActionData> getActionData() {
		// Pass-throughs to the data source for the screens. Only deleteAllActionData also
		// broadcasts.
		return ds.getActionData();
	}

	public ActionData getActionDataExtId(long actionExtId) {
		return ds.getActionDataExtId(actionExtId);
	}

	public ActionData getActionDataCarExtId(long carExtId) {
		return ds.getActionDataCarExtId(carExtId);
	}

	public ActionData createActionDataFromObject(ActionData actionData) {
		return ds.createActionDataFromObject(actionData);
	}

	public void updateActionData(ActionData actionData) {
		ds.updateActionDataFromObject(actionData);
	}

	public void deleteAllActionData() {
		ds.deleteAllActionData();
		broadcast(new Intent().putExtra("actionListChanged", true));
	}

	public ActionData getHistoryActionDataExtId(long actionExtId) {
		return ds.getHistoryActionDataExtId(actionExtId);
	}

	public List<ActionData> getHistoricalActionData() {
		return ds.getAllHistoryActionData();
	}

	public List<Car> getCars() {
		return ds.getCars();
	}

	public List<Car> getVisibleCars() {
		return ds.getVisibleCars();
	}

	public List<Car> getByExtCar(long carExtId) {
		return ds.getByExtCar(carExtId);
	}

	public List<CarStatus> getCarsStatus() {
		return ds.getCarsStatus();
	}

	public CarStatus getStatusByExtId(long carExtId) {
		return ds.getStatusByExtId(carExtId);
	}

	public void updateCarStateByExtId(long carExtId, int state) {
		ds.updateCarStateByExtId(carExtId, state);
	}

	public void updateCarVisibility(long carExtId, int visibility) {
		ds.updateCarVisibility(carExtId, visibility);
	}

	public int getStoredDataCount() {
		return ds.getStoredDataCount();
	}

	public List<InfoMessage> getUnreadInfoMessages() {
		return ds.getUnreadInfoMessages();
	}

	public void setMessageRead(int messageId) {
		ds.setMessageRead(messageId);
	}

	public AppSettings getAppSettings() {
		return ds.getAppSettings();
	}

	public UserSettings getUserSettings() {
		// Returns the in-memory copy, which onDeviceRegistered replaces, while getUserSettingsDb
		// reads the database again.
		return userSettings;
	}

	public UserSettings getUserSettingsDb() {
		return ds.getUserSettings();
	}

	public List<LogState> getLogStateList() {
		return ds.getLogStates();
	}

	// ---- vehicles ----

	private AsapContext context() {
		AsapContext context = new AsapContext();
		// Adds the partner id only once the device is registered.
		if (userSettings != null) {
			context.addLongParam(AsapParam.PARTNER_ID, userSettings.getCompanyId());
		}
		return context;
	}

	private static boolean ok(AsapResult result) {
		// A null result, meaning the server gave no answer, counts as failure like any other
		// state.
		return result != null && AsapState.success.equals(result.getState());
	}

	private AsapCoord coord(int lat, int lon, int speed, long time) {
		// Coordinates travel as integer microdegrees and speed in km/h.
		AsapCoord coord = new AsapCoord().setLat_1e6(lat).setTimestamp(time).setSpeedKmH(speed);
		coord.setLon_1e6(lon);
		return coord;
	}

	private AsapCoord actualCoord() {
		Location l = actualLocation;
		if (l == null) {
			return null;
		}
		// For example, latitude 50.087451 becomes 50087451, and 10 m/s becomes 36 km/h. Fractions
		// are cut off.
		return coord((int) (l.getLatitude() * 1E6), (int) (l.getLongitude() * 1E6), (int) (l.getSpeed() * 3.6), l.getTime());
	}

	public boolean activateCar(long carExtId, int state) {
		AsapContext context = context();
		context.addLongParam(AsapParam.VEHICLE_ID, carExtId);
		context.addIntParam(AsapParam.ACTION_STATE, state);
		context.setCoord(actualCoord());
		AsapResult result = client.doActivateVehicle(context);
		// A locked vehicle is stored locally as BLOCKED together with the phone number that holds
		// it.
		if (result != null && AsapState.vehicle_locked.equals(result.getState())) {
			ds.updateCarStateByExtIdFromObject(new CarStatus(0, carExtId, CarStatus.BLOCKED,
					result.getStringParam(AsapParam.ASAP_PHONE_NUMBER, "")));
		}
		log("activate vehicle " + carExtId + ": " + (result == null ? null : result.getState()));
		return ok(result);
	}

	private boolean deactivateOnServer(long carExtId) {
		AsapContext context = context();
		context.addLongParam(AsapParam.VEHICLE_ID, carExtId);
		return ok(client.doDeactivateVehicle(context));
	}

	public void deactivateCar(final long carExtId) {
		// The local state changes first, and the server call runs on its own thread with its
		// result ignored, so the screen does not wait.
		ds.updateCarStateByExtId(carExtId, CarStatus.NOT_AVAILABLE);
		ds.deleteStoredDataNotActiveByCarExtId(carExtId);
		new Thread() {
			public void run() {
				deactivateOnServer(carExtId);
			}
		}.start();
	}

	public void deactivateCarsNotInAction(final long carExtId) {
		// The other active cars are read before the database marks them inactive, so the server
		// still learns about each of them.
		final List<CarStatus> others = ds.getActiveCars(carExtId);
		ds.inactivateAllNotInAction(carExtId);
		new Thread() {
			public void run() {
				for (CarStatus cs : others) {
					deactivateOnServer(cs.getExtId());
				}
			}
		}.start();
	}

	public void deactivateAllNotInActionCars() {
		final List<CarStatus> active = ds.getActiveCars();
		// Cars selected in any action stay active. All others are set NOT_AVAILABLE and
		// deactivated on the server.
		List<ActionData> actions = ds.getActionData();
		final List<Long> inAction = new ArrayList<Long>();
		for (ActionData ad : actions) {
			inAction.add(ad.getSelectedCarExtId());
		}
		new Thread() {
			public void run() {
				for (CarStatus cs : active) {
					if (!inAction.contains(cs.getExtId())) {
						ds.updateCarStateByExtId(cs.getExtId(), CarStatus.NOT_AVAILABLE);
						deactivateOnServer(cs.getExtId());
					}
				}
			}
		}.start();
	}

	public void deactivateAllCars() {
		// Synchronous server calls run first, then the local states change, so this must run off
		// the main thread.
		for (CarStatus cs : ds.getActivatedCars()) {
			deactivateOnServer(cs.getExtId());
		}
		ds.inactivateAll();
	}

	public void checkCarList() {
		// A synchronous request. The list is applied only when the server answers with success.
		AsapResult result = client.doListVehicles(context());
		if (ok(result)) {
			syncVehicles(result.getXmlParam(AsapParam.VEHICLE_DETAILS));
		}
	}

	/** The server's vehicle list into car and status_car; the local visibility stays. */
	private synchronized void syncVehicles(Xml vehicles) {
		// Synchronized because both checkCarList and the listener callback onListVehicles call it.
		if (vehicles == null) {
			return;
		}
		List<Long> listed = new ArrayList<Long>();
		boolean unblocked = false;
		for (Xml v : vehicles.list("vehicle")) {
			// A vehicle without extId is stored under -1.
			long extId = v.getAttValue("extId").getLong(-1);
			listed.add(extId);
			Car car = new Car(extId, v.getAtt("desc"), v.getAtt("plate"), v.getAttValue("load").getDouble(0),
					v.getAttValue("arm").getBoolean(false), v.getAttValue("winch").getBoolean(false),
					v.getAttValue("repair").getBoolean(false), v.getAtt("tagId").toLowerCase());
			List<Car> known = ds.getByExtCar(extId);
			// A new car takes the server's visibility, default 1. A known car keeps its row id and
			// local visibility.
			if (known == null || known.isEmpty()) {
				car.setVisibility(v.getAttValue("visibility").getInt(1));
				ds.createCarFromObject(car);
			} else {
				car.setId(known.get(0).getId());
				car.setVisibility(known.get(0).getVisibility());
				ds.updateCar(car);
			}
			// A missing state defaults to NOT_AVAILABLE.
			int state = v.getAttValue("state").getInt(CarStatus.NOT_AVAILABLE);
			CarStatus status = ds.getStatusByExtId(extId);
			// A new car gets the server's state. An existing status changes only to BLOCKED. A car
			// that was blocked locally but is not blocked on the server only raises the unblocked
			// flag.
			if (status == null) {
				ds.createCarStatusFromObject(new CarStatus(0, extId, state, v.getAtt("blockedByPhone")));
			} else if (state == CarStatus.BLOCKED) {
				ds.updateCarStateByExtIdFromObject(new CarStatus(status.getId(), extId, state, v.getAtt("blockedByPhone")));
			} else if (status.getState() == CarStatus.BLOCKED) {
				unblocked = true;
			}
		}
		// Cars the server no longer lists are deleted together with their status rows.
		for (Car car : ds.getCars()) {
			if (!listed.contains(car.getExtId())) {
				ds.deleteCar(car.getExtId());
				ds.deleteCarStatusByExtId(car.getExtId());
			}
		}
		// One broadcast covers all the cars that were unblocked in this pass.
		if (unblocked) {
			ds.unblockedCars();
			broadcast(new Intent().putExtra("unblockedInfo", true));
		}
	}

	// ---- actions ----

	public void setActionExtId(long actionExtId) {
		this.actionExtId = actionExtId;
	}

	public long getActionExtId() {
		return actionExtId;
	}

	public int getActionVehicleState() {
		ActionData ad = ds.getActionDataExtId(actionExtId);
		// When the current action is unknown, the first stored action is used. With no actions at
		// all the state is NOT_AVAILABLE.
		if (ad == null) {
			List<ActionData> actions = ds.getActionData();
			if (actions.isEmpty()) {
				return CarStatus.NOT_AVAILABLE;
			}
			ad = actions.get(0);
		}
		CarStatus cs = ds.getStatusByExtId(ad.getSelectedCarExtId());
		// A selected car without a status row also counts as NOT_AVAILABLE.
		return cs == null ? CarStatus.NOT_AVAILABLE : cs.getState();
	}

	public void resetFinalCheckboxes() {
		suspectedFraud = false;
		possibleTotalDamage = false;
	}

	public void setSuspectedFraud(boolean suspectedFraud) {
		this.suspectedFraud = suspectedFraud;
	}

	public void setPossibleTotalDamage(boolean possibleTotalDamage) {
		this.possibleTotalDamage = possibleTotalDamage;
	}

	public void sendState(int state, long actionExtId, long carExtId) {
		String additional = "";
		if (state == CarStatus.FINISHED) {
			// For example, with only fraud checked this gives
			// suspectedFraud=true;possibleTotalDamage=false.
			additional = "suspectedFraud=" + suspectedFraud + ";possibleTotalDamage=" + possibleTotalDamage;
		}
		storeState(state, actionExtId, carExtId, additional);
	}

	public void sendAtCancelState(int state, long actionExtId, long carExtId, String reason) {
		// The cancel reason travels as the row's additional data.
		storeState(state, actionExtId, carExtId, reason);
	}

	/**
	 * The car's state changes at once; the state is kept as a pending row (its additional data in the
	 * file name, which state rows leave empty) and goes to the server with the next send.
	 */
	private void storeState(int state, long actionExtId, long carExtId, String additional) {
		// PROLONG is sent to the server but leaves the car's local state unchanged.
		if (state != CarStatus.PROLONG) {
			ds.updateCarStateByExtId(carExtId, state);
		}
		// Accepting the action makes it active and copies the action data into history.
		if (state == CarStatus.START_ACTION) {
			ds.activateAction(carExtId);
			ActionData ad = ds.getActionDataExtId(actionExtId);
			if (ad != null) {
				ds.updateHistoryActionDataFromObject(ad);
			}
		}
		if (state == CarStatus.CANCEL) {
			// ended by the crew: no longer listed as an action to continue
			ActionData ad = ds.getActionDataExtId(actionExtId);
			if (ad != null) {
				ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_USER);
				ds.createActionDataFromObject(ad);
			}
		}
		// A local copy of the volatile field, so all four values come from the same fix.
		Location l = actualLocation;
		// Without a fix, latitude and longitude stay 0, and sendStoredState then omits the
		// coordinate.
		int lat = l == null ? 0 : (int) (l.getLatitude() * 1E6);
		int lon = l == null ? 0 : (int) (l.getLongitude() * 1E6);
		int speed = l == null ? 0 : (int) (l.getSpeed() * 3.6);
		// The source is GPS for the gps provider, NETWORK for any other provider and OTHER without
		// a fix.
		int source = l == null ? StoredData.OTHER : LocationManager.GPS_PROVIDER.equals(l.getProvider()) ? StoredData.GPS : StoredData.NETWORK;
		// The path stays empty and the additional data goes in the file-name column, which
		// sendStoredState reads back.
		ds.createStoredData(deviceId, carExtId, actionExtId, getTime(), state, lat, lon, speed, source, "", additional, battery(), 1);
		log("state " + state + " action " + actionExtId + " vehicle " + carExtId);
		appendLine(LogState.LOG_NAME_COORD, getTime() + ";" + state + ";" + lat + ";" + lon + ";" + speed);
		// Asks the sender to push the new row.
		sender.go();
	}

	private int battery() {
		BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
		// Charge in percent, or 0 when there is no battery manager.
		return bm == null ? 0 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
	}

	private AsapResult sendStoredState(StoredData sd) {
		AsapContext context = context();
		context.addLongParam(AsapParam.ACTION_ID, sd.getActionExtId());
		context.addLongParam(AsapParam.VEHICLE_ID, sd.getCarExtId());
		context.addIntParam(AsapParam.ACTION_STATE, sd.getState());
		if (sd.getLat() != 0 || sd.getLon() != 0) {
			context.setCoord(coord(sd.getLat(), sd.getLon(), sd.getSpeed(), sd.getTime()));
		}
		// Any non-empty file name of a state row is its additional data.
		if (sd.getFileName() != null && sd.getFileName().length() > 0) {
			context.addStringParam(AsapParam.ADDITIONAL_STATE_DATA, sd.getFileName());
		}
		// The stored state chooses the server call. States without a case of their own go as a
		// plain vehicle state.
		switch (sd.getState()) {
			case CarStatus.START_ACTION:
				return client.doAcceptAction(context);
			case CarStatus.FINISHED:
				return client.doFinishAction(context);
			case CarStatus.CANCEL:
				ActionData history = ds.getHistoryActionDataExtId(sd.getActionExtId());
				// A cancel is sent as a cancel when history records the action as active.
				// Otherwise it is sent as a reject.
				if (history != null && history.getActionState() == ActionData.ACTION_STATE_ACTIVE) {
					return client.doCancelAction(context);
				}
				return client.doRejectAction(context);
			default:
				return client.doVehicleState(context);
		}
	}

	private static byte[] readFile(File file) throws IOException {
		// Reads the whole file into memory. readFully fails if the file is shorter than its
		// reported length.
		byte[] bytes = new byte[(int) file.length()];
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		return bytes;
	}

	private AsapResult sendStoredPicture(StoredData sd) throws IOException {
		byte[] bytes = readFile(new File(sd.getFilePath()));
		AsapContext context = context();
		context.addLongParam(AsapParam.ACTION_ID, sd.getActionExtId());
		context.addLongParam(AsapParam.VEHICLE_ID, sd.getCarExtId());
		context.addStringParam(AsapParam.Documentation_contentType, "image/jpeg");
		context.addStringParam(AsapParam.Documentation_contentName, sd.getFileName());
		// For picture rows the state field holds the photo type, which picks the title. Any type
		// other than service or extra is titled as incident.
		context.addStringParam(AsapParam.Documentation_contentTitle, sd.getState() == Picture.PICTURE_TYPE_SERVICE
				? Picture.PICTURE_TYPE_SERVICE_NAME : sd.getState() == Picture.PICTURE_TYPE_EXTRA ? Picture.PICTURE_TYPE_EXTRA_NAME
				: Picture.PICTURE_TYPE_INCIDENT_NAME);
		context.addStringParam(AsapParam.Documentation_contentDesc, "");
		// The creation time is the row time, which the photo screen sets to the file's
		// last-modified time.
		context.addLongParam(AsapParam.Documentation_createTime, sd.getTime());
		context.addBytesParam(AsapParam.Documentation_contentBytes, bytes);
		return client.doDocumentation(context);
	}

	/** Sends the pending rows in their order, stops at the first the server does not take; returns what is left. */
	public synchronized int sendStoredDataNotThreaded() {
		// Status rows go first and in order. A row is deleted only after success. The first
		// failure returns at once, leaving that row and all later rows for the next run.
		for (StoredData sd : ds.getStoredStatusData()) {
			if (!ok(sendStoredState(sd))) {
				return ds.getStoredDataCount();
			}
			// Synchronized, so the sender thread and a screen's thread never send the same row
			// twice.
			ds.deleteStoredDataById(sd.getStoredDataId());
		}
		// Pictures follow only after every status row has gone. A refused picture stops the loop.
		for (StoredData sd : ds.getStoredPictureData()) {
			try {
				if (!ok(sendStoredPicture(sd))) {
					break;
				}
			} catch (IOException e) {
				// An unreadable picture is still deleted and marked sent below, so it is not tried
				// again.
				log("picture " + sd.getFileName() + " not readable: " + e);
			}
			ds.deleteStoredDataById(sd.getStoredDataId());
			ds.setPictureSent(sd.getFilePath());
		}
		return ds.getStoredDataCount();
	}

	// ---- location ----

	public void initGooglePlayLocation() {
		// Does nothing while updates are active. deactivateLocation clears the manager so updates
		// can start again.
		if (locationManager != null) {
			return;
		}
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		long interval = ds.getAppSettings().getGpsTimeInterval();
		float distance = ds.getAppSettings().getGpsDistanceInterval();
		// GPS is asked first, so its last known fix is preferred as the starting location.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (locationManager.getAllProviders().contains(provider)) {
					// Updates are delivered on the main looper at the configured time and distance
					// intervals.
					locationManager.requestLocationUpdates(provider, interval, distance, locationListener, Looper.getMainLooper());
					Location last = locationManager.getLastKnownLocation(provider);
					if (last != null && actualLocation == null) {
						actualLocation = last;
					}
				}
			} catch (SecurityException e) {
				// A missing location permission is logged for each provider, and the other
				// provider is still tried.
				log("no location permission: " + e);
			}
		}
	}

	private void onNewLocation(Location location) {
		actualLocation = location;
		// Every fix is appended to the coordinate log.
		appendLine(LogState.LOG_NAME_COORD, location.getTime() + ";" + location.getProvider() + ";" + location.getLatitude() + ";"
				+ location.getLongitude() + ";" + location.getSpeed());
		// The first fix becomes the reference point.
		if (moveCoord == null) {
			moveCoord = location;
		} else if (speedSentTime == 0 && ds.getActionData().size() > 0
				&& location.distanceTo(moveCoord) > ds.getAppSettings().getMaxMeterMove()) {
			// The broadcast goes once per reset, when an action exists and the vehicle is farther
			// than the limit from the reference. For example, with a 200 m limit, a fix 250 m away
			// sends "speed".
			speedSentTime = getTime();
			broadcast(new Intent().putExtra("speed", true));
		}
	}

	public void eraseMoveCoord() {
		// Starts a new reference at the current fix and allows the next movement broadcast.
		moveCoord = actualLocation;
		speedSentTime = 0;
	}

	public long getSpeedSentTime() {
		return speedSentTime;
	}

	public boolean isGpsActive() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean active = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!active) {
			// As a side effect, opens the location settings when GPS is off. A new task is needed
			// to start a screen from a service.
			startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		return active;
	}

	public Location getActualLocation() {
		return actualLocation;
	}

	public void deactivateLocation() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
	}

	// ---- connection and diagnostics ----

	private NetworkInfo networkInfo() {
		return ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	private TelephonyManager telephony() {
		return (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	}

	/** Network and the server's listener connection; says so to the screens. */
	public boolean isOnline() {
		NetworkInfo info = networkInfo();
		// Online needs both a connected network and the client's listener connection.
		boolean online = info != null && info.isConnected() && client.isListenerConnected();
		// Every call tells the screens the result, with 1 for offline and 0 for online.
		broadcast(new Intent().putExtra("offline", online ? 0 : 1));
		return online;
	}

	public boolean isOnlineCheck() {
		// A full round trip to the server, unlike isOnline.
		return ok(client.doPing(new AsapContext()));
	}

	public boolean isRoaming() {
		return telephony().isNetworkRoaming();
	}

	public boolean isRoamingOn() {
		return isRoaming();
	}

	public String connectionType() {
		NetworkInfo info = networkInfo();
		return info == null ? "none" : info.getTypeName();
	}

	public String connectionSubtype() {
		NetworkInfo info = networkInfo();
		return info == null ? "none" : info.getSubtypeName();
	}

	public String cellCountry() {
		return telephony().getNetworkCountryIso();
	}

	public String cellOperatorName() {
		return telephony().getNetworkOperatorName();
	}

	public void portsCheck() {
		final String host = client.getHostName();
		// Checks the push port and the listener port of the current host.
		final int[] ports = { client.getPushPort(), client.getListenerPort() };
		new Thread() {
			public void run() {
				StringBuilder info = new StringBuilder();
				for (int port : ports) {
					Socket socket = new Socket();
					try {
						// Each port gets 5 s to connect. The text is published only after both
						// ports are checked, so getPortsInfo shows nothing from this run until
						// then.
						socket.connect(new InetSocketAddress(host, port), 5000);
						info.append("\nPort ").append(port).append(": open");
					} catch (IOException e) {
						info.append("\nPort ").append(port).append(": closed");
					} finally {
						try {
							socket.close();
						} catch (IOException e) {
						}
					}
				}
				portsInfo = info.toString();
			}
		}.start();
	}

	public String getPortsInfo() {
		return "\nServer: " + client.getHostName() + portsInfo + "\nListener connected: " + client.isListenerConnected()
				+ "\nLast server data: " + new Date(client.getLastListenerDataTime());
	}

	public String getConfigurationText() {
		AppSettings as = ds.getAppSettings();
		return "\nHost: " + as.getHostName() + "\nDocument site: " + as.getDocumentSite() + "\nRegistration number: "
				+ as.getRegistrationPhoneNumber() + "\nAssistance numbers: " + as.getGaPhoneNumber() + "\nLog level: " + as.getLogLevel();
	}

	public String getRegistrationData() {
		UserSettings us = userSettings;
		return "\nClient id: " + client.getClientID() + "\nDevice id: " + deviceId + (us == null ? "\nNot registered"
				: "\nPhone: " + us.getPhone() + "\nCompany: " + us.getCompany() + " (" + us.getCompanyId() + ")\nDevice type: "
				+ us.getAsapDevice() + "\nRegistered: " + new Date(us.getRegistered()));
	}

	public boolean checkAllowedPhoneNumber(String phone, long companyId) {
		AsapContext context = new AsapContext();
		context.addStringParam(AsapParam.ASAP_PHONE_NUMBER, phone);
		context.addLongParam(AsapParam.PARTNER_ID, companyId);
		AsapResult result = client.doCheckPhoneNumber(context);
		if (!ok(result)) {
			// Without a successful answer the number counts as allowed. With an answer, a missing
			// flag counts as not allowed.
			return true;
		}
		return result.getBooleanParam(AsapParam.ASAP_ALLOWED, false);
	}

	// ---- registration ----

	public void setClientId(String uuid) {
		// A new client is built only for a non-empty uuid that differs from the current one.
		if (uuid != null && uuid.length() > 0 && !uuid.equals(this.uuid)) {
			this.uuid = uuid;
			createClient();
		}
	}

	/**
	 * Sends the SMS "ASAP <chip hex> <uuid>" to the configured registration number.
	 */
	public void sendRegistrationSms(long unused, String nfcHex) {
		SmsManager.getDefault().sendTextMessage(ds.getAppSettings().getRegistrationPhoneNumber(), null,
				"ASAP " + nfcHex + " " + uuid, null, null);
		log("registration sms sent for chip " + nfcHex);
	}

	public boolean sendManualRegistration(String nfcHex, String phone) {
		AsapContext context = new AsapContext();
		// Registration by custom command: the chip id and phone number go to the server directly
		// instead of by SMS.
		context.addStringParam(AsapParam.ASAP_COMMAND, "register");
		context.addStringParam(AsapParam.VEHICLE_NFC_ID, nfcHex);
		context.addStringParam(AsapParam.ASAP_PHONE_NUMBER, phone);
		return ok(client.doCustomCommand(context));
	}

	public String getRegistrationPhoneAssistent() {
		return ds.getAppSettings().getRegistrationPhoneNumber();
	}

	public void addShortcut() {
		ShortcutManager sm = (ShortcutManager) getSystemService(SHORTCUT_SERVICE);
		// Only asks for a pinned shortcut when the launcher supports it.
		if (sm != null && sm.isRequestPinShortcutSupported()) {
			Intent intent = new Intent(this, SplashActivity.class).setAction(Intent.ACTION_MAIN);
			sm.requestPinShortcut(new ShortcutInfo.Builder(this, "asap").setShortLabel(getString(R.string.app_name))
					.setIcon(Icon.createWithResource(this, R.drawable.start)).setIntent(intent).build(), null);
		}
	}

	public void deactivateDevice() {
		client.stopListener();
		client.destroy();
	}

	// ---- update ----

	public boolean doCheckUpdate() {
		AsapContext context = new AsapContext();
		try {
			// Returns false only when the app's own version cannot be read.
			context.addStringParam(AsapParam.ASAP_VER, getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
			return false;
		}
		AsapResult result = client.doCheckAppVersion(context);
		// Without success the previous URL stays. The method returns true whatever the server
		// answered.
		if (ok(result)) {
			newVersionUrl = result.getStringParam(AsapParam.ASAP_NEW_VERSION, null);
		}
		return true;
	}

	public String getNewVersionUrl() {
		return newVersionUrl;
	}

	public void setNewVersion(boolean newVersion) {
		this.newVersion = newVersion;
	}

	private String userInfo(int part) {
		try {
			String userInfo = new URL(newVersionUrl).getUserInfo();
			// The limit 2 keeps any further colons in the password. For example, user info u:p:q
			// gives u and p:q, while user info without a colon gives null for the password through
			// the caught exception.
			return userInfo == null ? null : userInfo.split(":", 2)[part];
		} catch (Exception e) {
			return null;
		}
	}

	public String getUrlUser() {
		return userInfo(0);
	}

	public String getUrlPasswd() {
		return userInfo(1);
	}

	public String getAppPath() {
		// Uses app-specific external storage when available, else internal storage. Logs and
		// photos live here.
		return getExternalFilesDir(null) != null ? getExternalFilesDir(null).getAbsolutePath() : getFilesDir().getAbsolutePath();
	}

	// ---- events of the server ----

	@Override
	public void onConnectedToServer(AsapResult asapResult, boolean success, Long deviceId) {
		if (success) {
			// A successful connect without a device id leaves -1. A successful connect also pushes
			// pending data right away.
			this.deviceId = deviceId == null ? -1 : deviceId;
			sender.go();
		}
		log("connected to server: " + success + ", device " + deviceId);
		broadcast(new Intent().putExtra("offline", success ? 0 : 1));
	}

	@Override
	public void onDeviceRegistered(AsapContext c) {
		Xml config = c.getXmlParam(AsapParam.DEVICE_CONFIG);
		// A missing config becomes Xml.EMPTY, so the company fields get their defaults instead of
		// failing.
		Xml company = config == null ? Xml.EMPTY : config;
		long now = getTime();
		// The version stays empty when the package information cannot be read.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		userSettings = ds.createUserSettings(uuid, "", c.getStringParam(AsapParam.ASAP_PHONE_NUMBER, ""), "",
				c.getLongParam(AsapParam.PARTNER_ID, -1), company.getAtt("name"), now, now, version,
				company.getAttValue("ic").getInt(0), company.getAttValue("depoLat").getInt(0), company.getAttValue("depoLon").getInt(0),
				c.getStringParam(AsapParam.DEVICE_TYPE, ""));
		deviceId = c.getLongParam(AsapParam.DEVICE_ID, -1);
		// Mirrors the registration into the shared preferences.
		getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putString("company", userSettings.getCompany())
				.putLong("companyId", userSettings.getCompanyId()).putLong("created", now).putInt("depoLat", userSettings.getDepoLat())
				.putInt("depoLon", userSettings.getDepoLon()).putInt("ic", userSettings.getIc()).putString("phone", userSettings.getPhone())
				.putLong("registered", now).putString("simId", uuid).putString("version", version)
				.putString("asapDevice", userSettings.getAsapDevice()).commit();
		log("registered as " + userSettings.getPhone() + " of company " + userSettings.getCompanyId());
		// The client is rebuilt so that it carries the company id just registered.
		createClient();
		broadcast(new Intent().putExtra("registered", true));
	}

	@Override
	public void onListVehicles(AsapContext c) {
		syncVehicles(c.getXmlParam(AsapParam.VEHICLE_DETAILS));
		broadcast(new Intent().putExtra("listUpdated", true));
	}

	@Override
	public void onActionAssignedByServer(AsapContext c) {
		long actionExtId = c.getLongParam(AsapParam.ACTION_ID, -1);
		long carExtId = c.getLongParam(AsapParam.VEHICLE_ID, -1);
		Xml a = c.getXmlParam(AsapParam.ACTION_DETAILS);
		// Every new action starts as waiting, with its pictures-required flags taken from the
		// server.
		ActionData ad = new ActionData(actionExtId, carExtId, a.getAttValue("operationType").getInt(0), a.getAtt("clientName"),
				a.getAtt("phone"), a.getAtt("plate"), a.getAtt("carDesc"), a.getAttValue("carWeight").getInt(0),
				a.getAttValue("carType").getInt(0), a.getAttValue("carState").getInt(0), a.getAttValue("carPosition").getInt(0),
				a.getAtt("incidentDesc"), a.getAtt("serviceAddress"), a.getAttValue("serviceLat").getInt(0),
				a.getAttValue("serviceLon").getInt(0), a.getAttValue("distanceToService").getDouble(0), a.getAtt("targetAddress"),
				a.getAttValue("targetLat").getInt(0), a.getAttValue("targetLon").getInt(0), a.getAttValue("distanceToTarget").getDouble(0),
				a.getAttValue("routeLength").getDouble(0), ActionData.ACTION_STATE_WAITING, a.getAttValue("targetPicturesRequired").getBoolean(false),
				a.getAttValue("servicePicturesRequired").getBoolean(false));
		ad.setDetails(a.getAtt("validFrom"), a.getAtt("validTo"), a.getAtt("firstName"), a.getAtt("surname"), a.getAtt("productCode"),
				a.getAtt("description"), a.getAtt("contractNumber"), a.getAtt("customTextDataList"), a.getAtt("ownerName"),
				a.getAttValue("vipClient").getBoolean(false));
		// The stored row, with its database id, is also copied into history.
		ActionData stored = ds.createActionDataFromObject(ad);
		ds.createHistoryActionDataFromObject(stored);
		// The car waits for the crew to accept.
		ds.updateCarStateByExtId(carExtId, CarStatus.WAIT_FOR_CONFIRMATION);
		this.actionExtId = actionExtId;
		log("action " + actionExtId + " assigned to vehicle " + carExtId);
		// Keeps the CPU awake for up to 60 s while the new action is offered.
		acquireWake();
		notifyAction(null, NOTIFICATION_ID_NEW_NOTIFICATION, getString(R.string.new_action));
		broadcast(new Intent().putExtra("actionCreateByServer", true).putExtra("actionExtId", actionExtId).putExtra("carExtId", carExtId));
		broadcast(new Intent().putExtra("actionListChanged", true));
		// ActionActivity is opened unless the main, activation, history or vehicle-list screen is
		// in front, and it replaces the screens above it in the stack.
		if (activityClass != MainActivity.class && activityClass != ActivateCarActivity.class && activityClass != HistoryActivity.class
				&& activityClass != ShowVehiclesActivity.class) {
			startActivity(new Intent(this, ActionActivity.class).putExtra("extId", carExtId).putExtra("start", true)
					.putExtra("sourceActivity", "CommService").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	@Override
	public void onActionAcceptTimeout(AsapContext c) {
		long actionExtId = c.getLongParam(AsapParam.ACTION_ID, -1);
		long carExtId = c.getLongParam(AsapParam.VEHICLE_ID, -1);
		log("accept timeout of action " + actionExtId);
		// Only notifications, the wake lock and screens are affected here. No stored data changes.
		dismissNewNotification(0);
		releaseWake();
		broadcast(new Intent().putExtra("canceledByTimeout", true).putExtra("actionExtId", actionExtId).putExtra("carExtId", carExtId));
	}

	@Override
	public void onServiceMessage(AsapContext c) {
		String message = c.getStringParam(AsapParam.ServiceMessage_operatorMessage, null);
		String update = c.getStringParam(AsapParam.ServiceMessage_appUpdateAvailable, null);
		// An operator message is stored for the screens to show as unread.
		if (message != null) {
			ds.createInfoMessage(message);
			broadcast(new Intent().putExtra("listUpdated", true));
		}
		// An offered update remembers its URL and tells the screens.
		if (update != null) {
			newVersionUrl = update;
			newVersion = true;
			broadcast(new Intent().putExtra("new_version", true));
		}
	}

	@Override
	public void onCustomCommand(AsapContext c) {
		long actionExtId = c.getLongParam(AsapParam.ACTION_ID, -1);
		long carExtId = c.getLongParam(AsapParam.VEHICLE_ID, -1);
		log("custom command " + c.getParams());
		// One command can carry several flags. Each is checked in turn and handled independently.
		if (c.getBooleanParam(AsapParam.ASAP_CANCELED, false)) {
			ActionData ad = ds.getActionDataExtId(actionExtId);
			if (ad != null) {
				notifyAction(NOTIFICATION_TAG_CANCEL, ad.getId(), getString(R.string.cancel_action));
			}
			// the action's screen shows the cancel itself; a screen over it closes with "canceled" first;
			// without it, the other screens keep the books
			ActivityInterface cb = callbacks.get();
			// The registered callbacks object is cast to an Activity, so only an Activity may be
			// registered.
			if (cb != null && !((android.app.Activity) cb).isDestroyed()) {
				if (activityClass == ActionActivity.class) {
					cb.doCancelAction(actionExtId);
				} else {
					broadcast(new Intent().putExtra("actionCanceled", true).putExtra("carExtId", carExtId));
				}
			} else {
				broadcast(new Intent().putExtra("carCanceledByServer", true).putExtra("actionExtId", actionExtId).putExtra("carExtId", carExtId));
			}
		}
		if (c.getBooleanParam(AsapParam.ASAP_SHUTDOWN, false)) {
			broadcast(new Intent().putExtra("absoluteEnd", true));
		}
		// The new operation type is saved before the screens hear of it.
		if (c.getParams().containsKey(AsapParam.ASAP_SWITCH_ACTION_TYPE)) {
			int type = c.getIntParam(AsapParam.ASAP_SWITCH_ACTION_TYPE, 0);
			ActionData ad = ds.getActionDataExtId(actionExtId);
			if (ad != null) {
				ad.setOperationType(type);
				ds.createActionDataFromObject(ad);
			}
			broadcast(new Intent().putExtra("switch_operation", true).putExtra("actionType", type).putExtra("actionExtId", actionExtId)
					.putExtra("carExtId", carExtId));
		}
		if (c.getParams().containsKey(AsapParam.ASAP_ACTION_ASSIGN_EXPIRES)) {
			// Carries the new acceptance deadline to the screens.
			broadcast(new Intent().putExtra("newTimeout", c.getLongParam(AsapParam.ASAP_ACTION_ASSIGN_EXPIRES, 0)));
		}
		if (c.getBooleanParam(AsapParam.ASAP_DELETE_LOG, false)) {
			// Deletes the log files listed in the database.
			for (LogState ls : ds.getLogStates()) {
				new File(LOGPATH, ls.getFileName()).delete();
			}
		}
		if (c.getBooleanParam(AsapParam.ASAP_FLUSH_LOG, false)) {
			// Uploading logs uses the network, so it runs on its own thread.
			new Thread() {
				public void run() {
					sendLogs();
				}
			}.start();
		}
	}

	private void sendLogs() {
		// Each log is read whole and sent. An unreadable file counts as not sent, and the outcome
		// is recorded with the current time.
		for (LogState ls : ds.getLogStates()) {
			File file = new File(LOGPATH, ls.getFileName());
			boolean sent = false;
			try {
				byte[] bytes = readFile(file);
				AsapContext context = context();
				context.addStringParam(AsapParam.Information_contentType, "text/plain");
				context.addStringParam(AsapParam.Information_contentName, ls.getFileName());
				context.addStringParam(AsapParam.Information_contentTitle, ls.getLogTitle());
				context.addStringParam(AsapParam.Information_contentDesc, "");
				context.addLongParam(AsapParam.Information_createTime, getTime());
				context.addBytesParam(AsapParam.Information_contentBytes, bytes);
				sent = ok(client.doInformation(context));
			} catch (IOException e) {
				log("log " + ls.getFileName() + " not readable: " + e);
			}
			if (sent) {
				ds.setLogSent(ls.getLogType(), getTime());
			} else {
				ds.setLogNotSent(ls.getLogType(), getTime());
			}
		}
	}

	@Override
	public void onUnknownCommand(AsapContext c) {
		// Unknown commands are only logged.
		log("unknown command " + c);
	}

	/**
	 * Pings need no handling here.
	 */
	@Override
	public void onPing(AsapContext c) {
	}
}
