/*
 * Registers the /telretra command and its subcommands missions, start, stop, reset, hint and box.
 * Each handler first asks the source for a player, so a source that is not a player fails with the
 * command exception before any work is done. Mission verbs act through the MissionSessions of the
 * player's server. The box verb searches every level for the miner instead. Handlers return 1 on
 * success and 0 after telling the player why nothing happened.
 */
package telretra.common.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import telretra.common.automaton.MinerEntity;
import telretra.common.debug.BlackBoxData;
import telretra.common.mission.MissionSession;
import telretra.common.mission.MissionSessions;
import telretra.common.net.ServerNet;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.ContentId;

/**
 * The Telretra command tree. Every verb resolves the caller's sessions and acts
 * through {@code MissionSessions}.
 */
public final class TelretraCommands {
    private TelretraCommands() {}

    /** Register {@code /telretra …} on the dispatcher. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("telretra")
                .then(Commands.literal("missions").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    sessions(player).list(player);
                    return 1;
                }))
                // Start a mission by id; {@code greedyString} takes whatever follows.
                .then(Commands.literal("start").then(Commands.argument("id", StringArgumentType.greedyString()).executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    return start(player, StringArgumentType.getString(context, "id"));
                })))
                .then(Commands.literal("stop").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // A false result from end means no session was ended, so none tells the player
                    // and the command returns 0.
                    return sessions(player).end(player.getUUID(), true) ? 1 : none(player);
                }))
                .then(Commands.literal("reset").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // An empty Optional becomes null here, so a player with no mission session
                    // gets the none message instead of a reset.
                    MissionSession session = sessions(player).of(player).orElse(null);
                    if (session == null) return none(player);
                    session.reset();
                    return 1;
                }))
                .then(Commands.literal("hint").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    sessions(player).hint(player);
                    return 1;
                }))
                // Re-open the black box of a miner you control, found by its entity id across levels.
                .then(Commands.literal("box").then(Commands.argument("miner", IntegerArgumentType.integer()).executes(context -> {
                    // The source is held once so that both the server and the player come from the
                    // same command source.
                    var source = context.getSource();
                    return box(source.getServer(), source.getPlayerOrException(), IntegerArgumentType.getInteger(context, "miner"));
                }))));
    }

    private static int box(MinecraftServer server, ServerPlayer player, int minerId) {
        MinerEntity miner = null;
        // Look the miner up by its entity id in every level.
        for (ServerLevel level : server.getAllLevels()) {
            // The loop never breaks early, so if more than one level returns a miner for this id,
            // the one from the level visited last is used.
            if (level.getEntity(minerId) instanceof MinerEntity found) miner = found;
        }
        if (miner == null) {
            Compat.tell(player, Texts.translatable("ui.telretra.terminal.no_miner"));
            return 0;
        }
        // Control is checked before the black box is looked at, so a player who cannot control the
        // miner learns nothing about its box.
        if (!miner.canControl(player.getUUID())) {
            Compat.tell(player, Texts.translatable("ui.telretra.terminal.not_owner"));
            return 0;
        }
        BlackBoxData box = miner.lastBox().orElse(null);
        if (box == null) {
            Compat.tell(player, Texts.translatable("ui.telretra.terminal.no_box"));
            return 0;
        }
        // The black box is sent only after openEditor reports success; if the editor cannot be
        // opened, nothing is sent and the command returns 0.
        if (!ServerNet.openEditor(player, miner)) return 0;
        ServerNet.sendBlackBox(player, box);
        return 1;
    }

    /** Parse an id and start that mission, or report "unknown". */
    private static int start(ServerPlayer player, String id) {
        ContentId mission;
        try {
            // The greedy argument keeps trailing spaces, so "abc " is parsed as "abc". The unknown
            // message still quotes the raw text the player typed.
            mission = ContentId.parse(id.strip());
        } catch (IllegalArgumentException e) {
            Compat.tell(player, Texts.translatable("ui.telretra.mission.unknown", id));
            return 0;
        }
        // The command succeeds exactly when start yields a session.
        return sessions(player).start(player, mission).isPresent() ? 1 : 0;
    }

    private static int none(ServerPlayer player) {
        Compat.tell(player, Texts.translatable("ui.telretra.mission.none"));
        return 0;
    }

    private static MissionSessions sessions(ServerPlayer player) {
        // Sessions are looked up on the server that owns the player's current level.
        return MissionSessions.of(Levels.of(player).getServer());
    }
}
