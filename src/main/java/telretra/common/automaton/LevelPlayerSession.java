package telretra.common.automaton;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

import telretra.common.i18n.ComponentMessages;
import telretra.common.terminal.ConsoleScreenBlockEntity;
import telretra.compat.world.Compat;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.world.PlayerSession;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;

/**
 * Binds a {@link PlayerSession} to a player's chat. Output sent from other
 * threads is queued and delivered, in order, on the next {@link #flush()}.
 * Input is read from the global per-player input queue.
 */
public final class LevelPlayerSession implements PlayerSession {
  /** The most input lines queued per player; the oldest line is dropped once it is full. */
  public static final int MAX_QUEUED_LINES = 32;

  /** Queued input lines, per player. */
  private static final Map<UUID, Deque<String>> INPUTS = new HashMap<>();
  /** Players whose screen editor is open — console output goes to the editor, not chat. */
  private static final Set<UUID> EDITORS = new HashSet<>();
  /** Where editor console output lands; chat unless replaced through {@link #setConsoleSink}. */
  private static BiConsumer<ServerPlayer, ConsoleLine> sink = LevelPlayerSession::chat;

  /**
   * Null for a session with no player behind it; then no input is read and no message reaches
   * chat.
   */
  private final @Nullable UUID owner;
  private final ServerLevel level;
  private final MinecraftServer server;
  /**
   * Null when no automaton drives the session; console text then reaches no screen.
   */
  private final @Nullable UUID automaton;
  /**
   * Filled from any thread and drained only on the server thread, hence a concurrent queue.
   */
  private final ConcurrentLinkedQueue<Queued> outbox = new ConcurrentLinkedQueue<>();
  /** Console text this session has emitted, as plain text. */
  private final StringBuilder console = new StringBuilder();

  /**
   * Arguments are copied on enqueue, so later changes by the sending thread cannot alter a queued
   * message.
   */
  private record Queued(MessageKey key, Map<String, Object> arguments) {}

  /** A session with no automaton behind it; its console text is relayed to no screen. */
  public LevelPlayerSession(@Nullable UUID owner, ServerLevel level) {
    this(owner, level, null);
  }

  public LevelPlayerSession(@Nullable UUID owner, ServerLevel level, @Nullable UUID automaton) {
    this.owner = owner;
    this.level = level;
    // Fails at construction rather than on the first send when the level has no server.
    this.server = Objects.requireNonNull(level.getServer());
    this.automaton = automaton;
  }

  /** Mark a player's screen editor open — their console output becomes editor lines. */
  public static void setEditorOpen(UUID player, boolean open) {
    if (open) {
      EDITORS.add(player);
    } else {
      EDITORS.remove(player);
    }
  }

  public static boolean editorOpen(UUID player) {
    return EDITORS.contains(player);
  }

  /** Where editor console output lands. */
  public static void setConsoleSink(BiConsumer<ServerPlayer, ConsoleLine> consoleSink) {
    sink = consoleSink;
  }

  /** Feeds one line into a player's input queue; blank lines are ignored. */
  public static void offer(UUID player, String line) {
    String trimmed = line.strip();
    if (trimmed.isEmpty()) {
      return;
    }
    // A queue is created lazily here and removed again by poll once it runs dry.
    Deque<String> queue = INPUTS.computeIfAbsent(player, p -> new ArrayDeque<>());
    // With 32 lines queued, a 33rd drops the oldest, so the queue holds the newest 32.
    if (queue.size() >= MAX_QUEUED_LINES) {
      queue.removeFirst();
    }
    queue.addLast(trimmed);
  }

  /** Appends lines to a player's input queue. */
  public static void preload(UUID player, List<String> lines) {
    // Neither strips, skips blanks nor caps at MAX_QUEUED_LINES, so a preload can exceed the
    // limit.
    INPUTS.computeIfAbsent(player, p -> new ArrayDeque<>()).addAll(lines);
  }

  /** Takes the next unread input line of a player, or empty. */
  public static Optional<String> poll(UUID player) {
    Deque<String> queue = INPUTS.get(player);
    if (queue == null) {
      return Optional.empty();
    }
    Optional<String> line = Optional.ofNullable(queue.poll());
    // Dropping the emptied queue keeps INPUTS from holding an entry for every player who ever
    // typed.
    if (queue.isEmpty()) {
      INPUTS.remove(player);
    }
    return line;
  }

