import java.lang.reflect.Field;

// plays the running game as a person does: keys, menus, and matches stepped tick by tick
final class Play {
	/**
	 * Kept across tests so that later tests skip the splash.
	 */
	static boolean languageOffered = false;
	static boolean soundAsked = false;
	static Menu mainMenu = null;

	static void key(int keyCode) throws Exception {
		GameView view = GameView.getInstance();
		view.keyPressed(keyCode);
		// The key stays down for 120 ms so that at least one frame of the game loop sees it, then
		// the game gets 150 ms to react.
		Thread.sleep(120);
		view.keyReleased(keyCode);
		Thread.sleep(150);
	}

	private static int splashPhase() throws Exception {
		// Reads the splash's private static field through reflection.
		Field phase = SplashScreen.class.getDeclaredField("phase");
		phase.setAccessible(true);
		return phase.getInt(null);
	}

	// the first time: through the splash, taking the second language and no sound
	static Menu mainMenu() throws Exception {
		// Up to 1000 polls of 30 ms each, about 30 seconds.
		for (int i = 0; i < 1000 && mainMenu == null; i++) {
			Widget scene = GameView.getScene();
			// The language is answered only once: '6' moves to the second language and '5'
			// confirms it.
			if (scene instanceof SplashScreen && splashPhase() == 2 && !languageOffered) {
				languageOffered = true;
				key('6');
				key('5');
			} else if (scene instanceof SplashScreen && splashPhase() == 5) {
				soundAsked = true;
				// -7 answers no, which the start test reads as option 0 being 1.
				key(-7);
			} else if (scene instanceof Menu) {
				mainMenu = (Menu) scene;
			}
			Thread.sleep(30);
		}
		waitForScene(mainMenu);
		return mainMenu;
	}

	static Widget waitForScene(Widget scene) throws Exception {
		// Waits at most 200 × 30 ms = 6 s and returns whatever scene is shown then, so callers
		// compare the result themselves.
		for (int i = 0; i < 200 && GameView.getScene() != scene; i++) {
			Thread.sleep(30);
		}
		return GameView.getScene();
	}

	// waits for a menu other than the one shown now
	static Menu nextMenu(Widget from) throws Exception {
		// Waits for a scene that both differs from the given one and is a Menu.
		for (int i = 0; i < 200 && (GameView.getScene() == from || !(GameView.getScene() instanceof Menu)); i++) {
			Thread.sleep(30);
		}
		// Lets the new menu settle before keys reach it.
		Thread.sleep(100);
		return (Menu) GameView.getScene();
	}

	static Menu select(int index) throws Exception {
		Menu menu = (Menu) GameView.getScene();
		// At most 12 presses. '8' raises the selected index and '2' lowers it.
		for (int i = 0; i < 12 && menu.getSelectedIndex() != index; i++) {
			key(menu.getSelectedIndex() < index ? '8' : '2');
		}
		return menu;
	}

	static Menu choose(int index) throws Exception {
		Menu menu = select(index);
		key('5');
		return menu;
	}

	// a match on the test's thread, both teams on autoplay. The caller holds the view's lock, which
	// stops the game's own thread at its next frame (latchKeys), so that only the test draws and updates.
	static Match match(int world, int seconds) throws Exception {
		// Checked only when assertions are enabled.
		assert Thread.holdsLock(GameView.getInstance());
		Thread.sleep(100);
		Match game = Match.getInstance();
		GameView.resetView(game);
		game.startMatch((byte) 0, (byte) 1, (byte) 50, (byte) 50, (byte) 90, (byte) 50, (byte) 0, (byte) world, 3, seconds, true);
		Settings.endProgress();
		game.setFlag(262144, true);
		return game;
	}

	// steps until the ball is in play
	static int kickOff(Match game) {
		int ticks = 0;
		// Gives up after 3000 ticks. The result is 0 if the ball is already live.
		while (!Match.isBallLive() && ticks++ < 3000) {
			game.update();
		}
		return ticks;
	}

	static int stepUntil(Match game, int flags, int maxTicks) {
		int ticks = 0;
		// Stops as soon as any of the given flags is set, or after maxTicks updates.
		while (!game.hasAnyFlag(flags) && ticks++ < maxTicks) {
			game.update();
		}
		return ticks;
	}
}
