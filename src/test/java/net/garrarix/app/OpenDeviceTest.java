/*
 * Checks what happens between a tap on a device and its page opening. The link is probed, a login
 * is answered from saved or typed credentials, and the result is a started page activity whose
 * extras the tests read. Most tests call launchCloudDevice with a path and the device's extras
 * JSON, then wait for either the page or a dialog. Tests that set server.protectPage expect a
 * login before the page opens.
 */
package net.garrarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

/** Job 4: a tap checks the device's link, logs in where it must and opens its page. */
public class OpenDeviceTest extends AppTest {
    /**
     * Device extras JSON holding the last user, admin, and a credentials map with that user's
     * password; MainScreenTest reuses it as a favourite's saved logins.
     */
    static final String SAVED = "{\"auth//lastCredentials\":\"{\\\"usr\\\":\\\"admin\\\"}\","
            + "\"auth//credentials\":\"{\\\"admin\\\":{\\\"pw\\\":\\\"secret\\\"}}\"}";

    @Test
    public void tapOpensThePageOverHttpAfterHttpsFails() throws Exception {
        MainActivity activity = launchCloudDevice("", "{}");
        Intent page = waitForPage(activity);
        // The page is expected over plain http at the proxy's cloud host, for the device named
        // cloud, with list extra 0.
        assertEquals("http://cloud.proxy.test:" + server.port(), page.getStringExtra("url"));
        assertEquals("cloud", page.getStringExtra("device"));
        assertEquals(0, page.getIntExtra("list", -1));
    }

    @Test
    public void theAutoDeviceOpensAtStart() throws Exception {
        // AUTO names the favourite to open, so launch alone must reach its page without a tap.
        prefs().edit().putString("PROXY", "proxy.test:" + server.port()).putString("AUTO", "cloud").commit();
        saveList("FAVORITE_JSON", entry("cloud", "", 4, 1, "{}"));
        assertEquals("cloud", waitForPage(launch()).getStringExtra("device"));
    }

    @Test
    public void savedCredentialsAnswerTheDigestChallenge() throws Exception {
        server.protectPage = true;
        waitForPage(launchCloudDevice("", SAVED));
        // At least two requests show that the first was challenged and a second was sent with
        // credentials.
        assertTrue(server.requests.size() >= 2);
    }

    @Test
    public void askedCredentialsAreSavedAndAWrongPasswordIsAskedAgain() throws Exception {
        server.protectPage = true;
        MainActivity activity = launchCloudDevice("", "{}");
        // The first password is wrong, so the login dialog must come back for a second try.
        for (String password : new String[] {"wrong", "secret"}) {
            Dialog auth = waitForDialog(R.id.auth_name);
            ((EditText) auth.findViewById(R.id.auth_name)).setText("admin");
            ((EditText) auth.findViewById(R.id.auth_pass)).setText(password);
            click(auth, R.id.opt_ok);
        }
        waitForPage(activity);
        Device device = activity.favoriteList.get(0);
        // Both the last user and the password end up in the device extras and are saved to
        // FAVORITE_JSON.
        assertEquals("admin", AppUtils.getUserName(device.getExtra("auth//lastCredentials")));
        assertEquals("secret", AppUtils.findPassword("admin", device.getExtra("auth//credentials")));
        assertTrue(prefs().getString("FAVORITE_JSON", "").contains("secret"));
    }

    @Test
    public void stopIgnoresTheLateAnswerAndANewTapOpens() throws Exception {
        MainActivity activity = launchCloudDevice("", "{}");
        // Stop abandons the first attempt, and the second tap brings the request count to two. The
        // pause and idle give the first answer time to arrive, and it must start no second page.
        click(shownDialog(R.id.opt_stop), R.id.opt_stop);
        row(activity, R.id.main_favorites, 0).findViewById(R.id.device_lname).performClick();
        waitForPage(activity);
        waitFor(() -> server.requests.size() == 2);
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelledLoginEndsQuietly() throws Exception {
        server.protectPage = true;
        MainActivity activity = launchCloudDevice("", "{}");
        Dialog auth = waitForDialog(R.id.auth_name);
        Dialog connecting = shownDialog(R.id.opt_stop);
        // Declining the login closes the connecting dialog, with no connection-lost dialog and no
        // page.
        click(auth, R.id.opt_no);
        waitFor(() -> !connecting.isShowing());
        assertNull(shownDialog(R.id.conn_msg));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missingPageAndWrongPageShowTheConnectionLostDialog() throws Exception {
        // A missing page shows the lost dialog titled toast_bad and naming the host; a page at
        // /quit.html? shows one titled toast_wrong.
        launchCloudDevice("/missing", "{}");
        Dialog lost = waitForDialog(R.id.conn_msg);
        assertEquals(app().getString(R.string.toast_bad), shadowOf(lost).getTitle().toString());
        assertTrue(((TextView) lost.findViewById(R.id.conn_msg)).getText().toString().contains("cloud.proxy.test"));

        launchCloudDevice("/quit.html?", "{}");
        waitFor(() -> app().getString(R.string.toast_wrong).equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
    }

    @Test
    public void lanLinkOverHttpsLeavesTheProcessWideCertificateChecksAlone() throws Exception {
        prefs().edit().putBoolean("HTTPS_SUPPORT", true).commit();
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        MainActivity activity = launch();
        // Adds an mDNS device directly with flag value 2. Opening it must leave the process-wide
        // HTTPS defaults as the very same objects.
        activity.onMdnsDevice("porch", "127.0.0.1:" + server.port(), 2);
        row(activity, R.id.main_recent, 0).findViewById(R.id.device_lname).performClick();
        assertEquals(deviceUrl(), waitForPage(activity).getStringExtra("url"));
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void aPickedSuggestionFillsThatUsersPassword() throws Exception {
        server.protectPage = true;
        launchCloudDevice("", "{\"auth//credentials\":\"{\\\"admin\\\":{\\\"pw\\\":\\\"secret\\\"},"
                + "\\\"guest\\\":{\\\"pw\\\":\\\"guestpw\\\"}}\"}");
        Dialog auth = waitForDialog(R.id.auth_name);
        AutoCompleteTextView name = auth.findViewById(R.id.auth_name);
        // Typing gu filters the suggestions down to guest alone. A ListView is built only to hand
        // the adapter to the click listener, and picking the entry must fill guest's saved
        // password.
        name.setText("gu");
        waitFor(() -> name.getAdapter().getCount() == 1);
        ListView dropDown = new ListView(app());
        dropDown.setAdapter(name.getAdapter());
        name.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        assertEquals("guestpw", ((EditText) auth.findViewById(R.id.auth_pass)).getText().toString());
    }
}
