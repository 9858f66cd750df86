/*
 * Runs a single full-screen game canvas: it steps a scene widget once per frame, turns key events
 * into action bitmasks, draws each frame into the canvas's offscreen buffer and flushes it, and
 * provides text, drawing and fixed-point math helpers. getInstance must run first, with midlet
 * already set, because the loop, key latching, layout and rendering all use the one canvas object.
 * In runScene each frame goes through latchKeys, the scene's update, a camera step toward target,
 * and renderFrame, which calls paint directly on the cached offscreen Graphics and then sleeps out
 * the rest of the frame budget. World coordinates are in 1/256 pixel; setWorldBounds and
 * moveCamera keep the world rectangle, its pixel edges and its centre in step, and the map
 * rectangle from resetView limits camera movement. Fades, shake, pause and the progress bar are
 * static flags that the loop changes and paint reads.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Nearly all state is static and shared by every caller; the one canvas object receives the MIDP
 * callbacks and serves as the lock between key events and latchKeys.
 */
final class GameView extends GameCanvas
{

    static final short[] PAD = new short[]{ 0, 0, 0, 0 };
    /**
     * World coordinates carry eight fraction bits, so toScreenX and pixelToTile shift by 8 to get
     * whole pixels.
     */
    final static int UNIT = 1 << 8; /* 256 */

    /**
     * Font last applied by setFontIndex. A value of -1 makes the next setFontIndex call setFont.
     * drawLinesAt uses it as an index into lineHeights, so it must already be a valid style when
     * lines are drawn.
     */
    private static int fontIndex = -1;
    /**
     * Indexed by the style argument of the text helpers, so a valid style is 0, 1 or 2.
     */
    private static Font[] fonts = new Font[]
    {
        Font.getFont(32, 0,
            8),                                                 // 0 = PROPORTIONAL, PLAIN, SMALL
        Font.getFont(32, 5,
            0),                            // 1 = PROPORTIONAL, BOLD + UNDERLINED, MEDIUM
        Font.getFont(32, 1, 8)
    };    // 2 = PROPORTIONAL, BOLD, SMALL

    /**
     * Static initializers run in order, so fonts is already filled when lineHeight reads it here.
     * Moving this array above fonts would make lineHeight read a null array.
     */
    final static int[] lineHeights = new int[]
    {
        lineHeight(0),
        lineHeight(1),
        lineHeight(2)
    };

    /**
     * Unit direction vectors scaled by 100, indexed by the 0 to 7 codes that directionFromFlags
     * and directionFromVector return. Diagonals use 71 because 71*71 + 71*71 = 10082, which is
     * close to 100*100.
     */
    final static byte[][] DIRECTIONS = new byte[][]
    {
        { 0, -100 },    // 0 - UP
        { 71, -71 },    // 1 - UP-RIGHT
        { 100, 0 },     // 2 - RIGHT
        { 71, 71 },     // 3 - DOWN-RIGHT
        { 0, 100 },     // 4 - DOWN
        { -71, 71 },    // 5 - DOWN-LEFT
        { -100, 0 },    // 6 - LEFT
        { -71, -71 }    // 7 - UP-LEFT
    };

    /**
     * Created on the first getInstance call. The static helpers that touch the canvas need it to
     * be non-null.
     */
    private static GameView instance = null;
    /**
     * Passed to Display.getDisplay by getInstance and showError, so it must be set before either
     * runs.
     */
    static Main midlet;

    /**
     * Pixel midpoint of the view, used to centre the pause text, the progress bar and the fade
     * caption.
     */
    static int centerX;
    static int centerY;
    /**
     * Screen-pixel origin of the view. paint moves it briefly while shaking, and toScreenX adds
     * it, so scene drawing follows the shake.
     */
    static int viewX;
    static int viewY;
    static int viewRight;
    static int viewBottom;
    static int viewWidth;
    static int viewHeight;
    /**
     * setLayout sets these one larger than the view, so (screen - view) >> 1 gives a view origin
     * of 0.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Camera rectangle in 1/256 pixel units. updateViewport sets it to the view shifted left by 8,
     * and resetView and moveCamera place and move it.
     */
    static int worldX;
    static int worldY;
    static int worldWidth;
    static int worldHeight;
    private static int worldRight;
    private static int worldBottom;
    /**
     * Middle of the world rectangle. runScene and resetView move the camera by the target sprite's
     * offset from this point.
     */
    private static int targetCenterX;
    private static int targetCenterY;
    /**
     * World edges shifted right by 8, meaning whole pixels. toScreenX and toScreenY subtract the
     * left and top edges, and paint clips the scene to right minus left by bottom minus top.
     */
    private static int tileLeft;
    private static int tileTop;
    private static int tileRight;
    private static int tileBottom;
    static Sprite target;
    /**
     * Gain for following the target, out of 255. At 42, an offset of 510 moves the camera
     * 510*42/255 = 84 in one frame.
     */
    private static int zoom;
    /**
     * Content extent of the scene widget given to resetView. moveCamera keeps the world rectangle
     * inside it.
     */
    private static int mapX;
    private static int mapY;
    private static int mapRight;
    private static int mapBottom;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Negative hides the progress bar. startProgress resets it to -1.
     */
    private static int progress;
    /**
     * Index into Settings.strings for the caption above the bar. A negative value draws no
     * caption.
     */
    private static short progressIcon;
    /**
     * Divisor for the fill percentage in paint. It must be non-zero while progress is 0 or more.
     */
    private static int progressTotal;
    /**
     * Counts serviceFrame calls since startProgress. Each call adds 100 to the numerator of the
     * fill percentage.
     */
    private static int progressTicks;
    private static Widget scene;
    /**
     * The key event thread writes these three masks while holding the canvas lock. latchKeys
     * copies them into the two snapshots that game code reads through getHeldKeys and
     * getPressedKeys.
     */
    private static int keysHeld;
    private static int keysReleased;
    private static int keysPressed;
    private static int heldKeysSnapshot;
    private static int pressedKeysSnapshot;
    /**
     * Set by renderFrame and cleared at the end of paint. The scene and its frame are drawn only
     * while it is true.
     */
    private static boolean painting;
    /**
     * Largest random offset in pixels applied to the scene while painting. runScene lowers it by
     * one each frame, and at -1 no shake is pending.
     */
    private static int shakeAmount;
    /**
     * Set when the canvas is hidden or pause() is called. While it is set, runScene skips updates
     * and paint shows the pause screen.
     */
    private static boolean paused;
    static boolean needsRedraw;
    /**
     * Fade state. fadeStep runs from 0 to 10 during runFade and from 10 down during a fade-out,
     * and it is -1 when idle. fadeIn chooses the band drawing and stops the scene from being
     * painted.
     */
    private static int fadeColor;
    private static int fadeStep;
    private static boolean fadeIn;
    private static short fadeIcon;
    /**
     * Orientation code 0 to 3. Layouts 1 and 3 swap the view's width and height, and keyPressed
     * rotates the direction masks per layout.
     */
    private static byte layout;

    private static Random random;
    private static Image offscreenImage;
    /**
     * The GameCanvas offscreen Graphics, fetched once by renderFrame. paint compares its argument
     * against it to tell its own frames from system repaints.
     */
    private static Graphics cachedGraphics;

