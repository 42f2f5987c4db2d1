package com.bravetro.xiialive.directory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravetro.xiialive.prefs.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The directories the pages are built from: which one is active and what happens when it can't be. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryManagerTest {

    @Before
    @After
    public void forgetTheSingleton() {
        ReflectionHelpers.setStaticField(DirectoryManager.class, "instance", null);
    }

    private static DirectoryManager.DirectoryInfo find(DirectoryManager manager, int id) {
        for (DirectoryManager.DirectoryInfo dir : manager.getDirectories()) {
            if (dir.dirId == id) {
                return dir;
            }
        }
        return null;
    }

    @Test
    public void activatesTheSavedDirectoryAndFallsBackWhenOneIsUnusable() {
        AppPrefs.setActiveDirectoryId(100);
        final DirectoryManager manager = DirectoryManager.getInstance();

        // both built-in directories come from supported_directories.xml, with their page lists
        assertEquals(2, manager.getDirectories().size());
        assertEquals(100, manager.getActiveDirectoryId2());
        assertEquals(1, find(manager, 100).state);
        assertEquals(2, find(manager, 101).state);
        assertArrayEquals(new int[] {0, 2, 1}, manager.getBannerSizes());
        assertNotNull(manager.getLogoDrawable(RuntimeEnvironment.getApplication()));

        // switching marks the new one active, the old one installed, and saves the choice
        assertTrue(manager.setActiveDirectory2(101, false));
        assertEquals(2, find(manager, 100).state);
        assertEquals(101, AppPrefs.getActiveDirectoryId(0));
        assertArrayEquals(new int[] {3, 2, 4, 1}, manager.getBannerSizes());

        // an unknown directory keeps the usable active one
        assertFalse(manager.setActiveDirectory2(555, false));
        assertEquals(101, manager.getActiveDirectoryId2());

        // an unusable active one (here: its provider version too old) gives way to the default 101
        assertTrue(manager.setActiveDirectory2(100, false));
        find(manager, 100).state = 3;
        assertTrue(manager.setActiveDirectory2(555, false));
        assertEquals(101, manager.getActiveDirectoryId2());
    }
}
