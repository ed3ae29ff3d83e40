/*
 * Holds one instrument-genre link (instrument name, reference name, usage and a required flag) and
 * writes it as a row of the InstrumentGenre table through DatabaseManager, while saveUsage deletes
 * rows by usage. Both database methods use the DatabaseManager passed in, or build one from the
 * context when it is null.
 */
package app.music.model;

import android.content.ContentValues;
import android.content.Context;

import app.database.DatabaseManager;

public class InstrumentGenre {

    private String instrumentName;
    private String referenceName;
    private boolean required;
    private String usage;

    /**
     * Borra los tipos de instrumentos con el uso dado
     *
     * @param context
     * @param usage
     */
    public void saveUsage(Context context, DatabaseManager dbManager, String usage) {
        DatabaseManager dbMan = dbManager;
        if (dbManager == null) {
            dbMan = new DatabaseManager(context);
        }
        // Despite the method name, this only deletes the rows that match usage and writes nothing
        // from this object.
        dbMan.deleteInstrumentGenre(usage);
    }


    /**
     * Convierte a ContentValues
     *
     * @return
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // The keys here are the column names that insert writes through insertRow.
        values.put("idnameI", this.getInstrumentName());
        values.put("idnameR", this.getReferenceName());
        values.put("usage", this.getUsage());
        values.put("required", this.getRequired());
        return values;
    }
    // Getters y setters
    public String getInstrumentName() {
        return instrumentName;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public String getUsage() {
        return usage;
    }

    public int getRequired() {
        // Stored as an integer column, so true becomes 1 and false becomes 0.
        return (required == true) ? 1 : 0;
    }

    public boolean insert(Context context, DatabaseManager dbManager) {

        // traer el DatabaseManager
        DatabaseManager db = dbManager;
        if (dbManager == null) {
            db = new DatabaseManager(context);
        }

        // guardar la entrada
        long newRowId = db.insertRow("InstrumentGenre", toContentValues());
        // Success means insertRow returned a positive row id.
        return newRowId > 0;
    }

    public void setInstrumentName(String instrumentName) {
        this.instrumentName = instrumentName;
    }

    public void setReferenceName(String key) {
        this.referenceName = key;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }
}
