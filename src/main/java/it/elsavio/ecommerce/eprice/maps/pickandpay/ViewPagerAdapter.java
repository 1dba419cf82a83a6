/*
 * Base pager adapter whose pages are plain views supplied by subclasses through getView. Each
 * created view is also its page key: isViewFromObject compares it by identity, and destroyItem
 * removes it.
 */
package it.elsavio.ecommerce.eprice.maps.pickandpay;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

abstract class ViewPagerAdapter extends PagerAdapter {
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast requires this adapter to be set on a ViewPager.
        ViewPager viewPager = (ViewPager) container;
        View view = getView(viewPager, position);
        viewPager.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public abstract View getView(ViewPager viewPager, int position);
}
