/*
 * Draws and drives the in-game menu screens: a bottom row of seven tabs, a purchase list and a
 * categorized item grid, all queued through SpriteRenderer at layer 10500, offset from Camera by
 * the static originX/originY panel origin. Key handlers and draw methods are separate and share
 * only static fields. handleKeyPress moves selectedTab and switches screens through
 * GameCanvas2.changeScreen. handleShopKey moves shopIndex/currentIndex, which drawShopMenu reads.
 * handleEquipKey and handleListKey2 move categoryIndex and gridCursor and reload shopItems through
 * loadItemSet before drawItemPanel shows them. The static initializer fills the label tables and
 * reads the /_bb resource into tableData.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏界面类 - 负责绘制游戏中的各种界面
 * 主要功能包括：主菜单选项卡、商店、物品栏等
 */
public final class Effects extends Canvas implements Runnable {
	/** 面板绘制的X坐标偏移量 */
	private static int originX;
	/** 面板绘制的Y坐标偏移量 */
	private static int originY;
	/** 主菜单当前选中的选项卡 */
	private static int selectedTab;
	/** 主菜单选项卡出现时已经过的帧数 */
	private static int tabIntroFrame;
	/**
	 * Six rows of four bytes each; drawShopMenu rewrites column 0 of each row, setting 64 on the
	 * highlighted row and 0 on the rows it passes over.
	 */
	private static byte[][] buttonRects;
	/**
	 * Indexed by list row in drawShopMenu; its positions match the cases 0 to 4 of the confirm
	 * branch in handleShopKey.
	 */
	private static String[] shopLabels;
	/** 商店光标最后一次是否向上移动 */
	static boolean movedUp;
	/** 商店当前选中的项 */
	static int shopIndex;
	/**
	 * Second shop cursor that handleShopKey keeps paired with shopIndex: moving down pulls it up
	 * to shopIndex, and moving up lowers it first and then drags shopIndex down to it.
	 */
	static int currentIndex;
	static int equipSlot;
	/**
	 * Parallel with equipSlotY and with the six entries of equipmentNames, one coordinate per
	 * slot.
	 */
	private static byte[] equipSlotX;
	private static byte[] equipSlotY;
	private static String[] equipmentNames;
	private static String[] charNames;
	private static int listOffset;
	static int selectedSlot;
	/** 物品分类选项卡的当前索引 */
	static int categoryIndex;
	private static byte[] categoryOrder;
	static int equipIndex;
	private static String[] categoryNames;
	private static int partyIndex;
	static int memberIndex;
	private static int scrollTop;
	private static int highlightedSlot;
	private static byte[][] iconRects;
	/** 物品格子的光标位置 (0-34，每行7格) */
	static int gridCursor;
	private static byte[][] cellRects;
	private static int pageIndex;
	private static int pageCount;
	static int menuDepth;
	private static int settingIndex;
	private static int[] sectionOffsets;
	private static String[] actionLabels;
	private static String[] pageLines;
	private static char[][] textContents;
	static int inputCursor;
	private static int inputLength;
	static boolean inputActive;
	private static int scrollY;
	private static boolean dialogOpen;
	private static int dialogX;
	private static int dialogY;
	private static int dialogWidth;
	private static int dialogHeight;
	private static boolean needsRepaint;
	static int selectedSkill;
	static byte pendingAction;
	static Vector messageQueue;
	/** 当前列表中的物品 */
	static short[] shopItems;
	static short[] secondaryItems;
	private static int itemCount;
	/** 最后一次确认选中的物品格子 */
	static int selectedGridItem;
	private static byte scrollStep;
	static byte menuMode;
	static int confirmIndex;
	static int confirmResult;
	private static int animFrame;
	private static int animTimer;
	private static byte visibleRows;
	private static byte visibleColumns;
	private static String[] helpLines;
	private static String[] tipLines;
	private static short[][] mapData;
	static int pendingResult;
	private static String[] textCache;
	private static byte[] tableData;
	private int focusedIndex = 0;
	private int frameDelay;
	private long lastUpdateTime;
	private static long startTime;
	private static MIDlet midlet;
	private Image iconImage;
	private byte gridSpacing = 2;
	private final byte[] keyStates = new byte[256];
	private int currentCursorX;
	private int currentCursorY;
	private int dragOffset;
	private int pointerX;
	private int pointerY;
	private int pressX;
	private int pressY;
	private long lastPaintTime;
	private int repaintCount;
	private byte[] readBuffer;
	private int[] pixelBuffer;
	private static int guardCounter;
	private static int alphaSeed = 1788025160;
	private static long alphaMask = 425115119;
	private static int betaSeed = -335921618;
	private static long betaMask = -380046988;
	private static int gammaSeed = -664336614;
	private static long gammaMask = -1480140048;
	private static int deltaSeed = 19526;
	private static long deltaMask = -1312988850;
	private static int epsilonSeed = -1671684058;
	private static long epsilonMask = 285017570;
	private static int zetaSeed = -531976851;
	private static long zetaMask = -1312988850;
	private static int etaSeed = 3173049;
	private static long etaMask = -118880052;
	private static int thetaSeed = 408513641;
	private static long thetaMask = 456141970;
	private static int iotaSeed = 838070296;
	private static long iotaMask = 333655046;
	private static int kappaSeed = -1938690742;
	private static long kappaMask = 466737406;

