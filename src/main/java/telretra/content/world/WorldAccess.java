package telretra.content.world;

/** The blocks of a world. */
public interface WorldAccess {

    /** Where blocks may be written. */
    Region bounds();

    /**
     * Reads take no actor, so no permission applies to them.
     */
    BlockState blockAt(BlockPos pos);

    /** A raw write, with no actor's permissions; whether it happened. */
    boolean setBlock(BlockPos pos, BlockState state);

    /** A write made by {@code actor}, held to what that actor may change; whether it happened. */
    boolean setBlock(long actor, BlockPos pos, BlockState state);
}
