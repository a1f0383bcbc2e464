package com.dorsatix.testing;

import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Reads what the daemon stand-in recorded (calls.jsonl, messages.jsonl) in its data folder. */
public final class DaemonRecords {
    private final File dataDir;

    public DaemonRecords(File dataDir) {
        this.dataDir = dataDir;
    }

    /** The daemon stand-in on 40472 accepting the PIN, recording into this folder. */
    public StandIn start(String pin, String... more) throws IOException {
        // --data-dir comes before the caller's extra arguments.
        List<String> args = new ArrayList<String>(List.of("--data-dir", dataDir.getPath()));
        args.addAll(List.of(more));
        return StandIn.daemon(pin, args.toArray(new String[0]));
    }

    /** The method names of the calls so far, in order. */
    public List<String> calls() throws IOException {
        List<String> methods = new ArrayList<String>();
        // Every line of calls.jsonl is one JSON object with a "method" field.
        for (JsonNode call : read("calls.jsonl")) {
            methods.add(call.get("method").asText());
        }
        return methods;
    }

    /** The JSON batches send_message delivered so far. */
    public List<JsonNode> batches() throws IOException {
        List<JsonNode> batches = new ArrayList<JsonNode>();
        for (JsonNode delivered : read("messages.jsonl")) {
            batches.add(delivered.get("message"));
        }
        return batches;
    }

    /** The records of one records type over all batches, in the order delivered. */
    public List<JsonNode> records(String type) throws IOException {
        List<JsonNode> records = new ArrayList<JsonNode>();
        for (JsonNode batch : batches()) {
            if (batch.has(type)) {
                batch.get(type).get("records").forEach(records::add);
            }
        }
        return records;
    }

    private List<JsonNode> read(String name) throws IOException {
        List<JsonNode> lines = new ArrayList<JsonNode>();
        File file = new File(dataDir, name);
        if (file.exists()) {
            ObjectMapper mapper = new ObjectMapper();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                lines.add(mapper.readTree(line));
            }
        }
        return lines;
    }

    /**
     * Waits up to 5 s, checking every 50 ms, and fails only while the condition is still false. An
     * exception from the condition ends the wait at once.
     */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(50);
        }
    }
}
