// Plain stand-in for the host's DimensionDataStorage.
package net.minecraft.world.level.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * A level's saved data, each read from {@code <folder>/<namespace>/<path>.json} on first use and
 * written back by {@link #saveAll()}. A file that does not read gives an empty store.
 */
public final class DimensionDataStorage {
	private final Path folder;
	private final Map<SavedDataType<?>, SavedData> loaded = new LinkedHashMap<>();

	public DimensionDataStorage(Path folder) { this.folder = folder; }

	private Path file(SavedDataType<?> type) {
		// JSON files here; the game keeps saved data as compressed NBT .dat files.
		return folder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".json");
	}

	@SuppressWarnings("unchecked")
	public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
		return (T) loaded.computeIfAbsent(type, this::read);
	}

	private <T extends SavedData> T read(SavedDataType<T> type) {
		Path file = file(type);
		if (Files.isRegularFile(file)) {
			try {
				JsonElement json = JsonParser.parseString(Files.readString(file));
				T data = type.codec().parse(JsonOps.INSTANCE, json).result().orElse(null);
				if (data != null) return data;
			} catch (IOException | RuntimeException e) {
				// An unreadable file gives an empty store, as a missing one does.
			}
		}
		return type.constructor().get();
	}

	/** Writes every store that is dirty. */
	public void saveAll() {
		loaded.forEach((type, data) -> {
			if (data.isDirty()) write(type, data);
		});
	}

	@SuppressWarnings("unchecked")
	private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
		type.codec().encodeStart(JsonOps.INSTANCE, (T) data).result().ifPresent(json -> {
			try {
				Files.createDirectories(file(type).getParent());
				Files.writeString(file(type), json.toString());
				data.setDirty(false);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}
}
