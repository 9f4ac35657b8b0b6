/*
 * Supplies a ViewPager with one ArticleFragment per string in the list, creating each fragment on
 * its first request and caching it by position so that later requests return the same instance.
 * notifyDestroyData walks that cache and calls setInBackground(true, false, false) on every
 * fragment created so far.
 */
package cn.com.obrafen.modernlady.view;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import cn.com.obrafen.modernlady.fragment.ArticleFragment;

import java.util.List;

/**
 * Pager adapter for ViewPager, provides {@link ArticleFragment}
 */
public class ArticlePagerAdapter extends FragmentStatePagerAdapter {

    private List<String> mArticleList;
    private SparseArray<ArticleFragment> mArticleFragments;

    public ArticlePagerAdapter(FragmentManager fm, List<String> articleList) {
        super(fm);
        mArticleList = articleList;
        // Only a capacity hint for the cache; a null list still gives a capacity of 2, while
        // getCount reports 0.
        int size = mArticleList == null ? 2 : mArticleList.size();
        mArticleFragments = new SparseArray<>(size);
    }

    @Override
    public Fragment getItem(int position) {
        ArticleFragment fragment = mArticleFragments.get(position);
        if (null == fragment) {
            fragment = ArticleFragment.newInstance("", mArticleList.get(position));
            mArticleFragments.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mArticleList == null ? 0 : mArticleList.size();
    }

    public void notifyDestroyData() {
        ArticleFragment fragment;
        int count = mArticleFragments.size();
        // Only positions that getItem has already created are in the cache, so unvisited pages are
        // skipped.
        for (int i = 0; i < count; i++) {
            fragment = mArticleFragments.valueAt(i);
            fragment.setInBackground(true, false, false);
        }
    }
}
