/*
 * A menu entry that takes one of several kinds, chosen by its configure methods, and keeps data
 * for that kind in a single Object field. Callers configure it, call layout to get the padded
 * width and height, and then call paint at an anchor point. dispatchKey reads pressed keys and
 * either cycles an option value or queues a left or right code on the Menu, while handleEvent
 * passes events on and lays the entry out again. A kind 7 row hands its codes and arrows to its
 * focused child, which is the first child with flag 4; it forwards key input and events to every
 * child.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem extends Widget 
{
  /**
   * Index of the current value for kinds 1 and 2, the sprite frame for kind 6, and -1 for kind 5;
   * kind 5 entries read another entry's value to pick their text.
   */
  byte selected;
  /**
   * For kinds 1 and 2 this is the option index used with Settings.setOption; handleEvent also
   * compares it with the event number.
   */
  byte commandId;
  
  /**
   * A value of -1 means no code, and dispatchKey then queues nothing for that key.
   */
  private short leftCode = -1;
  private short rightCode = -1;
  // 0 empty, 1 option choice, 2 option choice with image, 3 label, 4 text lines,
  // 5 text lines picked by another item, 6 sprite frame, 7 row of child items
  private int kind;
  /**
   * Label string id for kinds 1 to 3, where a negative id makes a kind 3 entry draw no text; for
   * kind 7 it is the focused child, or -1 when none is focused.
   */
  private short childIndex;
  /**
   * Holds short[] values for kind 1, {values, frames, sprite} for kind 2, String[] for kind 4,
   * {source entry, choices} for kind 5, a SpriteSheet for kind 6 and MenuItem[] for kind 7.
   */
  private Object data;
  private byte fontId = 0;
  private byte padLeft = 0;
  private byte padTop = 0;
  private byte padRight = 0;
  private byte padBottom = 0;
  /**
   * After layout, width and height include the padding, and paint relies on them for alignment and
   * frames.
   */
  private int width;
  private int height;
  /**
   * Shared by every entry; paint adds it to each arrow's distance from the text or image.
   */
  static int arrowGap = 0;



  MenuItem ()
  {
  }

  // the left padding argument is ignored; left padding is set to zero
  MenuItem (int font, int top, int bottom, int left, int right)
  {
    this.setPadding(font, top, bottom, 0, right);
  }

  final void initFromTable (int optionIndex, int flags)
  {
    // The label id, value list and current selection come from parallel Settings tables indexed by
    // the option.
    short labelId = Settings.optionIds[optionIndex];
    short[] values = Settings.optionValues[optionIndex];
    byte current = Settings.options[optionIndex];
    this.resetFlags();
    int newFlags = flags;
    // Masking with -513 clears bit 512, the right-align flag, and bit 1024 is then added, so
    // option choices always draw centred; flags 0x204 become 0x404.
    newFlags &= -513;
    this.setFlag(newFlags | 1024, true);
    this.kind = 1;
    this.data = values;
    this.childIndex = labelId;
    this.selected = current;
    this.commandId = (byte)optionIndex;
  }

  final void setImageList (int id, short labelId, short[] values, byte[] frames, SpriteSheet sprite, byte ignored, int ignoredFlags)
  {
    this.resetFlags();
    this.setFlag(1028, true);
    this.kind = 2;
    // Layout and paint rely on this order: values, then per-value frames, then the sheet.
    this.data = new Object[] {values, frames, sprite};
    this.childIndex = labelId;
    this.selected = 0;
    this.commandId = (byte)id;
  }

  final void setLinkedChoices (int id, MenuItem source, String[][] choices, int flags)
  {
    this.resetFlags();
    this.setFlag(0, true);
    this.kind = 5;
    this.data = new Object[] {source, choices};
    this.childIndex = 0;
    this.selected = -1;
    this.commandId = 0;
  }

  final void setImage (int id, short labelId, int flags)
  {
    this.resetFlags();
    this.setFlag(flags, true);
    this.kind = 3;
    this.childIndex = labelId;
    this.data = null;
    this.selected = 0;
    this.commandId = (byte)id;
  }

  final void setTextLines (int id, String[] lines, int flags)
  {
    this.resetFlags();
    this.setFlag(flags, true);
    this.kind = 4;
    this.childIndex = 0;
    this.data = lines;
    this.selected = 0;
    this.commandId = (byte)id;
  }

  final void setText (int id, String text, int flags)
  {
    String[] lines = new String[] {text};
    // The id and flags passed in are not used; the single line is stored with id 0 and the
    // centring flag 1024.
    this.setTextLines(0, lines, 1024);
  }

  final void setComponent (int id, SpriteSheet sprite, byte frame, int flags)
  {
    this.resetFlags();
    this.setFlag(flags, true);
    this.kind = 6;
    this.childIndex = 0;
    this.data = sprite;
    this.selected = frame;
    this.commandId = 0;
  }

  final void setChildren (int id, MenuItem[] children, int flags)
  {
    this.resetFlags();
    this.setFlag(flags, true);
    this.kind = 7;
    this.childIndex = (short)-1;
    this.data = children;
    this.selected = 0;
    this.commandId = 0;
    
    // The first non-null child with flag 4 becomes the target of getLeftCode, getRightCode and
    // setArrowsVisible; if no child has it, childIndex stays -1 and the row uses its own codes.
    for (short index = 0; index < children.length; ++index) 
    {
      if (children[index] != null && children[index].hasFlags(4)) 
      {
        this.childIndex = index;
        break;
      }
    }
  }

  /**
   * fontId and the left and right codes keep their values.
   */
  final void reset ()
  {
    this.kind = 0;
    this.childIndex = 0;
    this.data = null;
    this.selected = 0;
    this.commandId = 0;
    this.padLeft = 0;
    this.padTop = 0;
    this.padRight = 0;
    this.padBottom = 0;
    this.resetFlags();
  }

  final void setPadding (int font, int top, int bottom, int left, int right)
  {
    this.fontId = (byte)font;
    this.padLeft = (byte)left;
    this.padTop = (byte)top;
    this.padRight = (byte)right;
    this.padBottom = (byte)bottom;
  }

  final void setDefaultKeys (short left, short right)
  {
    this.leftCode = -24;
    this.rightCode = -1;
  }

  final short getLeftCode ()
  {
    // The call recurses, so nested rows follow the focus chain down to the innermost focused
    // child.
    return this.kind == 7 && this.childIndex >= 0 ? ((MenuItem[])this.data)[this.childIndex].getLeftCode() : this.leftCode;
  }

  final short getRightCode ()
  {
    return this.kind == 7 && this.childIndex >= 0 ? ((MenuItem[])this.data)[this.childIndex].getRightCode() : this.rightCode;
  }

  final void layout ()
  {
    if (this.kind == 0)
    {
      this.width = 0;
      this.height = 0;
      
    } 
    
    else if (this.kind == 1)
    {
      // Kind 1 width is the widest of the label in font 2 and each value in font 0 plus 18 for the
      // arrows; label 40 and values 30 and 50 give 68, and the height is one line of each font.
      this.width = GameView.textWidth(Settings.strings[this.childIndex], 2);

      short[] values = (short[])this.data;
      
      for (int index = 0; index < values.length; ++index) 
      {
        int valueWidth;

        if ((valueWidth = GameView.textWidth(Settings.getValueText(values, index), 0) + 18) > this.width) 
        {
          this.width = valueWidth;
        }
      }

      this.height = GameView.lineHeights[2] + GameView.lineHeights[0];
    } 
    
    else if (this.kind == 2)
    {
      int availableWidth = Menu.getAvailableWidth(false);
      boolean stacked = this.hasFlags(2048);
      this.width = GameView.textWidth(Settings.strings[this.childIndex], 2);

      Object[] parts = (Object[]) this.data;
      short[] values = (short[])parts[0];
      SpriteSheet sprite = (SpriteSheet)parts[2];
      
      for (int index = 0; index < values.length; ++index)
      {
        int valueWidth;

        if ((valueWidth = GameView.textWidth(Settings.getValueText(values, index), 0)) > this.width) 
        {
          this.width = valueWidth;
        }
      }

      this.height = GameView.lineHeights[2] + GameView.lineHeights[0];
      // imageSpace is the sprite cell width plus 22 pixels of margin and arrow room.
      int imageSpace = 22 + sprite.cellBox[2];

      // too wide for one line: put the image below the text
      if (this.width + imageSpace > availableWidth) 
      {
        // Layout never clears flag 2048 once it is set, so only a configure method's resetFlags
        // returns the entry to side-by-side.
        this.setFlag(2048, true);
        stacked = true;
      }

      if (!stacked) 
      {
        this.width += imageSpace;

        if (sprite.cellBox[3] > this.height) 
        {
          this.height = sprite.cellBox[3];
        }
      } 
      
      else 
      
      {
        // With text 100 wide, a 30-wide cell and 140 available, 100+52 exceeds 140, so the entry
        // stacks; the height grows by the cell height plus 4 and the width stays 100.
        this.height += sprite.cellBox[3] + 4;

        if (imageSpace > this.width) 
        {
          this.width = imageSpace;
        }
      }

      if (this.width < availableWidth && !stacked) 
      {
        // Side-by-side entries stretch to the full available width, so paint puts the image at the
        // right edge.
        this.width = availableWidth;
      }
      
    } 
    
    else if (this.kind == 3)
    {
      this.width = this.childIndex < 0 ? 0 : GameView.textWidth(Settings.strings[this.childIndex], this.fontId);
      this.height = GameView.lineHeights[this.fontId];

      if (this.hasFlags(4)) 
      {
        this.width += 18;
      }
      
    } 
    
    else if (this.kind == 4)
    {
      String[] lines = (String[])this.data;
      this.width = GameView.maxTextWidth(lines, this.fontId);
      this.height = GameView.lineHeights[this.fontId] * lines.length;
      
    } 
    
    else if (this.kind == 5)
    {
      // Width and height are the largest over every choice set, so the entry keeps its size
      // whatever the source selects.
      String[][] choices = (String[][])((Object[])this.data)[1];
      this.width = 0;
      this.height = 0;

      for (int index = 0; index < choices.length; ++index)
      {
        int size;

        if ((size = GameView.maxTextWidth(choices[index], this.fontId)) > this.width) 
        {
          this.width = size;
        }
        
        if ((size = GameView.lineHeights[this.fontId] * choices[index].length) > this.height) 
        {
          this.height = size;
        }
      }
    } 
    else if (this.kind == 6)
    {
      SpriteSheet sprite = (SpriteSheet)this.data;
      this.width = sprite.cellBox[2];
      this.height = sprite.cellBox[3];

      if (this.hasFlags(4)) 
      {
        this.width += 18;
      }
    } 
    else if (this.kind == 7)
    {
      this.height = 0;
      this.width = 0;
      MenuItem[] children = (MenuItem[])this.data;

      for (int index = 0; index < children.length; ++index)
      {
        if (children[index] != null) 
        {
          // Children are laid out first; the row is as wide as their sum and as tall as the
          // tallest child.
          children[index].layout();
          int childHeight;

          if ((childHeight = children[index].height) > this.height) 
          {
            this.height = childHeight;
          }

          this.width += children[index].width;
        }
      }
    }

    // Padding is added last, so a row's width already counts each child's own padding.
    this.width += this.padLeft + this.padRight;
    this.height += this.padTop + this.padBottom;
  }

  final int getContentWidth ()
  {
    return this.width;
  }

  final int getContentHeight ()
  {
    return this.height;
  }

  final void setArrowsVisible (boolean visible)
  {
    // Flag 8 makes paint draw arrows and lets dispatchKey act on keys.
    this.setFlag(8, visible);

    if (this.kind == 7 && this.childIndex >= 0)
    {
      ((MenuItem[])this.data)[this.childIndex].setArrowsVisible(visible);
    }
  }

  final void dispatchKey (Menu menu)
  {
    // A row forwards keys to every non-null child, not only the focused one; each child acts only
    // when its own flag 8 is set.
    if (this.kind == 7)
    {
      MenuItem[] children = (MenuItem[])this.data;

      for (int index = 0; index < children.length; ++index)
      {
        if (children[index] != null) 
        {
          children[index].dispatchKey(menu);
        }
      }
    } 
    else if (this.hasFlags(8))
    {
      int keys;

      if ((keys = GameView.getPressedKeys()) != 0)
      {
        // Only one action runs per call: bit 512 is tested first, then 1024, then 36; within 36,
        // bit 4 steps backwards and bit 32 steps forwards.
        if ((keys & 512) != 0)
        {
          if (this.leftCode != -1 && menu != null)
          {
            menu.setPending(this, this.leftCode);
          }
        }
        else if ((keys & 1024) != 0)
        {
          if (this.rightCode != -1 && menu != null)
          {
            menu.setPending(this, this.rightCode);
          }
        }
        else if ((keys & 36) != 0)
        {
          boolean backwards = (keys & 4) != 0;

          if (this.kind == 1)
          {
            this.selected = (byte)Settings.cycleValue((short[])this.data, this.selected, backwards);
            // The new selection is written back to Settings under the option index held in
            // commandId.
            Settings.setOption(this.commandId, this.selected);
          }
          else if (this.kind == 2)
          {
            Object[] parts = (Object[])this.data;
            short[] values = (short[])parts[0];
            this.selected = (byte)Settings.cycleValue(values, this.selected, backwards);
            Settings.setOption(this.commandId, this.selected);
          }
        }
      }
    }
  }

  final void paint (Graphics graphics, int x, int y, int frameColor, int textColor)
  {
    // x arrives as an anchor; flag 1024 makes it the centre and flag 512 the right edge.
    if (this.hasFlags(1024))
    {
      x -= this.width >> 1;
    }
    else if (this.hasFlags(512))
    {
      x -= this.width;
    }

    // The outer corner is saved before padding so that the flag 32 frame surrounds the whole
    // padded box.
    int frameX = x;
    int frameY = y;

    y += this.padTop;
    x += this.padLeft;

    if (this.kind == 1)
    {
      int centerX = x + (this.width >> 1);
      GameView.drawText(graphics, 2, Settings.strings[this.childIndex], centerX, y, 17, textColor);
      y += GameView.lineHeights[2];
      String valueText = Settings.getValueText((short[])this.data, this.selected);
      GameView.drawText(graphics, 0, valueText, centerX, y, 17, textColor);

      if (this.hasFlags(8))
      {
        int arrowOffset = GameView.textWidth(valueText, 0);
        // The arrows sit half the value width plus 4 pixels from the centre, pushed out by
        // arrowGap; a 40-pixel value gives an offset of 24.
        arrowOffset = (arrowOffset >> 1) + 4;
        GameView.drawArrowWithShadow(graphics, 6, centerX - arrowOffset - arrowGap, y + (GameView.lineHeights[0] >> 1), 5, textColor);
        GameView.drawArrowWithShadow(graphics, 2, centerX + arrowOffset + arrowGap, y + (GameView.lineHeights[0] >> 1), 5, textColor);
      }
    }
    else if (this.kind == 2)
    {
      Object[] parts = (Object[])this.data;
      short[] values = (short[])parts[0];
      byte[] frames = (byte[])parts[1];
      SpriteSheet sprite = (SpriteSheet)parts[2];

      int imageX;
      int imageY;

      if (this.hasFlags(2048))
      {
        imageX = x + (this.width >> 1);
        GameView.drawText(graphics, 2, Settings.strings[this.childIndex], imageX, y, 17, textColor);
        GameView.drawText(graphics, 0, Settings.getValueText(values, this.selected), imageX, y + GameView.lineHeights[2], 17, textColor);
        // Stacked layout centres the image under the text: the left edge is the centre minus (cell
        // width + 2) / 2.
        imageX -= sprite.cellBox[2] + 2 >> 1;
        imageY = y + GameView.lineHeights[2] + GameView.lineHeights[0] + 4;
      }
      else
      {
        GameView.drawText(graphics, 2, Settings.strings[this.childIndex], x, y, 20, textColor);
        GameView.drawText(graphics, 0, Settings.getValueText(values, this.selected), x, y + GameView.lineHeights[2], 20, textColor);
        // Side by side, the image keeps a 9-pixel right margin and is centred vertically within
        // height.
        imageX = x + this.width - 5 - 4 - sprite.cellBox[2];
        imageY = y + (this.height - sprite.cellBox[3] - 1 >> 1);
      }

      // frames maps each value index to its sprite frame.
      sprite.drawFrame(graphics, imageX, imageY, frames[this.selected], false);

      if (this.hasFlags(8))
      {
        GameView.drawArrowWithShadow(graphics, 2, imageX + sprite.cellBox[2] + 4 - arrowGap - 1, imageY + (sprite.cellBox[3] >> 1), 5, textColor);
        GameView.drawArrowWithShadow(graphics, 6, imageX - 4 + arrowGap, imageY + (sprite.cellBox[3] >> 1), 5, textColor);
      }
    }
    else if (this.kind == 3)
    {
      if (this.hasFlags(8))
      {
        GameView.drawArrowWithShadow(graphics, 2, x - arrowGap, y + (GameView.lineHeights[this.fontId] >> 1), 5, textColor);
        GameView.drawArrowWithShadow(graphics, 6, x + this.width + arrowGap - this.padLeft - this.padRight, y + (GameView.lineHeights[this.fontId] >> 1), 5, textColor);
      }

      if (this.hasFlags(4))
      {
        // This matches the 18 pixels that layout reserves for flag 4, keeping the text centred in
        // that space.
        x += 9;
      }

      if (this.childIndex >= 0)
      {
        GameView.drawText(graphics, this.fontId, Settings.strings[this.childIndex], x, y, 20, textColor);
      }
    }
    else if (this.kind == 4)
    {
      int anchor;

      // 17, 24 and 20 are the MIDP anchors HCENTER|TOP, RIGHT|TOP and LEFT|TOP; x moves back from
      // the left edge to the matching reference point.
      if (this.hasFlags(1024))
      {
        anchor = 17;
        x += this.width >> 1;
      }
      else if (this.hasFlags(512))
      {
        anchor = 24;
        x += this.width;
      }
      else
      {
        anchor = 20;
      }

      GameView.drawLines(graphics, this.fontId, (String[])this.data, x, y, anchor, textColor);
    }
    else if (this.kind == 5)
    {
      int anchor;

      if (this.hasFlags(1024))
      {
        anchor = 17;
        x += this.width >> 1;
      }
      else if (this.hasFlags(512))
      {
        anchor = 24;
        x += this.width;
      }
      else
      {
        anchor = 20;
      }

      Object[] parts = (Object[])this.data;
      MenuItem source = (MenuItem)parts[0];
      String[][] choices = (String[][])parts[1];
      // The source entry's selected value must be a valid index into choices.
      GameView.drawLines(graphics, this.fontId, choices[source.selected], x, y, anchor, textColor);
    }
    else if (this.kind == 6)
    {
      SpriteSheet sprite = (SpriteSheet)this.data;
      sprite.drawFrame(graphics, x, y, this.selected, false);
    }
    else if (this.kind == 7)
    {
      MenuItem[] children = (MenuItem[])this.data;

      int offsetY = 0;

      for (int index = 0; index < children.length; ++index)
      {
        if (children[index] != null)
        {
          // Flag 128 centres each child vertically, 256 aligns it to the bottom, and otherwise it
          // sits at the top; padTop is subtracted because y already includes it.
          if (this.hasFlags(128))
          {
            offsetY = (this.height - children[index].height >> 1) - this.padTop;
          }
          else if (this.hasFlags(256))
          {
            offsetY = this.height - this.padTop - children[index].height;
          }

          children[index].paint(graphics, x, y + offsetY, frameColor, textColor);
          x += children[index].width;
        }
      }
    }

    if (this.hasFlags(32))
    {
      // Flag 64 frames only the content area, grown by one pixel on each side.
      GameView.drawFrame(graphics, frameX, frameY, this.width, this.height, 1, -1, frameColor);
    }

    if (this.hasFlags(64))
    {
      GameView.drawFrame(graphics, frameX + this.padLeft - 1, frameY + this.padTop - 1, this.width - this.padLeft - this.padRight + 2, this.height - this.padTop - this.padBottom + 2, 1, -1, frameColor);
    }
  }

  final void handleEvent (int event, int value)
  {
    if (this.kind == 7)
    {
      MenuItem[] children = (MenuItem[])this.data;

      for (int index = 0; index < children.length; ++index)
      {
        if (children[index] != null) 
        {
          children[index].handleEvent(event, value);
        }
      }

      // After forwarding, the row lays itself out again because children may have changed size.
      this.layout();
    }

    if (this.kind == 1 && event == this.commandId)
    {
      this.selected = (byte)value;
    }

    // Event 8 stores the value as a one-byte record in Settings slot 3, copies it into
    // Match.savedLanguage and lays the entry out again, so its size follows the current strings.
    if (event == 8 && (this.kind == 1 || this.kind == 2 || this.kind == 3))
    {
      byte[] buffer = new byte[] {(byte)value};
      Settings.saveData(buffer, 3);
      Match.savedLanguage = buffer[0];
      this.layout();
    }
  }
}
