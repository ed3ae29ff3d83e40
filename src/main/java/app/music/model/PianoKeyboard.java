/*
 * Lays out a piano roll. A chromatic Scale read from the database supplies the rows. buildKeys
 * turns its filtered notes into PianoKey layout records holding size, padding, colors, background
 * and the view ids of neighboring keys. buildNoteGrid places a Melody's notes on a row-by-step
 * grid. Both put the scale's notes in reverse, so index 0 of the keys array and of the grid holds
 * the last filtered note. setDisplayScale must be called before buildKeys, since every key checks
 * displayScale for highlighting.
 */
package app.music.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bridelin.musiccreator.R;

public class PianoKeyboard {

    private Scale displayScale; // Scale whose notes are highlighted
    private PianoKey[] keys;
    /**
     * Source of all rows; its filtered count is the row count used by the grid and the keys.
     */
    private Scale chromaticScale = new Scale();

    /**
     * The lowestNote passed in is changed: its octave is set to 3, and its resulting noteId
     * becomes the key note of the chromatic scale. The constructor throws when no scale named
     * chromatic loads.
     */
    public PianoKeyboard(Context context, Note lowestNote) throws Exception {
        // Load notes
        this.chromaticScale.setIdName("chromatic");

        // This is the scale range
        lowestNote.setOctave(3);

        // Set keynote
        this.chromaticScale.setKeyNoteId(lowestNote.getNoteId());

        // Load
        if (!this.chromaticScale.loadByIdName(context)) {
            throw new Exception("Escala Chromatica de piano Roll no encontrada");
        }
    }

    // Bottom key has 1 accidental (eg black)
    private boolean isBottomBlackKey(Note note, int keyPosition) {
        // keyPosition is the unreversed index into the filtered notes, so 0 is the first filtered
        // note.
        return keyPosition == 0 && note.hasSingleAccidental();
    }

    private boolean isTopBlackKey(Note note, int keyPosition) {
        // Row 35 is treated as the top row, the same value the height and padding helpers test.
        return keyPosition == 35 && note.hasSingleAccidental();
    }

    /**
     * rowIndex is the unreversed index. At the top row 35, C and F take the black-key height and
     * D, G and A take the single height. Elsewhere C and F are single height, D, G and A middle
     * height, E and B single height, and any other name, such as C#, takes the black-key height.
     */
    private float getKeyHeight(Context context, Note note, int rowIndex) {
        // Get height of key
        switch (note.getName()) {
            case "C":
            case "F":
                // Top key
                if (rowIndex == 35)
                    return context.getResources().getDimension(R.dimen.mc_piano_black_key_height);
                return context.getResources().getDimension(R.dimen.mc_piano_white_key_single_height);
            case "D":
            case "G":
            case "A":
                if (rowIndex == 35)
                    return context.getResources().getDimension(R.dimen.mc_piano_white_key_single_height);
                return context.getResources().getDimension(R.dimen.mc_piano_white_key_middle_height);

            case "E":
            case "B":
                return context.getResources().getDimension(R.dimen.mc_piano_white_key_single_height);

            default:
                return context.getResources().getDimension(R.dimen.mc_piano_black_key_height);


        }
    }

    /**
     * C, D, F, G and A get the high padding except on the top row 35, where they get the low
     * padding; every other name always gets the low padding.
     */
    private float getKeyPaddingTop(Context context, Note note, int rowIndex) {
        // Get top padding of key
        switch (note.getName()) {
            case "C":
            case "D":
            case "F":
            case "G":
            case "A":
                if (rowIndex == 35)
                    return context.getResources().getDimension(R.dimen.mc_piano_white_key_padding_top_low);
                return context.getResources().getDimension(R.dimen.mc_piano_white_key_padding_top_high);

            default:
                return context.getResources().getDimension(R.dimen.mc_piano_white_key_padding_top_low);
        }
    }

