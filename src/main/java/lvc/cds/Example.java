/*
 * Builds a store of fruit documents keyed by "fruit:<name>" and adds a color field to apple. It
 * then prints the entries whose keys start with "fruit:ap", removes banana, saves the store as
 * "example" and loads that save into a second store.
 */
package lvc.cds;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;

import java.io.File;
import java.io.IOException;

/**
 * A short example of a caller using the KVS library.
 */
public class Example {

    public static void main(String[] args) throws IOException, JsonException {
        // The caller makes the directory that KVS reads from and writes to
        new File("./kvs_objects").mkdirs();

        KVS kvs = new KVS();
        for (String name : new String[] {"apple", "apricot", "banana"}) {
            JsonObject doc = new JsonObject();
            doc.put("name", name);
            kvs.add("fruit:" + name, doc);
        }
        kvs.modify("fruit:apple", "color", "red");

        // The anchored pattern matches "fruit:apple" and "fruit:apricot" but not "fruit:banana".
        for (KVS.Pair pair : kvs.getAll("^fruit:ap")) {
            System.out.println("matched " + pair.key() + " = " + pair.value().toJson());
        }

        System.out.println("removed " + kvs.remove("fruit:banana").toJson());
        kvs.writeToDisk("example");

        // The save ran after banana was removed, so the loaded copy reports banana absent.
        KVS loaded = new KVS("example");
        System.out.println("loaded apple: " + loaded.get("fruit:apple").toJson());
        System.out.println("banana present after load: " + loaded.checkPresent("fruit:banana"));
    }
}
