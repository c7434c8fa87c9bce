/*
 * Runs the whole game on one canvas: the constructor loads the data tables and starts a thread
 * whose run() loop reads input for the current screen, calls updateGame() to advance the world,
 * paints synchronously through repaintNow(), then sleeps out the rest of timeStep. The static byte
 * state picks the active screen (logo, music prompt, menus, loading, field walking, dialog, panel,
 * battles, pause), and the same value steers run(), updateGame() and paint(), so a state change
 * made by any of them shows on the next pass. Field logic shares static vectors of actors, the
 * hero, the party arrays and an image cache with other classes, and canMove() both tests
 * collisions and starts scripts or sets block flags as a side effect. Saves go to one record per
 * slot, and loadGame() must read fields in exactly the order saveGame() writes them.
 */
package com.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.AnimatedImage;
import unnamed.GfxUtil;
import unnamed.KeyState;
import unnamed.TileMap;

public final class GameCanvas extends Canvas implements Runnable
{ 
	/**
	 * When true, the field states 18, 19 and 23 draw the left half of shopBgImage as a strip along
	 * the bottom edge.
	 */
	public static boolean showBottomBar=true; 
	public GameScreen sceneManager; 
	public FaceSpriteTable dialogFace; 
	/**
	 * Screen restored when the pause screen (state 70) is dismissed; set by hideNotify() and by
	 * closing a dialog.
	 */
	private static byte resumeState;
	/**
	 * Starts at -1, which matches no case in run(), updateGame() or paint(), so the thread idles
	 * until the constructor sets 0.
	 */
	public static byte state = -1;  
	/**
	 * Current frame of menuEffect's first sequence on the title menu; wraps to 0 after the last
	 * frame.
	 */
	private int animFrame = 0;

	/**
	 * Keyed by full resource path. loadImage() stores only mode 3 images, loadAnimation() stores
	 * every animation it loads, and loadLevel() and unloadLevel() empty it.
	 */
	public static Hashtable imageCache;
	/**
	 * While set, every key query below returns false, so all screens ignore input.
	 */
	public static boolean inputLocked;
	/**
	 * Chooses what fire does on an untimed panel (state 11): 0 closes it, 1 shows rewards.
	 */
	public static byte pendingAction;
	public static MidiPlayer music;
	public static boolean musicEnabled;

	/**
	 * Shake state: setShake() turns it on and drawWorld() picks fresh random offsets each frame
	 * and counts shakeTick up to shakeAmount.
	 */
	private static boolean shaking;
	private static int shakeX;  
	private static int shakeY; 
	private static int shakeTick;
	/**
	 * -1 means shake until setShake(0); a positive value ends the shake after that many frames
	 * plus one.
	 */
	private static int shakeAmount;
	
	private long frameStart;
	private long frameEnd;
	/**
	 * Frame length in ms. run() forces 50 during battles and otherwise copies targetTimeStep
	 * unless paused, in which case the last value is kept.
	 */
	public static long timeStep;
	public static long targetTimeStep;
	/**
	 * While set, run() stops copying targetTimeStep into timeStep.
	 */
	public static boolean paused;
	public static boolean slowMode;
	public static boolean skipFlag;
	public boolean running = true;

	private Thread gameThread;
	boolean quitRequested;
	
	/**
	 * In state 0 it counts logo frames; in states above 9 updateGame() cycles it 0,1,2,3, which
	 * paces weather spawns and arrow bobbing.
	 */
	public static int frameCounter;
	/**
	 * Index of the first of the two dialog lines on the current page; advances by 2 per page.
	 */
	public int lineIndex = 0;
	
	/**
	 * Dialog typing phase: 0 reveals the first line, 1 the second, 2 shows both in full.
	 */
	public byte textPhase;   
	/**
	 * Number of characters of the line being typed that are already shown; a '#' and its character
	 * are revealed together.
	 */
	public int textCharIndex;  
	/**
	 * True once the whole page is shown; the next fire press then turns the page instead of
	 * finishing it.
	 */
	public boolean textDone;     
	public String talkText;

	public static String[] dialogLines;
	/**
	 * Counts 0 to 4 in state 10 and is added to the arrow's y, so the "more" arrow bobs by up to 4
	 * px.
	 */
	private int dialogBob;
	
	public static Menu panel;
	/**
	 * Auto-close delay in ms for a panel in state 11; at 0 or below the panel waits for fire
	 * instead.
	 */
	public int panelTimer;
	/**
	 * Milliseconds the panel has been shown, increased by timeStep each update.
	 */
	public int panelCounter;
	/**
	 * When true the panel is drawn over a black screen instead of the field or battle.
	 */
	public boolean panelVisible;
	public static String[] panelOptions;
	
	public TileMap map;
	public static String currentMapName; 
	
	/**
	 * Camera offset moved together with scrollX and scrollY by the state 23 pan.
	 */
	public int cameraX; 
	public int cameraY; 
	/**
	 * Negative of the view's top-left corner in map pixels: an actor at map x is drawn at
	 * x+scrollX, and centerCamera() stores -centerX.
	 */
	public static int scrollX;  
	public static int scrollY;
	public int lastScrollX; 
	public int lastScrollY; 
	public int heroStartX;  
	public int heroStartY;  
	public byte heroStartDir; 
	/**
	 * Label of the actor that last blocked the hero or bumped into it; fire in state 18 looks this
	 * actor up to talk to it.
	 */
	private String blockingNpcName;
	public String engagedNpcName;
	/**
	 * Set when the hero walks into a type 2 or 3 actor; cleared by the next free hero step.
	 */
	public boolean blockedByNpc;    
	/**
	 * Set when a type 3 or 6 actor bumps into the hero; cleared by the next free step of any
	 * non-hero actor.
	 */
	private boolean npcBlocking; 
	/**
	 * Set when a type 1 actor and the hero touch; canMove() then refuses every hero step.
	 */
	public boolean engagedNpc; 
	public String heroName;       
	
	/**
	 * Running AnimatedEffect instances; updateGame() drops finished ones and drawWorld() renders
	 * the rest above the map.
	 */
	private Vector effects = new Vector(20);
	private String levelScript;
	/**
	 * Tile under the hero's centre on the previous move, so a tile's trigger script starts only on
	 * entering that tile.
	 */
	private int lastTileIndex; 
	public String placeName; 
	/**
	 * A place name banner stays up until placeNameTimer reaches this many ms (3000 set in the
	 * static block).
	 */
	private static int placeNameDuration; 
	public static int placeNameTimer; 

	public InputState scriptRunner;    
	/**
	 * 0 means no weather; spawnWeather() uses rain for 1, sakura for 3 and weatherImage for the
	 * other values.
	 */
	public int weatherType;    
	/**
	 * Particles per spawned weather effect.
	 */
	public int weatherCount = 20;    
	private Image weatherImage; 
	/**
	 * Pixels still to pan in state 23; a positive value is subtracted from cameraX and scrollX, a
	 * negative one added.
	 */
	public int pendingDx;    
	public int pendingDy;    
	/**
	 * Largest pan per frame in state 23.
	 */
	public int pendingStep;  
	public boolean battleEnded;  
	public BattleScreen2 turnBattle;

	/**
	 * Ids read from spr.tbd, parallel to the Actor sprite name arrays.
	 */
	private static short[] sprIds;
	public static byte partySize; 
	public static Actor hero;    
	/**
	 * Up to three combatants in party order, refilled from partyMembers and compacted by
	 * removePartner().
	 */
	public static Combatant[] activeParty; 
	/**
	 * One combatant per sprite index; addPartner() picks entries with Actor.indexOf(name).
	 */
	public static Combatant[] partyMembers;  
	public static boolean[] partyAlive;
	/**
	 * Every actor on the current map, with the hero at index 0 after loadLevel(); drawActors()
	 * sorts only a copy of the order.
	 */
	public static Vector actors;      
	/**
	 * The hero followed by the partners, which shiftTrail() places on older trail points.
	 */
	public static Vector heroes; 
	/**
	 * Actors that updateGame() turns into active type 1 roamers once more than 20 s have passed
	 * since their lastMoveTime.
	 */
	public static Vector waitingActors; 
	/**
	 * Only [0][8] is read here, as the start value of the "level" script symbol.
	 */
	private static int[][] initialStats; 
	/**
	 * Index 0 is left for the hero; entries from 1 are partner names and sprite ids in partnerIds.
	 */
	public String[] partnerNames;
	public int[] partnerIds;  
	
	int maxSteps = 500; 
	/**
	 * Nine recent hero positions as {x, y, dir}, newest at index 0, read by shiftTrail() for the
	 * followers.
	 */
	int[][] heroTrail = new int[3 * 3][3];   
	
	/**
	 * Frame of the expression bubble, cycled by updateGame() below bubbleFrameCount.
	 */
	private byte bubbleFrame;     
	private byte bubbleFrameCount;
	private AnimatedImage expressionAnim;
	/**
	 * Corner-slide direction chosen by moveHero() while the hero is blocked, or -1 for none;
	 * dirPicked keeps it from being recomputed until the key is released or a straight step
	 * succeeds.
	 */
	private int pickedDir;       
	private boolean dirPicked;   
	private int stepCount;          

	private static Random random;
	/**
	 * Set by keyReleased() on the UI thread and handled at the top of the next run() pass on the
	 * game thread.
	 */
	private static boolean keyReleasedFlag;
	private int releasedKey = 0;

	/**
	 * Direction requests set by held keys in run() and acted on by updateGame() each frame until
	 * any key release clears them.
	 */
	private static boolean upRequested; 
	private static boolean downRequested;
	private static boolean leftRequested;
	private static boolean rightRequested;
	
	public static Image uiFrame;  
	public static Image uiFrameLace; 
	private static Image equipNameImage; 
	public static Image battleUiImage;       
	private static Image battleUiLaceImage;  
	private static Image shopBgImage;      
	private static Image shortBorder;       
	public static Image panelBg; 
	/**
	 * Clip rectangle, set once by the constructor to 32,56 - 176,208.
	 */
	public static int clipLeft;    
	public static int clipTop;      
	public static int clipRight;        
	public static int clipBottom;   
	private static Image hpMpAngryLine; 
	public static Image angryStr; 
	private static Image angryLineBg;
	public static Image angryFill;         
	public static Image angryLine1;        
	public static Image attrWord; 
	public static Image[] uiIcons; 
	/**
	 * Icons are loaded from /ui/0.png up to /ui/20.png.
	 */
	private int uiIconCount = 21; 
	public static Image numImage; 
	private static Image chineseNumImage; 
	private static Image playerNameBg; 
	private static Image lvBg; 
	public static Image[] headImages;  
	public static SpriteAnimator tubiaoAnim;    
	private static SpriteAnimator downArrowAnim; 
	private static Image mainMenuSelect; 
	private static AnimatedImage menuEffect; 
	public static Image moneyImage;       
	public static Image levelImage;          
	private static Image playerTitle;        
	private static Image wordBg;       
	public static Image wordBg1;
	private static Image menuTitle;
	private static Image expFrame; 
	public static Image expLine; 
	public static Image arrowImage;   
	public static Image yellowArrow;  
	public static Image arrow3;  
	private static Image shortButton;  
	public static Image longButton;    
	public static SpriteAnimator nicknameAnim;
	private Image logoImage;          

	private byte menuIndex = 0; 
	private Image[] menuImages; 

	public static int textColor; 
	public static int outlineColor;  
	/**
	 * Small system font used for all text; lineHeight is its height and the unit for dialog and
	 * banner rows.
	 */
	public static final Font font;                 
	public static final int lineHeight; 
	
	/**
	 * Non-zero fills the whole screen with fadeColor in drawWorld(); a positive value counts down
	 * by timeStep each paint and -1 keeps the fill until changed.
	 */
	public int fadeTimer;   
	public int fadeColor;   
	/**
	 * Expanding flash rectangle of state 24, grown from the screen centre on every paint.
	 */
	public int flashX;     
	public int flashY;
	public int flashW;
	public int flashH;
	
	/**
	 * Offscreen 240x320 image used for the title menu wipe (state 25) and the map wipe (state 50).
	 */
	public static Graphics bufferGraphics; 
	public static Image bufferImage;       
	public static boolean needRedraw;       
	public static ScreenWipe screenWipe;       

	/**
	 * Place name and time of each of the three slots, shown by the save menus and filled from the
	 * record stores.
	 */
	public static String[] saveNames;
	public static String[] saveTimes;
	
	public static short[][] shopItems;   
	public static int innPrice;  
	/**
	 * Grey level from 0 to 0xffffff in steps of 0x111111, so a full fade takes 15 frames;
	 * drawPanel() uses it as the text colour.
	 */
	private int fadeLevel = 0;  
	/**
	 * Fade direction in states 3 and 12: true brightens to white and holds, false darkens back to
	 * black.
	 */
	public boolean fadingOut; 
	/**
	 * Frames held at full white, up to 10, before the fade turns back.
	 */
	private int fadeTick;   
	
	public BattleScreen battle;  
	/**
	 * While set, dialog and panel screens paint the battle behind them and closing them returns to
	 * state 60.
	 */
	public static boolean battleActive;  
	/**
	 * Set when a dialog or panel closes so the battle or script can go on.
	 */
	public boolean dialogClosed;             
	public String pendingMapPath = null;         
	private static String musicPath; 
	public static byte returnMode;
	public static Menu loadingPanel;
	/**
	 * Track saved by hideNotify() and replayed when the pause screen is left.
	 */
	public static byte savedMusic;   
	public static byte musicId;          
	/**
	 * Set when the state 3 fade reaches black; paint() then switches from the faded panel to the
	 * intro.
	 */
	private boolean introReady; 
	/**
	 * Makes loadImages() open the title menu wipe (state 25) instead of going straight to state 4.
	 */
	private boolean afterIntro;   

	/**
	 * While flying, sprite 0 ignores tile blocking in canMove(), every actor skips actor
	 * collisions, and walk actions 9 to 12 are used.
	 */
	public static boolean flying;     
	/**
	 * Either this or flyUnlocked lets key 0 toggle flying in state 18; both are written into
	 * saves.
	 */
	public static boolean cheatEnabled;  
	private static boolean flyUnlocked;
	
	/**
	 * Wave phase for the title background, wrapped at 30000 so it never overflows.
	 */
	private int menuAnimTick = 0;   
	/**
	 * Bubble animation drawn over a named actor in state 19; cleared when it finishes.
	 */
	public static Actor activeBubble;

	static 
	{
		byte[] volumeSteps = new byte[5];
		volumeSteps[1] = 25;
		volumeSteps[2] = 50;
		volumeSteps[3] = 75;
		volumeSteps[4] = 100;
		
		// 100 ms frames give a target of ten updates per second.
		timeStep = 100;
		targetTimeStep = 100;
		
		// Banner time in ms, compared with placeNameTimer in drawWorld().
		placeNameDuration = 3000; 
		partySize = 1;
		
		// Three rows of nine ints; only [0][8] is read by loadLevel().
		initialStats = new int[3][9]; 
				
		random = new Random();
		keyReleasedFlag = false; 
		uiIcons = null;	
		textColor = 0xffffff;        
		outlineColor = 0x000000;        
		// Font and lineHeight are final, so every layout below uses the same metrics.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); 
		lineHeight = font.getHeight(); 
		saveNames = new String[]{"存档1", "存档2", "存档3"};  
		saveTimes = new String[]{" ", " ", " "}; 
		musicPath = null;		
	}
	
