/*
 * Switches GuideFragment's list when a tab is tapped: it finds the tab's position in
 * UiConstants.guideSelectIds, moves the selected state to it and installs a new adapter over that
 * position's item list.
 */
package com.fenvebex.skeepermozart.ui;

import android.content.Context;
import android.view.View;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.adapter.GuideAdapter;

class GuideTabClickListener implements View.OnClickListener {
	final GuideFragment fragment;

	GuideTabClickListener(GuideFragment guideFragment) {
		fragment = guideFragment;
	}

	@Override
	public void onClick(View v)
	{
		int i;
		int id = v.getId();
		int length;
		length = UiConstants.guideSelectIds.length;
		for (i=0; i<length; i++)
		{
			if (id == UiConstants.guideSelectIds[i])
			{
				// Tapping the tab already shown changes nothing.
				if (fragment.selectedIndex == i)
				{
					continue;
				}
				
				// The old index is cleared before selectedIndex is overwritten.
				fragment.tabViews[fragment.selectedIndex].setSelected(false);
				fragment.tabViews[i].setSelected(true);
				fragment.selectedIndex = i;
				fragment.adapter = new GuideAdapter((Context) fragment.host, R.layout.listview_guide, fragment.itemLists[i]);
				fragment.guideList.setAdapter(fragment.adapter);
				break;
			}
		}
	}
}
