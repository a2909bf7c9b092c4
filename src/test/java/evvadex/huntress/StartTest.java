package evvadex.huntress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends GameRun
{
	@Test
	public void startShowsLoadingThenMenuWithItsButtons()
	{
		start();
		assertEquals("loading", Hub.Levels.getActiveGameName());
		frames(3.5f);
		assertEquals("menu", Hub.Levels.getActiveGameName());
		for (String b : new String[] {"but_play", "but_profile", "but_play_surv", "but_scores", "but_credits", "but_exit"})
			assertTrue(b, element(b).isVisible());
	}
}
