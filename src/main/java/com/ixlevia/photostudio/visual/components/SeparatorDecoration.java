/*
 * Draws a divider drawable beneath each child of a RecyclerView, spanning the list's width inside
 * its left and right padding, during the list's own draw pass.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.posters.R;

public class SeparatorDecoration extends RecyclerView.ItemDecoration {

	private Drawable divider;

	public SeparatorDecoration(Context context) {
		divider = context.getResources().getDrawable(R.drawable.divider);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// draws the divider below each child
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();

		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);

			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			// The divider starts below the child's bottom margin and is as tall as the drawable; a
			// child ending at 120 with margin 8 and a 2 px divider gets rows 128 to 130.
			int top = child.getBottom() + params.bottomMargin;
			int bottom = top + divider.getIntrinsicHeight();
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}
}
