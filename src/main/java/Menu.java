/*
 * Shows a list of MenuItem rows inside a framed, scrollable box, with soft key labels and an
 * optional cursor sprite at the top, and turns key presses into a pending action code. setItems or
 * openWithAction stores the rows and calls layout, which fills basePos and copies it into
 * currentPos and targetPos. choose and close then set targetPos and hand the menu to
 * GameView.runScene. Each update moves every currentPos slot toward targetPos in the style
 * scrollMode selects, reads keys while duration is negative, and clears flag 1 once setPending
 * runs or a positive duration runs out. paint draws only from currentPos, so everything on screen
 * follows the animation.
 */
import javax.microedition.lcdui.Graphics;

final class Menu extends Widget {
    /**
     * Animation style read by update: 1 jumps straight to the target, 2 moves by steps that double
     * each frame, and 3 eases by a quarter of the remaining distance. moveSelection always leaves
     * it at 3.
     */
    private int scrollMode = 1;
    // Position slots: 0 x, 1 y, 2 width, 3 height, 4 left soft key x, 5 right soft key x,
    // 6/7 cursor sprite x/y, 8 scroll offset
    private int[] currentPos = new int[9], targetPos = new int[9], basePos = new int[9];
    /**
     * Static, so every menu shares it. 0 means the cursor sprite is slid in to basePos[7], and 3
     * means it sits above the view. setSlideTarget writes it, and layout reads it to choose where
     * slot 7 starts.
     */
    private static int slideMode = 3;
    /**
     * How far the scroll offset in slot 8 may go below zero. 0 means all rows fit and scrollBy
     * does nothing.
     */
    private int maxScroll = 0;
    /**
     * elapsed counts update calls since the last choose or close and drives both the doubling
     * steps and the arrow blink. duration -1 keeps the menu taking keys, while a positive value
     * clears flag 1 once elapsed passes it. selectedIndex is -1 when no row is selected.
     */
    private int elapsed = 0, duration = -1, selectedIndex, scrollStep = 0, blinkPhase = 0;
    /**
     * Per-frame camera shift that update uses when flag 4 is set. It is static, so a reversed
     * direction carries over to the next menu.
     */
    private static int bounceX = 500, bounceY = 200;
    private MenuItem[] items = null;
    /**
     * Default soft key codes. -1 means that key sets no pending action.
     */
    private short leftAction = -1, rightAction = -1;
    private MenuItem pendingItem = null;
    /**
     * Result that choose returns. The menu itself writes -10 to -13 when selection runs off either
     * end or when the flag 8/16 keys are pressed.
     */
    private short pendingAction = -1;
    /**
     * When set, it supplies the colours, content size and background, and it is updated and sent
     * events along with the menu.
     */
    Widget backdrop = null;
    /**
     * Static sheets shared by all menus. layout and paint read textSprites without a null check,
     * so it must be set first; cursorSprites is optional.
     */
    static SpriteSheet cursorSprites = null, textSprites = null;
    static SoundPlayer music = null;
    /**
     * scrollMode values set by choose (easing) and by close (doubling steps).
     */
    private int idleMode = 3, activeMode = 2;

    /**
     * Replaces all flags with the given ones, so any bit set earlier is lost. The selection is
     * cleared before layout, so the rows start scrolled to the top. cursorLayout picks where the
     * box starts before it moves to basePos (see placeCursor).
     */
    final void setItems(MenuItem[] list, short leftCode, short rightCode, int cursorLayout, int flags) {
        this.resetFlags();
        this.setFlag(flags, true);
        this.items = list;
        this.leftAction = leftCode;
        this.rightAction = rightCode;
        this.selectedIndex = -1;
        this.layout(cursorLayout);
    }

    /**
     * Wraps one image row in a menu started with cursorLayout 4, so the box starts just below the
     * view. Flag 2048 keeps the full height from being reduced for the cursor sprite and makes
     * choose slide that sprite out. Flag 1024 makes paint skip the frame and clip.
     */
    final void openWithAction(short imageResId, short leftCode, short rightCode, int mode, int flags) {
        MenuItem item = new MenuItem(2, 0, 0, 0, 0);
        item.setImage(0, imageResId, 0);
        this.setItems(new MenuItem[]{item}, leftCode, rightCode, 4, flags | 2048 | 1024 | 1024);
    }

