/*
 * Parses the arguments, then starts one daemon reader thread per device node. Each thread decodes
 * raw event records through an InputEventReader into that node's own TouchSwipeDetector and prints
 * a line whenever the detector returns a direction. The main thread prints READY only after every
 * reader has started, then sleeps in a heartbeat loop and ends the process once stdout reports a
 * write error. Every line from every thread goes through say, so output lines never interleave.
 */
package com.welriro.wolfos.data.gesture;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Gesture daemon: reads input device nodes, detects N-finger sweeps and prints
 * "SWEEP <device> <direction>" lines to stdout.
 * argv: FINGERS PATH:MIN_TRAVEL [PATH:MIN_TRAVEL ...]. Read errors are reported and the device is reopened.
 */
public final class SweepDaemon {

    /**
     * Pause before reopening a node after its read loop ends or fails, so a missing device is
     * retried once per second instead of in a tight loop.
     */
    private static final long REOPEN_MS = 1000L;
    /**
     * Each read fills at most this many records, giving a buffer of evSize * 128 bytes.
     */
    private static final int RECORDS_PER_READ = 128;
    private static final long HEARTBEAT_MS = 10_000L;

    private SweepDaemon() {}

    public static void main(String[] args) {
        if (args.length < 2) {
            say("ERR usage: FINGERS PATH:MIN_TRAVEL [PATH:MIN_TRAVEL ...]");
            System.exit(1);
            return;
        }
        int fingers;
        try {
            fingers = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            say("ERR fingers: " + args[0]);
            System.exit(1);
            return;
        }
        List<Thread> watchers = new ArrayList<>();
        for (int a = 1; a < args.length; a++) {
            // Splitting at the last colon keeps colons inside the path; c <= 0 rejects both a
            // missing colon (-1) and an empty path (0). For example "/dev/input/event2:300" gives
            // path "/dev/input/event2" and travel 300.
            int c = args[a].lastIndexOf(':');
            if (c <= 0) {
                say("ERR panel: " + args[a]);
                System.exit(1);
                return;
            }
            String path = args[a].substring(0, c);
            int minTravel;
            try {
                minTravel = Integer.parseInt(args[a].substring(c + 1));
            } catch (NumberFormatException e) {
                say("ERR travel: " + args[a]);
                System.exit(1);
                return;
            }
            // Each node gets its own detector, so touch state from one panel never mixes with
            // another; only the finger count is shared.
            TouchSwipeDetector detector = new TouchSwipeDetector(minTravel, fingers);
            watchers.add(startReader(path, detector));
        }
        // The panels count equals the number of PATH:MIN_TRAVEL arguments, because any bad
        // argument has already exited with status 1.
        say("READY pid=" + android.os.Process.myPid() + " panels=" + watchers.size());
        // Periodic heartbeat; exit once stdout reports an error (nobody is reading anymore).
        while (true) {
            try {
                Thread.sleep(HEARTBEAT_MS);
            } catch (InterruptedException ignored) {
                return;
            }
            say(".");   // heartbeat
            // checkError becomes true once a write to stdout has failed, which happens when the
            // reading side has closed its end.
            if (System.out.checkError()) System.exit(0);
        }
    }

    private static Thread startReader(String path, TouchSwipeDetector detector) {
        // The record size comes from sizeFor with the process bitness, because the kernel's input
        // record is wider in a 64-bit process.
        int evSize = InputEventReader.Companion.sizeFor(android.os.Process.is64Bit());
        InputEventReader ev = new InputEventReader(evSize);
        // Runs on the reader thread for each decoded record; a null direction means no sweep has
        // finished yet.
        InputEventSink sink = (type, code, value) -> {
            SwipeDirection dir = detector.onEvent(type, code, value);
            if (dir != null) say("SWEEP " + path + " " + dir.name());
        };
        Thread t = new Thread(() -> {
            byte[] buf = new byte[evSize * RECORDS_PER_READ];
            // try-with-resources closes the device before each reopen delay.
            while (true) {
                try (InputStream in = new FileInputStream(path)) {
                    int n;
                    while ((n = in.read(buf)) > 0) ev.feed(buf, n, sink);
                } catch (Throwable e) {
                    say("ERR " + path + ": " + e);
                }
                try {
                    Thread.sleep(REOPEN_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "sweep-" + path.substring(path.lastIndexOf('/') + 1));
        // Daemon threads do not keep the process alive once main returns after an interrupt.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void say(String line) {
        // Locking System.out keeps the heartbeat and each reader's println and flush together as
        // one unbroken line.
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }
}
