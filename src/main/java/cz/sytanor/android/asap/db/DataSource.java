/*
 * Stores the app's local state in SQLite: user and app settings, cars and their status, the
 * current action and its history, queued stored data, pictures, info messages and log send state.
 * The constructor only builds the open helper, and open() must run before any other call because
 * every method works on the shared database handle it sets. Most create methods write a row and
 * then read it back, so the returned object holds what SQLite actually stored, including the
 * generated id. Each cursorTo* helper maps a row by column position, so it depends on the matching
 * allColumns* array keeping its order. Stored data is removed by setting deleted to 0, and the
 * readers select only rows with deleted=1.
 */
package cz.sytanor.android.asap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSource {
  // Database fields
  private SQLiteDatabase database;
  /**
   * 2,629,743,000 ms, about 30.44 days; eraseOldActionData drops action rows created before now
   * minus this span.
   */
  private final long MONTH = 2629743000l;
  /**
   * One day in milliseconds: 86,400 s × 1000 = 86,400,000.
   */
  private final long DAY = 86400 * 1000l;
  /**
   * Seven days in milliseconds: 86,400,000 × 7 = 604,800,000; eraseOldHistoryActionData uses it as
   * its cutoff.
   */
  private final long WEEK = 86400 * 1000l * 7;
  /**
   * One minute in milliseconds; setLogNotSent schedules the next log attempt five of these
   * (300,000 ms) later.
   */
  private final long MINUTE = 60000;
  /**
   * Used only by deleteSentStoredData to log that a batch was marked.
   */
  private final Logger FLOG = LoggerFactory.getLogger(DataSource.class);

  /**
   * Opens or creates the database file; open() takes its writable handle, and putDetails reads its
   * ACTION_DETAIL_COLUMNS array.
   */
  private ASAPSQLiteOpenHelper dbHelper;

  /**
   * The order here fixes the cursor indexes that cursorToActionData reads: 0 is id, 24 and 25 are
   * the two picture flags, 26 to 34 are the detail strings and 35 is vip_client. Reordering,
   * inserting or removing a name shifts every later index and mis-maps the row.
   */
  private String[] allColumnsActioData = {"id", "ext_id", "selected_car_id", "created", "action_state", "car_desc", "car_position", "car_state", "car_type", "car_weight", "plate", "client_name", "phone", "operation_type", "incident_desc",
                                          "target_address", "distance_to_target", "target_lat", "target_lon", "service_address", "distance_to_service", "service_lat", "service_lon", "route_length", "target_pictures_required", "service_pictures_required",
                                          "valid_from", "valid_to", "first_name", "surname", "product_code", "description", "contract_number", "custom_text_data_list", "owner_name", "vip_client"};
  /**
   * Thirty columns, read by cursorToAppSettings as indexes 0 to 29 in this exact order.
   * addAppSettings lists its columns in a different order, which does not matter there because it
   * names each one.
   */
  private String[] allColumnsAppSettings = {"action_interval", "action_prolongue_interval", "camera_resolution", "document_site", "ga_phone_number", "gps_distance_interval", "gps_time_interval", "host_name", "registration_phone_number",
                                            "splash_interval", "wait_for_car_activation", "car_register_interval", "car_register_max_count", "max_meter_move", "source_sms_status_number",
                                            "target_sms_status_number", "log_level", "registration_interval", "location_interval", "gps_send_distance_interval","auto_send_prolong_state_after_minutes","max_wait_for_location_on_start","wait_after_start_before_take_action"
                                             ,"network_location_send_interval","gps_to_network_location_send_interval","google_play_location_save_interval","google_play_location_send_interval","gps_location_save_interval"
                                            ,"check_stored_data_count_interval","send_stored_data_interval"};
  /**
   * cursorToCar reads these by index: 4 is load as a double, 5 to 7 are the arm, winch and repair
   * flags, and 10 is visibility.
   */
  private String[] allColumnsCar = {"id", "ext_id", "plate", "desc", "load", "arm", "winch", "repair", "imported", "tagId", "visibility"};
  /**
   * cursorToCarStatus reads blocked_by_phone at index 4 as a string.
   */
  private String[] allColumnsCarStatus = {"id", "ext_id", "state", "activated","blocked_by_phone"};
  /**
   * cursorToLogState reads lastSent at index 2 and failCount at 3, but passes failCount to the
   * constructor before lastSent, so both this order and that call must change together.
   */
  private String[] allColumnsLogStatus = {"type", "lastState", "lastSent", "failCount", "nextAttempt", "fileName", "title"};
  /**
   * Same names and order as allColumnsActioData, so cursorToActionData can map rows from both
   * action_data and action_data_history.
   */
  private String[] allColumnsHistory = {"id", "ext_id", "selected_car_id", "created", "action_state", "car_desc", "car_position", "car_state", "car_type", "car_weight", "plate", "client_name", "phone", "operation_type",
                                        "incident_desc", "target_address", "distance_to_target", "target_lat", "target_lon", "service_address", "distance_to_service", "service_lat", "service_lon", "route_length", "target_pictures_required", "service_pictures_required",
                                          "valid_from", "valid_to", "first_name", "surname", "product_code", "description", "contract_number", "custom_text_data_list", "owner_name", "vip_client"};
  /**
   * cursorToInfoMessage maps index 0 to the id, 1 to created, 2 to the text and 3 to the read
   * flag.
   */
  private String[] allColumnsInfo = {"id", "created", "text", "read"};
  /**
   * cursorToPicture maps these by index; sent at 5 is turned into a boolean.
   */
  private String[] allColumnsPicture = {"extId", "filename", "line", "position", "type", "sent", "thumbnail"};
  /**
   * Fourteen columns, matching the table that restoreTable recreates; cursorToStoredData reads id
   * at 0 and deleted at 13.
   */
  private String[] allColumnsStored = {"id", "action_ext_id", "car_ext_id", "time", "state", "lat", "lon", "location_source", "file_path", "file_name", "battery", "speed","device_id","deleted"};
  /**
   * cursorToUserSettings reads these eleven columns by index, with device_type last at 10.
   */
  private String[] allColumnsUserSettings = {"sim_id", "company_id", "phone", "company", "created", "registered", "version", "depo_lat", "depo_lon", "ic","device_type"};

  /**
   * Only builds the helper; no database work happens until open().
   */
  public DataSource(Context context) {
    dbHelper = new ASAPSQLiteOpenHelper(context);
  }

  /**
   * getWritableDatabase creates or upgrades the file through the helper if needed and throws
   * SQLException when the database cannot be opened for writing; a second call simply replaces the
   * handle.
   */
  public void open() throws SQLException {
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
  }

  /**
   * Replaces the single settings row: the table is emptied first, then one row is inserted and the
   * whole table is read back, so the first row is the one just written. If the insert fails the
   * cursor is empty, moveToFirst returns false and cursorToUserSettings throws a
   * CursorIndexOutOfBoundsException.
   */
  public UserSettings createUserSettings(String simId, String imei, String phone, String operator, long companyId, String company, long created, long registered, String version, int ic, int depoLat, int depoLon ,String type) {
    deleteUserSettings();

    ContentValues values = new ContentValues();
    values.put("sim_id", simId);
    values.put("phone", phone);
    values.put("company", company);
    values.put("company_id", companyId);
    values.put("created", created);
    values.put("registered", registered);
    values.put("version", version);
    values.put("depo_lat", depoLat);
    values.put("depo_lon", depoLon);
    values.put("ic", ic);
    values.put("device_type",type);

    database.insert("user_settings", null, values);
    // No filter is needed because deleteUserSettings left the table with only the row inserted
    // above.
    Cursor cursor = database.query("user_settings", allColumnsUserSettings, null, null, null, null, null);
    cursor.moveToFirst();
    UserSettings newUserSetting = cursorToUserSettings(cursor);
    cursor.close();
    return newUserSetting;
  }

  /**
   * Same replace-then-read-back as createUserSettings, taking every field from the given object;
   * device_type comes from getAsapDevice.
   */
  public UserSettings createUserSettingsFromObject(UserSettings userSettings) {
    deleteUserSettings();

    ContentValues values = new ContentValues();
    values.put("sim_id", userSettings.getSimId());
    values.put("phone", userSettings.getPhone());
    values.put("company", userSettings.getCompany());
    values.put("company_id", userSettings.getCompanyId());
    values.put("created", userSettings.getCreated());
    values.put("registered", userSettings.getRegistered());
    values.put("version", userSettings.getVerstion());
    values.put("depo_lat", userSettings.getDepoLat());
    values.put("depo_lon", userSettings.getDepoLon());
    values.put("ic", userSettings.getIc());
    values.put("device_type",userSettings.getAsapDevice());

    database.insert("user_settings", null, values);
    Cursor cursor = database.query("user_settings", allColumnsUserSettings, null, null, null, null, null);
    cursor.moveToFirst();
    UserSettings newUserSetting = cursorToUserSettings(cursor);
    cursor.close();
    return newUserSetting;
  }

  /**
   * Matches rows by the bound sim_id and reports true when at least one row changed, false when no
   * row has that sim_id. String.valueOf turns a null simId into the text "null", which then
   * matches only a row holding that text.
   */
  public boolean updateDeviceType( String deviceType, String simId) {
    int res;
    ContentValues values = new ContentValues();
    values.put("device_type",deviceType);
    res = database.update("user_settings", values, "sim_id = ?", new String[]{String.valueOf(simId)} ) ;
    // update returns the number of changed rows, so any positive count means the device type was
    // stored.
    if(res >0)
      return true;
    else
      return false;
  }

  /**
   * Removes every row, which lets both create methods keep the table at one row.
   */
  private void deleteUserSettings() {
    database.delete("user_settings", null, null);
  }

  /**
   * Walks every row and keeps the last one, so it returns null on an empty table and the last row
   * if there are several.
   */
  public UserSettings getUserSettings() {
    UserSettings userSettings = null;
    Cursor cursor = database.query("user_settings", allColumnsUserSettings, null, null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      userSettings = cursorToUserSettings(cursor);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return userSettings;
  }

  /**
   * Indexes follow allColumnsUserSettings: company_id sits at 1 and phone at 2, so the setter
   * order here does not match the index order, and that has no effect.
   */
  private UserSettings cursorToUserSettings(Cursor cursor) {
    UserSettings userSetting = new UserSettings();
    userSetting.setSimId(cursor.getString(0));
    userSetting.setPhone(cursor.getString(2));
    userSetting.setCompanyId(cursor.getLong(1));
    userSetting.setCompany(cursor.getString(3));
    userSetting.setCreated(cursor.getLong(4));
    userSetting.setRegistered(cursor.getLong(5));
    userSetting.setVersion(cursor.getString(6));
    userSetting.setDepoLat(cursor.getInt(7));
    userSetting.setDepoLon(cursor.getInt(8));
    userSetting.setIc(cursor.getInt(9));
    userSetting.setAsapDevice(cursor.getString(10));
    return userSetting;
  }

  /**
   * Drops stored_data with all queued rows and recreates it with its fourteen columns; after the
   * DROP, the IF NOT EXISTS clause always creates the table.
   */
  public void restoreTable() {
    database.execSQL("DROP TABLE IF EXISTS stored_data");
     database.execSQL("create table IF NOT EXISTS stored_data ( id integer primary key autoincrement, car_ext_id integer, " +
      "action_ext_id integer, time integer, state integer, file_path text, file_name text, lat integer, " +
      "lon integer, battery integer, speed integer, device_id integer, deleted integer, location_source integer);");
  }

  /**
   * Inserts one queued record and returns it read back by its new id. The deleted argument must be
   * 1 for the row to be seen by getStoredData and the other readers, which select only deleted=1.
   * A failed insert returns -1, the query then finds no row and the mapping throws.
   */
  public StoredData createStoredData(long deviceId, long carExtId, long actionExtId, long time, int state, int lat, int lon, int speed, int locationSource,String filePath, String fileName, int battery, int deleted ) {
    ContentValues values = new ContentValues();
    values.put("car_ext_id", carExtId);
    values.put("action_ext_id", actionExtId);
    values.put("time", time);
    values.put("state", state);
    values.put("lat", lat);
    values.put("lon", lon);
    values.put("location_source", locationSource);
    values.put("file_path", filePath);
    values.put("file_name", fileName);
    values.put("battery", battery);
    values.put("speed", speed);
    values.put("device_id", deviceId);
    values.put("deleted", deleted);
    long insertId = database.insert("stored_data", null, values);

    // insert returns the new rowid, which for this autoincrement key is the id column, so this
    // fetches exactly the row just added.
    Cursor cursor = database.query("stored_data", allColumnsStored, "id = " + insertId, null, null, null, null);
    cursor.moveToFirst();
    StoredData newStoredData = cursorToStoredData(cursor);
    cursor.close();
    return newStoredData;
  }

  /**
   * Copies every field except the object's own id, so the row gets a fresh autoincrement id and
   * the returned object carries that id instead.
   */
  public StoredData createStoredDataFromObject(StoredData storedData) {
    ContentValues values = new ContentValues();
    values.put("car_ext_id", storedData.getCarExtId());
    values.put("action_ext_id", storedData.getActionExtId());
    values.put("time", storedData.getTime());
    values.put("state", storedData.getState());
    values.put("lat", storedData.getLat());
    values.put("lon", storedData.getLon());
    values.put("location_source", storedData.getLocationSource());
    values.put("file_path", storedData.getFilePath());
    values.put("file_name", storedData.getFileName());
    values.put("battery", storedData.getBattery());
    values.put("speed", storedData.getSpeed());
    values.put("device_id", storedData.getDeviceId());
    values.put("deleted", storedData.getDeleted());
    long insertId = database.insert("stored_data", null, values);

    Cursor cursor = database.query("stored_data", allColumnsStored, "id = " + insertId, null, null, null, null);
    cursor.moveToFirst();
    StoredData newStoredData = cursorToStoredData(cursor);
    cursor.close();
    return newStoredData;
  }

  /**
   * Marks every row by setting deleted to 0 instead of removing it; the rows stay in the table but
   * no reader in this class returns them again.
   */
  public void deleteAllStoredData(){
    database.execSQL("update stored_data set deleted=0;");
  }

  /**
   * Marks only the row with this id; an id with no row changes nothing.
   */
  public void deleteStoredDataById(int storedDataId) {
    database.execSQL("update stored_data set deleted=0 where id = "+ storedDataId + ";");
  }

  /**
   * Marks only this car's rows whose state is 0, leaving its rows with any other state queued.
   */
  public void deleteStoredDataNotActiveByCarExtId(long carExtId) {
    database.execSQL("update stored_data set deleted=0 where car_ext_id = "+ carExtId + " and state = 0;");
  }

  /**
   * Marks every row tied to this action id, whatever its state.
   */
  public void deleteStoredDataByActionExtId(long actionExtId) {
    database.execSQL("update stored_data set deleted=0 where action_ext_id = "+ actionExtId + ";");
  }

  /**
   * Marks each listed row by id with its own UPDATE outside any transaction, so a failure part way
   * leaves the earlier rows marked and the later ones queued. An empty list does nothing and logs
   * nothing.
   */
  public void deleteSentStoredData(final List<StoredData> storedDataList) {
    if (storedDataList.size() > 0) {

      for (StoredData sd : storedDataList) {
        String sql = "update stored_data set deleted=0 where id = " + sd.getStoredDataId() + ";";

        database.execSQL(sql);
      }
      FLOG.debug("Data deleted from table!");
    }
  }

  /**
   * Matches and rewrites the file_path column, not file_name. Both values are bound as parameters,
   * and String.valueOf turns a null into the text "null".
   */
  public void updateStoredFileName(String oldFileName,String fileName) {
    database.execSQL("update stored_data set file_path=? WHERE file_path=?;", new Object[]{String.valueOf(fileName), String.valueOf(oldFileName)});
  }


  /**
   * Returns live rows whose state is above 1 or whose file_name is non-empty, oldest time first. A
   * NULL file_name makes the comparison NULL, not true, so such a row passes only through the
   * state test. An empty table gives an empty list.
   */
  public List<StoredData> getStoredData(){
    List<StoredData> storedDataList = new ArrayList<StoredData>();
    Cursor cursor = database.query("stored_data", allColumnsStored,"deleted=1 and (state > 1 or file_name !='')", null, null, null, "time");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      StoredData storedData = cursorToStoredData(cursor);
      storedDataList.add(storedData);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return storedDataList;
  }

  /**
   * Returns live rows with a non-empty file_name, oldest time first; NULL file_names are left out.
   */
  public List<StoredData> getStoredDataPicture(){
    List<StoredData> storedDataList = new ArrayList<StoredData>();
    Cursor cursor = database.query("stored_data", allColumnsStored,"deleted=1 and file_name!='' and (state > 1 or file_name !='')", null, null, null, "time");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      StoredData storedData = cursorToStoredData(cursor);
      storedDataList.add(storedData);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return storedDataList;
  }

  /**
   * Uses the same filter as getStoredData, so at a given moment it equals getStoredData().size();
   * fetching only the id column keeps the cursor small.
   */
  public int getStoredDataCount(){
    Cursor cursor = database.query("stored_data", new String[]{"id"},"deleted=1 and (state > 1 or file_name !='')", null, null, null, "time");
    int count = cursor.getCount();
    // make sure to close the cursor
    cursor.close();
    return count;
  }

  /**
   * Returns live rows whose file_path is exactly empty, in id order, which is insertion order for
   * the autoincrement key; a NULL file_path does not match.
   */
  public List<StoredData> getStoredStatusData(){
    List<StoredData> storedDataList = new ArrayList<StoredData>();
    Cursor cursor = database.query("stored_data", allColumnsStored,"file_path = '' and deleted=1", null, null, null, "id");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      StoredData storedData = cursorToStoredData(cursor);
      storedDataList.add(storedData);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return storedDataList;
  }

  /**
   * The limit is appended to the order-by text, giving ORDER BY id LIMIT count. For example, count
   * 50 returns at most the 50 lowest live ids, count 0 returns none, and in SQLite a negative
   * limit means no limit.
   */
  public List<StoredData> getStoredStatusData(final int count){
    List<StoredData> storedDataList = new ArrayList<StoredData>();
    Cursor cursor = database.query("stored_data", allColumnsStored,"file_path = '' and deleted=1", null, null, null, "id LIMIT "+count);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      StoredData storedData = cursorToStoredData(cursor);
      storedDataList.add(storedData);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return storedDataList;
  }

  /**
   * Returns live rows with a non-empty file_path, oldest time first; among live rows with a
   * non-NULL path this is the other half of what getStoredStatusData returns.
   */
  public List<StoredData> getStoredPictureData(){
    List<StoredData> storedDataList = new ArrayList<StoredData>();
    Cursor cursor = database.query("stored_data", allColumnsStored,"file_path != '' and deleted=1", null, null, null, "time");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      StoredData storedData = cursorToStoredData(cursor);
      storedDataList.add(storedData);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return storedDataList;
  }

  /**
   * Passes columns to the constructor in the order device_id, car_ext_id, action_ext_id, time,
   * state, lat, lon, speed, location_source, file_path, file_name, id, battery, deleted, so both
   * the constructor and allColumnsStored must keep these positions.
   */
  private StoredData cursorToStoredData(Cursor cursor) {
    StoredData StoredData = new StoredData(cursor.getLong(12), cursor.getLong(2), cursor.getLong(1), cursor.getLong(3),cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(11),cursor.getInt(7), cursor.getString(8), cursor.getString(9), cursor.getInt(0), cursor.getInt(10), cursor.getInt(13));
    return StoredData;
  }

  /**
   * Returns every log_state row ordered by type; this class never inserts into log_state, so it
   * returns only rows put there by other code.
   */
  public List<LogState> getLogStates() {
    List<LogState> logStateList = new ArrayList<LogState>();
    Cursor cursor = database.query("log_state", allColumnsLogStatus, null, null, null, null, "type");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      LogState logState = cursorToLogState(cursor);
      logStateList.add(logState);
      cursor.moveToNext();
    }

    cursor.close();
    return logStateList;
  }

  /*send fail log the counter of failures and interval of the next transfer*/
  public void setLogNotSent(final int type, final long time) {
    // The retry time is a fixed five minutes after the given time and does not grow with
    // failCount; for example, time 1,000,000 gives nextAttempt 1,300,000.
    long nextAttempt = time + 5 * MINUTE;

    // Increments failCount, sets lastState to 1 and stores the next attempt for the matching type;
    // a type with no row changes nothing.
    database.execSQL("update log_state set failCount=failCount+1,lastState=1,nextAttempt=" + nextAttempt + " WHERE type=" + type + ";");
  }

  /*successfull sent log, update state*/
  public void setLogSent(final int type, final long time) {
    // A success clears failCount, lastState and nextAttempt and records when it was sent.
    database.execSQL("update log_state set failCount=0,lastState=0,nextAttempt=0,lastSent=" + time + " WHERE type=" + type + ";");
  }

  /**
   * Argument order is type, lastState, failCount, lastSent, nextAttempt, fileName, title, taken
   * from indexes 0, 1, 3, 2, 4, 5 and 6.
   */
  private LogState cursorToLogState(Cursor cursor) {
    return new LogState(cursor.getInt(0), cursor.getInt(1), cursor.getInt(3), cursor.getLong(2), cursor.getLong(4),
      cursor.getString(5), cursor.getString(6));
  }



  /**
   * Replaces any picture with the same action id, type, line and position, so that four-part key
   * stays unique. The new row is marked with Picture.PICTURE_UNSENT and read back by the same four
   * values.
   */
  public Picture createPicture(long actionExtId, int type, int line, int linePosition, String fileName, String thumbnailName) {
    deletePicture(actionExtId, line, linePosition, type);
    ContentValues values = new ContentValues();
    values.put("extId", actionExtId);
    values.put("filename", fileName);
    values.put("type", type);
    values.put("line", line);
    values.put("position", linePosition);
    values.put("sent", Picture.PICTURE_UNSENT);
    values.put("thumbnail", thumbnailName);
    database.insert("pictures", null, values);
    // pictures has no id returned to query by, so the row is found by its key; the delete above
    // makes sure only one row matches.
    Cursor cursor = database.query("pictures", allColumnsPicture, "type = " + type + " and line = " + line + " and position = " + linePosition + " and extId = " + actionExtId, null, null, null, null);
    cursor.moveToFirst();
    Picture newPicture = cursorToPicture(cursor);
    cursor.close();
    return newPicture;
  }

  /**
   * Same replace-and-read-back as the other createPicture, but stores the sent flag as 1 for true
   * and 0 for false.
   */
  public Picture createPicture(long actionExtId, int type, int line, int linePosition, String fileName, boolean sent, String thumbnailName) {
    deletePicture(actionExtId, line, linePosition, type);
    ContentValues values = new ContentValues();
    int sentInt = 0;
    if (sent) {
      sentInt = 1;
    }
    values.put("extId", actionExtId);
    values.put("filename", fileName);
    values.put("type", type);
    values.put("line", line);
    values.put("position", linePosition);
    values.put("sent", sentInt);
    values.put("thumbnail", thumbnailName);
    database.insert("pictures", null, values);
    Cursor cursor = database.query("pictures", allColumnsPicture, "type = " + type + " and line = " + line + " and position = " + linePosition + " and extId = " + actionExtId, null, null, null, null);
    cursor.moveToFirst();
    Picture newPicture = cursorToPicture(cursor);
    cursor.close();
    return newPicture;
  }

  /**
   * Replaces by the object's key and copies its sent value and thumbnail as they are, then reads
   * the row back by that key.
   */
  public Picture createPictureFromObject(Picture picture) {
    deletePicture(picture.getActionExtId(), picture.getLine(), picture.getLinePosition(), picture.getType());
    ContentValues values = new ContentValues();
    values.put("extId", picture.getActionExtId());
    values.put("filename", picture.getFileName());
    values.put("type", picture.getType());
    values.put("line", picture.getLine());
    values.put("position", picture.getLinePosition());
    values.put("sent", picture.getSent());
    values.put("thumbnail", picture.getThumbnail());
    database.insert("pictures", null, values);
    Cursor cursor = database.query("pictures", allColumnsPicture, "type = " + picture.getType() + " and line = " + picture.getLine() + " and position = " + picture.getLinePosition() + " and extId = " + picture.getActionExtId(), null, null, null, null);
    cursor.moveToFirst();
    Picture newPicture = cursorToPicture(cursor);
    cursor.close();
    return newPicture;
  }

  /**
   * Removes every picture row of this action id.
   */
  public void deletePicturesByActionExtId(long actionExtId) {
    database.delete("pictures", "extId = " + actionExtId, null);
  }

  /**
   * Keeps only the pictures of the given action id and removes all others.
   */
  public void deletePicturesOldActionExtIds(long actionExtId) {
    database.delete("pictures", "extId != " + actionExtId, null);
  }

  /**
   * Removes at most the one row that the create methods allow for this key; create methods call it
   * first to get replace behaviour.
   */
  public void deletePicture(long actionExtId,int line, int linePosition, int type){
    database.delete("pictures", "type = " + type + " and line = " + line + " and position = " + linePosition + " and extId = " + actionExtId , null);
  }


  /**
   * Ordered by type, then line, then position, so pictures of one action come grouped by type and
   * laid out in line and position order.
   */
  public List<Picture> getPictureByActionExtId(long actionExtId) {
    List<Picture> pictureList = new ArrayList<Picture>();
    Cursor cursor = database.query("pictures", allColumnsPicture, "extId=" + actionExtId, null, null, null, "extId,type,line,position");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Picture picture = cursorToPicture(cursor);
      pictureList.add(picture);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return pictureList;
  }

  /**
   * Returns rows whose sent value is exactly 0, in the same key order as the other picture lists.
   */
  public List<Picture> getUnsentPicture() {
    List<Picture> pictureList = new ArrayList<Picture>();
    Cursor cursor = database.query("pictures", allColumnsPicture, "sent=0", null, null, null, "extId,type,line,position");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Picture picture = cursorToPicture(cursor);
      pictureList.add(picture);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return pictureList;
  }

  /**
   * Returns every picture row in key order; an empty table gives an empty list.
   */
  public List<Picture> getAllPicture() {
    List<Picture> pictureList = new ArrayList<Picture>();
    Cursor cursor = database.query("pictures", allColumnsPicture, null, null, null, null, "extId,type,line,position");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Picture picture = cursorToPicture(cursor);
      pictureList.add(picture);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return pictureList;
  }

  /**
   * Returns rows whose sent value is exactly 1.
   */
  public List<Picture> getSentPicture() {
    List<Picture> pictureList = new ArrayList<Picture>();
    Cursor cursor = database.query("pictures", allColumnsPicture, "sent=1", null, null, null, "extId,type,line,position");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Picture picture = cursorToPicture(cursor);
      pictureList.add(picture);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return pictureList;
  }

  /**
   * Collects every match and returns the first one, or null when none exists; since the create
   * methods delete before inserting, normally only one row matches.
   */
  public Picture getPicture(long actionExtId,int line, int linePosition, int type) {
    List<Picture> pictureList = new ArrayList<Picture>();
    Picture pic = null;
    Cursor cursor = database.query("pictures", allColumnsPicture,"type = " + type + " and line = " + line + " and position = " + linePosition + " and extId = " + actionExtId, null, null, null, "extId,type,line,position");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Picture picture = cursorToPicture(cursor);
      pictureList.add(picture);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    if(pictureList.size() > 0){
      pic = pictureList.get(0);
    }
    return pic;
  }

  /**
   * Marks every row with this filename as sent; the name is bound as a parameter, and a null
   * becomes the text "null".
   */
  public void setPictureSent(String fileName) {
    database.execSQL("update pictures set sent=1 WHERE filename=?;", new Object[]{String.valueOf(fileName)});
  }

  /**
   * Renames and marks as sent in a single statement, so no row is left renamed but still unsent.
   */
  public void updateFileNameSent(String oldFileName, String fileName) {
    database.execSQL("update pictures set sent=1,filename=? WHERE filename=?;", new Object[]{String.valueOf(fileName), String.valueOf(oldFileName)});
  }

  /**
   * Renames only and leaves the sent value as it was.
   */
  public void updateFileName(String oldFileName, String fileName) {
    database.execSQL("update pictures set filename=? WHERE filename=?;", new Object[]{String.valueOf(fileName), String.valueOf(oldFileName)});
  }

  /**
   * Returns one action's pictures of one type, ordered by line and position.
   */
  public List<Picture> getPictures(long actionExtId, int type) {
    List<Picture> pictureList = new ArrayList<Picture>();
    Cursor cursor = database.query("pictures", allColumnsPicture, "type = " + type + " and extId = " + actionExtId, null, null, null, "extId,type,line,position");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Picture picture = cursorToPicture(cursor);
      pictureList.add(picture);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return pictureList;
  }

  /**
   * Any non-zero sent value reads as true, while getSentPicture selects only rows equal to 1.
   */
  private Picture cursorToPicture(Cursor cursor) {
    Picture picture = new Picture();
    picture.setActionExtId(cursor.getLong(0));
    picture.setFileName(cursor.getString(1));
    picture.setLine(cursor.getInt(2));
    picture.setLinePosition(cursor.getInt(3));
    picture.setType(cursor.getInt(4));
    if (cursor.getInt(5) == 0) {
      picture.setSent(false);
    } else {
      picture.setSent(true);
    }
    picture.setThumbnail(cursor.getString(6));
    return picture;
  }

  /**
   * Stamps the message with the current time and marks it unread (0), then reads the row back by
   * its new id.
   */
  public InfoMessage createInfoMessage(String text) {
    ContentValues values = new ContentValues();
    values.put("text", text);
    values.put("created", System.currentTimeMillis());
    values.put("read", 0);
    long insertId = database.insert("info_message", null, values);
    Cursor cursor = database.query("info_message", allColumnsInfo, "id = " + insertId, null, null, null, null);
    cursor.moveToFirst();
    InfoMessage newInfoMessage = cursorToInfoMessage(cursor);
    cursor.close();
    return newInfoMessage;
  }

  /**
   * Removes every message row.
   */
  public void deleteAllInfoMessages() {
    database.execSQL("DELETE FROM info_message;");
  }

  /**
   * Removes the one message with this id; an unknown id changes nothing.
   */
  public void deleteInfoMessage(int id) {
    database.delete("info_message", "id = " + id, null);
  }

  /**
   * Removes rows of paused_action_data by ext_id; no other method here reads or writes that table.
   */
  public void deletePausedActionByExtId(long extId) {
    database.delete("paused_action_data", "ext_id = " + extId, null);
  }

  /**
   * Returns every message with no ORDER BY, so the order is whatever SQLite returns.
   */
  public List<InfoMessage> getInfoMessages() {
    List<InfoMessage> infoMessageList = new ArrayList<InfoMessage>();
    Cursor cursor = database.query("info_message", allColumnsInfo, null, null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      InfoMessage infoMessage = cursorToInfoMessage(cursor);
      infoMessageList.add(infoMessage);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return infoMessageList;
  }

  /**
   * Returns only messages whose read value is 0; setMessageRead moves a message out of this list.
   */
  public List<InfoMessage> getUnreadInfoMessages() {
    List<InfoMessage> infoMessageList = new ArrayList<InfoMessage>();
    Cursor cursor = database.query("info_message", allColumnsInfo, "read = 0", null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      InfoMessage infoMessage = cursorToInfoMessage(cursor);
      infoMessageList.add(infoMessage);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return infoMessageList;
  }

  /**
   * Sets read to 1, the value cursorToInfoMessage treats as read.
   */
  public void setMessageRead(int id) {
    database.execSQL("update info_message set read = 1 WHERE id=" + id + ";");
  }

  /**
   * Only a read value of exactly 1 counts as read; 0 and any other value read as unread.
   */
  private InfoMessage cursorToInfoMessage(Cursor cursor) {
    InfoMessage infoMessage = new InfoMessage();
    infoMessage.setMessageId(cursor.getInt(0));
    infoMessage.setCreated(cursor.getLong(1));
    infoMessage.setMessage(cursor.getString(2));
    if (cursor.getInt(3) == 1) {
      infoMessage.setRead(true);
    } else {
      infoMessage.setRead(false);
    }
    return infoMessage;
  }

  /**
   * Appends a history row without replacing older ones, so one ext_id can appear several times;
   * the readers group by ext_id for that reason. The detail columns and vip_client are not written
   * here, unlike the FromObject variants that call putDetails.
   */
  public ActionData createHistoryActionData(int id, long extId, long created, int selectedCarId, int operationType, String clientName, String phone, String plate, String carDesc, int carWeigth, int carType, int carState,
                                            int carPosition, String incidentDesc, String serviceAddress, int serviceLat, int serviceLon, double distanceToService, String targetAddress, int targetLat, int targetLon,
                                            double distanceToTarget, double routeLength, int actionState, boolean targetPicturesRequired, boolean servicePicturesRequired) {
    // Booleans are stored as 1 or 0 because cursorToActionData reads the flags back with getInt
    // and treats 0 as false.
    int targetPicturesRequiredInt = 0;
    if (targetPicturesRequired) {
      targetPicturesRequiredInt = 1;
    }
    int servicePicturesRequiredInt = 0;
    if (servicePicturesRequired) {
      servicePicturesRequiredInt = 1;
    }

    ContentValues values = new ContentValues();
    values.put("ext_id", extId);
    values.put("created", created);
    values.put("selected_car_id", selectedCarId);
    values.put("operation_type", operationType);
    values.put("client_name", clientName);
    values.put("phone", phone);
    values.put("plate", plate);
    values.put("car_desc", carDesc);
    values.put("car_weight", carWeigth);
    values.put("car_type", carType);
    values.put("car_state", carState);
    values.put("car_position", carPosition);
    values.put("incident_desc", incidentDesc);
    values.put("service_address", serviceAddress);
    values.put("service_lat", serviceLat);
    values.put("service_lon", serviceLon);
    values.put("distance_to_service", distanceToService);
    values.put("target_address", targetAddress);
    values.put("target_lat", targetLat);
    values.put("target_lon", targetLon);
    values.put("distance_to_target", distanceToTarget);
    values.put("route_length", routeLength);
    values.put("action_state", actionState);
    values.put("target_pictures_required", targetPicturesRequiredInt);
    values.put("service_pictures_required", servicePicturesRequiredInt);

    // Read back by the new id so the returned object holds the stored values, including the id.
    long insertId = database.insert("action_data_history", null, values);
    Cursor cursor = database.query("action_data_history", allColumnsHistory, "id = " + insertId, null, null, null, null);
    cursor.moveToFirst();
    ActionData newActionData = cursorToActionData(cursor);
    cursor.close();
    return newActionData;
  }

  /**
   * Same as the overload above, building the same row from the same fields.
   */
  public ActionData createHistoryActionData(long extId, long created, int selectedCarId, int operationType, String clientName, String phone, String plate, String carDesc, int carWeight, int carType, int carState,
                                            int carPosition, String incidentDesc, String serviceAddress, int serviceLat, int serviceLon, double distanceToService, String targetAddress, int targetLat, int targetLon,
                                            double distanceToTarget, double routeLength, int actionState, boolean targetPicturesRequired, boolean servicePicturesRequired) {
    int targetPicturesRequiredInt = 0;
    if (targetPicturesRequired) {
      targetPicturesRequiredInt = 1;
    }
    int servicePicturesRequiredInt = 0;
    if (servicePicturesRequired) {
      servicePicturesRequiredInt = 1;
    }
    ContentValues values = new ContentValues();
    values.put("ext_id", extId);
    values.put("created", created);
    values.put("selected_car_id", selectedCarId);
    values.put("operation_type", operationType);
    values.put("client_name", clientName);
    values.put("phone", phone);
    values.put("plate", plate);
    values.put("car_desc", carDesc);
    values.put("car_weight", carWeight);
    values.put("car_type", carType);
    values.put("car_state", carState);
    values.put("car_position", carPosition);
    values.put("incident_desc", incidentDesc);
    values.put("service_address", serviceAddress);
    values.put("service_lat", serviceLat);
    values.put("service_lon", serviceLon);
    values.put("distance_to_service", distanceToService);
    values.put("target_address", targetAddress);
    values.put("target_lat", targetLat);
    values.put("target_lon", targetLon);
    values.put("distance_to_target", distanceToTarget);
    values.put("route_length", routeLength);
    values.put("action_state", actionState);
    values.put("target_pictures_required", targetPicturesRequiredInt);
    values.put("service_pictures_required", servicePicturesRequiredInt);

    long insertId = database.insert("action_data_history", null, values);
    Cursor cursor = database.query("action_data_history", allColumnsHistory, "id = " + insertId, null, null, null, null);
    cursor.moveToFirst();
    ActionData newActionData = cursorToActionData(cursor);
    cursor.close();
    return newActionData;
  }

  /**
   * Appends a history row from the object, including the detail columns and vip_client through
   * putDetails; earlier rows with the same ext_id are kept.
   */
  public ActionData createHistoryActionDataFromObject(ActionData actionData) {
    int targetPicturesRequiredInt = 0;
    if (actionData.getTargetPicturesRequired()) {
      targetPicturesRequiredInt = 1;
    }
    int servicePicturesRequiredInt = 0;
    if (actionData.getServicePicturesRequired()) {
      servicePicturesRequiredInt = 1;
    }

    ContentValues values = new ContentValues();
    values.put("ext_id", actionData.getExtId());
    values.put("created", actionData.getCreated());
    values.put("selected_car_id", actionData.getSelectedCarExtId());
    values.put("operation_type", actionData.getOperationType());
    values.put("client_name", actionData.getClientName());
    values.put("phone", actionData.getPhone());
    values.put("plate", actionData.getPlate());
    values.put("car_desc", actionData.getCarDesc());
    values.put("car_weight", actionData.getCarWeight());
    values.put("car_type", actionData.getCarType());
    values.put("car_state", actionData.getCarState());
    values.put("car_position", actionData.getCarPosition());
    values.put("incident_desc", actionData.getIncidentDesc());
    values.put("service_address", actionData.getServiceAddress());
    values.put("service_lat", actionData.getServiceLat());
    values.put("service_lon", actionData.getServiceLon());
    values.put("distance_to_service", actionData.getDistanceToService());
    values.put("target_address", actionData.getTargetAddress());
    values.put("target_lat", actionData.getTargetLat());
    values.put("target_lon", actionData.getTargetLon());
    values.put("distance_to_target", actionData.getDistanceToTarget());
    values.put("route_length", actionData.getRouteLength());
    values.put("action_state", actionData.getActionState());
    values.put("target_pictures_required", targetPicturesRequiredInt);
    values.put("service_pictures_required", servicePicturesRequiredInt);

    // Adds the nine detail strings and vip_client to the same values before the single insert, so
    // they are stored in one row together.
    putDetails(values, actionData);
    long insertId = database.insert("action_data_history", null, values);
    Cursor cursor = database.query("action_data_history", allColumnsHistory, "id = " + insertId, null, null, null, null);
    cursor.moveToFirst();
    ActionData newActionData = cursorToActionData(cursor);
    cursor.close();
    return newActionData;
  }

  /**
   * Deletes every history row with this ext_id before inserting, so after a successful call
   * exactly one history row holds that ext_id.
   */
  public ActionData updateHistoryActionDataFromObject(ActionData actionData) {
    database.delete("action_data_history", "ext_id = " + actionData.getExtId(), null);
    int targetPicturesRequiredInt = 0;
    if (actionData.getTargetPicturesRequired()) {
      targetPicturesRequiredInt = 1;
    }
    int servicePicturesRequiredInt = 0;
    if (actionData.getServicePicturesRequired()) {
      servicePicturesRequiredInt = 1;
    }

    ContentValues values = new ContentValues();
    values.put("ext_id", actionData.getExtId());
    values.put("created", actionData.getCreated());
    values.put("selected_car_id", actionData.getSelectedCarExtId());
    values.put("operation_type", actionData.getOperationType());
    values.put("client_name", actionData.getClientName());
    values.put("phone", actionData.getPhone());
    values.put("plate", actionData.getPlate());
    values.put("car_desc", actionData.getCarDesc());
    values.put("car_weight", actionData.getCarWeight());
    values.put("car_type", actionData.getCarType());
    values.put("car_state", actionData.getCarState());
    values.put("car_position", actionData.getCarPosition());
    values.put("incident_desc", actionData.getIncidentDesc());
    values.put("service_address", actionData.getServiceAddress());
    values.put("service_lat", actionData.getServiceLat());
    values.put("service_lon", actionData.getServiceLon());
    values.put("distance_to_service", actionData.getDistanceToService());
    values.put("target_address", actionData.getTargetAddress());
    values.put("target_lat", actionData.getTargetLat());
    values.put("target_lon", actionData.getTargetLon());
    values.put("distance_to_target", actionData.getDistanceToTarget());
    values.put("route_length", actionData.getRouteLength());
    values.put("action_state", actionData.getActionState());
    values.put("target_pictures_required", targetPicturesRequiredInt);
    values.put("service_pictures_required", servicePicturesRequiredInt);

    putDetails(values, actionData);
    long insertId = database.insert("action_data_history", null, values);
    Cursor cursor = database.query("action_data_history", allColumnsHistory, "id = " + insertId, null, null, null, null);
    cursor.moveToFirst();
    ActionData newActionData = cursorToActionData(cursor);
    cursor.close();
    return newActionData;
  }

  /**
   * Removes history rows created more than seven days ago; for example, at now = 1,000,000,000 ms
   * any row with created below 395,200,000 is deleted.
   */
  public void eraseOldHistoryActionData() {
    database.execSQL("DELETE FROM action_data_history where created<" + (System.currentTimeMillis() - WEEK) + ";");
  }

  /**
   * Grouping by ext_id with a filter on one ext_id leaves at most one row, so this returns that
   * row or null; which duplicate within the group supplies the values is up to SQLite.
   */
  public ActionData getHistoryActionDataExtId(long extId) {
    ActionData actionData = null;
    Cursor cursor = database.query("action_data_history", allColumnsHistory, "ext_id = " + extId, null, "ext_id", null, "created desc");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      actionData = cursorToActionData(cursor);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return actionData;
  }

  /**
   * Gives one row per ext_id for this car, newest created first, and the loop keeps the last, so
   * the result is the group with the oldest created value, or null if the car has none.
   */
  public ActionData getHistoryActionDataCarExtId(long carExtId) {
    ActionData actionData = null;
    Cursor cursor = database.query("action_data_history", allColumnsHistory, "selected_car_id = " + carExtId, null, "ext_id", null, "created desc");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      actionData = cursorToActionData(cursor);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return actionData;
  }

  /**
   * Filtering by id leaves at most one row, so the grouping and ordering have no effect; returns
   * null when the id is absent.
   */
  public ActionData getHistoryActionDataById(int id) {
    ActionData actionData = null;
    Cursor cursor = database.query("action_data_history", allColumnsHistory, "id = " + id, null, "ext_id", null, "created desc");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      actionData = cursorToActionData(cursor);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return actionData;
  }

  /**
   * Returns one row per ext_id among rows with action_state 1, newest created first.
   */
  public List<ActionData> getHistoryActionData() {
    List<ActionData> actionDataList = new ArrayList<ActionData>();
    Cursor cursor = database.query("action_data_history", allColumnsHistory, "action_state = 1", null, "ext_id", null, "created desc");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      ActionData actionData = cursorToActionData(cursor);
      actionDataList.add(actionData);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return actionDataList;
  }

  /**
   * Returns one row per ext_id across all history, newest created first; duplicates left by
   * createHistoryActionData collapse into one entry.
   */
  public List<ActionData> getAllHistoryActionData() {
    List<ActionData> actionDataList = new ArrayList<ActionData>();
    Cursor cursor = database.query("action_data_history", allColumnsHistory, null, null, "ext_id", null, "created desc");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      ActionData actionData = cursorToActionData(cursor);
      actionDataList.add(actionData);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return actionDataList;
  }

  /**
   * Replaces any status row of this ext_id with a fresh one in CarStatus.NOT_AVAILABLE state,
   * activated now, then reads it back by id. If another row already shares that id, the read may
   * return that row instead.
   */
  public CarStatus createCarStatus(int id, long extId) {
    deleteCarStatusByExtId(extId);
    ContentValues values = new ContentValues();
    values.put("ext_id", extId);
    values.put("id", id);
    values.put("state", CarStatus.NOT_AVAILABLE);
    values.put("activated", System.currentTimeMillis());

    database.insert("status_car", null, values);
    Cursor cursor = database.query("status_car", allColumnsCarStatus, "id = " + id, null, null, null, null);
    cursor.moveToFirst();
    CarStatus newCarStatus = cursorToCarStatus(cursor);
    cursor.close();
    return newCarStatus;
  }


  /**
   * Replaces the status row for this ext_id but keeps the state already stored, if any, and takes
   * the id and activated time from the given object; blocked_by_phone is not written.
   */
  public CarStatus createCarStatusFromObject(CarStatus carStatus) {

    // Read before the delete below, because once the row is deleted its old state can no longer be
    // recovered.
    CarStatus cs = getStatusByExtId(carStatus.getExtId());

    deleteCarStatusByExtId(carStatus.getExtId());
    ContentValues values = new ContentValues();
    values.put("ext_id", carStatus.getExtId());
    values.put("id", carStatus.getId());
    if(cs != null){
      values.put("state", cs.getState()); // don't overwrite state
    }else{
      values.put("state", carStatus.getState());
    }
    values.put("activated", carStatus.getActivated());

    database.insert("status_car", null, values);
    Cursor cursor = database.query("status_car", allColumnsCarStatus, "id = " + carStatus.getId(), null, null, null, null);
    cursor.moveToFirst();
    CarStatus newCarStatus = cursorToCarStatus(cursor);
    cursor.close();
    return newCarStatus;
  }

  /**
   * Makes sure a row exists for this ext_id, then overwrites its state, id and activated time. An
   * empty blocked_by_phone leaves that column as it was; any other value is bound as a parameter.
   * A null value throws a NullPointerException at the equals call.
   */
  public void updateCarStateByExtIdFromObject(CarStatus carStatus) {
    if (getStatusByExtId(carStatus.getExtId()) == null) {
      // A row created here keeps the given state, and the UPDATE below then writes the same values
      // again.
      createCarStatusFromObject(carStatus);
    }
    if(carStatus.getBlockedByPhone().equals("")) {
    database.execSQL("update status_car set state=" + carStatus.getState() + ", id=" + carStatus.getId() + ", activated=" + carStatus.getActivated() + " WHERE ext_id=" + carStatus.getExtId() + ";");
    }
    else{
      String sql = "update status_car set state=" + carStatus.getState() + ", id=" + carStatus.getId() + ", activated=" + carStatus.getActivated() + ", blocked_by_phone=? WHERE ext_id=" + carStatus.getExtId() + ";";
      database.execSQL(sql, new Object[]{carStatus.getBlockedByPhone()});
    }
  }

  /**
   * Matches by id instead of ext_id, and changes only state and activated.
   */
  public void updateCarStateFromObject(CarStatus carStatus) {
    database.execSQL("update status_car set state=" + carStatus.getState() + ", activated=" + carStatus.getActivated() + " WHERE id=" + carStatus.getId() + ";");
  }

  /**
   * Sets state 0 on every car except the given ext_id, whose row is left unchanged.
   */
  public void inactivateAllNotInAction(long carExtId) {
    database.execSQL("update status_car set state=0 where ext_id!=" + carExtId + ";");
  }

  /**
   * Resets only rows in state 1; rows in any other non-zero state, such as 17, are kept.
   */
  public void inactivateAllJustActive() {
    database.execSQL("update status_car set state=0 WHERE state=1;");
  }

  /**
   * Resets every row to state 0, whatever its state was.
   */
  public void inactivateAll() {
    database.execSQL("update status_car set state=0;");
  }

  /**
   * Sets the state and stamps activated with the current time for the row with this id.
   */
  public void updateCarStateById(int id, int state) {
    database.execSQL("update status_car set state=" + state + ", activated=" + System.currentTimeMillis() + " WHERE id=" + id + ";");
  }

  /**
   * Same as updateCarStateById but matched by ext_id.
   */
  public void updateCarStateByExtId(long extId, int state) {
    database.execSQL("update status_car set state=" + state + ", activated=" + System.currentTimeMillis() + " WHERE ext_id=" + extId + ";");
  }

  /**
   * Deletes by the object's id only; its ext_id is not used.
   */
  public void deleteCarStatus(CarStatus carStatus) {
    database.delete("status_car", "id = " + carStatus.getId(), null);
  }

  /**
   * Deletes every status row with this id.
   */
  public void deleteCarStatusById(int id) {
    database.delete("status_car", "id = " + id, null);
  }

  /**
   * Deletes every status row with this ext_id; the create methods use it to get replace behaviour.
   */
  public void deleteCarStatusByExtId(long extId) {
    database.delete("status_car", "ext_id = " + extId, null);
  }

  /**
   * Returns every status row with no ORDER BY.
   */
  public List<CarStatus> getCarsStatus() {
    List<CarStatus> carsStatusList = new ArrayList<CarStatus>();
    Cursor cursor = database.query("status_car", allColumnsCarStatus, null, null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      CarStatus carStatus = cursorToCarStatus(cursor);
      carsStatusList.add(carStatus);
      cursor.moveToNext();
    }
    cursor.close();
    return carsStatusList;
  }


  /**
   * Returns only rows in state 1.
   */
  public List<CarStatus> getActiveCars() {
    List<CarStatus> carsStatusList = new ArrayList<CarStatus>();
    Cursor cursor = database.query("status_car", allColumnsCarStatus, "state = 1", null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      CarStatus carStatus = cursorToCarStatus(cursor);
      carsStatusList.add(carStatus);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return carsStatusList;
  }

  /**
   * Returns rows in any non-zero state, so cars in state 17 are included here but not in
   * getActiveCars.
   */
  public List<CarStatus> getActivatedCars() {
    List<CarStatus> carsStatusList = new ArrayList<CarStatus>();
    Cursor cursor = database.query("status_car", allColumnsCarStatus, "state != 0", null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      CarStatus carStatus = cursorToCarStatus(cursor);
      carsStatusList.add(carStatus);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return carsStatusList;
  }

  /**
   * Runs the same state 1 query and then drops this car's row in Java, leaving the other active
   * cars.
   */
  public List<CarStatus> getActiveCars(long carExtId) {
    List<CarStatus> carsStatusList = new ArrayList<CarStatus>();
    Cursor cursor = database.query("status_car", allColumnsCarStatus, "state = 1", null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      CarStatus carStatus = cursorToCarStatus(cursor);
      if (carStatus.getExtId() != carExtId) {
        carsStatusList.add(carStatus);
      }
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return carsStatusList;
  }

  /**
   * Keeps the last matching row, so it returns null when the ext_id is absent;
   * createCarStatusFromObject and updateCarStateByExtIdFromObject test that null.
   */
  public CarStatus getStatusByExtId(long extId) {
    CarStatus carStatus = null;
    Cursor cursor = database.query("status_car", allColumnsCarStatus, "ext_id = " + extId, null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      carStatus = cursorToCarStatus(cursor);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return carStatus;
  }

  /**
   * Keeps the last row with this id, or null if none.
   */
  public CarStatus getStatusById(int id) {
    CarStatus carStatus = null;
    Cursor cursor = database.query("status_car", allColumnsCarStatus, "id = " + id, null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      carStatus = cursorToCarStatus(cursor);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return carStatus;
  }

  /**
   * Passes id, ext_id, state, activated and blocked_by_phone in column order 0 to 4.
   */
  private CarStatus cursorToCarStatus(Cursor cursor) {
    CarStatus carStatus = new CarStatus(cursor.getInt(0), cursor.getLong(1), cursor.getInt(2), cursor.getLong(3),cursor.getString(4));
    return carStatus;
  }

  public void unblockedCars() {
    // set blocked cars status 17 to inactive status
    database.execSQL("update status_car set state=0 WHERE state=17;");
  }

  /**
   * Inserts a car without removing any existing row with the same ext_id, so repeated calls can
   * create duplicates; createCarFromObject deletes first. The boolean flags are stored as 1 or 0.
   */
  public Car createCar(long imported, String desc, String plate, boolean arm, boolean winch, boolean repair, int extId, double load,String tagId, int visibility) {
    ContentValues values = new ContentValues();
    values.put("imported", imported);
    values.put("desc", desc);
    values.put("plate", plate);
    values.put("arm", arm);
    values.put("winch", winch);
    values.put("repair", repair);
    values.put("load", load);
    values.put("ext_id", extId);
    values.put("tagId", tagId);
    values.put("visibility", visibility);

    long insertId = database.insert("car", null, values);
    Cursor cursor = database.query("car", allColumnsCar, "id = " + insertId, null, null, null, null);
    cursor.moveToFirst();
    Car newCar = cursorToCar(cursor);
    cursor.close();
    return newCar;
  }

  /**
   * Replaces every car row with this ext_id by one new row and reads it back by the new id; the
   * object's own id is not written.
   */
  public Car createCarFromObject(Car car) {
    deleteCar(car.getExtId());
    ContentValues values = new ContentValues();
    values.put("imported", car.getImported());
    values.put("desc", car.getDesc());
    values.put("plate", car.getPlate());
    values.put("arm", car.getArm());
    values.put("winch", car.getWinch());
    values.put("repair", car.getRepair());
    values.put("load", car.getLoad());
    values.put("ext_id", car.getExtId());
    values.put("tagId", car.getTagId());
    values.put("visibility", car.getVisibility());

    long insertId = database.insert("car", null, values);
    Cursor cursor = database.query("car", allColumnsCar, "id = " + insertId, null, null, null, null);
    cursor.moveToFirst();
    Car newCar = cursorToCar(cursor);
    cursor.close();
    return newCar;
  }

  /**
   * Rewrites the flags, desc, plate, load and tagId of every row with this ext_id; imported and
   * visibility stay unchanged. The three strings are bound as parameters, and String.valueOf turns
   * a null into the text "null".
   */
  public void updateCar(Car car){
    int arm = 0;
    if(car.getArm()){
      arm = 1;
    }
    int winch = 0;
    if(car.getWinch()){
      winch = 1;
    }
    int repair = 0;
    if(car.getRepair()){
      repair = 1;
    }


  database.execSQL("update car set arm="+arm+", repair="+repair+", desc=?, plate=?, load="+car.getLoad()+", tagId=?, winch="+winch+" where ext_id="+car.getExtId()+";",
    new Object[]{String.valueOf(car.getDesc()), String.valueOf(car.getPlate()), String.valueOf(car.getTagId())});
  }

  /**
   * Sets visibility for every row with the car's ext_id.
   */
  public void updateCarVisibility(Car car){
    database.execSQL("update car set visibility="+car.getVisibility()+" where ext_id="+car.getExtId()+";");
  }

  /**
   * Same as the overload above but takes the ext_id and value directly.
   */
  public void updateCarVisibility(long carExtId, int visibility){
    database.execSQL("update car set visibility="+visibility+" where ext_id="+carExtId+";");
  }

  /**
   * Deletes by the object's id, not its ext_id.
   */
  public void deleteCar(Car car) {
    database.delete("car", "id = " + car.getId(), null);
  }

  /**
   * Deletes every car row with this ext_id.
   */
  public void deleteCar(long carExtId) {
    database.delete("car", "ext_id = " + carExtId, null);
  }

  /**
   * Returns every car row with no ORDER BY.
   */
  public List<Car> getCars() {
    List<Car> carList = new ArrayList<Car>();
    Cursor cursor = database.query("car", allColumnsCar, null, null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Car car = cursorToCar(cursor);
      carList.add(car);
      cursor.moveToNext();
    }
    cursor.close();
    return carList;
  }

  /**
   * Returns only cars whose visibility is exactly 1.
   */
  public List<Car> getVisibleCars() {
    List<Car> carList = new ArrayList<Car>();
    Cursor cursor = database.query("car", allColumnsCar, "visibility = 1", null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Car car = cursorToCar(cursor);
      carList.add(car);
      cursor.moveToNext();
    }
    cursor.close();
    return carList;
  }

  /**
   * Returns a list because ext_id is not kept unique when createCar is used; an unknown ext_id
   * gives an empty list.
   */
  public List<Car> getByExtCar(long extId) {
    List<Car> carList = new ArrayList<Car>();
    Cursor cursor = database.query("car", allColumnsCar, "ext_id = " + extId, null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Car car = cursorToCar(cursor);
      carList.add(car);
      cursor.moveToNext();
    }
    cursor.close();
    return carList;
  }

  /**
   * The tag is bound as a parameter; a null tag becomes the text "null" and matches only rows
   * holding that text, not NULL ones.
   */
  public List<Car> getByCarByTagId(String tagId) {
    List<Car> carList = new ArrayList<Car>();
    Cursor cursor = database.query("car", allColumnsCar, "tagId = ?", new String[]{String.valueOf(tagId)}, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Car car = cursorToCar(cursor);
      carList.add(car);
      cursor.moveToNext();
    }
    cursor.close();
    return carList;
  }

  /**
   * Any non-zero flag value reads as true; load is read as a double and imported as an int.
   */
  private Car cursorToCar(Cursor cursor) {
    Car car = new Car();
    car.setId(cursor.getInt(0));
    car.setExtId(cursor.getLong(1));
    car.setPlate(cursor.getString(2));
    car.setDesc(cursor.getString(3));
    car.setLoad(cursor.getDouble(4));
    if (cursor.getInt(5) == 0) {
      car.setArm(false);
    } else {
      car.setArm(true);
    }
    if (cursor.getInt(6) == 0) {
      car.setWinch(false);
    } else {
      car.setWinch(true);
    }
    if (cursor.getInt(7) == 0) {
      car.setRepair(false);
    } else {
      car.setRepair(true);
    }
    car.setImported(cursor.getInt(8));
    car.setTagId(cursor.getString(9));
    car.setVisibility(cursor.getInt(10));
    return car;
  }

  /**
   * Replaces the single settings row with these values and returns it read back. Note that
   * carRegisterMaxCount comes before carRegisterInterval in the parameters, the reverse of the
   * column order, so callers must pass them in that order.
   */
  public AppSettings createAppSettings(int cameraResolution, long actionInterval, long actionProlongueInterval, String documentSite, String gaPhoneNumber, int gpsDistanceInterval,
                                       long gpsTimeInterval, String hostName, String registrationPhoneNumber, long splashInterval, long waitForCarActivation, int carRegisterMaxCount,
                                       int carRegisterInterval, long maxMeterMove, String sourceSmsStatusNumber, String targetSmsStatusNumber, String logLevel, long registrationInterval, long locationInterval,
                                       int sendDistanceInterval, int auto_send_prolong_state_after_minutes, final long max_wait_for_location_on_start ,
                                       final long wait_after_start_before_take_action, final long network_location_send_interval,
                                       final long gps_to_network_location_send_interval,
                                       final long google_play_location_save_interval, final long google_play_location_send_interval,
                                       final long gps_location_save_interval, final long check_stored_data_count_interval,
                                       final long send_stored_data_interval) {
    // Emptying first keeps at most one row, which is why the read-back below needs no filter.
    deleteAppSettings();
    ContentValues values = new ContentValues();
    values.put("action_interval", actionInterval);
    values.put("action_prolongue_interval", actionProlongueInterval);
    values.put("camera_resolution", cameraResolution);
    values.put("document_site", documentSite);
    values.put("ga_phone_number", gaPhoneNumber);
    values.put("gps_distance_interval", gpsDistanceInterval);
    values.put("gps_time_interval", gpsTimeInterval);
    values.put("host_name", hostName);
    values.put("registration_phone_number", registrationPhoneNumber);
    values.put("splash_interval", splashInterval);
    values.put("wait_for_car_activation", waitForCarActivation);
    values.put("car_register_interval", carRegisterInterval);
    values.put("car_register_max_count", carRegisterMaxCount);
    values.put("max_meter_move", maxMeterMove);
    values.put("source_sms_status_number", sourceSmsStatusNumber);
    values.put("target_sms_status_number", targetSmsStatusNumber);
    values.put("log_level", logLevel);
    values.put("registration_interval", registrationInterval);
    values.put("location_interval", locationInterval);
    values.put("gps_send_distance_interval", sendDistanceInterval);
    values.put("auto_send_prolong_state_after_minutes", auto_send_prolong_state_after_minutes);
    values.put("max_wait_for_location_on_start", max_wait_for_location_on_start);
    values.put("wait_after_start_before_take_action", wait_after_start_before_take_action);
    values.put("network_location_send_interval", network_location_send_interval);
    values.put("gps_to_network_location_send_interval", gps_to_network_location_send_interval);
    values.put("google_play_location_save_interval", google_play_location_save_interval);
    values.put("google_play_location_send_interval", google_play_location_send_interval);
    values.put("gps_location_save_interval", gps_location_save_interval);
    values.put("check_stored_data_count_interval", check_stored_data_count_interval);
    values.put("send_stored_data_interval", send_stored_data_interval);

    database.insert("app_settings", null, values);
    Cursor cursor = database.query("app_settings", allColumnsAppSettings, null, null, null, null, null);
    cursor.moveToFirst();
    AppSettings newAppSetting = cursorToAppSettings(cursor);
    cursor.close();
    return newAppSetting;
  }

  /**
   * Same replace-then-read-back as createAppSettings, taking every value from the object.
   */
  public AppSettings createAppSettingsFromObject(AppSettings appSettings) {
    deleteAppSettings();

    ContentValues values = new ContentValues();
    values.put("action_interval", appSettings.getActionInterval());
    values.put("action_prolongue_interval", appSettings.getActionProlongueInterval());
    values.put("camera_resolution", appSettings.getCameraResolution());
    values.put("document_site", appSettings.getDocumentSite());
    values.put("ga_phone_number", appSettings.getGaPhoneNumber());
    values.put("gps_distance_interval", appSettings.getGpsDistanceInterval());
    values.put("gps_time_interval", appSettings.getGpsTimeInterval());
    values.put("host_name", appSettings.getHostName());
    values.put("registration_phone_number", appSettings.getRegistrationPhoneNumber());
    values.put("splash_interval", appSettings.getSplashInterval());
    values.put("wait_for_car_activation", appSettings.getWaitForCarActivation());
    values.put("car_register_interval", appSettings.getCarRegisterInterval());
    values.put("car_register_max_count", appSettings.getCarRegisterMaxCount());
    values.put("max_meter_move", appSettings.getMaxMeterMove());
    values.put("target_sms_status_number", appSettings.getTargetSmsStatusNumber());
    values.put("source_sms_status_number", appSettings.getSourceSmsStatusNumber());
    values.put("log_level", appSettings.getLogLevel());
    values.put("registration_interval", appSettings.getRegistrationInterval());
    values.put("location_interval", appSettings.getLocationInterval());
    values.put("gps_send_distance_interval", appSettings.getGpsSendDistanceInterval());
    values.put("auto_send_prolong_state_after_minutes", appSettings.getAutoSendProlongStateAfterMinutes());
    values.put("max_wait_for_location_on_start", appSettings.getMaxWaitForLocationOnStart());
    values.put("wait_after_start_before_take_action", appSettings.getWaitAfterStartBeforeTakeAction());
    values.put("network_location_send_interval", appSettings.getNetworkLocationSendInterval());
    values.put("gps_to_network_location_send_interval", appSettings.getGpsToNetworkLocationSendInterval());
    values.put("google_play_location_save_interval", appSettings.getGooglePlayLocationSaveInterval());
    values.put("google_play_location_send_interval", appSettings.getGooglePlayLocationSendInterval());
    values.put("gps_location_save_interval", appSettings.getGpsLocationSaveInterval());
    values.put("check_stored_data_count_interval", appSettings.getCheckStoredDataCountInterval());
    values.put("send_stored_data_interval", appSettings.getSendStoredDataInterval());

    database.insert("app_settings", null, values);
    Cursor cursor = database.query("app_settings", allColumnsAppSettings, null, null, null, null, null);
    cursor.moveToFirst();
    AppSettings newAppSetting = cursorToAppSettings(cursor);
    cursor.close();
    return newAppSetting;
  }

  /**
   * Rewrites document_site and host_name in every settings row to fixed values and also sets both
   * GPS intervals to 0; other columns keep their values, and an empty table stays empty.
   */
  public void updateToIntranetAppSettings() {
    database.execSQL(
      "update app_settings set document_site= 'http://192.168.1.16:8080/asap-server-web/', gps_distance_interval= 0, gps_time_interval= 0, host_name='192.168.1.16';");
  }

  /**
   * Rewrites only document_site and host_name in every settings row; the GPS intervals set by the
   * other method are left as they are.
   */
  public void updateToInternetAppSettings() {
    database.execSQL("update app_settings set document_site= 'http://portal.example/asap-server-web/', host_name='203.0.113.10';");
  }

  /**
   * Replaces the settings with built-in defaults. The thirty values pair by position with the
   * thirty columns listed, so for example 1300 goes to camera_resolution, 3 to
   * car_register_max_count and 'd' to log_level; adding a column means adding a value at the same
   * position.
   */
  public void addAppSettings() {
    deleteAppSettings();
    database.execSQL(
      "insert into app_settings(camera_resolution, gps_time_interval, gps_distance_interval, action_interval, action_prolongue_interval, splash_interval, wait_for_car_activation," +
        "ga_phone_number, registration_phone_number,host_name,document_site,car_register_max_count,car_register_interval,max_meter_move,source_sms_status_number," +
        "target_sms_status_number,log_level,registration_interval,location_interval,gps_send_distance_interval,auto_send_prolong_state_after_minutes," +
        "max_wait_for_location_on_start,wait_after_start_before_take_action,network_location_send_interval,gps_to_network_location_send_interval,google_play_location_save_interval," +
        "google_play_location_send_interval,gps_location_save_interval,check_stored_data_count_interval,send_stored_data_interval) values (1300,1000,5,300000,86400000,5000,30000," +
        "'+420000000001;+421000000002;+48000000003;+371000000004;+370000000005','+420000000006','203.0.113.20','http://docs.example/asap-server-web/',3,5000,100,'+420000000001'," +
        "'+420000000006','d',180000,60000,50,3,120000,60001," +
        "60000,180000,60000,60000,60000,20000,10000" +
      ");");
  }

  /**
   * Removes every settings row, so getAppSettings returns null until a create or addAppSettings
   * runs.
   */
  private void deleteAppSettings() {
    database.delete("app_settings", null, null);
  }

  /**
   * Keeps the last row, so it returns null on an empty table.
   */
  public AppSettings getAppSettings() {
    AppSettings appSettings = null;
    Cursor cursor = database.query("app_settings", allColumnsAppSettings, null, null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      appSettings = cursorToAppSettings(cursor);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return appSettings;
  }

  /**
   * Reads index 0 to 29 in allColumnsAppSettings order; the int getters are used for the columns
   * whose setters take ints.
   */
  private AppSettings cursorToAppSettings(Cursor cursor) {
    AppSettings appSetting = new AppSettings();
    appSetting.setActionInterval(cursor.getLong(0));
    appSetting.setActionProlongueInterval(cursor.getLong(1));
    appSetting.setCameraResolution(cursor.getInt(2));
    appSetting.setDocumentSite(cursor.getString(3));
    appSetting.setGaPhoneNumber(cursor.getString(4));
    appSetting.setGpsDistanceInterval(cursor.getInt(5));
    appSetting.setGpsTimeInterval(cursor.getLong(6));
    appSetting.setHostName(cursor.getString(7));
    appSetting.setRegistrationPhoneNumber(cursor.getString(8));
    appSetting.setSplashInterval(cursor.getLong(9));
    appSetting.setWaitForCarActivation(cursor.getLong(10));
    appSetting.setCarRegisterInterval(cursor.getInt(11));
    appSetting.setCarRegisterMaxCount(cursor.getInt(12));
    appSetting.setMaxMeterMove(cursor.getLong(13));
    appSetting.setSourceSmsStatusNumber(cursor.getString(14));
    appSetting.setTargetSmsStatusNumber(cursor.getString(15));
    appSetting.setLogLevel(cursor.getString(16));
    appSetting.setRegistrationInterval(cursor.getLong(17));
    appSetting.setLocationInterval(cursor.getLong(18));
    appSetting.setGpsSendDistanceInterval(cursor.getInt(19));
    appSetting.setAutoSendProlongStateAfterMinutes(cursor.getInt(20));
    appSetting.setMaxWaitForLocationOnStart(cursor.getLong(21));
    appSetting.setWaitAfterStartBeforeTakeAction(cursor.getLong(22));
    appSetting.setNetworkLocationSendInterval(cursor.getLong(23));
    appSetting.setGpsToNetworkLocationSendInterval(cursor.getLong(24));
    appSetting.setGooglePlayLocationSaveInterval(cursor.getLong(25));
    appSetting.setGooglePlayLocationSendInterval(cursor.getLong(26));
    appSetting.setGpsLocationSaveInterval(cursor.getLong(27));
    appSetting.setCheckStoredDataCountInterval(cursor.getLong(28));
    appSetting.setSendStoredDataInterval(cursor.getLong(29));
    return appSetting;
  }

  /**
   * Empties action_data first, so after the insert the table holds only this one action, then
   * reads it back by the new id. The detail columns and vip_client are not written here.
   */
  public ActionData createActionData(int id, long extId, long created, int selectedCarId, int operationType, String clientName, String phone, String plate, String carDesc, int carWeigth, int carType, int carState,
                                     int carPosition, String incidentDesc, String serviceAddress, int serviceLat, int serviceLon, double distanceToService, String targetAddress, int targetLat, int targetLon,
                                     double distanceToTarget, double routeLength, int actionState, boolean targetPicturesRequired, boolean servicePicturesRequired) {
    deleteAllActionData();
    int targetPicturesRequiredInt = 0;
    if (targetPicturesRequired) {
      targetPicturesRequiredInt = 1;
    }
    int servicePicturesRequiredInt = 0;
    if (servicePicturesRequired) {
      servicePicturesRequiredInt = 1;
    }
    ContentValues values = new ContentValues();
    values.put("ext_id", extId);
    values.put("created", created);
    values.put("selected_car_id", selectedCarId);
    values.put("operation_type", operationType);
    values.put("client_name", clientName);
    values.put("phone", phone);
    values.put("plate", plate);
    values.put("car_desc", carDesc);
    values.put("car_weight", carWeigth);
    values.put("car_type", carType);
    values.put("car_state", carState);
    values.put("car_position", carPosition);
    values.put("incident_desc", incidentDesc);
    values.put("service_address", serviceAddress);
    values.put("service_lat", serviceLat);
    values.put("service_lon", serviceLon);
    values.put("distance_to_service", distanceToService);
    values.put("target_address", targetAddress);
    values.put("target_lat", targetLat);
    values.put("target_lon", targetLon);
    values.put("distance_to_target", distanceToTarget);
    values.put("route_length", routeLength);
    values.put("action_state", actionState);
    values.put("target_pictures_required", targetPicturesRequiredInt);
    values.put("service_pictures_required", servicePicturesRequiredInt);

    long insertId = database.insert("action_data", null, values);
    Cursor cursor = database.query("action_data", allColumnsActioData, "id = " + insertId, null, null, null, null);
    cursor.moveToFirst();
    ActionData newActionData = cursorToActionData(cursor);
    cursor.close();
    return newActionData;
  }

  /**
   * Same single-row replacement as the overload above, built from the same fields.
   */
  public ActionData createActionData(long extId, long created, int selectedCarId, int operationType, String clientName, String phone, String plate, String carDesc, int carWeight, int carType, int carState,
                                     int carPosition, String incidentDesc, String serviceAddress, int serviceLat, int serviceLon, double distanceToService, String targetAddress, int targetLat, int targetLon,
                                     double distanceToTarget, double routeLength, int actionState, boolean targetPicturesRequired, boolean servicePicturesRequired) {
    deleteAllActionData();
    int targetPicturesRequiredInt = 0;
    if (targetPicturesRequired) {
      targetPicturesRequiredInt = 1;
    }
    int servicePicturesRequiredInt = 0;
    if (servicePicturesRequired) {
      servicePicturesRequiredInt = 1;
    }
    ContentValues values = new ContentValues();
    values.put("ext_id", extId);
    values.put("created", created);
    values.put("selected_car_id", selectedCarId);
    values.put("operation_type", operationType);
    values.put("client_name", clientName);
    values.put("phone", phone);
    values.put("plate", plate);
    values.put("car_desc", carDesc);
    values.put("car_weight", carWeight);
    values.put("car_type", carType);
    values.put("car_state", carState);
    values.put("car_position", carPosition);
    values.put("incident_desc", incidentDesc);
    values.put("service_address", serviceAddress);
    values.put("service_lat", serviceLat);
    values.put("service_lon", serviceLon);
    values.put("distance_to_service", distanceToService);
    values.put("target_address", targetAddress);
    values.put("target_lat", targetLat);
    values.put("target_lon", targetLon);
    values.put("distance_to_target", distanceToTarget);
    values.put("route_length", routeLength);
    values.put("action_state", actionState);
    values.put("target_pictures_required", targetPicturesRequiredInt);
    values.put("service_pictures_required", servicePicturesRequiredInt);

    long insertId = database.insert("action_data", null, values);
    Cursor cursor = database.query("action_data", allColumnsActioData, "id = " + insertId, null, null, null, null);
    cursor.moveToFirst();
    ActionData newActionData = cursorToActionData(cursor);
    cursor.close();
    return newActionData;
  }

  /**
   * Empties action_data and stores the given action as its only row, with details from putDetails.
   * Besides returning the read-back row, it also writes the new id into the passed object.
   */
  public ActionData createActionDataFromObject(ActionData actionData) {
    deleteAllActionData();
    // Skipped when the id is -1.
    if (actionData.getId() != -1) {
      deleteActionDataById(actionData.getId());

    }
    int targetPicturesRequiredInt = 0;
    if (actionData.getTargetPicturesRequired()) {
      targetPicturesRequiredInt = 1;
    }
    int servicePicturesRequiredInt = 0;
    if (actionData.getServicePicturesRequired()) {
      servicePicturesRequiredInt = 1;
    }

    ContentValues values = new ContentValues();
    values.put("ext_id", actionData.getExtId());
    values.put("created", actionData.getCreated());
    values.put("selected_car_id", actionData.getSelectedCarExtId());
    values.put("operation_type", actionData.getOperationType());
    values.put("client_name", actionData.getClientName());
    values.put("phone", actionData.getPhone());
    values.put("plate", actionData.getPlate());
    values.put("car_desc", actionData.getCarDesc());
    values.put("car_weight", actionData.getCarWeight());
    values.put("car_type", actionData.getCarType());
    values.put("car_state", actionData.getCarState());
    values.put("car_position", actionData.getCarPosition());
    values.put("incident_desc", actionData.getIncidentDesc());
    values.put("service_address", actionData.getServiceAddress());
    values.put("service_lat", actionData.getServiceLat());
    values.put("service_lon", actionData.getServiceLon());
    values.put("distance_to_service", actionData.getDistanceToService());
    values.put("target_address", actionData.getTargetAddress());
    values.put("target_lat", actionData.getTargetLat());
    values.put("target_lon", actionData.getTargetLon());
    values.put("distance_to_target", actionData.getDistanceToTarget());
    values.put("route_length", actionData.getRouteLength());
    values.put("action_state", actionData.getActionState());
    values.put("target_pictures_required", targetPicturesRequiredInt);
    values.put("service_pictures_required", servicePicturesRequiredInt);

    putDetails(values, actionData);
    long insertId = database.insert("action_data", null, values);
    // The rowid is cast to int to fit the object's id; a failed insert gives -1 here, and the read
    // below then finds no row and throws.
    actionData.setId((int) insertId);
    Cursor cursor = database.query("action_data", allColumnsActioData, "id = " + insertId, null, null, null, null);
    cursor.moveToFirst();
    ActionData newActionData = cursorToActionData(cursor);
    cursor.close();
    return newActionData;
  }

  /**
   * Same as createActionDataFromObject, except that the passed object's id is left unchanged; only
   * the returned copy carries the new id.
   */
  public ActionData updateActionDataFromObject(ActionData actionData) {
    deleteAllActionData();
    if (actionData.getId() != -1) {
      deleteActionDataById(actionData.getId());

    }
    int targetPicturesRequiredInt = 0;
    if (actionData.getTargetPicturesRequired()) {
      targetPicturesRequiredInt = 1;
    }
    int servicePicturesRequiredInt = 0;
    if (actionData.getServicePicturesRequired()) {
      servicePicturesRequiredInt = 1;
    }

    ContentValues values = new ContentValues();
    values.put("ext_id", actionData.getExtId());
    values.put("created", actionData.getCreated());
    values.put("selected_car_id", actionData.getSelectedCarExtId());
    values.put("operation_type", actionData.getOperationType());
    values.put("client_name", actionData.getClientName());
    values.put("phone", actionData.getPhone());
    values.put("plate", actionData.getPlate());
    values.put("car_desc", actionData.getCarDesc());
    values.put("car_weight", actionData.getCarWeight());
    values.put("car_type", actionData.getCarType());
    values.put("car_state", actionData.getCarState());
    values.put("car_position", actionData.getCarPosition());
    values.put("incident_desc", actionData.getIncidentDesc());
    values.put("service_address", actionData.getServiceAddress());
    values.put("service_lat", actionData.getServiceLat());
    values.put("service_lon", actionData.getServiceLon());
    values.put("distance_to_service", actionData.getDistanceToService());
    values.put("target_address", actionData.getTargetAddress());
    values.put("target_lat", actionData.getTargetLat());
    values.put("target_lon", actionData.getTargetLon());
    values.put("distance_to_target", actionData.getDistanceToTarget());
    values.put("route_length", actionData.getRouteLength());
    values.put("action_state", actionData.getActionState());
    values.put("target_pictures_required", targetPicturesRequiredInt);
    values.put("service_pictures_required", servicePicturesRequiredInt);

    putDetails(values, actionData);
    long insertId = database.insert("action_data", null, values);
    Cursor cursor = database.query("action_data", allColumnsActioData, "id = " + insertId, null, null, null, null);
    cursor.moveToFirst();
    ActionData newActionData = cursorToActionData(cursor);
    cursor.close();
    return newActionData;
  }

  /**
   * Removes every action row; the create and update methods call it first to keep a single current
   * action.
   */
  public void deleteAllActionData() {
    database.execSQL("DELETE FROM action_data;");
  }

  /**
   * Removes action rows older than MONTH; for example, at now = 3,000,000,000 ms any row with
   * created below 370,257,000 is deleted.
   */
  public void eraseOldActionData() {
    database.execSQL("DELETE FROM action_data where created<" + (System.currentTimeMillis() - MONTH) + ";");
  }

  /**
   * Sets action_state to 1 on every action row of this car, which makes them appear in
   * getActionData.
   */
  public void activateAction(long carExtId) {
    database.execSQL("UPDATE action_data set action_state=1 where selected_car_id=" + carExtId + ";");
  }

  /**
   * Deletes by the object's id; its ext_id is not used.
   */
  public void deleteActionData(ActionData actionData) {
    database.delete("action_data", "id = " + actionData.getId(), null);
  }

  /**
   * Deletes the row with this id; an unknown id changes nothing.
   */
  public void deleteActionDataById(int id) {
    database.delete("action_data", "id = " + id, null);
  }

  /**
   * Deletes every action row with this ext_id.
   */
  public void deleteActionDataByExtId(long extId) {
    database.delete("action_data", "ext_id = " + extId, null);
  }

  /**
   * Returns rows with action_state 1, newest created first; there is no grouping, unlike the
   * history reader.
   */
  public List<ActionData> getActionData() {
    List<ActionData> actionDataList = new ArrayList<ActionData>();
    Cursor cursor = database.query("action_data", allColumnsActioData, "action_state = 1", null, null, null, "created desc");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      ActionData actionData = cursorToActionData(cursor);
      actionDataList.add(actionData);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return actionDataList;
  }

  /**
   * Returns every action row, newest created first.
   */
  public List<ActionData> getAllActionData() {
    List<ActionData> actionDataList = new ArrayList<ActionData>();
    Cursor cursor = database.query("action_data", allColumnsActioData, null, null, null, null, "created desc");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      ActionData actionData = cursorToActionData(cursor);
      actionDataList.add(actionData);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return actionDataList;
  }

  /**
   * Ordered newest first and keeping the last row, so with several matches it returns the oldest;
   * for example, rows created at 100 and 200 give the one from 100. Returns null when none
   * matches.
   */
  public ActionData getActionDataExtId(long extId) {
    ActionData actionData = null;
    Cursor cursor = database.query("action_data", allColumnsActioData, "ext_id = " + extId, null, null, null, "created desc");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      actionData = cursorToActionData(cursor);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return actionData;
  }

  /**
   * Same keep-the-last rule as getActionDataExtId, so it returns this car's oldest action row or
   * null.
   */
  public ActionData getActionDataCarExtId(long carExtId) {
    ActionData actionData = null;
    Cursor cursor = database.query("action_data", allColumnsActioData, "selected_car_id = " + carExtId, null, null, null, "created desc");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      actionData = cursorToActionData(cursor);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return actionData;
  }

  /**
   * At most one row has this id, so this returns it or null.
   */
  public ActionData getActionDataById(int id) {
    ActionData actionData = null;
    Cursor cursor = database.query("action_data", allColumnsActioData, "id = " + id, null, null, null, "created desc");
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      actionData = cursorToActionData(cursor);
      cursor.moveToNext();
    }
    // make sure to close the cursor
    cursor.close();
    return actionData;
  }

  /**
   * Maps both action_data and action_data_history rows, since they share one column list.
   */
  private ActionData cursorToActionData(Cursor cursor) {
    boolean targetPicturesRequired = true;
    // Only 0 turns the flag off; any other stored value counts as required.
    if (cursor.getInt(24) == 0) {
      targetPicturesRequired = false;
    }
    boolean servicePicturesRequired = true;
    if (cursor.getInt(25) == 0) {
      servicePicturesRequired = false;
    }

    // The arguments are taken out of column order to match the constructor: after id and ext_id
    // come created (3), selected_car_id (2), operation_type (13), client_name (11), phone (12),
    // plate (10), then the car fields from index 5 to 9 in reverse. The service block (19, 21, 22,
    // 20) comes before the target block (15, 17, 18, 16), and route_length (23) and action_state
    // (4) follow.
    ActionData actionData = new ActionData(cursor.getInt(0), cursor.getLong(1), cursor.getLong(3), cursor.getLong(2), cursor.getInt(13), cursor.getString(11), cursor.getString(12), cursor.getString(10),
                                           cursor.getString(5), cursor.getInt(9), cursor.getInt(8), cursor.getInt(7), cursor.getInt(6), cursor.getString(14), cursor.getString(19), cursor.getInt(21),
                                           cursor.getInt(22), cursor.getDouble(20), cursor.getString(15), cursor.getInt(17), cursor.getInt(18), cursor.getDouble(16), cursor.getDouble(23), cursor.getInt(4),
                                           targetPicturesRequired, servicePicturesRequired);
    // The nine detail strings sit at indexes 26 to 34; vip_client counts as true only when it is
    // exactly 1.
    actionData.setDetails(cursor.getString(26), cursor.getString(27), cursor.getString(28), cursor.getString(29), cursor.getString(30),
                          cursor.getString(31), cursor.getString(32), cursor.getString(33), cursor.getString(34), cursor.getInt(35) == 1);
    return actionData;
  }

  /**
   * Writes the nine detail values into the row being built, matched by position to
   * ASAPSQLiteOpenHelper.ACTION_DETAIL_COLUMNS, and sets vip_client to 1 or 0.
   */
  private void putDetails(ContentValues values, ActionData actionData) {
    String[] details = { actionData.getValidFrom(), actionData.getValidTo(), actionData.getFirstName(), actionData.getSurname(),
                         actionData.getProductCode(), actionData.getDescription(), actionData.getContractNumber(),
                         actionData.getCustomTextDataList(), actionData.getOwnerName() };
    // The i-th value goes to the i-th name, so that helper array must list the columns in this
    // same order; an array shorter than nine entries throws ArrayIndexOutOfBoundsException here.
    for (int i = 0; i < details.length; i++) {
      values.put(ASAPSQLiteOpenHelper.ACTION_DETAIL_COLUMNS[i], details[i]);
    }
    // Stored as 1 or 0 because cursorToActionData treats only 1 as a VIP client.
    values.put("vip_client", actionData.isVipClient() ? 1 : 0);
  }


}
