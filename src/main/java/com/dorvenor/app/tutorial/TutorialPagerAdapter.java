/*
 * Builds one PageFragment per tutorial picture and passes it, as fragment arguments, the picture,
 * the text, whether it is the last page and whether the tutorial came from signup. The fragment
 * reads these back in onCreateView. Only on the last page does it show a button, which calls
 * ViewPagerTutorialActivity.finishActivity.
 */
package com.dorvenor.app.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvenor.app.R;
import com.dorvenor.app.ViewPagerTutorialActivity;

/**
 * The tutorial's pages, one per dot of tutorial_layout: each a picture and a text. The last page's
 * button ends the tutorial.
 */
public class TutorialPagerAdapter extends FragmentPagerAdapter {

    /**
     * The page count comes from this array, so R.array.tutorial_texts needs at least four entries
     * or getItem goes out of bounds.
     */
    private static final int[] PICTURES = {R.drawable.tutorial_page_1, R.drawable.tutorial_page_2,
            R.drawable.tutorial_page_3, R.drawable.tutorial_page_4};

    private final String[] texts;
    private final boolean fromSignup;

    public TutorialPagerAdapter(Context context, FragmentManager fm, boolean fromSignup) {
        super(fm);
        this.texts = context.getResources().getStringArray(R.array.tutorial_texts);
        this.fromSignup = fromSignup;
    }

    @Override
    public Fragment getItem(int position) {
        // State goes through arguments rather than constructor fields, so it survives the system
        // recreating the fragment.
        Bundle args = new Bundle();
        args.putInt("picture", PICTURES[position]);
        args.putString("text", texts[position]);
        // With four pictures, only position 3 is the last page.
        args.putBoolean("last", position == getCount() - 1);
        args.putBoolean("fromSignup", fromSignup);
        PageFragment page = new PageFragment();
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return PICTURES.length;
    }

    /**
     * One tutorial page. Coming from signup the last page's button goes on to the permissions,
     * otherwise it closes the tutorial.
     */
    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the pager adds the view itself.
            View view = inflater.inflate(R.layout.tutorial_page, container, false);
            Bundle args = getArguments();
            ((ImageView) view.findViewById(R.id.tutorial_picture)).setImageResource(args.getInt("picture"));
            ((TextView) view.findViewById(R.id.tutorial_text)).setText(args.getString("text"));
            Button finishButton = (Button) view.findViewById(R.id.button_finish_tutorial);
            if (args.getBoolean("last")) {
                finishButton.setVisibility(View.VISIBLE);
                // Only the label depends on fromSignup; the click handler makes the same call
                // either way.
                finishButton.setText(args.getBoolean("fromSignup") ? R.string.tutorial_continue : R.string.tutorial_close);
                finishButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ViewPagerTutorialActivity) getActivity()).finishActivity(false);
                    }
                });
            } else {
                // Other pages hide the button entirely, so it takes no space.
                finishButton.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
