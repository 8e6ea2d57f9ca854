/*
 * Static helpers used across the app: picking the assistance phone number that best matches the
 * user's own, zipping files into one archive, hex-encoding bytes, building sized text views,
 * scaling integer coordinates by a millionth and hashing the app's signing certificate. The
 * helpers share no state and can be called in any order.
 */
package cz.sytanor.android.asap.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Utils {

	/** Key of the Google Directions API; none is configured for this build. */
	public static final String GOOGLE_API_KEY = "";

	/**
	 * The assistance number of the user's country: the one that shares the longest
	 * prefix (more than "+" and one digit) with the user's phone; else the first of the list.
	 */
	public static String getGaPhone(String userPhone, String gaPhoneNumbers) {
		String[] numbers = gaPhoneNumbers.split(";");
		String best = numbers[0].trim();
		// Starting at 2 means a number must share at least three leading characters to win, and
		// the strict comparison keeps the earlier number on ties; for user +420123 and list
		// "+421111;+420999", the first becomes best at 3, then the second wins at 4.
		int bestLength = 2;
		for (String number : numbers) {
			number = number.trim();
			int common = 0;
			// With a null user phone the loop never runs, so the first number is returned.
			while (userPhone != null && common < Math.min(number.length(), userPhone.length())
					&& number.charAt(common) == userPhone.charAt(common)) {
				common++;
			}
			if (common > bestLength) {
				best = number;
				bestLength = common;
			}
		}
		return best;
	}

	public static void zipFiles(File zip, File... files) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try {
			byte[] buffer = new byte[8192];
			for (File file : files) {
				// Entries take only the file name, so two files with the same name make
				// putNextEntry throw a ZipException.
				out.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		} finally {
			out.close();
		}
	}

	/** Lowercase hex, two digits a byte, as the chip ids are kept. */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking to 0..255 keeps negative bytes two digits: -1 becomes ff.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static TextView getDescTextView(String text, Context context, int displayWidth) {
		TextView textView = getTextView(text, context, displayWidth);
		textView.setTextColor(Color.DKGRAY);
		return textView;
	}

	public static TextView getInfoTextView(String text, Context context, int displayWidth) {
		TextView textView = getTextView(text, context, displayWidth);
		textView.setTextColor(Color.BLACK);
		textView.setSingleLine(false);
		return textView;
	}

	private static TextView getTextView(String text, Context context, int displayWidth) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setPadding(10, 5, 10, 5);
		// Text size in sp steps up with the given width: a width of 600 gets 18, while 1080 and
		// above get 22.
		if (displayWidth < 540) {
			textView.setTextSize(16);
		} else if (displayWidth < 720) {
			textView.setTextSize(18);
		} else if (displayWidth < 1080) {
			textView.setTextSize(20);
		} else {
			textView.setTextSize(22);
		}
		return textView;
	}

	public static String getGoogleAPIKey() {
		return GOOGLE_API_KEY;
	}

	public static double fromE6Coord(int coord) {
		// Example: 50087451 gives 50.087451.
		return coord / 1E6;
	}

	/** SHA-1 of the package's signing certificate, as uppercase hex without separators. */
	@SuppressLint("PackageManagerGetSignatures")
	public static String getSignature(PackageManager pm, String packageName) {
		try {
			Signature[] signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null || signatures.length == 0) {
				return null;
			}
			MessageDigest md = MessageDigest.getInstance("SHA1");
			// Only the first signature is hashed; any failure, such as an unknown package, returns
			// null.
			return bytesToHexString(md.digest(signatures[0].toByteArray())).toUpperCase();
		} catch (Exception e) {
			return null;
		}
	}
}
