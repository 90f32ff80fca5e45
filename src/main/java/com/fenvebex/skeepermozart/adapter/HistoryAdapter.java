/*
 * Fills each history row with a record's date and time, a condition icon, and its bpm and
 * regularity numbers. Text sizes and view sizes are set on every bind from design values scaled
 * through UiConstants and ImageUtils. The icon set and the date format depend on global switches
 * in BabyProfile and AppSettings, read at bind time, so a change to them shows once rows are bound
 * again.
 */
package com.fenvebex.skeepermozart.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.model.HistoryRecord;
import com.fenvebex.skeepermozart.ui.GuideResources;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.ImageUtils;

import java.util.ArrayList;

public class HistoryAdapter extends ArrayAdapter<HistoryRecord> {

    private ArrayList<HistoryRecord> items;

    private int layoutRes;
    private LayoutInflater inflater;
    private Context context;

    public HistoryAdapter(Context context, int layoutRes, ArrayList<HistoryRecord> items){
        super(context, layoutRes, items);

        this.context = context ;
        this.layoutRes = layoutRes ;
        this.items = items ;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        // The record is read straight from the list by position. A null entry leaves the row as
        // inflated or as last filled.
        HistoryRecord hist = items.get(pos);

        // New rows are inflated without a parent, and recycled ones are filled again in full
        // below.
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, null);
        }

        if (hist != null) {
            TextView tv_date = (TextView) convertView.findViewById(R.id.tv_his_date_in_list);
            ImageView iv_condition = (ImageView) convertView.findViewById(R.id.iv_his_condition_in_list);
            TextView tv_bpm = (TextView) convertView.findViewById(R.id.tv_his_bpm_in_list);
            TextView tv_regularity = (TextView) convertView.findViewById(R.id.tv_his_regularity_in_list);

            // Sizes are in design pixels scaled by UiConstants.scaleY, e.g. 54 * 0.667 gives 36 px.
            tv_date.setTextSize(TypedValue.COMPLEX_UNIT_PX,54*UiConstants.scaleY);
            tv_bpm.setTextSize(TypedValue.COMPLEX_UNIT_PX,84*UiConstants.scaleY);
            tv_regularity.setTextSize(TypedValue.COMPLEX_UNIT_PX,84*UiConstants.scaleY);

            // The date cell is 200 high, the same height as the bpm and regularity block and its
            // text container, so the parts of a row line up.
            ImageUtils.setViewSizeScaled(tv_date,480,200);
            ImageUtils.setViewSize(iv_condition,136,146);
            ImageUtils.setViewSize((LinearLayout)convertView.findViewById(R.id.ll_his_bpm_regularity),169,200);
            ImageUtils.setViewSize(convertView.findViewById(R.id.rl_his_bpm_regularity_text),-1,200);

            // Only the first five characters of time are shown, so time must be at least five
            // long. The duration is added only when beat markers are shown and duration is positive.
            if ( AppSettings.showHbind == false || hist.duration <= 0 ) {
                tv_date.setText(hist.date+" "+hist.time.substring(0,5));
            } else {
                // For a duration of 125 seconds this adds "#2:05" on a second line: 125/60 gives 2
                // and 125%60 gives 5, padded to two digits.
                tv_date.setText(String.format("%s %s\n#%d:%02d",hist.date, hist.time.substring(0,5),hist.duration/60, hist.duration%60));
            }

            // condition is an index into the icon arrays and must be in range for both. The
            // array used depends on BabyProfile.isAnimalMode().
            if ( BabyProfile.isAnimalMode() ) {
                iv_condition.setImageResource(GuideResources.conditionIconsAnimal[hist.condition]);
            } else {
                iv_condition.setImageResource(GuideResources.conditionIconsList[hist.condition]);
            }
            // The numbers are turned into strings first, because setText given a bare int would
            // treat it as a string resource id.
            tv_bpm.setText(Integer.toString(hist.bpm));
            tv_regularity.setText(Integer.toString(hist.regularity));
        }

        return convertView;
    }
}
