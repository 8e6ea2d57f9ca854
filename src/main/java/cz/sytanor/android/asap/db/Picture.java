/*
 * Describes one stored picture for an action: file name, thumbnail, type, a line and a position
 * within it, and whether it has been sent. The six-argument constructor always starts a picture as
 * unsent, and the seven-argument one takes the sent flag. The setters let any field be changed
 * later.
 */
package cz.sytanor.android.asap.db;

public class Picture {
	/**
	 * The class itself stores sent as a boolean; these int codes are not used inside it.
	 */
	public static final int PICTURE_UNSENT = 0;
	public static final int PICTURE_SENT = 1;
	
	/**
	 * Types start at 1, so the no-arg constructor leaves type 0, which matches none of them.
	 */
	public static final int PICTURE_TYPE_INCIDENT = 1;
	public static final int PICTURE_TYPE_SERVICE = 2;
	public static final int PICTURE_TYPE_EXTRA = 3;

	public static final String PICTURE_TYPE_INCIDENT_NAME = "incident_place";
	public static final String PICTURE_TYPE_SERVICE_NAME = "service_place";
	public static final String PICTURE_TYPE_EXTRA_NAME = "extra";
	
	private long actionExtId;
	private String fileName;
	private String thumbnail;
	private int type;
	private int line;
	private int linePostion;
	private boolean sent;

	public Picture() {
		
	}
	
	/**
	 * Takes linePosition before line, the reverse of the field order, and both are ints, so
	 * swapping them compiles without error.
	 */
	public Picture(long actionExtId, String fileName, int type, int linePosition, int line, String thumbnail) {
		this.actionExtId = actionExtId;
		this.fileName = fileName;
		this.type = type;
		this.line = line;
		this.linePostion = linePosition;
		this.thumbnail = thumbnail;
		this.sent = false;
	}
	
	public Picture(long actionExtId, String fileName, int type, int linePosition, int line, boolean sent, String thumbnail) {
		this.actionExtId = actionExtId;
		this.fileName = fileName;
		this.type = type;
		this.line = line;
		this.linePostion = linePosition;
		this.thumbnail = thumbnail;
		this.sent = sent;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean getSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public int getLinePosition() {
		return linePostion;
	}

	public void setLinePosition(int linePosition) {
		this.linePostion = linePosition;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	
	public long getActionExtId() {
		return actionExtId;
	}

	public void setActionExtId(long actionExtId) {
		this.actionExtId = actionExtId;
	}
}
