/*
 * Keeps a file-backed first-in, first-out list of packed events: addEvent packs an event and
 * appends it as a line, size and readLines read the whole file back, and removeFirst rewrites the
 * file without its oldest lines. The synchronized methods lock this queue object, so within one
 * instance a read and a write never interleave.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventPacket;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/** A config's queue: one packet per line in events.log under the config's log path. */
public class RepairEventQueue {
    private final EventConfig config;
    private final File file;

    public RepairEventQueue(EventConfig config) {
        this.config = config;
        this.file = new File(config.getLogPath(), "events.log");
    }

    /** Queues the event as a packet named after it; uploads once the config's cache size is reached. */
    public void addEvent(RepairEvent event) {
        append(BEvent.pack(new EventPacket(event.name, config.getTopic()), event.toJson()));
        // A cache size of 0 or less never triggers an upload here. With cache size 3, the third
        // added event makes size() return 3 and starts the upload timer, and every later event
        // starts it again while those lines remain.
        if (config.getCacheSize() > 0 && size() >= config.getCacheSize()) {
            BEvent.trigUploadTimer(config.getDelayTime(), 1, config);
        }
    }

    public synchronized void append(String line) {
        if (line == null || line.isEmpty()) return;
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
            // Newlines become spaces so that one packet stays on one line; readLines and
            // removeFirst count packets by lines.
            out.write(line.replace('\n', ' ') + "\n");
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public synchronized List<String> readLines() {
        List<String> lines = new ArrayList<>();
        if (!file.isFile()) return lines;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Empty lines are skipped, so they never count toward size or toward n in
                // removeFirst.
                if (!line.isEmpty()) lines.add(line);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return lines;
    }

    public synchronized int size() {
        return readLines().size();
    }

    /** Drops the first n lines (the ones an upload delivered), keeping any added since. */
    public synchronized void removeFirst(int n) {
        List<String> lines = readLines();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8")) {
            for (int i = n; i < lines.size(); i++) out.write(lines.get(i) + "\n");
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
