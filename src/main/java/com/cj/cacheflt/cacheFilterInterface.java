package com.cj.cacheflt;

public interface cacheFilterInterface {
  // Row colours of the console's table; rows alternate between the first two.
  String[] COLORS = { "#FFFFFF", "#E6EEFF" };
}
