/*
 * Renders chord types in a spinner, using one row layout for both the closed spinner and its
 * dropdown. Each row shows the type's name. Pro types also get a pro badge, and their text is
 * greyed out unless the shared AppSettings reports pro. Every other row is black.
 */
package com.bridelin.musiccreator.uinterface.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppSettings;
import app.music.model.ChordMelody;

import com.bridelin.musiccreator.R;

import java.util.List;

public class ChordTypeSpinnerAdapter extends ArrayAdapter<ChordMelody.ChordType>{
    Context context;
    AppSettings proState;
    public ChordTypeSpinnerAdapter(Context context
            , List<ChordMelody.ChordType> data, AppSettings proState){
        super(context,0,data);
        this.context=context;
        this.proState=proState;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows reuse getView, so both lists look the same.
        return  getView(position,convertView,parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChordMelody.ChordType chordType = getItem(position);
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Rows are recycled, so the views below are set on every call and not only after
        // inflation.
        if(convertView==null) {
            convertView = inflater.inflate(R.layout.content_mu_ui_chordtype_spinner, parent, false);
        }
        TextView textView=(TextView) convertView.findViewById(R.id.chordTypeName);
        ImageView imgPro= (ImageView) convertView.findViewById(R.id.imgpro);
        textView.setText(chordType.getName());
        textView.setTextColor(context.getResources().getColor(R.color.purpledkdark,context.getTheme()));
        // Both branches set the icon and the colour, so a recycled row never keeps the pro badge
        // or grey text of an earlier item. The transparent icon fills the same slot for free
        // types.
        if (chordType.isPro()) {
            imgPro.setImageResource(R.drawable.ic_mc_ui_proicon);
            if (!proState.isPro) {
                textView.setTextColor(context.getResources().getColor(R.color.graysemitrans, context.getTheme()));
            } else {
                textView.setTextColor(context.getResources().getColor(R.color.black, context.getTheme()));
            }
        }else{
            imgPro.setImageResource(R.drawable.ic_mc_ui_transparent_24dp);
            textView.setTextColor(context.getResources().getColor(R.color.black, context.getTheme()));
        }
        return convertView;
    }

}
