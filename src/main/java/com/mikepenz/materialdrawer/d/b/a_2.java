package com.mikepenz.materialdrawer.d.b;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.StateSet;

import com.mikepenz.materialdrawer.holder.ColorHolder;

public class a_2 {
    private com.mikepenz.materialdrawer.holder.BadgeStyle a;

    public a_2(com.mikepenz.materialdrawer.holder.BadgeStyle model) {
        this.a = model;
    }

    /**
     * Builds a background whose pressed state uses c()'s color, falling back to b() when c() is
     * null. The corner radius from d() is applied to both shapes when present.
     */
    public StateListDrawable build(Context context) {
        StateListDrawable drawable = new StateListDrawable();

        // The resource from a.a() must inflate to a GradientDrawable, or this cast throws
        // ClassCastException.
        GradientDrawable defaultShape = (GradientDrawable) ContextCompat.getDrawable(context, this.a.getGradientDrawable());
        // mutate() gives the copy its own state, so coloring the pressed shape leaves the default
        // shape untouched.
        GradientDrawable pressedShape = (GradientDrawable) defaultShape.getConstantState().newDrawable().mutate();

        ColorHolder.applyToOrTransparent(a.getColor(), context, defaultShape);
        if (a.getColorPressed() == null) {
            ColorHolder.applyToOrTransparent(a.getColor(), context, pressedShape);
        } else {
            ColorHolder.applyToOrTransparent(a.getColorPressed(), context, pressedShape);
        }

        if (a.getCorners() != null) {
            defaultShape.setCornerRadius(a.getCorners().asPixel(context));
            pressedShape.setCornerRadius(a.getCorners().asPixel(context));
        }

        // Order matters: StateListDrawable picks the first matching entry, so the wildcard must
        // come last or it would hide the pressed state.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedShape);
        drawable.addState(StateSet.WILD_CARD, defaultShape);

        return drawable;
    }
}
