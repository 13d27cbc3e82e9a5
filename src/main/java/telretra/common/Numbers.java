package telretra.common;

/** Small integer helpers. */
public final class Numbers
{
    private Numbers()
    { }

    /** {@code value} limited to {@code min..max}; throws when {@code min > max}. */
    public static int clamp( int value, int min, int max )
    {
        return Math.clamp( value, min, max );
    }

    /** A {@code long} limited to {@code min..max}, which then fits an {@code int}. */
    public static int clamp( long value, int min, int max )
    {
        // Math.clamp with a long value and int bounds returns an int, so the result never wraps
        // the way a cast would.
        return Math.clamp( value, min, max );
    }
}
