/*
 * Holds the debug switch read by other classes in this package.
 */
package com.rentavel.list;

class Constants {
  public static final boolean DEBUG = false;
}
