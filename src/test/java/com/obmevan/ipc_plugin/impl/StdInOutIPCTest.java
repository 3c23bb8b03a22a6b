/*
 * Tests StdInOutIPC against real streams. A cat child process echoes back whatever is written to
 * it, and standard output is swapped for a buffer to capture what transmit prints.
 */
package com.obmevan.ipc_plugin.impl;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StdInOutIPCTest {
	@Test
	void messagesToAChildProcessComeBackThroughItsOutput() throws Exception {
		StdInOutIPC ipc = new StdInOutIPC(false);
		BlockingQueue<List<Object>> received = new LinkedBlockingQueue<>();
		ipc.register((a_type, a_data, a_messageID) -> received.add(List.of(a_type, a_data, a_messageID)));
		Process cat = new ProcessBuilder("cat").start();
		try {
			ipc.readMessagesFrom(cat);
			OutputStream raw = cat.getOutputStream();
			// Of these lines only the last is delivered. Plain text, a line with no notification,
			// bad JSON and a null notification are all skipped, and the message lacking a
			// messageID arrives with an empty one.
			raw.write("not a message\n{\"body\":1}\n{not json}\n{\"notification\":null}\n{\"notification\":\"bare\",\"body\":2}\n".getBytes(StandardCharsets.UTF_8));
			raw.flush();
			// The message is written to cat's input and echoed back, so it arrives second with its
			// map body and id unchanged.
			ipc.transmit("t", Map.of("k", 1), "id1", cat);

			assertEquals(List.of("bare", 2, ""), received.poll(10, TimeUnit.SECONDS));
			assertEquals(List.of("t", Map.of("k", 1), "id1"), received.poll(10, TimeUnit.SECONDS));
		} finally {
			cat.destroy();
		}
	}

	@Test
	void transmitWritesTheMessageBetweenBlankLinesOnStandardOutput() {
		StdInOutIPC ipc = new StdInOutIPC(false);
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			ipc.transmit("t", "d");
		} finally {
			System.setOut(out);
		}

		// Platform line separators are turned into "\n" so the pattern holds on any system.
		String text = bytes.toString().replace(System.lineSeparator(), "\n");
		assertTrue(text.matches("\n\\{\"notification\":\"t\",\"body\":\"d\",\"messageID\":\"[a-zA-Z0-9]{64}\"}\n\n"), text);
		// Transmitting to a null process is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ipc.transmit("t", "d", (Process) null));
	}
}
