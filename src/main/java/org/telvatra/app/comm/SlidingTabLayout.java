/*
 * A horizontally scrolling container whose only child is a SlidingTabStrip. setViewPager clears
 * the strip, listens to the pager and inflates one tab per adapter page. The page listener
 * forwards each scroll position and fraction to the strip and scrolls the current tab to the left
 * edge. setCustomTabView and setDistributeEvenly take effect only if called before setViewPager,
 * since the tabs are built there.
 */
package org.telvatra.app.comm;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs over a ViewPager: one tab per page, titled by the pager's adapter. Tapping a tab
 * selects its page, and paging moves the indicator that SlidingTabStrip draws.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator color of the tab at a position.
     */
    public interface TabColorizer {
        int getColor(int position);
    }

    /**
     * The only child of this scroll view, and it holds the tab views.
     */
    private final SlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the view's width, so evenly distributed tabs fill it
        // when they are narrower in total.
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomColorizer(tabColorizer);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Each tab is inflated from layoutResId, and its title goes into the TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        // Stays 0 until set, and populateTabStrip inflates from it, so this must be called before
        // setViewPager.
        this.tabViewLayoutId = layoutResId;
        this.tabViewTextViewId = textViewId;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first so that calling setViewPager again does not append a second
        // set.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // The pager must already have its adapter, because its page count and titles are read
        // here.
        final PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            TextView titleView = (TextView) tabView.findViewById(tabViewTextViewId);
            titleView.setText(adapter.getPageTitle(i));
            if (distributeEvenly) {
                // Width 0 with weight 1 splits the strip's width equally among the tabs. The cast
                // requires the strip to give its children LinearLayout parameters.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }
            // A final copy of the loop index for the click listener to capture.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        // The indicator starts on the pager's current page with no offset.
        tabStrip.setSelectionState(viewPager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int tabIndex, float positionOffset) {
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // The fraction of the drag moves the scroll proportionally across the tab. A tab at
            // left 400 and 200 wide, at offset 0.5, scrolls to 500.
            int offset = (int) (positionOffset * selectedChild.getWidth());
            scrollTo(selectedChild.getLeft() + offset, 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        /**
         * The latest pager scroll state, read by onPageSelected to tell a drag from a direct
         * selection.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left edge and positionOffset is the fraction shown of
            // the next page. Both the indicator and the scroll follow them during a drag.
            tabStrip.setSelectionState(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // A selection without a drag (a tab tap) gets no onPageScrolled, so move here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setSelectionState(position, 0f);
                scrollToTab(position, 0f);
            }
        }
    }
}
