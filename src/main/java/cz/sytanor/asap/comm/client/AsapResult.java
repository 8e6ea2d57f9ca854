package cz.sytanor.asap.comm.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * @see AsapSilentClient
 */
public class AsapResult extends AsapParams implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Set when the stream ended before the head byte was read.
	 */
	private boolean noData;

	/**
	 * The state of server return value
	 */
	private AsapState state;
	/**
	 * The command type of this result (it wont be written and read from stream)
	 */
	private AsapCommand command;
	private AsapSilentClient.ServerPushState pushState;
	private long pushStateTime;

	private String clientID;
	private long lastWriteTime;
	private long lastReadTime;

	public AsapResult() {
	}

	public AsapState getState() {
		return state;
	}

	public AsapResult setState(AsapState state) {
		this.state = state;
		return this;
	}


	public AsapSilentClient.ServerPushState getPushState() {
		return pushState;
	}

	public AsapResult setPushState(AsapSilentClient.ServerPushState pushState) {
		this.pushState = pushState;
		setPushStateTime(System.currentTimeMillis());
		return this;
	}

	public long getPushStateTime() {
		return pushStateTime;
	}

	public AsapResult setPushStateTime(long pushStateTime) {
		this.pushStateTime = pushStateTime;
		return this;
	}

	@Override
	public String toString() {
		return 
				"clientID=" + clientID
				+ (state != null ? ";state=" + state.name() : "")
				+ (pushState != null ? ";pushState=" + pushState.name() : "")
				+ super.toString();
	}

	/**
	 * Wire order is the head byte, an optional client id Word, then the param list; readFromOIS
	 * reads them in the same order.
	 */
	@Override
	public void writeToOOS(OutputStream oos) throws IOException {
		long t0 = System.currentTimeMillis();

		// hlavicka

		// 1. state
		Head head = new Head().setIndex(state.ordinal());	

		// 2. params flag
		if (!isParamsEmpty()) {
			head.setHasData(true);
		}

		// 3. client id
		if (clientID != null) {
			head.setHasClientId(true);
		}

		head.writeToOOS(oos);

		if (head.isHasClientId()) {
			(new Word(AsapParam.ASAP_DEVICE, clientID)).writeToOOS(oos);
		}

		if (head.isHasData()) {
			// The param list, with its stop Word, is sent only when the data flag is set; an empty
			// set writes nothing after the head.
			super.writeToOOS(oos);
		}

		// Measured before the flush, so flush time is not included.
		lastWriteTime = System.currentTimeMillis() - t0;
		oos.flush();
	}

	public boolean isNoData() {
		return noData;
	}

	@Override
	public int readFromOIS(InputStream ois) throws IOException {
		long t0 = System.currentTimeMillis();

		int readCount = 0;

		// hlavicka
		Head head = new Head();
		readCount += head.readFromOIS(ois);
		if (head.isNoData()) {
			this.noData = true;
			return -1;
		}

		// 1. state
		state = AsapState.get(head.getIndex());

		// 2. clientId
		if (head.isHasClientId()) {
			Word clientIdWord = new Word();
			readCount += clientIdWord.readFromOIS(ois);
			// The client id Word's key is not checked here; only its value is kept.
			clientID = clientIdWord.getValue();
		}

		// 3. parametry
		if (head.isHasData()) {
			readCount += super.readFromOIS(ois);
		}

		lastReadTime = System.currentTimeMillis() - t0;
		return readCount;
	}

	/**
	 * Get time spent reading this object from the stream
	 */
	public long getLastReadTime() {
		return lastReadTime;
	}
	/**
	 * Get time spent writing this object to the stream
	 */
	public long getLastWriteTime() {
		return lastWriteTime;
	}
	/**
	 * @return the clientID
	 */
	public String getClientID() {
		return clientID;
	}
	/**
	 * @return the command
	 */
	public AsapCommand getCommand() {
		return command;
	}
	/**
	 * @param command the command to set
	 */
	public AsapResult setCommand(AsapCommand command) {
		this.command = command;
		return this;
	}
}
