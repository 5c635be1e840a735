/*
 * Exercises WatchedPropertyFile on a real file in a JUnit temp folder. Edits write through to disk
 * and keep comments and line order, a path loaded again gives the same instance, a change by
 * another writer shows up after a delay, and typed getters fall back to their defaults.
 */
package com.vmware.idm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WatchedPropertyFileTest {

    @TempDir
    Path dir;

    /**
     * Always writes app.properties, so each test that calls this works on that one file.
     */
    private Path write(String... lines) throws Exception {
        return Files.write(dir.resolve("app.properties"), Arrays.asList(lines));
    }

    @Test
    void setAndRemoveKeepOtherLines() throws Exception {
        // The expected output puts port=8080 where the commented #port = 80 line was, and a.bc
        // must survive even though it starts with a.b.
        Path file = write("# header", "a.b=1", "#port = 80", "a.bc=2");
        WatchedPropertyFile props = WatchedPropertyFile.load(file);

        props.setProperty("a.b", "x");
        props.setProperty("port", 8080);
        // A key with no existing line is appended at the end.
        props.setProperty("new", true);
        assertEquals(List.of("# header", "a.b=x", "port=8080", "a.bc=2", "new=true"), Files.readAllLines(file));
        assertEquals(8080, props.getProperty("port", 1));

        props.removeProperty("a.b");
        assertEquals(List.of("# header", "port=8080", "a.bc=2", "new=true"), Files.readAllLines(file));
        assertNull(props.getProperty("a.b"));
        // Loading the same path as a String gives back the instance already loaded from the Path.
        assertSame(props, WatchedPropertyFile.load(file.toString()));
    }

    @Test
    void changeByAnotherWriterIsSeen() throws Exception {
        Path file = write("mode=old");
        WatchedPropertyFile props = WatchedPropertyFile.load(file.toFile());
        assertEquals("old", props.getProperty("mode"));

        Files.write(file, List.of("mode=new"));
        // The change is not seen at once, so the test polls every 50 ms for up to 10 seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!"new".equals(props.getProperty("mode")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals("new", props.getProperty("mode"));
    }

    @Test
    void typedGettersFallBackToDefaults() throws Exception {
        WatchedPropertyFile props = WatchedPropertyFile.load(write("flag=TRUE", "n=12", "bad=12x", "d=2.5"));
        assertTrue(props.getProperty("flag", false));
        assertFalse(props.getProperty("missing", false));
        assertEquals("dflt", props.getProperty("missing", "dflt"));
        assertEquals(12L, props.getProperty("n", 5L));
        assertEquals(2.5, props.getProperty("d", 1.0));
        // 12x does not parse as an int, so the default 7 comes back instead of an exception.
        assertEquals(7, props.getProperty("bad", 7));
        assertEquals(7, props.getProperty("missing", 7));
    }

    @Test
    void loadQuietlyOfMissingFileIsNull() {
        assertNull(WatchedPropertyFile.loadQuietly(dir.resolve("none.properties").toString()));
    }
}