	static {
		textCache = new String[20];
		tableData = new byte[3102];
		guardCounter = 0;
		// Panel origin added to Camera.x/Camera.y by every panel draw method, so moving these
		// shifts every panel together.
		originX = 32;
		originY = 56;
		selectedTab = 0;
		// Starting at 1 means the first drawSideTabs call pre-increments to 2 and draws only the
		// background for one frame; handleKeyPress resets it to 0, which gives two background-only
		// frames on the next opening.
		tabIntroFrame = 1;
		byte flags1[] = {
				0, 1, 2, 1
		};
		buttonRects = (new byte[][] {
				{
					0, 0, 64, 17
				}, {
					0, 18, 64, 17
				}, {
					0, 36, 64, 17
				}, {
					0, 54, 64, 17
				}, {
					0, 72, 64, 17
				}, {
					0, 90, 64, 17
				}
			});
		shopLabels = (new String[] {
				"\u968F\u8EAB\u5546\u5E97", "\u53CC\u500D\u7ECF\u9A8C", "\u91D1\u94B1\u793C\u5305", "\u722C\u5251\u98DE\u884C", "\u8FDE\u5347\u4E09\u7EA7"
			});
		movedUp = false;
		shopIndex = 0;
		currentIndex = 0;
		equipSlotX = (new byte[] {
				2, 2, 2, 57, 57, 57
			});
		equipSlotY = (new byte[] {
				53, 73, 93, 53, 73, 93
			});
		equipmentNames = (new String[] {
				"\u6B66\u5668", "\u94E0\u7532", "\u978B\u5B50", "\u5E3D\u5B50", "\u9970\u54C1", "\u795E\u5668"
			});
		int spriteFrames[][][] = new int[3][][];
		spriteFrames[0] = (new int[][] {
				{
					0, 0, 21, 43
				}, {
					21, 0, 21, 43
				}, {
					43, 0, 21, 43
				}
			});
		spriteFrames[1] = (new int[][] {
				{
					128, 0, 21, 39
				}, {
					149, 0, 19, 39
				}, {
					168, 0, 19, 39
				}
			});
		spriteFrames[2] = (new int[][] {
				{
					59, 0, 23, 39
				}, {
					83, 0, 23, 39
				}, {
					105, 0, 23, 39
				}
			});
		byte flags2[] = {
				0, 1, 0, 2
		};
		charNames = new String[] {
				"\u4ECE\u5C0F\u5728\u5C71\u4E0A\u957F\u5927\uFF0C\u4E0E\u4E16\u9694\u7EDD\u3002\u5355\u7EAF\uFF0C\u4E0D\u89E3\u4E16\u4E8B\u3002\u4ED9\u529B", "\u80CC\u8D1F\u5BB6\u65CF\u547D\u8FD0\u56DB\u5904\u5954\u8D70\u7684\u5C11\u5973\u3002\u5201\u86EE\u53EF\u7231\uFF0C\u5FC3\u5730\u5584\u826F\u3002\u4ED9\u529B", "\u62E5\u6709\u7279\u6B8A\u80FD\u529B\uFF0C\u8EAB\u4E16\u8FF7\u79BB\u7684\u795E\u79D8\u5C11\u5973\u3002\u5927\u5BB6\u95FA\u79C0\uFF0C\u7AEF\u5E84\u5927\u65B9\u3002\u4ED9\u529B"
			};
		selectedSlot = 0;
		// Stays -1 until handleKeyPress (tab 1), handleShopKey (item 0) or handleEquipKey set it
		// to a real category index 0 to 3.
		categoryIndex = -1;
		categoryOrder = (new byte[] {
				1, 0, 2, 3
			});
		categoryNames = (new String[] {
				"\u6B66\u5668", "\u9632\u5177", "\u9970\u54C1", "\u6742\u7C7B"
			});
		partyIndex = 0;
		memberIndex = 0;
		highlightedSlot = -1;
		iconRects = (new byte[][] {
				{
					0, 32, 16, 16
				}, {
					0, 32, 16, 16
				}, {
					0, 32, 16, 16
				}, {
					0, 32, 16, 16
				}, {
					0, 48, 16, 16
				}, {
					0, 16, 16, 16
				}, {
					0, 16, 16, 16
				}, {
					0, 16, 16, 16
				}, {
					0, 32, 16, 16
				}, {
					0, 16, 16, 16
				}
			});
		gridCursor = 0;
		cellRects = (new byte[][] {
				{
					16, 0, 16, 16
				}, {
					16, 16, 16, 16
				}, {
					16, 32, 16, 16
				}, {
					16, 48, 16, 16
				}, {
					0, 0, 16, 16
				}, {
					0, 16, 16, 16
				}, {
					0, 32, 16, 16
				}, {
					0, 48, 16, 16
				}
			});
		pageIndex = 0;
		menuDepth = 0;
		byte flags3[] = {
				4, 5
		};
		settingIndex = 0;
		sectionOffsets = (new int[] {
				0, 5, 7
			});
		actionLabels = (new String[] {
				"\u5373\u65F6\u5B58\u6863", "\u8D2D\u4E70\u91D1\u94B1", "\u8FDE\u5347\u4E09\u7EA7", "\u4E09\u500D\u7ECF\u9A8C", "\u8D2D\u4E70\u6F5C\u80FD", "\u5E2E    \u52A9", "\u8BBE   \u7F6E", "\u56DE\u4E3B\u83DC\u5355"
			});
		textContents = new char[2][];
		dialogOpen = false;
		pendingAction = 0;
		(new byte[1])[0] = 1;
		scrollStep = 4;
		animFrame = 0;
		animTimer = 0;
		visibleRows = 4;
		visibleColumns = 4;
		byte flags4[] = {
				6, 7, 8
		};
		pendingResult = -1;
		Object holder = null;
		byte buffer[] = new byte[3102];
		// 读取资源 /_bb 到数据表
		try {
			// Any exception while opening or reading the resource is swallowed, so the rest of the
			// class still initializes even when /_bb cannot be read.
			InputStream stream = "".getClass().getResourceAsStream("/_bb");
			stream.read(tableData);
			stream.close();
		} catch (Exception ignored) {}
	}

