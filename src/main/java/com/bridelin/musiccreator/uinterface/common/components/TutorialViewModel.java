/*
 * A ViewModel holding a Genre and a text string, so both outlive configuration changes of their
 * owner; both stay null until set.
 */
package com.bridelin.musiccreator.uinterface.common.components;

import androidx.lifecycle.ViewModel;

import app.music.model.Genre;

public class TutorialViewModel extends ViewModel {
    Genre tutorial;
    String text;

    public Genre getTutorial() {
        return tutorial;
    }

    public String getText() {
        return text;
    }

    public void setTutorial(Genre tutorial) {
        this.tutorial = tutorial;
    }

    public void setText(String text) {
        this.text = text;
    }

}
