/*
 * Animates a missile sprite that hops between four fixed screen positions while its tactic's
 * effect runs. update advances frameTick through the sprite's first tile group and moves
 * frameIndex on after each full pass. draw paints the current tile at the position frameIndex
 * selects, and reset releases the sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 飞弹动画效果.
 */
public final class MissileEffect extends TacticBehavior {

    private int cellWidth = Backdrop.screenWidth / 4;
    private TileMap sprite;
    /**
     * Declared after cellWidth, which it reads, so these initializers see the computed width.
     */
    private int[][] frames = {
        {cellWidth << 1, Backdrop.screenHeight / 2 - 20},
        {cellWidth, Backdrop.screenHeight / 2 + 10},
        {cellWidth * 3, Backdrop.screenHeight / 2 + 30},
        {cellWidth << 1, Backdrop.screenHeight / 2}
    };
    private int frameTick;
    private int frameIndex;

    /**
     * 构造函数，加载飞弹精灵.
     * @param t 关联的战术
     */
    public MissileEffect(Tactic t) {
        super(t);
        try {
            this.sprite = new TileMap("/missile", "light", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新飞弹动画.
     */
    public final void update() {
        super.update();
        int total = this.sprite.getTileCount(0);
        this.frameTick++;
        if (this.frameTick >= total) {
            this.frameTick = 0;
            this.frameIndex++;
            // frameIndex runs 0 to 15 and frameIndex >> 2 picks the position, so each of the four
            // positions is held for four animation passes.
            if (this.frameIndex > (this.frames.length << 2) - 1) {
                this.frameIndex = 0;
            }
        }
    }

    /**
     * 绘制飞弹.
     */
    public final void draw(Graphics g) {
        super.draw(g);
        this.sprite.draw(g, 0, this.frameTick,
                this.frames[this.frameIndex >> 2][0],
                this.frames[this.frameIndex >> 2][1]);
    }

    /**
     * 重置，释放资源.
     */
    public final void reset() {
        // Leaves sprite null, so update and draw must not run afterwards.
        this.sprite.release();
        this.sprite = null;
    }
}
