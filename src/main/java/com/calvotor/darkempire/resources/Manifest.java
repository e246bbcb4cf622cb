/*
 * Holds one permission name as a static string constant inside a nested permission class.
 */
package com.calvotor.darkempire.resources;

public final class Manifest {
   public static final class permission {
        public static final String C2D_MESSAGE = "com.calvotor.kingdomconquest3.permission.C2D_MESSAGE";
    }
}
