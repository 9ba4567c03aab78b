/*
 * Tests ZipFileEx's download-and-unpack path against a local HTTP server that serves zip archives
 * from an in-memory map and counts requests. downZip is called with the JSON list Lua would send,
 * and the test polls the bridge log for answers to Lua's global callback until one carries isOk
 * true or an errCode. The checks cover progress messages, unpacked files in the version directory,
 * the unzip.json record of finished archives, a repeat call that downloads nothing, refusal of
 * escaping names and unreachable URLs, and unZipFile's handling of existing files and escaping
 * entries.
 */
package com.aries.icefire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipFileExTest {
    /**
     * Every callback answer in the bridge log starts with this global function name and a space.
     */
    private static final String CALLBACK = "__ZipFileEx_callback__ ";
    private static final String FAILED = "{\"errCode\":1,\"msg\":\"failed! try again\"}";

    private AppActivity game;
    private HttpServer server;
    private final Map<String, byte[]> served = new HashMap<>();
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void startGameAndServer() throws IOException {
        game = TestGame.start();
        // Port 0 lets the system pick a free port, which entry() reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The request path without its leading slash is the archive name; an unknown name gets
            // 404 with no body, since -1 means no content.
            byte[] body = served.get(exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (body != null) {
                    os.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** A zip archive of name, text, name, text... */
    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            // Reads the arguments in name/text pairs, stepping two at a time.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zos.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private String entry(String filename) {
        byte[] body = served.get(filename);
        return String.format("{\"filename\":\"%s\",\"http\":\"http://127.0.0.1:%d/%s\",\"size\":%d}",
                filename, server.getAddress().getPort(), filename, body == null ? 1 : body.length);
    }

    /** Calls downZip as Lua does; gives what Lua's global callback received, up to its last answer. */
    private List<String> downZip(String... filenames) throws InterruptedException {
        // Answers logged before this call are skipped, so earlier ones cannot end the wait.
        int before = TestGame.lua().size();
        // The entries are joined into a JSON array such as [{one.zip...},{two.zip...}].
        ZipFileEx.downZip(Arrays.stream(filenames).map(this::entry).collect(Collectors.joining(",", "[", "]")));
        // Answers can arrive later, so the log is polled every 20 ms for up to 30 s; each poll
        // idles the main looper, which runs answers posted there.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            List<String> got = TestGame.lua().stream().skip(before).filter(m -> m.startsWith(CALLBACK))
                    .map(m -> m.substring(CALLBACK.length())).collect(Collectors.toList());
            // Only a final answer ends the wait, either isOk true or an errCode, so the opening
            // isOk false does not.
            if (!got.isEmpty() && (got.get(got.size() - 1).contains("isOk\":true") || got.get(got.size() - 1).contains("errCode"))) {
                return got;
            }
            Thread.sleep(20);
        }
        fail("no answer from downZip");
        return null;
    }

    @Test
    public void verDirIsTheManifestVersionUnderFiles() {
        // The files directory plus "res", the version and "__" gives res1.0__/ for version 1.0.
        assertEquals(game.getFilesDir() + "/res1.0__/", ZipFileEx.getVerDir());
    }

    @Test
    public void downZipDownloadsUnpacksAndRecords() throws Exception {
        served.put("one.zip", zip("a.txt", "alpha", "sub/b.txt", "beta"));
        served.put("two.zip", zip("c.txt", "gamma"));

        List<String> got = downZip("one.zip", "two.zip");
        // Answers arrive in order: isOk false, then progress per archive (0, 50, 100 for two
        // archives, i.e. 0/2, 1/2, 2/2), then an unzip message, then isOk true.
        assertEquals("{\"isOk\":false}", got.get(0));
        assertEquals(Arrays.asList("{\"progress\":0}", "{\"progress\":50}", "{\"progress\":100}"), got.subList(1, got.size() - 2));
        assertEquals(Arrays.asList("{\"msg\":\"unzip...\"}", "{\"isOk\":true}"), got.subList(got.size() - 2, got.size()));

        File verDir = new File(ZipFileEx.getVerDir());
        assertEquals("alpha", new String(Files.readAllBytes(new File(verDir, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(verDir, "sub/b.txt").isFile());
        assertTrue(new File(verDir, "c.txt").isFile());
        // unzip.json in the files directory lists the archives already unpacked, in order.
        JSONArray recorded = new JSONArray(new String(Files.readAllBytes(new File(game.getFilesDir(), "unzip.json").toPath())));
        assertEquals("[\"one.zip\",\"two.zip\"]", recorded.toString());

        int requested = requests.get();
        // Because both names are recorded, a repeat call answers isOk true at once and makes no
        // request.
        assertEquals(Arrays.asList("{\"isOk\":true}"), downZip("one.zip", "two.zip"));
        assertEquals(requested, requests.get());
    }

    @Test
    public void downZipRefusesNamesOutsideFilesAndUnfetchableUrls() throws Exception {
        // A name containing .. fails with FAILED as the only answer.
        assertEquals(Arrays.asList(FAILED), downZip("../x.zip"));
        // A 404 may be preceded by earlier answers, so only the last one is checked.
        List<String> got = downZip("missing.zip");
        assertEquals(FAILED, got.get(got.size() - 1));
        // No archive succeeded, so no record file is written.
        assertFalse(new File(game.getFilesDir(), "unzip.json").exists());
    }

    @Test
    public void unZipFileSkipsEscapingEntriesAndExistingFiles() throws Exception {
        File dir = new File(game.getFilesDir(), "out");
        dir.mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        File archive = new File(game.getFilesDir(), "in.zip");
        // The archive holds an entry for a file that already exists, a nested entry and one that
        // climbs out of dir.
        Files.write(archive.toPath(), zip("a.txt", "new", "sub/b.txt", "beta", "../evil.txt", "evil"));

        ZipFileEx.unZipFile(archive.getPath(), dir.getPath());

        // The existing file keeps its old content, the nested file is created, and the escaping
        // entry is not written to the parent.
        assertEquals("old", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("beta", new String(Files.readAllBytes(new File(dir, "sub/b.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(game.getFilesDir(), "evil.txt").exists());
    }
}
