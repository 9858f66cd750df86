/*
 * Starts the game on its own thread and runs the main menu until the player quits. run loads the
 * options, the language and the shared menu resources once, then shows the main menu again and
 * again and sends each confirmed command to play, options or help. play builds the team and pitch
 * pickers, whose choices reach homeTeam, awayTeam and world through handleEvent. It then starts a
 * match with the away team's TUNING row and returns a score line, which run keeps as the main
 * menu's first item. The four Menu fields are reused on every visit.
 */
import javax.microedition.midlet.MIDlet;

// the MIDlet: loads the options, the language and the menus, then runs the main menu
public final class Main extends MIDlet implements Runnable {
	// each team's tuning as the opponent: speed, power, skill, stamina
	private static final byte[][] TUNING = { { 50, 50, 90, 50 }, { 60, 40, 80, 55 }, { 40, 60, 85, 60 }, { 70, 55, 75, 45 }, { 55, 65, 70, 50 } };
	/**
	 * String ids of the team names; play's score line indexes Settings.strings with 26 + team, the
	 * same range.
	 */
	private static final short[] TEAMS = { 26, 27, 28, 29, 30 };
	/**
	 * String ids of the pitch names shown by the pitch picker.
	 */
	private static final short[] PITCHES = { 31, 32, 33, 34, 35 };
	/**
	 * The current picks are written only by handleEvent and kept between visits, so the pickers
	 * open on the last choice.
	 */
	private static byte homeTeam = 0;
	private static byte awayTeam = 1;
	private static byte world = 0;
	private static Menu mainMenu = new Menu();
	private static Menu playMenu = new Menu();
	private static Menu optionsMenu = new Menu();
	private static Menu confirmMenu = new Menu();

	protected void startApp() {
		// MIDP calls startApp again on each resume after a pause; the null check stops a second
		// game thread from starting.
		if (GameView.midlet == null) {
			GameView.midlet = this;
			new Thread(this).start();
		}
	}

