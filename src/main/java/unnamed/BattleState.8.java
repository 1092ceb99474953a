/*
 * Runs the shop purchase flow, the bag sell-quantity picker and the scrolling help panels, and
 * provides the shared frame, grid and icon drawing helpers. All screens share static state.
 * messageQueue with itemIds or itemPrices selects entries. lastWIndex and totalPrice track the
 * highlighted row and the top of a five-row window. buyCount, cursorX, cursorX2 and cursorY hold
 * the pending count, its maximum, the unit price and the total. Key handlers change that state and
 * switch screens through GameCanvas.setState or BattleScreen.setState, and the draw methods read
 * it on the next frame to queue sprites from pack 9 into SpriteRenderer at depth values such as
 * 10500.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

// Shop and item list screens: key handling, item detail text, and the drawing helpers for
// panels, frames and grids.
public class BattleState extends Canvas implements Runnable {
    /**
     * Pending quantity; every handler keeps it at 1 or more and, apart from the -1 purchase step,
     * at most cursorX.
     */
    static int buyCount;
    /**
     * Used as the maximum quantity once selectItem or loadItemInfo has run.
     */
    static int cursorX;
    /**
     * Unit price from itemPrice; cursorY is always recomputed as cursorX2 times buyCount after a
     * count change.
     */
    static int cursorX2;
    static int cursorY;
    /**
     * True when the purchase is paid in gold, false when paid in potential points.
     */
    static boolean buyMode;
    /**
     * Scroll offset in pixels for drawTextList and drawTextBlock, clamped each frame to 0 through
     * total height minus window height.
     */
    static int keyMask;
    /**
     * Set when the offset reached the bottom before clamping, so it stays true while holding the
     * key at the end.
     */
    static boolean atScrollEnd;

    /**
     * Prepares a purchase for messageQueue entry index. The count starts at 1, the unit price comes
     * from itemPrice and the maximum from the entry's Grade.maxValue, so a price of 30 gives a
     * starting total of 30. mode chooses gold or potential as currency in onPurchaseKey, then the
     * screen goes to battle state 10 while levelLoading, otherwise to state 54.
     */
    static void selectItem(int index, boolean mode) {
        buyCount = 1;
        cursorX = 1;
        short[] itemData = (short[]) (short[]) messageQueue.elementAt(index);
        Grade grade = DatabaseReaders.itemOfSlot(itemData);
        cursorX2 = itemPrice(itemData);
        cursorX = grade.maxValue;
        cursorY = buyCount * cursorX2;
        buyMode = mode;
        if (DatabaseReaders.levelLoading) {
            BattleScreen.setState((byte) 10);
        } else {
            GameCanvas.setState((byte) 54);
        }
    }

    /**
     * Draws the quantity popup 75 px right of the panel origin and 62 px lower, for the row at
     * lastWIndex with the current count and total.
     */
    static void drawPurchasePanel() {
        int x = Camera.viewX + offsetX + 75;
        int y = Camera.viewY + offsetY;
        short[] itemData = (short[]) (short[]) messageQueue.elementAt(lastWIndex);
        Grade grade = DatabaseReaders.itemOfSlot(itemData);
        drawInfoPopup(x, y + 62, DatabaseReaders.kindOf(itemData[1]), lastWIndex, buyCount, cursorY, true);
    }

    /**
     * Purchase screen keys: -7 cancels, -6 and -5 confirm, -4 and -3 step the count by one, -2 and
     * -1 step it by ten.
     */
    static void onPurchaseKey(int key) {
        switch (key) {
            // Cancel returns to whichever screen opened the shop: battle state 9 while
            // levelLoading, state 51 while waitingInput, otherwise state 53.
            case -7: {
                if (DatabaseReaders.levelLoading) {
                    BattleScreen.setState((byte) 9);
                    break;
                }
                if (DatabaseReaders.waitingInput) {
                    GameCanvas.setState((byte) 51);
                    break;
                }
                GameCanvas.setState((byte) 53);
                break;
            }
            case -6:
            case -5: {
                if (buyMode) {
                    // A total above the gold held only shows the two-line shortage message;
                    // nothing is spent or granted.
                    if (DatabaseReaders.gold < cursorY) {
                        GameCanvas.queueDialog(new String[]{"\u91d1\u94b1\u4e0d\u8db3\uff01", "\u5728\u5546\u57ce\u4e2d\u53ef\u8d2d\u4e70"});
                    } else {
                        // The entry is found through itemIds, so lastWIndex counts rows of the
                        // filtered list, not positions in messageQueue.
                        short[] itemData = (short[]) (short[]) messageQueue.elementAt(itemIds[lastWIndex]);
                        byte attr = DatabaseReaders.kindOf(itemData[1]);
                        short slotIndex = DatabaseReaders.indexOf(itemData[1]);
                        // Item 16 turns gold into potential points
                        if (itemData[1] == 16) {
                            DatabaseReaders.gold -= cursorY;
                            // Potential rises by three per unit, so buying 4 at a unit price of 20
                            // costs 80 gold and adds 12 points.
                            DatabaseReaders.potential += buyCount * 3;
                            GameCanvas.queueDialog(new String[]{new StringBuffer().append("\u5931\u53bb\u91d1\u94b1").append(cursorY).append("\u4e24").toString(), new StringBuffer().append("\u63d0\u5347\u4e86").append(buyCount * 3).append("\u70b9\u6f5c\u80fd").toString()});
                        } else if (DatabaseReaders.canFitItem(attr, slotIndex, buyCount)) {
                            DatabaseReaders.grantItem(attr, slotIndex, buyCount, true);
                            DatabaseReaders.gold -= cursorY;
                            GameCanvas.queueDialog(new String[]{new StringBuffer().append("\u5931\u53bb\u91d1\u94b1").append(cursorY).append("\u4e24").toString(), new StringBuffer().append("\u5f97\u5230").append(((Grade) DatabaseReaders.itemByKind(attr, slotIndex)).name).append("x").append(buyCount).toString()});
                        }
                    }
                } else if (DatabaseReaders.potential < cursorY) {
                    BattleState.showNoPotionMessage();
                } else {
                    short[] itemData = (short[]) (short[]) messageQueue.elementAt(itemIds[lastWIndex]);
                    byte attr = DatabaseReaders.kindOf(itemData[1]);
                    short slotIndex = DatabaseReaders.indexOf(itemData[1]);
                    if (DatabaseReaders.canFitItem(attr, slotIndex, buyCount)) {
                        DatabaseReaders.grantItem(attr, slotIndex, buyCount, true);
                        DatabaseReaders.potential -= cursorY;
                        GameCanvas.queueDialog(new String[]{new StringBuffer().append("\u5931\u53bb\u6f5c\u80fd").append(cursorY).append("\u70b9").toString(), new StringBuffer().append("\u5f97\u5230#H").append(((Grade) DatabaseReaders.itemByKind(attr, slotIndex)).name).append("#Ax").append(buyCount).toString()});
                    }
                }
                // Whether or not the purchase went through, confirm closes the screen the same way
                // cancel does.
                if (DatabaseReaders.levelLoading) {
                    BattleScreen.setState((byte) 9);
                    break;
                }
                if (DatabaseReaders.waitingInput) {
                    GameCanvas.setState((byte) 51);
                    break;
                }
                GameCanvas.setState((byte) 53);
                break;
            }
            case -4: {
                // The count rises by one up to the maximum cursorX; the total is recomputed so the
                // popup shows price times count.
                if (buyCount < cursorX) {
                    ++buyCount;
                }
                cursorY = cursorX2 * buyCount;
                break;
            }
            case -3: {
                // The count never falls below 1.
                if (buyCount > 1) {
                    --buyCount;
                }
                cursorY = cursorX2 * buyCount;
                break;
            }
            case -2: {
                // Large step down, floored at 1: 14 becomes 4 and 7 becomes 1.
                buyCount = buyCount > 10 ? buyCount - 10 : 1;
                cursorY = cursorX2 * buyCount;
                break;
            }
            case -1: {
                // Large step up while the count is more than ten below cursorX; for example with a
                // maximum of 50, a count of 12 becomes 22.
                buyCount = buyCount < cursorX - 10 ? buyCount + 10 : 99;
                cursorY = cursorX2 * buyCount;
                break;
            }
        }
    }

    /**
     * Shown when a potential-paid purchase costs more than the points held.
     */
    static void showNoPotionMessage() {
        GameCanvas.queueDialog(new String[]{"\u6f5c\u80fd\u70b9\u4e0d\u8db3\uff01", "\u5728\u5546\u57ce\u4e2d\u53ef\u8d2d\u4e70"});
    }

    /**
     * Opens the shop on page menuIndex. It clears Camera.entities and the map view cache,
     * releases sprite pack 2 and loads pack 9, which every drawing helper here reads. It then
     * installs the bag items filtered by findItemIndices with the selection reset, and switches to
     * state 52.
     */
    static void enterShop(int menuIndex, int listTopIndex) {
        shopTab = menuIndex;
        sortIndex = listTopIndex;
        DatabaseReaders game = GameCanvas.instance.game;
        Camera mapView = DatabaseReaders.mapView;
        Camera.entities = (short[][])null;
        SpriteRenderer.clearPack(2);
        DatabaseReaders game2 = GameCanvas.instance.game;
        DatabaseReaders.mapView.clearCache();
        SpriteRenderer.loadPack(9);
        BattleState.setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemIndices(shopTab), true);
        GameCanvas.setState((byte) 52);
    }

    static void drawShopFrame() {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        // Variant 0 draws the first title strip, since drawSmallFrame takes its title from row
        // variant × 19 of image 39.
        BattleState.drawSmallFrame(x, y, 10500, 0);
        BattleState.drawTabButton(6, x + 150 - 50, y, false);
        int left = x - 10;
        int top = y + 36;
        // On page 0 the arrows are drawn with direction 1, on any other page with -1.
        BattleState.drawScrollArrows(shopTab == 0 ? 1 : -1, 0);
        BattleState.drawBagHeader();
    }

    /**
     * Moves through itemIds with a five-row window and opens the quantity details on confirm.
     */
    static void onListKey(int key) {
        int length = itemIds.length;
        switch (key) {
            case -7: {
                // Back makes the map view re-enter its stage before returning to state 7, because
                // enterShop cleared its cache.
                DatabaseReaders game = GameCanvas.instance.game;
                DatabaseReaders.mapView.enterStage();
                GameCanvas.setState((byte) 7);
                break;
            }
            case -6:
            case -5: {
                // Confirm is ignored on an empty list, where itemIds[lastWIndex] would not exist.
                if (length > 0) {
                    BattleState.loadItemInfo(itemIds[lastWIndex]);
                    break;
                }
                break;
            }
            case -2: {
                // Moving down stops at the last row. If the row passes the window bottom, the
                // window slides so the row is the fifth visible one: lastWIndex 5 with totalPrice 0
                // gives totalPrice 1.
                if (lastWIndex < length - 1) {
                    ++lastWIndex;
                }
                if (lastWIndex >= totalPrice + 5) {
                    totalPrice = lastWIndex - 5 + 1;
                }
                BattleState.refreshDetail();
                break;
            }
            case -1: {
                // Moving up stops at row 0 and pulls the window top up to the row when it moves
                // above it. The detail is refreshed even when nothing moved.
                if (lastWIndex > 0) {
                    --lastWIndex;
                }
                if (lastWIndex < totalPrice) {
                    totalPrice = lastWIndex;
                }
                BattleState.refreshDetail();
            }
        }
    }

    /**
     * Sets up the quantity for entry index: unit price from itemPrice, count 1, and the maximum
     * read directly from element 2 of the entry rather than from its Grade.
     */
    static void loadItemInfo(int index) {
        short[] itemData = (short[]) (short[]) messageQueue.elementAt(index);
        sortIndex = 50;
        cursorX2 = itemPrice(itemData);
        buyCount = 1;
        cursorX = itemData[2];
        cursorY = buyCount * cursorX2;
    }

    /**
     * Draws the popup for the entry under cursorIndex, passing shopTab as the kind argument.
     */
    static void drawCurrentItem() {
        int x = Camera.viewX + offsetX + 75;
        int y = Camera.viewY + offsetY;
        short[] itemData = (short[]) (short[]) messageQueue.elementAt(itemIds[cursorIndex]);
        Grade grade = DatabaseReaders.itemOfSlot(itemData);
        drawInfoPopup(x, y + 62, (byte) shopTab, cursorIndex, buyCount, cursorY, false);
    }

    /**
     * Sell-quantity picker for bag items. GameCanvas.previousState, 61 or 63, decides where cancel and
     * confirm go.
     */
    static void onQuantityKey(int key) {
        switch (key) {
            case -7: {
                // Cancel from 61 returns to 61 and from 63 goes to 70; from any other previous
                // state the key does nothing.
                switch (GameCanvas.previousState) {
                    case 61: {
                        GameCanvas.setState((byte) 61);
                        return;
                    }
                    case 63: {
                        GameCanvas.setState((byte) 70);
                        return;
                    }
                }
                return;
            }
            case -6:
            case -5: {
                // Confirm removes buyCount from the stack before rebuilding the list, excluding
                // kind 17, with the selection reset, so the rebuilt list reflects the reduced
                // stack.
                switch (GameCanvas.previousState) {
                    case 61: {
                        short[] itemData = (short[]) (short[]) messageQueue.elementAt(itemIds[cursorIndex]);
                        DatabaseReaders.reduceStack(itemIds[cursorIndex], buyCount);
                        BattleState.setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemsExcludingKind(categoryOrder[shopTab], (byte) 17), true);
                        BattleState.refreshDetail();
                        GameCanvas.setState((byte) 60);
                        break;
                    }
                    case 63: {
                        short[] itemData = (short[]) (short[]) messageQueue.elementAt(itemIds[cursorIndex]);
                        DatabaseReaders.reduceStack(itemIds[cursorIndex], buyCount);
                        BattleState.setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemsExcludingKind(categoryOrder[shopTab], (byte) 17), true);
                        // From state 63 the goods list of type-17 equipment is rebuilt too, and
                        // selectSlot puts the cursor back on cursorIndex before state 70.
                        BattleState.setGoodsList(DatabaseReaders.bagItems, DatabaseReaders.findEquipmentByType(new byte[]{17}), true);
                        BattleState.buildBagItemDetail(cursorIndex);
                        GameCanvas.setState((byte) 70);
                    }
                }
                // The total is credited after the stack change, whatever the previous state was.
                DatabaseReaders.addMoney(cursorY);
                break;
            }
            case -4: {
                // Step of ten clamped to the maximum: with a maximum of 25, 12 becomes 22 and 22
                // becomes 25.
                if (buyCount < cursorX - 10) {
                    buyCount += 10;
                } else {
                    buyCount = cursorX;
                }
                cursorY = cursorX2 * buyCount;
                break;
            }
            case -3: {
                // Step of ten floored at 1.
                if (buyCount > 10) {
                    buyCount -= 10;
                } else {
                    buyCount = 1;
                }
                cursorY = cursorX2 * buyCount;
                break;
            }
            case -2: {
                // Steps down by one, wrapping from 1 to the maximum.
                buyCount = buyCount == 1 ? cursorX : --buyCount;
                cursorY = cursorX2 * buyCount;
                break;
            }
            case -1: {
                // Steps up by one, wrapping from the maximum back to 1.
                buyCount = buyCount == cursorX ? 1 : ++buyCount;
                cursorY = cursorX2 * buyCount;
                break;
            }
        }
    }

    /**
     * Draws the help panel: side borders, a 44×14 label from row 15 of image 70, and helpLines
     * scrolled in a 122×128 window centred 75 px from the origin.
     */
    static void drawMenuLabels() {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        BattleState.drawFrameBorders(x - 6, y, 10500);
        SpriteRenderer.addImageRegion(9, 70, x + 54, y - 6, 0, 15, 44, 14, (byte) 0, (byte) 0, 10500);
        int width = 122;
        int height = 128;
        int left = x + 75 - width / 2;
        BattleState.drawTextList(helpLines, 15197922, left, y + 22, width, height, 19, 10500);
        BattleState.drawScrollArrows(0, -1);
    }

    /**
     * Back hands the previous state to normalizeKey. -2 and -1 set the scroll direction to +1 and
     * -1, and drawTextList keeps scrolling five pixels per frame until resetScroll sets it back to
     * 0.
     */
    static void onHelpKey(int key) {
        switch (key) {
            case -7: {
                if (GameCanvas.previousState == 2) {
                }
                GameCanvas.setState(GameCanvas.previousState);
                break;
            }
            case -2: {
                difficulty = 1;
                break;
            }
            case -1: {
                difficulty = -1;
            }
        }
    }

    static void resetScroll() {
        difficulty = 0;
    }

    /**
     * Draws wrapped lines inside a clip window, shifted up by keyMask. Characters per line are
     * (width - 4) / wideCharWidth, so width 122 with 12-px characters gives 9. Each
     * drawWrappedText call returns the rows it used, and these add into lineCount so the next line
     * starts below the previous one.
     */
    static void drawTextList(String[] lines, int textColor, int x, int y, int width, int height, int lineHeight, int bgColor) {
        int charsPerLine = (width - 4) / GameCanvas.charWidth;
        SpriteRenderer.addClipRect(x, y, width, height, bgColor);
        int top = y - keyMask;
        int lineCount = 0;
        int line = 0;
        while (line < lines.length) {
            // A line equal to the single marker string starts at the horizontal centre instead of
            // the left edge.
            lineCount += drawWrappedText(lines[line], lines[line].equals("\u2193") ? x + width / 2 : x, top + lineCount * lineHeight, lineHeight, textColor, bgColor, charsPerLine, (byte) 0);
            ++line;
        }
        // The clip is reset to the full 208×208 view so later sprites are not cut to the text
        // window.
        SpriteRenderer.addClipRect(Camera.viewX, Camera.viewY, 208, 208, bgColor);
        // Total height sets the scroll range: 10 rows of 19 px in a 128-px window allow offsets 0
        // to 62.
        int total = lineCount * lineHeight;
        BattleState.drawFrame(keyMask, total - height + 1, x + width, y, height, bgColor);
        keyMask += difficulty * 5;
        // The end flag is computed before clamping, and clamping runs min then max, so text
        // shorter than the window stays at offset 0.
        atScrollEnd = keyMask >= total - height;
        keyMask = Math.min(total - height, keyMask);
        keyMask = Math.max(0, keyMask);
    }

    /**
     * Same scrolling scheme as drawTextList for a fixed character grid. The row count is estimated
     * from the length of the first row divided by the columns, plus one.
     */
    public static void drawTextBlock(char[][] chars, int x, int y, int width, int height, int lineHeight, int bgColor) {
        int cols = width / GameCanvas.charWidth;
        SpriteRenderer.addClipRect(x, y, width, height, bgColor);
        int top = y - keyMask;
        int rows = chars[0].length / cols + 1;
        SpriteRenderer.addCharGrid(chars, x, top, GameCanvas.charWidth, lineHeight, cols, (byte)0, bgColor);
        SpriteRenderer.addClipRect(Camera.viewX, Camera.viewY, 208, 208, bgColor);
        int total = rows * lineHeight;
        BattleState.drawScrollBar(x + width + 17, y + 8, height, 1, total - height + 1, keyMask, bgColor);
        keyMask += difficulty * 5;
        keyMask = Math.min(total - height, keyMask);
        keyMask = Math.max(0, keyMask);
    }

    /**
     * Draws a vertical scroll bar at scroll position pos out of count steps. It returns early when
     * count is at most step, so with step 1 the divisor count - 1 below is at least 1.
     */
    private static void drawScrollBar(int x, int y, int h, int step, int count, int pos, int color) {
        if (step >= count) {
            return;
        }
        SpriteRenderer.addImageRegion(9, 15, x - gridRows, y, 6, 0, 6, 6, (byte) 0, (byte) 0, color);
        // The track is built from 10-px pieces, (h - 24) / 10 + 2 of them from y + 5, with one
        // more piece filling any remainder of (h - 30) / 10.
        for (int row = 0; row < (h - 24) / 10 + 2; ++row) {
            SpriteRenderer.addImageRegion(9, 15, x - gridRows, y + 5 + row * 10, 0, 0, 6, 10, (byte) 0, (byte) 0, color);
        }
        if ((h - 30) % 10 != 0) {
            int extra = (h - 30) % 10;
            SpriteRenderer.addImageRegion(9, 15, x - gridRows, y + h - 15 - extra, 0, 0, 6, 10, (byte) 0, (byte) 0, color);
        }
        SpriteRenderer.addImageRegion(9, 15, x - gridRows, y + h - 30, 0, 0, 6, 10, (byte) 0, (byte) 0, color);
        // The bottom end cap uses transform 3, so it is the top cap image drawn mirrored.
        SpriteRenderer.addImageRegion(9, 15, x - gridRows, y + h - 9, 6, 0, 6, 6, (byte) 0, (byte) 3, color);
        y += 14;
        h -= 14;
        // The thumb moves over the track shortened by 14 px: with h 128, gridColumns 0, pos 31 and
        // count 63 it sits 114 × 31 / 62 = 57 px down, minus 9.
        SpriteRenderer.addImageRegion(9, 15, x - gridRows, y - 9 + (h - gridColumns) * pos / (count - 1), 6, 6, 6, 4, (byte) 0, (byte) 0, color);
    }

    /**
     * Same layout as drawMenuLabels with aboutLines in white, using the label from row 30 of image
     * 70.
     */
    static void drawHelpPanel() {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        BattleState.drawFrameBorders(x - 5, y, 10500);
        int width = 122;
        int height = 128;
        int left = x + 75 - width / 2;
        int top = y + 22;
        SpriteRenderer.addImageRegion(9, 70, left + 38, y - 6, 0, 30, 44, 14, (byte) 0, (byte) 0, 10500);
        BattleState.drawTextList(aboutLines, 16777215, left, top, width, height, 19, 10500);
        BattleState.drawScrollArrows(0, -1);
    }

    /**
     * Routes to onHelpKey, so both help panels share one key handler.
     */
    static void dispatchHelpKey(int key) {
        onHelpKey(key);
    }

    /**
     * Places three side pieces of image 18 and two corner pieces 82 px apart; the right corner
     * uses transform 1 to mirror the left one.
     */
    private static void drawFrameBorders(int x, int y, int color) {
        SpriteRenderer.addImage(9, 18, x + 5, y + 75, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.addImage(9, 18, x + 5, y + 37, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.addImage(9, 18, x + 5, y + 7, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.addImage(9, 0, x - 2, y - 11, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.addImage(9, 0, x + 80, y - 11, (byte) 0, (byte) 1, 10500);
    }

    /**
     * Draws image 35 centred on the bottom edge of the 208-px view with anchor 5.
     */
    private static void drawTitleBar(int color) {
        SpriteRenderer.addImage(9, 35, Camera.viewX + Camera.screenWidth / 2, Camera.viewY + 208, (byte) 5, (byte) 0, color);
    }

    /**
     * Builds the panel from left and right 84-px halves of image 13, mirrored by transform 1,
     * around the centre x + 75. The source rows 113, 59 and 0 are stacked downward. Side pieces
     * use depth color - 1, and the title strip from row variant × 19 of image 39 is skipped when
     * variant is 7.
     */
    private static void drawLargeFrame(int x, int y, int color, int variant) {
        SpriteRenderer.addImage(9, 0, x + 75, y - 13, (byte) 6, (byte) 0, color);
        SpriteRenderer.addImage(9, 0, x + 75, y - 13, (byte) 0, (byte) 1, color);
        SpriteRenderer.addImage(9, 18, x, y + 75, (byte) 0, (byte) 0, color - 1);
        SpriteRenderer.addImage(9, 18, x, y + 37, (byte) 0, (byte) 0, color - 1);
        SpriteRenderer.addImage(9, 18, x, y + 10, (byte) 0, (byte) 0, color - 1);
        SpriteRenderer.addImageRegion(9, 13, x + 9 + 75, y + 10, 0, 113, 84, 59, (byte) 6, (byte) 0, 10500);
        SpriteRenderer.addImageRegion(9, 13, x - 9 + 75, y + 10, 0, 113, 84, 59, (byte) 0, (byte) 1, 10500);
        SpriteRenderer.addImageRegion(9, 13, x + 9 + 75, y + 62, 0, 59, 84, 54, (byte) 6, (byte) 0, 10500);
        SpriteRenderer.addImageRegion(9, 13, x - 9 + 75, y + 62, 0, 59, 84, 54, (byte) 0, (byte) 1, 10500);
        SpriteRenderer.addImageRegion(9, 13, x + 9 + 75, y + 11 - 29 + 59 + 54, 0, 0, 84, 59, (byte) 6, (byte) 0, 10500);
        SpriteRenderer.addImageRegion(9, 13, x - 9 + 75, y + 11 - 29 + 59 + 54, 0, 0, 84, 59, (byte) 0, (byte) 1, 10500);
        if (variant == 7) {
            return;
        }
        SpriteRenderer.addImageRegion(9, 39, x + 75, y - 10, 0, variant * 19, 56, 19, (byte) 3, (byte) 0, color);
    }

    /**
     * Same construction as drawLargeFrame, placed 16 px lower with side pieces centred by anchor
     * 3. Its title strip is skipped for variant 8.
     */
    private static void drawSmallFrame(int x, int y, int color, int variant) {
        SpriteRenderer.addImage(9, 0, x + 75, y - 13, (byte) 6, (byte) 0, color);
        SpriteRenderer.addImage(9, 0, x + 75, y - 13, (byte) 0, (byte) 1, color);
        SpriteRenderer.addImage(9, 18, x + 75, y, (byte) 3, (byte) 0, color - 1);
        SpriteRenderer.addImage(9, 18, x + 75, y + 35, (byte) 3, (byte) 0, color - 1);
        SpriteRenderer.addImage(9, 18, x + 75, y + 80, (byte) 3, (byte) 0, color - 1);
        SpriteRenderer.addImageRegion(9, 13, x + 9 + 75, y + 26, 0, 113, 84, 59, (byte) 6, (byte) 0, color - 1);
        SpriteRenderer.addImageRegion(9, 13, x - 9 + 75, y + 26, 0, 113, 84, 59, (byte) 0, (byte) 1, color - 1);
        SpriteRenderer.addImageRegion(9, 13, x + 9 + 75, y + 77, 0, 59, 84, 54, (byte) 6, (byte) 0, color - 1);
        SpriteRenderer.addImageRegion(9, 13, x - 9 + 75, y + 77, 0, 59, 84, 54, (byte) 0, (byte) 1, color - 1);
        SpriteRenderer.addImageRegion(9, 13, x + 9 + 75, y + 95, 0, 0, 84, 59, (byte) 6, (byte) 0, color - 1);
        SpriteRenderer.addImageRegion(9, 13, x - 9 + 75, y + 95, 0, 0, 84, 59, (byte) 0, (byte) 1, color - 1);
        if (variant == 8) {
            return;
        }
        SpriteRenderer.addImageRegion(9, 39, x + 75, y - 10, 0, variant * 19, 56, 19, (byte) 3, (byte) 0, color);
    }

    /**
     * Lays count 20×20 cells in row-major order across cols columns: with cols 4, cell 6 lands at
     * column 2, row 1.
     */
    public static void drawGrid(int x, int y, int cellW, int cellH, int count, int cols, int color) {
        for (int cell = 0; cell < count; ++cell) {
            SpriteRenderer.addImageRegion(9, 3, x + cell % cols * cellW, y + cell / cols * cellH, 0, 0, 20, 20, (byte) 0, (byte) 0, color);
        }
    }

    /**
     * Same row-major layout as drawGrid, using the 38×37 region at x 76 of image 20.
     */
    public static void drawIconGrid(int x, int y, int cellW, int cellH, int count, int cols, int color) {
        for (int cell = 0; cell < count; ++cell) {
            SpriteRenderer.addImageRegion(9, 20, x + cell % cols * cellW, y + cell / cols * cellH, 76, 0, 38, 37, (byte) 0, (byte) 0, color);
        }
    }

    /**
     * Draws one item icon and, for the entry under cursorIndex, a tooltip detailLines.length ×
     * fontHeight + 30 px tall. Entries below 14 get the tooltip 10 px under the icon and later
     * ones get it above. flag reads the Grade as Equipment, and the other branch lifts its
     * tooltip 6 px less.
     */
    private static void drawItemSlot(int x, int y, int index, boolean selected, int width, boolean flag) {
        short[] itemData = (short[]) (short[]) messageQueue.elementAt(itemIds[index]);
        if (flag) {
            Grade grade = (Equipment) DatabaseReaders.itemOfSlot(itemData);
            BattleState.drawIcon(x, y, width, grade.maxRarity);
            if (cursorIndex == index) {
                int tipHeight = detailLines.length * GameCanvas.fontHeight + 30;
                if (cursorIndex < 14) {
                    BattleState.drawItemTooltip(grade, y + 10, tipHeight, width);
                } else {
                    BattleState.drawItemTooltip(grade, y - tipHeight, tipHeight, width);
                }
            }
        } else {
            Grade grade = DatabaseReaders.itemOfSlot(itemData);
            BattleState.drawIcon(x, y, width, grade.maxRarity);
            if (cursorIndex == index) {
                int tipHeight = detailLines.length * GameCanvas.fontHeight + 30;
                if (cursorIndex < 14) {
                    BattleState.drawItemTooltip(grade, y + 10, tipHeight, width);
                } else {
                    BattleState.drawItemTooltip(grade, y - tipHeight + 6, tipHeight, width);
                }
            }
        }
    }

    static void drawIcon(int x, int y, int color, int iconId) {
        // Icons sit in a sheet 10 cells wide: iconId 23 reads the 16×16 cell at column 3, row 2,
        // source (48, 32).
        SpriteRenderer.addImageRegion(9, 45, x, y, iconId % 10 * 16, iconId / 10 * 16, 16, 16, (byte) 0, (byte) 0, color);
    }

    /**
     * Returns a one-line array: the level name looked up through talentLevels at
     * refine.equipIds[unit.unitIndex], then the talent name, then its formatted value.
     */
    static String[] describeEntry(Unit unit, RefineData refine) {
        Vector vector = new Vector<>();
        vector.addElement(new StringBuffer().append(RefineData.getLevelName(unit.talentLevels[refine.equipIds[unit.unitIndex]])).append(" ").append(refine.name).append(" ").append(describeMasteryEffect(unit, refine, false)).toString());
        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    /**
     * Fills detailLines for the active unit's attack target at cursorIndex. A talent with the same
     * name gives its description wrapped to 150 px. Two specific names give the target's own
     * description wrapped to 120 px, and anything else gives an empty array, which makes
     * drawItemSlot's tooltip 30 px tall. When attackTargets is null the old lines stay.
     */
    static void loadDetails() {
        Unit unit = BattleScreen.units[BattleScreen.activeIndex];
        if (unit.attackTargets == null) {
            return;
        }
        UnitData data = unit.attackTargets[cursorIndex];
        int index = 0;
        while (index < unit.talents.length) {
            RefineData refine = unit.talents[index];
            if (refine.name.equals(data.name)) {
                detailLines = SpriteRenderer.splitLine(describeEntry(unit, refine), 150 / GameCanvas.charWidth);
                return;
            }
            ++index;
        }
        if (data.name.equals("\u8ff7\u8e2a\u6b65\u6cd5") || data.name.equals("\u5929\u7f57\u5730\u7f51")) {
            detailLines = SpriteRenderer.splitLine(new String[]{data.description}, 120 / GameCanvas.charWidth);
        } else {
            detailLines = new String[0];
        }
    }

    /**
     * Installs a list and its filtered indices. reset moves cursor and window to the top.
     * Otherwise clampRange gets {cursor, top, new length, window 5}, and its first two slots are
     * read back as the new cursor and window top.
     */
    static void setItemList(Vector list, short[] ids, boolean reset) {
        messageQueue = list;
        itemIds = ids;
        if (reset) {
            totalPrice = 0;
            lastWIndex = 0;
        } else {
            int[] range = new int[]{lastWIndex, totalPrice, ids.length, 5};
            BattleState.clampRange(range);
            lastWIndex = range[0];
            totalPrice = range[1];
        }
    }

    /**
     * Same as setItemList but fills itemPrices. Both lists share lastWIndex and totalPrice, so
     * setting one moves the other's selection.
     */
    static void setGoodsList(Vector list, short[] ids, boolean reset) {
        messageQueue = list;
        itemPrices = ids;
        if (reset) {
            totalPrice = 0;
            lastWIndex = 0;
        } else {
            int[] range = new int[]{lastWIndex, totalPrice, ids.length, 5};
            BattleState.clampRange(range);
            lastWIndex = range[0];
            totalPrice = range[1];
        }
    }

    /**
     * Draws a 120×100 box centred on x, showing the title detailLines[0], the count and maximum
     * from buyCount and cursorX, and the total from cursorY.
     */
    private static void drawInfoPopup(int x, int y, byte kind, int index, int count, int total, boolean flag) {
        if (detailLines == null) {
            return;
        }
        int width = 120;
        int height = 100;
        int left = x - width / 2;
        int color = 10700;
        SpriteRenderer.addRect(left, y, width, height, true, (byte) 0, 83565, color);
        SpriteRenderer.addCornerBox(9, 101, left, y, width, height, true, 8307382, color);
        SpriteRenderer.addImage(9, 48, left + 10, y + height / 2, (byte) 4, (byte) 1, color);
        SpriteRenderer.addImage(9, 48, left + width - 10, y + height / 2, (byte) 4, (byte) 0, color);
        SpriteRenderer.addImageRegion(9, 16, left + 1, y + height - 2, 0, 0, 44, 17, (byte) 2, (byte) 0, color);
        SpriteRenderer.addImageRegion(9, 16, left + width - 1, y + height - 2, 56, 0, 44, 17, (byte) 8, (byte) 0, color);
        SpriteRenderer.addOutlinedText(detailLines[0], left + width / 2, y + 10, (byte) 3, 7550478, 16777215, color);
        SpriteRenderer.addBorder(left + 37, y + 38, 46, 14, 8307382, 147267, color);
        SpriteRenderer.addNumber(buyCount, 9, 11, left + 59, y + 42, 11, 1, (byte) 6, color);
        SpriteRenderer.addImageRegion(9, 11, left + 60, y + 45, 60, 0, 6, 7, (byte) 4, (byte) 0, color);
        SpriteRenderer.addNumber(cursorX, 9, 11, left + 61, y + 42, 11, 1, (byte) 0, color);
        SpriteRenderer.addBorder(left + 35, y + 62, 50, 14, 8307382, 147267, color);
        // The 13-px animation frame changes every 4 ticks and cycles through three frames:
        // frameCounter % 12 / 4 gives 0, 1 or 2.
        SpriteRenderer.addImageRegion(9, 49, left + 38, y + 63, GameCanvas.tickCount % 12 / 4 * 13, 0, 13, 13, (byte) 0, (byte) 0, color);
        // The total is centred near left + 67 by subtracting half its width at 7 px per digit: 350
        // has three digits, so it shifts 3 × 7 / 2 = 10 px left.
        SpriteRenderer.addNumber(cursorY, 9, 11, left + 67 - new StringBuffer().append(cursorY).append("").toString().length() * 7 / 2, y + 66, 11, 1, (byte) 0, color);
    }

}
