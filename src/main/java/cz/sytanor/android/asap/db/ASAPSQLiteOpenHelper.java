package cz.sytanor.android.asap.db;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens and versions the local SQLite file. A fresh install gets every table from onCreate. Older
 * files are moved forward step by step in onUpgrade, which ends by calling onCreate. That call
 * creates any table still missing and seeds only empty tables, so every create statement uses IF
 * NOT EXISTS and each seed insert sits behind a row-count check.
 */
public class ASAPSQLiteOpenHelper extends SQLiteOpenHelper {

	/**
	 * File name of the database. Changing it opens a different, empty file instead of upgrading
	 * the existing one.
	 */
	private static final String				DATABASE_NAME		= "asap.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion. A
	 * schema change needs two edits: the create statement, for new installs, and a matching
	 * oldVersion < N step in onUpgrade, for existing files. The step must not add a column that
	 * the table already had at an older version, or ALTER TABLE fails with a duplicate column.
	 */
	private static final int				DATABASE_VERSION	= 15;

	/**
	 * The create, insert and update statements below write table names as literals and do not use
	 * these constants. Renaming a table means changing both.
	 */
	public static final String				TABLE_USER			= "user_settings";
	public static final String				TABLE_APP_SETTINGS	= "app_settings";
	public static final String				TABLE_CAR			= "car";
	public static final String				TABLE_CAR_STATUS	= "status_car";
	public static final String				TABLE_ACTION_DATA	= "action_data";
	public static final String				TABLE_ACTION_DATA_HISTORY	= "action_data_history";
	public static final String				TABLE_LOG_STATE	= "log_state";

	/**
	 * Fields for user_settings table
	 */
	public static final String				COLUMN_USER_PHONE					= "phone";
	/**
	 * These names must match TABLE_CREATE_USER. Fresh installs get device_type from the create
	 * statement; files below version 14 get it from TABLE_USER_UPDATE.
	 */
	public static final String				COLUMN_USER_SIM_ID					= "sim_id";
	public static final String				COLUMN_USER_COMPANY					= "company";
	public static final String				COLUMN_USER_COMPANY_ID				= "company_id";
	public static final String				COLUMN_USER_CREATED					= "created";
	public static final String				COLUMN_USER_REGISTERED				= "registered";
	public static final String				COLUMN_USER_VERSION					= "version";
	public static final String 				COLUMN_USER_IC						= "ic";
	public static final String 				COLUMN_USER_DEPO_LAT				= "depo_lat";
	public static final String 				COLUMN_USER_DEPO_LON				= "depo_lon";
	public static final String 				COLUMN_USER_DEVICE_TYPE				= "device_type";

	/**
	 * Each app_settings name must also appear in TABLE_CREATE_APP_SETTINGS and in the column list
	 * of every PREPARE_APP_SETTINGS_* insert. onCreate inserts a row only when the table is empty,
	 * so the code here leaves a single settings row.
	 */
	public static final String				COLUMN_APP_SETTINGS_DOCUMENT_SITE	= "document_site";
	public static final String				COLUMN_APP_SETTINGS_CAMERA_RESOLUTION				= "camera_resolution";
	public static final String				COLUMN_APP_SETTINGS_HOST_NAME				= "host_name";
	public static final String				COLUMN_APP_SETTINGS_REGISTRATION_PHONE_NUMBER				= "registration_phone_number";
	public static final String				COLUMN_APP_SETTINGS_SOURCE_SMS_STATUS_NUMBER	= "source_sms_status_number";
	public static final String				COLUMN_APP_SETTINGS_TARGET_SMS_STATUS_NUMBER	= "target_sms_status_number";
	public static final String				COLUMN_APP_SETTINGS_GA_PHONE_NUMBER					= "ga_phone_number";
	public static final String				COLUMN_APP_SETTINGS_LOG_LEVEL	= "log_level";
	public static final String				COLUMN_APP_SETTINGS_MAX_METER_MOVE					= "max_meter_move";
	public static final String				COLUMN_APP_SETTINGS_CAR_REGISTER_MAX_COUNT					= "car_register_max_count";
	public static final String				COLUMN_APP_SETTINGS_CAR_REGISTER_INTERVAL					= "car_register_interval";
	public static final String				COLUMN_APP_SETTINGS_WAIT_FOR_CAR_ACTIVATION					= "wait_for_car_activation";
	public static final String				COLUMN_APP_SETTINGS_SPLASH_INTERVAL					= "splash_interval";
	public static final String				COLUMN_APP_SETTINGS_ACTION_PROLONGUE_INTERVAL					= "action_prolongue_interval";
	public static final String				COLUMN_APP_SETTINGS_ACTION_INTERVAL					= "action_interval";
	public static final String				COLUMN_APP_SETTINGS_GPS_DISTANCE_INTERVAL					= "gps_distance_interval";
	public static final String				COLUMN_APP_SETTINGS_GPS_SEND_DISTANCE_INTERVAL					= "gps_send_distance_interval";
	public static final String				COLUMN_APP_SETTINGS_GPS_TIME_INTERVAL					= "gps_time_interval";

	/**
	 * Some columns were appended by upgrades: gps_send_distance_interval below version 5,
	 * registration_interval and location_interval below 3, and the rest from here down below 9. On
	 * upgraded files they sit after the older columns, not where TABLE_CREATE_APP_SETTINGS puts
	 * them, so reads must look columns up by name, not by index.
	 */
	public static final String				COLUMN_APP_SETTINGS_REGISTRATION_INTERVAL					= "registration_interval";
	public static final String				COLUMN_APP_SETTINGS_LOCATION_INTERVAL					= "location_interval";
	public static final String				COLUMN_APP_SETTINGS_AUTO_SEND_PROLONG_STATE_AFTER_MINUTES					= "auto_send_prolong_state_after_minutes";
	public static final String				COLUMN_APP_SETTINGS_MAX_WAIT_FOR_LOCATION_ON_START					= "max_wait_for_location_on_start";
	public static final String				COLUMN_APP_SETTINGS_WAIT_AFTER_START_BEFORE_TAKE_ACTION					= "wait_after_start_before_take_action";
	public static final String				COLUMN_APP_SETTINGS_NETWORK_LOCATION_SEND_INTERVAL					= "network_location_send_interval";
	public static final String				COLUMN_APP_SETTINGS_GPS_TO_NETWORK_LOCATION_SEND_INTERVAL					= "gps_to_network_location_send_interval";
	public static final String				COLUMN_APP_SETTINGS_GOOGLE_PLAY_LOCATION_SAVE_INTERVAL					= "google_play_location_save_interval";
	public static final String				COLUMN_APP_SETTINGS_GOOGLE_PLAY_LOCATION_SEND_INTERVAL					= "google_play_location_send_interval";
	public static final String				COLUMN_APP_SETTINGS_GPS_LOCATION_SAVE_INTERVAL					= "gps_location_save_interval";
	public static final String				COLUMN_APP_SETTINGS_CHECK_STORED_DATA_COUNT_INTERVAL					= "check_stored_data_count_interval";
	public static final String				COLUMN_APP_SETTINGS_SEND_STORED_DATA_INTERVAL					= "send_stored_data_interval";

	/**
	 * Fields for car table
	 */
	public static final String				COLUMN_CAR_EXT_ID					= "ext_id";
	/**
	 * id is the autoincrement key. ext_id is a separate plain integer that the schema does not
	 * keep unique.
	 */
	public static final String				COLUMN_CAR_ID						= "id";
	public static final String				COLUMN_CAR_DESC						= "desc";
	public static final String				COLUMN_CAR_PLATE					= "plate";
	/**
	 * tagId is camelCase, unlike the other car columns, and must match TABLE_CREATE_CAR exactly.
	 */
	public static final String				COLUMN_CAR_TAG_ID					= "tagId";
	public static final String				COLUMN_CAR_LOAD						= "load";
	public static final String				COLUMN_CAR_ARM						= "arm";
	public static final String				COLUMN_CAR_REPAIR					= "repair";
	public static final String				COLUMN_CAR_IMPORTED					= "imported";
	public static final String				COLUMN_CAR_VISIBILITY				= "visibility";
	public static final String				COLUMN_CAR_WINCH					= "winch";

