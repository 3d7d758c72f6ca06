/*
 * Holds this package's custom C2D_MESSAGE permission name as a constant.
 */
package com.normefen.kiseiju;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.normefen.kiseiju.permission.C2D_MESSAGE";
  }
}
