/*
 * Stand-in for the host's WebService: serves its servlets on 127.0.0.1 at the setting web.port
 * through Jetty; a request under /<servletName>/ goes to that servlet, any other answers 404.
 */
package javax.baja.web;

import java.io.IOException;
import java.net.InetSocketAddress;
import javax.baja.sys.BComponent;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class BWebService
  extends BComponent
{
  private static final MultipartConfigElement MULTIPART =
    new MultipartConfigElement(System.getProperty("java.io.tmpdir"));

  private Server server;

  public int getPort() { return ((ServerConnector) server.getConnectors()[0]).getLocalPort(); }

  public void start() throws Exception
  {
    super.start();
    server = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("web.port", 0)));
    server.setHandler(new AbstractHandler() {
      public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res)
        throws IOException, ServletException
      {
        base.setHandled(true);
        base.setAttribute(Request.MULTIPART_CONFIG_ELEMENT, MULTIPART);
        for (BComponent child : getChildren()) {
          if (!(child instanceof BWebServlet)) continue;
          BWebServlet servlet = (BWebServlet) child;
          if (!target.startsWith("/" + servlet.getServletName() + "/")) continue;
          WebOp op = new WebOp(req, res);
          try {
            if ("POST".equals(req.getMethod())) servlet.doPost(op); else servlet.doGet(op);
          }
          catch (Exception e) {
            throw new ServletException(e);
          }
          return;
        }
        res.sendError(404);
      }
    });
    server.start();
  }
}
