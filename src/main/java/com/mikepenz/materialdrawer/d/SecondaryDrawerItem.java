/*
 * Defines a secondary-style drawer item on the badgeable base item. It supplies its own view type
 * id and its own row layout, and picks its text color by whether the item is enabled.
 */
package com.mikepenz.materialdrawer.d;

import android.content.Context;

public class SecondaryDrawerItem extends com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem<SecondaryDrawerItem> {
    @Override
    protected int getColor(Context ctx) {
        int color;
        // When enabled, the item's text color is resolved with the secondary-text theme attribute
        // and color resource. When disabled, the disabled text color is used with the hint-text
        // pair instead.
        if (isEnabled()) {
            color = com.mikepenz.materialdrawer.holder.ColorHolder.color(getTextColor(), ctx, com.mikepenz.materialdrawer.R.attr.material_drawer_secondary_text, com.mikepenz.materialdrawer.R.color.material_drawer_secondary_text);
        } else {
            color = com.mikepenz.materialdrawer.holder.ColorHolder.color(getDisabledTextColor(), ctx, com.mikepenz.materialdrawer.R.attr.material_drawer_hint_text, com.mikepenz.materialdrawer.R.color.material_drawer_hint_text);
        }
        return color;
    }

    @Override
    public int getType() {
        return com.mikepenz.materialdrawer.R.id.material_drawer_item_secondary;
    }

    @Override
    public int getLayoutRes() {
        return com.mikepenz.materialdrawer.R.layout.material_drawer_item_secondary;
    }
}
