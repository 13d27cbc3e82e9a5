package telretra.content.exec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.ExecutionContext;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Crops;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.ItemStack;
import telretra.content.world.NetworkChannel.NetworkMessage;
import telretra.content.world.WorldCommand;
import telretra.content.world.WorldSnapshot;
import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.generated.BotApi;
import telretra.lang.libc.Libc;
import telretra.lang.libc.Stdin;
import telretra.lang.vm.SyscallDescriptor;
import telretra.lang.vm.VirtualMachine;

/**
 * The host side of the bot API: the machine's host functions (the bot functions of
 * {@code telretra/bot.h} and {@code telretra/world.h}, and the C library), and the bridge of one
 * slice to the scheduler. Actions suspend the machine on a {@link Pending} command that the unit
 * blocks on; the unit resumes it with the command's success or failure value. Sensing reads the
 * slice's snapshot. While {@link #replaying} the functions answer from the last slice's context
 * and touch no world; with no slice at all (a fork run outside the scheduler) they suspend.
 */
public final class BotBindings {

    /**
     * Base durations in ticks, scaled by the action speed through scaled(). The ticks of bot_wait
     * and of a line read are never scaled.
     */
    private static final int MOVE_TICKS = 4;
    private static final int TURN_TICKS = 1;
    private static final int DIG_TICKS = 2;
    private static final int PLACE_TICKS = 1;
    private static final int USE_TICKS = 1;
    private static final int STORE_TICKS = 1;

    /** The messages received and not yet taken, kept with the machine. */
    private static final String INBOX = "bot.inbox";

    /** The blocks and items of {@code telretra/blocks.h}, indexed by their kind. */
    private static final List<ContentId> KINDS = List.of("air", "stone", "cobblestone", "dirt", "grass_block",
            "sand", "gravel", "oak_planks", "farmland", "water", "chest", "coal_ore", "iron_ore", "wheat",
            "wheat_seeds", "stone_bricks").stream().map(path -> new ContentId("minecraft", path)).toList();

    private static final Pattern LEADING_INT = Pattern.compile("\\s*([+-]?\\d+)");

    /**
     * A blocking action the machine is suspended on.
     *
     * @param ticks     how long the action takes
     * @param onSuccess what the call returns when the action happened
     * @param onFailure what it returns when it did not
     * @param readsLine whether the machine waits for a line of input instead of the world
     */
    public record Pending(WorldCommand command, int ticks, long onSuccess, long onFailure, boolean readsLine) {

        /** A line read: the bot waits a tick at a time until the player answers. */
        public static Pending read(long actor) {
            // Both results are 0, so the call returns 0 whether or not the wait ends with a line.
            return new Pending(new WorldCommand.Wait(actor), 1, 0, 0, true);
        }
    }

    /**
     * The context is kept after endSlice so that a replay of the slice can still read it. Only
     * beginSlice replaces it.
     */
    private @Nullable ExecutionContext context;
    private boolean live;
    private boolean replaying;
    private @Nullable Pending pending;
    private boolean worldEffect;
    /** The machine this slice's (or replay's) received messages went into. */
    private @Nullable VirtualMachine merged;
    private int actionSpeed = 100;

