/*
 * Runs one turn-based battle on a 240x320 screen, from setup through rewards and back to the map.
 * startBattle or startCustomBattle builds the party and enemy Combatants, loads effect sprites and
 * images, and enters state 25, where paint first renders a snapshot for a screen wipe. After that
 * the static battleState steers both update, which reads keys and walks the turn queue, and paint,
 * which draws the scene and also fires hit numbers and reactions on particular animation frames.
 * release advances every unit's animation, moves attackers to and from their targets, and applies
 * the damage that prepareAction or prepareEnemyAction computed earlier once an animation
 * completes. Clearing all enemies leads through state 16 to the reward screen 60 and the level-up
 * screens 30 to 32, a wiped-out party leads to state 17, and endBattle restores the map.
 */
package com.client;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimatedImage;
import unnamed.GfxUtil;
import unnamed.Billing;

public final class BattleScreen2 {
	/**
	 * Shop rows as [item id, quantity]. initShopItems fills it with 23 rows of quantity 1, and it
	 * is handed to the scene manager for the list, the buy dialog and the purchase.
	 */
	private short[][] actionTable;
	/**
	 * Highlighted row inside the five-row shop window, 0 to 4. The absolute row is cursorPos plus
	 * GameScreen.scrollOffset.
	 */
	private int cursorPos;
	/**
	 * Number of filled party slots, copied from GameCanvas.partySize at battle start. Loops over
	 * players stop here, and it also indexes playerPositions, so it can be at most 3.
	 */
	private int playerCount;
	/**
	 * Enemy slots in this fight. startBattle sets it from the clock and startCustomBattle from its
	 * array length. enemyPositions has three rows, so it can be at most 3.
	 */
	private int enemyCount = 3;
	/**
	 * Party slot that is being commanded or is acting. It indexes players, playerPositions,
	 * playerCommand and GameCanvas.partyAlive.
	 */
	private int activePlayer;
	/**
	 * Enemy slot that is acting, set by the queue as the actionOrder entry minus 3.
	 */
	private int activeEnemy;
	/**
	 * Slot that the current action hits, in enemies or in players depending on the command. The
	 * value -1 means every target on that side, which setHurtPositions and the heal numbers expand
	 * to each active unit.
	 */
	private int targetIndex;
	/**
	 * Skill slot of the chosen skill. It is used to look up costs and effects and to pick
	 * animations, and enemy skills always use 0.
	 */
	private int actionIndex;
	/**
	 * Per-slot amounts computed before an animation and applied to HP when the animation
	 * completes. applyEnemyDamage and applyPlayerDamage subtract each entry, so a negative entry
	 * raises HP. Its length must cover the side it is applied to.
	 */
	private int[] damageValues;
	/**
	 * For the item command, entry 0 holds the item's heal amount and entry 1 its MP restore.
	 * drawEnemyHits shows them as the two item numbers.
	 */
	private int[] enemyHitValues;
	/**
	 * Experience shown on the reward screen. It is summed from the enemies and then rescaled by
	 * the level gap in release.
	 */
	private int expGained;
	private int moneyGained;
	/**
	 * One entry per enemy, holding an item id or -1 when that enemy dropped nothing.
	 */
	private short[] itemDrops;
	private Combatant[] players;
	private Combatant[] enemies;
	/**
	 * All players and enemies together. drawUnitsSorted reorders it by posY, so it is also the
	 * draw order.
	 */
	private Vector units;
	/**
	 * Shared by update and paint: its value picks both the input handling and the overlay that is
	 * drawn. It is static, so its value stays in place between battles.
	 */
	static byte battleState;
	/**
	 * Used inside state 4. The value 0 picks and starts the next queue entry, and 1 starts the
	 * chosen player's action animation.
	 */
	private static byte battleSubState;
	/**
	 * Offscreen copy of the opening scene. paint fills it once in state 25, ScreenWipe draws from
	 * it, and release drops it in any other state.
	 */
	private Image frameBuffer;
	private Graphics frameGraphics;
	/**
	 * True until paint has rendered the snapshot. release sets it back to true once battleState
	 * leaves 25.
	 */
	private boolean firstFrame;
	private ScreenWipe effectRenderer;
	/**
	 * Counts release calls in state 16. At 20 the rewards are computed and state 60 starts.
	 */
	private int victoryTimer;
	private Image numHurtImage;
	private Image numCriHurtImage;
	private Image numAddHpImage;
	private Image battleStateIcon;
	/**
	 * Home position of each enemy slot, with row i for slot i, on the left side of the screen.
	 */
	private static int[][] enemyPositions;
	/**
	 * Home position of each party slot on the right side. Attackers return here after acting.
	 */
	private static int[][] playerPositions;
	private Image backgroundImage;
	int[] turnOrder;
	int[] extraValues;
	private GameCanvas game;
	private int panelX;
	private int panelY;
	/**
	 * Highlighted entry of the command menu, 0 to 6. paint also uses it as the frame of
	 * fightCenterFrame, so each entry has its own panel image.
	 */
	private int phase;
	/**
	 * Command code of the current or chosen action. 0 attacks, 1 sets the unit's speed to 0 so the
	 * queue skips it, 2 may end the battle, 3 uses a skill, 5 uses an item and 6 starts the motor
	 * effect. Enemies use only 0 and 3.
	 */
	private int turnType;
	/**
	 * Command panel with one frame per menu entry.
	 */
	private AnimatedImage fightCenterFrame;
	private AnimatedImage menuFrame;
	/**
	 * Frame of the menuFrame overlay. It advances on each paint in state 1 and wraps at
	 * frameCount.
	 */
	private int menuFrameIndex;
	private AnimatedImage selectPlayerFrame;
	private AnimatedImage selectEnemyFrame;
	private int selectPlayerFrameIndex;
	private int selectEnemyFrameIndex;
	private AnimatedImage anFrame;
	/**
	 * Alternates between 0 and 1 on each paint in state 7, flipping between the two frames of the
	 * current key slot.
	 */
	private int animCounter;
	/**
	 * Number key, 1 to 9, that the player must press in state 7. paint lays the keys out as a 3x3
	 * grid, and 0 places the marker at the panel's top-left corner.
	 */
	private int selectedSlot;
	/**
	 * Correct presses made so far in state 7, 0 to 2.
	 */
	private int slotSubCounter;
	/**
	 * Elapsed time in state 7. paint maps 0 to 45 onto a 60-pixel bar and changes its colour at 15
	 * and at 30.
	 */
	private int selectTimer;
	private boolean showEffectFlag;
	private Image qteTimeImage;
	/**
	 * One animator per enemy slot for the death effect. Both start methods put the same object in
	 * all three slots, so the slots share its action and frame.
	 */
	private SpriteAnimator[] effectSprites;
	/**
	 * Whether the death effect for each enemy slot is still playing. drawEffects clears an entry
	 * when its animation finishes.
	 */
	private boolean[] effectVisible;
	/**
	 * Heal sprite, used for item use on a member and for the spriteId 1 heal skill on every
	 * member.
	 */
	private SpriteAnimator cureEffect;
	/**
	 * Skill sprite of a spriteId 1 player. It is drawn on the single target while
	 * actionEffectActive is set, and on every enemy for that player's skill 1.
	 */
	private SpriteAnimator actionEffect;
	/**
	 * True while actionEffect plays on the single target in state 5. It is cleared when the effect
	 * finishes or the skill animation passes its end frame.
	 */
	private boolean actionEffectActive;
	/**
	 * True while an area sprite plays on every enemy. drawAreaEffects is called only while it is
	 * set.
	 */
	private boolean areaEffectActive;
	/**
	 * Effect used by enemy types 35 to 37, 50 and 51 for their action 7.
	 */
	private SpriteAnimator baodouEffect;
	private SpriteAnimator defenceUpEffect;
	private SpriteAnimator powerUpEffect;
	private SpriteAnimator waterEffect;
	private SpriteAnimator tauntsEffect;
	/**
	 * Area sprite for spriteId 2 skills, restarted with one action per skill animation.
	 */
	private SpriteAnimator action22Effect;
	/**
	 * Slash sprite. Each hit restarts it at frame 0, with an action chosen for that slash.
	 */
	private SpriteAnimator swordEffect;
	/**
	 * Sprite for command 6, started at action 9.
	 */
	private SpriteAnimator motorEffect;
	/**
	 * Set by command 6. While it is true, paint plays motorEffect at enemy slot 0 and skips the
	 * rest of the state 5 layer. When the effect ends, every active enemy is knocked out.
	 */
	private boolean motorActive;
	/**
	 * Floating damage numbers. Each index has a position, a value, a shown flag and a phase from 0
	 * to 10. setHurtPositions builds the arrays, and paint sets them to null once the last index
	 * finishes.
	 */
	private int[] hurtX;
	private int[] hurtY;
	private int[] hurtPhase;
	private boolean[] hurtShown;
	/**
	 * Length of the hurt arrays, which is also the number of hits the current animation reveals.
	 */
	private int hurtCount;
	private int[] hurtValue;
	/**
	 * Per-step movement of damage numbers: 5 px sideways and 7 px up or down on each paint.
	 */
	private int hurtSpeedX;
	private int hurtSpeedY;
	/**
	 * Floating heal numbers for skills. drawPlayerSkill builds them for animation 11, and paint
	 * advances them like the damage numbers but only vertically.
	 */
	private int[] hpX;
	private int[] hpY;
	private int[] hpPhase;
	private boolean[] hpShown;
	private int hpCount;
	private int[] hpValue;
	private int unusedCounter;
	private int hpSpeed;
	/**
	 * Floating numbers for item use, built by drawEnemyHits from enemyHitValues.
	 */
	private int[] dmgX;
	private int[] dmgY;
	private int[] dmgPhase;
	private boolean[] dmgShown;
	private int dmgCount;
	private int[] dmgValue;
	private int dmgSpeed;
	private SpriteAnimator iceDragonEffect;
	/**
	 * Set when the target member evades an enemy's normal attack. Damage becomes 0, the member is
	 * pushed right on the hit frame, and release moves the member home afterwards.
	 */
	private boolean counterFlag;
	/**
	 * Rolled in prepareAction against the target enemy's crit rate. When it is true, the player's
	 * normal attack does 0 damage and the enemy is pushed left by knockbackDistance instead of
	 * showing hits.
	 */
	private boolean critFlag;
	/**
	 * Player crit for the current action. It doubles damage in calcDamage, adds 5 to the gauge,
	 * selects attack animation 7 and switches the digits to the crit image.
	 */
	private boolean playerCritFlag;
	/**
	 * Enemy crit for the current action. It doubles damage in calcDamage and gives the target 5
	 * gauge instead of 1.
	 */
	private boolean enemyCritFlag;
	/**
	 * Pixels an enemy is pushed left when critFlag is set.
	 */
	private int knockbackDistance;
	/**
	 * Pixels a member is pushed right when counterFlag is set.
	 */
	private int counterOffset;
	/**
	 * Enemy type per slot, chosen by loadMapBackground for a random battle.
	 */
	private int[] enemyPicks;
	/**
	 * True for startCustomBattle. Escape is refused with message 57, and endBattle hands back to
	 * InputState 3 instead of 5.
	 */
	private boolean enemyBattleFlag;
	/**
	 * Level, max HP, max MP, attack and defense for each character row before the rewards, indexed
	 * by spriteId 0 to 2. statsAfter holds the same values after the rewards.
	 */
	private int[][] statsBefore;
	private int[][] statsAfter;
	/**
	 * Which character rows, by spriteId, gained a level. State 60 and states 30 to 32 step through
	 * the set rows in order.
	 */
	private boolean[] levelUpFlags;
	/**
	 * When false, drawBackground skips the map picture and shows only the fill colour. Combos turn
	 * it off and the end of a skill turns it back on.
	 */
	private boolean showBackground;
	/**
	 * Offset of actionEffect from its target, chosen from the effect's action on each paint.
	 */
	private int effectOffsetX;
	private int effectOffsetY;
	private int turnCounter;
	/**
	 * Position in actionOrder of the next queue entry. Once it reaches 6 the round is over and
	 * resetActionQueue sets it back to 0.
	 */
	private int speedIndex;
	/**
	 * Filled gauge pips, 0 to 3, one for each full 100 points of stats[25].
	 */
	private int bgTier;
	/**
	 * Speed of each party slot for this round. A value of 0 makes the queue skip that slot.
	 */
	private int[] playerSpeed;
	/**
	 * Command code that each party slot chose this round, read back by the queue.
	 */
	private int[] playerCommand;
	/**
	 * Skill slot that each party slot chose, read back by the queue as actionIndex.
	 */
	private int[] playerSkill;
	/**
	 * Target that each party slot chose. The value -1 means every target on that side.
	 */
	private int[] playerTarget;
	/**
	 * Speed of each enemy slot, from stats[15], and 0 for downed or empty slots.
	 */
	private int[] enemySpeed;
	/**
	 * Turn order for a round: six unit numbers, 0 to 2 for party slots and 3 to 5 for enemy slots,
	 * fastest first.
	 */
	private int[] actionOrder;
	/**
	 * Animation sequences handed to setScript when a spriteId 0 player finishes approaching
	 * with skill 3, 4 or 5.
	 */
	private byte[] comboA;
	/**
	 * Handed to setScript for both skill 4 and skill 5.
	 */
	private byte[] comboB;

	static {
		(enemyPositions = new int[3][])[0] = new int[]{54, 200};
		BattleScreen2.enemyPositions[1] = new int[]{24, 240};
		BattleScreen2.enemyPositions[2] = new int[]{24, 160};
		(playerPositions = new int[3][])[0] = new int[]{183, 190};
		BattleScreen2.playerPositions[1] = new int[]{198, 230};
		BattleScreen2.playerPositions[2] = new int[]{190, 150};
	}

	/**
	 * Only sets defaults and keeps the canvas. The fight itself is built later by startBattle or
	 * startCustomBattle, which must run before update or paint.
	 */
	public BattleScreen2(final GameCanvas game) {
		this.expGained = 0;
		this.moneyGained = 0;
		this.firstFrame = true;
		this.hurtSpeedX = 5;
		this.hurtSpeedY = 7;
		this.unusedCounter = 0;
		this.hpSpeed = 5;
		this.dmgSpeed = 5;
		this.playerCritFlag = false;
		this.enemyCritFlag = false;
		this.knockbackDistance = 30;
		this.counterOffset = 20;
		this.showBackground = true;
		this.effectOffsetX = 0;
		this.effectOffsetY = 0;
		this.turnCounter = 0;
		this.speedIndex = 0;
		this.bgTier = 0;
		this.playerSpeed = new int[3];
		this.playerCommand = new int[3];
		this.playerSkill = new int[3];
		this.playerTarget = new int[3];
		this.enemySpeed = new int[3];
		this.actionOrder = new int[6];
		this.comboA = new byte[] { 8, 3, 9 };
		this.comboB = new byte[] { 9, 3, 10 };
		this.game = game;
	}

	/**
	 * Starts a random encounter. It places the party, picks 1 to 3 enemies and their types from
	 * the current map, loads the sprites and enters the opening wipe.
	 */
	public final void startBattle() {
		this.enemyBattleFlag = false;
		// Stays true for the whole fight, and endBattle sets it back to false.
		this.game.battleEnded = true;
		this.phase = 0;
		this.playerCount = GameCanvas.partySize;
		this.players = GameCanvas.activeParty;
		this.units = new Vector();
		for (int i = 0; i < this.playerCount; ++i) {
			// Each member is moved to the home position of its slot.
			this.players[i].initAt(BattleScreen2.playerPositions[i][0], BattleScreen2.playerPositions[i][1], true);
			this.players[i].applyItemBonus(-1);
			this.units.addElement(this.players[i]);
		}
		// Picks the idle, hurt or downed pose for each member from its HP.
		this.resetPlayerStatus();
		// The clock's parity picks the enemy count. A lone member faces 1 or 2 enemies, and a
		// party of 2 or 3 faces 2 or 3. Any other party size keeps the previous value.
		switch (this.playerCount) {
		case 1: {
			if (System.currentTimeMillis() % 2L == 0L) {
				this.enemyCount = 1;
				break;
			}
			this.enemyCount = 2;
			break;
		}
		case 2:
		case 3: {
			if (System.currentTimeMillis() % 2L == 0L) {
				this.enemyCount = 3;
				break;
			}
			this.enemyCount = 2;
			break;
		}
		default:
			break;
		}
		// Must come after the enemy count is set, because it sizes enemyPicks by enemyCount, and
		// before the loop below that reads enemyPicks.
		this.loadMapBackground();
		this.enemies = new Combatant[this.enemyCount];
		for (int j = 0; j < this.enemyCount; ++j) {
			this.enemies[j] = new Combatant(this.enemyPicks[j], BattleScreen2.enemyPositions[j][0], BattleScreen2.enemyPositions[j][1], false);
			this.units.addElement(this.enemies[j]);
		}
		this.effectSprites = new SpriteAnimator[3];
		this.effectSprites[0] = new SpriteAnimator("siwangtexiao", "siwangtexiao");
		this.effectSprites[1] = this.effectSprites[0];
		this.effectSprites[2] = this.effectSprites[0];
		this.effectVisible = new boolean[3];
		// All death effects start hidden. applyEnemyDamage shows one when an enemy's HP reaches 0.
		this.effectVisible[1] = (this.effectVisible[0] = (this.effectVisible[2] = false));
		this.cureEffect = new SpriteAnimator("cure", "huixue,combom");
		this.actionEffect = new SpriteAnimator("aciton_1_1", "action11,action12");
		this.baodouEffect = new SpriteAnimator("baodou", "baodou,motor");
		this.defenceUpEffect = new SpriteAnimator("defence_up", "ice");
		this.powerUpEffect = new SpriteAnimator("power_up", "fireDragon");
		this.waterEffect = new SpriteAnimator("water", "water");
		this.tauntsEffect = new SpriteAnimator("taunts", "motor");
		this.action22Effect = new SpriteAnimator("action_2_2", "action_2_2");
		this.swordEffect = new SpriteAnimator("swordEffect", "attact");
		this.motorEffect = new SpriteAnimator("motor", "motor,baozha");
		this.iceDragonEffect = new SpriteAnimator("IceDragon", "IceDragon,ice");
		this.loadImages();
		// The shop rows must exist before the command menu can open state 20.
		this.initShopItems();
		// The first active member gets the command menu first.
		this.activePlayer = this.findFirstAlivePlayer();
		// Offscreen buffer the size of the 240x320 screen. State 25 paints the opening scene into
		// it once, and ScreenWipe then draws from it.
		this.frameBuffer = Image.createImage(240, 320);
		this.frameGraphics = this.frameBuffer.getGraphics();
		this.effectRenderer = new ScreenWipe(this.frameBuffer);
		// State 25 makes paint build and then wipe the snapshot. GameCanvas.state stays 15 while
		// the battle runs, and endBattle sets it to 18.
		BattleScreen2.battleState = 25;
		GameCanvas.state = 15;
		// The map tile arrays are dropped here, and endBattle reloads the map.
		this.game.map.tileImages = null;
		this.game.map.tileData = null;
		// Keeps the field music id so endBattle can play it again, then switches to track 3.
		GameCanvas.returnMode = GameCanvas.musicId;
		GameCanvas.playMusic((byte)3);
		// endBattle copies timeStep back into targetTimeStep.
		GameCanvas.timeStep = GameCanvas.targetTimeStep;
	}

	/**
	 * Starts a scripted battle against the enemy type ids in the array, one enemy per entry and at
	 * most three. The fixed enemies, the background table and enemyBattleFlag differ from
	 * startBattle, and the rest of the setup is the same.
	 */
	public final void startCustomBattle(final short[] array) {
		this.enemyBattleFlag = true;
		this.game.battleEnded = true;
		this.phase = 0;
		this.playerCount = GameCanvas.partySize;
		this.players = GameCanvas.activeParty;
		this.units = new Vector();
		for (int i = 0; i < this.playerCount; ++i) {
			this.players[i].initAt(BattleScreen2.playerPositions[i][0], BattleScreen2.playerPositions[i][1], true);
			this.players[i].applyItemBonus(-1);
			this.units.addElement(this.players[i]);
		}
		this.resetPlayerStatus();
		// The background is picked by the pending map. On a map in none of the lists,
		// backgroundImage keeps its current value, which is null after endBattle, so only the fill
		// colour shows.
		if ("/nvwayiji.m".equals(this.game.pendingMapPath) || "/youzhouchengbei.m".equals(this.game.pendingMapPath) || "/chengzhuwu.m".equals(this.game.pendingMapPath) || "/getianyiji.m".equals(this.game.pendingMapPath) || "/djiuguan.m".equals(this.game.pendingMapPath) || "/guaiyiju.m".equals(this.game.pendingMapPath) || "/huanggong.m".equals(this.game.pendingMapPath) || "/dating.m".equals(this.game.pendingMapPath) || "/ychengzhuwu.m".equals(this.game.pendingMapPath) || "/dongtingdong.m".equals(this.game.pendingMapPath) || "/jinzhouxi.m".equals(this.game.pendingMapPath) || "/tiankongxi.m".equals(this.game.pendingMapPath) || "/haoyingyiji.m".equals(this.game.pendingMapPath) || "/huangchengbei.m".equals(this.game.pendingMapPath)) {
			this.backgroundImage = GameCanvas.loadImage("fightbg", 0);
		}
		else if ("/zhongyangyiji.m".equals(this.game.pendingMapPath) || "/jiuguan.m".equals(this.game.pendingMapPath) || "/chengzhuwu.m".equals(this.game.pendingMapPath) || "/getianyiji.m".equals(this.game.pendingMapPath) || "/changbaishanxi.m".equals(this.game.pendingMapPath)) {
			this.backgroundImage = GameCanvas.loadImage("fightbgsnow", 0);
		}
		else if ("/erceng.m".equals(this.game.pendingMapPath) || "/fengyin.m".equals(this.game.pendingMapPath)) {
			this.backgroundImage = GameCanvas.loadImage("fightbgcave", 0);
		}
		this.enemies = new Combatant[array.length];
		// The count comes from the array, so no clock roll is made here.
		this.enemyCount = array.length;
		for (int j = 0; j < this.enemyCount; ++j) {
			this.enemies[j] = new Combatant(array[j], BattleScreen2.enemyPositions[j][0], BattleScreen2.enemyPositions[j][1], false);
			this.units.addElement(this.enemies[j]);
		}
		this.effectSprites = new SpriteAnimator[3];
		this.effectSprites[0] = new SpriteAnimator("siwangtexiao", "siwangtexiao");
		this.effectSprites[1] = this.effectSprites[0];
		this.effectSprites[2] = this.effectSprites[0];
		this.effectVisible = new boolean[3];
		this.effectVisible[1] = (this.effectVisible[0] = (this.effectVisible[2] = false));
		this.cureEffect = new SpriteAnimator("cure", "huixue,combom");
		this.actionEffect = new SpriteAnimator("aciton_1_1", "action11,action12");
		this.baodouEffect = new SpriteAnimator("baodou", "baodou,motor");
		this.defenceUpEffect = new SpriteAnimator("defence_up", "ice");
		this.powerUpEffect = new SpriteAnimator("power_up", "fireDragon");
		this.waterEffect = new SpriteAnimator("water", "water");
		this.tauntsEffect = new SpriteAnimator("taunts", "motor");
		this.action22Effect = new SpriteAnimator("action_2_2", "action_2_2");
		this.swordEffect = new SpriteAnimator("swordEffect", "attact");
		this.motorEffect = new SpriteAnimator("motor", "motor,baozha");
		this.iceDragonEffect = new SpriteAnimator("IceDragon", "IceDragon,ice");
		this.loadImages();
		this.initShopItems();
		this.activePlayer = this.findFirstAlivePlayer();
		this.frameBuffer = Image.createImage(240, 320);
		this.frameGraphics = this.frameBuffer.getGraphics();
		this.effectRenderer = new ScreenWipe(this.frameBuffer);
		BattleScreen2.battleState = 25;
		GameCanvas.state = 15;
		this.game.map.tileImages = null;
		this.game.map.tileData = null;
		GameCanvas.returnMode = GameCanvas.musicId;
		GameCanvas.playMusic((byte)3);
	}

