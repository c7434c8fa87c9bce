package com.client;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Gfx;

public final class BattleScene {
    private GameCanvas host;
    private int activeIndex;
    private BattleActor[] heroes;
    private int heroCount;
    private BattleActor[] enemies;
    private int slotCount = 3;
    /**
     * This field is shared by all instances and drives both update() and paint().
     */
    private static byte state;
    private int menuIndex;
    private Sprite arrowSprite;
    private Vector sprites;
    private int selectedIndex;
    private static int[][] heroPositions = new int[][]{{40, 52}, {24, 72}, {24, 32}};
    private static int[][] enemyPositions = new int[][]{{100, 52}, {110, 72}, {110, 32}};
    private Image background;
    int[] valueTable;
    private int[] damageValues;
    private int[] itemCounts;
    private int expTotal = 0;
    private int gold = 0;
    private short[] itemIds;
    private int actionType;
    private int targetIndex;
    private int skillIndex;
    private int[] textXs;
    private int[] textYs;
    private int[] textFrames;
    private boolean[] textVisible;
    private int textCount;
    private int[] textValues;
    private int textStepX = 5;
    private int textStepY = 7;
    private int spareCounter = 0;
    private int spareOffsetX = 5;
    private int spareOffsetY = 5;
    private boolean crit;
    private boolean weakFlag = false;
    private boolean strongFlag = false;
    private int moveDistance = 30;
    private int heroMoveDistance = 20;
    private int[] mapBonuses;
    private boolean scripted;
    private boolean[] unlockedSkills;
    private boolean hitFlag;

    public BattleScene(GameCanvas gc) {
        this.host = gc;
    }

    /**
     * This sets up a random encounter. Heroes are placed at enemyPositions and enemies at
     * heroPositions, so hero slots sit on the right of the screen and enemy slots on the left.
     * Both tables have 3 rows, so heroCount and slotCount must stay at 3 or below.
     */
    public final void enter() {
        this.scripted = false;
        this.actionType = 0;
        this.heroCount = GameCanvas.actorCount;
        this.host.releaseImages();
        GameCanvas.clearSprites();
        this.heroes = GameCanvas.activeFighters;
        this.sprites = new Vector();
        for (int i = 0; i < this.heroCount; ++i) {
            this.heroes[i].init(enemyPositions[i][0], enemyPositions[i][1], true);
            this.heroes[i].setItemEffect(-1);
            this.sprites.addElement(this.heroes[i]);
        }

        this.refreshStates();
        // The enemy count is chosen from the parity of the current millisecond. One hero meets 1
        // or 2 enemies, and two or three heroes meet 2 or 3. Any other heroCount keeps the
        // previous slotCount.
        switch (this.heroCount) {
            case 1:
                if (System.currentTimeMillis() % 2L == 0L) {
                    this.slotCount = 1;
                } else {
                    this.slotCount = 2;
                }
                break;
            case 2:
            case 3:
                if (System.currentTimeMillis() % 2L != 0L) {
                    this.slotCount = 2;
                } else {
                    this.slotCount = 3;
                }
        }

        // This must run before the enemies are built, because it sizes mapBonuses by slotCount. On
        // a level it does not list, the enemy type ids stay 0 and no new background is loaded.
        this.loadBackground();
        this.enemies = new BattleActor[this.slotCount];

        for (int i = 0; i < this.slotCount; ++i) {
            this.enemies[i] = new BattleActor(this.mapBonuses[i], heroPositions[i][0], heroPositions[i][1], false);
            this.sprites.addElement(this.enemies[i]);
        }

        this.createArrow();
        this.activeIndex = this.firstAliveHero();
        state = 0;
        GameCanvas.state = 15;
        this.host.map.target = null;
        this.host.map.route = null;
        // The current frame delay is stored so endBattle() can restore it.
        GameCanvas.normalDelay = GameCanvas.frameDelay;
    }

    /**
     * This sets up a fixed battle. The enemy count and types come from enemyTypes, which must hold
     * 1 to 3 entries. Running away is refused (state 57). Defeat against enemy types 50, 48 or 51
     * does not end the game.
     */
    public final void enterScripted(short[] enemyTypes) {
        this.scripted = true;
        this.actionType = 0;
        this.heroCount = GameCanvas.actorCount;
        this.host.releaseImages();
        GameCanvas.clearSprites();
        this.heroes = GameCanvas.activeFighters;
        this.sprites = new Vector();
        for (int i = 0; i < this.heroCount; ++i) {
            this.heroes[i].init(enemyPositions[i][0], enemyPositions[i][1], true);
            this.heroes[i].setItemEffect(-1);
            this.sprites.addElement(this.heroes[i]);
        }

        this.refreshStates();
        this.background = GameCanvas.loadImage("fightbg", 0);
        this.enemies = new BattleActor[enemyTypes.length];
        this.slotCount = enemyTypes.length;

        for (int i = 0; i < this.slotCount; ++i) {
            this.enemies[i] = new BattleActor(enemyTypes[i], heroPositions[i][0], heroPositions[i][1], false);
            this.sprites.addElement(this.enemies[i]);
        }

        this.createArrow();
        this.activeIndex = this.firstAliveHero();
        state = 0;
        GameCanvas.state = 15;
        this.host.map.target = null;
        this.host.map.route = null;
    }

    // 创建箭头精灵
    private void createArrow() {
        this.arrowSprite = new Sprite("maparrow", "maparrow");
        this.arrowSprite.action = 1;
        this.arrowSprite.frame = 0;
        this.arrowSprite.frameTimer = 0;
    }

    // 按Y坐标排序精灵并绘制
    private void drawSortedSprites(Graphics g) {
        for (int i = 0; i < this.sprites.size() - 1; ++i) {
            BattleActor current = (BattleActor) this.sprites.elementAt(i);

            for (int j = i + 1; j < this.sprites.size(); ++j) {
                BattleActor other;
                if ((other = (BattleActor) this.sprites.elementAt(j)).y < current.y) {
                    BattleActor swapped = (BattleActor) this.sprites.elementAt(i);
                    this.sprites.setElementAt(other, i);
                    this.sprites.setElementAt(swapped, j);
                    current = other;
                }
            }
        }

        for (int i = 0; i < this.sprites.size(); ++i) {
            BattleActor actor;
            (actor = (BattleActor) this.sprites.elementAt(i)).paint(g);
        }

    }

