/*
 * Pairs a word with a confidence number; the word has a getter and a setter, while the confidence
 * is set only at construction.
 */
package com.baidu.voicerecognition.android;

/**
 * One recognized word or phrase with the server's confidence in it.
 */
public class Candidate implements NoProGuard {
    private String word;
    private double confidence;

    public Candidate(String word, double confidence) {
        this.word = word;
        this.confidence = confidence;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }
}
