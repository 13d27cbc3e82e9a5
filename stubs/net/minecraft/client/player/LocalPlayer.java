// Plain stand-in for the host's LocalPlayer.
package net.minecraft.client.player;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The client's own player; action-bar messages print to standard output. */
public class LocalPlayer extends Player {
	private final ClientRecipeBook recipeBook = new ClientRecipeBook();

	public LocalPlayer(ClientLevel level) { super(EntityTypes.PLAYER, level); }

	public void sendOverlayMessage(Component message) { System.out.println("[action bar] " + message.getString()); }

	public ClientRecipeBook getRecipeBook() { return recipeBook; }

	protected void defineSynchedData(SynchedEntityData.Builder builder) {}

	protected void readAdditionalSaveData(ValueInput input) {}

	protected void addAdditionalSaveData(ValueOutput output) {}

	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
}
