package telretra.compat.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Makes a block entity, typically {@code YourBlockEntity::new}. */
@FunctionalInterface
public interface BlockEntityFactory<T extends BlockEntity> {
    /**
     * pos and state are those of the block the new entity belongs to.
     */
    T create(BlockPos pos, BlockState state);
}