	public GameCanvas() {
      // Music stays off until the player answers the prompt in state 1.
      musicEnabled = false;
      setFullScreenMode(true);    

      sceneManager = new GameScreen();       
      
      // Clip values set here are read by other screens through the static fields.
      clipLeft = 32;
      clipTop = 56;
      clipRight = 176;       
      clipBottom = 208;   
      
      imageCache = new Hashtable();    
                     
      scriptRunner = new InputState(this);         
      
      turnBattle = new BattleScreen2(this);   
    
      quitRequested = false;            
      // The thread starts while state is still -1, which no screen handles, so it only sleeps
      // until state becomes 0 below.
      gameThread = new Thread(this); 
      gameThread.start();     

      if (logoImage==null) { 
      	try {
      		// A failed load leaves logoImage null and paint() then shows only the white fill of
      		// state 0.
      		logoImage = Image.createImage("/logo.png");      
      	} catch (IOException e) {        
      		e.printStackTrace(); 
      	}   
      }  
      
      // State 0 shows the logo while the tables below load; updateGame() moves to state 1 after 21
      // frames.
      frameCounter = 0;                                               
      state = 0; 
      // Actor, equipment, fighter, skill, face and title tables must all be loaded before a game
      // starts, because actors and combatants index into them.
      loadSprTable();   
      EquipFormula.init();
      loadFightSprTable();    
      SkillTable.load();
      loadFaceSprTable();    
      TitleTable.load();
      SaveStats.init();
      // Read each slot's header now so the save menus can list names and times.
      loadSaveInfo(0);
      loadSaveInfo(1);
      loadSaveInfo(2);
   }

	/**
	 * Reads only the first two UTF fields of record 1, the place name and time that saveGame()
	 * writes first, and leaves the defaults if the slot is empty or any read fails.
	 */
	private static void loadSaveInfo(int slot) { 
 		try { 
	      RecordStore rs;   
 				// Passing true creates an empty store for a slot that has none, which then counts
 				// as no save.
 				rs = RecordStore.openRecordStore("sot" + slot, true); 
        
        if (rs.getNumRecords() > 0) 
        { 
        	GfxUtil.collectGarbage(); 
	        byte[] data = rs.getRecord(1); 
	        ByteArrayInputStream bais = new ByteArrayInputStream(data);
	        DataInputStream dais = new DataInputStream(bais);
	        saveNames[slot] = dais.readUTF();
	        saveTimes[slot] = dais.readUTF(); 
    		rs.closeRecordStore();   
 				return;
        }        
    		rs.closeRecordStore();   
      } catch (RecordStoreFullException e) {        
  			e.printStackTrace();        
      } catch (RecordStoreNotFoundException e) {     
      	e.printStackTrace();        
      } catch (RecordStoreException e) {            
        e.printStackTrace();        
			} catch (IOException e) {              
      	e.printStackTrace();        
			}                                
	}
	
	/**
	 * Reads spr.tbd: an int count, then per entry a short id and three UTF strings, into parallel
	 * arrays indexed by entry position. A read error stops the loop and leaves later entries null.
	 */
	private void loadSprTable()//提取Npc相关信息表  
	{                                       
		DataInputStream da = null;
		
		try 
		{  
			da = new DataInputStream(getClass().getResourceAsStream("/spr.tbd")); 
			
			final int len = da.readInt();                                 
			
			sprIds = new short[len];  
			Actor.spriteNames = new String[len]; 
			Actor.spriteFiles = new String[len]; 
			Actor.spriteSheets = new String[len]; 
			
			for (int a=0;a<len;a++) 
			{
				sprIds[a] = da.readShort(); 
				Actor.spriteNames[a] = da.readUTF();
				Actor.spriteFiles[a] = da.readUTF();
				Actor.spriteSheets[a] = da.readUTF();
			}
			
		}	catch (Exception e) 
		{   
			e.printStackTrace(); 
		} finally 
		{
			try 
			{   
				if (da!=null) da.close();  
			} catch (IOException e) 
			{   
				e.printStackTrace();   
			}   
		}   
	}
	
	/**
	 * Same layout as spr.tbd, but the short id of each entry is read and dropped because the face
	 * arrays are indexed by position.
	 */
	private void loadFaceSprTable()
	{                                       
		DataInputStream da = null;
		
		try 
		{  
			da = new DataInputStream(getClass().getResourceAsStream("/faceSpr.tbd")); 
			
			final int len = da.readInt();                                 
			
			FaceSpriteTable.names = new String[len]; 
			FaceSpriteTable.imageNames = new String[len]; 
			FaceSpriteTable.animNames = new String[len]; 
			
			for (int a=0;a<len;a++) 
			{
				da.readShort(); 
				FaceSpriteTable.names[a] = da.readUTF();
				FaceSpriteTable.imageNames[a] = da.readUTF();
				FaceSpriteTable.animNames[a] = da.readUTF();
			}
			
		}	catch (Exception e) 
		{   
			e.printStackTrace(); 
		} finally 
		{
			try 
			{   
				if (da!=null) da.close();  
			} catch (IOException e) 
			{   
				e.printStackTrace();   
			}   
		}   
	}
   
	/**
	 * Drops the logo so it can be collected and moves on to the music prompt (state 1).
	 */
	private void resetState()  
	{   
		logoImage = null;         
		frameCounter = 0;     
		state = 1;  
	}       
   
	/**
	 * Starts play from the title menu: true restores the given slot, false runs the opening
	 * script, and both go through initLevel().
	 */
	public final void enterLevel(boolean fromSave, int slot){
		GfxUtil.collectGarbage();  
		frameCounter = 0;              
		EquipFormula.reset();
		// A game started after another (exit to the title) starts without its tasks.
		SaveStats.mainMission = 0;
		// Cleared before initLevel() because loadGame() refills the list from the save.
		SaveStats.entries.removeAllElements();
		if (fromSave) {  
			// A fresh line buffer for the script runner on each start.
			InputState.lines = new Vector(90);     
			initLevel(true, slot);         
			hero.active = true;             
			return;   
		}  
		InputState.lines = new Vector(90);    
		// Set before initLevel() so the opening script starts from script state 3.
		InputState.setState(3);
		initLevel(false, slot);  
	}

   /**
    * Shows the loading screen (state 5), builds empty actor lists and a party of three Combatants
    * with only the first active, then either runs the opening script or restores a slot.
    */
   private void initLevel(boolean loadSave, int slot) 
   { 
      frameCounter = 0;  
      
      GameScreen.resetLoading();  
      GameScreen.prepareLoading();
      
      state = 5;   
      // Lets the script runner know that a save is being restored rather than a new game started.
      scriptRunner.restoringSave = loadSave;  
      
      heroes = new Vector(3);        
      actors = new Vector(40);                      
      waitingActors = new Vector(20); 

      partySize = 1;      
      
      hero = new Actor(0);
      hero.type = 0;
      hero.active=false;
      
      partyMembers = new Combatant[3];  
      activeParty = new Combatant[3];  
      partyAlive = new boolean[3];	

      // Combatant n is built for sprite index n, the same index addPartner() and loadGame() use.
      for (int a=0;a<partyMembers.length;a++) partyMembers[a] = new Combatant(a); 
      for (int a=0;a<partyAlive.length;a++) partyAlive[a] = true; 
      
      activeParty[0] = partyMembers[0];	
      
      scrollY = 0; 
      scrollX = 0;
      // Run once before loading so the runner is ready to accept the script or saved state.
      scriptRunner.run();   
      
      if (!loadSave) {     
      	weatherImage = loadImage("weather", 0);
			scriptRunner.loadScript("/start.s");      
		} else {    
			loadGame(slot);    
		}  
      
      weatherImage = loadImage("weather", 0);
      // Brought in line with EquipFormula after the new game or the restored gold amount.
      scriptRunner.syncMoney();   
   } 
   
   /**
    * Loads the shared UI images once (a non-null field is kept), reloads the icons and menu
    * pictures, releases the party and level, then opens the title screen. Called from the music
    * prompt, the intro skip and the end of the intro.
    */
   public final void loadImages()
   {  
   	if (uiFrame==null) uiFrame = loadImage("ui_frame", 0);      
   	if (uiFrameLace==null) uiFrameLace = loadImage("ui_frame_lace", 0); 
   	if (battleUiImage==null) battleUiImage = loadImage("img_battle_ui", 0);      
   	if (battleUiLaceImage==null) battleUiLaceImage = loadImage("img_battle_ui_lace", 0); 
   	if (panelBg==null) panelBg = loadImage("d_zs", 0);        
   	if (shopBgImage==null) shopBgImage = loadImage("ui_menu_shop", 0); 
   	if (shortBorder==null) shortBorder = loadImage("ui_short_border", 0); 
   	if (hpMpAngryLine==null) hpMpAngryLine = loadImage("hp_mp_angry_line", 0);   
   	if (angryFill==null) angryFill = loadImage("ui_hp_mp_angry_line2", 0);    
   	if (angryLine1==null) angryLine1 = loadImage("ui_hp_mp_angry_line1", 0);   
   	if (angryStr==null) angryStr = loadImage("hp_mp_angry_str", 0); 
   	if (angryLineBg==null) angryLineBg = loadImage("hp_mp_angry_line_bg", 0);   
   	if (expFrame==null) expFrame = loadImage("ui_exp_frame", 0);     
   	if (expLine==null) expLine = loadImage("ui_exp_line", 0);     
   	if (numImage==null) numImage = loadImage("ui_num", 0);     
   	if (chineseNumImage==null) chineseNumImage = loadImage("ui_chinese_number", 0); 
   	if (lvBg==null) lvBg = loadImage("ui_lv_bg", 0);  
   	if (playerNameBg==null) playerNameBg = loadImage("ui_player_name", 0);   
   	if (attrWord==null) attrWord = loadImage("ui_attr_word", 0);     
   
   	// The icon array is rebuilt on every call; a missing icon stays null and only its stack trace
   	// is printed.
   	uiIcons = new Image[uiIconCount];
   	for (int a=0;a<uiIcons.length;a++) 
   	{
   		try {
				uiIcons[a] = Image.createImage("/ui/"+a+".png");
			} catch (IOException e) {
				e.printStackTrace();
			}
   	}
   	
   	if (equipNameImage==null) equipNameImage = loadImage("ui_equit_name", 0); 
   	
   	if (headImages==null) {
   		String[] names = new String[]{"b_head_0","b_head_1","b_head_2"};
   		headImages = new Image[names.length];
   		for (int a=0;a<headImages.length;a++) {
   			headImages[a] = loadImage(names[a],0);
   		}
   	}
   	if (tubiaoAnim==null) tubiaoAnim = new SpriteAnimator("ui_tubiao","ui_tubiao,fightcenterframe,arrow2"); 
   	if (downArrowAnim==null) downArrowAnim = new SpriteAnimator("down_arrow","down_arrow");
   	
   	if (arrowImage==null) arrowImage = loadImage("ui_arrow", 0);  
   	if (yellowArrow==null) yellowArrow = loadImage("ui_yellow_arrow", 0);    
   	if (arrow3==null) arrow3 = loadImage("arrow3", 0);      
   	if (shortButton==null) shortButton = loadImage("ui_short_button", 0); 
   	if (longButton==null) longButton = loadImage("ui_long_button", 0); 
   	if (mainMenuSelect==null) mainMenuSelect = loadImage("ui_main_menu_select", 0); 
   
   	if (menuEffect==null){
   		menuEffect = loadAnimation("menu texiao",new String[]{"menu texiao"}, true);
   	}
   	// Four title pictures: 0 top right, 1 background with the wave, 2 bottom strip, 3 a strip of
   	// seven menu labels.
   	menuImages = new Image[4]; 
   	for (int a=0;a<menuImages.length;a++) 
   	{
   		try {
   			menuImages[a] = Image.createImage("/menu/menu"+a+".png");
   		} catch (IOException e) {
   			e.printStackTrace();
   		}
   	}
   	if (levelImage==null) levelImage = loadImage("ui_level", 0);  
   	if (playerTitle==null) playerTitle = loadImage("ui_player_title", 0);  
   	if (moneyImage==null) moneyImage = loadImage("ui_money", 0);  
   	if (wordBg==null) wordBg = loadImage("ui_word_bg", 0);  
   	if (wordBg1==null) wordBg1 = loadImage("ui_word_bg1", 0);    
   	if (menuTitle==null) menuTitle = loadImage("ui_menu_title", 0);    
   	if (nicknameAnim==null) nicknameAnim = new SpriteAnimator("nickname","nicknamefont");  
   	if (expressionAnim==null) expressionAnim = loadAnimation("expression",new String[]{"expression"},false);  
   	
   	// Party and level are dropped here so a return to the title starts a new game from an empty
   	// state.
   	if (activeParty!=null) {
			for (int a=0;a<partyMembers.length;a++) activeParty[a] = null; 
			activeParty = null;	 
   	}
		if (partyMembers!=null) {
			for (int a=0;a<partyMembers.length;a++) partyMembers[a] = null; 
			partyMembers = null;
		}	  
		unloadLevel(); 
		// After the intro, the menu is rendered once into an offscreen buffer and handed to
		// ScreenWipe, which state 25 plays before the menu takes input.
		if (afterIntro) {
			bufferImage = Image.createImage(240,320);
			bufferGraphics = bufferImage.getGraphics();
			drawIntroMenu(bufferGraphics);
			screenWipe = new ScreenWipe(bufferImage);
			frameCounter=0;
			menuIndex = 0;
			sceneManager.setState((byte)100);
			playMusic((byte)4);
			state = 25; 
			return;
		}
		sceneManager.setState((byte)100);
		state = 4;    
   }
   
   /**
    * Moves menuIndex over seven entries with wraparound and skips entry 5 in both directions: down
    * from 4 gives 5 then 6, up from 6 gives 5 then 4, up from 0 gives 6.
    */
   public final void handleMenuInput(boolean pressed) {
   	if (isLeftPressed()||isUpPressed()) {
   		menuIndex = menuIndex > 0 ? (byte)(menuIndex - 1) : 6;
   		menuIndex = menuIndex == 5 ? (byte)(menuIndex - 1) : menuIndex;
   	} else if (isRightPressed()||isDownPressed()) {
   		menuIndex = menuIndex < 6 ? (byte)(menuIndex + 1) : 0;
   		menuIndex = menuIndex == 5 ? (byte)(menuIndex + 1) : menuIndex;
   	} else if (isFirePressed()) {
   		// Entry 0 starts a new game, 1 to 4 open sub-screens in state 4, 5 opens a platform
   		// request and then quits, 6 quits.
   		switch (menuIndex){
   		case 0:
   			enterLevel(false,0); 
   			break;
   		case 1:
   			sceneManager.setState((byte)101);
   			state = 4;
  			break;
   		case 2:
   			sceneManager.setState((byte)104);
   			state = 4;
   			break;
   		case 3:
   			sceneManager.setState((byte)102);
   			state = 4;
   			break;
   		case 4:
   			sceneManager.setState((byte)103);
   			state = 4;
   			break;
   		case 5:
   			try {
   				GameMidlet.instance.platformRequest("http://portal.example");
   			} catch (ConnectionNotFoundException e1) {
   				quitRequested = true;
   			}finally{
   				// The finally block sets quitRequested whether or not the request succeeded, so
   				// run() shuts down on its next pass.
   				quitRequested = true;
   			}
   			break;
   		case 6:
   			quitRequested = true; 
   			break;
   		}
   	}
   }
   
