/*
 * Runs a scripted battle between a party of Combatant units and a single enemy. It is driven by
 * the static state code, which says what input and drawing apply, and by the per-battle step
 * counter, which says where the script stands. init builds the units and loads the art for battle
 * type 0, 1 or 2. The public update, handleInput and paint methods then share every field below:
 * update advances animation chains and runs dialogue, handleInput reacts to keys for the current
 * state, and paint draws the scene and fires hit effects on exact animation frames. showDialog
 * moves step forward as lines are dismissed and calls release when a type reaches its closing
 * step, which tears the battle down and reloads the map.
 */
package com.client;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    /**
     * Party units. init places them with the enemyPositions table, the right-hand spots, and
     * update sends them home to enemyPositions[idx] after an attack. Index 0 is the lead unit that
     * most scripted attacks read.
     */
    private Combatant[] playerUnits;
    /**
     * Enemy side, one unit in every battle type init builds. It is placed on playerPositions[0],
     * and attacks against it aim at that spot.
     */
    private Combatant[] enemyUnits;
    /**
     * While true, paint in state 2 draws deathEffect at playerPositions[0] every frame. It clears
     * this flag and returns to state 1 once drawAndAdvance reports false.
     */
    private boolean deathEffectPlaying;
    /**
     * Index into playerUnits of the acting member. State 11 chooses it, and drawPlayerPanel and
     * the skill list read it. showDialog also presets it at some type 1 steps.
     */
    private int selectedPlayer;
    /**
     * Holds every Combatant of both sides for drawing. drawUnits reorders it in place by posY each
     * paint.
     */
    private Vector unitList;
    /**
     * Static, so it is shared by every BattleScreen. init loads it only while it is null, and
     * release nulls it so the next battle loads it again.
     */
    private static Image[] headImages;
    private unnamed.AnimatedImage fightFrame;
    private unnamed.AnimatedImage menuFrame;
    private unnamed.AnimatedImage selectPlayerFrame;
    private unnamed.AnimatedImage selectEnemyFrame;
    /**
     * Frame counter for menuFrame, raised on each paint in state 7 and wrapped at its frameCount.
     * The frame is drawn only when menuCursor is 6.
     */
    private int menuFrameIndex;
    /**
     * Target cursor. In state 5 it indexes enemyUnits, in state 6 it indexes playerUnits. Lunge
     * positions, sword effects and startDamageNumbers also read it, so a later change to it moves
     * those effects too.
     */
    private int cursorIndex;
    private int effectX;
    private int effectY;
    /**
     * Highlighted cell of the command menu in state 7, from 0 to 6. Each arrow key jumps to a
     * fixed neighbour cell.
     */
    private int menuCursor;
    /**
     * Row chosen in the skill panel, state 8. It is bounded by countAvailableItems(false) of the
     * selected player, and state 13 passes it to findItemSlot.
     */
    private int selectedSkill;
    /**
     * Result of findItemSlot in the state 13 driver. Only 0 lets player 0 cast the skill.
     */
    private int hitResult;
    /**
     * Frame counter shared by every drawHighlight call. It wraps to 0 after the last frame of
     * selectPlayerFrame.
     */
    private int flashIndex;
    /**
     * Frame counter for the target marker drawn over the enemy in state 5. It wraps like
     * flashIndex.
     */
    private int enemyFrameIndex;
    private Image background;
    private Image hurtNumImage;
    private Image addHpImage;
    private GameCanvas game;
    /**
     * Chooses the battle script: 0 has one party unit, 1 and 2 have two party units. Nearly every
     * method branches on it.
     */
    private int battleType;
    /**
     * Script position. Values 0 to 10 are the scripted lines and turns. Values from 20 up are
     * prompts shown after a wrong choice, and showDialog rewinds those to prevStep once they are
     * dismissed.
     */
    private int step;
    /**
     * Step in effect before the last advance in showDialog. A dismissed prompt restores it.
     */
    private int prevStep;
    /**
     * True while a dialog opened by showDialog is on screen or has just been closed. It keeps
     * showDialog from opening the same line twice.
     */
    private boolean talking;
    /**
     * Home spots of the enemy side, with rows 0 to 2 as {x, y}. Party attacks land next to these
     * points, and the target marker in state 5 sits above row 0.
     */
    private static int[][] playerPositions = {{44, 200}, {14, 240}, {14, 160}};
    /**
     * Home spots of the party side, indexed by party slot. drawHighlight puts the selection frame
     * 65 px above the chosen row.
     */
    private static int[][] enemyPositions = {{193, 200}, {210, 240}, {202, 160}};
    /**
     * Static battle state code. 1 runs dialogue, 2 and 3 play party and enemy attacks, 5 and 6
     * pick enemy and ally targets, 7 is the command menu, 8 the skill panel, 9 and 12 item
     * screens, 10 the key-press challenge, 11 choosing the actor, and 13 the automatic turn
     * driver.
     */
    public static byte state;
    /**
     * Static, so it survives from one battle to the next. Only state 12 sets it (to 12), and state
     * 11 in type 1 reads it to choose between the item heal and a prompt.
     */
    private static byte lastCommand;
    /**
     * Counts finished turns in type 1. update raises it when a party or enemy chain ends, and
     * state 13 uses it to pick which scripted action comes next.
     */
    private int turnCount = 0;
    /**
     * Parallel arrays for the floating damage numbers. startDamageNumbers allocates them with
     * numCount entries, activateNumber shows one entry, and paint moves each shown entry and drops
     * all the arrays once the last entry finishes.
     */
    private int[] numX;
    private int[] numY;
    private int[] numPhase;
    private boolean[] numVisible;
    private int numCount;
    private int[] numValues;
    /**
     * Pixels a damage number moves per paint: 5 sideways and 7 vertically.
     */
    private int numSpeedX = 5;
    private int numSpeedY = 7;
    /**
     * Parallel arrays for the floating heal numbers. They follow the same life cycle as the damage
     * arrays, through startHpNumbers, activateHpNumber and paint.
     */
    private int[] hpX;
    private int[] hpY;
    private int[] hpPhase;
    private boolean[] hpVisible;
    private int hpCount;
    private int[] hpValues;
    /**
     * Pixels a heal number rises per paint.
     */
    private int hpSpeed = 5;
    /**
     * Values given to the two heal numbers, set to 0 and 200 in init. startHpNumbers reads one
     * entry per hpCount, so hpCount can't exceed 2.
     */
    private int[] hpStartValues = new int[2];
    /**
     * Number key expected next in the state 10 challenge. handleInput compares it with
     * GameCanvas.getNumberKey and draws a new one after each correct press.
     */
    private int randomValue;
    private Image qteTimeImage;
    /**
     * Updates spent in the current challenge round. At 90 the round is lost.
     */
    private int qteTimer;
    /**
     * Correct presses in a row in the current round. A wrong key or a timeout resets it to 0.
     */
    private int qteHits;
    private boolean qteActive;
    /**
     * Challenge rounds lost so far. update ends the challenge once it reaches 5.
     */
    private int qteRounds;
    private Image battleUiLaceImage;
    private Image battleUiImage;
    private SpriteAnimator arrowEffect;
    private SpriteAnimator mirrorEffect;
    private SpriteAnimator swordEffect;
    private SpriteAnimator cureEffect;
    private SpriteAnimator deathEffect;
    private SpriteAnimator motorEffect;
    /**
     * When false, paint fills the screen black instead of drawing the background. Type 2 clears it
     * when its scripted skill starts, and the end of mode 8 sets it again.
     */
    private boolean showBackground;
    /**
     * Filled rage pips, from 0 to 3, recomputed by each drawPlayerPanel call from stats[25] of the
     * selected player.
     */
    private int angerLevel;

    /**
     * Only stores the owner and the battle type. Units and images are created later by init, so
     * init must run before update, handleInput or paint.
     */
    public BattleScreen(GameCanvas game, int battleType) {
        this.showBackground = true;
        this.angerLevel = 0;
        this.turnCount = 0;
        this.game = game;
        this.battleType = battleType;
    }

    public final void init() {
        try {
            // Type 0: one party unit against one enemy. Both sides use idle animations that
            // update's chains also return to, 0 for the party and 15 for the enemy.
            if (battleType == 0) {
                this.playerUnits = new Combatant[1];
                this.playerUnits[0] = new Combatant(0);
                // initAt takes true for party units and false for enemies. The party is placed
                // with enemyPositions and the enemy with playerPositions, and update's return-home
                // code uses the same pairing.
                this.playerUnits[0].initAt(enemyPositions[0][0], enemyPositions[0][1], true);
                this.playerUnits[0].setAnimation((byte) 0);
                this.playerUnits[0].animMode = 0;
                this.enemyUnits = new Combatant[1];
                this.enemyUnits[0] = new Combatant(2);
                this.enemyUnits[0].initAt(playerPositions[0][0], playerPositions[0][1], false);
                this.enemyUnits[0].setAnimation((byte) 15);
                this.enemyUnits[0].animMode = 0;
                // unitList must contain every unit that drawUnits should draw. Each branch fills
                // it with the same objects held in the two arrays.
                this.unitList = new Vector<>();
                this.unitList.addElement(this.playerUnits[0]);
                this.unitList.addElement(this.enemyUnits[0]);
            } else if (this.battleType == 1) {
                this.unitList = new Vector<>();
                this.playerUnits = new Combatant[2];
                for (int idx = 0; idx < this.playerUnits.length; ++idx) {
                    this.playerUnits[idx] = new Combatant(idx);
                    this.playerUnits[idx].initAt(enemyPositions[idx][0], enemyPositions[idx][1], true);
                    this.playerUnits[idx].animMode = 0;
                    if (idx == 0) {
                        this.playerUnits[idx].equipment[3] = 69;
                    } else {
                        this.playerUnits[idx].equipment[3] = 70;
                    }
                    this.unitList.addElement(this.playerUnits[idx]);
                }
                // Copies row idx of SkillTable.frameTable into column 0 of each slots entry,
                // so the row needs at least slots.length values. Column 1 is then set to 1 on
                // entry 0 for player 0 and entry 1 for player 1.
                for (int idx = 0; idx < this.playerUnits[0].slots.length; ++idx) {
                    this.playerUnits[0].slots[idx][0] = SkillTable.frameTable[0][idx];
                }
                this.playerUnits[0].slots[0][1] = 1;
                for (int idx = 0; idx < this.playerUnits[1].slots.length; ++idx) {
                    this.playerUnits[1].slots[idx][0] = SkillTable.frameTable[1][idx];
                }
                this.playerUnits[1].slots[1][1] = 1;
                this.enemyUnits = new Combatant[1];
                this.enemyUnits[0] = new Combatant(3);
                this.enemyUnits[0].initAt(playerPositions[0][0], playerPositions[0][1], false);
                this.enemyUnits[0].animMode = 0;
                this.unitList.addElement(this.enemyUnits[0]);
                // Only type 1 creates motorEffect, so release checks it for null while it releases
                // the other effects unconditionally.
                this.motorEffect = new SpriteAnimator("motor", "motor,baozha");
            } else if (this.battleType == 2) {
                this.unitList = new Vector<>();
                this.playerUnits = new Combatant[2];
                for (int idx = 0; idx < this.playerUnits.length; ++idx) {
                    this.playerUnits[idx] = new Combatant(idx);
                    this.playerUnits[idx].initAt(enemyPositions[idx][0], enemyPositions[idx][1], true);
                    this.playerUnits[idx].animMode = 0;
                    if (idx == 0) {
                        this.playerUnits[idx].equipment[3] = 69;
                        // Only type 2 starts player 0 with addCharge(100). It also sets column 1 on
                        // slots entry 5 instead of entry 0.
                        this.playerUnits[idx].addCharge(100);
                    } else {
                        this.playerUnits[idx].equipment[3] = 70;
                    }
                    this.unitList.addElement(this.playerUnits[idx]);
                }
                for (int idx = 0; idx < this.playerUnits[0].slots.length; ++idx) {
                    this.playerUnits[0].slots[idx][0] = SkillTable.frameTable[0][idx];
                }
                this.playerUnits[0].slots[5][1] = 1;
                this.enemyUnits = new Combatant[1];
                this.enemyUnits[0] = new Combatant(51);
                this.enemyUnits[0].initAt(playerPositions[0][0], playerPositions[0][1], false);
                this.enemyUnits[0].animMode = 0;
                this.unitList.addElement(this.enemyUnits[0]);
            }
            // Type 0 uses the cave background. Types 1 and 2 share the other one.
            if (this.battleType == 0) {
                this.background = GameCanvas.loadImage("fightBGCave", 0);
            } else {
                this.background = GameCanvas.loadImage("fightBG", 0);
            }
            // These null checks make a second init on the same instance reuse images already
            // loaded. release nulls hurtNumImage and addHpImage, so those two load again.
            if (this.hurtNumImage == null) {
                this.hurtNumImage = GameCanvas.loadImage("num_hurt", 0);
            }
            if (this.battleUiLaceImage == null) {
                this.battleUiLaceImage = GameCanvas.loadImage("img_battle_ui_lace", 0);
            }
            if (this.battleUiImage == null) {
                this.battleUiImage = GameCanvas.loadImage("img_battle_ui", 0);
            }
            // The fight menu frames are drawn in state 7 with menuCursor as the frame number, so
            // this animation needs at least seven frames.
            this.fightFrame = GameCanvas.loadAnimation("ui_fig", new String[]{"ui_fig", "fightcenterframe"}, false);
            this.menuFrame = GameCanvas.loadAnimation("ui_m", new String[]{"ui_m"}, false);
            final String[] selectPlayerKeys = {"selectplayer"};
            final String[] selectEnemyKeys = {"selectenemy"};
            this.selectPlayerFrame = GameCanvas.loadAnimation("selectplayer", selectPlayerKeys, false);
            this.selectEnemyFrame = GameCanvas.loadAnimation("selectenemy", selectEnemyKeys, false);
            // The loop runs to headImages.length, which is 2, so it loads the first two entries of
            // headNames.
            if (BattleScreen.headImages == null) {
                final String[] headNames = {"b_head_0", "b_head_1", "b_head_2"};
                BattleScreen.headImages = new Image[2];
                for (int idx = 0; idx < BattleScreen.headImages.length; ++idx) {
                    BattleScreen.headImages[idx] = GameCanvas.loadImage(headNames[idx], 0);
                }
            }
            // Each SpriteAnimator is released in release. Their action and frame fields are reset
            // elsewhere before each play.
            this.arrowEffect = new SpriteAnimator("maparrow", "arrow");
            this.mirrorEffect = new SpriteAnimator("mirror", "mirror,attact");
            this.swordEffect = new SpriteAnimator("swordEffect", "attact");
            this.cureEffect = new SpriteAnimator("cure", "huixue,combom");
            this.deathEffect = new SpriteAnimator("siwangtexiao", "siwangtexiao");
            GameCanvas.loadAnimation("an", new String[]{"an"}, false);
            if (this.qteTimeImage == null) {
                this.qteTimeImage = GameCanvas.loadImage("ui_qte_time", 0);
            }
            if (this.addHpImage == null) {
                this.addHpImage = GameCanvas.loadImage("num_add_hp", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Heal values for the two heal numbers that startHpNumbers reads in state 2.
        hpStartValues[0] = 0;
        hpStartValues[1] = 200;
        // Drops the map's tile image and data while the battle runs. release rebuilds them through
        // map.load with GameCanvas.currentMapName.
        game.map.tileImages = null;
        game.map.tileData = null;
        // Each battle opens in state 1, so the first update runs the step 0 dialog for types 1 and
        // 2.
        BattleScreen.state = 1;
        if (battleType == 1 || battleType == 2) {
            // Only types 1 and 2 store GameCanvas.musicId in returnMode and switch the
            // music. release passes returnMode back to playMusic for the same two types.
            GameCanvas.returnMode = GameCanvas.musicId;
            GameCanvas.playMusic((byte) 3);
        }
        // Saves the current time step. release copies it back into GameCanvas.timeStep when the
        // battle ends.
        GameCanvas.targetTimeStep = GameCanvas.timeStep;
    }

    /**
     * Ends the battle and hands control back to the map. It releases and nulls every unit and
     * effect, so no update, handleInput or paint call may follow on this instance. It is reached
     * from showDialog at type 0 step 10, type 1 step 5 and type 2 step 8.
     */
    private void release() {
        for (int idx = 0; idx < this.playerUnits.length; ++idx) {
            this.playerUnits[idx].release();
            this.playerUnits[idx] = null;
        }
        this.playerUnits = null;
        for (int idx = 0; idx < this.enemyUnits.length; ++idx) {
            this.enemyUnits[idx].release();
            this.enemyUnits[idx] = null;
        }
        this.enemyUnits = null;
        this.background = null;
        // Clears the frame images before dropping the frame objects themselves. selectPlayerFrame
        // and selectEnemyFrame are left as they are.
        this.fightFrame.images = null;
        this.menuFrame.images = null;
        this.fightFrame = null;
        this.menuFrame = null;
        this.hurtNumImage = null;
        // headImages is static, so clearing it affects every instance. The next init loads it
        // again because of its null check.
        for (int idx = 0; idx < BattleScreen.headImages.length; ++idx) {
            BattleScreen.headImages[idx] = null;
        }
        BattleScreen.headImages = null;
        this.arrowEffect.release();
        this.arrowEffect = null;
        this.deathEffect.release();
        this.deathEffect = null;
        this.cureEffect.release();
        this.cureEffect = null;
        this.mirrorEffect.release();
        this.mirrorEffect = null;
        this.swordEffect.release();
        this.swordEffect = null;
        // Only type 1 created motorEffect.
        if (this.motorEffect != null) {
            this.motorEffect.release();
        }
        this.motorEffect = null;
        this.addHpImage = null;
        // Puts the input handling into state 3 before the map reload.
        InputState.setState(3);
        // Rebuilds the tile data that init cleared, using the map name stored in GameCanvas.
        this.game.map.load(GameCanvas.currentMapName, true);
        unnamed.GfxUtil.collectGarbage();
        // Clears the flag through which GameCanvas knows a battle is running, and switches the
        // canvas to state 18.
        GameCanvas.battleActive = false;
        // Resets the script position and dialog flag in case this instance is used again.
        step = 0;
        talking = false;
        InputState.state = 3;
        GameCanvas.state = 18;
        // Restores the time step saved by init.
        GameCanvas.timeStep = GameCanvas.targetTimeStep;
        // Types 1 and 2 restore the music id that init saved in returnMode before it switched to
        // track 3.
        if (battleType == 1 || battleType == 2) {
            GameCanvas.playMusic(GameCanvas.returnMode);
        }
    }

    /**
     * Works in two calls, made from update while state is 1. The first call (talking false) opens
     * the script runner's dialog and clears game.dialogClosed. Later calls do nothing until game.dialogClosed
     * reads true. Then a prompt (waitForInput true) rewinds step to prevStep and leaves talking
     * and dialogClosed set. The next update therefore treats that earlier step's line as already
     * dismissed and moves past it without showing it again. For example, in type 1 a wrong menu
     * choice at step 3 sets step 30. Once the prompt is dismissed, step goes back to 2, and the
     * next update advances to 3 and re-enters state 11.
     */
    private void showDialog(final String name, final String text, final int face, final boolean waitForInput) {
        if (talking) {
            if (game.dialogClosed) {
                if (waitForInput) {
                    step = prevStep;
                    talking = true;
                    game.dialogClosed = true;
                    BattleScreen.state = 1;
                    return;
                }
                // Normal advance. prevStep keeps the step whose line was just dismissed, so a
                // later prompt can rewind to it.
                prevStep = step;
                ++step;
                talking = false;
                // step now names the next stage. Each type decides here whether to open a new
                // state or stay in state 1, where update shows the line for the new step.
                switch (battleType) {
                    case 0: {
                        // Type 0: step 2 starts the enemy attack chain (mode 2) in state 3, step 8
                        // opens actor choice, step 9 plays the enemy's mirror attack, and step 10
                        // ends the battle.
                        if (step == 2) {
                            enemyUnits[0].animMode = 2;
                            BattleScreen.state = 3;
                            return;
                        }
                        if (step == 8) {
                            BattleScreen.state = 11;
                            return;
                        }
                        if (step == 9) {
                            BattleScreen.state = 3;
                            enemyUnits[0].animMode = 8;
                            enemyUnits[0].setAnimation((byte) 17);
                            // Restarts the mirror effect from frame 0 of action 1. paint in state
                            // 3 draws it while step is 9.
                            mirrorEffect.action = 1;
                            mirrorEffect.frame = 0;
                            return;
                        }
                        if (step == 10) {
                            release();
                            return;
                        }
                        return;
                    }
                    case 1: {
                        // Debug trace of the new step on standard output.
                        System.out.println(new StringBuffer("talk_index=======<1>========").append(step).toString());
                        // Type 1 steps 3, 4, 6, 7, 8, 9, 10 and 13 hand control to actor choice in
                        // state 11. Step 5 ends the battle, and any other step stays in state 1
                        // for the next line.
                        if (step != 3 && step != 4 && step != 6 && step != 7 && step != 8 && step != 9 && step != 10 && step != 13) {
                            if (step == 5) {
                                System.out.println("\u7ed3\u675f");
                                release();
                                return;
                            }
                            return;
                        } else {
                            if (step == 9) {
                                // At step 9, settleCost(true) is applied to every party unit
                                // before actor choice opens.
                                stopAllUnits();
                            } else if (step == 7) {
                                // Presets the actor so that state 11 opens on the member that step
                                // expects: member 1 at step 7 and member 0 at step 13.
                                selectedPlayer = 1;
                            } else if (step == 13) {
                                selectedPlayer = 0;
                            }
                            BattleScreen.state = 11;
                            return;
                        }
                    }
                    case 2: {
                        System.out.println(new StringBuffer("talk_index=======<2>========").append(step).toString());
                        // Type 2: step 2 opens actor choice, steps 3 and 4 start the key-press
                        // challenge in state 10, step 5 plays the scripted skill, step 7 opens
                        // actor choice on member 1, and step 8 ends the battle.
                        if (step == 2) {
                            BattleScreen.state = 11;
                            return;
                        }
                        if (step != 3 && step != 4 && step != 5) {
                            if (step == 7) {
                                BattleScreen.state = 11;
                                selectedPlayer = 1;
                                return;
                            }
                            if (step == 8) {
                                release();
                                break;
                            }
                            break;
                        } else {
                            // Step 5 starts the same scripted attack as firing in the skill panel
                            // at step 2, in state 2 with mode 8. The end of mode 8 in update then
                            // moves to step 7.
                            if (step == 5) {
                                BattleScreen.state = 2;
                                final byte[] script = {8, 2, 9, 3, 2, 10, 3};
                                playerUnits[0].setScript(script);
                                playerUnits[0].animMode = 8;
                                playerUnits[0].addCharge(0);
                                return;
                            }
                            // Steps 3 and 4 enter state 10. The challenge counts time only after
                            // startQte sets qteActive, which happens once a wrong key or a
                            // timed-out round reaches it.
                            BattleScreen.state = 10;
                            return;
                        }
                    }
                }
                return;
            }
        } else {
            // First call for a line: opens the dialog with the same face value in both face
            // arguments. dialogClosed is cleared so that only a later close counts.
            game.scriptRunner.showDialog(name, text, face, face, false);
            talking = true;
            game.dialogClosed = false;
        }
    }

    /**
     * Per-frame logic. It advances every unit's animation and moves each unit one link along its
     * action chain once its animation loops. Then, in state 1, it runs the dialog for the current
     * step, and in state 10 it counts the challenge timer.
     */
    public final void update() {
        // Party units advance first. A state change made here can be overwritten by the enemy loop
        // below in the same call.
        for (int idx = 0; idx < this.playerUnits.length; ++idx) {
            this.playerUnits[idx].advanceAnimation();
            // Each unit runs an action chain, taking one link once its animation has finished (looping).
            // The chain is 2 (lunge, animation 6), then 6 (return home, animation 3), then 3, then
            // idle. Mode 1 falls straight back to idle. In type 1, the end of mode 3 or mode 8
            // counts a turn for state 13.
            if (this.playerUnits[idx].looping && this.playerUnits[idx].animMode == 1) {
                this.playerUnits[idx].setAnimation((byte) 0);
                this.playerUnits[idx].animMode = 0;
            }
            // In type 0, party unit 0 has setAnimation(0) applied on every update while step is 6
            // or 7.
            if (this.battleType == 0) {
                if (this.step == 6) {
                    this.playerUnits[0].setAnimation((byte) 0);
                }
                if (this.step == 7) {
                    this.playerUnits[0].setAnimation((byte) 0);
                }
            }
            if (this.playerUnits[idx].looping) {
                switch (this.playerUnits[idx].animMode) {
                    // End of the wind-up: the unit switches to the strike (animation 6) beside the
                    // targeted enemy. With playerPositions[0] = {44, 200} and a target 30 px wide,
                    // member 0 stands at (114, 202) and member 1 at (94, 202).
                    case 2: {
                        this.playerUnits[idx].setAnimation((byte) 6);
                        this.playerUnits[idx].animMode = 6;
                        if (idx == 0) {
                            this.playerUnits[idx].setPosition(playerPositions[this.cursorIndex][0] + this.enemyUnits[this.cursorIndex].getWidth() + 40, playerPositions[this.cursorIndex][1] + 2);
                            break;
                        }
                        this.playerUnits[idx].setPosition(playerPositions[this.cursorIndex][0] + this.enemyUnits[this.cursorIndex].getWidth() + 20, playerPositions[this.cursorIndex][1] + 2);
                        break;
                    }
                    // End of the return leg: back to idle. In type 1 this also hands control to
                    // the state 13 turn driver with one more turn counted.
                    case 3: {
                        this.playerUnits[idx].animMode = 0;
                        this.playerUnits[idx].setAnimation((byte) 0);
                        if (this.battleType == 1) {
                            BattleScreen.state = 13;
                            ++this.turnCount;
                            break;
                        }
                        break;
                    }
                    // End of the strike: the unit returns to its own home spot in enemyPositions,
                    // then plays animation 3 in mode 3.
                    case 6: {
                        this.playerUnits[idx].animMode = 3;
                        this.playerUnits[idx].setAnimation((byte) 3);
                        this.playerUnits[idx].setPosition(enemyPositions[idx][0], enemyPositions[idx][1]);
                        break;
                    }
                    // End of a skill in mode 8. Type 1 counts a turn as mode 3 does. Type 2 jumps
                    // the script to step 7 and restores the background that the skill had blacked
                    // out.
                    case 8: {
                        this.playerUnits[idx].animMode = 0;
                        this.playerUnits[idx].setAnimation((byte) 0);
                        if (this.battleType == 1) {
                            BattleScreen.state = 13;
                            ++this.turnCount;
                        }
                        if (this.battleType == 2) {
                            this.step = 7;
                            BattleScreen.state = 1;
                            this.showBackground = true;
                            break;
                        }
                        break;
                    }
                }
            }
        }
        // Enemy units follow the same chain, but type 0 uses animations 15 for idle and 18 for the
        // strike, while the other types use 0, 6 and 3.
        for (int idx = 0; idx < this.enemyUnits.length; ++idx) {
            this.enemyUnits[idx].advanceAnimation();
            if (this.enemyUnits[idx].looping && this.enemyUnits[idx].animMode == 1) {
                if (this.battleType == 0) {
                    this.enemyUnits[idx].setAnimation((byte) 15);
                    this.enemyUnits[idx].animMode = 0;
                } else {
                    this.enemyUnits[idx].setAnimation((byte) 0);
                    this.enemyUnits[idx].animMode = 0;
                }
            }
            if (this.enemyUnits[idx].looping) {
                if (this.enemyUnits[idx].animMode == 2) {
                    if (this.battleType == 0) {
                        this.enemyUnits[idx].setAnimation((byte) 18);
                        this.enemyUnits[idx].animMode = 6;
                    } else {
                        this.enemyUnits[idx].setAnimation((byte) 6);
                        this.enemyUnits[idx].animMode = 6;
                    }
                    // The enemy strikes from just left of party unit 0. With enemyPositions[0] =
                    // {193, 200} and an enemy 30 px wide, it stands at (163, 202).
                    this.enemyUnits[idx].setPosition(enemyPositions[0][0] - this.enemyUnits[idx].getWidth(), enemyPositions[0][1] + 2);
                } else if (this.enemyUnits[idx].animMode == 6) {
                    if (this.battleType == 0) {
                        this.enemyUnits[idx].setAnimation((byte) 15);
                    } else {
                        this.enemyUnits[idx].setAnimation((byte) 3);
                    }
                    this.enemyUnits[idx].animMode = 3;
                    // The enemy goes home to playerPositions[0]. Type 0 also puts party unit 0
                    // back home, since paint moved it 30 px right on frame 3 of the enemy's
                    // animation 18.
                    this.enemyUnits[idx].setPosition(playerPositions[0][0], playerPositions[0][1]);
                    if (this.battleType == 0) {
                        this.playerUnits[0].setPosition(enemyPositions[0][0], enemyPositions[0][1]);
                    }
                } else if (this.enemyUnits[idx].animMode == 8) {
                    if (this.battleType == 0) {
                        this.enemyUnits[idx].setAnimation((byte) 15);
                        this.enemyUnits[idx].animMode = 0;
                    } else {
                        this.enemyUnits[idx].setAnimation((byte) 0);
                        this.enemyUnits[idx].animMode = 0;
                    }
                    // In type 0, the end of the mirror attack at step 9 returns to state 1 so the
                    // next line can play.
                    if (this.battleType == 0) {
                        if (this.step == 9) {
                            BattleScreen.state = 1;
                        }
                    }
                } else if (this.enemyUnits[idx].animMode == 3) {
                    if (this.battleType == 0) {
                        this.enemyUnits[idx].setAnimation((byte) 15);
                        this.enemyUnits[idx].animMode = 0;
                    } else {
                        this.enemyUnits[idx].setAnimation((byte) 0);
                        this.enemyUnits[idx].animMode = 0;
                    }
                    // The end of an enemy attack hands control back. Type 0 at step 2 returns to
                    // the dialog, and type 1 goes to the turn driver with one more turn counted.
                    switch (this.battleType) {
                        case 0:
                            if (this.step == 2) {
                                BattleScreen.state = 1;
                                break;
                            }
                            break;
                        case 1:
                            if (this.battleType == 1) {
                                BattleScreen.state = 13;
                                ++this.turnCount;
                                break;
                            }
                            break;
                    }
                }
            }
        }
        // While state is 1, only the dialog runs. Type 0 returns at once here, so its steps need
        // another state to move them.
        if (BattleScreen.state == 1) {
            switch (battleType) {
                case 0: {
                    return;
                }
                case 1: {
                    // Type 1 script: steps 0 to 4 are narrated lines in order, and steps 30, 34
                    // and 41 are prompts passed waitForInput true. A dismissed prompt rewinds step
                    // to prevStep.
                    switch (this.step) {
                        case 0: {
                            this.showDialog("\u534e\u66ae\u96ea", "\u9633\u516c\u5b50\uff0c\u8fd9\u662f\u4f60\u7684\u7b2c\u4e00\u573a\u6218\u6597\uff0c\u6211\u6765\u544a\u8bc9\u516c\u5b50\u4e00\u4e9b\u6218\u6597\u7684\u7a8d\u95e8\u3002", 1, false);
                            break;
                        }
                        case 1: {
                            this.showDialog("\u534e\u66ae\u96ea", "\u5f53\u8f6e\u5230\u73a9\u5bb6\u8fdb\u884c\u653b\u51fb\u65f6\uff0c\u8981\u9009\u62e9\u6218\u6597\u83dc\u5355\u4e2d\u7684\u9009\u9879\u6765\u8fdb\u884c\u653b\u51fb\u3001\u9003\u8dd1\u548c\u8d2d\u4e70\u7269\u54c1\u3002", 1, false);
                            break;
                        }
                        case 2: {
                            this.showDialog("\u534e\u66ae\u96ea", "\u6211\u4eec\u5148\u7528\u516c\u5b50\u65b0\u5b66\u7684\u6280\u80fd\u6765\u653b\u51fb\u5bf9\u65b9\u5427\uff0c\u9009\u62e9\u6280\u80fd\u9009\u9879\uff0c\u9009\u62e9#\u6012#\u5251#\u5929#\u51b2\u53bb\u653b\u51fb\u5bf9\u65b9\u3002", 1, false);
                            break;
                        }
                        case 3: {
                            this.showDialog("\u534e\u66ae\u96ea", "\u4e0b\u9762\u8be5\u9009\u62e9\u6211\u884c\u52a8\u4e86\uff0c\u9009\u62e9\u6211\u70b9\u51fb\u6218\u6597\u83dc\u5355\u4e2d\u7684\u653b\u51fb\u6765\u653b\u51fb\u91ce\u732a\u5427\uff01", 1, false);
                            break;
                        }
                        case 4: {
                            this.showDialog("\u534e\u66ae\u96ea", "\u55ef\uff0c\u5c31\u662f\u8fd9\u6837\uff0c\u516c\u5b50\u53ef\u4ee5\u81ea\u5df1\u53bb\u6253\u602a\u5347\u7ea7\u5566\uff01", 1, false);
                            break;
                        }
                        case 30: {
                            this.showDialog("\u534e\u66ae\u96ea", "\u8bf7\u516c\u5b50\u9009\u62e9#\u6012#\u5251#\u5929#\u51b2", 1, true);
                            break;
                        }
                        case 34: {
                            this.showDialog("\u534e\u66ae\u96ea", "\u8bf7\u516c\u5b50\u51fa\u62db", 1, true);
                            break;
                        }
                        case 41: {
                            this.showDialog("\u534e\u66ae\u96ea", "\u8bf7\u9009\u62e9\u6211\u653b\u51fb", 1, true);
                            return;
                        }
                    }
                    break;
                }
                case 2: {
                    // Type 2 script: steps 0 to 7 are lines with face -1, 0 or 1, and steps 20 to
                    // 24 are prompts that rewind after they are dismissed.
                    switch (this.step) {
                        case 0: {
                            this.showDialog("\u5973\u5a32", "\u5e74\u8f7b\u4eba\uff0c\u6b64\u884c\u957f\u8def\u6f2b\u6f2b\uff0c\u672c\u5ea7\u6765\u52a9\u4f60\u4e00\u81c2\u4e4b\u529b\u5427~~~", -1, false);
                            return;
                        }
                        case 1: {
                            this.showDialog("\u5973\u5a32", "\u6211\u7684\u529b\u91cf\u5df2\u7ecf\u8d4b\u4e88\u5230\u4f60\u7684\u5251\u4e0a\u9762\uff0c\u9009\u62e9#\u6280#\u80fd\u4e2d\u7684#\u50b2#\u5251#\u7a7f#\u51cc#\u9704\u6280\u80fd\u65bd\u5c55\u3002\u8be5\u7edd\u6280\u662f\u6d88\u8017\u4f60\u6253\u602a\u65f6\u5019\u79ef\u6512\u7684\u6012\u6c14\uff0c\u6012\u6c14\u5fc5\u987b\u8fbe\u5230\u6280\u80fd\u7684\u8981\u6c42\u624d\u53ef\u91ca\u653e\u3002", -1, false);
                            return;
                        }
                        case 2: {
                            this.showDialog("\u5973\u5a32", "\u8be5\u7edd\u6280\u662f\u6d88\u8017\u4f60\u6253\u602a\u65f6\u5019\u79ef\u6512\u7684\u6012\u6c14\uff0c\u6012\u6c14\u5fc5\u987b\u8fbe\u5230\u6280\u80fd\u7684\u8981\u6c42\u624d\u53ef\u91ca\u653e\u3002", -1, false);
                            return;
                        }
                        case 3: {
                            this.showDialog("\u5973\u5a32", "\u5e74\u8f7b\u4eba\uff0c\u518d\u91cd\u8bd5\u4e00\u4e0b\u3002", -1, false);
                            return;
                        }
                        case 4: {
                            this.showDialog("\u5973\u5a32", "\u5e74\u8f7b\u4eba\uff0c\u4f60\u53ef\u80fd\u8fd8\u4e0d\u4e60\u60ef\u7edd\u8ff9\u7684\u4f7f\u7528\uff0c\u5c31\u8ba9\u6211\u6765\u5e2e\u4f60\u53d1\u52a8\u6280\u80fd\u5427\u3002\u4f46\u662f\u4e0b\u6b21\u5c31\u4e0d\u4f1a\u5e2e\u4f60\u4e86\u3002\u4e0d\u7ba1\u662f\u5426\u6210\u529f\u6216\u662f\u5931\u8d25\u6012\u6c14\u90fd\u4f1a\u6e05\u96f6\u3002", -1, false);
                            return;
                        }
                        case 5: {
                            this.showDialog("\u767d\u82e5\u98de", "\u7389\u513f\u59d1\u5a18\uff0c\u90a3\u4e2a\u9b54\u5934\u5df2\u7ecf\u4e0d\u884c\u4e86\uff0c\u5feb\u7ed9\u4ed6\u81f4\u547d\u4e00\u51fb\uff01", 0, false);
                            return;
                        }
                        case 6: {
                            this.showDialog("\u674e\u7389\u513f", "\u597d\u7684\uff0c\u516c\u5b50\u3002", 1, false);
                            return;
                        }
                        case 7: {
                            this.showDialog("\u767d\u82e5\u98de", "\u5c0f\u6837\uff0c\u6302\u4e86\u5427~", 0, false);
                            return;
                        }
                        case 20: {
                            this.showDialog("\u5973\u5a32", "\u5e74\u8f7b\u4eba\uff0c\u8bf7\u9009\u62e9#\u50b2#\u5251#\u7a7f#\u51cc#\u9704", -1, true);
                            return;
                        }
                        case 21: {
                            this.showDialog("\u5973\u5a32", "\u5e74\u8f7b\u4eba\uff0c\u8f6e\u52a8\u4f60\u884c\u52a8\u4e86", -1, true);
                            return;
                        }
                        case 22: {
                            this.showDialog("\u5973\u5a32", "\u5e74\u8f7b\u4eba\uff0c\u8f6e\u5230\u7389\u513f\u59d1\u5a18\u884c\u52a8\u4e86", -1, true);
                            return;
                        }
                        case 23: {
                            this.showDialog("\u5973\u5a32", "\u5e74\u8f7b\u4eba\uff0c\u8f6e\u5230\u7389\u513f\u59d1\u5a18#\u653b#\u51fb\u4e86", -1, true);
                            return;
                        }
                        case 24: {
                            this.showDialog("\u5973\u5a32", "\u5e74\u8f7b\u4eba\uff0c\u5148\u522b\u7740\u6025\u9003\u8dd1\uff0c\u7ee7\u7eed\u5b66\u4e60\u5427", -1, true);
                            break;
                        }
                    }
                    break;
                }
            }
            return;
        }
        // Key-press challenge timing. A round that lasts past qteTimer 90, which is 91 updates
        // counted from 0, is lost like a wrong key: counters reset, qteRounds grows and startQte
        // begins the next round. After 5 lost rounds, step 4 runs in state 1.
        if (BattleScreen.state == 10) {
            if (qteRounds < 5) {
                if (qteActive) {
                    if (this.qteTimer < 90) {
                        ++this.qteTimer;
                    } else {
                        this.qteHits = 0;
                        this.qteActive = false;
                        this.qteTimer = 0;
                        ++this.qteRounds;
                        this.startQte();
                    }
                    // In round 0, the second tick switches to state 1, so the dialog for the
                    // current step plays while the challenge waits.
                    if (this.qteTimer == 2 && this.qteRounds == 0) {
                        BattleScreen.state = 1;
                    }
                }
            } else {
                step = 4;
                BattleScreen.state = 1;
            }
        }
    }

    /**
     * Reads keys for the current state only. Each branch either changes a cursor or moves state
     * and step on, and most branches return right away so one press has one effect per call.
     */
    public final void handleInput() {
        states:
        switch (BattleScreen.state) {
            // Enemy target choice: Up and Down move cursorIndex with wrap-around. With one enemy
            // both keys land on index 0 again.
            case 5: {
                if (GameCanvas.isUpPressed()) {
                    final int previous = cursorIndex;
                    if (cursorIndex > 0) {
                        cursorIndex = cursorIndex - 1;
                    } else {
                        cursorIndex = enemyUnits.length - 1;
                    }
                    // A unit whose active is false is skipped by one more move. When only
                    // one unit has active set, the cursor stays where it was.
                    if (!enemyUnits[cursorIndex].active) {
                        if (countEnemies() == 1) {
                            cursorIndex = previous;
                            return;
                        }
                        if (cursorIndex > 0) {
                            cursorIndex = cursorIndex - 1;
                        } else {
                            cursorIndex = enemyUnits.length - 1;
                        }
                        return;
                    }
                    break;
                }
                if (GameCanvas.isDownPressed()) {
                    final int previous = cursorIndex;
                    if (cursorIndex < enemyUnits.length - 1) {
                        cursorIndex = cursorIndex + 1;
                    } else {
                        cursorIndex = 0;
                    }
                    if (!enemyUnits[cursorIndex].active) {
                        if (countEnemies() == 1) {
                            cursorIndex = previous;
                            return;
                        }
                        if (cursorIndex < enemyUnits.length - 1) {
                            cursorIndex = cursorIndex + 1;
                        } else {
                            cursorIndex = 0;
                        }
                        return;
                    }
                    break;
                }
                // Fire or left soft confirms the target. Type 0 starts party unit 0's lunge (mode
                // 2), which update then runs. Type 1 goes to the turn driver, and type 2 sends
                // member 1 to attack in state 2.
                if (!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
                    break;
                }
                switch (battleType) {
                    case 0: {
                        playerUnits[0].animMode = 2;
                        playerUnits[0].setAnimation((byte) 2);
                        return;
                    }
                    case 1: {
                        BattleScreen.state = 13;
                        return;
                    }
                    case 2: {
                        playerUnits[1].animMode = 2;
                        playerUnits[1].setAnimation((byte) 2);
                        playerUnits[1].consumeEnergy(0);
                        BattleScreen.state = 2;
                        break;
                    }
                }
                return;
            }
            // Ally target choice, used for member 1's heal at type 1 step 9. The cursor moves over
            // playerUnits with the same wrap rules as state 5.
            case 6: {
                if (GameCanvas.isUpPressed()) {
                    final int previous = cursorIndex;
                    if (cursorIndex > 0) {
                        cursorIndex = cursorIndex - 1;
                    } else {
                        cursorIndex = playerUnits.length - 1;
                    }
                    if (!playerUnits[cursorIndex].active) {
                        if (countPlayers() == 1) {
                            cursorIndex = previous;
                            return;
                        }
                        if (cursorIndex > 0) {
                            cursorIndex = cursorIndex - 1;
                        } else {
                            cursorIndex = playerUnits.length - 1;
                        }
                        return;
                    }
                    break;
                }
                if (GameCanvas.isDownPressed()) {
                    final int previous = cursorIndex;
                    if (cursorIndex < playerUnits.length - 1) {
                        cursorIndex = cursorIndex + 1;
                    } else {
                        cursorIndex = 0;
                    }
                    if (!playerUnits[cursorIndex].active) {
                        if (countEnemies() == 1) {
                            cursorIndex = previous;
                            return;
                        }
                        if (cursorIndex < playerUnits.length - 1) {
                            cursorIndex = cursorIndex + 1;
                        } else {
                            cursorIndex = 0;
                        }
                        return;
                    }
                    break;
                }
                if (!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
                    // Right soft leaves target choice for the command menu.
                    if (GameCanvas.isRightSoftPressed()) {
                        BattleScreen.state = 7;
                        return;
                    }
                    break;
                }
                // At type 1 step 9 the heal only goes to member 0. Member 1 casts in mode 8 and
                // the cure effect restarts. Any other target shows prompt 38.
                if (battleType == 1 && step == 9) {
                    if (cursorIndex == 0) {
                        playerUnits[1].setAnimation((byte) 9);
                        playerUnits[1].animMode = 8;
                        playerUnits[1].consumeEnergy(3);
                        cureEffect.action = 1;
                        cureEffect.frame = 0;
                        BattleScreen.state = 2;
                        return;
                    }
                    step = 38;
                    BattleScreen.state = 1;
                    return;
                }
                break;
            }
            case 7: {
                // menuCursor runs from 0 to 6. Each cell has fixed neighbours for Up, Down,
                // Right and Left. For example, from 0 Up goes to 3, Down to 6, Right to
                // 1 and Left to 5. Changing the layout means editing every case below.
                switch (menuCursor) {
                    case 0: {
                        if (GameCanvas.isUpPressed()) {
                            menuCursor = 3;
                            return;
                        }
                        if (GameCanvas.isDownPressed()) {
                            menuCursor = 6;
                            return;
                        }
                        if (GameCanvas.isRightPressed()) {
                            menuCursor = 1;
                            return;
                        }
                        if (GameCanvas.isLeftPressed()) {
                            menuCursor = 5;
                            return;
                        }
                        // Right has already returned above, so only fire confirms the highlighted
                        // command. Right soft goes back to choosing the acting player (state 11).
                        if (!GameCanvas.isFirePressed() && !GameCanvas.isRightPressed()) {
                            if (GameCanvas.isRightSoftPressed()) {
                                BattleScreen.state = 11;
                                return;
                            }
                            break states;
                        }
                        // Cell 0 confirmation. Type 0 goes to enemy targeting. Type 1 accepts it
                        // only at step 4, and type 2 only at step 7. Other steps get a prompt, for
                        // example type 1 at step 2 gets step 30 because 2 is at most 3.
                        switch (battleType) {
                            case 0: {
                                BattleScreen.state = 5;
                                return;
                            }
                            case 1: {
                                if (step == 4) {
                                    BattleScreen.state = 5;
                                    return;
                                }
                                if (step <= 3) {
                                    step = 30;
                                } else {
                                    step = 41;
                                }
                                BattleScreen.state = 1;
                                return;
                            }
                            case 2: {
                                if (step == 7) {
                                    BattleScreen.state = 5;
                                    return;
                                }
                                if (step <= 2) {
                                    step = 20;
                                }
                                BattleScreen.state = 1;
                                break;
                            }
                        }
                        return;
                    }
                    case 1: {
                        if (GameCanvas.isUpPressed()) {
                            menuCursor = 0;
                            return;
                        }
                        if (GameCanvas.isDownPressed()) {
                            menuCursor = 2;
                            return;
                        }
                        if (GameCanvas.isRightPressed()) {
                            menuCursor = 5;
                            return;
                        }
                        if (GameCanvas.isLeftPressed()) {
                            menuCursor = 6;
                            return;
                        }
                        if (!GameCanvas.isFirePressed() && !GameCanvas.isRightPressed()) {
                            if (GameCanvas.isRightSoftPressed()) {
                                BattleScreen.state = 11;
                                return;
                            }
                            break states;
                        }
                        // Cell 1 confirmation: type 1 at step 5 opens the item screen in state 12.
                        // The other choices set prompt steps, 20 or 23 in type 2 depending on
                        // whether step has passed 2.
                        switch (battleType) {
                            case 0: {
                                step = 20;
                                BattleScreen.state = 1;
                                return;
                            }
                            case 1: {
                                if (step == 5) {
                                    BattleScreen.state = 12;
                                    return;
                                }
                                if (step <= 3) {
                                    step = 30;
                                } else {
                                    step = 41;
                                }
                                BattleScreen.state = 1;
                                return;
                            }
                            case 2: {
                                if (step <= 2) {
                                    step = 20;
                                } else {
                                    step = 23;
                                }
                                BattleScreen.state = 1;
                                break;
                            }
                        }
                        return;
                    }
                    case 2: {
                        if (GameCanvas.isUpPressed()) {
                            menuCursor = 1;
                            return;
                        }
                        if (GameCanvas.isDownPressed()) {
                            menuCursor = 3;
                            return;
                        }
                        if (GameCanvas.isRightPressed()) {
                            menuCursor = 4;
                            return;
                        }
                        if (GameCanvas.isLeftPressed()) {
                            menuCursor = 6;
                            return;
                        }
                        if (!GameCanvas.isFirePressed() && !GameCanvas.isRightPressed()) {
                            if (GameCanvas.isRightSoftPressed()) {
                                BattleScreen.state = 11;
                                return;
                            }
                            break states;
                        }
                        // Cell 2 confirmation is not part of any script, so each type only shows a
                        // prompt step.
                        switch (battleType) {
                            case 0: {
                                step = 20;
                                BattleScreen.state = 1;
                                return;
                            }
                            case 1: {
                                if (step <= 3) {
                                    step = 30;
                                } else {
                                    step = 41;
                                }
                                BattleScreen.state = 1;
                                return;
                            }
                            case 2: {
                                if (step <= 2) {
                                    step = 20;
                                } else {
                                    step = 23;
                                }
                                BattleScreen.state = 1;
                                break;
                            }
                        }
                        return;
                    }
                    case 3: {
                        if (GameCanvas.isUpPressed()) {
                            menuCursor = 6;
                            return;
                        }
                        if (GameCanvas.isDownPressed()) {
                            menuCursor = 0;
                            return;
                        }
                        if (GameCanvas.isRightPressed()) {
                            menuCursor = 2;
                            return;
                        }
                        if (GameCanvas.isLeftPressed()) {
                            menuCursor = 4;
                            return;
                        }
                        if (!GameCanvas.isFirePressed() && !GameCanvas.isRightPressed()) {
                            if (GameCanvas.isRightSoftPressed()) {
                                BattleScreen.state = 11;
                                return;
                            }
                            break states;
                        }
                        // Cell 3 confirmation opens the skill panel (state 8) at the step each
                        // script expects: type 1 step 3 and type 2 step 2.
                        switch (battleType) {
                            case 0: {
                                step = 20;
                                BattleScreen.state = 1;
                                return;
                            }
                            case 1: {
                                if (step == 3) {
                                    BattleScreen.state = 8;
                                    return;
                                }
                                if (step <= 3) {
                                    step = 30;
                                } else {
                                    step = 41;
                                }
                                BattleScreen.state = 1;
                                return;
                            }
                            case 2: {
                                if (step == 2) {
                                    BattleScreen.state = 8;
                                    return;
                                }
                                step = 23;
                                BattleScreen.state = 1;
                                break;
                            }
                        }
                        return;
                    }
                    case 4: {
                        if (GameCanvas.isUpPressed()) {
                            menuCursor = 5;
                            return;
                        }
                        if (GameCanvas.isDownPressed()) {
                            menuCursor = 3;
                            return;
                        }
                        if (GameCanvas.isRightPressed()) {
                            menuCursor = 6;
                            return;
                        }
                        if (GameCanvas.isLeftPressed()) {
                            menuCursor = 2;
                            return;
                        }
                        if (!GameCanvas.isFirePressed() && !GameCanvas.isRightPressed()) {
                            if (GameCanvas.isRightSoftPressed()) {
                                BattleScreen.state = 11;
                                return;
                            }
                            break states;
                        }
                        // Cell 4 confirmation shows a prompt for every type: step 21 in type 0, 30
                        // or 41 in type 1, and 24 in type 2.
                        BattleScreen.state = 1;
                        if (battleType == 0) {
                            step = 21;
                            return;
                        }
                        if (battleType == 1) {
                            if (step <= 3) {
                                step = 30;
                            } else {
                                step = 41;
                            }
                            BattleScreen.state = 1;
                            return;
                        }
                        if (battleType == 2) {
                            step = 24;
                            return;
                        }
                        break states;
                    }
                    case 5: {
                        if (GameCanvas.isUpPressed()) {
                            menuCursor = 0;
                            return;
                        }
                        if (GameCanvas.isDownPressed()) {
                            menuCursor = 4;
                            return;
                        }
                        if (GameCanvas.isRightPressed()) {
                            menuCursor = 6;
                            return;
                        }
                        if (GameCanvas.isLeftPressed()) {
                            menuCursor = 1;
                            return;
                        }
                        if (!GameCanvas.isFirePressed() && !GameCanvas.isRightPressed()) {
                            if (GameCanvas.isRightSoftPressed()) {
                                BattleScreen.state = 11;
                                return;
                            }
                            break states;
                        }
                        // Cell 5 confirmation uses the same prompt rules as cell 2.
                        switch (battleType) {
                            case 0: {
                                step = 20;
                                BattleScreen.state = 1;
                                return;
                            }
                            case 1: {
                                if (step <= 3) {
                                    step = 30;
                                } else {
                                    step = 41;
                                }
                                BattleScreen.state = 1;
                                return;
                            }
                            case 2: {
                                if (step <= 2) {
                                    step = 20;
                                } else {
                                    step = 23;
                                }
                                BattleScreen.state = 1;
                                break;
                            }
                        }
                        return;
                    }
                    case 6: {
                        if (GameCanvas.isUpPressed()) {
                            menuCursor = 0;
                            return;
                        }
                        if (GameCanvas.isDownPressed()) {
                            menuCursor = 3;
                            return;
                        }
                        if (GameCanvas.isRightPressed()) {
                            menuCursor = 1;
                            return;
                        }
                        if (GameCanvas.isLeftPressed()) {
                            menuCursor = 5;
                            return;
                        }
                        // Cell 6: right soft breaks out of the inner switch and reaches the return
                        // below, so it has the same effect as in the other cells.
                        if (!GameCanvas.isFirePressed() && !GameCanvas.isRightPressed()) {
                            if (GameCanvas.isRightSoftPressed()) {
                                BattleScreen.state = 11;
                                break;
                            }
                            break states;
                        }
                        switch (battleType) {
                            case 0: {
                                step = 20;
                                BattleScreen.state = 1;
                                return;
                            }
                            case 1: {
                                if (step <= 3) {
                                    step = 30;
                                } else {
                                    step = 41;
                                }
                                BattleScreen.state = 1;
                                return;
                            }
                            case 2: {
                                if (step <= 2) {
                                    step = 20;
                                } else {
                                    step = 23;
                                }
                                BattleScreen.state = 1;
                                break;
                            }
                        }
                        return;
                    }
                }
                return;
            }
            // Skill panel: Up and Down move the choice, and fire confirms according to the step.
            // In type 2 step 2, fire blacks out the background and starts the scripted attack.
            case 8: {
                if (GameCanvas.isUpPressed()) {
                    // Type 1 keeps selectedSkill where it is. In the other types, with three
                    // available skills the choice runs from 0 to 2.
                    if (battleType != 1 && selectedSkill > 0) {
                        --selectedSkill;
                        break;
                    }
                } else if (GameCanvas.isDownPressed()) {
                    if (battleType != 1 && selectedSkill < playerUnits[selectedPlayer].countAvailableItems(false) - 1) {
                        ++selectedSkill;
                        break;
                    }
                } else if (GameCanvas.isFirePressed()) {
                    // Type 1 at step 3 returns to state 1, where update shows the step 3 line. At
                    // step 9, fire moves on to ally targeting in state 6.
                    if (battleType == 1 && step == 3) {
                        BattleScreen.state = 1;
                    }
                    if (battleType == 1 && step == 9) {
                        BattleScreen.state = 6;
                    }
                    if (battleType == 2 && step == 2) {
                        showBackground = false;
                        BattleScreen.state = 2;
                        final byte[] script = {8, 2, 9, 3, 2, 10, 3};
                        playerUnits[0].setScript(script);
                        playerUnits[0].animMode = 8;
                        playerUnits[0].addCharge(0);
                        break;
                    }
                } else if (GameCanvas.isRightSoftPressed()) {
                    // settleCost(false) is applied to the selected player before going back to the
                    // command menu.
                    playerUnits[selectedPlayer].settleCost(false);
                    BattleScreen.state = 7;
                }
                return;
            }
            // Item list: only type 1 at step 4 accepts fire, returning to the dialog. Right soft
            // goes back to the menu.
            case 9: {
                if (GameCanvas.isFirePressed()) {
                    if (battleType == 1 && step == 4) {
                        BattleScreen.state = 1;
                        return;
                    }
                    break;
                }
                if (GameCanvas.isRightSoftPressed()) {
                    BattleScreen.state = 7;
                    return;
                }
                break;
            }
            // Any key counts as a try. The right number three times in a row wins: qteHits goes 0,
            // 1, 2 and the third correct press starts the finishing attack (animation 10, mode 10)
            // in state 2. A wrong number loses the round.
            case 10: {
                if (GameCanvas.isAnyKeyPressed()) {
                    if (GameCanvas.getNumberKey() == randomValue) {
                        if (qteHits < 2) {
                            ++qteHits;
                            randomValue = unnamed.GfxUtil.randomRange(1, 9);
                            return;
                        }
                        qteHits = 0;
                        BattleScreen.state = 2;
                        playerUnits[0].setAnimation((byte) 10);
                        playerUnits[0].animMode = 10;
                        playerUnits[0].addCharge(0);
                        return;
                    }
                    qteHits = 0;
                    qteActive = false;
                    qteTimer = 0;
                    ++qteRounds;
                    startQte();
                }
                break;
            }
            // Actor choice: Up and Down cycle selectedPlayer and skip a unit whose active is
            // false. Fire checks the choice against the current step.
            case 11: {
                if (GameCanvas.isUpPressed()) {
                    final int previous = selectedPlayer;
                    if (selectedPlayer > 0) {
                        selectedPlayer = selectedPlayer - 1;
                    } else {
                        selectedPlayer = playerUnits.length - 1;
                    }
                    if (!playerUnits[selectedPlayer].active) {
                        if (countPlayers() == 1) {
                            selectedPlayer = previous;
                            break;
                        }
                        if (selectedPlayer > 0) {
                            selectedPlayer = selectedPlayer - 1;
                        } else {
                            selectedPlayer = playerUnits.length - 1;
                        }
                        break;
                    }
                } else if (GameCanvas.isDownPressed()) {
                    final int previous = selectedPlayer;
                    if (selectedPlayer < playerUnits.length - 1) {
                        selectedPlayer = selectedPlayer + 1;
                    } else {
                        selectedPlayer = 0;
                    }
                    if (!playerUnits[selectedPlayer].active) {
                        if (countEnemies() == 1) {
                            selectedPlayer = previous;
                            break;
                        }
                        if (selectedPlayer < playerUnits.length - 1) {
                            selectedPlayer = selectedPlayer + 1;
                        } else {
                            selectedPlayer = 0;
                        }
                        break;
                    }
                } else if (GameCanvas.isFirePressed()) {
                    // Fire on actor choice. A choice that fits the step opens the command menu. A
                    // wrong one sets a prompt step and resets selectedPlayer to the unit the step
                    // expects.
                    battleTypes:
                    switch (battleType) {
                        case 0: {
                            if (step == 8) {
                                BattleScreen.state = 7;
                                break states;
                            }
                            break;
                        }
                        case 1: {
                            switch (step) {
                                case 3:
                                case 5:
                                case 6:
                                // Type 1 steps 3, 5, 6 and 13 expect member 0. At step 5 after the
                                // item command (lastCommand 12), member 0 heals in mode 11, which
                                // paint plays in state 2. Choosing member 1 gives prompt 36 after
                                // the item command or prompt 34 otherwise.
                                case 13: {
                                    if (selectedPlayer == 0) {
                                        if (step == 5) {
                                            if (BattleScreen.lastCommand == 12) {
                                                cureEffect.action = 1;
                                                cureEffect.frame = 0;
                                                playerUnits[0].animMode = 11;
                                                BattleScreen.state = 2;
                                                playerUnits[0].consumeEnergy(5);
                                                playerUnits[0].trySpendMp(200);
                                                break;
                                            }
                                            BattleScreen.state = 7;
                                            break;
                                        }
                                        BattleScreen.state = 7;
                                        break;
                                    }
                                    if (BattleScreen.lastCommand == 12) {
                                        step = 36;
                                    } else {
                                        step = 34;
                                    }
                                    BattleScreen.state = 1;
                                    selectedPlayer = 0;
                                    break;
                                }
                                case 4: {
                                    BattleScreen.state = 7;
                                    break;
                                }
                                // Steps 7 to 10 expect member 1. Step 7 goes straight to enemy
                                // targeting and steps 8 to 10 to the menu. Choosing member 0 gives
                                // prompt 35.
                                case 7: {
                                    if (selectedPlayer == 1) {
                                        BattleScreen.state = 5;
                                        break;
                                    }
                                    step = 35;
                                    BattleScreen.state = 1;
                                    selectedPlayer = 1;
                                    break;
                                }
                                case 8:
                                case 9:
                                case 10: {
                                    if (selectedPlayer == 1) {
                                        BattleScreen.state = 7;
                                        break;
                                    }
                                    step = 35;
                                    BattleScreen.state = 1;
                                    selectedPlayer = 1;
                                    break;
                                }
                            }
                            break states;
                        }
                        // Type 2: step 2 expects member 0, otherwise prompt 21. Step 7 expects
                        // member 1, otherwise prompt 22.
                        case 2: {
                            switch (step) {
                                case 2: {
                                    if (selectedPlayer == 0) {
                                        BattleScreen.state = 7;
                                        break;
                                    }
                                    step = 21;
                                    BattleScreen.state = 1;
                                    selectedPlayer = 0;
                                    break;
                                }
                                case 7: {
                                    if (selectedPlayer == 1) {
                                        BattleScreen.state = 7;
                                        break;
                                    }
                                    step = 22;
                                    BattleScreen.state = 1;
                                    selectedPlayer = 1;
                                    break battleTypes;
                                }
                                default:
                                    break battleTypes;
                            }
                            break states;
                        }
                    }
                }
                return;
            }
            case 12: {
                // Fire or left soft records lastCommand 12 and moves on to choosing the acting player.
                if (!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
                    break;
                }
                BattleScreen.lastCommand = 12;
                BattleScreen.state = 11;
                return;
            }
            // Turn driver. It acts without waiting for a key, on the first handleInput after
            // update enters state 13. turnCount 0 starts the enemy attack, 1 sends member 1 to
            // attack, 2 has member 0 cast selectedSkill when findItemSlot returns 0, and 3 returns
            // to the dialog.
            case 13: {
                // Debug marker on standard output each time the driver runs.
                System.out.println("11111111111111111111111111111111111111111111111");
                switch (turnCount) {
                    case 0: {
                        enemyUnits[0].setAnimation((byte) 2);
                        enemyUnits[0].animMode = 2;
                        BattleScreen.state = 3;
                        return;
                    }
                    case 1: {
                        playerUnits[1].animMode = 2;
                        playerUnits[1].setAnimation((byte) 2);
                        playerUnits[1].consumeEnergy(0);
                        BattleScreen.state = 2;
                        return;
                    }
                    case 2: {
                        // Any nonzero result leaves state at 13, so the driver calls findItemSlot
                        // again on the next input pass.
                        hitResult = playerUnits[0].findItemSlot(selectedSkill, false);
                        if (hitResult == 0) {
                            playerUnits[0].setAnimation((byte) 8);
                            playerUnits[0].animMode = 8;
                            BattleScreen.state = 2;
                            playerUnits[0].consumeEnergy(0);
                            playerUnits[0].applySkillCost(100);
                            return;
                        }
                        break states;
                    }
                    case 3: {
                        BattleScreen.state = 1;
                        break;
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /** Sorts the units by vertical position and draws them back to front. */
    private void drawUnits(final Graphics graphics) {
        // Reorders unitList in place, so the order carries over between frames. Units with a
        // smaller posY are drawn first, and those lower on screen end up in front.
        for (int first = 0; first < unitList.size() - 1; ++first) {
            Combatant firstUnit = (Combatant) unitList.elementAt(first);
            // Selection-style pass: position first ends up holding the smallest posY among the
            // remaining entries. Entries with equal posY are not swapped, so they keep their
            // order. For example, posY values 240 and 200 are swapped so the unit at 200 is drawn
            // first.
            for (int second = first + 1; second < unitList.size(); ++second) {
                Combatant secondUnit;
                if ((secondUnit = (Combatant) unitList.elementAt(second)).posY < firstUnit.posY) {
                    final Combatant tmp = (Combatant) unitList.elementAt(first);
                    unitList.setElementAt(secondUnit, first);
                    unitList.setElementAt(tmp, second);
                    firstUnit = secondUnit;
                }
            }
        }
        // Draws in list order after the sort, so later units paint over earlier ones.
        for (int idx = 0; idx < unitList.size(); ++idx) {
            Combatant unit;
            (unit = (Combatant) unitList.elementAt(idx)).draw(graphics);
        }
    }

    /**
     * Panel drawn under the skill and item screens. It fills the screen, draws the header and a
     * tiled frame, then a list picked by battle type and step: the skill list of member 0 at type
     * 1 step 3 and type 2 step 2, a single-row item list at type 1 step 5, and member 1's skill
     * list at type 1 step 9.
     */
    private void drawScene(final Graphics graphics, final int x, final int y) {
        graphics.setColor(13613947);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.drawHeader(graphics, -1);
        unnamed.GfxUtil.drawTiledFrame(graphics, (Image[]) null, 4, 40, 232, 264, false);
        switch (battleType) {
            case 1: {
                if (step == 3) {
                    GameScreen.drawSkillList(graphics, playerUnits[0], 50, selectedSkill, false, true);
                    return;
                }
                if (step == 5) {
                    final short[][] itemRows = {{90, 1}};
                    game.sceneManager.drawItemList(graphics, EquipFormula.itemNames, itemRows, 0, 1, true, 0, 40, 156, 50, 0);
                    return;
                }
                if (step != 7 && step == 9) {
                    GameScreen.drawSkillList(graphics, playerUnits[1], 50, selectedSkill, false, true);
                    return;
                }
                break;
            }
            case 2: {
                if (step == 2) {
                    GameScreen.drawSkillList(graphics, playerUnits[0], 50, selectedSkill, false, true);
                }
                break;
            }
        }
    }

    /**
     * Draws one frame of selectPlayerFrame above the party home spot in row index, 65 px up, and
     * advances flashIndex so the next paint shows the following frame.
     */
    private void drawHighlight(final Graphics graphics, final int index) {
        selectPlayerFrame.drawFrame(graphics, flashIndex, enemyPositions[index][0], enemyPositions[index][1] - 65);
        if (flashIndex < selectPlayerFrame.frameCount - 1) {
            ++flashIndex;
            return;
        }
        flashIndex = 0;
    }

    /**
     * Draws a frame: backdrop, the top and bottom UI bars, the units sorted by height, floating
     * numbers, then overlays for the current state. Several states also start damage numbers or
     * hit effects here, so the animation frames paint sees trigger game effects.
     */
    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(13613947);
        graphics.fillRect(0, 0, 240, 320);
        // showBackground is false during type 2's scripted skill, when the screen goes black
        // behind the units.
        if (this.showBackground) {
            graphics.drawImage(this.background, 0, 48, 0);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        unnamed.GfxUtil.drawShadowedBox(graphics, GameCanvas.battleUiImage, 0, 0, 240, 48, false);
        unnamed.GfxUtil.drawShadowedBox(graphics, GameCanvas.battleUiImage, 0, 253, 240, 67, false);
        drawUnits(graphics);
        if (numVisible != null) {
            for (int idx = 0; idx < this.numCount; ++idx) {
                if (this.numVisible[idx]) {
                    // Digits come from hurtNumImage cut into ten equal columns, so a 100 px wide
                    // image gives 10 px per digit.
                    unnamed.GfxUtil.drawImageDigits(graphics, this.hurtNumImage, Integer.toString(this.numValues[idx]), this.numX[idx], this.numY[idx], this.hurtNumImage.getWidth() / 10, 0);
                    // Each shown number follows an 11-phase path. With speeds 5 and 7 starting at
                    // (x, y), it is at (x-15, y-21) after phase 2, (x-30, y) after phase 5, (x-40,
                    // y-14) after phase 7 and (x-50, y) after phase 9. Phase 10 hides it.
                    switch (this.numPhase[idx]) {
                        case 0:
                        case 1:
                        case 2: {
                            ++this.numPhase[idx];
                            this.numX[idx] -= this.numSpeedX;
                            this.numY[idx] -= this.numSpeedY;
                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            ++this.numPhase[idx];
                            this.numX[idx] -= this.numSpeedX;
                            this.numY[idx] += this.numSpeedY;
                            break;
                        }
                        case 6:
                        case 7: {
                            ++this.numPhase[idx];
                            this.numX[idx] -= this.numSpeedX;
                            this.numY[idx] -= this.numSpeedY;
                            break;
                        }
                        case 8:
                        case 9: {
                            ++this.numPhase[idx];
                            this.numX[idx] -= this.numSpeedX;
                            this.numY[idx] += this.numSpeedY;
                            break;
                        }
                        case 10: {
                            this.numPhase[idx] = 0;
                            this.numVisible[idx] = false;
                            // When the last entry finishes, all arrays are dropped and numCount
                            // becomes 0, which also ends this loop before the nulled arrays are
                            // read again.
                            if (idx == this.numCount - 1) {
                                this.numPhase = null;
                                this.numVisible = null;
                                this.numX = null;
                                this.numY = null;
                                this.numValues = null;
                                this.numCount = 0;
                                break;
                            }
                            break;
                        }
                    }
                }
            }
        }
        if (hpVisible != null) {
            for (int idx = 0; idx < this.hpCount; ++idx) {
                if (this.hpVisible[idx]) {
                    // A value of 0, as in hpStartValues[0], is not drawn but still runs its phases
                    // and keeps the arrays alive.
                    if (this.hpValues[idx] != 0) {
                        unnamed.GfxUtil.drawImageDigits(graphics, this.addHpImage, Integer.toString(this.hpValues[idx]), this.hpX[idx], this.hpY[idx], this.addHpImage.getWidth() / 10, 0);
                    }
                    // Heal numbers only rise, 5 px per phase, so each one climbs 50 px over phases
                    // 0 to 9 before phase 10 hides it.
                    switch (this.hpPhase[idx]) {
                        case 0:
                        case 1:
                        case 2: {
                            ++this.hpPhase[idx];
                            this.hpY[idx] -= this.hpSpeed;
                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            ++this.hpPhase[idx];
                            this.hpY[idx] -= this.hpSpeed;
                            break;
                        }
                        case 6:
                        case 7: {
                            ++this.hpPhase[idx];
                            this.hpY[idx] -= this.hpSpeed;
                            break;
                        }
                        case 8:
                        case 9: {
                            ++this.hpPhase[idx];
                            this.hpY[idx] -= this.hpSpeed;
                            break;
                        }
                        case 10: {
                            this.hpPhase[idx] = 0;
                            this.hpVisible[idx] = false;
                            if (idx == this.hpCount - 1) {
                                this.hpPhase = null;
                                this.hpVisible = null;
                                this.hpX = null;
                                this.hpY = null;
                                this.hpValues = null;
                                this.hpCount = 0;
                                break;
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Overlays and hit triggers for the current state, drawn after the units.
        switch (BattleScreen.state) {
            case 1: {
                if (battleType == 2 && step == 2) {
                    break;
                }
                break;
            }
            // Party attack playback. Heal effects, position fixes and damage numbers are driven
            // from the acting unit's current action and frame.
            case 2: {
                if (deathEffectPlaying) {
                    if (!this.deathEffect.drawAndAdvance(graphics, playerPositions[0][0], playerPositions[0][1])) {
                        this.deathEffectPlaying = false;
                        BattleScreen.state = 1;
                    }
                }
                // Item heal by member 0 (mode 11): the cure effect is drawn on member 0. Both heal
                // numbers start at cure frame 2, the second appears at frame 4, and a false return
                // from drawAndAdvance ends the heal and returns to the dialog.
                if (battleType == 1) {
                    if (this.playerUnits[0].animMode == 11) {
                        final boolean playing = this.cureEffect.drawAndAdvance(graphics, this.playerUnits[0].posX, this.playerUnits[0].posY);
                        if (this.cureEffect.frame == 2) {
                            this.hpCount = 2;
                            this.startHpNumbers();
                            this.activateHpNumber(0);
                        } else if (this.cureEffect.frame == 4) {
                            this.activateHpNumber(1);
                        }
                        if (!playing) {
                            this.playerUnits[0].setAnimation((byte) 0);
                            this.playerUnits[0].animMode = 0;
                            BattleScreen.state = 1;
                        }
                    }
                    // Member 1's heal (mode 8) is also drawn on member 0's position, the only
                    // target state 6 accepts. It resets member 0 to idle but leaves state alone,
                    // since update's end of mode 8 moves to the turn driver.
                    if (this.battleType == 1 && this.playerUnits[1].animMode == 8) {
                        final boolean playing = this.cureEffect.drawAndAdvance(graphics, this.playerUnits[0].posX, this.playerUnits[0].posY);
                        if (this.cureEffect.frame == 2) {
                            this.hpCount = 2;
                            this.startHpNumbers();
                            this.activateHpNumber(0);
                        } else if (this.cureEffect.frame == 4) {
                            this.activateHpNumber(1);
                        }
                        if (!playing) {
                            this.playerUnits[0].setAnimation((byte) 0);
                            this.playerUnits[0].animMode = 0;
                        }
                    }
                }
                // Mode 10 comes from the challenge win. It is turned into animation 10 under mode
                // 8, so update's mode 8 ending finishes the type 2 script.
                if (playerUnits[0].animMode == 10) {
                    this.drawUnits(graphics);
                    this.playerUnits[0].setAnimation((byte) 10);
                    this.playerUnits[0].animMode = 8;
                }
                // Fixes member 0's position for its current action: action 2 stands beside the
                // enemy (44 plus enemy width, 202), and action 3 stands at home (193, 200).
                switch (playerUnits[0].action) {
                    case 2: {
                        this.playerUnits[0].setPosition(playerPositions[0][0] + this.enemyUnits[0].getWidth(), playerPositions[0][1] + 2);
                        break;
                    }
                    case 3: {
                        this.playerUnits[0].setPosition(enemyPositions[0][0], enemyPositions[0][1]);
                        break;
                    }
                    case 6: {
                        // Hit effects fire on exact frame values read during paint. If the
                        // animation data changes, these frame numbers have to move with it. A
                        // frame that passes without a paint call misses its trigger.
                        if (this.playerUnits[0].frame == 5) {
                            this.swordEffect.action = 3;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvance(graphics, this.enemyUnits[this.cursorIndex].posX, this.enemyUnits[this.cursorIndex].posY - 10);
                            this.numCount = 2;
                            // Two hits of 50 / 2 = 25 each, shown at the targeted enemy. The
                            // second is shown on frame 11.
                            this.startDamageNumbers(false, 50);
                            this.activateNumber(0);
                            if (this.battleType == 0) {
                                this.enemyUnits[this.cursorIndex].setAnimation((byte) 16);
                                this.enemyUnits[this.cursorIndex].animMode = 1;
                            }
                        }
                        if (this.playerUnits[0].frame == 11) {
                            this.swordEffect.action = 1;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvance(graphics, this.enemyUnits[this.cursorIndex].posX, this.enemyUnits[this.cursorIndex].posY - 20);
                            this.activateNumber(1);
                            if (this.battleType == 0) {
                                this.enemyUnits[this.cursorIndex].setAnimation((byte) 16);
                                this.enemyUnits[this.cursorIndex].animMode = 1;
                            }
                        }
                        break;
                    }
                    // Five-hit skill: startDamageNumbers gives each hit 100 / 5 = 20, shown on
                    // frames 4, 8, 13, 19 and 20, each with an enemy hit reaction. From frame 21
                    // member 0 is back home, and type 1 returns to the dialog.
                    case 8: {
                        this.playerUnits[0].setPosition(playerPositions[0][0] + this.enemyUnits[0].getWidth(), playerPositions[0][1] + 2);
                        if (this.playerUnits[0].frame == 4) {
                            this.numCount = 5;
                            this.startDamageNumbers(false, 100);
                            this.activateNumber(0);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                        }
                        if (this.playerUnits[0].frame == 8) {
                            this.activateNumber(1);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                        }
                        if (this.playerUnits[0].frame == 13) {
                            this.activateNumber(2);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                        }
                        if (this.playerUnits[0].frame == 19) {
                            this.activateNumber(3);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                        }
                        if (this.playerUnits[0].frame == 20) {
                            this.activateNumber(4);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                        }
                        if (this.playerUnits[0].frame >= 21) {
                            this.playerUnits[0].setPosition(enemyPositions[0][0], enemyPositions[0][1]);
                            if (this.battleType == 1) {
                                BattleScreen.state = 1;
                            }
                        }
                        break;
                    }
                    // Six-hit action: 100 / 6 leaves 16 per hit after integer division, so the
                    // shown numbers add up to 96. They appear on frames 2 to 11.
                    case 9: {
                        if (this.playerUnits[0].frame == 2) {
                            this.numCount = 6;
                            this.startDamageNumbers(false, 100);
                            this.activateNumber(0);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                        }
                        if (this.playerUnits[0].frame == 4) {
                            this.activateNumber(1);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                        }
                        if (this.playerUnits[0].frame == 6) {
                            this.activateNumber(2);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                        }
                        if (this.playerUnits[0].frame == 8) {
                            this.activateNumber(3);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                        }
                        if (this.playerUnits[0].frame == 10) {
                            this.activateNumber(4);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                        }
                        if (this.playerUnits[0].frame == 11) {
                            this.activateNumber(5);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                            break;
                        }
                        break;
                    }
                    // Action 10 plays after the challenge win, with six hits of 16 on frames 10,
                    // 12, 14, 16, 18 and 21.
                    case 10: {
                        if (this.playerUnits[0].frame == 10) {
                            this.numCount = 6;
                            this.startDamageNumbers(false, 100);
                            this.activateNumber(0);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                        }
                        if (this.playerUnits[0].frame == 12) {
                            this.activateNumber(1);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                        }
                        if (this.playerUnits[0].frame == 14) {
                            this.activateNumber(2);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                        }
                        if (this.playerUnits[0].frame == 16) {
                            this.activateNumber(3);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                        }
                        if (this.playerUnits[0].frame == 18) {
                            this.activateNumber(4);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                        }
                        if (this.playerUnits[0].frame == 21) {
                            this.activateNumber(5);
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                            break;
                        }
                        break;
                    }
                }
                // Member 1 exists only in types 1 and 2, so type 0 stops here before reading
                // playerUnits[1].
                if (this.battleType != 1) {
                    if (this.battleType != 2) {
                        break;
                    }
                }
                // Member 1's strike lands on frame 5 with one 200 hit. In type 2 it also sets the
                // enemy's stats[1] to 0.
                switch (this.playerUnits[1].action) {
                    case 6: {
                        if (this.playerUnits[1].frame == 5) {
                            this.numCount = 1;
                            this.startDamageNumbers(false, 200);
                            this.activateNumber(0);
                            if (this.battleType == 2) {
                                this.enemyUnits[0].stats[1] = 0;
                            }
                            this.enemyUnits[0].setAnimation((byte) 1);
                            this.enemyUnits[0].animMode = 1;
                            this.swordEffect.action = 3;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvance(graphics, this.enemyUnits[0].posX - 5, this.enemyUnits[0].posY - 15);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Enemy attack playback: hits land on exact frames of the enemy's animation, and the
            // numbers float over the party.
            case 3: {
                switch (enemyUnits[0].action) {
                    // Plain enemy strike: frame 2 deals one 200 hit on member 0 and plays its hit
                    // reaction (mode 1).
                    case 6: {
                        if (this.enemyUnits[0].frame == 2) {
                            this.swordEffect.action = 3;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvance(graphics, this.playerUnits[0].posX, this.playerUnits[0].posY - 10);
                            this.numCount = 1;
                            this.startDamageNumbers(false, 200);
                            this.activateNumber(0);
                            this.playerUnits[0].setAnimation((byte) 1);
                            this.playerUnits[0].animMode = 1;
                        }
                        break;
                    }
                    // Enemy special: four numbers of 1000 / 4 = 250 each, placed over
                    // playerUnits[cursorIndex] because isPlayer is true. They are shown on frames
                    // 11, 14, 16 and 18 with a different sword effect action each time. In type 0,
                    // frame 18 puts member 0 into animation and mode 4.
                    case 17: {
                        if (this.enemyUnits[0].frame == 11) {
                            this.swordEffect.action = 3;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvance(graphics, this.playerUnits[0].posX - 5, this.playerUnits[0].posY - 15);
                            this.numCount = 4;
                            this.startDamageNumbers(true, 1000);
                            this.activateNumber(0);
                            this.playerUnits[0].setAnimation((byte) 1);
                            this.playerUnits[0].animMode = 1;
                        }
                        if (this.enemyUnits[0].frame == 14) {
                            this.swordEffect.action = 1;
                            this.swordEffect.frame = 0;
                            this.activateNumber(1);
                            this.swordEffect.drawAndAdvance(graphics, this.playerUnits[0].posX - 5, this.playerUnits[0].posY - 15);
                        }
                        if (this.enemyUnits[0].frame == 16) {
                            this.swordEffect.action = 2;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvance(graphics, this.playerUnits[0].posX - 5, this.playerUnits[0].posY - 15);
                            this.activateNumber(2);
                            this.playerUnits[0].setAnimation((byte) 1);
                            this.playerUnits[0].animMode = 1;
                        }
                        if (this.enemyUnits[0].frame == 18) {
                            this.swordEffect.action = 4;
                            this.swordEffect.frame = 0;
                            this.activateNumber(3);
                            this.swordEffect.drawAndAdvance(graphics, this.playerUnits[0].posX - 5, this.playerUnits[0].posY - 15);
                            if (this.battleType == 0) {
                                this.playerUnits[0].setAnimation((byte) 4);
                                this.playerUnits[0].animMode = 4;
                            }
                        }
                        break;
                    }
                    // Type 0's animation 18 pushes member 0 30 px right on frame 3, and update
                    // puts it back when the enemy returns home. The other types play three sword
                    // effects on frames 3, 5 and 9 without damage numbers.
                    case 18: {
                        if (this.battleType == 0) {
                            if (this.enemyUnits[0].frame == 3) {
                                this.playerUnits[0].setPosition(enemyPositions[0][0] + 30, enemyPositions[0][1]);
                            }
                            break;
                        }
                        if (this.enemyUnits[0].frame == 3) {
                            this.swordEffect.action = 3;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvance(graphics, this.playerUnits[0].posX - 5, this.playerUnits[0].posY - 15);
                            this.playerUnits[0].setAnimation((byte) 1);
                            this.playerUnits[0].animMode = 1;
                            break;
                        }
                        if (this.enemyUnits[0].frame == 5) {
                            this.swordEffect.action = 2;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvance(graphics, this.playerUnits[this.cursorIndex].posX - 5, this.playerUnits[this.cursorIndex].posY - 15);
                            this.playerUnits[0].setAnimation((byte) 1);
                            this.playerUnits[0].animMode = 1;
                            break;
                        }
                        if (this.enemyUnits[0].frame == 9) {
                            this.swordEffect.action = 1;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvance(graphics, this.playerUnits[0].posX - 5, this.playerUnits[0].posY - 15);
                            this.playerUnits[0].setAnimation((byte) 1);
                            this.playerUnits[0].animMode = 1;
                        }
                        break;
                    }
                }
                // The mirror effect started by showDialog at type 0 step 9 is drawn only while the
                // enemy's spriteId is 2 at that step.
                if (enemyUnits[0].spriteId == 2 && this.step == 9) {
                    this.mirrorEffect.drawAndAdvance(graphics, this.enemyUnits[0].posX, this.enemyUnits[0].posY);
                }
                break;
            }
            // Enemy targeting overlay: the marker loops above playerPositions[0], 56 px up, and
            // the enemy's name and HP appear in the top bar. Centring with (48 - lineHeight) / 2
            // gives y = 16 for a 16 px line height.
            case 5: {
                final int idx = 0;
                this.selectEnemyFrame.drawFrame(graphics, this.enemyFrameIndex, playerPositions[0][0], playerPositions[0][1] - 40 - 16);
                if (this.enemyFrameIndex < this.selectEnemyFrame.frameCount - 1) {
                    ++this.enemyFrameIndex;
                } else {
                    this.enemyFrameIndex = 0;
                }
                final int fontIdx = 0;
                unnamed.GfxUtil.drawColoredString(graphics, this.enemyUnits[0].name, 20, (48 - GameCanvas.lineHeight) / 2, 0);
                GameCanvas.drawHpStat(graphics, this.enemyUnits[0], 20 + GameCanvas.font.stringWidth(this.enemyUnits[0].name) + 20, 20);
                break;
            }
            // Skill panel: the actor's portrait and stats, the list drawn by drawScene, then the
            // bottom bar.
            case 8: {
                drawPlayerPanel(graphics, selectedPlayer);
                this.drawScene(graphics, 32, 56);
                GameScreen.drawBottomBar(graphics);
                break;
            }
            // Item list screen with the same single-row table that drawScene uses, followed by the
            // player's money and the bottom bar.
            case 9: {
                final short[][] itemRows = {{90, 1}};
                this.game.sceneManager.drawItemList(graphics, EquipFormula.itemNames, itemRows, 0, -1, true, 2, 40, 156, 56, 0);
                GameScreen.drawMoney(graphics, 92, 290);
                GameScreen.drawBottomBar(graphics);
                break;
            }
            case 12: {
                drawPlayerPanel(graphics, selectedPlayer);
                this.drawScene(graphics, 32, 56);
                GameScreen.drawBottomBar(graphics);
                break;
            }
            // Ally targeting reuses the actor panel and marks the party spot at cursorIndex.
            case 6: {
                this.drawPlayerPanel(graphics, selectedPlayer);
                this.drawHighlight(graphics, cursorIndex);
                break;
            }
            // Actor choice marks the spot of selectedPlayer and shows that member's panel.
            case 11: {
                this.drawHighlight(graphics, selectedPlayer);
                this.drawPlayerPanel(graphics, selectedPlayer);
                break;
            }
            // Command menu centred at (120, 160). The fight frame number equals menuCursor, and
            // cell 6 also overlays the looping menuFrame.
            case 7: {
                this.drawPlayerPanel(graphics, selectedPlayer);
                effectX = 120;
                this.effectY = 160;
                this.fightFrame.drawFrame(graphics, this.menuCursor, this.effectX, this.effectY);
                if (this.menuCursor == 6) {
                    this.menuFrame.drawFrame(graphics, this.menuFrameIndex, this.effectX, this.effectY);
                }
                ++this.menuFrameIndex;
                if (this.menuFrameIndex >= this.menuFrame.frameCount) {
                    this.menuFrameIndex = 0;
                    break;
                }
                break;
            }
        }
        // Type 0 covers the top 48 px and bottom 64 px in black until step 8, hiding the UI bars
        // during the opening scene.
        if (battleType == 0 && step < 8) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 48);
            graphics.fillRect(0, 256, 240, 64);
        }
    }

    /**
     * Bottom panel for the acting member: the icon and portrait use
     * GameCanvas.partyMembers[index], and the stats and rage pips use playerUnits[selectedPlayer].
     */
    private void drawPlayerPanel(final Graphics graphics, final int index) {
        GameCanvas.drawUiIcon(graphics, GameCanvas.partyMembers[index].spriteId, 80, 262);
        GameScreen.drawPortrait(graphics, GameCanvas.partyMembers[index].spriteId, 0, 320 - GameCanvas.headImages[GameCanvas.partyMembers[index].spriteId].getHeight());
        GameCanvas.drawAttrStat(graphics, playerUnits[selectedPlayer], 144, 260);
        // Rage bands from stats[25]: below 100 gives 0 pips, 100 to 199 gives 1, 200 to 299 gives
        // 2, and 300 or more gives 3. For example, 250 lights two pips.
        if (playerUnits[selectedPlayer].stats[25] < 100) {
            angerLevel = 0;
        } else if (playerUnits[selectedPlayer].stats[25] >= 100 && playerUnits[selectedPlayer].stats[25] < 200) {
            angerLevel = 1;
        } else if (playerUnits[selectedPlayer].stats[25] >= 200 && playerUnits[selectedPlayer].stats[25] < 300) {
            angerLevel = 2;
        } else {
            angerLevel = 3;
        }
        // Three empty pips use the left half of uiIcons[20], at x = 100, 114 and 128, y = 298. The
        // filled ones below use the right half over the same spots.
        for (int idx = 0; idx < 3; ++idx) {
            final Image image = GameCanvas.uiIcons[20];
            final int half = GameCanvas.uiIcons[20].getWidth() / 2;
            unnamed.GfxUtil.drawRegionRotated(graphics, image, 0, 0, GameCanvas.uiIcons[20].getWidth() / 2, GameCanvas.uiIcons[20].getHeight(), 0, 100 + idx * 14, 298);
        }
        for (int idx = 0; idx < angerLevel; ++idx) {
            unnamed.GfxUtil.drawRegionRotated(graphics, GameCanvas.uiIcons[20], GameCanvas.uiIcons[20].getWidth() / 2, 0, GameCanvas.uiIcons[20].getWidth() / 2, GameCanvas.uiIcons[20].getHeight(), 0, 100 + idx * 14, 298);
        }
    }

    /**
     * Counts units with active set. The cursor code treats a count of 1 as "keep the cursor
     * on the only such unit".
     */
    private int countPlayers() {
        int count = 0;
        for (int idx = 0; idx < playerUnits.length; ++idx) {
            if (playerUnits[idx].active) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Same count as countPlayers, over enemyUnits.
     */
    private int countEnemies() {
        int count = 0;
        for (int idx = 0; idx < enemyUnits.length; ++idx) {
            if (enemyUnits[idx].active) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Starts a new set of numCount damage numbers, so numCount must be set first. Each entry gets
     * value / numCount and starts hidden, 10 px above the unit at cursorIndex on the chosen side.
     * For example, numCount 4 and value 1000 give four 250s. Any numbers still flying are
     * replaced.
     */
    private void startDamageNumbers(final boolean isPlayer, final int value) {
        numX = new int[numCount];
        numY = new int[numCount];
        numPhase = new int[numCount];
        numVisible = new boolean[numCount];
        numValues = new int[numCount];
        for (int idx = 0; idx < numCount; ++idx) {
            numVisible[idx] = false;
            numValues[idx] = value / numCount;
            if (isPlayer) {
                numX[idx] = playerUnits[cursorIndex].posX;
                numY[idx] = playerUnits[cursorIndex].posY - 10;
            } else {
                numX[idx] = enemyUnits[cursorIndex].posX;
                numY[idx] = enemyUnits[cursorIndex].posY - 10;
            }
        }
    }

    /**
     * The arrays may already be gone because paint drops them once the last entry finishes, so a
     * late trigger does nothing instead of failing.
     */
    private void activateNumber(final int index) {
        if (numVisible != null) {
            numVisible[index] = true;
        }
    }

    /**
     * Sets up hpCount heal numbers, hidden, 10 px left of and 30 px above member 0. Values come
     * from hpStartValues, so hpCount must be set first and be at most 2.
     */
    private void startHpNumbers() {
        hpX = new int[hpCount];
        hpY = new int[hpCount];
        hpPhase = new int[hpCount];
        hpVisible = new boolean[hpCount];
        hpValues = new int[hpCount];
        for (int idx = 0; idx < hpCount; ++idx) {
            hpVisible[idx] = false;
            hpValues[idx] = hpStartValues[idx];
            hpX[idx] = playerUnits[0].posX - 10;
            hpY[idx] = playerUnits[0].posY - 30;
        }
    }

    /**
     * Same null guard as activateNumber, since paint drops the heal arrays after their last entry
     * finishes.
     */
    private void activateHpNumber(final int index) {
        if (hpVisible != null) {
            hpVisible[index] = true;
        }
    }

    /**
     * Starts a challenge round. After more than 5 lost rounds it sends the script to step 4.
     * Otherwise it sets step 3 and state 1 so the dialog for that step plays, and arms the timer
     * that update counts in state 10.
     */
    private void startQte() {
        if (qteRounds > 5) {
            step = 4;
            BattleScreen.state = 1;
            return;
        }
        step = 3;
        BattleScreen.state = 1;
        qteActive = true;
        qteTimer = 0;
    }

    /**
     * Applies settleCost(true) to every party unit. showDialog calls it when type 1 reaches step
     * 9.
     */
    private void stopAllUnits() {
        for (int idx = 0; idx < playerUnits.length; ++idx) {
            playerUnits[idx].settleCost(true);
        }
    }
}
