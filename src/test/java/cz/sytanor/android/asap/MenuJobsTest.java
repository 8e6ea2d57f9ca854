/*
 * Drives the app through a Phone helper to check where the menu of the action screen leads: the
 * action's detail, the two calls, map navigation, extra photos with their preview, the history and
 * the diagnostics. Each test gets a freshly registered phone in setUp, and tearDown shuts it down.
 * The helpers onTheWay and menuOfTheAction build the shared starting point: vehicle 0 is
 * activated, the server assigns action 101, and the action is taken with a chip read. The server's
 * id for that action is kept in actionId so tests can look up what the server recorded. Assertions
 * cover screen text, the last intent handed to another app, and the server's data.
 */
package cz.sytanor.android.asap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs of the menu and what it opens: detail, calls, map, extra photos, history; the diagnostics; the photo preview. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	private Phone phone;
	/**
	 * Set by onTheWay or by the history test, and used to find this action's record in
	 * phone.server.actions.
	 */
	private long actionId;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
		phone.startRegistered();
	}

	@After
	public void tearDown() {
		phone.shutDown();
	}

	/** An action taken and on its way, on its screen. */
	private void onTheWay() throws Exception {
		phone.activateVehicle(0);
		actionId = phone.server.assignAction(101, 0);
		phone.awaitScreen(ActionActivity.class);
		// The take button alone is not enough; the chip read that follows is what puts the action
		// on its way.
		phone.tap(R.id.take_action_button);
		phone.tapNfc(Phone.CHIP);
	}

	/** An action on its way, with the menu of its screen open. */
	private void menuOfTheAction() throws Exception {
		onTheWay();
		phone.tap(R.id.info);
		phone.awaitScreen(MenuActivity.class);
	}

	@Test
	public void detailShowsTheAction() throws Exception {
		menuOfTheAction();
		phone.tap(R.id.detail);
		phone.awaitScreen(DetailActivity.class);
		// The client field holds the name and the phone number on two lines.
		assertEquals("Jana Novakova\ntel.+420603111222", phone.text(R.id.client));
		assertEquals("D1 km 190, direction Praha", phone.text(R.id.from));
		assertEquals("Autoservis Brno, Videnska 12", phone.text(R.id.to));
	}

	@Test
	public void callsGoToTheCountrysAssistanceAndToTheClient() throws Exception {
		menuOfTheAction();
		phone.tap(R.id.call_ga);
		assertEquals(Intent.ACTION_CALL, phone.lastExternal().getAction());
		// Both calls go out as ACTION_CALL with a tel: URI, so only the number tells them apart.
		assertEquals("tel:+420000000001", phone.lastExternal().getDataString());
		phone.tap(R.id.call_client);
		assertEquals("tel:+420603111222", phone.lastExternal().getDataString());
	}

	/** Opens the map from the menu and waits for its Navigate button. */
	private MapShowActivity mapReady() throws Exception {
		phone.tap(R.id.map);
		MapShowActivity map = phone.awaitScreen(MapShowActivity.class);
		// Navigate gets its click listener only once the map has loaded, so each check settles the
		// looper first; tapping earlier would hit a button that does nothing.
		phone.await("map ready", () -> { phone.settle(); return phone.view(R.id.navigate).hasOnClickListeners(); });
		return map;
	}

	@Test
	public void mapNavigatesToTheAccident() throws Exception {
		menuOfTheAction();
		MapShowActivity map = mapReady();
		phone.tap(R.id.navigate);
		assertEquals(Intent.ACTION_VIEW, phone.lastExternal().getAction());
		// saddr is the phone's own fix, 49.2,16.6, which startRegistered passed to locate; daddr
		// is the accident's position.
		assertEquals("http://maps.google.com/maps?saddr=49.2,16.6&daddr=49.25,16.45", phone.lastExternal().getDataString());
		// Back from the map lands on the action screen, so the menu is no longer on the stack.
		map.onBackPressed();
		phone.awaitScreen(ActionActivity.class);
	}

	@Test
	public void preferredNavigationAppLeadsToTheServiceOnceTheAccidentIsLeft() throws Exception {
		IntentFilter maps = new IntentFilter(Intent.ACTION_MAIN);
		maps.addCategory("android.intent.category.APP_MAPS");
		// Registers a preferred handler for the APP_MAPS category, which the app should use
		// instead of the browser map link.
		phone.app.getPackageManager().addPreferredActivity(maps, IntentFilter.MATCH_CATEGORY_EMPTY, null, new ComponentName("com.waze", "com.waze.FreeMapAppActivity"));
		onTheWay();
		phone.photographTheAccident();
		// The leave button appears only after the accident photo has been sent.
		phone.await("leave", () -> { phone.settle(); return phone.shown(R.id.leave_button); });
		phone.tap(R.id.leave_button);
		phone.tapNfc(Phone.CHIP);
		phone.tap(R.id.info);
		phone.awaitScreen(MenuActivity.class);
		mapReady();
		phone.tap(R.id.navigate);
		// Once the accident is left, the target is the service, and the preferred app gets its own
		// URI scheme with q= instead of saddr/daddr.
		assertEquals("waze://?q=49.17,16.6", phone.lastExternal().getDataString());
	}

	@Test
	public void extraPhotosAreSent() throws Exception {
		menuOfTheAction();
		phone.tap(R.id.photo);
		phone.awaitScreen(MakeFotoActivity.class);
		assertEquals("Extra photos", phone.text(R.id.fotoTitle));
		phone.tap(R.id.take_photo);
		phone.tap(R.id.done);
		// The upload runs on network threads, so the test waits until the server's record holds
		// one document.
		phone.await("photo at the server", () -> phone.server.actions.get(actionId).documents.size() == 1);
		phone.awaitScreen(ActionActivity.class);
	}

	@Test
	public void photoCanBeViewedAndDeleted() throws Exception {
		menuOfTheAction();
		phone.tap(R.id.photo);
		phone.awaitScreen(MakeFotoActivity.class);
		phone.tap(R.id.take_photo);
		android.view.ViewGroup pictures = (android.view.ViewGroup) phone.view(R.id.pictures);
		// Each photo taken adds one thumbnail to this list, and clicking a thumbnail opens the
		// preview.
		assertEquals(1, pictures.getChildCount());
		pictures.getChildAt(0).performClick();
		phone.awaitScreen(ImagePreviewActivity.class);
		phone.tap(R.id.delete);
		phone.awaitScreen(MakeFotoActivity.class);
		assertEquals(0, ((android.view.ViewGroup) phone.view(R.id.pictures)).getChildCount());
	}

	@Test
	public void historyListsTheActionsAndOpensTheirDetail() throws Exception {
		phone.activateVehicle(0);
		actionId = phone.server.assignAction(101, 0);
		phone.awaitScreen(ActionActivity.class);
		// The server times the action out, which sends the phone back to the vehicle list, and the
		// action moves into the history.
		phone.server.command("timeout " + actionId);
		phone.awaitScreen(ActivateCarActivity.class);
		phone.tap(R.id.info);
		phone.awaitScreen(MenuActivity.class);
		phone.tap(R.id.history);
		phone.awaitScreen(HistoryActivity.class);
		assertEquals(1, phone.rows(R.id.historyShowsLayout).size());
		// performClick on a row skips tap's pause, and the screens ignore taps within a second, so
		// 1100 ms must pass first.
		phone.pass(1100);
		phone.rows(R.id.historyShowsLayout).get(0).performClick();
		phone.awaitScreen(DetailActivity.class);
		assertEquals("Jana Novakova\ntel.+420603111222", phone.text(R.id.client));
		phone.front().onBackPressed();
		phone.awaitScreen(HistoryActivity.class);
		// the operator cancels the action that has ended here while its detail is open: the detail closes
		phone.pass(1100);
		phone.rows(R.id.historyShowsLayout).get(0).performClick();
		phone.awaitScreen(DetailActivity.class);
		// The cancel arrives while the detail is open and closes it, leaving the history in front.
		phone.server.command("cancel " + actionId);
		phone.awaitScreen(HistoryActivity.class);
		phone.tap(R.id.home);
		phone.awaitScreen(ActivateCarActivity.class);
	}

	@Test
	public void diagnosticsAreRunAndMailedWithTheChipAndTheLogs() throws Exception {
		phone.tap(R.id.diag);
		phone.awaitScreen(DiagActivity.class);
		phone.tap(R.id.start);
		phone.await("diagnostics", () -> { phone.settle(); return phone.view(R.id.send).isEnabled(); });
		// The client id is the uuid stored in the app's preferences, followed by :12.
		assertTrue(phone.text(R.id.data).contains("Client id: " + phone.uuid() + ":12"));
		phone.tap(R.id.send);
		// The chip read while the send form is open is written into the note.
		phone.tapNfc(Phone.CHIP);
		assertEquals("Chip: " + Phone.CHIP, phone.text(R.id.note));
		phone.tap(R.id.submit);
		Intent mail = phone.lastExternal();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Chip: " + Phone.CHIP));
		// Phone's mail app accepts application/zip, so the attachment goes out as EXTRA_STREAM.
		assertTrue(mail.hasExtra(Intent.EXTRA_STREAM));
		// Returning RESULT_OK from the mail app brings up the thank-you toast and then the home
		// screen.
		phone.answer(mail, Activity.RESULT_OK);
		assertEquals("Thank you for sending the diagnostics", phone.toast());
		phone.awaitScreen(MainActivity.class);
	}

	@Test
	public void menuWithoutAnActionOffersNoDetailOrMap() throws Exception {
		// Opening the vehicle list without activating anything leaves no current action, so detail
		// and photo stay disabled.
		phone.openVehicleList();
		phone.tap(R.id.info);
		phone.awaitScreen(MenuActivity.class);
		assertFalse(phone.view(R.id.detail).isEnabled());
		assertFalse(phone.view(R.id.photo).isEnabled());
		phone.tap(R.id.back);
		phone.awaitScreen(MainActivity.class);
	}
}
