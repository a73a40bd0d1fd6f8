/*
 * Shows a startup splash on a full-screen canvas, then a sound yes/no prompt, then a scripted logo
 * animation, and finally hands control back to the game. The constructor loads every image, makes
 * the canvas current and starts its own thread. run() moves through three phases in order: the
 * logo wait, the poll for the prompt answer, and the animation frames. paint() reads the same
 * static phase flags to choose what to draw, and keyPressed() clears the prompt flag. When the
 * thread ends, normally or by exception, it re-enables the game screen, stops music, resumes the
 * midlet and drops the images.
 */
package unnamed;

import game.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoCanvas extends Canvas implements Runnable {

	private long lastFrameTime = 0;
	private int width;
	private int height;
	private GameMIDlet midlet;
	private Displayable previousScreen;
	private GameScreen nextScreen;
	private static boolean soundOn = false;
	private static int frameDelay = 40;
	private static int frameIndex = 0;
	private static boolean animating = true;
	private static boolean logoPhase = true;
	private Image askImage;
	private Image logoImage;
	private volatile Thread thread;

	public LogoCanvas(GameMIDlet midlet, GameScreen screen) {
		int[] yOffsets = new int[] {16, 12, 2, -8, -12};
		laneValues = new int[] {18, 15, -2, 0};
		// Each row is one frame and covers three lanes as (kind, value) pairs at indexes 0 to 5,
		// with the frame's sleep in milliseconds at index 6. A kind of -1 hides the lane and 5
		// selects a special image by its value. The first row holds for 500 ms and the last for
		// 1000 ms.
		animationScript = new int[][] {{2, yBase[6], 0, yBase[6], 1, yBase[6], 500}, {2, yBase[2], 0, yBase[2], 1, yBase[2], frameDelay}, 
		{2, yBase[1], 0, yBase[1], 1, yBase[1], frameDelay}, {2, yBase[0], 0, yBase[0], 1, yBase[0], frameDelay, 2}, {-1, laneValues[0], -1, laneValues[0], -1, laneValues[0], frameDelay}, {-1, laneValues[0], 5, laneValues[0], -1, laneValues[0], frameDelay}, 
		{-1, laneValues[0], 5, laneValues[1], -1, laneValues[0], frameDelay}, {-1, laneValues[0], 5, laneValues[2], -1, laneValues[0], frameDelay}, {-1, laneValues[0], 5, laneValues[3], -1, laneValues[0], frameDelay}, {-1, laneValues[0], 5, laneValues[0], -1, laneValues[0], frameDelay}, 
		{-1, laneValues[0], 5, laneValues[1], 5, laneValues[0], frameDelay, 1}, {-1, laneValues[0], 5, laneValues[2], 5, laneValues[1], frameDelay}, {5, laneValues[0], 5, laneValues[3], 5, laneValues[2], frameDelay}, 
		{5, laneValues[1], 5, laneValues[0], 5, laneValues[3], frameDelay}, {5, laneValues[2], 5, laneValues[1], 5, laneValues[0], frameDelay}, {5, laneValues[3], 5, laneValues[2], 5, laneValues[1], frameDelay}, 
		{5, laneValues[0], 5, laneValues[3], 5, laneValues[2], frameDelay}, {5, laneValues[1], 5, laneValues[0], 5, laneValues[3], frameDelay}, {5, laneValues[2], 2, yBase[0], 5, laneValues[0], frameDelay}, 
		{5, laneValues[3], 2, yBase[1], 5, laneValues[1], frameDelay}, {5, laneValues[0], 2, yBase[2], 5, laneValues[2], frameDelay}, {5, laneValues[1], 2, yBase[3], 5, laneValues[3], frameDelay}, {5, laneValues[2], 2, yBase[4], 5, laneValues[0], frameDelay}, 
		{5, laneValues[3], 2, yBase[5], 5, laneValues[1], frameDelay}, {3, yBase[0], 2, yBase[6], 5, laneValues[2], frameDelay}, {3, yBase[1], 2, yBase[6], 5, laneValues[3], frameDelay}, {3, yBase[2], 2, yBase[6], 5, laneValues[0], frameDelay}, {3, yBase[3], 2, yBase[6], 5, laneValues[1], frameDelay}, {3, yBase[4], 2, yBase[6], 5, laneValues[2], frameDelay}, {3, yBase[5], 2, yBase[6], 5, laneValues[3], frameDelay}, {4, yBase[0], 2, yBase[6], 3, yBase[6], frameDelay}, {4, yBase[1], 2, yBase[6], 3, yBase[6], frameDelay}, 
		{4, yBase[2], 2, yBase[6], 3, yBase[6], frameDelay}, {4, yBase[6], 2, yBase[6], 3, yBase[6], 1000}};
		this.setFullScreenMode(true);
		
		this.midlet = midlet;
		this.previousScreen = screen;
		this.nextScreen = screen;
		width = this.getWidth();
		height = this.getHeight();
		// From here on, painting uses a fixed 240 by 320 area in place of the queried canvas size.
		width = 240;
		height = 320;
		// Images must be loaded before the thread starts, because the first repaint already draws
		// logoImage.
		this.loadImages();
		Display.getDisplay(this.midlet).setCurrent(this);

		this.thread = new Thread(this);
		this.thread.start();
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}

	protected final void pointerPressed(int x, int y) {
	}

	public final void keyPressed(int keyCode) {
		// Soft keys are ignored until the logo phase has ended and while the prompt is showing.
		// Either answer restarts the animation phase, which run() enters once askingSound is
		// false.
		if (askingSound && !logoPhase) {
			if (keyCode == -6) {//左yin是
				soundOn = true;
				animating = true;
				askingSound = false;
			} else if (keyCode == -7) {//右yin否
				soundOn = false;
				animating = true;
				askingSound = false;
			}
		}
	}

	public final void keyReleased(int keyCode) {
	}

	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		if (logoPhase) {
			graphics.drawImage(this.logoImage, width >> 1, height >> 1, 3);
		} else if (askingSound) {
			graphics.drawImage(this.logoImage, width >> 1, height >> 1, 3);
			// Anchor 36 is BOTTOM|LEFT, so the prompt image sits on the bottom-left corner. Anchor
			// 3 above centres the logo.
			graphics.drawImage(this.askImage, 0, height, 36);
		} else if (animating) {
			Graphics g = graphics;
			LogoCanvas canvas = this;
			g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
			// The drawing origin moves to (32, 56) so that xPositions and the y values are
			// relative to the background. It is moved back after the lanes are drawn.
			g.translate(32, 56);

			g.drawImage(canvas.bgImage, 0, 0, 0);
			for (int lane = 0; lane < 3; ++lane) {
				if (canvas.animationScript[frameIndex][lane << 1] != -1) {
					int x = canvas.xPositions[lane];
					// Kinds 3 and 4 draw in the left and right lane columns whatever lane they are
					// stored in.
					if (canvas.animationScript[frameIndex][lane << 1] == 3) {
						x = canvas.xPositions[0];
					} else if (canvas.animationScript[frameIndex][lane << 1] == 4) {
						x = canvas.xPositions[2];
					}

					// For kind 5 the value picks the image. 18 draws logo51 top-centred at y 73,
					// 15 draws logoImages[5] centred at y 100, and -2 draws logo52 at y 72. The
					// value 0 draws nothing, which leaves a blank beat in the cycle.
					if (canvas.animationScript[frameIndex][lane << 1] == 5) {
						int[] offsets = new int[]{0, -1, -1};
						if (canvas.animationScript[frameIndex][(lane << 1) + 1] == canvas.laneValues[0]) {
							g.drawImage(canvas.logo51Image, x + offsets[lane], 73, 17);
						} else if (canvas.animationScript[frameIndex][(lane << 1) + 1] == canvas.laneValues[1]) {
							g.drawImage(canvas.logoImages[canvas.animationScript[frameIndex][lane << 1]], x, 100, 3);
						} else if (canvas.animationScript[frameIndex][(lane << 1) + 1] == canvas.laneValues[2]) {
							 g.drawImage(canvas.logo52Image, x + offsets[lane], 72, 17);
						}
					} else {
						// Other kinds index logoImages directly. The value is a vertical offset
						// from y 100, so yBase[6] = 2 centres the image at 102.
						g.drawImage(canvas.logoImages[canvas.animationScript[frameIndex][lane << 1]], x, canvas.animationScript[frameIndex][(lane << 1) + 1] + 100, 3);
					}
				}
			}

			g.translate(-32, -56);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
		}

	}

	private static boolean askingSound = true;
	private synchronized void stopThread() {
		if (this.thread != null) {
			this.thread = null;
		}
	}

	public final void run() {
		try {
			int waitCount = 0;
			// At 100 ms per pass, 20 passes keep the logo up for about two seconds.
			while (logoPhase) {
				waitCount++;
				this.repaint();
				this.serviceRepaints();
				Thread.sleep(100L);
				if (waitCount >= 20) {
					logoPhase = false;
				}
			}
			if (firstRun) {
				firstRun = false;
			}
			// Polls every 200 ms until a soft key clears askingSound.
			while (askingSound) {
				this.repaint();
				this.serviceRepaints();
				Thread.sleep(200L);
			}
			while (animating) {
				//1音
				if (frameIndex == 0
						&& LogoCanvas.soundOn) {
					MusicPlayer.getInstance().playStream("/logo/sound1.mp3", "audio/mpeg");
				}
				MusicPlayer.getInstance().playing = LogoCanvas.soundOn;
				this.repaint();
				this.serviceRepaints();
				// This sleeps for the current row's delay before frameIndex advances, so row 0's
				// 500 ms is the pause after the first frame.
				Thread.sleep(this.animationScript[frameIndex][6]);
				++frameIndex;
				System.out.println(frameIndex);

				long now;
				// This waits until at least frameDelay (40 ms) has passed since the previous
				// frame. It is skipped on the first frame, while lastFrameTime is still 0.
				if (this.lastFrameTime != 0L) {
					now = System.currentTimeMillis() - this.lastFrameTime;
					if (now < (long)frameDelay) {
						Thread.sleep((long) frameDelay - now);
					}
				}

				this.lastFrameTime = System.currentTimeMillis();
				// Reaching the row count ends the loop, so frameIndex never indexes past the
				// script in paint().
				if (frameIndex >= this.animationScript.length) {
					animating = false;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The finally block runs even if loading or sleeping throws, so the game is always
			// resumed. It relies on previousScreen being a GameScreen.
			this.stopThread();
			((GameScreen) previousScreen).active = true;
			GameUtils.enabled = false;
			MusicPlayer.getInstance();
			MusicPlayer.stopPlayer();
			this.midlet.resumeGame();
			this.releaseImages();
		}
	}

	private void loadImages() {
		try {
			askImage = Image.createImage("/logo/soundAsk.png");
			logoImage = Image.createImage("/logo/GJavaStar.png");
			bgImage = Image.createImage("/logo/bg.png");
			logoImages = new Image[6];
			for(int index = 0; index < 6; ++index) {
				this.logoImages[index] = Image.createImage(new StringBuffer().append("/logo/logo").append(index).append(".png").toString());
			}

			this.logo51Image = Image.createImage("/logo/logo51.png");
			this.logo52Image = Image.createImage("/logo/logo52.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void releaseImages() {
		this.logoImage = null;
		this.askImage = null;
		this.bgImage = null;
		this.logoImages = null;
		this.logo51Image = null;
		this.logo52Image = null;
	}

	private boolean firstRun = true;
	private Image logo51Image = null;
	private Image logo52Image = null;
	private Image bgImage = null;
	private Image[] logoImages;
	private int[] xPositions = new int[]{35, 88, 140};
	private int[] yBase = new int[]{16, 14, 5, 1, -3, -2, 2};
	private int[] laneValues;
	private int[][] animationScript;
}
