package com.obmevan.ipc_plugin.impl;

import com.obmevan.ipc_plugin.IPC;
import com.obmevan.ipc_plugin.VariableRecipientIPC;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.io.LoggingUtils;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Factory for JSON-over-TCP channels. Each message is one JSON line, with a blank line before and
 * after it.
 */
public class SocketsIPC {
	private static final Logger LOGGER = Logger.getLogger(SocketsIPC.class.getName());
	private static final String MESSAGE_TYPE = "notification";
	private static final String MESSAGE_ID = "messageID";
	private static final String MESSAGE_BODY = "body";

	private SocketsIPC() {
	}

	public static IPCServer createServer(int a_port, IPC.Handler a_initialHandler) throws IOException {
		ServerSocket serverSocket = new ServerSocket();
		
		try {
			// Bound to loopback, so only connections from this machine are accepted.
			serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), a_port));
		} catch (IOException exception) {
			serverSocket.close();
			throw exception;
		}
		
		return createServer(serverSocket, a_initialHandler);
	}

	public static IPCServer createServer(ServerSocket a_serverSocket, IPC.Handler a_initialHandler) throws IOException {
		IPCServer server = new IPCServer(a_serverSocket);
		
		// Registered before the accept thread starts, so no client message can arrive ahead of
		// this handler.
		server.register(a_initialHandler);
		
		// The accept loop runs until the server socket is closed.
		Thread t = new Thread(server, "IPC Server [" + a_serverSocket.getLocalPort() + "]");
		
		t.start();
		
		return server;
	}

	public static IPCClient createClient(int a_port, IPC.Handler a_initialHandler) throws IOException {
		Socket clientSocket = new Socket(InetAddress.getLoopbackAddress(), a_port);
		
		return createClient(clientSocket, a_initialHandler);
	}

	public static IPCClient createClient(Socket a_clientSocket, IPC.Handler a_initialHandler) throws IOException {
		IPCClient client = new IPCClient(a_clientSocket);
		
		// Registered before the reader thread starts, so the first line received reaches this
		// handler.
		client.register(a_initialHandler);
		
		Thread t = new Thread(client, "IPC Client [" + a_clientSocket.getRemoteSocketAddress() + "]");
		
		t.start();
		
		return client;
	}

	/**
	 * The Server Class does not actually communicate with the client directly.
	 * The clients are cached and it manages the list. The IPCClient handles
	 * all of the client's strings
	 */
	public static class IPCServer extends VariableRecipientIPC<Socket> implements Runnable {
		/**
		 * An unbounded cached pool gives each connected client its own reader thread, reused after
		 * a client disconnects.
		 */
		private ExecutorService _executor = Executors.newCachedThreadPool();
		private ServerSocket _server;
		private Callback.Set<IPCClient> _newClientCallbacks = new Callback.Set<IPCClient>();
		/**
		 * Keyed by socket. An accepted client is removed once its reader ends. A socket given to
		 * transmit that was not accepted here gets an IPCClient on first use, but no reader thread.
		 */
		private LoadingCache<Socket, IPCClient> _clients = CacheBuilder.newBuilder().build(new CacheLoader<Socket, IPCClient>() {
			@Override
			public IPCClient load(final Socket a_client) throws Exception {
				return new IPCClient(a_client);
			}
		});

		public IPCServer(ServerSocket a_server) {
			_server = a_server;
		}

		@Override
		public final void run() {
			while (!_server.isClosed()) {
				try {
					// Waits for the client to connect and then adds them to the cache.
					final IPCClient client = _clients.getUnchecked(_server.accept());
					
					// Client messages are passed on to the server's handlers with the data wrapped
					// in IPCClientMessage, so a handler can reply through getClient.
					client.register(new IPC.Handler() {
						public void onMessage(String type, Object data, String theMessageID) {
							SocketsIPC.IPCServer.this.onMessage(type, new IPCClientMessage(type, data, theMessageID, client), theMessageID);
						}
					});

					// We are going to pass the client to a executor that can
					// process
					// the client's input queue
					_executor.execute(new Runnable() {
						@Override
						public void run() {
							client.run();
							_clients.asMap().values().remove(client);
						}
					});

					// Runs on the accept thread, so a slow callback delays accepting the next
					// connection.
					_newClientCallbacks.on(client);
				} catch (IOException e) {
					LoggingUtils.printStackTrace(LOGGER, e);
					LOGGER.severe("IPCCommunicator was called, but '_socket.accept()' does not open");
				} catch (Exception a_e) {
					// Log any other failure and keep accepting connections.
					LoggingUtils.printStackTrace(LOGGER, a_e);
					LOGGER.severe("IPCCommunicator was called, but '_socket.accept()' does not return a Socket Object");
				}
			}
		}

		@Override
		public void transmit(String a_type, Object a_data, Socket a_socket) {
			_clients.getUnchecked(a_socket).transmit(a_type, a_data);
		}

		@Override
		public void transmit(String a_type, Object a_data, String a_messageID, Socket a_socket) {
			_clients.getUnchecked(a_socket).transmit(a_type, a_data, a_messageID);
		}

		@Override
		/** Used if you need to be able to notify all of the clients that are active (this is added for scalability). */
		public void transmit(String a_type, Object a_data) {
			transmit(a_type, a_data, SocketsIPC.createMessageID());
		}

		@Override
		/** Broadcasts a message to all of the clients. */
		public void transmit(String a_type, Object a_data, String a_messageID) {
			// The asMap view is weakly consistent. A client accepted during this loop may or may
			// not receive the message.
			for (Map.Entry<Socket, IPCClient> entry : _clients.asMap().entrySet()) {
				entry.getValue().transmit(a_type, a_data, a_messageID);
			}
		}
		
		/**
		 * When a new client connects this future fires. It will only fire once so if you need to be notified every time
		 * a new client connects then you will need to call this method again after a new client connects.
		 * 
		 * @return a future that is fired when a new client connects.
		 */
		public ListenableFuture<IPCClient> next() {
			final SettableFuture<IPCClient> future = SettableFuture.create();
			
			_newClientCallbacks.add(new Callback<IPCClient>() {
				@Override
				public void on(IPCClient a_client, Object ... options) {
					// Setting an already-completed future has no effect, so only the first
					// connection after this call is reported.
					future.set(a_client);
				}
			});
			
			return future;
		}

		/**
		 * A message received from a connected client.
		 */
		public static class IPCClientMessage {
			public String _type;
			public Object _body;
			public String _id;
			public IPCClient _client;

			public IPCClientMessage(String a_type, Object a_body, String a_id, IPCClient a_client) {
				_type = a_type;
				_body = a_body;
				_id = a_id;
				_client = a_client;
			}

			public String getType() {
				return _type;
			}

			public Object getBody() {
				return _body;
			}

			public String getId() {
				return _id;
			}

			public IPCClient getClient() {
				return _client;
			}
		}

		/** @see com.obmevan.ipc_plugin.IPC#close() */
		@Override
		public void close() {
			try {
				// The server socket is closed first, so accept cannot add a client while the
				// existing ones are being closed.
				_server.close();
				
				for (IPCClient client : _clients.asMap().values()) {
					client.close();
				}
			} catch (IOException exception) {
				throw new RuntimeException("Failed to close IPC server socket", exception);
			}
		}
	}

	public static class IPCClient extends IPC implements Runnable {
		private static final String STREAM_CLOSED = "Stream closed";
		private final JSON _json = new JSON.Default();
		private final PrintWriter _out;
		private Socket _client;
		/**
		 * True from construction, and set false only when run exits, for any reason.
		 */
		private volatile boolean _isConnected = true;

		public IPCClient(Socket a_client) {
			_client = a_client;
			try {
				// PrintWriter has no autoflush here, so transmit flushes explicitly. PrintWriter
				// does not throw on write errors.
				_out = new PrintWriter(_client.getOutputStream());
			} catch (IOException exception) {
				throw new RuntimeException(exception.getLocalizedMessage(), exception);
			}
		}

		/**
		 * Reads messages from the socket until the stream ends, then closes the socket.
		 */
		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(_client.getInputStream()));
				String line = in.readLine();
				while (line != null) {
					handleLine(line);
					line = in.readLine();
				}
			} catch (IOException ex) {
				// An IOException whose message is exactly "Stream closed" is treated as a normal
				// shutdown and not logged.
				if (STREAM_CLOSED.equals(ex.getMessage())) {
					// do nothing
				} else {
					LoggingUtils.printStackTrace(LOGGER, ex);
				}
			} finally {
				_isConnected = false;
				close();
			}
		}

		@Override
		public void transmit(String type, Object data) {
			transmit(type, data, SocketsIPC.createMessageID());
		}

		/**
		 * @param type The type of message.
		 * @param data The data related to the message.
		 * @param messageID Message id
		 */
		@Override
		public void transmit(String type, Object data, String messageID) {
			// Locking the writer keeps the three lines of one message together when several
			// threads send at once.
			synchronized (_out) {
				// The blank lines are ignored by the receiving side because they do not start with
				// "{".
				_out.println();
				_out.println(encodeMessage(type, data, messageID));
				_out.println();
				_out.flush();
			}
		}

		private void handleLine(String a_line) {
			// A message must fit on one line that starts with "{" and ends with "}" and be valid
			// JSON with a "notification" value. Any other text is dropped.
			if (isLineValid(a_line)) {

				Map<String, Object> notificationMap;
				try {
					notificationMap = _json
							.<Map<String, Object>>parse(a_line, Map.class)
							.getOrRethrow();
				} catch (RuntimeException exception) {
					LoggingUtils.printStackTrace(LOGGER, exception);
					return;
				}

				if (notificationMap != null && notificationMap.get(MESSAGE_TYPE) != null) {

					String type = notificationMap.get(MESSAGE_TYPE).toString();

					Object data = notificationMap.get(MESSAGE_BODY);

					// A missing or null messageID becomes "".
					String messageID = notificationMap.containsKey(MESSAGE_ID)
							&& notificationMap.get(MESSAGE_ID) != null ? notificationMap.get(MESSAGE_ID).toString() : "";

					onMessage(type, data, messageID);
				}
			}
		}

		public boolean isLineValid(String a_line) {
			return a_line.startsWith("{") && a_line.endsWith("}");
		}

		private String encodeMessage(String type, Object data, String messageID) {
			// The linked map keeps the keys in type, body, id order in the output.
			Map<String, Object> map = Maps.newLinkedHashMap();

			map.put(MESSAGE_TYPE, type);
			map.put(MESSAGE_BODY, data);
			map.put(MESSAGE_ID, messageID);

			return _json.stringify(map).getOrRethrow();
		}

		/** @see com.obmevan.ipc_plugin.IPC#close() */
		@Override
		public void close() {
			try {
				_client.close();
			} catch (IOException exception) {
				throw new RuntimeException("Failed to close IPC client socket", exception);
			}
		}
		
		public boolean isConnected() {
			return _isConnected;
		}
	}
	
	/**
	 * 64 characters from 62 symbols gives about 64 × 5.95 ≈ 381 bits, so IDs rarely repeat.
	 */
	private static String createMessageID() {
		StringBuilder builder = new StringBuilder();
		String allowedCharacters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
		Random rnd = new Random();

		for (int i = 0; i < 64; i++) {
			builder.append(allowedCharacters.charAt(rnd.nextInt(allowedCharacters.length())));
		}

		return builder.toString();
	}
}
