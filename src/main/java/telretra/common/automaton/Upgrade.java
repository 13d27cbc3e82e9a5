package telretra.common.automaton;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.MutableComponent;

import telretra.common.Numbers;
import telretra.compat.text.Texts;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.CpuTier;

/**
 * What one upgrade item is worth on a bot.
 *
 * The tier is the rung on the upgrade's own ladder.
 */
public enum Upgrade {

    /**
     * How much a program can do before it has to wait for the next
     * tick. The ladder is CpuTier's.
     */
    CPU(CpuTier.values().length, "ui.telretra.bot.upgrade.cpu", 0),

    /** How fast the wheels spin. */
    MOTOR(AutomatonModel.Hardware.SPEED_PERCENT.size(),
            "ui.telretra.bot.upgrade.motor", 4),

    /** How far the scanner sees. */
    SENSOR(2, "ui.telretra.bot.upgrade.sensor", 8),

    /** How much its cargo hold carries. */
    CARGO(3, "ui.telretra.bot.upgrade.cargo", 12);

    /**
     * Scanner radius per tier; the item stores the tier, not the
     * blocks.
     */
    public static final List<Integer> SENSOR_RADIUS = List.of(8, 16);

    /** Cargo slots per tier. */
    public static final List<Integer> CARGO_SLOTS = List.of(16, 34, 52);

    /**
     * Four bits per upgrade, so a tier above 15 does not fit its field.
     */
    private static final int MASK = 0xf;

    private final int tiers;
    private final String lineKey;
    /**
     * Bit offset of this upgrade in the packed word: 0, 4, 8 and 12, so four kinds use the low 16
     * bits.
     */
    private final int shift;

    Upgrade(int tiers, String lineKey, int shift) {
        this.tiers = tiers;
        this.lineKey = lineKey;
        this.shift = shift;
    }

    /** What a tier is worth, in the unit of the line. */
    public int value(int tier) {
        return switch (this) {
        // Tiers are 1-based; the other kinds index their lists at tier - 1, so tier 0 throws.
        case CPU -> (int) CpuTier.of(tier).cyclesPerTick();

        case MOTOR -> AutomatonModel.Hardware.SPEED_PERCENT
            .get(tier - 1);

        case SENSOR -> SENSOR_RADIUS.get(tier - 1);

        case CARGO -> CARGO_SLOTS.get(tier - 1);
        };
    }

    /**
     * The highest tier whose value the hardware reaches; at least
     * tier 1.
     */
    public int tierOf(AutomatonModel.Hardware hardware, int slots) {
        // Cargo is read from the slot count given, not from the hardware.
        long current = switch (this) {
        case CPU -> hardware.cpu().cyclesPerTick();

        case MOTOR -> hardware.speedPercent();

        case SENSOR -> hardware.sensorRadius();

        case CARGO -> slots;
        };

        int tier = 1;
        // Climbs while the next tier's value is still reached; a hardware value below tier 1 still
        // gives tier 1. With a sensor radius of 12 the result is tier 1, with 16 it is tier 2.
        while (tier < tiers && value(tier + 1) <= current) {
            ++tier;
        }

        return tier;
    }

    /**
     * The hardware after an upgrade of this kind and tier is fitted.
     * Cargo leaves the hardware unchanged.
     */
    public AutomatonModel.Hardware
            install(AutomatonModel.Hardware hardware, int tier) {
        return switch (this) {
        case CPU -> new AutomatonModel.Hardware(
            CpuTier.of(tier), hardware.ramBytes(),
            hardware.sensorRadius(), hardware.antennaRange(),
            hardware.speedTier());

        case MOTOR -> new AutomatonModel.Hardware(
            hardware.cpu(), hardware.ramBytes(),
            hardware.sensorRadius(), hardware.antennaRange(), tier);

        case SENSOR -> new AutomatonModel.Hardware(
            hardware.cpu(), hardware.ramBytes(),
            value(tier), hardware.antennaRange(),
            hardware.speedTier());

        // Cargo slots are not part of the hardware, so it is returned as is.
        case CARGO -> hardware;
        };
    }

    /** Each upgrade's tier in four bits of one word. */
    public static int pack(AutomatonModel.Hardware hardware,
            int slots) {
        int packed = 0;
        for (Upgrade kind : values()) {
            packed |= kind.tierOf(hardware, slots) << kind.shift;
        }

        return packed;
    }

    /** Its tier, whatever the word says of it. */
    public int tier(int packed) {
        // A missing or out-of-range field, such as 0 from an empty word, reads as tier 1; above
        // the top it reads as the top tier.
        return Numbers.clamp(packed >> shift & MASK, 1, tiers);
    }

    /** The tooltip line for a tier. */
    public MutableComponent line(int tier) {
        // Groups the digits with a narrow no-break space, so 1234567 shows as 1 234 567 in every
        // locale.
        return Texts.translatable(this.lineKey,
            String
                .format(Locale.ROOT, "%,d", Integer.valueOf(
                    value(tier)))
                .replace(',', '\u202F'));
    }

}
