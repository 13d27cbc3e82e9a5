package telretra.content.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.EntityAccess;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.InventoryAccess;
import telretra.content.world.NetworkChannel;
import telretra.content.world.Region;
import telretra.content.world.WorldAccess;
import telretra.content.world.WorldCommand;
import telretra.content.world.WorldSnapshot;
import telretra.lang.diag.DiagnosticCode;

/**
 * The deterministic tick loop over automata. Each tick, in sequence order: actions in flight
 * advance, and those that complete are applied and fed back to their units; then every
 * dispatchable automaton gets a slice of its CPU tier's cycles (the slices may run in parallel
 * under the {@link SliceBudget}), and the commands they emitted are applied. Whatever the
 * threads, results are folded and commands applied in sequence order.
 */
public final class TickScheduler {

    /** The fault code of an automaton whose entity left the world. */
    public static final String LOST_ENTITY = "lost_entity";

    /** The fault code of an automaton whose unit threw. */
    public static final String UNIT_ERROR = DiagnosticCode.UNKNOWN_FAULT.id();

    private final WorldAccess world;
    private final EntityAccess entities;
    private final InventoryAccess inventories;
    private final NetworkChannel network;
    private final CommandApplier applier;
    private final SchedulerConfig config;
    private final SliceBudget budget;
    /**
     * Keyed by sequence. Every tick walks, folds and applies in this map's ascending order.
     */
    private final TreeMap<Long, Automaton> automata = new TreeMap<>();
    /**
     * Only a starting point for the next free sequence: explicit registrations can take any value,
     * so register() probes past taken ones.
     */
    private long nextSequence = 1;
    private long tick;

    public TickScheduler(
            WorldAccess world,
            EntityAccess entities,
            InventoryAccess inventories,
            NetworkChannel network,
            SchedulerConfig config) {
        this(world, entities, inventories, network, config, config.budget());
    }

    /** As the five-argument form, with the slices run under {@code budget}. */
    public TickScheduler(
            WorldAccess world,
            EntityAccess entities,
            InventoryAccess inventories,
            NetworkChannel network,
            SchedulerConfig config,
            SliceBudget budget) {
        this.world = world;
        this.entities = entities;
        this.inventories = inventories;
        this.network = network;
        this.applier = new CommandApplier(world, entities, inventories, network);
        this.config = config;
        this.budget = budget;
    }

    /** Registers an automaton for an entity, with the next free sequence. */
    public Automaton register(long entityId, AutomatonModel model, ExecutionUnit unit) {
        long sequence = nextSequence;
        // Sequences registered explicitly may already hold this value and the ones after it, so
        // probe upward to the first free one.
        while (automata.containsKey(sequence)) {
            sequence++;
        }
        return register(entityId, model, unit, sequence);
    }

    /**
     * Registers an automaton under a given sequence, its place in every tick's order.
     *
     * @throws IllegalArgumentException when the sequence is taken
     */
    public Automaton register(long entityId, AutomatonModel model, ExecutionUnit unit, long sequence) {
        if (automata.containsKey(sequence)) {
            throw new IllegalArgumentException("Sequence " + sequence + " is taken");
        }
        Automaton automaton = new Automaton(sequence, entityId, model, unit);
        automata.put(sequence, automaton);
        // The counter only rises. A sequence of Long.MAX_VALUE leaves it as it is, so sequence + 1
        // never overflows to Long.MIN_VALUE.
        if (sequence >= nextSequence && sequence < Long.MAX_VALUE) {
            nextSequence = sequence + 1;
        }
        return automaton;
    }

    public void unregister(Automaton automaton) {
        // Removes the entry only while this sequence still maps to an equal automaton, so a stale
        // handle cannot drop a later registrant.
        automata.remove(automaton.sequence(), automaton);
    }

    /** The ticks run so far. */
    public long tick() {
        return tick;
    }

    /** Whether any registered automaton has not ended. */
    public boolean hasActiveAutomata() {
        return automata.values().stream().anyMatch(a -> !a.state().isTerminal());
    }

    /** The whole world within its bounds, with every entity's inventory and every container. */
    public WorldSnapshot snapshotAll() {
        Region bounds = world.bounds();
        Map<Long, Inventory> held = new HashMap<>();
        List<EntityState> all = entities.entities();
        for (EntityState entity : all) {
            inventories.inventoryOf(entity.id()).ifPresent(inventory -> held.put(entity.id(), inventory));
        }
        Map<BlockPos, Inventory> containers = new HashMap<>();
        // Visits every cell of the bounds, so the cost grows with the world's volume.
        for (BlockPos pos : bounds.positions()) {
            inventories.containerAt(pos).ifPresent(inventory -> containers.put(pos, inventory));
        }
        return new WorldSnapshot(tick, bounds, blocks(bounds), all, held, containers);
    }

