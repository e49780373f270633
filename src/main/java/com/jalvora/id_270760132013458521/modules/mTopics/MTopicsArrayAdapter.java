/*
 * Binds a list of topic items to rows built in code, each with a title and a round toggle that
 * subscribes the device to that topic's push channel or removes it. The constructor picks one of
 * two sources of subscriptions. One is the channel list stored on the current Parse installation,
 * where a channel is topicPrefix followed by the item's object id. The other is a
 * PushChannelHelper list holding bare object ids. getView builds or recycles a row, draws it from
 * the matching list and wires a click that flips the subscription through the same source.
 * styleButtonBg and styleLayerDrawable give each row its own drawables, which startRotateAnim and
 * animateButtonBackGroundColor then animate between the design colours.
 */
package com.jalvora.id_270760132013458521.modules.mTopics;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvora.id_270760132013458521.ApplicationSpottr;
import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.GenericAdapterCallBack;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.ParseHandler;
import com.jalvora.id_270760132013458521.application.util.PushChannelHelper;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.application.util.Util;
import com.jalvora.id_270760132013458521.font.CustomTextView;
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.List;

public class MTopicsArrayAdapter extends ArrayAdapter<MTopicItems> {
    private Context context;
    private ArrayList<MTopicItems> mListItems;
    private JsonHelper.DesignHelper designHelper;
    /**
     * Filled only when the constructor gets skipParse true; a non-null value here is what sends
     * clicks down the helper branch instead of the Parse branch.
     */
    ArrayList<String> pushSubscriptionsNew;
    /**
     * Filled only when skipParse is false; holds full channel names, each topicPrefix followed by
     * an object id.
     */
    List<String> pushSubscriptionsOld;
    /**
     * Called after each toggle in Parse mode, so it must be set through setGenericAdapterCallBack
     * before a row can be clicked in that mode.
     */
    GenericAdapterCallBack mCallBack;
    PushChannelHelper pushChannelHelper;
    ApplicationSpottr applicationContext;
    /**
     * Stroke width for the cross layers, taken once here and reused by styleLayerDrawable and
     * every stroke colour update in startRotateAnim.
     */
    int strokeWidth;
    String topicPrefix;

    public MTopicsArrayAdapter(Context context, ArrayList<MTopicItems> objects, boolean skipParse, PushChannelHelper pushChannelHelper, JsonHelper.DesignHelper designHelper, String topicPrefix) {
        // The resource and text view ids are -1 because getView builds every row itself and never
        // asks the base class to inflate one.
        super(context, -1, -1, objects);

        this.pushChannelHelper = pushChannelHelper;
        this.context = context;
        this.designHelper = designHelper;
        this.mListItems = objects;
        this.topicPrefix = topicPrefix;
        // Only one of the two subscription lists is set, and applicationContext is set only in
        // Parse mode, which is the only branch that uses it.
        if(!skipParse){
            applicationContext = (ApplicationSpottr)context.getApplicationContext();
            //Load the existing push subscriptions
            pushSubscriptionsOld = ParseInstallation.getCurrentInstallation().getList("channels");
            // An installation with no channels yet gives null, so an empty list stands in for it
            // and later contains calls stay valid.
            if (pushSubscriptionsOld == null) {
                pushSubscriptionsOld = new ArrayList<>();
            }
        }
        else {
            // The cast requires the helper to return an ArrayList; this list is read once here and
            // then consulted on each bind and click.
            pushSubscriptionsNew = (ArrayList<String>) pushChannelHelper.getChannelList();
        }

        strokeWidth = Units.dpToPx(context, 2);
    }

    public void setGenericAdapterCallBack(GenericAdapterCallBack listener) {
        mCallBack = listener;
    }