    /**
     * Widest row that fits inside the widest box. layout caps the box at viewWidth - 8 and
     * reserves 14 for border and margins, leaving viewWidth - 22, less 10 more when narrow.
     * Example: viewWidth 176 gives 154, or 144 when narrow.
     */
    static int getAvailableWidth(boolean narrow) {
        return GameView.viewWidth - 14 - 8 - (narrow ? 10 : 0);
    }

    /**
     * Computes the rest position and size of the box into basePos and copies them into currentPos
     * and targetPos. Rows are laid out before their sizes are read, because the sums below depend
     * on that.
     */
    private void layout(int cursorLayout) {
        // hPad keeps a band the height of one soft key sprite, plus 4, free at the top and bottom
        // of the view.
        int hPad = 4 + textSprites.cellBox[3];
        int screenW = GameView.viewWidth - 8;
        int screenH = GameView.viewHeight - (hPad << 1);
        int maxH = 0;
        short cursorW = 0;
        int fullH = screenH;
        if (cursorSprites != null) {
            cursorW = cursorSprites.cellBox[2];
            int cursorH = cursorSprites.cellBox[3] + 4;
            // Unless flag 2048 is set, the space the cursor sprite needs beyond hPad is taken off
            // the full height.
            if (!this.hasFlags(2048)) {
                fullH -= cursorH - hPad;
            }
            // Flag 256 makes the box use the full height, but never less than four lines of
            // lineHeights[2] plus the 14 pixel border.
            if (this.hasFlags(256)) {
                int minH = 14 + (GameView.lineHeights[2] << 2);
                if (minH > fullH) {
                    fullH = minH;
                }
                screenH = fullH;
            }
        }

        boolean narrow;
        // Flags 8 and 16 draw side arrows, so either one narrows the box by 10.
        if ((narrow = this.hasAnyFlag(24))) {
            screenW -= 10;
        }

        int i;
        for (i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) {
                this.items[i].layout();
            }
        }

