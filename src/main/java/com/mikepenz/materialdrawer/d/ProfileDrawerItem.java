/*
 * Drawer row for a user profile, set up through chained with-setters and drawn by bindView. The
 * adapter gets its holders from ItemFactory. bindView resolves colors through ColorHolder with
 * theme fallbacks, decides which of name and email to show, applies the typeface and a cached
 * ColorStateList, reloads the icon through DrawerImageLoader and fires the post-bind hooks.
 * Nothing in this class sets nameShown, typeface or the color holders, so they keep their defaults
 * unless a subclass changes them.
 */
package com.mikepenz.materialdrawer.d;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Drawer row showing a profile icon with a name and/or an email.
 */
public class ProfileDrawerItem extends com.mikepenz.materialdrawer.model.AbstractDrawerItem<ProfileDrawerItem, ProfileDrawerItem.ViewHolder> implements com.mikepenz.materialdrawer.model.interfaces.IProfile<ProfileDrawerItem> {
    /**
     * the icon for the profile image
     */
    protected com.mikepenz.materialdrawer.holder.ImageHolder icon;

    /**
     * the name, which should be visible additionally or instead of the email address
     */
    protected com.mikepenz.materialdrawer.holder.StringHolder name;

    /**
     * the email, which should be visible additionally or instead of the name
     */
    protected com.mikepenz.materialdrawer.holder.StringHolder email;

    /**
     * defines if the name should be shown. if not + email provided only email is shown. if not + no email provided the name is shown anyway
     */
    protected boolean nameShown = false;

    /**
     * the color of the selected item
     */
    protected com.mikepenz.materialdrawer.holder.ColorHolder selectedColor;

    /**
     * the color of the text of the name and email
     */
    protected com.mikepenz.materialdrawer.holder.ColorHolder textColor;

    /**
     * cached text color state list for the name and email
     */
    protected Pair<Integer, ColorStateList> colorStateList;

    /**
     * the color of the text of the item when it is selected
     */
    protected com.mikepenz.materialdrawer.holder.ColorHolder selectedTextColor;

    /**
     * the color of the text of the name and email when the item is disabled
     */
    protected com.mikepenz.materialdrawer.holder.ColorHolder disabledTextColor;

    /**
     * Stays null unless set; a null typeface leaves the layout's own typeface on both text views.
     */
    protected Typeface typeface = null;

    @Override
    public int getType() {
        // Row type id that the adapter uses to tell this item's views apart from other drawer
        // items.
        return com.mikepenz.materialdrawer.R.id.material_drawer_item_profile;
    }

