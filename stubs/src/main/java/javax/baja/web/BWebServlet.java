/*
 * Stand-in for the host's BWebServlet: the base of servlets; the default doGet and doPost answer 404.
 */
package javax.baja.web;

import javax.baja.sys.BComponent;

public abstract class BWebServlet
  extends BComponent
{
  public abstract String getServletName();

  public void doGet(WebOp op) throws Exception { op.getResponse().sendError(404); }

  public void doPost(WebOp op) throws Exception { op.getResponse().sendError(404); }

  public void serviceStarted() throws Exception { }

  public void start() throws Exception
  {
    super.start();
    serviceStarted();
  }
}
