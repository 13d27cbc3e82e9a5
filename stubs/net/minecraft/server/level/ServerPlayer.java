// Plain stand-in for the host's ServerPlayer.
package net.minecraft.server.level;

import com.mojang.serialization.Codec;

import java.util.*;
import java.util.stream.IntStream;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.*;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A logged-in player; chat and action-bar messages to it are printed to standard output. Its
 * saved data holds its inventory, its stats, its advancements and its game mode.
 */
public class ServerPlayer extends Player {
	private static final Codec<List<ItemStack>> INVENTORY = ItemStack.OPTIONAL_CODEC.listOf();
	private static final Codec<Map<String, Map<String, Integer>>> STATS =
		Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.INT));
	private final MinecraftServer server;
	private final String name;
	private final ServerStatsCounter stats = new ServerStatsCounter();
	private final PlayerAdvancements advancements = new PlayerAdvancements(this);
	/** Set while the player is connected; null for a fake player. */
	public @Nullable ServerGamePacketListenerImpl connection;

	public ServerPlayer(MinecraftServer server, ServerLevel level, UUID id, String name) {
		super(EntityTypes.PLAYER, level);
		this.server = server;
		this.name = name;
		setUUID(id);
	}

	public ServerLevel level() { return (ServerLevel) super.level(); }

	public MinecraftServer getServer() { return server; }

	public Component getName() { return Component.literal(name); }

	public ServerStatsCounter getStats() { return stats; }

	public PlayerAdvancements getAdvancements() { return advancements; }

	/** The stand-in's client always reports the default settings. */
	public ClientInformation clientInformation() { return ClientInformation.createDefault(); }

	public void awardStat(Stat<?> stat, int amount) { stats.increment(stat, amount); }

	public void awardStat(Identifier stat, int amount) { awardStat(Stats.CUSTOM.get(stat), amount); }

	public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

	public void sendSystemMessage(Component message, boolean actionBar) {
		System.out.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());
	}

	public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
		if (level != level()) {
			level().removeEntity(this);
			level.addFreshEntity(this);
		}
		setPos(x, y, z);
		setYRot(yRot);
		setXRot(xRot);
	}

	protected void defineSynchedData(SynchedEntityData.Builder builder) {}

	protected void readAdditionalSaveData(ValueInput input) {
		List<ItemStack> items = input.read("Inventory", INVENTORY).orElse(List.of());
		for (int slot = 0; slot < items.size(); slot++) getInventory().setItem(slot, items.get(slot));
		input.read("Stats", STATS).ifPresent(stats::load);
		input.read("advancements", PlayerAdvancements.CODEC).ifPresent(advancements::load);
		// The game mode by its id, 0 survival or 1 creative (instabuild).
		getAbilities().instabuild = input.getIntOr("playerGameType", 0) == 1;
	}

	protected void addAdditionalSaveData(ValueOutput output) {
		// Stores every slot by its index, empty stacks included, where the game writes only filled
		// slots, each tagged with its slot number.
		output.store("Inventory", INVENTORY, IntStream.range(0, getInventory().getContainerSize()).mapToObj(getInventory()::getItem).toList());
		// The game keeps stats and advancements in their own per-player files, not here in the
		// player data.
		output.store("Stats", STATS, stats.save());
		output.store("advancements", PlayerAdvancements.CODEC, advancements.granted());
		output.putInt("playerGameType", getAbilities().instabuild ? 1 : 0);
	}

	/**
	 * Always false, so no damage lands, unlike the game's player.
	 */
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
}
