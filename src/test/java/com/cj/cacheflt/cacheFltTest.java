/*
 * Starts a fresh Jetty server before each test and stops it after, so every test sees a newly
 * built cache table. The server runs the web app with JSP support and two extra console mappings,
 * one without the config init parameter and one whose config value has no published table. Each
 * test fetches pages through the request helper and compares whole answers, so an identical answer
 * means the page was served from its cache file.
 */
package com.cj.cacheflt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the web app as web.xml joins it, with two more consoles: one without the config init
 * parameter, and one whose config value has no table.
 */
public class cacheFltTest {
  private Server server;
  private String base;

  @Before
  public void start() throws Exception {
    // No port is set, so the connector binds a free one, which is only known after start.
    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    server.addConnector(connector);
    WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
    // Adds the JSP engine so that time.jsp and search.jsp compile.
    ctx.addBean(new ServletContextHandler.Initializer(ctx, new JettyJasperInitializer()));
    ctx.addServlet(cacheServlet.class, "/bare");
    ctx.addServlet(cacheServlet.class, "/other").setInitParameter("config", "/WEB-INF/none.properties");
    server.setHandler(ctx);
    server.start();
    base = "http://127.0.0.1:" + connector.getLocalPort();
  }

  @After
  public void stop() throws Exception {
    server.stop();
  }

  /** The content type, a line break, then the body. */
  private String request(String method, String path) throws Exception {
    HttpURLConnection conn = (HttpURLConnection)new URL(base + path).openConnection();
    conn.setRequestMethod(method);
    try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
      // The "\A" delimiter makes next() return the whole body; putting the content type first
      // makes equality cover both.
      return conn.getContentType() + "\n" + s.useDelimiter("\\A").next();
    }
  }

  @Test
  public void consoleWithoutConfigShowsError() throws Exception {
    assertTrue(request("GET", "/bare").contains("Could not get an initial parameter config"));
  }

  @Test
  public void consoleWithoutTableShowsUnavailableAndPostAnswersAsGet() throws Exception {
    String page = request("GET", "/other");
    assertTrue(page.contains("<h1>Cache Filter management console</h1>"));
    assertTrue(page.contains("Cache unavailable"));
    assertTrue(page.contains("ver. 2.0\n</body>"));
    // POST must give exactly the same content type and body as GET.
    assertEquals(page, request("POST", "/other"));
  }

  @Test
  public void secondRequestWithinDurationIsServedFromCache() throws Exception {
    String first = request("GET", "/time.jsp");
    assertTrue(first.startsWith("text/html"));
    // Equal answers show the second request read the cache file instead of recomputing the page.
    assertEquals(first, request("GET", "/time.jsp"));
    // Waits past the 5-second duration that the console test expects, so the third request
    // recomputes.
    Thread.sleep(5100L);
    assertNotEquals(first, request("GET", "/time.jsp"));
  }

  @Test
  public void consoleListsPageWithRatioDurationAndCacheDirectory() throws Exception {
    request("GET", "/time.jsp");
    request("GET", "/time.jsp");
    String page = request("GET", "/console");
    // Two requests make one calculation out of two hits, expected as 1/2.
    assertTrue(page, page.matches("(?s).*>/time.jsp</td>(<td valign=\"top\">no</td>){2}<td valign=\"top\">1/2</td>"
                                  + "<td valign=\"top\">5</td><td valign=\"top\">\\d\\d:\\d\\d:\\d\\d</td>.*"));
    File files[] = new File("target/cache").listFiles();
    long size = 0L;
    for (int i = 0; i < files.length; i++) { size += files[i].length(); }
    assertTrue(page.contains("target/cache</td>"));
    // Count and size are computed as getDirInfo does, e.g. 1500 bytes gives (1500 + 1023) / 1024 =
    // 2 Kb.
    assertTrue(page.contains(">" + files.length + "&nbsp;(" + (size + 1023L) / 1024L + " Kb)<"));
  }

  @Test
  public void consoleShowsVariantsOfVaryingPage() throws Exception {
    String a = request("GET", "/search.jsp?q=a");
    // q=a and q=b become separate variants, each with its own file.
    assertNotEquals(a, request("GET", "/search.jsp?q=b"));
    assertEquals(a, request("GET", "/search.jsp?q=a"));
    String page = request("GET", "/console");
    assertTrue(page.contains("<a href=\"/console?uri=/search.jsp\" title=\"show details\" target=\"_blank\">"
                             + "/search.jsp</a></td><td valign=\"top\">yes</td>"));
    page = request("GET", "/console?uri=/search.jsp");
    // Only the repeated q=a request was served from its file, hence 1/2 against 1/1 for q=b.
    assertTrue(page.contains(">/search.jsp</td><td valign=\"top\">q=a</td><td valign=\"top\">no</td><td valign=\"top\">1/2</td>"));
    assertTrue(page.contains(">/search.jsp</td><td valign=\"top\">q=b</td><td valign=\"top\">no</td><td valign=\"top\">1/1</td>"));
  }
}
