/*
 * Draws a solid divider of a fixed dp height under each visible list row except the last, leaving
 * out any row tagged "skipDiv". The divider spans the list's width inside its side padding and is
 * drawn over the rows.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class CustomDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint;
    private final int height;

    public CustomDividerItemDecoration(Context context, int heightDp, int color) {
        // Converts dp to pixels for the screen density, with the cast dropping any fraction: 1 dp
        // at density 2.0 is 2 px, and at density 1.5 it is 1 px.
        this.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, context.getResources().getDisplayMetrics());
        this.paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        // Stopping at childCount - 1 leaves the last visible row without a divider.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            if (child.getTag() != null && child.getTag().equals("skipDiv"))
                continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the row's bottom margin and extends down by the pixel
            // height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + height;
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }
}
