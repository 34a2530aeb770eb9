/*
 * JUnit tests for the KVS store covering saving and reloading a named file under kvs_objects,
 * overwrite and removal, single-field modification, regex key lookup and clearing. The directory
 * is created once before any test runs, and isOpen checks that loading, including a failed load,
 * leaves no handle on the file.
 */
package lvc.cds;

import static org.junit.jupiter.api.Assertions.*;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KVSTest {

    @BeforeAll
    static void makeDirectory() throws IOException {
        Files.createDirectories(Path.of("kvs_objects"));
    }

    /**
     * Resolves the store file to its real path, which throws if the file does not exist. It then
     * compares that path with the target of each link under /proc/self/fd, the Linux listing of
     * this process's open descriptors. A link that cannot be read counts as no match.
     */
    static boolean isOpen(String name) throws IOException {
        Path file = Path.of("kvs_objects", name + ".json").toRealPath();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    static JsonObject doc(String field, Object value) {
        JsonObject doc = new JsonObject();
        doc.put(field, value);
        return doc;
    }

    @Test
    void writesToDiskAndLoadsBack() throws Exception {
        KVS kvs = new KVS();
        kvs.add("a", doc("n", 1));
        kvs.add("b", doc("inner", doc("s", "x")));
        kvs.writeToDisk("kvs_test_roundtrip");

        KVS loaded = new KVS("kvs_test_roundtrip");
        // The test reads the map field directly, so the loaded store must hold exactly the saved
        // keys.
        assertEquals(Set.of("a", "b"), loaded.kvs.keySet());
        assertEquals("{\"n\":1}", loaded.get("a").toJson());
        assertEquals("{\"inner\":{\"s\":\"x\"}}", loaded.get("b").toJson());
        assertFalse(isOpen("kvs_test_roundtrip"));
    }

    @Test
    void addsGetsChecksAndRemoves() {
        KVS kvs = new KVS();
        JsonObject first = doc("v", "1");
        assertTrue(kvs.add("k", first));
        assertTrue(kvs.checkPresent("k"));
        assertSame(first, kvs.get("k"));

        JsonObject second = doc("v", "2");
        // A second add on the same key still returns true and replaces the stored object without
        // merging.
        assertTrue(kvs.add("k", second));
        assertSame(second, kvs.get("k"));

        assertSame(second, kvs.remove("k"));
        assertFalse(kvs.checkPresent("k"));
        assertNull(kvs.get("k"));
        assertNull(kvs.remove("k"));
    }

    @Test
    void modifiesOneFieldOfAPresentDocumentOnly() {
        KVS kvs = new KVS();
        kvs.add("k", doc("keep", "yes"));
        assertTrue(kvs.modify("k", "color", "red"));
        assertEquals("red", kvs.get("k").get("color"));
        assertEquals("yes", kvs.get("k").get("keep"));

        assertFalse(kvs.modify("absent", "color", "red"));
        assertFalse(kvs.checkPresent("absent"));
    }

    @Test
    void getAllFindsKeysMatchingTheRegexAnywhereIgnoringCase() {
        KVS kvs = new KVS();
        kvs.add("Cabin", doc("n", 1));
        kvs.add("abc", doc("n", 2));
        JsonObject xyz = doc("n", 3);
        kvs.add("xyz", xyz);

        // "ab" is found inside "Cabin", so a key matches if the pattern occurs anywhere in it.
        Set<String> found = kvs.getAll("ab").stream().map(KVS.Pair::key).collect(Collectors.toSet());
        assertEquals(Set.of("Cabin", "abc"), found);
        // Upper-case "XYZ" finds "xyz", so case is ignored, while the anchors in "^ab$" exclude
        // both keys that only contain "ab".
        List<KVS.Pair> exact = kvs.getAll("^XYZ$");
        assertEquals(1, exact.size());
        assertSame(xyz, exact.get(0).value());
        assertTrue(kvs.getAll("^ab$").isEmpty());
    }

    @Test
    void clearEmptiesTheStore() {
        KVS kvs = new KVS();
        kvs.add("k", doc("n", 1));
        kvs.clear();
        assertFalse(kvs.checkPresent("k"));
        // An empty pattern matches every key, so an empty result means no entries remain.
        assertTrue(kvs.getAll("").isEmpty());
    }

    @Test
    void loadFailsForAMissingOrMalformedFile() throws IOException {
        assertThrows(IOException.class, () -> new KVS("kvs_test_no_such_file"));

        // The file exists but is not valid JSON, so the parse fails rather than the file lookup.
        Files.writeString(Path.of("kvs_objects", "kvs_test_malformed.json"), "{not json");
        assertThrows(JsonException.class, () -> new KVS("kvs_test_malformed"));
        assertFalse(isOpen("kvs_test_malformed"));
    }
}