    /**
     * The first call builds the canvas, resets the shared state, makes the canvas current and sets
     * layout 0. Every call, not only the first, reloads the saved language byte from data store 3
     * when that store exists.
     */
    static GameView getInstance()
    {
        GameView v;

        if (instance == null)
        {
            instance = new GameView();
            // screenWidth and viewWidth are still 0 here, so this zeroes the view and world.
            // setLayout recomputes them further down, once the canvas is on screen.
            updateViewport();
            target = null;
            zoom = 42;
            // Runs with worldWidth already 0 from updateViewport, so the map and world both start
            // empty at the origin.
            resetView(null);
            // A progress of -1 hides the bar. A total of 1 keeps the paint divisor non-zero.
            startProgress(-1, 0, 1, (short)-1, false);
            scene = null;
            painting = false;
            shakeAmount = -1;
            paused = false;
            needsRedraw = true;
            fadeColor = 0;
            fadeStep = -1;
            fadeIn = false;
            fadeIcon = -1;
            random = new Random();
            offscreenImage = null;
            cachedGraphics = null;
            layout = 0;

            Display d;
            d = Display.getDisplay( midlet );
            // Full-screen mode is set before the canvas is shown. The sleep and the yield loop
            // hold this thread until the display reports the canvas as current, so setLayout then
            // reads the shown canvas size.
            instance.setFullScreenMode( true );
            d.setCurrent( (Canvas)instance );
            try { Thread.sleep( 1000 ); }
            catch (InterruptedException e) {}
            while (d.getCurrent() != (Canvas)instance)
                Thread.yield();

            Settings.optionEnabled[ 4 ] = false;
            setLayout( (byte)0 );
            Settings.optionEnabled[ 2 ] = false;
            Settings.optionEnabled[ 1 ] = false;

            v = instance;
        }
        else
            v = instance;

        // The first byte of the stored record becomes the language. A missing store or a null read
        // leaves Match.savedLanguage unchanged.
        if (Settings.hasDataStore( 3 ))
        {
            byte[] tmp;
            tmp = Settings.loadData( 3 );
            if (tmp != null)
                Match.savedLanguage = tmp[ 0 ];
        }

        return v;
    }

    public GameView()
    {
        // Passing false to GameCanvas keeps keyPressed and keyReleased events coming, which this
        // class relies on for its key masks.
        super( false );
    }

    protected final void hideNotify()
    {
        // Stops sound and sets paused, so the next runScene frames draw the pause screen until the
        // 0x0400 action is pressed.
        SoundPlayer.halt();
        paused = true;
        super.hideNotify();
    }

    protected final void showNotify()
    {
        // Asks paint to refill the padding around the view on its next frame.
        needsRedraw = true;
        super.showNotify();
    }

    static Widget getScene()
    {
        return scene;
    }

    static void setScene( Widget b )
    {
        scene = b;
    }

    /**
     * A non-null widget defines the map as its content size at the origin and centres the world
     * rectangle on it while keeping the world size. For example, a map width of 1000 and a world
     * width of 400 give worldX = 500 - 200 = 300. It then jumps the camera straight to the target,
     * without the zoom easing. Null empties the map and moves the world to the origin.
     */
    static void resetView( Widget b )
    {
        if (b != null)
        {
            mapX = 0;
            mapY = 0;
            mapWidth = b.getContentWidth();
            mapHeight = b.getContentHeight();
            mapRight = mapX + mapWidth;
            mapBottom = mapY + mapHeight;
            setWorldBounds( mapX + (mapWidth >> 1) - (worldWidth >> 1), mapY + (mapHeight >> 1) - (worldHeight >> 1), worldWidth, worldHeight );

            if (target != null)
                moveCamera( target.getX() - targetCenterX, target.getY() - targetCenterY, true );
        }
        else
        {
            mapX = 0;
            mapY = 0;
            mapWidth = 0;
            mapHeight = 0;
            mapRight = 0;
            mapBottom = 0;
            setWorldBounds( 0, 0, worldWidth, worldHeight );
        }
    }

    static void pause()
    {
        SoundPlayer.halt();
        paused = true;
    }

    // Runs the given scene until it clears flag 1, then restores the previous scene
    static void runScene( Widget w, int frameMillis, int unused )
    {
        // Saved so that runScene calls can nest, with each call restoring the scene that was
        // running before it.
        Widget previous;

        // Clears all key state so keys from the previous scene do not reach the new one in its
        // first frame.
        keysHeld = 0;
        keysReleased = 0;
        keysPressed = 0;
        heldKeysSnapshot = 0;
        pressedKeysSnapshot = 0;
        previous = scene;
        scene = w;
        w.setFlag( 1, true );
        while (w.hasFlags( 1 ))
        {
            long tStart;
            tStart = System.currentTimeMillis();
            // One update per rendered frame.
            for (int i = 0; i < 1; i++)
            {
                latchKeys();
                if (paused)
                {
                    // While paused, only a fresh 0x0400 press resumes. The key state is cleared so
                    // the resuming press does not also reach the scene.
                    if ((pressedKeysSnapshot & 0x0400) != 0)
                    {
                        keysHeld = 0;
                        keysReleased = 0;
                        keysPressed = 0;
                        heldKeysSnapshot = 0;
                        pressedKeysSnapshot = 0;
                        paused = false;
                        SoundPlayer.resume();
                        Menu.updateMusic();
                    }
                }
                else
                {
                    SoundPlayer.fadeStep();
                    if (scene != null)
                    {
                        // During a fade-out the step counts down and the key snapshots are cleared
                        // before the update, so the scene sees no input until the fade ends. From
                        // 10 this takes 11 frames to reach -1.
                        if ((fadeStep >= 0) && !fadeIn)
                        {
                            fadeStep--;
                            heldKeysSnapshot = 0;
                            pressedKeysSnapshot = 0;
                        }
                        scene.update();
                    }
                    if (shakeAmount >= 0)
                        shakeAmount--;
                    if (target != null)
                    {
                        int dx;
                        int dy;
                        // An offset larger than one unit is scaled by zoom/255 for a smooth
                        // follow, while offsets of -1, 0 or 1 pass through unscaled so the camera
                        // can settle exactly. With zoom 42, dx = 300 moves 49 and dx = 1 moves 1.
                        if (((dx = target.getX() - targetCenterX) > 1) || (dx < -1))
                            dx = dx * zoom / 255;
                        if (((dy = target.getY() - targetCenterY) > 1) || (dy < -1))
                            dy = dy * zoom / 255;
                        moveCamera( dx, dy, true );
                    }
                }
            }
            // The frame budget minus the update time. If the update overran, the value is negative
            // and renderFrame does not sleep.
            renderFrame( true, frameMillis - (System.currentTimeMillis() - tStart) );
        }
        // Flag 2 is set after the scene leaves the loop, and then the previous scene comes back.
        w.setFlag( 2, true );
        scene = previous;
    }

    private static void setFontIndex( Graphics g, int index )
    {
        // The cached index is shared by every Graphics, so it is only correct while one Graphics
        // draws the text. paint resets it each frame.
        if (index != fontIndex)
        {
            fontIndex = index;
            g.setFont( fonts[ index ] );
        }
    }

    static int textWidth( String str, int style )
    {
        return fonts[ style ].stringWidth( str );
    }

    /**
     * Null entries are skipped, and an empty array gives 0.
     */
    static int maxTextWidth( String[] lines, int style )
    {
        int max;
        max = 0;
        for (int i = 0; i < lines.length; i++)
        {
            int width;
            if ((lines[ i ] != null) && ((width = fonts[ style ].stringWidth( lines[ i ] )) > max))
                max = width;
        }
        return max;
    }

    private static int lineHeight( int style )
    {
        return fonts[ style ].getHeight();
    }

    /**
     * Repaints only when the value changes and now is true. renderFrame(false, 0) leaves painting
     * off, so only the overlays are drawn over the existing buffer, with no sleep.
     */
    static void setProgress( int p, boolean now )
    {
        if (progress != p)
        {
            progress = p;
            if (now)
                renderFrame( false, 0 );
        }
    }

