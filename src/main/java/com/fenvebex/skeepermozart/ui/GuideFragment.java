/*
 * Shows two switchable lists of guide entries under a row of tab views. refreshPage builds both
 * lists from the parallel arrays in GuideResources. onCreateView wires the tabs to a shared
 * GuideTabClickListener and shows list 0. The listener later swaps the adapter to the tapped tab's
 * list, reading tabViews, selectedIndex, itemLists, guideList and adapter directly, so these stay
 * package-visible.
 */
package com.fenvebex.skeepermozart.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.adapter.GuideAdapter;
import com.fenvebex.skeepermozart.util.ImageUtils;

import java.util.ArrayList;

public class GuideFragment extends BaseFragment
{

	private final int initialTab;
	TextView [] tabViews;
	int selectedIndex;
	ListView guideList;
	/**
	 * Slot 0 is built from the guide arrays and slot 1 from the bt guide arrays; both stay null
	 * until refreshPage runs.
	 */
	ArrayList[] itemLists;
	GuideAdapter adapter;
	View.OnClickListener tabClickListener;
	
	public GuideFragment() 
	{
		initialTab = 0;
		tabViews = new TextView[UiConstants.guideSelectIds.length];
		selectedIndex = 0;
		itemLists = new ArrayList[2];
		
		// Created once, so every tab shares one listener that reads this fragment's fields.
		tabClickListener = new GuideTabClickListener(this);
	}
	
	@Override
	public void refreshPage()
	{
		// Fresh lists on each call, so repeated refreshes do not append duplicate entries.
		itemLists[0] = new ArrayList();
		itemLists[1] = new ArrayList();
		
		GuideItem item;	
		int i;
		// The length comes from guideTitleIds, so the other three guide arrays must be at least
		// that long.
		int length = GuideResources.guideTitleIds.length;
		for (i = 0; i < length; i++)
		{
			item = new GuideItem(this);
			item.titleRes = GuideResources.guideTitleIds[i];
			item.badgeIndex = GuideResources.guideBadges[i];
			item.imageRes = GuideResources.guideImages[i];
			item.descRes = GuideResources.guideTexts[i];
			
			itemLists[0].add(item);
		}
		length = GuideResources.btGuideTitleIds.length;
		for (i = 0; i < length; i++)
		{
			item = new GuideItem(this);
			item.titleRes = GuideResources.btGuideTitleIds[i];
			item.badgeIndex = GuideResources.btGuideBadges[i];
			item.imageRes = GuideResources.btGuideImages[i];
			item.descRes = GuideResources.btGuideTexts[i];
			
			itemLists[1].add(item);
		}
	}
	@Override
	public void showOption(int option)
	{
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fgmt_guide_view, container, false);
		pageId = 3;
		LinearLayout selectLayout = (LinearLayout) view.findViewById(R.id.ll_guide_sel_it);
		ImageUtils.setViewSize(selectLayout, ViewGroup.LayoutParams.FILL_PARENT, 146);
		
		int i;
		int length = UiConstants.guideSelectIds.length;
		TextView tabView;
		for (i = 0; i < length; i++)
		{
			tabView = (TextView) view.findViewById(UiConstants.guideSelectIds[i]);
			tabViews[i] = tabView;
			tabView.setOnClickListener(tabClickListener);
			
			// Only the first tab starts selected, matching selectedIndex 0 and the list 0 adapter
			// set below.
			if (i == 0)
			{
				tabView.setSelected(true);
			}
		}
		
		guideList = (ListView) view.findViewById(R.id.lv_guide_contents);
		guideList.setSelector(R.drawable.selector_empty);
		selectedIndex = 0;
		// itemLists[0] must already be filled by refreshPage, since the constructor leaves it
		// null.
		adapter = new GuideAdapter((Context) host, R.layout.listview_guide, itemLists[0]);
		guideList.setAdapter(adapter);
		
		return view;
	}

}
