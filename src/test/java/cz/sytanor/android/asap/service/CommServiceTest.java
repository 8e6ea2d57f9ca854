/*
 * Tests CommService as the Phone helper binds it, with a dispatch server whose commands, SMS
 * handling, holders map and actions map act as the remote side. Tests register first where they
 * need to, sync vehicles with checkCarList, and use assignedAction to get an action the server
 * assigned to vehicle 101. Results are read from the service, from the broadcasts it sends, or by
 * polling the server's records until sends made in the background arrive.
 */
package cz.sytanor.android.asap.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.sytanor.android.asap.Phone;
import cz.sytanor.android.asap.db.ActionData;
import cz.sytanor.android.asap.db.CarStatus;
import cz.sytanor.asap.stub.DispatchServer;

/** The rules the jobs rest on, through CommService as the app binds it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CommServiceTest {
	private Phone phone;
	private DispatchServer server;

	/**
	 * Only creates the phone; each test decides whether to register or just start the service.
	 */
	@Before
	public void setUp() throws Exception {
		phone = new Phone();
		server = phone.server;
	}

	@After
	public void tearDown() {
		phone.shutDown();
	}

	/**
	 * Activates 101 and asks the server to assign it an action, taking the second space-separated
	 * word of the reply as the action id. It then waits for the actionCreateByServer broadcast so
	 * the action is in place before the caller uses it.
	 */
	private long assignedAction() throws Exception {
		assertTrue(phone.service.activateCar(101, 1));
		long actionId = Long.parseLong(server.command("assign 101").split(" ")[1]);
		phone.awaitBroadcast("actionCreateByServer");
		return actionId;
	}

	@Test
	public void registrationBySmsStoresTheCompanyAndReconnects() throws Exception {
		// SMS registration stores company id 12, the own number and the SIM id in preferences, and
		// the company name in user settings.
		phone.register();
		SharedPreferences prefs = phone.app.getSharedPreferences(CommService.PREFERENCES, Context.MODE_PRIVATE);
		assertEquals(12L, prefs.getLong("companyId", -1));
		assertEquals(Phone.OWN_NUMBER, prefs.getString("phone", ""));
		assertEquals(phone.uuid(), prefs.getString("simId", ""));
		assertEquals("Tow Brno s.r.o.", phone.service.getUserSettingsDb().getCompany());
		assertTrue(phone.service.getRegistrationData().contains(phone.uuid() + ":12"));
	}

	@Test
	public void unknownChipOrPhoneIsNotRegistered() throws Exception {
		phone.startService();
		// An unknown chip from the own number and the right chip from an unknown number are both
		// refused, and no user settings are written.
		assertTrue(server.sms(Phone.OWN_NUMBER, "ASAP ffffffff " + phone.uuid()).startsWith("refused"));
		assertTrue(server.sms("+420123456789", "ASAP " + Phone.CHIP + " " + phone.uuid()).startsWith("refused"));
		assertNull(phone.service.getUserSettings());
	}

	@Test
	public void manualRegistrationIsFinishedByTheOperator() throws Exception {
		phone.startService();
		// The server must see the phone connected before the manual request is sent.
		phone.await("listener", () -> server.isConnected(phone.uuid()));
		assertFalse(phone.service.sendManualRegistration("ffffffff", Phone.OWN_NUMBER));
		assertTrue(phone.service.sendManualRegistration(Phone.CHIP, Phone.OWN_NUMBER));
		// The request alone does not register. The operator's confirmation brings the registered
		// broadcast with true.
		server.confirm(Phone.OWN_NUMBER);
		assertTrue(phone.awaitBroadcast("registered").getBooleanExtra("registered", false));
		assertEquals(Phone.OWN_NUMBER, phone.service.getUserSettings().getPhone());
	}

	@Test
	public void vehicleListIsSyncedAndKeepsVisibility() throws Exception {
		phone.register();
		phone.service.checkCarList();
		assertEquals(2, phone.service.getCars().size());
		assertEquals("04e5f60718", phone.service.getByExtCar(102).get(0).getTagId());
		// Hiding 102 survives a re-sync, and after the server removes 101 the remaining vehicle
		// 102 stays hidden.
		phone.service.updateCarVisibility(102, 0);
		phone.service.checkCarList();
		assertEquals(1, phone.service.getVisibleCars().size());
		server.command("removevehicle 101");
		phone.awaitBroadcast("listUpdated");
		assertEquals(1, phone.service.getCars().size());
		assertEquals(0, phone.service.getByExtCar(102).get(0).getVisibility());
	}

	@Test
	public void vehicleHeldByAnotherPhoneIsBlockedUntilFreed() throws Exception {
		phone.register();
		phone.service.checkCarList();
		// Another phone registers and holds 102. 101 is then held by this phone's uuid, while
		// activating 102 fails and stores it as BLOCKED with the other phone's number.
		server.sms("+420777000222", "ASAP " + Phone.CHIP + " other-phone");
		server.holders.put(102L, "other-phone");
		assertTrue(phone.service.activateCar(101, 1));
		assertEquals(phone.uuid(), server.holders.get(101L));
		assertFalse(phone.service.activateCar(102, 1));
		CarStatus blocked = phone.service.getStatusByExtId(102);
		assertEquals(CarStatus.BLOCKED, blocked.getState());
		assertEquals("+420777000222", blocked.getBlockedByPhone());
		// Freeing at the server is announced by the unblockedInfo broadcast and returns 102 to
		// NOT_AVAILABLE.
		server.command("freevehicle 102");
		phone.awaitBroadcast("unblockedInfo");
		assertEquals(CarStatus.NOT_AVAILABLE, phone.service.getStatusByExtId(102).getState());
		phone.service.deactivateCar(101);
		phone.await("vehicle released", () -> !server.holders.containsKey(101L));
	}

	@Test
	public void assignedActionIsStoredBeforeItIsAnnounced() throws Exception {
		phone.register();
		phone.service.checkCarList();
		long actionId = assignedAction();
		// By the time the broadcast with the action and car ids arrives, the action, its history
		// entry and the car state WAIT_FOR_CONFIRMATION are already stored.
		Intent announced = phone.broadcast("actionCreateByServer");
		assertEquals(actionId, announced.getLongExtra("actionExtId", -1));
		assertEquals(101, announced.getLongExtra("carExtId", -1));
		ActionData ad = phone.service.getActionDataExtId(actionId);
		assertEquals("Jana Novakova", ad.getClientName());
		assertEquals("D1 km 190, direction Praha", ad.getTargetAddress());
		assertTrue(ad.getTargetPicturesRequired());
		assertEquals(1, phone.service.getHistoricalActionData().size());
		assertEquals(CarStatus.WAIT_FOR_CONFIRMATION, phone.service.getStatusByExtId(101).getState());
	}

	@Test
	public void stateIsSetAtOnceAndReachesTheServer() throws Exception {
		phone.register();
		phone.service.checkCarList();
		final long actionId = assignedAction();
		// START_ACTION changes the car's state and makes the action current at once, while PROLONG
		// leaves the state as it was. Each of the three sends makes one report, in send order.
		phone.service.sendState(CarStatus.START_ACTION, actionId, 101);
		assertEquals(CarStatus.START_ACTION, phone.service.getStatusByExtId(101).getState());
		assertEquals(1, phone.service.getActionData().size());
		phone.service.sendState(CarStatus.PROLONG, actionId, 101);
		assertEquals(CarStatus.START_ACTION, phone.service.getStatusByExtId(101).getState());
		phone.service.sendState(CarStatus.CANCEL, actionId, 101);
		phone.await("reports", () -> server.actions.get(actionId).reports.size() == 3);
		assertEquals("[action_accepted_by_client:5, vehicle_state:18, action_canceled_by_client:16]", server.actions.get(actionId).reports.toString());
	}

	@Test
	public void rejectReasonGoesWithTheRejection() throws Exception {
		phone.register();
		phone.service.checkCarList();
		final long actionId = assignedAction();
		// The reason string is passed after the rejection report exactly as given.
		phone.service.sendAtCancelState(CarStatus.CANCEL, actionId, 101, "3#No free crew");
		phone.await("report", () -> !server.actions.get(actionId).reports.isEmpty());
		assertEquals("action_rejected_by_client:16:3#No free crew", server.actions.get(actionId).reports.get(0));
	}

	@Test
	public void statesKeptWhileTheServerIsDownAreSentWhenItIsBack() throws Exception {
		phone.register();
		phone.service.checkCarList();
		final long actionId = assignedAction();
		// With the server stopped, both states stay stored and sendStoredDataNotThreaded returns
		// 2. After the restart the store empties, and the reports arrive in send order.
		server.stop();
		phone.service.sendState(CarStatus.START_ACTION, actionId, 101);
		phone.service.sendState(CarStatus.ROUTE_TO_ACCIDENT, actionId, 101);
		assertEquals(2, phone.service.sendStoredDataNotThreaded());
		server.start();
		phone.await("sent", () -> phone.service.getStoredDataCount() == 0);
		assertEquals("[action_accepted_by_client:5, vehicle_state:6]", server.actions.get(actionId).reports.toString());
	}

	@Test
	public void serverEventsBecomeBroadcasts() throws Exception {
		phone.register();
		phone.service.checkCarList();
		long actionId = assignedAction();
		// Each server command yields its broadcast. switch also rewrites the stored operation
		// type, and message adds an unread message announced by listUpdated.
		server.command("extend " + actionId + " 60000");
		assertEquals(60000L, phone.awaitBroadcast("newTimeout").getLongExtra("newTimeout", 0));
		server.command("switch " + actionId + " 4");
		assertEquals(4, phone.awaitBroadcast("switch_operation").getIntExtra("actionType", -1));
		assertEquals(4, phone.service.getActionDataExtId(actionId).getOperationType());
		server.command("timeout " + actionId);
		assertEquals(actionId, phone.awaitBroadcast("canceledByTimeout").getLongExtra("actionExtId", -1));
		server.command("cancel " + actionId);
		assertEquals(101, phone.awaitBroadcast("carCanceledByServer").getLongExtra("carExtId", -1));
		server.command("message Call the dispatch");
		phone.awaitBroadcast("listUpdated");
		assertEquals("Call the dispatch", phone.service.getUnreadInfoMessages().get(0).getMessage());
		server.command("shutdown");
		assertTrue(phone.awaitBroadcast("absoluteEnd").getBooleanExtra("absoluteEnd", false));
	}

	@Test
	public void updateAndPhoneNumberChecks() throws Exception {
		phone.register();
		// Before any update command the check succeeds with no URL set. After update 1.1, a
		// new_version broadcast follows and the URL is set.
		assertTrue(phone.service.doCheckUpdate());
		assertNull(phone.service.getNewVersionUrl());
		server.command("update 1.1");
		phone.awaitBroadcast("new_version");
		assertEquals("http://127.0.0.1:10080/asap/update/asap.apk", phone.service.getNewVersionUrl());
		assertTrue(phone.service.checkAllowedPhoneNumber(Phone.OWN_NUMBER, 12));
		assertFalse(phone.service.checkAllowedPhoneNumber("+420123456789", 12));
		// With the server stopped, the number check returns true even for the number it refused
		// while online.
		server.stop();
		assertTrue(phone.service.checkAllowedPhoneNumber("+420123456789", 12));
	}
}
