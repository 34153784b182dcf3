/*
 * Holds numeric identifiers for card attributes: background color, corner radius, elevation,
 * compat padding, style and content padding on each side. The class is abstract and holds only
 * static fields, which are not final and can be reassigned.
 */
package app.cardview;

public abstract class CardViewAttr {
  public static int cardBackgroundColor = 2130968743;
  public static int cardCornerRadius = 2130968744;
  public static int cardElevation = 2130968745;
  public static int cardMaxElevation = 2130968747;
  public static int cardPreventCornerOverlap = 2130968748;
  public static int cardUseCompatPadding = 2130968749;
  public static int cardViewStyle = 2130968750;
  public static int contentPadding = 2130968910;
  public static int contentPaddingBottom = 2130968911;
  public static int contentPaddingLeft = 2130968913;
  public static int contentPaddingRight = 2130968914;
  public static int contentPaddingTop = 2130968916;
}
