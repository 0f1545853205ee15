package com.dc.concurrent;

/** Stand-in for the platform's task executor. */
public interface Executor {

	void execute(Runnable task) throws InterruptedException;
}
