package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Progress screen for the manager screen chosen by setArg. start and finish are forwarded to
 * that screen.
 */
public final class LoadingScreen extends Screen
{
    // Number of segments displayed in the progress indicator
    private int barSegments = 21;

    // Image segment drawn to represent loading progress
    private Image barImage;

    // Shared background image
    private static Image backgroundImage;

    // Tile map used for rendering loading scene elements
    private TileMap loadingMap;

    // Total work units of the screen being loaded
    private int totalWork;

    // Tick counter - used for progress and text animation
    private int tick;

    // Canvas that owns the screens
    private GameScreen canvas;

    // Index of the screen being loaded
    private int taskIndex;

    public LoadingScreen(MapSaveData data)
    {
        super(data);
        canvas = data.getOwner();

        try
        {

            // Static, but reloaded on every construction. On failure the exception is caught and
            // the images stay null.
            backgroundImage = GameUtils.loadImage("/p1.png");
            barImage = GameUtils.loadImage("/processyellow.png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public final void onShow()
    {
    }

    private void createMap()
    {
        // Loading frames bundled as a TileMap
        loadingMap = new TileMap("/", "loading", false);
    }

    public final void update()
    {
        tick++;

        // Built on the first update or paint, whichever comes first.
        if (loadingMap == null)
        {
            createMap();
        }

        canvas.repaint();
        // Blocks until paint has run, so each tick is drawn before update returns.
        canvas.serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        if (loadingMap == null)
        {
            createMap();
        }

        // Screen coordinates
        int[] coord =
        {
            7, 170
        };

        // Progress bar origin
        int[] coord2 =
        {
            37, 237
        };

        // Dimensions for background image in renderer
        int[] dim =
        {
            9, 0, 113, 22
        };

        Backdrop.fill(g, 0);

        // Render loading map
        loadingMap.drawFrame(g, 0, 0, coord[0], coord[1]);

        // Render status indicator below map (static UI)
        GameUtils.drawRegion(g, coord[0], coord[1] + dim[3] + 5,
                             backgroundImage,
                             dim[0], dim[1], dim[2], dim[3], Graphics.TOP | Graphics.LEFT);

        // Render progress based on discrete segments
        for (int i = 0; i < (tick * barSegments) / totalWork; i++)
        {
            // Segments = tick * 21 / totalWork, 8 pixels apart; with totalWork 42 and tick 10, 5
            // are drawn. start must run first, or totalWork is 0.
            g.drawImage(barImage, coord2[0] + (i << 3), coord2[1], Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(0xF3F8F5);

        // Animated loading text (cycles over 4 states)
        if (tick % 4 == 0)
        {
            // The label gains 0 to 3 dots, one per tick, then starts over.
            g.drawString("\u8f7d\u5165\u4e2d", coord[0] + 2, coord[1] + dim[3] + 2 + 5, Graphics.TOP | Graphics.LEFT);
        }
        else if (tick % 4 == 1)
        {
            g.drawString("\u8f7d\u5165\u4e2d.", coord[0] + 2, coord[1] + dim[3] + 2 + 5, Graphics.TOP | Graphics.LEFT);
        }
        else if (tick % 4 == 2)
        {
            g.drawString("\u8f7d\u5165\u4e2d..", coord[0] + 2, coord[1] + dim[3] + 2 + 5, Graphics.TOP | Graphics.LEFT);
        }
        else if (tick % 4 == 3)
        {
            g.drawString("\u8f7d\u5165\u4e2d...", coord[0] + 2, coord[1] + dim[3] + 2 + 5, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void start()
    {
        // Restarts progress; totalWork is clamped to at least 1 just below.
        tick = 0;

        // Screen being loaded
        Screen screen = saveData.getScreen(taskIndex);

        // Retrieve total work units required for completion
        totalWork = screen.getWork();

        // Ensure non-zero to avoid divide-by-zero in progress calculation
        if (totalWork == 0)
        {
            totalWork = 1;
        }

        // Start the screen being loaded
        screen.start();
    }

    public final void finish()
    {
        // Retrieve same screen instance and finalize
        Screen screen = saveData.getScreen(taskIndex);
        // Looks the screen up again by taskIndex, so taskIndex must not change between start and
        // finish.
        screen.finish();
    }

    public final void setArg(int taskIndex)
    {
        this.taskIndex = taskIndex;
    }
}
