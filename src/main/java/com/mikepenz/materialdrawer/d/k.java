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
 * Drawer row showing a profile icon with a name and/or an email. Note that getName() returns the name
 * held in k_2 while getEmail() returns the email held in field l, so getter and field names do not line
 * up.
 */
public class k extends com.mikepenz.materialdrawer.model.AbstractDrawerItem<k, k.b> implements com.mikepenz.materialdrawer.model.interfaces.IProfile<k> {
    /**
     * the icon for the profile image
     */
    protected com.mikepenz.materialdrawer.holder.ImageHolder b_3;

    /**
     * the name, which should be visible additionally or instead of the email address
     */
    protected com.mikepenz.materialdrawer.holder.StringHolder k_2;

    /**
     * the email, which should be visible additionally or instead of the name
     */
    protected com.mikepenz.materialdrawer.holder.StringHolder l;

    /**
     * defines if the name should be shown. if not + email provided only email is shown. if not + no email provided the name is shown anyway
     */
    protected boolean a = false;

    /**
     * the color of the selected item
     */
    protected com.mikepenz.materialdrawer.holder.ColorHolder m;

    /**
     * the color of the text of the name and email
     */
    protected com.mikepenz.materialdrawer.holder.ColorHolder n;

    /**
     * cached text color state list for the name and email
     */
    protected Pair<Integer, ColorStateList> r;

    /**
     * the color of the text of the item when it is selected
     */
    protected com.mikepenz.materialdrawer.holder.ColorHolder o;

    /**
     * the color of the text of the name and email when the item is disabled
     */
    protected com.mikepenz.materialdrawer.holder.ColorHolder p;

    /**
     * Stays null unless set; a null typeface leaves the layout's own typeface on both text views.
     */
    protected Typeface q = null;

    @Override
    public int getType() {
        return com.mikepenz.materialdrawer.R.id.material_drawer_item_profile;
    }