	/**
	 * 构造函数 - 初始化游戏画面类
	 */
	public Effects() {}

	/**
	 * 校正列表状态 - 保证光标与顶行不越界
	 * @param listState 列表状态数组 [光标, 顶行, 总数, 可见行数]
	 */
	private static void clampRect(int[] listState)
	{
		// Example: cursor 5 with total 3 becomes 2; with total 0 the Math.max keeps it at 0
		// instead of -1.
		if(listState[0] >= listState[2])
			listState[0] = Math.max(0, listState[2] - 1);
		// Example: top row 4, 3 visible rows and total 5 would show rows 4 to 6, so the top
		// becomes 5 - 3 = 2.
		if(listState[1] + listState[3] > listState[2])
			listState[1] = Math.max(0, listState[2] - listState[3]);  // 调整顶行确保不越界
	}

	/**
	 * 绘制侧边选项卡 - 屏幕底部的主菜单选项卡
	 */
	static void drawSideTabs()
	{
		int viewX = Camera.x;
		int viewY = Camera.y;
		// The counter is incremented before the test, so the tabs are skipped until it reaches 3;
		// the background label is still drawn on those frames.
		if(++tabIntroFrame < 3)
		{
			drawBottomLabel(10500);
			return;
		}
		drawBottomLabel(10500);  // 绘制底部背景
		// Seven tabs spaced 24 pixels apart starting 36 pixels from the camera's left edge, with y
		// = 320 passed as the baseline that drawTab draws upward from.
		for(int tab = 0; tab < 7; tab++)
		{
			drawTab(tab, viewX + 36 + tab * 24, viewY + 320, tab == selectedTab);
		}

	}

