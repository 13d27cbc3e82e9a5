// Plain stand-in for the host's DataComponents.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
	public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data", CustomData.CODEC);
	/** Saved as its plain text. */
	public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name",
		Codec.STRING.xmap(Component::literal, Component::getString));

	private DataComponents() {}
}
