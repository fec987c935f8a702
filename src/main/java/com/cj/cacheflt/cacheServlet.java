/*
 * Renders an HTML console page that describes a cache table held as a servlet-context attribute.
 * init reads the "config" init parameter, and doGet (which doPost also uses) builds the attribute
 * key from it; when the parameter is absent, a short error page is sent instead. The header, main
 * body and footer are built as strings and written in that order. The body either lists top-level
 * cache entries as a summary or, when the query carries uri=, lists the detail rows for that one
 * URI, and summary rows link to that detail view.
 */
package com.cj.cacheflt;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * COLORS, indexed by the 0/1 row toggle in mainBody, comes from the implemented interface.
 */
public class cacheServlet extends HttpServlet implements cacheFilterInterface {
  /**
   * Stays null when the "config" init parameter is missing, and doGet checks for that case before
   * touching the cache.
   */
  private String data_file = null;
  /**
   * Set once in init; used to fetch the cache table and passed to CacheUtil for directory
   * statistics.
   */
  ServletContext sc = null;
  
  public void init(ServletConfig cfg) throws ServletException {
    // super.init must run first so that getInitParameter below can read the stored config.
    super.init(cfg);
    sc =cfg.getServletContext();
    data_file = getInitParameter("config");
    System.out.println("cacheServlet &copy; <a href=\"mailto:info@vendor.example\">Example Vendor</a> ver. 2.0");    
  }