    // 绘制战斗场景
    public final void paint(Graphics c) {
        // The screen is treated as 320x240 throughout.
        c.setClip(0, 0, 320, 240);
        if (this.background != null) {
            c.drawImage(this.background, 0, 0, 0);
        }

        Gfx.drawPanel(c, 0, 192, 20, 3);
        Gfx.drawAlignedText(c, "血:" + this.heroes[this.activeIndex].stats[1] + "/" + this.heroes[this.activeIndex].maxHp(), 104, 200, 16777215, 0);
        Gfx.drawAlignedText(c, "气:" + this.heroes[this.activeIndex].stats[5] + "/" + this.heroes[this.activeIndex].maxEnergy(), 104, 200 + GameCanvas.fontHeight, 16777215, 0);
        this.drawSortedSprites(c);
        if (this.textVisible != null) {
            this.drawFloatingTexts(c, true);
        }

        // States 5 and 12 also drive battle logic from inside paint(). Damage numbers and hit
        // reactions are triggered here on exact animation frames, so those frame numbers must
        // match the sprite data.
        switch (state) {
            case 0:
                this.drawArrow(c, this.activeIndex);
                return;
            case 1:
                this.drawCommandMenu(c);
                return;
            case 2:
                this.arrowSprite.paint(c, heroPositions[this.selectedIndex][0], heroPositions[this.selectedIndex][1] - 48);
                return;
            case 3:
                this.drawArrow(c, this.selectedIndex);
                return;
            case 5:
                // This runs once per paint while in state 5. A hero marked 11 by the item confirm
                // in update() is consumed here: the item is applied, then the turn proceeds.
                this.resetReadyHeroes();
                // The hit frames depend on the acting hero's typeId. Type 0 hits twice (frames 5
                // and 11), type 1 once (frame 5), and type 2 three times (frames 3, 5 and 9).
                // textCount must equal the number of markTextVisible() calls. The texts and the
                // enemy's flinch play only when a single enemy is the target.
                if (this.selectedIndex < 0 || this.actionType == 1 && !this.heroes[this.activeIndex].isAttackSkill(this.skillIndex)) {
                    break;
                }
                switch (this.heroes[this.activeIndex].typeId) {
                    case 0:
                        switch (this.heroes[this.activeIndex].action) {
                            case 6:
                                if (this.heroes[this.activeIndex].frame == 5) {
                                    // hitFlag means the enemy evaded. It is pushed back by
                                    // moveDistance instead of flinching, and updateSprites() moves
                                    // it home when the attack ends.
                                    if (this.hitFlag) {
                                        this.enemies[this.selectedIndex].moveBy(-this.moveDistance, 0);
                                    } else {
                                        this.textCount = 2;
                                        this.setupFloatingTexts(false);
                                        this.markTextVisible(0);
                                        this.enemies[this.selectedIndex].setAnimation((byte) 1);
                                        this.enemies[this.selectedIndex].animState = 1;
                                    }
                                }

                                if (this.heroes[this.activeIndex].frame == 11 && !this.hitFlag) {
                                    this.markTextVisible(1);
                                    this.enemies[this.selectedIndex].setAnimation((byte) 1);
                                    this.enemies[this.selectedIndex].animState = 1;
                                }
                        }

                        return;
                    case 1:
                        switch (this.heroes[this.activeIndex].action) {
                            case 6:
                                if (this.heroes[this.activeIndex].frame == 5) {
                                    if (this.hitFlag) {
                                        this.enemies[this.selectedIndex].moveBy(-this.moveDistance, 0);
                                    } else {
                                        this.textCount = 1;
                                        this.setupFloatingTexts(false);
                                        this.markTextVisible(0);
                                        this.enemies[this.selectedIndex].setAnimation((byte) 1);
                                        this.enemies[this.selectedIndex].animState = 1;
                                    }
                                }
                        }

                        return;
                    case 2:
                        switch (this.heroes[this.activeIndex].action) {
                            case 6:
                                if (this.heroes[this.activeIndex].frame == 3) {
                                    if (this.hitFlag) {
                                        this.enemies[this.selectedIndex].moveBy(-this.moveDistance, 0);
                                    } else {
                                        this.textCount = 3;
                                        this.setupFloatingTexts(false);
                                        this.markTextVisible(0);
                                        this.enemies[this.selectedIndex].setAnimation((byte) 1);
                                        this.enemies[this.selectedIndex].animState = 1;
                                    }
                                } else if (this.heroes[this.activeIndex].frame == 5) {
                                    if (!this.hitFlag) {
                                        this.markTextVisible(1);
                                        this.enemies[this.selectedIndex].setAnimation((byte) 1);
                                        this.enemies[this.selectedIndex].animState = 1;
                                    }
                                } else if (this.heroes[this.activeIndex].frame == 9 && !this.hitFlag) {
                                    this.markTextVisible(2);
                                    this.enemies[this.selectedIndex].setAnimation((byte) 1);
                                    this.enemies[this.selectedIndex].animState = 1;
                                }
                        }
                }
                break;
            case 12:
                // Enemy typeIds 3..6 land their blow on frame 2 and typeIds 7..8 on frame 3. Any
                // other type shows no damage text while it attacks.
                switch (this.enemies[this.targetIndex].typeId) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        switch (this.enemies[this.targetIndex].action) {
                            case 6:
                                this.hitByEnemy(2);
                                return;
                        }
                        break;
                    case 7:
                    case 8:
                        switch (this.enemies[this.targetIndex].action) {
                            case 6:
                                this.hitByEnemy(3);
                                return;
                        }
                }
                break;
            case 17:
                this.drawSortedSprites(c);
                Gfx.drawPanel(c, 96, 56, 8, 8);
                c.setColor(16711680);
                // The y position is centred using 320 rather than the 240 screen height.
                c.drawString("战斗失败", (320 - GameCanvas.font.stringWidth("战斗失败")) / 2, (320 - GameCanvas.fontHeight) / 2, 0);
                break;
            case 18:
                this.drawPortrait(c, 1, 96, 56);
                break;
            case 19:
                this.drawPortrait(c, 0, 96, 56);
                break;
            case 23:
                this.applyHeroDamage();
                this.finishEnemyRound();
                break;
            case 24:
                this.applyEnemyDamage();
                this.advanceEnemies();
                break;
            case 30:
                this.drawSortedSprites(c);
                drawLevelUp(c);
                break;
            case 31:
                this.drawSortedSprites(c);
                drawLevelUp(c);
                break;
            case 32:
                this.drawSortedSprites(c);
                drawLevelUp(c);
                break;
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                c.setColor(16777215);
                c.setFont(GameCanvas.font);
                Gfx.drawPanel(c, 0, 106, 20, 3);
                if (state == 50) {
                    Gfx.drawText(c, "行动点不足", (320 - GameCanvas.font.stringWidth("行动点不足")) / 2, 114, 16777215);
                } else if (state == 51) {
                    Gfx.drawText(c, "逃跑失败", (320 - GameCanvas.font.stringWidth("逃跑失败")) / 2, 114, 16777215);
                } else if (state == 57) {
                    Gfx.drawText(c, "无法逃跑", (320 - GameCanvas.font.stringWidth("无法逃跑")) / 2, 114, 16777215);
                } else if (state == 52) {
                    Gfx.drawText(c, "金钱不足", (320 - GameCanvas.font.stringWidth("金钱不足")) / 2, 114, 16777215);
                } else if (state == 56) {
                    Gfx.drawText(c, "金钱不足", (320 - GameCanvas.font.stringWidth("金钱不足")) / 2, 114, 16777215);
                } else if (state == 53) {
                    Gfx.drawText(c, "气不足", (320 - GameCanvas.font.stringWidth("气不足")) / 2, 114, 16777215);
                } else if (state == 55) {
                    Gfx.drawText(c, "已待机", (320 - GameCanvas.font.stringWidth("已待机")) / 2, 114, 16777215);
                }
                break;
            case 60:
                this.drawSortedSprites(c);
                this.drawVictory(c);
        }

    }

    private void resetReadyHeroes() {
        for (int i = 0; i < this.heroCount; ++i) {
            if (this.heroes[i].animState == 11) {
                this.heroes[i].setAnimation((byte) 0);
                this.heroes[i].animState = 0;
                this.applyEffect(2, 0);
                this.heroTurn(this.activeIndex);
            }
        }

    }

    private static void drawLevelUp(Graphics c) {
        Gfx.drawPanel(c, 96, 56, 8, 8);
        String text = null;
        // state is static and shared, so this static method reads the current battle's state
        // directly.
        switch (state) {
            case 30:
                text = "阳古道升级";
                break;
            case 31:
                text = "华暮雪升级";
                break;
            case 32:
                text = "秦晚歌升级";
        }

        // The text stays null for any state other than 30..32.
        Gfx.drawAlignedText(c, text, 160, 128, 16777215, 17);
    }

    private void drawVictory(Graphics c) {
        Gfx.drawPanel(c, 96, 56, 8, 8);
        Gfx.drawAlignedText(c, "战斗胜利", 160, 64, 16777215, 17);
        int top = 8 + GameCanvas.fontHeight;
        int lineHeight = GameCanvas.fontHeight;
        Gfx.drawText(c, "经验：" + this.expTotal, 112, top + 56 + 0 * lineHeight, 16777215);
        // The same expTotal value is shown for both lines.
        Gfx.drawText(c, "修为：" + this.expTotal, 112, top + 56 + 1 * lineHeight, 16777215);
        Gfx.drawText(c, "金钱：" + this.gold, 112, top + 56 + 2 * lineHeight, 16777215);
        Gfx.drawText(c, "物品：", 112, top + 56 + 3 * lineHeight, 16777215);
        int shown = 0;

        for (int i = 0; i < this.itemIds.length; ++i) {
            if (this.itemIds[i] > -1) {
                // Dropped items are listed beside the label, starting on the same row.
                Gfx.drawText(c, ItemTable.nameOf(this.itemIds[i]), 112 + GameCanvas.font.stringWidth("物品："), top + 56 + (shown + 3) * lineHeight, 16777215);
                ++shown;
            }
        }

    }

    private void drawCommandMenu(Graphics c) {
        // The order of the labels sets the menu index, which is also the actionType: 0 attack, 1
        // skill, 2 item, 3 wait, 4 flee.
        String[] labels = new String[]{"攻", "技", "物", "待", "逃"};
        Gfx.drawPanel(c, 112, 64, 3, 7);
        Gfx.fillHighlight(c, 65535, 120, 72 + GameCanvas.fontHeight * this.menuIndex, 32, GameCanvas.fontHeight);

        for (int i = 0; i < labels.length; ++i) {
            Gfx.drawAlignedText(c, labels[i], 136, 72 + GameCanvas.fontHeight * i, this.menuIndex == i ? 16711680 : 16777215, 17);
        }

        Gfx.drawPanel(c, 160, 72, 4, 3);
        Gfx.drawText(c, "耗:", 164, 80, 16777215);
        Gfx.drawAlignedText(c, this.heroes[this.activeIndex].actionCost(this.menuIndex) + "", 164 + GameCanvas.font.stringWidth("耗:"), 80, 16777215, 0);
        Gfx.drawText(c, "剩:", 164, 80 + GameCanvas.fontHeight, 16777215);
        Gfx.drawAlignedText(c, this.heroes[this.activeIndex].actionPoints() + "", 164 + GameCanvas.font.stringWidth("剩:"), 80 + GameCanvas.fontHeight, 16777215, 0);
    }

    public final void update() {
        int previous;
        switch (state) {
            case 0:
                previous = this.activeIndex;
                // Moving the cursor skips at most one dead hero. With only one hero alive it stays
                // put. This is enough for up to 3 heroes.
                if (GameCanvas.isLeftKey()) {
                    this.activeIndex = this.activeIndex > 0 ? this.activeIndex - 1 : this.heroCount - 1;
                    if (this.heroes[this.activeIndex].alive) {
                        break;
                    }

                    if (this.countAliveHeroes() == 1) {
                        this.activeIndex = previous;
                        break;
                    }

                    this.activeIndex = this.activeIndex > 0 ? this.activeIndex - 1 : this.heroCount - 1;
                    break;
                }

                if (GameCanvas.isRightKey()) {
                    this.activeIndex = this.activeIndex < this.heroCount - 1 ? this.activeIndex + 1 : 0;
                    if (this.heroes[this.activeIndex].alive) {
                        break;
                    }

                    if (this.countAliveHeroes() == 1) {
                        this.activeIndex = previous;
                        break;
                    }

                    this.activeIndex = this.activeIndex < this.heroCount - 1 ? this.activeIndex + 1 : 0;
                    break;
                }

                if (GameCanvas.isUpKey() || GameCanvas.isActionKey()) {
                    // A hero already waiting cannot open the menu and gets the 已待机 message (55).
                    if (!this.heroes[this.activeIndex].isWaiting()) {
                        state = 1;
                        this.menuIndex = 0;
                        break;
                    }

                    state = 55;
                }
                break;
            case 1:
                if (GameCanvas.isLeftKey()) {
                    this.menuIndex = this.menuIndex > 0 ? this.menuIndex - 1 : 4;
                } else if (GameCanvas.isRightKey()) {
                    this.menuIndex = this.menuIndex < 4 ? this.menuIndex + 1 : 0;
                } else if (GameCanvas.isUpKey() || GameCanvas.isActionKey()) {
                    this.actionType = this.menuIndex;
                    switch (this.actionType) {
                        case 0:
                            if (this.heroes[this.activeIndex].spendAction(this.menuIndex)) {
                                this.selectedIndex = this.firstAliveEnemy();
                                state = 2;
                                break;
                            }

                            state = 50;
                            break;
                        case 1:
                            if (this.heroes[this.activeIndex].spendAction(this.menuIndex)) {
                                this.skillIndex = this.heroes[this.activeIndex].skillAt(0, false);
                                short[] entry = new short[]{this.heroes[this.activeIndex].skills[this.skillIndex][0], 1};
                                ListMenu.showHint(SkillTable.describe(entry));
                                state = 18;
                                break;
                            }

                            state = 50;
                            break;
                        case 2:
                            if (this.heroes[this.activeIndex].spendAction(this.menuIndex)) {
                                ListMenu.itemCursor = 0;
                                ListMenu.top = 0;
                                state = 19;
                                break;
                            }

                            state = 50;
                            break;
                        case 3:
                            // Waiting succeeds whether or not an action point is spent.
                            this.heroes[this.activeIndex].spendAction(this.menuIndex);
                            this.heroes[this.activeIndex].endAction();
                            if (this.allHeroesDone()) {
                                state = 12;
                                this.finishEnemyRound();
                                break;
                            }

                            state = 0;
                            // Waiting passes control to the next hero index in a cycle. A dead hero
                            // there is passed over, as the cursor does in state 0.
                            switch (this.heroCount) {
                                case 1:
                                default:
                                    break;
                                case 2:
                                    if (this.activeIndex == 0) {
                                        this.activeIndex = 1;
                                    } else if (this.activeIndex == 1) {
                                        this.activeIndex = 0;
                                    }
                                    break;
                                case 3:
                                    if (this.activeIndex == 0) {
                                        this.activeIndex = 1;
                                    } else if (this.activeIndex == 1) {
                                        this.activeIndex = 2;
                                    } else if (this.activeIndex == 2) {
                                        this.activeIndex = 0;
                                    }
                            }
                            if (!this.heroes[this.activeIndex].alive) {
                                this.activeIndex = this.activeIndex < this.heroCount - 1 ? this.activeIndex + 1 : 0;
                            }
                            break;
                        case 4:
                            if (this.scripted) {
                                state = 57;
                                break;
                            }

                            // Fleeing needs an action point. It succeeds when the millisecond
                            // clock modulo 4 equals 3, about 1 in 4. A failed attempt costs a
                            // second action.
                            if (this.heroes[this.activeIndex].actionPoints() != 0) {
                                this.heroes[this.activeIndex].consumeAction();
                                if (System.currentTimeMillis() % 4L == 3L) {
                                    this.endBattle();
                                    System.gc();
                                    break;
                                }

                                this.heroes[this.activeIndex].consumeAction();
                                state = 51;
                                break;
                            }

                            state = 50;
                    }
                } else if (GameCanvas.isMenuKey()) {
                    state = 0;
                }
                break;
            case 2:
                previous = this.selectedIndex;
                if (GameCanvas.isLeftKey()) {
                    this.selectedIndex = this.selectedIndex > 0 ? this.selectedIndex - 1 : this.slotCount - 1;
                    if (!this.enemies[this.selectedIndex].alive) {
                        if (this.countAliveEnemies() == 1) {
                            this.selectedIndex = previous;
                        } else {
                            this.selectedIndex = this.selectedIndex > 0 ? this.selectedIndex - 1 : this.slotCount - 1;
                        }
                    }
                } else if (GameCanvas.isRightKey()) {
                    this.selectedIndex = this.selectedIndex < this.slotCount - 1 ? this.selectedIndex + 1 : 0;
                    if (!this.enemies[this.selectedIndex].alive) {
                        if (this.countAliveEnemies() == 1) {
                            this.selectedIndex = previous;
                        } else {
                            this.selectedIndex = this.selectedIndex < this.slotCount - 1 ? this.selectedIndex + 1 : 0;
                        }
                    }
                } else if (!GameCanvas.isUpKey() && !GameCanvas.isActionKey()) {
                    if (GameCanvas.isMenuKey()) {
                        // Cancelling a skill's target refunds the energy that state 18 deducted up
                        // front.
                        if (this.actionType == 1) {
                            this.heroes[this.activeIndex].addEnergy(SkillTable.energyCost(this.heroes[this.activeIndex].skills[this.skillIndex]));
                        }

                        state = 1;
                    }
                } else {
                    this.prepareAttack();
                    switch (this.heroes[this.activeIndex].typeId) {
                        case 0:
                            this.useAttackOnMap();
                            break;
                        case 1:
                            this.useSkillOnMap();
                            break;
                        case 2:
                            this.useItemOnMap();
                    }

                    this.heroes[this.activeIndex].endAction();
                    state = 5;
                }
                break;
            case 3:
                previous = this.selectedIndex;
                if (GameCanvas.isLeftKey()) {
                    if (this.actionType == 2) {
                        short id = ItemTable.itemAt(ItemTable.items, ListMenu.itemCursor + ListMenu.top, 1, true, this.activeIndex);
                        // For items of type 11 the cursor does not skip dead heroes.
                        if (ItemTable.typeOf(id) == 11) {
                            this.selectedIndex = this.selectedIndex > 0 ? this.selectedIndex - 1 : this.heroCount - 1;
                            return;
                        }
                        this.selectedIndex = this.selectedIndex > 0 ? this.selectedIndex - 1 : this.heroCount - 1;
                        if (this.heroes[this.selectedIndex].alive) {
                            return;
                        }

                        if (this.countAliveHeroes() == 1) {
                            this.selectedIndex = previous;
                        } else {
                            this.selectedIndex = this.selectedIndex > 0 ? this.selectedIndex - 1 : this.heroCount - 1;
                        }
                    } else {
                        this.selectedIndex = this.selectedIndex > 0 ? this.selectedIndex - 1 : this.heroCount - 1;
                        if (this.heroes[this.selectedIndex].alive) {
                            return;
                        }

                        if (this.countAliveHeroes() == 1) {
                            this.selectedIndex = previous;
                        } else {
                            this.selectedIndex = this.selectedIndex > 0 ? this.selectedIndex - 1 : this.heroCount - 1;
                        }
                    }
                } else if (GameCanvas.isRightKey()) {
                    if (this.actionType == 2) {
                        short id = ItemTable.itemAt(ItemTable.items, ListMenu.itemCursor + ListMenu.top, 1, true, this.activeIndex);
                        if (ItemTable.typeOf(id) == 11) {
                            this.selectedIndex = this.selectedIndex < this.heroCount - 1 ? this.selectedIndex + 1 : 0;
                            return;
                        }
                        this.selectedIndex = this.selectedIndex < this.heroCount - 1 ? this.selectedIndex + 1 : 0;
                        if (this.heroes[this.selectedIndex].alive) {
                            return;
                        }

                        if (this.countAliveHeroes() == 1) {
                            this.selectedIndex = previous;
                        } else {
                            this.selectedIndex = this.selectedIndex < this.heroCount - 1 ? this.selectedIndex + 1 : 0;
                        }
                    } else {
                        this.selectedIndex = this.selectedIndex < this.heroCount - 1 ? this.selectedIndex + 1 : 0;
                        if (this.heroes[this.selectedIndex].alive) {
                            return;
                        }

                        if (this.countAliveHeroes() == 1) {
                            this.selectedIndex = previous;
                        } else {
                            this.selectedIndex = this.selectedIndex < this.heroCount - 1 ? this.selectedIndex + 1 : 0;
                        }
                    }
                } else if (!GameCanvas.isUpKey() && !GameCanvas.isActionKey()) {
                    if (GameCanvas.isMenuKey()) {
                        if (this.actionType == 1) {
                            this.heroes[this.activeIndex].addEnergy(SkillTable.energyCost(this.heroes[this.activeIndex].skills[this.skillIndex]));
                            ListMenu.itemCursor = 0;
                            ListMenu.top = 0;
                        }

                        state = 1;
                    }
                } else if (this.actionType == 2) {
                    // The hp and energy values are read but not used by this class. The item
                    // itself takes effect when resetReadyHeroes() sees animState 11.
                    short id = ItemTable.itemAt(ItemTable.items, ListMenu.itemCursor + ListMenu.top, 1, true, 0);
                    this.itemCounts = new int[2];
                    this.itemCounts[0] = ItemTable.hpOf(id);
                    this.itemCounts[1] = ItemTable.energyOf(id);
                    this.heroes[this.selectedIndex].setAnimation((byte) 0);
                    this.heroes[this.selectedIndex].animState = 11;
                    this.heroes[this.activeIndex].endAction();
                    state = 5;
                } else {
                    this.prepareAttack();
                    switch (this.heroes[this.activeIndex].typeId) {
                        case 0:
                            this.useAttackOnMap();
                            break;
                        case 1:
                            this.useSkillOnMap();
                            break;
                        case 2:
                            this.useItemOnMap();
                    }

                    this.heroes[this.activeIndex].endAction();
                    state = 5;
                    ListMenu.top = 0;
                    ListMenu.skillCursor = 0;
                }
                break;
            case 17:
                if (GameCanvas.isUpKey() || GameCanvas.isActionKey()) {
                    if (this.scripted) {
                        if (this.enemies[0].typeId == 50 || this.enemies[0].typeId == 48 || this.enemies[0].typeId == 51) {
                            this.endBattle();
                            return;
                        }
                        this.endBattle();
                        this.host.gameOver();
                        break;
                    }
                    this.endBattle();
                    this.host.gameOver();
                    break;
                }
                break;
            case 18:
                if (this.heroes[this.activeIndex].skillCount(false) > 0) {
                    ListMenu.setLastIndex(GameCanvas.activeFighters[this.activeIndex].skillCount(false) - 1);
                    if (GameCanvas.isUpKey() || GameCanvas.isActionKey()) {
                        this.skillIndex = this.heroes[this.activeIndex].skillAt(ListMenu.skillCursor + ListMenu.top, false);
                        BattleActor caster = this.heroes[this.activeIndex];
                        int cost = SkillTable.energyCost(this.heroes[this.activeIndex].skills[this.skillIndex]);
                        boolean paid;
                        // Energy is deducted as soon as the skill is chosen. Every cancel path
                        // must refund it.
                        if (caster.stats[5] >= cost) {
                            caster.addEnergy(-cost);
                            paid = true;
                        } else {
                            paid = false;
                        }
                        if (paid) {
                            this.actionType = 1;
                            if (this.heroes[this.activeIndex].isAttackSkill(this.skillIndex)) {
                                if (this.heroes[this.activeIndex].needsTarget(this.skillIndex)) {
                                    this.selectedIndex = this.firstAliveEnemy();
                                    state = 2;
                                } else {
                                    this.selectedIndex = -1;
                                    this.prepareAttack();
                                    switch (this.heroes[this.activeIndex].typeId) {
                                        case 0:
                                            this.useAttackOnMap();
                                            break;
                                        case 1:
                                            this.useSkillOnMap();
                                            break;
                                        case 2:
                                            this.useItemOnMap();
                                    }

                                    this.heroes[this.activeIndex].endAction();
                                    state = 5;
                                }
                            } else if (this.heroes[this.activeIndex].isRageSkill(this.skillIndex)) {
                                // A rage skill needs stats[22] equal to stats[23]. It spends 100
                                // rage, plays like a skill without a target and ends the action.
                                // Without full rage the energy is refunded.
                                if (this.heroes[this.activeIndex].stats[22] == this.heroes[this.activeIndex].stats[23]) {
                                    this.selectedIndex = -1;
                                    this.prepareAttack();
                                    this.useSkillOnMap();
                                    this.heroes[this.activeIndex].addRage(-100);
                                    this.heroes[this.activeIndex].endAction();
                                    state = 5;
                                } else {
                                    caster.addEnergy(cost);
                                    state = 54;
                                }
                            } else if (this.heroes[this.activeIndex].needsTarget(this.skillIndex)) {
                                this.selectedIndex = this.activeIndex;
                                state = 3;
                            } else {
                                this.selectedIndex = -1;
                                this.prepareAttack();
                                this.useSkillOnMap();
                                this.heroes[this.activeIndex].endAction();
                                state = 5;
                            }

                            ListMenu.skillCursor = 0;
                            ListMenu.top = 0;
                        } else {
                            state = 53;
                        }
                        ListMenu.close();
                    } else if (GameCanvas.isMenuKey()) {
                        ListMenu.close();
                        state = 1;
                        ListMenu.skillCursor = 0;
                        ListMenu.top = 0;
                    }
                }
                break;
            case 19:
                // The list length is refreshed every frame to match the current count of type-1
                // items.
                ListMenu.setCount(ItemTable.countOfType(1));
                if (GameCanvas.isActionKey() || GameCanvas.isUpKey()) {
                    if (ItemTable.countOfType(1) > 0) {
                        this.selectedIndex = this.activeIndex;
                        state = 3;
                        break;
                    }
                } else if (GameCanvas.isMenuKey()) {
                    ListMenu.itemCursor = 0;
                    ListMenu.top = 0;
                    state = 1;
                }
                break;
            case 30:
                if (GameCanvas.isUpKey() || GameCanvas.isActionKey()) {
                    if (this.unlockedSkills[1]) {
                        state = 31;
                    } else {
                        this.endBattle();
                    }
                }
                break;
            case 31:
                if (GameCanvas.isUpKey() || GameCanvas.isActionKey()) {
                    if (this.unlockedSkills[2]) {
                        state = 32;
                    } else {
                        this.endBattle();
                    }
                }
                break;
            case 32:
                if (GameCanvas.isUpKey() || GameCanvas.isActionKey()) {
                    this.endBattle();
                }
                break;
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // Every message state resolves by moving the round on, not by returning to the
                // menu.
                if (GameCanvas.isUpKey() || GameCanvas.isActionKey()) {
                    this.finishEnemyRound();
                }
                break;
            case 60:
                // Victory goes through each hero's level-up panel in hero type order before the
                // battle ends.
                if (GameCanvas.isUpKey() || GameCanvas.isActionKey()) {
                    if (this.unlockedSkills[0]) {
                        state = 30;
                    } else if (this.unlockedSkills[1]) {
                        state = 31;
                    } else if (this.unlockedSkills[2]) {
                        state = 32;
                    } else {
                        this.endBattle();
                    }
                }
        }

    }

    /**
     * This tears down the battle. Fallen heroes come back with 1 extra hp, all actor images are
     * released, and the map is reloaded. The script is resumed in state 3 after a scripted battle
     * and state 5 otherwise.
     */
    private void endBattle() {
        for (int i = 0; i < this.heroCount; ++i) {
            this.heroes[i].resetBattle();
            if (!this.heroes[i].alive) {
                this.heroes[i].addHp(1);
                this.heroes[i].alive = true;
            }
        }

        this.background = null;

        for (int i = 0; i < this.sprites.size(); ++i) {
            ((BattleActor) this.sprites.elementAt(i)).release();
        }

        this.sprites.removeAllElements();
        this.sprites = null;

        for (int i = 0; i < this.heroCount; ++i) {
            this.heroes[i].release();
        }

        this.heroes = null;

        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].release();
        }

        this.enemies = null;
        if (this.host.encounterPending) {
            this.host.encounterPending = false;
            Actor encounter = ScriptRunner.findActor(this.host.encounterId);
            this.host.encounterId = null;
            // A map actor still in state 1 is hidden and deactivated. It then becomes a timed
            // effect in state 4.
            if (encounter.state == 1) {
                encounter.state = 4;
                encounter.visible = false;
                encounter.active = false;
                encounter.startTime = System.currentTimeMillis();
                GameCanvas.effects.addElement(encounter);
            }
        }

        GameCanvas.imageCache.clear();
        this.host.map.load(GameCanvas.tempText, true);
        GameCanvas.reloadImages();
        System.gc();
        GameCanvas.resetInput();
        if (this.scripted) {
            ScriptRunner.state = 3;
        } else {
            ScriptRunner.state = 5;
        }

        GameCanvas.state = 18;
        GameCanvas.frameDelay = GameCanvas.normalDelay;
    }

    private void drawPortrait(Graphics g, int mode, int x, int y) {
        Gfx.drawPanel(g, 96, 56, 8, 8);
        switch (mode) {
            case 0:
                this.host.sceneManager.drawSellList(g, 104, 64, 1, ListMenu.itemCursor);
                break;
            case 1:
                ListMenu.drawSkills(g, this.heroes[this.activeIndex], 64, ListMenu.skillCursor, false, true);
        }

        ListMenu.drawFrame(g);
    }

    private void drawArrow(Graphics g, int index) {
        this.arrowSprite.paint(g, enemyPositions[index][0], enemyPositions[index][1] - 48);
    }

    private int firstAliveHero() {
        for (int i = 0; i < this.heroCount; ++i) {
            if (this.heroes[i] != null && this.heroes[i].alive) {
                return i;
            }
        }

        // The result is 0 when no hero is alive, and callers index heroes with it without
        // checking.
        return 0;
    }

    private int firstAliveEnemy() {
        for (int i = 0; i < this.slotCount; ++i) {
            if (this.enemies[i] != null && this.enemies[i].alive) {
                return i;
            }
        }

        return 0;
    }

    private int nextAliveEnemy(int from) {
        for (int i = from + 1; i < this.slotCount; ++i) {
            if (this.enemies[i] != null && this.enemies[i].alive) {
                return i;
            }
        }

        // The result is 0 when no living enemy lies after from, even if slot 0 is dead.
        // advanceEnemies() only reaches this while some enemy still has action points.
        return 0;
    }

    private void enemyTurn(int idx) {
        this.enemies[idx].consumeAction();
        // actionType is forced to 0 here, so enemies always run the single-target hit branch
        // below.
        this.actionType = 0;
        if (this.actionType == 0) {
            // A living first hero whose buffs[3] is set takes every enemy attack, ahead of any
            // random choice.
            if (this.heroes[0].alive && this.heroes[0].buffs[3]) {
                this.selectedIndex = 0;
            } else {
                switch (this.heroCount) {
                    case 1:
                        this.selectedIndex = 0;
                        break;
                    case 2:
                        if (System.currentTimeMillis() % 2L == 0L) {
                            if (!this.heroes[0].alive) {
                                this.selectedIndex = 1;
                            } else {
                                this.selectedIndex = 0;
                            }
                        } else if (!this.heroes[1].alive) {
                            this.selectedIndex = 0;
                        } else {
                            this.selectedIndex = 1;
                        }
                        break;
                    case 3:
                        // This loop retries on the millisecond clock modulo 3 until it lands on a
                        // living hero. It ends only if at least one of the three heroes is alive,
                        // so it must not be reached after a total defeat.
                        while (true) {
                            final long roll = System.currentTimeMillis() % 3L;
                            if (this.heroes[(int) roll].alive) {
                                this.selectedIndex = (int) roll;
                                break;
                            }
                        }
                        break;
                    default:
                        this.selectedIndex = 0;
                        break;
                }
            }
            switch (this.actionType) {
                case 0:
                    this.damageValues = new int[this.heroCount];
                    final int target = this.selectedIndex;
                    // In this method crit means the chosen hero dodged, rolled against the hero's
                    // dodgeRate(). The hero then takes 0 damage, and the enemy animation steps
                    // back instead of showing numbers.
                    this.crit = (Gfx.random(100, true) < this.heroes[target].dodgeRate());
                    // weakFlag is the attacking enemy's critical roll. It doubles the damage in
                    // calcDamage() and raises the rage the target gains from 1 to 5.
                    this.weakFlag = this.canDodgeEnemy(this.targetIndex);
                    if (this.crit) {
                        this.damageValues[this.selectedIndex] = 0;
                    } else {
                        this.damageValues[this.selectedIndex] = this.calcHitDamage(this.enemies[this.targetIndex], this.heroes[this.selectedIndex]);
                    }
                    this.heroes[this.selectedIndex].addRage(this.weakFlag ? 5 : 1);
                    break;
                case 1:
                    this.weakFlag = this.canDodgeEnemy(this.targetIndex);
                    switch (this.enemies[this.targetIndex].typeId) {
                        case 35:
                        case 36:
                        case 37:
                        case 43:
                        case 45:
                        case 46:
                        case 47:
                        case 48:
                        case 51:
                        case 52:
                        case 53:
                        case 58:
                        case 59:
                            this.damageValues = new int[this.heroCount];
                            this.damageValues = this.calcEffectDamages(this.enemies[this.targetIndex], this.heroes, this.selectedIndex, 0);
                            break;
                        default:
                            break;
                    }
                    if (this.selectedIndex != -1) {
                        this.heroes[this.selectedIndex].addRage(this.weakFlag ? 5 : 1);
                        break;
                    }
                    for (int i = 0; i < this.heroes.length; ++i) {
                        if (this.heroes[i] != null && this.heroes[i].alive) {
                            this.heroes[i].addRage(this.weakFlag ? 5 : 1);
                        }
                    }
                    break;
                default:
                    break;
            }
            this.enemies[idx].animState = 2;
        }
        state = 12;
    }

    private boolean allHeroesDone() {
        for (int i = 0; i < this.heroCount; ++i)
            if (this.heroes[i].alive && this.heroes[i].actionPoints() > 0) return false;

        return true;
    }

    /**
     * A hero with damage-over-time spends one paint in state 23. That state applies the damage and
     * then calls finishEnemyRound().
     */
    private void heroTurn(int idx) {
        if (this.heroes[idx].hasDot()) {
            this.damageValues = new int[this.heroCount];
            this.damageValues[idx] = this.heroes[idx].dotDamage();
            state = 23;
            return;
        }
        this.finishEnemyRound();
    }

    /**
     * An enemy with damage-over-time spends one paint in state 24 before advanceEnemies() runs.
     */
    private void enemyAttackStart(int idx) {
        if (this.enemies[idx].hasDot()) {
            this.damageValues = new int[this.slotCount];
            this.damageValues[idx] = this.enemies[idx].dotDamage();
            state = 24;
            return;
        }
        this.advanceEnemies();
    }

    /**
     * Null and dead actors are skipped.
     */
    private static void tickAllEffects(BattleActor[] actors) {
        for (int i = 0; i < actors.length; ++i)
            if (actors[i] != null && actors[i].alive) actors[i].tickEffects();
    }

    /**
     * Despite its name, this decides what follows a hero action. If every hero is dead, the battle
     * is lost (17). If every enemy is dead, it pays out the victory. If any hero can still act, it
     * returns to hero selection. Otherwise the enemies start their round.
     */
    private void finishEnemyRound() {
        if (this.countAliveHeroes() == 0) {
            state = 17;
        } else if (this.anyEnemyAlive()) {
            if (!this.allHeroesDone()) {
                state = 0;
            } else {
                // Enemy action points are refreshed only once all heroes are done.
                for (int i = 0; i < this.slotCount; ++i) {
                    this.enemies[i].newRound();
                }

                // nextAliveEnemy(-1) returns the first living enemy, or 0 when none is alive.
                this.targetIndex = this.nextAliveEnemy(-1);
                this.enemyTurn(this.targetIndex);
                // Hero effects tick once per enemy round, and enemy effects tick when control
                // returns to the heroes.
                tickAllEffects(this.heroes);
                state = 12;
            }
        } else {
            this.startEnemyRound();
        }
    }

    /**
     * This is the victory payout, not the start of an enemy round. It sets state 60, totals
     * experience and gold from every enemy slot, dead or alive, and adds them to the party and the
     * inventory at once.
     */
    private void startEnemyRound() {
        state = 60;
        this.unlockedSkills = new boolean[3];

        for (int i = 0; i < 3; ++i) {
            this.unlockedSkills[i] = false;
        }

        this.expTotal = 0;
        this.gold = 0;
        this.itemIds = new short[1];

        for (int i = 0; i < this.enemies.length; ++i) {
            this.expTotal += this.enemies[i].expReward();
            this.gold += this.enemies[i].goldReward();
            if (i == 0) {
                // Only the first enemy can drop an item, with a 1-in-2 chance. A value of -1 marks
                // no drop and is skipped when the list is drawn.
                this.itemIds[0] = Gfx.random(2, true) == 0 ? this.enemies[i].dropItem() : -1;
            }
        }

        int heroAvg = 0;
        int enemyAvg = 0;

        int i;
        for (i = 0; i < this.heroes.length; ++i) {
            if (this.heroes[i] != null) {
                heroAvg += this.heroes[i].stats[17];
            }
        }

        // Null hero slots add nothing to the sum but still count in heroes.length, so an empty
        // slot pulls the hero average down.
        heroAvg /= this.heroes.length;

        for (i = 0; i < this.enemies.length; ++i) {
            enemyAvg += this.enemies[i].stats[17];
        }

        enemyAvg /= this.enemies.length;
        // 按双方 stats[17] 平均值之差调整经验
        int difference = heroAvg - enemyAvg;
        if (difference > 5) {
            this.expTotal = 1;
        } else if (difference > 3 && difference <= 5) {
            this.expTotal /= 2;
        } else if (difference < -3 && difference >= -5) {
            this.expTotal = this.expTotal * 3 / 2;
        } else if (difference < -5) {
            this.expTotal <<= 1;
        }

        for (i = 0; i < this.heroCount; ++i) {
            if (this.heroes[i].alive) {
                // This is checked before addExp() so that the pending level-up is seen before the
                // experience is applied.
                boolean levelsUp = this.heroes[i].willLevelUp(this.expTotal);
                this.heroes[i].addExp(this.expTotal);
                if (levelsUp) {
                    // unlockedSkills is indexed by hero typeId, so typeId must stay in 0..2.
                    // States 30..32 later show the level-up panel for each flagged type in that
                    // order.
                    this.unlockedSkills[this.heroes[i].typeId] = true;
                }
            }
        }

        ItemTable.addGold(this.gold);

        for (i = 0; i < this.itemIds.length; ++i) {
            ItemTable.addItem(this.itemIds[i], (short) 1);
        }

    }

    private void advanceEnemies() {
        boolean anyHeroAlive = false;

        for (int i = 0; i < this.heroCount; ++i) {
            if (this.heroes[i].alive) {
                anyHeroAlive = true;
                break;
            }
        }

        // Defeat (17) is checked before victory. If both sides fall in the same exchange, the
        // battle counts as lost.
        if (!anyHeroAlive) {
            state = 17;
        } else if (this.anyEnemyAlive()) {
            boolean enemiesDone = true;

            for (int i = 0; i < this.slotCount; ++i) {
                if (this.enemies[i].alive && this.enemies[i].actionPoints() > 0) {
                    enemiesDone = false;
                    break;
                }
            }

            if (enemiesDone) {
                for (int i = 0; i < this.heroCount; ++i) {
                    this.heroes[i].newRound();
                }

                // A new hero round selects the first living hero and the first living enemy again.
                this.activeIndex = firstAliveHero();
                this.selectedIndex = firstAliveEnemy();
                tickAllEffects(this.enemies);
                state = 0;
            } else {
                this.targetIndex = this.nextAliveEnemy(this.targetIndex);
                this.enemyTurn(this.targetIndex);
            }
        } else {
            this.startEnemyRound();
        }
    }

    private int countAliveHeroes() {
        int count = 0;

        for (int i = 0; i < this.heroCount; ++i) {
            if (this.heroes[i].alive) {
                ++count;
            }
        }

        return count;
    }

    private int countAliveEnemies() {
        int count = 0;

        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].alive) {
                ++count;
            }
        }

        return count;
    }

    private boolean anyEnemyAlive() {
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].alive) {
                return true;
            }
        }

        return false;
    }

    /**
     * This rolls the given hero's critRate() out of 100.
     */
    private boolean canDodge(int index) {
        return Gfx.random(100, true) < this.heroes[index].critRate();
    }

    /**
     * This rolls the given enemy's critRate() out of 100.
     */
    private boolean canDodgeEnemy(int index) {
        return Gfx.random(100, true) < this.enemies[index].critRate();
    }

    private void prepareAttack() {
        switch (this.actionType) {
            default:
                break;
            case 0:
                this.damageValues = new int[this.slotCount];
                final int target = this.selectedIndex;
                // hitFlag rolls the target enemy's critRate() as that enemy's chance to evade the
                // hero's basic attack. On evasion the stored damage is 0.
                this.hitFlag = (Gfx.random(100, true) < this.enemies[target].critRate());
                // strongFlag is the hero's own critical roll. It doubles damage and grants 5 rage.
                this.strongFlag = this.canDodge(this.activeIndex);
                if (this.strongFlag) {
                    this.heroes[this.activeIndex].addRage(5);
                }
                if (this.hitFlag) {
                    this.damageValues[this.selectedIndex] = 0;
                } else {
                    this.damageValues[this.selectedIndex] = this.calcHitDamage(this.heroes[this.activeIndex], this.enemies[this.selectedIndex]);
                }
                break;
            case 1:
                this.strongFlag = this.canDodge(this.activeIndex);
                if (this.strongFlag) {
                    this.heroes[this.activeIndex].addRage(5);
                }
                // Attack and debuff skills target the enemy array, and every other skill targets
                // the hero array. The same index in damageValues then refers to that side.
                this.damageValues = this.calcEffectDamages(this.heroes[this.activeIndex],
                        (this.heroes[this.activeIndex].isAttackSkill(this.skillIndex) || this.heroes[this.activeIndex].isDebuffSkill(this.skillIndex))
                                ? this.enemies : this.heroes, this.selectedIndex, this.skillIndex);
                break;
        }
    }

    private int calcDamage(int atk, int def) {
        boolean normal = !this.strongFlag && !this.weakFlag;
        if (normal) {
            // Damage scales by 1500/(def+1500). For example, atk 300 against def 500 gives
            // 300*1500/2000 = 225. At def 0 the full attack goes through, and the result never
            // reaches 0 for a positive atk while def stays finite.
            return atk * 1500 / (def + 1500);
        }
        // A critical on either side doubles the result, so the same numbers give 450. The product
        // 2*atk*1500 overflows an int once atk is above about 715000.
        return 2 * atk * 1500 / (def + 1500);
    }

    private int calcHitDamage(BattleActor attacker, BattleActor defender) {
        return this.calcDamage(attacker.attackPower(), defender.defensePower());
    }

    private int calcSkillDamage(BattleActor attacker, BattleActor[] defenders, int index, int skillIdx) {
        final int power = attacker.attackPower();
        // The skill power is a percentage of the attacker's attack. Power 150 on attack 200 feeds
        // 300 into calcDamage() before defence is applied.
        return this.calcDamage(power * SkillTable.powerOf(attacker.skills[skillIdx]) / 100, defenders[index].defensePower());
    }

    private int[] calcAllDamages(BattleActor attacker, BattleActor[] defenders, int skillIdx) {
        final int[] damage = new int[defenders.length];
        final int length = damage.length;
        int index = 0;
        while (index < length) {
            int value;
            if (defenders[index].alive) {
                value = this.calcSkillDamage(attacker, defenders, index, skillIdx);
            }
            else {
                value = 0;
            }
            damage[index] = value;
            ++index;
        }
        return damage;
    }

    private int[] calcEffectDamages(BattleActor attacker, BattleActor[] defenders, int targetIdx, int skillIdx) {
        // The result stays null for any effect not listed. applyHeroDamage() and
        // applyEnemyDamage() then do nothing.
        int[] damage = null;
        if (attacker.isAttackSkill(skillIdx)) {
            switch (attacker.skillEffect(skillIdx)) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 15:
                    damage = new int[defenders.length];
                    damage[targetIdx] = this.calcSkillDamage(attacker, defenders, targetIdx, skillIdx);
                    break;
                case 9:
                case 10:
                case 11:
                case 77:
                    damage = this.calcAllDamages(attacker, defenders, skillIdx);
                    break;
            }
        }
        else {
            // Rage effect 51 writes -9999 into every hero slot. applyHeroDamage() subtracts these
            // values, so each hero gains 9999 hp.
            if (attacker.isRageSkill(skillIdx)) {
                switch (attacker.skillEffect(skillIdx)) {
                    case 50:
                    case 52:
                        damage = this.calcAllDamages(attacker, defenders, skillIdx);
                        break;
                    case 51:
                        damage = new int[defenders.length];
                        for (int i = 0; i < this.heroCount; ++i) {
                            damage[i] = -9999;
                        }
                        break;
                }
            }
            else {
                switch (attacker.skillEffect(skillIdx)) {
                    case 7:
                    case 17:
                        damage = new int[defenders.length];
                        // Heal amounts go into damageValues and are later subtracted from hp. A
                        // heal therefore raises hp only when healAmount() returns a negative
                        // number.
                        damage[targetIdx] = this.heroes[this.activeIndex].healAmount(this.heroes[targetIdx], skillIdx);
                        break;
                    case 8:
                        damage = new int[defenders.length];
                        for (int i = 0; i < this.heroCount; ++i) {
                            if (this.heroes[i].alive) {
                                damage[i] = this.heroes[this.activeIndex].healAmount(this.heroes[i], skillIdx);
                            }
                        }
                        break;
                }
            }
        }
        return damage;
    }

    private void applyEffect(int kind, int skillIdx) {
        switch (kind) {
            case 0:
                this.applyEnemyDamage();
                // With buffs[2] set, the attacker regains drainRate() percent of the damage dealt.
                // For example, 200 damage at rate 25 heals 50.
                if (this.heroes[this.activeIndex].buffs[2] && this.damageValues != null) {
                    int drained = this.damageValues[this.selectedIndex];
                    drained = drained * this.heroes[this.activeIndex].drainRate() / 100;
                    this.heroes[this.activeIndex].addHp(drained);
                }
                break;
            case 1:
                // Skills that are neither attack nor debuff apply their values to the heroes.
                // Attack and debuff skills apply to the enemies.
                if (!this.heroes[this.activeIndex].isAttackSkill(skillIdx) && !this.heroes[this.activeIndex].isDebuffSkill(skillIdx)) {
                    this.applyHeroDamage();
                } else {
                    this.applyEnemyDamage();
                }

                switch (this.heroes[this.activeIndex].skillEffect(skillIdx)) {
                    case 1:
                        this.enemies[this.selectedIndex].addPoison(this.heroes[this.activeIndex].skillValue(skillIdx));
                        break;
                    case 2:
                        this.enemies[this.selectedIndex].addSeal(this.heroes[this.activeIndex].skillValue(skillIdx));
                        break;
                    case 3:
                        this.enemies[this.selectedIndex].addStun(this.heroes[this.activeIndex].skillValue(skillIdx));
                        break;
                    case 7:
                    case 8:
                        break;
                    case 9:
                        for (int i = 0; i < this.slotCount; ++i) {
                            this.enemies[i].addSeal(this.heroes[this.activeIndex].skillValue(skillIdx));
                        }
                        break;
                    case 10:
                        for (int i = 0; i < this.slotCount; ++i) {
                            this.enemies[i].addPoison(this.heroes[this.activeIndex].skillValue(skillIdx));
                        }
                        break;
                    case 11:
                        for (int i = 0; i < this.slotCount; ++i) {
                            this.enemies[i].addStun(this.heroes[this.activeIndex].skillValue(skillIdx));
                        }
                        break;
                    case 12:
                        this.heroes[this.selectedIndex].applyBuff(this.heroes[this.activeIndex].skillBuff(skillIdx));
                        break;
                    case 13:
                        this.heroes[this.selectedIndex].addAttackUp(this.heroes[this.activeIndex].skillValue(skillIdx));
                        break;
                    case 14:
                        this.heroes[this.selectedIndex].addDefenseUp(this.heroes[this.activeIndex].skillValue(skillIdx));
                        break;
                    case 15:
                        this.enemies[this.selectedIndex].addSleep(this.heroes[this.activeIndex].skillValue(skillIdx));
                        break;
                    case 16:
                        this.heroes[0].setItemEffect(skillIdx);
                        break;
                    case 17:
                        // Effect 17 adds the damage dealt to the caster's own hp.
                        this.heroes[this.activeIndex].addHp(this.damageValues[this.selectedIndex]);
                        break;
                    case 51:
                        for (int i = 0; i < this.heroCount; ++i) {
                            if (this.heroes[i] != null) {
                                this.heroes[i].clearStatus();
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                // This uses the item at the list cursor of the type-1 inventory view. The cursor
                // must not have moved since the item was chosen in state 3.
                ListMenu.useItem(this.heroes[this.selectedIndex], ItemTable.itemAt(ItemTable.items, ListMenu.itemCursor + ListMenu.top, 1, true, 0));

                for (int i = 0; i < this.heroCount; ++i) {
                    if (this.heroes[i].alive) {
                        updateState(this.heroes[i]);
                    }
                }
        }

    }

    private void applyEnemyEffect(int kind, int skillIdx) {
        switch (kind) {
            case 0:
                this.applyHeroDamage();
                return;
            case 1:
                this.applyHeroDamage();
                switch (this.enemies[this.targetIndex].skillEffect(skillIdx)) {
                    case 1:
                        this.heroes[this.selectedIndex].addPoison(this.enemies[this.targetIndex].skillValue(skillIdx));
                        break;
                    case 2:
                        this.heroes[this.selectedIndex].addSeal(this.enemies[this.targetIndex].skillValue(skillIdx));
                        break;
                    case 3:
                        this.heroes[this.selectedIndex].addStun(this.enemies[this.targetIndex].skillValue(skillIdx));
                        break;
                    case 7:
                    case 8:
                        break;
                    case 9:
                        for (int i = 0; i < this.slotCount; ++i) {
                            this.heroes[i].addSeal(this.enemies[this.targetIndex].skillValue(skillIdx));
                        }
                        break;
                    case 10:
                        for (int i = 0; i < this.slotCount; ++i) {
                            this.heroes[i].addPoison(this.enemies[this.targetIndex].skillValue(skillIdx));
                        }
                        break;
                    case 11:
                        for (int i = 0; i < this.slotCount; ++i) {
                            this.heroes[i].addStun(this.enemies[this.targetIndex].skillValue(skillIdx));
                        }
                        break;
                    case 12:
                        this.enemies[this.selectedIndex].applyBuff(this.enemies[this.targetIndex].skillBuff(skillIdx));
                        break;
                    case 13:
                        this.enemies[this.selectedIndex].addAttackUp(this.enemies[this.targetIndex].skillValue(skillIdx));
                        break;
                    case 14:
                        this.enemies[this.selectedIndex].addDefenseUp(this.enemies[this.targetIndex].skillValue(skillIdx));
                        break;
                    case 15:
                        this.enemies[this.selectedIndex].addSleep(this.enemies[this.targetIndex].skillValue(skillIdx));
                        break;
                    case 16:
                        this.enemies[0].setItemEffect(skillIdx);
                        break;
                    case 17:
                        // This subtracts the damage dealt, so the enemy gains that amount as hp.
                        this.enemies[this.targetIndex].addHp(-this.damageValues[this.selectedIndex]);
                        break;
                    default:
                        break;
                }
        }

    }

    /**
     * This maps hp to a pose: 4 for dead, 5 for wounded and 0 for normal. It also clears alive
     * when hp reaches 0.
     */
    private static void updateState(BattleActor actor) {
        if (actor.stats[1] <= 0) {
            actor.alive = false;
            actor.setAnimation((byte) 4);
            actor.animState = 4;
        } else if (actor.stats[1] <= actor.maxHp() / 3 && actor.stats[1] > 0) {
            actor.setAnimation((byte) 5);
            actor.animState = 5;
        } else if (actor.stats[1] > actor.maxHp() / 3) {
            actor.setAnimation((byte) 0);
            actor.animState = 0;
        }

    }

    private void applyHeroDamage() {
        if (this.damageValues != null) {
            for (int i = 0; i < this.heroCount; ++i) {
                if (this.heroes[i].alive) {
                    this.heroes[i].addHp(-this.damageValues[i]);
                    updateState(this.heroes[i]);
                }
            }

        }
    }

    private void applyEnemyDamage() {
        if (this.damageValues != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i].alive) {
                    this.enemies[i].addHp(-this.damageValues[i]);
                    // A dead enemy is also hidden at once, so it vanishes rather than playing a
                    // death animation.
                    if (this.enemies[i].stats[1] <= 0) {
                        this.enemies[i].alive = false;
                        this.enemies[i].visible = false;
                        this.enemies[i].animState = 4;
                    }
                }
            }

        }
    }

    // 按动作更新精灵位置和状态
    public final void updateSprites() {
        // Floating texts exist only while an attack animation is playing (states 5 and 12).
        // Leaving those states discards them.
        if (state != 5 && state != 12) {
            this.textFrames = null;
            this.textVisible = null;
            this.textXs = null;
            this.textYs = null;
            this.textValues = null;
            this.textCount = 0;
        }

        int i;
        for (i = 0; i < this.heroCount; ++i) {
            this.heroes[i].update();
            if (this.heroes[i].animDone && this.heroes[i].animState == 1) {
                this.heroes[i].setAnimation((byte) 0);
                this.heroes[i].animState = 0;
            }

            // The hero animation chain is 2 (wind-up), then 6 (strike beside the target), then 3
            // (return home), after which the effect is applied. Changing an animState breaks this
            // chain.
            if (this.heroes[i].animDone) {
                switch (this.heroes[i].animState) {
                    case 2:
                        switch (this.heroes[this.activeIndex].typeId) {
                            case 0:
                                this.heroes[i].setAnimation((byte) 6);
                                this.heroes[i].animState = 6;
                                break;
                            case 1:
                                this.heroes[i].setAnimation((byte) 6);
                                this.heroes[i].animState = 6;
                                break;
                            case 2:
                                this.heroes[i].setAnimation((byte) 6);
                                this.heroes[i].animState = 6;
                                break;
                        }
                        // Only a single enemy target draws the hero beside it. A skill on all
                        // enemies (selectedIndex -1) or on the heroes is played in place.
                        if (this.selectedIndex < 0 || this.actionType == 1 && !this.heroes[this.activeIndex].isAttackSkill(this.skillIndex)) {
                            break;
                        }
                        switch (this.heroes[this.activeIndex].typeId) {
                            case 0:
                                // The hero stands 5 px to the right of the target's right edge and
                                // 2 px lower.
                                this.heroes[i].moveTo(heroPositions[this.selectedIndex][0] + this.enemies[this.selectedIndex].width() + 5, heroPositions[this.selectedIndex][1] + 2);
                                break;
                            case 1:
                                this.heroes[i].moveTo(heroPositions[this.selectedIndex][0] + this.enemies[this.selectedIndex].width() + 5, heroPositions[this.selectedIndex][1] + 2);
                                break;
                            case 2:
                                this.heroes[i].moveTo(heroPositions[this.selectedIndex][0] + this.enemies[this.selectedIndex].width() + 5, heroPositions[this.selectedIndex][1] + 2);
                                break;
                        }
                        break;
                    case 3:
                        this.refreshStates();
                        state = 0;
                        // State is set to 0 before heroTurn(), because heroTurn() and
                        // finishEnemyRound() may replace it with 23, 12 or 60.
                        this.applyEffect(this.actionType, this.skillIndex);
                        this.heroTurn(this.activeIndex);
                        break;
                    case 6:
                        this.heroes[i].animState = 3;
                        this.heroes[i].setAnimation((byte) 3);
                        this.heroes[i].moveTo(enemyPositions[this.activeIndex][0], enemyPositions[this.activeIndex][1]);
                        if (this.hitFlag) {
                            this.enemies[this.selectedIndex].moveTo(heroPositions[this.selectedIndex][0], heroPositions[this.selectedIndex][1]);
                            this.hitFlag = false;
                        }
                        break;
                    case 8:
                        this.heroes[i].animState = 3;
                        this.heroes[i].setAnimation((byte) 3);
                        this.heroes[i].moveTo(enemyPositions[this.activeIndex][0], enemyPositions[this.activeIndex][1]);
                        break;
                }
            }
        }

        for (i = 0; i < this.slotCount; ++i) {
            this.enemies[i].update();
            if (this.enemies[i].animDone && this.enemies[i].animState == 1) {
                this.enemies[i].setAnimation((byte) 0);
                this.enemies[i].animState = 0;
            }

            // Only the enemy currently acting (targetIndex) advances through 2, then 6, then 3 or
            // 8, and then applies its effect.
            if (i == this.targetIndex && this.enemies[i].animDone) {
                if (this.enemies[i].animState == 2) {
                    this.enemies[i].setAnimation((byte) 6);
                    this.enemies[i].animState = 6;
                    // The enemy stops just left of the hero it attacks, with its right edge at the
                    // hero's x and 2 px lower.
                    this.enemies[i].moveTo(enemyPositions[this.selectedIndex][0] - this.enemies[i].width(), enemyPositions[this.selectedIndex][1] + 2);
                } else if (this.enemies[i].animState == 6) {
                    this.enemies[i].setAnimation((byte) 3);
                    this.enemies[i].animState = 3;
                    this.enemies[i].moveTo(heroPositions[this.targetIndex][0], heroPositions[this.targetIndex][1]);
                    // A dodging hero was pushed aside in hitByEnemy(), so it is returned to its
                    // slot here.
                    if (this.crit) {
                        this.crit = false;
                        this.heroes[this.selectedIndex].moveTo(enemyPositions[this.selectedIndex][0], enemyPositions[this.selectedIndex][1]);
                    }
                } else if (this.enemies[i].animState == 8) {
                    this.enemies[i].setAnimation((byte) 0);
                    this.enemies[i].animState = 0;
                    this.applyEnemyEffect(this.actionType, this.skillIndex);
                    // Handling damage-over-time on the acting enemy moves the battle on to the
                    // next enemy or back to the heroes.
                    this.enemyAttackStart(this.targetIndex);
                } else if (this.enemies[i].animState == 3) {
                    this.enemies[i].setAnimation((byte) 0);
                    this.enemies[i].animState = 0;
                    this.applyEnemyEffect(this.actionType, this.skillIndex);
                    this.enemyAttackStart(this.targetIndex);
                }
            }
        }
    }

    private void drawFloatingTexts(Graphics g, boolean unused) {
        // Floating numbers are clipped to the top-left 128x128 area.
        g.setClip(0, 0, 128, 128);

        for (int i = 0; i < this.textCount; ++i) {
            if (this.textVisible[i]) {
                if (!this.strongFlag && !this.weakFlag) {
                    Gfx.drawAlignedText(g, Integer.toString(this.textValues[i]), this.textXs[i], this.textYs[i], 16711680, 0);
                } else {
                    Gfx.drawAlignedText(g, Integer.toString(this.textValues[i]), this.textXs[i], this.textYs[i], 16711680, 0);
                }

                // Each text follows a fixed bounce. Frames 0-2 rise 7 px per paint, 3-5 fall, 6-7
                // rise, 8-9 fall, and frame 10 hides it. Across the run x moves 50 px right and y
                // ends where it started.
                switch (this.textFrames[i]) {
                    case 0:
                    case 1:
                    case 2:
                        ++this.textFrames[i];
                        this.textXs[i] += this.textStepX;
                        this.textYs[i] -= this.textStepY;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        ++this.textFrames[i];
                        this.textXs[i] += this.textStepX;
                        this.textYs[i] += this.textStepY;
                        break;
                    case 6:
                    case 7:
                        ++this.textFrames[i];
                        this.textXs[i] += this.textStepX;
                        this.textYs[i] -= this.textStepY;
                        break;
                    case 8:
                    case 9:
                        ++this.textFrames[i];
                        this.textXs[i] += this.textStepX;
                        this.textYs[i] += this.textStepY;
                        break;
                    case 10: {
                        this.textFrames[i] = 0;
                        this.textVisible[i] = false;
                        // All text arrays and both critical flags are cleared only when the last
                        // text finishes, so the earlier texts must finish first.
                        if (i == this.textCount - 1) {
                            this.textFrames = null;
                            this.textVisible = null;
                            this.textXs = null;
                            this.textYs = null;
                            this.textValues = null;
                            this.textCount = 0;
                            this.strongFlag = false;
                            this.weakFlag = false;
                        }
                    }
                }
            }
        }

    }

    private void setupFloatingTexts(boolean onHero) {
        this.textXs = new int[this.textCount];
        this.textYs = new int[this.textCount];
        this.textFrames = new int[this.textCount];
        this.textVisible = new boolean[this.textCount];
        this.textValues = new int[this.textCount];
        int idx = 0;
        for (int i = 0; i < this.textCount; ++i) {
            this.textVisible[i] = false;
            // When selectedIndex is -1 (area attack), each text goes to the next living enemy in
            // slot order. textCount must not exceed the number of living enemies, or idx runs past
            // the array.
            if (this.selectedIndex == -1) {
                while (true) {
                    if (this.enemies[idx].alive) {
                        this.textVisible[i] = true;
                        this.textValues[i] = this.damageValues[idx];
                        this.textXs[i] = this.enemies[idx].x;
                        this.textYs[i] = this.enemies[idx].y - 10;
                        ++idx;
                        break;
                    }
                    ++idx;
                }
            }
            else {
                // The total damage is split evenly across the hits of a multi-hit animation. For
                // example, 100 over 3 texts shows 33 each, and the remainder is not displayed.
                this.textValues[i] = this.damageValues[this.selectedIndex] / this.textCount;
                if (onHero) {
                    this.textXs[i] = this.heroes[this.selectedIndex].x;
                    this.textYs[i] = this.heroes[this.selectedIndex].y - 10;
                    continue;
                }
                this.textXs[i] = this.enemies[this.selectedIndex].x;
                this.textYs[i] = this.enemies[this.selectedIndex].y - 10;
            }
        }
    }

    private void markTextVisible(int idx) {
        if (this.textVisible != null)
            this.textVisible[idx] = true;
    }

    private void hitByEnemy(int hitFrame) {
        if (this.enemies[this.targetIndex].frame == hitFrame) {
            if (this.crit) {
                // A dodge slides the hero 20 px right with no damage text.
                this.heroes[this.selectedIndex].moveBy(this.heroMoveDistance, 0);
                return;
            }
            this.textCount = 1;
            this.setupFloatingTexts(true);
            this.markTextVisible(0);
            this.heroes[this.selectedIndex].setAnimation((byte) 1);
            this.heroes[this.selectedIndex].animState = 1;
        }
    }

    private void useSkillOnMap() {
        this.heroes[this.activeIndex].setAnimation((byte) 2);
        this.heroes[this.activeIndex].animState = 2;
    }

    private void useItemOnMap() {
        this.heroes[this.activeIndex].setAnimation((byte) 2);
        this.heroes[this.activeIndex].animState = 2;
    }

    private void useAttackOnMap() {
        this.heroes[this.activeIndex].setAnimation((byte) 2);
        this.heroes[this.activeIndex].animState = 2;
    }

    private void loadBackground() {
        // Every slot on one level gets the same enemy type id: 3, 4, 5 or 6 depending on the level
        // path.
        this.mapBonuses = new int[this.slotCount];
        if (!"/lingyinxi.m".equals(this.host.levelPath) && !"/lingyindong.m".equals(this.host.levelPath) && !"/nvwayiji.m".equals(this.host.levelPath)) {
            if ("/youzhoubei.m".equals(this.host.levelPath)) {
                this.background = GameCanvas.loadImage("fightbg", 0);
                for (int i = 0; i < this.mapBonuses.length; ++i) {
                    this.mapBonuses[i] = 4;
                }
            } else if ("/dongtingdong.m".equals(this.host.levelPath)) {
                this.background = GameCanvas.loadImage("fightbg", 0);
                for (int i = 0; i < this.mapBonuses.length; ++i) {
                    this.mapBonuses[i] = 5;
                }
            } else if ("/huangchengbei.m".equals(this.host.levelPath)) {
                this.background = GameCanvas.loadImage("fightbg", 0);
                for (int i = 0; i < this.mapBonuses.length; ++i) {
                    this.mapBonuses[i] = 6;
                }
            }
        } else {
            this.background = GameCanvas.loadImage("fightbg", 0);
            for (int i = 0; i < this.mapBonuses.length; ++i) {
                // The random result is discarded, but the call still advances the generator.
                Gfx.random(3, true);
                this.mapBonuses[i] = 3;
            }
        }
    }

    private void refreshStates() {
        for (int i = 0; i < this.heroCount; ++i) {
            if (this.heroes[i].alive) {
                // At battle start the test is strictly below a third. At max 300, hp 100 starts in
                // the normal pose and becomes wounded after its first update.
                if (this.heroes[i].stats[1] < this.heroes[i].maxHp() / 3) {
                    this.heroes[i].setAnimation((byte) 5);
                    this.heroes[i].animState = 5;
                } else {
                    this.heroes[i].setAnimation((byte) 0);
                    this.heroes[i].animState = 0;
                }
            } else {
                this.heroes[i].setAnimation((byte) 4);
                this.heroes[i].animState = 4;
            }
        }

    }
}
