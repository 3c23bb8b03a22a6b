/*
 * Before each test, an IPCServer starts on a free loopback port, and after each test it is closed.
 * Every message its handler gets is collected in a queue. The tests connect clients, send messages
 * both ways, and check sending to one socket, broadcasting to all clients, skipping bad lines,
 * closing, and matching a reply by messageID. Each wait is bounded, mostly at five seconds, so a
 * lost message fails the test instead of hanging it.
 */
package com.obmevan.ipc_plugin.impl;

import com.obmevan.ipc_plugin.impl.SocketsIPC.IPCClient;
import com.obmevan.ipc_plugin.impl.SocketsIPC.IPCServer;
import com.obmevan.ipc_plugin.impl.SocketsIPC.IPCServer.IPCClientMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SocketsIPCTest {
	/**
	 * The server handler gets each message's data as an IPCClientMessage, which carries the type,
	 * body, id and sending client. The queue lets the test thread block until one arrives.
	 */
	private final BlockingQueue<IPCClientMessage> _serverReceived = new LinkedBlockingQueue<>();
	private int _port;
	private IPCServer _server;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system choose a free port. The socket is bound before the server takes
		// it, so _port is known for clients.
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		_port = socket.getLocalPort();
		_server = SocketsIPC.createServer(socket, (a_type, a_data, a_messageID) -> _serverReceived.add((IPCClientMessage) a_data));
	}

	@AfterEach
	void closeServer() {
		_server.close();
	}

	/** Connects a client whose messages go to the queue, and waits until the server has accepted it. */
	private IPCClient connect(BlockingQueue<List<String>> a_received) throws Exception {
		// The next acceptance is requested before the client connects and then waited on, so the
		// server has this client when connect returns.
		var next = _server.next();
		IPCClient client = SocketsIPC.createClient(_port, (a_type, a_data, a_messageID) -> a_received.add(List.of(a_type, String.valueOf(a_data), a_messageID)));
		assertNotNull(next.get(5, TimeUnit.SECONDS));
		return client;
	}

	private static void waitUntil(BooleanSupplier a_condition) throws InterruptedException {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		// The condition is polled every 10 ms, and the final assert fails if it is still false
		// after five seconds.
		while (!a_condition.getAsBoolean() && System.nanoTime() < deadline) {
			Thread.sleep(10);
		}
		assertTrue(a_condition.getAsBoolean());
	}

	@Test
	void clientMessageReachesServerWhichAnswersAndClosesThatClient() throws Exception {
		BlockingQueue<List<String>> received = new LinkedBlockingQueue<>();
		IPCClient client = connect(received);

		client.transmit("question", "x", "id1");
		IPCClientMessage message = _serverReceived.poll(5, TimeUnit.SECONDS);
		assertEquals(List.of("question", "x", "id1"), List.of(message.getType(), message.getBody(), message.getId()));

		message.getClient().transmit("answer", "y", message.getId());
		assertEquals(List.of("answer", "y", "id1"), received.poll(5, TimeUnit.SECONDS));

		assertTrue(client.isConnected());
		message.getClient().close();
		// The client sees the server side close only after some delay, so the test polls
		// isConnected.
		waitUntil(() -> !client.isConnected());
	}

	@Test
	void badLinesAreSkippedAndTheServerClosesASocketWhoseClientStopsSending() throws Exception {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), _port)) {
			// Three lines are sent over a raw socket: bad JSON, a null notification and a valid
			// message. The first message queued must be "q", so the first two lines were skipped.
			socket.getOutputStream().write("{not json}\n{\"notification\":null}\n{\"notification\":\"q\"}\n".getBytes(StandardCharsets.UTF_8));
			assertEquals("q", _serverReceived.poll(5, TimeUnit.SECONDS).getType());

			// Ending the output stream should make the server close its side, which the read
			// reports as -1 within the timeout.
			socket.shutdownOutput();
			socket.setSoTimeout(5000);
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	void transmitToASocketReachesOnlyThatPeer() throws Exception {
		BlockingQueue<List<String>> connected = new LinkedBlockingQueue<>();
		connect(connected);
		BlockingQueue<List<String>> peerReceived = new LinkedBlockingQueue<>();
		try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
				Socket socket = new Socket(InetAddress.getLoopbackAddress(), peer.getLocalPort())) {
			// The accepted end of a separate socket pair is wrapped as a client. The server's
			// transmit to the other end must reach only that wrapper, and the connected client's
			// queue must stay empty for 200 ms.
			SocketsIPC.createClient(peer.accept(), (a_type, a_data, a_messageID) -> peerReceived.add(List.of(a_type, String.valueOf(a_data))));

			_server.transmit("t", "d", socket);

			assertEquals(List.of("t", "d"), peerReceived.poll(5, TimeUnit.SECONDS));
			assertNull(connected.poll(200, TimeUnit.MILLISECONDS));
		}
	}

	@Test
	void broadcastReachesEveryClientWithAGeneratedMessageID() throws Exception {
		BlockingQueue<List<String>> first = new LinkedBlockingQueue<>();
		BlockingQueue<List<String>> second = new LinkedBlockingQueue<>();
		connect(first);
		connect(second);

		// No messageID is given, so each client must receive a generated one of 64 letters and
		// digits.
		_server.transmit("tick", 1);

		for (BlockingQueue<List<String>> received : List.of(first, second)) {
			List<String> message = received.poll(5, TimeUnit.SECONDS);
			assertEquals(List.of("tick", "1"), message.subList(0, 2));
			assertTrue(message.get(2).matches("[a-zA-Z0-9]{64}"), message.get(2));
		}
	}

	@Test
	void closeEndsTheAcceptThreadAndDisconnectsClients() throws Exception {
		IPCClient client = connect(new LinkedBlockingQueue<>());
		// The accept thread is found by its name, which includes the port, so that the test can
		// join it after close.
		Thread acceptThread = Thread.getAllStackTraces().keySet().stream()
				.filter(a_thread -> a_thread.getName().equals("IPC Server [" + _port + "]"))
				.findFirst().orElseThrow();

		_server.close();

		acceptThread.join(5000);
		assertFalse(acceptThread.isAlive());
		waitUntil(() -> !client.isConnected());
	}

	@Test
	void responseFutureCompletesWithTheReplyCarryingTheSameMessageID() throws Exception {
		_server.register((a_type, a_data, a_messageID) -> {
			IPCClientMessage message = (IPCClientMessage) a_data;
			// The reply with a different id comes first. The future must skip it and complete with
			// the body of the reply that carries the request's messageID.
			message.getClient().transmit("other", "not this", "another id");
			message.getClient().transmit("answer", "re:" + message.getBody(), a_messageID);
		}, "question");
		IPCWithResponses ipc = new IPCWithResponses(connect(new LinkedBlockingQueue<>()));

		assertEquals("re:x", ipc.transmitGetResponse("question", "x").get(5, TimeUnit.SECONDS));
	}
}
