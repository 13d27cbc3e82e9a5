// Plain stand-in for the host's StructureProcessor.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.state.BlockState;

/** Filters the blocks a template places. */
public abstract class StructureProcessor {
	/** Whether {@code state} is placed. */
	public abstract boolean keeps(BlockState state);
}
