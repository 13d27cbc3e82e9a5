// Plain stand-in for the host's ServerChunkCache.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

public final class ServerChunkCache {
	private final ServerLevel level;

	ServerChunkCache(ServerLevel level) { this.level = level; }

	/** The chunk if anything was ever set in it, else null. */
	public @Nullable LevelChunk getChunkNow(int x, int z) { return level.chunkNow(x, z); }
}
