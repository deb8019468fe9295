/*
 * Shows a swipeable four-picture introduction on first run, and otherwise goes straight to
 * MainActivity. The pager holds six pages: a blank page on each side of the four pictures. The
 * page listener bounces a swipe onto the left blank back to the first picture, while a swipe onto
 * the right blank leaves for the main screen, as does the button on the last picture. The
 * first-run flag is cleared before the pages are built, so the intro shows at most once, even if
 * the user leaves it part way.
 */
package cc.dormerex.DormerexAdmin.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cc.dormerex.DormerexAdmin.R;

import chihane.utils.Prefs;

import cn.jpush.android.api.InstrumentedActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends InstrumentedActivity {
    /**
     * Absent on a fresh install, so the default of true selects the intro.
     */
    private static final String PREFS_KEY_FIRST_RUN = "PREFS_KEY_FIRST_RUN";
    /**
     * Picture pages in display order, placed at pager positions 1 to 4.
     */
    private static final int PICS[] = {
            R.drawable.first,
            R.drawable.second,
            R.drawable.third,
            R.drawable.fourth
    };
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Prefs.get(this, PREFS_KEY_FIRST_RUN, true)) {
            Prefs.put(this, PREFS_KEY_FIRST_RUN, false);
            setContentView(R.layout.activity_viewpager);
            viewPager = findViewById(R.id.viewPager);
            inflatePages();
            // Starts on the first picture rather than the left blank page.
            viewPager.setCurrentItem(1);
        } else {
            jumpToMain();
        }
    }

    private void jumpToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_KEY_FROM", 0);
        startActivity(intent);
        // Finishing here removes the intro, so Back from the main screen does not return to it.
        finish();
    }

    @SuppressWarnings("deprecation")
    public void inflatePages() {
        List<View> views = new ArrayList<>();

        LayoutInflater inflater = getLayoutInflater();
        View item;

		/* add blank first page for offsetting left */
        item = inflater.inflate(R.layout.item_intro, viewPager, false);
        views.add(item);

        /* inflate rest of pages */
        for (int pic : PICS) {
            item = inflater.inflate(R.layout.item_intro, viewPager, false);
            Bitmap bitmap = readBitmap(pic);
            item.setBackgroundDrawable(new BitmapDrawable(bitmap));
            views.add(item);
        }

		/* add link in last page */
        item = views.get(views.size() - 1);
        // views.size() - 1 is index 4 at this point, the last picture page, because the right
        // blank page has not been added yet.
        Button button = item.findViewById(R.id.buttonNext);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> jumpToMain());

		/* add blank page for offsetting right */
        item = inflater.inflate(R.layout.item_intro, viewPager, false);
        views.add(item);

		/* set and listen to viewpager */
        PagerAdapter pagerAdapter = new PagerAdapter(views);
        viewPager.setAdapter(pagerAdapter);
        // The adapter is also the page listener, so it can redirect selections of the blank edge
        // pages.
        viewPager.setOnPageChangeListener(pagerAdapter);
    }

    public Bitmap readBitmap(int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4, halving memory for these full-page
        // backgrounds; a close failure is ignored because decoding has already finished.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;

        InputStream inputStream = getResources().openRawResource(id);
		/* inputStream for BitmapFactory.decodeStream */
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
        return bitmap;
    }

    private class PagerAdapter extends android.support.v4.view.PagerAdapter implements ViewPager.OnPageChangeListener {
        /**
         * All pages are built up front; the adapter only attaches and detaches these same View
         * objects.
         */
        private List<View> views;

        public PagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views == null ? 0 : views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page View itself, so an identity check is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View item = views.get(position);
            container.addView(item, 0);

            return item;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
			/* jump immediately */
            if (position == 0) {
                viewPager.setCurrentItem(1);
            } else if (position == views.size() - 1) {
                viewPager.setCurrentItem(position - 1);
                jumpToMain();
            }
        }
    }
}
