/*
 * Turns each world command into calls on the four capabilities given at construction and keeps no
 * other state. Single-step commands return the capability's answer directly. Store, withdraw, dig,
 * place and use each touch two places: they do one step, then the other, and call the reverse of
 * the first step when the second is refused. Say, Emote and Wait change nothing here and succeed
 * only while the actor's entity exists.
 */
package telretra.content.runtime;

import telretra.content.world.BlockState;
import telretra.content.world.Crops;
import telretra.content.world.EntityAccess;
import telretra.content.world.InventoryAccess;
import telretra.content.world.NetworkChannel;
import telretra.content.world.WorldAccess;
import telretra.content.world.WorldCommand;

/**
 * The engine-side interpreter for {@link WorldCommand}s: each command goes through its
 * capability, and the return is whether it happened (it does not when the target entity is
 * gone or the world refuses the change).
 */
public final class CommandApplier {

    private final WorldAccess world;
    private final EntityAccess entities;
    private final InventoryAccess inventories;
    private final NetworkChannel network;

    public CommandApplier(
            WorldAccess world,
            EntityAccess entities,
            InventoryAccess inventories,
            NetworkChannel network) {
        this.world = world;
        this.entities = entities;
        this.inventories = inventories;
        this.network = network;
    }

    /** Apply one command. Returns whether the world observed it happen. */
    public boolean apply(WorldCommand command) {
        // The switch has no default branch, so the command type's variants must all be matched
        // here; adding a new command variant stops this from compiling until a case is added.
        return switch (command) {
            case WorldCommand.SetBlock set ->
                    world.setBlock(set.actor(), set.pos(), set.state());
            case WorldCommand.MoveEntity move ->
                    entities.moveEntity(move.actor(), move.destination());
            case WorldCommand.TurnEntity turn ->
                    entities.turnEntity(turn.actor(), turn.facing());
            case WorldCommand.GiveItem give ->
                    inventories.give(give.actor(), give.stack());
            case WorldCommand.TakeItem take ->
                    inventories.take(take.actor(), take.stack());
            case WorldCommand.StoreItem store -> {
                // The items leave the actor first, so a refused store at the target position needs
                // the give below to hand them back.
                if (!inventories.take(store.actor(), store.stack())) {
                    yield false;
                }
                if (!inventories.store(store.actor(), store.pos(), store.stack())) {
                    inventories.give(store.actor(), store.stack()); // give the items back
                    yield false;
                }
                yield true;
            }
            case WorldCommand.WithdrawItem withdraw -> {
                // Withdraw runs in the opposite order to store: the container gives up the stack
                // before the actor receives it, and a refused give puts the stack back at the same
                // position.
                if (!inventories.withdraw(withdraw.actor(), withdraw.pos(), withdraw.stack())) {
                    yield false;
                }
                if (!inventories.give(withdraw.actor(), withdraw.stack())) {
                    // Put the items back (ignoring the result).
                    inventories.store(withdraw.pos(), withdraw.stack());
                    yield false;
                }
                yield true;
            }
            case WorldCommand.DigBlock dig -> {
                // With an empty drop, both the give and its revert are skipped, and the result
                // depends only on clearing the block.
                boolean drops = !dig.drop().isEmpty();
                // Give the drop first so a full inventory rejects the dig before the block goes.
                if (drops && !inventories.give(dig.actor(), dig.drop())) {
                    yield false;
                }
                if (!world.setBlock(dig.actor(), dig.pos(), BlockState.AIR)) {
                    if (drops) {
                        inventories.take(dig.actor(), dig.drop()); // revert the give
                    }
                    yield false;
                }
                yield true;
            }
            case WorldCommand.PlaceBlock place -> {
                if (!inventories.take(place.actor(), place.item())) {
                    yield false;
                }
                if (!world.setBlock(
                        place.actor(), place.pos(), new BlockState(place.item().item()))) {
                    inventories.give(place.actor(), place.item()); // give the items back
                    yield false;
                }
                yield true;
            }
            case WorldCommand.UseItem use -> {
                // An empty item takes the harvest branch. Any other item falls through to
                // planting, which accepts only the seed item.
                if (use.item().isEmpty()) {
                    // Bare use = harvest a ripe crop.
                    if (!Crops.ripe(world.blockAt(use.pos()))
                            || !inventories.give(use.actor(), Crops.HARVEST)) {
                        yield false;
                    }
                    // The harvest has already been given at this point, so a refused clear takes
                    // it back to leave the inventory as it was.
                    if (!world.setBlock(use.actor(), use.pos(), BlockState.AIR)) {
                        inventories.take(use.actor(), Crops.HARVEST); // revert the give
                        yield false;
                    }
                    yield true;
                }
                // Seeds = plant: seeds on soil become a crop.
                if (!use.item().equals(Crops.SEED)
                        || !Crops.canPlant(
                                world.blockAt(use.pos()), world.blockAt(use.pos().down()))
                        || !inventories.take(use.actor(), use.item())) {
                    // Reached when the item is not the seed, when the target block and the one
                    // below it do not allow planting, or when the take fails. Seeds are taken only
                    // after the first two checks pass.
                    yield false;
                }
                if (!world.setBlock(use.actor(), use.pos(), Crops.PLANTED)) {
                    inventories.give(use.actor(), use.item()); // give the seeds back
                    yield false;
                }
                yield true;
            }
            case WorldCommand.Say say ->
                    entities.entity(say.actor()).isPresent();
            case WorldCommand.Emote emote ->
                    entities.entity(emote.actor()).isPresent();
            case WorldCommand.Wait wait ->
                    entities.entity(wait.actor()).isPresent();
            // Delivery is decided by the channel alone; the actor's presence is not checked here,
            // unlike Say, Emote and Wait.
            case WorldCommand.NetworkSend send ->
                    network.send(send.actor(), send.recipient(), send.payload());
        };
    }
}
