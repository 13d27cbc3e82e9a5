package telretra.common.terminal;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import telretra.common.automaton.MinerEntity;
import telretra.common.config.TelretraConfig;
import telretra.common.mission.MissionSessions;
import telretra.common.persistence.ProjectData;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.quest.Quests;
import telretra.compat.base.TelretraItem;
import telretra.compat.stack.StackData;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.model.Quest;

/**
 * The program disk: an item that stores a project's files. Using it while sneaking, or using a
 * blank disk, saves the code of a miner or terminal onto it; otherwise the disk loads its project
 * onto a terminal, asking for a second click before overwriting existing code. A disk whose data
 * this build cannot read is refused rather than overwritten.
 */
public final class ProgramDisk extends TelretraItem {
  /** Total characters one disk holds, summed over all its files. */
  public static final int MAX_CHARS = 32767;

  /** Window in ticks for confirming an overwrite with a second right-click (terminal loads). */
  public static final int CONFIRM_TICKS = 100;

  /**
   * A disk counts as blank only when this key is absent, so a pack that is present but unreadable
   * is never treated as blank.
   */
  private static final String VERSION_KEY = "telretra_schema_version";
  private static final String BLANK_KEY = "ui.telretra.bot.disk.blank";
  private static final String USE_KEY = "ui.telretra.bot.disk.use";
  private static final String LINES_KEY = "ui.telretra.bot.disk.lines";
  private static final String SAVED_KEY = "ui.telretra.bot.disk.saved";
  private static final String LOADED_KEY = "ui.telretra.bot.disk.loaded";
  private static final String CONFIRM_KEY = "ui.telretra.bot.disk.confirm";
  private static final String EMPTY_KEY = "ui.telretra.bot.disk.empty";
  private static final String TOO_LARGE_KEY = "ui.telretra.bot.disk.too_large";
  private static final String UNREADABLE_KEY = "ui.telretra.bot.disk.unreadable";
  private static final String NO_TERMINAL_KEY = "ui.telretra.bot.disk.no_terminal";
  private static final String MISSION_KEY = "ui.telretra.bot.disk.mission";
  private static final String ADOPTED_KEY = "ui.telretra.bot.disk.adopted";
  private static final String RUNNING_KEY = "ui.telretra.bot.refused.running";
  private static final String TERMINAL_UNREADABLE_KEY = "ui.telretra.terminal.data_unreadable";

  /** A pending terminal-load confirmation: where, and when it was asked. */
  private record Pending(GlobalPos terminal, long tick) {}

  /** Open overwrite confirmations, one per player, kept in memory only. */
  private static final Map<UUID, Pending> PENDING = new HashMap<>();

  public ProgramDisk(Item.Properties properties) {
    super(properties);
  }

  /** Whether this disk carries no pack yet. */
  public static boolean blank(ItemStack stack) {
    // Blank depends on the version key alone, not on whether any files decode.
    return !StackData.in(stack).has(VERSION_KEY);
  }

  /** Decodes the carried pack, or nothing when the disk is blank or cannot be decoded. */
  public static Optional<ProjectData> read(ItemStack stack) {
    return StackData.read(stack, ProjectData.CODEC);
  }

  /** Whether a carried pack exists but cannot be read back. */
  public static boolean unreadable(ItemStack stack) {
    // A blank disk is never unreadable, even though read() also returns nothing for it.
    return !blank(stack) && read(stack).isEmpty();
  }

  /** Stores {@code project} on the disk. */
  public static void write(ItemStack stack, ProjectData project) {
    StackData.write(stack, ProjectData.CODEC, project);
  }

  /**
   * Handles a disk used on {@code miner}: a save copies the bound terminal's project if it carries
   * one, else the miner's own; a load goes onto the bound terminal.
   */
  public static InteractionResult onMiner(ServerPlayer player, MinerEntity miner, ItemStack disk) {
    boolean save = saves(player, disk);
    // Refusals are checked before the terminal is resolved, so a miner with a mission area is
    // refused without looking one up.
    Optional<String> refused = refusal(player, miner, save);
    if (refused.isPresent()) {
      return tell(player, refused.get());
    }
    Optional<TerminalBlockEntity> terminal =
        TerminalBlockEntity.forMiner(Levels.of(player), miner, player.getUUID());
    // A terminal in a mission blocks saving as well as loading.
    if (terminal.isPresent() && mission(player, terminal.get())) {
      return tell(player, MISSION_KEY);
    }
    if (save) {
      // The terminal's files win over the miner's own project only when the terminal carries a
      // project.
      return terminal.filter(TerminalBlockEntity::carriesProject).isPresent()
          ? save(player, disk, terminal.get())
          : save(player, disk, miner.data().project());
    }
    // Loading needs a bound terminal, because a disk never writes straight onto a miner.
    return terminal.isPresent() ? load(player, disk, terminal.get()) : tell(player, NO_TERMINAL_KEY);
  }

