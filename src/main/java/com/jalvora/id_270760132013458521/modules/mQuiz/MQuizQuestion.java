package com.jalvora.id_270760132013458521.modules.mQuiz;

import java.util.ArrayList;

/**
 * A quiz question: its text, its place in the quiz ("index") and its answers in order.
 */
public class MQuizQuestion {

    private String question;
    private int index;
    private ArrayList<MQuizAnswer> mQuizAnswers;

    public MQuizQuestion(String question, int index, ArrayList<MQuizAnswer> mQuizAnswers) {
        this.question = question;
        this.index = index;
        this.mQuizAnswers = mQuizAnswers;
    }

    public String getQuestion() {
        return question;
    }

    public int getIndex() {
        return index;
    }

    public ArrayList<MQuizAnswer> getMQuizAnswers() {
        return mQuizAnswers;
    }
}
