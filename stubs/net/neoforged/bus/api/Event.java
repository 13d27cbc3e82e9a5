// Plain stand-in for the loader's Event.
package net.neoforged.bus.api;

/** Something posted on a bus to its listeners. */
public abstract class Event {}
