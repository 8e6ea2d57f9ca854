/*
 * Immutable description of one log file's upload status: type, last state, failure count,
 * last-sent and next-attempt times, file name and title, all fixed by the single constructor. The
 * constants pair each of the three log types with a file name and a display title, but nothing
 * here links them together. The constructor stores whatever values it is given.
 */
package cz.sytanor.android.asap.db;

public class LogState {
	public static final int LOG_TYPE_LOGCAT = 1;
	public static final int LOG_TYPE_ASAP = 2;
	public static final int LOG_TYPE_COORD = 3;
	
	public static final String LOG_NAME_LOGCAT = "logcat.log";
	public static final String LOG_NAME_ASAP = "asap.log";
	public static final String LOG_NAME_COORD = "LogStatusCoord.csv";
	
	public static final String LOG_TITLE_LOGCAT = "Logcat";
	public static final String LOG_TITLE_ASAP = "Main log";
	public static final String LOG_TITLE_COORD = "List of coordinates";
	
	/**
	 * SENT is 0 and NOT_SENT is 1, the reverse of Picture, where 1 means sent.
	 */
	public static final int SENT = 0;
	public static final int NOT_SENT = 1;
	
	private int logType;
	private int lastState;
	private int failCount;
	private long lastSent;
	private long nextAttempt;
	private String fileName;
	private String logTitle;
	
	public LogState(int logType, int lastState, int failCount, long lastSent, long nextAttempt, String fileName, String logTitle) {
		this.logType = logType;
		this.lastState = lastState;
		this.failCount = failCount;
		this.lastSent = lastSent;
		this.nextAttempt = nextAttempt;
		this.fileName = fileName;
		this.logTitle = logTitle;		
	}

	public int getLogType() {
		return this.logType;
	}
	
	public int getLastState() {
		return this.lastState;
	}
	
	public int getFailCount() {
		return this.failCount;
	}
	
	public long getLastSent() {
		return this.lastSent;
	}
	
	public long getNextAttempt() {
		return this.nextAttempt;
	}
	
	public String getFileName() {
		return this.fileName;
	}
	
	public String getLogTitle() {
		return this.logTitle;
	}
}
