package telretra.common.mission;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import telretra.common.automaton.LevelAutomata;
import telretra.content.quest.QuestCheck;
import telretra.content.runtime.TickReport;
import telretra.content.world.Region;

/**
 * Keeps the crops and farmland of an arena area as captured or as last written by the
 * automaton: a cell that drifts from its expected state is set back, and the items lying
 * at it are removed.
 */
final class StaticCrops {
	/**
	 * Insertion order keeps reconcile's block writes in a stable order across ticks.
	 */
	private final Map<BlockPos, BlockState> expected = new LinkedHashMap<>();

	/** Starts tracking with the crops and farmland standing in {@code area} right now. */
	void capture(ServerLevel level, Region area) {
		expected.clear();
		for (BlockPos pos : BlockPos.betweenClosed(area.min().x(), area.min().y(), area.min().z(), area.max().x(), area.max().y(), area.max().z())) {
			BlockState state = level.getBlockState(pos);
			if (held(state)) {
				// immutable() is needed because betweenClosed reuses one mutable position for
				// every step.
				expected.put(pos.immutable(), state);
			}
		}
	}

	/** Updates the expectations from the commands applied in the last automaton tick. */
	void recordWrites(ServerLevel level, Region area) {
		List<TickReport.AppliedCommand> applied = LevelAutomata.existing(level)
			.flatMap(LevelAutomata::lastReport).map(TickReport::commands).orElse(List.of());
		for (TickReport.AppliedCommand command : applied) {
			// only commands that succeeded changed a cell
			telretra.content.world.BlockPos written = command.succeeded() ? QuestCheck.changedBy(command.command()) : null;
			if (written == null || !area.contains(written)) {
				continue;
			}
			BlockPos pos = new BlockPos(written.x(), written.y(), written.z());
			BlockState state = level.getBlockState(pos);
			if (held(state)) {
				expected.put(pos, state);
			} else {
				expected.remove(pos);
			}
		}
	}

	/** Sets drifted cells back to their expected state, discarding the items at the cell. */
	void reconcile(ServerLevel level) {
		expected.forEach((pos, state) -> {
			if (level.getBlockState(pos).equals(state)) {
				return;
			}
			// Items at the cell are removed before the reset, so drops from trampling or harvest
			// do not pile up.
			level.getEntitiesOfClass(ItemEntity.class, new AABB(pos)).forEach(Entity::discard);
			// Written without neighbour updates, so resetting a crop does not trigger updates in
			// neighbouring blocks.
			level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		});
	}

	/** Crops and farmland are held, everything else is not. */
	private static boolean held(BlockState state) {
		return state.getBlock() instanceof CropBlock || state.is(Blocks.FARMLAND);
	}
}
