package cz.sytanor.android.asap;

import static org.junit.Assert.assertEquals;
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
		server = phone.server;
	}

	@After
	public void tearDown() {
		phone.shutDown();
	}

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
		phone.pass(3500);
		phone.tap(R.id.accident_reached_button);
		phone.awaitScreen(MakeFotoActivity.class);
		phone.tap(R.id.take_photo);
		phone.tap(R.id.done);
		phone.awaitScreen(ActionActivity.class);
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
		phone.tap(R.id.positive);
		phone.awaitScreen(ActivateCarActivity.class);
		assertEquals("[action_accepted_by_client:5, vehicle_state:3, vehicle_state:6, vehicle_state:7, vehicle_state:9, vehicle_state:10,"
				+ " vehicle_state:12, action_finished:15:suspectedFraud=false;possibleTotalDamage=false]", server.actions.get(actionId).reports.toString());
		assertEquals(1, server.actions.get(actionId).documents.size());
		assertTrue(phone.service.getActionData().isEmpty());
	}
}
