package com.zenvemex.iyc.model.gson;

/**
 * One question of the help screen with its answer.
 */
public class FAQInfo {
    private String question;

    private String answer;

    public FAQInfo(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
