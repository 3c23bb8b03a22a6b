package com.obmevan.ipc_plugin;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Enables handlers to be defined in objects using annotations.
 */
public class AnnotatedHandler implements IPC.Handler {
	private Object _target;
	private Multimap<String, Method> _handlers = LinkedHashMultimap.create();
	
	private AnnotatedHandler(Object target) {
		_target = target;
		// getMethods returns only public methods, inherited ones included, so a non-public
		// @Handles method is never registered.
		for (Method method : target.getClass().getMethods()) {
			Handles annotation = method.getAnnotation(Handles.class);
			
			if (annotation != null) {
				_handlers.put(annotation.value(), method);
			}
		}
	}

	public static AnnotatedHandler forTarget(Object a_target) {
		return new AnnotatedHandler(a_target);
	}
	
	@Override
	/**
	 * @param a_type The type of message.
	 * @param a_data The data related to the message.
	 * @param a_messageID Message id
	 */
	public void onMessage(final String a_type, final Object a_data, final String a_messageID) {
		// For each of the handlers registered for this annotated handler...
		for (Map.Entry<String, Method> entry : _handlers.entries()) {

			// Check to see if the handler matches the message type received.
	        if (entry.getKey().equalsIgnoreCase(a_type)) {
	        	// The type is matched without regard to case, so "Ping" and "ping" reach the same
	        	// methods.
	        	try {
	        		Method method = entry.getValue();
	        	        		
	        		// The handler type matches, now call the method.
	        		if (method.getParameterTypes().length == 2) {
	        			// The argument count picks what is passed: data and messageID for two
	        			// parameters, data alone for one, and nothing for any other count.
	        			// Parameter types are not checked, so a mismatch surfaces as
	        			// IllegalArgumentException from invoke.
	        			method.invoke(_target, a_data, a_messageID);
	        		} else if (method.getParameterTypes().length == 1) {
	        			method.invoke(_target, a_data);
	        		} else {
	        			method.invoke(_target);
	        		}
	        	} catch (IllegalAccessException e) {
	        		// The exception has been intercepted here and rethrown as RuntimeException as if we can't access
	        		// the method then there is nothing we can do about it anyway!
	        		throw new RuntimeException(e);
	        	} catch (InvocationTargetException e) {
	        		// The handler's own exception is the cause of e, so callers see
	        		// RuntimeException wrapping InvocationTargetException wrapping the original.
	        		throw new RuntimeException(e);
				}
	        }
	    }
	}

    /**
     * Use this to annotate any method with the type of handler your method should receive.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Handles {
		/**
		 * The message type this method receives, compared case-insensitively.
		 */
		String value();
	}
}
