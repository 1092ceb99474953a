/*
 * Holds the shared static state, key handlers and drawing code for the equipment screens: a hero's
 * equipped slots, the bag item grid, detail and set-effect popups, and the gold-paid upgrade
 * panels. Loaders such as loadEffectText and setNonEmptyLines fill detailLines and wrappedText. The
 * draw methods then read them, so a loader must run before the matching panel is drawn. Key
 * handlers branch on GameCanvas.screenState, previousState or olderState, charge gold through
 * payUpgradeCost, then close the open slot and move GameCanvas to a follow-up state. All drawing
 * is placed inside a 208x208 view offset by Camera.viewX/viewY, with SpriteRenderer layer numbers
 * giving the stacking order.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Every member shown is static, so all the screen state below is one shared copy used by every
 * caller.
 */
public class BattleState extends Canvas implements Runnable {

  /**
   * Centers a 156x176 panel: (208 - 156) / 2 = 26 across and (208 - 176) / 2 = 16 down from the
   * view origin. It shows the item's name box above the box for equipDefs[item.bonusStat], the
   * definition that an upgrade in handleKey puts in its place. detailLines is drawn at layer + 100
   * so the text sits above the boxes.
   */
  public static void drawUpgradePanel(Equipment item, int layer) {
    int panelW = 156;
    int panelH = 176;
    int panelX = Camera.viewX + (208 - panelW) / 2;
    int panelY = Camera.viewY + (208 - panelH) / 2;
    Grade grade = DatabaseReaders.equipDefs[item.bonusStat];

    // The translucent fill covers the whole view first, dimming the menu beneath the panel.
    SpriteRenderer.addEmptyOp(Camera.viewX, Camera.viewY, 208, 208, -2013265920, layer);
    SpriteRenderer.addRect(panelX, panelY, panelW, panelH, true, (byte)0, 83565, layer);
    SpriteRenderer.addCornerBox(9, 101, panelX, panelY, panelW, panelH, true, 8307382, layer);

    SpriteRenderer.addBorder(panelX + 21, panelY + 11, 114, 24, 8307382, 147267, layer);
    SpriteRenderer.addText(((Grade)item).name, panelX + 41 + 37, panelY + 11 + 12, (byte)4, item.getColor(), layer);

    SpriteRenderer.addBorder(panelX + 21, panelY + 45, 114, 24, 8307382, 147267, layer);
    SpriteRenderer.addText(grade.name, panelX + 41 + 37, panelY + 45 + 12, (byte)4, grade.getColor(), layer);

    SpriteRenderer.addImageRegion(9, 16, panelX + 2, panelY + panelH - 6, 0, 0, 44, 17, (byte)2, (byte)0, layer);
    SpriteRenderer.addImageRegion(9, 16, panelX + panelW - 2, panelY + panelH - 6, 56, 0, 44, 17, (byte)8, (byte)0, layer);

    SpriteRenderer.addBorder(panelX + 3, panelY + 77, 150, 66, 8307382, 147267, layer);
    drawScrollingList(detailLines, panelX + 6, panelY + 79, 144, 60, 65280, layer + 100);
  }

  /**
   * The coin sprite cycles three 13-pixel frames, each held three ticks: frameCount % 9 / 3 runs
   * 0,0,0,1,1,1,2,2,2, so frameCount 7 gives frame 2 at source x 26, and the gold total follows
   * it.
   */
  static void drawSlotFrame(int x, int y, int layer) {
    SpriteRenderer.addImage(9, 24, x, y, (byte)0, (byte)0, layer);
    int frameIdx = GMIDlet.frameCount % 9 / 3;
    SpriteRenderer.addImageRegion(9, 49, x + 7, y + 1, frameIdx * 13, 0, 13, 13, (byte)0, (byte)0, layer);
    SpriteRenderer.addNumber(DatabaseReaders.gold, 9, 10, x + 7 + 15, y + 3, 10, 1, (byte)0, layer);
  }

