/*
 * Exercises the download engine end to end against a local HTTP server that serves a fixed
 * 200,000-byte random payload, honouring a Range start and optionally holding each answer at its
 * midpoint behind a per-path gate. Tasks enter through DL.filterTask, the started service intents
 * are run by hand through DlService, and each state broadcast is recorded as a task id and code
 * pair. Tests then poll the stored record and the recorded broadcasts until both agree. The tests
 * expect -1 while running, -2 while waiting for a slot, -3 after a pause or failure, and 1 when
 * done.
 */
package com.draratra.engine.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.draratra.engine.FileEngine;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DLTest {

    /**
     * Seed 7 fixes the bytes, so a file equal to DATA proves every byte arrived in order, even
     * across a resume.
     */
    private static final byte[] DATA = new byte[200_000];

    static {
        new Random(7).nextBytes(DATA);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** Paths whose answer stops after its first half until the gate opens. */
    private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
    /**
     * Each request's Range header in arrival order, or "null" when absent, so a test can check
     * that the last request resumed mid-file.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Filled by the receiver only when waitFor idles the main looper.
     */
    private final List<int[]> states = new ArrayList<>();
    private HttpServer server;
    private File downloads;

    @Before
    public void start() throws Exception {
        // DlDbHelper and DlManager keep their instance in a static field of their own type;
        // nulling each such field gives every test new instances instead of ones left by an
        // earlier test.
        for (Class<?> singleton : new Class<?>[] {DlDbHelper.class, DlManager.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                if (field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Port 0 picks a free port, and task builds its URLs from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Stripping non-digits from a header such as bytes=1234- leaves the start offset 1234;
            // a full answer is 200 and a partial one 206, with the remaining length declared up
            // front.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // For from = 0, half is 100,000 bytes, sent and flushed first so the client sees
                // progress while a gate holds back the rest.
                int half = (DATA.length - from) / 2;
                out.write(DATA, from, half);
                out.flush();
                CountDownLatch gate = gates.get(exchange.getRequestURI().getPath());
                if (gate != null) {
                    // Waits at most 20 seconds, so a gate that is never opened still lets the
                    // answer finish.
                    gate.await(20, TimeUnit.SECONDS);
                }
                out.write(DATA, from + half, DATA.length - from - half);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the body then closes short of its declared length.
                Thread.currentThread().interrupt();
            }
        });
        // A cached pool lets gated answers block without stalling new requests, such as a task
        // starting while two others are held.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        downloads = new File(FileEngine.getRootPath(app), "games");
        // Every state broadcast must name a URL on the local server; its task id and code are kept
        // in arrival order.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                assertTrue(intent.getStringExtra(DlAction.DL_URL).startsWith("http://127.0.0.1:"));
                states.add(new int[] {intent.getIntExtra(DlAction.DL_TASKID, 0),
                        intent.getIntExtra(DlAction.DL_CODE, 0)});
            }
        }, new IntentFilter(DlAction.DL_ACTION_STATE));
        // DL.init may queue a service start, which runServices then runs.
        DL.init(app);
        runServices();
    }

    @After
    public void stop() {
        // Opens every gate so handler threads still blocked can return before the server stops.
        for (CountDownLatch gate : gates.values()) {
            gate.countDown();
        }
        server.stop(0);
    }

    /** Runs DlService with each intent that DL sent, as Android would. */
    private void runServices() {
        Intent intent;
        // Robolectric only queues started services, so each queued intent gets a new DlService,
        // created and sent one start command, in order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(DlService.class, intent).create().startCommand(0, 1);
        }
    }

    private DlTaskData task(int id, String path) {
        DlTaskData task = new DlTaskData();
        task.id = id;
        task.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Every task saves into the same games folder under the root path, as id.apk.
        task.path = downloads.getPath();
        task.file = id + ".apk";
        return task;
    }

    private void filter(DlTaskData task) {
        DL.filterTask(task);
        // Running the queued services right after filterTask makes its effect land before the test
        // checks state.
        runServices();
    }

    private void gate(String path) {
        gates.put(path, new CountDownLatch(1));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds; each round idles the main looper first so
        // pending broadcasts are delivered.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits until the task's record and its last broadcast both show the state. */
    private void waitForState(int id, int code) throws InterruptedException {
        // Requiring both the record and the last broadcast keeps the wait from passing while one
        // lags the other.
        waitFor(() -> state(id) == code
                && !codes(id).isEmpty() && codes(id).get(codes(id).size() - 1) == code);
    }

    private static int state(int id) {
        return DL.queryApkById(id).downloadstate;
    }

    private List<Integer> codes(int id) {
        List<Integer> codes = new ArrayList<>();
        for (int[] state : states) {
            if (state[0] == id) {
                codes.add(state[1]);
            }
        }
        return codes;
    }

    private static boolean listed(List<DlTaskData> tasks, int id) {
        for (DlTaskData task : tasks) {
            if (task.id == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newTaskDownloadsAndIsListedAsDownloaded() throws Exception {
        gate("/game");
        filter(task(1, "/game"));
        // The gate holds the answer open, so the task reads as running right after the first
        // filter.
        assertEquals(-1, state(1));
        gates.get("/game").countDown();
        waitForState(1, 1);

        assertArrayEquals(DATA, Files.readAllBytes(new File(downloads, "1.apk").toPath()));
        assertEquals(DATA.length, DL.queryApkById(1).filelength);
        assertTrue(listed(DL.queryDownloaded(), 1));
        assertEquals(Arrays.asList(-1, 1), codes(1));
    }

    @Test
    public void atMostTwoRunAndAWaitingTaskTakesTheFreedSlot() throws Exception {
        gate("/1");
        gate("/2");
        gate("/3");
        filter(task(1, "/1"));
        filter(task(2, "/2"));
        filter(task(3, "/3"));
        // Only two tasks run at once, so the third waits at -2.
        assertEquals(Arrays.asList(-1, -1, -2), Arrays.asList(state(1), state(2), state(3)));

        gates.get("/1").countDown();
        waitForState(1, 1);
        // Finishing task 1 frees a slot that waiting task 3 takes, while task 2 stays running.
        waitForState(3, -1);
        assertEquals(-1, state(2));

        gates.get("/2").countDown();
        gates.get("/3").countDown();
        waitForState(2, 1);
        waitForState(3, 1);
        assertEquals(Arrays.asList(-2, -1, 1), codes(3));
    }

    @Test
    public void filterPausesARunningTaskAndResumesItFromWhereItStopped() throws Exception {
        gate("/game");
        DlTaskData task = task(5, "/game");
        filter(task);
        // Waits until some bytes have arrived, so the next filter catches the task mid-download.
        waitFor(() -> DL.queryApkById(5).downloadprogress > 0);

        // Filtering a running task again pauses it at -3 and keeps it in the downloading list.
        filter(task);
        assertEquals(-3, state(5));
        assertTrue(listed(DL.queryDownloading(), 5));

        gates.get("/game").countDown();
        // A further filter resumes it; the new request carries a Range from a nonzero offset,
        // checked below, and the whole file must still equal DATA.
        filter(task);
        waitForState(5, 1);
        assertArrayEquals(DATA, Files.readAllBytes(new File(downloads, "5.apk").toPath()));
        assertEquals(Arrays.asList(-1, -3, -1, 1), codes(5));
        assertTrue(ranges.get(ranges.size() - 1).matches("bytes=[1-9][0-9]*-"));
    }

    @Test
    public void deleteTaskRemovesFileTempAndRecord() throws Exception {
        filter(task(1, "/done"));
        waitForState(1, 1);
        gate("/half");
        filter(task(2, "/half"));
        waitFor(() -> DL.queryApkById(2).downloadprogress > 0);
        filter(task(2, "/half"));
        // A paused task keeps its partial bytes in TEMP_DOWNLOAD_DIR as id.temp.
        File temp = new File(DL.TEMP_DOWNLOAD_DIR, "2.temp");
        assertTrue(temp.exists());

        assertTrue(DL.deleteTask(1));
        assertTrue(DL.deleteTask(2));
        assertFalse(new File(downloads, "1.apk").exists());
        assertFalse(temp.exists());
        assertNull(DL.queryApkById(1));
        assertNull(DL.queryApkById(2));
        assertTrue(DL.queryDownloaded().isEmpty() && DL.queryDownloading().isEmpty());
    }

    @Test
    public void unreachableUrlsDoNotKeepTheirSlots() throws Exception {
        int closed;
        // Binding and closing a socket yields a port with no listener, so connections to it are
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        for (int id = 1; id <= 2; id++) {
            DlTaskData task = task(id, "/x");
            task.url = "http://127.0.0.1:" + closed + "/x";
            filter(task);
        }
        // Both failures end at -3; if they kept their slots, task 3 would wait at -2, which the
        // expected code list excludes.
        waitForState(1, -3);
        waitForState(2, -3);

        filter(task(3, "/game"));
        waitForState(3, 1);
        assertEquals(Arrays.asList(-1, 1), codes(3));
    }

    @Test
    public void databaseOpensAgainAfterAFailedOpen() {
        // Replacing the database file with a folder makes the open fail; once the folder is gone a
        // query must succeed, showing the failed open is not kept.
        File db = new File(DL.EXTERNAL_DB_NAME);
        assertTrue(db.delete() && db.mkdir());
        try {
            DL.queryDownloaded();
            fail("a folder is no database");
        } catch (RuntimeException expected) {
        }
        assertTrue(db.delete());
        assertTrue(DL.queryDownloaded().isEmpty());
    }
}
