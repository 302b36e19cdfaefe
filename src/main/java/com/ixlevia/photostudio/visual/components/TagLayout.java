/*
 * Lays out tag chips as rows of TextViews inside a RelativeLayout, placing each one by left and
 * top margins computed in populateTags. Only tags whose display name contains the filter, ignoring
 * case, are shown. Wrapping depends on the view's width, so setTags defers the first population
 * until layout gives a nonzero width. Clicks and long clicks read the Tag stored on the chip and
 * pass it on with a null key.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.ixlevia.photostudio.data.Tag;
import com.ixlevia.photostudio.utils.TextFormatter;

import java.util.List;

import com.ixlevia.posters.R;

public class TagLayout extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {

  /**
   * 0 stands for no attribute, so an explicit color with value 0 is ignored as well.
   */
  private int tagTextColor;

  private TagClickListener tagClickListener;

  public TagLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    readAttributes(context, attrs, defStyleAttr);
  }

  private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TagLayout, defStyleAttr, 0);
    tagTextColor = attributes.getColor(R.styleable.TagLayout_textColor, 0);
    attributes.recycle();
  }

  public void populateTags(String filter, List<Tag> tags) {
    // Each call rebuilds all chips from scratch.
    removeAllViews();

    Context context = getContext();
    Resources resources = getResources();

    int hGap = resources.getDimensionPixelSize(R.dimen.tag_horizontal_margin);
    int vGap = resources.getDimensionPixelSize(R.dimen.tag_vertical_margin);

    int x = hGap;
    int y = vGap;

    LayoutInflater inflater = LayoutInflater.from(context);

    for (int i = 0 ; i < tags.size(); i++) {
      Tag tag = tags.get(i);
      String name = tag.getDisplayName();
      // An empty filter matches every tag.
      if (name.toUpperCase().contains(filter.toUpperCase())) {
        TextView tagView = (TextView) inflater.inflate(R.layout.tag_item, this, false);
        tagView.setId(View.generateViewId());
        tagView.setTag(tag);
        tagView.setOnClickListener(this);
        tagView.setOnLongClickListener(this);
        tagView.setText(TextFormatter.format(name));
        // Both specs 0 mean UNSPECIFIED, giving the chip its natural size, which is then fixed in
        // its LayoutParams.
        tagView.measure(0, 0);
        Drawable d = ResourcesCompat.getDrawable(context.getResources(), R.drawable.tag_background, context.getTheme());
        tagView.setBackground(d);

        if (tagTextColor != 0) {
          tagView.setTextColor(tagTextColor);
        }

        LayoutParams params = new LayoutParams(tagView.getMeasuredWidth(), tagView.getMeasuredHeight());

        // Wrap to the next row when the tag doesn't fit into the current one
        if (x + tagView.getMeasuredWidth()+ hGap > this.getWidth()) {
          // For example, with width 500, hGap 10, x 400 and a chip of 120: 530 exceeds 500, so x
          // resets to 10 and y moves down one chip height plus vGap. A chip wider than the row
          // still wraps, even from an empty row.
          x = hGap;
          y = y + tagView.getMeasuredHeight() + vGap;
          // A row that runs past the view's height gets a bottom margin of vGap.
          if (y + tagView.getMeasuredHeight() > getHeight()) {
            params.bottomMargin = vGap;
          }
        }

        params.leftMargin = x;
        params.topMargin = y;
        params.setMarginStart(x);

        addView(tagView, params);
        x += tagView.getMeasuredWidth() + hGap;
      }
    }
  }

  public void setTags(final List<Tag> tags) {
    if (getWidth() == 0) {
      getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            if (getWidth() != 0) {
              // Removed once a width appears, so the tags are populated only once.
              getViewTreeObserver().removeOnGlobalLayoutListener(this);
              populateTags("", tags);
            }
          }
        });
    } else {
      populateTags("", tags);
    }
  }

  public Integer getTagsCount() {
    // Counts the chips shown, which after filtering can be fewer than the tags given.
    return getChildCount();
  }

  @Override
  public void onClick(View v) {
    // Views without a Tag are ignored.
    if (tagClickListener != null && v.getTag() != null) {
      tagClickListener.onTagClick((Tag) v.getTag(), null);
    }
  }

  @Override
  public boolean onLongClick(View v) {
    if (tagClickListener != null && v.getTag() != null) {
      tagClickListener.onTagLongClick((Tag) v.getTag(), null);
      // The long click is consumed only when a listener received it.
      return true;
    }
    return false;
  }

  public void setTagClickListener(TagClickListener tagClickListener) {
    this.tagClickListener = tagClickListener;
  }

  public interface TagClickListener {
    void onTagClick(Tag tag, String key);

    /**
     * Long clicks are optional for implementers; the default does nothing.
     */
    default void onTagLongClick(Tag tag, String key) {
    }
  }
}
