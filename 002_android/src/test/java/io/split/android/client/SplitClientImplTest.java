/*
 * Runs SplitClientImpl against a local test server that serves DEFINITIONS and records the
 * authorization headers and post bodies it receives. Tests set the server's status to make posts
 * fail. setUp creates a fresh server for each test and tearDown closes it. readyClient waits until
 * the definitions are loaded, so treatments are evaluated against them rather than returning
 * "control".
 */
package io.split.android.client;

import static io.split.android.rum.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.split.android.client.events.SplitEvent;
import io.split.android.rum.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SplitClientImplTest {
    /**
     * Three features: onboarding matched by user key, pricing matched by the plan attribute, and
     * banner killed, so its rule for alice never applies.
     */
    private static final String DEFINITIONS = "{\"features\": ["
            + "{\"name\": \"onboarding\", \"defaultTreatment\": \"off\","
            + " \"rules\": [{\"values\": [\"alice\"], \"treatment\": \"on\"}]},"
            + "{\"name\": \"pricing\", \"defaultTreatment\": \"standard\","
            + " \"rules\": [{\"attribute\": \"plan\", \"values\": [\"pro\"], \"treatment\": \"premium\"}]},"
            + "{\"name\": \"banner\", \"killed\": true, \"defaultTreatment\": \"hidden\","
            + " \"rules\": [{\"values\": [\"alice\"], \"treatment\": \"shown\"}]}]}";

    private TestServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new TestServer(DEFINITIONS);
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    private SplitClient readyClient(String key) throws InterruptedException {
        SplitClient client = new SplitClientImpl(mServer.url(""), "api-key", key, "user");
        await(client::isReady);
        return client;
    }

    @Test
    public void treatmentsByKeyAttributeKilledAndUnknown() throws Exception {
        // Two clients on the same definitions show that only the key changes the onboarding
        // result.
        SplitClient alice = readyClient("alice");
        SplitClient bob = readyClient("bob");

        assertEquals("on", alice.getTreatment("onboarding"));
        assertEquals("off", bob.getTreatment("onboarding"));
        assertEquals("premium", bob.getTreatment("pricing", Map.of("plan", "pro")));
        assertEquals("standard", bob.getTreatment("pricing", Map.of("plan", "free")));
        // With no attributes the plan rule has nothing to compare, so the default wins.
        assertEquals("standard", bob.getTreatment("pricing"));
        assertEquals("hidden", alice.getTreatment("banner"));
        assertEquals("control", alice.getTreatment("unknown"));
        // The definitions request carries the API key as a bearer token.
        assertEquals("Bearer api-key", mServer.authorizations.get(0));
    }

    @Test
    public void controlWhileNotReady() {
        String url = mServer.url("");
        // Closing the server first makes the definitions load fail, so the client stays not ready
        // and answers "control".
        mServer.close();

        SplitClient client = new SplitClientImpl(url, "api-key", "alice", "user");

        assertFalse(client.isReady());
        assertEquals("control", client.getTreatment("onboarding"));
    }

    @Test
    public void sdkReadyRunsTasksBoundBeforeAndAfter() throws Exception {
        List<SplitClient> calls = new CopyOnWriteArrayList<>();
        SplitClient client = new SplitClientImpl(mServer.url(""), "api-key", "alice", "user");
        client.on(SplitEvent.SDK_READY, calls::add);
        // A task bound before loading runs once the definitions arrive, on the client's thread,
        // hence the wait.
        await(() -> calls.size() == 1);

        // Bound after ready, the task runs at once on this thread, so the count is 2 without
        // waiting.
        client.on(SplitEvent.SDK_READY, calls::add);

        assertEquals(2, calls.size());
        assertSame(client, calls.get(0));
        assertTrue(client.isReady());
    }

    @Test
    public void trackedEventsArriveOnFlushAndAnInvalidNameIsRefused() throws Exception {
        SplitClient client = readyClient("alice");
        assertTrue(client.track("purchase"));
        assertTrue(client.track("purchase", 9.5));
        assertTrue(client.track("view", "account"));
        assertTrue(client.track("view", "account", 2));
        // Refused and not queued, so only four events are posted.
        assertFalse(client.track("bad name"));

        client.flush();

        await(() -> mServer.posts.size() == 1);
        JSONArray events = new JSONArray(mServer.posts.get(0));
        assertEquals(4, events.length());
        // Index 1 is the second track call, since the order of tracking is kept in the posted
        // array.
        JSONObject withValue = events.getJSONObject(1);
        assertEquals("purchase", withValue.getString("eventTypeId"));
        assertEquals("alice", withValue.getString("key"));
        assertEquals("user", withValue.getString("trafficTypeName"));
        assertEquals(9.5, withValue.getDouble("value"), 0);
        assertEquals("account", events.getJSONObject(3).getString("trafficTypeName"));
    }

    @Test
    public void aRefusedFlushKeepsEventsThatDestroySendsThenTrackIsRefused() throws Exception {
        SplitClient client = readyClient("alice");
        // A 500 makes the post fail, so the event goes back into the queue.
        mServer.status = 500;
        client.track("purchase");
        client.flush();
        await(() -> mServer.posts.size() == 1);

        mServer.status = 200;
        // destroy flushes, so the kept event is posted again and now accepted, with the same body
        // as the refused post.
        client.destroy();

        await(() -> mServer.posts.size() == 2);
        assertEquals(mServer.posts.get(0), mServer.posts.get(1));
        assertFalse(client.track("purchase"));
    }
}