    @Override
    public int getLayoutRes() {
        // Layout inflated for the row; it must contain the three ids that the ViewHolder looks up.
        return com.mikepenz.materialdrawer.R.layout.material_drawer_item_profile;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void bindView(ViewHolder viewHolder, List payloads) {
        // Context of the row, used for every theme and resource lookup below.
        Context ctx = viewHolder.itemView.getContext();

        //set the identifier from the drawerItem here
        viewHolder.itemView.setId(hashCode());

        // The enabled and selected states go on the row so the selectable background and the text
        // color state list react to them.
        viewHolder.itemView.setEnabled(isEnabled());
        viewHolder.itemView.setSelected(isSelected());

        //get the correct color for the background
        int selectedColor = com.mikepenz.materialdrawer.holder.ColorHolder.color(getSelectedColor(), ctx, com.mikepenz.materialdrawer.R.attr.material_drawer_selected, com.mikepenz.materialdrawer.R.color.material_drawer_selected);

        //get the correct color for the text
        int color = getColor(ctx);
        // Text color used for the selected state; it is paired with the normal color in the cached
        // ColorStateList.
        int selectedTextColor = getSelectedTextColor(ctx);

        //set the background for the item
        com.mikepenz.materialize.util.UIUtils.setBackground(viewHolder.view, com.mikepenz.materialize.util.UIUtils.getSelectableBackground(ctx, selectedColor, true));

        //set the text for the name if we have one and only display the email as well if it is set
        if (nameShown) {
            // With nameShown false, which is its default here, the name view is hidden and the
            // next branch decides what the email view shows.
            viewHolder.name.setVisibility(View.VISIBLE);
            com.mikepenz.materialdrawer.holder.StringHolder.applyTo(getName(), viewHolder.name);
        } else {
            viewHolder.name.setVisibility(View.GONE);
        }

        //in case the name is invisible and there is no email present we show the name instead of the mail if one is set
        if (nameShown || getEmail() != null || getName() == null) {
            // The email view shows the email, unless the email is null while a name exists and
            // nameShown is false; then it shows the name. Calling both withName and withEmail, as
            // Main does, shows only the email, while calling withName alone puts the name in the
            // email view.
            com.mikepenz.materialdrawer.holder.StringHolder.applyTo(getEmail(), viewHolder.email);
        } else {
            com.mikepenz.materialdrawer.holder.StringHolder.applyTo(getName(), viewHolder.email);
        }

        //set the typeface for the text if one is defined
        if (getTypeface() != null) {
            viewHolder.name.setTypeface(getTypeface());
            viewHolder.email.setTypeface(getTypeface());
        }

        //set the text color to the textViews
        if (nameShown) {
            // The name view is colored only when shown; the email view always is, from the same
            // cached list.
            viewHolder.name.setTextColor(getTextColorStateList(color, selectedTextColor));
        }
        viewHolder.email.setTextColor(getTextColorStateList(color, selectedTextColor));

        //we make sure we reset the image as the image might be set already and can be difference to this one (e.g. user clicked on another profile)
        com.mikepenz.materialdrawer.util.DrawerImageLoader.getInstance().cancelImage(viewHolder.profileIcon);

        //set the image for the imageView
        com.mikepenz.materialdrawer.holder.ImageHolder.applyTo(getIcon(), viewHolder.profileIcon, com.mikepenz.materialdrawer.util.DrawerImageLoader.Tags.PROFILE_DRAWER_ITEM.name());

        com.mikepenz.materialdrawer.util.DrawerUIUtils.setDrawerVerticalPadding(viewHolder.view);

        //trigger the post bind view actions
        onPostBindView(this, viewHolder.itemView);
    }

    @Override
    public com.mikepenz.fastadapter.utils.ViewHolderFactory<ViewHolder> getFactory() {
        // A new factory on each call; it holds no state, so instances are interchangeable.
        return new ItemFactory();
    }

    /**
     * Holder factory for the adapter. create(View) satisfies the raw interface, and
     * createViewHolder(View) returns the typed holder.
     */
    public static class ItemFactory implements com.mikepenz.fastadapter.utils.ViewHolderFactory {
        @Override
        public RecyclerView.ViewHolder create(View v) {
            // Delegates so that both methods build the holder the same way.
            return createViewHolder(v);
        }

        public ViewHolder createViewHolder(View v) {
            return new ViewHolder(v);
        }
    }

    /**
     * Builder setter that replaces any earlier icon and returns this for chaining. The String
     * overloads below work the same way for name and email.
     */
    public ProfileDrawerItem withIcon(int iconRes) {
        this.icon = new com.mikepenz.materialdrawer.holder.ImageHolder(iconRes);
        return this;
    }

    public ProfileDrawerItem withIcon(android.graphics.drawable.Drawable icon) {
        this.icon = new com.mikepenz.materialdrawer.holder.ImageHolder(icon);
        return this;
    }

    public ProfileDrawerItem withIcon(android.graphics.Bitmap icon) {
        this.icon = new com.mikepenz.materialdrawer.holder.ImageHolder(icon);
        return this;
    }

    public ProfileDrawerItem withIcon(String url) {
        this.icon = new com.mikepenz.materialdrawer.holder.ImageHolder(url);
        return this;
    }

    public ProfileDrawerItem withIcon(android.net.Uri uri) {
        this.icon = new com.mikepenz.materialdrawer.holder.ImageHolder(uri);
        return this;
    }

    public ProfileDrawerItem withIcon(com.mikepenz.iconics.typeface.IIcon icon) {
        this.icon = new com.mikepenz.materialdrawer.holder.ImageHolder(icon);
        return this;
    }

    public ProfileDrawerItem withName(String name) {
        // Even a null name yields a non-null StringHolder, so bindView's checks on getName see
        // this holder, not null.
        this.name = new com.mikepenz.materialdrawer.holder.StringHolder(name);
        return this;
    }

    public ProfileDrawerItem withEmail(String email) {
        // Likewise, getEmail becomes non-null even for a null address, so bindView then takes the
        // email branch instead of falling back to the name.
        this.email = new com.mikepenz.materialdrawer.holder.StringHolder(email);
        return this;
    }

    /**
     * Name/email text color: getTextColor() when enabled, otherwise getDisabledTextColor(). Each is
     * resolved together with its drawer attribute and color resource.
     */
    protected int getColor(Context ctx) {
        int color;
        // isEnabled chooses between the normal and disabled text color; the selected state is
        // handled separately by the state list.
        if (isEnabled()) {
            color = com.mikepenz.materialdrawer.holder.ColorHolder.color(getTextColor(), ctx, com.mikepenz.materialdrawer.R.attr.material_drawer_primary_text, com.mikepenz.materialdrawer.R.color.material_drawer_primary_text);
        } else {
            color = com.mikepenz.materialdrawer.holder.ColorHolder.color(getDisabledTextColor(), ctx, com.mikepenz.materialdrawer.R.attr.material_drawer_hint_text, com.mikepenz.materialdrawer.R.color.material_drawer_hint_text);
        }
        return color;
    }

    protected int getSelectedTextColor(Context ctx) {
        // Counterpart of getColor for the selected state, resolved the same way against the
        // selected-text attribute and color.
        return com.mikepenz.materialdrawer.holder.ColorHolder.color(getSelectedTextColor(), ctx, com.mikepenz.materialdrawer.R.attr.material_drawer_selected_text, com.mikepenz.materialdrawer.R.color.material_drawer_selected_text);
    }

    /**
     * Returns the holder itself, null only if withName was never called.
     */
    @Override
    public com.mikepenz.materialdrawer.holder.StringHolder getName() {
        return name;
    }

    @Override
    public com.mikepenz.materialdrawer.holder.StringHolder getEmail() {
        return email;
    }

    @Override
    public com.mikepenz.materialdrawer.holder.ImageHolder getIcon() {
        // Null until one of the withIcon overloads runs.
        return icon;
    }

    /**
     * These getters return the raw holders, null when never set, and bindView passes them to
     * ColorHolder.color along with fallback attributes.
     */
    public com.mikepenz.materialdrawer.holder.ColorHolder getSelectedColor() {
        return selectedColor;
    }

    public com.mikepenz.materialdrawer.holder.ColorHolder getTextColor() {
        return textColor;
    }

    public com.mikepenz.materialdrawer.holder.ColorHolder getSelectedTextColor() {
        return selectedTextColor;
    }

    public com.mikepenz.materialdrawer.holder.ColorHolder getDisabledTextColor() {
        return disabledTextColor;
    }

    /**
     * Cache keyed on color + selectedColor. A new ColorStateList is built only when colorStateList
     * is null or the sum differs from colorStateList.first. Example: 10 and 5 store key 15, and a
     * later call summing to 15 returns the stored list.
     */
    protected ColorStateList getTextColorStateList(int color, int selectedColor) {
        // Built lazily: the first bind always creates the list, and later binds with unchanged
        // colors reuse it.
        if (colorStateList == null || color + selectedColor != colorStateList.first) {
            colorStateList = new Pair<>(color + selectedColor, com.mikepenz.materialdrawer.util.DrawerUIUtils.getTextColorStateList(color, selectedColor));
        }
        return colorStateList.second;
    }

    /**
     * Read by bindView; nothing in this class assigns typeface.
     */
    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * our ViewHolder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The whole row view passed to the constructor; the background is applied to it.
         */
        private View view;
        /**
         * Private, but still reachable from the enclosing class's bindView, as Java allows for
         * nested classes.
         */
        private ImageView profileIcon;
        private TextView name;
        private TextView email;

        /**
         * Private, so holders are created only through ItemFactory.createViewHolder(View).
         */
        private ViewHolder(View view) {
            // Looks up the three child views once, so bindView does not search the tree on every
            // bind.
            super(view);
            // Kept apart from itemView so bindView can set the background on it.
            this.view = view;
            this.profileIcon = (ImageView) view.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_profileIcon);
            this.name = (TextView) view.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_name);
            this.email = (TextView) view.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_email);
        }
    }

}
