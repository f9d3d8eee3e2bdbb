/*
 * Runs the game's screen state machine on a MIDP canvas. The field state picks the current screen:
 * tick advances timers and staged loading, handleKey applies key presses, render draws the screen,
 * and update runs per-frame HUD logic such as levelling up and automatic potions. These share
 * cursor fields (phase, rowIndex, selection, frameCounter, blinkPhase) whose meaning depends on
 * state, so a transition sets whichever of them the next screen reads. Start-up runs state -2,
 * where the first tick loads intro assets, then the intro (24), a loading bar (-1), a press-key
 * prompt (12), the main menu (5) and staged level loading (13). The class also holds the bag list,
 * the shop basket and unspent attribute points, and reaches player, camera, music and save data
 * through the canvas.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

public final class GameView {
	/**
	 * The owning canvas, through which graphics, player, music, map and save data are reached.
	 * main.state is a second state field, separate from this.state, and many transitions set both.
	 */
	private GameCanvas main;
	private Camera camera;
	private UiLayout layout;

	private Image[] uiImages;
	private Image[] pictureIcons;
	private Image[] textImages;
	private Image[] skillImages;
	private Image[] loadingImages;
	private Image loadingBackground;
	private Image[] menuNumImages;
	/**
	 * Width and height of one digit cell for drawNumber, indexed like menuNumImages. For example,
	 * row 5 (7 by 7) sizes the digits that key badges use for numbers 10 and above.
	 */
	private int[][] iconSizes = { { 9, 9 }, { 8, 9 }, { 8, 8 }, { 7, 10 }, { 5, 7 }, { 7, 7 } };

	/**
	 * Current screen. States seen here include -2, -1, 0, 1, 2, 3, 5, 7, 8, 9, 11, 12, 13, 14, 15,
	 * 16, 17, 20, 22, 23, 24, 25 and 100, and tick, handleKey and render each switch on it.
	 */
	int state;
	Image[] tempImages;
	/**
	 * Counts ticks while the save message (state 22) is shown. On the 11th tick it passes 10 and
	 * play resumes.
	 */
	private int saveTimer;
	/**
	 * Cursor row in the bag (state 2), the shop (state 7) and the skill list (state 9).
	 */
	private int selection;

	// 商店：购买数量、商品编号、单价
	private int[] buyCounts;
	/**
	 * The shop arrays run in parallel: shopItems holds item ids, shopPrices holds unit prices and
	 * buyCounts holds the basket count per row. Opening the shop points shopItems and shopPrices
	 * at shopItemIds and itemPrices and allocates a fresh buyCounts of the same length.
	 */
	private int[] shopItems;
	private int[] shopItemIds = { 0, 1 };
	private int[] shopPrices;
	private int[] itemPrices = { 20, 20 };
	/**
	 * Sell price per item id in the bag. Ids 2 and 3 are priced 0, which makes the sell confirm
	 * show the cannot-sell message (phase 13) instead of paying.
	 */
	private int[] sellPrices = { 4, 4, 0, 0 };
	/**
	 * In the shop, tick rebuilds this each frame as the sum of price times count, for example 20*2
	 * + 20*1 = 60. In the bag's sell dialog it is the unit price times quantity.
	 */
	private int goldTotal;
	/**
	 * In the bag's sell dialog, the amount to sell, ranging from 1 up to the owned count. In the
	 * shop, tick recounts it each frame from the basket.
	 */
	private int quantity;
	/**
	 * Delay for key auto-repeat while held. It climbs to a cap of 20, a held key changes a value
	 * once per call only after it passes 10 (from the 11th held call on), and it returns to 0 when
	 * neither key is held.
	 */
	private int holdTicks = 0;
	/**
	 * Potions restore healMultiplier * max / 10 of the matching stat. With 3 that is 30%, so a
	 * maximum of 200 gains 60.
	 */
	int healMultiplier = 3;
	/**
	 * Item ids in bag order, with -1 for an empty slot. refreshEquipSlots keeps the valid ids
	 * packed at the front, and addToBag and the first-slot checks rely on that.
	 */
	int[] equipSlots;
	/**
	 * Id of the last potion used from the bag, so the result message (phases 3 and 7) can show the
	 * matching current/max pair.
	 */
	private int usedItemId;
	private int animTick;
	/**
	 * Index of the first visible row in the shop list and the stage list. Cursor movement keeps
	 * the selection inside the visible window.
	 */
	int scrollOffset;
	/**
	 * Base values that the hero attribute screen adds its pending allocations to when previewing.
	 */
	int[] baseStats = { 0, 0, 0, 0 };
	/**
	 * Copied into phase when a story finishes in inventory area 4, then reset to 0.
	 */
	int pendingIndex;
	/**
	 * Pending action for state 14. Value 1 pans the camera left until it passes the threshold,
	 * then returns to 0.
	 */
	int pendingAction;
	/**
	 * Camera x captured on the first pan tick of state 14. -1 means nothing has been captured yet.
	 */
	private int savedCameraX = -1;
	/**
	 * Step shown in state 14. Code 7 displays the switch hint for about 30 ticks. With code 0 and
	 * no pending action, state 14 exits at once.
	 */
	int stepCode;
	private int stepTimer = 0;
	/**
	 * Story dialog box as x, y, width, height, border colour and fill colour. Text is wrapped to
	 * width - 8 (202 pixels).
	 */
	private int[] dialogRect = { 15, 230, 210, 84, 11052187, 3947067 };

	// 剧情对话
	private int pageIndex;
	/**
	 * Chapter row of storyPages. Together with pageIndex and lineScroll it selects the text shown
	 * in state 3.
	 */
	int chapterIndex;
	/**
	 * Ticks waited after the last story page is dismissed. tick leaves the dialog once this
	 * exceeds 1, that is on the second tick.
	 */
	private int pauseTicks;
	private boolean atEnd = false;
	private int bottomY = 316;

	// 属性点分配
	int[] spendablePoints = { 0, 0, 0, 0, 0 };
	/**
	 * Pending attribute points per bonus slot, with the unspent pool for the same slot kept in
	 * spendablePoints. Row 1 serves the weapon screen (state 1) and row 4 the hero screen (state
	 * 20). The four columns match the four stat rows on each screen.
	 */
	int[][] allocations = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
	/**
	 * Weapon points needed per +1 in each column, matching the divisors used when the weapon
	 * screen confirms. For example, 7 points in column 1 give +1 and leave 2 pending.
	 */
	private int[] pointCosts = { 2, 5, 10, 5 };
	/**
	 * Hero-screen preview divisors. Columns 2 and 3 need 2 points per +1, and columns 0 and 1 are
	 * previewed as 3 per point once at least one point is placed.
	 */
	private int[] pointRatios = { 1, 1, 2, 2 };

	private int helpIndex;

	private String[][] helpPages;
	private String[] aboutLines = { "游戏名称：", "神秘岛之深入虎穴", "发行商：星河游戏", "提供商：远山软件", "客服电话：",
			"000-00000000", "客服信箱：", "help@studio", ".example", "公司网站：", "www.studio.example" };
	private String exitPrompt = "真的要退出？";
	private String[] statLabels;
	private String[] itemActions;
	private String[] weaponNames;
	private String[] skillDescriptions;
	/**
	 * Wide reference character whose width becomes charWidth. Wrapping assumes every character is
	 * this wide, so a line holds width / charWidth characters.
	 */
	private char measureChar;
	private String[] dialogTexts;
	private String[] buttonLabels;
	String[] messages;
	private String[] loadTips;
	private String[] prologueLines;
	/**
	 * Index of the loading tip to show. Continuing a save restores it from saveValues[1], and each
	 * finished load advances it, wrapping to 0 past the last tip.
	 */
	int tipIndex;
	String[][] storyPages;
	private String[] resultMessages;
	String[] propNames;
	private String[] propDescriptions;
	private String[] statusLabels;
	private String[] hintTexts;
	private String[] noGoldHints;
	private String[][] levelHints;
	private String[] menuItems;
	private String[] statNames;
	private String[] stageTexts;
	String statusText;
	private String[] keyHints;

	private int charWidth;
	private int lineHeight;
	/**
	 * Ticks left to show statusText on the HUD. Auto-potions set it to 20 and update counts it
	 * down.
	 */
	int messageTimer;
	/**
	 * Wrapped line count of the current story page, which decides when a confirm press turns the
	 * page instead of scrolling.
	 */
	private int lineCount;
	private int lineScroll;
	/**
	 * Loading bar as x, y, width, height, outer border colour, inner border colour and fill
	 * colour.
	 */
	private int[] loadingBar;

	/**
	 * Highest stage the stage list shows and lets the cursor reach. The cursor is also limited to
	 * 11.
	 */
	short maxStage;
	/**
	 * Main menu cursor, from 0 to menuCount. Index 1 (continue) is skipped while hasSave is 0.
	 */
	private int menuIndex;
	private int menuCount;
	/**
	 * Set to 1 when the player continues a save. Loading phases 0 and 2 then restore the tip index
	 * and reset stage and map.
	 */
	byte loadFlag;
	/**
	 * Where the volume and help screens return on back: 0 goes to the main menu (5) and 1 to the
	 * pause menu (11).
	 */
	private int returnTarget;
	/**
	 * In state 13, values below stateTimerMax (500) drive the prologue text and reaching it
	 * switches to staged loading. The prologue itself counts only to 300, so phase 4 or continuing
	 * a save is what sets the timer to the maximum.
	 */
	private int stateTimer;
	private int stateTimerMax;
	/**
	 * Loading bar percentage for state -1, raised by 5 per tick. Assets load at 20, 35 and 60, and
	 * at 105 the prompt state (12) begins, so the bar shows 0 to 100.
	 */
	private int loadProgress;
	/**
	 * Press-key prompt progress in state 12: 0 becomes 1 on the next tick to show the prompt, the
	 * 32 key mask sets 2, and the next tick opens the main menu.
	 */
	private int promptState;
	int volumeLevel;
	/**
	 * Sub-step of the current screen. Its meaning differs per state, for example dialog popups in
	 * the bag, prologue pages in state 13 and the levelled bonus slot in state 8.
	 */
	int phase;
	int rowIndex;
	int frameCounter;
	/**
	 * Cycles 0 to 4, advanced once per tick (and once more by update in state 0). Most blinking
	 * checks draw when it is below 3, so an element is visible on 3 of 5 values.
	 */
	byte blinkPhase;
	byte subIndex;

	private int[] palette;
	/**
	 * HUD bars as x, y, width, height. The health and skill bars are 58 pixels long and the third
	 * bar is 2 pixels high.
	 */
	private int[] hpBarRect;
	private int[] skillBarRect;
	private int[] rageBarRect;
	/**
	 * x of each HUD skill slot. Slot 4 is the timed shot slot and sits in the middle at 106.
	 */
	private int[] slotX;
	private int[] barColors;
	private int menuRow;
	private int[] panelBounds;
	/**
	 * Pause menu rows: [0] row count (6), [1] row step, [2] x, [3] first row y, [4] width, [5]
	 * height, [6] normal colour and [7] highlight colour.
	 */
	private int[] menuLayout;
	/**
	 * [0] is the left text x on several screens and [1] is the y base of the weapon stat rows,
	 * where row i sits at textX[1] + (i - 1) * 30, so row 0 is at 90.
	 */
	private int[] textX;
	/**
	 * Hero-screen rows: [1] is the row step (30), [2] the text x and [3] the first row y (35).
	 */
	private int[] rowLayout;
	/**
	 * Level-up box for drawBorderedBox: x, y, width, height, then three layer colours. Passed with
	 * highlightLayer 5, none of its three layers is highlighted, so area[7] is never read.
	 */
	private int[] menuBoxLayout;
	int subState;
	int subTimer;
	short[][] iconIndices;
	/**
	 * Screen to return to, saved before the shop or map view opens, with savedState holding
	 * this.state. State 100 restores both.
	 */
	int savedPrevState;
	int savedState;
	boolean isLoaded;

	/**
	 * Size of the intro area. render translates by half the spare screen, so 240 by 208 on a 240
	 * by 320 screen is shifted down 56 pixels.
	 */
	private int clipWidth;
	private int clipHeight;
	private int screenWidth;
	private int screenHeight;

	// 开场流程标志
	private static boolean soundOn = false;
	/**
	 * Intro progress flags. The logo shows first, then the sound question, then the scripted
	 * animation. They are static, so every GameView instance shares them.
	 */
	private static boolean introRunning = true;
	private static boolean showLogo = true;
	private static boolean askSound = true;

	private Image logoImage;
	private Image soundAskImage;
	/**
	 * Written into column 6 of most intro rows. tick copies that column into main.tickDelay each
	 * step.
	 */
	private static int defaultDuration = 40;
	private Image introFrameUp;
	private Image introFrameDown;
	private Image introBackground;
	private Image[] introFrames;
	/**
	 * Counts logo ticks while showLogo is set, then indexes introScript rows. It is reset to 0
	 * between the two uses.
	 */
	private static int introStep = 0;

	/**
	 * x of the three intro columns. drawIntro draws each frame at posX + 32.
	 */
	private int[] posX;
	private int[] introYOffsets;
	/**
	 * Values that select the raised, middle and lowered frames for kind 5 in drawIntro.
	 */
	private int[] introFrameKeys;
	/**
	 * Each row holds a kind and a value for each of three columns, then column 6 for the tick
	 * delay. Kind -1 hides the column, kinds 3 and 4 draw at the first and last column's x, and
	 * kind 5 picks a frame by matching the value against introFrameKeys.
	 */
	private int[][] introScript;
	/**
	 * Scales each growth amount in addExperience.
	 */
	private int expMultiplier;
	/**
	 * Layer colours for drawFrame. It draws one layer per row of this table, taking each colour
	 * from row 0, so two layers are drawn.
	 */
	private int[][] colorTable;
	private String[] tabNames;
	private int[] bgColors;
	private int[] panelColors;
	private int[] highlightColors;
	private String[] titleNames;

	/**
	 * Scratch values for drawNumber: the digit count of the value being drawn and a running power
	 * of ten.
	 */
	private int digitCount;
	private int powerOfTen;

	/**
	 * Fills the text and layout tables, stores canvas and camera, and starts in state -2 so the
	 * first tick loads the intro. charWidth and lineHeight are read from the canvas font after
	 * main is set, because the wrapping routines divide by charWidth.
	 */
	public GameView(GameCanvas gc, Camera camera) {
		statLabels = new String[] { "血: ", "技: ", "攻: ", "防: " };
		itemActions = new String[] { "使用", "卖出" };
		weaponNames = new String[] { "鸳鸯勾" };
		skillDescriptions = new String[] { "向前方一定距离刺出,具有极强的穿透力", "向前一定距离飞出一只白虎", "原地左右分斩，并滑动持续攻击", "向前释放出多只白虎",
				"消耗技力10", "消耗技力20", "消耗技力30", "消耗技力50" };
		measureChar = '我';
		dialogTexts = new String[] { "是否清空记录", "是", "否", "游戏保存中..." };
		buttonLabels = new String[] { "确定", "返回", "发送", "明细", "领取", "已领取" };
		messages = new String[] { "魔力不足",
				"正义最终战胜了邪恶，而邪恶必将覆灭，作为英雄，哪里有鬼子，哪里就能看到他们的身影，陈振国的下一个目标会是哪？更多精彩，敬请关注神秘岛二",
				"游戏已通关，感谢您的参与" };
		tipIndex = 0;
		resultMessages = new String[] { "", "购买成功，已放入背包", "金币不足", "金币不足，等攒够了再来吧", "该物品不能贩卖", "这里只能使用气压平衡服" };
		statusLabels = new String[] { "当前血量", "当前魔法", "", "", "血量已满", "魔法已满", "", "金币", "卖出数量", "物品已成功卖出",
				"该物品不能卖", "", "", "获得金币数量" };
		hintTexts = new String[] { "击打扳手开关，打开、关闭电网机关" };
		noGoldHints = new String[] { "金币不足，可以卖掉物品获得金币" };
		levelHints = new String[][] { { "每点属性增加3点血量", "每点属性增加3点技力", "2点属性加1点攻击", "2点属性加1点防御" },
				{ "每2点属性增加1点攻击力", "每5点属性增加1%暴击", "每10点属性增加1%致命一击", "每5点属性增加1%攻击速度" } };
		menuItems = new String[] { "开始游戏", "继续游戏", "更多游戏", "音乐设置", "帮助", "关于", "退出游戏" };
		statNames = new String[] { "攻击力: ", "暴击: ", "致命一击: ", "攻击速度: ", "%" };
		stageTexts = new String[] { "请选择关卡", "第", "关" };
		keyHints = new String[] { "按4键向左移动", "按6键向右移动", "按1键向左跳跃", "按3键向右跳跃", "按2键向上跳", "按5键攻击", "按7键释放技能攻击",
				"按9键释放技能攻击", "按*键释放技能攻击", "按#键释放技能攻击", "再按2键向上二次跳", "按8键释放技能攻击" };
		messageTimer = 0;
		loadingBar = new int[] { 50, 250, 140, 18, 9406590, 5657161, 16742164 };
		stateTimer = 0;
		stateTimerMax = 500;
		frameCounter = 0;
		palette = new int[] { 16712708, 5447991, 8299951, 15070974, 15261644, 16774874, 5129790 };
		hpBarRect = new int[] { 35, 2, 58, 6 };
		skillBarRect = new int[] { 35, 9, 58, 6 };
		rageBarRect = new int[] { 35, 17, 58, 2 };
		slotX = new int[] { 40, 73, 139, 172, 106 };
		barColors = new int[] { 16646146, 14313, 15385925, 4081211 };
		panelBounds = new int[] { 56, 4, 128, 200 };
		menuLayout = new int[] { 6, 30, 73, 14, 94, 23, 9867130, 13683907 };
		textX = new int[] { 10, 120, 135, 150 };
		rowLayout = new int[] { 4, 30, 10, 35, 24, 159, 35 };
		menuBoxLayout = new int[] { 47, 84, 146, 140, 15041071, 16310386, 5854286 };
		new Random();
		iconIndices = new short[][] { { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1, 2 } };
		isLoaded = false;
		posX = new int[] { 35, 88, 140 };
		introYOffsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
		introFrameKeys = new int[] { 18, 15, -2, 0 };
		expMultiplier = 1;
		colorTable = new int[][] { { 3944985, 12365710, 16179149 }, new int[0] };
		tabNames = new String[] { "属性", "武器", "技能", "物品", "商店" };
		bgColors = new int[] { 1844224, 8088892 };
		panelColors = new int[] { 3947548, 16770502, 11177513 };
		highlightColors = new int[] { 16774107, 3876608 };
		titleNames = new String[] { "商店", "音乐设置", "帮助", "关于" };
		digitCount = 1;
		powerOfTen = 1;

		this.main = gc;
		this.camera = camera;
		new Boot();
		this.layout = new UiLayout();
		this.state = -2;
		resetMenu();
		// Must run after this.main is assigned. countLines and both wrapping routines divide by
		// this width.
		this.charWidth = gc.font.charWidth(measureChar);
		this.lineHeight = gc.font.getHeight();
	}

	/**
	 * Draws one intro frame into the translated intro area. The clip and black fill start at
	 * negative offsets so they cover the whole screen despite the translation render applied.
	 */
	private void drawIntro(Graphics g) {
		// The negative x and y undo render's centring translate, so the black fill reaches the
		// screen corners.
		g.setClip(-(screenWidth - introBackground.getWidth()) / 2, -(screenHeight - introBackground.getHeight()) / 2,
				screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(-(screenWidth - introBackground.getWidth()) / 2, -(screenHeight - introBackground.getHeight()) / 2,
				screenWidth, screenHeight);
		g.drawImage(introBackground, 0, 0, 0);

		for (int i = 0; i < 3; i++) {
			if (introScript[introStep][i << 1] != -1) {
				int iconX = posX[i];
				if (introScript[introStep][i << 1] == 3) {
					iconX = posX[0];
				} else if (introScript[introStep][i << 1] == 4) {
					iconX = posX[2];
				}

				// Kind 5 draws the raised, middle or lowered frame when the value equals
				// introFrameKeys[0], [1] or [2]. introFrameKeys[3] (0) matches none of them, so that step
				// shows nothing in the column.
				if (introScript[introStep][i << 1] == 5) {
					// Kind 5's raised and lowered frames shift 1 pixel left in columns 1 and 2.
					int[] offsets = { 0, -1, -1 };
					if (introScript[introStep][(i << 1) + 1] == introFrameKeys[0]) {
						g.drawImage(introFrameUp, iconX + offsets[i] + 32, 73, 17);
					} else if (introScript[introStep][(i << 1) + 1] == introFrameKeys[1]) {
						g.drawImage(introFrames[introScript[introStep][i << 1]], iconX + 32, 100, 3);
					} else if (introScript[introStep][(i << 1) + 1] == introFrameKeys[2]) {
						g.drawImage(introFrameDown, iconX + offsets[i] + 32, 72, 17);
					}
				} else {
					// Other kinds draw introFrames[kind] centred at y = 100 + value. For example,
					// row 0 draws frames 2, 0 and 1 at x 67, 120 and 172 with y 102, because
					// introYOffsets[6] is 2.
					g.drawImage(introFrames[introScript[introStep][i << 1]], iconX + 32,
							introScript[introStep][(i << 1) + 1] + 100, 3);
				}
			}
		}
	}

	/**
	 * Loads the HUD, icon, skill and digit images, each array only while it is still null. An
	 * image that fails to load only prints a trace and leaves its slot null. Called when the
	 * start-up loading bar reaches 60.
	 */
	private void loadCoreImages() {
		if (uiImages == null) {
			uiImages = new Image[5];
			for (int i = 0; i < this.uiImages.length; i++) {
				try {
					this.uiImages[i] = Image.createImage("/UIimg/" + i + ".png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (pictureIcons == null) {
			pictureIcons = new Image[9];
			for (int i = 0; i < this.pictureIcons.length; i++) {
				try {
					this.pictureIcons[i] = Image.createImage("/pictureicon/" + i + ".png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (skillImages == null) {
			skillImages = new Image[6];
			for (int i = 0; i < this.skillImages.length; i++) {
				try {
					this.skillImages[i] = Image.createImage("/skill/" + i + ".png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (this.menuNumImages == null) {
			this.menuNumImages = new Image[6];
			for (int i = 0; i < this.menuNumImages.length; i++) {
				try {
					this.menuNumImages[i] = Image.createImage("/menunum/" + i + ".png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		promptState = 0;
		this.menuIndex = 0;
	}

	/**
	 * Draws a key badge at (x, y): a plate, a key cap and its number, then an icon above. While
	 * blinkPhase is below 3, the cap, number and icon sit 2 or 3 pixels higher, which makes the
	 * badge bob.
	 */
	private void drawKeyBadge(int keyNumber, int x, int y) {
		this.main.drawImage(pictureIcons[7], x, y, 33, 0, 0);
		if (this.blinkPhase < 3) {
			this.main.drawImage(pictureIcons[8], x, y, 33, 0, -2);
			// Numbers from 10 up use the digit strip in menuNumImages[5] and draw number - 10, so
			// key 11 shows the glyph for 1.
			if (keyNumber >= 10) {
				this.drawNumber(this.main.graphics, keyNumber - 10, x - 3, y - 15, this.iconSizes[5][0],
						this.iconSizes[5][1], this.menuNumImages[5]);
			} else {
				this.drawNumber(this.main.graphics, keyNumber, x - 4, y - 15, this.iconSizes[2][0],
						this.iconSizes[2][1], this.menuNumImages[2]);
			}
			this.main.drawImage(this.pictureIcons[0], x, y - 23, 33, -10, 0);
			return;
		}
		this.main.drawImage(pictureIcons[8], x, y, 33, 0, 0);
		if (keyNumber >= 10) {
			this.drawNumber(this.main.graphics, keyNumber - 10, x - 3, y - 13, this.iconSizes[5][0],
					this.iconSizes[5][1], this.menuNumImages[5]);
		} else {
			this.drawNumber(this.main.graphics, keyNumber, x - 4, y - 13, this.iconSizes[2][0], this.iconSizes[2][1],
					this.menuNumImages[2]);
		}
		this.main.drawImage(this.pictureIcons[0], x, y - 20, 33, -10, 0);
	}

	/**
	 * Loads the loading picture, the exit-screen background and the 11 text images. Null checks
	 * let repeated calls fill only the gaps left by releaseLoadingImages.
	 */
	private void loadLoadingImages() {
		if (this.loadingImages == null) {
			this.loadingImages = new Image[1];
		}
		for (int i = 0; i < this.loadingImages.length; i++) {
			if (this.loadingImages[i] == null) {
				try {
					this.loadingImages[i] = Image.createImage("/fmloading/" + i + ".png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (this.loadingBackground == null) {
			try {
				this.loadingBackground = Image.createImage("/fmloading/1.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (this.textImages == null) {
			this.textImages = new Image[11];
			for (int i = 0; i < this.textImages.length; i++) {
				try {
					this.textImages[i] = Image.createImage("/UItxt/" + i + ".png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.promptState = 0;
	}

	private void drawLoadingBackground() {
		if (this.loadingImages != null) {
			this.main.drawImage(this.loadingImages[0], 0, 0, 0, 0, 0);
		}
	}

	/**
	 * Clears the screen, then fills the bar to width * progress / 100. For example, progress 60
	 * fills 84 of the 140 pixels, and 0 or less fills nothing. Two outlines are drawn over the
	 * fill.
	 */
	private void drawProgressBar(int progress) {
		this.fillRectangle(0, 0, 240, 320, 199983);
		if (progress > 0) {
			this.fillRectangle(this.loadingBar[0], this.loadingBar[1], this.loadingBar[2] * progress / 100,
					this.loadingBar[3], this.loadingBar[6]);
		}
		this.drawRectangle(this.loadingBar[0], this.loadingBar[1], this.loadingBar[2], this.loadingBar[3],
				this.loadingBar[4]);
		this.drawRectangle(this.loadingBar[0] + 1, this.loadingBar[1] + 1, this.loadingBar[2] - 2,
				this.loadingBar[3] - 2, this.loadingBar[5]);
	}

	/**
	 * Drops the loading art so it can be reclaimed. drawLoadingBackground skips drawing while
	 * loadingImages is null.
	 */
	public final void releaseLoadingImages() {
		this.loadingImages = null;
		this.loadingBackground = null;
		this.promptState = 0;
	}

	/**
	 * Puts the menu cursor on continue (1) when a save exists. menuCount 6 is the last index,
	 * giving seven entries. It also builds a four-slot bag of -1 when none exists.
	 */
	public final void resetMenu() {
		if (this.main.hasSave == 1) {
			this.menuIndex = 1;
		}
		this.menuCount = 6;
		if (this.equipSlots == null) {
			this.equipSlots = new int[4];
			for (int i = 0; i < this.equipSlots.length; i++) {
				this.equipSlots[i] = -1;
			}
			// addToBag stores only ids below 2, so this call leaves every slot -1.
			addToBag(3);
		}
	}

	/**
	 * Loads the prologue text once, so render's prologue branch has lines to draw.
	 */
	private void showPrologue(int index) {
		if (this.prologueLines == null) {
			this.prologueLines = TextGridReader.readLines("/read/prologuestr.txt");
		}
		this.countLines(this.prologueLines[index], 220);
	}

	private void loadHelp() {
		if (this.helpPages == null) {
			this.helpPages = TextGridReader.readGrid("/read/helpstr.txt");
		}
	}

	public final void loadStory() {
		this.pageIndex = 0;
		this.lineScroll = 0;
		this.pauseTicks = 0;
		this.atEnd = false;
		if (this.storyPages == null) {
			this.storyPages = TextGridReader.readGrid("/read/dios.txt");
		}
		if (this.storyPages != null) {
			this.lineCount = this.countLines(this.storyPages[this.chapterIndex][this.pageIndex],
					this.dialogRect[2] - 8);
		}
	}

	/**
	 * Per-frame game logic for the HUD state (0). player.capScore runs in every state.
	 */
	public final void update(Player2 player) {
		// Only state 0 runs logic here. The capScore call after the switch runs whatever the state
		// is.
		switch (this.state) {
		case 0:
			this.blinkPhase++;
			this.blinkPhase %= 5;
			if (this.messageTimer > 0) {
				this.messageTimer--;
			}
			if (!this.main.started) {
				this.main.started = true;
			}
			this.main.player.updateStats();
			Player2 p1 = this.main.player;
			// 经验已满则升级
			for (int i = 0; i < p1.bonusCounts.length; i++) {
				// A bonus slot levels up when its threshold is at least 100 and its count has
				// reached it. The break below stops after the first such slot, so at most one
				// level-up happens per call.
				if (p1.bonusValues[i] < 100 || p1.bonusCounts[i] < p1.bonusValues[i]) {
					continue;
				}
				this.main.state = 3;
				p1.performAction(0, 2);
				this.state = 8;
				this.phase = i;
				// The threshold is subtracted, not the count cleared, so overflow carries over. A
				// count of 130 against 100 leaves 30.
				p1.bonusCounts[i] -= p1.bonusValues[i];
				// Slot 4 is the hero, who gains 10 points and a level on actors[0][0]. Slots 0 to
				// 3 gain 20 points and a level on actor 40 + i.
				if (i == 4) {
					this.spendablePoints[i] += 10;
					p1.actors[0][0].stats[9]++;
				} else {
					this.spendablePoints[i] += 20;
					p1.actors[i + 40][0].stats[9]++;
				}
				// Health and skill are refilled after updateBonuses, so the refill uses the
				// maximums raised by the level-up.
				p1.updateBonuses();
				p1.actors[0][0].stats[5] = p1.actors[0][0].stats[6];
				p1.actors[0][0].stats[7] = p1.actors[0][0].stats[8];
				break;
			}
			// Automatic potions are skipped on map 0.
			if (this.main.mapId != 0) {
				Player2 p = this.main.player;
				// 血量低于五分之一时自动使用血瓶
				if (p.actors[0][0].stats[5] > 0 && p.actors[0][0].stats[5] <= p.actors[0][0].stats[6] / 5) {
					// Triggers when health is above 0 and at most a fifth of its maximum. With a
					// maximum of 200, health 40 takes a potion and rises by 3 * 200 / 10 = 60, to
					// 100.
					if (p.scoreBuffer[0] > 0) {
						p.actors[0][0].stats[5] += this.healMultiplier * p.actors[0][0].stats[6] / 10;
						p.scoreBuffer[0]--;
						this.statusText = "使用了一个血瓶";
						this.messageTimer = 20;
						this.main.effects.spawn(0, p.actors[0][0].stats[11] + p.actors[0][0].stats[3] / 2,
								p.actors[0][0].stats[12] - p.actors[0][0].stats[4] - 15);
					}
					// Runs whenever the threshold is met, with or without a potion, so an emptied
					// potion slot leaves the bag list.
					this.refreshEquipSlots();
				}
				// 技力低于十分之一时自动使用蓝瓶
				if (p.actors[0][0].stats[7] <= p.actors[0][0].stats[8] / 10) {
					// Skill triggers at or below a tenth of its maximum, including 0. It uses the
					// second potion count and the same 30% formula.
					if (p.scoreBuffer[1] > 0) {
						p.actors[0][0].stats[7] += this.healMultiplier * p.actors[0][0].stats[8] / 10;
						p.scoreBuffer[1]--;
						this.statusText = "使用了一个蓝瓶";
						this.messageTimer = 20;
						this.main.effects.spawn(1, p.actors[0][0].stats[11] + p.actors[0][0].stats[3] / 2,
								p.actors[0][0].stats[12] - p.actors[0][0].stats[4] - 15);
					}
					this.refreshEquipSlots();
				}
			}
			break;
		default:
			break;
		}

		player.capScore();
	}

	/**
	 * Advances timers, loading steps and intro progress for the current state. blinkPhase cycles
	 * before the switch, so every state blinks at the same rate.
	 */
	public final void tick(Player2 player) {
		blinkPhase++;
		blinkPhase %= 5;
		switch (this.state) {
		case -2:
			// The state changes before the assets load, so the next tick already runs the intro
			// logic of state 24.
			this.state = 24;
			this.introFrameUp = null;
			this.introFrameDown = null;
			this.introBackground = null;
			// 开场动画脚本：三个图标的类型与偏移，最后为停留时间
			this.introScript = new int[][] { { 2, introYOffsets[6], 0, introYOffsets[6], 1, introYOffsets[6], 500 },
					{ 2, introYOffsets[2], 0, introYOffsets[2], 1, introYOffsets[2], defaultDuration },
					{ 2, introYOffsets[1], 0, introYOffsets[1], 1, introYOffsets[1], defaultDuration },
					{ 2, introYOffsets[0], 0, introYOffsets[0], 1, introYOffsets[0], defaultDuration, 2 },
					{ -1, introFrameKeys[0], -1, introFrameKeys[0], -1, introFrameKeys[0], defaultDuration },
					{ -1, introFrameKeys[0], 5, introFrameKeys[0], -1, introFrameKeys[0], defaultDuration },
					{ -1, introFrameKeys[0], 5, introFrameKeys[1], -1, introFrameKeys[0], defaultDuration },
					{ -1, introFrameKeys[0], 5, introFrameKeys[2], -1, introFrameKeys[0], defaultDuration },
					{ -1, introFrameKeys[0], 5, introFrameKeys[3], -1, introFrameKeys[0], defaultDuration },
					{ -1, introFrameKeys[0], 5, introFrameKeys[0], -1, introFrameKeys[0], defaultDuration },
					{ -1, introFrameKeys[0], 5, introFrameKeys[1], 5, introFrameKeys[0], defaultDuration, 1 },
					{ -1, introFrameKeys[0], 5, introFrameKeys[2], 5, introFrameKeys[1], defaultDuration },
					{ 5, introFrameKeys[0], 5, introFrameKeys[3], 5, introFrameKeys[2], defaultDuration },
					{ 5, introFrameKeys[1], 5, introFrameKeys[0], 5, introFrameKeys[3], defaultDuration },
					{ 5, introFrameKeys[2], 5, introFrameKeys[1], 5, introFrameKeys[0], defaultDuration },
					{ 5, introFrameKeys[3], 5, introFrameKeys[2], 5, introFrameKeys[1], defaultDuration },
					{ 5, introFrameKeys[0], 5, introFrameKeys[3], 5, introFrameKeys[2], defaultDuration },
					{ 5, introFrameKeys[1], 5, introFrameKeys[0], 5, introFrameKeys[3], defaultDuration },
					{ 5, introFrameKeys[2], 2, introYOffsets[0], 5, introFrameKeys[0], defaultDuration },
					{ 5, introFrameKeys[3], 2, introYOffsets[1], 5, introFrameKeys[1], defaultDuration },
					{ 5, introFrameKeys[0], 2, introYOffsets[2], 5, introFrameKeys[2], defaultDuration },
					{ 5, introFrameKeys[1], 2, introYOffsets[3], 5, introFrameKeys[3], defaultDuration },
					{ 5, introFrameKeys[2], 2, introYOffsets[4], 5, introFrameKeys[0], defaultDuration },
					{ 5, introFrameKeys[3], 2, introYOffsets[5], 5, introFrameKeys[1], defaultDuration },
					{ 3, introYOffsets[0], 2, introYOffsets[6], 5, introFrameKeys[2], defaultDuration },
					{ 3, introYOffsets[1], 2, introYOffsets[6], 5, introFrameKeys[3], defaultDuration },
					{ 3, introYOffsets[2], 2, introYOffsets[6], 5, introFrameKeys[0], defaultDuration },
					{ 3, introYOffsets[3], 2, introYOffsets[6], 5, introFrameKeys[1], defaultDuration },
					{ 3, introYOffsets[4], 2, introYOffsets[6], 5, introFrameKeys[2], defaultDuration },
					{ 3, introYOffsets[5], 2, introYOffsets[6], 5, introFrameKeys[3], defaultDuration },
					{ 4, introYOffsets[0], 2, introYOffsets[6], 3, introYOffsets[6], defaultDuration },
					{ 4, introYOffsets[1], 2, introYOffsets[6], 3, introYOffsets[6], defaultDuration },
					{ 4, introYOffsets[2], 2, introYOffsets[6], 3, introYOffsets[6], defaultDuration },
					{ 4, introYOffsets[6], 2, introYOffsets[6], 3, introYOffsets[6], 1000 },
					{ 4, introYOffsets[6], 2, introYOffsets[6], 3, introYOffsets[6], 1000 } };

			// Fixed 240 by 320 screen, with a 240 by 208 intro area that render centres
			// vertically.
			this.screenWidth = 240;
			this.screenHeight = 320;
			this.clipWidth = 240;
			this.clipHeight = 208;

			// The assets load in a single try, so one failure skips every later image in the block
			// and leaves it null.
			try {
				this.logoImage = Image.createImage("/logo/gameLogo.png");
				this.soundAskImage = Image.createImage("/logo/soundAsk.png");
				this.introBackground = Image.createImage("/logo/bg.png");
				this.introFrames = new Image[6];
				for (int i = 0; i < this.introFrames.length; i++) {
					this.introFrames[i] = Image.createImage("/logo/logo" + i + ".png");
				}
				this.introFrameUp = Image.createImage("/logo/logo51.png");
				this.introFrameDown = Image.createImage("/logo/logo52.png");
			} catch (Exception e) {
				System.out.println("there is a error when init");
			}
			MusicPlayer music = this.main.music;
			// Starts the intro music only when nothing is playing, then keeps its volume control
			// for later level changes.
			if (null == music.player) {
				music.play("/logo/sound1.mid", -1);
				music.volume = (VolumeControl) music.player.getControl("VolumeControl");
			}
			break;

		case -1:
			// Runs one loading step per tick in increments of 5, so the bar shows each value while
			// the assets load at fixed percentages.
			this.loadProgress += 5;
			switch (this.loadProgress) {
			// 20 releases the intro images before the later steps load menu art.
			case 20:
				this.tempImages = null;
				this.logoImage = null;
				this.soundAskImage = null;
				this.introBackground = null;
				this.introFrames = null;
				this.introFrameUp = null;
				this.introFrameDown = null;
				break;
			// 35 loads the menu background and text images if they are absent.
			case 35:
				if (this.loadingImages == null) {
					loadLoadingImages();
				}
				break;
			// 60 loads the HUD, icon, skill and digit images.
			case 60:
				loadCoreImages();
				break;
			// 105 ends loading and shows the press-key prompt, resetting the counter for the next
			// use.
			case 105:
				this.state = 12;
				this.loadProgress = 0;
				break;
			default:
				break;
			}
			break;

		case 2:
			switch (this.phase) {
			case 1:
				// animTick wraps at 300.
				this.animTick++;
				this.animTick %= 300;
				this.frameCounter = 0;
				this.main.player.updateStats();
				break;
			default:
				this.frameCounter = 0;
				break;
			}
			break;

		case 3:
			// Loads the chapter on the first tick if handleKey or a level transition left
			// storyPages empty.
			if (this.storyPages == null) {
				loadStory();
			}
			// handleKey sets atEnd on the last page. The dialog closes on the second tick after
			// that.
			if (this.atEnd) {
				this.pauseTicks += 1;
				if (this.pauseTicks > 1) {
					this.pauseTicks = 0;
					this.atEnd = false;
					this.main.player.comboLocked = true;
					// A story opened from gameplay (main.state 3) decides the next screen by
					// inventory area. Any other story simply returns to the HUD.
					if (this.main.state == 3) {
						this.main.player.performAction(0, 2);
						// Areas 2 and 3 go to the step screen (14), area 4 starts the tutorial
						// hints (main.state 7) at phase pendingIndex, and other areas resume play
						// (main.state 2).
						switch (this.main.inventory.area) {
						case 2:
						case 3:
							this.state = 14;
							this.savedState = 0;
							this.stepTimer = 0;
							break;
						case 4:
							this.main.state = 7;
							this.state = 0;
							this.selection = 0;
							this.scrollOffset = 0;
							this.frameCounter = 0;
							this.phase = this.pendingIndex;
							this.rowIndex = 0;
							this.pendingIndex = 0;
							break;
						default:
							this.main.state = 2;
							this.state = 0;
							break;
						}
					} else {
						this.state = 0;
					}
					// Clearing the pages makes the next story start through loadStory at page 0.
					this.storyPages = null;
				}
			}
			// Recounts lines every tick because handleKey may have moved to a new page.
			if (this.storyPages != null) {
				this.lineCount = this.countLines(this.storyPages[this.chapterIndex][this.pageIndex],
						this.dialogRect[2] - 8);
			}
			break;

		case 7:
			// Result popups (phases 1 and 2) close by themselves after 31 ticks.
			if (this.phase > 0 && this.phase < 3) {
				if (this.frameCounter < 30) {
					this.frameCounter++;
				} else {
					this.frameCounter = 0;
					this.phase = 0;
				}
			} else {
				this.frameCounter = 0;
			}
			// Recomputes the basket cost each tick. handleKey's gold checks use this value, so
			// they reflect the basket as of the last tick.
			if (this.buyCounts != null) {
				this.goldTotal = 0;
				this.quantity = 0;
				for (int i = 0; i < this.buyCounts.length; i++) {
					this.goldTotal += this.shopPrices[i] * this.buyCounts[i];
					// For ids below 3, a basket row counts once only if the player holds none of
					// that item; other ids add their full count.
					if (this.shopItems[i] < 3) {
						if (this.main.player.scoreBuffer[this.shopItems[i]] < 1 && this.buyCounts[i] > 0) {
							this.quantity++;
						}
					} else {
						this.quantity += this.buyCounts[i];
					}
				}
			}
			this.animTick++;
			this.animTick %= 300;
			break;

		case 12:
			// State 3 of promptState skips both steps below.
			if (this.promptState != 3) {
				switch (this.promptState) {
				case 0:
					this.promptState = 1;
					break;
				case 2:
					this.state = 5;
					if (this.main.hasSave == 1) {
						this.menuIndex = 1;
					}
					break;
				default:
					break;
				}
			}
			if (this.prologueLines != null) {
				this.prologueLines = null;
			}
			break;

		case 13:
			// Staged loading runs once stateTimer reaches its maximum, one loadPhase per tick.
			// Phases without a case only run the prepareStage call from phase 4 on.
			if (this.stateTimer >= this.stateTimerMax) {
				// 分步加载关卡资源
				this.phase = 0;
				GameCanvas mp = this.main;
				switch (mp.loadPhase) {
				// Phase 0 frees the previous level's resources. A new game also clears inventory,
				// bag, stage progress and pending action, while continuing keeps them and drops
				// only sprites.
				case 0:
					if (mp.gameView.loadFlag == 1) {
						mp.gameView.tipIndex = mp.saveValues[1];
					}
					if (mp.isNewGame) {
						mp.player.unload();
						mp.effects.sprites = null;
						mp.effects.cache = null;
						mp.mapRenderer.release();
						mp.inventory.count = 0;
						mp.inventory.slots = null;
						mp.inventory.slots = new int[7];
						mp.music.close();
						mp.levelState.data = null;
						mp.gameView.releaseLoadingImages();
						mp.gameView.equipSlots = null;
						mp.gameView.maxStage = 0;
						mp.gameView.pendingAction = 0;
					} else {
						mp.player.clearSprites();
						mp.effects.sprites = null;
						mp.effects.cache = null;
						mp.mapRenderer.release();
						mp.music.close();
						mp.gameView.releaseLoadingImages();
					}
					System.gc();
					break;
				// Phase 2 resets stage and map for continued saves, then clears input lock, map
				// and cursor flags and resets effects.
				case 2:
					if (mp.gameView.loadFlag == 1) {
						if (mp.saveValues[117] < 3) {
							mp.stage = 0;
							mp.mapId = 0;
						} else {
							mp.mapId = 0;
							mp.stage = 0;
						}
					}
					mp.inputLocked = false;
					mp.mapLoaded = false;
					mp.cursorIndex = 0;
					mp.effects.reset();
					break;
				// Phase 3 loads the chosen map and makes it current.
				case 3:
					mp.mapRenderer.loadMap(mp.mapId);
					mp.mapRenderer.setCurrentMap(mp.mapId);
					break;
				// Phase 21 loads the item names and descriptions, rebuilds the bag if a new game
				// cleared it, and loads effect assets.
				case 21:
					if (this.propNames == null) {
						this.propNames = TextGridReader.readLines("/read/propname.txt");
					}
					if (this.propDescriptions == null) {
						this.propDescriptions = TextGridReader.readLines("/read/porpstr.txt");
					}
					mp.gameView.resetMenu();
					if (mp.levelState.data == null) {
						mp.levelState.data = new int[1];
					}
					mp.effects.load();
					mp.inventory.selected = 0;
					break;
				// Phase 24 places the camera on the hero and clamps it to the map, whose size in
				// pixels is tiles << 4.
				case 24:
					mp.isNewGame = false;
					mp.prepareMap();
					mp.effects.release();
					mp.camera.prevX = 0;
					mp.camera.prevY = 0;
					Camera cam = mp.camera;
					Hero hero = mp.player.actors[0][0];
					MapRenderer mr = mp.mapRenderer;
					cam.width = 240;
					cam.height = 320;
					cam.x = hero.stats[11] - 10;
					cam.y = hero.stats[12] - 195;
					cam.bodyHeight = 160;
					// 按主角朝向定位镜头
					if (hero.stats[2] == 1) {
						// Facing 1 puts the hero's far edge cam.margin from the view's left, and
						// facing 0 puts the hero's x cam.margin from the right. The y set earlier
						// is replaced below by hero y - 160.
						cam.x = hero.stats[11] + hero.stats[3] - cam.margin;
					}
					if (hero.stats[2] == 0) {
						cam.x = hero.stats[11] - cam.width + cam.margin;
					}
					cam.y = hero.stats[12] - 160;
					// A map 60 tiles wide is 960 pixels, so maxX is 960 - 240 = 720.
					cam.maxX = (mr.mapCols[mr.currentMap] << 4) - cam.width;
					cam.minX = 0;
					cam.minY = 0;
					cam.maxY = (mr.mapRows[mr.currentMap] << 4) - cam.height;
					// A camera at or left of minX is placed 2 pixels to the right of it rather
					// than on it.
					if (cam.x <= cam.minX) {
						cam.x = cam.minX + 2;
					}
					if (cam.x > cam.maxX) {
						cam.x = cam.maxX;
					}
					if (cam.y <= 0) {
						cam.y = 0;
					}
					if (cam.y > cam.maxY) {
						cam.y = cam.maxY;
					}
					break;
				default:
					break;
				}

				// From phase 4 on, prepareStage receives the current map's spawn rows on every
				// loading tick.
				if (mp.loadPhase > 3) {
					mp.player.prepareStage(mp.mapRenderer.spawnRows[mp.mapRenderer.currentMap]);
				}

				// Loading ends when loadPhase reaches 25, returning control to main.state 5,
				// clearing loadPhase and advancing the tip.
				this.main.loadPhase++;
				if (this.main.loadPhase >= 25) {
					this.main.state = 5;
					this.main.dirty = true;
					this.main.loadPhase = 0;
					// Wraps the tip index using the tips loaded on an earlier tick.
					this.tipIndex++;
					if (this.tipIndex > this.loadTips.length - 1) {
						this.tipIndex = 0;
					}
					this.loadTips = null;
				}

				// Loads the tips on the first loading tick, and again right after they are cleared
				// when a load finishes.
				if (this.loadTips == null) {
					this.loadTips = TextGridReader.readLines("/read/loadstr.txt");
				}

				if (this.prologueLines != null) {
					this.prologueLines = null;
				}
				break;
			}
			// 序章文字滚动
			switch (this.phase) {
			case 0:
				this.showPrologue(0);
				if (this.stateTimer < 300) {
					this.stateTimer++;
					break;
				}
				this.phase++;
				this.stateTimer = 0;
				break;
			// Phase 2 shows line phase / 2 = 1 the same way, then waits in phase 3.
			case 2:
				this.showPrologue(this.phase / 2);
				if (this.stateTimer < 300) {
					this.stateTimer++;
					break;
				}
				this.phase++;
				this.stateTimer = 0;
				break;
			// Phase 4 jumps the timer to its maximum, so the next tick starts loading.
			case 4:
				this.stateTimer = this.stateTimerMax;
				this.prologueLines = null;
				break;
			default:
				break;
			}
			break;

		case 14:
			// Nothing pending means the step screen returns to play at once.
			if (this.stepCode == 0 && this.pendingAction == 0) {
				this.main.state = 2;
				this.state = 0;
				this.savedState = 0;
				break;
			}
			switch (this.pendingAction) {
			case 1:
				// Pans left 16 pixels per tick. For example, 520 goes to 504, then 488, then 472,
				// which is below 480, so the camera snaps to minX and the pan ends.
				if (this.savedCameraX == -1) {
					this.savedCameraX = this.camera.x;
				}
				this.camera.x -= 16;
				if (this.camera.x < 480) {
					this.camera.x = this.camera.minX;
					this.pendingAction = 0;
				}
				break;
			default:
				break;
			}
			switch (this.stepCode) {
			// Step 7 holds its hint for 31 ticks, then resumes play and clears the step.
			case 7:
				this.stepTimer++;
				if (this.stepTimer > 30) {
					this.stepTimer = 0;
					this.main.state = 2;
					this.state = 0;
					this.savedState = 0;
					this.stepCode = 0;
				}
				break;
			default:
				break;
			}
			break;

		case 22:
			// The save message stays up for 11 ticks.
			this.saveTimer++;
			if (this.saveTimer > 10) {
				this.main.state = 2;
				this.state = 0;
				this.phase = 0;
				this.saveTimer = 0;
			}
			break;

		case 23:
			switch (this.subState) {
			// subState 1 waits 13 ticks, then resumes play if health is full or moves to recovery.
			case 1:
				this.subTimer++;
				if (this.subTimer > 12) {
					if (this.main.player.actors[0][0].stats[5] >= this.main.player.actors[0][0].stats[6]) {
						this.subState = 0;
						this.main.state = 2;
						this.state = 0;
					} else {
						this.subState = 2;
					}
				}
				break;
			case 2:
				// With saveValues[117] at 3 or more, recovery returns to the menu state with stage
				// 0 and health set to 10. Otherwise health is refilled. Either way the value is
				// written to saveValues[2] and dirty is cleared.
				if (this.main.saveValues[117] >= 3) {
					this.main.state = 5;
					this.main.stage = 0;
					this.main.player.actors[0][0].stats[5] = 10;
					this.main.saveValues[2] = this.main.player.actors[0][0].stats[5];
					this.subTimer = 0;
					this.subState = 0;
					this.phase = 0;
					this.main.dirty = false;
					break;
				}
				this.subTimer = 0;
				this.subState = 0;
				this.main.state = 5;
				this.main.player.actors[0][0].stats[5] = this.main.player.actors[0][0].stats[6];
				this.main.saveValues[2] = this.main.player.actors[0][0].stats[5];
				this.phase = 0;
				this.main.dirty = false;
				break;
			default:
				break;
			}
			break;

		// 开场：标志、询问声音、动画
		case 24:
			// The logo holds for 11 ticks of 100 ms. The sound prompt then waits in 80 ms ticks for
			// a key.
			if (showLogo) {
				this.main.tickDelay = 100;
				if (++introStep > 10) {
					showLogo = false;
					askSound = true;
					introStep = 0;
				}
				break;
			}
			if (askSound) {
				this.main.tickDelay = 80;
				break;
			}
			if (introRunning) {
				// At the first animation row, the sound choice is applied: music plays at the
				// chosen level or the player is closed.
				if (introStep == 0) {
					if (soundOn) {
						this.main.music.volumeLevel = this.volumeLevel;
						this.main.music.playing = true;
						this.main.music.startPlayback();
					} else {
						this.main.music.volumeLevel = this.volumeLevel;
						this.main.music.close();
					}
				}
				// One script row runs per tick, and column 6 of the row sets the tick delay. After
				// the last row, the loading state (-1) begins.
				this.main.tickDelay = introScript[introStep][6];
				if (++introStep >= introScript.length) {
					introRunning = false;
					state = -1;
					saveTimer = 0;
					this.main.tickDelay = 80;
				}
			}
			break;

		case 25:
			// Phases -1 and 3 each hold for 4 ticks; -1 then becomes 0 and 3 becomes 4.
			if (this.phase == -1) {
				if (this.frameCounter < 3) {
					this.frameCounter++;
					break;
				}
				this.frameCounter = 0;
				this.phase = 0;
				break;
			}
			if (this.phase == 3) {
				if (this.frameCounter < 3) {
					this.frameCounter++;
					break;
				}
				this.frameCounter = 0;
				this.phase = 4;
				break;
			}
			this.frameCounter = 0;
			break;

		default:
			break;
		}

		player.capScore();
	}

	/**
	 * Applies key presses for the current state. KeyInput.pressed is tested with key masks, and
	 * the else-if chains allow at most one press action per call. The held-key checks after them
	 * give auto-repeat.
	 */
	public final void handleKey(gameMIDlet midlet) {
		switch (this.state) {
		case 0:
			// Menus open only while the hero has health. The 65536 mask opens the pause menu (11)
			// and the 131072 mask opens the hero attribute screen (20), both halting the hero with
			// performAction(0, 2).
			if (this.main.player.actors[0][0].stats[5] > 0) {
				if (KeyInput.pressed(65536)) {
					this.main.state = 3;
					this.state = 11;
					this.menuRow = 0;
					this.phase = 0;
					this.rowIndex = 0;
					this.main.player.performAction(0, 2);
					return;
				}
				if (KeyInput.pressed(131072)) {
					this.main.state = 3;
					this.state = 20;
					this.phase = 0;
					this.selection = 0;
					this.main.player.updateStats();
					this.menuRow = 0;
					this.rowIndex = 0;
					this.main.player.performAction(0, 2);
					return;
				}
			}
			break;

		case 1:
			// Weapon screen. Phase 0 focuses the tab bar, where the 16400 and 32832 masks switch
			// to the hero tab (20) or the skill tab (9). Phase 2 edits allocations[1] in row
			// subIndex (0 to 3), and phase 3 shows the confirm popup.
			if (KeyInput.pressed(4100)) {
				switch (this.phase) {
				case 1:
					this.phase = 0;
					break;
				case 2:
					if (this.subIndex > 0) {
						this.subIndex--;
						break;
					}
					this.phase = 0;
					this.subIndex = 0;
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(8448)) {
				switch (this.phase) {
				case 0:
					this.phase = 2;
					break;
				case 1:
					this.phase++;
					this.subIndex = 0;
					break;
				case 2:
					if (this.subIndex < 3) {
						this.subIndex++;
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(16400)) {
				switch (this.phase) {
				case 0:
					this.state = 20;
					break;
				case 2:
					if (this.allocations[1][this.subIndex] > 0) {
						this.spendablePoints[1]++;
						this.allocations[1][this.subIndex]--;
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(32832)) {
				switch (this.phase) {
				case 0:
					this.state = 9;
					break;
				case 2:
					if (this.spendablePoints[1] > 0) {
						this.spendablePoints[1]--;
						this.allocations[1][this.subIndex]++;
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(327712)) {
				switch (this.phase) {
				case 0:
					this.phase++;
					break;
				case 1:
					this.phase++;
					this.subIndex = 0;
					break;
				case 2:
					// Confirm needs at least one column to reach its cost (2, 5, 10 or 5). Whole
					// multiples go into the weapon's bonusStats and the remainder stays pending.
					// For example, [3, 0, 12, 4] adds 1 to bonusStats[0] and 1 to bonusStats[4],
					// leaving [1, 0, 2, 4].
					if (this.allocations[1][0] <= 1 && this.allocations[1][1] <= 4 && this.allocations[1][2] <= 9
							&& this.allocations[1][3] <= 4) {
						break;
					}
					this.phase++;
					if (this.allocations[1][0] > 1) {
						this.main.player.actors[41][0].bonusStats[0] += this.allocations[1][0] / 2;
						this.allocations[1][0] %= 2;
					}
					if (this.allocations[1][1] > 4) {
						this.main.player.actors[41][0].bonusStats[3] += this.allocations[1][1] / 5;
						this.allocations[1][1] %= 5;
					}
					if (this.allocations[1][2] > 9) {
						this.main.player.actors[41][0].bonusStats[4] += this.allocations[1][2] / 10;
						this.allocations[1][2] %= 10;
					}
					if (this.allocations[1][3] > 4) {
						this.main.player.actors[41][0].bonusStats[5] += this.allocations[1][3] / 5;
						this.allocations[1][3] %= 5;
					}
					break;
				case 3:
					this.phase = 2;
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(131072)) {
				switch (this.phase) {
				case 0:
					this.main.state = 2;
					this.state = 0;
					break;
				case 1:
					this.phase--;
					break;
				case 2:
					this.phase = 0;
					break;
				case 3:
					this.phase--;
					break;
				default:
					break;
				}
			}
			// 长按连续加减
			if (KeyInput.held(32832)) {
				// Holding either key repeats the change once per call after 10 held calls, within
				// the same limits as single presses.
				switch (this.phase) {
				case 2:
					if (this.holdTicks < 20) {
						this.holdTicks++;
					}
					if (this.spendablePoints[1] > 0 && this.holdTicks > 10) {
						this.spendablePoints[1]--;
						this.allocations[1][this.subIndex]++;
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.held(16400)) {
				switch (this.phase) {
				case 2:
					if (this.holdTicks < 20) {
						this.holdTicks++;
					}
					if (this.allocations[1][this.subIndex] > 0 && this.holdTicks > 10) {
						this.spendablePoints[1]++;
						this.allocations[1][this.subIndex]--;
					}
					break;
				default:
					break;
				}
			} else {
				this.holdTicks = 0;
			}
			break;

		case 2:
			// Bag screen. Phase 0 is the tab bar, 1 the item list, 2 the use/sell menu (rowIndex 0
			// or 1), 3 and 7 the use results, 4 the sell amount, 5 the sale result and 13 the
			// cannot-sell message.
			if (KeyInput.pressed(16400)) {
				switch (this.phase) {
				case 0:
					this.state = 9;
					this.selection = 0;
					this.rowIndex = 0;
					break;
				case 4:
					if (this.quantity > 1) {
						this.quantity--;
						// The sell amount stays at least 1 here, and goldTotal is rebuilt as unit
						// price times amount, for example 4 * 3 = 12.
						this.goldTotal = this.sellPrices[this.equipSlots[this.selection]];
						this.goldTotal *= this.quantity;
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(32832)) {
				switch (this.phase) {
				case 0:
					this.savedPrevState = this.main.state;
					this.savedState = this.state;
					this.state = 7;
					this.selection = 0;
					this.phase = 0;
					this.scrollOffset = 0;
					this.shopPrices = null;
					this.shopItems = null;
					this.buyCounts = null;
					this.shopPrices = this.itemPrices;
					this.shopItems = this.shopItemIds;
					this.buyCounts = new int[this.shopItems.length];
					break;
				case 4:
					if (this.quantity < this.main.player.scoreBuffer[this.equipSlots[this.selection]]) {
						this.quantity++;
						this.goldTotal = this.sellPrices[this.equipSlots[this.selection]];
						this.goldTotal *= this.quantity;
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(4100)) {
				switch (this.phase) {
				case 1:
					if (this.selection > 0) {
						this.selection--;
					} else {
						this.phase = 0;
						this.selection = 0;
					}
					this.animTick = 0;
					break;
				case 2:
					if (this.rowIndex > 0) {
						this.rowIndex--;
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(8448)) {
				switch (this.phase) {
				case 0:
					if (this.equipSlots[0] >= 0) {
						this.phase = 1;
						this.selection = 0;
					}
					break;
				case 1:
					// The list shows two rows, so the cursor goes no further than row 1, and only
					// onto a slot that holds an item.
					if (this.selection < 1 && this.equipSlots[this.selection + 1] >= 0) {
						this.selection++;
					}
					break;
				case 2:
					this.rowIndex = 1;
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(327712)) {
				switch (this.phase) {
				case 0:
					if (this.equipSlots[0] >= 0) {
						this.phase = 1;
						this.selection = 0;
					}
					break;
				case 1:
					// The action menu opens only for an item the player still owns.
					if (this.selection < this.equipSlots.length && this.equipSlots[this.selection] >= 0
							&& this.main.player.scoreBuffer[this.equipSlots[this.selection]] > 0) {
						this.phase = 2;
					}
					break;
				case 2:
					switch (this.rowIndex) {
					case 0:
						// Only ids 0 and 1 can be used. Stat index 5 + (id << 1) selects health 5
						// with maximum 6 for id 0, and skill 7 with maximum 8 for id 1. An already
						// full stat goes to phase 7 and uses no potion.
						if (this.equipSlots[this.selection] <= 1) {
							this.phase = 3;
							this.usedItemId = this.equipSlots[this.selection];
							if (this.main.player.actors[0][0].stats[5 + (this.equipSlots[this.selection] << 1)]
									>= this.main.player.actors[0][0].stats[6 + (this.equipSlots[this.selection] << 1)]) {
								this.phase = 7;
							} else {
								// Heals 30% of the maximum and clamps. For example, 120/150 gains
								// 45, giving 165, which is clamped to 150. The count then drops
								// and the bag is recompacted.
								this.main.player.actors[0][0].stats[5 + (this.equipSlots[this.selection] << 1)] += this.healMultiplier
										* this.main.player.actors[0][0].stats[6 + (this.equipSlots[this.selection] << 1)]
										/ 10;
								if (this.main.player.actors[0][0].stats[5 + (this.equipSlots[this.selection] << 1)]
										> this.main.player.actors[0][0].stats[6 + (this.equipSlots[this.selection] << 1)]) {
									this.main.player.actors[0][0].stats[5
											+ (this.equipSlots[this.selection] << 1)] = this.main.player.actors[0][0].stats[6
													+ (this.equipSlots[this.selection] << 1)];
								}
								this.main.player.scoreBuffer[this.equipSlots[this.selection]]--;
								refreshEquipSlots();
							}
						}
						break;
					case 1:
						// The sell dialog opens with amount 0 and total 0, and the right key
						// raises both.
						this.phase = 4;
						this.quantity = 0;
						this.goldTotal = this.sellPrices[this.equipSlots[this.selection]];
						this.goldTotal *= this.quantity;
						break;
					default:
						break;
					}
					break;
				case 3:
				case 5:
				case 7:
					this.phase = 1;
					break;
				case 4:
					// Items priced 0 show message 13 - 9 = 4 and nothing changes hands.
					if (this.sellPrices[this.equipSlots[this.selection]] == 0) {
						this.phase = 13;
						break;
					}
					this.phase = 5;
					// scoreBuffer[2] is the gold count. Example: price 4 and quantity 3 pay 12.
					this.main.player.scoreBuffer[2] += this.goldTotal;
					this.main.player.scoreBuffer[this.equipSlots[this.selection]] -= this.quantity;
					refreshEquipSlots();
					break;
				case 13:
					this.phase = 1;
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(131072)) {
				switch (this.phase) {
				case 0:
					this.main.state = 2;
					this.state = 0;
					break;
				case 1:
					this.phase = 0;
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 7:
					this.phase = 1;
					break;
				case 13:
					this.phase = 1;
					break;
				default:
					break;
				}
			}
			if (KeyInput.held(32832)) {
				switch (this.phase) {
				case 4:
					if (this.holdTicks < 20) {
						this.holdTicks++;
					}
					if (this.quantity < this.main.player.scoreBuffer[this.equipSlots[this.selection]]
							&& this.holdTicks > 10) {
						this.quantity++;
						this.goldTotal = this.sellPrices[this.equipSlots[this.selection]];
						this.goldTotal *= this.quantity;
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.held(16400)) {
				switch (this.phase) {
				case 4:
					if (this.holdTicks < 20) {
						this.holdTicks++;
					}
					if (this.quantity > 1 && this.holdTicks > 10) {
						this.quantity--;
						this.goldTotal = this.sellPrices[this.equipSlots[this.selection]];
						this.goldTotal *= this.quantity;
					}
					break;
				default:
					break;
				}
			} else {
				this.holdTicks = 0;
			}
			break;

		case 3:
			if (KeyInput.pressed(327712) && !this.atEnd) {
				// 每次翻三行，翻完一段进入下一段
				if (this.lineScroll >= this.lineCount - 3) {
					// Each confirm advances three lines until the window reaches the last three.
					// For example, with 8 lines, scroll goes 0, 3, 6, and at 6 (at least 8 - 3)
					// the next press turns the page. On the chapter's last page, atEnd is set
					// instead.
					this.lineScroll = 0;
					if (this.pageIndex >= this.storyPages[this.chapterIndex].length - 1) {
						this.atEnd = true;
						this.pageIndex = 0;
						return;
					}
					this.pageIndex++;
					return;
				}
				this.lineScroll += 3;
				return;
			}
			break;

		case 4:
			return;

		case 5:
			// Main menu. Phase 0 moves the cursor through indices 0 to 6, wrapping at both ends.
			// Phase 2 confirms overwriting a save, phase 3 confirms exit, and phases 4 and up show
			// the exit page.
			if (KeyInput.pressed(32832)) {
				switch (this.phase) {
				case 0:
					this.menuIndex++;
					// 无存档时跳过“继续游戏”
					if (this.menuIndex == 1 && this.main.hasSave == 0) {
						// Without a save, index 1 is skipped, so from 0 the cursor goes to 2, and
						// moving left from 2 goes to 0.
						this.menuIndex++;
					}
					if (this.menuIndex > this.menuCount) {
						this.menuIndex = 0;
					}
					break;
				default:
					break;
				}
				return;
			}
			if (KeyInput.pressed(16400)) {
				switch (this.phase) {
				case 0:
					this.menuIndex--;
					if (this.menuIndex == 1 && this.main.hasSave == 0) {
						this.menuIndex--;
					}
					if (this.menuIndex < 0) {
						this.menuIndex = this.menuCount;
					}
					break;
				default:
					break;
				}
				return;
			}
			if (KeyInput.pressed(327712)) {
				if (this.phase == 0) {
					switch (this.menuIndex) {
					case 0:
						// New game without a save starts staged loading at once with timer 0, so
						// the prologue plays first. With a save it asks first (phase 2).
						if (this.main.hasSave == 0) {
							this.state = 13;
							this.main.isNewGame = true;
							this.main.stage = 0;
							this.main.mapId = 0;
							this.chapterIndex = 0;
							this.main.player.playerSlot = 1;
							this.main.pendingSpawn = 0;
							this.stateTimer = 0;
							if (this.main.saveValues != null) {
								try {
									this.main.startGame();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							return;
						}
						if (this.main.hasSave == 1) {
							this.phase = 2;
						}
						break;
					case 1:
						// Continuing sets the timer to its maximum, so loading starts without the
						// prologue.
						this.loadFlag = 1;
						this.stateTimer = this.stateTimerMax;
						this.main.isNewGame = false;
						this.main.pendingSpawn = 0;
						this.state = 13;
						break;
					case 2:
						// Opens a link through the MIDlet's platformRequest, then stops the canvas
						// loop and destroys the MIDlet.
						try {
							midlet.platformRequest("http://games.example/go");
						} catch (ConnectionNotFoundException e) {
							e.printStackTrace();
						}
						this.main.running = false;
						midlet.destroy();
						break;
					case 3:
						this.state = 17;
						this.returnTarget = 0;
						break;
					case 4:
						this.state = 16;
						this.helpIndex = 0;
						loadHelp();
						this.returnTarget = 0;
						break;
					case 5:
						this.state = 15;
						this.helpIndex = 0;
						this.returnTarget = 0;
						break;
					case 6:
						// Exit asks first (phase 3). Confirming shows the exit page (phase 4).
						this.phase = 3;
						break;
					default:
						break;
					}
					return;
				}
				// Confirming the overwrite starts a new game the same way as the no-save path.
				if (this.phase == 2) {
					this.state = 13;
					this.phase = 0;
					this.stateTimer = 0;
					this.main.isNewGame = true;
					this.main.stage = 0;
					this.main.mapId = 0;
					this.chapterIndex = 0;
					this.main.player.playerSlot = 1;
					this.main.pendingSpawn = 0;
					if (this.main.saveValues != null) {
						try {
							this.main.startGame();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return;
				}
				if (this.phase == 3) {
					this.phase = 4;
					return;
				}
				// On the exit page, confirm opens the link and quits, while back quits without it.
				if (this.phase >= 4) {
					try {
						midlet.platformRequest("http://games.example/go");
					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
					}
					this.main.running = false;
					midlet.destroy();
					return;
				}
				break;
			}
			if (KeyInput.pressed(131072)) {
				switch (this.phase) {
				case 2:
					resetCursor();
					break;
				case 3:
				case 5:
					this.phase = 0;
					break;
				case 4:
					// Back on the exit page quits without opening the link.
					this.main.running = false;
					midlet.destroy();
					break;
				default:
					break;
				}
				return;
			}
			break;

		case 7:
			if (KeyInput.pressed(16400)) {
				switch (this.phase) {
				case 0:
					// Shop basket. Counts stay between 0 and 99 per row.
					if (this.buyCounts[this.selection] > 0) {
						this.buyCounts[this.selection]--;
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(32832)) {
				switch (this.phase) {
				case 0:
					if (this.buyCounts[this.selection] < 99) {
						// A unit is added only if the gold left after the basket still covers its
						// price. For example, gold 50 with a 40 basket leaves 10, which is less
						// than 20, so nothing is added, and an empty row then shows the no-gold
						// hint (phase 3).
						if (this.main.player.scoreBuffer[2] - this.goldTotal >= this.shopPrices[this.selection]) {
							this.buyCounts[this.selection]++;
							break;
						}
						if (this.buyCounts[this.selection] == 0) {
							this.phase = 3;
						}
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(4100)) {
				switch (this.phase) {
				case 0:
					if (this.selection > 0) {
						this.selection--;
						if (this.scrollOffset > this.selection) {
							this.scrollOffset = this.selection;
						}
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(8448)) {
				switch (this.phase) {
				case 0:
					if (this.selection < this.shopItems.length - 1) {
						this.selection++;
						// Four rows are visible: the offset follows the cursor once it passes
						// offset + 3.
						if (this.scrollOffset + 3 < this.selection) {
							this.scrollOffset = this.selection - 3;
						}
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(327712)) {
				switch (this.phase) {
				case 0:
					// Gold is paid once for the whole basket. Ids 0 and 1 also get a bag slot, and
					// every count is added to scoreBuffer.
					if (this.goldTotal > 0) {
						// Payment uses the total computed on the last tick, and an empty basket
						// does nothing.
						this.main.player.scoreBuffer[2] -= this.goldTotal;
						for (int i = 0; i < this.shopItems.length; i++) {
							if (this.buyCounts[i] > 0) {
								addToBag(this.shopItems[i]);
								addItemCount(this.shopItems[i], this.buyCounts[i]);
								this.buyCounts[i] = 0;
							}
						}
						this.phase = 2;
					}
					break;
				case 1:
				case 2:
					this.phase = 0;
					break;
				case 3:
					this.phase = 0;
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(131072)) {
				switch (this.phase) {
				case 0:
					this.main.state = 2;
					this.state = 0;
					this.frameCounter = 0;
					this.rowIndex = 0;
					this.selection = 0;
					this.scrollOffset = 0;
					// Dropping the basket means the next visit allocates a fresh, empty one.
					this.buyCounts = null;
					break;
				case 1:
				case 2:
					this.phase = 0;
					break;
				case 3:
					this.phase = 0;
					break;
				default:
					break;
				}
			}
			if (KeyInput.held(32832)) {
				switch (this.phase) {
				case 0:
					if (this.holdTicks < 20) {
						this.holdTicks++;
					}
					if (this.buyCounts[this.selection] < 99 && this.holdTicks > 10
							&& this.main.player.scoreBuffer[2] - this.goldTotal >= this.shopPrices[this.selection]) {
						this.buyCounts[this.selection]++;
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.held(16400)) {
				if (this.holdTicks < 20) {
					this.holdTicks++;
				}
				switch (this.phase) {
				case 0:
					if (this.buyCounts[this.selection] > 0 && this.holdTicks > 10) {
						this.buyCounts[this.selection]--;
					}
					break;
				default:
					break;
				}
			} else {
				this.holdTicks = 0;
			}
			break;

		case 8:
			// Either key closes the level-up popup, saves and opens an attribute screen: phase 4
			// (the hero slot) opens the hero screen, and weapon slots open the weapon screen at
			// its stat rows. Back starts the script effect unconditionally, while confirm starts
			// it only if it is not already running.
			if (KeyInput.pressed(131072)) {
				switch (this.phase) {
				case 4:
					if (!this.main.player.scriptRunning) {
						this.main.player.startScriptEffect();
					}
					this.state = 20;
					saveProgress();
					resetCursor();
					return;
				default:
					this.main.player.startScriptEffect();
					this.state = 1;
					saveProgress();
					this.phase = 2;
					this.rowIndex = 0;
					return;
				}
			}
			if (KeyInput.pressed(327712)) {
				switch (this.phase) {
				case 4:
					if (!this.main.player.scriptRunning) {
						this.main.player.startScriptEffect();
					}
					this.state = 20;
					saveProgress();
					resetCursor();
					return;
				default:
					if (!this.main.player.scriptRunning) {
						this.main.player.startScriptEffect();
					}
					this.state = 1;
					saveProgress();
					this.phase = 2;
					this.rowIndex = 0;
					return;
				}
			}
			break;

		case 9:
			// Skill list. Phase 0 is the tab bar, where the 16400 and 32832 masks go to the weapon
			// (1) or bag (2) tab. Phase 1 moves the cursor over rows 0 to 3.
			if (KeyInput.pressed(4100)) {
				switch (this.phase) {
				case 1:
					if (this.selection > 0) {
						this.selection--;
						this.rowIndex = 0;
						break;
					}
					this.phase = 0;
					break;
				default:
					break;
				}
				return;
			}
			if (KeyInput.pressed(8448)) {
				switch (this.phase) {
				case 0:
					this.phase = 1;
					this.selection = 0;
					this.rowIndex = 0;
					break;
				case 1:
					if (this.selection < 3) {
						this.selection++;
						this.rowIndex = 0;
					}
					break;
				default:
					break;
				}
				return;
			}
			if (KeyInput.pressed(16400)) {
				switch (this.phase) {
				case 0:
					this.state = 1;
					this.selection = 0;
					this.rowIndex = 0;
					break;
				default:
					break;
				}
				return;
			}
			if (KeyInput.pressed(32832)) {
				switch (this.phase) {
				case 0:
					this.state = 2;
					this.selection = 0;
					this.scrollOffset = 0;
					this.rowIndex = 0;
					this.animTick = 0;
					break;
				default:
					break;
				}
				return;
			}
			if (KeyInput.pressed(327712)) {
				switch (this.phase) {
				case 0:
					this.phase = 1;
					this.selection = 0;
					this.rowIndex = 0;
					break;
				default:
					break;
				}
				return;
			}
			if (KeyInput.pressed(131072)) {
				switch (this.phase) {
				case 0:
					this.main.state = 2;
					this.state = 0;
					this.rowIndex = 0;
					this.selection = 0;
					this.scrollOffset = 0;
					break;
				case 1:
					this.phase = 0;
					this.selection = 0;
					this.rowIndex = 0;
					break;
				default:
					break;
				}
				return;
			}
			break;

		// 游戏内暂停菜单
		case 11:
			// Pause menu. Phase 0 moves over six rows: resume, map view, shop, volume, help and
			// return to menu. Phase 1 is the return confirm.
			if (KeyInput.pressed(4100)) {
				if (this.phase == 0 && this.menuRow > 0) {
					this.menuRow--;
				}
				return;
			}
			if (KeyInput.pressed(8448)) {
				if (this.phase == 0 && this.menuRow < this.menuLayout[0] - 1) {
					this.menuRow++;
				}
				return;
			}
			if (KeyInput.pressed(327712)) {
				if (this.phase == 0) {
					switch (this.menuRow) {
					case 0:
						this.main.state = 2;
						this.state = 0;
						return;
					case 1:
						this.savedPrevState = this.main.state;
						this.savedState = this.state;
						this.main.state = 6;
						// The map view runs under main.state 6 with the return screen saved, and
						// the map offset is computed for the current map.
						this.main.mapRenderer.computeOffset(this.main.mapId);
						return;
					case 2:
						this.savedPrevState = this.main.state;
						this.savedState = this.state;
						this.state = 7;
						this.selection = 0;
						this.phase = 0;
						this.scrollOffset = 0;
						this.animTick = 0;
						this.shopPrices = null;
						this.shopItems = null;
						this.buyCounts = null;
						this.shopPrices = this.itemPrices;
						this.shopItems = this.shopItemIds;
						this.buyCounts = new int[this.shopItems.length];
						return;
					case 3:
						this.state = 17;
						this.returnTarget = 1;
						return;
					case 4:
						this.state = 16;
						this.helpIndex = 0;
						loadHelp();
						this.returnTarget = 1;
						return;
					case 5:
						this.phase = 1;
						break;
					default:
						break;
					}
					return;
				}
				// Any confirm outside phase 0 (the return popup) restarts through the loading
				// sequence.
				restartGame();
				this.phase = 0;
				return;
			}
			if (KeyInput.pressed(131072)) {
				if (this.phase == 0) {
					this.main.state = 2;
					this.state = 0;
					return;
				}
				this.phase = 0;
				return;
			}
			break;

		case 12:
			// Accepted only while the prompt is showing (promptState 1).
			if (KeyInput.pressed(32) && this.promptState == 1) {
				this.promptState = 2;
				return;
			}
			break;

		case 13:
			if (KeyInput.pressed(262176)) {
				switch (this.phase) {
				case 0:
				case 2:
					// Skipping a scroll jumps the timer to 297, so the text ends within 4 ticks,
					// while a waiting page (phases 1 and 3) advances at once.
					if (this.stateTimer < 290) {
						this.stateTimer = 297;
					}
					break;
				case 1:
				case 3:
					this.phase++;
					this.stateTimer = 0;
					break;
				default:
					break;
				}
				return;
			}
			break;

		case 14:
			return;

		case 15:
			// Back returns to the menu unless the 262176 mask also reports a press.
			if (!KeyInput.pressed(262176) && KeyInput.pressed(131072)) {
				this.state = 5;
				return;
			}
			break;

		case 16:
			if (KeyInput.pressed(16400)) {
				if (this.helpIndex > 0) {
					this.helpIndex--;
				}
				return;
			}
			if (KeyInput.pressed(32832)) {
				// Help pages are clamped to the loaded range, and back frees them so the next
				// visit reloads.
				if (this.helpIndex < this.helpPages.length - 1) {
					this.helpIndex++;
				}
				return;
			}
			if (KeyInput.pressed(131072)) {
				if (this.returnTarget == 0) {
					this.state = 5;
				} else if (this.returnTarget == 1) {
					this.state = 11;
				}
				this.helpPages = null;
				return;
			}
			break;

		case 17:
			if (KeyInput.pressed(16400)) {
				// Volume ranges from 0 to 3 and takes effect immediately by restarting playback at
				// the new level.
				if (this.volumeLevel > 0) {
					this.volumeLevel--;
				}
				this.main.music.volumeLevel = this.volumeLevel;
				this.main.music.startPlayback();
				return;
			}
			if (KeyInput.pressed(32832)) {
				if (this.volumeLevel < 3) {
					this.volumeLevel++;
				}
				this.main.music.volumeLevel = this.volumeLevel;
				this.main.music.startPlayback();
				return;
			}
			if (KeyInput.pressed(131072)) {
				if (this.returnTarget == 0) {
					this.state = 5;
					return;
				}
				if (this.returnTarget == 1) {
					this.state = 11;
					return;
				}
			}
			break;

		case 20:
			// Hero attribute screen. Phase 0 is the tab bar, phase 1 edits allocations[4] in
			// rowIndex 0 to 3, and phase 2 shows the confirm popup.
			if (KeyInput.pressed(4100)) {
				switch (this.phase) {
				case 1:
					if (this.rowIndex > 0) {
						this.rowIndex--;
						break;
					}
					this.phase = 0;
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(8448)) {
				switch (this.phase) {
				case 0:
					this.phase++;
					break;
				case 1:
					if (this.rowIndex < 3) {
						this.rowIndex++;
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(16400)) {
				switch (this.phase) {
				case 1:
					if (this.allocations[4][this.rowIndex] > 0) {
						this.allocations[4][this.rowIndex]--;
						this.spendablePoints[4]++;
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(32832)) {
				switch (this.phase) {
				case 0:
					this.state = 1;
					break;
				case 1:
					if (this.spendablePoints[4] > 0) {
						this.allocations[4][this.rowIndex]++;
						this.spendablePoints[4]--;
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(327712)) {
				switch (this.phase) {
				case 0:
					this.main.state = 2;
					this.state = 0;
					this.phase = 1;
					this.rowIndex = 0;
					break;
				case 1:
					// Confirm needs a point in column 0 or 1, or at least 2 points in column 2 or
					// 1 in column 3. Columns 0 and 1 convert fully at 3 per point to both maximum
					// and current values. Columns 2 and 3 add one bonus per 2 points and keep the
					// remainder.
					if (this.allocations[4][0] <= 0 && this.allocations[4][1] <= 0 && this.allocations[4][2] <= 1
							&& this.allocations[4][3] <= 0) {
						break;
					}
					this.phase++;
					// For example, [2, 0, 3, 1] raises maximum and current health by 6 and adds 1
					// to bonusStats[0], leaving [0, 0, 1, 1].
					this.main.player.actors[0][0].stats[6] += this.allocations[4][0] * 3;
					this.main.player.actors[0][0].stats[5] += this.allocations[4][0] * 3;
					this.main.player.actors[0][0].stats[8] += this.allocations[4][1] * 3;
					this.main.player.actors[0][0].stats[7] += this.allocations[4][1] * 3;
					this.allocations[4][0] = 0;
					this.allocations[4][1] = 0;
					if (this.allocations[4][2] > 1) {
						this.main.player.actors[0][0].bonusStats[0] += this.allocations[4][2] / 2;
						this.allocations[4][2] %= 2;
					}
					if (this.allocations[4][3] > 1) {
						this.main.player.actors[0][0].bonusStats[1] += this.allocations[4][3] / 2;
						this.allocations[4][3] %= 2;
					}
					break;
				case 2:
					this.phase--;
					break;
				default:
					break;
				}
			} else if (KeyInput.pressed(131072)) {
				switch (this.phase) {
				case 0:
					this.main.state = 2;
					this.state = 0;
					this.rowIndex = 0;
					break;
				case 1:
				case 2:
					this.phase--;
					break;
				default:
					break;
				}
			}
			if (KeyInput.held(32832)) {
				switch (this.phase) {
				case 1:
					if (this.holdTicks < 20) {
						this.holdTicks++;
					}
					if (this.spendablePoints[4] > 0 && this.holdTicks > 10) {
						this.allocations[4][this.rowIndex]++;
						this.spendablePoints[4]--;
					}
					break;
				default:
					break;
				}
			} else if (KeyInput.held(16400)) {
				switch (this.phase) {
				case 1:
					if (this.holdTicks < 20) {
						this.holdTicks++;
					}
					if (this.allocations[4][this.rowIndex] > 0 && this.holdTicks > 10) {
						this.allocations[4][this.rowIndex]--;
						this.spendablePoints[4]++;
					}
					break;
				default:
					break;
				}
			} else {
				this.holdTicks = 0;
			}
			break;

		case 23:
			return;

		// 询问是否开启声音
		case 24:
			// The 65536 mask turns sound on at volume 2 and the 131072 mask turns it off at 0.
			// Either way the animation begins on the next tick.
			if (askSound) {
				if (KeyInput.pressed(65536)) {
					soundOn = true;
					introRunning = true;
					askSound = false;
					this.volumeLevel = 2;
					this.loadProgress = 0;
					return;
				}
				if (KeyInput.pressed(131072)) {
					soundOn = false;
					introRunning = true;
					askSound = false;
					this.volumeLevel = 0;
					this.loadProgress = 0;
					return;
				}
			}
			break;

		// 选择关卡
		case 25:
			if (KeyInput.pressed(4100)) {
				switch (this.phase) {
				case 0:
					// The stage cursor goes no lower than 1 and no higher than both 11 and
					// maxStage. Seven rows are visible, and scrolling keeps the cursor inside
					// them.
					if (this.main.stage > 1) {
						this.main.stage--;
						if (this.main.stage < this.scrollOffset) {
							this.scrollOffset = this.main.stage;
						}
					}
					break;
				default:
					break;
				}
				return;
			}
			if (KeyInput.pressed(8448)) {
				switch (this.phase) {
				case 0:
					if (this.main.stage < 11 && this.main.stage < this.maxStage) {
						this.main.stage++;
						if (this.main.stage > this.scrollOffset + 6) {
							this.scrollOffset = this.main.stage - 6;
							if (this.scrollOffset <= 0) {
								this.scrollOffset = 1;
							}
						}
					}
					break;
				default:
					break;
				}
				return;
			}
			if (KeyInput.pressed(327712)) {
				switch (this.phase) {
				case 0:
					// Choosing a stage returns to main.state 5 and saves progress.
					this.main.state = 5;
					saveProgress();
					this.phase = 0;
					this.main.dirty = false;
					break;
				default:
					break;
				}
				return;
			}
			break;

		case 100:
			if (KeyInput.pressed(327712)) {
				// Restores the screen saved in savedPrevState and savedState, and halts the hero
				// when one exists.
				this.main.state = this.savedPrevState;
				this.state = this.savedState;
				if (this.main.player != null && this.main.player.actors != null && this.main.player.actors[0] != null
						&& this.main.player.actors[0][0] != null) {
					this.main.player.performAction(0, 2);
					return;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Draws the current state. Cases that end in break (9 and 20) fall through to the soft-key
	 * labels at the bottom, while the others return after drawing their own.
	 */
	public final void render(Graphics g) {
		switch (this.state) {
		case -2:
			fillRectangle(0, 0, 240, 320, 16777215);
			return;

		case -1:
			this.drawProgressBar(this.loadProgress);
			drawText("读取：" + this.loadProgress + "%", 120, this.loadingBar[1] - 25, this.palette[3], 17);
			return;

		case 0:
			if (this.main.state == 7) {
				// 新手教学提示
				switch (this.phase) {
				// Tutorial hints. Even rows 0 to 18 show keyHints[rowIndex / 2] in a box, and odd
				// rows show a key badge beside the hero. Several badges appear only while
				// frameCounter is 0.
				case 0:
					switch (this.rowIndex) {
					case 0:
					case 2:
					case 4:
					case 6:
					case 8:
					case 10:
					case 12:
					case 14:
					case 16:
					case 18:
						drawBorderedBox(this.layout.boxD, -80, 2, 7);
						drawTextPage(g, this.keyHints[rowIndex / 2], this.layout.boxD[0] + 4,
								this.layout.boxD[1] - 75, this.layout.boxD[2] - 8, 0, 2, this.palette[5], 20);
						break;
					case 1:
						drawKeyBadge(4, this.main.player.actors[0][0].stats[11] - 20,
								this.main.player.actors[0][0].stats[12] - 20);
						break;
					case 3:
						drawKeyBadge(6, this.main.player.actors[0][0].stats[11] + 60,
								this.main.player.actors[0][0].stats[12] - 20);
						break;
					case 5:
						if (this.frameCounter == 0) {
							drawKeyBadge(1, this.main.player.actors[0][0].stats[11] - 20,
									this.main.player.actors[0][0].stats[12] - 70);
						}
						break;
					case 7:
						if (this.frameCounter == 0) {
							drawKeyBadge(3, this.main.player.actors[0][0].stats[11] + 60,
									this.main.player.actors[0][0].stats[12] - 70);
						}
						break;
					case 9:
					case 21:
					case 23:
						if (this.frameCounter == 0) {
							drawKeyBadge(2, this.main.player.actors[0][0].stats[11] + 20,
									this.main.player.actors[0][0].stats[12] - 70);
						}
						break;
					case 11:
						drawKeyBadge(5, this.main.player.actors[0][0].stats[11] + 20,
								this.main.player.actors[0][0].stats[12] - 70);
						break;
					case 13:
						if (this.frameCounter == 0) {
							drawKeyBadge(7, this.main.player.actors[0][0].stats[11] + 20,
									this.main.player.actors[0][0].stats[12] - 70);
						}
						break;
					case 15:
						if (this.frameCounter == 0) {
							drawKeyBadge(9, this.main.player.actors[0][0].stats[11] + 20,
									this.main.player.actors[0][0].stats[12] - 70);
						}
						break;
					case 17:
						if (this.frameCounter == 0) {
							drawKeyBadge(10, this.main.player.actors[0][0].stats[11] + 20,
									this.main.player.actors[0][0].stats[12] - 70);
						}
						break;
					case 19:
						if (this.frameCounter == 0) {
							drawKeyBadge(11, this.main.player.actors[0][0].stats[11] + 20,
									this.main.player.actors[0][0].stats[12] - 70);
						}
						break;
					case 20:
						drawBorderedBox(this.layout.boxD, -80, 2, 7);
						drawTextPage(g, this.keyHints[4], this.layout.boxD[0] + 4, this.layout.boxD[1] - 75,
								this.layout.boxD[2] - 8, 0, 2, this.palette[5], 20);
						break;
					case 22:
						drawBorderedBox(this.layout.boxD, -80, 2, 7);
						drawTextPage(g, this.keyHints[10], this.layout.boxD[0] + 4, this.layout.boxD[1] - 75,
								this.layout.boxD[2] - 8, 0, 2, this.palette[5], 20);
						break;
					default:
						break;
					}
					break;
				case 1:
					switch (this.rowIndex) {
					case 0:
						// Phase 1, row 0, draws the HUD frame in place for 20 frames, then a copy
						// shifted by (55, 100) with a blinking third bar and icon.
						if (this.frameCounter < 20) {
							this.main.drawImage(this.uiImages[3], 0, 0, 0, 0, 0);
							this.fillRectangle(this.hpBarRect[0] - 1, this.hpBarRect[1] - 1, this.hpBarRect[2] + 2,
									this.hpBarRect[3] + 2, this.barColors[3]);
							this.fillRectangle(this.hpBarRect[0], this.hpBarRect[1], this.hpBarRect[2], this.hpBarRect[3],
									this.barColors[0]);
							this.fillRectangle(this.skillBarRect[0] - 1, this.skillBarRect[1] - 1, this.skillBarRect[2] + 2,
									this.skillBarRect[3] + 2, this.barColors[3]);
							this.fillRectangle(this.skillBarRect[0], this.skillBarRect[1], this.skillBarRect[2], this.skillBarRect[3],
									this.barColors[1]);
							drawBorderedBox(this.layout.boxD, -80, 2, 7);
							drawTextPage(g, this.keyHints[11], this.layout.boxD[0] + 4, this.layout.boxD[1] - 75,
									this.layout.boxD[2] - 8, 0, 2, this.palette[5], 20);
							break;
						}
						this.main.drawImage(this.uiImages[3], 55, 100, 0, 0, 0);
						this.fillRectangle(this.hpBarRect[0] + 54, this.hpBarRect[1] + 99, this.hpBarRect[2] + 2,
								this.hpBarRect[3] + 2, this.barColors[3]);
						this.fillRectangle(this.hpBarRect[0] + 55, this.hpBarRect[1] + 100, this.hpBarRect[2],
								this.hpBarRect[3], this.barColors[0]);
						this.fillRectangle(this.skillBarRect[0] + 54, this.skillBarRect[1] + 99, this.skillBarRect[2] + 2,
								this.skillBarRect[3] + 2, this.barColors[3]);
						this.fillRectangle(this.skillBarRect[0] + 55, this.skillBarRect[1] + 100, this.skillBarRect[2], this.skillBarRect[3],
								this.barColors[1]);
						this.fillRectangle(this.rageBarRect[0] + 54, this.rageBarRect[1] + 99, this.rageBarRect[2] + 2,
								this.rageBarRect[3] + 2, this.barColors[3]);
						if (this.blinkPhase > 3) {
							this.fillRectangle(this.rageBarRect[0] + 55, this.rageBarRect[1] + 100, this.rageBarRect[2],
									this.rageBarRect[3], this.barColors[2]);
						} else {
							this.fillRectangle(this.rageBarRect[0] + 55, this.rageBarRect[1] + 100, this.rageBarRect[2],
									this.rageBarRect[3], 16777215);
						}
						if (this.blinkPhase < 3) {
							this.main.drawImage(this.pictureIcons[1], 165, 119, 0, 0, 0);
							break;
						}
						this.main.drawImage(this.pictureIcons[1], 166, 120, 0, 0, 0);
						break;
					case 1:
						if (this.frameCounter == 0) {
							drawKeyBadge(8, this.main.player.actors[0][0].stats[11] + 20,
									this.main.player.actors[0][0].stats[12] - 70);
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			} else {
				// 战斗界面：血条、技力条、怒气条与技能栏
				this.main.drawImage(this.uiImages[3], 0, 0, 0, 0, 0);
				this.fillRectangle(this.hpBarRect[0] - 1, this.hpBarRect[1] - 1, this.hpBarRect[2] + 2,
						this.hpBarRect[3] + 2, this.barColors[3]);
				if (this.main.player.actors[0][0].stats[5] > 0) {
					// Bar length is value * width / max. For example, 75 of 150 fills 29 of 58
					// pixels, and nothing is filled at 0.
					this.fillRectangle(this.hpBarRect[0], this.hpBarRect[1],
							this.main.player.actors[0][0].stats[5] * this.hpBarRect[2]
									/ this.main.player.actors[0][0].stats[6],
							this.hpBarRect[3], this.barColors[0]);
				}
				this.fillRectangle(this.skillBarRect[0] - 1, this.skillBarRect[1] - 1, this.skillBarRect[2] + 2, this.skillBarRect[3] + 2,
						this.barColors[3]);
				if (this.main.player.actors[0][0].stats[7] > 0) {
					this.fillRectangle(this.skillBarRect[0], this.skillBarRect[1],
							this.main.player.actors[0][0].stats[7] * this.skillBarRect[2]
									/ this.main.player.actors[0][0].stats[8],
							this.skillBarRect[3], this.barColors[1]);
				}
				this.fillRectangle(this.rageBarRect[0] - 1, this.rageBarRect[1] - 1, this.rageBarRect[2] + 2,
						this.rageBarRect[3] + 2, this.barColors[3]);
				if (this.main.player.shotTimer > 0) {
					// A full shot gauge flashes white while blinkPhase is above 3. Otherwise it is
					// filled in proportion to shotTimer / shotInterval.
					if (this.main.player.shotTimer >= this.main.player.shotInterval && this.blinkPhase > 3) {
						this.fillRectangle(this.rageBarRect[0], this.rageBarRect[1], this.rageBarRect[2], this.rageBarRect[3],
								16777215);
					} else {
						this.fillRectangle(this.rageBarRect[0], this.rageBarRect[1],
								this.main.player.shotTimer * this.rageBarRect[2] / this.main.player.shotInterval,
								this.rageBarRect[3], this.barColors[2]);
					}
				}
				// Slots 0 to 3 show a cooldown overlay, and slot 4 shows the shot gauge. Each
				// draws its number from the first digit strip.
				for (int i = 0; i < 5; i++) {
					this.main.drawImage(this.uiImages[4], this.slotX[i], 320, 36, 0, 0);
					if (i == 4) {
						this.main.drawImage(this.skillImages[4], this.slotX[i], 320, 36, 2, -2);
						if (this.main.player.shotTimer < this.main.player.shotInterval) {
							// The clip top moves with progress, so less of the overlay image shows
							// as the gauge fills.
							g.setClip(this.slotX[i] + 2, 318 - 20 * this.main.player.shotTimer / this.main.player.shotInterval,
									20, 20);
							this.main.drawImage(this.skillImages[5], this.slotX[i], 320, 36, 2, -2);
							g.setClip(0, 0, 240, 320);
						}
						this.drawNumber(g, i, this.slotX[i] + 6, 291, this.iconSizes[0][0], this.iconSizes[0][1],
								this.menuNumImages[0]);
					} else {
						this.main.drawImage(this.skillImages[i], this.slotX[i], 320, 36, 2, -2);
						if (this.main.player.attackCds[i] > 0) {
							g.setClip(this.slotX[i] + 2,
									318 - 20 * this.main.player.attackCds[i] / this.main.player.attackCdTimes[i], 20, 20);
							this.main.drawImage(this.skillImages[5], this.slotX[i], 320, 36, 2, -2);
							g.setClip(0, 0, 240, 320);
						}
						if (i < 2) {
							this.drawNumber(g, i, this.slotX[i] + 2, 291, this.iconSizes[0][0], this.iconSizes[0][1],
									this.menuNumImages[0]);
						} else {
							this.drawNumber(g, i, this.slotX[i] + 13, 291, this.iconSizes[0][0], this.iconSizes[0][1],
									this.menuNumImages[0]);
						}
					}
				}
				this.drawOutlinedText("暂停", 2, 318, 36);
				this.drawOutlinedText("背包", 238, 318, 40);
			}

			// 第11张地图的首领血条
			if (this.main.mapId == 11 && (this.main.player.actors[4][0].stats[1] != 6
					|| this.main.player.actors[4][0].stats[19] < 20 && this.main.player.actors[4][0].stats[19] % 3 != 2)) {
				// On map 11, actor 4's bar is drawn 180 pixels wide at full health. When its
				// stats[1] is 6, the bar shows only while stats[19] is below 20 and stats[19] % 3
				// is not 2.
				this.fillRectangle(29, 284, 182, 10, 15704742);
				this.fillRectangle(30, 285,
						this.main.player.actors[4][0].stats[5] * 180 / this.main.player.actors[4][0].stats[6], 8,
						12189708);
			}

			// The status message blinks for as long as messageTimer runs.
			if (this.messageTimer > 0 && this.blinkPhase < 3) {
				this.drawOutlinedText(this.statusText, 120, 160, 33);
				return;
			}
			return;

		case 1:
			if (this.phase == 0) {
				// The tab blinks only while focus is on the tab bar (phase 0).
				this.drawTabs(1, this.blinkPhase);
			} else {
				this.drawTabs(1, 0);
			}
			this.drawWeaponName();
			this.drawText("等级: " + this.main.player.actors[41][0].stats[9], this.textX[0], this.rowLayout[3] + 22,
					this.palette[2], 0);
			if (this.phase == 2) {
				// Highlights stat row subIndex at y = 90 + subIndex * 30.
				this.fillRectangle(7, this.textX[1] + (this.subIndex - 1) * this.rowLayout[1] - 3, 210, 28,
						this.highlightColors[0]);
				this.fillRectangle(8, this.textX[1] + (this.subIndex - 1) * this.rowLayout[1] - 2, 208, 26,
						this.highlightColors[1]);
			}
			for (int i = 0; i < 4; i++) {
				if (i == 0) {
					this.drawText(this.statNames[i] + this.main.player.actors[41][0].bonusStats[0], this.textX[0],
							this.textX[1] + (i - 1) * this.rowLayout[1], this.palette[2], 0);
				} else {
					this.drawText(
							this.statNames[i] + this.main.player.actors[41][0].bonusStats[i + 2] + this.statNames[4],
							this.textX[0], this.textX[1] + (i - 1) * this.rowLayout[1], this.palette[2], 0);
				}
				// Previews the bonus a column will give once it reaches its cost, as allocation /
				// cost.
				if (this.allocations[1][i] >= this.pointCosts[i]) {
					this.drawText("+ " + this.allocations[1][i] / this.pointCosts[i], 103,
							this.textX[1] + (i - 1) * this.rowLayout[1], 14291974, 0);
				}
				this.drawText("" + this.allocations[1][i], 177, this.textX[1] + (i - 1) * this.rowLayout[1],
						this.palette[5], 17);
				this.main.drawImage(this.pictureIcons[2], 144, this.textX[1] + (i - 1) * this.rowLayout[1], 0, 0, 3);
				this.main.drawImage(this.pictureIcons[3], 188, this.textX[1] + (i - 1) * this.rowLayout[1], 0, 0, 3);
			}
			this.drawText("经验： " + this.main.player.bonusCounts[1] + "/" + this.main.player.bonusValues[1],
					this.textX[0], this.textX[1] + this.rowLayout[1] * 3, this.palette[2], 0);
			this.drawText("剩余点数： " + this.spendablePoints[1], this.textX[0],
					this.textX[1] + (this.rowLayout[1] << 2), this.palette[0], 0);
			this.drawText(this.levelHints[1][this.subIndex], 120, this.textX[1] + this.rowLayout[1] * 5,
					this.palette[5], 17);
			if (this.phase == 3) {
				this.drawBorderedBox(this.layout.boxD, -80, 2, 7);
				this.drawText("点加到武器属性中", 120, this.layout.boxD[1] - 60, this.palette[5], 17);
			}
			this.drawButtons(2);
			return;

		// 物品
		case 2:
			if (this.phase == 0) {
				this.drawTabs(3, this.blinkPhase);
			} else {
				this.drawTabs(3, 0);
			}
			// Draws the first two bag slots with icon, name and count.
			for (int i = 0; i < 2; i++) {
				if (this.equipSlots[i] >= 0) {
					this.main.drawImage(this.uiImages[2], this.layout.boxG[4], this.layout.boxG[5], 0, 0,
							this.layout.boxG[3] * i);
					this.main.drawImage(this.main.effects.iconTable[this.equipSlots[i]], this.layout.boxG[4],
							this.layout.boxG[5], 0, 1, this.layout.boxG[3] * i + 1);
					this.drawText(this.propNames[this.equipSlots[i]], this.layout.boxG[4] + 28,
							this.layout.boxG[5] + this.layout.boxG[3] * i + 2, this.palette[1], 20);
					this.drawText("" + this.main.player.scoreBuffer[this.equipSlots[i]], this.layout.boxG[4] + 140,
							this.layout.boxG[5] + this.layout.boxG[3] * i + 2, this.palette[1], 20);
				}
			}
			drawFrame(this.layout.boxD, 0, 0);
			// Describes the item under the cursor, if any.
			if (this.selection < this.equipSlots.length && this.equipSlots[this.selection] != -1) {
				this.drawTextPage(g, this.propDescriptions[this.equipSlots[this.selection]], this.layout.boxD[0] + 5,
						this.layout.boxD[1] + 4, this.layout.boxD[2] - 10, 0, 2, this.palette[5], 20);
			}
			switch (this.phase) {
			case 1:
				if (this.blinkPhase < 2 && this.equipSlots[this.selection] >= 0) {
					this.drawRectangle(this.layout.boxG[4] - 10,
							this.layout.boxG[5] + this.layout.boxG[3] * this.selection - 3, 190, 26,
							this.highlightColors[0]);
					this.drawRectangle(this.layout.boxG[4] - 9,
							this.layout.boxG[5] + this.layout.boxG[3] * this.selection - 2, 188, 24,
							this.highlightColors[1]);
				}
				break;
			case 2:
				this.fillRectangle(this.layout.boxG[4] + 22, this.layout.boxG[5] + this.layout.boxG[3] * this.selection,
						this.layout.boxH[0], this.layout.boxH[1] << 1, this.layout.boxH[2]);
				this.fillRectangle(this.layout.boxG[4] + 23,
						this.layout.boxG[5] + this.layout.boxG[3] * this.selection + 1, this.layout.boxH[0] - 2,
						(this.layout.boxH[1] << 1) - 2, this.layout.boxH[3]);
				this.fillRectangle(this.layout.boxG[4] + 24,
						this.layout.boxG[5] + this.layout.boxG[3] * this.selection + 2
								+ this.rowIndex * this.layout.boxH[1],
						this.layout.boxH[0] - 4, this.layout.boxH[1] - 4, this.layout.boxH[2]);
				this.drawText(this.itemActions[0], this.layout.boxG[4] + 47,
						this.layout.boxG[5] + this.layout.boxG[3] * this.selection + 3, this.palette[6], 17);
				this.drawText(this.itemActions[1], this.layout.boxG[4] + 47,
						this.layout.boxG[5] + this.layout.boxG[3] * this.selection + 3 + this.layout.boxH[1],
						this.palette[6], 17);
				break;
			case 3:
				this.drawBorderedBox(this.layout.boxD, -80, 2, 7);
				switch (this.usedItemId) {
				case 0:
					this.drawTextPage(g, this.statusLabels[this.usedItemId] + this.main.player.actors[0][0].stats[5]
							+ "/" + this.main.player.actors[0][0].stats[6], this.layout.boxD[0] + 5,
							this.layout.boxD[1] - 75, this.layout.boxD[2] - 10, 0, 2, this.palette[5], 20);
					break;
				case 1:
					this.drawTextPage(g, this.statusLabels[this.usedItemId] + this.main.player.actors[0][0].stats[7]
							+ "/" + this.main.player.actors[0][0].stats[8], this.layout.boxD[0] + 5,
							this.layout.boxD[1] - 75, this.layout.boxD[2] - 10, 0, 2, this.palette[5], 20);
					break;
				default:
					break;
				}
				break;
			case 4:
				drawBorderedBox(this.layout.boxE, 0, 2, 7);
				this.drawText(this.statusLabels[7] + this.goldTotal, 120, this.layout.boxE[1] + 5, this.palette[5],
						17);
				this.drawText(this.statusLabels[8], this.layout.boxE[0] + 20, this.layout.boxE[1] + 35,
						this.palette[5], 20);
				this.drawText("" + this.quantity, 142, this.layout.boxE[1] + 35, this.palette[5], 17);
				this.main.drawImage(this.pictureIcons[2], 110, this.layout.boxE[1] + 35, 0, 0, 3);
				this.main.drawImage(this.pictureIcons[3], 160, this.layout.boxE[1] + 35, 0, 0, 3);
				break;
			case 5:
				drawBorderedBox(this.layout.boxD, -80, 2, 7);
				this.drawTextPage(g, this.statusLabels[13] + this.goldTotal, this.layout.boxD[0] + 5,
						this.layout.boxD[1] - 75, this.layout.boxD[2] - 10, 0, 2, this.palette[5], 20);
				break;
			case 6:
				drawBorderedBox(this.layout.boxD, -80, 2, 7);
				this.drawTextPage(g, this.statusLabels[12], this.layout.boxD[0] + 5, this.layout.boxD[1] - 75,
						this.layout.boxD[2] - 10, 0, 2, this.palette[5], 20);
				break;
			case 7:
				drawBorderedBox(this.layout.boxD, -80, 2, 7);
				switch (this.usedItemId) {
				case 0:
					this.drawTextPage(g,
							this.statusLabels[this.usedItemId + 4] + this.main.player.actors[0][0].stats[5] + "/"
									+ this.main.player.actors[0][0].stats[6],
							this.layout.boxD[0] + 5, this.layout.boxD[1] - 75, this.layout.boxD[2] - 10, 0, 2,
							this.palette[5], 20);
					break;
				case 1:
					this.drawTextPage(g,
							this.statusLabels[this.usedItemId + 4] + this.main.player.actors[0][0].stats[7] + "/"
									+ this.main.player.actors[0][0].stats[8],
							this.layout.boxD[0] + 5, this.layout.boxD[1] - 75, this.layout.boxD[2] - 10, 0, 2,
							this.palette[5], 20);
					break;
				default:
					this.drawTextPage(g, this.statusLabels[6], this.layout.boxD[0] + 5, this.layout.boxD[1] - 75,
							this.layout.boxD[2] - 10, 0, 2, this.palette[5], 20);
					break;
				}
				break;
			case 9:
				this.drawBorderedBox(this.layout.boxD, -80, 2, 7);
				this.drawTextPage(g, this.statusLabels[6], this.layout.boxD[0] + 5, this.layout.boxD[1] - 75,
						this.layout.boxD[2] - 10, 0, 2, this.palette[5], 20);
				break;
			case 13:
				this.drawBorderedBox(this.layout.boxD, -80, 2, 7);
				// Phase 13 shows resultMessages[4], the cannot-sell text.
				this.drawTextPage(g, this.resultMessages[this.phase - 9], this.layout.boxD[0] + 5,
						this.layout.boxD[1] - 75, this.layout.boxD[2] - 10, 0, 2, this.palette[5], 20);
				break;
			default:
				break;
			}
			this.drawButtons(2);
			return;

		case 3:
			if (!this.atEnd) {
				// The box is drawn only until the last page is dismissed, and the text shows three
				// lines from lineScroll.
				this.drawRectangle(this.dialogRect[0], this.dialogRect[1], this.dialogRect[2], this.dialogRect[3],
						this.dialogRect[4]);
				this.fillRectangle(this.dialogRect[0] + 1, this.dialogRect[1] + 1, this.dialogRect[2] - 2,
						this.dialogRect[3] - 2, this.dialogRect[5]);
				if (this.chapterIndex < this.storyPages.length
						&& this.pageIndex < this.storyPages[this.chapterIndex].length) {
					this.drawTextPage(g, this.storyPages[this.chapterIndex][this.pageIndex], this.dialogRect[0] + 4,
							this.dialogRect[1] + 4, this.dialogRect[2] - 8, this.lineScroll, 3, this.palette[4], 0);
				}
				this.drawKeyBadge(5, 120, this.dialogRect[1] - 10);
				return;
			}
			return;

		case 4:
			return;

		case 5:
			// The exit page uses the background kept by loadLoadingImages.
			if (this.phase >= 4) {
				this.fillRectangle(0, 0, 240, 320, 0);
				this.main.drawImage(this.loadingBackground, 0, 0, 0, 0, 0);
				this.drawText("更多精彩游戏", 120, 125, 16746530, 17);
				this.drawText("尽在游戏频道", 120, 150, 16746530, 17);
				this.drawText("wap.games.example", 120, 175, 16746530, 17);
				this.drawText(this.dialogTexts[1], 5, 316, 16774874, 36);
				this.drawText(this.dialogTexts[2], 235, 316, 16774874, 40);
				return;
			}
			this.drawLoadingBackground();
			// The two arrow images shift 2 pixels in step with blinkPhase.
			if (this.blinkPhase < 3) {
				this.main.drawImage(this.textImages[4], 176, 154, 17, 0, 0);
				this.main.drawRegion(this.textImages[4], 0, 0, 15, 16, 49, 154, 0, 2, 0, 0);
			} else {
				this.main.drawImage(this.textImages[4], 178, 154, 17, 0, 0);
				this.main.drawRegion(this.textImages[4], 0, 0, 15, 16, 47, 154, 0, 2, 0, 0);
			}
			if (this.menuIndex == 2) {
				this.drawText(this.menuItems[this.menuIndex], 120, 150, 16711680, 17);
			} else {
				this.drawText(this.menuItems[this.menuIndex], 120, 150, 15490911, 17);
			}
			if (this.phase == 2) {
				this.drawBorderedBox(this.layout.boxD, -80, 2, 7);
				this.drawText(this.dialogTexts[0], 120, this.layout.boxD[1] - 75, this.palette[5], 17);
				this.drawText(this.dialogTexts[1], this.layout.boxD[0] + 5, this.layout.boxD[1] - 24, this.palette[5],
						36);
				this.drawText(this.dialogTexts[2], this.layout.boxD[0] + this.layout.boxD[2] - 5,
						this.layout.boxD[1] - 24, this.palette[5], 40);
				return;
			}
			if (this.phase == 3) {
				this.drawBorderedBox(this.layout.boxD, -80, 2, 7);
				this.drawText(exitPrompt, 120, this.layout.boxD[1] - 75, this.palette[5], 17);
				this.drawText(this.dialogTexts[1], this.layout.boxD[0] + 5, this.layout.boxD[1] - 24, this.palette[5],
						36);
				this.drawText(this.dialogTexts[2], this.layout.boxD[0] + this.layout.boxD[2] - 5,
						this.layout.boxD[1] - 24, this.palette[5], 40);
				return;
			}
			return;

		// 商店
		case 7:
			this.drawHeader(0);
			this.main.drawImage(this.pictureIcons[6], 182, 21, 0, 0, 0);
			// Gold is shown minus the basket cost, so it reads what would remain after buying.
			this.drawNumber(g, this.main.player.scoreBuffer[2] - this.goldTotal, 192, 20, this.iconSizes[1][0],
					this.iconSizes[1][1], this.menuNumImages[1]);
			this.main.drawImage(this.textImages[0], this.layout.boxA[0], this.layout.boxA[1], 0, 0, 0);
			this.main.drawImage(this.textImages[1], this.layout.boxA[2], this.layout.boxA[3], 0, 0, 0);
			// Rows are read at i + scrollOffset.
			for (int i = 0; i < this.layout.boxB[0] && i < this.shopItems.length; i++) {
				this.main.drawImage(this.uiImages[2], this.layout.boxB[2], this.layout.boxB[3], 0, 0,
						this.layout.boxB[1] * i);
				this.main.drawImage(this.main.effects.iconTable[this.shopItems[i + this.scrollOffset]],
						this.layout.boxB[2], this.layout.boxB[3], 0, 1, this.layout.boxB[1] * i + 1);
				this.drawText(this.propNames[this.shopItems[i + this.scrollOffset]], this.layout.boxB[4],
						this.layout.boxB[3] + this.layout.boxB[1] * i + 20, this.palette[2], 36);
				this.drawNumber(g, this.shopPrices[i + this.scrollOffset], this.layout.boxB[5],
						this.layout.boxB[3] + this.layout.boxB[1] * i + 6, this.iconSizes[3][0], this.iconSizes[3][1],
						this.menuNumImages[3]);
				this.main.drawImage(this.pictureIcons[2], this.layout.boxB[6],
						this.layout.boxB[3] + this.layout.boxB[1] * i + 3, 0, 0, 0);
				this.main.drawImage(this.pictureIcons[3], this.layout.boxB[7],
						this.layout.boxB[3] + this.layout.boxB[1] * i + 3, 0, 0, 0);
				this.drawNumber(g, this.buyCounts[i + this.scrollOffset], this.layout.boxB[8],
						this.layout.boxB[3] + this.layout.boxB[1] * i + 6, this.iconSizes[1][0], this.iconSizes[1][1],
						this.menuNumImages[1]);
			}
			if (this.blinkPhase < 3) {
				// The cursor box sits at the cursor's offset inside the visible window.
				this.drawRectangle(7, this.layout.boxC[1] + (this.selection - this.scrollOffset) * this.layout.boxB[1],
						228, this.layout.boxC[3], this.layout.boxC[4]);
				this.drawRectangle(8,
						this.layout.boxC[1] + 1 + (this.selection - this.scrollOffset) * this.layout.boxB[1], 226,
						this.layout.boxC[3] - 2, this.layout.boxC[5]);
			}
			this.drawBorderedBox(this.layout.boxD, 0, 2, 7);
			this.drawTextPage(g, this.propDescriptions[this.shopItems[this.selection]], this.layout.boxD[0] + 5,
					this.layout.boxD[1] + 5, this.layout.boxD[2] - 10, 0, 2, this.palette[5], 20);
			switch (this.phase) {
			case 1:
			case 2:
				this.drawBorderedBox(this.layout.boxD, -80, 2, 7);
				this.drawText(this.resultMessages[this.phase - 1], 120, this.layout.boxD[1] - 60, this.palette[5], 17);
				break;
			case 3:
				this.drawBorderedBox(this.layout.boxD, -80, 2, 7);
				this.drawTextPage(g, this.noGoldHints[0], this.layout.boxD[0] + 5, this.layout.boxD[1] - 75,
						this.layout.boxD[2] - 10, 0, 3, this.palette[5], 20);
				break;
			default:
				break;
			}
			this.drawButtons(2);
			return;

		// 升级提示
		case 8:
			this.drawBorderedBox(this.menuBoxLayout, 0, 5, 7);
			this.main.drawImage(this.pictureIcons[5], 127, 147, 0, 0, 0);
			switch (this.phase) {
			case 4:
				this.drawText("主角等级升级", 120, 110, 16643472, 17);
				// The old level is shown as the current level minus 1.
				this.drawText("等级: " + (this.main.player.actors[0][0].stats[9] - 1), 66, 140, 16643472, 0);
				this.drawText(" " + this.main.player.actors[0][0].stats[9], 142, 140, 16643472, 0);
				this.drawText("得到10点属性点", 120, 170, 16643472, 17);
				return;
			default:
				this.drawText("武器等级升级", 120, 110, 16643472, 17);
				this.drawText("等级: " + (this.main.player.actors[40 + this.phase][0].stats[9] - 1), 66, 140, 16643472,
						0);
				this.drawText(" " + this.main.player.actors[40 + this.phase][0].stats[9], 142, 140, 16643472, 0);
				this.drawText("得到20点属性点", 120, 170, 16643472, 17);
				return;
			}

		// 技能
		case 9:
			if (this.phase == 0) {
				this.drawTabs(2, this.blinkPhase);
			} else {
				this.drawTabs(2, 0);
			}
			if (this.phase > 0 && this.blinkPhase < 3) {
				this.drawRectangle(this.layout.boxC[0], 41 + this.selection * 28, this.layout.boxC[2],
						this.layout.boxC[3], this.layout.boxF[4]);
				this.fillRectangle(this.layout.boxC[0] + 1, 42 + this.selection * 28, this.layout.boxC[2] - 2,
						this.layout.boxC[3] - 2, this.layout.boxF[5]);
			}
			// Four skill rows show their cost text, and the box below shows the description of the
			// row under the cursor.
			for (int i = 0; i < 4; i++) {
				this.main.drawImage(this.uiImages[2], 23, 43, 0, 0, i * 28);
				this.main.drawImage(this.skillImages[i], 23, 43 + i * 28, 0, 1, 1);
				this.drawText(this.skillDescriptions[i + 4], 50, 43 + i * 28 + 1, this.palette[5], 20);
			}
			this.drawFrame(this.layout.boxD, 0, 0);
			this.drawTextPage(g, this.skillDescriptions[this.selection], this.layout.boxD[0] + 5,
					this.layout.boxD[1] + 5, this.layout.boxD[2] - 10, 0, 2, this.palette[5], 20);
			break;

		// 游戏内暂停菜单
		case 11:
			for (int i = 0; i < 2; i++) {
				fillRectangle(this.panelBounds[0] + i, this.panelBounds[1] + i, this.panelBounds[2] - (i << 1),
						this.panelBounds[3] - (i << 1), this.bgColors[i]);
			}
			// The row under the cursor lights up while blinkPhase is below 3.
			for (int i = 0; i < this.menuLayout[0]; i++) {
				if (this.menuRow == i && this.blinkPhase < 3) {
					this.fillRectangle(this.menuLayout[2], this.menuLayout[3] + i * this.menuLayout[1],
							this.menuLayout[4], this.menuLayout[5], this.menuLayout[7]);
				} else {
					this.fillRectangle(this.menuLayout[2], this.menuLayout[3] + i * this.menuLayout[1],
							this.menuLayout[4], this.menuLayout[5], this.menuLayout[6]);
				}
				this.main.drawImage(this.textImages[i + 5], 120, this.menuLayout[3] + 4, 17, 0,
						i * this.menuLayout[1]);
			}
			if (this.phase == 1) {
				this.drawBorderedBox(this.layout.boxD, -80, 2, 7);
				this.drawText("返回主菜单", 120, this.layout.boxD[1] - 75, this.palette[5], 17);
				this.drawText(this.dialogTexts[1], this.layout.boxD[0] + 5, this.layout.boxD[1] - 24, this.palette[5],
						36);
				this.drawText(this.dialogTexts[2], this.layout.boxD[0] + this.layout.boxD[2] - 5,
						this.layout.boxD[1] - 24, this.palette[5], 40);
			}
			this.drawButtons(2);
			return;

		case 12:
			this.drawLoadingBackground();
			if (this.promptState == 1 && this.blinkPhase < 3) {
				this.drawText("按5键继续", 120, 150, this.palette[5], 17);
				return;
			}
			return;

		// 读取与序章
		case 13:
			if (this.stateTimer >= this.stateTimerMax) {
				// Loading shows loadPhase * 4 percent, for example 48% at phase 12, reaching 96%
				// at the last phase.
				this.drawProgressBar(this.main.loadPhase << 2);
				drawText("读取：" + (this.main.loadPhase << 2) + "%", 120, this.loadingBar[1] - 25, this.palette[3], 17);
				if (this.main.loadPhase > 1 && this.loadTips != null && this.tipIndex < this.loadTips.length) {
					this.drawTextPage(g, this.loadTips[this.tipIndex], 15, 30, 210, 0, 8, this.palette[3], 0);
					return;
				}
				return;
			}
			this.fillRectangle(0, 0, 240, 320, 0);
			switch (this.phase) {
			case 0:
			case 2:
				// Typewriter prologue: stateTimer / 2 - 1 characters are visible, and the text
				// rises from y 295 - stateTimer until tick 250, then rests at y 45. At tick 100,
				// 49 characters show at y 195.
				if (this.prologueLines != null && this.stateTimer > 2) {
					if (this.stateTimer < 250) {
						this.drawWrappedText(g, this.prologueLines[this.phase / 2], 10,
								295 - this.stateTimer, 220, 0, 25, 16777215, 0, this.stateTimer / 2 - 1);
					} else {
						this.drawWrappedText(g, this.prologueLines[this.phase / 2], 10, 45, 220,
								0, 25, 16777215, 0, this.stateTimer / 2 - 1);
					}
					// The black band hides text that has not risen above y 295 yet.
					this.fillRectangle(0, 295, 240, 30, 0);
					if (this.stateTimer < 290) {
						this.drawText("按5键跳过", 120, 315, this.palette[3], 33);
						return;
					}
				}
				break;
			case 1:
				if (this.prologueLines != null) {
					this.drawTextPage(g, this.prologueLines[0], 10, 45, 220, 0, 20, 16777215, 0);
				}
				this.fillRectangle(0, 295, 240, 30, 0);
				this.drawText("按5键继续", 120, 315, this.palette[3], 33);
				return;
			case 3:
				if (this.prologueLines != null) {
					this.drawTextPage(g, this.prologueLines[1], 10, 45, 220, 0, 20, 16777215, 0);
				}
				this.fillRectangle(0, 295, 240, 30, 0);
				this.drawText("按5键继续", 120, 315, this.palette[3], 33);
				break;
			default:
				break;
			}
			return;

		case 14:
			switch (this.stepCode) {
			case 7:
				this.drawBorderedBox(this.layout.boxD, -80, 2, 7);
				this.drawTextPage(g, this.hintTexts[0], this.layout.boxD[0] + 5, this.layout.boxD[1] - 75,
						this.layout.boxD[2] - 10, 0, 2, this.palette[5], 20);
				break;
			default:
				break;
			}
			return;

		// 关于
		case 15:
			this.drawHeader(3);
			for (int i = 0; i < this.aboutLines.length; i++) {
				this.drawText(this.aboutLines[i], 15, 30 + i * (this.lineHeight + 1), 16777215, 0);
			}
			this.drawButtons(1);
			return;

		// 帮助
		case 16:
			this.drawHeader(2);
			this.drawTextPage(g, this.helpPages[this.helpIndex][0], 5, 30, 230, 0, 30, 16777215, 0);
			this.drawButtons(1);
			return;

		// 音乐设置
		case 17:
			this.drawHeader(1);
			this.drawText("音量设置", 120, 70, 16777215, 33);
			// Three bars grow by 10 pixels each, and the first volumeLevel of them are lit.
			for (int i = 0; i < 3; i++) {
				if (this.volumeLevel > i) {
					fillRectangle(94 + i * 22, 123 - i * 10, 8, 11 + i * 10, 13072699);
				} else {
					fillRectangle(94 + i * 22, 123 - i * 10, 8, 11 + i * 10, 16643662);
				}
			}
			this.drawButtons(1);
			return;

		// 主角属性点分配
		case 20:
			if (this.phase == 0) {
				this.drawTabs(0, this.blinkPhase);
			} else {
				this.drawTabs(0, 0);
			}
			if (this.phase == 1) {
				this.fillRectangle(7, this.rowLayout[3] + this.rowLayout[1] * this.rowIndex - 1, 125, 22,
						this.highlightColors[0]);
				this.fillRectangle(8, this.rowLayout[3] + this.rowLayout[1] * this.rowIndex, 123, 20,
						this.highlightColors[1]);
			}
			for (int i = 0; i < 4; i++) {
				// Preview: columns 0 and 1 add 3 per point and columns 2 and 3 add allocation / 2.
				if (this.allocations[4][i] >= this.pointRatios[i]) {
					if (i > 1) {
						this.drawText(this.statLabels[i]
								+ (this.baseStats[i] + this.allocations[4][i] / this.pointRatios[i]),
								this.rowLayout[2], this.rowLayout[3] + this.rowLayout[1] * i, this.palette[2], 0);
					} else {
						this.drawText(this.statLabels[i] + (this.baseStats[i] + this.allocations[4][i] * 3),
								this.rowLayout[2], this.rowLayout[3] + this.rowLayout[1] * i, this.palette[2], 0);
					}
				} else {
					this.drawText(this.statLabels[i] + this.baseStats[i], this.rowLayout[2],
							this.rowLayout[3] + this.rowLayout[1] * i, this.palette[2], 0);
				}
				this.drawText("" + this.allocations[4][i], 172, this.rowLayout[3] + this.rowLayout[1] * i,
						this.palette[5], 17);
				this.main.drawImage(this.pictureIcons[2], 140, this.rowLayout[3] + this.rowLayout[1] * i, 0, 0, 3);
				this.main.drawImage(this.pictureIcons[3], 190, this.rowLayout[3] + this.rowLayout[1] * i, 0, 0, 3);
			}
			this.drawText("等级: " + this.main.player.actors[0][0].stats[9], 10, 160, this.palette[2], 0);
			this.drawText("金币: " + this.main.player.scoreBuffer[2], this.textX[0] + 110, 160, this.palette[2], 0);
			this.drawText("血量： " + this.main.player.actors[0][0].stats[5], this.textX[0], 185, this.palette[2], 0);
			this.drawText("技力： " + this.main.player.actors[0][0].stats[7], this.textX[0] + 110, 185, this.palette[2],
					0);
			this.drawText("经验： " + this.main.player.bonusCounts[4] + "/" + this.main.player.bonusValues[4],
					this.textX[0], 210, this.palette[2], 0);
			this.drawText("剩余点数： " + this.spendablePoints[4], this.textX[0], 235, this.palette[0], 0);
			this.drawText(this.levelHints[0][this.rowIndex], 120, 291, this.palette[2], 33);
			if (this.phase == 2) {
				this.drawBorderedBox(this.layout.boxD, -80, 2, 7);
				this.drawText("点加到主角属性中", 120, this.layout.boxD[1] - 60, this.palette[5], 17);
			}
			break;

		case 22:
			this.drawBorderedBox(this.layout.boxD, -80, 2, 7);
			this.drawText(this.dialogTexts[3], 120, this.layout.boxD[1] - 60, this.palette[5], 17);
			return;

		// 开场画面
		case 24:
			g.setColor(16777215);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			if (showLogo) {
				g.setColor(0);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
				if (this.logoImage != null) {
					g.drawImage(this.logoImage, this.screenWidth - this.logoImage.getWidth() >> 1, 20, 0);
					return;
				}
				return;
			}
			if (askSound) {
				g.setColor(0);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
				g.drawImage(this.logoImage, this.screenWidth - this.logoImage.getWidth() >> 1, 20, 0);
				g.drawImage(this.soundAskImage, 0, this.screenHeight, 36);
				return;
			}
			if (introRunning) {
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.setColor(16777215);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
				// Centres the intro area, shifting it down (320 - 208) / 2 = 56 pixels.
				g.translate((this.screenWidth - this.clipWidth) / 2, (this.screenHeight - this.clipHeight) / 2);
				g.setClip(0, 0, this.clipWidth, this.clipHeight);
				drawIntro(g);
				return;
			}
			g.setColor(16777215);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			return;

		// 选择关卡
		case 25:
			for (int i = 0; i < this.bgColors.length; i++) {
				this.fillRectangle(i, i, 240 - (i << 1), 320 - (i << 1), this.bgColors[i]);
			}
			this.drawText(this.stageTexts[0], 120, 6, this.palette[1], 17);
			// Lists up to seven stages from scrollOffset, stopping at maxStage.
			for (int i = 0; i < 7 && i + this.scrollOffset <= this.maxStage; i++) {
				this.drawText(this.stageTexts[1] + (i + this.scrollOffset) + this.stageTexts[2], 120, 30 + i * 26,
						this.palette[1], 17);
			}
			this.main.drawImage(this.pictureIcons[4], 80, 30 + (this.main.stage - this.scrollOffset) * 26, 24, 0, 4);
			switch (this.phase) {
			case 2:
				this.drawBorderedBox(this.layout.boxD, -80, 2, 7);
				this.drawText("需要开启上一关卡", 120, this.layout.boxD[1] - 60, this.palette[5], 17);
				break;
			case 3:
			case 4:
				this.drawBorderedBox(this.layout.boxD, -80, 2, 7);
				this.drawText("还有事情没有做完", 120, this.layout.boxD[1] - 60, this.palette[5], 17);
				break;
			default:
				break;
			}
			if (this.phase == 0) {
				this.drawButtons(0);
				return;
			}
			this.drawButtons(2);
			return;

		case 100:
			this.fillRectangle(0, 0, 240, 320, 0);
			this.drawText("继续游戏", 120, 160, 16777215, 33);
			this.drawText("确定", 4, 316, 16777215, 36);
			return;

		default:
			return;
		}
		// Reached only by the states whose case ends in break.
		this.drawButtons(2);
	}

	/**
	 * Sets slots with ids below 3 to -1 once their count is 0 or less, and compacts the gaps,
	 * keeping the valid ids packed at the front.
	 */
	public final void refreshEquipSlots() {
		for (int i = 0; i < this.equipSlots.length; i++) {
			if (this.equipSlots[i] == -1) {
				compactArray(this.equipSlots, i);
			} else if (this.equipSlots[i] < 3 && this.main.player.scoreBuffer[this.equipSlots[i]] <= 0) {
				this.equipSlots[i] = -1;
				compactArray(this.equipSlots, i);
			}
		}
	}

	/**
	 * Amounts 1 to 12 index growth[amount - 1], and larger amounts are ignored. The gain goes to
	 * the hero slot (4) and the current weapon slot, each only while its threshold is above 10.
	 * For example, growth 5 with multiplier 1 adds 5 to each.
	 */
	public final void addExperience(int amount) {
		if (amount < 13) {
			if (this.main.player.bonusValues[4] > 10) {
				this.main.player.bonusCounts[4] += this.main.player.growth[amount - 1] * this.expMultiplier;
			}
			if (this.main.player.bonusValues[this.main.player.playerSlot] > 10) {
				this.main.player.bonusCounts[this.main.player.playerSlot] += this.main.player.growth[amount - 1]
						* this.expMultiplier;
			}
		}
	}

	/**
	 * After the fifth call that finds animFrame above 4, the frame resets and play resumes under
	 * main.state 2.
	 */
	public final void advanceAnimation() {
		this.main.animFrame++;
		if (this.main.animFrame > 4) {
			this.main.animFrame = 0;
			this.main.state = 2;
		}
	}

	private void resetCursor() {
		this.phase = 0;
		this.rowIndex = 0;
	}

	public final void drawLine(int x1, int y1, int x2, int y2, int color) {
		this.main.graphics.setColor(color);
		this.main.graphics.drawLine(x1, y1, x2, y2);
	}

	public final void fillRectangle(int x, int y, int width, int height, int color) {
		this.main.graphics.setColor(color);
		this.main.graphics.fillRect(x, y, width, height);
	}

	// 三层边框，highlightLayer 层使用 area[7] 颜色
	private void drawBorderedBox(int[] area, int yOffset, int highlightLayer, int colorKey) {
		// Draws up to three nested rectangles, each inset 1 pixel, coloured area[4 + i], except
		// that layer highlightLayer takes area[7]. yOffset moves the whole box, and -80 lifts the
		// shared dialog box.
		for (int i = 0; i < 3 && i < area.length - 4; i++) {
			if (i == highlightLayer) {
				fillRectangle(area[0] + i, area[1] + i + yOffset, area[2] - i * 2, area[3] - i * 2, area[7]);
			} else {
				fillRectangle(area[0] + i, area[1] + i + yOffset, area[2] - i * 2, area[3] - i * 2, area[i + 4]);
			}
		}
	}

	/**
	 * Draws one inset layer per row of colorTable (two), with colours from colorTable[0].
	 */
	private void drawFrame(int[] area, int boxIndex, int cornerRadius) {
		for (int i = 0; i < this.colorTable.length; i++) {
			this.fillRectangle(area[0] + i, area[1] + i, area[2] - i * 2, area[3] - i * 2, this.colorTable[0][i]);
		}
	}

	public final void drawRectangle(int x, int y, int width, int height, int color) {
		this.main.graphics.setColor(color);
		this.main.graphics.drawRect(x, y, width, height);
	}

	public final void drawText(String text, int x, int y, int color, int anchor) {
		this.main.graphics.setColor(color);
		this.main.graphics.drawString(text, x, y, anchor);
	}

	// 将 -1 空位后移，保持有效项连续
	private static void compactArray(int[] arr, int index) {
		// Moves a -1 gap rightward past the valid entries after it, one swap per step, stopping at
		// the next -1 or the end. For example, [-1, 0, 1, -1] from 0 becomes [0, 1, -1, -1].
		for (int i = index; i < arr.length && i < arr.length - 1 && arr[i + 1] != -1; i++) {
			if (arr[i] == -1) {
				if (i < arr.length - 1) {
					arr[i] = arr[i + 1];
					arr[i + 1] = -1;
				} else {
					arr[i] = -1;
				}
			}
		}
	}

	/**
	 * Four diagonal copies form the outline, then the white text is drawn on top.
	 */
	public final void drawOutlinedText(String text, int x, int y, int anchor) {
		this.drawText(text, x - 1, y + 1, 16725044, anchor);
		this.drawText(text, x - 1, y - 1, 16725044, anchor);
		this.drawText(text, x + 1, y + 1, 16725044, anchor);
		this.drawText(text, x + 1, y - 1, 16725044, anchor);
		this.drawText(text, x, y, 16777215, anchor);
	}

	// 底部软键文字
	public final void drawButtons(int index) {
		// 0 draws only the left label, 1 only the right, and any other value both, anchored to the
		// bottom-left and bottom-right corners.
		if (index == 0) {
			this.drawOutlinedText(this.buttonLabels[0], 2, this.bottomY, 36);
			return;
		}
		if (index == 1) {
			this.drawOutlinedText(this.buttonLabels[1], 238, this.bottomY, 40);
			return;
		}
		this.drawOutlinedText(this.buttonLabels[0], 2, this.bottomY, 36);
		this.drawOutlinedText(this.buttonLabels[1], 238, this.bottomY, 40);
	}

	/**
	 * Five 46-pixel tabs span x 4 to 234. The selected tab is lit while blink is 2 or less, so
	 * passing blinkPhase makes it blink and passing 0 keeps it lit. -1 draws only the background.
	 */
	private void drawTabs(int selectedIndex, int blink) {
		// The background layers are inset 1 pixel each, one per bgColors entry.
		for (int i = 0; i < this.bgColors.length; i++) {
			this.fillRectangle(i, i, 240 - (i << 1), 320 - (i << 1), this.bgColors[i]);
		}
		if (selectedIndex != -1) {
			for (int i = 0; i < this.tabNames.length; i++) {
				if (i == selectedIndex && blink <= 2) {
					this.fillRectangle(4 + i * 46, 3, 46, 26, this.panelColors[1]);
					this.fillRectangle(4 + i * 46 + 1, 4, 44, 24, this.panelColors[2]);
					this.drawText(this.tabNames[i], 4 + i * 46 + 23, 26, 16777215, 33);
				} else {
					this.fillRectangle(4 + i * 46, 3, 46, 26, this.panelColors[1]);
					this.fillRectangle(4 + i * 46 + 1, 4, 44, 24, this.panelColors[0]);
					this.drawText(this.tabNames[i], 4 + i * 46 + 23, 26, 16777215, 33);
				}
			}
		}
	}

	private void drawWeaponName() {
		this.drawText(this.weaponNames[0], 120, 50, 16777215, 33);
	}

	/**
	 * Fills the background layers, then draws the title tab centred at x 120.
	 */
	private void drawHeader(int titleIndex) {
		for (int i = 0; i < this.bgColors.length; i++) {
			this.fillRectangle(i, i, 240 - (i << 1), 320 - (i << 1), this.bgColors[i]);
		}
		this.fillRectangle(79, 4, 82, 26, this.panelColors[1]);
		this.fillRectangle(80, 5, 80, 24, this.panelColors[2]);
		this.drawText(this.titleNames[titleIndex], 120, 8, 16777215, 17);
	}

	// 按给定宽度计算文本行数
	private int countLines(String text, int width) {
		// Returns the length divided by characters per line, rounded up. At width 202 with
		// 12-pixel characters, 16 fit per line, so 40 characters need 3 lines; empty text gives 0.
		int charsPerLine = width / this.charWidth;
		int lines;
		if (text.length() % charsPerLine == 0) {
			lines = text.length() / charsPerLine;
		} else {
			lines = text.length() / charsPerLine + 1;
		}
		return lines;
	}

	// 逐字显示的多行文本，只画出前 visibleChars 个字
	public final void drawWrappedText(Graphics g, String text, int x, int y, int width, int lineStart, int lineCount,
			int color, int anchor, int visibleChars) {
		g.setColor(color);
		int charsPerLine = width / this.charWidth;
		for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
			if (charsPerLine * lineIndex + charsPerLine > text.length()) {
				if (text.length() - charsPerLine * lineIndex <= 0) {
					return;
				}
				if (visibleChars < text.length()) {
					if (charsPerLine * lineIndex < visibleChars) {
						g.drawSubstring(text, charsPerLine * lineIndex, visibleChars - charsPerLine * lineIndex, x,
								y + (this.lineHeight + 1) * lineIndex, 0);
					}
				} else {
					g.drawSubstring(text, charsPerLine * lineIndex, text.length() - charsPerLine * lineIndex, x,
							y + (this.lineHeight + 1) * lineIndex, 0);
				}
			} else if (visibleChars < text.length() && charsPerLine > visibleChars - charsPerLine * lineIndex) {
				if (visibleChars - charsPerLine * lineIndex > 0) {
					g.drawSubstring(text, charsPerLine * lineIndex, visibleChars - charsPerLine * lineIndex, x,
							y + (this.lineHeight + 1) * lineIndex, 0);
				}
			} else {
				g.drawSubstring(text, charsPerLine * lineIndex, charsPerLine, x,
						y + (this.lineHeight + 1) * lineIndex, 0);
			}
		}
	}

	/**
	 * Draws lineCount lines starting at startLine, each charsPerLine characters, stopping once the
	 * text runs out. Lines are spaced lineHeight + 1 apart.
	 */
	private void drawTextPage(Graphics g, String text, int x, int y, int width, int startLine, int lineCount,
			int color, int anchor) {
		g.setColor(color);
		int charsPerLine = width / this.charWidth;
		for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
			if (charsPerLine * (lineIndex + startLine) + charsPerLine > text.length()) {
				if (text.length() - charsPerLine * (lineIndex + startLine) <= 0) {
					return;
				}
				g.drawSubstring(text, charsPerLine * (lineIndex + startLine),
						text.length() - charsPerLine * (lineIndex + startLine), x, y + (this.lineHeight + 1) * lineIndex,
						anchor);
			} else {
				g.drawSubstring(text, charsPerLine * (lineIndex + startLine), charsPerLine, x,
						y + (this.lineHeight + 1) * lineIndex, anchor);
			}
		}
	}

	// 用数字图片逐位绘制数值
	private void drawNumber(Graphics g, int value, int x, int y, int width, int height, Image image) {
		// Counts the digits by comparing against rising powers of ten (up to 7 digits), then draws
		// each digit through a width by height clip, shifting the strip image left by width *
		// digit.
		this.digitCount = 1;
		this.powerOfTen = 1;
		for (int i = 0; i < 6; i++) {
			this.powerOfTen *= 10;
			if (value < this.powerOfTen) {
				break;
			}
			this.digitCount++;
		}
		// Each step strips the leading digits, then divides. For example, 305 is drawn as 305 /
		// 100 = 3, 5 / 10 = 0 and 5 / 1 = 5, with cells width + 1 apart.
		for (int i = 0; i < this.digitCount; i++) {
			value %= pow10(10, this.digitCount - i);
			g.setClip(x + (width + 1) * i, y, width, height);
			if (this.digitCount - 1 != 0) {
				g.drawImage(image, 0 - width * (value / pow10(10, this.digitCount - i - 1)) + x + (width + 1) * i, y,
						0);
			} else {
				g.drawImage(image, 0 - width * value + x + width * i, y, 0);
			}
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Save failures only print a trace, and the game goes on.
	 */
	public final void saveProgress() {
		try {
			this.main.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Multiplies 10 by itself exp times whatever base is, so pow10(10, 3) is 1000.
	 */
	private static int pow10(int base, int exp) {
		int result = 1;
		if (exp == 0) {
			return 1;
		}
		if (exp >= 1) {
			for (int i = 0; i < exp; i++) {
				result *= 10;
			}
		}
		return result;
	}

	/**
	 * Replays the start-up loading bar (state -1 from 0), which ends at the press-key prompt. It
	 * clears the hero actors and rebuilds an empty bag.
	 */
	public final void restartGame() {
		this.loadProgress = 0;
		this.state = -1;
		loadLoadingImages();
		this.main.mapId = 0;
		this.main.stage = 0;
		this.main.player.actors = null;
		this.equipSlots = null;
		resetMenu();
	}

	/**
	 * Stores ids below 2 in the first empty slot. The loop stops at a slot already holding the id,
	 * so no duplicates are added. For example, [0, -1, -1, -1] plus 1 gives [0, 1, -1, -1].
	 */
	public final void addToBag(int itemId) {
		if (itemId < 2) {
			for (int i = 0; i < this.equipSlots.length && this.equipSlots[i] != itemId; i++) {
				if (this.equipSlots[i] == -1) {
					this.equipSlots[i] = itemId;
					return;
				}
			}
		}
	}

	/**
	 * Adds amount to scoreBuffer[type]. Type 2 is gold; other types are item ids.
	 */
	public final void addItemCount(int type, int amount) {
		this.main.player.scoreBuffer[type] += amount;
	}
}
