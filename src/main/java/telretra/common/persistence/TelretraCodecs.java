/*
 * Builds the Mojang serialization codecs the saved forms share: UUIDs, content ids, block
 * positions, regions, enums, automaton hardware and models, and player progress. Composite codecs
 * are assembled from the codec fields above them, so declaration order matters: static fields
 * initialise in text order, and a codec read before its field is set would be null. Text values go
 * through parsed and the hardware codec through guarded. Both turn an IllegalArgumentException
 * into a DataResult error instead of letting it escape decode.
 */
package telretra.common.persistence;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import telretra.content.ContentId;
import telretra.content.progression.PlayerProgress;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.AutomatonState;
import telretra.content.runtime.CpuTier;
import telretra.content.world.BlockPos;
import telretra.content.world.Direction;
import telretra.content.world.Region;

/** The codecs the saved forms share. */
public final class TelretraCodecs {

    private TelretraCodecs() {
    }

    /** A UUID as four ints, most significant first. */
    public static final Codec<UUID> UUID_INTS = Codec.INT.listOf(4, 4).xmap(
            ints -> new UUID((long) ints.get(0) << 32 | ints.get(1) & 0xFFFFFFFFL,
                    (long) ints.get(2) << 32 | ints.get(3) & 0xFFFFFFFFL),
            id -> List.of((int) (id.getMostSignificantBits() >> 32), (int) id.getMostSignificantBits(),
                    (int) (id.getLeastSignificantBits() >> 32), (int) id.getLeastSignificantBits()));

    /** A UUID in its canonical text form. */
    public static final Codec<UUID> UUID_STRING = parsed(UUID::fromString, UUID::toString);

    /**
     * Content ids are stored as text; a ContentId.parse that throws IllegalArgumentException
     * becomes a decode error.
     */
    public static final Codec<ContentId> CONTENT_ID = parsed(ContentId::parse, ContentId::toString);

    /**
     * listOf(3, 3) accepts exactly three ints, x then y then z. [1, 64, -7] decodes to BlockPos(1,
     * 64, -7), while a list of two or four ints is an error.
     */
    public static final Codec<BlockPos> BLOCK_POS = Codec.INT.listOf(3, 3).xmap(
            xyz -> new BlockPos(xyz.get(0), xyz.get(1), xyz.get(2)),
            pos -> List.of(pos.x(), pos.y(), pos.z()));

    /**
     * Regions are maps with min and max, each a three-int position, so BLOCK_POS must be declared
     * above this field.
     */
    public static final Codec<Region> REGION = RecordCodecBuilder.create(i -> i.group(
            BLOCK_POS.fieldOf("min").forGetter(Region::min),
            BLOCK_POS.fieldOf("max").forGetter(Region::max)).apply(i, Region::new));

    /**
     * Directions, and the automaton states below, are stored by lower-case constant name through
     * enumeration.
     */
    public static final Codec<Direction> DIRECTION = enumeration(Direction.class);

    public static final Codec<AutomatonState> AUTOMATON_STATE = enumeration(AutomatonState.class);

    /** A fit the constructor refuses (say, no RAM) is a decode error. */
    public static final Codec<AutomatonModel.Hardware> HARDWARE = guarded(RecordCodecBuilder.create(i -> i.group(
            enumeration(CpuTier.class).fieldOf("cpu").forGetter(AutomatonModel.Hardware::cpu),
            Codec.LONG.fieldOf("ram").forGetter(AutomatonModel.Hardware::ramBytes),
            Codec.INT.fieldOf("sensor").forGetter(AutomatonModel.Hardware::sensorRadius),
            Codec.INT.fieldOf("antenna").forGetter(AutomatonModel.Hardware::antennaRange),
            Codec.INT.fieldOf("motor").forGetter(AutomatonModel.Hardware::speedTier))
            .apply(i, AutomatonModel.Hardware::new)));

    /**
     * Because HARDWARE is guarded, a hardware fit its constructor refuses fails this model's
     * decode as an error rather than as an exception.
     */
    public static final Codec<AutomatonModel> AUTOMATON_MODEL = RecordCodecBuilder.create(i -> i.group(
            CONTENT_ID.fieldOf("type").forGetter(AutomatonModel::type),
            HARDWARE.fieldOf("hardware").forGetter(AutomatonModel::hardware)).apply(i, AutomatonModel::new));

    /**
     * Stars are saved as a string list and read into a set with Set.copyOf, so repeated stars
     * collapse to one. The written order follows the set's iteration order.
     */
    private static final Codec<PlayerProgress.MissionRecord> MISSION_RECORD = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("attempts").forGetter(PlayerProgress.MissionRecord::attempts),
            Codec.BOOL.fieldOf("completed").forGetter(PlayerProgress.MissionRecord::completed),
            Codec.STRING.listOf().<Set<String>>xmap(Set::copyOf, List::copyOf)
                    .fieldOf("stars").forGetter(PlayerProgress.MissionRecord::stars))
            .apply(i, PlayerProgress.MissionRecord::new));

    private static final Codec<PlayerProgress.Session> SESSION = RecordCodecBuilder.create(i -> i.group(
            CONTENT_ID.fieldOf("mission").forGetter(PlayerProgress.Session::mission),
            BLOCK_POS.fieldOf("origin").forGetter(PlayerProgress.Session::origin)).apply(i, PlayerProgress.Session::new));

    /**
     * The session field is optional: a null session is written by leaving the field out, and a
     * missing field decodes back to null.
     */
    public static final Codec<PlayerProgress> PLAYER_PROGRESS = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(CONTENT_ID, MISSION_RECORD).fieldOf("missions").forGetter(PlayerProgress::missions),
            SESSION.optionalFieldOf("session").forGetter(progress -> Optional.ofNullable(progress.session())))
            .apply(i, (missions, session) -> new PlayerProgress(missions, session.orElse(null))));

    /** An enum by its lower-case constant name. */
    public static <E extends Enum<E>> Codec<E> enumeration(Class<E> type) {
        // Casing uses Locale.ROOT, so the mapping does not change with the default locale. The
        // text "abc" looks up the constant ABC; an unknown name makes Enum.valueOf throw
        // IllegalArgumentException, which parsed turns into a decode error.
        return parsed(name -> Enum.valueOf(type, name.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Wraps a codec so that an IllegalArgumentException thrown while decoding, for instance by a
     * record constructor that rejects its values, comes back as a DataResult error. Encoding
     * passes straight through.
     */
    private static <T> Codec<T> guarded(Codec<T> codec) {
        return new Codec<>() {
            @Override
            public <O> DataResult<O> encode(T value, DynamicOps<O> ops, O prefix) {
                return codec.encode(value, ops, prefix);
            }

            @Override
            public <O> DataResult<Pair<T, O>> decode(DynamicOps<O> ops, O input) {
                try {
                    return codec.decode(ops, input);
                } catch (IllegalArgumentException e) {
                    return DataResult.error(e::getMessage);
                }
            }
        };
    }

    /** A value written as text; a parse that throws is a decode error. */
    private static <T> Codec<T> parsed(Function<String, T> parse, Function<T, String> print) {
        // Only IllegalArgumentException from parse is caught, so other runtime exceptions
        // propagate. print is applied as is on encode, with no catch.
        return Codec.STRING.comapFlatMap(text -> {
            try {
                return DataResult.success(parse.apply(text));
            } catch (IllegalArgumentException e) {
                return DataResult.error(e::getMessage);
            }
        }, print);
    }
}
