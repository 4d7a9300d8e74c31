package com.welriro.wolfos.data.keeper

/** Every shell line the keeper takes part in. */
object KeeperScripts {

    /**
     * Under /data/local/tmp so the shell user can write there; the daemon also gets it as its last
     * argument.
     */
    const val DIR = "/data/local/tmp/wolfos"
    /**
     * Set as the nice name at launch and found again by pidof, so it must stay one word.
     */
    const val PROCESS_NAME = "wolfos_keeper"
    val DAEMON_CLASS: String = KeeperDaemon::class.java.name
    const val LOG_FILE = "keeper.log"
    const val TEST_LOG_FILE = "autostart.log"
    /**
     * Holds "allowed" or "blocked", written by [autostartTest].
     */
    const val RESULT_FILE = "autostart.result"

    /** Present while an autostart test runs. */
    const val PAUSE_FILE = "keeper.pause"

    /**
     * Prints [UP] when the keeper process still maps [apkPath] and that mapping is
     * not a deleted file.
     */
    fun liveness(apkPath: String) =
        "pid=\$(pidof $PROCESS_NAME | cut -d' ' -f1) && grep -F '$apkPath' /proc/\$pid/maps | grep -qv deleted && echo $UP"

    /**
     * Callers compare the command's output with this, and [liveness] echoes it, so both change
     * together.
     */
    const val UP = "up"

    /**
     * Kills any running keeper and starts a new one under `app_process`, detached
     * from the shell, with its output in [LOG_FILE].
     */
    fun launch(apkPath: String, userId: Int, uid: Int, packageName: String, serviceComponent: String) =
        "mkdir -p $DIR; " +
                "kill \$(pidof $PROCESS_NAME) 2>/dev/null; " +
                "nohup app_process -Djava.class.path='$apkPath' /system/bin " +
                "--nice-name=$PROCESS_NAME $DAEMON_CLASS $userId $uid $packageName $serviceComponent $DIR " +
                "> $DIR/$LOG_FILE 2>&1 < /dev/null &"

    /**
     * With no keeper running, kill gets no PID and its error is dropped.
     */
    fun stop() = "kill \$(pidof $PROCESS_NAME) 2>/dev/null"

    /**
     * Does a boot broadcast bring this app up?
     *
     * Pauses the keeper, force-stops the app, sends the test broadcast to its
     * BootReceiver and writes whether the process came up to [RESULT_FILE], then
     * reopens the app and lifts the pause. Runs detached, logging to [TEST_LOG_FILE].
     */
    fun autostartTest(packageName: String, userId: Int): String =
        "mkdir -p $DIR; " +
                "nohup sh -c 'touch $DIR/$PAUSE_FILE; " +
                "am force-stop --user $userId $packageName; sleep 1; " +
                "am broadcast --user $userId -f 0x20 -n $packageName/.BootReceiver -a ${BootActions.ACTION_AUTOSTART_TEST}; sleep 5; " +
                "if ps -A -o NAME | grep -qx $packageName; " +
                "then echo allowed; else echo blocked; fi > $DIR/$RESULT_FILE; " +
                "am start --user $userId -n $packageName/.MainActivity; " +
                "rm -f $DIR/$PAUSE_FILE' > $DIR/$TEST_LOG_FILE 2>&1 < /dev/null &"
}
