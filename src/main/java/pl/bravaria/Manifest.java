/*
 * Custom permission name constants under the app's own package namespace.
 */
package pl.bravaria;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="pl.bravaria.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="pl.bravaria.permission.MAPS_RECEIVE";
    }
}
