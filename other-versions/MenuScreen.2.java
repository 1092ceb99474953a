/*
 * Draws one party member's status screen and carries out its menu commands: portrait, equipment
 * slots, hp/mp/exp bars and attributes, plus an overlay chosen by GameCanvas.rotationState (39
 * item picker, 38 slot options, 37 detail text, 72 popup, 73/74 stat-change list, 75/76 upgrade
 * confirm). All state is static and shared with other classes: dlg picks the party member, dlg1
 * the equipment slot, selenid a position in tnItem, whose values index the short[] entries of gro,
 * and detailLines holds text built before a scene change. handleCommand reads the same fields,
 * spends gold through canAfford, changes equipment or inventory, then rebuilds the text and
 * switches scene, so the next drawDetails frame shows the result.
 */
import java.util.Vector;

public final class MenuScreen {

   /**
    * fx2 and fxe are the panel's offset from Screen.originX and Screen.originY; every element in
    * drawDetails is placed relative to them.
    */
   private static int fx2 = 85;
   private static int fxe = 41;
   private static int fxt = 1;
   private static byte[][] couponname;
   /**
    * Index into GameState.party of the member being shown; characters are always looked up through
    * party[dlg].
    */
   static int dlg;
   private static byte[] xa_o;
   private static byte[] ya_o;
   private static String[] menuname;
   private static int selengro;
   /**
    * Selected equipment slot; it indexes menuname, the cursor offsets xa_o/ya_o and the hero's
    * equipment array.
    */
   static int dlg1;
   static int scrl;
   static int menuid2;
   /**
    * Position in tnItem of the highlighted picker item; selenid / 5 is its page and selenid % 5
    * its cell.
    */
   static int selenid;
   private static int dlg4;
   private static String[] detailLines;
   private static char[][] couponindx;
   private static int fxx;
   private static int initvy;
   private static int rtsc;
   static int defaultState;
   static byte zmd;
   /**
    * Entries are short[] with the item id at [1] and the count at [2]; tnItem and couponid hold
    * indices into this vector.
    */
   static Vector gro;
   static short[] tnItem;
   static short[] couponid;
   /**
    * Pixels the popup text moves left per frame once scrollDelay has run out.
    */
   private static byte slen;
   static byte scrollDelay;
   static int scrollOffset;


