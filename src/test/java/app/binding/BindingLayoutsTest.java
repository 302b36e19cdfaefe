/*
 * Checks generated ViewBinding classes against real inflated layouts under Robolectric, in two
 * passes. The first pass handles bindings that offer only bind(View): a fixed table pairs each one
 * with the layout its callers use, and the test inflates that layout and calls bind through
 * reflection, which fails if a required view is missing or has another class. The second pass
 * walks the compiled classes, finds every concrete ViewBinding, and calls its static
 * three-argument inflate. It skips classes without inflate and the fragment hosts. A minimum count
 * keeps a scan that finds too few bindings from passing.
 */
package app.binding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import com.ixlevia.posters.R;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every binding class binds its layout: each view it requires is there with the right class. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindingLayoutsTest {

    /** Layouts that host a fragment inflate only inside a FragmentActivity (their activities' tests cover them). */
    private static final Set<String> FRAGMENT_HOSTS =
            Set.of("FragmentContainerBinding", "FragmentHostBinding", "FragmentSearchBinding");

    @Test
    public void bindingsBindTheirLayouts() throws Exception {
        // bindings with only bind(): the layout their callers bind it to
        Object[][] cases = {
                {AnimationOptionsBinding.class, R.layout.fragment_animation_options},
                {AppBarBinding.class, R.layout.app_bar},
                {ColorAdjustBinding.class, R.layout.fragment_tune_options},
                {CorePagerBinding.class, R.layout.fragment_gif_core},
                {DurationControlsBinding.class, R.layout.fragment_animation_duration_options},
                {DurationEditorBinding.class, R.layout.fragment_gif_duration},
                {GradientListBinding.class, R.layout.fragment_background_gradient},
                {MainPagerBinding.class, R.layout.fragment_simple_style_core},
                {TagStylesPagerBinding.class, R.layout.fragment_grid_grouped_tag_styles},
                {NativeAdStubBinding.class, R.layout.native_ad_stub},
                {PriceInfoBinding.class, R.layout.layout_button_buy_4},
                {RecyclerContainerBinding.class, R.layout.fragment_filters},
                {ScrollBarsBinding.class, R.layout.fragment_fill},
                {SuggestionDialogBinding.class, R.layout.suggestion_dialog},
                {TagsScreenBinding.class, R.layout.fragment_all_tags},
                {ui.binding.ActionListBinding.class, R.layout.gradient_colors_fragment},
                {ui.binding.AppBarContentBinding.class, R.layout.fragment_editor_text_start_dialog},
                {ui.binding.BottomBarBinding.class, R.layout.gradient_color_picker_dialog},
                {ui.binding.ListPanelBinding.class, R.layout.all_tags_fragment},
                {ui.binding.ListWithHeaderBinding.class, R.layout.fragment_add_ons},
                {ui.binding.OptionsPanelBinding.class, R.layout.fragment_dialog_set_audio},
                {ui.binding.PagerTabsBinding.class, R.layout.pager_tabs},
                {ui.binding.ProgressListBinding.class, R.layout.fragment_text_preset_list},
                {ui.binding.RecyclerFrameBinding.class, R.layout.fonts_view_pager_layout},
                {ui.binding.SearchToolbarBinding.class, R.layout.search_toolbar},
                {ui.binding.ToolbarButtonsBinding.class, R.layout.gradient_options_dialog},
        };
        // Wrapped in AppTheme so that layouts which use theme attributes can be inflated.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Object[] c : cases) {
            Class<?> binding = (Class<?>) c[0];
            // The parent supplies only layout params. With attachToRoot false, the layout's own
            // top view is returned, and that view is what bind expects.
            View root = inflater.inflate((Integer) c[1], new FrameLayout(context), false);
            // A static method, so the receiver is null; an exception thrown inside bind comes back
            // wrapped in InvocationTargetException and fails the test.
            ViewBinding bound = (ViewBinding) binding.getMethod("bind", View.class).invoke(null, root);
            // bind has to keep the exact view it was given as its root; the class name labels the
            // failure.
            assertSame(binding.getSimpleName(), root, bound.getRoot());
        }
        // every other compiled binding inflates its own layout and binds it
        int inflated = 0;
        for (Class<?> binding : compiledBindings()) {
            Method inflate = findInflate(binding);
            // Bind-only bindings have no inflate and are covered by the table above.
            if (inflate == null || FRAGMENT_HOSTS.contains(binding.getSimpleName())) {
                continue;
            }
            // The same inflate signature with a parent and attachToRoot false, so each binding
            // inflates its own layout.
            ViewBinding bound = (ViewBinding) inflate.invoke(null, inflater, new FrameLayout(context), false);
            assertNotNull(binding.getSimpleName(), bound.getRoot());
            inflated++;
        }
        // A count of 40 or fewer means the scan of compiled classes found too few bindings, so the
        // test fails instead of passing on almost nothing.
        assertTrue(inflated > 40);
    }

    /** The binding classes the build compiled (target/classes). */
    private static List<Class<?>> compiledBindings() throws Exception {
        // A relative path, resolved against the working directory of the test run.
        Path classes = Paths.get("target", "classes");
        List<Class<?>> bindings = new ArrayList<>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The path relative to the classes root, such as app/binding/FooBinding.class,
                // which becomes a class name once separators are turned into dots.
                String name = classes.relativize(file).toString();
                // Names with $ belong to nested or anonymous classes and are left out.
                if (!name.endsWith("Binding.class") || name.contains("$")) {
                    continue;
                }
                // False loads the class without running its static initializers.
                Class<?> c = Class.forName(name.replace('/', '.').replace(".class", ""), false,
                        BindingLayoutsTest.class.getClassLoader());
                // Keeps only concrete classes that implement ViewBinding, so other classes whose
                // names end in Binding are dropped.
                if (ViewBinding.class.isAssignableFrom(c) && !c.isInterface()) {
                    bindings.add(c);
                }
            }
        }
        return bindings;
    }

    private static Method findInflate(Class<?> binding) {
        try {
            return binding.getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class);
        } catch (NoSuchMethodException e) {
            // Null tells the caller to skip this binding.
            return null;
        }
    }
}