	/**
	 * Fields for status_car table
	 */
	public static final String				COLUMN_CAR_STATUS_ID				= "id";
	/**
	 * status_car declares no primary key, so the schema rejects neither duplicate id nor duplicate
	 * ext_id values.
	 */
	public static final String				COLUMN_CAR_STATUS_EXT_ID			= "ext_id";
	public static final String				COLUMN_CAR_STATUS_STATE				= "state";
	public static final String				COLUMN_CAR_STATUS_ACTIVATED				= "activated";
	public static final String				COLUMN_CAR_STATUS_BLOCKED_BY_PHONE = "blocked_by_phone";

	/**
	 * Fields for action_data table
	 */
	public static final String				COLUMN_ACTION_DATA_SELECTED_CAR_ID = "selected_car_id";
	/**
	 * action_data and action_data_history share one column layout, so these names serve both
	 * tables.
	 */
	public static final String				COLUMN_ACTION_DATA_ID					= "id";
	public static final String				COLUMN_ACTION_DATA_EXT_ID					= "ext_id";
	public static final String				COLUMN_ACTION_DATA_OPERATION_TYPE			= "operation_type";
	public static final String				COLUMN_ACTION_DATA_CLIENT_NAME				= "client_name";
	public static final String				COLUMN_ACTION_DATA_PHONE					= "phone";
	public static final String				COLUMN_ACTION_DATA_PLATE					= "plate";
	public static final String				COLUMN_ACTION_DATA_CAR_DESC					= "car_desc";
	public static final String				COLUMN_ACTION_DATA_CAR_STATE				= "car_state";
	public static final String				COLUMN_ACTION_DATA_CAR_TYPE					= "car_type";
	public static final String				COLUMN_ACTION_DATA_CAR_WEIGHT				= "car_weight";
	public static final String				COLUMN_ACTION_DATA_CAR_POSITION				= "car_position";
	public static final String				COLUMN_ACTION_DATA_INCIDENT_DESC			= "incident_desc";
	public static final String				COLUMN_ACTION_DATA_SERVICE_ADDRESS			= "service_address";
	public static final String				COLUMN_ACTION_DATA_SERVICE_LAT				= "service_lat";
	public static final String				COLUMN_ACTION_DATA_SERVICE_LON				= "service_lon";
	public static final String				COLUMN_ACTION_DATA_TARGET_ADDRESS			= "target_address";
	public static final String				COLUMN_ACTION_DATA_TARGET_LAT				= "target_lat";
	public static final String				COLUMN_ACTION_DATA_TARGET_LON				= "target_lon";
	public static final String				COLUMN_ACTION_DATA_DISTANCE_TO_SERVICE		= "distance_to_service";
	public static final String				COLUMN_ACTION_DATA_DISTANCE_TO_TARGET		= "distance_to_target";
	public static final String				COLUMN_ACTION_DATA_ROUTE_LENGTH	= "route_length";
	public static final String				COLUMN_ACTION_DATA_CREATED					= "created";
	public static final String				COLUMN_ACTION_DATA_ACTION_STATE = "action_state";
	/**
	 * On files upgraded from below version 4, rows present at that time got 0 in both
	 * picture-required columns. Rows inserted later get whatever the inserting code writes, or
	 * NULL if it names neither column.
	 */
	public static final String				COLUMN_ACTION_DATA_TARGET_PICTURES_REQUIRED = "target_pictures_required";
	public static final String				COLUMN_ACTION_DATA_SERVICE_PICTURES_REQUIRED = "service_pictures_required";

	/**
	 * Fields for locations table
	 */
	public static final String				COLUMN_LOCATION_ACTION_EXT_ID = "extId";
	/**
	 * Both locations and pictures use the camelCase name extId, not the ext_id used by the other
	 * tables. Neither table declares a primary key, so rows are told apart only by SQLite's
	 * implicit rowid.
	 */
	public static final String				COLUMN_LOCATION_TIME = "time";
	public static final String				COLUMN_LOCATION_LAT = "lat";
	public static final String				COLUMN_LOCATION_LON = "lon";
	public static final String				COLUMN_LOCATION_SPEED = "speed";

	/**
	 * Fields for pictures table
	 */
	public static final String				COLUMN_PICTURE_ACTION_EXT_ID = "extId";
	/**
	 * sent and thumbnail come from the create statement on fresh files and on files below version
	 * 6. Files at 6 or 7 get them through the guarded ALTER steps in onUpgrade.
	 */
	public static final String				COLUMN_PICTURE_FILENAME = "filename";
	public static final String				COLUMN_PICTURE_LINE = "line";
	public static final String				COLUMN_PICTURE_LINE_POSITION = "position";
	public static final String				COLUMN_PICTURE_TYPE = "type";
	public static final String				COLUMN_PICTURE_SENT = "sent";
	public static final String				COLUMN_PICTURE_THUMBNAIL = "thumbnail";

	public static final String				TABLE_PAUSED_ACTION_DATA	= "paused_action_data";

	/**
	 * Fields for paused_action_data table
	 */
	public static final String				COLUMN_PAUSED_ACTION_DATA_ID					= "id";
	public static final String				COLUMN_PAUSED_ACTION_DATA_EXT_ID					= "ext_id";
	public static final String				COLUMN_PAUSED_ACTION_DATA_CLIENT_NAME				= "client_name";
	public static final String				COLUMN_PAUSED_ACTION_DATA_PHONE					= "phone";
	public static final String				COLUMN_PAUSED_ACTION_DATA_PLATE					= "plate";
	public static final String				COLUMN_PAUSED_ACTION_DATA_CAR_DESC					= "car_desc";
	public static final String				COLUMN_PAUSED_ACTION_DATA_CAR_TYPE					= "car_type";
	public static final String				COLUMN_PAUSED_ACTION_DATA_CAR_WEIGHT				= "car_weight";
	public static final String				COLUMN_PAUSED_ACTION_DATA_SERVICE_ADDRESS			= "service_address";
	public static final String				COLUMN_PAUSED_ACTION_DATA_SERVICE_LAT				= "service_lat";
	public static final String				COLUMN_PAUSED_ACTION_DATA_SERVICE_LON				= "service_lon";
	public static final String				COLUMN_PAUSED_ACTION_DATA_ACTUAL_ADDRESS			= "actual_address";
	public static final String				COLUMN_PAUSED_ACTION_DATA_ACTUAL_LAT				= "actual_lat";
	public static final String				COLUMN_PAUSED_ACTION_DATA_ACTUAL_LON				= "actual_lon";
	public static final String				COLUMN_PAUSED_ACTION_DATA_SOURCE				= "source";
	public static final String				COLUMN_PAUSED_ACTION_DATA_DISTANCE_TO_SERVICE		= "distance_to_service";

	public static final String				TABLE_LOCATION	= "locations";
	public static final String				TABLE_PICTURES	= "pictures";

	public static final String				TABLE_STORED_DATA	= "stored_data";
	/**
	 * Fields for stored_data table
	 */
	public static final String				COLUMN_STORED_DATA_ID				= "id";
	public static final String				COLUMN_STORED_DATA_TIME				= "time";
	public static final String				COLUMN_STORED_DATA_STATE				= "state";
	public static final String				COLUMN_STORED_DATA_FILE_PATH		= "file_path";
	public static final String				COLUMN_STORED_DATA_FILE_NAME		= "file_name";
	public static final String				COLUMN_STORED_DATA_CAR_EXT_ID		= "car_ext_id";
	public static final String				COLUMN_STORED_DATA_ACTION_EXT_ID	= "action_ext_id";
	public static final String				COLUMN_STORED_DATA_COORD_LAT = "lat";
	public static final String				COLUMN_STORED_DATA_COORD_LON = "lon";
	public static final String				COLUMN_STORED_DATA_DEVICE_ID = "device_id";
	public static final String				COLUMN_STORED_DATA_BATTERY = "battery";
	public static final String				COLUMN_STORED_DATA_SPEED = "speed";
	/**
	 * The upgrade from below 11 set deleted=1 on every row that existed then. The upgrade from
	 * below 10 set device_id to -1 on every existing row.
	 */
	public static final String				COLUMN_STORED_DATA_DELETED = "deleted";
	public static final String				COLUMN_STORED_DATA_LOCATION_SOURCE = "location_source";


