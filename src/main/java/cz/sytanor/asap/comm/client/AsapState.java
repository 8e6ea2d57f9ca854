/*
 * Lists the result states a server reply carries; a state's ordinal is the index packed into the
 * message head byte.
 */
package cz.sytanor.asap.comm.client;

/**
 * State returned by server 
 *
 */
public enum AsapState {

	unknown,
	success,
	unknown_client,
	connection_error,
	server_error,
	other_error,
	skip, 
	vehicle_locked;

	private final static int size = AsapState.values().length;

	/**
	 * An out-of-range index, such as 9 or -1, yields unknown rather than throwing.
	 */
	public static AsapState get(int index) {
		if (index >= 0 && index < size) {
			return AsapState.values()[index];
		}
		return unknown;
	}
	
}