    /**
     * Builds the row on first use and keeps only the frame and title in the holder; the drawables,
     * the click listener and the title style are set again on every call. This way a recycled row
     * shows its own item and its click acts on the current position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();


            //Create Starting layout
                //Create base layout
                LinearLayout llBase = new LinearLayout(context);
                // AbsListView.LayoutParams is needed because the row's parent is the list itself,
                // not a LinearLayout.
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                llBase.setLayoutParams(layoutParams);
                llBase.setOrientation(LinearLayout.HORIZONTAL);
                int padding = Units.dpToPx(context, 8);
                llBase.setPadding(padding, padding,padding,padding);

                    //Create TextView Title
                    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3);
                    // The title takes a weight of 3 against the button frame's 1, so it gets about
                    // three quarters of the width left after padding.
                    llParams.gravity = Gravity.CENTER_VERTICAL;
                    CustomTextView tvTitle = new CustomTextView(context);
                    tvTitle.setLayoutParams(llParams);
                    llBase.addView(tvTitle);

                    //Create Checkbox
                        //Create checkbox framelayout
                        FrameLayout rlButton = new FrameLayout(context);
                        LinearLayout.LayoutParams llParamsButton = new LinearLayout.LayoutParams(Units.dpToPx(context, 30), Units.dpToPx(context, 30), 1);
                        llParamsButton.gravity = Gravity.CENTER;
                        llBase.addView(rlButton, llParamsButton);

                        // The circle and the cross share this 30dp square, the same size as their
                        // frame, so both sit exactly on top of each other.
                        int size30dp = Units.dpToPx(context, 30);

                        FrameLayout.LayoutParams layoutParamsImage = new FrameLayout.LayoutParams(size30dp, size30dp);
                        layoutParamsImage.gravity = Gravity.CENTER;

                        //Create circle
                        ImageView imageView = new ImageView(context);
                        imageView.setLayoutParams(layoutParamsImage);
                        //Create Cross
                        ImageView imageViewCross = new ImageView(context);
                        imageViewCross.setLayoutParams(layoutParamsImage);
                        // The inset shrinks the cross inside the circle while its view stays 30dp,
                        // so the rotation pivot in startRotateAnim still lands on its centre.
                        int space4dp = Units.dpToPx(context,4);
                        imageViewCross.setPadding(space4dp,space4dp,space4dp,space4dp);

        //Set up row
                    rlButton.addView(imageView);
                    // Adding order matters: child 0 is the circle and child 1 is the cross, and
                    // getView and the click listener fetch them by those indices.
                    rlButton.addView(imageViewCross);
                convertView = llBase;

                holder.textViewTitle = tvTitle;
                holder.frameLayoutButton = rlButton;
                // The holder travels as the row's tag and is read back when the list hands this
                // row in again as convertView.
                convertView.setTag(holder);
        } else {
    holder = (ViewHolder) convertView.getTag();
  }

        //Set styling and functionality, on new and recycled rows alike, so that a row shows its own topic's state
                ImageView imageView = (ImageView) holder.frameLayoutButton.getChildAt(0);
                ImageView imageViewCross = (ImageView) holder.frameLayoutButton.getChildAt(1);
                // For an item with object id X, Parse mode looks for topicPrefix plus X and helper
                // mode looks for X alone. A subscribed row is first drawn in the unsubscribed look
                // and then animated to it, so each bind replays the turn and colour change.
                if (pushSubscriptionsOld != null && pushSubscriptionsOld.contains(topicPrefix + mListItems.get(position).getObjectId()) ||
                        (pushSubscriptionsNew != null && !pushSubscriptionsNew.isEmpty() && pushSubscriptionsNew.contains(mListItems.get(position).getObjectId()))) {
                    //Installation has push subscription, animate to activated
                    GradientDrawable gdImage = styleButtonBg(R.drawable.circle, false) ;
                    imageView.setImageDrawable(gdImage);
                    LayerDrawable ldImageCross = styleLayerDrawable(R.drawable.cross_deactivated, false);
                    imageViewCross.setImageDrawable(ldImageCross);

                    startRotateAnim(imageViewCross,false);
                    animateButtonBackGroundColor(imageView, false);
                }
                else{
                    //Installation has no push subscription, display as deactivated
                    GradientDrawable gdImage = styleButtonBg(R.drawable.circle, false) ;
                    imageView.setImageDrawable(gdImage);
                    LayerDrawable ldImageCross = styleLayerDrawable(R.drawable.cross_deactivated, false);
                    imageViewCross.setImageDrawable(ldImageCross);
                    // A recycled row may still hold the turn of a subscribed topic.
                    imageViewCross.clearAnimation();
                }
  // Captures this call's position, so a click always acts on the item the row is showing now.
  holder.frameLayoutButton.setOnClickListener(new View.OnClickListener() {
  @Override
  public void onClick(View view) {
    // Helper mode decides from the list read in the constructor and leaves the channel change to
    // the helper.
    if(pushSubscriptionsNew != null){
            ImageView imgCross = (ImageView) ((FrameLayout)view).getChildAt(1);
            ImageView imgBg = (ImageView) ((FrameLayout)view).getChildAt(0);

      String channel = mListItems.get(position).getObjectId();
      if(pushSubscriptionsNew.contains(channel)){
        startRotateAnim(imgCross,true);
        animateButtonBackGroundColor(imgBg, true);
        pushChannelHelper.unsubscribeFromChannel(channel);
      }
      else{
          startRotateAnim(imgCross,false);
          animateButtonBackGroundColor(imgBg, false);
          pushChannelHelper.subscribeToChannel(channel);
      }
    }
    else {
        //update list
        ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
        // Parse mode reads the channels again on each click, so the toggle starts from the
        // installation's current list and not from a copy taken at construction.
        pushSubscriptionsOld = currentInstallation.getList("channels");

        pushSubscriptionsOld = pushSubscriptionsOld == null ? new ArrayList<>() : pushSubscriptionsOld;

        ImageView imgCross = (ImageView) ((FrameLayout)view).getChildAt(1);
        ImageView imgBg = (ImageView) ((FrameLayout)view).getChildAt(0);

        String channel = topicPrefix + mListItems.get(position).getObjectId();

        if (pushSubscriptionsOld.contains(channel)) {
            pushSubscriptionsOld.remove(channel);
            applicationContext.unsubscribeFromPushChannel(channel);

            startRotateAnim(imgCross,true);
            animateButtonBackGroundColor(imgBg, true);

            //Update current installation
            currentInstallation.put("channels", pushSubscriptionsOld);

        } else {
            startRotateAnim(imgCross,false);
            animateButtonBackGroundColor(imgBg, false);

            //subscribe to Channel
            ParseHandler.subscribeToChannel(applicationContext, channel);
            // The channel is added to the local list after the subscribe call, and the whole list
            // is then written back onto the installation.
            pushSubscriptionsOld.add(channel);

            //Update current installation
            currentInstallation.put("channels", pushSubscriptionsOld);
        }

        // Runs in Parse mode only, after both the subscribe and the unsubscribe path.
        mCallBack.genericAdapterCallBack();
    }
  }
});

//Set TextView stuff
String title = mListItems.get(position).getTitle();
holder.textViewTitle.setText(title);
// The font name and text colour come from the design; Color.parseColor throws on a string it
// cannot read, so the colour must be a valid colour string.
holder.textViewTitle.setFontStyle(designHelper.getContent().getFonts().getText().getName());
holder.textViewTitle.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));

return convertView;
  }

  /**
   * Every call here passes false, so the circle starts in the design's button background colour;
   * an empty colour leaves the drawable's own fill as it is.
   */
  private GradientDrawable styleButtonBg(int drawableId, boolean isClicked){
        // Mutated, so that the colour is this row's alone and not the shared state of every
        // drawable loaded from the resource.
        final GradientDrawable drawable = (GradientDrawable) Util.getDrawable(context, drawableId).mutate();
        String color;
        if(isClicked) color = designHelper.getContent().getColors().getButton_text();
      else color = designHelper.getContent().getColors().getButton_background();

    if(!TextUtils.isEmpty(color)){
      drawable.setColor(Color.parseColor(color));
    }
    return drawable;
  }