	/**
	 * Fields for info_message table
	 */
	public static final String				TABLE_INFO_MESSAGE	= "info_message";
	public static final String				COLUMN_MESSAGE_ID				= "id";
	public static final String				COLUMN_MESSAGE_CREATED				= "created";
	public static final String				COLUMN_MESSAGE_TEXT			= "text";
	public static final String				COLUMN_MESSAGE_READ		= "read";

	/**
	 * Fields for log_state table
	 */
	public static final String				COLUMN_LOG_STATE_TYPE				= "type";
	/**
	 * log_state column names are camelCase and must match TABLE_CREATE_LOG_STATE and the
	 * PREPARE_LOG_STATE inserts exactly.
	 */
	public static final String				COLUMN_LOG_STATE_LAST_STATE				= "lastState";
	public static final String				COLUMN_LOG_STATE_FAIL_COUNT					= "failCount";
	public static final String				COLUMN_LOG_STATE_LAST_SENT					= "lastSent";
	public static final String				COLUMN_LOG_STATE_NEXT_ATTEMPT			= "nextAttempt";
	public static final String				COLUMN_LOG_STATE_FILE_NAME			= "fileName";
	public static final String				COLUMN_LOG_STATE_FILE_TITLE		= "title";

	private static final String				PREPARE_USER		= "insert into user_settings(phone, sim_id, company, company_id, created, registered, ic) values ('+420000000014'," +
																"'',"
																+ "'Sample Company'," +
																"'1203'," +
																System.currentTimeMillis()
																+ "," +
																System.currentTimeMillis()
																+ "," +
																"123456789);";

	/**
	 * The values list is positional: the n-th value fills the n-th named column, and this order
	 * differs from TABLE_CREATE_APP_SETTINGS. There are 30 columns and 30 values. The first seven
	 * values map in order: 1300 camera_resolution, 1000 gps_time_interval, 5
	 * gps_distance_interval, 300000 action_interval, 86400000 action_prolongue_interval, 5000
	 * splash_interval, 30000 wait_for_car_activation. Then come the five text values, 3
	 * car_register_max_count, 5000 car_register_interval, 100 max_meter_move, the two sms numbers
	 * and 'd' log_level. After that: 180000 registration_interval, 60000 location_interval, 50
	 * gps_send_distance_interval, and on through to 10000 send_stored_data_interval. A new column
	 * has to go into both lists at the same position in every variant. ga_phone_number receives
	 * one text value holding several numbers separated by semicolons.
	 */
	public static final String				PREPARE_APP_SETTINGS_SK				= "insert into app_settings("
																			/* Camera resolution = 1300 */
																			+ "camera_resolution, "
																			/* interval for geting location in ms = 1000 */
																			+ "gps_time_interval, "
																			/* saving location when distance is >= x = 5 */
																			+ "gps_distance_interval, "
																			/* interval for check action state in ms = 300000 (5 minutes) */
																			+ "action_interval, "
																			/* interval for prolong action in ms = 86400000 (one day) */
																			+ "action_prolongue_interval, "
																			/* interval for displaying splash in ms = 5000 */
																			+ "splash_interval, "
																			/* interval for waiting to activate from last activation in ms = 30000 */
																			+ "wait_for_car_activation,"
																			/* assistance telephone numbers */
																			+ "ga_phone_number, "
																			/* telephone number for new device registration */
																			+ "registration_phone_number,"
																			/* address of main server */
																			+ "host_name,"
																			/* site for obtain documents */
																			+ "document_site,"
																			/* count of sending activation until deactivate button is showed = 3 */
																			+ "car_register_max_count,"
																			/* interval for displaying deactivation button in ms = 5000 */
																			+ "car_register_interval,"
																			/* maximal meter move = 100 */
																			+ "max_meter_move,"
																			/* numbers for sending status of sms simulation */
																			+ "source_sms_status_number, "
																			+ "target_sms_status_number, "
																			/* log level*/
																			+ "log_level, "
																			/* interval for sending device registration */
																			+ "registration_interval, "
																			/* interval for sending location update */
																			+ "location_interval, "
																			/* send distance interval */
																			+ "gps_send_distance_interval, "
																			/* auto send prolong state */
																			+ "auto_send_prolong_state_after_minutes, "
																			/* max wait for location on start */
																			+ "max_wait_for_location_on_start, "
																			/* wait after start before take action */
																			+ "wait_after_start_before_take_action, "
																			/* cell / wifi location send interval */
																			+ "network_location_send_interval, "
																			/* gps send interval to network interval */
																			+ "gps_to_network_location_send_interval, "
																			/* google play save location interval */
																			+ "google_play_location_save_interval, "
																			/* google play send location interval */
																			+ "google_play_location_send_interval, "
																			/* gps location save interval */
																			+ "gps_location_save_interval, "
																			/* check stored data count interval */
																			+ "check_stored_data_count_interval, "
																			/* send stored data interval */
																			+ "send_stored_data_interval) "
																			+ "values (1300,1000,5,300000,86400000,5000,30000,"
																			+ "'+420000000001;"
																			+ "+421000000002;"
																			+ "+48000000003;"
																			+ "+371000000004;"
																			+ "+370000000005',"
																			+ "'+421000000013','203.0.113.7','https://server-sk.example/asap-server-web/',3,5000,100,'+420000000001','+420000000010','d',180000,60000,50,3,120000,60001,60000,180000,60000,60000,60000,20000,10000" + ");";

	/**
	 * Same columns and values as PREPARE_APP_SETTINGS_SK except host_name and document_site.
	 */
	public static final String				PREPARE_APP_SETTINGS_SK_TEST				= "insert into app_settings("
																						/* Camera resolution = 1300 */
																						+ "camera_resolution, "
																						/* interval for geting location in ms = 1000 */
																						+ "gps_time_interval, "
																						/* saving location when distance is >= x = 5 */
																						+ "gps_distance_interval, "
																						/* interval for check action state in ms = 300000 (5 minutes) */
																						+ "action_interval, "
																						/* interval for prolong action in ms = 86400000 (one day) */
																						+ "action_prolongue_interval, "
																						/* interval for displaying splash in ms = 5000 */
																						+ "splash_interval, "
																						/* interval for waiting to activate from last activation in ms = 30000 */
																						+ "wait_for_car_activation,"
																						/* assistance telephone numbers */
																						+ "ga_phone_number, "
																						/* telephone number for new device registration */
																						+ "registration_phone_number,"
																						/* address of main server */
																						+ "host_name,"
																						/* site for obtain documents */
																						+ "document_site,"
																						/* count of sending activation until deactivate button is showed = 3 */
																						+ "car_register_max_count,"
																						/* interval for displaying deactivation button in ms = 5000 */
																						+ "car_register_interval,"
																						/* maximal meter move = 100 */
																						+ "max_meter_move,"
																						/* numbers for sending status of sms simulation */
																						+ "source_sms_status_number, "
																						+ "target_sms_status_number, "
																						/* log level*/
																						+ "log_level, "
																						/* interval for sending device registration */
																						+ "registration_interval, "
																						/* interval for sending location update */
																						+ "location_interval, "
																						/* send distance interval */
																						+ "gps_send_distance_interval, "
																						/* auto send prolong state */
																						+ "auto_send_prolong_state_after_minutes, "
																						/* max wait for location on start */
																						+ "max_wait_for_location_on_start, "
																						/* wait after start before take action */
																						+ "wait_after_start_before_take_action, "
																						/* cell / wifi location send interval */
																						+ "network_location_send_interval, "
																						/* gps send interval to network interval */
																						+ "gps_to_network_location_send_interval, "
																						/* google play save location interval */
																						+ "google_play_location_save_interval, "
																						/* google play send location interval */
																						+ "google_play_location_send_interval, "
																						/* gps location save interval */
																						+ "gps_location_save_interval, "
																						/* check stored data count interval */
																						+ "check_stored_data_count_interval, "
																						/* send stored data interval */
																						+ "send_stored_data_interval) "
																						+ "values (1300,1000,5,300000,86400000,5000,30000,"
																						+ "'+420000000001;"
																						+ "+421000000002;"
																						+ "+48000000003;"
																						+ "+371000000004;"
																						+ "+370000000005',"
																						+ "'+421000000013','203.0.113.8','https://server-sk-test.example/asap-server-web/',3,5000,100,'+420000000001','+420000000010','d',180000,60000,50,3,120000,60001,60000,180000,60000,60000,60000,20000,10000" + ");";

