/*
 * Holds this app's custom permission names as string constants for code to reference.
 */
package ee.lanlerel.find;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ee.lanlerel.find.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="ee.lanlerel.find.permission.MAPS_RECEIVE";
    }
}
