// Plain stand-in for the loader's RegisterKeyMappingsEvent.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

/** Mappings take presses from their creation in the stand-in, so registering them only takes the call. */
public class RegisterKeyMappingsEvent extends Event {
	public void registerCategory(KeyMapping.Category category) {}

	public void register(KeyMapping mapping) {}
}
