/*
 * Drives three linked in-game menus: a seven-tab bottom bar, a purchase list of up to five
 * entries, and a four-category item grid. Each menu has a draw routine and a key handler, and they
 * share static cursor fields, so a key press shows up on the next draw. In every handler -7 backs
 * out, -6 and -5 confirm, -4 and -3 step forward and back, and -2 and -1 step down and up. A
 * confirm either hands control to SceneManager.changeScene with a scene number or queues a dialog.
 * loadCategory fills the grid through openShop before the grid scene is shown.
 */
import java.util.Vector;

public final class MenuScreen {

	/**
	 * Panel origin relative to the view; drawArrows, drawShop and drawItemGrid add these offsets
	 * to Screen.viewX and Screen.viewY.
	 */
	private static int offsetX = 85;
	private static int offsetY = 41;

	/**
	 * Selected bottom tab, kept in 0 to 6 by the wrapping in handleKey.
	 */
	private static int menuIndex = 0;
	/**
	 * Call counter for tick, which increments it before testing. Starting from 1, the first tick
	 * gives 2 and hides the tabs, and the second gives 3 and shows them. After handleKey resets it
	 * to 0, two more ticks pass before the tabs return.
	 */
	private static int defaultState = 1;

	/**
	 * drawShop rewrites only the first value of a row: 64 for the highlighted row and 0 for the
	 * others.
	 */
	private static byte[][] tileData = new byte[][]{{0, 0, 64, 17}, {0, 18, 64, 17}, {0, 36, 64, 17}, {0, 54, 64, 17}, {0, 72, 64, 17}, {0, 90, 64, 17}};
	/**
	 * Order matches handleAction's cursor cases 0 to 4.
	 */
	private static String[] labelTexts = new String[]{"随身商店", "双倍经验", "金钱礼包", "爬剑飞行", "连升三级"};
	/**
	 * Set by the up key and cleared by the down key in handleAction; drawShop chooses its
	 * highlight branch by it.
	 */
	static boolean needsRedraw = false;
	static int cursor = 0;
	/**
	 * Highest row reached by the down key; the up key lowers it and pulls cursor down with it.
	 */
	static int maxCursor = 0;
	static int anchorX;
	private static byte[] rowOffsets = new byte[]{-3, -3, -3, 42, 42, 42};
	private static byte[] rowMarks = new byte[]{28, 48, 68, 28, 48, 68};
	private static String[] categoryNames = new String[]{"武器", "铠甲", "鞋子", "帽子", "饰品", "神器"};
	private static String[] characterIntros = new String[]{"从小在山上长大，与世隔绝。单纯，不解世事。仙力", "背负家族命运四处奔走的少女。刁蛮可爱，心地善良。仙力", "拥有特殊能力，身世迷离的神秘少女。大家闺秀，端庄大方。仙力"};
	private static int selectedRow;
	static int itemCursor = 0;
	static int lastAction2 = -1;
	private static byte[] flagBytes = new byte[]{1, 0, 2, 3};
	static int focusIndex;
	private static int pageOffset = 0;
	static int cursor2 = 0;
	private static byte[][] cellBuffers = new byte[][]{{0, 32, 16, 16}, {0, 32, 16, 16}, {0, 32, 16, 16}, {0, 32, 16, 16}, {0, 48, 16, 16},
			{0, 16, 16, 16}, {0, 16, 16, 16}, {0, 16, 16, 16}, {0, 32, 16, 16}, {0, 16, 16, 16}};
	static int selectedIndex = 0;
	private static byte[][] itemSpriteRects = new byte[][]{{16, 0, 16, 16}, {16, 16, 16, 16}, {16, 32, 16, 16}, {16, 48, 16, 16}, {0, 0, 16, 16},
			{0, 16, 16, 16}, {0, 32, 16, 16}, {0, 48, 16, 16}};
	private static int detailIndex = 0;
	private static int pendingTicks;
	private static int lastIndex = 0;
	private static int[] tabCounts = new int[]{0, 5, 6, 7};
	private static String[] detailLines;
	private static char[][] descText = new char[2][];
	static int optionCount;
	private static int flashStep;
	static boolean confirmOpen;
	private static int discountPercent;
	private static int helpIconId;
	private static int aboutIconId;
	private static int lastItem;
	private static int cursorIndex;
	private static boolean isBuying;
	static int scrollOffset;
	static byte lastAction = 0;
	static Vector cellList;
	static short[] itemIds;
	static short[] cellsB;
	private static int panelInset;
	static int itemCursor2;
	private static byte scrollStep = 4;
	static byte flag;
	static int frameCounter;
	static int costIndex;
	private static int slotCount = 0;
	private static byte panelLeft = 4;
	private static byte lastInset = 4;
	private static String[] helpLines;
	private static String[] aboutLines;
	private static short[][] buttonRects;
	static int pendingIndex = -1;

