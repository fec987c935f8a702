package com.cj.cacheflt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Caches the pages that the properties file named by the "config" init parameter lists, each in a
 * file of the cache directory, and publishes its table for cacheServlet under the config value
 * plus a fixed suffix: "cache" -> the directory path, each page URI -> its cachePageBean, and for
 * a page that varies by parameters or headers, one more entry per variant.
 */
public class cacheFilter implements Filter {
  private Hashtable table = null;
  private File dir = null;

  public void init(FilterConfig cfg) throws ServletException {
    String config = cfg.getInitParameter("config");
    InputStream in = (config == null) ? null : cfg.getServletContext().getResourceAsStream(config);
    // Without a config file nothing is published and every request passes through.
    if (in == null) { return; }
    Properties props = new Properties();
    try {
      props.load(in);
      in.close();
    } catch (IOException e) {
      throw new ServletException(e);
    }
    dir = new File(props.getProperty("cache"));
    dir.mkdirs();
    table = new Hashtable();
    table.put("cache", dir.getPath());
    Iterator it = props.stringPropertyNames().iterator();
    while (it.hasNext()) {
      String uri = (String)it.next();
      if (uri.equals("cache")) { continue; }
      // "seconds;parameter names;header names", the names comma-separated
      String v[] = (props.getProperty(uri) + ";;").split(";", -1);
      table.put(uri, new cachePageBean(uri, Long.parseLong(v[0].trim()) * 1000L, names(v[1]),
                                       names(v[2]), null, null, new File(dir, table.size() + ".cache")));
    }
    cfg.getServletContext().setAttribute(config + "cchfltrcj2005", table);
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException {
    HttpServletRequest req = (HttpServletRequest)request;
    HttpServletResponse res = (HttpServletResponse)response;
    cachePageBean page = (table == null) ? null
      : (cachePageBean)table.get(req.getRequestURI().substring(req.getContextPath().length()));
    if (page == null) {
      chain.doFilter(request, response);
      return;
    }
    if (page.getVaryByParam() != null || page.getVaryByHeader() != null) {
      String ps = values(page.getVaryByParam(), req, false);
      String hs = values(page.getVaryByHeader(), req, true);
      String key = page.getUri() + "?" + ps + "\n" + hs;
      synchronized (table) {
        cachePageBean variant = (cachePageBean)table.get(key);
        if (variant == null) {
          variant = new cachePageBean(page.getUri(), page.getDuration(), page.getVaryByParam(),
                                      page.getVaryByHeader(), ps, hs, new File(dir, table.size() + ".cache"));
          table.put(key, variant);
        }
        page = variant;
      }
    }
    page.hit();
    byte bytes[];
    // One request at a time computes a page; the others wait for its copy.
    synchronized (page) {
      long now = System.currentTimeMillis();
      if (page.getUpdates() == 0L || now - page.getLastModified() >= page.getDuration()
          || !page.getFile().isFile()) {
        captureResponse capture = new captureResponse(res);
        chain.doFilter(req, capture);
        bytes = capture.getBytes();
        Files.write(page.getFile().toPath(), bytes);
        page.update(capture.getContentType(), now);
      } else {
        bytes = Files.readAllBytes(page.getFile().toPath());
        res.setContentType(page.getContentType());
      }
    }
    res.setContentLength(bytes.length);
    res.getOutputStream().write(bytes);
  }

  public void destroy() {
  }

  private static String[] names(String s) {
    s = s.trim();
    return (s.length() == 0) ? null : s.split("\\s*,\\s*");
  }

  /**
   * The request's values of the given parameters or headers, e.g. "q=java&lang=en"; null for no names.
   */
  private static String values(String names[], HttpServletRequest req, boolean headers) {
    if (names == null) { return null; }
    StringBuffer sb = new StringBuffer("");
    for (int i = 0; i < names.length; i++) {
      String v = headers ? req.getHeader(names[i]) : req.getParameter(names[i]);
      if (i > 0) { sb.append("&"); }
      sb.append(names[i] + "=" + ((v == null) ? "" : v));
    }
    return sb.toString();
  }

  /**
   * Keeps what the page writes, to its stream or its writer, instead of sending it.
   */
  private static class captureResponse extends HttpServletResponseWrapper {
    private ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private PrintWriter writer = null;
    private ServletOutputStream out = new ServletOutputStream() {
      public void write(int b) { buf.write(b); }
      public void write(byte b[], int off, int len) { buf.write(b, off, len); }
      public boolean isReady() { return true; }
      public void setWriteListener(WriteListener l) { }
    };

    captureResponse(HttpServletResponse res) { super(res); }

    public ServletOutputStream getOutputStream() { return out; }

    public PrintWriter getWriter() throws IOException {
      if (writer == null) { writer = new PrintWriter(new OutputStreamWriter(out, getCharacterEncoding())); }
      return writer;
    }

    byte[] getBytes() {
      if (writer != null) { writer.flush(); }
      return buf.toByteArray();
    }
  }
}
