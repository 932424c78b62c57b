/*
 * MenuItemHelper's setters return the same item they were given, so calls can be chained, and each
 * writes through to it: the content description and tooltip text read back exactly as set.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.internal.view.SupportMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuItemHelperTest {
    @Test
    public void setsDescriptionAndTooltip() {
        // A real MenuBuilder supplies the item; the items it creates implement SupportMenuItem,
        // which makes the cast hold.
        SupportMenuItem item = (SupportMenuItem) new MenuBuilder(RuntimeEnvironment.getApplication()).add("Share");
        assertSame(item, MenuItemHelper.withContentDescription(item, "Share the game"));
        assertSame(item, MenuItemHelper.withTooltipText(item, "Share"));
        assertEquals("Share the game", item.getContentDescription());
        assertEquals("Share", item.getTooltipText());
    }
}
