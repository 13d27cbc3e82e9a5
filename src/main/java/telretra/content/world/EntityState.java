package telretra.content.world;

import telretra.content.ContentId;

/** An entity as the runtime sees it: its id, type, cell and facing. */
public record EntityState(long id, ContentId type, BlockPos position, Direction facing) {

    /** This entity standing at {@code position}. */
    public EntityState at(BlockPos position) {
        // Id, type and facing are kept; only the cell differs in the copy.
        return new EntityState(id, type, position, facing);
    }
}
