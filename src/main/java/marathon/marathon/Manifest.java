/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package marathon.marathon;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "marathon.marathon.permission.C2D_MESSAGE";
    }
}