    @Override
    public int getLayoutRes() {
        return com.mikepenz.materialdrawer.R.layout.material_drawer_item_profile;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void bindView(b viewHolder, List payloads) {
        Context ctx = viewHolder.itemView.getContext();

        //set the identifier from the drawerItem here
        viewHolder.itemView.setId(hashCode());

        viewHolder.itemView.setEnabled(isEnabled());
        viewHolder.itemView.setSelected(isSelected());

        //get the correct color for the background
        int selectedColor = com.mikepenz.materialdrawer.holder.ColorHolder.color(o(), ctx, com.mikepenz.materialdrawer.R.attr.material_drawer_selected, com.mikepenz.materialdrawer.R.color.material_drawer_selected);

        //get the correct color for the text
        int color = a(ctx);
        // Text color used for the selected state; it is paired with the normal color in the cached
        // ColorStateList.
        int selectedColor2 = b(ctx);

        //set the background for the item
        com.mikepenz.materialize.util.UIUtils.setBackground(viewHolder.n, com.mikepenz.materialize.util.UIUtils.getSelectableBackground(ctx, selectedColor, true));

        //set the text for the name if we have one and only display the email as well if it is set
        if (a) {
            // The name goes into p, the view looked up from material_drawer_name.
            viewHolder.p.setVisibility(View.VISIBLE);
            com.mikepenz.materialdrawer.holder.StringHolder.applyTo(getName(), viewHolder.p);
        } else {
            viewHolder.p.setVisibility(View.GONE);
        }

        //in case the name is invisible and there is no email present we show the name instead of the mail if one is set
        if (a || getEmail() != null || getName() == null) {
            com.mikepenz.materialdrawer.holder.StringHolder.applyTo(getEmail(), viewHolder.q);
        } else {
            com.mikepenz.materialdrawer.holder.StringHolder.applyTo(getName(), viewHolder.q);
        }

        //set the typeface for the text if one is defined
        if (s() != null) {
            viewHolder.p.setTypeface(s());
            viewHolder.q.setTypeface(s());
        }

        //set the text color to the textViews
        if (a) {
            viewHolder.p.setTextColor(a(color, selectedColor2));
        }
        viewHolder.q.setTextColor(a(color, selectedColor2));

        //we make sure we reset the image as the image might be set already and can be difference to this one (e.g. user clicked on another profile)
        com.mikepenz.materialdrawer.util.DrawerImageLoader.getInstance().cancelImage(viewHolder.o);

        //set the image for the imageView
        com.mikepenz.materialdrawer.holder.ImageHolder.applyTo(getIcon(), viewHolder.o, com.mikepenz.materialdrawer.util.DrawerImageLoader.Tags.PROFILE_DRAWER_ITEM.name());

        com.mikepenz.materialdrawer.util.DrawerUIUtils.setDrawerVerticalPadding(viewHolder.n);

        //trigger the post bind view actions
        onPostBindView(this, viewHolder.itemView);
    }

    @Override
    public com.mikepenz.fastadapter.utils.ViewHolderFactory<b> getFactory() {
        return new a_2();
    }

    /**
     * Holder factory for the adapter. a(View) satisfies the raw interface, and b(View) returns the
     * typed holder.
     */
    public static class a_2 implements com.mikepenz.fastadapter.utils.ViewHolderFactory {
        @Override
        public RecyclerView.ViewHolder create(View v) {
            return b(v);
        }

        public b b(View v) {
            return new b(v);
        }
    }

    /**
     * Builder setter that replaces any earlier icon and returns this for chaining. The String
     * overloads below work the same way for name and email.
     */
    public k withIcon(int iconRes) {
        this.b_3 = new com.mikepenz.materialdrawer.holder.ImageHolder(iconRes);
        return this;
    }

    public k withIcon(android.graphics.drawable.Drawable icon) {
        this.b_3 = new com.mikepenz.materialdrawer.holder.ImageHolder(icon);
        return this;
    }

    public k withIcon(android.graphics.Bitmap icon) {
        this.b_3 = new com.mikepenz.materialdrawer.holder.ImageHolder(icon);
        return this;
    }

    public k withIcon(String url) {
        this.b_3 = new com.mikepenz.materialdrawer.holder.ImageHolder(url);
        return this;
    }

    public k withIcon(android.net.Uri uri) {
        this.b_3 = new com.mikepenz.materialdrawer.holder.ImageHolder(uri);
        return this;
    }

    public k withIcon(com.mikepenz.iconics.typeface.IIcon icon) {
        this.b_3 = new com.mikepenz.materialdrawer.holder.ImageHolder(icon);
        return this;
    }

    public k withName(String name) {
        this.k_2 = new com.mikepenz.materialdrawer.holder.StringHolder(name);
        return this;
    }

    public k withEmail(String email) {
        this.l = new com.mikepenz.materialdrawer.holder.StringHolder(email);
        return this;
    }

    /**
     * Name/email text color: p() when e() returns true, otherwise r(). Each is resolved together
     * with its drawer attribute and color resource.
     */
    protected int a(Context ctx) {
        int color;
        if (isEnabled()) {
            color = com.mikepenz.materialdrawer.holder.ColorHolder.color(p(), ctx, com.mikepenz.materialdrawer.R.attr.material_drawer_primary_text, com.mikepenz.materialdrawer.R.color.material_drawer_primary_text);
        } else {
            color = com.mikepenz.materialdrawer.holder.ColorHolder.color(r(), ctx, com.mikepenz.materialdrawer.R.attr.material_drawer_hint_text, com.mikepenz.materialdrawer.R.color.material_drawer_hint_text);
        }
        return color;
    }

    protected int b(Context ctx) {
        return com.mikepenz.materialdrawer.holder.ColorHolder.color(q(), ctx, com.mikepenz.materialdrawer.R.attr.material_drawer_selected_text, com.mikepenz.materialdrawer.R.color.material_drawer_selected_text);
    }

    @Override
    public com.mikepenz.materialdrawer.holder.StringHolder getName() {
        return k_2;
    }

    @Override
    public com.mikepenz.materialdrawer.holder.StringHolder getEmail() {
        return l;
    }

    @Override
    public com.mikepenz.materialdrawer.holder.ImageHolder getIcon() {
        return b_3;
    }

    public com.mikepenz.materialdrawer.holder.ColorHolder o() {
        return m;
    }

    public com.mikepenz.materialdrawer.holder.ColorHolder p() {
        return n;
    }

    public com.mikepenz.materialdrawer.holder.ColorHolder q() {
        return o;
    }

    public com.mikepenz.materialdrawer.holder.ColorHolder r() {
        return p;
    }

    /**
     * Cache keyed on color + selectedColor. A new ColorStateList is built only when r is null or
     * the sum differs from r.first. Example: 10 and 5 store key 15, and a later call summing to 15
     * returns the stored list.
     */
    protected ColorStateList a(int color, int selectedColor) {
        if (r == null || color + selectedColor != r.first) {
            r = new Pair<>(color + selectedColor, com.mikepenz.materialdrawer.util.DrawerUIUtils.getTextColorStateList(color, selectedColor));
        }
        return r.second;
    }

    public Typeface s() {
        return q;
    }

    /**
     * our ViewHolder
     */
    public static class b extends RecyclerView.ViewHolder {
        /**
         * n is the whole row view passed to the constructor; the background is applied to it.
         */
        private View n;
        private ImageView o;
        private TextView p;
        private TextView q;

        /**
         * Private, so holders are created only through a_2.b(View).
         */
        private b(View view) {
            super(view);
            this.n = view;
            this.o = (ImageView) view.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_profileIcon);
            this.p = (TextView) view.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_name);
            this.q = (TextView) view.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_email);
        }
    }

}
