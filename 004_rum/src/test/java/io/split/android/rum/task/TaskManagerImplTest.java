/*
 * Robolectric tests for TaskManagerImpl, each starting agents that post to a local TestServer and
 * checking what they stored through a separate EventDaoImpl over the same application context.
 * Agents made by start are kept in mAgents so that tearDown destroys every one before closing the
 * server. Tests wait with await on conditions, such as a post count or an empty table, and not
 * with fixed sleeps. Checks that do not wait for the server call drain first, so that the agent's
 * queued writes are done before the database is read.
 */
package io.split.android.rum.task;

import static io.split.android.rum.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.split.android.rum.Identity;
import io.split.android.rum.TestServer;
import io.split.android.rum.crash.CrashEvent;
import io.split.android.rum.database.DatabaseHelper;
import io.split.android.rum.database.event.EventDaoImpl;
import io.split.android.rum.database.event.EventEntity;
import io.split.android.rum.storage.Event;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerImplTest {
    private static final Identity ALICE = new Identity("alice", "user");
    private static final Identity BOB = new Identity("bob", "user");

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Every agent a test starts, destroyed in tearDown; a test that destroys its own agent removes
     * it here first.
     */
    private final List<TaskManager> mAgents = new ArrayList<>();
    private TestServer mServer;
    private EventDaoImpl mEventDao;

    @Before
    public void setUp() throws Exception {
        mServer = new TestServer("");
        // A second access path to the agent's database, used to seed rows and to read what the
        // agent stored.
        mEventDao = new EventDaoImpl(new DatabaseHelper(mContext));
    }

    @After
    public void tearDown() {
        for (TaskManager agent : mAgents) {
            agent.destroy();
        }
        mServer.close();
    }

    private TaskManager start(int flushInterval) {
        // All agents post to the same server path, so posts and authorizations collect every
        // agent's requests.
        TaskManager agent = TaskManagerImpl.create(mContext, "api-key", mServer.url("/events"), flushInterval, 1f);
        mAgents.add(agent);
        return agent;
    }

    /**
     * Starts an agent without its periodic flush, which first runs 3 s after the start, so that a
     * slow run cannot send the events that a test expects to find stored.
     */
    private TaskManager start() {
        TaskManager agent = start(3600);
        agent.unscheduleFlushMetrics();
        return agent;
    }

    /**
     * Waits until the agent's queued storage tasks have run.
     */
    private static void drain(TaskManager agent) {
        // The returned entry is ignored; only the call's wait for earlier queued work matters
        // here.
        agent.saveAnonymousId("anonymous", false);
    }

    @Test
    public void customEventIsFlushedAsJsonWithSessionAndPrefixThenDeleted() throws Exception {
        TaskManager agent = start();
        agent.addIdentity(ALICE);
        agent.savePrefix("shop.");
        agent.saveProperties(Collections.singletonMap("app", "demo"));
        agent.track(BOB, "checkout", 120L, Collections.singletonMap("plan", "pro"), "s1");
        // Waits for the stored row so that the forced flush finds something to send.
        await(() -> mEventDao.getAll().size() == 1);

        agent.forceFlushMetrics();

        await(() -> mServer.posts.size() == 1);
        JSONArray sent = new JSONArray(mServer.posts.get(0));
        assertEquals(1, sent.length());
        JSONObject event = sent.getJSONObject(0);
        assertEquals("shop.checkout", event.getString("eventTypeId"));
        assertEquals("bob", event.getString("key"));
        assertEquals("user", event.getString("trafficTypeName"));
        // The long value 120 reaches the server as the string "120".
        assertEquals("120", event.getString("value"));
        JSONObject properties = event.getJSONObject("properties");
        // The sent properties merge three sources: the session id, the event's own map and the
        // saved global properties.
        assertEquals("s1", properties.getString("session_id"));
        assertEquals("pro", properties.getString("plan"));
        assertEquals("demo", properties.getString("app"));
        assertEquals("Bearer api-key", mServer.authorizations.get(0));
        // Rows are deleted only after the server accepts them.
        await(() -> mEventDao.getAll().isEmpty());
    }

    @Test
    public void periodicFlushKeepsRefusedEventsAndTellsTheListenerOfSentOnes() throws Exception {
        // An interval of 1 keeps flushes repeating, so a refused event is retried without a forced
        // flush.
        TaskManager agent = start(1);
        List<Event> heard = new CopyOnWriteArrayList<>();
        agent.setEventsListener(heard::add);
        agent.addIdentity(ALICE);
        agent.trackStartTimeTo("s1", "screen_load", 300);
        // Set before the first periodic run, so that run gets a 500 and the event must stay
        // stored.
        mServer.status = 500;

        // At least one, since retries may have posted more than once before the check.
        await(() -> mServer.posts.size() >= 1);
        assertEquals(1, mEventDao.getAll().size());
        assertTrue(heard.isEmpty());

        mServer.status = 200;
        await(() -> heard.size() == 1);
        assertEquals("screen_load", heard.get(0).getEventType());
        // Only the latest post was accepted; trackStartTimeTo takes no identity, so "alice" comes
        // from addIdentity.
        assertEquals("alice", new JSONArray(mServer.posts.get(mServer.posts.size() - 1)).getJSONObject(0).getString("key"));
        await(() -> mEventDao.getAll().isEmpty());
    }

    @Test
    public void invalidEventNameEmptyTrafficTypeOrTooLargePropertiesAreNotStored() {
        TaskManager agent = start();
        agent.track(ALICE, "not valid!", null, null, "s1");
        agent.track(ALICE, "large", null, Collections.singletonMap("p", "x".repeat(33 * 1024)), "s1");
        agent.track(new Identity("carol", ""), "valid", null, null, "s1");
        agent.track(new Identity("carol", "user"), "valid", null, null, "s1");
        drain(agent);

        List<EventEntity> stored = mEventDao.getAll();
        assertEquals(1, stored.size());
        assertEquals("carol", stored.get(0).getIdentity());
    }

    @Test
    public void propertiesAndAnonymousIdAreStoredAndLoadedByANewAgent() {
        TaskManager agent = start();
        Map<String, Object> properties = new HashMap<>();
        properties.put("a", 1);
        properties.put("b", "two");
        agent.saveProperties(properties);
        // The integer 1 is read back as the string "1".
        assertEquals("1", agent.getProperty("a"));
        agent.removeProperty("b");
        assertEquals(Collections.singletonMap("a", "1"), agent.getProperties());
        // The entry pairs the stored id with whether it was newly saved.
        assertEquals(Map.entry("first", true), agent.saveAnonymousId("first", false));

        TaskManager next = start();
        // A new agent reads the database, so it keeps "first", ignores "second" and reports false.
        assertEquals(Map.entry("first", false), next.saveAnonymousId("second", false));
        assertEquals("1", next.getProperty("a"));

        next.removeProperties();
        assertTrue(next.getProperties().isEmpty());
        // Waits until the removal is stored before a third agent reads the properties.
        drain(next);
        assertTrue(start().getProperties().isEmpty());
    }

    @Test
    public void identitiesAreAddedAndRemovedAndATooLongKeyIsRefused() {
        TaskManager agent = start();
        agent.addIdentity(ALICE);
        agent.addIdentity(BOB);
        // The 251-character key is refused, so it never gets its own event.
        assertFalse(agent.addIdentity(new Identity("k".repeat(251), "user")));
        agent.removeIdentity(BOB);
        agent.trackAppStartEvent("s1", 10L);
        agent.removeIdentities();
        agent.trackANREvent("s1");
        drain(agent);

        List<EventEntity> stored = mEventDao.getAll();
        // Two rows: app_start was tracked with only alice left, and anr after every identity was
        // removed, so it has a null identity.
        assertEquals(2, stored.size());
        Map<String, String> identityByType = new HashMap<>();
        for (EventEntity event : stored) {
            identityByType.put(event.getEventType(), event.getIdentity());
        }
        assertEquals("alice", identityByType.get("app_start"));
        assertNull(identityByType.get("anr"));
    }

    @Test
    public void appStartCrashAndDeviceInfoAreStoredOncePerIdentity() {
        TaskManager agent = start();
        // With two identities, each tracked event is expected once per identity.
        agent.saveIdentities(new HashSet<>(List.of(ALICE, BOB)));
        agent.trackAppStartEvent("s1", 1250L);
        // The fatal crash is stored as "crash" and the non-fatal one below as "error", as the
        // expected map shows.
        agent.trackCrashEvent("s1", new CrashEvent(new IllegalStateException("boom")), true);
        agent.trackCrashEvent("s1", new CrashEvent(new RuntimeException("minor")), false);
        agent.trackDeviceInfoEvent("s1");
        drain(agent);

        Map<String, Set<String>> identitiesByType = new HashMap<>();
        for (EventEntity event : mEventDao.getAll()) {
            identitiesByType.computeIfAbsent(event.getEventType(), type -> new HashSet<>()).add(event.getIdentity());
            if (event.getEventType().equals("app_start")) {
                assertEquals("1250", event.getValue());
            } else if (event.getEventType().equals("crash")) {
                assertTrue(event.getProperties().contains("boom"));
                assertTrue(event.getProperties().contains("IllegalStateException"));
            } else if (event.getEventType().equals("device_info")) {
                assertTrue(event.getProperties().contains("sdk_version"));
            }
        }
        Set<String> both = new HashSet<>(List.of("alice", "bob"));
        assertEquals(Map.of("app_start", both, "crash", both, "error", both, "device_info", both), identitiesByType);
    }

    @Test
    public void cleanUpDropsTheOldestSessionAboveTwenty() {
        TaskManager agent = start();
        // Seeds sessions s0 to s20; s0 has the smallest value, 1000, so it is the one cleanup
        // drops.
        for (int i = 0; i < 21; i++) {
            mEventDao.saveEvent("view", null, null, "s" + i, 1000 + i, "alice", "user");
        }
        agent.cleanUpDatabase();
        // A second cleanup must leave the count at 20.
        agent.cleanUpDatabase();
        drain(agent);

        assertEquals(20, mEventDao.getSessionCount());
        assertTrue(mEventDao.getBySessionId("s0").isEmpty());
        assertEquals(1, mEventDao.getBySessionId("s1").size());
    }

    @Test
    public void withPersistenceOffEventsStayOutOfTheDatabaseAndDestroySendsThem() throws Exception {
        TaskManager agent = start();
        agent.enablePersistence(false);
        agent.addIdentity(ALICE);
        // A null identity falls back to the added identity, alice.
        agent.track(null, "in_memory", null, null, "s1");
        drain(agent);
        assertTrue(mEventDao.getAll().isEmpty());

        // Removed so that tearDown does not destroy it a second time.
        mAgents.remove(agent);
        agent.destroy();

        // Nothing was stored, so this post shows that destroy sends events held in memory.
        await(() -> mServer.posts.size() == 1);
        assertEquals("in_memory", new JSONArray(mServer.posts.get(0)).getJSONObject(0).getString("eventTypeId"));
    }

    @Test
    public void trackingOffOrSamplingZeroRecordsNothing() {
        TaskManager agent = start();
        agent.enableTracking(false);
        // track returns false when an event is not recorded, whether tracking is off or the
        // sampling rate is 0.
        assertFalse(agent.track(ALICE, "off", null, null, "s1"));
        agent.enableTracking(true);
        agent.setSamplingRate(0f);
        assertFalse(agent.track(ALICE, "unsampled", null, null, "s1"));
        agent.setSamplingRate(1f);
        assertTrue(agent.track(ALICE, "on", null, null, "s1"));
        drain(agent);

        List<EventEntity> stored = mEventDao.getAll();
        assertEquals(1, stored.size());
        assertEquals("on", stored.get(0).getEventType());
    }
}
