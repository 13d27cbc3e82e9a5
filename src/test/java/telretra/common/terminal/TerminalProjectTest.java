/*
 * Tests that a terminal keeps its project files and linked automaton through save and load. It
 * also tests that a program disk carries a project from one terminal to another when used as the
 * game would. The terminal helper places the block and returns its entity, and use replays the
 * game's click sequence.
 */
package telretra.common.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.common.TelretraContent;

class TerminalProjectTest {

    private static TerminalBlockEntity terminal(ServerLevel level, BlockPos pos) {
        // Flag 3 updates neighbours and notifies clients; placing the terminal block creates its
        // block entity.
        level.setBlock(pos, TelretraContent.TERMINAL.defaultBlockState(), 3);
        return (TerminalBlockEntity) level.getBlockEntity(pos);
    }

    @Test
    void aTerminalsProjectIsSavedWithItsBlockAndLoadsBack(@TempDir Path world) {
        ServerLevel level = new MinecraftServer(world, null).overworld();
        TerminalBlockEntity saved = terminal(level, new BlockPos(0, 64, 0));
        // write accepts a plain name and refuses one that climbs out with '..', returning false.
        assertTrue(saved.write("util.h", "int twice(int x);\n"));
        assertFalse(saved.write("../escape.c", ""));
        UUID miner = UUID.randomUUID();
        saved.link(miner);

        TerminalBlockEntity loaded = terminal(level, new BlockPos(4, 64, 0));
        // The saved tag is loaded into a second terminal elsewhere, so files, link and project
        // flag come from the tag alone.
        loaded.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, RegistryAccess.EMPTY,
                saved.saveWithoutMetadata(RegistryAccess.EMPTY)));
        assertEquals(saved.files(), loaded.files());
        assertEquals(miner, loaded.linkedAutomaton().orElseThrow());
        assertTrue(loaded.carriesProject());
    }

    @Test
    void aProgramDiskCopiesAProjectFromOneTerminalToAnother(@TempDir Path world) {
        MinecraftServer server = new MinecraftServer(world, null);
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, UUID.randomUUID(), "Ada");
        TerminalBlockEntity from = terminal(level, new BlockPos(0, 64, 0));
        TerminalBlockEntity to = terminal(level, new BlockPos(2, 64, 0));
        from.write("main.c", "int main(void) { return 7; }\n");
        from.write("util.h", "#define SEVEN 7\n");
        ItemStack disk = new ItemStack(TelretraContent.PROGRAM_DISK);
        player.getInventory().setItem(0, disk);

        // The first use fills the blank disk from the source terminal, and the second writes it
        // into the other one.
        use(player, disk, from);
        assertFalse(ProgramDisk.blank(disk));
        use(player, disk, to);
        assertEquals(from.files(), to.files());
        assertEquals(Map.of("main.c", "int main(void) { return 7; }\n", "util.h", "#define SEVEN 7\n"),
                ProgramDisk.read(disk).orElseThrow().files());
    }

    private static void use(ServerPlayer player, ItemStack disk, TerminalBlockEntity terminal) {
        BlockPos pos = terminal.getBlockPos();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // As the game does: the block with the disk, then with an empty hand, then the disk on it.
        InteractionResult result = terminal.getBlockState().useItemOn(disk, terminal.getLevel(), player,
                InteractionHand.MAIN_HAND, hit);
        // TRY_WITH_EMPTY_HAND means the block did not handle the item, so the empty-hand use runs
        // next.
        if (result == InteractionResult.TRY_WITH_EMPTY_HAND) {
            result = terminal.getBlockState().useWithoutItem(terminal.getLevel(), player, hit);
        }
        // Only if neither block step consumed the action does the disk item's own useOn run.
        if (!result.consumesAction()) {
            disk.getItem().useOn(new UseOnContext(terminal.getLevel(), player, InteractionHand.MAIN_HAND, disk, hit));
        }
    }
}
