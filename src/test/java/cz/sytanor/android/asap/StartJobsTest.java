package cz.sytanor.android.asap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: Splash, Main and the registration in Settings, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
	}

	@After
	public void tearDown() {
		phone.shutDown();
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
		String sms = org.robolectric.Shadows.shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText();
		assertTrue(sms.contains(Phone.CHIP));
		phone.server.sms(Phone.OWN_NUMBER, sms);
		phone.awaitScreen(MainActivity.class);
		phone.await("basic layout", () -> { phone.settle(); return phone.shown(R.id.activate_car); });
		assertEquals(12L, phone.service.getUserSettings().getCompanyId());
	}
}