        for (i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) {
                maxH += this.items[i].getContentHeight();
            }
        }

        int totalContentH = maxH;
        // Without flag 512, the box shrinks to fit its rows plus 14 in each direction. It never
        // grows past the screen limits found above.
        if (!this.hasFlags(512)) {
            int maxW = 0;

            int mw;
            for (i = 0; i < this.items.length; ++i) {
                if (this.items[i] != null && (mw = this.items[i].getContentWidth()) > maxW) {
                    maxW = mw;
                }
            }

            if ((mw = maxW + 14) < screenW) {
                screenW = mw;
            }

            if ((mw = totalContentH + 14) < screenH) {
                screenH = mw;
            }
        }

        // i is reused here as the width limit for rows.
        i = getAvailableWidth(narrow);

        int index;
        for (index = 0; index < this.items.length; ++index) {
            if (this.items[index] != null) {
                // Rows too wide to fit get flag 16, which paint draws as repeating scrolling
                // copies. They also lose the 512 and 1024 bits, which paint would otherwise use to
                // align them.
                boolean tooWide = this.items[index].getContentWidth() > i;
                this.items[index].setFlag(16, tooWide);
                if (tooWide) {
                    this.items[index].setFlag(1536, false);
                }
            }
        }

        // The scroll range is the content height plus the 14 pixel border, minus the box height. A
        // small positive range is widened by one line and the box is shrunk by the same amount.
        // Example: content 100, box 108 and line height 12 give range 6, which becomes 18 with a
        // box of 96.
        this.maxScroll = totalContentH + 14 - screenH;
        if (this.maxScroll <= 0) {
            this.maxScroll = 0;
        } else if (this.maxScroll < 10 && screenH > 10 + GameView.lineHeights[0]) {
            this.maxScroll += GameView.lineHeights[0];
            screenH -= GameView.lineHeights[0];
        }

        this.currentPos[2] = this.targetPos[2] = this.basePos[2] = screenW;
        this.currentPos[3] = this.targetPos[3] = this.basePos[3] = screenH;
        this.currentPos[0] = this.targetPos[0] = this.basePos[0] = GameView.centerX - (screenW >> 1);
        // When the full height is less than the box height, the box sits hPad above the bottom.
        // Otherwise it is centred vertically in the full height, still measured up from the
        // bottom.
        this.currentPos[1] = this.targetPos[1] = this.basePos[1] = fullH < screenH ? GameView.viewBottom - screenH - hPad : GameView.viewBottom - screenH - (fullH - screenH >> 1) - hPad;
        this.currentPos[4] = this.targetPos[4] = this.basePos[4] = GameView.viewX;
        this.currentPos[5] = this.targetPos[5] = this.basePos[5] = GameView.viewRight;
        this.currentPos[8] = this.targetPos[8] = this.basePos[8] = 0;
        this.basePos[6] = GameView.centerX - (cursorW >> 1);
        this.basePos[7] = GameView.viewY + 4;
        // One page of scrolling is the box height less its 10 pixels of margin and one line, so
        // consecutive pages overlap by a line.
        this.scrollStep = this.basePos[3] - 10 - GameView.lineHeights[0];
        // Snaps both the current and target scroll so the selected row is visible. After setItems
        // the selection is -1, so this does nothing.
        this.adjustScroll(this.selectedIndex, false);
        // Only the current x and y move to the start position, while the target stays at base. The
        // box therefore moves from the start toward base as soon as update runs with elapsed above
        // 0.
        this.placeCursor(this.currentPos, cursorLayout);
        // The cursor sprite starts at rest when it is already slid in (slideMode 0), and otherwise
        // just above the top of the view.
        this.targetPos[7] = this.currentPos[7] = slideMode == 0 ? this.basePos[7] : (cursorSprites != null ? GameView.viewY - (cursorSprites.cellBox[3] + 4) : 0);
        this.targetPos[6] = this.currentPos[6] = this.basePos[6];
    }

    /**
     * Writes only slots 0 and 1 of the given array. Layout 0 is the base position, 1 is off the
     * left edge by the box width, 2 is the right edge of the view, 3 is above the top by the box
     * height, and 4 is the bottom of the view. Any other value leaves the array unchanged.
     */
    private void placeCursor(int[] pos, int layout) {
        switch(layout) {
            case 0:
                pos[0] = this.basePos[0];
                pos[1] = this.basePos[1];
                break;
            case 1:
                pos[0] = -this.basePos[2];
                pos[1] = this.basePos[1];
                break;
            case 2:
                pos[0] = GameView.viewRight;
                pos[1] = this.basePos[1];
                break;
            case 3:
                pos[0] = this.basePos[0];
                pos[1] = -this.basePos[3];
                break;
            case 4:
                pos[0] = this.basePos[0];
                pos[1] = GameView.viewHeight;
        }

    }

    /**
     * Sets where the box animates to, using the same layout codes as placeCursor.
     */
    final void applyTargets(int cursorLayout) {
        this.placeCursor(this.targetPos, cursorLayout);
    }

    /**
     * Moves the cursor sprite target either in to its rest slot or out above y 0. The choice is
     * recorded in the shared slideMode for the next layout.
     */
    private void setSlideTarget(boolean slideIn) {
        this.targetPos[7] = slideIn ? this.basePos[7] : (cursorSprites != null ? -(cursorSprites.cellBox[3] + 4) : 0);
        slideMode = slideIn ? 0 : 3;
    }

    /**
     * The three colour getters use the backdrop's colours when one is set and the Widget defaults
     * otherwise.
     */
    final int getBackColor() {
        int color = this.backdrop != null ? this.backdrop.getBackColor() : super.getBackColor();
        return color;
    }

    final int getTextColor() {
        int color = this.backdrop != null ? this.backdrop.getTextColor() : super.getTextColor();
        return color;
    }

    final int getBorderColor() {
        int color = this.backdrop != null ? this.backdrop.getBorderColor() : super.getBorderColor();
        return color;
    }

    /**
     * Starts the exit. The box heads for the cursorLayout position with doubling steps, keys are
     * ignored because duration is positive, and update clears flag 1 once elapsed passes 8. The
     * cursor sprite also slides out unless skipDelay is set or it is already out.
     */
    final void close(int cursorLayout, boolean skipDelay) {
        this.applyTargets(cursorLayout);
        this.setFlag(2, false);
        this.scrollMode = this.activeMode;
        this.elapsed = 0;
        this.duration = 8;
        if (!skipDelay && slideMode == 0) {
            this.setSlideTarget(false);
        }

        GameView.runScene(this, 50, 1);
    }

    /**
     * Starts the interactive phase. duration -1 lets update read keys, the box eases back to its
     * base position, the music is refreshed, and the cursor sprite slides in unless flag 2048 is
     * set. The return value is whatever pendingAction holds once runScene returns, and setPending
     * is the only method that writes it.
     */
    final short choose() {
        this.setFlag(2, false);
        this.scrollMode = this.idleMode;
        this.elapsed = 0;
        this.duration = -1;
        this.placeCursor(this.targetPos, 0);
        updateMusic();
        if (this.hasFlags(2048)) {
            this.setSlideTarget(false);
        } else {
            this.setSlideTarget(true);
        }

        GameView.runScene(this, 50, 1);
        return this.pendingAction;
    }

    /**
     * Stores the result and clears flag 1, the same bit that a timed close clears.
     */
    final void setPending(MenuItem item, short action) {
        this.pendingItem = item;
        this.pendingAction = action;
        this.setFlag(1, false);
    }

    final MenuItem getPendingItem() {
        return this.pendingItem;
    }

    final int getSelectedIndex() {
        return this.selectedIndex;
    }

    final MenuItem getSelectedItem() {
        // Returns null when nothing is selected.
        return this.selectedIndex >= 0 ? this.items[this.selectedIndex] : null;
    }

    /**
     * Returns how much to add to the target scroll offset so row index lies fully inside the box,
     * or 0 if it already does or the row is null. top is the row's position under the current
     * target offset. A row that fits is pulled up only far enough to show its bottom, and a row
     * above the top or taller than the box is aligned to the top. Example: box height 60 gives a
     * view of 50, and a row 12 high after 48 of rows at offset 0 has top 48, past 38, so the
     * result is -10.
     */
    private int computeOffset(int index) {
        if (this.items[index] != null) {
            int itemHeight = this.items[index].getContentHeight();
            int visibleHeight = this.targetPos[3] - 10;
            int yPos = 0;
            int offset = 0;

            for (int i = 0; i < index; ++i) {
                if (this.items[i] != null) {
                    offset += this.items[i].getContentHeight();
                }
            }

            int top;
            if ((top = this.targetPos[8] + offset) >= 0 && itemHeight <= visibleHeight) {
                if (top > (visibleHeight -= itemHeight)) {
                    yPos = visibleHeight - top;
                }
            } else {
                yPos = -top;
            }

            return yPos;
        } else {
            return 0;
        }
    }

    /**
     * Hides the arrows of the old row, then selects only a row with flag 4 and scrolls it into
     * view with animation. A negative index or a null row clears the selection. A row without flag
     * 4 leaves selectedIndex as it was.
     */
    final void select(int index) {
        if (this.selectedIndex >= 0) {
            this.items[this.selectedIndex].setArrowsVisible(false);
        }

        if (index >= 0 && this.items[index] != null) {
            if (this.items[index].hasFlags(4)) {
                this.items[index].setArrowsVisible(true);
                this.selectedIndex = index;
                this.adjustScroll(index, true);
            }
        } else {
            this.selectedIndex = -1;
        }

    }

    /**
     * Adds the needed shift to the target scroll. When immediate is false, the current offset is
     * set as well, so the jump happens without animation.
     */
    private void adjustScroll(int index, boolean immediate) {
        if (index >= 0) {
            this.targetPos[8] += this.computeOffset(index);
            if (!immediate) {
                this.currentPos[8] = this.targetPos[8];
            }
        }

    }

    /**
     * Moves the target offset by one page and clamps it to the range 0 to -maxScroll. up makes the
     * offset more negative, which reveals rows further down the list. It does nothing when
     * everything fits.
     */
    private void scrollBy(boolean up) {
        if (this.maxScroll > 0) {
            if (up) {
                this.targetPos[8] -= this.scrollStep;
                if (this.targetPos[8] < -this.maxScroll) {
                    this.targetPos[8] = -this.maxScroll;
                    return;
                }
            } else {
                this.targetPos[8] += this.scrollStep;
                if (this.targetPos[8] > 0) {
                    this.targetPos[8] = 0;
                }
            }
        }

    }

    /**
     * Finds the next or previous row with flag 4. If that row is a page or more away and flag 8192
     * is not set, the list scrolls one page instead. Past the last selectable row, the list first
     * scrolls to its end. It then wraps around when flag 128 is set, or else sets pending code -10
     * (forward, flag 64) or -11 (back, flag 32).
     */
    private void moveSelection(boolean forward) {
        int newIndex;
        if (forward) {
            // The loop body is empty: the condition skips null rows and rows without flag 4.
            for (newIndex = this.selectedIndex + 1; newIndex < this.items.length && (this.items[newIndex] == null || !this.items[newIndex].hasFlags(4)); ++newIndex) {
            }

            if (newIndex < this.items.length && this.items[newIndex] != null) {
                int offset = this.computeOffset(newIndex);
                if (!this.hasFlags(8192) && Math.abs(offset) >= this.scrollStep) {
                    this.scrollBy(forward);
                } else {
                    this.select(newIndex);
                }
            } else if (this.targetPos[8] > -this.maxScroll) {
                this.scrollBy(forward);
            } else if (this.hasFlags(128)) {
                for (newIndex = 0; newIndex < this.items.length && (this.items[newIndex] == null || !this.items[newIndex].hasFlags(4)); ++newIndex) {
                }

                if (newIndex < this.items.length && this.items[newIndex] != null) {
                    this.select(newIndex);
                }
            } else if (this.hasFlags(64)) {
                this.setPending((MenuItem)null, (short)-10);
            }
        } else {
            for (newIndex = this.selectedIndex - 1; newIndex >= 0 && (this.items[newIndex] == null || !this.items[newIndex].hasFlags(4)); --newIndex) {
            }

            if (newIndex >= 0 && this.items[newIndex] != null) {
                int offset = this.computeOffset(newIndex);
                if (!this.hasFlags(8192) && Math.abs(offset) >= this.scrollStep) {
                    this.scrollBy(forward);
                } else {
                    this.select(newIndex);
                }
            } else if (this.targetPos[8] < 0) {
                this.scrollBy(forward);
            } else if (this.hasFlags(128)) {
                for (newIndex = this.items.length - 1; newIndex >= 0 && (this.items[newIndex] == null || !this.items[newIndex].hasFlags(4)); --newIndex) {
                }

                if (newIndex >= 0 && this.items[newIndex] != null) {
                    this.select(newIndex);
                }
            } else if (this.hasFlags(32)) {
                this.setPending((MenuItem)null, (short)-11);
            }
        }

        this.scrollMode = 3;
    }

    /**
     * Runs once per frame. It moves the backdrop and camera, animates every position slot, handles
     * keys while duration is negative, and ends a timed close.
     */
    final void update() {
        if (this.backdrop != null) {
            this.backdrop.update();
            // Flag 4 pans the camera by bounceX and bounceY. An axis along which the camera could
            // not move reverses, so the camera bounces between its limits.
            if (this.hasFlags(4)) {
                int oldX = GameView.worldX;
                int oldY = GameView.worldY;
                GameView.moveCamera(bounceX, bounceY, true);
                if (oldX == GameView.worldX) {
                    bounceX = -bounceX;
                }

                if (oldY == GameView.worldY) {
                    bounceY = -bounceY;
                }
            }
        }

        int pendingBit;
        // No slot moves on the first frame after choose or close resets elapsed to 0.
        if (this.elapsed > 0) {
            for (pendingBit = 0; pendingBit < this.currentPos.length; ++pendingBit) {
                if (this.currentPos[pendingBit] != this.targetPos[pendingBit]) {
                    int step;
                    switch(this.scrollMode) {
                        case 1:
                            this.currentPos[pendingBit] = this.targetPos[pendingBit];
                            break;
                        // Steps of 1, 2, 4, 8 on frames 1, 2, 3, 4, in the sign of the remaining
                        // distance. The slot snaps to the target when the next step would
                        // overshoot.
                        case 2:
                            if (this.targetPos[pendingBit] - this.currentPos[pendingBit] < 0) {
                                if ((step = -1 << this.elapsed - 1) < this.targetPos[pendingBit] - this.currentPos[pendingBit]) {
                                    this.currentPos[pendingBit] = this.targetPos[pendingBit];
                                } else {
                                    this.currentPos[pendingBit] += step;
                                }
                            } else if ((step = 1 << this.elapsed - 1) > this.targetPos[pendingBit] - this.currentPos[pendingBit]) {
                                this.currentPos[pendingBit] = this.targetPos[pendingBit];
                            } else {
                                this.currentPos[pendingBit] += step;
                            }
                            break;
                        // When far off, the slot moves a quarter of the distance, rounded toward
                        // zero. Within 3, it moves half of 2 or 3 and the whole of 1, so it always
                        // arrives. Example: 40 goes to 30, 23, 18, and 3 goes to 2, then 1, then
                        // 0.
                        case 3:
                            if ((step = this.targetPos[pendingBit] - this.currentPos[pendingBit]) <= 3 && step >= -3) {
                                if (step > 1 || step < -1) {
                                    step /= 2;
                                }

                                this.currentPos[pendingBit] += step;
                            } else {
                                this.currentPos[pendingBit] += step / 4;
                            }
                    }
                }
            }
        }

        // Rows get their own key handling first. The menu then acts on at most one pressed bit, in
        // the order 512, 1024, 64, 2, 4, 32, and only while it is the current scene.
        if (this.duration < 0) {
            for (pendingBit = 0; pendingBit < this.items.length; ++pendingBit) {
                if (this.items[pendingBit] != null) {
                    this.items[pendingBit].dispatchKey(this);
                }
            }

            boolean isCurrent;
            int mask;
            if ((isCurrent = this == GameView.getScene()) && (mask = GameView.getPressedKeys()) != 0) {
                if ((mask & 512) != 0) {
                    // The soft keys pass the selected row, or null when there is none.
                    if (this.leftAction != -1) {
                        this.setPending(this.selectedIndex < 0 ? null : this.items[this.selectedIndex], this.leftAction);
                    }
                } else if ((mask & 1024) != 0) {
                    if (this.rightAction != -1) {
                        this.setPending(this.selectedIndex < 0 ? null : this.items[this.selectedIndex], this.rightAction);
                    }
                } else if ((mask & 64) != 0) {
                    this.moveSelection(true);
                } else if ((mask & 2) != 0) {
                    this.moveSelection(false);
                } else if ((mask & 4) != 0) {
                    // Bits 4 and 32 act only when flag 8 or 16 marks the matching side arrow,
                    // giving codes -13 and -12.
                    if (this.hasFlags(8)) {
                        this.setPending((MenuItem)null, (short)-13);
                    }
                } else if ((mask & 32) != 0 && this.hasFlags(16)) {
                    this.setPending((MenuItem)null, (short)-12);
                }
            }
        }

        // A timed close ends on the update where elapsed first exceeds duration. With duration 8,
        // that is the tenth update after close.
        if (this.duration > 0 && this.elapsed > this.duration) {
            this.setFlag(1, false);
        }

        ++this.elapsed;
    }

    /**
     * Fills the whole screen with the text colour when there is no backdrop.
     */
    final void paintFrame(Graphics g) {
        if (this.backdrop != null) {
            this.backdrop.paintFrame(g);
        } else {
            GameView.fillScreen(g, this.getTextColor());
        }

    }

    final void paint(Graphics g) {
        // The cursor sprite frame depends on the saved language: -1, 0 and 3 use frame 1; 1 and 5
        // use frame 2; 2 and 4 use frame 3; anything else draws nothing.
        if (cursorSprites != null) {
            switch(Match.savedLanguage) {
                case -1:
                case 0:
                case 3:
                    cursorSprites.drawFrame(g, this.currentPos[6], this.currentPos[7], 1, false);
                    break;
                case 1:
                case 5:
                    cursorSprites.drawFrame(g, this.currentPos[6], this.currentPos[7], 2, false);
                    break;
                case 2:
                case 4:
                    cursorSprites.drawFrame(g, this.currentPos[6], this.currentPos[7], 3, false);
                    break;
                default:
                    break;
            }
        }

        int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
        int x = this.currentPos[0];
        int y = this.currentPos[1];
        int i = this.currentPos[2];
        int h = this.currentPos[3];
        int bgColor = this.getBackColor();
        int borderColor = this.getBorderColor();
        int fontColor = this.getTextColor();
        boolean drawBg;
        // Unless flag 1024 is set, a 2 pixel frame is drawn and the rows are clipped to its
        // inside. The old clip is saved so it can be restored after the rows.
        if (drawBg = !this.hasFlags(1024)) {
            GameView.drawFrame(g, x, y, i, h, 2, fontColor, bgColor);
            x += 2;
            y += 2;
            i -= 4;
            h -= 4;
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
            g.clipRect(x, y, i, h);
        }

        int centerX = x + (i >> 1);
        int yPos = y + 5 + this.currentPos[8];
        // arrowGap flips between 0 and -1 every 5 frames, so the arrows pulse. blinkPhase drops by
        // one per paint and drives the scrolling of over-wide rows.
        MenuItem.arrowGap = -((this.elapsed / 5) % 2);
        int blinkOffset = --this.blinkPhase;
        g.setColor(bgColor);

        int contentWidth;
        int contentHeight;
        for (int j = 0; j < this.items.length; ++j) {
            if (this.items[j] != null) {
                contentHeight = this.items[j].getContentHeight();
                // Rows wholly above the box are skipped but still advance yPos. The first row
                // starting below the box ends the loop.
                if (yPos + contentHeight > y) {
                    if (yPos >= y + h) {
                        break;
                    }

                    if (this.items[j].hasFlags(16)) {
                        // Items wider than the menu are repeated side by side and scrolled
                        int repeatCount = this.items[j].getContentWidth() + 10;
                        contentWidth = x + 5 + blinkOffset;
                        // Copies repeat every width + 10 pixels, and the remainder keeps the start
                        // within one period of 0. Example: x 10, width 100 and blinkPhase -30 give
                        // -15 % 110 = -15, so copies start at -15, 95, 205 and continue until the
                        // right edge.
                        int start = contentWidth % repeatCount;

                        for (int end = x + i; start < end; start += repeatCount) {
                            this.items[j].paint(g, start, yPos, bgColor, borderColor);
                        }
                    } else {
                        // Row flag 1024 centres the row on centerX, and flag 512 right-aligns it 5
                        // pixels from the right edge. Otherwise the row starts 5 pixels from the
                        // left.
                        contentWidth = this.items[j].hasFlags(1024) ? centerX : (this.items[j].hasFlags(512) ? x + i - 5 : x + 5);
                        this.items[j].paint(g, contentWidth, yPos, bgColor, borderColor);
                    }
                }

                yPos += contentHeight;
            }
        }

        if (drawBg) {
            // Restores the clip saved above, so the arrows and soft keys outside the box are not
            // cut off.
            g.setClip(clipX, clipY, clipW, clipH);
        }

        // Each arrow is drawn twice: size 8 in the text colour, then size 6 in the background
        // colour one pixel further from the box, so it shows as an outline. The up arrow shows
        // when the list is scrolled down or flag 32 is set.
        if (this.currentPos[8] < 0 || this.hasFlags(32)) {
            g.setColor(fontColor);
            GameView.drawArrow(g, 0, centerX, this.currentPos[1] - 3 - MenuItem.arrowGap, 8);
            g.setColor(bgColor);
            GameView.drawArrow(g, 0, centerX, this.currentPos[1] - 4 - MenuItem.arrowGap, 6);
        }

        // The down arrow shows while more rows lie below or flag 64 is set. Flags 8 and 16 add
        // left and right arrows at mid height.
        if (this.currentPos[8] > -this.maxScroll || this.hasFlags(64)) {
            g.setColor(fontColor);
            GameView.drawArrow(g, 4, centerX, this.currentPos[1] + this.currentPos[3] + 2 + MenuItem.arrowGap, 8);
            g.setColor(bgColor);
            GameView.drawArrow(g, 4, centerX, this.currentPos[1] + this.currentPos[3] + 3 + MenuItem.arrowGap, 6);
        }

        if (this.hasFlags(8)) {
            g.setColor(fontColor);
            GameView.drawArrow(g, 6, this.currentPos[0] - 3 - MenuItem.arrowGap, this.currentPos[1] + (this.currentPos[3] >> 1), 8);
            g.setColor(bgColor);
            GameView.drawArrow(g, 6, this.currentPos[0] - 4 - MenuItem.arrowGap, this.currentPos[1] + (this.currentPos[3] >> 1), 6);
        }

        if (this.hasFlags(16)) {
            g.setColor(fontColor);
            GameView.drawArrow(g, 2, this.currentPos[0] + this.currentPos[2] + 2 + MenuItem.arrowGap, this.currentPos[1] + (this.currentPos[3] >> 1), 8);
            g.setColor(bgColor);
            GameView.drawArrow(g, 2, this.currentPos[0] + this.currentPos[2] + 3 + MenuItem.arrowGap, this.currentPos[1] + (this.currentPos[3] >> 1), 6);
        }

        // A selected row with its own soft key code overrides the menu's default for that side.
        short leftCode = this.selectedIndex >= 0 && this.items[this.selectedIndex].getLeftCode() != -1 ? this.items[this.selectedIndex].getLeftCode() : this.leftAction;
        short rightCode = this.selectedIndex >= 0 && this.items[this.selectedIndex].getRightCode() != -1 ? this.items[this.selectedIndex].getRightCode() : this.rightAction;
        g.setColor(bgColor);
        // Non-negative codes are string ids, codes from -24 upward select a soft key sprite frame
        int frame;
        if (leftCode >= 0) {
            // 36 and 40 equal the MIDP Graphics values BOTTOM|LEFT and BOTTOM|RIGHT. The labels
            // sit at the animated slots 4 and 5 on the bottom line.
            GameView.drawText(g, 2, Settings.strings[leftCode], this.currentPos[4], GameView.viewBottom, 36, borderColor);
        } else if ((frame = leftCode - -24) >= 0 && frame < textSprites.frameCount) {
            textSprites.drawFrame(g, this.currentPos[4], GameView.viewBottom - textSprites.cellBox[3], frame + 1, false);
        }

        if (rightCode >= 0) {
            GameView.drawText(g, 2, Settings.strings[rightCode], this.currentPos[5], GameView.viewBottom, 40, borderColor);
        } else {
            frame = rightCode - -24;
            if (frame >= 0 && frame < textSprites.frameCount) {
                // The right sprite is shifted left by its cell width so it ends at the right edge.
                textSprites.drawFrame(g, this.currentPos[5] - textSprites.cellBox[2], GameView.viewBottom - textSprites.cellBox[3], frame + 1, false);
            }
        }

    }

    /**
     * The size comes from the backdrop, or is 0 without one.
     */
    final int getContentWidth() {
        return this.backdrop != null ? this.backdrop.getContentWidth() : 0;
    }

    final int getContentHeight() {
        return this.backdrop != null ? this.backdrop.getContentHeight() : 0;
    }

    /**
     * Rows see the event before the menu, and the backdrop sees it after. Event 0 refreshes the
     * music. Events 4 and 8 redo the layout with cursorLayout 0, which returns the box to its base
     * position and scrolls to the selected row without animation.
     */
    final void handleEvent(int eventType, int extra) {
        int i;
        for (i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) {
                this.items[i].handleEvent(eventType, extra);
            }
        }

        switch(eventType) {
            case 0:
                updateMusic();
                break;
            case 4:
            case 8:
                this.layout(0);
        }

        if (this.backdrop != null) {
            this.backdrop.handleEvent(eventType, extra);
        }

    }

    /**
     * Static, so any code can call it. With option 0 on, the music starts if it is not already
     * current. With the option off, a current track gets a pending volume of -5.
     */
    static void updateMusic() {
        if (music != null) {
            if (Settings.isOptionOn(0)) {
                if (!music.isCurrent()) {
                    music.play(127, 1);
                }
            } else if (music.isCurrent()) {
                SoundPlayer.setPendingVolume(-5);
            }
        }

    }
}
