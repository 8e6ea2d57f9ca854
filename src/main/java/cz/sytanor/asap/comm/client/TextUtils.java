/*
 * Static helpers that turn delimited strings into lists and maps, building each item from a String
 * constructor or from a TextConvertor. They also parse written durations into milliseconds and
 * handle small string jobs: hex digests, unquoting, stripping diacritics and joining. The parsing
 * methods trim each piece, skip empty ones, and wrap any failure in an Exception that carries the
 * offending text; toIntList and toStringList turn that failure into a null result instead.
 * getInterval looks unit words up in the intervalWords table, which is filled once at class load,
 * and reads numbers with Text.getDouble, so it shares Text's number format.
 */
package cz.sytanor.asap.comm.client;

import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {

	/**
	 * Matches '=' with any surrounding spaces, tabs or line breaks, so "a = 1" and "a=1" split the
	 * same way in toMap.
	 */
	public static final String ASSIGMENT_SEPARATOR_REGEXP = "[\r\n\t ]*=[\r\n\t ]*";
	/**
	 * Matches a comma with any surrounding whitespace, so "a , b" and "a,b" split the same way.
	 */
	public static final String ITEM_SEPARATOR_REGEXP = "[\r\n\t ]*,[\r\n\t ]*";
	/**
	 * Each find yields either a number (digits, optional dots, more digits) or a run of ASCII
	 * letters. Spaces and punctuation between tokens are skipped.
	 */
	public static final Pattern INTERVAL_PATTERN = Pattern.compile( "([0-9]+[.]*[0-9]*|[a-zA-Z]+)" );
	/**
	 * Milliseconds per unit word, keyed in lower case because getInterval lowercases tokens before
	 * lookup. Products such as 7*86400000 are computed as int and stay below Integer.MAX_VALUE.
	 */
	private static final Map<String,Double> intervalWords = new HashMap<String,Double>();
	
	static {
		intervalWords.put("millisecond", new Double(1) );
		intervalWords.put("msec", new Double(1) );
		intervalWords.put("ms", new Double(1) );
		intervalWords.put("second", new Double(1000) );
		intervalWords.put("sec", new Double(1000) );
		intervalWords.put("s", new Double(1000) );
		intervalWords.put("seconds", new Double(1000) );

		intervalWords.put("sekund", new Double(1000) );
		intervalWords.put("sekunda", new Double(1000) );
		intervalWords.put("sekundy", new Double(1000) );
		
		intervalWords.put("m", new Double(60000) );
		intervalWords.put("min", new Double(60000) );
		intervalWords.put("minute", new Double(60000) );
		intervalWords.put("minuta", new Double(60000) );
		intervalWords.put("minut", new Double(60000) );
		intervalWords.put("minutes", new Double(60000) );

		intervalWords.put("h", new Double(3600000) );
		intervalWords.put("hour", new Double(3600000) );
		intervalWords.put("hod", new Double(3600000) );
		intervalWords.put("hodin", new Double(3600000) );
		intervalWords.put("hodina", new Double(3600000) );
		intervalWords.put("hours", new Double(3600000) );

		intervalWords.put("d", new Double(24*3600000) );
		intervalWords.put("day", new Double(24*3600000) );
		intervalWords.put("den", new Double(24*3600000) );
		intervalWords.put("dnu", new Double(24*3600000) );
		intervalWords.put("dnů", new Double(24*3600000) );
		intervalWords.put("dní", new Double(24*3600000) );
		intervalWords.put("days", new Double(24*3600000) );

		intervalWords.put("w", new Double(7*86400000) );
		intervalWords.put("week", new Double(7*86400000) );
		intervalWords.put("weeks", new Double(7*86400000) );

		intervalWords.put("týden", new Double(7*86400000) );
		intervalWords.put("týdnů", new Double(7*86400000) );
	};
	
	
	/**
	 * Only subclasses and same-package code can call this constructor.
	 */
	protected TextUtils() {
	}
	
	
	/**
	 * Turns one trimmed, non-empty item into a value; the toList overloads use it in place of
	 * reflection on a String constructor.
	 */
	public interface TextConvertor<T> {
		T getValue(String text);
	}
	
	
	public static <T> List<T> toList( Class<T> instanceClass, String text, String separatorRegexp) throws Exception {
		try {
			List<T> list = new ArrayList<T>();

			if( text != null ) {
				// instanceClass needs a public constructor that takes a single String. It is
				// looked up only for non-null text, so a missing constructor is not noticed for
				// null input.
				Constructor<T> constructor = instanceClass.getConstructor(String.class);
				// split drops trailing empty pieces and the length check drops inner ones, so
				// "a,,b," gives [a, b].
				String[] values = text.split(separatorRegexp);
				for( String item : values) {
					item = item.trim();
					if( item.length() > 0 ) {
						list.add( constructor.newInstance(item) );
					}
				}
			}

			return list;
		} catch( Exception ex ) {
			// Wraps both reflection failures and constructor failures, such as new Integer("x"),
			// and keeps the cause.
			throw new Exception("problem parse text: " + text + "; with instanceClass: " + instanceClass, ex);
		}
	}
	
	public static <T> List<T> toList( String text, String separatorRegexp, TextConvertor<T> convertor ) throws Exception {
		try {
			List<T> list = new ArrayList<T>();

			if ( text != null ) {
				String[] values = text.split(separatorRegexp);
				for (String item : values) {
					item = item.trim();
					if (item.length() > 0) {
						list.add(convertor.getValue(item));
					}
				}
			}

			return list;
		} catch( Exception ex ) {
			throw new Exception("problem parse text: " + text + "; with convertor: " + convertor, ex);
		}
	}
	public static <T> List<T> toList( Class<T> instanceClass, String text ) throws Exception {
		return toList( instanceClass, text, ITEM_SEPARATOR_REGEXP );
	}
	
	public static <T> List<T> toList( String text, TextConvertor<T> convertor ) throws Exception {
		return toList( text, ITEM_SEPARATOR_REGEXP, convertor );
	}
	
	public static <U,V> Map<U,V> toMap( Class<U> keyClass, Class<V> valueClass, String text, String listSeparatorRegexp, String itemSeparatorRegexp) throws Exception {
		try {
			Map<U,V> map = new HashMap<U,V>();

			if( text != null ) {
				Constructor<U> keyConstructor = keyClass.getConstructor(String.class);
				Constructor<V> valueConstructor = valueClass.getConstructor(String.class);
				String[] values = text.split(listSeparatorRegexp);
				for( String item : values) {
					item = item.trim();
					if( item.length() > 0 ) {
						// Limit 2 splits only at the first separator, so "b=2=3" maps b to "2=3".
						// An item with no separator yields one piece and is skipped without error.
						String[] entry = item.split(itemSeparatorRegexp, 2);
						if( entry.length == 2 ) {
							U key = keyConstructor.newInstance(entry[0]);
							V value = valueConstructor.newInstance(entry[1]);

							// For a repeated key the last value wins, because put overwrites the
							// earlier entry.
							map.put(key, value);
						}
					}
				}
			}

			return map;
		} catch( Exception ex ) {
			throw new Exception("problem parse text: " + text
					+ "; with keyClass: " + keyClass
					+ "; with valueClass: " + valueClass, ex);
		}
	}
	public static <U,V> Map<U,V> toMap( Class<U> keyClass, Class<V> valueClass, String text ) throws Exception {
		// The default format is comma-separated key=value pairs, so "a=1, b=2" gives {a=1, b=2}.
		return toMap(keyClass, valueClass, text, ITEM_SEPARATOR_REGEXP, ASSIGMENT_SEPARATOR_REGEXP);
	}
	
	public static String getMd5( String text ) {
		if( text != null ) {
			try {
				MessageDigest diggest = MessageDigest.getInstance("md5");
				StringBuilder md5 = new StringBuilder(32);
				// getBytes uses the platform default charset, so non-ASCII text can hash
				// differently on machines with different defaults.
				byte[] hash = diggest.digest(text.getBytes());
				for( byte b : hash ) {
					// toHexString drops leading zeros, so bytes below 0x10 get an explicit '0'.
					// This keeps two hex digits per byte and a 32-character result.
					if( (b & 0xFF) < 0x10 ) {
						md5.append("0");
					}
					md5.append( Integer.toHexString(b & 0xFF) );
				}
				return md5.toString();
			} catch (NoSuchAlgorithmException e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public static String getSha1( String text ) {
		if( text != null ) {
			try {
				// Uses the same hex encoding as getMd5, which gives 40 characters for the 20-byte
				// digest. A missing algorithm yields null rather than an exception.
				MessageDigest diggest = MessageDigest.getInstance("sha1");
				StringBuilder sha1 = new StringBuilder(40);
				byte[] hash = diggest.digest(text.getBytes());
				for( byte b : hash ) {
					if( (b & 0xFF) < 0x10 ) {
						sha1.append("0");
					}
					sha1.append( Integer.toHexString(b & 0xFF) );
				}
				return sha1.toString();
			} catch (NoSuchAlgorithmException e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public static String getFromQuotes(String str ) {
		if ( str != null ) {
			String trimed = str.trim();
			int trimedLength = trimed.length();
			// After trimming, only a matching pair of the same quote kind is stripped. "  'ab' "
			// gives "ab", while "\"ab'" fails the check.
			if ( trimedLength >= 2 && (trimed.charAt(0) == '"' && trimed.charAt(trimedLength-1) == '"' ||
									   trimed.charAt(0) == '\'' && trimed.charAt(trimedLength-1) == '\'') ) {
				if ( trimedLength == 2 ) {
					return "";
				} else {
					return trimed.substring(1, trimedLength-1);
				}
			} else {
				// Unquoted input comes back exactly as given, surrounding whitespace included, not
				// as the trimmed copy.
				return str;
			}
		} else {
			return null;
		}
	}
	
	
	
	/**
	 * Sums number/unit pairs into milliseconds. A number directly followed by a unit word is
	 * multiplied by that unit, and a unit word with no number counts once. A number followed by
	 * another number, or by the end of input, is added as plain milliseconds. For example, "1h
	 * 30m" gives 3600000 + 30*60000 = 5400000, "1h30" gives 3600030 and "h" gives 3600000. The
	 * total is cast to long, which drops any fraction.
	 */
	public static long getInterval(String text) {
		// Pattern.matcher throws NullPointerException on null text; Text.getInterval never passes
		// null.
		Matcher m = INTERVAL_PATTERN.matcher( text );
		// Holds a number that is still waiting to see whether a unit word follows it.
		Double lastNum = null;
		Double val;
		String token;
		double num = 0;
		while( m.find() ) {
			token = m.group(1);
			if ( token.matches( "[0-9]+[.]*[0-9]*" ) ) {
				// With two numbers in a row, the earlier one had no unit, so it counts as
				// milliseconds.
				if ( lastNum != null ) {
					num += lastNum;
				}
				lastNum = new Text( token ).getDouble();
				// hitEnd is true when this number reached the end of the input, as with the "30"
				// in "1h30", so it is added now. A number followed only by trailing spaces is
				// added after the loop instead.
				if ( m.hitEnd() ) {
					num += lastNum;
					lastNum = null;
				}
			} else {
				val = intervalWords.get(token.toLowerCase());
				if ( val == null) {
					// An unknown word aborts the whole parse rather than being skipped; for
					// example, "5 parsecs" throws.
					throw new IllegalArgumentException( "unknown token: '" + token +"' in '"+text+"'" );
				} else {
					if ( lastNum != null ) {
						num += lastNum * val;
					} else {
						num += val;
					}
					lastNum = null;
				}
			}
		}
		if ( lastNum != null ) {
			num += lastNum;
		}
		
		return (long)num;
	}
	
	public static String removeDiacriticalMarks(final String string){
	    // NFD splits accented letters into a base letter plus combining marks, and the regex
	    // removes the marks, so "příliš" becomes "prilis". Null passes through as null.
	    return ((string!=null)?Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", ""):null);
	}
	
	public static boolean isStringNullOrEmpty(String string) {
		// Whitespace-only strings count as empty, because trim removes every character up to
		// U+0020.
		return (string!=null)?(string.length()==0 || string.trim().length()==0):true;
	}
	
	/**
	 * Changes only the first character, so "hello world" gives "Hello world". Null and empty
	 * strings are returned unchanged.
	 */
	public static String firstLetterUppercase(final String str)
	{
	  if(str==null) return null;
	  final int l = str.length();
	  if(l<1) return str;
	  if (l == 1) return str.toUpperCase();
	  else {
		  return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	  }
	}
	/**
	 * Null input gives an empty list. Any unparsable item, as in "1, x", makes the whole call
	 * print the stack trace and return null.
	 */
	public static List<Integer> toIntList( String list ) {
		try {
			return TextUtils.toList(Integer.class, list);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	public static List<String> toStringList( String list ) {
		try {
			return TextUtils.toList(String.class, list);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	/**
	 * Joins with a bare comma, which the default list separator accepts, so toStringList recovers
	 * items that hold no commas. Each element must be non-null, because toString is called on it.
	 */
	public static String toListString( List<String> list ) {
		if( list == null || list.isEmpty() ) { return ""; }
		StringBuilder buff = new StringBuilder();
		for(Object object : list) {
			if(buff.length() > 0) {
				buff.append(",");
			}
			buff.append( object.toString() );
		}
		return buff.toString();
	}
	/**
	 * Joins integers the same way, so [1, 2, 3] gives "1,2,3".
	 */
	public static String toListInt( List<Integer> list ) {
		if( list == null || list.isEmpty() ) { return ""; }
		StringBuilder buff = new StringBuilder();
		for(Object object : list) {
			if(buff.length() > 0) {
				buff.append(",");
			}
			buff.append( object.toString() );
		}
		return buff.toString();
	}
	/**
	 * Appends text only when it is non-empty, and adds the delimiter first only if sb already
	 * holds something. Starting from an empty builder, adding "a" and "b" with ", " yields "a, b".
	 * A null delimiter concatenates directly.
	 */
	public static void appendStringBuilder(StringBuilder sb, String text, String delimiter ) {
		if( text != null && text.length() > 0 ) {
			if( sb.length() > 0 && delimiter != null ) {
				sb.append( delimiter );
			}
			sb.append( text );
		}
	}
}
