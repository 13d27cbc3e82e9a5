package telretra.common.mirror;

/** When the disk mirror may run: a world only one player can touch, and the config allows it. */
public final class MirrorActivation {

    private MirrorActivation() {
    }

    /**
     * Only an integrated server played alone: opening the world to LAN stops the mirror, and a
     * dedicated server never runs it.
     */
    public static boolean enabled(boolean soloIntegrated, boolean published, boolean configEnabled) {
        // All three must hold; any one false keeps the mirror off.
        return soloIntegrated && !published && configEnabled;
    }
}
