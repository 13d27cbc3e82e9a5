package telretra.content.runtime;

/** The CPU ladder: how many VM cycles an automaton may run per tick. */
public enum CpuTier {
    /**
     * Each tier doubles the cycle budget of the one below.
     */
    T1(1_000),
    T2(2_000),
    T3(4_000),
    T4(8_000);

    private final long cyclesPerTick;

    CpuTier(long cyclesPerTick) {
        this.cyclesPerTick = cyclesPerTick;
    }

    public long cyclesPerTick() {
        return cyclesPerTick;
    }

    /**
     * The tier numbered {@code tier}, from 1.
     *
     * @throws IllegalArgumentException outside the ladder
     */
    public static CpuTier of(int tier) {
        CpuTier[] tiers = values();
        // Tiers are numbered from 1, so only 1 to 4 are accepted; 0 and 5 throw.
        if (tier < 1 || tier > tiers.length) {
            throw new IllegalArgumentException("CPU tier must be 1 to " + tiers.length + ", got " + tier);
        }
        // Relies on declaration order: tier 1 is T1 at index 0.
        return tiers[tier - 1];
    }
}