    /** The host functions, the bot API's after the C library's. */
    public List<SyscallDescriptor> table() {
        // The C library's descriptors come first, then the bot functions in the order added here.
        // syscallCosts lists them in this same order.
        List<SyscallDescriptor> table = new ArrayList<>(Libc.descriptors());
        // A move returns 1 on success, and the failure value is always 0.
        table.add(act(BotApi.BOT_MOVE_FORWARD, 0, 4, (self, a) -> action(
                new WorldCommand.MoveEntity(self.id(), front(self)), MOVE_TICKS, 1)));
        // Turns return 0 whether or not they succeed.
        table.add(act(BotApi.BOT_TURN_LEFT, 0, 4, (self, a) -> action(
                new WorldCommand.TurnEntity(self.id(), self.facing().left()), TURN_TICKS, 0)));
        table.add(act(BotApi.BOT_TURN_RIGHT, 0, 4, (self, a) -> action(
                new WorldCommand.TurnEntity(self.id(), self.facing().right()), TURN_TICKS, 0)));
        // The drop is taken from the snapshot when the call is made, not when the dig happens.
        table.add(act(BotApi.BOT_DIG, 0, 4, (self, a) -> action(new WorldCommand.DigBlock(self.id(), front(self),
                dropOf(snapshot().blockAt(front(self)))), DIG_TICKS, 1)));
        // Air or an unknown kind gives null, so the call returns 0 at once without suspending.
        table.add(act(BotApi.BOT_PLACE, 1, 4, (self, a) -> itemOf((int) a[0])
                .map(id -> action(new WorldCommand.PlaceBlock(self.id(), front(self), new ItemStack(id, 1)),
                        PLACE_TICKS, 1))
                .orElse(null)));
        table.add(sense(BotApi.BOT_SAY, 1, 8, (vm, self, a) -> {
            emit(new WorldCommand.Say(self.id(), text(vm, a[0])));
            return 0;
        }));
        // A wait of 0 or less returns at once. Otherwise it takes exactly that many ticks,
        // unaffected by the action speed.
        table.add(act(BotApi.BOT_WAIT, 1, 1, (self, a) -> (int) a[0] <= 0 ? null
                : new Pending(new WorldCommand.Wait(self.id()), (int) a[0], 0, 0, false)));
        table.add(sense(BotApi.BOT_FACING, 0, 2, (vm, self, a) -> self.facing().value()));
        // Not wrapped in sense, so it runs with or without a slice. It returns 0 when Stdin gives
        // no line.
        table.add(new SyscallDescriptor(BotApi.BOT_READ_INT.name(), 0, 4, (vm, a) -> Stdin.readLine(vm)
                .map(BotBindings::leadingInt).orElse(0L)));
        // A block outside KINDS reads as -1.
        table.add(sense(BotApi.BOT_LOOK, 0, 2, (vm, self, a) -> kindOf(snapshot().blockAt(front(self)))));
        // Returns the planted crop's age, or -1 for any other block. A crop with no age reads as
        // 0, and a non-numeric age throws NumberFormatException.
        table.add(sense(BotApi.BOT_INSPECT, 0, 2, (vm, self, a) -> {
            BlockState state = snapshot().blockAt(front(self));
            return state.id().equals(Crops.PLANTED.id())
                    ? Integer.parseInt(state.properties().getOrDefault("age", "0")) : -1;
        }));
        table.add(act(BotApi.BOT_USE, 0, 4, (self, a) -> {
            // A ripe crop is harvested with an empty hand; elsewhere a held seed is planted.
            boolean seeds = !Crops.ripe(snapshot().blockAt(front(self))) && held(self, Crops.SEED.item()) > 0;
            return action(new WorldCommand.UseItem(self.id(), front(self), seeds ? Crops.SEED : ItemStack.EMPTY),
                    USE_TICKS, 1);
        }));
        table.add(sense(BotApi.BOT_EMOTE, 1, 2, (vm, self, a) -> {
            emit(new WorldCommand.Emote(self.id(), (int) a[0]));
            return 0;
        }));
        // Each coordinate is stored as 4 bytes at the address given by the matching argument.
        table.add(sense(BotApi.BOT_POSITION, 3, 4, (vm, self, a) -> {
            BlockPos at = self.position();
            vm.memory().store(a[0], 4, at.x());
            vm.memory().store(a[1], 4, at.y());
            vm.memory().store(a[2], 4, at.z());
            return 0;
        }));
        // The count is capped at what the bot holds. Asking to store 10 with 3 held stores 3.
        table.add(act(BotApi.BOT_STORE, 2, 4, (self, a) -> itemOf((int) a[0])
                .map(id -> new ItemStack(id, Math.min((int) a[1], held(self, id))))
                .map(stack -> transfer(new WorldCommand.StoreItem(self.id(), front(self), stack), stack))
                .orElse(null)));
        // The count is capped at what the container holds, and a position with no container counts
        // as 0.
        table.add(act(BotApi.BOT_WITHDRAW, 2, 4, (self, a) -> itemOf((int) a[0])
                .map(id -> new ItemStack(id, Math.min((int) a[1], count(snapshot().containers().get(front(self)), id))))
                .map(stack -> transfer(new WorldCommand.WithdrawItem(self.id(), front(self), stack), stack))
                .orElse(null)));
        // Returns 1 even during a replay, where emit sends nothing.
        table.add(sense(BotApi.BOT_SEND, 2, 8, (vm, self, a) -> {
            emit(new WorldCommand.NetworkSend(self.id(), a[0], text(vm, a[1])));
            return 1;
        }));
        table.add(sense(BotApi.BOT_RECEIVE, 2, 8, (vm, self, a) -> receive(vm, a[0], (int) a[1])));
        // Unknown block kinds also read as -1, the same as positions outside the sensors.
        table.add(sense(BotApi.WORLD_BLOCK_AT, 3, 2, (vm, self, a) -> {
            BlockPos at = new BlockPos((int) a[0], (int) a[1], (int) a[2]);
            // Beyond the sensors the block is unknown.
            return snapshot().bounds().contains(at) ? kindOf(snapshot().blockAt(at)) : -1;
        }));
        return table;
    }

