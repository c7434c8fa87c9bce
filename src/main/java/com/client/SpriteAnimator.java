/*
 * Plays an AnimatedImage: action picks a frame sequence and frame an entry in it, which maps to
 * the frame id passed to drawFrame. draw paints the current frame without changing it, while
 * drawAnimated and drawAndAdvance also step the frame every second call and return false once the
 * last entry is reached. setAction restarts a sequence, and drawing errors are caught and logged
 * with spriteId, action and frame.
 */
package com.client;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimatedImage;
import unnamed.GfxUtil;

public class SpriteAnimator {

    /**
     * Leaves hasSprite false and sprite null, so draw paints nothing.
     */
    public SpriteAnimator(int spriteId) {
        this.spriteId = spriteId;
    }

    public SpriteAnimator(String resourcePath, String indexFile) {
        this.hasSprite = true;
        this.load(resourcePath, indexFile);
    }

    final void load(String resourcePath, String indexData) {
        // indexData is split on commas before being passed to GameCanvas.loadAnimation, and
        // hitHeight then takes the whole animation's height.
        this.sprite = GameCanvas.loadAnimation(resourcePath, GfxUtil.split(indexData, ','), false);
        this.hitHeight = this.sprite.height;
    }

    public final void setAction(byte action) {
        this.action = action;
        // Frame and timer are reset too, since the old frame could lie past the end of the new
        // sequence.
        this.frame = 0;
        this.frameTimer = 0;
    }

    void release() {
        if (this.sprite != null) {
            // Clears the AnimatedImage's image array before dropping this reference to it.
            this.sprite.images = null;
            sprite = null;
        }

        this.action = 0;
        this.frame = 0;
        this.frameTimer = 0;
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.hasSprite) {
            try {
                int frameId = this.sprite.sequences[this.action].frameIds[this.frame];
                this.sprite.drawFrame(g, frameId, x, y);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("sprID=" + this.spriteId);
                System.out.println("currentAction=" + this.action);
                System.out.println("currentFrame=" + this.frame);
            }
        }
    }

    /**
     * Each entry shows for two calls: frameTimer goes from 0 to 1, then back to 0 while frame
     * steps, but only when loop is true. For a three-entry sequence the calls draw entries 0, 0,
     * 1, 1 and then 2, which returns false, and later calls keep drawing entry 2 and returning
     * false; with loop false the frame never moves.
     */
    public final boolean drawAnimated(Graphics g, int x, int y, boolean loop) {
        try {
            int frameId = this.sprite.sequences[this.action].frameIds[this.frame];
            this.sprite.drawFrame(g, frameId, x, y);

            int actionFrames = 0;

            try {
                actionFrames = this.sprite.sequences[this.action].length;
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("sprID=" + this.spriteId);
                System.out.println("currentAction=" + this.action);
                System.out.println("currentFrame=" + this.frame);
            }

            // If length could not be read, actionFrames stays 0 and this always returns false.
            if (this.frame >= actionFrames - 1)
                return false;

            if (this.frameTimer < 1) {
                this.frameTimer++;
            } else {
                this.frameTimer = 0;

                if (loop) this.frame++;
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
     * Steps exactly as drawAnimated does with loop true.
     */
    public final boolean drawAndAdvance(Graphics g, int x, int y) {
        try {
            int frameId = this.sprite.sequences[this.action].frameIds[this.frame];
            this.sprite.drawFrame(g, frameId, x, y);

            int actionFrames = 0;

            try {
                actionFrames = this.sprite.sequences[this.action].length;
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("sprID=" + this.spriteId);
                System.out.println("currentAction=" + this.action);
                System.out.println("currentFrame=" + this.frame);
            }

            if (this.frame >= actionFrames - 1)
                return false;

            if (this.frameTimer < 1) {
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
	 * Unlike setAction, this keeps frameTimer, so if it was 1 the first frame lasts one call
	 * instead of two.
	 */
	public final void resetAction() {
		action = 0;
		frame = 0;
	}

	/**
	 * Follows the current action and frame, unlike hitHeight, which load fixes from the whole
	 * sprite's height.
	 */
	public final int getHitHeight() {
		// This indexes frames by the frame id drawn, as draw does.
		return sprite.frames[sprite.sequences[action].frameIds[frame]].bounds.height;
	}	

    AnimatedImage sprite;
    public boolean hasSprite;
    String name;
    /**
     * AnimatedEffect writes this directly in its random-frame mode, so it must stay within the
     * current sequence.
     */
    byte frame;
    byte action;
    int spriteId;
    int posY;
    int hitHeight;
    int offsetX;
    int offsetY;
    int width;
    int height;
    /**
     * Counts calls on the current frame; drawAnimated and drawAndAdvance step the frame when it is
     * already 1.
     */
    int frameTimer;
    int posX;
    boolean looping;
}
