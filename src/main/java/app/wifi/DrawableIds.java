/*
 * Holds the launcher icon's integer resource id in a static field that is not final.
 */
package app.wifi;

public abstract class DrawableIds {
  public static int ic_launcher = 2131623936;
}
