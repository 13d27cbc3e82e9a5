package telretra.content.world;

import telretra.content.ContentId;

/** A count of one item. A count of zero or less is empty. */
public record ItemStack(ContentId item, int count) {

    public static final ItemStack EMPTY = new ItemStack(new ContentId("minecraft", "air"), 0);

    public boolean isEmpty() {
        // Any count at or below zero is empty, whatever the item.
        return count <= 0;
    }
}