	static {
		// Tables built at load time that nothing reads afterwards.
		byte[] frameOrder = {0, 1, 2, 1};
		int[][][] portraitRects = {{{0, 0, 21, 43}, {21, 0, 21, 43}, {43, 0, 21, 43}},
				{{128, 0, 21, 39}, {149, 0, 19, 39}, {168, 0, 19, 39}},
				{{59, 0, 23, 39}, {83, 0, 23, 39}, {105, 0, 23, 39}}};
		byte[] walkOrder = {0, 1, 0, 2};
		String[] categoryNames1 = {"武器", "防具", "饰品", "杂类"};
		byte[] extraSlots = {4, 5};
		String[] systemMenuLabels = {"即时存档", "购买金钱", "连升三级", "三倍经验", "购买潜能", "帮    助", "设   置", "返回标题"};
		(new byte[1])[0] = 1;
		byte[] extraTabs = {6, 7, 8};
	}

	/**
	 * Moves element 0 below element 2 and keeps the span from element 1 of length element 3 inside
	 * element 2. For example, {5, 2, 4, 3} becomes {3, 1, 4, 3}. Math.max stops both values from
	 * going below 0 when element 2 is 0 or small.
	 */
	private static void clampBounds(int[] bounds) {
		if (bounds[0] >= bounds[2]) {
			bounds[0] = Math.max(0, bounds[2] - 1);
		}

		if (bounds[1] + bounds[3] > bounds[2]) {
			bounds[1] = Math.max(0, bounds[2] - bounds[3]);
		}
	}

	// Draws the footer; the seven bottom tabs only appear from the third call on.
	static void tick() {
		int x = Screen.viewX;
		int y = Screen.viewY;
		if (++defaultState < 3) {
			drawFooter();
		} else {
			drawFooter();

			// Tabs sit 21 pixels apart, starting 87 pixels right of the view, and the one equal to
			// menuIndex is drawn raised.
			for (int tabIndex = 0; tabIndex < 7; tabIndex++) {
				drawTab(tabIndex, x + 87 + tabIndex * 21, y + 240, tabIndex == MenuScreen.menuIndex);
			}

		}
	}

	static void handleKey(int keyCode) {
		switch (keyCode) {
			// Clears the tab and the tick counter before leaving, so the bar reopens on tab 0 with
			// the tabs hidden for two ticks.
			case -7:
				menuIndex = 0;
				defaultState = 0;
				SceneManager.changeScene((byte) 101);
				return;
			case -6:
			case -5:
				switch (menuIndex) {
					case 0: {
						SceneManager.changeScene((byte) 31);
						return;
					}
					case 1: {
						lastAction2 = 0;
						// Both lists are filled from GameData.inventory with type 17 before the
						// scene switch.
						initItemList(GameData.inventory, GameData.findUsableItems(1, (byte) 17), true);
						initItemCodes(GameData.inventory, GameData.findEquipsByType(new byte[]{17}), true);
						SceneManager.changeScene((byte) 32);
						return;
					}
					case 2: {
						// Flag 194 gates this scene; any other value only queues a notice dialog.
						if (ConfigFlags.flags[194] == 1) {
							SceneManager.changeScene((byte) 40);
						} else {
							String[] message = new String[]{"#D此功能暂未开放！"};
							SceneManager.queueDialog(message);
						}
						return;
					}
					case 3: {
						selectedIndex = 0;
						detailLines = null;
						SceneManager.changeScene((byte) 33);
						return;
					}
					case 4: {
						// A zero in flag 18 blocks this entry; otherwise the list is filled from
						// Sound before drawSelectedGame runs.
						if (ConfigFlags.flags[18] == 0) {
							String[] message = new String[]{"#D此功能暂未开放！"};
							SceneManager.queueDialog(message);
							return;
						}

						initItemList(Sound.itemList, Sound.getItems(0), true);
						drawSelectedGame();
						return;
					}
					case 5: {
						selectedIndex = 0;
						SceneManager.changeScene((byte) 85);
						return;
					}
					case 6: {
						selectedIndex = 0;
						cursor = 0;
						SceneManager.changeScene((byte) 29);
						return;
					}
				}
				return;
			case -4: {
				// Wraps 6 to 0; the -3 case below wraps 0 to 6.
				MenuScreen.menuIndex = MenuScreen.menuIndex == 6 ? 0 : MenuScreen.menuIndex + 1;
				return;
			}
			case -3: {
				MenuScreen.menuIndex = MenuScreen.menuIndex == 0 ? 6 : MenuScreen.menuIndex - 1;
				return;
			}
		}
	}

