/*
 * Checks DataSource against Robolectric's SQLite: each test opens a DataSource on the application
 * context, writes rows through its create and set methods and reads them back. The last test
 * builds a version 5 database by hand to check the open helper's upgrade path.
 */
package cz.sytanor.android.asap.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {
	private DataSource ds;

	@Before
	public void open() {
		ds = new DataSource(RuntimeEnvironment.getApplication());
		ds.open();
	}

	/**
	 * Builds an action with fixed values for every field except its own ext id and the ext id of
	 * the selected car.
	 */
	private ActionData action(long extId, long carExtId) {
		return new ActionData(extId, carExtId, 0, "Client", "+420111222333", "1A2 3456", "Skoda;Octavia;;1A2 3456", 1500, 1, 0, 0,
				"ref;;broken engine;2;3t", "Service street 1", 50100000, 14400000, 12.5, "Target road 2", 50000000, 14300000, 3.5, 16.0, 0,
				true, false);
	}

	@Test
	public void oneActionAtATime() {
		// Storing a second action replaces the first, so ext id 100 is gone. getActionData lists
		// nothing until the action's car, ext id 8, is activated.
		ds.createActionDataFromObject(action(100, 7));
		ds.createActionDataFromObject(action(101, 8));
		assertEquals(null, ds.getActionDataExtId(100));
		assertEquals(8, ds.getActionDataExtId(101).getSelectedCarExtId());
		assertEquals(0, ds.getActionData().size());
		ds.activateAction(8);
		assertEquals(1, ds.getActionData().size());
	}

	@Test
	public void onlyPendingStatesAndFilesAreCounted() {
		// Four rows differ in the third argument, the state and the file fields. Three of them
		// count, and deleting a counted one by its id leaves two.
		ds.createStoredData(1, 7, 100, 1000, 5, 0, 0, 0, 0, "", "", 0, 1);
		ds.createStoredData(1, 7, -1, 1001, 1, 0, 0, 0, 0, "", "", 0, 1);
		ds.createStoredData(1, 7, 100, 1002, 0, 0, 0, 0, 0, "/p", "a.jpg", 0, 1);
		StoredData sent = ds.createStoredData(1, 7, 100, 1003, 6, 0, 0, 0, 0, "", "", 0, 1);
		assertEquals(3, ds.getStoredDataCount());
		ds.deleteStoredDataById(sent.getStoredDataId());
		assertEquals(2, ds.getStoredDataCount());
	}

	@Test
	public void blockedCarsAreFreed() {
		// Car 7 is stored in state 17 with the phone holding it, and car 8 in state 1.
		// unblockedCars resets only car 7, to 0.
		ds.createCarStatusFromObject(new CarStatus(0, 7, 17, "+420999888777"));
		ds.createCarStatusFromObject(new CarStatus(0, 8, 1));
		ds.unblockedCars();
		assertEquals(0, ds.getStatusByExtId(7).getState());
		assertEquals(1, ds.getStatusByExtId(8).getState());
	}

	@Test
	public void timesAreReadBackWhole() {
		long now = System.currentTimeMillis();
		// The activation time in milliseconds must come back equal, not truncated. The message's
		// creation time only has to fall within a minute of now.
		ds.createCarStatusFromObject(new CarStatus(0, 7, 1, now));
		assertEquals(now, ds.getStatusByExtId(7).getActivated());
		assertTrue(Math.abs(ds.createInfoMessage("Call the operator").getCreated() - now) < 60000);
		// Two failures for ASAP give a fail count of 2. COORD, marked sent, keeps 0 and stores now
		// as its last send, and any other log type must show 0 as well.
		ds.setLogNotSent(LogState.LOG_TYPE_ASAP, now);
		ds.setLogNotSent(LogState.LOG_TYPE_ASAP, now);
		ds.setLogSent(LogState.LOG_TYPE_COORD, now);
		for (LogState state : ds.getLogStates()) {
			assertEquals(state.getLogType() == LogState.LOG_TYPE_ASAP ? 2 : 0, state.getFailCount());
			if (state.getLogType() == LogState.LOG_TYPE_COORD) {
				assertEquals(now, state.getLastSent());
			}
		}
	}

	/** A database of version 5, with only what its upgrade alters, opens at the current version. */
	@Test
	public void oldDatabaseIsUpgradedOnce() {
		// The data source is closed first so the file can be deleted and rebuilt by hand.
		ds.close();
		Context context = RuntimeEnvironment.getApplication();
		context.deleteDatabase("asap.db");
		SQLiteDatabase old = context.openOrCreateDatabase("asap.db", 0, null);
		old.execSQL("create table app_settings (camera_resolution integer, car_register_max_count integer, host_name text);");
		old.execSQL("insert into app_settings values (1300, 5, 'dispatch.example');");
		old.execSQL("create table stored_data (id integer primary key autoincrement);");
		old.execSQL("create table action_data (id integer primary key autoincrement);");
		old.execSQL("create table user_settings (phone text);");
		// Version 5 with one app_settings row: opening through the helper must reach version 15,
		// keep that row and fill log_state with three rows.
		old.setVersion(5);
		old.close();
		SQLiteDatabase upgraded = new ASAPSQLiteOpenHelper(context).getWritableDatabase();
		assertEquals(15, upgraded.getVersion());
		assertEquals(1, DatabaseUtils.queryNumEntries(upgraded, "app_settings"));
		assertEquals(3, DatabaseUtils.queryNumEntries(upgraded, "log_state"));
		upgraded.close();
	}
}
