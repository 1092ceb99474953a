/*
 * Runs a game menu: a seven-tab main menu, a purchase list that hands off to payment requests, a
 * four-page shop browsed through a 7 by 5 item grid, and a hero detail panel. The menu position,
 * cursors and layout are kept in static fields, so the static key handlers and draw methods share
 * one copy. Each key handler moves an index, loads data or switches GameCanvas.setState. The draw
 * methods then read those indices and queue sprites and text in SpriteRenderer, mostly on layer
 * 10500, at positions relative to Camera.viewX/viewY plus offsetX/offsetY. handleTabKey always
 * calls showTabPage before entering state 51, so the page is loaded when the grid opens.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;



/**
 * Nearly every field is static, so the state survives no matter which instance, if any, is used by
 * the handlers.
 */
public class BattleState extends Canvas implements Runnable
{
    static int layoutX;
    static int layoutY;
    static int layoutShift;
    static int layoutHeight;
    static int offsetX;
    static int offsetY;
    static int menuIndex;
    /**
     * drawTabs increments this on every call and draws the tab buttons only once it reaches 3.
     * Setting it to 0 therefore shows just the title bar for the next two frames.
     */
    static int pageIndex;
    static byte[] frameSequence;
    static byte[][] effectTextData;
    static String[] menuLabels;
    /**
     * The -1 key in handleBuyKey sets this and the -2 key clears it. drawItemList checks it when
     * drawing the highlighted row.
     */
    static boolean dirty;
    /**
     * Highlighted row of the purchase list. handleBuyKey keeps it between 0 and the visible row
     * count minus one, and the confirm key dispatches on it.
     */
    static int shopIndex;
    /**
     * Moves up before shopIndex does on the -1 key, and shopIndex is then pulled back to it. On -2
     * it is raised to meet shopIndex.
     */
    static int maxScrollIndex;
    static int lastScrollIndex;
    static int firstScrollIndex;
    static int activeRoleIndex;
    static byte[] horizontalOffsets;
    static byte[] verticalOffsets;
    static String[] equipSlotNames;
    static int[][][] roleSpriteRegions;
    static byte[] walkSequence;
    static String[] roleDescriptions;
    static int descriptionScroll;
    static int slotIndex;
    /**
     * Current shop page, 0 to 3. It starts at -1, and handleSoftKey, handleBuyKey and handleTabKey
     * reset it to 0 on their entry or exit paths.
     */
    static int shopTab;
    static int listOffset;
    static byte categoryIndex;
    static byte[] categoryOrder;
    static int itemCount;
    static String[] categoryNames;
    static int listTop;
    static int listCursor;
    static int listSize;
    static int selectedItem;
    static byte[][] iconRegions;
    /**
     * Shared by several screens: the frame row in drawShopPanel, the 35-cell grid in handleShopGridKey
     * and drawEquipPanel, and the soft-key menu entries that reset it to 0 before switching state.
     */
    static int cursorIndex;
    static byte[][] arrowRegions;
    static int scrollX;
    static int scrollY;
    static int scrollStep;
    static int itemTotal;
    static int taskCategory;
    static byte[] tabIcons;
    static int settingIndex;
    static int settingValue;
    static int[] menuItemMap;
    static String[] systemMenuLabels;
    static String[] detailLines;
    static char[][] wrappedText;
    static byte visibleRows;
    static byte firstRow;
    static int dialogX;
    static int dialogY;
    static boolean dialogOpen;
    static boolean confirmPending;
    static int sortIndex;
    static int lastHero;
    static boolean flagEnabled;
    static int messageX;
    static int messageY;
    static int messageWidth;
    static int messageHeight;
    static boolean messageVisible;
    static int messageTimer;
    static int messageColor;
    static byte difficulty;
    static boolean soundOn;
    static byte volumeLevel;
    static byte speedLevel;
    static byte brightnessLevel;
    static byte maxVolume;
    static byte[] enabledOptions;
    static byte textSpeed;
    static byte vibrationMode;
    static byte autoSaveInterval;
    static byte battleSpeed;
    static byte maxBattleSpeed;
    static byte cursorMemory;
    static byte musicMode;
    static byte effectMode;
    static byte hintMode;
    static int dropRate;
    static int escapeRate;
    static int hitRate;
    static int critRate;
    static Vector messageQueue;
    /**
     * The grid can show up to 35 cells, but only indices below this array's length hold items.
     * That is why the confirm key in handleShopGridKey checks the length first.
     */
    static short[] itemIds;
    static short[] itemPrices;
    static int totalPrice;
    static int lastWIndex;
    static byte pageRows;
    static byte pageColumns;
    static int animFrame;
    static int animTimer;
    static int scrollPos;
    static int scrollMax;
    static int scrollTarget;
    static byte gridRows;
    static byte gridColumns;
    static String[] helpLines;
    static String[] aboutLines;
    static short[][] shopStock;
    static boolean shopLoaded;
    static int shopPage;
    static boolean shopOpen;
    static byte[] specialItems;
    static byte excludedKind;
    static int pendingPayment;
    static byte payState;
    private static String[] resourceStrings;
    /**
     * Filled once in the static initialiser from the bundled resource; 3102 bytes are allocated.
     */
    private static byte[] resourceData;
    private int tick = 0;
    private int tickLimit;
    private long lastFrameTime;
    private static long startTime;
    private static MIDlet app;
    private Image offScreen;
    private byte frameSkip = 2;
    private final byte[] keyStates = new byte[256];
    private int touchX;
    private int touchY;
    private int touchStartX;
    private int touchStartY;
    private int screenWidth;
    private int screenHeight;
    private int frameDelay;
    private long frameStart;
    private int idleFrames;
    private byte[] soundData;
    private int[] pixels;
    private static int checkCounter;
    private static int intAlpha = -664336614;
    private static long longAlpha = -270746416;
    private static int intBeta = 19526;
    private static long longBeta = 19526;
    private static int intGamma = 1788025160;
    private static long longGamma = 2094005527;
    private static int intDelta = -1671684058;
    private static long longDelta = -136150828;
    private static int intEpsilon = -136150828;
    private static long longEpsilon = -1597112596;
    private static int intZeta = 425115119;
    private static long longZeta = -72193853;
    private static int intEta = -598366446;
    private static long longEta = 183730398;
    private static int intTheta = -1484669029;
    private static long longTheta = -1705158161;
    private static int intIota = -136150828;
    private static long longIota = 1333439271;
    private static int intKappa = -652624906;
    private static long longKappa = 163930757;

    /**
     * Sets the starting values. pageIndex starts at 1, so the first drawTabs call raises it to 2
     * and draws only the title bar.
     */
    static
    {
        resourceStrings = new String[20];
        resourceData = new byte[3102];
        checkCounter = 0;
        offsetX = 29;
        offsetY = 25;
        layoutX = 115;
        layoutY = 103;
        layoutShift = -10;
        layoutHeight = 101;
        menuIndex = 0;
        pageIndex = 1;
        frameSequence = new byte[]{0, 1, 2, 1};
        effectTextData = new byte[][]{{0, 0, 64, 17}, {0, 18, 64, 17}, {0, 36, 64, 17}, {0, 54, 64, 17}, {0, 72, 64, 17},
                {0, 90, 64, 17}};
        menuLabels = new String[]{"\u968f\u8eab\u5546\u5e97", "\u53cc\u500d\u7ecf\u9a8c", "\u91d1\u94b1\u793c\u5305",
                "\u722c\u5251\u98de\u884c", "\u8fde\u5347\u4e09\u7ea7"};
        dirty = false;
        shopIndex = 0;
        maxScrollIndex = 0;
        lastScrollIndex = 0;
        firstScrollIndex = 0;
        // x offsets of the six slot markers, paired by index with verticalOffsets. Slots 0 to 2
        // form a left column at -3 and slots 3 to 5 a right column at 42, with rows at 28, 48 and
        // 68, so slotIndex must stay within 0 to 5.
        horizontalOffsets = new byte[]{-3, -3, -3, 42, 42, 42};
        verticalOffsets = new byte[]{28, 48, 68, 28, 48, 68};
        equipSlotNames = new String[]{"\u6b66\u5668", "\u94e0\u7532", "\u978b\u5b50", "\u5e3d\u5b50", "\u9970\u54c1",
                "\u795e\u5668"};
        roleSpriteRegions = new int[][][]{{{0, 0, 21, 43}, {21, 0, 21, 43}, {43, 0, 21, 43}},
                {{128, 0, 21, 39}, {149, 0, 19, 39}, {168, 0, 19, 39}},
                {{59, 0, 23, 39}, {83, 0, 23, 39}, {105, 0, 23, 39}}};
        walkSequence = new byte[]{0, 1, 0, 2};
        roleDescriptions = new String[]{"\u4ece\u5c0f\u5728\u5c71\u4e0a\u957f\u5927\uff0c\u4e0e\u4e16\u9694\u7edd\u3002\u5355\u7eaf\uff0c\u4e0d\u89e3\u4e16\u4e8b\u3002\u4ed9\u529b",
                "\u80cc\u8d1f\u5bb6\u65cf\u547d\u8fd0\u56db\u5904\u5954\u8d70\u7684\u5c11\u5973\u3002\u5201\u86ee\u53ef\u7231\uff0c\u5fc3\u5730\u5584\u826f\u3002\u4ed9\u529b",
                "\u62e5\u6709\u7279\u6b8a\u80fd\u529b\uff0c\u8eab\u4e16\u8ff7\u79bb\u7684\u795e\u79d8\u5c11\u5973\u3002\u5927\u5bb6\u95fa\u79c0\uff0c\u7aef\u5e84\u5927\u65b9\u3002\u4ed9\u529b"};
        slotIndex = 0;
        shopTab = -1;
        listOffset = 0;
        categoryIndex = 0;
        categoryOrder = new byte[]{1, 0, 2, 3};
        categoryNames = new String[]{"\u6b66\u5668", "\u9632\u5177", "\u9970\u54c1", "\u6742\u7c7b"};
        listTop = 0;
        listCursor = 0;
        selectedItem = -1;
        iconRegions = new byte[][]{{0, 32, 16, 16}, {0, 32, 16, 16}, {0, 32, 16, 16}, {0, 32, 16, 16}, {0, 48, 16, 16},
                {0, 16, 16, 16}, {0, 16, 16, 16}, {0, 16, 16, 16}, {0, 32, 16, 16}, {0, 16, 16, 16}};
        cursorIndex = 0;
        arrowRegions = new byte[][]{{16, 0, 16, 16}, {16, 16, 16, 16}, {16, 32, 16, 16}, {16, 48, 16, 16}, {0, 0, 16, 16},
                {0, 16, 16, 16}, {0, 32, 16, 16}, {0, 48, 16, 16}};
        scrollX = 0;
        scrollY = 0;
        scrollStep = 0;
        taskCategory = 0;
        tabIcons = new byte[]{4, 5};
        settingIndex = 0;
        settingValue = 0;
        menuItemMap = new int[]{0, 5, 6, 7};
        systemMenuLabels = new String[]{"\u5373\u65f6\u5b58\u6863", "\u8d2d\u4e70\u91d1\u94b1", "\u8fde\u5347\u4e09\u7ea7",
                "\u4e09\u500d\u7ecf\u9a8c", "\u8d2d\u4e70\u6f5c\u80fd", "\u5e2e    \u52a9", "\u8bbe   \u7f6e",
                "\u8fd4\u56de\u6807\u9898"};
        wrappedText = new char[2][];
        visibleRows = 9;
        firstRow = 0;
        confirmPending = false;
        lastHero = -1;
        difficulty = 0;
        volumeLevel = 2;
        speedLevel = 1;
        brightnessLevel = 2;
        maxVolume = 7;
        enabledOptions = new byte[]{1};
        textSpeed = 2;
        vibrationMode = 1;
        autoSaveInterval = 30;
        battleSpeed = 2;
        maxBattleSpeed = 6;
        cursorMemory = 1;
        musicMode = 2;
        effectMode = 1;
        hintMode = 1;
        dropRate = 25;
        escapeRate = 50;
        hitRate = 50;
        critRate = 4;
        pageRows = 4;
        scrollPos = 0;
        scrollMax = 0;
        scrollTarget = 0;
        gridRows = 4;
        gridColumns = 4;
        shopLoaded = false;
        shopPage = 0;
        shopOpen = false;
        specialItems = new byte[]{6, 7, 8};
        excludedKind = 17;
        pendingPayment = -1;
        payState = 0;
        Object placeholder = null;
        byte[] buffer = new byte[3102];
        try
        {
            // Reads the resource in a single read call. Any exception is caught here, so class
            // initialisation still completes when the resource is absent.
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(resourceData);
            resourceAsStream.close();
        }
        catch (Exception e)
        {
        }
    }

    public BattleState()
    {
    }
    
    /**
     * Clamps a list window stored as {cursor, top, count, visible}. With {5, 3, 4, 2}, the cursor
     * 5 is not below count 4 and becomes 3, and the top 3 plus 2 visible exceeds 4 and becomes 2.
     * With a count of 0 both become 0 through Math.max.
     */
    public static void clampRange(int[] data)
    {
        if(data[0] >= data[2])
            data[0] = Math.max(0, data[2] - 1);
        if(data[1] + data[3] > data[2])
            data[1] = Math.max(0, data[2] - data[3]);
    }
    
    /**
     * Draws the main menu bar. It counts frames in pageIndex to decide whether the tab row is
     * drawn yet, and it marks the tab equal to menuIndex as selected.
     */
    static void drawTabs()
    {
        int x = Camera.viewX, y = Camera.viewY;
        Unit role;
        
        role = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        
        pageIndex++;
        
        //前两帧只画标题栏
        if(pageIndex < 3)
        {
            drawTitleBar(10500);
        }
        else
        {
            drawTitleBar(10500);
            // Seven buttons 21 pixels apart, matching the 0 to 6 range that handleSoftKey wraps
            // menuIndex within.
            for(int i = 0; i < 7; i++)
                drawTabButton(i, x + 14 + i * 21, y + 208, i == menuIndex);
        }
    }
    
    /**
     * Queues the bag icon and the gold amount on the bottom bar; the number is drawn 30 pixels to
     * the right of the icon.
     */
    private static void drawBagHeader()
    {
        int xDraw = Camera.viewX + offsetX;
        int yDraw = Camera.viewY + offsetY + 5;
        //for bag header
        SpriteRenderer.addImage(9, 46, xDraw + 60, yDraw + 199, (byte)0,(byte)0, 10500);
        //金币
        SpriteRenderer.addNumber(DatabaseReaders.gold, 9, 10, xDraw + 90, yDraw + 201, 10, 1, (byte)3, 10500);
    }
    
