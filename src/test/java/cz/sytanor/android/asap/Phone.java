package cz.sytanor.android.asap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cz.sytanor.android.asap.db.AppSettings;
import cz.sytanor.android.asap.db.DataSource;
import cz.sytanor.android.asap.service.CommService;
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
		server.start();
		DataSource ds = new DataSource(app);
		ds.open();
		AppSettings settings = ds.getAppSettings();
		settings.setHostName("127.0.0.1");
		settings.setDocumentSite("http://127.0.0.1:10080/asap-server-web/");
		ds.createAppSettingsFromObject(settings);
		app.registerReceiver(receiver, new IntentFilter(CommService.BROADCAST_ACTION));
	}

	/** Creates the service as Android does when the app starts it, and hands its binder to bindService. */
	public CommService startService() {
		serviceController = Robolectric.buildService(CommService.class).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommService.class), service.onBind(null));
		return service;
	}

	public String uuid() {
		return app.getSharedPreferences(CommService.PREFERENCES, Context.MODE_PRIVATE).getString("uuid", "");
	}

	/** Runs the main looper while the network threads work, until the condition holds. */
	public void await(String what, Callable<Boolean> condition) throws Exception {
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

	public Intent awaitBroadcast(final String extra) throws Exception {
		await("broadcast " + extra, () -> broadcast(extra) != null);
		return broadcast(extra);
	}

	public Intent broadcast(String extra) {
		for (Intent i : broadcasts) {
			if (i.hasExtra(extra)) {
				return i;
			}
		}
		return null;
	}

	/** Registers this phone through the stand-in as a registration SMS would, and waits for the service to take it. */
	public void register() throws Exception {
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
		server.stop();
	}
}
