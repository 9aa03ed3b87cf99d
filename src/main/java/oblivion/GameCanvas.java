package oblivion;

import blt.Main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable {
    private boolean hasSavedGame = false;
    private static byte viewPadX = 32;
    private static byte viewPadY = 16;
    public static byte keyConfirm = 7;
    public static byte keyBack = 6;
    public static byte keyMenu = 23;
    public static byte softKeyLeft = -104;
    public static byte softKeyRight = -105;
    public static final Random random = new Random();
    private static byte[] menuCursor = new byte[8];
    private static byte[] quickKeyCodes = {'7', '9', '3'};
    private static byte[] keyBindings = new byte[quickKeyCodes.length];
    private static byte menuPage = -1;
    private static byte messageAlign = 0;
    private static int messageDuration = 0;
    private static int messageElapsed = 0;
    private static int messageColor = 0;
    private static int messageX = 0;
    private static int messageY = 0;
    private static int blinkElapsed = 0;
    private static int scrollElapsed = 0;
    private static int optionIndex = 0;
    private static int cursorBlinkTimer = -1;
    public static int lastKeyCode = -286331154;
    private static boolean cursorVisible = true;
    public static short screenWidth = 0;
    public static short screenHeight = 0;
    public static byte mapRows = 0;
    public static byte mapCols = 0;
    public static boolean canChangeScreen = true;
    private static byte screenState = -1;
    private static byte previousScreenState = -1;
    public static byte[] blockGrid = null;
    public static byte[] levelData = null;
    public static boolean frameToggle = true;
    private static boolean editingKey = false;
    private static boolean messageBlink = false;
    public static boolean autoFire = true;
    public static Actor[] entities = new Actor[25];
    public static GameCanvas instance = null;
    public static ScriptInterpreter dataManager = null;
    public static Vector layers = new Vector();
    private static String[][] menuItems = null;
    private static String[] optionLabels = null;
    private static String[] keyNames = new String[100];
    private static String messageText = null;
    private static String levelName = null;
    private byte[] viewStart = {0, 0};
    private byte[] viewEnd = {0, 0};
    private byte savedScreenState = -1;
    private byte keyHandled = 0;
    private byte selectedEntity = 0;
    private byte loadingProgress = 0;
    private int[] viewOffset = {0, 0};
    private int[] lastViewOffset = {0, 0};
    private int[] targetViewOffset = {0, 0};
    private int[] lastTrackedPosition = {-12345, -12345};
    private short[] tileOffsets = null;
    private byte[] tileTypeA = null;
    private byte[] tileTypeB = null;
    public static byte[] tileFlags = null;
    private int[] markerPositions = new int[50];
    private byte pathSteps = 0;
    private byte markerCount = 0;
    private byte pathLength = 0;
    public static int gold = 100;
    private short centerX = 0;
    private short centerY = 0;
    private short tileSpacing = 128;
    private short tileCount = 0;
    private int splashImageId = 0;
    private int splashColor = 0;
    private int maxEntityIndex = 0;
    private boolean inputEnabled = true;
    private boolean running = true;
    private boolean needsRedraw = true;
    private boolean soundOn = false;
    private long currentTime = 0L;
    private long lastTime = 0L;
    private Node tileSheet = null;
    private Node iconSheet = null;
    private MenuScreen dialog = null;
    private Actor player = null;
    private Graphics offscreenGraphics = null;
    private Image offscreenImage = null;
    private Main midlet = null;
    private static String gameVersion = null;
    private String errorHeader = null;
    public static String errorMessage = null;
    private static int[] stackLines = new int[255];
    private static int stackDepth = 0;
    private int exitPressCount = 0;
    private Vector[] menuLines = null;
    private short scrollPosition = 0;
    private short scrollTick = 0;
    private boolean scrollPaused = false;
    private static int[] tempPoint = new int[2];
    public static int backgroundColor = 0;
    private static short exitX = 0;
    private static short exitY = 0;
    public static Font fontPlainSmall = Font.getFont(0, 0, 8);
    public static Font fontPlainMedium = Font.getFont(0, 0, 0);
    public static Font fontBoldSmall = Font.getFont(0, 1, 8);
    public static Font fontBoldLarge = Font.getFont(0, 1, 16);
    public boolean paused = false;
    private static Node loadingImage = null;
    private short loadingTimer = 0;
    public static byte[] pendingMarkers = new byte[75];
    public static byte pendingMarkerCount = 0;
    public static boolean hudEnabled = true;
    private static String[][] currentRows = null;
    private static String[][] weaponRowsCache = null;
    private static String[][] armourRowsCache = null;
    private static String[][] specialRowsCache = null;
    private static String[][] potionRowsCache = null;
    private static String[][] classRowsCache = null;
    private static String[][] infoRowsCache = null;
    private static byte currentListIndex = 0;
    private static byte currentListScroll = 0;
    private static short currentListId = 0;
    private static boolean listHasMore = false;
    private static byte returnMenuPage = 0;
    private static MenuItem lastBuyItem = null;
    private static MenuItem lastSellItem = null;
    private static Image splashImage = null;
    private static Image titleImage = null;
    private static char[] stringChars = null;
    private static short[] stringOffsets = null;
    private static char[] stringChars2 = null;
    private static short[] stringOffsets2 = null;
    public static boolean hasActiveGame = false;
    public int[] worldTopLeft = {0, 0};
    public int[] worldTopRight = {0, 0};
    public int[] worldBottomLeft = {0, 0};
    public int[] worldBottomRight = {0, 0};
    public int[] tileTopLeft = {0, 0};
    public int[] tileTopRight = {0, 0};
    public int[] tileBottomLeft = {0, 0};
    public int[] tileBottomRight = {0, 0};
    private boolean hintAtEnd = false;
    public boolean hintVisible = false;
    private Vector hintLines = new Vector();
    private int hintWidth = 0;
    private int hintTextX = 12;
    private int hintLineY = 7;
    private int hintScroll = 0;
    private int hintTextWidth = 0;
    private int hintHeight = 0;
    private long hintStartTime = 0L;
    private static String hintTitle = null;

    public GameCanvas(Main midlet, String levelPath, String dialogPath, String gameVersion) {
        setFullScreenMode(true);
        this.midlet = midlet;
        GameCanvas.gameVersion = gameVersion;
        instance = this;
        resetStatics();
        dataManager = new ScriptInterpreter(this);
        setScreenSize(getWidth(), getHeight());
        AnimationLoader.clearImageCache();
        scrollPosition = (short) (screenHeight - (fontBoldSmall.getHeight() << 3));
        scrollTick = 0;
        pendingMarkerCount = 0;
        dialog = new MenuScreen(dialogPath, this);
        loadingImage = AnimationLoader.loadAnimation("/oh_pc.cml");
        startLevel(levelPath);
        loadSaved(false);
    }

    private static final void resetStatics() {
        quickKeyCodes[0] = '7';
        quickKeyCodes[1] = '9';
        quickKeyCodes[2] = '3';
        menuPage = -1;
        messageDuration = 0;
        messageElapsed = 0;
        messageColor = 0;
        messageAlign = 0;
        messageX = -1;
        messageY = -1;
        blinkElapsed = 0;
        scrollElapsed = 0;
        optionIndex = 0;
        cursorBlinkTimer = -1;
        gold = 100;
        screenWidth = 0;
        screenHeight = 0;
        mapRows = 0;
        mapCols = 0;
        blockGrid = null;
        splashImage = null;
        editingKey = false;
        messageBlink = false;
        dataManager = null;
        menuItems = null;
        optionLabels = null;
        messageText = null;
        levelName = null;

        for (int i = 0; i < menuCursor.length; i++) {
            menuCursor[i] = 0;
        }
        for (int i = 0; i < keyBindings.length; i++) {
            keyBindings[i] = 0;
        }
        for (int i = 0; i < entities.length; i++) {
            entities[i] = null;
        }
        for (int i = 0; i < keyNames.length; i++) {
            keyNames[i] = null;
        }

        layers.removeAllElements();
    }

    private void clearCachedStrings() {
        currentRows = null;
        weaponRowsCache = null;
        armourRowsCache = null;
        specialRowsCache = null;
        potionRowsCache = null;
        classRowsCache = null;
        infoRowsCache = null;
        System.gc();
    }

    private final void buildMenus() {
        String[][] levelNames = {{"Level 1", "Level 2", "Level 3", "Level 4", "Level 5", "Level 6", "Level 7", "Level 8",
            "Level 9", "Level 10", "Level 11", "Level 12"}, {"/l01_1.scr", "/l02_2_1.scr", "/l03_3.scr", "/l04_4.scr", "/l05_5.scr", "/l06_6_cr.scr", "/l07_7_cr.scr", "/l08_8_cr.scr", "/l09_9_cr.scr", "/l10_10_cr.scr", "/l11_11_cr.scr", "/l12_12.scr"}};
        menuItems = new String[][]{null, null, levelNames[0], levelNames[1],
                    {getString(18), getString(19), getString(20)}, null,
                    {getString(457), getString(458), getString(573), getString(522), getString(459), getString(460), getString(461), getString(462)}};

        menuItems[0] = new String[hasSaveRecord() ? 5 : 4];
        menuItems[5] = new String[hasSaveRecord() ? 6 : 5];

        int i = 0;

        menuItems[0][i++] = getString(2);

        if (hasSaveRecord()) {
            menuItems[0][i++] = getString(3);
        }
        menuItems[0][i++] = getString(456);
        menuItems[0][i++] = getString(6);
        menuItems[0][i] = getString(22);

        i = 0;

        menuItems[5][i++] = getString(21);
        menuItems[5][i++] = getString(2);

        if (hasSaveRecord()) {
            menuItems[5][i++] = getString(3);
        }
        menuItems[5][i++] = getString(456);
        menuItems[5][i++] = getString(6);
        menuItems[5][i] = getString(22);

        int j = 0;
        for (int k = 0; k < dataManager.classes.length; k++) {
            if (dataManager.classes[k][0] > 0) {
                j++;
            }
        }

        menuItems[1] = new String[j];
        j = 0;

        for (int k = 0; k < dataManager.classes.length; k++) {
            if (dataManager.classes[k][0] > 0) {
                menuItems[1][j++] = dataManager.getString(dataManager.classes[k][1]);
            }
        }

        optionLabels = new String[]{getString(292), getString(293), getString(463), getString(294)};

        keyNames[UP] = getString(281);
        keyNames[DOWN] = getString(282);
        keyNames[LEFT] = getString(283);
        keyNames[RIGHT] = getString(284);
        keyNames[FIRE] = getString(285);
        keyNames[KEY_NUM0] = "# " + String.valueOf('0');
        keyNames[KEY_NUM1] = "# " + String.valueOf('1');
        keyNames[KEY_NUM2] = "# " + String.valueOf('2');
        keyNames[KEY_NUM3] = "# " + String.valueOf('3');
        keyNames[KEY_NUM4] = "# " + String.valueOf('4');
        keyNames[KEY_NUM5] = "# " + String.valueOf('5');
        keyNames[KEY_NUM6] = "# " + String.valueOf('6');
        keyNames[KEY_NUM7] = "# " + String.valueOf('7');
        keyNames[KEY_NUM8] = "# " + String.valueOf('8');
        keyNames[KEY_NUM9] = "# " + String.valueOf('9');
        keyNames[KEY_POUND] = getString(286);
        keyNames[KEY_STAR] = getString(287);
    }

    public final void startLevel(String mapFile) {
        collectGarbage();
        setScreen((byte) 6);
        levelName = mapFile;
        blockGrid = null;
        tileTypeA = null;
        tileTypeB = null;
        tileFlags = null;
        tileOffsets = null;
        inputEnabled = true;
        running = true;
        autoFire = true;
        maxEntityIndex = 0;
        loadingProgress = -1;
        viewOffset[0] = 0;
        viewOffset[1] = 0;
        lastTrackedPosition[0] = -12345;
        lastTrackedPosition[1] = -12345;
        lastViewOffset[0] = 0;
        lastViewOffset[1] = 0;
        targetViewOffset[0] = 0;
        targetViewOffset[1] = 0;
        menuPage = -1;
        lastKeyCode = -286331154;
        keyHandled = 0;
        scrollPosition = (short) (screenHeight - (fontBoldSmall.getHeight() << 3));
        scrollTick = 0;
        hintVisible = false;
        MagicEffects.clearAll();
        if (player != null) {
            player.summon = null;
        }
        for (int i = 0; i < 25; i++) {
            entities[i] = null;
        }
        collectGarbage();
        dataManager.load(mapFile);
    }

    public final void setScreenSize(int w, int h) {
        System.out.println("setScreenSize(" + w + "," + h + ")");
        screenWidth = (short) w;
        screenHeight = (short) h;
        centerX = (short) (screenWidth >> 1);
        centerY = (short) (screenHeight >> 1);
        offscreenImage = Image.createImage(screenWidth, screenHeight);
        offscreenGraphics = offscreenImage.getGraphics();
    }

    private final void buildTileOffsets() {
        int[] world = {0, 0};
        int[] iso3d = {0, 0};
        int paddedOffset = viewPadX >> 1;
        needsRedraw = true;

        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                tileToIso(world, iso3d);
                tileOffsets[i * mapCols + (0) * tileCount + j] = (short) (iso3d[0] - paddedOffset);
                tileOffsets[i * mapCols + (1) * tileCount + j] = (short) iso3d[1];
                world[1] += tileSpacing;
            }
            world[0] += tileSpacing;
            world[1] = 0;
        }

        for (int i = 1; i < 25; i++) {
            entities[i] = null;
        }

        if (entities[0] != null) {
            ActorLogic.resetActor(entities[0]);
            ActorLogic.updateCells(entities[0]);
        }

        collectGarbage();
    }

    private final void setTileAt(byte[] map, int row, int col, int tile) {
        int idx;
        if ((idx = row * mapCols + col) < blockGrid.length && idx >= 0) {
            map[idx] = (byte) tile;
            blockGrid[idx] = 0;
        }
    }

    private final void carvePath(byte[] map, int[] start, int[] end, int width, int initialDirection, int[] params) {
        int terminate = start[0] == end[0] && start[1] == end[1] ? 1 : 0;
        int[] cursor = {start[0], start[1]};
        int direction = initialDirection;

        while (terminate == 0) {
            if (random.nextInt() % params[16] == 0 && ++pathSteps < params[15]) {
                int dir;
                while ((dir = Math.abs(random.nextInt()) % 4 + 1) == direction) {
                }

                int pos = Math.abs(random.nextInt() % Math.min(mapRows, mapCols));

                if (dir == 2) {
                    carvePath(map, cursor, new int[]{pos, 3}, width, dir, params);
                } else if (dir == 1) {
                    carvePath(map, cursor, new int[]{pos, mapCols - 3}, width, dir, params);
                } else if (dir == 3) {
                    carvePath(map, cursor, new int[]{mapRows - 3, pos}, width, dir, params);
                } else if (dir == 4) {
                    carvePath(map, cursor, new int[]{3, pos}, width, dir, params);
                }
            }

            if (direction == 1 || direction == 2) {
                int addMarker = random.nextInt() % params[19] == 0 ? 1 : 0;
                pathLength++;

                for (int k = 0; k < width; k++) {
                    setTileAt(map, cursor[0] + k, cursor[1], params[4]);
                }

                if (addMarker != 0 && markerCount < 50 && pathLength > 10) {
                    markerPositions[markerCount++] = cursor[0] + 1;
                    markerPositions[markerCount++] = cursor[1];
                }
            } else if (direction == 3 || direction == 4) {
                int addMarker = random.nextInt() % params[19] == 0 ? 1 : 0;
                pathLength++;

                for (int k = 0; k < width; k++) {
                    setTileAt(map, cursor[0], cursor[1] + k, params[4]);
                }

                if (addMarker != 0 && markerCount < 50 && pathLength > 10) {
                    markerPositions[markerCount++] = cursor[0];
                    markerPositions[markerCount++] = cursor[1] + 1;
                }
            }

            // pick random steps until one moves the cursor towards the end point
            while (true) {
                int dir = Math.abs(random.nextInt() % 4);

                if (end[0] < cursor[0]) {
                    if (dir == 1) {
                        direction = 2;
                    }
                    if (dir == 2) {
                        direction = 1;
                    }
                    if (dir == 3) {
                        direction = 4;
                    }
                } else if (end[0] > cursor[0]) {
                    if (dir == 1) {
                        direction = 2;
                    }
                    if (dir == 2) {
                        direction = 1;
                    }
                    if (dir == 3) {
                        direction = 3;
                    }
                } else if (dir < 2) {
                    direction = 2;
                } else {
                    direction = 1;
                }

                if (direction == 1 && cursor[1] < end[1]) {
                    cursor[1]++;
                } else if (direction == 3 && cursor[0] < end[0]) {
                    cursor[0]++;
                } else if (direction == 2 && cursor[1] > end[1]) {
                    cursor[1]--;
                } else {
                    if (direction != 4 || cursor[0] <= end[0]) {
                        continue;
                    }
                    cursor[0]--;
                }

                terminate = cursor[0] == end[0] && cursor[1] == end[1] ? 1 : 0;
                break;
            }
        }

        if (direction == 1 || direction == 2) {
            pathLength++;
            for (int k = 0; k < width; k++) {
                setTileAt(map, cursor[0] + k, cursor[1], params[4]);
            }
        } else if (direction == 3 || direction == 4) {
            pathLength++;
            for (int k = 0; k < width; k++) {
                setTileAt(map, cursor[0], cursor[1] + k, params[4]);
            }
        }
    }

    public final void smoothTiles(byte[] map, byte[] meta, int[] side) {
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                if (i * mapCols + j <= map.length - 1 && i * mapCols + j >= 0 && i * mapCols + (j - 1) <= map.length - 1 && i * mapCols + (j - 1) >= 0 && i * mapCols + j + 1 <= map.length - 1 && i * mapCols + j + 1 >= 0 && (i - 1) * mapCols + j <= map.length - 1 && (i - 1) * mapCols + j >= 0 && (i + 1) * mapCols + j <= map.length - 1 && (i + 1) * mapCols + j >= 0) {
                    if (map[i * mapCols + j] == side[4]) {
                        if (map[i * mapCols + (j - 1)] == side[3]) {
                            if (map[(i - 1) * mapCols + j] == side[3]) {
                                meta[i * mapCols + j] = (byte) side[9];
                            } else if (map[(i + 1) * mapCols + j] == side[3]) {
                                meta[i * mapCols + j] = (byte) side[10];
                            } else {
                                meta[i * mapCols + j] = (byte) side[5];
                            }
                        } else if (map[i * mapCols + j + 1] == side[3]) {
                            if (map[(i - 1) * mapCols + j] == side[3]) {
                                meta[i * mapCols + j] = (byte) side[11];
                            } else if (map[(i + 1) * mapCols + j] == side[3]) {
                                meta[i * mapCols + j] = (byte) side[12];
                            } else {
                                meta[i * mapCols + j] = (byte) side[6];
                            }
                        } else if (map[(i + 1) * mapCols + j] == side[3]) {
                            meta[i * mapCols + j] = (byte) side[7];
                        } else if (map[(i - 1) * mapCols + j] == side[3]) {
                            meta[i * mapCols + j] = (byte) side[8];
                        }
                    }
                }
            }
        }
    }

    private final void markCorners(byte[] map, int[] start, int[] end, int[] tiles) {
        int length = map.length;
        byte cols = mapCols;

        byte[][] offsets = {{-1, 1}, {-1, 0}, {-1, -1}, {0, 1}, {0, 0}, {0, -1}, {1, 1}, {1, 0}, {1, -1}};

        int len = offsets.length;

        for (int i = 0; i < len; i++) {
            int row = start[0] + offsets[i][0];
            int col = start[1] + offsets[i][1];
            if (row * cols + col < length && row * cols + col >= 0) {
                map[row * cols + col] = (byte) tiles[4];
                blockGrid[row * cols + col] = 0;
            }
        }

        for (int i = 0; i < len; i++) {
            int row = end[0] + offsets[i][0];
            int col = end[1] + offsets[i][1];
            if (row * cols + col < length && row * cols + col >= 0) {
                map[row * cols + col] = (byte) tiles[4];
                blockGrid[row * cols + col] = 0;
            }
        }
    }

    public final void generateLevel(int[] params, int[] coords, int startFlag, int exitType) {
        int listSize = 0;
        blockGrid = null;
        tileTypeA = null;
        tileTypeB = null;
        tileFlags = null;
        tileOffsets = null;

        collectGarbage();

        for (int i = 1; i < entities.length; i++) {
            entities[i] = null;
        }

        if (player != null) {
            player.summon = null;
        }

        pathSteps = 0;
        markerCount = 0;
        pathLength = 0;
        pendingMarkerCount = 0;

        layers.removeAllElements();

        mapRows = (byte) params[1];
        mapCols = (byte) params[2];

        tileCount = (short) (mapRows * mapCols);
        blockGrid = new byte[tileCount];
        tileTypeA = new byte[tileCount];
        tileTypeB = new byte[tileCount];
        tileFlags = new byte[tileCount];
        tileOffsets = new short[tileCount * 2];

        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                tileTypeA[i * mapCols + j] = -1;
                tileTypeB[i * mapCols + j] = -1;
                tileFlags[i * mapCols + j] = -1;
            }
        }

        byte[] layerData = new byte[tileCount];
        layers.addElement(layerData);

        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                layerData[i * mapCols + j] = (byte) params[3];
                blockGrid[i * mapCols + j] = 1;
            }
        }

        int[] start = {2, 2};
        int[] end = {mapRows - 2, mapCols - 2};

        carvePath(layerData, start, end, params[14], 1, params);
        markCorners(layerData, start, end, params);

        byte[] baseLayer = layerData;
        layerData = new byte[tileCount];
        layers.addElement(layerData);
        smoothTiles(baseLayer, layerData, params);
        layerData = new byte[tileCount];
        layers.addElement(layerData);

        layerData[start[0] * mapCols + start[1]] = (byte) (params[13]);
        layerData[end[0] * mapCols + end[1]] = (byte) (params[13]);

        tileTypeA[end[0] * mapCols + (0) * tileCount + end[1]] = (byte) (exitType);
        tileTypeB[start[0] * mapCols + start[1]] = -2;
        tileTypeA[start[0] * mapCols + start[1]] = -2;
        tileFlags[start[0] * mapCols + start[1]] = (byte) (startFlag);
        buildTileOffsets();

        for (int i = 0; i < markerCount && i < params[18]; i = i + 2) {
            if (coords[listSize] != 0) {
                addPendingMarker(coords[listSize], false, markerPositions[i], markerPositions[i + 1]);
                listSize++;
            }
            byte slot = 2;
            while (entities[slot] != null) {
                slot++;
            }

            spawnEntity(null, dataManager.getString(dataManager.profiles[params[17]][1]), slot, markerPositions[i] << 7, markerPositions[i + 1] << 7, dataManager.profiles[params[17]]);
        }
    }

    public final void clearLayers() {
        layers.removeAllElements();
        needsRedraw = true;
        if (entities[0] != null) {
            ActorLogic.resetActor(entities[0]);
            ActorLogic.updateCells(entities[0]);
        }
    }

    public final void loadLevelFile(String resourcePath) throws Exception {
        blockGrid = null;
        tileTypeA = null;
        tileTypeB = null;
        tileFlags = null;
        tileOffsets = null;

        collectGarbage();

        int readLength = readLevelBytes(resourcePath);

        if (player != null) {
            player.summon = null;
        }

        layers.removeAllElements();

        MagicEffects.clearAll();

        int idx = 0;
        mapRows = levelData[idx++];
        mapCols = levelData[idx++];
        tileCount = (short) (mapRows * mapCols);

        pendingMarkerCount = 0;
        blockGrid = new byte[tileCount];
        tileTypeA = new byte[tileCount];
        tileTypeB = new byte[tileCount];
        tileFlags = new byte[tileCount];
        tileOffsets = new short[tileCount * 2];

        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                tileTypeA[i * mapCols + j] = -1;
                tileTypeB[i * mapCols + j] = -1;
                tileFlags[i * mapCols + j] = -1;
            }
        }

        // run-length coded: 255 is followed by a repeat count and the repeated value
        int counter = 0;
        int lastVisitedRun = -1;
        int lastVisitedTile = -1;
        int repeatCount = 0;

        for (int j = 0; j < mapCols; j++) {
            for (int k = 0; k < mapRows; k++) {
                if (lastVisitedRun == -1) {
                    lastVisitedRun = levelData[idx++] & 0xFF;
                }
                if (lastVisitedRun == 255) {
                    if (counter == 0) {
                        repeatCount = levelData[idx++] & 0xFF;
                        lastVisitedTile = levelData[idx++] & 0xFF;
                    }
                    if (++counter < repeatCount) {
                        blockGrid[k * mapCols + j] = (byte) (lastVisitedTile);
                    } else {
                        blockGrid[k * mapCols + j] = (byte) (lastVisitedTile);
                        lastVisitedRun = -1;
                        counter = 0;
                    }
                } else {
                    blockGrid[k * mapCols + j] = (byte) (lastVisitedRun);
                    lastVisitedRun = -1;
                    counter = 0;
                }
            }
        }

        while (idx < readLength) {
            byte[] layerData = new byte[tileCount];
            layers.addElement(layerData);

            counter = 0;
            lastVisitedRun = -1;
            lastVisitedTile = -1;
            repeatCount = 0;

            for (int j = 0; j < mapCols; j++) {
                for (int k = 0; k < mapRows; k++) {
                    if (lastVisitedRun == -1) {
                        lastVisitedRun = levelData[idx++] & 0xFF;
                    }
                    if (lastVisitedRun == 255) {
                        if (counter == 0) {
                            repeatCount = levelData[idx++] & 0xFF;
                            lastVisitedTile = levelData[idx++] & 0xFF;
                        }
                        if (++counter < repeatCount) {
                            layerData[k * mapCols + j] = (byte) (lastVisitedTile);
                        } else {
                            layerData[k * mapCols + j] = (byte) (lastVisitedTile);
                            lastVisitedRun = -1;
                            counter = 0;
                        }
                    } else {
                        layerData[k * mapCols + j] = (byte) (lastVisitedRun);
                        lastVisitedRun = -1;
                        counter = 0;
                    }
                }
            }
        }

        levelData = null;
        buildTileOffsets();
    }

    private final void drawLayers(Graphics g1) {
        int tileHeight = 0;
        if (needsRedraw) {
            needsRedraw = false;

            offscreenGraphics.setColor(backgroundColor);
            offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            for (int layer = 0; layer < layers.size() - 1; layer++) {
                byte[] currentLayer = (byte[]) layers.elementAt(layer);
                for (int xPos = viewStart[0]; xPos <= viewEnd[0] && xPos < mapRows; xPos++) {
                    for (int yPos = viewStart[1]; yPos <= viewEnd[1] && yPos < mapCols; yPos++) {
                        if (xPos >= 0 && yPos >= 0) {
                            int tempX = tileOffsets[xPos * mapCols + (0) * tileCount + yPos] + viewOffset[0];
                            int tempY = tileOffsets[xPos * mapCols + (1) * tileCount + yPos] + viewOffset[1];
                            if (currentLayer[xPos * mapCols + yPos] != 0) {
                                tileHeight = AnimationLoader.getHeight(tileSheet, currentLayer[xPos * mapCols + yPos]);
                            }

                            if (tempX > -viewPadX && tempX < screenWidth && tempY > -viewPadY && tempY < screenHeight + tileHeight && currentLayer[xPos * mapCols + yPos] != 0) {
                                AnimationLoader.drawFrame(offscreenGraphics, tileSheet, currentLayer[xPos * mapCols + yPos], tempX, tempY);
                            }
                        }
                    }
                }
            }
            lastTime = System.currentTimeMillis();
        }
    }

    public final void paint(Graphics g1) {
        int tileHeight = 0;
        if (errorHeader != null) {
            g1.setColor(0xFFFFFF);
            g1.fillRect(0, 0, screenWidth, screenHeight);
            g1.setColor(0x000000);
            g1.drawString(errorHeader, 5, 10, Graphics.TOP | Graphics.LEFT);
            g1.drawString(errorMessage, 5, 25, Graphics.TOP | Graphics.LEFT);
            g1.drawString("Press any key 3x to quit...", 5, 40, Graphics.TOP | Graphics.LEFT);
        } else if (splashImage != null) {
            g1.setColor(0x000000);
            g1.fillRect(0, 0, screenWidth, screenHeight);
            g1.drawImage(splashImage, centerX - (splashImage.getWidth() >> 1), centerY - (splashImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        } else {
            switch (screenState) {
                case 0:
                    clampView();
                    updateViewBounds();
                    drawLayers(g1);

                    g1.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                    if (layers.size() != 0) {
                        byte[] pLayer = (byte[]) layers.elementAt(layers.size() - 1);

                        for (int xPos = viewStart[0]; xPos <= viewEnd[0] && xPos < mapRows; xPos++) {
                            for (int yPos = viewStart[1]; yPos <= viewEnd[1] && yPos < mapCols; yPos++) {
                                if (xPos >= 0 && yPos >= 0) {
                                    int tempX = tileOffsets[xPos * mapCols + (0) * tileCount + yPos] + viewOffset[0];
                                    int tempY = tileOffsets[xPos * mapCols + (1) * tileCount + yPos] + viewOffset[1];

                                    if (pLayer[xPos * mapCols + yPos] != 0) {
                                        tileHeight = AnimationLoader.getHeight(tileSheet, pLayer[xPos * mapCols + yPos]);
                                    }

                                    if (tempX > -viewPadX && tempX < screenWidth && tempY > -viewPadY && tempY < screenHeight + tileHeight) {
                                        if (pLayer[xPos * mapCols + yPos] != 0) {
                                            AnimationLoader.drawFrame(g1, tileSheet, pLayer[xPos * mapCols + yPos], tempX, tempY);
                                        }

                                        for (int i3 = 0; i3 < entities.length; i3++) {
                                            if (entities[i3] != null && entities[i3].drawCell[0] == xPos && entities[i3].drawCell[1] == yPos) {
                                                ActorLogic.draw(entities[i3], g1, viewOffset);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (hudEnabled && player != null) {
                            if (player.status == 0) {
                                int hpBar = Math.min(70, 70 * player.health / player.maxHp);
                                int mpBar = Math.min(70, 70 * player.energy / player.maxMp);
                                g1.setColor(0xFF0000);
                                g1.fillRect(18, 10, hpBar, 7);
                                g1.setColor(0x0000FF);
                                g1.fillRect(18, 18, mpBar, 7);
                            }
                            AnimationLoader.drawFrame(g1, tileSheet, -56, 0, 0);

                            if (player.specialIcon != -1) {
                                AnimationLoader.drawFrame(g1, iconSheet, player.specialIcon, screenWidth - AnimationLoader.getWidth(iconSheet, player.specialIcon) - 2, 2);
                            }
                            if (player.statusIcon != -1) {
                                AnimationLoader.drawFrame(g1, iconSheet, player.statusIcon, screenWidth - (AnimationLoader.getWidth(iconSheet, player.specialIcon) << 1) - 4, 2);
                            }
                        }

                        g1.setFont(fontBoldSmall);
                        g1.setColor(0xFFFFFF);
                        g1.drawString(getString(422).toUpperCase(), 2, screenHeight - fontBoldSmall.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                        if (hudEnabled) {
                            g1.drawString(getString(421).toUpperCase(), screenWidth - fontBoldSmall.stringWidth(getString(421)) - 2, screenHeight - fontBoldSmall.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                        }
                        g1.setFont(fontPlainSmall);

                        if (messageText != null) {
                            messageY = screenHeight - fontPlainMedium.getHeight() - 5;
                            g1.setFont(fontPlainMedium);
                            g1.setColor(0x000000);
                            g1.fillRect(0, messageY - 5, screenWidth, screenHeight);

                            if (!messageBlink) {
                                if (messageX == -1) {
                                    if (messageAlign == 0 || messageAlign == 1) {
                                        messageX = (screenWidth >> 1) - (fontPlainMedium.stringWidth(messageText) >> 1);
                                    } else if (messageAlign == 2) {
                                        messageX = -fontPlainMedium.stringWidth(messageText);
                                    } else if (messageAlign == 3) {
                                        messageX = screenWidth;
                                    }
                                }
                                g1.setColor(messageColor);
                                g1.drawString(messageText, messageX, messageY, Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        MagicEffects.drawEffects(g1, viewOffset);
                        if (hintVisible && dialog.active == 0) {
                            drawHint(g1);
                        }
                    }
                    break;
                case 3: {
                    g1.setColor(0x000000);
                    g1.fillRect(0, 0, screenWidth, screenHeight);
                    g1.setColor(0x000000);

                    g1.setFont(fontBoldLarge);
                    if (titleImage != null) {
                        g1.drawImage(titleImage, centerX - (titleImage.getWidth() >> 1), 0, Graphics.TOP | Graphics.LEFT);
                        if (menuPage == 1) {
                            g1.setColor(0x0FF000);
                            g1.drawString(getString(423), (screenWidth >> 1) - (fontBoldLarge.stringWidth(getString(423)) >> 1), titleImage.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    g1.setColor(0xFF0000);
                    g1.drawString("<<", 0, (titleImage != null ? titleImage.getHeight() : 0) + 25, Graphics.TOP | Graphics.LEFT);
                    g1.drawString(">>", screenWidth - fontBoldLarge.stringWidth(">>"), (titleImage != null ? titleImage.getHeight() : 0) + 25, Graphics.TOP | Graphics.LEFT);
                    g1.setColor(0xFFFFFF);
                    int h = screenWidth - fontBoldLarge.stringWidth("<<  >>");

                    if (fontBoldLarge.stringWidth(menuItems[menuPage][menuCursor[menuPage]]) >= h && menuItems[menuPage][menuCursor[menuPage]].indexOf(' ') != -1) {
                        String str1 = menuItems[menuPage][menuCursor[menuPage]].substring(0, menuItems[menuPage][menuCursor[menuPage]].indexOf(' '));
                        String str2 = menuItems[menuPage][menuCursor[menuPage]].substring(menuItems[menuPage][menuCursor[menuPage]].indexOf(' ') + 1);

                        g1.drawString(str1, (screenWidth >> 1) - (fontBoldLarge.stringWidth(str1) >> 1), (titleImage != null ? titleImage.getHeight() : 0) + 25 - (fontBoldLarge.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                        g1.drawString(str2, (screenWidth >> 1) - (fontBoldLarge.stringWidth(str2) >> 1), (titleImage != null ? titleImage.getHeight() : 0) + 25 + (fontBoldLarge.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g1.drawString(menuItems[menuPage][menuCursor[menuPage]], (screenWidth >> 1) - (fontBoldLarge.stringWidth(menuItems[menuPage][menuCursor[menuPage]]) >> 1), (titleImage != null ? titleImage.getHeight() : 0) + 25, Graphics.TOP | Graphics.LEFT);
                    }

                    if (menuPage != 0 && menuPage != 5 && menuPage != 4) {
                        g1.setFont(fontBoldSmall);
                        g1.drawString(getString(449).toUpperCase(), 2, screenHeight - fontBoldSmall.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                        g1.setFont(fontBoldLarge);
                    }
                    break;
                }
                case 4:
                case 9:
                case 10:
                case 17:
                case 21:
                case 23: {
                    g1.setFont(fontBoldSmall);
                    g1.setColor(screenState != 4 && screenState != 21 && screenState != 23 && screenState != 17 ? 0xE9E1C3 : 0x000000);
                    g1.fillRect(0, 0, screenWidth, screenHeight);
                    g1.setColor(screenState != 4 && screenState != 21 && screenState != 23 && screenState != 17 ? 0x000000 : 0xFFFFFF);
                    int i2 = 0;

                    if (screenState == 21) {
                        i2 = 1;
                        g1.setFont(fontPlainSmall);
                    }
                    if ((screenState == 23 || screenState == 17) && scrollPosition > 20) {
                        scrollPosition = 20;
                    }
                    if (screenState == 21) {
                        scrollPosition--;
                    }

                    int scrollHeight = 3 + scrollPosition;
                    for (int i = 0; i < menuLines.length; i++) {
                        for (int ii = 0; ii < menuLines[i].size(); ii++) {
                            int c = screenState != 4 && screenState != 21 && screenState != 23 && screenState != 17 ? 0x000000 : 0xFFFFFF;
                            int cc = 2;

                            if (i2 == 0) {
                                scrollHeight += (fontBoldSmall.getHeight() + 1);
                            } else {
                                i2 = 0;
                            }

                            String tempString = (String) menuLines[i].elementAt(ii);

                            // "1~" and "3~" prefixes select the line style
                            if (tempString.charAt(1) == '~') {
                                if (tempString.charAt(0) == '1') {
                                    g1.setFont(fontBoldSmall);
                                    c = 0xAAAA00;
                                } else if (tempString.charAt(0) == '3') {
                                    c = 0xAA0000;
                                    cc = (screenWidth >> 1) - (fontBoldSmall.stringWidth(tempString.substring(tempString.indexOf('~') + 1)) >> 1);
                                }
                                tempString = tempString.substring(tempString.indexOf('~') + 1);
                            }

                            g1.setColor(c);
                            g1.drawString(tempString, cc, scrollHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        if (menuLines[i].size() == 0) {
                            scrollHeight += (fontBoldSmall.getHeight() + 1);
                        }
                    }

                    if (screenState == 23 || screenState == 17) {
                        g1.setColor(0x000000);
                        g1.setFont(fontBoldSmall);
                        g1.fillRect(0, 0, screenWidth, fontBoldSmall.getHeight() + 20);
                        g1.setColor(0xFFFFFF);
                        g1.fillRect(5, 5, screenWidth - 10, fontBoldSmall.getHeight() + 10);
                        g1.setColor(0xDD0000);
                        g1.drawString(getString(currentListId), (screenWidth >> 1) - (fontBoldSmall.stringWidth(getString(currentListId)) >> 1), 10, Graphics.TOP | Graphics.LEFT);
                        g1.setColor(0xFFFFFF);
                    }

                    int h = screenHeight - fontBoldSmall.getHeight();

                    if (screenState == 10 || screenState == 23 || screenState == 4 || screenState == 17) {
                        h -= (fontBoldSmall.getHeight() * 3);
                    }

                    if (screenState == 4 || screenState == 23 || screenState == 17) {
                        g1.setColor(0x000000);
                        g1.fillRect(0, screenHeight - fontBoldSmall.getHeight() - 8, screenWidth, fontBoldSmall.getHeight() + 8);
                        g1.setColor(0xFFFFFF);
                        g1.setFont(fontBoldSmall);
                        if (screenState != 4 && screenState != 23 && screenState != 17) {
                            g1.drawString(getString(21).toUpperCase(), 2, screenHeight - fontBoldSmall.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g1.drawString(getString(449).toUpperCase(), 2, screenHeight - fontBoldSmall.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                        }
                        g1.setFont(fontBoldLarge);

                        int count = 0;

                        if (screenState == 4) {
                            count = screenHeight - (fontBoldSmall.getHeight() << 2);
                        } else if (screenState == 23 || screenState == 17) {
                            count = 10;
                        }

                        if (scrollPosition < count) {
                            AnimationLoader.drawFrame(g1, iconSheet, 54, centerX - (AnimationLoader.getWidth(iconSheet, 54) >> 1), screenHeight - fontBoldSmall.getHeight() - 7);
                        }
                        if (scrollHeight > h) {
                            AnimationLoader.drawFrame(g1, iconSheet, 53, centerX - (AnimationLoader.getWidth(iconSheet, 53) >> 1), screenHeight - fontBoldSmall.getHeight() - 5 + AnimationLoader.getHeight(iconSheet, 54));
                        }
                    }

                    if (screenState == 10) {
                        g1.setColor(0xE9E1C3);
                        g1.fillRect(0, screenHeight - fontBoldSmall.getHeight() - 8, screenWidth, fontBoldSmall.getHeight() + 8);
                        g1.setColor(0x000000);
                        if (scrollPosition < screenHeight - (fontBoldSmall.getHeight() << 2)) {
                            AnimationLoader.drawFrame(g1, iconSheet, 54, centerX - (AnimationLoader.getWidth(iconSheet, 54) >> 1), screenHeight - fontBoldSmall.getHeight() - 7);
                        }
                        if (scrollHeight > h) {
                            AnimationLoader.drawFrame(g1, iconSheet, 53, centerX - (AnimationLoader.getWidth(iconSheet, 53) >> 1), screenHeight - fontBoldSmall.getHeight() - 5 + AnimationLoader.getHeight(iconSheet, 54));
                        }
                    }

                    if (scrollHeight < h) {
                        if (frameToggle) {
                            frameToggle = false;
                            break;
                        }
                        frameToggle = true;
                        if (screenState != 21 && screenState != 23 && screenState != 17) {
                            try {
                                Thread.sleep(3000L);
                            } catch (Exception e) {
                            }
                        }
                        if (screenState == 23 || screenState == 17) {
                            scrollPaused = true;
                        }
                        if (screenState == 9) {
                            lastTime = System.currentTimeMillis();
                            scrollPosition = (short) (screenHeight - (fontBoldSmall.getHeight() << 3));
                            scrollTick = 0;
                            menuCursor = new byte[7];

                            if (hasActiveGame) {
                                menuPage = 5;
                            } else {
                                menuPage = 0;
                            }

                            for (int ni = 0; ni < entities.length; ni++) {
                                entities[ni] = null;
                            }
                            setScreen((byte) 4);
                            break;
                        }
                        if (screenState == 10) {
                            setScreen((byte) 0);
                            break;
                        }
                        if (screenState == 4) {
                            setScreen((byte) 3);
                            if (hasActiveGame) {
                                menuPage = 5;
                                break;
                            }
                            menuPage = 0;
                        }
                        break;
                    }
                    if (screenState != 23 && screenState != 17) {
                        break;
                    }
                    scrollPaused = false;
                    break;
                }
                case 5: {
                    g1.setColor(0x000000);
                    g1.setFont(fontBoldSmall);
                    g1.fillRect(0, 0, screenWidth, screenHeight);
                    g1.setColor(0xFFFFFF);
                    g1.fillRect(5, 5, screenWidth - 10, 20);
                    g1.setColor(0xDD0000);
                    String title;
                    if (editingKey) {
                        title = getString(424);
                    } else {
                        title = getString(425);
                    }
                    g1.drawString(title, (screenWidth >> 1) - (fontBoldSmall.stringWidth(title) >> 1), 7, Graphics.TOP | Graphics.LEFT);
                    g1.setColor(0xFFFFFF);
                    int y = 30;
                    for (int i = 0; i < optionLabels.length; i++) {
                        int x = 5;
                        if (i != optionIndex) {
                            x = 5 + fontBoldSmall.stringWidth("> ");
                        }
                        if (optionLabels[i].equals(getString(294))) {
                            y += fontBoldSmall.getHeight();
                        }
                        g1.drawString((i == optionIndex ? "> " : "") + optionLabels[i], x, y, Graphics.TOP | Graphics.LEFT);
                        y += fontBoldSmall.getHeight();
                    }
                    if (!optionLabels[optionIndex].equals(getString(294))) {
                        if (editingKey) {
                            g1.setColor(0xFF0000);
                        }
                        g1.drawString(keyNames[keyBindings[optionIndex]], (screenWidth >> 1) - (fontBoldSmall.stringWidth(keyNames[keyBindings[optionIndex]]) >> 1), screenHeight - fontBoldSmall.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    }
                    g1.drawString(getString(449).toUpperCase(), 2, screenHeight - fontBoldSmall.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 6:
                case 7: {
                    int barMax = screenWidth - 20;
                    int bar = loadingProgress * barMax / 100;
                    g1.setColor(0x000000);
                    g1.fillRect(0, 0, screenWidth, screenHeight);
                    g1.setColor(0xFF0000);
                    g1.fillRect(10, 30, bar, 10);
                    g1.setColor(0xFFFFFF);
                    g1.drawRect(10, 30, barMax, 10);
                    String text;
                    if ((text = getString(39)).length() == 0) {
                        text = new TextTables().getFixedText((byte) 0);
                    }
                    g1.drawString(text + "...", 10, 10, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 8:
                    g1.setColor(splashColor);
                    g1.fillRect(0, 0, screenWidth, screenHeight);
                    AnimationLoader.drawFrame(g1, iconSheet, splashImageId, centerX - (AnimationLoader.getWidth(iconSheet, splashImageId) >> 1), centerY - (AnimationLoader.getHeight(iconSheet, splashImageId) >> 1));

                    if (dataManager.skipFlag) {
                        if (cursorVisible) {
                            String tempString = new TextTables().getFixedText((byte) 1);

                            g1.setFont(fontBoldSmall);
                            g1.setColor(0x000000);
                            g1.drawString(tempString, (screenWidth >> 1) - (fontBoldSmall.stringWidth(tempString) >> 1), centerY + (AnimationLoader.getHeight(iconSheet, splashImageId) >> 1) + 12, Graphics.TOP | Graphics.LEFT);
                        }
                        if (cursorBlinkTimer == -1) {
                            cursorBlinkTimer = 500;
                        }
                    }
                    break;
                case 11:
                    g1.setColor(0x000000);
                    g1.fillRect(0, 0, screenWidth, screenHeight);
                    g1.setColor(0xFFFFFF);
                    g1.setFont(fontBoldLarge);
                    g1.drawString(getString(428), (screenWidth >> 1) - (fontBoldLarge.stringWidth(getString(428)) >> 1), (screenHeight >> 1) - (fontBoldLarge.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    g1.drawString(getString(427).toUpperCase(), 2, screenHeight - fontBoldLarge.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    g1.drawString(getString(426).toUpperCase(), screenWidth - fontBoldLarge.stringWidth(getString(426)) - 2, screenHeight - fontBoldLarge.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 13: {
                    int y = (screenHeight >> 1) - (fontBoldLarge.getHeight() >> 1);
                    g1.setColor(0x000000);
                    g1.fillRect(0, 0, screenWidth, screenHeight);
                    g1.setColor(0xFFFFFF);
                    g1.setFont(fontBoldLarge);
                    g1.drawString(getString(450), (screenWidth >> 1) - (fontBoldLarge.stringWidth(getString(450)) >> 1), y, Graphics.TOP | Graphics.LEFT);
                    g1.setFont(fontBoldSmall);
                    g1.drawString(getString(401), (screenWidth >> 1) - (fontBoldSmall.stringWidth(getString(401)) >> 1), y + (fontBoldLarge.getHeight() << 1), Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 14:
                    g1.setColor(0x000000);
                    g1.fillRect(0, 0, screenWidth, screenHeight);
                    g1.setColor(0xFFFFFF);
                    g1.setFont(fontBoldLarge);
                    g1.drawString(getString(451), (screenWidth >> 1) - (fontBoldLarge.stringWidth(getString(451)) >> 1), (screenHeight >> 1) - (fontBoldLarge.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    g1.drawString(getString(427).toUpperCase(), 2, screenHeight - fontBoldLarge.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    g1.drawString(getString(426).toUpperCase(), screenWidth - fontBoldLarge.stringWidth(getString(426)) - 2, screenHeight - fontBoldLarge.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 15:
                    g1.setColor(0x000000);
                    g1.fillRect(0, 0, screenWidth, screenHeight);
                    g1.setColor(0xFFFFFF);
                    g1.setFont(fontBoldLarge);
                    g1.drawString("Please Wait...", (screenWidth >> 1) - (fontBoldLarge.stringWidth("Please Wait...") >> 1), (screenHeight >> 1) - (fontBoldLarge.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    AnimationLoader.drawFrame(g1, loadingImage, 5, (screenWidth >> 1) - (AnimationLoader.getWidth(loadingImage, 5) >> 1), (screenHeight >> 1) + fontBoldLarge.getHeight());
                    break;
                case 16:
                    g1.setColor(0x000000);
                    g1.fillRect(0, 0, screenWidth, screenHeight);
                    g1.setColor(0xFFFFFF);
                    g1.setFont(fontBoldLarge);
                    g1.drawString(getString(455), (screenWidth >> 1) - (fontBoldLarge.stringWidth(getString(455)) >> 1), (screenHeight >> 1) - (fontBoldLarge.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    g1.drawString(getString(464), (screenWidth >> 1) - (fontBoldLarge.stringWidth(getString(464)) >> 1), (screenHeight >> 1) - (fontBoldLarge.getHeight() >> 1) + fontBoldLarge.getHeight(), Graphics.TOP | Graphics.LEFT);
                    g1.drawString(getString(427).toUpperCase(), 2, screenHeight - fontBoldLarge.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    g1.drawString(getString(426).toUpperCase(), screenWidth - fontBoldLarge.stringWidth(getString(426)) - 2, screenHeight - fontBoldLarge.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 18: {
                    g1.setColor(0x000000);
                    g1.setFont(fontBoldSmall);
                    g1.fillRect(0, 0, screenWidth, screenHeight);
                    g1.setColor(0xFFFFFF);
                    g1.fillRect(5, 5, screenWidth - 10, fontBoldSmall.getHeight() + 10);
                    g1.setColor(0xDD0000);
                    g1.drawString(getString(currentListId), (screenWidth >> 1) - (fontBoldSmall.stringWidth(getString(currentListId)) >> 1), 10, Graphics.TOP | Graphics.LEFT);
                    g1.setColor(0xFFFFFF);
                    int y = 35;
                    int row;
                    for (row = currentListScroll; row < currentRows[currentListIndex].length && currentRows[currentListIndex][row] != null; row++) {
                        String line;
                        String fullLine = line = currentRows[currentListIndex][row];
                        int cut = line.length();
                        // cut at spaces until the line fits
                        for (; fontBoldSmall.stringWidth(line) > screenWidth - 20; line = line.substring(0, cut)) {
                            cut = line.lastIndexOf(' ', cut - 1);
                        }
                        g1.drawString(line, 10, y, Graphics.TOP | Graphics.LEFT);
                        y += fontBoldSmall.getHeight();
                        if (cut < fullLine.length()) {
                            if (y + (fontBoldSmall.getHeight() << 1) >= screenHeight) {
                                break;
                            }
                            g1.drawString(fullLine.substring(cut), 15, y, Graphics.TOP | Graphics.LEFT);
                            y += fontBoldSmall.getHeight();
                        }
                        if (y + (fontBoldSmall.getHeight() << 1) >= screenHeight) {
                            break;
                        }
                    }
                    g1.drawString(getString(449).toUpperCase(), 2, screenHeight - fontBoldSmall.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    if (currentListScroll != 0) {
                        AnimationLoader.drawFrame(g1, iconSheet, 54, screenWidth - AnimationLoader.getWidth(iconSheet, 54) - 2, 35);
                    }
                    if (row < currentRows[currentListIndex].length && currentRows[currentListIndex][row] != null) {
                        AnimationLoader.drawFrame(g1, iconSheet, 53, screenWidth - AnimationLoader.getWidth(iconSheet, 53) - 2, screenHeight - fontBoldSmall.getHeight() - AnimationLoader.getHeight(iconSheet, 53) - AnimationLoader.getHeight(iconSheet, 55) - 4);
                        listHasMore = true;
                    } else {
                        listHasMore = false;
                    }
                    if (currentListId != 573) {
                        AnimationLoader.drawFrame(g1, iconSheet, 56, 2, screenHeight - fontBoldSmall.getHeight() - AnimationLoader.getHeight(iconSheet, 53) - 4);
                        AnimationLoader.drawFrame(g1, iconSheet, 55, screenWidth - AnimationLoader.getWidth(iconSheet, 55) - 2, screenHeight - fontBoldSmall.getHeight() - AnimationLoader.getHeight(iconSheet, 53) - 4);
                    }
                    break;
                }
                case 19:
                    g1.setColor(0x000000);
                    g1.fillRect(0, 0, screenWidth, screenHeight);
                    g1.setColor(0xFFFFFF);
                    g1.setFont(fontBoldLarge);
                    g1.drawString(getString(475), (screenWidth >> 1) - (fontBoldLarge.stringWidth(getString(475)) >> 1), (screenHeight >> 1) - (fontBoldLarge.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    g1.drawString(getString(427).toUpperCase(), 2, screenHeight - fontBoldLarge.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    g1.drawString(getString(426).toUpperCase(), screenWidth - fontBoldLarge.stringWidth(getString(426)) - 2, screenHeight - fontBoldLarge.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 20:
                    g1.setColor(0x000000);
                    g1.fillRect(0, 0, screenWidth, screenHeight);
                    g1.setColor(0xFFFFFF);
                    g1.setFont(fontBoldSmall);
                    g1.drawString(getString(566), (screenWidth >> 1) - (fontBoldSmall.stringWidth(getString(566)) >> 1), (screenHeight >> 1) - (fontBoldSmall.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    g1.drawString(getString(567).toUpperCase(), 2, screenHeight - fontBoldSmall.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    break;
                case 22:
                    g1.setColor(0x000000);
                    g1.fillRect(0, 0, screenWidth, screenHeight);
                    g1.setColor(0xFFFFFF);
                    g1.setFont(fontBoldLarge);
                    if (getString(571).length() == 0) {
                        TextTables fallback = new TextTables();
                        String text = fallback.getFixedText((byte) 2);
                        g1.drawString(text, (screenWidth >> 1) - (fontBoldLarge.stringWidth(text) >> 1), (screenHeight >> 1) - (fontBoldLarge.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                        g1.drawString(fallback.getFixedText((byte) 4).toUpperCase(), 2, screenHeight - fontBoldLarge.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                        String rightLabel = fallback.getFixedText((byte) 3);
                        g1.drawString(rightLabel.toUpperCase(), screenWidth - fontBoldLarge.stringWidth(rightLabel) - 2, screenHeight - fontBoldLarge.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    g1.drawString(getString(571), (screenWidth >> 1) - (fontBoldLarge.stringWidth(getString(571)) >> 1), (screenHeight >> 1) - (fontBoldLarge.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    g1.drawString(getString(22).toUpperCase(), 2, screenHeight - fontBoldLarge.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    g1.drawString(getString(426).toUpperCase(), screenWidth - fontBoldLarge.stringWidth(getString(426)) - 2, screenHeight - fontBoldLarge.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }

            if (dialog.active == 1) {
                dialog.paint(g1);
            }
        }
    }

    private static final void worldToTile(int[] screenPos, int[] tilePos) {
        screenToWorld(tempPoint, screenPos);
        tilePos[0] = tempPoint[0] >> 7;
        tilePos[1] = tempPoint[1] >> 7;
    }

    public static final void tileToIso(int[] tileCoords, int[] resultCoordsInto) {
        resultCoordsInto[0] = tileCoords[0] - tileCoords[1] >> 3;
        resultCoordsInto[1] = tileCoords[0] + tileCoords[1] >> 4;
    }

    // inverse of tileToIso
    public static final void screenToWorld(int[] resultCoordsInto, int[] screenCoords) {
        resultCoordsInto[0] = (screenCoords[0] << 2) + (screenCoords[1] << 3);
        resultCoordsInto[1] = (screenCoords[1] << 3) - (screenCoords[0] << 2);
    }

    public final void run() {
        int[] tilePos = new int[2];
        boolean nearMarker = false;

        lastTime = System.currentTimeMillis();

        try {
            while (running) {
                currentTime = System.currentTimeMillis();
                long delta = currentTime - lastTime;
                lastTime = currentTime;
                if (paused) {
                    Thread.sleep(1000L);
                    continue;
                }
                if (screenState == 12) {
                    return;
                }
                if (dialog.active == 1) {
                    dialog.tick(delta);
                } else if (screenState != 3 && screenState != 10 && screenState != 9 && screenState != 13) {
                    MagicEffects.updateEffects(delta);
                    dataManager.tick(delta);
                }

                handleInput(delta);

                if (cursorBlinkTimer >= 0) {
                    cursorBlinkTimer = (int) (cursorBlinkTimer - delta);
                    if (cursorBlinkTimer <= 0) {
                        cursorBlinkTimer = 500;
                        cursorVisible = !cursorVisible;
                    }
                }

                updateMessage(delta);

                for (int i2 = 0; i2 <= maxEntityIndex && screenState == 0; i2++) {
                    if (entities[i2] != null) {
                        byte lastType = 0;
                        byte lastSide = 0;

                        if (i2 == 0) {
                            lastType = entities[i2].tileUnder;
                            lastSide = entities[i2].tileDataUnder;
                        }

                        ActorLogic.update(entities[i2], delta, !hintVisible && inputEnabled);

                        if (entities[i2] != null && i2 == 0) {
                            byte tileType;
                            if ((tileType = ActorLogic.findTileUnder(entities[i2], tileTypeA, tileTypeB)) != lastType) {
                                if (lastSide != 0 && lastSide != -1 && lastSide != -2) {
                                    ScriptInterpreter.pushStack((char) lastSide);
                                }
                                if (tileType != 0 && tileType != -1 && tileType != -2) {
                                    ScriptInterpreter.pushStack((char) tileType);
                                } else if (tileType == -2) {
                                    showMessage(getString(24), 60, 4, 0);
                                }
                            }

                            if (messageText == null || messageText.equals(getString(363))) {
                                nearMarker = false;
                            }

                            for (int m = 0; !nearMarker && m < pendingMarkerCount; m += 3) {
                                tilePos[0] = pendingMarkers[m + 0] << 7;
                                tilePos[1] = pendingMarkers[m + 1] << 7;

                                if (Math.abs(ActorLogic.distance(tilePos, player.position)) < 350) {
                                    showMessage(getString(363), 60, 4, 0);
                                    nearMarker = true;
                                }
                            }

                            if ((messageText == null || messageText.equals(getString(363))) && !nearMarker) {
                                showMessage((String) null, 0, 0, 0);
                            }
                        }
                    }
                }

                if (screenState == 9 || screenState == 10 || screenState == 4 || screenState == 21) {
                    if (scrollTick > 100) {
                        scrollPosition--;
                        scrollTick = 0;
                    }
                    scrollTick += delta;
                }

                if (screenState == 15) {
                    loadingTimer += delta;
                    if (loadingTimer >= 200) {
                        AnimationLoader.advance(loadingImage, 5);
                        loadingTimer = 0;
                    }
                }

                repaint();
                serviceRepaints();
                System.gc();
            }
        } catch (Exception e) {
            errorHeader = "Code: " + errorMessage;
            for (int i2 = 0; i2 < stackDepth - 1; i2++) {
                errorHeader += (i2 != 0 ? "." : "") + stackLines[i2];
            }
            errorMessage = e.toString();
            repaint();
            serviceRepaints();
            e.printStackTrace();
        }
    }

    private final void updateMessage(long delta) {
        if (messageText != null) {
            if (messageAlign == 1) {
                if (blinkElapsed >= 500) {
                    messageBlink = !messageBlink;
                    blinkElapsed = 0;
                }
                blinkElapsed += delta;
            } else if (messageAlign == 2) {
                if (scrollElapsed >= 50) {
                    messageX += 2;

                    if (messageX == -1) {
                        messageX++;
                    }

                    scrollElapsed = 0;
                }
                scrollElapsed += delta;
            } else if (messageAlign == 3) {
                if (scrollElapsed >= 50) {
                    messageX -= 2;

                    if (messageX == -1) {
                        messageX--;
                    }

                    scrollElapsed = 0;
                }
                scrollElapsed += delta;
            }

            if (messageElapsed > messageDuration) {
                messageText = null;
                messageElapsed = 0;
                messageDuration = 0;
                messageColor = 0;
                messageX = -1;
                messageY = -1;
                return;
            }
            messageElapsed += delta;
        }
    }

    private final void openInventoryDialog() {
        boolean[] slotsUsed = {false, false, false, false, false, false, false, false, false};
        boolean wpnOrMgk = false;
        boolean accStatus = false;
        boolean potStatus = false;
        MenuItem[] menuTabs = {new MenuItem(getString(25), (String) null, false), new MenuItem(getString(26), (String) null, false), new MenuItem(getString(27), (String) null, false), new MenuItem(getString(394), (String) null, false)};
        MenuItem[] slotTabs = {new MenuItem(getString(28), (String) null, false), new MenuItem(getString(29), (String) null, false), new MenuItem(getString(30), (String) null, false), new MenuItem(getString(31), (String) null, false), new MenuItem(getString(32), (String) null, false), new MenuItem(getString(33), (String) null, false), new MenuItem(getString(34), (String) null, false), new MenuItem(getString(35), (String) null, false)};

        for (int slotIdx = 0; slotIdx < slotTabs.length; slotIdx++) {
            MenuItem tmp1 = slotTabs[slotIdx];

            menuTabs[1].children.addElement(tmp1);
            tmp1.parent = menuTabs[1];
        }

        String tmpStr = null;

        if (player.classType == 4) {
            tmpStr = getString(12);
        } else if (player.classType == 3) {
            tmpStr = getString(11);
        } else if (player.classType == 8) {
            tmpStr = getString(16);
        } else if (player.classType == 5) {
            tmpStr = getString(13);
        } else if (player.classType == 1) {
            tmpStr = getString(9);
        } else if (player.classType == 2) {
            tmpStr = getString(10);
        } else if (player.classType == 7) {
            tmpStr = getString(15);
        } else if (player.classType == 6) {
            tmpStr = getString(14);
        }

        menuTabs[3].details = new String[]{getString(443) + ": ", tmpStr, getString(17) + ": ", Integer.toString(player.level), getString(441) + ": ", Integer.toString(player.experience), getString(442) + ": ", player.level < ActorLogic.levelExperience.length - 1 ? Integer.toString(ActorLogic.levelExperience[player.level + 1] - player.experience) : "0", getString(415) + ": ", Integer.toString(player.strength * 3), getString(416) + ": ", Integer.toString(player.dexterity * 3), getString(417) + ": ", Integer.toString(player.intelligence * 3), getString(418) + ": ", Integer.toString(player.vitality * 3), getString(419) + ": ", Integer.toString(player.endurance * 3), getString(420) + ": ", Integer.toString(player.luck * 3), getString(431) + ": ", Integer.toString(player.maxEnergy * 3), getString(432) + ": ", Integer.toString(player.damagePercent * 3), getString(563) + ": ", "42", getString(562) + ": ", "40", getString(38) + ": ", Integer.toString(gold)};

        int index = 0;

        if (player != null) {
            while (true) {
                if (player.items[index] == 0) {
                    for (int k = 0; k < player.classSpecials.length && player.classSpecials[k] != -1; k++) {
                        int[] props = dataManager.getTable(8, player.classSpecials[k]);
                        MenuItem tmp = new MenuItem(getString(304) + dataManager.getString(props[1]), (String) null, ActorLogic.isWielded(player, props, true));

                        menuTabs[0].children.addElement(tmp);
                        tmp.parent = menuTabs[0];

                        if (ActorLogic.isWielded(player, props, true)) {
                            lastSellItem = tmp;
                        }
                    }
                    break;
                }

                char type = (char) (player.items[index] >> 8 & 0xFF);
                char propIndex = (char) (player.items[index] >> 0 & 0xFF);

                switch (type) {
                    case 0: {
                        int[] weapon = dataManager.getTable(4, propIndex);

                        if (weapon[2] == 4) {
                            MenuItem tmp2 = new MenuItem(getString(400) + dataManager.getString(weapon[1]), getString(432) + ": " + weapon[3], (ActorLogic.isWielded(player, weapon, false) && !wpnOrMgk));

                            tmp2.enabled = ActorLogic.canUse(player, 0, weapon);

                            menuTabs[0].children.addElement(tmp2);
                            tmp2.parent = menuTabs[0];
                        } else {
                            MenuItem tmp2 = new MenuItem(getString(305) + dataManager.getString(weapon[1]), getString(432) + ": " + weapon[3], (ActorLogic.isWielded(player, weapon, false) && !wpnOrMgk));

                            if (ActorLogic.isWielded(player, weapon, false)) {
                                lastBuyItem = tmp2;
                            }

                            tmp2.enabled = ActorLogic.canUse(player, 0, weapon);

                            menuTabs[0].children.addElement(tmp2);
                            tmp2.parent = menuTabs[0];
                        }
                        wpnOrMgk |= (ActorLogic.isWielded(player, weapon, false));

                        break;
                    }
                    case 1: {
                        int[] acc = dataManager.getTable(1, propIndex);

                        boolean canEquip = ActorLogic.isEquipped(player, acc[0]);

                        MenuItem tmp2 = new MenuItem(dataManager.getString(acc[1]), getString(444) + ": " + acc[4], (canEquip & !slotsUsed[acc[3]]));

                        tmp2.enabled = ActorLogic.canUse(player, 1, acc);

                        slotTabs[acc[3]].children.addElement(tmp2);
                        tmp2.parent = slotTabs[acc[3]];
                        slotsUsed[acc[3]] |= canEquip;

                        break;
                    }
                    case 2: {
                        int[] potion = dataManager.getTable(2, propIndex);

                        MenuItem tmp3 = new MenuItem(dataManager.getString(potion[1]), (String) null, false);

                        if (potion == player.quickHealth && !accStatus) {
                            tmp3.marked = true;
                            accStatus = true;
                        }

                        if (potion == player.quickEnergy && !potStatus) {
                            tmp3.marked = true;
                            potStatus = true;
                        }

                        menuTabs[2].children.addElement(tmp3);
                        tmp3.parent = menuTabs[2];
                        break;
                    }
                    default:
                        break;
                }
                index++;
            }
        }

        dialog.show(new byte[]{4, 1, 2, 3, 18}, menuTabs, null, offscreenImage, offscreenGraphics);
        needsRedraw = true;
    }

    private final void openShopDialog() {
        MenuItem[] menuTabs = {new MenuItem(getString(36), (String) null, false), new MenuItem(getString(37), (String) null, false)};
        int[] shop = dataManager.getTable(7, 0);
        int item_index = 0;
        int[] item = null;

        for (; shop[item_index] != -1; item_index++) {
            switch (shop[item_index]) {
                case 0: {
                    item = dataManager.getTable(4, shop[++item_index]);

                    MenuItem tmp1 = new MenuItem(dataManager.getString(item[1]) + " : " + item[7] + " " + getString(38), getString(432) + ": " + item[3], false);

                    tmp1.enabled = ActorLogic.canUse(player, 0, item);

                    menuTabs[0].children.addElement(tmp1);
                    tmp1.parent = menuTabs[0];

                    break;
                }
                case 1: {
                    item = dataManager.getTable(1, shop[++item_index]);

                    MenuItem tmp2 = new MenuItem(dataManager.getString(item[1]) + " : " + item[9] + " " + getString(38), getString(444) + ": " + item[4], false);

                    tmp2.enabled = ActorLogic.canUse(player, 1, item);

                    menuTabs[0].children.addElement(tmp2);
                    tmp2.parent = menuTabs[0];

                    break;
                }
                case 2: {
                    item = dataManager.getTable(2, shop[++item_index]);

                    MenuItem tmp3 = new MenuItem(dataManager.getString(item[1]) + " : " + item[13] + " " + getString(38), (String) null, false);

                    menuTabs[0].children.addElement(tmp3);
                    tmp3.parent = menuTabs[0];

                    break;
                }
                case 3: {
                    item = dataManager.getTable(3, shop[++item_index]);

                    MenuItem tmp4 = new MenuItem(dataManager.getString(item[1]) + " : " + item[2] + " " + getString(38), (String) null, false);

                    menuTabs[0].children.addElement(tmp4);
                    tmp4.parent = menuTabs[0];
                    break;
                }
                default:
                    break;
            }
        }

        if (player != null) {
            for (int z = 0; player.items[z] != 0; z++) {
                char type = (char) (player.items[z] >> 8 & 0xFF);
                char propIndex = (char) (player.items[z] >> 0 & 0xFF);

                switch (type) {
                    case 0: {
                        item = dataManager.getTable(4, propIndex);

                        MenuItem tmp1 = new MenuItem(dataManager.getString(item[1]) + " : " + (item[7] >> 2) + " " + getString(38), getString(432) + ": " + item[3], false);

                        tmp1.enabled = ActorLogic.canUse(player, 0, item);

                        menuTabs[1].children.addElement(tmp1);
                        tmp1.parent = menuTabs[1];

                        break;
                    }
                    case 1: {
                        item = dataManager.getTable(1, propIndex);

                        MenuItem tmp2 = new MenuItem(dataManager.getString(item[1]) + " : " + (item[9] >> 2) + " " + getString(38), getString(444) + ": " + item[4], false);

                        tmp2.enabled = ActorLogic.canUse(player, 1, item);

                        menuTabs[1].children.addElement(tmp2);
                        tmp2.parent = menuTabs[1];

                        break;
                    }
                    case 2: {
                        item = dataManager.getTable(2, propIndex);

                        MenuItem tmp3 = new MenuItem(dataManager.getString(item[1]) + " : " + (item[13] >> 2) + " " + getString(38), (String) null, false);

                        menuTabs[1].children.addElement(tmp3);
                        tmp3.parent = menuTabs[1];
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        dialog.show(new byte[]{17, 15, 16}, menuTabs, getString(38) + " : " + gold, offscreenImage, offscreenGraphics);
        needsRedraw = true;
    }

    public final void keyReleased(int keyCode) {
        keyHandled = 1;
    }

    public static final void setScreen(byte state) {
        if (canChangeScreen && screenState != 12) {
            if (screenState == 0) {
                hasActiveGame = true;
            }

            byte previousState = screenState;

            screenState = state;

            if (screenState == 3 && titleImage == null) {
                if (!hasActiveGame && menuPage != 4) {
                    try {
                        titleImage = Image.createImage("/main.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (previousState != 22) {
                    titleImage = null;
                }
                collectGarbage();
            }

            if (screenState == 9) {
                hasActiveGame = false;
                setMessageLines(getString(547));
            } else if (screenState == 4) {
                setMessageLines(getString(548));
                instance.scrollPosition = (short) (screenHeight - (fontBoldSmall.getHeight() << 2));
                instance.scrollTick = 0;
            } else if (screenState == 21) {
                setMessageLines(new TextTables().getCredits());
                instance.scrollPosition = 0;
            } else if (screenState == 23) {
                setMessageLines(getString(574));
                instance.scrollPosition = 15;
                instance.scrollPaused = false;
            } else if (screenState == 17) {
                setMessageLines(getString(465));
                instance.scrollPosition = 15;
                instance.scrollPaused = false;
            }
        }
    }

    private static final void setMessageLines(String str) {
        int ccc = 0;
        Vector vec = new Vector();
        int idx;

        if ((idx = str.indexOf("VERSION")) != -1) {
            str = str.substring(0, idx) + gameVersion + str.substring(idx + 7);
        }

        for (; (idx = str.indexOf("\\n", ccc)) != -1; ccc = idx + 2) {
            vec.addElement(str.substring(ccc, idx));
        }

        vec.addElement(str.substring(ccc));

        instance.menuLines = new Vector[vec.size()];

        for (int i = 0; i < vec.size(); i++) {
            setCurrentTitle(null);
            instance.menuLines[i] = new Vector();
            wrapText((String) vec.elementAt(i), instance.menuLines[i], screenWidth - 10);
        }
    }

    public static final void collectGarbage() {
        System.gc();
        Runtime.getRuntime().gc();

        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }

        System.gc();
        Runtime.getRuntime().gc();
    }

    // maps a key or game action to 3 up, 4 down, 5 left, 6 right, 7 fire or 0..2 for the quick keys
    private final int keyToSlot(int keyCode) {
        int q = -1122868;

        if (keyCode == UP || keyCode == KEY_NUM2) {
            q = 3;
        } else if (keyCode == DOWN || keyCode == KEY_NUM8) {
            q = 4;
        } else if (keyCode == LEFT || keyCode == KEY_NUM4) {
            q = 5;
        } else if (keyCode == RIGHT || keyCode == KEY_NUM6) {
            q = 6;
        } else if (keyCode == FIRE || keyCode == 20 || keyCode == KEY_NUM5) {
            q = 7;
        } else if (keyCode == quickKeyCodes[0]) {
            q = 0;
        } else if (keyCode == quickKeyCodes[1]) {
            q = 1;
        } else if (keyCode == quickKeyCodes[2]) {
            q = 2;
        }
        return q;
    }

    public final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        keyHandled = 0;

        if (errorHeader != null && ++exitPressCount == 3) {
            quitGame();
        }
    }

    private void resetMenuCursor() {
        for (int i = 0; i < menuCursor.length; i++) {
            menuCursor[i] = 0;
        }

        if (hasActiveGame) {
            menuPage = 5;
        } else {
            menuPage = 0;
        }
    }

    private final void handleInput(long delta) {
        if (lastKeyCode == -keyMenu || lastKeyCode == -keyConfirm || lastKeyCode == -keyBack) {
            lastKeyCode = -lastKeyCode;
        }

        int k = lastKeyCode;
        int action = 0;

        try {
            action = getGameAction(k);
        } catch (Exception e) {
        }

        if (lastKeyCode == keyMenu || lastKeyCode == keyConfirm || lastKeyCode == keyBack || lastKeyCode == softKeyLeft || lastKeyCode == softKeyRight || lastKeyCode >= 48 && lastKeyCode <= 57 || action == FIRE || action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            int i2;

            if (lastKeyCode != softKeyLeft && lastKeyCode != softKeyRight) {
                if (lastKeyCode == -286331154 || lastKeyCode == keyMenu) {
                    keyHandled = 0;
                    return;
                }

                i2 = (lastKeyCode >= 0 ? lastKeyCode : getGameAction(lastKeyCode));

                switch (screenState) {
                    case 0: // in game
                        if (lastKeyCode == keyConfirm) {
                            if (player != null && hudEnabled) {
                                openInventoryDialog();
                                setScreen((byte) 2);
                                lastKeyCode = -286331154;
                            }
                            break;
                        }
                        if (lastKeyCode == keyBack) {
                            buildMenus();
                            menuPage = 5;

                            for (int i3 = 0; i3 < menuCursor.length; i3++) {
                                menuCursor[i3] = 0;
                            }

                            setScreen((byte) 3);
                            lastKeyCode = -286331154;
                            break;
                        }

                        i2 = keyToSlot(i2);

                        if (!hintVisible && dialog.active == 0 && inputEnabled && player != null && player.status == 0) {
                            byte lastTileUnder = player.tileUnder;
                            byte lastTileDataUnder = player.tileDataUnder;
                            byte lastActionTile = player.actionTile;

                            if (ActorLogic.handleAction(player, i2, delta)) {
                                lastKeyCode = -286331154;
                                keyHandled = 0;
                            }

                            if (lastActionTile != player.actionTile && player.actionTile != 0 && player.actionTile != -1 && player.actionTile != -2) {
                                ScriptInterpreter.pushStack((char) player.actionTile);
                            }

                            if (i2 == 0) {
                                ActorLogic.useQuickPotion(player, true);
                                lastKeyCode = -286331154;
                                keyHandled = 0;
                            } else if (i2 == 1) {
                                ActorLogic.useQuickPotion(player, false);
                                lastKeyCode = -286331154;
                                keyHandled = 0;
                            } else if (i2 == 7 && player.timeSinceKill > 1000) {
                                int[] tmpXY = new int[2];

                                for (int ii = 0; ii < pendingMarkerCount; ii += 3) {
                                    tmpXY[0] = pendingMarkers[ii + 0] << 7;
                                    tmpXY[1] = pendingMarkers[ii + 1] << 7;

                                    int[] loot;
                                    if (ActorLogic.distance(tmpXY, player.position) < 350 && (loot = dataManager.getTable(6, pendingMarkers[ii + 2])) != null) {
                                        MagicEffects.addEffectAt(8, tmpXY[0], tmpXY[1] + 128);
                                        if (((byte[]) layers.elementAt(layers.size() - 1))[pendingMarkers[ii + 0] * mapCols + pendingMarkers[ii + 1]] == -45) {
                                            ((byte[]) layers.elementAt(layers.size() - 1))[pendingMarkers[ii + 0] * mapCols + pendingMarkers[ii + 1]] = -44;
                                        } else {
                                            ((byte[]) layers.elementAt(layers.size() - 1))[pendingMarkers[ii + 0] * mapCols + pendingMarkers[ii + 1]] = 0;
                                        }
                                        for (int i = ii; i < pendingMarkerCount && i < pendingMarkers.length - 3; i += 3) {
                                            pendingMarkers[i + 0] = pendingMarkers[i + 3 + 0];
                                            pendingMarkers[i + 1] = pendingMarkers[i + 3 + 1];
                                            pendingMarkers[i + 2] = pendingMarkers[i + 3 + 2];
                                        }
                                        pendingMarkerCount -= 3;
                                        if (loot[2] > 0) {
                                            showMessage(loot[2] + " " + getString(38), 3, 4, 0);
                                            gold += loot[2];
                                            break;
                                        }
                                        if (loot[4] > 0) {
                                            int[] armourRow = dataManager.getTable(1, loot[4]);
                                            showMessage(dataManager.getString(armourRow[1]), 3, 4, 0);
                                            ActorLogic.addItem(player, 1, armourRow);
                                            break;
                                        }
                                        if (loot[3] > 0) {
                                            int[] weaponRow = dataManager.getTable(4, loot[3]);
                                            showMessage(dataManager.getString(weaponRow[1]), 3, 4, 0);
                                            ActorLogic.addItem(player, 0, weaponRow);
                                            break;
                                        }
                                        if (loot[5] > 0) {
                                            int[] potionRow = dataManager.getTable(2, loot[5]);
                                            showMessage(dataManager.getString(potionRow[1]), 3, 4, 0);
                                            ActorLogic.addItem(player, 2, potionRow);
                                        }
                                        break;
                                    }
                                }
                            }

                            ActorLogic.findTileUnder(player, tileTypeA, tileTypeB);

                            if (player.tileUnder == lastTileUnder) {
                                break;
                            }

                            if (lastTileDataUnder != 0 && lastTileDataUnder != -1 && lastTileDataUnder != -2) {
                                ScriptInterpreter.pushStack((char) lastTileDataUnder);
                            } else if (lastTileDataUnder == -2) {
                                showMessage((String) null, 0, 0, 0);
                            }

                            if (player.tileUnder != 0 && player.tileUnder != -1 && player.tileUnder != -2) {
                                ScriptInterpreter.pushStack((char) player.tileUnder);
                                break;
                            }
                            if (player.tileUnder == -2) {
                                showMessage(getString(24), 60, 4, 0);
                            }
                        }
                        break;
                    case 1: // shop
                        i2 = keyToSlot(i2);

                        if (lastKeyCode == keyBack) {
                            dialog.active = 0;
                            setScreen((byte) 3);
                        } else if (lastKeyCode != keyConfirm && dialog.active == 1) {
                            dialog.keyPressed((char) i2);
                        }
                        keyHandled = 1;

                        break;
                    case 2: // inventory
                        i2 = keyToSlot(i2);

                        if (lastKeyCode == keyBack) {
                            if (!dialog.goBack()) {
                                dialog.active = 0;
                                setScreen((byte) 0);
                            } else {
                                lastKeyCode = -286331154;
                            }
                        } else if (lastKeyCode != keyConfirm && dialog.active == 1) {
                            dialog.keyPressed((char) i2);
                        }
                        keyHandled = 1;

                        break;
                    case 3: // menus
                        if ((i2 = keyToSlot(i2)) == 5) {
                            if (--menuCursor[menuPage] == -1) {
                                menuCursor[menuPage] = (byte) (menuItems[menuPage].length - 1);
                            }
                        } else if (i2 == 6) {
                            if (++menuCursor[menuPage] == menuItems[menuPage].length) {
                                menuCursor[menuPage] = 0;
                            }
                        } else if (lastKeyCode == keyBack && screenState == 3) {
                            if (menuPage == 6) {
                                menuPage = returnMenuPage;
                            } else if (menuPage == 1) {
                                if (hasActiveGame) {
                                    menuPage = 5;
                                } else {
                                    menuPage = 0;
                                }
                            }
                        } else if (i2 == 7) {
                            if (menuPage == 2) {
                                loadingProgress = 0;
                                setScreen((byte) 6);
                                repaint();
                                serviceRepaints();

                                for (int i = 0; i < entities.length; i++) {
                                    entities[i] = null;
                                    player = null;
                                }

                                startLevel(menuItems[3][menuCursor[menuPage]]);
                            } else if (menuItems[menuPage][menuCursor[menuPage]].startsWith(getString(4))) {
                                soundOn = !soundOn;
                                buildMenus();
                                saveGame();
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(19))) {
                                saveGame();
                                menuCursor[menuPage] = 2;
                                setScreen((byte) 13);
                                lastKeyCode = -286331154;
                                keyHandled = 0;
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(3))) {
                                clearCachedStrings();
                                setScreen((byte) 14);
                                lastKeyCode = -286331154;
                                keyHandled = 0;
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(21))) {
                                setScreen((byte) 0);
                                paused = false;
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(2))) {
                                if (hasSaveRecord()) {
                                    setScreen((byte) 16);
                                } else {
                                    menuPage = 1;
                                }
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(6))) {
                                setScreen((byte) 4);
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(456))) {
                                returnMenuPage = menuPage;
                                menuPage = 6;
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(457))) {
                                currentListId = 457;
                                currentListScroll = 0;
                                currentListIndex = 0;
                                setScreen((byte) 17);
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(458))) {
                                for (int i = 0; i < keyBindings.length; i++) {
                                    keyBindings[i] = quickKeyCodes[i];
                                }
                                lastKeyCode = -286331154;
                                keyHandled = 0;
                                setScreen((byte) 5);
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(573))) {
                                currentListId = 573;
                                currentListScroll = 0;
                                currentListIndex = 0;
                                currentRows = buildInfoRows();
                                setScreen((byte) 23);
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(522))) {
                                currentListId = 522;
                                currentListScroll = 0;
                                currentListIndex = 0;
                                currentRows = buildClassRows();
                                setScreen((byte) 18);
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(459))) {
                                currentListId = 459;
                                currentListScroll = 0;
                                currentListIndex = 0;
                                currentRows = buildWeaponRows();
                                setScreen((byte) 18);
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(460))) {
                                currentListId = 460;
                                currentListScroll = 0;
                                currentListIndex = 0;
                                currentRows = buildArmourRows();
                                setScreen((byte) 18);
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(461))) {
                                currentListId = 461;
                                currentListScroll = 0;
                                currentListIndex = 0;
                                currentRows = buildSpecialRows();
                                setScreen((byte) 18);
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(462))) {
                                currentListId = 462;
                                currentListScroll = 0;
                                currentListIndex = 0;
                                currentRows = buildPotionRows();
                                setScreen((byte) 18);
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(18))) {
                                openShopDialog();
                                setScreen((byte) 1);
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(20))) {
                                setScreen((byte) 0);
                            } else if (menuPage == 1) {
                                clearCachedStrings();
                                if (hasSavedGame) {
                                    menuPage++;
                                } else {
                                    loadingProgress = 0;
                                    setScreen((byte) 6);
                                    repaint();
                                    serviceRepaints();

                                    for (int i = 0; i < entities.length; i++) {
                                        entities[i] = null;
                                        player = null;
                                    }

                                    startLevel("/l01_1.scr");
                                }
                                gold = 100;
                            } else if (menuItems[menuPage][menuCursor[menuPage]].equals(getString(22))) {
                                setScreen((byte) 19);
                            }
                        }

                        keyHandled = 1;

                        break;

                    case 4:
                    case 9:
                    case 10:
                    case 17:
                    case 23: {
                        i2 = keyToSlot(i2);

                        long moveDistance = delta / 10L;

                        if (i2 == 3) {
                            scrollTick = 0;
                            scrollPosition = (short) Math.min(screenHeight - (fontBoldSmall.getHeight() << 2), scrollPosition + moveDistance);
                        } else if (i2 == 4 && (screenState != 23 || !scrollPaused) && (screenState != 17 || !scrollPaused)) {
                            scrollTick = 0;
                            scrollPosition = (short) (scrollPosition - moveDistance);
                        }

                        if (screenState != 4 && screenState != 23 && screenState != 17 || lastKeyCode != keyBack) {
                            break;
                        }

                        if (screenState != 23 && screenState != 17) {
                            if (hasActiveGame) {
                                menuPage = 5;
                            } else {
                                menuPage = 0;
                            }
                        } else {
                            menuPage = 6;
                            lastKeyCode = -286331154;
                            keyHandled = 0;
                        }
                        setScreen((byte) 3);
                        break;
                    }

                    case 5: // key configuration
                        i2 = keyToSlot(i2);

                        if (editingKey) {
                            if (lastKeyCode != keyBack && lastKeyCode != keyConfirm) {
                                if (canRebind(lastKeyCode, i2)) {
                                    if (lastKeyCode >= 0) {
                                        keyBindings[optionIndex] = (byte) lastKeyCode;
                                    } else {
                                        keyBindings[optionIndex] = (byte) getGameAction(lastKeyCode);
                                    }
                                } else {
                                    setScreen((byte) 20);
                                }

                                editingKey = false;
                            }
                        } else if (lastKeyCode == keyBack) {
                            setScreen((byte) 3);
                        } else if (i2 == 3) {
                            optionIndex = Math.max(0, optionIndex - 1);
                        } else if (i2 == 4) {
                            optionIndex = Math.min(optionLabels.length - 1, optionIndex + 1);
                        } else if (i2 == 7) {
                            if (optionLabels[optionIndex].equals(getString(294))) {
                                for (int i = 0; i < keyBindings.length; i++) {
                                    quickKeyCodes[i] = keyBindings[i];
                                }

                                editingKey = false;
                                setScreen((byte) 3);
                                saveGame();
                            } else {
                                editingKey = true;
                            }
                        }

                        keyHandled = 1;

                        break;

                    case 11:
                        if (lastKeyCode == keyConfirm) {
                            setScreen((byte) 0);
                        } else if (lastKeyCode == keyBack) {
                            resetMenuCursor();
                            setScreen((byte) 3);
                        }

                        keyHandled = 1;

                        break;

                    case 13:
                        setScreen((byte) 3);
                        keyHandled = 1;

                        break;

                    case 14:
                        if (lastKeyCode == keyConfirm) {
                            continueGame();
                        } else if (lastKeyCode == keyBack) {
                            resetMenuCursor();
                            setScreen((byte) 3);
                            menuCursor[0] = 1;
                        }

                        keyHandled = 1;

                        break;

                    case 16:
                        if (lastKeyCode == keyConfirm) {
                            menuPage = 1;
                            setScreen((byte) 3);
                            lastKeyCode = -286331154;
                            keyHandled = 0;
                            break;
                        }
                        if (lastKeyCode == keyBack) {
                            setScreen((byte) 3);
                            lastKeyCode = -286331154;
                            keyHandled = 0;
                        }

                        break;

                    case 18: // info lists
                        i2 = keyToSlot(i2);

                        if (lastKeyCode == keyBack) {
                            setScreen((byte) 3);
                        } else if (i2 == 5) {
                            currentListScroll = 0;
                            if (--currentListIndex < 0) {
                                currentListIndex = (byte) (currentRows.length - 1);
                            }
                        } else if (i2 == 6) {
                            currentListScroll = 0;
                            if (++currentListIndex > currentRows.length - 1) {
                                currentListIndex = 0;
                            }
                        } else if (i2 == 3) {
                            if (--currentListScroll < 0) {
                                currentListScroll = 0;
                            }
                        } else if (i2 == 4 && listHasMore) {
                            currentListScroll++;
                        }

                        lastKeyCode = -286331154;
                        keyHandled = 0;

                        break;

                    case 19:
                        if (lastKeyCode == keyConfirm) {
                            quitGame();
                            break;
                        }
                        if (lastKeyCode == keyBack) {
                            setScreen((byte) 3);
                            lastKeyCode = -286331154;
                            keyHandled = 0;
                        }

                        break;

                    case 20:
                        if (lastKeyCode == keyBack) {
                            setScreen((byte) 5);
                            lastKeyCode = -286331154;
                            keyHandled = 0;
                        }

                        break;

                    case 22:
                        if (lastKeyCode == keyConfirm) {
                            setScreen(previousScreenState);
                            previousScreenState = -1;
                            MenuScreen.showOverlay = false;
                            lastKeyCode = -286331154;
                            keyHandled = 0;
                            break;
                        }
                        if (lastKeyCode == keyBack) {
                            quitGame();
                        }
                        break;

                    default:
                        break;
                }

                if (lastKeyCode == -286331154) {
                    return;
                }
            } else {
                if (screenState != 8) {
                    return;
                }
                i2 = 0;
            }

            if (dialog.active == 0) {
                dataManager.notifyWait((char) i2);
                handleHintKey((char) i2);
            }

            if (keyHandled != 0) {
                lastKeyCode = -286331154;
                keyHandled = 0;
            }
        }
    }

    private final boolean canRebind(int key, int slot) {
        int mappedKey = (key >= 0 ? key : getGameAction(key));

        // prevent multiple bindings to the same key
        for (int i = 0; i < keyBindings.length; i++) {
            if (i != optionIndex && mappedKey == keyBindings[i]) {
                return false;
            }
        }

        if (slot == 3) {
            return false;
        }
        if (slot == 4) {
            return false;
        }
        if (slot == 5) {
            return false;
        }
        if (slot == 6) {
            return false;
        }
        if (slot == 7) {
            return false;
        }
        if (mappedKey == keyConfirm) {
            return false;
        }
        if (mappedKey == keyBack) {
            return false;
        }

        return true;
    }

    private static final String[][] buildInfoRows() {
        if (infoRowsCache != null) {
            return infoRowsCache;
        }

        infoRowsCache = new String[1][1];
        infoRowsCache[0][0] = getString(574);

        return infoRowsCache;
    }

    private static final String[][] buildClassRows() {
        if (classRowsCache != null) {
            return classRowsCache;
        }

        classRowsCache = new String[dataManager.classes.length - 1][];

        for (int i = 1; i < dataManager.classes.length; i++) {
            int line = 0;
            classRowsCache[i - 1] = new String[30];
            classRowsCache[i - 1][line++] = getString(481) + dataManager.getString(dataManager.classes[i][1]);
            classRowsCache[i - 1][line++] = getString(415) + ": " + (dataManager.classes[i][7] * 3);
            classRowsCache[i - 1][line++] = getString(416) + ": " + (dataManager.classes[i][8] * 3);
            classRowsCache[i - 1][line++] = getString(417) + ": " + (dataManager.classes[i][9] * 3);
            classRowsCache[i - 1][line++] = getString(418) + ": " + (dataManager.classes[i][10] * 3);
            classRowsCache[i - 1][line++] = getString(419) + ": " + (dataManager.classes[i][11] * 3);
            classRowsCache[i - 1][line++] = getString(420) + ": " + (dataManager.classes[i][12] * 3);
            classRowsCache[i - 1][line++] = getString(305) + dataManager.getString(dataManager.weapons[dataManager.classes[i][4]][1]);
            classRowsCache[i - 1][line++] = getString(499) + dataManager.getString(dataManager.armour[dataManager.classes[i][5]][1]);
            classRowsCache[i - 1][line++] = getString(538);

            for (int j = 0; j < 15; j++) {
                if (dataManager.classUses[i][j] != -1) {
                    classRowsCache[i - 1][line++] = "   " + ScriptInterpreter.getLabel(dataManager.classUses[i][j]);
                } else {
                    break;
                }
            }

            classRowsCache[i - 1][line++] = getString(539);

            for (int j = 0; j < dataManager.classSpecials[i].length; j++) {
                if (dataManager.classSpecials[i][j] != -1) {
                    classRowsCache[i - 1][line++] = "   " + dataManager.getString(dataManager.specials[dataManager.classSpecials[i][j]][1]);
                } else {
                    if (j == 0) {
                        classRowsCache[i - 1][line] = "   " + getString(572);
                    }
                    break;
                }
            }
        }

        return classRowsCache;
    }

    private static final String[][] buildPotionRows() {
        if (potionRowsCache != null) {
            return potionRowsCache;
        }

        potionRowsCache = new String[dataManager.potions.length - 1][];

        for (int i = 1; i < dataManager.potions.length; i++) {
            int line = 0;
            potionRowsCache[i - 1] = new String[10];
            potionRowsCache[i - 1][line++] = getString(481) + dataManager.getString(dataManager.potions[i][1]);
            potionRowsCache[i - 1][line++] = getString(484) + dataManager.potions[i][13];
            potionRowsCache[i - 1][line++] = getString(485) + (dataManager.potions[i][13] >> 2);

            if (dataManager.potions[i][2] > 0) {
                potionRowsCache[i - 1][line++] = getString(496) + dataManager.potions[i][2];
            }
            if (dataManager.potions[i][3] > 0) {
                potionRowsCache[i - 1][line++] = getString(497) + dataManager.potions[i][3];
            }
            if (dataManager.potions[i][6] > 0) {
                potionRowsCache[i - 1][line++] = getString(498) + dataManager.potions[i][6];
            }
            if (dataManager.potions[i][7] > 0) {
                potionRowsCache[i - 1][line++] = getString(499) + dataManager.potions[i][7];
            }
            if (dataManager.potions[i][8] > 0) {
                potionRowsCache[i - 1][line++] = getString(500) + dataManager.potions[i][8];
            }
            if (dataManager.potions[i][10] > 0) {
                potionRowsCache[i - 1][line++] = getString(501) + dataManager.potions[i][10];
            }
            if (dataManager.potions[i][5] > 0) {
                potionRowsCache[i - 1][line] = getString(502) + (dataManager.potions[i][5] / 1000) + getString(521);
            }
        }

        return potionRowsCache;
    }

    private static final String[][] buildSpecialRows() {
        String tmpStr = null;
        String tmpStr2 = null;

        if (specialRowsCache != null) {
            return specialRowsCache;
        }

        specialRowsCache = new String[dataManager.specials.length - 1][];

        for (int i = 1; i < dataManager.specials.length; i++) {
            if (dataManager.specials[i][2] == 0) {
                tmpStr = getString(437);
            } else if (dataManager.specials[i][2] == 3) {
                tmpStr = getString(439);
            } else if (dataManager.specials[i][2] == 6) {
                tmpStr = getString(503);
            } else if (dataManager.specials[i][2] == 5) {
                tmpStr = getString(433);
            } else if (dataManager.specials[i][2] == 4) {
                tmpStr = getString(504);
            } else if (dataManager.specials[i][2] == 1) {
                tmpStr = getString(437);
            } else if (dataManager.specials[i][2] == 2) {
                tmpStr = getString(505);
            }

            if (dataManager.specials[i][7] == 0) {
                tmpStr2 = getString(506);
            } else if (dataManager.specials[i][7] == 1) {
                tmpStr2 = getString(507);
            } else if (dataManager.specials[i][7] == 2) {
                tmpStr2 = getString(508);
            } else if (dataManager.specials[i][7] == 3) {
                tmpStr2 = getString(509);
            } else if (dataManager.specials[i][7] == 4) {
                tmpStr2 = getString(510);
            }

            specialRowsCache[i - 1] = new String[]{getString(481) + dataManager.getString(dataManager.specials[i][1]), getString(511) + tmpStr, getString(512), getString(513) + dataManager.specials[i][8], getString(514) + dataManager.specials[i][9], getString(515) + dataManager.specials[i][10], getString(516), getString(513) + Math.abs(dataManager.specials[i][3]), getString(514) + Math.abs(dataManager.specials[i][4]), getString(515) + Math.abs(dataManager.specials[i][5]), getString(517), getString(513) + dataManager.specials[i][11], getString(514) + dataManager.specials[i][12], getString(515) + dataManager.specials[i][13], getString(518) + (dataManager.specials[i][6] / 1000) + getString(521), getString(519) + tmpStr2, getString(520) + dataManager.specials[i][14]};
        }

        return specialRowsCache;
    }

    private static final String[][] buildArmourRows() {
        String tmpStr = null;
        String tmpStr2 = null;
        int imu = 0;

        if (armourRowsCache != null) {
            return armourRowsCache;
        }

        armourRowsCache = new String[dataManager.armour.length - 1][];

        for (int i = 1; i < dataManager.armour.length; i++) {
            int pos = 7;

            if (dataManager.armour[i][3] == 0) {
                tmpStr = getString(28);
            } else if (dataManager.armour[i][3] == 1) {
                tmpStr = getString(29);
            } else if (dataManager.armour[i][3] == 2) {
                tmpStr = getString(30);
            } else if (dataManager.armour[i][3] == 7) {
                tmpStr = getString(35);
            } else if (dataManager.armour[i][3] == 3) {
                tmpStr = getString(31);
            } else if (dataManager.armour[i][3] == 4) {
                tmpStr = getString(32);
            } else if (dataManager.armour[i][3] == 6) {
                tmpStr = getString(34);
            } else if (dataManager.armour[i][3] == 5) {
                tmpStr = getString(33);
            }

            if (dataManager.armour[i][2] == 2) {
                tmpStr2 = getString(487);
            } else if (dataManager.armour[i][2] == 1) {
                tmpStr2 = getString(488);
            } else if (dataManager.armour[i][2] == 0) {
                tmpStr2 = getString(489);
            }

            armourRowsCache[i - 1] = new String[]{getString(481) + dataManager.getString(dataManager.armour[i][1]), getString(482) + tmpStr2, getString(490) + tmpStr, getString(483) + dataManager.armour[i][4], getString(484) + dataManager.armour[i][9], getString(485) + (dataManager.armour[i][9] >> 2), getString(486), null, null, null, null, null, null, null, null};

            for (int j = 0; j < dataManager.classes.length; j++) {
                if (dataManager.armour[i][2] == 2) {
                    imu = 4;
                } else if (dataManager.armour[i][2] == 1) {
                    imu = 3;
                } else if (dataManager.armour[i][2] == 0) {
                    imu = 1;
                }

                if (dataManager.containsInList(dataManager.classes[j][0], imu)) {
                    armourRowsCache[i - 1][pos++] = ("   " + dataManager.getString(dataManager.classes[j][1]));
                }
            }
        }

        return armourRowsCache;
    }

    private static final String[][] buildWeaponRows() {
        String tmpStr = null;
        int imu = 0;

        if (weaponRowsCache != null) {
            return weaponRowsCache;
        }

        weaponRowsCache = new String[dataManager.weapons.length - 1][];

        for (int i = 1; i < dataManager.weapons.length; i++) {
            int pos = 6;

            if (dataManager.weapons[i][2] == 0) {
                tmpStr = getString(476);
            } else if (dataManager.weapons[i][2] == 1) {
                tmpStr = getString(477);
            } else if (dataManager.weapons[i][2] == 4) {
                tmpStr = getString(478);
            } else if (dataManager.weapons[i][2] == 2) {
                tmpStr = getString(479);
            } else if (dataManager.weapons[i][2] == 3) {
                tmpStr = getString(480);
            }

            weaponRowsCache[i - 1] = new String[]{getString(481) + dataManager.getString(dataManager.weapons[i][1]), getString(482) + tmpStr, getString(483) + dataManager.weapons[i][3], getString(484) + dataManager.weapons[i][7], getString(485) + (dataManager.weapons[i][7] >> 2), getString(486), null, null, null, null, null, null, null, null};

            for (int j = 0; j < dataManager.classes.length; j++) {
                if (dataManager.weapons[i][2] == 0) {
                    imu = 14;
                } else if (dataManager.weapons[i][2] == 1) {
                    imu = 5;
                } else if (dataManager.weapons[i][2] == 4) {
                    imu = 8;
                } else if (dataManager.weapons[i][2] == 2) {
                    imu = 6;
                } else if (dataManager.weapons[i][2] == 3) {
                    imu = 7;
                }

                if (dataManager.containsInList(dataManager.classes[j][0], imu)) {
                    weaponRowsCache[i - 1][pos++] = ("   " + dataManager.getString(dataManager.classes[j][1]));
                }
            }
        }

        return weaponRowsCache;
    }

    private final void updateViewBounds() {
        // screen corners in view coordinates
        worldTopLeft[0] = -viewOffset[0];
        worldTopLeft[1] = -viewOffset[1];
        worldTopRight[0] = -viewOffset[0] + screenWidth;
        worldTopRight[1] = -viewOffset[1];
        worldBottomLeft[0] = -viewOffset[0];
        worldBottomLeft[1] = -viewOffset[1] + screenHeight;
        worldBottomRight[0] = -viewOffset[0] + screenWidth;
        worldBottomRight[1] = -viewOffset[1] + screenHeight;

        // translate to tile positions
        worldToTile(worldTopLeft, tileTopLeft);
        worldToTile(worldTopRight, tileTopRight);
        worldToTile(worldBottomLeft, tileBottomLeft);
        worldToTile(worldBottomRight, tileBottomRight);

        viewStart[0] = (byte) tileTopLeft[0];
        viewStart[1] = (byte) tileTopRight[1];
        viewEnd[0] = (byte) (tileBottomRight[0] + 3);
        viewEnd[1] = (byte) (tileBottomLeft[1] + 3);
    }

    public final void quitGame() {
        setScreen((byte) 12);
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(2000L);
        } catch (Exception e) {
        }
        running = false;
        ((MIDlet) midlet).notifyDestroyed();
    }

    public final void start() {
        running = true;
        new Thread(this).start();
    }

    public final Actor createEntity(String name, int x, int y, int[] markerData) {
        byte i = (byte) (entities.length - 1);

        while (i >= 0) {
            if (entities[i] == null) {
                break;
            }
            i--;
        }

        return spawnEntity((String) null, name, i, x, y, markerData);
    }

    public final Actor spawnEntity(String message, String name, byte slot, int x, int y, int[] markerData) {
        collectGarbage();

        if (slot >= 0 && slot < 25) {
            if (slot == 0 && player != null) {
                entities[slot] = player;
                ActorLogic.resetActor(player);
            } else {
                entities[slot] = ActorLogic.createActor(name, (byte) (slot + 1));

                if (slot == 0) {
                    ActorLogic.setClass(entities[slot], (byte) (menuCursor[1] + 1), false);
                }

                ActorLogic.applyProfile(entities[slot], markerData);
                entities[slot].displayName = message;
            }

            ActorLogic.placeAt(entities[slot], x, y);

            if (slot == 0) {
                player = entities[slot];
                player.team = (byte) (autoFire ? 1 : 0);
                player.dropsLoot = 0;
                player.deathEvent = -1;
                needsRedraw = true;
                selectedEntity = slot;

                viewOffset[0] = centerX - entities[selectedEntity].screenPosition[0];
                viewOffset[1] = centerY - entities[selectedEntity].screenPosition[1];
            }
            maxEntityIndex = Math.max(maxEntityIndex, slot);

            lastTime = System.currentTimeMillis();
            return entities[slot];
        }
        return null;
    }

    public static final void removeEntity(int index) {
        if (entities[index] == null) {
            return;
        }

        if (index == 0) {
            MagicEffects.clearAll();

            setScreen((byte) 11);
            ActorLogic.resetActor(instance.player);
            ActorLogic.placeAt(instance.player, exitX, exitY);
            showMessage((String) null, 0, 0, 0);

        } else {
            // remove from focused
            if (index == instance.selectedEntity) {
                setCurrentTitle(null);
            }

            // remove from list
            entities[index] = null;

            // reduce max entity index if the new end position is empty
            if (index == instance.maxEntityIndex) {
                while (index > 0) {
                    if (entities[index] == null) {
                        index--;
                        continue;
                    }
                    break;
                }
                instance.maxEntityIndex = index;
            }
            collectGarbage();
        }
    }

    public final void setInputEnabled(boolean enabled) {
        this.inputEnabled = enabled;
        if (enabled) {
            lastKeyCode = -286331154;
        }
    }

    public final void loadTileSheet(String imagePath) {
        tileSheet = AnimationLoader.loadAnimation(imagePath);
    }

    public final void setSplash(int imageId, int color) {
        splashImageId = imageId;
        splashColor = color;
        if (imageId == 4) {
            setScreen((byte) 21);
        } else {
            setScreen((byte) 8);
        }
    }

    public final void setBlocked(int x, int y, boolean blocked) {
        blockGrid[x * mapCols + y] = (byte) (blocked ? 1 : 0);
    }

    public final void setLayerTile(int x, int y, int layer, int tileId) {
        ((byte[]) layers.elementAt(layer))[x * mapCols + y] = (byte) tileId;
        needsRedraw = true;
    }

    public final void centerOn(int worldX, int worldY) {
        int[] iso3d = {0, 0};

        tileToIso(new int[]{worldX, worldY}, iso3d);

        viewOffset[0] = centerX - iso3d[0];
        viewOffset[1] = centerY - iso3d[1];
        needsRedraw = true;
        selectedEntity = -1;
        setCurrentTitle(null);
    }

    public final void focusEntity(int index) {
        if (entities[index] != null) {
            selectedEntity = (byte) index;
            needsRedraw = true;
            viewOffset[0] = centerX - entities[index].screenPosition[0];
            viewOffset[1] = centerY - entities[index].screenPosition[1];
            setCurrentTitle(entities[index].displayName);
        }
    }

    private final void clampView() {
        if (selectedEntity >= 0 && entities[selectedEntity] != null && entities[selectedEntity].status == 0) {
            if (entities[selectedEntity].screenPosition[1] - ActorLogic.getFrameHeight(entities[selectedEntity]) + viewOffset[1] < 0) { // top
                needsRedraw = true;
            } else if (entities[selectedEntity].screenPosition[1] + viewOffset[1] > screenHeight) { // bottom
                needsRedraw = true;
            } else if (entities[selectedEntity].screenPosition[0] + viewOffset[0] < 0) { // left
                needsRedraw = true;
            } else if ((entities[selectedEntity].screenPosition[0] + ActorLogic.getFrameWidth(entities[selectedEntity]) + viewOffset[0]) > screenWidth) { // right
                needsRedraw = true;
            }
            if (needsRedraw) {
                viewOffset[0] = centerX - entities[selectedEntity].screenPosition[0];
                viewOffset[1] = centerY - entities[selectedEntity].screenPosition[1] + ActorLogic.getFrameHeight(entities[selectedEntity]);
            }
        }
    }

    public final void setTileTypes(int x, int y, int top, int side, int marker) {
        if (tileTypeA != null && tileTypeB != null && tileFlags != null) {
            tileTypeA[x * mapCols + y] = (byte) top;
            tileTypeB[x * mapCols + y] = (byte) side;
            tileFlags[x * mapCols + y] = (byte) marker;
        }
    }

    public static final int readLevelBytes(String levelPath) {
        InputStream inputStream = levelPath.getClass().getResourceAsStream(levelPath);
        int totalBytesRead = 0;
        int bytesRead = 0;

        if (levelData == null) {
            levelData = new byte[6144];
        }

        try {
            while ((bytesRead = inputStream.read(levelData, totalBytesRead, levelData.length - totalBytesRead)) > 0) {
                totalBytesRead += bytesRead;
            }
            inputStream.close();
        } catch (Exception e) {
            System.err.println(levelPath);
            e.printStackTrace();
        }
        collectGarbage();
        return totalBytesRead;
    }

    public static final void showLoadingProgress(int progress) {
        // show waiting screen with progress
        if (screenState != 0) {
            instance.loadingProgress = (byte) progress;

            if (instance.savedScreenState == -1) {
                instance.savedScreenState = screenState;
            }

            setScreen((byte) 7);

            instance.repaint();
            instance.serviceRepaints();

            if (progress == 100) {
                setScreen(instance.savedScreenState);

                instance.loadingProgress = -1;
                instance.savedScreenState = -1;
            }
        }
    }

    public final void showMainMenu() {
        buildMenus();
        setScreen((byte) 3);
        menuPage = 0;
    }

    public static final void showMessage(String str, int duration, int color, int alignment) {
        messageText = str;
        messageDuration = duration * 1000;
        messageAlign = (byte) alignment;
        messageX = -1;
        messageY = -1;
        messageElapsed = 0;
        messageColor = 0;
        messageBlink = false;
        blinkElapsed = 0;
        scrollElapsed = 0;

        if (color == 0) {
            messageColor = 0;
        }
        if (color == 3) {
            messageColor = 255;
        }
        if (color == 5) {
            messageColor = 65280;
        }
        if (color == 2) {
            messageColor = 16711680;
        }
        if (color == 1) {
            messageColor = 16777215;
        }
        if (color == 4) {
            messageColor = 16776960;
        }
    }

    public final void loadIconSheet(String iconPath) {
        iconSheet = AnimationLoader.loadAnimation(iconPath);
    }

    public final void openSettings() {
        menuPage = 4;
        setScreen((byte) 3);
    }

    public final boolean isMenuScreen() {
        return screenState == 1;
    }

    public final void onMenuItemSelected(MenuItem menuItem) {
        String command = menuItem.label;
        if (menuItem.parent.label.equals(getString(36))) {
            int begin = command.indexOf(':') + 2;
            int end = command.indexOf(' ', begin);
            int amount = 0;

            try {
                amount = Integer.parseInt(command.substring(begin, end));
            } catch (NumberFormatException e) {
                System.out.println("IsoMap::menuSelected() buy");
                System.out.println("string= " + command.substring(begin, end));
                System.exit(1);
            }

            if (gold >= amount) {
                gold -= amount;
                int item_type = dataManager.findKind(command.substring(0, begin - 3));
                int[] item_props;

                if ((item_props = dataManager.findArray(command.substring(0, begin - 3))) != null && player != null) {
                    ActorLogic.addItem(player, item_type, item_props);
                    openShopDialog();
                }
            }
            menuItem.marked = false;
            dialog.status = getString(38) + " : " + gold;
        } else if (menuItem.parent.label.equals(getString(37))) {
            int begin = command.indexOf(':') + 2;
            int end = command.indexOf(' ', begin);
            int amount = 0;

            try {
                amount = Integer.parseInt(command.substring(begin, end));
            } catch (NumberFormatException e) {
                System.out.println("IsoMap::menuSelected() //sell");
                System.out.println("string= " + command.substring(begin, end));
                System.exit(1);
            }

            if (player != null) {
                int item_type = dataManager.findKind(command.substring(0, begin - 3));
                int[] item_props;
                if ((item_props = dataManager.findArray(command.substring(0, begin - 3))) != null) {
                    ActorLogic.removeItem(player, item_type, item_props);
                }

                if (menuItem.parent.children.indexOf(menuItem) == menuItem.parent.children.size() - 1) {
                    dialog.keyPressed('\u0003');
                }

                menuItem.parent.children.removeElement(menuItem);
            }
            gold += amount;
            menuItem.marked = false;
            dialog.status = getString(38) + " : " + gold;
        } else if (menuItem.parent.label.equals(getString(26))) {
            menuItem.marked = false;
        } else if (menuItem.parent.label.equals(getString(25))) {
            if (ActorLogic.applyNamed(player, command)) {
                if (lastBuyItem != null) {
                    lastBuyItem.marked = true;
                }
                lastSellItem = menuItem;
            } else {
                if (lastSellItem != null) {
                    lastSellItem.marked = true;
                }
                lastBuyItem = menuItem;
            }
        } else if (menuItem.parent.label.equals(getString(27))) {
            ActorLogic.useItem(player, dataManager.findArray(command));
        } else {
            ActorLogic.equip(player, dataManager.findArray(command));
        }
    }

    public final void saveGame() {
        RecordStore recordStore = null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            recordStore = RecordStore.openRecordStore("ESO", true);

            for (int i = 0; i < quickKeyCodes.length; i++) {
                output.write(quickKeyCodes[i]);
            }
            output.write(soundOn ? 1 : 0);

            if (player == null) {
                output.write(0);
            } else {
                output.write(1);
                output.write(levelName.length());
                output.write(levelName.getBytes());
                ActorLogic.save(player, output);
            }

            if (recordStore.getNextRecordID() == 1) {
                recordStore.addRecord(output.toByteArray(), 0, output.size());
            } else {
                recordStore.setRecord(1, output.toByteArray(), 0, output.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(recordStore);
        }
    }

    public final boolean hasSaveRecord() {
        boolean found = false;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("ESO", false);
            if (recordStore != null) {
                byte[] record = recordStore.getRecord(1);
                // skip the key codes and the sound flag
                int z = quickKeyCodes.length + 1;
                found = record[z] == 1;
            }
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(recordStore);
        }
        return found;
    }

    private static final void closeStore(RecordStore recordStore) {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public final void continueGame() {
        loadSaved(true);
    }

    public final void loadSaved(boolean startLevel) {
        int z = 0;
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("ESO", false);
            if (recordStore != null) {
                byte[] record = recordStore.getRecord(1);

                for (int i = 0; i < quickKeyCodes.length; i++) {
                    quickKeyCodes[i] = record[z++];
                }
                soundOn = (record[z++] == 1);

                loadingProgress = 0;
                setScreen((byte) 6);
                repaint();
                serviceRepaints();

                if (record[z++] == 1) {
                    byte strLen = record[z++];
                    String savedLevel = new String(record, z, strLen);

                    z += strLen;

                    if (startLevel) {
                        startLevel(savedLevel);
                    } else {
                        levelName = savedLevel;
                    }
                    player = entities[0] = ActorLogic.loadActor(record, z);
                }
            }
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(recordStore);
        }
    }

    public final void addPendingMarker(int baseIndex, boolean active, int tileX, int tileY) {
        int combined = tileX * mapCols + tileY;
        if (pendingMarkerCount < pendingMarkers.length - 4 && combined < tileCount && combined >= 0) {
            if (active) {
                ((byte[]) layers.elementAt(layers.size() - 1))[combined] = -45;
            } else {
                ((byte[]) layers.elementAt(layers.size() - 1))[combined] = 22;
            }
            pendingMarkers[pendingMarkerCount++] = (byte) tileX;
            pendingMarkers[pendingMarkerCount++] = (byte) tileY;
            pendingMarkers[pendingMarkerCount++] = (byte) baseIndex;
        }
    }

    public static final void showText(String str) {
        setMessageLines(str);
        setScreen((byte) 10);
    }

    public static final void setExitCoords(int x, int y) {
        exitX = (short) x;
        exitY = (short) y;
    }

    public static final void loadStrings(String filename, int id) {
        if (id != 65535 && id != 0 || !TextTables.mainTableRead) {
            if (id == 65535) {
                id = 0;
            }

            stringChars2 = null;
            stringOffsets2 = null;

            collectGarbage();

            char[] chars = new TextTables().readChars(id);
            short[] offsets;
            if (id == 0) {
                stringChars = chars;
                offsets = stringOffsets = new short[TextTables.getMaxId(id) + 1];
            } else {
                stringChars2 = chars;
                offsets = stringOffsets2 = new short[TextTables.getMaxId(id) + 1];
            }

            for (int i = 1; i < offsets.length; i++) {
                offsets[i] = -1;
            }

            // entries are "<id> <text>" separated by '|'
            int z = 0;
            int pos = 0;

            for (int i = 1; i <= TextTables.getEntryCount(id); i++) {
                for (; chars[pos] != '|'; pos++) {
                }

                if (z != 0) {
                    z += 2;
                }

                String str = new String(chars, z, pos - z);
                int count = str.indexOf(' ');

                offsets[Integer.valueOf(str.substring(0, count)).shortValue()] = (short) (z + count + 1);
                z = ++pos;
            }

            if (id == 0) {
                stringOffsets = offsets;
            } else {
                stringOffsets2 = offsets;
            }

            collectGarbage();
        }
    }

    public static final String getString(int stringIndex) {
        int len = 0;
        if (stringOffsets != null && stringIndex >= 0 && stringIndex < stringOffsets.length && stringOffsets[stringIndex] != -1) {
            int i = stringOffsets[stringIndex];
            while (i < stringChars.length) {
                if (stringChars[i] == '|') {
                    break;
                }
                len++;
                i++;
            }
            return new String(stringChars, stringOffsets[stringIndex], len);
        } else if (stringOffsets2 != null && stringIndex >= 0 && stringIndex < stringOffsets2.length && stringOffsets2[stringIndex] != -1) {
            int i = stringOffsets2[stringIndex];
            while (i < stringChars2.length) {
                if (stringChars2[i] == '|') {
                    break;
                }
                len++;
                i++;
            }
            return new String(stringChars2, stringOffsets2[stringIndex], len);
        }
        return "";
    }

    public static final int findStringId(String str) {
        char[] strings = str.toCharArray();
        int foundLength = 0;
        int a, b;

        for (int z = 1; z < stringOffsets.length; z++) {
            if (stringOffsets[z] != -1) {
                foundLength = 0;

                for (int j = stringOffsets[z]; j < stringChars.length; j++) {
                    if (stringChars[j] == '|') {
                        break;
                    }
                    foundLength++;
                }

                if (strings.length == foundLength) {
                    a = stringOffsets[z];
                    b = 0;
                    while (a < stringOffsets[z] + foundLength) {
                        if (strings[b] == stringChars[a]) {
                            b++;
                            a++;
                        } else {
                            break;
                        }
                    }
                    if (b == foundLength) {
                        return z;
                    }
                }
            }
        }
        return -1;
    }

    public final void setHintText(String str) {
        hintWidth = screenWidth - 10;
        hintTextWidth = hintWidth - AnimationLoader.getWidth(iconSheet, 54) - 13;
        hintHeight = Math.min(screenHeight >> 1, AnimationLoader.getHeight(iconSheet, 51)) - 4;
        wrapText(str, hintLines, hintTextWidth);
    }

    public static final void wrapText(String hintStr, Vector vector, int hintTextWidth) {
        String str = new String(hintStr);
        int z = 0;
        int lastOffset = 0;
        int lastSpace = 0;
        int tempLen = 0;
        int idx = -1;

        if ((idx = str.indexOf("ACTION_KEY")) != -1) {
            str = str.substring(0, idx) + keyNames[FIRE] + str.substring(idx + "ACTION_KEY".length());
        }

        if ((idx = str.indexOf("TOGGLE_WEAPON_KEY")) != -1) {
            str = str.substring(0, idx) + keyNames[quickKeyCodes[2]] + str.substring(idx + "TOGGLE_WEAPON_KEY".length());
        }

        if ((idx = str.indexOf("QUICK_HEALTH_KEY")) != -1) {
            str = str.substring(0, idx) + keyNames[quickKeyCodes[0]] + str.substring(idx + "QUICK_HEALTH_KEY".length());
        }

        if ((idx = str.indexOf("QUICK_MAGIKA_KEY")) != -1) {
            str = str.substring(0, idx) + keyNames[quickKeyCodes[1]] + str.substring(idx + "QUICK_MAGIKA_KEY".length());
        }

        if (hintTitle != null) {
            str = hintTitle + ": " + str;
        } else {
            if (str.indexOf(":") != -1) {
                hintTitle = str.substring(0, str.indexOf(":"));
            }
        }

        vector.removeAllElements();

        for (z = 0; z < str.length() - 1; z++) {
            char ch = str.charAt(z);

            tempLen = fontBoldSmall.substringWidth(str, lastOffset, z - lastOffset + 1);

            if (ch == ' ') {
                lastSpace = z;
            }

            if (tempLen >= hintTextWidth && lastSpace > 0) {
                vector.addElement(str.substring(lastOffset, lastSpace));

                // skip the space
                lastOffset = lastSpace + 1;
                z = lastSpace + 1;
                lastSpace = 0;
            }
        }

        if (z > lastOffset) {
            vector.addElement(str.substring(lastOffset, z + 1));
        }
    }

    public final void showHint() {
        hintScroll = -1;
        hintAtEnd = true;
        hintVisible = true;
        hintStartTime = System.currentTimeMillis();
    }

    public final void drawHint(Graphics g1) {
        boolean firstLineShown = false;
        boolean ok = true;
        int x = hintTextX;
        int y = hintLineY;
        int midCount = 0;

        AnimationLoader.drawFrame(g1, iconSheet, 51, 5, 5);

        for (midCount = 0; midCount <= (hintWidth - 5 - AnimationLoader.getWidth(iconSheet, 51) - AnimationLoader.getWidth(iconSheet, 50)) / AnimationLoader.getWidth(iconSheet, 52); midCount++) {
            AnimationLoader.drawFrame(g1, iconSheet, 52, 5 + AnimationLoader.getWidth(iconSheet, 51) + midCount * AnimationLoader.getWidth(iconSheet, 52), 5);
        }

        AnimationLoader.drawFrame(g1, iconSheet, 50, 5 + AnimationLoader.getWidth(iconSheet, 51) + midCount * AnimationLoader.getWidth(iconSheet, 52), 5);

        g1.setColor(0xFFFFFF);
        g1.setFont(fontBoldSmall);

        int z = 0;
        for (z = 0; z < hintLines.size() && ok; z++) {
            String str = (String) hintLines.elementAt(z);

            if (y - hintScroll >= this.hintLineY && y - hintScroll <= this.hintLineY + hintHeight - fontBoldSmall.getHeight()) {
                firstLineShown |= (z == 0);

                if (hintTitle != null && str.startsWith(hintTitle) && z == 0) {
                    String tmp = str.substring(hintTitle.length() + 2);
                    g1.setColor(0x660000);
                    g1.drawString(hintTitle + ": ", x, y - hintScroll, Graphics.TOP | Graphics.LEFT);
                    g1.setColor(0xFFFFFF);
                    g1.drawString(tmp, x + fontBoldSmall.stringWidth(hintTitle + ": "), y - hintScroll, Graphics.TOP | Graphics.LEFT);
                } else {
                    g1.drawString(str, x, y - hintScroll, Graphics.TOP | Graphics.LEFT);
                }
            }

            y += (fontBoldSmall.getHeight() + 1);
            ok = y - hintScroll < this.hintLineY + hintHeight - fontBoldSmall.getHeight() - 1;
        }

        hintAtEnd = z == hintLines.size() && ok;

        if (!firstLineShown) {
            AnimationLoader.drawFrame(g1, iconSheet, 54, 5 + AnimationLoader.getWidth(iconSheet, 51) + midCount * AnimationLoader.getWidth(iconSheet, 52) - AnimationLoader.getWidth(iconSheet, 54) + 3, 8);
        }

        if (!hintAtEnd) {
            AnimationLoader.drawFrame(g1, iconSheet, 53, 5 + AnimationLoader.getWidth(iconSheet, 51) + midCount * AnimationLoader.getWidth(iconSheet, 52) - AnimationLoader.getWidth(iconSheet, 53) + 3, 5 + AnimationLoader.getHeight(iconSheet, 51) - AnimationLoader.getHeight(iconSheet, 53) - 3);
        }
    }

    public final void handleHintKey(int slot) {
        if (hintVisible) {
            if (slot == 3 && hintScroll > -1) {
                hintScroll -= 4;
            } else if (slot == 4 && !hintAtEnd) {
                hintScroll += 4;
            } else if (slot == 7 && System.currentTimeMillis() - hintStartTime >= 1000L) {
                hintVisible = false;
                player.actionTile = 0;
                keyHandled = 1;
            }
        }
    }

    public static final void setCurrentTitle(String title) {
        hintTitle = title;
    }

    public final void hideNotify() {
        if (!isLoadingScreen()) {
            super.hideNotify();
            paused = true;

            if (screenState != 8 && screenState != 21 && screenState != 15 && screenState != 10) {
                if (screenState != 22) {
                    previousScreenState = screenState;
                }

                screenState = 22;

                MenuScreen.showOverlay = true;
            }
        }
    }

    public final void showNotify() {
        if (!isLoadingScreen()) {
            super.showNotify();
            paused = false;
        }
    }

    public final boolean isLoadingScreen() {
        return screenState == 6 || screenState == 7 || screenState == 15;
    }
}
