package telretra.common.persistence;

import com.mojang.serialization.Codec;

import java.util.List;

import telretra.common.TelretraMod;
import telretra.common.quest.QuestState;
import telretra.content.progression.PlayerProgress;

/**
 * Every player slot. {@link #install} binds them to a storage before players join.
 */
public final class PlayerSlots {

    /**
     * New players start with PlayerProgress.empty().
     */
    public static final PlayerSlot<PlayerProgress> PROGRESS =
            PlayerSlot.declare(TelretraMod.id("progress"), TelretraCodecs.PLAYER_PROGRESS, PlayerProgress.empty());

    /** The learned snippet ids, sorted. */
    public static final PlayerSlot<List<String>> CODE_LIBRARY =
            PlayerSlot.declare(TelretraMod.id("code_library"), Codec.STRING.listOf(), List.of());

    public static final PlayerSlot<QuestState> QUESTS =
            PlayerSlot.declare(TelretraMod.id("quests"), QuestState.CODEC, QuestState.EMPTY);

    private PlayerSlots() {
    }

    /** Binds every slot to a cell of the factory. */
    public static void install(PlayerSlot.Factory factory) {
        // A slot declared but left out of this list is never bound to the factory.
        for (PlayerSlot<?> slot : List.of(PROGRESS, CODE_LIBRARY, QUESTS)) {
            slot.bind(factory);
        }
    }
}
