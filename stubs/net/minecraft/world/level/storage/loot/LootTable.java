// Plain stand-in for the host's LootTable.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

public final class LootTable {
	private final List<LootPool> pools = new ArrayList<>();

	/**
	 * No frozen check, unlike NeoForge.
	 */
	public void addPool(LootPool pool) { pools.add(pool); }

	public List<LootPool> getPools() { return pools; }
}
