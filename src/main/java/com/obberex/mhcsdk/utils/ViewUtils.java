/*
 * Builds a rounded, shadowed background for a view and finds the Activity behind a Context.
 * generateBackgroundWithShadow changes the view it is given as well as returning the drawable: it
 * switches the view to a software layer, adds padding and reduces its LinearLayout margins. A
 * second call on the same view therefore adds the padding and margin changes again. getActivity
 * unwraps a chain of ContextWrappers until it reaches an Activity.
 */
package com.obberex.mhcsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.widget.LinearLayout;

public class ViewUtils {

    public static Drawable generateBackgroundWithShadow(View view,
                                                        int backgroundColor,
                                                        int cornerRadius, int shadowColor,
                                                        int elevation) {
        float[] outerRadii = new float[] {
                cornerRadius, cornerRadius,
                cornerRadius, cornerRadius,
                cornerRadius, cornerRadius,
                cornerRadius, cornerRadius };
// Controlling the shadow
        int dy = 2;
        int shadowRadius = 5;
        // Elevations 1 to 3 set the shadow offset and blur, from (2, 5) up to (4, 15); any other
        // value keeps the elevation 1 settings. The horizontal offset stays 2.
        switch (elevation){
            case 1: {
                dy = 2;
                shadowRadius = 5;
                break;
            } case 2: {
                dy = 3;
                shadowRadius = 10;
                break;
            } case 3: {
                dy = 4;
                shadowRadius = 15;
                break;
            }
        }

        int dx = 2;
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.getPaint().setColor(backgroundColor);
        shapeDrawable.getPaint().setShadowLayer(shadowRadius, dx, dy, shadowColor);
        // Hardware-accelerated canvases on older Android versions do not draw shadow layers on
        // shapes, so the view is rendered in software with this paint.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, shapeDrawable.getPaint());
        shapeDrawable.setShape(new RoundRectShape(outerRadii, null, null));
        LayerDrawable ld = new LayerDrawable(new Drawable[]{shapeDrawable });
        // The shape is inset 20 px on each side to leave room for the shadow. Padding grows by 20
        // so content stays inside the shape, and margins shrink by 20 so the outer bounds stay
        // put: a margin of 8 becomes -12.
        int margin = 20;
        ld.setLayerInset(0, margin, margin, margin, margin);
        view.setPadding(view.getPaddingLeft() + margin, view.getPaddingTop() + margin, view.getPaddingRight() + margin, view.getPaddingBottom() + margin);
        try {
            // Layout params of another type raise ClassCastException, which is swallowed, leaving
            // the margins as they were.
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (param != null) {
                param.setMargins(param.leftMargin - margin, param.topMargin - margin, param.rightMargin - margin, param.bottomMargin - margin);
                view.setLayoutParams(param);
            }
        } catch (Exception ignored) {}
        return ld;
    }

    public static Activity getActivity(Context context) {
        // Returns null for an Application context or any context that is not a ContextWrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
