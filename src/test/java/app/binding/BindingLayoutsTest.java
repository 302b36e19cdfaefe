package app.binding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import com.ixlevia.posters.R;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every binding class binds its layout: each view it requires is there with the right class. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindingLayoutsTest {

    @Test
    public void bindingsBindTheirLayouts() throws Exception {
        Object[][] cases = {
                {ActivityStyleGenerationBinding.class, R.layout.activity_style_generation},
                {ActivityStylesGridTabBinding.class, R.layout.activity_styles_grid_tab},
                {ActivityTagsBinding.class, R.layout.activity_tags},
                {AddObjectsBinding.class, R.layout.activity_add_objects},
                {AddPhotoGenerationBinding.class, R.layout.fragment_add_photo_generation},
                {AddTextGenerationBinding.class, R.layout.fragment_add_text_generation},
                {AnimationOptionsBinding.class, R.layout.fragment_animation_options},
                {AppBarBinding.class, R.layout.app_bar},
                {ColorAdjustBinding.class, R.layout.fragment_tune_options},
                {CorePagerBinding.class, R.layout.fragment_gif_core},
                {DimensionsDialogBinding.class, R.layout.dialog_fragment_style_dimensions},
                {DurationControlsBinding.class, R.layout.fragment_animation_duration_options},
                {DurationEditorBinding.class, R.layout.fragment_gif_duration},
                {FragmentPageShareScreenBinding.class, R.layout.fragment_page_share_screen},
                {FragmentStyleGenerationBinding.class, R.layout.fragment_style_generation},
                {FragmentStyleNewSizeDialogBinding.class, R.layout.fragment_style_new_size_dialog},
                {InterstitialAdBinding.class, R.layout.interstitial_ad},
                {KeywordItemBinding.class, R.layout.keyword_view_holder_layout},
                {LayersMenuBinding.class, R.layout.activity_layers_menu},
                {LayoutBottomAdBinding.class, R.layout.layout_bottom_ad},
                {MainPagerBinding2.class, R.layout.fragment_grid_grouped_tag_styles},
                {NativeAdStubBinding.class, R.layout.native_ad_stub},
                {PixabayBinding.class, R.layout.activity_pixabay},
                {PriceInfoBinding.class, R.layout.layout_button_buy_4},
                {RecyclerShadowBinding.class, R.layout.fragment_other_styles},
                {SearchBinding.class, R.layout.activity_search},
                {SeekbarBinding.class, R.layout.fragment_seekbar},
                {SegmentationPreviewBinding.class, R.layout.fragment_segmentation_preview},
                {ShapeOptionsBinding.class, R.layout.fragment_shape_options},
                {ShareScreenBinding.class, R.layout.activity_share_screen},
                {SuggestionDialogBinding.class, R.layout.suggestion_dialog},
                {TextListOptionsBinding.class, R.layout.fragment_text_list_options_with_columns},
                {TextToImageGenerationBinding.class, R.layout.fragment_text_to_image_generation},
                {binding.ActivityGroupBinding.class, R.layout.activity_group},
                {binding.FragmentPhotoPreviewBinding.class, R.layout.fragment_photo_preview},
                {com.ixlevia.pixabay.databinding.FragmentAddTagBinding.class, R.layout.fragment_add_tag},
                {com.ixlevia.pixabay.databinding.FragmentSelectImageBinding.class, R.layout.selectImage},
                {com.ixlevia.posters.databinding.FragmentPhotoOptionsBinding.class, R.layout.fragment_photo_options},
                {databinding.CategoryItemBinding.class, R.layout.category_item},
                {databinding.CategorySelectionBinding.class, R.layout.category_selection},
                {databinding.FilterItemBinding.class, R.layout.filter_item},
                {databinding.PixabayGalleryBinding.class, R.layout.pixabay_gallery},
                {ui.binding.ActionListBinding.class, R.layout.gradient_colors_fragment},
                {ui.binding.AppBarContentBinding.class, R.layout.fragment_editor_text_start_dialog},
                {ui.binding.CardItemBinding.class, R.layout.card_item},
                {ui.binding.DragListBinding.class, R.layout.drag_list},
                {ui.binding.ImageTextBinding.class, R.layout.imageText},
                {ui.binding.ListPanelBinding.class, R.layout.all_tags_fragment},
                {ui.binding.ListWithHeaderBinding.class, R.layout.fragment_add_ons},
                {ui.binding.OptionsPanelBinding.class, R.layout.fragment_dialog_set_audio},
                {ui.binding.PagerTabsBinding.class, R.layout.pager_tabs},
                {ui.binding.ProgressDialogBinding.class, R.layout.progress_dialog},
                {ui.binding.ProgressListBinding.class, R.layout.fragment_text_preset_list},
                {ui.binding.RecyclerFrameBinding.class, R.layout.fonts_view_pager_layout},
                {ui.binding.RecyclerPanelBinding.class, R.layout.recyclerPanel},
                {ui.binding.RecyclerToolbarBinding.class, R.layout.recyclerToolbar},
                {ui.binding.SearchToolbarBinding.class, R.layout.search_toolbar},
                {ui.binding.TextLabelBinding.class, R.layout.text_label},
                {ui.binding.TextViewBinding.class, R.layout.text_view},
                {ui.binding.ToolbarButtonsBinding.class, R.layout.gradient_options_dialog},
        };
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Object[] c : cases) {
            Class<?> binding = (Class<?>) c[0];
            FrameLayout parent = new FrameLayout(context);
            ViewBinding bound;
            Method inflate = findInflate(binding);
            if (inflate != null) {
                bound = (ViewBinding) inflate.invoke(null, inflater, parent, false);
            } else {
                View root = inflater.inflate((Integer) c[1], parent, false);
                bound = (ViewBinding) binding.getMethod("bind", View.class).invoke(null, root);
                assertSame(binding.getSimpleName(), root, bound.getRoot());
            }
            assertNotNull(binding.getSimpleName(), bound.getRoot());
        }
    }

    private static Method findInflate(Class<?> binding) {
        try {
            return binding.getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
