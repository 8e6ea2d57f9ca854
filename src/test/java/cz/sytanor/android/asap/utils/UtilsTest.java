/*
 * Checks two Utils helpers: choosing an assistance number from a semicolon list by the phone's
 * country prefix, and hex formatting of chip ids.
 */
package cz.sytanor.android.asap.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {
	/**
	 * One number per prefix. The first, +420, is the answer for an unmatched prefix such as +44 or
	 * a null phone.
	 */
	private static final String GA = "+420000000001;+421000000002;+48000000003;+371000000004;+370000000005";

	@Test
	public void assistanceNumberFollowsThePhonesCountry() {
		assertEquals("+48000000003", Utils.getGaPhone("+48123456789", GA));
		assertEquals("+421000000002", Utils.getGaPhone("+421905111222", GA));
		assertEquals("+370000000005", Utils.getGaPhone("+37061234567", GA));
		assertEquals("+420000000001", Utils.getGaPhone("+44201234567", GA));
		assertEquals("+420000000001", Utils.getGaPhone(null, GA));
	}

	@Test
	public void chipIdsAreLowercaseHexTwoDigitsAByte() {
		// Byte 4 gives 04 and byte 11 gives 0b, so the output is lowercase and zero-padded.
		assertEquals("04a1ff0b", Utils.bytesToHexString(new byte[] { 4, (byte) 0xA1, (byte) 0xFF, 11 }));
	}
}
