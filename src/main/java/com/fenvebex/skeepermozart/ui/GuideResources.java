/*
 * Static tables of int values that other code indexes by position; arrays meant to be read
 * together must keep the same length and order. GuideFragment.refreshPage walks the guide and bt
 * guide groups index by index, taking each group's length from its title array. The only computed
 * value is defaultValueColor.
 */
package com.fenvebex.skeepermozart.ui;

import android.graphics.Color;

public class GuideResources {

	public static final int[] menuIcons = {
		2130837698,
		2130837699,
		2130837702,
		2130837705,
		2130837706
	};
	public static final int[] pageTitleIds = {
		2131230758,
		2131230763,
		2131230761,
		2131230762,
		2131230764,
		2131230759,
		2131230765
	};
	/**
	 * Holds the same four values as modeIcons.
	 */
	public static final int[] menuModeIcons = {
		2130837669,
		2130837671,
		2130837673,
		2130837675
	};
	public static final int[] modeIcons = {
		2130837669,
		2130837671,
		2130837673,
		2130837675
	};
	
	/**
	 * Four entries, one per position of modeIcons and modeNameIds.
	 */
	public static final int[] modeIconsSelected = {
		2130837670,
		2130837672,
		2130837674,
		2130837676
	};
	public static final int[] modeNameIds = {
		2131230813,
		2131230814,
		2131230815,
		2131230816
	};
	public static final int[] countdownIcons = {
		2130837724,
		2130837721,
		2130837722,
		2130837723
	};
	/**
	 * The first two entries are equal, as in pauseButtonIcons, stopButtonIcons and
	 * shareButtonIcons, so positions 0 and 1 give the same value.
	 */
	public static final int[] playButtonIcons = {
		2130837784,
		2130837784,
		2130837783,
		2130837782
	};
	public static final int[] pauseButtonIcons = {
		2130837781,
		2130837781,
		2130837780,
		2130837779
	};
	public static final int[] stopButtonIcons = {
		2130837787,
		2130837787,
		2130837786,
		2130837785
	};
	public static final int[] shareButtonIcons = {
		2130837778,
		2130837778,
		2130837777,
		2130837776
	};
	/**
	 * Eight entries, the same count as each other condition array here except the two Baby arrays.
	 */
	public static final int[] conditionIcons = {
		2130837752,
		2130837753,
		2130837754,
		2130837755,
		2130837756,
		2130837757,
		2130837758,
		2130837759
	};
	public static final int[] conditionIconsAnimal = {
		2130837731,
		2130837733,
		2130837735,
		2130837737,
		2130837739,
		2130837741,
		2130837743,
		2130837745
	};
	public static final int[] conditionIconsRecent = {
		2130837626,
		2130837627,
		2130837628,
		2130837629,
		2130837630,
		2130837631,
		2130837632,
		2130837633
	};
	public static final int[] conditionIconsList = {
		2130837645,
		2130837646,
		2130837647,
		2130837648,
		2130837649,
		2130837650,
		2130837651,
		2130837652
	};
	
	public static final int[] conditionFilterIconsAnimal = {
		2130837788,
		2130837789,
		2130837790,
		2130837791,
		2130837792,
		2130837793,
		2130837794,
		2130837795
	};
	
	public static final int[] conditionButtonIcons = {
		2130837760,
		2130837761,
		2130837762,
		2130837763,
		2130837764,
		2130837765,
		2130837766,
		2130837767
	};
	
	public static final int[] conditionNameIds = {
		2131230792,
		2131230793,
		2131230794,
		2131230795,
		2131230796,
		2131230797,
		2131230798,
		2131230799
	};
	
	/**
	 * Takes positions 0, 1, 3 and 7 of conditionButtonIcons.
	 */
	public static final int[] conditionButtonIconsBaby = {
		2130837760,
		2130837761,
		2130837763,
		2130837767
	};
	
	/**
	 * The first three values are positions 0, 1 and 3 of conditionNameIds; the fourth is not in
	 * that array.
	 */
	public static final int[] conditionNameIdsBaby = {
		2131230792,
		2131230793,
		2131230795,
		2131230800
	};
	
