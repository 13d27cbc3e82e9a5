package telretra.editor.model;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import telretra.common.automaton.VisualState;

/**
 * The editor's view of the bot its terminal drives. The suppliers read the bot afresh on every
 * call, and give idle, zero and false while it is not loaded.
 *
 * @param present   whether a bot is linked
 * @param inMission whether the terminal belongs to a mission
 * @param hardware  the bot's installed hardware tiers
 */
public record MinerLink(
        boolean present,
        boolean inMission,
        Supplier<VisualState> state,
        IntSupplier gauge,
        BooleanSupplier awaitingInput,
        IntSupplier hardware) {}
