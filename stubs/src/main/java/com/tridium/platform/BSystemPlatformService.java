/*
 * Stand-in for the host's platform service. A reboot is a device action: this stand-in does not
 * reboot the machine, it logs and counts the request.
 */
package com.tridium.platform;

import javax.baja.log.Log;
import javax.baja.sys.BComponent;

public class BSystemPlatformService
  extends BComponent
{
  private int rebootRequests;

  public int getRebootRequests() { return rebootRequests; }

  public void reboot()
  {
    rebootRequests++;
    Log.getLog("platform").message("Reboot requested");
  }
}