    /**
     * Returns a per-name fraction, with row 34 lowering it for C#, F# and G#, for example C# gives
     * .6 normally and .5 at row 34. Natural names fall to the default and get 0, and a
     * single-accidental note in row 0 gets 0 regardless of name.
     */
    private float getBlackKeyOffset(Note note, int rowIndex) {
        // Bottom black key has no offset
        if (rowIndex == 0 && note.hasSingleAccidental()) {
            return 0;
        }

        switch (note.getName()) {

            case "C#":
            case "F#":
                if (rowIndex == 34)
                    return .5f;
                return .6f;

            case "D#":
            case "A#":
                return .4f;

            case "G#":
                if (rowIndex == 34)
                    return .4f;
                return .5f;

            default:
                return 0;
        }
    }

    /**
     * Each cell holds the note's size at its start step and 0 elsewhere. With 36 rows, a note at
     * scale row 5 and position 7 goes to grid[30][7]. Notes with a position at or beyond the
     * melody's duration are skipped, and a later note in the same cell overwrites an earlier one.
     */
    public int[][] buildNoteGrid(Melody melody)
    {
        // Create grid
        int[][] grid = new int[chromaticScale.getFilteredCount()][melody.getDuration()];


        // Load notes into the grid
        for (MelodyNote melodyNote : melody.getNotes()) {
            int row = this.getPitchRow(melodyNote);
            // Calculate position in grid
            final int position = melodyNote.getPosition(),
                flippedKeyIndex = this.chromaticScale.getFilteredCount() - 1 - row ;


            // Draw if its visible on the screen
            if (position < melody.getDuration()
                && flippedKeyIndex < this.chromaticScale.getFilteredCount()) {
                // Set note size on grid
                grid[flippedKeyIndex][position] = melodyNote.getSize();
            }
        }

        return grid;
    }

