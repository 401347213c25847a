package com.brarilia.vpn;

/**
 * Ids of the data-binding variables of the app's layouts (the data-binding generator's BR).
 */
public class BR {
  public static final int _all = 0;

  public static final int licenseRequestFactory = 1;

  public static final int presenter = 2;

  public static final int traffic = 3;
}
