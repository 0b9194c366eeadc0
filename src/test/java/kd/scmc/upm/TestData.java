/*
 * Reads a JSON resource from the classpath and loads it into the shared store. File names are
 * remembered, so each file is loaded at most once per JVM, however many test classes ask for it.
 */
package kd.scmc.upm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;

import standin.Store;

/** Loads a test data file (the console's data format) into the stand-in's store once. */
public final class TestData {

    private static final java.util.Set<String> LOADED = new java.util.HashSet<>();

    private TestData() {
    }

    public static synchronized void load(String file) {
        // add returns false for a name already seen, which skips the load. synchronized keeps two
        // threads from loading the same file twice.
        if (LOADED.add(file)) {
            try (InputStream in = TestData.class.getResourceAsStream("/" + file)) {
                Store.get().loadData(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