	/**
	 * Differs from PREPARE_APP_SETTINGS_SK in registration_phone_number, host_name, document_site
	 * and target_sms_status_number.
	 */
	public static final String				PREPARE_APP_SETTINGS_LV_TEST				= "insert into app_settings("
																						/* Camera resolution = 1300 */
																						+ "camera_resolution, "
																						/* interval for geting location in ms = 1000 */
																						+ "gps_time_interval, "
																						/* saving location when distance is >= x = 5 */
																						+ "gps_distance_interval, "
																						/* interval for check action state in ms = 300000 (5 minutes) */
																						+ "action_interval, "
																						/* interval for prolong action in ms = 86400000 (one day) */
																						+ "action_prolongue_interval, "
																						/* interval for displaying splash in ms = 5000 */
																						+ "splash_interval, "
																						/* interval for waiting to activate from last activation in ms = 30000 */
																						+ "wait_for_car_activation,"
																						/* assistance telephone numbers */
																						+ "ga_phone_number, "
																						/* telephone number for new device registration */
																						+ "registration_phone_number,"
																						/* address of main server */
																						+ "host_name,"
																						/* site for obtain documents */
																						+ "document_site,"
																						/* count of sending activation until deactivate button is showed = 3 */
																						+ "car_register_max_count,"
																						/* interval for displaying deactivation button in ms = 5000 */
																						+ "car_register_interval,"
																						/* maximal meter move = 100 */
																						+ "max_meter_move,"
																						/* numbers for sending status of sms simulation */
																						+ "source_sms_status_number, "
																						+ "target_sms_status_number, "
																						/* log level*/
																						+ "log_level, "
																						/* interval for sending device registration */
																						+ "registration_interval, "
																						/* interval for sending location update */
																						+ "location_interval, "
																						/* send distance interval */
																						+ "gps_send_distance_interval, "
																						/* auto send prolong state */
																						+ "auto_send_prolong_state_after_minutes, "
																						/* max wait for location on start */
																						+ "max_wait_for_location_on_start, "
																						/* wait after start before take action */
																						+ "wait_after_start_before_take_action, "
																						/* cell / wifi location send interval */
																						+ "network_location_send_interval, "
																						/* gps send interval to network interval */
																						+ "gps_to_network_location_send_interval, "
																						/* google play save location interval */
																						+ "google_play_location_save_interval, "
																						/* google play send location interval */
																						+ "google_play_location_send_interval, "
																						/* gps location save interval */
																						+ "gps_location_save_interval, "
																						/* check stored data count interval */
																						+ "check_stored_data_count_interval, "
																						/* send stored data interval */
																						+ "send_stored_data_interval) "
																						+ "values (1300,1000,5,300000,86400000,5000,30000,"
																						+ "'+420000000001;"
																						+ "+421000000002;"
																						+ "+48000000003;"
																						+ "+371000000004;"
																						+ "+370000000005',"
																						+ "'+371000000011','203.0.113.4','https://server-lv-test.example/asap-server-web/',3,5000,100,'+420000000001','+371000000011','d',180000,60000,50,3,120000,60001,60000,180000,60000,60000,60000,20000,10000" + ");";

	/**
	 * Differs from PREPARE_APP_SETTINGS_LV_TEST only in host_name and document_site.
	 */
	public static final String				PREPARE_APP_SETTINGS_LV_PRODUCTION				= "insert into app_settings("
																							/* Camera resolution = 1300 */
																							+ "camera_resolution, "
																							/* interval for geting location in ms = 1000 */
																							+ "gps_time_interval, "
																							/* saving location when distance is >= x = 5 */
																							+ "gps_distance_interval, "
																							/* interval for check action state in ms = 300000 (5 minutes) */
																							+ "action_interval, "
																							/* interval for prolong action in ms = 86400000 (one day) */
																							+ "action_prolongue_interval, "
																							/* interval for displaying splash in ms = 5000 */
																							+ "splash_interval, "
																							/* interval for waiting to activate from last activation in ms = 30000 */
																							+ "wait_for_car_activation,"
																							/* assistance telephone numbers */
																							+ "ga_phone_number, "
																							/* telephone number for new device registration */
																							+ "registration_phone_number,"
																							/* address of main server */
																							+ "host_name,"
																							/* site for obtain documents */
																							+ "document_site,"
																							/* count of sending activation until deactivate button is showed = 3 */
																							+ "car_register_max_count,"
																							/* interval for displaying deactivation button in ms = 5000 */
																							+ "car_register_interval,"
																							/* maximal meter move = 100 */
																							+ "max_meter_move,"
																							/* numbers for sending status of sms simulation */
																							+ "source_sms_status_number, "
																							+ "target_sms_status_number, "
																							/* log level*/
																							+ "log_level, "
																							/* interval for sending device registration */
																							+ "registration_interval, "
																							/* interval for sending location update */
																							+ "location_interval, "
																							/* send distance interval */
																							+ "gps_send_distance_interval, "
																							/* auto send prolong state */
																							+ "auto_send_prolong_state_after_minutes, "
																							/* max wait for location on start */
																							+ "max_wait_for_location_on_start, "
																							/* wait after start before take action */
																							+ "wait_after_start_before_take_action, "
																							/* cell / wifi location send interval */
																							+ "network_location_send_interval, "
																							/* gps send interval to network interval */
																							+ "gps_to_network_location_send_interval, "
																							/* google play save location interval */
																							+ "google_play_location_save_interval, "
																							/* google play send location interval */
																							+ "google_play_location_send_interval, "
																							/* gps location save interval */
																							+ "gps_location_save_interval, "
																							/* check stored data count interval */
																							+ "check_stored_data_count_interval, "
																							/* send stored data interval */
																							+ "send_stored_data_interval) "
																							+ "values (1300,1000,5,300000,86400000,5000,30000,"
																							+ "'+420000000001;"
																							+ "+421000000002;"
																							+ "+48000000003;"
																							+ "+371000000004;"
																							+ "+370000000005',"
																							+ "'+371000000011','203.0.113.3','https://server-lv.example/asap-server-web/',3,5000,100,'+420000000001','+371000000011','d',180000,60000,50,3,120000,60001,60000,180000,60000,60000,60000,20000,10000" + ");";

	/**
	 * This is the variant onCreate inserts into an empty app_settings table. It differs from
	 * PREPARE_APP_SETTINGS_SK in registration_phone_number, host_name, document_site and
	 * target_sms_status_number.
	 */
	public static final String				PREPARE_APP_SETTINGS_CZ				= "insert into app_settings("
																						/* Camera resolution = 1300 */
																						+ "camera_resolution, "
																						/* interval for geting location in ms = 1000 */
																						+ "gps_time_interval, "
																						/* saving location when distance is >= x = 5 */
																						+ "gps_distance_interval, "
																						/* interval for check action state in ms = 300000 (5 minutes) */
																						+ "action_interval, "
																						/* interval for prolong action in ms = 86400000 (one day) */
																						+ "action_prolongue_interval, "
																						/* interval for displaying splash in ms = 5000 */
																						+ "splash_interval, "
																						/* interval for waiting to activate from last activation in ms = 30000 */
																						+ "wait_for_car_activation,"
																						/* assistance telephone numbers */
																						+ "ga_phone_number, "
																						/* telephone number for new device registration */
																						+ "registration_phone_number,"
																						/* address of main server */
																						+ "host_name,"
																						/* site for obtain documents */
																						+ "document_site,"
																						/* count of sending activation until deactivate button is showed = 3 */
																						+ "car_register_max_count,"
																						/* interval for displaying deactivation button in ms = 5000 */
																						+ "car_register_interval,"
																						/* maximal meter move = 100 */
																						+ "max_meter_move,"
																						/* numbers for sending status of sms simulation */
																						+ "source_sms_status_number, "
																						+ "target_sms_status_number, "
																						/* log level*/
																						+ "log_level, "
																						/* interval for sending device registration */
																						+ "registration_interval, "
																						/* interval for sending location update */
																						+ "location_interval, "
																						/* send distance interval */
																						+ "gps_send_distance_interval, "
																						/* auto send prolong state */
																						+ "auto_send_prolong_state_after_minutes, "
																						/* max wait for location on start */
																						+ "max_wait_for_location_on_start, "
																						/* wait after start before take action */
																						+ "wait_after_start_before_take_action, "
																						/* cell / wifi location send interval */
																						+ "network_location_send_interval, "
																						/* gps send interval to network interval */
																						+ "gps_to_network_location_send_interval, "
																						/* google play save location interval */
																						+ "google_play_location_save_interval, "
																						/* google play send location interval */
																						+ "google_play_location_send_interval, "
																						/* gps location save interval */
																						+ "gps_location_save_interval, "
																						/* check stored data count interval */
																						+ "check_stored_data_count_interval, "
																						/* send stored data interval */
																						+ "send_stored_data_interval) "
																						+ "values (1300,1000,5,300000,86400000,5000,30000,"
																						+ "'+420000000001;"
																						+ "+421000000002;"
																						+ "+48000000003;"
																						+ "+371000000004;"
																						+ "+370000000005',"
																						+ "'+420000000010','203.0.113.1','http://server-cz.example/asap-server-web/',3,5000,100,'+420000000001','+420000000010','d',180000,60000,50,3,120000,60001,60000,180000,60000,60000,60000,20000,10000" + ");";