  /**
   * isClicked true turns the cross back from 135 to 0 degrees and shifts its strokes from the
   * button background colour to the button text colour, for an unsubscribe. isClicked false does
   * the reverse, for a subscribe.
   */
  private void startRotateAnim(ImageView imageView,final boolean isClicked){
      // The pivot is half of 30dp, the size of the cross view, so it turns about its centre;
      // integer division drops a half pixel when the pixel size is odd.
      int half30dp = Units.dpToPx(context,30)/2;
      int fromDegrees;
      int toDegrees;
    if (isClicked){
      fromDegrees = 135;
      toDegrees = 0;
    }
    else {
        fromDegrees = 0;
        toDegrees = 135;
    }
      final RotateAnimation animation = new RotateAnimation(fromDegrees,toDegrees,half30dp,half30dp);
      animation.setDuration(300);
      animation.setFillEnabled(true);
      // Fill-after keeps the final angle once the 300 ms run ends, so a subscribed cross stays
      // turned at 135 degrees.
      animation.setFillAfter(true);
      imageView.startAnimation(animation);

      // The casts require the cross resource to have at least two layers, each a RotateDrawable
      // wrapping a GradientDrawable, which is the shape styleLayerDrawable relies on too.
      final LayerDrawable layerDrawable = (LayerDrawable) imageView.getDrawable();
      final RotateDrawable topStrokeCircle = (RotateDrawable) layerDrawable.getDrawable(0);
      final RotateDrawable bottomStrokeCircle = (RotateDrawable) layerDrawable.getDrawable(1);

      Integer colorFrom = Color.parseColor(!isClicked ? designHelper.getContent().getColors().getButton_text():designHelper.getContent().getColors().getButton_background());
      Integer colorTo = Color.parseColor(!isClicked ? designHelper.getContent().getColors().getButton_background():designHelper.getContent().getColors().getButton_text());
      // ArgbEvaluator blends each colour channel, and each update repaints both strokes with the
      // blended colour; no duration is set, so the animator runs for ValueAnimator's default.
      ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
      colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

          @Override
          public void onAnimationUpdate(ValueAnimator animator) {
              ((GradientDrawable)topStrokeCircle.getDrawable()).setStroke(strokeWidth,(Integer)animator.getAnimatedValue());
              ((GradientDrawable)bottomStrokeCircle.getDrawable()).setStroke(strokeWidth,(Integer)animator.getAnimatedValue());
          }

      });
      colorAnimation.start();
  }