   /**
    * Advances one frame: script steps, waiting actors, walking and roaming for all actors, walk
    * animation frames, then the per-state timers and fades, then effects.
    */
   private void updateGame()   
   {         
   	// The script runner advances once per frame on the loading screen and in the field.
   	if (state==5||state==18) scriptRunner.step();     
   		
   	if (state>9)  
   	{      
   		if (waitingActors!=null) for (int a=0;a<waitingActors.size();a++) 
   		{
   			final Actor actor = (Actor)waitingActors.elementAt(a);
   			long elapsed = actor.lastMoveTime;  
   			long nowTime = System.currentTimeMillis();
   			long timePast = (nowTime-elapsed);  
   			
   			// Whole seconds are compared, so an actor wakes once at least 21000 ms have passed,
   			// and never during the turn battle (state 15).
   			if ((timePast/1000)>20 && state!=15) { 
   				actor.type = 1;     
   				actor.active = true;
   				actor.lastActionTime = 0;
   				waitingActors.removeElementAt(a); 
   			}  
  		} 
  
      // Cycles 0,1,2,3; spawnWeather() spawns only on 0, once every fourth frame.
      frameCounter = (frameCounter<3?(frameCounter + 1):0);  
  	  bubbleFrame = (bubbleFrame<bubbleFrameCount-1?(byte)(bubbleFrame+1):0);   
  	  if (actors!=null) for (int a=0;a<actors.size();a++) {
  	  	Actor actor = (Actor)actors.elementAt(a);
  	  	// Reset for every actor so that only those marked as moved again in this frame get a walk
  	  	// frame below.
  	  	actor.movedThisFrame=false; 
  	  } 
  	  
      // Held keys move the hero only in the field with the script runner in state 5, an active
      // hero not of type 4, and input unlocked; up wins over right, left and down.
      if ((state==18)&&(InputState.state==5)&&(hero.type!=4)&&hero.active&&!inputLocked)  
      {           
      	if (upRequested) moveHero(0);
      	else if (rightRequested) moveHero(3);
      	else if (leftRequested) moveHero(2);
      	else if (downRequested) moveHero(1);
      } 
      
      if (actors!=null) for (int a=0;a<actors.size();a++)  
      {                       
         Actor actor = (Actor)actors.elementAt(a);  
         
         if (actor.moving) {  
        	 // A script of moveSteps runs moveSteps+1 steps because the count is incremented
        	 // after the comparison.
        	 if (actor.stepCount++<= actor.moveSteps) {    
        		 // The hero goes through moveHero() so scripted walks also fire tile triggers and
        		 // move the camera and followers.
        		 if (actor.type==0) moveHero(actor.moveDir);
        		 else {
        			 actor.setDirection(actor.moveDir);  
        			 if (canMove(actor)) actor.step(actor.dir);
        		 }
        	 } 
        	 else {      
        		 actor.moving = false;   
        		 // A finished scripted walk of the hero returns the script runner to state 3.
        		 if (actor.label.equals(heroName)) InputState.setState(3);
        	 } 
         } 
         else {   
	        	 if ((actor.type==1) && !actor.engaged) { 
	        		 // The box is half the range on each side; with rangeW 64 a roamer more than
	        		 // 32 px from targetX walks back toward it.
	        		 boolean nearHorz = Math.abs(actor.posX-actor.targetX) <= actor.rangeW >> 1;
	        		 boolean nearVert = Math.abs(actor.posY-actor.targetY) <= actor.rangeH >> 1;
	        		         		 
	        		 if (!(nearHorz && nearVert)) {               
	             		actor.faceTowards(actor.targetX, actor.targetY);
	             		moveActor(actor);  
	        		} else {    
	        			 Actor target = hero; 
	        			 
	        			 // chase the hero while it is inside both the roaming range and the sight box
	        			 if (GfxUtil.rectsOverlap(actor.targetX+(actor.anim.width-actor.rangeW>>1), actor.targetY+(actor.anim.height-actor.rangeH>>1), actor.rangeW, actor.rangeH,      
	        					 target.posX, target.posY, target.anim.width, target.anim.height)
	        					 && GfxUtil.rectsOverlap(actor.posX+(actor.anim.width-actor.sightWidth>>1), actor.posY+(actor.anim.height-actor.sightHeight>>1), actor.sightWidth, actor.sightHeight,      
	        					 target.posX, target.posY, target.anim.width, target.anim.height)
	        					 && (InputState.state==5)&&!engagedNpc&&actor.active ) {
			         		// The chase target is re-aimed only every walkSpeed+1 ticks. The
			         		// actor keeps stepping on the old heading in between.
			         		if (actor.chaseTick >= actor.walkSpeed) { 
			         			actor.chaseTick=0;
			         			actor.faceTowards(hero.posX+(hero.anim.width>>1), hero.posY+(hero.anim.height>>1));
			         		} else actor.chaseTick++;   
			        		 moveActor(actor); 
		        		} else { 
	        				// When randomRange() returns 0 the roamer turns to a random direction
	        				// for this frame instead of stepping.
	        				if (GfxUtil.randomRange(0, 10)==0) actor.setDirection(GfxUtil.randomRange(0, 4));
	        				else moveActor(actor); 
		        		} 
	        		}
	        	}
         
        	 // Type 6 actors step every frame outside state 10 and roll a new direction every
        	 // speed frames with a one-in-four chance through randomizeDirection().
        	 if ((actor.type == 6) && (state != 10) && (actor.speed > 0)) { 
        		 moveActor(actor);   
        		 actor.wanderTick++; 
        		 if (actor.wanderTick >= actor.speed) {
        			 actor.wanderTick = 0;  
        			 randomizeDirection(actor,4);   
        		 }
        	 }
         } 

         if (actor.movedThisFrame&&(actor.type!=4)&&actor.active) {  
        	 // directions: 0 up, 1 down, 2 left, 3 right
        	 byte dir = actor.dir;
        	 switch (dir) {
        	 	 case 0: 
        	 		// Walking actions 4 to 7 map to up, down, left, right. mirrored swaps up with
        	 		// down and left with right. Sprite 0 uses 9 to 12 while flying.
        	 		if (actor.mirrored) actor.action = (byte)(flying && actor.spriteId==0?10:5);  
        	 		else actor.action = (byte)(flying && actor.spriteId==0?9:4); 
        	 		break;
        	 	 case 1: 
        	 		if (actor.mirrored) actor.action = (byte)(flying && actor.spriteId==0?9:4); 
        	 		else actor.action = (byte)(flying && actor.spriteId==0?10:5); 
        	 		break;
        	 	 case 2: 
        	 		if (actor.mirrored) actor.action = (byte)(flying && actor.spriteId==0?12:7);  
        	 		else actor.action = (byte)(flying && actor.spriteId==0?11:6); 
        	 		break;
        	 	 case 3: 
        	 		if (actor.mirrored) actor.action = (byte)(flying && actor.spriteId==0?11:6); 
        	 		else actor.action = (byte)(flying && actor.spriteId==0?12:7); 
        	 		break; 
        	 }  
        	 // If the chosen action has no sequence in the sprite, the exception is printed with
        	 // the actor's state and cFrames stays 0, so the frame is reset to 0.
        	 int cFrames = 0; 
        	 try {
				cFrames = actor.anim.sequences[actor.action].length;
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("sprID="+actor.spriteId);
				System.out.println("currentAction="+actor.action);
				System.out.println("currentFrame="+actor.frame);
				System.out.println("currentDir="+actor.dir);
			} 
        	 // Walk frames loop: with 4 frames the sequence runs 0,1,2,3,0.
        	 if (cFrames>1) {
	        	 actor.frame = (actor.frame >= cFrames-1) ? (byte)0 : (byte)(actor.frame + 1);
        	 }
        	 else actor.frame = (byte)0; 
     	} else {
     		// Actors that did not move this frame show the idle pose for their direction.
     		actor.setIdle(actor.dir);   
     	}
      } 
   	}
      
      	switch (state) 
      	{ 
		      case 0: 
		      	// The pre-increment makes the logo last 21 frames, about 2 s at 100 ms per frame.
		      	if (++frameCounter > (20))  
		      	{       
			         resetState();       
			         frameCounter = 0;                   
		      	}                           
		      	break;      
		    
		      case 3:     
		      	// Brightens by 0x111111 per frame to white in 15 frames, holds 10 frames, then
		      	// darkens; reaching black sets introReady.
		      	if (fadingOut) {
		      		if (fadeLevel < 0xffffff) fadeLevel += 0x111111;
		      		else if (fadeTick<10) fadeTick++;  
		      		else {
		      			fadeTick = 0;
		      			fadingOut = false;
		      		}		      		
		      	} else { 
		      		if (fadeLevel > 0) fadeLevel -= 0x111111;  
		      		else introReady = true; 
		      	} 
		      	break;   

		      case 10: 
		      	if (battleActive) {
		    		  battle.update(); 
		    	  }  
		      	// dialogBob runs 1,2,3,4,0 and repeats.
		      	if (state==10 && dialogBob++ > 3) {
		      		dialogBob = 0;
		      	}
		        break; 

		      case 11:   
  		      	// With panelTimer 2000 and 100 ms frames, the panel closes after 20 updates.
  		      	panelCounter += timeStep;
  		      	if (panelTimer > 0&&panelCounter>=panelTimer) closePanel(); 
		      	break;     
		      case 12:  
		      	// Same fade as state 3, but once back at black the script runner steps every
		      	// frame.
		      	if (fadingOut) {
		      		if (fadeLevel < 0xffffff) fadeLevel += 0x111111;
		      		else if (fadeTick<10) fadeTick++;  
		      		else {
		      			fadeTick = 0;
		      			fadingOut = false;
		      		}			      		
		      	} else {
		      		if (fadeLevel > 0) fadeLevel -= 0x111111;  
		      		else scriptRunner.step();  
		      	}   
		      	break;   
			    case 15: 
			    	turnBattle.release();   
			    	break; 
			    case 19: 
			    	state = 19;
			    	break;
			    case 23:
			    	// The pan ends only when both remaining offsets are 0, then returns control to
			    	// walking in state 18.
			    	if (pendingDx==0 && pendingDy==0) {
			    		InputState.setState(3);
			    		state = 18;
			    		break;
			    	}
		    		// Each frame moves by pendingStep or by the remainder: pendingDx 25 with step
		    		// 10 takes 10, 10, then 5 over three frames.
		    		if (pendingDx>0) {  
		    			if (pendingDx>=pendingStep) {
		    				pendingDx-=pendingStep;
		    				cameraX-=pendingStep;  
			    			scrollX-=pendingStep;
		    			} else {
		    				cameraX -= pendingDx;  
			    			scrollX -= pendingDx;  
			    			pendingDx = 0;		    				
		    			}
		    		} 
		    		if (pendingDx<0) { 
		    			if (pendingDx<=-pendingStep) {
		    				pendingDx+=pendingStep;
			    			cameraX+=pendingStep;
			    			scrollX+=pendingStep;
		    			} else {
		    				cameraX += pendingDx;
		    				scrollX += pendingDx;
		    				pendingDx = 0; 
		    			}
		    		} 
			      if (pendingDy>0) {
			    	  if (pendingDy>=pendingStep) { 
			    		  pendingDy-=pendingStep;
			    		  cameraY-=pendingStep;
				    	  scrollY-=pendingStep;
			    	  } else { 
			    		  cameraY-=pendingDy;
				    	  scrollY-=pendingDy;
				    	  pendingDy=0; 
			    	  }
			      }
			      if (pendingDy<0) {
			    	  if (pendingDy<=-pendingStep) {
			    		  pendingDy+=pendingStep;
			    		  cameraY+=pendingStep;  
				    	  scrollY+=pendingStep; 
			    	  } else { 
			    		  cameraY+=pendingDy;
			    		  scrollY+=pendingDy; 
			    		  pendingDy=0; 
			    	  }
			      } 
			    	break;
			    case 60:   
		      	battle.update();     
			    	break;   
		      default:     
		      	break;      
		  }
	
      // A finished effect is removed at index a, so the effect that moves into that index is
      // updated on the next frame.
      for (int a=0;a<effects.size();a++) {
      	AnimatedEffect act = (AnimatedEffect)effects.elementAt(a);
      	if (act.finished) {    
      		effects.removeElementAt(a);
      	} else {
      		act.update();  
      	}
      } 
   }         

