import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames are numbered from 1. 0 is empty, and a negative number draws the same frame mirrored.
 * Boxes and spans are {x, y, width, height} short arrays.
 */
final class SpriteSheet {
	// Constant independent pointer of image data (shared data saves heap space)
	private static final byte[] pngHeader = new byte[] {
		(byte)137, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10, };
	private static final byte[] pngEnd = new byte[] {
		(byte)0, (byte)0, (byte)0,(byte)0, (byte)73, (byte)69, (byte)78, (byte)68, (byte)174, (byte)66, (byte)96, (byte)130, };

	Image[] images = null;

	short[] cellBox = null; // predefined fixed-size bounding box shared by all frames

	// top-left cell boundary offset and size for each frame drawn with SpriteSheet.drawFrame
	private short[][] frameBoxes = null;

	private short[][] frameSpans = null; // per-frame spans (fall back to the frame boxes)

	// multidimensional animation-palettes
	byte[][] paletteData = null;
	byte[] paletteIndex = null; // frame delay per palette
	private short[][] frameOffsets = null; // offset pairs

	// hitbox pairs per frame
	private short[][][] frameHitboxes = null;
	int frameCount = 0;

	// grid-packed sprite sheet
	private short[] gridCell = null;

	SpriteSheet(InputStream in) {
		try {
			short[] spans = null; // shared by all frames
			frameCount = Settings.readByte(in);
			short x = (short) Settings.readUnsignedShort(in);
			short y = (short) Settings.readUnsignedShort(in);
			// A zero width or height falls back to the shared GameView.PAD array, which drawFrame
			// tests by identity.
			cellBox = (x == 0) || (y == 0) ? GameView.PAD : new short[] { 0, 0, x, y } ;
			byte[] preamble = null;

			// sheet properties
			short c = Settings.readByte(in);
			for (int i = 0; i < c; ++i) {
				int len = 0;
				// Negative record types carry a 16-bit length, and others an 8-bit one.
				byte type = (byte) in.read();
				if (type < 0) {
					len = Settings.readUnsignedShort(in);
				} else {
					len = Settings.readByte(in);
				}
				switch (type) {
				// The palette record is parsed field by field, and len is not used to skip it.
				// Each palette is a delay byte, a length byte and that many frame numbers. A
				// length of 0 stores null.
				case -1: // animation palettes
					final short paletteCount = Settings.readByte(in);
					paletteIndex = new byte[paletteCount];
					paletteData = new byte[paletteCount][];
					for (int j = 0; j < paletteCount; ++j) {
					paletteIndex[j] = (byte) Settings.readByte(in);
					if ((x=Settings.readByte(in)) > 0) {
						paletteData[j] = new byte[x];
						Settings.readBytes(in, paletteData[j],
							0, paletteData[j].length);
					} else {
						paletteData[j] = null;
					}
					}
					break;
				case 1: // frame box shared by all frames
					spans = new short[] {
					Settings.readByte(in), Settings.readByte(in),
					Settings.readByte(in), Settings.readByte(in) };
					break;
				// Nothing is skipped here, so a type 5 record is expected to declare no payload.
				case 5: break; // no payload is read
				case 2: // animation offsets
					// len counts bytes, so len / 2 offset pairs are read.
					frameOffsets = new short[len / 2][2];
					for (int j = 0; j < frameOffsets.length; j++) {
						frameOffsets[j][0] = Settings.readByte(in);
						frameOffsets[j][1] = Settings.readByte(in);
					}
					break;
				case 3: // grid cell boundary
						gridCell = new short[2]; // grid boundary
						gridCell[0] = Settings.readByte(in); // grid x
						gridCell[1] = Settings.readByte(in);
					break;
				case -2: // constant image data
					preamble = new byte[len];
					Settings.readBytes(in, preamble, 0, preamble.length);
					break;
				default: Settings.skipBytes(in, len);
				}
			}
			images = new Image[frameCount];
			byte[] buffer = null;
			int bufferInflated = 0;
			short[] offset;
			frameBoxes = new short[frameCount][];
			for (int i = 0; i < frameBoxes.length; i++)
			frameBoxes[i] = null;
			// loading SpriteSheet data per qualified frame
			for (int iframe = 0; iframe < frameCount; iframe++) {
				// a non-zero offset gives the frame its own box
				if ((( x = Settings.readByte(in)) | (y= Settings.readByte(in)) ) != 0) {
					frameBoxes[iframe] = new short[]{ x, y, 0, 0 };
				}
				offset = null;
				c = Settings.readByte(in); // frame properties
				for (int j = 0; j < c; ++j) {
					int len = 0;
					byte type = (byte) in.read();
					if (type < 0) {
						len = Settings.readUnsignedShort(in);
					} else {
						len = Settings.readByte(in);
					}
					switch (type) {
					case 1: // frame span
						offset = new short[] {
						Settings.readByte(in), Settings.readByte(in),
						Settings.readByte(in), Settings.readByte(in)
						};
						break;
					case 2: // hitbox data
						short[][] bounding = new short[len / 2][2];
						for (int k = 0; k < bounding.length; k++) {
						bounding[k][0] = Settings.readByte(in);
						bounding[k][1] = Settings.readByte(in);
						}
						if (frameHitboxes == null) {
							frameHitboxes = new short[frameCount][][];
							for (int k = 0; k < frameHitboxes.length; k++)
							frameHitboxes[iframe] = null;
						}
						frameHitboxes[iframe] = bounding;
						break;
					case 4: // frame content size
						x = Settings.readByte(in);
						y = Settings.readByte(in);
						if (frameBoxes[iframe] == null) frameBoxes[iframe] = new short[] { 0, 0, x, y };
						else {
							frameBoxes[iframe][2] = x;
							frameBoxes[iframe][3] = y;
						}
						break;
					default: Settings.skipBytes(in, len); break; // ignore any unknown property
					}
				} // per property
				// frameSpans is allocated only once a span exists. A frame without its own span
				// takes the shared span from the sheet record.
				if (offset != null || spans != null) {
				if (frameSpans == null) {
					frameSpans = new short[frameCount][];
					for (int i = 0; i < frameCount; i++) {
					frameSpans[i] = null;
					}
				}
				frameSpans[iframe] = offset != null ? offset : spans;
				}

				// With a grid, only frame 0 carries image data, and later frames read only their
				// offsets and properties.
				if (gridCell == null || iframe == 0) {
					// rebuild a PNG file: header, IHDR chunk, preamble, remaining chunks, IEND chunk
					final int sizeOfChunk = Settings.readInt(in);
					// The buffer holds pngHeader, then the sizeOfChunk stream bytes with the
					// preamble spliced in after the first 25, then pngEnd. sizeOfChunk must be at
					// least 25.
					buffer = new byte[sizeOfChunk
					+ pngHeader.length
					+ pngEnd.length
					+ (preamble != null ? preamble.length : 0)
					];

					System.arraycopy(pngHeader, 0, buffer, 0, pngHeader.length); // PNG file header
					bufferInflated = pngHeader.length;
					// IHDR chunk: 25 bytes (length, type, 13 data bytes, CRC)
					Settings.readBytes(in, buffer, bufferInflated, 25);
					bufferInflated += 25;
						if (preamble != null) { // => preamble data
						System.arraycopy(preamble, 0, buffer, bufferInflated, preamble.length);
						bufferInflated += preamble.length;
						}
					// remaining image data
					Settings.readBytes(in, buffer, bufferInflated, sizeOfChunk - 25);
					// closing IEND chunk with CRC
					System.arraycopy(pngEnd, 0, buffer, bufferInflated += sizeOfChunk - 25, pngEnd.length);
					images[iframe] = Image.createImage(buffer, 0, buffer.length);
					// Without a grid, a frame with its own offset, or with an image sized unlike
					// the cell, gets a box sized from the decoded image. This replaces any size
					// from a type 4 record.
					if (gridCell == null && ((frameBoxes[iframe] != null)
					|| images[iframe].getWidth() != cellBox[2]
					|| images[iframe].getHeight() != cellBox[3]))  {
						// partial image requires dimensional size
						if (frameBoxes[iframe] == null)
							frameBoxes[iframe] = new short[] {
										0, 0,
										(short)images[iframe].getWidth(),
										(short)images[iframe].getHeight() };
						else { frameBoxes[iframe][2] = (short)images[iframe].getWidth();
							frameBoxes[iframe][3] = (short)images[iframe].getHeight();
						}
					}
				}
			}
			// frames broken down by the grid image
			if (gridCell != null) {
				int gridC = 0, gridR = 0;
				Image row = images[0]; // grid image
				for (int i = 0; i < frameCount; i++) {
					// Frames run left to right, then down. A grid image 64 pixels wide with
					// 16-pixel cells has 4 columns, so zero-based frame 5 is cut at x 16 and y
					// gridCell[1].
					gridC = row.getWidth() / gridCell[0];
					gridR = i % gridC * gridCell[0];
					gridC = i / gridC * gridCell[1];
					images[i] = Image.createImage(row, gridR, gridC,
						frameBoxes[i] != null ? frameBoxes[i][2] : gridCell[0],
						frameBoxes[i] != null ? frameBoxes[i][3] : gridCell[1], 0); // no transform
				}
				// Every frame now has its own image, so drawFrame takes the per-image path for
				// this sheet.
				gridCell = null; // cleanup
			}
		} catch (Throwable thrown) {
			// Checked exceptions such as IOException leave the constructor without being declared.
			// rethrow never returns, and its result only satisfies the throw statement.
			throw rethrow(thrown);
		}
	}

