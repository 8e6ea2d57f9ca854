/*
 * Three tags that AsapCommandEnum uses to classify each command as common, client or server.
 */
package cz.sytanor.asap.comm.client;

public enum AsapCommandType {
	common,
	client,
	server
}