	/**
	 * Each tab's strip cell starts at index * 22. A selected tab draws the 32-pixel-tall cell from
	 * row 0, 13 pixels higher, over a backing image. An unselected tab draws the 16-pixel cell at
	 * strip row 34.
	 */
	private static void drawTab(int index, int x, int y, boolean selected) {
		if (selected) {
			CanvasUtil.drawImage(9, 36, x - 5, y - 48, (byte) 0, (byte) 0, 10500);
			CanvasUtil.drawRegion(9, 37, x, y - 35, index * 22, 0, 22, 32, (byte) 0, (byte) 0, 10500);
		} else {
			CanvasUtil.drawRegion(9, 37, x, y - 22, index * 22, 34, 22, 16, (byte) 0, (byte) 0, 10500);
		}

	}

	/**
	 * Draws the left piece when left is -1 and the right piece when right is -1; both callers here
	 * pass -1 for each.
	 */
	private static void drawArrows(int left, int right) {
		int x = Screen.viewX + offsetX;
		int y = Screen.viewY + offsetY;
		if (left == -1) {
			CanvasUtil.drawRegion(9, 16, x - 1, y + 155, 0, 0, 45, 17, (byte) 0, (byte) 0, 10500);
		}

		if (right == -1) {
			CanvasUtil.drawRegion(9, 16, x + 106, y + 155, 55, 0, 45, 17, (byte) 0, (byte) 0, 10500);
		}

	}

	public static void drawShop() {
		int x = Screen.viewX + offsetX;
		int y = Screen.viewY + offsetY;
		drawFrame(x - 5, y);
		CanvasUtil.drawImage(9, 71, x + 43, y - 5, (byte) 0, (byte) 0, 10500);
		drawSlider(selectedIndex, 5, x + 84 + 55, y + 42, 102, 10500);
		int top = y - 20;
		int left = x;
		// Only the first entry is offered unless flag 22 is set.
		int count = ConfigFlags.flags[22] == 1 ? labelTexts.length : 1;

		// Rows are 27 pixels apart: the button pair is drawn 92 pixels below top and the label 44
		// pixels below it.
		for (int row = 0; row < count; row++) {
			int highlightRow = cursor;
			int tileShift;
			// While cursor is inside the list, tileShift stays 0 and the cursor row is
			// highlighted. A cursor at or past count moves the highlight to row 3 and shifts the
			// cleared tileData row by 1 or 2.
			if (cursor < count) {
				tileShift = 0;
			} else if (cursor == count) {
				tileShift = 1;
				highlightRow = 3;
			} else {
				tileShift = 2;
				highlightRow = 3;
			}

			drawButtonPair(left + 21, top + 92 + row * 27, 0);

			CanvasUtil.drawString(labelTexts[row], left + 75, top + 42 + row * 27 + 2, (byte) 3, 9737364, 10500);
			if (row == highlightRow && !needsRedraw) {
				tileData[cursor][0] = 64;
				drawButtonPair(left + 21, top + 92 + highlightRow * 27, 1);
				CanvasUtil.drawString(labelTexts[highlightRow], left + 75, top + 42 + highlightRow * 27 + 2, (byte) 3, 16187136, 10500);
			} else if (row == highlightRow && needsRedraw) {
				tileData[cursor][0] = 64;
				drawButtonPair(left + 21, top + 92 + row * 27, 1);
				CanvasUtil.drawString(labelTexts[highlightRow], left + 75, top + 42 + highlightRow * 27 + 2, (byte) 3, 16187136, 10500);
			} else {
				tileData[row + tileShift][0] = 0;
			}
		}

		drawArrows(-1, -1);
	}

