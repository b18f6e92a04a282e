/*
 * Stand-in for the host's WebOp: one request and its response.
 */
package javax.baja.web;

import java.io.IOException;
import java.io.PrintWriter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebOp
{
  private final HttpServletRequest request;
  private final HttpServletResponse response;

  public WebOp(HttpServletRequest request, HttpServletResponse response)
  {
    this.request = request;
    this.response = response;
  }

  public HttpServletRequest getRequest() { return request; }

  public HttpServletResponse getResponse() { return response; }

  public void setContentType(String type) { response.setContentType(type); }

  public PrintWriter getWriter() throws IOException { return response.getWriter(); }
}