   /**
    * Game thread loop: quit check, input for the current state, deferred key release, update,
    * synchronous paint, then sleep. Any exception in a pass is printed and the loop goes on.
    */
   public final void run() {                 
		while (running)  
		{                
			try {
       		if (quitRequested) { 
       			if (music!=null) {
       				music.release();
       				music = null;
       			}
       			GameMidlet.instance.destroyApp(true);  
       			GameMidlet.instance.notifyDestroyed();   
       			GameMidlet.instance = null;
       			// Nothing may run or paint after notifyDestroyed: the display is gone.
       			return;
       		}   
	         	switch (state)  
	         	{ 
		            case 1: 
		            	// Left soft key answers yes to music, right soft key no; both load the UI
		            	// and move to the title screen.
		            	if (isLeftSoftPressed()) { 
		            		musicEnabled = true;   
		            		afterIntro = false; 
		            		fadeLevel = 0;   
		            		loadImages();   
		            		playMusic(musicId); 
		            	} else if (isRightSoftPressed()) {  
	            			musicEnabled = false; 
			            	afterIntro = false;    
		            		fadeLevel = 0;  
		            		loadImages();    
		            	}  
		            	break;
		            case 3:                   
		            	// Right soft key skips the intro, matching the skip label drawn at the
		            	// bottom right.
		            	if (isRightSoftPressed()) { 
		            		afterIntro = false;   
		            		fadeLevel = 0;    
		            		loadImages();   
		            	}   
		            	break;
		            case 4:
		            case 6:   
		            	sceneManager.updateScreen(this); 
		            	break; 
		            case 7:   
		            	sceneManager.updateShop();     
		            	break;   
		            case 8:   
		            	sceneManager.updateRest(this);
		            	break;  
		            case 10: 
		            	// The first press finishes typing the page; a later press shows the next
		            	// two lines or closes the dialog. With five lines, pages start at 0, 2 and
		            	// 4, and the last page holds one line, so textPhase jumps to 1.
		            	if (isFirePressed() || isDownPressed()) { 
		            		if (!textDone) { 
			            		textDone = true;  
			            		if (dialogFace!=null) dialogFace.stopTalk(); 
		    	                if (dialogLines.length-lineIndex < 2) {
		    	                    textPhase = 1;
		    	                } else { 
		    	                    textPhase = 2;
		    	                }
		            		} else {     
			            		if (dialogFace!=null) dialogFace.startTalk();  
		    	                // A page follows only if at least three lines remain from
		    	                // lineIndex: at lineIndex 2 of 5 lines it advances, at 4 it
		    	                // closes.
		    	                if (lineIndex < dialogLines.length - 2) { 
		    	                	textDone = false; 
		    	                	lineIndex+=2;
	        	                    textPhase = 0;
	        	                    textCharIndex = 0;
		    	                } else { 
		    	                	 dialogClosed = true;
		    	                	 // A dialog opened in battle returns to the battle (state 60);
		    	                	 // otherwise the field resumes and resumeState is left at 10.
		    	                	 if (battleActive)  
		       				        { 
		    	                		 state = 60;  
		       				        } else {  
		    	                	 resumeState = 10; 
		    	                	 if (InputState.state!=5) InputState.setState(3);
		    	                	 state = 18;  
		    	                	 System.gc();
		       				        } 
		    	                } 
		            		}
		            	} 
		                break;
		            case 11: 
		            	// Only untimed panels react to keys; timed ones close themselves in
		            	// updateGame().
		            	if ((isFirePressed() || isDownPressed()) && panelTimer<=0) {
		            		switch (pendingAction) { 
		            			case 0:  
		            				closePanel();
		            				break;   
		            			case 1: 
		            				sceneManager.showRewards(this);
		            				break;
		            		}  
		            	} 
		            	break;
		            case 15: 
		            	try{
		            		turnBattle.update(); 
		            	} catch (Exception e) { 
		            		System.out.println("==============================="+BattleScreen2.battleState);  
		            		e.printStackTrace();  
		            		System.out.println("234234324324234");
		            	}
		            	break;         
		            case 18: 
		            	// Field input is read only while the script runner is in state 5.
		            	if (InputState.state==5) {    
		            		if (isNum0Pressed()) {      
		            			if (flyUnlocked||cheatEnabled) {
		            				if (flying) { 
		            					// Landing is allowed only if the tile at the hero's top
		            					// centre is passable; otherwise a message explains why.
		            					if (isPassable(tileIndexAt(hero.posX + hero.anim.width / 2, hero.posY))) { 
		            						flying = false;
			            				} else scriptRunner.showDialog("无法降落",0,true,false,(byte)0); 
		            				}
		            				else {	
		            					flying = true;	    
		            				}
		            			} else if (!flyUnlocked){ 
		            				// Without the flight unlock, key 0 opens the purchase prompt
		            				// (state 30) over a translucent overlay.
		            				GameScreen.createOverlay( 240, 100, 0xaa000000);  
	                		state = 30; 
		            			}
				            } else if (isUpPressed()) { 
				            	// Directions 9 to 12 are the flying counterparts of 0 to 3; the
				            	// step itself happens in updateGame() through the request flag.
				            	if (flying) hero.setDirection(9); 
				            	else hero.setDirection(0);
				            	upRequested = true;			            			
				            } else if (isDownPressed()) { 
				            	if (flying) hero.setDirection(10); 
				            	else hero.setDirection(1);
				            	downRequested = true;			            			
				            } else if (isLeftPressed()) { 
				            	if (flying) hero.setDirection(11); 
				            	else hero.setDirection(2);
				            	leftRequested = true;			            			
				            } else if (isRightPressed()) { 
				            	if (flying) hero.setDirection(12); 
				            	else hero.setDirection(3);
				            	rightRequested = true;			            			
				            } else if (isFirePressed()) { 
				            	// Fire talks only to the actor recorded by the last collision, so
				            	// the hero must have walked into it.
				            	Actor npc = null;  
				            	if (npcBlocking||blockedByNpc) npc = InputState.findActor(blockingNpcName);   
				            	if (npc!=null) {   
				            		// The label is compared by reference with blockingNpcName,
				            		// which canMove() copied from this same actor's label.
				            		if (npc.type==8&& 
				            				npc.label==blockingNpcName) {  
				            			npc.setDirection(0);  
				            			npc.type = 5;   
				            		}   
				            		if (npc.script!=null){ 
				            			if (InputState.state==5) { 
				            				int heroFacing = hero.dir;   
				           	    		 	int direction = 0; 
				           	    		 	// turn the npc to face the hero
				           	    		 	switch (heroFacing){ 
				           	    		 		case 0: 
				           	    		 			direction = 1;
				        	    	    		 	break;
				           	    		 		case 1: 
				           	    		 			direction = 0;
				        	    	    		 	break;
				           	    		 		case 2:  
				           	    		 			direction = 3;
				        	    	    		 	break;
				           	    		 		case 3:   
				           	    		 			direction = 2; 
				        	    	    		 	break; 
				           	    		 	}
				           	    		 	npc.setDirection(direction);
				           	    		 	npc.setIdle(direction);
				           	    		 	// setIdle() may leave a flying direction in dir; 9 to
				           	    		 	// 12 minus 4 still differ from 0 to 3, so only values
				           	    		 	// 4 to 7 become plain directions.
				           	    		 	if (npc.dir>3) npc.dir -= 4;   
				       		        } 
					            	scriptRunner.loadScript(npc.script); 
				            	}
				            	}
				            } else if (isLeftSoftPressed()) {  
				            	// Left soft key opens the game menu (state 6) over a dimmed
				            	// overlay.
				            	GameScreen.createOverlay( 240, 320, 0x64000000); 
				            	sceneManager.setState((byte)0);
	    						state = 6;  
				            } 
		            	}
		            	break;  
		            case 30:
		            	// Choice 0 buys flight for 5000 gold; addGold() returns false when the
		            	// gold is short and the prompt closes with a message.
		            	sceneManager.toggleChoice();
		            	if (isFirePressed()||isLeftSoftPressed()) {
		            		if (sceneManager.choice==0) {  
		    					if (!EquipFormula.addGold(-5000)) {
		    						state = 18;
		    						scriptRunner.showDialog("金钱不足,无法开启飞行模式", 2000, true, false, (byte)0);
		    					} else {  
				            		flying = true;  
				            		flyUnlocked = true;
				                	state = 18; 
		    					}			            			
		            		} else state = 18;  
		            	}   
		            	// Right soft key always cancels the purchase prompt.
		            	if (isRightSoftPressed()) {
			            	state = 18;  
		            	}    
		            	break;  
		            case 60: 
		            	battle.handleInput(); 
		            	break;  
		            case 70:    
		            	if (isFirePressed()) {  
		            		// Music resumes with the track saved by hideNotify(), and the screen
		            		// returns to the state held before the pause.
		            		playMusic(musicId = savedMusic);   
		                	state = resumeState;  
		            	}
		            	break; 
	         	}   

					// Release is handled here, on the game thread, so KeyState and the movement
					// requests are never cleared halfway through an update.
					if (keyReleasedFlag) {
						keyReleasedFlag = false;
						KeyState.keyUp(releasedKey); 
						KeyState.clear();   
						dirPicked = false; 
						leftRequested=false;
						rightRequested=false;
						downRequested=false;
						upRequested=false;
						releasedKey = 0;
					}        
					// Only update and paint are timed: a pass that took 30 ms with a 100 ms step
					// sleeps 70 ms, and a pass longer than the step does not sleep.
					frameStart = System.currentTimeMillis();
         	updateGame();   
         	repaintNow(); 
		      	frameEnd = System.currentTimeMillis(); 
		      	if ((state==15)||battleActive) timeStep = 50;  
		      	else { if (!paused) timeStep = targetTimeStep;  }
					if ((frameEnd - frameStart) < timeStep) {     
						try {
							Thread.sleep(timeStep - (frameEnd - frameStart));
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}     
					}   
				} catch (Exception e) {   
					e.printStackTrace();
				}    
		}  
   } 
   
   /**
    * Draws the title menu: background with a moving wave, corner pictures, the looping menu effect
    * and the label row chosen by menuIndex.
    */
   public final void drawIntroMenu(Graphics g) {
		GfxUtil.drawImageWithAnchor(g, menuImages[1], 0, 0, 0);
		menuAnimTick++;
		if(menuAnimTick >= 30000)
			menuAnimTick = 0;
		GfxUtil.drawWaveImage(g, menuImages[1], menuAnimTick, 0, menuImages[1].getHeight() - 13);
		GfxUtil.drawImageWithAnchor(g, menuImages[0], 240-menuImages[0].getWidth(), 0, 0);
		GfxUtil.drawImageWithAnchor(g, menuImages[2], 0, 320-menuImages[2].getHeight() - 18, 0);
		int menuNameX = (240-menuImages[3].getWidth())/2;
		int cFrames = menuEffect.sequences[0].length;
		animFrame = animFrame >= cFrames-1 ? 0 : animFrame + 1;
		menuEffect.drawFrame(g, menuEffect.sequences[0].frameIds[animFrame], 20, 136);
		// The label strip holds seven rows; with a 140 px strip each label is 20 px high and entry
		// 2 is cut from y 40.
		GfxUtil.drawRegionRotated(g, menuImages[3], 0, menuImages[3].getHeight()*menuIndex/7, menuImages[3].getWidth(), menuImages[3].getHeight()/7, 0, menuNameX, 268);
   }
   
   /**
    * Draws the field: applies shake to the map viewport, fills or draws the background, draws
    * actors in depth order, then foreground, effects, the flying hero on top and the place name
    * banner, and counts down fadeTimer.
    */
   private void drawWorld(Graphics g) 
   {   
      if (map!=null)   
      {  
     	if (shaking) {
     		shakeX = GfxUtil.randomInt(10,false);
     		shakeY = GfxUtil.randomInt(10,false);
     		if (shakeAmount > -1) {
     			// With shakeAmount 3, shakeTick goes 1,2,3 and the shake stops on the fourth
     			// frame.
     			if (shakeTick < shakeAmount) shakeTick++;
     			else {
     				shakeTick=0;   
     				shaking=false;
     			}
     		}    
     	} else {
     		shakeY = 0;
     		shakeX = 0;
     		shakeAmount = 0;
     		shakeTick = 0; 
     	}
         map.setViewport(-scrollX+shakeX, -scrollY+shakeY);  
      }  
      
      // While fadeTimer is non-zero the whole screen is one colour and no weather spawns; actors
      // still draw on top.
      if (fadeTimer!=0) { 
    	  g.setColor(fadeColor); 
    	  g.fillRect(0,0,240,320);
      } else { 
	      spawnWeather(); 
	      g.setColor(0x00000000);  
	      g.fillRect(0,0,240,320); 
	      if (map!=null) { 
		    map.drawBackground(g, 0, 0);   
	      }  
      }
      drawActors(g);
      if (fadeTimer==0){  
	      if (map!=null) { 
			map.drawForeground(g, 0, 0);  
	      }
	      drawEffects(g);
      }
      // The flying hero is drawn a second time after the foreground so map layers cannot hide it.
      if (flying) {
    	 hero.draw(g, hero.posX+scrollX-shakeX, hero.posY+scrollY-shakeY);  
      }
      
      // place name banner in the top left corner
      if (placeName != null && placeNameTimer < placeNameDuration) {
    	  // Width of the banner is the name plus two characters, measured with the width of one
    	  // wide glyph.
    	  int boxChars = placeName.length() + 2;
    	  int charWidth = font.stringWidth("零");
    	  GfxUtil.drawShadowedBox(g, panelBg, 0, 0, boxChars * charWidth, lineHeight + 8, true);
    	  GfxUtil.drawOutlinedString(g, placeName, charWidth, 4, textColor, 0, (byte) 0);
    	  // Timed in ms by adding timeStep on each paint.
    	  placeNameTimer += timeStep;
      }
      
      if (fadeTimer>0) {
    	  fadeTimer -= timeStep;
    	  return;
      }
      // A countdown that has passed zero ends at 0; -1 stays so the fill remains.
      if (fadeTimer!=-1) fadeTimer = 0;   
   }

   /**
    * Draws the first amount characters of a dialog line one per fixed cell the width of a wide
    * glyph. A '#' is not drawn, takes no cell, and makes the next character red: for "a#bc", a is
    * in cell 0, b red in cell 1 and c normal in cell 2.
    */
   private void drawDialogLine(int amount,int xPos,int yPos,int yOffset,Graphics g)  
   {      
      String c = null; 
      int skipped = 0;
      int tagIndex = 0;  
      
      boolean inTag = false;            
      for (int i=0;i<amount;i++)  
      {
         c = dialogLines[lineIndex+yOffset].substring(i,i+1);  
         // The red span covers the '#' and one character, so it ends two positions after the
         // marker.
         if (i==tagIndex+2) inTag = false;  
         
         if (c.equals("#")) {
            inTag = true;  
            skipped++;        
            tagIndex = i;
         }
         else {
         	if (inTag) g.setColor(0xff0000);
         	else g.setColor(textColor);  
            g.drawString(c,12+(i-skipped)*font.stringWidth("你"), yPos + (lineIndex + yOffset - lineIndex) * lineHeight, 20);
         }
      }
   }   
   
