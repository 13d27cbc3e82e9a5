package telretra.content.world;

import java.util.List;
import java.util.Optional;

import telretra.content.ContentId;

/** The automaton entities of a world. Each method that changes one says whether it happened. */
public interface EntityAccess {

    List<EntityState> entities();

    Optional<EntityState> entity(long id);

    /**
     * Returns the state of the entity just spawned.
     */
    EntityState spawn(ContentId type, BlockPos position, Direction facing);

    boolean remove(long id);

    /**
     * False when the move did not happen, in keeping with every change saying whether it happened.
     */
    boolean moveEntity(long id, BlockPos destination);

    boolean turnEntity(long id, Direction facing);
}
