/*
 * Loads and draws composite sprite frames: each frame row of the layout lists entries whose third
 * field picks a row of tileData, and each such row lists sub-tiles made of a 2x2 transform, an
 * offset and a sprite descriptor that crops one shared image. Tables come either from resource
 * files read through DataReader or from a shared MapLibrary entry. With cacheEnabled off, init
 * measures the bounding box once and drawFrame shifts every sub-tile by its minimum corner; with
 * it on, getBounds measures entries on demand and stores them packed in cachedBounds. release
 * drops the tables and frees the image through GameUtils.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    
    // ------------------------------------------------------------
    // Layout representation
    // ------------------------------------------------------------
    //
    // tileIndex[frameIndex][tileIndex*3 ...]
    //
    // Each triplet:
    //   [2] reference to tileData row
    //
    // tileData[tileRow][...]
    //
    // Each element:
    //   7 fields per sub-tile:
    //   [0..3] 2x2 matrix (flip / rotation)
    //   [4..5] offset inside tile
    //   [6]    reference into tileSprites
    //
    // tileSprites[spriteRow]: [0] height, [1] width, [2..3] crop position in the image
    //
    // This structure allows:
    //   - multiple placements of the same tile
    //   - flipped and rotated sub-tiles
    //   - multi-part tiles

    // Layout index
    private short[][] tileIndex;

    // Tile composition data
    private short[][] tileData;

    // Sprite descriptors
    private short[][] tileSprites;

    private Image image;

    /**
     * One slot per frame and entry, indexed like cachedBounds; getBounds recomputes an entry while
     * its slot here is null.
     */
    private Image[][] cachedImages;
    private String tileDataFile;
    private String tileSpriteFile;
    private String imageFile;

    // Number of frames in layout
    private int frameCount;

    // Bounds offsets
    private int offsetX;
    /**
     * Together with offsetX, the minimum sub-tile corner from the last computeBounds call, never
     * above 0; getBounds and drawFrame read these after that call, so a computeBounds in between
     * changes what they see.
     */
    private int offsetY;

    // Bounding box
    private int maxX, maxY;

    // Packed bounds per tile
    private short[][] cachedBounds;

    // ------------------------------------------------------------
    // When false, the bounds are computed once for the whole map
    private boolean cacheEnabled;

    static
    {
        // Runs once when the class is first initialized, before any TileMap constructor.
        Bootstrap.init();
    }


    public TileMap(String file, String name, boolean cacheEnabled)
    {
        this.cacheEnabled = cacheEnabled;
        // load must fill the tables before init, which sizes the caches or measures bounds from
        // them.
        load(file, name);
        init();
    }

    // Builds the map from an entry of the shared map library
    public TileMap(boolean staticRecords, int name)
    {
        cacheEnabled = true;
        // These are the library entry's own arrays, so every map built from the same entry shares
        // them.
        tileIndex = MapLibrary.getInstance().tileSets[name].layout;
        tileSprites = MapLibrary.getInstance().tileSets[name].tileSprites;
        tileData = MapLibrary.getInstance().tileSets[name].tileData;
        image = MapLibrary.getInstance().getImage(name);
        frameCount = MapLibrary.getInstance().tileSets[name].frameCount;
        init();
    }

    private void init()
    {
        if (cacheEnabled)
        {
            // One cache slot per layout entry of three shorts; for example a frame row of 12
            // shorts gets 4 slots.
            cachedImages = new Image[tileIndex.length][];
            cachedBounds = new short[tileIndex.length][];
            for (int i = 0; i < cachedImages.length; i++)
            {
                cachedImages[i] = new Image[tileIndex[i].length / 3];
                cachedBounds[i] = new short[tileIndex[i].length / 3];
            }
        }
        else
        {
            // Measures once using frame 0, entry 0; the resulting offsetX and offsetY then shift
            // every frame drawFrame draws.
            computeBounds(0, 0, tileIndex, tileData, tileSprites);
        }
    }

    // ------------------------------------------------------------
    // Resource loading
    // ------------------------------------------------------------
    private byte[] readResource(String resourcePath)
    {
        try
        {
            // Reads the whole resource in 1024-byte chunks until read returns -1 or 0; any
            // exception is printed and null is returned.
            InputStream in = getClass().getResourceAsStream(resourcePath);
            DataInputStream data = new DataInputStream(in);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            int read = data.read(buffer);
            while (read > 0)
            {
                out.write(buffer, 0, read);
                read = data.read(buffer);
            }
            data.close();

            return out.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    static short[][] readShortTable(DataReader reader)
    {
        // Format: a row count, then per row a column count followed by that many values, all read
        // as unsigned 16-bit; the short cast keeps the low 16 bits, so 65535 is stored as -1.
        int rows = reader.readUShort();
        short[][] table = new short[rows][];

        for (int i = 0; i < rows; i++)
        {
            int cols = reader.readUShort();
            table[i] = new short[cols];

            for (int j = 0; j < cols; j++)
            {
                table[i][j] = (short) reader.readUShort();
            }
        }

        return table;
    }

    private void load(String file, String name)
    {
        // Normalize root path
        if (file.equals("/"))
        {
            // Avoids a double slash: "/" with name "loading" gives "/loading.dat" rather than
            // "//loading.dat".
            file = "";
        }

        String dataFile = file + "/" + name + ".dat";

        byte[] raw = readResource(dataFile);
        DataReader reader = new DataReader(raw);

        // Resolve filenames
        tileDataFile = reader.readUTF();
        // The .dat starts with two UTF names, the composition file then the sprite file, followed
        // by the layout table.
        tileSpriteFile = reader.readUTF();

        // Layout
        tileIndex = readShortTable(reader);
        // One layout row per frame.
        frameCount = tileIndex.length;

        // Tile composition
        if (tileDataFile != null)
        {
            raw = readResource(file + "/" + tileDataFile);
            tileData = readShortTable(new DataReader(raw));

            // Tower tiles are drawn 12 pixels lower

            if (file.indexOf("tower") != -1)
            {
                // Adds 12 to each sub-tile's y offset, field 5 of every 7, so an offset of 4
                // becomes 16; applies only when the directory path contains "tower".
                for (int i = 0; i < tileData.length; i++)
                {
                    for (int j = 0; j < tileData[i].length / 7; j++)
                    {
                        tileData[i][j * 7 + 5] += 12;
                    }
                }
            }
        }

        // Sprite definitions
        if (tileSpriteFile != null)
        {
            raw = readResource(file + "/" + tileSpriteFile);
            reader = new DataReader(raw);

            // The sprite file starts with the image name, followed by the sprite table.
            imageFile = reader.readUTF();
            tileSprites = readShortTable(reader);
        }

        // Load image
        if (imageFile != null)
        {
            image = GameUtils.loadImage(file + "/" + imageFile);
            image.getHeight();
            image.getWidth();
        }
    }

    public final void draw(Graphics graphics, int frame, int pose, int x, int y)
    {
        drawFrame(graphics, frame, pose, x, y);
    }

    // ------------------------------------------------------------
    // Render
    // ------------------------------------------------------------
    // Renders a single frame of the tile map composition tree

    // frame: determines which tile tree is used
    // pose: tile entry within the frame
    // x, y: base position in screen space
    public final void drawFrame(Graphics graphics, int frame, int pose, int x, int y)
    {
        // Default placement entry
        short place = 0;

        // Tile anchor position
        int drawX = 0;
        int drawY = 0;

        // Select placement reference for this frame + pose
        if (frame < tileIndex.length)
        {
            // Each tile entry has 3 fields - last is placement reference
            place = tileIndex[frame][pose * 3 + 2];
        }

        // Number of sub-primitives in this placement tree
        int size = tileData[place].length / 7;

        // Apply base offsets
        if (cacheEnabled)
        {
            // With caching on, sub-tiles are placed relative to x, y directly, so negative offsets
            // draw above or left of that point; a frame at or past the layout length falls back to
            // tileData row 0.
            drawX = x;
            drawY = y;
        }
        else
        {
            // Use computed alignment offset (normalization)
            drawX = x + Math.abs(offsetX);
            // offsetX and offsetY are never positive, so adding their magnitude moves the leftmost
            // and topmost sub-tile onto x, y. Example: with offsetX -12, a sub-tile at -12 lands
            // at x.
            drawY = y + Math.abs(offsetY);
        }

        // --------------------------------------------------------
        // Render all primitives in tile tree
        // (each as a delegated crop/draw operation)
        // --------------------------------------------------------
        for (int i = 0; i < size; i++)
        {
            // Each sub-tile takes 7 shorts, and field 6 selects its sprite descriptor.
            int off = i * 7;

            int endX = drawX + tileData[place][off + 4];
            int endY = drawY + tileData[place][off + 5];

            // The matrix entries are compared as exact 1, 0 or -1 values; any other combination
            // matches no case below and that sub-tile is not drawn.
            short mxx = tileData[place][off + 0];
            short mxy = tileData[place][off + 1];
            short myx = tileData[place][off + 2];
            short myy = tileData[place][off + 3];

            // The crop position is sprite fields 2 and 3; the width and height are fields 1 and 0.
            short cropX = tileSprites[tileData[place][off + 6]][2];
            short cropY = tileSprites[tileData[place][off + 6]][3];
            short width = tileSprites[tileData[place][off + 6]][1];
            short height = tileSprites[tileData[place][off + 6]][0];

            // ----------------------------------------------------
            // Matrix decoding (2x2 transform)
            //
            //   [ mxx  mxy ]
            //   [ myx  myy ]
            //
            // Determines:
            //   - rotation
            //   - mirroring
            // ----------------------------------------------------

            // Identity (no transform)
            if (mxx == 1 && mxy == 0 && myx == 0 && myy == 1)
            {
                GameUtils.drawRegion(graphics, image, cropX, cropY, width, height, 0, endX, endY);
            }
            // Horizontal flip
            else if (mxx == -1 && mxy == 0 && myx == 0 && myy == 1)
            {
                // Anchoring at TOP|RIGHT puts the flipped sprite left of endX, the same corner
                // computeBounds uses with startX = endX - width; each case pairs its anchor with
                // the corner chosen there.
                GameUtils.drawRegion(graphics, image, cropX, cropY, width, height, 2, endX, endY, Graphics.TOP | Graphics.RIGHT);
            }
            // Vertical flip
            else if (mxx == 1 && mxy == 0 && myx == 0 && myy == -1)
            {
                GameUtils.drawRegion(graphics, image, cropX, cropY, width, height, 1, endX, endY, Graphics.BOTTOM | Graphics.LEFT);
            }
            // Both flips (180° rotation)
            else if (mxx == -1 && mxy == 0 && myx == 0 && myy == -1)
            {
                GameUtils.drawRegion(graphics, image, cropX, cropY, width, height, 3, endX, endY, Graphics.BOTTOM | Graphics.RIGHT);
            }
            // 90° rotation variations
            else if (mxx == 0 && mxy == 1 && myx == -1 && myy == 0)
            {
                // Quarter turns swap the extents, which is why computeBounds uses height for the x
                // span in this case.
                GameUtils.drawRegion(graphics, image, cropX, cropY, width, height, 5, endX, endY, Graphics.TOP | Graphics.RIGHT);
            }
            else if (mxx == 0 && mxy == 1 && myx == 1 && myy == 0)
            {
                GameUtils.drawRegion(graphics, image, cropX, cropY, width, height, 4, endX, endY, Graphics.TOP | Graphics.LEFT);
            }
            else if (mxx == 0 && mxy == -1 && myx == -1 && myy == 0)
            {
                GameUtils.drawRegion(graphics, image, cropX, cropY, width, height, 7, endX, endY, Graphics.BOTTOM | Graphics.RIGHT);
            }
            else if (mxx == 0 && mxy == -1 && myx == 1 && myy == 0)
            {
                GameUtils.drawRegion(graphics, image, cropX, cropY, width, height, 6, endX, endY, Graphics.BOTTOM | Graphics.LEFT);
            }

        }
    }

    public final void release()
    {
        // Drops this map's references and releases the image under its file name through
        // GameUtils.
        image = null;

        GameUtils.releaseImage(imageFile);

        cachedImages = null;
        tileIndex = null;
        tileSprites = null;
        tileData = null;
        frameCount = 0;
    }

    // ------------------------------------------------------------
    // Bounding box computation
    // ------------------------------------------------------------
    // Computes the bounding box of a tree

    private int[] computeBounds(int frameIndex, int tileIndexValue, short[][] tileIndex, short[][] tileData, short[][] tileSprites)
    {
        int[] ret =
        {
            0, 0
        };

        int i = 0;
        short position = 0;

        int size;
        // With caching, position comes from the layout entry and size is its sub-tile count;
        // otherwise position stays 0, so row 0 of tileData is measured with one entry per sprite
        // descriptor.
        if (cacheEnabled)
        {
            // Direct path - single tile element
            position = tileIndex[frameIndex][tileIndexValue * 3 + 2];
            size = tileData[position].length / 7;
        }
        else
        {
            // Full tile indexing - iterate all elements
            size = tileSprites.length;
        }

        // Temporary bound accumulators
        int[] offsetsX = new int[size];
        int[] offsetsY = new int[size];
        int[] x2 = new int[size];
        int[] y2 = new int[size];

        // --------------------------------------------------------
        // Pass 1: compute per-element offsets under transforms
        // --------------------------------------------------------
        for (i = 0; i < size; i++)
        {
            int off = i * 7;

            int startX = 0;
            int startY = 0;

            short mxx = tileData[position][off + 0];
            short mxy = tileData[position][off + 1];
            short myx = tileData[position][off + 2];
            short myy = tileData[position][off + 3];

            short endX = tileData[position][off + 4];
            short endY = tileData[position][off + 5];

            short width = tileSprites[tileData[position][off + 6]][1];
            short height = tileSprites[tileData[position][off + 6]][0];

            // Same transform decoding as render

            // Identity
            if (mxx == 1 && mxy == 0 && myx == 0 && myy == 1)
            {
                // startX, startY is the top-left corner of the sub-tile in map space. Example: a
                // horizontal flip at endX 20 with width 8 starts at 12.
                startX = endX;
                startY = endY;
            }
            // Horizontal flip
            else if (mxx == -1 && mxy == 0 && myx == 0 && myy == 1)
            {
                startX = endX - width;
                startY = endY;
            }
            // Vertical flip
            else if (mxx == 1 && mxy == 0 && myx == 0 && myy == -1)
            {
                startX = endX;
                startY = endY - height;
            }
            // 180°
            else if (mxx == -1 && mxy == 0 && myx == 0 && myy == -1)
            {
                startX = endX - width;
                startY = endY - height;
            }
            // 90° rotations
            else if (mxx == 0 && mxy == 1 && myx == -1 && myy == 0)
            {
                // Quarter turns swap the axes, so height spans x. Example: endX 20 and height 6
                // give startX 14.
                startX = endX - height;
                startY = endY;
            }
            else if (mxx == 0 && mxy == 1 && myx == 1 && myy == 0)
            {
                startX = endX;
                startY = endY;
            }
            else if (mxx == 0 && mxy == -1 && myx == -1 && myy == 0)
            {
                startX = endX - height;
                startY = endY - width;
            }
            else if (mxx == 0 && mxy == -1 && myx == 1 && myy == 0)
            {
                startX = endX;
                startY = endY - width;
            }

            // A matrix matching no case leaves the start at 0, 0.
            offsetsX[i] = startX;
            offsetsY[i] = startY;
        }

        // --------------------------------------------------------
        // Pass 2: compute extents (edges)
        // --------------------------------------------------------
        for (i = 0; i < size; i++)
        {
            // (i + 1) * 7 - 1 equals i * 7 + 6, the sprite-reference field of sub-tile i.
            int off = (i + 1) * 7 - 1;

            // The far edge is the start plus the descriptor's stored width and height. Example:
            // start 12 and width 8 give 20.
            x2[i] = offsetsX[i] + tileSprites[tileData[position][off]][1];
            y2[i] = offsetsY[i] + tileSprites[tileData[position][off]][0];
        }

        // --------------------------------------------------------
        // Global bounding box
        // --------------------------------------------------------
        offsetX = minOf(offsetsX);
        offsetY = minOf(offsetsY);
        maxX = maxOf(x2);
        maxY = maxOf(y2);

        // Because minOf and maxOf start from 0, the box always contains the origin. Example:
        // starts -4 and 6 with ends 10 and 20 give offsetX -4, maxX 20 and a width of 24.
        ret[0] = maxX - offsetX;
        ret[1] = maxY - offsetY;

        return ret;
    }

    public final int[] getBounds(int frameIndex, int tileIndex)
    {
        int[] ret = new int[2];

        // Recomputed while no image is cached for this tile
        if (cachedImages[frameIndex][tileIndex] == null)
        {
            // Overwrites the shared offsetX and offsetY before they are packed below.
            computeBounds(frameIndex, tileIndex, this.tileIndex, this.tileData, tileSprites);

            // Pack offsets into short:
            // high byte = |offsetX|, low byte = |offsetY|
            cachedBounds[frameIndex][tileIndex] = (short) ((Math.abs(offsetX) << 8) | Math.abs(offsetY));
        }

        // Unpack cached bounds
        ret[0] = (cachedBounds[frameIndex][tileIndex] >> 8);
        // Example: offsetX -12 and offsetY -30 pack to (12 << 8) | 30 = 3102, which unpacks to 12
        // and 30. The round trip holds while |offsetY| is below 256 and |offsetX| below 128, since
        // the short's sign carries through >> 8.
        ret[1] = (cachedBounds[frameIndex][tileIndex] & 0x00FF);

        return ret;
    }

    // ------------------------------------------------------------
    // Math helpers
    // ------------------------------------------------------------
    private static int maxOf(int[] a)
    {
        // Starting at 0 makes the result never negative, and 0 for an empty array.
        int max = 0;

        for (int i = 0; i < a.length; i++)
        {
            max = a[i] >= max ? a[i] : max;
        }

        return max;
    }

    private static int minOf(int[] a)
    {
        // Starting at 0 makes the result never positive, so drawFrame's Math.abs yields its
        // magnitude.
        int min = 0;

        for (int i = 0; i < a.length; i++)
        {
            min = a[i] <= min ? a[i] : min;
        }

        return min;
    }

    public final int[] computeBoundsAt(int frameIndex, int poseIndex)
    {
        int[] ret;

        // Unlike getBounds, this returns the box's width and height and leaves cachedBounds
        // untouched.
        ret = computeBounds(frameIndex, poseIndex, tileIndex, tileData, tileSprites);

        return ret;
    }

    public final int getFrameCount()
    {
        return frameCount;
    }

    public final int getTileCount(int frame)
    {
        // Each layout entry takes three shorts.
        return tileIndex[frame].length / 3;
    }
}
