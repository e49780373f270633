/*
 * Builds each row of the list in code as a framed card: a background image loaded by ASBmpHandler,
 * a vertically flipped "Mr Cap Says" bubble at the top right, a title bubble, and a bottom strip
 * that fades from the background colour and holds author and date. The constructor works out the
 * card's pixel size once from the screen width, and every row uses it. getView builds the view
 * tree only when the list offers no recycled row and keeps the views that change per item in a
 * ViewHolder stored as the row's tag. On every call it then binds the item at that position and
 * reapplies the border, colours and font sizes from designHelper.
 */
package com.jalvora.id_270760132013458521.modules.mrcap.says;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class MCapSaysListAdapter extends ArrayAdapter<MMrCapSaysListItems> {

    /**
     * Kept for creating views, reading resources and converting units in every factory method
     * below.
     */
    private Context context;
    /**
     * The same list passed to the superclass, so getCount and getItem in ArrayAdapter read the
     * items bound here; the fragment also reads it to rebuild an adapter.
     */
    ArrayList<MMrCapSaysListItems> mListItems;
    private String appID;
    /**
     * Source of every colour and font used by the rows; colours are strings given to
     * Color.parseColor.
     */
    private JsonHelper.Content designHelper;
    /**
     * Card width in pixels, computed once in the constructor and shared by the card, the
     * background image and the image request.
     */
    private int listItemWidth;
    /**
     * Card height in pixels, always 90 percent of listItemWidth.
     */
    private int listItemHeight;

	public MCapSaysListAdapter(Context context, ArrayList<MMrCapSaysListItems> listItems, String appID, JsonHelper.Content designHelper) {
        // The -1 resource ids are never inflated because getView is overridden and builds every
        // row in code.
        super(context, -1, -1, listItems);
        this.context=context;
        this.mListItems=listItems;
        this.appID = appID;
        this.designHelper = designHelper;
        // The screen width in pixels is converted to dp for the comparison; for example 1080 px at
        // density 3 is 360 dp, so the small-screen branch is taken.
        boolean isScreenSmall = Units.actualWidthToDP(context, Units.getScreenSize(context).getX())<700;
        // If the screen width is smaller than 700 dp, the item fills nearly the whole screen width,
        // otherwise it gets a fixed width.
        listItemWidth = isScreenSmall ? Units.getScreenSize(context).getX() - 20 : Units.dpToPx(context, 700);
        // Worked through: a 1080 px screen gives a width of 1060 and a height of round(954.0) =
        // 954 px.
        listItemHeight = (int) Math.round(listItemWidth * 0.9);
    }

    /**
     * Returns a row view for the item at position, building a new tree only when convertView is
     * null and otherwise reusing the one passed back by the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means the list has no recycled row to offer, so the whole tree is
        // built and its changing views are saved in a new ViewHolder.
        if (convertView == null) {
            // Set all the custom parents and views with LayoutParams set.
            FrameLayout flHolder = getFrameLayoutHolder();

                RelativeLayout rlBase = new RelativeLayout(context);
                // The card gets the fixed size from the constructor and is centred horizontally
                // inside the full-width holder.
                FrameLayout.LayoutParams rlBaseParams = new FrameLayout.LayoutParams(listItemWidth, listItemHeight);
                rlBaseParams.gravity = Gravity.CENTER_HORIZONTAL;
                rlBase.setLayoutParams(rlBaseParams);
                rlBase.setGravity(Gravity.CENTER_HORIZONTAL);
                // Side margin is 1/17 of the screen width, for example 63 px on a 1080 px screen;
                // vertical margin is a fixed 5 dp.
                int margin = getMargin();
                int marginY = Units.dpToPx(context, 5);
                // The params object was already given to rlBase, so the margins set here still
                // apply when the card is laid out.
                rlBaseParams.setMargins(margin, marginY, margin, marginY);
                flHolder.addView(rlBase);
                    APSImageView imageViewBackground = getImageViewBackground();
                    // Added first so every later child is drawn over the background image.
                    rlBase.addView(imageViewBackground);
                    // RelativeLayoutBubbleCapSays for containing the bubble and the mr cap says textview
                        RelativeLayout relativeLayoutBubbleCapSays = new RelativeLayout(context);
                        relativeLayoutBubbleCapSays.setId(ViewId.generateViewId());
                        RelativeLayout.LayoutParams relativeLayoutBubbleCapSaysParams = new RelativeLayout.LayoutParams(Units.dpToPx(context, 120), Units.dpToPx(context, 80));
                        // Places the "Mr Cap Says" bubble in the card's top right corner.
                        relativeLayoutBubbleCapSaysParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        relativeLayoutBubbleCapSays.setLayoutParams(relativeLayoutBubbleCapSaysParams);
                        // textview mr cap says
                        CustomTextView textViewCapSays = getTextViewCapSays();
                        // image view for the bubble
                        APSImageView imageViewBubbleCapSays = getImageViewBubbleCapSays();
                        // The bubble image goes in before the text so the text is drawn on top of
                        // it.
                        relativeLayoutBubbleCapSays.addView(imageViewBubbleCapSays);
                        relativeLayoutBubbleCapSays.addView(textViewCapSays);
                    rlBase.addView(relativeLayoutBubbleCapSays);
                    // llInfoContainer at the bottom of the item for containing the bottom row
                    LinearLayout llInfoContainer = new LinearLayout(context);
                    // The id is needed because the title container is positioned ABOVE this view
                    // by id.
                    llInfoContainer.setId(ViewId.generateViewId());
                    RelativeLayout.LayoutParams llInfoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            Units.dpToPx(context,100));
                    llInfoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    llInfoContainer.setLayoutParams(llInfoParams);
                    llInfoContainer.setOrientation(LinearLayout.VERTICAL);
                    rlBase.addView(llInfoContainer);
                        // RelativeLayout for containing the title above the info container
                        RelativeLayout relativeLayoutBubble = new RelativeLayout(context);
                        // Height is 55 percent of the card height, for example (int)(954 * 0.55) =
                        // 524 px.
                        RelativeLayout.LayoutParams relativeLayoutBubbleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (listItemHeight * 0.55) );
                        relativeLayoutBubbleParams.addRule(RelativeLayout.ABOVE, llInfoContainer.getId());
                        // The top margin is taken from 9 percent of the card height and passed
                        // through dpToPx.
                        int topMargin = Units.dpToPx(context,(int) (listItemHeight * 0.09));
                        int sideMargin = Units.dpToPx(context,12);
                        relativeLayoutBubbleParams.setMargins(sideMargin , topMargin , sideMargin, 0);
                        relativeLayoutBubble.setLayoutParams(relativeLayoutBubbleParams);
                            // Bubble in the overlay/background for the title field
                            APSImageView imageViewBubble = getImageViewBubble();
                            // title
                            CustomTextView textViewTitle = getTextViewTitle();
                            //Set that the title is aligned to all edges of the bubble view
                            RelativeLayout.LayoutParams textParams =new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // The id must be set on the bubble before the title's rules are added,
                            // since those rules refer to it by this number.
                            int bubbleId = ViewId.generateViewId();
                            imageViewBubble.setId(bubbleId);
                            textParams.addRule(RelativeLayout.ALIGN_LEFT, bubbleId);
                            textParams.addRule(RelativeLayout.ALIGN_BOTTOM, bubbleId);
                            textParams.addRule(RelativeLayout.ALIGN_RIGHT, bubbleId);
                            textParams.addRule(RelativeLayout.ALIGN_TOP, bubbleId);
                            textViewTitle.setLayoutParams(textParams);
                        // Image added before text so the title is drawn over its bubble.
                        relativeLayoutBubble.addView(imageViewBubble);
                        relativeLayoutBubble.addView(textViewTitle);
                    // Added after the info container, whose id it refers to for the ABOVE rule.
                    rlBase.addView(relativeLayoutBubble);
                    // RelativeLayout for containing the bottom row texts
                    RelativeLayout llBottomRowContainer = getRelativeLayoutBottomRowContainer();
                    // gradient from the background color to a transparent foreground color
                    int[] gradientcolors = {
                            Color.parseColor(designHelper.getColors().getBackground()),
                            Color.parseColor("#00" + designHelper.getColors().getForeground().replace("#", ""))};
                    // BOTTOM_TOP puts the opaque background colour at the bottom edge and the
                    // transparent colour at the top.
                    GradientDrawable gradientDrawableBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,gradientcolors);
                    // setBackground exists from API 16 (JELLY_BEAN); older versions need the
                    // deprecated setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {llInfoContainer.setBackground(gradientDrawableBackground);}
                    else {llInfoContainer.setBackgroundDrawable(gradientDrawableBackground);}
                        llInfoContainer.addView(llBottomRowContainer);
                        // The bottom row has two fields: author name and date
                        // Author Icon fa-icons
                        FontAwesomeTextView faIconAuthour = new FontAwesomeTextView(context);
                        RelativeLayout.LayoutParams iconAuthorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        iconAuthorParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        iconAuthorParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        // One 12 dp spacing is shared by the margins of all four views in the
                        // bottom row.
                        int marginTextViews = Units.dpToPx(context, 12);
                        iconAuthorParams.setMargins(marginTextViews, marginTextViews, 0, marginTextViews);
                        faIconAuthour.setLayoutParams(iconAuthorParams);
                        faIconAuthour.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getDetail().getSize());
                        faIconAuthour.setText(context.getString(R.string.icon_user));
                        faIconAuthour.setTextColor(Color.parseColor(designHelper.getColors().getDetail()));
                        // The id is assigned here, before paramsTVAuthor refers to it, so the
                        // RIGHT_OF rule finds the icon.
                        faIconAuthour.setId(ViewId.generateViewId());
                        faIconAuthour.setGravity(Gravity.CENTER_VERTICAL);
                            // Author
                            CustomTextView textViewAuthor =  new CustomTextView(context);
                            RelativeLayout.LayoutParams paramsTVAuthor = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            paramsTVAuthor.setMargins(marginTextViews, marginTextViews, marginTextViews, marginTextViews);
                            // Places the author name directly after the user icon on the left side
                            // of the row.
                            paramsTVAuthor.addRule(RelativeLayout.RIGHT_OF, faIconAuthour.getId());
                            paramsTVAuthor.addRule(RelativeLayout.CENTER_VERTICAL);
                            textViewAuthor.setLayoutParams(paramsTVAuthor);
                            textViewAuthor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getDetail().getSize());
                            textViewAuthor.setTextColor(Color.parseColor(designHelper.getColors().getDetail()));
                            textViewAuthor.setGravity(Gravity.CENTER_VERTICAL);
                        // Date icon
                        FontAwesomeTextView faIconDate = new FontAwesomeTextView(context);
                        RelativeLayout.LayoutParams paramFADate = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // Set before paramstvDate takes the id, so the LEFT_OF rule has a valid
                        // anchor.
                        faIconDate.setId(ViewId.generateViewId());
                        // The date icon sits at the right edge, and the date text is laid out to
                        // its left.
                        paramFADate.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        paramFADate.addRule(RelativeLayout.CENTER_VERTICAL);
                        paramFADate.setMargins(0,marginTextViews,marginTextViews,marginTextViews);
                        faIconDate.setLayoutParams(paramFADate);
                        faIconDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getDetail().getSize());
                        faIconDate.setTextColor(Color.parseColor(designHelper.getColors().getDetail()));
                        faIconDate.setText(context.getString(R.string.icon_time));
                        faIconDate.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
                            // Date
                            CustomTextView textViewDate = new CustomTextView(context);
                            RelativeLayout.LayoutParams paramstvDate = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            paramstvDate.addRule(RelativeLayout.LEFT_OF, faIconDate.getId());
                            paramstvDate.addRule(RelativeLayout.CENTER_VERTICAL);
                            paramstvDate.setMargins(marginTextViews,marginTextViews,marginTextViews,marginTextViews);
                            textViewDate.setLayoutParams(paramstvDate);
                            textViewDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getDetail().getSize());
                            textViewDate.setTextColor(Color.parseColor(designHelper.getColors().getDetail()));
                            textViewDate.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                    // add the content of the bottom row container
                    llBottomRowContainer.addView(faIconAuthour);
                    llBottomRowContainer.addView(textViewAuthor);
                    llBottomRowContainer.addView(textViewDate);
                    llBottomRowContainer.addView(faIconDate);
                    // everything that needs to be updated for each row
                    viewHolder = new ViewHolder();
                    viewHolder.imageViewBackground = imageViewBackground;
                    viewHolder.textViewTitle = textViewTitle;
                    viewHolder.rlBase = rlBase;
                    viewHolder.faIconAuthor = faIconAuthour;
                    viewHolder.textViewAuthor = textViewAuthor;
                    viewHolder.textViewDate = textViewDate;
                    viewHolder.faIconTime = faIconDate;
                    viewHolder.relativeLayoutBubble = relativeLayoutBubble;
                // The holder is stored as the tag so a recycled row can be rebound without
                // rebuilding or searching its tree.
                flHolder.setTag(viewHolder);
                convertView = flHolder;
        } else {
            // A recycled view was built by the branch above, so its tag is always a ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String title = mListItems.get(position).getTitle();

        // set the border for the base layout
        int paddingBorder = Units.dpToPx(context, 3);
        GradientDrawable border = (GradientDrawable) context.getResources().getDrawable(R.drawable.border_for_view);
        // Colours the stroke with the design's button background colour on every bind.
        border.setStroke(paddingBorder, Color.parseColor(designHelper.getColors().getButton_background()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {  viewHolder.rlBase.setBackground(border);}
        else { viewHolder.rlBase.setBackgroundDrawable(border);}
        viewHolder.rlBase.setPadding(paddingBorder,paddingBorder,paddingBorder,paddingBorder);

        // load the background image
        String imageUrl = mListItems.get(position).getImageURL();
        // Rows without an image URL skip the load and show no image.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // Requests the image at the card's size converted to dp, scaled to fill width and
            // height, and loaded into the row's background image view.
            new ASBmpHandler.Builder(context, appID)
                    .withUrl(imageUrl)
                    .setImageScaling(ASBMP.FILL_WIDTH_HEIGHT)
                    .withDimensions(Units.actualWidthToDP(context, listItemWidth), Units.actualWidthToDP(context, listItemHeight))
                    .intoImageView(viewHolder.imageViewBackground)
                    .build();
        } else {
            // A recycled row may still show the image of the item it showed before.
            viewHolder.imageViewBackground.setImageDrawable(null);
        }
        // set title
        viewHolder.textViewTitle.setText(title);
        // Colour, font and size are reapplied on every bind, after the text is set.
        viewHolder.textViewTitle.setTextColor(Color.parseColor(designHelper.getColors().getTitle()));
        viewHolder.textViewTitle.setFontStyle(designHelper.getFonts().getTitle().getName());
        viewHolder.textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getTitle().getSize());

        // set icon, author and date text color
        int detailColor = Color.parseColor(designHelper.getColors().getDetail());
        viewHolder.faIconAuthor.setTextColor(detailColor);
        viewHolder.faIconTime.setTextColor(detailColor);

        viewHolder.textViewAuthor.setTextColor(detailColor);
        // The subtitle font size used here replaces the detail size given to these views when they
        // were built.
        viewHolder.textViewAuthor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getSubtitle().getSize());
        viewHolder.textViewDate.setTextColor(detailColor);
        viewHolder.textViewDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getSubtitle().getSize());

        // set author name
        viewHolder.textViewAuthor.setText(mListItems.get(position).getAuthour());
        // set date
        Date datetime = mListItems.get(position).getCreated();
        // The no-argument formatter uses the default locale, so the "MMM" month abbreviation
        // follows the device language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        simpleDateFormat.applyPattern("dd MMM yyyy");
        // format needs a Date, so each item is expected to carry its creation time.
        viewHolder.textViewDate.setText(simpleDateFormat.format(datetime));
        return convertView;
	}

    /**
     * Bubble image, flipped vertically, behind the Mr Cap Says text
     * @return bubble image view
     */
    private APSImageView getImageViewBubbleCapSays() {
        APSImageView imageViewBubbleCapSays = new APSImageView(context);
        // Height is fixed at 120 dp and width wraps the flipped bitmap.
        RelativeLayout.LayoutParams imageViewBubbleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Units.dpToPx(context, 120));
        imageViewBubbleCapSays.setId(ViewId.generateViewId());
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mrcap_bubble);
        bitmap = flipBitmap(bitmap);
        imageViewBubbleCapSays.setImageBitmap (bitmap);
        imageViewBubbleCapSays.setLayoutParams(imageViewBubbleParams);
        return imageViewBubbleCapSays;
    }

    // Mirrors the bitmap vertically
    private Bitmap flipBitmap(Bitmap in){
        Matrix matrixMirror = new Matrix();
        // A Y scale of -1 swaps top and bottom while leaving the horizontal direction unchanged.
        matrixMirror.preScale(1.f, -1.f);
        // Creates a new bitmap of the same size; filtering is off because the matrix only flips
        // and does not scale.
        return Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), matrixMirror, false);
    }


    /**
     * Textview which is inside the bubble that writes Mr Cap Says
     * @return Textview to add
     */
    private CustomTextView getTextViewCapSays() {
        CustomTextView textViewCapSays = new CustomTextView(context);
        // Same 120 by 80 dp size as its container, so the centred text fills the bubble area.
        textViewCapSays.setLayoutParams(new RelativeLayout.LayoutParams(Units.dpToPx(context, 120), Units.dpToPx(context, 80)));
        // The line break splits the label over two lines inside the bubble.
        textViewCapSays.setText("Mr Cap\nSays");
        textViewCapSays.setGravity(Gravity.CENTER);
        // The 20 dp side and 5 dp top and bottom padding keep the label away from the bubble's
        // edges.
        int textViewPaddingLeftRight = Units.dpToPx(context, 20);
        int textViewPaddingTopBottom = Units.dpToPx(context, 5);
        textViewCapSays.setPadding(textViewPaddingLeftRight, textViewPaddingTopBottom, textViewPaddingLeftRight, textViewPaddingTopBottom);
        // Uses the design's subtitle colour, size and font name.
        textViewCapSays.setTextColor(Color.parseColor(designHelper.getColors().getSubtitle()));
        textViewCapSays.setTextSize(TypedValue.COMPLEX_UNIT_DIP,designHelper.getFonts().getSubtitle().getSize());
        textViewCapSays.setFontStyle(designHelper.getFonts().getSubtitle().getName());
        return textViewCapSays;
    }

    /**
     * Create an empty title textview
     * @return Textview to add
     */
    private CustomTextView getTextViewTitle() {
        CustomTextView textViewTitle = new CustomTextView(context);
        // The 40 dp side and 25 dp vertical padding keep the title text inside the bubble it is
        // aligned to.
        int textViewPaddingLeftRight = Units.dpToPx(context, 40);
        int textViewPaddingTopBottom = Units.dpToPx(context, 25);
        textViewTitle.setPadding(textViewPaddingLeftRight, textViewPaddingTopBottom,
                textViewPaddingLeftRight, textViewPaddingTopBottom);
        textViewTitle.setTextColor(Color.parseColor(designHelper.getColors().getTitle()));
        // Sets the title's size when it is built; getView sets the same size and colour again on
        // every bind.
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getTitle().getSize());
        textViewTitle.setGravity(Gravity.CENTER);
        return textViewTitle;
    }

    /**
     * Creates the title bubble, which spans its container's width and is stretched to fit.
     */
    private APSImageView getImageViewBubble() {
        APSImageView imageViewBubble = new APSImageView(context);
        RelativeLayout.LayoutParams imageViewBubbleParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // FIT_XY stretches the bubble drawable to whatever width and height the view receives,
        // without keeping its aspect ratio.
        imageViewBubble.setScaleType(ImageView.ScaleType.FIT_XY);
        imageViewBubbleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imageViewBubbleParams.alignWithParent = true;
        // Uses the unflipped drawable, unlike the "Mr Cap Says" bubble.
        imageViewBubble.setImageResource(R.drawable.mrcap_bubble);
        imageViewBubble.setLayoutParams(imageViewBubbleParams);
        return imageViewBubble;
    }

    /**
     * Builds the container for the author and date row; its params are LinearLayout params because
     * it is added to the vertical info container.
     */
    private RelativeLayout getRelativeLayoutBottomRowContainer() {
        RelativeLayout llBottomRowContainer = new RelativeLayout(context);
        LinearLayout.LayoutParams llBottomRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Pushes the row to the bottom of the 100 dp info strip.
        llBottomRowParams.gravity = Gravity.BOTTOM;
        llBottomRowContainer.setLayoutParams(llBottomRowParams);
        llBottomRowContainer.setGravity(Gravity.BOTTOM);
        return llBottomRowContainer;
    }

    /**
     * Create an empty imageview, which will be loaded async later with ASBmpHandler
     * @return imageview with scale to matrix
     */
    private APSImageView getImageViewBackground() {
        APSImageView imageViewBackground = new APSImageView(context);
        // Takes the exact card size in pixels, the same size the image request asks for.
        imageViewBackground.setLayoutParams(new LinearLayout.LayoutParams(listItemWidth, listItemHeight));
        // With MATRIX no scaling is done by the view itself; the request in getView asks for a
        // bitmap already scaled to the card.
        imageViewBackground.setScaleType(ImageView.ScaleType.MATRIX);
        return imageViewBackground;
    }

    /**
     * Creates an empty framelayout
     * @return FrameLayout with Layout params set
     */
    private FrameLayout getFrameLayoutHolder() {
        // The outer row view returned to the list, which holds the card.
        FrameLayout flHolder = new FrameLayout(context);
        // ListView rows need AbsListView.LayoutParams.
        flHolder.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        flHolder.setForegroundGravity(Gravity.CENTER_HORIZONTAL);
        return flHolder;
    }

    /**
     * Depending on the devices screen set for the layout a horizontal margin
     * @return margin for relative
     */
    private int getMargin() {
        // Uses the screen width in pixels; for example 1080 / 17 = 63 with integer division.
        int width = Units.getScreenSize(context).getX();
        return width / 17;
    }

    /**
     * Holder class of all views present in a row
     */
    static class ViewHolder {
        private RelativeLayout rlBase;
        private APSImageView imageViewBackground;
        private RelativeLayout relativeLayoutBubble;
        private CustomTextView textViewTitle;
        private FontAwesomeTextView faIconAuthor;
        private CustomTextView textViewAuthor;
        private CustomTextView textViewDate;
        private FontAwesomeTextView faIconTime;
    }
}
