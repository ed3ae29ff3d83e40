package app.music.model;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Escala musical: notas de la escala en la tonalidad dada y el subconjunto
 * filtrado segun el rango de octavas (octavas limitadas de 0 a 7).
 */

public class Scale {
    //======================================================================= constants
    public static final int[]   NOTE_IDS = {37,38,39,40,41,42,43,44,45,46,47,48};

    //======================================================================= variables
    private static final String TAG = "y";

    //======================================================================= db fields
    private long                    id;                             // scale id
    private long                    keyNoteId;                      // note at tonic (first note)
    private String                  name = "";                      // scale name
    private String                  idName = "";                    // strign id
    private Note                    keyNote;                        // key note
    private Note[]                  notes;                          // list of notes of scheme
    private Note[]                  filteredNotes;                  // list of filtered notes of scheme
    /**
     * Number of octaves spanned by filteredNotes. Setting it through setRange recomputes the
     * filtered notes.
     */
    private int                     range = 3;                      // octave range (default 3)

//======================================================================= methods
    private void setFilteredNotes(Note[] filteredNotes) {
        this.filteredNotes = filteredNotes;
    }

    /**
     * Loads all scales from the database
     *
     * @param  context service context
     * @return         a list of loaded scales
     */
    public static List<Scale> loadAll( Context context ) throws Exception {
        DatabaseManager db = new DatabaseManager(context);
        List<Scale>     result = new ArrayList<Scale>();
        Cursor          cursor = db.getScales();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Scale  scale = new Scale();
                scale.setName   ( cursor.getString ( cursor.getColumnIndexOrThrow("traslation")));
                scale.setIdName ( cursor.getString ( cursor.getColumnIndexOrThrow("idname")));
                scale.setId     ( cursor.getLong   ( cursor.getColumnIndexOrThrow("idScale")));
                result.add(scale);
            }
            while (cursor.moveToNext());
            cursor.close();
        }
    // Only the name, idName and id are filled in. Notes and the key note stay unset until loadById
    // is called.
    return result;
    }
    /**
     * Builds a Scale from its JSON representation
     *
     * @param  context andorid context for fetching data tables
     * @param  json json object containing the scale
     * @return      a Scale instance with data from JSON arguments
     */
    public static Scale fromJson( Context context, JSONObject json) throws Exception {
        Scale  scheme = new Scale();

        scheme.setIdName         ( json.getString ("idName") );
        // The scale is looked up by idName together with the key note given by its full name. When
        // either is not found, this throws instead of returning a partial scale.
        if( ! scheme.loadByKeyName( context, json.getString ("keyIdName") ) )
            throw new Exception("Scale "+ json.getString ("idName") +" with key"+ (json.getString ("keyIdName") +" not found") );
        return scheme;
    }

    public static int randomNoteId(  ) {
        // 10*12*random is reduced modulo 12. For example, random 0.3 gives 36 % 12 = 0, which is
        // id 37.
        return NOTE_IDS[(int) (10 * NOTE_IDS.length * Math.random()) % NOTE_IDS.length];
    }

    /**
     ** asume todas en el rango 0 intermedio y para arriba
     @return  nota en su octava intermedia o mas info intermedia y para arriba
     *
     */
    public Note[] getNotesForSpan(int range) {
        return getNotesForSpan( range, true);
    }
    /**
     * Spreads the stored scale notes over range octaves around the octave they were loaded in,
     * within octaves 0 to 7.
     */
    public Note[] getNotesForSpan(int range, boolean excludeRarePrivilegedOctaves) {
        // A range of 0 or 1 returns the stored array itself, not a copy, and the octave filter is
        // not applied.
        if( range <= 1 )
            return notes;

        int baseOctave      = notes             [0                  ].octave;
        int upperOctave     = notes             [notes.length-1     ].octave;
        int noteCount       = notes.length;
        Pitch upperNote    = notes             [notes.length-1     ].clone();

        int upperRange;
        int lowerRange;
        // For an even range, one more octave goes above than below. Range 4 gives upper 2 and
        // lower 1, and range 3 gives 1 and 1. Counting the base octave, range 4 spans four octaves
        // and range 3 spans three.
        if ( (range % 2) == 0 ) {                       // par
            upperRange = (range / 2);   // del lado que empuja para arriba
            lowerRange = (upperRange - 1);
        }
        else {
            upperRange = (range - 1) / 2;
            lowerRange = upperRange;
        }

        upperOctave     += upperRange;
        baseOctave      -= lowerRange;

        // Clamped to 0 to 7. With notes starting at octave 1 and a lower range of 2, the base
        // becomes 0, not -1.
        baseOctave      = Math.max(baseOctave , 0);
        upperOctave     = Math.min(upperOctave, 7);
        // The ceiling is the top stored note raised by upperRange. Notes whose id is above it are
        // cut, so the last octave can be partial.
        upperNote.setOctave( upperNote.octave + (upperRange) );

        List<Pitch>    result       = new ArrayList<Pitch>();
        int             zeroOctave   = baseOctave;

        for( int i=0; i < (1 + (upperOctave - baseOctave)); i++ ) {
            for( Note note2 : this.notes ) {
                int octave = (zeroOctave + (note2.octave - notes[0].octave));
                // Cloned so that the loaded notes keep their own octaves.
                Pitch note3 = note2.clone(); // creo copia para no modificar
                note3.setOctave( octave );

                if( (int) note3.getNoteId() <= (int) upperNote.getNoteId()       // no supero la nota de arriba de rango 0
                  && octave <= 7   )                                      // no suoero 8a octava
                {
                    // By default only octaves 2 to 5 are kept, even inside the computed span.
                    if( (! excludeRarePrivilegedOctaves )  ||  (note3.getOctave() >= 2 && note3.getOctave() <= 5))
                        result.add(note3);
                }
            }
            zeroOctave++;
        }
        return  result.toArray( new Note[result.size()] );
    }

    public boolean containsNote(Pitch pitch) {
        // Tests against filteredNotes only, by noteId, so notes outside the current span count as
        // absent.
        for(Note note : filteredNotes ) {
            if(note.noteId == pitch.noteId)
                return true;
        }
        return false;
    }

    //======================================================================= gets & sets
    public void setId( long id ) {
        this.id         = id;
    }
    public void setIdName( String idName ) {
        this.idName     = idName;
    }

    /**
     * Sets the key note and reloads the notes of the scale for that key.
     *
     * @param  context servce context
     * @param  note current scale base note
     */
    public void changeKeyNote(Context context, Note note) throws Exception {
        // loadById replaces keyNote with the first note it loads, so the object passed in is not
        // kept.
        keyNote     = note;
        keyNoteId   = note.getNoteId();
        loadById    ( context );
    }
    public void selectNote(Note note) throws Exception {
        // The note must be in the filtered span, or this throws and the key does not change.
        if( containsNote(note) ) {
            keyNote    = note;
            keyNoteId   = note.getNoteId();
        }
        else throw new Exception("Given note is not in current melody scale");
    }

    public void setKeyNoteId(long keyNoteId) {
        this.keyNoteId = keyNoteId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRange(int range) {
        this.range = range;
        // Needs notes to be loaded first, because the span is computed from them.
        filteredNotes = getNotesForSpan( range );
    }

    public void setNotes(Note[] notes) {
        this.notes = notes;
    }

    /**
     * Is a JSON representation of Scale object
     *
     * @return converted Scale object into a JSON object
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("idName",    idName);
            // The key is stored by full name, which fromJson resolves through loadByKeyName.
            result.put("keyIdName", keyNote.getFullName());
        }
        catch (JSONException e) {
            Log.e(TAG, "Error " + e.getMessage());
            result = null;
            e.printStackTrace();
        }
        return result;
    }
    @Override
    public Scale clone() {
        Scale scheme = new Scale();
        try {
            scheme.setName          ( name      );
            scheme.setId            ( id        );
            scheme.setKeyNoteId     ( keyNoteId );
            scheme.setIdName    ( idName    );
            // The notes array is shared with the original, not copied.
            scheme.setNotes         ( notes     );
            scheme.setFilteredNotes ( filteredNotes);
            // setRange recomputes filteredNotes from the shared notes, which replaces the array
            // copied just before.
            scheme.setRange         ( range     );
            // Throws when the key note falls outside the recomputed span. The error is only
            // logged, so the clone comes back without a key note.
            scheme.selectNote  ( this.keyNote);
        }
        catch (Exception e) {
            Log.e(TAG, "Error cloning Scale. " + e.getMessage());
            e.printStackTrace();
        }
        return scheme;
    }

    //============================================================================= factory methods

    /**
     * Carga la escala a partir de su id y la nota clave, y carga todas las notas de la escala
     */
    public boolean loadById(Context context) throws Exception {
        DatabaseManager db      = new DatabaseManager(context);
        // The key id is reduced with Note.wrapTo12 before the lookup.
        long            wrappedKeyNoteId = Note.wrapTo12( keyNoteId);
        Cursor c = db.getScale( id, wrappedKeyNoteId );
        if (c != null && c.moveToFirst()) {
            idName         = c.getString ( c.getColumnIndexOrThrow("idname"));
            name            = c.getString ( c.getColumnIndexOrThrow("name"));
            c.close();
            List<Note> keyNotes = Note.loadNotes(context, this);
            if( keyNotes.size() > 0) {
                // The first loaded note becomes the key note, and the filtered span is rebuilt for
                // the current range.
                keyNote = keyNotes.get(0);
                notes = new Note[keyNotes.size()];
                notes = keyNotes.toArray(notes);
                filteredNotes = getNotesForSpan(range);
            }
            else throw new Exception("No se encontraron notas para la escala dada");
            // True only when the scale row exists and it has notes. When the row exists without
            // notes, this throws instead of returning false.
            return true;
        }
        c.close();
        return false;
    }

    /**
     * Loads the scale by its idName and stored key note id, and loads related notes
     */
    public boolean loadByIdName(Context context) throws Exception {
        DatabaseManager db      = new DatabaseManager(context);
        long            wrappedKeyNoteId = Note.wrapTo12( keyNoteId);
        Cursor c = db.getScaleByNameAndKey(idName, wrappedKeyNoteId );
        if (c != null && c.moveToFirst()) {
            id              = c.getInt    ( c.getColumnIndexOrThrow("_id"));
            name            = c.getString ( c.getColumnIndexOrThrow("name"));
            c.close();
            List<Note> keyNotes = Note.loadNotes(context, this);
            if( keyNotes.size() > 0) {
                keyNote = keyNotes.get(0);
                notes       = new Note[keyNotes.size()];
                notes       = keyNotes.toArray(notes);
                filteredNotes = getNotesForSpan(range);
            }
            else throw new Exception("No se encontraron notas para la escala dada idNote: "+keyNoteId+ "  idScale: "+ id);
            return true;
        }
        c.close();
        return false;
    }
    public boolean loadByKeyName(Context context, String keyName) throws Exception {
        Pitch    note = new Pitch();
        // Resolves the key name to a note id, then loads the scale by idName and that key. Returns
        // false when the name is unknown.
        if( note.loadByName(context, keyName) ) {
            keyNoteId = note.getNoteId();
            return loadByIdName(context);
        }
        return false;
    }

    public Note[] getChord(Note note) {
        // Returns null when the note is not in the filtered notes.
        int j = indexOfNote( note );

        if ( j==-1 ) return null;

        Note[]   chord  = new Note[3];

        for (int i = 0; i < 3; i++) {
            // Takes every second filtered note, wrapping past the end. With 7 filtered notes and
            // j=5, the chord uses indices 5, 0 and 2.
            chord[i] = filteredNotes[ (j+(i*2)) % filteredNotes.length];
        }
        return chord;
    }

    //======================================================================= gets & sets
    public Note[] getFilteredNotes() {
        return filteredNotes;
    }

    public long getId() {
        return id;
    }
    public String getIdName() {
        return idName;
    }
    public Note getKeyNote() {
        return keyNote;
    }
    public long getKeyNoteId() {
        return keyNoteId;
    }
    public String getDisplayName() {
        return keyNote.getDisplayName() + " "+ name;
    }

    /**
     * Devuelve una nota del grupo de notas filtrado, o null si el indice esta fuera de rango
     */
    public Note getFilteredNote( int index) {
        // Out-of-range indices, including negative ones, return null instead of throwing.
        if( index >= 0  &&  index < filteredNotes.length )
            return filteredNotes[ index ];
        else return null;
    }

    /**
     * Devuelve una nota del grupo de notas
     * @param     filtered : Comprobando en grupo de notas filtrado
     * @param       noteId : id de la nota a buscar
     * @return nota hallada o null
     */
    public Note findNoteById(long noteId, boolean filtered) {
        // The match is by noteId. Octave copies in filteredNotes can have different ids from those
        // in notes.
        Note[] arr = (filtered) ? filteredNotes : notes;
        for (Note pitch : arr) {
            if( pitch.noteId == noteId )
                return pitch;
        }
        return null;
    }
    public Note findNote(Pitch note, boolean filtered) {
        return findNoteById(note.noteId, filtered);
    }
    public int indexOfNote( Pitch note ) {
        for( int i=0; i < filteredNotes.length; i++) {
            if( filteredNotes[i].noteId == note.noteId )
                return i;
        }
        return -1;
    }

    /**
     * Devuelve una nota al azar desde la secuencia de notas dadas
     * @param index - inicial
     * @param indexFin - final
     * @return nota hallada al azar en el rango de indices dados
     * @throws Exception si el rango esta fuera de los indices de la escala
     */
    public Note randomNote( int index, int indexFin) throws Exception {
        // Only the bounds are checked. The index computed below is reduced modulo the full
        // filtered length.
        if ( index < 0 || indexFin > filteredNotes.length )
            throw new Exception("rango de indices ["+ index +", "+ indexFin +"] fuera de los indices de escala "+ toString() );
        return filteredNotes[ ((int)(Math.random() * ((indexFin - index)) * 10 ) + index)  % filteredNotes.length ];
    }

    /**
     * Devuelve nota aleatoria con una distribucion
     * gaussiana centrada en una nota cualquiera
     *
     * La posicion del centro es el parametro mean y equivale a un indice entero del grupo de notas filtrado.
     * Los indices negativos se desplazan tres veces la longitud del grupo de notas.
     *
     * @param mean indice definiendo un centro para el modelo gaussiano de notas
     * @param sigma dispersion alrededor del centro o media
     * @return nota hallada
     */
    public Note gaussianNote( int mean, int sigma) throws Exception {
        Random  rnd     = new Random();

        // The result is mean plus a normally distributed offset with deviation sigma, rounded to
        // an int.
        int     index   = mean + (int) Math.round(rnd.nextGaussian() * sigma );
        // Negative indices are shifted up by three lengths before the modulo. For example, length
        // 7 and index -2 give 19 % 7 = 5.
        if ( index < 0 )
            index += filteredNotes.length*3;

        return filteredNotes[ ( ( index % filteredNotes.length ) + filteredNotes.length ) % filteredNotes.length ];
    }

    /**
     * Busca una nota de la escala filtrada a no mas de la distancia en semitonos dada
     * de la nota base; si se agota el rango de busqueda devuelve la nota base.
     * Con distancias mayores de 16 semitonos la nota se elige al azar en un rango que se estrecha,
     * si no con una distribucion gaussiana de dispersion decreciente.
     *
     * @param baseNote nota de partida
     * @param schemeSemitoneDistance distancia maxima en semitonos
     * @return nota hallada o la nota base
     * @throws Exception si la nota base no esta en la escala
     */
    public Note nextNote(Note baseNote, int schemeSemitoneDistance) throws Exception {
        int index = indexOfNote( baseNote );
        if( index < 0 ) {
            throw new Exception("baseNote "+ baseNote +" no se encuentra en la escala "+ this.toString() );
        }

        // The starting deviation is the size of the unfiltered scale, and it drops by one on each
        // try.
        int gaussianDispersion      = notes.length;              // dispersion gaussiana al emplear un puntero

        int indexIni               = 0;                         // indice inicial; referencia valores minimos
        int indexFin               = filteredNotes.length;      // indice final; referencia valores maximos

        Note   result               = null;

        do {
            // For a distance above 16, the range is narrowed by one on each try, from the side
            // farther from the base note.
            if ( schemeSemitoneDistance > 16 ){
                result  = randomNote(indexIni, indexFin );
                if( (index - indexIni) >= (indexFin - index) )
                    indexIni++;
                else indexFin--;
            }
            else {
                result  = gaussianNote(index, gaussianDispersion);
                gaussianDispersion--;
            }
        }
        while ( indexIni < indexFin  &&   gaussianDispersion > 0  &&  baseNote.semitoneDistance(result) > schemeSemitoneDistance );

        // When the search is used up, the base note is returned.
        return  (  (indexIni >= indexFin  ||  gaussianDispersion <= 0)? baseNote : result  );
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Compute a random boolean & then next note method so result depends on dismiss probability
     *
     * @param  baseNote  - base note from which compute next one
     * @param  distanceSemitones - semitone distance to limit next note
     * @param  probabilityDismiss - probability of returning a null value instead of a note
     */
    public Note maybeNextNote(Note baseNote, int distanceSemitones, float probabilityDismiss) throws Exception {
        Note result = null;

        // With probability probabilityDismiss the result is null, so a value of 0 never dismisses
        // and a value of 1 always does.
        if( Math.random() < probabilityDismiss ) return result;

        result = nextNote(baseNote, distanceSemitones);

        return result;
    }

    public int getFilteredCount() {
        return filteredNotes.length;
    }
    public String getName() {
        return name;
    }
    public String getShortName(boolean removePart) {
        // SHORT NAME
        String result = getName();
        // With removePart set, the text from the first "(" onward is dropped, along with any space
        // before it.
        if( removePart && this.name.contains("("))
            result = (name.substring(0, name.indexOf("(")));

        return result;
    }
    public Note[] getNotes() {
        return notes;
    }
}