    /** Runs one tick and reports the commands it applied. */
    public TickReport runTick() {
        List<TickReport.AppliedCommand> applied = new ArrayList<>();
        // A fixed copy, so changes to the registry during the tick leave both passes below walking
        // the same automata in the same order.
        List<Automaton> order = List.copyOf(automata.values());
        for (Automaton automaton : order) {
            // present() faults an automaton whose entity is gone; it is skipped here either way.
            if (automaton.state().isTerminal() || present(automaton).isEmpty()) {
                continue;
            }
            // Completed actions are applied before any slice runs, so a unit learns its result
            // this tick and senses the changed world.
            Optional<WorldCommand> done = automaton.advancePendingAction();
            if (done.isPresent()) {
                boolean succeeded = apply(automaton, done.get(), applied);
                // A unit that throws on the result is faulted instead of breaking the tick.
                guard(automaton, () -> automaton.completePendingAction(
                        new ExecutionUnit.ActionResult(done.get(), succeeded)));
            }
        }
        List<Slice> slices = new ArrayList<>();
        for (Automaton automaton : order) {
            // Presence is checked again, because an action applied in the first pass may have
            // removed this entity.
            if (automaton.isDispatchable()) {
                // Every snapshot is taken before any slice runs, and slices only buffer commands.
                // Slices see the same world whatever order or threads the budget uses.
                present(automaton).ifPresent(self -> slices.add(new Slice(automaton, automaton.takeStep(),
                        automaton.model().hardware().cpu().cyclesPerTick(),
                        new Context(self, around(self, automaton.model().hardware().sensorRadius()), network))));
            }
        }
        // Slices write only their own Slice and Context. The world changes only after runSlices
        // returns, on this thread.
        budget.runSlices(slices.stream().<Runnable>map(slice -> slice::run).toList());
        // Folded in sequence order rather than completion order, so the outcome does not depend on
        // threads.
        for (Slice slice : slices) {
            Automaton automaton = slice.automaton;
            ExecutionStatus status = slice.status;
            // The unit threw; its buffered commands are dropped.
            if (slice.failed) {
                automaton.fault(UNIT_ERROR);
            } else if (status == null) {
                // Skipped for want of time: a requested step waits for the next tick.
                if (slice.stepped) {
                    // The request consumed by takeStep() is put back.
                    automaton.requestStep();
                }
            } else {
                // If recording throws, the automaton is faulted, but its emitted commands are
                // still applied below.
                guard(automaton, () -> automaton.recordSlice(
                        status, slice.cycles, config.watchdogTicks(), slice.stepped));
                // A step that blocked on an action goes on once the action completes, and one that
                // spent the whole budget without a stop goes on next tick.
                if (slice.stepped && (status instanceof ExecutionStatus.Blocked
                        || status.cyclesUsed() >= slice.cycles && !automaton.unit().debugStopped())) {
                    automaton.requestStep();
                }
                // Commands are applied only after the slice is recorded, in the order the unit
                // emitted them.
                for (WorldCommand command : slice.context.emitted) {
                    apply(automaton, command, applied);
                }
            }
        }
        tick++;
        return new TickReport(applied);
    }

    /** The automaton's entity; an automaton whose entity is gone is faulted. */
    private Optional<EntityState> present(Automaton automaton) {
        Optional<EntityState> entity = entities.entity(automaton.entityId());
        if (entity.isEmpty()) {
            automaton.fault(LOST_ENTITY);
        }
        return entity;
    }

