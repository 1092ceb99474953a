/*
 * Drives an equipment and inventory menu: static key handlers move shared cursors and switch
 * GameCanvas.screenState, and paint methods queue sprites, panels and numbers through SpriteRenderer
 * with depth priorities in the 10500–11500 range. The cursors are activeRoleIndex (party tab), slotIndex
 * (equipment slot), descriptionScroll (popup row), cursorIndex (item grid) and itemCount (bag cell). itemIds and itemPrices hold
 * indices into messageQueue, whose short[] entries carry an item id at [1] that
 * DatabaseReaders.indexOf turns into a definition index. Handlers normally call buildEquipDetail,
 * buildBagItemDetail or buildTreasureDetail after moving a cursor, and the paint code sizes its detail popups
 * from detailLines.length, so detailLines must be set before a popup is drawn.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class BattleState extends Canvas implements Runnable {

   /**
    * Tabs sit 50 px apart from x + 5. The hero data always comes from activeRoleIndex, whatever selected is.
    */
   private static void drawRoleTabs(int x, int y, int selected) {
      int left = x + 5;
      Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
      for(int i = 0; i < DatabaseReaders.partyIndices.length; i++) {
         if(i == selected) {
            SpriteRenderer.addImageRegion(9, 2, left + selected * 50, y, 38, 17, 50, 17, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 65, left + selected * 50 + 3, y + 2, 44 * DatabaseReaders.partyIndices[activeRoleIndex], 13, 44, 13, (byte) 0, (byte) 0, 10500);
            if(GameCanvas.screenState == 31 || GameCanvas.screenState == 32 || GameCanvas.screenState == 33 || GameCanvas.screenState == 40) {
               // (frameCount % 4) / 2 gives 0,0,1,1, so the pointer bobs one pixel every two
               // frames. It is shown only in states 31, 32, 33 and 40.
               SpriteRenderer.addImage(9, 75, left + selected * 50 - 3, y + 15 + (GMIDlet.frameCount % 4) / 2, (byte) 0, (byte) 0, 11500);
            }
            if(GameCanvas.screenState == 31) {
               // In state 31 the name and title are joined with #A/#C colour markup and split into
               // two char lines. These are drawn as scrolling columns below the tabs.
               char[][] lines = new char[2][];
               splitColorMarkup("#A" + roleDescriptions[DatabaseReaders.partyIndices[activeRoleIndex]] + "#C" + hero.guardBonus, lines);
               drawScrollingColumns(lines, left + 10, y + 126, 142, 17, 11, 10500);
            }
         } else {
            SpriteRenderer.addImageRegion(9, 2, left + i * 50, y, 38, 0, 50, 17, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 65, left + i * 50 + 3, y + 2, 44 * i, 0, 44, 13, (byte) 0, (byte) 0, 10500);
         }
      }
   }

   // Popup with the actions for the selected equipment slot.
   static void drawSlotMenu(int x, int y, int priority) {
      Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
      // Each row is a four-number source rectangle for addImageRect. The selected set reads the
      // same columns 13 px lower and 1 px taller, so unselected labels are drawn 1 px lower to
      // line up.
      int[][] labels = {{0, 0, 28, 13}, {28, 0, 28, 13}, {56, 0, 53, 13}, {109, 0, 28, 13}};
      int[][] selectedLabels = {{0, 13, 28, 14}, {28, 13, 28, 14}, {56, 13, 53, 14}, {109, 13, 28, 14}};
      // An empty slot gets a one-row panel (height 20) whose single label is always highlighted,
      // whatever descriptionScroll is.
      if(hero.equipment[slotIndex] != null) {
         Equipment equip = DatabaseReaders.equipDefs[hero.equipment[slotIndex][0]];
         if(equip.bonusStat > 0) {
            // Kind 2 gives two rows, and the panel height 36 = 2 × 16 + 4. Every other case gives
            // three rows: 52 = 3 × 16 + 4.
            if(equip.kind == 2) {
               SpriteRenderer.addBorder(x + 10, y + 10, 60, 36, 3410689, 10995554, priority);
               for(int i = 0; i < 2; i++) {
                  if(i == descriptionScroll) {
                     SpriteRenderer.addFramedBox(9, 33, x + 12, y + 12 + i * 16, 56, 16, true, priority);
                     SpriteRenderer.addImageRectInts(9, 74, x + 40, y + 12 + i * 16, selectedLabels[descriptionScroll], (byte) 3, (byte) 0, priority);
                  } else {
                     SpriteRenderer.addImageRectInts(9, 74, x + 40, y + 13 + i * 16, labels[i], (byte) 3, (byte) 0, priority);
                  }
               }
            } else {
               SpriteRenderer.addBorder(x + 10, y + 10, 60, 52, 3410689, 10995554, priority);
               // Swaps the fourth label into the third row, so this three-row menu shows labels 0,
               // 1 and 3 instead of 0, 1 and 2.
               labels[2] = labels[3];
               selectedLabels[2] = selectedLabels[3];
               for(int i = 0; i < 3; i++) {
                  if(i == descriptionScroll) {
                     SpriteRenderer.addFramedBox(9, 33, x + 12, y + 12 + i * 16, 56, 16, true, priority);
                     SpriteRenderer.addImageRectInts(9, 74, x + 40, y + 12 + i * 16, selectedLabels[descriptionScroll], (byte) 3, (byte) 0, priority);
                  } else {
                     SpriteRenderer.addImageRectInts(9, 74, x + 40, y + 13 + i * 16, labels[i], (byte) 3, (byte) 0, priority);
                  }
               }
            }
         } else {
            SpriteRenderer.addBorder(x + 10, y + 10, 60, 52, 3410689, 10995554, priority);
            for(int i = 0; i < 3; i++) {
               if(i == descriptionScroll) {
                  SpriteRenderer.addFramedBox(9, 33, x + 12, y + 12 + descriptionScroll * 16, 56, 16, true, priority);
                  SpriteRenderer.addImageRectInts(9, 74, x + 40, y + 12 + descriptionScroll * 16, selectedLabels[descriptionScroll], (byte) 3, (byte) 0, priority);
               } else {
                  SpriteRenderer.addImageRectInts(9, 74, x + 40, y + 13 + i * 16, labels[i], (byte) 3, (byte) 0, priority);
               }
            }
         }
      } else {
         SpriteRenderer.addBorder(x + 10, y + 10, 60, 20, 3410689, 10995554, priority);
         SpriteRenderer.addFramedBox(9, 33, x + 12, y + 12, 56, 16, true, priority);
         SpriteRenderer.addRect(x + 12, y + 12, 57, 17, true, (byte) 0, 4746293, priority);
         SpriteRenderer.addImageRegion(9, 22, x + 40, y + 12, 24, 0, 25, 13, (byte) 3, (byte) 0, priority);
      }
   }

   /**
    * Key -7 resets the tab to 0 and goes to state 3. Keys -6 and -5 open the slot screen (state
    * 37). Keys -4 and -3 step activeRoleIndex forward and back with wrap-around: with 3 party members, -4
    * from 2 gives 0.
    */
   static void handleRoleKey(int key) {
      int length = DatabaseReaders.partyIndices.length;
      switch(key) {
         case -7:
            activeRoleIndex = 0;
            GameCanvas.setState((byte)3);
            break;
         case -6:
         case -5:
            GameCanvas.setState((byte)37);
            buildEquipDetail(slotIndex);
            break;
         case -4:
            activeRoleIndex = activeRoleIndex == length - 1?0:activeRoleIndex + 1;
            break;
         case -3:
            activeRoleIndex = activeRoleIndex == 0?length - 1:activeRoleIndex - 1;
            break;
         default:
            break;
      }
   }

   /**
    * Moves slotIndex across the 3 + 3 layout without wrapping. -4 and -3 jump between columns on
    * the same row (1 ↔ 4). -2 and -1 step down and up within a column and stop at 2/5 and 0/3.
    */
   static void handleEquipKey(int key) {
      switch(key) {
         case -7:
            // During the equip tutorial, -7 cannot leave the screen. It shows a hint and returns
            // before the buildEquipDetail call at the end.
            if(DatabaseReaders.flagJ) {
               slotIndex = 0;
               GameCanvas.queueDialog(new String[]{"选中角色#B身边方框#A进行装备。"});
               return;
            }
            slotIndex = 0;
            GameCanvas.setState((byte)31);
            break;
         case -6:
         case -5:
            descriptionScroll = 0;
            GameCanvas.setState((byte)38);
            break;
         case -4:
            if(slotIndex == 0) {
               slotIndex = 3;
            } else if(slotIndex == 1) {
               slotIndex = 4;
            } else if(slotIndex == 2) {
               slotIndex = 5;
            }
            break;
         case -3:
            if(slotIndex == 3) {
               slotIndex = 0;
            } else if(slotIndex == 4) {
               slotIndex = 1;
            } else if(slotIndex == 5) {
               slotIndex = 2;
            }
            break;
         case -2:
            if(slotIndex == 0) {
               slotIndex = 1;
            } else if(slotIndex == 1) {
               slotIndex = 2;
            } else if(slotIndex == 3) {
               slotIndex = 4;
            } else if(slotIndex == 4) {
               slotIndex = 5;
            }
            break;
         case -1:
            if(slotIndex == 1) {
               slotIndex = 0;
            } else if(slotIndex == 2) {
               slotIndex = 1;
            } else if(slotIndex == 4) {
               slotIndex = 3;
            } else if(slotIndex == 5) {
               slotIndex = 4;
            }
            break;
         default:
            break;
      }

      // Runs after every key except the tutorial exit, including keys with no case.
      buildEquipDetail(slotIndex);
   }

   /**
    * Grid of 5 × 2 cells per page. pages = itemIds.length / 10 + 1 always adds a page: 10 items
    * gives 2 pages, so cursorIndex ranges 0–19 and cells 10–19 are empty.
    */
   static void handleGridKey3(int key) {
      int columns = 5;
      int rows = 2;
      int pages = itemIds.length / (rows * columns) + 1;
      switch(key) {
         // Key -11 behaves exactly like -7: reset the cursor and return to the slot screen.
         case -11:
         case -7:
            cursorIndex = 0;
            GameCanvas.setState((byte)37);
            buildEquipDetail(slotIndex);
            return;
         case -6:
         case -5: {
            Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
            if(cursorIndex >= itemIds.length) {
               return;
            }

            short[] entry = (short[])messageQueue.elementAt(itemIds[cursorIndex]);
            loadShopDetails(hero, DatabaseReaders.equipDefs[DatabaseReaders.indexOf(entry[1])]);
            // The detour through state 73 happens only when there are detail lines and entry[0] is
            // 1. Otherwise the item is equipped at once by passing -5 to handleConfirmKey.
            if(detailLines.length > 0 && entry[0] == 1) {
               GameCanvas.setState((byte)73);
            } else {
               handleConfirmKey(-5);
            }
            return;
         }
         case -4:
            cursorIndex = cursorIndex == columns * rows * pages - 1?0:cursorIndex + 1;
            break;
         case -3:
            cursorIndex = cursorIndex == 0?columns * rows * pages - 1:cursorIndex - 1;
            break;
         case -2:
            // From the last row it wraps to the same column on the first row. With 1 page, cursorIndex 7
            // gives 10 − 1 − 7 = 2 < 5, so cursorIndex becomes 7 % 5 = 2. Otherwise it moves down one
            // row.
            cursorIndex = columns * rows * pages - 1 - cursorIndex < columns?cursorIndex % columns:cursorIndex + columns;
            break;
         case -1:
            // From the first row it jumps to the same column on the last row: cursorIndex 2 gives 2 + 5 ×
            // (2 × 1 − 1) = 7.
            cursorIndex = cursorIndex < columns?cursorIndex + columns * (rows * pages - 1):cursorIndex - columns;
            break;
         default:
            break;
      }

      buildBagItemDetail(cursorIndex);
   }

   /**
    * Key -7 restores GameCanvas.previousState. Keys -6 and -5 equip itemIds[cursorIndex] on the current hero if
    * the hero's level reaches the item's category.
    */
   public static void handleConfirmKey(int key) {
      switch(key) {
         case -7:
            buildBagItemDetail(cursorIndex);
            GameCanvas.setState(GameCanvas.previousState);
            break;
         case -6:
         case -5: {
            Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
            short[] entry = (short[])messageQueue.elementAt(itemIds[cursorIndex]);
            Equipment equip = DatabaseReaders.equipDefs[DatabaseReaders.indexOf(entry[1])];
            if(hero.side >= equip.category) {
               // The item is equipped first. Then the bag list is rebuilt, stats are recomputed,
               // the tutorial flag is cleared and a world tick runs, before the cursor resets and
               // the screen goes back to state 37.
               DatabaseReaders.tryEquipFromBag(hero, Equipment.getCategoryType(equip.quality), itemIds[cursorIndex]);
               setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemIndices(1), false);
               hero.refreshStats();
               DatabaseReaders.flagJ = false;
               ScriptPlayer.redraw(205);
               cursorIndex = 0;
               buildEquipDetail(slotIndex);
               GameCanvas.setState((byte)37);
               break;
            }
            // The level is too low, so a not-enough-level message is shown and the state is left
            // unchanged.
            GameCanvas.queueDialog(new String[]{"等级不足！"});
            return;
         }
         default:
            break;
      }
   }

   /**
    * Keys -6 and -5 use itemIds[cursorIndex] on the current hero. Every handled key ends in state 70.
    */
   public static void handleCancelKey(int key) {
      switch(key) {
         case -7:
            buildBagItemDetail(cursorIndex);
            GameCanvas.setState((byte)70);
            break;
         case -6:
         case -5: {
            Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
            short[] entry = (short[])messageQueue.elementAt(itemIds[cursorIndex]);
            Equipment equip = DatabaseReaders.equipDefs[DatabaseReaders.indexOf(entry[1])];
            // The lists are rebuilt only when tryEquip reports success. The item list excludes kind
            // 17, and the goods list holds only type 17, so those entries are kept apart.
            if(hero.tryEquip(itemIds[cursorIndex])) {
               setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemsExcludingKind(1, (byte)17), false);
               setGoodsList(DatabaseReaders.bagItems, DatabaseReaders.findEquipmentByType(new byte[]{17}), false);
            }

            buildBagItemDetail(cursorIndex);
            GameCanvas.setState((byte)70);
            break;
         }
         default:
            break;
      }

      // Runs for every key, including unhandled ones, so the party tab always returns to the first
      // hero here.
      activeRoleIndex = 0;
   }

   /**
    * A gain message appears only when the hero now holds more than one item of that slot. A first
    * copy (count 1) is silent.
    */
   public static void showItemGain(Unit hero, Equipment equip) {
      int count = hero.countEquipped(equip.slot);
      if(count > 1) {
         GameCanvas.queueDialog(new String[]{hero.name + "获得" + ResourceLoader.spriteNames[equip.slot] + count + "件"});
      }
   }

   /**
    * All parts are placed relative to the camera view plus offsetX/offsetY. shopTab (0–3) picks
    * which content is drawn inside the shared frame.
    */
   static void paintEquipScreen() {
      int x = Camera.viewX + offsetX;
      int y = Camera.viewY + offsetY;
      drawSmallFrame(x, y, 10500, 1);
      // The top tabs are hidden while a level is loading.
      if(!DatabaseReaders.levelLoading) {
         drawTopSlots(x - 13, y, shopTab);
      }

      drawDetailPanel(x, y, shopTab);
      if(shopTab == 0) {
         drawBagGrid(x + 4, y + 30);
         drawItemGrid(x + 10, y + 115);
      }

      if(shopTab == 1) {
         drawBagList(x + 8, y + 38);
      }

      if(shopTab == 2) {
         drawItemList(x + 10, y + 34);
      }

      if(shopTab == 3) {
         drawItemListShifted(x + 10, y + 39);
      }

      switch(GameCanvas.screenState) {
         // Upgrade panel: the item comes from the item grid when the previous state was 63, and
         // otherwise from the bag cursor.
         case 77:
         case 78: {
            short[] entry;
            if((GameCanvas.previousState == 63?1:0) != 0) {
               entry = (short[])messageQueue.elementAt(itemIds[cursorIndex]);
            } else {
               entry = (short[])messageQueue.elementAt(itemPrices[itemCount]);
            }

            short index = DatabaseReaders.indexOf(entry[1]);
            drawUpgradePanel(DatabaseReaders.equipDefs[index], 10600);
            break;
         }
         case 81:
            drawEffectList(activeRoleIndex, 10800);
            break;
         default:
            break;
      }

      if(shopTab == 1 && GameCanvas.screenState == 60 || GameCanvas.screenState == 61 || GameCanvas.screenState == 64) {
      }

      drawSlotFrame(x + 2 + 38, y + 155, 10500);
      drawScrollArrows(-1, -1);
   }

   /**
    * Eight bag cells, four per row. -4 and -3 wrap across all eight, so -4 from 7 gives 0.
    */
   static void handleBagKey(int key) {
      int slots = 8;
      int listSize = 14;
      switch(key) {
         case -7:
            itemCount = 0;
            GameCanvas.setState((byte)32);
            break;
         case -6:
         case -5:
            // Confirming an empty cell does nothing. A filled cell opens state 79 with listTop
            // reset.
            if(itemCount >= itemPrices.length) {
               return;
            }

            listTop = 0;
            GameCanvas.setState((byte)79);
            break;
         case -4:
            itemCount = itemCount == slots - 1?0:itemCount + 1;
            break;
         case -3:
            itemCount = itemCount == 0?slots - 1:itemCount - 1;
            break;
         case -2:
            // Moving down from the bottom row enters the item grid below. Column c maps to cursorIndex =
            // 2c, so itemCount 5 gives cursorIndex 2.
            if(itemCount > 3 && itemCount < 8) {
               cursorIndex = itemCount % 4 * 2;
               buildBagItemDetail(cursorIndex);
               GameCanvas.setState((byte)70);
               return;
            }

            itemCount += 4;
            break;
         case -1:
            // Up from the bottom row moves back four cells. On the top row the cursor stays.
            itemCount = itemCount > 3?itemCount - 4:itemCount;
            break;
         default:
            break;
      }

      buildTreasureDetail(itemCount);
   }

   /**
    * Grid of 7 × 2 cells per page. pages = itemIds.length / 14 + 1, so there is always one padding
    * page, as in handleGridKey3.
    */
   static void handleItemListKey(int key) {
      int pages = itemIds.length / 14 + 1;
      int columns = 7;
      int rows = 2;
      switch(key) {
         case -7:
            cursorIndex = 0;
            itemCount = 0;
            GameCanvas.setState((byte)32);
            break;
         case -6:
         case -5:
            // listTop is reset even when the cursor is on an empty cell, but state 63 opens only
            // for a real item.
            listTop = 0;
            if(cursorIndex < itemIds.length) {
               GameCanvas.setState((byte)63);
            }
            break;
         case -4:
            cursorIndex = cursorIndex == columns * rows * pages - 1?0:cursorIndex + 1;
            break;
         case -3:
            cursorIndex = cursorIndex == 0?columns * rows * pages - 1:cursorIndex - 1;
            break;
         case -2:
            cursorIndex = columns * rows * pages - 1 - cursorIndex < columns?cursorIndex % columns:cursorIndex + columns;
            break;
         case -1:
            // Up from the first row returns to the bag's bottom row with itemCount = cursorIndex / 2 + 4. This
            // reverses handleBagKey's mapping: cursorIndex 4 gives itemCount 6.
            if(cursorIndex >= 0 && cursorIndex <= 6) {
               itemCount = cursorIndex / 2 + 4;
               buildTreasureDetail(itemCount);
               GameCanvas.setState((byte)36);
               return;
            }

            cursorIndex = cursorIndex < columns?cursorIndex + columns * (rows * pages - 1):cursorIndex - columns;
            break;
         default:
            break;
      }

      buildBagItemDetail(cursorIndex);
   }

   /**
    * Mode 0 draws the bag icon grid plus a short box at y + 107 with a 14-cell grid, matching
    * drawItemGrid's 7 × 2 at 20 × 22. Other modes draw one tall box with 35 cells, matching
    * drawBagList's 7 × 5 at 20 × 24.
    */
   static void drawDetailPanel(int x, int y, int menuState) {
      if(menuState == 0) {
         drawIconGrid(x + 2, y + 31, 37, 37, 8, 4, 10500);
         // Each box is a filled rectangle with two outlines, the second inset by one pixel.
         SpriteRenderer.addRect(x + 2, y + 107, 144, 48, true, (byte) 0, 3871246, 10500);
         SpriteRenderer.addRect(x + 2, y + 107, 144, 48, false, (byte) 0, 3021583, 10500);
         SpriteRenderer.addRect(x + 3, y + 108, 142, 46, false, (byte) 0, 15914590, 10500);
         drawGrid(x + 5, y + 110, 20, 22, 14, 7, 10500);
      } else {
         SpriteRenderer.addRect(x + 2, y + 30, 144, 118, true, (byte) 0, 3871246, 10500);
         SpriteRenderer.addRect(x + 2, y + 30, 144, 118, false, (byte) 0, 3021583, 10500);
         SpriteRenderer.addRect(x + 3, y + 30, 142, 119, false, (byte) 0, 15914590, 10500);
         drawGrid(x + 5, y + 31, 20, 24, 35, 7, 10500);
      }

   }

   /**
    * Four tabs 38 px apart. The selected one reads its frame and label from the lower source row,
    * and its pointer sits one priority step above the tabs.
    */
   static void drawTopSlots(int x, int y, int menuState) {
      for(int i = 0; i < 4; ++i) {
         if(i == menuState) {
            SpriteRenderer.addImageRegion(9, 2, x + menuState * 38 + 12, y + 10, 0, 17, 38, 17, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 21, x + menuState * 38 + 19, y + 11, menuState * 26, 13, 26, 13, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImage(9, 75, x + menuState * 38 + 12 - 3, y + 10 + 15 + (GMIDlet.frameCount % 4) / 2, (byte) 0, (byte) 0, 10501);
         } else {
            SpriteRenderer.addImageRegion(9, 2, x + i * 38 + 12, y + 10, 0, 0, 38, 17, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 21, x + i * 38 + 19, y + 11, i * 26, 0, 26, 13, (byte) 0, (byte) 0, 10500);
         }
      }

   }

   /**
    * The same tab strip with 37 px spacing and labels from image 102.
    */
   static void drawMidSlots(int leftmost, int y, int scrollOffset) {
      for(int i = 0; i < 4; ++i) {
         if(i == scrollOffset) {
            SpriteRenderer.addImageRegion(9, 2, leftmost + scrollOffset * 37 + 12, y + 10, 0, 17, 38, 17, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 102, leftmost + scrollOffset * 37 + 19, y + 11, scrollOffset * 26, 13, 26, 13, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImage(9, 75, leftmost + scrollOffset * 37 + 12 - 3, y + 10 + 15 + (GMIDlet.frameCount % 4) / 2, (byte) 0, (byte) 0, 10501);
         } else {
            SpriteRenderer.addImageRegion(9, 2, leftmost + i * 37 + 12, y + 10, 0, 0, 38, 17, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 102, leftmost + i * 37 + 19, y + 11, i * 26, 0, 26, 13, (byte) 0, (byte) 0, 10500);
         }
      }

   }

   static void drawBagGrid(int x, int y) {
      for(int i = 0; i < itemPrices.length; ++i) {
         if(i >= itemPrices.length) {
            return;
         }

         short[] entry = (short[])messageQueue.elementAt(itemPrices[i]);
         Equipment equip = DatabaseReaders.equipDefs[DatabaseReaders.indexOf(entry[1])];
         byte icon;
         // The icon comes from the records table at id + kind when that index is in range.
         // Otherwise the definition's own maxRarity is used.
         if(equip.id + equip.kind < ResourceLoader.records.length) {
            icon = ResourceLoader.records[equip.id + equip.kind].kind;
         } else {
            icon = (byte)equip.maxRarity;
         }

         SpriteRenderer.addRect(x + i % 4 * 36, y + 3 + i / 4 * 36, 33, 33, true, (byte) 0, 0, 10510);
         // The icon sheet holds four 30 px icons per row: icon 6 reads from source (60, 30).
         SpriteRenderer.addImageRegion(9, 80, x + 1 + i % 4 * 36, y + 4 + i / 4 * 36, icon % 4 * 30, icon / 4 * 30, 30, 30, (byte) 0, (byte) 0, 10550);
         SpriteRenderer.addRect(x + i % 4 * 36 - 1, y + 4 + i / 4 * 36 - 2, 34, 34, false, (byte) 0, equip.getColor(), 10550);
      }

      // The pointer and upgrade info are drawn only in mode 0 while the bag cursor is active
      // (state 36). itemCount % 8 / 4 gives the row.
      if(shopTab == 0 && GameCanvas.screenState == 36) {
         SpriteRenderer.addImageRegion(9, 75, x + itemCount % 4 * 36 - 6, y + itemCount % 8 / 4 * 36 + 27 + (GMIDlet.frameCount % 4) / 2, 0, 0, 12, 12, (byte) 0, (byte) 0, 11000);
         if(itemCount >= itemPrices.length) {
            return;
         }

         short[] entry = (short[])messageQueue.elementAt(itemPrices[itemCount]);
         drawUpgradeInfo(DatabaseReaders.equipDefs[DatabaseReaders.indexOf(entry[1])], y + itemCount / 4 * 40 + 36, 11000);
      }

   }

   static void drawItemGrid(int x, int y) {
      Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
      // Only the page containing cursorIndex is drawn: cursorIndex 17 gives page 1, so items 14–27 are drawn
      // (fewer if the list is shorter).
      int page = cursorIndex / 14;

      for(int i = page * 14; i < page * 14 + 14 && i < itemIds.length; ++i) {
         short[] entry = (short[])messageQueue.elementAt(itemIds[i]);
         short index = DatabaseReaders.indexOf(entry[1]);
         byte element = DatabaseReaders.equipDefs[index].maxRarity;
         DatabaseReaders.kindOf(index);
         drawIcon(x + i % 7 * 20 - 2, y + i % 14 / 7 * 22 - 2, 10550, element);
         // entry[2] is drawn at the lower right of each 20 × 22 cell.
         SpriteRenderer.addNumber(entry[2], 9, 11, x + i % 7 * 20 + 15, y + i % 14 / 7 * 22 + 15, 11, 1, (byte) 8, 10550);
         SpriteRenderer.addRect(x + i % 7 * 20 - 3, y + i % 14 / 7 * 22 - 3, 17, 17, false, (byte) 0, DatabaseReaders.equipDefs[index].getColor(), 10550);
      }

      if(GameCanvas.screenState == 70) {
         SpriteRenderer.addImage(9, 75, x + cursorIndex % 7 * 20 - 6, y + cursorIndex % 14 / 7 * 22 + 8 + (GMIDlet.frameCount % 4) / 2, (byte) 0, (byte) 0, 11000);
         if(cursorIndex >= itemIds.length) {
            return;
         }

         short index = DatabaseReaders.indexOf(((short[])messageQueue.elementAt(itemIds[cursorIndex]))[1]);
         Equipment equip = DatabaseReaders.equipDefs[index];
         // The popup is drawn above the cursor's row: half its height above a point 83 px over
         // that row.
         int height = detailLines.length * GameCanvas.fontHeight + 30;
         drawItemTooltip(equip, y + cursorIndex % 14 / 7 * 22 - 83 - height / 2, height, 11000);
      }

   }

   static void drawBagList(int x, int y) {
      // Thirty-five items per page, in 7 columns and 5 rows at 20 × 24.
      int page = cursorIndex / 35;
      int top = y - 4;

      for(int i = page * 35; i < page * 35 + 35; ++i) {
         if(GameCanvas.screenState != 32) {
            SpriteRenderer.addImage(9, 75, x - 4 + cursorIndex % 7 * 20, top + 8 + cursorIndex % 35 / 7 * 24 + (GMIDlet.frameCount % 4) / 2, (byte) 0, (byte) 0, 10580);
         }

         if(i < itemIds.length) {
            short index = DatabaseReaders.indexOf(((short[])messageQueue.elementAt(itemIds[i]))[1]);
            short defIndex = DatabaseReaders.indexOf(index);
            short count = DatabaseReaders.countItemKind(DatabaseReaders.kindOf(index), defIndex);
            byte element = DatabaseReaders.consumableDefs[index].maxRarity;
            drawIcon(x + i % 7 * 20 - 1, top + i % 35 / 7 * 24 - 1, 10500, element);
            SpriteRenderer.addNumber(count, 9, 11, x + i % 7 * 20 + 15, top + 14 + i % 35 / 7 * 24, 10, 1, (byte) 8, 10500);
            // For list index below 14 the detail popup opens below the cell. For later items it
            // opens above, its full height up.
            if(i == cursorIndex && GameCanvas.screenState != 32) {
               int height = detailLines.length * GameCanvas.fontHeight + 30;
               if(i < 14) {
                  drawItemTooltip(DatabaseReaders.consumableDefs[defIndex], top + i % 35 / 7 * 24 + 20, height, 10590);
               } else {
                  drawItemTooltip(DatabaseReaders.consumableDefs[defIndex], top + i % 35 / 7 * 24 - height, height, 10590);
               }
            }
         }
      }

   }
}
