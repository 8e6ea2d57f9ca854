/*
 * Holds the application's tunable values as a plain mutable bean with one getter and setter per
 * field: timing intervals, distance thresholds, SMS and registration phone numbers, host name,
 * document site and log level. Nothing is loaded or validated here. A caller fills the object
 * through the setters and other code reads it back, so any value never set stays at the Java
 * default of 0 or null. The reject-code list is the exception: it is not stored at all but read
 * from an Android string resource on each call through the supplied Context.
 */
package cz.sytanor.android.asap.db;

import android.content.Context;

import cz.sytanor.android.asap.R;

public class AppSettings {
	/**
	 * The interval and wait fields are longs and carry no unit in code; whoever fills them decides
	 * the unit, and every reader must agree with it.
	 */
	private long sendStoredDataInterval;
	
	private long checkStoredDataCountInterval;
	private long gpsLocationSaveInterval;
	
	private long googlePlayLocationSendInterval;
	private long googlePlayLocationSaveInterval;
	
	private long gpsToNetworkLocationSendInterval;
	private long networkLocationSendInterval;
	
	private long waitAfterStartBeforeTakeAction;
	private long maxWaitForLocationOnStart;

	/**
	 * An int, unlike the long intervals around it, and the only field whose name states a unit,
	 * minutes; any conversion before using it beside the long intervals is up to the reader.
	 */
	private int autoSendProlongStateAfterMinutes;
	
	private int cameraResolution;
	/**
	 * The phone-number and text fields are Strings and stay null until their setters run, so code
	 * that calls String methods on them needs an object that has been filled.
	 */
	private String sourceSmsStatusNumber;
	private String targetSmsStatusNumber;
	private long maxMeterMove;
	
	/**
	 * Both car-register values are ints, while registrationInterval below is a long; they are
	 * separate fields, and setting one does not change the other.
	 */
	private int carRegisterInterval;
	private int carRegisterMaxCount;
	
	private long gpsTimeInterval;
	/**
	 * gpsSendDistanceInterval and gpsDistanceInterval are independent values; nothing here keeps
	 * one larger than the other.
	 */
	private int gpsSendDistanceInterval;
	private int gpsDistanceInterval;
	
	private long actionInterval;
	private long actionProlongueInterval;
	private long splashInterval;
	
	private long waitForCarActivation;
	
	private String gaPhoneNumber;
	
	private String documentSite;
	
	private String hostName;
	
	private String registrationPhoneNumber;
	
	private String logLevel;
	
	private long registrationInterval;
	
	/**
	 * locationInterval is separate from gpsTimeInterval and the other location intervals; changing
	 * one leaves the rest untouched.
	 */
	private long locationInterval;

	/**
	 * Leaves every field unset: numbers read 0 and Strings read null until the matching setters
	 * are called.
	 */
	public AppSettings() {
		
	}

	public long getSendStoredDataInterval() {
		return sendStoredDataInterval;
	}

	public void setSendStoredDataInterval(long sendStoredDataInterval) {
		this.sendStoredDataInterval = sendStoredDataInterval;
	}

	public long getCheckStoredDataCountInterval() {
		return checkStoredDataCountInterval;
	}

	public void setCheckStoredDataCountInterval(long checkStoredDataCountInterval) {
		this.checkStoredDataCountInterval = checkStoredDataCountInterval;
	}

	public long getGpsLocationSaveInterval() {
		return gpsLocationSaveInterval;
	}

	public void setGpsLocationSaveInterval(long gpsLocationSaveInterval) {
		this.gpsLocationSaveInterval = gpsLocationSaveInterval;
	}

	public long getGooglePlayLocationSendInterval() {
		return googlePlayLocationSendInterval;
	}

	public void setGooglePlayLocationSendInterval(long googlePlayLocationSendInterval) {
		this.googlePlayLocationSendInterval = googlePlayLocationSendInterval;
	}

	public long getGooglePlayLocationSaveInterval() {
		return googlePlayLocationSaveInterval;
	}

	public void setGooglePlayLocationSaveInterval(long googlePlayLocationSaveInterval) {
		this.googlePlayLocationSaveInterval = googlePlayLocationSaveInterval;
	}

	public long getGpsToNetworkLocationSendInterval() {
		return gpsToNetworkLocationSendInterval;
	}

	public void setGpsToNetworkLocationSendInterval(long gpsToNetworkLocationSendInterval) {
		this.gpsToNetworkLocationSendInterval = gpsToNetworkLocationSendInterval;
	}

	public long getNetworkLocationSendInterval() {
		return networkLocationSendInterval;
	}

	public void setNetworkLocationSendInterval(long networkLocationSendInterval) {
		this.networkLocationSendInterval = networkLocationSendInterval;
	}

	public long getWaitAfterStartBeforeTakeAction() {
		return waitAfterStartBeforeTakeAction;
	}

	public void setWaitAfterStartBeforeTakeAction(long waitAfterStartBeforeTakeAction) {
		this.waitAfterStartBeforeTakeAction = waitAfterStartBeforeTakeAction;
	}

