// Plain stand-in for the host's LevelChunk.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** One column's blocks that are not air, and its block entities. */
public final class LevelChunk {
	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

	public Map<BlockPos, BlockState> blocks() { return blocks; }

	public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
}
