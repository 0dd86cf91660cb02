/*
 * Puts a one-pixel divider between RecyclerView rows. getItemOffsets reserves a 1px gap under each
 * child except the adapter's last item. onDraw paints a 1px rectangle just below every laid-out
 * child except the last one on screen, spanning the width inside the padding.
 */
package com.normelor.paletto.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a 1px gap under every row but the last and draws a line in it.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();

    public SimpleDividerItemDecoration(Context context) {
        paint.setColor(0x1F000000); // 12% black
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position (-1, e.g. while it is being removed) gets no gap. With 5
        // items, positions 0 to 3 get 1px and position 4 gets none.
        outRect.set(0, 0, 0, position >= 0 && position < state.getItemCount() - 1 ? 1 : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            // The line starts below the child's bottom margin, where the reserved gap lies.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(left, top, right, top + 1, paint);
        }
    }
}
