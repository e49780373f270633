/*
 * Turns the "here we are" items into list rows built without layout files: a horizontal
 * LinearLayout with a title that fills the free width and a distance text at its right edge. Rows
 * are created only when the list has none to recycle, with the two text views kept in a ViewHolder
 * as the row's tag. Each call then sets the text, font, size and colour of both views for the item
 * at the given position.
 */
package com.jalvora.id_270760132013458521.modules.mrcap.hereweare;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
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
 * Rows of the "here we are" list, built in code: the place's title and, on the right, its
 * distance from the user when one has been calculated.
 */
public class MrCapHereWeAreArrayAdapter extends ArrayAdapter<MrCapHereWeAreItems> {

    private Context context;
    private JsonHelper.Content designHelper;

    /**
     * context builds the views; designHelper supplies the fonts and colours applied to each row.
     */
    public MrCapHereWeAreArrayAdapter(Context context, ArrayList<MrCapHereWeAreItems> listItems, JsonHelper.Content designHelper) {
        // The resource ids are never used because getView builds every row itself.
        super(context, -1, -1, listItems);
        this.context = context;
        this.designHelper = designHelper;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LinearLayout llRow = new LinearLayout(context);
            llRow.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            llRow.setOrientation(LinearLayout.HORIZONTAL);
            // 15 dp in pixels, used both as the row padding and as the gap in front of the
            // distance.
            int padding = Units.dpToPx(context, 15);
            llRow.setPadding(padding, padding, padding, padding);

            CustomTextView textViewTitle = new CustomTextView(context);
            // Width 0 with weight 1 gives the title all the width the distance text leaves, so a
            // long title wraps instead of pushing the distance off the row.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            titleParams.gravity = Gravity.CENTER_VERTICAL;
            textViewTitle.setLayoutParams(titleParams);
            llRow.addView(textViewTitle);

            CustomTextView textViewDistance = new CustomTextView(context);
            LinearLayout.LayoutParams distanceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            distanceParams.gravity = Gravity.CENTER_VERTICAL;
            // The left margin keeps the distance apart from the end of a long title.
            distanceParams.setMargins(padding, 0, 0, 0);
            textViewDistance.setLayoutParams(distanceParams);
            llRow.addView(textViewDistance);

            viewHolder = new ViewHolder();
            viewHolder.textViewTitle = textViewTitle;
            viewHolder.textViewDistance = textViewDistance;
            // The holder lets a recycled row be rebound without searching its children.
            llRow.setTag(viewHolder);
            convertView = llRow;
        } else {
            // A view passed back by the list is one this method returned, so its tag is the holder
            // set above.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MrCapHereWeAreItems item = getItem(position);

        viewHolder.textViewTitle.setText(item.getTitle());
        // Font, size and colour are set on every bind, not only at creation, so a recycled row
        // always carries the design's values.
        viewHolder.textViewTitle.setFontStyle(designHelper.getFonts().getText().getName());
        viewHolder.textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getText().getSize());
        viewHolder.textViewTitle.setTextColor(Color.parseColor(designHelper.getColors().getText()));

        // A null distance, as before any location fix, becomes "", clearing a distance that a
        // recycled row showed for another place.
        viewHolder.textViewDistance.setText(item.getDistance() != null ? item.getDistance() : "");
        viewHolder.textViewDistance.setFontStyle(designHelper.getFonts().getDetail().getName());
        viewHolder.textViewDistance.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getDetail().getSize());
        viewHolder.textViewDistance.setTextColor(Color.parseColor(designHelper.getColors().getDetail()));

        return convertView;
    }

    static class ViewHolder {
        CustomTextView textViewTitle;
        CustomTextView textViewDistance;
    }
}
