/*
 * Opens with explicit intents the screens that nothing else in the app starts, and checks what
 * they show and what they report to the server. setUp registers the phone, activates vehicle 0,
 * has the server assign action 101, and opens MultipleInterventionActivity with extId 101 and the
 * server's action id. Each test then takes, rejects or reopens that action. The screens read the
 * action's local data from phone.service, and the reports the server receives are checked as text
 * through reports().
 */
package cz.sytanor.android.asap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cz.sytanor.android.asap.db.ActionData;
import cz.sytanor.android.asap.interventions.InterventionsActivity;

/** The screens of the other version, opened by an intent as nothing in this version starts them. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionJobsTest {
	private Phone phone;
	private long actionId;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
		phone.startRegistered();
		phone.activateVehicle(0);
		actionId = phone.server.assignAction(101, 0);
		phone.awaitScreen(ActionActivity.class);
		// Both extras are put as longs; 101L matches the number passed to assignAction.
		phone.open(new Intent(phone.app, MultipleInterventionActivity.class).putExtra("extId", 101L).putExtra("actionExtId", actionId));
		phone.awaitScreen(MultipleInterventionActivity.class);
	}

	@After
	public void tearDown() {
		phone.shutDown();
	}

	private String reports() {
		// The server's list of reports for this action as one string, so tests can match
		// substrings such as action_accepted_by_client:5.
		return phone.server.actions.get(actionId).reports.toString();
	}

	@Test
	public void takeFromTheMultipleScreenListsTheActionAndItsDetailResumesIt() throws Exception {
		assertTrue(phone.text(R.id.client).startsWith("Jana Novakova\n"));
		// The car spinner offers two vehicles.
		assertEquals(2, ((Spinner) phone.view(R.id.spinnerCar)).getCount());
		phone.tap(R.id.activate_intervention_btn);
		phone.await("take sent", () -> reports().contains("action_accepted_by_client:5"));
		// The vehicle state report is sent before the acceptance, and the local action's car state
		// becomes 3 to match it.
		assertTrue(reports().startsWith("[vehicle_state:3"));
		assertEquals(3, phone.service.getActionDataExtId(actionId).getCarState());
		phone.awaitScreen(InterventionsActivity.class);
		RecyclerView list = (RecyclerView) phone.view(R.id.interventionsRecyclerView);
		list.measure(0, 0);
		// Robolectric creates no RecyclerView children until the list is measured and laid out,
		// and without that getChildAt(0) would be null.
		list.layout(0, 0, 720, 1280);
		assertEquals(1, list.getAdapter().getItemCount());
		assertTrue(((android.widget.TextView) list.getChildAt(0).findViewById(R.id.addressTv)).getText().toString().endsWith(" - D1 km 190, direction Praha"));
		list.getChildAt(0).performClick();
		phone.awaitScreen(DetailAtActivity.class);
		assertEquals("C-778899", phone.text(R.id.contractNumber));
		assertEquals("Jana", phone.text(R.id.firstName));
		phone.tap(R.id.action_detail_btn);
		phone.awaitScreen(ActionActivity.class);
	}

	@Test
	public void rejectSendsTheChosenReason() throws Exception {
		phone.tap(R.id.cancel_intervention_btn);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Vehicle out of order", dialog.getListView().getAdapter().getItem(1));
		// Item 1 is the reason text, and the rejection report carries that same text after #.
		shadowOf(dialog).clickOnItem(1);
		phone.settle();
		phone.await("reject sent", () -> reports().contains("action_rejected_by_client:16:2#Vehicle out of order"));
		assertTrue(!(phone.front() instanceof MultipleInterventionActivity));
		// the rejected action's detail, from the history: no longer an active action
		phone.open(new Intent(phone.app, DetailAtActivity.class).putExtra("actionExtId", actionId).putExtra("history", true));
		assertEquals("C-778899", phone.text(R.id.contractNumber));
	}

	@Test
	public void descriptionsWithFewerOrMoreFieldsAreShown() throws Exception {
		ActionData action = phone.service.getActionDataExtId(actionId);
		action.setCarDesc("Skoda");
		// Eight semicolon-separated fields with an empty second one; the first, R-1, is shown as
		// the reference number.
		action.setIncidentDesc("R-1;;Engine;2;3.5 t;night;D1;km 190");
		// The change is stored before the screens are reopened, because they read the action from
		// the service.
		phone.service.updateActionData(action);
		phone.open(new Intent(phone.app, MultipleInterventionActivity.class).putExtra("extId", 101L).putExtra("actionExtId", actionId));
		assertTrue(phone.text(R.id.carDesc).startsWith("Skoda "));
		phone.open(new Intent(phone.app, DetailAtActivity.class).putExtra("actionExtId", actionId));
		assertTrue(phone.text(R.id.carDesc).startsWith("Skoda "));
		assertEquals("R-1", phone.text(R.id.referenceNumber));
	}

	@Test
	public void interventionListClosesWithoutActions() throws Exception {
		phone.service.deleteAllActionData();
		phone.open(new Intent(phone.app, InterventionsActivity.class));
		// With no action data left, the list finishes itself instead of staying in front.
		assertTrue(!(phone.front() instanceof InterventionsActivity));
		assertNull(phone.service.getActionDataExtId(actionId));
	}
}