	/**
	 * 处理按键 - 处理侧边选项卡的键盘输入
	 * @param keyCode 键值代码
	 */
	static void handleKeyPress(int keyCode)
	{
		switch(keyCode)
		{
		// Back key: resets the tab and the intro counter so the next opening starts on the first
		// tab with the intro frames again.
		case -22:
			selectedTab = 0;
			tabIntroFrame = 0;
			GameCanvas2.changeScreen((byte)101);
			break;

		case -5: // '\ufffb'	//OK键
		case -21:
			if(selectedTab == 0)
				GameCanvas2.changeScreen((byte)31);
			else
			if(selectedTab == 1)
			{
				categoryIndex = 0;
				// Filling categoryIndex and both inventory lists before changeScreen ensures
				// screen 32 has its data on its first frame.
				attachList(GameWorld.inventory, GameWorld.findItemsOfType(1, (byte)17), true);
				attachSkillList(GameWorld.inventory, GameWorld.findSkillsOfKinds(new byte[] {
						17
					}), true);
				GameCanvas2.changeScreen((byte)32);
			} else
			if(selectedTab == 2)
			{
				// Tabs 2 and 4 are gated by Flags values; when the flag is not set only a dialog
				// is shown and the screen stays the same.
				if(Flags.values[194] == 1)
					GameCanvas2.changeScreen((byte)40);
				else
					GameCanvas2.setDialogLines(new String[] {
							"#D此功能暂未开放！"
						});
			} else
			if(selectedTab == 3)
			{
				gridCursor = 0;
				pageLines = null;
				GameCanvas2.changeScreen((byte)33);
			} else
			if(selectedTab == 4)
			{
				if(Flags.values[18] == 0)
				{
					GameCanvas2.setDialogLines(new String[] {
							"#D此功能暂未开放！"
						});
				} else
				{
					attachList(Inventory.activeTasks, Inventory.findTaskIndices(0), true);
					drawSelectedName();
				}
			} else
			if(selectedTab == 5)
			{
				gridCursor = 0;
				GameCanvas2.changeScreen((byte)85);
			} else
			if(selectedTab == 6)
			{
				gridCursor = 0;
				shopIndex = 0;
				GameCanvas2.changeScreen((byte)29);
			}
			break;

		// Left and right wrap around the range 0 to 6, so left on the first tab goes to the last
		// one.
		case -3: //左选键
			if(selectedTab == 0)
				selectedTab = 6;
			else
				selectedTab--;
			break;

		case -4: //右选键
			if(selectedTab == 6)
				selectedTab = 0;
			else
				selectedTab++;
			break;
		}
	}

	/**
	 * 绘制标签页 - 主菜单的标签页
	 * @param tab 标签索引
	 * @param x X坐标
	 * @param y Y坐标
	 * @param selected 是否被选中
	 */
	private static void drawTab(int tab, int x, int y, boolean selected)
	{
		// The selected tab draws a backing image plus the 32-pixel-tall row of region 37;
		// unselected tabs use the 16-pixel row starting at source y 33, with tab * 22 choosing the
		// column in both cases.
		if(selected)
		{
			SpriteRenderer.queueImageSized(9, 36, x - 5, y - 48, (byte)0, (byte)0, 10500);
			SpriteRenderer.queueImageRegion(9, 37, x, y - 35, tab * 22, 0, 22, 32, (byte)0, (byte)0, 10500);
		} else
		{
			SpriteRenderer.queueImageRegion(9, 37, x, y - 22, tab * 22, 33, 22, 16, (byte)0, (byte)0, 10500);
		}
	}


