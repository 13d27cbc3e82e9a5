// Plain stand-in for the loader's FMLClientSetupEvent.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
	/** Runs {@code work} on the main thread: here, at once. */
	public void enqueueWork(Runnable work) { work.run(); }
}