    static int getProgress()
    {
        return progress;
    }

    /**
     * Sets the caption and the divisor, restarts the tick count and hides the bar until
     * setProgress gives a value of 0 or more.
     */
    static void startProgress( int w, int x1, int x2, short x, boolean y )
    {
        progressIcon = x;
        progressTotal = x2;
        progressTicks = 0;
        setProgress( -1, y );
    }

    static void serviceFrame()
    {
        // Processes pending repaints, and each call adds one hundred percentage points' worth to
        // the bar fill through progressTicks.
        instance.serviceRepaints();
        progressTicks++;
    }

    static void setLayout( byte layout )
    {
        GameView.layout = layout;
        viewWidth = instance.getWidth();
        viewHeight = instance.getHeight();
        // The XOR sequence swaps width and height in place for the rotated layouts. For example,
        // 240x320 becomes 320x240.
        if (( GameView.layout == 1) || ( GameView.layout == 3))
        {
            viewWidth ^= viewHeight;
            viewHeight ^= viewWidth;
            viewWidth ^= viewHeight;
        }
        screenWidth = viewWidth + 1;
        screenHeight = viewHeight + 1;
        updateViewport();
    }

    private static void updateViewport()
    {
        // Subtraction binds tighter than the shift, so this is (screen - view) / 2. With screen =
        // view + 1 the result is 0, and a 240-wide view gets centerX = 120.
        viewX = screenWidth - viewWidth >> 1;
        viewY = screenHeight - viewHeight >> 1;
        viewRight = viewX + viewWidth;
        viewBottom = viewY + viewHeight;
        centerX = viewX + viewRight >> 1;
        centerY = viewY + viewBottom >> 1;
        needsRedraw = true;
        // The world starts as the view in 1/256 pixel units, so one world unit shifted right by 8
        // maps onto one screen pixel of the view. A 240-pixel width becomes 61440.
        setWorldBounds( viewX << 8, viewY << 8, viewWidth << 8, viewHeight << 8 );
        // A size change clears pending input so key masks latched under the old layout are
        // dropped.
        keysHeld = 0;
        keysReleased = 0;
        keysPressed = 0;
        heldKeysSnapshot = 0;
        pressedKeysSnapshot = 0;
    }

    protected final synchronized void keyReleased( int keyCode )
    {
        // Synchronized on the canvas, the same lock latchKeys takes. The release only marks bits
        // in keysReleased. The held bit is removed at the next latch, so a press and release
        // inside one frame still counts as held for that frame.
        int actionMask;

        actionMask = 0;

        if (keyCode == -6)
            actionMask = 0x0200;
        else if (keyCode == -7)
            actionMask = 0x0400;
        if (actionMask != 0)
            keysReleased |= actionMask;
        else
        {
            // Digit keys map straight to masks. 2, 4, 6 and 8 give the same direction bits that
            // directionFromFlags reads, and 1, 3, 7 and 9 give the diagonal-only bits.
            switch (keyCode)
            {
                case '1':
                    actionMask = 0x0800;
                    break;

                case '2':
                    actionMask = 0x0002;
                    break;

                case '3':
                    actionMask = 0x2000;
                    break;

                case '4':
                    actionMask = 0x0004;
                    break;

                case '5':
                    actionMask = 0x0200;
                    break;

                case '6':
                    actionMask = 0x0020;
                    break;

                case '7':
                    actionMask = 0x1000;
                    break;

                case '8':
                    actionMask = 0x0040;
                    break;

                case '9':
                    actionMask = 0x4000;
                    break;
            }

            // Codes that are neither digits nor the two special negatives fall back to the
            // platform game action. getGameAction can throw for an unknown code, and the catch
            // then leaves the mask at 0.
            if (actionMask == 0)
                try
                {
                    switch (getGameAction( keyCode ))
                    {
                        case UP:
                            actionMask = 0x0002;
                            break;

                        case LEFT:
                            actionMask = 0x0004;
                            break;

                        case RIGHT:
                            actionMask = 0x0020;
                            break;

                        case DOWN:
                            actionMask = 0x0040;
                            break;

                        case FIRE:
                            actionMask = 0x0200;
                            break;
                    }
                }
                catch (Throwable t) {}

            if (actionMask != 0)
                keysReleased |= actionMask;

            keysReleased |= actionMask;
        }
    }

