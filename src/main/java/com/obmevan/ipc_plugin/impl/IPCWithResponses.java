package com.obmevan.ipc_plugin.impl;

import com.obmevan.cattura_commons.utilities.StringUtilities;
import com.obmevan.ipc_plugin.IPC;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.TimeUnit;

/**
 * Enables communication with the client/server that expects a response to a particular query.
 */
public class IPCWithResponses extends IPC {
	/**
	 * All sending and receiving goes through the delegate.
	 */
	private final IPC _delegate;
	private final Handler _handler;
	
	public IPCWithResponses(IPC a_delegate) {
		_delegate = a_delegate;
		_handler = new Handler();
		// Registered on the delegate, so every incoming message of any type completes the future
		// for its messageID.
		_delegate.register(_handler);
	}
	
	@Override
	public void transmit(String type, Object data) {
		_delegate.transmit(type, data);
	}
	
	@Override
	public void transmit(String type, Object data, String messageID) {
		_delegate.transmit(type, data, messageID);
	}
	
	/** {@inheritDoc} */
	@Override
	public void register(IPC.Handler a_handler) {
		// Handlers go straight to the delegate and get its messages directly.
		_delegate.register(a_handler);
	}
	
	/**
	 * Sends a message to this delegate and provides a listenable future than can be used
	 * in other asynchronous parts of the program or invoked by external asynchronous threads.
	 *  
	 * @param a_type a_type
	 * @param a_message a_message
	 * @return the listenable future that will be fired when we receive the response
	 */
	public ListenableFuture transmitGetResponse(String a_type, Object a_message) {
		// 64 characters from 62 symbols makes two pending requests sharing an ID, and so a future,
		// unlikely.
		String messageID = StringUtilities.createRandomString(64, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
		
		return transmitGetResponse(a_type, a_message, messageID);
	}
	
	/**
	 * Sends a message to this delegate and provides a listenable future than can be used
	 * in other asynchronous parts of the program or invoked by external asynchronous threads.
	 * 
	 * @param a_type a_type
	 * @param a_message a_message
	 * @param messageID Message id
	 * @return the listenable future that will be fired when we receive the response
	 */
	public ListenableFuture transmitGetResponse(String a_type, Object a_message, String messageID) {
		// Sending before fetching is fine either way. If the reply arrives first, onMessage has
		// already created and set the cached future, and the same future is returned here already
		// done.
		_delegate.transmit(a_type, a_message, messageID);
		
		return _handler.getResponseFor(messageID);
	}
	
	/**
	 * Helper class that caches the response
	 *
	 */
	public static class Handler implements IPC.Handler {
		/**
		 * Futures are keyed by messageID and created on first lookup from either side, so the
		 * request and the reply meet at one instance. Entries idle for two hours, or reclaimed as
		 * soft values, are dropped, and a later lookup yields a fresh unset future.
		 */
		@SuppressWarnings("unchecked")
		private LoadingCache<String, SettableFuture> _responses = 
				CacheBuilder.newBuilder()
					.softValues()
					.expireAfterAccess(2, TimeUnit.HOURS).build(new CacheLoader<String, SettableFuture>() {
						@Override
						public SettableFuture load(String a_key) throws Exception {
							return SettableFuture.create();
						}
					});
		
		public Handler() {
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onMessage(String a_type, Object a_data, String a_messageID) {
			SettableFuture future = _responses.getUnchecked(a_messageID);
			
			// Every incoming message completes a future, including unsolicited ones. Setting an
			// already-completed future has no effect, so only the first reply per ID counts.
			future.set(a_data);
		}

		@SuppressWarnings("unchecked")
		public ListenableFuture getResponseFor(String a_messageID) {
			return _responses.getUnchecked(a_messageID);
		}
	}
}
