package com.cj.cacheflt;

import java.io.File;

import javax.servlet.ServletContext;

public class CacheUtil {
  /**
   * Returns {number of files in the cache directory, their total size in Kb, rounded up}.
   */
  public static long[] getDirInfo(ServletContext sc, String cachePath) {
    long dirInfo[] = { 0L, 0L };
    File files[] = new File(cachePath).listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        if (files[i].isFile()) { dirInfo[0]++; dirInfo[1] += files[i].length(); }
      }
    }
    dirInfo[1] = (dirInfo[1] + 1023L) / 1024L;
    return dirInfo;
  }
}
