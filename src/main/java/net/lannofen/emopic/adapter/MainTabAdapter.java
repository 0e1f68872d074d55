/*
 * Keeps a tab bar and a fragment pager on the same index. Each added tab gets an empty content
 * view, and the pager builds the real page from a stored fragment class and argument bundle.
 * Tapping a tab moves the pager, and swiping the pager selects the tab. The adapter hooks itself
 * into both views in its constructor, so callers only build it and call addTab once per page, in
 * order.
 */
package net.lannofen.emopic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * Pages one fragment per tab and keeps the TabHost and the ViewPager on the same index.
 */
public class MainTabAdapter extends FragmentPagerAdapter
        implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    private final Context mContext;
    private final TabHost mTabHost;
    private final ViewPager mViewPager;
    /**
     * Parallel lists: entry i of each describes pager page i, which is tab i, because addTab
     * appends to both lists and adds the tab in the same step.
     */
    private final ArrayList<Class<?>> mClasses = new ArrayList<Class<?>>();
    private final ArrayList<Bundle> mArgs = new ArrayList<Bundle>();

    public MainTabAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        mContext = activity;
        mTabHost = tabHost;
        mViewPager = pager;
        mTabHost.setOnTabChangedListener(this);
        mViewPager.setAdapter(this);
        // The listeners are registered once here, so any TabHost or ViewPager handed to a second
        // adapter would end up reporting to both.
        mViewPager.addOnPageChangeListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        // The tab's own content is an empty view; the pager shows the fragment.
        tabSpec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(mContext);
            }
        });
        mClasses.add(clss);
        mArgs.add(args);
        // The pager learns the new count before the TabHost may select the tab.
        notifyDataSetChanged();
        mTabHost.addTab(tabSpec);
    }

    @Override
    public int getCount() {
        return mClasses.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a fresh fragment by class name and passes the stored bundle as its arguments; the
        // pager asks for this only when it holds no fragment for the position yet.
        return Fragment.instantiate(mContext, mClasses.get(position).getName(), mArgs.get(position));
    }

    @Override
    public void onTabChanged(String tabId) {
        // The two listeners trigger each other, but each change ends after one round, since
        // setting the index that is already current fires no further change event.
        mViewPager.setCurrentItem(mTabHost.getCurrentTab());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mTabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
