package com.dormerex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	@Before
	public void mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void startShowsEmptyPileWithToolbarAndButtons() {
		CollageCreatorControllerActivity activity =
				Robolectric.buildActivity(CollageCreatorControllerActivity.class).setup().get();
		assertEquals("pile", activity.collage.style);
		assertTrue(activity.collage.photos.isEmpty());
		assertNotNull(activity.getActionBar());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.moveUpButton).getVisibility());
		assertTrue(!activity.findViewById(R.id.deleteButton).isEnabled());
	}
}
