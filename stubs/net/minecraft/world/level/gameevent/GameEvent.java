// Plain stand-in for the host's GameEvent.
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Something that happened in the world, for listeners such as sensors; the stand-in has none. */
public record GameEvent(String name) {
	public static final GameEvent BLOCK_DESTROY = new GameEvent("block_destroy");
	public static final GameEvent BLOCK_PLACE = new GameEvent("block_place");

	/** Who caused it and the block state involved. */
	public record Context(@Nullable Entity sourceEntity, @Nullable BlockState affectedState) {}
}