	/**
	 * 绘制页面按钮 - 绘制面板底部的左右按钮
	 * @param leftState 为 -1 时绘制左按钮
	 * @param rightState 为 -1 时绘制右按钮
	 */
	private static void drawPageArrows(int leftState, int rightState)
	{
		// An argument equal to -1 draws that arrow; any other value skips it.
		int baseX = Camera.x + originX;
		int baseY = Camera.y + originY + 5;
		if(leftState == -1)
			SpriteRenderer.queueImageRegion(9, 16, baseX + 3, baseY + 197, 0, 0, 45, 17, (byte)0, (byte)0, 10500);
		if(rightState == -1)
			SpriteRenderer.queueImageRegion(9, 16, (baseX + 138) - 1 - 9, baseY + 197, 55, 0, 45, 17, (byte)0, (byte)0, 10500);
	}

	/**
	 * 绘制商店菜单
	 */
	public static void drawShopMenu()
	{
		int baseX = Camera.x + originX;
		int baseY = Camera.y + originY;
		drawFrame(baseX - 5, baseY - 6);
		SpriteRenderer.queueImageSized(9, 71, baseX + 57, baseY + 5, (byte)0, (byte)0, 10500);
		drawScrollBar(shopIndex, 5, baseX + 164, baseY + 42, 102, 10500);
		int layer = 10500;
		int rowY = baseY;
		int rowX = baseX;
		// Only the first label is listed unless Flags.values[22] is 1, matching itemTotal in
		// handleShopKey, which keeps shopIndex below this count.
		int count = Flags.values[22] == 1 ? shopLabels.length : 1;
		for(int row = 0; row < count; row++)
		{
			int highlightRow = shopIndex;
			int rectShift;
			// rectShift and highlightRow cover shopIndex reaching or passing count; in that case
			// row 3 is highlighted and the reset in the else branch targets row + rectShift.
			if(shopIndex < count)
			{
				rectShift = 0;
			} else
			if(shopIndex == count)
			{
				rectShift = 1;
				highlightRow = 3;
			} else
			{
				rectShift = 2;
				highlightRow = 3;
			}
			drawButtonRow(rowX + 21, rowY + 42 + row * 27, 0);
			SpriteRenderer.queueText(shopLabels[row], rowX + 85, rowY + 42 + row * 27 + 2, (byte)3, 9737364, 10500);
			// Each row is drawn plain first and then redrawn highlighted with the other text
			// colour when it is the highlighted row, so the highlight overlays it in queue order.
			if(row == highlightRow && !movedUp)
			{
				buttonRects[shopIndex][0] = 64;
				drawButtonRow(rowX + 21, rowY + 42 + highlightRow * 27, 1);
				SpriteRenderer.queueText(shopLabels[highlightRow], rowX + 85, rowY + 42 + highlightRow * 27 + 2, (byte)3, 16187136, 10500);
			} else
			if(row == highlightRow && movedUp)
			{
				buttonRects[shopIndex][0] = 64;
				drawButtonRow(rowX + 21, rowY + 42 + row * 27, 1);
				SpriteRenderer.queueText(shopLabels[highlightRow], rowX + 85, rowY + 42 + highlightRow * 27 + 2, (byte)3, 16187136, 10500);
			} else
			{
				// Rows not highlighted have their button source x reset to 0, clearing the 64 left
				// by an earlier frame's highlight.
				buttonRects[row + rectShift][0] = 0;
			}
		}

		drawPageArrows(-1, -1);
	}

