package com.fenvebex.skeepermozart.ui;

/**
 * Holds one guide row's four values, copied in by GuideFragment.refreshPage.
 */
public class GuideItem {
	public int iconRes;
	public int flag;
	public int titleRes;
	public int descRes;
	final GuideFragment owner;
	
	public GuideItem(GuideFragment guideFragment) {
		owner = guideFragment;
	}
}
