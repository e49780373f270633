/*
 * Renders each topic as a card row in a list: a cropped background picture, a foreground-coloured
 * box along the bottom holding the title, and a row inside that box with the author and creation
 * date, each paired with an icon glyph. The constructor fixes one card size for all rows from the
 * screen width. getView builds the view tree from that size only when the list offers no recycled
 * row, and keeps the child references in a ViewHolder stored as the row's tag. Every call then
 * rebinds the item's image, title, author and date. Visibility is reset on each path because a
 * recycled row still carries the previous item's state.
 */
package com.jalvora.id_270760132013458521.modules.mTopics;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.APSImageView;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.application.util.ViewId;
import com.jalvora.id_270760132013458521.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_270760132013458521.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_270760132013458521.font.CustomTextView;
import com.jalvora.id_270760132013458521.font.FontAwesomeTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MTopicsListAdapter extends ArrayAdapter<MTopicContent> {


    private Context context;
    private JsonHelper.Content designHelper;
    /**
     * The same list is handed to the superclass, so getItem in getView reads from it.
     */
    private ArrayList<MTopicContent> mListItems;
    private String appID;
    /**
     * Card size in pixels, computed once in the constructor and shared by every row.
     */
    private int listItemHeight;
    private int listItemWidth;
    private int textBoxHeight;


    public MTopicsListAdapter(Context context, ArrayList<MTopicContent> mListItems, String appId, JsonHelper.Content designHelper) {
        // getView below builds every row in code, so the -1 layout and text-view ids are never
        // inflated by it.
        super(context, -1, -1, mListItems);
        this.context = context;
        this.mListItems = mListItems;
        this.designHelper = designHelper;
        this.appID = appId;
        // Cards are as wide as the screen when its converted width is below 700, and otherwise
        // capped at dpToPx(700).
        boolean isScreenSmall = Units.actualWidthToDP(context, Units.getScreenSize(context).getX()) < 700;
        this.listItemWidth = isScreenSmall ? Units.getScreenSize(context).getX() : Units.dpToPx(context, 700);
        // Height is 90% of the width and the title box a third of the height: a 1080 px card is
        // 972 px tall with a 324 px box, by integer division.
        this.listItemHeight = (int) Math.round(listItemWidth * 0.9);
        this.textBoxHeight = listItemHeight / 3;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Either built fresh below or taken from a recycled row's tag.
        ViewHolder viewHolder;

        // reuse views
        if (convertView == null) {

            // build a new view and setup the view holder for future use
            FrameLayout flHolder = new FrameLayout(context);
            // The outer frame fills the list width so the fixed-width card inside it can be
            // centred horizontally.
            flHolder.setLayoutParams( new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            FrameLayout flBase  = new FrameLayout(context);
            FrameLayout.LayoutParams llBaseParams = new FrameLayout.LayoutParams(listItemWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
            llBaseParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            flBase.setLayoutParams(llBaseParams);

            flHolder.addView(flBase);

            //Background
            APSImageView imageViewBackground = new APSImageView(context);
            // Same size as the card; CENTER_CROP fills it without distortion by cropping whatever
            // overflows.
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(listItemWidth, listItemHeight);
            imageParams.gravity = Gravity.CENTER;
            imageViewBackground.setLayoutParams(imageParams);
            imageViewBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
            flBase.addView(imageViewBackground);

            //Triangle ImageView
            APSImageView imageViewTriangle = new APSImageView(context);
            int triangleSize = Units.dpToPx(context, 50);
            // The triangle's box is twice as wide as it is tall, 100dp by 50dp.
            FrameLayout.LayoutParams triangleParams = new FrameLayout.LayoutParams(triangleSize + triangleSize, triangleSize);
            triangleParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            // The left margin is 40 raw pixels, not dp. A bottom margin equal to textBoxHeight
            // sets the triangle directly on the top edge of the info box.
            triangleParams.setMargins(40, 0, 0, textBoxHeight);
            imageViewTriangle.setLayoutParams(triangleParams);
            LayerDrawable drawableTriangleLayers;
            // The getDrawable overload that takes a Theme exists only from Lollipop, so older
            // devices use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableTriangleLayers = (LayerDrawable) context.getResources().getDrawable(R.drawable.triangle, null);
            } else {
                drawableTriangleLayers = (LayerDrawable) context.getResources().getDrawable(R.drawable.triangle);
            }
            // These casts require the triangle resource to be a layer list whose first layer is a
            // rotate wrapping a shape; any other structure throws ClassCastException. Filling it
            // with the foreground colour matches the info box below it.
            GradientDrawable drawableTriangle = (GradientDrawable) ((RotateDrawable) drawableTriangleLayers.getDrawable(0)).getDrawable();
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, here
            // and at every other parseColor in this adapter.
            drawableTriangle.setColor(Color.parseColor(designHelper.getColors().getForeground()));
            imageViewTriangle.setImageDrawable(drawableTriangleLayers);
            flBase.addView(imageViewTriangle);

            //Mainparent Title + AuthorDate
            FrameLayout llInfoContainer = new FrameLayout(context);
            // Full card width and textBoxHeight tall, anchored to the card's bottom so it overlaps
            // the lower part of the background.
            FrameLayout.LayoutParams llInfoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, this.textBoxHeight);
            //Paddings
            int infPad = Units.dpToPx(context, 6);
            llInfoContainer.setPadding(infPad, infPad, infPad, infPad);
            llInfoParams.gravity = Gravity.BOTTOM;
            llInfoContainer.setLayoutParams(llInfoParams);
            flBase.addView(llInfoContainer);

            //TEXT FIELD

            CustomTextView textViewTitle = new CustomTextView(context);
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textViewTitle.setLayoutParams(textParams);
            textViewTitle.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            // The 20dp top padding leaves space above the title inside the box.
            textViewTitle.setPadding(0, Units.dpToPx(context, 20), 0, 0);

            llInfoContainer.addView(textViewTitle);

            //Add background color to infoContainer
            llInfoContainer.setBackgroundColor(Color.parseColor(designHelper.getColors().getForeground()));

            //RowContainer for author & date
            RelativeLayout llBottomRowContainer = new RelativeLayout(context);
            FrameLayout.LayoutParams llBottomRowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Stacked in the same frame as the title, anchored to the box's bottom edge.
            llBottomRowParams.gravity = Gravity.BOTTOM;
            llBottomRowContainer.setLayoutParams(llBottomRowParams);
            llBottomRowContainer.setGravity(Gravity.BOTTOM);
            llInfoContainer.addView(llBottomRowContainer);

            //LEFT ALIGN TEXT + ICON (AUTHOR)
            FontAwesomeTextView faIconAuthour = new FontAwesomeTextView(context);
            RelativeLayout.LayoutParams llParamsTextViewIconAuthor = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // This one value is used as the pixel margin and padding for all four views in the
            // bottom row.
            int marginTextViews = Units.actualWidthToDP(context, 22);
            llParamsTextViewIconAuthor.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            llParamsTextViewIconAuthor.addRule(RelativeLayout.CENTER_VERTICAL);
            llParamsTextViewIconAuthor.setMargins(marginTextViews, 0, 0, 0);
            faIconAuthour.setLayoutParams(llParamsTextViewIconAuthor);
            faIconAuthour.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getSubtitle().getSize());
            faIconAuthour.setText(context.getString(R.string.icon_user));
            faIconAuthour.setGravity(Gravity.CENTER_VERTICAL);
            faIconAuthour.setPadding(0, 0, marginTextViews, 0);
            // The id must be set before the author text's RIGHT_OF rule reads it; without an id
            // the rule has no anchor.
            faIconAuthour.setId(ViewId.generateViewId());

            //AUTHOR TEXTVIEW
            CustomTextView textViewAuthor = new CustomTextView(context);
            RelativeLayout.LayoutParams llParamsTextViewAuthor = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            llParamsTextViewAuthor.addRule(RelativeLayout.RIGHT_OF, faIconAuthour.getId());
            llParamsTextViewAuthor.addRule(RelativeLayout.CENTER_VERTICAL);
            textViewAuthor.setLayoutParams(llParamsTextViewAuthor);
            textViewAuthor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getSubtitle().getSize());
            textViewAuthor.setPadding(marginTextViews, 0, 0, 0);
            textViewAuthor.setGravity(Gravity.CENTER_VERTICAL);

            //RIGHT ALIGN TEXT + ICON (DATE)
            RelativeLayout.LayoutParams llParamsTextViewIconRight = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            llParamsTextViewIconRight.setMargins(0, 0, marginTextViews, 0);
            // The date icon is pinned to the right edge, and the date text is placed LEFT_OF it,
            // so the icon sits at the far right with the date before it.
            llParamsTextViewIconRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            llParamsTextViewIconRight.addRule(RelativeLayout.CENTER_VERTICAL);
            FontAwesomeTextView faIconDate = new FontAwesomeTextView(context);
            faIconDate.setLayoutParams(llParamsTextViewIconRight);
            faIconDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getSubtitle().getSize());
            faIconDate.setText(context.getString(R.string.icon_time));
            faIconDate.setGravity(Gravity.CENTER_VERTICAL);
            // Assigned before the date text's LEFT_OF rule reads it, for the same reason as the
            // author icon.
            faIconDate.setId(ViewId.generateViewId());
            faIconDate.setPadding(marginTextViews, 0, 0, 0);

            //ALIGN RIGHT (DATE)
            CustomTextView textViewDate = new CustomTextView(context);
            RelativeLayout.LayoutParams llParamsTextViewRight = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            llParamsTextViewRight.addRule(RelativeLayout.LEFT_OF, faIconDate.getId());
            llParamsTextViewRight.addRule(RelativeLayout.CENTER_VERTICAL);
            llParamsTextViewRight.setMargins(0, 0, marginTextViews, 0);
            textViewDate.setLayoutParams(llParamsTextViewRight);
            textViewDate.setPadding(0, 0, marginTextViews, 0);
            textViewDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getSubtitle().getSize());
            textViewDate.setGravity(Gravity.CENTER_VERTICAL);


            llBottomRowContainer.addView(faIconAuthour);
            llBottomRowContainer.addView(textViewAuthor);
            llBottomRowContainer.addView(textViewDate);
            llBottomRowContainer.addView(faIconDate);

            // Create a new ViewHolder and store references to the elements
            viewHolder = new ViewHolder();
            viewHolder.imageViewBackground = imageViewBackground;
            viewHolder.imageViewTriangle = imageViewTriangle;
            viewHolder.textViewTitle = textViewTitle;
            viewHolder.faIconAuthor = faIconAuthour;
            viewHolder.textViewAuthor = textViewAuthor;
            viewHolder.textViewDate = textViewDate;
            viewHolder.faIconTime = faIconDate;
            convertView = flHolder;
            // The tag carries the holder so a recycled row can be rebound without searching its
            // children.
            convertView.setTag(viewHolder);

        } else {
            // View was reused, now get the ViewHolder back
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Get the data for the current view
        MTopicContent data = getItem(position);

        //Set the data for the current view

        //Title
        String title = data.getTitle();

        //Image
        viewHolder.imageViewBackground.setVisibility(View.INVISIBLE);
        // getImage must not return null, since isEmpty is called on it directly.
        String imageUrl = data.getImage();
        if (!imageUrl.isEmpty()) {
            // Set VISIBLE explicitly because a recycled row from an imageless item has the
            // triangle GONE. The background stays INVISIBLE here, keeping its space, and is handed
            // to the loader below.
            viewHolder.imageViewTriangle.setVisibility(View.VISIBLE);
            new ASBmpHandler.Builder(context, appID)
                    .withUrl(imageUrl)
                    .setImageScaling(ASBMP.FILL_WIDTH_HEIGHT)
                    .withDimensions(Units.actualWidthToDP(context, listItemWidth), Units.actualWidthToDP(context, listItemHeight))
                    .intoImageView(viewHolder.imageViewBackground)
                    .build();
        } else {
            // GONE frees the space, so a card without an image wraps only the info box; the card's
            // height is WRAP_CONTENT.
            viewHolder.imageViewBackground.setVisibility(View.GONE);
            viewHolder.imageViewTriangle.setVisibility(View.GONE);
        }


        //Set the data for title
        viewHolder.textViewTitle.setText(title);
        viewHolder.textViewTitle.setTextColor(Color.parseColor(designHelper.getColors().getTitle()));
        viewHolder.textViewTitle.setFontStyle(designHelper.getFonts().getTitle().getName());
        // The one-argument setTextSize uses scaled pixels and replaces the 24dp size set when the
        // row was built.
        viewHolder.textViewTitle.setTextSize(designHelper.getFonts().getTitle().getSize());


        //Set the data for date & author
        int detailColor = Color.parseColor(designHelper.getColors().getDetail());
        viewHolder.faIconAuthor.setTextColor(detailColor);
        viewHolder.faIconTime.setTextColor(detailColor);
        viewHolder.textViewAuthor.setTextColor(detailColor);
        viewHolder.textViewDate.setTextColor(detailColor);

        // A null or empty author hides the icon with INVISIBLE, which keeps its space in the row.
        // The text is also cleared so a recycled row never shows the previous author.
        if (data.getAuthor() != null && !data.getAuthor().isEmpty()) {
            viewHolder.faIconAuthor.setVisibility(View.VISIBLE);
            viewHolder.textViewAuthor.setText(data.getAuthor());
        } else {
            viewHolder.faIconAuthor.setVisibility(View.INVISIBLE);
            viewHolder.textViewAuthor.setText("");
        }

        Date dateTime = data.getCreatedAt();
        // A new formatter on each bind, using the default locale for the month name; the pattern
        // gives a two-digit day, an abbreviated month and a four-digit year. getCreatedAt must not
        // be null, or format throws NullPointerException.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        simpleDateFormat.applyPattern("dd MMM yyyy");
        viewHolder.textViewDate.setText(simpleDateFormat.format(dateTime));

        return convertView;
    }

    // Meta class to contain references to the elements
    static class ViewHolder {
        private APSImageView imageViewBackground;
        private APSImageView imageViewTriangle;
        private CustomTextView textViewTitle;
        private FontAwesomeTextView faIconAuthor;
        private CustomTextView textViewAuthor;
        private CustomTextView textViewDate;
        private FontAwesomeTextView faIconTime;
    }

}
