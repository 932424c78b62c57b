/*
 * Two global boolean switches, both false until some code assigns them.
 */
package app.config;

public class Flags {
  public static boolean strict;
  public static boolean verbose;
}
