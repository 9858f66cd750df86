/*
 * Runs one match between two six-player teams on a fixed pitch. startMatch loads the sprite
 * sheets, sounds and field tiles for a world from pak resources. It then fills the shared sprites
 * vector with the players, the marker, the ball, the items for that world and a power-up, and arms
 * stateTimer for the kickoff. Each call to update reads input or opens the pause menu, picks the
 * player nearest the ball for each team and the player the user controls, and updates every
 * sprite. It also detects goals, balls out of play and the end of each half, then re-sorts the
 * sprites by depth. paintFrame and paint draw the pitch and the score overlay. Nearly all state is
 * static and shared with Player, Ball and Item, and isBallLive, isFinishing and settleScroll go
 * through instance, so getInstance must have created the Match before they run.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Match extends Widget {
    public static byte savedLanguage = -1;
    /**
     * Not final, unlike the other pitch sizes; getContentWidth reports it as the scrollable
     * content width.
     */
    static int pitchWidth = GameView.tileToPixel(712);
    static final int pitchHeight = GameView.tileToPixel(920);
    static final int FIELD_LEFT = GameView.tileToPixel(72);
    static final int FIELD_TOP = GameView.tileToPixel(72);
    static final int FIELD_WIDTH = GameView.tileToPixel(568);
    static final int FIELD_HEIGHT = GameView.tileToPixel(776);
    static final int FIELD_RIGHT = FIELD_LEFT + FIELD_WIDTH;
    static final int FIELD_BOTTOM = FIELD_TOP + FIELD_HEIGHT;
    /**
     * Centre of the playing field in pixels; restartPlay compares the point where the ball went
     * out with FIELD_CENTER_X to pick the left or right half.
     */
    static final int FIELD_CENTER_X = (FIELD_WIDTH >> 1) + FIELD_LEFT;
    static final int FIELD_CENTER_Y = (FIELD_HEIGHT >> 1) + FIELD_TOP;
    static final int BORDER_SIZE = GameView.tileToPixel(56);
    /**
     * The field is split into a grid of five columns by seven rows; CELL_AREA below is the area of
     * one such cell.
     */
    static final int CELL_WIDTH = FIELD_WIDTH / 5;
    static final int CELL_HEIGHT = FIELD_HEIGHT / 7;
    static final long CELL_AREA = CELL_WIDTH * CELL_HEIGHT;
    /**
     * One row per world, picked with worldIndex when drawing, and also picked with Player.teamIds
     * for the minimap dots. Columns in use: 0 for the lawn stripes, 1 for the field lines, 3 and 4
     * for the frame, text and back colours, 5 for the ball dot on the minimap and 6 for a team's
     * minimap dot.
     */
    static final int[][] THEME_COLORS = {{3501582, 16777215, 1728805, 2180132, 16777215, 16777215, 16653340},
            {10183479, 16777215, 6437918, 4469796, 16777215, 16777215, 4885718},
            {14798189, 16777215, 7756054, 12225308, 16777215, 16777215, 8508971},
            {14915462, 16777215, 8139568, 13263710, 16777215, 16777215, 3205072},
            {7429212, 16777215, 5784130, 5454137, 16777215, 16777215, 11551487}};
    /**
     * Each row is {x, y, width, height} in pixels from the pitch origin, filled with borderColor.
     * The left and right pieces stop at 408 and resume at 512, which leaves a gap at mid height on
     * both sides.
     */
    private static final short[][] BORDER_RECTS = {{0, 0, 24, 408}, {0, 512, 24, 408}, {24, 0, 664, 16}, {688, 0, 24, 408},
            {688, 512, 24, 408}, {24, 904, 664, 16}};
    /**
     * Field markings as 2-pixel bars in the same {x, y, width, height} form, filled with
     * THEME_COLORS column 1. Unlike the int tables, these short tables are not passed through
     * remapTable.
     */
    private static final short[][] LINE_RECTS = {{71, 71, 570, 2}, {71, 847, 570, 2}, {71, 73, 2, 774}, {639, 73, 2, 774},
            {73, 459, 566, 2}, {235, 190, 242, 2}, {235, 73, 2, 118}, {475, 73, 2, 118}, {235, 728, 242, 2},
            {235, 730, 2, 118}, {475, 730, 2, 118}, {275, 118, 162, 2}, {275, 73, 2, 46}, {435, 73, 2, 46},
            {275, 800, 162, 2}, {275, 802, 2, 46}, {435, 802, 2, 46}};
    /**
     * Six coordinates per row, converted to pixels in place by the static block. isCollisionTable
     * accepts this table by reference, together with GOAL_POSTS and bouncerSegments.
     */
    static final int[][] BARRIERS = {{-500, 447, -50, 65, 447, 10}, {65, 63, -50, 65, 447, 10}, {65, 63, -50, 272, 63, 10},
            {272, 54, -50, 272, 63, 10}, {272, 54, -50, 438, 54, 10}, {438, 54, -50, 438, 63, 10},
            {438, 63, -50, 646, 63, 10}, {646, 63, -50, 646, 447, 10}, {646, 447, -50, 1000, 447, 10},
            {-500, 480, -50, 65, 480, 10}, {65, 861, -50, 65, 480, 10}, {65, 861, -50, 272, 861, 10},
            {272, 872, -50, 272, 861, 10}, {272, 872, -50, 438, 872, 10}, {438, 872, -50, 438, 861, 10},
            {438, 861, -50, 646, 861, 10}, {646, 861, -50, 646, 480, 10}, {646, 480, -50, 1000, 480, 10}};
    static final int[][] GOAL_WALLS = {{292, 72, -50, 292, 60, 32}, {420, 72, -50, 420, 60, 32}, {292, 60, -50, 420, 60, 32},
            {292, 72, 32, 420, 60, 32}, {292, 848, -50, 292, 860, 32}, {420, 848, -50, 420, 860, 32},
            {292, 860, -50, 420, 860, 32}, {292, 848, 32, 420, 860, 32}};
    /**
     * Converted to pixels like the other int tables; each row has six values, while GOAL_AREAS
     * below has four.
     */
    static final int[][] GOAL_BOXES = {{292, 60, -50, 420, 72, 32}, {292, 848, -50, 420, 860, 32}};
    static final int[][] GOAL_POSTS = {{288, 72, -50, 296, 72, 32}, {416, 72, -50, 424, 72, 32}, {288, 72, 28, 296, 72, 36},
            {288, 848, -50, 296, 848, 32}, {416, 848, -50, 424, 848, 32}, {288, 848, 28, 296, 848, 36}};
    static final int[][] GOAL_AREAS = {{236, 72, 476, 192}, {236, 728, 476, 848}};
    /**
     * Thirteen slots. Slots 0 to 2 come from the World pak and slots 3 to 12 from Game.pak. paint
     * draws the solo badge from 9, the timer digits from 10, the score digits from 11 and the skip
     * hint from 12. The marker uses 6 and the particles use 7. Sheets 3 and 0 together form the
     * tile set read by getTileBox and drawTile.
     */
    static final SpriteSheet[] sheets;
    /**
     * Holds -1 after clearSprites, so the next startMatch sees a change of world and reloads every
     * sheet.
     */
    static byte worldIndex;
    /**
     * Two layers of tile ids with their pixel positions in tileX and tileY. Layer 0 is drawn flat
     * before the sprites. Layer 1 is sorted by lower edge and merged with the sprites in
     * paintFrame. A negative id means the tile is drawn mirrored.
     */
    private static byte[][] tileIds;
    private static int[][] tileX;
    private static int[][] tileY;
    /**
     * Slots 0 to 9 are filled from Game.pak entries 14 to 23 and slot 10 from the World pak;
     * queueSound indexes both this array and SOUND_PRIORITIES with the same number.
     */
    static final SoundPlayer[] sounds;
    private static final byte[] SOUND_PRIORITIES;
    /**
     * A single array shared by reference by all 20 particle sprites, assigned as their physics.
     */
    private static final short[] PARTICLE_PHYSICS;
    private static Match instance;
    /**
     * -1 means nothing is queued. update plays at most one queued sound per tick and then resets
     * this to -1.
     */
    private static byte pendingSound;
    /**
     * Copy of sprites taken each tick, so that sprite updates can add to or remove from the vector
     * while the loop walks a stable list. It only grows; update nulls the slots past the current
     * size so removed sprites are not kept alive.
     */
    private static Sprite[] spriteSnapshot;
    static Ball ball;
    static SpriteSheet teamIcons;
    static SpriteSheet auxSheet;
    static SpriteSheet extraSheet;
    private static int backgroundColor;
    private static int borderColor;
    private static int digitWidth;
    private static int timerWidth;
    static Vector sprites;
    static Player[][] players;
    /**
     * Treated as the player holding the ball. update gives it distance 0 in the nearest search and
     * calls releaseBall on it whenever play stops, and keeperHasBall tests its flags.
     */
    static Player activePlayer;
    static Player passReceiver;
    static Player controlledPlayer;
    static Player soloPlayer;
    static Player markedPlayer;
    static Sprite marker;
    private static Item turret;
    /**
     * Counts down from 200 only while the ball is live, and drops straight to 0 as soon as it is
     * not; soloPlayer is cleared when it reaches 0.
     */
    private static int soloTimer;
    /**
     * Index of the team that restarts play; findTaker and restartPlay use it to choose the player
     * and the end of the pitch.
     */
    static byte servingTeam;
    /**
     * Per-team candidate to go for the ball, recomputed every tick, with its squared distance to
     * the ball kept at the same index in nearestDistances.
     */
    static Player[] nearestPlayers;
    private static long[] nearestDistances;
    /**
     * Ticks left until update acts on the pending state flags; it is set to 5 for a kickoff, 10
     * for a restart or half time and 40 after a goal.
     */
    private static int stateTimer;
    static Item[] blinkers;
    /**
     * One six-int row per seeker item, only in world 1, handed to Item.spawnSeeker and accepted as
     * a collision table by isCollisionTable; it is null in the other worlds.
     */
    static int[][] bouncerSegments;
    /**
     * A fixed pool of 20 sprites; a slot counts as free while its frameDelay is 0.
     */
    private static Sprite[] particles;
    private static String message;
    private static int messageTimer;
    /**
     * Screen y of the message. update eases it toward one third of the way down the view, and
     * showMessage resets it to 0.
     */
    private static int messageY;
    /**
     * Ticks before the skip key is read while players walk to their places; -1 turns skip handling
     * off until the next showMessage.
     */
    private static int skipDelay;
    static int tick;
    /**
     * Length of the whole match in ticks, minutes × 20. drawTime shows 20 ticks as one second, so
     * minutes 90 gives 1800 ticks and each half starts at 900, shown as 00:45.
     */
    private static int matchTime;
    private static int timeLeft;
    private static int restTimer;
    private static int focusTimer;
    /**
     * Frame of sheets[12] that paint shows, with 0 hiding it; update clears it every tick and sets
     * it to 1 only while a skip is possible.
     */
    static byte skipHint;
    private static byte extraState;
    static byte userTeam;
    static byte rivalTeam;
    static int[] scores;
    /**
     * The end each team plays toward, swapped at half time. Judging by restartPlay, side 0 serves
     * near y 120 and side 1 near y 800.
     */
    static int[] sides;
    private static Menu controlsMenu;
    private static Menu confirmMenu;
    private static Menu pauseMenu;

    static {
        // the layout tables are given in field units and converted to pixels once
        remapTable(BARRIERS);
        remapTable(GOAL_WALLS);
        remapTable(GOAL_BOXES);
        remapTable(GOAL_POSTS);
        remapTable(GOAL_AREAS);
        // The array must exist before clearSprites runs, because clearSprites loops over its
        // slots; clearSprites also sets worldIndex to -1 so the first startMatch loads every
        // resource.
        sheets = new SpriteSheet[13];
        clearSprites();
        tileIds = null;
        tileX = null;
        tileY = null;
        sounds = new SoundPlayer[13];
        SOUND_PRIORITIES = new byte[]{0, 8, 10, 8, 3, 9, 4, 4, 1, 1, 3, 2, 2};
        PARTICLE_PHYSICS = new short[]{200, 0, 0, -50, 0, 0, 0};
        instance = null;
        nearestPlayers = new Player[]{null, null};
        nearestDistances = new long[]{0L, 0L};
        scores = new int[]{0, 0};
        sides = new int[]{0, 1};
        controlsMenu = null;
        confirmMenu = null;
        pauseMenu = null;
    }

    /**
     * Converts in place, so each table must pass through exactly once; the static block is the
     * only caller.
     */
    private static void remapTable(int[][] table) {
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = GameView.tileToPixel(table[i][j]);
            }
        }
    }

    /**
     * Creates the single Match lazily. The static helpers read the field directly and would fail
     * before the first call.
     */
    static Match getInstance() {
        if (instance == null) {
            instance = new Match();
        }
        return instance;
    }

    static Match peekInstance() {
        return instance;
    }

    /**
     * Resets the score and the timers for a new match without reloading anything. It reuses the
     * players and sprites from the last startMatch, so startMatch must have run first, and
     * settleScroll needs the players array. A timeLeft of -1 hides the clock in paint and stops
     * update from counting down.
     */
    final void restartMatch() {
        resetFlags();
        matchTime = -1;
        timeLeft = -1;
        scores[0] = 0;
        scores[1] = 0;
        servingTeam = 0;
        stateTimer = 5;
        activePlayer = null;
        passReceiver = null;
        controlledPlayer = null;
        int size = sprites.size();
        // Each sprite, including the ball, marker and items, goes back to its initial flag state
        // before the kickoff flags are set.
        for (int i = 0; i < size; i++) {
            ((Sprite) sprites.elementAt(i)).resetFlags();
        }
        // 2523200 is the sum of bits 2097152, 262144, 131072, 32768 and 64. Bit 64 lets paintFrame
        // draw, and 32768 makes the stateTimer expiry start a kickoff.
        setFlag(2523200, true);
        settleScroll();
    }

    /**
     * Sets up a complete match. It drops the old sprites and reloads world resources only when
     * world differs from worldIndex, then rebuilds both teams, the ball, the marker and the
     * world's items into a new sprites vector, and arms a kickoff five ticks later. itemCount sets
     * how many items the world spawns; minutes of 0 or less gives a match with no clock.
     */
    final void startMatch(byte homeTeam, byte awayTeam, byte speed, byte power, byte skill, byte stamina,
                          byte strategy, byte world, int itemCount, int minutes, boolean restartable) {
        resetFlags();
        sprites = null;
        players = null;
        spriteSnapshot = null;
        activePlayer = null;
        passReceiver = null;
        controlledPlayer = null;
        soloPlayer = null;
        nearestPlayers[0] = null;
        nearestPlayers[1] = null;
        blinkers = null;
        bouncerSegments = null;
        turret = null;
        // Sound 10 comes from the World pak, so it is dropped when the world changes; it is
        // reloaded below after the new pak is opened.
        if (worldIndex != world) sounds[10] = null;
        pendingSound = -1;
        System.gc();
        sides[0] = 0;
        sides[1] = 1;
        userTeam = 0;
        rivalTeam = 1;
        extraState = 0;
        scores[0] = 0;
        scores[1] = 0;
        matchTime = minutes * 20;
        // Each half starts with half the match time; for example minutes 10 gives matchTime 200
        // and timeLeft 100. With minutes 0 or less, timeLeft is -1 and the clock is never shown or
        // counted.
        timeLeft = minutes > 0 ? matchTime >> 1 : -1;
        tick = 0;
        soloTimer = 0;
        byte newWorld = world;
        if (worldIndex != newWorld) {
            clearSprites();
            System.gc();
            Settings settings = new Settings();
            if (sheets[3] == null) {
                settings.loadTable("/Game.pak", true);
                sheets[3] = settings.getObject(3);
                sheets[4] = settings.getObject(4);
                sheets[5] = settings.getObject(5);
                sheets[6] = settings.getObject(6);
                sheets[7] = settings.getObject(7);
                sheets[8] = settings.getObject(8);
                sheets[9] = settings.getObject(9);
                sheets[10] = settings.getObject(10);
                sheets[11] = settings.getObject(11);
                sheets[12] = settings.getObject(12);
                for (int i = 0; i < 10; i++) {
                    sounds[i] = settings.getData(i + 14);
                }
                pendingSound = -1;
                marker = new Sprite(sheets[6]);
                ball = new Ball();
                // Digit n is frame n + 1 in the digit sheets, so frame 1 gives the width of a 0.
                // timerWidth covers four digits plus the colon (frame 11), which is the width of
                // an mm:ss reading.
                digitWidth = sheets[10].getFrameBox(1)[2];
                timerWidth = (digitWidth << 2) + sheets[10].getFrameBox(11)[2];
                particles = new Sprite[20];
                for (int i = 0; i < 20; i++) {
                    particles[i] = new Sprite(sheets[7]);
                    particles[i].resetFlags();
                    particles[i].physics = PARTICLE_PHYSICS;
                    particles[i].setFlag(32, true);
                }
            }
            // Called between the slow loading steps of the pak files.
            GameView.serviceFrame();
            // Builds the resource name from the world number; world 2 reads "/World2.pak".
            settings.loadTable(new StringBuffer().append("/World").append(newWorld).append(".pak").toString(), true);
            sheets[0] = settings.getObject(0);
            sheets[1] = settings.getObject(1);
            sheets[2] = settings.getObject(2);
            sounds[10] = settings.getData(3);
            settings.clearCache();
            worldIndex = newWorld;
            // backgroundColor is read from the bottom-right pixel of this image and borderColor
            // from its top-left pixel; paintFrame fills the screen and the border rectangles with
            // them.
            Image image = sheets[0].images[24 - sheets[3].frameCount];
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, image.getWidth() - 1, image.getHeight() - 1, 1, 1);
            backgroundColor = pixel[0];
            image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            borderColor = pixel[0];
            GameView.serviceFrame();
        }
        // Must follow the sheet loading, because loadFieldTiles sorts layer 1 with getTileBox,
        // which reads sheets[3] and sheets[0]. The tiles are read only once and then kept across
        // matches.
        loadFieldTiles();
        Player.loadTeam(homeTeam, awayTeam);
        Player.loadSitTable();
        // The user's team (0) takes its strategy from option 6 and fixed tuning values. The rival
        // takes the strategy and the four tuning values passed in.
        Player.loadStrategy((byte) 0, Settings.getOption(6), true);
        Player.loadStrategy(rivalTeam, strategy, true);
        GameView.serviceFrame();
        Player.setTuning(0, 50, 50, 90, 50);
        Player.setTuning(rivalTeam, speed, power, skill, stamina);
        sprites = new Vector();
        // Six players per team. The nearest-player search in update looks only at indices 0 to 4,
        // and restartPlay hands event 4096 to index 5.
        players = new Player[2][6];
        for (byte team = 0; team < 2; team++) {
            for (int i = 0; i <= 5; i++) {
                players[team][i] = new Player();
                players[team][i].init(team, (byte) i);
                sprites.addElement(players[team][i]);
            }
        }
        // Players come first, then the marker and the ball. The order is only a starting point,
        // because update re-sorts the vector by depth every tick.
        sprites.addElement(marker);
        marker.resetFlags();
        marker.replaceFlags(4096, 1);
        marker.setFrame(1, true, false);
        sprites.addElement(ball);
        ball.resetFlags();
        if (Player.ballController != null) {
            sprites.addElement(Player.ballController);
        }
        // Seekers are spread evenly down the field. With itemCount 3, spacing is FIELD_HEIGHT/4,
        // so the rows sit a quarter, a half and three quarters of the way down. The x position is
        // drawn at random, kept one frame width inside each touchline and retried until
        // canSpawnHere accepts it.
        if (worldIndex == 1) {
            int spacing = FIELD_HEIGHT / (itemCount + 1);
            int y = FIELD_TOP;
            bouncerSegments = new int[itemCount][6];
            for (int i = 0; i < itemCount; i++) {
                Item item = Item.spawnSeeker(bouncerSegments[i]);
                item.resetFlags();
                y += spacing;
                int radius = item.getFrameWidth(1);
                do {
                    item.setPosition(GameView.randomInt(FIELD_LEFT + radius, FIELD_RIGHT - radius), y, 0);
                } while (!item.canSpawnHere());
                sprites.addElement(item);
            }
        } else if (worldIndex == 2) {
            for (int i = 0; i < itemCount; i++) {
                Item item = Item.spawnLauncher();
                item.resetFlags();
                sprites.addElement(item);
            }
        } else if (worldIndex == 3) {
            for (int i = 0; i < itemCount; i++) {
                Item item = Item.spawnLaser();
                item.resetFlags();
                sprites.addElement(item);
            }
        } else if (worldIndex == 4 && itemCount > 1) {
            blinkers = new Item[itemCount];
            int last = itemCount - 1;
            int spacing = FIELD_HEIGHT / (itemCount + 1);
            int y = FIELD_TOP;
            int[] order = new int[itemCount];
            for (int i = 0; i < itemCount; i++) {
                order[i] = -1;
            }
            for (int i = 0; i < itemCount; i++) {
                blinkers[i] = Item.spawnBlinker();
                blinkers[i].resetFlags();
                y += spacing;
                int radius = blinkers[i].getFrameWidth(1);
                do {
                    blinkers[i].setPosition(GameView.randomInt(FIELD_LEFT + radius, FIELD_RIGHT - radius), y, 0);
                } while (!blinkers[i].canSpawnHere());
                sprites.addElement(blinkers[i]);
                // put this blinker into a random free slot of the cycle order
                int slot = 0;
                // skip is the number of free slots to pass over. For example, with itemCount 3 and
                // i 0 drawing skip 1, slot 0 is free and passed, slot 1 is free and taken. Later
                // items fill the remaining free slots the same way, and the last one simply takes
                // the first free slot, so order ends up as a shuffle of the indices.
                int skip = i == last ? 0 : GameView.randomInt(0, last - i);
                while (order[slot] >= 0 || skip > 0) {
                    slot++;
                    if (order[slot] < 0) {
                        skip--;
                    }
                }
                order[slot] = i;
            }
            // Links the blinkers into a ring in shuffled order: each one's owner is the next in
            // order, and the last points back to the first.
            for (int i = 0; i < last; i++) {
                blinkers[order[i]].setOwner(blinkers[order[i + 1]]);
            }
            blinkers[order[last]].setOwner(blinkers[order[0]]);
        }
        turret = Item.spawnPowerUp();
        turret.resetFlags();
        sprites.addElement(turret);
        servingTeam = 0;
        // 32832 is the sum of bits 32768 and 64: bit 64 enables paintFrame, and 32768 makes the
        // stateTimer expiry five ticks later start the kickoff through restartPlay(16384).
        setFlag(32832, true);
        // The top bit records whether the pause menu offers its extra entry (menu item 2).
        setFlag(Integer.MIN_VALUE, restartable);
        settleScroll();
        stateTimer = 5;
        // Clears any message but still resets messageTimer and skipDelay.
        showMessage(null);
    }

    final void close() {
        GameView.runScene(this, 50, 1);
        setFlag(1, false);
    }

    /**
     * Stops play for a restart of the given kind: it sets the event bit, places the ball and names
     * who will take it. The ball's 512 flag is cleared, so isBallLive stays false until the
     * stateTimer expiry in update puts the ball back in play ten ticks later.
     */
    private void restartPlay(int event) {
        setFlag(event, true);
        stateTimer = 10;
        if (event == 4096) {
            showMessage(Settings.strings[85]);
            // For event 4096 the ball goes on the same half as where it left, shifted from the
            // centre by a random amount up to half of tileToPixel(160), and near the serving
            // team's own end. Player index 5 of that team is always the one who takes it.
            boolean z = ball.outAt[0] < FIELD_CENTER_X;
            int offset = GameView.randomInt(0, GameView.tileToPixel(160) >> 1);
            int x = z ? FIELD_CENTER_X - offset : FIELD_CENTER_X + offset;
            int y = GameView.tileToPixel(sides[servingTeam] == 0 ? 120 : 800);
            ball.resetFlags();
            ball.setPosition(x, y, 0);
            settleScroll();
            players[servingTeam][5].setFlag(268435456, true);
            players[servingTeam][5].followBall();
            queueSound(5);
            return;
        }
        // Event 16384 only resets the ball, event 2048 puts it back where it crossed the
        // touchline, and event 1024 puts it in the corner at the serving team's far end, on the
        // side where it went out.
        if (event == 16384) {
            showMessage(Settings.strings[86]);
            ball.resetFlags();
        } else if (event == 2048) {
            showMessage(Settings.strings[82]);
            ball.resetFlags();
            ball.setPosition(ball.outAt[0], ball.outAt[1], 0);
            queueSound(5);
        } else if (event == 1024) {
            showMessage(Settings.strings[81]);
            boolean z2 = ball.outAt[0] < FIELD_CENTER_X;
            ball.resetFlags();
            ball.setPosition(z2 ? FIELD_LEFT : FIELD_RIGHT, sides[servingTeam] == 0 ? FIELD_BOTTOM : FIELD_TOP, 0);
            queueSound(5);
        }
        // settleScroll has to come before findTaker, because it refreshes each player's target
        // position and findTaker measures from those targets rather than from where the players
        // stand.
        settleScroll();
        Player taker = findTaker(servingTeam);
        ball.setFlag(512, false);
        taker.setFlag(268435456, true);
        taker.followBall();
    }

    /**
     * Does one tick of the match. Bit 536870912 freezes everything once the match has ended. With
     * bit 32 clear, it runs a full game tick. With bit 32 set, which only happens if update is
     * called again while the pause menu below is open, it only pans the camera.
     */
    final void update() {
        if (hasFlags(536870912)) {
            return;
        }
        if (!hasFlags(32)) {
            // Bit 131072 makes the keys read as zero here and in the skip and panning checks.
            int keyState = hasFlags(131072) ? 0 : GameView.getPressedKeys();
            // A pause request through bit 16 or key bit 1024 opens the menu. replaceFlags(32, 16)
            // marks the pause as open, and paint draws nothing while it is.
            if (!hasFlags(32) && (hasFlags(16) || (keyState & 1024) != 0)) {
                replaceFlags(32, 16);
                GameView.target = null;
                pauseMenu = new Menu();
                MenuItem[] menuItemArr = new MenuItem[6];
                menuItemArr[0] = new MenuItem(2, 0, 0, 0, 0);
                menuItemArr[0].setImage(0, (short) 87, 1028);
                menuItemArr[0].setDefaultKeys((short) -24, (short) -1);
                menuItemArr[1] = new MenuItem(2, 5, 0, 0, 0);
                menuItemArr[1].initFromTable(6, 1028);
                if (hasFlags(Integer.MIN_VALUE)) {
                    menuItemArr[2] = new MenuItem(2, 5, 0, 0, 0);
                    menuItemArr[2].setImage(3, (short) 88, 1028);
                    menuItemArr[2].setDefaultKeys((short) -24, (short) -1);
                } else {
                    menuItemArr[2] = null;
                }
                menuItemArr[3] = new MenuItem(2, 5, 0, 0, 0);
                menuItemArr[3].setImage(4, (short) 89, 1028);
                menuItemArr[3].setDefaultKeys((short) -24, (short) -1);
                menuItemArr[4] = new MenuItem(2, 5, 0, 0, 0);
                menuItemArr[4].setImage(1, (short) 7, 1028);
                menuItemArr[4].setDefaultKeys((short) -24, (short) -1);
                menuItemArr[5] = new MenuItem(2, 5, 0, 0, 0);
                menuItemArr[5].setImage(2, (short) 110, 1028);
                menuItemArr[5].setDefaultKeys((short) -24, (short) -1);
                pauseMenu.setItems(menuItemArr, (short) -1, (short) -23, 4, 10368);
                pauseMenu.select(0);
                pauseMenu.backdrop = this;
                short action;
                // The menu reopens as long as action stays -24. Choosing a command normally keeps
                // it at -24. A confirmed command 0 sets -20, and a confirmed command 2 or command
                // 3 sets -1, which leaves the loop. Any other answer from the menu also leaves it.
                do {
                    if ((action = pauseMenu.choose()) == -24) {
                        pauseMenu.close(3, false);
                        byte commandId = pauseMenu.getPendingItem().commandId;
                        if (commandId == 0) {
                            if (confirmMenu == null) {
                                confirmMenu = new Menu();
                            }
                            confirmMenu.openWithAction((short) -1, (short) -20, (short) -23, 4, 0);
                            confirmMenu.backdrop = this;
                            // Bit 33554432 is set only while this confirmation is open, and the
                            // panning branch at the end of update reads it.
                            setFlag(33554432, true);
                            if (confirmMenu.choose() == -20) {
                                action = -20;
                            }
                            setFlag(33554432, false);
                        } else if (commandId == 1) {
                            // The controls menu is built once and then kept. Which entries it has
                            // depends on Settings.optionEnabled at the time it is first built.
                            if (controlsMenu == null) {
                                controlsMenu = new Menu();
                                MenuItem[] controlItems = new MenuItem[4];
                                controlItems[0] = new MenuItem(2, 5, 0, 0, 0);
                                controlItems[0].initFromTable(5, 1028);
                                if (Settings.optionEnabled[0]) {
                                    controlItems[1] = new MenuItem(2, 5, 0, 0, 0);
                                    controlItems[1].initFromTable(0, 1028);
                                    controlItems[2] = null;
                                } else {
                                    controlItems[1] = null;
                                    controlItems[2] = null;
                                }
                                if (Settings.optionEnabled[2]) {
                                    controlItems[3] = new MenuItem(2, 5, 0, 0, 0);
                                    controlItems[3].initFromTable(2, 1028);
                                } else {
                                    controlItems[3] = null;
                                }
                                controlsMenu.setItems(controlItems, (short) -1, (short) -23, 4, 10368);
                                controlsMenu.select(0);
                                controlsMenu.backdrop = this;
                            }
                            controlsMenu.choose();
                            controlsMenu.close(4, false);
                        } else if (commandId == 2) {
                            if (confirmMenu == null) {
                                confirmMenu = new Menu();
                            }
                            confirmMenu.openWithAction((short) 111, (short) -24, (short) -23, 4, 0);
                            confirmMenu.backdrop = this;
                            if (confirmMenu.choose() == -24) {
                                action = -1;
                                setFlag(1, false);
                            }
                        } else if (commandId == 3) {
                            action = -1;
                            // Toggling bit 262144 stops the user from controlling any player and
                            // stops the serving taker from being given the ball.
                            flags ^= 262144;
                        } else if (commandId == 4) {
                            GameView.midlet.showHelp(false);
                        }
                    } else {
                        pauseMenu.close(4, false);
                    }
                } while (action == -24);
                setFlag(32, false);
            }
            tick++;
            // Messages expire after the number of ticks set by showMessage.
            if (messageTimer > 0 && --messageTimer == 0) {
                message = null;
            }
            if (message != null) {
                int i = GameView.viewY + GameView.viewHeight / 3;
                if (messageY != i) {
                    // Moves a quarter of the remaining distance each tick. With the target at 120
                    // and messageY at 0, it goes 30, 52, 69 and so on. The shift rounds down, so
                    // it stops short once a positive gap is under 4.
                    messageY += i - messageY >> 2;
                }
            }
            int size = sprites.size();
            if (spriteSnapshot == null || spriteSnapshot.length < size) {
                spriteSnapshot = new Sprite[size];
            }
            // copyInto fills the array from index 0, so the entries past size are left over from
            // earlier ticks and are cleared after the updates.
            sprites.copyInto(spriteSnapshot);
            skipHint = 0;
            // Runs while players walk to their places (bit 256). It starts the tick after
            // settleScroll, because bit 8388608 is cleared only after one round of sprite updates.
            // Once skipDelay has run out, the skip key (bit 512) sends every player straight to
            // its target; until it is pressed, the hint is shown.
            if (hasFlagsAndNot(256, 8388608)) {
                controlledPlayer = null;
                boolean skipped = false;
                if (skipDelay >= 0) {
                    if (skipDelay > 0) {
                        skipDelay--;
                    } else if (!hasFlags(131072)) {
                        if ((GameView.getPressedKeys() & 512) != 0) {
                            for (int i2 = 0; i2 < players.length; i2++) {
                                for (int i3 = 0; i3 < 6; i3++) {
                                    players[i2][i3].actionTimer = 1;
                                }
                            }
                            skipped = true;
                        } else {
                            skipHint = 1;
                        }
                    }
                }
                // Bit 256 is cleared once every player is idle. After a skip, snapToTarget is
                // called on every player and allIdle stays true, so the wait ends in the same
                // tick.
                boolean allIdle = true;
                for (int i3 = 0; allIdle && i3 < players.length; i3++) {
                    for (int i4 = 0; i4 < players[i3].length; i4++) {
                        if (skipped) {
                            players[i3][i4].snapToTarget();
                        } else if (!players[i3][i4].isIdle()) {
                            allIdle = false;
                            i3 = players.length;
                            break;
                        }
                    }
                }
                if (allIdle) {
                    setFlag(256, false);
                    skipDelay = -1;
                }
            }
            // A solo turn lasts only while the ball is live; any stoppage ends it at once.
            if (soloTimer > 0) {
                if (isBallLive()) {
                    soloTimer--;
                } else {
                    soloTimer = 0;
                }
                if (soloTimer == 0) {
                    soloPlayer = null;
                }
            }
            // Picks one candidate per team to go for the ball, in this order of priority. While a
            // solo runs, only the solo player's team gets a candidate, and the other team gets
            // null. Otherwise the team takes the ball holder at distance 0, then the pass
            // receiver, and otherwise the closest of players 0 to 4 by squared distance. Players
            // with any bit of 49152 are skipped.
            for (int i5 = 0; i5 < 2; i5++) {
                nearestPlayers[i5] = null;
                nearestDistances[i5] = Long.MAX_VALUE;
                if (soloPlayer != null) {
                    if (soloPlayer.team == i5 && !soloPlayer.hasAnyFlag(49152)) {
                        int i6 = soloPlayer.pos[0] - ball.pos[0];
                        int i7 = soloPlayer.pos[1] - ball.pos[1];
                        nearestDistances[i5] = (long) i6 * i6 + (long) i7 * i7;
                        nearestPlayers[i5] = soloPlayer;
                    }
                } else if (activePlayer != null && activePlayer.team == i5) {
                    nearestPlayers[i5] = activePlayer;
                    nearestDistances[i5] = 0L;
                } else if (passReceiver != null && passReceiver.team == i5 && !passReceiver.hasAnyFlag(49152)) {
                    int i8 = passReceiver.pos[0] - ball.pos[0];
                    int i9 = passReceiver.pos[1] - ball.pos[1];
                    nearestDistances[i5] = (long) i8 * i8 + (long) i9 * i9;
                    nearestPlayers[i5] = passReceiver;
                } else {
                    for (int i10 = 0; i10 < 5; i10++) {
                        Player player = players[i5][i10];
                        if (!player.hasAnyFlag(49152)) {
                            int i11 = player.pos[0] - ball.pos[0];
                            int i12 = player.pos[1] - ball.pos[1];
                            long j = (long) i11 * i11 + (long) i12 * i12;
                            if (j < nearestDistances[player.team]) {
                                nearestPlayers[i5] = player;
                                nearestDistances[i5] = j;
                            }
                        }
                    }
                }
            }
            // Chooses the player the user steers. A user-side ball holder is always chosen.
            // Otherwise the nearest user player is picked again at most every 10 ticks, and only
            // if it is visible, is not the keeper holding the ball, and stands inside the field.
            if (!hasFlags(262144) && nearestPlayers[0] != null) {
                if (!isFinishing() || hasFlags(524288)) {
                    if (controlledPlayer != null) {
                        focusTimer++;
                    }
                    boolean userHasBall = activePlayer != null && activePlayer.team == 0;
                    if (keeperHasBall()) {
                        if (!userHasBall) {
                            controlledPlayer = null;
                        } else {
                            controlledPlayer = activePlayer;
                            focusTimer = 0;
                        }
                    } else if (controlledPlayer == null || focusTimer > 10) {
                        if (userHasBall) {
                            controlledPlayer = activePlayer;
                            focusTimer = 0;
                        } else if (nearestPlayers[0].isVisible() && !nearestPlayers[0].hasFlags(67108864)
                                && !nearestPlayers[0].isOutsideField()) {
                            // The nearest player must be within half the smaller world dimension
                            // of the ball. For a 240 × 320 world that limit is 120 pixels, so it
                            // compares against 14400.
                            long min = Math.min(GameView.worldWidth, GameView.worldHeight) >> 1;
                            long j2 = min * min;
                            controlledPlayer = nearestDistances[0] < j2 ? nearestPlayers[0] : null;
                            focusTimer = 0;
                        }
                    }
                }
            } else {
                controlledPlayer = null;
            }
            byte previousZone = ball.zone;
            // During a solo only the solo player moves, although the ball still updates below.
            // Otherwise every sprite except the ball updates first, and the ball updates later on
            // its own.
            if (soloPlayer == null) {
                for (int i14 = 0; i14 < size; i14++) {
                    if (spriteSnapshot[i14] != ball) {
                        spriteSnapshot[i14].update();
                    }
                }
                // The clock only runs while the ball is live and no keeper holds it. When it
                // reaches zero, the second-half bit (1073741824) decides whether the match ends
                // (bit 65536) or half time starts (bit 4194304). Either case is acted on ten ticks
                // later.
                if (timeLeft > 0 && isBallLive() && !keeperHasBall() && --timeLeft == 0) {
                    if (activePlayer != null) {
                        activePlayer.releaseBall();
                    }
                    passReceiver = null;
                    controlledPlayer = null;
                    if (hasFlags(1073741824)) {
                        setFlag(65536, true);
                        showMessage(Settings.strings[84]);
                    } else {
                        setFlag(4194304, true);
                        showMessage(Settings.strings[83]);
                    }
                    stateTimer = 10;
                    queueSound(5);
                    settleScroll();
                }
            } else {
                soloPlayer.update();
            }
            for (int i15 = size; i15 < spriteSnapshot.length; i15++) {
                spriteSnapshot[i15] = null;
            }
            // 8388864 combines bits 8388608 and 256, which settleScroll sets together; clearing
            // 8388608 here lets the skip handling above start on the next tick.
            if (hasFlags(8388864)) {
                setFlag(8388608, false);
            }
            ball.update();
            // A goal is a change of the ball's zone. Entering the zone that equals sides[0] scores
            // for the rival, and the team that conceded serves next. No goal counts once timeLeft
            // has reached exactly zero. 8389376 adds bit 512, which the stateTimer expiry turns
            // into restartPlay(16384) after 40 ticks.
            if (timeLeft != 0 && ball.zone != -1 && ball.zone != previousZone) {
                if (ball.zone == sides[0]) {
                    scores[rivalTeam]++;
                    servingTeam = 0;
                } else {
                    scores[0]++;
                    servingTeam = rivalTeam;
                }
                setFlag(8389376, true);
                showMessage(Settings.strings[80]);
                queueSound(2);
                stateTimer = 40;
                if (activePlayer != null) {
                    activePlayer.releaseBall();
                }
            }
            // The ball must stay out for 20 ticks in a row. The team on the other side from
            // ball.side then serves. An exit across the top or bottom line gives event 4096 at the
            // serving team's own end and 1024 at the far end. An exit across a touchline gives
            // 2048. If outAt matches none of these lines exactly, nothing happens and the count
            // starts over.
            if (isBallLive() && ball.isOut()) {
                if (++restTimer >= 20) {
                    restTimer = 0;
                    if (activePlayer != null) {
                        activePlayer.releaseBall();
                    }
                    servingTeam = ball.side == 0 ? (byte) 1 : (byte) 0;
                    int i16 = -1;
                    if (ball.outAt[1] == FIELD_TOP) {
                        i16 = 0;
                    } else if (ball.outAt[1] == FIELD_BOTTOM) {
                        i16 = 1;
                    }
                    if (i16 >= 0) {
                        if (i16 == sides[servingTeam]) {
                            restartPlay(4096);
                        } else {
                            restartPlay(1024);
                        }
                    } else if (ball.outAt[0] == FIELD_LEFT || ball.outAt[0] == FIELD_RIGHT) {
                        restartPlay(2048);
                    }
                }
            } else {
                restTimer = 0;
            }
            // Acts on the pending state when the timer runs out, in priority order: a goal, then
            // the group in 4316160. While players are still walking (bit 256), it waits another 10
            // ticks. Half time starts the second half with sides swapped and the rival serving.
            // The end of the match freezes update and clears bit 1. A kickoff resets the ball. Any
            // other restart puts the ball back in play.
            if (stateTimer > 0 && --stateTimer == 0) {
                if (hasFlags(512)) {
                    setFlag(512, false);
                    restartPlay(16384);
                } else if (hasAnyFlag(4316160)) {
                    if (hasFlags(256)) {
                        stateTimer = 10;
                    } else if (hasFlags(4194304)) {
                        setFlag(1073741824, true);
                        timeLeft = matchTime / 2;
                        int i17 = sides[0];
                        sides[0] = sides[1];
                        sides[1] = i17;
                        servingTeam = 1;
                        for (int i18 = 0; i18 < players.length; i18++) {
                            for (int i19 = 0; i19 < players[i18].length; i19++) {
                                players[i18][i19].resetFlags();
                            }
                        }
                        setFlag(4194304, false);
                        restartPlay(16384);
                    } else if (hasFlags(65536)) {
                        setFlag(536870912, true);
                        setFlag(1, false);
                    } else if (hasFlags(32768)) {
                        setFlag(32768, false);
                        restartPlay(16384);
                    } else {
                        // Makes the ball live again (ball flag 512). The taker is the serving
                        // player closest by target position. When it is on the user's team and bit
                        // 262144 is off, the taker gets the ball and control, and the marker
                        // points at its closest teammate.
                        ball.vel[0] = 0;
                        ball.vel[1] = 0;
                        ball.vel[2] = 0;
                        ball.setFlag(512, true);
                        Player taker = findTaker(servingTeam);
                        taker.replaceFlags(134217728, 268435456);
                        if (!hasFlags(262144) && taker.team == 0) {
                            ball.attachTo(taker);
                            controlledPlayer = taker;
                            markedPlayer = taker.findClosestPlayer();
                        }
                    }
                }
            }
            // The marker is shown only while the user steers the ball holder.
            if (activePlayer == null || controlledPlayer != activePlayer) {
                marker.setFlag(1, false);
                markedPlayer = null;
            }
            if (markedPlayer != null) {
                marker.setFlag(1, true);
                marker.pos[0] = markedPlayer.pos[0];
                marker.pos[1] = markedPlayer.pos[1];
                GameView.target = marker;
                marker.update();
            } else if (hasAnyFlag(4308992)) {
                GameView.target = nearestPlayers[servingTeam];
            } else {
                GameView.target = ball;
            }
            // At most one sound plays per tick, and only when option 0 is on and that slot holds a
            // loaded player.
            if (pendingSound >= 0 && Settings.isOptionOn(0) && sounds[pendingSound] != null) {
                sounds[pendingSound].play(SOUND_PRIORITIES[pendingSound], 0);
                pendingSound = -1;
            }
            // Active particles take a physics step. One that has flag 8 or is no longer visible
            // gets frameDelay 0, which returns it to the pool, and is removed from the draw list.
            for (int i19 = 0; i19 < 20; i19++) {
                if (particles[i19].frameDelay != 0) {
                    if (!particles[i19].hasFlags(8) && particles[i19].isVisible()) {
                        particles[i19].applyPhysics();
                    } else {
                        particles[i19].frameDelay = 0;
                        particles[i19].frameTick = 0;
                        sprites.removeElement(particles[i19]);
                    }
                }
            }
            // keep the draw list ordered by depth
            int size2 = sprites.size();
            // Insertion sort with isBelow, moving a sprite only past the entries it lies below, so
            // ties keep their order. The list is almost sorted from the last tick, so each pass
            // moves few elements.
            for (int i20 = 1; i20 < size2; i20++) {
                Sprite sprite = (Sprite) sprites.elementAt(i20);
                int i21 = i20 - 1;
                while (true) {
                    if (i21 < 0) {
                        break;
                    }
                    if (!sprite.isBelow((Sprite) sprites.elementAt(i21))) {
                        break;
                    } else {
                        i21--;
                    }
                }
                int i22 = i21 + 1;
                if (i22 < i20) {
                    sprites.removeElementAt(i20);
                    sprites.insertElementAt(sprite, i22);
                }
            }
            return;
        }
        if (hasFlags(33554432)) {
            int i23 = hasFlags(131072) ? 0 : GameView.getHeldKeys();
            // Held direction keys pan the camera by 3500 units per tick on each axis: bits 4 and
            // 32 move left and right, and bits 2 and 64 move up and down.
            int i24 = (i23 & 4) != 0 ? -3500 : (i23 & 32) != 0 ? 3500 : 0;
            int i25 = (i23 & 2) != 0 ? -3500 : (i23 & 64) != 0 ? 3500 : 0;
            if ((i24 | i25) != 0) {
                GameView.moveCamera(i24, i25, true);
            }
        }
    }

    /**
     * The ball is in play when the match has none of the stoppage bits in 4324864 (restarts, goal,
     * half time, end) and the ball has its 512 flag.
     */
    static boolean isBallLive() {
        if (!instance.hasAnyFlag(4324864) && ball.hasFlags(512)) {
            return true;
        }
        return false;
    }

    /**
     * Draws the pitch only once bit 64 is set. Bit 268435456 replaces one frame with a plain fill
     * and is then cleared. Otherwise the frame is drawn back to front: background, border, lawn
     * stripes, field lines, flat tiles, then raised tiles merged with the sprites.
     */
    final void paintFrame(Graphics graphics) {
        int screenX;
        int screenY;
        if (!hasFlags(64)) {
            return;
        }
        if (hasFlags(268435456)) {
            GameView.fillScreen(graphics, 16777215);
            setFlag(268435456, false);
            return;
        }
        GameView.fillScreen(graphics, backgroundColor);
        int screenX2 = GameView.toScreenX(0);
        int screenY2 = GameView.toScreenY(0);
        graphics.setColor(borderColor);
        int length = BORDER_RECTS.length;
        for (int i = 0; i < length; i++) {
            // Each rectangle is offset by the pitch's screen origin and drawn only when it
            // overlaps the view.
            if (GameView.overlapsRectAt(screenX2, screenY2, BORDER_RECTS[i])) {
                graphics.fillRect(screenX2 + BORDER_RECTS[i][0], screenY2 + BORDER_RECTS[i][1], BORDER_RECTS[i][2], BORDER_RECTS[i][3]);
            }
        }
        graphics.setColor(THEME_COLORS[worldIndex][0]);
        int i2 = screenX2 + 56;
        int i3 = screenX2 + 64;
        int i4 = screenY2 + 48;
        int i5 = screenY2 + 864;
        int i6 = screenX2 + 648;
        // Stripes are 24 pixels wide and start every 48 from x 56, clipped to x 64 to 648. The
        // first, 56 to 80, is cut to 16 pixels starting at 64. The one at 632 passes 624 and is
        // cut to 648 − 632 = 16 pixels, which ends the loop. The first loop skips the stripes left
        // of the view.
        while (!GameView.overlapsView(i2, i4, i2 + 24, i5)) {
            i2 += 48;
        }
        while (GameView.overlapsView(i2, i4, i2 + 24, i5)) {
            if (i2 < i3) {
                graphics.fillRect(i3, i4, 24 - (i3 - i2), i5 - i4);
            } else if (i2 > i6 - 24) {
                graphics.fillRect(i2, i4, i6 - i2, i5 - i4);
                break;
            } else {
                graphics.fillRect(i2, i4, 24, i5 - i4);
            }
            i2 += 48;
        }
        graphics.setColor(THEME_COLORS[worldIndex][1]);
        int length2 = LINE_RECTS.length;
        for (int i7 = 0; i7 < length2; i7++) {
            if (GameView.overlapsRectAt(screenX2, screenY2, LINE_RECTS[i7])) {
                graphics.fillRect(screenX2 + LINE_RECTS[i7][0], screenY2 + LINE_RECTS[i7][1], LINE_RECTS[i7][2], LINE_RECTS[i7][3]);
            }
        }
        int length3 = tileIds[0].length;
        for (int i8 = 0; i8 < length3; i8++) {
            int i9 = screenX2 + tileX[0][i8];
            int i10 = screenY2 + tileY[0][i8];
            // Tiles are culled with the frame box from getTileBox, offset by the tile's screen
            // position.
            if (GameView.overlapsRectAt(i9, i10, getTileBox(tileIds[0][i8]))) {
                drawTile(graphics, i9, i10, tileIds[0][i8], false);
            }
        }
        // raised tiles are interleaved with the sprites by their lower edge
        int size = sprites.size();
        int i11 = 0;
        // Merge of two lists sorted the same way. Before each visible sprite, every raised tile
        // whose lower edge is not below the sprite's screen y is drawn, so the sprite covers them.
        // Sprites with pos[2] at or above 0 that have bit 1 and not bit 2048 get their marker
        // drawn first. Tiles still left are drawn after the last sprite.
        for (int i12 = 0; i12 < size; i12++) {
            Sprite sprite = (Sprite) sprites.elementAt(i12);
            if (sprite.pos[2] >= 0 && sprite.hasFlagsAndNot(1, 2048)) {
                sprite.drawMarker(graphics);
            }
            if (sprite.hasFlags(1)) {
                int screenY3 = GameView.toScreenY(sprite.pos[1]);
                int length4 = tileIds[1].length;
                while (i11 < length4) {
                    short[] b = getTileBox(tileIds[1][i11]);
                    screenX = screenX2 + tileX[1][i11];
                    screenY = screenY2 + tileY[1][i11];
                    if (screenY + b[1] + b[3] > screenY3) {
                        break;
                    }
                    if (GameView.overlapsRectAt(screenX, screenY, b)) {
                        drawTile(graphics, screenX, screenY, tileIds[1][i11], false);
                    }
                    i11++;
                }
                sprite.paintFrame(graphics);
            }
        }
        while (i11 < tileIds[1].length) {
            short[] b2 = getTileBox(tileIds[1][i11]);
            screenX = screenX2 + tileX[1][i11];
            screenY = screenY2 + tileY[1][i11];
            if (GameView.overlapsRectAt(screenX, screenY, b2)) {
                drawTile(graphics, screenX, screenY, tileIds[1][i11], false);
            }
            i11++;
        }
    }

    /**
     * Rounds up to whole seconds, at 20 ticks a second, and prints mm:ss with the colon from frame
     * 11. For example 1201 ticks gives 61 seconds, shown as 01:01.
     */
    private static void drawTime(Graphics g, int x, int y, int ticks) {
        int seconds = (ticks + 19) / 20;
        int minutes = seconds / 60;
        int secondsPart = seconds % 60;
        int colonX = drawNumber(g, minutes, 2, x, y, sheets[10]);
        sheets[10].drawFrame(g, colonX, y, 11, false);
        drawNumber(g, secondsPart, 2, colonX + sheets[10].getFrameBox(11)[2], y, sheets[10]);
    }

    /**
     * Draws the overlay over the pitch, skipped while the pause menu is open: team icons with
     * their scores, the half label and clock, the minimap, the message, the skip hint, the solo
     * badge and timer, and a corner glyph.
     */
    final void paint(Graphics graphics) {
        if (hasFlags(32)) {
            return;
        }
        int i3 = digitWidth << 1;
        int i4 = timerWidth + (digitWidth << 1) + sheets[10].getFrameBox(12)[2];
        // When both score blocks plus the timer block would be wider than the view, the timer
        // moves down one digit row below the scores. For icons 20 wide and digits 8 wide, the
        // score part alone is (20 + 16 + 11) × 2 = 94 pixels.
        boolean z2 = ((teamIcons.cellBox[2] + i3 + 11) << 1) + i4 > GameView.viewWidth;
        short s = sheets[11].cellBox[3];
        int i5 = GameView.viewX + 1;
        int i6 = GameView.viewY + 1;
        int i7;
        if (z2) {
            i7 = i6 + ((teamIcons.cellBox[3] - (s << 1)) >> 1);
        } else {
            i7 = i6 + ((teamIcons.cellBox[3] - s) >> 1);
        }
        int i8 = i5 + teamIcons.cellBox[2] + 5;
        teamIcons.drawFrame(graphics, i5, GameView.viewY + 1, Player.teamIds[0] + 1, false);
        drawNumber(graphics, scores[0], 2, i8, i7, sheets[11]);
        int i9 = GameView.viewRight - teamIcons.cellBox[2] - 1;
        int i10 = i9 - 5 - i3;
        teamIcons.drawFrame(graphics, i9, GameView.viewY + 1, Player.teamIds[1] + 1, false);
        drawNumber(graphics, scores[1], 2, i10, i7, sheets[11]);
        if (timeLeft >= 0) {
            if (z2) {
                i7 += s;
            }
            int i11 = GameView.centerX - (i4 >> 1);
            int i;
            // The second-half bit picks frames 3 and 13 for the label, and the first half uses
            // frames 2 and 12. The clock starts one digit width after the label.
            if (hasFlags(1073741824)) {
                sheets[10].drawFrame(graphics, i11, i7, 3, false);
                int i13 = i11 + sheets[10].getFrameBox(3)[2];
                sheets[10].drawFrame(graphics, i13, i7, 13, false);
                i = i13 + sheets[10].getFrameBox(13)[2];
            } else {
                sheets[10].drawFrame(graphics, i11, i7, 2, false);
                int i13 = i11 + sheets[10].getFrameBox(2)[2];
                sheets[10].drawFrame(graphics, i13, i7, 12, false);
                i = i13 + sheets[10].getFrameBox(12)[2];
            }
            drawTime(graphics, i + digitWidth, i7, timeLeft);
        }
        if (Settings.getOption(5) == 0) {
            // minimap in the lower left corner
            int i12 = GameView.viewX + 1;
            // A 36 × 46 box in the lower-left corner. The lines inside draw an eight-sided centre
            // circle about 10 pixels across, the halfway line, and an 11 × 5 box at each end.
            int i13 = GameView.viewBottom - 46 - 1;
            GameView.drawFrame(graphics, i12, i13, 36, 46, 1, THEME_COLORS[worldIndex][3], THEME_COLORS[worldIndex][4]);
            int i14 = i13 + 23;
            int i15 = i12 + 18;
            int circleY = i14 - 5;
            int circleX = i15 - 5;
            graphics.fillRect(circleX + 3, circleY, 3, 1);
            graphics.fillRect(circleX + 3, circleY + 9, 3, 1);
            graphics.fillRect(circleX, circleY + 3, 1, 3);
            graphics.fillRect(circleX + 9, circleY + 3, 1, 3);
            graphics.drawLine(circleX, circleY + 3, circleX + 3, circleY);
            graphics.drawLine(circleX, circleY + 6, circleX + 3, circleY + 9);
            graphics.drawLine(circleX + 6, circleY, circleX + 9, circleY + 3);
            graphics.drawLine(circleX + 6, circleY + 9, circleX + 9, circleY + 6);
            graphics.drawLine(i12 + 1, i14, i12 + 36 - 2, i14);
            graphics.drawRect(i15 - 6, i13, 11, 5);
            graphics.drawRect(i15 - 6, i13 + 46 - 6, 11, 5);
            for (int i17 = 0; i17 < players.length; i17++) {
                for (int i18 = 0; i18 < players[i17].length; i18++) {
                    Player player = players[i17][i18];
                    // Field coordinates are scaled to the box. A player on FIELD_LEFT maps to
                    // (−1)/FIELD_WIDTH = 0, and one on FIELD_RIGHT maps to (37·W − 1)/W = 36, the
                    // right edge. Each player is a 4 × 4 square centred on that point, and the
                    // ball carrier gets a light outline.
                    int i19 = ((player.pos[0] - FIELD_LEFT) * 37 - 1) / FIELD_WIDTH;
                    int i20 = ((player.pos[1] - FIELD_TOP) * 47 - 1) / FIELD_HEIGHT;
                    int outline;
                    if (player.isBallCarrier()) {
                        outline = 16773489;
                    } else {
                        outline = 0;
                    }
                    GameView.drawFrame(graphics, i12 + i19 - 2, i13 + i20 - 2, 4, 4, 1, THEME_COLORS[Player.teamIds[i17]][6], outline);
                }
            }
            int i21 = ((ball.pos[0] - FIELD_LEFT) * 37 - 1) / FIELD_WIDTH;
            int i22 = ((ball.pos[1] - FIELD_TOP) * 47 - 1) / FIELD_HEIGHT;
            graphics.setColor(THEME_COLORS[worldIndex][5]);
            graphics.fillRect(i21 + i12 - 1, i22 + i13 - 1, 2, 2);
        }
        if (message != null) {
            graphics.setColor(THEME_COLORS[worldIndex][4]);
            // The message is centred horizontally and its line is centred vertically on messageY.
            GameView.drawText(graphics, 2, message, GameView.centerX, messageY - (GameView.lineHeights[2] >> 1), 17, 0);
        }
        if (skipHint > 0) {
            int i11 = GameView.viewX + 1;
            int i12 = GameView.viewY + teamIcons.cellBox[3] + 1 + 2;
            sheets[12].drawFrame(graphics, i11, i12, skipHint, false);
        }
        if (soloPlayer != null) {
            short s2 = sheets[9].cellBox[2];
            short s3 = sheets[9].cellBox[3];
            int i24 = GameView.centerX - ((s2 + timerWidth) >> 1);
            int i25 = GameView.viewBottom - s3;
            // The badge blinks, visible for 4 ticks of every 8, while the remaining solo time is
            // drawn beside it.
            if (soloTimer % 8 < 4) {
                sheets[9].drawFrame(graphics, i24, i25, 5, false);
            }
            drawTime(graphics, i24 + s2, i25 + ((s3 - s) >> 1), soloTimer);
        }
        Menu.textSprites.drawFrame(graphics, GameView.viewRight - Menu.textSprites.cellBox[2], GameView.viewBottom - Menu.textSprites.cellBox[3], 4, false);
    }

    /**
     * Keeps only the most important sound of a tick: a new one replaces the queued one only with a
     * strictly higher priority. With sound 2 (priority 10) queued, a request for sound 5 (priority
     * 9) is ignored.
     */
    static void queueSound(int sound) {
        if (pendingSound < 0 || SOUND_PRIORITIES[sound] > SOUND_PRIORITIES[pendingSound]) {
            pendingSound = (byte) sound;
        }
    }

    /**
     * Counts the digits of value, pads with leading zeros up to digits, then draws from the most
     * significant digit and returns the x after the last one. For value 7 with digits 2, power
     * reaches 100 and it draws 0 then 7. For value 123 with digits 2, it draws all three digits.
     */
    private static int drawNumber(Graphics g, int value, int digits, int x, int y, SpriteSheet sheet) {
        int count = 1;
        int power = 10;
        while (value / power != 0) {
            count++;
            power *= 10;
        }
        while (digits > count) {
            count++;
            power *= 10;
        }
        while (count > 0) {
            power /= 10;
            int digit = value / power;
            sheet.drawFrame(g, x, y, digit + 1, false);
            x += sheet.getFrameBox(digit + 1)[2];
            value -= digit * power;
            count--;
        }
        return x;
    }

    /**
     * Drops every sheet and marks no world as loaded, so the next startMatch reloads Game.pak and
     * the World pak.
     */
    private static void clearSprites() {
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = null;
        }
        worldIndex = -1;
    }

    final int getContentWidth() {
        return pitchWidth;
    }

    final int getContentHeight() {
        return pitchHeight;
    }

    /**
     * Reads Field.pak once. Each of its two entries holds a skipped short, a tile count, then per
     * tile an id byte and x and y bytes on an 8-pixel grid, so a byte of 10 becomes 80. Two
     * trailing blocks of count × 3 and count × 4 bytes are skipped. Layer 1 is then sorted so that
     * paintFrame can merge it with the depth-sorted sprites.
     */
    private static void loadFieldTiles() {
        try {
            if (tileIds == null) {
                tileIds = new byte[2][];
                tileX = new int[2][];
                tileY = new int[2][];
                Settings settings = new Settings();
                settings.loadTable("/Field.pak", true);
                for (int i = 0; i < 2; i++) {
                    InputStream stream = new ByteArrayInputStream(settings.getBytes(i));
                    Settings.readUnsignedShort(stream);
                    int readUnsignedShort = Settings.readUnsignedShort(stream);
                    tileIds[i] = new byte[readUnsignedShort];
                    tileX[i] = new int[readUnsignedShort];
                    tileY[i] = new int[readUnsignedShort];
                    for (int i2 = 0; i2 < readUnsignedShort; i2++) {
                        tileIds[i][i2] = (byte) stream.read();
                        tileX[i][i2] = Settings.readByte(stream) << 3;
                        tileY[i][i2] = Settings.readByte(stream) << 3;
                    }
                    int readByte = Settings.readByte(stream) * 3;
                    for (int i3 = 0; i3 < readByte; i3++) {
                        stream.read();
                    }
                    int readByte2 = Settings.readByte(stream) << 2;
                    for (int i4 = 0; i4 < readByte2; i4++) {
                        stream.read();
                    }
                }
                // order the raised tiles by their lower edge
                for (int i5 = 0; i5 < tileIds[1].length; i5++) {
                    // An exchange sort on the lower edge (tile y + box top + box height), swapping
                    // the id, x and y arrays together so each tile keeps its own entries.
                    for (int i6 = i5 + 1; i6 < tileIds[1].length; i6++) {
                        short[] b = getTileBox(tileIds[1][i5]);
                        int i7 = tileY[1][i5] + b[1] + b[3];
                        short[] b2 = getTileBox(tileIds[1][i6]);
                        if (tileY[1][i6] + b2[1] + b2[3] < i7) {
                            byte b3 = tileIds[1][i5];
                            tileIds[1][i5] = tileIds[1][i6];
                            tileIds[1][i6] = b3;
                            int i8 = tileX[1][i5];
                            tileX[1][i5] = tileX[1][i6];
                            tileX[1][i6] = i8;
                            int i9 = tileY[1][i5];
                            tileY[1][i5] = tileY[1][i6];
                            tileY[1][i6] = i9;
                        }
                    }
                }
            }
            GameView.serviceFrame();
        } catch (Throwable thrown) {
            // Rethrows any failure, including a checked IOException, unchanged without wrapping
            // it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Combined tile numbering: ids from 1 to sheets[3].frameCount are frames of sheet 3, and
     * larger ids continue into sheet 0. With frameCount 20, tile 23 is frame 3 of sheet 0, and
     * tile −5 is frame 5 of sheet 3 (the sign only marks mirroring).
     */
    private static short[] getTileBox(int tile) {
        if (tile < 0) {
            tile = -tile;
        }
        if (tile <= sheets[3].frameCount) {
            return sheets[3].getFrameBox(tile);
        }
        return sheets[0].getFrameBox(tile - sheets[3].frameCount);
    }

    /**
     * Uses the same numbering as getTileBox; a negative id forces the mirrored frame.
     */
    private static void drawTile(Graphics g, int x, int y, int tile, boolean flip) {
        if (tile < 0) {
            flip = true;
            tile = -tile;
        }
        if (tile <= sheets[3].frameCount) {
            sheets[3].drawFrame(g, x, y, tile, flip);
            return;
        }
        sheets[0].drawFrame(g, x, y, tile - sheets[3].frameCount, flip);
    }

    /**
     * The ball holder counts as a keeper holding the ball when it has bit 67108864.
     */
    static boolean keeperHasBall() {
        if (activePlayer != null && activePlayer.hasFlags(67108864)) {
            return true;
        }
        return false;
    }

    /**
     * Closest player by squared distance from its target position to the ball, over all six
     * players of the team; on a tie the lower index wins.
     */
    private static Player findTaker(byte team) {
        long best = Long.MAX_VALUE;
        Player nearest = null;
        for (int i = 0; i < players[team].length; i++) {
            Player player = players[team][i];
            int i2 = player.targetX - ball.pos[0];
            int i3 = player.targetY - ball.pos[1];
            long j = (long) i2 * i2 + (long) i3 * i3;
            if (j < best) {
                nearest = player;
                best = j;
            }
        }
        return nearest;
    }

    /**
     * True while any bit of 139067136 is set on the match, which covers the goal, restart,
     * half-time and end bits used in update.
     */
    static boolean isFinishing() {
        return instance.hasAnyFlag(139067136);
    }

    final int getBackColor() {
        return THEME_COLORS[worldIndex][4];
    }

    final int getTextColor() {
        return THEME_COLORS[worldIndex][3];
    }

    final int getBorderColor() {
        return 0;
    }

    /**
     * Event 6 reloads the user team's strategy from option 6, passing false as the last argument
     * where startMatch passes true.
     */
    final void handleEvent(int event, int value) {
        if (event == 6) {
            try {
                // the call may throw IOException without declaring it
                if (false) {
                    throw (IOException) null;
                }
                Player.loadStrategy((byte) 0, Settings.getOption(6), false);
                return;
            } catch (IOException e) {
                // Only the exception's message is kept in the RuntimeException.
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Shows text for 100 ticks, starting at the top and easing down. It also rearms skipDelay, so
     * the skip key is ignored for the next 5 ticks of the walk to position.
     */
    private static void showMessage(String text) {
        message = text;
        messageTimer = 100;
        messageY = 0;
        skipDelay = 5;
    }

    /**
     * Compares by reference, so only these exact arrays count, not copies with the same contents.
     */
    static boolean isCollisionTable(int[][] table) {
        if (table != BARRIERS && table != GOAL_POSTS && table != bouncerSegments) {
            return false;
        }
        return true;
    }

    /**
     * Sends every player toward its current target and marks it with bit 4194304. It then sets
     * bits 256 and 8388608 on the match, so update waits for the players to settle and lets the
     * user skip the walk.
     */
    private static void settleScroll() {
        for (int i = 0; i < players.length; i++) {
            for (int i2 = 0; i2 <= 5; i2++) {
                players[i][i2].updateTargetPosition();
                players[i][i2].setFlag(4194304, true);
            }
        }
        instance.setFlag(8388864, true);
    }

    /**
     * Starts a 200-tick solo, shown as 00:10, with sound 7. Control is kept only if the user
     * already steers this player, and any other ball holder loses the ball.
     */
    static void startSolo(Player player) {
        queueSound(7);
        soloPlayer = player;
        soloTimer = 200;
        if (controlledPlayer != soloPlayer) {
            controlledPlayer = null;
        }
        if (activePlayer != null && activePlayer != soloPlayer) {
            activePlayer.releaseBall();
        }
    }

    /**
     * Takes the first pool slot with frameDelay 0, places it with the given velocity, and adds it
     * to the draw list. It returns false without doing anything when all 20 are in use.
     */
    static boolean spawnParticle(int x, int y, int z, int vx, int vy, int vz) {
        Sprite sprite = null;
        for (int i = 0; i < 20; i++) {
            if (particles[i].frameDelay == 0) {
                sprite = particles[i];
                break;
            }
        }
        if (sprite != null) {
            sprite.setPosition(x, y, z);
            sprite.vel[0] = vx;
            sprite.vel[1] = vy;
            sprite.vel[2] = vz;
            sprite.setFrame(0, false, false);
            sprites.addElement(sprite);
            return true;
        }
        return false;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original exception is thrown as is. The
        // RuntimeException return type lets callers write throw sneakyThrow(e), but the method
        // never returns.
        throw (T) thrown;
    }
}
