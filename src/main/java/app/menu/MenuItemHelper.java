/*
 * Static wrappers that set a support menu item's content description or tooltip text, then return
 * the MenuItem that the setter returns.
 */
package app.menu;

import android.view.MenuItem;

import androidx.core.internal.view.SupportMenuItem;

public final class MenuItemHelper {

  public static MenuItem withContentDescription(SupportMenuItem menuItem, CharSequence contentDescription) {
    return menuItem.setContentDescription(contentDescription);
  }

  public static MenuItem withTooltipText(SupportMenuItem menuItem, CharSequence tooltipText) {
    return menuItem.setTooltipText(tooltipText);
  }
}