   /**
    * Renders the whole status screen for one frame; the later calls pass a higher layer value to
    * the same CanvasUtil calls, so overlays such as the option menu (11000) use a higher layer
    * than the base panel (10500).
    */
   static void drawDetails() {
      int u = Screen.originX + fx2;
      int v = Screen.originY + fxe;
      Hero hero = GameState.characters[GameState.party[dlg]];
      drawSubMenuPanel(u, v, 0);
      drawItemSlots(u - 6, v + 9, dlg);
      if(GameCanvas.rotationState == 39) {
         int selex = u + 4;
         int zero = 0;
         int sy = v + 132;
         int u2 = selex;
         CanvasUtil.drawBox(selex, sy, 139, 21, true, (byte)0, 13542763, 10500);
         CanvasUtil.drawBox(u2, sy, 139, 21, false, (byte)0, 3021583, 10500);
         CanvasUtil.drawString(menuname[dlg1], u2 - 6 + 20, sy - 9 + (39 - GameCanvas.fontHeight) / 2, (byte)3, 16777215, 10500);
         drawTileGrid(u2 + 30, sy + 1, 22, 18, 5, 5, 10500);
         // Shift binds looser than addition, so the second argument is (tnItem.length / 10 + 1) *
         // 2; with 12 items that is 4.
         drawSlider(selenid / 5, tnItem.length / 10 + 1 << 1, u2 + 141, sy + 2, 20, 10500);
         int top = v;
         int left = u + 4;
         if(tnItem.length >= 1) {
            // The cursor x steps 22 pixels per cell; the row term selenid % 5 / 5 is always zero,
            // and frameCount % 4 / 2 gives 0,0,1,1 so the cursor bobs one pixel every two frames.
            CanvasUtil.drawImageRegion(9, 75, left + 27 + selenid % 5 * 22, top + 152 + selenid % 5 / 5 * 18 - 5 + GMIDlet.frameCount % 4 / 2, 0, 0, 12, 12, (byte)0, (byte)0, 11000);
            int page;
            // only the five items of the current page are drawn
            for(int j = (page = selenid / 5) * 5; j < page * 5 + 5 && j < tnItem.length; ++j) {
               // With selenid 7 the page is 1, so entries 5 to 9 are drawn, stopping early at the
               // end of tnItem.
               short[] entry;
               short index = GameState.itemIndexOf((entry = (short[])gro.elementAt(tnItem[j]))[1]);
               Item item;
               byte rarity = (item = GameState.items[index]).rarity;
               short count = entry[2];
               drawCell(left + 30 + j % 5 * 22 + 2, top + 134, 10700, rarity);
               CanvasUtil.drawBox(left + 30 + j % 5 * 22 + 1, top + 134 + j % 5 / 5 * 18, 17, 16, false, (byte)0, item.nameColor(), 10700);
               CanvasUtil.drawNumber(count, 9, 11, left + 35 + j % 5 * 22 + 14, top + 149, 11, 1, (byte)8, 10800);
               if(j == selenid && item != null) {
                  // The description box grows by one font height per detail line plus 30 pixels of
                  // padding, and is centred on top + 68.
                  int h = detailLines.length * GameCanvas.fontHeight + 30;
                  drawDescription(item, top + 68 + selenid % 5 / 5 * 18 - h / 2, h, 10590);
               }
            }
         }
      }

      // hp, mp and experience bars
      Hero stats = hero;
      // u2 ends at u + 2 and v2 at v + 8 after the adjustments below.
      int v2 = v + 20;
      int u2 = u - 3;
      u2 += 5;
      v2 -= 12;
      CanvasUtil.drawImageRegion(9, 6, u2 + 68, v2 + 30, 0, 0, 25, 39, (byte)0, (byte)0, 10500);
      CanvasUtil.drawImageRegion(9, 14, u2 + 86, v2 + 30, 0, 12, 30, 7, (byte)0, (byte)0, 10500);
      CanvasUtil.drawImageRegion(9, 14, u2 + 86 + 30, v2 + 30, 0, 12, 30, 7, (byte)0, (byte)1, 10500);
      // Bar width scales hp to 60 pixels, so 45 of 90 hp gives 30; maxHp must be nonzero or the
      // integer division throws ArithmeticException, and the same holds for maxMp and maxExp
      // below.
      CanvasUtil.drawImageRegion(9, 14, u2 + 87, v2 + 32, 0, 0, stats.hp * 60 / stats.maxHp, 3, (byte)0, (byte)0, 10500);
      CanvasUtil.drawNumber(stats.hp, 9, 10, u2 + 114, v2 + 30, 10, 0, (byte)8, 10500);
      CanvasUtil.drawImageRegion(9, 10, u2 + 120, v2 + 30, 61, 0, 4, 7, (byte)8, (byte)0, 10500);
      CanvasUtil.drawNumber(stats.maxHp, 9, 10, u2 + 86 + 30 + 28, v2 + 30, 10, 0, (byte)8, 10500);
      CanvasUtil.drawImageRegion(9, 14, u2 + 86, v2 + 48, 0, 12, 30, 7, (byte)0, (byte)0, 10500);
      CanvasUtil.drawImageRegion(9, 14, u2 + 86 + 30, v2 + 48, 0, 12, 30, 7, (byte)0, (byte)1, 10500);
      CanvasUtil.drawImageRegion(9, 14, u2 + 87, v2 + 50, 0, 3, stats.mp * 60 / stats.maxMp, 3, (byte)0, (byte)0, 10500);
      CanvasUtil.drawNumber(stats.mp, 9, 10, u2 + 114, v2 + 48, 10, 0, (byte)8, 10500);
      CanvasUtil.drawImageRegion(9, 10, u2 + 120, v2 + 48, 61, 0, 4, 7, (byte)8, (byte)0, 10500);
      CanvasUtil.drawNumber(stats.maxMp, 9, 10, u2 + 86 + 30 + 28, v2 + 48, 10, 0, (byte)8, 10500);
      CanvasUtil.drawImageRegion(9, 14, u2 + 86, v2 + 64, 0, 12, 30, 7, (byte)0, (byte)0, 10500);
      CanvasUtil.drawImageRegion(9, 14, u2 + 86 + 30, v2 + 64, 0, 12, 30, 7, (byte)0, (byte)1, 10500);
      // Experience scales to 63 pixels but is clamped to 65; only maxExp is printed beside it.
      CanvasUtil.drawImageRegion(9, 14, u2 + 87, v2 + 66, 0, 6, Math.min(65, stats.exp * 63 / stats.maxExp), 3, (byte)0, (byte)0, 10500);
      CanvasUtil.drawNumber(stats.maxExp, 9, 11, u2 + 86 + 30 + 28, v2 + 64, 10, 0, (byte)8, 10500);

      // level and attribute values
      int v3 = v + 25;
      int u3 = u + 9;
      Hero member = GameState.characters[GameState.party[dlg]];
      --u3;
      if(GameCanvas.rotationState != 39) {
         // v3 + 107 equals v + 132, the same spot as the item picker box, so this border frames
         // that area when the picker is not shown.
         CanvasUtil.drawBorder(u3 - 9, v3 + 107, 151, 22, 8307382, 10500);
      }

      CanvasUtil.drawImageRegion(9, 8, u3 - 6, v3 + 65, 0, 0, 25, 39, (byte)0, (byte)0, 10500);
      CanvasUtil.drawNumber(member.level, 9, 4, u3 + 45, v3 + 64, 10, 1, (byte)3, 10500);
      CanvasUtil.drawImage(9, 9, u3 + 25, v3 + 79, (byte)0, (byte)0, 10500);
      short attack = (short)member.attack;
      int zero2 = 0;
      CanvasUtil.drawNumber(attack, 9, 10, u3 + 47, v3 + 82, 10, 1, (byte)3, 10500);
      CanvasUtil.drawImage(9, 9, u3 + 25, v3 + 92, (byte)0, (byte)0, 10500);
      short defense = member.defense;
      int zero3 = 0;
      int zero4 = 0;
      CanvasUtil.drawNumber(defense, 9, 10, u3 + 47, v3 + 95, 10, 1, (byte)3, 10500);
      CanvasUtil.drawImageRegion(9, 8, u3 + 70, v3 + 65, 0, 39, 25, 39, (byte)0, (byte)0, 10500);
      CanvasUtil.drawImage(9, 9, u3 + 96, v3 + 66, (byte)0, (byte)0, 10500);
      CanvasUtil.drawNumber(member.power, 9, 10, u3 + 123, v3 + 69, 10, 1, (byte)3, 10500);
      CanvasUtil.drawImage(9, 9, u3 + 96, v3 + 79, (byte)0, (byte)0, 10500);
      CanvasUtil.drawNumber(member.speed, 9, 10, u3 + 123, v3 + 82, 10, 1, (byte)3, 10500);
      CanvasUtil.drawImage(9, 9, u3 + 96, v3 + 92, (byte)0, (byte)0, 10500);
      CanvasUtil.drawNumber(member.luck, 9, 10, u3 + 123, v3 + 95, 10, 1, (byte)3, 10500);
      drawArrows(-1, -1);
      if(GameCanvas.rotationState == 37 || GameCanvas.rotationState == 38 || GameCanvas.rotationState == 39) {
         // Cursor over the selected slot, using per-slot offsets from xa_o and ya_o.
         CanvasUtil.drawImage(9, 75, u + xa_o[dlg1], v + ya_o[dlg1] + 11 + GMIDlet.frameCount % 4 / 2, (byte)0, (byte)0, 10501);
      }

      // option menu of the selected equipment slot
      if(GameCanvas.rotationState == 38) {
         // Menu rows are 16 pixels apart (row << 4) and the panel is 4 pixels taller than its
         // rows: 20, 36 or 52 for one, two or three rows.
         int menuX = u + xa_o[dlg1] - 3;
         int menuY = v + ya_o[dlg1] + 1 + 5;
         int zero5 = 0;
         int top = menuY;
         int left = menuX;
         Hero owner = GameState.characters[GameState.party[dlg]];
         // Source regions in image 74: normal labels are 13 high at y 0, highlighted labels 14
         // high at y 13; highlighted rows are drawn one pixel higher to match.
         int[][] rects = new int[][]{{0, 0, 28, 13}, {28, 0, 28, 13}, {56, 0, 53, 13}, {109, 0, 28, 13}};
         int[][] selectedRects = new int[][]{{0, 13, 28, 14}, {28, 13, 28, 14}, {56, 13, 53, 14}, {109, 13, 28, 14}};
         if(owner.equipment[dlg1] != null) {
            Equipment equipment;
            if((equipment = GameState.items[owner.equipment[dlg1][0]]).upgradeId > 0) {
               // Equipment at upgradeLevel 2 gets only the first two options.
               if(equipment.upgradeLevel == 2) {
                  CanvasUtil.drawPanel(left + 10, top + 10, 60, 36, 3410689, 10995554, 11000);

                  for(int row = 0; row < 2; ++row) {
                     if(row == selengro) {
                        CanvasUtil.drawHighlight(left + 12, top + 12 + (row << 4), 56, 16, 11000);
                        CanvasUtil.drawImageRect(9, 74, left + 40, top + 12 + (row << 4), selectedRects[selengro], (byte)3, (byte)0, 11000);
                     } else {
                        CanvasUtil.drawImageRect(9, 74, left + 40, top + 13 + (row << 4), rects[row], (byte)3, (byte)0, 11000);
                     }
                  }
               } else {
                  CanvasUtil.drawPanel(left + 10, top + 10, 60, 52, 3410689, 10995554, 11000);
                  // Other upgradable equipment shows the fourth label in the third row; the arrays
                  // are rebuilt every frame, so this swap never carries over.
                  rects[2] = rects[3];
                  selectedRects[2] = selectedRects[3];

                  for(int row = 0; row < 3; ++row) {
                     if(row == selengro) {
                        CanvasUtil.drawHighlight(left + 12, top + 12 + (row << 4), 56, 16, 11000);
                        CanvasUtil.drawImageRect(9, 74, left + 40, top + 12 + (row << 4), selectedRects[selengro], (byte)3, (byte)0, 11000);
                     } else {
                        CanvasUtil.drawImageRect(9, 74, left + 40, top + 13 + (row << 4), rects[row], (byte)3, (byte)0, 11000);
                     }
                  }
               }
            } else {
               CanvasUtil.drawPanel(left + 10, top + 10, 60, 52, 3410689, 10995554, 11000);

               for(int row = 0; row < 3; ++row) {
                  if(row == selengro) {
                     CanvasUtil.drawHighlight(left + 12, top + 12 + (selengro << 4), 56, 16, 11000);
                     CanvasUtil.drawImageRect(9, 74, left + 40, top + 12 + (selengro << 4), selectedRects[selengro], (byte)3, (byte)0, 11000);
                  } else {
                     CanvasUtil.drawImageRect(9, 74, left + 40, top + 13 + (row << 4), rects[row], (byte)3, (byte)0, 11000);
                  }
               }
            }
         } else {
            // An empty slot offers a single fixed option from image 22.
            CanvasUtil.drawPanel(left + 10, top + 10, 60, 20, 3410689, 10995554, 11000);
            CanvasUtil.drawHighlight(left + 12, top + 12, 56, 16, 11000);
            CanvasUtil.drawBox(left + 12, top + 12, 57, 17, true, (byte)0, 4746293, 11000);
            CanvasUtil.drawImageRegion(9, 22, left + 40, top + 12, 24, 0, 25, 13, (byte)3, (byte)0, 11000);
         }
      }

      if(GameCanvas.rotationState == 73 || GameCanvas.rotationState == 74) {
         drawListDialog(GameState.party[dlg], 11000);
      }

      if(GameCanvas.rotationState == 37) {
         drawScrollingList(detailLines, Screen.originX + 100, Screen.originY + 177, 145, 18, 14326099, 11000);
      }

      // portrait and equipment slots
      int u4 = Screen.originX + fx2 + 5;
      // The portrait sprite strip holds one 21-pixel-wide column per character, picked by
      // party[dlg].
      int v4 = Screen.originY + fxe;
      int slotX = u4;
      Hero owner = GameState.characters[GameState.party[dlg]];
      GameState.drawShadow(slotX + 40 - 10, v4 + 81, 16, 8, 10500);
      int[] frames = new int[]{0, 1, 2, 1};
      CanvasUtil.drawImageRegion(9, 81, slotX + 29, v4 + 38, 21 * GameState.party[dlg], 0, 21, 49, (byte)3, (byte)0, 10500);
      int[][] slotRects = new int[][]{{0, 0, 20, 20}, {22, 0, 23, 23}};

      for(int slot = 0; slot < owner.equipment.length; ++slot) {
         // Three slots per column: slot / 3 picks a 45-pixel column and slot % 3 a 20-pixel row,
         // so slot 4 sits at column 1, row 1.
         CanvasUtil.drawImageRect(9, 3, slotX + slot / 3 * 45 + 2 - 5, v4 + slot % 3 * 20 + 53 - 25, slotRects[0], (byte)0, (byte)0, 10500);
         if(owner.equipment[slot] != null) {
            short itemId = owner.equipment[slot][0];
            byte rarity = GameState.items[owner.equipment[slot][0]].rarity;
            drawCell(slotX + slot / 3 * 45 + 4 - 5, v4 + slot % 3 * 20 + 56 - 25, 10500, rarity);
            CanvasUtil.drawBox(slotX + slot / 3 * 45 + 3 - 5, v4 + slot % 3 * 20 + 55 - 25, 18, 18, false, (byte)0, GameState.items[itemId].nameColor(), 10500);
         }
      }

      if(GameCanvas.rotationState == 72) {
         // One line is added for the scrolling text when couponindx[0] is non-empty; each line
         // takes fontHeight + 10, so two lines plus text at font height 12 gives 3 * 22 + 30 = 96.
         int h = (detailLines.length + (couponindx[0].length == 0 ? 0 : 1)) * (GameCanvas.fontHeight + 10) + 30;
         int x = Screen.originX + 85;
         int y = Screen.originY + (240 - h) / 2;
         // The text below is drawn only on frames where showPopup returns true.
         if(CanvasUtil.showPopup(9, x, y - h, h, -872415232, 14004572, 10500)) {
            for(int line = 0; line < detailLines.length; ++line) {
               CanvasUtil.drawString(detailLines[line], x + 75, y + line * (GameCanvas.fontHeight + 10) + 15 - h, (byte)3, CanvasUtil.colorOf('A'), 10500);
            }

            int textY = y + detailLines.length * (GameCanvas.fontHeight + 10) + 15 - h;
            int textX = x + 5;
            char[][] text = couponindx;
            // The scrolling text is clipped to a 140 by 20 box; the clip is reset to the full 320
            // by 240 screen afterwards.
            CanvasUtil.setClip(textX, textY, 140, 20, 10500);
            if(GameCanvas.sceneChanged) {
               // Entering the scene restarts the scroll, holding the text still for 20 frames.
               scrollDelay = 20;
               scrollOffset = 0;
            }

            if(scrollDelay > 0) {
               --scrollDelay;
            }

            // text wider than the box scrolls left and wraps around
            if(scrollDelay == 0 && text[0].length * GameCanvas.charWidth > 140 && (scrollOffset -= slen) <= -(text[0].length * GameCanvas.charWidth)) {
               scrollOffset = 140;
            }

            CanvasUtil.drawChars(text, textX + scrollOffset, textY, GameCanvas.charWidth, GameCanvas.fontHeight, text[0].length, (byte)0, 10500);
            CanvasUtil.setClip(Screen.originX, Screen.originY, 320, 240, 10500);
         }
      }

      if(GameCanvas.rotationState == 75 || GameCanvas.rotationState == 76) {
         drawUpgradeDialog(GameState.items[hero.equipment[dlg1][0]], 10500);
      }

   }

