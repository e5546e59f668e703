package com.drataza.cinexplayer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
