package telretra.compat.trigger;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.ExtraCodecs;

import telretra.compat.codec.StrictOptional;

/**
 * The matching condition for an event criterion of the shared {@link TelretraTrigger}.
 */
public record EventCriterion(String event, int count) {

    public static final MapCodec<EventCriterion> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("event").forGetter(EventCriterion::event),
            // Invalid counts are invalid data: an out-of-range count should fail rather than
            // fall back to the default of 1.
            StrictOptional.of(ExtraCodecs.POSITIVE_INT, "count", 1).forGetter(EventCriterion::count)
    ).apply(i, EventCriterion::new));

    /**
     * The count is a minimum threshold: a value of 5 meets a count of 3, and a value of 2 does
     * not.
     */
    public boolean met(String fired, int value) {
        return event.equals(fired) && value >= count;
    }
}
