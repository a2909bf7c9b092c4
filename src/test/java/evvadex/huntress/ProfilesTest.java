/*
 * Robolectric tests of the Profiles page, driven through the GameRun helpers: each test starts the
 * game, runs some game time with frames, taps named elements, enters text and answers dialogs.
 * They then check what the rows draw and show, the state in Hub.Data and the files in the app's
 * storage. Row n stands for slot n-1 and its file "(n-1).dat", so row 1 is slot 0 and file 0.dat.
 */
package evvadex.huntress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Profiles page: seven rows, create, play (also survival) and delete. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest extends GameRun
{
	/**
	 * Opens the page from the menu, with game time run after the start and again after the tap so
	 * that each page is showing before it is used.
	 */
	private void openProfiles()
	{
		start();
		frames(5f);
		tap("but_profile");
		frames(4f);
	}

	/** The label a row button draws, with its colour. */
	private static String label(String name)
	{
		// A one-element array, so that the anonymous Canvas can store into it; only the last
		// drawText call is kept, and null comes back if nothing draws text.
		final String[] drawn = {null};
		element(name).draw(new Canvas()
		{
			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				// The alpha byte is masked off and toHexString drops leading zeros, so a colour of
				// 0x040000 is recorded as "empty@40000".
				drawn[0] = text + "@" + Integer.toHexString(paint.getColor() & 0xFFFFFF);
			}
		});
		return drawn[0];
	}

	private static String message()
	{
		// Reads the message of the dialog now shown through its Robolectric shadow.
		return shadowOf(dialog()).getMessage().toString();
	}

	private void create(int row, String name)
	{
		// Taps the empty row, types the name, then runs 2.5 seconds so that the row shows its new
		// state before the checks.
		tap("empty_field" + row);
		enter(name);
		frames(2.5f);
	}

	@Test
	public void createdProfileShowsAsTheCurrentRow()
	{
		openProfiles();
		// Every one of the seven rows starts empty with the same label and colour.
		for (int row = 1; row <= 7; row++)
			assertEquals("empty@40000", label("empty_field" + row));
		// Creating in row 1 makes slot 0 current and writes 0.dat, and the row switches from its
		// empty field to the text field with a delete button.
		create(1, "Ann");
		assertFalse(element("empty_field1").isVisible());
		assertEquals("Ann/-@ff2020", label("text_field1"));
		assertTrue(element("but_del1").isVisible());
		assertEquals(0, Hub.Data.getMainData().currentSlot);
		assertTrue(Arrays.asList(activity.fileList()).contains("0.dat"));
	}

	@Test
	public void emptyAndTakenNamesAreRefusedWithAMessage()
	{
		openProfiles();
		create(1, "Ann");
		tap("empty_field2");
		enter("");
		// An empty name is refused with its own message, which has to be dismissed before row 2
		// can be tapped again.
		assertEquals("You can't use profile with empty name!", message());
		answer(AlertDialog.BUTTON_POSITIVE);
		tap("empty_field2");
		enter("Ann");
		// A name already used by row 1 is refused even though it goes to another row.
		assertEquals("Profile with name Ann already exists!", message());
		answer(AlertDialog.BUTTON_POSITIVE);
		frames(1f);
		assertTrue(element("empty_field2").isVisible());
		// Neither refused name leaves a file for slot 1.
		assertFalse(Arrays.asList(activity.fileList()).contains("1.dat"));
	}

	@Test
	public void tappingARowAsksThenPlaysIt()
	{
		openProfiles();
		create(1, "Ann");
		tap("text_field1");
		assertEquals("Play with this profile?", message());
		answer(AlertDialog.BUTTON_POSITIVE);
		frames(1f);
		// A profile just created starts in the "help" level when played.
		assertEquals("help", Hub.Levels.getActiveGameName());
	}

	@Test
	public void survivalWithoutCurrentProfilePlaysTheTappedRow()
	{
		start();
		frames(5f);
		// The profile is created straight through Hub.Data, so no slot has been made current by
		// the page.
		Hub.Data.createProfile(0, "Ann");
		tap("but_play_surv");
		frames(4f);
		tap("text_field1");
		answer(AlertDialog.BUTTON_POSITIVE);
		frames(1.5f);
		// Entering from the survival button, confirming the row plays the main game in mode 1 and
		// makes slot 0 current with that profile loaded.
		assertEquals(MainGame.MAINGAME_NAME, Hub.Levels.getActiveGameName());
		assertEquals(1, Hub.Data.getMainData().gameMode);
		assertEquals(0, Hub.Data.getMainData().currentSlot);
		assertEquals("Ann", Hub.Data.getProfileData().name);
	}

	@Test
	public void deleteAsksThenEmptiesTheRowAndRemovesItsFiles()
	{
		openProfiles();
		create(1, "Ann");
		// Saves slot 0 so that its files exist before the delete.
		Hub.Data.saveProfile(0);
		tap("but_del1");
		assertEquals("Delete profile?", message());
		// Answering no keeps the profile's file.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(Arrays.asList(activity.fileList()).contains("0.dat"));
		frames(1.5f);
		tap("but_del1");
		answer(AlertDialog.BUTTON_POSITIVE);
		frames(2.5f);
		assertTrue(element("empty_field1").isVisible());
		assertFalse(element("text_field1").isVisible());
		// Confirming removes both the profile file and its backup, and no slot is current any
		// more.
		assertFalse(Arrays.asList(activity.fileList()).contains("0.dat"));
		assertFalse(Arrays.asList(activity.fileList()).contains("0.bk0"));
		assertEquals(-1, Hub.Data.getMainData().currentSlot);
	}
}
