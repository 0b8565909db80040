/*
 * Hosts a GameScreen inside an applet: it loads images, audio clips and raw bytes from classpath
 * resources, runs the frame loop, passes key events on and offers drawing helpers. openList picks
 * the resource mode. With a list file, each load method reads the next line of that list into
 * currentPath. Otherwise every load reuses the one path that openList set. runLoop builds a
 * 640x512 back buffer and the GameScreen, then each frame calls update, renders into the buffer
 * and copies the buffer to the applet's screen graphics. stopAllSounds clears the running flag,
 * which ends that loop.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class AppletHost {
	private BufferedReader reader;
	private String currentPath;
	public byte[] fileData;
	private AudioClip[] soundClips;
	private AudioClip[] musicClips;
	private int musicLoaded;
	private int musicCapacity;
	private int soundLoaded;
	private int soundCapacity;
	public byte[] copiedBytes;
	private Graphics screenGraphics;
	private GameScreen game;
	private long sleepMillis;
	private long frameElapsed;
	private boolean running;
	public boolean throttle;
	private boolean useReader;
	private Applet applet;
	private Image backBuffer;
	public boolean flip;
	public boolean alternateFrames;

	public AppletHost(Applet applet) {
		this.currentPath = null;
		this.fileData = null;
		this.copiedBytes = null;
		this.running = true;
		this.throttle = true;
		this.useReader = true;
		this.backBuffer = null;
		this.flip = true;
		this.alternateFrames = false;

		this.applet = applet;
		System.out.println(this.applet.getDocumentBase().toString());
	}

	/**
	 * Fills a 1000x1000 area, which covers the whole 640x512 back buffer; before runLoop has
	 * created the buffer this does nothing.
	 */
	public final void clearBackground(int rgb) {
		if (this.backBuffer != null) {
			Graphics graphics = this.backBuffer.getGraphics();
			graphics.setColor(new Color(rgb));
			graphics.fillRect(0, 0, 1000, 1000);
			graphics.dispose();
		}
	}

	/**
	 * A count of zero skips the array but still sets the capacity to zero, so loadAudioClip of
	 * that type returns -1 at once. Both loaded counters are reset, so ids start again at 1000 and
	 * 2000.
	 */
	public final void allocateAudio(int musicCount, int soundCount) {
		if (musicCount > 0) {
			this.musicClips = new AudioClip[musicCount];
		}

		this.musicCapacity = musicCount;
		if (soundCount > 0) {
			this.soundClips = new AudioClip[soundCount];
		}

		this.soundCapacity = soundCount;
		this.soundLoaded = 0;
		this.musicLoaded = 0;
	}

	/**
	 * In reader mode this opens "/name" as a list of resource paths, one per line, and returns
	 * false if it is missing. In the other mode it only records "/name" as the path that every
	 * later load uses.
	 */
	public final boolean openList(String name, boolean useReader) {
		this.useReader = useReader;
		if (useReader) {
			this.reader = null;
			// A leading slash makes the lookup start at the classpath root instead of this class's
			// package.
			name = "/".concat(name);
			InputStream stream;
			if ((stream = this.getClass().getResourceAsStream(name)) == null) {
				return false;
			}
			this.reader = new BufferedReader(new InputStreamReader(stream));
		} else {
			this.currentPath = "/".concat(name);
		}

		return true;
	}

	/**
	 * This also drops fileData, so callers must take the bytes before closing.
	 */
	public final void closeList() {
		if (this.reader != null) {
			try {
				this.reader.close();
			} catch (IOException ignored) {
			}

			this.reader = null;
		}

		this.fileData = null;
	}

	/**
	 * In reader mode this returns null once the list is used up. waitForID blocks until the image
	 * has finished loading or failed, so size queries made afterwards see the real size.
	 */
	public final Image loadImage() {
		if (this.useReader) {
			try {
				this.currentPath = this.reader.readLine();
			} catch (IOException ignored) {
			}

			if (this.currentPath == null) {
				return null;
			}
		}

		Image image = this.applet.getImage(this.getClass().getResource(this.currentPath));
		MediaTracker tracker = new MediaTracker(this.applet);
		tracker.addImage(image, 1);

		try {
			tracker.waitForID(1);
		} catch (InterruptedException ignored) {
		}

		return image;
	}

	// Returns 1000 + index for music (type 0), 2000 + index for sounds (type 1), or -1
	public final int loadAudioClip(int type) {
		switch (type) {
			case 0:
				// playClip tells music from sounds by id < 2000, so more than 1000 music clips
				// would clash with sound ids. Example: the third music clip gets 1002.
				if (this.musicLoaded == this.musicCapacity) {
					return -1;
				}

				if (this.useReader) {
					try {
						this.currentPath = this.reader.readLine();
					} catch (IOException ignored) {
					}
				}

				if (this.currentPath == null) {
					return -1;
				}

				// Starting and at once stopping the clip makes it fetch its audio here instead of
				// at its first real use.
				this.musicClips[this.musicLoaded] = this.applet.getAudioClip(this.getClass().getResource(this.currentPath));
				this.musicClips[this.musicLoaded].play();
				this.musicClips[this.musicLoaded].stop();
				// The post-increment returns the slot that was just filled: the first music clip
				// gives 1000, and musicLoaded becomes 1.
				return 1000 + this.musicLoaded++;
			case 1:
				if (this.soundLoaded == this.soundCapacity) {
					return -1;
				}

				if (this.useReader) {
					try {
						this.currentPath = this.reader.readLine();
					} catch (IOException ignored) {
					}
				}

				if (this.currentPath == null) {
					return -1;
				}

				this.soundClips[this.soundLoaded] = this.applet.getAudioClip(this.getClass().getResource(this.currentPath));
				this.soundClips[this.soundLoaded].play();
				this.soundClips[this.soundLoaded].stop();
				// Sound ids follow the same pattern: the first sound gives 2000 and the second
				// gives 2001.
				return 2000 + this.soundLoaded++;
			default:
				return -1;
		}
	}

	/**
	 * Needs an open list reader. It moves currentPath to the next line without loading anything.
	 */
	public final boolean hasNextEntry() {
		try {
			this.currentPath = this.reader.readLine();
		} catch (IOException ignored) {
		}

		return this.currentPath != null;
	}

	/**
	 * Reads the whole resource into fileData one byte at a time and returns its length; for
	 * example, a 300-byte resource returns 300. It returns 0 at the end of the list, for a missing
	 * resource or on a read error, and fileData is then left as it was.
	 */
	public final int readResourceBytes() {
		int count = 0;
		if (this.useReader) {
			try {
				this.currentPath = this.reader.readLine();
			} catch (IOException ignored) {
			}
		}

		if (this.currentPath == null) {
			return 0;
		}

		InputStream input;
		if ((input = this.getClass().getResourceAsStream(this.currentPath)) == null) {
			return 0;
		} else {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int value;

			try {
				while ((value = input.read()) != -1) {
					buffer.write(value);
					++count;
				}
			} catch (IOException e) {
				return 0;
			} finally {
				try {
					input.close();
				} catch (IOException ignored) {
				}
			}

			this.fileData = buffer.toByteArray();
			System.gc();
			return count;
		}
	}

	/**
	 * Unlike readResourceBytes, this reads the rest of the character reader itself. Each decoded
	 * char is written as its low 8 bits, so the count is in characters. In path mode it first
	 * opens currentPath as that reader. In reader mode it takes whatever lines of the list are
	 * left.
	 */
	public final int readStreamBytes() {
		int count = 0;
		if (!this.useReader) {
			InputStream stream;
			if ((stream = this.getClass().getResourceAsStream(this.currentPath)) == null) {
				return 0;
			}
			this.reader = new BufferedReader(new InputStreamReader(stream));
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int value;

		try {
			while ((value = this.reader.read()) != -1) {
				buffer.write(value);
				++count;
			}
		} catch (IOException e) {
			return 0;
		}

		this.fileData = buffer.toByteArray();
		System.gc();
		return count;
	}

	/**
	 * Ids below 2000 index musicClips at id - 1000 and others index soundClips at id - 2000: 1000
	 * is the first music clip and 2001 the second sound. A looping clip repeats until stopClip.
	 */
	public final boolean playClip(int clipId, boolean loop) {
		if (clipId < 2000) {
			if (loop) {
				this.musicClips[clipId - 1000].loop();
			} else {
				this.musicClips[clipId - 1000].play();
			}
		} else if (loop) {
			this.soundClips[clipId - 2000].loop();
		} else {
			this.soundClips[clipId - 2000].play();
		}

		return true;
	}

	public final boolean stopClip(int clipId) {
		if (clipId < 2000) {
			this.musicClips[clipId - 1000].stop();
		} else {
			this.soundClips[clipId - 2000].stop();
		}

		return true;
	}

	/**
	 * Copies element by element into a new array, so later writes to source do not reach
	 * copiedBytes.
	 */
	public final boolean copyBytes(byte[] source) {
		this.copiedBytes = new byte[source.length];

		for (int index = 0; index < source.length; ++index) {
			this.copiedBytes[index] = source[index];
		}

		return true;
	}

	/**
	 * Turns keys into game codes: 1 to 4 for up, down, left and right, 5 for Enter or Space, and 6
	 * for P or numpad 0. Any other key gives -1, which is still passed to setKey.
	 */
	private static int mapKeyCode(KeyEvent event) {

		switch (event.getKeyCode()) {
			case KeyEvent.VK_ENTER:
			case KeyEvent.VK_SPACE:
				return 5;
			case KeyEvent.VK_LEFT:
				return 3;
			case KeyEvent.VK_UP:
				return 1;
			case KeyEvent.VK_RIGHT:
				return 4;
			case KeyEvent.VK_DOWN:
				return 2;
			case KeyEvent.VK_P:
			case KeyEvent.VK_NUMPAD0:
				return 6;
		}

		return -1;
	}

	// Keys that come before runLoop has created the game are dropped.
	public final void handleKeyPressed(KeyEvent event) {
		if (this.game != null) {
			this.game.setKey(mapKeyCode(event), true);
		}
	}

	/**
	 * Like presses, releases are dropped until runLoop has created the game.
	 */
	public final void handleKeyReleased(KeyEvent event) {
		if (this.game != null) {
			this.game.setKey(mapKeyCode(event), false);
		}
	}

	/**
	 * Clearing running also ends runLoop after its current frame. Only clips loaded so far are
	 * stopped.
	 */
	public final void stopAllSounds() {
		this.running = false;

		int index;
		for (index = 0; index < this.musicLoaded; ++index) {
			this.musicClips[index].stop();
		}

		for (index = 0; index < this.soundLoaded; ++index) {
			this.soundClips[index].stop();
		}

	}

	/**
	 * Blocks the calling thread until running is cleared. Each frame has a 40 ms budget, which is
	 * 25 frames per second.
	 */
	public final void runLoop() {
		this.backBuffer = this.applet.createImage(640, 512);
		Graphics bufferGraphics = this.backBuffer.getGraphics();
		this.applet.requestFocus();
		this.screenGraphics = this.applet.getGraphics();
		// The game is created only after the buffer and screen graphics exist; from here on, key
		// events reach it.
		this.game = new GameScreen(this);
		long frameMillis = 40L;

		while (this.running) {
			long start = System.currentTimeMillis();
			this.game.update();
			this.game.render(bufferGraphics);
			this.paintFrame();
			this.frameElapsed = System.currentTimeMillis() - start;
			this.sleepMillis = frameMillis - this.frameElapsed;
			// With throttling on, the rest of the budget is slept: a 15 ms frame sleeps 25 ms. If
			// throttling is off or the frame overran, the thread yields instead, and frameElapsed
			// is then measured again to include the yield.
			if (this.throttle && this.sleepMillis > 0L) {
				try {
					Thread.sleep(this.sleepMillis);
					continue;
				} catch (InterruptedException e) {
					continue;
				}
			}

			Thread.yield();
			this.frameElapsed = System.currentTimeMillis() - start;
			this.sleepMillis = 0L;
		}

	}

	/**
	 * flip toggles on every call with non-null graphics. With alternateFrames set, only every
	 * second call copies the buffer; otherwise every call copies it.
	 */
	private void drawBackBuffer(Graphics graphics) {
		if (graphics != null) {
			if (!this.alternateFrames || this.flip) {
				if (this.backBuffer != null) {
					graphics.drawImage(this.backBuffer, 0, 0, null);
				}
			}

			this.flip = !this.flip;
		}
	}

	/**
	 * Lets callers push the current back buffer to the screen outside the loop; this also toggles
	 * flip.
	 */
	public final void redraw() {
		this.paintFrame();
	}

	private void paintFrame() {
		this.drawBackBuffer(this.screenGraphics);
	}

	public static void setColor(Graphics graphics, int rgb) {
		graphics.setColor(new Color(rgb));
	}

	/**
	 * The source and destination rectangles are the same size, so nothing is scaled. For example,
	 * srcX 64 with width 32 copies columns 64 to 96 to destX onward.
	 */
	public final void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
		if (graphics != null && image != null) {
			graphics.drawImage(image, destX, destY, destX + width, destY + height, srcX, srcY, srcX + width, srcY + height, this.applet);
		}
	}

	public static void drawImage(Graphics graphics, Image image, int x, int y) {
		graphics.drawImage(image, x, y, null);
	}

	public static int getImageWidth(Image image) {
		return image.getWidth(null);
	}

	public static int getImageHeight(Image image) {
		return image.getHeight(null);
	}

	private static int stringWidth(Graphics graphics, String text) {
		return graphics.getFontMetrics().stringWidth(text);
	}

	// Anchor flags: 16 = shift down by line height, 2 = by half, 1 = center horizontally, 8 = right-align
	public final void drawText(Graphics graphics, String text, int x, int y, int anchor, int rgb,
							   boolean outline) {
		// Flag 16 wins over 2 vertically, and flag 1 wins over 8 horizontally. For example, a
		// 50-pixel-wide string centred at x = 100 starts at 75.
		if ((anchor & 16) != 0) {
			y += graphics.getFontMetrics().getHeight();
		} else if ((anchor & 2) != 0) {
			y += graphics.getFontMetrics().getHeight() >> 1;
		}

		if ((anchor & 1) != 0) {
			x -= stringWidth(graphics, text) >> 1;
		} else if ((anchor & 8) != 0) {
			x -= stringWidth(graphics, text);
		}

		// Four black copies, each shifted one pixel, form the outline before the coloured text is
		// drawn on top. The graphics colour stays set to rgb afterwards.
		if (outline) {
			graphics.setColor(Color.black);
			graphics.drawString(text, x - 1, y);
			graphics.drawString(text, x + 1, y);
			graphics.drawString(text, x, y - 1);
			graphics.drawString(text, x, y + 1);
		}

		graphics.setColor(new Color(rgb));
		graphics.drawString(text, x, y);
	}

	public static Font createFont(int styleFlags, int sizeIndex) {
		// sizeIndex must be 0 to 2, giving 12, 14 or 16 point. Flag 2 selects Font.BOLD.
		int[] sizes = new int[]{12, 14, 16};
		int style = Font.PLAIN;
		// Flag 2 takes priority over 1, and flag 1 gives plain, the same as no flag. Flag 4 adds
		// italic to either, so flags 6 give bold italic.
		if ((styleFlags & 2) != 0) {
			style = Font.BOLD;
		} else if ((styleFlags & 1) != 0) {
			style = Font.PLAIN;
		}

		if ((styleFlags & 4) != 0) {
			style |= Font.ITALIC;
		}

		return new Font("Arial", style, sizes[sizeIndex]);
	}

	public static int fontHeight(Graphics graphics, Font font) {
		return graphics.getFontMetrics(font).getHeight();
	}

	public static String getLanguage() {
		return "en";
	}
}
