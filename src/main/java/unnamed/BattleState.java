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
                            // skipIntro is false.
                            if(!GameCanvas.skipIntro)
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
     * Builds the purchase screen: border, header icon, the frame driven by cursorIndex, the option
     * rows drawn 20 pixels higher than the panel origin, and the right-hand arrow.
     */
    public static void drawShopPanel()
    {
        int xDraw = Camera.viewX + offsetX;
        int yDraw = Camera.viewY + offsetY;
    	
    	drawFrameBorders(xDraw - 5, yDraw, 10500);
    	
    	//随身商店图标
    	SpriteRenderer.addImage(9, 71, xDraw+ 43, yDraw -5, (byte)0,(byte)0, 10500);
    	drawFrame(cursorIndex, 5, xDraw+55+ 84, yDraw+37+5, 102 , 10500);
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
                        	if(DatabaseReaders.heroes[DatabaseReaders.partyIndices[i]].side < 99)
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
        
        drawAttributes(xDraw + 7 + 2, yDraw + 25, activeRoleIndex, hero.side);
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
}
