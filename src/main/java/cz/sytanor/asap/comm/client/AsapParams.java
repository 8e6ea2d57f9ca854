package cz.sytanor.asap.comm.client;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ASAP message parameters    
	                 |8 7 6 5 4 3 2 1| - least significant byte
	                 ----------------
	                 | | | | | | | | | 5:0 index of enum 
	                 | | | | | | | | | 6: has client id
	                 | | | | | | | | | 7: has params
	                 ----------------
 */
public class AsapParams implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public static final int NO_DATA = -1;
	/**
	 * Key length is kept to 6 bits (0x3f = 63) because it shares the first Word byte with the
	 * long-length flag in bit 7.
	 */
	public static final int MAX_KEY_SIZE = 0x3f;
	/**
	 * Largest value length that fits the 3-byte length field: 0xffffff = 16,777,215.
	 */
	public static final int MAX_VALUE_SIZE = 0xffffff;

	/**
	 * The flags sit above the 6-bit index in the Head byte, so index and flags never overlap.
	 */
	public static final int HAS_CLIENT_ID = 0x40; // bit 6
	public static final int HAS_DATA =      0x80; // bit 7

	/**
	 * Insertion order is kept, so params go on the wire in the order they were first added;
	 * re-adding a key keeps its old position.
	 */
	private Map<String, String> params = new LinkedHashMap<String, String>();

	/**
	 * Adds string parameter; a null value removes the parameter
	 */
	public AsapParams addStringParam(String paramName, String paramValue) {
		if (paramName == null) {
			throw new IllegalArgumentException("paramName must not be null");
		}
		if (paramName.length() > MAX_KEY_SIZE) {
			throw new IllegalArgumentException("Maximum paramName length of 0xff exceeded for parameter: '" + paramName + "'");
		}
		if (paramValue != null && paramValue.length() > MAX_VALUE_SIZE) {
			throw new IllegalArgumentException("Maximum paramValue length of 0xffffff exceeded for parameter: '" + paramName + "(" + paramValue.length() +")'");
		}
		// A null value removes the key, so the map never holds null values; toString and
		// Word.writeToOOS rely on that.
		if (paramValue == null)
			removeParam(paramName);
		else
			params.put(paramName, paramValue);
		return this;
	}

	/**
	 * Adds boolean parameter 
	 */
	public AsapParams addBooleanParam(String paramName, boolean value) {
		return addStringParam(paramName, Boolean.toString(value));
	}

	/**
	 * Adds int parameter
	 */
	public AsapParams addIntParam(String paramName, int value) {
		return addStringParam(paramName, Integer.toString(value));
	}

	/**
	 * Adds long parameter
	 */
	public AsapParams addLongParam(String paramName, long value) {
		return addStringParam(paramName, Long.toString(value));
	}

	/**
	 * Adds double parameter
	 */
	public AsapParams addDoubleParam(String paramName, Double value) {
		// The shared formatter is locked for each use; getDoubleParam locks the same object.
		synchronized (Text.NUMBER_FORMAT) {
			return addStringParam(paramName, Text.NUMBER_FORMAT.format(value));
		}
	}

	/**
	 * Adds byte[] parameter (encoded as Base64 string)
	 */
	public AsapParams addBytesParam(String paramName, byte[] value) {
		// Base64.DEFAULT adds line breaks; getBytesParam decodes with the same flag.
		return addStringParam(paramName, Base64.encodeToString(value, Base64.DEFAULT));
	}

	/**
	 * Adds {@link Xml} parameter (encoded as Base64). Value of the parameter is xml byte array
	 */
	public AsapParams addXmlParam(String paramName, Xml value) {
		return addBytesParam(paramName, value.toByteArray());
	}
	
	/**
	 * Obtains string value of parameter
	 */
	public String getStringParam(String paramName, String defaultValue) {
		String value = params.get(paramName);
		if (value != null)
			return value;
		return defaultValue;
	}

	/**
	 * Obtains parameter as byte array (String must be encoded as Base64 string)
	 */
	public byte[] getBytesParam(String paramName) {
		String s = params.get(paramName);
		// Any failure while decoding is printed and reported as null.
		try {
			return Base64.decode(s, Base64.DEFAULT);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Obtains boolean parameter value
	 */
	public boolean getBooleanParam(String paramName, boolean defaultValue) {
		String value = params.get(paramName);
		if (value != null) {
			try {
				// parseBoolean does not throw: any text other than "true" (ignoring case) gives
				// false, not defaultValue.
				return Boolean.parseBoolean(value);
			} catch (Exception e) {}
		}
		return defaultValue;
	}

	/**
	 * Obtains int parameter value
	 */
	public int getIntParam(String paramName, int defaultValue) {
		String value = params.get(paramName);
		if (value != null) {
			try {
				// Non-numeric or out-of-range text falls back to defaultValue.
				return Integer.parseInt(value);
			} catch (Exception e) {}
		}
		return defaultValue;
	}

	/**
	 * Obtains long parameter value
	 */
	public long getLongParam(String paramName, long defaultValue) {
		String value = params.get(paramName);
		if (value != null) {
			try {
				return Long.parseLong(value);
			} catch (Exception e) {}
		}
		return defaultValue;
	}

	/**
	 * Obtains {@link Xml} parameter value
	 */
	public Xml getXmlParam(String paramName) {
		byte[] value = getBytesParam(paramName);
		if (value != null) {
			try {
				return new Xml(value);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns parameter value as double. It must be formatted as the {@link Text#NUMBER_FORMAT} does
	 */
	public double getDoubleParam(String paramName, double defaultValue) {
		String value = params.get(paramName);
		if (value != null) {
			try {
				synchronized (Text.NUMBER_FORMAT) {
					return Text.NUMBER_FORMAT.parse(value).doubleValue();
				}
			} catch (Exception e) {}
		}
		return defaultValue;
	}

	/**
	 * Check if parameters set is empty
	 */
	public boolean isParamsEmpty() {
		return params.isEmpty();
	}

	/**
	 * Flush parameters into output stream
	 */
	public void writeToOOS(OutputStream oos) throws IOException {
		// Each entry becomes one Word, then a stop Word (two zero bytes) ends the list;
		// readFromOIS stops on it.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			Word word = new Word(entry.getKey(), entry.getValue());
			word.writeToOOS(oos);
		}
		Word terminal = new Word();
		terminal.writeToOOS(oos);
		oos.flush();
	}

	/**
	 * Read parameters from input stream into this object
	 */
	public int readFromOIS(InputStream ois) throws IOException {
		// Returns bytes consumed, stop Word included; e.g. "a"="b" is 4 bytes plus 2 for the stop,
		// giving 6.
		int readCount = 0;
		while (true) {
			Word word = new Word();
			readCount += word.readFromOIS(ois);
			if (word.isStop()) {
				break;
			}
			// Read values go through the same length checks as added ones; a later duplicate key
			// overwrites the earlier value.
			addStringParam(word.getKey(), word.getValue());
		}
		return readCount;
	}

	/**
	 * Remove param from the set
	 */
	public String removeParam(String paramName) {
		return params.remove(paramName);
	}
	
	/**
	 * @return the params
	 */
	public Map<String, String> getParams() {
		// This is the live map; changes made through it skip the length checks in addStringParam.
		return params;
	}

	@Override
	public String toString() {
		if (params.isEmpty()) {
			return "{}";
		} else {
			StringBuilder buff = new StringBuilder("{");
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (buff.length() > 1) {
					buff.append("; ");
				}
				buff.append(e.getKey());
				buff.append("=");
				// Long values are shortened to the first 45 and last 45 chars, so a 200-char value
				// shows as 93 chars.
				if (e.getValue().length() > 100) {
					buff.append(e.getValue().substring(0, 45));
					buff.append("...");
					buff.append(e.getValue().substring(e.getValue().length() - 45));
				} else {
					buff.append(e.getValue());
				}
			}
			buff.append("}");
			return buff.toString();
		}
	}

	/**
	 * First byte is sent, it contains param index (6 bits) and flags to determine if
	 * parameters section varies
	 */
	public static class Head implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		private boolean noData;
		/**
		 * The index of the param name
		 */
		private int index;
		/**
		 * The flag determine if event has specified clientID value
		 */
		private boolean hasClientId;
		/**
		 * The flag if event has string parameters
		 */
		private boolean hasData;

		public Head() {
		}

		public Head(int head) {
			setData(head);
		}

		private void setData(int head) {
			// Bits 5:0 give the index, bit 6 the client id flag, bit 7 the data flag; e.g. 0xC3
			// gives index 3 with both flags.
			index = (head & MAX_KEY_SIZE);
			hasClientId = (head & HAS_CLIENT_ID) != 0;
			hasData = (head & HAS_DATA) != 0;
		}

		/**
		 * @return the index
		 */
		public int getIndex() {
			return index;
		}

		/**
		 * @param index the index to set
		 */
		public Head setIndex(int index) {
			this.index = index;
			return this;
		}

		/**
		 * @return the hasData
		 */
		public boolean isHasData() {
			return hasData;
		}

		/**
		 * @param hasData the hasData to set
		 */
		public Head setHasData(boolean hasData) {
			this.hasData = hasData;
			return this;
		}

		/**
		 * @return the hasClientId
		 */
		public boolean isHasClientId() {
			return hasClientId;
		}

		/**
		 * @param hasClientId the hasClientId to set
		 */
		public Head setHasClientId(boolean hasClientId) {
			this.hasClientId = hasClientId;
			return this;
		}

		public int toByte() {
			// The index is masked to 6 bits, so values above 63 wrap. When bit 7 is set the byte
			// cast gives a negative int, but write() sends only the low 8 bits, so the wire byte
			// is unchanged.
			return (byte) ( (MAX_KEY_SIZE & index) | (hasClientId ? HAS_CLIENT_ID : 0) | (hasData ? HAS_DATA : 0) );
		}

		public void writeToOOS(OutputStream oos) throws IOException {
			oos.write(toByte());
		}
		public int readFromOIS(InputStream ois) throws IOException {
			int head = ois.read();
			if (head == -1) {
				// Returns -1 instead of a byte count; callers check isNoData.
				this.noData = true; // end of stream;
				return -1;
			} else {
				setData(head);
				return 1;
			}
		}
		/**
		 * @return the noData
		 */
		public boolean isNoData() {
			return noData;
		}
	}

	/**
	 * One key/value pair on the wire:
	 * first byte: bits 5:0 key length, bit 7 set if the value length takes 3 bytes,
	 * then the value length (1 byte, or 3 bytes lowest first),
	 * then the key bytes and the value bytes.
	 * A word with zero key and value length ends the list.
	 */
	public static class Word implements Serializable {
		private static final long serialVersionUID = 1L;
		private String key;
		private String value;

		public Word() {
		}

		public Word(String key, String value) {
			this.key = key;
			this.value = value;
		}

		/**
		 * @return the key
		 */
		public String getKey() {
			return key;
		}

		/**
		 * @param key the key to set
		 */
		public Word setKey(String key) {
			this.key = key;
			return this;
		}

		/**
		 * @return the value
		 */
		public String getValue() {
			return value;
		}

		/**
		 * @param value the value to set
		 */
		public Word setValue(String value) {
			this.value = value;
			return this;
		}

		public int readFromOIS(InputStream ois) throws IOException {
			// Passes the current key as mustBeKey; a fresh Word has a null key and so accepts any
			// key.
			return readFromOIS(ois, key, null);
		}

		/** Reads until the buffer is full or the stream ends: a socket may hand the bytes over in parts. */
		private static int readFully(InputStream ois, byte[] buffer) throws IOException {
			int total = 0;
			while (total < buffer.length) {
				int read = ois.read(buffer, total, buffer.length - total);
				if (read == -1) {
					break;
				}
				total += read;
			}
			return total;
		}

		public int readFromOIS(InputStream ois, String mustBeKey, Integer maxValueLength) throws IOException {
			int readCount = 0;
			int keySize = ois.read();
			++readCount;
			int valueSize;
			// Bit 7 of the first byte selects the 3-byte value length.
			if ( (keySize & 0x80) == 0) {
				valueSize = ois.read();
				++readCount;
			} else {
				// size bigger than 255 - value size is freighted in 3 bytes
				byte[] valsz = new byte[3];
				int read = readFully(ois, valsz);
				if (read != valsz.length) {
					throw new IOException("Word.readFromOIS: read only " + read + " from " + valsz.length + " bytes");
				}
				// lowest byte first, each byte taken unsigned
				valueSize = valsz[0] & 0xff;
				valueSize |=  (valsz[1] & 0xff) << 8;
				valueSize |=  (valsz[2] & 0xff) << 16;
				readCount += 3;
			}

			// zero key and value sizes mark the stop word
			if ((keySize != 0 && (mustBeKey == null || mustBeKey.length() == keySize)) || valueSize != 0) {

				// The mask drops the 0x80 length flag from the key size.
				byte[] keyBytes = new byte[keySize & MAX_KEY_SIZE];
				int read = readFully(ois, keyBytes);
				if (read != keyBytes.length) {
					throw new IOException("Word.readFromOIS: 'key' read only " + read + " from " + keyBytes.length + " bytes");
				}
				readCount += keyBytes.length;
				key = new String(keyBytes);
				if (mustBeKey != null && !mustBeKey.equals(key)) {
					throw new IOException("AsapParams mustBeKey not equals " + mustBeKey + "!=" + key);
				}


				// Lets the caller refuse an oversized value before its buffer is allocated.
				if (maxValueLength != null && maxValueLength < valueSize) {
					throw new IOException("AsapParams maxValueLength is not null size to read is greater (" + maxValueLength + " is less than " + valueSize + ")");
				} else {
					byte[] valueBytes = new byte[valueSize & MAX_VALUE_SIZE];
					int readTotal = 0;
					while (true) {
						int curRead = ois.read(valueBytes, readTotal, Math.min(valueBytes.length - readTotal, 16));
						if (curRead == -1) {
							// stream finished
							break;
						}
						readTotal += curRead;
						if (readTotal == valueBytes.length) {
							break;
						}
					}
					if (readTotal != valueBytes.length) {
						throw new IOException("Word.readFromOIS: 'value' read only " + read + " from " + valueBytes.length + " bytes");
					}
					readCount += valueBytes.length;
					// Decoded with the platform default charset, as writeToOOS encodes with
					// getBytes(); both ends must use the same one.
					value = new String(valueBytes);
				}
			}

			return readCount;
		}

		public void writeToOOS(OutputStream oos) throws IOException {
			if (!isStop()) {
				byte[] bkey = key.getBytes();
				byte[] bvalue = value.getBytes();
				// Values of 255 bytes or more use the 3-byte form; e.g. 300 bytes gives
				// 0x80|keyLen, 0x2C, 0x01, 0x00.
				if (bvalue.length < 0xff) {
					oos.write(MAX_KEY_SIZE & bkey.length);
					oos.write(0xff & bvalue.length);
				} else {
					oos.write(MAX_KEY_SIZE & bkey.length | 0x80);
					oos.write(0xff & bvalue.length);
					oos.write(0xff & (bvalue.length >> 8));
					oos.write(0xff & (bvalue.length >> 16));
				}
				oos.write(bkey, 0, MAX_KEY_SIZE & bkey.length);

				// The value goes out in chunks of at most 16 bytes; writen may step past size on
				// the last chunk, which only ends the loop.
				int buff = 16;
				int writen = 0;
				int size = MAX_VALUE_SIZE & bvalue.length;
				while (writen < size) {
					oos.write(bvalue, writen, Math.min(buff, size - writen));
					writen += buff;
				}
			} else {
				// Stop Word: key length 0 and a 1-byte value length of 0.
				oos.write(0x00);
				oos.write(0x00);
			}
		}

		public boolean isStop() {
			// Only a Word with neither key nor value counts as the stop; the reader leaves both
			// null when it reads two zero sizes.
			return key == null && value == null;
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}
}