	public static final int[] conditionButtonIconsAnimal = {
		2130837768,
		2130837769,
		2130837770,
		2130837771,
		2130837772,
		2130837773,
		2130837774,
		2130837775
	};
	public static final int[] conditionNameIdsAnimal = {
		2131230801,
		2131230802,
		2131230803,
		2131230804,
		2131230805,
		2131230806,
		2131230807,
		2131230808
	};
	
	/**
	 * Three entries; the non-negative badge values below run from 0 to 2, matching these
	 * positions.
	 */
	public static final int[] badgeIcons = {
		2130837582,
		2130837583,
		2130837584
	};
	/**
	 * Read with guideBadges, guideImages and guideTexts at the same index to build the ten entries
	 * of guide list 0. The -1 entries are copied into GuideItem unchanged.
	 */
	public static final int[] guideTitleIds = {
		-1,
		-1,
		-1,
		2131230937,
		-1,
		2131230938,
		2131230939,
		-1,
		-1,
		-1
	};
	/**
	 * Must match guideTitleIds entry for entry; -1 sits wherever guideTitleIds also holds -1.
	 */
	public static final int[] guideBadges = {
		-1,
		-1,
		-1,
		0,
		-1,
		1,
		2,
		-1,
		-1,
		-1
	};
	/**
	 * refreshPage reads this at every index of guideTitleIds, so it must hold at least ten entries
	 * or the loop throws ArrayIndexOutOfBoundsException.
	 */
	public static final int[] guideImages = {
		2130837563,
		2130837564,
		2130837565,
		2130837566,
		2130837567,
		2130837568,
		2130837571,
		2130837572,
		2130837573,
		2130837574
	};
	/**
	 * Same length rule as guideImages: one entry per guideTitleIds position.
	 */
	public static final int[] guideTexts = {
		2131230925,
		2131230926,
		2131230927,
		2131230928,
		2131230929,
		2131230930,
		2131230933,
		2131230934,
		2131230935,
		2131230936
	};
	/**
	 * Read with btGuideBadges, btGuideImages and btGuideTexts at the same index to build the seven
	 * entries of guide list 1. All four must stay seven long.
	 */
	public static final int[] btGuideTitleIds = {
		2131230947,
		-1,
		-1,
		-1,
		-1,
		2131230948,
		-1
	};
	/**
	 * Holds -1 exactly where btGuideTitleIds does; the other two entries are both 2.
	 */
	public static final int[] btGuideBadges = {
		2,
		-1,
		-1,
		-1,
		-1,
		2,
		-1
	};
	public static final int[] btGuideImages = {
		2130837575,
		2130837576,
		2130837577,
		2130837578,
		2130837579,
		2130837580,
		2130837581
	};
	public static final int[] btGuideTexts = {
		2131230940,
		2131230941,
		2131230942,
		2131230943,
		2131230944,
		2131230945,
		2131230946
	};
	public static final int[] stateIcons = {
		2130837695,
		2130837693,
		2130837696,
		2130837694
	};
	/**
	 * Six entries, the only array of that length here.
	 */
	public static final int[] analysisDotIcons = {
		2130837506,
		2130837505,
		2130837508,
		2130837507,
		2130837510,
		2130837509
	};
	public static final int[] diagHeaderIds = {
		2131230889,
		2131230890,
		2131230891,
		2131230892
	};
	/**
	 * Seven entries, as many as pageTitleIds and the bt guide arrays.
	 */
	public static final int[] bpmLevelIds = {
		2131230893,
		2131230894,
		2131230895,
		2131230896,
		2131230897,
		2131230898,
		2131230899
	};
	public static final int[] regularityLevelIds = {
		2131230900,
		2131230901,
		2131230902
	};
	
	/**
	 * Opaque grey, 75 on each of red, green and blue with alpha 255; Color.argb packs this into
	 * the int 0xFF4B4B4B.
	 */
	public static final int defaultValueColor = Color.argb(255, 75, 75, 75);
}
