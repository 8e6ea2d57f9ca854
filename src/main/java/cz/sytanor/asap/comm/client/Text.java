/*
 * Wraps one possibly-null string and reads it as a number, boolean, text, interval, list or map.
 * The scalar getters catch parse failures and return a caller-given default. The list, map and
 * interval reads pass getText to TextUtils and let its exceptions through. Reads that allow a
 * decimal part go through the shared NUMBER_FORMAT under a lock, while integer reads use the
 * wrapper-type parsers.
 */
package cz.sytanor.asap.comm.client;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Text {
	/**
	 * The UK locale fixes '.' as the decimal separator. With grouping off, a comma ends the
	 * number, so "1,000" parses as 1 rather than 1000.
	 */
	public static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance(Locale.UK);
	static {
		NUMBER_FORMAT.setGroupingUsed(false);
	}
	private String text;

	public Text(String text) {
		this.text = text;
	}

	private Number getNumber(Number defaultValue) {
		try {
			synchronized (NUMBER_FORMAT) { // NumberFormat is not thread-safe
				return NUMBER_FORMAT.parse(text);
			}
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public long getLong() {
		return getLong(0);
	}

	public long getLong(long defaultValue) {
		try {
			// Null, blank, decimal or out-of-range text makes parseLong throw, so "1.5" returns
			// defaultValue rather than 1.
			return Long.parseLong(text);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public Long getLongObj(Long defaultValue) {
		try {
			// The default may be null here, which lets a caller tell an absent or unreadable value
			// apart from zero.
			return new Long(text);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public int getInt() {
		return getInt(0);
	}

	public int getInt(int defaultValue) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public Integer getIntObj(Integer defaultValue) {
		try {
			return new Integer(text);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean getBoolean() {
		return getBoolean(false);
	}

	public boolean getBoolean(boolean defaultValue) {
		try {
			// Boolean.parseBoolean does not throw, so null or any text other than "true" in any
			// letter case yields false.
			return Boolean.parseBoolean(text);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public String getTextWithoutDiacriticalMarks() {
	    return TextUtils.removeDiacriticalMarks(getText());
	}

	public String getText() {
		return getText("");
	}

	public String getText(String defaultValue) {
		// Only null is replaced, so an empty string is returned as is.
		return text != null ? text : defaultValue;
	}

	public double getDouble() {
		return getDouble(0);
	}

	public double getDouble(double defaultValue) {
		try {
			synchronized (NUMBER_FORMAT) {
				// parse reads only the leading number and ignores the rest, so "2.5kg" gives 2.5.
				// Text with no leading digits, or null text, throws and lands in the catch.
				Number number = NUMBER_FORMAT.parse(text);
				return number.doubleValue();
			}
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public Double getDoubleObj(Double defaultValue) {
		try {
			synchronized (NUMBER_FORMAT) {
				Number number = NUMBER_FORMAT.parse(text);
				return new Double(number.doubleValue());
			}
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Returns the raw field, so unlike getText this can be null.
	 */
	public String toString() {
		return text;
	}
	
	
	public <T> List<T> toList(TextUtils.TextConvertor<T> convertor) throws Exception {
		// getText maps null to "", so a null value gives an empty list instead of reaching
		// TextUtils as null.
		return TextUtils.toList(getText(), convertor);
	}
	
	public <T> List<T> toList(Class<T> instanceClass) throws Exception {
		return TextUtils.toList(instanceClass, getText());
	}
	
	public <T> List<T> toList(Class<T> instanceClass, String separatorRegexp) throws Exception {
		return TextUtils.toList(instanceClass, getText(), separatorRegexp );
	}
	
	
	public <T> List<T> toList(TextUtils.TextConvertor<T> convertor, String separatorRegexp ) throws Exception {
		return TextUtils.toList( getText(), separatorRegexp, convertor);
	}
	
	
	public <U,V> Map<U,V> toMap(Class<U> keyClass, Class<V> valueClass, String listSeparatorRegexp, String itemSeparatorRegexp) throws Exception {
		return TextUtils.toMap(keyClass, valueClass, getText(), listSeparatorRegexp, itemSeparatorRegexp);
	}
	
	
	public <U,V> Map<U,V> toMap(Class<U> keyClass, Class<V> valueClass) throws Exception {
		return TextUtils.toMap(keyClass, valueClass, getText());
	}
	
	public Map<String,String> toMap() throws Exception {
		return TextUtils.toMap(String.class, String.class, getText());
	}
	
	public List<String> toList() throws Exception {
		return TextUtils.toList(String.class, getText());
	}
	
	public long getInterval(long defaultInterval) {
		// Only a null text falls back to defaultInterval, written as a bare number so that it
		// parses back to itself in milliseconds. A non-null text with an unknown word still throws
		// IllegalArgumentException.
		return TextUtils.getInterval(getText(String.valueOf(defaultInterval)));
	}
	
	public long getInterval() {
		return getInterval(0);
	}
	
	
	public String getNoDiaText() {
		return TextUtils.removeDiacriticalMarks(getText());
	}
	
	public String getNoDiaText(String defaultValue) {
		return TextUtils.removeDiacriticalMarks(getText(defaultValue));
	}
	
	public String getFromQuotes() {
		// Null text becomes "" before unquoting, so this returns "" rather than null.
		return TextUtils.getFromQuotes(getText());
	}
}
