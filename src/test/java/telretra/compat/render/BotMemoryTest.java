/*
 * Checks BotMemory, a value rebuilt each time a bot is seen from the previous memory, the tick,
 * the visual state, a cheer flag and a walk flag. The memory then answers, at a later tick, how
 * far the walk has eased in or out and how many ticks have passed since the cheer began or the
 * visual state last changed.
 */
package telretra.compat.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import telretra.common.automaton.VisualState;

class BotMemoryTest {

    @Test
    void walkEasesInAndOut() {
        // A null previous memory is a first sighting.
        var memory = BotMemory.next(null, 0, VisualState.RUNNING, false, true);
        assertEquals(0, memory.walk(0));
        // Half the ramp gives half the walk, so the easing is linear here.
        assertEquals(0.5f, memory.walk(BotMemory.WALK_RAMP_TICKS / 2));
        memory = BotMemory.next(memory, 10, VisualState.RUNNING, false, true);
        // Walking since tick 0, the ramp is complete by tick 10.
        assertEquals(1, memory.walk(10));
        // Stopping eases out from where the walk stood.
        memory = BotMemory.next(memory, 11, VisualState.RUNNING, false, false);
        // The walk stopped at tick 11, so at tick 12 one ramp tick has been taken off the full
        // walk.
        assertEquals(1 - 1 / BotMemory.WALK_RAMP_TICKS, memory.walk(12));
        assertEquals(0, memory.walk(30));
    }

    @Test
    void edgesAreTimedFromWhenTheyWereSeen() {
        // A bot first seen cheering shows no cheer and no change.
        var memory = BotMemory.next(null, 5, VisualState.IDLE, true, false);
        // Float.MAX_VALUE means the event was never seen.
        assertEquals(Float.MAX_VALUE, memory.sinceCheer(6));
        assertEquals(Float.MAX_VALUE, memory.sinceChange(6));

        memory = BotMemory.next(memory, 7, VisualState.IDLE, false, false);
        memory = BotMemory.next(memory, 10, VisualState.IDLE, true, false);
        // The cheer holds its start while the flag stays up.
        memory = BotMemory.next(memory, 20, VisualState.IDLE, true, false);
        // 22 - 10 = 12.
        assertEquals(12, memory.sinceCheer(22));

        memory = BotMemory.next(memory, 30, VisualState.COMPILING, true, false);
        memory = BotMemory.next(memory, 31, VisualState.COMPILING, true, false);
        assertEquals(VisualState.COMPILING, memory.visual());
        // The state changed at tick 30: 32 - 30 = 2.
        assertEquals(2, memory.sinceChange(32));
        // A change of state leaves the cheer's start alone: 32 - 10 = 22.
        assertEquals(22, memory.sinceCheer(32));
    }
}
