package com.client;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reveals an image in 8 horizontal strips that open together over 10 frames. When the image is
 * whole, mode 1 starts the battle (BattleScreen2.battleState 0) and mode 2 returns the canvas to
 * state 18.
 */
public final class ScreenWipe {

    private Image image;
    private int frame;

    public ScreenWipe(Image image) {
        this.image = image;
    }

    public final void draw(Graphics g, int x, int y, int mode) {
        this.frame++;
        int stripHeight = this.image.getHeight() / 8;
        int shown = stripHeight * this.frame / 10;
        for (int i = 0; i < 8; i++) {
            g.setClip(x, y + i * stripHeight, this.image.getWidth(), shown);
            g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
        if (this.frame >= 10) {
            this.frame = 0;
            if (mode == 1) {
                BattleScreen2.battleState = 0;
            } else if (mode == 2) {
                GameCanvas.state = 18;
            }
        }
    }
}