    protected final synchronized void keyPressed( int keyCode )
    {
        // Synchronized like keyReleased. A press sets the held and pressed bits and cancels a
        // release that has not yet been latched, so pressing again within the same frame keeps the
        // key held.
        int actionMask;

        actionMask = 0;

        if (keyCode == -6)
            actionMask = 0x0200;
        else if (keyCode == -7)
            actionMask = 0x0400;
        if (actionMask != 0)
        {
            keysHeld |= actionMask;
            keysReleased &= ~actionMask;
            keysPressed |= actionMask;
        }
        else
        {
            switch (keyCode)
            {
                case '1':
                    actionMask = 0x0800;
                    break;

                case '2':
                    actionMask = 0x0002;
                    break;

                case '3':
                    actionMask = 0x2000;
                    break;

                case '4':
                    actionMask = 0x0004;
                    break;

                case '5':
                    actionMask = 0x0200;
                    break;

                case '6':
                    actionMask = 0x0020;
                    break;

                case '7':
                    actionMask = 0x1000;
                    break;

                case '8':
                    actionMask = 0x0040;
                    break;

                case '9':
                    actionMask = 0x4000;
                    break;
            }

            if (actionMask == 0)
                try
                {
                    switch (getGameAction( keyCode ))
                    {
                        case UP:
                            actionMask = 0x0002;
                            break;

                        case LEFT:
                            actionMask = 0x0004;
                            break;

                        case RIGHT:
                            actionMask = 0x0020;
                            break;

                        case DOWN:
                            actionMask = 0x0040;
                            break;

                        case FIRE:
                            actionMask = 0x0200;
                            break;
                    }
                }
                catch (Throwable t) {}

            // Runs only when neither the digit table nor the game action matched. Each layout
            // rotates the direction masks: code -3 gives 0x0004 in layout 0, 0x0040 in layout 1,
            // 0x0020 in layout 2 and 0x0002 in layout 3.
            if (actionMask == 0)
            {
                if (layout == 0)
                {
                    if ((keyCode == Canvas.KEY_NUM4) || (keyCode == -3))
                        actionMask = 0x0004;
                    else if ((keyCode == Canvas.KEY_NUM6) || (keyCode == -4))
                        actionMask = 0x0020;
                    else if ((keyCode == Canvas.KEY_NUM2) || (keyCode == -1))
                        actionMask = 0x0002;
                    else if ((keyCode == Canvas.KEY_NUM8) || (keyCode == -2))
                        actionMask = 0x0040;
                    else if (keyCode == '1')
                        actionMask = 0x0800;
                    else if (keyCode == '3')
                        actionMask = 0x2000;
                    else if (keyCode == '7')
                        actionMask = 0x1000;
                    else if (keyCode == '9')
                        actionMask = 0x4000;
                    else if ((keyCode == Canvas.KEY_NUM5) || (keyCode == -5) || (keyCode == 0))
                        actionMask = 0x0200;
                    else
                    {
                        if (keyCode == -6)
                            actionMask = 0x0200;
                        else if (keyCode == 0)
                            actionMask = 0x0200;
                        else if (keyCode == -7)
                            actionMask = 0x0400;
                        else if (keyCode == 0)
                            actionMask = 0x0400;
                    }
                }
                else if (layout == 1)
                {
                    if ((keyCode == Canvas.KEY_NUM4) || (keyCode == -3))
                        actionMask = 0x0040;
                    else if ((keyCode == Canvas.KEY_NUM6) || (keyCode == -4))
                        actionMask = 0x0002;
                    else if ((keyCode == Canvas.KEY_NUM2) || (keyCode == -1))
                        actionMask = 0x0004;
                    else if ((keyCode == Canvas.KEY_NUM8) || (keyCode == -2))
                        actionMask = 0x0020;
                    else if (keyCode == '1')
                        actionMask = 0x1000;
                    else if (keyCode == '3')
                        actionMask = 0x0800;
                    else if (keyCode == '7')
                        actionMask = 0x4000;
                    else if (keyCode == '9')
                        actionMask = 0x2000;
                    else if ((keyCode == Canvas.KEY_NUM5) || (keyCode == -5) || (keyCode == 0) || (keyCode == -14))
                        actionMask = 0x0200;
                    else if ((keyCode == -6) || (keyCode == 0))
                        actionMask = 0x0400;
                    else if (keyCode == -13)
                        actionMask = 0x0200;
                }
                else if (layout == 2)
                {
                    if ((keyCode == Canvas.KEY_NUM4) || (keyCode == -3))
                        actionMask = 0x0020;
                    else if ((keyCode == Canvas.KEY_NUM6) || (keyCode == -4))
                        actionMask = 0x0004;
                    else if ((keyCode == Canvas.KEY_NUM2) || (keyCode == -1))
                        actionMask = 0x0040;
                    else if ((keyCode == Canvas.KEY_NUM8) || (keyCode == -2))
                        actionMask = 0x0002;
                    else if (keyCode == '1')
                        actionMask = 0x4000;
                    else if (keyCode == '3')
                        actionMask = 0x1000;
                    else if (keyCode == '7')
                        actionMask = 0x2000;
                    else if (keyCode == '9')
                        actionMask = 0x0800;
                    else if ((keyCode == Canvas.KEY_NUM5) || (keyCode == -5) || (keyCode == 0))
                        actionMask = 0x0200;
                    else if (keyCode == -14)
                        actionMask = 0x0200;
                    else if (keyCode == -13)
                        actionMask = 0x0400;
                }
                else if (layout == 3)
                {
                    if ((keyCode == Canvas.KEY_NUM4) || (keyCode == -3))
                        actionMask = 0x0002;
                    else if ((keyCode == Canvas.KEY_NUM6) || (keyCode == -4))
                        actionMask = 0x0040;
                    else if ((keyCode == Canvas.KEY_NUM2) || (keyCode == -1))
                        actionMask = 0x0020;
                    else if ((keyCode == Canvas.KEY_NUM8) || (keyCode == -2))
                        actionMask = 0x0004;
                    else if (keyCode == '1')
                        actionMask = 0x2000;
                    else if (keyCode == '3')
                        actionMask = 0x4000;
                    else if (keyCode == '7')
                        actionMask = 0x0800;
                    else if (keyCode == '9')
                        actionMask = 0x1000;
                    else if ((keyCode == Canvas.KEY_NUM5) || (keyCode == -5) || (keyCode == 0) || (keyCode == -13))
                        actionMask = 0x0200;
                    else if ((keyCode == -7) || (keyCode == 0))
                        actionMask = 0x0200;
                    else if (keyCode == -14)
                        actionMask = 0x0400;
                }
            }

            // A mask of 0 changes nothing, so unmapped keys are ignored.
            keysHeld |= actionMask;
            keysReleased &= ~actionMask;
            keysPressed |= actionMask;
        }
    }

    static int getHeldKeys()
    {
        // Stays fixed for the whole frame between latchKeys calls, so every check in one update
        // sees the same keys.
        return heldKeysSnapshot;
    }

    static int getPressedKeys()
    {
        return pressedKeysSnapshot;
    }

    /**
     * Takes the snapshots before applying releases, so a key tapped and released between two
     * frames still shows once as held and once as pressed. Pressed bits are cleared each latch, so
     * a press is reported for one frame only.
     */
    private static void latchKeys()
    {
        synchronized (instance)
        {
            heldKeysSnapshot = keysHeld;
            pressedKeysSnapshot = keysPressed;
            keysHeld &= ~keysReleased;
            keysReleased = 0;
            keysPressed = 0;
        }
    }

    /**
     * The arithmetic shift rounds toward negative infinity, so -1 gives -1 and not 0.
     */
    static final int pixelToTile( int p )
    {
        return p >> 8;
    }

    static final int tileToPixel( int tile )
    {
        return tile << 8;
    }

    /**
     * Converts a world position to a screen pixel relative to the camera's left edge. With worldX
     * = 80*256, tileLeft = 30 and viewX = 0, the result is 50.
     */
    static int toScreenX( int worldX )
    {
        return (worldX >> 8) - tileLeft + viewX;
    }

    static int toScreenY( int worldY )
    {
        return (worldY >> 8) - tileTop + viewY;
    }

    private static void renderFrame( boolean latch, long t )
    {
        // latch true draws the scene. false, as used by setProgress, draws only the pause,
        // progress and fade layers over the existing buffer.
        painting = latch;
        if (cachedGraphics == null)
            cachedGraphics = instance.getGraphics();
        long tStart;
        tStart = System.currentTimeMillis();
        // paint runs on the calling thread against the offscreen Graphics and flushes it itself,
        // so the frame is on screen when this returns.
        instance.paint( cachedGraphics );
        long tElapsed;
        // Sleeps for whatever remains of the budget after painting. A 40 ms budget with a 15 ms
        // paint sleeps 25 ms.
        if ((tElapsed = System.currentTimeMillis() - tStart) < t)
            t -= tElapsed;
        else
            t = 0;
        if (t > 0)
        {
            try { Thread.sleep( t ); }
            catch (InterruptedException e) {}
        }
        // paint clears painting at its end, including after a caught exception.
        while (painting)
            Thread.yield();
    }

