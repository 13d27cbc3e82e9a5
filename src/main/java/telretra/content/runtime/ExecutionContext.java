package telretra.content.runtime;

import telretra.content.world.EntityState;
import telretra.content.world.WorldCommand;
import telretra.content.world.WorldSnapshot;

/** What an {@link ExecutionUnit} sees during one slice. */
public interface ExecutionContext {

    /** The automaton's entity as the slice began. */
    EntityState self();

    /** Queues a command that does not block; the scheduler applies it after the slice, this tick. */
    void emit(WorldCommand command);

    /**
     * The world around the entity as the slice began: the blocks and entities within the
     * hardware's sensor radius, and the entity's own inventory.
     */
    WorldSnapshot snapshot();
}
