package cz.sytanor.android.asap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import cz.sytanor.android.asap.db.AppSettings;
import cz.sytanor.android.asap.db.DataSource;
import cz.sytanor.android.asap.service.CommService;
import cz.sytanor.android.asap.service.LocalBinder;
import cz.sytanor.asap.stub.DispatchServer;

/** Plays the phone and Android's part for the tests: the service, the stand-in server on this machine, the broadcasts. */
public class Phone {
	public static final String OWN_NUMBER = "+420777000111";
	public static final String CHIP = "04a1b2c3d4";

	public final Application app = RuntimeEnvironment.getApplication();
	public final DispatchServer server = new DispatchServer(new File("stubs/dispatch-data.xml"), 10071, 10072, 10080);
	public final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
	public ServiceController<CommService> serviceController;
	public CommService service;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	public Phone() throws Exception {
		this(true);
	}

	/** With startServer false the stand-in is started only when nothing listens on its ports yet (a run's own). */
	public Phone(boolean startServer) throws Exception {
		// a new process: FileProvider's roots are read again for this test's folders
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
		// The port check uses the first port given to the server; when it is taken, this Phone
		// neither starts nor stops the server.
		if (startServer || portFree(10071)) {
			server.start();
			serverStarted = true;
		}
		DataSource ds = new DataSource(app);
		ds.open();
		AppSettings settings = ds.getAppSettings();
		settings.setHostName("127.0.0.1");
		settings.setDocumentSite("http://127.0.0.1:10080/asap-server-web/");
		// The settings are stored before launch, so the service connects to this machine from its
		// first start.
		ds.createAppSettingsFromObject(settings);
		app.registerReceiver(receiver, new IntentFilter(CommService.BROADCAST_ACTION));
		// as on Android, unbindService does not call onServiceDisconnected (the screens rebind there)
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// bindService without BIND_AUTO_CREATE connects once the app has started the service
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommService.class), new LocalBinder<CommService>(null) {
			@Override
			public CommService getService() {
				// Until the app has started the service, bind gets null and nothing is created.
				if (service == null && shadowOf(app).peekNextStartedService() != null) {
					startService();
				}
				return service;
			}
		});
		// a mail app that takes the diagnostics
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("application/zip");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);
		// the speaker: every sound plays for 13 s, so the new-action sound, stopped after 12 s, never loops
		// (Robolectric's player doubles its pending events at each loop)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(13000, 0));

		// Phone state set before launch: SIM ready, automatic time on, mock locations off, GPS on.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	// ---- the activities the app starts, as a stack ----

	private static class Started {
		final ActivityController<? extends Activity> controller;
		final int requestCode;
		final Intent intent;

		Started(ActivityController<? extends Activity> controller, int requestCode, Intent intent) {
			this.controller = controller;
			this.requestCode = requestCode;
			this.intent = intent;
		}
	}

	/**
	 * The head of the deque is the screen in front; push and pop work at the head.
	 */
	private final Deque<Started> stack = new ArrayDeque<Started>();
	/** Intents the app handed to other apps (calls, SMS, mail, browser, settings, camera). */
	public final List<Intent> external = new ArrayList<Intent>();
	/** What the camera writes for the next photo. */
	public byte[] cameraPicture = picture();
	/**
	 * When false, the camera intent is recorded but never answered, leaving the screen waiting.
	 */
	public boolean answerCamera = true;

	/** The screens on the stack, the one in front first. */
	public List<String> screens() {
		List<String> names = new ArrayList<String>();
		for (Started started : stack) {
			names.add(started.controller.get().getClass().getSimpleName());
		}
		return names;
	}

	/**
	 * A real 64x48 JPEG built in memory, so anything that decodes the photo gets a valid file.
	 */
	private static byte[] picture() {
		try {
			java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(image, "jpg", out);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity front() {
		// Null when no screen is on the stack.
		return stack.isEmpty() ? null : stack.peek().controller.get();
	}

	/** Opens a screen as its starter would, and lets the phone run. */
	public <T extends Activity> T open(Intent intent) throws Exception {
		push(intent, -1);
		settle();
		return null;
	}

	/** Whether the phone has NFC, and whether it is switched on. */
	public boolean nfc = true, nfcOn = true;

	public void launch() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
		if (nfc) {
			shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfcOn);
		}
		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class));
	}

	@SuppressWarnings("unchecked")
	private void push(Intent intent, int requestCode) throws Exception {
		if (!stack.isEmpty()) {
			// The screen below is paused and stopped before the new one is built, in Android's
			// order.
			stack.peek().controller.pause().stop();
		}
		// The intent must name a component of the app; the class is loaded from its name.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		stack.push(new Started(Robolectric.buildActivity(cls, intent).setup(), requestCode, intent));
	}

	/** The screen in front is destroyed and made anew, as after a rotation. */
	@SuppressWarnings("unchecked")
	public void recreate() throws Exception {
		Started top = stack.pop();
		// The request code and intent are kept, so a result still reaches the screen below.
		stack.push(new Started(((ActivityController<Activity>) top.controller).recreate(), top.requestCode, top.intent));
		settle();
	}

	/** Runs the looper for a moment and follows what the app did: started screens, services, finished screens. */
	public void settle() throws Exception {
		// At most 50 rounds of 100 ms, so one settle moves the clock by 5 s at most.
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (!step()) {
				// The pause gives the network threads time to post work; settle returns only when
				// two checks in a row find nothing.
				Thread.sleep(20);
				if (!step()) {
					return;
				}
			}
		}
	}

	/**
	 * Handles one change per call and returns true, so settle looks again from the top after each
	 * change.
	 */
	private boolean step() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		if (service != null) {
			if (this.service == null) {
				startService();
			}
			return true;
		}
		Intent stopped = shadowOf(app).getNextStoppedService();
		if (stopped != null && serviceController != null) {
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
			serviceController.destroy();
			serviceController = null;
			this.service = null;
			return true;
		}
		Activity front = front();
		// Robolectric logs every start twice: with its request code, and plain
		ShadowActivity.IntentForResult started = front == null ? null : shadowOf(front).getNextStartedActivityForResult();
		if (started != null) {
			shadowOf(app).getNextStartedActivity();
			Intent intent = started.intent;
			int requestCode = started.requestCode;
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
				// A second start of the splash screen is ignored while a screen is already on the
				// stack.
				if (!SplashActivity.class.getName().equals(intent.getComponent().getClassName()) || stack.isEmpty()) {
					push(intent, requestCode);
				}
			} else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
				external.add(intent);
				if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) && answerCamera) {
					// The photo goes where the app asked the camera to write it.
					Uri uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
					OutputStream out = app.getContentResolver().openOutputStream(uri);
					out.write(cameraPicture);
					out.close();
					answer(intent, Activity.RESULT_OK);
				}
			}
			return true;
		}
		for (Started below : new ArrayList<Started>(stack)) {
			// A finishing screen below the front one goes away without a result.
			if (below.controller.get() != front && below.controller.get().isFinishing()) {
				stack.remove(below);
				below.controller.destroy();
				return true;
			}
		}
		if (front != null && front.isFinishing()) {
			Started done = stack.pop();
			// The result is read before destroy.
			int code = shadowOf(front).getResultCode();
			Intent data = shadowOf(front).getResultIntent();
			done.controller.pause().stop().destroy();
			if (!stack.isEmpty()) {
				stack.peek().controller.restart().resume();
				// Screens pushed by open carry -1, so they never deliver a result.
				if (done.requestCode >= 0) {
					shadowOf(front()).receiveResult(done.intent, code, data);
				}
			}
			return true;
		}
		return false;
	}

	/** Another app's screen (camera, mail) returns to the screen in front, which was stopped meanwhile. */
	public void answer(Intent intent, int resultCode) throws Exception {
		ActivityController<? extends Activity> controller = stack.peek().controller;
		controller.pause().stop();
		// The result arrives between stop and restart, as on Android; the data intent is always
		// empty.
		shadowOf(controller.get()).receiveResult(intent, resultCode, new Intent());
		controller.restart().resume();
		settle();
	}

	/** The screen is switched off and on: the screen in front stops and comes back. */
	public void offAndOn() throws Exception {
		stack.peek().controller.pause().stop().restart().resume();
		settle();
	}

	/** Lets time pass on the phone's clock (timers) while the network threads work for real. */
	public void pass(long millis) throws Exception {
		// For example, pass(1100) moves by 200 ms six times, 1200 ms in all, plus whatever each
		// settle idles.
		long step = Math.max(200, millis / 50);
		for (long t = 0; t < millis; t += step) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			Thread.sleep(10);
			settle();
		}
	}

	/** Waits, with the phone running, until the screen in front is of that class. */
	public <T extends Activity> T awaitScreen(final Class<T> cls) throws Exception {
		// Real time, not the phone's clock; fail throws, so the null return is never reached.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			settle();
			if (cls.isInstance(front())) {
				return cls.cast(front());
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(30);
		}
		fail("timed out waiting for " + cls.getSimpleName() + ", in front: " + front());
		return null;
	}

	// ---- the user's hands ----

	public View view(int id) {
		// A showing dialog that has the view wins over the screen behind it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
			return dialog.findViewById(id);
		}
		return front().findViewById(id);
	}

	public void tap(int id) throws Exception {
		// a person takes a moment between taps (the screens ignore taps within a second)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		View v = view(id);
		// Fails the test rather than clicking a view the user could not reach.
		if (v == null || !v.isShown() || !v.isEnabled()) {
			fail("no view " + app.getResources().getResourceEntryName(id) + " to tap on " + front());
		}
		v.performClick();
		settle();
	}

	public String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	public boolean shown(int id) {
		View v = view(id);
		return v != null && v.isShown();
	}

	public void tapDialogButton(int which) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		settle();
	}

	public Intent lastExternal() {
		return external.isEmpty() ? null : external.get(external.size() - 1);
	}

	/** The text of the latest toast (the app's toasts show their own layout). */
	public String toast() {
		android.widget.Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		// Falls back to the plain toast text when the toast has no view with that id.
		if (toast.getView() != null && toast.getView().findViewById(R.id.text) != null) {
			return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** Answers the system's permission dialog for everything the screen in front asked for. */
	public void answerPermissions(boolean grant) throws Exception {
		Activity front = front();
		ShadowActivity.PermissionsRequest request = shadowOf(front).getLastRequestedPermission();
		// One result per permission asked for, all granted or all denied.
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		if (grant) {
			// The app's permission state changes before the callback, so checks made in it see the
			// answer.
			shadowOf(app).grantPermissions(request.requestedPermissions);
		} else {
			shadowOf(app).denyPermissions(request.requestedPermissions);
		}
		// Pause and resume around the callback, as the system's dialog covers the screen.
		stack.peek().controller.pause();
		front.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		stack.peek().controller.resume();
		settle();
	}

	private long lastNfc;

	/** Holds a tag with that chip id to the phone: the screen in front gets it by foreground dispatch. */
	@SuppressWarnings("unchecked")
	public void tapNfc(String chipHex) throws Exception {
		// the screens take one read of a chip in three seconds
		Thread.sleep(Math.max(0, lastNfc + 3100 - System.currentTimeMillis()));
		if (front() instanceof SettingsActivity) {
			// the registration screen reads the known chips from the server in the background first
			java.lang.reflect.Field chips = SettingsActivity.class.getDeclaredField("nfcChips");
			chips.setAccessible(true);
			await("init data", () -> !"".equals(chips.get(front())));
		}
		lastNfc = System.currentTimeMillis();
		// Two hex digits per byte: "0a1b" gives the bytes 0x0a and 0x1b.
		byte[] id = new byte[chipHex.length() / 2];
		for (int i = 0; i < id.length; i++) {
			id[i] = (byte) Integer.parseInt(chipHex.substring(2 * i, 2 * i + 2), 16);
		}
		// The tag lists no technologies; the screens read only its id.
		Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0L);
		// Aimed at the front screen's own class and delivered through newIntent, as foreground
		// dispatch does.
		Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id)
				.setClass(app, front().getClass());
		((ActivityController<Activity>) stack.peek().controller).newIntent(intent);
		settle();
	}

	/** A location fix from the GPS. */
	public void locate(double lat, double lon, float speed) throws Exception {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		// The current time on both clocks, so the fix is not older than the app expects.
		l.setTime(System.currentTimeMillis());
		l.setAccuracy(5);
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		settle();
	}

	/** Creates the service as Android does when the app starts it, and hands its binder to bindService. */
	public CommService startService() {
		serviceController = Robolectric.buildService(CommService.class).create();
		service = serviceController.get();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, CommService.class);
		// Makes ActivityManager report the service as running; step empties this list when the
		// service stops.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(java.util.Collections.singletonList(running));
		return service;
	}

	public String uuid() {
		return app.getSharedPreferences(CommService.PREFERENCES, Context.MODE_PRIVATE).getString("uuid", "");
	}

	/** Runs the main looper while the network threads work, until the condition holds. */
	public void await(String what, Callable<Boolean> condition) throws Exception {
		// Only idles the looper, without moving the clock; conditions that need screens to follow
		// call settle themselves.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	private boolean serverStarted;

	private static boolean portFree(int port) {
		// The socket closes before returning, so the server can bind the port right after.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(port, 1, java.net.InetAddress.getLoopbackAddress())) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	public Intent awaitBroadcast(final String extra) throws Exception {
		await("broadcast " + extra, () -> broadcast(extra) != null);
		return broadcast(extra);
	}

	public Intent broadcast(String extra) {
		// The first matching broadcast in arrival order; later ones with the same extra are not
		// returned.
		for (Intent i : broadcasts) {
			if (i.hasExtra(extra)) {
				return i;
			}
		}
		return null;
	}

	/** Starts the app from its launcher and registers it by a chip tap, as a new crew does; ends on Main's home screen. */
	public MainActivity startRegistered() throws Exception {
		launch();
		// The launch asks for permissions twice: once before the prompt's positive button and once
		// after.
		answerPermissions(true);
		tap(R.id.positive);
		answerPermissions(true);
		locate(49.2, 16.6, 0);
		awaitScreen(SettingsActivity.class);
		tapNfc(CHIP);
		// The app's registration SMS is sent on to the server as if it came from OWN_NUMBER.
		server.sms(OWN_NUMBER, shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		MainActivity main = awaitScreen(MainActivity.class);
		await("home screen", () -> { settle(); return shown(R.id.activate_car) && service.isOnline(); });
		// Cleared so that each test sees only its own broadcasts.
		broadcasts.clear();
		return main;
	}

	/** Taps Activate vehicles on the home screen; ends on the vehicle list. */
	public ActivateCarActivity openVehicleList() throws Exception {
		tap(R.id.activate_car);
		return awaitScreen(ActivateCarActivity.class);
	}

	/** Opens the vehicle list and activates the vehicle in that row; ends on the list. */
	public void activateVehicle(int row) throws Exception {
		if (!(front() instanceof ActivateCarActivity)) {
			openVehicleList();
			await("vehicle list", () -> { settle(); return rows(R.id.carsStatusLayout).size() > row; });
		}
		// The row is clicked directly, so the clock is moved past the one-second tap guard first,
		// and again after activating.
		pass(1100);
		rows(R.id.carsStatusLayout).get(row).performClick();
		await("vehicle activated", () -> { settle(); return broadcast("activatedSend") != null; });
		pass(1100);
	}

	/** On the way to the accident: arrives, takes its photo and sends it; ends on the action screen. */
	public void photographTheAccident() throws Exception {
		pass(3500);
		tap(R.id.accident_reached_button);
		awaitScreen(MakeFotoActivity.class);
		tap(R.id.take_photo);
		tap(R.id.done);
		awaitScreen(ActionActivity.class);
	}

	/** The rows of a table the app fills in code (its spacer lines left out), or the children of another list. */
	public List<View> rows(int tableId) {
		List<View> rows = new ArrayList<View>();
		android.view.ViewGroup table = (android.view.ViewGroup) view(tableId);
		for (int i = 0; i < table.getChildCount(); i++) {
			// Only a TableLayout has its non-row children left out; other lists give all children.
			if (!(table instanceof android.widget.TableLayout) || table.getChildAt(i) instanceof android.widget.TableRow) {
				rows.add(table.getChildAt(i));
			}
		}
		return rows;
	}

	/** Registers this phone through the stand-in as a registration SMS would, and waits for the service to take it. */
	public void register() throws Exception {
		// Registers without the UI: the service is created directly, not through the launcher.
		startService();
		await("listener connected", () -> server.isConnected(uuid()));
		service.sendRegistrationSms(0L, CHIP);
		String sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText();
		server.sms(OWN_NUMBER, sms);
		awaitBroadcast("registered");
		broadcasts.clear();
		await("registered client connected", () -> service.isOnline());
	}

	public void shutDown() {
		if (serviceController != null) {
			serviceController.destroy();
		}
		// A server found already listening is left running.
		if (serverStarted) {
			server.stop();
		}
	}
}