	/**
	 * The animations are reloaded on every call, while the images below load only when their field
	 * is null. endBattle nulls the three digit images, so those reload for the next battle, while
	 * qteTimeImage and battleStateIcon stay loaded.
	 */
	private void loadImages() {
		this.fightCenterFrame = GameCanvas.loadAnimation("ui_fig", new String[] { "ui_fig", "fightcenterframe" }, false);
		this.menuFrame = GameCanvas.loadAnimation("ui_m", new String[] { "ui_m" }, false);
		this.selectPlayerFrame = GameCanvas.loadAnimation("selectplayer", new String[] { "selectplayer" }, false);
		this.selectEnemyFrame = GameCanvas.loadAnimation("selectenemy", new String[] { "selectenemy" }, false);
		this.anFrame = GameCanvas.loadAnimation("an", new String[] { "an" }, false);
		if (this.numHurtImage == null) {
			this.numHurtImage = GameCanvas.loadImage("num_hurt", 0);
		}
		if (this.numCriHurtImage == null) {
			this.numCriHurtImage = GameCanvas.loadImage("num_cri_hurt", 0);
		}
		if (this.numAddHpImage == null) {
			this.numAddHpImage = GameCanvas.loadImage("num_add_hp", 0);
		}
		if (this.qteTimeImage == null) {
			this.qteTimeImage = GameCanvas.loadImage("ui_qte_time", 0);
		}
		if (this.battleStateIcon == null) {
			this.battleStateIcon = GameCanvas.loadImage("battle_state_icon", 0);
		}
	}

	/**
	 * Fills the screen, draws the map picture below the 48-pixel top bar, and then draws the boxes
	 * for the top bar (y 0 to 48) and the bottom panel (y 248 to 320).
	 */
	private void drawBackground(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(13613947);
		graphics.fillRect(0, 0, 240, 320);
		if (this.showBackground && this.backgroundImage != null) {
			graphics.drawImage(this.backgroundImage, 0, 48, 0);
		}
		GfxUtil.drawShadowedBox(graphics, GameCanvas.battleUiImage, 0, 0, 240, 48, false);
		GfxUtil.drawShadowedBox(graphics, GameCanvas.battleUiImage, 0, 248, 240, 72, false);
	}

	// sorts units by their y position so lower units are drawn on top
	private void drawUnitsSorted(final Graphics graphics) {
		// Selection sort in place: position i takes the smallest posY found after it, and the
		// Vector keeps this order for the next frame. posY values 200, 150 and 240 become 150, 200
		// and 240, so the unit highest on screen is drawn first and lower ones cover it.
		for (int i = 0; i < this.units.size() - 1; ++i) {
			Combatant current = (Combatant)this.units.elementAt(i);
			for (int j = i + 1; j < this.units.size(); ++j) {
				final Combatant other;
				if ((other = (Combatant)this.units.elementAt(j)).posY < current.posY) {
					final Combatant displaced = (Combatant)this.units.elementAt(i);
					this.units.setElementAt(other, i);
					this.units.setElementAt(displaced, j);
					current = other;
				}
			}
		}
		for (int k = 0; k < this.units.size(); ++k) {
			((Combatant)this.units.elementAt(k)).draw(graphics);
		}
	}

