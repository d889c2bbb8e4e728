package com.quadafen.mobile;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int dmg_mu = 0x7f080000;

    private mipmap() {}
  }

  public static final class xml {
    public static int update_paths = 0x7f0c0000;

    private xml() {}
  }

  public static final class drawable {
    public static int aethran = 0x7f040000;

    private drawable() {}
  }
}
