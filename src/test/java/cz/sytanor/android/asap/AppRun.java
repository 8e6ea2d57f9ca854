/*
 * Reads a steps file named by the steps system property and starts the app through Phone.launch.
 * Each line that is not blank or a # comment goes to step, which reads the first word as the verb
 * and the rest as arguments. A failing step is printed and the run goes on, so later steps run
 * against whatever screen is then in front. After the start and after every step, show prints the
 * front activity's visible texts, a showing dialog, a new toast and new intents to other apps. It
 * then draws the window into a PNG in target/screens, which is emptied at the start of each run.
 */
package cz.sytanor.android.asap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app from its launcher, SplashActivity, on Robolectric with the phone of the tests, against the
 * stand-in server, and does what a steps file says, one step a line (see the README). After each step it
 * prints the screen in front and writes a PNG of it under target/screens/. Not part of the test suite:
 * mvn test -Dtest=AppRun -Dsteps=FILE -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {
	private Phone phone;
	/**
	 * Index of the first intent in phone.external not yet printed; show moves it forward, so each
	 * outgoing intent is printed once.
	 */
	private int externalShown;
	/**
	 * Last toast text seen; a toast is printed only when its text differs from this one.
	 */
	private String lastToast;
	private final File screens = new File("target/screens");

	@Test
	public void run() throws Exception {
		List<String> steps = Files.readAllLines(new File(System.getProperty("steps", "run/steps-example.txt")).toPath());
		phone = new Phone(false);
		screens.mkdirs();
		for (File old : screens.listFiles()) {
			old.delete();
		}
		phone.launch();
		show(0, "start");
		// n counts only executed step lines, so PNG numbers skip blank and comment lines, and the
		// start screen is 00.
		int n = 0;
		for (String line : steps) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			n++;
			System.out.println("\n> " + line);
			try {
				step(line);
			} catch (Exception | AssertionError e) {
				System.out.println("  cannot: " + e.getMessage());
			}
			show(n, line);
		}
		phone.shutDown();
	}

	/**
	 * getIdentifier returns 0 for an unknown name; this turns that into an exception that names
	 * the view.
	 */
	private int id(String name) {
		int id = phone.app.getResources().getIdentifier(name, "id", phone.app.getPackageName());
		if (id == 0) {
			throw new IllegalArgumentException("no view named " + name);
		}
		return id;
	}

	private View find(String name) {
		View v = phone.view(id(name));
		if (v == null) {
			throw new IllegalArgumentException("no view " + name + " on this screen");
		}
		return v;
	}

	private void step(String line) throws Exception {
		// The limit of 3 keeps everything after the second word in w[2], so "type note two words"
		// enters "two words". location and open split the full line again because they take more
		// arguments.
		String[] w = line.split("\\s+", 3);
		switch (w[0]) {
			case "tap":
				// With a third word, tap clicks row w[2] of the list named w[1], or item w[2] of
				// the latest AlertDialog when w[1] is dialog. Both forms first pass 1100 ms.
				if (w.length > 2) {
					phone.pass(1100);
					if ("dialog".equals(w[1])) {
						shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Integer.parseInt(w[2]));
					} else {
						phone.rows(id(w[1])).get(Integer.parseInt(w[2])).performClick();
					}
					phone.settle();
				} else {
					// find is called only for its exception, so a view absent from this screen
					// fails before any time passes.
					find(w[1]);
					phone.pass(1100);
					phone.tap(id(w[1]));
				}
				break;
			case "type":
				((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
				phone.settle();
				break;
			case "back":
				phone.front().onBackPressed();
				phone.settle();
				break;
			case "permissions":
				phone.answerPermissions("grant".equals(w[1]));
				break;
			case "nfc":
				phone.tapNfc(w[1]);
				break;
			case "location":
				String[] l = line.split("\\s+");
				// A missing fourth word passes 0 as the third argument to locate.
				phone.locate(Double.parseDouble(l[1]), Double.parseDouble(l[2]), l.length > 3 ? Float.parseFloat(l[3]) : 0);
				break;
			case "wait":
				// Seconds may have a fraction: "wait 2.5" passes 2500 ms.
				phone.pass((long) (Double.parseDouble(w[1]) * 1000));
				break;
			case "camera":
				phone.answerCamera = !"cancel".equals(w[1]);
				break;
			case "answer":
				// Answers the latest intent sent to another app: RESULT_OK for ok, RESULT_CANCELED
				// for anything else. With no such intent, get throws and the loop prints the
				// failure.
				phone.answer(phone.external.get(phone.external.size() - 1), "ok".equals(w[1]) ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
				break;
			case "sms":
				// Takes the last SMS the app sent and gives it to the server as coming from w[1],
				// or from Phone.OWN_NUMBER when no number is given.
				String text = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText();
				System.out.println("  server: " + phone.server.sms(w.length > 1 ? w[1] : Phone.OWN_NUMBER, text));
				phone.settle();
				break;
			case "server":
				// substring(6) drops the word server, and the rest of the line goes to the server
				// unchanged.
				System.out.println("  server: " + phone.server.command(line.substring(6).trim()));
				phone.pass(1000);
				break;
			case "open":
				open(line.split("\\s+"));
				break;
			default:
				throw new IllegalArgumentException("unknown step");
		}
	}

	/** open ClassName key=value ...: a number value is put as a long, true/false as a boolean. */
	private void open(String[] w) throws Exception {
		// The class name is resolved in this class's own package, so steps name activities without
		// a package.
		Intent intent = new Intent().setClassName(phone.app, getClass().getPackage().getName() + "." + w[1]);
		for (int i = 2; i < w.length; i++) {
			String[] kv = w[i].split("=", 2);
			// "id=42" or "id=-7" goes in as a long, "flag=true" as a boolean, and anything else as
			// a string. A pair without = makes kv[1] throw, which the step loop prints.
			if (kv[1].matches("-?\\d+")) {
				intent.putExtra(kv[0], Long.parseLong(kv[1]));
			} else if (kv[1].matches("true|false")) {
				intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
			} else {
				intent.putExtra(kv[0], kv[1]);
			}
		}
		phone.open(intent);
	}

	/**
	 * Walks the view tree depth first and skips a hidden view together with all its children. It
	 * adds the text of each TextView that has any, with newlines turned into spaces, and prefixes
	 * the id's entry name when the id is positive.
	 */
	private static void texts(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String text = ((TextView) v).getText().toString().replace('\n', ' ');
			out.add(v.getId() > 0 && v.getResources() != null ? name(v) + ": " + text : text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static String name(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			// Ids with no entry name, such as generated ones, are printed as their number.
			return "" + v.getId();
		}
	}

	private void show(int n, String step) throws Exception {
		Activity front = phone.front();
		System.out.println("  screen: " + (front == null ? "none (the app has ended)" : front.getClass().getSimpleName()));
		if (front == null) {
			return;
		}
		List<String> texts = new ArrayList<String>();
		texts(front.getWindow().getDecorView(), texts);
		for (String t : texts) {
			System.out.println("    " + t);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			List<String> dialogTexts = new ArrayList<String>();
			texts(dialog.getWindow().getDecorView(), dialogTexts);
			System.out.println("  dialog: " + String.join(" | ", dialogTexts));
		}
		String toast = phone.toast();
		if (toast != null && !toast.equals(lastToast)) {
			System.out.println("  toast: " + toast);
		}
		lastToast = toast;
		for (; externalShown < phone.external.size(); externalShown++) {
			Intent i = phone.external.get(externalShown);
			System.out.println("  to another app: " + i.getAction() + (i.getData() != null ? " " + i.getData() : "")
					+ (i.getType() != null ? " " + i.getType() : ""));
		}
		View root = front.getWindow().getDecorView();
		// Falls back to 720x1280, which is what w360dp-h640dp gives at xhdpi's density of 2, when
		// the decor view has not been laid out yet.
		int width = root.getWidth() > 0 ? root.getWidth() : 720, height = root.getHeight() > 0 ? root.getHeight() : 1280;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			// A showing dialog is drawn centered over a dimmed copy of the screen; Math.max pins a
			// dialog larger than the screen to the top-left edge.
			canvas.drawColor(Color.argb(120, 0, 0, 0));
			canvas.translate(Math.max(0, (width - d.getWidth()) / 2f), Math.max(0, (height - d.getHeight()) / 2f));
			d.draw(canvas);
		}
		// The name is the two-digit step number plus the step with each run of other characters
		// turned into _, so step 3 "tap take_action_button" becomes 03-tap_take_action_button.png.
		File png = new File(screens, String.format("%02d-%s.png", n, step.replaceAll("[^A-Za-z0-9]+", "_")));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  png: " + png.getPath());
	}
}
