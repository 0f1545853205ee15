package com.renribex.integrator.channel.platform.adapter;

/** Stand-in for the channel platform's per-channel listener task, run on its own thread. */
public interface ConnectExecutor extends Runnable {
}
