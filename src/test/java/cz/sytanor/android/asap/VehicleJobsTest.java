/*
 * Drives the vehicle screens end to end through a Phone helper that starts the app registered and
 * exposes its service, its screens and a dispatch server. Each test acts by tapping views or
 * sending server commands. It then checks screen text, the service's stored states or the server's
 * holders map. Steps that finish later are polled with await, often calling settle inside the
 * condition so the screen catches up on each try.
 */
package cz.sytanor.android.asap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.sytanor.android.asap.db.CarStatus;

/** Jobs of the vehicle list (ActivateCarActivity) and of showing or hiding vehicles (ShowVehiclesActivity). */
@RunWith(RobolectricTestRunner.class)
public class VehicleJobsTest {
	private Phone phone;

	/**
	 * Every test starts from a registered phone, and tearDown shuts it down after the test.
	 */
	@Before
	public void setUp() throws Exception {
		phone = new Phone();
		phone.startRegistered();
	}

	@After
	public void tearDown() {
		phone.shutDown();
	}

	/**
	 * Clicks the given row of the list in the given layout, calling pass(1100) before the click
	 * and settling afterwards, before the caller asserts.
	 */
	private void tapRow(int table, int row) throws Exception {
		phone.pass(1100);
		phone.rows(table).get(row).performClick();
		phone.settle();
	}

	@Test
	public void activeVehicleIsDeactivatedByItsRow() throws Exception {
		// Activating the first vehicle makes ext id 101 AVAILABLE. Tapping its row makes it
		// NOT_AVAILABLE in the service at once, while the release at the server is awaited rather
		// than asserted.
		phone.activateVehicle(0);
		assertEquals(CarStatus.AVAILABLE, phone.service.getStatusByExtId(101).getState());
		tapRow(R.id.carsStatusLayout, 0);
		assertEquals(CarStatus.NOT_AVAILABLE, phone.service.getStatusByExtId(101).getState());
		phone.await("released at the server", () -> !phone.server.holders.containsKey(101L));
	}

	@Test
	public void vehicleOfAnotherPhoneShowsWhoHoldsItAndCallsThem() throws Exception {
		// A second phone registers by SMS and vehicle 102 is marked as held by it, so the list
		// shows two rows and row 1 is the held one.
		phone.server.sms("+420777000222", "ASAP " + Phone.CHIP + " other-phone");
		phone.server.holders.put(102L, "other-phone");
		phone.openVehicleList();
		phone.await("list", () -> { phone.settle(); return phone.rows(R.id.carsStatusLayout).size() == 2; });
		tapRow(R.id.carsStatusLayout, 1);
		assertEquals("Vehicle is in use by phone +420777000222", phone.text(R.id.message));
		// The positive button calls the holder: the last external intent carries its number as a
		// tel: URI.
		phone.tap(R.id.positive);
		assertEquals("tel:+420777000222", phone.lastExternal().getDataString());
		// Once the server frees 102, the service returns it to NOT_AVAILABLE.
		phone.server.command("freevehicle 102");
		phone.await("freed", () -> { phone.settle(); return phone.service.getStatusByExtId(102).getState() == CarStatus.NOT_AVAILABLE; });
	}

	@Test
	public void operatorMessagesAreShownOneByOneAndMarkedRead() throws Exception {
		phone.openVehicleList();
		// The operator message arrives while the list is open. Tapping positive dismisses it and
		// leaves no unread messages in the service.
		phone.server.command("message Drive carefully, ice on D1");
		phone.await("message", () -> { phone.settle(); return phone.shown(R.id.positive); });
		assertEquals("Drive carefully, ice on D1", phone.text(R.id.message));
		phone.tap(R.id.positive);
		assertTrue(phone.service.getUnreadInfoMessages().isEmpty());
	}

	@Test
	public void lostServerShowsOfflineUntilItIsBack() throws Exception {
		phone.openVehicleList();
		phone.server.stop();
		phone.await("offline", () -> { phone.settle(); phone.service.isOnline(); return phone.shown(R.id.message); });
		assertEquals("No connection to the server. Check the signal.", phone.text(R.id.message));
		// After the restart the offline message must disappear, with pass(1000) run on each poll
		// before checking.
		phone.server.start();
		phone.await("online", () -> { phone.pass(1000); return !phone.shown(R.id.message); });
	}

