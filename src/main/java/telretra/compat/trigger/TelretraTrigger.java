package telretra.compat.trigger;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.predicates.ContextAwarePredicate;
import net.minecraft.advancements.predicates.entity.EntityPredicate;
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import telretra.compat.loader.Enlist;

/**
 * The one advancement trigger channel. A single {@code SimpleCriterionTrigger} is shared by
 * every event and fired manually via {@link #fire}. The criterion condition's {@code "event"}
 * names the activation, so the vocabulary grows by editing JSON rather than by adding a Java trigger.
 */
public final class TelretraTrigger {

    /**
     * One trigger instance serves every event; criteria tell events apart by name.
     */
    private static final EventTrigger TRIGGER = new EventTrigger();

    private TelretraTrigger() {
    }

    /** Registers the shared trigger under {@code path}. */
    public static void register(String path) {
        // Registering more than once hands the same trigger object to Enlist under each path.
        Enlist.trigger(path, TRIGGER);
    }

    /** Fires {@code event} for {@code player} with the given {@code value}. */
    public static void fire(ServerPlayer player, String event, int value) {
        TRIGGER.fire(player, event, value);
    }

    /** Relays a spawn into vanilla's stock {@code summoned_entity} trigger. */
    public static void summoned(ServerPlayer player, Entity entity) {
        CriteriaTriggers.SUMMONED_ENTITY.trigger(player, entity);
    }

    /**
     * {@link SimpleCriterionTrigger} supplies the listener set and the predicate-filtered
     * dispatch; this one only declares the codec and exposes a fire.
     */
    private static final class EventTrigger extends SimpleCriterionTrigger<EventTrigger.Instance> {

        @Override
        public Codec<Instance> codec() {
            return Instance.CODEC;
        }

        void fire(ServerPlayer player, String event, int value) {
            // Only criteria whose event name matches and whose count the value reaches are
            // granted; the player predicate is checked by the base class.
            trigger(player, i -> i.criterion().met(event, value));
        }

        /**
         * The full JSON shape: optional top-level {@code player} plus the
         * {@code event}/{@code count} conditions.
         */
        private record Instance(Optional<ContextAwarePredicate> player, EventCriterion criterion)
                implements SimpleCriterionTrigger.SimpleInstance {

            /**
             * The criterion codec is a map codec, so event and count sit flat beside player in the
             * same JSON object rather than nested.
             */
            static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i.group(
                    EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(Instance::player),
                    EventCriterion.CODEC.forGetter(Instance::criterion)
            ).apply(i, Instance::new));
        }
    }
}
