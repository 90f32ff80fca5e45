/*
 * Binds GuideItem entries to list rows. Each row shows an optional title with a badge background,
 * an image whose view is sized from the decoded bitmap, and a description. Rows are inflated from
 * the layout resource given at construction and reused when the list passes one back.
 */
package com.fenvebex.skeepermozart.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.ui.GuideItem;
import com.fenvebex.skeepermozart.ui.GuideResources;
import com.fenvebex.skeepermozart.util.ImageUtils;

import java.util.ArrayList;

public class GuideAdapter extends ArrayAdapter<GuideItem> {

    /**
     * This is the same list given to the superclass; getView reads row data from it by position
     * rather than through getItem.
     */
    private ArrayList<GuideItem> items;

    private int layoutRes;
    private LayoutInflater inflater;
    private Context context;

    public GuideAdapter(Context context, int layoutRes, ArrayList<GuideItem> items){
        super(context, layoutRes, items);

        this.context = context ;
        this.layoutRes = layoutRes ;
        this.items = items ;

        // The inflater is fetched once here and reused for every row that has to be created.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        GuideItem guide = items.get(pos);

        // A recycled row still carries what the previous item put on it, so each field below is
        // set again on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, null);
        }

        if (guide != null) {
            TextView tv_title = (TextView) convertView.findViewById(R.id.tv_guide_title);
            ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_guide_image);
            TextView tv_desc = (TextView) convertView.findViewById(R.id.tv_guide_comment);

            // titleRes is the title's string resource. A negative value hides the title
            // row.
            if ( guide.titleRes >= 0 ) {
                tv_title.setText(guide.titleRes);
                // badgeIndex indexes badgeIcons; a negative one leaves the background as it is.
                if ( guide.badgeIndex >= 0 )
                    tv_title.setBackgroundResource(GuideResources.badgeIcons[guide.badgeIndex]);
                // The title gets a fixed design size of 633 by 92, while the image view is sized
                // from its bitmap instead.
                ImageUtils.setViewSize(tv_title, 633,92);
                tv_title.setVisibility(View.VISIBLE);
            } else {
                tv_title.setVisibility(View.GONE);
            }

            // The bitmap is decoded from resources on each bind, and the image view is sized to
            // its pixel width and height. imageRes must name a decodable image, or bmp is null and
            // the next line throws.
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), guide.imageRes);
            ImageUtils.setViewSizeScaled(iv_icon,bmp.getWidth(),bmp.getHeight());
            iv_icon.setImageBitmap(bmp);
            tv_desc.setText(guide.descRes);
        }

        return convertView;
    }
}