	@Test
	public void homeAndBackReturnToTheHomeScreen() throws Exception {
		phone.openVehicleList();
		phone.tap(R.id.home);
		phone.awaitScreen(MainActivity.class);
		phone.openVehicleList();
		phone.tap(R.id.back);
		phone.awaitScreen(MainActivity.class);
	}

	@Test
	public void menuOfTheListOffersHistory() throws Exception {
		phone.openVehicleList();
		phone.tap(R.id.info);
		phone.awaitScreen(MenuActivity.class);
		// From the list, the menu keeps the map item disabled but offers history.
		assertFalse(phone.view(R.id.map).isEnabled());
		phone.tap(R.id.history);
		phone.awaitScreen(HistoryActivity.class);
	}

	@Test
	public void assignedActionOpensFromTheListAndCanBeContinued() throws Exception {
		phone.activateVehicle(0);
		// The server assigns an action to 101, which opens ActionActivity without a tap. Finishing
		// it after taking the action returns to the list, where new_action reopens it.
		phone.server.assignAction(101, 0);
		phone.awaitScreen(ActionActivity.class);
		phone.tap(R.id.take_action_button);
		phone.front().finish();
		phone.awaitScreen(ActivateCarActivity.class);
		phone.await("continue button", () -> { phone.settle(); return phone.shown(R.id.new_action); });
		phone.tap(R.id.new_action);
		phone.awaitScreen(ActionActivity.class);
	}

	@Test
	public void hiddenVehicleLeavesTheListAndAnActiveOneIsDeactivatedFirst() throws Exception {
		// With 101 active, tapping row 1 (102) hides it at once with visibility 0. Row 0 (101)
		// first asks whether to deactivate, and confirming hides it too.
		phone.activateVehicle(0);
		phone.tap(R.id.show_car);
		phone.awaitScreen(ShowVehiclesActivity.class);
		tapRow(R.id.carsShowsLayout, 1);
		assertEquals(0, phone.service.getByExtCar(102).get(0).getVisibility());
		tapRow(R.id.carsShowsLayout, 0);
		assertEquals("This vehicle is active. Deactivate it?", phone.text(R.id.message));
		phone.tap(R.id.positive);
		assertEquals(0, phone.service.getByExtCar(101).get(0).getVisibility());
		phone.tap(R.id.back);
		phone.awaitScreen(ActivateCarActivity.class);
		// With both vehicles hidden the vehicle list ends empty, and the server's holders map
		// empties.
		phone.await("list", () -> { phone.settle(); return phone.rows(R.id.carsStatusLayout).isEmpty(); });
		phone.await("released", () -> phone.server.holders.isEmpty());
	}

	@Test
	public void vehiclesScreenMenuAndHome() throws Exception {
		phone.openVehicleList();
		phone.tap(R.id.show_car);
		phone.awaitScreen(ShowVehiclesActivity.class);
		phone.tap(R.id.info);
		phone.awaitScreen(MenuActivity.class);
		// Cancel in the menu returns to ShowVehiclesActivity, not to the vehicle list.
		phone.tap(R.id.cancel);
		phone.awaitScreen(ShowVehiclesActivity.class);
		phone.tap(R.id.home);
		phone.awaitScreen(MainActivity.class);
	}

	@Test
	public void updateAnnouncedOnTheListIsOffered() throws Exception {
		phone.openVehicleList();
		// The first offer is declined with negative and the dialog closes. A later version is
		// offered again and accepted.
		phone.server.command("update 2.0");
		phone.await("update dialog", () -> { phone.settle(); return phone.shown(R.id.negative); });
		assertEquals("A new version is available. Install it now?", phone.text(R.id.message));
		phone.tap(R.id.negative);
		assertFalse(phone.shown(R.id.negative));
		phone.server.command("update 2.1");
		phone.await("update dialog", () -> { phone.settle(); return phone.shown(R.id.positive); });
		phone.tap(R.id.positive);
		// Accepting hands out an intent whose data has the content scheme and which grants read
		// permission on that URI.
		phone.await("installer", () -> { phone.settle(); return phone.lastExternal() != null; });
		assertEquals("content", phone.lastExternal().getData().getScheme());
		assertTrue((phone.lastExternal().getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}
}
