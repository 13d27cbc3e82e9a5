package telretra.content.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import telretra.content.ContentId;

/** One container's contents: a stack per slot, {@link ItemStack#EMPTY} for an empty one. */
public record Inventory(List<ItemStack> slots) {

    /** The most items one slot holds. */
    public static final int MAX_STACK = 64;

    public Inventory {
        // The copy is unmodifiable, so no one can change an inventory's slots after it is built;
        // List.copyOf also rejects null slots.
        slots = List.copyOf(slots);
    }

    /**
     * {@code slots} slots holding the counts, laid out in id order in stacks of up to
     * {@link #MAX_STACK}.
     *
     * @throws IllegalArgumentException when they do not fit
     */
    public static Inventory of(int slots, Map<ContentId, Integer> counts) {
        Inventory inventory = new Inventory(Collections.nCopies(slots, ItemStack.EMPTY));
        // The TreeMap fixes the layout in key order whatever map was passed in, so the keys must
        // be comparable.
        for (Map.Entry<ContentId, Integer> entry : new TreeMap<>(counts).entrySet()) {
            inventory = inventory.added(new ItemStack(entry.getKey(), entry.getValue()))
                    .orElseThrow(() -> new IllegalArgumentException(
                            counts + " do not fit in " + slots + " slots"));
        }
        return inventory;
    }

    /** The items held, summed per item; empty slots are left out. */
    public Map<ContentId, Integer> counts() {
        Map<ContentId, Integer> counts = new TreeMap<>();
        for (ItemStack stack : slots) {
            if (!stack.isEmpty()) {
                counts.merge(stack.item(), stack.count(), Integer::sum);
            }
        }
        return counts;
    }

    /** The number of slots. */
    public int size() {
        return slots.size();
    }

    /**
     * This inventory with the stack put in, topping up its item's stacks before filling empty
     * slots; empty when the whole stack does not fit.
     */
    public Optional<Inventory> added(ItemStack stack) {
        List<ItemStack> next = new ArrayList<>(slots);
        int remaining = stack.count();
        // Pass 0 tops up slots already holding the item, pass 1 fills empty slots. Adding 10 stone
        // with one slot at 60 stone puts 4 there and 6 in the first empty slot.
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < next.size() && remaining > 0; slot++) {
                ItemStack held = next.get(slot);
                boolean fits = pass == 0 ? !held.isEmpty() && held.item().equals(stack.item()) : held.isEmpty();
                if (fits) {
                    // An empty slot may carry a count below zero; counting it as 0 keeps moved
                    // within MAX_STACK.
                    int count = Math.max(held.count(), 0);
                    int moved = Math.min(remaining, MAX_STACK - count);
                    if (moved > 0) {
                        next.set(slot, new ItemStack(stack.item(), count + moved));
                        remaining -= moved;
                    }
                }
            }
        }
        // The copy is dropped when anything is left over, so a partial add never shows.
        return remaining > 0 ? Optional.empty() : Optional.of(new Inventory(next));
    }

    /** This inventory with the stack's count of its item taken out; empty when it holds fewer. */
    public Optional<Inventory> removed(ItemStack stack) {
        Integer held = counts().get(stack.item());
        // The total is checked first so slots are only changed when the whole count can come out.
        if (stack.count() > (held == null ? 0 : held)) {
            return Optional.empty();
        }
        List<ItemStack> next = new ArrayList<>(slots);
        int remaining = stack.count();
        for (int slot = 0; slot < next.size() && remaining > 0; slot++) {
            ItemStack current = next.get(slot);
            if (!current.isEmpty() && current.item().equals(stack.item())) {
                int moved = Math.min(remaining, current.count());
                // A slot drained to zero becomes EMPTY rather than a zero-count stack of the item.
                next.set(slot, current.count() == moved
                        ? ItemStack.EMPTY
                        : new ItemStack(current.item(), current.count() - moved));
                remaining -= moved;
            }
        }
        return Optional.of(new Inventory(next));
    }
}
