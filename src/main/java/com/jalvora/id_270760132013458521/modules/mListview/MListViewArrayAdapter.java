/*
 * Builds each list row in code, with a circular icon loaded through ASBmpHandler on the left and a
 * title and description stacked on the right. Sizes, fonts and colors are read once from the
 * design helper in the constructor and reused for every row. Rows are recycled: a new row stores
 * its three views in a ViewHolder tag, and a recycled row is refilled from that tag, so each call
 * to getView sets every per-item value again, including icon visibility. The constructor sorts the
 * given list in place by the first letter of the title, so positions refer to the sorted order.
 */
package com.jalvora.id_270760132013458521.modules.mListview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvora.id_270760132013458521.application.util.APSImageView;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_270760132013458521.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_270760132013458521.font.CustomTextView;

import java.util.ArrayList;
import java.util.Collections;

public class MListViewArrayAdapter extends ArrayAdapter<MlistItems> {
    private Context context;
    private ArrayList<MlistItems> mlistItems;
    private int paddingDP = 12;
    /**
     * These hex defaults are replaced in the constructor by design colors, and each color must be
     * a string Color.parseColor accepts, or row creation throws.
     */
    private String titleColor = "#000000";
    private String subtitleColor = "#666666";
    private String bgColor = "#FFFFFF";
    private int subTitleSize;
    private int detailSize;
    private JsonHelper.DesignHelper designHelper;
    /**
     * Kept in dp. The row layout converts it with Units.dpToPx, while the image loader receives
     * the unconverted value.
     */
    private int imageViewSize;
    private String titleFontResource;
    private String detailFontResource;
    private String appID;

    /**
     * Holds a row's views so that recycled rows need no child lookups.
     */
    static class ViewHolder {
        CustomTextView textViewName;
        CustomTextView textViewDescription;
        APSImageView imageViewIcon;
    }

    public MListViewArrayAdapter(Context context, ArrayList<MlistItems> mlistItems, String appID, JsonHelper.DesignHelper designHelper) {
        // -1 is passed for both the layout and the text view resource, which works only because
        // getView is overridden and never calls the base version.
        super(context, -1, -1, mlistItems);
        this.designHelper = designHelper;
        this.context = context;
        this.appID = appID;
        this.mlistItems = mlistItems;
        // Sorting here also reorders the caller's list, because the adapter keeps that same list.
        Collections.sort(mlistItems);
        subTitleSize = designHelper.getContent().getFonts().getSubtitle().getSize();
        detailSize = designHelper.getContent().getFonts().getDetail().getSize();
        // Icon side is the text size plus the subtitle size plus 5. For example, 16 + 14 + 5 = 35,
        // before Units.dpToPx is applied.
        imageViewSize = designHelper.getContent().getFonts().getText().getSize() + designHelper.getContent().getFonts().getSubtitle().getSize() + 5;
        // paddingDP starts at 12 and goes through Units.dpToPx once here. The result is used for
        // the row padding and for the gap to the left of the text.
        paddingDP = Units.dpToPx(context, paddingDP);
        // The title uses the subtitle font and color, the description uses the detail font and
        // color, and the row background is the foreground color.
        titleFontResource = designHelper.getContent().getFonts().getSubtitle().getName();
        detailFontResource = designHelper.getContent().getFonts().getDetail().getName();
        titleColor = designHelper.getContent().getColors().getSubtitle();
        subtitleColor = designHelper.getContent().getColors().getDetail();
        bgColor = designHelper.getContent().getColors().getForeground();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder viewHolder;
        // A null convertView means there is no row to recycle, so the full view tree is built and
        // its parts are saved in a ViewHolder tag.
        if (rowView == null) {
            LinearLayout listLayout = new LinearLayout(context);
            AbsListView.LayoutParams paramsListLayout = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            listLayout.setLayoutParams(paramsListLayout);
            listLayout.setOrientation(LinearLayout.HORIZONTAL);
            listLayout.setPadding(paddingDP, paddingDP, paddingDP, paddingDP);
            listLayout.setBackgroundColor(Color.parseColor(bgColor));

            APSImageView imageViewIcon = new APSImageView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Units.dpToPx(context, imageViewSize), Units.dpToPx(context, imageViewSize));
            imageViewIcon.setLayoutParams(layoutParams);
            imageViewIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            listLayout.addView(imageViewIcon);

            LinearLayout llTextViews = new LinearLayout(context);
            llTextViews.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParamsTview = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A left margin equal to the row padding separates the text from the icon; when the
            // icon is GONE, the text still keeps this gap.
            layoutParamsTview.setMargins(paddingDP, 0, 0, 0);
            layoutParamsTview.gravity = Gravity.CENTER_VERTICAL;
            llTextViews.setGravity(Gravity.CENTER_VERTICAL);
            CustomTextView textViewName = new CustomTextView(context);
            CustomTextView textViewDescription = new CustomTextView(context);
            llTextViews.setLayoutParams(layoutParamsTview);
            llTextViews.addView(textViewName);
            llTextViews.addView(textViewDescription);
            // Sizes are applied as dp, so font sizes from the design scale with screen density
            // like the other dimensions.
            textViewName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, subTitleSize);
            textViewName.setTextColor(Color.parseColor(titleColor));
            textViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, detailSize);
            textViewDescription.setTextColor(Color.parseColor(subtitleColor));
            textViewName.setFontStyle(titleFontResource);
            textViewDescription.setFontStyle(detailFontResource);
            listLayout.addView(llTextViews);

            rowView = listLayout;
            viewHolder = new ViewHolder();
            viewHolder.textViewDescription = textViewDescription;
            viewHolder.textViewName = textViewName;
            viewHolder.imageViewIcon = imageViewIcon;
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        // The URL is read from mlistItems while the text below uses getItem; both index the same
        // sorted list.
        String imageUrl = mlistItems.get(position).getImageURL();
        if (!imageUrl.isEmpty()) {
            // a recycled row may have had its icon hidden
            viewHolder.imageViewIcon.setVisibility(View.VISIBLE);
            new ASBmpHandler.Builder(context, appID)
                    .withUrl(imageUrl)
                    .withDimensions(imageViewSize)
                    .setImageScaling(ASBMP.FILL_WIDTH_HEIGHT)
                    .intoImageView(viewHolder.imageViewIcon)
                    .circle(true)
                    .build();
        } else {
            viewHolder.imageViewIcon.setVisibility(View.GONE);
        }
        viewHolder.textViewName.setText(getItem(position).getTitle());
        viewHolder.textViewDescription.setText(getItem(position).getSubtitle());

        return rowView;
    }

}
