package telretra.compat.canvas;

/** What a widget may ask of the screen that holds it. */
@FunctionalInterface
public interface Host {
    /**
     * The one request a widget may make, so a lambda can serve as the host.
     */
    void playClick();
}
