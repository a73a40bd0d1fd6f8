/*
 * Loads and caches soldier animation data for each monster type in one shared instance. loadFrames
 * reads three resource files for a type into a TileSet. update frees the types the battle will not
 * need again, along with the matching Soldier.frames entry. release calls clear on every set
 * loaded so far.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The soldier animations shared by every TileMap built with TileMap(true, i): entry i holds the
 * tables and image of /soldier/soldier<i>.dat.
 */
public final class MapLibrary {
    private static MapLibrary instance;
    /**
     * Sized by MonsterType.count when the instance is first made; a later change to count does not
     * resize it.
     */
    public TileSet[] tileSets = new TileSet[MonsterType.count];

    public static MapLibrary getInstance() {
        if (instance == null) {
            instance = new MapLibrary();
        }
        return instance;
    }

    public final Image getImage(int index) {
        return this.tileSets[index].image;
    }

    /**
     * Reads soldier animation index the way TileMap reads a .dat file: the composition and sprite
     * file names and the layout table, then the composition table, then the image name and the
     * sprite table. An entry already loaded is kept.
     */
    public final void loadFrames(int index) {
        // An entry counts as loaded only while its layout is present, so a set whose layout is
        // null is read again.
        if (this.tileSets[index] != null && this.tileSets[index].layout != null) {
            return;
        }
        TileSet set = new TileSet();
        DataReader reader = new DataReader(readResource("/soldier/soldier" + index + ".dat"));
        String dataFile = reader.readUTF();
        String spriteFile = reader.readUTF();
        set.layout = TileMap.readShortTable(reader);
        set.frameCount = set.layout.length;
        set.tileData = TileMap.readShortTable(new DataReader(readResource("/soldier/" + dataFile)));
        reader = new DataReader(readResource("/soldier/" + spriteFile));
        set.image = GameUtils.loadImage("/soldier/" + reader.readUTF());
        set.tileSprites = TileMap.readShortTable(reader);
        this.tileSets[index] = set;
    }

    /**
     * Drops the animations no longer needed: those of monster types that no wave from the current
     * one on brings and no soldier on the field uses.
     */
    public final void update(BattleScreen battle) {
        for (int i = 0; i < this.tileSets.length && Soldier.frames != null; i++) {
            boolean needed = false;
            // A type is kept if any wave from currentWave onward brings it, or any soldier still
            // on the field has it. With waves 3 to 5 bringing types 2 and 4 and a type 1 soldier
            // alive, types 1, 2 and 4 stay and every other loaded type is dropped.
            for (int w = battle.currentWave; w < battle.waves.length && !needed; w++) {
                needed = battle.waves[w].monsterType == i;
            }
            for (int s = 0; s < battle.enemyList.size() && !needed; s++) {
                needed = ((Soldier) battle.enemyList.get(s)).typeIndex == i;
            }
            // Only types whose frames are loaded are released, so a type dropped earlier is not
            // cleared a second time.
            if (!needed && Soldier.frames[i] != null) {
                Soldier.frames[i].release();
                Soldier.frames[i] = null;
                this.tileSets[i].clear();
            }
        }
    }

    public final void release() {
        for (int i = 0; i < this.tileSets.length; i++) {
            if (this.tileSets[i] != null) {
                this.tileSets[i].clear();
            }
        }
    }

    private byte[] readResource(String path) {
        try {
            // getResourceAsStream gives null for a missing path; the read then fails, and the
            // catch turns that into the RuntimeException naming the path.
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads 1024-byte chunks until read returns 0 or reaches the end of the stream.
            for (int read; (read = in.read(buffer)) > 0;) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + path);
        }
    }
}