   /**
    * Paints the active screen for state; many cases also change animation counters or state, and
    * since repaintNow() blocks, those changes land before the next update.
    */
   protected final void paint(Graphics g)  
   {   
      g.setFont(font);
      switch (state) 
      {   
      	case 0:   
      		GfxUtil.fillClippedRect(g, textColor, 0, 0, 240, 320);         
      		if (logoImage!=null) {
      			// Without a logo the switch breaks and only the white fill is drawn.
      			g.drawImage(logoImage, 240 >> 1, 320 >> 1, Graphics.VCENTER | Graphics.HCENTER);
      			return;
      		} 
      		break; 
      	case 1:
      		GfxUtil.fillClippedRect(g, 0, 0, 0, 240, 320);   
      		g.setFont(font); 
      		g.setColor(textColor);  
      		String text = "是否开启音乐"; 
      		g.drawString(text, (240-font.stringWidth(text))/2, (320-lineHeight)/2, 0);
      		// Yes is drawn on the left and no on the right, matching the left and right soft keys
      		// read by run() in state 1.
      		g.drawString("是", font.stringWidth("是"), 320-lineHeight, 0);
      		g.drawString("否", 240-2*font.stringWidth("否"), 320-lineHeight, 0);   
      		return;    
         case 3:
         	if (!introReady) { 
         		// Until the fade reaches black, the current panel's items are drawn in the fade
         		// colour.
         		drawPanel(g);
         	} else {     
         		GfxUtil.fillClippedRect(g, 0, 0, 0, 240, 320);     
         		SpriteAnimator introAnim = null; 
	  	    	if (introAnim == null || !introAnim.drawAndAdvance(g, 0, 320)) {  
	  	    		afterIntro = true; 
	   	          loadImages();
	  	    	} else {	 
	  	    		weatherType = 3;
	  	    		weatherCount = 1;
	  	    		spawnWeather();
            	drawEffects(g);                
	  	    	}
         	} 
	        // The skip label sits at the bottom right next to the right soft key that skips.
	        GfxUtil.drawStringWithAnchor(g,"跳过", 240, 320, 0xffffff, Graphics.RIGHT | Graphics.BOTTOM);
	        return;
         case 4: 
         	sceneManager.drawScreen(g, this);
	        return; 
         case 5:
        	 GameScreen.drawLoading(g); 
	          return;   
	       case 6: 
            drawWorld(g);   
            sceneManager.drawScreen(g, this);
	          return;
	       case 7: 
	       	drawWorld(g); 
				 sceneManager.drawShop(g);  
	       	return;
	       case 8: 
	       	drawWorld(g);  
				 sceneManager.drawRest(g); 
		       return;
      case 10: 
    	if (battleActive) battle.paint(g);
    	else drawWorld(g);   
    	
    	if (dialogFace!=null) {
    		// The portrait advances one frame every second paint, through frameDelay 0 and 1.
    		dialogFace.draw(g, -6, 248); 
    		int cFrames = dialogFace.anim.sequences[dialogFace.currentAction].length;
	        	if (dialogFace.frameDelay<1) {
	        		dialogFace.frameDelay++;
	        	 } else {
	        		 dialogFace.frameDelay=0; 
	        		 dialogFace.currentFrame = (dialogFace.currentFrame >= cFrames-1) ? (byte)0 : (byte)(dialogFace.currentFrame + 1);
	        	 }  
    	}
    	GfxUtil.drawShadowedBox(g, 
    			panelBg, 
    			0, 250, 240, 70, true);
    	// speaker name drawn with a black outline
    	g.setClip(13, 253, font.getHeight() * talkText.length(), font.getHeight());
    	g.setColor(0);
    	g.drawString(talkText, 13, 254, 20);
    	g.drawString(talkText, 15, 254, 20);
    	g.drawString(talkText, 14, 253, 20);
    	g.drawString(talkText, 14, 255, 20);
    	g.setColor(textColor);
    	g.drawString(talkText, 14, 254, GfxUtil.anchor);
    	g.setClip(0, 0, 240, 320);
    	
    	// Once the page is complete the portrait stops talking and the bobbing arrow invites the
    	// next press.
    	if (textDone){
    		if (dialogFace!=null) dialogFace.stopTalk();
    		drawDownArrow(g, 210, 300+dialogBob);
    	}
    	
    	// Centres two text rows in the 50 px area under the name: with lineHeight 16, 50 minus 36
    	// halved is 7, so textY is 277.
    	int textY = 270 + (50 - (lineHeight+2<<1) >> 1); 
    	g.setClip(12, textY ,240,50);    
    	g.setColor(0x00000000);
    	// Typing advances one character per paint, so its speed follows the frame rate; a '#'
    	// moves two positions so a marker never shows alone.
    	if (textPhase == 0) { 
    		int lineLength = dialogLines[lineIndex].length();
    		if (textCharIndex < lineLength) { 
    			if (dialogLines[lineIndex].charAt(textCharIndex)=='#') {
    				textCharIndex+=2;  
    			} else  textCharIndex++;
    			drawDialogLine(textCharIndex,12,textY,0,g);
    		} else { 
            textPhase = (byte)(textPhase + 1);
            textCharIndex = 0;
    		}
    	}
    	
    	if (textPhase == 1) {  
            drawDialogLine(dialogLines[lineIndex ].length(),12,textY,0,g);  
            
            // With only one line left on the page, finishing the first line completes the page.
            if (dialogLines.length-lineIndex < 2) { 
            	textDone = true;
            } else {
	            int lineLength = dialogLines[lineIndex + 1].length();
			        if (textCharIndex < lineLength) {  
			      	if (dialogLines[lineIndex + 1].charAt(textCharIndex)=='#') {
			        		textCharIndex+=2;  
			        	} else  textCharIndex++;  
	            drawDialogLine(textCharIndex,12,textY,1,g); 
			        } else {
			        	textPhase++;
			        	textCharIndex = 0;
			        }
            }
    	} 
    	if (textPhase == 2){
    		textDone = true;
    		for (int a=0;a<2;a++) {
    			drawDialogLine(dialogLines[lineIndex + a].length(),12,textY,a,g);  
    		} 
    	}
    		
   		// In battle the battle is painted again over the dialog unless BattleScreen.state is 1.
   		if (battleActive&&BattleScreen.state!=1) {
   			battle.paint(g);     
   			return;
    	}
         break; 
		    case 11:     
		    	if (battleActive) battle.paint(g); 
		    	else {   
		    		drawWorld(g);    
		    	}   
		    	if (panel != null) {
		    		if (panelVisible) {
		    			g.setColor(0);
		    			g.setClip(0, 0, 240, 320);
		    			g.fillRect(0, 0, 240, 320);
		    		}
		    		if (panelOptions.length > 0) {
		    			Menu f = panel;
		    			int gap = 5;
		    			if (f.compact) gap = 0;
		    			if (f.active) {
		    				// Rows plus gaps plus 20 px of padding: 4 rows of 20 px with gap 5
		    				// give 25 times 4 minus 5 plus 20, 115 px.
		    				int boxHeight = (f.itemHeight + gap) * f.rowCount - gap + 20;
		    				// The box starts 10 px above the first row but is clamped to 0 once
		    				// f.height is below 7. Its height is capped at the 320 px screen.
		    				GfxUtil.drawShadowedBox(g, panelBg, 0, f.height - 10 + 3 < 0 ? 0 : f.height - 10, 240, boxHeight > 320 ? 320 : boxHeight, true);
		    			}
		    			for (int row = 0; row < f.rowCount; row++) {
		    				for (int col = 0; col < f.columnCount; col++) {
		    					int cellX = f.width + f.maxItemWidth * col;
		    					int cellY = f.height + (f.itemHeight + gap) * row;
		    					int nameIndex = row * f.columnCount + col;
		    					if (f.items != null) {
		    						g.setColor(0);
		    						if (nameIndex < f.items.length) {
		    							String line = f.items[nameIndex];
		    							int marks = 0;
		    							for (int k = 0; k < line.length(); k++) {
		    								if (line.charAt(k) == '#') marks++;
		    							}
		    							// Each item is centred on the 240 px screen; the widths of
		    							// the '#' marks are added back because they are never
		    							// drawn.
		    							int drawX = (240 - font.stringWidth(line) + marks * font.charWidth('#')) / 2;
		    							// '#' marks the next character to be drawn in red
		    							for (int k = 0; k < line.length(); k++) {
		    								if (line.charAt(k) == '#') {
		    									g.setColor(0xff0000);
		    									g.drawChar(line.charAt(k + 1), drawX, cellY + (f.itemHeight - font.getHeight() >> 1), 0);
		    									drawX += font.charWidth(line.charAt(k + 1));
		    									k++;
		    								} else {
		    									g.setColor(-1);
		    									g.drawChar(line.charAt(k), drawX, cellY + (f.itemHeight - font.getHeight() >> 1), 0);
		    									drawX += font.charWidth(line.charAt(k));
		    								}
		    							}
		    							// The arrow under the last visible row signals more items
		    							// than rows; frameCounter/2%3 moves it down by 0 to 2 px.
		    							if (f.rowCount < f.items.length && row == f.rowCount - 1) {
		    								drawDownArrow(g, cellX + f.maxItemWidth / 2 - 9, cellY + f.itemHeight - 1 + frameCounter / 2 % 3);
		    							}
		    						}
		    					}
		    				}
		    			}
		    			if (f.wrapEnabled) {
		    				drawDownArrow(g, 111, f.height + f.getContentHeight() - 1 + (frameCounter >> 1) % 3);
		    			}
		    			return;
		    		}
		    	}
		    	break; 
		    case 12:   
		    	drawPanel(g); 
        	return;  
    	case 15: 
    		g.setColor(0x000000);  
    		g.fillRect(0,0,240,320);
    		turnBattle.paint(g); 
    		return;
       case 18:   
       case 19:  
       case 23: 
       	drawWorld(g); 
       	if (showBottomBar) GfxUtil.drawRegionRotated(g, shopBgImage,   
    				0, 0,
    				shopBgImage.getWidth()/2, shopBgImage.getHeight(),  
    				0,   
    				0, 320-shopBgImage.getHeight());    
         return;
       case 24: 
      	flashX += 6;
      	flashY += 8;
      	// The rectangle stays centred: after n paints from 0 it starts at 119-6n with width 12n
      	// and height 16n, so it covers the screen after 21 paints (336 px) and the field resumes.
      	GfxUtil.fillClippedRect(g, fadeColor, 119-flashX, 158-flashY, flashW+=12, flashH+=16);
      	if (flashH > 320) {
      		state = 18;
        }
      	return;
         case 25:  
         	GfxUtil.fillClippedRect(g,0,0,0,240,320); 
         	screenWipe.draw(g, 0, 0, 2);
         	// Once the wipe has set state 18, paint hands over to the title menu in state 4.
         	if (state == 18){
         		sceneManager.setState((byte)100); 
         		state = 4;
         		afterIntro = false; 
         	}
         	return;
        case 30:
        	drawWorld(g);
        	sceneManager.drawFlyPrompt(g);      
	        break;
		    case 50:   
		    	// The map is rendered into the offscreen buffer on the frame needRedraw is set and
		    	// nothing is drawn on screen that frame; the frames after it play the wipe.
		    	if (needRedraw) {
		    		map.drawBackground(bufferGraphics, 0, 0);
		    		drawActors(bufferGraphics);
		    		map.drawForeground(bufferGraphics, 0, 0);
		    		needRedraw = false;
		    		return;
		    	}
		    	GfxUtil.fillClippedRect(g, 0, 0, 0, 240, 320);
		    	screenWipe.draw(g, 0, 0, 2);
          return;
	    	case 60: 
	    		battle.paint(g);    
	    		return;
        case 70:
        	g.setColor(0x000000);    
        	g.fillRect(0,0,240,320);
        	g.setFont(font); 
        	g.setColor(0xffffff);  
        	String pauseStr = "按确定键继续"; 
        	g.drawString(pauseStr, (240-font.stringWidth(pauseStr))/2, (320-font.getHeight())/2, 0);
	          return;
      }  
   } 
   
   /**
    * Draws the current panel's items centred on a black screen in the fade grey, so they fade with
    * states 3 and 12; f.height is the top of the first row.
    */
   private void drawPanel(Graphics g) {
    	GfxUtil.fillClippedRect(g, 0, 0, 0, 240, 320);   
    	
    	Menu f = panel;
    	int color = fadeLevel; 
 		
 		for (int a=0;a<f.rowCount;a++) {
 			for (int b=0;b<f.columnCount;b++) {
 				int cellY = f.height + a * (f.itemHeight+f.rowSpacing);
 				int nameIndex = a * f.columnCount + b;

 				if (f.items != null) {
 					g.setColor(0x000000); 
 					if (nameIndex < f.items.length) {
 						GfxUtil.drawStringWithAnchor(g, f.items[nameIndex],
 								(240 - font.stringWidth(f.items[nameIndex])) / 2,
 								cellY + (f.itemHeight - font.getHeight() >> 1), color, 0);
 					}
 				}
 			}
 		}
   }

	/**
	 * Draws actors back to front by the y of their feet, skips inactive type 4 actors and those
	 * outside the view, and in state 19 plays the bubble animation over the actors named by the
	 * script.
	 */
	private void drawActors(Graphics g)
	{
		int[] drawPriority = new int[actors.size()]; 
		int[] drawIndex = new int[actors.size()];  
		
		for (int a=0;a<drawPriority.length;a++) {  
			// Sort key is posY plus sprite height; type 7 actors get -50 so they are drawn first,
			// under everything else.
			drawPriority[a] = ((Actor)actors.elementAt(a)).posY +((Actor)actors.elementAt(a)).anim.height;
			if (((Actor)actors.elementAt(a)).type==7) { 
				drawPriority[a] = -50;
			}
			drawIndex[a]=a;
		} 
		// Selection sort on both arrays together: feet at 120, 80 and 200 give the drawing order
		// 1, 0, 2.
		for (int a=0;a<actors.size()-1;a++){
			int min = drawPriority[a];
			int unsortedIndex = drawIndex[a];
			int bestI = a;
			for(int b=a+1;b<actors.size();b++){
				if(drawPriority[b] < min){
					min = drawPriority[b]; 
					unsortedIndex = drawIndex[b];
					bestI = b;
				}
			}
			drawPriority[bestI] = drawPriority[a];
			drawPriority[a] = min;
			drawIndex[bestI] = drawIndex[a];
			drawIndex[a] = unsortedIndex;
		}

		for (int a=0;a<drawIndex.length;a++) {    
			Actor actor = (Actor)actors.elementAt(drawIndex[a]);
			
			if (actor.type==4&&!actor.active) continue;
			// Bounds come from the first frame of the sprite and are used only for the visibility
			// test.
			actor.boundsW = actor.anim.frames[0].bounds.width; 
			actor.boundsH = actor.anim.frames[0].bounds.height;
			actor.boundsX = actor.posX + actor.anim.frames[0].bounds.x; 
			actor.boundsY = actor.posY + actor.anim.frames[0].bounds.y;	 
			// Visible when the bounds overlap the 240x320 view at |scrollX|, |scrollY|;
			// extraHeight extends the bottom edge for the test.
			boolean inView = ((actor.boundsX+actor.boundsW) > Math.abs(scrollX)&& (actor.boundsY+actor.boundsH+actor.extraHeight) > Math.abs(scrollY) &&  
					(actor.boundsX) < (Math.abs(scrollX)+240) && (actor.boundsY) < (Math.abs(scrollY)+320));  

			if (inView) {   
				// For sprites 0 to 2, idle actions below 4 other than 1 and the flying walks 9 to
				// 12 have only two usable frames, so a higher frame is reset to 0.
				if (actor.spriteId==0||actor.spriteId==1||actor.spriteId==2) {
					if(actor.action < 4 && actor.action != 1) {
						if(actor.frame > 1) {
							actor.frame = 0;  
						} 
					} else if(actor.action >= 9 && actor.action<= 12) {
						if(actor.frame > 1) {
							actor.frame = 0;  
						}
					}
				}
				switch (state) {
					case 19:
					// choices holds pairs: the even index is an actor name and the odd index is a
					// code string. Code 0 hides the actor behind the bubble and code 1 shows it
					// once the bubble ends. When the bubble finishes, control goes to state 23
					// either way.
					Vector s = InputState.choices;
					if (s != null) {
						int pairCount = s.size() / 2; 
						for (int k = 0; k < pairCount; k++) {
							if (actor.label.equals((String) s.elementAt(k << 1))) {
								switch (Integer.parseInt((String) s.elementAt((k << 1) + 1))) {
								case 0: 
									actor.active = false;
									if (!activeBubble.drawAndAdvance(g, actor.posX + scrollX-shakeX, actor.posY + scrollY-shakeY)) {
										activeBubble.resetAnimation(); 
										activeBubble = null;
										state = 23;
										scriptRunner.step();
									}
									break;    
								case 1: 
									if (!activeBubble.drawAndAdvance(g, actor.posX + scrollX-shakeX, actor.posY + scrollY-shakeY)) {
										actor.active = true;
										activeBubble.resetAnimation();
										activeBubble = null;
										state = 23;
										scriptRunner.step();
									}
									break; 
								default: 
									if (!activeBubble.drawAndAdvance(g, actor.posX + scrollX-shakeX, actor.posY + scrollY-shakeY))
									{
										activeBubble.resetAnimation();
										state = 23;
										scriptRunner.step();
									}
									break;
								}
							} else {
								actor.draw(g, actor.posX + scrollX-shakeX, actor.posY + scrollY-shakeY);
							}
						}
					}
					break;   
					default:
						// While flying, actors with sprite 1 or 2 are not drawn.
						if (!flying) {
							actor.draw(g, actor.posX + scrollX-shakeX, actor.posY + scrollY-shakeY); 
						} else if (actor.spriteId!=1&&actor.spriteId!=2) {
							actor.draw(g, actor.posX + scrollX-shakeX, actor.posY + scrollY-shakeY);
						} 
					break;
				} 
				final Vector p = null;

					if (p != null)
					{
						int s = p.size() / 2;  
						
						for (int k = 0; k < s; k++)
						{
							if (actor.label.equals((String) p.elementAt(k << 1)))
							{
								int expression = Integer.parseInt((String) p.elementAt(
										(k << 1) + 1));
								
								final int xPos1 = scrollX + actor.posX + (actor.anim.width >> 1)-(expressionAnim.width>>1);
								final int yPos1 = scrollY + actor.posY - actor.anim.frames[0].bounds.height - expressionAnim.height - 8;
								bubbleFrameCount = (byte)expressionAnim.sequences[expression].length;
								int frameIndex1 = expressionAnim.sequences[expression].frameIds[bubbleFrame];
								expressionAnim.drawFrame(g, frameIndex1, xPos1, yPos1);
							}
						}
					}
			}
		}
	}

   /**
    * Key presses are recorded at once on the UI thread; releases wait for the game thread.
    */
   public final void keyPressed(int keyCode) {
   	KeyState.keyDown(keyCode);
   	KeyState.clearReleased();
   }

   public final void keyReleased(int keyCode) {
   	// Only the most recent released key is kept until run() handles the flag.
   	this.releasedKey = keyCode;
   	keyReleasedFlag = true;
   }
	   
