/*
 * Lists every protocol command with its AsapCommandType and gives each constant a prebuilt
 * AsapCommand. The ordinal becomes the command index that AsapContext writes into message heads,
 * so reordering the constants or inserting one in the middle changes the indexes that peers
 * decode.
 */
package cz.sytanor.asap.comm.client;

public enum AsapCommandEnum {
	 unknown (AsapCommandType.common)
	,custom (AsapCommandType.common)
	,ping (AsapCommandType.client)
	,disconnect (AsapCommandType.client)
	,check_app_version (AsapCommandType.client)
	,activate_vehicle (AsapCommandType.client)
	,list_vehicles (AsapCommandType.common)
	,list_actions (AsapCommandType.client)
	,deactivate_vehicle (AsapCommandType.client)
	,set_vehicle_to_foreign (AsapCommandType.client)
	,action_assigned_by_server (AsapCommandType.server)
	,get_action_info (AsapCommandType.server)
	,action_accepted_by_client (AsapCommandType.client)
	,action_accept_timeout (AsapCommandType.server)
	,action_rejected_by_client (AsapCommandType.client)
	,action_paused_by_client (AsapCommandType.client)
	,action_resumed_by_client (AsapCommandType.client)
	,action_canceled_by_client (AsapCommandType.client)
	,action_finished (AsapCommandType.client)
	,vehicle_state (AsapCommandType.client)
	,send_documentation (AsapCommandType.client)
	,send_information (AsapCommandType.client)
	,unlock_vehicle (AsapCommandType.client)
	,service_message (AsapCommandType.server)
	,device_registered (AsapCommandType.server)
	,check_phone_number (AsapCommandType.client)
	,get_info (AsapCommandType.client)
	,switch_action_type (AsapCommandType.server)
	;
	
	private final AsapCommand command;
	
	private AsapCommandEnum(final AsapCommandType commandType) {
		// ordinal() and name() are already valid inside the constructor, so each command copies
		// its own position and name, e.g. ping gets index 2.
		this.command = new AsapCommand(ordinal(), name(), commandType, this);
	}
	
	public final AsapCommand getCommand() {
		return command;
	}
	
	/**
	 * Maps a received index back to its command; any out-of-range value, e.g. -1 or 99, becomes
	 * unknown instead of throwing.
	 */
	public static AsapCommand get(final int ordinal) {
		// values() builds a new array on every call, and this lookup calls it up to twice.
		if (ordinal < 0 || ordinal >= AsapCommandEnum.values().length) {
			return unknown.getCommand();
		}
		
		return AsapCommandEnum.values()[ordinal].getCommand();
	}
}
