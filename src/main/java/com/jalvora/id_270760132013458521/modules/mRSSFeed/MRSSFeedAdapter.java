/*
 * Turns a list of feed items into list rows built without layout files: each row is a vertical
 * LinearLayout with the item's title and, below it, its date, both as CustomTextViews. A row is
 * built and styled from the design only when the list offers no view to recycle. Its two text
 * views are kept in a ViewHolder set as the row's tag. Every later call for that row only rebinds
 * the text and the date's visibility for the item at the given position.
 */
package com.jalvora.id_270760132013458521.modules.mRSSFeed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.font.CustomTextView;

import java.util.ArrayList;

/**
 * Builds each row in code as the item's title over its date, with fonts and colours from the
 * design. The items keep the order of the feed.
 */
public class MRSSFeedAdapter extends ArrayAdapter<MRSSFeedItem> {
    private Context context;
    private JsonHelper.Content designHelper;
    private int paddingDP;

    static class ViewHolder {
        CustomTextView textViewTitle;
        CustomTextView textViewDate;
    }

    public MRSSFeedAdapter(Context context, ArrayList<MRSSFeedItem> items, JsonHelper.Content designHelper) {
        // The resource ids are never inflated because getView builds the rows.
        super(context, -1, -1, items);
        this.context = context;
        this.designHelper = designHelper;
        // Holds 12 dp converted to pixels once, used as the padding on all four sides of every
        // row.
        paddingDP = Units.dpToPx(context, 12);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(paddingDP, paddingDP, paddingDP, paddingDP);
            // Background, fonts and colours are set only here, when a row is created; reused rows
            // keep them because every row shares one design.
            row.setBackgroundColor(Color.parseColor(designHelper.getColors().getForeground()));

            CustomTextView textViewTitle = new CustomTextView(context);
            textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getSubtitle().getSize());
            textViewTitle.setTextColor(Color.parseColor(designHelper.getColors().getSubtitle()));
            textViewTitle.setFontStyle(designHelper.getFonts().getSubtitle().getName());
            row.addView(textViewTitle);

            CustomTextView textViewDate = new CustomTextView(context);
            textViewDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getDetail().getSize());
            textViewDate.setTextColor(Color.parseColor(designHelper.getColors().getDetail()));
            textViewDate.setFontStyle(designHelper.getFonts().getDetail().getName());
            row.addView(textViewDate);

            viewHolder = new ViewHolder();
            viewHolder.textViewTitle = textViewTitle;
            viewHolder.textViewDate = textViewDate;
            // The holder on the tag lets a recycled row be rebound without searching its children.
            row.setTag(viewHolder);
            convertView = row;
        } else {
            // A view passed back by the list is one this method returned, so its tag is the holder
            // set at creation.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MRSSFeedItem item = getItem(position);
        viewHolder.textViewTitle.setText(item.getTitle());
        // getDate must not be null, because the next line calls isEmpty on it.
        viewHolder.textViewDate.setText(item.getDate());
        // An item without a date shows no empty second line.
        viewHolder.textViewDate.setVisibility(item.getDate().isEmpty() ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
