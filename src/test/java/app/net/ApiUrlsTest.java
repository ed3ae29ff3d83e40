/*
 * Starts a local content server and stops it to get a URL that nothing answers. It stores that URL
 * in preferences, builds AppSettings, and expects ApiUrls.isOnline to report offline.
 */
package app.net;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.preference.PreferenceManager;

import app.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiUrlsTest {

    @Test
    public void isOfflineWhenTheServerIsDown() throws Exception {
        ContentServer server = ContentServer.start();
        String url = server.getUrl();
        server.stop();
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is stored before AppSettings is constructed.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("contentServerUrl", url).commit();
        new AppSettings(context);

        assertFalse(ApiUrls.isOnline());
    }
}
