package com.jalvora.id_270760132013458521.modules.mQuiz;

/**
 * A result level: the title and text shown when the percentage of correct answers lies within
 * rangeFrom and rangeTo, both inclusive.
 */
public class MQuizResult {

    private int rangeFrom;
    private int rangeTo;
    private String text;
    private String title;

    public MQuizResult(int rangeFrom, int rangeTo, String text, String title) {
        this.rangeFrom = rangeFrom;
        this.rangeTo = rangeTo;
        this.text = text;
        this.title = title;
    }

    public int getRangeFrom() {
        return rangeFrom;
    }

    public int getRangeTo() {
        return rangeTo;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }
}
