/*
 * Checks that DatabaseManager returns the given default for an unset key of each type, int, String
 * and boolean. It also checks that values set before a second initialize are still read back after
 * it, so stored values outlive re-initialization.
 */
package com.branorio.sidewalkbuddy.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
	@Test
	public void valuesComeBackAndDefaultsStandForAbsentOnes() {
		DatabaseManager.initialize(RuntimeEnvironment.getApplication());
		assertEquals(7, DatabaseManager.getData("popupWidth", 7));
		assertEquals("none", DatabaseManager.getData("name", "none"));
		assertTrue(DatabaseManager.getData("flag", true));
		DatabaseManager.setData("popupWidth", 240);
		DatabaseManager.setData("name", "walk");
		DatabaseManager.setData("flag", false);
		DatabaseManager.initialize(RuntimeEnvironment.getApplication());
		assertEquals(240, DatabaseManager.getData("popupWidth", 7));
		assertEquals("walk", DatabaseManager.getData("name", "none"));
		assertEquals(false, DatabaseManager.getData("flag", true));
	}
}