	public long getMaxWaitForLocationOnStart() {
		return maxWaitForLocationOnStart;
	}

	public void setMaxWaitForLocationOnStart(long maxWaitForLocationOnStart) {
		this.maxWaitForLocationOnStart = maxWaitForLocationOnStart;
	}

	public int getAutoSendProlongStateAfterMinutes() {
		return autoSendProlongStateAfterMinutes;
	}

	public void setAutoSendProlongStateAfterMinutes(int autoSendProlongStateAfterMinutes) {
		this.autoSendProlongStateAfterMinutes = autoSendProlongStateAfterMinutes;
	}

	/**
	 * Accessors are not kept in field order: setCameraResolution sits further down, and the
	 * car-register getters and setters are split between here and below, so search by name when
	 * editing a pair.
	 */
	public int getCameraResolution() {
		return cameraResolution;
	}
	
	public void setCarRegisterMaxCount(int carRegisterMaxCount) {
		this.carRegisterMaxCount = carRegisterMaxCount;
	}

	public String getSourceSmsStatusNumber() {
		return sourceSmsStatusNumber;
	}

	public void setSourceSmsStatusNumber(String sourceSmsStatusNumber) {
		this.sourceSmsStatusNumber = sourceSmsStatusNumber;
	}

	public String getTargetSmsStatusNumber() {
		return targetSmsStatusNumber;
	}

	public void setTargetSmsStatusNumber(String targetSmsStatusNumber) {
		this.targetSmsStatusNumber = targetSmsStatusNumber;
	}

	public long getMaxMeterMove() {
		return maxMeterMove;
	}

	public void setMaxMeterMove(long maxMeterMove) {
		this.maxMeterMove = maxMeterMove;
	}

	public int getCarRegisterMaxCount() {
		return carRegisterMaxCount;
	}

	public void setCarRegisterInterval(int carRegisterInterval) {
		this.carRegisterInterval = carRegisterInterval;
	}

	public int getCarRegisterInterval() {
		return carRegisterInterval;
	}
	
	public void setCameraResolution(int cameraResolution) {
		this.cameraResolution = cameraResolution;
	}

	public long getGpsTimeInterval() {
		return gpsTimeInterval;
	}

	public void setGpsTimeInterval(long gpsTimeInterval) {
		this.gpsTimeInterval = gpsTimeInterval;
	}

	public int getGpsSendDistanceInterval() {
		return gpsSendDistanceInterval;
	}

	public void setGpsSendDistanceInterval(int gpsSendDistanceInterval) {
		this.gpsSendDistanceInterval = gpsSendDistanceInterval;
	}

	public int getGpsDistanceInterval() {
		return gpsDistanceInterval;
	}

	public void setGpsDistanceInterval(int gpsDistanceInterval) {
		this.gpsDistanceInterval = gpsDistanceInterval;
	}

	public long getActionInterval() {
		return actionInterval;
	}

	public void setActionInterval(long actionInterval) {
		this.actionInterval = actionInterval;
	}

	public long getActionProlongueInterval() {
		return actionProlongueInterval;
	}

	public void setActionProlongueInterval(long actionProlongueInterval) {
		this.actionProlongueInterval = actionProlongueInterval;
	}

	public long getSplashInterval() {
		return splashInterval;
	}

	public void setSplashInterval(long splashInterval) {
		this.splashInterval = splashInterval;
	}
	
	public long getWaitForCarActivation() {
		return waitForCarActivation;
	}

	public void setWaitForCarActivation(long waitForCarActivation) {
		this.waitForCarActivation = waitForCarActivation;
	}

	public String getGaPhoneNumber() {
		return gaPhoneNumber;
	}

	public void setGaPhoneNumber(String gaPhoneNumber) {
		this.gaPhoneNumber = gaPhoneNumber;
	}

	public String getDocumentSite() {
		return documentSite;
	}

	public void setDocumentSite(String documentSite) {
		this.documentSite = documentSite;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getRegistrationPhoneNumber() {
		return registrationPhoneNumber;
	}

	public void setRegistrationPhoneNumber(String registrationPhoneNumber) {
		this.registrationPhoneNumber = registrationPhoneNumber;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public long getRegistrationInterval() {
		return registrationInterval;
	}

	public void setRegistrationInterval(long registrationInterval) {
		this.registrationInterval = registrationInterval;
	}

	public long getLocationInterval() {
		return locationInterval;
	}

	public void setLocationInterval(long locationInterval) {
		this.locationInterval = locationInterval;
	}

	/** The reasons a crew may give for rejecting an intervention: "code#text" separated by ';'. */
	public String getRejectCodes(Context context) {
		// Resolved through the caller's Context on each call, so the result follows that Context's
		// resources and current configuration. There is no setter, and this object neither caches
		// nor changes the list. Splitting it into codes and texts is left to the caller.
		return context.getString(R.string.reject_codes);
	}
}
