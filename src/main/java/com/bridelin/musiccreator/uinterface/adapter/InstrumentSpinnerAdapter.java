/*
 * Renders instruments in a spinner, using one row layout with a name and an icon for both the
 * closed view and the dropdown. An item whose datetime equals the literal "downloadinstrument" is
 * drawn as a download entry, with a download icon and a lighter purple. Real instruments show
 * their own icon in the darker purple.
 */
package com.bridelin.musiccreator.uinterface.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.music.model.Instrument;

import com.bridelin.musiccreator.R;

import java.util.List;

public class InstrumentSpinnerAdapter extends ArrayAdapter<Instrument> {

    Context context;

    public InstrumentSpinnerAdapter(Context context, List<Instrument> data) {
        super(context, 0, data);
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows reuse getView, so both lists look alike.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Instrument instrument = getItem(position);
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are recycled after the first inflation, so every field below is set again on each
        // call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.content_mu_ui_instrument_spinner, parent, false);
        }

        if(convertView != null){
            TextView textView=(TextView) convertView.findViewById(R.id.instrumentName);
            ImageView imgV= (ImageView) convertView.findViewById(R.id.instrumentIcon);

            textView.setText(instrument.getName());

            // Both branches set the icon and the text colour, so a recycled row does not keep the
            // look of a different entry.
            if(instrument.getDatetime().equals("downloadinstrument")){
                imgV.setImageResource(R.drawable.ic_lb_ui_download);
                textView.setTextColor(context.getResources().getColor(R.color.purpledark, context.getTheme()));
            }else{
                imgV.setImageDrawable(instrument.getIcon(context));
                textView.setTextColor(context.getResources().getColor(R.color.purpledkdark, context.getTheme()));
            }
        }

        return convertView;
    }

}
