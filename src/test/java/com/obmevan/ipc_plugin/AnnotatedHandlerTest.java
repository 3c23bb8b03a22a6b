/*
 * Checks that a handler built from an annotated target object sends each message type to its
 * marked method, matching the type without regard to case. It also checks that each method gets
 * only as many of the data and messageID arguments as it declares.
 */
package com.obmevan.ipc_plugin;

import com.obmevan.ipc_plugin.AnnotatedHandler.Handles;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AnnotatedHandlerTest {
	public static class Target {
		final List<String> _calls = new ArrayList<>();

		@Handles("two")
		public void two(Object a_data, String a_messageID) {
			_calls.add("two " + a_data + " " + a_messageID);
		}

		@Handles("One")
		public void one(Object a_data) {
			_calls.add("one " + a_data);
		}

		@Handles("none")
		public void none() {
			_calls.add("none");
		}

		@Handles("fail")
		public void fail() {
			throw new IllegalStateException("failed");
		}
	}

	@Test
	void passesArgumentsByParameterCountAndMatchesTypeWithoutCase() {
		Target target = new Target();
		AnnotatedHandler handler = AnnotatedHandler.forTarget(target);

		// "TWO" reaches the method marked "two", and "None" reaches "none". "other" matches no
		// mark and adds nothing, so the list holds three entries.
		handler.onMessage("TWO", "d", "id");
		handler.onMessage("one", "d", "id");
		handler.onMessage("None", "d", "id");
		handler.onMessage("other", "d", "id");

		assertEquals(List.of("two d id", "one d", "none"), target._calls);
	}

	@Test
	void handlerExceptionSurfacesAsRuntimeException() {
		AnnotatedHandler handler = AnnotatedHandler.forTarget(new Target());

		RuntimeException e = assertThrows(RuntimeException.class, () -> handler.onMessage("fail", null, ""));
		// The test expects the target's own exception two causes below the one thrown.
		assertEquals("failed", e.getCause().getCause().getMessage());
	}
}
