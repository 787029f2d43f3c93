/*
 * Turns a badge style into a background with two states. A shape is loaded from the style's
 * drawable resource and copied. Both copies are tinted and rounded from the style, and the pair is
 * registered so that the pressed state shows the second copy. The builder keeps the style it was
 * given and reads it again on every build call, so later builds reflect the style's current
 * values.
 */
package com.mikepenz.materialdrawer.d.b;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.StateSet;

import com.mikepenz.materialdrawer.holder.ColorHolder;

public class BadgeDrawableBuilder {
    /**
     * Held by reference and not copied. build dereferences it, so a null style fails there rather
     * than in the constructor.
     */
    private com.mikepenz.materialdrawer.holder.BadgeStyle style;

    public BadgeDrawableBuilder(com.mikepenz.materialdrawer.holder.BadgeStyle style) {
        this.style = style;
    }

    /**
     * Builds a background whose pressed state uses getColorPressed(), falling back to getColor()
     * when that is null. The corner radius from getCorners() is applied to both shapes when present.
     */
    public StateListDrawable build(Context context) {
        StateListDrawable drawable = new StateListDrawable();

        // The resource from getGradientDrawable() must inflate to a GradientDrawable, or this cast
        // throws ClassCastException.
        GradientDrawable defaultShape = (GradientDrawable) ContextCompat.getDrawable(context, this.style.getGradientDrawable());
        // mutate() gives the copy its own state, so coloring the pressed shape leaves the default
        // shape untouched.
        GradientDrawable pressedShape = (GradientDrawable) defaultShape.getConstantState().newDrawable().mutate();

        ColorHolder.applyToOrTransparent(style.getColor(), context, defaultShape);
        if (style.getColorPressed() == null) {
            ColorHolder.applyToOrTransparent(style.getColor(), context, pressedShape);
        } else {
            ColorHolder.applyToOrTransparent(style.getColorPressed(), context, pressedShape);
        }

        // Without corners, both shapes keep whatever radius the drawable resource defines.
        if (style.getCorners() != null) {
            defaultShape.setCornerRadius(style.getCorners().asPixel(context));
            pressedShape.setCornerRadius(style.getCorners().asPixel(context));
        }

        // Order matters: StateListDrawable picks the first matching entry, so the wildcard must
        // come last or it would hide the pressed state.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedShape);
        drawable.addState(StateSet.WILD_CARD, defaultShape);

        return drawable;
    }
}
