package telretra.content.runtime;

import java.util.List;

import telretra.content.world.EntityState;
import telretra.content.world.NetworkChannel;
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
     * hardware's sensor radius, the entity's own inventory and the container in front of it.
     */
    WorldSnapshot snapshot();

    /**
     * The radio messages waiting for the entity, oldest first: taken from the network at the
     * slice's first call, the same list at later calls.
     */
    List<NetworkChannel.NetworkMessage> received();
}
