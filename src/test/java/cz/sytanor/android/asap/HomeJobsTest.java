/*
 * Checks the start, home and registration screens with JUnit on Robolectric, each test on a fresh
 * Phone made in setUp and shut down in tearDown. Most tests reach a starting point through
 * throughPermissions or Phone.startRegistered. They then change the Phone, a Robolectric shadow, a
 * system setting or the server. Finally they check the front activity, a dialog's text, a toast or
 * the intents sent to other apps. shown(String) counts dialogs that show one message, so a test
 * can require exactly one and catch duplicates.
 */
package cz.sytanor.android.asap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cz.sytanor.android.asap.db.CarStatus;

/** Jobs of the start, home (Main) and registration (Settings) screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
	}

	@After
	public void tearDown() {
		phone.shutDown();
	}

	/**
	 * Grants the first permission request, confirms the dialog that follows with positive, then
	 * grants the second request. No location is given, so the app stays waiting on the start
	 * screen.
	 */
	private void throughPermissions() throws Exception {
		phone.launch();
		phone.answerPermissions(true);
		phone.tap(R.id.positive);
		phone.answerPermissions(true);
	}

	@Test
	public void firstStartAsksPermissionsWaitsForLocationAndRegisters() throws Exception {
		phone.launch();
		phone.answerPermissions(true);
		phone.tap(R.id.positive);
		phone.answerPermissions(true);
		phone.locate(49.2, 16.6, 0);
		phone.awaitScreen(SettingsActivity.class);
		phone.tapNfc(Phone.CHIP);
		// The registration SMS is read from the SmsManager shadow and must carry the chip id.
		// Handing it to the server as sent from Phone.OWN_NUMBER is what moves the app on to
		// MainActivity.
		String sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText();
		assertTrue(sms.contains(Phone.CHIP));
		phone.server.sms(Phone.OWN_NUMBER, sms);
		phone.awaitScreen(MainActivity.class);
		phone.await("basic layout", () -> { phone.settle(); return phone.shown(R.id.activate_car); });
		// The server's answer to that SMS is expected to set company id 12 in the user settings.
		assertEquals(12L, phone.service.getUserSettings().getCompanyId());
	}

	@Test
	public void deniedPermissionsSendTheUserToTheAppSettings() throws Exception {
		phone.launch();
		phone.answerPermissions(false);
		assertEquals("Some permissions are not granted. Grant them in Settings.", phone.toast());
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.lastExternal().getAction());
		// After the denial the app sends the user to its details page in the system settings and
		// leaves no activity of its own in front.
		assertNull(phone.front());
	}

	@Test
	public void noNfcOnThePhoneMeansQuit() throws Exception {
		// Set before the launch, so the app's first NFC check already finds no NFC.
		phone.nfc = false;
		throughPermissions();
		assertEquals("This application needs NFC, which this device does not have.", phone.text(R.id.message));
		phone.tap(R.id.positive);
		assertNull(phone.front());
	}

	@Test
	public void screensBehindTheNfcDialogOpenWithoutNfc() throws Exception {
		// Even without NFC, giving a location must still lead to registration; only the NFC dialog
		// ends the app.
		phone.nfc = false;
		throughPermissions();
		phone.locate(49.2, 16.6, 0);
		phone.awaitScreen(SettingsActivity.class);
	}

	/** The dialogs of that text on the screen. */
	private int shown(String message) {
		// Counts every shown dialog that is still showing and has a message view with exactly this
		// text. Dialogs without a message view count zero.
		int count = 0;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			android.view.View text = dialog.findViewById(R.id.message);
			count += dialog.isShowing() && text != null && message.equals(((android.widget.TextView) text).getText().toString()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void noLocationInTimeOffersLogout() throws Exception {
		throughPermissions();
		// Read before offAndOn so the same wait applies to the restarted start.
		long maxWait = phone.service.getAppSettings().getMaxWaitForLocationOnStart();
		// the screen is switched off and on: the start runs again, with one timer
		phone.offAndOn();
		// Passing 1000 ms beyond the wait must show exactly one location dialog, although the
		// start ran twice. A second live timer would make the count 2.
		phone.pass(maxWait + 1000);
		assertEquals(1, shown("Location could not be determined."));
		phone.tap(R.id.positive);
		assertNull(phone.front());
	}

	@Test
	public void newerVersionAtStartIsOfferedAndCanBeSkipped() throws Exception {
		phone.server.command("update 2.0");
		throughPermissions();
		phone.locate(49.2, 16.6, 0);
		phone.await("update dialog", () -> { phone.pass(1000); return phone.shown(R.id.negative); });
		assertEquals("A new version is available. Install it now?", phone.text(R.id.message));
		phone.tap(R.id.negative);
		phone.awaitScreen(SettingsActivity.class);
	}

	@Test
	public void newerVersionFoundWhileWaitingForLocationIsOfferedOnce() throws Exception {
		phone.server.command("update 2.0");
		throughPermissions();
		// 6000 ms pass before the location, so the server's newer version is found while the app
		// is still waiting for a fix.
		phone.pass(6000);
		phone.locate(49.2, 16.6, 0);
		phone.await("update dialog", () -> { phone.settle(); return phone.shown(R.id.negative); });
		// Thread.sleep waits 6 s of wall-clock time, unlike pass, so work not driven by the
		// Robolectric clock can run before the dialogs are counted.
		Thread.sleep(6000);
		phone.pass(1000);
		assertEquals(1, shown("A new version is available. Install it now?"));
	}

	@Test
	public void unknownChipCannotRegister() throws Exception {
		throughPermissions();
		phone.locate(49.2, 16.6, 0);
		phone.awaitScreen(SettingsActivity.class);
		phone.tapNfc("0badc0de");
		assertEquals("Unknown NFC chip. Registration is not possible.", phone.text(R.id.message));
		phone.tap(R.id.positive);
		// Dismissing the unknown-chip dialog must close it and leave registration open for another
		// try.
		assertFalse(phone.shown(R.id.positive));
		assertTrue(phone.front() instanceof SettingsActivity);
	}

	@Test
	public void manualRegistrationThenTheOperatorFinishesIt() throws Exception {
		throughPermissions();
		phone.locate(49.2, 16.6, 0);
		phone.awaitScreen(SettingsActivity.class);
		// With the manual check on, the typed number goes with the chip. The negative button opens
		// a tel: URI for the registration number from the app settings. The server's confirm of
		// the same number finishes registration and stores that number in the user settings.
		phone.tap(R.id.manual_check);
		((android.widget.EditText) phone.view(R.id.phone_number)).setText("+420777000222");
		phone.tapNfc(Phone.CHIP);
		assertEquals("Registration sent. Call the operator to complete it.", phone.text(R.id.message));
		phone.tap(R.id.negative);
		assertEquals("tel:" + phone.service.getAppSettings().getRegistrationPhoneNumber(), phone.lastExternal().getDataString());
		phone.server.confirm("+420777000222");
		phone.awaitScreen(MainActivity.class);
		assertEquals("+420777000222", phone.service.getUserSettings().getPhone());
	}

	@Test
	public void unauthorizedNumberLogsOut() throws Exception {
		phone.startRegistered();
		phone.server.command("denyphone " + Phone.OWN_NUMBER);
		phone.open(new Intent(phone.app, MainActivity.class));
		phone.await("dialog", () -> { phone.settle(); return phone.shown(R.id.positive); });
		assertEquals("This phone number is not authorized.", phone.text(R.id.message));
	}

	@Test
	public void noSimOffersLogout() throws Exception {
		// The SIM is marked absent before the start, so the check on the home screen finds it
		// missing.
		shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		throughPermissions();
		phone.locate(49.2, 16.6, 0);
		phone.awaitScreen(MainActivity.class);
		phone.await("dialog", () -> { phone.settle(); return phone.shown(R.id.positive); });
		assertEquals("Insert a SIM card to use the application.", phone.text(R.id.message));
		phone.tap(R.id.positive);
		phone.await("app ended", () -> { phone.settle(); return phone.front() == null; });
	}

	@Test
	public void nfcOffAndManualTimeAreReported() throws Exception {
		phone.nfcOn = false;
		// AUTO_TIME 0 makes the device time manual; together with NFC off, both settings screens
		// must be among the intents sent, in any order.
		Settings.Global.putInt(phone.app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
		phone.startRegistered();
		boolean nfc = false, time = false;
		for (Intent i : phone.external) {
			nfc |= Settings.ACTION_NFC_SETTINGS.equals(i.getAction());
			time |= Settings.ACTION_DATE_SETTINGS.equals(i.getAction());
		}
		assertTrue(nfc && time);
	}

	@Test
	public void faqOpensTheBrowserAndDiagnosticsItsScreen() throws Exception {
		phone.startRegistered();
		phone.tap(R.id.faq);
		assertTrue(phone.lastExternal().getDataString().startsWith("https://faq.example/asap-faq/"));
		phone.tap(R.id.diag);
		phone.awaitScreen(DiagActivity.class);
	}

	@Test
	public void closingWithNothingToSendEndsTheAppAndFreesTheVehicles() throws Exception {
		phone.startRegistered();
		phone.activateVehicle(0);
		phone.tap(R.id.back);
		phone.awaitScreen(MainActivity.class);
		phone.tap(R.id.close);
		phone.await("app ended", () -> { phone.settle(); return phone.front() == null; });
		// An empty holders map means the server no longer has any vehicle held by this phone.
		phone.await("vehicle freed", () -> phone.server.holders.isEmpty());
		phone.await("service stopped", () -> { phone.settle(); return phone.service == null; });
	}

	@Test
	public void closingWithUnsentDataTriesToSendItFirst() throws Exception {
		phone.startRegistered();
		phone.activateVehicle(0);
		phone.tap(R.id.back);
		phone.awaitScreen(MainActivity.class);
		// Queues a state report before closing so the close dialog finds unsent data. In that
		// dialog, negative is the button that leads to the send attempt, and the send is expected
		// to fail in part.
		phone.service.sendState(CarStatus.ROUTE_TO_ACCIDENT, 999, 101);
		phone.tap(R.id.close);
		assertEquals("There is unsent data. Send it before exiting?", phone.text(R.id.message));
		phone.tap(R.id.negative);
		phone.await("send result", () -> { phone.settle(); return phone.shown(R.id.positive); });
		assertEquals("Some data could not be sent.", phone.text(R.id.message));
		phone.tap(R.id.positive);
		phone.await("app ended", () -> { phone.settle(); return phone.front() == null; });
	}

	@Test
	public void backTwiceEndsTheApp() throws Exception {
		phone.startRegistered();
		phone.front().onBackPressed();
		// The first back only shows the hint; the second one ends the app.
		assertEquals("Press Back again to exit", phone.toast());
		phone.front().onBackPressed();
		phone.await("app ended", () -> { phone.settle(); return phone.front() == null; });
	}

	@Test
	public void serverEventsOnTheHomeScreen() throws Exception {
		phone.startRegistered();
		phone.server.command("update 2.0");
		phone.await("update dialog", () -> { phone.settle(); return phone.shown(R.id.negative); });
		phone.tap(R.id.negative);
		phone.activateVehicle(0);
		phone.tap(R.id.back);
		phone.awaitScreen(MainActivity.class);
		// After the update offer is skipped and a vehicle is activated, an assignment from the
		// server must still bring up the action screen from the home screen.
		phone.server.assignAction(101, 0);
		phone.awaitScreen(ActionActivity.class);
	}

	@Test
	public void shutdownFromTheServerEndsTheApp() throws Exception {
		phone.startRegistered();
		phone.server.command("shutdown");
		phone.await("app ended", () -> { phone.settle(); return phone.front() == null; });
	}

	@Test
	public void interruptedActionCanBeContinuedOrCancelled() throws Exception {
		phone.startRegistered();
		phone.activateVehicle(0);
		long actionId = phone.server.assignAction(101, 0);
		phone.awaitScreen(ActionActivity.class);
		// Taking the action and then reopening MainActivity shows the resume layout.
		// continue_action returns to the chip wait. cancel_action sends the cancel entry and
		// brings back the basic layout, which stays on the next reopen.
		phone.tap(R.id.take_action_button);
		phone.open(new Intent(phone.app, MainActivity.class));
		phone.await("resume layout", () -> { phone.settle(); return phone.shown(R.id.continue_action); });
		phone.tap(R.id.continue_action);
		phone.awaitScreen(ActionActivity.class);
		phone.await("nfc check", () -> { phone.settle(); return phone.shown(R.id.wait_for_nfc); });
		phone.open(new Intent(phone.app, MainActivity.class));
		phone.await("resume layout", () -> { phone.settle(); return phone.shown(R.id.cancel_action); });
		phone.tap(R.id.cancel_action);
		assertTrue(phone.shown(R.id.activate_car));
		phone.await("cancel sent", () -> phone.server.actions.get(actionId).reports.toString().contains(":16"));
		phone.open(new Intent(phone.app, MainActivity.class));
		phone.await("basic layout", () -> { phone.settle(); return phone.shown(R.id.activate_car); });
		assertFalse(phone.shown(R.id.cancel_action));
	}

	@Test
	public void backOnTheSplashEndsTheService() throws Exception {
		throughPermissions();
		phone.front().onBackPressed();
		phone.settle();
		assertNull(phone.front());
		// Back on the start screen must also stop the service, not just close the activity.
		assertNull(phone.service);
	}

	@Test
	public void registrationLeftByBackTwiceEndsTheApp() throws Exception {
		throughPermissions();
		phone.locate(49.2, 16.6, 0);
		phone.awaitScreen(SettingsActivity.class);
		phone.front().onBackPressed();
		assertEquals("Press Back again to exit", phone.toast());
		phone.front().onBackPressed();
		phone.await("app ended", () -> { phone.settle(); return phone.front() == null; });
	}

	@Test
	public void freedVehiclesAreAnnouncedOnTheHomeScreen() throws Exception {
		phone.startRegistered();
		// A registration SMS for the same chip from another number, plus a holders entry for
		// vehicle 102, make the vehicle list record 102. The server's freevehicle 102 must then
		// bring the toast on the home screen.
		phone.server.sms("+420777000222", "ASAP " + Phone.CHIP + " other-phone");
		phone.server.holders.put(102L, "other-phone");
		phone.openVehicleList();
		phone.await("blocked", () -> { phone.settle(); return phone.service.getStatusByExtId(102) != null; });
		phone.tap(R.id.back);
		phone.awaitScreen(MainActivity.class);
		phone.server.command("freevehicle 102");
		phone.await("toast", () -> { phone.settle(); return "Some vehicles are no longer blocked".equals(phone.toast()); });
	}
}
