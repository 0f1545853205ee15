package com.renribex.integrator.channel.platform.config;

/** Stand-in for the channel platform's configuration item type held in a ConfigContainer. */
public interface Config {
}
