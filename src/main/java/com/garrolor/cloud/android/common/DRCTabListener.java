/*
 * Ties one ActionBar tab to one lazily created fragment and keeps the fragment manager in step
 * across tab switches and activity recreation. Each callback either adds its step to the
 * transaction the action bar hands over or runs and commits a transaction of its own. After every
 * selection, the host activity is notified through DRCTabListenerTabChanged if it implements that
 * interface.
 */
package com.garrolor.cloud.android.common;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Action bar tab listener that shows one fragment per tab. The fragment is created and added to
 * android.R.id.content the first time its tab is selected, and is then attached while the tab is
 * selected and detached while it is not. The tag identifies the fragment in the fragment manager,
 * so each tab of an activity needs its own tag.
 */
public class DRCTabListener<T extends Fragment> implements ActionBar.TabListener {

	/**
	 * Implemented by host activities that want to hear when the selected tab changes.
	 */
	public interface DRCTabListenerTabChanged {
		void toggledTabBarItem();
	}

	private final FragmentActivity activity;
	private final String tag;
	private final Class<T> fragmentClass;
	/**
	 * Set when the constructor finds a fragment by tag or when the tab is first selected, and
	 * never cleared. The same instance is therefore attached and detached for the life of this
	 * listener.
	 */
	private Fragment fragment;

	/**
	 * After the activity is recreated, the fragment manager has already restored this tab's
	 * fragment. It is found again by its tag and detached, since no tab is selected yet; the
	 * selected tab attaches its own fragment again.
	 */
	public DRCTabListener(FragmentActivity activity, String tag, Class<T> fragmentClass) {
		this.activity = activity;
		this.tag = tag;
		this.fragmentClass = fragmentClass;

		FragmentManager fm = activity.getSupportFragmentManager();
		fragment = fm.findFragmentByTag(tag);
		// A fragment that is already detached is left alone, so no needless transaction is
		// committed.
		if (fragment != null && !fragment.isDetached()) {
			fm.beginTransaction().detach(fragment).commit();
		}
	}

	/**
	 * Null until the tab has been selected once, unless the fragment was restored after
	 * recreation.
	 */
	public Fragment getFragment() {
		return fragment;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The action bar hands over its own transaction and commits it afterwards. Without one, a
		// transaction is made and committed here.
		FragmentTransaction transaction = ft != null ? ft : activity.getSupportFragmentManager().beginTransaction();

		if (fragment == null) {
			FragmentManager fm = activity.getSupportFragmentManager();
			// The fragment is created from the class name through the manager's FragmentFactory,
			// so any custom factory set on the manager is used.
			fragment = fm.getFragmentFactory().instantiate(activity.getClassLoader(), fragmentClass.getName());
			transaction.add(android.R.id.content, fragment, tag);
		} else {
			transaction.attach(fragment);
		}

		if (ft == null) {
			transaction.commit();
		}

		if (activity instanceof DRCTabListenerTabChanged) {
			((DRCTabListenerTabChanged) activity).toggledTabBarItem();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// A tab unselected before it was ever selected has no fragment, so there is nothing to
		// detach.
		if (fragment == null) {
			return;
		}

		if (ft != null) {
			ft.detach(fragment);
		} else {
			activity.getSupportFragmentManager().beginTransaction().detach(fragment).commit();
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The tab's fragment is already showing.
	}
}
