/*
 * Stand-in for the host's Sys (the station's Baja API is served by no registry).
 * The homes come from the settings baja.home and station.home.
 */
package javax.baja.sys;

import java.io.File;

public final class Sys
{
  public static Type loadType(Class<?> cls) { return new Type(cls); }

  public static File getBajaHome() { return new File(System.getProperty("baja.home")); }

  public static File getStationHome() { return new File(System.getProperty("station.home")); }
}