  // -7: back, -6/-5: confirm, -2/-1: move selection
  public static void handleKey(int key) {
    // previousState and olderState are checked one after the other; when both match, both branches
    // run and the later setState is the one left in effect.
    switch(key) {
      case -7:
        switch(GameCanvas.previousState) {
          case 38:
            buildEquipDetail(slotIndex);
            GameCanvas.setState((byte)37);
            break;
          case 63:
            buildBagItemDetail(cursorIndex);
            GameCanvas.setState((byte)70);
            break;
          default:
            break;
        }
        switch(GameCanvas.olderState) {
          case 38:
            buildEquipDetail(slotIndex);
            GameCanvas.setState((byte)37);
            return;
          case 79:
            buildTreasureDetail(itemCount);
            GameCanvas.setState((byte)36);
            return;
          default:
            return;
        }
      // The confirm action depends on the current state, and every path ends by refreshing the
      // active hero's stats.
      case -6:
      case -5:
        Object selection = null;
        switch(GameCanvas.screenState) {
          // Upgrades the equipped item in slotIndex. For slot 0 the hero's stored id is replaced
          // by the item's bonusStat and stats are recomputed. Other slots instead increment kind
          // on the shared equipDefs entry, which every holder of that definition sees. The slot
          // closes and the screen returns to state 37 whether or not the gold was enough.
          case 75:
            Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
            Equipment equipment = DatabaseReaders.equipDefs[hero.equipment[slotIndex][0]];
            if(payUpgradeCost(equipment)) {
              if(slotIndex == 0) {
                hero.equipment[slotIndex][0] = equipment.bonusStat;
                hero.refreshStats();
              } else {
                DatabaseReaders.equipDefs[hero.equipment[slotIndex][0]].kind++;
              }
            }

            buildEquipDetail(slotIndex);
            GameCanvas.setState((byte)37);
            break;
          case 76:
            // Mode 0 repeats the state-75 upgrade; other modes open intro page 8 once event flag
            // 22 is 1, and otherwise show a "feature not open" message.
            if(scrollX == 0) {
              Unit actionHero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
              Equipment actionEquip = DatabaseReaders.equipDefs[actionHero.equipment[slotIndex][0]];
              if(payUpgradeCost(actionEquip)) {
                if(slotIndex == 0) {
                  actionHero.equipment[slotIndex][0] = actionEquip.bonusStat;
                  actionHero.refreshStats();
                } else {
                  DatabaseReaders.equipDefs[actionHero.equipment[slotIndex][0]].kind++;
                }
              }
              buildEquipDetail(slotIndex);
              GameCanvas.setState((byte)37);
            } else if(ScriptExpr.eventFlags[22] == 1) {
              GameCanvas.instance.intro.requestPay(8);
            } else {
              GameCanvas.queueDialog((new String[] { "此功能未开放!"}));
            }
            break;
          case 77:
            // Resolves the bag record under the cursor: itemIds gives the messageQueue position,
            // element 1 the definition id, and indexOf maps that id to an equipDefs index.
            short goodsIndex = DatabaseReaders.indexOf(((short[])messageQueue.elementAt(itemIds[cursorIndex]))[1]);
            Equipment upgradeItem = DatabaseReaders.equipDefs[goodsIndex];
            if(payUpgradeCost(upgradeItem)) {
              // When paid, one unit of id upgradeItem.level is removed and one of id bonusStat
              // granted. Both bag views are then rebuilt, with items excluding kind 17 and goods
              // of category 17, so the grid shows the swap.
              DatabaseReaders.removeItems(1, upgradeItem.level, 1);
              DatabaseReaders.grantItem(1, upgradeItem.bonusStat, 1, false);
              setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemsExcludingKind(1, (byte)17), false);
              setGoodsList(DatabaseReaders.bagItems, DatabaseReaders.findEquipmentByType(new byte[] { 17}), false);
            }
            buildBagItemDetail(cursorIndex);
            GameCanvas.setState((byte)70);
            break;
          case 78:
            if(scrollX == 0) {
              // Uses itemPrices and itemCount rather than itemIds and cursorIndex; the move to
              // state 36 happens only when payment succeeds.
              short bagEquipIdx = DatabaseReaders.indexOf(((short[])messageQueue.elementAt(itemPrices[itemCount]))[1]);
              if(payUpgradeCost(DatabaseReaders.equipDefs[bagEquipIdx])) {
                DatabaseReaders.equipDefs[bagEquipIdx].kind++;
                GameCanvas.setState((byte)36);
              }
              buildTreasureDetail(itemCount);
            } else if(ScriptExpr.eventFlags[22] == 1) {
              GameCanvas.instance.intro.requestPay(8);
            } else {
              GameCanvas.queueDialog((new String[] { "此功能未开放!"}));
            }
            break;
          default:
            break;
        }

        // Runs after every confirm, even when no state matched or payment failed.
        DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]].refreshStats();
        break;
      case -2:
        difficulty = 1;
        break;
      case -1:
        difficulty = -1;
        break;
      default:
        break;
    }

  }

  /**
   * The item's magicStat is the gold cost. When gold is below it, gold stays unchanged, a "not
   * enough money" message shows and false returns. Otherwise it is deducted with an "upgrade
   * successful" message; equal amounts pass, so gold 100 and cost 100 leave 0 and return true.
   */
  private static boolean payUpgradeCost(Equipment item) {
    if(DatabaseReaders.gold < item.magicStat) {
      GameCanvas.queueDialog((new String[] { "金钱不足!"}));
      return false;
    } else {
      DatabaseReaders.gold -= item.magicStat;
      GameCanvas.queueDialog((new String[] { "强化成功!"}));
      return true;
    }
  }

  /**
   * detailLines holds (attribute id, signed value) pairs, so nRows = length / 2 and an odd last
   * entry is ignored. The height is nRows * (fontHeight + 5) + 50: with 3 rows and fontHeight 12
   * that is 101, placed at viewY + (208 - 101) / 2 = viewY + 53. value is shown as an image number
   * in the header.
   */
  public static void drawEffectList(int value, int layer) {
    int nRows = detailLines.length / 2;
    int w = 120;
    int h = nRows * (GameCanvas.fontHeight + 5) + 50;
    int pw = Camera.viewX + (208 - w) / 2;
    int ph = Camera.viewY + (208 - h) / 2;
    SpriteRenderer.addEmptyOp(Camera.viewX, Camera.viewY, 208, 208, -2013265920, layer);
    SpriteRenderer.addRect(pw, ph, w, h, true, (byte)0, 147267, layer);
    SpriteRenderer.addCornerBox(9, 101, pw, ph, w, h, true, 8307382, layer);
    SpriteRenderer.addImageRegion(9, 2, pw + w / 2, ph + 15, 38, 17, 50, 17, (byte)4, (byte)0, layer);
    SpriteRenderer.addImageGrid(9, 65, pw + w / 2, ph + 15, 3, 2, value, 0, (byte)4, (byte)0, layer);
    SpriteRenderer.addImageRegion(9, 16, pw + 1, ph + h - 1, 0, 0, 44, 17, (byte)2, (byte)0, layer);
    SpriteRenderer.addImageRegion(9, 16, pw + w - 1, ph + h - 1, 56, 0, 44, 17, (byte)8, (byte)0, layer);

    for(int i = 0; i < nRows; ++i) {
      SpriteRenderer.addOutlinedText(Equipment.getAttributeName(Integer.parseInt(detailLines[i * 2])), pw + 5, ph + i * (GameCanvas.fontHeight + 5) + 25, (byte)0, 7550478, 16777215, layer);
      // The magnitude is drawn as digits; the sign only selects which clip region is drawn beside
      // it.
      int tempNum = Math.abs(Integer.parseInt(detailLines[i * 2 + 1]));
      SpriteRenderer.addNumber(tempNum, 9, 11, pw + w - 5, ph + i * (GameCanvas.fontHeight + 5) + 38, 10, 0, (byte)8, layer);
      int[] emptyRegion = new int[0];
      int[] colorSrc;
      // A positive value uses the 8x8 region at (0,0); zero or negative uses the region at (0,9).
      if(Integer.parseInt(detailLines[i * 2 + 1]) > 0) {
        colorSrc = new int[] {0, 0, 8, 8};
      } else {
        colorSrc = new int[] {0, 9, 8, 1};
      }

      // The marker is shifted left 9 pixels per digit of the magnitude, so 125 puts it 27 pixels
      // left of the number's right edge.
      SpriteRenderer.addImageRectInts(9, 85, pw + w - 5 - new StringBuffer().append(tempNum).append("").toString().length() * 9, ph + i * (GameCanvas.fontHeight + 5) + 37, colorSrc, (byte)8, (byte)0, layer);
    }

  }

  /**
   * The row count is detailLines plus one row when wrappedText[0] is non-empty, with rows fontHeight
   * + 10 high and 30 extra pixels: 2 lines plus a glyph row at fontHeight 12 gives 3 * 22 + 30 =
   * 96. The popup's y and every text y both subtract that height, so text stays aligned 15 pixels
   * below the popup top. Text is drawn only while drawProgressBar returns true, and wrappedText must hold
   * at least one row.
   */
  public static void drawStatsPanel(Unit unit, int index, int layer) {
    int h = detailLines.length + (wrappedText[0].length == 0?0:1);
    int panelX = Camera.viewX + 29;
    int panelY = Camera.viewY + (208 - ((GameCanvas.fontHeight + 10) * h + 30)) / 2;
    if(SpriteRenderer.drawProgressBar(9, 101, panelX, panelY - ((GameCanvas.fontHeight + 10) * h + 30), 150, (GameCanvas.fontHeight + 10) * h + 30, -872415232, 14004572, 5, layer)) {
      for(int i = 0; i < detailLines.length; ++i) {
        SpriteRenderer.addText(detailLines[i], panelX + 75, panelY + i * (GameCanvas.fontHeight + 10) + 15 - (GameCanvas.fontHeight + 10) * h - 30, (byte)3, SpriteRenderer.charColor('A'), layer);
      }

      drawScrollingChars(wrappedText, panelX + 5, panelY + detailLines.length * (GameCanvas.fontHeight + 10) + 15 - (GameCanvas.fontHeight + 10) * h - 30, 140, layer);
    }
  }

  /**
   * The key is ignored: any key closes the slot and returns to state 37.
   */
  public static void handleSelect(int key) {
    buildEquipDetail(slotIndex);
    GameCanvas.setState((byte)37);
  }

  /**
   * maxState is 1 for an empty slot, 2 when the equipped definition's kind is 2, and 3 otherwise.
   * Moving wraps descriptionScroll: with maxState 3, row 2 plus key -2 gives 0, and row 0 plus key -1
   * gives 2.
   */
  static void handleSubMenuKey(int key) {
    Unit unit = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
    Object otherText = null;
    int maxState = 1;
    if(unit.equipment[slotIndex] != null) {
      maxState = DatabaseReaders.equipDefs[unit.equipment[slotIndex][0]].kind == 2 ?2:3;
    }
    switch(key) {
      case -7:
        descriptionScroll = 0;
        buildEquipDetail(slotIndex);
        GameCanvas.setState((byte)37);
        break;
      case -6:
      case -5:
        switch(descriptionScroll) {
          // Row 0 rebuilds the bag list filtered through fighterFrames for this hero and slot,
          // then opens state 39.
          case 0:
            int mtemp = slotIndex >= 1 ?slotIndex + 1: slotIndex;
            mtemp = activeRoleIndex == 1 && slotIndex == 0 ?1: mtemp;
            setItemList(DatabaseReaders.bagItems, DatabaseReaders.findEquipmentByType(ResourceLoader.fighterFrames[DatabaseReaders.partyIndices[activeRoleIndex]][slotIndex]), true);
            buildBagItemDetail(cursorIndex);
            GameCanvas.setState((byte)39);
            return;
          // Row 1 loads comparison details for the equipped item and opens state 74.
          case 1:
            Equipment item = DatabaseReaders.equipDefs[unit.equipment[slotIndex][0]];
            loadCompareDetails(item, null);
            descriptionScroll = 0;
            GameCanvas.setState((byte)74);
            break;
          // Row 2 branches on bonusStat. With bonusStat > 0, quality 17 opens popup state 80 and
          // other types pass through buildUpgradeDetail into state 75, whose confirm is handled in handleKey.
          // Otherwise the set-effect text for effectItem.slot is loaded into state 72.
          case 2:
            Equipment effectItem = DatabaseReaders.equipDefs[unit.equipment[slotIndex][0]];
            if(effectItem.bonusStat > 0) {
              if(effectItem.quality == 17) {
                SpriteRenderer.setTransitionLocked(true);
                GameCanvas.setState((byte)80);
              } else {
                buildUpgradeDetail(effectItem);
                GameCanvas.setState((byte)75);
              }
            } else {
              loadEffectText(unit, effectItem.slot);
              GameCanvas.setState((byte)72);
            }
            break;
          default:
            break;
        }
        break;
      case -2:
        descriptionScroll = descriptionScroll == maxState - 1?0: ++descriptionScroll;
        break;
      case -1:
        descriptionScroll = descriptionScroll == 0?maxState - 1: --descriptionScroll;
        break;
      default:
        break;
    }

  }

  /**
   * -6 unequips the slot, recomputes stats and returns to state 37; -5 does nothing here, unlike
   * the other handlers, and -7 hands previousState to setState.
   */
  static void handleDetailKey(int key) {
    switch(key) {
      case -7:
        GameCanvas.setState(GameCanvas.previousState);
        break;
      case -6:
        Unit unit = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        DatabaseReaders.unequipSlot(unit, slotIndex);
        unit.refreshStats();
        buildEquipDetail(slotIndex);
        GameCanvas.setState((byte)37);
        break;
      default:
        break;
    }

  }

  /**
   * Counts the unit's equipped pieces in set suit. Counts 0 and 1 get fixed titles ("no set
   * effect", "set not activated"); two or more build "activate <name> N-piece effect". Only the
   * two-or-more case builds a bonus list, and wrappedText is reset in every case so no earlier
   * unit's text stays.
   */
  static void loadEffectText(Unit unit, int suit) {
    String extraText = "";
    int equippedCount = unit.countEquipped(suit);
    String title;
    switch(equippedCount) {
      case 0:
        title = "无套装效果";
        break;
      case 1:
        title = "套装属性未激活";
        break;
      default:
        title = new StringBuffer().append("激活").append(ResourceLoader.spriteNames[suit]).append(equippedCount).append("件效果").toString();
        break;
    }

    // Wraps the title to 140 pixels' worth of wide characters; a width of 12 gives 140 / 12 = 11
    // characters per line.
    detailLines = GameCanvas.splitText(title, 140 / GameCanvas.charWidth);
    if(equippedCount != 0 && equippedCount != 1) {
      String effects = "效果: ";
      int[] bonuses = unit.getSkillLevels(suit);

      for(int i = 0; i < bonuses.length; ++i) {
        if(bonuses[i] != 0) {
          // Each nonzero bonus adds "name+#Bn#A,", with #B and #A markers that parseColorMarkup
          // reads: bonuses {0,5,0,3} produce entries for indexes 1 and 3 only.
          effects = new StringBuffer().append(effects).append(ResourceLoader.faceNames[i]).append("+#B").append(bonuses[i]).append("#A,").toString();
        }
      }

      // drop the trailing comma
      if(!effects.equals("")) {
        effects = effects.substring(0, effects.length() - 1);
      }

      wrappedText = parseColorMarkup(effects);
      return;
    }
    wrappedText = parseColorMarkup("");

  }

  /**
   * With no items the method returns before drawing the cursor or any tooltip.
   */
  static void drawItemSlots(final int x, final int y) {
    final Unit unit = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
    if(itemIds.length < 1 ) {
      return;
    }
    // The cursor's column is cursorIndex % 5 * 22, and GMIDlet.frameCount % 4 / 2 bobs it by one
    // pixel every two ticks.
    SpriteRenderer.addImageRegion(9, 75, x + 27 + cursorIndex % 5 * 22, y + 152 + cursorIndex % 5 / 5 * 18 - 5 + GMIDlet.frameCount % 4 / 2, 0, 0, 12, 12, (byte)0, (byte)0, 11000);

    // five slots per page
    for(int i = cursorIndex / 5 * 5; i < cursorIndex / 5 * 5 + 5 && i < itemIds.length; ++i) {
      final short[] item = (short[])messageQueue.elementAt(itemIds[i]);
      final short equipId = DatabaseReaders.indexOf(item[1]);
      final Grade equip = DatabaseReaders.equipDefs[equipId];
      final byte icon = equip.maxRarity;
      final short amount = item[2];
      drawIcon(x + 30 + i % 5 * 22 + 2, y + 134, 10700, icon);
      SpriteRenderer.addRect(x + 30 + i % 5 * 22 + 1, y + 134 + i % 5 / 5 * 18, 17, 16, false, (byte)0, equip.getColor(), 10700);
      SpriteRenderer.addNumber(amount, 9, 11, x + 35 + i % 5 * 22 + 14, y + 149, 11, 1, (byte)8, 10800);
      // The tooltip is drawn only for the cursor slot. Its height comes from detailLines, which
      // must already hold this item's text, and it is centered around y + 68.
      if(i == cursorIndex && equip != null) {
        int h = detailLines.length * GameCanvas.fontHeight + 30;
        drawItemTooltip(equip, y + 68 + cursorIndex % 5 / 5 * 18 - h / 2, h, 10590);
      }
    }

  }

  /**
   * Copies the non-empty strings in order into a new detailLines; input with no non-empty strings
   * leaves a zero-length array.
   */
  static void setNonEmptyLines(String[] lines) {
    Vector vector = new Vector();

    for(int i = 0; i < lines.length; ++i) {
      if(!lines[i].equals("")) {
        vector.addElement(lines[i]);
      }
    }

    detailLines = new String[vector.size()];
    vector.copyInto(detailLines);
  }

  static void drawItemTooltip(final Grade grade, final int y, final int height, final int layer) {
    if(GameCanvas.screenState == 54 || GameCanvas.screenState == 50) {
      return;
    }

    final int panelX = Camera.viewX + BattleState.offsetX;
    final int lineHeight = GameCanvas.fontHeight;
    final int count = detailLines.length;
    if(SpriteRenderer.drawProgressBar(9, 101, panelX, y + 10, 150, height - 20, -872415232, 14004572, 5, layer + 100)) {
      for(int i = 0; i < count; ++i) {
        if(i == count - 1) {
          drawScrollingText(detailLines[i], panelX + 10, y + i * lineHeight + 13, 130, 16776960, layer + 100);
        } else {
          // With one line, that line counts as the last and is wrapped rather than drawn as a
          // name.
          final int textX = i == 0 ? 75 : 10;
          final int color = i == 0 ? grade.getColor() : (i == 1 ? 16504998 : 16750848);
          SpriteRenderer.addText(detailLines[i], panelX + textX, y + i * lineHeight + 13, i == 0 ? (byte)3 : 0, color, layer + 100);
        }
      }
    }
  }

  /**
   * Needs at least three detailLines entries. step spreads them evenly in the 75-pixel popup: 3
   * lines at fontHeight 12 gives (75 - 36) / 4 + 12 = 21, so the lines sit at y + 21, y + 42, and
   * the wrapped third starts at y + 63 - 12 = 51.
   */
  static void drawUpgradeInfo(final Equipment item, final int y, final int layer) {
    final int panelX = Camera.viewX + BattleState.offsetX;
    if(SpriteRenderer.drawProgressBar(9, 101, panelX, y, 150, 75, -872415232, 14004572, 5, layer)) {
      final int count = detailLines.length;
      final int lineHeight = GameCanvas.fontHeight;
      final int step = (75 - lineHeight * count) / (count + 1) + lineHeight;
      SpriteRenderer.addText(detailLines[0], panelX + 75, y + step, (byte)5, item.getColor(), layer);
      SpriteRenderer.addText(detailLines[1], panelX + 10, y + step * 2, (byte)2, 16750848, layer);
      drawScrollingText(detailLines[2], panelX + 10, y + step * 3 - lineHeight, 130, 16776960, layer);
    }
  }

  /**
   * The label comes from equipSlotNames[slotIndex]. The page indicator receives the current
   * page cursorIndex / 5 and a total of (length / 10 + 1) * 2, so 12 items give 4.
   */
  static void drawTabHeader(final int x, final int y, final int layer) {
    SpriteRenderer.addRect(x, y, 139, 21, true, (byte)0, 13542763, layer);
    SpriteRenderer.addRect(x, y, 139, 21, false, (byte)0, 3021583, layer);
    final int rowHeight = 39;
    SpriteRenderer.addText(BattleState.equipSlotNames[BattleState.slotIndex], x - 6 + 20, y - 9 + (rowHeight - GameCanvas.fontHeight) / 2, (byte)3, 16777215, layer);
    drawGrid(x + 30, y + 1, 22, 18, 5, 5, layer);
    final int pages = BattleState.itemIds.length / 10 + 1;
    drawFrame(BattleState.cursorIndex / 5, pages * 2, x + 157 + 1, y + 1 + 1, 36, layer);
  }

  /**
   * slot / 3 picks a column 45 pixels apart and slot % 3 a row 20 pixels apart: slot 4 frames at x
   * + 42, y + 48. Null slots draw only the empty frame. The portrait source x is 21 times the
   * party index.
   */
  static void drawEquipGrid(final int x, final int y) {
    final Unit unit = DatabaseReaders.heroes[DatabaseReaders.partyIndices[BattleState.activeRoleIndex]];
    DatabaseReaders.drawCenteredSprite(x + 30, y + 81, 16, 8, 0, 10500);
    final int[] bobFrames = { 0, 1, 2, 1 };
    SpriteRenderer.addImageRegion(9, 81, x + 29, y + 38, 21 * DatabaseReaders.partyIndices[BattleState.activeRoleIndex], 0, 21, 43, (byte)3, (byte)0, 10500);
    final int[][] slotRegions = { { 0, 0, 20, 20 }, { 22, 0, 23, 23 } };
    // two columns of three slots
    for (int slot = 0; slot < unit.equipment.length; ++slot) {
      SpriteRenderer.addImageRectInts(9, 3, x + slot / 3 * 45 + 2 - 5, y + slot % 3 * 20 + 53 - 25, slotRegions[0], (byte)0, (byte)0, 10500);
      if (unit.equipment[slot] != null) {
        final short itemId = unit.equipment[slot][0];
        final byte rarity = DatabaseReaders.equipDefs[unit.equipment[slot][0]].maxRarity;
        drawIcon(x + slot / 3 * 45 + 4 - 5, y + slot % 3 * 20 + 56 - 25, 10500, rarity);
        SpriteRenderer.addRect(x + slot / 3 * 45 + 4 - 1 - 5, y + slot % 3 * 20 + 53 + 2 - 25, 18, 18, false, (byte)0, DatabaseReaders.equipDefs[itemId].getColor(), 10500);
      }
    }
  }

  /**
   * The outline frame is skipped in state 39, the bag list. Side, attack, magic, agility, luck and
   * critRate then go to fixed offsets in two columns.
   */
  private static void drawAttributes(final int x, final int y, final int width, final int height) {
    final Unit unit = DatabaseReaders.heroes[DatabaseReaders.partyIndices[BattleState.activeRoleIndex]];
    final int left = x - 1;
    if (GameCanvas.screenState != 39) {
      SpriteRenderer.addCornerBox(9, 101, left - 9, y + 107, 150, 22, true, 8307382, 10500);
    }
    SpriteRenderer.addImageRegion(9, 8, left - 6, y + 65, 0, 0, 25, 39, (byte)0, (byte)0, 10500);
    SpriteRenderer.addNumber(unit.side, 9, 4, left + 45, y + 64, 10, 1, (byte)3, 10500);
    SpriteRenderer.addImage(9, 9, left + 25, y + 79, (byte)0, (byte)0, 10500);
    SpriteRenderer.addNumber((short)unit.attack, 9, 10, left + 47, y + 82, 10, 1, (byte)3, 10500);
    SpriteRenderer.addImage(9, 9, left + 25, y + 92, (byte)0, (byte)0, 10500);
    SpriteRenderer.addNumber((short)unit.hitRate, 9, 10, left + 47, y + 95, 10, 1, (byte)3, 10500);
    SpriteRenderer.addImageRegion(9, 8, left + 70, y + 65, 0, 39, 25, 39, (byte)0, (byte)0, 10500);
    SpriteRenderer.addImage(9, 9, left + 96, y + 66, (byte)0, (byte)0, 10500);
    SpriteRenderer.addNumber(unit.crit, 9, 10, left + 123, y + 69, 10, 1, (byte)3, 10500);
    SpriteRenderer.addImage(9, 9, left + 96, y + 79, (byte)0, (byte)0, 10500);
    SpriteRenderer.addNumber(unit.magic, 9, 10, left + 123, y + 82, 10, 1, (byte)3, 10500);
    SpriteRenderer.addImage(9, 9, left + 96, y + 92, (byte)0, (byte)0, 10500);
    SpriteRenderer.addNumber(unit.evasion, 9, 10, left + 123, y + 95, 10, 1, (byte)3, 10500);
  }

  /**
   * Each gauge is two mirrored 30-pixel halves with a fill of current * 60 / max, so hp 45 of 90
   * gives 30 pixels. maxHp, defense and maxMp must be nonzero, since integer division by zero
   * throws.
   */
  private static void drawGrowthBars(final int x, final int y, final Unit unit) {
    final int left = x + 5;
    final int top = y - 12;
    SpriteRenderer.addImageRegion(9, 6, left + 68, top + 30, 0, 0, 25, 39, (byte)0, (byte)0, 10500);
    SpriteRenderer.addImageRegion(9, 14, left + 86, top + 30, 0, 12, 30, 7, (byte)0, (byte)0, 10500);
    SpriteRenderer.addImageRegion(9, 14, left + 86 + 30, top + 30, 0, 12, 30, 7, (byte)0, (byte)1, 10500);
    SpriteRenderer.addImageRegion(9, 14, left + 87, top + 32, 0, 0, unit.hp * 60 / unit.maxHp, 3, (byte)0, (byte)0, 10500);
    SpriteRenderer.addNumber(unit.hp, 9, 10, left + 114, top + 30, 10, 0, (byte)8, 10500);
    SpriteRenderer.addImageRegion(9, 10, left + 120, top + 30, 61, 0, 4, 7, (byte)8, (byte)0, 10500);
    SpriteRenderer.addNumber(unit.maxHp, 9, 10, left + 86 + 30 + 28, top + 30, 10, 0, (byte)8, 10500);
    SpriteRenderer.addImageRegion(9, 14, left + 86, top + 48, 0, 12, 30, 7, (byte)0, (byte)0, 10500);
    SpriteRenderer.addImageRegion(9, 14, left + 86 + 30, top + 48, 0, 12, 30, 7, (byte)0, (byte)1, 10500);
    SpriteRenderer.addImageRegion(9, 14, left + 87, top + 50, 0, 3, unit.currentDefense * 60 / unit.defense, 3, (byte)0, (byte)0, 10500);
    SpriteRenderer.addNumber(unit.currentDefense, 9, 10, left + 114, top + 48, 10, 0, (byte)8, 10500);
    SpriteRenderer.addImageRegion(9, 10, left + 120, top + 48, 61, 0, 4, 7, (byte)8, (byte)0, 10500);
    SpriteRenderer.addNumber(unit.defense, 9, 10, left + 86 + 30 + 28, top + 48, 10, 0, (byte)8, 10500);
    SpriteRenderer.addImageRegion(9, 14, left + 86, top + 64, 0, 12, 30, 7, (byte)0, (byte)0, 10500);
    SpriteRenderer.addImageRegion(9, 14, left + 86 + 30, top + 64, 0, 12, 30, 7, (byte)0, (byte)1, 10500);
    // MP is scaled by 63 instead of 60 and capped at 65 pixels, so a current value above the
    // maximum cannot overrun the bar.
    SpriteRenderer.addImageRegion(9, 14, left + 87, top + 66, 0, 6, Math.min(65, unit.stamina * 63 / unit.initiative), 3, (byte)0, (byte)0, 10500);
    SpriteRenderer.addNumber(unit.initiative, 9, 11, left + 86 + 30 + 28, top + 64, 10, 0, (byte)8, 10500);
  }

}
