/*
 * Populates a RecyclerView list of SavedItem rows and forwards button taps to a
 * ValueChangeListener. The RecyclerView calls onCreateViewHolder to inflate a row and look up its
 * views once in ComponentViewHolder. It then calls onBindViewHolder to fill that holder for a
 * given position. Binding first resets shared widget state, then picks a layout from the item's
 * type number, its downloaded flag and whether its datetime text is "request", and finally wires
 * each button to a listener method with the row's position. The item list and the listener are
 * held by reference, so the caller owns the list and must notify the adapter when it changes.
 */
package com.bridelin.musiccreator.uinterface.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.music.model.SavedItem;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.ValueChangeListener;

import java.util.List;

/**
 * Each row's look comes entirely from the SavedItem fields read during binding; the adapter keeps
 * no per-row state of its own.
 */
public class ComponentListAdapter extends RecyclerView.Adapter<ComponentListAdapter.ComponentViewHolder> {

    private Context context;
    /**
     * Shared with the caller, not copied; it may be null, in which case the list shows no rows and
     * binding does nothing.
     */
    private List<SavedItem> items;

    /**
     * Public so it can be swapped; every click handler reads this field at click time, so a new
     * listener also takes effect for rows that are already bound.
     */
    public ValueChangeListener listener;

    // CTOR with arguments
    public ComponentListAdapter(Context context, List<SavedItem> items, ValueChangeListener listener) {

        // Stores references only and validates nothing, so a null list is accepted and handled by
        // getItemCount and onBindViewHolder.
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    /***
     * Get the number of items in the list. This is a mandatory method to implement
     * @return the number of items, or 0 when there is no list
     */
    @Override
    public int getItemCount() {
        if (this.items != null) {
            return this.items.size();
        } else {
            return 0;
        }
    }

    /***
     * Binds the item at the given position to the view holder: sets the title,
     * the button states and icons depending on the item type and status, and the click listeners.
     */
    @Override
    public void onBindViewHolder(ComponentViewHolder holder, final int position) {

        // Matches getItemCount, which reports zero rows for a null list, so this return is reached
        // only if the list is cleared without notifying the adapter.
        if (this.items == null) {
            return;
        }

        // The position comes from the RecyclerView and lies in 0..getItemCount()-1 as long as
        // every change to the list has been reported to the adapter.
        SavedItem item = this.items.get(position);
        holder.title.setText(item.getName());

        // update value of requests
        if((item.getType() == 6 && item.getDatetime().equals("request"))
                || (item.getType() == 8 && item.getDatetime().equals("request")))
        {
            // Request rows of types 6 and 8 replace the stored name with requestNewRhythm filled
            // with instrumentMin; type 3 below uses rhythmMin instead.
            holder.title.setText(this.context.getString(R.string.requestNewRhythm,this.context.getString(R.string.instrumentMin)));
        }
        if((item.getType() == 3 && item.getDatetime().equals("request")))
        {
            holder.title.setText(this.context.getString(R.string.requestNewRhythm,this.context.getString(R.string.rhythmMin)));
        }

        // Default play icon so a recycled holder never keeps a previous row's icon; the play-state
        // block further down sets the final icon.
        holder.playButton.setImageResource(R.drawable.ic_mu_ui_play_24dp);
        // Captures the bound position, so a tap reports the index this row had when it was last
        // bound, not its current one.
        final View.OnClickListener clickListenerPlay = new View.OnClickListener() {
            public void onClick(View view) {
                listener.onPlayClicked(position);
            }
        };

        final View.OnClickListener clickListenerInsert = new View.OnClickListener() {
            public void onClick(View view) {
                listener.onInsertClicked(position);
            }
        };

        holder.playButton.setOnClickListener(clickListenerPlay);
        holder.insertButton.setOnClickListener(clickListenerInsert);

        // Resets the views a recycled holder may have changed for another row; the type branches
        // below then switch on only what their row needs.
        holder.playButton.setEnabled(true);
        holder.playButton.setVisibility(View.VISIBLE);
        holder.trashButton.setVisibility(View.VISIBLE);
        holder.statusImage2.setVisibility(View.INVISIBLE);
        holder.statusImage.setVisibility(View.INVISIBLE);
        holder.wavButton.setVisibility(View.INVISIBLE);
        holder.mp3Button.setVisibility(View.INVISIBLE);
        holder.midiButton.setVisibility(View.INVISIBLE);
        holder.wavButton.setEnabled(false);
        holder.mp3Button.setEnabled(false);

        // request items get no insert button
        if (item.getDatetime() != null && item.getDatetime().equals("request")) {
            holder.insertButton.setEnabled(false);
            holder.insertButton.setVisibility(View.INVISIBLE);
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
            holder.title.setTypeface(null,Typeface.BOLD);
        }
        else {
            holder.insertButton.setEnabled(true);
            holder.insertButton.setVisibility(View.VISIBLE);
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
            holder.title.setTypeface(null,Typeface.NORMAL);
        }

        // The not-downloaded checks for types 6, 8 and 3 come first, so downloaded items of those
        // types fall through to the later type-only branches, while type 1 matches its own branch
        // whatever its downloaded flag.
        if(item.getType() == 6 && !item.isDownloaded()) {
            // Together with the bought check below, insert ends enabled only when the item is
            // enabled and not bought; for example enabled=true with bought=true leaves it
            // disabled.
            if(!item.isEnabled()) {
                holder.insertButton.setEnabled(false);
            }
            else {
                holder.insertButton.setEnabled(true);
            }

            // switch the insert button for a download button
            holder.insertButton.setImageResource(R.drawable.ic_cloud_download_24px);
            if(item.isBought()) {
                holder.insertButton.setEnabled(false);
            }

            if(item.isVerspro()) {
                holder.statusImage.setVisibility(View.VISIBLE);
            }
            else {
                holder.statusImage.setVisibility(View.INVISIBLE);
            }

            holder.title.setTextColor(this.context.getColor(R.color.disabled));
            // GONE rather than INVISIBLE, so the hidden trash button also gives up its space in
            // the row.
            holder.trashButton.setVisibility(View.GONE);

            // Progress shows only for a non-zero value below 100: a position of 45 shows the bar
            // at 45, while 0 or 100 hide it.
            if(item.getPosition() != 0 && item.getPosition() < 100) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(item.getPosition());
            }
            else {
                holder.progressBar.setVisibility(View.GONE);
            }
        }
        else if (item.getType() == 8 && !item.isDownloaded()) {
            // Same layout as the not-downloaded type 6 case, except that the bought check below
            // also re-enables insert, so insert ends enabled exactly when the item is not bought.
            if(!item.isEnabled()) {
                holder.insertButton.setEnabled(false);
            }
            else {
                holder.insertButton.setEnabled(true);
            }

            // switch the insert button for a download button
            holder.insertButton.setImageResource(R.drawable.ic_cloud_download_24px);
            if(item.isBought()) {
                holder.insertButton.setEnabled(false);
            }
            else {
                holder.insertButton.setEnabled(true);
            }

            if(item.isVerspro()) {
                holder.statusImage.setVisibility(View.VISIBLE);
            }
            else {
                holder.statusImage.setVisibility(View.INVISIBLE);
            }

            holder.title.setTextColor(this.context.getColor(R.color.disabled));
            holder.trashButton.setVisibility(View.GONE);

            if(item.getPosition() != 0 && item.getPosition() < 100) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(item.getPosition());
            }
            else {
                holder.progressBar.setVisibility(View.GONE);
            }
        }
        else if (item.getType() == 3 && !item.isDownloaded()) {

            // Sets insert visible here, so a not-downloaded type 3 request row shows insert even
            // though the request check above hid it.
            holder.insertButton.setEnabled(true);
            holder.insertButton.setVisibility(View.VISIBLE);
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
            holder.title.setTextColor(ContextCompat.getColor(this.context, R.color.bluetext));
            holder.title.setTypeface(null,Typeface.NORMAL);

            if(!item.isEnabled()) {
                holder.insertButton.setEnabled(false);
            }
            else {
                holder.insertButton.setEnabled(true);
            }

            // switch the insert button for a download button
            holder.insertButton.setImageResource(R.drawable.ic_cloud_download_24px);
            // As for type 8, insert ends enabled exactly when the item is not bought, whatever
            // isEnabled returned.
            if(item.isBought()) {
                holder.insertButton.setEnabled(false);
            }
            else {
                holder.insertButton.setEnabled(true);
            }

            if(item.isVerspro()) {
                holder.statusImage.setVisibility(View.VISIBLE);
            }
            else {
                holder.statusImage.setVisibility(View.INVISIBLE);
            }

            holder.title.setTextColor(this.context.getColor(R.color.disabled));
            holder.trashButton.setVisibility(View.GONE);

            if(item.getPosition() != 0 && item.getPosition() < 100) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(item.getPosition());
            }
            else {
                holder.progressBar.setVisibility(View.GONE);
            }
        }
        else if (item.getType() == 1) {
            holder.insertButton.setEnabled(true);
            holder.trashButton.setEnabled(true);
            holder.playButton.setVisibility(View.VISIBLE);
            holder.wavButton.setEnabled(true);
            holder.mp3Button.setEnabled(true);
            holder.midiButton.setEnabled(true);
            holder.wavButton.setVisibility(View.VISIBLE);
            holder.mp3Button.setVisibility(View.VISIBLE);
            holder.midiButton.setVisibility(View.VISIBLE);
            holder.statusImage2.setVisibility(View.VISIBLE);
            holder.insertButton.setImageResource(R.drawable.ic_lb_ui_insert_24dp);
            holder.title.setTextColor(this.context.getColor(R.color.blue));

            if (item.getPosition() != 0 && item.getPosition() < 100) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(item.getPosition());
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }
        }
        else if (item.getType() == 6) {
            holder.progressBar.setVisibility(View.GONE);
            holder.insertButton.setEnabled(false);
            holder.trashButton.setEnabled(false);
            holder.trashButton.setVisibility(View.GONE);
            holder.insertButton.setImageResource(R.drawable.ic_mc_ui_transparent_24dp);

            if(item.isVerspro()) {
                holder.statusImage.setVisibility(View.VISIBLE);
            }
            else {
                holder.statusImage.setVisibility(View.INVISIBLE);
            }
        }
        else if (item.getType() == 8) {
            holder.progressBar.setVisibility(View.GONE);
            holder.insertButton.setEnabled(false);
            holder.trashButton.setEnabled(false);
            holder.trashButton.setVisibility(View.GONE);
            holder.insertButton.setImageResource(R.drawable.ic_mc_ui_transparent_24dp);

            if(item.isVerspro()) {
                holder.statusImage.setVisibility(View.VISIBLE);
            }
            else {
                holder.statusImage.setVisibility(View.INVISIBLE);
            }
        }
        else if (item.getType() == 3) {
            holder.progressBar.setVisibility(View.GONE);
            holder.insertButton.setEnabled(true);
            holder.trashButton.setEnabled(false);
            holder.trashButton.setVisibility(View.GONE);
            holder.insertButton.setImageResource(R.drawable.ic_lb_ui_insert_24dp);

            if(item.isVerspro()) {
                holder.statusImage.setVisibility(View.VISIBLE);
            }
            else {
                holder.statusImage.setVisibility(View.INVISIBLE);
            }
        }
        else {
            holder.progressBar.setVisibility(View.GONE);
            holder.insertButton.setEnabled(true);
            holder.trashButton.setEnabled(true);
            holder.playButton.setVisibility(View.VISIBLE);
            holder.wavButton.setEnabled(false);
            holder.mp3Button.setEnabled(false);
            holder.midiButton.setEnabled(false);
            holder.wavButton.setVisibility(View.INVISIBLE);
            holder.mp3Button.setVisibility(View.INVISIBLE);
            holder.midiButton.setVisibility(View.INVISIBLE);
            holder.insertButton.setImageResource(R.drawable.ic_lb_ui_insert_24dp);
        }

        // Runs after the branch chain, so this block decides the play button's final icon and
        // state for every row.
        if (item.getType() == 1) {
            holder.playButton.setEnabled(true);
            holder.playButton.setVisibility(View.VISIBLE);

            // Clears any wait animation a recycled holder left showing; setLoading(false) then
            // sets the view to GONE and stops the animation if it is running.
            holder.waitAnimView.setVisibility(View.INVISIBLE);
            holder.setLoading(false);

            // Item ids 9 and 13 never get a play button, whatever their lock state.
            if ((item.getItemId() == 9 || item.getItemId() == 13))
            {
                holder.playButton.setEnabled(false);
                holder.playButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                // A locked item shows the stop icon instead of play.
                if (item.isLocked()) {
                    holder.playButton.setImageResource(R.drawable.ic_mu_ui_stop_24dp);
                }
                else {
                    holder.playButton.setImageResource(R.drawable.ic_mu_ui_play_24dp);
                }
            }
        }
        else {
            holder.playButton.setEnabled(true);
            // Downloaded items other than type 1 show a status icon in the play slot instead of
            // play or stop, yet the button stays enabled and still reports onPlayClicked.
            if(item.isDownloaded())
            {
                // determine item status - to play or enable X to request
                if(item.getDatetime().equals("request"))
                {
                    holder.playButton.setImageResource(R.drawable.ic_mu_ui_request_element);
                }
                else
                {
                    // downloaded items are denoted by a check mark
                    holder.playButton.setImageResource(R.drawable.ic_mu_ui_check_24);
                }
            }
            else {
                holder.playButton.setVisibility(View.VISIBLE);
                holder.playButton.setEnabled(true);
                if (item.isLocked()) {
                    holder.playButton.setImageResource(R.drawable.ic_mu_ui_stop_24dp);
                }
                else {
                    holder.playButton.setImageResource(R.drawable.ic_mu_ui_play_24dp);
                }
            }
        }

        // Applied to every row after all the branches, so this size and colour are what each title
        // finally shows.
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        holder.title.setTextColor(ContextCompat.getColor(this.context, R.color.bluetext));

        // Trash, MP3, WAV and MIDI taps report the bound position just like play and insert;
        // buttons that are disabled or hidden above never fire them.
        final View.OnClickListener clickListenerTrash = new View.OnClickListener() {
            public void onClick(View view) {
                listener.onTrashClicked(position);
            }
        };

        holder.trashButton.setOnClickListener(clickListenerTrash);

        final View.OnClickListener clickListenerMp3 = new View.OnClickListener() {
            public void onClick(View view) {
                listener.onMp3Clicked(position);
            }
        };

        holder.mp3Button.setOnClickListener(clickListenerMp3);

        final View.OnClickListener clickListenerWav = new View.OnClickListener() {
            public void onClick(View view) {
                listener.onWavClicked(position);
            }
        };

        holder.wavButton.setOnClickListener(clickListenerWav);

        final View.OnClickListener clickListenerMidi = new View.OnClickListener() {
            public void onClick(View view) {
                listener.onMidiClicked(position);
            }
        };

        holder.midiButton.setOnClickListener(clickListenerMidi);
    }

    @Override
    public ComponentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent for layout params but with attachToRoot false, because the
        // RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_mu_ui_comp_list, parent, false);
        return new ComponentViewHolder(v);
    }

    /**
     * Looks up each row's view references once at creation so binding does no lookups; it also
     * holds the row's wait animation.
     */
    public static class ComponentViewHolder extends RecyclerView.ViewHolder{

        TextView title;
        ImageButton playButton;
        ImageButton insertButton;
        ImageButton trashButton;
        ImageButton wavButton;
        ImageButton mp3Button;
        ImageButton midiButton;
        ImageView statusImage;
        ImageView statusImage2;
        ProgressBar progressBar;
        ImageView waitAnimView;
        /**
         * The same object as waitDrawable, cast once so that setLoading can start and stop it
         * directly.
         */
        AnimatedVectorDrawable waitAnimation;
        Drawable waitDrawable;

        public ComponentViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvcompname);
            playButton = itemView.findViewById(R.id.btnplay);
            insertButton = itemView.findViewById(R.id.btninsert);
            trashButton = itemView.findViewById(R.id.btntrash);
            progressBar = itemView.findViewById(R.id.pbprogress);
            statusImage = itemView.findViewById(R.id.imgpro);
            wavButton = itemView.findViewById(R.id.btnwav);
            mp3Button = itemView.findViewById(R.id.btnmp3);
            midiButton = itemView.findViewById(R.id.btnmidi);
            statusImage2 = itemView.findViewById(R.id.imgpro2);

            waitAnimView = itemView.findViewById(R.id.waitanim);

            // The drawable of waitanim is read only once here; setLoading always works on this
            // cached drawable.
            waitDrawable = waitAnimView.getDrawable();

            waitAnimation =(AnimatedVectorDrawable) waitDrawable;
        }

        /**
         * When true, shows the wait view and loops its animation; when false, sets the view to
         * GONE and stops the animation if it is running.
         */
        public void setLoading(boolean isloading){
            if (isloading)
            {
                waitAnimView.setVisibility(View.VISIBLE);
                if ((waitDrawable instanceof AnimatedVectorDrawable)){
                    // restart the animation each time it ends, so it loops
                    waitAnimation.registerAnimationCallback(new Animatable2.AnimationCallback()
                    {
                        @Override
                        public void onAnimationEnd(Drawable drawable)
                        {
                            waitAnimation.start();
                        }
                    });
                    // Starts the first cycle; the callback registered above restarts each later
                    // one.
                    waitAnimation.start();
                }
            }
            else
            {
                waitAnimView.setVisibility(View.GONE);
                // Stops only a running animation, so setLoading(false) on an idle holder does
                // nothing beyond hiding the view.
                if (waitAnimation.isRunning()){
                    waitAnimation.stop();
                }
            }
        }
    }
}
