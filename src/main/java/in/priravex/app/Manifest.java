/*
 * Holds one permission name as a string constant, nested under a permission class.
 */
package in.priravex.app;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "in.priravex.app.permission.C2D_MESSAGE";
  }
}