    /** The cycle cost of every host function, by name, as programs import them. */
    public static Map<String, Integer> syscallCosts() {
        // A fresh instance is enough because the functions are only listed here, never called. A
        // later duplicate name would overwrite the earlier cost but keep its place.
        Map<String, Integer> costs = new LinkedHashMap<>();
        for (SyscallDescriptor descriptor : new BotBindings().table()) {
            costs.put(descriptor.name(), descriptor.cost());
        }
        return costs;
    }

    /**
     * What digging the block yields: nothing from air, a crop's seed (its harvest once ripe),
     * otherwise one item of the block's id.
     */
    public static ItemStack dropOf(BlockState state) {
        // Air is checked first, so it yields nothing whatever its id.
        if (state.isAir()) {
            return ItemStack.EMPTY;
        }
        if (state.id().equals(Crops.PLANTED.id())) {
            return Crops.ripe(state) ? Crops.HARVEST : Crops.SEED;
        }
        return new ItemStack(state.id(), 1);
    }

    /** Starts a slice in {@code context}. */
    public void beginSlice(ExecutionContext context) {
        // Clears every per-slice field, so no pending action, effect flag or inbox merge carries
        // over from the previous slice.
        this.context = context;
        live = true;
        pending = null;
        worldEffect = false;
        merged = null;
    }

    /** Ends the slice; its context stays for a replay of it. */
    public void endSlice() {
        // Only leaves the live state. The context, pending action and effect flag stay readable
        // until the next beginSlice.
        live = false;
    }

    /** Whether the slice emitted a command to the world. */
    public boolean worldEffect() {
        return worldEffect;
    }

    /** The action the machine suspended on this slice, if any. */
    public Optional<Pending> pending() {
        return Optional.ofNullable(pending);
    }

    /** Turns the debugger's re-execution of the last slice on or off. */
    public void replaying(boolean replaying) {
        this.replaying = replaying;
    }

    /** The action speed in percent; actions take fewer ticks above 100. */
    public void setActionSpeed(int percent) {
        actionSpeed = percent;
    }

    /** A bot function that senses or emits and returns at once. */
    private interface Sense {
        long call(VirtualMachine vm, EntityState self, long[] arguments);
    }

    /** A bot function that blocks on the pending action it returns, or returns 0 at once on null. */
    private interface Act {
        @Nullable Pending call(EntityState self, long[] arguments);
    }

    private SyscallDescriptor sense(ApiFunctionInfo function, int arguments, int cost, Sense sense) {
        return new SyscallDescriptor(function.name(), arguments, cost, (vm, a) -> {
            // The field is read once, so the check and the call see the same context.
            ExecutionContext seen = context;
            // Outside a slice and its replay there is no world to ask.
            if (seen == null || !live && !replaying) {
                vm.suspend();
                return 0;
            }
            return sense.call(vm, seen.self(), a);
        });
    }

    private SyscallDescriptor act(ApiFunctionInfo function, int arguments, int cost, Act act) {
        return sense(function, arguments, cost, (vm, self, a) -> {
            Pending action = act.call(self, a);
            // A null action returns 0 without suspending. A replay suspends like the live run but
            // records no pending action, so the scheduler gets nothing to run.
            if (action != null) {
                vm.suspend();
                if (!replaying) {
                    pending = action;
                }
            }
            return 0;
        });
    }

    private Pending action(WorldCommand command, int ticks, long onSuccess) {
        // The failure value is always 0.
        return new Pending(command, scaled(ticks), onSuccess, 0, false);
    }

    /** A store or withdrawal returning the count moved; null (0 at once) when it moves nothing. */
    private @Nullable Pending transfer(WorldCommand command, ItemStack stack) {
        // The success value is the number of items moved.
        return stack.isEmpty() ? null : new Pending(command, scaled(STORE_TICKS), stack.count(), 0, false);
    }

