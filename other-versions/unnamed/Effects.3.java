/*
 * Drives the equipment menus: choosing a party member, picking one of six equipment slots,
 * browsing a paged inventory grid and equipping or unequipping items, plus drawing the member tabs
 * and an info popup. All state lives in static fields shared by the key handlers, so a handler
 * that switches screens first sets the cursor fields (currentSlot, selectedSlot, itemCursor,
 * loadStage) that the next screen's handler and the draw code read. Most paths end by refreshing
 * the tooltip or item info for the new cursor, then calling GameCanvas2.changeScreen. Equipping
 * always goes through GameWorld, followed by applyStats on the affected unit so its stats match
 * its gear.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class Effects extends Canvas implements Runnable {
  private static String[] labels;

  /**
   * Position in the inventory grid on screen 70; it can run past the last real item because the
   * grid is rounded up to whole pages of ten.
   */
  static int itemCursor;
  static int gap;
  static int listOffset;
  static byte scrollDelay;
  private static int originX;
  static boolean isDirty;
  private static int bufferX;
  static int buttonState;
  private static int cachedHint;
  private static byte scrollStep;
  /**
   * Equipment slot under the cursor, 0 to 5, laid out as two rows of three (0-2 and 3-5).
   */
  static int selectedSlot;
  private static byte[][] cacheBytes;

  static int menuState2;
  static int confirmIndex;
  static int menuState;

  private static String[] charNames;
  private static char[][] textLines;

  static Vector itemList;

  /**
   * Index into GameWorld.partyIds, not a hero id.
   */
  static int currentSlot;
  private static int frameCount2;
  /**
   * Option chosen in the slot submenu, always kept within 0 to stageCount-1 by handleSubKey.
   */
  private static int loadStage;

  /**
   * Positions into itemList for the items currently listed, in grid order.
   */
  static short[] itemIds;
  private static String[] detailLines;

  static void handleSubKey(int key) {
    int i;
    BattleUnit subjectUnit = GameWorld.heroes[GameWorld.partyIds[currentSlot]];
    // An empty slot offers one option; an equipped one offers 2 if its tier is 2, else 3.
    int stageCount = 1;
    if (subjectUnit.equipment[selectedSlot] != null) {
      stageCount = GameWorld.equipments[subjectUnit.equipment[selectedSlot][0]].tier == 2 ? 2 : 3;
    }

    switch (key) {
      case -22: 
        loadStage = 0;
        loadItemTooltip(selectedSlot);
        GameCanvas2.changeScreen((byte)37);
        return;
      case -2: 
        // Wraps forward: with 3 options, stage 2 goes back to 0.
        loadStage = loadStage == stageCount - 1 ? 0 : loadStage + 1;
        return;
      case -1: 
        loadStage = loadStage == 0 ? stageCount - 1 : loadStage - 1;
        return;
      case -21: 
      case -5:
     {
        switch (loadStage) {
          case 0: 
            // Option 0 lists the inventory items that fit this hero and slot, then opens the item
            // grid.
            setTileData(GameWorld.inventory, GameWorld.itemOf(ConfigData.poseFrames[GameWorld.partyIds[currentSlot]][selectedSlot]), true);
            loadItemInfo(itemCursor);
            GameCanvas2.changeScreen((byte)39);
            return;
          case 1:
         {
            EquipStats t = GameWorld.equipments[subjectUnit.equipment[selectedSlot][0]];
            buildDiffLines(t, null);
            loadStage = 0;
            GameCanvas2.changeScreen((byte)74);
            return;
          }
          case 2: {
            EquipStats t = GameWorld.equipments[subjectUnit.equipment[selectedSlot][0]];
            // Starred items get their own detail screens; only unstarred ones fall through to the
            // set-bonus summary below.
            if (t.star > 0) {
              if (t.quality == 17) {
                SpriteRenderer.setFadeActive(true);
                GameCanvas2.changeScreen((byte)80);
              } else {
                buildEquipDetail(t);
                GameCanvas2.changeScreen((byte)75);
              }
              return;
            }

            byte type = t.rank;
            int count = subjectUnit.countEquipType(type);
            // With no other pieces of the set it reads "no set effect", with one "set attributes
            // not activated", otherwise "activated <set name> N-piece effect".
            String effectText = count == 0 ? "无套装效果" : count == 1 ? "套装属性未激活" : new StringBuffer().append("激活").append(ConfigData.spriteNames[type]).append(count).append("件效果").toString();
            String tmp1 = effectText;
            // Wraps the text into lines of 166 / charWidth characters, e.g. 13 characters per line
            // at width 12.
            detailLines = GameCanvas2.splitText(tmp1, 166 / GameCanvas2.charWidth);

            if (count == 0 || count == 1) {
              textLines = parseCharTable("");
            } else {
              String tmp2 = "效果: ";
              // Bonuses are looked up with count - 1, so two pieces read entry 1.
              int[] effect = GameWorld.sumSuitStats(type, subjectUnit.countEquipType(type) - 1);
              for (i = 0; i < effect.length; ++i) {
                // Zero bonuses are left out; each listed one has its value between #B and #A
                // markers and ends in a comma.
                if (effect[i] == 0) continue;
                tmp2 = new StringBuffer().append(tmp2).append(ConfigData.effectNames[i]).append("+#B").append(effect[i]).append("#A,").toString();
              }

              if (!tmp2.equals("")) {
                // Removes the comma after the last listed bonus.
                tmp2 = tmp2.substring(0, tmp2.length() - 1);
              }
              textLines = parseCharTable(tmp2);
            }
            GameCanvas2.changeScreen((byte)72);
            return;
          }
        }
        return;
      }
    }
  }

  static void handleEquipKey2(int key) {
    switch (key) {
      case -22: {
        // Slides back to whichever screen opened this one.
        GameCanvas2.setSlideTiming(GameCanvas2.previousScreenId);
        return;
      }
      case -21: {
        BattleUnit tmp1 = GameWorld.heroes[GameWorld.partyIds[currentSlot]];
        // Removes the gear first, then applyStats recomputes the hero's stats without it before
        // the tooltip is rebuilt.
        GameWorld.unequipItem(tmp1, selectedSlot);
        tmp1.applyStats();
        loadItemTooltip(selectedSlot);
        GameCanvas2.changeScreen((byte)37);
      }
    }
  }

  /**
   * Copies the lines into detailLines, leaving out empty strings, so the popup's line count
   * matches what is shown.
   */
  private static void setInfoLines(String[] infoLines) {
    Vector<String> tmp = new Vector<String>();
    for (String s : infoLines) {
      if (s.equals("")) continue;
      tmp.addElement(s);
    }
    detailLines = new String[tmp.size()];
    tmp.copyInto(detailLines);
  }

  private static void drawInfoLines(BaseStats menuCharInfo, int startY, int startX, int height) {
    // The popup is never drawn on screens 50 and 54.
    if (GameCanvas2.screenId == 54 || GameCanvas2.screenId == 50) {
      return;
    }
    int x = Camera.cameraX + originX;
    int y = GameCanvas2.fontHeight;
    int count = detailLines.length;
    // While drawPopupGauge returns false, no text is queued this frame.
    boolean bl = SpriteRenderer.drawPopupGauge(9, 101, x, startY, 176, startX, -872415232, 14004572, 5, height + 100);
    if (!bl) {
      return;
    }

    for (int i = 0; i < count; ++i) {
      // The last line is always drawn scrolling within 156 pixels; with a single line, that is the
      // only line drawn.
      if (i == count - 1) {
        drawScrollingLabel(detailLines[i], x + 10, startY + i * y + 3, 156, 16776960, height + 100);
        continue;
      }
      int x2 = i == 0 ? 88 : 10;
      int color = i == 0 ? menuCharInfo.getColor() : (i == 1 ? 16504998 : 16750848);
      SpriteRenderer.queueText(detailLines[i], x + x2, startY + i * y + 3, i == 0 ? (byte)3 : (byte)0, color, height + 100);
    }
  }

  /**
   * Draws one 54-pixel tab per party member; the tab whose index equals size uses a different
   * source row of image 9.
   */
  private static void drawSlotGrid(int x, int y, int size) {
    x += 5;
    BattleUnit tmp1 = GameWorld.heroes[GameWorld.partyIds[currentSlot]];
    for (int i = 0; i < GameWorld.partyIds.length; ++i) {
      if (i == size) {
        SpriteRenderer.queueImageRegion(9, 2, x + size * 54, y, 38, 17, 50, 17, (byte)0, (byte)0, 10500);
        // The selected tab picks its name strip by hero id (44 pixels per hero), while others use
        // their tab index.
        SpriteRenderer.queueImageRegion(9, 65, x + size * 54 + 3, y + 2, 44 * GameWorld.partyIds[currentSlot], 13, 44, 13, (byte)0, (byte)0, 10500);
        if (GameCanvas2.screenId == 31 || GameCanvas2.screenId == 32 || GameCanvas2.screenId == 33 || GameCanvas2.screenId == 40) {
          // frameCounter % 4 / 2 yields 0,0,1,1, so the marker bobs by one pixel every two frames.
          SpriteRenderer.queueImageSized(9, 75, x + size * 54 - 3, y + 15 + GMIDlet.frameCounter % 4 / 2, (byte)0, (byte)0, 11500);
        }
        if (GameCanvas2.screenId == 31) {
          char[][] scroll = new char[2][];
          fillCharTable(new StringBuffer().append("#A").append(charNames[GameWorld.partyIds[currentSlot]]).append("#C").append(tmp1.evasion).toString(), scroll);
          int color = 10500;
          int line = 8;
          int h = 35;
          int w = 142;
          SpriteRenderer.queueSprite(x + 10, y + 132, 142, 35, 10500);
          // Rows of 8 characters, rounded up: 20 characters make 3 rows.
          int itemLine = (scroll[0].length + 8 - 1) / 8;
          if (GameCanvas2.keyHeld) {
            // Any held key restarts the text at the top and waits 20 frames before it moves again.
            scrollDelay = 20;
            listOffset = 0;
          }
          // auto-scroll the text once it needs more than two lines
          if (itemLine > 2) {
            if (scrollDelay > 0) {
              --scrollDelay;
            }
            if (scrollDelay == 0) {
              if (GameCanvas2.tickCount % 4 == 0) {
                listOffset += scrollStep;
              }
              if (listOffset >= itemLine * 17) {
                // Once every row has scrolled past (17 pixels per row), the offset restarts at -40
                // so the text comes back in from below.
                listOffset = -40;
              }
            }
          }
          // Drawn between a queueSprite call given the 142x35 text box and one given the full
          // 240x320 area at the camera origin.
          SpriteRenderer.queueCharGrid(scroll, x + 10, y + 132 - listOffset, GameCanvas2.charWidth, 17, 8, (byte)0, 10500);
          SpriteRenderer.queueSprite(Camera.cameraX, Camera.cameraY, 240, 320, 10500);
        }
        continue;
      }
      SpriteRenderer.queueImageRegion(9, 2, x + i * 54, y, 38, 0, 50, 17, (byte)0, (byte)0, 10500);
      SpriteRenderer.queueImageRegion(9, 65, x + i * 54 + 3, y + 2, i * 44, 0, 44, 13, (byte)0, (byte)0, 10500);
    }
  }

  static void handleCharKey(int key) {
    int size = GameWorld.partyIds.length;
    switch (key) {
      case -22: {
        currentSlot = 0;
        GameCanvas2.changeScreen((byte)3);
        return;
      }
      case -4: {
        // Party members wrap around in both directions.
        currentSlot = currentSlot == size - 1 ? 0 : currentSlot + 1;
        return;
      }
      case -3: {
        currentSlot = currentSlot == 0 ? size - 1 : currentSlot - 1;
        return;
      }
      case -21:
      case -5: {
        GameCanvas2.changeScreen((byte)37);
        loadItemTooltip(selectedSlot);
        return;
      }
    }
  }

  static void handleSlotKey(int key) {
    switch (key) {
      case -22: {
        // While an equip is still pending, this key keeps the player here with a hint to select
        // the box beside the character.
        if (GameWorld.equipPending) {
          selectedSlot = 0;
          GameCanvas2.setDialogLines(new String[]{"选中角色#B身边方框#A进行装备。"});
          return;
        }
        selectedSlot = 0;
        GameCanvas2.changeScreen((byte)31);
        break;
      }
      case -21:
      case -5: {
        loadStage = 0;
        GameCanvas2.changeScreen((byte)38);
        break;
      }
      // Keys -1 and -2 move within a row of three and stop at its ends; keys -3 and -4 move
      // between the rows.
      case -1: {
        if (selectedSlot == 1) {
          selectedSlot = 0;
        } else if (selectedSlot == 2) {
          selectedSlot = 1;
        } else if (selectedSlot == 4) {
          selectedSlot = 3;
        } else if (selectedSlot == 5) {
          selectedSlot = 4;
        }
        break;
      }
      case -2: {
        if (selectedSlot == 0) {
          selectedSlot = 1;
        } else if (selectedSlot == 1) {
          selectedSlot = 2;
        } else if (selectedSlot == 3) {
          selectedSlot = 4;
        } else if (selectedSlot == 4) {
          selectedSlot = 5;
        }
        break;
      }
      case -4: {
        if (selectedSlot == 0) {
          selectedSlot = 3;
        } else if (selectedSlot == 1) {
          selectedSlot = 4;
        } else if (selectedSlot == 2) {
          selectedSlot = 5;
        }
        break;
      }
      case -3: {
        if (selectedSlot == 3) {
          selectedSlot = 0;
        } else if (selectedSlot == 4) {
          selectedSlot = 1;
        } else if (selectedSlot == 5) {
          selectedSlot = 2;
        }
        break;
      }
    }
    // Runs after every key that breaks out, so the tooltip always follows selectedSlot, even when
    // leaving to another screen.
    loadItemTooltip(selectedSlot);
  }

  static void handleItemKey2(int key) {
    // Always rounds up to one page more than the full pages: 23 items give 3 pages, cursor range 0
    // to 29, and 20 items also give 3.
    int pages = itemIds.length / 10 + 1;
    switch (key) {
      case -22: 
      case -11: 
        itemCursor = 0;
        GameCanvas2.changeScreen((byte)37);
        loadItemTooltip(selectedSlot);
        return;
      case -4: 
        itemCursor = itemCursor == pages * 10 - 1 ? 0 : itemCursor + 1;
        break;
      case -3: 
        itemCursor = itemCursor == 0 ? pages * 10 - 1 : itemCursor - 1;
        break;
      case -2: 
        // When fewer than 5 places follow the cursor, it wraps to the same column of the first
        // row: with 30 places, 27 goes to 2.
        if (pages * 10 - 1 - itemCursor < 5) {
          itemCursor %= 5;
        } else {
          itemCursor += 5;
        }
        break;
      case -1: 
        if (itemCursor < 5) {
          // From the first row it jumps to the same column of the last row: with 3 pages, 2 + 25
          // gives 27.
          itemCursor += 5 * (pages * 2 - 1);
        } else {
          itemCursor -= 5;
        }
        break;
      case -21: 
      case -5:
     {
        BattleUnit tmp1 = GameWorld.heroes[GameWorld.partyIds[currentSlot]];
        // Empty places past the last item do nothing when selected.
        if (itemCursor >= itemIds.length) return;
        short[] tmp2 = (short[])itemList.elementAt(itemIds[itemCursor]);
        buildDiffLinesFor(tmp1, GameWorld.equipments[GameWorld.itemIndex(tmp2[1])]);
        // With no stat differences to show, or an entry whose first field is not 1, equipping runs
        // at once without the comparison screen.
        if (detailLines.length <= 0 || tmp2[0] != 1) {
          confirmEquip(-5);
        } else {
          GameCanvas2.changeScreen((byte)73);
        }
        return;
      }
    }
    loadItemInfo(itemCursor);
  }

  public static void confirmEquip(int key) {
    BattleUnit tmp1;
    switch (key) {
      case -22: 
        loadItemInfo(itemCursor);
        GameCanvas2.setSlideTiming(GameCanvas2.previousScreenId);
        break;
      case -21:
      case -5: {
        tmp1 = GameWorld.heroes[GameWorld.partyIds[currentSlot]];
        short[] tmp2 = (short[])itemList.elementAt(itemIds[itemCursor]);
        EquipStats tmp3 = GameWorld.equipments[GameWorld.itemIndex(tmp2[1])];
        // A hero whose rank is below the item's slot value gets an "insufficient level" dialog and
        // nothing is equipped.
        if (tmp1.rank < tmp3.slot) {
          GameCanvas2.setDialogLines(new String[]{"等级不足！"});
          return;
        }
        GameWorld.equipFromInventory(tmp1, EquipStats.getSlotIndex(tmp3.quality), itemIds[itemCursor]);
        // Rebuilds the listed inventory after equipping, since the item has left it.
        setTileData(GameWorld.inventory, GameWorld.findItemsByKind(1), false);
        tmp1.applyStats();
        GameWorld.equipPending = false;
        // Clears the pending-equip flag and restarts the script runner, which ends the hint state
        // that handleSlotKey enforces.
        ScriptRunner.restart();
        itemCursor = 0;
        loadItemTooltip(selectedSlot);
        GameCanvas2.changeScreen((byte)37);
      }
    }
  }

  public static void tryEquipItem(int key) {
    switch (key) {
      case -22: {
        loadItemInfo(itemCursor);
        GameCanvas2.changeScreen((byte)70);
        break;
      }
      case -21:
      case -5:
     {
        BattleUnit tmp1 = GameWorld.heroes[GameWorld.partyIds[currentSlot]];
        itemList.elementAt(itemIds[itemCursor]);
        short i = itemIds[itemCursor];
        BattleUnit tmp3 = tmp1;
        boolean equipped = false;
        short[] tmp2 = (short[])GameWorld.inventory.elementAt(i);
        EquipStats tmp4 = GameWorld.equipments[GameWorld.itemIndex(tmp2[1])];
        byte tmp5 = EquipStats.getSlotIndex(tmp4.quality);
        byte quality = tmp4.quality;
        Vector<String> poseList = new Vector<String>();
        int stage = EquipStats.getSlotIndex(quality);
        // Gathers every hero index whose pose frames for this slot contain the item's quality
        // value; these are the heroes allowed to wear it.
        for (int j = 0; j < ConfigData.poseFrames.length; ++j) {
          for (int k = 0; k < ConfigData.poseFrames[j][stage].length; ++k) {
            if (ConfigData.poseFrames[j][stage][k] != quality) continue;
            poseList.addElement(new StringBuffer().append(j).append("").toString());
          }
        }

        int[] poseIds = new int[poseList.size()];
        for (int j2 = 0; j2 < poseList.size(); ++j2) {
          poseIds[j2] = Integer.parseInt((String)poseList.elementAt(j2));
        }
        for (int j3 : poseIds) {
          // Equips only when the selected hero's type is one of those allowed heroes.
          if (j3 != tmp3.type) continue;
          equipped = GameWorld.equipFromInventory(tmp3, tmp5, i);
          break;
        }
        if (!equipped) {
          String tmp6 = "";
          for (int k2 = 0; k2 < poseIds.length; ++k2) {
            // Builds the refusal message from the allowed heroes' names joined with "、", followed
            // by "exclusive equipment".
            tmp6 = new StringBuffer().append(tmp6).append(k2 == 0 ? "" : "、").append(GameWorld.heroes[poseIds[k2]].name).toString();
          }
          String tmp7 = new StringBuffer().append(tmp6).append("专属装备").toString();
          GameCanvas2.setDialogLines(new String[]{tmp7});
        }
        if (equipped) {
          // Only after a successful equip are both item lists rebuilt from the inventory.
          setTileData(GameWorld.inventory, GameWorld.findItemsOfType(1, (byte)17), false);
          setAltTileData(GameWorld.inventory, GameWorld.findSkillsOfKinds(new byte[]{17}), false);
          tmp3.applyStats();
        }
        loadItemInfo(itemCursor);
        GameCanvas2.changeScreen((byte)70);
      }
    }
    
    // Runs for every key, so the party selection always goes back to the first member.
    currentSlot = 0;
  }

  public static void showObtainMessage(BattleUnit to, EquipStats stats) {
    int count;
    // Announces the set count only when the hero now has more than one piece of the item's set,
    // e.g. "<name> obtained <set> 2 pieces".
    if ((count = to.countEquipType(stats.rank)) > 1) {
      GameCanvas2.setDialogLines(new String[]{new StringBuffer().append(to.name).append("获得").append(ConfigData.spriteNames[stats.rank]).append(count).append("件").toString()});
    }
  }
}
