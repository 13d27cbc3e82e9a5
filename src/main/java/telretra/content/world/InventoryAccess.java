package telretra.content.world;

import java.util.Optional;

/**
 * Entity inventories and block containers. Every move is all or nothing and says whether it
 * happened; the forms with an {@code actor} are held to what that actor may reach.
 */
public interface InventoryAccess {

    Optional<Inventory> inventoryOf(long entityId);

    Optional<Inventory> containerAt(BlockPos pos);

    /**
     * False leaves the inventory as it was, since every move here is all or nothing.
     */
    boolean give(long entityId, ItemStack stack);

    boolean take(long entityId, ItemStack stack);

    boolean store(BlockPos pos, ItemStack stack);

    boolean withdraw(BlockPos pos, ItemStack stack);

    /**
     * Unlike the form without an actor, this one is held to what that actor may reach.
     */
    boolean store(long actor, BlockPos pos, ItemStack stack);

    boolean withdraw(long actor, BlockPos pos, ItemStack stack);
}
