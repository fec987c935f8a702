package com.cj.cacheflt;

import java.io.File;

/**
 * One page, or one variant of a page, in the cache table. A variant keeps its page's URI and
 * varyBy names, and holds its own values of them (e.g. "q=java"), file and counts.
 */
public class cachePageBean {
  private String uri;
  private long duration;
  private String varyByParam[];
  private String varyByHeader[];
  private String paramString;
  private String headerString;
  private File file;
  private String contentType;
  private long hits = 0L;
  private long updates = 0L;
  private long lastModified = 0L;

  public cachePageBean(String uri, long duration, String varyByParam[], String varyByHeader[],
                       String paramString, String headerString, File file) {
    this.uri = uri;
    this.duration = duration;
    this.varyByParam = varyByParam;
    this.varyByHeader = varyByHeader;
    this.paramString = paramString;
    this.headerString = headerString;
    this.file = file;
  }

  public String getUri() { return uri; }
  public long getDuration() { return duration; }
  public String[] getVaryByParam() { return varyByParam; }
  public String[] getVaryByHeader() { return varyByHeader; }
  public String getParamString() { return paramString; }
  public String getHeaderString() { return headerString; }
  public File getFile() { return file; }
  public String getContentType() { return contentType; }
  public long getHits() { return hits; }
  public long getUpdates() { return updates; }
  public long getLastModified() { return lastModified; }

  public synchronized void hit() { hits++; }

  /**
   * Records one page calculation, whose output now stands in the file.
   */
  public synchronized void update(String contentType, long time) {
    this.contentType = contentType;
    lastModified = time;
    updates++;
  }
}
