/*
 * Runs one car through an assigned action as a screen state machine: activityState picks which
 * RelativeLayout panel is visible, and each initialize method hides the others, shows one, sets
 * the top bar text and colour, and rebinds the menu button. Steps come from button clicks, NFC tag
 * scans delivered to onNewIntent, results of MakeFotoActivity and MenuActivity routed through the
 * Handler, and broadcasts from the service. Each step reports car status through the bound
 * CommService with sendState, so almost everything needs mService: onCreate only binds, and
 * start() runs once onServiceConnected posts a "connected" message. Saved instance state or a
 * "restart" extra lets reinitiate rebuild the current panel, and finish() always returns a result
 * telling the caller how the action ended.
 */
package cz.sytanor.android.asap;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import cz.sytanor.android.asap.components.AlertDialogCustom;
import cz.sytanor.android.asap.components.ToastCustom;
import cz.sytanor.android.asap.db.ActionData;
import cz.sytanor.android.asap.db.AppSettings;
import cz.sytanor.android.asap.db.Car;
import cz.sytanor.android.asap.db.CarStatus;
import cz.sytanor.android.asap.db.Picture;
import cz.sytanor.android.asap.service.ActivityInterface;
import cz.sytanor.android.asap.service.CommService;
import cz.sytanor.android.asap.service.LocalBinder;
import cz.sytanor.android.asap.utils.MediaPlayerUtils;
import cz.sytanor.android.asap.utils.Utils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionActivity extends Activity implements ActivityInterface {

	/** True while this screen is in front (DetailAtActivity reads it). */
	public static boolean active;

	/**
	 * Milliseconds in one minute; onFinish uses it for the fallback prolong interval of 2 * MINUTE
	 * = 120000 ms when no app settings are available.
	 */
	private final long MINUTE = 1000 * 60;

	/**
	 * Alert codes kept in alertTypeShowing and saved under "alert", so a dialog can be shown again
	 * after the activity is recreated; showAlert switches on them, and ALERT_CONFIRM2 records
	 * itself as ALERT_CONFIRM.
	 */
	private final int NO_ALERT = 0;
	private final int ALERT_NOT_TAKE = 1;
	private final int ALERT_MOVE_DETECTED = 2;
	private final int ALERT_UNSENT_MESSAGE = 3;
	private final int ALERT_CONFIRM = 4;
	private final int ALERT_CONFIRM2 = 5;

	private final Logger FLOG = LoggerFactory.getLogger(ActionActivity.class);

	/**
	 * Code of the dialog currently on screen, 0 when none; onSaveInstanceState writes it only when
	 * it is positive, and the "restarted" handler branch reopens only the unsent-message and
	 * move-detected dialogs.
	 */
	private int alertTypeShowing = NO_ALERT;

	/**
	 * Progress code stored in progressShowing and under "progress"; showProgress treats every
	 * other value as "no progress dialog".
	 */
	private final int PROGRESS_ENDING_ACTION = 1;

	/**
	 * Minimum gap in milliseconds between two accepted tag scans, checked against nfcTime in
	 * onNewIntent; a second scan 2000 ms after an accepted one fails the test and is answered like
	 * an empty chip.
	 */
	private final int NFC_REPEATE_BLOCK_CHECK_INTERVAL = 3000;

	/**
	 * Caps both the stored-item count below which EndActionTask flushes data before finishing and
	 * the number of flush rounds in sendBeforeFinished.
	 */
	private final int SEND_TRIES_COUNT = 20;

	/**
	 * Progress code currently showing, saved under "progress" and used by the "restarted" branch
	 * to show the ending-action progress dialog again.
	 */
	private int progressShowing = 0;

	/**
	 * Service clock time at the end of start(); onPause, initializeNfc, actionCanceled and the
	 * autoCanceled branch stop the new-action ring only when more than 1000 ms have passed since
	 * this moment.
	 */
	private long startTime;

	/**
	 * Set in onServiceConnected; null until the binding completes, which is why start() and
	 * reinitiate are reached only through the connection callback.
	 */
	private CommService mService;

	private NfcAdapter nfcAdapter;
	private PendingIntent nfcPendingIntent;

	/**
	 * Chronometer offset in milliseconds, saved as base minus elapsedRealtime, so a running
	 * chronometer gives a negative value; for example after 30 s it is -30000, and
	 * initializeWaitingForStartLayout sets base = now - 30000 so the display resumes at 0:30.
	 */
	private long time;
	/**
	 * -1 means the car or action is not known yet; carExtId comes from the "extId" extra in
	 * start(), actionExtId from the intent or saved state, and actionType below 1 makes reinitiate
	 * and the result branch look the type up in stored action data.
	 */
	private long carExtId = -1;
	private long actionExtId = -1;
	private int actionType = -1;
	private int canceledActionID = -1;

	/**
	 * Message type posted by EndActionTask.onPostExecute; the handler answers it with the end
	 * sound and the unsent-data summary dialog.
	 */
	private final int END = 1;

	private MediaPlayer mediaPlayer;

	private Vibrator vibrator;

	private AlertDialogCustom alert = null;

	ProgressDialog progressDialog;

	/**
	 * When true, finish() returns only "absoluteEnd", so the calling screen is told to close as
	 * well.
	 */
	private boolean endApp = false;

	/**
	 * Service time of the last accepted NFC scan of the right car; it starts the
	 * NFC_REPEATE_BLOCK_CHECK_INTERVAL window.
	 */
	private long nfcTime = 0;

	/**
	 * Take-over timer of state 1; every transition that leaves that state cancels it and sets it
	 * to null so a late onFinish cannot move the screen to the timeout panel.
	 */
	private MyCountDownTimer countDownTimer;

	private TextView timerTextView;

	/**
	 * Set only when the crew refuses the action; finish() then returns "cancel" together with
	 * "finished".
	 */
	private boolean cancel = false;

	/**
	 * Tick period of every MyCountDownTimer, so onTick runs about once per second.
	 */
	private final long INTERVAL = 1000;

	/**
	 * Set when the action ends with status FINISHED or after the summary dialog; finish() reports
	 * it to the caller.
	 */
	private boolean finished = false;

	// 0 new action, 1 NFC check, 2 waiting for start, 3 route to accident,
	// 4 first photo, 5 waiting for leave, 6 route to service,
	// 7 NFC check on service, 8 timeout or canceled, 9 prepare to close,
	// 10 second photo, 13 waiting for confirmation
	private int activityState = 0;

	/**
	 * Service time when the route-to-accident or route-to-service panel was first shown; set only
	 * while it is 0, and reset to 0 when the destination is reached or confirmed so the next route
	 * panel records a fresh time.
	 */
	private long opened = 0L;

	/**
	 * Read from the "restart" extra in start(); when true, reinitiate takes its state from the
	 * intent instead of the saved bundle and initializeRouteToAccident defers its status send
	 * through sendRestoreMsg.
	 */
	private boolean restart = false;

	/**
	 * Result of bindService; onDestroy unbinds only when it is true.
	 */
	private boolean serviceBind = false;
	private Intent commIntent;

	/**
	 * True while the move-detected question is open; it keeps the broadcast receiver and the
	 * "restarted" branch from stacking a second copy, and is cleared when the question is
	 * answered.
	 */
	private boolean driveQuestionVisible = false;

	/**
	 * Panels of the single layout; each initialize method makes exactly one of these visible and
	 * sets the rest to GONE.
	 */
	private RelativeLayout waitForNfc;
	private RelativeLayout waitForCheck;
	private RelativeLayout waitForStart;
	private RelativeLayout driveQuestionLayout;
	private RelativeLayout routeToAccident;
	private RelativeLayout waitForLeave;
	private RelativeLayout leaveQuestionLayout;
	private RelativeLayout routeToService;
	private RelativeLayout checkNfcOnService;
	private RelativeLayout closeAction;
	private RelativeLayout waitForConfirmation;
	private RelativeLayout timeoutLayout;
	private RelativeLayout canceledLayout;
	private RelativeLayout topLine;
	private RelativeLayout bottom;

	private Button accidentReached;
	private Button onServiceButton;

	private ImageButton menu;

	/**
	 * Bundle passed to onCreate; start() treats a non-null value as a recreation and rebuilds the
	 * screen through reinitiate instead of starting a new action.
	 */
	private Bundle saved;

	private TextView activateCarByNfc;

	private Chronometer mChronometer;

	/**
	 * Tag from the latest NFC intent; its id is compared with the tag ids of the cars that share
	 * carExtId.
	 */
	private Tag mytag;

	private TextView topText;

	/**
	 * Listens for the app's "cz.sytanor.android.asap" broadcast; it is registered in onResume and
	 * unregistered in onPause, so it reacts only while this screen is in front, and one intent can
	 * trigger several of the branches below.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// An absolute-end broadcast closes this screen and, through endApp, asks the caller to
			// close too.
			if (intent != null
					&& intent.getBooleanExtra("absoluteEnd", false)) {
				endApp = true;
				FLOG.debug("ActionActivity - broadcast absolut end!");
				finish();
			} else {
				// A timeout from the server side marks the stored action of that car as canceled
				// by timeout, saves it back and shows the canceled panel; the check further down
				// then finishes the screen in the same delivery.
				if (intent.hasExtra("canceledByTimeout")) {
					FLOG.debug("Action canceled by timeout");
					try {
						ActionData ad = mService.getActionDataCarExtId(intent
								.getLongExtra("carExtId", -1));
						if (ad != null) {
							ad.setActionState(ActionData.ACTION_STATE_CANCELED_BY_TIMEOUT);
							mService.createActionDataFromObject(ad);
						}
					} catch (Exception e) {
						FLOG.error("Exception in ActionActivity: "
								+ Log.getStackTraceString(e));
						Log.e("ActionActivity",
								"Exception: " + Log.getStackTraceString(e));
					}
					actionCanceled();
				}
				// Adopts the new action type and ids, then picks the panel from the vehicle state
				// known to the service: still heading to or at the accident gives the route panel;
				// the five types without a draw past loading give the close panel; the five draw
				// types with state LOADED give the leave panel; any other pair leaves the current
				// panel as it is.
				if (intent.hasExtra("switch_operation")) {
					FLOG.debug("Switching operation type!");
					actionType = intent
							.getIntExtra("actionType", 0);
					actionExtId = intent.getLongExtra("actionExtId", 0);
					carExtId = intent.getLongExtra("carExtId", 0);
					if (mService != null) {
						int actualState = mService.getActionVehicleState();
						if (actualState == CarStatus.ROUTE_TO_ACCIDENT || actualState == CarStatus.PLACE_OF_ACCIDENT) {
							initializeRouteToAccident(true);
						} else if ((actionType == ActionData.REPAIR || actionType == ActionData.OPERATION_WITHOUT_DRAW
								|| actionType == ActionData.CRASH_OC_REPAIR || actionType == ActionData.CRASH_WITH_PROPERTY_REPAIR
								|| actionType == ActionData.CRASH_WITH_VEHICLE_REPAIR)
								&& (actualState == CarStatus.LOADED || actualState == CarStatus.CONFIRMED_ON_TARGET
										|| actualState == CarStatus.PLACE_OF_TARGET || actualState == CarStatus.ROUTE_TO_TARGET
										|| actualState == CarStatus.UNLOAD)) {
							initializePrepareClose();
						} else if ((actionType == ActionData.REPAIR_WITH_DRAW || actionType == ActionData.OPERATION_WITH_DRAW
								|| actionType == ActionData.CRASH_OC || actionType == ActionData.CRASH_WITH_PROPERTY
								|| actionType == ActionData.CRASH_WITH_VEHICLE)
								&& actualState == CarStatus.LOADED) {
							initializePrepareForLeave();
						}
					}
				}
				// Extra time is applied only in state 1: the remaining time is extended and the
				// timer restarted, e.g. 90000 ms left plus a newTimeout of 120000 gives a fresh
				// 210000 ms timer, and the prolong button is greyed out.
				if (intent.hasExtra("newTimeout") && activityState == 1) {
					if (countDownTimer != null) {
						long timeLeft = countDownTimer.getTimeLeft();
						timeLeft += intent.getLongExtra("newTimeout", 0);
						countDownTimer.cancel();
						countDownTimer = null;
						countDownTimer = new MyCountDownTimer(timeLeft,
								INTERVAL);
						// Appends the new value in milliseconds to the current text; the next
						// onTick replaces the whole text anyway.
						timerTextView.setText(timerTextView.getText()
								+ String.valueOf(timeLeft));
						countDownTimer.start();
						Button btn = (Button) ActionActivity.this
								.findViewById(R.id.prolong_button);
						btn.setEnabled(false);
						btn.setBackground(getResources().getDrawable(
								R.drawable.button_sedy));
						btn.setTextColor(getResources().getColor(R.color.asapgrey));
					}

				}
				// Both a server cancel and a timeout close the screen; finish() still reports
				// finished or cancel to the caller.
				if (intent.hasExtra("carCanceledByServer")
						|| intent.hasExtra("canceledByTimeout")) {
					FLOG.debug("ActionActivity - broadcast canceled by server or timeout!");
					finish();
				}
				// A speed report counts as movement only while waiting to leave (5), checking NFC
				// at the service (7) or preparing to close (9), and only when the move question is
				// not already open.
				if (intent.hasExtra("speed")
						&& !driveQuestionVisible
						&& (activityState == 5 || activityState == 9 || activityState == 7)) {
					showDriveQuestion();
				} else if (intent.hasExtra("speed")) {
				}
			}
		}
	};

	/**
	 * Posts "connected" so that start() runs on the handler's thread after onServiceConnected has
	 * returned.
	 */
	private void sendConnMsg() {
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("connected", true);
		msgObj.setData(b);
		this.handler.sendMessage(msgObj);
	}

	/**
	 * Ignores cancellations for any action other than the current one; posting through the handler
	 * moves the panel change onto the handler's thread whatever thread the service calls from.
	 */
	private void sendCancelMsg(Long aei) {
		if (actionExtId == aei) {
			Message msgObj = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("canceledInterface", true);
			msgObj.setData(b);
			this.handler.sendMessage(msgObj);
		}
	}

	/**
	 * Posted when the crew confirms the move question; the handler then advances from state 5, 7
	 * or 9.
	 */
	private void sendDialEndMsg() {
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("dialend", true);
		msgObj.setData(b);
		this.handler.sendMessage(msgObj);
	}

	/**
	 * Copies the result flags of a child screen into a handler message; with mService still null
	 * the message waits 1500 ms, otherwise 0 ms, giving the service connection time to arrive
	 * before the handler needs it.
	 */
	private void sendResultMsg(Intent data) {
		int delay = 1500;
		if (mService != null) {
			delay = 0;
		}
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("result", true);
		b.putBoolean("canceled", data.getBooleanExtra("canceled", false));
		b.putBoolean("back1", data.getBooleanExtra("back1", false));
		b.putBoolean("back2", data.getBooleanExtra("back2", false));
		b.putBoolean("back", data.getBooleanExtra("back", false));
		b.putBoolean("move", data.getBooleanExtra("move", false));
		// A switched type is passed on only when the result also carries "switched"; with a
		// fototype present only the type is forwarded, without one the "switched" flag makes the
		// handler choose the panel again.
		if (data.hasExtra("actionType") && data.hasExtra("switched")) {
			if (data.hasExtra("fototype")) {
				b.putInt("actionType",
						data.getIntExtra("actionType", 0));
			} else {
				b.putInt("actionType",
						data.getIntExtra("actionType", 0));
				b.putBoolean("switched", true);
			}

		}
		// -1 when the child screen sent no fototype, which matches no photo branch in the handler.
		b.putInt("fototype", data.getIntExtra("fototype", -1));
		msgObj.setData(b);
		this.handler.sendMessageDelayed(msgObj, delay);
	}

	/**
	 * Single dispatch point for all posted messages; each flag is tested in turn, so one message
	 * can trigger several blocks, and delayed messages (enable 3000 ms, restore 1000 ms,
	 * autoCanceled 30000 ms) are dropped when onDestroy or the canceled OK button clears the
	 * queue.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Re-enables the accident-reached button 3 s after initializeRouteToAccident(false)
			// greyed it out.
			if (msg != null && msg.getData().getBoolean("enable", false)) {
				accidentReached.setBackground(getResources().getDrawable(
						R.drawable.buttony_modry));
				accidentReached.setTextColor(getResources().getColor(
						R.color.textColor));
				accidentReached.setEnabled(true);
			}
			// Re-enables the on-service button 3 s after initializeRouteToService posted enable1.
			if (msg != null && msg.getData().getBoolean("enable1", false)) {
				onServiceButton.setBackground(getResources().getDrawable(
						R.drawable.button_zeleny));
				onServiceButton.setTextColor(getResources().getColor(
						R.color.textColor));
				onServiceButton.setEnabled(true);
			}
			// Fires 30 s after actionCanceled unless the OK button cleared the queue first: frees
			// the car, deletes all action data and closes the screen.
			if (msg != null && msg.getData().getBoolean("autoCanceled", false)) {
				if (CommService.getTime() - startTime > 1000l) {
					stopRingingAndVibrating();
				}
				if (carExtId > 0) {
					mService.sendState(CarStatus.AVAILABLE, -1, carExtId);
				}
				mService.deleteAllActionData();
				FLOG.debug("ActionActivity - Finishing ActionActivity auto canceled!");
				finish();
			}
			// Restores the dialog that was showing before the restart, in priority order unsent
			// message, move question, ending progress; otherwise the move question is asked again
			// when the last speed report is under 120000 ms (2 minutes) old and the state is 5, 7
			// or 9.
			if (msg != null && msg.getData().getBoolean("restarted", false)) {
				try {
					if (alertTypeShowing == ALERT_UNSENT_MESSAGE) {
						ActionActivity.this.showAlert(ALERT_UNSENT_MESSAGE);
					} else if (alertTypeShowing == ALERT_MOVE_DETECTED) {
						ActionActivity.this.showAlert(ALERT_MOVE_DETECTED);
					} else if (progressShowing == PROGRESS_ENDING_ACTION) {
						ActionActivity.this.showProgress(PROGRESS_ENDING_ACTION);
					} else if (CommService.getTime() - mService.getSpeedSentTime() < 120000
							&& !driveQuestionVisible
							&& (activityState == 5 || activityState == 9 || activityState == 7)) {
						ActionActivity.this.showAlert(ALERT_MOVE_DETECTED);
					}
				} catch (Exception e) {
					FLOG.error("Exception in ActionActivity: "
							+ Log.getStackTraceString(e));
					Log.e("ActionActivity",
							"Exception: " + Log.getStackTraceString(e));
				}
				try {
					mService.updateNotification(
							ActionActivity.class,
							getString(R.string.app_name) + " "
									+ getString(R.string.app_in_action));
				} catch (Exception e) {
					FLOG.error("Exception in ActionActivity: "
							+ Log.getStackTraceString(e));
					Log.e("ActionActivity",
							"Exception: " + Log.getStackTraceString(e));
				}
			}
			// Service is bound, so the screen can be built.
			if (msg != null && msg.getData().getBoolean("connected", false)) {
				start();
			}
			// A confirmed move while waiting to leave starts the route to the service; in states 7
			// or 9 it ends the action; either way the move flag and stored move coordinates are
			// cleared.
			if (msg != null && msg.getData().getBoolean("dialend", false)) {
				if (activityState == 5) {
					mService.updateCarStateByExtId(carExtId, CarStatus.ROUTE_TO_TARGET);
					initializeRouteToService(true);
				}
				if (activityState == 9 || activityState == 7) {
					new EndActionTask().execute();
				}
				driveQuestionVisible = false;
				mService.eraseMoveCoord();
			}
			// A type carried by the message overrides the current one before any branch below
			// reads it.
			if (msg.getData().containsKey("actionType")) {
				actionType = msg.getData().getInt("actionType");
			}
			// Branch order matters: canceled, back1, back2, back, move with a final photo, move
			// after the incident photo of a draw type, switched type, and finally the default
			// decision by photo type.
			if (msg != null && msg.getData().getBoolean("result", false)) {
				try {
					// Fills an unknown type from the stored action data; a missing record throws
					// and is only logged.
					if (actionType < 1) {
						actionType = mService.getActionDataExtId(actionExtId)
								.getOperationType();
					}
				} catch (Exception e) {
					FLOG.error("Exception in ActionActivity: "
							+ Log.getStackTraceString(e));
					Log.e("ActionActivity",
							"Exception: " + Log.getStackTraceString(e));
				}
				if (msg.getData().containsKey("actionType")) {
					actionType = msg.getData().getInt("actionType");
				}
				// A cancel reported by a child screen shows the canceled panel and frees the car.
				if (msg.getData().getBoolean("canceled", false)) {
					actionCanceled();

				} else if (msg.getData().getBoolean("back1", false)) {
					// back1 returns to the route-to-accident panel; the timer is stopped first so
					// it cannot end in the timeout panel.
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
					initializeRouteToAccident(true);
				} else if (msg.getData().getBoolean("back2", false)) {
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
					// back2 reports arrival at the target again and returns to the NFC check at
					// the service.
					mService.sendState(CarStatus.PLACE_OF_TARGET, actionExtId,
							carExtId);
					checkNfcOnService();
				} else if (msg.getData().getBoolean("back", false)) {
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
					// "back" steps one panel backwards from the current state: 3 to the NFC
					// take-over with a full interval, 4 to the route to the accident, 5 to a new
					// incident photo, 6 to the leave panel, 7 to the route to the service, 9 to
					// the last photo; other states stay where they are.
					switch (activityState) {
					case 3:
						initializeNfc(0);
						break;
					case 4:
						initializeRouteToAccident(true);
						break;
					case 5:
						mService.sendState(CarStatus.PLACE_OF_ACCIDENT, actionExtId, carExtId);
						Intent i = new Intent(ActionActivity.this,
								MakeFotoActivity.class);
						Bundle b = new Bundle();
						b.putLong("actionExtId", actionExtId);
						b.putLong("extId", carExtId);
						b.putInt("fototype", Picture.PICTURE_TYPE_INCIDENT);
						i.putExtras(b);
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (alert != null && alert.isShowing()) {
							alert.dismiss();
						}
						startActivityForResult(i, 0);
						break;
					case 6:
						initializePrepareForLeave();
						break;
					case 7:
						mService.updateCarStateByExtId(carExtId, CarStatus.ROUTE_TO_TARGET);
						initializeRouteToService(true);
						break;
					case 9:
						ActionData ad = mService.getActionDataCarExtId(carExtId);
						Intent fotoIntent = new Intent(ActionActivity.this,
								MakeFotoActivity.class);
						Bundle bundle = new Bundle();
						if (ad != null
								&& (ad.getOperationType() == ActionData.OPERATION_WITHOUT_DRAW
										|| ad.getOperationType() == ActionData.REPAIR
										|| ad.getOperationType() == ActionData.CRASH_WITH_PROPERTY_REPAIR 
										|| ad.getOperationType() == ActionData.CRASH_WITH_VEHICLE_REPAIR 
										|| ad.getOperationType() == ActionData.CRASH_OC_REPAIR)) {
							bundle.putLong("actionExtId", actionExtId);
							bundle.putLong("extId", carExtId);
							bundle.putInt("fototype", Picture.PICTURE_TYPE_INCIDENT);
						} else {
							bundle.putLong("actionExtId", actionExtId);
							bundle.putLong("extId", carExtId);
							bundle.putInt("fototype", Picture.PICTURE_TYPE_SERVICE);
						}
						fotoIntent.putExtras(bundle);
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (alert != null && alert.isShowing()) {
							alert.dismiss();
						}
						startActivityForResult(fotoIntent, 0);
						break;
					default:
						break;
					}

				} else if (msg.getData().getBoolean("move", false)
						&& (msg.getData().getInt("fototype") == Picture.PICTURE_TYPE_SERVICE || (msg
								.getData().getInt("fototype") == Picture.PICTURE_TYPE_INCIDENT && (actionType == ActionData.OPERATION_WITHOUT_DRAW
								|| actionType == ActionData.REPAIR 
								|| actionType == ActionData.CRASH_OC_REPAIR 
								|| actionType == ActionData.CRASH_WITH_PROPERTY_REPAIR 
								|| actionType == ActionData.CRASH_WITH_VEHICLE_REPAIR)))) {
					// Movement after the service photo, or after the incident photo of a type
					// without a draw, is the last step: FINISHED is sent and the screen closes
					// with finished set.
					ToastCustom.makeText(getApplicationContext(),
							R.string.action_ended, Toast.LENGTH_LONG).show();
					MediaPlayerUtils.Play(ActionActivity.this,
							R.raw.zasah_ukoncen);
					mService.sendState(CarStatus.FINISHED, actionExtId, carExtId);
					finished = true;
					FLOG.debug("ActionActivity - Finishing ActionActivity on result move fototype!");
					finish();
				} else if (msg.getData().getBoolean("move", false)
						&& msg.getData().getInt("fototype") == Picture.PICTURE_TYPE_INCIDENT
						&& (actionType == ActionData.OPERATION_WITH_DRAW 
						|| actionType == ActionData.CRASH_WITH_PROPERTY
						|| actionType == ActionData.CRASH_WITH_VEHICLE
						|| actionType == ActionData.CRASH_OC
						|| actionType == ActionData.REPAIR_WITH_DRAW)) {
					// Movement after the incident photo of a draw type starts the drive to the
					// service.
					mService.updateCarStateByExtId(carExtId, CarStatus.ROUTE_TO_TARGET);
					initializeRouteToService(true);
				}
				else if (msg.getData().getBoolean("switched", false)) {
					// Same panel choice as the switch_operation broadcast, made after a child
					// screen switched the action type.
					if (mService != null) {
						int actualState = mService.getActionVehicleState();
						if (actualState == CarStatus.ROUTE_TO_ACCIDENT || actualState == CarStatus.PLACE_OF_ACCIDENT) {
							initializeRouteToAccident(true);
						} else if ((actionType == ActionData.REPAIR || actionType == ActionData.OPERATION_WITHOUT_DRAW
								|| actionType == ActionData.CRASH_OC_REPAIR || actionType == ActionData.CRASH_WITH_PROPERTY_REPAIR
								|| actionType == ActionData.CRASH_WITH_VEHICLE_REPAIR)
								&& (actualState == CarStatus.LOADED || actualState == CarStatus.CONFIRMED_ON_TARGET
										|| actualState == CarStatus.PLACE_OF_TARGET || actualState == CarStatus.ROUTE_TO_TARGET
										|| actualState == CarStatus.UNLOAD)) {
							initializePrepareClose();
						} else if ((actionType == ActionData.REPAIR_WITH_DRAW || actionType == ActionData.OPERATION_WITH_DRAW
								|| actionType == ActionData.CRASH_OC || actionType == ActionData.CRASH_WITH_PROPERTY
								|| actionType == ActionData.CRASH_WITH_VEHICLE)
								&& actualState == CarStatus.LOADED) {
							initializePrepareForLeave();
						}
					}

				} else {
					// Without a flag, the photo type decides: draw types after the incident photo
					// wait to leave; draw types after the service photo, and the other five types
					// after either photo, go to the close panel.
					int fototype = msg.getData().getInt("fototype");
					if ((actionType == ActionData.OPERATION_WITH_DRAW || actionType == ActionData.CRASH_WITH_PROPERTY 
							|| actionType == ActionData.CRASH_OC 
							|| actionType == ActionData.CRASH_WITH_VEHICLE 
							|| actionType == ActionData.REPAIR_WITH_DRAW) && fototype == Picture.PICTURE_TYPE_INCIDENT) {
						initializePrepareForLeave();
					} else if (((actionType == ActionData.OPERATION_WITH_DRAW 
							|| actionType == ActionData.CRASH_WITH_PROPERTY 
							|| actionType == ActionData.CRASH_OC
							|| actionType == ActionData.REPAIR_WITH_DRAW
							|| actionType == ActionData.CRASH_WITH_VEHICLE) && fototype == Picture.PICTURE_TYPE_SERVICE)
							|| ((actionType == ActionData.OPERATION_WITHOUT_DRAW
									|| actionType == ActionData.REPAIR
									|| actionType == ActionData.CRASH_OC_REPAIR || actionType == ActionData.CRASH_WITH_VEHICLE_REPAIR
									|| actionType == ActionData.CRASH_WITH_PROPERTY_REPAIR) && (fototype == Picture.PICTURE_TYPE_SERVICE || fototype == Picture.PICTURE_TYPE_INCIDENT))) {
						initializePrepareClose();
					}
				}
			}
			// Set by sendCancelMsg when the service cancels the current action.
			if (msg.getData().getBoolean("canceledInterface", false)) {
				actionCanceled();
			}
			// END from EndActionTask: announces the end and shows the summary of unsent data,
			// whose OK button closes the screen.
			if (msg != null && msg.getData().getInt("messageType") > 0) {
				int messageType = msg.getData().getInt("messageType");
				if (messageType == END) {
					ToastCustom.makeText(getApplicationContext(),
							R.string.action_ended, Toast.LENGTH_LONG).show();
					MediaPlayerUtils.Play(ActionActivity.this,
							R.raw.zasah_ukoncen);
					ActionActivity.this.showAlert(ALERT_UNSENT_MESSAGE);
				}
			}
			// Deferred status from initializeRouteToAccident during a restart, sent 1 s later with
			// the ids captured at posting time.
			if (msg != null && msg.getData().getBoolean("restore", false)) {
				mService.sendState(msg.getData().getInt("state"), msg.getData()
						.getLong("actionExtId"), msg.getData().getLong(
						"carExtId"));
			}

		}
	};

	/**
	 * Take-over timer with two phases told apart by the timer text visibility: while the text is
	 * shown, expiry starts a hidden grace timer of the prolong interval; when the text is already
	 * GONE, expiry sends CANCEL and shows the timeout panel.
	 */
	public class MyCountDownTimer extends CountDownTimer {

		/**
		 * Remaining milliseconds from the last onTick; read for saving state and for extending the
		 * timer.
		 */
		private long timeLeft;

		public MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {

			FLOG.debug("CountDownTimer timeout");
			// Text already hidden means the grace period has run out, so the action is refused and
			// the timeout panel shown.
			if (timerTextView.getVisibility() == TextView.GONE) {
				mService.sendState(CarStatus.CANCEL, actionExtId, carExtId);
				initializeTimeoutInfo();
			} else {
				// Fallbacks of 2 minutes and 3 are used only when the service has no app settings.
				long prolongueTime = 2 * MINUTE;
				int autoSendProlongStateAfterMinutes = 3;
				if (mService.getAppSettings() != null) {
					AppSettings as = mService.getAppSettings();
					autoSendProlongStateAfterMinutes = as
							.getAutoSendProlongStateAfterMinutes();
					prolongueTime = as.getActionProlongueInterval();
				}
				// timeLeft is the value from the last tick, e.g. 1000 ms gives 1, which is below
				// the default 3, so PROLONG is sent to the server.
				if ((timeLeft / 1000) < autoSendProlongStateAfterMinutes) {
					FLOG.debug("Auto prolong!");
					mService.sendState(CarStatus.PROLONG, actionExtId, carExtId);
				}
				// Replaces itself with a new timer and hides the text, so the next expiry takes
				// the cancel branch above; the prolong button is greyed out as well.
				countDownTimer.cancel();
				countDownTimer = null;
				countDownTimer = new MyCountDownTimer(prolongueTime, INTERVAL);
				timerTextView.setVisibility(TextView.GONE);
				countDownTimer.start();
				Button btn = (Button) ActionActivity.this
						.findViewById(R.id.prolong_button);
				btn.setEnabled(false);
				btn.setBackground(getResources().getDrawable(
						R.drawable.button_sedy));
				btn.setTextColor(getResources().getColor(R.color.asapgrey));
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Rebuilds the whole text each second, which also discards anything appended to it
			// when the timer was started.
			timerTextView.setText(getString(R.string.time_left) + " "
					+ millisUntilFinished / 1000 + " "
					+ getString(R.string.second) + "!");
			timeLeft = millisUntilFinished;
			// Beeps and vibrates every 30 s while the text is visible, e.g. at 120000 ms since 120
			// % 30 == 0; the final 0 is excluded.
			if (timerTextView.getVisibility() != TextView.GONE
					&& (millisUntilFinished / 1000) % 30 == 0
					&& millisUntilFinished != 0) {
				MediaPlayerUtils.Play(ActionActivity.this, R.raw.time);
				vibrator.vibrate(1000);
			}
			// Reminder when 23 hours remain, matched on two neighbouring seconds (82800 or 82801)
			// because a tick may skip one; it only happens for timers started with more than 23
			// hours, and opens a dialog with a call option unless one is showing.
			if (millisUntilFinished / 1000 == 23 * 60 * 60 || (millisUntilFinished / 1000 == 23 * 60 * 60 + 1)) {
				MediaPlayerUtils.Play(ActionActivity.this, R.raw.time);
				vibrator.vibrate(1000);
				if (alert == null || !alert.isShowing()) {
					alert = new AlertDialogCustom(ActionActivity.this, R.string.active_action_title,
							R.string.active_action, R.drawable.action);
					alert.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface dialog, int id) {
								
							}
						});
						alert.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int id) {
								// Number built by Utils.getGaPhone from the user's phone and the
								// configured number; ACTION_CALL dials directly.
								String phone = Utils.getGaPhone(mService
										.getUserSettings().getPhone(), mService
										.getAppSettings().getGaPhoneNumber());
								Intent intent = new Intent(Intent.ACTION_CALL,
										Uri.parse("tel:" + phone));
								startActivity(intent);
							}
						});
					alert.show();
				}
			}
		}

		/**
		 * Remaining milliseconds as of the last tick, 0 before the first tick.
		 */
		public long getTimeLeft() {
			return timeLeft;
		}

	}

	/**
	 * Points the service back at this screen after a child screen returns, then forwards the
	 * child's flags to the handler.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			mService.setActivityClass(ActionActivity.class);
		} catch (Exception e) {
			FLOG.error("Exception in ActionActivity: "
					+ Log.getStackTraceString(e));
			Log.e("ActionActivity", "Exception: " + Log.getStackTraceString(e));
		}

		// An absolute end from a child closes this screen too; the result is still posted below,
		// after finish has been called.
		if (data != null && data.hasExtra("absoluteEnd")
				&& data.getBooleanExtra("absoluteEnd", false)) {
			endApp = true;
			FLOG.debug("ActionActivity - Finishing ActionActivity on result absolute end!");
			finish();
		}
		if (data != null) {
			sendResultMsg(data);

		}
	}

	/**
	 * Dismisses open dialogs before the window goes away, sets the result and switches the
	 * notification back to ActivateCarActivity; the result carries absoluteEnd first, else cancel
	 * with finished, else finished alone.
	 */
	@Override
	public void finish() {
		FLOG.debug("ActionActivity - Finish() called!");
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
		Intent data = new Intent();
		Bundle b = new Bundle();
		if (endApp) {
			b.putBoolean("absoluteEnd", true);
		} else if (cancel) {
			b.putBoolean("cancel", cancel);
			b.putBoolean("finished", finished);
		} else {
			b.putBoolean("finished", finished);
		}
		data.putExtras(b);
		setResult(RESULT_OK, data);
		// Skipped when the service never connected.
		if (mService != null) {
			mService.updateNotification(
					ActivateCarActivity.class,
					getString(R.string.app_name) + " "
							+ getString(R.string.app_running));
		}
		super.finish();
	}

	/**
	 * Ends the action off the main thread: shows the progress dialog, sends FINISHED, tries to
	 * flush stored data, deletes action data, then posts END so the summary dialog appears.
	 */
	private class EndActionTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			showProgress(PROGRESS_ENDING_ACTION);
		}

		@Override
		protected String doInBackground(String... params) {
			mService.sendState(CarStatus.FINISHED, actionExtId, carExtId);
			// With 20 or more stored items no flush is tried here and the summary dialog reports
			// how many remain.
			if (mService.getStoredDataCount() < SEND_TRIES_COUNT) {
				sendBeforeFinished(mService.getStoredDataCount());
			}
			mService.deleteAllActionData();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// progressDialog was created in start(), which has run before any end button can be
			// pressed.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			sendMsg(END);
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}

	/**
	 * Posts a message whose only content is the numeric messageType.
	 */
	private void sendMsg(int messageType) {
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("messageType", messageType);
		msgObj.setData(b);
		this.handler.sendMessage(msgObj);
	}

	/**
	 * Posts "enable" after 3000 ms to re-enable the accident-reached button.
	 */
	private void sendEnableMessage() {
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("enable", true);
		msgObj.setData(b);
		this.handler.sendMessageDelayed(msgObj, 3000);
	}
	/**
	 * Posts "enable1" after 3000 ms to re-enable the on-service button.
	 */
	private void sendEnableMessage1() {
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("enable1", true);
		msgObj.setData(b);
		this.handler.sendMessageDelayed(msgObj, 3000);
	}

	/**
	 * Posts "restore" after 1000 ms so the status is sent once the restarted screen is running.
	 */
	private void sendRestoreMsg(int state, long actionExtId, long carExtId) {
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("restore", true);
		b.putInt("state", state);
		b.putLong("actionExtId", actionExtId);
		b.putLong("carExtId", carExtId);
		msgObj.setData(b);
		this.handler.sendMessageDelayed(msgObj, 1000);
	}

	/**
	 * Posts "autoCanceled" after 30000 ms; the handler reads the carExtId field rather than the
	 * value stored here.
	 */
	private void sendAutoCanceledMsg(long carExtId) {
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("autoCanceled", true);
		b.putLong("carExtId", carExtId);
		msgObj.setData(b);
		this.handler.sendMessageDelayed(msgObj, 30000);
	}

	/**
	 * Posts "restarted" at once, for when the service is already bound.
	 */
	private void sendRestartedMsg() {
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("restarted", true);
		msgObj.setData(b);
		this.handler.sendMessage(msgObj);
	}

	/**
	 * Posts "restarted" after 1000 ms, giving a fresh binding time to connect.
	 */
	private void sendRestartedDelayedMsg() {
		Message msgObj = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("restarted", true);
		msgObj.setData(b);
		this.handler.sendMessageDelayed(msgObj, 1000);
	}

	/**
	 * Probes the binding by calling the service; an exception, such as mService still being null,
	 * means it is not connected, so the service is bound again and the restart message delayed 1
	 * s.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		boolean connected = false;
		try {
			mService.getActionExtId();
			connected = true;
		} catch (Exception e) {
			FLOG.error("Exception in ActionActivity: "
					+ Log.getStackTraceString(e));
			Log.e("ActionActivity", "Exception: " + Log.getStackTraceString(e));
		}
		if (connected) {
			sendRestartedMsg();
		} else {
			commIntent = new Intent(getApplicationContext(), CommService.class);
			serviceBind = this.getApplicationContext().bindService(commIntent,
					mConnection, 0);
			sendRestartedDelayedMsg();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Dismisses dialogs, stops the new-action ring when more than 1 s has passed since start(),
	 * releases the wake lock (failures ignored), then stops NFC dispatch and the receiver opened
	 * in onResume.
	 */
	@Override
	protected void onPause() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
		// The same 1000 ms rule as in the handler: the ring is stopped only when start() finished
		// more than a second ago.
		if (CommService.getTime() - startTime > 1000) {
			stopRingingAndVibrating();
		}
		try {
			mService.releaseWake();
		} catch (Exception e) {
		}

		disableForegroundMode();
		unregisterReceiver(broadcastReceiver);
		active = false;
		super.onPause();
	}

	/**
	 * Pairs with onPause: marks the screen active, enables NFC foreground dispatch and registers
	 * the receiver as not exported, so only broadcasts from this app reach it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		active = true;
		enableForegroundMode();

		ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter(
				"cz.sytanor.android.asap"), ContextCompat.RECEIVER_NOT_EXPORTED);
		// A launch intent carrying "speed" opens the move question right away.
		if (getIntent().hasExtra("speed")
				&& getIntent().getBooleanExtra("speed", false)) {
			showDriveQuestion();
		}
	}

	/**
	 * Unbinds only if bindService succeeded, and clears all pending handler messages so no delayed
	 * step runs after destruction.
	 */
	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
		if (serviceBind) {
			this.getApplicationContext().unbindService(mConnection);
		}
		handler.removeCallbacksAndMessages(null);
		try {
			if (countDownTimer != null) {
				countDownTimer.cancel();
				countDownTimer = null;
			}
		} catch (NullPointerException e) {
			FLOG.error("Exception in ActionActivity: "
					+ Log.getStackTraceString(e));
			Log.e("ActionActivity", "Exception: " + Log.getStackTraceString(e));
		}

		super.onDestroy();
	}

	/**
	 * Only sets up views, the vibrator and NFC; binding with flags 0 connects only to an already
	 * running CommService, and the rest of the set-up waits for onServiceConnected.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().hasExtra("extId")) {
			FLOG.debug("ActionActivity started for carExtId: "
					+ getIntent().getExtras().getLong("extId", -1));
		} else {
			FLOG.debug("ActionActivity started for carExtId: " + -1);
		}
		// Lets an incoming action switch the screen on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		saved = savedInstanceState;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.start_action_activity);

		accidentReached = (Button) findViewById(R.id.accident_reached_button);
		onServiceButton = (Button) findViewById(R.id.on_service);

		// Binds on the application context so the binding is not tied to this activity's window;
		// onDestroy unbinds on the same context.
		commIntent = new Intent(getApplicationContext(), CommService.class);
		serviceBind = this.getApplicationContext().bindService(commIntent,
				mConnection, 0);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		waitForNfc = (RelativeLayout) findViewById(R.id.wait_for_nfc);
		waitForConfirmation = (RelativeLayout) findViewById(R.id.wait_for_confirmation);
		waitForCheck = (RelativeLayout) findViewById(R.id.wait_for_check);
		waitForStart = (RelativeLayout) findViewById(R.id.wait_for_start);
		driveQuestionLayout = (RelativeLayout) findViewById(R.id.drive_question);
		routeToAccident = (RelativeLayout) findViewById(R.id.route_to_accident);
		waitForLeave = (RelativeLayout) findViewById(R.id.wait_for_leave);
		leaveQuestionLayout = (RelativeLayout) findViewById(R.id.leave_question);
		routeToService = (RelativeLayout) findViewById(R.id.route_to_service);
		checkNfcOnService = (RelativeLayout) findViewById(R.id.check_nfc_on_service);
		closeAction = (RelativeLayout) findViewById(R.id.close_action_layout);
		timeoutLayout = (RelativeLayout) findViewById(R.id.timeout_layout);
		canceledLayout = (RelativeLayout) findViewById(R.id.canceled_layout);

		topText = (TextView) findViewById(R.id.textView1);
		topLine = (RelativeLayout) findViewById(R.id.top);

		bottom = (RelativeLayout) findViewById(R.id.bottom);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// SINGLE_TOP makes tag intents return to this instance through onNewIntent instead of
		// starting a new screen.
		nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

	}

	/**
	 * First step after the service binds: creates the progress dialog every later showProgress
	 * relies on, reads "extId" and "restart", then either starts a new action or rebuilds a
	 * recreated one.
	 */
	private void start() {

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.wait_for_sent));
		progressDialog.setCancelable(false);

		if (getIntent().getExtras() != null && getIntent().hasExtra("extId")) {
			carExtId = getIntent().getLongExtra("extId", -1);
		}

		restart = false;
		if (getIntent().getExtras() != null
				&& getIntent().hasExtra("restart")) {
			restart = getIntent().getBooleanExtra("restart", false);
		}
		menu = (ImageButton) findViewById(R.id.info);

		// A new action: ring and vibrate for 12 s if the car exists, then show the action summary;
		// an unknown car or empty car list closes the screen.
		if (saved == null && !restart) {

			try {
				// getByExtCar is asked twice; a non-empty list means the car is registered on this
				// device.
				if (carExtId != -1 && mService.getCars() != null
						&& mService.getCars().size() != 0
						&& mService.getByExtCar(carExtId) != null
						&& mService.getByExtCar(carExtId).size() != 0) {
					mediaPlayer = MediaPlayerUtils.Play(ActionActivity.this,
							R.raw.new_action, true, 12000L);
					vibrator.vibrate(12000);
				}
			} catch (Exception e1) {
				FLOG.error("Exception in ActionActivity: "
						+ Log.getStackTraceString(e1));
				Log.e("ActionActivity",
						"Exception: " + Log.getStackTraceString(e1));
			}

			menu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putBoolean("back", false);
					b.putLong("detail", -1);
					b.putString("client", "");
					b.putLong("map", -1);
					Intent i = new Intent(ActionActivity.this,
							MenuActivity.class);
					i.putExtras(b);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (alert != null && alert.isShowing()) {
						alert.dismiss();
					}
					startActivityForResult(i, 0);
				}
			});

			// Car list empty or missing the id means this device cannot serve the action, so it
			// finishes at once.
			try {
				if (carExtId != -1 && mService.getCars() != null
						&& mService.getCars().size() != 0) {
					if (mService.getByExtCar(carExtId) != null
							&& mService.getByExtCar(carExtId).size() != 0) {
						nfcAdapter = NfcAdapter.getDefaultAdapter(this);
						initializeWaitingForCheckLayout();
					} else {
						ToastCustom.makeText(getApplicationContext(),
								R.string.wrong_car, Toast.LENGTH_LONG).show();
						Log.e("ActionActivity", "There is no car with id:"
								+ carExtId + ". Finishing ActionActivity");
						FLOG.error("ActionActivity - There is no car with id:"
								+ carExtId + ". Finishing ActionActivity");
						finish();
					}
				} else {
					Log.e("ActionActivity",
							"There is no car. Finishing ActionActivity");

					FLOG.error("ActionActivity - There is no car. Finishing ActionActivity");
					finish();
				}
			} catch (Exception e) {
				FLOG.error("Exception in ActionActivity: "
						+ Log.getStackTraceString(e));
				Log.e("ActionActivity",
						"Exception: " + Log.getStackTraceString(e));
			}
		} else {
			// After recreation the dialog and progress from the saved state are shown again before
			// the panel is rebuilt.
			if (saved != null) {
				showAlert(saved.getInt("alert", 0));
				showProgress(saved.getInt("progress", 0));
			}
			reinitiate(saved);
		}
		// Marks the moment the screen became ready, used by the 1 s ring rule.
		startTime = CommService.getTime();
	}

	/**
	 * Rebuilds the panel of a given state: restart or no bundle reads ids and state from the
	 * intent with time 0, otherwise everything comes from the bundle; a missing type is looked up,
	 * then the state picks the initializer.
	 */
	private void reinitiate(Bundle savedInstanceState) {
		long timeLeft = 0;
		int state = 0;
		// For a restart timeLeft stays 0, so a state-1 restore starts a full action interval.
		if (restart || savedInstanceState == null) {

			time = 0;
			if (getIntent().getExtras() != null
					&& getIntent().hasExtra("actionExtId")) {
				actionExtId = getIntent().getLongExtra("actionExtId", -1);
			}
			if (getIntent().getExtras() != null
					&& getIntent().hasExtra("activityState")) {
				state = getIntent().getIntExtra("activityState", 0);
			}
		} else {
			time = savedInstanceState.getLong("time");
			carExtId = savedInstanceState.getLong("carExtId");
			actionExtId = savedInstanceState.getLong("actionExtId");
			actionType = savedInstanceState.getInt("actionType");
			timeLeft = savedInstanceState.getLong("timeLeft");
			state = savedInstanceState.getInt("activityState");
		}
		activityState = state;

		// State 0 has no action details yet, so the menu opens without detail, client or map.
		if (activityState == 0) {
			menu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putBoolean("back", false);
					b.putLong("detail", -1);
					b.putString("client", "");
					b.putLong("map", -1);
					Intent i = new Intent(ActionActivity.this,
							MenuActivity.class);
					i.putExtras(b);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (alert != null && alert.isShowing()) {
						alert.dismiss();
					}
					startActivityForResult(i, 0);
				}
			});
		} else {
			menu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String client = "";
					try {
						if (mService.getActionDataExtId(actionExtId) != null) {
							client = mService.getActionDataExtId(actionExtId)
									.getPhone();
						}
					} catch (Exception e) {
						FLOG.error("Exception in ActionActivity: "
								+ Log.getStackTraceString(e));
						Log.e("ActionActivity",
								"Exception: " + Log.getStackTraceString(e));
					}
					Bundle b = new Bundle();
					// From state 5 on the menu is told it may go back.
					if (activityState > 4) {
						b.putBoolean("back", true);
					} else {
						b.putBoolean("back", false);
					}
					b.putLong("detail", actionExtId);
					b.putString("client", client);
					b.putLong("map", actionExtId);
					Intent i = new Intent(ActionActivity.this,
							MenuActivity.class);
					i.putExtras(b);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (alert != null && alert.isShowing()) {
						alert.dismiss();
					}
					startActivityForResult(i, 0);
				}
			});
		}

		// Type lookup failure is only logged; the switch below still runs.
		try {
			if (actionType < 1) {
				actionType = mService.getActionDataExtId(actionExtId)
						.getOperationType();
			}
		} catch (Exception e1) {
			FLOG.error("Exception in ActionActivity: "
					+ Log.getStackTraceString(e1));
			Log.e("ActionActivity", "Exception: " + Log.getStackTraceString(e1));
		}

		try {

			// States 4 and 5 both resume at the leave panel; 12 reopens the service photo; 8 goes
			// to the close panel for the five types without a draw and to the incident photo
			// otherwise; 9 and 10 reopen the close panel; any other value leaves the layout
			// untouched.
			switch (activityState) {
			case 0:
				initializeWaitingForCheckLayout();
				break;
			case 1:
				initializeNfc(timeLeft);
				break;
			case 2:
				initializeWaitingForStartLayout();
				break;
			case 3:
				initializeRouteToAccident(true);
				break;
			case 4:
				initializePrepareForLeave();
				break;
			case 5:
				initializePrepareForLeave();
				break;
			case 6:
				initializeRouteToService(true);
				break;
			case 7:
				checkNfcOnService();
				break;
			case 12:
				Intent fotoIntent1 = new Intent(ActionActivity.this,
						MakeFotoActivity.class);
				Bundle bundle1 = new Bundle();

				bundle1.putLong("actionExtId", actionExtId);
				bundle1.putLong("extId", carExtId);
				bundle1.putInt("fototype", Picture.PICTURE_TYPE_SERVICE);

				fotoIntent1.putExtras(bundle1);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (alert != null && alert.isShowing()) {
					alert.dismiss();
				}
				startActivityForResult(fotoIntent1, 0);

				break;

			case 8:
				if (actionType == ActionData.OPERATION_WITHOUT_DRAW
						|| actionType == ActionData.REPAIR
						|| actionType == ActionData.CRASH_OC_REPAIR 
						|| actionType == ActionData.CRASH_WITH_PROPERTY_REPAIR 
						|| actionType == ActionData.CRASH_WITH_VEHICLE_REPAIR) {
					initializePrepareClose();
				} else {
					Intent i = new Intent(ActionActivity.this,
							MakeFotoActivity.class);
					Bundle b = new Bundle();
					b.putLong("actionExtId", actionExtId);
					b.putLong("extId", carExtId);
					b.putInt("fototype", Picture.PICTURE_TYPE_INCIDENT);
					i.putExtras(b);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (alert != null && alert.isShowing()) {
						alert.dismiss();
					}
					startActivityForResult(i, 0);
				}
				break;
			case 9:
				initializePrepareClose();
				break;
			case 10:
				initializePrepareClose();
				break;
			case 13:
				waitForConfirmation();

				break;
			default:
				break;
			}
		} catch (Exception e) {
			FLOG.error("Exception in ActionActivity: "
					+ Log.getStackTraceString(e));
			Log.e("ActionActivity", "Exception: " + Log.getStackTraceString(e));
		}
	}

	/**
	 * State 13: shows a summary of the new action with a take button, dismisses the new-action
	 * notification and fills the table with description, from, to and car rows.
	 */
	private void waitForConfirmation() {

		activityState = 13;
		waitForConfirmation.setVisibility(RelativeLayout.VISIBLE);
		waitForNfc.setVisibility(RelativeLayout.GONE);
		waitForCheck.setVisibility(RelativeLayout.GONE);
		waitForStart.setVisibility(RelativeLayout.GONE);
		driveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToAccident.setVisibility(RelativeLayout.GONE);
		waitForLeave.setVisibility(RelativeLayout.GONE);
		leaveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToService.setVisibility(RelativeLayout.GONE);
		checkNfcOnService.setVisibility(RelativeLayout.GONE);
		closeAction.setVisibility(RelativeLayout.GONE);
		timeoutLayout.setVisibility(RelativeLayout.GONE);
		canceledLayout.setVisibility(RelativeLayout.GONE);

		topText.setText(getString(R.string.new_action));

		topLine.setBackgroundColor(getResources().getColor(R.color.asaporange));

		bottom.setVisibility(RelativeLayout.GONE);

		TableLayout summary = (TableLayout) findViewById(R.id.action_summary);

		// May be null; the next lines then throw and are only logged, leaving the previous ids in
		// place.
		ActionData ad = mService.getActionDataCarExtId(carExtId);

		try {
			actionExtId = ad.getExtId();
			actionType = ad.getOperationType();
		} catch (Exception e1) {
			FLOG.error("Exception in ActionActivity: "
					+ Log.getStackTraceString(e1));
			Log.e("ActionActivity", "Exception: " + Log.getStackTraceString(e1));
		}
		// The notification is keyed by the local record id.
		if (ad != null) {
			mService.dismissNewNotification(ad.getId());
		}

		// Each row sits in its own try block, so one missing value drops only that row.
		try {
			TableRow descRow = new TableRow(this);
			descRow.setLayoutParams(new TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			descRow.setBackground(getResources().getDrawable(
					R.drawable.list_back));
			descRow.addView(Utils.getDescTextView(getString(R.string.desc),
					getApplicationContext(), getDisplayDimension().x));
			descRow.addView(Utils.getInfoTextView(mService
					.getActionDataCarExtId(carExtId).getIncidentDesc(),
					getApplicationContext(), getDisplayDimension().x));
			summary.addView(descRow);
		} catch (Exception e) {
			FLOG.error("Exception in ActionActivity: "
					+ Log.getStackTraceString(e));
			Log.e("ActionActivity", "Exception: " + Log.getStackTraceString(e));
		}
		// Transparent 3 px spacer between rows.
		TextView r1 = new TextView(this);
		r1.setHeight(3);
		r1.setBackgroundColor(Color.argb(0, 0, 0, 0));
		summary.addView(r1);

		try {
			TableRow descRow1 = new TableRow(this);
			descRow1.setLayoutParams(new TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			descRow1.setBackground(getResources()
					.getDrawable(R.drawable.list_back));
			descRow1.addView(Utils.getDescTextView(getString(R.string.from),
					getApplicationContext(), getDisplayDimension().x));
			descRow1.addView(Utils.getInfoTextView(mService
					.getActionDataCarExtId(carExtId).getTargetAddress(),
					getApplicationContext(), getDisplayDimension().x));

			summary.addView(descRow1);
		} catch (Exception e) {
			FLOG.error("Exception in ActionActivity: "
					+ Log.getStackTraceString(e));
			Log.e("ActionActivity", "Exception: " + Log.getStackTraceString(e));
		}
		TextView r2 = new TextView(this);
		r2.setHeight(3);
		r2.setBackgroundColor(Color.argb(0, 0, 0, 0));
		summary.addView(r2);

		try {
			TableRow descRow2 = new TableRow(this);
			descRow2.setLayoutParams(new TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			descRow2.setBackground(getResources()
					.getDrawable(R.drawable.list_back));
			descRow2.addView(Utils.getDescTextView(getString(R.string.to),
					getApplicationContext(), getDisplayDimension().x));

			descRow2.addView(Utils.getInfoTextView(mService
					.getActionDataCarExtId(carExtId).getServiceAddress(),
					getApplicationContext(), getDisplayDimension().x));

			summary.addView(descRow2);
		} catch (Exception e) {
			FLOG.error("Exception in ActionActivity: "
					+ Log.getStackTraceString(e));
			Log.e("ActionActivity", "Exception: " + Log.getStackTraceString(e));
		}

		TextView r3 = new TextView(this);
		r3.setHeight(3);
		r3.setBackgroundColor(Color.argb(0, 0, 0, 0));
		summary.addView(r3);

		try {
			TableRow descRow3 = new TableRow(this);
			descRow3.setLayoutParams(new TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			descRow3.setBackground(getResources()
					.getDrawable(R.drawable.list_back));
			descRow3.addView(Utils.getDescTextView(getString(R.string.car_desc),
					getApplicationContext(), getDisplayDimension().x));
			// Dashes are removed and the text trimmed before display.
			descRow3.addView(Utils.getInfoTextView(
					mService.getActionDataCarExtId(carExtId).getCarDesc()
							.replace("-", "").trim(), getApplicationContext(),
					getDisplayDimension().x));

			summary.addView(descRow3);
		} catch (Exception e) {
			FLOG.error("Exception in ActionActivity: "
					+ Log.getStackTraceString(e));
			Log.e("ActionActivity", "Exception: " + Log.getStackTraceString(e));
		}

		// Opening the menu from the summary also silences the ring.
		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putBoolean("back", false);
				b.putLong("detail", -1);
				b.putString("client", "");
				b.putLong("map", -1);
				Intent i = new Intent(ActionActivity.this, MenuActivity.class);
				i.putExtras(b);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (alert != null && alert.isShowing()) {
					alert.dismiss();
				}
				startActivityForResult(i, 0);
				stopRingingAndVibrating();
			}
		});

		Button takeButton = (Button) findViewById(R.id.take_action_button);
		// Taking the action marks the stored record active, resets the final check boxes, sends
		// START_ACTION, deactivates the other cars and starts the NFC take-over with a full
		// interval.
		takeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopRingingAndVibrating();
				try {
					mService.getActionDataCarExtId(carExtId).setActionState(ActionData.ACTION_STATE_ACTIVE);
				} catch (Exception e) {
					FLOG.error("Exception in ActionActivity: "
							+ Log.getStackTraceString(e));
					Log.e("ActionActivity",
							"Exception: " + Log.getStackTraceString(e));
				}
				mService.resetFinalCheckboxes();
				mService.sendState(CarStatus.START_ACTION, actionExtId, carExtId);
				mService.deactivateCarsNotInAction(carExtId);
				initializeNfc(0);
			}
		});

		Button notTakeButton = (Button) findViewById(R.id.not_take_action_button);
		notTakeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopRingingAndVibrating();
				showAlert(ALERT_NOT_TAKE);
			}
		});
		// The refuse button is hidden, so ALERT_NOT_TAKE is not reachable from this panel.
		notTakeButton.setVisibility(Button.GONE);

	}

	/**
	 * Flushes stored data synchronously until nothing is left or 20 rounds have run, e.g. 5
	 * stored, first call leaves 2, second leaves 0: two rounds; runs on the EndActionTask worker
	 * thread.
	 */
	private void sendBeforeFinished(int sdc) {
		int cnt = 0;
		while (sdc != 0 && cnt < SEND_TRIES_COUNT) {
			cnt++;
			sdc = mService.sendStoredDataNotThreaded();
		}
	}

	/**
	 * Records the progress code even when the dialog is already visible; any code other than
	 * PROGRESS_ENDING_ACTION just clears the record.
	 */
	private void showProgress(int progressType) {
		switch (progressType) {
		case PROGRESS_ENDING_ACTION:
			progressShowing = PROGRESS_ENDING_ACTION;
			if (!progressDialog.isShowing()) {
				progressDialog.setMessage(getString(R.string.ending_action));
				progressDialog.show();
			}
			break;
		default:
			progressShowing = 0;
			break;
		}
	}

	/**
	 * Screen size in pixels, used to size the summary row text views.
	 */
	private Point getDisplayDimension() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/**
	 * Each case builds a new dialog into the alert field and records its code in alertTypeShowing,
	 * which onSaveInstanceState saves.
	 */
	private void showAlert(int alertType) {
		switch (alertType) {
		case ALERT_NOT_TAKE:
			alertTypeShowing = ALERT_NOT_TAKE;
			alert = new AlertDialogCustom(this, R.string.action_cancelation,
					R.string.not_take_question, R.drawable.not_activated);
			alert.setNegativeButton(R.string.back,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			alert.setPositiveButton(R.string.truly_not_take,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							MediaPlayerUtils.Play(ActionActivity.this,
									R.raw.zasah_odmitnut);
							mService.sendState(CarStatus.CANCEL,
									actionExtId, carExtId);
							cancel = true;
							FLOG.debug("ActionActivity - Finishing ActionActivity alert not take!");
							ActionActivity.this.finish();
						}
					});

			alert.show();
			break;
		// No clears the move flag and the stored move coordinates; Yes posts "dialend" so the
		// handler advances the state.
		case ALERT_MOVE_DETECTED:
			FLOG.debug("Move alert dialog");
			alertTypeShowing = ALERT_MOVE_DETECTED;
			alert = new AlertDialogCustom(this, R.string.move_detected_title,
					R.string.move_detected, R.drawable.move);
			alert.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							alertTypeShowing = NO_ALERT;
							driveQuestionVisible = false;
							mService.eraseMoveCoord();
						}
					});
			alert.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							alertTypeShowing = NO_ALERT;
							FLOG.debug("ActionActivity - Move accepted!");
							sendDialEndMsg();
						}
					});

			alert.show();
			break;
		// Shows how many stored items are still unsent, or the no-data text at 0; OK is the only
		// button and closes the screen as finished.
		case ALERT_UNSENT_MESSAGE:
			alertTypeShowing = ALERT_UNSENT_MESSAGE;
			int unsentDataCount = mService.getStoredDataCount();
			String unsentMessage = getString(R.string.no_data);
			if (unsentDataCount != 0) {
				unsentMessage = unsentDataCount + " "
						+ getString(R.string.data_to_sent);
			}
			alert = new AlertDialogCustom(this,
					getString(R.string.action_summary), unsentMessage,
					R.drawable.message);
			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finished = true;
							FLOG.debug("ActionActivity - Finishing ActionActivity showAlert, unsent messages!");
							ActionActivity.this.finish();
						}
					});
			alert.show();
			break;
		// Arrival at the service: reports PLACE_OF_TARGET and switches to the NFC check there.
		case ALERT_CONFIRM2:
			alertTypeShowing = ALERT_CONFIRM;
			alert = new AlertDialogCustom(this, R.string.accept,
					R.string.accept_text, R.drawable.take_confirm);
			alert.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							alertTypeShowing = NO_ALERT;

						}
					});
			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							alertTypeShowing = NO_ALERT;
							opened = 0;
							mService.sendState(CarStatus.PLACE_OF_TARGET,
									actionExtId, carExtId);
							MediaPlayerUtils.Play(ActionActivity.this,
									R.raw.prijezd_na_misto_slozeni);
							checkNfcOnService();
							FLOG.debug("ActionActivity - confirmation 5 minutes after start ride to service!");
						}
					});

			alert.show();
			break;
		// Arrival at the accident: the five types without a draw go to an NFC check first; every
		// other type reports PLACE_OF_ACCIDENT, sets state 4 and opens the incident photo.
		case ALERT_CONFIRM:
			alertTypeShowing = ALERT_CONFIRM;
			alert = new AlertDialogCustom(this, R.string.accept,
					R.string.accept_text, R.drawable.take_confirm);
			alert.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							alertTypeShowing = NO_ALERT;

						}
					});
			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							alertTypeShowing = NO_ALERT;
							opened = 0;
							// Reads the stored record five times; a missing record here throws
							// inside the click handler.
							if (mService.getActionDataExtId(actionExtId)
									.getOperationType() != ActionData.OPERATION_WITHOUT_DRAW
									&& mService.getActionDataExtId(actionExtId)
											.getOperationType() != ActionData.REPAIR
									&& mService.getActionDataExtId(actionExtId)
											.getOperationType() != ActionData.CRASH_WITH_PROPERTY_REPAIR
									&& mService.getActionDataExtId(actionExtId)
											.getOperationType() != ActionData.CRASH_WITH_VEHICLE_REPAIR
									&& mService.getActionDataExtId(actionExtId)
										.getOperationType() != ActionData.CRASH_OC_REPAIR) {
								mService.sendState(
										CarStatus.PLACE_OF_ACCIDENT,
										actionExtId, carExtId);
								Intent i = new Intent(ActionActivity.this,
										MakeFotoActivity.class);
								Bundle b = new Bundle();
								b.putLong("actionExtId", actionExtId);
								b.putLong("extId", carExtId);
								b.putInt("fototype", Picture.PICTURE_TYPE_INCIDENT);
								i.putExtras(b);
								activityState = 4;

								MediaPlayerUtils.Play(ActionActivity.this,
										R.raw.prijezd_na_misto_zasahu);

								if (progressDialog != null
										&& progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								if (alert != null && alert.isShowing()) {
									alert.dismiss();
								}
								startActivityForResult(i, 0);
							} else {
								checkNfcBeforeAccident();
							}
							FLOG.debug("ActionActivity - confirmation 5 minutes after start ride to accident!");
						}
					});

			alert.show();
			break;
		case NO_ALERT:
		default:
			alertTypeShowing = NO_ALERT;
			break;
		}
	}

	/**
	 * Restores the ids, the state and the two dialog codes that can be reopened; the actual dialog
	 * is shown by the delayed "restarted" message.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		actionExtId = savedInstanceState.getLong("actionExtId", -1);
		actionType = savedInstanceState.getInt("actionType", -1);

		if (savedInstanceState.getInt("alert", 0) == ALERT_UNSENT_MESSAGE) {
			alertTypeShowing = ALERT_UNSENT_MESSAGE;
		}
		if (savedInstanceState.getInt("alert", 0) == ALERT_MOVE_DETECTED) {
			alertTypeShowing = ALERT_MOVE_DETECTED;
		}

		if (savedInstanceState.getInt("progress", 0) == PROGRESS_ENDING_ACTION) {
			progressShowing = PROGRESS_ENDING_ACTION;
		}
		// shown by the restarted message, once the service and the progress dialog are there
		sendRestartedDelayedMsg();
		activityState = savedInstanceState.getInt("activityState");

		carExtId = savedInstanceState.getLong("carExtId");

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys read back by reinitiate and onRestoreInstanceState; alert and progress codes
	 * are written only when positive, so a missing key reads back as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (mChronometer != null) {
			savedInstanceState.putLong("time", mChronometer.getBase()
					- SystemClock.elapsedRealtime());
		}

		if (alertTypeShowing > 0) {
			savedInstanceState.putInt("alert", alertTypeShowing);
		}
		if (progressShowing > 0) {
			savedInstanceState.putInt("progress", progressShowing);
		}
		savedInstanceState.putInt("activityState", activityState);

		savedInstanceState.putLong("carExtId", carExtId);

		savedInstanceState.putLong("actionExtId", actionExtId);

		savedInstanceState.putInt("actionType", actionType);

		// 0 when no timer runs, which reinitiate turns into a full interval for state 1.
		if (countDownTimer != null) {
			savedInstanceState.putLong("timeLeft", countDownTimer.getTimeLeft());
		} else {
			savedInstanceState.putLong("timeLeft", 0);
		}

		if (alert != null && alert.isShowing()) {
			if (activityState == 9) {
				savedInstanceState.putBoolean("endDialog", true);
			}
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Connection callback: stores the service, posts "connected" so start() follows later on the
	 * handler, points the notification at this screen, reruns reinitiate for a restart and
	 * registers this screen for doCancelAction callbacks.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = (CommService) ((LocalBinder) service).getService();

			sendConnMsg();
			mService.setActivityClass(ActionActivity.class);
			mService.updateNotification(
					ActionActivity.class,
					getString(R.string.app_name) + " "
							+ getString(R.string.app_in_action));
			// Reads the restart flag as it stands at connection time, before start() refreshes it
			// from the intent.
			if (restart) {
				FLOG.debug("Reiinitializing after restart");
				ActionActivity.this.reinitiate(null);
			}

			mService.setCallbacks(ActionActivity.this);
		}

		// Binds again right away so a later connection restores mService.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBind = ActionActivity.this.getApplicationContext()
					.bindService(commIntent, mConnection, 0);
		}
	};

	/**
	 * Routes ACTION_TAG_DISCOVERED tags to this activity while it is in front; paired with
	 * disableForegroundMode in onPause.
	 */
	public void enableForegroundMode() {
		IntentFilter tagDetected = new IntentFilter(
				NfcAdapter.ACTION_TAG_DISCOVERED);
		IntentFilter[] writeTagFilters = new IntentFilter[] { tagDetected };
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent,
					writeTagFilters, null);
		}
	}

	public void disableForegroundMode() {
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	/**
	 * State 1, waiting for the car's NFC scan after taking the action; timeLeft 0 means a fresh
	 * start with the full action interval. A timer over 10 minutes starts in the hidden phase with
	 * the prolong button grey, e.g. an interval of 900000 ms exceeds 600000, so its expiry cancels
	 * the action directly.
	 */
	private void initializeNfc(long timeLeft) {
		activityState = 1;
		waitForNfc.setVisibility(RelativeLayout.VISIBLE);
		waitForCheck.setVisibility(RelativeLayout.GONE);
		waitForStart.setVisibility(RelativeLayout.GONE);
		driveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToAccident.setVisibility(RelativeLayout.GONE);
		waitForLeave.setVisibility(RelativeLayout.GONE);
		leaveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToService.setVisibility(RelativeLayout.GONE);
		checkNfcOnService.setVisibility(RelativeLayout.GONE);
		closeAction.setVisibility(RelativeLayout.GONE);
		waitForConfirmation.setVisibility(RelativeLayout.GONE);
		timeoutLayout.setVisibility(RelativeLayout.GONE);
		canceledLayout.setVisibility(RelativeLayout.GONE);
		try {
			if (CommService.getTime() - startTime > 1000l) {
				stopRingingAndVibrating();
			}
		} catch (Exception e2) {
			FLOG.error("Exception in ActionActivity: "
					+ Log.getStackTraceString(e2));
			Log.e("ActionActivity", "Exception: " + Log.getStackTraceString(e2));
		}

		// The take-over sound plays for a fresh start (timeLeft still 0 here) and for restores of
		// 10 minutes or less.
		if (timeLeft <= 10 * 60 * 1000) {
			MediaPlayerUtils.Play(ActionActivity.this, R.raw.zasah_prijat);
		}

		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String client = "";
				try {
					if (mService.getActionDataExtId(actionExtId) != null) {
						client = mService.getActionDataExtId(actionExtId)
								.getPhone();
					}
				} catch (Exception e1) {
					FLOG.error("Exception in ActionActivity: "
							+ Log.getStackTraceString(e1));
					Log.e("ActionActivity",
							"Exception: " + Log.getStackTraceString(e1));
				}
				Bundle b = new Bundle();
				b.putBoolean("back", false);
				b.putLong("detail", actionExtId);
				b.putString("client", client);
				b.putLong("map", actionExtId);
				Intent i = new Intent(ActionActivity.this, MenuActivity.class);
				i.putExtras(b);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (alert != null && alert.isShowing()) {
					alert.dismiss();
				}
				startActivityForResult(i, 0);
			}
		});

		topText.setText(getString(R.string.checking_nfc));

		topLine
				.setBackgroundColor(getResources().getColor(R.color.asaporange));

		bottom.setVisibility(RelativeLayout.GONE);

		activateCarByNfc = (TextView) findViewById(R.id.activateCarByNfc);

		// Appends the description and plate of the first car with this id to the prompt.
		try {
			activateCarByNfc.setText(activateCarByNfc.getText() + " "
					+ mService.getByExtCar(carExtId).get(0).getDesc() + " "
					+ mService.getByExtCar(carExtId).get(0).getPlate());
		} catch (Exception e) {
			FLOG.error("Exception in ActionActivity: "
					+ Log.getStackTraceString(e));
			Log.e("ActionActivity", "Exception: " + Log.getStackTraceString(e));
		}
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		final Button prolongButton = (Button) findViewById(R.id.prolong_button);
		// Prolong sends PROLONG and restarts the timer with the prolong interval in the hidden
		// phase, so if that timer runs out the action is cancelled.
		prolongButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				countDownTimer.getTimeLeft();
				try {
					long prolongueTime = mService.getAppSettings()
							.getActionProlongueInterval();
					mService.sendState(CarStatus.PROLONG, actionExtId, carExtId);
					countDownTimer.cancel();
					countDownTimer = null;
					countDownTimer = new MyCountDownTimer(prolongueTime,
							INTERVAL);
					timerTextView.setText(timerTextView.getText()
							+ String.valueOf(prolongueTime / 1000));
					timerTextView.setVisibility(TextView.GONE);
					countDownTimer.start();
					if (v.getId() == R.id.prolong_button) {
						Button btn = (Button) ActionActivity.this
								.findViewById(R.id.prolong_button);
						btn.setEnabled(false);
						btn.setBackground(getResources().getDrawable(
								R.drawable.button_sedy));
						btn.setTextColor(getResources().getColor(R.color.asapgrey));
					}
				} catch (Exception e) {
					FLOG.error("Exception in ActionActivity: "
							+ Log.getStackTraceString(e));
					Log.e("ActionActivity",
							"Exception: " + Log.getStackTraceString(e));
				}
			}
		});
		// Above 10 minutes the prolong option is not offered.
		if (timeLeft > 10 * 60 * 1000) {
			prolongButton.setEnabled(false);
			prolongButton.setBackground(getResources().getDrawable(
					R.drawable.button_sedy));
			prolongButton.setTextColor(getResources().getColor(R.color.asapgrey));
		}
		// The local startTime shadows the field and holds the action interval from settings;
		// missing settings are only logged and no timer starts.
		try {
			long startTime = mService.getAppSettings().getActionInterval();
			if (timeLeft == 0) {
				timeLeft = startTime;
			}
			timerTextView = (TextView) findViewById(R.id.timer);
			countDownTimer = new MyCountDownTimer(timeLeft, INTERVAL);
			if (timeLeft > 10 * 60 * 1000) {
				timerTextView.setVisibility(TextView.GONE);
			}
			timerTextView
					.setText(timerTextView.getText() + String.valueOf(timeLeft / 1000));
			countDownTimer.start();
		} catch (Exception e) {
			FLOG.error("Exception in ActionActivity: "
					+ Log.getStackTraceString(e));
			Log.e("ActionActivity", "Exception: " + Log.getStackTraceString(e));
		}
	}

	/**
	 * Handles tag scans: the tag id as hex is matched, ignoring case, against the tag ids of the
	 * cars with carExtId, and the car's server status and then activityState decide the next step.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			// A scan resets the chronometer offset.
			time = 0;
			mytag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			// A scan within 3000 ms of the last accepted one is treated like an empty chip.
			if (mytag != null
					&& (CommService.getTime() - nfcTime > NFC_REPEATE_BLOCK_CHECK_INTERVAL)) {
				CarStatus cs = mService.getStatusByExtId(carExtId);
				List<Car> carList = mService.getByExtCar(carExtId);
				Car car = null;
				if (carList != null && carList.size() > 0) {
					// When several cars match, the last one wins; a null tag id on a car would
					// throw here.
					for (Car c : carList) {
						if (c.getTagId()
								.toLowerCase()
								.equals(Utils.bytesToHexString(mytag.getId())
										.toLowerCase())) {
							car = c;
						}
					}
				} else {
					FLOG.error("There is no car with used nfc chip!");
				}
				if (car != null) {
					// Only a scan of the right car opens the block window, so a wrong car does not
					// delay the next try.
					nfcTime = CommService.getTime();
					// PLACE_OF_TARGET: confirms the car at the service and opens the service photo
					// with state 10.
					if (cs.getState() == CarStatus.PLACE_OF_TARGET) {
						mService.sendState(CarStatus.CONFIRMED_ON_TARGET,
								actionExtId, carExtId);
						MediaPlayerUtils.PlayMore(ActionActivity.this, 100L, R.raw.success,
								R.raw.vozidlo_overeno);
						Intent i = new Intent(ActionActivity.this,
								MakeFotoActivity.class);
						Bundle b = new Bundle();
						b.putLong("actionExtId", actionExtId);
						b.putLong("extId", carExtId);
						b.putInt("fototype", Picture.PICTURE_TYPE_SERVICE);
						i.putExtras(b);
						activityState = 10;

						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (alert != null && alert.isShowing()) {
							alert.dismiss();
						}
						startActivityForResult(i, 0);

					} else if (cs.getState() == CarStatus.START_ACTION) {
						// START_ACTION: confirms the take-over, stops the timer and shows the
						// route to the accident with its button greyed for 3 s.
						mService.sendState(CarStatus.CONFIRMED, actionExtId,
								carExtId);
						countDownTimer.cancel();
						countDownTimer = null;
						MediaPlayerUtils.PlayMore(ActionActivity.this, 100L, R.raw.success,
								R.raw.vozidlo_overeno_a_na_ceste_k_zasahu);
						menu.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String client = "";
								if (mService.getActionDataExtId(actionExtId) != null) {
									client = mService.getActionDataExtId(
											actionExtId).getPhone();
								}
								Bundle b = new Bundle();
								b.putBoolean("back", true);
								b.putLong("detail", actionExtId);
								b.putString("client", client);
								b.putLong("map", actionExtId);
								Intent i = new Intent(ActionActivity.this,
										MenuActivity.class);
								i.putExtras(b);
								if (progressDialog != null
										&& progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								if (alert != null && alert.isShowing()) {
									alert.dismiss();
								}
								startActivityForResult(i, 0);

							}
						});
						initializeRouteToAccident(false);
					} else {
						// Any other status is resolved by the screen state: 1 or 3 report the
						// accident site and open the incident photo, 2 starts the route, 4 or 5
						// start the drive to the service, 6 reports arrival and confirmation and
						// opens the service photo, 9 ends the action, 10 finishes.
						switch (activityState) {
						case 0:
							initializeWaitingForCheckLayout();
							break;
						case 1:
							mService.sendState(CarStatus.PLACE_OF_ACCIDENT,
									actionExtId, carExtId);
							Intent i1 = new Intent(ActionActivity.this,
									MakeFotoActivity.class);
							Bundle b1 = new Bundle();
							b1.putLong("actionExtId", actionExtId);
							b1.putLong("extId", carExtId);
							b1.putInt("fototype", Picture.PICTURE_TYPE_INCIDENT);
							i1.putExtras(b1);
							activityState = 4;

							MediaPlayerUtils.PlayMore(ActionActivity.this,
									100L, R.raw.success, R.raw.prijezd_na_misto_zasahu);
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							if (alert != null && alert.isShowing()) {
								alert.dismiss();
							}
							startActivityForResult(i1, 0);
							break;
						case 2:
							MediaPlayerUtils.Play(ActionActivity.this,
									R.raw.success);
							if (mChronometer != null) {
								mChronometer.stop();
							}
							mService.sendState(CarStatus.ROUTE_TO_ACCIDENT,
									actionExtId, carExtId);
							initializeRouteToAccident(false);

							break;
						case 3:
							mService.sendState(CarStatus.PLACE_OF_ACCIDENT,
									actionExtId, carExtId);
							Intent i3 = new Intent(ActionActivity.this,
									MakeFotoActivity.class);
							Bundle b3 = new Bundle();
							b3.putLong("actionExtId", actionExtId);
							b3.putLong("extId", carExtId);
							b3.putInt("fototype", Picture.PICTURE_TYPE_INCIDENT);
							i3.putExtras(b3);
							activityState = 4;

							MediaPlayerUtils.PlayMore(ActionActivity.this,
									100L, R.raw.success, R.raw.prijezd_na_misto_zasahu);
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							if (alert != null && alert.isShowing()) {
								alert.dismiss();
							}
							startActivityForResult(i3, 0);
							break;
						case 4:
							mService.sendState(CarStatus.ROUTE_TO_TARGET,
									actionExtId, carExtId);
							MediaPlayerUtils.PlayMore(ActionActivity.this,
									100L, R.raw.success, R.raw.odjezd_k_mistu_slozeni);
							initializeRouteToService(true);
							break;
						case 5:
							mService.sendState(CarStatus.ROUTE_TO_TARGET,
									actionExtId, carExtId);
							MediaPlayerUtils.PlayMore(ActionActivity.this,
									100L, R.raw.success, R.raw.odjezd_k_mistu_slozeni);
							initializeRouteToService(true);
							break;
						case 6:
							mService.sendState(CarStatus.PLACE_OF_TARGET, actionExtId,
									carExtId);
							MediaPlayerUtils.PlayMore(ActionActivity.this,
									100L, R.raw.success, R.raw.prijezd_na_misto_slozeni);
							mService.sendState(CarStatus.CONFIRMED_ON_TARGET, actionExtId, carExtId);
							Intent i4 = new Intent(ActionActivity.this,
									MakeFotoActivity.class);
							Bundle b4 = new Bundle();
							b4.putLong("actionExtId", actionExtId);
							b4.putLong("extId", carExtId);
							b4.putInt("fototype", Picture.PICTURE_TYPE_SERVICE);
							i4.putExtras(b4);
							activityState = 10;
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							if (alert != null && alert.isShowing()) {
								alert.dismiss();
							}
							startActivityForResult(i4, 0);
							break;
						// Ending here runs the same task as the end button.
						case 9:
							EndActionTask task = new EndActionTask();
							task.execute();
							break;
						// State 10 closes the action directly with FINISHED.
						case 10:
							mService.sendState(CarStatus.FINISHED, actionExtId, carExtId);
							finished = true;
							FLOG.debug("ActionActivity - Finishing ActionActivity activity state case 10!");
							finish();
							break;
						default:
							break;
						}
					}
				} else {
					// Known car id but a different tag: failure sound and wrong-car toast, no
					// state change.
					MediaPlayerUtils.PlayMore(ActionActivity.this, 100L,
							R.raw.unsuccess, R.raw.chybne_vozidlo);
					ToastCustom.makeText(getApplicationContext(),
							R.string.wrong_car, Toast.LENGTH_LONG).show();
				}

			} else {
				// No tag in the intent, or a repeat inside the block window.
				FLOG.debug("ActionActivity - empty nfc");
				ToastCustom.makeText(getApplicationContext(),
						R.string.empty_chip, Toast.LENGTH_LONG).show();
				MediaPlayerUtils.Play(ActionActivity.this, R.raw.unsuccess);
			}
		}
	}

	/**
	 * State 2: runs the chronometer from the saved offset until the crew starts the route with the
	 * start button.
	 */
	private void initializeWaitingForStartLayout() {
		activityState = 2;
		waitForNfc.setVisibility(RelativeLayout.GONE);
		waitForCheck.setVisibility(RelativeLayout.GONE);
		waitForStart.setVisibility(RelativeLayout.VISIBLE);
		driveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToAccident.setVisibility(RelativeLayout.GONE);
		waitForLeave.setVisibility(RelativeLayout.GONE);
		leaveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToService.setVisibility(RelativeLayout.GONE);
		checkNfcOnService.setVisibility(RelativeLayout.GONE);
		closeAction.setVisibility(RelativeLayout.GONE);
		waitForConfirmation.setVisibility(RelativeLayout.GONE);
		timeoutLayout.setVisibility(RelativeLayout.GONE);
		canceledLayout.setVisibility(RelativeLayout.GONE);

		topText.setText(getString(R.string.wait_for_start));

		topLine
				.setBackgroundColor(getResources().getColor(R.color.asaporange));

		bottom.setVisibility(RelativeLayout.GONE);

		mChronometer = (Chronometer) findViewById(R.id.chronometer);
		// Adds the negative saved offset so elapsed time continues instead of restarting at 0.
		mChronometer.setBase(SystemClock.elapsedRealtime() + time);
		mChronometer.start();

		Button startButton = (Button) findViewById(R.id.start_action_button);
		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mChronometer.stop();
				mService.sendState(CarStatus.ROUTE_TO_ACCIDENT, actionExtId,
						carExtId);
				initializeRouteToAccident(false);
			}
		});

	}

	/**
	 * State 3, driving to the accident: stops the take-over timer, sends ROUTE_TO_ACCIDENT
	 * (deferred 1 s on a restart), shows the target address and call buttons; enable false greys
	 * the arrival button and the handler re-enables it after 3 s.
	 */
	private void initializeRouteToAccident(boolean enable) {
		activityState = 3;
		waitForNfc.setVisibility(RelativeLayout.GONE);
		waitForCheck.setVisibility(RelativeLayout.GONE);
		waitForStart.setVisibility(RelativeLayout.GONE);
		driveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToAccident.setVisibility(RelativeLayout.VISIBLE);
		waitForLeave.setVisibility(RelativeLayout.GONE);
		leaveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToService.setVisibility(RelativeLayout.GONE);
		checkNfcOnService.setVisibility(RelativeLayout.GONE);
		closeAction.setVisibility(RelativeLayout.GONE);
		waitForConfirmation.setVisibility(RelativeLayout.GONE);
		timeoutLayout.setVisibility(RelativeLayout.GONE);
		canceledLayout.setVisibility(RelativeLayout.GONE);
		// Keeps the first time this route panel appeared.
		if (opened == 0) {
			opened = CommService.getTime();
		}

		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}

		// Disabled buttons get the grey drawable and text colour, restored by the "enable"
		// message.
		accidentReached.setEnabled(enable);
		if (!enable) {
			sendEnableMessage();
			accidentReached.setBackground(getResources().getDrawable(
					R.drawable.button_sedy));
			accidentReached.setTextColor(getResources().getColor(R.color.asapgrey));
		}

		ToastCustom.makeText(getApplicationContext(), R.string.to_accident_info,
				Toast.LENGTH_LONG).show();

		if (restart) {
			sendRestoreMsg(CarStatus.ROUTE_TO_ACCIDENT, actionExtId, carExtId);
		} else {
			mService.sendState(CarStatus.ROUTE_TO_ACCIDENT, actionExtId, carExtId);
		}

		topText.setText(getString(R.string.route_to_accident));

		topLine.setBackgroundColor(getResources().getColor(R.color.asapblue));

		menu.setBackground(getResources()
				.getDrawable(R.drawable.info_modre));
		bottom.setVisibility(RelativeLayout.VISIBLE);

		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String client = "";
				if (mService.getActionDataExtId(actionExtId) != null) {
					client = mService.getActionDataExtId(actionExtId)
							.getPhone();
				}
				Bundle b = new Bundle();
				b.putBoolean("back", false);
				b.putLong("detail", actionExtId);
				b.putString("client", client);
				b.putLong("map", actionExtId);
				Intent i = new Intent(ActionActivity.this, MenuActivity.class);
				i.putExtras(b);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (alert != null && alert.isShowing()) {
					alert.dismiss();
				}
				startActivityForResult(i, 0);

			}
		});
		ActionData ad = mService.getActionDataExtId(actionExtId);
		if (ad != null) {
			TextView destination = (TextView) findViewById(R.id.destination);
			destination.setText(ad.getTargetAddress());
		}
		Button callGA = (Button) findViewById(R.id.call_ga);
		callGA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String gaPhoneNumber = "tel:"
						+ Utils.getGaPhone(mService.getUserSettings()
								.getPhone(), mService.getAppSettings()
								.getGaPhoneNumber());
				Intent intent = new Intent(Intent.ACTION_CALL,
						Uri.parse(gaPhoneNumber));
				startActivity(intent);
			}
		});
		final Button callClient = (Button) findViewById(R.id.call_client);
		callClient.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionData ad = mService.getActionDataExtId(actionExtId);
				if (ad != null && ad.getPhone() != null) {
					String phone = "tel:" + ad.getPhone();
					Intent intent = new Intent(Intent.ACTION_CALL,
							Uri.parse(phone));
					startActivity(intent);
				}
			}
		});

		// Without a client phone the client call button is greyed out and disabled.
		if (ad == null || ad.getPhone() == null || ad.getPhone().length() == 0) {
			callClient.setBackground(getResources().getDrawable(
					R.drawable.button_sedy));
			callClient.setEnabled(false);
			callClient.setTextColor(getResources().getColor(R.color.asapgrey));
		}

		// Arrival at the accident: the five types without a draw go to an NFC check first; any
		// other type reports PLACE_OF_ACCIDENT, sets state 4 and opens the incident photo.
		accidentReached.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				opened = 0;
				if (mService.getActionDataExtId(actionExtId).getOperationType() != ActionData.OPERATION_WITHOUT_DRAW
						&& mService.getActionDataExtId(actionExtId)
								.getOperationType() != ActionData.REPAIR
						&& mService.getActionDataExtId(actionExtId)
								.getOperationType() != ActionData.CRASH_WITH_PROPERTY_REPAIR
						&& mService.getActionDataExtId(actionExtId)
								.getOperationType() != ActionData.CRASH_WITH_VEHICLE_REPAIR
						&& mService.getActionDataExtId(actionExtId)
							.getOperationType() != ActionData.CRASH_OC_REPAIR) {
					mService.sendState(CarStatus.PLACE_OF_ACCIDENT,
							actionExtId, carExtId);
					Intent i = new Intent(ActionActivity.this,
							MakeFotoActivity.class);
					Bundle b = new Bundle();
					b.putLong("actionExtId", actionExtId);
					b.putLong("extId", carExtId);
					b.putInt("fototype", Picture.PICTURE_TYPE_INCIDENT);
					i.putExtras(b);
					activityState = 4;

					MediaPlayerUtils.Play(ActionActivity.this,
							R.raw.prijezd_na_misto_zasahu);

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (alert != null && alert.isShowing()) {
						alert.dismiss();
					}
					startActivityForResult(i, 0);
				} else {
					checkNfcBeforeAccident();
				}
			}
		});

	}

	/**
	 * Hides every panel, then hands over to waitForConfirmation, which sets state 13 and shows the
	 * summary.
	 */
	private void initializeWaitingForCheckLayout() {
		waitForNfc.setVisibility(RelativeLayout.GONE);
		waitForCheck.setVisibility(RelativeLayout.VISIBLE);
		waitForStart.setVisibility(RelativeLayout.GONE);
		driveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToAccident.setVisibility(RelativeLayout.GONE);
		waitForLeave.setVisibility(RelativeLayout.GONE);
		leaveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToService.setVisibility(RelativeLayout.GONE);
		checkNfcOnService.setVisibility(RelativeLayout.GONE);
		closeAction.setVisibility(RelativeLayout.GONE);
		waitForConfirmation.setVisibility(RelativeLayout.GONE);
		timeoutLayout.setVisibility(RelativeLayout.GONE);
		canceledLayout.setVisibility(RelativeLayout.GONE);

		waitForConfirmation();
	}

	/**
	 * Sets the flag before showing the alert so a second speed report cannot open another copy.
	 */
	private void showDriveQuestion() {
		driveQuestionVisible = true;
		showAlert(ALERT_MOVE_DETECTED);
	}

	/**
	 * State 5, waiting to leave the accident site; the leave button plays the departure sound and
	 * shows the NFC panel while the state stays 5, so the next scan is handled by state 5 in
	 * onNewIntent.
	 */
	private void initializePrepareForLeave() {
		activityState = 5;
		waitForNfc.setVisibility(RelativeLayout.GONE);
		waitForCheck.setVisibility(RelativeLayout.GONE);
		waitForStart.setVisibility(RelativeLayout.GONE);
		driveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToAccident.setVisibility(RelativeLayout.GONE);
		waitForLeave.setVisibility(RelativeLayout.VISIBLE);
		leaveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToService.setVisibility(RelativeLayout.GONE);
		checkNfcOnService.setVisibility(RelativeLayout.GONE);
		closeAction.setVisibility(RelativeLayout.GONE);
		waitForConfirmation.setVisibility(RelativeLayout.GONE);
		timeoutLayout.setVisibility(RelativeLayout.GONE);
		canceledLayout.setVisibility(RelativeLayout.GONE);

		topText.setText(getString(R.string.wait_for_leave));

		topLine.setBackgroundColor(getResources().getColor(R.color.asapgreen));

		menu.setBackground(getResources()
				.getDrawable(R.drawable.info_zelene));
		bottom.setVisibility(RelativeLayout.VISIBLE);

		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String client = "";
				if (mService.getActionDataExtId(actionExtId) != null) {
					client = mService.getActionDataExtId(actionExtId)
							.getPhone();
				}
				Bundle b = new Bundle();
				b.putBoolean("back", true);
				b.putLong("detail", actionExtId);
				b.putString("client", client);
				b.putLong("map", actionExtId);
				Intent i = new Intent(ActionActivity.this, MenuActivity.class);
				i.putExtras(b);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (alert != null && alert.isShowing()) {
					alert.dismiss();
				}
				startActivityForResult(i, 0);

			}
		});

		Button leaveButton = (Button) findViewById(R.id.leave_button);
		leaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				MediaPlayerUtils.Play(ActionActivity.this,
						R.raw.odjezd_k_mistu_slozeni);
				checkNfcOnAccident();
			}
		});

	}

	/**
	 * State 6, driving to the service: both values of enable post enable1, so the on-service
	 * button is always re-enabled 3 s later; its click reports PLACE_OF_TARGET and opens the NFC
	 * check at the service.
	 */
	private void initializeRouteToService(boolean enable) {
		activityState = 6;
		waitForNfc.setVisibility(RelativeLayout.GONE);
		waitForCheck.setVisibility(RelativeLayout.GONE);
		waitForStart.setVisibility(RelativeLayout.GONE);
		driveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToAccident.setVisibility(RelativeLayout.GONE);
		waitForLeave.setVisibility(RelativeLayout.GONE);
		leaveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToService.setVisibility(RelativeLayout.VISIBLE);
		checkNfcOnService.setVisibility(RelativeLayout.GONE);
		closeAction.setVisibility(RelativeLayout.GONE);
		waitForConfirmation.setVisibility(RelativeLayout.GONE);
		timeoutLayout.setVisibility(RelativeLayout.GONE);
		canceledLayout.setVisibility(RelativeLayout.GONE);
		if (opened == 0) {
			opened = CommService.getTime();
		}

		topText.setText(getString(R.string.route_to_service));

		topLine.setBackgroundColor(getResources().getColor(R.color.asapgreen));

		menu.setBackground(getResources()
				.getDrawable(R.drawable.info_zelene));
		bottom.setVisibility(RelativeLayout.VISIBLE);

		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String client = "";
				if (mService.getActionDataExtId(actionExtId) != null) {
					client = mService.getActionDataExtId(actionExtId)
							.getPhone();
				}
				Bundle b = new Bundle();
				b.putBoolean("back", true);
				b.putLong("detail", actionExtId);
				b.putString("client", client);
				b.putLong("map", actionExtId);
				Intent i = new Intent(ActionActivity.this, MenuActivity.class);
				i.putExtras(b);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (alert != null && alert.isShowing()) {
					alert.dismiss();
				}
				startActivityForResult(i, 0);

			}
		});
		onServiceButton = (Button) findViewById(R.id.on_service);
		onServiceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				opened = 0;
				mService.sendState(CarStatus.PLACE_OF_TARGET, actionExtId, carExtId);
				MediaPlayerUtils.Play(ActionActivity.this,
						R.raw.prijezd_na_misto_slozeni);
				checkNfcOnService();
			}
		});
		// enable false greys the button until the delayed enable1 arrives.
		onServiceButton.setEnabled(enable);
		
		if (!enable) {
			sendEnableMessage1();
			onServiceButton.setBackground(getResources().getDrawable(
					R.drawable.button_sedy));
			onServiceButton.setTextColor(getResources().getColor(R.color.asapgrey));
		} else {

			sendEnableMessage1();
			onServiceButton.setBackground(getResources().getDrawable(
					R.drawable.button_zeleny));
			onServiceButton.setTextColor(getResources().getColor(R.color.textColor));
		}

		ActionData ad = mService.getActionDataExtId(actionExtId);
		if (ad != null) {
			TextView destination = (TextView) findViewById(R.id.service_destination);
			destination.setText(ad.getServiceAddress());
		}
		Button callGA = (Button) findViewById(R.id.call_ga1);
		callGA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String gaPhoneNumber = "tel:"
						+ Utils.getGaPhone(mService.getUserSettings()
								.getPhone(), mService.getAppSettings()
								.getGaPhoneNumber());
				Intent intent = new Intent(Intent.ACTION_CALL,
						Uri.parse(gaPhoneNumber));
				startActivity(intent);
			}
		});
		Button callClient = (Button) findViewById(R.id.call_client1);
		callClient.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionData ad = mService.getActionDataExtId(actionExtId);
				if (ad != null && ad.getPhone() != null) {
					String phone = "tel:" + ad.getPhone();
					Intent intent = new Intent(Intent.ACTION_CALL,
							Uri.parse(phone));
					startActivity(intent);
				}
			}
		});

		if (ad == null || ad.getPhone() == null || ad.getPhone().length() == 0) {
			callClient.setBackground(getResources().getDrawable(
					R.drawable.button_sedy));
			callClient.setEnabled(false);
			callClient.setTextColor(getResources().getColor(R.color.asapgrey));
		}

	}

	/**
	 * State 7: shows the NFC panel at the service; with the car's status at PLACE_OF_TARGET the
	 * next scan confirms it and opens the service photo.
	 */
	private void checkNfcOnService() {
		activityState = 7;
		waitForNfc.setVisibility(RelativeLayout.GONE);
		waitForCheck.setVisibility(RelativeLayout.GONE);
		waitForStart.setVisibility(RelativeLayout.GONE);
		driveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToAccident.setVisibility(RelativeLayout.GONE);
		waitForLeave.setVisibility(RelativeLayout.GONE);
		leaveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToService.setVisibility(RelativeLayout.GONE);
		checkNfcOnService.setVisibility(RelativeLayout.VISIBLE);
		closeAction.setVisibility(RelativeLayout.GONE);
		waitForConfirmation.setVisibility(RelativeLayout.GONE);
		timeoutLayout.setVisibility(RelativeLayout.GONE);
		canceledLayout.setVisibility(RelativeLayout.GONE);

		topText.setText(getString(R.string.on_service_place));

		topLine.setBackgroundColor(getResources().getColor(R.color.asapgreen));

		menu.setBackground(getResources()
				.getDrawable(R.drawable.info_zelene));
		bottom.setVisibility(RelativeLayout.VISIBLE);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

	}

	/**
	 * Reuses the service NFC panel with the leave text and does not change activityState, so the
	 * scan is resolved by the current state.
	 */
	private void checkNfcOnAccident() {
		waitForNfc.setVisibility(RelativeLayout.GONE);
		waitForCheck.setVisibility(RelativeLayout.GONE);
		waitForStart.setVisibility(RelativeLayout.GONE);
		driveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToAccident.setVisibility(RelativeLayout.GONE);
		waitForLeave.setVisibility(RelativeLayout.GONE);
		leaveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToService.setVisibility(RelativeLayout.GONE);
		checkNfcOnService.setVisibility(RelativeLayout.VISIBLE);
		closeAction.setVisibility(RelativeLayout.GONE);
		waitForConfirmation.setVisibility(RelativeLayout.GONE);
		timeoutLayout.setVisibility(RelativeLayout.GONE);
		canceledLayout.setVisibility(RelativeLayout.GONE);

		topText.setText(getString(R.string.wait_for_leave));

		topLine.setBackgroundColor(getResources().getColor(R.color.asapgreen));

		menu.setBackground(getResources()
				.getDrawable(R.drawable.info_zelene));
		bottom.setVisibility(RelativeLayout.VISIBLE);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

	}

	/**
	 * Reuses the same NFC panel in blue with the checking text; the state stays 3, so a scan
	 * reports the accident site and opens the incident photo.
	 */
	private void checkNfcBeforeAccident() {
		waitForNfc.setVisibility(RelativeLayout.GONE);
		waitForCheck.setVisibility(RelativeLayout.GONE);
		waitForStart.setVisibility(RelativeLayout.GONE);
		driveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToAccident.setVisibility(RelativeLayout.GONE);
		waitForLeave.setVisibility(RelativeLayout.GONE);
		leaveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToService.setVisibility(RelativeLayout.GONE);
		checkNfcOnService.setVisibility(RelativeLayout.VISIBLE);
		closeAction.setVisibility(RelativeLayout.GONE);
		waitForConfirmation.setVisibility(RelativeLayout.GONE);
		timeoutLayout.setVisibility(RelativeLayout.GONE);
		canceledLayout.setVisibility(RelativeLayout.GONE);

		topText.setText(getString(R.string.checking_nfc));

		topLine.setBackgroundColor(getResources().getColor(R.color.asapblue));

		menu.setBackground(getResources()
				.getDrawable(R.drawable.info_modre));
		bottom.setVisibility(RelativeLayout.VISIBLE);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

	}

	/**
	 * State 8 after the grace timer expired: shows the timeout panel with a sound and a 1 s
	 * vibration; its confirm button closes the screen.
	 */
	private void initializeTimeoutInfo() {
		activityState = 8;
		waitForNfc.setVisibility(RelativeLayout.GONE);
		waitForCheck.setVisibility(RelativeLayout.GONE);
		waitForStart.setVisibility(RelativeLayout.GONE);
		driveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToAccident.setVisibility(RelativeLayout.GONE);
		waitForLeave.setVisibility(RelativeLayout.GONE);
		leaveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToService.setVisibility(RelativeLayout.GONE);
		checkNfcOnService.setVisibility(RelativeLayout.GONE);
		closeAction.setVisibility(RelativeLayout.GONE);
		waitForConfirmation.setVisibility(RelativeLayout.GONE);
		timeoutLayout.setVisibility(RelativeLayout.VISIBLE);
		canceledLayout.setVisibility(RelativeLayout.GONE);

		topText.setText(getString(R.string.cancel_action));

		topLine
				.setBackgroundColor(getResources().getColor(R.color.asaporange));
		bottom.setVisibility(RelativeLayout.GONE);

		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putBoolean("back", false);
				b.putLong("detail", -1);
				b.putString("client", "");
				b.putLong("map", -1);
				Intent i = new Intent(ActionActivity.this, MenuActivity.class);
				i.putExtras(b);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (alert != null && alert.isShowing()) {
					alert.dismiss();
				}
				startActivityForResult(i, 0);
			}
		});

		MediaPlayerUtils.Play(ActionActivity.this, R.raw.times_up);
		vibrator.vibrate(1000);

		Button okButton = (Button) findViewById(R.id.confirm_button);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FLOG.debug("ActionActivity - Finishing ActionActivity timeout!");
				finish();
			}
		});

	}

	/**
	 * State 8 after a cancel: clears the service's action id, stops the timer, frees the car (ids
	 * above 0 only), keeps the record id for the notification and deletes all action data; OK
	 * clears pending messages and closes, otherwise the autoCanceled message closes after 30 s.
	 */
	private void actionCanceled() {
		activityState = 8;
		waitForNfc.setVisibility(RelativeLayout.GONE);
		waitForCheck.setVisibility(RelativeLayout.GONE);
		waitForStart.setVisibility(RelativeLayout.GONE);
		driveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToAccident.setVisibility(RelativeLayout.GONE);
		waitForLeave.setVisibility(RelativeLayout.GONE);
		leaveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToService.setVisibility(RelativeLayout.GONE);
		checkNfcOnService.setVisibility(RelativeLayout.GONE);
		closeAction.setVisibility(RelativeLayout.GONE);
		waitForConfirmation.setVisibility(RelativeLayout.GONE);
		timeoutLayout.setVisibility(RelativeLayout.GONE);
		canceledLayout.setVisibility(RelativeLayout.VISIBLE);

		topText.setText(getString(R.string.cancel_action));

		topLine
				.setBackgroundColor(getResources().getColor(R.color.asaporange));
		menu.setBackground(getResources()
				.getDrawable(R.drawable.info_oranzove));
		bottom.setVisibility(RelativeLayout.GONE);

		// Failures reaching the service are only logged so the rest of the clean-up still runs.
		try {
			mService.setActionExtId(-1);
		} catch (Exception e) {
			FLOG.error("Exception in ActionActivity: "
					+ Log.getStackTraceString(e));
			Log.e("ActionActivity", "Exception: " + Log.getStackTraceString(e));
		}
		try {
			if (countDownTimer != null) {
				countDownTimer.cancel();
				countDownTimer = null;
			}
		} catch (NullPointerException nullPointerException) {
			FLOG.error("Exception in ActionActivity: "
					+ Log.getStackTraceString(nullPointerException));
			Log.e("ActionActivity",
					"Exception: "
							+ Log.getStackTraceString(nullPointerException));
		}
		if (CommService.getTime() - startTime > 1000l) {
			stopRingingAndVibrating();
		}
		// AVAILABLE is sent with action id -1, i.e. for the car alone.
		if (carExtId > 0) {
			mService.sendState(CarStatus.AVAILABLE, -1, carExtId);
		}
		// The record is read before deleteAllActionData removes it; its id is needed later to
		// dismiss the cancel notification.
		ActionData ad = mService.getActionDataExtId(actionExtId);
		canceledActionID  = ad.getId();
		mService.deleteAllActionData();

		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putBoolean("back", false);
				b.putLong("detail", -1);
				b.putString("client", "");
				b.putLong("map", -1);
				Intent i = new Intent(ActionActivity.this, MenuActivity.class);
				i.putExtras(b);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (alert != null && alert.isShowing()) {
					alert.dismiss();
				}
				startActivityForResult(i, 0);

			}
		});

		// OK removes every pending handler message, including the 30 s auto-cancel, before
		// closing.
		Button okButton = (Button) findViewById(R.id.agree_button);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.removeCallbacksAndMessages(null);
				mService.dismissCancelNotification(canceledActionID);
				canceledActionID = -1;
				FLOG.debug("ActionActivity - Finishing ActionActivity canceled!");
				finish();
			}
		});

		// Starts the 30 s fallback close.
		sendAutoCanceledMsg(carExtId);

	}

	/**
	 * State 9, ready to close: the end button runs EndActionTask, and the two check boxes are
	 * shown only for a crash description when isCheckBoxesAllowed is true.
	 */
	private void initializePrepareClose() {
		activityState = 9;
		waitForNfc.setVisibility(RelativeLayout.GONE);
		waitForCheck.setVisibility(RelativeLayout.GONE);
		waitForStart.setVisibility(RelativeLayout.GONE);
		driveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToAccident.setVisibility(RelativeLayout.GONE);
		waitForLeave.setVisibility(RelativeLayout.GONE);
		leaveQuestionLayout.setVisibility(RelativeLayout.GONE);
		routeToService.setVisibility(RelativeLayout.GONE);
		checkNfcOnService.setVisibility(RelativeLayout.GONE);
		closeAction.setVisibility(RelativeLayout.VISIBLE);
		waitForConfirmation.setVisibility(RelativeLayout.GONE);
		timeoutLayout.setVisibility(RelativeLayout.GONE);
		canceledLayout.setVisibility(RelativeLayout.GONE);

		topText.setText(getString(R.string.end_action));

		topLine.setBackgroundColor(getResources().getColor(R.color.asapgreen));

		menu.setBackground(getResources().getDrawable(
				R.drawable.info_zelene));
		bottom.setVisibility(RelativeLayout.VISIBLE);

		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String client = "";
				if (mService.getActionDataExtId(actionExtId) != null) {
					client = mService.getActionDataExtId(actionExtId)
							.getPhone();
				}
				Bundle b = new Bundle();
				b.putBoolean("back", true);
				b.putLong("detail", actionExtId);
				b.putString("client", client);
				b.putLong("map", actionExtId);
				Intent i = new Intent(ActionActivity.this, MenuActivity.class);
				i.putExtras(b);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (alert != null && alert.isShowing()) {
					alert.dismiss();
				}
				startActivityForResult(i, 0);

			}
		});

		Button endButton = (Button) findViewById(R.id.end_button);
		endButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EndActionTask task = new EndActionTask();
				task.execute();
			}
		});

		ActionData ad = mService.getActionDataCarExtId(carExtId);

		// Requires the stored record for this car; its incident description drives the crash test.
		String desc = ad.getIncidentDesc();

		boolean isCrash = false;
                
        // Case-insensitive substring test of the incident description for two fixed keywords.
        if (desc.toLowerCase().contains("kolizja") || desc.toLowerCase().contains("sadursme")) {
        	isCrash = true;
        }

        // Fixed at false, so both check boxes are set INVISIBLE and the service flags are not
        // reset here.
        boolean isCheckBoxesAllowed = false;		
        
        boolean isCheckBoxesVisible = isCrash && isCheckBoxesAllowed;
        
        if(isCheckBoxesVisible && mService != null) {
			mService.setSuspectedFraud(false);
			mService.setPossibleTotalDamage(false);
		}
                
        CheckBox chbFraud = (CheckBox)findViewById(R.id.check_is_suspected_fraud);
        chbFraud.setVisibility(isCheckBoxesVisible ? View.VISIBLE : View.INVISIBLE);
        chbFraud.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(mService != null) {
					mService.setSuspectedFraud(isChecked);
				}
			}
		});
        
        CheckBox chbDamage = (CheckBox)findViewById(R.id.check_is_possible_total_damage);
        chbDamage.setVisibility(isCheckBoxesVisible ? View.VISIBLE : View.INVISIBLE);
        chbDamage.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(mService != null) {
					mService.setPossibleTotalDamage(isChecked);
				}
			}
		});
	}

	/**
	 * Stops the new-action ring and vibration; mediaPlayer is set only for a fresh action with a
	 * known car.
	 */
	private void stopRingingAndVibrating() {
		MediaPlayerUtils.Stop(mediaPlayer);
		vibrator.cancel();
	}

	/**
	 * The back key does nothing, so the screen is left only through its own buttons and dialogs.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Service callback for a cancelled action; the id check and panel change run through the
	 * handler.
	 */
	@Override
	public void doCancelAction(long aei) {
		sendCancelMsg(aei);
	}

}
