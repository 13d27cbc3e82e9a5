/*
 * Checks the NeoForge event hooks: creativeTab fills only the redstone tab of the bus it is given,
 * and loot passes each loading loot table's id, a flag and a pool sink to a callback. The loot
 * hook takes no bus, so its event is posted on NeoForge.EVENT_BUS.
 */
package telretra.compat.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.EventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.junit.jupiter.api.Test;

class NeoForgeEventsTest {

    @Test
    void onlyTheRedstoneTabIsFilled() {
        // A private bus, so only the listener added below sees these events.
        var bus = new EventBus();
        List<String> filled = new ArrayList<>();
        NeoForgeEvents.creativeTab(bus, sink -> filled.add("filled"));
        // An event of another type must not trigger the fill.
        bus.post(new RegisterEvent(Registries.BLOCK));
        bus.post(new BuildCreativeModeTabContentsEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB,
            Identifier.withDefaultNamespace("building_blocks"))));
        bus.post(new BuildCreativeModeTabContentsEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB,
            Identifier.withDefaultNamespace("redstone_blocks"))));
        // Of the three events posted, only the redstone_blocks tab added an entry.
        assertEquals(List.of("filled"), filled);
    }

    @Test
    void lootTablesAreSeenByIdAndTakePools() {
        List<String> seen = new ArrayList<>();
        // The callback records the table's id and flag, and hands one new pool to the sink.
        NeoForgeEvents.loot((id, builtin, pool) -> {
            seen.add(id + " " + builtin);
            pool.accept(LootPool.lootPool());
        });
        var table = new LootTable();
        // Posted on the global bus, where loot registered its listener.
        NeoForge.EVENT_BUS.post(new LootTableLoadEvent(ResourceKey.create(Registries.LOOT_TABLE,
            Identifier.withDefaultNamespace("chests/simple_dungeon")), table));
        assertEquals(List.of("minecraft:chests/simple_dungeon true"), seen);
        // The pool given to the sink ends up in the loaded table.
        assertEquals(1, table.getPools().size());
    }
}
