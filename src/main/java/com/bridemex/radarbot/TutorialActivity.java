/*
 * Shows a five-page tutorial of looping videos in a ViewPager, and the close button leaves the
 * screen. Each TutorialPage inflates its view once and reuses it, and the adapter hands out pages
 * through toPagePosition, which mirrors the order for right-to-left layouts. Page-change callbacks
 * start the selected page's video and rewind the others once scrolling settles. The last page
 * links to the battery optimization settings only when the app is not already exempt.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renroren.ui.VideoView;
import com.renroren.util.ValueCallback;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends BaseActivity {
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;

    /**
     * Holds one page's resources and its lazily built view; video stays null until getView is
     * first called, so the play and stop calls are no-ops before that.
     */
    private class TutorialPage {
        final int videoRes;
        final int titleRes;
        final LinkClickListener link;

        private View rootView;
        private VideoView video;
        private TextView title;
        private TextView linkView;

        public TutorialPage(int videoRes, int titleRes) {
            this(videoRes, titleRes, null);
        }

        public TutorialPage(int videoRes, int titleRes, LinkClickListener link) {
            this.videoRes = videoRes;
            this.titleRes = titleRes;
            this.link = link;
        }

        /**
         * The first call inflates and prepares the view; later calls return the same instance,
         * which isViewFromObject relies on for its identity comparison.
         */
        public View getView(Context ctx) {
            if(this.rootView == null) {
                rootView = LayoutInflater.from(ctx).inflate(R.layout.tutorial_page, null);
                video = (VideoView) rootView.findViewById(R.id.video);
                video.setSource(videoRes);
                video.prepare();
                video.setLooping(true);
                title = (TextView) rootView.findViewById(R.id.text);
                title.setText(titleRes);
                linkView = (TextView) rootView.findViewById(R.id.link);
                if(link != null) {
                    linkView.setText(link.textRes);
                    linkView.setPaintFlags(linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    linkView.setOnClickListener(link);
                } else {
                    linkView.setVisibility(View.GONE);
                }
            }
            return rootView;
        }

        private void playVideo() {
            if(video != null) {
                video.play();
            }
        }

        public void stopVideo() {
            if(video != null) {
                video.seekToStart(true);
            }
        }

        public void startVideo() {
            playVideo();
        }
    }

    /**
     * Underlined link on a page; a click passes this activity as the context to the action.
     */
    private class LinkClickListener implements View.OnClickListener {
        final int textRes;
        private final ValueCallback<Context> action;

        public LinkClickListener(int textRes, ValueCallback<Context> action){
            this.textRes = textRes;
            this.action = action;
        }

        public void open() {
            if(action != null)
                action.accept(TutorialActivity.this);
        }

        @Override
        public void onClick(View v) {
            open();
        }
    }

    private final ValueCallback<Context> batteryCallback = new ValueCallback<Context>() {
        @Override
        public void accept(Context ctx) {
            openBatteryOptimizationSettings();
        }
    };

    /**
     * Field initializers run in textual order, so this value and batteryCallback must be declared
     * above pages. It runs before the activity has a base context, which is why
     * needsBatteryExemption queries the application context.
     */
    private final boolean showBatteryTip = needsBatteryExemption();

    private final TutorialPage[] pages = new TutorialPage[] {
            new TutorialPage(R.raw.tutorial_01, R.string.tutorial_1),
            new TutorialPage(R.raw.tutorial_02, R.string.tutorial_2),
            new TutorialPage(R.raw.tutorial_03, R.string.tutorial_3),
            new TutorialPage(R.raw.tutorial_04, R.string.tutorial_4),
            new TutorialPage(R.raw.tutorial_05, R.string.tutorial_5_android,
                    showBatteryTip? new LinkClickListener(R.string.link_desactivar_bateria, batteryCallback) : null),
    };

    /**
     * Before Android M there is no battery optimization whitelist, so no link is shown.
     */
    private boolean needsBatteryExemption() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context ctx = RadarApp.getAppContext();
            return !((PowerManager) ctx.getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations( ctx.getPackageName() );
        }
        return false;
    }

    private final PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adapter positions are mapped to pages; in a right-to-left layout with 5 pages,
            // position 0 maps to page 4.
            TutorialPage page = pages[toPagePosition(position)];
            container.addView(page.getView(TutorialActivity.this));
            if(position == viewPager.getCurrentItem())
                page.startVideo();
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            TutorialPage page = (TutorialPage) object;
            View view = page.getView(TutorialActivity.this);
            // Only the current page's video is rewound here; the other pages were already rewound
            // by pauseOtherPages.
            if(position == viewPager.getCurrentItem())
                page.stopVideo();
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object instanceof TutorialPage && view == ((TutorialPage)object).getView(TutorialActivity.this);
        }
    };

    private int toPagePosition(int position) {
        if(RadarApp.getInstance().isRtl())
            return (pages.length - 1) - position;
        return position;
    }

    private void openBatteryOptimizationSettings() {
        // Exceptions from starting the settings screen are ignored, so the tap then has no effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent batteryOptimizations = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(batteryOptimizations);
            } catch (Exception ignored) {
            }
        }
    }

    private void pauseOtherPages() {
        int currentPage = toPagePosition(viewPager.getCurrentItem());
        for(int i = 0; i < pages.length; i++) {
            if(i != currentPage)
                pages[i].stopVideo();
        }
    }

    private void playCurrentPage() {
        int currentPage = toPagePosition(viewPager.getCurrentItem());
        pages[currentPage].startVideo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);

        viewPager = findViewById(R.id.view_pager);
        // A limit of 5 with five pages keeps every page attached, so views are rarely destroyed
        // and videos keep their state.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(pagerAdapter);
        if(savedInstanceState == null)
            viewPager.setCurrentItem(toPagePosition(0));

        pageIndicator = (CirclePageIndicator) findViewById(R.id.page_indicator);
        pageIndicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if(state == ViewPager.SCROLL_STATE_IDLE) {
                    // Other pages are rewound only when scrolling has stopped, so the neighbour
                    // seen during a swipe is not reset mid-drag.
                    pauseOtherPages();
                }
            }

            @Override
            public void onPageSelected(int position) {
                playCurrentPage();
            }
        });

        View closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsEvents.logEvent(getApplicationContext(), "tutorial_completed", 3);
                finish();
            }
        });
    }
}