   /**
    * Each query below checks KeyState indices and also returns false while input is locked.
    */
   public static boolean isNum0Pressed() 
   { 
   	if (KeyState.isPressed(11, true)&&!inputLocked) return true;     
   	else return false; 
   }
   public static boolean isNum5Pressed() 
   { 
   	if (KeyState.isPressed(16, true)&&!inputLocked) return true;     
   	else return false; 
   }
   public static boolean isLeftSoftPressed() 
   { 
   	if (KeyState.isPressed(9, true)&&!inputLocked) return true;
	   	else return false; 	
   }
   public static boolean isRightSoftPressed() 
   { 
   	if (KeyState.isPressed(10, true)&&!inputLocked) return true;
	    	else return false; 	
   }
   public static boolean isFirePressed() 
   { 
   	// Fire also answers to index 16, the same index isNum5Pressed() tests.
   	if ((KeyState.isPressed(4, true) || KeyState.isPressed(16, true))&&!inputLocked) return true;
	    	else return false; 	
   }
   public static boolean isUpPressed() { 
   	// Up, down, left and right also answer to indices 13, 19, 15 and 17, the ones getNumberKey()
   	// maps to 2, 8, 4 and 6.
   	if ((KeyState.isPressed(0, true) || KeyState.isPressed(13, true))&&!inputLocked) return true;
   	else return false; 	
   }
   
   public static boolean isDownPressed() { 
   	if ((KeyState.isPressed(1, true) || KeyState.isPressed(19, true))&&!inputLocked) return true;
   	else return false; 	
   }

   public static boolean isLeftPressed() { 
   	if ((KeyState.isPressed(2, true) || KeyState.isPressed(15, true))&&!inputLocked) return true;
   	else return false; 	
   }

   public static boolean isRightPressed() { 
   	if ((KeyState.isPressed(3, true) || KeyState.isPressed(17, true))&&!inputLocked) return true;
   	else return false; 	
   }

   public static boolean isAnyKeyPressed() { 
   	if (KeyState.anyPressed()&&!inputLocked) return true;
   	else return false; 	
   }
   
   /**
    * Returns the digit of the first matching key from 0 upward, or -1 when none is pressed or
    * input is locked.
    */
   public static int getNumberKey() { 
   	if (isNum0Pressed()) return 0;
	   	else if (KeyState.isPressed(12, true)&&!inputLocked) return 1; 
	   	else if (KeyState.isPressed(13, true)&&!inputLocked) return 2; 
	   	else if (KeyState.isPressed(14, true)&&!inputLocked) return 3; 
	   	else if (KeyState.isPressed(15, true)&&!inputLocked) return 4; 
	   	else if (isNum5Pressed()) return 5; 
	   	else if (KeyState.isPressed(17, true)&&!inputLocked) return 6; 
	   	else if (KeyState.isPressed(18, true)&&!inputLocked) return 7; 
	   	else if (KeyState.isPressed(19, true)&&!inputLocked) return 8; 
	   	else if (KeyState.isPressed(20, true)&&!inputLocked) return 9; 
   	else return -1; 	
   }

   /**
    * Stops any current player, records the track, and starts a new looping player only when music
    * is enabled. Tracks 0 to 4 map to files; any other value keeps the previous path.
    */
   public static void playMusic(byte track)
   {
   	if (music!=null) { 
   		music.release();
   		music = null;
   	}
   	
		// The id is stored even with music off so hideNotify() and the pause screen can restore it
		// later.
		musicId = track;
		
		switch (track)   
		{
			case 0:
				musicPath = "/mid/cave.mid";
				break;  
			case 1:
				musicPath = "/mid/city.mid";
				break;
			case 2: 
				musicPath = "/mid/country.mid";
				break;
			case 3: 
				musicPath = "/mid/fight.mid";
				break;
			case 4: 
				musicPath = "/mid/main.mid";
				break;
		}	  
		
		if (musicEnabled) {
			music = new MidiPlayer(musicPath,-1);
			VolumeControl volume = (VolumeControl)music.player.getControl ("VolumeControl"); 
	    	// Volume is set to full before start; an exception from start is swallowed so the game
	    	// runs on without music.
	    	volume.setLevel(100); 
	    	try{
			music.player.start();
	    	}catch(Exception e) {}
		} else {
			if (music!=null) {
				music.release();
				music = null;
			}
		}
   } 
   
	/**
	 * Called when the canvas is hidden: frees the player, remembers the track and puts the game on
	 * the pause screen (state 70).
	 */
	protected final void hideNotify()
	{  
		// A repeated hide event finds the player already released.
		if (musicEnabled) { 
			savedMusic = musicId;
			if (music!=null) {
				music.release();
				music = null;
			}
		}

		// A second hide while already paused keeps the saved screen instead of storing 70.
		if (state != 70)
		{
			resumeState = state;
		}
		
		state = 70;
	}
	   
   /**
    * Centres the view on the hero and clamps it to the map: a hero at x 500 with width 32 gives
    * 500+16-120 = 396, limited to pixelWidth-240 and to 0, so a map narrower than the screen stays
    * at 0.
    */
   public final void centerCamera()    
   {
   	int centerX = hero.posX+hero.anim.width/2-120;
   	int centerY = hero.posY+hero.anim.height/2-160;
   	
   	if (centerX > map.pixelWidth-240) centerX = map.pixelWidth-240;
   	if (centerX < 0) centerX = 0;
   	if (centerY > map.pixelHeight-320) centerY = map.pixelHeight-320;
   	if (centerY < 0) centerY = 0;
      
      scrollX = -centerX;
   	scrollY = -centerY;
   }
   
   /**
    * Sets a random direction different from the current one when the roll passes; called with
    * chance 1 after a blocked step and 4 for wanderers.
    */
   private static void randomizeDirection(Actor actor, int chance)
   {
   	int newDir = actor.dir;
   	
   	// With chance 1 the roll always succeeds and the new direction always differs from the current
   	// one. With chance 4 it succeeds when nextInt() is a multiple of 4, about one time in four.
   	// When the roll fails, the actor keeps its direction.
   	if (random.nextInt() % chance == 0)
   	{
   		while(newDir == actor.dir)  
   		{
   			newDir = Math.abs(random.nextInt()) % 4;
   		}    
   	}
   	
   	actor.setDirection(newDir);
   }
	
	/**
	 * A blocked actor turns to a new direction at once so it does not push against the same wall
	 * next frame.
	 */
	private void moveActor(Actor actor) {  
		if (canMove(actor)) actor.step(actor.dir);
		else randomizeDirection(actor, 1); 
	}
	
	/**
	 * Pushes the hero's position onto the trail and drags each follower onto an older entry.
	 */
	private void shiftTrail() {      
    	for (int a=heroTrail.length-1;a>0;a--) {
    		heroTrail[a][0] = heroTrail[a-1][0];
    		heroTrail[a][1] = heroTrail[a-1][1];
    		heroTrail[a][2] = heroTrail[a-1][2];
    	} 
    	
    	heroTrail[0][0] = hero.posX;
    	heroTrail[0][1] = hero.posY;
    	heroTrail[0][2] = hero.dir;

    	// Starts at 1 because loadLevel puts the hero first in heroes.
    	for (int a=1;a<heroes.size();a++) { 
    		Actor actor = ((Actor)heroes.elementAt(a)); 
    		// Follower a takes the entry 4a steps old: follower 1 uses index 4 and follower 2
    		// index 8, the last of the nine entries.
    		actor.posX = heroTrail[a<<2][0];
    		actor.posY = heroTrail[a<<2][1];
    		actor.dir = (byte)heroTrail[a<<2][2];
      	actor.movedThisFrame=true;
    	}    
    } 
    
    /**
     * Steps the hero one move in dir: starts a tile trigger script on entering a new tile, slides
     * around corners when blocked, and after a step recentres the camera and moves the followers.
     */
    private void moveHero(int dir) {
    	hero.setDirection(dir);

    	// The trigger tile is taken under the hero's centre before the step, the position reached
    	// by the previous move.
    	int tileIndex = tileIndexAt(hero.posX + hero.anim.width / 2, hero.posY + hero.anim.height / 2);
    	String trigger = map.getTrigger(tileIndex); 
    	// A trigger starts only on a tile change and only while the script runner is in state 5.
    	if (lastTileIndex!=tileIndex&&InputState.state==5&&trigger!=null) { 
    		scriptRunner.loadScript("/"+trigger);  
    	}  
    	
    	lastTileIndex = tileIndex;  
    	
    	hero.requestedDir=dir;
    	stepCount = 0;
    	byte heroDir = -1;
    	if (canMove(hero)) {
    		dirPicked=false; 
    		heroDir = hero.dir;
    		stepCount++;
    		hero.setDirection(hero.requestedDir);
    	} else { 
    		// Sliding is tried only against map tiles: a blocking trigger, actor or engaged NPC
    		// gives no slide.
    		if (trigger==null&&!blockedByNpc&&!engagedNpc) {   	    
        		if (!dirPicked) {   
        			// look for free space beside the hero to slide around a corner
        			int centerX = hero.posX + hero.anim.width / 2;
        			int centerY = hero.posY + hero.anim.height / 2;
        			int dirToTry;
        			if (hero.dir != 0 && hero.dir != 1) {
        				if (hero.dir != 2 && hero.dir != 3) {
        					dirToTry = -1;
        				} else {
        					// Facing right (3), the column 16 px ahead and the hero's own column
        					// must be passable 16 and 32 px above for an upward slide (0), or 16
        					// and 32 px below for a downward slide (1).
        					int side = hero.dir == 3 ? 16 : -16;
        					boolean aheadUp2 = map.isPassableAt(centerX + side, centerY - 32);
        					boolean aheadUp1 = map.isPassableAt(centerX + side, centerY - 16);
        					boolean aheadDown2 = map.isPassableAt(centerX + side, centerY + 32);
        					boolean aheadDown1 = map.isPassableAt(centerX + side, centerY + 16);
        					boolean up2 = map.isPassableAt(centerX, centerY - 32);
        					boolean up1 = map.isPassableAt(centerX, centerY - 16);
        					boolean down2 = map.isPassableAt(centerX, centerY + 32);
        					boolean down1 = map.isPassableAt(centerX, centerY + 16);
        					dirToTry = aheadUp2 && up2 && aheadUp1 && up1 ? 0 : aheadDown2 && down2 && aheadDown1 && down1 ? 1 : -1;
        				}
        			} else {
        				// Facing up (0) tests the row 16 px above and the hero's row; facing down
        				// the row below. Left (2) is tried before right (3).
        				int side = hero.dir == 0 ? 16 : -16;
        				boolean aheadLeft2 = map.isPassableAt(centerX - 32, centerY - side);
        				boolean aheadLeft1 = map.isPassableAt(centerX - 16, centerY - side);
        				boolean aheadRight2 = map.isPassableAt(centerX + 32, centerY - side);
        				boolean aheadRight1 = map.isPassableAt(centerX + 16, centerY - side);
        				boolean left2 = map.isPassableAt(centerX - 32, centerY);
        				boolean left1 = map.isPassableAt(centerX - 16, centerY);
        				boolean right2 = map.isPassableAt(centerX + 32, centerY);
        				boolean right1 = map.isPassableAt(centerX + 16, centerY);
        				dirToTry = aheadLeft2 && left2 && aheadLeft1 && left1 ? 2 : aheadRight2 && right2 && aheadRight1 && right1 ? 3 : -1;
        			}
        			pickedDir=dirToTry;
        			dirPicked=true;   
        		}
        	} else pickedDir=-1;        		
       
    		// With no slide the hero only turns to face the requested direction without stepping.
    		if (pickedDir==-1) {    
    			hero.setDirection(hero.requestedDir);      
    		} else { 
        		hero.setDirection(pickedDir);  
        		if (canMove(hero)) { 
        			heroDir = hero.dir;
        		} 
    		}  
    	}
	
    	if (heroDir!=-1) {
	    	hero.step(heroDir);
	    	centerCamera(); 
	    	shiftTrail();
    	}
	}
    
    /**
     * Splits a row-major tile index into column and row: with 20 columns, index 45 is column 5,
     * row 2.
     */
    private boolean isPassable(int tileIndex) {
		return map.isPassable(tileIndex % map.columns,
				tileIndex / map.columns); 
    }
    
	/**
	 * Row-major tile index of a pixel: with 16x16 tiles and 20 columns, (37, 50) is row 3, column
	 * 2, index 62.
	 */
	private int tileIndexAt(int x, int y) { 
		return (y / map.tileHeight * map.columns) +
				(x / map.tileWidth);
	}
    
    /**
     * Tests one step of stepSize in the actor's direction against the map edges, nine tile probes
     * and the other actors. Collisions with the hero also start type 1 scripts and set the block
     * flags.
     */
    final boolean canMove(Actor actor)
    {
    	if ((actor==hero)&&engagedNpc) { 
    		return false;  
    	} 
    	
    	int x = actor.posX;
    	int y = actor.posY;
    	
    	// 0 up, 1 down, 2 left, 3 right; 9-12 are the flying variants
    	switch (actor.dir) {
    		case 0: 
    		case 9: 
    			// Directions outside 0 to 3 and 9 to 12 test the current position unmoved.
    			y -= actor.stepSize();
    			break;
    		case 1: 
    		case 10: 
    			y += actor.stepSize();
    			break;
    		case 2: 
    		case 11: 
    			x -= actor.stepSize();
    			break;
    		case 3: 
    		case 12: 
    			x += actor.stepSize();
    			break;
    	}
    	
    	int actorW = actor.anim.width;
		int actorH = actor.anim.height;
		
		// Touching or crossing any map edge blocks, so an actor always keeps at least one pixel
		// inside the map.
		if (x <= 0||y <= 0||x + actorW >= map.pixelWidth 
				||y + actorH >= map.pixelHeight) return false;
	    	
	  		// Nine probes: top and bottom centre, left and right middle, the four corners and the
	  		// centre; flying sprite 0 passes any blocked tile.
	  		if (!isPassable(tileIndexAt(x+actor.anim.width/2, y))) {
	    	   	if (flying&&actor.spriteId==0) return true; 
	    	   	else return false; 
	    	} 
	    	if (!isPassable(tileIndexAt(x + actor.anim.width / 2,
	    			y + actor.anim.height))) {
	    		if (flying&&actor.spriteId==0) return true; 
	    		else return false;
	    	}          
	    	if (!isPassable(
	    			tileIndexAt(x, y + actor.anim.height / 2))) {
	    		if (flying&&actor.spriteId==0) return true; 
	    		else return false;    
	    	} 
	    	if (!isPassable(
	    			tileIndexAt(x + actor.anim.width, y + actor.anim.height / 2))) {
	    		if (flying&&actor.spriteId==0) return true; 
	    		else return false; 
	    	}
	    	if (!isPassable(tileIndexAt(x, y)))  
			{
	    	   	if (flying&&actor.spriteId==0) return true; 
	    	   	else return false;  
	    	}
	    	if (!isPassable(tileIndexAt(x + actor.anim.width, y))) {
	    		if (flying&&actor.spriteId==0) return true; 
	    		else return false;
	    	}
	    	if (!isPassable(tileIndexAt(x + actor.anim.width, y + actor.anim.height))) {
	    		if (flying&&actor.spriteId==0) return true; 
	    		else return false;
	    	}
	    	if (!isPassable(tileIndexAt(x, y + actor.anim.height))) {
	    		if (flying&&actor.spriteId==0) return true; 
	    		else return false;
	    	}
	    	if (!isPassable(
	    			tileIndexAt(x + actor.anim.width / 2, y + actor.anim.height / 2))) {
	    		if (flying&&actor.spriteId==0) return true; 
	    		else return false;
	    	}
	    	
			// While flying no actor collides with another.
			if (flying) return true;
	    	
	    for (int a=0;a<actors.size();a++) { 
			Actor anotherActor = (Actor) actors.elementAt(a);
			// Ignored: the actor itself, type 0 actors other than the hero, and types 4, 5 and 7.
			if (!anotherActor.equals(actor)&&(anotherActor.type!=0||
	    				anotherActor.equals(hero))&& 
	    				anotherActor.type!=4&&	
	    				anotherActor.type!=5&&
	    				anotherActor.type!=7&&
	    				anotherActor.overlaps(x, y, actor.anim.width, actor.anim.height)) 
			{
				if (actor.equals(hero)) { 
					// Walking into a type 1 actor while the script runner is in state 5 engages
					// it: the hero freezes and the actor's script starts.
					if (anotherActor.type==1 && !engagedNpc && (InputState.state==5)) {   
						engagedNpc = true;
	        			anotherActor.engaged = true;   
	        			engagedNpcName = anotherActor.label;   
	        			scriptRunner.loadScript(anotherActor.script); 
					} 
					// Types 2 and 3 only block; their name is kept so fire can talk to them.
					if (anotherActor.type==2||anotherActor.type==3) {
						blockedByNpc = true;  
		        		blockingNpcName = anotherActor.label;  
					}
					return false; 
				}
				// Only types 1, 3 and 6 are blocked by other actors; any other non-hero actor
				// walks through them.
				if (actor.type == 1 || actor.type == 3 || actor.type == 6)  
			    {     
			    	if (anotherActor.equals(hero)) 
			    	{ 
		    			if (actor.type==1 && !engagedNpc && (InputState.state==5)) {    
		        			engagedNpc = true;
		        			actor.engaged = true; 
		        			engagedNpcName = actor.label;
		        			scriptRunner.loadScript(actor.script);  
		    			} else {
			        		npcBlocking = true;
			        		blockingNpcName = actor.label;  
		    			}  
			    	} 
			    	return false; 
			    }
			}
		} 

    		// A free step clears the block flag of its side: blockedByNpc for the hero,
    		// npcBlocking for any other actor.
    		if (actor == hero)   
			{  
				blockedByNpc = false;  
			} else 
			{
				npcBlocking = false; 
			}
			
	    return true;
    }

