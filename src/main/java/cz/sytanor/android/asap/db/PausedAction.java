/*
 * Read-only snapshot of an action: client, phone, car details, the service place with its
 * coordinates and distance, the current place with its coordinates, and where the record came
 * from. The long constructor sets all values, and there are no setters. The no-arg constructor
 * leaves numbers at 0 and Strings null, so source then reads as LOCAL_SOURCE.
 */
package cz.sytanor.android.asap.db;

public class PausedAction {
	public static final int LOCAL_SOURCE = 0;
	public static final int SERVER_SOURCE = 1;
	
	private int id;
	private long extId;
	private String clientName;
	private String phone;
	private String plate;
	private String carDesc;
	private double carWeight;
	private int carType;
	private String serviceAddress;
	/**
	 * Coordinates are ints while distanceToService is a double; the scale of the ints is set by
	 * whoever builds the object.
	 */
	private int serviceLat;
	private int serviceLon;
	private double distanceToService;
	private String actualAddress;
	private int actualLat;
	private int actualLon;
	private int source;

	public PausedAction() {
		
	}
	
	/**
	 * Many parameters are adjacent Strings or adjacent ints. A call with clientName and phone
	 * swapped, or serviceLat and serviceLon swapped, still compiles and silently stores them in
	 * the wrong fields.
	 */
	public PausedAction(int id, long extId, String clientName, String phone, String plate, String carDesc, double carWeigth, int carType, String serviceAddress, int serviceLat, int serviceLon, double distanceToService, String actualAddress, int actualLat, int actualLon, int source) {
		this.id = id;
		this.extId = extId;
		this.clientName = clientName;
		this.phone = phone;
		this.plate = plate;
		this.carDesc = carDesc;
		this.carWeight = carWeigth;
		this.carType = carType;
		this.serviceAddress = serviceAddress;
		this.serviceLat = serviceLat;
		this.serviceLon = serviceLon;
		this.distanceToService = distanceToService;
		this.actualAddress = actualAddress;
		this.actualLat = actualLat;
		this.actualLon = actualLon;
		this.source = source;
	}

	public int getId() {
		return id;
	}

	public long getExtId() {
		return extId;
	}

	public String getClientName() {
		return clientName;
	}

	public String getPhone() {
		return phone;
	}

	public String getPlate() {
		return plate;
	}

	public String getCarDesc() {
		return carDesc;
	}

	public double getCarWeight() {
		return carWeight;
	}

	public int getCarType() {
		return carType;
	}

	public String getServiceAddress() {
		return serviceAddress;
	}

	public int getServiceLat() {
		return serviceLat;
	}

	public int getServiceLon() {
		return serviceLon;
	}

	public double getDistanceToService() {
		return distanceToService;
	}

	public int getActualLat() {
		return actualLat;
	}

	public int getActualLon() {
		return actualLon;
	}

	public String getActualAddress() {
		return actualAddress;
	}

	public int getSource() {
		return source;
	}
}