    public void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
	// POST requests get exactly the same page as GET.
	doGet(req, res);
    }

   public void doGet(HttpServletRequest req, HttpServletResponse res)
     throws ServletException, IOException {
     String reqUri = req.getRequestURI();
     String ctx = req.getContextPath();
     // Cuts off anything from a question mark, keeping only the path.
     int pl = reqUri.indexOf("?");
     if (pl > 0) {
       reqUri = reqUri.substring(0, pl);
     }
     // Prepends the context path when the URI lacks it, e.g. context "/app" and URI "/console"
     // give "/app/console"; the result is the refresh target and the base of the detail links.
     if (ctx != null && ctx.length() > 0) {
       pl = reqUri.indexOf(ctx);
       if (pl < 0) { reqUri = ctx + reqUri; }
     }
     res.setContentType("text/html");
     PrintWriter out = res.getWriter();
     // Without the config value no attribute key can be built, so a minimal page is written and
     // the method returns early.
     if (data_file == null) {
       out.println("<html>");
       out.println("<head>");
       out.println("<title>Cache Filter management console</title>");
       out.println("</head>");
       out.println("<body>");
       out.println("<p><font face=\"Arial\" size=+2>Could not get an initial parameter config</font>");
       out.println("<p><p>&copy; <a href=\"mailto:info@vendor.example\">Example Vendor</a> ver. 2.0");
       out.println("</body>");
       out.println("</html>");
       out.flush();
       out.close();
       return;
     }
     out.println(getHeader(reqUri));
     // The table is stored under data_file plus a fixed suffix; if nothing has been stored yet,
     // the body reports the cache as unavailable.
     Hashtable hash = (Hashtable)sc.getAttribute(data_file+"cchfltrcj2005");
     if (hash == null) {
       out.println("<p><p>Cache unavailable\n");
     } else {
       out.println(mainBody(reqUri, hash, req, res));
     }
     out.println(getFooter());
     out.flush();
     out.close();
   }

   private String getHeader(String uri) {
     StringBuffer html = new StringBuffer("");
     html.append("<html>\n");
     html.append("<head>\n");
     // Makes the browser reload the same console URI every 300 seconds.
     html.append("<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"300;"+escapeHtml(uri)+"\">\n");
     html.append("<title>Cache Filter management console</title>\n");
     html.append("</head>\n");
     html.append("<body bgcolor=\"#FFFFF\">\n");
     html.append("<center><h1>Cache Filter management console</h1></center>\n");
     return html.toString();
   }

   private String getFooter() {
     StringBuffer html = new StringBuffer("");
     html.append("<p><p>&copy; <a href=\"mailto:info@vendor.example\">Example Vendor</a> ver. 2.0");
     html.append("\n</body>\n");
     html.append("</html>\n");
     return html.toString();
   }
   private String mainBody(String surl, Hashtable ht, HttpServletRequest request, HttpServletResponse response)
     throws ServletException,
     IOException {
     StringBuffer html = new StringBuffer("");
     SimpleDateFormat sdFormat = new SimpleDateFormat("HH:mm:ss");
     // An empty string means summary mode; any other value selects detail mode for that URI.
     String uri = getFromQuery(request.getQueryString(), "uri=");
     html.append("<p><table border=\"0\">");
     html.append("<tr><td><i>" + new Date() + "</td></tr>");
     html.append("</table>\n");
     // The "cache" key holds the directory path as a String, while every other key maps to a
     // cachePageBean, which is why the loop below skips it.
     String cachePath = (String)ht.get("cache");
     html.append("\n<p><table border=\"0\"><tr>");
     html.append("<td align=\"right\"><u>Cache directory:</u></td>");
     if (cachePath == null) {
       html.append("<td align=\"left\">unavailable</td>");
     } else {
       html.append("<td nowrap>");
       html.append(escapeHtml(cachePath));
       html.append("</td>\n");
       // Element 0 is printed as the file count and element 1 as the size in Kb.
       long dirInfo[] = CacheUtil.getDirInfo(sc, cachePath);
       html.append("<tr>");
       html.append("<td align=\"right\"><u>Files:</u></td>");
       html.append("<td align=\"left\">"+dirInfo[0]+"&nbsp;("+dirInfo[1]+" Kb)</td>");
     }
     html.append("</tr></table>\n");
     html.append("<p><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">\n");
     //////// THEAD
     html.append("<tr bgcolor=\"#0066ff\">\n");
     html.append("<td width=\"28%\"><font color=\"#FFFFFF\"><b>URI</b></font></td>");
     html.append("<td><font color=\"#FFFFFF\"><b>varyByParam</b></font></td>");
     html.append("<td><font color=\"#FFFFFF\"><b>varyByHeader</b></font></td>");
     html.append("<td><font color=\"#FFFFFF\"><b>ratio</b></font></td>");
     html.append("<td><font color=\"#FFFFFF\"><b>duration</b></font></td>");
     html.append("<td><font color=\"#FFFFFF\"><b>lastModified</b></font></td>");
     html.append("</tr>\n");
     // Hashtable enumeration order is unspecified, so row order can differ between refreshes.
     Enumeration enu = ht.keys();
     String key;
     cachePageBean cpbean;
     boolean showStats;
     int ix = 0;
     while (enu.hasMoreElements()) {
       key = (String)enu.nextElement();
       if (key.equals("cache")) { continue; }
       cpbean = (cachePageBean)ht.get(key);
       // In summary mode checkUri lets every bean through; in detail mode only beans whose URI
       // equals the requested one pass.
       if (! checkUri(cpbean.getUri(),uri)) { continue; }
       // Detail mode skips the entry keyed by the bare URI and shows its variants with stats.
       // Summary mode shows only entries keyed by their own URI, with stats only when neither vary
       // setting exists; otherwise the row shows a link.
       if (uri.length() != 0) {
         if (key.equals(cpbean.getUri())) { continue; }
	 showStats = true;
       } else {
         if (! key.equals(cpbean.getUri())) { continue; }
	 showStats = cpbean.getVaryByParam() == null && cpbean.getVaryByHeader() == null;
       }
       html.append("<tr bgcolor=\"");
       html.append(COLORS[ix]);
       html.append("\">");
       // Flips ix between 0 and 1 only for rows actually written, so skipped entries do not break
       // the alternating colors.
       if (ix == 0){ ix = 1; } else { ix = 0; }
       ///// uri
       html.append("<td valign=\"top\">");
       if (showStats){
         html.append(escapeHtml(cpbean.getUri()));
       } else {
         // Builds a link back to this console with ?uri= set to the entry's URI, opened in a new
         // window, which renders the detail view.
         html.append("<a href=\"");
         html.append(escapeHtml(surl));
         html.append("?");
         html.append("uri");
         html.append("=");
         html.append(escapeHtml(cpbean.getUri()));
         html.append("\" title=\"show details\" target=\"_blank\">");
         html.append(escapeHtml(cpbean.getUri()));
         html.append("</a>");
       }
       html.append("</td>");
       //// varyByParam
       html.append("<td valign=\"top\">");
       if (cpbean.getVaryByParam() != null) {
         // In summary mode only "yes" is shown; detail rows show the bean's parameter string.
         if (uri.length() == 0) {
           html.append("yes");
         } else {
           html.append(escapeHtml(cpbean.getParamString()));
         }
       } else {
         html.append("no");
       }
       html.append("</td>");
       //// varyByHeader
       html.append("<td valign=\"top\">");
       if (cpbean.getVaryByHeader() != null) {
         if (uri.length() == 0) {
           html.append("yes");
         } else {
           html.append(escapeHtml(cpbean.getHeaderString()));
         }
       } else {
         html.append("no");
       }
       html.append("</td>");
       //// Updates/Hits
       html.append("<td valign=\"top\">");
       if (showStats) {
         // Printed as updates over hits, e.g. "3/120".
         html.append(cpbean.getUpdates()+"/"+cpbean.getHits());
       } else {
         html.append("&nbsp;");
       }
       html.append("</td>");
       //// duration   
       html.append("<td valign=\"top\">");
       if (showStats) {
         // Integer division by 1000, so 90500 is shown as 90.
         html.append(""+(cpbean.getDuration() / 1000L));
       } else {
         html.append("&nbsp;");
       }
       html.append("</td>");
       //// lastModified
       html.append("<td valign=\"top\">");
       if (showStats) {
         // The time of day (HH:mm:ss) is shown only after at least one update; otherwise the cell
         // stays blank.
         if (cpbean.getUpdates() > 0L) {
           html.append(sdFormat.format(new Date(cpbean.getLastModified())));
         } else {
           html.append("&nbsp;");
         }
       } else {
         html.append("&nbsp;");
       }
       html.append("</td>");
       html.append("</tr>\n");
     }
     html.append("</table>\n");
     html.append("<small><i>Note: ratio is page calculations vs. hits</i></small>");
     return html.toString();
   }

   public String getServletInfo() {
	return "A Cache Filter management  ver. 2.0";
   }

   /**
    * Returns the text after the first occurrence of find, up to the next ampersand, e.g.
    * "a=1&uri=/x.jsp&b=2" with "uri=" yields "/x.jsp". It returns "" for a null query or when find
    * is absent.
    */
   private String getFromQuery(String query, String find) {
     if (query == null) { return ""; }
     int ix;
     if ((ix = query.indexOf(find)) < 0) { return ""; }
     String uri = query.substring(ix+find.length());
     if ((ix = uri.indexOf("&")) < 0) { return uri; }
     return uri.substring(0, ix);
   } 

   /**
    * Replaces the five characters < > & " ' with entities so that values can be placed in element
    * text and attributes; a null input is returned as null.
    */
   private static String escapeHtml(String s) {
     if (s == null) { return null; }
     StringBuffer sb = new StringBuffer(s.length());
     for (int i = 0; i < s.length(); i++) {
       char c = s.charAt(i);
       switch (c) {
         case '<': sb.append("&lt;"); break;
         case '>': sb.append("&gt;"); break;
         case '&': sb.append("&amp;"); break;
         case '"': sb.append("&quot;"); break;
         case '\'': sb.append("&#39;"); break;
         default: sb.append(c);
       }
     }
     return sb.toString();
   }

   /**
    * A null or empty filter matches every entry; otherwise only exact equality matches, and str
    * must not be null.
    */
   private boolean checkUri(String str, String uri) {
     if (uri == null) { return true; }
     if (uri.length() == 0) { return true; }
     return str.equals(uri);
   }
}
