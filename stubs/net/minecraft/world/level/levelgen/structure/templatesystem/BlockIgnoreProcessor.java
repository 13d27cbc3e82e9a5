// Plain stand-in for the host's BlockIgnoreProcessor.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Leaves out the template's blocks of the given kinds. */
public class BlockIgnoreProcessor extends StructureProcessor {
	private final List<Block> ignored;

	public BlockIgnoreProcessor(List<Block> ignored) { this.ignored = List.copyOf(ignored); }

	public boolean keeps(BlockState state) { return !ignored.contains(state.getBlock()); }
}
