package com.obmevan.ipc_plugin;

import com.obmevan.cattura_commons.interfaces.IClearClosable;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Base for message channels. Subclasses send with transmit and pass received messages to
 * onMessage, which hands each one to every registered handler.
 */
public abstract class IPC implements IClearClosable {
	private static final Logger LOGGER = Logger.getLogger(IPC.class.getSimpleName());
	
	/**
	 * Copy-on-write lets onMessage iterate while handlers are added or cleared from other threads,
	 * or from inside a handler, without ConcurrentModificationException.
	 */
	private final List<Handler> _handlers = Lists.newCopyOnWriteArrayList();

	/**
	 * Generates a random messageID
	 * compile this packet of data
	 * sends it on its way.
	 * @param type The type of message.
	 * @param data The data related to the message.
	 */
	public abstract void transmit(String type, Object data);
	
	/**
	 * @param type The type of message.
	 * @param data The data related to the message.
	 * @param messageID Message id
	 */
	public abstract void transmit(String type, Object data, String messageID);
	
	/**
	 * Register a handler for the calls made to this class.
	 * @param  handler Handler to be registered.
	 */
	public void register(IPC.Handler handler) {
		// Duplicates are found with equals. The typed overloads wrap each handler in a new object,
		// so registering one handler twice for a type is not caught, and it then runs twice.
		if (handler == null || _handlers.contains(handler)) {
			LOGGER.warning("Can't register handler b/c it is null or already in listing.");
			return;
		}

		_handlers.add(handler);
	}

	/**
	 * @param  handler Handler to be register
	 * @param  types Register a handler for messages of a certain type.
	 */
	public void register(IPC.Handler handler, String... types) {
		register(handler, Arrays.asList(types));
	}

	/**
	 * @param handler Handler to be registered
	 * @param  types Register a handler for messages of a certain type.
	 */
	public void register(IPC.Handler handler, List<String> types) {
		if (handler == null) {
			LOGGER.warning("Can't register handler b/c isn't valid.");
		} else {
			for(String type : types) {
				// Each type gets its own wrapper, so a handler listed under two types is
				// registered twice.
				register(type, handler);
			}
		}
	}

	/**
	 * @param handlerType Type of handler
	 * @param handler	Handler to be registered
	 */
	public void register(final String handlerType, final Handler handler) {
		if (!Validate.isValid(handlerType) || handler == null) {
			LOGGER.warning("Can't register handler b/c the handlerType &/o handler isn't valid.");
			return;
		}

		register(new IPC.Handler() {
			@Override
			public void onMessage(final String theHandlerType, Object data, final String messageID) {
				// This is an exact, case-sensitive match, unlike the lookup in AnnotatedHandler.
				if (theHandlerType.equals(handlerType)) {
					handler.onMessage(theHandlerType, data, messageID);
				}
			}
		});
	}

	/**
	 * Does nothing by default. Subclasses that own sockets or streams override it.
	 */
	public void close() {
	
	}

	/** {@inheritDoc} */
	@Override
	public void clear() {
		// The subclass close runs first, then every handler is dropped. Later registrations start
		// from an empty list.
		close();
		_handlers.clear();
	}

	/**
	 * @param type The type of message.
	 * @param data The data related to the message.
	 * @param messageID Message id
	 */
	protected void onMessage(String type, Object data, String messageID) {
		// Handlers run on the caller's thread in registration order. An exception from one stops
		// delivery of this message to the rest.
		for (Handler h : _handlers) {
			h.onMessage(type, data, messageID);
		}
	}

	// **************************** Interface
	public interface Handler {
		/**
		 * @param type The type of message.
		 * @param data The data related to the message.
		 * @param messageID Message id
		 */
		public void onMessage(String type, Object data, String messageID);
	}
}
