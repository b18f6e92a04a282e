package com.belvanor.service;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;

/**
 * The SegmentManager service of the station.
 */

public class BSegManBacnet
  extends BComponent
{
  /**
   * Get the station's running SegmentManager service, or null when none.
   */
  public static BSegManBacnet findService() {
      // A null from get() passes the cast, so callers must check for null; a component of another
      // type throws ClassCastException.
      return (BSegManBacnet) BOrd.make("service:segmentManager:SegManBacnet").get();
  }
}
