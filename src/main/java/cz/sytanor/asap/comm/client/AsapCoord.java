/*
 * Compact text codec for one position fix: longitude and latitude as integer micro-degrees,
 * elevation, timestamp, speed and source. toString writes a source digit followed by base-30
 * numbers joined by the letter z, leaving out fields that equal their not-set values. readFrom
 * parses that string back by counting its fields. Because the not-set values for elevation, speed
 * and timestamp are zero, a real zero in any of them is written the same way as an unset field.
 */
package cz.sytanor.asap.comm.client;

import java.io.Serializable;
import java.text.SimpleDateFormat;

public class AsapCoord implements Serializable {
	/**
	 * Base 30 uses the digits and the letters a to t, so z never appears inside a number and can
	 * serve as the separator; negative values keep a leading minus sign.
	 */
	private static final int RADIX = 30;
	public static final int LON_NOT_SET = 200;
	public static final int LAT_NOT_SET = 200;
	public static final int SPEED_NOT_SET = 0;
	public static final int TIMESTAMP_NOT_SET = 0;
	public static final int ELE_NOT_SET = 0;
	public static final int MAX_LON_1e6 = 180000000;
	public static final int MIN_LON_1e6 = -180000000;
	public static final int MAX_LAT_1e6 = 90000000;
	public static final int MIN_LAT_1e6 = -90000000;
	private static final int _1e6 = 1000000;
	private static final String SEP = "z";
	private static final long serialVersionUID = 1L;
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public enum Source {
		gps,
		galileo,
		glonass,
		compass,
		network,
		unknown
	}
	
	private Source source = Source.unknown;
	private int lon1e6 = LON_NOT_SET; 
	private int lat1e6 = LAT_NOT_SET;
	private int ele = ELE_NOT_SET;
	private long timestamp = TIMESTAMP_NOT_SET;
	private int speedKmH = SPEED_NOT_SET;
	
	public AsapCoord() {	}
	
	public AsapCoord(String coord) {
		readFrom(coord);
	}
	
	public final AsapCoord readFrom(String coord) {
		String[] params = coord.split(SEP);
		
		// The first character is the source ordinal as a digit, e.g. '4' is network; the rest of
		// the first field is the first number.
		source = Source.values()[params[0].charAt(0) - '0'];
		params[0] = params[0].substring(1);
		
		// Five fields are timestamp, lon, lat, ele and speed; four fields are the same without
		// speed.
		if (params.length == 5) {
			timestamp = Long.parseLong(params[0], RADIX);
			lon1e6 = Integer.parseInt(params[1], RADIX);
			lat1e6 = Integer.parseInt(params[2], RADIX);
			ele = Integer.parseInt(params[3], RADIX);
			speedKmH = Integer.parseInt(params[4], RADIX);
		} else if (params.length == 4) {
			timestamp = Long.parseLong(params[0], RADIX);
			lon1e6 = Integer.parseInt(params[1], RADIX);
			lat1e6 = Integer.parseInt(params[2], RADIX);
			ele = Integer.parseInt(params[3], RADIX);
		} else if (params.length == 3) {
			// Three fields are read by value: a first number above 180000000 is a timestamp
			// followed by lon and lat, otherwise the fields are lon, lat and ele, so a timestamp
			// of at most that value is read as a longitude.
			if (Long.parseLong(params[0], RADIX) > MAX_LON_1e6) {
				timestamp = Long.parseLong(params[0], RADIX);
				lon1e6 = Integer.parseInt(params[1], RADIX);
				lat1e6 = Integer.parseInt(params[2], RADIX);
			} else {
				lon1e6 = Integer.parseInt(params[0], RADIX);
				lat1e6 = Integer.parseInt(params[1], RADIX);
				ele = Integer.parseInt(params[2], RADIX);
			}
		} else if (params.length == 2) {
			// Two fields are just lon and lat, and every other field keeps its current value.
			lon1e6 = Integer.parseInt(params[0], RADIX);
			lat1e6 = Integer.parseInt(params[1], RADIX);
		} else {
			// One field, or more than five, is rejected here; a bad base-30 digit or an
			// out-of-range source digit throws from the parse or the array lookup instead.
			throw new IllegalArgumentException("bad format of '" + coord + "'");
		}
		
		return this;
	}
	
