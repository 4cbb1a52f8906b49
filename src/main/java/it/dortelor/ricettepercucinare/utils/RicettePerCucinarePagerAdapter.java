package it.dortelor.ricettepercucinare.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages the given fragments in order. A state adapter, since some screens set a new adapter on
 * the same pager when their list changes.
 */
public class RicettePerCucinarePagerAdapter extends FragmentStatePagerAdapter
{
	private List<Fragment> fragments;
	
	public RicettePerCucinarePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}
	
	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
	
	@Override
	public int getCount() {
		return fragments.size();
	}
}