    /**
     * Main menu input. Key -7 leaves the menu, -6 and -5 open the screen for the selected tab, and
     * -4 and -3 step through the seven tabs with wrap-around.
     */
    static void handleSoftKey(int key)
    {
        switch(key)
        {
            case -7://返回键实现
                menuIndex = 0;
                // Resetting pageIndex makes drawTabs skip the tab row for two frames the next time
                // the menu is shown.
                pageIndex = 0;
                GameCanvas.setState((byte)101);
                break;
            case -6:
            case -5://确定键实现
                switch(menuIndex)
                {
                    case 0:
                        GameCanvas.setState((byte)31);
                        break;
                    case 1: 
                        shopTab = 0;
                        // Both lists are built from the bag contents before state 32 is entered:
                        // items whose kind is not 17, and equipment of type 17.
                        setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemsExcludingKind(1, (byte)17), true);
                        setGoodsList(DatabaseReaders.bagItems, DatabaseReaders.findEquipmentByType(new byte[]{17}), true);
                        GameCanvas.setState((byte)32);
                        break;
                    case 2: 
                        // Tab 2 opens only once event flag 194 equals 1; otherwise a message is
                        // shown and the state does not change.
                        if(ScriptExpr.eventFlags[194] == 1)
                            GameCanvas.setState((byte)40);
                        else
                            GameCanvas.queueDialog(new String[]{"#D此功能暂未开放！"});
                        break;
                    case 3: 
                        cursorIndex = 0;
                        detailLines = null;
                        GameCanvas.setState((byte)33);
                        break;
                    case 4: 
                        if(ScriptExpr.eventFlags[18] == 0)
                            GameCanvas.queueDialog(new String[]{"#D此功能暂未开放！"});
                        else
                        {
                            // This tab never changes state. It only builds the task list for
                            // taskCategory and shows the selected entry, and it does so only when
                            // dialogActive is false.
                            if(!DatabaseReaders.dialogActive)
                            {
                                setItemList(Inventory.activeTasks, Inventory.findTaskIndices(taskCategory), true);
                                showSelectedItemInfo();
                            }
                        }
                        break;
                    case 5: 
                        cursorIndex = 0;
                        GameCanvas.setState((byte)85);
                        break;
                    case 6: 
                        cursorIndex = 0;
                        shopIndex = 0;
                        GameCanvas.setState((byte)29);
                        break;
                }
                break;
            case -4: 
                // Wraps at both ends: -4 from tab 6 goes to 0, and -3 from tab 0 goes to 6.
                menuIndex = (menuIndex == 6) ? 0 : (menuIndex + 1);
                break;
            case -3: 
                menuIndex = (menuIndex == 0) ? 6 : (menuIndex - 1);
                break;
        }
    }
    
    /**
     * Each tab is a 22-pixel column of image 37, picked by index * 22. For tab 3 the column starts
     * at x 66. A selected tab uses the 32-pixel-tall upper strip plus a backing image and is drawn
     * higher; an unselected one uses the 16-pixel strip starting at row 34.
     */
    private static void drawTabButton(int index, int x, int y, boolean selected)
    {
        if(selected)
        {
            SpriteRenderer.addImage(9, 36, x - 5 + 16, y - 48, (byte)0,(byte)0, 10500);
            SpriteRenderer.addImageRegion(9, 37, x + 16, y - 35, index * 22, 0, 22, 32, (byte)0,(byte)0, 10500);
        }
        else
            SpriteRenderer.addImageRegion(9, 37, x + 16, y - 22, index * 22, 34, 22, 16, (byte)0,(byte)0, 10500);
    }
    
    /**
     * Draws the left region only when top is -1 and the right region only when bottom is -1, so
     * any other value hides that side. drawShopPanel passes (0, -1) to show only the right one.
     */
    private static void drawScrollArrows(int top, int bottom)
    {
        int xDraw = Camera.viewX + offsetX;
        int yDraw = Camera.viewY + offsetY;
        int layer = 10500;
        
        if(top == -1)
            SpriteRenderer.addImageRegion(9, 16, xDraw -1, yDraw + 155, 0, 0, 45, 17, (byte)0,(byte)0, layer);
        if(bottom == -1)
            SpriteRenderer.addImageRegion(9, 16, xDraw + 106, yDraw + 155, 55, 0, 45, 17, (byte)0,(byte)0, layer);
    }
    
    /**
     * Builds the purchase screen: border, header icon, the frame driven by shopIndex, the option
     * rows drawn 20 pixels higher than the panel origin, and the right-hand arrow.
     */
    public static void drawShopPanel()
    {
        int xDraw = Camera.viewX + offsetX;
        int yDraw = Camera.viewY + offsetY;
    	
    	drawFrameBorders(xDraw - 5, yDraw, 10500);
    	
    	//随身商店图标
    	SpriteRenderer.addImage(9, 71, xDraw+ 43, yDraw -5, (byte)0,(byte)0, 10500);
    	drawFrame(shopIndex, 5, xDraw+55+ 84, yDraw+37+5, 102 , 10500);
        //显示按钮 	
    	drawItemList(xDraw, yDraw-20, 10500);
        drawScrollArrows(0, -1);
    }
    
    /**
     * Draws every option row in grey, then draws the row matching the selection again with a
     * selected check box and yellow text. It also updates the first value of the matching
     * effectTextData entry.
     */
    private static void drawItemList(int x, int y, int layer)
    {
        int row = (ScriptExpr.eventFlags[22] == 1) ? menuLabels.length : 1;//未开放时只显示第一项
        
        for(int i = 0; i < row; i++)
        {
        	int hx = 0;
        	
        	// tempRow is the row to highlight. It is shopIndex while that is below the row count;
        	// otherwise it is 3, and count shifts which effectTextData entry gets reset.
        	// handleBuyKey keeps shopIndex below the row count, so the count 0 path is the usual
        	// one.
        	int tempRow = shopIndex;
        	
        	int count;
        	if(shopIndex < row)
        	{
        		count = 0;
        	}
        	else if(shopIndex == row)
        	{
        		count = 1;
        		tempRow = 3;
        	}
        	else
        	{
        		count = 2;
        		tempRow = 3;
        	}
        	
        	drawHeroButtons(x + 21, y + 92 + i * 27, 10500, 0);//这是复选框
            
            //显示复选框文字
            SpriteRenderer.addText(menuLabels[i], x + 75, y + 42 + i * 27 + 5, (byte)3, 0x949494, layer);//灰色字体
            
            // Both highlight branches draw the same thing, because i equals tempRow in each. They
            // set the first value of entry shopIndex to 64, while non-highlighted rows set their
            // entry back to 0.
            if((i == tempRow) && (!dirty))
            {
                //选中时加深颜色
                effectTextData[shopIndex][0] = 64;
                drawHeroButtons(x + 21, y + 92 + tempRow * 27, 10500, 1);//这是复选框
                
                //显示复选框文字颜色加深
                SpriteRenderer.addText(menuLabels[tempRow], x + 75, y + 42 + tempRow * 27 + 5 , (byte)3, 0xf6ff00, layer);//黄色字体
            }
            else if((i == tempRow) && (dirty))
            {
                //选中时加深颜色
                effectTextData[shopIndex][0] = 64;
                drawHeroButtons(x + 21, y + 92 + i * 27, 10500, 1);//这是复选框
                
                //显示复选框文字颜色加深
                SpriteRenderer.addText(menuLabels[tempRow], x + 75, y + 42 + tempRow * 27 + 5 , (byte)3, 0xf6ff00, layer);//黄色字体
            }
            else
            {
                //还原复选框颜色
            	effectTextData[i + count][0] = 0;
            }
        }
    }
    
    /**
     * Purchase list input. Confirm dispatches on shopIndex: entry 0 opens the shop pages, and
     * entries 1 to 4 call requestPay with ids 1, 2, 3 and 7 once their checks pass. The arrow keys
     * move the highlight through shopIndex and maxScrollIndex.
     */
    static void handleBuyKey(int key)
    {
        int rows = (ScriptExpr.eventFlags[22] == 1) ? 5 : 1;//为显示随身商店
        int columns = 2;
        int step = 1;
        int maxRows = 5;
        
        switch(key)
        {
            case -7:
                GameCanvas.setState((byte)103);
                break;
            case -6:
            case -5://确定
                switch(shopIndex)
                {
                    case 0:
                        showTabPage(0);
                        shopTab = 0;
                        GameCanvas.setState((byte)50);
                        break;
                    case 1:
                        // A nonzero sentCount for the item means it can still be bought; zero
                        // shows the already-purchased message instead of a payment request.
                        if(PayPoint.sentCount[1] != 0)
                        	GameCanvas.instance.intro.requestPay(1);
                        else
                        	GameCanvas.instance.queueDialog(new String[]{"您已经购买过此项"});
                        break;
                    case 2:
                        // Gold is capped against 999999 here, so the request is only made while
                        // the balance is below that value.
                        if(DatabaseReaders.gold < 999999)
                        	GameCanvas.instance.intro.requestPay(2);//买金币
                        else
                        	GameCanvas.instance.queueDialog(new String[]{"您的金币已达到上限", "无需购买金币"});
                        break;
                    case 3:
                        if(PayPoint.sentCount[3] != 0)
                        	GameCanvas.instance.intro.requestPay(3);
                        else
                        	GameCanvas.instance.queueDialog(new String[]{"您已经购买过此项"});
                        break;
                    case 4:
                    	byte i;					
                    	boolean levelUp = false;
                        // Stops at the first party member below level 99. If every member is at 99
                        // or more, the message path runs instead of requestPay(7).
                        for( i = 0; i < DatabaseReaders.partyIndices.length; i++)
                        	if(DatabaseReaders.heroes[DatabaseReaders.partyIndices[i]].level < 99)
                        	{
                        		levelUp = true;
                        		break;
                        	} 
                        
                        if(levelUp)
                        	GameCanvas.instance.intro.requestPay(7);
                        else
                        	GameCanvas.instance.queueDialog(new String[]{"您的等级已达到上限", "无需购买等级"});
                        break;                    
                }
                break;
            case -2:
                // With 5 rows, shopIndex 2 goes to 3 and maxScrollIndex is raised to 3. With 1 row
                // the index stays 0.
                if(shopIndex < rows - 1)
                    shopIndex++;
                if(shopIndex >= maxScrollIndex)
                    lastScrollIndex = maxScrollIndex = shopIndex;
                dirty = false;
                break;
            case -1:
                // maxScrollIndex moves up first and never below 0. If shopIndex 2 has
                // maxScrollIndex 2, one press makes both 1; at 0 nothing moves, but dirty is still
                // set.
                if(maxScrollIndex > 0)
                    maxScrollIndex--;
                if(maxScrollIndex < shopIndex)
                {
                    shopIndex = maxScrollIndex;
                    firstScrollIndex = maxScrollIndex;
                }
                dirty = true;
                break;
        }
    }
    
    /**
     * Shop page input. Keys -4 and -3 cycle shopTab over 4 pages and reload each page at once.
     * Confirm reloads the current page and enters grid state 51. Key -7 resets the page and the
     * list row.
     */
    static void handleTabKey(int key)
    {
        int temp = 4;
        
        switch(key)
        {
            case -7:
                shopTab = shopIndex = 0;
                GameCanvas.setState((byte)59);
                break;
            case -6:
            case -5:
                showTabPage(shopTab);
                GameCanvas.setState((byte)51);
                break;
            case -4: 
                // Page 3 wraps forward to 0, and page 0 wraps back to 3. The increment and
                // decrement write shopTab before the assignment stores the same value.
                shopTab = (shopTab == temp - 1) ? 0 : (++shopTab);
                showTabPage(shopTab);
                break;
            case -3: 
                shopTab = (shopTab == 0) ? (temp - 1) : (--shopTab);
                showTabPage(shopTab);
                break;
        }
    }
    
    /**
     * Loads one shop page through openShop with its fixed id list. Pages 0 to 2 use mode 1
     * followed by buildBagItemDetail(0). Page 3 uses mode 0 followed by refreshDetail. Page 0 leaves
     * lastHero as it was, and any other page number does nothing.
     */
    static void showTabPage(int page)
    {
        switch(page)
        {
            case 0: 
                openShop(1, new short[]{ 3, 5 , 7, 9, 11, 13, 15, 23, 25, 27, 29, 31, 33, 35, 45, 47, 49, 51, 53, 55}, 200);
                buildBagItemDetail(0);
                break;
            case 1: 
                openShop(1,  new short[]{62, 63, 64, 65, 	66, 67, 69, 70, 74, 75, 	76, 77, 78, 79, 80, 81,  82, 86, 87, 88, 89, 90, 91,  92, 93, 94}, 200);
                lastHero = 1;
                buildBagItemDetail(0);
                break;
            case 2: 
                openShop(1, new short[]{ 97, 98, 99, 100, 101}, 200);
                lastHero = 1;
                buildBagItemDetail(0);
                break;
            case 3: 
                openShop(0, new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 25}, 200);
                lastHero = 0;
                refreshDetail();
                break;
        }
    }
    
    /**
     * Moves cursorIndex over a 7-column, 5-row grid of 35 cells, numbered row by row, with
     * wrap-around in every direction. Every move calls refreshDetail so the details follow the
     * cursor.
     */
    static void handleShopGridKey(int key)
    {
        int scrollPage = 1;
        int w = 7;//列
        int scrollArea = 5;//行
        
        switch(key)
        {
            case -7:
                cursorIndex = 0;
                GameCanvas.setState((byte)50);
                break;
            case -6:
            case -5://选择键
                // Cells at or beyond the number of stocked items are empty, so confirm is ignored
                // there and lastWIndex keeps its earlier value.
                if(cursorIndex >= itemIds.length)
                    return ;
                lastWIndex = cursorIndex;
                selectItem(itemIds[cursorIndex], true);
                break;
            case -4: 
                // Horizontal moves run through all 35 cells in order: 34 wraps to 0, and 0 wraps
                // back to 34.
                cursorIndex = (cursorIndex == w * scrollArea * scrollPage - 1) ? 0 : (++cursorIndex);
                refreshDetail();
                break;
            case -3:
                cursorIndex = (cursorIndex == 0) ? w * scrollArea * scrollPage - 1 : (--cursorIndex);
                refreshDetail();
                break;
            case -2: 
                // On the last row, where 34 minus the cursor is below 7, the cursor wraps to the
                // same column in row 0. For example, 30 goes to 30 % 7 = 2, while 20 simply goes
                // to 27.
                cursorIndex = (w * scrollArea * scrollPage - 1) - cursorIndex < w ? (cursorIndex % w) : (cursorIndex + w);
                refreshDetail();
                break;
            case -1: 
                // On the top row the cursor jumps to the same column of the last row: 3 becomes 7
                // * 4 + 3 = 31. Elsewhere it moves up one row by subtracting 7.
                cursorIndex = (cursorIndex < w) ? ((w * (scrollArea * scrollPage - 1)) + cursorIndex) : (cursorIndex - w);
                refreshDetail();
                break;
        }
    }
    
    /**
     * Draws the shop page: slot headers for shopTab, frames, a 35-cell grid of 20 by 24 pixels,
     * the cursor box in state 51, and one icon per entry in itemIds.
     */
    public static void drawEquipPanel()
    {
        int xDraw = Camera.viewX + offsetX;
        int yDraw = Camera.viewY + offsetY;
        
        // This local value of 7 hides the static gridColumns field, which holds 4, so the panel is
        // laid out with the same 7 columns that handleShopGridKey assumes.
        int gridColumns = 7;
        
        int cellWidth = 20;
        
        int itemBoxHeight = 24;
        
        int layer = 10500;
        
        drawMidSlots(xDraw - 12, yDraw - 1, shopTab);
        drawSlotFrame(xDraw + 7 + 38, yDraw + 155, layer);
        
        drawSmallFrame(xDraw, yDraw, 10500, 7);
        
        // The cursor box uses the same cell math as the icons. For cursor 9, column 9 % 7 = 2
        // gives x + 7 + 40, and row 9 / 7 = 1 gives y + 30 + 24.
        drawGrid(xDraw + 6, yDraw + 30, cellWidth, itemBoxHeight, 35, gridColumns, layer);
            
        //光标框
        if(GameCanvas.screenState == 51)
            SpriteRenderer.addImageRegion(9, 3, xDraw + 7 + (cursorIndex % 7) * cellWidth, yDraw + 30 + (cursorIndex / 7) * itemBoxHeight, 20, 0, 20, 20, (byte)0,(byte)0, layer);
        
        // Icons sit 2 pixels inside each cell and follow itemIds order, so cell i shows
        // itemIds[i].
        for(int i = 0; i < itemIds.length; i++)
            drawItemSlot(xDraw + 7 + 2 + i % gridColumns * cellWidth, yDraw + 30 + 2 + i / gridColumns * itemBoxHeight, itemIds[i], true, layer, flagEnabled);
        
        drawScrollArrows(-1, -1);
    }
    
    /**
     * Draws the hero panel for the party member at activeRoleIndex. The frame, role slots, growth
     * bars, attributes, arrows and equipment grid are always drawn. The remaining overlays depend
     * on GameCanvas.screenState, and slotIndex picks the equipment slot they refer to.
     */
    static void drawHeroDetail()
    {
        int xDraw = Camera.viewX + offsetX;
        int yDraw = Camera.viewY + offsetY;
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        int layer = 10500;
        drawSmallFrame(xDraw, yDraw, layer, 0);// 人边框
        
        drawRoleTabs(xDraw - 6, yDraw + 1 + 8, activeRoleIndex);
        
        if(GameCanvas.screenState == 39)
        {
            drawTabHeader(xDraw + 4, yDraw + 44 + 88, 10500);
            drawItemSlots(xDraw + 4, yDraw);
        }
        drawGrowthBars(xDraw - 3, yDraw + 20, hero);
        
        drawAttributes(xDraw + 7 + 2, yDraw + 25, activeRoleIndex, hero.level);
        drawScrollArrows(-1, -1);
        
        // frameCount % 4 / 2 yields 0, 0, 1, 1, so the marker bobs by one pixel every two frames.
        // Layer 10501 keeps it above the 10500 panel.
        if(GameCanvas.screenState == 37 || GameCanvas.screenState == 38 || GameCanvas.screenState == 39)
        {
        	//选中框闪烁
            SpriteRenderer.addImage(9, 75, xDraw + horizontalOffsets[slotIndex], yDraw + verticalOffsets[slotIndex] + 11 + GMIDlet.frameCount % 4 / 2, (byte)0,(byte)0, 10501);
        }
        
        // The role frame goes on layer 11000, above both the panel and the slot marker.
        if(GameCanvas.screenState == 38)
            drawSlotMenu(xDraw + horizontalOffsets[slotIndex] - 3, yDraw + verticalOffsets[slotIndex] + 1 + 5, 11000);
        
        if(GameCanvas.screenState == 73 || GameCanvas.screenState == 74)
            drawEffectList(DatabaseReaders.partyIndices[activeRoleIndex], 11000);
        
        if(GameCanvas.screenState == 37)
        {
            drawScrollingList(detailLines, Camera.viewX + 45, Camera.viewY + 200 + 14, 145, 35, 0xda9953, 11000);
        }
        
        drawEquipGrid(Camera.viewX + offsetX + 5, Camera.viewY + offsetY);
        // The stats panel looks up the equipment definition through the first value stored for the
        // hero's current slot, so that slot entry must hold a valid definition index.
        if(GameCanvas.screenState == 72)
            drawStatsPanel(hero, DatabaseReaders.equipDefs[hero.equipment[slotIndex][0]].slot, 10500);
        
        // The upgrade panel receives the same definition found for the selected slot in states 75
        // and 76.
        if(GameCanvas.screenState == 75 || GameCanvas.screenState == 76)
        {
            Equipment selection = DatabaseReaders.equipDefs[hero.equipment[slotIndex][0]];
            drawUpgradePanel(selection, 10500);
        }
    }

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
    /**
     * Every member shown is static, so all the screen state below is one shared copy used by every
     * caller.
     */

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
   * 96. The popup is centred in the top 208 pixels, with the text 15 pixels below its top. Text
   * is drawn only while drawProgressBar returns true, and wrappedText must hold at least one row.
   */
  public static void drawStatsPanel(Unit unit, int index, int layer) {
    int h = detailLines.length + (wrappedText[0].length == 0?0:1);
    int panelX = Camera.viewX + 29;
    int panelY = Camera.viewY + (208 - ((GameCanvas.fontHeight + 10) * h + 30)) / 2;
    if(SpriteRenderer.drawProgressBar(9, 101, panelX, panelY, 150, (GameCanvas.fontHeight + 10) * h + 30, -872415232, 14004572, 5, layer)) {
      for(int i = 0; i < detailLines.length; ++i) {
        SpriteRenderer.addText(detailLines[i], panelX + 75, panelY + i * (GameCanvas.fontHeight + 10) + 15, (byte)3, SpriteRenderer.charColor('A'), layer);
      }

      drawScrollingChars(wrappedText, panelX + 5, panelY + detailLines.length * (GameCanvas.fontHeight + 10) + 15, 140, layer);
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
    SpriteRenderer.addNumber(unit.level, 9, 4, left + 45, y + 64, 10, 1, (byte)3, 10500);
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
            if(DatabaseReaders.equipTutorial) {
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
            if(hero.level >= equip.category) {
               // The item is equipped first. Then the bag list is rebuilt, stats are recomputed,
               // the tutorial flag is cleared and a world tick runs, before the cursor resets and
               // the screen goes back to state 37.
               DatabaseReaders.tryEquipFromBag(hero, Equipment.getCategoryType(equip.quality), itemIds[cursorIndex]);
               setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemIndices(1), false);
               hero.refreshStats();
               DatabaseReaders.equipTutorial = false;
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
               hero.refreshStats();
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

    /*
     * Runs the bag and item screens of a menu. It draws a paged 7x5 icon grid of bag entries, small
     * option boxes and a party-member picker, and it turns soft-key and D-pad command codes into
     * cursor moves and GameCanvas state changes. Every method shares the static fields: messageQueue holds
     * bag entries as short arrays whose element 1 is an item id, while itemIds and itemPrices hold
     * positions in messageQueue. Handlers that use or equip an item rebuild those lists through
     * setItemList/setGoodsList before switching state, because the drawing methods read the same
     * fields again on every frame.
     */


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
		// Pages of 7 columns by 5 rows, one more than itemIds.length / 35; drawItemList shows the
		// page that holds the cursor.
		int pageCount = itemIds.length / 35 + 1;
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
			// Left and right wrap across all pages: with one page 34 goes to 0, and 0 goes back to 34.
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
		int pageCount = itemIds.length / 35 + 1;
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
		int pageCount = itemIds.length / 35 + 1;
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
				if (itemCount >= itemPrices.length) {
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


    /*
     * Runs the party skill screen and mastery screen. Draw methods queue image regions, numbers, text
     * and icons through SpriteRenderer at depths 10500 to 10700. Key handlers move the shared static
     * cursors and switch GameCanvas states: 3 for the outer menu, 33 for hero choice, 42 and 41 for
     * the skill list and skill target, and 43 and 45 for the mastery grid. Detail builders fill
     * detailLines, which the draw code shows in its text box, so a builder has to run after every
     * cursor move. The code indexes hero arrays directly with activeRoleIndex, cursorIndex and
     * listCursor, so the handlers must keep those values in range.
     */

    /**
     * Draws the skill screen for the hero at activeRoleIndex, whose hero index is read through
     * partyIndices. The panel sits at the camera view plus offsetX and offsetY, so it moves with
     * the view. The hero row strip is drawn only in state 33. The four list rows are drawn plain
     * first, and in states 41 and 42 the row under the cursor is drawn again in the highlighted
     * style on top of them.
     */
    public static void drawHeroPanel() {
        int panelX = Camera.viewX + offsetX;
        int panelY = Camera.viewY + offsetY;
        Unit curHero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        drawSmallFrame(panelX, panelY, 10500, 3);
        if (GameCanvas.screenState == 33) {
            drawRoleTabs(panelX - 5, panelY + 8, activeRoleIndex);
        }
        for (int j = 0; j < 4; j++) {
            // Each row is 24 pixels below the one before. The first icon sits at panelY + 33.
            SpriteRenderer.addImageRegion(9, 3, panelX + 5, panelY + 51 - 18 + j * 24, 0, 0, 20, 20, (byte) 0, (byte) 0, 10500);
            drawHeroButtons(panelX + 28, panelY + 80 + j * 24, 10500, 0);
        }
        // 技能选择模块
        if (GameCanvas.screenState == 42 || GameCanvas.screenState == 41) {
            // The on-screen row is cursorIndex % 4. For example, cursorIndex 6 lands on row 2, 48
            // pixels below the first row. Dividing by 1 leaves the value unchanged.
            SpriteRenderer.addImageRegion(9, 3, panelX + 5, panelY + 51 - 18 + cursorIndex % 4 / 1 * 24, 0, 0, 20, 20, (byte) 0, (byte) 0, 10500);
            drawHeroButtons(panelX + 28, panelY + 80 + cursorIndex % 4 / 1 * 24, 10500, 1);
        }
        drawSelectedSkill(panelX - 7, panelY + 33, selectedItem);
        drawXpBar(panelX + 140, panelY + 31, curHero);
        drawScrollArrows(-1, -1);
    }

    /**
     * Draws one button bar from image 110 of pack 9. It is drawn twice: once at x, and again 45
     * pixels to the right with the next-to-last argument set to 1. With state 0 it uses the top
     * 22-pixel half of the image, and with any other state the lower half. The image is loaded on
     * demand only in the state 0 path. That works because drawHeroPanel always draws all four rows
     * with state 0 before any highlighted row.
     */
    static void drawHeroButtons(int x, int y, int depth, int state) {
        if (state == 0) {
            if (SpriteRenderer.getImage(9, 110) == null) {
                SpriteRenderer.loadPackSubset(9, new String[]{"110"});
            }
            SpriteRenderer.addImageRegion(9, 110, x, y - 50, 0, 0, 64, 22, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 110, x + 45, y - 50, 0, 0, 64, 22, (byte) 0, (byte) 1, 10500);
        } else {
            SpriteRenderer.addImageRegion(9, 110, x, y - 50, 0, 22, 64, 22, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 110, x + 45, y - 50, 0, 22, 64, 22, (byte) 0, (byte) 1, 10500);
        }
    }

    /**
     * Shows one number for the skill on image 5. If the skill has a positive rageCost, the code
     * draws the upper half of the image and rageCost. Otherwise it draws the lower half and
     * mpCost. The third argument to addNumber switches from 11 to 10 when the shown value is
     * greater than the compared hero stat.
     */
    static void drawUnitBars(UnitData spell, int x, int y, int w, int h, int depth) {
        int panelX = 50;
        int panelY = 15;
        if (spell.rageCost > 0) {
            SpriteRenderer.addImageRegion(9, 5, x + 5, y + 1, 0, 0, 58, 13, (byte) 0, (byte) 0, depth);
            SpriteRenderer.addNumber(spell.rageCost, 9, spell.rageCost > DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]].rage ? 10 : 11, x + 42, y + 4, 10, 1, (byte) 6, depth);
        } else {
            SpriteRenderer.addImageRegion(9, 5, x + 5, y + 1, 0, 13, 58, 13, (byte) 0, (byte) 0, depth);
            SpriteRenderer.addNumber(spell.mpCost, 9, spell.mpCost > DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]].currentDefense ? 10 : 11, x + 42, y + 4, 10, 1, (byte) 6, depth);
        }
    }

    /**
     * Draws a vertical scroll bar for the skill list. It has a top cap, eight 10-pixel track
     * pieces, a last piece at y + 78, and a bottom cap drawn with transform byte 3. The thumb sits
     * at y + 6 + cursorIndex * 81 / count. For example, cursor 5 of 10 skills puts the thumb at y
     * + 46. With no skills the thumb is left out, since the count is the divisor.
     */
    static void drawXpBar(int x, int y, Unit curHero) {
        SpriteRenderer.addImageRegion(9, 15, x, y, 6, 0, 6, 6, (byte) 0, (byte) 0, 10500);
        for (int j = 0; j < 8; j++) {
            SpriteRenderer.addImageRegion(9, 15, x, y + 5 + j * 10, 0, 0, 6, 10, (byte) 0, (byte) 0, 10500);
        }
        SpriteRenderer.addImageRegion(9, 15, x, y + 78, 0, 0, 6, 10, (byte) 0, (byte) 0, 10500);
        if (curHero.attackTargets.length > 0) {
            SpriteRenderer.addImageRegion(9, 15, x, y + 6 + cursorIndex * 81 / curHero.attackTargets.length, 6, 6, 6, 4, (byte) 0, (byte) 0, 10600);
        }
        SpriteRenderer.addImageRegion(9, 15, x, y + 88, 6, 0, 6, 6, (byte) 0, (byte) 3, 10500);
    }

    /**
     * Handles keys in the skill list. Key -11 or -7 resets the cursor and returns to hero choice
     * (state 33). Keys -2 and -1 move down and up one row and wrap at both ends. With 6 skills,
     * moving down from row 5 gives 0, and moving up from row 0 gives 5. Each move rebuilds
     * detailLines so the text box follows the cursor.
     */
    static void handleSkillListKey(int key) {
        int step = 1;
        int rowsPerPage = 4;
        int length = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]].attackTargets.length;
        switch (key) {
            case -11:
            case -7:
                cursorIndex = 0;
                GameCanvas.setState((byte) 33);
                break;
            case -2:
                cursorIndex = cursorIndex + 1 >= length ? 0 : cursorIndex + step;
                refreshSkillDetail();
                break;
            case -1:
                cursorIndex = cursorIndex < step ? length - 1 : cursorIndex - step;
                refreshSkillDetail();
                break;
            default:
                break;
        }
    }

    /**
     * Handles keys while a healing skill looks for a party target. Keys -2 and -1 cycle
     * listCursor through the party and wrap at both ends. Key -11 or -7 leaves without casting.
     * On confirm (-6 or -5) the spell is looked up through itemIds[cursorIndex], not through the
     * hero's skill list. Every confirm ends back in the skill list (state 42) with listCursor
     * reset, whether or not the cast happened.
     */
    static void handleSkillTargetKey(int key) {
        int length = DatabaseReaders.partyIndices.length;
        switch (key) {
            case -11:
            case -7:
                listCursor = 0;
                GameCanvas.setState((byte) 42);
                break;
            case -6:
            case -5:
                {
                    Unit target = DatabaseReaders.heroes[DatabaseReaders.partyIndices[listCursor]];
                    Unit caster = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
                    UnitData spell = DatabaseReaders.skills[itemIds[cursorIndex]];
                    // A target at or above full hp gets a message, and nothing is spent.
                    if (target.maxHp <= target.hp) {
                        GameCanvas.queueDialog(new String[]{"\u751f\u547d\u5df2\u6ee1\uff0c\u65e0\u9700\u4f7f\u7528\uff01"});
                    } else if (caster.currentDefense >= spell.mpCost) {
                        // maxHp is divided by 100 before the multiply, so the remainder is lost.
                        // For example, maxHp 350 and restoreRate 20 give 3 * 20 = 60. A target
                        // with maxHp under 100 heals 0.
                        int healed = target.maxHp / 100 * spell.speed;
                        // The result is capped at maxHp, so a heal never raises hp above the
                        // maximum.
                        target.hp = Math.min(target.hp + healed, target.maxHp);
                        short cost = spell.mpCost;
                        caster.currentDefense -= cost;
                    } else {
                        GameCanvas.queueDialog(new String[]{"\u6280\u529b\u4e0d\u591f\uff0c\u65e0\u6cd5\u4f7f\u7528\uff01"});
                    }
                    GameCanvas.setState((byte) 42);
                    listCursor = 0;
                    break;
                }
            case -2:
                listCursor = listCursor == length - 1 ? 0 : ++listCursor;
                break;
            case -1:
                listCursor = listCursor == 0 ? length - 1 : --listCursor;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the detail box, the cost number and the four list rows of the current page. The focus
     * argument is not read. The method returns before drawing anything when cursorIndex is past
     * the hero's skill list.
     */
    private static void drawSelectedSkill(int x, int y, int focus) {
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        if (cursorIndex >= hero.attackTargets.length) {
            return;
        }
        UnitData selected = hero.attackTargets[cursorIndex];
        char[][] textLines = new char[2][];
        SpriteRenderer.addRect(x + 6, y + 96, 151, 27, true, (byte) 0, 147267, 10600);
        SpriteRenderer.addCornerBox(9, 101, x + 6, y + 96, 151, 28, true, 8307382, 10600);
        splitColorMarkup(selected.description, textLines);
        if (detailLines == null) {
            System.out.println("dis==null");
        }
        // The text drawn is detailLines, so the box shows whatever the last detail builder stored,
        // not the output of splitText above.
        drawScrollingList(detailLines, x + 18, y + 96 + 2, 153, 25, 14931361, 10600);
        drawUnitBars(selected, x + 3 + 44, y + 123, 60, 36, 10601);
        for (int row = 0; row < 4; row++) {
            // Pages start at multiples of 4. For example, cursorIndex 6 shows entries 4 to 7, and
            // the loop stops early at the end of the list.
            int index = cursorIndex / 4 * 4 + row;
            if (index >= hero.attackTargets.length) {
                return;
            }
            UnitData skill = hero.attackTargets[index];
            int highlighted = 0;
            if (GameCanvas.screenState == 42 || GameCanvas.screenState == 41) {
                highlighted = cursorIndex == index ? 1 : 0;
            }
            // Text y uses index % 4 and the icon y uses row. The two are equal, because index is
            // the page start plus row.
            SpriteRenderer.addText(copyText(skill.name), x + 90, y + index % 4 * 24 + 2, (byte) 3, highlighted != 0 ? 16711680 : 8553090, 10600);
            if (highlighted == 0) {
                // The per-type frame array is shared, so its first byte is rewritten before every
                // draw. 16 gives the plain frame and 0 gives the highlighted one, and the last
                // value written stays in the array.
                iconRegions[skill.targetKind][0] = 16;
                SpriteRenderer.addImageRect(9, 44, x + 14, y + row * 24 + 3, iconRegions[skill.targetKind], (byte) 0, (byte) 0, 10600);
            } else {
                iconRegions[skill.targetKind][0] = 0;
                SpriteRenderer.addImageRect(9, 44, x + 14, y + row * 24 + 3, iconRegions[skill.targetKind], (byte) 0, (byte) 0, 10600);
            }
        }
    }

    /**
     * Builds the detail text for the hero's equipment in the given slot. An empty slot gives an
     * empty array. Element [0] of the slot record is the item table index. Category 17 items get
     * only their name and their TextTable line at baseIndex + grade. Other items also get their
     * description (skipped when it is the literal "Null"), an upgrade notice when upgradeTarget >
     * 0 and grade != 2, and a level and power line.
     */
    static void buildEquipDetail(int slot) {
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        if (hero.equipment[slot] == null) {
            detailLines = new String[0];
            return;
        }
        short itemIndex = hero.equipment[slot][0];
        Equipment item = DatabaseReaders.equipDefs[itemIndex];
        String name = ((Grade) DatabaseReaders.equipDefs[itemIndex]).name;
        String description = ((Grade) DatabaseReaders.equipDefs[itemIndex]).label;
        byte level = DatabaseReaders.equipDefs[itemIndex].category;
        short power = DatabaseReaders.equipDefs[itemIndex].extraStat;
        Vector vector = new Vector<>();
        vector.addElement(name);
        if (item.quality != 17) {
            if (!description.equals("Null")) {
                vector.addElement(description);
            }
            if (item.bonusStat > 0 && item.kind != 2) {
                String suffix = "";
                vector.addElement("\u53ef\u7ee7\u7eed\u5347\u7ea7");
            }
            if (item.quality == 17) {
                vector.addElement(new StringBuffer().append("\u4ed9\u529b").append(power).toString());
            } else {
                vector.addElement(new StringBuffer().append("\u7b49\u7ea7:").append(level).append(",\u4ed9\u529b")
                        .append(power).toString());
            }
        } else {
            vector.addElement(ResourceLoader.records[item.id + item.kind].text);
        }
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
        // The line width in characters is 145 / charWidth. A charWidth of 12 gives 12 characters
        // per line.
        detailLines = SpriteRenderer.splitLine(detailLines, 145 / GameCanvas.charWidth);
    }

    /**
     * Builds the bag item text. If index is not below itemIds.length, the result is an empty
     * array. The lines are the name, the description unless it is "Null", a category line (with
     * the level in front except for category 17), a power line, and a summary line. The summary
     * adds an upgrade suffix when upgradeTarget > 0 and grade != 2. Unlike buildEquipDetail, the
     * result is not passed through wrapText.
     */
    static void buildBagItemDetail(int index) {
        if (index >= itemIds.length) {
            detailLines = new String[0];
            return;
        }
        short itemIndex = DatabaseReaders.indexOf(((short[]) messageQueue.elementAt(itemIds[cursorIndex]))[1]);
        Equipment item = DatabaseReaders.equipDefs[itemIndex];
        Vector vector = new Vector<>();
        vector.addElement(((Grade) item).name);
        if (!((Grade) item).label.equals("Null")) {
            vector.addElement(((Grade) item).label);
        }
        if (item.quality == 17) {
            vector.addElement(Equipment.getCategoryName(item.quality));
        } else {
            vector.addElement(new StringBuffer().append(item.category).append("\u7ea7").append(Equipment.getCategoryName(item.quality)).toString());
        }
        vector.addElement(new StringBuffer().append("\u4ed9\u529b\uff1a").append(item.extraStat).toString());
        String suffix = "";
        if (item.bonusStat > 0 && item.kind != 2) {
            suffix = "|\u53ef\u7ee7\u7eed\u5347\u7ea7";
        }
        if (item.quality == 17) {
            vector.addElement(new StringBuffer().append(((Grade) item).name).append(suffix).append(",\u4ed9\u529b").append(item.extraStat)
                    .toString());
        } else {
            vector.addElement(new StringBuffer().append(((Grade) item).name).append(suffix).append("|\u7b49\u7ea7:").append(item.category)
                    .append(",\u4ed9\u529b").append(item.extraStat).toString());
        }
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    /**
     * Builds the treasure text from itemPrices[index] through messageQueue and findItemIndex. An index
     * at or past itemPrices.length gives an empty array. The third line joins the name and the
     * TextTable entry at baseIndex + grade. If that position is outside the table, a fixed line is
     * used instead, so no lookup goes out of range.
     */
    static void buildTreasureDetail(int index) {
        if (index >= itemPrices.length) {
            detailLines = new String[0];
            return;
        }
        short itemIndex = DatabaseReaders.indexOf(((short[]) messageQueue.elementAt(itemPrices[index]))[1]);
        Equipment item = DatabaseReaders.equipDefs[itemIndex];
        Vector vector = new Vector<>();
        vector.addElement(((Grade) item).name);
        vector.addElement(new StringBuffer().append("\u4ed9\u529b\uff1a").append(item.extraStat).toString());
        if (item.id + item.kind < ResourceLoader.records.length) {
            vector.addElement(new StringBuffer().append(((Grade) item).name).append("|").append(ResourceLoader.records[item.id + item.kind].text)
                    .toString());
        } else {
            vector.addElement("\u795e\u5668\u63cf\u8ff0");
        }
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    /**
     * Builds the text for an upgrade offer, ending with the item's price. Category 17 items show
     * the current grade's text and the next grade's text, split into 8-character lines, with an
     * arrow line between them. TextTable must therefore hold an entry at baseIndex + grade + 1.
     * Other items are compared with the item at upgradeTarget.
     */
    static void buildUpgradeDetail(Equipment item) {
        Vector vector = new Vector<>();
        if (item.quality == 17) {
            vector.addElement(((Grade) item).name);
            String[] lines = GameCanvas.splitText(ResourceLoader.records[item.id + item.kind].text, 8);
            for (int k = 0; k < lines.length; k++) {
                vector.addElement(lines[k]);
            }
            vector.addElement("\u2193");
            vector.addElement(((Grade) item).name);
            String[] nextLines = GameCanvas.splitText(ResourceLoader.records[item.id + item.kind + 1].text, 8);
            for (int k = 0; k < nextLines.length; k++) {
                vector.addElement(nextLines[k]);
            }
            vector.addElement(new StringBuffer().append("\u9700\u8981\u91d1\u94b1\uff1a").append(item.magicStat).toString());
        } else {
            Equipment upgraded = DatabaseReaders.equipDefs[item.bonusStat];
            // prepareUpgradeCompare is called before statDiff and before the lines are built from
            // its result.
            loadCompareDetails(item, upgraded);
            int[] diffs = Equipment.diffStats(upgraded, item);
            // The last element of the diff array is never listed. Zero diffs are skipped, and the
            // others show a sign and the absolute value. For example, -7 becomes the stat name
            // followed by "-7".
            for (int k = 0; k < diffs.length - 1; k++) {
                if (diffs[k] != 0) {
                    vector.addElement(new StringBuffer().append(Equipment.getAttributeName(k)).append(diffs[k] > 0 ? "+" : "-").append(Math.abs(diffs[k]))
                            .toString());
                }
            }
            vector.addElement(new StringBuffer().append("\u9700\u8981\u91d1\u94b1\uff1a").append(item.magicStat).toString());
        }
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    /**
     * Builds the same two-part comparison as the category 17 upgrade text, without a price line.
     * It skips two grades, so TextTable must hold an entry at baseIndex + grade + 2.
     */
    static void buildRefineDetail(Equipment item) {
        Vector vector = new Vector<>();
        vector.addElement(((Grade) item).name);
        String[] lines = GameCanvas.splitText(ResourceLoader.records[item.id + item.kind].text, 8);
        for (int k = 0; k < lines.length; k++) {
            vector.addElement(lines[k]);
        }
        vector.addElement("\u2193");
        vector.addElement(((Grade) item).name);
        String[] nextLines = GameCanvas.splitText(ResourceLoader.records[item.id + item.kind + 2].text, 8);
        for (int k = 0; k < nextLines.length; k++) {
            vector.addElement(nextLines[k]);
        }
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    /**
     * Finds the hero's mastery with the given id and stores its wrapped description, at 150 /
     * charWidth characters per line. If no id matches, detailLines stays null because it is
     * cleared first.
     */
    static void buildMasteryDetail(int masteryId) {
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        detailLines = null;
        for (int k = 0; k < hero.talents.length; k++) {
            RefineData mastery = hero.talents[k];
            if (mastery.code == masteryId) {
                detailLines = SpriteRenderer.splitLine(describeMastery(hero, mastery), 150 / GameCanvas.charWidth);
                break;
            }
        }
    }

    /**
     * Always gives four lines: a header, the money reward, the experience reward, and an items
     * label. No item names follow the label.
     */
    static void buildQuestRewardDetail(int questIndex) {
        SubTaskReader quest = DatabaseReaders.subTasks[questIndex];
        Vector vector = new Vector<>();
        vector.addElement("\u4efb\u52a1\u5956\u52b1\uff1a");
        vector.addElement(new StringBuffer().append("\u91d1\u94b1\uff1a").append(quest.rewardMoney).toString());
        vector.addElement(new StringBuffer().append("\u7ecf\u9a8c\uff1a").append(quest.rewardExp).toString());
        vector.addElement("\u7269\u54c1\uff1a");
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    /**
     * The hero's level in a mastery is masteryLevels[mastery.equipIds[hero.unitIndex]], so the same
     * mastery reads a different slot for each school. The first line shows the name, the level
     * name and the current effect. Next comes a max-level message when the level equals maxLevel.
     * Otherwise, an unlearned mastery whose prerequisite is not 99 gets a requirement line naming
     * the required mastery and level. Every other case shows the next level's effect, including an
     * unlearned mastery whose prerequisite is 99.
     */
    static String[] describeMastery(Unit hero, RefineData mastery) {
        Vector vector = new Vector<>();
        vector.addElement(new StringBuffer().append(mastery.name).append(" ").append(RefineData.getLevelName(hero.talentLevels[mastery.equipIds[hero.unitIndex]])).append(" ")
                .append(describeMasteryEffect(hero, mastery, false)).toString());
        if (hero.talentLevels[mastery.equipIds[hero.unitIndex]] == mastery.levelCount) {
            vector.addElement("\u5df2\u7ecf\u5347\u81f3\u6700\u9ad8\u7ea7");
        } else if (hero.talentLevels[mastery.equipIds[hero.unitIndex]] == 0 && mastery.prerequisite != 99) {
            if (hero.talentLevels[mastery.equipIds[hero.unitIndex]] == 0 && mastery.prerequisite != 99) {
                RefineData required = RefineData.findByCode(mastery.prerequisite, hero);
                vector.addElement(new StringBuffer().append("\u9700").append(required.name).append("\u4fee\u70bc")
                        .append(RefineData.getLevelName(mastery.rarity)).toString());
            }
        } else {
            vector.addElement("\u4e0b\u7ea7\u6548\u679c");
            vector.addElement(new StringBuffer().append(RefineData.getLevelName(hero.talentLevels[mastery.equipIds[hero.unitIndex]] + 1)).append(" ")
                    .append(describeMasteryEffect(hero, mastery, true)).toString());
        }
        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    /**
     * Returns "" for the current effect of an unlearned mastery, and for any effectType other than
     * 7 to 12 or 15. Types 7 to 12 show only the gain this level adds: bonus(level) - bonus(level
     * - 1), with 0 subtracted at level 1. For example, bonus(2) = 15 and bonus(3) = 25 show 10 for
     * level 3. Only type 7 adds "%".
     */
    static String describeMasteryEffect(Unit hero, RefineData mastery, boolean nextLevel) {
        String text = "";
        if (!nextLevel && hero.talentLevels[mastery.equipIds[hero.unitIndex]] == 0) {
            return text;
        }
        int level = hero.talentLevels[mastery.equipIds[hero.unitIndex]] + (nextLevel ? 1 : 0);
        switch (mastery.type) {
            case 7:
                text = new StringBuffer().append("\u589e\u52a0\u653b\u51fb")
                        .append(mastery.getLevelShort(level) - (level > 1 ? mastery.getLevelShort(level - 1) : (short) 0)).append("%").toString();
                break;
            case 8:
                text = new StringBuffer().append("\u589e\u52a0\u9632\u5fa1")
                        .append(mastery.getLevelShort(level) - (level > 1 ? mastery.getLevelShort(level - 1) : (short) 0)).toString();
                break;
            case 9:
                text = new StringBuffer().append("\u589e\u52a0\u751f\u547d\u4e0a\u9650")
                        .append(mastery.getLevelShort(level) - (level > 1 ? mastery.getLevelShort(level - 1) : (short) 0)).toString();
                break;
            case 10:
                text = new StringBuffer().append("\u589e\u52a0\u7cbe\u6c14\u4e0a\u9650")
                        .append(mastery.getLevelShort(level) - (level > 1 ? mastery.getLevelShort(level - 1) : (short) 0)).toString();
                break;
            case 11:
                text = new StringBuffer().append("\u589e\u52a0\u66b4\u51fb")
                        .append(mastery.getLevelShort(level) - (level > 1 ? mastery.getLevelShort(level - 1) : (short) 0)).toString();
                break;
            case 12:
                text = new StringBuffer().append("\u589e\u52a0\u8eb2\u95ea")
                        .append(mastery.getLevelShort(level) - (level > 1 ? mastery.getLevelShort(level - 1) : (short) 0)).toString();
                break;
            // For spell-linked masteries, the text uses the target range of this level and the
            // full bonus from masteryEffectValue, not the increase. If the spell has neither
            // restore rate, modifier 2 or 3 picks the raised or lowered damage text, and any other
            // modifier falls back to mastery.desc. If a restore rate is set, types 0, 1 and
            // 3 use the restore text, type 8 uses the revive text, and other types use the damage
            // percent text.
            case 15:
                {
                    UnitData spell = DatabaseReaders.skills[mastery.grade];
                    String range = targetRangeName(mastery.getLevelByte(level));
                    int value = masteryEffectValue(hero, mastery, spell, nextLevel);
                    switch (spell.targetKind) {
                        case 0:
                        case 1:
                        case 3:
                            if (spell.speed == 0 && spell.crit == 0) {
                                switch (spell.agility) {
                                    case 2:
                                        text = new StringBuffer().append(range).append("\u4f24\u5bb3\u589e\u52a0").append(value)
                                                .append("%").toString();
                                        break;
                                    case 3:
                                        text = new StringBuffer().append(range).append("\u4f24\u5bb3\u964d\u4f4e").append(value)
                                                .append("%").toString();
                                        break;
                                    default:
                                        text = mastery.desc;
                                        break;
                                }
                                break;
                            }
                            text = new StringBuffer().append(range).append("\u6062\u590d\u8840").append(value).append("%")
                                    .toString();
                            break;
                        case 8:
                            text = new StringBuffer().append(range).append("\u590d\u6d3b\u5e76\u6062\u590d").append(value)
                                    .append("%\u8840\u7cbe").toString();
                            break;
                        default:
                            if (spell.speed == 0 && spell.crit == 0) {
                                switch (spell.agility) {
                                    case 2:
                                        text = new StringBuffer().append(range).append("\u4f24\u5bb3\u589e\u52a0").append(value)
                                                .append("%").toString();
                                        break;
                                    case 3:
                                        text = new StringBuffer().append(range).append("\u4f24\u5bb3\u964d\u4f4e").append(value)
                                                .append("%").toString();
                                        break;
                                    default:
                                        text = mastery.desc;
                                        break;
                                }
                                break;
                            }
                            text = new StringBuffer().append(range).append(value).append("%\u4f24\u5bb3").toString();
                            break;
                    }
                    break;
                }
            default:
                break;
        }
        return text;
    }

    /**
     * Gives the full bonus at the current level, or at the next level when nextLevel is set. The
     * spell argument is not read.
     */
    static int masteryEffectValue(Unit hero, RefineData mastery, UnitData spell, boolean nextLevel) {
        return mastery.getLevelShort((nextLevel ? 1 : 0) + hero.talentLevels[mastery.equipIds[hero.unitIndex]]);
    }

    /**
     * Range 0 has its own label, 1, 4 and 8 share one, and 5 and 6 each have one. Every other
     * value, including negative ones, gets the default label.
     */
    static String targetRangeName(int range) {
        String empty = "";
        String name;
        switch (range) {
            case 0:
                name = "\u81ea\u8eab";
                break;
            case 1:
            case 4:
            case 8:
                name = "\u5355\u4f53";
                break;
            case 5:
                name = "\u53cc\u4f53";
                break;
            case 6:
                name = "\u4e09\u4f53";
                break;
            default:
                name = "\u7fa4\u4f53";
                break;
        }
        return name;
    }

    /**
     * Rebuilds detailLines for the skill under the cursor, so cursorIndex must be within the
     * hero's skill list. The first mastery whose name matches the skill supplies the text, wrapped
     * at 150 / charWidth. With no match, two skills named in the code show their own description
     * at 120 / charWidth, and every other skill gets an empty array.
     */
    static void refreshSkillDetail() {
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        UnitData skill = hero.attackTargets[cursorIndex];
        for (int k = 0; k < hero.talents.length; k++) {
            RefineData mastery = hero.talents[k];
            if (mastery.name.equals(skill.name)) {
                detailLines = SpriteRenderer.splitLine(describeEntry(hero, mastery), 150 / GameCanvas.charWidth);
                return;
            }
        }
        if (!skill.name.equals("\u8ff7\u8e2a\u6b65\u6cd5") && !skill.name.equals("\u5929\u7f57\u5730\u7f51")) {
            detailLines = new String[0];
        } else {
            detailLines = SpriteRenderer.splitLine(new String[]{skill.description}, 120 / GameCanvas.charWidth);
        }
    }

    /**
     * Handles keys on the hero row of the skill screen. Keys -4 and -3 cycle activeRoleIndex and
     * wrap. With 3 members, moving right from 2 gives 0. Key -7 resets the hero and returns to
     * state 3.
     */
    static void handleSkillRoleKey(int key) {
        int length = DatabaseReaders.partyIndices.length;
        switch (key) {
            case -7:
                activeRoleIndex = 0;
                GameCanvas.setState((byte) 3);
                break;
            case -6:
            case -5:
                // The cursor is reset before refreshSkillDetail runs, so the detail always
                // describes row 0 of the new hero.
                cursorIndex = 0;
                GameCanvas.setState((byte) 42);
                refreshSkillDetail();
                break;
            case -4:
                activeRoleIndex = activeRoleIndex == length - 1 ? 0 : ++activeRoleIndex;
                break;
            case -3:
                activeRoleIndex = activeRoleIndex == 0 ? length - 1 : --activeRoleIndex;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the mastery screen. The hero row strip is always shown, followed by the list of the
     * active hero's masteries and the footer. The cursor is drawn only in states 43 and 45. For
     * example, cursorIndex 13 falls in column 3 (75 pixels right) and row 2 (40 pixels down).
     */
    public static void drawMasteryPanel() {
        int panelX = Camera.viewX + offsetX;
        int panelY = Camera.viewY + offsetY;
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        drawSmallFrame(panelX, panelY, 10500, 2);
        drawRoleTabs(panelX - 5, panelY + 9, activeRoleIndex);
        drawSkillPanel(panelX, panelY + 47, hero);
        drawSlotFrame(panelX + 38, panelY + 155, 10600);
        drawScrollArrows(-1, -1);
        if (GameCanvas.screenState == 45 || GameCanvas.screenState == 43) {
            // grid of 5 columns, 4 rows per page
            drawTabIcons(panelX + 7 + cursorIndex % 5 * 25 - 1, panelY + 48 + 29 + cursorIndex % 20 / 5 * 20 - 4, 10700);
        }
    }

    /**
     * Handles keys on the hero row of the mastery screen. Keys -4 and -3 cycle the hero and wrap.
     * Key -7 resets the hero, calls partyState.refresh, and then returns to state 3.
     */
    static void handleMasteryRoleKey(int key) {
        int length = DatabaseReaders.partyIndices.length;
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        switch (key) {
            case -7:
                {
                    activeRoleIndex = 0;
                    DatabaseReaders database = GameCanvas.instance.game;
                    database.refreshParty();
                    GameCanvas.setState((byte) 3);
                    break;
                }
            case -6:
            case -5:
                // The grid cursor starts at 5, and the same number is passed as the mastery id.
                // The detail is filled before the state change to 45.
                cursorIndex = 5;
                buildMasteryDetail(cursorIndex);
                GameCanvas.setState((byte) 45);
                break;
            case -4:
                activeRoleIndex = activeRoleIndex == length - 1 ? 0 : ++activeRoleIndex;
                break;
            case -3:
                activeRoleIndex = activeRoleIndex == 0 ? length - 1 : --activeRoleIndex;
                break;
            default:
                break;
        }
    }

    /*
     * Draws and handles input for several in-game menu screens: a talent grid for the active party
     * member with an upgrade confirmation, a two-choice equip/unequip dialog, and a paged sub-task
     * list with a detail page. Draw methods only queue sprites and text through SpriteRenderer at
     * fixed layers (10500 for panels, 10600 for text and overlays, 11000 for the confirm panel). Key
     * handlers change the shared static cursor fields and GameCanvas.screenState, and the draw methods read
     * both on the next frame. A handler that opens a dialog locks the SpriteRenderer transition and
     * its cancel path unlocks it; the dialog draw methods draw nothing until drawTransition returns
     * true.
     */
    /**
     * Either 0 or 1 in the upgrade confirmation: 0 runs the gold-paid upgrade and 1 takes the
     * PayPoint request path.
     */
    static int dialogState;

    /**
     * Places each talent by its code in a 5-wide grid with 25 px columns and 20 px rows, so code 7
     * sits in column 2, row 1 at (x+57, y+17). Only the cell whose code equals cursorIndex gets
     * the level column and the next-level cost.
     */
    static void drawSkillPanel(int x, int y, Unit unit) {
        BattleState.drawStatusIcons(x, y);
        BattleState.drawPanel(x + 5, y + 80, 140, 26, 10500);
        SpriteRenderer.addImage(9, 46, x + 65, y - 19, (byte) 0, (byte) 0, 10500);
        for (int talent = 0; talent < unit.talents.length; ++talent) {
            boolean canLevelUp;
            boolean isUnlocked;
            RefineData skill = unit.talents[talent];
            // Prerequisite 0x63 marks a talent with no parent; it is never greyed here, and
            // handleSkillKey skips its parent-level check.
            if (skill.prerequisite == 0x63) {
                BattleState.arrowRegions[skill.flagBits][0] = 0;
            } else {
                // Levels are stored per role: talentLevels is indexed through equipIds[roleIndex],
                // so one RefineData maps to a different level slot for each hero.
                isUnlocked = unit.talentLevels[skill.equipIds[unit.unitIndex]] > 0;
                RefineData defaultParent = RefineData.findByCode(skill.prerequisite, unit);
                // Learnable means the parent's level is at least this talent's rarity and
                // unit.level reaches getLevelFlag of the next level; for example, rarity 2 with
                // parent level 1 gives false whatever the unit's level is.
                canLevelUp = skill.rarity <= unit.talentLevels[defaultParent.equipIds[unit.unitIndex]] && unit.level >= skill.getLevelFlag(unit.talentLevels[skill.equipIds[unit.unitIndex]] + 1);
                // grey out skills that are neither learned nor learnable yet
                if (!isUnlocked && !canLevelUp) {
                    BattleState.arrowRegions[skill.flagBits][0] = 16;
                } else {
                    BattleState.arrowRegions[skill.flagBits][0] = 0;
                }
            }
            SpriteRenderer.addImageRegion(9, 25, x + 7 + skill.code % 5 * 25, y - 3 + skill.code / 5 * 20, 22, 0, 22, 22, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRect(9, 44, x + 10 + skill.code % 5 * 25, y + skill.code / 5 * 20, BattleState.arrowRegions[skill.flagBits], (byte) 0, (byte) 0, 10500);
            if (skill.code != BattleState.cursorIndex) continue;
            // One 11 px slot per level, stacked downward; the fill region is as tall as the
            // current level, so 2 of 3 levels gives a 22 px fill over slots at y+1, y+12 and y+23.
            for (int i = 0; i < skill.levelCount; ++i) {
                SpriteRenderer.addImageRegion(9, 79, x + 136, y + 1 + i * 11, 0, 0, 11, 11, (byte) 0, (byte) 0, 10500);
                SpriteRenderer.addImageRegion(9, 79, x + 136, y + 1, 0, 11, 11, unit.talentLevels[skill.equipIds[unit.unitIndex]] * 11, (byte) 0, (byte) 0, 10500);
                SpriteRenderer.addImage(9, 7, x + 72, y - 18, (byte) 0, (byte) 0, 10500);
                // Shows getLevelMax(level+1), which is the same gold amount handleUpgradeKey
                // checks and then deducts for the next level.
                SpriteRenderer.addNumber(skill.getLevelMax(unit.talentLevels[skill.equipIds[unit.unitIndex]] + 1), 9, 10, x + 120, y - 16, 10, 1, (byte) 0, 10500);
            }
        }
        // State 45 is the state handleUpgradeKey returns to, and in it detailLines also scrolls in
        // the lower panel.
        switch (GameCanvas.screenState) {
            case 45: {
                BattleState.drawScrollingList(BattleState.detailLines, x + 14, y + 83, 145, 20, 14326099, 10600);
            }
        }
    }

    /**
     * The six-entry position table is indexed by frameCount % 6: frames 0-1 draw rect 0, frames
     * 2-3 draw both rects, and frames 4-5 draw rect 1. Each rect is drawn twice, the second copy
     * 13 px to the right with transform byte 1.
     */
    static void drawTabIcons(int x, int y, int alpha) {
        byte[][] iconRects = new byte[][]{{0, 0, 7, 20}, {7, 0, 7, 20}};
        int[][] positions = new int[][]{{0}, {0}, {0, 1}, {0, 1}, {1}, {1}};
        int i = GMIDlet.frameCount % positions.length;
        for (int k = 0; k < positions[i].length; ++k) {
            SpriteRenderer.addImageRect(9, 26, x + 2, y - 28, iconRects[positions[i][k]], (byte) 0, (byte) 0, alpha);
            SpriteRenderer.addImageRect(9, 26, x + 2 + 13, y - 28, iconRects[positions[i][k]], (byte) 0, (byte) 1, alpha);
        }
    }

    /**
     * Moves a 20-cell cursor (5 columns by 4 rows) over the talent grid, or opens the upgrade
     * confirmation at state 43 after the tutorial, max-level and parent-level checks.
     */
    static void handleSkillKey(int key) {
        int pages = 1;
        int cols = 5;
        // 5 columns x 4 rows of skill cells
        int perPage = cols * 4 * pages;
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[BattleState.activeRoleIndex]];
        switch (key) {
            case -6:
            case -5: {
                // Searches codes 0..19 for the talent under the cursor; for any other code the
                // inner loop only skips, and a code with no talent is skipped.
                for (int i = 0; i < 20; ++i) {
                    RefineData skill = RefineData.findByCode(i, hero);
                    if (skill == null) continue;
                    for (int j = 0; j < hero.talents.length; ++j) {
                        if (BattleState.cursorIndex != skill.code) continue;
                        // While the tutorial is active, only the talent whose name matches this
                        // literal may proceed; every other talent shows the hint line and returns.
                        if (DatabaseReaders.skillTutorial && skill.name.equals("\u5de7\u53d6\u8c6a\u593a")) {
                            SpriteRenderer.setTransitionLocked(true);
                            GameCanvas.setState((byte) 43);
                            return;
                        }
                        if (DatabaseReaders.skillTutorial) {
                            GameCanvas.queueDialog(new String[]{"\u8bf7\u9009\u62e9\u6280\u80fd#B\u5de7\u53d6\u8c6a\u593a#A\u8fdb\u884c\u5b66\u4e60\u3002"});
                            return;
                        }
                        if (hero.talentLevels[skill.equipIds[hero.unitIndex]] >= skill.levelCount) {
                            GameCanvas.queueDialog(new String[]{skill.name + "\u5df2\u5230\u6700\u9ad8\u7ea7"});
                            return;
                        }
                        // The parent's level must reach this talent's rarity; the message names
                        // the parent and the level name that RefineData.getLevelName returns for
                        // that rarity.
                        if (skill.prerequisite != 0x63 && skill.rarity > hero.talentLevels[RefineData.findByCode(skill.prerequisite, hero).equipIds[hero.unitIndex]]) {
                            RefineData parent = RefineData.findByCode(skill.prerequisite, hero);
                            GameCanvas.queueDialog(new String[]{"\u9700" + parent.name + "\u4fee\u70bc" + RefineData.getLevelName(skill.rarity)});
                            return;
                        }
                        SpriteRenderer.setTransitionLocked(true);
                        GameCanvas.setState((byte) 43);
                        return;
                    }
                }
                break;
            }
            case -7:
            // Leaving the grid is blocked during the tutorial so that the player stays on the
            // required talent.
            case -11: {
                if (DatabaseReaders.skillTutorial) {
                    GameCanvas.queueDialog(new String[]{"\u8bf7\u9009\u62e9\u6280\u80fd#B\u5de7\u53d6\u8c6a\u593a#A\u8fdb\u884c\u5b66\u4e60\u3002"});
                    return;
                }
                BattleState.cursorIndex = 0;
                GameCanvas.setState((byte) 40);
                break;
            }
            case -1: {
                // Up from the top row wraps to the same column in the bottom row: 2 becomes 2+20-5
                // = 17, while 12 becomes 7.
                BattleState.cursorIndex = BattleState.cursorIndex < cols ? BattleState.cursorIndex + perPage - cols : BattleState.cursorIndex - cols;
                BattleState.buildMasteryDetail(BattleState.cursorIndex);
                break;
            }
            case -2: {
                // Down from the bottom row (cells 15-19, where 19-cursor < 5) wraps to the top row
                // of the same column: 17 becomes 17 % 5 = 2.
                BattleState.cursorIndex = perPage - 1 - BattleState.cursorIndex < cols ? BattleState.cursorIndex % cols : BattleState.cursorIndex + cols;
                BattleState.buildMasteryDetail(BattleState.cursorIndex);
                break;
            }
            case -3: {
                // Left and right step through the cells in reading order and wrap at both ends, 0
                // to 19 and 19 to 0.
                BattleState.cursorIndex = BattleState.cursorIndex == 0 ? perPage - 1 : BattleState.cursorIndex - 1;
                BattleState.buildMasteryDetail(BattleState.cursorIndex);
                break;
            }
            case -4: {
                BattleState.cursorIndex = BattleState.cursorIndex == perPage - 1 ? 0 : BattleState.cursorIndex + 1;
                BattleState.buildMasteryDetail(BattleState.cursorIndex);
                break;
            }
        }
    }

    /**
     * Centres an 80x44 box in the 208 px view, giving (viewX+64, viewY+82). The selected option
     * gets a framed box and a 14 px label from source row 26+14*scrollX; the other option uses
     * a 13 px label from row 13*i.
     */
    static void drawDialogFrame() {
        int width = 80;
        int height = 44;
        int x = Camera.viewX + (208 - width) / 2;
        int y = Camera.viewY + (208 - height) / 2;
        int layer = 10600;
        int bg = 0;
        int edgeAlpha = 3;
        if (!SpriteRenderer.drawTransition(x, y, width, height, 0, 10995554, edgeAlpha, (byte) bg, layer)) {
            return;
        }
        for (int i = 0; i < 2; ++i) {
            if (BattleState.scrollX == i) {
                SpriteRenderer.addFramedBox(9, 33, x + 2, y + 2 + BattleState.scrollX * 20, 76, 18, true, layer);
                SpriteRenderer.addImageRegion(9, 69, x + width / 2, y + 11 + BattleState.scrollX * 20, 0, 14 * BattleState.scrollX + 26, 56, 14, (byte) 4, (byte) 0, layer);
                continue;
            }
            SpriteRenderer.addImageRegion(9, 69, x + width / 2, y + 12 + i * 20, 0, 13 * i, 56, 13, (byte) 4, (byte) 0, layer);
        }
    }

    /**
     * Confirm applies or removes the chosen equipment according to where the dialog was opened
     * (GameCanvas.previousState) and scrollX, then moves to a result state: 75-78 depending on the
     * branch.
     */
    static void handleBattleKey(int key) {
        switch (key) {
            case -6:
            case -5: {
                SpriteRenderer.setTransitionLocked(true);
                switch (GameCanvas.previousState) {
                    case 38: {
                        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[BattleState.activeRoleIndex]];
                        // The equipped item's definition index is element 0 of the hero's
                        // slotIndex row.
                        Equipment equip = DatabaseReaders.equipDefs[hero.equipment[BattleState.slotIndex][0]];
                        // Only quality-17 items offer removal from the slot screen; any other item
                        // is always applied and leads to state 75 instead of 76.
                        if (equip.quality == 17 && BattleState.scrollX == 1) {
                            BattleState.buildRefineDetail(equip);
                            GameCanvas.setState((byte) 76);
                            break;
                        }
                        BattleState.buildUpgradeDetail(equip);
                        if (equip.quality == 17) {
                            GameCanvas.setState((byte) 76);
                            break;
                        }
                        GameCanvas.setState((byte) 75);
                        break;
                    }
                    case 63: 
                    case 79: {
                        boolean fromFullBagUpgrade = GameCanvas.previousState == 63;
                        // State 63 reads the entry through itemIds at cursorIndex and always
                        // applies it; state 79 reads it through itemPrices at itemCount and
                        // lets scrollX pick apply or remove.
                        short[] lst = fromFullBagUpgrade ? itemIds : itemPrices;
                        int pos = fromFullBagUpgrade ? BattleState.cursorIndex : BattleState.itemCount;
                        short[] eq = (short[])BattleState.messageQueue.elementAt(lst[pos]);
                        Equipment equip = DatabaseReaders.equipDefs[DatabaseReaders.indexOf(eq[1])];
                        if (fromFullBagUpgrade) {
                            BattleState.buildUpgradeDetail(equip);
                            GameCanvas.setState((byte) 77);
                            break;
                        }
                        if (BattleState.scrollX == 1) {
                            BattleState.buildRefineDetail(equip);
                            GameCanvas.setState((byte) 78);
                            break;
                        }
                        BattleState.buildUpgradeDetail(equip);
                        GameCanvas.setState((byte) 78);
                        break;
                    }
                }
                break;
            }
            case -7: {
                SpriteRenderer.setTransitionLocked(false);
                // Cancel unlocks the transition before handing prevState to normalizeKey, so that
                // the dialog's transition does not stay locked.
                GameCanvas.setState(GameCanvas.previousState);
                return;
            }
            case -1:
            case -2: {
                BattleState.scrollX = BattleState.scrollX == 0 ? 1 : 0;
            }
        }
    }

    /**
     * Same two-option layout as drawDialogFrame, but anchored to the panel offset at (x+50, y+81)
     * with 19 px option spacing. It is drawn at layer 11000, above the 10500 and 10600 panels
     * underneath.
     */
    static void drawConfirmPanel() {
        int x = Camera.viewX + BattleState.offsetX;
        int y = Camera.viewY + BattleState.offsetY;
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[BattleState.activeRoleIndex]];
        int layer = 11000;
        int bg = 0;
        int edgeAlpha = 3;
        if (!SpriteRenderer.drawTransition(x + 50, y + 81, 79, 44, 0, 10995554, edgeAlpha, (byte) bg, layer)) {
            return;
        }
        for (int i = 0; i < 2; ++i) {
            if (BattleState.dialogState == i) {
                SpriteRenderer.addFramedBox(9, 33, x + 52, y + 85 + BattleState.dialogState * 19, 78, 18, true, layer);
                SpriteRenderer.addImageRegion(9, 69, x + 60, y + 87 + BattleState.dialogState * 19, 0, 14 * BattleState.dialogState + 26, 56, 14, (byte) 0, (byte) 0, layer);
                continue;
            }
            SpriteRenderer.addImageRegion(9, 69, x + 61, y + 64 + 23 + i * 19, 0, 13 * i, 56, 13, (byte) 0, (byte) 0, layer);
        }
    }

    /**
     * Handles the upgrade confirmation. Option 0 raises the talent under the cursor by one level
     * for gold, and option 1 starts payment request 4; either confirm or cancel ends on state 45.
     */
    static void handleUpgradeKey(int key) {
        switch (key) {
            case -6:
            case -5: {
                Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[BattleState.activeRoleIndex]];
                RefineData skill = RefineData.findByCode(BattleState.cursorIndex, hero);
                if (skill == null) break;
                if (BattleState.dialogState == 0) {
                    // Upgrading the tutorial talent ends the tutorial before the checks run, so
                    // skillTutorial is cleared even if the upgrade then fails for level or gold.
                    if (DatabaseReaders.skillTutorial && skill.name.equals("\u5de7\u53d6\u8c6a\u593a")) {
                        DatabaseReaders.skillTutorial = false;
                        ScriptPlayer.redraw(194);
                    }
                    // Checks run in order: level against the next level's flag, then gold against
                    // the next level's cost, then the level cap. If the talent is already at its
                    // cap, no message is shown.
                    if (hero.level < skill.getLevelFlag(hero.talentLevels[skill.equipIds[hero.unitIndex]] + 1)) {
                        GameCanvas.queueDialog(new String[]{"\u9700\u8981\u4eba\u7269\u7b49\u7ea7 " + skill.getLevelFlag(hero.talentLevels[skill.equipIds[hero.unitIndex]] + 1)});
                    } else if (DatabaseReaders.gold < skill.getLevelMax(hero.talentLevels[skill.equipIds[hero.unitIndex]] + 1)) {
                        GameCanvas.queueDialog(new String[]{"\u91d1\u94b1\u4e0d\u8db3"});
                    } else if (hero.talentLevels[skill.equipIds[hero.unitIndex]] < skill.levelCount) {
                        DatabaseReaders.drawHeroEffect2(16777215, 10500);
                        // The level is increased before the cost is read, so getLevelMax(new
                        // level) equals the getLevelMax(old+1) already checked against gold; for
                        // example, going from level 1 to level 2 deducts getLevelMax(2).
                        ++hero.talentLevels[skill.equipIds[hero.unitIndex]];
                        DatabaseReaders.gold -= skill.getLevelMax(hero.talentLevels[skill.equipIds[hero.unitIndex]]);
                        hero.refreshStats();
                        if (hero.talentLevels[skill.equipIds[hero.unitIndex]] < skill.levelCount) {
                            GameCanvas.queueDialog(new String[]{skill.name + "\u5df2\u5347\u81f3" + hero.talentLevels[skill.equipIds[hero.unitIndex]] + "\u7ea7"});
                        } else {
                            GameCanvas.queueDialog(new String[]{skill.name + "\u5df2\u5347\u81f3\u6ee1\u7ea7"});
                        }
                    }
                    // Only the state-43 confirmation moves on to 45; the transition is unlocked
                    // and the cursor re-set in every case.
                    if (GameCanvas.screenState == 43) {
                        GameCanvas.setState((byte) 45);
                    }
                    SpriteRenderer.setTransitionLocked(false);
                    BattleState.buildMasteryDetail(BattleState.cursorIndex);
                    hero.refreshStats();
                    return;
                }
                // The pay option shows a message and stops unless PayPoint.sentCount[4] is
                // non-zero and eventFlags[22] equals 1.
                if (PayPoint.sentCount[4] == 0 || ScriptExpr.eventFlags[22] != 1) {
                    GameCanvas.queueDialog(new String[]{"\u6b64\u529f\u80fd\u672a\u5f00\u653e\uff01"});
                    return;
                }
                GameCanvas.instance.intro.requestPay(4);
                break;
            }
            case -11:
            case -7: {
                SpriteRenderer.setTransitionLocked(false);
                GameCanvas.setState((byte) 45);
                return;
            }
            case -1:
            case -2: {
                BattleState.dialogState = BattleState.dialogState == 0 ? 1 : 0;
            }
        }
    }

    // marker layout differs per party member
    static void drawStatusIcons(int x, int y) {
        // Branches on the hero index stored in partyIndices, not on the party slot. All three
        // layouts share their first ten pieces; hero 1 adds one pair at (x+73, y+4), and the other
        // heroes add a further pair at (x+48, y+24).
        if (DatabaseReaders.partyIndices[BattleState.activeRoleIndex] == 0) {
            SpriteRenderer.addImageRegion(9, 78, x + 24, y + 23, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 29, y + 23, 5, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 26, 10, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 35, y + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 19, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 12, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 5, 16, 0, 9, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 35, y + 5, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48, y + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54, y + 26 - 22, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48, y + 26, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54, y + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48 + 25, y + 26, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54 + 25, y + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48 + 25 + 25, y + 26, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54 + 25 + 25, y + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
        } else if (DatabaseReaders.partyIndices[BattleState.activeRoleIndex] == 1) {
            SpriteRenderer.addImageRegion(9, 78, x + 24, y + 23, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 29, y + 23, 5, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 26, 10, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 35, y + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 19, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 12, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 5, 16, 0, 9, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 35, y + 5, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48, y + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54, y + 26 - 22, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48 + 25, y + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54 + 25, y + 26 - 22, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
        } else {
            SpriteRenderer.addImageRegion(9, 78, x + 24, y + 23, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 29, y + 23, 5, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 26, 10, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 35, y + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 19, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 12, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 5, 16, 0, 9, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 35, y + 5, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48, y + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54, y + 26 - 22, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48 + 25, y + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54 + 25, y + 26 - 22, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48, y + 26 - 2, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54, y + 26 - 2, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
        }
    }

    /**
     * Draws the sub-task list page: a style-4 small frame, the list 20 px higher than the frame
     * origin, and scroll arrows with both arguments -1.
     */
    static void drawSkillPage() {
        int x = Camera.viewX + BattleState.offsetX;
        int y = Camera.viewY + BattleState.offsetY;
        BattleState.drawSmallFrame(x, y, 10500, 4);
        BattleState.drawSkillGrid(x, y - 20);
        BattleState.drawScrollArrows(-1, -1);
    }

    /**
     * The scroll bar receives the current page (cursorIndex / 5) and the page count, rounded up:
     * 12 sub-tasks gives (11)/5+1 = 3 pages, and cursor 7 is on page 1.
     */
    static void drawSkillGrid(int x, int y) {
        BattleState.drawSkillList(x + 8, y + 78);
        SpriteRenderer.addImageRegion(9, 27, x + 30, y + 50, 0, 32, 43, 16, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.addImage(9, 24, x + 80, y + 50, (byte) 0, (byte) 0, 10500);
        int cols = 5;
        BattleState.drawFrame(BattleState.cursorIndex / cols, (DatabaseReaders.subTasks.length - 1) / cols + 1, x + 165, y + 77, 120, 10500);
    }

    /**
     * Shows the 5 rows of the page that holds cursorIndex, 24 px apart. Each row's box is drawn
     * before the end-of-list check, so the first empty row still shows its box.
     */
    static void drawSkillList(int x, int y) {
        int selected;
        int cols = 5;
        int page = BattleState.cursorIndex / cols;
        for (int i = 0; i < cols; ++i) {
            BattleState.drawHeroButtons(x + 8, y + i * 24, 10500, 0);
            selected = 0;
            int index = page * cols + i;
            // Highlight colour and the cursor box appear only in state 30, so the same list can be
            // drawn without a cursor.
            if (GameCanvas.screenState == 30) {
                selected = BattleState.cursorIndex == index ? 1 : 0;
            }
            if (index >= DatabaseReaders.subTasks.length) break;
            SubTaskReader sub = DatabaseReaders.subTasks[index];
            // Sub-task state 0 shows a placeholder instead of the title, and state 3 adds a marker
            // image at x+125.
            if (sub.state == 0) {
                SpriteRenderer.addText("? ? ? ?", x + 75, y + i * 24 + 2, (byte) 3, selected != 0 ? 16777215 : 84182, 10600);
                continue;
            }
            SpriteRenderer.addText(sub.title, x + 75, y + i * 24 + 2, (byte) 3, selected != 0 ? 16777215 : 84182, 10600);
            if (sub.state != 3) continue;
            SpriteRenderer.addImage(9, 29, x + 125, y + i * 24, (byte) 0, (byte) 0, 10600);
        }
        if (GameCanvas.screenState == 30) {
            BattleState.drawHeroButtons(x + 8, y + BattleState.cursorIndex % cols * 24, 10500, 1);
        }
    }

    /**
     * Walks the sub-task list one entry at a time with wrap-around, and opens the detail page
     * (state 82) only for an in-range entry whose state is not 0.
     */
    static void handleStageKey(int key) {
        int count = DatabaseReaders.subTasks.length;
        int scrollAmt = 1;
        int cols = 5;
        switch (key) {
            case -6: 
            case -5: {
                // The range and state check here is what lets drawStageDetail index
                // subTasks[cursorIndex] directly.
                if (BattleState.cursorIndex >= count || DatabaseReaders.subTasks[BattleState.cursorIndex].state == 0) break;
                BattleState.buildQuestRewardDetail(BattleState.cursorIndex);
                GameCanvas.setState((byte) 82);
                break;
            }
            case -7: {
                BattleState.cursorIndex = 0;
                GameCanvas.setState((byte) 3);
                break;
            }
            case -1: {
                // Up from 0 wraps to the last entry, and down from the last entry wraps to 0; with
                // 4 entries, 0 goes to 3 and 3 goes to 0.
                BattleState.cursorIndex = BattleState.cursorIndex < scrollAmt ? count - 1 : BattleState.cursorIndex - scrollAmt;
                break;
            }
            case -2: {
                BattleState.cursorIndex = BattleState.cursorIndex == count - 1 ? 0 : BattleState.cursorIndex + 1;
            }
        }
    }

    /**
     * Draws the detail page of the sub-task at cursorIndex: the title, a summary box that scrolls,
     * and a reward box listing detailLines and then reward items from settingIndex on.
     */
    public static void drawStageDetail() {
        int x = Camera.viewX + BattleState.offsetX;
        int y = Camera.viewY + BattleState.offsetY;
        int layer = 10500;
        BattleState.drawSmallFrame(x, y, 10500, 3);
        BattleState.drawScrollArrows(0, 0);
        y += 55;
        SubTaskReader sub = DatabaseReaders.subTasks[BattleState.cursorIndex];
        SpriteRenderer.addOutlinedText("\u652f\u7ebf\uff1a" + sub.title, x + 75, y + 3, (byte) 3, 10577469, 0, layer);
        SpriteRenderer.addBorder(x + 18, y + 23, 140, 60, 8931074, 9991254, layer);
        // Summary wraps at 130 / wideCharWidth characters per line, so a wide character width of
        // 13 gives 10 characters a line.
        BattleState.drawScrollingList(GameCanvas.splitText(sub.summary, 130 / GameCanvas.charWidth), x + 23, y + 28, 130, 50, 16777215, layer);
        SpriteRenderer.addBorder(x + 18, y + 86, 140, 60, 9991254, 6762516, layer);
        BattleState.drawTextList(BattleState.detailLines, sub.itemRefs, sub.itemCounts, BattleState.settingIndex, x + 23, y + 91, 130, 50, layer);
    }

    // text lines come first, followed by one row per reward item
    private static void drawTextList(String[] linesA, int[] itemIds, int[] qtys, int startIndex, int x, int y, int width, int height, int layer) {
        int visibleRows = 3;
        int total = linesA.length + itemIds.length;
        int endIndex = startIndex + visibleRows;
        for (int row = 0; row < visibleRows; ++row) {
            int idx = startIndex + row;
            if (idx < linesA.length) {
                SpriteRenderer.addText(linesA[idx], x, y + row * (GameCanvas.fontHeight + 3), (byte) 0, 16777215, layer);
                continue;
            }
            // Item rows index itemIds and qtys at idx - linesA.length, and each row is an icon
            // chosen by the item's maxRarity plus "name x qty".
            Grade item = DatabaseReaders.consumableDefs[itemIds[idx - linesA.length]];
            int qty = qtys[idx - linesA.length];
            BattleState.drawIcon(x, y + row * (GameCanvas.fontHeight + 3), layer, item.maxRarity);
            SpriteRenderer.addText(item.name + "x" + qty, x + 20, y + row * (GameCanvas.fontHeight + 3), (byte) 0, 16777215, layer);
        }
        // The scroll bar gets total-3+1 positions, so 6 rows give 4 start positions, 0 to 3.
        BattleState.drawFrame(startIndex, total - visibleRows + 1, x + width - 10, y + 5, height - 10, layer);
    }

    /*
     * Static helpers for a set of in-game menu screens: a quest list with a scrollable reward panel,
     * the main submenu, the volume setting, the return-to-menu confirmation, the target list, the item
     * and shop grids, and the save/load slot list. Each screen has a draw method that queues sprites,
     * text and rectangles into SpriteRenderer at a layer number, and a key handler that updates shared
     * static cursor fields and switches GameCanvas state. Every draw positions its panel at
     * Camera.viewX/viewY plus offsetX/offsetY. Because cursorIndex, settingIndex and detailLines are
     * shared, the screen that is entered must reset or rebuild them before its draw method runs.
     */
    /**
     * A Canvas subclass, but every member shown is static, so all the screens share a single copy of
     * their cursor and scroll state.
     */







    /**
     * Selected save slot in drawRecordList and handleRecordKey, and set to 0 by the submenu before
     * it opens state 12.
     */
    static int bagPageCount;
    static boolean animating;



    /**
     * The scroll limit keeps the last page full. For example, with 4 text lines and 2 sub-task
     * items, total is 6 and 3 rows are visible, so settingIndex stops at 3.
     */
    public static void handleScrollKey(int key)
    {
        SubTaskReader subTask = DatabaseReaders.subTasks[cursorIndex];
        int visibleRows = 3;
        int total = detailLines.length + subTask.itemRefs.length;
        switch(key)
        {
        case  -7 : 
            settingIndex = 0;
            GameCanvas.setState(GameCanvas.previousState);
            break;
        case  -2: 
            if(settingIndex + visibleRows < total)
                settingIndex++;
            break;
        case  -1: 
            if(settingIndex > 0)
                settingIndex--;
            break;
        }
    }

    public static void drawDetailPanel()
    {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        int layer = 10500;
        drawLargeFrame(x, y, 10500, 5);
        drawScrollArrows(-1, -1);
        y += 55;
        drawItemList2(x, y, layer);
    }

    /**
     * Shows four quests per page, choosing the page from the cursor. For example, cursorIndex 6
     * gives page 1 and indexes 4 to 7, and indexes at or past the list length are skipped. Quests
     * of category 1 get an extra icon, and the selected row gets a pointer that bobs by one pixel
     * using menuIndex % 4 / 2.
     */
    private static void drawItemList2(int x, int y, int layer)
    {
        int length = DatabaseReaders.manualEntries.length;
        int rows = 4;
        int page = cursorIndex / rows;
        for(int row = 0; row < rows; row++)
        {
            int index = page * rows + row;
            if(index >= length)
                continue;
            int selected = index == cursorIndex ? 1 : 0;
            drawPanel(x + 25, (y - 38) + row * 32, 100, 28, layer);
            SpriteRenderer.addOutlinedText(DatabaseReaders.manualEntries[index].name, x + 75, (y - 40)+ row * 32 + (30 - GameCanvas.cellSize)/2, (byte)3, 0xbb4a00, 0xffffff, layer);
            if(DatabaseReaders.manualEntries[index].category == 1)
                SpriteRenderer.addImage(9, 29, x + 120, (y + row * 32) + 18, (byte)0, (byte)0, layer);

            if(selected != 0)
                SpriteRenderer.addImage(9, 75, x + 18, ((y + row * 32) - 26) + GMIDlet.frameCount % 4 / 2, (byte)0, (byte)0, layer + 1);
        }

        drawFrame(cursorIndex,length, x + 135, y - 26, 105, layer + 1);
        // The reward panel is overlaid only in state 86, the state that handleItemSelect enters on
        // confirm.
        if(GameCanvas.screenState == 86)
            drawDetailText(x + 13, y + 4, layer + 10);
    }

    private static void drawDetailText(int x,int y,int layer)
    {
        drawPanel(x, y - 35, 125, 110, layer);
        ManualEntry entry = DatabaseReaders.manualEntries[cursorIndex];
        drawTextList2(detailLines,entry.requiredIds,entry.prerequisiteIds, settingIndex, x + 4, y - 31, 130, 100, layer);
    }

    /**
     * Lists the text lines first and then one row per entry of count. Row index minus texts.length
     * picks both the definition id from count and the amount from the parallel array count2. The
     * row count comes from the cell size, for example 100 / (12 + 2) = 7 rows when cellSize is 12.
     * Item rows advance by cellSize + 3 rather than cellSize + 2.
     */
    private static void drawTextList2(String[] texts,int[] count,int[] count2,int start,int x,int y,int w,int h,int layer)
    {
        int rows = 100 / (GameCanvas.cellSize + 2);
        int total = texts.length + count.length;
        int end = start + rows;
        for(int row = 0; row < rows; row++)
        {
            int index = start + row;
            if(index < texts.length)
            {
                SpriteRenderer.addText(texts[index], x, y + row * (GameCanvas.cellSize + 2), (byte)0, 16777215, layer);
            } else
            if(count != null && index - texts.length < count.length)
            {
                // entries past the text lines show item icon, name and amount
                Grade grade = DatabaseReaders.consumableDefs[count[index - texts.length]];
                int count3 = count2[index - texts.length];
                drawIcon(x, y + row * (GameCanvas.cellSize + 3) + 2, layer, grade.maxRarity);
                SpriteRenderer.addText(new StringBuffer()
                    .append(grade.name).append("x").append(count3).toString(), x + 20, y + row * (GameCanvas.cellSize + 3), (byte)0, 16777215, layer);
            }
        }

        drawFrame(start, total - rows + 1, x + w - 20, y + 5, h - 10, layer);
    }

    /**
     * Uses the same rows-per-panel formula as drawTextList2, so scrolling stops where the drawn
     * list ends. For example, with 7 visible rows, 4 lines and 5 required items, settingIndex
     * ranges from 0 to 2.
     */
    public static void scrollItemDetail(int key)
    {
        ManualEntry entry = DatabaseReaders.manualEntries[cursorIndex];
        int visibleRows = 100 / (GameCanvas.cellSize + 2);
        int total = detailLines.length +entry.requiredIds.length;
        switch(key)
        {
        case  -7 : 
            settingIndex = 0;
            GameCanvas.setState(GameCanvas.previousState);
            break;
        case  -2: 
            if(settingIndex + visibleRows < total)
                settingIndex++;
            break;
        case  -1: 
            if(settingIndex > 0)
                settingIndex--;
            break;
        }
    }

    /**
     * Moving the cursor clamps at both ends instead of wrapping. Confirming builds the reward
     * lines before the next draw shows them in state 86.
     */
    public static void handleItemSelect(int key)
    {
        int length = DatabaseReaders.manualEntries.length;
        int end = settingIndex + Math.min(4, length - settingIndex);
        switch(key)
        {
        case  -7 : 
                GameCanvas.setState((byte)3);
            break;
        case  -5:
        case  -6: 
            GameCanvas.setState((byte)86);
            buildItemDescription(cursorIndex);
            break;
        case  -2 : 
                cursorIndex = cursorIndex == length - 1 ? length - 1 : ++cursorIndex;
            break;
        case  -1: 
                cursorIndex = cursorIndex == 0 ? 0 : --cursorIndex;
            break;
        }
    }

    /**
     * Only the header, the silver amount taken from entry.group, the experience taken from
     * entry.value and an items header are built here. The item rows themselves are added during
     * drawing from entry.requiredIds.
     */
    static void buildItemDescription(int index)
    {
        ManualEntry entry = DatabaseReaders.manualEntries[index];
        Vector vector = new Vector();
        vector.addElement("任务奖励：");
        vector.addElement(new StringBuffer().append("银两：").append(entry.group).toString());
        vector.addElement(new StringBuffer().append("经验：").append(entry.value).toString());
        vector.addElement("物品：");
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    public static void drawItemPanel()
    {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        drawLargeFrame(x, y, 10500, 6);
        drawMenuButtons(x + 75, y + 68, shopIndex);
        drawScrollArrows(-1, -1);
    }

    /**
     * Each row label is a 50x16 region of image 112. The row's frame number times 16 gives the
     * source y, and the source x is 0 for the selected row and 50 otherwise. For example, row 2
     * unselected reads from (50, 96).
     */
    public static void drawMenuButtons(int x, int y, int selected)
    {
        int[] rowFrames = {
            0, 5, 6, 7
        };
        for(int i = 0; i < rowFrames.length; i++) {
            if(i == selected) {
                drawHeroButtons(x - 54, y + selected * 24 + 16, 10500, 1);
                SpriteRenderer.addImageRegion(9, 112, x - 25, y + selected * 24 - 31, 0, rowFrames[selected] * 16, 50, 16, (byte)0, (byte)0, 10550);
            } else {
                drawHeroButtons(x - 54, y + i * 24 + 16, 10500, 0);
                SpriteRenderer.addImageRegion(9, 112, x - 25, y + i * 24 - 31, 50, rowFrames[i] * 16, 50, 16, (byte)0, (byte)0, 10550);
            }
        }
    }

    /**
     * Volume moves in steps of 12. The field is clamped to the range 0 to 84 after setVolume runs,
     * which gives at most 7 bars in drawCounter.
     */
    static void handleMusicKey(int key)
    {
        switch(key)
        {
        case  -7 : 
        case  -5 : 
        case  -6 : 
            GameCanvas.setState(GameCanvas.previousState);
            break;
        case  -4: 
            MusicPlayer.setVolume(MusicPlayer.volume + 12);
            break;
        case  -3: 
            MusicPlayer.setVolume(MusicPlayer.volume - 12);
            break;
        }
        MusicPlayer.volume = Math.max(Math.min(MusicPlayer.volume, 84), 0);
    }

    /**
     * Same stepping as handleMusicKey, but the clamp is 96 and every exit key goes to state 2.
     */
    static void handleVolumeKey(int key)
    {
        switch(key)
        {
        case  -7 : 
            GameCanvas.setState((byte)2);
            break;
        case  -6 : 
        case  -5 : 
            GameCanvas.setState((byte)2);
            break;
        case  -4: 
            MusicPlayer.setVolume(MusicPlayer.volume + 12);
            break;
        case  -3: 
            MusicPlayer.setVolume(MusicPlayer.volume - 12);
            break;
        }
        MusicPlayer.volume = Math.max(Math.min(MusicPlayer.volume, 96), 0);
    }

    public static void drawCounter()
    {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        drawFrameBorders(x - 6, y, 10500);
        SpriteRenderer.addImageRegion(9, 70, x + 54, y - 6, 0, 0, 44, 14, (byte)0, (byte)0, 10500);
        for(int i = 0; i < 7; i++)
            SpriteRenderer.addImageRegion(9, 67, x + 41 + i * 10, y + 115, i * 7, 0, 7, 47, (byte)2, (byte)0, 10500);

        // One bar is drawn per full 12 volume units. For example, volume 36 draws 3 bars over the
        // 7 empty slots.
        for(int i = 0; i < MusicPlayer.volume / 12; i++)
            SpriteRenderer.addImageRegion(9, 67, (x + 42) + i * 10, (y + 114), 49 + i * 6, 0, 5, 47, (byte)2, (byte)0, 10500);

        drawScrollArrows(-1, -1);
    }

    /**
     * Key -2 wraps past the last entry to 0 and key -1 wraps from 0 to the last entry. Confirming
     * opens the state that matches shopIndex, and bagPageCount is reset before state 12 opens.
     */
    static void handleSubmenuKey(int key)
    {
        switch(key)
        {
        case  -7 : 
            shopIndex = 0;
            GameCanvas.setState((byte)3);
            break;
        case  -5:
        case  -6 : 
            switch(shopIndex)
            {
            default:
                break;
            case -7:
                GameCanvas.setState((byte)29);
                break;
            case  0: 
                bagPageCount = 0;
                GameCanvas.setState((byte)12);
                break;
            case  1: 
                GameCanvas.setState((byte)5);
                break;
            case  2: 
                GameCanvas.setState((byte)62);
                break;
            case  3: 
                GameCanvas.setState((byte)71);
                break;
            }
            break;
        case  -2 : 
            shopIndex = shopIndex == menuItemMap.length - 1 ? 0 : ++shopIndex;
            break;
        case  -1: 
            shopIndex = shopIndex == 0 ? menuItemMap.length - 1 : --shopIndex;
            break;
        }
    }

    static void drawConfirmDialog()
    {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        int w = 125;
        int h = 88;
        int layer = 10700;
        // Centres the 125-wide frame in a 150-wide area: (150 - 125) / 2 = 12 pixels from x.
        drawFrame(x + (150 - w) / 2, y + 21, w, h, layer);
        SpriteRenderer.addText("确定要返回", x + 74, y + h / 2 - 14, (byte)3, 16777215, layer);
        SpriteRenderer.addText("主菜单？", x + 77, y + 8 + h / 2, (byte)3, 16777215, layer);
        SpriteRenderer.addImageRegion(9, 16, x + (150 - w) / 2 + 2, y + 20 + h, 0, 0, 44, 17, (byte)2, (byte)0, layer);
        SpriteRenderer.addImageRegion(9, 16, (x + (150 - w) / 2 + w) - 2, y + 20 + h, 56, 0, 44, 17, (byte)8, (byte)0, layer);
    }

    /**
     * Cancel returns to state 29. Confirm clears menuIndex and hands the transition to
     * DatabaseReaders.instance.scheduleAction.
     */
    static void handleBackKey(int key)
    {
        switch(key)
        {
        case  -7 : 
            GameCanvas.setState((byte)29);
            break;
        case  -5:
        case  -6 : 
            menuIndex = 0;
            DatabaseReaders.instance.scheduleAction((byte)5, (byte)2);
            break;
        }
    }

    /**
     * The panels, detail text, target data and arrows are queued before the row loop because that
     * loop returns early once it passes the last target.
     */
    static void drawSlotPanel()
    {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        int layer = 10500;
        drawSmallFrame(x, y, 10500, 3);
        Unit unit = BattleScreen.units[BattleScreen.activeIndex];
        UnitData target = unit.attackTargets[cursorIndex];
        char[][] cs = new char[2][];
        drawPanel(x + 5, (y + 48) + 78, 140, 28, layer);
        drawScrollingList(detailLines, x + 17, (y + 50) + 78, 133, 26, 14326099, 10500);
        drawUnitBars(target, x + 2 + 38, y + 156, 72, 36, 10601);
        drawXpBar(x + 140, y + 30, unit);
        drawScrollArrows(-1, -1);
        for(int i = 0; i < 4; i++)
        {
            SpriteRenderer.addImageRegion(9, 3, x + 5, (y + 32) + i * 24, 0, 0, 20, 20, (byte)0, (byte)0, 10500);
            drawHeroButtons(x + 27, (y + 79) + i * 24, layer, 0);
        }
        for(int i = 0; i < 4; i++)
        {
            // Four targets per page. For example, cursorIndex 5 draws indexes 4 to 7.
            int index = cursorIndex / 4 * 4 + i;
            if(index >= unit.attackTargets.length)
                return;
            UnitData entry = unit.attackTargets[index];
            int colorIndex = 0;
            int selected = cursorIndex % 4 == i ? 1 : 0;
            SpriteRenderer.addText(copyText(entry.name), x + 82, (y + (index % 4) * 24) + 33, (byte)3, selected != 0 ? 16711680 : 255, 10600);
            if(selected == 0)
            {
                // Element 0 of the shared colour row is overwritten before each draw: 16 for
                // normal rows and 0 for the selected row.
                iconRegions[entry.targetKind][0] = 16;
                SpriteRenderer.addImageRect(9, 44, x + 7, (y + i * 24) + 34, iconRegions[entry.targetKind], (byte)0, (byte)0, 10600);
            } else
            {
                iconRegions[entry.targetKind][0] = 0;
                drawHeroButtons(x + 27, (y + 79) + (cursorIndex % 4) * 24, 10500, 1);
                SpriteRenderer.addImageRect(9, 44, x + 7, (y + i * 24) + 34, iconRegions[entry.targetKind], (byte)0, (byte)0, 10600);
            }
        }
    }

    /**
     * Returns a substring that spans the whole text.
     */
    static String copyText(String text)
    {
        return text.substring(0, text.length());
    }

    /**
     * Both directions wrap around the target list, and the detail text is reloaded after every
     * move.
     */
    static void moveSlot(Unit unit,int key)
    {
        int length = unit.attackTargets.length;
        int half = length / 3;
        int step = 1;
        int rows = 4;
        switch(key)
        {
        case  -2:
            cursorIndex = cursorIndex + 1 >= length ? 0 : cursorIndex + step;
            break;
        case  -1: 
            cursorIndex = cursorIndex < step ? length - 1 : cursorIndex - step;
            break;
        }
        loadDetails();
    }

    /**
     * Treats the grid as 35 cells (7 x 5) whatever the length of itemIds. Key -2 moves down by 7,
     * and from the last row it wraps to the top with the same column, so cell 30 goes to 2. Key -1
     * from the top row adds 28, so cell 3 goes to 31.
     */
    static void handleGridKey(int key)
    {
        int length = itemIds.length;
        int columns = 1;
        int rows = 7;
        int pages = 5;
        switch(key)
        {
        case  -5:
        case  -6: 
            // The confirmed cell is kept in lastWIndex before the cursor is reset.
            lastWIndex = cursorIndex;
            cursorIndex = 0;
            break;
        case  -7:
            cursorIndex = 0;
            break;
        case  -4 : 
            cursorIndex = cursorIndex == rows * pages - columns ? 0 : ++cursorIndex;
            refreshDetail();
            break;
        case  -3: 
            cursorIndex = cursorIndex == 0 ? rows * pages - columns : --cursorIndex;
            refreshDetail();
            break;
        case  -2 : 
            cursorIndex = rows * pages - 1 - cursorIndex < rows ? cursorIndex % rows : cursorIndex + rows;
            refreshDetail();
            break;
        case  -1: 
            cursorIndex = cursorIndex < rows ? cursorIndex + rows * (pages - 1) : cursorIndex - rows;
            refreshDetail();
            break;
        }
        
    }


    static void drawInventoryGrid()
    {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        int columns = 7;
        int cell = 20;
        int rowHeight = 24;
        int layer = 10500;
        drawSlotFrame(x + 7 + 38, y + 155, 10500);
        drawSmallFrame(x, y, 10500, 7);
        drawGrid(x + 4, y + 31, cell, rowHeight, 35, columns, layer);
        // The highlight comes from the second 20-pixel column of image 3. For example, cursorIndex
        // 9 lands in column 2, row 1, at x + 44 and y + 55.
        SpriteRenderer.addImageRegion(9, 3, x + 4 + (cursorIndex % 7) * cell, (y + 31) + (cursorIndex / 7) * rowHeight, cell, 0, cell, cell, (byte)0, (byte)0, layer);
        for(int i = 0; i < itemIds.length; i++)
            drawItemSlot(x + 4 + 2 + (i % columns) * cell, (y + 31) + 2 + (i / columns) * rowHeight, i, true, layer, false);

        drawScrollArrows(-1, -1);
    }

    /**
     * Same 7 x 5 navigation as handleGridKey, with factor multiplying the row count. Every move
     * refreshes the detail lines.
     */
    static void handleGridKeyAlt(int key)
    {
        int length = itemIds.length;
        int factor = 1;
        int columns = 7;
        int rows = 5;
        switch(key)
        {
        case  -4 : 
            cursorIndex = cursorIndex == columns * rows * factor - 1 ? 0 : ++cursorIndex;
            refreshDetail();
            break;
        case  -3: 
            cursorIndex = cursorIndex == 0 ? columns * rows * factor - 1 : --cursorIndex;
            refreshDetail();
            break;
        case  -2 : 
            cursorIndex = columns * rows * factor - 1 - cursorIndex < columns ? cursorIndex % columns : cursorIndex + columns;
            refreshDetail();
            break;
        case  -1: 
            cursorIndex = cursorIndex < columns ? cursorIndex + columns * (rows * factor - 1) : cursorIndex - columns;
            refreshDetail();
            break;
        }
    }


    static void drawRecordList()
    {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        drawFrameBorders(x - 5, y, 10500);
        int width = 111;
        int height = 42;
        int listX = x + 75 - width / 2;
        int listY = y + 23;
        int rowGap = 50;
        // Slots are stacked 50 pixels apart. The selected slot is filled black with a coloured
        // outline, and the other slots invert those colours.
        for(int i = 0; i < SaveStore.slotCount; i++)
        {
            boolean selected = i == bagPageCount;
            SpriteRenderer.addRoundRect(listX, listY+ 15 + rowGap * i, width + 2, height + 2, 4, 4, true, (byte)0, selected ? 0x0 : 0xe3d5a1, 10500);
            SpriteRenderer.addRoundRect(listX - 2, listY+ 15 + rowGap * i - 2, width + 4, height + 4, 4, 4, false, (byte)0, !selected ? 0x0 : 0xe3d5a1, 10500);
            String mapTitle = DatabaseReaders.mapView.name;
            for(int j = 0; j < 2; j++)
            {
                String stamp = new StringBuffer().append(SaveStore.slotDates[i][0])
                        .append("月").append(SaveStore.slotDates[i][1])
                        .append("日").append(SaveStore.slotDates[i][2])
                        .append("时").append(SaveStore.slotDates[i][3])
                        .append("分").toString();
                    if(SaveStore.slotPartyIndices[i] != null)
                    {
                        SpriteRenderer.addText(SaveStore.slotNames[i], listX + 105, listY +  52 + rowGap * i, (byte) 7, selected ? 0xffffff : 0x0, 10500);
                        SpriteRenderer.addText(stamp, listX + 45, listY + rowGap * i + 15 + 12, (byte) 4, selected ? 0xffffff : 0x0, 10500);
                    }
            }

            // A first time field of 0 marks an empty slot, which shows a placeholder instead of
            // digits.
            if(SaveStore.slotDates[i][0] == 0)
                SpriteRenderer.addText("无记录", listX + width / 2, listY + height / 2+ rowGap * i + 20, (byte) 4, selected ? 0xffffff : 0x0, 10500);
            else
                drawDigits(SaveStore.slotDates[i], listX + 80, listY + 68 + rowGap * i, 10500, selected);
        }

        // Set by handleRecordKey. The bar grows by (60 - 4) * animTimer / 10, so animTimer 5 gives
        // 28 pixels. SaveStore.slotOperation is called on each of the 11 frames, and then the
        // animation stops.
        if(animating)
        {
            // progress bar advanced one step per frame until it is full
            int barWidth = 60;
            SpriteRenderer.addRect(x + 75 - barWidth / 2, (y + 158) - 3, barWidth, 6, true, (byte)2, 0xc3883b, 20500);
            SpriteRenderer.addRect((x + 75 - barWidth / 2)+ 2, ((y + 158) - 3)- 1, (barWidth - 4) * animTimer / 10, 4, true, (byte)2, 0x482300, 20500);
            SaveStore.slotOperation(bagPageCount, animTimer);
            if(++animTimer > 10)
            {
                animTimer = 0;
                animating = false;
            }
        }
        drawScrollArrows(-1, -1);
    }

    /**
     * With dual true, confirming only starts the animation that drawRecordList runs. Otherwise it
     * loads the chosen slot.
     */
    static void handleRecordKey(int key,boolean dual)
    {
        switch(key)
        {
        case  -7:
            // When returning to state 2, image pack 6 is loaded first.
            if(GameCanvas.previousState == 2)
                SpriteRenderer.loadPack(6);
            GameCanvas.setState(GameCanvas.previousState);
            break;
        case  -5:
        case  -6: 
            if(dual)
            {
                animating = true;
            } else
            {
                // A slot whose second time field is 0 cannot be loaded, so the code shows a
                // one-line message and stays on this screen.
                if(SaveStore.slotDates[bagPageCount][1] == 0)
                {
                    GameCanvas.queueDialog(new String[] {
                        "\u6CA1\u6709\u5B58\u6863"
                    });
                    return;
                }
                // Stores the slot index in pendingMusic, loads resources, schedules timer task 6,
                // enters state 1 and flags a pending script.
                DatabaseReaders.pendingMusic = (byte)bagPageCount;
                SpriteRenderer.loadPackSubset(10, new String[] {
                    "0"
                });
                ResourceLoader.loadFaces(new String[] {
                    "0"
                });
                DatabaseReaders.instance.scheduleTimerTask((byte)6);
                GameCanvas.setState((byte)1);
                DatabaseReaders.scriptPending = true;
            }
            break;
        case  -2: 
            // Both directions wrap over SaveStore.slotCount. For example, with 3 slots, -1 from slot
            // 0 gives (0 + 3 - 1) % 3 = 2.
            bagPageCount = (bagPageCount + 1) % SaveStore.slotCount;
            break;
        case  -1 : 
            bagPageCount = (bagPageCount + SaveStore.slotCount - 1) % SaveStore.slotCount;
            break;
        }
        
    }


    static void drawDigits(byte[] digits,int x,int y,int layer,boolean selected)
    {
        // splits the four two-digit time fields into single digits with separator codes
        int[] parts = new int[11];
        // Each field becomes its tens and ones digits. For example, 9 becomes 0 and 9, and 23
        // becomes 2 and 3. Codes 11, -1 and 10 sit between the fields, and negative entries are
        // skipped by the loop.
        parts[0] = digits[0] / 10;
        parts[1] = digits[0] % 10;
        parts[2] = 11;
        parts[3] = digits[1] / 10;
        parts[4] = digits[1] % 10;
        parts[5] = -1;
        parts[6] = digits[2] / 10;
        parts[7] = digits[2] % 10;
        parts[8] = 10;
        parts[9] = digits[3] / 10;
        parts[10] = digits[3] % 10;
        for(int i = 0; i < parts.length; i++)
        {
            if(parts[i] < 0)
                continue;
        }

    }

    /**
     * Kind 1 prices come from equipDefs and kind 0 prices from consumableDefs, each scaled as
     * sortOrder * sortIndex / 100. For example, 200 at rating 80 gives 160. Any other kind prices at
     * 0.
     */
    static int itemPrice(short[] item)
    {
        byte kind = DatabaseReaders.kindOf(item[1]);
        short index = DatabaseReaders.indexOf(item[1]);
        DatabaseReaders.itemOfSlot(item);
        switch(kind)
        {
        default:
            break;
        case  1: 
            return DatabaseReaders.equipDefs[index].sortOrder * sortIndex / 100;

        case  0: 
            return DatabaseReaders.consumableDefs[index].sortOrder * sortIndex / 100;

        }
        return 0;
    }

    /**
     * Creates one stack of count 1 for each category. The order array is the identity 0 to n-1, so
     * the grid shows the categories in the given order. State 108 is entered only when no level is
     * loading and the current state is not 50.
     */
    static void openShop(int mode,short[] categories,int rating)
    {
        Vector vector = new Vector();
        sortIndex = rating;
        short[] order = new short[categories.length];
        for(int i = 0; i < categories.length; i++)
        {
            vector.addElement(DatabaseReaders.newItemStack(mode, categories[i], 1));
            order[i] = (short)i;
        }

        initSpriteTable(Camera.viewX + 32, Camera.viewY + 147, 170, 30);
        setItemList(vector, order, true);
        if(!DatabaseReaders.levelLoading && GameCanvas.screenState != 50)
            GameCanvas.setState((byte)108);
    }

    static void drawShopPanel2()
    {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        int columns = 7;
        int cell = 20;
        int rowHeight = 24;
        int layer = 10500;
        drawSlotFrame(x + 7 + 38, y + 155, layer);
        drawSmallFrame(x, y, 10500, 7);
        drawGrid(x + 6, y + 30, cell, rowHeight, 35, columns, layer);
        // The cursor highlight is drawn only in state 53. flagEnabled is forwarded to every slot.
        if(GameCanvas.screenState == 53)
            SpriteRenderer.addImageRegion(9, 3, x + 7 + (cursorIndex % columns) * cell, (y + 30) + (cursorIndex / columns) * rowHeight, cell, 0, cell, cell, (byte)0, (byte)0, layer);
        for(int i = 0; i < itemIds.length; i++)
            drawItemSlot(x + 7 + 2 + (i % columns) * cell, (y + 30) + 2 + (i / columns) * rowHeight, itemIds[i], true, layer, flagEnabled);

        drawScrollArrows(-1, -1);
    }

    /**
     * An empty cell clears the detail lines. Otherwise itemIds maps the cell to the stack in
     * messageQueue, and the item kind in element 1 decides which detail builder runs.
     */
    static void refreshDetail()
    {
        if(cursorIndex >= itemIds.length)
        {
            detailLines = new String[0];
            return;
        }
        short[] item = (short[])messageQueue.elementAt(itemIds[cursorIndex]);
        switch(DatabaseReaders.kindOf(item[1]))
        {
        default:
            break;
        case  1: 
            // The grid cell index, not the item, is passed on.
            buildBagItemDetail(cursorIndex);
            break;

        case  0: 
            showItemInfo(item);
            break;
        }
    }

    /**
     * Builds, in order, the name, an extra line only when the item is not usable, the category
     * name and the label. The result then goes through setNonEmptyLines.
     */
    static void showItemInfo(short[] item)
    {
        ItemCategory category = DatabaseReaders.consumableDefs[DatabaseReaders.indexOf(item[1])];
        Vector vector = new Vector();
        vector.addElement(((Grade) (category)).name);
        if(!category.usable)
            vector.addElement("不消耗出手");
        vector.addElement(category.getCategoryName());
        vector.addElement(((Grade) (category)).label);
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
        setNonEmptyLines(detailLines);
    }

    /**
     * Navigation matches handleGridKey because columns is 1. Confirming on a cell past the end of
     * itemIds does nothing, so only occupied cells reach selectItem. Cancel resets the cursor and
     * enters state 109.
     */
    static void handleItemKey(int key)
    {
        int columns = 1;
        int rows = 7;
        int pages = 5;
        switch(key)
        {
        case  -5:
        case  -6: 
            if(cursorIndex >= itemIds.length)
                return;
            lastWIndex = cursorIndex;
            selectItem(itemIds[cursorIndex], true);
            break;
        case  -7 : 
            cursorIndex = 0;
            GameCanvas.setState((byte)109);
            break;
        case  -4 : 
            cursorIndex = cursorIndex == rows * pages * columns - columns ? 0 : ++cursorIndex;
            refreshDetail();
            break;
        case  -3: 
            cursorIndex = cursorIndex == 0 ? rows * pages * columns - columns : --cursorIndex;
            refreshDetail();
            break;
        case  -2 : 
            cursorIndex = rows * pages * columns - 1 - cursorIndex < rows ? cursorIndex % rows : cursorIndex + rows;
            refreshDetail();
            break;
        case  -1: 
            cursorIndex = cursorIndex < rows ? cursorIndex + rows * (pages * columns - 1) : cursorIndex - rows;
            refreshDetail();
            break;
        }
        
    }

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
    // Shop and item list screens: key handling, item detail text, and the drawing helpers for
    // panels, frames and grids.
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
        Camera.entities = null;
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
     * Draws image 35 centred on the bottom edge of the view with anchor 5.
     */
    private static void drawTitleBar(int color) {
        SpriteRenderer.addImage(9, 35, Camera.viewX + Camera.screenWidth / 2, Camera.viewY + Camera.screenHeight, (byte) 5, (byte) 0, color);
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


    /*
     * Holds two unrelated sets of code. The first is static helpers that queue scrolling text,
     * colour-coded glyph rows, wrapped text, a scrollbar frame and random sprite positions into
     * SpriteRenderer, and that load the sectioned texts of /gameInfo.txt. The scrolling helpers share
     * the static pause counter pageColumns and the offsets iconSizeX, iconSizeY and hitCount, so only one
     * scrolling widget at a time animates consistently. The second is a full-screen Canvas. On
     * construction it derives a 16-byte key and decrypts resourceData with an RC4 keystream keyed by a
     * SHA-1 digest, checking a trailing SHA-1. It then fills resourceStrings and builds a centred
     * image. After startGameThread, run repaints every frameDelay of counted time until durationMillis
     * is reached, then raises checkCounter, which loadResource requires to be at least 1, and restarts
     * the MIDlet.
     */
   /**
    * Vertical scroll offset shared by drawScrollingList and drawScrollingColumns.
    */
   static int iconSizeX;
   /**
    * Horizontal scroll offset shared by drawScrollingText and drawScrollingChars.
    */
   static int iconSizeY;
   /**
    * Index of the list line currently scrolled to the top in drawScrollingList.
    */
   static int hitCount;
   private int frameCounter = 0;
   private long durationMillis;
   private static long elapsedMillis;
   private static MIDlet midlet;
   private Image backBuffer;
   private byte formatVersion = 2;
   private int animStep;
   private int drawOffset;
   /**
    * digestA, digestB, barWidth, digestD and digestE are the five SHA-1 chaining words, with
    * barWidth third.
    */
   private int digestA;
   private int digestB;
   private int barWidth;
   private int digestD;
   private int digestE;
   /**
    * Counts bits already compressed, since each block adds 512.
    */
   private long byteCount;
   /**
    * Number of pending bytes in blockBuffer that are not yet compressed.
    */
   private int bufferLength;
   private byte[] blockBuffer;
   private int[] rankTable;

   /**
    * Clips to a 20-pixel strip and, once the pause ends, moves the text left by pageRows per
    * frame. When its right edge passes x, the text restarts at the box's right edge. For example,
    * 5 characters at wideCharWidth 12 are 60 wide, so the offset wraps to width once it reaches
    * -60. Unlike drawScrollingChars, it scrolls even when the text fits.
    */
   public static void drawScrollingText(String text, int x, int y, int width, int color, int layer) {
      SpriteRenderer.addClipRect(x, y, width, 20, layer);
      // A held key restarts the 20-frame pause with the offset at zero, so the text shows from its
      // start.
      if(GameCanvas.keyHeld) {
         pageColumns = 20;
         iconSizeY = 0;
      }

      if(pageColumns > 0) {
         --pageColumns;
      }

      if(pageColumns == 0) {
         iconSizeY -= pageRows;
         if(iconSizeY <= -(text.length() * GameCanvas.charWidth)) {
            iconSizeY = width;
         }
      }

      SpriteRenderer.addText(text, x + iconSizeY, y, (byte)0, color, layer);
      // Restores the full 208x208 view clip so later items queued on the same layer are not cut to
      // the strip.
      SpriteRenderer.addClipRect(Camera.viewX, Camera.viewY, 208, 208, layer);
   }

   public static void drawScrollingChars(char[][] chars, int x, int y, int width, int layer) {
      SpriteRenderer.addClipRect(x, y, width, 20, layer);
      if(GameCanvas.keyHeld) {
         pageColumns = 20;
         iconSizeY = 0;
      }

      if(pageColumns > 0) {
         --pageColumns;
      }

      // Only scrolls when the glyph row is wider than the box; otherwise the row stays at x.
      if(pageColumns == 0 && chars[0].length * GameCanvas.charWidth > width) {
         iconSizeY -= pageRows;
         if(iconSizeY <= -(chars[0].length * GameCanvas.charWidth)) {
            iconSizeY = width;
         }
      }

      SpriteRenderer.addCharGrid(chars, x + iconSizeY, y, GameCanvas.charWidth, GameCanvas.fontHeight, chars[0].length, (byte)0, layer);
      SpriteRenderer.addClipRect(Camera.viewX, Camera.viewY, 208, 208, layer);
   }

   public static void drawScrollingList(String[] lines, int x, int y, int width, int height, int color, int layer) {
      if(lines != null) {
         // Integer division drops a partial row, and computeSpacing then spreads the leftover
         // height as row spacing.
         int visibleRows = height / GameCanvas.fontHeight;
         int spacing = GameCanvas.lineSpacing(visibleRows, height);
         SpriteRenderer.addClipRect(x, y, width, visibleRows * (spacing + GameCanvas.fontHeight), layer);
         int count = lines.length;
         if(GameCanvas.keyHeld) {
            pageColumns = 20;
            iconSizeX = 0;
            hitCount = 0;
         }

         if(pageColumns > 0) {
            --pageColumns;
         }

         // Only scrolls when more lines exist than fit. Each step adds pageRows, and after one row
         // pitch hitCount advances, wrapping to 0 after the last line.
         if(pageColumns == 0 && count > visibleRows) {
            iconSizeX += pageRows;
            if(iconSizeX > spacing + GameCanvas.fontHeight) {
               if(hitCount + 1 < count) {
                  ++hitCount;
               } else {
                  hitCount = 0;
               }

               // pause again at the start of every page
               if(hitCount % visibleRows == 0) {
                  pageColumns = 20;
               }

               iconSizeX = 0;
            }
         }

         int scrollPos = iconSizeX + hitCount * (GameCanvas.fontHeight + spacing);

         for(int i = 0; i < count; ++i) {
            // Every line is queued and the clip hides those outside the box; spacing / 2 centres
            // each line in its pitch.
            SpriteRenderer.addText(lines[i], x, y + i * (spacing + GameCanvas.fontHeight) - scrollPos + spacing / 2, (byte)0, color, layer);
         }

         SpriteRenderer.addClipRect(Camera.viewX, Camera.viewY, 208, 208, layer);
      }
   }

   /**
    * Uses a fixed 17-pixel line height and scrolls upward only when the text has more lines than
    * fit in height. A perLine of -1 means lines end at backslashes.
    */
   public static void drawScrollingColumns(char[][] chars, int x, int y, int width, int height, int perLine, int layer) {
      SpriteRenderer.addClipRect(x, y, width, height, layer);
      int visibleRows = height / 17;
      int lineCount;
      int i;
      if(perLine == -1) {
         // lines are separated by backslashes
         lineCount = 1;

         for(i = 0; i < chars[0].length; ++i) {
            if(chars[0][i] == 92) {
               ++lineCount;
            }
         }
      } else {
         // Rounds up, so 25 characters at 10 per line make 3 lines.
         lineCount = (chars[0].length + perLine - 1) / perLine;
      }

      if(GameCanvas.keyHeld) {
         pageColumns = 20;
         iconSizeX = 0;
      }

      if(lineCount > visibleRows) {
         if(pageColumns > 0) {
            --pageColumns;
         }

         if(pageColumns == 0) {
            // Advances only on every fourth GameCanvas frame, so this scrolls slower than the
            // other helpers.
            if(GameCanvas.tickCount % 4 == 0) {
               iconSizeX += pageRows;
            }

            // After all lines have passed, -height - 5 moves the first line to 5 pixels below the
            // box's bottom, so the text scrolls in again from below.
            if(iconSizeX >= 17 * lineCount) {
               iconSizeX = -height - 5;
            }
         }
      }

      SpriteRenderer.addCharGrid(chars, x, y - iconSizeX, GameCanvas.charWidth, 17, perLine, (byte)0, layer);
      SpriteRenderer.addClipRect(Camera.viewX, Camera.viewY, 208, 208, layer);
   }

   /**
    * Cuts the text into chunks of exactly charsPerLine characters with no regard to words, and
    * returns the line count. charsPerLine must be positive. An empty string still counts one line.
    * For example, 25 characters at 10 per line give 3 lines, the last of 5 characters.
    */
   public static int drawWrappedText(String text, int x, int y, int lineHeight, int color, int layer, int charsPerLine, byte anchor) {
      int start = 0;
      int lines = 0;
      int length = text.length();

      int end;
      do {
         end = Math.min(start + charsPerLine, length);
         SpriteRenderer.addText(text.substring(start, end), x, y + lines * lineHeight, anchor, color, layer);
         start = end;
         ++lines;
      } while(end < length);

      return lines;
   }

   // "#X" in the markup switches the colour code to X for the following characters
   public static void splitColorMarkup(String markup, char[][] out) {
      // Fills out[0] with the visible characters and out[1] with each one's colour code, which
      // defaults to 'A'. Each '#' removes two characters from the count, so "ab#Bcd" gives abcd
      // coloured A, A, B, B.
      int length = markup.length();
      int count;
      if((count = length) == 1) {
         out[0] = new char[1];
         out[1] = new char[1];
         out[0][0] = markup.charAt(0);
         out[1][0] = 65;
      } else {
         for(int i = 0; i < length; ++i) {
            if(markup.charAt(i) == 35) {
               count -= 2;
            }
         }

         out[0] = new char[count];
         out[1] = new char[count];
         int pos = 0;
         char color = 65;

         for(int i = 0; i < length; ++i) {
            char ch = markup.charAt(i);
            if(ch == 35) {
               color = markup.charAt(++i);
            } else {
               out[0][pos] = ch;
               out[1][pos] = color;
               ++pos;
            }
         }
      }

   }

   /**
    * Same parsing as splitColorMarkup but returns a new array and has no single-character branch.
    */
   public static char[][] parseColorMarkup(String markup) {
      char[][] result = new char[2][];
      int length = markup.length();

      int count = length;
      for(int i = 0; i < length; ++i) {
         if(markup.charAt(i) == 35) {
            count -= 2;
         }
      }

      result[0] = new char[count];
      result[1] = new char[count];
      // Reused as the write position once the arrays are sized.
      count = 0;
      char color = 65;

      for(int i = 0; i < length; ++i) {
         char ch = markup.charAt(i);
         if(ch == 35) {
            color = markup.charAt(++i);
         } else {
            result[0][count] = ch;
            result[1][count] = color;
            ++count;
         }
      }

      return result;
   }

   /**
    * Collects the lines between an opening tag line and the next line containing "/>" into the
    * matching array. Neither tag line is stored. Tags are matched by substring in the order
    * tested, and inside a section tag lines are stored as plain text, so sections cannot nest.
    */
   static void loadGameInfo() {
      int section = 0;
      Vector buffer = new Vector();
      String content = SceneLoader.readResourceText("/gameInfo.txt");
      String[] lines = ScriptExpr.splitTokens(content, "\n");

      for(int i = 0; i < lines.length; ++i) {
         String line;
         if(section != 0) {
            if((line = lines[i]).indexOf("/>") != -1) {
               switch(section) {
               case 1:
                  helpLines = new String[buffer.size()];
                  buffer.copyInto(helpLines);
                  break;
               case 2:
                  aboutLines = new String[buffer.size()];
                  buffer.copyInto(aboutLines);
                  break;
               case 3:
                  GameCanvas.stageNames = new String[buffer.size()];
                  buffer.copyInto(GameCanvas.stageNames);
                  break;
               case 4:
                  GameCanvas.stageDescriptions = new String[buffer.size()];
                  buffer.copyInto(GameCanvas.stageDescriptions);
                  break;
               case 5:
                  GameCanvas.tips = new String[buffer.size()];
                  buffer.copyInto(GameCanvas.tips);
                  break;
               case 6:
                  DatabaseReaders.textLines = new String[buffer.size()];
                  buffer.copyInto(DatabaseReaders.textLines);
               }

               buffer.removeAllElements();
               section = 0;
            } else {
               buffer.addElement(line);
            }
         } else if(lines[i].indexOf("<help") != -1) {
            section = 1;
         } else if(lines[i].indexOf("<about") != -1) {
            section = 2;
         } else if(lines[i].indexOf("<game") != -1) {
            section = 3;
         } else if(lines[i].indexOf("<dis") != -1) {
            section = 4;
         } else if(lines[i].indexOf("<load") != -1) {
            section = 5;
         } else if(lines[i].indexOf("<screen") != -1) {
            section = 6;
         }
      }

      buffer = null;
   }

   /**
    * Recreates the table and gives all 12 entries random positions inside the rectangle.
    */
   public static void initSpriteTable(int x, int y, int width, int height) {
      shopStock = new short[12][4];

      for(int i = 0; i < shopStock.length; ++i) {
         setSpriteEntry(i, x, y, width, height);
      }

   }

   /**
    * Values are stored as short, so coordinates must fit in 16 bits.
    */
   public static void setSpriteEntry(int index, int x, int y, int width, int height) {
      shopStock[index][0] = (short)SpriteRenderer.randomRange(x, x + width);
      shopStock[index][1] = (short)SpriteRenderer.randomRange(y, y + height);
      shopStock[index][2] = (short)SpriteRenderer.randomUpTo(2);
      shopStock[index][3] = (short)SpriteRenderer.randomRange(2, 4);
   }

   /**
    * Picks the first task in state 1 or 2. If none matches, pendingPayment keeps its earlier
    * value, and only -1 suppresses the dialog. The dialog opens only while taskCategory is 0 and uses
    * the task's second text.
    */
   static void showSelectedItemInfo() {
      String text;
      String speaker;
      for(int i = 0; i < Inventory.taskStates.length; ++i) {
         if(Inventory.taskStates[i] == 1 || Inventory.taskStates[i] == 2) {
            pendingPayment = i;
            break;
         }
      }

      if(pendingPayment != -1 && taskCategory == 0) {
         text = Inventory.taskNames[pendingPayment][1];
         // taskParams column 9 picks the speaker: 2, 3 and 4 select other names, and any other
         // value uses this default. The same value is also the first argument of startDialog.
         speaker = "叶青云";
         if(Inventory.taskData[pendingPayment][9] == 2) {
            speaker = "于小雪";
         } else if(Inventory.taskData[pendingPayment][9] == 3) {
            speaker = "温青青";
         } else if(Inventory.taskData[pendingPayment][9] == 4) {
            speaker = "天儿";
         } else {
            speaker = "叶青云";
         }

         GameCanvas.showTalk(Inventory.taskData[pendingPayment][9], 0, 0, speaker, text, false, true);
      }

   }

   /**
    * Tiles the track in 10-pixel pieces, caps both ends with 6-pixel pieces (the bottom one with
    * transform 2), and places the thumb in proportion to position. For example, height 116, total
    * 11 and position 5 give 100*5/10 = 50, so the thumb sits at y + 56. A total of 1 pins the
    * thumb at the top, which avoids dividing by zero.
    */
   public static void drawFrame(int position, int total, int x, int y, int height, int layer) {
      // For example, height 116 gives (116 - 12) / 10 + 1 = 11 track pieces.
      for(int i = 0; i < (height - 12) / 10 + 1; ++i) {
         SpriteRenderer.addImageRegion(9, 15, x, y + i * 10 + 6, 0, 0, 6, 10, (byte)0, (byte)0, layer);
      }

      SpriteRenderer.addImageRegion(9, 15, x, y, 6, 0, 6, 6, (byte)0, (byte)0, layer);
      SpriteRenderer.addImageRegion(9, 15, x, y + height - 6, 6, 0, 6, 6, (byte)0, (byte)2, layer);
      int top = y;
      int thumbX = x + 1;
      int thumbOffset = total == 1?0:(height - 16) * position / (total - 1);
      SpriteRenderer.addImageRegion(9, 15, thumbX, top + thumbOffset + 6, 7, 6, 4, 4, (byte)0, (byte)0, layer);
   }

   // RC4 key schedule
   private void initRc4(byte[] key) {
      for(int i = 0; i < 256; ++i) {
         this.keyStates[i] = (byte)i;
      }

      int j = 0;

      for(int i = 0; i < 256; ++i) {
         // The key is used cyclically. The & 255 applies to the whole sum, so signed bytes give
         // the same j as unsigned ones.
         j = j + this.keyStates[i] + key[i % key.length] & 255;
         byte tmp = this.keyStates[i];
         this.keyStates[i] = this.keyStates[j];
         this.keyStates[j] = tmp;
      }

      // Resets i and j so the keystream starts from the first byte.
      this.animStep = 0;
      this.drawOffset = 0;
   }

   /**
    * Walks the default-encoded bytes from last to first, multiplying by 147 and XORing each byte.
    * For example, a single byte 65 gives 147*147 ^ 65 = 21609 ^ 65 = 21544.
    */
   private static final int hashString(String text) {
      byte[] bytes = text.getBytes();
      int hash = 147;

      try {
         int i = bytes.length;

         while(i > 0) {
            --i;
            hash = hash * 147 ^ bytes[i];
         }
      } catch (Exception e) {
         ;
      }

      return hash;
   }

   /**
    * Returns null until checkCounter is at least 1. Without a class, a leading "/" is added so the
    * path resolves from the root of the application's resources.
    */
   public static InputStream loadResource(Class clazz, String path) {
      if(checkCounter >= 1) {
         if(clazz != null) {
            return clazz.getResourceAsStream(path);
         }

         if(!path.startsWith("/")) {
            path = (new StringBuffer()).append("/").append(path).toString();
         }

         return "".getClass().getResourceAsStream(path);
      } else {
         return null;
      }
   }

   // each character is shifted down by one and xored with its position
   private String decodeString(String text) {
      char[] chars = new char[text.length()];
      text.getChars(0, text.length(), chars, 0);
      int key = (char)0;

      for(int i = 0; i < chars.length; ++i) {
         // The pre-decrement updates the array element before the XOR, and the post-increment
         // means the first character is XORed with 0.
         chars[i] = (char)(--chars[i] ^ key++);
      }

      return new String(chars);
   }

   // RC4 keystream xor
   private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
      int i = this.animStep;
      int j = this.drawOffset;

      for(int k = 0; k < len; ++k) {
         i = i + 1 & 255;
         j = j + this.keyStates[i] & 255;
         byte tmp = this.keyStates[i];
         this.keyStates[i] = this.keyStates[j];
         this.keyStates[j] = tmp;
         dst[dstOff + k] = (byte)(src[srcOff + k] ^ this.keyStates[this.keyStates[i] + this.keyStates[j] & 255]);
      }

      this.animStep = i;
      this.drawOffset = j;
   }

   // SHA-1 initial state
   private final void resetDigest() {
      this.digestA = 1732584193;
      this.digestB = -271733879;
      this.barWidth = -1732584194;
      this.digestD = 271733878;
      this.digestE = 0;
      this.byteCount = 0L;
      this.bufferLength = 0;
      this.digestE = -1009589776;
      // Fresh buffers are needed because finishDigest nulls them, so every digest must start with
      // resetDigest.
      this.blockBuffer = new byte[64];
      this.rankTable = new int[80];
   }

   private static void writeIntBigEndian(byte[] buf, int off, int value) {
      buf[off] = (byte)(value >>> 24);
      buf[off + 1] = (byte)(value >>> 16);
      buf[off + 2] = (byte)(value >>> 8);
      buf[off + 3] = (byte)value;
   }

   // SHA-1 compression of one 64-byte block
   private void processDigestBlock(byte[] block, int off) {
      int[] schedule = this.rankTable;

      int i;
      for(i = 0; i < 16; off += 4) {
         // The first byte needs no mask because shifting left by 24 discards its sign extension.
         schedule[i] = block[off] << 24 | (block[off + 1] & 255) << 16 | (block[off + 2] & 255) << 8 | block[off + 3] & 255;
         ++i;
      }

      for(i = 16; i < 80; ++i) {
         int temp = schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14] ^ schedule[i - 16];
         // Rotates the XOR of four earlier words left by one bit.
         schedule[i] = temp << 1 | temp >>> 31;
      }

      int a = this.digestA;
      int b = this.digestB;
      int c = this.barWidth;
      int d = this.digestD;
      int e = this.digestE;

      int round;
      for(round = 0; round < 20; ++round) {
         i = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + schedule[round] + 1518500249;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = i;
      }

      while(round < 40) {
         i = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + schedule[round] + 1859775393;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = i;
         ++round;
      }

      while(round < 60) {
         i = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + schedule[round] - 1894007588;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = i;
         ++round;
      }

      while(round < 80) {
         i = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + schedule[round] - 899497514;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = i;
         ++round;
      }

      this.digestA += a;
      this.digestB += b;
      this.barWidth += c;
      this.digestD += d;
      this.digestE += e;
      this.byteCount += 512L;
   }

   /**
    * Appends 0x80, adds an extra block if the length no longer fits, pads with zeros to byte 56,
    * and stores the 64-bit bit length. For example, a 7-byte salt plus a 16-byte key leave 23
    * pending bytes: padding fills to 56 and the length written is 184 bits.
    */
   private final void finishDigest(byte[] out, int off) {
      byte[] buffer = this.blockBuffer;
      if(buffer != null) {
         int pos = this.bufferLength;
         // pos << 3 converts the pending bytes to bits.
         long bitCount = this.byteCount + (long)(pos << 3);
         buffer[pos++] = -128;
         if(pos > 56) {
            while(pos < 64) {
               buffer[pos++] = 0;
            }

            this.processDigestBlock(buffer, 0);
            pos = 0;
         }

         while(pos < 56) {
            buffer[pos++] = 0;
         }

         writeIntBigEndian(buffer, 56, (int)(bitCount >> 32));
         writeIntBigEndian(buffer, 60, (int)bitCount);
         this.processDigestBlock(buffer, 0);
         // Freed buffers make a repeated call only re-emit the same state words.
         this.blockBuffer = null;
         this.rankTable = null;
      }

      writeIntBigEndian(out, off, this.digestA);
      writeIntBigEndian(out, off + 4, this.digestB);
      writeIntBigEndian(out, off + 8, this.barWidth);
      writeIntBigEndian(out, off + 12, this.digestD);
      writeIntBigEndian(out, off + 16, this.digestE);
   }

   private final byte[] computeDigest() {
      byte[] out;
      this.finishDigest(out = new byte[20], 0);
      return out;
   }

   /**
    * Tops up a partly filled buffer first, then compresses whole 64-byte blocks straight from data
    * and copies the rest. For example, 7 pending bytes plus 16 new ones stay below 64, so both
    * loops are skipped and bufferLength becomes 23.
    */
   private final void updateDigest(byte[] data, int off, int len) {
      if(this.bufferLength > 0) {
         int room = 64 - this.bufferLength;
         if(len >= room) {
            System.arraycopy(data, off, this.blockBuffer, this.bufferLength, room);
            this.processDigestBlock(this.blockBuffer, 0);
            this.bufferLength = 0;
            off += room;
            len -= room;
         }
      }

      while(len >= 64) {
         this.processDigestBlock(data, off);
         off += 64;
         len -= 64;
      }

      System.arraycopy(data, off, this.blockBuffer, this.bufferLength, len);
      this.bufferLength += len;
   }

   private void incrementLicenseLevel() {
      ++checkCounter;
   }

   private static int readIntBigEndian(byte[] buf, int off) {
      return (buf[off] & 255) << 24 | (buf[off + 1] & 255) << 16 | (buf[off + 2] & 255) << 8 | buf[off + 3] & 255;
   }

   // payload: version byte, 7-byte salt, then RC4 data ending in a 20-byte SHA-1 check
   private byte[] decryptPayload(byte[] key, byte[] payload) {
      int length = payload.length;
      // 36 is the minimum length: an 8-byte header, 8 bytes of size and marker, and the 20-byte
      // check.
      if(length >= 36 && payload[0] == this.formatVersion) {
         this.resetDigest();
         this.updateDigest(payload, 1, 7);
         this.updateDigest(key, 0, key.length);
         // The RC4 key is the SHA-1 of the salt followed by the key.
         this.initRc4(this.computeDigest());
         byte[] plain;
         this.rc4Crypt(payload, 8, plain = new byte[length - 8], 0, length - 8);
         this.resetDigest();
         this.updateDigest(payload, 0, 8);
         // length - 28 is the plaintext minus its trailing 20-byte check, which is hashed together
         // with the header.
         this.updateDigest(plain, 0, length - 28);
         byte[] digest = this.computeDigest();

         for(int i = 0; i < 20; ++i) {
            if(digest[i] != plain[length - 28 + i]) {
               throw new IllegalArgumentException();
            }
         }

         // The plaintext begins with the result size and a marker that must be -1.
         int size = readIntBigEndian(plain, 0);
         int marker = readIntBigEndian(plain, 4);
         byte[] result = new byte[size];
         if(marker == -1) {
            // Copies length - 36 data bytes. size must be at least that, and any extra result
            // bytes stay zero.
            System.arraycopy(plain, 8, result, 0, length - 8 - 28);
            return result;
         } else {
            throw new IllegalArgumentException();
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Builds a 16-byte key from two decoded 8-character strings. Any failure returns null.
    */
   private byte[] loadKeyData() {
      try {
         byte[] key = new byte[16];
         System.arraycopy(this.decodeString("471h7bcd").getBytes(), 0, key, 0, 8);
         System.arraycopy(this.decodeString(":54<b5e5").getBytes(), 0, key, 8, 8);
         return this.decryptPayload(key, resourceData);
      } catch (Exception e) {
         ;
      }

      return null;
   }

   private void initResources() {
      try {
         int pos = 0;
         resourceData = this.loadKeyData();

         for(int i = 0; i < resourceStrings.length; ++i) {
            // Each 4-byte big-endian value becomes its decimal string, taken from the start of the
            // decrypted data.
            resourceStrings[i] = (new StringBuffer()).append("").append((resourceData[pos] & 255) << 24 | (resourceData[pos + 1] & 255) << 16 | (resourceData[pos + 2] & 255) << 8 | resourceData[pos + 3] & 255).toString();
            pos += 4;
         }

         // Image bytes start at offset 80, the end of 20 four-byte values.
         this.backBuffer = Image.createImage(resourceData, 80, resourceData.length - 80);
         resourceData = null;
         // A null key result causes an exception here, and both that and a missing image end the
         // MIDlet.
         if(this.backBuffer == null) {
            midlet.notifyDestroyed();
         }
      } catch (Exception e) {
         resourceData = null;
         midlet.notifyDestroyed();
         return;
      }

   }

   /**
    * Restarts and then resumes the GMIDlet rather than stopping it.
    */
   public void shutdownGame() {
      ((GMIDlet)midlet).restart();
      ((GMIDlet)midlet).resume();
   }

   private void tick() {
   }

   /**
    * A frameDelay of 64 and durationMillis of 2048 give 32 counted frames. Resources are prepared
    * before the canvas is shown.
    */
   public BattleState(MIDlet owner) {
      this.frameDelay = 64;
      this.durationMillis = 2048L;
      elapsedMillis = 0L;
      midlet = owner;
      this.initResources();
      ((Canvas)this).setFullScreenMode(true);
      Display.getDisplay(midlet).setCurrent((Displayable)this);
   }

   public void run() {
      // Time accrues only while the canvas is shown. Each frame adds exactly frameDelay whether or
      // not it ran late, so the loop ends after 32 frames.
      while(elapsedMillis < this.durationMillis) {
         if(((Displayable)this).isShown()) {
            long start = System.currentTimeMillis();
            this.tick();
            ((Canvas)this).repaint();
            ((Canvas)this).serviceRepaints();
            int elapsed = (int)(System.currentTimeMillis() - start);
            if(elapsed < this.frameDelay) {
               try {
                  Thread.sleep((long)(this.frameDelay - elapsed));
               } catch (Exception e) {
                  ;
               }

               elapsedMillis += (long)this.frameDelay;
            } else {
               elapsedMillis += (long)this.frameDelay;
            }
         }
      }

      // Raised only after the loop, which makes loadResource return streams. Restart failures are
      // ignored.
      this.incrementLicenseLevel();

      try {
         this.shutdownGame();
      } catch (Exception e) {
         ;
      }

   }

   public void startGameThread() {
      (new Thread(this)).start();
   }

   /**
    * While checkCounter is below 1, each paint decodes the next of the first 20 resourceStrings in
    * order and draws the image centred on black. Anchor 3 combines horizontal and vertical
    * centring.
    */
   public void paint(Graphics g) {
      if(checkCounter < 1) {
         if(this.frameCounter < 20) {
            resourceStrings[this.frameCounter] = this.decodeString(resourceStrings[this.frameCounter]);
            ++this.frameCounter;
         }

         g.setColor(0);
         g.fillRect(0, 0, ((Canvas)this).getWidth(), ((Canvas)this).getHeight());
         g.setColor(16777215);
         if(this.backBuffer != null) {
            g.drawImage(this.backBuffer, ((Canvas)this).getWidth() / 2, ((Canvas)this).getHeight() / 2, 3);
         }

      }
   }

   public static boolean verifyChecksumA() {
      // The result depends on elapsedMillis at call time, which run leaves at 2048; entry 16 must
      // already be decoded by paint.
      return intIota != hashString(resourceStrings[16]) - elapsedMillis;
   }

   public static boolean verifyChecksumB() {
      // Uses entry 11 and the same elapsedMillis offset as verifyChecksumA.
      return longZeta != hashString(resourceStrings[11]) - elapsedMillis;
   }
}