	static void handleAction(int keyCode) {
		// Mirrors drawShop's row count, so the down key cannot move past the drawn rows.
		int limit = ConfigFlags.flags[22] == 1 ? 5 : 1;
		switch (keyCode) {
			case -7:
				SceneManager.changeScene((byte) 103);
				return;
			case -6:
			case -5:
				switch (cursor) {
					case 0: {
						MenuScreen.loadCategory(0);
						MenuScreen.lastAction2 = 0;
						SceneManager.changeScene((byte) 50);
						return;
					}
					case 1: {
						// The entry goes ahead only while its EffectPlayer.smsCount slot is
						// nonzero; case 3 below works the same way.
						if (EffectPlayer.smsCount[1] != 0) {
							EffectPlayer.selectIndex(1);
							return;
						}
						SceneManager.queueDialog(new String[]{"您已经购买过此项"});
						return;
					}
					case 2: {
						// Gold at or above 999999 blocks the purchase with a dialog instead.
						if (GameData.gold < 999999) {
							EffectPlayer.selectIndex(2);
							return;
						}

						SceneManager.queueDialog(new String[]{"您的金币已达到上限", "无需购买金币"});
						return;
					}
					case 3: {
						if (EffectPlayer.smsCount[3] != 0) {
							EffectPlayer.selectIndex(3);
							return;
						}
						SceneManager.queueDialog(new String[]{"您已经购买过此项"});
						return;
					}
					case 4: {
						boolean canLevelUp = false;

						// Enabled as soon as one party member is below level 99; this entry passes
						// 7, not its own cursor value, to selectIndex.
						for (byte member = 0; member < GameData.partyIndexes.length; member++) {
							if (GameData.players[GameData.partyIndexes[member]].level < 99) {
								canLevelUp = true;
								break;
							}
						}

						if (canLevelUp) {
							EffectPlayer.selectIndex(7);
							return;
						}

						SceneManager.queueDialog(new String[]{"您的等级已达到上限", "无需购买等级"});
						return;
					}
					default: {
						return;
					}
				}
			case -2: {
				// Down stops at limit - 1 and drags maxCursor up with it, so maxCursor never falls
				// below cursor here.
				if (cursor < limit - 1) {
					cursor++;
				}

				if (cursor >= maxCursor) {
					maxCursor = cursor;
				}

				needsRedraw = false;
				return;
			}
			case -1: {
				// Up lowers maxCursor and then clamps cursor to it. For example, cursor 3 and
				// maxCursor 3 both become 2.
				if (maxCursor > 0) {
					maxCursor--;
				}

				if (maxCursor < cursor) {
					cursor = maxCursor;
				}

				needsRedraw = true;
				return;
			}
			default:
				return;
		}
	}

	/**
	 * Cycles the grid through categories 0 to 3 held in lastAction2, reloading on every step.
	 * Confirm reloads the current category and enters scene 51, where drawItemGrid shows the cell
	 * cursor.
	 */
	static void handleTabKey(int keyCode) {
		switch (keyCode) {
			case -7:
				lastAction2 = 0;
				cursor = 0;
				SceneManager.changeScene((byte) 59);
				return;
			case -6:
			case -5:
				MenuScreen.loadCategory(MenuScreen.lastAction2);
				SceneManager.changeScene((byte) 51);
				return;
			case -4: {
				int next;
				// Wraps 3 to 0; the -3 case wraps 0 to 3.
				if (lastAction2 == 3) {
					next = 0;
				} else {
					next = lastAction2 + 1;
					lastAction2 = next;
				}

				lastAction2 = next;

				MenuScreen.loadCategory(next);
				return;
			}
			case -3: {
				int previous;
				if (lastAction2 == 0) {
					previous = 3;
				} else {
					previous = lastAction2 - 1;
					lastAction2 = previous;
				}

				lastAction2 = previous;

				MenuScreen.loadCategory(previous);
				return;
			}
		}
	}