   /**
    * Confirmation dialog for upgrading an item: current name above its upgradeId name, both
    * centred at x + 78, the middle of the 156-wide box, with detailLines scrolling in the lower
    * panel one hundred layers higher.
    */
   private static void drawUpgradeDialog(Equipment equipment, int layer) {
      int x = Screen.originX + 82;
      int y = Screen.originY + 32;
      Item upgraded = GameState.items[equipment.upgradeId];
      CanvasUtil.dimScreen(Screen.originX, Screen.originY, -2013265920, layer);
      CanvasUtil.drawBox(x, y, 156, 176, true, (byte)0, 83565, layer);
      CanvasUtil.drawBorder(x, y, 156, 176, 8307382, layer);
      CanvasUtil.drawPanel(x + 21, y + 11, 114, 24, 8307382, 147267, layer);
      CanvasUtil.drawString(((Item)equipment).name, x + 41 + 37, y + 11 + 12, (byte)4, equipment.nameColor(), layer);
      CanvasUtil.drawPanel(x + 21, y + 45, 114, 24, 8307382, 147267, layer);
      CanvasUtil.drawString(upgraded.name, x + 41 + 37, y + 45 + 12, (byte)4, upgraded.nameColor(), layer);
      CanvasUtil.drawImageRegion(9, 16, x + 2, y + 176 - 6, 0, 0, 44, 17, (byte)2, (byte)0, layer);
      CanvasUtil.drawImageRegion(9, 16, x + 156 - 2, y + 176 - 6, 56, 0, 44, 17, (byte)8, (byte)0, layer);
      CanvasUtil.drawPanel(x + 3, y + 77, 150, 66, 8307382, 147267, layer);
      drawScrollingList(detailLines, x + 6, y + 79, 144, 60, 65280, layer + 100);
   }

