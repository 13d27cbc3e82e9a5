/*
 * Runs a miner bot end to end in a test server. A player places a construction beacon, the miner
 * item is used on a stone floor to spawn a bot owned by that player, and a C program that digs,
 * moves, stores and withdraws is started through a VM execution unit factory. The same factory
 * drives a LevelAutomata, which is ticked together with the level for 40 ticks. The checks then
 * read the bot's state, the world around it and the bot's inventory.
 */
package telretra.common.automaton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.common.TelretraContent;
import telretra.common.TestContent;
import telretra.common.persistence.PlayerSlots;
import telretra.common.persistence.SavedSlots;
import telretra.content.runtime.AutomatonState;

class AutomatonRunTest {

    @Test
    void aBotPlacedFromItsItemRunsItsProgramAndDigsAndMovesInItsOwnersZone(@TempDir Path world) {
        // Content registration comes first because the beacon, the miner item and MinerEntity
        // below all come from TelretraContent. A repeat call from another test of the same run
        // does nothing.
        TestContent.register();
        PlayerSlots.install(new SavedSlots());
        MinecraftServer server = new MinecraftServer(world, null);
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, UUID.randomUUID(), "Ada");
        server.getPlayerList().getPlayers().add(player);
        BlockPos beacon = new BlockPos(3, 64, 3);
        level.setBlock(beacon, TelretraContent.CONSTRUCTION_BEACON.defaultBlockState(), 3);
        // setBlock alone does not run the block's placement hook, so setPlacedBy is called by hand
        // with the player as the placer.
        TelretraContent.CONSTRUCTION_BEACON.setPlacedBy(level, beacon, level.getBlockState(beacon), player,
                ItemStack.EMPTY);
        // The bot will stand at (0, 64, 0) on this stone. The block ahead is one step north at z =
        // -1, and the chest sits one block further north at z = -2.
        BlockPos ground = new BlockPos(0, 63, 0);
        BlockPos ahead = new BlockPos(0, 64, -1);
        level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(ahead, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(ahead.offset(0, 0, -1), BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace("chest"))
                .orElseThrow().defaultBlockState(), 3);

        // The player faces south, so the bot faces north, towards the stone ahead.
        ItemStack item = new ItemStack(TelretraContent.MINER_ITEM);
        player.getInventory().setItem(0, item);
        // Using the item on the top face of the floor block spawns the bot in the block above it,
        // which is the box searched on the next line.
        item.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, item,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false)));
        MinerEntity miner = level.getEntitiesOfClass(MinerEntity.class, new AABB(ground.above())).getFirst();
        assertEquals(player.getUUID(), miner.owner().orElseThrow());

        // One factory instance serves both calls: start takes it for the bot's program, and
        // LevelAutomata.of gets the same instance below.
        ExecutionUnitFactory units = ExecutionUnitFactory.vm();
        assertTrue(miner.start("#include <telretra/bot.h>\nint main(void) { bot_dig(); bot_move_forward(); bot_store(2, 1);\n"
                + "bot_withdraw(2, 5); return 0; }\n",
                player.getUUID(), units));
        LevelAutomata automata = LevelAutomata.of(level, units);
        // Each tick advances the automata before the level. The 40 ticks must be enough for all
        // four bot calls, since the bot is expected to have halted afterwards.
        for (int tick = 0; tick < 40; tick++) {
            automata.tick();
            level.tick();
        }
        assertEquals(AutomatonState.HALTED, miner.data().state());
        // The dug stone leaves air, and the bot's single step forward takes it into that cell.
        assertTrue(level.getBlockState(ahead).isAir());
        assertEquals(ahead, miner.blockPos());
        // The one cobblestone stored comes back from a withdrawal of up to 5.
        assertSame(Blocks.COBBLESTONE.asItem(), miner.inventory().getItem(0).getItem());
        LevelAutomata.shutdown(server);
    }
}
