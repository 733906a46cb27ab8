/*
 * Feeds a FragmentPagerAdapter from a title list and a SparseArray of fragments keyed by position,
 * with the page count taken from the titles. addPage stores a fragment at a given index and
 * appends its title, so the index must equal that title's position for the two to line up.
 * instantiateItem records the fragment the superclass returns and destroyItem drops it, so
 * getFragment finds only pages currently held.
 */
package app.download;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TitledFragmentAdapter extends FragmentPagerAdapter {

    public SparseArray<Fragment> fragments = new SparseArray();
    public List<String> titles = new ArrayList();

    public TitledFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        this.fragments.remove(i);
        super.destroyItem(viewGroup, i, obj);
    }

    @Override
    public Fragment getItem(int i) {
        // A negative position gets a new blank Fragment; a position with nothing stored yields
        // null.
        return i < 0 ? new Fragment() : this.fragments.get(i);
    }

    @Override
    public int getCount() {
        return this.titles.size();
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return i < 0 ? "" : this.titles.get(i);
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int i) {
        Fragment fragment = (Fragment) super.instantiateItem(viewGroup, i);
        this.fragments.put(i, fragment);
        return fragment;
    }

    public Fragment getFragment(int i) {
        return this.fragments.get(i);
    }

    public void addPage(Fragment fragment, int i, String str) {
        this.fragments.put(i, fragment);
        this.titles.add(str);
    }
}
