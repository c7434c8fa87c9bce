/*
 * Runs a small particle effect: setParticle fills a slot with position, velocity and an age limit,
 * update moves each live particle and marks it dead past that limit, and render draws each live
 * one by effectMode, either through one SpriteAnimator or from a 12 by 11 region of a frame image.
 * Every slot must be filled by setParticle before update or render, since both read each element
 * without a null check. Once finished is set, update and render leave the particles alone, though
 * render still sets the clip.
 */
package com.client;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GfxUtil;

/**
 * Particle-based animated effect system.
 *
 * Each particle has position, velocity, and frame animation.
 * Supports 5 effect types:
 *   1 = sprite animation, switching at random to action 1
 *   2 = image frame cycling (first region)
 *   3 = sprite drawn with a random frame
 *   4 = image frame cycling (second region)
 *   5 = image frame cycling (third region)
 */
public final class AnimatedEffect {

    /**
     * Fixed-size pool sized at construction; slots hold null until setParticle fills them.
     */
    private Particle[] particles;
    /**
     * Grows by one for every dead particle met on every update call and is never reset, so a
     * particle that stays dead is counted again on each call.
     */
    private int deadCount;
    private int defaultLife;
    private Image[] frames;
    private SpriteAnimator sprite;
    /**
     * Selects the draw branch in render; any value outside 1 to 5 draws nothing.
     */
    private int effectMode = 0;
    public boolean finished;

    // Image-based constructor
    private AnimatedEffect(Image frame, int numParticles, int life) {
        // A single-slot frame array; when frame is null the slot stays null and the image modes
        // skip drawing.
        this.frames = new Image[1];
        if (frame != null)
            this.frames[0] = frame;
        this.particles = new Particle[numParticles];
        this.defaultLife = life;
    }

    // Image + mode constructor
    public AnimatedEffect(Image frame, int numParticles, int life, int mode) {
        this(frame, numParticles, 10);
        this.effectMode = mode;
    }

    // Sprite animation constructor
    public AnimatedEffect(String imgPath, String indexPath, int numParticles, int life, int mode) {
        // This path leaves frames null, so setParticle does not set a frame index and modes 2, 4
        // and 5 draw nothing.
        this.sprite = new SpriteAnimator(imgPath, indexPath);
        this.effectMode = mode;
        this.particles = new Particle[numParticles];
        this.defaultLife = 10;
    }

    public final void setParticle(int idx, int x, int y, int vx, int vy, int life) {
        Particle particle = this.particles[idx] = new Particle(this);
        // Positions are stored offset by the magnitude of the camera values, and render adds those
        // values back. For example, x 10 with scrollX -30 is stored as 40 and drawn at 40 + (-30)
        // = 10 while the camera stays put.
        particle.x = x + Math.abs(GameCanvas.scrollX);
        particle.y = y + Math.abs(GameCanvas.scrollY);
        particle.vx = vx;
        particle.vy = vy;
        // Update moves the particle, adds 1 to age and marks it dead once age exceeds maxAge, so a
        // particle moves on 161 calls: on the 161st its age becomes 161 and it is marked dead.
        particle.maxAge = 160;
        particle.life = this.defaultLife;
        // With the one-slot frame array every particle starts at frame 0.
        if (this.frames != null)
            particle.frame = idx % this.frames.length;
    }

    public final void update() {
        if (this.finished) return;

        for (int i = 0; i < this.particles.length; i++) {
            if (!this.particles[i].dead) {
                this.particles[i].x += this.particles[i].vx;
                this.particles[i].y += this.particles[i].vy;
                this.particles[i].age += 1;

                if (this.particles[i].age > this.particles[i].maxAge)
                    this.particles[i].dead = true;
            } else {
                // Example with 4 particles that all die on the same call: the next update adds 4,
                // leaving deadCount at 4, which is not greater than 4; the call after that sets
                // finished on its first dead slot.
                this.deadCount += 1;

                if (this.deadCount > this.particles.length) {
                    this.finished = true;

                    if (this.particles[i].life > 0)
                        this.particles[i].life -= 1;
                }
            }
        }
    }

