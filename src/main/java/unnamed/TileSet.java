package unnamed;

import javax.microedition.lcdui.Image;

    /*
     * This class complements the functionality of TileMap
     */
    public final class TileSet
    {

        // Sprite sheet image
        public Image image;
        public String name;
        public short[][] layout;
        public short[][] tileData;
        public short[][] tileSprites;

        // Number of frames represented by this instance
        public int frameCount;

        public TileSet()
        {
        }

        /**
         * Drops the image and tables; name and frameCount keep their values.
         */
        public final void clear()
        {
            image = null;
            layout = null;
            tileData = null;
            tileSprites = null;
        }
    }
