// Plain stand-in for the host's Minecraft.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

import org.jspecify.annotations.Nullable;

/** The client, one per process and without a window; level, player and connection are set on joining a world. */
public class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();

	public final Font font = new Font();
	public final Options options = new Options();
	public final KeyboardHandler keyboardHandler = new KeyboardHandler();
	public final Gui gui = new Gui(this);
	public @Nullable ClientLevel level;
	public @Nullable LocalPlayer player;
	private @Nullable ClientPacketListener connection;
	private final GameNarrator narrator = new GameNarrator();
	private final SoundManager sounds = new SoundManager();

	public static Minecraft getInstance() { return INSTANCE; }

	public @Nullable ClientPacketListener getConnection() { return connection; }

	public void setConnection(@Nullable ClientPacketListener connection) { this.connection = connection; }

	public GameNarrator getNarrator() { return narrator; }

	public SoundManager getSoundManager() { return sounds; }

	/** The stand-in is driven like a mouse user, so screens do not pre-focus a widget. */
	public InputType getLastInputType() { return InputType.MOUSE; }
}
