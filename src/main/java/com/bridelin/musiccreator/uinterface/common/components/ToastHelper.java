/*
 * Shows a centred toast with a custom layout that holds an icon and the message. The error flag
 * chooses between the error icon and the app's round launcher icon. The length goes straight to
 * setDuration, so it takes Toast duration values.
 */
package com.bridelin.musiccreator.uinterface.common.components;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.musiccreator.R;

public class ToastHelper {
    public static void show(Activity activity, String message, int length, boolean error) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.custom_mu_toast_layout, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
        ImageView imageView = layout.findViewById(R.id.image);
        if (error) {
            imageView.setImageResource(R.mipmap.ic_mu_musicerror);
        } else {
            imageView.setImageResource(R.mipmap.ic_launcher_round);
        }
        TextView view = layout.findViewById(R.id.text);
        view.setText(message);
        Toast toast = new Toast(activity);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(length);
        toast.setView(layout);
        toast.show();
    }
}
