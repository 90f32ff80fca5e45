/*
 * Shows a profile's stored measurement history as a list and a graph, filtered by date range and
 * condition. Clicks, long presses and touches go to separate listener classes, which change fields
 * here (selectedTab, selectedTime, hourlyMode, gestureState) and call back in. A change runs in a
 * fixed order: updateDateLabel, then updateDateFilter, which reads the label text, then
 * reloadList. reloadList queries ResultDao into the shared HistoryRecord.records list, rebuilds
 * the adapter, and recomputes the graph points and averages.
 */
package com.fenvebex.skeepermozart.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.adapter.HistoryAdapter;
import com.fenvebex.skeepermozart.database.ResultDao;
import com.fenvebex.skeepermozart.graph.ResultGraph;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.model.HistoryRecord;
import com.fenvebex.skeepermozart.util.ImageUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

public class HistoryFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	HistoryAdapter historyAdapter;
	ResultGraph graph;
	ListView listView;
	
	/**
	 * Bit i set means condition button i is included; allMask means no condition filter at all.
	 */
	private int conditionMask = -1;
	/**
	 * -1 means no date range, so all records are shown; 0, 1 and 2 index tabButtons and
	 * dateFormats for the day, month and year views.
	 */
	int selectedTab = -1;
	/**
	 * maxTime is the time of the last reset; forward date steps and the calendar dialog never go
	 * past it.
	 */
	long selectedTime, maxTime;
	float startX, pinchDistance, pinchCenterX;
	
	private ImageButton prevDateButton, nextDateButton;
	private ImageButton[] conditionButtons = new ImageButton[UiConstants.historyConditionButtonIds.length];
	private TextView dateText, resultCountText;
	TextView[] tabButtons = new TextView[UiConstants.historySelectIds.length];
	
	/**
	 * Per-bucket sums and counts for averaging; 32 slots cover hours 0..24 and days 1..31.
	 */
	float[] sumValues = new float[32];
	float[] sumOthers = new float[32];
	int[] counts = new int[32];
	private String dateFilter = null;
	private String conditionFilter = null;
	
	SimpleDateFormat[] dateFormats = new SimpleDateFormat[3];
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private boolean needsReset = true;
	private final int allMask = 0xff;
	/**
	 * 0x8B has bits 0, 1, 3 and 7 set; in baby mode, where buttons 2, 4, 5 and 6 are hidden,
	 * reaching this mask is treated as all conditions.
	 */
	private final int partialMask = 0x8B;
	
	/**
	 * The list row currently showing its delete label, or null.
	 */
	View swipedView = null;
    /**
     * List position picked by a long press for deletion; -1 when none.
     */
    int longPressPos = -1;

    /**
     * First restores any previously swiped row so it shows bpm and regularity again. A non-null
     * row then has those texts replaced by a delete label wired to clickListener. Null only clears
     * and resets longPressPos, so at most one row shows the label.
     */
    void showDeleteButton(final View v) {
    	if (swipedView != null) {
        	TextView textView = (TextView)swipedView.findViewById(R.id.tv_his_delete);
        	textView.setVisibility(View.GONE);
        	((TextView)swipedView.findViewById(R.id.tv_his_regularity_text_in_list)).setVisibility(View.VISIBLE);
        	((TextView)swipedView.findViewById(R.id.tv_his_bpm_text_in_list)).setVisibility(View.VISIBLE);
        	swipedView = null;
    	}
    	
	    if (v != null) {
	    	final Drawable img = getResources().getDrawable(R.drawable.icon_del);
	        img.setBounds(0, 0, (int)(146 * UiConstants.scaleY), (int)(146 * UiConstants.scaleY));
	        final TextView delBtnView = (TextView) v.findViewById(R.id.tv_his_delete);
	        Assert.assertTrue(delBtnView != null);
	        delBtnView.setCompoundDrawables(null, null, img, null);
	        delBtnView.setText("delete");
	        delBtnView.setOnClickListener(clickListener);
	        delBtnView.setVisibility(View.VISIBLE);
        	((TextView)v.findViewById(R.id.tv_his_regularity_text_in_list)).setVisibility(View.GONE);
        	((TextView)v.findViewById(R.id.tv_his_bpm_text_in_list)).setVisibility(View.GONE);
        	swipedView = v;
	    }
	    else
	    	longPressPos = -1;
    }

	RunningAverage bpmAverage = new RunningAverage();
	RunningAverage regularityAverage = new RunningAverage();
	/**
	 * Nonzero after a graph gesture; resetGraph and a page reset set it back to 0.
	 */
	int gestureState = 0;
	
	/**
	 * A null tabFilter means use the current date and condition filters; the empty string, sent by
	 * a tab long press, means no new query.
	 */
	void reloadList(String tabFilter) {
		int selTab = selectedTab;
		
		if (tabFilter == null)
			tabFilter = dateFilter + conditionFilter;
		
		// The records are requeried only for a non-empty filter or when no tab is selected. An
		// empty filter with a tab selected regroups the records already loaded, which is how
		// hourly mode reuses them.
		if (tabFilter.length() > 0 || selTab < 0) {
			if (HistoryRecord.records.size() > 0)
				HistoryRecord.records.clear();
			ResultDao.loadResults(BabyProfile.current.profileId, tabFilter);
	        historyAdapter = new HistoryAdapter((Context) host, R.layout.listview_history, HistoryRecord.records);
	        this.listView.setAdapter(historyAdapter);
		}
		
		// Every reload rebuilds the graph from scratch, so all accumulators start at zero.
		this.graph.clearData();
		Arrays.fill(sumValues, 0);
		Arrays.fill(sumOthers, 0);
		Arrays.fill(counts, 0);
		bpmAverage.reset();
		regularityAverage.reset();
		
	    int size = HistoryRecord.records.size();
	    
	    // Hourly mode averages all loaded records per hour of day regardless of their dates and
	    // draws them on the day range.
	    if (hourlyMode) {
	    	selTab = 0;
	    	graph.setRange(selTab);
	    	HistoryRecord record;
	    	int hour, minute;
	    	// ratio maps a bucket index to 0..1 across the graph range; for example, with
	    	// startIndex 0 and endIndex 24, hour 6 lands at 0.25.
	    	float ratio = 1.0f / (graph.endIndex - graph.startIndex);
	    	
	    	for (int i = 0; i < size; i++) {
				record = HistoryRecord.records.get(i);
				bpmAverage.add(record.bpm);
				regularityAverage.add(record.regularity);
				// record.time is "HH:mm:ss" (it is parsed after date with "yyyy/MM/dd HH:mm:ss").
				// Minutes of 30 or more round up to the next hour, so "13:40:00" lands in bucket
				// 14 and "23:45:00" in 24.
				hour = Integer.parseInt(record.time.substring(0, 2));
				minute = Integer.parseInt(record.time.substring(3, 5));
				
				if (minute >= 30)
					hour++;
				// Hours outside 0..24 are dropped rather than indexing past the arrays.
				if (0 <= hour && hour <= 24) {
		    		sumValues[hour] += record.bpm;
		    		sumOthers[hour] += record.regularity;
		    		counts[hour]++;
				}
	    	}
			// Only hours with records become points, so empty hours leave gaps instead of zeros.
			for (hour = 0; hour <= 24; hour++) {
	    		if (counts[hour] > 0) {
	    			float f = (hour - graph.startIndex) * ratio;
					graph.ratios.add(f);
					graph.values.add(sumValues[hour] / counts[hour]);
					graph.secondValues.add(sumOthers[hour] / counts[hour]);
	    		}
			}
	    	selTab = 0;
	    }
	    else if (selTab != -1) {
	    	// The month tab buckets by day of month (1..31); the year tab buckets by month
	    	// (1..12).
	    	int bucketCount = 12;
	    	float f;

	    	graph.setRange(selTab);
	    	if (selTab == 1)
	    		bucketCount = 31;
	    	
	    	float ratio = 1.0f / (graph.endIndex - graph.startIndex);
	    	Calendar cal;
	    	
	    	for (int i = 0; i < size; i++) {
				HistoryRecord record = HistoryRecord.records.get(i);
				
				bpmAverage.add(record.bpm);
				regularityAverage.add(record.regularity);
				
				// The day tab plots each record at its own time of day, so 13:30 becomes 13.5
				// before scaling.
				if (selTab == 0){
					cal = Calendar.getInstance();
					try {
						cal.setTime(dateTimeFormat.parse(record.date + " " + record.time));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					f = ((float)cal.get(Calendar.HOUR_OF_DAY) + (float)cal.get(Calendar.MINUTE) * (1.0f / 60.f) - graph.startIndex) * ratio;
					graph.ratios.add(f);
					graph.values.add((float) record.bpm);
					graph.secondValues.add((float) record.regularity);
				}
				else {
					int y;
					// record.date is yyyy/MM/dd, so characters 8-9 hold the day and 5-6 the month.
					if (selTab == 1)
						y = Integer.parseInt(record.date.substring(8, 10));
					else
						y = Integer.parseInt(record.date.substring(5, 7));
					
					if (1 <= y && y <= bucketCount) {
			    		sumValues[y] += record.bpm;
			    		sumOthers[y] += record.regularity;
			    		counts[y]++;
					}
				}
		    		
	    	}
	    	// Bucket 0 is skipped because days and months start at 1.
	    	if (selTab != 0) {	// Not day-selection
	    		for (int i = 1; i <= bucketCount; i++) {
	    			if (counts[i] > 0) {
	    				f = (i - graph.startIndex) * ratio;
						graph.ratios.add(f);
						graph.values.add(sumValues[i] / counts[i]);
						graph.secondValues.add(sumOthers[i] / counts[i]);
	    			}
	    		}
	    	}
	    }
	    else if (size > 0) {
	    	// The overall means from graph.totalMeans count as one extra sample in the averages.
	    	bpmAverage.add((int)(graph.totalMeans[0] + 0.5f));
	    	regularityAverage.add((int)(graph.totalMeans[1] + 0.5f));

	    	// With no tab, x spans the first to last record times plus a 200,000,000 ms margin on
	    	// each side. The ends are swapped if the list runs newest first. A single record gives
	    	// diff 0, so it sits at 200000000 / 400000000 = 0.5, the middle.
	    	HistoryRecord record = HistoryRecord.records.get(0);
	    	Calendar cal = Calendar.getInstance();
	    	long first, last;
    		try {
    			cal.setTime(dateTimeFormat.parse(record.date + " " + record.time));
    		} catch (ParseException e) {
    			e.printStackTrace();
    		}
	    	first = cal.getTimeInMillis();
	    	if (size > 1) {
	    		record = HistoryRecord.records.get(size - 1);
	        	try {
	        		cal.setTime(dateTimeFormat.parse(record.date + " " + record.time));
	    		} catch (ParseException e) {
	    			e.printStackTrace();
	    		}
		    	last = cal.getTimeInMillis();
		    	if (last < first) {
		    		long temp = first;
		    		first = last;
		    		last = temp;
		    	}
	    	}
	    	else
	    		last = first;
	    	long diff = last - first;
	    	long mstart = first - 200000000;
	    	float baseRatio = 1.0f / (diff + 200000000 + 200000000);
	    	
	    	for (int i = 0; i < size; i++) {
				HistoryRecord record2 = HistoryRecord.records.get(i);
				cal = Calendar.getInstance();
				try {
		    	   	cal.setTime(dateTimeFormat.parse(record2.date + " " + record2.time));
		    	} catch (ParseException e) {
		    	   	e.printStackTrace();
		    	}
				last = cal.getTimeInMillis();
				float f = (last - mstart) * baseRatio;
				graph.ratios.add(f);
				graph.values.add((float) record2.bpm);
				graph.secondValues.add((float) record2.regularity);
			}
	    }
	    // selectedMeans average the shown records; setMode gets 0 in hourly mode, so the graph
	    // uses the day layout.
	    graph.selectedMeans[0] = bpmAverage.average();
	    graph.selectedMeans[1] = regularityAverage.average();
	    graph.setMode(selTab);
	    
		// The HTML summary shows the shown count against HistoryRecord.resultCount, and the
		// selected bpm/regularity means against the totals, each value in its own colour.
		if (HistoryRecord.resultCount > 0) {
			String des = String.format("result <font color=#000000>%d</font>(total %d), "
	        		+ "avg <font color=#87D4DA>%.0f</font>/<font color=#F5B002>%.0f</font>%%(total <font color=#87D4DA>%.0f</font>/<font color=#F5B002>%.0f</font>%%)", 
	        		size, HistoryRecord.resultCount, graph.selectedMeans[0], graph.selectedMeans[1],
	        		graph.totalMeans[0], graph.totalMeans[1]);
			resultCountText.setText(Html.fromHtml(des));
		}
	    // Row positions change after a reload, so any pending long-press position is dropped.
	    longPressPos = -1;
	}
	
	/**
	 * Does nothing with no tab or in hourly mode. A day step moves 86,400,000 ms, and a forward
	 * step that would pass maxTime is refused. Month and year steps go through ImageUtils and are
	 * clamped to maxTime instead; backward steps have no lower limit.
	 */
	void changeDate(boolean forward){
		if (selectedTab < 0 || hourlyMode)
			return;
		
		if(selectedTab == 0) {
			long time;
			
			if (forward) {
				time = selectedTime + 24 * 60 * 60 * 1000;
				if(time <= maxTime)
					selectedTime = time;
			}
			else
				selectedTime -= 24 * 60 * 60 * 1000;
		}
		else {
			int span = forward?(1):(-1);
			if (this.selectedTab == 1)
				selectedTime = ImageUtils.addMonths(selectedTime, span);
			else
				selectedTime = ImageUtils.addYears(selectedTime, span);
			if(selectedTime > maxTime)
				selectedTime = maxTime;
		}
		updateDateLabel();
		updateDateFilter();
		reloadList(null);
	}

	/**
	 * graph.totalMeans feeds the summary text and the extra sample in the no-tab averages in
	 * reloadList.
	 */
	private void loadGraphRange() {
		this.graph.totalMeans = ResultDao.meanValues;
	}

	/**
	 * A negative argument (-1 - index, from a long press) selects every condition except that one;
	 * index 2 gives ~4 & 0xff = 0xFB. Clicking a selected button leaves it as the only one on if
	 * all were on; otherwise it turns that button off, and turning off the last one turns all back
	 * on. Clicking an unselected button adds it.
	 */
	final void onConditionToggled(int toggledId) {
		if (toggledId < 0) {
			toggledId = -1 - toggledId;
			conditionMask = (~(1 << toggledId)) & allMask;

			for (int i = 0; i < conditionButtons.length; i++) {
				if (i == toggledId)
					conditionButtons[i].setSelected(false);
				else
					conditionButtons[i].setSelected(true);
			}
		} else if (conditionButtons[toggledId].isSelected()) {
			if (conditionMask == allMask) {
				for (int i = 0; i < conditionButtons.length; i++) {
					if (i != toggledId)
						conditionButtons[i].setSelected(false);
				}
				conditionMask = 1 << toggledId;
			} else {
				conditionMask &= (~(1 << toggledId));
				if (conditionMask == 0) {
					for (int i = 0; i < conditionButtons.length; i++) {
						if (i != toggledId)
							conditionButtons[i].setSelected(true);
					}
					conditionMask = allMask;
				} else {
					conditionButtons[toggledId].setSelected(false);
				}
			}
		} else {
			conditionMask |= (1 << toggledId);
			conditionButtons[toggledId].setSelected(true);
			if (BabyProfile.isBabyMode() && conditionMask == partialMask)
				conditionMask = allMask;
		}
		updateConditionFilter();
		reloadList(null);
	}

	/**
	 * With no tab the label is blanked and both arrows are hidden, since changeDate would ignore
	 * them anyway.
	 */
	final void updateDateLabel() {
		if (selectedTab >= 0) {
			dateText.setText(dateFormats[selectedTab].format(selectedTime));
			if (prevDateButton.getVisibility() == View.INVISIBLE) {
				prevDateButton.setVisibility(View.VISIBLE);
				nextDateButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			dateText.setText("");
			if (prevDateButton.getVisibility() == View.VISIBLE) {
				prevDateButton.setVisibility(View.INVISIBLE);
				nextDateButton.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * The label holds the formatted date, so the day tab matches logdate exactly, while the month
	 * and year tabs match by prefix, as in 'yyyy/MM%'.
	 */
	final void updateDateFilter() {
		if (selectedTab < 0) {
			dateFilter = "";
		} else {
			String date = dateText.getText().toString();
			if (selectedTab >= 1)
				dateFilter = " and logdate like '" + date + "%'";
			else
				dateFilter = " and logdate='" + date + "'";
		}
	}
	
	/**
	 * One set bit gives " and condition=i" and several give a list, so mask 0b1010 becomes " and
	 * condition in (1,3)". allMask gives an empty filter. A mask of 0 leaves conditionFilter
	 * unchanged.
	 */
	private void updateConditionFilter() {
		String filterStr = "";

		if (conditionMask != 0) {
			if (conditionMask != allMask) {
				int count = 0;

				for (int i = 0; i < conditionButtons.length; i++) {
					if ((conditionMask & (1 << i)) > 0) {
						count++;
						filterStr = filterStr + "," + Integer.toString(i);
					}
				}
				if (filterStr.length() > 1) {
					String cond = filterStr.substring(1);

					if (count == 1)
						conditionFilter = " and condition=" + cond;
					else
						conditionFilter = String.format(" and %s in (%s)", "condition", cond);
				}
			}
			else
				conditionFilter = "";
		}
	}

	/**
	 * zoomBy(0, 0) together with gestureState 0 returns the graph to its unzoomed state.
	 */
	final void resetGraph() {
		gestureState = 0;
		graph.zoomBy(0, 0);
	}
	
	@Override
	public void refreshPage() {
	}
	
	@Override
	public void showOption(int optionId) {
		// Option 16384 restarts at the current time and raises maxTime; option 16385 makes the
		// next onCreateView keep the tab, time and conditions once.
		if(optionId == 16384) {
			needsReset = true; 
			
			selectedTime = new Date().getTime();
			maxTime = selectedTime;
			updateDateLabel();
			updateDateFilter();
			reloadList(null);
			gestureState = 0;
		}
		else if(optionId == 16385) {
			needsReset = false;
		}		
	}
	
    /**
     * Created by field initializers, so they exist before onCreateView attaches them to views.
     */
    View.OnClickListener clickListener = new HistoryClickListener(this); 
    View.OnLongClickListener longClickListener = new HistoryLongClickListener(this); 
    View.OnTouchListener touchListener = new GestureTouchListener(this);
    
    /**
     * Set by a long press on the selected tab; cleared by a tab click or by onCreateView.
     */
    boolean hourlyMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fgmt_history_view, container, false);
		LinearLayout layout;
		
		this.pageId = 2;
		layout = (LinearLayout)view.findViewById(R.id.ll_history_sel_dmy);
		ImageUtils.setViewSize(layout, ViewGroup.LayoutParams.MATCH_PARENT, 146);
		RelativeLayout layout2 = (RelativeLayout)view.findViewById(R.id.rl_history_sel_lr);
		ImageUtils.setViewSize(layout2, ViewGroup.LayoutParams.MATCH_PARENT, 86);
		
		graph = (ResultGraph)view.findViewById(R.id.iv_history_graph);
		ImageUtils.setViewSize(graph, ViewGroup.LayoutParams.MATCH_PARENT, 680);
		graph.setOnTouchListener(touchListener);
		graph.initSize(UiConstants.screenWidth, (int)(UiConstants.density * 680f));
		
		layout = (LinearLayout)view.findViewById(R.id.ll_history_select_cond);
		ImageUtils.setViewSize(layout, ViewGroup.LayoutParams.MATCH_PARENT, 135);
		dateText = (TextView)view.findViewById(R.id.tv_history_sel_date);
		
		prevDateButton = (ImageButton)view.findViewById(R.id.ib_history_seldate_left);
		ImageUtils.setViewSize(prevDateButton, 46, 46);
		prevDateButton.setOnClickListener(clickListener);
		nextDateButton = (ImageButton)view.findViewById(R.id.ib_history_seldate_right);
		ImageUtils.setViewSize(nextDateButton, 46, 46);
		nextDateButton.setOnClickListener(clickListener);
		resultCountText = (TextView)view.findViewById(R.id.tv_history_result_count);
		
		for(int i = 0; i < UiConstants.historyConditionButtonIds.length; i++) {
			conditionButtons[i] = (ImageButton)view.findViewById(UiConstants.historyConditionButtonIds[i]);
			// Animal mode swaps each condition icon for its counterpart in
			// GuideResources.conditionFilterIconsAnimal.
			if (BabyProfile.isAnimalMode())
				conditionButtons[i].setBackgroundResource(GuideResources.conditionFilterIconsAnimal[i]);
			conditionButtons[i].setOnClickListener(clickListener);
			conditionButtons[i].setOnLongClickListener(longClickListener);
			conditionButtons[i].setSelected(true);
		}
		// The hidden indexes 2, 4, 5 and 6 are exactly the bits absent from partialMask.
		if (BabyProfile.isBabyMode()) {
			conditionButtons[2].setVisibility(View.GONE);
			conditionButtons[4].setVisibility(View.GONE);
			conditionButtons[5].setVisibility(View.GONE);
			conditionButtons[6].setVisibility(View.GONE);
			view.findViewById(R.id.v_history_cond_left_margin).setVisibility(View.VISIBLE);
			view.findViewById(R.id.v_history_cond_right_margin).setVisibility(View.VISIBLE);
		}
		
		for(int i = 0; i < UiConstants.historySelectIds.length; i++) {
			tabButtons[i] = (TextView)view.findViewById(UiConstants.historySelectIds[i]);
			tabButtons[i].setOnClickListener(clickListener);
			// Tab 0 gets no long-press listener, so only the month and year tabs can switch on
			// hourly mode.
			if (i >= 1)
				tabButtons[i].setOnLongClickListener(longClickListener);
		}
		
		// needsReset true starts on the day tab at the current time with all conditions on; false
		// keeps the previous state once and then reverts to true.
		if (needsReset)
			selectedTab = 0;
		if (selectedTab >= 0)
			tabButtons[selectedTab].setSelected(true);
		hourlyMode = false;
		
		dateText.setOnClickListener(clickListener);
		dateFormats[0] = new SimpleDateFormat("yyyy/MM/dd");
		dateFormats[1] = new SimpleDateFormat("yyyy/MM");
		dateFormats[2] = new SimpleDateFormat("yyyy");

		if (needsReset) {
			selectedTime = new Date().getTime();
			// Every condition is on.
			conditionMask = allMask;
			maxTime = selectedTime;
		}
		else
			needsReset = true;
		updateDateLabel();
		updateDateFilter();
		updateConditionFilter();
		
		// reloadList needs listView, graph and totalMeans, so it runs only after all three are
		// set.
		listView = (ListView)view.findViewById(R.id.lv_history_list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    	listView.setOnScrollListener(new ScrollStateListener(this));
		loadGraphRange();
		reloadList(null);

		gestureState = 0;
		return view;
	}
	
	private boolean ignoreNextClick;
	
	@Override
	public void onItemClick(AdapterView adapterView, View view,
			int position, long l) {
		// onItemLongClick returns false, so the same touch can also fire onItemClick; this flag
		// swallows that one click.
		if (ignoreNextClick) {
			ignoreNextClick = false;
			return;
		}
        listView.setEnabled(false);
        HistoryRecord.current = HistoryRecord.records.get(position);
        HistoryRecord.selectedIndex = position;
        Log.d("DevLog", "sel:"+position);
        // The chosen record is handed to the host through HistoryRecord.current and selectedIndex,
        // and the list stays disabled meanwhile.
        host.onValuesChanged(pageId, 9);
	}

	@Override
	public boolean onItemLongClick(AdapterView adapterView, View view,
			int position, long l) {
		Log.d("DevLog", "--Del pos:" + position);
		longPressPos = position;
		showDeleteButton(view);
		ignoreNextClick = true;
		return false;
	}
}
