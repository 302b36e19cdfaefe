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
import com.ixlevia.posters.utils.ApplicationContextHelper;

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
        Object[][] holders = {{ViewIds.class, "id"}, {ResourceIds.class, "drawable"},
                {ResourceIdsOne.class, "layout"}, {ResourceIdsTwo.class, "string"},
                {LayoutIds.class, "array"}, {LayoutIds2.class, "integer"}};
        for (Object[] h : holders) {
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
        assertEquals(R.id.back_btn, ViewIds.idLowerQ);
        assertEquals(R.layout.custom_tab, ResourceIdsOne.oneIdLowerO);
        assertEquals(R.array.layoutId, LayoutIds.layoutId);
        // the edit tool list (MainMenuBuilder) against the ids its handlers compare
        assertEquals(R.id.menu_align_horizontal, ViewIds.idUpperN2);
        assertEquals(R.id.menu_align_vertical, ViewIds.idUpperO2);
        assertEquals(R.id.menu_zero_angle, ViewIds.idUpperC3);
        assertEquals(R.id.menu_straight_angle, ViewIds.idLowerU3);
        assertEquals(R.string.align_vertical, ResourceIdsTwo.twoIdLowerK);
        assertEquals(R.string.flip_horizontal, ResourceIdsTwo.twoIdLowerN1);

        PopupMenu popup = new PopupMenu(context, new TextView(context));
        Menu menu = popup.getMenu();
        new MenuInflater(context).inflate(2131623949, menu);
        assertNotNull(menu.findItem(2131361883));
        assertTrue(LayoutInflater.from(context).inflate(2131558509, null) instanceof TextView);
        assertEquals(10, res.getStringArray(LayoutIds.layoutId).length);
    }

    @Test
    public void everyIdGivenATooltipHasItsText() {
        ApplicationContextHelper tooltips = new ApplicationContextHelper(RuntimeEnvironment.getApplication());
        int[] ids = {R.id.bottom_bar_add_button, R.id.bottom_bar_apply_button, R.id.cancelButton, R.id.clearButton,
                R.id.bottom_bar_clone_button, R.id.bottom_bar_color_picker, R.id.bottom_bar_cross_button,
                R.id.bottom_bar_delete_button, R.id.bottom_bar_favorite_button, R.id.bottom_bar_flip_horizontal,
                R.id.bottom_bar_flip_vertical, R.id.bottom_bar_forward_button, R.id.bottom_bar_menu,
                R.id.bottom_bar_redo, R.id.bottom_bar_reset_and_close_button, R.id.bottom_bar_reset_button,
                R.id.textRegisterButton, R.id.bottom_bar_undo, R.id.verticalTextButton,
                R.id.category_browse, R.id.category_color, R.id.category_gradient, R.id.category_multi_color,
                R.id.category_texture, R.id.type_browse, R.id.type_color, R.id.type_gradient, R.id.type_texture,
                R.id.menu_flip_horizontal, R.id.menu_flip_vertical, R.id.menu_zero_angle, R.id.menu_straight_angle};
        for (int id : ids) {
            assertTrue(Integer.toHexString(id), !tooltips.getTooltipText(id).isEmpty());
        }
        assertEquals("Apply", tooltips.getTooltipText(R.id.bottom_bar_apply_button));
    }
}