	public int getLon_1e6() {
		return lon1e6;
	}
	
	public double getLon() {
		return lon1e6 / (double) _1e6;
	}
	
	public int getLat_1e6() {
		return lat1e6;
	}
	
	public double getLat() {
		return lat1e6 / (double) _1e6;
	}
	
	public int getEle() {
		return ele;
	}

	public void setLon_1e6(int lon1E6) {
		this.lon1e6 = lon1E6;
	}
	
	public AsapCoord setLon(double lon) {
		// The cast truncates toward zero, e.g. 14.4213337 becomes 14421333.
		this.lon1e6 = (int) (lon * _1e6);
		return this;
	}

	public AsapCoord setLat_1e6(int lat1E6) {
		this.lat1e6 = lat1E6;
		return this;
	}

	public AsapCoord setLat(double lat) {
		this.lat1e6 = (int) (lat * _1e6);
		return this;
	}

	public AsapCoord setEle(int ele) {
		this.ele = ele;
		return this;
	}

	public AsapCoord setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}
	
	
	public long getTimestamp() {
		return timestamp;
	}

	public int getSpeedKmH() {
		return speedKmH;
	}

	public AsapCoord setSpeedKmH(int speedKmH) {
		this.speedKmH = speedKmH;
		return this;
	}

	public Source getSource() {
		return source;
	}

	public AsapCoord setSource(Source source) {
		this.source = source;
		return this;
	}

	@Override
	public String toString() {
		// A null source is written as digit 0, which reads back as gps.
		int ss = source != null ? source.ordinal() : 0;
		String s = (char) ('0' + ss) + "";
		
		if (speedKmH == SPEED_NOT_SET && (timestamp == TIMESTAMP_NOT_SET && ele == ELE_NOT_SET)) {
			// Example: source gps, lon 30 and lat 60 with nothing else set give "010z20", since 30
			// and 60 are 10 and 20 in base 30.
			return s + Integer.toString(lon1e6, RADIX) + SEP + Integer.toString(lat1e6, RADIX);
		} else if (speedKmH == SPEED_NOT_SET && timestamp == TIMESTAMP_NOT_SET) {
			return s + Integer.toString(lon1e6, RADIX) + SEP + Integer.toString(lat1e6, RADIX) + SEP + Integer.toString(ele, RADIX);
		} else if (speedKmH == SPEED_NOT_SET && ele == ELE_NOT_SET) {
			// Timestamp without speed or elevation gives three fields, and readFrom tells these
			// apart from lon, lat, ele only because the timestamp exceeds 180000000.
			return s + Long.toString(timestamp, RADIX) + SEP + Integer.toString(lon1e6, RADIX) + SEP + Integer.toString(lat1e6, RADIX);
		} else {
			// A set speed forces all five fields, and so do elevation and timestamp when both are
			// set.
			return s + Long.toString(timestamp, RADIX) + SEP + Integer.toString(lon1e6, RADIX) + SEP + Integer.toString(lat1e6, RADIX) + SEP + Integer.toString(ele, RADIX) + SEP + Integer.toString(speedKmH, RADIX);
		}
	}
	
	public String toReadableString() {
		// Shows the raw micro-degree ints and formats the timestamp as epoch milliseconds in the
		// default time zone.
		return "AsapCoord[lon=" + lon1e6 + ",lat=" + lat1e6 + ",speed=" + speedKmH + ",time=" + (timestamp != TIMESTAMP_NOT_SET ? sdf.format(timestamp) : "not set") + "]";		
	}
}
