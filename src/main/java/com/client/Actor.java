package com.client;

/**
 * 玩家动画
 */
public final class Actor extends Sprite {
    byte type;				// 人物种类的编号
    byte dir;				// 人物的朝向
    int speed;				// 速度
    int stepCount;			// 移动次数计数器
    int moveDir;			// 脚本移动的方向
    int targetX;			// 移动目的地x坐标
    int targetY;			// 移动目的地y坐标
    int moveSteps;			// 脚本移动的步数
    long lastMoveTime;		// 最后一次移动的时间
    long lastActionTime;
    boolean moving;			// 是否正在移动
    boolean movedThisFrame;	// 本帧是否移动过
    boolean mirrored;		// 是否反转朝向（北与南、西与东互换）
    boolean engaged;		// 是否被遮住
    String label;			// 由spriteNames[spriteId]确定
    String script;
    static String[] spriteFiles;	// 精灵动画文件名
    static String[] spriteSheets;	// 精灵动画动作帧序列
    static String[] spriteNames;	// 精灵名称
    public int hitX;		// 碰撞位置以及碰撞范围
    public int hitY;
    public int hitRadius;
    public int walkSpeed = 2;	// 角色移动速度
    public int sightWidth = 80;	// 视野宽度
    public int sightHeight = 80;	// 视野高度
    public int rangeW = 120;	// AI巡逻范围 x
    public int rangeH = 120;	// AI巡逻范围 y
    int chaseTick;
    int wanderTick;
    int requestedDir;
    int boundsX, boundsY, boundsW, boundsH;
    int extraHeight;
    boolean actionDone;
    int animMode;

    public Actor(int spriteId) {
        super(spriteId);
        active = true;
        label = spriteNames[spriteId];
        loadSprite();
    }

    final void loadSprite() {
        // 取spriteFiles[spriteId]与spriteSheets[spriteId]加载动画
        load(spriteFiles[spriteId], spriteSheets[spriteId]);
    }

    /**
     * Touching edges count as overlap because of the >= and <= comparisons.
     */
    final boolean overlaps(int x, int y, int width, int height) {
        if (posX + anim.width >= x && posX <= x + width && posY + anim.height >= y && posY <= y + height) {
            return true;
        }
        return false;
    }

    /**
     * 设定速度
     * flying为true且spriteId==0时为10，否则为5
     */
    public final int stepSize() {
        // Only sprite 0 takes the larger step, and only while flying. step advances by exactly
        // this amount on each call.
        return GameCanvas.flying && spriteId == 0 ? 10 : 5;
    }

    /**
     * 移动后更新位置坐标
     */
    final void step(int direction) {
        // The flag is set even for an unknown direction, which then changes no coordinate.
        movedThisFrame = true;
        switch (direction) {
            case 0:// 向北移动
                posY -= this.stepSize();
                return;
            case 1:// 向南移动
                posY += this.stepSize();
                return;
            case 2:// 向西移动
                posX -= this.stepSize();
                return;
            case 3:// 向东移动
                posX += this.stepSize();
                return;
            default:
                return;
        }
    }

    /**
     * 设定动作并推进动画帧
     * @param direction 朝向，0,1,2,3分别对应北、南、西、东
     */
    final void setIdle(int direction) {
        // With mirrored set, north and south swap actions, and so do west and east. Flying on
        // sprite 0 uses actions 9 to 12 in place of 0 to 3.
        switch (direction) {
            case 0: {
                if (mirrored)
                    if (GameCanvas.flying && spriteId == 0) {
                        this.action = 10;
                    } else {
                        this.action = 1;
                    }
                else if (GameCanvas.flying && spriteId == 0) {
                    this.action = 9;
                } else {
                    this.action = 0;
                }
                break;
            }
            case 1: {
                if (mirrored)
                    if (GameCanvas.flying && spriteId == 0) {
                        this.action = 9;
                    } else {
                        this.action = 0;
                    }
                else if (GameCanvas.flying && spriteId == 0) {
                    this.action = 10;
                } else {
                    this.action = 1;
                }
                break;
            }
            case 2: {
                if (mirrored)
                    if (GameCanvas.flying && spriteId == 0) {
                        this.action = 12;
                    } else {
                        this.action = 3;
                    }
                else if (GameCanvas.flying && spriteId == 0) {
                    this.action = 11;
                } else {
                    this.action = 2;
                }
                break;
            }
            case 3: {
                if (mirrored)
                    if (GameCanvas.flying && spriteId == 0) {
                        this.action = 11;
                    } else {
                        this.action = 2;
                    }
                else if (GameCanvas.flying && spriteId == 0) {
                    this.action = 12;
                } else {
                    this.action = 3;
                }
                break;
            }
        }
        // If the sequence lookup throws, seqlen stays 0, and the frame is then reset to 0 below.
        int seqlen = 0;
        try {
            seqlen = anim.sequences[action].length;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("sprID=" + this.spriteId);
            System.out.println("currentAction=" + this.action);
            System.out.println("currentFrame=" + this.frame);
            System.out.println("currentDir=" + this.dir);
        }

        // The frame advances only every second call. For example, a 4-frame sequence steps
        // 0,0,1,1,2,2,3,3 and then back to 0.
        if (seqlen > 1) {
            if (this.frameTimer < 1) {
                this.frameTimer++;
            } else {
                this.frameTimer = 0;
                this.frame = (byte) (this.frame < seqlen - 1 ? this.frame + 1 : 0);
            }
        } else {
            this.frame = 0;
        }
    }

    /**
     * 设置朝向 direction；值为其他动作编号时改为从第0帧播放该动作
     * @param direction 朝向，0,1,2,3分别对应北、南、西、东
     */
    final void setDirection(int direction) {
        // Every call writes the value into script symbol 9, including calls that only change the
        // action.
        InputState.setSymbol(InputState.symbols[9], direction);
        // Values 0 to 3 and 9 to 12 only set the facing. Value 8 also sets the facing, and it and
        // every other value start that action from frame 0.
        if ((direction < 4) || (direction >= 9 && direction <= 12)) {
            this.dir = (byte) direction;
            return;
        } else {
            if (direction == 8) {
                this.dir = (byte) direction;
            }
            action = (byte) direction;
            frame = 0;
        }
    }

    /**
     * 设定面向，x,y为目标的x,y坐标
     */
    public final void faceTowards(int x, int y) {
        int middleX = this.posX + (anim.width >> 1);
        int middleY = this.posY + (anim.height >> 1);
        // The comparison is taken from the sprite's center. On a tie, or any stronger vertical
        // offset, the vertical direction wins.
        if (Math.abs(x - middleX) > Math.abs(y - middleY)) {
            if (middleX > x) {
                this.setDirection(2);
            } else {
                this.setDirection(3);
            }
        } else if (y > middleY) {
            this.setDirection(1);
        } else {
            this.setDirection(0);
        }
    }

    /**
     * 按精灵名称查找索引，未找到时返回-1
     * @param label 精灵名称，对应spriteNames
     */
    public static int indexOf(String label) {
        // 精灵名称
        for (int i = 0; i < spriteNames.length; i++) {
            // A null label throws here. Matching is exact and returns the first index found.
            if (label.equals(spriteNames[i])) {
                return i;
            }
        }
        return -1;
    }
}
