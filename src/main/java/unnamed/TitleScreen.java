/*
 * Shows the title screen: a looping opening animation, a title image in the top-right corner and a
 * press image whose alpha pulses up and down with each paint. init must run before paint or tick.
 * Key -5 moves on through the screen manager, and release frees the images.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen
  extends Screen
{
  private TileMap openingAnim = null;
  private int frame;
  private Image titleImage = null;
  private Image pressImage = null;
  private int tick = 0;
  private int pulseAlpha = 0;
  private int pulseStep = 15;
  
  public TitleScreen(MapSaveData save)
  {
    super(save);
  }
  
  public final void init()
  {
    this.titleImage = loadImage("/main/title.png");
    this.openingAnim = new TileMap("/main", "op", true);
    this.pressImage = loadImage("/main/press.png");
  }
  
  public final void paint(Graphics g)
  {
    this.openingAnim.draw(g, 0, this.frame, 120, 200);
    g.drawImage(this.titleImage, 240 - this.titleImage.getWidth(), 0, 0);
    // Alpha steps by 15 between 0 and 255, reversing at each end: 0, 15 ... 255, then 270 clamped
    // to 255, then back down.
    this.pulseAlpha += this.pulseStep;
    if (this.pulseAlpha < 0)
    {
      this.pulseAlpha = 0;
      this.pulseStep = (-this.pulseStep);
    }
    if (this.pulseAlpha > 255)
    {
      this.pulseAlpha = 255;
      this.pulseStep = (-this.pulseStep);
    }
    Image img = this.pressImage;
    int a = this.pulseAlpha & 0xFF;
    // The AND caps each pixel's alpha bits and passes RGB bits unchanged: with a 128 an opaque
    // pixel gets alpha 128. A new image is built on every paint.
    int colorMask = 0xFFFFFF | a << 24;
    Image src = img;
    Image dest = null;
    int w = src.getWidth();
    int h = src.getHeight();
    int[] rgb = new int[w * h];
    src.getRGB(rgb, 0, w, 0, 0, w, h);
    for (int i = 0; i < rgb.length; i++) {
      rgb[i] &= colorMask;
    }
    dest = Image.createRGBImage(rgb, w, h, true);
    // Subtraction binds tighter than >>, so x is (240 - width) / 2, centering the image.
    g.drawImage(dest, 240 - this.pressImage.getWidth() >> 1, this.titleImage.getHeight() + 20, 0);
  }
  
  public final void tick()
  {
    this.frame += 1;
    // Wraps frame one tile before the tile count of the animation's last frame group.
    if (this.frame >= this.openingAnim.getTileCount(this.openingAnim.getFrameCount() - 1) - 1) {
      this.frame = 0;
    }
    this.tick += 1;
  }
  
  private static Image loadImage(String path)
  {
    Image image = null;
    try
    {
      image = Image.createImage(path);
    }
    catch (IOException iOException)
    {
      iOException.printStackTrace();
    }
    return image;
  }
  
  public final void onKey(int keyCode)
  {
    int action = keyCode == -5 ? 1 : 0;
    if (action != 0) {
      this.gameScreen.setScreen(1, 4);
    }
  }
  
  public final void release()
  {
    if (this.openingAnim != null) {
      this.openingAnim.release();
    }
    this.titleImage = null;
    this.pressImage = null;
    super.release();
    System.gc();
  }
}
