// Plain stand-in for the loader's launch of a server with one player: the host's part and no more.
package net.neoforged.fml.loading;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.*;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.client.input.*;
import net.minecraft.client.multiplayer.*;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.*;
import net.minecraft.core.*;
import net.minecraft.core.registries.*;
import net.minecraft.locale.Language;
import net.minecraft.resources.*;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.*;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.*;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.display.*;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.*;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.*;
import net.neoforged.fml.*;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.*;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.*;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.*;
import net.neoforged.neoforge.event.tick.*;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.*;

import org.lwjgl.glfw.GLFW;

/** Starts the mod in a server with a flat world and one player, then runs the lines the README lists. */
public final class Launcher {
	private final Commands commands = new Commands();
	private final MinecraftServer server;
	private final ServerPlayer player;
	private final Minecraft client;
	private int mouseX, mouseY;

	public Launcher(Path gameDir) throws Exception {
		FMLPaths.setGameDir(gameDir);
		client = Minecraft.getInstance();
		IEventBus modBus = new EventBus();
		Path root = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		ModContainer container = new ModContainer("telretra", List.of(root), Optional.empty());
		ModList.get().add(container);
		Class.forName("telretra.neoforge.TelretraNeoForgeMod").getConstructor(IEventBus.class, ModContainer.class)
			.newInstance(modBus, container);
		Class.forName("telretra.neoforge.client.TelretraNeoForgeClient").getConstructor(IEventBus.class).newInstance(modBus);
		// A RegisterEvent goes out only for these seven registries, where the loader posts one for
		// every registry.
		for (ResourceKey<? extends Registry<?>> key : List.of(Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE,
				Registries.ENTITY_TYPE, Registries.CUSTOM_STAT, Registries.TRIGGER_TYPE, NeoForgeRegistries.Keys.ATTACHMENT_TYPES))
			modBus.post(new RegisterEvent(key));
		for (Event event : List.of(new RegisterPayloadHandlersEvent(), new RegisterClientPayloadHandlersEvent(),
				new EntityRenderersEvent.RegisterLayerDefinitions(), new EntityRenderersEvent.RegisterRenderers(),
				new RegisterGuiLayersEvent(), new RegisterKeyMappingsEvent(), new FMLClientSetupEvent()))
			modBus.post(event);
		// Only the redstone_blocks tab gets this event; the loader posts one for each creative
		// tab.
		modBus.post(new BuildCreativeModeTabContentsEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB,
			Identifier.withDefaultNamespace("redstone_blocks"))));
		Map<PackType, List<Path>> packs = new EnumMap<>(PackType.class);
		for (PackType type : PackType.values()) packs.put(type, modBus.post(new AddPackFindersEvent(type)).found().stream()
			.map(pack -> root.resolve(pack.location().getPath())).toList());
		// The chat prints as the player's client shows it, in the resource packs' en_us and the game's own words.
		Map<String, String> lang = new HashMap<>(Map.of("options.on", "ON", "options.off", "OFF", "gui.advancements", "Advancements",
			"chat.type.advancement.task", "%s has made the advancement %s", "commands.gamemode.success.self", "Set own game mode to %s",
			"gameMode.survival", "Survival Mode", "gameMode.creative", "Creative Mode"));
		for (Path file : files(packs.get(PackType.CLIENT_RESOURCES), "assets", "lang/en_us.json"))
			JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet().forEach(e -> lang.put(e.getKey(), e.getValue().getAsString()));
		Language.inject(new Language(lang));

		UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes());
		server = new MinecraftServer(gameDir.resolve("world"), id);
		packs.get(PackType.SERVER_DATA).forEach(server.getStructureManager()::addPack);
		for (Path file : files(packs.get(PackType.SERVER_DATA), "data", "advancement/*.json")) {
			server.advancements().put(id(file), AdvancementHolder.read(id(file), JsonParser.parseString(Files.readString(file)).getAsJsonObject()));
		}
		for (Path file : files(packs.get(PackType.SERVER_DATA), "data", "dimension/*.json"))
			server.addLevel(ResourceKey.create(Registries.DIMENSION, id(file)));
		// A level whose load returns false, if it is the overworld, gets a single stone layer at y
		// 63 from -16 to 16 on x and z, 33 by 33 = 1089 blocks; the game's default flat world is
		// made of bedrock, dirt and grass layers instead.
		for (ServerLevel level : server.getAllLevels())
			if (!level.load() && level == server.overworld())
				for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-16, 63, -16), new BlockPos(16, 63, 16)))
					level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
		post(new RegisterCommandsEvent(commands.getDispatcher()));
		// The load event goes out only for these two tables, each one empty, while the game posts
		// it for every loot table it loads, with that table's pools.
		for (String table : List.of("chests/simple_dungeon", "chests/abandoned_mineshaft"))
			post(new LootTableLoadEvent(ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace(table)), new LootTable()));
		post(new ServerStartingEvent(server));
		post(new ServerStartedEvent(server));

		player = new ServerPlayer(server, server.overworld(), id, "Dev");
		player.snapTo(0.5, 64, 0.5, 0, 0);
		server.getPlayerList().load(player);
		player.connection = new ServerGamePacketListenerImpl(player);
		server.overworld().addFreshEntity(player);
		server.getPlayerList().getPlayers().add(player);
		client.setConnection(new ClientPacketListener(player));
		client.level = new ClientLevel(server.overworld());
		client.player = new LocalPlayer(client.level);
		recipes(packs.get(PackType.SERVER_DATA));
		post(new ClientPlayerNetworkEvent.LoggingIn());
		post(new OnDatapackSyncEvent(server.getPlayerList(), player));
		post(new PlayerEvent.PlayerLoggedInEvent(player));
	}

	/**
	 * Lets the world run a second (20 ticks), as the server ticks while the joining client loads,
	 * then runs the lines of standard input; {@code quit} or the end of input stops.
	 */
	public static void main(String[] args) throws Exception {
		Launcher host = new Launcher(Path.of(args.length > 0 ? args[0] : "run"));
		for (int n = 0; n < 20; n++) host.tick();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; )
			if (!host.run(line)) return;
		host.stop();
	}

	public ServerPlayer player() { return player; }

	private static void post(Event event) { NeoForge.EVENT_BUS.post(event); }

	/** The files of the packs under {@code folder/<namespace>/} that match {@code glob}. */
	private static List<Path> files(List<Path> packs, String folder, String glob) throws IOException {
		List<Path> found = new ArrayList<>();
		for (Path pack : packs) {
			Path top = pack.resolve(folder);
			PathMatcher matcher = top.getFileSystem().getPathMatcher("glob:*/" + glob);
			if (Files.isDirectory(top)) try (Stream<Path> files = Files.walk(top, 3)) {
				files.filter(file -> matcher.matches(top.relativize(file))).forEach(found::add);
			}
		}
		return found;
	}

	/** Gives the client's recipe book the packs' shaped recipes, each in its own collection, as the server does at login. */
	private void recipes(List<Path> packs) throws IOException {
		for (Path file : files(packs, "data", "recipe/*.json")) {
			JsonObject recipe = JsonParser.parseString(Files.readString(file)).getAsJsonObject(), key = recipe.getAsJsonObject("key");
			if (!recipe.get("type").getAsString().equals("minecraft:crafting_shaped")) continue;
			List<String> rows = recipe.getAsJsonArray("pattern").asList().stream().map(JsonElement::getAsString).toList();
			List<SlotDisplay> slots = rows.stream().flatMap(row -> row.chars().mapToObj(c -> new SlotDisplay(c == ' ' ? List.of()
				: List.of(new ItemStack(item(key.get(Character.toString(c)).getAsString())))))).toList();
			JsonObject result = recipe.getAsJsonObject("result");
			ItemStack stack = new ItemStack(item(result.get("id").getAsString()), result.has("count") ? result.get("count").getAsInt() : 1);
			RecipeDisplayId id = new RecipeDisplayId(client.player.getRecipeBook().getCollections().size());
			client.player.getRecipeBook().getCollections().add(new RecipeCollection(List.of(new RecipeDisplayEntry(id,
				new ShapedCraftingRecipeDisplay(rows.get(0).length(), rows.size(), slots, new SlotDisplay(List.of(stack)))))));
		}
	}

	private static Item item(String id) {
		return BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)).orElseThrow(() -> new IllegalArgumentException("No item " + id));
	}

	/** The id of the pack file {@code data/<namespace>/<folder>/<path>.json}. */
	private static Identifier id(Path file) {
		return Identifier.fromNamespaceAndPath(file.getParent().getParent().getFileName().toString(), file.getFileName().toString().replace(".json", ""));
	}

	/**
	 * One tick of the server and the client, then one frame drawn and discarded, as the game draws
	 * between ticks; it takes at least a twentieth of a second as in the game.
	 */
	public void tick() {
		long due = System.nanoTime() + 50_000_000L;
		server.tickServer();
		// Only Post tick events are posted, and only after the whole server tick; the game also
		// posts Pre events, and it posts each level's events inside that level's own tick.
		for (ServerLevel level : server.getAllLevels()) post(new LevelTickEvent.Post(level));
		post(new ServerTickEvent.Post(server));
		client.tick();
		client.gui.frame(mouseX, mouseY);
		LockSupport.parkNanos(due - System.nanoTime());
	}

	public void stop() throws IOException {
		post(new ClientPlayerNetworkEvent.LoggingOut());
		post(new ServerStoppingEvent(server));
		post(new PlayerEvent.PlayerLoggedOutEvent(player));
		server.getPlayerList().save(player);
		for (ServerLevel level : server.getAllLevels()) level.save();
		post(new ServerStoppedEvent(server));
	}

	/** Runs one line, echoed first; false after {@code quit}. */
	public boolean run(String line) throws IOException {
		System.out.println("> " + line);
		String[] words = line.strip().split("\\s+");
		ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
		Screen screen = client.gui.screen();
		if (line.isBlank() || line.startsWith("#")) return true;
		try {
			if (line.startsWith("/")) commands.getDispatcher().execute(line.substring(1), new CommandSourceStack(server, player));
			else switch (words[0]) {
				case "quit" -> {
					stop();
					return false;
				}
				case "give" -> {
					player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(item(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1));
					player.getInventory().add(held);
				}
				case "place" -> print(useItem(pos(words).below(), held));
				case "useitem" -> print(words.length > 3 ? useItem(pos(words), held)
					: held.isEmpty() ? InteractionResult.PASS : held.getItem().use(player.level(), player, InteractionHand.MAIN_HAND));
				case "use" -> {
					BlockHitResult hit = hit(pos(words));
					// The client uses the block first, with its own level and player, then the server.
					useBlock(client.level, client.player, client.player.getItemInHand(InteractionHand.MAIN_HAND), hit);
					InteractionResult result = useBlock(player.level(), player, held, hit);
					print(result.consumesAction() ? result : useItem(hit.getBlockPos(), held));
				}
				case "interact", "attack" -> {
					Entity target = player.level().getEntitiesOfClass(Entity.class, new AABB(player.blockPosition()).inflate(64),
							e -> e != player && (words[1].equals("" + e.getId()) || words[1].equals("" + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()))))
						.stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElseThrow(() -> new IllegalArgumentException("No entity " + words[1]));
					// Interact calls only the entity's own interact, while the game's player
					// interaction then tries the held item on a living target when that does not
					// consume the action; attack always deals 1 damage whatever is held, while the
					// game's attack adds the weapon's damage.
					if (words[0].equals("interact")) print(target.interact(player, InteractionHand.MAIN_HAND, target.position()));
					else if (!target.skipAttackInteraction(player)) target.hurtServer(player.level(), new DamageSource("player", player), 1);
				}
				case "sneak" -> player.setShiftKeyDown(words.length < 2 || words[1].equals("on"));
				case "tick" -> {
					for (int n = words.length > 1 ? Integer.parseInt(words[1]) : 1; n > 0; n--) tick();
				}
				case "look" -> look(words.length > 1 ? Integer.parseInt(words[1]) : 6);
				case "screen" -> client.gui.frame(mouseX, mouseY).print().lines().forEach(text -> System.out.println("[screen] " + text));
				case "key" -> {
					int key = 0, modifiers = 0;
					for (String name : words[1].toUpperCase(Locale.ROOT).replace("CTRL", "CONTROL").split("\\+"))
						if (name.matches("SHIFT|CONTROL|ALT")) modifiers |= GLFW.class.getField("GLFW_MOD_" + name).getInt(null);
						else key = GLFW.class.getField("GLFW_KEY_" + name).getInt(null);
					if (screen == null) KeyMapping.click(key);
					else screen.keyPressed(new KeyEvent(key, 0, modifiers));
				}
				case "type" -> line.substring(line.indexOf("type ") + 5).codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
				case "click", "rclick" -> {
					String target = line.substring(line.indexOf("click ") + 6);
					int[] at = target.matches("\\d+ \\d+") ? new int[] {Integer.parseInt(words[1]), Integer.parseInt(words[2])}
						: client.gui.frame(mouseX, mouseY).texts().stream().filter(t -> t.text().contains(target))
							.map(t -> new int[] {t.x(), t.y() + 4}).findFirst().orElseThrow(() -> new IllegalArgumentException("No text " + target));
					MouseButtonEvent click = new MouseButtonEvent(mouseX = at[0], mouseY = at[1],
						words[0].equals("rclick") ? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT, 0);
					if (screen.mouseClicked(click, false)) screen.mouseReleased(click);
				}
				case "drag" -> {
					MouseButtonEvent from = new MouseButtonEvent(Integer.parseInt(words[1]), Integer.parseInt(words[2]), GLFW.GLFW_MOUSE_BUTTON_LEFT, 0);
					MouseButtonEvent to = new MouseButtonEvent(mouseX = Integer.parseInt(words[3]), mouseY = Integer.parseInt(words[4]),
						GLFW.GLFW_MOUSE_BUTTON_LEFT, 0);
					screen.mouseClicked(from, false);
					screen.mouseDragged(to, to.x() - from.x(), to.y() - from.y());
					screen.mouseReleased(to);
				}
				case "close" -> screen.onClose();
				default -> System.out.println("[error] Unknown verb " + words[0]);
			}
		} catch (CommandSyntaxException e) {
			System.out.println("[error] " + e.getMessage());
		} catch (RuntimeException | ReflectiveOperationException e) {
			System.out.println("[error] " + e);
			e.printStackTrace();
		}
		return true;
	}

	private static BlockPos pos(String[] words) {
		return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
	}

	private static void print(InteractionResult result) { System.out.println("[result] " + result); }

	private static BlockHitResult hit(BlockPos pos) { return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false); }

	/** The block's use by {@code user} in {@code level}: with the held item, then (on TRY_WITH_EMPTY_HAND) without. */
	private static InteractionResult useBlock(Level level, Player user, ItemStack held, BlockHitResult hit) {
		// Only the main hand counts here: the game skips the block's use when the player sneaks
		// with either hand holding something.
		if (user.isSecondaryUseActive() && !held.isEmpty()) return InteractionResult.PASS;
		BlockState state = level.getBlockState(hit.getBlockPos());
		InteractionResult result = state.useItemOn(held, level, user, InteractionHand.MAIN_HAND, hit);
		return result == InteractionResult.TRY_WITH_EMPTY_HAND ? state.useWithoutItem(level, user, hit) : result;
	}

	/** The held item used on the top of the block at {@code pos}. */
	private InteractionResult useItem(BlockPos pos, ItemStack held) {
		return held.isEmpty() ? InteractionResult.PASS
			: held.useOn(new UseOnContext(player.level(), player, InteractionHand.MAIN_HAND, held, hit(pos)));
	}

	/** The player's level, place and items, the blocks from the feet up within {@code radius}, and the entities. */
	private void look(int radius) {
		ServerLevel level = player.level();
		BlockPos feet = player.blockPosition();
		System.out.println("[look] " + level.dimension().identifier() + " at " + text(feet));
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
			if (!player.getInventory().getItem(slot).isEmpty()) System.out.println("[look] slot " + slot + ": " + player.getInventory().getItem(slot));
		for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-radius, 0, -radius), feet.offset(radius, radius, radius)))
			if (!level.getBlockState(pos).isAir()) System.out.println("[look] block " + text(pos) + " " + level.getBlockState(pos));
		for (Entity entity : level.getEntitiesOfClass(Entity.class, new AABB(feet).inflate(radius), entity -> entity != player))
			System.out.println("[look] entity " + entity.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " at " + text(entity.blockPosition()));
	}

	private static String text(BlockPos pos) { return pos.getX() + " " + pos.getY() + " " + pos.getZ(); }
}
