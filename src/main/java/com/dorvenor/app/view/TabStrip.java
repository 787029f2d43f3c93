/*
 * Draws a colored indicator under the selected child tab view and a full-width bottom border along
 * this horizontal layout. Callers report paging progress through setScrollPosition, which stores
 * the tab index and the fractional offset and then invalidates. onDraw then moves the indicator's
 * edges and color part of the way toward the next tab. The color comes from the custom colorizer
 * when one is set, otherwise from the default one; setSelectedIndicatorColors drops the custom
 * colorizer so the new default colors take effect.
 */
package com.dorvenor.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.dorvenor.app.R;

/**
 * View that shows the tabs.
 */
class TabStrip extends LinearLayout {
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint indicatorPaint;

    private final SimpleTabColorizer defaultColorizer;

    private SlidingTabLayout.TabColorizer customTabColorizer;

    private int selectedPosition;
    private float selectionOffset;

    private final int dividerColor;

    TabStrip(Context context) {
        this(context, null);
    }

    TabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this the layout skips onDraw, so neither the indicator nor the border would be
        // painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        // It gets the color from the theme
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, outValue, true);

        // It sets the color with 15% alpha
        dividerColor = withAlpha(outValue.data, (byte) (255 * 0.15));

        // It initializes the default colorizer
        defaultColorizer = new SimpleTabColorizer();
        defaultColorizer.setColors(Color.parseColor("#33B5E5"));

        // Initializing bottom border
        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(dividerColor);

        // Selected Indicator
        selectedIndicatorThickness = (int) (3 * density);
        indicatorPaint = new Paint();
    }

    /**
     * Returns the given color with the given alpha
     */
    private static int withAlpha(int color, byte alpha) {
        // Keeps the red, green and blue channels and replaces only alpha; the constructor's 0.15
        // factor gives (byte) 38.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blends 2 colors using the given ratio for the first one
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // ratio weights color1 and the rest weights color2; with ratio 0.25, reds of 200 and 100
        // give 50 + 75 = 125. The result is fully opaque.
        final float inverseRatio = 1f - ratio;
        final float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        final float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        final float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * position is the tab the pager is leaving and positionOffset is its fraction, from 0 to 1,
     * toward the next tab; invalidate schedules a redraw at the new indicator place.
     */
    void setScrollPosition(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }


    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Sets the color for the colorizer
     */
    void setSelectedIndicatorColors(int... colors) {
        // Clearing the custom colorizer makes onDraw fall back to the default one, which holds
        // these colors.
        customTabColorizer = null;
        defaultColorizer.setColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer
                : defaultColorizer;

        // It draws the selected tab indicator
        if (childCount > 0) {

            // It gets the view of the selected tab
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Applies only while partway toward an existing next tab; on the last tab or at offset
            // 0 the indicator sits exactly under the selected tab.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The next tab's color gets weight selectionOffset, so the color shifts fully
                    // to it as the offset reaches 1.
                    color = blendColors(nextColor, color, selectionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Each edge is interpolated linearly: a left of 0, a next left of 200 and an
                // offset of 0.25 give 50.
                left = (int) (selectionOffset * nextTitle.getLeft() +
                        (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() +
                        (1.0f - selectionOffset) * right);
            }

            indicatorPaint.setColor(color);

            // The indicator covers the bottom selectedIndicatorThickness pixels of the strip,
            // which is 3 dp converted with the display density.
            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, indicatorPaint);
        }

        // Draw the bottom border
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    /**
     * Colorizer for the tab's selected indicator.
     */
    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // Colors repeat across tabs: with two colors, position 3 uses index 1.
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }

}