    final boolean loadLevel(String mapName)
    {
        // Order matters: actors, cache and effects are cleared before the map loads, and the hero
        // is re-added first so it stays index 0 in actors and heroes.
        pendingMapPath = mapName; 
        currentMapName = "/action"+mapName;
        
    	// The script runner stays in state 4 while the map loads and is set to 3 at the end.
    	InputState.setState(4);
    	
        scrollY = 0;
        scrollX = 0;
        cameraY = 0;
        cameraX = 0;
        
        for (int i=0;i<actors.size();i++) { 
        	((Actor)actors.elementAt(i)).release();  
        } 
        actors.removeAllElements();
        
        heroes.removeAllElements();
        waitingActors.removeAllElements();
        
        imageCache.clear();
        
        GfxUtil.collectGarbage();

        effects.removeAllElements();

        scrollY = 0;
        scrollX = 0;
        weatherType = 0;   

        // Resets the "level" symbol and captures the script name that saveGame() writes out.
        InputState.setSymbol("level", initialStats[0][8]);
        levelScript = InputState.scriptName;
        heroes.addElement(hero);
        actors.addElement(hero); 
      
      // The TileMap is built on first use and reloaded in place afterwards.
      if (map==null) map = new TileMap(("/action"+mapName), 240, 320, true);
      else map.load(("/action"+mapName), false);  
        
      if (partnerNames!=null) { 
	        for (int a=1;a<partnerNames.length;a++) {
	        	// Partners are placed at the hero's tile before loadSprite runs. Index 0 is
	        	// skipped because that is the hero.
	        	scriptRunner.spawnActor(partnerNames[a],partnerIds[a],1,hero.posX/map.tileWidth,hero.posY/map.tileHeight,null,0,0,0, false);
	       	} 
      }

        // The hero's sprite is loaded after the map and partners are in place.
        hero.loadSprite();  
        
        InputState.setState(3);
        
        return true; 
    }
    
    /**
     * Builds a path from the lowercased name: modes 0 and 3 give "/action/" plus name plus ".p",
     * mode 2 appends the name to "/action". Only mode 3 results are cached, and any exception
     * yields a blank 2x2 image.
     */
    public static Image loadImage(String name, int mode)
    {
        String pathFull = null;
    	
    	name = name.toLowerCase();
    	try {
	    	Image img = null;
	        
	        // Any other mode leaves pathFull null, and Hashtable.containsKey(null) throws
	        // NullPointerException, so the 2x2 image is returned.
	        switch(mode) {
	        case 0: case 3:
	        	pathFull = "/action/"+name+".p"; 
	            break;
	        case 2:
	        	pathFull = "/action"+name;
	            break; 
	        }   
	    	if (imageCache.containsKey(pathFull)) {
	    		img = (Image) imageCache.get(pathFull); 
	    		if (img==null) {
	    			img = GfxUtil.loadObfuscatedImage(pathFull);                                                         
	    			imageCache.put(pathFull, img);
	    		}
	    	} else {
	    		img = GfxUtil.loadObfuscatedImage(pathFull);                                                         
	    		if (mode==3) {  
	    			imageCache.put(pathFull, img);
	    		}  
	    	} 
	        
	        return img;
    	} catch(Exception e) { 
    		e.printStackTrace();
    		return Image.createImage(2,2);
    	}  
    }

    /**
     * Returns the cached animation for the path or loads and caches it. A cached one whose images
     * were dropped reloads each frame image through loadImage() mode 3, which caches those too.
     */
    public static AnimatedImage loadAnimation(String anim, String[] frame,boolean default2)
    { 
    	String pathFull = "/action/"+anim+".a"; 
    	AnimatedImage img;
    	if (imageCache.containsKey(pathFull)) {
    		img = (AnimatedImage) imageCache.get(pathFull);
	    	if (img.images==null) {    
	    		img.images = new Image[frame.length];
	    		for (int a=0;a<frame.length;a++) {    
	    			img.images[a] = loadImage(frame[a],3);  
	    		}  
	    	}
    	} else {   
    		img = AnimatedImage.load(pathFull, frame);
    		imageCache.put(pathFull, img); 
    	}
        
        return img;
    }
    
    /**
     * serviceRepaints() blocks until paint() has run, so each loop pass paints exactly once before
     * the next update.
     */
    public final void repaintNow()  
    { 
        repaint();
        serviceRepaints();
    }

    /**
     * Splits msg into lines no wider than wrapWidth: the first character's width is not counted, a
     * space counts as a wide glyph, '#' counts nothing, and '\n' forces a break. With 10 px
     * characters and width 30, "abcdef" gives "abc" and "def".
     */
    static String[] wrapText(String msg, int wrapWidth)
    {    
        int lineStart = 0;
        int lineEnd = 0;
        int lineWidth = 0;
        Vector lines = new Vector(90); 
        
        for (int a=0;a<msg.length();a++)
        {
        	if (msg.charAt(a)!='#') {
		    	if (a==0) lineWidth -= font.charWidth(msg.charAt(a));
	        	if (msg.charAt(a)==' ') lineWidth+=font.stringWidth("零");
	        	else lineWidth += font.charWidth(msg.charAt(a));	
        	}
        	
            // The character that reaches the limit starts the next line, and its width is not
            // counted there.
            if (lineWidth>=wrapWidth
	            		||msg.charAt(a)=='\n')
            {   
                // keep a '#' marker together with the character it colours
                if (msg.charAt(a-1)=='#') a--;
                
				lineEnd = a; 
				lines.addElement(
						new String(msg.substring(lineStart,lineEnd)));

				lineStart = a;       
				lineWidth = 0; 
            }
        } 

        // Whatever follows the last break becomes the final line, without its leading '\n'.
        if (lineEnd<msg.length())   
        { 
        	if (msg.charAt(lineEnd)=='\n') lineEnd++;
        	
        	lines.addElement(
        			new String(
        				msg.substring(lineEnd, msg.length())));
        }
        
        //Collect vector into an array
        final String[] strings = new String[lines.size()];  
        
        for (int b=0; b<lines.size(); b++)
        {
        	strings[b] = (String)lines.elementAt(b);
        	if (b != lines.size() - 1 )
        	{
        		// Every line but the last loses a leading '\n' left from a forced break.
        		if (strings[b].charAt(0) == '\n') strings[b] = strings[b].substring(1, strings[b].length());
        	}
        }
        
        return strings;
    }
    
    /**
     * Closes the panel and returns to the field (state 18) or, during a battle, to the battle
     * (state 60). State 12 keeps both its screen and the script runner's state.
     */
    private void closePanel()
    {
        panel = null;
        
        panelCounter = 0;
        if (!battleEnded) {
        	if (state!=12) InputState.setState(3);
        }
        
        GfxUtil.collectGarbage();

        if (!battleActive) {
	        if (state!=12) { 
	        	state = 18;
	        }  
        }
        else     
        { 
        	state = 60;
        	dialogClosed = true;
        }
    }
    
    private void drawEffects(Graphics graphics)
    {
        for (int i=0;i<effects.size();i++)
        { 
            ((AnimatedEffect)effects.elementAt(i)).render(graphics);
        } 
    }

    /**
     * Adds one weather effect when frameCounter % 8 is 0; since updateGame() cycles frameCounter 0
     * to 3, that is every fourth frame.
     */
    private void spawnWeather()
    {
        if (weatherType>0) 
        {
            if (frameCounter % 8 == 0)
            {
                AnimatedEffect fx = (weatherType == 1) ? new AnimatedEffect("rain", "rain", weatherCount, 10, weatherType) : weatherType == 3 ? new AnimatedEffect("sakura", "sakura", weatherCount, 10, weatherType) : new AnimatedEffect(weatherImage, weatherCount, 10, weatherType);
                
                switch (weatherType)
                {
                    case 1:
                        for (int i=0;i<weatherCount;i++)
                        {
                            // Rain starts across the full width just above the screen:
                            // nextInt()%30 lies in -29..29, so y is between -59 and -1.
                            int dx = Math.abs(random.nextInt() % 240);
                            int dy = Math.abs(random.nextInt() % 4);
                            fx.setParticle(i, dx, random.nextInt() % 30 - 30, -3, 16, 160);
                        }
                        break; 

                    case 2:
                        for (int i=0;i<weatherCount;i++)  
                        {
                            fx.setParticle(i, Math.abs(random.nextInt() % 240), Math.abs(random.nextInt() % 10), -(random.nextInt() % 3), 4 - i % 2, 160);
						}
             			break;

                    case 3:
                        for (int i=0;i<weatherCount;i++)
                        {
                            // These particles start at the right edge at a height between -320 and
                            // 319.
                            fx.setParticle(i, 240, -320 + Math.abs(random.nextInt() % 640), -(Math.abs(random.nextInt() % 2) + 6), 4 - i % 2, 160);
                        }
                        break;
                        
                    case 4:
                        for (int i=0;i<weatherCount;i++)
                        {
                            fx.setParticle(i, 240, -320 + Math.abs(random.nextInt() % 640), -(Math.abs(random.nextInt() % 2) + 6), 4 - i % 2, 160);
                        }
                        break;
                    case 5:
                        for (int i=0;i<weatherCount;i++)  
                        {
                            fx.setParticle(i, Math.abs(random.nextInt() % 240), (-320 + Math.abs(random.nextInt() % 640))  , 0, 6 - i % 2, 160);
                        } 
                        break;
                } 
                effects.addElement(fx);
            }
        }
    }
 
    /**
     * Reads fightSpr.tbd: per entry a skipped byte, a name, 18 ints of stats, base health and
     * mana, a comma-separated list of skill shorts, and image and animation names.
     */
    private void loadFightSprTable()
    {
        DataInputStream da = null;
        try  
        {
            da = new DataInputStream(getClass().getResourceAsStream("/fightSpr.tbd"));

            final int len = da.readInt();

            Combatant.names = new String[len];
            Combatant.statTable = new int[len][18];
            Combatant.baseHealthTable = new int[len];
            Combatant.baseManaTable = new int[len];
            Combatant.skillTable = new short[len][];
            Combatant.imageNames = new String[len];
            Combatant.animNames = new String[len];

            for (int i=0;i<len;i++)
            {
            	da.readByte();
            	Combatant.names[i] = da.readUTF();
            	for (int c=0;c<18;c++)
                {
                    Combatant.statTable[i][c] = da.readInt();
                }
            	 Combatant.baseHealthTable[i] = da.readInt();
                Combatant.baseManaTable[i] = da.readInt();
                Combatant.skillTable[i] = GfxUtil.splitToShorts(da.readUTF(), ','); 
                Combatant.imageNames[i] = da.readUTF();
                Combatant.animNames[i] = da.readUTF();
            }
        }
        catch (Exception e)
        {   
            e.printStackTrace();
        }     
        finally
        {
            try
            {
                if (da != null) da.close();
            }
            catch (IOException e)
            { 
                e.printStackTrace();
            }
        }
    } 

    /**
     * -1 starts a shake with no end, 0 stops it, n greater than 0 shakes for n+1 frames; other
     * negative values only store the amount.
     */
    public static void setShake(int frames)
    {
    	switch(frames) {
    	case -1: 
    		shaking = true;
    		break; 
    	case 0:  
    		shaking = false; 
    		break;
    	default: 
    		if (frames>0) shaking = true; 
    		break;
    	}  
    	shakeAmount = frames; 
    } 
    
    private static void drawBar(Graphics g, int value, int max, int type, int barX, int barY) {  
       	// The bar is drawn 16 px right of and 2 px below the label position; the fill sits 2 px
       	// further right and 4 px lower.
       	barX+=16; 
    	barY += 2;
    	
    	GfxUtil.drawImageWithAnchor(g, angryLine1, barX, barY, 0);
    	
       	// max must be non-zero because integer division by zero throws. For example, 30 of 120
       	// on an 80 px bar fills 20 px. angryFill holds three rows; type picks one.
       	int fillWidth = (value*angryFill.getWidth()/max);  
       	
       	GfxUtil.drawRegionRotated(g, angryFill, 
       			0, angryFill.getHeight()*type/3, 
       			fillWidth, 
       			angryFill.getHeight()/3, 
       			0,   
       			barX+2, barY+2+2
       		    );  
    }  
     
    /**
     * HP uses stats[1] against the maximum, the first row of the fill and label images, and prints
     * "current/max" in image digits.
     */
    public static void drawHpStat(Graphics g, Combatant c, int barX, int barY) {
    	drawBar(g, c.stats[1], c.getMaxHealth(), 0, barX, barY); 
    	
    	GfxUtil.drawRegionRotated(g, angryStr, 
    			0, 0, 
    			angryStr.getWidth(), 
    			angryStr.getHeight()/3, 
    			0,   
    			barX, barY-4
    		    );
    	
    	GfxUtil.drawImageDigits(g, numImage, 
        		(c.stats[1]+"/"+c.getMaxHealth()), 
        		barX+angryStr.getWidth()+4, barY, 8, 0);
    }   

    public static void drawMpStat(Graphics g, Combatant c, int barX, int barY) 
    {  
    	// MP uses stats[5] and the second row of each image.
    	drawBar(g, c.stats[5], c.getMaxMana(), 1, barX, barY);

    	GfxUtil.drawRegionRotated(g, angryStr, 
    			0, angryStr.getHeight()/3, 
    			angryStr.getWidth(), 
    			angryStr.getHeight()/3, 
    			0,   
    			barX, barY-4
    		    ); 
    	
    	GfxUtil.drawImageDigits(g, numImage, 
        		(c.stats[5]+"/"+c.getMaxMana()), 
        		barX+angryStr.getWidth()+4, barY, 8, 0);
    }   
    
