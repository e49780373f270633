/*
 * Turns the quiz's questions, the matched result level and a count of correct answers into the
 * rows of a result list. onCreateViewHolder builds each row's widgets in code by view type, and
 * onBindViewHolder fills them from the fields set in the constructor. The two holder classes only
 * keep references to the created text views, which have no ids to look up. The chosen answer is
 * found from each answer's answered flag at bind time, so those flags must be set before the list
 * is shown.
 */
package com.jalvora.id_270760132013458521.modules.mQuiz;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.font.CustomTextView;

import java.util.ArrayList;

/**
 * The quiz's result screen. Row 0 shows the score and the result level whose range holds it
 * (title and text; left out when no level matched, i.e. result is null). Every following row
 * shows one question in order, the answer chosen for it, whether that answer is correct, and the
 * answer's feedback. The rows are built in code, like the quiz's other views.
 */
public class MQuizRecyclerAdapterResult extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_RESULT = 0;
    private static final int TYPE_QUESTION = 1;

    /**
     * Row n (n ≥ 1) shows questions.get(n - 1); the list must not be null, since getItemCount and
     * the score read its size.
     */
    private ArrayList<MQuizQuestion> questions;
    private MQuizResult result;
    private JsonHelper.DesignHelper designHelper;
    /**
     * Shown as given against questions.size(); it is not recounted from the answered flags.
     */
    private int correctAnswers;

    /**
     * The settings are accepted with the quiz's other data; the list itself shows only the score,
     * the result and the questions.
     */
    public MQuizRecyclerAdapterResult(ArrayList<MQuizQuestion> questions, MQuizResult result, JsonHelper.DesignHelper designHelper, MQuizSettings settings, int correctAnswers) {
        this.questions = questions;
        this.result = result;
        this.designHelper = designHelper;
        this.correctAnswers = correctAnswers;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the result row, so position 3 gets TYPE_QUESTION and shows the third
        // question.
        return position == 0 ? TYPE_RESULT : TYPE_QUESTION;
    }

    @Override
    public int getItemCount() {
        // The extra row is the result row; an empty question list still gives one row with a score
        // of correctAnswers out of 0.
        return questions.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        JsonHelper.Content content = designHelper.getContent();
        // The same 15 dp serves as the row's padding on all sides and as the separator's top
        // margin.
        int padding = Units.dpToPx(context, 15);

        LinearLayout llRow = new LinearLayout(context);
        llRow.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        llRow.setOrientation(LinearLayout.VERTICAL);
        llRow.setPadding(padding, padding, padding, padding);

        // Creation branches on the view type, while binding branches on the holder's class; both
        // rest on position 0 alone being TYPE_RESULT.
        if (viewType == TYPE_RESULT) {
            CustomTextView textViewScore = getTextView(context, content.getFonts().getSubtitle(), content.getColors().getSubtitle());
            CustomTextView textViewTitle = getTextView(context, content.getFonts().getTitle(), content.getColors().getTitle());
            CustomTextView textViewText = getTextView(context, content.getFonts().getText(), content.getColors().getText());
            llRow.addView(textViewScore);
            llRow.addView(textViewTitle);
            llRow.addView(textViewText);
            return new ResultViewHolder(llRow, textViewScore, textViewTitle, textViewText);
        } else {
            CustomTextView textViewQuestion = getTextView(context, content.getFonts().getTitle(), content.getColors().getTitle());
            CustomTextView textViewAnswer = getTextView(context, content.getFonts().getText(), content.getColors().getText());
            CustomTextView textViewFeedback = getTextView(context, content.getFonts().getText(), content.getColors().getText());
            llRow.addView(textViewQuestion);
            llRow.addView(textViewAnswer);
            llRow.addView(textViewFeedback);
            // A thin line in the detail colour separates the questions.
            View border = new View(context);
            LinearLayout.LayoutParams borderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Units.dpToPx(context, 1));
            borderParams.setMargins(0, padding, 0, 0);
            border.setLayoutParams(borderParams);
            border.setBackgroundColor(Color.parseColor(content.getColors().getDetail()));
            llRow.addView(border);
            return new QuestionViewHolder(llRow, textViewQuestion, textViewAnswer, textViewFeedback);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        if (holder instanceof ResultViewHolder) {
            ResultViewHolder resultHolder = (ResultViewHolder) holder;
            // mquiz_score is formatted with the correct count first and the total second, e.g. 3
            // and 5.
            resultHolder.textViewScore.setText(context.getString(R.string.mquiz_score, correctAnswers, questions.size()));
            // Both branches set the visibility, so a reused holder never keeps the state of an
            // earlier bind.
            if (result != null) {
                resultHolder.textViewTitle.setVisibility(View.VISIBLE);
                resultHolder.textViewText.setVisibility(View.VISIBLE);
                resultHolder.textViewTitle.setText(result.getTitle());
                resultHolder.textViewText.setText(result.getText());
            } else {
                resultHolder.textViewTitle.setVisibility(View.GONE);
                resultHolder.textViewText.setVisibility(View.GONE);
            }
        } else {
            QuestionViewHolder questionHolder = (QuestionViewHolder) holder;
            // Subtracting one skips the result row, and the prefix uses the position itself, so
            // position 1 shows question 0 as "1. ...".
            MQuizQuestion question = questions.get(position - 1);
            questionHolder.textViewQuestion.setText(position + ". " + question.getQuestion());

            MQuizAnswer chosen = null;
            // The loop does not stop at a match, so if several answers are marked the last of them
            // is taken.
            for (MQuizAnswer answer : question.getMQuizAnswers()) {
                if (answer.isAnswered()) {
                    chosen = answer;
                }
            }
            // An unanswered question shows only its text; returning here skips the colour and
            // feedback steps below.
            if (chosen == null) {
                questionHolder.textViewAnswer.setVisibility(View.GONE);
                questionHolder.textViewFeedback.setVisibility(View.GONE);
                return;
            }
            JsonHelper.Colors colors = designHelper.getContent().getColors();
            // A correct answer is shown in the link colour, a wrong one in the detail colour.
            String verdict = context.getString(chosen.getValue() ? R.string.mquiz_answer_correct : R.string.mquiz_answer_wrong);
            questionHolder.textViewAnswer.setVisibility(View.VISIBLE);
            questionHolder.textViewAnswer.setText(verdict + ": " + chosen.getText());
            questionHolder.textViewAnswer.setTextColor(Color.parseColor(chosen.getValue() ? colors.getLink() : colors.getDetail()));
            // Null and empty feedback are treated alike and hide the view, so no blank line is
            // left under the answer.
            if (chosen.getFeedback() != null && !chosen.getFeedback().isEmpty()) {
                questionHolder.textViewFeedback.setVisibility(View.VISIBLE);
                questionHolder.textViewFeedback.setText(chosen.getFeedback());
            } else {
                questionHolder.textViewFeedback.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives each text view full width, 5 dp above and below, the design's font name, its size in
     * dp and the colour string parsed by Color.parseColor.
     */
    private CustomTextView getTextView(Context context, JsonHelper.Font font, String color) {
        CustomTextView textView = new CustomTextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = Units.dpToPx(context, 5);
        params.setMargins(0, margin, 0, margin);
        textView.setLayoutParams(params);
        textView.setFontStyle(font.getName());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font.getSize());
        textView.setTextColor(Color.parseColor(color));
        return textView;
    }

    /**
     * Holds the score, level title and level text views, added to the row in that order.
     */
    static class ResultViewHolder extends RecyclerView.ViewHolder {
        CustomTextView textViewScore;
        CustomTextView textViewTitle;
        CustomTextView textViewText;

        ResultViewHolder(View itemView, CustomTextView textViewScore, CustomTextView textViewTitle, CustomTextView textViewText) {
            super(itemView);
            this.textViewScore = textViewScore;
            this.textViewTitle = textViewTitle;
            this.textViewText = textViewText;
        }
    }

    /**
     * Holds the question, answer and feedback views; the separator is added after them but needs
     * no reference, as its look never changes on bind.
     */
    static class QuestionViewHolder extends RecyclerView.ViewHolder {
        CustomTextView textViewQuestion;
        CustomTextView textViewAnswer;
        CustomTextView textViewFeedback;

        QuestionViewHolder(View itemView, CustomTextView textViewQuestion, CustomTextView textViewAnswer, CustomTextView textViewFeedback) {
            super(itemView);
            this.textViewQuestion = textViewQuestion;
            this.textViewAnswer = textViewAnswer;
            this.textViewFeedback = textViewFeedback;
        }
    }
}
