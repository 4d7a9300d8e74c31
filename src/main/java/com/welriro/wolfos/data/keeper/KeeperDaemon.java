package com.welriro.wolfos.data.keeper;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Watches /proc on a timer for the package's process and, when it is gone, starts its service
 * again (falling back to the wake activity), with a growing wait between attempts. It has no
 * window and no state; a restart loses nothing.
 */
public final class KeeperDaemon {

  private static final long POLL_MS = 3_000L;
  private static final long FIRST_DELAY_MS = 3_000L;
  private static final long MAX_DELAY_MS = 120_000L;
  private static final long RESET_AFTER_ALIVE_MS = 60_000L;
  private static final long SERVICE_SETTLE_MS = 3_000L;
  private static final long COMMAND_TIMEOUT_S = 20L;
  private static final long PAUSE_STALE_MS = 60_000L;

  public static void main(String[] argv) {
    if (argv.length < 5) {
      say("ERR usage: USER_ID UID PACKAGE SERVICE_COMPONENT DIR");
      System.exit(1);
      return;
    }
    int userId;
    int uid;
    try {
      userId = Integer.parseInt(argv[0]);
      uid = Integer.parseInt(argv[1]);
    } catch (NumberFormatException e) {
      say("ERR user/uid: " + argv[0] + " " + argv[1]);
      System.exit(1);
      return;
    }
    String pkg = argv[2];
    String service = argv[3];
    File pauseMarker = new File(argv[4], "keeper.pause");

    // Only one keeper runs at a time: a newer one that finds an older one exits with 0, so
    // starting the keeper twice does no harm.
    int alreadyAlive = elderKeeper();
    if (alreadyAlive > 0) {
      say("keeper " + alreadyAlive + " is already up; leaving");
      System.exit(0);
      return;
    }

    RestartPolicy policy = new RestartPolicy(FIRST_DELAY_MS, MAX_DELAY_MS, RESET_AFTER_ALIVE_MS);
    say("READY pid=" + android.os.Process.myPid() + " watching " + pkg + " uid=" + uid);

    while (true) {
      try {
        // The sleep comes first, so the first check happens one poll after start. An interrupt
        // ends main.
        Thread.sleep(POLL_MS);
      } catch (InterruptedException e) {
        return;
      }
      if (isPaused(pauseMarker)) {
        continue;
      }
      boolean alive = isRunning(pkg, uid);
      long now = SystemClock.elapsedRealtime();
      if (!policy.shouldRestart(alive, now)) {
        continue;
      }
      // The wait is armed before the start command runs, so a command that fails still counts as
      // an attempt and the pause still grows.
      policy.attempted(now);
      say("gone; bringing it back (next wait " + policy.currentDelayMs() + "ms)");
      run("am start-foreground-service --user " + userId + " -n " + pkg + "/" + service);
      try {
        Thread.sleep(SERVICE_SETTLE_MS);
      } catch (InterruptedException e) {
        return;
      }
      // This is checked again after the settle pause. Only if the package still has no process is
      // the activity tried as a second route.
      if (!isRunning(pkg, uid)) {
        say("the service start brought nothing up; starting the wake activity");
        run("am start --user " + userId + " -n " + pkg + "/.WakeActivity"
            + " -f 0x10000000 --activity-no-animation");
      }
    }
  }

  /** The pid of an older keeper of ours, or -1. */
  private static int elderKeeper() {
    int myPid = android.os.Process.myPid();
    File[] all = new File("/proc").listFiles();
    if (all == null) {
      return -1;
    }
    for (File dir : all) {
      if (!dir.getName().chars().allMatch(Character::isDigit)) {
        continue;
      }
      int pid = Integer.parseInt(dir.getName());
      // Only lower pids count, which skips the keeper itself; of two keepers, the one with the
      // higher pid is the one that leaves.
      if (pid >= myPid) {
        continue;
      }
      String cmd = readAll(new File(dir, "cmdline"));
      // The sh -c line that launched a keeper also carries the class name in its cmdline, so
      // shells are not counted as keepers.
      if (cmd != null && cmd.contains(KeeperDaemon.class.getName()) && !cmd.startsWith("sh")) {
        return pid;
      }
    }
    return -1;
  }

  private static String readAll(File f) {
    try (FileInputStream in = new FileInputStream(f)) {
      byte[] b = new byte[4096];
      int n = in.read(b);
      // cmdline separates arguments with NUL; turning them into spaces lets contains() match
      // across arguments. At most the first 4096 bytes are looked at.
      return n <= 0 ? null : new String(b, 0, n, java.nio.charset.StandardCharsets.UTF_8).replace('\0', ' ');
    } catch (Throwable ignored) {
      return null;
    }
  }

  private static boolean isPaused(File pauseMarker) {
    if (!pauseMarker.exists()) {
      return false;
    }
    long age = System.currentTimeMillis() - pauseMarker.lastModified();
    // The marker pauses only while it is under 60 s old. A marker left behind, or one with a
    // future mtime, stops pausing, so whoever pauses must touch it again to keep the pause going.
    return age >= 0 && age < PAUSE_STALE_MS;
  }

  /** Whether a process of that uid runs that package, looked up in /proc — no binder involved. */
  static boolean isRunning(String pkg, int uid) {
    File[] all = new File("/proc").listFiles();
    if (all == null) {
      return false;
    }
    for (File dir : all) {
      if (!dir.getName().chars().allMatch(Character::isDigit)) {
        continue;
      }
      String cmd = readFirst(new File(dir, "cmdline"));
      // This is an exact match on the first argument, so a process named like pkg:other does not
      // count as running.
      if (cmd == null || !pkg.equals(cmd)) {
        continue;
      }
      if (uidOf(new File(dir, "status")) == uid) {
        return true;
      }
    }
    return false;
  }

  private static String readFirst(File f) {
    try (FileInputStream in = new FileInputStream(f)) {
      byte[] b = new byte[256];
      int n = in.read(b);
      if (n <= 0) {
        return null;
      }
      int nul = 0;
      while (nul < n && b[nul] != 0) {
        nul++;
      }
      return new String(b, 0, nul, java.nio.charset.StandardCharsets.UTF_8);
    } catch (Throwable ignored) {
      return null;
    }
  }

  private static int uidOf(File status) {
    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(status)))) {
      String line;
      while ((line = br.readLine()) != null) {
        if (line.startsWith("Uid:")) {
          // The first number after Uid: is the real uid. The result is -1 when the line is missing
          // or the file is unreadable.
          return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
        }
      }
    } catch (Throwable ignored) {
    }
    return -1;
  }

  /** Runs a shell command, with a deadline, and says what came back. */
  private static void run(String cmd) {
    try {
      Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
      StringBuilder out = new StringBuilder();
      try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
        String line;
        while ((line = r.readLine()) != null) {
          // Output past about 400 chars is dropped, but the stream is still read to its end so the
          // child cannot block on a full pipe.
          if (out.length() < 400) {
            out.append(line).append(' ');
          }
        }
      }
      if (!p.waitFor(COMMAND_TIMEOUT_S, java.util.concurrent.TimeUnit.SECONDS)) {
        p.destroy();
        say("timed out: " + cmd);
        return;
      }
      say(cmd + " -> " + p.exitValue() + " " + out.toString().trim());
    } catch (Throwable t) {
      say("ERR " + cmd + ": " + t);
    }
  }

  private static void say(String s) {
    System.out.println(s);
    System.out.flush();
  }

  private KeeperDaemon() {
  }
}
