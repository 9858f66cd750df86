/*
 * Acceptance tests that drive the running game through Play, with key presses and menu choices,
 * one scenario per test. Each test first calls Play.mainMenu, which passes the splash only on its
 * first call and afterwards returns the cached menu. The tests therefore share one game, and any
 * state a test changes must be put back. The match test holds the view's lock so that only the
 * test thread updates the match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

// one test a job, played through the running game
@RunWith(InEmulator.class)
public class JobsTest {

	@Test
	public void theStartRunsTheSplashIntoTheMainMenu() throws Exception {
		// Play.mainMenu took the second language and answered the sound question with the back
		// key.
		Menu menu = Play.mainMenu();
		assertTrue("language menu on a first start", Play.languageOffered);
		assertTrue("sound question", Play.soundAsked);
		assertEquals(1, menu.getSelectedItem().commandId); // Play
		assertNotNull(Menu.cursorSprites);
		assertNotNull(Match.teamIcons);
		assertEquals(1, Settings.getOption(0)); // sound answered with no
	}

	@Test
	public void theLanguageChosenIsKeptAndOptionEightSwitchesIt() throws Exception {
		Play.mainMenu();
		byte chosen = Match.savedLanguage;
		// The choice is stored at index 0 of data store 3.
		assertEquals(chosen, Settings.loadData(3)[0]);
		String name = Settings.strings[0];
		Play.choose(2);
		Menu options = Play.nextMenu(Play.mainMenu);
		// Option 8 is the language; '6' moves it to the next value, which reloads the strings at
		// once.
		Play.choose(8);
		Play.key('6');
		assertNotEquals(name, Settings.strings[0]);
		assertEquals(1 - chosen, Settings.loadData(3)[0]);
		assertEquals(1 - chosen, Settings.getOption(8));
		// With two languages, a second step wraps back to the first.
		Play.key('6');
		assertEquals(name, Settings.strings[0]);
		Play.key(-7);
		assertSame(Play.mainMenu, Play.waitForScene(Play.mainMenu));
	}

	@Test
	public void anOptionChangedIsFoundAgainAfterARestart() throws Exception {
		Play.mainMenu();
		byte sound = Settings.getOption(0);
		Play.choose(2);
		Play.nextMenu(Play.mainMenu);
		Play.choose(0);
		Play.key('6');
		Play.key(-7);
		Play.waitForScene(Play.mainMenu);
		assertEquals(1 - sound, Settings.getOption(0));
		assertTrue(Settings.hasDataStore(3));
		assertFalse("no store for slot 4", Settings.hasDataStore(4));
		// Emptying the options and loading them again from storage acts as a restart.
		Settings.options = new byte[10];
		Settings.loadOptions(GameView.midlet);
		assertEquals(1 - sound, Settings.getOption(0));
		// Puts the sound option back for the tests that follow in the same game.
		Settings.setOption(0, sound);
	}

	@Test
	public void aMatchRunsToFullTimeWithAGoalAndAThrowIn() throws Exception {
		Play.mainMenu();
		synchronized (GameView.getInstance()) {
			// A 30-second match keeps the run to full time short.
			Match game = Play.match(0, 30);
			GameView.moveCamera(0, Match.pitchHeight, true);
			assertTrue("the camera reaches the bottom goal", GameView.worldY + GameView.worldHeight >= Match.FIELD_BOTTOM);
			Play.kickOff(game);
			Ball ball = Match.ball;
			if (Match.activePlayer != null) Match.activePlayer.releaseBall();
			// The ball starts just below the top line and is kicked straight up into the top goal.
			ball.setPosition(GameView.tileToPixel(300), Match.FIELD_TOP + GameView.UNIT, 0);
			ball.kick(0, -2000, 0);
			Play.stepUntil(game, 512, 10);
			assertEquals("a goal in the top goal is the second team's", 1, Match.scores[1]);
			Play.kickOff(game);
			if (Match.activePlayer != null) Match.activePlayer.releaseBall();
			ball.setPosition(Match.FIELD_LEFT + GameView.UNIT, Match.FIELD_TOP + GameView.tileToPixel(200), 0);
			ball.kick(-2000, 0, 0);
			byte lastTouch = ball.side;
			// Allows up to 40 ticks for the ball to cross the left touch line.
			Play.stepUntil(game, 2048, 40);
			assertTrue("throw-in", game.hasFlags(2048));
			// The throw-in goes to the team that did not touch last, at the point where the ball
			// crossed, clamped onto the line.
			assertEquals(1 - lastTouch, Match.servingTeam);
			assertEquals(Match.FIELD_LEFT, ball.pos[0]);
			Play.stepUntil(game, 536870912, 20000);
			assertTrue("full time", game.hasFlags(536870912));
			// sides[0] becomes 1 once the teams change ends at half time.
			assertEquals("the sides are changed at half time", 1, Match.sides[0]);
		}
	}

	@Test
	public void thePauseMenuItemsWork() throws Exception {
		Play.mainMenu();
		Play.choose(1);
		Play.nextMenu(Play.mainMenu);
		Play.select(1); // the next opponent
		Play.key('6');
		Play.select(2); // the next pitch
		Play.key('6');
		Play.choose(3);
		Match game = (Match) Play.waitForScene(Match.getInstance());
		// One '6' step moved the away team from 1 to 2, and another moved the pitch from 0 to 1.
		assertEquals(2, Player.teamIds[1]);
		assertEquals(1, Match.worldIndex);
		// -1 shows that the loading bar was ended after startMatch.
		assertEquals("no loading bar in the match", -1, GameView.getProgress());
		// Lets the match run for a moment before the back key pauses it.
		Thread.sleep(500);
		Play.key(-7);
		Menu pause = Play.nextMenu(game);
		assertSame(game, pause.backdrop);
		Play.choose(0); // view the pitch, then back
		Play.nextMenu(pause);
		assertTrue(game.hasFlags(33554432));
		Play.key(-7);
		Play.waitForScene(pause);
		Play.choose(1); // the tactic
		byte tactic = Settings.getOption(6);
		Play.key('6');
		// The tactic is option 6, and each step cycles it through four values.
		assertEquals((tactic + 1) % 4, Settings.getOption(6));
		Play.choose(4); // options, then back
		assertSame(game, Play.nextMenu(pause).backdrop);
		Play.key(-7);
		Play.waitForScene(pause);
		Play.choose(3); // help over the match, then back
		assertSame(game, Play.nextMenu(pause).backdrop);
		Play.key(-7);
		Play.waitForScene(pause);
		Play.choose(2); // autoplay
		Play.waitForScene(game);
		assertTrue(game.hasFlags(262144));
		Play.key(-7);
		pause = Play.nextMenu(game);
		Play.choose(5); // quit, confirmed
		Play.nextMenu(pause);
		// '5' confirms the quit question, which returns to the main menu.
		Play.key('5');
		assertSame(Play.mainMenu, Play.waitForScene(Play.mainMenu));
	}

	@Test
	public void helpOpensFromTheMainMenu() throws Exception {
		Play.mainMenu();
		Play.choose(3);
		Menu help = Play.nextMenu(Play.mainMenu);
		assertEquals(null, help.backdrop);
		Play.key(-7);
		assertSame(Play.mainMenu, Play.waitForScene(Play.mainMenu));
	}
}