  public static void clear(UUID player) {
    INPUTS.remove(player);
  }

  /** A player's unread input lines, oldest first. The queue itself is not drained. */
  public static List<String> unread(UUID player) {
    Deque<String> queue = INPUTS.get(player);
    return queue == null ? List.of() : List.copyOf(queue);
  }

  public String console() {
    return console.toString();
  }

  /** Replaces the console transcript with {@code text}, without delivering it again. */
  void seedConsole(String text) {
    console.setLength(0);
    console.append(text);
  }

  public Optional<UUID> owner() {
    return Optional.ofNullable(owner);
  }

  public TelretraLocale locale() {
    return player().map(ComponentMessages::locale).orElse(TelretraLocale.EN_US);
  }

  @Override
  public String playerId() {
    // An empty id stands for "no player" to callers of this interface.
    return owner == null ? "" : owner.toString();
  }

  @Override
  public void send(MessageKey key, Map<String, Object> arguments) {
    // Off-thread sends are only queued, because chat and block entities are touched on the server
    // thread.
    if (!server.isSameThread()) {
      outbox.add(new Queued(key, Map.copyOf(arguments)));
      return;
    }
    // Flushing first keeps order: anything queued earlier from another thread is delivered before
    // this message.
    flush();
    deliver(key, arguments);
  }

  /** Delivers everything queued from other threads. Server thread only. */
  public void flush() {
    for (Queued queued = outbox.poll(); queued != null; queued = outbox.poll()) {
      deliver(queued.key(), queued.arguments());
    }
  }

  private void deliver(MessageKey key, Map<String, Object> arguments) {
    // Captured before any delivery, so the transcript holds console text even when no player is
    // online.
    capture(console, key, arguments);
    // Console text is also relayed to the console screens linked to the automaton.
    boolean consoleText = key.equals(VmExecutionUnit.CONSOLE_KEY);
    if (consoleText && automaton != null) {
      String text = String.valueOf(arguments.get("text"));
      for (ConsoleScreenBlockEntity screen : ConsoleScreenBlockEntity.linkedTo(level, automaton)) {
        screen.append(text);
      }
    }
    player().ifPresent(player -> {
      // An editor-open player reads the program's console in the editor; other
      // messages stay in chat.
      if (consoleText && EDITORS.contains(player.getUUID())) {
        sink.accept(player, new ConsoleLine(
            String.valueOf(arguments.get("text")), "stderr".equals(arguments.get("stream"))));
        return;
      }
      Component line = ComponentMessages.forPlayer(player).literal(key, arguments);
      // Messages that render to empty text are not sent, so blank chat lines never appear.
      if (!line.getString().isEmpty()) {
        Compat.tell(player, line);
      }
    });
  }

  /** Default sink: sends the console line to the player as a chat message. */
  private static void chat(ServerPlayer player, ConsoleLine line) {
    Component text = ComponentMessages.forPlayer(player)
        .literal(VmExecutionUnit.CONSOLE_KEY,
            java.util.Map.of("text", line.text(), "stream", line.stderr() ? "stderr" : "stdout"));
    if (!text.getString().isEmpty()) {
      Compat.tell(player, text);
    }
  }

  /** Appends console text to the transcript. */
  static void capture(StringBuilder console, MessageKey key, Map<String, Object> arguments) {
    if (key.equals(VmExecutionUnit.CONSOLE_KEY)) {
      console.append(String.valueOf(arguments.get("text")));
    }
  }

  @Override
  public Optional<String> readLine() {
    // Input queues are plain HashMaps, so reading them is valid only on the server thread.
    assert server.isSameThread() : "readLine off the server thread";
    return owner == null ? Optional.empty() : poll(owner);
  }

  @Override
  public boolean holdsInput() {
    // Input is held while the owner's editor is open, so the editor takes the typed lines.
    return owner != null && EDITORS.contains(owner);
  }

  private Optional<ServerPlayer> player() {
    if (owner == null) {
      return Optional.empty();
    }
    // Finds the owner only in this level; an owner in another dimension counts as absent.
    List<ServerPlayer> players = level.getPlayers(p -> p.getUUID().equals(owner));
    return players.isEmpty() ? Optional.empty() : Optional.of(players.get(0));
  }
}
