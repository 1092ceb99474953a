/*
 * Runs the bag and item screens of a menu. It draws a paged 7x5 icon grid of bag entries, small
 * option boxes and a party-member picker, and it turns soft-key and D-pad command codes into
 * cursor moves and GameCanvas state changes. Every method shares the static fields: messageQueue holds
 * bag entries as short arrays whose element 1 is an item id, while itemIds and itemPrices hold
 * positions in messageQueue. Handlers that use or equip an item rebuild those lists through
 * setItemList/setGoodsList before switching state, because the drawing methods read the same
 * fields again on every frame.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class BattleState extends Canvas implements Runnable {


	/**
	 * Draws one 7x5 page of the item grid with counts and the label of the selected item.
	 * @param x top-left X
	 * @param y top-left Y
	 */
	static void drawItemList(int x, int y) {
		// Start of the 35-slot page that holds the cursor: cursorIndex 40 gives 35, so slots 35 to
		// 69 are drawn.
		int pageStart = cursorIndex / 35 * 35;
		for (int i = pageStart; i < pageStart + 35; i++) {
			if (GameCanvas.screenState != 32) {
				// Places the cursor sprite at column cursorIndex%7 and row cursorIndex%35/7;
				// frameCount%4/2 moves it by 0 or 1 pixel for a bob.
				SpriteRenderer.addImage(9, 75, x - 4 + cursorIndex % 7 * 20, y + 8 + cursorIndex % 35 / 7 * 24 + GMIDlet.frameCount % 4 / 2, (byte) 0, (byte) 0, 10580);
			}
			// Slots past the end of itemIds stay empty, so a short list leaves the rest of the
			// page blank.
			if (i < itemIds.length) {
				// The item id in element 1 of the entry goes through indexOf twice, once for the
				// icon definition and once for the type whose stack count is shown.
				short itemIndex = DatabaseReaders.indexOf(((short[]) messageQueue.elementAt(itemIds[i]))[1]);
				short itemTypeIndex = DatabaseReaders.indexOf(itemIndex);
				short itemCount = DatabaseReaders.countItemKind(DatabaseReaders.kindOf(itemIndex), itemTypeIndex);
				byte iconId = DatabaseReaders.consumableDefs[itemIndex].maxRarity;
				// Slot i sits at column i%7 (20 px wide) and row i%35/7 (24 px tall): i = 12 gives
				// x+97, y+23.
				drawIcon(x + i % 7 * 20 - 3, y + i % 35 / 7 * 24 - 1, 10500, iconId);
				SpriteRenderer.addNumber(itemCount, 9, 11, x + i % 7 * 20 + 13, y + 14 + i % 35 / 7 * 24, 10, 1, (byte) 8, 10500);
				if (i == cursorIndex && GameCanvas.screenState != 32) {
					int detailY = detailLines.length * GameCanvas.fontHeight + 30;
					// Only the selected slot gets its label, placed just under its row; the label
					// is left out in state 32.
					drawItemTooltip(DatabaseReaders.consumableDefs[itemTypeIndex], y + i % 35 / 7 * 24 + 20, detailY, 10590);
				}
			}
		}
	}

	/**
	 * Draws the item grid page shifted up 5 pixels.
	 * @param x top-left X
	 * @param y top-left Y (shifted)
	 */
	static void drawItemListShifted(int x, int y) {
		// Same page start as drawItemList. The two grid methods differ only by the 5-pixel upward
		// shift, so any layout change must be made in both.
		int pageStart = cursorIndex / 35 * 35;
		y -= 5;
		for (int i = pageStart; i < pageStart + 35; i++) {
			if (GameCanvas.screenState != 32) {
				SpriteRenderer.addImage(9, 75, x - 4 + cursorIndex % 7 * 20, y + 8 + cursorIndex % 35 / 7 * 24 + GMIDlet.frameCount % 4 / 2, (byte) 0, (byte) 0, 10580);
			}
			if (i < itemIds.length) {
				short itemIndex = DatabaseReaders.indexOf(((short[]) messageQueue.elementAt(itemIds[i]))[1]);
				short itemTypeIndex = DatabaseReaders.indexOf(itemIndex);
				short itemCount = DatabaseReaders.countItemKind(DatabaseReaders.kindOf(itemIndex), itemTypeIndex);
				byte iconId = DatabaseReaders.consumableDefs[itemIndex].maxRarity;
				drawIcon(x + i % 7 * 20 - 3, y + i % 35 / 7 * 24 - 1, 10500, iconId);
				SpriteRenderer.addNumber(itemCount, 9, 11, x + i % 7 * 20 + 13, y + 14 + i % 35 / 7 * 24, 10, 1, (byte) 8, 10500);
				if (i == cursorIndex && GameCanvas.screenState != 32) {
					int detailY = detailLines.length * GameCanvas.fontHeight + 30;
					drawItemTooltip(DatabaseReaders.consumableDefs[itemTypeIndex], y + i % 35 / 7 * 24 + 20, detailY, 10590);
				}
			}
		}
	}

	/**
	 * Handles input on the item category tabs (soft keys + D-pad).
	 * @param command input command code
	 */
	static void onPageCommand(int command) {
		// Four tabs; -4 and -3 wrap among them.
		int pageCount = 4;
		switch (command) {
		case -7:
			// -7 leaves the tab bar with shopTab reset to -1 and returns to state 3.
			shopTab = -1;
			GameCanvas.setState((byte) 3);
			break;
		case -6:
		case -5:
			// Confirm opens the view for the current tab. Tab 0 loads details for itemCount;
			// the other tabs only refresh the detail text first.
			if (shopTab == 0) {
				buildTreasureDetail(itemCount);
				GameCanvas.setState((byte) 36);
			} else if (shopTab == 1) {
				refreshDetail();
				GameCanvas.setState((byte) 60);
			} else if (shopTab == 2) {
				refreshDetail();
				GameCanvas.setState((byte) 83);
			} else if (shopTab == 3) {
				refreshDetail();
				GameCanvas.setState((byte) 84);
			}
			break;
		case -4:
			// -4 advances with wrap (3 goes to 0) and then falls through into the -3 block. The
			// command check there stops a second move, so both directions reach the list rebuild.
			shopTab = shopTab == pageCount - 1 ? 0 : ++shopTab;
		case -3:
			if (command == -3) {
				shopTab = shopTab == 0 ? pageCount - 1 : --shopTab;
			}
			switch (shopTab) {
			case 0:
				// Tab 0 fills both lists: items not of kind 17 for the grid, and equipment of type
				// 17 for itemPrices.
				setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemsExcludingKind(1, (byte) 17), true);
				setGoodsList(DatabaseReaders.bagItems, DatabaseReaders.findEquipmentByType(new byte[] { 17 }), true);
				break;
			case 1:
				setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemsOfCategory(0, ItemCategory.REFINE_CODES), true);
				break;
			case 2:
				setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemsOfCategory(0, ItemCategory.SHOP_CODES), true);
				for (int i = 0; i < itemIds.length; i++) {
					short[] entry = (short[]) messageQueue.elementAt(itemIds[i]);
					ItemCategory itemType = DatabaseReaders.consumableDefs[DatabaseReaders.indexOf(entry[1])];
				}
				break;
			case 3:
				setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemsOfCategory(0, ItemCategory.TASK_CODES), true);
				break;
			}
			break;
		}
	}

	/**
	 * Handles input on the inventory/bag cursor grid.
	 * @param command input command code
	 */
	static void onCursorCommand(int command) {
		// One page of 7 columns by 5 rows, so indices run from 0 to 34 and drawItemList's page
		// start stays 0.
		int pageCount = 1;
		int columns = 7;
		int rows = 5;
		switch (command) {
		case -7:
			cursorIndex = 0;
			GameCanvas.setState((byte) 32);
			break;
		case -6:
		case -5:
			// Confirm goes to state 61 only when the cursor is on an occupied slot.
			if (cursorIndex < itemIds.length) {
				GameCanvas.setState((byte) 61);
			}
			break;
		case -4:
			// Left and right wrap across the whole grid: 34 goes to 0, and 0 goes back to 34.
			cursorIndex = cursorIndex == columns * rows * pageCount - 1 ? 0 : ++cursorIndex;
			break;
		case -3:
			cursorIndex = cursorIndex == 0 ? columns * rows * pageCount - 1 : --cursorIndex;
			break;
		case -2:
			// Down from the last row (34 - cursor < 7, so cursor >= 28) wraps to the same column
			// in the top row: 30 goes to 2. Otherwise the cursor moves 7 ahead.
			cursorIndex = (columns * rows * pageCount - 1 - cursorIndex) < columns ? cursorIndex % columns : cursorIndex + columns;
			break;
		case -1:
			// Up from the top row goes to the same column in the bottom row: 2 goes to 2 + 7*4 =
			// 30.
			cursorIndex = cursorIndex < columns ? cursorIndex + columns * (rows * pageCount - 1) : cursorIndex - columns;
			break;
		}
		// Runs after every command, back included, so the detail text always matches cursorIndex.
		refreshDetail();
	}

	/**
	 * Handles input on the item cursor grid; confirming looks up the selected item first.
	 * @param command input command code
	 */
	static void onCursorAction(int command) {
		// Navigation matches onCursorCommand; only the confirm branch differs.
		int pageCount = 1;
		int columns = 7;
		int rows = 5;
		switch (command) {
		case -7:
			cursorIndex = 0;
			GameCanvas.setState((byte) 32);
			break;
		case -6:
		case -5:
			if (cursorIndex < itemIds.length) {
				DatabaseReaders.indexOf(((short[]) messageQueue.elementAt(itemIds[cursorIndex]))[1]);
				GameCanvas.setState((byte) 61);
			}
			break;
		case -4:
			cursorIndex = cursorIndex == columns * rows * pageCount - 1 ? 0 : ++cursorIndex;
			break;
		case -3:
			cursorIndex = cursorIndex == 0 ? columns * rows * pageCount - 1 : --cursorIndex;
			break;
		case -2:
			cursorIndex = (columns * rows * pageCount - 1 - cursorIndex) < columns ? cursorIndex % columns : cursorIndex + columns;
			break;
		case -1:
			cursorIndex = cursorIndex < columns ? cursorIndex + columns * (rows * pageCount - 1) : cursorIndex - columns;
			break;
		}
		refreshDetail();
	}

	/**
	 * Handles cursor movement on the item grid without a confirm action.
	 * @param command input command code
	 */
	static void onTabCommand(int command) {
		// Navigation matches onCursorCommand; confirm keys do nothing here except refresh the
		// detail text.
		int pageCount = 1;
		int columns = 7;
		int rows = 5;
		switch (command) {
		case -7:
			cursorIndex = 0;
			GameCanvas.setState((byte) 32);
			break;
		case -4:
			cursorIndex = cursorIndex == columns * rows * pageCount - 1 ? 0 : ++cursorIndex;
			break;
		case -3:
			cursorIndex = cursorIndex == 0 ? columns * rows * pageCount - 1 : --cursorIndex;
			break;
		case -2:
			cursorIndex = (columns * rows * pageCount - 1 - cursorIndex) < columns ? cursorIndex % columns : cursorIndex + columns;
			break;
		case -1:
			cursorIndex = cursorIndex < columns ? cursorIndex + columns * (rows * pageCount - 1) : cursorIndex - columns;
			break;
		}
		refreshDetail();
	}

	/**
	 * Draws the option panel for the selected equipment.
	 */
	public static void drawSellPanel() {
		int baseX = Camera.viewX + offsetX;
		int baseY = Camera.viewY + offsetY;
		int color = 10700;
		short[] entry = null;
		// The entry is chosen by state: 63 reads the grid (itemIds/cursorIndex) and 79 reads the
		// equipment list (itemPrices/itemCount). The panel expects one of these two states.
		switch (GameCanvas.screenState) {
		case 63:
			entry = (short[]) messageQueue.elementAt(itemIds[cursorIndex]);
			break;
		case 79:
			entry = (short[]) messageQueue.elementAt(itemPrices[itemCount]);
			break;
		}
		Equipment equip = DatabaseReaders.equipDefs[DatabaseReaders.indexOf(entry[1])];
		int[] options = { 0, 1, 2 };
		// Option 1 is left out when the equipment has no positive bonusStat or its kind is 2.
		// handleOptionCommand applies the same test so that listTop points at the same row.
		if (equip.bonusStat <= 0 || equip.kind == 2) {
			options = new int[] { 0, 2 };
		}
		// The box is 17 px tall per option: 51 for three options, 34 for two.
		SpriteRenderer.addBorder(baseX + 69, baseY + 92, 38, 17 * options.length, 3410689, 10995554, color);
		if (GameCanvas.screenState != 34) {
			drawOptionList(baseX + 52 + 17, baseY + 72 + 22, options, color);
		}
	}

	/**
	 * Draws a vertical option list.
	 * @param x top-left X
	 * @param y top-left Y
	 * @param options array of option indices
	 * @param color rendering color
	 */
	static void drawOptionList(int x, int y, int[] options, int color) {
		for (int i = 0; i < options.length; i++) {
			// The highlighted row uses the framed box and the 14-px-tall upper strip of image 22.
			// Other rows use the 11-px strip below it, shifted 2 px down.
			if (listTop == i) {
				SpriteRenderer.addFramedBox(9, 33, x + 2, y + 1 + i * 16, 35, 14, true, color);
				// The source x is options[i]*25+24, so option id 2 reads the 25-px column at x 74.
				SpriteRenderer.addImageRegion(9, 22, x + 7, y + 1 + i * 16, options[i] * 25 + 24, 0, 25, 14, (byte) 0, (byte) 0, color);
			} else {
				SpriteRenderer.addImageRegion(9, 22, x + 7, y + 3 + i * 16, options[i] * 25 + 24, 14, 25, 11, (byte) 0, (byte) 0, color);
			}
		}
	}

	/**
	 * Handles input on the equipment option panel.
	 * @param command input command code
	 */
	static void handleOptionCommand(int command) {
		// State 63 means the entry came from the item grid; any other state uses the equipment
		// list.
		boolean fromList = GameCanvas.screenState == 63;
		short[] list = fromList ? itemIds : itemPrices;
		int index = fromList ? cursorIndex : itemCount;
		short[] entry = (short[]) messageQueue.elementAt(list[index]);
		Equipment equip = DatabaseReaders.equipDefs[DatabaseReaders.indexOf(entry[1])];
		// Must stay identical to the options built in drawSellPanel, or listTop will select a row
		// that was not shown.
		int[] options = { 0, 1, 2 };
		if (equip.bonusStat <= 0 || equip.kind == 2) {
			options = new int[] { 0, 2 };
		}
		int count = options.length;
		switch (command) {
		case -7:
			listTop = 0;
			GameCanvas.setState(GameCanvas.previousState);
			break;
		case -6:
		case -5:
			// listTop is mapped through options, so with {0, 2} row 1 runs option 2.
			switch (options[listTop]) {
			case 0:
				GameCanvas.setState((byte) 96);
				break;
			case 1:
				if (fromList) {
					// For a grid entry, option 1 calls sellItem and moves to state 77. From the
					// equipment list it locks transitions and moves to state 80.
					buildUpgradeDetail(equip);
					GameCanvas.setState((byte) 77);
				} else {
					SpriteRenderer.setTransitionLocked(true);
					GameCanvas.setState((byte) 80);
				}
				break;
			case 2:
				if (fromList) {
					loadItemInfo(itemIds[cursorIndex]);
					GameCanvas.setState((byte) 58);
				} else {
					// For the equipment list, option 2 shows a one-line message and stays in the
					// same state.
					GameCanvas.queueDialog(new String[] { "不能出售" });
				}
				break;
			}
			break;
		case -2:
			listTop = listTop == count - 1 ? 0 : ++listTop;
			break;
		case -1:
			listTop = listTop == 0 ? count - 1 : --listTop;
			break;
		}
	}

	/**
	 * Draws the party slot panel with active cursor highlight.
	 * @param row currently selected party row
	 */
	static void drawSlotPanel(int row) {
		int panelX = Camera.viewX + offsetX + 21;
		int panelY = Camera.viewY + offsetY + 18;
		Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
		int color = 11000;
		// The background depends on party size. One member gets two halves of image 41, 28 px
		// apart with the second flagged 1. Two members get an 80-px frame, and more get a 100-px
		// frame.
		if (DatabaseReaders.partyIndices.length == 1) {
			SpriteRenderer.addImageRegion(9, 41, panelX + 30, panelY + 40, 0, 0, 50, 60, (byte) 0, (byte) 0, color);
			SpriteRenderer.addImageRegion(9, 41, panelX + 30 + 28, panelY + 40, 0, 0, 50, 60, (byte) 0, (byte) 1, color);
		} else if (DatabaseReaders.partyIndices.length == 2) {
			drawFrame(panelX + 30, panelY + 40, 77, 80, color);
		} else {
			drawFrame(panelX + 30, panelY + 40, 77, 100, color);
		}
		for (int i = 0; i < DatabaseReaders.partyIndices.length; i++) {
			// Rows sit 20 px apart. The selected row takes its 44-px name strip from
			// partyIndices[activeRoleIndex] at source y 0, and the others take strip i at source y
			// 13.
			if (i == row) {
				SpriteRenderer.addImageRegion(9, 2, panelX + 44, panelY + 45 + row * 20, 38, 17, 50, 17, (byte) 0, (byte) 0, color);
				SpriteRenderer.addImageRegion(9, 65, panelX + 49, panelY + 46 + row * 20, DatabaseReaders.partyIndices[activeRoleIndex] * 44, 0, 44, 13, (byte) 0, (byte) 0, color);
			} else {
				SpriteRenderer.addImageRegion(9, 2, panelX + 44, panelY + 45 + i * 20, 38, 0, 50, 17, (byte) 0, (byte) 0, color);
				SpriteRenderer.addImageRegion(9, 65, panelX + 49, panelY + 46 + i * 20, i * 44, 13, 44, 13, (byte) 0, (byte) 0, color);
			}
		}
		// The stats block moves down 21 px for each member after the first, so it stays below the
		// rows.
		drawItemDetails(panelX, panelY - 42 + (DatabaseReaders.partyIndices.length - 1) * 21, color, DatabaseReaders.partyIndices[activeRoleIndex]);
	}

	/**
	 * Draws a multi-layer rectangular frame.
	 * @param x top-left X
	 * @param y top-left Y
	 * @param width frame width
	 * @param height frame height
	 * @param color rendering color
	 */
	static void drawFrame(int x, int y, int width, int height, int color) {
		// Four filled rectangles, each inset by one more pixel, make the layered border; the
		// corner pieces are drawn over them afterwards.
		SpriteRenderer.addRect(x, y, width, height, true, (byte) 0, 327725, color);
		SpriteRenderer.addRect(x + 1, y + 1, width - 2, height - 2, true, (byte) 0, 3788253, color);
		SpriteRenderer.addRect(x + 2, y + 2, width - 4, height - 4, true, (byte) 0, 327725, color);
		SpriteRenderer.addRect(x + 3, y + 3, width - 6, height - 6, true, (byte) 0, 664138, color);
		SpriteRenderer.addImageRegion(7, 41, x, y, 0, 0, 9, 12, (byte) 0, (byte) 0, color);
		// The right-hand corners start at x + width - 9 to fit the 9-px piece: width 77 puts them
		// at x+68.
		SpriteRenderer.addImageRegion(7, 41, x + width - 9, y, 0, 0, 9, 12, (byte) 0, (byte) 1, color);
		SpriteRenderer.addImageRegion(7, 41, x, y + height, 0, 40, 9, 12, (byte) 2, (byte) 0, color);
		SpriteRenderer.addImageRegion(7, 41, x + width - 9, y + height, 0, 40, 9, 12, (byte) 2, (byte) 1, color);
	}

	/**
	 * Draws a standard rectangular panel with borders at the given position.
	 * @param x top-left X
	 * @param y top-left Y
	 * @param width panel width
	 * @param height panel height
	 * @param color rendering color
	 */
	static void drawPanel(int x, int y, int width, int height, int color) {
		// Three nested fills, followed by 16x16 corner pieces from image 113 at each corner.
		SpriteRenderer.addRect(x, y, width, height, true, (byte) 0, 8307382, color);
		SpriteRenderer.addRect(x + 1, y + 1, width - 2, height - 2, true, (byte) 0, 601666, color);
		SpriteRenderer.addRect(x + 2, y + 2, width - 4, height - 4, true, (byte) 0, 147267, color);
		SpriteRenderer.addImageRegion(9, 113, x, y, 0, 0, 16, 16, (byte) 0, (byte) 0, color);
		SpriteRenderer.addImageRegion(9, 113, x + width - 16, y, 0, 0, 16, 16, (byte) 0, (byte) 1, color);
		SpriteRenderer.addImageRegion(9, 113, x, y + height, 16, 0, 16, 16, (byte) 2, (byte) 0, color);
		SpriteRenderer.addImageRegion(9, 113, x + width - 16, y + height, 16, 0, 16, 16, (byte) 2, (byte) 1, color);
	}

	/**
	 * Draws the hero's HP and defense bars with their numbers.
	 * @param x top-left X
	 * @param y top-left Y
	 * @param color rendering color
	 * @param heroIndex index of the selected hero in DatabaseReaders.heroes
	 */
	static void drawItemDetails(int x, int y, int color, int heroIndex) {
		SpriteRenderer.addImageRegion(9, 6, x + 33, y + 105, 0, 0, 13, 26, (byte) 0, (byte) 0, color);
		SpriteRenderer.addImageRegion(9, 51, x + 47, y + 113, 0, 6, 57, 4, (byte) 0, (byte) 0, color);
		// Bar width scales to 54 px: hp 30 of maxHp 120 gives 30*54/120 = 13. maxHp, and defense
		// below, must be non-zero.
		SpriteRenderer.addImageRegion(9, 51, x + 48, y + 114, 0, 0, DatabaseReaders.heroes[heroIndex].hp * 54 / DatabaseReaders.heroes[heroIndex].maxHp, 2, (byte) 0, (byte) 0, color);
		// The current value and the maximum sit on either side of a separator glyph at x+73.
		SpriteRenderer.addNumber(DatabaseReaders.heroes[heroIndex].hp, 9, 11, x + 67, y + 114, 10, 0, (byte) 8, color);
		SpriteRenderer.addImageRegion(9, 11, x + 73, y + 114, 61, 0, 4, 7, (byte) 8, (byte) 0, color);
		SpriteRenderer.addNumber(DatabaseReaders.heroes[heroIndex].maxHp, 9, 11, x + 78, y + 114, 10, 0, (byte) 2, color);
		SpriteRenderer.addImageRegion(9, 51, x + 47, y + 126, 0, 6, 57, 4, (byte) 0, (byte) 0, color);
		SpriteRenderer.addImageRegion(9, 51, x + 48, y + 127, 0, 2, DatabaseReaders.heroes[heroIndex].currentDefense * 54 / DatabaseReaders.heroes[heroIndex].defense, 2, (byte) 0, (byte) 0, color);
		SpriteRenderer.addNumber(DatabaseReaders.heroes[heroIndex].currentDefense, 9, 11, x + 67, y + 127, 10, 0, (byte) 8, color);
		SpriteRenderer.addImageRegion(9, 11, x + 73, y + 127, 61, 0, 4, 7, (byte) 8, (byte) 0, color);
		SpriteRenderer.addNumber(DatabaseReaders.heroes[heroIndex].defense, 9, 11, x + 78, y + 127, 10, 0, (byte) 2, color);
	}

	/**
	 * Handles input on the slot panel (party member selection).
	 * @param command input command code
	 */
	static void handleSlotCommand(int command) {
		int count = DatabaseReaders.partyIndices.length;
		switch (command) {
		case -7:
			activeRoleIndex = 0;
			// Back resets the member cursor and returns to the screen that opened the picker:
			// state 70 from the grid, 36 from the equipment list.
			switch (GameCanvas.previousState) {
			case 63:
				GameCanvas.setState((byte) 70);
				break;
			case 79:
				GameCanvas.setState((byte) 36);
				break;
			}
			break;
		case -6:
		case -5: {
			Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
			switch (GameCanvas.previousState) {
			// From the grid, confirm builds the stat differences for the chosen member against the
			// listed equipment and moves to state 81.
			case 63: {
				if (cursorIndex >= itemIds.length) {
					return;
				}
				short[] entry = (short[]) messageQueue.elementAt(itemIds[cursorIndex]);
				loadShopDetails(hero, DatabaseReaders.equipDefs[DatabaseReaders.indexOf(entry[1])]);
				GameCanvas.setState((byte) 81);
				break;
			}
			case 79: {
				if (cursorIndex >= itemPrices.length) {
					return;
				}
				short[] entry = (short[]) messageQueue.elementAt(itemPrices[itemCount]);
				// Equips the bag entry on the member in the slot given by the item's quality. Both
				// lists are rebuilt afterwards because the bag contents have changed.
				DatabaseReaders.tryEquipFromBag(hero, Equipment.getCategoryType(DatabaseReaders.equipDefs[DatabaseReaders.indexOf(entry[1])].quality), itemPrices[itemCount]);
				setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemsExcludingKind(1, (byte) 17), true);
				setGoodsList(DatabaseReaders.bagItems, DatabaseReaders.findEquipmentByType(new byte[] { 17 }), true);
				buildTreasureDetail(itemCount);
				GameCanvas.setState((byte) 36);
				activeRoleIndex = 0;
				break;
			}
			}
			// Runs after either branch, so the member's stats show the change before the next
			// draw.
			hero.refreshStats();
			break;
		}
		case -2:
			// Down and up wrap over the party: with three members, 2 goes to 0.
			activeRoleIndex = activeRoleIndex == count - 1 ? 0 : ++activeRoleIndex;
			break;
		case -1:
			activeRoleIndex = activeRoleIndex == 0 ? count - 1 : --activeRoleIndex;
			break;
		}
	}

	/**
	 * Handles input when using the selected item on a party member.
	 * @param command input command code
	 */
	static void handleConfirmCommand(int command) {
		int count = DatabaseReaders.partyIndices.length;
		switch (command) {
		case -7:
			activeRoleIndex = 0;
			GameCanvas.setState((byte) 83);
			break;
		case -6:
		case -5:
			if (itemIds == null) {
				return;
			}
			// Applies the item to the selected member and removes one from its stack before the
			// list is rebuilt.
			DatabaseReaders.applyItemEffect((short[]) messageQueue.elementAt(itemIds[cursorIndex]), DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]]);
			DatabaseReaders.reduceStack(itemIds[cursorIndex], 1);
			// The current tab's list is rebuilt so that a stack used up is removed from the grid.
			// Only tab 2 passes true.
			switch (shopTab) {
			case 0:
				setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemIndices(categoryOrder[shopTab]), false);
				break;
			case 1:
				setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemsOfCategory(0, ItemCategory.REFINE_CODES), false);
				break;
			case 2:
				setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemsOfCategory(0, ItemCategory.SHOP_CODES), true);
				break;
			case 3:
				setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemsOfCategory(0, ItemCategory.TASK_CODES), false);
				break;
			}
			// The cursor is left where it was, so the detail text is refreshed for whatever item
			// now sits in that slot.
			refreshDetail();
			activeRoleIndex = 0;
			GameCanvas.setState((byte) 83);
			break;
		case -2:
			activeRoleIndex = activeRoleIndex == count - 1 ? 0 : ++activeRoleIndex;
			break;
		case -1:
			activeRoleIndex = activeRoleIndex == 0 ? count - 1 : --activeRoleIndex;
			break;
		}
	}

	/**
	 * Handles input on the consumable item use-on-hero panel.
	 * @param command input command code
	 */
	static void handleBuyCommand(int command) {
		int count = DatabaseReaders.partyIndices.length;
		switch (command) {
		case -7:
			activeRoleIndex = 0;
			GameCanvas.setState((byte) 60);
			break;
		case -6:
		case -5: {
			if (itemIds == null) {
				return;
			}
			short[] entry = (short[]) messageQueue.elementAt(itemIds[cursorIndex]);
			// The item is applied and used only if canUseItem accepts it for the member at
			// activeRoleIndex; otherwise confirm does nothing.
			if (DatabaseReaders.canUseItem((byte) activeRoleIndex, entry)) {
				// tier 3 items apply to the whole party
				listSize = DatabaseReaders.consumableDefs[entry[1]].tier == 3 ? -1 : 0;
				if (listSize == -1) {
					// Applies the same entry once for each party member, but only one item is
					// taken from the stack below.
					for (int k = 0; k < count; k++) {
						DatabaseReaders.applyItemEffect(entry, DatabaseReaders.heroes[DatabaseReaders.partyIndices[k]]);
					}
				} else {
					DatabaseReaders.applyItemEffect(entry, DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]]);
				}
				DatabaseReaders.reduceStack(itemIds[cursorIndex], 1);
				// The list is always rebuilt from REFINE_CODES, which matches tab 1, the tab whose
				// confirm leads to state 60.
				setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemsOfCategory(0, ItemCategory.REFINE_CODES), true);
				refreshDetail();
				activeRoleIndex = 0;
				GameCanvas.setState((byte) 60);
			}
			break;
		}
		case -2:
			activeRoleIndex = activeRoleIndex == count - 1 ? 0 : ++activeRoleIndex;
			break;
		case -1:
			activeRoleIndex = activeRoleIndex == 0 ? count - 1 : --activeRoleIndex;
			break;
		}
	}

	/**
	 * Draws a two-option menu box.
	 */
	static void drawTabs2() {
		int baseX = Camera.viewX + offsetX;
		int baseY = Camera.viewY + offsetY;
		int color = 10700;
		// The box is two 18-px halves of image 34; the lower half uses flag 3.
		SpriteRenderer.addImageRegion(9, 34, baseX + 70, baseY + 60, 0, 0, 38, 18, (byte) 0, (byte) 0, color);
		SpriteRenderer.addImageRegion(9, 34, baseX + 70, baseY + 60 + 18, 0, 0, 38, 18, (byte) 0, (byte) 3, color);
		int i = 0;
		// Two rows 16 px apart. listCursor picks the one drawn with the frame and the taller strip.
		for (; i < 2; i++) {
			if (listCursor == i) {
				SpriteRenderer.addFramedBox(9, 33, baseX + 72, baseY + 62 + listCursor * 16, 34, 14, true, color);
				SpriteRenderer.addImageRegion(9, 22, baseX + 75, baseY + 62 + listCursor * 16, listCursor * 73, 0, 25, 14, (byte) 0, (byte) 0, color);
			} else {
				SpriteRenderer.addImageRegion(9, 22, baseX + 75, baseY + 64 + i * 16, i * 74, 14, 25, 11, (byte) 0, (byte) 0, color);
			}
		}
	}

	/**
	 * Handles input on the two-option menu box.
	 * @param command input command code
	 */
	static void handleTabCommand(int command) {
		int tabCount = 2;
		switch (command) {
		case -7:
			listCursor = 0;
			GameCanvas.setState((byte) 60);
			break;
		case -6:
		case -5:
			// Row 0 goes on by tab: tab 1 goes to 64, tab 2 goes to 87, and any other tab leaves
			// the state unchanged.
			if (listCursor == 0) {
				switch (shopTab) {
				case 1:
					GameCanvas.setState((byte) 64);
					break;
				case 2:
					GameCanvas.setState((byte) 87);
					break;
				}
			} else {
				// Row 1 loads the info text for the item under the grid cursor and shows it in
				// state 58.
				loadItemInfo(itemIds[cursorIndex]);
				GameCanvas.setState((byte) 58);
			}
			break;
		case -2:
			listCursor = listCursor == tabCount - 1 ? 0 : ++listCursor;
			break;
		case -1:
			listCursor = listCursor == 0 ? tabCount - 1 : --listCursor;
			break;
		}
	}

	/**
	 * Builds the stat difference lines between an item and the hero's equipped item of the same type.
	 * @param hero the hero to generate details for
	 * @param item the equipment item being viewed
	 */
	static void loadShopDetails(Unit hero, Equipment item) {
		// The hero's slot is chosen by the item's quality. An empty slot leaves current null, so
		// the difference is taken against nothing.
		byte typeIndex = Equipment.getCategoryType(item.quality);
		Equipment current = null;
		if (hero.equipment[typeIndex] != null) {
			current = DatabaseReaders.equipDefs[hero.equipment[typeIndex][0]];
		}
		int[] values = Equipment.diffStats(item, current);
		Vector vector = new Vector();
		// The last element of values is never listed. Each non-zero stat adds two strings, its
		// index and then its difference, so detailLines always has even length: values {0, 5, -2,
		// 7} gives "1", "5", "2", "-2".
		for (int i = 0; i < values.length - 1; i++) {
			if (values[i] != 0) {
				vector.addElement(new StringBuffer().append(i).append("").toString());
				vector.addElement(new StringBuffer().append(values[i]).append("").toString());
			}
		}
		detailLines = new String[vector.size()];
		vector.copyInto(detailLines);
	}

	/**
	 * Generates the detail lines for comparing two equipment items.
	 * @param selected the currently selected equipment
	 * @param compared the equipment to compare against
	 */
	static void loadCompareDetails(Equipment selected, Equipment compared) {
		// The arguments are in the opposite order from loadShopDetails: compared comes first and
		// selected second. The text-pair layout is the same.
		int[] values = Equipment.diffStats(compared, selected);
		Vector vector = new Vector();
		for (int i = 0; i < values.length - 1; i++) {
			if (values[i] != 0) {
				vector.addElement(new StringBuffer().append(i).append("").toString());
				vector.addElement(new StringBuffer().append(values[i]).append("").toString());
			}
		}
		detailLines = new String[vector.size()];
		vector.copyInto(detailLines);
	}

}