   private static void drawMoneyBar(int u, int v) {
      CanvasUtil.drawImage(9, 24, u, v, (byte)0, (byte)0, 10500);
      // Coin animation: frameCount % 9 / 3 selects one of three 13-pixel frames, each held for
      // three frames.
      CanvasUtil.drawImageRegion(9, 49, u + 7, v + 1, GMIDlet.frameCount % 9 / 3 * 13, 0, 13, 13, (byte)0, (byte)0, 10500);
      CanvasUtil.drawNumber(GameState.gold, 9, 10, u + 7 + 15, v + 3, 10, 1, (byte)0, 10500);
   }

   /**
    * Handles menu keys: -7 goes back, -6 and -5 confirm, -2 and -1 set zmd to 1 and -1.
    */
   public static void handleCommand(int i) {
      switch(i) {
      case -7:
         // previousState and olderState are checked one after another, so when both match, the
         // second changeScene is the last one called.
         switch(GameCanvas.previousState) {
         case 38:
            buildEquipText(dlg1);
            GameCanvas.changeScene((byte)37);
            break;
         case 63:
            buildItemText(selenid);
            GameCanvas.changeScene((byte)70);
         }

         switch(GameCanvas.olderState) {
         case 38:
            buildEquipText(dlg1);
            GameCanvas.changeScene((byte)37);
            break;
         case 79:
            describeItem(menuid2);
            GameCanvas.changeScene((byte)36);
         }
         break;
      case -6:
      case -5:
         switch(GameCanvas.rotationState) {
         case 75: {
            Hero hero = GameState.characters[GameState.party[dlg]];
            Equipment equipment;
            // canAfford already deducts the gold, so the change below follows only a paid upgrade;
            // slot 0 swaps in the upgradeId item and recalculates stats, other slots raise
            // upgradeLevel on the shared GameState.items entry.
            if(canAfford(equipment = GameState.items[hero.equipment[dlg1][0]])) {
               if(dlg1 == 0) {
                  hero.equipment[dlg1][0] = equipment.upgradeId;
                  hero.recalcStats();
               } else {
                  ++GameState.items[hero.equipment[dlg1][0]].upgradeLevel;
               }
            }

            // The text is rebuilt and the scene returns to 37 whether or not the gold was enough.
            buildEquipText(dlg1);
            GameCanvas.changeScene((byte)37);
            break;
         }
         case 76:
            // dlg4 0 is the upgrade choice; the other branches depend on event flag 22 or show a
            // not-available message.
            if(dlg4 == 0) {
               Hero hero = GameState.characters[GameState.party[dlg]];
               Equipment equipment;
               if(canAfford(equipment = GameState.items[hero.equipment[dlg1][0]])) {
                  if(dlg1 == 0) {
                     hero.equipment[dlg1][0] = equipment.upgradeId;
                     hero.recalcStats();
                  } else {
                     ++GameState.items[hero.equipment[dlg1][0]].upgradeLevel;
                  }
               }

               buildEquipText(dlg1);
               GameCanvas.changeScene((byte)37);
            } else if(Main.eventFlags[22] == 1) {
               AudioPlayer.selectIndex(8);
            } else {
               GameCanvas.queueDialog(new String[]{"此功能未开放!"});
            }
            break;
         case 77: {
            short[] entry = (short[])gro.elementAt(tnItem[selenid]);
            Object none = null;
            short index = GameState.itemIndexOf(entry[1]);
            Equipment equipment;
            // An inventory upgrade trades one item for one of its upgradeId, then rebuilds both
            // type-17 lists so tnItem and gro match the changed bag.
            if(canAfford(equipment = GameState.items[index])) {
               GameState.removeItem(1, equipment.itemId, 1);
               GameState.addItem(1, equipment.upgradeId, 1, false);
               initItemList(GameState.item, GameState.itemsOfType(1, (byte)17), false);
               initItemCodes(GameState.item, GameState.itemsOfTypes(new byte[]{17}), false);
            }

            buildItemText(selenid);
            GameCanvas.changeScene((byte)70);
            break;
         }
         case 78:
            if(dlg4 == 0) {
               short[] entry = (short[])gro.elementAt(couponid[menuid2]);
               Object none = null;
               short index = GameState.itemIndexOf(entry[1]);
               // Here the scene changes to 36 only after a paid upgrade, but describeItem runs
               // either way.
               if(canAfford(GameState.items[index])) {
                  ++GameState.items[index].upgradeLevel;
                  GameCanvas.changeScene((byte)36);
               }

               describeItem(menuid2);
            } else if(Main.eventFlags[22] == 1) {
               AudioPlayer.selectIndex(8);
            } else {
               GameCanvas.queueDialog(new String[]{"此功能未开放!"});
            }
         }

         // Runs after every confirm, even in states without a matching case.
         GameState.characters[GameState.party[dlg]].recalcStats();
         break;
      case -2:
         zmd = 1;
         break;
      case -1:
         zmd = -1;
      }

   }

