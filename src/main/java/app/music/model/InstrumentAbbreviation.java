/*
 * Holds an abbreviation and the id found for it; setAbbreviation must come before load, which
 * overwrites both from the first row of getLanguageByAbbreviation and otherwise leaves them as
 * they were.
 */
package app.music.model;

import android.content.Context;
import android.database.Cursor;

import app.database.DatabaseManager;

public class InstrumentAbbreviation {
	private int id;
	private String abbreviation;

	public void load(Context context) {
		Cursor cursor = new DatabaseManager(context).getLanguageByAbbreviation(abbreviation);
		if (cursor != null && cursor.moveToFirst()) {
			this.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			// The name column is read and discarded.
			cursor.getString(cursor.getColumnIndexOrThrow("name"));
			String abr = cursor.getString(cursor.getColumnIndexOrThrow("abr"));
			this.abbreviation = abr;
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	public int getId() {
		return id;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}
}
