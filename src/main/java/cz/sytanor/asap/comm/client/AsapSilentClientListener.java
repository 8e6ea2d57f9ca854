/*
 * Callback interface through which a client learns of its connection to the server and of each
 * command or event the server sends. Every callback except onConnectedToServer receives an
 * AsapContext.
 */
package cz.sytanor.asap.comm.client;

/**
 * Silent client - events and requests from server
 *
 */
public interface AsapSilentClientListener {

	/**
	 * reconnect separates a first connection from a later one. lastResponseActivityOnServerTime is
	 * a boxed Long, so it may be null.
	 */
	public void onConnectedToServer(AsapResult asapResult, boolean reconnect, Long lastResponseActivityOnServerTime);

	public void onDeviceRegistered(AsapContext asapContext);

	public void onListVehicles(AsapContext asapContext);

	public void onActionAssignedByServer(AsapContext asapContext);

	public void onCustomCommand(AsapContext asapContext);

	public void onUnknownCommand(AsapContext asapContext);

	public void onActionAcceptTimeout(AsapContext asapContext);

	public void onServiceMessage(AsapContext asapContext);

	public void onPing(AsapContext asapContext);

}
