/*
 * Checks the integer literals and holder constants that the code uses in place of R fields. Every
 * public field of each holder class must name a resource of the holder's type, which reflection
 * reads through getFields and getInt. Listed literals and holder fields must equal the ids
 * generated for their resource names. The test then uses the raw numbers with a real MenuInflater
 * and LayoutInflater to show that they load the expected content. getResourceTypeName throws for a
 * number that names no resource, so an unknown id fails as well as a wrong type.
 */
package app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixlevia.posters.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The numbers the code writes for resources name those resources (res/values/public.xml). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NumericResourceIdsTest {

    @Test
    public void numbersNameTheResourcesTheCodeUsesThemAs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        // every value of a holder is a resource of the holder's type
        Object[][] holders = {{ViewIds.class, "id"}, {DrawableIds.class, "drawable"},
                {LayoutIds.class, "layout"}, {StringIds.class, "string"},
                {ArrayIds.class, "array"}, {IntegerIds.class, "integer"}};
        for (Object[] h : holders) {
            // getInt(null) reads a static field, and every public field is checked, including
            // inherited ones.
            for (Field f : ((Class<?>) h[0]).getFields()) {
                assertEquals(f.toString(), h[1], res.getResourceTypeName(f.getInt(null)));
            }
        }
        // literals (StylesGridTabActivity, FiltersFragment) and holder values read under other names
        assertEquals(R.menu.menu_styles_grid, 2131623949);
        assertEquals(R.id.action_tutorials, 2131361883);
        assertEquals(R.layout.custom_tab, 2131558509);
        assertEquals(R.id.toolbar, 2131363549);
        assertEquals(R.id.back_btn, 2131362076);
        // The holder constant has to carry the same id as the literal it stands for.
        assertEquals(R.id.back_btn, ViewIds.idLowerQ);
        assertEquals(R.layout.custom_tab, LayoutIds.oneIdLowerO);
        assertEquals(R.array.layoutId, ArrayIds.layoutId);
        // the edit tool list (MainMenuBuilder) against the ids its handlers compare
        assertEquals(R.id.menu_align_horizontal, ViewIds.idUpperN2);
        assertEquals(R.id.menu_align_vertical, ViewIds.idUpperO2);
        assertEquals(R.id.menu_zero_angle, ViewIds.idUpperC3);
        assertEquals(R.id.menu_straight_angle, ViewIds.idLowerU3);
        assertEquals(R.string.twoIdLowerK, StringIds.twoIdLowerK);
        assertEquals(R.string.twoIdLowerN1, StringIds.twoIdLowerN1);

        PopupMenu popup = new PopupMenu(context, new TextView(context));
        Menu menu = popup.getMenu();
        // The menu is inflated by its literal, and the action_tutorials item is then found by its
        // literal too.
        new MenuInflater(context).inflate(2131623949, menu);
        assertNotNull(menu.findItem(2131361883));
        // The custom_tab layout's root has to be a TextView.
        assertTrue(LayoutInflater.from(context).inflate(2131558509, null) instanceof TextView);
        // The array reached through the holder constant has 10 entries.
        assertEquals(10, res.getStringArray(ArrayIds.layoutId).length);
    }
}
