package com.client;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimatedImage;
import unnamed.GfxUtil;

/**
 * A talking face for the dialog box. The statics are the rows of /faceSpr.tbd that
 * GameCanvas.loadFaceSprTable fills: names, imageNames the .a animation and animNames its
 * comma-separated images. Sequence 0 is the still face and sequence 1 the talking one; GameCanvas
 * steps currentFrame while it draws the dialog.
 */
public final class FaceSpriteTable {

    public static String[] names;
    public static String[] imageNames;
    public static String[] animNames;

    public AnimatedImage anim;
    public byte currentAction;
    public byte currentFrame;
    public int frameDelay;

    public FaceSpriteTable(int faceId) {
        this.anim = GameCanvas.loadAnimation(imageNames[faceId], GfxUtil.split(animNames[faceId], ','), false);
    }

    public final void draw(Graphics g, int x, int y) {
        this.anim.drawFrame(g, this.anim.sequences[this.currentAction].frameIds[this.currentFrame], x, y);
    }

    public final void startTalk() {
        this.setAction((byte) 1);
    }

    public final void stopTalk() {
        this.setAction((byte) 0);
    }

    private void setAction(byte action) {
        // Called on every painted frame, so the frame restarts only when the sequence changes.
        if (this.currentAction != action) {
            this.currentAction = action;
            this.currentFrame = 0;
            this.frameDelay = 0;
        }
    }
}
