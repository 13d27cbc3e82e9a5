package telretra.common;

/** The mod's blocks, items and entity types, registered once for every test of the run. */
public final class TestContent {

    private static boolean registered;

    private TestContent() {
    }

    /**
     * Synchronized and flagged, so TelretraContent.register runs at most once even when tests run
     * in parallel.
     */
    public static synchronized void register() {
        if (!registered) {
            TelretraContent.register();
            registered = true;
        }
    }
}