	/**
	 * 处理商店操作 - 处理玩家在商店中的操作
	 * @param keyCode 键值代码
	 */
	static void handleShopKey(int keyCode)
	{
		// Must stay equal to the row count drawShopMenu uses, or the cursor could point at a row
		// that is not drawn.
		int itemTotal = Flags.values[22] == 1 ? 5 : 1;
		switch(keyCode)
		{
		case -22:
			GameCanvas2.changeScreen((byte)103);
			return;

		case -5: // '\ufffb'
		case -21:
			switch(shopIndex)
			{
			case 0: // 随身商店
				loadItemSet(0);
				categoryIndex = 0;
				GameCanvas2.changeScreen((byte)50);
				return;

			case 1: // 双倍经验
				// A nonzero purchaseStates entry means the item can still be bought; zero shows
				// the already-purchased dialog instead of calling purchase.
				if(GameCanvas.purchaseStates[1] != 0)
					GameCanvas.purchase(1);
				else
					GameCanvas2.setDialogLines(new String[] {
							"您已经购买过此项"
						});
				return;

			case 2: // 金钱礼包
				// Gold is capped at 999999, so the gold pack is refused once that value is
				// reached.
				if(GameWorld.gold < 999999)
					GameCanvas.purchase(2);
				else
					GameCanvas2.setDialogLines(new String[] {
							"您的金币已达到上限", "无需购买金币"
						});
				return;

			case 3: // 爬剑飞行
				if(GameCanvas.purchaseStates[3] != 0)
					GameCanvas.purchase(3);
				else
					GameCanvas2.setDialogLines(new String[] {
							"您已经购买过此项"
						});
				return;

			case 4: // 连升三级
				// Set to 1 as soon as any party member's rank is below 99; the level purchase is
				// refused only when every member is at 99 or more.
				int needsLevel = 0;
				for(byte member = 0; member < GameWorld.partyIds.length; member++)
					if(GameWorld.heroes[GameWorld.partyIds[member]].rank < 99)
					{
						needsLevel = 1;
						break;
					}

				if(needsLevel != 0)
					GameCanvas.purchase(7);
				else
					GameCanvas2.setDialogLines(new String[] {
							"您的等级已达到上限", "无需购买等级"
						});
				return;
			}

			return;

		// Down stops at the last row without wrapping; example with itemTotal 5: shopIndex 4 stays
		// 4.
		case -2:
			if(shopIndex < itemTotal - 1)
				shopIndex++;
			if(shopIndex >= currentIndex)
				currentIndex = shopIndex;
			movedUp = false;
			return;

		// Example: shopIndex 2 and currentIndex 2 become 1 and 1; movedUp tells drawShopMenu which
		// highlight branch to take.
		case -1:
			if(currentIndex > 0)
				currentIndex--;
			if(currentIndex < shopIndex)
				shopIndex = currentIndex;
			movedUp = true;
			return;
		}
	}

	/**
	 * 处理物品分类选项卡的按键
	 * @param keyCode 键值代码
	 */
	static void handleEquipKey(int keyCode) {
		switch(keyCode) {
		case -22:
			// Leaving resets both the category and the shop cursor before returning to screen 59.
			categoryIndex = 0;
			shopIndex = 0;
			GameCanvas2.changeScreen((byte)59);
			break;

		case -5://OK键
		case -21:
			loadItemSet(categoryIndex);
			GameCanvas2.changeScreen((byte)51);
			return;

		// Right and left wrap the category through 0 to 3 and reload the list at once, so the grid
		// changes while the tab moves.
		case -4://右选键
			if(categoryIndex == 3)
				categoryIndex = 0;
			else
				categoryIndex++;
			loadItemSet(categoryIndex);
			return;

		case -3://左选键
			if(categoryIndex == 0)
				categoryIndex = 3;
			else
				categoryIndex--;
			loadItemSet(categoryIndex);
			return;
		}

	}

