package com.velvevia.nfcapp;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class SectionsPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Fragments are created once and reused, so Pager can cast getItem results to the page types
	 * and call them directly. When the fragment manager gives back a page it kept (after the
	 * activity is made again), instantiateItem keeps that page in place of the new one.
	 */
	private Page1Fragment f_1 = new Page1Fragment();
	private Page2Fragment f_2 = new Page2Fragment();
	private Page3Fragment f_3 = new Page3Fragment();
	
	public SectionsPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	@Override
	public android.support.v4.app.Fragment getItem(int i) {
		Fragment fragment;
		switch (i) {
		case 0:
			fragment = f_1;
			break;
		case 1:
			fragment = f_2;
			break;
		case 2:
			fragment = f_3;
			break;
		default:
			// Indexes out of range fall back to the first page.
			fragment= f_1;
			break;
		}
		return fragment;
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		if (position == 0)
			f_1 = (Page1Fragment) fragment;
		else if (position == 1)
			f_2 = (Page2Fragment) fragment;
		else if (position == 2)
			f_3 = (Page3Fragment) fragment;
		return fragment;
	}
	@Override
	public int getCount() {
		return 3;
	}
	@Override
	public CharSequence getPageTitle(int position) {
		String s = null;
		switch (position) {
		case 0:
			s = "Information".toUpperCase();
			break;
		case 1:
			s = "Set DMX address".toUpperCase();
			break;
		case 2:
			// No break here, but the default case only breaks, so s stays "SEQUENCER".
			s = "Sequencer".toUpperCase();

		default:
			break;
		}
		return s;
	}
}
