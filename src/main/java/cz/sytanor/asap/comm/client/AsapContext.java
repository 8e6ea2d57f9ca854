/*
 * One protocol message made of a command, an optional client id and the parameters inherited from
 * AsapParams. On a stream it is framed as a head, then an optional device word, then the parameter
 * block. The head carries the command index and flags telling the reader which optional parts
 * follow, so writer and reader must agree on this order. The object also records how long the last
 * write and the last read took, and sets a flag when a read finds no head.
 */
package cz.sytanor.asap.comm.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class AsapContext extends AsapParams implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final Integer MAX_DEVICE_ID_SIZE = new Integer(100);
	
	private String clientID;
	private AsapCoord coord;
	private AsapCommand command;
	private long lastWriteTime;
	private long lastReadTime;
	private long lastConfirmTime;
	private boolean noData;
	
	@Override
	public String toString() {
		String info = "AsapContext[\n    clientID=" + clientID +
				(noData ? ";noData" : "") +
				(command != null ? ";command=" + command.getName() : "") +
				super.toString() + "\n]";
		
		return info;
	}

	public AsapCoord getCoord() {
		return coord;
	}

	public String getClientID() {
		return clientID;
	}

	public AsapContext setClientID(String clientID) {
		this.clientID = clientID;
		return this;
	}

	/**
	 * The coordinate is also stored as a string parameter, so it travels in the parameter block;
	 * passing null removes that parameter.
	 */
	public AsapContext setCoord(AsapCoord coord) {
		this.coord = coord;
		if (coord != null) {
			addStringParam(AsapParam.ASAP_COORDINATE, coord.toString());
		} else {
			removeParam(AsapParam.ASAP_COORDINATE);
		}
		
		return this;
	}
	
	public AsapCommand getCommand() {
		return command;
	}

	public AsapContext setCommand(AsapCommand command) {
		this.command = command;
		return this;
	}

	@Override
	public void writeToOOS(OutputStream oos) throws IOException {
		// The command must be set before writing, because a null command makes the next line throw
		// NullPointerException.
		long t0 = System.currentTimeMillis();
		Head head = new Head().setIndex(command.getIndex());
		
		if (!isParamsEmpty()) {
			head.setHasData(true);
		}
		
		if (clientID != null) {
			head.setHasClientId(true);
		}

		head.writeToOOS(oos);
		
		if (head.isHasClientId()) {
			Word word = new Word(AsapParam.ASAP_DEVICE, clientID);
			word.writeToOOS(oos);
		}
		
		if (head.isHasData()) {
			super.writeToOOS(oos);
		}
		
		// Timing is taken before flush, so it covers building and writing but not the flush
		// itself.
		lastWriteTime = System.currentTimeMillis() - t0;
		oos.flush();
	}

	@Override
	public int readFromOIS(InputStream ois) throws IOException {
		return readFromOIS(ois, false);
	}
	
	public int readFromOIS(InputStream ois, boolean mustHaveClientId) throws IOException {
		long t0 = System.currentTimeMillis();
		int read = 0;
		Head head = new Head();
		int headStat = head.readFromOIS(ois);
		
		// A head result of -1 sets noData and returns -1, leaving command and clientID unchanged.
		if (headStat == -1) {
			noData = true;
			return -1;
		}
		
		noData = false;		
		read += headStat;
		
		command = AsapCommandEnum.get(head.getIndex());
		
		if (head.isHasClientId()) {
			Word word = new Word();
			read += word.readFromOIS(ois, AsapParam.ASAP_DEVICE, MAX_DEVICE_ID_SIZE);
			if (word.getValue() == null) {
				System.out.println("no client id in first word marked as clientID: " + word);
				// Returns early without reading the parameter block, which stays unread on the
				// stream.
				return read;
			} else {
				clientID = word.getValue();
			}
		} else if (mustHaveClientId) {
			// When a client id is required and the head has no id flag, reading stops here; the
			// parameter block is not read and clientID keeps any earlier value.
			return read;
		}
		
		if (head.isHasData()) {
			read += super.readFromOIS(ois);
		}
		
		// lastReadTime is updated only after a full read, never on the early returns.
		lastReadTime = System.currentTimeMillis() - t0;
		return read;
	}

	public long getLastWriteTime() {
		return lastWriteTime;
	}

	public long getLastReadTime() {
		return lastReadTime;
	}

	public long getLastConfirmTime() {
		return lastConfirmTime;
	}

	public void setLastConfirmTime(long lastConfirmTime) {
		this.lastConfirmTime = lastConfirmTime;
	}
	
	public boolean isNoData() {
		return noData;
	}
}
