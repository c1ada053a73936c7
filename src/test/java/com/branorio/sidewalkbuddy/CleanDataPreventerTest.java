/*
 * Checks that the manifest names CleanDataPreventer as the manage-space activity, and that the
 * activity is already finishing after create alone.
 */
package com.branorio.sidewalkbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CleanDataPreventerTest {
	@Test
	public void theManageSpaceActivityFinishesAtOnce() {
		assertEquals(CleanDataPreventer.class.getName(),
				RuntimeEnvironment.getApplication().getApplicationInfo().manageSpaceActivityName);
		assertTrue(Robolectric.buildActivity(CleanDataPreventer.class).create().get().isFinishing());
	}
}
