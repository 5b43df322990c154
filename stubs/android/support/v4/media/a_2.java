package android.support.v4.media;

import java.util.Objects;

/**
 * Stand-in (no served package holds this class): the one helper UnsupportedClientFactory calls,
 * a null check on its argument.
 */
public final class a_2 {

    public static void a(Object value) {
        Objects.requireNonNull(value);
    }

}
