package telretra.common.persistence;

import com.mojang.serialization.Codec;

import telretra.content.world.Region;

/** The work area an automaton is held to, in level coordinates. */
public record AreaData(Region region) {

    /**
     * Saved exactly as REGION, with no field of its own.
     */
    public static final Codec<AreaData> CODEC = TelretraCodecs.REGION.xmap(AreaData::new, AreaData::region);
}
