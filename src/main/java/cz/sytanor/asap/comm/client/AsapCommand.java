/*
 * Immutable, serializable descriptor of one protocol command, holding its index, name, type and
 * the enum constant it belongs to. AsapCommandEnum builds one instance for each of its constants.
 */
package cz.sytanor.asap.comm.client;

import java.io.Serializable;

public final class AsapCommand implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final int index;
	private final String name;
	private final AsapCommandType type;
	private final AsapCommandEnum commandEnum;
	
	public AsapCommand(final int index, final String name, final AsapCommandType type, final AsapCommandEnum commandEnum) {
		super();
		this.index = index;
		this.name = name;
		this.type = type;
		this.commandEnum = commandEnum;
	}
	
	public int getIndex() {
		return index;
	}
	
	public String getName() {
		return name;
	}
	
	public AsapCommandType getType() {
		return type;
	}
	
	public AsapCommandEnum getCommandEnum() {
		return commandEnum;
	}
	
	@Override
	public String toString() {
		// Index and enum constant are left out of the text form.
		return "AsapCommand[name=" + name + ",type=" + type + "]";
	}
}
