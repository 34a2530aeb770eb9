package lvc.cds;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class KVS {

    /**
     * Internal representation of a key value store. This is
     * just a fancy wrapper around a HashMap
     */
    HashMap<String, JsonObject> kvs;

    /**
     * Basic constructor. Creates an empty KVS.
     */
    public KVS() {
        this.kvs = new HashMap<String, JsonObject>();
    }

    /**
     * Basic constructor that reads a KVS from disk.
     *
     * @param name The name of the file to read from disk
     * @throws IOException   Thrown if file not read
     * @throws JsonException Thrown if parsing error
     */
    public KVS(String name) throws IOException, JsonException {
        this.kvs = new HashMap<String, JsonObject>();

        // First, load the KVS from the disk
        // The cast throws ClassCastException if the file's top level is a JSON array or scalar,
        // and the cast in the loop does the same for any top-level value that is not an object.
        JsonObject loadedJson;
        try (FileReader fileReader = new FileReader("./kvs_objects/" + name + ".json")) {
            loadedJson = (JsonObject) Jsoner.deserialize(fileReader);
        }

        // Transfer loaded JSON into HashMap
        for (String key : loadedJson.keySet()) {
            this.kvs.put(key, (JsonObject) loadedJson.get(key));
        }
    }

    /**
     * Writes the entire database as a JSON object to a particular
     * name on disk. Overwrites the current file
     *
     * @param name The name of the file
     * @throws IOException Thrown if file not written
     */
    public void writeToDisk(String name) throws IOException {
        JsonObject newObject = new JsonObject();
        this.kvs.forEach((k, v) -> {
            newObject.put(k, v);
        });
        // The false flag truncates any existing file rather than appending. The file is closed
        // whether or not the write succeeds, and the ./kvs_objects directory must already exist.
        try (FileWriter file = new FileWriter("./kvs_objects/" + name + ".json", false)) {
            file.write(newObject.toJson());
        }
    }

    /**
     * Clears the KVS. This destroys any data the KVS contained previously,
     * so use carefully!
     */
    public void clear() {
        // Replaces the map rather than emptying it, so the store on disk is untouched until
        // writeToDisk runs.
        this.kvs = new HashMap<String, JsonObject>();
    }

    /**
     * Checks if a particular key is present in the database
     *
     * @param key Key to look for in the database
     * @return True if present, else false
     */
    public boolean checkPresent(String key) {
        // Scans every key, so this costs time linear in the store size; a null key returns false
        // rather than throwing.
        for (String keyTest : this.kvs.keySet()) {
            if (keyTest.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Modifies a document with key 'key'
     *
     * @param key   Key to modify
     * @param field Field to modify
     * @param value Value to insert
     * @return True if modified, else false
     */
    public boolean modify(String key, String field, String value) {

        // Do a precondition check to make sure the key is in the database
        if (this.checkPresent(key)) {
            JsonObject target = this.kvs.get(key);
            // The value is stored as a string, so modify can never write numbers, booleans or
            // nested objects.
            target.put(field, value);
            // The put above already changed the stored object in place, so this replace stores the
            // same reference again.
            this.kvs.replace(key, target);
            return true;
        }
        return false;
    }

    /**
     * Adds a new document to the database
     *
     * @param key   New key
     * @param value New document
     * @return Always true
     */
    public boolean add(String key, JsonObject value) {
        // An existing key is silently overwritten, which is why this never returns false.
        this.kvs.put(key, value);
        return true;
    }

    /**
     * Get key & value objects matching some particular regular expression
     *
     * @param regex Regular expression
     * @return List of results that matched the regex
     */
    public List<Pair> getAll(String regex) {
        ArrayList<Pair> pairs = new ArrayList<Pair>();

        // Create a pattern for the regex
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

        // For every entry in the KVS, match each key to the regex
        // and see if it matches
        for (String key : this.kvs.keySet()) {
            // find() accepts a match anywhere in the key, so "ab" matches "cabin"; use ^...$ in
            // the regex for whole-key matching. An empty regex matches every key.
            if (pattern.matcher(key).find()) {
                // Found a valid result. Create a
                // pair object to hold it
                pairs.add(new Pair(key, this.kvs.get(key)));
            }

        }
        return pairs;
    }

    /**
     * Removes a particular key from the database
     *
     * @param key Key to remove from the DB
     * @return Deleted value, if it's present. Else null
     */
    public JsonObject remove(String key) {
        return this.kvs.remove(key);
    }

    /**
     * Get a particular key
     *
     * @param key Key to get
     * @return Value matching key, if present. Else null
     */
    public JsonObject get(String key) {
        return this.kvs.get(key);
    }

    /**
     * Internal representation of a key-value pair
     */
    public class Pair {
        private final String key;
        private final JsonObject value;

        public Pair(String aKey, JsonObject aValue) {
            this.key = aKey;
            this.value = aValue;
        }

        public String key() {
            return this.key;
        }

        public JsonObject value() {
            return this.value;
        }
    }

}
