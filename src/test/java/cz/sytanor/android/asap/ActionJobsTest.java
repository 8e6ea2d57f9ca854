/*
 * Drives one assigned intervention through the ActionActivity screens with JUnit on Robolectric.
 * Each test gets a fresh Phone and its DispatchServer in setUp and releases them in tearDown. The
 * helpers assign and onTheWay bring the app to a known point: the action summary, or the route to
 * the incident after the chip. Each test then taps, passes time or sends server commands, and
 * checks the screen or the reports the server recorded under the action id that assign returned.
 */
package cz.sytanor.android.asap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.sytanor.asap.stub.DispatchServer;

/** An intervention through its whole life, from the crew's screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActionJobsTest {
	private Phone phone;
	private DispatchServer server;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
		// The server is taken from this Phone instance, so commands and report checks reach the
		// same DispatchServer the app under test is talking to.
		server = phone.server;
	}

	@After
	public void tearDown() {
		// Runs after every test, failing ones included, so a thrown assertion still releases the
		// Phone before the next test builds a new one.
		phone.shutDown();
	}

	/**
	 * Registers, activates vehicle 0 and has the server assign an action with external id 101 to
	 * it, then returns the id the server gave that action. The lambda calls settle on each try, so
	 * the take button is looked for again after queued work has run.
	 */
	private long assign() throws Exception {
		phone.startRegistered();
		phone.activateVehicle(0);
		long actionId = server.assignAction(101, 0);
		phone.awaitScreen(ActionActivity.class);
		phone.await("summary", () -> { phone.settle(); return phone.shown(R.id.take_action_button); });
		return actionId;
	}

	@Test
	public void assignedActionIsTakenDrivenPhotographedAndFinished() throws Exception {
		long actionId = assign();
		phone.tap(R.id.take_action_button);
		assertTrue(phone.shown(R.id.wait_for_nfc));
		phone.tapNfc(Phone.CHIP);
		assertTrue(phone.shown(R.id.route_to_accident));
		assertEquals("D1 km 190, direction Praha", phone.text(R.id.destination));
		phone.photographTheAccident();
		phone.await("leave", () -> { phone.settle(); return phone.shown(R.id.leave_button); });
		phone.tap(R.id.leave_button);
		phone.tapNfc(Phone.CHIP);
		assertTrue(phone.shown(R.id.route_to_service));
		phone.pass(3500);
		phone.tap(R.id.on_service);
		phone.tapNfc(Phone.CHIP);
		phone.awaitScreen(MakeFotoActivity.class);
		phone.tap(R.id.done);
		phone.awaitScreen(ActionActivity.class);
		phone.await("end", () -> { phone.settle(); return phone.shown(R.id.end_button); });
		phone.tap(R.id.end_button);
		phone.await("summary dialog", () -> { phone.settle(); return phone.shown(R.id.positive); });
		// Recreating the activity while the summary dialog is open checks that the dialog comes
		// back; each retry passes 1500 ms before looking for it.
		phone.recreate();
		phone.await("summary dialog again", () -> { phone.pass(1500); return phone.shown(R.id.positive); });
		phone.tap(R.id.positive);
		phone.awaitScreen(ActivateCarActivity.class);
		// The reports are compared as one string in the order the server stored them, so a
		// missing, extra or reordered report fails the test.
		assertEquals("[action_accepted_by_client:5, vehicle_state:3, vehicle_state:6, vehicle_state:7, vehicle_state:9, vehicle_state:10,"
				+ " vehicle_state:12, action_finished:15:suspectedFraud=false;possibleTotalDamage=false]", server.actions.get(actionId).reports.toString());
		assertEquals(1, server.actions.get(actionId).documents.size());
		assertTrue(phone.service.getActionData().isEmpty());
	}

	/** Taken and verified by the chip: on the way to the incident. */
	private long onTheWay() throws Exception {
		long actionId = assign();
		phone.tap(R.id.take_action_button);
		phone.tapNfc(Phone.CHIP);
		assertTrue(phone.shown(R.id.route_to_accident));
		return actionId;
	}

	/**
	 * Gives the server's reports for one action as text, so waits can look for a single entry with
	 * contains.
	 */
	private String reports(long actionId) {
		return server.actions.get(actionId).reports.toString();
	}

	@Test
	public void prolongIsSent() throws Exception {
		long actionId = assign();
		phone.tap(R.id.take_action_button);
		phone.tap(R.id.prolong_button);
		// Only checks that the prolong entry appears somewhere in the reports, not where, and then
		// that the button can no longer be pressed.
		phone.await("prolong sent", () -> reports(actionId).contains("vehicle_state:18"));
		assertFalse(phone.view(R.id.prolong_button).isEnabled());
	}

	@Test
	public void theTimeToVerifyRunsOut() throws Exception {
		long actionId = assign();
		phone.tap(R.id.take_action_button);
		// Passes the action interval from the app settings plus a 1000 ms margin; the first expiry
		// is expected to send a prolong, and the next, after the prolong interval plus 1000 ms, to
		// show the timeout layout and send the cancel entry.
		phone.pass(phone.service.getAppSettings().getActionInterval() + 1000);
		phone.await("prolonged when the time first ran out", () -> reports(actionId).contains("vehicle_state:18"));
		phone.pass(phone.service.getAppSettings().getActionProlongueInterval() + 1000);
		assertTrue(phone.shown(R.id.timeout_layout));
		phone.await("cancel sent", () -> reports(actionId).contains(":16"));
		phone.tap(R.id.confirm_button);
		phone.awaitScreen(ActivateCarActivity.class);
		phone.pass(1000);
		assertFalse(phone.shown(R.id.new_action));
	}

	@Test
	public void wrongChipIsRefused() throws Exception {
		assign();
		phone.tap(R.id.take_action_button);
		// Any chip id other than Phone.CHIP must leave the chip wait screen in place.
		phone.tapNfc("04e5f60718");
		assertEquals("Wrong vehicle", phone.toast());
		assertTrue(phone.shown(R.id.wait_for_nfc));
	}

	@Test
	public void serverExtendsTheTimeToVerify() throws Exception {
		long actionId = assign();
		phone.tap(R.id.take_action_button);
		phone.server.command("extend " + actionId + " 600000");
		phone.await("prolong disabled", () -> { phone.settle(); return !phone.view(R.id.prolong_button).isEnabled(); });
		// The timer text must hold a three-digit number from 800 to 999 set off by spaces, for
		// example "x 874 y".
		assertTrue(phone.text(R.id.timer).matches(".* (8|9)\\d\\d .*"));
	}

	@Test
	public void serverCancelShowsTheCancelledScreen() throws Exception {
		long actionId = onTheWay();
		phone.server.command("cancel " + actionId);
		phone.await("cancelled", () -> { phone.settle(); return phone.shown(R.id.canceled_layout); });
		phone.tap(R.id.agree_button);
		phone.awaitScreen(ActivateCarActivity.class);
		assertTrue(phone.service.getActionData().isEmpty());
	}

	@Test
	public void serverCancelWithTheMenuOpenShowsTheCancelledScreen() throws Exception {
		long actionId = onTheWay();
		phone.tap(R.id.info);
		phone.awaitScreen(MenuActivity.class);
		phone.server.command("cancel " + actionId);
		phone.awaitScreen(ActionActivity.class);
		phone.await("cancelled", () -> { phone.settle(); return phone.shown(R.id.canceled_layout); });
		// Opening the menu and then receiving the cancel is expected to leave the status of
		// external id 101 at state 1.
		assertEquals(1, phone.service.getStatusByExtId(101).getState());
		phone.tap(R.id.agree_button);
		phone.awaitScreen(ActivateCarActivity.class);
	}

	@Test
	public void acceptTimeoutClosesTheNewAction() throws Exception {
		long actionId = assign();
		phone.server.command("timeout " + actionId);
		phone.awaitScreen(ActivateCarActivity.class);
	}

	@Test
	public void switchToRepairAsksForTheChipAtTheIncident() throws Exception {
		long actionId = onTheWay();
		phone.server.command("switch " + actionId + " 1");
		phone.awaitBroadcast("switch_operation");
		phone.pass(3500);
		phone.tap(R.id.accident_reached_button);
		assertTrue(phone.shown(R.id.check_nfc_on_service));
		phone.tapNfc(Phone.CHIP);
		phone.awaitScreen(MakeFotoActivity.class);
	}

	@Test
	public void shutdownEndsTheActionScreenAndTheApp() throws Exception {
		onTheWay();
		phone.server.command("shutdown");
		// front returning null means no activity is left in front.
		phone.await("app ended", () -> { phone.settle(); return phone.front() == null; });
	}

	@Test
	public void backKeyDoesNothingAndTheScreenSurvivesARestart() throws Exception {
		onTheWay();
		phone.front().onBackPressed();
		phone.settle();
		assertTrue(phone.front() instanceof ActionActivity && phone.shown(R.id.route_to_accident));
		phone.recreate();
		phone.await("restored", () -> { phone.pass(1500); return phone.shown(R.id.route_to_accident); });
	}

	@Test
	public void drivingAwayFromThePlaceAsksWhetherTheCrewLeaves() throws Exception {
		long actionId = onTheWay();
		phone.photographTheAccident();
		// A fix at other coordinates after the photo is expected to raise the question whether the
		// crew is leaving.
		phone.locate(49.3, 16.7, 20);
		phone.await("question", () -> { phone.settle(); return phone.shown(R.id.positive); });
		assertEquals("Movement detected. Are you leaving?", phone.text(R.id.message));
		phone.tap(R.id.positive);
		assertTrue(phone.shown(R.id.route_to_service));
	}

	@Test
	public void menuBackStepsToThePreviousScreen() throws Exception {
		onTheWay();
		phone.tap(R.id.info);
		phone.awaitScreen(MenuActivity.class);
		// On the first menu page the back button is disabled, so cancel is the way back to the
		// action screen.
		assertFalse(phone.view(R.id.back).isEnabled());
		phone.tap(R.id.cancel);
		phone.awaitScreen(ActionActivity.class);
		assertTrue(phone.shown(R.id.route_to_accident));
	}
}
