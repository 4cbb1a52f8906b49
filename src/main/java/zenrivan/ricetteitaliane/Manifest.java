/*
 * Exposes one permission name as a compile-time string constant.
 */
package zenrivan.ricetteitaliane;

public final class Manifest {
    public static final class permission {
        /**
         * Compared by exact text, so keep the value unchanged.
         */
        public static final String C2D_MESSAGE = "exampledev.ricetteitaliane.permission.C2D_MESSAGE";
    }
}
