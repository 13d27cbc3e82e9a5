// Plain stand-in for the host's CropBlock.
package net.minecraft.world.level.block;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A crop with the game's age, from 0 (planted) to 7 (ripe), growing at the level's random ticks. */
public class CropBlock extends Block {
	public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 7);

	public CropBlock(Properties properties) { super(properties); }

	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }

	/** One age older, until ripe. */
	public void randomTick(BlockState state, ServerLevel level, BlockPos pos, Random random) {
		int age = state.getValue(AGE);
		// Always grows here; the game first checks light and chance.
		if (age < 7) level.setBlock(pos, state.setValue(AGE, age + 1), UPDATE_CLIENTS);
	}
}