	/**
	 * Differs from PREPARE_APP_SETTINGS_CZ only in host_name and document_site.
	 */
	public static final String				PREPARE_APP_SETTINGS_TEST				= "insert into app_settings("
																							/* Camera resolution = 1300 */
																							+ "camera_resolution, "
																							/* interval for geting location in ms = 1000 */
																							+ "gps_time_interval, "
																							/* saving location when distance is >= x = 5 */
																							+ "gps_distance_interval, "
																							/* interval for check action state in ms = 300000 (5 minutes) */
																							+ "action_interval, "
																							/* interval for prolong action in ms = 86400000 (one day) */
																							+ "action_prolongue_interval, "
																							/* interval for displaying splash in ms = 5000 */
																							+ "splash_interval, "
																							/* interval for waiting to activate from last activation in ms = 30000 */
																							+ "wait_for_car_activation,"
																							/* assistance telephone numbers */
																							+ "ga_phone_number, "
																							/* telephone number for new device registration */
																							+ "registration_phone_number,"
																							/* address of main server */
																							+ "host_name,"
																							/* site for obtain documents */
																							+ "document_site,"
																							/* count of sending activation until deactivate button is showed = 3 */
																							+ "car_register_max_count,"
																							/* interval for displaying deactivation button in ms = 5000 */
																							+ "car_register_interval,"
																							/* maximal meter move = 100 */
																							+ "max_meter_move,"
																							/* numbers for sending status of sms simulation */
																							+ "source_sms_status_number, "
																							+ "target_sms_status_number, "
																							/* log level*/
																							+ "log_level, "
																							/* interval for sending device registration */
																							+ "registration_interval, "
																							/* interval for sending location update */
																							+ "location_interval, "
																							/* send distance interval */
																							+ "gps_send_distance_interval, "
																							/* auto send prolong state */
																							+ "auto_send_prolong_state_after_minutes, "
																							/* max wait for location on start */
																							+ "max_wait_for_location_on_start, "
																							/* wait after start before take action */
																							+ "wait_after_start_before_take_action, "
																							/* cell / wifi location send interval */
																							+ "network_location_send_interval, "
																							/* gps send interval to network interval */
																							+ "gps_to_network_location_send_interval, "
																							/* google play save location interval */
																							+ "google_play_location_save_interval, "
																							/* google play send location interval */
																							+ "google_play_location_send_interval, "
																							/* gps location save interval */
																							+ "gps_location_save_interval, "
																							/* check stored data count interval */
																							+ "check_stored_data_count_interval, "
																							/* send stored data interval */
																							+ "send_stored_data_interval) "
																							+ "values (1300,1000,5,300000,86400000,5000,30000,"
																							+ "'+420000000001;"
																							+ "+421000000002;"
																							+ "+48000000003;"
																							+ "+371000000004;"
																							+ "+370000000005',"
																							+ "'+420000000010','192.168.1.91','https://server-test.example/asap-server-web/',3,5000,100,'+420000000001','+420000000010','d',180000,60000,50,3,120000,60001,60000,180000,60000,60000,60000,20000,10000" + ");";

	/**
	 * Differs from PREPARE_APP_SETTINGS_CZ in registration_phone_number, host_name, document_site
	 * and target_sms_status_number.
	 */
	public static final String				PREPARE_APP_SETTINGS_PL				= "insert into app_settings("
																					/* Camera resolution = 1300 */
																					+ "camera_resolution, "
																					/* interval for geting location in ms = 1000 */
																					+ "gps_time_interval, "
																					/* saving location when distance is >= x = 5 */
																					+ "gps_distance_interval, "
																					/* interval for check action state in ms = 300000 (5 minutes) */
																					+ "action_interval, "
																					/* interval for prolong action in ms = 86400000 (one day) */
																					+ "action_prolongue_interval, "
																					/* interval for displaying splash in ms = 5000 */
																					+ "splash_interval, "
																					/* interval for waiting to activate from last activation in ms = 30000 */
																					+ "wait_for_car_activation,"
																					/* assistance telephone numbers */
																					+ "ga_phone_number, "
																					/* telephone number for new device registration */
																					+ "registration_phone_number,"
																					/* address of main server */
																					+ "host_name,"
																					/* site for obtain documents */
																					+ "document_site,"
																					/* count of sending activation until deactivate button is showed = 3 */
																					+ "car_register_max_count,"
																					/* interval for displaying deactivation button in ms = 5000 */
																					+ "car_register_interval,"
																					/* maximal meter move = 100 */
																					+ "max_meter_move,"
																					/* numbers for sending status of sms simulation */
																					+ "source_sms_status_number, "
																					+ "target_sms_status_number, "
																					/* log level*/
																					+ "log_level, "
																					/* interval for sending device registration */
																					+ "registration_interval, "
																					/* interval for sending location update */
																					+ "location_interval, "
																					/* send distance interval */
																					+ "gps_send_distance_interval, "
																					/* auto send prolong state */
																					+ "auto_send_prolong_state_after_minutes, "
																					/* max wait for location on start */
																					+ "max_wait_for_location_on_start, "
																					/* wait after start before take action */
																					+ "wait_after_start_before_take_action, "
																					/* cell / wifi location send interval */
																					+ "network_location_send_interval, "
																					/* gps send interval to network interval */
																					+ "gps_to_network_location_send_interval, "
																					/* google play save location interval */
																					+ "google_play_location_save_interval, "
																					/* google play send location interval */
																					+ "google_play_location_send_interval, "
																					/* gps location save interval */
																					+ "gps_location_save_interval, "
																					/* check stored data count interval */
																					+ "check_stored_data_count_interval, "
																					/* send stored data interval */
																					+ "send_stored_data_interval) "
																					+ "values (1300,1000,5,300000,86400000,5000,30000,"
																					+ "'+420000000001;"
																					+ "+421000000002;"
																					+ "+48000000003;"
																					+ "+371000000004;"
																					+ "+370000000005',"
																					+ "'+48000000012','203.0.113.5','http://server-pl.example/asap-server-web/',3,5000,100,'+420000000001','+48000000012','d',180000,60000,50,3,120000,60001,60000,180000,60000,60000,60000,20000,10000" + ");";

