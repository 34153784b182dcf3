/*
 * Numeric identifiers for the base, default, dark and light card styles.
 */
package app.cardview;

public abstract class CardViewStyle {
  public static int Base_CardView = 2132017168;
  public static int CardView = 2132017444;
  public static int CardView_Dark = 2132017445;
  public static int CardView_Light = 2132017446;
}
