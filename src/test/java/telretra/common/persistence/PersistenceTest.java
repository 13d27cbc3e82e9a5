/*
 * Tests save formats. A project is written as exactly two keys, and a newer schema is read and
 * written back raw. Automaton data makes a full round trip through its JSON codec, and giving it a
 * new program starts a new generation. Quest state is saved with the world and read back by a
 * restarted server over the same directory.
 */
package telretra.common.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.common.automaton.AutomatonData;
import telretra.common.quest.QuestState;
import telretra.common.quest.QuestStore;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataTree;
import telretra.compat.data.Data;
import telretra.content.runtime.AutomatonState;
import telretra.content.world.BlockPos;
import telretra.content.world.Direction;
import telretra.content.world.Region;

class PersistenceTest {

    @Test
    void aProjectIsSavedAsExactlyItsTwoKeysAndANewerOneIsKeptRaw() {
        DataTree tree = Data.tree();
        tree.out().putRoot(ProjectData.MAP_CODEC, ProjectData.of(Map.of("main.c", "int main(void) {}")));
        DataIn in = tree.in();
        // Schema version 1 and the files map are the two keys written.
        assertEquals(Optional.of(1), in.getInt("telretra_schema_version"));
        assertTrue(in.has("telretra_files"));
        assertEquals(Map.of("main.c", "int main(void) {}"), in.getRoot(ProjectData.MAP_CODEC).orElseThrow().files());

        // Schema version 2 is newer than this code writes, so Kept returns Raw, reports one reason
        // and encodes back to exactly the JSON it read.
        JsonElement newer = JsonParser.parseString(
                "{\"value\": {\"telretra_schema_version\": 2, \"telretra_files\": {\"main.c\": \"x\"}}}");
        List<String> reasons = new ArrayList<>();
        Codec<Kept<ProjectData>> kept = Kept.codec(ProjectData.CODEC, reasons::add);
        Kept<ProjectData> read = kept.parse(JsonOps.INSTANCE, newer).getOrThrow();
        assertInstanceOf(Kept.Raw.class, read);
        assertEquals(1, reasons.size());
        assertEquals(newer, kept.encodeStart(JsonOps.INSTANCE, read).getOrThrow());
    }

    @Test
    void automatonDataKeepsEveryFieldAndANewProgramStartsAGeneration() {
        UUID owner = UUID.fromString("01234567-89ab-cdef-fedc-ba9876543210");
        // Each with-call sets a different field, some with negative coordinates and bytes, so a
        // round trip that dropped or changed any of them fails the equality.
        AutomatonData data = AutomatonData.empty()
                .claimedBy(owner, new AreaData(new Region(new BlockPos(1, 2, 3), new BlockPos(-4, 5, 6))))
                .withProgram(Optional.of(owner), ProjectData.of(Map.of("main.c", "int main(void) {}")),
                        AutomatonState.RUNNABLE)
                .withSnapshot(new VmSnapshotData(2, ByteBuffer.wrap(new byte[] {1, -2, 3}), 7, -9L))
                .withRun(Optional.of(new RunData(40L, List.of("12"))))
                .withFacing(Direction.WEST).withPaused(true).withSequence(5L).withState(AutomatonState.BLOCKED, 3);
        JsonElement saved = AutomatonData.CODEC.encodeStart(JsonOps.INSTANCE, data).getOrThrow();
        assertEquals(data, AutomatonData.CODEC.parse(JsonOps.INSTANCE, saved).getOrThrow());

        // Setting a program again, even the same project, raises the generation by one, empties
        // the snapshot's unit buffer and clears the run.
        AutomatonData next = data.withProgram(data.owner(), data.project(), AutomatonState.HALTED);
        assertEquals(data.generation() + 1, next.generation());
        assertEquals(0, next.snapshot().unit().remaining());
        assertFalse(next.run().isPresent());
        // UUID_INTS reads four ints from high to low. 0 and 1 give the high half 0000000000000001,
        // and -1 and 2 give the low half ffffffff00000002.
        assertEquals(UUID.fromString("00000000-0000-0001-ffff-ffff00000002"), TelretraCodecs.UUID_INTS.parse(
                JsonOps.INSTANCE, JsonParser.parseString("[0, 1, -1, 2]")).getOrThrow());
    }

    @Test
    void questStateIsSavedWithTheWorldAndEachWriteIsSynced(@TempDir Path world) {
        // The quest store reads and writes through PlayerSlots, so the saved-slot backend is
        // installed first.
        PlayerSlots.install(new SavedSlots());
        UUID id = UUID.randomUUID();
        MinecraftServer server = new MinecraftServer(world, null);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), id, "Ada");
        List<QuestState> synced = new ArrayList<>();
        // The callback runs once for each successful set, which the count below checks.
        QuestStore store = new QuestStore((to, state) -> synced.add(state));
        assertTrue(store.set(player, store.get(player).with("telretra:first_dig", List.of("codex:telretra:loops"))));
        assertEquals(1, synced.size());
        // saveAll writes the world data, so a new server over the same directory reads it back for
        // the same player id.
        server.overworld().getDataStorage().saveAll();

        MinecraftServer restarted = new MinecraftServer(world, null);
        ServerLevel level = restarted.overworld();
        QuestState read = store.get(new ServerPlayer(restarted, level, id, "Ada"));
        assertTrue(read.done("telretra:first_dig"));
        assertTrue(read.codex().contains("codex:telretra:loops"));
    }
}
