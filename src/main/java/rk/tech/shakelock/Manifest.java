/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package rk.tech.shakelock;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="rk.tech.shakelock.permission.C2D_MESSAGE";
  }
}
