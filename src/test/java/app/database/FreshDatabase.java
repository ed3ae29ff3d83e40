package app.database;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

/**
 * Test support: MusicDatabaseHelper is a process-wide singleton, but Robolectric gives every test a
 * new application and data folder within one JVM. As a @Rule it forgets the instance before and
 * after each test; reset() closes and forgets it, as a new process would start.
 */
public final class FreshDatabase extends ExternalResource {

    @Override
    protected void before() throws Exception {
        reset();
    }

    @Override
    protected void after() {
        try {
            reset();
        } catch (Exception e) {
            // ExternalResource.after cannot throw checked exceptions, so a failure is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static void reset() throws Exception {
        // Looked up by name through reflection, so renaming that field breaks every test that uses
        // this rule.
        Field field = MusicDatabaseHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        MusicDatabaseHelper helper = (MusicDatabaseHelper) field.get(null);
        if (helper != null) {
            // Closed before it is dropped, so the next helper opens the file afresh instead of
            // leaving a live connection behind.
            helper.close();
        }
        field.set(null, null);
    }
}