    /**
     * barX is replaced by 144: HP at barY, MP 20 px below and a third bar from stats[25] of
     * stats[26] 40 px below, each with its own label row.
     */
    public static void drawAttrStat(Graphics g, Combatant c, int barX, int barY) 
    {    
    	drawHpStat(g, c, 144, barY);   	
    	drawMpStat(g, c, 144, barY+20);   
    	barY+=40;
    	barX=144;
    	
    	drawBar(g, c.stats[25], c.stats[26], 2, barX, barY);

    	GfxUtil.drawRegionRotated(g, angryStr, 
    			0, angryStr.getHeight()*2/3, 
    			angryStr.getWidth(), 
    			angryStr.getHeight()/3, 
    			0,   
    			barX, barY-4
    		    ); 
    	
    	GfxUtil.drawImageDigits(g, numImage, 
        		(c.stats[25]+"/"+c.stats[26]), 
        		barX+angryStr.getWidth()+4, barY, 8, 0);
    } 
    
    public static void drawUiIcon(Graphics g, int row, int xdraw, int ydraw)
    {
    	// Icon 13 is a strip of three rows; row picks one third of its height.
    	GfxUtil.drawRegionRotated(g, uiIcons[13], 
    			0, uiIcons[13].getHeight()*row/3, 
    			uiIcons[13].getWidth(), uiIcons[13].getHeight()/3, 0, xdraw, ydraw);  
    }
    
    /**
     * Serialises the game into a single record: header, script symbols, hero position, partners,
     * level script, flight flags, party members, active party, inventory, gold and mission
     * entries. loadGame() reads the same fields in the same order.
     */
    public final void saveGame(int slot) {    
    	try{ 
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		   	DataOutputStream dos = new DataOutputStream(baos);
		 
			dos.writeUTF(placeName);
			saveNames[slot] = placeName;
			
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
	        int year = calendar.get(Calendar.YEAR);
	        int month = calendar.get(Calendar.MONTH) + 1;
	        int day = calendar.get(Calendar.DAY_OF_MONTH);
	        int hour = calendar.get(Calendar.HOUR_OF_DAY);
	        int minute = calendar.get(Calendar.MINUTE);
	        int second = calendar.get(Calendar.SECOND); 
	        
			// Fields are not zero padded, so minute 5 is written as ":5".
			String time = Integer.toString(year) + "/" + Integer.toString(month) + "/" + Integer.toString(day) + " "
					+ Integer.toString(hour) + ":" + Integer.toString(minute) + ":"
					+ Integer.toString(second);
			dos.writeUTF(time); 
			saveTimes[slot] = time; 
			 
			dos.writeShort(InputState.symbolCount);
        	for (int a=0;a<InputState.symbolCount;a++) {
        		dos.writeUTF(InputState.symbols[a]);
        		dos.writeInt(InputState.symbolValues[a]);
        	}

			// Scroll offsets are stored as shorts, so they must stay within -32768..32767.
			dos.writeShort(scrollX);
			dos.writeShort(scrollY);
			dos.writeInt(hero.posX);
			dos.writeInt(hero.posY);
			dos.writeByte(hero.dir);
			dos.writeByte(partySize);
			
	    	// Partners start at 1 because index 0 is the hero.
	    	for (int a=1;a<partySize;a++) {
	    		dos.writeUTF(partnerNames[a]);  
	    		dos.writeInt(partnerIds[a]);  
	    	}
			dos.writeUTF(levelScript);  
			dos.writeBoolean(flying);
			dos.writeBoolean(cheatEnabled);
			dos.writeBoolean(flyUnlocked);
			
			for (int a=0;a<3;a++) { 
	    		for (int i=0;i<partyMembers[a].stats.length;i++) dos.writeInt(partyMembers[a].stats[i]);   
	    		for (int i=0;i<partyMembers[a].slots.length;i++) dos.writeShort(partyMembers[a].slots[i][1]);   
	    		for (int i=0;i<partyMembers[a].equipment.length;i++) dos.writeShort(partyMembers[a].equipment[i]);   
			}
			for (int i=0;i<partySize;i++) {
	    		dos.writeInt(activeParty[i].spriteId);   
			}

			for (int i=0;i<EquipFormula.inventory.length;i++) {
	    		for (int c=0;c<EquipFormula.inventory[i].length;c++) {
	    			dos.writeShort(EquipFormula.inventory[i][c]);   
	    		}
			}
			dos.writeInt(EquipFormula.getGold());

			dos.writeInt(SaveStats.mainMission);   
			int size = SaveStats.size();
			dos.writeInt(size);   
			for (int a=0;a<size;a++) {
    			int[] data = (int[])SaveStats.entries.elementAt(a);
    			for (int c=0;c<2;c++) {
        			dos.writeInt(data[c]);     
    			}
			}

			RecordStore rs;   

			// The store is opened, closed, deleted and created again so it holds exactly one
			// record; the first record added to a new store gets id 1, the id the loaders read.
			rs = RecordStore.openRecordStore("sot"+slot, true);  
			
			rs.closeRecordStore();     
			RecordStore.deleteRecordStore("sot"+slot); 
			rs = RecordStore.openRecordStore("sot"+slot, true);                  
			byte[] saveData = baos.toByteArray();    
			rs.addRecord(saveData, 0, saveData.length);
			
			rs.closeRecordStore();   
	      
			baos.close();  
			dos.close();  

    	}catch(Exception e) { 
    		e.printStackTrace(); 
    	}
    }   
    
    /**
     * Opening with true creates an empty store, so a slot never saved reports false; any exception
     * also gives false.
     */
    public static boolean hasSave(int slot)
    {
    	RecordStore rs;  
    	try { 
			rs = RecordStore.openRecordStore("sot"+slot, true);
			if (rs.getNumRecords() > 0) 
			{   
		        rs.closeRecordStore();  
		        return true;     
			} else { 
		        rs.closeRecordStore();  
		        return false; 
			}
    	} catch (Exception e) { 
			return false;
    	}      
    }
    
    /**
     * Restores a slot written by saveGame(), field by field in the same order, starts the saved
     * level script and ends in the field (state 18). An empty slot only sets the script runner to
     * state 3.
     */
    private void loadGame(int slot) { 
		try {  
			RecordStore rs;  
				rs = RecordStore.openRecordStore("sot"+slot, true);
				if (rs.getNumRecords() <= 0) 
				{    
					InputState.state = 3;  
			        rs.closeRecordStore();      
			        return;      
				}
					// The script runner is held in state 5 while the record is read and set to 3
					// at the end.
					InputState.state = 5;  
					InputState.lines.removeAllElements();
					GfxUtil.collectGarbage();
			        byte[] data = rs.getRecord(1); 
			        
			        ByteArrayInputStream bais = new ByteArrayInputStream(data);
			        DataInputStream dais = new DataInputStream(bais);
			        saveNames[slot] = dais.readUTF();
			        saveTimes[slot] = dais.readUTF();
			        short size = dais.readShort();
			        // Variables are restored by position, so the symbols and symbolValues arrays
			        // must hold at least the saved count.
			        for (int a=0;a<size;a++) {
			        	InputState.symbols[a] = dais.readUTF();
		    			InputState.symbolValues[a] = dais.readInt();
		    		}
	                scrollX=dais.readShort();
	                scrollY=dais.readShort();
					hero.posX=dais.readInt();
					hero.posY=dais.readInt();
					hero.dir=dais.readByte();  
					partySize=dais.readByte();  
					partnerNames = new String[partySize];  
					partnerIds = new int[partySize]; 
			    	for (int a=1;a<partySize;a++) {
			    		partnerNames[a] = dais.readUTF();  
			    		partnerIds[a] = dais.readInt();
			    	}
			    	heroStartX=hero.posX;
			    	heroStartY=hero.posY;
			    	heroStartDir=hero.dir;
	                levelScript = dais.readUTF();
                    
					lastScrollX=scrollX;
					lastScrollY=scrollY; 
					// The level script is loaded before the rest of the record is read; the party,
					// inventory and flags are then set before the first update runs it.
					scriptRunner.loadScript(levelScript);  
					flying = dais.readBoolean(); 
					cheatEnabled = dais.readBoolean();
					flyUnlocked = dais.readBoolean(); 
					
					for (int a=0;a<3;a++) {
		                for (int i=0;i<partyMembers[a].stats.length;i++) {
		                	partyMembers[a].stats[i] = dais.readInt();
			    		}
		                for (int i=0;i<partyMembers[a].slots.length;i++) {
		                	partyMembers[a].slots[i][1] = dais.readShort();
		    			}
		                for (int i=0;i<partyMembers[a].equipment.length;i++) {
		                	partyMembers[a].equipment[i] = dais.readShort(); 
		    			}
					}

					for (int i=0;i<partySize;i++) {
						// Stored sprite ids select entries of partyMembers, the same indexing
						// addPartner() uses.
						activeParty[i] = partyMembers[dais.readInt()]; 
					}
					
					for (int i=0;i<EquipFormula.inventory.length;i++) {
			    		for (int c=0;c<EquipFormula.inventory[i].length;c++) {
			    			EquipFormula.inventory[i][c] = dais.readShort();  
			    		}
					}
			    	EquipFormula.setGold(dais.readInt());
			    	SaveStats.mainMission = dais.readInt();   
			    	int vectorSize = dais.readInt(); 
			    	SaveStats.entries.removeAllElements();
			    	for (int a=0;a<vectorSize;a++) {
		    			int[] data1 = new int[2];
		    			for (int c=0;c<2;c++) {
		        			data1[c] = dais.readInt();    
		    			}
		    			SaveStats.entries.addElement(data1);
					}
			    	
			        dais.close();  
			        rs.closeRecordStore();
			        GfxUtil.collectGarbage();
					InputState.state = 3;  
	                state = 18;
        } catch (Exception exception) {  
            exception.printStackTrace(); 
        }
	}        

    /**
     * Puts the named character's combatant in the first free slot; with three members nothing
     * changes.
     */
    public static void addPartner(String name) {
    	for (int a=0;a<activeParty.length;a++) {
    		if (activeParty[a]==null) {
    			activeParty[a] = partyMembers[Actor.indexOf(name)];  
    			return;
    		}  
    	}  
    } 

    /**
     * Removes the first member with the named sprite and shifts the rest forward: removing B from
     * [A, B, C] gives [A, C, null].
     */
    public static void removePartner(String name) {
    	int sprIndex = Actor.indexOf(name);
    	for (int a=0;a<activeParty.length;a++) {
    		if (activeParty[a].spriteId==sprIndex) {
    			activeParty[a] = null;
    			break; 
    		}
    	}
    	
    	Combatant[] oldParty = activeParty; 
    	activeParty = new Combatant[3]; 
    	int counter = 0; 
    	for (int a=0;a<activeParty.length;a++) {
    		if (oldParty[a]!=null) { 
    			activeParty[counter] = oldParty[a]; 
    			counter++; 
    		}
    	} 
    } 
    
    /**
     * Elements are cast to Actor and released before the vector is emptied.
     */
    private static void clearVector(Vector v) {
    	if (v!=null) { 
    		for (int a=0;a<v.size();a++) {
    			((Actor)v.elementAt(a)).release();
    		}
        	v.removeAllElements();
    	}
    }
    
    /**
     * Releases partners, heroes, actors and the hero, then empties the image cache, leaving no
     * level loaded.
     */
    private void unloadLevel()
    {
    	if (partnerNames!=null) {
			for (int a=0;a<partnerNames.length;a++) partnerNames[a] = null; 
			partnerNames = null;	 
    	}
		partnerIds = null;
    	clearVector(heroes);
    	clearVector(actors);  
    	clearVector(waitingActors);
    	if (hero!=null) {
    		hero.release();
    		hero = null;
    	}
	   imageCache.clear();
	   GfxUtil.collectGarbage();
    }
    
    public static void drawDownArrow(Graphics g, int x, int y) {
    	downArrowAnim.draw(g, x, y);
    }  
    
    /**
     * Same shared image loads as loadImages() without the menu pictures, menu effect, party
     * release or screen change; icons are rebuilt every time.
     */
    public final void reloadImages()
    {
    	if (uiFrame==null) uiFrame = loadImage("ui_frame", 0);      
    	if (uiFrameLace==null) uiFrameLace = loadImage("ui_frame_lace", 0); 
    	if (battleUiImage==null) battleUiImage = loadImage("img_battle_ui", 0);      
    	if (battleUiLaceImage==null) battleUiLaceImage = loadImage("img_battle_ui_lace", 0); 
    	if (panelBg==null) panelBg = loadImage("d_zs", 0);        
    	if (shopBgImage==null) shopBgImage = loadImage("ui_menu_shop", 0); 
    	if (shortBorder==null) shortBorder = loadImage("ui_short_border", 0); 
    	if (hpMpAngryLine==null) hpMpAngryLine = loadImage("hp_mp_angry_line", 0);   
    	if (angryFill==null) angryFill = loadImage("ui_hp_mp_angry_line2", 0);    
    	if (angryLine1==null) angryLine1 = loadImage("ui_hp_mp_angry_line1", 0);   
    	if (angryStr==null) angryStr = loadImage("hp_mp_angry_str", 0); 
    	if (angryLineBg==null) angryLineBg = loadImage("hp_mp_angry_line_bg", 0);   
    	if (expFrame==null) expFrame = loadImage("ui_exp_frame", 0);     
    	if (expLine==null) expLine = loadImage("ui_exp_line", 0);     
    	if (numImage==null) numImage = loadImage("ui_num", 0);     
    	if (chineseNumImage==null) chineseNumImage = loadImage("ui_chinese_number", 0); 
    	if (lvBg==null) lvBg = loadImage("ui_lv_bg", 0);  
    	if (playerNameBg==null) playerNameBg = loadImage("ui_player_name", 0);   
    	if (attrWord==null) attrWord = loadImage("ui_attr_word", 0);     
    
    	uiIcons = new Image[uiIconCount];
    	for (int a=0;a<uiIcons.length;a++) 
    	{
    		try {
				uiIcons[a] = Image.createImage("/ui/"+a+".png");
			} catch (IOException e) {
				e.printStackTrace();
			} 
    	}
    	
    	if (equipNameImage==null) equipNameImage = loadImage("ui_equit_name", 0); 
    	
    	if (headImages==null) {
    		String[] names = new String[]{"b_head_0","b_head_1","b_head_2"};
    		headImages = new Image[names.length];
    		for (int a=0;a<headImages.length;a++) {
    			headImages[a] = loadImage(names[a],0);
    		}
    	}
    	if (tubiaoAnim==null) tubiaoAnim = new SpriteAnimator("ui_tubiao","ui_tubiao,fightcenterframe,arrow2"); 
    	if (downArrowAnim==null) downArrowAnim = new SpriteAnimator("down_arrow","down_arrow");
    	
    	if (arrowImage==null) arrowImage = loadImage("ui_arrow", 0);  
    	if (yellowArrow==null) yellowArrow = loadImage("ui_yellow_arrow", 0);    
    	if (arrow3==null) arrow3 = loadImage("arrow3", 0);      
    	if (shortButton==null) shortButton = loadImage("ui_short_button", 0); 
    	if (longButton==null) longButton = loadImage("ui_long_button", 0); 
    	if (levelImage==null) levelImage = loadImage("ui_level", 0);  
    	if (playerTitle==null) playerTitle = loadImage("ui_player_title", 0);  
    	if (moneyImage==null) moneyImage = loadImage("ui_money", 0);  
    	if (wordBg==null) wordBg = loadImage("ui_word_bg", 0);  
    	if (wordBg1==null) wordBg1 = loadImage("ui_word_bg1", 0);    
    	if (menuTitle==null) menuTitle = loadImage("ui_menu_title", 0);    
    	if (nicknameAnim==null) nicknameAnim = new SpriteAnimator("nickname","nicknamefont");  
    	if (expressionAnim==null) expressionAnim = loadAnimation("expression",new String[]{"expression"},false); 
    }  
}
