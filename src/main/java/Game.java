/*
 * Runs the game on a canvas: a thread calls update and then paints roughly every 70 ms, and both
 * steps dispatch on gameState for the main menu (2), the about screen (3), play (4) and help (5).
 * Global tables load once from game.bin at start, and each scene then reads scene<n>.bin together
 * with the animations, sprites, actors, schedules, exit links and particles that scene uses. Exits
 * swap scenes behind a closing and an opening transition and save progress to a record store. Key
 * events arrive on the UI thread and are merged into KeyState under a lock on the class, and actor
 * scripts are byte commands run by resumeScript. Most state is static and read directly by other
 * classes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 游戏Canvas与引擎核心 - 主循环、状态、场景加载与绘制
public final class Game extends Canvas implements Runnable {

	// ================================================================
	// 循环与状态
	// ================================================================

	private static boolean running;          // 主循环是否运行
	/**
	 * While true, run keeps looping and sleeping but skips both update and paint.
	 */
	private static boolean paused;           // MIDlet暂停时为true
	/**
	 * Stays true for the whole of loadScene, so paint draws nothing in play while the scene arrays
	 * are half built.
	 */
	private static boolean loading;          // 加载场景时锁定绘制
	public static byte gameState;            // 2=主菜单, 3=关于, 4=游戏中, 5=帮助
	public static int renderMode;
	private static byte menuIndex;           // 主菜单选中项
	/**
	 * Action bits released since the last frame; keyReleased sets them, and keyPressed clears a
	 * bit again so a quick re-press cancels the pending release.
	 */
	private static int releasedKeys;         // 已松开、下一帧清除的按键
	/**
	 * postMessage(0, v) stores v+1 and updateWorld counts it down once per frame; while it is
	 * above zero, paint draws a red border.
	 */
	private static int hitFlash;             // 受击闪红的剩余帧数

	public static int frameTick;             // 场景开始后的帧数
	/**
	 * Example: frameTick 10 gives gameTime 3, so the clock advances once every three world frames.
	 */
	public static int gameTime;              // 日程时钟（3帧一个单位）

	// ================================================================
	// 数据
	// ================================================================

	public static int spriteCount;
	/**
	 * createActor switches on this code, and any code it does not know becomes a Panel.
	 */
	public static short[] classCodes;        // 类ID -> 类代码
	public static int[] classFlags;          // 类ID -> 类标志
	public static int[] colors;
	private static String[] strings;
	/**
	 * Sized by game.bin, zeroed for each new game, written by script command 7, tested by
	 * selectScript and stored in the save.
	 */
	public static byte[] eventFlags;
	/**
	 * Same lifecycle as eventFlags, but written by script command 8.
	 */
	public static short[] counters;
	/**
	 * Length of the per-scene anims array; animation ids read from a scene file index into it.
	 */
	private static int animCount;
	/**
	 * One slot per scene number, filled when that scene loads, so its length from game.bin must
	 * exceed every scene number used.
	 */
	public static byte[][][] schedules;      // [场景][日程]

	// ================================================================
	// 场景
	// ================================================================

	public static int currentScene;
	public static TileMap tileMap;
	/**
	 * Only the animation ids listed by the current scene are loaded; every other slot stays null.
	 */
	public static TileMap2[] anims;
	public static short hitEffectAnim;
	public static short effectAnim;
	public static short miscMapIndex;
	public static Actor[] actors;            // 演员ID -> 演员
	/**
	 * Rebuilt at the start of each world frame; only the first actorCount entries are valid.
	 */
	public static short[] actorIds;          // 场中（显示着）的演员ID，每帧更新
	public static int actorCount;
	public static GameEntity player;
	public static boolean showHealthBars = true;
	/**
	 * Rows are matched on column 0 by findExitTarget.
	 */
	private static short[][] exitLinks;      // [出口ID, 目标场景, x, y, 朝向]
	private static ParticleSystem particles;

	// ================================================================
	// 出口与过场
	// ================================================================

	public static Exit activeExit;
	/**
	 * Row taken from exitLinks: [1] target scene, [2] and [3] entry position, [4] facing, all read
	 * by updateExit.
	 */
	public static short[] exitTarget;
	/**
	 * updateExit moves it from -1 (start the closing transition) to 0 (wait, then load) to 1 (wait
	 * for the opening to finish).
	 */
	public static int exitStep;
	public static boolean transitionActive;

	// ================================================================
	// 脚本与对话
	// ================================================================

	public static boolean scriptRunning;
	public static boolean dialogShowing;
	/**
	 * Number of commands resumeScript ran before it stopped at a waiting command.
	 */
	public static int resumeLine;
	/**
	 * Byte offset in the script of the command after the one that stopped execution.
	 */
	public static int resumePos;
	/**
	 * Starts true so a check before any script has run sees nothing in progress.
	 */
	private static boolean scriptDone = true;
	private static String dialogText;
	private static byte dialogLayout;
	private static Actor dialogOwner;        // 对话关闭时继续其脚本
	private static Actor talkTarget;         // 玩家按5对话的演员

	public Game(CMIDlet midlet) {
		// The MIDlet is initialised before this canvas is published in CMIDlet.canvas.
		midlet.initMidlet();
		CMIDlet.canvas = this;
		this.setFullScreenMode(true);
	}

	public Game() {
		this.setFullScreenMode(true);
	}

	public final void start() {
		try {
			// A failed load is only printed, and the menu is still shown.
			loadData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The menu state must be set before the loop thread starts, or its first update would run
		// in state 0.
		setGameState((byte) 2);
		running = true;
		new Thread(this).start();
		CMIDlet.midlet.showCanvas();
	}

	public static final void shutdown() {
		running = false;
	}

	public final void hideNotify() {
		paused = true;
	}

	public final void showNotify() {
		paused = false;
	}

	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (!paused) {
				update();
				repaint();
				serviceRepaints();
			}
			long used = System.currentTimeMillis() - start;
			try {
				// Frames are paced to 70 ms: an update taking 25 ms sleeps 45 ms, and one taking
				// 90 ms sleeps only 1 ms, so a slow frame is not made up.
				Thread.sleep(used < 70 ? 70 - used : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	// ================================================================
	// 按键
	// ================================================================

	public final void keyPressed(int keyCode) {
		// The sign is dropped so that negative device key codes map to actions just like positive
		// ones.
		int action = KeyState.keyToAction(keyCode < 0 ? -keyCode : keyCode);
		synchronized (Game.class) {
			// A press arriving before the next frame cancels a release that update has not yet
			// applied.
			releasedKeys &= ~action;
			KeyState.addAction(action);
		}
	}

	public final void keyReleased(int keyCode) {
		synchronized (Game.class) {
			releasedKeys |= KeyState.keyToAction(keyCode < 0 ? -keyCode : keyCode);
		}
	}

	// ================================================================
	// 状态
	// ================================================================

	public static final void setGameState(byte state) {
		// Returning to the menu puts the highlight back on the first item.
		if (state == 2) {
			menuIndex = 0;
		}
		gameState = state;
		// Each state change clears keys, so the press that caused it is not read again by the new
		// state.
		KeyState.reset();
	}

	public static final boolean isSuspended() {
		return paused;
	}

	public static final boolean isPaintLocked() {
		return loading;
	}

	public static final boolean isInputLocked() {
		// Player input is held back while a script runs or a dialog is open.
		return scriptRunning || dialogShowing;
	}

	public static final long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * 消息：10=振动value毫秒，0=玩家受击，屏幕闪红value帧
	 */
	public static final void postMessage(int message, int value) {
		switch (message) {
			case 10:
				Display.getDisplay(CMIDlet.midlet).vibrate(value);
				break;
			case 0:
				// One is added because updateWorld decrements before the next paint, so v counts
				// the frames the border is painted.
				hitFlash = value + 1;
				break;
		}
	}

	private static void update() {
		synchronized (Game.class) {
			// KeyState.update runs first; the releases gathered since the previous frame are then
			// masked out and cleared under the same lock.
			KeyState.update();
			KeyState.actionMask &= ~releasedKeys;
			releasedKeys = 0;
		}
		switch (gameState) {
			case 2:
				try {
					updateMainMenu();
				} catch (Exception e) {
					// 没有存档时留在主菜单
				}
				break;
			case 3:
				if (KeyState.wasPressed(4096 | 8192)) {
					setGameState((byte) 2);
				}
				break;
			case 5:
				if (KeyState.wasPressed(40960)) {
					MenuScreen.handleMenuInput();
					setGameState((byte) 2);
				}
				break;
			case 4:
				// The press that closes a dialog is consumed, and clearing waiting lets the owning
				// actor's script carry on.
				if (dialogShowing && KeyState.wasPressed(16384)) {
					KeyState.reset();
					dialogShowing = false;
					dialogOwner.waiting = false;
				}
				// While an exit runs the world is frozen; otherwise it advances only when no menu
				// option is open and handleBackKey returns 0.
				if (activeExit != null) {
					updateExit();
				} else if (MenuScreen.currentOption() < 0 && MenuScreen.handleBackKey() == 0) {
					updateWorld();
				}
				break;
		}
	}

	private static void updateMainMenu() throws Exception {
		if (KeyState.wasPressed(1)) {
			// Wraps upward: with 5 labels, index 0 goes to (0 + 5 - 1) % 5 = 4.
			menuIndex = (byte) ((menuIndex + GameConfig.menuLabels.length - 1) % GameConfig.menuLabels.length);
		} else if (KeyState.wasPressed(2)) {
			menuIndex = (byte) ((menuIndex + 1) % GameConfig.menuLabels.length);
		} else if (KeyState.wasPressed(20608)) {
			switch (menuIndex) {
				case 0:
					startGame(null);
					break;
				case 1:
					// With createIfNecessary false this throws when no save exists, and update
					// swallows the exception.
					RecordStore store = RecordStore.openRecordStore("save", false);
					byte[] save;
					try {
						save = store.getRecord(1);
					} finally {
						store.closeRecordStore();
					}
					startGame(save);
					break;
				case 2:
					setGameState((byte) 3);
					break;
				case 3:
					MenuScreen.showHelp();
					setGameState((byte) 5);
					break;
				case 4:
					CMIDlet.midlet.destroyApp(true);
					CMIDlet.midlet.notifyDestroyed();
					break;
			}
		}
	}

	/**
	 * 新游戏（save为null）或从存档继续：场景、玩家、标志与计数器
	 */
	private static void startGame(byte[] save) throws Exception {
		// Flags and counters are replaced by zeroed arrays of the sizes from game.bin, and a null
		// player makes createActor build a fresh one.
		int scene = 0;
		player = null;
		scriptRunning = false;
		dialogShowing = false;
		eventFlags = new byte[eventFlags.length];
		counters = new short[counters.length];
		if (save != null) {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(save));
			// The read order must match saveGame: scene byte, player data, flags, then counters.
			scene = dis.readByte();
			player = new GameEntity();
			player.load(dis);
			eventFlags = GameUtil.readBytes(dis);
			counters = GameUtil.readShorts(dis);
		}
		// For a new game the player object is created here, by createActor, from the scene's actor
		// list.
		loadScene(scene);
		if (save == null) {
			// 满弹匣，另有两个弹匣的备弹
			GameEntity.weaponType = 0;
			player.ammoPrimary = GameEntity.weaponStats[0][2];
			// Example: if weaponStats[0][2] is 10, the clip holds 10 and the reserve 20.
			GameEntity.reservePrimary = 2 * GameEntity.weaponStats[0][2];
			// Saving at once means Continue works even before the first exit.
			saveGame();
		}
		setGameState((byte) 4);
	}

	/**
	 * 进入场景时存档到RecordStore
	 */
	private static void saveGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bytes);
			dos.writeByte(currentScene);
			player.save(dos);
			GameUtil.writeBytes(eventFlags, dos);
			GameUtil.writeShorts(counters, dos);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save", true);
			try {
				// In a new store the first added record gets id 1, which is the id every later
				// save overwrites and Continue reads.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// A failed save is only printed and play continues.
			e.printStackTrace();
		}
	}

	private static void updateWorld() {
		frameTick++;
		gameTime = frameTick / 3;
		// 站在有对话脚本的演员处按5：运行其脚本而不开枪
		for (int i = 0; i < actors.length && KeyState.wasPressed(16384) && !isInputLocked(); i++) {
			Actor actor = actors[i];
			for (int j = 0; actor != null && actor.scripts != null && j < actor.scripts.length; j++) {
				if (actor.scripts[j][0] == 1 && actor.isInRange(player)) {
					talkTarget = actor;
					KeyState.reset();
				}
			}
		}
		// 场中的演员：显示着的
		actorCount = 0;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].hasFlag(16)) {
				actorIds[actorCount++] = (short) i;
			}
		}
		for (int i = 0; i < actors.length; i++) {
			Actor actor = actors[i];
			if (actor == null) {
				continue;
			}
			// A negative scheduleIndex means the actor has no schedule to follow.
			if (actor.scheduleIndex >= 0) {
				actor.followSchedule();
			}
			actor.updateCollisionBox();
			actor.tick();
			// 前进前的位置：回到更早的位置即动画播完
			actor.animEndFrame[0] = actor.frameCounters[0];
			actor.animEndFrame[1] = actor.frameCounters[1];
			actor.syncAnimation();
		}
		// talkTarget is visible to selectScript only during this frame's ticks.
		talkTarget = null;
		Projectiles.updateAll();
		if (particles != null) {
			particles.update();
		}
		Camera.updateCamera(false);
		if (hitFlash > 0) {
			hitFlash--;
		}
		// A player with flag 256 ends play and returns to the main menu; drawWorld also skips
		// actors with this flag.
		if (player.hasFlag(256)) {
			setGameState((byte) 2);
		}
	}

	// ================================================================
	// 绘制
	// ================================================================

	public final void paint(Graphics g) {
		// Every state draws into a fixed 240 by 320 screen.
		g.setClip(0, 0, 240, 320);
		g.setFont(GameConfig.smallFont);
		switch (gameState) {
			case 2:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				for (int i = 0; i < GameConfig.menuLabels.length; i++) {
					g.setColor(i == menuIndex ? 16711680 : 16777215);
					// Items are 30 px apart starting at y 100; anchor 17 is TOP|HCENTER.
					g.drawString(GameConfig.menuLabels[i], 120, 100 + i * 30, 17);
				}
				g.setColor(16776960);
				// Anchor 36 is BOTTOM|LEFT, placing the label in the lower-left corner.
				g.drawString("\u786e\u5b9a", 0, 320, 36);
				break;
			case 3:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(16777215);
				g.drawString(CMIDlet.midlet.getAppProperty("MIDlet-Name"), 120, 100, 17);
				g.drawString(CMIDlet.midlet.getAppProperty("MIDlet-Version"), 120, 130, 17);
				g.drawString(CMIDlet.midlet.getAppProperty("MIDlet-Vendor"), 120, 160, 17);
				g.setColor(16776960);
				// Anchor 40 is BOTTOM|RIGHT, placing the label in the lower-right corner.
				g.drawString("\u8fd4\u56de", 240, 320, 40);
				break;
			case 5:
				MenuScreen.drawHelp(g);
				break;
			case 4:
				if (loading) {
					// Nothing is drawn while a scene loads, so the screen keeps whatever it last
					// showed.
					return;
				}
				drawWorld(g);
				if (hitFlash > 0) {
					g.setColor(16711680);
					// Two nested outlines make a red border 2 px wide around the screen.
					g.drawRect(0, 0, 239, 319);
					g.drawRect(1, 1, 237, 317);
				}
				MenuScreen.drawStatusBar(g);
				if (dialogShowing) {
					MenuScreen.drawLayout(g, dialogLayout);
					int[][] rects = MenuScreen.getLayoutRects(dialogLayout);
					g.setColor(16777215);
					// Dialog text wraps inside the last rectangle of the chosen layout.
					GameUtil.drawWrappedTextInRect(g, dialogText, 0, rects[rects.length - 1], 20);
				}
				MenuScreen.drawStack(g);
				if (transitionActive) {
					GameUtil.drawTransition(g);
				}
				break;
		}
	}

	private static void drawWorld(Graphics g) {
		// The draw list is rebuilt on every paint: visible actors without flag 256 go in with
		// their id and stats[8], stats[9] position, then projectiles and effects are added, and
		// the tile map renders them all.
		TileMap.clearList();
		for (int i = 0; i < actors.length; i++) {
			Actor actor = actors[i];
			if (actor != null && actor.hasFlag(16) && !actor.hasFlag(256)) {
				TileMap.addNode(actor.stats[1], (byte) 0, actor.stats[8], actor.stats[9], (short) 1);
			}
		}
		Projectiles.submitAll();
		Effect.updateAll();
		tileMap.updateView(Camera.getViewX(), Camera.getViewY(), false);
		tileMap.render(g, Camera.getViewX(), Camera.getViewY());
		if (particles != null) {
			particles.render(g, true);
		}
	}

	/**
	 * A single saved clip, so setClip and resetClip must be called in pairs; a second setClip
	 * before resetClip overwrites the first saved clip.
	 */
	private static int[] savedClip = new int[4];

	public static final void setClip(Graphics g, int x, int y, int w, int h, boolean intersect) {
		savedClip[0] = g.getClipX();
		savedClip[1] = g.getClipY();
		savedClip[2] = g.getClipWidth();
		savedClip[3] = g.getClipHeight();
		// intersect narrows the current clip; otherwise the given rectangle replaces it.
		if (intersect) {
			g.clipRect(x, y, w, h);
		} else {
			g.setClip(x, y, w, h);
		}
	}

	public static final void resetClip(Graphics g) {
		g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
	}

	public static final void drawImageRegion(Graphics g, Image image, int sx, int sy, int w, int h,
			int x, int y, int anchor, int transform) {
		g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
	}

	// ================================================================
	// 数据与场景
	// ================================================================

	/**
	 * 打开MIDlet jar中/bin/下的资源
	 */
	public static final DataInputStream openStream(String name) throws Exception {
		// The whole resource is copied into memory, so the returned stream supports mark and
		// reset, which loadScene relies on for anim.bin.
		InputStream is = Game.class.getResourceAsStream("/bin/" + name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		try {
			while ((n = is.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			is.close();
		}
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	public static final String getString(int id) {
		return strings[id];
	}

	public static final short bytesToShort(byte high, byte low) {
		// Masking stops the low byte from sign-extending: 0x01 and 0xFF give 0x01FF, which is 511.
		return (short) (((high & 0xff) << 8) | (low & 0xff));
	}

	public static final Actor getActor(int id) {
		// An out-of-range id gives null instead of throwing.
		if (id < 0 || id >= actors.length) {
			return null;
		}
		return actors[id];
	}

	public static final void register(Actor actor) {
		// Actors are stored by their own id, stats[1]; a second actor with the same id replaces
		// the first.
		actors[actor.stats[1]] = actor;
	}

	/**
	 * 读取全局数据：精灵数、类表、颜色、字符串、标志与计数器
	 */
	private static void loadData() throws Exception {
		// Fields are read in the fixed order of the file, so any change to game.bin must match
		// this sequence.
		DataInputStream dis = openStream("game.bin");
		spriteCount = dis.readShort();
		int count = dis.readShort();
		classCodes = new short[count];
		classFlags = new int[count];
		for (int i = 0; i < count; i++) {
			classCodes[i] = dis.readShort();
			classFlags[i] = dis.readShort();
		}
		colors = new int[dis.readShort()];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = dis.readInt();
		}
		strings = new String[dis.readShort()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = dis.readUTF();
		}
		eventFlags = new byte[dis.readShort()];
		counters = new short[dis.readShort()];
		animCount = dis.readShort();
		schedules = new byte[dis.readShort()][][];
		dis.close();
		// The sprite table starts empty; each scene fills in the sprites its animations use.
		TileMap.sprites = new Sprite[spriteCount];
		TileMap2.setSprites(TileMap.sprites);
		TileMap.resetNodes();
		FlyerData.load();
		MenuScreen.reset();
		MenuScreen.loadResources();
	}

	/**
	 * 加载场景：地图、动画与其精灵、演员、日程、出口、粒子
	 */
	public static final void loadScene(int scene) {
		loading = true;
		try {
			DataInputStream dis = openStream("scene" + scene + ".bin");
			currentScene = scene;
			tileMap = TileMap.loadMap(dis.readByte());
			// 动画
			anims = new TileMap2[animCount];
			DataInputStream animData = openStream("anim.bin");
			// The table holds count+1 entries, and each offset is measured from the end of the
			// table, which is where mark is set.
			int[] animOffsets = new int[animData.readShort() + 1];
			for (int i = 0; i < animOffsets.length; i++) {
				animOffsets[i] = animData.readInt();
			}
			animData.mark(0);
			// One bit per sprite, 64 to a long: 130 sprites need 130 / 64 + 1 = 3 longs.
			long[] usedSprites = new long[spriteCount / 64 + 1];
			int count = dis.readShort();
			for (int i = 0; i < count; i++) {
				int id = dis.readShort();
				// Each animation is read by going back to the mark and skipping ahead to its
				// offset.
				animData.reset();
				animData.skip(animOffsets[id]);
				anims[id] = TileMap2.load(animData);
				anims[id].markBits(usedSprites);
			}
			// Only marked sprites are loaded; sprites loaded for earlier scenes are not cleared
			// here.
			loadSprites(usedSprites);
			hitEffectAnim = dis.readShort();
			effectAnim = dis.readShort();
			miscMapIndex = dis.readShort();
			// 演员
			GameEntity lastPlayer = player;
			actors = new Actor[dis.readShort()];
			actorIds = new short[actors.length];
			actorCount = 0;
			count = dis.readShort();
			for (int i = 0; i < count; i++) {
				short[] stats = new short[dis.readShort()];
				for (int j = 0; j < stats.length; j++) {
					stats[j] = dis.readShort();
				}
				int scheduleIndex = dis.readShort();
				byte[][] scripts = new byte[dis.readShort()][];
				for (int j = 0; j < scripts.length; j++) {
					scripts[j] = new byte[dis.readShort()];
					dis.readFully(scripts[j]);
				}
				Actor actor = createActor(classCodes[stats[0]]);
				actor.scheduleIndex = scheduleIndex;
				// A carried-over player keeps its own stats and scripts, and only the file's
				// scheduleIndex is applied before it is registered in the new array.
				if (actor == player && lastPlayer != null) {
					register(player);
					continue;
				}
				actor.scripts = scripts;
				actor.attach(stats);
				actor.setAction(stats[3]);
			}
			// 日程
			schedules[scene] = new byte[dis.readShort()][];
			for (int i = 0; i < schedules[scene].length; i++) {
				schedules[scene][i] = new byte[dis.readShort()];
				dis.readFully(schedules[scene][i]);
			}
			// 出口
			exitLinks = new short[dis.readShort()][5];
			for (int i = 0; i < exitLinks.length; i++) {
				for (int j = 0; j < 5; j++) {
					exitLinks[i][j] = dis.readShort();
				}
			}
			// 粒子：生成与裁剪区域、基础速度、延迟、速度变化范围、数量、动画
			particles = null;
			// A flag byte of 1 means particle data follows: two four-short rectangles, then ten
			// more shorts.
			if (dis.readByte() == 1) {
				int[] spawn = new int[4];
				int[] clip = new int[4];
				for (int i = 0; i < 4; i++) {
					spawn[i] = dis.readShort();
				}
				for (int i = 0; i < 4; i++) {
					clip[i] = dis.readShort();
				}
				particles = new ParticleSystem(spawn, clip, dis.readShort(), dis.readShort(), dis.readShort(),
						dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(),
						dis.readShort(), dis.readShort());
			}
			dis.close();
			Projectiles.init();
			Effect.initPool();
			frameTick = 0;
			gameTime = 0;
			MenuScreen.bindOwner();
			Camera.setViewRect((short) 0, (short) 0, (short) 240, (short) 320);
			Camera.setBaseRect(0, 0, tileMap.pixelW, tileMap.pixelH);
			SwitchSprite.setDefault(0, 0, tileMap.pixelW, tileMap.pixelH);
			SwitchSprite.saveRect(null);
			Camera.setTarget(player, false);
			Camera.focusOn(null, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The flag is cleared even after a failed load, because the exception is caught above.
		loading = false;
	}

	/**
	 * 从map.bin的精灵段加载动画用到的精灵（目录表第4项为精灵段）
	 */
	private static void loadSprites(long[] used) throws Exception {
		DataInputStream dis = openStream("map.bin");
		// The header is one count byte followed by count+1 int offsets measured from the start of
		// the file.
		int[] fileOffsets = new int[dis.readByte() + 1];
		for (int i = 0; i < fileOffsets.length; i++) {
			fileOffsets[i] = dis.readInt();
		}
		// Skips past the bytes already read: with a count of 4 there are 5 offsets, so 1 + 5 * 4 =
		// 21 bytes are subtracted from the sprite section offset.
		dis.skip(fileOffsets[3] - 1 - fileOffsets.length * 4);
		int[] spriteOffsets = new int[spriteCount + 1];
		for (int i = 0; i < spriteOffsets.length; i++) {
			spriteOffsets[i] = dis.readInt();
		}
		// Sprites are stored one after another, so skipping each unused sprite's size keeps the
		// stream aligned for the next; Sprite.load has to consume exactly one sprite's bytes.
		for (int s = 0; s < spriteCount; s++) {
			// Example: sprite 70 tests bit 6 of word 1.
			if ((used[s / 64] & 1L << s % 64) != 0) {
				TileMap.sprites[s] = Sprite.load(dis);
			} else {
				dis.skip(spriteOffsets[s + 1] - spriteOffsets[s]);
			}
		}
		dis.close();
	}

	private static Actor createActor(int classCode) {
		switch (classCode) {
			case 90:
				// A single GameEntity is kept and returned for every player actor across scenes.
				if (player == null) {
					player = new GameEntity();
				}
				return player;
			case 91:
				return new Hero();
			case 93:
				return new Shooter();
			case 94:
				return new Camera();
			case 95:
				return new Exit(0);
			case 96:
				return new Exit(1);
			case 97:
				return new Prop();
			case 98:
				return new SwitchSprite();
			default:
				return new Panel();
		}
	}

	// ================================================================
	// 出口
	// ================================================================

	/**
	 * 出口换场：关闭过场，加载目标场景并把玩家放在入口，再打开过场
	 */
	private static void updateExit() {
		switch (exitStep) {
			case -1:
				GameUtil.initTransition((byte) 1);
				transitionActive = true;
				exitStep = 0;
				break;
			case 0:
				if (GameUtil.isTransitionDone()) {
					// The scene is swapped while the screen is fully covered, and the player is
					// placed at the link's entry point and facing.
					loadScene(exitTarget[1]);
					player.setPosition(exitTarget[2], exitTarget[3]);
					player.setDirection(exitTarget[4]);
					Camera.updateCamera(true);
					GameUtil.initTransition((byte) -1);
					exitStep = 1;
					// The save runs after placement, so it records the new scene.
					saveGame();
				}
				break;
			default:
				if (GameUtil.isTransitionDone()) {
					transitionActive = false;
					activeExit = null;
				}
				break;
		}
	}

	public static final short[] findExitTarget(int exitId) {
		// Returns the first matching row itself, not a copy, or null when no link has this id.
		for (int i = 0; i < exitLinks.length; i++) {
			if (exitLinks[i][0] == exitId) {
				return exitLinks[i];
			}
		}
		return null;
	}

	// ================================================================
	// 脚本
	// ================================================================

	/**
	 * 选择脚本：头为[种类(0自动,1对话), 标志下标(-1无), 标志值]，取第一个条件成立的
	 */
	public static final int selectScript(Actor actor) {
		// Example: a header of [1, 3, 2] is chosen only while this actor is the talk target and
		// eventFlags[3] equals 2; when the actor is the talk target, the flag condition decides
		// for any kind.
		for (int i = 0; actor.scripts != null && i < actor.scripts.length; i++) {
			byte[] script = actor.scripts[i];
			if ((script[0] == 0 || talkTarget == actor) && (script[1] < 0 || eventFlags[script[1]] == script[2])) {
				return i;
			}
		}
		return -1;
	}

	public static final void runScript(Actor actor, byte[] script) {
		scriptRunning = true;
		// Starts at byte 3, right after the three-byte header, with a command count of 0.
		resumeScript(actor, script, 0, 3);
	}

	/**
	 * 从pos继续执行脚本命令，遇到等待的命令就停下（resumeLine、resumePos记下位置）：
	 * 0结束；1对话(文字ID短整, 布局)；2移动(演员, x短整, y短整, 朝向)；3动画(演员, 动作, 次数)；
	 * 4路径(演员, 路径)；5镜头平移(x短整, y短整, 速度)；6等待(帧数)；7标志(下标, 值)；8计数器(下标, 值)。
	 * 1到6等待其完成
	 */
	public static final void resumeScript(Actor actor, byte[] script, int line, int pos) {
		while (true) {
			line++;
			byte command = script[pos++];
			// Commands 2 to 4 name their target actor by the first operand byte.
			Actor target = command >= 2 && command <= 4 ? actors[script[pos]] : null;
			switch (command) {
				case 1:
					// The string id is two bytes, high byte first.
					dialogText = getString(bytesToShort(script[pos], script[pos + 1]));
					dialogLayout = script[pos + 2];
					dialogOwner = actor;
					dialogShowing = true;
					pos += 3;
					break;
				case 2:
					target.beginMoveTo(bytesToShort(script[pos + 1], script[pos + 2]),
							bytesToShort(script[pos + 3], script[pos + 4]), script[pos + 5], true, actor);
					pos += 6;
					break;
				case 3:
					target.beginWait(actor, script[pos + 1], script[pos + 2], true);
					pos += 3;
					break;
				case 4:
					target.pathCaller = actor;
					target.beginPath(script[pos + 1]);
					target.setAction((short) 9);
					pos += 2;
					break;
				case 5:
					Camera.setTarget(null, false);
					Camera.panTo(actor, bytesToShort(script[pos], script[pos + 1]),
							bytesToShort(script[pos + 2], script[pos + 3]), script[pos + 4]);
					pos += 5;
					break;
				case 6:
					actor.pauseFrames = script[pos++];
					break;
				case 7:
					eventFlags[script[pos]] = script[pos + 1];
					pos += 2;
					// Flag and counter writes do not wait, so execution runs straight on to the
					// next command in the same call.
					continue;
				case 8:
					counters[script[pos]] = script[pos + 1];
					pos += 2;
					continue;
				default:
					// Command 0, or any code not listed, ends the script and hands the camera back
					// to the player if a pan left it without a target.
					scriptDone = true;
					scriptRunning = false;
					if (Camera.getTarget() == null) {
						Camera.setTarget(player, false);
					}
					return;
			}
			// Example: for {0, -1, 0, 7, 2, 1, 6, 10, 0}, the call sets eventFlags[2] to 1, then
			// stops at the wait with resumeLine 2 and resumePos 8; resuming there reads the final
			// 0 and ends.
			scriptDone = false;
			resumeLine = line;
			resumePos = pos;
			return;
		}
	}

	public static final boolean isScriptDone() {
		return scriptDone;
	}
}
