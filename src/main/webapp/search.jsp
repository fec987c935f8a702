<html><body>Results for <%= String.valueOf(request.getParameter("q")).replace("&", "&amp;").replace("<", "&lt;") %>
computed at <%= new java.util.Date() %> (<%= System.nanoTime() %>)</body></html>
