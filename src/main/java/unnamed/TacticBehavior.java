package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 战术行为抽象.
 */
public abstract class TacticBehavior {

    /**
     * Subclasses set this, and it is read only through isDone.
     */
    protected boolean done = false;
    /**
     * Tactic.tick calls reset when the active phase ends, then drops the behavior.
     */
    protected Tactic tactic;

    /**
     * 构造函数.
     * @param t 关联的战术
     */
    public TacticBehavior(Tactic t) {
        this.tactic = t;
    }

    /**
     * 更新逻辑.
     */
    public void update() {
    }

    /**
     * 绘制图形.
     * @param g 画笔
     */
    public void draw(Graphics g) {
    }

    /**
     * 获取是否完成.
     * @return 是否完成
     */
    public final boolean isDone() {
        return this.done;
    }

    /**
     * 重置.
     */
    public void reset() {
    }
}
