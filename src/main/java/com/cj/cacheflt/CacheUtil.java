package com.cj.cacheflt;

import java.io.File;

import javax.servlet.ServletContext;

public class CacheUtil {
  /**
   * Returns {number of files in the cache directory, their total size in Kb, rounded up}.
   */
  public static long[] getDirInfo(ServletContext sc, String cachePath) {
    long ary[] = { 0L, 0L };
    File files[] = new File(cachePath).listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        if (files[i].isFile()) { ary[0]++; ary[1] += files[i].length(); }
      }
    }
    ary[1] = (ary[1] + 1023L) / 1024L;
    return ary;
  }
}
