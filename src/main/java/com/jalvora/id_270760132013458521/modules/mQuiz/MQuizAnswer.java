package com.jalvora.id_270760132013458521.modules.mQuiz;

/**
 * One answer of a quiz question: its text, the feedback shown for it on the result screen,
 * whether it is correct, and its position in the question's answer list. "answered" marks the
 * answer the user chose for the current run.
 */
public class MQuizAnswer {

    private String text;
    private String feedback;
    private boolean value;
    private int index;
    private boolean answered;

    public MQuizAnswer(String text, String feedback, boolean value, int index) {
        this.text = text;
        this.feedback = feedback;
        this.value = value;
        this.index = index;
    }

    public String getText() {
        return text;
    }

    public String getFeedback() {
        return feedback;
    }

    /**
     * True when this is a correct answer.
     */
    public boolean getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }
}
