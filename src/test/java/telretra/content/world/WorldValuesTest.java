/*
 * Pins down the value types of the world model: the text forms of content ids and block states,
 * direction numbering and steps, region normalisation and walk order, all-or-nothing inventory
 * changes, and what a block pattern still lacks.
 */
package telretra.content.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import telretra.content.ContentId;

class WorldValuesTest {

    private static final ContentId STONE = new ContentId("minecraft", "stone");

    @Test
    void idsAndBlockStatesRoundTripThroughText() {
        // Ids print exactly as parsed, with dots, slashes and hyphens kept.
        for (String text : List.of("telretra:act1.ch1", "minecraft:oak_log", "ns:a/b-c")) {
            assertEquals(text, ContentId.parse(text).toString());
        }
        // A bare path falls into the telretra namespace.
        assertEquals(new ContentId("telretra", "miner"), ContentId.parse("miner"));
        // Uppercase, an empty side, a space and a second colon are each rejected.
        for (String bad : List.of("Miner", "a:", ":b", "a:b c", "a:b:c")) {
            assertThrows(IllegalArgumentException.class, () -> ContentId.parse(bad), bad);
        }
        // Sorting puts a:z before b:a, so the namespace outranks the path.
        assertEquals(List.of("a:z", "b:a"),
                new TreeSet<>(List.of(ContentId.parse("b:a"), ContentId.parse("a:z"))).stream()
                        .map(ContentId::toString).toList());

        // Properties print sorted by key whatever the map order, so age precedes moisture, and the
        // text parses back to an equal state.
        var state = new BlockState(ContentId.parse("minecraft:wheat"), Map.of("moisture", "1", "age", "7"));
        assertEquals("minecraft:wheat[age=7,moisture=1]", state.toString());
        assertEquals(state, BlockState.of(state.toString()));
        assertEquals(new BlockState(STONE), BlockState.of("minecraft:stone"));
        // A property with no value and an unclosed bracket both throw.
        assertThrows(IllegalArgumentException.class, () -> BlockState.of("minecraft:wheat[age]"));
        assertThrows(IllegalArgumentException.class, () -> BlockState.of("minecraft:wheat[age=1"));
        assertTrue(BlockState.of("minecraft:cave_air").isAir());
        assertEquals(ItemStack.EMPTY.item(), ContentId.parse(ItemStack.EMPTY.item().toString()));
    }

    @Test
    void directionsTurnAndStep() {
        // Directions are numbered clockwise from north, 0 to 3, and 4 is out of range.
        assertEquals(List.of(0, 1, 2, 3), List.of(Direction.NORTH.value(), Direction.EAST.value(),
                Direction.SOUTH.value(), Direction.WEST.value()));
        assertEquals(Direction.EAST, Direction.NORTH.right());
        assertEquals(Direction.WEST, Direction.NORTH.left());
        assertEquals(Direction.NORTH, Direction.SOUTH.opposite());
        assertThrows(IllegalArgumentException.class, () -> Direction.fromValue(4));
        var origin = new BlockPos(0, 0, 0);
        // North steps to -z, south to +z, east to +x and west to -x.
        assertEquals(new BlockPos(0, 0, -1), origin.towards(Direction.NORTH));
        assertEquals(new BlockPos(1, 0, 0), origin.towards(Direction.EAST));
        assertEquals(new BlockPos(0, 0, 1), origin.towards(Direction.SOUTH));
        assertEquals(new BlockPos(-1, 0, 0), origin.towards(Direction.WEST));
    }

