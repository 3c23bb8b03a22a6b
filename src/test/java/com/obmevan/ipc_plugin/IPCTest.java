/*
 * Passes JSON lines straight to handleLine to check which registered handlers get each message.
 */
package com.obmevan.ipc_plugin;

import com.obmevan.ipc_plugin.impl.StdInOutIPC;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IPCTest {
	private static String message(String a_type) {
		return "{\"notification\":\"" + a_type + "\",\"body\":1,\"messageID\":\"m\"}";
	}

	@Test
	void typedRegistrationDeliversOnlyItsTypesWithExactCase() {
		StdInOutIPC ipc = new StdInOutIPC(false);
		List<String> types = new ArrayList<>();
		ipc.register((a_type, a_data, a_messageID) -> types.add(a_type), "a", "b");

		// "A" differs from "a" only in case, and "c" was never registered, so only "a" and "b"
		// arrive.
		for (String type : List.of("a", "A", "b", "c")) {
			ipc.handleLine(message(type));
		}

		assertEquals(List.of("a", "b"), types);
	}

	@Test
	void refusesNullAndDuplicateHandlersAndClearDropsAll() {
		StdInOutIPC ipc = new StdInOutIPC(false);
		List<String> types = new ArrayList<>();
		IPC.Handler handler = (a_type, a_data, a_messageID) -> types.add(a_type);
		ipc.register(handler);
		ipc.register(handler);
		ipc.register((IPC.Handler) null);
		ipc.register("x", null);

		// The repeated registration of the same handler and the two null registrations add
		// nothing, so one message gives one entry.
		ipc.handleLine(message("x"));
		assertEquals(List.of("x"), types);

		ipc.clear();
		ipc.handleLine(message("y"));
		assertEquals(List.of("x"), types);
	}
}
