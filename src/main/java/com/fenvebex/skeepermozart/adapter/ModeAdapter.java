/*
 * Lists baby profiles, each row with a picture, a name and a mode icon drawn at the right end of a
 * text view. Two public positions set by the caller steer each row. The row at deletePosition
 * shows a delete label and icon; the row at currentPosition shows the selected icon with dark gray
 * name text; the rest show the plain icon with white text. The fields are read at bind time, so a
 * change shows only once rows are bound again.
 */
package com.fenvebex.skeepermozart.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.database.ProfileDao;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.ui.GuideResources;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.ImageUtils;

import java.util.ArrayList;

public class ModeAdapter extends ArrayAdapter<BabyProfile> {

    private ArrayList<BabyProfile> items;
    private int layoutRes;
    private LayoutInflater inflater;
    private Context context;
    /**
     * This is the row index drawn as selected, compared with pos in getView.
     */
    public int currentPosition;
    /**
     * This is the row index drawn in delete style, and it wins over currentPosition when both name
     * the same row. Both fields start at 0, so row 0 is drawn in delete style until a caller sets
     * deletePosition.
     */
    public int deletePosition;

    public ModeAdapter(Context context, int layoutRes, ArrayList<BabyProfile> items){
        super(context, layoutRes, items);

        this.context = context ;
        this.layoutRes = layoutRes ;
        this.items = items ;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        BabyProfile profile = items.get(pos);

        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, null);
        }

        if (profile != null) {
            ImageView iv_picture = (ImageView) convertView.findViewById(R.id.iv_picture_in_list);
            TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name_in_list);
            TextView tv_mode = (TextView) convertView.findViewById(R.id.tv_mode_in_list);
            Drawable icon;

            ImageUtils.setViewSize(iv_picture, 175,175);
            ImageUtils.setViewSizeScaled(tv_name,505,235);
            ImageUtils.setViewSize(tv_mode, 410, 146);

            // The picture is looked up by profileId on every bind. When none is stored, the white
            // placeholder is set, so a recycled row never keeps another profile's picture.
            Bitmap bmp = ProfileDao.getProfilePicture(profile.profileId);
            if ( bmp != null) {
                iv_picture.setImageBitmap(bmp);
            } else
                iv_picture.setImageResource(R.drawable.icon_picture_white);
            tv_name.setText(profile.name);

            int text_color ;

            if ( pos != deletePosition ) {
                // The label is cleared here so a recycled row drops a "delete" left by an earlier
                // bind.
                tv_mode.setText("");
                if ( pos == currentPosition ) {
                    // profile.type indexes both modeIconsSelected and modeIcons and must be in
                    // range for each.
                    icon = context.getResources().getDrawable(GuideResources.modeIconsSelected[profile.type]);
                    text_color = AppSettings.COLOR_DARK_GRAY;
                } else {
                    icon = context.getResources().getDrawable(GuideResources.modeIcons[profile.type]);
                    text_color = Color.WHITE;
                }
            } else {
                tv_mode.setText("delete");
                icon = context.getResources().getDrawable(R.drawable.icon_del);
                text_color = Color.WHITE;
            }
            // The bounds span from -146*scaleY to 0, so the icon is drawn leftward of its slot,
            // inside the 410-unit text view.
            icon.setBounds(-1 * (int)(UiConstants.scaleY*146), 0, 0, (int)(UiConstants.scaleY*146));
            // setCompoundDrawables draws the icon with the bounds set just above, not its
            // intrinsic size, so the setBounds call is required.
            tv_mode.setCompoundDrawables(null, null, icon, null);
            tv_name.setTextColor(text_color);
        }

        return convertView;
    }
}
