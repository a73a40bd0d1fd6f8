package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 战术抽象基类.
 */
public abstract class Tactic {

    public int tacticId;
    public String name;
    public long cooldownSeconds;
    public String description;
    public long activeSeconds;
    /**  0: 空闲; 1: 生效中; 2: 冷却中. */
    public int state;

    private int elapsed;
    private int cooldownElapsed;

    protected BattleScreen game;
    protected TacticBehavior behavior;

    static {
        Bootstrap.init();
    }

    /**
     * 构造函数.
     * @param g 游戏主类
     */
    public Tactic(BattleScreen g) {
        this.game = g;
        this.state = 0;
    }

    /**
     * 激活时调用.
     */
    public void onStart() {
    }

    /**
     * 更新逻辑.
     */
    public abstract void update();

    /**
     * 激活战术.
     * @return 是否成功激活
     */
    public final boolean activate() {
        // Needs a non-zero tactic flag at tacticId and an idle tactic. tacticId must be a valid
        // index into that array.
        if (MapSaveData.getTacticFlags()[tacticId] == 0) {
            return false;
        }
        if (this.state != 0) {
            return false;
        }
        boolean ok = false;
        if (this.state == 0) {
            onStart();
            this.elapsed = 0;
            this.cooldownElapsed = 0;
            this.state = 1;
            ok = true;
        }
        return ok;
    }

    /**
     * 设置状态.
     * @param s 状态值
     */
    public final void setState(int s) {
        this.state = s;
    }

    /**
     * 推进状态计时.
     */
    public void tick() {
        // activeSeconds bounds the active phase: with activeSeconds 3, state 1 lasts until elapsed
        // reaches 4, then state 2 starts. With activeSeconds 0 or less, tick never leaves state 1.
        if (this.activeSeconds > 0 && this.state == 1) {
            this.elapsed++;
            if (this.elapsed > this.activeSeconds) {
                this.state = 2;
                // behavior must be set while active with a positive activeSeconds, or this throws.
                this.behavior.reset();
                this.behavior = null;
            }
        }
        // Without a positive cooldownSeconds, state 2 falls back to 0 within the same call.
        if (this.cooldownSeconds > 0) {
            if (this.state == 2) {
                this.cooldownElapsed++;
                if (this.cooldownElapsed > this.cooldownSeconds) {
                    this.state = 0;
                }
            }
        } else {
            if (this.state == 2) {
                this.state = 0;
            }
        }
    }

    /**
     * 结束冷却状态.
     */
    public final void endCooldown() {
        if (this.cooldownSeconds <= 0) {
            return;
        }
        if (this.state == 2) {
            this.state = 0;
        }
    }

    /**
     * 绘制战术信息.
     * @param g 画笔
     */
    public void draw(Graphics g) {
        if (!this.game.gameStarted) {
            return;
        }
    }

    /**
     * 在指定位置绘制卡牌.
     * @param g   画笔
     * @param px  X坐标
     * @param py  Y坐标
     */
    public final void drawAt(Graphics g, int px, int py) {
        this.game.drawTacticIcon(g, this.tacticId, px, py);
        if (this.state == 2) {
            g.setClip(px, py, 20, 20);
            g.setColor(0);
            // The hatch starts lower as cooldownElapsed grows: cooldownSeconds 100 and
            // cooldownElapsed 50 give py + 10. cooldownSeconds must be non-zero in state 2.
            int fillY = py + (int) (20 * this.cooldownElapsed / this.cooldownSeconds);
            for (int i = 0; i < 10; i++) {
                g.drawLine(px + i * 2, fillY, px + i * 2, fillY + 20);
                g.drawLine(px, fillY + i * 2, px + 20, fillY + i * 2);
            }
            g.drawRect(px, py, 20, 20);
            g.setClip(0, 0, Backdrop.screenWidth, Backdrop.screenHeight);
        }
    }

    /**
     * 绘制立绘.
     * @param g 画笔
     * @param x X坐标
     * @param y Y坐标
     */
    public final void drawPortrait(Graphics g, int x, int y) {
        this.game.drawTacticIcon(g, this.tacticId, x, y);
    }

    /**
     * 绘制信息面板.
     * @param g 画笔
     * @param x X坐标
     * @param y Y坐标
     * @param w 面板宽度
     * @param h 面板高度
     */
    public final void drawInfo(Graphics g, int x, int y, int w, int h) {
        // Only flag value 1 shows the description, while activate accepts any non-zero flag.
        if (MapSaveData.getTacticFlags()[this.tacticId] == 1) {
            GameUtils.drawTextBox(g, x, y, w, h, this.description);
        } else {
            GameUtils.drawTextBox(g, x, y, w, h, "尚未开启该战术");
        }
    }

    /**
     * 应用战术效果.
     * @param data 数据
     */
    public abstract void applyEffect(ByteReader data);

    /**
     * 可由子类覆盖的钩子.
     */
    public void onRelease() {
    }
}