    /**
     * Only RuntimeException is caught; an Error propagates out of the tick.
     */
    private static void guard(Automaton automaton, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            automaton.fault(UNIT_ERROR);
        }
    }

    /** Applies one command of an automaton, refused outside its bounds, and reports it. */
    private boolean apply(Automaton automaton, WorldCommand command, List<TickReport.AppliedCommand> applied) {
        BlockPos target = target(command);
        // A command without a target cell, or an automaton without bounds, is never refused here.
        boolean allowed = target == null || automaton.bounds().map(b -> b.contains(target)).orElse(true);
        // A refused command never reaches the applier but is still reported, as failed.
        boolean succeeded = allowed && applier.apply(command);
        applied.add(new TickReport.AppliedCommand(command, succeeded));
        return succeeded;
    }

    /** The cell a command acts on, or null for one that acts on none. */
    private static @Nullable BlockPos target(WorldCommand command) {
        // Any command type not listed has no cell and skips the bounds check.
        return switch (command) {
            case WorldCommand.SetBlock set -> set.pos();
            case WorldCommand.MoveEntity move -> move.destination();
            case WorldCommand.StoreItem store -> store.pos();
            case WorldCommand.WithdrawItem withdraw -> withdraw.pos();
            case WorldCommand.DigBlock dig -> dig.pos();
            case WorldCommand.PlaceBlock place -> place.pos();
            case WorldCommand.UseItem use -> use.pos();
            default -> null;
        };
    }

    /** What an entity senses: the cube of {@code radius} around it, its own inventory and the container in front. */
    private WorldSnapshot around(EntityState self, int radius) {
        // A cube 2r+1 cells on a side: radius 2 gives 5x5x5 = 125 cells, clipped to the world by
        // blocks().
        Region area = new Region(self.position().offset(-radius, -radius, -radius),
                self.position().offset(radius, radius, radius));
        List<EntityState> near = entities.entities().stream()
                .filter(entity -> area.contains(entity.position()))
                .toList();
        // Only the entity's own inventory is sensed, keyed by its id; the inventories of entities
        // nearby are left out.
        Map<Long, Inventory> own = inventories.inventoryOf(self.id())
                .map(inventory -> Map.of(self.id(), inventory))
                .orElse(Map.of());
        // The container ahead is sensed even when it lies outside the cube, as it does with radius
        // 0.
        BlockPos front = self.position().towards(self.facing());
        Map<BlockPos, Inventory> ahead = inventories.containerAt(front)
                .map(inventory -> Map.of(front, inventory))
                .orElse(Map.of());
        return new WorldSnapshot(tick, area, blocks(area), near, own, ahead);
    }

    /** The blocks of an area that lie in the world's bounds, air left out. */
    private Map<BlockPos, BlockState> blocks(Region area) {
        Region bounds = world.bounds();
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        // Cells past the world's edge are skipped. Air is left out too, so a missing key reads as
        // air.
        for (BlockPos pos : area.positions()) {
            if (bounds.contains(pos)) {
                BlockState state = world.blockAt(pos);
                if (!state.isAir()) {
                    blocks.put(pos, state);
                }
            }
        }
        return blocks;
    }

    /** One automaton's slice this tick; its outcome is read after the budget has run it. */
    private static final class Slice {
        final Automaton automaton;
        final boolean stepped;
        final long cycles;
        final Context context;
        /**
         * Written on whichever thread runs the slice and read after runSlices returns. It stays
         * null when the budget skipped the slice, unless failed is set.
         */
        @Nullable ExecutionStatus status;
        boolean failed;

        Slice(Automaton automaton, boolean stepped, long cycles, Context context) {
            this.automaton = automaton;
            this.stepped = stepped;
            this.cycles = cycles;
            this.context = context;
        }

        void run() {
            ExecutionUnit unit = automaton.unit();
            // A throw is recorded rather than propagated, since a SliceBudget expects slices never
            // to throw.
            try {
                status = stepped ? unit.step(cycles, context) : unit.run(cycles, context);
            } catch (RuntimeException e) {
                failed = true;
            }
        }
    }

    private static final class Context implements ExecutionContext {
        private final EntityState self;
        private final WorldSnapshot snapshot;
        private final NetworkChannel network;
        /**
         * Filled only while the slice runs, then applied by the scheduler in emit order.
         */
        private final List<WorldCommand> emitted = new ArrayList<>();
        private @Nullable List<NetworkChannel.NetworkMessage> received;

        Context(EntityState self, WorldSnapshot snapshot, NetworkChannel network) {
            this.self = self;
            this.snapshot = snapshot;
            this.network = network;
        }

        @Override
        public EntityState self() {
            return self;
        }

        @Override
        public void emit(WorldCommand command) {
            emitted.add(command);
        }

        @Override
        public WorldSnapshot snapshot() {
            return snapshot;
        }

        @Override
        public List<NetworkChannel.NetworkMessage> received() {
            // Polled at most once per slice and cached, so repeated calls see the same messages.
            if (received == null) {
                // Slices run in parallel; sends are applied only after them.
                synchronized (network) {
                    received = List.copyOf(network.poll(self.id()));
                }
            }
            return received;
        }
    }
}
