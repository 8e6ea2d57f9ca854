/*
 * Plain data holder for one info message: its id, a creation value, the text and a read flag, all
 * set and read through getters and setters with no checks.
 */
package cz.sytanor.android.asap.db;

public class InfoMessage {
	private int messageId;
	private long created;
	private String message;
	private boolean read;

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