    /**
     * Build the keys of the piano
     */
    public void buildKeys(Context context) {

        // Build notes
        Note[] notes = this.chromaticScale.getFilteredNotes();
        final int noteCount = notes.length;
        Note note;

        // Create array
        PianoKey[] keys = new PianoKey[noteCount];

        // Create and load notes
        for (int i = 0, j = noteCount - 1; j >= 0; j--, i++) {
            note = notes[j];

            PianoKey key = new PianoKey();
            key.note = note;

            // Ubicación de la fila
            key.isHighlighted = false;
            // Throws if setDisplayScale was never called, because displayScale is still null.
            if (this.displayScale.containsNote(note)) {
                key.isHighlighted = true;
            }

            key.height = getKeyHeight(context, note, j);
            // Generated ids are unique for the process, so the second pass can point neighboring
            // keys at each other.
            key.viewId = View.generateViewId();
            key.paddingTop = getKeyPaddingTop(context, note, j);

            // Configura la llave negra
            if (note.hasSingleAccidental()) {

                key.isBlack = true;
                key.background = context.getDrawable(R.drawable.custom_piano_key_black);
                key.width = context.getResources().getDimension(R.dimen.mc_piano_black_key_width);
                key.color = Color.WHITE;
                // Alignment uses the field's scale: black keys align left (0) and white keys
                // centre (0.5).
                key.alignment = 0.0f;

            } else {
                // Configura llave Blanca
                key.isBlack = false;
                key.background = context.getDrawable(R.drawable.custom_piano_key_white);
                key.width = context.getResources().getDimension(R.dimen.mc_piano_white_key_width);
                key.color = Color.BLACK;
                key.alignment = .5f;
            }

            // White keys always get 0 here, since their names reach the default branch.
            key.blackOffset = getBlackKeyOffset(note, j);

            // Nombre de la llave que se mostrará
            key.label = note.getNameForIndex(true, 0);

            // Zero means no neighbor until the second pass below assigns one.
            key.aboveId = 0;
            key.belowId = 0;

            key.isTopBlack = isTopBlackKey(note, j);
            key.isBottomBlack = isBottomBlackKey(note, j);

            keys[i] = key;
        }

        /* Configura las props de las teclas con sus vecinas */
        int row1Index, row3Index;
        PianoKey row1, row3;
        for (int i = 0; i < noteCount; i++) {
            // tomar Llaves lado a lado
            row1Index = i - 1;
            row3Index = i + 1;

            PianoKey key = keys[i];
            key.connectsBelow = true;
            key.connectsAbove = false;

            /* Configurar fila 1 */
            if (row1Index >= 0) {
                // A black key links below to the key right before it in the array, whatever its
                // color.
                if (key.isBlack) {
                    row1 = keys[row1Index];
                    key.belowId = row1.viewId; // Llave negra
                    key.connectsBelow = true;

                } else {
                    row1 = keys[row1Index];
                    // A white key links below to the previous white key, skipping over one black
                    // key in between. If that skip falls before index 0, belowId stays 0.
                    key.connectsBelow = false;

                    // Configurar row1 frente al row2
                    if (!row1.isBlack) {
                        key.belowId = row1.viewId; // Llave blanca
                    } else {
                        // Saltar la llave negra
                        row1Index = i - 2;
                        if (row1Index >= 0) {
                            key.belowId = keys[row1Index].viewId; // Llave blanca
                        }
                    }

                    // When the previous key is the top black key, belowId becomes -1 instead of a
                    // view id.
                    if (row1.isTopBlack) {
                        key.belowId = -1;
                    }
                }
            }

            /* Configurar fila 3 */
            if (row3Index < noteCount) {
                if (key.isBlack) {
                    // A black key at index 0 gets no above neighbor, and connectsAbove stays
                    // false.
                    if (i == 0)
                    {
                        key.aboveId = 0;
                    } else {
                        row3 = keys[row3Index];
                        key.aboveId = row3.viewId; // Llave negra
                        key.connectsAbove = false;
                    }

                } else {
                    // A white key links above to the next white key, skipping one black key. If
                    // the skip runs past the end, aboveId stays 0.
                    key.connectsAbove = true;

                    row3 = keys[row3Index];
                    if (!row3.isBlack) {
                        key.aboveId = row3.viewId; // Llave blanca
                    } else {
                        // Saltar la llave negra
                        row3Index = i + 2;
                        if (row3Index < noteCount) {
                            row3 = keys[row3Index];
                            key.aboveId = row3.viewId; // Llave blanca
                        }
                    }
                }
            }
        }

        // The field is replaced only after both passes, so getKeys never returns a half-linked
        // array from this method.
        this.keys = keys;
    }

    public int getPitchRow(Pitch pitch)
    {
        return this.chromaticScale.indexOfNote(pitch);
    }

    /**
     * With flipped set, the index is mirrored: with 36 rows, scale index 2 becomes row 33, the
     * same mapping buildNoteGrid uses.
     */
    public int getFlippedRow(Pitch pitch, boolean flipped)
    {
        int index = this.chromaticScale.indexOfNote(pitch);

        // Configurar la posición a la correspondiente si es flipped
        if (flipped)
        {
            index = this.chromaticScale.getFilteredCount() - 1 - index ;
        }

        return index;
    }

    // Getters & Setters
    public PianoKey[] getKeys() {
        return keys;
    }

    public Scale getDisplayScale() {
        return displayScale;
    }

    public int getRowCount()
    {
        return this.chromaticScale.getFilteredCount();
    }

    /**
     * Plain layout record filled by buildKeys. aboveId and belowId hold the viewId of a
     * neighboring key, 0 for none, or -1 for the special case after the top black key.
     */
    public static class PianoKey {
        public Note note;
        public int aboveId;
        public int belowId;
        public float paddingTop;
        public float height;
        public boolean isBlack;
        public boolean isTopBlack;
        public boolean isBottomBlack;
        public boolean isHighlighted;
        public float width;
        public float alignment; // L = 0, C = 0.5f, R = 1
        public float blackOffset;
        public int color;
        public String label;
        public int viewId;
        public Drawable background;
        public boolean connectsBelow;
        public boolean connectsAbove;
    }



    public void setDisplayScale(Scale scale) {
        this.displayScale = scale;
    }
}
