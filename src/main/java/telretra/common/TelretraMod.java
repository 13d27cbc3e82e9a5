package telretra.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loader-independent glue: identifiers and logging. */
public final class TelretraMod
{
    public static final String MOD_ID = "telretra";
    public static final Logger LOGGER = LoggerFactory.getLogger( MOD_ID );

    // Identifiers are interned by path rather than allocated on each call.
    private static final Map<String, Identifier> IDS = new ConcurrentHashMap<>();

    private TelretraMod()
    { }

    /** The interned {@code telretra:path} identifier. */
    public static Identifier id( String path )
    {
        // computeIfAbsent on a concurrent map builds each path's identifier once, so callers on
        // any thread share one instance per path.
        return IDS.computeIfAbsent( path, p -> Identifier.fromNamespaceAndPath( MOD_ID, p ) );
    }

    public static void initialize()
    {
        LOGGER.info( "Telretra initialising (loader-independent part)" );
    }
}