/**
 * true fades the circle from the design's foreground colour to the button background colour, used
 * on unsubscribe; false runs the other way, used when a row becomes subscribed.
 */
private void animateButtonBackGroundColor(ImageView imageView, boolean animateFromcolor){
    Integer colorFrom = Color.parseColor(animateFromcolor? designHelper.getContent().getColors().getForeground():designHelper.getContent().getColors().getButton_background());
    Integer colorTo = Color.parseColor(animateFromcolor? designHelper.getContent().getColors().getButton_background():designHelper.getContent().getColors().getForeground());
    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
    // The drawable must be the mutated GradientDrawable from styleButtonBg, so the fill change
    // stays on this row's circle.
    GradientDrawable gdb = (GradientDrawable)imageView.getDrawable();
    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
          gdb.setColor((Integer)animator.getAnimatedValue());
      }

    });
    colorAnimation.start();
}

  /**
   * Every call here passes false, so both stroke layers start in the design's button text colour,
   * the colour startRotateAnim fades from when a row becomes subscribed.
   */
  private LayerDrawable styleLayerDrawable(int drawableId, boolean isClicked){
      //Create cross Drawable
      LayerDrawable ld;
      // getDrawable(int, Theme) exists only from API 21; older versions use the one-argument form.
      // Mutated with its layers, so that strokes set here and in startRotateAnim stay this row's.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          ld = (LayerDrawable) context.getResources().getDrawable(drawableId, null).mutate();
      } else {
          ld = (LayerDrawable) context.getResources().getDrawable(drawableId).mutate();
      }
      //Get inner drawable for stroke
      final RotateDrawable topStrokeCircle = (RotateDrawable) ld.getDrawable(0);
      final RotateDrawable bottomStrokeCircle = (RotateDrawable) ld.getDrawable(1);

      ((GradientDrawable)topStrokeCircle.getDrawable()).setStroke(strokeWidth,Color.parseColor(isClicked?designHelper.getContent().getColors().getButton_background():designHelper.getContent().getColors().getButton_text()));
      ((GradientDrawable)bottomStrokeCircle.getDrawable()).setStroke(strokeWidth,Color.parseColor(isClicked?designHelper.getContent().getColors().getButton_background():designHelper.getContent().getColors().getButton_text()));
      // The same mutated instance is later read back in startRotateAnim through
      // imageView.getDrawable, so the stroke colours it animates belong to this row alone.
      return ld;
  }

  /**
   * Holds only the button frame and the title; the circle and cross are reached through the
   * frame's children.
   */
  private static class ViewHolder {
    FrameLayout frameLayoutButton;
    CustomTextView textViewTitle;
  }
  }
