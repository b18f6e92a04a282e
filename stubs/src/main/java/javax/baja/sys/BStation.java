/*
 * Stand-in for the host's station, and its start: lays out the homes, holds the platform service,
 * the SegmentManager service and a WebService with a BSMUpgradeServlet, starts them and serves
 * on 127.0.0.1 at the setting web.port (0 takes a free port).
 */
package javax.baja.sys;

import com.belvanor.service.BSMUpgradeServlet;
import com.belvanor.service.BSegManBacnet;
import com.tridium.platform.BSystemPlatformService;
import java.io.File;
import javax.baja.web.BWebService;

public class BStation
  extends BComponent
{
  private static BStation station;

  /** The running station, or null before the start. */
  public static BStation getStation() { return station; }

  /** Starts the station and gives its web service. */
  public static BWebService boot() throws Exception
  {
    new File(Sys.getBajaHome(), "modules").mkdirs();
    new File(Sys.getStationHome(), "gui").mkdirs();
    new File(Sys.getStationHome(), "ws").mkdirs();

    BStation s = new BStation();
    s.add("PlatformService", new BSystemPlatformService());
    s.add("SegmentManager", new BSegManBacnet());
    BWebService web = new BWebService();
    s.add("WebService", web);
    web.add("SMUpgradeServlet", new BSMUpgradeServlet());
    station = s;
    s.start();
    return web;
  }

  public static void main(String[] args) throws Exception
  {
    BWebService web = boot();
    System.out.println("Upload page: http://127.0.0.1:" + web.getPort() + "/smupgrade/upgrade.html");
  }
}
