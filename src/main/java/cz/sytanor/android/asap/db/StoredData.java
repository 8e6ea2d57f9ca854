/*
 * Carries one recorded sample for a car and an action: time, state, integer coordinates, speed,
 * battery, location source, an optional file path and name, device id, a deleted marker and a row
 * id. The four constructors cover each combination of with or without a file and with or without a
 * row id. The ones without a file store empty Strings, not null, and those without a row id leave
 * storedDataId at 0. Every field also has a setter, so a record can be adjusted after it is built.
 */
package cz.sytanor.android.asap.db;

public class StoredData {
	/**
	 * GPS is 0, so a record from the no-arg constructor reads as a GPS sample until
	 * setLocationSource is called.
	 */
	public static final int GPS = 0;
	public static final int NETWORK = 1;
	public static final int OTHER = 2;
	
	private long carExtId;
	private long actionExtId;
	private long time;
	private int state;
	private int lat;
	private int lon;
	private int locationSource;
	private String filePath;
	private String fileName;
	private int battery;
	private int speed;
	private long deviceId;
	/**
	 * deleted is an int rather than a boolean and is stored as given; no values are defined for it
	 * here.
	 */
	private int deleted;
	private int storedDataId;
	
	/**
	 * Unlike the other constructors, leaves filePath and fileName null and every number at 0.
	 */
	public StoredData() {
		
	}
	
	/**
	 * deviceId comes first in the parameters, and speed comes before locationSource. lat, lon,
	 * speed, locationSource, battery and deleted are all ints, so misordered arguments still
	 * compile.
	 */
	public StoredData(long deviceId, long carExtId, long actionExtId, long time, int state, int lat, int lon, int speed, int locationSource, int battery, int deleted) {
		this.carExtId = carExtId;
		this.actionExtId = actionExtId;
		this.time =  time;
		this.state = state;
		this.lat = lat;
		this.lon = lon;
		this.locationSource = locationSource;
		this.filePath = "";
		this.fileName = "";
		this.battery = battery;
		this.speed = speed;
		this.deviceId = deviceId;
		this.deleted = deleted;
	}
	
	/**
	 * Its only difference from the eleven-argument form is the int rowId placed before battery. In
	 * a call (d, c, a, t, s, lat, lon, speed, src, 7, 80, 0), 7 becomes storedDataId, 80 battery
	 * and 0 deleted. Leaving out the 7 still compiles, but it selects the other constructor and
	 * leaves storedDataId at 0.
	 */
	public StoredData(long deviceId, long carExtId, long actionExtId, long time, int state, int lat, int lon, int speed, int locationSource, int rowId, int battery, int deleted) {
		this.carExtId = carExtId;
		this.actionExtId = actionExtId;
		this.time =  time;
		this.state = state;
		this.lat = lat;
		this.lon = lon;
		this.locationSource = locationSource;
		this.filePath = "";
		this.fileName = "";
		this.storedDataId = rowId;
		this.battery = battery;
		this.speed = speed;
		this.deviceId = deviceId;
		this.deleted = deleted;
	}
	
	public StoredData(long deviceId, long carExtId, long actionExtId, long time, int state, int lat, int lon, int speed, int locationSource, String filePath, String fileName, int battery, int deleted) {
		this.carExtId = carExtId;
		this.actionExtId = actionExtId;
		this.time =  time;
		this.state = state;
		this.lat = lat;
		this.lon = lon;
		this.locationSource = locationSource;
		this.filePath = filePath;
		this.fileName = fileName;
		this.battery = battery;
		this.speed = speed;
		this.deviceId = deviceId;
		this.deleted = deleted;
	}
	
	/**
	 * Same as the file form above, with rowId added between fileName and battery.
	 */
	public StoredData(long deviceId, long carExtId, long actionExtId, long time, int state, int lat, int lon, int speed, int locationSource, String filePath, String fileName, int rowId, int battery, int deleted) {
		this.carExtId = carExtId;
		this.actionExtId = actionExtId;
		this.time =  time;
		this.state = state;
		this.lat = lat;
		this.lon = lon;
		this.locationSource = locationSource;
		this.filePath = filePath;
		this.storedDataId = rowId;
		this.fileName = fileName;
		this.battery = battery;
		this.speed = speed;
		this.deviceId = deviceId;
		this.deleted = deleted;
	}
	
	public int getStoredDataId() {
		return this.storedDataId;
	}
	
	public void setStoredDataId(int storedDataId) {
		this.storedDataId = storedDataId;
	}
	
	public int getDeleted() {
		return this.deleted;
	}
	
	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}
	
	public long getDeviceId() {
		return this.deviceId;
	}
	
	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}
	
	public int getBattery() {
		return this.battery;
	}
	
	public void setBattery(int battery) {
		this.battery = battery;
	}
	
	public int getSpeed() {
		return this.speed;
	}
	
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	
	public int getLat() {
		return this.lat;
	}
	
	public void setLat(int lat) {
		this.lat = lat;
	}

	public int getLon() {
		return lon;
	}
	
	public void setLon(int lon) {
		this.lon = lon;
	}

	public int getState() {
		return state;
	}
	
	public void setState(int state) {
		this.state = state;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getCarExtId() {
		return carExtId;
	}

	public void setCarExtId(long carExtId) {
		this.carExtId = carExtId;
	}

	public long getActionExtId() {
		return actionExtId;
	}

	public void setActionExtId(long actionExtId) {
		this.actionExtId = actionExtId;
	}

	public int getLocationSource() {
		return locationSource;
	}

	public void setLocationSource(int locationSource) {
		this.locationSource = locationSource;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
