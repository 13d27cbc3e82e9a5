/*
 * Exercises GridWorld's rules for block writes, entity moves and item transfers on a world built
 * from a pattern, plus the per-recipient queue of InMemoryNetworkChannel. JUnit builds a fresh
 * world for each test method.
 */
package telretra.content.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import telretra.content.ContentId;
import telretra.content.world.BlockPattern;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Direction;
import telretra.content.world.ItemStack;
import telretra.content.world.NetworkChannel;

class GridWorldTest {

    private static final BlockState STONE = BlockState.of("minecraft:stone");
    private static final BlockState CHEST = BlockState.of("minecraft:chest");
    private static final ContentId MINER = ContentId.parse("telretra:miner");

    /**
     * Size (3,2,1) bounds the world to x 0 to 2, y 0 to 1 and z 0, with stone, bedrock and a chest
     * along y 0 and air above.
     */
    private final GridWorld world = GridWorld.fromPattern(new BlockPattern(new BlockPos(3, 2, 1), Map.of(
            new BlockPos(0, 0, 0), STONE,
            new BlockPos(1, 0, 0), BlockState.of("minecraft:bedrock"),
            new BlockPos(2, 0, 0), CHEST)));

    @Test
    void blockWritesFollowTheLevelRules() {
        var air = new BlockPos(0, 1, 0);
        assertFalse(world.setBlock(air, BlockState.AIR), "air does not break");
        assertFalse(world.setBlock(new BlockPos(1, 0, 0), BlockState.AIR), "bedrock does not break");
        assertFalse(world.setBlock(new BlockPos(0, 0, 0), CHEST), "stone is not replaced");
        assertFalse(world.setBlock(new BlockPos(3, 0, 0), STONE), "outside the bounds");
        // The overload with a leading 1L also writes; here it puts water into the air cell so the
        // next line can replace it.
        assertTrue(world.setBlock(1L, air, BlockState.of("minecraft:water")));
        assertTrue(world.setBlock(air, STONE), "water is replaced");
        // Clearing stone to air works, even though replacing it with a chest did not.
        assertTrue(world.setBlock(new BlockPos(0, 0, 0), BlockState.AIR));
        assertEquals(BlockState.AIR, world.blockAt(new BlockPos(0, 0, 0)));
    }

    @Test
    void entitiesMoveOnlyIntoFreeAir() {
        // Ids are handed out from 1 in spawn order.
        var first = world.spawn(MINER, new BlockPos(0, 1, 0), Direction.EAST);
        var second = world.spawn(MINER, new BlockPos(2, 1, 0), Direction.WEST);
        assertEquals(List.of(1L, 2L), List.of(first.id(), second.id()));
        assertFalse(world.moveEntity(first.id(), new BlockPos(0, 0, 0)), "into stone");
        assertFalse(world.moveEntity(first.id(), new BlockPos(2, 1, 0)), "onto another entity");
        assertFalse(world.moveEntity(first.id(), new BlockPos(0, 2, 0)), "outside the bounds");
        assertTrue(world.moveEntity(first.id(), new BlockPos(1, 1, 0)));
        assertTrue(world.turnEntity(first.id(), Direction.NORTH));
        assertEquals(Direction.NORTH, world.entity(first.id()).orElseThrow().facing());
        // Once the entity is removed, moves for its id are refused and its inventory lookup is
        // empty.
        assertTrue(world.remove(second.id()));
        assertFalse(world.moveEntity(second.id(), new BlockPos(2, 1, 0)));
        assertEquals(Optional.empty(), world.inventoryOf(second.id()));
    }

    @Test
    void itemsGoOnlyIntoChestsAndOnlyWhole() {
        var bot = world.spawn(MINER, new BlockPos(0, 1, 0), Direction.EAST);
        var stone = new ItemStack(STONE.id(), 5);
        var chest = new BlockPos(2, 0, 0);
        assertTrue(world.give(bot.id(), stone));
        // Only 5 are held, so taking 6 fails outright instead of taking 5.
        assertFalse(world.take(bot.id(), new ItemStack(STONE.id(), 6)));
        assertFalse(world.store(new BlockPos(0, 0, 0), stone), "stone is no container");
        assertTrue(world.store(bot.id(), chest, stone));
        // All 5 moved from the bot into the chest.
        assertEquals(Map.of(STONE.id(), 5), world.containerAt(chest).orElseThrow().counts());
        // The chest holds 5, so withdrawing 6 fails as a whole while withdrawing 2 goes through.
        assertFalse(world.withdraw(chest, new ItemStack(STONE.id(), 6)));
        assertTrue(world.withdraw(bot.id(), chest, new ItemStack(STONE.id(), 2)));
        // Breaking the chest removes its container, and the chest placed afterwards starts out
        // empty.
        assertTrue(world.setBlock(chest, BlockState.AIR));
        assertEquals(Optional.empty(), world.containerAt(chest));
        assertTrue(world.setBlock(chest, CHEST));
        assertTrue(world.containerAt(chest).orElseThrow().counts().isEmpty(), "contents left with the block");
    }

    @Test
    void messagesQueuePerRecipientAndDrain() {
        // Each recipient gets its own queue in send order, and poll drains it. Recipient 2
        // receives the messages from 1 and 3 but never the one addressed to 3, and a second poll
        // is empty.
        var network = new InMemoryNetworkChannel();
        assertTrue(network.send(1, 2, "a"));
        network.send(3, 2, "b");
        network.send(1, 3, "c");
        assertEquals(List.of(new NetworkChannel.NetworkMessage(1, "a"), new NetworkChannel.NetworkMessage(3, "b")),
                network.poll(2));
        assertEquals(List.of(), network.poll(2));
    }
}