    private int scaled(int ticks) {
        return AutomatonModel.Hardware.scaleTicks(ticks, actionSpeed);
    }

    private void emit(WorldCommand command) {
        ExecutionContext seen = context;
        // During a replay nothing reaches the world and worldEffect keeps its value.
        if (!replaying && seen != null) {
            seen.emit(command);
            worldEffect = true;
        }
    }

    private WorldSnapshot snapshot() {
        // Throws when no slice has ever begun. The functions built by sense reach this only after
        // checking the context.
        return Objects.requireNonNull(context).snapshot();
    }

    private static BlockPos front(EntityState self) {
        return self.position().towards(self.facing());
    }

    private int held(EntityState self, ContentId item) {
        return count(snapshot().inventories().get(self.id()), item);
    }

    private static int count(@Nullable Inventory inventory, ContentId item) {
        return inventory == null ? 0 : inventory.counts().getOrDefault(item, 0);
    }

    /** The kind of {@code telretra/blocks.h} a block reads as. */
    static int kindOf(BlockState state) {
        // Air reads as 0 whatever its id, and an id missing from KINDS reads as -1.
        return state.isAir() ? 0 : KINDS.indexOf(state.id());
    }

    /** The item of a kind; empty for air and unknown kinds. */
    private static Optional<ContentId> itemOf(int kind) {
        // Kind 0 (air), negative kinds and kinds beyond the list give no item.
        return kind > 0 && kind < KINDS.size() ? Optional.of(KINDS.get(kind)) : Optional.empty();
    }

    private static String text(VirtualMachine vm, long address) {
        return new String(vm.memory().cString(address), StandardCharsets.UTF_8);
    }

    /** The whole number a line starts with, wrapped to an int; 0 when it starts with none. */
    private static long leadingInt(String line) {
        Matcher matcher = LEADING_INT.matcher(line);
        // BigInteger keeps oversized numbers from throwing. intValue keeps the low 32 bits, so
        // "4294967297" gives 1, " +12" gives 12, "-5x" gives -5 and "abc" gives 0.
        return matcher.lookingAt() ? new BigInteger(matcher.group(1)).intValue() : 0;
    }

    /**
     * Takes the oldest message into {@code buffer}. The slice's messages join the inbox once per
     * machine, so a replay on a fork takes the same ones.
     */
    private long receive(VirtualMachine vm, long buffer, int size) {
        // The inbox is kept as bytes in the machine's host state under INBOX and decoded afresh on
        // every call.
        List<NetworkMessage> inbox = inbox(vm.hostState(INBOX));
        if (merged != vm) {
            merged = vm;
            inbox.addAll(Objects.requireNonNull(context).received());
        }
        if (inbox.isEmpty()) {
            return 0;
        }
        NetworkMessage message = inbox.removeFirst();
        // An emptied inbox clears the host state instead of storing a count of 0.
        vm.hostState(INBOX, inbox.isEmpty() ? null : encode(inbox));
        byte[] bytes = message.payload().getBytes(StandardCharsets.UTF_8);
        if (size > 0) {
            // At most size - 1 bytes are copied, then a 0 terminator. "hello" with size 4 writes
            // "hel\0". With size 0 nothing is written, yet the message is still taken and its
            // sender returned.
            byte[] copied = Arrays.copyOf(bytes, Math.min(bytes.length, size - 1) + 1);
            copied[copied.length - 1] = 0;
            vm.memory().write(buffer, copied);
        }
        return message.sender();
    }

    private static List<NetworkMessage> inbox(byte @Nullable [] state) {
        List<NetworkMessage> inbox = new ArrayList<>();
        if (state == null) {
            return inbox;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(state))) {
            // The layout is a count, then for each message a long sender, an int length and that
            // many UTF-8 bytes. It must match encode(). Truncated data ends in an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                long sender = in.readLong();
                inbox.add(new NetworkMessage(sender, new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Corrupt bot inbox", e);
        }
        return inbox;
    }

    private static byte[] encode(List<NetworkMessage> inbox) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            // Writes the layout that inbox() reads back.
            out.writeInt(inbox.size());
            for (NetworkMessage message : inbox) {
                byte[] payload = message.payload().getBytes(StandardCharsets.UTF_8);
                out.writeLong(message.sender());
                out.writeInt(payload.length);
                out.write(payload);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("In-memory write cannot fail", e);
        }
        return buffer.toByteArray();
    }
}
