import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
   private static Font font = Font.getFont('\u0000', '\u0000', 8);
   public static int lineHeight;
   public static int charWidth;
   static byte sceneState;
   static byte previousState;
   static byte olderState;
   static byte choiceIndex;
   private static int sceneTick;
   static int frameCounter;
   private GameState stage;
   static GameCanvas instance;
   private EffectPlayer effects;
   static boolean keyDown;
   public static boolean softKeyHeld;
   private Image backgroundImage;
   private byte[] frameSeq = new byte[]{1, 0, 2, 3, 4, 5, 6, 7};
   private byte[] altFrameSeq = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
   static String[] stageNames;
   static String[] stageTexts;
   private byte scrollOffset;
   static String[] optionLabels;
   private static int loadTick;
   private String[] tips;
   private static int tipIndex;
   private static int introTick;
   private static byte tileSize;
   private static byte transitionTick;
   private static int transitionType;
   private static int curtainTick;
   private static int waitTicks;
   static byte overlayState;
   private static int textReveal;
   private static String pendingText;
   private static String[] dialogLines;
   private static byte textIndex;
   private static char[][][] parsedText;
   private static Vector textQueue;
   private int[] slideOffsets = new int[]{160, 80, 40, 0, -40, -80, -160, -320};
   private static int sceneStart;
   private static int sceneCountdown;
   private int logoStart;
   private int titleStart;
   private int dropStart;
   private int slideStart;
   private int settleStart;
   private int phaseEnd;
   private static byte[][] logoFrames;
   private static byte[][] logoSpriteData;
   private static byte[][] dropFrames;
   private static byte[][] dropSpriteData;
   private static int[] particleX;
   private static int[] particleY;
   private static int[] particleType;
   private static int[] particleSpeed;
   private static int[] particleDrift;
   private static int textScrollTick;
   private static int textScrollEnd;
   private static String[] skipLines;
   private static boolean skipReady;
   private static byte charLimit;
   private static byte charStep;
   private static char[][] typewriterText;
   private static int typeBase;
   private static int typePos;
   private static int dialogSide;
   private static String speakerName;
   private static boolean advanceRequested;
   static int selectedOption;
   private static String optionHeader;
   private static String[] options;
   private static boolean cancellable;
   private byte savedState;
   private int[][] hitBoxes;

   static {
      Font.getFont('\u0000', '\u0000', 0);
      Font.getFont('\u0000', '\u0000', 16);
      lineHeight = font.getHeight();
      charWidth = font.charWidth('\u5b57');
      sceneState = -5;
      previousState = -5;
      olderState = -5;
      choiceIndex = 0;
      sceneTick = 0;
      frameCounter = 0;
      softKeyHeld = false;
      tipIndex = 0;
      tileSize = 24;
      curtainTick = 0;
      waitTicks = 0;
      int[] fadeIn = new int[]{0, 285212672, 570425344, 855638016, 1140850688, 1426063360, 1711276032, 1996488704, -2013265920, -1728053248, -1442840576, -1157627904, -872415232, -587202560, -301989888, -16777216};
      int[] fadeOut = new int[]{16777215, 301989887, 587202559, 872415231, 1157627903, 1442840575, 1728053247, 2013265919, -1996488705, -1711276033, -1426063361, -1140850689, -855638017, -570425345, -285212673, -1};
      textQueue = new Vector();
      logoFrames = new byte[][]{{0, 0, 9, 13}, {0, 13, 5, 5}, {10, 0, 16, 16}};
      logoSpriteData = new byte[][]{{0, 5, 0, 5, 1, 0, 0, 0, 0}, {0, 16, 0, 16, 2, 0, 0, 0, 0}, {0, 9, 0, 13, 0, 0, 0, 0, 0}};
      dropFrames = new byte[][]{{0, 0, 77, 111}, {4, 111, 57, 63}, {62, -125, 69, 29}, {107, -96, 24, 14}, {77, 0, 54, 86}, {74, 86, 57, 45}};
      dropSpriteData = new byte[][]{{0, -116, 0, -81, 1, 69, 0, 14, 0, 2, 0, 31, 71, 0, 0, 63, 64, 0, 0}, {0, -32, 0, -70, 1, 69, 0, 98, 0, 2, 0, 31, -101, 0, 0, 63, 64, 84, 0, 4, -86, 55, 0, 0, 5, -109, -115, 20, 0}};
      charLimit = 16;
      charStep = 2;
      typewriterText = new char[2][];
      int[][] portraitSizes = new int[][]{{0, 0, 0, 0}, {0, 0, 135, 179}, {0, 0, 118, 180}, {0, 0, 106, 154}, {0, 0, 120, 162}, {0, 0, 102, 152}, {0, 0, 138, 182}};
      int[][] firstPortraitParts = new int[][]{{135, 1, 42, 18}, {135, 20, 42, 18}, {135, 78, 40, 38}, {135, 39, 40, 38}, {135, 117, 40, 38}};
      int[][] secondPortraitParts = new int[][]{{118, 1, 40, 15}, {118, 17, 40, 15}, {118, 69, 40, 35}, {118, 33, 40, 35}, {118, 106, 40, 35}};
      int[][] thirdPortraitParts = new int[][]{{106, 1, 40, 18}, {106, 20, 40, 18}, {107, 76, 40, 36}, {106, 39, 40, 36}, {0, 0, 0, 0}};
      int[][] fourthPortraitParts = new int[][]{{120, 1, 43, 16}, {120, 18, 43, 16}, {120, 71, 43, 36}, {120, 35, 43, 36}, {120, 107, 43, 52}};
      int[][] fifthPortraitParts = new int[][]{{102, 1, 42, 25}, {102, 27, 42, 25}, {102, 109, 42, 42}, {0, 0, 0, 0}, {102, 53, 42, 55}};
      int[][] sixthPortraitParts = new int[][]{{146, 1, 43, 21}, {146, 23, 43, 21}, {146, 89, 40, 43}, {146, 45, 40, 43}, {146, 133, 40, 43}};
   }

   public static int lineOffset(int lines, int height) {
      return (height - lines * lineHeight) / (lines + 1) << 1;
   }

   public GameCanvas() {
      int[] offsets = new int[]{160, 80, 40, 0, -40, -80, -160, -320};
      this.logoStart = 10;
      this.titleStart = 13;
      this.dropStart = 32;
      this.slideStart = 13;
      this.settleStart = 26;
      this.phaseEnd = 35;
      this.hitBoxes = new int[][]{{123, 7, 42, 15}, {19, 8, 50, 14}, {0, 280, 40, 40}, {200, 280, 40, 40}, {100, 280, 40, 40}};
      this.setFullScreenMode(true);
      instance = this;
      this.stage = new GameState();
      new Bag();
      this.effects = new EffectPlayer();
   }

   protected final void paint(Graphics g) {
      g.setFont(font);
      ++frameCounter;
      GameState.update();
      switch (sceneState) {
         case -6:
            this.drawSplash(g, -6);
            break;
         case -5:
            this.drawSplash(g, -5);
            break;
         case -4:
            this.drawSplash(g, -4);
            break;
         case -3: {
            fillBackground(g);
            int x = Screen.originX;
            int y = Screen.originY;
            String[] prompt = new String[]{"要打开声音吗？"};
            CanvasUtil.draw(prompt[0], x + 160, y + 120, (byte)4, 16777215, 50);
            drawSoftKeys("是", "否", 50);
            CanvasUtil.draw(6, 9, x + 5, y + 240 - 5, 0, 0, 20, 18, (byte)2, (byte)0, 50);
            CanvasUtil.draw(6, 9, x + 320 - 5, y + 240 - 5, 20, 0, 20, 18, (byte)8, (byte)0, 50);
            break;
         }
         case -2:
            fillBlack(g);
            this.drawLoading(Screen.originX, Screen.originY);
            break;
         case 0: {
            fillBackground(g);
            int x = Screen.originX;
            int y = Screen.originY;
            CanvasUtil.draw("关闭音乐游戏更加流畅", 160, 120, (byte)4, 16777215, 12000);
            CanvasUtil.draw("初始资料载入中", x + 320 - 140, y + 240, (byte)2, 16777215, 12000);
            if (introTick >= 30 && GameState.loadDone) {
               changeScene((byte)-2);
               this.stage.setState((byte)2);
            }

            ++introTick;
            break;
         }
         case 1:
            fillBlack(g);
            this.drawLoading(Screen.originX, Screen.originY);
            break;
         case 2:
            fillBackground(g);
            Screen.reset(0);
            if (this.updateIntro()) {
               int x = Screen.originX;
               int y = Screen.originY;
               updateParticles();
               CanvasUtil.draw(1, 22, x - 32, y - 100, 0, 208, 120, 105, (byte)0, (byte)0, 0);
               CanvasUtil.draw(1, 22, x + 88, y - 100, 0, 208, 120, 105, (byte)0, (byte)1, 0);
               CanvasUtil.draw(6, 0, x, y, 0, 0, 320, 240, (byte)0, (byte)0, 0);
               DrawUtil.drawSprite(3, 60, 17 + frameCounter / 2 % 5, 0, x + 20, y + 192, 1, Tables.images[60], Tables.sizes[60], Tables.offsets[60][0]);
               CanvasUtil.draw(6, 6, x + 320, y - 3, (byte)6, (byte)0, 10);
               if (SaveSlots.slots[MenuScreen.selUnit][1] != 0) {
                  this.frameSeq = this.altFrameSeq;
               }

               CanvasUtil.draw(6, 1, Screen.width - 140 + 15 + 7, Screen.height - 25 - 10, 0, this.frameSeq[sceneTick] * 20, 105, 20, (byte)0, (byte)0, 10);
               CanvasUtil.draw(6, 7, Screen.width - 170 - 13 + 28 + 15 + 7, Screen.height - 25 - 11 + 20 - 10, (byte)0, (byte)0, 5);
               CanvasUtil.draw(6, 7, Screen.width - 78 - 13 + 28 + 15 + 7, Screen.height - 38 - 11 + 20 - 10, (byte)0, (byte)1, 5);
            }
            break;
         case 3:
            fillBlack(g);
            MenuScreen.drawTitle();
            break;
         case 4:
            MenuScreen.drawLoadMenu();
            break;
         case 5:
            MenuScreen.drawSaveMenu();
            break;
         case 6:
            MenuScreen.drawConfirm();
            break;
         case 7:
            this.stage.tick();
            if (GameState.sceneId == 12 && frameCounter % 10 != 0 && GameState.hintVisible) {
               CanvasUtil.draw("1键重新开始游戏", Screen.originX, Screen.originY + Screen.height, (byte)2, 16711680, 20000);
            }

            this.stage.draw(g);
            break;
         case 8: {
            fillBackground(g);
            int x = Screen.originX;
            int y = Screen.originY;
            GameState.resetHud(0, 0);
            CanvasUtil.draw("游戏失败", x + 160, y + 108 + 12, (byte)4, 0, 2);
            CanvasUtil.draw("按5键回主菜单", x + 160, y + 240 - 30, (byte)4, frameCounter % 3 == 0 ? 16777215 : 12301493, 2);
            break;
         }
         case 9:
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.setColor(frameCounter % 3 == 0 ? 16711680 : 16777215);
            g.drawString("暂 停", 160, 120, 17);
            g.drawString("按确定键返回", 160, 140, 17);
            break;
         case 12:
         case 27:
            fillBlack(g);
            MenuScreen.drawMainMenu();
            break;
         case 13: {
            // Uncovers the screen with one of three random tile or strip patterns.
            GameState.prepareTransition();
            this.stage.draw(g);
            GameState.transitionLock = false;
            byte cols = (byte)(320 / tileSize + 1);
            byte rows = (byte)(240 / tileSize + 1);
            if (transitionTick == 0) {
               transitionType = CanvasUtil.randRange(0, 2);
            }

            boolean finished;
            if (++transitionTick <= rows + tileSize - 5) {
               if (transitionType == 0) {
                  for(int col = 0; col < cols; ++col) {
                     for(int row = 0; row < rows; ++row) {
                        int size = Math.max(col + row - transitionTick + tileSize, 0);
                        CanvasUtil.draw(Screen.originX + col * tileSize, Screen.originY + row * tileSize, size, size, true, (byte)0, 0, 10200);
                     }
                  }
               } else if (transitionType == 1) {
                  for(int strip = 0; strip < 21; ++strip) {
                     if (transitionTick >= strip) {
                        CanvasUtil.draw(Screen.originX + 1 * (transitionTick - strip) + (strip << 4), Screen.originY, Math.max(0, 12 - (transitionTick - strip)), 240, true, (byte)0, 0, 10200);
                     } else {
                        CanvasUtil.draw(Screen.originX + (strip << 4), Screen.originY, 16, 240, true, (byte)0, 0, 10200);
                     }
                  }
               } else {
                  for(int strip = 0; strip < 16; ++strip) {
                     if (transitionTick >= strip) {
                        CanvasUtil.draw(Screen.originX, Screen.originY + 1 * (transitionTick - strip) + (strip << 4), 320, Math.max(0, 18 - (transitionTick - strip)), true, (byte)0, 0, 10200);
                     } else {
                        CanvasUtil.draw(Screen.originX, Screen.originY + (strip << 4), 320, 16, true, (byte)0, 0, 10200);
                     }
                  }
               }

               ++transitionTick;
               finished = false;
            } else {
               transitionTick = 0;
               finished = true;
            }

            if (finished) {
               changeScene((byte)7);
            }
            break;
         }
         case 14: {
            // Covers the screen with growing tiles, then moves on to the next scene.
            this.stage.draw(g);
            GameState.transitionLock = true;
            if (sceneTick == 0) {
               transitionType = CanvasUtil.randRange(0, 2);
            }

            if (sceneTick <= 8) {
               if (transitionType == 0) {
                  for(int row = 0; row < 240 / tileSize + 1; ++row) {
                     for(int col = 0; col < 320 / tileSize + 1; ++col) {
                        CanvasUtil.draw(Screen.originX + col * tileSize, Screen.originY + row * tileSize, sceneTick << 2, sceneTick << 2, true, (byte)0, GameState.whiteFlash ? 16777215 : 0, 10200);
                     }
                  }
               } else if (transitionType == 1) {
                  int cell = tileSize << 1;
                  for(int row = 0; row < 240 / cell + 1; ++row) {
                     for(int col = 0; col < 320 / cell + 1; ++col) {
                        CanvasUtil.draw(Screen.originX + col * cell + cell / 2 - (sceneTick << 1), Screen.originY + row * cell + cell / 2 - (sceneTick << 1), sceneTick << 2, sceneTick << 2, true, (byte)0, GameState.whiteFlash ? 16777215 : 0, 10200);
                     }
                  }
               } else {
                  int cell = tileSize << 1;
                  for(int row = 0; row < 240 / cell + 1; ++row) {
                     for(int col = 0; col < 320 / cell + 1; ++col) {
                        CanvasUtil.draw(Screen.originX + col * cell + cell / 2 - (sceneTick << 1), Screen.originY + row * cell + cell / 2 - (sceneTick << 1), sceneTick << 2, sceneTick << 2, true, (byte)0, GameState.whiteFlash ? 16777215 : 0, 10200);
                     }
                  }
               }
            } else {
               CanvasUtil.draw(Screen.originX, Screen.originY, 320, 240, true, (byte)0, GameState.whiteFlash ? 16777215 : 0, 10200);
               if (GameState.gameCleared) {
                  changeScene((byte)16);
               } else if (GameState.inBattle) {
                  if (BattleScreen.canContinue) {
                     GameState.restoreParty(GameState.partyIds);
                     changeScene((byte)23);
                     this.stage.setState((byte)9);
                  } else if (BattleScreen.battleResult == 0) {
                     changeScene((byte)8);
                  } else {
                     changeScene((byte)23);
                     this.stage.setState((byte)9);
                  }
               } else {
                  changeScene((byte)1);
                  this.stage.setState((byte)7);
               }
            }

            ++sceneTick;
            break;
         }
         case 15:
            if (sceneTick == 0) {
               GameState.menu.reset();
            }

            if (++sceneTick >= 3) {
               changeScene((byte)7);
               GameState.transitionLock = false;
            }

            this.stage.draw(g);
            break;
         case 16: {
            fillBackground(g);
            Screen.reset(0);
            GameState.resetHud(0, 0);
            String[] lines = new String[]{"恭喜你", "通关了", "请期待下一期"};

            for(int i = 0; i < lines.length; ++i) {
               CanvasUtil.draw(lines[i], 160, 90 + i * 20, (byte)4, 16777215, 20);
            }

            if (++sceneTick >= 30) {
               GameState.flow.go((byte)5, (byte)2);
            }
            break;
         }
         case 17: {
            fillBackground(g);
            int x = Screen.originX;
            int y = Screen.originY;
            GameState.resetHud(0, 0);
            CanvasUtil.draw("是否退出游戏", x + 90 + 70, y + 108 + 12, (byte)4, 16775337, 10500);
            drawSoftKeys("是", "否", 10500);
            break;
         }
         case 19:
            GameState.battle.updateUnits();
            GameState.battle.render();
            break;
         case 20:
            fillBackground(g);
            if (waitDone()) {
               this.stage.setState((byte)8);
               changeScene((byte)22);
            }
            break;
         case 22:
            GameState.battle.updateUnits();
            GameState.battle.render();
            if (slideCurtain()) {
               changeScene((byte)19);
               BattleScreen.setState((byte)0);
            }
            break;
         case 23:
            fillBackground(g);
            this.drawLoading(Screen.originX, Screen.originY);
            if (slideCurtain()) {
               changeScene((byte)7);
            }
            break;
         case 24:
         case 99:
            this.effects.draw(Screen.originX, Screen.originY, 10500);
            break;
         case 29:
            fillBlack(g);
            MenuScreen.drawShop();
            break;
         case 30:
            fillBlack(g);
            MenuScreen.drawTalents();
            break;
         case 31:
            fillBlack(g);
            MenuScreen.drawBattleMenu();
            break;
         case 32:
         case 81:
            fillBlack(g);
            MenuScreen.drawHeroList();
            break;
         case 33:
            fillBlack(g);
            MenuScreen.drawItems();
            break;
         case 34:
            fillBlack(g);
            MenuScreen.drawMainMenu();
            break;
         case 36:
            fillBlack(g);
            MenuScreen.drawHeroList();
            break;
         case 37:
            fillBlack(g);
            MenuScreen.drawBattleMenu();
            break;
         case 38:
            fillBlack(g);
            MenuScreen.drawBattleMenu();
            break;
         case 39:
         case 73:
         case 74:
            fillBlack(g);
            MenuScreen.drawBattleMenu();
            break;
         case 40:
            fillBlack(g);
            MenuScreen.drawEquip();
            break;
         case 41:
            fillBlack(g);
            MenuScreen.drawItems();
            MenuScreen.setFocus(MenuScreen.focus);
            break;
         case 42:
            fillBlack(g);
            MenuScreen.drawItems();
            break;
         case 43:
            fillBlack(g);
            MenuScreen.drawEquip();
            MenuScreen.drawBuy();
            break;
         case 45:
            fillBackground(g);
            MenuScreen.drawEquip();
            break;
         case 47:
            Screen.flush();
            break;
         case 50:
         case 51:
            fillBlack(g);
            MenuScreen.drawSkills();
            break;
         case 52:
            fillBlack(g);
            MenuScreen.drawQuests();
            break;
         case 53:
            fillBlack(g);
            MenuScreen.drawBank();
            break;
         case 54:
            fillBlack(g);
            MenuScreen.drawBank();
            MenuScreen.drawGear();
            break;
         case 58:
            fillBlack(g);
            MenuScreen.drawRank();
            break;
         case 59:
            fillBlack(g);
            MenuScreen.drawTips();
            break;
         case 60:
         case 83:
         case 84:
            fillBlack(g);
            MenuScreen.drawHeroList();
            break;
         case 61:
            fillBlack(g);
            MenuScreen.drawHeroList();
            MenuScreen.drawRecruit();
            break;
         case 62:
            fillBlack(g);
            MenuScreen.drawLoadMenu();
            break;
         case 63:
         case 79:
            fillBlack(g);
            MenuScreen.drawHeroList();
            MenuScreen.drawGacha();
            break;
         case 64:
         case 87:
            fillBlack(g);
            MenuScreen.drawHeroList();
            MenuScreen.setFocus(MenuScreen.selSkill);
            break;
         case 65:
            this.drawDialogBox(Screen.originX, Screen.originY, 10500);
            break;
         case 70:
            fillBlack(g);
            MenuScreen.drawHeroList();
            break;
         case 71:
            fillBlack(g);
            MenuScreen.drawShop();
            MenuScreen.drawCredits();
            break;
         case 72:
            fillBlack(g);
            MenuScreen.drawBattleMenu();
            break;
         case 75:
         case 76:
            fillBlack(g);
            MenuScreen.drawBattleMenu();
            break;
         case 77:
         case 78:
            fillBlack(g);
            MenuScreen.drawHeroList();
            break;
         case 80:
            MenuScreen.drawHelp();
            break;
         case 82:
            MenuScreen.drawEnding();
            break;
         case 85:
         case 86:
            fillBlack(g);
            MenuScreen.drawSettings();
            break;
         case 88: {
            int x = Screen.originX;
            int y = Screen.originY;
            GameState.resetHud(0, 0);
            CanvasUtil.draw("是否跳过片头动画", x + 90 + 70, y + 108 + 12, (byte)4, 16775337, 10500);
            drawSoftKeys("是", "否", 10500);
            break;
         }
         case 95:
            GameState.skipIntro = false;
            this.stage.runCutscene();
            break;
         case 96:
            fillBlack(g);
            MenuScreen.drawHeroList();
            MenuScreen.setFocus(MenuScreen.selSkill);
            break;
         case 97:
            fillBlack(g);
            MenuScreen.drawTalents();
            break;
         case 98:
            GameState.skipIntro = true;
            this.stage.runCutscene();
            break;
         case 100:
            fillBlack(g);
            this.drawLoading(Screen.originX, Screen.originY);
            if (sceneTick == 1) {
               this.stage.setState((byte)10, (byte)3);
            }

            ++sceneTick;
            break;
         case 101:
            fillBlack(g);
            this.drawLoading(Screen.originX, Screen.originY);
            if (sceneTick == 1) {
               GameState.flow.go((byte)11, (byte)7);
            }

            ++sceneTick;
            break;
         case 102:
            fillBlack(g);
            this.drawLoading(Screen.originX, Screen.originY);
            if (sceneTick == 1) {
               this.stage.setState((byte)10, (byte)59);
            }

            ++sceneTick;
            break;
         case 103:
         case 109:
            fillBlack(g);
            this.drawLoading(Screen.originX, Screen.originY);
            if (sceneTick == 1) {
               MenuScreen.scrollPos = 0;
               MenuScreen.scrollBase = 0;
               MenuScreen.scrolled = false;
               GameState.flow.go((byte)11, (byte)7);
            }

            ++sceneTick;
            break;
         case 104:
            fillBlack(g);
            this.drawLoading(Screen.originX, Screen.originY);
            if (sceneTick == 2) {
               GameState.history.removeAllElements();

               for(int i = 0; i < DrawUtil.pending.size(); ++i) {
                  GameState.history.addElement(DrawUtil.pending.elementAt(i));
               }

               DrawUtil.pending.removeAllElements();
               Bag.autoSort = false;
               Bag.select(Bag.items, -1);
               Bag.autoSort = true;
               GameState.playSound(2, 0);
            }

            if (sceneTick == 3) {
               changeScene((byte)20);
            }

            ++sceneTick;
            break;
         case 105:
            fillBlack(g);
            this.drawLoading(Screen.originX, Screen.originY);
            if (sceneTick == 2) {
               MenuScreen.scrollPos = 0;
               MenuScreen.scrollBase = 0;
               MenuScreen.scrolled = false;
               GameState.flow.go((byte)9, (byte)7);
            }

            ++sceneTick;
            break;
         case 106:
            fillBlack(g);
            this.drawLoading(Screen.originX, Screen.originY);
            if (sceneTick == 1) {
               Screen.cachedImage = null;
            }

            if (sceneTick == 2) {
               CanvasUtil.setPalette(9);
               if (EventState.pendingChoice == 1) {
                  CanvasUtil.setBlink(true);
                  changeScene((byte)45);
                  GameState.pendingRecruit = true;
               }

               if (EventState.pendingChoice == 2) {
                  CanvasUtil.setBlink(true);
                  changeScene((byte)37);
                  GameState.pendingStatus = true;
               }
            }

            ++sceneTick;
            break;
         case 107:
            fillBlack(g);
            this.drawLoading(Screen.originX, Screen.originY);
            if (sceneTick == 1) {
               switch (choiceIndex) {
                  case 0:
                     MenuScreen.setPage(1);
                     break;
                  case 1:
                     changeScene((byte)107);
                     break;
                  default:
                     break;
               }
            }

            ++sceneTick;
            break;
         case 108:
            fillBlack(g);
            this.drawLoading(Screen.originX, Screen.originY);
            if (sceneTick == 1) {
               this.stage.setState((byte)10, (byte)53);
            }

            ++sceneTick;
            break;
         case 115: {
            int x = Screen.originX;
            int y = Screen.originY;
            fillBlack(g);
            CanvasUtil.draw(11, sceneTick + 3, x + 72, y + 30, (byte)0, (byte)0, 1);
            CanvasUtil.draw(stageNames[sceneTick], x + 160, y + 90, (byte)3, 16777215, 1);
            String[] lines = splitText(stageTexts[sceneTick], 10);

            for(int i = 0; i < lines.length; ++i) {
               CanvasUtil.draw(lines[i], x + 160, y + 110 + i * 20, (byte)3, 16777215, 1);
            }

            CanvasUtil.draw(11, 2, x + 80, y + 165, (byte)0, (byte)0, 1);
            CanvasUtil.draw(11, 1, x + 107, y + 255, (byte)0, (byte)0, 1);
            CanvasUtil.draw(x + 110, y + 258, this.scrollOffset << 1, 3, true, (byte)0, 16711680, 1);
            CanvasUtil.draw(11, 0, x + 3 + (frameCounter % 4 < 2 ? 0 : -1), y + 50, (byte)0, (byte)0, 1);
            CanvasUtil.draw(11, 0, x + 320 - 18 + (frameCounter % 4 < 2 ? 0 : 1), y + 50, (byte)0, (byte)1, 1);
            if (++this.scrollOffset > 50) {
               this.scrollOffset = 0;
               sceneTick = sceneTick == stageNames.length - 1 ? 0 : sceneTick + 1;
            }

            drawSoftKeys("免费下载", "返回菜单", 1);
            break;
         }
         default:
            break;
      }

      if (sceneState != 9) {
         switch (overlayState) {
            case 1: {
               int x = Screen.originX;
               int y = Screen.originY;
               char[][] text;
               if (textQueue.size() > 0 && (text = (char[][])textQueue.elementAt(0)) != null) {
                  int lines;
                  if ((lines = text.length) == 1) {
                     lines = (text[0].length + 9 - 1) / 9;
                  }

                  int boxHeight = 4 + lines * 20;
                  int left = x + 20;
                  int centerY = y + 120;
                  CanvasUtil.draw(7, 42, left + 34 + this.slideOffsets[textIndex], centerY - boxHeight / 2, (byte)0, (byte)0, 21200);
                  CanvasUtil.draw(7, 42, left + 135 + this.slideOffsets[textIndex], centerY - boxHeight / 2, (byte)0, (byte)3, 21200);
                  int textX = left - 20 + 160 + this.slideOffsets[textIndex];

                  for(int i = 0; i < parsedText.length; ++i) {
                     CanvasUtil.draw(text, textX, Screen.originY + 103, charWidth, lineHeight, parsedText.length == 1 ? 9 : 99, (byte)3, 21200);
                  }

                  if (textIndex != 3) {
                     ++textIndex;
                  }

                  if (textIndex == this.slideOffsets.length) {
                     if (textQueue.size() > 0) {
                        textIndex = 0;
                        textQueue.removeElementAt(0);
                        if (textQueue.size() > 0) {
                           break;
                        }
                     }

                     overlayState = 0;
                  }
               }
               break;
            }
            case 2: {
               int x = Screen.originX;
               int y = Screen.originY;
               int length = typewriterText[0].length;
               if (advanceRequested) {
                  advanceRequested = false;
                  if (typePos >= length) {
                     overlayState = 0;
                     break;
                  }

                  if (typePos < typeBase + charLimit * charStep) {
                     typePos = Math.min(typeBase + charLimit * charStep, length);
                  } else {
                     typeBase = typePos;
                  }
               }

               drawTitleBar(x, y + 240, true);
               int boxX = x + 6;
               int bottom = y + 240;
               int nameY = bottom - 57;
               int nameX = boxX + 23;
               if (!speakerName.equals("null")) {
                  if (dialogSide == 0) {
                     CanvasUtil.draw(speakerName, nameX + 320 - 66, nameY - 14, (byte)3, 16442629, 11001);
                  } else {
                     CanvasUtil.draw(speakerName, nameX + 4, nameY - 14, (byte)3, 16442629, 11001);
                  }
               }

               CanvasUtil.draw(typewriterText, boxX + 12, bottom - 49, typeBase, typePos, charLimit, 11200);
               if (typePos < Math.min(typeBase + charLimit * charStep, length)) {
                  ++typePos;
               }
               break;
            }
            case 3: {
               int x = Screen.originX;
               int y = Screen.originY;
               if (skipLines != null) {
                  int count = skipLines.length;
                  CanvasUtil.draw(x, y + 50, 320, 140, 11000);
                  int textX;
                  if (count == 1) {
                     textX = x + 160 - charWidth * skipLines[0].length() / 2;
                  } else {
                     textX = x + 160 - charWidth * 10 / 2;
                  }

                  for(int i = 0; i < skipLines.length; ++i) {
                     CanvasUtil.draw(skipLines[i], textX, y + 240 - 50 + 20 + i * 23 - (textScrollTick << 1), (byte)1, 16777215, 11000);
                  }

                  CanvasUtil.draw(x, y, 320, 240, 11000);
                  if (++textScrollTick >= textScrollEnd) {
                     skipReady = true;
                  }

                  if (textScrollTick > textScrollEnd + 70 + 5) {
                     textScrollTick = 0;
                  }
               }

               if (skipReady) {
                  CanvasUtil.draw("跳过", x + 12, y + 240 - 10 + lineHeight / 2, (byte)2, 16777215, 11000);
               }
               break;
            }
            case 4: {
               int x = Screen.originX;
               int y = Screen.originY;
               int arrowX = x + 14 + 92;
               int arrowY = y + 120;
               MenuScreen.drawArrow(arrowX, arrowY, 0);
               MenuScreen.drawArrow(arrowX, arrowY + 22, 0);

               for(int i = 0; i < options.length; ++i) {
                  if (selectedOption == 0) {
                     MenuScreen.drawArrow(arrowX, arrowY, 1);
                  } else {
                     MenuScreen.drawArrow(arrowX, arrowY + 22, 1);
                  }

                  CanvasUtil.draw(options[i], arrowX - 12 + 68, arrowY + 11 + i * 22 - 49, (byte)4, i == selectedOption ? 11487744 : 16777145, 11500);
               }

               if (!optionHeader.equals("null")) {
                  drawTitleBar(x, y + 240, false);
                  MenuScreen.drawText(optionHeader, x + 10, y + 240 - 44, 20, 14931361, 11000, charLimit, (byte)0);
               }
               break;
            }
            case 7: {
               int x = Screen.originX;
               int top = Screen.originY + (240 - textReveal) / 2;
               CanvasUtil.draw(x, top, 320, textReveal, true, (byte)0, Integer.MIN_VALUE, 11000);
               if ((textReveal = textReveal < 128 ? textReveal + 5 : 128) == 128) {
                  int[] frames = new int[]{6, 7, 8};
                  short[] offsets = new short[]{0, 0, 100, 200};
                  int lineY = top + 10;
                  int lineX = x + 103;
                  int color = 16777215;

                  for(int i = 0; i < dialogLines.length; ++i) {
                     CanvasUtil.draw(dialogLines[i], lineX, lineY + i * 20, (byte)0, color, 12000);
                  }

                  CanvasUtil.draw("按5键继续", x + 160, top + textReveal - 20, (byte)3, 16711680, 11000);
               }
               break;
            }
            case 8:
               this.drawDialogBox(Screen.originX, Screen.originY, 12000);
               break;
            case 9: {
               int x = Screen.originX;
               int y = Screen.originY;
               char[][] text;
               if (textQueue.size() > 0 && (text = (char[][])textQueue.elementAt(0)) != null) {
                  int lines;
                  if ((lines = text.length) == 1) {
                     lines = (text[0].length + 9 - 1) / 9;
                  }

                  int boxHeight = 4 + lines * 20;
                  int left = x + 33;
                  int centerY = y + 60;
                  CanvasUtil.draw(7, 42, left + this.slideOffsets[textIndex], centerY - boxHeight / 2, (byte)0, (byte)0, 21200);
                  CanvasUtil.draw(7, 42, left + 87 + this.slideOffsets[textIndex], centerY - boxHeight / 2, (byte)0, (byte)3, 21200);
                  CanvasUtil.draw(text, left - 33 + 160 + this.slideOffsets[textIndex], Screen.originY + 60, charWidth, lineHeight, parsedText.length == 1 ? 9 : 99, (byte)3, 21200);
                  if (textIndex != 3) {
                     ++textIndex;
                  }

                  if (textIndex == this.slideOffsets.length) {
                     if (textQueue.size() > 0) {
                        textIndex = 0;
                        textQueue.removeElementAt(0);
                        if (textQueue.size() > 0) {
                           break;
                        }
                     }

                     overlayState = 0;
                  }
               }
               break;
            }
            case 10: {
               int length = typewriterText[0].length;
               if (advanceRequested) {
                  advanceRequested = false;
                  if (typePos >= length) {
                     overlayState = 0;
                     break;
                  }

                  if (typePos < typeBase + charLimit * charStep) {
                     typePos = Math.min(typeBase + charLimit * charStep, length);
                  } else {
                     typeBase = typePos;
                  }
               }

               int x = Screen.originX;
               int top = Screen.originY - 120;
               int bottom = top + 240;
               CanvasUtil.draw(7, 41, x, bottom - 15, 0, 0, 120, 15, (byte)2, (byte)0, 11000);
               CanvasUtil.draw(7, 41, x + 120, bottom - 15, 0, 0, 120, 15, (byte)2, (byte)1, 11000);
               CanvasUtil.draw(7, 41, x, bottom, 0, 0, 120, 15, (byte)2, (byte)2, 11000);
               CanvasUtil.draw(7, 41, x + 120, bottom, 0, 0, 120, 15, (byte)2, (byte)3, 11000);
               if (dialogSide == 1) {
                  CanvasUtil.draw(7, 61, x + 150, bottom - 28, (byte)2, (byte)0, 11000);
                  CanvasUtil.draw(7, 61, x + 180, bottom - 28, (byte)2, (byte)1, 11000);
               } else {
                  CanvasUtil.draw(7, 61, x, bottom - 28, (byte)2, (byte)0, 11000);
                  CanvasUtil.draw(7, 61, x + 30, bottom - 28, (byte)2, (byte)1, 11000);
               }

               int boxX = x + 6;
               int textBottom = top + 240;
               int nameY = textBottom - 27;
               if (!speakerName.equals("null")) {
                  if (dialogSide == 1) {
                     CanvasUtil.draw(speakerName, boxX + 184, nameY - 27, (byte)3, 16442629, 11001);
                     CanvasUtil.draw(speakerName, boxX + 185, nameY - 27, (byte)3, 16442629, 11001);
                     CanvasUtil.draw(speakerName, boxX + 184, nameY - 26, (byte)3, 16442629, 11001);
                  } else {
                     CanvasUtil.draw(speakerName, boxX + 44, nameY - 27, (byte)3, 16442629, 11001);
                     CanvasUtil.draw(speakerName, boxX + 45, nameY - 27, (byte)3, 16442629, 11001);
                     CanvasUtil.draw(speakerName, boxX + 44, nameY - 26, (byte)3, 16442629, 11001);
                  }
               }

               CanvasUtil.draw(typewriterText, boxX + 6, textBottom - 25, typeBase, typePos, charLimit);
               CanvasUtil.draw(typewriterText, boxX + 5, textBottom - 26, typeBase, typePos, charLimit, 11000);
               if (typePos < Math.min(typeBase + charLimit * charStep, length)) {
                  ++typePos;
               }
               break;
            }
            default:
               break;
         }
      }

      CanvasUtil.draw(g);
   }

   public final void keyPressed(int keyCode) {
      int key;
      switch (keyCode) {
         case -5:
         case 103:
            key = -5;
            break;
         case -4:
         case 104:
            key = -4;
            break;
         case -3:
         case 102:
            key = -3;
            break;
         case -2:
         case 98:
            key = -2;
            break;
         case -1:
         case 116:
            key = -1;
            break;
         default:
            key = keyCode;
      }

      if (keyCode == 114) {
         this.stage.restart();
      }

      if (sceneState == 9 && (keyCode == -6 || keyCode == -5)) {
         sceneState = this.savedState;
         Bag.show();
         softKeyHeld = false;
         return;
      }

      if (sceneState == 9) {
         return;
      }

      // An open overlay takes the key before the current scene does.
      boolean handled = true;
      switch (overlayState) {
         case 0:
            handled = false;
            break;
         case 1:
            if (textIndex == 3) {
               textIndex = 4;
            }
            break;
         case 2:
            handleAdvance(key);
            break;
         case 3:
            switch (key) {
               case -6:
                  if (skipReady) {
                     overlayState = 0;
                  }
                  break;
               default:
                  break;
            }
            break;
         case 4:
            switch (key) {
               case -7:
                  if (cancellable) {
                     overlayState = 0;
                     selectedOption = -1;
                  }
                  break;
               case -6:
               case -5:
                  overlayState = 0;
                  break;
               case -2:
                  selectedOption = Math.min(selectedOption + 1, options.length - 1);
                  break;
               case -1:
                  selectedOption = Math.max(selectedOption - 1, 0);
                  break;
               default:
                  break;
            }
            break;
         case 7:
            if (textReveal == 128) {
               switch (key) {
                  case -6:
                  case -5:
                     overlayState = 0;
                     break;
                  default:
                     break;
               }
            }
            break;
         case 8:
            handleSoftKey(key);
            break;
         case 9:
            if (textIndex == 3) {
               textIndex = 4;
            }
            break;
         case 10:
            handleAdvance(key);
            break;
         default:
            break;
      }

      if (handled) {
         return;
      }

      if (key == -5 || key == -6) {
         softKeyHeld = true;
         if (GameState.skipIntro) {
            GameState.skipRequested = true;
         }
      }

      keyDown = true;
      switch (sceneState) {
         case -3:
            switch (key) {
               case -7:
                  Bag.select(0);
                  Bag.select(0, -1);
                  changeScene((byte)0);
                  this.stage.setState((byte)1);
                  break;
               case -6:
               case -5:
                  Bag.select(0, -1);
                  changeScene((byte)0);
                  this.stage.setState((byte)1);
                  return;
               default:
                  break;
            }
            return;
         case 2:
            if (this.updateIntro()) {
               int count = this.frameSeq.length;
               switch (key) {
                  case -6:
                  case -5:
                     switch (sceneTick) {
                        case 0: {
                           if (SaveSlots.slots[MenuScreen.selUnit][1] != 0) {
                              sceneTick = 0;
                              changeScene((byte)27);
                              return;
                           }

                           try {
                              Config.load();
                           } catch (Exception e) {
                              System.out.println("init exception");
                           }

                           int[] flagIds = new int[]{1, 2, 3, 4, 5, 6, 7, 23};

                           for(int i = 0; i < flagIds.length; ++i) {
                              ConfigFlags.flags[flagIds[i]] = 1;
                           }

                           GameState.firstRun = false;
                           this.stage.setState((byte)6);
                           changeScene((byte)1);
                           GameState.started = true;
                           return;
                        }
                        case 1:
                           if (SaveSlots.slots[MenuScreen.selUnit][1] != 0) {
                              try {
                                 Config.load();
                              } catch (Exception e) {
                                 System.out.println("init exception");
                              }

                              int[] flagIds = new int[]{1, 2, 3, 4, 5, 6, 7, 23};

                              for(int i = 0; i < flagIds.length; ++i) {
                                 ConfigFlags.flags[flagIds[i]] = 1;
                              }

                              GameState.firstRun = false;
                              this.stage.setState((byte)6);
                              changeScene((byte)1);
                              GameState.started = true;
                              return;
                           }

                           sceneTick = 0;
                           changeScene((byte)27);
                           return;
                        case 2:
                           changeScene((byte)4);
                           return;
                        case 3:
                           changeScene((byte)5);
                           return;
                        case 4:
                           changeScene((byte)6);
                           return;
                        case 5:
                           changeScene((byte)17);
                           return;
                        case 6:
                           GMIDlet.app.close();
                           return;
                        case 7:
                           this.stage.setState((byte)3, (byte)115);
                           break;
                        default:
                           break;
                     }
                     break;
                  case -4:
                     sceneTick = (sceneTick + 1) % count;
                     return;
                  case -3:
                     sceneTick = (sceneTick + count - 1) % count;
                     return;
                  default:
                     break;
               }
            }
            return;
         case 3:
            MenuScreen.handleTitle(key);
            return;
         case 4:
            MenuScreen.handleLoadMenu(key);
            return;
         case 5:
            MenuScreen.handleSaveMenu(key);
            return;
         case 6:
            MenuScreen.handleConfirm(key);
            return;
         case 7:
            this.stage.handleKey(key);
            GameState.inputLocked = false;
            return;
         case 8:
            GameState.flow.go((byte)12, (byte)2);
            return;
         case 12:
            MenuScreen.handleMainMenu(key, true);
            return;
         case 17:
            if (key == -6) {
               GMIDlet.exit();
               return;
            }

            if (key == -7) {
               changeScene((byte)2);
               return;
            }
            break;
         case 19:
            GameState.battle.onKeyPressed(key);
            return;
         case 24:
            return;
         case 27:
            MenuScreen.handleMainMenu(key, false);
            return;
         case 29:
            MenuScreen.handleShop(key);
            return;
         case 30:
            MenuScreen.handleTalents(key);
            return;
         case 31:
            MenuScreen.handleBattleMenu(key);
            return;
         case 32:
            MenuScreen.handleHeroList(key);
            return;
         case 33:
            MenuScreen.handleItems(key);
            return;
         case 36:
            MenuScreen.handleItemUpgrade(key);
            return;
         case 37:
            MenuScreen.handleSkillUpgrade(key);
            return;
         case 38:
            MenuScreen.handleTeamMenu(key);
            return;
         case 39:
            MenuScreen.handleEquip(key);
            return;
         case 40:
            MenuScreen.handleEquipSlot(key);
            return;
         case 41:
            MenuScreen.handleQuests(key);
            return;
         case 42:
            MenuScreen.handleItemUse(key);
            return;
         case 43:
            MenuScreen.handleBuy(key);
            return;
         case 45:
            MenuScreen.handleSkillBook(key);
            return;
         case 47:
            Screen.handleKey(key);
            return;
         case 50:
            MenuScreen.handleSkills(key);
            return;
         case 51:
            MenuScreen.handleSkillSelect(key);
            return;
         case 52:
            MenuScreen.handleStat(key);
            return;
         case 53:
            MenuScreen.handleBank(key);
            return;
         case 54:
            MenuScreen.handleRename(key);
            return;
         case 58:
            MenuScreen.handleDetail(key);
            return;
         case 59:
            MenuScreen.handleTips(key);
            GameState.inputLocked = true;
            return;
         case 60:
            MenuScreen.handleHeroSelect(key);
            return;
         case 61:
            MenuScreen.handleGear(key);
            return;
         case 62:
            MenuScreen.handleLoadList(key);
            return;
         case 63:
         case 79:
            MenuScreen.handleCraft(key);
            return;
         case 64:
            MenuScreen.handleUpgrade(key);
            return;
         case 65:
            handleSoftKey(key);
            break;
         case 70:
            MenuScreen.handleEnding(key);
            return;
         case 71:
            MenuScreen.handleCredits(key);
            return;
         case 72:
            MenuScreen.closeMenu();
            return;
         case 73:
            MenuScreen.handleHelp(key);
            return;
         case 74:
            MenuScreen.handleSkillInfo(key);
            return;
         case 75:
         case 76:
         case 77:
         case 78:
            MenuScreen.handleResult(key);
            return;
         case 80:
            MenuScreen.handleIntroAction(key);
            return;
         case 81:
            MenuScreen.handleHeroDetail(key);
            return;
         case 82:
            MenuScreen.handleRank(key);
            return;
         case 83:
            MenuScreen.handleTransfer(key);
            return;
         case 84:
            MenuScreen.handleStorage(key);
            return;
         case 85:
            MenuScreen.handleSettings(key);
            return;
         case 86:
            MenuScreen.handleSettingsEdit(key);
            return;
         case 87:
            MenuScreen.handleFocusSkill(key);
            return;
         case 88:
            switch (key) {
               case -7:
                  GameState.sceneId = 51;
                  this.stage.setState((byte)6);
                  GameState.started = true;
                  break;
               case -6:
               case -5:
                  if (ConfigFlags.flags[7] != 1) {
                     overlayState = 0;
                     GameState.pendingEvent = -1;
                     GameState.skipIntro = false;
                     EventState.step = 0;
                     GameState.clearScene();
                     if (ConfigFlags.flags[6] == 1) {
                        Screen.setLayer(4);
                     }

                     GameState.switches[2] = false;
                     ConfigFlags.flags[1] = 1;
                     ConfigFlags.flags[2] = 1;
                     ConfigFlags.flags[3] = 1;
                     ConfigFlags.flags[4] = 1;
                     ConfigFlags.flags[5] = 1;
                     ConfigFlags.flags[6] = 1;
                     ConfigFlags.flags[23] = 1;
                     ConfigFlags.flags[7] = 1;
                     CanvasUtil.setPalette(6);
                     setSceneTicks(105);
                     changeScene((byte)2);
                     return;
                  }
                  break;
               default:
                  break;
            }
            return;
         case 96:
            MenuScreen.handleFocusItem(key);
            return;
         case 97:
            MenuScreen.handleTalents(key);
            return;
         case 98:
            return;
         case 99:
            EffectPlayer.handleKey(key);
            return;
         case 115:
            switch (key) {
               case -7:
                  changeScene((byte)2);
                  break;
               case -6:
                  GMIDlet.app.close();
                  return;
               case -4:
                  this.scrollOffset = 0;
                  sceneTick = sceneTick == stageNames.length - 1 ? 0 : sceneTick + 1;
                  return;
               case -3:
                  this.scrollOffset = 0;
                  sceneTick = sceneTick == 0 ? stageNames.length - 1 : sceneTick - 1;
                  return;
               default:
                  break;
            }
            return;
         default:
            break;
      }
   }

   public final void keyReleased(int keyCode) {
      keyDown = false;
      softKeyHeld = false;
      switch (sceneState) {
         case 7:
            GameState.stop();
            break;
         default:
            break;
      }

      MenuScreen.clearKeys();
      Screen.release();
   }

   public static void changeScene(byte scene) {
      sceneTick = 0;
      if (sceneState != 54) {
         olderState = previousState;
         previousState = sceneState;
      }

      sceneState = scene;
      softKeyHeld = false;
      MenuScreen.subState = 0;
      loadTick = 0;
   }

   private void drawSplash(Graphics g, int type) {
      fillBackground(g);
      switch (type) {
         case -5:
            if (this.backgroundImage == null) {
               this.backgroundImage = CanvasUtil.loadImage("/sp.png");
            }

            if (this.backgroundImage != null) {
               g.drawImage(this.backgroundImage, 160, 120, 3);
               CanvasUtil.draw(0, 0, 50, 240, true, (byte)0, 16748544, 5000);
               CanvasUtil.draw(270, 0, 50, 240, true, (byte)0, 16748544, 5000);
            }

            if (sceneTick == 0) {
               this.stage.setState((byte)0);
            }

            if (++sceneTick >= 20) {
               changeScene((byte)-4);
               this.backgroundImage = null;
               return;
            }
            break;
         case -4:
            if (this.backgroundImage == null) {
               this.backgroundImage = CanvasUtil.loadImage("/cp.png");
            }

            if (this.backgroundImage != null) {
               g.drawImage(this.backgroundImage, 160, 120, 3);
            }

            if (++sceneTick >= 20 && GameState.loadDone) {
               changeScene((byte)-3);
               this.backgroundImage = null;
            }
            break;
         default:
            break;
      }
   }

   private void drawLoading(int x, int y) {
      if (loadTick == 0) {
         this.tips = new String[]{"每次事件或者BOSS战斗前保存游戏，是个很不错的选择", "当你忘了要做什么的时候，按下数字9号键可以查看当前任务", "购买随身商店中的道具可以帮您更好的驰骋游戏", "随身商店中购买物品比平时贵", "支持国产，支持正版", "BOSS时要留意BOSS的等级，如果差距太大，要先提升自己的等级"};
         Random random = new Random();
         tipIndex = random.nextInt(this.tips.length);
      } else {
         String[] lines = splitText(this.tips[tipIndex], 9);

         for(int i = 0; i < lines.length; ++i) {
            CanvasUtil.draw(lines[i], x + 160, y + 120 - 20 + i * 20, (byte)4, 16775337, 12000);
         }
      }

      String label = "载入中";
      int dots = loadTick % 8 / 2;

      for(int i = 1; i <= dots; ++i) {
         label = label.concat(".");
      }

      CanvasUtil.draw(label, x + 320 - 80, y + 240, (byte)2, 16777215, 12000);
      ++loadTick;
   }

   private static boolean slideCurtain() {
      for(int i = 0; i < 4; ++i) {
         CanvasUtil.draw(Screen.originX - 160 + i * 60 + curtainTick * 30 + 120, Screen.originY + i * 80, 640 - i * 80, 80, true, (byte)0, 0, 10500);
      }

      if (++curtainTick > 4) {
         curtainTick = 0;
         return true;
      } else {
         return false;
      }
   }

   public static boolean waitDone() {
      if (++waitTicks > 8) {
         waitTicks = 0;
         return true;
      } else {
         return false;
      }
   }

   private static void fillBackground(Graphics g) {
      g.setColor(GameState.whiteFlash ? 16777215 : 0);
      g.fillRect(0, 0, 320, 240);
   }

   private static void fillBlack(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 320, 240);
   }

   public static void drawSoftKeys(String left, String right, int layer) {
      CanvasUtil.draw(left, Screen.originX + 2, Screen.originY + 240 - 2, (byte)2, 16775337, layer);
      CanvasUtil.draw(right, Screen.originX + 320 - 2, Screen.originY + 240 - 2, (byte)8, 16775337, layer);
   }

   public static String[] splitText(String text, int width) {
      byte count;
      String[] parts = new String[count = (byte)((text.length() + width - 1) / width)];

      for(int i = 0; i < count; ++i) {
         parts[i] = text.substring(i * width, Math.min(i * width + width, text.length()));
      }

      return parts;
   }

   public static void setDialog(String text) {
      pendingText = text;
      textReveal = 11;
      MenuScreen.dialogSlide = -80;
      dialogLines = splitText(pendingText, 9);
      overlayState = 7;
   }

   public static void queueDialog(String[] lines) {
      textIndex = 0;
      String[] pieces = splitText(lines[0], 9);
      Vector kept = new Vector();

      for(int i = 0; i < pieces.length; ++i) {
         int end = Math.max(1, pieces[i].length());
         if (!pieces[i].equals("")) {
            // A piece ending in '#' takes the first character of the next piece.
            if (pieces[i].substring(end - 1, end).equals("#") && i + 1 < pieces.length) {
               pieces[i] = new StringBuffer().append(pieces[i]).append(pieces[i + 1].substring(0, 1)).toString();
               if (pieces[i + 1].length() > 1) {
                  pieces[i + 1] = pieces[i + 1].substring(1);
               } else {
                  pieces[i + 1] = "";
               }
            }

            kept.addElement(pieces[i]);
         }
      }

      String[] result = new String[kept.size()];
      kept.copyInto(result);
      parsedText = new char[result.length][2][];

      for(int i = 0; i < result.length; ++i) {
         MenuScreen.parseText(result[i], parsedText[i]);
         textQueue.addElement(parsedText[i]);
      }

      overlayState = 1;
   }

   public static void queueMessage(String[] lines) {
      textIndex = 0;
      int count;
      parsedText = new char[count = lines.length][2][];

      for(int i = 0; i < count; ++i) {
         MenuScreen.parseText(lines[i], parsedText[i]);
      }

      overlayState = 8;
   }

   private void drawDialogBox(int x, int y, int layer) {
      if (parsedText == null) {
         return;
      }

      x += 33;
      int top = y + 120 - 100;
      CanvasUtil.draw(Screen.originX, Screen.originY, 1996488704, layer);
      CanvasUtil.draw(9, 76, x + this.slideOffsets[textIndex], top, (byte)0, (byte)0, layer);
      CanvasUtil.draw(9, 76, x + 87 + this.slideOffsets[textIndex], top, (byte)0, (byte)1, layer);
      CanvasUtil.draw(9, 77, x + 44 + this.slideOffsets[textIndex], top - 7, (byte)0, (byte)0, layer);
      CanvasUtil.draw(9, 16, x + this.slideOffsets[textIndex] + 136, top + 184, 0, 0, 41, 19, (byte)0, (byte)0, layer);
      CanvasUtil.draw(9, 17, x + this.slideOffsets[textIndex] + 143, top + 187, 26, 0, 26, 13, (byte)0, (byte)0, layer);
      int textX = x - 90 + 160 + this.slideOffsets[textIndex];
      int textY = top + 40 + 12 - lineHeight / 2;

      for(int i = 0; i < parsedText.length; ++i) {
         MenuScreen.drawLines(parsedText[i], textX, textY + lineHeight * i, 120, 130, 19, layer);
      }

      if (textIndex != 3) {
         ++textIndex;
      }

      if (textIndex == this.slideOffsets.length) {
         overlayState = 0;
      }
   }

   private static void handleSoftKey(int key) {
      switch (key) {
         case -7:
            if (textIndex == 3) {
               textIndex = 4;
            }

            GameState.flow.go((byte)11, (byte)7);
            break;
         case -2:
            MenuScreen.slideX = 1;
            return;
         case -1:
            MenuScreen.slideX = -1;
            return;
         default:
            break;
      }
   }

   public static void setSceneTicks(int ticks) {
      sceneStart = ticks;
      sceneCountdown = ticks;
   }

   public final boolean updateIntro() {
      if (sceneCountdown == 0) {
         return true;
      }

      GameState.updateCamera();
      int x = Screen.originX;
      int y = Screen.originY;
      int layer = sceneState == 7 ? 6400 : 1;
      int phase = Math.min((sceneStart - sceneCountdown) / 3, this.phaseEnd);
      boolean finished = phase >= this.phaseEnd;
      if (phase == 0 && sceneCountdown % 3 == 0) {
         GameState.cameraLock = false;
         GameState.cameraMode = 4;
         GameState.cameraIndex = GameState.frames.length - 1;
         int maxY = y + 480;
         int minY = y;
         int maxX = x;
         int minX = x - 240;
         particleType = new int[200];
         particleX = new int[200];
         particleY = new int[200];
         particleSpeed = new int[200];
         particleDrift = new int[200];

         for(int i = 0; i < 200; ++i) {
            particleType[i] = CanvasUtil.randRange(0, 4);
            particleX[i] = Screen.originX + CanvasUtil.randRange(minX, maxX);
            particleY[i] = Screen.originY + CanvasUtil.randRange(minY, maxY);
            particleSpeed[i] = CanvasUtil.randRange(10, 15);
            particleDrift[i] = CanvasUtil.randRange(-3, -5);
         }
      }

      if (phase == 4 && sceneCountdown % 3 == 0) {
         GameState.playSound(2, 0);
      }

      if (phase >= this.logoStart && phase < this.logoStart + 3) {
         CanvasUtil.draw(6, 2, logoSpriteData, logoFrames, x + 172, y + 34, phase - this.logoStart, (byte)0, (byte)4, layer + 5);
      }

      if (phase >= this.titleStart && phase <= this.titleStart + 22) {
         DrawUtil.drawSprite(3, 60, phase - this.titleStart, 0, x + 20, y + 192, layer + 5, Tables.images[60], Tables.sizes[60], Tables.offsets[60][0]);
         if (phase == this.titleStart + 12 && sceneCountdown % 3 == 0) {
            GameState.playSound(1, 0);
         }

         // Brief screen shake.
         if (phase >= this.titleStart + 13 && phase < this.titleStart + 17) {
            y = Screen.originY + (sceneCountdown % 3 - 1 << 1);
         }

         if (phase >= this.dropStart && phase < this.dropStart + 2) {
            CanvasUtil.draw(6, 3, dropSpriteData, dropFrames, x + 320, y, phase - this.dropStart, (byte)0, (byte)6, layer + 5);
         }

         if (phase == this.dropStart + 1 && sceneCountdown % 3 == 0) {
            GameState.cameraLock = true;
            GameState.cameraMode = 1;
            GameState.cameraIndex = GameState.frames.length - 1;
         }
      }

      if (phase >= this.dropStart + 2) {
         CanvasUtil.draw(6, 6, x + 320 - 23, y + 12, 0, 0, 104, Math.min(215, sceneStart - (this.dropStart + 2) * 3 - sceneCountdown << 4), (byte)6, (byte)0, layer + 9);
      }

      if (phase >= 1 && phase < this.slideStart) {
         CanvasUtil.draw(1, 22, x, y, 0, 0, 160, 313, (byte)0, (byte)0, layer);
         CanvasUtil.draw(1, 22, x + 160, y, 0, 0, 160, 313, (byte)0, (byte)1, layer);
         CanvasUtil.draw(6, 0, x, y + 199, 0, 0, 320, 50, (byte)0, (byte)0, layer);
      } else if (phase >= this.slideStart && phase < this.settleStart) {
         CanvasUtil.draw(1, 22, x, y, 0, Math.min(17 * (phase - this.slideStart), 208), 160, Math.max(313 - 17 * (phase - this.slideStart), 105), (byte)0, (byte)0, layer);
         CanvasUtil.draw(1, 22, x + 160, y, 0, Math.min(17 * (phase - this.slideStart), 208), 160, Math.max(313 - 17 * (phase - this.slideStart), 105), (byte)0, (byte)1, layer);
         CanvasUtil.draw(6, 0, x, y - 113 + Math.max(312 - 17 * (phase - this.slideStart), 105), 0, 0, 320, Math.min(40 + 17 * (phase - this.slideStart), 240), (byte)0, (byte)0, layer);
      } else if (phase >= this.settleStart && phase <= this.phaseEnd) {
         CanvasUtil.draw(1, 22, x, y, 0, 208, 160, 105, (byte)0, (byte)0, layer);
         CanvasUtil.draw(1, 22, x + 160, y, 0, 208, 160, 105, (byte)0, (byte)1, layer);
         CanvasUtil.draw(6, 0, x, y, 0, 0, 320, 240, (byte)0, (byte)0, layer);
      }

      if (sceneState == 7 && phase > this.phaseEnd) {
         CanvasUtil.draw(1, 22, x, y, 0, 208, 160, 105, (byte)0, (byte)0, layer);
         CanvasUtil.draw(1, 22, x + 160, y, 0, 208, 160, 105, (byte)0, (byte)1, layer);
         CanvasUtil.draw(6, 0, x, y, 0, 0, 320, 240, (byte)0, (byte)0, layer);
         DrawUtil.drawSprite(3, 60, 17 + frameCounter / 2 % 5, 0, x + 20, y + 192, layer + 1, Tables.images[60], Tables.sizes[60], Tables.offsets[60][0]);
         CanvasUtil.draw(6, 6, x + 320 - 23, y + 12, (byte)6, (byte)0, layer + 10);
      }

      updateParticles();
      if (sceneCountdown > 0) {
         --sceneCountdown;
      }

      return finished;
   }

   private static void updateParticles() {
      for(int i = 0; i < Math.max(particleType.length - (sceneStart - sceneCountdown) * 3, 20); ++i) {
         int px = particleX[i];
         int py = particleY[i];
         CanvasUtil.draw(6, 5, px, py, (new byte[][]{{0, 0, 14, 9}, {14, 0, 6, 6}, {14, 0, 6, 6}, {14, 0, 6, 6}, {0, 9, 10, 10}, {0, 9, 10, 10}, {10, 9, 16, 21}, {26, 9, 5, 12}})[particleType[i]], (byte)2, (byte)((sceneCountdown + i) / 5 % 4), 20000);
         int nextX;
         int nextY;
         if (py + particleDrift[i] > Screen.originY && px + particleSpeed[i] < Screen.originX + Screen.width) {
            nextX = px + particleSpeed[i];
            nextY = py + particleDrift[i];
         } else {
            nextX = Screen.originX + CanvasUtil.randRange(-240, 0);
            nextY = Screen.originY + CanvasUtil.randRange(0, 480);
         }

         particleX[i] = nextX;
         particleY[i] = nextY;
      }
   }

   public static void setSkipText(String text) {
      if (text.equals("null")) {
         skipLines = null;
      } else {
         textScrollTick = 0;
         skipLines = splitText(text, 10);
         skipReady = false;
         textScrollEnd = skipLines.length * 23 / 2;
         overlayState = 3;
      }
   }

   public static void showTypewriter(int side, String name, String text) {
      dialogSide = side;
      typeBase = 0;
      typePos = 0;
      speakerName = name;
      name.equals("null");
      MenuScreen.parseText(text, typewriterText);
      overlayState = 2;
   }

   private static void handleAdvance(int key) {
      switch (key) {
         case -5:
            advanceRequested = true;
            break;
         default:
            break;
      }
   }

   private static void drawTitleBar(int x, int y, boolean withPortrait) {
      CanvasUtil.draw(x, y, 320, 52, true, (byte)2, 664138, 11000);
      CanvasUtil.draw(7, 41, x, y, (byte)2, (byte)0, 11000);
      CanvasUtil.draw(7, 41, x + 320, y, (byte)8, (byte)3, 11000);
      if (withPortrait) {
         if (dialogSide == 0) {
            CanvasUtil.draw(7, 61, x + 320 - 26, y - 51, (byte)8, (byte)0, 11000);
            CanvasUtil.draw(7, 61, x + 320, y - 51, (byte)8, (byte)1, 11000);
            return;
         }

         CanvasUtil.draw(7, 61, x, y - 51, (byte)2, (byte)0, 11000);
         CanvasUtil.draw(7, 61, x + 26, y - 51, (byte)2, (byte)1, 11000);
      }
   }

   static void setOptions(String header, String[] choices, boolean canCancel) {
      optionHeader = header;
      options = choices;
      selectedOption = 0;
      cancellable = canCancel;
      overlayState = 4;
   }

   static void openLockScreen() {
      overlayState = 5;
      GameState.flow.go((byte)13);
   }

   static void runMenuAction(int action) {
      switch (action) {
         case 0:
            GameState.battle.delayTurns = 2;
            queueDialog(new String[]{"两倍经验开放"});
            changeScene((byte)103);
            break;
         case 1:
            GameState.battle.damageMultiplier = 2;
            queueDialog(new String[]{"两倍金钱开放"});
            changeScene((byte)103);
            break;
         case 2:
            for(int i = 0; i < BattleScreen.units.length; ++i) {
               if (BattleScreen.units[i].kind == 1 && BattleScreen.units[i].hp > 1) {
                  BattleScreen.units[i].hp = 1;
               }

               if (BattleScreen.units[i].kind == 0) {
                  BattleScreen.units[i].saveHp();
                  BattleScreen.units[i].state = 0;
               }
            }

            GameState.gold += 8000;
            BattleScreen.battleResult = -1;
            BattleScreen.state = 1;
            changeScene((byte)19);
            queueDialog(new String[]{"获得8000两,请尽快保存游戏", ""});
            break;
         case 4:
            queueDialog(new String[]{"\u60a8\u5f00\u901a\u4e86\u722c\u5251\u98de\u884c", "0号键开启/取消"});
            changeScene((byte)103);
            break;
         case 5:
            for(byte i = 0; i < GameState.partyIds.length; ++i) {
               GameState.heroes[GameState.partyIds[i]].changeLevel(Math.min(GameState.heroes[GameState.partyIds[i]].level + 3, 99));
               GameState.heroes[GameState.partyIds[i]].recalcStats();
            }

            queueDialog(new String[]{"等级提升3级,请尽快保存游戏", ""});
            changeScene((byte)103);
            break;
         case 6:
            GameState.gold += 20000;
            queueDialog(new String[]{"获得20000两,请尽快保存游戏", ""});
            changeScene((byte)103);
            break;
         case 8:
            GameState.battle.reset();
            changeScene((byte)19);
            break;
         case 10:
            changeScene((byte)103);
            break;
         case 30:
            switch (previousState) {
               case 76: {
                  Hero hero = GameState.heroes[GameState.partyIds[MenuScreen.selSkill]];
                  Item item = GameState.items[hero.equipment[MenuScreen.selCol][0]];
                  queueDialog(new String[]{new StringBuffer().append(((GameObject)item).name).append("升至满级,请尽快保存游戏").toString(), ""});
                  item.level = 2;
                  hero.recalcStats();
                  MenuScreen.applyLevelUpSkill(MenuScreen.selCol);
                  changeScene((byte)37);
                  EffectPlayer.finish();
                  return;
               }
               case 78: {
                  short[] entry = (short[])MenuScreen.itemList.elementAt(MenuScreen.itemOrder[MenuScreen.selSlot]);
                  short itemIndex = GameState.itemIndex(entry[1]);
                  Item item = GameState.items[itemIndex];
                  queueDialog(new String[]{new StringBuffer().append(((GameObject)item).name).append("升至满级,请尽快保存游戏").toString(), "", ""});
                  item.level = 2;
                  MenuScreen.applyLevelUpItem(MenuScreen.selSlot);
                  changeScene((byte)36);
                  EffectPlayer.finish();
                  return;
               }
               default:
                  EffectPlayer.finish();
                  return;
            }
         case 50: {
            Hero hero = GameState.heroes[GameState.partyIds[MenuScreen.selSkill]];
            int skillId = MenuScreen.selMove;
            Skill skill = null;

            for(int i = 0; i < hero.skills.length; ++i) {
               if (hero.skills[i].id == skillId) {
                  skill = hero.skills[i];
                  break;
               }
            }

            hero.skillLevels[skill.slotByJob[hero.job]] = skill.maxLevel;
            queueDialog(new String[]{new StringBuffer().append(skill.name).append("升至满级,请尽快保存游戏").toString(), "", ""});
            hero.recalcStats();
            MenuScreen.applyLevelUpMove(MenuScreen.selMove);
            changeScene((byte)45);
            break;
         }
         default:
            break;
      }

      EffectPlayer.finish();
   }

   static void handleMenuKey(int action) {
      switch (action) {
         case 2:
            changeScene((byte)14);
            return;
         case 6:
            if (previousState == 24) {
               changeScene((byte)14);
               return;
            }

            changeScene((byte)59);
            return;
         case 8:
            BattleScreen.setState((byte)2);
            changeScene((byte)19);
            return;
         case 10:
            changeScene((byte)7);
            return;
         case 30:
            switch (previousState) {
               case 76:
                  MenuScreen.applyLevelUpSkill(MenuScreen.selCol);
                  changeScene((byte)37);
                  return;
               case 78:
                  MenuScreen.applyLevelUpItem(MenuScreen.selSlot);
                  changeScene((byte)36);
                  break;
               default:
                  break;
            }
            return;
         case 50:
            changeScene((byte)45);
            return;
         default:
            changeScene((byte)59);
            return;
      }
   }

   public final void showNotify() {
      if (sceneState > 0 && sceneState != 9 && sceneState != 99) {
         this.savedState = sceneState;
         sceneState = 9;
      }

      if (sceneState != 9) {
         Bag.show();
      }

      this.repaint();
   }

   public final void hideNotify() {
      Bag.hide();
      this.repaint();
   }

   public final void pointerPressed(int x, int y) {
      for(int i = 0; i < this.hitBoxes.length; ++i) {
         if (x >= this.hitBoxes[i][0] && x <= this.hitBoxes[i][0] + this.hitBoxes[i][2] && y >= this.hitBoxes[i][1] && y <= this.hitBoxes[i][1] + this.hitBoxes[i][3]) {
            switch (i) {
               case 0:
                  this.keyPressed(121);
                  break;
               case 1:
                  this.keyPressed(109);
                  break;
               case 2:
                  this.keyPressed(-6);
                  break;
               case 3:
                  this.keyPressed(-7);
                  break;
               case 4:
                  this.keyPressed(35);
                  break;
               default:
                  break;
            }
         }
      }
   }

   public static void drawTriLabels(String top, String left, String right) {
      CanvasUtil.draw(top, Screen.originX + 2, Screen.originY + 2, (byte)0, 16775337, 10500);
      CanvasUtil.draw(left, Screen.originX + 2, Screen.originY + 240 - 2, (byte)2, 16775337, 10500);
      CanvasUtil.draw(right, Screen.originX + 320 - 2, Screen.originY + 240 - 2, (byte)8, 16775337, 10500);
   }
}
