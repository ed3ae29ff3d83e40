package app.database;

import java.lang.reflect.Field;

/**
 * Test support: MusicDatabaseHelper is a process-wide singleton, but Robolectric gives every test a
 * new application and data folder within one JVM. reset() closes and forgets the instance, as a new
 * process would start; call it before (and after) each test that opens the database.
 */
public final class FreshDatabase {
    private FreshDatabase() {
    }

    public static void reset() throws Exception {
        Field field = MusicDatabaseHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        MusicDatabaseHelper helper = (MusicDatabaseHelper) field.get(null);
        if (helper != null) {
            helper.close();
        }
        field.set(null, null);
    }
}