	/**
	 * Differs from PREPARE_APP_SETTINGS_PL only in host_name and document_site.
	 */
	public static final String				PREPARE_APP_SETTINGS_PL_TEST				= "insert into app_settings("
																						/* Camera resolution = 1300 */
																						+ "camera_resolution, "
																						/* interval for geting location in ms = 1000 */
																						+ "gps_time_interval, "
																						/* saving location when distance is >= x = 5 */
																						+ "gps_distance_interval, "
																						/* interval for check action state in ms = 300000 (5 minutes) */
																						+ "action_interval, "
																						/* interval for prolong action in ms = 86400000 (one day) */
																						+ "action_prolongue_interval, "
																						/* interval for displaying splash in ms = 5000 */
																						+ "splash_interval, "
																						/* interval for waiting to activate from last activation in ms = 30000 */
																						+ "wait_for_car_activation,"
																						/* assistance telephone numbers */
																						+ "ga_phone_number, "
																						/* telephone number for new device registration */
																						+ "registration_phone_number,"
																						/* address of main server */
																						+ "host_name,"
																						/* site for obtain documents */
																						+ "document_site,"
																						/* count of sending activation until deactivate button is showed = 3 */
																						+ "car_register_max_count,"
																						/* interval for displaying deactivation button in ms = 5000 */
																						+ "car_register_interval,"
																						/* maximal meter move = 100 */
																						+ "max_meter_move,"
																						/* numbers for sending status of sms simulation */
																						+ "source_sms_status_number, "
																						+ "target_sms_status_number, "
																						/* log level*/
																						+ "log_level, "
																						/* interval for sending device registration */
																						+ "registration_interval, "
																						/* interval for sending location update */
																						+ "location_interval, "
																						/* send distance interval */
																						+ "gps_send_distance_interval, "
																						/* auto send prolong state */
																						+ "auto_send_prolong_state_after_minutes, "
																						/* max wait for location on start */
																						+ "max_wait_for_location_on_start, "
																						/* wait after start before take action */
																						+ "wait_after_start_before_take_action, "
																						/* cell / wifi location send interval */
																						+ "network_location_send_interval, "
																						/* gps send interval to network interval */
																						+ "gps_to_network_location_send_interval, "
																						/* google play save location interval */
																						+ "google_play_location_save_interval, "
																						/* google play send location interval */
																						+ "google_play_location_send_interval, "
																						/* gps location save interval */
																						+ "gps_location_save_interval, "
																						/* check stored data count interval */
																						+ "check_stored_data_count_interval, "
																						/* send stored data interval */
																						+ "send_stored_data_interval) "
																						+ "values (1300,1000,5,300000,86400000,5000,30000,"
																						+ "'+420000000001;"
																						+ "+421000000002;"
																						+ "+48000000003;"
																						+ "+371000000004;"
																						+ "+370000000005',"
																						+ "'+48000000012','203.0.113.6','http://server-pl-test.example/asap-server-web/',3,5000,100,'+420000000001','+48000000012','d',180000,60000,50,3,120000,60001,60000,180000,60000,60000,60000,20000,10000" + ");";

	/**
	 * Differs from PREPARE_APP_SETTINGS_LV_TEST only in host_name.
	 */
	public static final String				PREPARE_APP_SETTINGS_GA				= "insert into app_settings("
																					/* Camera resolution = 1300 */
																					+ "camera_resolution, "
																					/* interval for geting location in ms = 1000 */
																					+ "gps_time_interval, "
																					/* saving location when distance is >= x = 5 */
																					+ "gps_distance_interval, "
																					/* interval for check action state in ms = 300000 (5 minutes) */
																					+ "action_interval, "
																					/* interval for prolong action in ms = 86400000 (one day) */
																					+ "action_prolongue_interval, "
																					/* interval for displaying splash in ms = 5000 */
																					+ "splash_interval, "
																					/* interval for waiting to activate from last activation in ms = 30000 */
																					+ "wait_for_car_activation,"
																					/* assistance telephone numbers */
																					+ "ga_phone_number, "
																					/* telephone number for new device registration */
																					+ "registration_phone_number,"
																					/* address of main server */
																					+ "host_name,"
																					/* site for obtain documents */
																					+ "document_site,"
																					/* count of sending activation until deactivate button is showed = 3 */
																					+ "car_register_max_count,"
																					/* interval for displaying deactivation button in ms = 5000 */
																					+ "car_register_interval,"
																					/* maximal meter move = 100 */
																					+ "max_meter_move,"
																					/* numbers for sending status of sms simulation */
																					+ "source_sms_status_number, "
																					+ "target_sms_status_number, "
																					/* log level*/
																					+ "log_level, "
																					/* interval for sending device registration */
																					+ "registration_interval, "
																					/* interval for sending location update */
																					+ "location_interval, "
																					/* send distance interval */
																					+ "gps_send_distance_interval, "
																					/* auto send prolong state */
																					+ "auto_send_prolong_state_after_minutes, "
																					/* max wait for location on start */
																					+ "max_wait_for_location_on_start, "
																					/* wait after start before take action */
																					+ "wait_after_start_before_take_action, "
																					/* cell / wifi location send interval */
																					+ "network_location_send_interval, "
																					/* gps send interval to network interval */
																					+ "gps_to_network_location_send_interval, "
																					/* google play save location interval */
																					+ "google_play_location_save_interval, "
																					/* google play send location interval */
																					+ "google_play_location_send_interval, "
																					/* gps location save interval */
																					+ "gps_location_save_interval, "
																					/* check stored data count interval */
																					+ "check_stored_data_count_interval, "
																					/* send stored data interval */
																					+ "send_stored_data_interval) "
																					+ "values (1300,1000,5,300000,86400000,5000,30000,"
																					+ "'+420000000001;"
																					+ "+421000000002;"
																					+ "+48000000003;"
																					+ "+371000000004;"
																					+ "+370000000005',"
																					+ "'+371000000011','203.0.113.2','https://server-lv-test.example/asap-server-web/',3,5000,100,'+420000000001','+371000000011','d',180000,60000,50,3,120000,60001,60000,180000,60000,60000,60000,20000,10000" + ");";

	/**
	 * No WHERE clause, so it overwrites car_register_max_count on every settings row.
	 */
	public static final String				UPDATE_ACTIVATION_COUNT = "update app_settings set car_register_max_count=3;";

	/**
	 * System.currentTimeMillis() runs once, when this class is initialized. lastSent therefore
	 * holds the class-load time, not the moment the insert executes. Each of the three inserts
	 * adds one row for one log file, with failCount and nextAttempt starting at 0.
	 */
	public static final String				PREPARE_LOG_STATE = "insert into log_state (type,lastState,failCount,lastSent,nextAttempt,fileName,title) values (2,0,0," + System.currentTimeMillis() + ",0,'asap.log','Main log');";
	public static final String				PREPARE_LOG_STATE_2 = "insert into log_state(type,lastState,failCount,lastSent,nextAttempt,fileName,title) values (3,0,0," + System.currentTimeMillis() + ",0,'LogStatusCoord.csv','List of coordinates');";
	public static final String				PREPARE_LOG_STATE_3 = "insert into log_state(type,lastState,failCount,lastSent,nextAttempt,fileName,title) values (1,0,0," + System.currentTimeMillis() + ",0,'logcat.log','Logcat');";

	/**
	 * device_type is already in this statement, so a file created fresh must never run
	 * TABLE_USER_UPDATE.
	 */
	private static final String				TABLE_CREATE_USER	= "create table IF NOT EXISTS user_settings ( phone text, sim_id text, company_id integer, created integer, registered integer, version text, ic integer, depo_lat integer, depo_lon integer, company text, device_type text);";
	
	/**
	 * Fails with a duplicate column error on a table that already has device_type. Run it only
	 * from the oldVersion < 14 step.
	 */
	private static final String				TABLE_USER_UPDATE	= "ALTER TABLE user_settings ADD COLUMN device_type text;";

