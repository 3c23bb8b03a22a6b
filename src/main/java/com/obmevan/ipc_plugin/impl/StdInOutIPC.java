package com.obmevan.ipc_plugin.impl;

import com.obmevan.ipc_plugin.IPC;
import com.obmevan.ipc_plugin.VariableRecipientIPC;
import com.obmevan.share.utils.data_structures.Cached;
import com.obmevan.share.utils.io.LoggingUtils;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.os.OSSystemState;
import com.google.common.base.Joiner;
import com.google.common.base.Supplier;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Enables communication with the Cattura application UI process through
 * STDIN & STDOUT. It can also accept an input stream as a means to read
 * messages from other processes.
 * 
 * 
 * The stream must serialize all calls to the {@link System#out} stream because other that we do,
 * logging will use it also. This can cause strange out of order behavior if we do not serialize it.
 *  
 */
public class StdInOutIPC extends VariableRecipientIPC<Process> {
	/**
	 * Same key names as SocketsIPC, so both channels share one message format.
	 */
	private static final String MESSAGE_TYPE = "notification";
	private static final String MESSAGE_ID = "messageID";
	private static final String MESSAGE_BODY = "body";
	private static final Logger LOGGER = Logger.getLogger(StdInOutIPC.class.getSimpleName());
	// Whether lines that are not messages are echoed to STDOUT.
	private static boolean _printOrdinaryText = false;
	/**
	 * Non-daemon reader threads. While one is blocked on stdin or a process stream, the JVM does
	 * not exit by itself. The pool is shared by all instances.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(
			new ThreadFactoryBuilder()
				.setDaemon(false)
				.setNameFormat("StdInOutIPC reader thread %d")
				.build());
	/**
	 * trace writes to the log file only when this is true.
	 */
	private boolean _debug = false;

	/**
	 * The PID in the file name keeps the logs of concurrent processes apart.
	 */
	private Cached<PrintStream> _debugOut = Cached.Default.make(new Supplier<PrintStream>() {
		@Override
		public PrintStream get() {
			try {
				return new PrintStream(
						new FileOutputStream(
							new File("ipc-" + OSSystemState.getPID() + ".log")));
			} catch (FileNotFoundException exception) {
				throw new RuntimeException(exception);
			}
		}
	});
	/** Weakly keyed by process, so an entry goes once its Process is no longer referenced. */
	private LoadingCache<Process, PrintStream> _printStreamsForProcesses = CacheBuilder
			.newBuilder()
			.weakKeys()
			.build(new CacheLoader<Process, PrintStream>() {
				@Override
				public PrintStream load(Process a_process) throws Exception {
					// Autoflush sends each println to the child process at once. One stream is
					// created per Process and kept while the Process is referenced.
					return new PrintStream(a_process.getOutputStream(), true);
				}
			});
	private JSON _json = new JSON.Default();
	
	

	/**
	 * Enables handling of messages from STDIN
	 */
	public StdInOutIPC() {
		// Listening is on by default, reading from System.in.
		this(true);
	}

	/**
	 * Allows the processor to be disabled or enabled
	 * @param listenForCommands listenForCommands
	 */
	public StdInOutIPC(boolean listenForCommands) {
		this(listenForCommands, false);
	}

	public StdInOutIPC(boolean listenForCommands, boolean printOrdinaryText) {
		// The flag is static, so this assignment applies to every instance.
		_printOrdinaryText = printOrdinaryText;
		if (listenForCommands) {
			// The reader runs on the pool so the constructor returns immediately.
			EXECUTOR.execute(new InputStreamMessageDecoder(System.in));
		}
	}
	
	/**
	 * Registers these handlers.
	 * @param handlers Array of handlers to attach
	 */
	public StdInOutIPC(Handler ... handlers) {
		this(true, false, handlers);
	}

	/**
	 * Enables handling of messages from STDIN
	 * @param listenForCommands if commands should be listened to
	 * @param handlers Array of handlers to attach
	 */
	public StdInOutIPC(boolean listenForCommands, Handler ... handlers) {
		this(listenForCommands, false, handlers);
	}

	
	/**
	 * Enables handling of messages from STDIN
	 * @param listenForCommands if commands should be listened to
	 * @param printOrdinaryText if text should be printed
	 * @param handlers Array of handlers to attach
	 */
	public StdInOutIPC(boolean listenForCommands, boolean printOrdinaryText, Handler ... handlers) {
		// The stdin reader is already running when these handlers are added, so a message read
		// before registration does not reach them.
		this(listenForCommands, printOrdinaryText);
		for (Handler h : handlers) {
			register(h);
		}
	}

	@Override
	public void transmit(String a_type, Object a_data) {
		transmit(a_type, a_data, createMessageID());
	}

	/** @see com.obmevan.ipc_plugin.IPC#transmit(String, Object, String) */
	@Override
	public void transmit(String a_type, Object a_data, String a_messageID) {
		// Notify the UI process that the event has occurred.
		synchronized(System.out) {
			// The blank lines set the JSON apart from other output on stdout. The reader accepts
			// only whole lines starting with "{" and ending with "}".
			System.out.println();
			System.out.println(encodeMessage(a_type, a_data, a_messageID));
			// encodeMessage runs a second time for the trace, so the data is serialized twice per
			// send.
			trace("TRANSMIT: ", encodeMessage(a_type, a_data, a_messageID));
			System.out.println();
			System.out.flush();
		}
	}

	/** @see com.obmevan.ipc_plugin.VariableRecipientIPC#transmit(java.lang.String, java.lang.Object, java.lang.Object) */
	@Override
	public void transmit(String a_type, Object a_data, Process a_process) {
		transmit(a_type, a_data, createMessageID(), a_process);
	}

	/** @see com.obmevan.ipc_plugin.VariableRecipientIPC#transmit(java.lang.String, java.lang.Object, java.lang.String, java.lang.Object) */
	@Override
	public void transmit(String a_type, Object a_data, String a_messageID, Process a_process) {
		// Checked here because the cache would reject a null key anyway, with a less clear error.
		if (a_process == null) {
			throw new IllegalArgumentException("process is null!");
		}
		
		try {
			// The first send to a process creates its stream. ExecutionException means that
			// creation failed.
			PrintStream out = _printStreamsForProcesses.get(a_process);

			// Notify the UI process that the event has occurred.
			synchronized(out) {
				out.println();
				out.println(encodeMessage(a_type, a_data, a_messageID));
				trace("TRANSMIT: ", encodeMessage(a_type, a_data, a_messageID));
				out.println();
				out.flush();
			}
		} catch (ExecutionException exception) {
			throw new RuntimeException("Failed to send message to process: " + exception.getLocalizedMessage(), exception);
		}
	}
	
	/**
	 * Reads messages from the process's output. Lines that are not messages are not handled, but
	 * printed out if printing of ordinary text is enabled.
	 * 
	 * @param a_process a_process
	 */
	public void readMessagesFrom (Process a_process) {
		// Each call starts a separate reader task that reads until the process's output closes.
		EXECUTOR.execute(new InputStreamMessageDecoder(a_process.getInputStream()));
	}
	
	public boolean isLineValid(String a_line) {
		return a_line.startsWith("{") && a_line.endsWith("}");
	}
	
	public void handleLine(String a_line) {
		if (isLineValid(a_line)) {
			
			trace("HANDLE: ", a_line);
			Map<String, Object> notificationMap;
			try {
				notificationMap = 
					_json.<Map<String, Object>>parse(a_line, Map.class)
						.getOrRethrow();
			} catch (RuntimeException exception) {
				// A line that is not valid JSON is dropped.
				LoggingUtils.printStackTrace(LOGGER, exception);
				return;
			}

			if (notificationMap != null && notificationMap.get(MESSAGE_TYPE) != null){

				String type = notificationMap.get(MESSAGE_TYPE).toString();

				Object data = notificationMap.get(MESSAGE_BODY);
				
				// A missing or null messageID becomes "".
				String messageID = notificationMap.containsKey(MESSAGE_ID) && notificationMap.get(MESSAGE_ID) != null ? notificationMap.get(MESSAGE_ID).toString() : "";

				onMessage(type, data, messageID);
			}
		} else if (_printOrdinaryText){
			// Text that is not a message is echoed only when ordinary text printing is enabled.
			System.out.println(a_line);
		}
	}
	
	private String encodeMessage(String type, Object data, String a_messageID) {
		Map<String, Object> map = Maps.newLinkedHashMap();
		
		map.put(MESSAGE_TYPE, type);
		map.put(MESSAGE_BODY, data);
		map.put(MESSAGE_ID, a_messageID);
		
		return _json.stringify(map).getOrRethrow();
	}

	/**
	 * Same alphabet and length as the SocketsIPC IDs.
	 */
	private static String createMessageID() {
		StringBuilder sb = new StringBuilder();
		String allowedCharacters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
		Random rnd = new Random();
		
	    for (int i = 0; i < 64; i++) {
	    	sb.append(allowedCharacters.charAt(rnd.nextInt(allowedCharacters.length())));
	    }
		
		return sb.toString();
	}
	
	private void trace(Object...objects) {
		// Lines end in "\r\n" whatever the platform.
		if (_debug) {
			_debugOut.get()
				.append(Joiner.on(" ").join(objects))
				.append("\r\n");
		}
	}

	/**
	 * To prevent locking up the application, we instantiate the stream reader in a new
	 * thread and just continously read lines from the stream.
	 */
	private class InputStreamMessageDecoder implements Runnable {
		private InputStream _in;
		private static final String STREAM_CLOSED = "Stream closed";

		public InputStreamMessageDecoder(InputStream a_in) {
			_in = a_in;
		}
		
		/**
		 * Reads lines from the stream until it ends and handles each of them.
		 */
		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(_in));
				String line = in.readLine();
				while(line != null){
					handleLine(line);
					line = in.readLine();
				}
			} catch (IOException ex) {
				// "Stream closed" is taken as a normal end of input and not logged.
				if (STREAM_CLOSED.equals(ex.getMessage())) {
					// do nothing
				} else {
					LoggingUtils.printStackTrace(LOGGER, ex);
				}
			}
		}
	}
}