    @Test
    void regionsNormaliseAndWalkBottomUp() {
        // Corners given max-first come back as min and max.
        var region = new Region(new BlockPos(1, 2, 1), new BlockPos(0, 1, 0));
        assertEquals(new BlockPos(0, 1, 0), region.min());
        assertEquals(new BlockPos(1, 2, 1), region.max());
        // Sizes include both ends, so 0 to 1 is 2 cells on each axis. The walk yields 2x2x2 = 8
        // positions, in the order a TreeSet sorts them.
        assertEquals(List.of(2, 2, 2), List.of(region.sizeX(), region.sizeY(), region.sizeZ()));
        List<BlockPos> walked = new ArrayList<>();
        region.positions().forEach(walked::add);
        assertEquals(8, walked.size());
        assertEquals(new ArrayList<>(new TreeSet<>(walked)), walked);
        assertTrue(region.contains(new BlockPos(1, 1, 0)));
        assertFalse(region.contains(new BlockPos(1, 3, 0)));
        assertEquals(new Region(new BlockPos(10, 1, 0), new BlockPos(11, 2, 1)),
                region.translate(new BlockPos(10, 0, 0)));
    }

    @Test
    void inventoriesMoveAllOrNothing() {
        // 100 stone over two slots fills 64 then 36, so a slot holds 64 and a single slot cannot
        // take 100.
        var two = Inventory.of(2, Map.of(STONE, 100));
        assertEquals(List.of(new ItemStack(STONE, 64), new ItemStack(STONE, 36)), two.slots());
        assertThrows(IllegalArgumentException.class, () -> Inventory.of(1, Map.of(STONE, 100)));
        // Two slots cap stone at 128: 28 more fits, while 29 fails and nothing is added.
        assertEquals(Optional.empty(), two.added(new ItemStack(STONE, 29)));
        var full = two.added(new ItemStack(STONE, 28)).orElseThrow();
        assertEquals(Map.of(STONE, 128), full.counts());
        assertEquals(Optional.empty(), two.removed(new ItemStack(STONE, 101)));
        // Removing 70 takes the whole first stack of 64 and 6 from the 36, leaving the first slot
        // empty and 30 in the second.
        var rest = two.removed(new ItemStack(STONE, 70)).orElseThrow();
        assertEquals(List.of(ItemStack.EMPTY, new ItemStack(STONE, 30)), rest.slots());
        // a matching stack is topped up before an empty slot is used
        var dirt = new ContentId("minecraft", "dirt");
        // Dirt starts in slot 0 and stone takes slot 1; the 2 dirt then join slot 0 for 3, leaving
        // slot 2 empty.
        var mixed = Inventory.of(3, Map.of(dirt, 1)).added(new ItemStack(STONE, 1)).orElseThrow()
                .added(new ItemStack(dirt, 2)).orElseThrow();
        assertEquals(List.of(new ItemStack(dirt, 3), new ItemStack(STONE, 1), ItemStack.EMPTY), mixed.slots());
    }

    @Test
    void patternsListOnlyTheBlocksStillMissing() {
        var stone = new BlockState(STONE);
        var pattern = new BlockPattern(new BlockPos(2, 1, 1),
                Map.of(new BlockPos(0, 0, 0), stone, new BlockPos(1, 0, 0), BlockState.AIR));
        var origin = new BlockPos(5, 0, 5);
        // regionAt lays the 2x1x1 size out from the origin, so x runs from 5 to 6.
        assertEquals(new Region(origin, new BlockPos(6, 0, 5)), pattern.regionAt(origin));
        var empty = new WorldSnapshot(0, pattern.regionAt(origin), Map.of(), List.of(), Map.of(), Map.of());
        // Only the stone is missing from an empty snapshot; the cell that wants air is not listed.
        assertEquals(Map.of(origin, stone), pattern.missing(empty, origin));
        var built = new WorldSnapshot(0, pattern.regionAt(origin),
                Map.of(origin, stone, new BlockPos(6, 0, 5), stone), List.of(), Map.of(), Map.of());
        // Stone where the pattern wants air is not reported either, so the pattern counts as fully
        // built.
        assertTrue(pattern.missing(built, origin).isEmpty());
        // Outside its listed cells the pattern answers air.
        assertEquals(BlockState.AIR, pattern.blockAt(new BlockPos(9, 9, 9)));
    }
}
