/*
 * Tracks a car's current state code, the time that state was set, and an optional blocking phone
 * number. Constructors without an activated argument stamp the current clock time, and those
 * without blockedByPhone store an empty string. Both updateCarState overloads change the state and
 * restamp activated, so activated moves with every state change made through them.
 */
package cz.sytanor.android.asap.db;

public class CarStatus {	
	/**
	 * State codes run from 0 to 18 without gaps; state itself is an int, and nothing here checks
	 * it against this list.
	 */
	public static final int NOT_AVAILABLE = 0;
	public static final int AVAILABLE = 1;
	public static final int WAIT_FOR_CONFIRMATION = 2;
	public static final int CONFIRMED = 3;
	public static final int SET_TO_ACTION = 4;
	public static final int START_ACTION = 5;
	public static final int ROUTE_TO_ACCIDENT = 6;
	public static final int PLACE_OF_ACCIDENT = 7;
	public static final int LOADED = 8;
	public static final int ROUTE_TO_TARGET = 9;
	public static final int PLACE_OF_TARGET = 10;
	public static final int UNLOAD = 11;
	public static final int CONFIRMED_ON_TARGET = 12;
	public static final int PAUSED = 13;
	public static final int CONTINUE = 14;
	public static final int FINISHED = 15;
	public static final int CANCEL = 16;
	public static final int BLOCKED = 17;
	public static final int PROLONG = 18;

	private int id;
	private long extId;
	private String blockedByPhone;
	private int state;
	private long activated;
	
	/**
	 * Leaves blockedByPhone null, whereas the other constructors store at least an empty string,
	 * and leaves activated at 0.
	 */
	public CarStatus() {
		
	}
	
	public CarStatus(int id, long extId, int state) {
		this.id = id;
		this.extId = extId;
		this.state = state;
		this.activated = System.currentTimeMillis();
		
		this.blockedByPhone = "";
	}
	
	public CarStatus(int id, long extId, int state, long activated) {
		this.id = id;
		this.extId = extId;
		this.state = state;
		this.activated = activated;
		
		this.blockedByPhone = "";
	}
	
	public CarStatus(int id, long extId, int state, String blockedByPhone) {
		this.id = id;
		this.extId = extId;
		this.state = state;
		this.activated = System.currentTimeMillis();
		this.blockedByPhone = blockedByPhone;
	}
	
	public CarStatus(int id, long extId, int state, long activated, String blockedByPhone) {
		this.id = id;
		this.extId = extId;
		this.state = state;
		this.activated = activated;
		this.blockedByPhone = blockedByPhone;
	}
	
	public int getId() {
		return id;
	}

	public long getExtId() {
		return extId;
	}
	
	public String getBlockedByPhone() {
		return blockedByPhone;
	}

	public int getState() {
		return state;
	}
	
	public long getActivated() {
		return activated;
	}
	
	/**
	 * Keeps the previous blockedByPhone, so clearing it needs the two-argument form, for example
	 * updateCarState(AVAILABLE, "").
	 */
	public void updateCarState(int newState) {
		this.state = newState;
		this.activated = System.currentTimeMillis();
	}
	
	public void updateCarState(int newState, String blockedByPhone) {
		this.state = newState;
		this.activated = System.currentTimeMillis();
		this.blockedByPhone = blockedByPhone;
	}
}
