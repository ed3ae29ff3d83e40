/*
 * Keeps the ordered list of instrument rows shown in the rhythm editor, each row pairing an
 * instrument, its icon view and its mixer channel. insertRow places entries by the instrument's
 * order value and wires the icon's callbacks to the RhythmIconListener set at the moment an event
 * fires. Because of that, setRowListener may be called before or after rows are added. Static
 * helpers turn a rhythm into a hit grid and load default instruments. Solo and mute live in the
 * channels, so updateMuteStates must run after any solo change for each channel's isSilenced to
 * reflect all rows.
 */
package app.music.model;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.bridelin.musiccreator.uinterface.callbacks.ViewVisibilityListener;
import com.bridelin.musiccreator.uinterface.rhythmcreator.RhythmIconControlView;
import com.bridelin.musiccreator.uinterface.rhythmcreator.RhythmIconListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RowManager implements Comparator<RowManager.RowEntry> {
    private static final String TAG = RowManager.class.getSimpleName();

    /**
     * Instrument ids tried in this order by loadDefaultInstruments.
     */
    public static final int[] DEFAULT_INSTRUMENT_IDS = { 6,
            7,
            5
    };

    /**
     * Kept sorted by entry position through insertRow; getRows hands out this same list, so edits
     * made through it skip that ordering.
     */
    private List<RowEntry>      rows = new ArrayList<>();
    private RhythmIconListener  rowListener;

    /**
     * One row; volume, mute and solo are read through its channel, which both constructors leave
     * non-null.
     */
    public static class RowEntry
    {
        public int                  position;
        public Instrument           instrument;
        public RhythmIconControlView      iconView;
        public RhythmInstrumentChannel channel;
        public int                  instrumentId;

        public float getVolume() {
            return channel.getVolume();
        }
        public boolean isMute() {
            return channel.isMute();
        }
        public boolean isSolo() {
            return channel.isSolo();
        }

        public RowEntry( int pos, Instrument ins, RhythmIconControlView icon) {
            position        = pos;
            instrumentId    = ins.getId();
            instrument      = ins;
            channel         = new RhythmInstrumentChannel();
            channel.setInstrumentId( instrumentId );
            iconView        = icon;
        }
        /**
         * The given channel is rewritten to this instrument's id, so a channel built for another
         * instrument is reassigned rather than rejected.
         */
        public RowEntry( int pos, Instrument ins, RhythmIconControlView icon, RhythmInstrumentChannel channel) {
            position        = pos;
            instrumentId    = ins.getId();
            instrument      = ins;
            channel.setInstrumentId( instrumentId );
            this.channel    = channel;
            iconView        = icon;
        }

        @Override
        public String toString() {
            return  "i:"+position+" ins:"+ instrument.toString() +" ric:" +channel.toString();
        }
    }
    /*================================================= methods =========*/

    public static int[][] buildGrid( Rhythm rhythm ) {
        int[][]                     grid;
        List<Instrument>            instruments = rhythm.getInstruments();

        // Rows follow the order of rhythm.getInstruments() and columns run up to getOrderIndex();
        // a cell is 1 where a note hits, otherwise 0. Every note's instrument must be in that
        // list, because a missing one gives row -1 and the array access throws. Example:
        // instruments [6,7] and order index 4; a note of 7 at position 2 sets grid[1][2], and a
        // note at position 4 is ignored.
        grid = new int[instruments.size()][rhythm.getOrderIndex()];
        for ( RhythmInstrument ri : rhythm.getNotes() ) {
            int row = indexOfInstrument( ri, rhythm.getInstruments());
            int col = ri.getPosition();
            if ( col < rhythm.getOrderIndex())
                grid[row][col] = 1;
        }
        return grid;
    }

    public static List<Instrument> loadDefaultInstruments( Context con ) throws Exception {
        List<Instrument> result = new ArrayList<>();
        // Instruments that fail to load are logged and skipped, so the result can be shorter than
        // the id array.
        for( int insId : DEFAULT_INSTRUMENT_IDS ) {
            Instrument ins = new Instrument();
            ins.setItemId(insId);
            if( ins.loadFromDatabase( con ) )
                result.add( ins );
            else
                Log.e(TAG, "Error cargando instrumento de id"+insId );
        }
        return result;
    }

    /**
     * Devuelve el indice del instrumento que coincida con el id dado, o -1
     */
    public static int indexOfInstrument( RhythmInstrument ri, List<Instrument> instruments ) {
        // Matches by id and returns the first match's index in the given list.
        int result = 0;
        for( Instrument instrument : instruments ) {
            if( instrument.getId() == ri.getInstrumentId() )
                return result;
            result++;
        }
        return -1;
    }


    public int addRow(Instrument instrument, RhythmIconControlView iconView ) {
        return insertRow( instrument, iconView, null );
    }

    public int insertRow(Instrument instrument, final RhythmIconControlView iconView, RhythmInstrumentChannel channel ) {
        Log.d(TAG , "adding Instrument "+instrument.getDatetime() +" order:"+ instrument.getOrder());

        int             index = 0;
        int             currentPos = 0;
        RowEntry        entry;

        // Without a channel a fresh default one is created; the entry's position is the
        // instrument's order value.
        if( channel != null) entry = new RowEntry(instrument.getOrder(), instrument, iconView, channel ); else
                             entry = new RowEntry(instrument.getOrder(), instrument, iconView );

        // Finds the first row whose position exceeds the new one and inserts before it, so ties go
        // after existing equal entries. Example: with positions [1,3,5] and a new 4, the index
        // moves past 1 and 3, the loop breaks at 5, and the entry goes in at 2, giving [1,3,4,5].
        // A new 3 also lands at 2, after the old 3. An empty list or a position larger than all
        // others appends.
        for( RowEntry thisEntry : rows ) {
            if( thisEntry.position > entry.position && entry.position >= currentPos ) {
                break;
            }
            index++;
            currentPos = thisEntry.position;
        }
        rows.add( index, entry );

        final RowEntry rowEntry = entry;
        // rowEntry is captured so every callback reports this row; rowListener is read when the
        // event fires, and a long click is forwarded as an edit request.
        iconView.setRowIconClickListener(new ViewVisibilityListener() {
            @Override
            public void onSoloChanged(boolean isChecked) {
                if ( rowListener != null )
                    rowListener.onSoloChanged  (iconView, rowEntry, isChecked);
            }

            @Override
            public void onMuteChanged(boolean isChecked) {
                if ( rowListener != null )
                    rowListener.onMuteChanged  (iconView, rowEntry, isChecked);
            }
            @Override
            public void onIconClicked(View view) {
                if ( rowListener != null )
                    rowListener.onIconClicked  (iconView, rowEntry, view);
            }
            @Override
            public void onIconLongClicked(View view) {
                if ( rowListener != null )
                    rowListener.onEditClicked  (iconView, rowEntry);
            }
        });
        // The index is the entry's place at insertion time; later inserts or removals can shift
        // it.
        return index;
    }

    @Override
    public int compare(RowEntry lhs, RowEntry rhs) {
        // Orders entries by ascending position, the same order insertRow maintains.
        return ( lhs.position - rhs.position );
    }

    public Instrument findInstrument(RhythmInstrument ri) {
        for( RowEntry rowEntry : rows) {
            if( rowEntry.instrument.getId() == ri.getInstrumentId() )
                return rowEntry.instrument;
        }
        return null;
    }
    public List<Instrument> getInstruments() {
        List<Instrument> result = new ArrayList<>();
        for( RowEntry rowEntry : rows)
            result.add(rowEntry.instrument );
        return result;
    }
    public List<RowEntry> getRows() {
        return rows;
    }
    public List<RhythmInstrumentChannel> getChannels() {
        List<RhythmInstrumentChannel> result = new ArrayList<>();
        for( RowEntry rowEntry : rows)
            result.add(rowEntry.channel );
        return result;
    }

    /**
     * Index among the current rows of the first entry whose instrument id matches, or -1.
     */
    public int rowIndexOf( RhythmInstrument ri ) {
        int pos = 0;
        for( RowEntry rowEntry : rows ) {
            if( rowEntry.instrument.getId() == ri.getInstrumentId() )
                return pos;
            pos++;
        }
        return -1;
    }

    public boolean containsInstrument( Instrument instrument ) {
        for( RowEntry rowEntry : rows ) {
            if( rowEntry.instrument.getId() == instrument.getId() )
                return true;
        }
        return false;
    }

    public Boolean hasSolo() {
        for( RowEntry rowEntry : rows )
            if( rowEntry.isSolo() )
                return true;
        return false;
    }

    public int removeRow(RowEntry rowEntry) {
        // The index is taken before removal; it is -1 when the entry is absent, and the list is
        // then unchanged.
        int result = rows.indexOf( rowEntry );
        rows.remove( rowEntry );
        return result;
    }

    public void updateMuteStates() {
        // Every flag is cleared first, then set on non-soloed rows only when some row is soloed.
        // Example: A soloed, B muted, C plain: A stays audible, while B and C become muted by
        // solo. With no solo, only muted rows end up silenced.
        Boolean hasSolo = hasSolo();

        // recalculando los silencios por solo en funcion de si existe algun solo
        for( RowEntry rowEntry : rows ) {
            rowEntry.channel.setMutedBySolo(false);
            if( ! rowEntry.isSolo() && hasSolo ) // canal sin solo mientras otro canal tiene solo
                rowEntry.channel.setMutedBySolo(true);
        }
    }

    public void setRowListener(RhythmIconListener rowListener) {
        this.rowListener = rowListener;
    }

    @Override
    public String toString() {
        String result = "";
        for( RowEntry row: rows )
            result += row.toString() +", \n";
        // Each entry ends with ", " and a newline, the last one included.
        return result;
    }
}
