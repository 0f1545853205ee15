package com.renribex.integrator.channel.platform.exception;

/**
 * Stand-in for the channel platform's exception handler component type. The dispatchers look it
 * up by name and keep it; they call none of its members.
 */
public interface ExceptionHandler {
}
