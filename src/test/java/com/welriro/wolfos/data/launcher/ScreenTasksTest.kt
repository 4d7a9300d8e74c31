package com.welriro.wolfos.data.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reading the activity manager's task dump: what may be moved off a screen, what is left, what shows. */
@RunWith(RobolectricTestRunner::class)
class ScreenTasksTest {

    private val dump = """
        RootTask id=1 bounds=[0,0][1920,720] displayId=0 userId=0
          taskId=1: com.android.launcher3/.Launcher bounds=[0,0][1920,720] userId=0 visible=true
        RootTask id=20 bounds=[0,0][1920,720] displayId=2 userId=10
          taskId=20: com.example.maps/.Main bounds=[0,0][1920,720] userId=10 visible=true
          taskId=21: com.android.settings/.Settings bounds=[0,0][1920,720] userId=10 visible=false
        RootTask id=30 bounds=[0,0][1920,720] displayId=3 userId=10
          taskId=30: com.example.music/.Player bounds=[0,0][1920,720] userId=10 visible=true
          taskId=31: com.welriro.wolfos/.MainActivity bounds=[0,0][1920,720] userId=10 visible=true
          taskId=32: com.android.systemui/.Bar bounds=[0,0][1920,720] userId=10 visible=true
        RootTask id=40 bounds=[0,0][1920,720] displayId=4 userId=10
          taskId=40: com.android.vending/.Store bounds=[0,0][1920,720] userId=10 visible=true
    """.trimIndent()

    private val isSystem: (String) -> Boolean = { it.startsWith("com.android.") }

    @Test
    fun tasksAreReadPerDisplayWithTheirUser() {
        val all = ScreenTasks.tasksOn(dump, null)
        assertEquals(listOf(1, 20, 21, 30, 31, 32, 40), all.map { it.taskId })
        assertEquals(ScreenTask(20, "com.example.maps", 2, 10), all[1])
        assertEquals(listOf(30, 31, 32), ScreenTasks.tasksOn(dump, listOf(3)).map { it.taskId })
    }

    @Test
    fun movableLeavesOutOwnProtectedAndForeignSystemApps() {
        // The screen listed as 2 is made of cells 2, 3 and 4; 3 is its screen id.
        val movable = ScreenTasks.movableOn(dump, listOf(2, 3, 4), listed = 2, self = "com.welriro.wolfos", screenId = 3, isSystem = isSystem)
        // Other cells first (4: its system app is dropped), then the listed one (its system app stays), then
        // the screen id (our own app and the protected bar stay).
        assertEquals(listOf(20, 21, 30), movable.map { it.taskId })
    }

    @Test
    fun orphansAreTheClearedAppsNoLongerRunningAnywhere() {
        val cleared = ScreenTasks.tasksOn(dump, listOf(2, 3))
        val after = dump.lines().filterNot { "com.example.maps" in it }.joinToString("\n")
        assertEquals(listOf("com.example.maps"), ScreenTasks.orphansAfter(cleared, after, isSystem).map { it.packageName })
    }

    @Test
    fun protectedPackagesAndLaunchers() {
        assertTrue(ScreenTasks.isProtected("com.android.systemui"))
        assertTrue(ScreenTasks.isProtected("com.byd.sr.child"))
        assertTrue(ScreenTasks.isProtected("org.example.MyLauncher"))
        assertFalse(ScreenTasks.isProtected("com.android.systemuix"))
    }

    @Test
    fun visiblePackageOnADisplay() {
        assertEquals("com.example.maps", TaskQuery.visiblePackageOn(dump, 2))
        // The last visible leaf wins unless ignored.
        assertEquals("com.android.systemui", TaskQuery.visiblePackageOn(dump, 3))
        assertEquals("com.welriro.wolfos", TaskQuery.visiblePackageOn(dump, 3, ScreenTasks::isProtected))
        assertNull(TaskQuery.visiblePackageOn(dump, 9))
    }
}
