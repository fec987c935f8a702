<html><body>Computed at <%= new java.util.Date() %> (<%= System.nanoTime() %>)</body></html>