	/**
	 * log_level comes last here but sits at position 17 in the seed inserts. Only the inserts' own
	 * column lists decide where each value goes.
	 */
	private static final String				TABLE_CREATE_APP_SETTINGS	= "create table IF NOT EXISTS app_settings ( camera_resolution integer, "
																		+ "gps_time_interval integer, "
																		+ "gps_send_distance_interval integer, "
																		+ "gps_distance_interval integer, "
																		+ "action_interval integer, "
																		+ "action_prolongue_interval integer, "
																		+ "splash_interval integer, "
																		+ "wait_for_car_activation integer, "
																		+ "car_register_interval integer, "
																		+ "car_register_max_count integer, "
																		+ "max_meter_move integer, "
																		+ "ga_phone_number text, "
																		+ "source_sms_status_number text, "
																		+ "target_sms_status_number text, "
																		+ "registration_phone_number text, "
																		+ "host_name text, "
																		+ "document_site text, "
																		+ "registration_interval integer, "
																		+ "location_interval integer, "
																		+ "auto_send_prolong_state_after_minutes integer, "
																		+ "max_wait_for_location_on_start integer, "
																		+ "wait_after_start_before_take_action integer, "
																		+ "network_location_send_interval integer, "
																		+ "gps_to_network_location_send_interval integer, "
																		+ "google_play_location_save_interval integer, "
																		+ "google_play_location_send_interval integer, "
																		+ "gps_location_save_interval integer, "
																		+ "check_stored_data_count_interval integer, "
																		+ "send_stored_data_interval integer, "
																		+ "log_level text);";
	/**
	 * id aliases the rowid with AUTOINCREMENT, so ids of deleted rows are not handed out again.
	 */
	private static final String				TABLE_CREATE_CAR	= "create table IF NOT EXISTS car ( ext_id integer, id integer primary key autoincrement, desc text, plate text, tagId text, load real, arm integer, repair integer, imported integer, visibility integer, winch integer);";
	private static final String				TABLE_CREATE_CAR_STATUS	= "create table IF NOT EXISTS status_car ( ext_id integer, id integer, activated integer, blocked_by_phone text, state integer);";
	/** Action details the screens of the other version show (DetailAtActivity, InterventionsActivity). */
	public static final String[]			ACTION_DETAIL_COLUMNS	= { "valid_from", "valid_to", "first_name", "surname", "product_code", "description", "contract_number", "custom_text_data_list", "owner_name", "vip_client" };
	/**
	 * Must stay below ACTION_DETAIL_COLUMNS. Static fields initialize top to bottom, and
	 * actionDetailDefinition reads the array, which would still be null if declared later; class
	 * initialization would then fail with a NullPointerException. It must also stay above the two
	 * create statements that concatenate it, or the compiler rejects the forward reference.
	 */
	private static final String				ACTION_DETAIL_DEFINITION	= actionDetailDefinition();
	/**
	 * ACTION_DETAIL_DEFINITION ends with ", ", which is why action_state follows it with no
	 * separator of its own.
	 */
	private static final String				TABLE_CREATE_ACTION_DATA	= "create table IF NOT EXISTS action_data ( id integer primary key autoincrement, "
																		+ "ext_id integer, "
																		+ "selected_car_id integer, "
																		+ "created integer, "
																		+ "operation_type integer, "
																		+ "client_name text, "
																		+ "phone text, "
																		+ "plate text, "
																		+ "car_desc text, "
																		+ "car_weight integer, "
																		+ "car_type integer, "
																		+ "car_state integer, "
																		+ "car_position integer, "
																		+ "incident_desc text, "
																		+ "service_address text, "
																		+ "service_lat integer, "
																		+ "service_lon integer, "
																		+ "distance_to_service real, "
																		+ "target_address text, "
																		+ "target_lat integer, "
																		+ "target_lon integer, "
																		+ "target_pictures_required integer, "
																		+ "service_pictures_required integer, "
																		+ "distance_to_target real, "
																		+ "route_length real, "
																		+ ACTION_DETAIL_DEFINITION
																		+ "action_state integer);";

	/**
	 * Kept column for column equal to TABLE_CREATE_ACTION_DATA.
	 */
	private static final String				TABLE_CREATE_ACTION_DATA_HISTORY	= "create table IF NOT EXISTS action_data_history ( id integer primary key autoincrement, "
																		+ "ext_id integer, "
																		+ "selected_car_id integer, "
																		+ "created integer, "
																		+ "operation_type integer, "
																		+ "client_name text, "
																		+ "phone text, "
																		+ "plate text, "
																		+ "car_desc text, "
																		+ "car_weight integer, "
																		+ "car_type integer, "
																		+ "car_state integer, "
																		+ "car_position integer, "
																		+ "incident_desc text, "
																		+ "service_address text, "
																		+ "service_lat integer, "
																		+ "service_lon integer, "
																		+ "distance_to_service real, "
																		+ "target_address text, "
																		+ "target_lat integer, "
																		+ "target_lon integer, "
																		+ "target_pictures_required integer, "
																		+ "service_pictures_required integer, "
																		+ "distance_to_target real, "
																		+ "route_length real, "
																		+ ACTION_DETAIL_DEFINITION
																		+ "action_state integer);";


	private static final String				TABLE_CREATE_LOG_STATE	= "create table IF NOT EXISTS log_state ( type integer, lastState integer, failCount integer, lastSent integer, nextAttempt integer,fileName text,title text);";

	private static final String				TABLE_CREATE_PAUSED_ACTION_DATA	= "create table IF NOT EXISTS paused_action_data ( id integer primary key autoincrement, "
																		+ "ext_id integer, "
																		+ "client_name text, "
																		+ "phone text, "
																		+ "plate text, "
																		+ "car_desc text, "
																		+ "car_weight real, "
																		+ "car_type integer, "
																		+ "service_address text, "
																		+ "service_lat integer, "
																		+ "service_lon real, "
																		+ "distance_to_service real, "
																		+ "actual_address text, "
																		+ "actual_lat integer, "
																		+ "actual_lon integer, "
																		+ "source integer);";
	
	public static final String	TABLE_CREATE_STORED_DATA = "create table IF NOT EXISTS stored_data ( id integer primary key autoincrement, "
			+ "car_ext_id integer, "
			+ "action_ext_id integer, "
			+ "time integer, "
			+ "state integer, "
			+ "file_path text, "
			+ "file_name text, "
			+ "lat integer, "
			+ "lon integer, "
			+ "battery integer, "
			+ "speed integer, "
			+ "device_id integer, "
			+ "deleted integer, "
			+ "location_source integer);";
	
	private static final String	TABLE_CREATE_INFO_MESSAGE = "create table IF NOT EXISTS info_message ( id integer primary key autoincrement, "
			+ "created integer, "
			+ "text text, "
			+ "read integer);";

	/**
	 * No declared primary key; see the locations and pictures column names above.
	 */
	private static final String	TABLE_CREATE_LOCATION = "create table IF NOT EXISTS locations ( "
			+ "extId integer, "
			+ "time integer, "
			+ "lat integer, "
			+ "lon integer, "
			+ "speed integer);";

	private static final String	TABLE_CREATE_PICTURES = "create table IF NOT EXISTS pictures ( "
			+ "extId integer, "
			+ "filename text, "
			+ "line integer, "
			+ "position integer, "
			+ "sent integer, "
			+ "thumbnail text, "
			+ "type integer);";

	/** The details' column definitions, "name type, " each: vip_client a number, the others text. */
	private static String actionDetailDefinition() {
		// With the current array the result is "valid_from text, valid_to text, first_name text,
		// surname text, product_code text, description text, contract_number text,
		// custom_text_data_list text, owner_name text, vip_client integer, ", ten definitions each
		// followed by ", ".
		StringBuilder definition = new StringBuilder();
		for (String column : ACTION_DETAIL_COLUMNS) {
			// vip_client is matched by name, so renaming it in the array would turn it into a text
			// column.
			definition.append(column).append("vip_client".equals(column) ? " integer, " : " text, ");
		}
		return definition.toString();
	}

