package telretra.common.automaton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.config.TelretraConfig;
import telretra.common.content.BuiltinContent;
import telretra.common.progression.TelretraAdvancements;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.content.ContentId;
import telretra.content.model.AutomatonDefinition;
import telretra.content.quest.QuestCheck;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.runtime.CpuTier;
import telretra.content.runtime.RamTier;
import telretra.content.runtime.SchedulerConfig;
import telretra.content.runtime.TickReport;
import telretra.content.runtime.TickScheduler;
import telretra.content.runtime.VmWorkers;
import telretra.content.world.NetworkChannel;
import telretra.content.world.WorldCommand;

/**
 * The per-level scheduler binding: owns the {@link TickScheduler} for one dimension, wraps
 * every live automaton entity into the scheduler, and drains the resulting report into the
 * game (owner messages, halt feedback). One instance per level, driven from the server tick.
 */
public final class LevelAutomata {
  public static final String SAY_KEY = "ui.telretra.bot.say";
  public static final String HALTED_KEY = "ui.telretra.bot.halted";
  public static final String FAULTED_KEY = "ui.telretra.bot.faulted";
  public static final String OVERHEATED_KEY = "ui.telretra.bot.overheated";
  public static final String THROTTLED_KEY = "ui.telretra.bot.throttled";
  public static final String OUTSIDE_BEACON_KEY = "ui.telretra.bot.outside_beacon";
  /** The fallback miner body, used when the content registry has no definition. */
  static final AutomatonModel MODEL = new AutomatonModel(new ContentId("telretra", "miner"), new AutomatonModel.Hardware(CpuTier.T1, RamTier.T3.bytes(), 8, 0));
  static final AutomatonModel BUILDER_MODEL = new AutomatonModel(new ContentId("telretra", "builder"), new AutomatonModel.Hardware(CpuTier.T1, RamTier.T3.bytes(), 8, 0));
  static final ContentId FARMER_ID = new ContentId("telretra", "farmer");

  /**
   * What the scheduler knows about one entity. Generation tracks the entity's own, so a
   * replaced body is unregistered and registered afresh.
   */
  private record Registered(MinerEntity entity, Automaton automaton, int generation) {
  }

  /**
   * No antenna network: sends are dropped and nothing is received.
   */
  private static final NetworkChannel NO_ANTENNA = new NetworkChannel() {
    @Override
    public boolean send(long sender, long recipient, String payload) {
      return false;
    }

    @Override
    public List<NetworkChannel.NetworkMessage> poll(long recipient) {
      return List.of();
    }
  };

  private static final Map<ServerLevel, LevelAutomata> INSTANCES = new HashMap<>();
  /**
   * The per-server runtime: the VM worker pool, the wall-clock budget and the hidden replay thread.
   */
  private record ServerRuntime(
      ExecutorService pool,
      WallClockBudget budget,
      ExecutorService replay) {
  }

  /** The per-server runtime, keyed by server instance. */
  private static final Map<MinecraftServer, ServerRuntime> RUNTIMES = new HashMap<>();
  /** The budget clock, replaceable through {@link #setNanos}. */
  private static LongSupplier nanos = () -> 0;

  private final ServerLevel level;
  private final LevelWorldAccess world;
  private final TickScheduler scheduler;
  private final ExecutionUnitFactory factory;
  private final Map<UUID, Registered> registered = new LinkedHashMap<>();
  private @Nullable TickReport lastReport;

  private LevelAutomata(ServerLevel level, ExecutionUnitFactory factory) {
    this.level = level;
    this.world = new LevelWorldAccess(level);
    ServerRuntime runtime = runtime(Objects.requireNonNull(level.getServer()));
    this.scheduler = new TickScheduler(
        world, world, world, NO_ANTENNA,
        new SchedulerConfig(runtime.budget(), TelretraConfig.current().watchdogTicks()),
        runtime.budget());
    this.factory = factory;
  }