  /**
   * Handles a disk used on a terminal; a miner bound to it is checked along the same refusal path
   * as a disk used on the miner.
   */
  static InteractionResult onTerminal(ServerPlayer player, TerminalBlockEntity terminal, ItemStack disk) {
    if (mission(player, terminal)) {
      return tell(player, MISSION_KEY);
    }
    boolean save = saves(player, disk);
    Optional<String> refused = terminal.boundMiner(Levels.of(player), player.getUUID())
        .flatMap(miner -> refusal(player, miner, save));
    if (refused.isPresent()) {
      return tell(player, refused.get());
    }
    return save ? save(player, disk, terminal) : load(player, disk, terminal);
  }

  @Override
  public InteractionResult useOn(UseOnContext context) {
    // Only terminals react; on any other block the item passes so normal use goes on.
    if (context.getLevel().getBlockEntity(context.getClickedPos()) instanceof TerminalBlockEntity terminal) {
      return context.getPlayer() instanceof ServerPlayer player
          ? onTerminal(player, terminal, context.getItemInHand())
          : InteractionResult.SUCCESS;
    }
    return InteractionResult.PASS;
  }

  @Override
  public void tooltip(ItemStack stack, Consumer<Component> lines) {
    if (blank(stack)) {
      lines.accept(Texts.translatable(BLANK_KEY).withStyle(ChatFormatting.GRAY));
      return;
    }
    Optional<ProjectData> project = read(stack);
    if (project.isEmpty()) {
      lines.accept(Texts.translatable(UNREADABLE_KEY).withStyle(ChatFormatting.GRAY));
      return;
    }
    Map<String, String> files = project.get().files();
    // The total is the sum of each file's line count, so two files of 3 and 4 lines show 7.
    long count = files.values().stream().mapToLong(text -> text.lines().count()).sum();
    files.keySet().forEach(name -> lines.accept(Texts.literal(name).withStyle(ChatFormatting.GRAY)));
    lines.accept(Texts.translatable(LINES_KEY, count).withStyle(ChatFormatting.GRAY));
    lines.accept(Texts.translatable(USE_KEY).withStyle(ChatFormatting.GRAY));
  }

  /** Whether this click stores code onto the disk instead of loading from it. */
  private static boolean saves(ServerPlayer player, ItemStack disk) {
    // A blank disk always saves, because it has nothing to load.
    return player.isSecondaryUseActive() || blank(disk);
  }

  private static boolean mission(ServerPlayer player, TerminalBlockEntity terminal) {
    return MissionSessions.of(Levels.of(player).getServer()).ownerOf(terminal).isPresent();
  }

  /**
   * Why this miner cannot be copied to or from right now, if anything. A miner with a mission area
   * is always refused; a running miner may still be saved from.
   */
  private static Optional<String> refusal(ServerPlayer player, MinerEntity miner, boolean save) {
    if (miner.area().isPresent()) return Optional.of(MISSION_KEY);
    // A running miner is refused for loads, while saves from it go through.
    return miner.refusal(player.getUUID()).filter(key -> !save || !key.equals(RUNNING_KEY));
  }

  /** Saves the terminal's files onto the disk. */
  private static InteractionResult save(ServerPlayer player, ItemStack disk, TerminalBlockEntity terminal) {
    // Saving would write an empty or partial copy of data the terminal could not decode.
    if (terminal.projectKeptRaw()) {
      return tell(player, TERMINAL_UNREADABLE_KEY);
    }
    return save(player, disk, ProjectData.of(terminal.files()));
  }

  /** Writes {@code project} onto one disk, split off the stack when it holds more than one. */
  private static InteractionResult save(ServerPlayer player, ItemStack disk, ProjectData project) {
    // A pack this build cannot read is never overwritten.
    if (unreadable(disk)) {
      return tell(player, UNREADABLE_KEY);
    }
    if (project.files().isEmpty()) {
      return tell(player, EMPTY_KEY);
    }
    // The limit counts UTF-16 chars across all files: files of 20000 and 13000 sum to 33000, above
    // 32767, and are refused.
    int chars = project.files().values().stream().mapToInt(String::length).sum();
    if (chars > MAX_CHARS) {
      return tell(player, TOO_LARGE_KEY, chars, MAX_CHARS);
    }
    // Only one disk of a stack is written; it goes back into the inventory and the rest of the
    // stack stays blank.
    if (disk.getCount() > 1) {
      ItemStack one = disk.split(1);
      write(one, project);
      player.getInventory().placeItemBackInInventory(one);
    } else {
      write(disk, project);
    }
    return done(player, SAVED_KEY, project.files().size(), SoundEvents.BOOK_PAGE_TURN);
  }

