/*
 * Tests the portal and metrics services against a local NmgServer that records each portal request
 * and metrics upload as a map of fields. Before each test the JNI plugin is initialised with a
 * started game and a new server is opened. connect initialises NmgServices with the server's
 * portal URL and polls both services' Update until both report OK. After each test the services
 * get an app-terminate, the static metrics flag is cleared by reflection, the session is reset and
 * the server closes.
 */
package org.nordemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.nordemex.racerclassics.Game;

import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.NmgServer;

/** NmgServices over the portal and metrics stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NmgServicesTest {
    private NmgServer server;

    @Before
    public void startGameAndServer() throws Exception {
        NmgJNIPlugin.Initialise(Game.start());
        server = new NmgServer();
    }

    @After
    public void endTheProcessState() {
        NmgServices.onAppTerminate();
        // A new process would start with both services uninitialised.
        ReflectionHelpers.setStaticField(NmgMetrics.class, "s_initialised", false);
        NmgMetrics.ResetSession();
        server.close();
    }

    private void connect() {
        // The pre-shared secret and product name given here are the last two parts of the security
        // hash checked in portalConnectsAndHandsOutIdsAndSwitches.
        assertTrue(NmgServices.Initialise(server.portalUrl(), "pre-shared", "csrclassics", "CSR Classics"));
        Game.waitFor(() -> NmgServices.Update() == NmgServices.STATUS_OK && NmgMetrics.Update() == NmgMetrics.STATUS_OK);
    }

    private static Bundle event(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /** The events of every session in a metrics upload. */
    private static String events(Map<String, String> upload) throws Exception {
        StringBuilder names = new StringBuilder();
        JSONArray sessions = new JSONArray(upload.get("events"));
        for (int s = 0; s < sessions.length(); s++) {
            JSONArray list = sessions.getJSONObject(s).getJSONArray("events");
            for (int e = 0; e < list.length(); e++) {
                JSONObject event = new JSONObject(java.net.URLDecoder.decode(list.getJSONObject(e).toString(), "UTF-8"));
                names.append(event.getString("event")).append(event.getJSONObject("parameters").toString()).append(';');
            }
        }
        return names.toString();
    }

    @Test
    public void portalConnectsAndHandsOutIdsAndSwitches() {
        // Client data set before connect goes into the first portal request.
        NmgServices.SetGameCenterId("gc-player");
        NmgServices.AddSocialNetworkData("facebook", "fb-1");
        NmgServices.SetPushNotificationData("push-token", true, true, false);
        connect();

        Map<String, String> request = server.portalRequests.get(0);
        assertEquals("gc-player", request.get("playerId"));
        assertTrue(request.get("socialData").contains("fb-1"));
        assertEquals("push-token", request.get("pnsToken"));
        assertEquals("csrclassics", request.get("productName"));
        // The hash covers client id, player id, MAC address, product name and secret, joined in
        // that order with no separators.
        assertEquals(Utils.hash(request.get("nmClientId") + "gc-player" + request.get("macAddr") + "csrclassicspre-shared"),
                request.get("securityHash"));
        assertTrue(NmgServices.GetCoreID().length() > 0);
        assertTrue(NmgServices.GetDeviceID().startsWith("AND-"));
        // Switch values come from the portal's answer; an unknown switch gives the empty string,
        // not null.
        assertEquals("8", NmgServices.GetSwitchValue("NMGMetricsNumStorageFiles"));
        assertEquals("", NmgServices.GetSwitchValue("NoSuchSwitch"));
    }

    @Test
    public void changedClientInfoGoesInTheNextRequest() {
        connect();
        NmgServices.SetGameCenterId("gc-later");
        // A change after connect leads to a second request, which carries the core id handed out
        // by the first.
        Game.waitFor(() -> NmgServices.Update() == NmgServices.STATUS_OK && server.portalRequests.size() == 2);
        assertEquals("gc-later", server.portalRequests.get(1).get("playerId"));
        assertEquals(NmgServices.GetCoreID(), server.portalRequests.get(1).get("nmCoreId"));
    }

    @Test
    public void loggedEventsAreFlushedToTheMetricsServer() throws Exception {
        connect();
        NmgServices.LogMetricsEvent("race_won", event("car", "Mini"));
        NmgServices.LogMetricsEvent("gold_spent", event("amount", "50"));
        // The storage flush writes the events to a file and the server flush uploads it. The
        // upload lists gold_spent before race_won, the reverse of the logging order, and the regex
        // strips the timestamps.
        NmgServices.FlushMetricsEvents(NmgMetrics.FLUSH_TYPE_STORAGE);
        NmgServices.FlushMetricsEvents(NmgMetrics.FLUSH_TYPE_SERVER);
        Game.waitFor(() -> NmgServices.Update() == NmgServices.STATUS_OK && server.metricsUploads.size() == 1);

        Map<String, String> upload = server.metricsUploads.get(0);
        assertEquals("gold_spent{\"amount\":\"50\"};race_won{\"car\":\"Mini\"};",
                events(upload).replaceAll(",\"timestamp\":\"\\d+\"", ""));
        assertEquals(NmgServices.GetCoreID(), upload.get("nmCoreId"));
        // A flush requested through FlushMetricsEvents is reported as "manual".
        assertEquals("manual", upload.get("flushReason"));
        // The portal's switches reached the metrics service.
        assertEquals("8", upload.get("maxNumFiles"));
        assertEquals("4096", upload.get("maxFileSize"));
        // The file the server took is deleted.
        Game.waitFor(() -> NmgMetrics.GetNumberOfStorageFiles() == 0);
    }

    @Test
    public void fewerStorageFilesDuringASessionKeepWritingEvents() throws Exception {
        connect();
        // Six events of one full file each move writing on to the sixth file; the server then takes all six.
        for (int i = 0; i < 6; i++) {
            // A 4100-character value is longer than the 4096 maxFileSize switch checked in the
            // flush test.
            NmgServices.LogMetricsEvent("replay", event("frames", "f".repeat(4100)));
            NmgServices.FlushMetricsEvents(NmgMetrics.FLUSH_TYPE_STORAGE);
            NmgMetrics.Update();
        }
        assertEquals(6, NmgMetrics.GetNumberOfStorageFiles());
        NmgServices.FlushMetricsEvents(NmgMetrics.FLUSH_TYPE_SERVER);
        Game.waitFor(() -> NmgMetrics.Update() == NmgMetrics.STATUS_OK && NmgMetrics.GetNumberOfStorageFiles() == 0);

        // Changes the system parameters mid-session, after the six files were cleared; the next
        // storage flush still writes exactly one file.
        NmgMetrics.SetSystemParams(8192, 4096, 4, 1024);
        NmgServices.LogMetricsEvent("lap", event("time", "58.1"));
        NmgServices.FlushMetricsEvents(NmgMetrics.FLUSH_TYPE_STORAGE);
        NmgMetrics.Update();
        assertEquals(1, NmgMetrics.GetNumberOfStorageFiles());
    }

    @Test
    public void focusChangesEndAndRestartTheMetricsSession() throws Exception {
        connect();
        NmgServices.LogMetricsEvent("lap", event("time", "61.2"));
        // Losing focus uploads the session with reason app-background and closes it, so the events
        // carry a sessionEndTime.
        NmgServices.onAppLostFocus();
        Game.waitFor(() -> server.metricsUploads.size() == 1);
        assertEquals("app-background", server.metricsUploads.get(0).get("flushReason"));
        assertTrue(server.metricsUploads.get(0).get("events").contains("\"sessionEndTime\""));

        NmgServices.onAppGainFocus();
        Game.waitFor(() -> NmgMetrics.Update() == NmgMetrics.STATUS_OK);
        NmgServices.LogMetricsEvent("lap", event("time", "59.9"));
        // The terminate upload is already recorded when onAppTerminate returns, since it is read
        // without waiting. It holds the new session begun on regaining focus.
        NmgServices.onAppTerminate();
        assertEquals("app-terminate", server.metricsUploads.get(1).get("flushReason"));
        assertTrue(events(server.metricsUploads.get(1)).contains("59.9"));
        assertEquals(null, NmgPortal.onAppTerminate());
    }

    @Test
    public void portalThatCannotBeReachedFailsToConnect() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port from the system; once the socket is closed nothing
        // listens there, so the portal cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Initialise accepts the unreachable URL; the failure shows only through Update, first as
        // FAILED_TO_CONNECT from the portal, then as NO_NETWORK from the services.
        assertTrue(NmgServices.Initialise("http://127.0.0.1:" + closedPort + "/portal", "pre-shared", "csrclassics", ""));
        Game.waitFor(() -> NmgPortal.Update() == NmgPortal.STATUS_FAILED_TO_CONNECT);
        assertEquals(NmgServices.STATUS_NO_NETWORK, NmgServices.Update());
        // After that failed start, a second Initialise returns false even with a reachable server.
        assertFalse(NmgServices.Initialise(server.portalUrl(), "pre-shared", "csrclassics", ""));
    }
}
