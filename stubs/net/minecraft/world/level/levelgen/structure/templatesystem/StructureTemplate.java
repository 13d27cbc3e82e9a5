// Plain stand-in for the host's StructureTemplate.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Blocks at positions relative to the template's corner; entities are not kept. */
public final class StructureTemplate {
	private final Map<BlockPos, BlockState> blocks;

	public StructureTemplate(Map<BlockPos, BlockState> blocks) { this.blocks = Map.copyOf(blocks); }

	/** Sets each kept block at {@code pos} plus its offset; rotation about {@code pivot} is not done. */
	public boolean placeInWorld(ServerLevel level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
								RandomSource random, int flags) {
		blocks.forEach((offset, state) -> {
			if (settings.getProcessors().stream().allMatch(p -> p.keeps(state)))
				level.setBlock(pos.offset(offset.getX(), offset.getY(), offset.getZ()), state, flags);
		});
		// Always true here; the game returns false for a template with no blocks.
		return true;
	}
}