    static void fillScreen( Graphics g, int color )
    {
        g.setColor( color );
        // Fills the current clip, not the whole screen, so callers limit the area with setClip.
        g.fillRect( g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
    }

    /**
     * Left empty, so dimensions change only through setLayout.
     */
    protected final void sizeChanged( int w, int h )
    {
    }

    public final void paint( Graphics g )
    {
        // the host's own repaint (flushGraphics) shows the frame drawn offscreen
        if (g != cachedGraphics)
        {
            // Lets GameCanvas copy its offscreen buffer for system repaints.
            super.paint( g );
            return;
        }
        try
        {
            int padX;
            int padY;
            Graphics clip;

            // The border around the view is filled only when a redraw was requested and some
            // padding exists.
            padX = (screenWidth - viewWidth) >> 1;
            padY = (screenHeight - viewHeight) >> 1;

            if (needsRedraw && ((padX > 0) || (padY > 0)))
            {
                g.setColor( (scene != null) ? scene.getTextColor() : 0 );
                g.setClip( 0, 0, screenWidth, screenHeight );
                g.fillRect( 0, 0, screenWidth, screenHeight );
                needsRedraw = false;
            }

            // All later drawing is clipped to the view.
            g.setClip( viewX, viewY, viewWidth, viewHeight );
            // While runScene's fade is running, the scene and overlays are skipped and only the
            // growing fade bands are drawn over the frozen buffer.
            if (!fadeIn)
            {
                // Forces the first text call of the frame to apply its font.
                fontIndex = -1;
                if (paused)
                {
                    g.setColor( 0xFFFFFF );
                    g.fillRect( viewX, viewY, viewWidth, viewHeight );
                    g.setColor( 0 );
                    clip = g;
                    drawText( clip, 2, Settings.strings[ 9 ], centerX, centerY, Graphics.HCENTER | Graphics.BASELINE, 0x808080 );
                    // Draws frame 2 of Menu.textSprites in the bottom-right corner, offset by that
                    // cell's width and height.
                    Menu.textSprites.drawFrame( g, viewRight - Menu.textSprites.cellBox[ 2 ], viewBottom - Menu.textSprites.cellBox[ 3 ], 2, false );
                }
                else
                {
                    if (painting)
                    {
                        if (scene != null)
                        {
                            int vx;
                            int vy;

                            vx = viewX;
                            vy = viewY;

                            if ((scene != null) && painting)
                            {
                                int clipLeft;
                                int clipTop;
                                int clipWidth;
                                int clipHeight;

                                clip = g;
                                clipLeft = clip.getClipX();
                                clipTop = clip.getClipY();
                                clipWidth = clip.getClipWidth();
                                clipHeight = clip.getClipHeight();
                                // Narrows the clip to the camera's pixel size so the scene frame
                                // stays inside the world rectangle.
                                clip.clipRect( vx, vy, tileRight - tileLeft, tileBottom - tileTop );

                                // Shifts viewX and viewY for this one paintFrame call. Scene code
                                // that uses toScreenX or toScreenY picks up the offset, and the
                                // saved values are restored right after.
                                if (shakeAmount > 0)
                                {
                                    int tmpX;
                                    int tmpY;

                                    tmpX = viewX;
                                    tmpY = viewY;

                                    viewX += randomInt( -shakeAmount, shakeAmount );
                                    viewY += randomInt( -shakeAmount, shakeAmount );
                                    scene.paintFrame( clip );
                                    viewX = tmpX;
                                    viewY = tmpY;
                                }
                                else
                                    scene.paintFrame( clip );

                                // Restores the view clip so scene.paint and the overlays can draw
                                // across the whole view.
                                clip.setClip( clipLeft, clipTop, clipWidth, clipHeight );
                            }

                            scene.paint( g );
                            g.setColor( scene.getBackColor() );
                        }
                        else
                        {
                            g.setColor( 0 );
                            g.fillRect( viewX, viewY, viewWidth, viewHeight );
                        }
                    }

                    if (progress >= 0)
                    {
                        int width;
                        int x;
                        int y;
                        int border;
                        int fillW;
                        int fillTrackColor;
                        int fillColor;

                        // The bar is two thirds of the view wide and 8 pixels tall, centred. With
                        // total 4, 2 ticks and progress 100, the fill is 300/4 = 75%. A 160-pixel
                        // bar has a 158-pixel inner width, which gives 118 pixels, and after the
                        // inset the drawn fill is 116 pixels wide and 4 pixels tall.
                        width = (viewWidth << 1) / 3;
                        x = centerX - (width >> 1);
                        y = centerY;
                        fillW = (100 * progressTicks + progress) / progressTotal;

                        border = 1;
                        fillTrackColor = 0xFFFFFF;
                        fillColor = 0xFFFFFF;

                        drawFrame( g, x, y, width, 8, border, 0, fillTrackColor );
                        x += border;
                        y += border;
                        width -= (border << 1);
                        // The percentage is clamped to 0 to 100 before it is scaled to pixels.
                        if (fillW > 100)
                            fillW = 100;
                        else if (fillW < 0)
                            fillW = 0;
                        fillW = width * fillW / 100;
                        x += border;
                        y += border;
                        fillW -= (border << 1);
                        if (fillW > 0)
                            drawFrame( g, x, y, fillW, 4, border, fillColor, fillColor );
                        if (progressIcon >= 0)
                        {
                            g.setColor( 0xFFFFFF );
                            drawTextWithFont( g,
                                0,
                                Settings.strings[ progressIcon ],
                                centerX,
                                centerY - 4,
                                Graphics.BOTTOM | Graphics.HCENTER );
                        }
                    }
                }
            }

            // Step 10 covers the view solidly and adds an optional caption. Lower steps draw a
            // band in every 40-pixel strip that is fadeStep*4 tall. Fade-in bands start at the top
            // of each strip. Fade-out bands hug the bottom of the strip, so step 3 draws 12 pixels
            // starting 28 down.
            if (fadeStep > 0)
            {
                clip = g;
                g.setColor( fadeColor );

                if (fadeStep == 10)
                {
                    clip.fillRect( viewX, viewY, viewWidth, viewHeight );

                    if (fadeIcon >= 0)
                    {
                        clip.setColor( 0xFFFFFF );
                        drawTextWithFont( clip,
                            0,
                            Settings.strings[ fadeIcon ],
                            centerX,
                            centerY,
                            Graphics.HCENTER | Graphics.BASELINE );
                    }
                }
                else
                {
                    for (int y = viewY; y < viewBottom; y += 40)
                        if (fadeIn)
                            clip.fillRect( viewX, y, viewWidth, fadeStep << 2 );
                        else
                            clip.fillRect( viewX, y + ((10 - fadeStep) << 2), viewWidth, fadeStep << 2 );
                }
            }

            // Copies the offscreen buffer to the display.
            flushGraphics();
        }
        catch (Exception t)
        {
            // A failure inside a frame is shown as an alert, which blocks this thread for ten
            // seconds. painting is still cleared after it.
            t.printStackTrace();
            showError( t.toString() );
        }

        painting = false;
    }

    /**
     * A shadowColor of -1 skips the shadow. Otherwise the text is drawn one pixel down and to the
     * right in that color first, then the original color is restored for the main string.
     */
    static void drawText( Graphics g, int style, String str, int x, int y, int anchor, int shadowColor )
    {
        setFontIndex( g, style );
        if (shadowColor != -1)
        {
            int tmp;
            tmp = g.getColor();
            g.setColor( shadowColor );
            g.drawString( str, x + 1, y + 1, anchor );
            g.setColor( tmp );
        }
        g.drawString( str, x, y, anchor );
    }

    /**
     * Returns the y coordinate below the last line, so callers can stack further text beneath it.
     */
    static int drawLines( Graphics g, int style, String[] lines, int x, int y, int anchor, int shadowColor )
    {
        setFontIndex( g, style );
        if (shadowColor != -1)
        {
            int tmp;
            tmp = g.getColor();
            g.setColor( shadowColor );
            drawLinesAt( g, lines, x + 1, y + 1, anchor );
            g.setColor( tmp );
        }
        return drawLinesAt( g, lines, x, y, anchor );
    }

    /**
     * Lines entirely above or below the view are not drawn, but y still advances. Three 12-pixel
     * lines starting at y = 10 return 46.
     */
    private static int drawLinesAt( Graphics g, String[] lines, int x, int y, int anchor )
    {
        for (int i = 0; i < lines.length; i++,
            y += lineHeights[ fontIndex ])
            if ((y < viewBottom) && ((y + lineHeights[ fontIndex ]) > viewY))
                g.drawString( lines[ i ], x, y, anchor );
        return y;
    }

    private static void drawTextWithFont( Graphics g, int style, String str, int x, int y, int anchor )
    {
        // Selects font 0 and draws in the current color with no shadow.
        setFontIndex( g, 0 );
        g.drawString( str, x, y, anchor );
    }

    /**
     * Draws the fill inset by the border width, then four edge strips that leave the corners open.
     * When the box is larger than twice the border plus 2, it adds corner squares one pixel in,
     * which rounds the corners. A negative color skips that layer.
     */
    static void drawFrame( Graphics g, int x, int y, int width, int height, int borderWidth, int fillColor, int borderColor )
    {
        int doubleBorder;

        doubleBorder = borderWidth << 1;

        if (fillColor >= 0)
        {
            g.setColor( fillColor );
            g.fillRect( x + borderWidth, y + borderWidth, width - doubleBorder, height - doubleBorder );
        }
        if (borderColor >= 0)
        {
            g.setColor( borderColor );

            g.fillRect( x + borderWidth, y, width - doubleBorder, borderWidth );

            g.fillRect( x, y + borderWidth, borderWidth, height - doubleBorder );

            g.fillRect( x + borderWidth, y + height - borderWidth, width - doubleBorder, borderWidth );

            g.fillRect( x + width - borderWidth, y + borderWidth, borderWidth, height - doubleBorder );

            if ((width > (doubleBorder + 2)) && (height > (doubleBorder + 2)))
            {
                g.fillRect( x + 1, y + 1, borderWidth, borderWidth );

                g.fillRect( x + width - borderWidth - 1, y + 1, borderWidth, borderWidth );

                g.fillRect( x + 1, y + height - borderWidth - 1, borderWidth, borderWidth );

                g.fillRect( x + width - borderWidth - 1,
                    y + height - borderWidth - 1,
                    borderWidth,
                    borderWidth );
            }
        }
    }

    /**
     * Returns i - 1 for the first i whose prefix from start to i is wider than width, or the
     * string length if everything fits. If even the first character is too wide the result is
     * start, which wrapText then bumps by one.
     */
    private static int wrapEndIndex( String str, int start, int width, Font f )
    {
        for (int i = start + 1; i < str.length(); i++)
            if (f.substringWidth( str, start, i - start ) > width)
                return i - 1;

        return str.length();
    }

    /**
     * Treats any character at or below space as a break. At each break it returns the position
     * after the last fitting break once the text before it is too wide, or returns the position
     * just past a newline. A result equal to start means the first word does not fit.
     */
    private static int wordWrapIndex( String str, int start, int width, Font f )
    {
        char c;
        int lastSpace;
        lastSpace = start;

        for (int i = start; i < str.length(); i++)
            if ((c = str.charAt( i )) <= ' ')
                if (f.substringWidth( str, start, i - start ) > width)
                    return lastSpace;
                else if (c == '\n')
                    return i + 1;
                else
                    lastSpace = i + 1;

        if (f.substringWidth( str, start, str.length() - start ) > width)
            return lastSpace;
        else
            return str.length();
    }

    /**
     * Breaks text at whitespace where possible. A word too long for a line is cut by wrapEndIndex,
     * with at least one character per line. A break character is dropped from the end of its line,
     * and empty lines, such as those from consecutive newlines, are skipped. "ab cd" at a width
     * fitting only "ab" yields "ab" and "cd".
     */
    static String[] wrapText( String text, int styleIndex, int maxWidth )
    {
        Vector lines;
        lines = new Vector();
        for (int pos = 0,
            end; pos < text.length(); pos = end)
            if ((end = wordWrapIndex( text, pos, maxWidth, fonts[ styleIndex ] )) == pos)
            {
                if ((end = wrapEndIndex( text, pos, maxWidth, fonts[ styleIndex ] )) == pos)
                    end++;
                lines.addElement( text.substring( pos, end ) );
            }
            else if (end < text.length())
            {
                if (end - 1 > pos)
                    lines.addElement( text.substring( pos, end - 1 ) );
            }
            else
                lines.addElement( text.substring( pos, end ) );
        String[] result;
        result = new String[ lines.size() ];
        lines.copyInto( result );
        return result;
    }

    static void showError( String msg )
    {
        Alert a;
        // A FOREVER timeout keeps the alert up until the user dismisses it. The calling thread
        // then sleeps for ten seconds.
        a = new Alert( null, msg, null, AlertType.ERROR);
        a.setTimeout( Alert.FOREVER );
        Display d;
        d = Display.getDisplay( midlet );
        d.setCurrent( a );

        try { Thread.sleep( 10000 ); }
        catch (InterruptedException e) {}
    }

    static boolean rectOverlaps( int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh )
    {
        // Despite the parameter names, the third and fourth values of each group are the right and
        // bottom edges, as overlapsRectAt passes them. The comparisons are inclusive, so touching
        // edges count as overlap.
        if ((ax <= bw) && (aw >= bx) && (ay <= bh) && (ah >= by))
            return true;
        else
            return false;
    }

    static int findRect( int x, int y, int w, int h, int[][] rects, int skipIndex )
    {
        // Returns the first row whose left, top, right and bottom edges overlap the given edges,
        // or -1 if none do.
        for (int i = 0; i < rects.length; i++)
            if (rectOverlaps( x, y, w, h, rects[ i ][ 0 ], rects[ i ][ 1 ], rects[ i ][ 2 ], rects[ i ][ 3 ] ))
                return i;
        return -1;
    }

    static boolean intersectLine( int x1, int y1, int x2, int y2, int targetX, int minY, int maxY, int[] out )
    {
        if (x1 == x2)
            return false;
        else
        {
            long slope;
            int result;
            // Computes the slope in 16.16 fixed point in a long and evaluates the line at targetX.
            // The segment (0,0) to (10,20) at targetX 5 gives a slope of 2<<16 and y = 10.
            result = (int)((slope = ((long)(y2 - y1) << 16) / (x2 - x1)) * (targetX - x1) >> 16) + y1;
            // Accepts y between minY and maxY inclusive, in either order of the two limits.
            if (((result < minY) && (result < maxY)) || ((result > minY) && (result > maxY)))
                return false;
            else
            {
                out[ 0 ] = targetX;
                out[ 1 ] = result;
                return true;
            }
        }
    }

    static boolean intersectLineClipped( int x1, int y1, int x2, int y2, int targetX, int minY, int maxY, int[] out )
    {
        // Also requires targetX to lie within the segment's x span, at either end inclusive.
        if (((targetX < x1) && (targetX < x2)) || ((targetX > x1) && (targetX > x2)))
            return false;
        else
            return intersectLine( x1, y1, x2, y2, targetX, minY, maxY, out );
    }

    private static boolean intersectPath( int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int x5, int y5, int x6, int[] out )
    {
        // Both tests must succeed. The first y is kept in out[2] before the second test overwrites
        // out[0] and out[1].
        if (intersectLineClipped( x1, x2, y2, y3, x4, x5, x6, out ))
        {
            out[ 2 ] = out[ 1 ];
            if (intersectLineClipped( x1, y1, y2, x3, x4, y4, y5, out ))
                return true;
            else
                return false;
        }
        else
            return false;
    }

    static boolean intersectPolygon( int x1, int y1, int x2, int y2, int x3, int y3, int x4, int[] bbox, int[] out )
    {
        // Orders bbox[2] and bbox[5] by swapping them in the caller's array, which the caller will
        // see afterwards.
        if (bbox[ 2 ] < bbox[ 5 ])
        {
            int tmp;
            tmp = bbox[ 2 ];
            bbox[ 2 ] = bbox[ 5 ];
            bbox[ 5 ] = tmp;
        }

        // The branch depends on whether bbox[0] equals bbox[3] or bbox[1] equals bbox[4].
        // Otherwise bbox[2] must equal bbox[5], or IllegalArgumentException is thrown. The two
        // later branches swap out entries before returning true.
        if (bbox[ 0 ] == bbox[ 3 ])
            return intersectPath( x1, y1, x2, y2, x3, y3, bbox[ 0 ], bbox[ 1 ], bbox[ 2 ] - x4, bbox[ 4 ], bbox[ 5 ], out );
        else if (bbox[ 1 ] == bbox[ 4 ])
        {
            if (intersectPath( y1, x1, x2, x3, y2, y3, bbox[ 1 ], bbox[ 0 ], bbox[ 2 ] - x4, bbox[ 3 ], bbox[ 5 ], out ))
            {
                int tmp;
                tmp = out[ 0 ];
                out[ 0 ] = out[ 1 ];
                out[ 1 ] = tmp;
                return true;
            }
        }
        else
        {
            if (bbox[ 2 ] != bbox[ 5 ])
                throw new IllegalArgumentException();
            if (intersectPath( x2, y1, x1, y3, x3, y2, bbox[ 2 ], bbox[ 1 ], bbox[ 0 ], bbox[ 4 ], bbox[ 3 ], out ))
            {
                int tmp;
                tmp = out[ 0 ];
                out[ 0 ] = out[ 2 ];
                out[ 2 ] = tmp;
                return true;
            }
        }

        return false;
    }

    static boolean overlapsRectAt( int x, int y, short[] box )
    {
        // box holds an x and y offset plus a width and height. They are turned into edges and
        // tested against the view in screen pixels.
        return rectOverlaps( x + box[ 0 ], y + box[ 1 ], x + box[ 0 ] + box[ 2 ], y + box[ 1 ] + box[ 3 ], viewX, viewY, viewRight, viewBottom );
    }

    static boolean overlapsView( int x, int y, int w, int h )
    {
        return rectOverlaps( viewX, viewY, viewRight, viewBottom, x, y, w, h );
    }

    static boolean overlapsWorld( int x, int y, int w, int h )
    {
        // Tests edge coordinates against the world rectangle in 1/256 pixel units.
        return rectOverlaps( worldX, worldY, worldRight, worldBottom, x, y, w, h );
    }

    private static void setWorldBounds( int x, int y, int w, int h )
    {
        // Every derived field is recomputed together, so the right edge, bottom edge, centre and
        // pixel edges always match the new rectangle. x = 0 and w = 61440 give a centre of 30720
        // and pixel edges 0 and 240.
        worldX = x;
        worldY = y;
        worldWidth = w;
        worldHeight = h;
        worldRight = x + w;
        worldBottom = y + h;
        targetCenterX = x + (w / 2);
        targetCenterY = y + (h / 2);
        tileLeft = pixelToTile( worldX );
        tileTop = pixelToTile( worldY );
        tileRight = pixelToTile( worldRight );
        tileBottom = pixelToTile( worldBottom );
    }

    static void moveCamera( int dx, int dy, boolean skipBounds )
    {
        // When the map is narrower than the world, horizontal moves are cancelled. Otherwise a
        // move is clamped so the world stays within the map: with mapX = 0 and worldX = 100, dx =
        // -300 becomes -100. The vertical axis follows the same rule.
        if (mapWidth < worldWidth)
            dx = 0;
        else if (dx < (mapX - worldX))
            dx = mapX - worldX;
        else if (dx > (mapRight - worldRight))
            dx = mapRight - worldRight;
        if (mapHeight < worldHeight)
            dy = 0;
        else if (dy < (mapY - worldY))
            dy = mapY - worldY;
        else if (dy > (mapBottom - worldBottom))
            dy = mapBottom - worldBottom;

        // Only the shifted axis has its edges, centre and pixel bounds updated.
        if (dx != 0)
        {
            worldX += dx;
            worldRight += dx;
            targetCenterX += dx;
            tileLeft = pixelToTile( worldX );
            tileRight = pixelToTile( worldRight );
        }
        if (dy != 0)
        {
            worldY += dy;
            worldBottom += dy;
            targetCenterY += dy;
            tileTop = pixelToTile( worldY );
            tileBottom = pixelToTile( worldBottom );
        }
    }

    static void setShake( int amount )
    {
        // Keeps the stronger of the current and new shake, and runScene lowers it by one per
        // frame.
        if (amount > shakeAmount)
            shakeAmount = amount;
    }

    static int randomInt( int lo, int hi )
    {
        int val;
        // Returns a value from lo to hi inclusive. For lo = -3 and hi = 3 the modulus is 7, giving
        // 0 to 6, shifted to -3 to 3.
        val = Math.abs( random.nextInt() );
        hi++;
        val = (val % (hi - lo)) + lo;
        return val;
    }

    private static long sqrtFixed( long val )
    {
        int i;
        long root;

        // Takes at most eight Newton steps toward the square root of val*65536, which is 256 times
        // the root of val. It starts from val/2, and a zero estimate stops the loop and returns 0.
        root = val >> 1;

        for (i = 0; (i < 8) && (root != 0);
            i++, root = (root + ((val << 16) / root)) >> 1)
            ;

        return root;
    }

    static long length3( long x, long y, long z )
    {
        // Shifting right by 8 removes the 256 factor from sqrtFixed, so the length is in the same
        // units as the components.
        return sqrtFixed( (x * x) + (y * y) + (z * z) ) >> 8;
    }

    static long length2( long x, long y )
    {
        return sqrtFixed( (x * x) + (y * y) ) >> 8;
    }

    static void scaleVector3ToLength( int[] vec, int length )
    {
        scaleVector3( vec, (int)length3( vec[ 0 ], vec[ 1 ], vec[ 2 ] ), length );
    }

    static void scaleVector2ToLength( int[] vec, int length )
    {
        // Reuses the three-component length with z set to 0.
        scaleVector2( vec, (int)length3( vec[ 0 ], vec[ 1 ], 0 ), length );
    }

    static void scaleVector3( int[] vec, int fromLen, int toLen )
    {
        // The products are widened to long before dividing so large components do not overflow
        // int. A fromLen of 0 turns the vector into zero.
        if (fromLen != 0)
        {
            vec[ 0 ] = (int)(((long)vec[ 0 ] * toLen) / fromLen);
            vec[ 1 ] = (int)(((long)vec[ 1 ] * toLen) / fromLen);
            vec[ 2 ] = (int)(((long)vec[ 2 ] * toLen) / fromLen);
        }
        else
        {
            vec[ 0 ] = 0;
            vec[ 1 ] = 0;
            vec[ 2 ] = 0;
        }
    }

    static void scaleVector2( int[] vec, int fromLen, int toLen )
    {
        if (fromLen != 0)
        {
            vec[ 0 ] = (int)(((long)vec[ 0 ] * toLen) / fromLen);
            vec[ 1 ] = (int)(((long)vec[ 1 ] * toLen) / fromLen);
        }
        else
        {
            vec[ 0 ] = 0;
            vec[ 1 ] = 0;
        }
    }

    static void shrinkVector3( int[] vec, int factor )
    {
        // factor is in 1/256 units, so 128 halves each component and 256 leaves it unchanged.
        vec[ 0 ] = (int)(((long)vec[ 0 ] * factor) >> 8);
        vec[ 1 ] = (int)(((long)vec[ 1 ] * factor) >> 8);
        vec[ 2 ] = (int)(((long)vec[ 2 ] * factor) >> 8);
    }

    /**
     * Signed distance of p from the line through a and b, in the input's units: the cross product
     * divided by the length of b - a. a and b must differ, or the length is zero.
     */
    static int crossProduct2( int px, int py, int ax, int ay, int bx, int by )
    {
        long nx;
        long ny;
        long len;
        nx = by - ay;
        ny = bx - ax;
        len = sqrtFixed( (nx * nx) + (ny * ny) ) >> 8;
        return (int)((nx * (px - ax) - ny * (py - ay)) / len);
    }

    /**
     * Compares the squared distance from p to the line through a and b with radius squared, so no
     * square root is needed. Points beyond the segment's ends still count. a and b must differ.
     */
    static boolean pointNearLine( int px, int py, int ax, int ay, int bx, int by, long radius )
    {
        long nx, ny, p, lenSq;
        nx = by - ay;
        ny = bx - ax;
        p = nx * (px - ax) - ny * (py - ay);
        lenSq = nx * nx + ny * ny;
        if ((p * p / lenSq) > (radius * radius))
            return false;
        else
            return true;
    }

    static boolean withinSphere( int ax, int ay, int az, int bx, int by, int bz, int radius )
    {
        long dx, dy, dz, distSq;

        dx = ax - bx;
        dy = ay - by;
        dz = az - bz;
        distSq = (dx * dx) + (dy * dy) + (dz * dz);
        // Inclusive, so a point exactly on the surface counts as inside.
        if (distSq <= ((long)radius * radius))
            return true;
        else
            return false;
    }

    static int dotProduct2( int ax, int ay, int bx, int by )
    {
        long result;
        // Eight-fraction-bit fixed point: 256 times 256, shifted right by 8, gives 256, meaning 1
        // times 1 is 1.
        result = ((long)ax * bx) + ((long)ay * by);
        result >>= 8;
        return (int)result;
    }

    static int crossProduct2Fixed( int ax, int ay, int bx, int by )
    {
        long result;
        // Same fixed point as dotProduct2. The sign shows which side of a that b lies on.
        result = ((long)ax * by) - ((long)bx * ay);
        result >>= 8;
        return (int)result;
    }

    static byte directionFromFlags( int flags )
    {
        // The up and down bits take priority and combine with left or right into diagonals. The
        // diagonal-only bits are checked only when no direction bit is set, and no bits gives -1.
        // For example, 0x0002 | 0x0020 gives 1.
        if ((flags & 0x0002) != 0)
        {
            if ((flags & 0x0004) != 0)
                return 7; // UP-LEFT
            else if ((flags & 0x0020) != 0)
                return 1; // UP-RIGHT
            else
                return 0; // UP
        }
        else if ((flags & 0x0040) != 0)
        {
            if ((flags & 0x0004) != 0)
                return 5; // DOWN-LEFT
            else if ((flags & 0x0020) != 0)
                return 3; // DOWN-RIGHT
            else
                return 4; // DOWN
        }
        else if ((flags & 0x0004) != 0)
            return 6; // LEFT
        else if ((flags & 0x0020) != 0)
            return 2; // RIGHT
        else if ((flags & 0x0800) != 0)
            return 7; // UP-LEFT
        else if ((flags & 0x1000) != 0)
            return 5; // DOWN-LEFT
        else if ((flags & 0x2000) != 0)
            return 1; // UP-RIGHT
        else if ((flags & 0x4000) != 0)
            return 3; // DOWN-RIGHT
        else
            return -1;
    }

    static byte directionFromVector( int dx, int dy )
    {
        // Picks the quadrant from the signs, compares the absolute sizes to choose a half, then
        // uses the sign of a cross product against a fixed reference to choose between the axis
        // and the diagonal. For (10, -1) the cross product is (-9239 + 38270) >> 8 = 113, giving
        // 2. For (10, -9) it is -176, giving 1. Pure axis vectors return their axis, and (0, 0)
        // gives -1.
        if (dx > 0)
            if (dy < 0)
            {
                if (dx > -dy)
                {
                    if (crossProduct2Fixed( 9239, -3827, dx, dy ) > 0)
                        return 2;
                }
                else if (crossProduct2Fixed( 3827, -9239, dx, dy ) < 0)
                    return 0;
                return 1;
            }
            else if (dy > 0)
            {
                if (dx > dy)
                {
                    if (crossProduct2Fixed( 9239, 3827, dx, dy ) < 0)
                        return 2;
                }
                else if (crossProduct2Fixed( 3827, 9239, dx, dy ) > 0)
                    return 4;
                return 3;
            }
            else
                return 2;
        else if (dx < 0)
            if (dy < 0)
            {
                if (dx < dy)
                {
                    if (crossProduct2Fixed( -9239, -3827, dx, dy ) < 0)
                        return 6;
                }
                else if (crossProduct2Fixed( -3827, -9239, dx, dy ) > 0)
                    return 0;
                return 7;
            }
            else if (dy > 0)
            {
                if (dx < -dy)
                {
                    if (crossProduct2Fixed( -9239, 3827, dx, dy ) > 0)
                        return 6;
                }
                else if (crossProduct2Fixed( -3827, 9239, dx, dy ) < 0)
                    return 4;
                return 5;
            }
            else
                return 6;
        else if (dy < 0)
            return 0;
        else if (dy > 0)
            return 4;
        else
            return -1;
    }

    static void runFade( int reverse, short icon )
    {
        // Blocks the caller with one 30 ms frame per step until the step has reached 10 and the
        // sound player has nothing current. fadeIn stops the scene from being painted, so the
        // bands accumulate over the last frame. Steps past 10 draw bands taller than their
        // 40-pixel strips, which keeps the view covered.
        fadeIcon = icon;
        fadeIn = true;
        fadeColor = 0;
        fadeStep = 0;
        SoundPlayer.setPendingVolume( -5 );
        while (fadeStep < 10 || SoundPlayer.getCurrent() != null)
        {
            fadeStep++;
            SoundPlayer.fadeStep();
            renderFrame( true, 30 );
        }
        // Back to idle, so paint draws no fade and runScene passes input on again.
        fadeStep = -1;
        fadeIn = false;
    }

    static void startFadeOut( int unused, short icon )
    {
        // Does not block. runScene counts the step down each frame, clearing input while it runs,
        // and paint shrinks the bands as it goes.
        fadeIcon = icon;
        fadeIn = false;
        fadeColor = 0;
        fadeStep = 10;
    }

    static void drawArrowWithShadow( Graphics g, int dir, int x, int y, int size, int shadowColor )
    {
        int tmp;

        // A negative shadowColor skips the shadow, which otherwise sits one pixel below the arrow.
        if (shadowColor >= 0)
        {
            tmp = g.getColor();
            g.setColor( shadowColor );
            drawArrow( g, dir, x, y + 1, size );
            g.setColor( tmp );
        }

        drawArrow( g, dir, x, y, size );
    }

    static void drawArrow( Graphics g, int dir, int x, int y, int size )
    {
        // Builds the arrow from one-pixel rows or columns that narrow toward the tip. Up with size
        // 3 draws widths 5, 3 and 1 at y, y-1 and y-2. Directions other than 0, 2, 4 and 6 draw
        // nothing.
        if (dir == 0)
        {
            for (; (size > 0);
                size--, y--)
                g.fillRect( x - size + 1, y, (size << 1) - 1, 1 );
        }
        else if (dir == 4)
        {
            for (; (size > 0);
                size--, y++)
                g.fillRect( x - size + 1, y, (size << 1) - 1, 1 );
        }
        else if (dir == 2)
        {
            for (; (size > 0);
                size--, x++)
                g.fillRect( x, y - size + 1, 1, (size << 1) - 1 );
        }
        else if (dir == 6)
        {
            for (; (size >= 0);
                size--, x--)
                g.fillRect( x, y - size + 1, 1, (size << 1) - 1 );
        }
    }

    static void forwardKey( int keyCode, int action )
    {
        // Main.handleEvent gets the event first, then the current scene, if there is one.
        Main.handleEvent( keyCode, action );
        if (scene != null)
            scene.handleEvent( keyCode, action );
    }
}
