/*
 * Checks that EventCriterion survives a write to a CompoundTag and a read back, that a missing
 * count reads as 1, and that a count of 0 makes the read fail.
 */
package telretra.compat.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;

import org.junit.jupiter.api.Test;

import telretra.compat.data.Data;

class EventCriterionTest {

    @Test
    void roundTripsThroughATag() {
        var criterion = new EventCriterion("module_installed:drill", 3);
        // Writes the criterion as the tag's root value.
        CompoundTag tag = Data.toTag(out -> out.putRoot(EventCriterion.CODEC, criterion));
        assertEquals(Optional.of(criterion), Data.fromTag(RegistryAccess.EMPTY, tag).getRoot(EventCriterion.CODEC));
        // An event seen 5 times meets a criterion that asks for 3.
        assertTrue(criterion.met("module_installed:drill", 5));
    }

    @Test
    void aMissingCountIsOneAndABadCountFails() {
        // Only the event is written, so the count takes its default of 1.
        CompoundTag tag = Data.toTag(out -> out.putString("event", "joined"));
        assertEquals(Optional.of(new EventCriterion("joined", 1)), Data.fromTag(RegistryAccess.EMPTY, tag).getRoot(EventCriterion.CODEC));
        tag.put("count", new NumericTag(0));
        // With a count of 0 the whole read fails and returns empty, not a criterion.
        assertEquals(Optional.empty(), Data.fromTag(RegistryAccess.EMPTY, tag).getRoot(EventCriterion.CODEC));
    }
}