	/**
	 * Categories 0 to 2 open with first argument 1 and follow with buildItemText(0). Category 3
	 * opens with 0 and follows with showItemInfo. All four pass 200.
	 */
	private static void loadCategory(int category) {
		switch (category) {
			case 0: {
				openShop(1, new short[]{3, 5, 7, 9, 11, 13, 15, 23, 25, 27, 29, 31, 33, 35, 45, 47, 49, 51, 53, 55}, 200);
				buildItemText(0);
				return;
			}
			case 1: {
				openShop(1, new short[]{62, 63, 64, 65, 66, 67, 69, 70, 74, 75, 76, 77, 78, 79, 80, 81, 82, 86, 87, 88, 89, 90, 91, 92, 93, 94}, 200);
				buildItemText(0);
				return;
			}
			case 2: {
				openShop(1, new short[]{97, 98, 99, 100, 101}, 200);
				buildItemText(0);
				return;
			}
			case 3: {
				openShop(0, new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 25}, 200);
				showItemInfo();
				return;
			}
			default:
				return;
		}
	}

	// Moves the cursor over a 7 x 5 grid of item cells (indices 0 to 34), wrapping at the edges.
	static void handleItemKey2(int keyCode) {
		switch (keyCode) {
			case -7:
				selectedIndex = 0;
				SceneManager.changeScene((byte) 50);
				return;
			case -6:
			case -5:
				// The grid always has 35 cells, but itemIds can be shorter, so a confirm on an
				// empty cell does nothing.
				if (selectedIndex >= itemIds.length) {
					return;
				}

				itemCursor2 = selectedIndex;
				selectItem(itemIds[selectedIndex], true);
				return;
			case -4: {
				selectedIndex = selectedIndex == 34 ? 0 : ++selectedIndex;
				showItemInfo();
				return;
			}
			case -3: {
				selectedIndex = selectedIndex == 0 ? 34 : --selectedIndex;
				showItemInfo();
				return;
			}
			case -2: {
				// From the last row (28 to 34) down wraps to the same column of row 0, so 30 gives
				// 2. Elsewhere it adds 7, so 10 gives 17.
				selectedIndex = 34 - selectedIndex < 7 ? selectedIndex % 7 : selectedIndex + 7;
				showItemInfo();
				return;
			}
			case -1: {
				// From row 0 up wraps to row 4, so 2 gives 30; elsewhere it subtracts 7.
				selectedIndex = selectedIndex < 7 ? selectedIndex + 28 : selectedIndex - 7;
				showItemInfo();
				return;
			}
		}
	}

	public static void drawItemGrid() {
		int x = Screen.viewX + offsetX;
		int y = Screen.viewY + offsetY;
		int tab = lastAction2;
		int tabY = y - 1;
		int tabX = x - 12;

		// Tabs are 37 pixels apart; the current one uses the raised strip rows and gets a marker
		// beneath it.
		for (int tabIndex = 0; tabIndex < 4; tabIndex++) {
			if (tabIndex == tab) {
				CanvasUtil.drawRegion(9, 2, tabX + tab * 37 + 12, tabY + 10, 0, 17, 38, 17, (byte) 0, (byte) 0, 10500);
				CanvasUtil.drawRegion(9, 102, tabX + tab * 37 + 19, tabY + 11, tab * 26, 13, 26, 13, (byte) 0, (byte) 0, 10500);
				// frameCount % 4 / 2 cycles 0, 0, 1, 1, so the marker bobs by one pixel every two
				// frames.
				CanvasUtil.drawImage(9, 75, tabX + tab * 37 + 12 - 3, tabY + 10 + 15 + GMIDlet.frameCount % 4 / 2, (byte) 0, (byte) 0, 10501);
			} else {
				CanvasUtil.drawRegion(9, 2, tabX + tabIndex * 37 + 12, tabY + 10, 0, 0, 38, 17, (byte) 0, (byte) 0, 10500);
				CanvasUtil.drawRegion(9, 102, tabX + tabIndex * 37 + 19, tabY + 11, tabIndex * 26, 0, 26, 13, (byte) 0, (byte) 0, 10500);
			}
		}

		drawMoneyBar(x + 7 + 38, y + 155);
		drawSubMenuPanel(x, y, 7);
		// 35 cells in 7 columns, each 20 by 24 pixels, matching the index math in handleItemKey2.
		drawTileGrid(x + 6, y + 30, 20, 24, 35, 7, 10500);
		if (SceneManager.sceneState == 51) {
			// Cell n sits at column n % 7 and row n / 7. For example, index 9 is drawn at x + 47,
			// y + 54.
			CanvasUtil.drawRegion(9, 3, x + 7 + selectedIndex % 7 * 20, y + 30 + selectedIndex / 7 * 24, 20, 0, 20, 20, (byte) 0, (byte) 0, 10500);
		}

		for (int index = 0; index < itemIds.length; index++) {
			// Item icons are inset 2 pixels inside their cells and follow the same layout as the
			// cursor.
			drawListItem(x + 7 + 2 + index % 7 * 20, y + 30 + 2 + index / 7 * 24, itemIds[index], 10500);
		}

		drawArrows(-1, -1);
	}

}
