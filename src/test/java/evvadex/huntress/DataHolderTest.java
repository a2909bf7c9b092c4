/*
 * Checks DataHolder's profile storage on the running app's Hub.Data. A packed profile must read
 * back equal, and a read one byte short must be refused. On load, a damaged slot file gives way to
 * its backup. Creating and deleting slots must keep the files and the current slot in step.
 */
package evvadex.huntress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataHolderTest extends GameRun
{
	private static List<String> files()
	{
		return Arrays.asList(Hub.MainContext.fileList());
	}

	/**
	 * Overwrites the named file in mode 0 with five bytes, too short for any profile to be read
	 * from it.
	 */
	private static void damage(String file) throws Exception
	{
		FileOutputStream o = Hub.MainContext.openFileOutput(file, 0);
		o.write(new byte[] {1, 2, 3, 4, 5});
		o.close();
	}

	@Test
	public void packedProfileReadsBackEqualAndTruncatedIsRefused()
	{
		start();
		DataHolder d = Hub.Data;
		DataHolder.SaveDataProfile p = new DataHolder.SaveDataProfile();
		p.view = "map";
		p.name = "Ann";
		p.timestamp = 1700000000;
		p.level = 12;
		p.portals_passed = 3;
		p.camp_score = 70000;
		p.surv_score = 4321;
		p.bang = 2;
		p.old_bang = 1;
		p.imei[0] = 7;
		p.imei[15] = -1;
		// Cells imei[0] and imei[15] are set so that the id bytes take part in the comparison.
		byte[] arr = d.serializeProfile(p);
		DataHolder.SaveDataProfile q = new DataHolder.SaveDataProfile();
		assertTrue(d.deserializeProfile(q, arr, 0));
		assertTrue(d.compareProfile(p, q));
		DataHolder.SaveDataProfile r = new DataHolder.SaveDataProfile();
		// A copy one byte short must fail, and the profile it was read into is expected to keep an
		// empty name.
		assertFalse(d.deserializeProfile(r, Arrays.copyOf(arr, arr.length - 1), 0));
		assertEquals("", r.name);
	}

	@Test
	public void loadFallsBackToTheBackupOfADamagedSlotFile() throws Exception
	{
		start();
		DataHolder d = Hub.Data;
		d.getProfileData().name = "Ann";
		d.getProfileData().camp_score = 4321;
		assertEquals(0, d.saveProfile(3));
		// The backup file 3.bk0 is only expected after this second save of slot 3.
		assertEquals(0, d.saveProfile(3));
		assertTrue(files().contains("3.bk0"));
		damage("3.dat");
		// With the in-memory profile cleared, the name and score read back can only come from
		// 3.bk0.
		d.clearProfile(d.getProfileData());
		assertTrue(d.loadProfile(3, false));
		assertEquals("Ann", d.getProfileData().name);
		assertEquals(4321, d.getProfileData().camp_score);
		damage("3.bk0");
		assertFalse(d.loadProfile(3, false));
	}

	@Test
	public void createNeverOverwritesAndDeleteRemovesFilesAndSelection()
	{
		start();
		DataHolder d = Hub.Data;
		assertFalse(d.createProfile(2, ""));
		assertFalse(d.isProfileExist(2));
		assertTrue(d.createProfile(2, "Bob"));
		assertFalse(d.createProfile(2, "Eve"));
		DataHolder.SaveDataProfile p = new DataHolder.SaveDataProfile();
		assertTrue(d.inspectProfileData(2, p));
		assertEquals("Bob", p.name);

		d.getMainData().currentSlot = 2;
		d.getProfileData().name = "Bob";
		d.saveProfile(2);
		assertTrue(files().contains("2.bk0"));
		// Deleting the selected slot removes both its files and sets currentSlot to -1.
		d.deleteProfile(2);
		assertEquals(-1, d.getMainData().currentSlot);
		assertFalse(files().contains("2.dat"));
		assertFalse(files().contains("2.bk0"));

		assertTrue(d.createProfile(4, "Cy"));
		d.getMainData().currentSlot = 4;
		// Slot 5 was never created, so deleting it leaves slot 4 and the selection alone.
		d.deleteProfile(5);
		assertEquals(4, d.getMainData().currentSlot);
		assertTrue(d.isProfileExist(4));
	}
}
