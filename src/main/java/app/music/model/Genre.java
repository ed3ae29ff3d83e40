package app.music.model;

import android.content.Context;
import android.database.Cursor;

import app.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class Genre {
    private String      gender;
    private List<Long>  rhythmIds;
    private boolean     versPro;

    public Genre() {
        gender                      = "";
        versPro                     = false;
        this.rhythmIds              = new ArrayList<Long>();
    }
    /**
     * Builds one genre from the current row of the genre cursor and, for the same mode and level,
     * fills its rhythm ids from a second query. When that query yields no rows, the genre keeps
     * the empty list set by the constructor.
     */
    private Genre readFromCursor(Cursor cursor, int idModo, int nivel, DatabaseManager db) {
        Genre genre = new Genre();
        genre.setGender (cursor.getString ( cursor.getColumnIndexOrThrow("gender")));
        // The flag column is stored as an integer, and only the value 1 counts as pro.
        genre.setVersPro(cursor.getInt    ( cursor.getColumnIndexOrThrow("isverspro")) == 1);
        {
            List<Long>  rhythmIds = new ArrayList<Long>();
            Cursor      rhythmCursor = db.getRhythmIdsByGender(genre.gender, idModo, nivel);
            if (rhythmCursor != null && rhythmCursor.moveToFirst()) {
                do {
                    Long ri = rhythmCursor.getLong(rhythmCursor.getColumnIndexOrThrow("idRhythm"));
                    rhythmIds.add(ri);
                }
                while (rhythmCursor.moveToNext());
                rhythmCursor.close();
                // Ids are kept in the order the rhythm cursor returns them.
                genre.setRhythmIds(rhythmIds);
            }
        }
        return genre;
    }

    /**
     * Carga de base de datos los géneros del modo y nivel dados.
     * Con versPro se omiten los géneros de la versión pro.
     */
    public List<Genre> loadGenres(Context context, int idModo, int nivel, boolean versPro) {
        DatabaseManager db      = new DatabaseManager(context);
        List<Genre>      result  = new ArrayList<Genre>();

        Cursor cursor = db.getMusicalGenders(idModo, nivel);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Genre genero = readFromCursor(cursor, idModo, nivel, db);
                // When versPro is false every genre is kept. When it is true, only genres whose
                // own pro flag is false are kept.
                if ( ! versPro  ||  (versPro && ! genero.getVersPro()) )
                    result.add(genero);
            }
            while (cursor.moveToNext());
            // The genre cursor is closed only after its last row has been read.
            cursor.close();
        }
        return result;
    }

    //======================================================= gets & sets <editor-folder desc="gets & sets" fold="true">

    public String getGender() {
        return gender;
    }

    /**
     * Selecciona un ritmo aleatorio de los existentes en base de datos
     * asociado al objeto.
     * Una vez cargado el dato, el ritmo está listo para usar.
     * @param context -- contexto android
     * @return -- ritmo creado
     */
    public Rhythm pickRandomRhythm(Context context) throws Exception {
        // Every call rebuilds the list from the database. Rhythms whose ids fail to load are left
        // out, so the size can be less than the number of ids.
        List<Rhythm> rhythms = getRhythms( context );
        if( rhythms.size() > 0 ) {
            // Scales the random value by size*100 and then reduces it modulo size. For example,
            // size 3 and random 0.5 give 150 % 3 = 0.
            int pos = (int) (rhythms.size() * 100 * Math.random()) % rhythms.size();
            return rhythms.get(pos);
        }
        // Reached when no rhythm could be loaded, including when the genre has no rhythm ids.
        throw  new Exception("No se pudo seleccionar ritmo aleatorio");
    }

    /**
     * Lee de la base de datos todos los ritmos asociados al género
     */
    public List<Rhythm> getRhythms(Context context) throws Exception {
        List<Rhythm>    result = new ArrayList<Rhythm>();

        for (long idRitmo : rhythmIds) {
            Rhythm ritmo = new Rhythm();
            ritmo.setItemId(idRitmo);
            // Only ids that load return true and are added. The rest are dropped silently.
            if (ritmo.loadFromDb(context)) {
                result.add(ritmo);
            }
        }
        return result;
    }
    public Boolean getVersPro() {
        return versPro;
    }
    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setRhythmIds(List<Long> rhythmIds) {
        this.rhythmIds = rhythmIds;
    }

    public void setVersPro(Boolean versPro) {
        this.versPro = versPro;
    }
    //======================================================= gets & sets </editor-folder>
    //====================================================================== toString
    @Override
    public String toString() {
        return gender;
    }

    public Genre(String gender) {
        this.gender = gender;
        versPro                     = false;
        rhythmIds                   = new ArrayList<Long>();
    }
}
