/*
 * A mutable index and text pair that starts at index -1 with blank text until the setters change
 * it.
 */
package com.bridelin.musiccreator.uinterface.common.components;

public class ElementLabel {
    
    int index;
    String text;
    
    public ElementLabel() {
        this.index = -1;
        this.text = "";
    }
    
    public int getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setText(String text) {
        this.text = text;
    }
}
