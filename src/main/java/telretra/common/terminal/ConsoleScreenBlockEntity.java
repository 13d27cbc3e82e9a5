package telretra.common.terminal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.automaton.MinerEntity;
import telretra.common.persistence.TelretraCodecs;
import telretra.compat.base.TelretraBlockEntity;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;

/**
 * The console screen block entity. It links to one miner by {@code UUID} and keeps the lines
 * pushed to it in a {@link ScreenLines} ring that is saved and synced to the client, which reads
 * {@link #lines()} from here.
 */
public final class ConsoleScreenBlockEntity extends TelretraBlockEntity {
  /**
   * Replaced whole on every load, so it is never null.
   */
  private ScreenLines lines = new ScreenLines();
  /**
   * Null means the screen is not linked; it is saved as absent.
   */
  private @Nullable UUID linked;

  public ConsoleScreenBlockEntity(BlockPos pos, BlockState state) {
    super(TelretraContent.SCREEN_BLOCK_ENTITY, pos, state);
  }

  public List<String> lines() {
    return lines.lines();
  }

  public Optional<UUID> linkedAutomaton() {
    return Optional.ofNullable(linked);
  }

  /** Links this screen to {@code automaton}. */
  public void link(UUID automaton) {
    linked = automaton;
    // Marks the entity dirty so the new link is saved, but sends no client update.
    setChanged();
  }

  /**
   * Links the miner found by {@link TerminalBlockEntity#nearestMiner}. Returns whether one was
   * found.
   */
  public boolean linkNearest(ServerLevel level) {
    Optional<MinerEntity> nearest = TerminalBlockEntity.nearestMiner(level, worldPosition);
    // When no miner is found, any earlier link is kept.
    nearest.ifPresent(miner -> link(miner.uuid()));
    return nearest.isPresent();
  }

  /** Pushes one line and, if the ring changed, sends the update to clients. */
  public void append(String text) {
    // A line that leaves the ring unchanged skips the save mark and the client update.
    if (!lines.append(text)) {
      return;
    }
    setChanged();
    if (level != null) {
      // The state is passed as both old and new, since only the entity data changed and the update
      // exists to resync it.
      level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
  }

  /**
   * Every console screen around {@code automaton} that is linked to it, or none when the miner is
   * not loaded in {@code level}.
   */
  public static List<ConsoleScreenBlockEntity> linkedTo(ServerLevel level, UUID automaton) {
    // A miner that is not loaded yields an empty list even if screens still hold its UUID.
    if (!(level.getEntity(automaton) instanceof MinerEntity miner)) {
      return List.of();
    }
    List<ConsoleScreenBlockEntity> linked = new ArrayList<>();
    for (ConsoleScreenBlockEntity screen :
        TerminalBlockEntity.around(level, miner.blockPos(), ConsoleScreenBlockEntity.class)) {
      if (automaton.equals(screen.linked)) {
        linked.add(screen);
      }
    }
    return linked;
  }

  @Override
  public boolean syncsToClient() {
    return true;
  }

  @Override
  public void loadData(DataIn in) {
    Optional<ScreenLines> decoded = in.getRoot(ScreenLines.MAP_CODEC);
    Optional<Integer> version = in.getInt("telretra_schema_version");
    // A missing version means nothing was saved, so an empty ring is expected and is not logged.
    if (decoded.isEmpty() && version.isPresent()) {
      // Lines this build cannot decode leave an empty ring instead of failing the load.
      TelretraMod.LOGGER.info(
          "Screen at {}: lines of schema {} not decodable by this build ({}), ring empty",
          worldPosition,
          version.get(),
          version.get() > 1 ? "newer build" : "undecodable lines");
    }
    // The ring falls back to empty whenever decoding fails, and the link is read separately.
    lines = decoded.orElseGet(ScreenLines::new);
    linked = in.get("telretra_automaton", TelretraCodecs.UUID_INTS).orElse(null);
  }

  @Override
  public void saveData(DataOut out) {
    out.putRoot(ScreenLines.MAP_CODEC, lines);
    // An unlinked screen writes no automaton entry, which loads back as null.
    out.putNullable("telretra_automaton", TelretraCodecs.UUID_INTS, linked);
  }
}