  private static InteractionResult load(ServerPlayer player, ItemStack disk, TerminalBlockEntity terminal) {
    Optional<ProjectData> read = read(disk);
    if (read.isEmpty()) {
      return tell(player, UNREADABLE_KEY);
    }
    // The terminal keeps data it could not read; loading over it would destroy that data.
    if (terminal.projectKeptRaw()) {
      return tell(player, TERMINAL_UNREADABLE_KEY);
    }
    ProjectData project = read.get();
    Optional<FileOperations.Refusal> refused = overLimits(project);
    if (refused.isPresent()) {
      return tell(player, refused.get().key(), refused.get().arguments().toArray());
    }
    // Overwriting existing code asks for a second click on the same terminal within the window.
    GlobalPos at = GlobalPos.of(Levels.of(player).dimension(), terminal.getBlockPos());
    long now = Levels.of(player).getGameTime();
    // The pending entry is taken off on every load attempt, so a confirmation works once and a
    // click elsewhere clears it.
    Pending pending = PENDING.remove(player.getUUID());
    boolean confirmed = pending != null
        && pending.terminal().equals(at)
        && now >= pending.tick()
        && now - pending.tick() <= CONFIRM_TICKS;
    // Loading the same code again changes nothing and fires no quest event.
    boolean changes = !terminal.files().equals(project.files());
    // An empty terminal, or identical code, loads at once with no confirmation.
    if (!confirmed && terminal.carriesProject() && changes) {
      PENDING.put(player.getUUID(), new Pending(at, now));
      return tell(player, CONFIRM_KEY);
    }
    // The terminal can still refuse the write, and in that case nothing counts as loaded.
    if (!terminal.replaceFiles(project)) {
      return tell(player, UNREADABLE_KEY);
    }
    return loaded(player, project.files().size(), changes);
  }

  /**
   * Copies a miner's project onto a terminal that carries none, when the player may control the
   * miner, it has no mission area, the project fits the file limits and the terminal is not in a
   * mission.
   */
  public static void adopt(ServerPlayer player, TerminalBlockEntity terminal, MinerEntity miner) {
    ProjectData project = miner.data().project();
    if (terminal.carriesProject()
        || miner.area().isPresent()
        || !miner.canControl(player.getUUID())
        || project.files().equals(terminal.files())) {
      return;
    }
    if (overLimits(project).isPresent() || mission(player, terminal)) {
      return;
    }
    if (terminal.replaceFiles(project)) {
      Compat.tell(player, Texts.translatable(ADOPTED_KEY));
    }
  }

  /** The first file limit {@code project} breaks, if any. */
  private static Optional<FileOperations.Refusal> overLimits(ProjectData project) {
    // Paths accepted so far are passed to each check, so limits that depend on earlier files see
    // them in name order.
    Set<String> paths = new TreeSet<>();
    for (Map.Entry<String, String> file : project.files().entrySet()) {
      Optional<FileOperations.Refusal> refused = FileOperations.refuseWrite(
          paths, file.getKey(), file.getValue().length(), TelretraConfig.current());
      if (refused.isPresent()) {
        return refused;
      }
      paths.add(file.getKey());
    }
    return Optional.empty();
  }

  private static InteractionResult loaded(ServerPlayer player, int files, boolean changed) {
    InteractionResult result = done(player, LOADED_KEY, files, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT);
    // Quest and advancement fire only when the terminal's files really changed.
    if (changed) {
      Quests.event(player, Quest.Event.COPY_CODE);
      TelretraAdvancements.fire(player, "code_transferred", 1);
    }
    return result;
  }

  private static InteractionResult done(ServerPlayer player, String key, int files, SoundEvent sound) {
    Compat.tell(player, Texts.translatable(key, files));
    // The sound plays at the player's position for everyone nearby; a null player means no one is
    // left out.
    Levels.of(player).playSound(null, player.blockPosition(), sound, SoundSource.PLAYERS, 1f, 1f);
    return InteractionResult.CONSUME;
  }

  private static InteractionResult tell(ServerPlayer player, String key, Object... args) {
    Compat.tell(player, Texts.translatable(key, args));
    return InteractionResult.CONSUME;
  }
}
