package com.client;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimatedImage;
import unnamed.GfxUtil;

/**
 * 动画
 * 
 * 动画显示统一
 * 
 */
public class Sprite {
    public boolean active;		// 是否显示
    AnimatedImage anim;	// 动画集合，内有gfx以及抽取所需sprites以及精灵数据
    String spriteName;		// 自身名称
    int spriteId;			// 精灵Id
    byte frame;				// 当前帧索引值
    byte action;			// 当前动作值
    int posX, posY;			// 显示的坐标，注意：是锚点左上角
    int hitHeight;			// 碰撞高度
    int offsetX, offsetY;	// 偏移量
    int paletteIndex, pIndex;	// 调色板的索引值
    int frameTimer;			// 动画播放计时器
    boolean flipped;		// 是否镜像

    /**
     * This constructor loads nothing and leaves active false. Subclasses must load the animation
     * data themselves.
     */
    public Sprite(int spriID) {
        spriteId = spriID;
    }

    public Sprite(String sprName, String animFileName) {
        active = true;
        load(sprName, animFileName);
    }

    /**
     * 装载精灵动画以及精灵名称
     * @param sprName 精灵名称
     * @param animFileName 动画文件名称
     */
    final void load(String sprName, String animFileName) {
        anim = GameCanvas.loadAnimation(sprName, GfxUtil.split(animFileName, ','), false);
        // The collision height starts at the full animation height.
        hitHeight = anim.height;
    }

    /**
     * 重置某种动画的相关参数
     */
    void release() {
        // Dropping the images lets them be freed. After this, painting fails until load is called
        // again.
        if (anim != null) {
            anim.images = null;
            anim = null;
        }
        action = 0;
        frame = 0;
        frameTimer = 0;
    }

    /**
     * 根据帧序列进行画图
     * @param g 绘图参数
     * @param px x坐标(为锚点左上角的位置)
     * @param py y坐标(同上)
     */
    public final void draw(Graphics g, int px, int py) {
        // Bad action or frame indexes are printed rather than thrown, so the frame is simply not
        // drawn.
        if (active) {
            try {
                int frameId = anim.sequences[action].frameIds[frame];
                anim.drawFrame(g, frameId, px, py);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("sprID=" + this.spriteId);
                System.out.println("currentAction=" + this.action);
                System.out.println("currentFrame=" + this.frame);
            }
        }
    }

    /**
     * 帧推送|当前帧达到最后一帧时返回false
     * @param px x坐标
     * @param py y坐标
     */
    public final boolean drawAndAdvance(Graphics g, int px, int py) {
        try {
            int frameId = anim.sequences[action].frameIds[frame];
            anim.drawFrame(g, frameId, px, py);
            int seqlen = 0;
            try {
                seqlen = anim.sequences[action].length;
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("sprID=" + this.spriteId);
                System.out.println("currentAction=" + this.action);
                System.out.println("currentFrame=" + this.frame);
            }
            // Returns false on the final frame without advancing. Frames step every second call,
            // and a failed length lookup ends the sequence at once.
            if (frame >= seqlen - 1) return false;
            if (frameTimer < 1) {
                this.frameTimer++;
            } else {
                this.frameTimer = 0;
                this.frame++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("sprID=" + this.spriteId);
            System.out.println("currentAction=" + this.action);
            System.out.println("currentFrame=" + this.frame);
        }
        return true;
    }

    /**
     * 动作与帧数归零
     */
    public final void resetAnimation() {
        action = 0;
        frame = 0;
    }

    /**
     * 以当前帧索引取帧数据，得到该帧的高度
     */
    public final int getFrameHeight() {
        // Indexes frames by the mapped frame, as draw does.
        return anim.frames[anim.sequences[action].frameIds[frame]].bounds.height;
    }
}
