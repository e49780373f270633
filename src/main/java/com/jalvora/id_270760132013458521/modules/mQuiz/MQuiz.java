/*
 * Runs a multiple-choice quiz: a start card on the page opens a full-screen popup that shows one
 * question at a time and ends on a scored result list. Questions and score bands come either from
 * two background Parse queries or from JSON module data, through the two onRedrawView overloads.
 * The start card shows a loading wheel until the score bands are in. startQuiz, nextQuestion and
 * previousQuestion move questionPosition and slide the popup's question panel, while
 * changeQuestion renders whatever that position points at, or the results once it runs past the
 * last question. The animationEnded flag, set by the animation listeners, blocks answer taps and
 * back presses while an animation runs.
 */
package com.jalvora.id_270760132013458521.modules.mQuiz;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.application.util.ViewId;
import com.jalvora.id_270760132013458521.font.CustomTextView;
import com.jalvora.id_270760132013458521.font.FontAwesomeTextView;
import com.jalvora.id_270760132013458521.graphics.LoadingView;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MQuiz  extends MainFragment {

    /**
     * Root of the start page. It is built once in onCreateView and then kept, so a non-null value
     * there means the whole view tree already exists and only needs detaching from its old parent.
     */
    LinearLayout llContainer;
    ScrollView scrollViewContainer;
    /**
     * The start card holds both the loading wheel and the label, and it only gets a click listener
     * once the score bands have loaded.
     */
    CardView buttonStartQuiz;
    CustomTextView textViewButton;
    CustomTextView textViewInfo;
    Context context;
    RecyclerView resultContainer;

    ProgressWheel loadingView;
    JsonHelper.DesignHelper designHelper;
    /**
     * Questions by position: slot i holds the question whose index field is i. It is filled by
     * prepareQuiz or prepareQuizNew and stays null until the first load.
     */
    ArrayList<MQuizQuestion> arrayListQuestions;
    /**
     * Score bands that calculateScore checks in list order; the first band whose inclusive range
     * holds the percentage wins.
     */
    ArrayList<MQuizResult> arrmQuizResults;
    MQuizSettings settings;
    MQuizRecyclerAdapterResult recyclerAdapterResult;
    /**
     * Built lazily by startQuiz and reused for every later run, so the popup's views, answer cards
     * and result list carry over between runs.
     */
    PopUpQuizViews popUpQuizViews;
    /**
     * Wraps the popup's background frame at full width and height; it is created once and
     * afterwards only shown or dismissed.
     */
    PopupWindow popupWindowQuiz;
    // -2 means the result screen is showing
    int questionPosition = 0;
    /**
     * Number of chosen answers that are marked correct; calculateScore recomputes it and the
     * result adapter receives it.
     */
    int correctAnswers;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the context for every view built here, since all views are created in code
        // rather than inflated.
        context = activity;
    }

    /**
     * Builds the start page in code on the first call: a scroll view around a vertical container
     * that holds the info text and a start card. The card holds a loading wheel and a hidden
     * label. Later calls on a retained instance return the same tree after detaching it from its
     * old parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        designHelper = getLayoutHelper();
        // On a retained fragment this field survives recreation, so the old tree is reused instead
        // of being built again.
        if (llContainer == null){
            // Retaining keeps fields such as questionPosition and the loaded questions across
            // recreation; it is skipped when isSwipeTabs() reports true.
            if (!isSwipeTabs()){setRetainInstance(true);}
            scrollViewContainer = new ScrollView(context);
            ViewGroup.LayoutParams scParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scrollViewContainer.setLayoutParams(scParams);
            // Fill viewport makes the inner container at least as tall as the scroll view, even
            // when its content is shorter.
            scrollViewContainer.setFillViewport(true);
            llContainer = new LinearLayout(context);
            ViewGroup.LayoutParams llContainerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            llContainer.setLayoutParams(llContainerParams);
            llContainer.setOrientation(LinearLayout.VERTICAL);
            scrollViewContainer.addView(llContainer);
            textViewInfo = new CustomTextView(context);

            LinearLayout.LayoutParams textViewInfoLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            int startMargins = Units.dpToPx(context, 20);
            textViewInfoLayoutParams.setMargins(startMargins, startMargins, startMargins, startMargins);
            textViewInfo.setGravity(Gravity.CENTER_HORIZONTAL);
            textViewInfo.setLayoutParams(textViewInfoLayoutParams);
            buttonStartQuiz = new CardView(context);
            LinearLayout.LayoutParams buttonStartQuizLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonStartQuiz.setCardElevation(Units.dpToPx(context,2));
            int buttonMargin = Units.dpToPx(context, 25);
            int buttonPadding = Units.dpToPx(context, 12);
            buttonStartQuizLayoutParams.setMargins(buttonMargin,0,buttonMargin,0);
            buttonStartQuizLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            buttonStartQuiz.setLayoutParams(buttonStartQuizLayoutParams);
            buttonStartQuiz.setPadding(buttonPadding,buttonPadding,buttonPadding,buttonPadding);
            buttonStartQuiz.setClickable(true);
            buttonStartQuiz.setRadius(Units.dpToPx(context,5));
            // Press feedback from the theme, drawn over the card's content.
            buttonStartQuiz.setForeground(getSelectedItemDrawable());
            buttonStartQuiz.setCardBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getButton_background()));

            textViewButton = new CustomTextView(context);
            FrameLayout.LayoutParams textViewButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
            textViewButtonParams.setMargins(buttonMargin,buttonMargin,buttonMargin,buttonMargin);
            textViewButton.setLayoutParams(textViewButtonParams);
            textViewButton.setGravity(Gravity.CENTER);
            // The label stays hidden, with the wheel showing instead, until prepareResults or
            // prepareResultsNew swaps them.
            textViewButton.setVisibility(View.INVISIBLE);

            // The wheel is tinted in the button text colour so it reads against the button
            // background set above.
            loadingView = LoadingView.getLoadingView(context, Color.parseColor(designHelper.getContent().getColors().getButton_text()));
            int loadingViewSize = Units.dpToPx(context, 45);
            FrameLayout.LayoutParams layoutParamsLoadingView = new FrameLayout.LayoutParams(loadingViewSize, loadingViewSize);
            layoutParamsLoadingView.gravity = Gravity.CENTER;
            loadingView.setLayoutParams(layoutParamsLoadingView);
            // The wheel is added to the card before the label, so once the label is made visible
            // it draws on top.
            buttonStartQuiz.addView(loadingView);

            llContainer.addView(textViewInfo);
            buttonStartQuiz.addView(textViewButton);
            llContainer.addView(buttonStartQuiz);
        }else{
            // A view can have only one parent. The retained scroll view is still attached to the
            // previous container, and handing it back without detaching it would make the
            // framework's addView throw.
            ViewGroup parent = (ViewGroup) scrollViewContainer.getParent();
            if (parent != null) {
                parent.removeView(scrollViewContainer);
            }
        }

        // Reapplies colours, fonts and popup margins from the refreshed designHelper, so a change
        // in screen size also updates the side margins.
        updateGraphics();

        super.onCreateView(inflater, container, savedInstanceState);
    	return scrollViewContainer;
    }
    /**
     * Resolves the theme's selectableItemBackground attribute through the activity and returns the
     * drawable used as press feedback on the start card and on the answer cards. The TypedArray is
     * recycled after its single entry is read.
     */
    public Drawable getSelectedItemDrawable(){
        int[] attrs = new int[] { R.attr.selectableItemBackground };
        TypedArray ta = getActivity().obtainStyledAttributes(attrs);
        Drawable selectedItemDrawable = ta.getDrawable(0);
        ta.recycle();
        return selectedItemDrawable;
    }
    /**
     * Reopens the popup when the saved state carries the quiz_active flag written by
     * onSaveInstanceState. On the result screen (position -2) it only shows the existing window
     * again; otherwise startQuiz renders the question at the current questionPosition.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            boolean quizIsActive = savedInstanceState.getBoolean("quiz_active");
            if (quizIsActive) {
                if (questionPosition == -2) {
                    // Posting waits until the container is attached, because showAtLocation needs
                    // the anchor view's window token.
                    llContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            popupWindowQuiz.showAtLocation(llContainer, Gravity.CENTER, 0, 0);
                        }
                    });
                } else {
                    // questionPosition is not reset here, so startQuiz resumes at that question
                    // rather than at the first.
                    startQuiz();
                }
            }
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flag records that the popup has to be shown again when a new view restores this
        // state. The popup stays open, for an activity that only goes to the background.
        if (popupWindowQuiz != null && popupWindowQuiz.isShowing()) {
            outState.putBoolean("quiz_active", true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // A PopupWindow is tied to the current window and must not outlive it, so it is dismissed
        // with the view, also when the activity goes without removing this fragment.
        if (popupWindowQuiz != null && popupWindowQuiz.isShowing()) {
            popupWindowQuiz.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Opens the popup on the question at questionPosition. The whole frame is hidden first. In a
     * posted step, changeQuestion fills it, the window is shown and the frame fades in. Only when
     * the fade ends does the question panel slide in from the right edge. If no questions are
     * loaded, only a snackbar is shown.
     */
    private void startQuiz() {
        if (arrayListQuestions != null && arrayListQuestions.size() != 0) {
            if (popUpQuizViews == null) {
                popUpQuizViews = new PopUpQuizViews();
            }
            final FrameLayout layoutPopQuiz = popUpQuizViews.getFrameLayoutBackground();
            final RelativeLayout layoutQuizMain = popUpQuizViews.getRelativeLayoutQuestionContainer();
            popUpQuizViews.getLlQuestionHolder();
            popUpQuizViews.getTextViewQuestion();
            if (popupWindowQuiz == null) {
                popupWindowQuiz = new PopupWindow(popUpQuizViews.getFrameLayoutBackground(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // Hidden so the window does not flash at full opacity before the fade below starts
            // from alpha 0.
            layoutPopQuiz.setVisibility(View.INVISIBLE);

            // Deferred to the next frame so the anchor view has a window token when showAtLocation
            // runs.
            llContainer.post(new Runnable() {
                @Override
                public void run() {
                    changeQuestion();
                    // changeQuestion runs before the window is shown, so the first frame already
                    // has the question text and answer cards.
                    popupWindowQuiz.showAtLocation(llContainer, Gravity.CENTER, 0, 0);
                    layoutPopQuiz.setAlpha(0);
                    layoutPopQuiz.setVisibility(View.VISIBLE);
                    // Restores full opacity after a cancel or back press has faded the panel to 0.
                    layoutQuizMain.setAlpha(1);
                    // Starts the panel one screen width to the right, off screen, so the slide-in
                    // ends at translation 0.
                    layoutQuizMain.setTranslationX(Units.getScreenSize(context).getX());
                    layoutPopQuiz.animate().alpha(1).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            // Blocks answer taps and back presses from the start of the fade; the
                            // gate opens again only when the slide-in finishes or an animation is
                            // cancelled.
                            animationEnded = false;
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The end of the fade does not open the gate; startSlideInAnimation
                            // opens it when its slide finishes.
                            startSlideInAnimation(layoutQuizMain);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            animationEnded = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }
            });
        } else {
            // Reached when the start card is tapped before the question query has answered, or
            // when the module has no questions.
            Snackbar.make(scrollViewContainer, getString(R.string.mquiz_no_questions),Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Slides a view back to translation 0 at full opacity and opens the animationEnded gate when
     * done. The isAdded check guards getResources(), which needs an attached fragment; this method
     * runs from animation callbacks that can fire after detach.
     */
    private void startSlideInAnimation(View view) {
        if(isAdded()) {
            view.animate().alpha(1).translationX(0).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    animationEnded = false;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animationEnded = true;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    animationEnded = true;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }
    /**
     * Parse-backed path. The first object in the list carries the settings, and the questions and
     * score bands then load in two independent background queries. Both texts are set at once, but
     * the start card keeps its wheel until prepareResults succeeds.
     */
    @Override
    public void onRedrawView(String modJsonString,List<ParseObject> parseObject) {
        // Nothing is redrawn unless both the JSON string and at least one Parse object are
        // present.
        if (modJsonString != null && parseObject != null && parseObject.size() >= 1) {
            updateGraphics();
            designHelper = getLayoutHelper();
            settings = new MQuizSettings(parseObject.get(0));
            textViewInfo.setText(settings.getInfoText());
            textViewButton.setText(settings.getButtonText());
            prepareQuiz();
            prepareResults();
        }
    }

    /**
     * JSON-backed path: settings, questions and score bands are parsed from moduleData. Each parse
     * has its own try, so a malformed questions array still lets the score bands load and the
     * start card activate. If the settings fail to parse on a first call, settings stays null and
     * nothing else is read.
     */
    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        if (moduleData != null){
            updateGraphics();
            designHelper = getLayoutHelper();
            try {
                settings = new MQuizSettings(moduleData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (settings != null){
                textViewInfo.setText(settings.getInfoText());
                textViewButton.setText(settings.getButtonText());
                try {
                    prepareQuizNew(moduleData.getModuleClasses());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    prepareResultsNew(moduleData.getModuleData());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Applies the current design colours and fonts to the start page and, once they exist, to the
     * popup panel and the result list. Screens 1100 dp wide or more get side margins of a quarter
     * of the screen width in pixels; smaller screens get 15 dp. For example, a 2560 px wide screen
     * that counts as large gets 640 px on each side.
     */
    private void updateGraphics(){
        boolean isScreenSmall = (Units.actualWidthToDP(context, Units.getScreenSize(context).getX()) < 1100);
        int viewMargins = Units.dpToPx(context, 15);
        int viewMarginsLeftRight = viewMargins;
        if (!isScreenSmall){
            viewMarginsLeftRight = Units.getScreenSize(context).getX() / 4;
        }

        llContainer.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));
        buttonStartQuiz.setCardBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getButton_background()));
        textViewButton.setFontStyle(designHelper.getContent().getFonts().getButton().getName());
        textViewButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getContent().getFonts().getButton().getSize());
        textViewButton.setTextColor(Color.parseColor(designHelper.getContent().getColors().getButton_text()));

        textViewInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getContent().getFonts().getText().getSize());
        textViewInfo.setFontStyle(designHelper.getContent().getFonts().getText().getName());
        textViewInfo.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));
        // The popup panel exists only after the first startQuiz; its layout params are edited in
        // place.
        if (popUpQuizViews != null){
            RelativeLayout relativeLayoutQuestionContainer = popUpQuizViews.getRelativeLayoutQuestionContainer();
            FrameLayout.LayoutParams frameLayoutQuestionHolderParams = (FrameLayout.LayoutParams) relativeLayoutQuestionContainer.getLayoutParams();
            frameLayoutQuestionHolderParams.setMargins(viewMarginsLeftRight, viewMargins, viewMarginsLeftRight, viewMargins);
        }
        if (resultContainer != null){
            // When width is greater than height no bottom offset is added. Otherwise the bottom
            // margin also gets the height that getNavigationBarHeight reports for portrait, and
            // the top margin always adds the status bar height.
            int navigationBarOffset = Units.getScreenSize(context).getX() > Units.getScreenSize(context).getY() ? 0 : Units.getNavigationBarHeight(context, Configuration.ORIENTATION_PORTRAIT);
            FrameLayout.LayoutParams resultContainerParams = (FrameLayout.LayoutParams) resultContainer.getLayoutParams();
            resultContainerParams.setMargins(viewMarginsLeftRight, Units.getStatusBarHeight(context) + viewMargins, viewMarginsLeftRight, viewMargins + navigationBarOffset);
        }
    }
    /**
     * Fills arrayListQuestions from the questions array of the module classes. The list is first
     * padded with nulls so that each question can be stored at its own index field, whatever the
     * array order. For example, entries with indexes 2, 0 and 1 land in slots 2, 0 and 1. Each
     * index must lie between 0 and length minus 1, or set throws IndexOutOfBoundsException. A
     * repeated index overwrites the earlier question in that slot.
     */
    private void prepareQuizNew(JSONObject classes) throws JSONException {
        JSONArray jQuestions = classes.getJSONArray("questions");
        arrayListQuestions = new ArrayList<>();
        for (int i = 0; i < jQuestions.length(); i++) {
            arrayListQuestions.add(null);
        }
        for (int i = 0;i<jQuestions.length();i++){
            JSONObject j = jQuestions.getJSONObject(i);
            ArrayList<MQuizAnswer> answerArrayList = new ArrayList<>();
            JSONArray aJAnswers = j.getJSONArray("answers");
            if (aJAnswers.length() > 0) {
                for (int y = 0; y < aJAnswers.length(); y++) {
                    JSONObject answer = aJAnswers.getJSONObject(y);
                    // The loop position y becomes the answer's index, which onClickAnswer compares
                    // against when marking the chosen answer.
                    answerArrayList.add(new MQuizAnswer(answer.getString("text"), answer.getString("feedback"), answer.getBoolean("value"),y));
                }
            }
            int index = j.getInt("index");
            arrayListQuestions.set(index,new MQuizQuestion(j.getString("text"), index, answerArrayList));

        }

    }
    /**
     * Loads the questions with a background Parse query. With the new-style flag, one shared class
     * is filtered on mod_id with whereMatches, which treats the fragment tag as a regular
     * expression; otherwise the class name is built from the tag. Results are stored by each
     * object's index field, as in prepareQuizNew, and a failed query is only logged.
     */
    private void prepareQuiz(){
        final ParseQuery<ParseObject> queryQuestions;
        if (getHelper().isFlag_newstyle()){
            queryQuestions = ParseQuery.getQuery("question_310633664285247485").whereMatches("mod_id",getTag());
        }else {
            queryQuestions = ParseQuery.getQuery("question_" + getTag());
        }
        queryQuestions.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    // The callback can arrive after the fragment has left its activity, so the
                    // results are dropped rather than applied to a detached fragment.
                    if (isAdded()) {
                        // Sized and padded to the result count, as in prepareQuizNew, so setting
                        // by index works in any order.
                        arrayListQuestions = new ArrayList<>(parseObjects.size());
                        for (int i = 0; i < parseObjects.size(); i++) {
                            arrayListQuestions.add(null);
                        }
                        for (int i = 0; i < parseObjects.size(); i++) {
                            ParseObject question = parseObjects.get(i);
                            String text = question.getString("text");
                            int index = question.getInt("index");
                            // Each answer is a map with text, feedback and value keys; a question
                            // without an answers field gets an empty list.
                            ArrayList<HashMap<String, ?>> answerList = (ArrayList<HashMap<String, ?>>) question.get("answers");
                            ArrayList<MQuizAnswer> answerArrayList = new ArrayList<>();
                            if (answerList != null) {
                                for (int y = 0; y < answerList.size(); y++) {
                                    HashMap<String, ?> answer = answerList.get(y);
                                    answerArrayList.add(new MQuizAnswer((String) answer.get("text"), (String) answer.get("feedback"), (Boolean) answer.get("value"),y));
                                }
                            }
                            MQuizQuestion deserializedQuestion = new MQuizQuestion(text, index, answerArrayList);
                            arrayListQuestions.set(deserializedQuestion.getIndex(), deserializedQuestion);
                        }
                        setScreenShotReady();
                    }
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the score bands from settings.levels of the module data, then activates the start
     * card: the click listener goes on, the label shows and the wheel hides. If any band is
     * malformed, the method throws before that point and the card keeps its wheel.
     */
    private void prepareResultsNew(JSONObject modData) throws JSONException {
        JSONObject jSettings = modData.getJSONObject("settings");
        JSONArray jsRanges = jSettings.getJSONArray("levels");
        arrmQuizResults = new ArrayList<>();
        for (int i = 0;i<jsRanges.length();i++){
            JSONObject rng = jsRanges.getJSONObject(i);
            int rangeFrom = rng.getInt("range_from");
            int rangeTo = rng.getInt("range_to");
            String text =  rng.getString("text");
            String title = rng.getString("title");
            arrmQuizResults.add(new MQuizResult(rangeFrom, rangeTo, text, title));
        }
        buttonStartQuiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQuiz();
            }
        });
        // The label and wheel are swapped only here and in prepareResults, together with attaching
        // the listener, so a tap reaches startQuiz only once score bands exist.
        textViewButton.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.INVISIBLE);
    }

    /**
     * Parse counterpart of prepareResultsNew, choosing the class the same way prepareQuiz does. On
     * success it replaces the bands and activates the start card; on failure it offers a retry
     * that reruns both queries.
     */
    private void prepareResults(){
        final ParseQuery<ParseObject> queryResults;
        if (getHelper().isFlag_newstyle()){
            queryResults = ParseQuery.getQuery("result_310633664285247485").whereMatches("mod_id",getTag());
        }else {
            queryResults = ParseQuery.getQuery("result_"+getTag());
        }
        queryResults.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null){
                    if (isAdded()){
                        // A fresh list replaces any earlier bands, so a retry or redraw does not
                        // append duplicates.
                        arrmQuizResults = new ArrayList<>();
                        for (int i = 0; i < parseObjects.size(); i++) {
                            ParseObject result = parseObjects.get(i);
                            int rangeFrom = result.getInt("range_from");
                            int rangeTo = result.getInt("range_to");
                            String title = result.getString("title");
                            String text =  result.getString("text");
                            arrmQuizResults.add(new MQuizResult(rangeFrom, rangeTo, text, title));
                        }
                        buttonStartQuiz.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startQuiz();
                            }
                        });
                        textViewButton.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.INVISIBLE);
                    }
                }else{
                    e.printStackTrace();
                    // The wheel stops and the message offers to ask again, e.g. once the network
                    // is back; the questions are asked for again too, as they fail alike.
                    if (isAdded()) {
                        loadingView.setVisibility(View.INVISIBLE);
                        Snackbar.make(scrollViewContainer, R.string.mquiz_load_failed, Snackbar.LENGTH_INDEFINITE).setAction(R.string.mquiz_retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadingView.setVisibility(View.VISIBLE);
                                prepareQuiz();
                                prepareResults();
                            }
                        }).show();
                    }
                }
            }
        });
    }

    /**
     * Inclusive on both ends: with min 50 and max 100, both 50 and 100 are in range.
     */
    private boolean isInRange(int min,int max,int num){
        return (num >= min && num <= max);
    }

    /**
     * Advances questionPosition first, then slides the panel one screen width to the left. When
     * that slide ends, the panel jumps to the right edge, changeQuestion renders the new position,
     * and the panel slides back in. Past the last question, changeQuestion switches to the results
     * instead.
     */
    private void nextQuestion() {
        questionPosition++;
        // Read once and captured, so the slide-out and the later reposition use the same width.
        final int screenX = Units.getScreenSize(context).getX();
        final RelativeLayout llHolder = popUpQuizViews.getRelativeLayoutQuestionContainer();
        llHolder.animate().translationX(-screenX).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                animationEnded = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Moves the panel off screen on the right so the slide-in comes from that side.
                llHolder.setX(screenX);
                changeQuestion();
                startSlideInAnimation(llHolder);
                animationEnded = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animationEnded = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Renders the popup for questionPosition. A position inside the list shows that question and
     * reuses the answer cards; a position at or past the end sets -2 and shows the result list.
     * Since -2 is always below the list size, a start after the result screen enters the first
     * branch, which resets to the first question and unhides the panel.
     */
    private void changeQuestion() {
        if (arrayListQuestions != null) {
            if (questionPosition < arrayListQuestions.size()) {
                if (questionPosition == -2) {
                    if (recyclerAdapterResult != null) {
                        recyclerAdapterResult = null;
                    }
                    popUpQuizViews.getRelativeLayoutQuestionContainer().setVisibility(View.VISIBLE);
                    questionPosition = 0;
                }
                // The counter shows the one-based position over the total, so position 2 of 5
                // reads 3/5.
                popUpQuizViews.getTextViewQuestionNumbers().setText(String.valueOf(questionPosition+1) + "/" + arrayListQuestions.size());
                popUpQuizViews.getTextViewQuestion().setText(arrayListQuestions.get(questionPosition).getQuestion());
                ArrayList<MQuizAnswer> answers = arrayListQuestions.get(questionPosition).getMQuizAnswers();
                LinearLayout answerHolder = popUpQuizViews.getLlQuestionHolder();
                for (int i = 0; i < answers.size(); i++) {
                    // Child 0 of the holder is the question text, so the card for answer i is
                    // child i + 1. Cards left over from a question with more answers are reused,
                    // and missing ones are built and appended.
                    CardView cv = (CardView) answerHolder.getChildAt(i + 1);
                    LinearLayout llAnswer;
                    if (cv != null) {
                        cv.setVisibility(View.VISIBLE);
                        llAnswer = (LinearLayout) cv.getChildAt(0);
                        llAnswer.setVisibility(View.VISIBLE);
                    } else {
                        cv = popUpQuizViews.getCardViewAnswer(answers.get(i));
                        llAnswer = (LinearLayout) cv.getChildAt(0);
                        answerHolder.addView(cv);
                    }
                    // Inside each card, child 0 is the row built by getLlAnswerHolder, whose child
                    // 0 is the answer text and child 1 the arrow.
                    CustomTextView tvAnswer = (CustomTextView) llAnswer.getChildAt(0);
                    FontAwesomeTextView faTextViewArrow = (FontAwesomeTextView) llAnswer.getChildAt(1);
                    tvAnswer.setText(answers.get(i).getText());
                    // An answer chosen earlier, for example when stepping back with
                    // previousQuestion, is drawn in the link colour.
                    if (answers.get(i).isAnswered()){
                        tvAnswer.setTextColor(Color.parseColor(designHelper.getContent().getColors().getLink()));
                        faTextViewArrow.setTextColor(Color.parseColor(designHelper.getContent().getColors().getLink()));
                    }else{
                        tvAnswer.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));
                        faTextViewArrow.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));
                    }
                    // onClickAnswer reads this tag to learn which answer a card stands for, so it
                    // must be refreshed on every render of a reused card.
                    cv.setTag(answers.get(i));
                }
                // Hides leftover cards: with 4 cards built and 2 answers, children 3 and 4 become
                // GONE.
                for (int i = answers.size(); i < answerHolder.getChildCount() - 1; i++) {
                    answerHolder.getChildAt(i + 1).setVisibility(View.GONE);
                }
            } else {
                // Marks the result screen so that back, state restore and the next start treat it
                // differently.
                questionPosition = -2;
                popUpQuizViews.getRelativeLayoutQuestionContainer().setVisibility(View.GONE);
                // Once created, the result list is the frame's second child after the question
                // panel, so later runs find it again here.
                resultContainer = (RecyclerView) popUpQuizViews.getFrameLayoutBackground().getChildAt(1);
                // Scoring runs before the adapter is built because it also sets correctAnswers,
                // which the adapter receives.
                MQuizResult result = calculateScore();
                if (resultContainer == null) {
                    resultContainer = new RecyclerView(context);
                    FrameLayout.LayoutParams resultContainerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    resultContainer.setLayoutParams(resultContainerParams);
                    resultContainer.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));
                    RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(context);
                    resultContainer.setLayoutManager(linearLayoutManager);
                    popUpQuizViews.getFrameLayoutBackground().addView(resultContainer);
                } else {
                    resultContainer.setVisibility(View.VISIBLE);
                }
                recyclerAdapterResult = new MQuizRecyclerAdapterResult(arrayListQuestions, result, designHelper, settings, correctAnswers);
                resultContainer.setVisibility(View.VISIBLE);
                resultContainer.setAdapter(recyclerAdapterResult);
                // Runs now that resultContainer is set, so its margins get applied.
                updateGraphics();
                // The list starts one screen width to the right and slides to translation 0.
                resultContainer.setX(Units.getScreenSize(context).getX());
                resultContainer.setAlpha(1);
                resultContainer.animate().translationX(0).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        animationEnded = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // updateGraphics runs again after the slide, reapplying margins and
                        // colours.
                        animationEnded = true;
                        updateGraphics();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        animationEnded = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
        }
    }

    /**
     * Mirror of nextQuestion: steps questionPosition back and slides the panel out to the right.
     * After changeQuestion renders the earlier question, the panel comes back in from the left.
     * onBackPressed calls it only when the position is above 0, so it does not go below the first
     * question.
     */
    private void previousQuestion() {
        questionPosition--;
        final int screenX = Units.getScreenSize(context).getX();
        final RelativeLayout llHolder = popUpQuizViews.getRelativeLayoutQuestionContainer();
        llHolder.animate().translationX(screenX).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                animationEnded = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Moves the panel off screen on the left for the return slide.
                llHolder.setX(-screenX);
                changeQuestion();
                startSlideInAnimation(llHolder);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animationEnded = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Counts answers that are both chosen and marked correct; onClickAnswer marks one answer per
     * question, so each question adds at most one. The count becomes a truncated whole percentage,
     * and the first score band containing it is returned, or null when none does. With 7 right out
     * of 9, 7 / 9 * 100 is 77.7 and the cast gives 77. totalQuestions is not zero here, because
     * startQuiz opens the popup only with at least one question.
     */
    private MQuizResult calculateScore() {
        int totalQuestions = arrayListQuestions.size();
        correctAnswers = 0;
        for(int i = 0;i<totalQuestions;i++){
            ArrayList<MQuizAnswer> answers = arrayListQuestions.get(i).getMQuizAnswers();
            for (int x = 0;x<answers.size();x++){
                if (answers.get(x).getValue() && answers.get(x).isAnswered()){
                    correctAnswers++;
                }
            }
        }
        int percentageCorrect = (int) (((float) correctAnswers / (float) totalQuestions) * 100);
        for (int i = 0;i<arrmQuizResults.size();i++){
            if (isInRange(arrmQuizResults.get(i).getRangeFrom(), arrmQuizResults.get(i).getRangeTo(), percentageCorrect)){
                return arrmQuizResults.get(i);
            }
        }
        return null;
    }

    /**
     * Clears every chosen answer so the next run starts blank, and hides the result list.
     * questionPosition is left to the callers: cancel sets it to 0, and after the result screen
     * changeQuestion resets the -2.
     */
    private void cleanUp() {
        // Expects the questions to be loaded; it is reached only from the popup, which startQuiz
        // opens only when questions exist.
        for (MQuizQuestion question : arrayListQuestions){
            for (MQuizAnswer answer : question.getMQuizAnswers()){
                answer.setAnswered(false);
            }
        }
        if (resultContainer != null){
            resultContainer.setVisibility(View.GONE);
        }
    }
    /**
     * Builds a 1 dp line in the design's detail colour. getCardViewAnswer replaces its
     * LinearLayout params and pins it as a divider at the bottom of each answer card.
     */
    private View getEmptyBorderView(){
        View borderView = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Units.dpToPx(context, 1));
        borderView.setLayoutParams(params);
        borderView.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getDetail()));
        return borderView;
    }
    /**
     * Builds and holds the popup's view tree. The background frame holds the question panel, which
     * holds the position counter, a scroll view below it, and the cancel button at the bottom
     * right. The scroll view holds the question text followed by the answer cards. Getters with a
     * null check always return one shared instance, while the answer getters build a new view on
     * every call.
     */
    private class PopUpQuizViews{
        FrameLayout frameLayoutBackground;
        RelativeLayout relativeLayoutQuestionContainer;
        CustomTextView textViewQuestionNumbers;
        ScrollView scrollViewQuestion;
        LinearLayout llQuestionHolder;
        CustomTextView textViewQuestion;
        CardView cardViewAnswer;
        LinearLayout llAnswerHolder;
        CustomTextView textViewAnswer;
        FontAwesomeTextView textViewArrowRight;
        CustomTextView buttonCancel;
        /**
         * Initialised before the constructor body runs, so VIEW_MARGINS is ready when the side
         * margins and containers below use it.
         */
        private int VIEW_MARGINS = Units.dpToPx(context, 15);
        private int VIEW_MARGINS_LEFT_RIGHT;
        private PopUpQuizViews(){
            // Same 1100 dp rule as updateGraphics, which later overwrites these margins on the
            // panel.
            boolean isScreenSmall = (Units.actualWidthToDP(context, Units.getScreenSize(context).getX()) < 1100);
            if (isScreenSmall){
                VIEW_MARGINS_LEFT_RIGHT = VIEW_MARGINS;
            }else{
                VIEW_MARGINS_LEFT_RIGHT = Units.getScreenSize(context).getX() / 4;
            }
            frameLayoutBackground = getFrameLayoutBackground();
            relativeLayoutQuestionContainer = getRelativeLayoutQuestionContainer();
            frameLayoutBackground.addView(relativeLayoutQuestionContainer);
            // The counter has to be created, with its generated id, before getScrollViewQuestion
            // reads that id for its BELOW rule.
            textViewQuestionNumbers = getTextViewQuestionNumbers();
            relativeLayoutQuestionContainer.addView(textViewQuestionNumbers);
            scrollViewQuestion = getScrollViewQuestion();
            relativeLayoutQuestionContainer.addView(scrollViewQuestion);
            llQuestionHolder = getLlQuestionHolder();
            scrollViewQuestion.addView(llQuestionHolder);
            textViewQuestion = getTextViewQuestion();
            llQuestionHolder.addView(textViewQuestion);
            textViewAnswer = getTextViewAnswer();

            buttonCancel = getButtonCancel();
            relativeLayoutQuestionContainer.addView(buttonCancel);
            // Clears the chosen answers and fades the panel and the background together. The
            // window is dismissed when the panel fade ends, and questionPosition goes back to 0 so
            // the next start opens on the first question.
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cleanUp();
                    if (popupWindowQuiz != null && popupWindowQuiz.isShowing()) {
                        relativeLayoutQuestionContainer.animate().alpha(0).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                animationEnded = false;
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                animationEnded = true;
                                popupWindowQuiz.dismiss();
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                animationEnded = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        }).start();
                        // The background fade runs alongside without a listener; the dismiss is
                        // driven by the panel fade above.
                        frameLayoutBackground.animate().alpha(0).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).start();
                        questionPosition = 0;
                    }

                }
            });

        }
        /**
         * Lazily built root of the popup; the PopupWindow wraps this same frame, and the result
         * list is added as its second child.
         */
        public FrameLayout getFrameLayoutBackground(){
            if (frameLayoutBackground == null){
                frameLayoutBackground = new FrameLayout(context);
                frameLayoutBackground.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                frameLayoutBackground.setBackgroundColor(Color.parseColor("#33000000"));
            }
            return frameLayoutBackground;
        }
        /**
         * Panel in the design's foreground colour; its margins are set here once and later updated
         * by updateGraphics.
         */
        public RelativeLayout getRelativeLayoutQuestionContainer(){
            if (relativeLayoutQuestionContainer == null){
                relativeLayoutQuestionContainer = new RelativeLayout(context);
                FrameLayout.LayoutParams frameLayoutQuestionHolderParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
                frameLayoutQuestionHolderParams.setMargins(VIEW_MARGINS_LEFT_RIGHT, VIEW_MARGINS, VIEW_MARGINS_LEFT_RIGHT, VIEW_MARGINS);
                relativeLayoutQuestionContainer.setLayoutParams(frameLayoutQuestionHolderParams);
                relativeLayoutQuestionContainer.setPadding(VIEW_MARGINS, VIEW_MARGINS, VIEW_MARGINS, VIEW_MARGINS);
                relativeLayoutQuestionContainer.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));
            }
            return relativeLayoutQuestionContainer;
        }
        public CustomTextView getTextViewQuestionNumbers(){
            if (textViewQuestionNumbers == null){
                textViewQuestionNumbers = new CustomTextView(context);
                RelativeLayout.LayoutParams layoutParamsNumbers = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsNumbers.setMargins(0, VIEW_MARGINS, 0, VIEW_MARGINS);
                textViewQuestionNumbers.setLayoutParams(layoutParamsNumbers);
                // A generated id is needed because RelativeLayout rules refer to siblings by id.
                textViewQuestionNumbers.setId(ViewId.generateViewId());
                textViewQuestionNumbers.setGravity(Gravity.CENTER);
            }
            return textViewQuestionNumbers;
        }
        public ScrollView getScrollViewQuestion(){
            if (scrollViewQuestion == null){
                scrollViewQuestion = new ScrollView(context);
                scrollViewQuestion.setFillViewport(true);
                RelativeLayout.LayoutParams layoutParamsScrollViewQuestion = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                scrollViewQuestion.setPadding(VIEW_MARGINS, 0, VIEW_MARGINS, VIEW_MARGINS);
                // Places the scroll view directly below the counter, so the question and answers
                // scroll beneath it.
                layoutParamsScrollViewQuestion.addRule(RelativeLayout.BELOW,textViewQuestionNumbers.getId());
                scrollViewQuestion.setLayoutParams(layoutParamsScrollViewQuestion);
            }
            return scrollViewQuestion;
        }
        public LinearLayout getLlQuestionHolder(){
            if (llQuestionHolder == null){
                llQuestionHolder = new LinearLayout(context);
                FrameLayout.LayoutParams llQuestionHolderParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
                llQuestionHolder.setLayoutParams(llQuestionHolderParams);
                llQuestionHolder.setOrientation(LinearLayout.VERTICAL);
            }
            return llQuestionHolder;
        }
        public CustomTextView getTextViewQuestion(){
            if (textViewQuestion == null){
                textViewQuestion = new CustomTextView(context);
                LinearLayout.LayoutParams textViewQuestionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                textViewQuestionParams.setMargins(0,VIEW_MARGINS,0,VIEW_MARGINS);
                textViewQuestion.setLayoutParams(textViewQuestionParams);
                textViewQuestion.setFontStyle(designHelper.getContent().getFonts().getText().getName());
                textViewQuestion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getContent().getFonts().getText().getSize());
            }
            return textViewQuestion;
        }
        /**
         * Builds a fresh card on each call: a flat, square card holding the text-and-arrow row and
         * a bottom divider, with the shared onClickAnswer listener. The answer argument only
         * supplies the first text; changeQuestion sets text, colours and tag on every render.
         */
        public CardView getCardViewAnswer(MQuizAnswer answer){
            cardViewAnswer = new CardView(context);
            LinearLayout.LayoutParams cardViewAnswerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            cardViewAnswer.setLayoutParams(cardViewAnswerParams);
            cardViewAnswer.setCardBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));
            cardViewAnswer.setRadius(0);
            cardViewAnswer.setCardElevation(0);
            int padding = Units.dpToPx(context,12);
            cardViewAnswer.setPadding(padding, padding, padding, padding);
            cardViewAnswer.setForeground(getSelectedItemDrawable());
            cardViewAnswer.setClickable(true);
            cardViewAnswer.addView(getLlAnswerHolder(answer.getText()));
            cardViewAnswer.setOnClickListener(onClickAnswer);
            View borderView = getEmptyBorderView();
            // FrameLayout params because CardView lays out its children as a frame; bottom gravity
            // pins the divider to the card's lower edge.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Units.dpToPx(context, 1));
            layoutParams.gravity = Gravity.BOTTOM;
            borderView.setLayoutParams(layoutParams);
            cardViewAnswer.addView(borderView);
            return cardViewAnswer;
        }
        /**
         * Row with the answer text first and the arrow second; changeQuestion depends on this
         * child order.
         */
        public LinearLayout getLlAnswerHolder(String answer){
            llAnswerHolder = new LinearLayout(context);
            FrameLayout.LayoutParams llAnswerHolderParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            llAnswerHolderParams.setMargins(0, VIEW_MARGINS, 0, VIEW_MARGINS);
            llAnswerHolder.setLayoutParams(llAnswerHolderParams);
            llAnswerHolder.setOrientation(LinearLayout.HORIZONTAL);
            CustomTextView answerText = getTextViewAnswer();
            answerText.setText(answer);
            llAnswerHolder.addView(answerText);
            llAnswerHolder.addView(getTextViewArrowRight());
            return llAnswerHolder;
        }
        public CustomTextView getTextViewAnswer(){
            textViewAnswer = new CustomTextView(context);
            LinearLayout.LayoutParams textViewAnswerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1);
            textViewAnswerParams.gravity = Gravity.CENTER_VERTICAL;
            textViewAnswer.setLayoutParams(textViewAnswerParams);
            textViewAnswer.setFontStyle(designHelper.getContent().getFonts().getText().getName());
            textViewAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getContent().getFonts().getText().getSize());
            return textViewAnswer;
        }
        public FontAwesomeTextView getTextViewArrowRight(){
            textViewArrowRight = new FontAwesomeTextView(context);
            LinearLayout.LayoutParams textViewArrowRightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,9);
            textViewArrowRightParams.setMargins(VIEW_MARGINS,0,0,0);
            textViewArrowRight.setLayoutParams(textViewArrowRightParams);
            textViewArrowRight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            textViewArrowRight.setText(getString(R.string.icon_angle_right));
            textViewArrowRight.setTextColor(Color.parseColor(designHelper.getContent().getColors().getLink()));
            textViewArrowRight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getContent().getFonts().getText().getSize());
            return textViewArrowRight;
        }
        /**
         * Text button at the bottom right, using the platform's cancel string and the link colour.
         */
        public CustomTextView getButtonCancel(){
            if (buttonCancel == null){
                buttonCancel = new CustomTextView(context);
                RelativeLayout.LayoutParams textViewCloseParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                textViewCloseParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                textViewCloseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                buttonCancel.setGravity(Gravity.RIGHT);
                buttonCancel.setLayoutParams(textViewCloseParams);
                buttonCancel.setFontStyle(designHelper.getContent().getFonts().getText().getName());
                buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getContent().getFonts().getText().getSize());
                buttonCancel.setTextColor(Color.parseColor(designHelper.getContent().getColors().getLink()));
                buttonCancel.setText(android.R.string.cancel);
            }
            return buttonCancel;
        }
    }
    /**
     * Records the tapped answer as the only chosen one for the current question, replacing an
     * earlier choice when the user came back, then moves on. Taps during an animation are ignored,
     * which also keeps questionPosition from changing while a slide is running.
     */
    View.OnClickListener onClickAnswer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (animationEnded){
                MQuizAnswer mQuizAnswer = (MQuizAnswer) v.getTag();
                ArrayList<MQuizAnswer> answers = arrayListQuestions.get(questionPosition).getMQuizAnswers();
                for (int i = 0; i < answers.size(); i++) {
                    // Compares the tapped answer's stored index with each position; since the
                    // indexes are the answer positions, exactly one answer ends up chosen.
                    if (mQuizAnswer.getIndex() == i) {
                        answers.get(i).setAnswered(true);
                    } else {
                        answers.get(i).setAnswered(false);
                    }
                }
                nextQuestion();
            }
        }
    };
    /**
     * Gate shared by the animation listeners and the tap and back handlers; it is false while a
     * popup slide or fade is running.
     */
    boolean animationEnded = true;
    /**
     * While the popup is showing, back is consumed. On the result screen it clears answers and
     * fades the window out; past the first question it steps back; on the first question it fades
     * out and closes. Without the popup the press goes to the superclass.
     */
    @Override
    public boolean onBackPressed() {
        if (animationEnded){
            if (popupWindowQuiz != null && popupWindowQuiz.isShowing()){
                if (questionPosition == -2){
                    // questionPosition stays -2 here; changeQuestion resets it to 0 when the quiz
                    // is started again.
                    cleanUp();
                    popUpQuizViews.getFrameLayoutBackground().animate().alpha(0).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            popupWindowQuiz.dismiss();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).start();
                }else if (questionPosition > 0){
                    previousQuestion();
                }else{
                    // The panel and the background fade together, as with cancel, and the window
                    // closes when the panel fade ends.
                    popUpQuizViews.getRelativeLayoutQuestionContainer().animate().alpha(0).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                animationEnded = false;
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                animationEnded = true;
                                popupWindowQuiz.dismiss();
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                animationEnded = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                    }).start();
                    popUpQuizViews.getFrameLayoutBackground().animate().alpha(0).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).start();
                }
                return true;
            }
            return super.onBackPressed();
        }
        // Back presses during an animation are consumed, so they cannot close or move the popup
        // mid-slide.
        return true;
    }

    /**
     * isRemoving is true only when the fragment itself is being removed, so a plain pause, such as
     * another activity on top, leaves the popup open.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isRemoving()){
            if (popupWindowQuiz != null && popupWindowQuiz.isShowing()){
                popupWindowQuiz.dismiss();
            }
        }
    }

    /**
     * Same check as onPause, for removals that reach onStop.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (isRemoving()){
            if (popupWindowQuiz != null && popupWindowQuiz.isShowing()){
                popupWindowQuiz.dismiss();
            }
        }
    }
}
