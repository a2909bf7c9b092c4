package evvadex.huntress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import evvadex.engine.GuiButton;

import android.app.AlertDialog;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest extends GameRun
{
	private void openProfiles()
	{
		start();
		frames(5f);
		tap("but_profile");
		frames(4f);
	}

	@Test
	public void createdProfileShowsAsCurrentRow()
	{
		openProfiles();
		assertTrue(element("empty_field1").isVisible());
		tap("empty_field1");
		enter("Ann");
		frames(2.5f);
		assertTrue(element("text_field1").isVisible());
		assertEquals(0, Hub.Data.getMainData().currentSlot);
		assertEquals("Ann", Hub.Data.getProfileData().name);
	}
}
