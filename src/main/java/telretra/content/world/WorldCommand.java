package telretra.content.world;

/**
 * One change an automaton asks of the world, made by the {@code actor} entity. Blocking
 * actions carry what the world needs to apply them; the runtime reports whether each happened.
 */
public sealed interface WorldCommand {

    /**
     * Every command carries the entity that makes it, so the runtime can apply the change as that
     * actor and report the result for that actor.
     */
    long actor();

    /** Write a block. */
    record SetBlock(long actor, BlockPos pos, BlockState state) implements WorldCommand {}

    /** Move the actor to a cell. */
    record MoveEntity(long actor, BlockPos destination) implements WorldCommand {}

    /** Turn the actor to a facing. */
    record TurnEntity(long actor, Direction facing) implements WorldCommand {}

    /** Put items into the actor's inventory. */
    record GiveItem(long actor, ItemStack stack) implements WorldCommand {}

    /** Take items out of the actor's inventory. */
    record TakeItem(long actor, ItemStack stack) implements WorldCommand {}

    /** Move items from the actor into the container at {@code pos}. */
    record StoreItem(long actor, BlockPos pos, ItemStack stack) implements WorldCommand {}

    /** Move items from the container at {@code pos} to the actor. */
    record WithdrawItem(long actor, BlockPos pos, ItemStack stack) implements WorldCommand {}

    /** Break the block at {@code pos}, giving the actor {@code drop}. */
    record DigBlock(long actor, BlockPos pos, ItemStack drop) implements WorldCommand {}

    /** Place {@code item} from the actor's inventory as a block at {@code pos}. */
    record PlaceBlock(long actor, BlockPos pos, ItemStack item) implements WorldCommand {}

    /** Use an item on {@code pos}; an empty item harvests. */
    record UseItem(long actor, BlockPos pos, ItemStack item) implements WorldCommand {}

    /** Say a line to the owner. */
    record Say(long actor, String text) implements WorldCommand {}

    /** Show an emote: 1 hearts, 2 fireworks, 3 a note, anything else a sparkle. */
    record Emote(long actor, int kind) implements WorldCommand {}

    /** Do nothing for the action's ticks. */
    record Wait(long actor) implements WorldCommand {}

    /** Send a radio message to another automaton's entity. */
    record NetworkSend(long actor, long recipient, String payload) implements WorldCommand {}
}