   // pays the upgrade cost if there is enough gold
   private static boolean canAfford(Equipment equipment) {
      // Gold equal to the cost is enough and leaves zero; because each call deducts gold and
      // queues a message, it must be called once per confirmed upgrade.
      if(GameState.gold < equipment.upgradeCost) {
         GameCanvas.queueDialog(new String[]{"金钱不足!"});
         return false;
      } else {
         GameState.gold -= equipment.upgradeCost;
         GameCanvas.queueDialog(new String[]{"强化成功!"});
         return true;
      }
   }

   /**
    * Shows stat changes as a list, with the member's icon frame in the header.
    */
   private static void drawListDialog(int member, int layer) {
      int rows;
      // detailLines are read in pairs, so an odd last line is ignored; each row takes fontHeight +
      // 5 plus 50 pixels of frame.
      int h = (rows = detailLines.length / 2) * (GameCanvas.fontHeight + 5) + 50;
      int x = Screen.originX + 100;
      int y = Screen.originY + (240 - h) / 2;
      CanvasUtil.dimScreen(Screen.originX, Screen.originY, -2013265920, layer);
      CanvasUtil.drawBox(x, y, 120, h, true, (byte)0, 147267, layer);
      CanvasUtil.drawBorder(x, y, 120, h, 8307382, layer);
      CanvasUtil.drawImageRegion(9, 2, x + 60, y + 15, 38, 17, 50, 17, (byte)4, (byte)0, layer);
      CanvasUtil.drawImageFrame(9, 65, x + 60, y + 15, 3, member, layer);
      CanvasUtil.drawImageRegion(9, 16, x + 1, y + h - 1, 0, 0, 44, 17, (byte)2, (byte)0, layer);
      CanvasUtil.drawImageRegion(9, 16, x + 120 - 1, y + h - 1, 56, 0, 44, 17, (byte)8, (byte)0, layer);

      // lines come in pairs: stat id, then signed change
      for(int row = 0; row < rows; ++row) {
         // Both lines of a pair must parse as integers, or Integer.parseInt throws
         // NumberFormatException.
         CanvasUtil.drawString(Equipment.statLabel(Integer.parseInt(detailLines[row << 1])), x + 5, y + row * (GameCanvas.fontHeight + 5) + 25, (byte)0, 7550478, 16777215, layer);
         int value;
         CanvasUtil.drawNumber(value = Math.abs(Integer.parseInt(detailLines[(row << 1) + 1])), 9, 11, x + 120 - 5, y + row * (GameCanvas.fontHeight + 5) + 35, 11, 1, (byte)7, layer);
         int[] col;
         // Only values above zero use the first sign icon; zero and negatives use the other.
         if(Integer.parseInt(detailLines[(row << 1) + 1]) > 0) {
            col = new int[]{0, 0, 8, 8};
         } else {
            col = new int[]{0, 9, 8, 1};
         }

         // The sign goes left of the right-aligned number at 9 pixels per digit, so a value of 12
         // puts it at x + 97.
         CanvasUtil.drawImageRect(9, 85, x + 120 - 5 - (new StringBuffer()).append(value).append("").toString().length() * 9, y + row * (GameCanvas.fontHeight + 5) + 35, col, (byte)7, (byte)0, layer);
      }

   }

   /**
    * Leaves a selection the same way backing out of state 38 does: rebuild the slot text and
    * return to 37.
    */
   public static void closeSelection() {
      buildEquipText(dlg1);
      GameCanvas.changeScene((byte)37);
   }

}