	/**
	 * SQLiteOpenHelper opens lazily. onCreate or onUpgrade runs on the first getWritableDatabase
	 * or getReadableDatabase call, not in this constructor.
	 */
	public ASAPSQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs for a brand-new file and again at the end of every onUpgrade. Every statement here
		// must therefore tolerate tables and rows that already exist.
		database.execSQL(TABLE_CREATE_USER);
		database.execSQL(TABLE_CREATE_APP_SETTINGS);
		// Seeds the CZ settings only when the table has no row, so the call from onUpgrade keeps a
		// file's existing settings. An upgraded file whose app_settings table is empty gets the CZ
		// values.
		if (DatabaseUtils.queryNumEntries(database, "app_settings") == 0) {
			database.execSQL(PREPARE_APP_SETTINGS_CZ);
		}
		database.execSQL(TABLE_CREATE_CAR);
		database.execSQL(TABLE_CREATE_CAR_STATUS);
		database.execSQL(TABLE_CREATE_ACTION_DATA);
		database.execSQL(TABLE_CREATE_PAUSED_ACTION_DATA);
		database.execSQL(TABLE_CREATE_STORED_DATA);
		database.execSQL(TABLE_CREATE_INFO_MESSAGE);
		database.execSQL(TABLE_CREATE_LOCATION);
		database.execSQL(TABLE_CREATE_PICTURES);
		database.execSQL(TABLE_CREATE_ACTION_DATA_HISTORY);
		database.execSQL(TABLE_CREATE_LOG_STATE);
		// Same guard for log_state. When upgrading from below 13, the three rows were just
		// inserted by that step and are not added a second time here.
		if (DatabaseUtils.queryNumEntries(database, "log_state") == 0) {
			database.execSQL(PREPARE_LOG_STATE);
			database.execSQL(PREPARE_LOG_STATE_2);
			database.execSQL(PREPARE_LOG_STATE_3);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper runs this inside one transaction. If any statement throws, every change
		// rolls back, the stored version stays at oldVersion, and the next open retries all steps.
		// The steps are separate ifs, not else-ifs: a version-2 file runs every block from
		// oldVersion < 3 on, in order, and each block relies on the columns added by the blocks
		// before it.
		Log.w(ASAPSQLiteOpenHelper.class.getName(), "Upgrading database from version " + oldVersion + " to "
				+ newVersion);
		
		// Only a version-1 file lacks info_message. The statement is IF NOT EXISTS, and the final
		// onCreate call would create the table as well.
		if (oldVersion == 1) {
			Log.w(ASAPSQLiteOpenHelper.class.getName(), "Upgrading database to version" + newVersion);
			db.execSQL(TABLE_CREATE_INFO_MESSAGE);
		}

		// ALTER TABLE ADD COLUMN leaves existing rows NULL. The update writes the same numbers the
		// seed inserts use: 60000 for location_interval and 180000 for registration_interval.
		if (oldVersion < 3) {
			Log.w(ASAPSQLiteOpenHelper.class.getName(), "Upgrading database to version" + newVersion);
			db.execSQL("alter table app_settings add column registration_interval integer;");
			db.execSQL("alter table app_settings add column location_interval integer;");
			db.execSQL("update app_settings set location_interval=60000, registration_interval=180000;");
		}
		
		if (oldVersion < 4) {
			Log.w(ASAPSQLiteOpenHelper.class.getName(), "Upgrading database to version" + newVersion);
			// Existing actions get 0 in both new columns instead of NULL.
			db.execSQL("alter table action_data add column service_pictures_required integer;");
			db.execSQL("update action_data set service_pictures_required=0;");
			db.execSQL("alter table action_data add column target_pictures_required integer;");
			db.execSQL("update action_data set target_pictures_required=0;");
		}
		
		if (oldVersion < 5) {
			Log.w(ASAPSQLiteOpenHelper.class.getName(), "Upgrading database to version" + newVersion);
			// Created with the current definition, so no later ALTER is needed for locations.
			db.execSQL(TABLE_CREATE_LOCATION);
			// 50 matches the gps_send_distance_interval value in the seed inserts.
			db.execSQL("alter table app_settings add column gps_send_distance_interval integer;");
			db.execSQL("update app_settings set gps_send_distance_interval=50;");
		}
		
		if (oldVersion < 6) {
			Log.w(ASAPSQLiteOpenHelper.class.getName(), "Upgrading database to version" + newVersion);
			db.execSQL(TABLE_CREATE_PICTURES);
		}
		
		if (oldVersion >= 6 && oldVersion < 7) { // below 6 the pictures table is made above with sent and thumbnail
			Log.w(ASAPSQLiteOpenHelper.class.getName(), "Upgrading database to version" + newVersion);
			db.execSQL("alter table pictures add column sent integer;");
		}

		// A version-6 file gets both sent, from the step above, and thumbnail. A version-7 file
		// gets only thumbnail.
		if (oldVersion >= 6 && oldVersion < 8) {
			Log.w(ASAPSQLiteOpenHelper.class.getName(), "Upgrading database to version" + newVersion);
			db.execSQL("alter table pictures add column thumbnail text;");
		}

		if (oldVersion < 9) {
			Log.w(ASAPSQLiteOpenHelper.class.getName(), "Upgrading database to version" + newVersion);
			db.execSQL("alter table app_settings add column auto_send_prolong_state_after_minutes integer;");
			db.execSQL("alter table app_settings add column max_wait_for_location_on_start integer;");
			db.execSQL("alter table app_settings add column wait_after_start_before_take_action integer;");
			db.execSQL("alter table app_settings add column network_location_send_interval integer;");
			db.execSQL("alter table app_settings add column gps_to_network_location_send_interval integer;");
			db.execSQL("alter table app_settings add column google_play_location_save_interval integer;");
			db.execSQL("alter table app_settings add column google_play_location_send_interval integer;");
			db.execSQL("alter table app_settings add column gps_location_save_interval integer;");
			db.execSQL("alter table app_settings add column check_stored_data_count_interval integer;");
			db.execSQL("alter table app_settings add column send_stored_data_interval integer;");
			// Fills all ten new columns on the existing settings row so none of them stays NULL.
			db.execSQL("update app_settings set auto_send_prolong_state_after_minutes=3, max_wait_for_location_on_start=120000, wait_after_start_before_take_action=60001, network_location_send_interval=60000, gps_to_network_location_send_interval=180000, google_play_location_save_interval=60000, google_play_location_send_interval=60000, gps_location_save_interval=60000, check_stored_data_count_interval=20000, send_stored_data_interval=30000;");
		}
		
		if (oldVersion < 10) {
			Log.w(ASAPSQLiteOpenHelper.class.getName(), "Upgrading database to version" + newVersion);
			db.execSQL("alter table stored_data add column device_id integer;");
			// Rows already stored at this point get device_id -1.
			db.execSQL("update stored_data set device_id=-1;");
		}
		
		if (oldVersion < 11) {
			Log.w(ASAPSQLiteOpenHelper.class.getName(), "Upgrading database to version" + newVersion);
			db.execSQL("alter table stored_data add column deleted integer;");
			// Every row already stored at this point is marked deleted=1.
			db.execSQL("update stored_data set deleted=1;");
		}
		
		if (oldVersion < 12) {
			Log.w(ASAPSQLiteOpenHelper.class.getName(), "Upgrading database to version" + newVersion);
			// Created with the detail columns already in place; the version-15 step relies on
			// this.
			db.execSQL(TABLE_CREATE_ACTION_DATA_HISTORY);
		}
		
		if (oldVersion < 13) {
			Log.w(ASAPSQLiteOpenHelper.class.getName(), "Upgrading database to version" + newVersion);
			// For a file below 13 the log_state table is new and empty, so this step seeds it. The
			// final onCreate then finds rows and does not seed again.
			db.execSQL(TABLE_CREATE_LOG_STATE);
			db.execSQL(PREPARE_LOG_STATE);
			db.execSQL(PREPARE_LOG_STATE_2);
			db.execSQL(PREPARE_LOG_STATE_3);
			// Sets car_register_max_count to 3 on every existing settings row.
			db.execSQL(UPDATE_ACTIVATION_COUNT);
		}
		
		if (oldVersion < 14) {
			Log.w(ASAPSQLiteOpenHelper.class.getName(), "Upgrading database to version" + newVersion);
			// user_settings tables created before version 14 lack device_type.
			db.execSQL(TABLE_USER_UPDATE);
		}

		// This step runs only for files below 15. A column added to ACTION_DETAIL_COLUMNS later
		// needs a new DATABASE_VERSION and its own step, or existing files never get it.
		if (oldVersion < 15) {
			Log.w(ASAPSQLiteOpenHelper.class.getName(), "Upgrading database to version" + newVersion);
			// the history table made by this upgrade from below 12 has the columns already
			for (String table : oldVersion < 12 ? new String[] { "action_data" } : new String[] { "action_data", "action_data_history" }) {
				// Splitting on ", " yields "valid_from text" through "vip_client integer".
				// String.split drops the trailing empty piece left by the final ", ", so each
				// table gets exactly ten ALTER statements and none with an empty definition.
				for (String definition : ACTION_DETAIL_DEFINITION.split(", ")) {
					db.execSQL("alter table " + table + " add column " + definition + ";");
				}
			}
		}
		
		// Must stay last. It creates any table still missing and seeds only empty tables. If it
		// ran before the steps, it would seed log_state and the version-13 step would then add the
		// same three rows again.
		onCreate(db);
	}

}
