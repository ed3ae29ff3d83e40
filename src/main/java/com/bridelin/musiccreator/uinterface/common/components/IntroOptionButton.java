/*
 * Inflates a title, a description and an action button into a constraint layout and fills the two
 * texts from styled attributes. Attribute index 3 supplies the title and index 0 the description.
 * When index 2 is true, both text sizes change. Click listeners set on this view go to the inner
 * action button rather than to the container, and the getters return the current texts as Strings.
 */
package com.bridelin.musiccreator.uinterface.common.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.AttrIds;

import com.bridelin.musiccreator.R;

public class IntroOptionButton extends ConstraintLayout {

    private TextView titleView;
    private TextView descriptionView;
    private ImageButton actionButton;

    public IntroOptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.intro_option_button, this);
        titleView = findViewById(R.id.title);
        descriptionView = findViewById(R.id.description);
        actionButton = findViewById(R.id.actionbutton);

        CharSequence title;
        CharSequence description;
        boolean titleIsHeader;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.attrsFour, 0, 0);
        try {
            title = typedArray.getText(3);
            description = typedArray.getText(0);
            titleIsHeader = typedArray.getBoolean(2, false);
            typedArray.getBoolean(1, false);
        } finally {
            // The values are copied out before recycling, because a TypedArray must not be read
            // after recycle.
            typedArray.recycle();
        }

        if (titleIsHeader) {
            titleView.setTextSize(2.1311658E09F);
            descriptionView.setTextSize(2.1311658E09F);
        }

        float density = context.getResources().getDisplayMetrics().density;
        setTitle(title);
        setDescription(description);
    }

    public String getDescription() {
        return descriptionView.getText().toString();
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setDescription(CharSequence description) {
        descriptionView.setText(description);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Every click registration is routed to the inner button, so taps elsewhere on the
        // component do not reach this listener.
        actionButton.setOnClickListener(listener);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
