package com.mikepenz.materialdrawer.d;

import android.content.Context;

public class l extends a_2<l> {
    @Override
    protected int b(Context ctx) {
        int color;
        if (e()) {
            color = com.mikepenz.materialdrawer.a.b.a(o(), ctx, com.mikepenz.materialdrawer.g.a_2.material_drawer_secondary_text, com.mikepenz.materialdrawer.g.b.material_drawer_secondary_text);
        } else {
            color = com.mikepenz.materialdrawer.a.b.a(q(), ctx, com.mikepenz.materialdrawer.g.a_2.material_drawer_hint_text, com.mikepenz.materialdrawer.g.b.material_drawer_hint_text);
        }
        return color;
    }

    @Override
    public int h() {
        return com.mikepenz.materialdrawer.g.e.material_drawer_item_secondary;
    }

    @Override
    public int i() {
        return com.mikepenz.materialdrawer.g.f.material_drawer_item_secondary;
    }
}
