// Plain stand-in for the host's StructureTemplateManager.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.google.gson.*;
import com.mojang.serialization.JsonOps;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Templates put in, or read on first use from {@code data/<namespace>/structure/<path>.nbt} of the
 * data packs added; blocks the stand-in does not know are left out.
 */
public final class StructureTemplateManager {
	private final Map<Identifier, StructureTemplate> templates = new HashMap<>();
	private final List<Path> packs = new ArrayList<>();

	/**
	 * A template that no pack holds is not kept, so each get reads the packs again; the game
	 * caches the empty result too.
	 */
	public Optional<StructureTemplate> get(Identifier id) { return Optional.ofNullable(templates.computeIfAbsent(id, this::read)); }

	public void put(Identifier id, StructureTemplate template) { templates.put(id, template); }

	public void addPack(Path root) { packs.add(root); }

	private @Nullable StructureTemplate read(Identifier id) {
		for (Path pack : packs) {
			Path file = pack.resolve("data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt");
			if (!Files.isRegularFile(file)) continue;
			try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
				in.readByte();
				in.readUTF();
				JsonObject nbt = tag(10, in).getAsJsonObject();
				List<Optional<BlockState>> palette = new ArrayList<>();
				for (JsonElement state : nbt.getAsJsonArray("palette")) palette.add(BlockState.CODEC.parse(JsonOps.INSTANCE, state).result());
				Map<BlockPos, BlockState> blocks = new HashMap<>();
				for (JsonElement element : nbt.getAsJsonArray("blocks")) {
					JsonArray pos = element.getAsJsonObject().getAsJsonArray("pos");
					palette.get(element.getAsJsonObject().get("state").getAsInt()).ifPresent(state ->
						blocks.put(new BlockPos(pos.get(0).getAsInt(), pos.get(1).getAsInt(), pos.get(2).getAsInt()), state));
				}
				return new StructureTemplate(blocks);
			} catch (IOException e) {
				// A file that fails to read throws here, where the game logs it and gives no
				// template.
				throw new UncheckedIOException(e);
			}
		}
		return null;
	}

	/** A binary tag of the kinds templates use (ints, strings, lists and compounds) as JSON. */
	private static JsonElement tag(int type, DataInputStream in) throws IOException {
		return switch (type) {
			case 3 -> new JsonPrimitive(in.readInt());
			case 8 -> new JsonPrimitive(in.readUTF());
			case 9 -> {
				JsonArray list = new JsonArray();
				int element = in.readByte();
				for (int n = in.readInt(); n > 0; n--) list.add(tag(element, in));
				yield list;
			}
			case 10 -> {
				JsonObject compound = new JsonObject();
				for (int t; (t = in.readByte()) != 0; ) compound.add(in.readUTF(), tag(t, in));
				yield compound;
			}
			default -> throw new IOException("Unread tag type " + type);
		};
	}
}
