/*
 * Runs the startup splash as a phase machine driven by update. Each logo frame slides in from the
 * left with a damped spring, holds, then slides off to the right; after the first logo a language
 * menu may appear, and finally a prompt whose answer is stored as option 0. Within a phase,
 * per-frame animation and input run until frameCount reaches nextStep, and reaching it moves to
 * the next phase; a nextStep of -1 waits for a key instead. paint draws according to the static
 * phase, so every instance shares one sequence.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class SplashScreen extends Widget {
    /**
     * The scroll snaps once both distance and speed are within one GameView.UNIT.
     */
    private static final int edgeTolerance = GameView.UNIT;
    private static final int speedTolerance = GameView.UNIT;
    private int frameCount = 0;
    private int nextStep = 0;
    /**
     * A value other than -1 is written to option 8 when resources load.
     */
    public static int pendingCode = -1;
    private boolean soundSent = false;
    private static int phase = 0;
    private int scrollPos = 0;
    private int scrollVel = 0;
    private int scrollTarget = 0;
    /**
     * Static, so a language menu built once stays in use by every instance.
     */
    private static MenuItem menuScreen = null;
    private SpriteSheet logoSheet = null;
    private byte entityKind;

    final void resetSplash() {
        this.frameCount = 0;
        this.nextStep = 0;
        // Setting phase -1 with both counters at zero makes the next update take the start step at
        // once.
        phase = -1;
        GameView.runScene(this, 30, 1);
        setFlag(1, false);
    }

    private void loadResources() {
        try {
            // the loads may throw IOException without declaring it
            if (false) {
                throw (IOException) null;
            }
            Settings save = new Settings();
            // Object 0 of the pack is the logo sheet, and object 4 becomes the shared
            // Menu.textSprites used on later screens.
            save.loadTable("/Splash.pak", false);
            this.logoSheet = save.getObject(0);
            this.entityKind = (byte) 0;
            Menu.textSprites = save.getObject(4);
            save.clearCache();
            if (pendingCode != -1) {
                Settings.setOption(8, pendingCode);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override // Widget
    final void paint(Graphics g) {
        if (phase == 0 || phase == 1) {
            GameView.fillScreen(g, 16777215);
            // The text sprite's frame 1 sits at the bottom-left in every phase that draws.
            Menu.textSprites.drawFrame(g, GameView.viewX, GameView.viewBottom - Menu.textSprites.cellBox[3], 1, false);
            short[] span = this.logoSheet.getFrameSpan(this.entityKind);
            // Logo frame entityKind is centred on the scroll position, converted to screen x, and
            // on the screen's vertical centre.
            this.logoSheet.drawFrame(g, GameView.toScreenX(this.scrollPos) - (span[2] >> 1), GameView.centerY - (span[3] >> 1), this.entityKind, false);
        } else if (phase == 2) {
            if (menuScreen != null) {
                GameView.fillScreen(g, 16777215);
                g.setColor(0);
                Menu.textSprites.drawFrame(g, GameView.viewX, GameView.viewBottom - Menu.textSprites.cellBox[3], 1, false);
                menuScreen.paint(g, GameView.centerX, GameView.centerY - (menuScreen.getContentHeight() >> 1), 0, -1);
            }
        } else if (phase == 3 || phase == 4) {
            GameView.fillScreen(g, 16777215);
            Menu.textSprites.drawFrame(g, GameView.viewX, GameView.viewBottom - Menu.textSprites.cellBox[3], 1, false);
            short[] span2 = this.logoSheet.getFrameSpan(this.entityKind);
            this.logoSheet.drawFrame(g, GameView.toScreenX(this.scrollPos) - (span2[2] >> 1), GameView.centerY - (span2[3] >> 1), this.entityKind, false);
        } else if (phase == 5) {
            GameView.fillScreen(g, 16777215);
            g.setColor(0);
            Menu.textSprites.drawFrame(g, GameView.viewX, GameView.viewBottom - Menu.textSprites.cellBox[3], 1, false);
            // The final prompt also shows frame 3 at the bottom-right and strings[5] at the
            // centre.
            Menu.textSprites.drawFrame(g, GameView.viewRight - Menu.textSprites.cellBox[2], GameView.viewBottom - Menu.textSprites.cellBox[3], 3, false);
            GameView.drawText(g, 2, Settings.strings[5], GameView.centerX, GameView.centerY, 65, 12632256);
        }
    }

    private boolean settleScroll() {
        if (this.scrollPos != this.scrollTarget) {
            // damped spring towards the target
            this.scrollVel += (int) (((this.scrollTarget - this.scrollPos) * 50L) >> 8);
            // Each step adds 50/256 of the gap to the speed, then keeps 170/256 of it; a gap of
            // 25600 adds 5000, and 5000 damps to 3320. The long math keeps the products from
            // overflowing int.
            this.scrollVel = (int) ((this.scrollVel * 170L) >> 8);
            this.scrollPos += this.scrollVel;
            // Returns true only on the frame it snaps; once at the target it returns false.
            if (Math.abs(this.scrollPos - this.scrollTarget) <= edgeTolerance && Math.abs(this.scrollVel) <= speedTolerance) {
                this.scrollPos = this.scrollTarget;
                this.scrollVel = 0;
                return true;
            }
            return false;
        }
        return false;
    }

    @Override // Widget
    final void update() {
        // A negative nextStep means waiting for input, so this branch runs every frame until a key
        // sets a step.
        if (this.nextStep < 0 || this.frameCount != this.nextStep) {
            int keys = GameView.getPressedKeys();
            switch (phase) {
                case 0:
                case 3:
                    // After 10 frames, settling into the centre schedules the slide-out 10 frames
                    // later; otherwise the 200-frame limit set on entry still applies.
                    if (this.frameCount > 10 && settleScroll()) {
                        this.nextStep = this.frameCount + 10;
                        break;
                    }
                    break;
                case 1:
                case 4:
                    settleScroll();
                    // Advances as soon as the logo passes its off-screen target.
                    if (this.scrollPos > this.scrollTarget) {
                        this.nextStep = this.frameCount + 1;
                        break;
                    }
                    break;
                case 2:
                    if (menuScreen != null) {
                        menuScreen.dispatchKey(null);
                    }
                    // Pressing key 512 in the menu with no choice yet sends a saved language of 0
                    // and then, through the check below, ends the phase.
                    if ((keys & 512) != 0 && !this.soundSent) {
                        byte[] buf = {0};
                        Settings.saveData(buf, 3);
                        Match.savedLanguage = buf[0];
                        break;
                    }
                    break;
                case 5:
                    // Key 512 stores option 0 as 0 and key 1024 stores it as 1, and either one
                    // ends the prompt.
                    if ((keys & 512) != 0) {
                        Settings.setOption(0, 0);
                        this.nextStep = this.frameCount + 1;
                        break;
                    } else if ((keys & 1024) != 0) {
                        Settings.setOption(0, 1);
                        this.nextStep = this.frameCount + 1;
                        break;
                    }
                    break;
            }
            // Key 512 skips ahead to the next step in any phase.
            if ((keys & 512) != 0) {
                this.nextStep = this.frameCount + 1;
            }
        } else if (phase < 0) {
            phase = 0;
            GameView.startFadeOut(0, (short) -1);
            loadResources();
            this.entityKind = (byte) 1;
            // Starts the logo half its width off the left edge, with a push of 15000, heading for
            // the centre, and with a 200-frame limit.
            this.scrollPos = GameView.tileToPixel(-this.logoSheet.getFrameSpan(this.entityKind)[2]) >> 1;
            this.scrollVel = 15000;
            this.scrollTarget = GameView.tileToPixel(GameView.centerX);
            this.frameCount = 0;
            this.nextStep = this.frameCount + 200;
        } else if (phase == 0) {
            phase = 1;
            // The exit target is half a logo width past the right edge, so the logo leaves the
            // screen completely.
            this.scrollTarget = GameView.tileToPixel(GameView.viewRight + (this.logoSheet.getFrameSpan(this.entityKind)[2] >> 1));
            this.nextStep = this.frameCount + 200;
        } else if (phase == 1) {
            phase = 2;
            // The menu appears only when option 8 is enabled and no language is saved, and it
            // waits for input with nextStep -1.
            if (Settings.optionEnabled[8] && Match.savedLanguage == -1) {
                System.out.println("AZAZAZAZAZAZ");
                this.nextStep = -1;
                menuScreen = new MenuItem();
                menuScreen.initFromTable(8, 2060);
                menuScreen.layout();
            } else {
                this.nextStep = this.frameCount + 1;
            }
        } else if (phase == 2 || phase == 4) {
            // Moves on to the next logo frame while entityKind is below the sheet's frameCount;
            // otherwise it waits on the final prompt.
            if (this.entityKind < this.logoSheet.frameCount) {
                phase = 3;
                this.entityKind = (byte) (this.entityKind + 1);
                this.scrollPos = GameView.tileToPixel(-this.logoSheet.getFrameSpan(this.entityKind)[2]) >> 1;
                this.scrollVel = 15000;
                this.scrollTarget = GameView.tileToPixel(GameView.centerX);
                this.frameCount = 0;
                this.nextStep = this.frameCount + 200;
            } else {
                this.nextStep = -1;
                phase = 5;
            }
        } else if (phase == 3) {
            phase = 4;
            this.scrollTarget = GameView.tileToPixel(GameView.viewRight + (this.logoSheet.getFrameSpan(this.entityKind)[2] >> 1));
            this.nextStep = this.frameCount + 200;
        } else if (phase == 5) {
            phase = 6;
            // Fades out, drops the logo sheet and clears flag 1, leaving phase 6, which has no
            // step of its own here.
            GameView.runFade(0, (short) -1);
            setFlag(1, false);
            this.logoSheet = null;
        } else if (phase == 7) {
            // Phase 7 reloads resources, waits 200 frames in phase 8, then ends in phase 6 like
            // the normal path.
            phase = 8;
            GameView.startFadeOut(0, (short) -1);
            loadResources();
            this.frameCount = 0;
            this.nextStep = this.frameCount + 200;
        } else if (phase == 8) {
            phase = 6;
            setFlag(1, false);
            this.logoSheet = null;
        }
        this.frameCount++;
    }

    @Override // Widget
    final void handleEvent(int event, int value) {
        if (menuScreen != null) {
            // Event 8 saves the chosen value as the language and sets soundSent, so the key-512
            // default in update does not overwrite it.
            if (event == 8) {
                this.soundSent = true;
                byte[] buf = {(byte) value};
                Settings.saveData(buf, 3);
                Match.savedLanguage = buf[0];
            }
            menuScreen.handleEvent(event, value);
        }
    }
}