	protected void pauseApp() {
		GameView.pause();
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void run() {
		Settings.checkVersion(this);
		Settings.loadOptions(this);
		GameView.getInstance();
		// A saved language wins; option 8 is used only when savedLanguage is negative.
		Settings.loadLanguage(Match.savedLanguage >= 0 ? Match.savedLanguage : Settings.getOption(8));
		Settings resources = new Settings();
		resources.loadTable("/Menu.pak", false);
		Menu.cursorSprites = resources.getObject(0);
		Match.teamIcons = resources.getObject(1);
		Menu.music = resources.getData(2);
		Menu.music.setLoops(-1);
		// The three needed objects are already held in static fields when the cache is cleared.
		resources.clearCache();
		new SplashScreen().resetSplash();
		// Slot 0 starts empty and later holds the last match's score, so the selection starts at
		// 1, the first label.
		MenuItem[] items = new MenuItem[] { null, label(1, 1), label(2, 7), label(3, 89), label(4, 12) };
		int selected = 1;
		while (true) {
			short action = show(mainMenu, items, (short) -1, selected);
			selected = mainMenu.getSelectedIndex();
			// Any action other than -24 shows the menu again, keeping the selection read just
			// above.
			if (action != -24) continue;
			mainMenu.close(3, false);
			byte command = mainMenu.getPendingItem().commandId;
			if (command == 1) {
				MenuItem score = play();
				// A cancelled play returns null, so the previous score stays shown.
				items[0] = score != null ? score : items[0];
			} else if (command == 2) {
				options();
			} else if (command == 3) {
				showHelp(true);
			} else if (command == 4) {
				// notifyDestroyed ends the MIDlet, and returning ends this thread.
				notifyDestroyed();
				return;
			}
		}
	}

	private static MenuItem label(int id, int text) {
		MenuItem item = new MenuItem(2, 5, 0, 0, 0);
		item.setImage(id, (short) text, 1028);
		item.setDefaultKeys((short) -24, (short) -1);
		return item;
	}

	// runs the menu until a soft key is pressed, with the given item selected
	private static short show(Menu menu, MenuItem[] items, short rightCode, int selected) {
		menu.setItems(items, (short) -1, rightCode, 4, 8320);
		menu.select(selected);
		return menu.choose();
	}

	// the two teams and the pitch, then the match; answers the final score
	private static MenuItem play() {
		MenuItem[] items = new MenuItem[4];
		for (int i = 0; i < 3; i++) {
			items[i] = new MenuItem(2, 5, 0, 0, 0);
		}
		// The 10, 11 and 12 given to the three lists are the ids that handleEvent maps to
		// homeTeam, awayTeam and world.
		items[0].setImageList(10, (short) 2, TEAMS, new byte[] { 1, 2, 3, 4, 5 }, Match.teamIcons, (byte) 0, 0);
		items[0].selected = homeTeam;
		items[1].setImageList(11, (short) 3, TEAMS, new byte[] { 1, 2, 3, 4, 5 }, Match.teamIcons, (byte) 0, 0);
		items[1].selected = awayTeam;
		items[2].setImageList(12, (short) 4, PITCHES, new byte[5], Match.teamIcons, (byte) 0, 0);
		items[2].selected = world;
		items[3] = label(0, 1);
		// The menu opens on the start label; any answer but -24 backs out without starting a
		// match.
		if (show(playMenu, items, (short) -23, 3) != -24) {
			playMenu.close(4, false);
			return null;
		}
		playMenu.close(3, false);
		Match game = Match.getInstance();
		GameView.resetView(game);
		byte[] tuning = TUNING[awayTeam];
		// The away team's tuning row sets the opponent; option 7's slot value times 60 fills the
		// place where Play.match passes its seconds.
		game.startMatch(homeTeam, awayTeam, tuning[0], tuning[1], tuning[2], tuning[3], (byte) (awayTeam % 4), world, 3,
				Settings.getSlotValue(7) * 60, true);
		Settings.endProgress(); // the tactics and set pieces leave the loading bar up
		game.close();
		MenuItem score = new MenuItem(0, 0, 5, 0, 0);
		// Match.scores is read only after startMatch and close have returned.
		score.setTextLines(0, new String[] { Settings.strings[10], Settings.strings[26 + homeTeam] + " " + Match.scores[0]
				+ " - " + Match.scores[1] + " " + Settings.strings[26 + awayTeam] }, 1024);
		return score;
	}

	private void options() {
		int selected = 0;
		while (true) {
			// The items are rebuilt on each pass, so a changed value shows at once.
			MenuItem[] items = new MenuItem[10];
			for (int i = 0; i < 9; i++) {
				// A disabled option leaves a null in the array.
				if (Settings.optionEnabled[i]) {
					items[i] = new MenuItem(2, 5, 0, 0, 0);
					items[i].initFromTable(i, 1028);
				}
			}
			items[9] = label(9, 11);
			if (show(optionsMenu, items, (short) -23, selected) != -24) break;
			selected = optionsMenu.getSelectedIndex();
			// option 9 has no values: it resets the stored data after a yes/no
			confirmMenu.openWithAction((short) 8, (short) -24, (short) -23, 4, 0);
			if (confirmMenu.choose() == -24) {
				Settings.resetStorage(this);
			}
			confirmMenu.close(4, false);
		}
		optionsMenu.close(4, false);
	}

	// the help text, from the main menu or over the paused match
	final void showHelp(boolean fromMenu) {
		Menu help = new Menu();
		MenuItem text = new MenuItem(0, 0, 0, 0, 0);
		text.setTextLines(0, GameView.wrapText(Settings.strings[6], 0, Menu.getAvailableWidth(false)), 0);
		// With the match as backdrop, the help is drawn over it; from the main menu there is no
		// backdrop, as helpOpensFromTheMainMenu checks.
		help.backdrop = fromMenu ? null : Match.peekInstance();
		show(help, new MenuItem[] { text }, (short) -23, 0);
		help.close(4, false);
	}

	/**
	 * Receives value changes keyed by the ids the menu items were built with; any other id is
	 * ignored.
	 */
	static void handleEvent(int which, int value) {
		if (which == 8) {
			Settings.loadLanguage(value);
		} else if (which == 10) {
			homeTeam = (byte) value;
		} else if (which == 11) {
			awayTeam = (byte) value;
		} else if (which == 12) {
			world = (byte) value;
		}
	}
}
