package telretra.editor.client;

import java.util.Map;
import java.util.WeakHashMap;

import telretra.common.automaton.MinerEntity;
import telretra.compat.render.BotMemory;

/**
 * Remembers each seen bot between frames and turns the entity&#39;s present into the next
 * {@link BotMemory}; entries vanish with their entity.
 */
public final class BotWatch {
    /**
     * 1/1000 blocks&#39; travel (in squared blocks) counts as motion.
     */
    private static final double MOVED_SQR = 1e-6;

    /**
     * Weak keys drop a bot's memory once the entity is collected.
     */
    private final Map<MinerEntity, BotMemory> memories = new WeakHashMap<>();

    /**
     * Fills {@code into} from {@code entity}&#39;s fields and its memory, remembered for the
     * next frame.
     */
    public BotLook look(MinerEntity entity, float age, BotLook into) {
        // Compares against last tick's position, squared to avoid a root.
        var moved = entity.position().distanceToSqr(entity.xo, entity.yo, entity.zo) > MOVED_SQR;
        // Removing then putting replaces the entry; a first sight passes null as the previous
        // memory.
        var remembered = BotMemory.next(memories.remove(entity), age, entity.visual(), entity.cheered(), moved);
        memories.put(entity, remembered);
        into.age = age;
        into.visual = remembered.visual();
        into.sinceChange = remembered.sinceChange(age);
        into.sinceCheer = remembered.sinceCheer(age);
        into.walk = remembered.walk(age);
        into.kits = BotLook.Kit.of(entity.kits());
        return into;
    }
}
