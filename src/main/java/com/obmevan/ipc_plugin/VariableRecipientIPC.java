package com.obmevan.ipc_plugin;

/**
 * An IPC that can also send to one specific recipient as well as to its default destination.
 */
public abstract class VariableRecipientIPC<RECIPIENT> extends IPC {
	/**
	 * Generates a random messageID, compiles this packet of data and sends it to the recipient.
	 * @param type The type of message.
	 * @param data The data related to the message.
	 * @param recipient recipient
	 */
	public abstract void transmit(String type, Object data, RECIPIENT recipient);
	
	/**
	 * Compiles and transmits the packet of data
	 * @param type The type of message.
	 * @param data The data related to the message.
	 * @param messageID Message id
	 * @param recipient recipient
	 */
	public abstract void transmit(String type, Object data, String messageID, RECIPIENT recipient);
}