	/**
	 * Draws one frame. In state 25 it only builds or wipes the snapshot. Every other state draws
	 * the scene, advances the floating numbers and the motor effect, and then adds the layer for
	 * the current state. Several states also change game state from here on particular animation
	 * frames.
	 */
	public final void paint(final Graphics graphics) {
		// The first call renders into frameBuffer and returns with nothing drawn on screen. Later
		// calls let ScreenWipe draw from the snapshot until battleState changes.
		if (BattleScreen2.battleState == 25) {
			if (this.firstFrame) {
				this.drawBackground(this.frameGraphics);
				this.drawUnitsSorted(this.frameGraphics);
				this.firstFrame = false;
				return;
			}
			this.effectRenderer.draw(graphics, 0, 0, 1);
			return;
		}
		this.drawBackground(graphics);
		this.drawUnitsSorted(graphics);
		// Damage numbers, each shown index moving one step per paint. Phases 0 to 2 go up-right, 3
		// to 5 down-right, 6 and 7 up-right, 8 and 9 down-right, and phase 10 hides the number.
		// With speeds 5 and 7 a number drifts 50 px right and ends at its starting height, since
		// the rises (21 + 14) equal the falls.
		if (this.hurtShown != null) {
			for (int i = 0; i < this.hurtCount; ++i) {
				if (this.hurtShown[i]) {
					// Either crit flag switches the whole batch to the crit digit image. Each
					// digit strip is cut into ten equal cells, hence the width divided by 10.
					if (!this.playerCritFlag && !this.enemyCritFlag) {
						GfxUtil.drawImageDigits(graphics, this.numHurtImage, Integer.toString(this.hurtValue[i]), this.hurtX[i], this.hurtY[i], this.numHurtImage.getWidth() / 10, 0);
					}
					else {
						GfxUtil.drawImageDigits(graphics, this.numCriHurtImage, Integer.toString(this.hurtValue[i]), this.hurtX[i], this.hurtY[i], this.numCriHurtImage.getWidth() / 10, 0);
					}
					switch (this.hurtPhase[i]) {
					case 0:
					case 1:
					case 2: {
						++this.hurtPhase[i];
						this.hurtX[i] += this.hurtSpeedX;
						this.hurtY[i] -= this.hurtSpeedY;
						break;
					}
					case 3:
					case 4:
					case 5: {
						++this.hurtPhase[i];
						this.hurtX[i] += this.hurtSpeedX;
						this.hurtY[i] += this.hurtSpeedY;
						break;
					}
					case 6:
					case 7: {
						++this.hurtPhase[i];
						this.hurtX[i] += this.hurtSpeedX;
						this.hurtY[i] -= this.hurtSpeedY;
						break;
					}
					case 8:
					case 9: {
						++this.hurtPhase[i];
						this.hurtX[i] += this.hurtSpeedX;
						this.hurtY[i] += this.hurtSpeedY;
						break;
					}
					// Everything is freed only when the finishing index is hurtCount - 1, so the
					// last index has to finish last. The hit tables reveal indices in increasing
					// order, which keeps that true. Clearing also resets both crit flags for the
					// next action.
					case 10: {
						this.hurtPhase[i] = 0;
						this.hurtShown[i] = false;
						if (i == this.hurtCount - 1) {
							this.hurtPhase = null;
							this.hurtShown = null;
							this.hurtX = null;
							this.hurtY = null;
							this.hurtValue = null;
							this.hurtCount = 0;
							this.playerCritFlag = false;
							this.enemyCritFlag = false;
						}
						break;
					}
					default:
						break;
					}
				}
			}
		}
		// Heal numbers rise 5 px for phases 0 to 7 and sink 5 px for phases 8 and 9, ending 30 px
		// above where they started.
		if (this.hpShown != null) {
			for (int j = 0; j < this.hpCount; ++j) {
				if (this.hpShown[j]) {
					GfxUtil.drawImageDigits(graphics, this.numAddHpImage, Integer.toString(this.hpValue[j]), this.hpX[j], this.hpY[j], this.numAddHpImage.getWidth() / 10, 0);
					switch (this.hpPhase[j]) {
					case 0:
					case 1:
					case 2: {
						++this.hpPhase[j];
						this.hpY[j] -= this.hpSpeed;
						break;
					}
					case 3:
					case 4:
					case 5: {
						++this.hpPhase[j];
						this.hpY[j] -= this.hpSpeed;
						break;
					}
					case 6:
					case 7: {
						++this.hpPhase[j];
						this.hpY[j] -= this.hpSpeed;
						break;
					}
					case 8:
					case 9: {
						++this.hpPhase[j];
						this.hpY[j] += this.hpSpeed;
						break;
					}
					case 10: {
						this.hpPhase[j] = 0;
						this.hpShown[j] = false;
						if (j == this.hpCount - 1) {
							this.hpPhase = null;
							this.hpShown = null;
							this.hpX = null;
							this.hpY = null;
							this.hpValue = null;
							this.hpCount = 0;
						}
						break;
					}
					default:
						break;
					}
				}
			}
		}
		// Item numbers rise 5 px on every phase, 50 px in all.
		if (this.dmgShown != null) {
			for (int k = 0; k < this.dmgCount; ++k) {
				if (this.dmgShown[k]) {
					// A zero amount leaves the loop, so that entry and any entry after it are
					// neither drawn nor advanced on this frame.
					if (this.dmgValue[k] == 0) {
						break;
					}
					GfxUtil.drawImageDigits(graphics, this.numAddHpImage, Integer.toString(this.dmgValue[k]), this.dmgX[k], this.dmgY[k], this.numAddHpImage.getWidth() / 10, 0);
					switch (this.dmgPhase[k]) {
					case 0:
					case 1:
					case 2: {
						++this.dmgPhase[k];
						this.dmgY[k] -= this.dmgSpeed;
						break;
					}
					case 3:
					case 4:
					case 5: {
						++this.dmgPhase[k];
						this.dmgY[k] -= this.dmgSpeed;
						break;
					}
					case 6:
					case 7: {
						++this.dmgPhase[k];
						this.dmgY[k] -= this.dmgSpeed;
						break;
					}
					case 8:
					case 9: {
						++this.dmgPhase[k];
						this.dmgY[k] -= this.dmgSpeed;
						break;
					}
					case 10: {
						this.dmgPhase[k] = 0;
						this.dmgShown[k] = false;
						if (k == this.dmgCount - 1) {
							this.dmgPhase = null;
							this.dmgShown = null;
							this.dmgX = null;
							this.dmgY = null;
							this.dmgValue = null;
							this.dmgCount = 0;
						}
						break;
					}
					default:
						break;
					}
				}
			}
		}
		// The motor effect is anchored at enemy slot 0's home. When drawAndAdvance reports the
		// end, each active enemy is knocked out without any HP change and gets its death effect,
		// and startPlayerBattleAnim runs once for each enemy knocked out.
		if (this.motorActive) {
			if (!this.motorEffect.drawAndAdvance(graphics, BattleScreen2.enemyPositions[0][0], BattleScreen2.enemyPositions[0][1])) {
				this.motorActive = false;
				for (int l = 0; l < this.enemyCount; ++l) {
					if (this.enemies[l].active) {
						this.enemies[l].active = false;
						this.enemies[l].hasSprite = false;
						this.effectVisible[l] = true;
						this.startPlayerBattleAnim(this.activePlayer);
					}
				}
			}
		}
		switch (BattleScreen2.battleState) {
		// Command hub: marker over the active member, their status bar and any death effects still
		// playing.
		case 0: {
			this.drawTargetHighlight(graphics, this.activePlayer);
			this.drawStatusBar(graphics, this.activePlayer);
			this.drawEffects(graphics);
			break;
		}
		case 1: {
			this.drawStatusBar(graphics, this.activePlayer);
			// The command panel is centred on the screen, and its frame number is the highlighted
			// menu entry.
			this.panelX = 120;
			this.panelY = 160;
			this.fightCenterFrame.drawFrame(graphics, this.phase, this.panelX, this.panelY);
			// The menuFrame overlay is drawn only for entry 6, though its frame keeps advancing
			// while other entries are highlighted.
			if (this.phase == 6) {
				this.menuFrame.drawFrame(graphics, this.menuFrameIndex, this.panelX, this.panelY);
			}
			++this.menuFrameIndex;
			if (this.menuFrameIndex >= this.menuFrame.frameCount) {
				this.menuFrameIndex = 0;
			}
			break;
		}
		// The target marker floats 56 px above the enemy's home position. Name, HP and status
		// icons fill the top bar, with the name centred vertically in its 48 pixels.
		case 2: {
			this.selectEnemyFrame.drawFrame(graphics, this.selectEnemyFrameIndex, BattleScreen2.enemyPositions[this.targetIndex][0], BattleScreen2.enemyPositions[this.targetIndex][1] - 40 - 16);
			if (this.selectEnemyFrameIndex < this.selectEnemyFrame.frameCount - 1) {
				++this.selectEnemyFrameIndex;
			}
			else {
				this.selectEnemyFrameIndex = 0;
			}
			GfxUtil.drawColoredString(graphics, this.enemies[this.targetIndex].name, 20, (48 - GameCanvas.lineHeight) / 2, 0);
			int x = 20 + GameCanvas.font.stringWidth(this.enemies[this.targetIndex].name) + 20;
			GameCanvas.drawHpStat(graphics, this.enemies[this.targetIndex], x, 20);
			x += 80;
			this.drawStatusIcons(graphics, this.enemies[this.targetIndex], x, 10);
			break;
		}
		// Ally target selection: marker over the chosen member, with name, HP and MP in the top
		// bar.
		case 3: {
			this.drawStatusBar(graphics, this.activePlayer);
			this.drawTargetHighlight(graphics, this.targetIndex);
			GfxUtil.drawColoredString(graphics, this.players[this.targetIndex].name, 20, 20, 0);
			final int x = 20 + (GameCanvas.font.stringWidth(this.players[this.targetIndex].name) + 20);
			GameCanvas.drawHpStat(graphics, this.players[this.targetIndex], x, 10);
			GameCanvas.drawMpStat(graphics, this.players[this.targetIndex], x, 25);
			break;
		}
		// No sub-state has its own layer in state 4, so the scene above is all it shows.
		case 4: {
			switch (BattleScreen2.battleSubState) {
			default:
				break;
			}
			break;
		}
		// Action playback. The layer inside this block is skipped while the motor effect runs, but
		// the hit timing after the block runs on every frame.
		case 5: {
			if (!this.motorActive) {
				this.drawMultiTargetEffects(graphics);
				if (this.actionEffectActive) {
					// Offsets for each effect action. For action 3 the sprite draws 10 px left of
					// and 30 px above the target's position.
					switch (this.actionEffect.action) {
					case 0: {
						this.effectOffsetX = 0;
						this.effectOffsetY = -10;
						break;
					}
					case 1: {
						this.effectOffsetX = 25;
						this.effectOffsetY = 0;
						break;
					}
					case 2: {
						this.effectOffsetX = 10;
						this.effectOffsetY = 0;
						break;
					}
					case 3: {
						this.effectOffsetX = -10;
						this.effectOffsetY = -30;
						break;
					}
					default:
						break;
					}
					if (!this.actionEffect.drawAndAdvance(graphics, this.enemies[this.targetIndex].posX + this.effectOffsetX, this.enemies[this.targetIndex].posY + this.effectOffsetY)) {
						this.actionEffectActive = false;
					}
				}
				if (this.areaEffectActive) {
					this.drawAreaEffects(graphics);
				}
				// darkens the screen during the special move frames
				switch (this.players[this.activePlayer].spriteId) {
				case 0: {
					// Reads the frame from the slot whose number equals the active player's
					// spriteId, so this assumes each party member sits in the slot matching its
					// type.
					if (this.players[this.activePlayer].action == 7 && (this.players[0].frame == 3 || this.players[0].frame == 4 || this.players[0].frame == 5)) {
						graphics.setColor(0);
						graphics.fillRect(0, 0, 240, 320);
						this.drawUnitsSorted(graphics);
					}
					break;
				}
				case 1: {
					if (this.players[this.activePlayer].action == 7 && (this.players[1].frame == 2 || this.players[1].frame == 3 || this.players[1].frame == 4)) {
						graphics.setColor(0);
						graphics.fillRect(0, 0, 240, 320);
						this.drawUnitsSorted(graphics);
					}
					break;
				}
				case 2: {
					if (this.players[this.activePlayer].action == 7 && (this.players[2].frame == 3 || this.players[2].frame == 4 || this.players[2].frame == 5)) {
						graphics.setColor(0);
						graphics.fillRect(0, 0, 240, 320);
						this.drawUnitsSorted(graphics);
					}
					break;
				}
				default:
					break;
				}
				this.drawEffects(graphics);
				this.drawEnemyHits(graphics);
			}
			// For spriteId 0, hits are tied to player animation frames. The first hit frame sets
			// hurtCount and builds the number arrays, and each later listed frame reveals the next
			// index. hurtCount must therefore equal the number of hit frames, for example 9 for
			// action 8, with indices 0 to 8. Each number shows damage divided by hurtCount, so 103
			// damage over 4 hits shows 25 four times.
			switch (this.players[this.activePlayer].spriteId) {
			case 0: {
				switch (this.players[this.activePlayer].action) {
				case 6:
				case 7: {
					// With critFlag set, this frame pushes the enemy left by knockbackDistance
					// instead of hitting it, and no numbers are built. release moves the enemy
					// home when the attack animation finishes.
					if (this.players[this.activePlayer].frame == 2) {
						if (this.critFlag) {
							this.enemies[this.targetIndex].shift(-this.knockbackDistance, 0);
						}
						else {
							// Without critFlag, the first slash also builds four hurt entries,
							// each showing a quarter of the damage.
							this.swordEffect.action = 3;
							this.swordEffect.frame = 0;
							this.swordEffect.drawAndAdvance(graphics, this.enemies[this.targetIndex].posX, this.enemies[this.targetIndex].posY - 10);
							this.hurtCount = 4;
							this.setHurtPositions(false);
							this.markEffectShown(0);
							this.enemies[this.targetIndex].setAnimation((byte)1);
							this.enemies[this.targetIndex].animMode = 1;
						}
					}
					if (this.players[this.activePlayer].frame == 5 && !this.critFlag) {
						this.swordEffect.action = 1;
						this.swordEffect.frame = 0;
						this.swordEffect.drawAndAdvance(graphics, this.enemies[this.targetIndex].posX, this.enemies[this.targetIndex].posY - 20);
						this.markEffectShown(1);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 9 && !this.critFlag) {
						this.swordEffect.action = 1;
						this.swordEffect.frame = 0;
						this.swordEffect.drawAndAdvance(graphics, this.enemies[this.targetIndex].posX, this.enemies[this.targetIndex].posY - 20);
						this.markEffectShown(2);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 12 && !this.critFlag) {
						this.swordEffect.action = 1;
						this.swordEffect.frame = 0;
						this.swordEffect.drawAndAdvance(graphics, this.enemies[this.targetIndex].posX, this.enemies[this.targetIndex].posY - 20);
						this.markEffectShown(3);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					break;
				}
				case 8: {
					if (this.players[this.activePlayer].frame == 4) {
						this.hurtCount = 9;
						this.setHurtPositions(false);
						this.markEffectShown(0);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 8) {
						this.markEffectShown(1);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 13) {
						this.markEffectShown(2);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 19) {
						this.markEffectShown(3);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 20) {
						this.markEffectShown(4);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 22) {
						this.markEffectShown(5);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 25) {
						this.markEffectShown(6);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 26) {
						this.markEffectShown(7);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 27) {
						this.markEffectShown(8);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					break;
				}
				// Six hits at frames 2, 4, 6, 8, 10 and 11, each showing a sixth of the damage. 50
				// damage shows 8 six times.
				case 9: {
					if (this.players[this.activePlayer].frame == 2) {
						this.hurtCount = 6;
						this.setHurtPositions(false);
						this.markEffectShown(0);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 4) {
						this.markEffectShown(1);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 6) {
						this.markEffectShown(2);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 8) {
						this.markEffectShown(3);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 10) {
						this.markEffectShown(4);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 11) {
						this.markEffectShown(5);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					break;
				}
				// Six hits at frames 10, 12, 14, 16, 18 and 21.
				case 10: {
					if (this.players[this.activePlayer].frame == 10) {
						this.hurtCount = 6;
						this.setHurtPositions(false);
						this.markEffectShown(0);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 12) {
						this.markEffectShown(1);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 14) {
						this.markEffectShown(2);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 16) {
						this.markEffectShown(3);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 18) {
						this.markEffectShown(4);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					if (this.players[this.activePlayer].frame == 21) {
						this.markEffectShown(5);
						this.enemies[this.targetIndex].setAnimation((byte)1);
						this.enemies[this.targetIndex].animMode = 1;
					}
					break;
				}
				default:
					break;
				}
				break;
			}
			// spriteId 1 and spriteId 2 keep their hit tables in drawPlayerSkill and
			// drawEnemySkill.
			case 1: {
				this.drawPlayerSkill(graphics);
				break;
			}
			case 2: {
				this.drawEnemySkill(graphics);
				break;
			}
			default:
				break;
			}
			break;
		}
		// Number-key prompt. For slot 5 the column is (5 - 1) % 3 = 1 and the row is (5 - 1) / 3 =
		// 1, giving x = 32 + 29 + 58 - width / 2 and y = 56 + 58 * 2 = 172.
		case 7: {
			int x = 32;
			int y = 56;
			if (this.selectedSlot > 0) {
				x = 32 + (29 + 58 * ((this.selectedSlot - 1) % 3) - this.anFrame.width / 2);
				y = 56 + 58 * (1 + (this.selectedSlot - 1) / 3);
			}
			final int timeX = (240 - this.qteTimeImage.getWidth()) / 2;
			final int timeY = (320 - this.qteTimeImage.getHeight()) / 2;
			GfxUtil.drawImageWithAnchor(graphics, this.qteTimeImage, timeX, timeY, 0);
			int barColor;
			if (this.selectTimer < 15) {
				barColor = 65280;
			}
			else if (this.selectTimer < 30) {
				barColor = 16776960;
			}
			else {
				barColor = 16711680;
			}
			// The bar width is 60 - 60 * t / 45: 60 px at t 0, 20 px at t 30 and 0 at t 45. The
			// colour is green below 15, yellow below 30 and red after that.
			GfxUtil.fillClippedRect(graphics, barColor, timeX + 8, timeY + 3, 60 - 60 * this.selectTimer / 45, 4);
			// Each key slot owns two frames in the sheet, so slot 5 alternates between frames 10
			// and 11.
			final int frameBase = this.selectedSlot << 1;
			this.anFrame.drawFrame(graphics, frameBase + this.animCounter, x, y);
			if (this.animCounter < 1) {
				++this.animCounter;
				break;
			}
			this.animCounter = 0;
			break;
		}
		// For enemy actions the showSkillEffect argument is the enemy animation frame on which the
		// single hit lands. It differs by enemy spriteId group.
		case 12: {
			switch (this.enemies[this.activeEnemy].spriteId) {
			case 3:
			case 4:
			case 5:
			case 6: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 2);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 7:
			case 8:
			case 9: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 3);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 3);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 17:
			case 18:
			case 19:
			case 20:
			case 21: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 2);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 22:
			case 23:
			case 24:
			case 25: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 3);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 26:
			case 27:
			case 28: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 3);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 29:
			case 30:
			case 31:
			case 32: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 1);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 33:
			case 34: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 3);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 35:
			case 36:
			case 37: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 3);
					break;
				}
				case 7: {
					// Frame 10 restarts the effect and frames 11 to 19 keep drawing it. A single
					// full-damage number appears when the effect itself reaches its frame 17.
					if (this.enemies[this.activeEnemy].frame == 10) {
						this.baodouEffect.action = 1;
						this.baodouEffect.frame = 0;
						this.baodouEffect.drawAndAdvance(graphics, this.players[this.targetIndex].posX, this.players[this.targetIndex].posY - 10);
						break;
					}
					if (this.enemies[this.activeEnemy].frame > 10 && this.enemies[this.activeEnemy].frame < 20) {
						this.baodouEffect.drawAndAdvance(graphics, this.players[this.targetIndex].posX, this.players[this.targetIndex].posY - 10);
						if (this.baodouEffect.frame == 17) {
							this.hurtCount = 1;
							this.setHurtPositions(true);
							this.markEffectShown(0);
							this.players[this.targetIndex].setAnimation((byte)1);
							this.players[this.targetIndex].animMode = 1;
						}
					}
					break;
				}
				default:
					break;
				}
				break;
			}
			case 38:
			case 39:
			case 40: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 3);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 42:
			case 55: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 2);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 43:
			case 45:
			case 46:
			case 47:
			case 48:
			case 52:
			case 53: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 2);
					break;
				}
				case 7: {
					// Four-hit combo on enemy frames 6, 8, 10 and 12, each number showing a
					// quarter of the damage. Frame 8 reveals its number without a hit reaction.
					if (this.enemies[this.activeEnemy].frame == 6) {
						this.swordEffect.action = 3;
						this.swordEffect.frame = 0;
						this.swordEffect.drawAndAdvance(graphics, this.players[this.targetIndex].posX - 5, this.players[this.targetIndex].posY - 15);
						this.hurtCount = 4;
						this.setHurtPositions(true);
						this.markEffectShown(0);
						this.players[this.targetIndex].setAnimation((byte)1);
						this.players[this.targetIndex].animMode = 1;
						break;
					}
					if (this.enemies[this.activeEnemy].frame == 8) {
						this.swordEffect.action = 1;
						this.swordEffect.frame = 0;
						this.markEffectShown(1);
						this.swordEffect.drawAndAdvance(graphics, this.players[this.targetIndex].posX - 5, this.players[this.targetIndex].posY - 15);
						break;
					}
					if (this.enemies[this.activeEnemy].frame == 10) {
						this.swordEffect.action = 2;
						this.swordEffect.frame = 0;
						this.swordEffect.drawAndAdvance(graphics, this.players[this.targetIndex].posX - 5, this.players[this.targetIndex].posY - 15);
						this.markEffectShown(2);
						this.players[this.targetIndex].setAnimation((byte)1);
						this.players[this.targetIndex].animMode = 1;
						break;
					}
					if (this.enemies[this.activeEnemy].frame == 12) {
						this.swordEffect.action = 4;
						this.swordEffect.frame = 0;
						this.swordEffect.drawAndAdvance(graphics, this.players[this.targetIndex].posX - 5, this.players[this.targetIndex].posY - 15);
						this.markEffectShown(3);
						this.players[this.targetIndex].setAnimation((byte)1);
						this.players[this.targetIndex].animMode = 1;
					}
					break;
				}
				default:
					break;
				}
				break;
			}
			case 44: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 2);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 49: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 2);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 50:
			case 51: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 2);
					break;
				}
				case 7: {
					// The effect restarts on enemy frame 2 and plays through frame 10. The single
					// hit lands on the effect's own frame 7.
					if (this.enemies[this.activeEnemy].frame == 2) {
						this.baodouEffect.action = 1;
						this.baodouEffect.frame = 0;
						this.baodouEffect.drawAndAdvance(graphics, this.players[this.targetIndex].posX, this.players[this.targetIndex].posY - 10);
						break;
					}
					if (this.enemies[this.activeEnemy].frame > 2 && this.enemies[this.activeEnemy].frame < 11) {
						this.baodouEffect.drawAndAdvance(graphics, this.players[this.targetIndex].posX, this.players[this.targetIndex].posY - 10);
						if (this.baodouEffect.frame == 7) {
							this.hurtCount = 1;
							this.setHurtPositions(true);
							this.markEffectShown(0);
							this.players[this.targetIndex].setAnimation((byte)1);
							this.players[this.targetIndex].animMode = 1;
						}
					}
					break;
				}
				default:
					break;
				}
				break;
			}
			case 54: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 4);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 57: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 4);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 58:
			case 59: {
				switch (this.enemies[this.activeEnemy].action) {
				case 7: {
					System.currentTimeMillis();
					// Same four-hit pattern as types 43 to 53, but on frames 3, 5, 7 and 9.
					if (this.enemies[this.activeEnemy].frame == 3) {
						this.swordEffect.action = 3;
						this.swordEffect.frame = 0;
						this.swordEffect.drawAndAdvance(graphics, this.players[this.targetIndex].posX - 5, this.players[this.targetIndex].posY - 15);
						this.hurtCount = 4;
						this.setHurtPositions(true);
						this.markEffectShown(0);
						this.players[this.targetIndex].setAnimation((byte)1);
						this.players[this.targetIndex].animMode = 1;
						break;
					}
					if (this.enemies[this.activeEnemy].frame == 5) {
						this.swordEffect.action = 1;
						this.swordEffect.frame = 0;
						this.markEffectShown(1);
						this.swordEffect.drawAndAdvance(graphics, this.players[this.targetIndex].posX - 5, this.players[this.targetIndex].posY - 15);
						break;
					}
					if (this.enemies[this.activeEnemy].frame == 7) {
						this.swordEffect.action = 2;
						this.swordEffect.frame = 0;
						this.swordEffect.drawAndAdvance(graphics, this.players[this.targetIndex].posX - 5, this.players[this.targetIndex].posY - 15);
						this.markEffectShown(2);
						this.players[this.targetIndex].setAnimation((byte)1);
						this.players[this.targetIndex].animMode = 1;
						break;
					}
					if (this.enemies[this.activeEnemy].frame == 9) {
						this.swordEffect.action = 4;
						this.swordEffect.frame = 0;
						this.swordEffect.drawAndAdvance(graphics, this.players[this.targetIndex].posX - 5, this.players[this.targetIndex].posY - 15);
						this.markEffectShown(3);
						this.players[this.targetIndex].setAnimation((byte)1);
						this.players[this.targetIndex].animMode = 1;
					}
					break;
				}
				default:
					break;
				}
				break;
			}
			case 60: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 2);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 61: {
				switch (this.enemies[this.activeEnemy].action) {
				case 6: {
					this.showSkillEffect(graphics, 4);
					break;
				}
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		// Follows the last enemy's defeat. Only death effects remain while release counts
		// victoryTimer up to 20.
		case 16: {
			this.drawEffects(graphics);
			break;
		}
		// The party is wiped out: scene, death effects and a message box. update waits for a key
		// before endBattle.
		case 17: {
			this.drawUnitsSorted(graphics);
			this.drawEffects(graphics);
			GfxUtil.drawShadowedBox(graphics, GameCanvas.battleUiImage, 32, 32, 176, 240, false);
			graphics.setColor(16711680);
			graphics.drawString("\u6218\u6597\u5931\u8d25", (240 - GameCanvas.font.stringWidth("\u6218\u6597\u5931\u8d25")) / 2, 150, 0);
			break;
		}
		// Skill list, panel 1.
		case 18: {
			this.drawPanel(graphics, 1, 32, 56);
			break;
		}
		// Bag, panel 0.
		case 19: {
			this.drawPanel(graphics, 0, 32, 56);
			break;
		}
		case 20: {
			this.drawItemMenu(graphics);
			break;
		}
		// Applies the acting member's buff damage from startPlayerBattleAnim and then resumes. It
		// runs once, because resumeOrEnd always changes battleState.
		case 23: {
			this.applyPlayerDamage();
			this.resumeOrEnd();
			break;
		}
		// Enemy counterpart: the buff damage from startEnemyBattleAnim, then resumeEnemyAttack,
		// which also always changes battleState.
		case 24: {
			this.applyEnemyDamage();
			this.resumeEnemyAttack();
			break;
		}
		// Level-up screens, each showing the row of its own character.
		case 30:
		case 31:
		case 32: {
			this.drawUnitsSorted(graphics);
			this.drawEffects(graphics);
			this.drawEvolveResult(graphics);
			break;
		}
		case 40: {
			this.drawStatusBar(graphics, this.activePlayer);
			this.drawItemMenu(graphics);
			// The purchase dialog shows the row at cursorPos + scrollOffset, the absolute index into
			// actionTable.
			this.game.sceneManager.drawTradeDialog(graphics, this.actionTable, this.cursorPos + GameScreen.scrollOffset, 56, 120);
			break;
		}
		// Message states. Each shows one fixed message centred at y 154 in a box across the middle
		// of the screen, and states 52 and 56 share the same message.
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57: {
			this.drawStatusBar(graphics, this.activePlayer);
			graphics.setColor(16777215);
			graphics.setFont(GameCanvas.font);
			GfxUtil.drawShadowedBox(graphics, GameCanvas.battleUiImage, 0, 146, 240, 34, false);
			if (BattleScreen2.battleState == 50) {
				GfxUtil.drawColoredString(graphics, "\u5df2\u9009\u62e9\u884c\u52a8\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9", (240 - GameCanvas.font.stringWidth("\u5df2\u9009\u62e9\u884c\u52a8\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9")) / 2, 154, 0);
			}
			else if (BattleScreen2.battleState == 51) {
				GfxUtil.drawColoredString(graphics, "\u9003\u8dd1\u5931\u8d25", (240 - GameCanvas.font.stringWidth("\u9003\u8dd1\u5931\u8d25")) / 2, 154, 0);
			}
			else if (BattleScreen2.battleState == 57) {
				GfxUtil.drawColoredString(graphics, "\u65e0\u6cd5\u9003\u8dd1", (240 - GameCanvas.font.stringWidth("\u65e0\u6cd5\u9003\u8dd1")) / 2, 154, 0);
			}
			else if (BattleScreen2.battleState == 52) {
				GfxUtil.drawColoredString(graphics, "\u91d1\u94b1\u4e0d\u8db3", (240 - GameCanvas.font.stringWidth("\u91d1\u94b1\u4e0d\u8db3")) / 2, 154, 0);
			}
			else if (BattleScreen2.battleState == 56) {
				GfxUtil.drawColoredString(graphics, "\u91d1\u94b1\u4e0d\u8db3", (240 - GameCanvas.font.stringWidth("\u91d1\u94b1\u4e0d\u8db3")) / 2, 154, 0);
			}
			else if (BattleScreen2.battleState == 53) {
				GfxUtil.drawColoredString(graphics, "\u6c14\u4e0d\u8db3\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9", (240 - GameCanvas.font.stringWidth("\u6c14\u4e0d\u8db3\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9")) / 2, 154, 0);
			}
			else if (BattleScreen2.battleState == 54) {
				GfxUtil.drawColoredString(graphics, "\u6012\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u5927\u62db", (240 - GameCanvas.font.stringWidth("\u6012\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u5927\u62db")) / 2, 154, 0);
			}
			else if (BattleScreen2.battleState == 55) {
				GfxUtil.drawColoredString(graphics, "\u5df2\u5f85\u673a\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u4eba\u7269", (240 - GameCanvas.font.stringWidth("\u5df2\u5f85\u673a\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u4eba\u7269")) / 2, 154, 0);
			}
			break;
		}
		// Reward screen. The second and third lines both print expGained, matching release, which
		// adds that one amount through both addExperience and addCultivation.
		case 60: {
			this.drawUnitsSorted(graphics);
			GfxUtil.drawShadowedBox(graphics, GameCanvas.battleUiImage, 32, 32, 176, 240, false);
			GfxUtil.drawStringWithAnchor(graphics, "\u6218\u6597\u80dc\u5229", 120, 36, 0, 17);
			GfxUtil.drawColoredString(graphics, new StringBuffer("\u7ecf\u9a8c\uff1a").append(this.expGained).toString(), 60, 106, 0);
			GfxUtil.drawColoredString(graphics, new StringBuffer("\u4fee\u4e3a\uff1a").append(this.expGained).toString(), 60, 126, 0);
			GfxUtil.drawColoredString(graphics, new StringBuffer("\u91d1\u94b1\uff1a").append(this.moneyGained).toString(), 60, 146, 0);
			GfxUtil.drawColoredString(graphics, "\u7269\u54c1\uff1a", 60, 166, 0);
			// Only real drops are listed, each 20 px below the last, so a -1 entry leaves no gap.
			// The first drop sits at y 106 + 20 * 3 = 166, level with its label, and the next at
			// 186.
			int listed = 0;
			for (int drop = 0; drop < this.itemDrops.length; ++drop) {
				if (this.itemDrops[drop] > -1) {
					GfxUtil.drawColoredString(graphics, EquipFormula.getName(this.itemDrops[drop]), 60 + GameCanvas.font.stringWidth("\u7269\u54c1\uff1a"), 106 + 20 * (listed + 3), 0);
					++listed;
				}
			}
			break;
		}
		default:
			break;
		}
		graphics.setColor(255, 0, 0);
	}

	/**
	 * Plays the item effect on each member whose animMode is 11, which the queue sets on the
	 * item's target. At effect frame 2 it builds two numbers from enemyHitValues above
	 * targetIndex, and frame 4 shows the second. When the effect ends the item is used and the
	 * turn moves on.
	 */
	private void drawEnemyHits(final Graphics graphics) {
		for (int i = 0; i < this.playerCount; ++i) {
			if (this.players[i].animMode == 11) {
				final boolean playing = this.cureEffect.drawAndAdvance(graphics, this.players[i].posX, this.players[i].posY);
				if (this.cureEffect.frame == 2) {
					this.dmgCount = 2;
					this.dmgX = new int[this.dmgCount];
					this.dmgY = new int[this.dmgCount];
					this.dmgPhase = new int[this.dmgCount];
					this.dmgShown = new boolean[this.dmgCount];
					this.dmgValue = new int[this.dmgCount];
					for (int j = 0; j < this.dmgCount; ++j) {
						this.dmgShown[j] = false;
						if (this.targetIndex != -1) {
							this.dmgValue[j] = this.enemyHitValues[j];
							this.dmgX[j] = this.players[this.targetIndex].posX - 10;
							this.dmgY[j] = this.players[this.targetIndex].posY - 30;
						}
					}
					// The heal number shows at once, and the MP number follows at frame 4.
					this.markDamageShown(0);
				}
				else if (this.cureEffect.frame == 4) {
					this.markDamageShown(1);
				}
				// drawAndAdvance() returning false means the effect has finished. Only then is the item
				// applied, so the numbers appear before the HP changes.
				if (!playing) {
					this.players[i].setAnimation((byte)0);
					this.players[i].animMode = 0;
					this.applySkillResults(5, 0);
					this.startPlayerBattleAnim(this.activePlayer);
				}
			}
		}
	}

	/**
	 * Death effects are drawn at each enemy slot's home position. An entry turns off when its
	 * animation returns false.
	 */
	private void drawEffects(final Graphics graphics) {
		for (int i = 0; i < this.effectVisible.length; ++i) {
			if (this.effectVisible[i] && !this.effectSprites[i].drawAndAdvance(graphics, BattleScreen2.enemyPositions[i][0], BattleScreen2.enemyPositions[i][1])) {
				this.effectVisible[i] = false;
			}
		}
	}

	/**
	 * Draws the shared area-skill sprite on every enemy. The last argument is true only for the
	 * last enemy in each pass, because drawn counts up to enemyCount - 1 and then resets, so the flag
	 * is passed once per frame.
	 */
	private void drawAreaEffects(final Graphics graphics) {
		int drawn = 0;
		if (this.players[this.activePlayer].spriteId == 2) {
			for (int i = 0; i < this.enemyCount; ++i) {
				final boolean last;
				if (drawn == this.enemyCount - 1) {
					last = true;
					drawn = 0;
				}
				else {
					last = false;
				}
				++drawn;
				this.action22Effect.drawAnimated(graphics, this.enemies[i].posX, this.enemies[i].posY, last);
			}
		}
		// A spriteId 1 player using skill 1 draws actionEffect on every enemy as an area attack.
		if (this.players[this.activePlayer].spriteId == 1 && this.turnType == 3 && this.actionIndex == 1) {
			for (int j = 0; j < this.enemyCount; ++j) {
				final boolean last;
				if (drawn == this.enemyCount - 1) {
					last = true;
					drawn = 0;
				}
				else {
					last = false;
				}
				++drawn;
				this.actionEffect.drawAnimated(graphics, this.enemies[j].posX, this.enemies[j].posY, last);
			}
		}
	}

	/**
	 * Heal sprite on every party slot for spriteId 1 skill 6, including slots out of the fight.
	 * The last-slot flag is handled as in drawAreaEffects.
	 */
	private void drawMultiTargetEffects(final Graphics graphics) {
		int drawn = 0;
		if (this.players[this.activePlayer].spriteId == 1 && this.turnType == 3 && !this.motorActive) {
			switch (this.actionIndex) {
			case 6: {
				for (int i = 0; i < this.playerCount; ++i) {
					final boolean last;
					if (drawn == this.playerCount - 1) {
						last = true;
						drawn = 0;
					}
					else {
						last = false;
					}
					++drawn;
					this.cureEffect.drawAnimated(graphics, this.players[i].posX, this.players[i].posY, last);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * States 30, 31 and 32 show rows 0, 1 and 2 of statsBefore and statsAfter. Those rows are
	 * indexed by spriteId, not by party slot.
	 */
	private void drawEvolveResult(final Graphics graphics) {
		GfxUtil.drawShadowedBox(graphics, GameCanvas.battleUiImage, 32, 32, 176, 240, false);
		String title = null;
		int row = 0;
		switch (BattleScreen2.battleState) {
		case 30: {
			title = "\u606d\u559c\u9633\u53e4\u9053\u5347\u7ea7";
			row = 0;
			break;
		}
		case 31: {
			title = "\u606d\u559c\u534e\u66ae\u96ea\u5347\u7ea7";
			row = 1;
			break;
		}
		case 32: {
			title = "\u606d\u559c\u79e6\u665a\u6b4c\u5347\u7ea7";
			row = 2;
			break;
		}
		default:
			break;
		}
		GfxUtil.drawColoredString(graphics, title, (240 - GameCanvas.font.stringWidth(title)) / 2, 36, 0);
		// Rows 0 to 4 are level, max HP, max MP, attack and defense, in the order release fills
		// statsBefore and statsAfter.
		GfxUtil.drawColoredString(graphics, new StringBuffer("\u7ea7\uff1a").append(this.statsBefore[row][0]).append(" --> ").append(this.statsAfter[row][0]).toString(), 60, 120, 0);
		GfxUtil.drawColoredString(graphics, new StringBuffer("\u8840\uff1a").append(this.statsBefore[row][1]).append(" --> ").append(this.statsAfter[row][1]).toString(), 60, 140, 0);
		GfxUtil.drawColoredString(graphics, new StringBuffer("\u6c14\uff1a").append(this.statsBefore[row][2]).append(" --> ").append(this.statsAfter[row][2]).toString(), 60, 160, 0);
		GfxUtil.drawColoredString(graphics, new StringBuffer("\u653b\uff1a").append(this.statsBefore[row][3]).append(" --> ").append(this.statsAfter[row][3]).toString(), 60, 180, 0);
		GfxUtil.drawColoredString(graphics, new StringBuffer("\u9632\uff1a").append(this.statsBefore[row][4]).append(" --> ").append(this.statsAfter[row][4]).toString(), 60, 200, 0);
	}

	/**
	 * Moves the command cursor one slot right, clamped at the last slot. If the new slot is down
	 * it takes one more step, unless only one member is active, in which case it stays put. With
	 * three members, slot 0 active and slot 1 down, it lands on slot 2.
	 */
	private void selectNextPlayer() {
		final int activePlayer = this.activePlayer;
		if (this.activePlayer < this.playerCount - 1) {
			this.activePlayer = this.activePlayer + 1;
		}
		else {
			this.activePlayer = this.playerCount - 1;
		}
		if (!this.players[this.activePlayer].active) {
			if (this.countAlivePlayers() == 1) {
				this.activePlayer = activePlayer;
			}
			else if (this.activePlayer < this.playerCount - 1) {
				this.activePlayer = this.activePlayer + 1;
			}
			else {
				this.activePlayer = this.playerCount - 1;
			}
		}
	}

	/**
	 * Mirror of selectNextPlayer that moves left and is clamped at slot 0. With slot 2 active and
	 * slot 1 down, it lands on slot 0.
	 */
	private void selectPrevPlayer() {
		final int activePlayer = this.activePlayer;
		if (this.activePlayer > 0) {
			this.activePlayer = this.activePlayer - 1;
		}
		else {
			this.activePlayer = 0;
		}
		if (!this.players[this.activePlayer].active) {
			if (this.countAlivePlayers() == 1) {
				this.activePlayer = activePlayer;
			}
			else if (this.activePlayer > 0) {
				this.activePlayer = this.activePlayer - 1;
			}
			else {
				this.activePlayer = 0;
			}
		}
	}

	/**
	 * True only when the array exists and every flag is false. partyAlive marks members who still
	 * have to choose a command, so true means the whole party has chosen. An empty array gives
	 * true and null gives false.
	 */
	private static boolean isAllDone(final boolean[] flags) {
		if (flags == null) {
			return false;
		}
		for (int i = 0; i < flags.length; ++i) {
			if (flags[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Input and turn logic for the current battleState. Each call handles at most one key action
	 * or one queue entry and returns, so multi-step flows are spread over several calls.
	 */
	public final void update() {
		switch (BattleScreen2.battleState) {
		// Start of round and command hub. The speeds and the order are rebuilt on every call while
		// this state lasts.
		case 0: {
			for (int i = 0; i < 3; ++i) {
				this.playerSpeed[i] = 0;
				this.enemySpeed[i] = 0;
			}
			for (int j = 0; j < this.playerCount; ++j) {
				if (this.players[j] != null) {
					if (this.players[j].active) {
						// A member's speed is its getDefense value. Downed or missing members get
						// 0 and are skipped by the queue, and every active unit has hasSprite
						// turned on.
						this.playerSpeed[j] = this.players[j].getDefense();
						this.players[j].hasSprite = true;
					}
					else {
						this.playerSpeed[j] = 0;
					}
				}
				else {
					this.playerSpeed[j] = 0;
				}
			}
			for (int k = 0; k < this.enemyCount; ++k) {
				if (this.enemies[k] != null) {
					if (this.enemies[k].active) {
						// An enemy's speed is stats[15].
						this.enemySpeed[k] = this.enemies[k].stats[15];
						this.enemies[k].hasSprite = true;
					}
					else {
						this.enemySpeed[k] = 0;
					}
				}
				else {
					this.enemySpeed[k] = 0;
				}
			}
			// The six speeds are laid end to end: indices 0 to 2 are party slots and 3 to 5 enemy
			// slots, with empty slots at 0.
			int[] speeds;
			if (this.playerSpeed != null && this.enemySpeed != null) {
				final int length = this.playerSpeed.length;
				speeds = new int[length + this.enemySpeed.length];
				System.arraycopy(this.playerSpeed, 0, speeds, 0, this.playerSpeed.length);
				System.arraycopy(this.enemySpeed, 0, speeds, length, this.enemySpeed.length);
			}
			else {
				speeds = null;
			}
			final int unitCount = speeds.length;
			final int[] order = new int[unitCount];
			for (int l = 0; l < order.length; ++l) {
				order[l] = -1;
			}
			// orders all units by speed, fastest first
			final Vector<int[]> vector = new Vector<int[]>();
			for (int unit = 0; unit < unitCount; ++unit) {
				vector.addElement(new int[] { 1, speeds[unit] });
			}
			// Repeated scan for the largest remaining speed, where the >= test lets a later index
			// win a tie. Speeds {12, 0, 0, 9, 12, 0} give the order {4, 0, 3, 5, 2, 1}.
			int placed = 0;
			while (placed < vector.size()) {
				int bestSpeed = 0;
				int best = 0;
				for (int candidate = 0; candidate < vector.size(); ++candidate) {
					final int[] entry;
					if ((entry = vector.elementAt(candidate))[0] >= 0 && entry[1] >= bestSpeed) {
						bestSpeed = entry[1];
						best = candidate;
					}
				}
				order[placed++] = best;
				vector.elementAt(best)[0] = -1;
			}
			this.actionOrder = order;
			// Covers all three slots. Empty or downed slots are cleared from partyAlive so
			// isAllDone can become true.
			for (int slot = 0; slot < 3; ++slot) {
				if (this.players[slot] == null || !this.players[slot].active) {
					GameCanvas.partyAlive[slot] = false;
				}
			}
			// Everyone has chosen, so the queue starts.
			if (isAllDone(GameCanvas.partyAlive)) {
				BattleScreen2.battleState = 4;
			}
			// Right soft steps back to the previous member and reopens their menu, marking them as
			// still to choose. Fire or left soft opens the menu for a member who has not chosen
			// yet, and otherwise shows message 50.
			if (!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
				if (GameCanvas.isRightSoftPressed()) {
					this.selectPrevPlayer();
					GameCanvas.partyAlive[this.activePlayer] = true;
					BattleScreen2.battleState = 1;
					this.phase = 0;
				}
				return;
			}
			if (GameCanvas.partyAlive[this.activePlayer]) {
				BattleScreen2.battleState = 1;
				this.phase = 0;
				return;
			}
			BattleScreen2.battleState = 50;
			return;
		}
		// phase is the highlighted menu entry, 0 to 6. Each entry's direction keys move to a fixed
		// neighbour. Confirm records turnType in playerCommand and clears partyAlive for the
		// unit.
		case 1: {
			switch (this.phase) {
			case 0: {
				if (GameCanvas.isUpPressed()) {
					this.phase = 3;
					return;
				}
				if (GameCanvas.isDownPressed()) {
					this.phase = 6;
					return;
				}
				if (GameCanvas.isRightPressed()) {
					this.phase = 1;
					return;
				}
				if (GameCanvas.isLeftPressed()) {
					this.phase = 5;
					return;
				}
				// Entry 0 opens enemy target selection at the first active enemy, and the target
				// is recorded there.
				if (GameCanvas.isFirePressed() || GameCanvas.isRightPressed()) {
					GameCanvas.partyAlive[this.activePlayer] = false;
					this.turnType = 0;
					this.playerCommand[this.activePlayer] = this.turnType;
					this.targetIndex = this.findFirstAliveEnemy();
					BattleScreen2.battleState = 2;
					return;
				}
				// Right soft on any entry steps back to the previous member, who must then choose
				// again.
				if (GameCanvas.isRightSoftPressed()) {
					this.selectPrevPlayer();
					BattleScreen2.battleState = 0;
					GameCanvas.partyAlive[this.activePlayer] = true;
				}
				return;
			}
			case 1: {
				if (GameCanvas.isUpPressed()) {
					this.phase = 0;
					return;
				}
				if (GameCanvas.isDownPressed()) {
					this.phase = 2;
					return;
				}
				if (GameCanvas.isRightPressed()) {
					this.phase = 5;
					return;
				}
				if (GameCanvas.isLeftPressed()) {
					this.phase = 6;
					return;
				}
				// Entry 1 opens the bag with its list cursor at the top.
				if (GameCanvas.isFirePressed() || GameCanvas.isRightPressed()) {
					GameCanvas.partyAlive[this.activePlayer] = false;
					this.turnType = 5;
					this.playerCommand[this.activePlayer] = this.turnType;
					GameScreen.itemCursor = 0;
					GameScreen.scrollOffset = 0;
					BattleScreen2.battleState = 19;
					return;
				}
				if (GameCanvas.isRightSoftPressed()) {
					this.selectPrevPlayer();
					BattleScreen2.battleState = 0;
					GameCanvas.partyAlive[this.activePlayer] = true;
				}
				return;
			}
			case 2: {
				if (GameCanvas.isUpPressed()) {
					this.phase = 1;
					return;
				}
				if (GameCanvas.isDownPressed()) {
					this.phase = 3;
					return;
				}
				if (GameCanvas.isRightPressed()) {
					this.phase = 4;
					return;
				}
				if (GameCanvas.isLeftPressed()) {
					this.phase = 6;
					return;
				}
				// Entry 2 opens the shop without spending the member's turn. Its right soft
				// returns to state 0 with the same member.
				if (GameCanvas.isFirePressed() || GameCanvas.isRightPressed()) {
					BattleScreen2.battleState = 20;
					return;
				}
				if (GameCanvas.isRightSoftPressed()) {
					BattleScreen2.battleState = 0;
					GameCanvas.partyAlive[this.activePlayer] = true;
				}
				return;
			}
			case 3: {
				if (GameCanvas.isUpPressed()) {
					this.phase = 6;
					return;
				}
				if (GameCanvas.isDownPressed()) {
					this.phase = 0;
					return;
				}
				if (GameCanvas.isRightPressed()) {
					this.phase = 2;
					return;
				}
				if (GameCanvas.isLeftPressed()) {
					this.phase = 4;
					return;
				}
				// Entry 3 opens the skill list. actionIndex starts at the first skill slot, and
				// the list scroll is bounded by the number of skills available.
				if (GameCanvas.isFirePressed() || GameCanvas.isRightPressed()) {
					GameCanvas.partyAlive[this.activePlayer] = false;
					this.turnType = 3;
					this.playerCommand[this.activePlayer] = this.turnType;
					this.actionIndex = this.players[this.activePlayer].findItemSlot(0, false);
					GameScreen.scrollSkills(this.players[this.activePlayer].countAvailableItems(false) - 1);
					BattleScreen2.battleState = 18;
					return;
				}
				if (GameCanvas.isRightSoftPressed()) {
					this.selectPrevPlayer();
					BattleScreen2.battleState = 0;
					GameCanvas.partyAlive[this.activePlayer] = true;
				}
				return;
			}
			case 4: {
				if (GameCanvas.isUpPressed()) {
					this.phase = 5;
					return;
				}
				if (GameCanvas.isDownPressed()) {
					this.phase = 3;
					return;
				}
				if (GameCanvas.isRightPressed()) {
					this.phase = 6;
					return;
				}
				if (GameCanvas.isLeftPressed()) {
					this.phase = 2;
					return;
				}
				// Entry 4 ends this member's choice at once. In a scripted battle, state 57
				// replaces the next state to show that escape is refused.
				if (GameCanvas.isFirePressed() || GameCanvas.isRightPressed()) {
					GameCanvas.partyAlive[this.activePlayer] = false;
					this.turnType = 2;
					this.playerCommand[this.activePlayer] = this.turnType;
					if (isAllDone(GameCanvas.partyAlive)) {
						this.playerTarget[this.activePlayer] = this.targetIndex;
						BattleScreen2.battleState = 4;
						this.selectNextPlayer();
					}
					else {
						BattleScreen2.battleState = 0;
						this.selectNextPlayer();
					}
					if (this.enemyBattleFlag) {
						BattleScreen2.battleState = 57;
					}
					return;
				}
				if (GameCanvas.isRightSoftPressed()) {
					this.selectPrevPlayer();
					BattleScreen2.battleState = 0;
					GameCanvas.partyAlive[this.activePlayer] = true;
				}
				return;
			}
			case 5: {
				if (GameCanvas.isUpPressed()) {
					this.phase = 0;
					return;
				}
				if (GameCanvas.isDownPressed()) {
					this.phase = 4;
					return;
				}
				if (GameCanvas.isRightPressed()) {
					this.phase = 6;
					return;
				}
				if (GameCanvas.isLeftPressed()) {
					this.phase = 1;
					return;
				}
				if (GameCanvas.isFirePressed() || GameCanvas.isRightPressed()) {
					GameCanvas.partyAlive[this.activePlayer] = false;
					this.turnType = 1;
					this.playerCommand[this.activePlayer] = this.turnType;
					// Entry 5 needs no target: the member's speed drops to 0, so the queue passes
					// over them this round.
					this.playerSpeed[this.activePlayer] = 0;
					BattleScreen2.battleState = 0;
					this.selectNextPlayer();
					return;
				}
				if (GameCanvas.isRightSoftPressed()) {
					this.selectPrevPlayer();
					BattleScreen2.battleState = 0;
					GameCanvas.partyAlive[this.activePlayer] = true;
				}
				return;
			}
			case 6: {
				if (GameCanvas.isUpPressed()) {
					this.phase = 0;
					return;
				}
				if (GameCanvas.isDownPressed()) {
					this.phase = 3;
					return;
				}
				if (GameCanvas.isRightPressed()) {
					this.phase = 1;
					return;
				}
				if (GameCanvas.isLeftPressed()) {
					this.phase = 5;
					return;
				}
				if (GameCanvas.isFirePressed() || GameCanvas.isRightPressed()) {
					// Command 6 goes ahead only when Billing.purchase returns true. Otherwise the
					// menu stays open with nothing recorded.
					if (!Billing.purchase(GameMidlet.instance, GameMidlet.canvas, 1, 0)) {
						return;
					}
					System.out.println("!!!!!!!!!!!!!!!!1");
					GameCanvas.partyAlive[this.activePlayer] = false;
					this.turnType = 6;
					this.playerCommand[this.activePlayer] = this.turnType;
					if (isAllDone(GameCanvas.partyAlive)) {
						BattleScreen2.battleState = 4;
						this.selectNextPlayer();
						return;
					}
					BattleScreen2.battleState = 0;
					this.selectNextPlayer();
					return;
				}
				if (GameCanvas.isRightSoftPressed()) {
					this.selectPrevPlayer();
					BattleScreen2.battleState = 0;
					GameCanvas.partyAlive[this.activePlayer] = true;
				}
				return;
			}
			default:
				break;
			}
			return;
		}
		// Enemy target selection. Up and down wrap around the enemy slots and skip one downed
		// enemy, and with only one enemy active the cursor stays. With three enemies, target 0 and
		// slot 2 down, up goes to 2 and then on to 1.
		case 2: {
			if (GameCanvas.isUpPressed()) {
				final int previousTarget = this.targetIndex;
				if (this.targetIndex > 0) {
					this.targetIndex = this.targetIndex - 1;
				}
				else {
					this.targetIndex = this.enemyCount - 1;
				}
				if (!this.enemies[this.targetIndex].active) {
					if (this.countAliveEnemies() == 1) {
						this.targetIndex = previousTarget;
						return;
					}
					if (this.targetIndex > 0) {
						this.targetIndex = this.targetIndex - 1;
					}
					else {
						this.targetIndex = this.enemyCount - 1;
					}
				}
			}
			else if (GameCanvas.isDownPressed()) {
				final int previousTarget = this.targetIndex;
				if (this.targetIndex < this.enemyCount - 1) {
					this.targetIndex = this.targetIndex + 1;
				}
				else {
					this.targetIndex = 0;
				}
				if (!this.enemies[this.targetIndex].active) {
					if (this.countAliveEnemies() == 1) {
						this.targetIndex = previousTarget;
						return;
					}
					if (this.targetIndex < this.enemyCount - 1) {
						this.targetIndex = this.targetIndex + 1;
					}
					else {
						this.targetIndex = 0;
					}
				}
			}
			else if (GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
				System.out.println(new StringBuffer("player_index===").append(this.activePlayer).toString());
				// A target that has died since it was highlighted is replaced by the first active
				// enemy before it is stored.
				if (this.enemies[this.targetIndex].active) {
					this.playerTarget[this.activePlayer] = this.targetIndex;
				}
				else {
					this.playerTarget[this.activePlayer] = this.findFirstAliveEnemy();
				}
				System.out.println(new StringBuffer("ffff battle state=").append(BattleScreen2.battleState).toString());
				BattleScreen2.battleState = 0;
				System.out.println(new StringBuffer("gggg battle state=").append(BattleScreen2.battleState).toString());
				this.selectNextPlayer();
			}
			else if (GameCanvas.isRightSoftPressed()) {
				if (this.turnType == 3) {
					this.players[this.activePlayer].adjustMp(SkillTable.getDuration(this.players[this.activePlayer].slots[this.actionIndex]));
				}
				BattleScreen2.battleState = 1;
			}
			return;
		}
		// Ally target selection, with the same wrap-and-skip rule as state 2. When the selected
		// bag item is of type 11, downed members can be chosen too.
		case 3: {
			if (GameCanvas.isUpPressed()) {
				if (this.turnType == 5) {
					if (EquipFormula.getType(EquipFormula.findItemAt(EquipFormula.inventory, GameScreen.itemCursor + GameScreen.scrollOffset, 1, true, this.activePlayer)) == 11) {
						if (this.targetIndex > 0) {
							this.targetIndex = this.targetIndex - 1;
						}
						else {
							this.targetIndex = this.playerCount - 1;
						}
						return;
					}
					final int previousTarget = this.targetIndex;
					if (this.targetIndex > 0) {
						this.targetIndex = this.targetIndex - 1;
					}
					else {
						this.targetIndex = this.playerCount - 1;
					}
					if (!this.players[this.targetIndex].active) {
						if (this.countAlivePlayers() == 1) {
							this.targetIndex = previousTarget;
							return;
						}
						if (this.targetIndex > 0) {
							this.targetIndex = this.targetIndex - 1;
						}
						else {
							this.targetIndex = this.playerCount - 1;
						}
					}
				}
				else {
					final int previousTarget = this.targetIndex;
					if (this.targetIndex > 0) {
						this.targetIndex = this.targetIndex - 1;
					}
					else {
						this.targetIndex = this.playerCount - 1;
					}
					if (!this.players[this.targetIndex].active) {
						if (this.countAlivePlayers() == 1) {
							this.targetIndex = previousTarget;
							return;
						}
						if (this.targetIndex > 0) {
							this.targetIndex = this.targetIndex - 1;
						}
						else {
							this.targetIndex = this.playerCount - 1;
						}
					}
				}
			}
			else if (GameCanvas.isDownPressed()) {
				if (this.turnType == 5) {
					if (EquipFormula.getType(EquipFormula.findItemAt(EquipFormula.inventory, GameScreen.itemCursor + GameScreen.scrollOffset, 1, true, this.activePlayer)) == 11) {
						if (this.targetIndex < this.playerCount - 1) {
							this.targetIndex = this.targetIndex + 1;
						}
						else {
							this.targetIndex = 0;
						}
						return;
					}
					final int previousTarget = this.targetIndex;
					if (this.targetIndex < this.playerCount - 1) {
						this.targetIndex = this.targetIndex + 1;
					}
					else {
						this.targetIndex = 0;
					}
					if (!this.players[this.targetIndex].active) {
						if (this.countAlivePlayers() == 1) {
							this.targetIndex = previousTarget;
							return;
						}
						if (this.targetIndex < this.playerCount - 1) {
							this.targetIndex = this.targetIndex + 1;
						}
						else {
							this.targetIndex = 0;
						}
					}
				}
				else {
					final int previousTarget = this.targetIndex;
					if (this.targetIndex < this.playerCount - 1) {
						this.targetIndex = this.targetIndex + 1;
					}
					else {
						this.targetIndex = 0;
					}
					if (!this.players[this.targetIndex].active) {
						if (this.countAlivePlayers() == 1) {
							this.targetIndex = previousTarget;
							return;
						}
						if (this.targetIndex < this.playerCount - 1) {
							this.targetIndex = this.targetIndex + 1;
						}
						else {
							this.targetIndex = 0;
						}
					}
				}
			}
			else if (GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
				// Both command branches store the target and then either return to state 0 or,
				// when everyone has chosen, start the queue.
				if (this.turnType == 5) {
					this.playerTarget[this.activePlayer] = this.targetIndex;
					if (!isAllDone(GameCanvas.partyAlive)) {
						BattleScreen2.battleState = 0;
					}
					else {
						BattleScreen2.battleState = 4;
						BattleScreen2.battleSubState = 0;
						System.out.println("\u836f\u54c11111");
					}
				}
				else {
					this.playerTarget[this.activePlayer] = this.targetIndex;
					if (!isAllDone(GameCanvas.partyAlive)) {
						BattleScreen2.battleState = 0;
					}
					else {
						BattleScreen2.battleState = 4;
						BattleScreen2.battleSubState = 0;
						System.out.println("\u836f\u54c11111");
					}
				}
				this.selectNextPlayer();
			}
			else if (GameCanvas.isRightSoftPressed()) {
				if (this.turnType == 3) {
					this.players[this.activePlayer].adjustMp(SkillTable.getDuration(this.players[this.activePlayer].slots[this.actionIndex]));
					GameScreen.itemCursor = 0;
					GameScreen.scrollOffset = 0;
				}
				BattleScreen2.battleState = 1;
			}
			return;
		}
		case 4: {
			switch (BattleScreen2.battleSubState) {
			case 0: {
				if (this.speedIndex >= this.actionOrder.length) {
					System.out.println("\u91cd\u7f6e\u884c\u52a8\u529b1111111111111111");
					this.resetActionQueue();
					BattleScreen2.battleState = 0;
					return;
				}
				try {
					++this.turnCounter;
					boolean turnDue;
					if (this.turnCounter >= 0) {
						this.turnCounter = 0;
						turnDue = true;
					}
					else {
						turnDue = false;
					}
					if (!turnDue) {
						return;
					}
					// Each call starts at most one entry and returns. Entries other than 0 to 5
					// are passed over.
					int queuePos = this.speedIndex;
					while (true) {
						if (queuePos >= this.actionOrder.length) {
							return;
						}
						switch (this.actionOrder[queuePos]) {
						case 0:
						case 1:
						case 2: {
							// Zero speed means the member was down at round start, chose command
							// 1, or was found down when its turn came. The entry is spent without
							// acting.
							if (this.playerSpeed[this.actionOrder[queuePos]] <= 0) {
								++this.speedIndex;
								return;
							}
							this.activePlayer = this.actionOrder[queuePos];
							this.turnType = this.playerCommand[this.activePlayer];
							switch (this.turnType) {
							case 0: {
								this.activePlayer = this.actionOrder[queuePos];
								this.turnType = this.playerCommand[this.activePlayer];
								if (this.players[this.activePlayer].active) {
									this.targetIndex = this.playerTarget[this.activePlayer];
									// The stored target may have died earlier in the round.
									if (!this.enemies[this.targetIndex].active) {
										this.targetIndex = this.findFirstAliveEnemy();
									}
									BattleScreen2.battleSubState = 1;
									break;
								}
								this.playerSpeed[this.actionOrder[queuePos]] = 0;
								++this.speedIndex;
								return;
							}
							case 2: {
								this.activePlayer = this.actionOrder[queuePos];
								this.turnType = this.playerCommand[this.activePlayer];
								this.targetIndex = this.playerTarget[this.activePlayer];
								if (this.players[this.activePlayer].active) {
									// fleeing succeeds one time in four, and never in a scripted
									// battle (message 57 told the player so)
									if (!this.enemyBattleFlag && System.currentTimeMillis() % 4L == 3L) {
										this.endBattle();
										GfxUtil.collectGarbage();
										break;
									}
									BattleScreen2.battleState = 51;
									break;
								}
								this.playerSpeed[this.actionOrder[queuePos]] = 0;
								++this.speedIndex;
								return;
							}
							case 3: {
								this.activePlayer = this.actionOrder[queuePos];
								this.turnType = this.playerCommand[this.activePlayer];
								if (this.players[this.activePlayer].active) {
									this.actionIndex = this.playerSkill[this.activePlayer];
									// Enemy-side skills replace a dead target. Ally-side skills
									// keep the chosen slot, including -1 for every ally.
									if (this.players[this.activePlayer].isItemUsable(this.actionIndex)) {
										this.targetIndex = this.playerTarget[this.activePlayer];
										if (this.targetIndex == -1) {
											this.targetIndex = -1;
										}
										else if (!this.enemies[this.targetIndex].active) {
											this.targetIndex = this.findFirstAliveEnemy();
										}
										BattleScreen2.battleSubState = 1;
									}
									else if (!this.players[this.activePlayer].isSpecialSkill(this.actionIndex)) {
										this.targetIndex = this.playerTarget[this.activePlayer];
										if (this.targetIndex == -1) {
											this.targetIndex = -1;
										}
										else {
											this.targetIndex = this.playerTarget[this.activePlayer];
										}
										BattleScreen2.battleSubState = 1;
									}
									// The skill's tertiary value goes to the gauge through
									// addCharge, the same call state 18 uses to pay a gauge cost.
									this.players[this.activePlayer].addCharge(SkillTable.getTertiaryValue(this.players[this.activePlayer].slots[this.actionIndex]));
									break;
								}
								this.playerSpeed[this.actionOrder[queuePos]] = 0;
								++this.speedIndex;
								return;
							}
							case 5: {
								System.out.println("\u836f\u54c12222");
								this.activePlayer = this.actionOrder[queuePos];
								this.turnType = this.playerCommand[this.activePlayer];
								this.targetIndex = this.playerTarget[this.activePlayer];
								// The item is read from the list cursor as it stands now.
								// GameScreen.itemCursor and scrollOffset must therefore still point
								// at the chosen entry when this runs.
								final short itemId = EquipFormula.findItemAt(EquipFormula.inventory, GameScreen.itemCursor + GameScreen.scrollOffset, 1, true, 0);
								this.enemyHitValues = new int[2];
								this.enemyHitValues[0] = EquipFormula.getHealAmount(itemId);
								this.enemyHitValues[1] = EquipFormula.getMpRestore(itemId);
								this.players[this.targetIndex].setAnimation((byte)0);
								// animMode 11 tells drawEnemyHits to play the item effect on this
								// member. No approach animation is used.
								this.players[this.targetIndex].animMode = 11;
								this.cureEffect.action = 1;
								this.cureEffect.frame = 0;
								BattleScreen2.battleState = 5;
								break;
							}
							case 6: {
								this.activePlayer = this.actionOrder[queuePos];
								this.turnType = this.playerCommand[this.activePlayer];
								this.motorActive = true;
								this.motorEffect.action = 9;
								this.motorEffect.frame = 0;
								BattleScreen2.battleState = 5;
								break;
							}
							default:
								break;
							}
							// The entry counts as used once its animation has started. The queue
							// then waits while paint and release play the action.
							++this.speedIndex;
							return;
						}
						case 3:
						case 4:
						case 5: {
							// Unit numbers 3 to 5 map to enemy slots 0 to 2.
							this.activeEnemy = this.actionOrder[queuePos] - 3;
							if (this.enemySpeed[this.activeEnemy] <= 0) {
								++this.speedIndex;
								return;
							}
							if (this.enemies[this.activeEnemy].active) {
								final int enemyIndex = this.enemies[this.activeEnemy] != null && this.enemies[this.activeEnemy].active ? this.activeEnemy : 0;
								System.out.println(new StringBuffer("enemy_index========").append(enemyIndex).toString());
								// These enemy types use a skill one time in four by the clock and
								// otherwise attack. Types 35 to 37 are then forced back to
								// attacks, and types 58 and 59 to skills.
								switch (this.enemies[enemyIndex].spriteId) {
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
								case 59: {
									if (System.currentTimeMillis() % 4L == 0L) {
										this.turnType = 3;
										break;
									}
									this.turnType = 0;
									break;
								}
								default: {
									this.turnType = 0;
									break;
								}
								}
								if (this.enemies[enemyIndex].spriteId == 35 || this.enemies[enemyIndex].spriteId == 36 || this.enemies[enemyIndex].spriteId == 37) {
									this.turnType = 0;
								}
								if (this.enemies[enemyIndex].spriteId == 58 || this.enemies[enemyIndex].spriteId == 59) {
									this.turnType = 3;
								}
								if (this.turnType == 0) {
									this.turnType = 0;
									// A slot 0 player in the fight with statusActive[3] set draws
									// every normal enemy attack.
									if (this.players[0].active && this.players[0].statusActive[3] && this.players[0].active) {
										this.targetIndex = 0;
									}
									else {
										this.targetIndex = this.pickEnemyTarget();
									}
									// Damage is fixed at this point. animMode 2 makes release move
									// the enemy to the target and play the attack.
									this.prepareEnemyAction();
									this.enemies[enemyIndex].animMode = 2;
								}
								else if (this.turnType == 3) {
									this.targetIndex = this.pickEnemyTarget();
									this.actionIndex = 0;
									switch (this.enemies[enemyIndex].spriteId) {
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
									case 59: {
										// Skill animation 7 plays in place, and animMode 8 makes
										// release apply the result when the animation completes.
										this.enemies[enemyIndex].setAnimation((byte)7);
										break;
									}
									default:
										break;
									}
									this.prepareEnemyAction();
									this.enemies[enemyIndex].animMode = 8;
								}
								// The status timers of active members tick once per enemy action.
								tickPlayers(this.players);
								// State 12 lets paint time the hits from the enemy's animation
								// frames.
								BattleScreen2.battleState = 12;
								System.out.println("\u602a\u653b\u51fb");
								BattleScreen2.battleSubState = 1;
								++this.speedIndex;
								return;
							}
							this.enemySpeed[this.activeEnemy] = 0;
							++this.speedIndex;
							return;
						}
						default: {
							++queuePos;
							continue;
						}
						}
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					System.out.println(new StringBuffer("enemySpeed===").append(this.enemySpeed.length).toString());
					System.out.println(new StringBuffer("SpeedID===").append(this.actionOrder.length).toString());
					++this.speedIndex;
					return;
				}
			}
			case 1: {
				// Only party slots reach sub-state 1, which commands 0 and 3 set.
				switch (this.activePlayer) {
				case 0:
				case 1:
				case 2: {
					// Damage is computed before any animation starts. The animation routine is
					// picked by the active player's spriteId: 0, 1 or 2.
					this.prepareAction();
					switch (this.players[this.activePlayer].spriteId) {
					case 0: {
						this.startPlayerAttack();
						break;
					}
					case 1: {
						this.startPlayerSkill();
						break;
					}
					case 2: {
						this.startEnemyAttack();
						break;
					}
					default:
						break;
					}
					BattleScreen2.battleState = 5;
					BattleScreen2.battleSubState = 0;
					return;
				}
				default: {
					return;
				}
				}
			}
			default:
				break;
			}
			return;
		}
		case 7: {
			if (GameCanvas.isAnyKeyPressed()) {
				if (GameCanvas.getNumberKey() == this.selectedSlot) {
					// The number key must match selectedSlot three times in a row, as
					// slotSubCounter goes 0, 1, 2, with a new random slot after each hit. A wrong
					// key ends the turn without acting.
					if (this.slotSubCounter < 2) {
						++this.slotSubCounter;
						this.selectedSlot = GfxUtil.randomRange(1, 9);
						return;
					}
					this.slotSubCounter = 0;
					this.prepareAction();
					BattleScreen2.battleState = 5;
					switch (this.players[this.activePlayer].spriteId) {
					case 0: {
						this.startPlayerAttack();
						break;
					}
					case 1: {
						this.startPlayerSkill();
						break;
					}
					case 2: {
						this.startEnemyAttack();
						break;
					}
					default:
						break;
					}
					return;
				}
				// Any other key ends the prompt and the member's turn without an action.
				this.showEffectFlag = false;
				this.selectTimer = 0;
				this.slotSubCounter = 0;
				this.startPlayerBattleAnim(this.activePlayer);
			}
			return;
		}
		// After a party wipe, confirm ends the battle. The game's images reload, except in
		// scripted battles whose first enemy is of type 48, 50 or 51.
		case 17: {
			if (!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
				return;
			}
			if (this.enemyBattleFlag) {
				if (this.enemies[0].spriteId != 50 && this.enemies[0].spriteId != 48 && this.enemies[0].spriteId != 51) {
					this.endBattle();
					this.game.loadImages();
					return;
				}
				this.endBattle();
				return;
			}
			this.endBattle();
			this.game.loadImages();
			return;
		}
		case 18: {
			if (this.players[this.activePlayer].countAvailableItems(false) > 0) {
				GameScreen.scrollSkills(GameCanvas.activeParty[this.activePlayer].countAvailableItems(false) - 1);
				if (GameCanvas.isFirePressed() || GameCanvas.isLeftSoftPressed()) {
					this.actionIndex = this.players[this.activePlayer].findItemSlot(GameScreen.skillCursor + GameScreen.scrollOffset, false);
					this.playerSkill[this.activePlayer] = this.actionIndex;
					// MP is taken first. The gauge cost is then checked against stats[25], and a
					// short gauge gives the MP back and leads to message 54.
					if (this.players[this.activePlayer].trySpendMp(SkillTable.getDuration(this.players[this.activePlayer].slots[this.actionIndex]))) {
						final Combatant caster = this.players[this.activePlayer];
						final int gaugeCost = SkillTable.getSecondaryValue(this.players[this.activePlayer].slots[this.actionIndex]);
						boolean paid;
						if (caster.stats[25] >= gaugeCost) {
							caster.addCharge(-gaugeCost);
							paid = true;
						}
						else {
							paid = false;
						}
						if (paid) {
							this.turnType = 3;
							// Targeting follows two flags of the skill slot. Usable and sellable
							// opens enemy selection, usable alone aims at every enemy (-1) and
							// ends the choice, and a slot that is neither usable nor special opens
							// ally selection on the caster when sellable and otherwise aims at
							// every ally.
							if (this.players[this.activePlayer].isItemUsable(this.actionIndex)) {
								if (this.players[this.activePlayer].isItemSellable(this.actionIndex)) {
									this.targetIndex = this.findFirstAliveEnemy();
									BattleScreen2.battleState = 2;
								}
								else {
									this.targetIndex = -1;
									this.playerTarget[this.activePlayer] = this.targetIndex;
									if (isAllDone(GameCanvas.partyAlive)) {
										BattleScreen2.battleState = 4;
									}
									else {
										BattleScreen2.battleState = 0;
									}
									this.selectNextPlayer();
								}
							}
							else if (!this.players[this.activePlayer].isSpecialSkill(this.actionIndex)) {
								if (this.players[this.activePlayer].isItemSellable(this.actionIndex)) {
									this.targetIndex = this.activePlayer;
									this.playerTarget[this.activePlayer] = this.targetIndex;
									BattleScreen2.battleState = 3;
								}
								else {
									this.targetIndex = -1;
									this.playerTarget[this.activePlayer] = this.targetIndex;
									if (isAllDone(GameCanvas.partyAlive)) {
										BattleScreen2.battleState = 4;
									}
									else {
										BattleScreen2.battleState = 0;
									}
								}
								this.selectNextPlayer();
							}
							// The list cursor is reset once the skill has been paid for.
							GameScreen.skillCursor = 0;
							GameScreen.scrollOffset = 0;
						}
						else {
							this.players[this.activePlayer].adjustMp(SkillTable.getDuration(this.players[this.activePlayer].slots[this.actionIndex]));
							BattleScreen2.battleState = 54;
						}
					}
					else {
						// Not enough MP: message 53, after which the member chooses again.
						BattleScreen2.battleState = 53;
					}
					GameScreen.resetMarquee();
					return;
				}
				if (GameCanvas.isRightSoftPressed()) {
					GameScreen.resetMarquee();
					BattleScreen2.battleState = 1;
					GameScreen.skillCursor = 0;
					GameScreen.scrollOffset = 0;
				}
			}
			return;
		}
		case 19: {
			// The list is bounded by the number of bag items in category 1.
			GameScreen.scrollItems(EquipFormula.countCategory(1));
			if (GameCanvas.isFirePressed()) {
				// Confirm needs at least one item in category 1. Target selection starts on the
				// member using it.
				if (EquipFormula.countCategory(1) > 0) {
					this.targetIndex = this.activePlayer;
					BattleScreen2.battleState = 3;
				}
				return;
			}
			if (GameCanvas.isRightSoftPressed()) {
				GameScreen.itemCursor = 0;
				GameScreen.scrollOffset = 0;
				BattleScreen2.battleState = 1;
			}
			return;
		}
		case 20: {
			// Shop list with a five-row window. cursorPos ranges over 0 to min(length, 5) - 1, and
			// scrollOffset scrolls beyond that. For the 23 entries from initShopItems, the cursor
			// reaches 4 and the offset reaches 18, and 4 + 18 = 22 is the last row.
			final int length = this.actionTable.length;
			if (GameCanvas.isUpPressed()) {
				if (this.cursorPos > 0) {
					this.cursorPos--;
				}
				else if (GameScreen.scrollOffset > 0) {
					GameScreen.scrollOffset--;
				}
				GameScreen.resetMarquee();
				return;
			}
			if (GameCanvas.isDownPressed()) {
				if (this.cursorPos < ((5 > length) ? (length - 1) : 4)) {
					this.cursorPos++;
				}
				else if (this.cursorPos + GameScreen.scrollOffset < length - 1) {
					GameScreen.scrollOffset++;
				}
				GameScreen.resetMarquee();
				return;
			}
			// Left and right keys are ignored in the shop list.
			if (!GameCanvas.isRightPressed() && !GameCanvas.isLeftPressed()) {
				if (GameCanvas.isFirePressed() || GameCanvas.isRightPressed()) {
					GameScreen.resetMarquee();
					this.game.sceneManager.prepareBuy(this.actionTable, this.cursorPos);
					BattleScreen2.battleState = 40;
					return;
				}
				if (GameCanvas.isRightSoftPressed()) {
					GameScreen.resetMarquee();
					BattleScreen2.battleState = 1;
					this.cursorPos = 0;
					GameScreen.scrollOffset = 0;
				}
			}
			return;
		}
		// Each level-up screen passes to the next flagged character or ends the battle.
		case 30: {
			if (!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
				return;
			}
			if (this.levelUpFlags[1]) {
				BattleScreen2.battleState = 31;
				return;
			}
			this.endBattle();
			return;
		}
		case 31: {
			if (!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
				return;
			}
			if (this.levelUpFlags[2]) {
				BattleScreen2.battleState = 32;
				return;
			}
			this.endBattle();
			return;
		}
		case 32: {
			if (!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
				return;
			}
			this.endBattle();
			return;
		}
		// Buy dialog. adjustQuantity reads keys on every call. Fire or right buys when affordable
		// and returns to the list, and otherwise the list resets and message 52 shows.
		case 40: {
			this.game.sceneManager.adjustQuantity();
			if (!GameCanvas.isFirePressed() && !GameCanvas.isRightPressed()) {
				if (GameCanvas.isRightSoftPressed()) {
					BattleScreen2.battleState = 20;
					this.cursorPos = 0;
					GameScreen.scrollOffset = 0;
				}
				return;
			}
			if (this.game.sceneManager.canAfford()) {
				this.game.sceneManager.buySelected(this.actionTable, this.cursorPos);
				BattleScreen2.battleState = 20;
				return;
			}
			this.cursorPos = 0;
			GameScreen.scrollOffset = 0;
			BattleScreen2.battleState = 52;
			return;
		}
		// These messages return to state 0, with the member free to choose again.
		case 50:
		case 53:
		case 54: {
			if (!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
				return;
			}
			BattleScreen2.battleState = 0;
			GameCanvas.partyAlive[this.activePlayer] = true;
			return;
		}
		// These messages come after a queue entry was spent, so resumeOrEnd continues the round,
		// and the member is marked as still to choose.
		case 51:
		case 52:
		case 55:
		case 56:
		case 57: {
			if (!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
				return;
			}
			this.resumeOrEnd();
			System.out.println("\u91cd\u7f6e\u884c\u52a8\u529b 111");
			GameCanvas.partyAlive[this.activePlayer] = true;
			return;
		}
		// The reward screen leads to the first flagged level-up screen, in the order 0, 1, 2, or
		// ends the battle.
		case 60: {
			if (!GameCanvas.isFirePressed() && !GameCanvas.isLeftSoftPressed()) {
				return;
			}
			if (this.levelUpFlags[0]) {
				BattleScreen2.battleState = 30;
				return;
			}
			if (this.levelUpFlags[1]) {
				BattleScreen2.battleState = 31;
				return;
			}
			if (this.levelUpFlags[2]) {
				BattleScreen2.battleState = 32;
				return;
			}
			this.endBattle();
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Shop page, panel 2.
	 */
	private void drawItemMenu(final Graphics graphics) {
		this.drawPanel(graphics, 2, 32, 56);
	}

	/**
	 * Teardown order matters. Players out of the fight are revived and the queue reset before
	 * units and sprites are released. The image cache is cleared before the map reloads, and music
	 * and state are restored last. Scripted battles continue with InputState.state 3 and random
	 * ones with 5.
	 */
	private void endBattle() {
		for (int i = 0; i < this.playerCount; ++i) {
			this.players[i].clearStatuses();
			// Downed members get 1 HP added and are marked active again, so nobody leaves the
			// fight down.
			if (!this.players[i].active) {
				this.players[i].adjustHp(1);
				this.players[i].active = true;
			}
		}
		System.out.println("\u91cd\u7f6e\u884c\u52a8\u529b222222222222222222");
		this.resetActionQueue();
		System.out.println("\u6218\u6597\u7ed3\u675f---------");
		this.motorEffect.release();
		this.iceDragonEffect.release();
		// All three entries are the same animator, so it is released once for each slot.
		for (int j = 0; j < this.effectSprites.length; ++j) {
			this.effectSprites[j].release();
		}
		this.effectSprites = null;
		this.cureEffect.release();
		this.actionEffect.release();
		this.baodouEffect.release();
		this.defenceUpEffect.release();
		this.powerUpEffect.release();
		this.waterEffect.release();
		this.tauntsEffect.release();
		this.action22Effect.release();
		this.swordEffect.release();
		this.backgroundImage = null;
		this.fightCenterFrame.frames = null;
		this.menuFrame.frames = null;
		this.fightCenterFrame = null;
		this.menuFrame = null;
		for (int k = 0; k < this.units.size(); ++k) {
			((Combatant)this.units.elementAt(k)).release();
		}
		this.units.removeAllElements();
		this.units = null;
		for (int l = 0; l < this.playerCount; ++l) {
			this.players[l].release();
		}
		this.players = null;
		for (int n = 0; n < this.enemies.length; ++n) {
			this.enemies[n].release();
		}
		this.enemies = null;
		this.numHurtImage = null;
		this.numCriHurtImage = null;
		this.numAddHpImage = null;
		this.game.battleEnded = false;
		// The map actor that started this fight is found by name. If its type is 1, it becomes
		// type 4, inactive and not engaged, is stamped with the current time and is queued in
		// waitingActors.
		if (this.game.engagedNpc) {
			this.game.engagedNpc = false;
			final Actor actor = InputState.findActor(this.game.engagedNpcName);
			this.game.engagedNpcName = null;
			if (actor.type == 1) {
				actor.type = 4;
				actor.active = false;
				actor.engaged = false;
				actor.lastMoveTime = System.currentTimeMillis();
				GameCanvas.waitingActors.addElement(actor);
			}
		}
		GameCanvas.imageCache.clear();
		this.game.map.load(GameCanvas.currentMapName, true);
		GameCanvas.playMusic((byte)100);
		GfxUtil.collectGarbage();
		this.game.reloadImages();
		if (this.enemyBattleFlag) {
			InputState.state = 3;
		}
		else {
			InputState.state = 5;
		}
		GameCanvas.state = 18;
		// Restores the time step that startBattle copied in.
		GameCanvas.targetTimeStep = GameCanvas.timeStep;
		GameCanvas.playMusic(GameCanvas.returnMode);
	}

	/**
	 * Full-screen menu page: fill, header and frame, then the bag, skill or shop list for panel 0,
	 * 1 or 2, then the bottom bar.
	 */
	private void drawPanel(final Graphics graphics, final int panel, final int x, final int y) {
		graphics.setColor(13613947);
		graphics.fillRect(0, 0, 240, 320);
		GameScreen.drawHeader(graphics, -1);
		GfxUtil.drawTiledFrame(graphics, (Image[])null, 4, 40, 232, 264, false);
		switch (panel) {
		case 0: {
			this.game.sceneManager.drawBagList(graphics, 40, 56, 1, GameScreen.itemCursor);
			break;
		}
		case 1: {
			GameScreen.drawSkillList(graphics, this.players[this.activePlayer], 56, GameScreen.skillCursor, false, true);
			break;
		}
		case 2: {
			this.game.sceneManager.drawItemList(graphics, EquipFormula.itemNames, this.actionTable, 0, -1, true, 2, 40, 156, 56, this.cursorPos);
			GameScreen.drawMoney(graphics, 92, 290);
			break;
		}
		default:
			break;
		}
		GameScreen.drawBottomBar(graphics);
	}

	/**
	 * Bottom panel for a member: icon and portrait by spriteId, an energy warning, status icons,
	 * stats and the gauge. The portrait and icon use slot while the rest uses activePlayer, and
	 * every caller passes activePlayer.
	 */
	private void drawStatusBar(final Graphics graphics, final int slot) {
		GameCanvas.drawUiIcon(graphics, GameCanvas.activeParty[slot].spriteId, 80, 262);
		GameScreen.drawPortrait(graphics, GameCanvas.activeParty[slot].spriteId, 0, 320 - GameCanvas.headImages[GameCanvas.activeParty[slot].spriteId].getHeight());
		if (this.players[this.activePlayer].isEnergyEmpty()) {
			this.drawIcon(graphics, 0, 20, 300);
		}
		this.drawStatusIcons(graphics, this.players[this.activePlayer], 80, 280);
		GameCanvas.drawAttrStat(graphics, this.players[this.activePlayer], 144, 257);
		// stats[25] in hundreds picks the number of filled pips. A value of 250 gives 2, and 300
		// or more gives 3.
		if (this.players[this.activePlayer].stats[25] < 100) {
			this.bgTier = 0;
		}
		else if (this.players[this.activePlayer].stats[25] >= 100 && this.players[this.activePlayer].stats[25] < 200) {
			this.bgTier = 1;
		}
		else if (this.players[this.activePlayer].stats[25] >= 200 && this.players[this.activePlayer].stats[25] < 300) {
			this.bgTier = 2;
		}
		else {
			this.bgTier = 3;
		}
		// Three pips from the left half of uiIcons[20], 14 px apart from x 100, then the right
		// half drawn over the first bgTier of them.
		for (int i = 0; i < 3; ++i) {
			GfxUtil.drawRegionRotated(graphics, GameCanvas.uiIcons[20], 0, 0, GameCanvas.uiIcons[20].getWidth() / 2, GameCanvas.uiIcons[20].getHeight(), 0, 100 + i * 14, 298);
		}
		for (int j = 0; j < this.bgTier; ++j) {
			GfxUtil.drawRegionRotated(graphics, GameCanvas.uiIcons[20], GameCanvas.uiIcons[20].getWidth() / 2, 0, GameCanvas.uiIcons[20].getWidth() / 2, GameCanvas.uiIcons[20].getHeight(), 0, 100 + j * 14, 298);
		}
	}

	/**
	 * battleStateIcon has seven equal-width cells, and cell picks one. Cell 0 marks empty energy,
	 * cells 1 and 2 are statusActive[0..1], and cells from 4 are buffActive. buffActive must
	 * therefore have at most three entries.
	 */
	private void drawIcon(final Graphics graphics, final int cell, final int x, final int y) {
		GfxUtil.drawRegionRotated(graphics, this.battleStateIcon, this.battleStateIcon.getWidth() * cell / 7, 0, this.battleStateIcon.getWidth() / 7, this.battleStateIcon.getHeight(), 0, x, y);
	}

	/**
	 * Two rows of icons: active statuses 0 and 1 on the first row, and buffs on a row one icon
	 * height lower. Each drawn icon moves the next one a cell to the right, so inactive entries
	 * leave no gap.
	 */
	private void drawStatusIcons(final Graphics graphics, final Combatant unit, final int x, final int y) {
		final boolean[] statuses = new boolean[2];
		for (int k = 0; k < 2; ++k) {
			statuses[k] = unit.statusActive[k];
		}
		int shown = 0;
		for (int i = 0; i < statuses.length; ++i) {
			if (statuses[i]) {
				this.drawIcon(graphics, i + 1, x + shown * this.battleStateIcon.getWidth() / 7, y);
				++shown;
			}
		}
		final int buffY = y + this.battleStateIcon.getHeight();
		final boolean[] buffs = new boolean[unit.buffActive.length];
		for (int k = 0; k < unit.buffActive.length; ++k) {
			buffs[k] = unit.buffActive[k];
		}
		int shownBuffs = 0;
		for (int j = 0; j < buffs.length; ++j) {
			if (buffs[j]) {
				this.drawIcon(graphics, j + 4, x + shownBuffs * this.battleStateIcon.getWidth() / 7, buffY);
				++shownBuffs;
			}
		}
	}

	/**
	 * Animated marker 56 px above a party slot's home position. Its frame loops on each paint.
	 */
	private void drawTargetHighlight(final Graphics graphics, final int slot) {
		this.selectPlayerFrame.drawFrame(graphics, this.selectPlayerFrameIndex, BattleScreen2.playerPositions[slot][0], BattleScreen2.playerPositions[slot][1] - 40 - 16);
		if (this.selectPlayerFrameIndex < this.selectPlayerFrame.frameCount - 1) {
			++this.selectPlayerFrameIndex;
			return;
		}
		this.selectPlayerFrameIndex = 0;
	}

	/**
	 * Lowest active party slot, or 0 when none is active, so callers get slot 0 even when that
	 * member is down.
	 */
	private int findFirstAlivePlayer() {
		for (int i = 0; i < this.playerCount; ++i) {
			if (this.players[i] != null && this.players[i].active) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Lowest active enemy slot, or 0 when none is active.
	 */
	private int findFirstAliveEnemy() {
		for (int i = 0; i < this.enemyCount; ++i) {
			if (this.enemies[i] != null && this.enemies[i].active) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Party slot an enemy attacks. With one member it is slot 0. With two, the clock's parity
	 * picks one and falls back to the other when it is down. With three, it retries the clock
	 * modulo 3 until it hits an active slot, so at least one member must be active.
	 */
	private int pickEnemyTarget() {
		switch (this.playerCount) {
		case 1: {
			return 0;
		}
		case 2: {
			if (System.currentTimeMillis() % 2L == 0L) {
				if (this.players[0].active) {
					return 0;
				}
				return 1;
			}
			if (this.players[1].active) {
				return 1;
			}
			return 0;
		}
		case 3: {
			long pick;
			do {
				pick = System.currentTimeMillis() % 3L;
			} while (!this.players[(int)pick].active);
			return (int)pick;
		}
		default: {
			return 0;
		}
		}
	}

	/**
	 * Starts a new command round: all three partyAlive flags go back to true and the queue
	 * position back to 0.
	 */
	private void resetActionQueue() {
		System.out.println("\u91cd\u7f6e\u884c\u52a8\u529b");
		for (int i = 0; i < 3; ++i) {
			GameCanvas.partyAlive[i] = true;
		}
		this.speedIndex = 0;
	}

	/**
	 * Runs after a party action. A member with an active buff takes calcBuffedStat as damage
	 * through state 23, where paint applies it and calls resumeOrEnd. Otherwise resumeOrEnd runs
	 * immediately.
	 */
	private void startPlayerBattleAnim(final int slot) {
		if (this.players[slot].hasActiveBuff()) {
			this.damageValues = new int[this.playerCount];
			this.damageValues[slot] = this.players[slot].calcBuffedStat();
			BattleScreen2.battleState = 23;
			return;
		}
		this.resumeOrEnd();
	}

	/**
	 * Enemy counterpart of startPlayerBattleAnim, going through state 24 and resumeEnemyAttack.
	 */
	private void startEnemyBattleAnim(final int slot) {
		if (this.enemies[slot].hasActiveBuff()) {
			this.damageValues = new int[this.enemyCount];
			this.damageValues[slot] = this.enemies[slot].calcBuffedStat();
			BattleScreen2.battleState = 24;
			return;
		}
		this.resumeEnemyAttack();
	}

	/**
	 * Ticks the status timers of each active unit in the array. It is used for the party after an
	 * enemy acts and for the enemies when the enemy side resumes.
	 */
	private static void tickPlayers(final Combatant[] units) {
		for (int i = 0; i < units.length; ++i) {
			if (units[i] != null && units[i].active) {
				units[i].tickStatuses();
			}
		}
	}

	/**
	 * Continues the round after a party action. The queue goes on in state 4, or a spent queue
	 * starts a new command round in state 0. With no enemy active, beginDefeat starts the reward
	 * sequence.
	 */
	private void resumeOrEnd() {
		if (this.hasAliveEnemy()) {
			System.out.println(new StringBuffer("\u6709\u654c\u4eba\u5b58\u6d3b start battle=").append(isAllDone(GameCanvas.partyAlive)).append("/").append(this.speedIndex).toString());
			if (this.speedIndex >= this.actionOrder.length) {
				this.resetActionQueue();
				BattleScreen2.battleState = 0;
				return;
			}
			BattleScreen2.battleState = 4;
			return;
		}
		this.beginDefeat();
	}

	/**
	 * Every active member takes pose 0 with animMode 9. State 16 then lets release count to 20
	 * before the rewards.
	 */
	private void beginDefeat() {
		for (int i = 0; i < this.playerCount; ++i) {
			if (this.players[i].active) {
				this.players[i].setAnimation((byte)0);
				this.players[i].animMode = 9;
			}
		}
		BattleScreen2.battleState = 16;
	}

	/**
	 * Continues after an enemy action. With no active member the battle is lost in state 17. With
	 * enemies left, every member's energy is restored, the cursors reset to the first active
	 * units, enemy statuses tick and the queue resumes. Otherwise the rewards begin.
	 */
	private void resumeEnemyAttack() {
		int alive = 0;
		int slot = 0;
		while (true) {
			if (slot >= this.playerCount) {
				alive = 0;
				break;
			}
			if (this.players[slot].active) {
				alive = 1;
				break;
			}
			++slot;
		}
		if (alive != 0) {
			if (this.hasAliveEnemy()) {
				System.out.println("\u602a\u653b\u51fb222222");
				for (int i = 0; i < this.playerCount; ++i) {
					this.players[i].restoreEnergy();
				}
				this.activePlayer = this.findFirstAlivePlayer();
				this.targetIndex = this.findFirstAliveEnemy();
				tickPlayers(this.enemies);
				BattleScreen2.battleState = 4;
				BattleScreen2.battleSubState = 0;
				return;
			}
			this.beginDefeat();
			return;
		}
		BattleScreen2.battleState = 17;
	}

	/**
	 * Active members among the first playerCount slots.
	 */
	private int countAlivePlayers() {
		int count = 0;
		for (int i = 0; i < this.playerCount; ++i) {
			if (this.players[i].active) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Active enemies across the whole array.
	 */
	private int countAliveEnemies() {
		int count = 0;
		for (int i = 0; i < this.enemies.length; ++i) {
			if (this.enemies[i].active) {
				++count;
			}
		}
		return count;
	}

	private boolean hasAliveEnemy() {
		for (int i = 0; i < this.enemies.length; ++i) {
			if (this.enemies[i].active) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A crit happens when a roll from randomInt(100, true) falls below the member's crit rate.
	 */
	private boolean canPlayerCrit(final int slot) {
		return GfxUtil.randomInt(100, true) < this.players[slot].getCritRate();
	}

	private boolean canEnemyCrit(final int slot) {
		return GfxUtil.randomInt(100, true) < this.enemies[slot].getCritRate();
	}

	/**
	 * Computes the party member's damage before any animation, so the numbers shown during
	 * playback and the later HP change use the same values.
	 */
	private void prepareAction() {
		switch (this.turnType) {
		case 0: {
			this.damageValues = new int[this.enemyCount];
			// This roll uses the target enemy's crit rate. A success cancels the attack's damage,
			// and paint shows a knockback instead.
			this.critFlag = (GfxUtil.randomInt(100, true) < this.enemies[this.targetIndex].getCritRate());
			// Rolled separately. A crit doubles damage in calcDamage and adds 5 to the attacker's
			// gauge.
			this.playerCritFlag = this.canPlayerCrit(this.activePlayer);
			if (this.playerCritFlag) {
				this.players[this.activePlayer].addCharge(5);
			}
			if (this.critFlag) {
				this.damageValues[this.targetIndex] = 0;
				return;
			}
			this.damageValues[this.targetIndex] = this.calcDamageBetween(this.players[this.activePlayer], this.enemies[this.targetIndex]);
			return;
		}
		case 3: {
			this.playerCritFlag = this.canPlayerCrit(this.activePlayer);
			if (this.playerCritFlag) {
				this.players[this.activePlayer].addCharge(5);
			}
			Combatant[] targets;
			// A skill that is neither usable nor droppable on enemies is computed against the
			// party.
			if (!this.players[this.activePlayer].isItemUsable(this.actionIndex) && !this.players[this.activePlayer].isItemDroppable(this.actionIndex)) {
				targets = this.players;
			}
			else {
				targets = this.enemies;
			}
			this.damageValues = this.calcSkillDamage(this.players[this.activePlayer], targets, this.targetIndex, this.actionIndex);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Enemy counterpart of prepareAction, also run before the animation starts.
	 */
	private void prepareEnemyAction() {
		switch (this.turnType) {
		case 0: {
			this.damageValues = new int[this.playerCount];
			// The target's evasion roll. An evaded attack does 0 damage.
			this.counterFlag = (GfxUtil.randomInt(100, true) < this.players[this.targetIndex].getEvasion());
			this.enemyCritFlag = this.canEnemyCrit(this.activeEnemy);
			if (this.counterFlag) {
				this.damageValues[this.targetIndex] = 0;
			}
			else {
				this.damageValues[this.targetIndex] = this.calcDamageBetween(this.enemies[this.activeEnemy], this.players[this.targetIndex]);
			}
			// The target gains 5 gauge on an enemy crit and 1 otherwise, whether hit or not.
			this.players[this.targetIndex].addCharge(this.enemyCritFlag ? 5 : 1);
			return;
		}
		case 3: {
			this.enemyCritFlag = this.canEnemyCrit(this.activeEnemy);
			switch (this.enemies[this.activeEnemy].spriteId) {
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
			case 59: {
				this.damageValues = new int[this.playerCount];
				this.damageValues = this.calcSkillDamage(this.enemies[this.activeEnemy], this.players, this.targetIndex, 0);
				break;
			}
			default:
				break;
			}
			// With target -1, every active member gains the gauge.
			if (this.targetIndex != -1) {
				this.players[this.targetIndex].addCharge(this.enemyCritFlag ? 5 : 1);
				return;
			}
			for (int i = 0; i < this.players.length; ++i) {
				if (this.players[i] != null && this.players[i].active) {
					this.players[i].addCharge(this.enemyCritFlag ? 5 : 1);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Scales attack by 1500 / (defense + 1500) and doubles it when either crit flag is set. Attack
	 * 200 against defense 500 gives 200 * 1500 / 2000 = 150, or 300 on a crit. The products are
	 * int, so for a crit attack must stay below about 715,000 to avoid overflow.
	 */
	private int calcDamage(final int attack, final int defense) {
		if (!this.playerCritFlag && !this.enemyCritFlag) {
			return attack * 1500 / (defense + 1500);
		}
		return attack * 2 * 1500 / (defense + 1500);
	}

	private int calcDamageBetween(final Combatant attacker, final Combatant defender) {
		return this.calcDamage(attacker.getAttackPower(), defender.getDefense());
	}

	/**
	 * Scales attack by the skill's getBaseRange as a percentage first. Attack 200 with 120 becomes
	 * 240 before defense is applied.
	 */
	private int calcDamageTo(final Combatant attacker, final Combatant[] targets, final int target, final int skill) {
		return this.calcDamage(attacker.getAttackPower() * SkillTable.getBaseRange(attacker.slots[skill]) / 100, targets[target].getDefense());
	}

	/**
	 * One amount per target slot, and 0 for inactive targets.
	 */
	private int[] calcDamageArray(final Combatant attacker, final Combatant[] targets, final int skill) {
		final int[] values = new int[targets.length];
		for (int i = 0; i < values.length; ++i) {
			if (targets[i].active) {
				values[i] = this.calcDamageTo(attacker, targets, i, skill);
			}
			else {
				values[i] = 0;
			}
		}
		return values;
	}

	/**
	 * Builds the per-slot amounts from the skill's item type. Single-target types fill only the
	 * target slot, and area types fill every active slot. Unknown types return null, which
	 * applyEnemyDamage and applyPlayerDamage skip. Single-target types need target to be a real
	 * slot.
	 */
	private int[] calcSkillDamage(final Combatant attacker, final Combatant[] targets, final int target, final int skill) {
		int[] values = null;
		if (attacker.isItemUsable(skill)) {
			switch (attacker.getItemType(skill)) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 15: {
				(values = new int[targets.length])[target] = this.calcDamageTo(attacker, targets, target, skill);
				break;
			}
			case 9:
			case 10:
			case 11:
			case 77: {
				values = this.calcDamageArray(attacker, targets, skill);
				break;
			}
			default:
				break;
			}
		}
		else if (attacker.isSpecialSkill(skill)) {
			switch (attacker.getItemType(skill)) {
			case 50:
			case 52: {
				values = this.calcDamageArray(attacker, targets, skill);
				break;
			}
			// Type 51 puts -9999 in each party slot. applyPlayerDamage subtracts it, raising HP by
			// 9999, and applySkillResults also calls fullRestore for this type.
			case 51: {
				values = new int[targets.length];
				for (int i = 0; i < this.playerCount; ++i) {
					values[i] = -9999;
				}
				break;
			}
			default:
				break;
			}
		}
		else {
			switch (attacker.getItemType(skill)) {
			case 7:
			case 17: {
				(values = new int[targets.length])[target] = this.players[this.activePlayer].calcSkillDamage(this.players[target], skill);
				break;
			}
			case 8: {
				values = new int[targets.length];
				for (int j = 0; j < this.playerCount; ++j) {
					if (this.players[j].active) {
						values[j] = this.players[this.activePlayer].calcSkillDamage(this.players[j], skill);
					}
				}
				break;
			}
			default:
				break;
			}
		}
		return values;
	}

	/**
	 * Applies a finished party action. command is the command code and skill the skill slot.
	 */
	private void applySkillResults(final int command, final int skill) {
		switch (command) {
		case 0: {
			this.applyEnemyDamage();
			// statusActive[2] heals the attacker by damage * agility / 100. For example, 80 damage
			// with agility 25 heals 20.
			if (this.players[this.activePlayer].statusActive[2] && this.damageValues != null) {
				final int heal = this.damageValues[this.targetIndex] * this.players[this.activePlayer].getAgility() / 100;
				this.players[this.activePlayer].adjustHp(heal);
				return;
			}
			break;
		}
		case 3: {
			// Same side choice as prepareAction.
			if (!this.players[this.activePlayer].isItemUsable(skill) && !this.players[this.activePlayer].isItemDroppable(skill)) {
				this.applyPlayerDamage();
			}
			else {
				this.applyEnemyDamage();
			}
			// After the damage, the item type adds a side effect. Types 1 to 3 buff one enemy, 9
			// to 11 every enemy, 12 to 14 the target member, 15 sets the enemy's pending skill,
			// and 17 heals the caster by the damage dealt.
			switch (this.players[this.activePlayer].getItemType(skill)) {
			case 1: {
				this.enemies[this.targetIndex].setBuffOne(this.players[this.activePlayer].getSlotValue(skill));
				break;
			}
			case 2: {
				this.enemies[this.targetIndex].setBuffTwo(this.players[this.activePlayer].getSlotValue(skill));
				break;
			}
			case 3: {
				this.enemies[this.targetIndex].setBuffThree(this.players[this.activePlayer].getSlotValue(skill));
				break;
			}
			case 7:
			case 8: {
				break;
			}
			case 9: {
				for (int i = 0; i < this.enemyCount; ++i) {
					this.enemies[i].setBuffTwo(this.players[this.activePlayer].getSlotValue(skill));
				}
				break;
			}
			case 10: {
				for (int j = 0; j < this.enemyCount; ++j) {
					this.enemies[j].setBuffOne(this.players[this.activePlayer].getSlotValue(skill));
				}
				break;
			}
			case 11: {
				for (int k = 0; k < this.enemyCount; ++k) {
					this.enemies[k].setBuffThree(this.players[this.activePlayer].getSlotValue(skill));
				}
				break;
			}
			case 12: {
				this.players[this.targetIndex].setEvadeBuff(this.players[this.activePlayer].getItemPower(skill));
				break;
			}
			case 13: {
				this.players[this.targetIndex].setAttackBuff(this.players[this.activePlayer].getSlotValue(skill));
				break;
			}
			case 14: {
				this.players[this.targetIndex].setShield(this.players[this.activePlayer].getSlotValue(skill));
				break;
			}
			case 15: {
				this.enemies[this.targetIndex].setPendingSkill(this.players[this.activePlayer].getSlotValue(skill));
				break;
			}
			case 16: {
				this.players[0].applyItemBonus(skill);
				break;
			}
			case 17: {
				this.players[this.activePlayer].adjustHp(this.damageValues[this.targetIndex]);
				break;
			}
			case 51: {
				for (int l = 0; l < this.playerCount; ++l) {
					if (this.players[l] != null) {
						this.players[l].fullRestore();
					}
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		// The item is read from the bag cursor again, so the cursor must still point at it. Then
		// each active member's pose is refreshed from HP.
		case 5: {
			GameScreen.useItem(this.players[this.targetIndex], EquipFormula.findItemAt(EquipFormula.inventory, GameScreen.itemCursor + GameScreen.scrollOffset, 1, true, 0));
			for (int slot = 0; slot < this.playerCount; ++slot) {
				if (this.players[slot].active) {
					updatePlayerStatus(this.players[slot]);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Enemy counterpart of applySkillResults. command is turnType and skill the skill index, which the
	 * queue sets to 0 for enemies.
	 */
	private void applyEnemySkill(final int command, final int skill) {
		switch (command) {
		case 0: {
			this.applyPlayerDamage();
			return;
		}
		case 3: {
			this.applyPlayerDamage();
			// The side effects mirror applySkillResults with the sides swapped. Type 17 lowers the
			// acting enemy's HP by the damage it dealt.
			switch (this.enemies[this.activeEnemy].getItemType(skill)) {
			case 1: {
				this.players[this.targetIndex].setBuffOne(this.enemies[this.activeEnemy].getSlotValue(skill));
				return;
			}
			case 2: {
				this.players[this.targetIndex].setBuffTwo(this.enemies[this.activeEnemy].getSlotValue(skill));
				return;
			}
			case 3: {
				this.players[this.targetIndex].setBuffThree(this.enemies[this.activeEnemy].getSlotValue(skill));
				return;
			}
			case 7:
			case 8: {
				return;
			}
			case 9: {
				for (int i = 0; i < this.enemyCount; ++i) {
					this.players[i].setBuffTwo(this.enemies[this.activeEnemy].getSlotValue(skill));
				}
				return;
			}
			case 10: {
				for (int j = 0; j < this.enemyCount; ++j) {
					this.players[j].setBuffOne(this.enemies[this.activeEnemy].getSlotValue(skill));
				}
				return;
			}
			case 11: {
				for (int k = 0; k < this.enemyCount; ++k) {
					this.players[k].setBuffThree(this.enemies[this.activeEnemy].getSlotValue(skill));
				}
				return;
			}
			case 12: {
				this.enemies[this.targetIndex].setEvadeBuff(this.enemies[this.activeEnemy].getItemPower(skill));
				return;
			}
			case 13: {
				this.enemies[this.targetIndex].setAttackBuff(this.enemies[this.activeEnemy].getSlotValue(skill));
				return;
			}
			case 14: {
				this.enemies[this.targetIndex].setShield(this.enemies[this.activeEnemy].getSlotValue(skill));
				return;
			}
			case 15: {
				this.enemies[this.targetIndex].setPendingSkill(this.enemies[this.activeEnemy].getSlotValue(skill));
				return;
			}
			case 16: {
				this.enemies[0].applyItemBonus(skill);
				return;
			}
			case 17: {
				this.enemies[this.activeEnemy].adjustHp(-this.damageValues[this.targetIndex]);
				return;
			}
			default: {
				return;
			}
			}
		}
		default:
			break;
		}
	}

	/**
	 * Sets the pose from HP. At 0 or below the unit is down (pose 4, inactive), up to a third of
	 * max HP it shows the hurt pose 5, and above that it is idle. With max HP 90, 30 gives pose 5
	 * and 31 gives pose 0.
	 */
	private static void updatePlayerStatus(final Combatant unit) {
		if (unit.stats[1] <= 0) {
			unit.active = false;
			unit.setAnimation((byte)4);
			unit.animMode = 4;
			return;
		}
		if (unit.stats[1] <= unit.getMaxHealth() / 3 && unit.stats[1] > 0) {
			unit.setAnimation((byte)5);
			unit.animMode = 5;
			return;
		}
		if (unit.stats[1] > unit.getMaxHealth() / 3) {
			unit.setAnimation((byte)0);
			unit.animMode = 0;
		}
	}

	/**
	 * Subtracts each slot's amount from active members and refreshes their pose. damageValues must
	 * have at least playerCount entries.
	 */
	private void applyPlayerDamage() {
		if (this.damageValues != null) {
			for (int i = 0; i < this.playerCount; ++i) {
				if (this.players[i].active) {
					this.players[i].adjustHp(-this.damageValues[i]);
					updatePlayerStatus(this.players[i]);
				}
			}
		}
	}

	/**
	 * Subtracts the amounts from active enemies. An enemy reaching 0 HP becomes inactive and loses
	 * its sprite, and its slot's death effect restarts from frame 0.
	 */
	private void applyEnemyDamage() {
		System.out.println(new StringBuffer("battle_hurt=").append(this.damageValues).toString());
		if (this.damageValues != null) {
			for (int i = 0; i < this.enemies.length; ++i) {
				if (this.enemies[i].active) {
					this.enemies[i].adjustHp(-this.damageValues[i]);
					if (this.enemies[i].stats[1] <= 0) {
						this.enemies[i].active = false;
						this.enemies[i].hasSprite = false;
						this.effectVisible[i] = true;
						this.effectSprites[i].action = 0;
						this.effectSprites[i].frame = 0;
						this.enemies[i].animMode = 4;
					}
				}
			}
		}
	}

	/**
	 * Housekeeping plus one animation step. It drops buffers outside their states, turns the state
	 * 16 delay into rewards, then advances every unit and reacts when an animation completes,
	 * which is where queued actions are applied and the turn moves on.
	 */
	public final void release() {
		// The snapshot is only needed in state 25.
		if (BattleScreen2.battleState != 25) {
			this.frameBuffer = null;
			this.firstFrame = true;
			this.effectRenderer = null;
		}
		// Damage numbers live only during playback in states 5 and 12.
		if (BattleScreen2.battleState != 5 && BattleScreen2.battleState != 12) {
			this.hurtPhase = null;
			this.hurtShown = null;
			this.hurtX = null;
			this.hurtY = null;
			this.hurtValue = null;
			this.hurtCount = 0;
		}
		if (BattleScreen2.battleState == 16) {
			if (this.victoryTimer >= 20) {
				this.victoryTimer = 0;
				BattleScreen2.battleState = 60;
				this.levelUpFlags = new boolean[3];
				for (int i = 0; i < 3; ++i) {
					this.levelUpFlags[i] = false;
				}
				// Rows are indexed by spriteId, so each character lands in its own row whatever
				// slot it occupies.
				this.statsBefore = new int[3][5];
				for (int j = 0; j < this.playerCount; ++j) {
					this.statsBefore[this.players[j].spriteId][0] = this.players[j].stats[20];
					this.statsBefore[this.players[j].spriteId][1] = this.players[j].getMaxHealth();
					this.statsBefore[this.players[j].spriteId][2] = this.players[j].getMaxMana();
					this.statsBefore[this.players[j].spriteId][3] = this.players[j].getAttackPower();
					this.statsBefore[this.players[j].spriteId][4] = this.players[j].getDefense();
				}
				// The totals come from each enemy's getBaseHealth and getBaseMana.
				this.expGained = 0;
				this.moneyGained = 0;
				this.itemDrops = new short[this.enemyCount];
				for (int k = 0; k < this.enemies.length; ++k) {
					this.expGained += this.enemies[k].getBaseHealth();
					this.moneyGained += this.enemies[k].getBaseMana();
					// Each enemy drops one pickRandomSkill item on a one-in-two roll, and
					// otherwise -1.
					this.itemDrops[k] = ((GfxUtil.randomInt(2, true) == 0) ? this.enemies[k].pickRandomSkill() : (short)-1);
				}
				int scaledExp;
				int enemyLevels = 0;
				int partyLevels = 0;
				for (int l = 0; l < this.players.length; ++l) {
					if (this.players[l] != null) {
						partyLevels += this.players[l].stats[20];
					}
				}
				// Party average level minus enemy average level sets the scale. A gap of 7 gives 1
				// point, 4 halves the total, -4 gives 1.5 times and -6 doubles it. With 40
				// experience and a gap of -4, each member gets 60.
				final int partyAverage = partyLevels / this.players.length;
				for (int enemy = 0; enemy < this.enemies.length; ++enemy) {
					enemyLevels += this.enemies[enemy].stats[20];
				}
				// scales experience by the level gap between party and enemies
				final int levelGap;
				if ((levelGap = partyAverage - enemyLevels / this.enemies.length) > 5) {
					scaledExp = 1;
				}
				else if (levelGap > 3 && levelGap <= 5) {
					scaledExp = this.expGained / 2;
				}
				else if (levelGap < -3 && levelGap >= -5) {
					scaledExp = this.expGained * 3 / 2;
				}
				else if (levelGap < -5) {
					scaledExp = this.expGained << 1;
				}
				else {
					scaledExp = this.expGained;
				}
				this.expGained = scaledExp;
				// Only members still active gain. Each gets the full amount as experience and as
				// cultivation.
				for (int slot = 0; slot < this.playerCount; ++slot) {
					if (this.players[slot].active) {
						final boolean leveledUp = this.players[slot].addExperience(this.expGained);
						this.players[slot].addCultivation(this.expGained);
						if (leveledUp) {
							this.levelUpFlags[this.players[slot].spriteId] = true;
						}
					}
				}
				EquipFormula.addGold(this.moneyGained);
				for (int drop = 0; drop < this.itemDrops.length; ++drop) {
					EquipFormula.addItem(this.itemDrops[drop], (short)1);
				}
				// Captured after the gains, so the level-up screens can show before and after.
				this.statsAfter = new int[3][5];
				for (int slot = 0; slot < this.playerCount; ++slot) {
					this.statsAfter[this.players[slot].spriteId][0] = this.players[slot].stats[20];
					this.statsAfter[this.players[slot].spriteId][1] = this.players[slot].getMaxHealth();
					this.statsAfter[this.players[slot].spriteId][2] = this.players[slot].getMaxMana();
					this.statsAfter[this.players[slot].spriteId][3] = this.players[slot].getAttackPower();
					this.statsAfter[this.players[slot].spriteId][4] = this.players[slot].getDefense();
				}
			}
			else {
				++this.victoryTimer;
			}
		}
		// Party animations. The reactions below wait until a unit's looping flag is set.
		for (int slot = 0; slot < this.playerCount; ++slot) {
			this.players[slot].advanceAnimation();
			// A finished hit reaction returns the unit to idle.
			if (this.players[slot].looping && this.players[slot].animMode == 1) {
				this.players[slot].setAnimation((byte)0);
				this.players[slot].animMode = 0;
			}
			if (this.players[slot].looping) {
				switch (this.players[slot].animMode) {
				// The approach is over, so the attack or skill animation is picked and the unit
				// stands beside the target. The choice reads players[activePlayer] while writing
				// players[slot]; only the active member is ever in animMode 2.
				case 2: {
					switch (this.players[this.activePlayer].spriteId) {
					case 0: {
						if (this.turnType == 0) {
							if (this.playerCritFlag) {
								this.players[slot].setAnimation((byte)7);
								this.players[slot].animMode = 7;
								break;
							}
							this.players[slot].setAnimation((byte)6);
							this.players[slot].animMode = 6;
							break;
						}
						// For spriteId 0 skills, slots 0 to 2 use animations 8 to 10, slots 3 to 5
						// combo scripts and slot 6 animation 11. All of them end in animMode 8.
						switch (this.actionIndex) {
						case 0: {
							this.players[this.activePlayer].setAnimation((byte)8);
							this.players[slot].animMode = 8;
							break;
						}
						case 1: {
							this.players[this.activePlayer].setAnimation((byte)9);
							this.players[slot].animMode = 8;
							break;
						}
						case 2: {
							this.players[this.activePlayer].setAnimation((byte)10);
							this.players[slot].animMode = 8;
							break;
						}
						case 3: {
							this.setCombo(this.comboA, (byte)8, slot, false);
							break;
						}
						case 4: {
							this.setCombo(this.comboB, (byte)8, slot, false);
							break;
						}
						case 5: {
							this.setCombo(this.comboB, (byte)8, slot, false);
							break;
						}
						case 6: {
							this.players[this.activePlayer].setAnimation((byte)11);
							this.players[slot].animMode = 8;
							break;
						}
						default:
							break;
						}
						break;
					}
					case 1: {
						if (this.turnType == 0) {
							if (this.playerCritFlag) {
								this.players[slot].setAnimation((byte)7);
								this.players[slot].animMode = 7;
								break;
							}
							this.players[slot].setAnimation((byte)6);
							this.players[slot].animMode = 6;
						}
						break;
					}
					case 2: {
						if (this.turnType == 0) {
							if (this.playerCritFlag) {
								this.players[slot].setAnimation((byte)7);
								this.players[slot].animMode = 7;
								break;
							}
							this.players[slot].setAnimation((byte)6);
							this.players[slot].animMode = 6;
						}
						break;
					}
					default:
						break;
					}
					switch (this.players[this.activePlayer].spriteId) {
					case 0: {
						if (this.turnType == 0) {
							// The attacker stands in front of the target's slot: 40 px past it
							// plus getWidth for a normal attack, and 20 px for skills.
							this.players[slot].setPosition(BattleScreen2.enemyPositions[this.targetIndex][0] + this.enemies[this.targetIndex].getWidth() + 40, BattleScreen2.enemyPositions[this.targetIndex][1] + 2);
							break;
						}
						this.players[slot].setPosition(BattleScreen2.enemyPositions[this.targetIndex][0] + this.enemies[this.targetIndex].getWidth() + 20, BattleScreen2.enemyPositions[this.targetIndex][1] + 2);
						break;
					}
					case 1: {
						if (this.turnType == 0) {
							this.players[slot].setPosition(BattleScreen2.enemyPositions[this.targetIndex][0] + this.enemies[this.targetIndex].getWidth() + 5, BattleScreen2.enemyPositions[this.targetIndex][1] + 2);
						}
						break;
					}
					case 2: {
						if (this.turnType == 0) {
							this.players[slot].setPosition(BattleScreen2.enemyPositions[this.targetIndex][0] + this.enemies[this.targetIndex].getWidth() + 5, BattleScreen2.enemyPositions[this.targetIndex][1] + 2);
						}
						break;
					}
					default:
						break;
					}
					break;
				}
				// Back home after a normal attack: the attack is applied and the turn continues.
				// The state set here is replaced inside startPlayerBattleAnim.
				case 3: {
					this.resetPlayerStatus();
					BattleScreen2.battleState = 0;
					this.applySkillResults(this.turnType, this.actionIndex);
					this.startPlayerBattleAnim(this.activePlayer);
					break;
				}
				// The attack animation is over. The return starts from the home slot, and a
				// knocked-back enemy is put home.
				case 6:
				case 7: {
					this.players[slot].animMode = 3;
					this.players[slot].setAnimation((byte)3);
					this.players[slot].setPosition(BattleScreen2.playerPositions[this.activePlayer][0], BattleScreen2.playerPositions[this.activePlayer][1]);
					if (this.critFlag) {
						this.enemies[this.targetIndex].setPosition(BattleScreen2.enemyPositions[this.targetIndex][0], BattleScreen2.enemyPositions[this.targetIndex][1]);
						this.critFlag = false;
					}
					break;
				}
				// The skill is done: it is applied, the turn continues and the background comes
				// back after combos.
				case 8: {
					switch (this.players[slot].spriteId) {
					case 0: {
						this.resetPlayerStatus();
						this.applySkillResults(this.turnType, this.actionIndex);
						this.startPlayerBattleAnim(this.activePlayer);
						System.out.println("\u6280\u80fd\u5b8c\u6bd5");
						this.players[slot].setPosition(BattleScreen2.playerPositions[this.activePlayer][0], BattleScreen2.playerPositions[this.activePlayer][1]);
						this.showBackground = true;
						break;
					}
					case 1: {
						this.resetPlayerStatus();
						this.applySkillResults(this.turnType, this.actionIndex);
						this.startPlayerBattleAnim(this.activePlayer);
						this.showBackground = true;
						break;
					}
					case 2: {
						this.resetPlayerStatus();
						this.applySkillResults(this.turnType, this.actionIndex);
						this.startPlayerBattleAnim(this.activePlayer);
						this.showBackground = true;
						break;
					}
					default:
						break;
					}
					// An area skill leaves targetIndex at -1. It is replaced so that later code
					// indexing enemies gets a real slot.
					if (this.targetIndex == -1) {
						this.targetIndex = this.findFirstAliveEnemy();
					}
					break;
				}
				default:
					break;
				}
			}
		}
		// Enemy animations. Only the acting enemy's cycle moves the action forward.
		for (int slot = 0; slot < this.enemyCount; ++slot) {
			this.enemies[slot].advanceAnimation();
			if (this.enemies[slot].looping && this.enemies[slot].animMode == 1) {
				this.enemies[slot].setAnimation((byte)0);
				this.enemies[slot].animMode = 0;
			}
			if (slot == this.activeEnemy && this.enemies[slot].looping) {
				// Approach done: attack pose 6, placed just left of the target member's home.
				if (this.enemies[slot].animMode == 2) {
					this.enemies[slot].setAnimation((byte)6);
					this.enemies[slot].animMode = 6;
					this.enemies[slot].setPosition(BattleScreen2.playerPositions[this.targetIndex][0] - this.enemies[slot].getWidth(), BattleScreen2.playerPositions[this.targetIndex][1] + 2);
				}
				else if (this.enemies[slot].animMode == 6) {
					this.enemies[slot].setAnimation((byte)3);
					this.enemies[slot].animMode = 3;
					this.enemies[slot].setPosition(BattleScreen2.enemyPositions[this.activeEnemy][0], BattleScreen2.enemyPositions[this.activeEnemy][1]);
					if (this.counterFlag) {
						this.counterFlag = false;
						this.players[this.targetIndex].setPosition(BattleScreen2.playerPositions[this.targetIndex][0], BattleScreen2.playerPositions[this.targetIndex][1]);
					}
				}
				else if (this.enemies[slot].animMode == 8) {
					this.enemies[slot].setAnimation((byte)0);
					this.enemies[slot].animMode = 0;
					this.applyEnemySkill(this.turnType, this.actionIndex);
					this.startEnemyBattleAnim(this.activeEnemy);
				}
				else if (this.enemies[slot].animMode == 3) {
					this.enemies[slot].setAnimation((byte)0);
					this.enemies[slot].animMode = 0;
					this.applyEnemySkill(this.turnType, this.actionIndex);
					this.startEnemyBattleAnim(this.activeEnemy);
				}
			}
		}
		if (BattleScreen2.battleState == 7) {
			this.startPlayerBattleAnim(this.activePlayer);
		}
	}

	/**
	 * Reveals one item number, and does nothing when the arrays are absent.
	 */
	private void markDamageShown(final int index) {
		if (this.dmgShown != null) {
			this.dmgShown[index] = true;
		}
	}

	/**
	 * Builds the damage-number arrays for hurtCount hits. onPlayer decides whether single-target
	 * numbers sit on a party member or on an enemy. Every number starts 10 px above its unit.
	 */
	private void setHurtPositions(final boolean onPlayer) {
		this.hurtX = new int[this.hurtCount];
		this.hurtY = new int[this.hurtCount];
		this.hurtPhase = new int[this.hurtCount];
		this.hurtShown = new boolean[this.hurtCount];
		this.hurtValue = new int[this.hurtCount];
		int enemy = 0;
		for (int i = 0; i < this.hurtCount; ++i) {
			this.hurtShown[i] = false;
			// With target -1, each index takes the next active enemy in slot order at full value
			// and shows at once. hurtCount must not exceed the active enemies, and callers pass
			// countAliveEnemies.
			if (this.targetIndex == -1) {
				while (true) {
					if (this.enemies[enemy].active) {
						this.hurtShown[i] = true;
						this.hurtValue[i] = this.damageValues[enemy];
						this.hurtX[i] = this.enemies[enemy].posX;
						this.hurtY[i] = this.enemies[enemy].posY - 10;
						++enemy;
						break;
					}
					++enemy;
				}
			}
			else {
				// Integer split of the target's damage. 50 over 6 hits shows 8 on each number.
				this.hurtValue[i] = this.damageValues[this.targetIndex] / this.hurtCount;
				if (onPlayer) {
					this.hurtX[i] = this.players[this.targetIndex].posX;
					this.hurtY[i] = this.players[this.targetIndex].posY - 10;
				}
				else {
					this.hurtX[i] = this.enemies[this.targetIndex].posX;
					this.hurtY[i] = this.enemies[this.targetIndex].posY - 10;
				}
			}
		}
	}

	/**
	 * Reveals one damage number, and does nothing when the arrays are absent.
	 */
	private void markEffectShown(final int index) {
		if (this.hurtShown != null) {
			this.hurtShown[index] = true;
		}
	}

	private void showSkillEffect(final Graphics graphics, final int hitFrame) {
		// hitFrame is the enemy animation frame on which the single hit lands. An evaded attack shifts
		// the target by counterOffset instead, and release() puts it back.
		if (this.enemies[this.activeEnemy].frame == hitFrame) {
			if (this.counterFlag) {
				this.players[this.targetIndex].shift(this.counterOffset, 0);
				return;
			}
			this.swordEffect.action = 3;
			this.swordEffect.frame = 0;
			this.swordEffect.drawAndAdvance(graphics, this.players[this.targetIndex].posX, this.players[this.targetIndex].posY - 10);
			this.hurtCount = 1;
			this.setHurtPositions(true);
			this.markEffectShown(0);
			this.players[this.targetIndex].setAnimation((byte)1);
			this.players[this.targetIndex].animMode = 1;
		}
	}

	/**
	 * Hit timing for a spriteId 1 active player. Frames of its animation reveal hurt numbers and
	 * start the skill sprites.
	 */
	private void drawPlayerSkill(final Graphics graphics) {
		switch (this.players[this.activePlayer].action) {
		case 6:
		case 7: {
			// Normal attack: one full hit on frame 5, or the crit knockback.
			if (this.players[this.activePlayer].frame == 5) {
				if (this.critFlag) {
					this.enemies[this.targetIndex].shift(-this.knockbackDistance, 0);
					return;
				}
				this.hurtCount = 1;
				this.setHurtPositions(false);
				this.markEffectShown(0);
				this.enemies[this.targetIndex].setAnimation((byte)1);
				this.enemies[this.targetIndex].animMode = 1;
				this.swordEffect.action = 3;
				this.swordEffect.frame = 0;
				this.swordEffect.drawAndAdvance(graphics, this.enemies[this.targetIndex].posX - 5, this.enemies[this.targetIndex].posY - 15);
				return;
			}
			break;
		}
		// Animation 8: two half hits at frames 12 and 19, with effect action 2.
		case 8: {
			if (this.players[this.activePlayer].frame == 12) {
				this.hurtCount = 2;
				this.actionEffectActive = true;
				this.actionEffect.action = 2;
				this.actionEffect.frame = 0;
				this.setHurtPositions(false);
				this.markEffectShown(0);
				this.enemies[this.targetIndex].setAnimation((byte)1);
				this.enemies[this.targetIndex].animMode = 1;
			}
			if (this.players[this.activePlayer].frame == 19) {
				this.markEffectShown(1);
				this.enemies[this.targetIndex].setAnimation((byte)1);
				this.enemies[this.targetIndex].animMode = 1;
				return;
			}
			break;
		}
		// Animation 9: hits at frames 8 and 14, and the effect stops at frame 19.
		case 9: {
			if (this.players[this.activePlayer].frame == 8) {
				this.hurtCount = 2;
				this.actionEffectActive = true;
				this.actionEffect.action = 1;
				this.actionEffect.frame = 0;
				this.setHurtPositions(false);
				this.markEffectShown(0);
				this.enemies[this.targetIndex].setAnimation((byte)1);
				this.enemies[this.targetIndex].animMode = 1;
			}
			if (this.players[this.activePlayer].frame == 14) {
				this.markEffectShown(1);
				this.enemies[this.targetIndex].setAnimation((byte)1);
				this.enemies[this.targetIndex].animMode = 1;
			}
			if (this.players[this.activePlayer].frame == 19) {
				this.actionEffectActive = false;
				return;
			}
			break;
		}
		// Animation 10. Skill slot 1 hits every active enemy at frame 13, and other slots hit the
		// target twice, at 13 and 16. Frame 18 and later stop both effects.
		case 10: {
			if (this.actionIndex == 1) {
				if (this.players[this.activePlayer].frame == 13) {
					this.hurtCount = this.countAliveEnemies();
					this.areaEffectActive = true;
					this.actionEffect.action = 3;
					this.actionEffect.frame = 0;
					this.setHurtPositions(false);
					this.markEffectShown(0);
					for (int i = 0; i < this.enemyCount; ++i) {
						if (this.enemies[i].active) {
							this.enemies[i].setAnimation((byte)1);
							this.enemies[i].animMode = 1;
						}
					}
				}
			}
			else {
				if (this.players[this.activePlayer].frame == 13) {
					this.hurtCount = 2;
					this.actionEffectActive = true;
					this.actionEffect.action = 3;
					this.actionEffect.frame = 0;
					this.setHurtPositions(false);
					this.markEffectShown(0);
					this.enemies[this.targetIndex].setAnimation((byte)1);
					this.enemies[this.targetIndex].animMode = 1;
				}
				if (this.players[this.activePlayer].frame == 16) {
					this.markEffectShown(1);
					this.enemies[this.targetIndex].setAnimation((byte)1);
					this.enemies[this.targetIndex].animMode = 1;
				}
			}
			if (this.players[this.activePlayer].frame >= 18) {
				this.actionEffectActive = false;
				this.areaEffectActive = false;
				return;
			}
			break;
		}
		// Animation 11 heal: at frame 6, one number per active member. With target -1 each shows
		// that member's amount; otherwise every entry shows the target's amount divided by the
		// count, at the same spot.
		case 11: {
			if (this.players[this.activePlayer].frame == 6) {
				this.hpCount = this.countAlivePlayers();
				this.hpX = new int[this.hpCount];
				this.hpY = new int[this.hpCount];
				this.hpPhase = new int[this.hpCount];
				this.hpShown = new boolean[this.hpCount];
				this.hpValue = new int[this.hpCount];
				int l = 0;
				for (int j = 0; j < this.hpCount; ++j) {
					this.hpShown[j] = false;
					if (this.targetIndex == -1) {
						while (true) {
							if (this.players[l].active) {
								this.hpShown[j] = true;
								this.hpValue[j] = this.damageValues[l];
								this.hpX[j] = this.players[l].posX - 10;
								this.hpY[j] = this.players[l].posY - 30;
								++l;
								break;
							}
							++l;
						}
					}
					else {
						this.hpValue[j] = this.damageValues[this.targetIndex] / this.hpCount;
						this.hpX[j] = this.players[this.targetIndex].posX - 10;
						this.hpY[j] = this.players[this.targetIndex].posY - 30;
					}
				}
				// Only the first entry is revealed here, and in the -1 case all entries are
				// already shown.
				if (this.hpShown != null) {
					this.hpShown[0] = true;
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Hit timing for a spriteId 2 active player, read from the player's own animation.
	 */
	private void drawEnemySkill(final Graphics graphics) {
		switch (this.players[this.activePlayer].action) {
		case 6:
		case 7: {
			// Normal attack: three hits at frames 3, 5 and 9, each a third of the damage. On a
			// crit only the knockback at frame 3 happens.
			if (this.players[this.activePlayer].frame == 3) {
				if (this.critFlag) {
					this.enemies[this.targetIndex].shift(-this.knockbackDistance, 0);
					return;
				}
				this.swordEffect.action = 3;
				this.swordEffect.frame = 0;
				this.swordEffect.drawAndAdvance(graphics, this.enemies[this.targetIndex].posX - 5, this.enemies[this.targetIndex].posY - 15);
				this.hurtCount = 3;
				this.setHurtPositions(false);
				this.markEffectShown(0);
				this.enemies[this.targetIndex].setAnimation((byte)1);
				this.enemies[this.targetIndex].animMode = 1;
				return;
			}
			if (this.players[this.activePlayer].frame == 5) {
				if (!this.critFlag) {
					this.swordEffect.action = 2;
					this.swordEffect.frame = 0;
					this.swordEffect.drawAndAdvance(graphics, this.enemies[this.targetIndex].posX - 5, this.enemies[this.targetIndex].posY - 15);
					this.markEffectShown(1);
					this.enemies[this.targetIndex].setAnimation((byte)1);
					this.enemies[this.targetIndex].animMode = 1;
					return;
				}
				break;
			}
			if (this.players[this.activePlayer].frame == 9 && !this.critFlag) {
				this.swordEffect.action = 1;
				this.swordEffect.frame = 0;
				this.swordEffect.drawAndAdvance(graphics, this.enemies[this.targetIndex].posX - 5, this.enemies[this.targetIndex].posY - 15);
				this.markEffectShown(2);
				this.enemies[this.targetIndex].setAnimation((byte)1);
				this.enemies[this.targetIndex].animMode = 1;
				return;
			}
			break;
		}
		// Skill animations 8 to 10 start the area sprite on one frame and hit every active enemy a
		// few frames later. The sprite stops at frame 15 or 26.
		case 8: {
			if (this.players[this.activePlayer].frame == 8) {
				this.areaEffectActive = true;
				this.action22Effect.action = 0;
				this.action22Effect.frame = 0;
			}
			if (this.players[this.activePlayer].frame == 10) {
				this.hurtCount = this.countAliveEnemies();
				this.setHurtPositions(false);
				this.markEffectShown(0);
				for (int i = 0; i < this.enemyCount; ++i) {
					if (this.enemies[i].active) {
						this.enemies[i].setAnimation((byte)1);
						this.enemies[i].animMode = 1;
					}
				}
			}
			if (this.players[this.activePlayer].frame >= 15) {
				this.areaEffectActive = false;
				return;
			}
			break;
		}
		case 9: {
			if (this.players[this.activePlayer].frame == 17) {
				this.areaEffectActive = true;
				this.action22Effect.action = 1;
				this.action22Effect.frame = 0;
			}
			if (this.players[this.activePlayer].frame == 19) {
				this.hurtCount = this.countAliveEnemies();
				this.setHurtPositions(false);
				this.markEffectShown(0);
				for (int i = 0; i < this.enemyCount; ++i) {
					if (this.enemies[i].active) {
						this.enemies[i].setAnimation((byte)1);
						this.enemies[i].animMode = 1;
					}
				}
			}
			if (this.players[this.activePlayer].frame >= 26) {
				this.areaEffectActive = false;
				return;
			}
			break;
		}
		case 10: {
			if (this.players[this.activePlayer].frame == 14) {
				this.areaEffectActive = true;
				this.action22Effect.action = 2;
				this.action22Effect.frame = 0;
			}
			if (this.players[this.activePlayer].frame == 20) {
				this.hurtCount = this.countAliveEnemies();
				this.setHurtPositions(false);
				this.markEffectShown(0);
				for (int i = 0; i < this.enemyCount; ++i) {
					if (this.enemies[i].active) {
						this.enemies[i].setAnimation((byte)1);
						this.enemies[i].animMode = 1;
					}
				}
			}
			if (this.players[this.activePlayer].frame >= 26) {
				this.areaEffectActive = false;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Starts the animation for a spriteId 1 player. Combos 3 to 5 interleave pose 3 between skill
	 * poses and hide the background, and endBattle or the end of the skill restores it.
	 */
	private void startPlayerSkill() {
		if (this.turnType == 3) {
			switch (this.actionIndex) {
			case 0: {
				this.players[this.activePlayer].setAnimation((byte)8);
				this.players[this.activePlayer].animMode = 8;
				return;
			}
			case 1: {
				this.players[this.activePlayer].setAnimation((byte)10);
				this.players[this.activePlayer].animMode = 8;
				return;
			}
			case 2: {
				this.players[this.activePlayer].setAnimation((byte)9);
				this.players[this.activePlayer].animMode = 8;
				return;
			}
			case 3: {
				this.showBackground = false;
				this.players[this.activePlayer].setScript(new byte[] { 8, 3, 9, 3 });
				this.players[this.activePlayer].animMode = 8;
				return;
			}
			case 4: {
				this.showBackground = false;
				this.players[this.activePlayer].setScript(new byte[] { 9, 3, 10, 3 });
				this.players[this.activePlayer].animMode = 8;
				return;
			}
			case 5: {
				this.showBackground = false;
				this.players[this.activePlayer].setScript(new byte[] { 8, 3, 9, 3, 10, 3 });
				this.players[this.activePlayer].animMode = 8;
				return;
			}
			// Skill 6 also restarts the heal sprite that drawMultiTargetEffects draws on each
			// member.
			case 6: {
				this.players[this.activePlayer].setAnimation((byte)11);
				this.players[this.activePlayer].animMode = 8;
				this.cureEffect.action = 1;
				this.cureEffect.frame = 0;
				break;
			}
			default:
				break;
			}
			return;
		}
		if (this.turnType == 0) {
			this.players[this.activePlayer].setAnimation((byte)2);
			this.players[this.activePlayer].animMode = 2;
		}
	}

	/**
	 * Starts the animation for a spriteId 2 player. Here skill 3 is a single pose and the combos
	 * are skills 4 to 6.
	 */
	private void startEnemyAttack() {
		if (this.turnType == 3) {
			switch (this.actionIndex) {
			case 0: {
				this.players[this.activePlayer].setAnimation((byte)8);
				this.players[this.activePlayer].animMode = 8;
				return;
			}
			case 1: {
				this.players[this.activePlayer].setAnimation((byte)9);
				this.players[this.activePlayer].animMode = 8;
				return;
			}
			case 2: {
				this.players[this.activePlayer].setAnimation((byte)10);
				this.players[this.activePlayer].animMode = 8;
				return;
			}
			case 3: {
				this.players[this.activePlayer].setAnimation((byte)11);
				this.players[this.activePlayer].animMode = 8;
				return;
			}
			case 4: {
				this.showBackground = false;
				this.players[this.activePlayer].setScript(new byte[] { 8, 3, 9, 3 });
				this.players[this.activePlayer].animMode = 8;
				return;
			}
			case 5: {
				this.showBackground = false;
				this.players[this.activePlayer].setScript(new byte[] { 9, 3, 10, 3 });
				this.players[this.activePlayer].animMode = 8;
				return;
			}
			case 6: {
				this.showBackground = false;
				this.players[this.activePlayer].setScript(new byte[] { 8, 3, 9, 3, 10, 3 });
				this.players[this.activePlayer].animMode = 8;
				break;
			}
			default:
				break;
			}
			return;
		}
		if (this.turnType == 0) {
			this.players[this.activePlayer].setAnimation((byte)2);
			this.players[this.activePlayer].animMode = 2;
		}
	}

	/**
	 * For a spriteId 0 player every skill except 6 starts with the approach. release() then picks
	 * the skill animation from actionIndex once the approach finishes.
	 */
	private void startPlayerAttack() {
		System.out.println(new StringBuffer("cmd=====").append(this.turnType).append("/").append(this.actionIndex).toString());
		if (this.turnType == 3) {
			switch (this.actionIndex) {
			case 0: {
				this.players[this.activePlayer].setAnimation((byte)2);
				this.players[this.activePlayer].animMode = 2;
				return;
			}
			case 1: {
				this.players[this.activePlayer].setAnimation((byte)2);
				this.players[this.activePlayer].animMode = 2;
				return;
			}
			case 2: {
				this.players[this.activePlayer].animMode = 2;
				this.players[this.activePlayer].setAnimation((byte)2);
				return;
			}
			case 3: {
				this.players[this.activePlayer].animMode = 2;
				this.players[this.activePlayer].setAnimation((byte)2);
				return;
			}
			case 4: {
				this.players[this.activePlayer].animMode = 2;
				this.players[this.activePlayer].setAnimation((byte)2);
				return;
			}
			case 5: {
				this.players[this.activePlayer].animMode = 2;
				this.players[this.activePlayer].setAnimation((byte)2);
				return;
			}
			case 6: {
				this.players[this.activePlayer].setAnimation((byte)11);
				this.players[this.activePlayer].animMode = 8;
				break;
			}
			default:
				break;
			}
			return;
		}
		if (this.turnType == 0) {
			System.out.println("11111111111111111111111");
			this.players[this.activePlayer].setAnimation((byte)2);
			this.players[this.activePlayer].animMode = 2;
		}
	}

	/**
	 * Only script and slot are read. The script goes to the active member and animMode 8 to the
	 * slot, and the background stays hidden until the skill ends.
	 */
	private void setCombo(final byte[] script, final byte pose, final int slot, final boolean unused) {
		this.showBackground = false;
		this.players[this.activePlayer].setScript(script);
		this.players[slot].animMode = 8;
	}

	// picks the background and the random enemy types for the current map
	private void loadMapBackground() {
		// Sized by enemyCount, so it must run after the count is set. On a map not listed here
		// every pick stays 0 and the background is not changed.
		this.enemyPicks = new int[this.enemyCount];
		if ("/yanmoange.m".equals(this.game.pendingMapPath) || "/lingyinxi.m".equals(this.game.pendingMapPath) || "/lingyindong.m".equals(this.game.pendingMapPath) || "/nvwayiji.m".equals(this.game.pendingMapPath)) {
			this.backgroundImage = GameCanvas.loadImage("fightbg", 0);
			for (int i = 0; i < this.enemyPicks.length; ++i) {
				// One independent roll per enemy slot, so a fight can mix types or repeat one.
				switch (GfxUtil.randomInt(3, true)) {
				case 0:
					this.enemyPicks[i] = 3;
					break;
				case 1:
					this.enemyPicks[i] = 7;
					break;
				case 2:
					this.enemyPicks[i] = 10;
					break;
				default:
					break;
				}
			}
			return;
		}
		if ("/youzhoubei.m".equals(this.game.pendingMapPath)) {
			this.backgroundImage = GameCanvas.loadImage("fightbg", 0);
			for (int i = 0; i < this.enemyPicks.length; ++i) {
				switch (GfxUtil.randomInt(4, true)) {
				case 0:
					this.enemyPicks[i] = 4;
					break;
				case 1:
					this.enemyPicks[i] = 11;
					break;
				case 2:
					this.enemyPicks[i] = 8;
					break;
				case 3:
					this.enemyPicks[i] = 17;
					break;
				default:
					break;
				}
			}
			return;
		}
		if ("/chengzhuzhai.m".equals(this.game.pendingMapPath)) {
			this.backgroundImage = GameCanvas.loadImage("fightbg", 0);
			for (int i = 0; i < this.enemyPicks.length; ++i) {
				this.enemyPicks[i] = 11;
			}
			return;
		}
		if ("/suidao.m".equals(this.game.pendingMapPath)) {
			this.backgroundImage = GameCanvas.loadImage("fightbgcave", 0);
			for (int i = 0; i < this.enemyPicks.length; ++i) {
				switch (GfxUtil.randomInt(2, true)) {
				case 0:
					this.enemyPicks[i] = 4;
					break;
				case 1:
					this.enemyPicks[i] = 17;
					break;
				default:
					break;
				}
			}
			return;
		}
		if ("/changbaishanxi.m".equals(this.game.pendingMapPath)) {
			this.backgroundImage = GameCanvas.loadImage("fightbgsnow", 0);
			for (int i = 0; i < this.enemyPicks.length; ++i) {
				switch (GfxUtil.randomInt(4, true)) {
				case 0:
					this.enemyPicks[i] = 18;
					break;
				case 1:
					this.enemyPicks[i] = 26;
					break;
				case 2:
					this.enemyPicks[i] = 8;
					break;
				case 3:
					this.enemyPicks[i] = 12;
					break;
				default:
					break;
				}
			}
			return;
		}
		if ("/changbaishannan.m".equals(this.game.pendingMapPath)) {
			this.backgroundImage = GameCanvas.loadImage("fightbgsnow", 0);
			for (int i = 0; i < this.enemyPicks.length; ++i) {
				switch (GfxUtil.randomInt(4, true)) {
				case 0:
					this.enemyPicks[i] = 18;
					break;
				case 1:
					this.enemyPicks[i] = 26;
					break;
				case 2:
					this.enemyPicks[i] = 9;
					break;
				case 3:
					this.enemyPicks[i] = 12;
					break;
				default:
					break;
				}
			}
			return;
		}
		if ("/dongtingxi.m".equals(this.game.pendingMapPath) || "/dongtingdong.m".equals(this.game.pendingMapPath)) {
			this.backgroundImage = GameCanvas.loadImage("fightbg", 0);
			for (int i = 0; i < this.enemyPicks.length; ++i) {
				switch (GfxUtil.randomInt(4, true)) {
				case 0:
					this.enemyPicks[i] = 19;
					break;
				case 1:
					this.enemyPicks[i] = 13;
					break;
				case 2:
					this.enemyPicks[i] = 5;
					break;
				case 3:
					this.enemyPicks[i] = 22;
					break;
				default:
					break;
				}
			}
			return;
		}
		if ("/tiankongxi.m".equals(this.game.pendingMapPath) || "/hundungu.m".equals(this.game.pendingMapPath)) {
			this.backgroundImage = GameCanvas.loadImage("fightbg", 0);
			for (int i = 0; i < this.enemyPicks.length; ++i) {
				switch (GfxUtil.randomInt(4, true)) {
				case 0:
					this.enemyPicks[i] = 29;
					break;
				case 1:
					this.enemyPicks[i] = 20;
					break;
				case 2:
					this.enemyPicks[i] = 14;
					break;
				case 3:
					this.enemyPicks[i] = 33;
					break;
				default:
					break;
				}
			}
			return;
		}
		if ("/huangchengbei.m".equals(this.game.pendingMapPath)) {
			this.backgroundImage = GameCanvas.loadImage("fightbg", 0);
			for (int i = 0; i < this.enemyPicks.length; ++i) {
				switch (GfxUtil.randomInt(4, true)) {
				case 0:
					this.enemyPicks[i] = 15;
					break;
				case 1:
					this.enemyPicks[i] = 21;
					break;
				case 2:
					this.enemyPicks[i] = 35;
					break;
				case 3:
					this.enemyPicks[i] = 38;
					break;
				default:
					break;
				}
			}
			return;
		}
		if ("/yinxinglin.m".equals(this.game.pendingMapPath)) {
			this.backgroundImage = GameCanvas.loadImage("fightbg", 0);
			for (int i = 0; i < this.enemyPicks.length; ++i) {
				switch (GfxUtil.randomInt(4, true)) {
				case 0:
					this.enemyPicks[i] = 27;
					break;
				case 1:
					this.enemyPicks[i] = 16;
					break;
				case 2:
					this.enemyPicks[i] = 6;
					break;
				case 3:
					this.enemyPicks[i] = 23;
					break;
				default:
					break;
				}
			}
			return;
		}
		if ("/gumuwai.m".equals(this.game.pendingMapPath) || "/yiceng.m".equals(this.game.pendingMapPath) || "/erceng.m".equals(this.game.pendingMapPath)) {
			if ("/gumuwai.m".equals(this.game.pendingMapPath)) {
				this.backgroundImage = GameCanvas.loadImage("fightbg", 0);
			}
			else {
				this.backgroundImage = GameCanvas.loadImage("fightbgcave", 0);
			}
			for (int i = 0; i < this.enemyPicks.length; ++i) {
				switch (GfxUtil.randomInt(4, true)) {
				case 0:
					this.enemyPicks[i] = 39;
					break;
				case 1:
					this.enemyPicks[i] = 34;
					break;
				case 2:
					this.enemyPicks[i] = 30;
					break;
				case 3:
					this.enemyPicks[i] = 24;
					break;
				default:
					break;
				}
			}
			return;
		}
		if ("/jinzhouxi.m".equals(this.game.pendingMapPath)) {
			this.backgroundImage = GameCanvas.loadImage("fightbg", 0);
			for (int i = 0; i < this.enemyPicks.length; ++i) {
				switch (GfxUtil.randomInt(4, true)) {
				case 0:
					this.enemyPicks[i] = 36;
					break;
				case 1:
					this.enemyPicks[i] = 31;
					break;
				case 2:
					this.enemyPicks[i] = 40;
					break;
				case 3:
					this.enemyPicks[i] = 25;
					break;
				default:
					break;
				}
			}
			return;
		}
		if ("/yanmodongnan.m".equals(this.game.pendingMapPath) || "/jinzhouer.m".equals(this.game.pendingMapPath)) {
			this.backgroundImage = GameCanvas.loadImage("fightbgcave", 0);
			for (int i = 0; i < this.enemyPicks.length; ++i) {
				switch (GfxUtil.randomInt(4, true)) {
				case 0:
					this.enemyPicks[i] = 28;
					break;
				case 1:
					this.enemyPicks[i] = 31;
					break;
				case 2:
					this.enemyPicks[i] = 32;
					break;
				case 3:
					this.enemyPicks[i] = 37;
					break;
				default:
					break;
				}
			}
		}
	}

	// item ids offered by the in-battle shop, one of each
	private void initShopItems() {
		final short[] ids = { 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 82, 83 };
		// Each row is [id, 1], which gives 23 rows.
		this.actionTable = new short[ids.length][2];
		for (int i = 0; i < ids.length; ++i) {
			this.actionTable[i][0] = ids[i];
			this.actionTable[i][1] = 1;
		}
	}

	/**
	 * Sets each member's pose from HP at battle start and after each party action. HP below a
	 * third of max gives the hurt pose 5: with max 90, 29 is hurt and 30 is idle. Downed members
	 * get pose 4.
	 */
	private void resetPlayerStatus() {
		for (int i = 0; i < this.playerCount; ++i) {
			if (this.players[i].active) {
				if (this.players[i].stats[1] < this.players[i].getMaxHealth() / 3) {
					this.players[i].setAnimation((byte)5);
					this.players[i].animMode = 5;
				}
				else {
					this.players[i].setAnimation((byte)0);
					this.players[i].animMode = 0;
				}
			}
			else {
				this.players[i].setAnimation((byte)4);
				this.players[i].animMode = 4;
			}
		}
	}
}