	/**
	 * 加载物品集合 - 按分类设置列表中的物品
	 * @param index 分类索引
	 */
	private static void loadItemSet(int index)
	{
		switch(index)
		{
		case 0: // 武器
			// Equipment categories pass 1 as the first argument and call loadItemInfo(0); the misc
			// category passes 0 and calls refreshItemDetail instead.
			setShopItems(1, new short[] { 3, 5, 7, 9, 11, 13, 15, 23, 25, 27, 29, 31, 33, 35, 45, 47, 49, 51, 53, 55 }, 200);
			loadItemInfo(0);
			break;

		case 1: // 防具
			setShopItems(1, new short[] {
					62, 63, 64, 65, 66, 67, 69, 70, 74, 75, 76, 77, 78, 79,
					80, 81, 82, 86, 87, 88, 89, 90, 91, 92, 93, 94
			}, 200);
			loadItemInfo(0);
			break;

		case 2: // 饰品
			setShopItems(1, new short[] {
					97, 98, 99, 100, 101
			}, 200);
			loadItemInfo(0);
			break;

		case 3: // 杂类
			setShopItems(0, new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 25}, 200);
			refreshItemDetail();
			break;
		}
	}

	/**
	 * 处理物品格子列表的按键
	 * @param keyCode 键值代码
	 */
	static void handleListKey2(int keyCode)
	{
		switch(keyCode)
		{
		case -22:
			gridCursor = 0;
			GameCanvas2.changeScreen((byte)50);
			break;

		case -1:
			// Up from the top row wraps to the same column in the bottom row: cursor 3 becomes 31,
			// cursor 10 becomes 3.
			gridCursor = gridCursor < 7 ? gridCursor + 28 : gridCursor - 7;
			refreshItemDetail();
			break;

		case -2:
			// If at least 7 cells lie beyond the cursor it moves down a row, otherwise it wraps to
			// the top of its column: cursor 30 becomes 2.
			gridCursor = 34 - gridCursor >= 7 ? gridCursor + 7 : gridCursor % 7;
			refreshItemDetail();
			break;

		case -3:
			// Left from 0 wraps to 34 and right from 34 wraps to 0, walking the 35 cells in
			// reading order.
			gridCursor = gridCursor != 0 ? --gridCursor : 34;
			refreshItemDetail();
			break;

		case -4:
			gridCursor = gridCursor == 34 ? 0 : ++gridCursor;
			refreshItemDetail();
			break;

		case -5: // '\ufffb'
		case -21:
			// The grid always has 35 cells, but shopItems may be shorter, so confirming on an
			// empty cell does nothing.
			if(gridCursor >= shopItems.length)
			{
				return;
			} else
			{
				selectedGridItem = gridCursor;  //选中的物品
				showItemDetail(shopItems[gridCursor], true);
				return;
			}
		}
	}

	/**
	 * 绘制物品面板 - 分类选项卡与物品格子
	 */
	public static void drawItemPanel()
	{
		int baseX = Camera.x + originX;
		int baseY = Camera.y + originY;
		int current = categoryIndex;
		int tabY = baseY + 19;
		int tabX = baseX - 5;
		// Category tabs sit 42 pixels apart; the selected one uses the source row at y 17 and a
		// marker whose offset frameCounter % 4 / 2 steps through 0, 0, 1, 1 to make it bob.
		for(int tab = 0; tab < 4; tab++)
		{
			if(tab == current)
			{
				SpriteRenderer.queueImageRegion(9, 2, tabX + current * 42 + 12, tabY + 10, 0, 17, 38, 17, (byte)0, (byte)0, 10500);
				SpriteRenderer.queueImageSized(9, 75, (tabX + current * 42 + 12) - 3, tabY + 10 + 15 + GMIDlet.frameCounter % 4 / 2, (byte)0, (byte)0, 10500);
			} else
			{
				SpriteRenderer.queueImageRegion(9, 2, tabX + tab * 42 + 12, tabY + 10, 0, 0, 38, 17, (byte)0, (byte)0, 10500);
			}
			SpriteRenderer.queueText(categoryNames[tab], tabX + tab * 42 + 15, tabY + 9, (byte)0, 16777215, 10550);
		}

		drawTitleBar(baseX + 51, baseY + 199, 10500);
		drawSlotFrame(baseX, baseY, 10500, 7);
		// A 7-column grid of 35 cells, each 20 wide and 24 tall; the cursor and the item icons
		// below use the same spacing.
		drawGrid(baseX + 19, baseY + 66, 20, 24, 35, 7, 10500);
		// The grid cursor is drawn only on screen 51, which handleEquipKey enters on confirm; on
		// screen 50 only the tabs are active.
		if(GameCanvas2.screenId == 51)
			SpriteRenderer.queueImageRegion(9, 3, baseX + 19 + gridCursor % 7 * 20, baseY + 66 + gridCursor / 7 * 24, 20, 0, 20, 20, (byte)0, (byte)0, 10500);
		// Icons are drawn 2 pixels inside their cells at the same cell index the cursor uses, so
		// gridCursor lines up with shopItems[gridCursor].
		for(int slot = 0; slot < shopItems.length; slot++)
			drawItemSlot(baseX + 19 + 2 + slot % 7 * 20, baseY + 66 + 2 + slot / 7 * 24, shopItems[slot], 10500, false);

		drawPageArrows(-1, -1);
	}
}
