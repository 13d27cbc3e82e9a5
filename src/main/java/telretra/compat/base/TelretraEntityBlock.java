package telretra.compat.base;

import java.util.function.Function;

import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A {@link TelretraBlock} with a block entity; subclasses make it in {@code newBlockEntity}.
 */
public abstract class TelretraEntityBlock extends TelretraBlock implements EntityBlock {
    /**
     * factory is handed on to TelretraBlock unchanged; this class adds nothing but the EntityBlock
     * type.
     */
    protected <B extends TelretraEntityBlock> TelretraEntityBlock(BlockBehaviour.Properties properties,
                                                                  Function<BlockBehaviour.Properties, B> factory) {
        super(properties, factory);
    }
}
