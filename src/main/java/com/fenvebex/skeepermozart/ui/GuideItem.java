/*
 * Plain holder for one guide entry's four values, taken from GuideResources by GuideFragment.
 */
package com.fenvebex.skeepermozart.ui;

public class GuideItem {
	public int titleRes;
	public int badgeIndex;
	public int imageRes;
	public int descRes;
	final GuideFragment owner;
	
	public GuideItem(GuideFragment guideFragment) {
		owner = guideFragment;
	}
}
