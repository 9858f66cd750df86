/*
 * Base for the parts drawn on screen, with empty per-frame, paint and event hooks, default colours
 * and an int of bit flags that subclasses test and set.
 */
import javax.microedition.lcdui.Graphics;

abstract class Widget {
    int flags = 0;

    void update() {
    }

    void paintFrame(Graphics g) {
    }

    void paint(Graphics g) {
    }

    /**
     * The defaults are a white background, dark grey 0x404040 text and a black border.
     */
    int getBackColor() {
        return 16777215;
    }

    int getTextColor() {
        return 4210752;
    }

    int getBorderColor() {
        return 0;
    }

    /**
     * All bits of flag must be set. Example: with flags 8, hasFlags(24) is false but
     * hasAnyFlag(24) is true.
     */
    final boolean hasFlags(int flag) {
        return (this.flags & flag) == flag;
    }

    final boolean hasFlagsAndNot(int flag, int exclude) {
        return (this.flags & flag) == flag && (this.flags & exclude) == 0;
    }

    final boolean hasAnyFlag(int mask) {
        return (this.flags & mask) != 0;
    }

    final void setFlag(int flag, boolean value) {
        if (value) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }

    }

    /**
     * Sets first, then clears, so a bit present in both ends up cleared.
     */
    final void replaceFlags(int set, int clear) {
        this.flags |= set;
        this.flags &= ~clear;
    }

    void resetFlags() {
        this.flags = 0;
    }

    int getContentWidth() {
        return 0;
    }

    int getContentHeight() {
        return 0;
    }

    void handleEvent(int event, int param) {
    }
}
