/*
 * Drives ProximiioNetwork's queue against a real HttpServer on 127.0.0.1. setUp picks a free port
 * and points the URL fields at it, and startServer records each request as "METHOD path body" and
 * answers with a status taken from statuses. setNetwork swaps Robolectric's active network and
 * sends the connectivity broadcast. idleUntil and idleFor turn the main looper and sleep between
 * turns, so that the server's thread and other threads can finish. Tests then compare the recorded
 * requests, often as sets because the two batches may arrive in either order, and what stays
 * stored in the manager's database.
 */
package io.prinedex.proximiiolibrary;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/**
 * The network queue against a local HTTP server: ProximiioNetwork.URL, METRICS_URL and the API
 * hosts point at 127.0.0.1 on a free port, and the network comes and goes through Robolectric's
 * connectivity broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ProximiioNetworkManagerTest {
    /**
     * Content type passed to the requests that tests add directly through add().
     */
    private static final String JSON = "application/json; charset=utf-8";

    /**
     * Synchronized because the server's handler thread appends while the test thread reads.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each request takes the next status, and an empty queue gives 200, so statuses.add(500)
     * refuses only the first request.
     */
    private final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
    private Application context;
    private HttpServer server;
    /**
     * Known from setUp on, so URLs can name the port before startServer binds it or while nothing
     * listens on it.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Binding port 0 gets a free port, and the socket closes at once so that startServer can
        // bind that same port.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        // These are static fields, so every test reassigns them with its own port before it builds
        // a ProximiioNetwork.
        ProximiioAPI.BASE_URLS = new String[]{"https://127.0.0.1"};
        ProximiioAPI.CURRENT_BASE_URL = "https://127.0.0.1";
        ProximiioNetwork.URL = "http://127.0.0.1:" + port + "/core/";
        ProximiioNetwork.METRICS_URL = "http://127.0.0.1:" + port + "/metrics/";
    }

    @After
    public void tearDown() {
        // server stays null if a test fails before it calls startServer.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Positions and events are queued before the network, the application and the login exist.
     * Only the login releases them, as one positions batch and one events batch.
     */
    @Test
    public void queuedPositionsAndEventsGoOutAsOneBatchEachOnceOnlineAndLoggedIn() throws Exception {
        startServer();
        ProximiioNetwork network = new ProximiioNetwork(context, "visitor-1");
        ProximiioNetworkManager manager = network.getNetworkManager();
        manager.addPosition(new JSONObject("{\"lat\":60.1}"));
        manager.addPosition(new JSONObject("{\"lat\":60.2}"));
        manager.addEvent(new JSONObject("{\"event\":\"enter\"}"));
        manager.addEvent(new JSONObject("{\"event\":\"leave\"}"));

        setNetwork(true);
        manager.setApplication(new ProximiioApplication(true, 60000, 3600000, false, true));
        idleFor(300);
        // Online and with an application but logged out, nothing may go out within 300 ms.
        assertEquals(Collections.emptyList(), requests);

        network.setLoggedIn(true);
        idleUntil(() -> requests.size() == 2);
        // Idling a little longer after two requests lets a third show up in the set if one is
        // sent.
        idleFor(300);
        assertEquals(new HashSet<>(Arrays.asList(
                "POST /core/positions/batch [{\"lat\":60.1},{\"lat\":60.2}]",
                "POST /core/events/batch [{\"event\":\"enter\"},{\"event\":\"leave\"}]")), new HashSet<>(requests));
    }

    @Test
    public void inputIDsGoOutOnTheirIntervalAndOnesAddedMeanwhileStayQueued() throws Exception {
        startServer();
        ProximiioNetwork network = new ProximiioNetwork(context, "visitor-1");
        ProximiioNetworkManager manager = network.getNetworkManager();
        network.setLoggedIn(true);
        setNetwork(true);
        manager.addInput("beacon-1", 1000, new JSONObject("{\"id\":\"beacon-1\"}"));
        manager.setApplication(new ProximiioApplication(true, 60000, 3600000, false, true));
        // added while the inputs post is out
        manager.addInput("beacon-2", 2000, new JSONObject("{\"id\":\"beacon-2\"}"));
        // Holds once beacon-1 has left the database after its post and beacon-2 remains, with only
        // beacon-1's post made so far.
        idleUntil(() -> manager.getDatabase().loadInputIDs().keySet().equals(Collections.singleton("beacon-2")));
        assertEquals(Collections.singletonList("POST /metrics/inputs [{\"id\":\"beacon-1\"}]"), requests);

        // Moves the looper clock on by 3600000 ms and runs the tasks that fall due, after which
        // beacon-2 must go out.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3600000));
        idleUntil(() -> requests.size() == 2);
        assertEquals("POST /metrics/inputs [{\"id\":\"beacon-2\"}]", requests.get(1));
    }

    @Test
    public void destroyWhileLoggedInSendsWhatIsQueuedThenClosesTheDatabase() throws Exception {
        startServer();
        ProximiioNetwork network = new ProximiioNetwork(context, "visitor-1");
        ProximiioNetworkManager manager = network.getNetworkManager();
        network.setLoggedIn(true);
        setNetwork(true);
        manager.addPosition(new JSONObject("{\"lat\":60.1}"));
        manager.addInput("beacon-1", 1000, new JSONObject("{\"id\":\"beacon-1\"}"));

        // setApplication is never called here, yet both the positions batch and the inputs post
        // must go out before destroy leaves getDatabase() null.
        manager.destroy(false);
        idleUntil(() -> manager.getDatabase() == null);
        assertEquals(new HashSet<>(Arrays.asList(
                "POST /core/positions/batch [{\"lat\":60.1}]",
                "POST /metrics/inputs [{\"id\":\"beacon-1\"}]")), new HashSet<>(requests));
    }

    @Test
    public void whileLoggedOutOnlyAuthRequestsGoOut() throws Exception {
        startServer();
        ProximiioNetwork network = new ProximiioNetwork(context, "visitor-1");
        ProximiioNetworkManager manager = network.getNetworkManager();
        setNetwork(true);
        manager.add(ProximiioNetworkManager.Operation.PUT, ProximiioNetwork.URL + "visitors/visitor-1", ProximiioNetwork.getStringEntityFromJSON("{\"name\":\"A\"}"), JSON, "update visitor");
        // Only this call passes the extra null and true arguments, and only it goes out while
        // logged out.
        manager.add(ProximiioNetworkManager.Operation.POST, ProximiioNetwork.URL + "login", ProximiioNetwork.getStringEntityFromJSON("{\"token\":\"t\"}"), JSON, "log in", null, true);
        idleUntil(() -> requests.size() == 1);
        // Dropping and restoring the network sends the broadcast twice more, and the PUT must
        // still be held 300 ms later.
        setNetwork(false);
        setNetwork(true);
        idleFor(300);
        assertEquals(Collections.singletonList("POST /core/login {\"token\":\"t\"}"), requests);

        // The login releases the held PUT as the second request.
        network.setLoggedIn(true);
        idleUntil(() -> requests.size() == 2);
        assertEquals("PUT /core/visitors/visitor-1 {\"name\":\"A\"}", requests.get(1));
    }

    @Test
    public void aConnectionFailureKeepsTheOperationAndSendsItAgain() throws Exception {
        // startServer is not called yet, so the port from setUp refuses the connection.
        ProximiioNetwork network = new ProximiioNetwork(context, "visitor-1");
        ProximiioNetworkManager manager = network.getNetworkManager();
        network.setLoggedIn(true);
        setNetwork(true);
        manager.add(ProximiioNetworkManager.Operation.PUT, ProximiioNetwork.URL + "visitors/visitor-1", ProximiioNetwork.getStringEntityFromJSON("{\"name\":\"A\"}"), JSON, "update visitor", "{\"name\":\"A\"}");
        // no server listens yet: the connection is refused
        idleUntil(() -> !ShadowLog.getLogsForTag("ProximiioNetworkOp").isEmpty());
        assertEquals(1, manager.getDatabase().loadOperations(null, null, context).size());

        // Same port as before, so the stored operation now reaches the server and then leaves the
        // database.
        startServer();
        idleUntil(() -> requests.size() == 1);
        assertEquals("PUT /core/visitors/visitor-1 {\"name\":\"A\"}", requests.get(0));
        idleUntil(() -> manager.getDatabase().loadOperations(null, null, context).isEmpty());
    }

    @Test
    public void aRefusedPositionsBatchGoesOutAgainBeforeLaterPositions() throws Exception {
        startServer();
        // The first request is answered with 500 and every later one with 200.
        statuses.add(500);
        ProximiioNetwork network = new ProximiioNetwork(context, "visitor-1");
        ProximiioNetworkManager manager = network.getNetworkManager();
        network.setLoggedIn(true);
        setNetwork(true);
        manager.addPosition(new JSONObject("{\"lat\":60.1}"));
        manager.setApplication(new ProximiioApplication(true, 60000, 3600000, false, true));
        // queued while the batch is out
        manager.addPosition(new JSONObject("{\"lat\":60.2}"));
        idleUntil(() -> !ShadowLog.getLogsForTag("ProximiioNetworkOp").isEmpty());
        // After the refusal is logged, the clock moves 60000 ms so that the next send falls due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(60000));
        idleUntil(() -> requests.size() == 2);
        // The resent batch holds the refused 60.1 ahead of the later 60.2.
        assertEquals("POST /core/positions/batch [{\"lat\":60.1},{\"lat\":60.2}]", requests.get(1));
    }

    @Test
    public void aNewManagerReloadsSavedOperationsAndBatches() throws Exception {
        startServer();
        ProximiioNetwork first = new ProximiioNetwork(context, "visitor-1");
        // The first network is never online or logged in; idle() runs any main-looper tasks left
        // by these adds before destroy.
        first.getNetworkManager().addPosition(new JSONObject("{\"lat\":60.1}"));
        first.getNetworkManager().addEvent(new JSONObject("{\"event\":\"enter\"}"));
        first.getNetworkManager().add(ProximiioNetworkManager.Operation.PUT, ProximiioNetwork.URL + "visitors/visitor-1", ProximiioNetwork.getStringEntityFromJSON("{\"name\":\"A\"}"), JSON, "update visitor", "{\"name\":\"A\"}");
        shadowOf(getMainLooper()).idle();
        first.getNetworkManager().destroy(false);

        // A new network for the same visitor must send the three items the first one left: the PUT
        // and one batch each.
        ProximiioNetwork second = new ProximiioNetwork(context, "visitor-1");
        setNetwork(true);
        second.setLoggedIn(true);
        second.getNetworkManager().setApplication(new ProximiioApplication(true, 60000, 3600000, false, true));
        idleUntil(() -> requests.size() == 3);
        idleFor(300);
        assertEquals(new HashSet<>(Arrays.asList(
                "PUT /core/visitors/visitor-1 {\"name\":\"A\"}",
                "POST /core/positions/batch [{\"lat\":60.1}]",
                "POST /core/events/batch [{\"event\":\"enter\"}]")), new HashSet<>(requests));
    }

    /**
     * Answers every path with the body {} and the next status. The request is recorded before the
     * reply, so even a refused request shows in requests.
     */
    private void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            byte[] response = "{}".getBytes(StandardCharsets.UTF_8);
            Integer status = statuses.poll();
            exchange.sendResponseHeaders(status != null ? status : 200, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        server.start();
    }

    private void setNetwork(boolean connected) {
        // A null active network means offline. idle() delivers the CONNECTIVITY_ACTION broadcast
        // on the main looper before returning.
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivityManager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    /** Drives the main looper (with its clock) until the condition holds, for at most 20 s. */
    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper clock by 100 ms and sleeps 10 ms of real time, so
        // simulated time runs up to ten times faster than the 20 s real-time limit and delayed
        // tasks fall due.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Drives the main looper for a while, so that what would go out has done so. */
    private void idleFor(long millis) throws InterruptedException {
        // idle() runs only tasks that are already due and leaves the clock alone, so delayed work
        // never fires here; millis is real time, given to other threads to finish their requests.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
