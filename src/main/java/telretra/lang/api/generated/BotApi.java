package telretra.lang.api.generated;

import java.util.List;

import telretra.lang.api.ApiFunctionInfo;

/// The bot and world functions, one constant each, in the order of their headers.
public final class BotApi {

    /**
     * Empty means every model has the function, as ApiFunctionInfo defines.
     */
    private static final List<String> EVERY_MODEL = List.of();

    /**
     * The unlock is either `chapter:actN.chM` for one chapter or `act:N` for a whole act.
     */
    public static final ApiFunctionInfo BOT_MOVE_FORWARD = of("bot_move_forward", EVERY_MODEL, "chapter:act1.ch1");
    public static final ApiFunctionInfo BOT_TURN_LEFT = of("bot_turn_left", EVERY_MODEL, "chapter:act1.ch1");
    public static final ApiFunctionInfo BOT_TURN_RIGHT = of("bot_turn_right", EVERY_MODEL, "chapter:act1.ch1");
    /**
     * Only miner models have this; builder and farmer do not.
     */
    public static final ApiFunctionInfo BOT_DIG = of("bot_dig", List.of("miner"), "chapter:act1.ch1");
    public static final ApiFunctionInfo BOT_PLACE = of("bot_place", List.of("builder"), "chapter:act1.ch1");
    public static final ApiFunctionInfo BOT_SAY = of("bot_say", EVERY_MODEL, "chapter:act1.ch1");
    public static final ApiFunctionInfo BOT_WAIT = of("bot_wait", EVERY_MODEL, "chapter:act1.ch1");
    public static final ApiFunctionInfo BOT_FACING = of("bot_facing", EVERY_MODEL, "chapter:act1.ch2");
    /// Reads an int from the player's input line; it waits on the player, not on the world.
    public static final ApiFunctionInfo BOT_READ_INT = of("bot_read_int", EVERY_MODEL, "chapter:act1.ch2");
    public static final ApiFunctionInfo BOT_LOOK = of("bot_look", EVERY_MODEL, "chapter:act1.ch3");
    public static final ApiFunctionInfo BOT_INSPECT = of("bot_inspect", EVERY_MODEL, "chapter:act1.ch3");
    /// Plants the held item, or harvests a ripe crop with an empty hand.
    public static final ApiFunctionInfo BOT_USE = of("bot_use", List.of("farmer"), "chapter:act1.ch3");
    /**
     * Unlocks with act 1 as a whole rather than with one of its chapters.
     */
    public static final ApiFunctionInfo BOT_EMOTE = of("bot_emote", EVERY_MODEL, "act:1");
    public static final ApiFunctionInfo BOT_POSITION = of("bot_position", EVERY_MODEL, "chapter:act2.ch1");
    public static final ApiFunctionInfo BOT_STORE = of("bot_store", EVERY_MODEL, "act:2");
    public static final ApiFunctionInfo BOT_WITHDRAW = of("bot_withdraw", EVERY_MODEL, "act:2");
    /// Radio between bots, within the antenna range.
    public static final ApiFunctionInfo BOT_SEND = of("bot_send", EVERY_MODEL, "act:2");
    public static final ApiFunctionInfo BOT_RECEIVE = of("bot_receive", EVERY_MODEL, "act:2");
    /**
     * Listed last although it unlocks in act 1, chapter 6. The order follows the headers, not the
     * unlocks.
     */
    public static final ApiFunctionInfo WORLD_BLOCK_AT = of("world_block_at", EVERY_MODEL, "chapter:act1.ch6");

    /// Every constant above, in order.
    public static final List<ApiFunctionInfo> ALL = List.of(
            BOT_MOVE_FORWARD, BOT_TURN_LEFT, BOT_TURN_RIGHT, BOT_DIG, BOT_PLACE, BOT_SAY, BOT_WAIT,
            BOT_FACING, BOT_READ_INT, BOT_LOOK, BOT_INSPECT, BOT_USE, BOT_EMOTE, BOT_POSITION,
            BOT_STORE, BOT_WITHDRAW, BOT_SEND, BOT_RECEIVE, WORLD_BLOCK_AT);

    /**
     * Holds only constants and is never instantiated.
     */
    private BotApi() {
    }

    /**
     * Keeps each constant on one line; the record copies the model list.
     */
    private static ApiFunctionInfo of(String name, List<String> models, String unlock) {
        return new ApiFunctionInfo(name, models, unlock);
    }
}