	// rethrows any exception unchanged without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so any Throwable passes through unchanged.
		throw (T) thrown;
	}

	final short[] getFrameBox(int iframe) {
		if (iframe == 0) return GameView.PAD; // empty frame
		// A mirrored frame shares the box of its positive number.
		if (iframe < 0) iframe = -iframe;
		final short[] cell;
		if (frameBoxes == null || (cell =
		frameBoxes[iframe -1]) == null) return cellBox;
		return cell;
	}
	// ground-contact boundary
	final short[] getFrameSpan(int iframe) {
		short[] span = GameView.PAD;
		if (iframe != 0) {
			if (iframe < 0) iframe = -iframe;
			if (frameSpans != null && frameSpans[iframe - 1] != null) {
				// The pre-decrement turns the 1-based number into an array index. The fallback
				// below still passes it 1-based to getFrameBox.
				span = frameSpans[--iframe];
			} else { // default bounding box for frame
				span = getFrameBox(iframe);
			}
		}
		return span;
	}

	final void drawTiled(Graphics g, int toX, int toY,
			int iframe, final boolean flip, int r, int height) {
		int l, t, r2, h;
		l = g.getClipX();
		t = g.getClipY();
		r = l + g.getClipWidth();
		h = t + g.getClipHeight();
		l -= toX;
		t -= toY;
		r -= toX;
		h -= toY;

		// visible range of grid cells
		final int leftSz = ((l - (cellBox[2] - 1)) / cellBox[2]);
		final int hrightSz = (r - 1)/ cellBox[2];

		// Columns are clamped to exactly 0 and rows to -50..-1, so only one column of up to 50
		// cells stacked above toY is drawn, limited to the clip.
		r2 = leftSz <  0 ? 0 : leftSz;
		r = hrightSz > 0 ? 0 : hrightSz;

		final int leftSvert = (t - (cellBox[3] - 1)) / cellBox[3];
		final int hrightSvert = (h - 1)/ cellBox[3];

		h = leftSvert < -50 ? -50 : leftSvert;
		t = hrightSvert > -1 ? -1 : hrightSvert;

		for (; h <= t; ++h) {
			for (l = r2; l <= r; ++l) {
			drawFrame(g, toX + l * cellBox[2],
						 toY + h * cellBox[3], iframe, flip);
			}
		}
	}

	final void drawFrame(Graphics g, int fromX, int fromY, int iframe, boolean flip) {
		if (iframe == 0) return; // empty sprite
		// Uses content box in favor of boundingbox
		// -1 index and negative frames denote frame reversal
		final short[] offset = getFrameBox(iframe);

		// A negative frame toggles the requested flip, so a mirrored frame with flip set draws
		// unmirrored.
		if (iframe < 0) {
				iframe = -iframe - 1;
				flip = !flip;
		} else iframe--;
		// When flipped, the box offset is mirrored inside the cell: a cell width of 32 with box x
		// 4 and width 20 draws at fromX + 8. With the PAD cell the offset is kept as it is.
		if (gridCell == null) {
		if (flip) {
		// transform 2: mirrored horizontally
		g.drawRegion(images[iframe], 0, 0,
			offset[2], offset[3], 2,
			cellBox == GameView.PAD ? fromX + offset[0]
			: fromX + (cellBox[2] - (offset[0] + offset[2])),
			fromY + offset[1],
			0);
		} else
		g.drawImage(images[iframe], fromX +  offset[0],
			fromY +  offset[1], 0);
		} else {
			// compute stripe location to be drawn.
			final int gridC = images[0].getWidth() / gridCell[0];
			final int gridR = iframe % gridC * gridCell[0];
			final int gridV = iframe / gridC * gridCell[1];
			final int trans = flip ? 2 : 0;
			g.drawRegion(images[0], gridR, gridV,
				offset[2], offset[3], trans,
				flip ? (cellBox == GameView.PAD ? fromX + offset[0]
				: fromX + (cellBox[2] - (offset[0] + offset[2])))
				: fromX + offset[0], fromY + offset[1], 0);
		}
	}
}
