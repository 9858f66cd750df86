/*
 * Tests the parts the gameplay rests on: option cycling and limits, language and pak loading,
 * sprite animation and visibility, ball physics, geometry helpers, ball rules, set-piece
 * placement, the game loop's key lock and the music fade. They run inside the game that InEmulator
 * starts once, so each test calls Play.mainMenu first and puts back what it changes. Tests that
 * update sprites or the match hold the view's lock, which keeps the game's own thread from drawing
 * or updating in the meantime.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;

// the rules that the jobs rest on, part by part
@RunWith(InEmulator.class)
public class RulesTest {
	/**
	 * World offsets below are written as multiples of GameView.UNIT.
	 */
	private static final int PX = GameView.UNIT;

	@Test
	public void optionsCycleWithinTheirValuesAndRefuseOthers() throws Exception {
		Play.mainMenu();
		// cycleValue wraps at both ends: forward from the last value gives 0, and backward from 0
		// gives the last.
		assertEquals(0, Settings.cycleValue(Settings.optionValues[0], 1, false)); // on/off wraps
		assertEquals(1, Settings.cycleValue(Settings.optionValues[0], 0, true));
		assertEquals(0, Settings.cycleValue(Settings.optionValues[7], 2, false)); // three lengths
		assertEquals(2, Settings.cycleValue(Settings.optionValues[7], 0, true));
		assertEquals(0, Settings.cycleValue(Settings.optionValues[8], 1, false)); // two languages
		// setOption answers false for a value past either end, and also for a value equal to the
		// current one.
		assertFalse(Settings.setOption(7, 3));
		assertFalse(Settings.setOption(0, -1));
		assertFalse(Settings.setOption(8, 2));
		assertFalse(Settings.setOption(0, Settings.getOption(0))); // unchanged
		assertEquals("9", Settings.getValueText(Settings.optionValues[7], 2));
		// Option 7's slot value is 3 + 3 × index, so index 2 gives 9, the text asserted above.
		assertEquals(3 + 3 * Settings.getOption(7), Settings.getSlotValue(7));
		// Play.mainMenu took the second language, so strings[0] holds that language's own name,
		// which is also the text of value 1 of option 8.
		assertEquals(Settings.strings[0], Settings.getValueText(Settings.optionValues[8], 1));
	}

	@Test
	public void languageFilesHoldEveryStringWithTheirLineBreaksAndAccents() throws Exception {
		Play.mainMenu();
		byte current = Settings.getOption(8);
		try {
			Settings.loadLanguage(0);
			assertEquals("English", Settings.strings[0]);
			assertEquals("Quit the match?", Settings.strings[111]);
			assertEquals("", Settings.strings[114]);
			// The help text holds real line breaks and no backslash, so escapes in the file are
			// turned into characters when it loads.
			assertTrue(Settings.strings[6].indexOf('\n') > 0);
			assertEquals(-1, Settings.strings[6].indexOf('\\'));
			Settings.loadLanguage(1);
			// Entry 11 is the text of the options menu's reset item, label(9, 11) in Main.
			assertEquals("Daten l\u00f6schen", Settings.strings[11]);
		} finally {
			// Restores the language for the tests that follow.
			Settings.loadLanguage(current);
		}
	}

	@Test
	public void aPakGivesItsSheetsSoundsAndBytes() throws Exception {
		Play.mainMenu();
		Settings pak = new Settings();
		pak.loadTable("/Game.pak", false);
		SpriteSheet digits = pak.getObject(10);
		assertEquals(13, digits.frameCount);
		// getFrameBox answers four shorts for each frame.
		assertArrayEquals(new short[] { 0, 0, 6, 8 }, digits.getFrameBox(11));
		SpriteSheet decor = pak.getObject(3);
		assertEquals(136, decor.getFrameBox(1)[2]); // frames of their own size get their own box
		assertEquals(8, decor.getFrameBox(3)[2]);
		assertArrayEquals(new short[] { 3, 5, 4, 6 }, pak.getObject(4).getFrameSpan(1)); // span shared by all frames
		assertArrayEquals(new byte[] { 1, 1, 0 }, pak.getObject(6).paletteData[1]);
		assertNotNull(pak.getData(14));
		pak.loadTable("/Team2.pak", false);
		assertEquals(8, pak.getObject(0).paletteData[0].length);
		assertEquals(-19, pak.getObject(0).paletteData[0][5]);
		assertEquals(null, pak.getObject(2));
		// Reads two bytes big-endian from offset 1: 1 × 256 + 2 = 258, which is 0x0102.
		assertEquals(0x0102, Settings.readShortFromBytes(new byte[] { 9, 1, 2 }, 1));
		// Splash.pak's sheet 4 begins with a 20 x 12 image: cut by a 10 x 12 grid into two frames
		java.io.DataInputStream splash = new java.io.DataInputStream("".getClass().getResourceAsStream("/Splash.pak"));
		splash.skipBytes(6);
		splash.skipBytes(8 + splash.readInt() + 9); // the table's rest, sheet 0, sheet 4's head and its first frame's
		// The next int is the length of the PNG bytes that follow it.
		byte[] png = new byte[splash.readInt()];
		splash.readFully(png);
		java.io.ByteArrayOutputStream grid = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(grid);
		// Builds a sheet stream by hand around those PNG bytes, writing their length as an int
		// just before them.
		out.write(new byte[] { 2, 0, 10, 0, 12, 1, 3, 2, 10, 12, 0, 0, 0 });
		out.writeInt(png.length);
		out.write(png);
		out.write(new byte[] { 0, 0, 0 });
		SpriteSheet cut = new SpriteSheet(new java.io.ByteArrayInputStream(grid.toByteArray()));
		// The second frame is a single 10 x 12 cell of the 20 x 12 image.
		assertEquals(10, cut.images[1].getWidth());
		assertEquals(12, cut.images[1].getHeight());
		try {
			pak.loadTable("/Team9.pak", false);
			// fail throws an AssertionError, which is an Error, so the catch below, which takes
			// only Exception, does not swallow it.
			fail();
		} catch (Exception e) {
			// A missing pak surfaces as an IOException.
			assertTrue(e instanceof java.io.IOException);
		}
	}

	@Test
	public void spriteAnimationsLoopStopAndPlayBackwards() throws Exception {
		Play.mainMenu();
		synchronized (GameView.getInstance()) {
			Play.match(0, 60);
			Sprite s = new Sprite(Match.players[0][0].sheet); // run palette 1..4 with delay 2, fall palette 5
			s.resetFlags();
			s.setFrame(1, true, false);
			// With a delay of 2, six updates advance three frames, from 1 to 4, and flag 8 is
			// still clear; it is set when the loop wraps.
			for (int i = 0; i < 6; i++) s.update();
			assertEquals(4, s.frameIndex);
			assertFalse(s.hasFlags(8));
			s.update();
			s.update();
			assertEquals(1, s.frameIndex); // looped
			assertTrue(s.hasFlags(8));
			s.setFrame(1, false, false);
			for (int i = 0; i < 20; i++) s.update();
			assertEquals(4, s.frameIndex); // stays on the last frame
			s.setFrame(1, false, true);
			assertEquals(4, s.frameIndex); // backwards from the last frame
			s.update();
			s.update();
			// Two updates, one delay's worth, step one frame backwards.
			assertEquals(3, s.frameIndex);
			s.frameOffset = -12; // the left-facing frames are the right-facing ones mirrored
			assertEquals(-15, s.currentFrame());
		}
	}

	@Test
	public void aSpritePartlyInTheViewIsVisible() throws Exception {
		Play.mainMenu();
		synchronized (GameView.getInstance()) {
			Play.match(0, 60);
			Sprite s = Match.players[0][0];
			int r = s.getFrameWidth(s.currentFrame());
			int middle = GameView.worldY + GameView.worldHeight / 2;
			// Half a frame width past the left edge of the view.
			s.setPosition(GameView.worldX - r / 2, middle, 0);
			assertTrue("half over the left edge", s.isVisible());
			s.setPosition(GameView.worldX + GameView.worldWidth / 2, GameView.worldY + GameView.worldHeight + r / 2, 0);
			assertTrue("half over the bottom edge", s.isVisible());
			// Two frame widths out, no part of the sprite is in view.
			s.setPosition(GameView.worldX - 2 * r, middle, 0);
			assertFalse(s.isVisible());
		}
	}

	@Test
	public void physicsDragsPullsDownAndBounces() throws Exception {
		Play.mainMenu();
		synchronized (GameView.getInstance()) {
			Play.match(0, 60);
			Ball ball = new Ball();
			ball.resetFlags();
			ball.vel[0] = 2000;
			ball.applyPhysics();
			// Air damping 250 and ground drag 242 from BALL_PHYSICS, each over 256: (2000 × 250)
			// >> 8 = 1953, then 1953 × 242 >> 8 = 1846.
			assertEquals(((2000 * 250) >> 8) * 242 >> 8, ball.vel[0]);
			for (int i = 0; i < 200; i++) ball.applyPhysics();
			assertEquals(0, ball.vel[0]); // friction ends the roll
			ball.setPosition(0, 0, 20 * PX);
			// Flag 32 marks the ball as in the air, as Ball.kick sets it.
			ball.setFlag(32, true);
			ball.applyPhysics();
			assertTrue(ball.vel[2] < 0 && ball.pos[2] < 20 * PX);
			// Steps until the fall turns into a rise; the first landing is fast enough to bounce.
			for (int i = 0; i < 100 && ball.vel[2] <= 0; i++) ball.applyPhysics();
			assertTrue("a fast landing bounces", ball.vel[2] > 0);
			for (int i = 0; i < 200 && ball.hasFlags(32); i++) ball.applyPhysics();
			assertFalse("a slow landing stays down", ball.hasFlags(32));
			assertEquals(0, ball.pos[2]);
			ball.setPosition(0, 0, 0); // kicked off the ground, it lands right on it
			ball.pos[2] = 1270;
			ball.vel[2] = -1000;
			ball.setFlag(32, true);
			ball.applyPhysics();
			assertEquals(0, ball.pos[2]);
			assertTrue("it bounces", ball.vel[2] > 0);
		}
	}

	@Test
	public void geometryGivesDirectionsDistancesAndCrossings() throws Exception {
		Play.mainMenu();
		// Vectors for the eight directions, clockwise from up, with y growing downward.
		int[][] compass = { { 0, -9 }, { 9, -9 }, { 9, 0 }, { 9, 9 }, { 0, 9 }, { -9, 9 }, { -9, 0 }, { -9, -9 } };
		for (int d = 0; d < 8; d++) {
			assertEquals(d, GameView.directionFromVector(compass[d][0], compass[d][1]));
		}
		// A zero vector has no direction.
		assertEquals(-1, GameView.directionFromVector(0, 0));
		// (100, -60) lies about 31 degrees above right, so it is 14 degrees from up-right and
		// therefore counts as up-right.
		assertEquals(1, GameView.directionFromVector(100, -60)); // nearer up-right than right
		// length3 is approximate, so a delta of 50 is allowed around 5000 for this 3-4-5 triangle.
		assertEquals(5000, GameView.length3(3000, 4000, 0), 50);
		assertTrue(GameView.withinSphere(0, 0, 0, 300, 400, 0, 500));
		// The radius bound is inclusive: at a distance of exactly 500 the point is inside, but
		// with radius 499 it is not.
		assertFalse(GameView.withinSphere(0, 0, 0, 300, 400, 0, 499));
		assertTrue(GameView.pointNearLine(50, 5, 0, 0, 100, 0, 5));
		// The distance to the line is inclusive at 5 in the same way.
		assertFalse(GameView.pointNearLine(50, 6, 0, 0, 100, 0, 5));
		// Points on opposite sides of the line give cross products of opposite sign.
		assertTrue(GameView.crossProduct2(0, 10, 0, 0, 100, 0) > 0 != GameView.crossProduct2(0, -10, 0, 0, 100, 0) > 0);
		int[] out = new int[3];
		// a wall at x = 100 from y 0 to 50, z -10 to 20: crossed by a path from x 80 to x 120
		assertTrue(GameView.intersectPolygon(120, 20, 0, 80, 20, 0, 0, new int[] { 100, 0, -10, 100, 50, 20 }, out));
		// out receives the crossing point on the plane of the wall.
		assertArrayEquals(new int[] { 100, 20, 0 }, out);
		// At y 60 the path passes beyond the wall's end at y 50.
		assertFalse(GameView.intersectPolygon(120, 60, 0, 80, 60, 0, 0, new int[] { 100, 0, -10, 100, 50, 20 }, out));
		// a wall at y = 100 crossed on the way down; a roof at z = 30 crossed on the way up
		assertTrue(GameView.intersectPolygon(40, 120, 0, 40, 80, 0, 0, new int[] { 0, 100, -10, 50, 100, 20 }, out));
		assertArrayEquals(new int[] { 40, 100, 0 }, out);
		assertTrue(GameView.intersectPolygon(10, 10, 40, 10, 10, 20, 0, new int[] { 0, 0, 30, 50, 50, 30 }, out));
		assertArrayEquals(new int[] { 10, 10, 30 }, out);
		// findRect answers the index of the rectangle that holds the query, here the second.
		assertEquals(1, GameView.findRect(5, 5, 6, 6, new int[][] { { 10, 10, 20, 20 }, { 0, 0, 10, 10 } }, 0));
		String[] lines = GameView.wrapText("one two three\nfour", 0, GameView.textWidth("one two", 0));
		// Lines break at spaces to fit the width of "one two", and at every newline.
		assertArrayEquals(new String[] { "one two", "three", "four" }, lines);
	}

	@Test
	public void theBallCountsGoalsGoesOutOverTheLinesAndIsTaken() throws Exception {
		Play.mainMenu();
		synchronized (GameView.getInstance()) {
			Match game = Play.match(0, 60);
			Play.kickOff(game);
			Ball ball = Match.ball;
			// Lets play run until some player takes the ball.
			for (int i = 0; i < 200 && Match.activePlayer == null; i++) game.update();
			Player carrier = Match.activePlayer;
			assertNotNull(carrier);
			assertSame(carrier.team, ball.side);
			carrier.releaseBall();
			// a hard shot into the bottom goal stays in the net
			ball.setPosition(GameView.tileToPixel(400), Match.FIELD_BOTTOM - 2 * PX, 0);
			// Only ball.update runs here, so the goal is seen through zone alone.
			ball.kick(0, 7000, 0);
			ball.update();
			ball.update();
			assertEquals(1, ball.zone);
			assertFalse("into the goal is not out", ball.isOut());
			// The net holds the ball short of tile 860.
			assertTrue(ball.pos[1] <= GameView.tileToPixel(860));
			// wide of the goal it goes out over the goal line
			ball.resetFlags();
			ball.setFlag(512, true); // in play
			ball.setPosition(GameView.tileToPixel(150), Match.FIELD_BOTTOM - PX, 0);
			ball.kick(300, 2000, 0);
			ball.update();
			assertTrue(ball.isOut());
			assertEquals(-1, ball.zone);
			// outAt is clamped to the field, so the crossing is recorded on the bottom line
			// itself.
			assertEquals(Match.FIELD_BOTTOM, ball.outAt[1]);
			assertFalse("out of play it cannot be taken", ball.attachTo(Match.players[0][0]));
			// a post sends it back
			ball.resetFlags();
			ball.setPosition(GameView.tileToPixel(292), Match.FIELD_TOP + 3 * PX, 0);
			ball.kick(0, -2000, 0);
			ball.update();
			// After the post, the y velocity is reversed and now points down.
			assertTrue(ball.vel[1] > 0);
			// a loose ball goes to the player who touches it, unless its timer runs or the player just kicked
			Player player = Match.players[1][2];
			ball.resetFlags();
			ball.setFlag(512, true);
			ball.actionTimer = 5;
			ball.setPosition(player.pos[0], player.pos[1], 0);
			assertFalse(ball.attachTo(player));
			ball.actionTimer = 0;
			player.setFlag(33554432, true);
			assertFalse(ball.attachTo(player));
			player.setFlag(33554432, false);
			// With both blocks cleared, the update hands the ball to the player under it.
			ball.update();
			assertSame(player, Match.activePlayer);
			// side follows the player's team, here 1.
			assertEquals(1, ball.side);
			// the formation weights of the four cells around the ball
			ball.setPosition(Match.FIELD_LEFT + Match.CELL_WIDTH, Match.FIELD_TOP + 2 * Match.CELL_HEIGHT, 0);
			Match.activePlayer = null;
			ball.update();
			assertArrayEquals(new int[] { 5, 6, 10, 11 }, ball.indices);
			assertEquals(1024, ball.weights[0] + ball.weights[1] + ball.weights[2] + ball.weights[3]);
			assertEquals(256, ball.weights[0]);
		}
	}

	@Test
	public void aPowerShotThatComesToRestIsRunForAgain() throws Exception {
		Play.mainMenu();
		synchronized (GameView.getInstance()) {
			Match game = Play.match(0, 60);
			Play.kickOff(game);
			Ball ball = Match.ball;
			Player striker = Match.players[0][2];
			if (Match.activePlayer != null) Match.activePlayer.releaseBall();
			ball.setPosition(Match.FIELD_CENTER_X, Match.FIELD_CENTER_Y, 0);
			striker.setFlag(33554432, false);
			assertTrue(ball.attachTo(striker));
			striker.enterStun(); // the power-up's shot
			// applyKick is private, so it is called through reflection.
			java.lang.reflect.Method kick = Player.class.getDeclaredMethod("applyKick", int[].class);
			kick.setAccessible(true);
			kick.invoke(striker, new int[] { 1000, 0, 0 });
			assertTrue("unstoppable in flight", Match.isFinishing());
			// Only the ball is stepped, so no player can take it and it rolls until friction stops
			// it.
			for (int i = 0; i < 300 && (ball.vel[0] | ball.vel[1]) != 0; i++) ball.update();
			assertEquals(0, ball.vel[0] | ball.vel[1]);
			assertFalse(Match.isFinishing());
		}
	}

	@Test
	public void outOfPlayRestartsGoToTheOtherTeam() throws Exception {
		Play.mainMenu();
		synchronized (GameView.getInstance()) {
			Match game = Play.match(0, 60);
			Play.kickOff(game);
			Ball ball = Match.ball;
			int[][] shots = { { 150, 1 }, { 150, 0 } }; // out over the bottom goal line after a touch by team 1, then team 0
			int[] restart = { 1024, 4096 }; // team 0 attacks the bottom goal: a corner, then a goal kick for team 1
			for (int i = 0; i < 2; i++) {
				if (Match.activePlayer != null) Match.activePlayer.releaseBall();
				ball.setPosition(GameView.tileToPixel(shots[i][0]), Match.FIELD_BOTTOM - PX, 0);
				// side is set directly to choose which team touched the ball last.
				ball.side = (byte) shots[i][1];
				ball.kick(0, 2000, 0);
				// Allows up to 30 ticks for the restart flag to appear.
				Play.stepUntil(game, restart[i], 30);
				assertTrue(game.hasFlags(restart[i]));
				assertEquals(1 - shots[i][1], Match.servingTeam);
				// Plays the restart, so the next shot starts from a live ball.
				Play.kickOff(game);
			}
		}
	}

	@Test
	public void theGameLoopWaitsForAKeyHandlerBeforeTakingTheKeys() throws Exception {
		Play.mainMenu();
		Thread loop = null;
		// Finds the game loop's thread by a frame named runScene in its stack.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) if (e.getMethodName().equals("runScene")) loop = t;
		}
		java.lang.management.ThreadMXBean threads = java.lang.management.ManagementFactory.getThreadMXBean();
		synchronized (GameView.getInstance()) { // as keyPressed and keyReleased hold it
			long owner = -1;
			// Polls until the loop thread waits on the lock this test holds; getLockOwnerId names
			// the owner of the monitor that thread is blocked on.
			for (int i = 0; i < 100 && owner != Thread.currentThread().getId(); i++) {
				Thread.sleep(10);
				owner = threads.getThreadInfo(loop.getId()).getLockOwnerId();
			}
			assertEquals("the loop waits for the handler's lock", Thread.currentThread().getId(), owner);
		}
	}

	@Test
	public void aFadeInEndsAtTheVolumeOfTheOption() throws Exception {
		Play.mainMenu();
		final int[] level = { 0 };
		// A volume control that only records the last level set.
		javax.microedition.media.control.VolumeControl control = new javax.microedition.media.control.VolumeControl() {
			public int setLevel(int l) { return level[0] = l; }
			public int getLevel() { return level[0]; }
			public void setMute(boolean mute) { }
			public boolean isMuted() { return false; }
		};
		synchronized (GameView.getInstance()) {
			// current and volumeControl are private statics, so they are set through reflection.
			java.lang.reflect.Field current = SoundPlayer.class.getDeclaredField("current");
			java.lang.reflect.Field volume = SoundPlayer.class.getDeclaredField("volumeControl");
			current.setAccessible(true);
			volume.setAccessible(true);
			current.set(null, Menu.music); // the menu music, as it plays
			volume.set(null, control);
			try {
				// The top level is 14 for each step of option 1, counted from 1, so an option
				// value of 2 gives 42.
				int top = 14 * (Settings.getOption(1) + 1);
				SoundPlayer.setPendingVolume(100);
				SoundPlayer.fadeStep(); // the fade-in reaches the top
				assertEquals(top, level[0]);
				SoundPlayer.fadeStep(); // and stays there
				assertEquals(top, level[0]);
			} finally {
				// Puts the sound player back, whatever the assertions did.
				SoundPlayer.reset();
			}
		}
	}

	@Test
	public void setPiecePlacesFollowTheRestartAndTheSide() throws Exception {
		Play.mainMenu();
		synchronized (GameView.getInstance()) {
			Match game = Play.match(0, 60);
			Play.kickOff(game);
			if (Match.activePlayer != null) Match.activePlayer.releaseBall();
			Match.servingTeam = 0;
			game.setFlag(16384, true); // kick-off: every field player in the own half
			for (int t = 0; t < 2; t++) {
				for (int i = 0; i < 5; i++) {
					Player p = Match.players[t][i];
					p.updateTargetPosition();
					// On side 0 the targets keep to the top half, and on side 1 to the bottom; a
					// target on the centre line counts for either.
					assertTrue(Match.sides[t] == 0 ? p.targetY <= Match.FIELD_CENTER_Y : p.targetY >= Match.FIELD_CENTER_Y);
				}
			}
			game.setFlag(16384, false);
			game.setFlag(1024, true); // a corner at the bottom goal, which team 0 attacks: all in the bottom half
			// With the ball at the bottom-left corner, every target must lie below the centre
			// line.
			Match.ball.setPosition(Match.FIELD_LEFT, Match.FIELD_BOTTOM, 0);
			for (int t = 0; t < 2; t++) {
				for (int i = 0; i < 5; i++) {
					Player p = Match.players[t][i];
					p.updateTargetPosition();
					assertTrue(p.targetY > Match.FIELD_CENTER_Y);
				}
			}
			game.setFlag(1024, false);
			// in play the formation follows the ball
			int[] meanY = new int[2];
			for (int k = 0; k < 2; k++) {
				Match.ball.setPosition(Match.FIELD_CENTER_X, k == 0 ? Match.FIELD_TOP : Match.FIELD_BOTTOM, 0);
				// update recomputes the four cells and weights that the targets follow.
				Match.ball.update();
				for (int i = 0; i < 5; i++) {
					Player p = Match.players[0][i];
					p.updateTargetPosition();
					assertTrue(p.targetX >= Match.FIELD_LEFT && p.targetX <= Match.FIELD_RIGHT);
					// Each target is divided by 5 before it is added, so the mean is rounded per
					// player.
					meanY[k] += p.targetY / 5;
				}
			}
			// Moving the ball from the top line to the bottom must shift the mean by more than one
			// cell height.
			assertTrue(meanY[1] > meanY[0] + Match.CELL_HEIGHT);
		}
	}
}