    public final void render(Graphics g) {
        // The clip is set on each call, even when finished, and is 288 pixels tall instead of 320
        // while GameCanvas.state is 15.
        if (GameCanvas.state == 15)
            g.setClip(0, 0, 240, 288);
        else
            g.setClip(0, 0, 240, 320);
        if (this.finished) return;

        for (int i = 0; i < this.particles.length; i++) {
            if (this.particles[i].dead) continue;

            switch (this.effectMode) {
                case 1:
                    // All particles share this one SpriteAnimator, so its action and frame are
                    // common to them, and a change made while drawing one particle carries over to
                    // the particles drawn after it.
                    this.sprite.draw(g, this.particles[i].x + GameCanvas.scrollX,
                                        this.particles[i].y + GameCanvas.scrollY);

                    // While the shared action is 0 the sprite stays on its current frame; a zero
                    // from GfxUtil.randomInt(50, true) switches it to action 1 for later draws.
                    if (this.sprite.action == 0) {
                        if (GfxUtil.randomInt(50, true) == 0)
                            this.sprite.setAction((byte) 1);
                        continue;
                    }

                    // Once action 1 is set the particle is drawn a second time here, and the
                    // shared frame steps on every second such call, stopping on the last frame of
                    // the sequence.
                    this.sprite.drawAndAdvance(g, this.particles[i].x + GameCanvas.scrollX,
                                              this.particles[i].y + GameCanvas.scrollY);
                    break;

                case 2:
                    if (this.frames != null) {
                        // The index advances before drawing, so with more than one image a
                        // particle starting at 0 first shows frame 1; with one image it stays 0.
                        this.particles[i].frame = (this.particles[i].frame + 1) % this.frames.length;

                        if (this.frames[this.particles[i].frame] != null) {
                            // Copies the 12 by 11 block at source x 0 untransformed (0 is
                            // TRANS_NONE) with anchor 20, which is TOP | LEFT, at the particle's
                            // screen position; modes 4 and 5 differ only in source x, 12 and 24.
                            g.drawRegion(this.frames[this.particles[i].frame], 0, 0, 12, 11,
                                         0, this.particles[i].x + GameCanvas.scrollX,
                                         this.particles[i].y + GameCanvas.scrollY, 20);
                        }
                    }
                    break;

                case 3:
                    this.sprite.draw(g, this.particles[i].x + GameCanvas.scrollX,
                                        this.particles[i].y + GameCanvas.scrollY);
                    // The random frame is picked after drawing, so it shows on the next particle
                    // drawn, not on this one.
                    this.sprite.frame = (byte) GfxUtil.randomInt(this.sprite.sprite.frameCount - 1, true);
                    break;

                case 4:
                    if (this.frames != null) {
                        this.particles[i].frame = (this.particles[i].frame + 1) % this.frames.length;

                        if (this.frames[this.particles[i].frame] != null) {
                            g.drawRegion(this.frames[this.particles[i].frame], 12, 0, 12, 11,
                                         0, this.particles[i].x + GameCanvas.scrollX,
                                         this.particles[i].y + GameCanvas.scrollY, 20);
                        }
                    }
                    break;

                case 5:
                    if (this.frames != null) {
                        this.particles[i].frame = (this.particles[i].frame + 1) % this.frames.length;

                        if (this.frames[this.particles[i].frame] != null) {
                            g.drawRegion(this.frames[this.particles[i].frame], 24, 0, 12, 11,
                                         0, this.particles[i].x + GameCanvas.scrollX,
                                         this.particles[i].y + GameCanvas.scrollY, 20);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Per-particle state: update reads and writes position, age and dead, and render reads
     * position and reads and writes frame.
     */
    private static final class Particle {
        final AnimatedEffect owner;
        int x, y;
        int vx, vy;
        int age, maxAge;
        int life;
        int frame;
        boolean dead;

        Particle(AnimatedEffect owner) {
            this.owner = owner;
        }
    }
}
