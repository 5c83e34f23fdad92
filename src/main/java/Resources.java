/*
 * Loads packed animations of shapes and bitmaps into short arrays, plays them frame by frame, and
 * draws them with MIDP Graphics, building each bitmap as an in-memory PNG file. loadData parses a
 * resource into the layout documented on it and calls cacheImage for each bitmap box. cacheImage
 * decodes the pixels through encodePng into a slot of four parallel static arrays that every
 * instance shares. An instance holds several such arrays as sequences: its constructor raises the
 * use counts of their bitmap slots, and release lowers them and frees slots that reach zero for
 * reuse. update advances frameIndex and frameOffset by elapsed time, and draw walks the current
 * frame's boxes relative to originX and originY.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Resources {
	private static final boolean hasExtraByte = "null".equals("null");

	static {
		new Hashtable();
	}

	/**
	 * Each entry has the loadData layout; sequence selects the one being played.
	 */
	private short[][] sequences;
	/**
	 * frameOffset is where the current frame's body starts inside the current sequence, with the
	 * reuse bit already cleared.
	 */
	public int sequence, frameIndex, frameOffset;
	/**
	 * Delay of the current frame, in the same units that update receives.
	 */
	private int frameDelay;
	public boolean gradientEnabled;
	/**
	 * Read only when gradientEnabled is set, and only for type 5 boxes: rows outside gradientY to
	 * gradientY+gradientHeight-1 are skipped, and gradientOffset is added to every color channel.
	 */
	public int gradientY, gradientHeight, gradientOffset;
	public int elapsed, originX, originY;
	/**
	 * finished is set only when a non-looping sequence runs past its last frame; repeatFrame makes
	 * update discard leftover time.
	 */
	private boolean repeatFrame, looping, finished;
	/**
	 * These four arrays are indexed by cache slot: the image, the number of frame references from
	 * live instances, the resource id (-1 while the slot is free), and params (palette index in
	 * the low 11 bits, scale minus one above them). They grow together, one slot at a time.
	 */
	private static Image[] images = new Image[0];
	private static int[] useCounts = new int[0];
	private static int[] cacheKeys = new int[0];
	private static int[] cacheParams = new int[0];
	/**
	 * Count of slots whose key is -1 and which cacheImage can reuse before it grows the arrays.
	 */
	private static int freeSlots;
	private static int[][] palettes;
	/**
	 * Built on first use by crc32 and dropped by resetCrcTable.
	 */
	private static int[] crcTable;

	/**
	 * Every bitmap slot named by any frame gains one use per reference here, so release must be
	 * called once for the counts to drop back. Playback starts on sequence 0 with repeatFrame set.
	 */
	public Resources(short[][] sequences, boolean loop) {
		this.sequences = sequences;
		for (int i = this.sequences.length; --i >= 0;) adjustUseCounts(sequences[i], 1);
		play(0, loop, true);
	}

	public final int getFrameCount() {
		return sequences[sequence][4];
	}

	/**
	 * Result layout: [0..3] are bounds x, y, w, h and [4] is the frame count. Each frame i has a
	 * (body offset, delay) pair at 5+2i. A body is a polygon count with 5 shorts per polygon, then
	 * a box count, then boxes. Type 0 boxes take 4 shorts; other types take 7, or 9 for type 5.
	 * adjustUseCounts and draw walk the same layout.
	 */
	public static final short[] loadData(int id) {
		final byte[] src = Platform.loadBytes(id);
		int pos = 0;
		// The first two bytes are big-endian. Bit 15 selects one-byte coordinates, bit 14 marks
		// frame headers, and the other 14 bits give the length of the result in shorts, so that
		// length must cover the whole layout.
		int flags = src[pos++] << 8 | src[pos++] & 0xff;
		short[] data = new short[(short)(flags & ~(1 << 15 | 1 << 14))];
		boolean hasFrameHeaders = (flags & (1 << 14)) == (1 << 14), oneByteCoords = (flags & (1 << 15)) == (1 << 15);
		// Without frame headers there is exactly one frame, and its delay stays Short.MAX_VALUE.
		data[4] = 1;
		if (hasFrameHeaders) data[4] = (short)src[pos++];
		if (oneByteCoords) {
			// In one-byte mode x and y are signed while width and height are unsigned.
			data[0] = (short)src[pos++];
			data[1] = (short)src[pos++];
			data[2] = (short)(src[pos++] & 0xff);
			data[3] = (short)(src[pos++] & 0xff);
		}
		else {
			data[0] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
			data[1] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
			data[2] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
			data[3] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
		}
		// frame table (offset, delay) pairs come first, frame bodies follow
		int j = 5 + (data[4] << 1);
		for (int i = 0; i < data[4]; ++i) {
			int frameStart = j;
			short sourceFrame = -1, delay = Short.MAX_VALUE;
			if (hasFrameHeaders) {
				sourceFrame = (short)src[pos++];
				delay = (short)(src[pos++] << 8 | src[pos++] & 0xff);
			}
			// A sourceFrame other than -1 must name an earlier frame, because its table entry is
			// copied before later frames are filled. The copy sets the top bit: offset 7 becomes
			// 0x8007, which is negative as a short, so adjustUseCounts skips it and that body's
			// images are counted only once.
			if (sourceFrame == -1) {
				// The source gives the box count before the polygon count, but the result stores
				// polygons first and puts the box count after them.
				short boxCount = (short)(src[pos++] & 0xff);
				short polygonCount = (short)(src[pos++] & 0xff);
				data[j++] = polygonCount;
				while (--polygonCount >= 0) {
					// Each polygon is one unsigned byte followed by four coordinates, 5 shorts in
					// all.
					data[j++] = (short)(src[pos++] & 0xff);
					if (oneByteCoords) {
						data[j++] = (short)src[pos++];
						data[j++] = (short)src[pos++];
						data[j++] = (short)(src[pos++] & 0xff);
						data[j++] = (short)(src[pos++] & 0xff);
					}
					else {
						data[j++] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
						data[j++] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
						data[j++] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
						data[j++] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
					}
				}
				data[j++] = boxCount;
				while (--boxCount >= 0) {
					// The header byte packs the type in bits 0-2, the scale minus one in bits 3-5
					// and the transform flags in bits 6-7. For example 0x53 gives type 3, scale 3
					// and flags 1.
					short type = (short)(src[pos] & 7);
					data[j++] = type;
					int scale = (src[pos] >> 3 & 7) + 1, transformFlags = src[pos++] >> 6 & 3;
					if (type == 0) {
						// A bitmap box stores x, y and a cache handle. The image is built here
						// while parsing, so the stored handle is final.
						int imageId = Platform.readInt(src, pos);
						pos += 4;
						int paletteIndex = 0;
						// This flag is always true as written, so a fifth byte always follows the
						// four id bytes.
						if (hasExtraByte) paletteIndex = src[pos++] & 0xff;
						if (oneByteCoords) {
							data[j++] = (short)src[pos++];
							data[j++] = (short)src[pos++];
						}
						else {
							data[j++] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
							data[j++] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
						}
						data[j++] = cacheImage(imageId, paletteIndex, transformFlags, scale);
					}
					else {
						// A shape box stores its color as two shorts, the high part from one byte
						// and the low 16 bits from two bytes, followed by four coordinates, or six
						// for a type 5 triangle.
						data[j++] = (short)(src[pos++] & 0xffff);
						data[j++] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
						if (oneByteCoords) {
							data[j++] = (short)src[pos++];
							data[j++] = (short)src[pos++];
							if (type == 5) {
								data[j++] = (short)src[pos++];
								data[j++] = (short)src[pos++];
								data[j++] = (short)src[pos++];
								data[j++] = (short)src[pos++];
							}
							else if (type == 3) {
								data[j++] = (short)src[pos++];
								data[j++] = (short)src[pos++];
							}
							else {
								// In one-byte mode, types other than 3 and 5 read their last two
								// values as unsigned sizes.
								data[j++] = (short)(src[pos++] & 0xff);
								data[j++] = (short)(src[pos++] & 0xff);
							}
						}
						else {
							data[j++] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
							data[j++] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
							data[j++] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
							data[j++] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
							if (type == 5) {
								data[j++] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
								data[j++] = (short)(src[pos++] << 8 | src[pos++] & 0xff);
							}
						}
					}
				}
				// The offset is written only after the body, so j already points past it for the
				// next frame.
				data[5 + (i << 1)] = (short)frameStart;
			}
			else {
				// reuse the body of an earlier frame, marked by the top bit
				data[5 + (i << 1)] = (short)(data[5 + (sourceFrame << 1)] | (1 << 15));
			}
			data[6 + (i << 1)] = delay;
		}
		return data;
	}

	public final void moveToPoint(int anchor) {
		// Storing the point minus the camera keeps the sprite fixed in the world: getX adds the
		// camera back at read time.
		originX = pointX(anchor)-MissionScreen.cameraX;
		originY = pointY(anchor)-MissionScreen.cameraY;
	}

	/**
	 * MissionScreen.missionData starts with 2-byte offsets; each record holds a signed x at +1 and
	 * y at +3. After moveToPoint, originX equals the stored value whatever the camera position.
	 */
	public static final int pointX(int anchor) {
		byte[] table = MissionScreen.missionData;
		anchor <<= 1;
		// Entry anchor of the offset table gives the record start, so anchor 3 reads bytes 6 and
		// 7. The signed 16-bit x is then read one byte into that record.
		int off = ((table[anchor] << 8 | table[anchor+1] & 0xff)+1);
		return (short)(table[off] << 8 | table[off+1] & 0xff)+MissionScreen.cameraX;
	}

	public static final int pointY(int anchor) {
		byte[] table = MissionScreen.missionData;
		anchor <<= 1;
		int off = ((table[anchor] << 8 | table[anchor+1] & 0xff)+3);
		return (short)(table[off] << 8 | table[off+1] & 0xff)+MissionScreen.cameraY;
	}

	public final int getX() {
		return originX+MissionScreen.cameraX;
	}

	public final int getY() {
		return originY+MissionScreen.cameraY;
	}

	public final short[] getData() {
		return sequences[sequence];
	}

	/**
	 * Can step several frames in one call. Example: with 100 ms delays, update(250) steps twice
	 * and leaves elapsed at 50. With repeatFrame set, elapsed resets to 0, so there is at most one
	 * step per call. Every delay must be positive or this loop never ends.
	 */
	public final void update(int elapsed) {
		for (this.elapsed += elapsed; this.elapsed >= frameDelay;) {
			// The test repeats while at least one delay fits, and a non-looping sequence at its
			// end keeps reloading its last frame until the time runs out.
			if (repeatFrame) this.elapsed = 0;
			else this.elapsed -= frameDelay;
			short[] seq = sequences[sequence];
			int numFrames = seq[4];
			// A looping sequence wraps to frame 0. Otherwise frameIndex is pinned to the last
			// frame and finished is set.
			if (++frameIndex >= numFrames) {
				frameIndex = 0;
				if (!looping) {
					finished = true;
					frameIndex = numFrames-1;
				}
			}
			int idx = 5+(frameIndex << 1);
			// The mask clears the reuse bit that loadData sets, so a reused frame points at its
			// source body.
			frameOffset = seq[idx++] & ((1 << 15)-1);
			frameDelay = seq[idx];
		}
	}

	/**
	 * Draws the frame that would show delta ms later, then restores frameIndex, elapsed,
	 * frameDelay, frameOffset and finished. Returns the drawn frame's offset.
	 */
	public final int getFrameAfter(Graphics g, int x, int y, int delta) {
		// The sequence is not changed by update, so only these five fields need saving and
		// restoring around the draw.
		final int frameOffset = this.frameOffset, frameIndex = this.frameIndex, elapsed = this.elapsed, frameDelay = this.frameDelay;
		final boolean finished = this.finished;
		update(delta);
		draw(g, x, y);
		this.finished = finished;
		this.frameIndex = frameIndex;
		this.elapsed = elapsed;
		this.frameDelay = frameDelay;
		final int newFrameOffset = this.frameOffset;
		this.frameOffset = frameOffset;
		return newFrameOffset;
	}

	public final void draw(Graphics g, int x, int y) {
		short[] seq = sequences[sequence];
		// Box coordinates are added to x minus the anchor x plus originX. For example, x 100,
		// anchor x 10 and originX 5 give 95.
		x -= seq[0]-originX;
		y -= seq[1]-originY;
		// Skips the polygon count and its 5 shorts per polygon to reach the box count. draw
		// renders only boxes, and polygons are never drawn.
		int i = frameOffset+seq[frameOffset]*5+1;
		int numPieces = seq[i];
		int type, color;
		while (--numPieces >= 0) {
			type = seq[++i];
			if (type == 0) {
				int imgX = x+seq[++i];
				int imgY = y+seq[++i];
				int handle = seq[++i];
				// The low 11 bits of the handle are the slot and bits 13-14 are the transform
				// flags from the box header.
				Image img = images[handle & ((1 << 11)-1)];
				handle >>>= 13;
				if (handle != 0) {
					int transform = 0;
					// These map to MIDP Sprite transforms: bit 0 gives TRANS_MIRROR (2), bit 1
					// gives TRANS_MIRROR_ROT180 (1), and both give TRANS_ROT180 (3). Anchor 20 is
					// TOP|LEFT.
					if ((handle & 1) != 0) transform = 2;
					if ((handle & 2) != 0) transform |= 1;
					g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, imgX, imgY, 20);
				}
				else g.drawImage(img, imgX, imgY, 20);
			}
			else {
				// Rebuilds the color from the two shorts stored by loadData, with the high short
				// shifted into the upper half.
				color = seq[++i] << 16 | (seq[++i] & 0xffff);
				g.setColor(color);
				if (type == 3) { // line
					int x1 = x+seq[++i];
					int y1 = y+seq[++i];
					int x2 = x+seq[++i];
					int y2 = y+seq[++i];
					g.drawLine(x1, y1, x2, y2);
				}
				else if (type == 2) { // outline rectangle
					int xCorner = x+seq[++i], yCorner = y+seq[++i];
					int w = seq[++i], h = seq[++i];
					g.drawRect(xCorner, yCorner, w, h);
				}
				else if (type == 1) { // fill rectangle
					int xCorner = x+seq[++i], yCorner = y+seq[++i];
					int w = seq[++i], h = seq[++i];
					g.fillRect(xCorner, yCorner, w, h);
				}
				else {
					if (type == 5) {
						// A gradient triangle ignores the box color, because it sets its own color
						// on every row.
						if (gradientEnabled) {
							int corner1X = x+seq[++i], corner1Y = y+seq[++i];
							int corner2X = x+seq[++i], corner2Y = y+seq[++i];
							int corner3X = x+seq[++i], corner3Y = y+seq[++i];
							fillGradientTriangle(g, corner1X, corner1Y, corner2X, corner2Y, corner3X, corner3Y, gradientY, gradientHeight, gradientOffset);
						}
						else {
							int corner1X = x+seq[++i], corner1Y = y+seq[++i];
							int corner2X = x+seq[++i], corner2Y = y+seq[++i];
							int corner3X = x+seq[++i], corner3Y = y+seq[++i];
							fillTriangle(g, corner1X, corner1Y, corner2X, corner2Y, corner3X, corner3Y);
						}
					}
					else {
						// Every remaining type (4, 6 and 7) is drawn as an ellipse with x and y
						// radii.
						int xCenter = x+seq[++i], yCenter = y+seq[++i];
						int xRadius = seq[++i], yRadius = seq[++i];
						fillCircle(g, xCenter, yCenter, xRadius, yRadius);
					}
				}
			}
		}
	}

	private static void fillCircle(Graphics g, int xCenter, int yCenter, int width, int height) {
		final int sqHeight = height*height;
		// k is height/width in 8.8 fixed point, so x*x*kSq>>16 approximates x²h²/w² and the test
		// keeps points inside the ellipse. width must not be zero.
		final int k = (height << 8)/width, kSq = k*k;
		for (int y = -height; y <= 0; ++y) {
			final int sqY = y*y;
			final int c = sqHeight-sqY;
			// For each row from the top to the center, this finds the widest half-span that fits
			// and draws it and its mirror row below. With width and height both 2, row -2 has c 0
			// and only x 0 fits.
			for (int x = width; x >= 0; --x) {
				if (((x*x*kSq) >> 16) <= c) {
					g.fillRect(xCenter-x-1, yCenter+y, (x << 1) | 1, 1);
					g.fillRect(xCenter-x-1, yCenter-y-0, (x << 1) | 1, 1);
					break;
				}
			}
		}
	}

	/**
	 * The vertices are sorted by y, then rows y1..y3-1 are filled as horizontal spans. The bottom
	 * row y3 is never filled.
	 */
	public static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		int t = y1;
		if (y1 > y3) {
			y1 = y3;
			y3 = t;
			t = x1;
			x1 = x3;
			x3 = t;
		}
		if (y1 > y2) {
			t = y2;
			y2 = y1;
			y1 = t;
			t = x2;
			x2 = x1;
			x1 = t;
		}
		if (y2 > y3) {
			t = y2;
			y2 = y3;
			y3 = t;
			t = x2;
			x2 = x3;
			x3 = t;
		}
		// Edge positions use 16.16 fixed point. e1 runs along the long edge top to bottom, e2 top
		// to middle, and e3 middle to bottom.
		int xa = x1 << 16,
		xb = x2 << 16,
		xc = x3 << 16;
		// Math.max keeps a flat edge from dividing by zero.
		int e1 = ((xc-xa)*1)/Math.max(y3-y1, 1),
		e2 = ((xb-xa)*1)/Math.max(y2-y1, 1),
		e3 = ((xc-xb)*1)/Math.max(y3-y2, 1);
		int x = xa, xShort = xa;
		int rowHeight = 1, y1copy = y1, y2copy = y2;
		// A smaller slope on the long edge means it is on the left. For (0,0), (10,10), (0,20), e1
		// is 0 and e2 is 65536, so spans start at x.
		if (e1 <= e2) {
			while (y1copy < y2copy) {
				g.fillRect(x >> 16, y1copy, (xShort >> 16)-(x >> 16), rowHeight);
				x += e1;
				xShort += e2;
				++y1copy;
			}
		}
		else {
			while (y1copy < y2copy) {
				g.fillRect(xShort >> 16, y1copy, (x >> 16)-(xShort >> 16), rowHeight);
				x += e1;
				xShort += e2;
				++y1copy;
			}
		}
		// The lower half continues from the middle vertex along e3, keeping x and y1copy where the
		// upper half stopped.
		xShort = xb;
		y2copy = y3;
		if (xb >= x) {
			while (y1copy < y2copy) {
				g.fillRect(x >> 16, y1copy, (xShort >> 16)-(x >> 16), rowHeight);
				x += e1;
				xShort += e3;
				++y1copy;
			}
		}
		else {
			while (y1copy < y2copy) {
				g.fillRect(xShort >> 16, y1copy, (x >> 16)-(xShort >> 16), rowHeight);
				x += e1;
				xShort += e3;
				++y1copy;
			}
		}
	}

	/**
	 * This uses the same scan as fillTriangle, but each row inside the band gets its own color.
	 */
	private static void fillGradientTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3,
	int gradientY, int gradientHeight, int gradientOffset) {
		int t = y1;
		if (y1 > y3) {
			y1 = y3;
			y3 = t;
			t = x1;
			x1 = x3;
			x3 = t;
		}
		if (y1 > y2) {
			t = y2;
			y2 = y1;
			y1 = t;
			t = x2;
			x2 = x1;
			x1 = t;
		}
		if (y2 > y3) {
			t = y2;
			y2 = y3;
			y3 = t;
			t = x2;
			x2 = x3;
			x3 = t;
		}
		int xa = x1 << 16,
		xb = x2 << 16,
		xc = x3 << 16;
		int e1 = ((xc-xa)*1)/Math.max(y3-y1, 1),
		e2 = ((xb-xa)*1)/Math.max(y2-y1, 1),
		e3 = ((xc-xb)*1)/Math.max(y3-y2, 1);
		int x = xa, xShort = xa;
		int rowHeight = 1, y1copy = y1, y2copy = y2;
		if (e1 <= e2) {
			while (y1copy < y2copy) {
				if (y1copy >= gradientY && y1copy < gradientY+gradientHeight) {
					// Across the band, red falls by 50, green rises by 1 and blue rises by 8, each
					// clamped to 0..255. With gradientY 0, height 11 and offset 0, row 10 gives
					// 155, 18, 21. gradientHeight minus one is a divisor, so a band height of 1
					// throws ArithmeticException.
					int r = Math.max(Math.min(205+-50*(y1copy-gradientY)/(gradientHeight-1)+gradientOffset, 255), 0);
					int gr = Math.max(Math.min(17+1*(y1copy-gradientY)/(gradientHeight-1)+gradientOffset, 255), 0);
					int b = Math.max(Math.min(13+8*(y1copy-gradientY)/(gradientHeight-1)+gradientOffset, 255), 0);
					g.setColor(r << 16 | gr << 8 | b);
					g.fillRect(x >> 16, y1copy, (xShort >> 16)-(x >> 16), rowHeight);
				}
				x += e1;
				xShort += e2;
				++y1copy;
			}
		}
		else {
			while (y1copy < y2copy) {
				if (y1copy >= gradientY && y1copy < gradientY+gradientHeight) {
					int r = Math.max(Math.min(205+-50*(y1copy-gradientY)/(gradientHeight-1)+gradientOffset, 255), 0);
					int gr = Math.max(Math.min(17+1*(y1copy-gradientY)/(gradientHeight-1)+gradientOffset, 255), 0);
					int b = Math.max(Math.min(13+8*(y1copy-gradientY)/(gradientHeight-1)+gradientOffset, 255), 0);
					g.setColor(r << 16 | gr << 8 | b);
					g.fillRect(xShort >> 16, y1copy, (x >> 16)-(xShort >> 16), rowHeight);
				}
				x += e1;
				xShort += e2;
				++y1copy;
			}
		}
		xShort = xb;
		y2copy = y3;
		if (xb >= x) {
			while (y1copy < y2copy) {
				if (y1copy >= gradientY && y1copy < gradientY+gradientHeight) {
					int r = Math.max(Math.min(205+-50*(y1copy-gradientY)/(gradientHeight-1)+gradientOffset, 255), 0);
					int gr = Math.max(Math.min(17+1*(y1copy-gradientY)/(gradientHeight-1)+gradientOffset, 255), 0);
					int b = Math.max(Math.min(13+8*(y1copy-gradientY)/(gradientHeight-1)+gradientOffset, 255), 0);
					g.setColor(r << 16 | gr << 8 | b);
					g.fillRect(x >> 16, y1copy, (xShort >> 16)-(x >> 16), rowHeight);
				}
				x += e1;
				xShort += e3;
				++y1copy;
			}
		}
		else {
			while (y1copy < y2copy) {
				if (y1copy >= gradientY && y1copy < gradientY+gradientHeight) {
					int r = Math.max(Math.min(205+-50*(y1copy-gradientY)/(gradientHeight-1)+gradientOffset, 255), 0);
					int gr = Math.max(Math.min(17+1*(y1copy-gradientY)/(gradientHeight-1)+gradientOffset, 255), 0);
					int b = Math.max(Math.min(13+8*(y1copy-gradientY)/(gradientHeight-1)+gradientOffset, 255), 0);
					g.setColor(r << 16 | gr << 8 | b);
					g.fillRect(xShort >> 16, y1copy, (x >> 16)-(xShort >> 16), rowHeight);
				}
				x += e1;
				xShort += e3;
				++y1copy;
			}
		}
	}

	public final void play(int which, boolean looping, boolean repeatFrame) {
		sequence = which;
		// setFrame resets elapsed and finished before the new flags take effect.
		setFrame(0);
		this.looping = looping;
		this.repeatFrame = repeatFrame;
	}

	public final void setFrame(int which) {
		short[] data = sequences[sequence];
		frameIndex = which;
		// which must be a valid frame index. The reuse bit is masked off just as update does.
		frameOffset = data[5+(frameIndex << 1)] & ((1 << 15)-1);
		frameDelay = data[5+(frameIndex << 1)+1];
		finished = false;
		elapsed = 0;
	}

	public final boolean isFinished() {
		// A looping animation never reports finished.
		if (looping || !finished) return false;
		return true;
	}

	public final int getAnchorX() {
		return sequences[sequence][0];
	}

	public final int getAnchorY() {
		return sequences[sequence][1];
	}

	public final int getWidth() {
		return sequences[sequence][2];
	}

	public final int getHeight() {
		return sequences[sequence][3];
	}

	/**
	 * Slots whose count drops to zero are marked free for reuse. A second call does nothing
	 * because sequences is then null.
	 */
	public final void release() {
		if (sequences != null) {
			for (int i = sequences.length; --i >= 0;) adjustUseCounts(sequences[i], -1);
			for (int i = useCounts.length; --i >= 0;) {
				// A slot is cleared only when nothing references it and it still holds an image,
				// so slots that are already free are not counted twice.
				if (useCounts[i] > 0 || images[i] == null) continue;
				useCounts[i] = 0;
				images[i] = null;
				// The -1 key lets cacheImage find this slot through indexOf.
				cacheKeys[i] = -1;
				++freeSlots;
			}
			sequences = null;
		}
	}

	public static final void loadPalettes() throws IOException {
		DataInputStream dis = Platform.openStream(131420);
		int numPalettes;
		// The stream gives a palette count followed by one resource id per palette. Each palette
		// resource holds 3-byte RGB entries.
		palettes = new int[numPalettes = dis.readInt()][];
		for (int p = 0; p < numPalettes; ++p) {
			final byte[] data = Platform.loadBytes(dis.readInt());
			int i = (palettes[p] = new int[data.length/3]).length;
			while (--i >= 0) {
				// Each entry is stored as RGB shifted left 8 with 0xff below it, and encodePng
				// writes back only the top three bytes.
				palettes[p][i] = (data[i*3] & 0xff) << 24 | (data[i*3+1] & 0xff) << 16
				| (data[i*3+2] & 0xff) << 8 | 0xff;
			}
		}
		dis.close();
	}

	public static final Image loadImage(int imageId) {
		byte[] data = Platform.loadBytes(imageId);
		// Byte 1 of the record holds the pixel resource id as an int, and byte 5 holds the palette
		// index.
		int id = Platform.readInt(data, 1);
		byte[] rgb = Platform.loadBytes(id);
		int w = (rgb[0] << 8 | rgb[1] & 0xff), h = rgb[2] << 8 | rgb[3] & 0xff;
		int colorIdx = data[5] & 0xff;
		// An index of 254 or more means direct RGBA pixels starting after the 4-byte size header.
		// Any other index selects a palette, with pixel indices starting at byte 12.
		if ((colorIdx & ((1 << 11)-1)) >= 254) data =
		encodePng(null, rgb, w, h, 255, 4, 0, 1);
		else data =
			encodePng(palettes[colorIdx & ((1 << 11)-1)], rgb, w, h, -1, 12, 0, 1);
		return Image.createImage(data, 0, data.length);
	}

	private static final short cacheImage(int rgbID, int params, int transformFlags, int scale) {
		// The cache key is the pixel id together with params, so the same pixels at another scale
		// or palette get their own slot.
		params = params | (scale-1) << 11;
		int imageIdx;
		// indexOf returns the highest slot with this id, and the lookup is a hit only if that
		// slot's params also match.
		if ((imageIdx = indexOf(cacheKeys, rgbID)) != -1 && cacheParams[imageIdx] == params) return
		(short)(imageIdx | (transformFlags << 13));
		// With no free slot, the four arrays each grow by one and the new slot's use count starts
		// at 0. Otherwise the first -1 key found is reused.
		if (freeSlots == 0) {
			Image[] temp = new Image[(imageIdx = images.length)+1];
			System.arraycopy(images, 0, temp, 0, imageIdx);
			images = temp;
			cacheKeys = appendInt(cacheKeys, rgbID);
			cacheParams = appendInt(cacheParams, params);
			useCounts = appendInt(useCounts, 0);
		}
		else {
			imageIdx = indexOf(cacheKeys, -1);
			cacheKeys[imageIdx] = rgbID;
			cacheParams[imageIdx] = params;
			--freeSlots;
		}
		byte[] data = Platform.loadBytes(rgbID);
		int w = (data[0] << 8 | data[1] & 0xff), h = data[2] << 8 | data[3] & 0xff;
		// This is the same direct or palette choice as loadImage, with the box scale passed as the
		// pixel size.
		if ((params & ((1 << 11)-1)) >= 254) data = encodePng(null, data, w, h, 255, 4, 0,
		scale);
		else data = encodePng(palettes[params & ((1 << 11)-1)], data, w, h, -1, 12, 0,
			scale);
		images[imageIdx] = Image.createImage(data, 0, data.length);
		cacheParams[imageIdx] = params;
		return (short)(imageIdx | (transformFlags << 13));
	}

	private static final void adjustUseCounts(short[] data, int n) {
		// This walks frame bodies exactly as draw does, adding n to the use count of each bitmap
		// slot.
		for (int j = data[4]; --j >= 0;) {
			final int start = data[5+(j << 1)];
			// Reused frames have the top bit set and are negative, so their shared body is visited
			// once, under its source frame.
			if (start < 0) continue;
			int i = start+data[start]*5+1, numPieces = data[i++];
			do {
				if (--numPieces < 0) break;
				int type = data[i];
				if (type == 0) {
					// Bitmap boxes take 4 shorts, shape boxes 7, and type 5 boxes 2 more, matching
					// loadData.
					final int idx = data[i+3] & ((1 << 11)-1);
					useCounts[idx] += n;
					i += 4;
				}
				else {
					i += 7;
					if (type == 5) i += 2;
				}
			}
			while (true);
		}
	}

	/**
	 * Searches from the end, and returns -1 for a null array or no match.
	 */
	private static final int indexOf(int[] a, int v) {
		if (a != null) {
			for (int i = a.length; --i >= 0;) {
				if (a[i] == v) return i;
			}
		}
		return -1;
	}

	private static final int[] appendInt(int[] a, int v) {
		final int[] newArray = new int[a.length+1];
		System.arraycopy(a, 0, newArray, 0, a.length);
		newArray[a.length] = v;
		return newArray;
	}

	/**
	 * Builds an uncompressed PNG. It is RGBA at 4 bytes per pixel when paletteEntry is not -1, or
	 * indexed at 1 byte with PLTE and tRNS chunks. Each source pixel is repeated pixelSize times
	 * in both directions.
	 */
	public static final byte[] encodePng(int[] palette, byte[] rgb, int w, int h, int paletteEntry, int start, int flip, int pixelSize) {
		final boolean flipHorizontal = (flip & 1) > 0, flipVertical = (flip & 2) > 0;
		int bytesPerPixel = 4, origBytesPerPixel = 4, paletteSize = 0;
		if (paletteEntry == -1) {
			bytesPerPixel = 1;
			origBytesPerPixel = 1;
			paletteSize = 3*palette.length+4+4+4+1+4+4+4;
		}
		int maxDataSize = 65531;
		int origWidth = w;
		int height = h*pixelSize, width = w*pixelSize;
		// largest stored deflate block that holds whole rows
		int maxBlockSize = maxDataSize-maxDataSize%(width*bytesPerPixel+1);
		int rawLen = width*height*bytesPerPixel+height;
		// Rounds up. A 10 by 20 RGBA image has rawLen 820 and needs 1 block, and rawDataSize is
		// then 6 + 820 + 5 = 831.
		int numBlocks = (rawLen-1)/maxBlockSize+1;
		int rawDataSize = 6+rawLen+numBlocks*5;
		// 37 covers the 8-byte signature, the 25-byte IHDR chunk and the IEND length, and the
		// final 8 bytes finish IEND.
		byte[] rawData = new byte[37+paletteSize+4+4+rawDataSize+4+8];
		int crc;
		int pos = 0;
		// These are the PNG signature, then IHDR with length 13 and bit depth 8.
		rawData[pos++] = (byte)-119;
		rawData[pos++] = 80;
		rawData[pos++] = 78;
		rawData[pos++] = 71;
		rawData[pos++] = 13;
		rawData[pos++] = 10;
		rawData[pos++] = 26;
		rawData[pos++] = 10;
		rawData[pos++] = 0;
		rawData[pos++] = 0;
		rawData[pos++] = 0;
		rawData[pos++] = 13;
		rawData[pos++] = 73;
		rawData[pos++] = 72;
		rawData[pos++] = 68;
		rawData[pos++] = 82;
		rawData[pos++] = 0;
		rawData[pos++] = 0;
		rawData[pos++] = (byte)(width >> 8);
		rawData[pos++] = (byte)width;
		rawData[pos++] = 0;
		rawData[pos++] = 0;
		rawData[pos++] = (byte)(height >> 8);
		rawData[pos++] = (byte)height;
		rawData[pos++] = 8;
		// Color type 6 is RGBA and 3 is indexed. The last three bytes select deflate, adaptive
		// filtering and no interlace.
		rawData[pos++] = paletteEntry != -1 ? (byte)6 : (byte)3;
		rawData[pos++] = 0;
		rawData[pos++] = 0;
		rawData[pos++] = 0;
		// The CRC covers the chunk type and data, but not the length.
		crc = crc32(rawData, 12, 13+4);
		rawData[pos++] = (byte)(crc >> 24);
		rawData[pos++] = (byte)(crc >> 16);
		rawData[pos++] = (byte)(crc >> 8);
		rawData[pos++] = (byte)crc;
		if (paletteEntry == -1) {
			// PLTE takes 3 bytes per entry, and its length is written in two bytes only.
			int paletteChunkLen = palette.length*3;
			rawData[pos++] = 0;
			rawData[pos++] = 0;
			rawData[pos++] = (byte)(paletteChunkLen >> 8);
			rawData[pos++] = (byte)paletteChunkLen;
			rawData[pos++] = 80;
			rawData[pos++] = 76;
			rawData[pos++] = 84;
			rawData[pos++] = 69;
			for (int i = 0; i < palette.length; ++i) {
				rawData[pos++] = (byte)(palette[i] >> 24);
				rawData[pos++] = (byte)(palette[i] >> 16);
				rawData[pos++] = (byte)(palette[i] >> 8);
			}
			crc = crc32(rawData, pos-paletteChunkLen-4, paletteChunkLen+4);
			rawData[pos++] = (byte)(crc >>> 24);
			rawData[pos++] = (byte)(crc >>> 16);
			rawData[pos++] = (byte)(crc >>> 8);
			rawData[pos++] = (byte)crc;
			// tRNS: palette index 0 is fully transparent
			rawData[pos++] = 0;
			rawData[pos++] = 0;
			rawData[pos++] = 0;
			rawData[pos++] = 1;
			rawData[pos++] = 116;
			rawData[pos++] = 82;
			rawData[pos++] = 78;
			rawData[pos++] = 83;
			rawData[pos++] = 0;
			crc = crc32(rawData, pos-4-1, 4+1);
			rawData[pos++] = (byte)(crc >>> 24);
			rawData[pos++] = (byte)(crc >>> 16);
			rawData[pos++] = (byte)(crc >>> 8);
			rawData[pos++] = (byte)crc;
		}
		// The IDAT length spans the zlib header, all stored blocks and the Adler-32 trailer.
		rawData[pos++] = (byte)(rawDataSize >> 24);
		rawData[pos++] = (byte)(rawDataSize >> 16);
		rawData[pos++] = (byte)(rawDataSize >> 8);
		rawData[pos++] = (byte)rawDataSize;
		int rawDataChunkStart = pos;
		rawData[pos++] = 73;
		rawData[pos++] = 68;
		rawData[pos++] = 65;
		rawData[pos++] = 84;
		// This is the zlib header for deflate with a 32K window and no preset dictionary.
		rawData[pos++] = 120;
		rawData[pos++] = 1;
		int adler = 1, blockSize = maxBlockSize, y = 0;
		for (int block = 0; block < numBlocks; ++block) {
			// Each block header byte starts at 0, which marks a stored, non-final block. Only the
			// last block sets 1, and it takes whatever bytes remain.
			if (block == numBlocks-1) {
				rawData[pos] = 1; // final block
				blockSize = rawLen-maxBlockSize*(numBlocks-1);
			}
			++pos;
			// stored block length and its one's complement, little-endian
			rawData[pos++] = (byte)blockSize;
			rawData[pos++] = (byte)(blockSize >> 8);
			int nlen = blockSize ^ 0xffff;
			rawData[pos++] = (byte)nlen;
			rawData[pos++] = (byte)(nlen >> 8);
			// Whole rows are copied until the block is full. Because blockSize is a multiple of
			// the row length, no row is split.
			for (int n = 0; y < height && n < blockSize; ++y) {
				++n;
				++pos; // filter type 0
				// Division by pixelSize repeats source rows and columns. With pixelSize 2, output
				// row 5 reads source row 2.
				int srcY = flipVertical ? height-y-pixelSize : y;
				if (pixelSize != 1) srcY /= pixelSize;
				int rowStart = srcY*origWidth;
				for (int x = 0; x < width; ++x) {
					int srcX = flipHorizontal ? width-x-pixelSize : x;
					if (pixelSize != 1) srcX /= pixelSize;
					int idx = start+(rowStart+srcX)*origBytesPerPixel;
					rawData[pos++] = rgb[idx];
					if (paletteEntry != -1) {
						rawData[pos++] = rgb[++idx];
						rawData[pos++] = rgb[++idx];
						rawData[pos++] = rgb[++idx];
					}
					n += bytesPerPixel;
				}
			}
			// Adler-32 covers only the uncompressed bytes of each block, carried from one block to
			// the next.
			adler = adler32(rawData, pos-blockSize, blockSize, adler);
		}
		rawData[pos++] = (byte)(adler >>> 24);
		rawData[pos++] = (byte)(adler >>> 16);
		rawData[pos++] = (byte)(adler >>> 8);
		rawData[pos++] = (byte)adler;
		crc = crc32(rawData, rawDataChunkStart, pos-rawDataChunkStart);
		rawData[pos++] = (byte)(crc >>> 24);
		rawData[pos++] = (byte)(crc >>> 16);
		rawData[pos++] = (byte)(crc >>> 8);
		rawData[pos++] = (byte)crc;
		// This is IEND with zero length and its fixed CRC.
		rawData[pos++] = 0;
		rawData[pos++] = 0;
		rawData[pos++] = 0;
		rawData[pos++] = 0;
		rawData[pos++] = 73;
		rawData[pos++] = 69;
		rawData[pos++] = 78;
		rawData[pos++] = 68;
		rawData[pos++] = (byte)-82;
		rawData[pos++] = 66;
		rawData[pos++] = 96;
		rawData[pos] = (byte)-126;
		return rawData;
	}

	/**
	 * adler carries the running checksum in and must start at 1.
	 */
	private static int adler32(byte[] rawData, int startIdx, int n, int adler) {
		final int ADLER_PRIME = 65521;
		// The sum is kept as two 16-bit halves modulo 65521, starting from the adler value passed
		// in.
		int s1 = adler & 0xffff, s2 = adler >>> 16;
		final int length = n+startIdx;
		for (int i = startIdx; i < length; ++i) {
			s1 = (s1+(rawData[i] & 0xff)) % ADLER_PRIME;
			s2 = (s2+s1) % ADLER_PRIME;
		}
		return (s2 << 16)+s1;
	}

	private static final int crc32(byte[] rawData, int startIdx, int n) {
		// Builds the reflected CRC-32 table with polynomial 0xedb88320. The value stored after the
		// eighth shift is the one that stays.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int i = 0; i < 256; ++i) {
				int c = i;
				for (int k = 8; --k >= 0;) {
					if ((c & 1) != 0) c = 0xedb88320 ^ (c >>> 1);
					else c = c >>> 1;
					crcTable[i] = c;
				}
			}
		}
		int c = 0xffffffff;
		final int len = n+startIdx;
		for (int i = startIdx; i < len; ++i) {
			c = crcTable[(c ^ rawData[i]) & 0xff] ^ (c >>> 8);
		}
		return c ^ 0xffffffff;
	}

	/**
	 * The next crc32 call rebuilds the table.
	 */
	public static final void resetCrcTable() {
		crcTable = null;
	}
}
