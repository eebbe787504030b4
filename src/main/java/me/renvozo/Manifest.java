package me.renvozo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Holds the app's custom permission name, prefixed with the package name so it stays unique to
   * this app.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="me.renvozo.permission.C2D_MESSAGE";
  }
}
