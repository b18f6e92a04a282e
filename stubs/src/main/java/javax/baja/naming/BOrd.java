/*
 * Stand-in for the host's BOrd: resolves service:<module>:<TypeName> to the running service
 * of that type that the station holds, null when none.
 */
package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;

public class BOrd
{
  private final String ord;

  private BOrd(String ord) { this.ord = ord; }

  public static BOrd make(String ord) { return new BOrd(ord); }

  public Object get()
  {
    BStation station = BStation.getStation();
    if (station == null || !ord.startsWith("service:")) return null;
    String typeName = "B" + ord.substring(ord.lastIndexOf(':') + 1);
    for (BComponent c : station.getChildren())
      if (c.isRunning() && c.getClass().getSimpleName().equals(typeName)) return c;
    return null;
  }
}