  private static ServerRuntime runtime(MinecraftServer server) {
    // One runtime per server, shared by all its levels, so the worker pool and global budget are
    // not duplicated for each dimension.
    return RUNTIMES.computeIfAbsent(server, key -> {
      TelretraConfig cfg = TelretraConfig.current();
      ExecutorService pool = VmWorkers.newPool(cfg.workerPoolSizeOrDefault());
      return new ServerRuntime(
          pool,
          new WallClockBudget(cfg.globalBudgetNanos(), nanos, pool),
          Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Telretra-Hidden-Replay");
            // A daemon thread, so a pending replay never keeps the JVM alive at exit.
            t.setDaemon(true);
            return t;
          }));
    });
  }

  /** The shared replay thread - one per server, not one per level. */
  public static ExecutorService replayWorker(MinecraftServer server) {
    return runtime(server).replay();
  }

  /** Sets the clock read by budgets created afterwards. */
  public static void setNanos(LongSupplier clock) {
    nanos = clock;
  }

  public static WallClockBudget budget(MinecraftServer server) {
    return runtime(server).budget();
  }

  /** Called once per server tick: opens the next global budget window. */
  public static void endServerTick(MinecraftServer server) {
    ServerRuntime runtime = RUNTIMES.get(server);
    if (runtime != null) {
      runtime.budget().endTick();
    }
  }

  public static LevelAutomata of(ServerLevel level, ExecutionUnitFactory factory) {
    // The factory is used only when the level's instance is first created; later calls return the
    // existing instance and ignore it.
    return INSTANCES.computeIfAbsent(level, key -> new LevelAutomata(key, factory));
  }

  /** The model id an entity-type summon starts from. */
  static ContentId modelIdOf(EntityType<?> type) {
    if (type.equals(TelretraContent.FARMER)) {
      return FARMER_ID;
    }
    // Entity types other than farmer and builder start from the fallback miner model.
    return (type.equals(TelretraContent.BUILDER) ? BUILDER_MODEL : MODEL).type();
  }

  /** The runtime model for a stored body, looked up in the content registry. */
  static AutomatonModel modelOf(ContentId id) {
    return BuiltinContent.automaton(id)
        .map(LevelAutomata::modelOf)
        .orElse(id.equals(BUILDER_MODEL.type()) ? BUILDER_MODEL : MODEL);
  }

  /** The body a resolved definition boots execution from: its declared starting fit. */
  static AutomatonModel modelOf(AutomatonDefinition definition) {
    return definition.model();
  }

  /** The inventory slots of a stored body, 16 when the registry has no definition. */
  static int slotsOf(ContentId id) {
    return BuiltinContent.automaton(id)
        .map(AutomatonDefinition::inventorySlots)
        .orElse(MinerEntity.INVENTORY_SLOTS);
  }

  /** The last tick's report, or empty when the last tick ran no automata. */
  public Optional<TickReport> lastReport() {
    return Optional.ofNullable(lastReport);
  }

  /** The automata of a level, or empty when none has been created for it. */
  public static Optional<LevelAutomata> existing(ServerLevel level) {
    return Optional.ofNullable(INSTANCES.get(level));
  }

  /**
   * The running scheduler's tick counter, or 0 for a level without an automata instance.
   */
  public static long tickOf(ServerLevel level) {
    return existing(level).map(a -> a.scheduler().tick()).orElse(0L);
  }

  public static void shutdown(MinecraftServer server) {
    for (ServerLevel level : server.getAllLevels()) {
      // Per-level instances are dropped before the pool stops, so a later tick cannot reach a
      // shut-down scheduler through this map.
      INSTANCES.remove(level);
    }
    ServerRuntime runtime = RUNTIMES.remove(server);
    if (runtime != null) {
      runtime.pool().shutdownNow();
      runtime.replay().shutdownNow();
    }
  }

  public TickScheduler scheduler() {
    return scheduler;
  }

  /**
   * The registered automaton for an entity, or empty before its first registration sync.
   */
  public Optional<Automaton> automatonOf(MinerEntity miner) {
    return Optional.ofNullable(registered.get(miner.uuid())).map(Registered::automaton);
  }

  /**
   * One server tick: synchronize the registry with the world's live entities, run a cycle,
   * pass each say-command to the owner, sync every entity from its automaton, and end the run
   * of the bodies that finished.
   */
  public void tick() {
    lastReport = null;
    Map<UUID, MinerEntity> live = new LinkedHashMap<>();
    // Sorted by UUID so registration order is stable.
    List<MinerEntity> miners = new ArrayList<>(Compat.entities(level, MinerEntity.class, m -> !m.isRemoved()));
    miners.sort(Comparator.comparing(Entity::getUUID));
    for (MinerEntity miner : miners) {
      live.put(miner.uuid(), miner);
    }
    // Stale entries are dropped first so their sequences are freed before newcomers pick theirs.
    dropStale(live);
    // A newcomer without a free sequence gets the next one past the highest persisted sequence.
    long nextSequence = 0;
    Set<Long> usedSequences = new HashSet<>();
    for (MinerEntity miner : miners) {
      nextSequence = Math.max(nextSequence, miner.data().sequence());
    }
    for (Registered existing : registered.values()) {
      usedSequences.add(existing.automaton().sequence());
    }
    for (MinerEntity miner : miners) {
      Registered current = registered.get(miner.uuid());
      // A miner is re-registered when new or when its generation changed, and only once it has an
      // execution unit.
      if ((current == null || current.generation() != miner.data().generation()) && miner.ensureUnit(factory)) {
        long sequence = miner.data().sequence();
        // Sequence 0 is treated as unassigned. A sequence already used by another registered
        // automaton is replaced, so sequences stay unique within the level.
        if (sequence == 0L || !usedSequences.add(sequence)) {
          // This starts just past the highest persisted sequence, wrapping to 1 at Long.MAX_VALUE;
          // the loop then skips any that are taken.
          sequence = nextSequence < Long.MAX_VALUE ? ++nextSequence : 1L;
          while (!usedSequences.add(sequence)) {
            sequence++;
          }
          miner.setSequence(sequence);
        }
        Automaton automaton = scheduler.register(
            miner.entityId(), miner.data().model(), miner.unit().orElseThrow(), sequence);
        registered.put(miner.uuid(),
            new Registered(miner, automaton, miner.data().generation()));
      }
    }
    // With no automata the tick returns before running the scheduler, so lastReport stays empty.
    if (registered.isEmpty()) {
      return;
    }
    // End-of-run announcements need last tick's states to detect a transition.
    Map<UUID, AutomatonState> before = new LinkedHashMap<>();
    Set<UUID> throttledBefore = new HashSet<>();
    for (Registered entry : registered.values()) {
      before.put(entry.entity().uuid(), entry.automaton().state());
      if (entry.automaton().throttled()) {
        throttledBefore.add(entry.entity().uuid());
      }
      // Pause state, bounds and step requests are pushed into each automaton before the cycle
      // runs, so they apply within the same tick.
      entry.automaton().setPaused(entry.entity().paused());
      entry.automaton().setBounds(entry.entity().arenaBounds().orElse(null));
      // A pending step request lets the automaton run a single step.
      if (entry.entity().takeStepRequest()) {
        entry.automaton().requestStep();
      }
      // Keyframes are armed only while the owner's editor is open.
      entry.entity().armKeyframe(entry.entity().owner()
          .map(LevelPlayerSession::editorOpen).orElse(false));
    }
    TickReport report = scheduler.runTick();
    lastReport = report;
    // Push mailbox changes to the clients.
    for (Registered entry : registered.values()) {
      entry.entity().flushMessages();
    }
    for (TickReport.AppliedCommand applied : report.commands()) {
      if (applied.command() instanceof WorldCommand.Say say && applied.succeeded()) {
        tellOwner(say.actor(), Texts.translatable(SAY_KEY, say.text()));
        // The bot also shows what it said, in-world.
        if (level.getEntity((int) say.actor()) instanceof MinerEntity miner) {
          miner.say(say.text());
        }
      }
      if (applied.command() instanceof WorldCommand.Emote emote && applied.succeeded()
          && level.getEntity((int) emote.actor()) instanceof MinerEntity miner) {
        emote(miner, emote.kind());
      }
      // Record each block position a successful command changed on the acting bot.
      var changed = QuestCheck.changedBy(applied.command());
      if (changed != null && applied.succeeded()
          && level.getEntity((int) applied.command().actor()) instanceof MinerEntity bot) {
        bot.recordChange(changed);
      }
      // Advancements see only commands that succeeded.
      ServerPlayer owner = applied.succeeded() ? ownerOf(applied.command().actor()) : null;
      if (owner != null) {
        TelretraAdvancements.applied(owner, applied.command());
      }
    }
    List<MinerEntity> ended = new ArrayList<>();
    for (Registered entry : registered.values()) {
      MinerEntity miner = entry.entity();
      Automaton automaton = entry.automaton();
      miner.syncFrom(automaton);
      // Heat throttle is a gameplay moment worth one chat line, announced once on entry.
      if (automaton.throttled() && !throttledBefore.contains(miner.uuid())) {
        tellOwner(miner.entityId(), Texts.translatable(THROTTLED_KEY, miner.gauge()));
      }
      AutomatonState was = before.get(miner.uuid());
      // Only a transition into a terminal state is announced, so a bot already ended last tick is
      // not reported again. Such bots are also unregistered by dropStale on the next tick.
      if (was != automaton.state() && automaton.state().isTerminal()) {
        Component message = switch (automaton.state()) {
          case HALTED -> Texts.translatable(HALTED_KEY, automaton.exitCode());
          case FAULTED -> Texts.translatable(FAULTED_KEY, automaton.faultCode().orElse("?"));
          case OVERHEATED -> Texts.translatable(OVERHEATED_KEY);
          // A non-terminal state cannot reach this branch because of the isTerminal check.
          case RUNNABLE, BLOCKED -> throw new IllegalStateException();
        };
        // A fault or overheat links its evidence box through a clickable command.
        if (automaton.state() != AutomatonState.HALTED) {
          String command = "/telretra box " + miner.entityId();
          message = message.copy().withStyle(style -> style.withClickEvent(new ClickEvent.RunCommand(command)));
        }
        tellOwner(miner.entityId(), message);
        ServerPlayer owner = ownerOf(miner.entityId());
        if (owner != null) {
          TelretraAdvancements.ended(owner, automaton);
        }
        ended.add(miner);
      }
    }
    // Zone enforcement: a refused operation stops the bot and tells its owner where.
    world.takeZoneRefusals().forEach((bot, pos) -> {
      if (level.getEntity((int) (long) bot) instanceof MinerEntity miner) {
        miner.emergencyStop();
        tellOwner(bot, Texts.translatable(OUTSIDE_BEACON_KEY, pos.getX(), pos.getY(), pos.getZ()));
      }
    });
    // Runs end only after the owners have been told.
    ended.forEach(miner -> miner.endRun(true));
  }

  private void dropStale(Map<UUID, MinerEntity> live) {
    var iterator = registered.entrySet().iterator();
    while (iterator.hasNext()) {
      var entry = iterator.next();
      MinerEntity current = live.get(entry.getKey());
      Registered known = entry.getValue();
      // An entry is stale when its entity is gone, has been replaced by another object with the
      // same UUID, has a new generation, or has already ended.
      boolean stale = current == null
          || !current.equals(known.entity())
          || current.data().generation() != known.generation()
          || known.automaton().state().isTerminal();
      if (stale) {
        // The crack overlay is cleared before unregistering, so no block-break progress is left
        // behind for a bot that is no longer scheduled.
        known.entity().clearCrack();
        scheduler.unregister(known.automaton());
        iterator.remove();
      }
    }
  }

  private void tellOwner(long entityId, Component message) {
    ServerPlayer owner = ownerOf(entityId);
    if (owner != null) {
      Compat.tell(owner, message);
    }
  }

  private @Nullable ServerPlayer ownerOf(long entityId) {
    if (level.getEntity((int) entityId) instanceof MinerEntity miner) {
      // An offline or unclaimed owner yields null, and the message is silently dropped.
      return miner.owner().map(Objects.requireNonNull(level.getServer()).getPlayerList()::getPlayer).orElse(null);
    }
    return null;
  }

  /**
   * Shows an emote as particles and a sound: 1 hearts, 2 fireworks, 3 a note, anything else a
   * green sparkle.
   */
  private void emote(MinerEntity miner, int kind) {
    SimpleParticleType particle = switch (kind) {
      case 1 -> ParticleTypes.HEART;
      case 2 -> ParticleTypes.FIREWORK;
      case 3 -> ParticleTypes.NOTE;
      default -> ParticleTypes.HAPPY_VILLAGER;
    };
    double x = miner.getX();
    double y = miner.getY() + miner.getBbHeight() + 0.3;
    double z = miner.getZ();
    // Eight particles just above the head; fireworks spread faster than the other kinds.
    level.sendParticles(particle, x, y, z, 8, 0.3, 0.2, 0.3, kind == 2 ? 0.08 : 0.02);
    if (kind == 3) {
      level.playSound(null, x, y, z, SoundEvents.NOTE_BLOCK_BELL, SoundSource.NEUTRAL, 1.0F, 1.2F);
    } else {
      SoundEvent chime = kind == 2
          ? SoundEvents.FIREWORK_ROCKET_TWINKLE
          : SoundEvents.AMETHYST_BLOCK_CHIME;
      level.playSound(null, x, y, z, chime, SoundSource.NEUTRAL, 1.0F,
          kind == 1 ? 1.5F : 1.0F);
    }
  }
}
