// Plain stand-in for the host's Minecraft.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/** The client, one per process and without a window; level, player and connection are set on joining a world. */
public class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();

	public final Font font = new Font();
	public final Options options = new Options();
	public final KeyboardHandler keyboardHandler = new KeyboardHandler();
	public final Gui gui = new Gui(this);
	/** The game folder as it was when the client was first asked for. */
	public final File gameDirectory = FMLPaths.GAMEDIR.get().toFile();
	public @Nullable ClientLevel level;
	public @Nullable LocalPlayer player;
	private @Nullable ClientPacketListener connection;
	private final GameNarrator narrator = new GameNarrator();
	private final SoundManager sounds = new SoundManager();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	public static Minecraft getInstance() { return INSTANCE; }

	/** Runs {@code task} on the client's next tick; any thread may call this. */
	public void execute(Runnable task) { tasks.add(task); }

	/** One client tick: the queued tasks, the open screen's and the toasts' tick, then the tick event. */
	public void tick() {
		for (Runnable task; (task = tasks.poll()) != null; ) task.run();
		if (gui.screen() != null) gui.screen().tick();
		gui.toastManager().tick();
		// Only Post is fired; NeoForge also fires Pre before the tick.
		NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
	}

	public @Nullable ClientPacketListener getConnection() { return connection; }

	public void setConnection(@Nullable ClientPacketListener connection) { this.connection = connection; }

	public GameNarrator getNarrator() { return narrator; }

	public SoundManager getSoundManager() { return sounds; }

	/** The stand-in is driven like a mouse user, so screens do not pre-focus a widget. */
	public InputType getLastInputType() { return InputType.MOUSE; }
}
