// Plain stand-in for the host's EntityTypes.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class EntityTypes {
	public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = Registry.register(BuiltInRegistries.ENTITY_TYPE,
		Identifier.withDefaultNamespace("block_display"), EntityType.Builder.of(Display.BlockDisplay::new, MobCategory.MISC).sized(0f, 0f).build(null));
	/** Players are made by the server at login, never by their type. */
	public static final EntityType<ServerPlayer> PLAYER =
		EntityType.Builder.<ServerPlayer>of((type, level) -> null, MobCategory.MISC).sized(0.6f, 1.8f).build(null);

	private EntityTypes() {}
}
