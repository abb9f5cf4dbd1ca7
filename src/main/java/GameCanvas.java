import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.io.Connector;
import javax.microedition.media.MediaException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The whole game runs through this one full-screen canvas. Each paint() is one frame: it reads the
 * keys, updates and draws the scene chosen by gameState, then draws the overlay, the scene-change
 * fade, the soft-key labels and paintTransition on top, in that order.
 */
public final class GameCanvas
  extends FullCanvas
  implements Runnable
{
  /**
   * The run loop keeps going while this is true; once cleared, the loop ends and the MIDlet is
   * destroyed.
   */
  private static boolean running = true;

  /**
   * While set, run only yields: no script updates, painting, music or tick counting happen.
   */
  private static boolean hidden = false;

  public static long tickCount = 0L;

  public static long frameTime;

  /**
   * Set to 0 on every map load. The ending call (script h28, CommandDispatcher op 27) stores its
   * operand here: the number of frames updateEndingAndTriggers waits before the epilogue begins.
   */
  public static int endingDelay;

  /**
   * Raised by the ending call (CommandDispatcher op 27). updateEndingAndTriggers clears it and
   * starts the epilogue (scene 17) once endingDelay has counted down.
   */
  public static boolean endingPending = false;

  public static int frameCount;

  private static long startTime;

  private static Menu scriptVm;

  public static boolean scriptReloadPending = false;

  /**
   * Index 0 holds the handle of the per-map script and index 1 the handle of COMMON.XSE, both
   * returned by Menu.load. Both are set to -1 before a script is loaded for a new or a loaded
   * game.
   */
  private static int[] scriptSlots = new int[2];

  private byte[] taskRows;

  private byte taskCount;

  private int taskCursor;

  private static int currentScriptSlot;

  public static int scriptId = 0;

  /**
   * -1 means there is no earlier map id to restore; enterChapter sets it and restorePrevious
   * clears it.
   */
  private static int previousScriptId = -1;

  private static Graphics screenGraphics;

  /**
   * Starting state. run sees 18, blocks for 2000 ms, then moves to scene 0, so this wait happens
   * once.
   */
  public static int gameState = 18;

  private static int previousGameState;

  private static int shakeTicks = 0;

  private static int shakeLength = 0;

  private int baseTranslateX;

  private int baseTranslateY;

  private boolean firstPaint = false;

  /**
   * The timer starts equal to fadeLength, so no fade plays until something lowers it.
   */
  private static int fadeTicks = 4;

  private static int fadeLength = 4;

  private static Image commandIconImage;

  public static final Font font;

  private static int lineHeight;

  public static final int cellSize;

  private static final String[] titleMenuLabels;

  public static final String[] promptTexts;

  private static String[] deathPanelLabels;

  private static String[] deathPenaltyLines;

  private static String loadingTip;

  public static String storyText;

  private static int animTick;

  private static int subMenuCursor;

  public static int waitState;

  public static boolean waitDone;

  private static Sprite[] walkingSprites;

  private static int walkingSpriteCount;

  public static int watchedSpriteIndex;

  public static boolean returnToTitle;

  private static boolean reviveConfirmed;

  public static boolean deathPending;

  private boolean spareFlag = false;

  private byte actionCode = 0;

  private Image noticeImage = null;

  private int scrollY = 0;

  private int maxScrollY = 0;

  private static long[] keyPressTicks;

  private static long[] keyPressIntervals;

  private static int keyMask;

  private static int previousKeyMask;

  private static int justPressedMask;

  public static boolean soundEnabled;

  private static byte[][] musicTracks;

  private static Player music;

  public static int currentTrack;

  private static boolean musicPending;

  private static byte[] tileLayers;

  private static byte[] collisionData;

  private static int fadeIn;

  private static int mapWidth;

  private static int mapHeight;

  private static int tileWidth;

  private static int tileHeight;

  /**
   * log2 of the tile width in pixels (tiles are 16 pixels, so 4).
   */
  private static int tileShift;

  private static Image tilesetImageA;

  private static int tilesetColumnsA;

  private static Image tilesetImageB;

  private static int tilesetColumnsB;

  private static int tilesetIdA;

  private static int tilesetIdB;

  private static Image bufferImage;

  private static Graphics backBuffer;

  private static int bufferWidth;

  private static int bufferHeight;

  private static boolean bufferReady;

  private static int viewX0;

  private static int viewY0;

  private static int viewX1;

  private static int viewY1;

  private static int viewWidth;

  private static int viewHeight;

  private static int centeredX;

  private static int centeredY;

  private static int cameraX;

  private static int cameraY;

  private static int minCameraX;

  private static int maxCameraX;

  private static int minCameraY;

  private static int maxCameraY;

  private static int cameraMode;

  private static boolean cameraSnapPending;

  private static Sprite cameraTarget;

  private static boolean cameraLookAhead;

  private static int cameraGoalX;

  private static int cameraGoalY;

  private static int cameraStep;

  private static int defaultCameraStep;

  private static Random random;

  public static Sprite map;

  public static Sprite pointerSprite;

  public static Sprite uiSprite;

  public static Sprite actorD;

  public static Sprite cursorSprite;

  private static Image bannerImage;

  public static Image iconImage;

  public static Image smallIconSheet;

  public static Image fontImage;

  public static Image fullImageB;

  public static Image[] emoteSheets;

  public static Image[] numberImages;

  private static Image titleImage;

  private static int[] defaultKeyCodes;
  
  private static int[] keyCodes;
  
  private static int[] keypadMasks;

  /** The actions of keyCodes, in its order, as key setup names them. */
  private static final String[] actionNames = {"上", "下", "左", "右", "攻击", "技能1", "技能2", "技能3", "技能4", "任务", "宠物", "快捷键组"};
  
  public static boolean mainMenuOpen;
  
  private static boolean taskListOpen;
  
  private static int crcTableReady;
  
  private static long[] crcTable;
  
  private static long graphicSetMask;

  public static GameData hero;

  public static int storyMode;

  public static boolean needsRedraw;

  public static boolean tutorialMode;

  public static boolean autoPlay;

  private static boolean menuBackdropPending;

  private Actor targetEnemy;

  public static Actor[] party;

  public static Npc[] enemies;

  private static short[] enemySpriteIndices;

  private static int enemySpriteCapacity;

  private static int enemySpriteCount;

  private static short[][][] npcPaths;

  private static short[] commonDrops;

  private static short[][][] monsterDrops;

  private static short[][] eliteDrops;

  private static short[] groundDropIds;

  private static int groundDropCount;

  private static Vector rewardQueue;

  private String[] rewardLabels = {"\u83b7\u5f97", "\u88c5\u5907", "\u836f\u54c1", "\u91d1\u5e01", "\u7ecf\u9a8c"};

  private static int messageY;

  public static boolean edgeScrollMode;

  public static boolean edgeScrolling;

  private static boolean actionLocked;

  private static boolean dashing;

  private int currentAction;

  private byte[] dashBoxShift = new byte[4];

  private static boolean mapChangePending;

  private static short pendingMapId;

  private static short pendingEntryX;

  private static short pendingEntryY;

  public static short pendingMusicTrack;

  private static boolean pendingMounted;

  private static boolean pendingLinked;

  /**
   * Pairs in which the second value is always the first plus 26, for example {4, 30}.
   */
  public static final byte[][] stageTable=new byte[][] { { 1, 27 }, 
    { 2, 28 }, { 3, 29 }, { 4, 30 }, { 5, 31 }, 
    { 6, 32 }, { 7, 33 }, { 8, 34 }, { 9, 35 }, 
    { 10, 36 } };

  private Vector contactActors = new Vector();

  private static int dashDistance;

  private static int dashStartY;

  private boolean canRepeat = true;

  private static boolean storyUnlockOpen;

  private static boolean smsShopOpen;

  private static int purchaseStep;

  private static boolean purchaseOpen;

  private static String[] messageLines;

  private static String[] unlockLines;

  private static int selectedOption;

  private static String smsNumber;

  private static String smsText;

  private static String serviceNumber;

  private static String doublePriceNumber;

  private static String goldCode;

  private static String doubleExpCode;

  private static String resetPointsCode;

  private static String petLoyaltyCode;

  private static String petStorageCode;

  private static String storyUnlockCode;

  private static String communityUrl;

  private static int textOffset;

  private static byte purchaseReward;

  private static String[] smsShopLabels;

  private static byte[] smsShopItemTypes;

  private static byte spendingCap;

  private static byte paidAmount;

  private static boolean detailOpen;

  private static int smsShopCursor;

  private static int detailCursor;

  private static String[] detailLines;

  private static int detailLineCount;

  private static boolean smsSent;

  private static int unlockPromptState;

  private static byte unlockProgress;

  private static byte[] sentCounts;

  private static byte[] targetCounts;

  public static byte[] ownedFlags;

  private static RecordStore recordStore;

  private static short[] heroItems;

  public static short[] skillLevels;

  private static int currentMapId;

  private static int savedHeroX;

  private static int savedHeroY;

  private static boolean savedMounted;

  private static int savedHp;

  private static int savedMp;

  private static int[] savedStats;

  private static int savedExp;

  private static String savedObjectiveHint;

  public static int[] slotLevels;

  private static final byte[] transitionLengths;

  private static boolean randomTransition;

  private static int transitionType;

  private static int transitionDirection;

  private static int transitionLength;

  private static int transitionStep;

  private static int transitionColor;

  private static int transitionTicks;

  private static boolean transitionActive;

  private static int bubbleTimer;

  private static int bubbleWidth;

  private static boolean bubbleOpen;

  public static boolean dialogOpen;

  public static boolean controlLocked;

  public static boolean shopPending;

  public static boolean petStoragePending;

  public static int dialogSource;

  public static boolean communityPromptPending;

  public static boolean communityPromptOpen;

  private static Vector bubbleLines;

  private static int bubbleMaxWidth;

  private static int bubblePriority;

  private static int bubbleMode;

  private static int bubbleStartTick;

  private static boolean bubbleHeld;

  private boolean creditsDone = false;

  private static int[] animCounters;

  private static String[] introLines;

  private static int[] startProgress;

  private int titleWave = 0;

  private boolean titleRising = true;

  private static short[][] labelGlyphs;

  public static int candidateCount;

  public static short[] candidates = new short[259];

  private int splitLine = 10;

  /**
   * Set by computeMove and read by tryMoveUp, tryMoveDown and the move resolvers, so they only
   * describe the sprite most recently passed to computeMove.
   */
  private static int leftTile;

  private static int leftOffset;

  private static int topTile;

  private static int topOffset;

  private static int bottomTile;

  private static int bottomOffset;

  private static int rightTile;

  private static int rightOffset;

  /**
   * Scratch copies of frame bounds, read as left, top, right, bottom offsets; every bounds copy
   * overwrites them.
   */
  private static byte[] boxBuffer;

  private static byte[] secondBoxBuffer;

  private static byte[] attackBoxBuffer;

  private static short[] topLeft;

  private static short[] bottomRight;

  private static short[] otherTopLeft;

  private static short[] otherBottomRight;

  private static short[] attackTopLeft;

  private static short[] attackBottomRight;

  private static short[] targetPoint;

  private static short[] centerPoint;

  private static short[] otherCenterPoint;

  private int originX;

  private int originY;

  private int otherOriginX;

  private int otherOriginY;

  private int halfDeltaX;

  private int halfDeltaY;

  private int otherHalfDeltaX;

  private int otherHalfDeltaY;

  private int centerX;

  private int centerY;

  private int otherCenterX;

  private int otherCenterY;

  private int centerDistanceX;

  private int centerDistanceY;

  private int sumDeltaX;

  private int sumDeltaY;

  public static int equipTicks;

  static 
  {
    Font.getDefaultFont();
    // The other getFont calls discard their results.
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    lineHeight = font.getHeight();
    // Width of one CJK glyph, used as the cell size for text layout.
    cellSize = font.charWidth('\u6211');
    titleMenuLabels=new String[] { 
      "\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u8bbe\u7f6e",
      "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u73a9\u5bb6\u793e\u533a",
      "\u9000\u51fa\u6e38\u620f" };

    promptTexts=new String[] { "\u63d0\u793a\uff1a\u6ca1\u6709\u8db3\u591f\u7684|\u5ba0\u7269\u5c4b",
      "\u63d0\u793a\uff1a\u7b49\u7ea7\u4e0d\u591f",
      "\u63d0\u793a\uff1a\u9009\u62e9\u5ba0\u7269\u86cb|\u624d\u53ef\u4ee5\u5b75\u5316", "\u4e22\u5f03\uff1f",
      "\u662f", "\u5426", "\u5f00\u542f\u97f3\u4e50", "\u8d2d\u4e70\u7269\u54c1", "\u51fa\u552e\u7269\u54c1",
      "\u786e\u5b9a\u8981\u5356\uff1f", "\u786e\u5b9a\u8981\u4e70\u5165?",
      "\u63d0\u793a\uff1a\u80cc\u5305\u5df2\u6ee1", "\u63d0\u793a\uff1a\u91d1\u94b1\u4e0d\u591f",
      "\u8fd8\u6709\u5269\u4f59\u7684\u70b9\u6570", "\u662f\u5426\u4f7f\u7528\uff1f",
      "\u51c6\u5907\u51fa\u53d1\uff1f", "\u4fdd\u5b58\u6210\u529f", "\u662f\u5426\u786e\u8ba4?" };

    deathPanelLabels=new String[] { "\u4eba\u7269\u6b7b\u4ea1", "\u7acb\u5373\u56de\u57ce", "\u539f\u5730\u590d\u6d3b" };

    deathPenaltyLines=new String[] { "\u7acb\u5373\u56de\u57ce\u60a8\u5c06\u635f\u5931", "\u91d1\u5e01\u548c",
      "\u5f53\u524d\u7b49\u7ea71/3\u7ecf\u9a8c", "\u539f\u5730\u590d\u6d3b\u6ca1\u6709\u60e9\u7f5a",
      "\u9700\u82b1\u8d39", "\u91d1\u5e01" };

    loadingTip = null;
    storyText="\u4e0e\u6b64\u540c\u65f6\uff0c\u5728\u79bb\u7687\u5bab\u4e0d\u8fdc\u7684\u574e\u83ab\u5c14\u57ce\u91cc...";
    animTick = 0;
    subMenuCursor = -1;
    waitState = -1;
    waitDone = false;
    walkingSprites = new Sprite[3];
    walkingSpriteCount = 0;
    returnToTitle = false;
    reviveConfirmed = false;
    deathPending = false;
    keyPressTicks = new long[19];
    keyPressIntervals = new long[19];
    keyMask = 0;
    previousKeyMask = 0;
    justPressedMask = 0;
    soundEnabled = true;
    currentTrack = -1;
    defaultCameraStep = 4;
    random = new Random();
    emoteSheets = new Image[11];
    numberImages = new Image[5];
    // Holds the same twelve single-bit values as keypadMasks (1 to 2048) in a different order;
    // keyCodes has a matching length of 12.
    defaultKeyCodes=new int[] { 4, 256, 16, 64, 32, 
      2, 8, 128, 512, 2048, 1, 1024 };

    keyCodes = new int[12];
    keypadMasks=new int[] { 2, 4, 8, 16, 32, 64, 128, 
      256, 512, 2048, 1, 1024 };

    mainMenuOpen = false;
    taskListOpen = false;
    crcTableReady = 0;
    crcTable = new long[256];
    storyMode = -1;
    needsRedraw = false;
    tutorialMode = false;
    autoPlay = false;
    menuBackdropPending = true;
    // enemySpriteCapacity must stay equal to the length of this array.
    enemySpriteIndices = new short[5];
    enemySpriteCapacity = 5;
    commonDrops=new short[] { 1000, 1001, 1007, 1009, 
      1010, 1011, 1017, 1019, 1020, 1021, 1027, 
      1029, 1030, 1031, 1037, 1039, 1040, 1041, 1047, 
      1049, 2000, 2008, 2016, 2024, 2032, 3000, 3008, 
      3016, 3024, 3032 };

    // Eleven entries, each with three id lists. Entries 5 and 6, and 9 and 10, share their first
    // two lists.
    monsterDrops=new short[][][] { 
      {
      { 1034, 1064, 1082, 2019, 2026, 3018, 3027 }, 
      { 1036, 1038, 1056, 1095, 2029, 3028 }, 
      { 4000, 4001, 4002, 4003, 4004, 4005, 4006, 
      4007, 4008, 4009, 4010, 4011 } }, 
      { { 1002, 1033, 1052, 1083, 2010, 2035, 3009, 
      3034 }, 
      { 1035, 1075, 1098, 2012, 3021 }, 
      { 1051, 1070, 3022, 4000, 4001, 4002, 4003, 
      4004, 4005, 4006, 4007, 4008, 4009, 4010, 4011 } }, 
      { { 1012, 1043, 1054, 1092, 2002, 3003 }, 
      { 1016, 1088, 1045, 1048, 2028, 3029 }, 
      { 4000, 4001, 4002, 4003, 4004, 4005, 4006, 
      4007, 4008, 4009, 4010, 4011 } }, 
      { { 1003, 1032, 1074, 2018, 3017 }, 
      { 1005, 1065, 1078, 2020, 3037 }, 
      { 4000, 4001, 4002, 4003, 4004, 4005, 4006, 
      4007, 4008, 4009, 4010, 4011 } }, 
      { { 1024, 1042, 1084, 1093, 2003, 2027, 3002, 
      3025 }, 
      { 1046, 1055, 1058, 2013, 3013 }, 
      { 4000, 4001, 4002, 4003, 4004, 4005, 4006, 
      4007, 4008, 4009, 4010, 4011 } }, 
      { { 1023, 1053, 1073, 2011, 2033, 3010, 3035 }, 
      { 1026, 1028, 1085, 2037, 3020 }, 
      { 4000, 4001, 4002, 4003, 4004, 4005, 4006, 
      4007, 4008, 4009, 4010, 4011 } }, 
      { { 1023, 1053, 1073, 2011, 2033, 3010, 3035 }, 
      { 1026, 1028, 1085, 2037, 3020 }, 
      { 1050, 2022, 4000, 4001, 4002, 4003, 4004, 
      4005, 4006, 4007, 4008, 4009, 4010, 4011 } }, 
      { { 1004, 1062, 1072, 2001, 2034, 3001, 3033 }, 
      { 1006, 1008, 1076, 1096, 2004, 2036, 3004, 3036 }, 
      { 4000, 4001, 4002, 4003, 4004, 4005, 4006, 
      4007, 4008, 4009, 4010, 4011 } }, 
      { { 1014, 1022, 1063, 2009, 2025, 3011, 3026 }, 
      { 1025, 1066, 1068, 2005, 3005 }, 
      { 1071, 2014, 3014, 4000, 4001, 4002, 4003, 
      4004, 4005, 4006, 4007, 4008, 4009, 4010, 4011 } }, 
      { { 1013, 1044, 1094, 2017, 3019 }, 
      { 1015, 1018, 1086, 2021, 3021 }, 
      { 4000, 4001, 4002, 4003, 4004, 4005, 4006, 
      4007, 4008, 4009, 4010, 4011 } }, 
      { { 1013, 1044, 1094, 2017, 3019 }, 
      { 1015, 1018, 1086, 2021, 3021 }, 
      { 4000, 4001, 4002, 4003, 4004, 4005, 4006, 
      4007, 4008, 4009, 4010, 4011 } } };

    eliteDrops=new short[][] { 
      { 1005, 1006, 1008, 1015, 1016, 1018, 1025, 1026, 1028, 1035, 1036, 1038, 1045, 1046, 1048,
        1055, 1056, 1058, 1065, 1066, 1068, 1075, 1076, 1078, 1085, 1086, 1088, 1095, 1096, 1098,
        2004, 2005, 2012, 2013, 2020, 2021, 2036, 3005, 3013, 3021, 2028, 2029, 2037, 3004, 3020,
        3021, 3028, 3029, 3036, 3037, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 4009,
        4010, 4011 },
      { 4012, 1067, 1069, 2015, 2023, 3015, 3023, 4013, 4014, 4015, 1057, 1059, 1077, 1079, 2007,
        2031, 3007, 3031, 4016, 4017, 4018, 4019 } };

    groundDropIds = new short[20];
    groundDropCount = 0;
    rewardQueue = new Vector<>();
    edgeScrollMode = true;
    edgeScrolling = false;
    actionLocked = false;
    dashing = false;
    mapChangePending = false;
    pendingLinked = false;
    dashDistance = 64;
    storyUnlockOpen = false;
    smsShopOpen = false;
    purchaseStep = -1;
    purchaseOpen = false;
    messageLines = null;
    unlockLines = null;
    selectedOption = 0;
    smsNumber="";
    smsText="";
    // When smsNumber equals doublePriceNumber, a successful send adds 2 to paidAmount and
    // sentCounts instead of 1.
    serviceNumber="1";
    doublePriceNumber="2";
    goldCode="";
    doubleExpCode="";
    resetPointsCode="";
    petLoyaltyCode="";
    petStorageCode="";
    storyUnlockCode="";
    communityUrl="";
    textOffset = 0;
    purchaseReward = -1;
    smsShopLabels=new String[] { "\u8d2d\u4e70\u91d1\u5e01", "\u7ecf\u9a8c\u52a0\u500d", "\u6d17\u70b9",
      "\u63d0\u9ad8\u5ba0\u7269\u5fe0\u8bda\u5ea6", "\u6269\u5c55\u5ba0\u7269\u4ed3\u5e93" };

    smsShopItemTypes=new byte[] { 0, 1, 2, 4, 5 };

    // paidAmount stops growing once it reaches this cap. From then on every purchase result is
    // applied even when sending fails.
    spendingCap = 12;
    paidAmount = 0;
    detailOpen = false;
    smsShopCursor = 0;
    detailCursor = 0;
    detailLines=new String[] { "" };

    detailLineCount = 0;
    smsSent = false;
    unlockPromptState = -1;
    unlockProgress = 0;
    // Parallel to targetCounts: slot i is complete once sentCounts[i] >= targetCounts[i]. Example:
    // target 4 with the double-count code needs two sends.
    sentCounts=new byte[] { 0, 0, 0, 0 };

    targetCounts=new byte[] { 2, 4, 2, 6 };

    ownedFlags = new byte[20];
    savedStats = new int[6];
    slotLevels=new int[] { -1, -1 };

    transitionLengths=new byte[] { 8, 10, 10, 16, 16, 8, 
      8 };

    randomTransition = true;
    transitionType = -2;
    transitionLength = 16;
    transitionStep = 1;
    // Equals 0xFF000000, opaque black in ARGB.
    transitionColor = -16777216;
    transitionActive = false;
    bubbleTimer = 0;
    bubbleWidth = 0;
    bubbleOpen = false;
    dialogOpen = false;
    controlLocked = false;
    shopPending = false;
    petStoragePending = false;
    communityPromptPending = false;
    communityPromptOpen = false;
    bubbleLines = new Vector<>();
    bubbleMaxWidth = 0;
    bubbleMode = 0;
    bubbleStartTick = 0;
    bubbleHeld = false;
    animCounters = new int[5];
    startProgress = new int[4];
    boxBuffer = new byte[4];
    secondBoxBuffer = new byte[4];
    attackBoxBuffer = new byte[4];
    topLeft = new short[2];
    bottomRight = new short[2];
    otherTopLeft = new short[2];
    otherBottomRight = new short[2];
    attackTopLeft = new short[2];
    attackBottomRight = new short[2];
    targetPoint = new short[2];
    centerPoint = new short[2];
    otherCenterPoint = new short[2];
    equipTicks = 0;
  }

  public GameCanvas()
  {
    firstPaint = true;
  }

  public final void run()
  {
    while (running) {
      if (hidden)
      {
        Thread.yield();
      } else {
        // pending purchase: apply the result once the message has gone out
        if (purchaseStep==100) {
          // sendSms is evaluated first on every pass. The cap test only decides what happens when
          // it fails or smsSent is false.
          if (sendSms(smsNumber, smsText) && smsSent || paidAmount >= spendingCap && spendingCap > 0) {
            // Increments can overshoot the cap: 11 + 2 gives 13 with a cap of 12. Values stay far
            // below the byte limit.
            if (paidAmount<spendingCap) {
              if (doublePriceNumber.equals(smsNumber)) {
                paidAmount+=2;
              } else {
                paidAmount++;
              }
            }
            // purchaseReward picks the reward. Values other than 0, 1, 4, 6 and 8 grant nothing but
            // still save and finish.
            if (smsShopOpen) {
              switch (purchaseReward) {
              case 0: 
                hero.addGold(10000);
                break;
              case 1: 
                // -1 is the marker written into ownedFlags for a bought item.
                ownedFlags[1]=-1;
                break;
              case 4: 
                hero.resetSkillsAndStats();
                break;
              case 6: 
                EntityManager.current().raiseStage(EntityManager.current().getMaxStage());
                hero.recalcStats();
                break;
              case 8: 
                ownedFlags[8]=-1;
                // Passes the difference between 8 and the current EntityManager.petCount.
                EntityManager.expand(8 - EntityManager.petCount);
                break;
              default:
                break;
              }

              // This path writes this record and then also the SMS_HYTX record below.
              writeRecordStore("SMS_STONE_HYTX");
              purchaseStep=1;
            } else if (storyUnlockOpen) {
              if (selectedOption==0) {
                if (doublePriceNumber.equals(smsNumber)) {
                  sentCounts[(sentCounts.length - 1)]=(byte)(sentCounts[(sentCounts.length - 1)] + 2);
                } else {
                  sentCounts[(sentCounts.length - 1)]=(byte)(sentCounts[(sentCounts.length - 1)] + 1);
                }
                if ((paidAmount >= spendingCap) && (spendingCap > 0)) {
                  // 100 exceeds every target, so reaching the cap forces this slot to complete.
                  sentCounts[(sentCounts.length - 1)]=100;
                }
                if (sentCounts[(sentCounts.length - 1)]>=targetCounts[(sentCounts.length - 1)]) {
                  purchaseStep=1;
                  // 4 equals the array length, so it points past every slot.
                  unlockProgress=4;
                  unlockPromptState=-1;
                } else {
                  purchaseStep=11;
                }
              } else {
                // Requires unlockProgress below 4. Completing slot 3 leaves it at 4.
                if (doublePriceNumber.equals(smsNumber)) {
                  sentCounts[unlockProgress]=(byte)(sentCounts[unlockProgress] + 2);
                } else {
                  sentCounts[unlockProgress]=(byte)(sentCounts[unlockProgress] + 1);
                }
                if ((paidAmount >= spendingCap) && (spendingCap > 0)) {
                  sentCounts[unlockProgress]=100;
                }
                if (sentCounts[unlockProgress]>=targetCounts[unlockProgress]) {
                  purchaseStep=1;
                  unlockProgress = (byte)(unlockProgress + 1);
                  unlockPromptState=-1;
                } else {
                  purchaseStep=21;
                }
              }
            }
            writeRecordStore("SMS_HYTX");
          } else {
            // 2 marks a failed send; success leaves 1, 11 or 21.
            purchaseStep=2;
          }
        }

        // The script VM only gets update time while the current script slot is busy.
        if ((scriptVm!=null) && (!isReady(currentScriptSlot))) {
          scriptVm.update(10);
        }
        // each frame lasts at least 40 ms
        long frameEnd = (frameTime = System.currentTimeMillis()) + 40L;

        // serviceRepaints blocks until paint returns, so drawing time counts toward the 40 ms. A
        // slower frame skips the wait entirely.
        repaint();
        serviceRepaints();
        // currentTrack must already index a valid entry of musicTracks; it starts at -1.
        if (musicPending) {
          try {
            byte[] midiData = musicTracks[currentTrack];
            InputStream midiStream = new ByteArrayInputStream(midiData);
            music = Manager.createPlayer(midiStream, 
              "audio/midi");
            // -1 loops the track indefinitely.
            music.setLoopCount(-1);

            music.start();
            midiStream.close();
          }
          catch (Exception ex)
          {
          }
          // Cleared even after a failure, so a track that cannot be played is not retried every
          // frame.
          musicPending = false;
        }

        // Busy-waits with yield rather than sleeping for the remaining time.
        while (System.currentTimeMillis() < frameEnd) {
          Thread.yield();
        }
        tickCount += 1L;
        frameCount += 1;

        if (gameState==18) {
          sleep(2000);
          setScene(0);
        }
      } 
    } 
    // Reached only after running is cleared.
    Midlet.instance.destroyApp(true);
    Midlet.instance = null;
  }

  /**
   * Any interruption or other exception just ends the wait early.
   */
  private static void sleep(int ms) {
    try {
      Thread.sleep(ms);
      return;
    }
    catch (Exception ex) {
      return;
    }
  }

  /**
   * Undoes the map switch made by enterChapter and reloads the script for the restored id.
   */
  public final void restorePrevious() {
    if (previousScriptId != -1) {
      scriptId = previousScriptId;
      previousScriptId = -1;
      loadScript(0);
    }
  }

  /**
   * Activates the current script slot only when one exists and it is not busy.
   */
  public static void activateCurrentIfIdle() {
    if (isReady(currentScriptSlot)) {
      scriptVm.activate(currentScriptSlot);
    }
  }

  /**
   * false when no script VM exists yet; otherwise ready means Menu.isBusy reports the slot as
   * idle.
   */
  private static boolean isReady(int slot) {
    if (scriptVm==null) {
      return false;
    }
    return !Menu.isBusy(slot);
  }

  /**
   * Does nothing until the script VM exists.
   */
  private static void pauseSlot(int slot) {
    if (scriptVm==null) {
      return;
    }
    scriptVm.stop(slot);
  }

  /**
   * The argument is ignored. Always loads the map script for the id in scriptId, and any load error
   * is printed and swallowed.
   */
  private void loadScript(int unused) {
    scriptReloadPending = false;
    try {
      loadScriptFile(0, scriptId); return;
    } catch (Exception ex) {
      ex.printStackTrace(); return;
    }
  }

  /**
   * Creates and starts the script VM on first use. kind 0 replaces the map script, for
   * example scriptId 3 loads "/SCRIPT_3.XSE". kind 1 loads COMMON.XSE. Other kinds only ensure the
   * VM exists.
   */
  private void loadScriptFile(int kind, int scriptId)
    throws IOException
  {
    if (scriptVm==null) {
      scriptVm = new Menu(this);
      scriptVm.init();
      scriptVm.start();
    }

    if (kind==0) {
      // The old map script is stopped before it is unloaded.
      if (scriptSlots[0] > -1) {
        scriptVm.stop(scriptSlots[0]);
        scriptVm.unload(scriptSlots[0]);
      }

      scriptSlots[0] = scriptVm.load("/SCRIPT_" + scriptId + ".XSE", 0);
      // New scripts are left stopped; startEvent or enterChapter activates them.
      scriptVm.stop(scriptSlots[0]);
      return;
    }
    if (kind==1) {
      scriptSlots[1] = scriptVm.load("/COMMON.XSE", 0);
      scriptVm.stop(scriptSlots[1]);
    }
  }

  /**
   * GameData.eventId and waitState are set even when there is no VM to run the script.
   */
  private static void startEvent(int unused, int eventId) {
    GameData.eventId = eventId;
    waitState = -2;
    if (scriptVm==null) {
      return;
    }
    // Order matters: stop the old slot, make the map script current, activate it, then execute the
    // chapter's script.
    pauseSlot(currentScriptSlot);
    currentScriptSlot = scriptSlots[0];
    scriptVm.activate(scriptSlots[0]);
    scriptVm.execute(scriptSlots[0], GameData.scriptForEvent(eventId));
  }

  /**
   * taskRows[index] selects a row of GameData.chapterTable: column 0 is the event id and column 2
   * the map id. Unlike startEvent there is no null check, so the script VM must already exist.
   */
  private void enterChapter(int index)
  {
    GameData.eventId = GameData.chapterTable[taskRows[index]][0];
    short mapId = GameData.chapterTable[taskRows[index]][2];

    // The script is reloaded only when the map changes. The old id is kept so restorePrevious can
    // return to it.
    if (scriptId != mapId) {
      previousScriptId = scriptId;
      scriptId = mapId;
      loadScript(0);
    }

    pauseSlot(currentScriptSlot);
    currentScriptSlot = scriptSlots[0];
    scriptVm.activate(scriptSlots[0]);
    scriptVm.execute(scriptSlots[0], GameData.scriptForEntry(taskRows[index]));
  }

  /**
   * Keeps the outgoing state in previousGameState and restarts the scene animation tick.
   */
  public static void setScene(int sceneId)
  {
    previousGameState = gameState;

    gameState = sceneId;
    animTick = 0;
  }

    /** Start the screen-shake timer */
    public static void startShake(int duration) {
        GameCanvas.shakeTicks = 0;
        // The wait ends when shakeTicks reaches twice the given duration. Example: a duration of 10
        // ends at 20.
        GameCanvas.shakeLength = duration * 2;
    }

    /** Restart the fade timer */
    public static void startWhiteFade() {
        GameCanvas.fadeTicks = 0;
    }

    /** Draw command icon at the bottom-left or bottom-right */
    private static void drawCommandIcon(Graphics g, int iconIndex, int side) {
        // Loaded on first use and reloaded after unloadImages clears it.
        if (commandIconImage == null) {
            commandIconImage = loadImage("/command.png");
        }

        final int ICON_W = 15;
        final int ICON_H = 12;
        final int SOURCE_Y = 0;

        // Icons are 15x12 cells in a strip. Example: icon 2 starts at x 30.
        int srcX = iconIndex * ICON_W;
        // Side 0 is the left; any other value is the right. At y 143 the icon ends at 155, inside
        // the 160-pixel screen.
        int destX = (side == 0) ? 5 : 108;

        Overlay.drawRegion(g, commandIconImage, srcX, SOURCE_Y, ICON_W, ICON_H, 0, destX, 143);
    }

    /** Help pages, four lines each */
    private static String[][] getHelpText() {
        // Each row is one page of four lines; single spaces pad short pages.
        return new String[][]{
            {" <\u6e38\u620f\u63cf\u8ff0>", " \u65e0\u540d\u5c0f\u9547\u957f\u5927\u7684\u7537", " \u4e3b\u89d2\u9082\u9005\u4e86\u6027\u683c\u5014", " \u5f3a\u7684\u5973\u4e3b\u89d2\uff0c\u5728\u5047"},
            {" \u9762\u6cd5\u5e08\u7684\u6b3a\u9a97\u4e0b\u6458", " \u53d6\u4e86\u5c01\u5370\u9b54\u738b\u7684\u5723", " \u77f3\uff0c\u4f7f\u9b54\u65cf\u6709\u4e86\u53ef", " \u8d81\u4e4b\u673a\u3002\u4ec7\u6068\uff0c\u9a97"},
            {" \u5c40\uff0c\u7231\u60c5\u548c\u4eb2\u60c5\u9519", " \u7efc\u4ea4\u7ec7\u5728\u4e00\u8d77\uff0c\u52fe", " \u52d2\u51fa\u51c4\u7f8e\u7684\u5723\u77f3\u8bb0", " II\u7684\u4e50\u7ae0\u3002"},
            {" <\u6e38\u620f\u4f7f\u7528\u89c4\u5219>", " \u52a8\u4f5c\u7c7b\u89d2\u8272\u626e\u6f14\u6e38", " \u620f\u3002\u73a9\u5bb6\u6839\u636e\u5267\u60c5", " \u53d1\u5c55\uff0c\u4e0e\u4eba\u4eec\u4ea4\u6d41"},
            {" \uff0c\u63a5\u53d7\u5e76\u5b8c\u6210\u4efb\u52a1", " \uff0c\u4f7f\u7528\u6280\u80fd\u6d88\u706d\u9b54", " \u7269\u3002", " "},
            {" <\u6e38\u620f\u64cd\u4f5c>", " \u65b9\u5411\u952e\u62162468\u952e:", " \u63a7\u5236\u65b9\u5411\u3002", " \u786e\u8ba4\u952e\u62165\u952e:"},
            {" \u653b\u51fb,\u83dc\u5355\u9009\u62e9,", " \u89e6\u53d1\u5bf9\u8bdd\u3002", " 1379\u952e:", " \u6280\u80fd,\u836f\u6c34\u5feb\u6377\u952e\u3002"},
            {" 0\u952e:", " \u6539\u53d8\u5ba0\u7269\u6218\u6597\u72b6\u6001", " *\u952e:\u5feb\u901f\u63d0\u793a\u4efb\u52a1", " #\u952e:\u5207\u6362\u5feb\u6377\u952e\u7ec4"},
            {"\u5de6\u8f6f\u952e\uff1a", " \u6253\u5f00\u6e38\u620f\u83dc\u5355\u3002", " ", " "},
            {" <\u9ad8\u7ea7\u64cd\u4f5c>", " \u5c5e\u6027:", " \u63d0\u9ad8\u4eba\u7269\u76f8\u5e94\u80fd\u529b", " \u4eba\u7269\u5347\u7ea7\u540e,\u83b7\u5f97"},
            {" \u5c5e\u6027\u70b9,\u5728\u72b6\u6001\u83dc", " \u5355\u4e2d\u6309\u4e0b\u62168\u952e,", " \u63d0\u5347\u6240\u9700\u5c5e\u6027\u3002", " \u6280\u80fd:"},
            {" \u5728\u6218\u6597\u4e2d\u4f7f\u7528\u3002\u4eba", " \u7269\u5347\u7ea7\u540e,\u83b7\u5f97\u6280", " \u80fd\u70b9,\u5728\u6280\u80fd\u83dc\u5355", " \u4e2d\u6309\u4e0b\u62168\u952e,\u5b66\u4e60"},
            {" \u6240\u9700\u6280\u80fd\u3002\u6280\u80fd\u9700", " \u8981\u6ee1\u8db3\u4e00\u5b9a\u7684\u5c5e\u6027", " \u70b9\u3002", " \u8bbe\u7f6e\u5feb\u6377\u952e:"},
            {" \u5728\u6280\u80fd,\u9053\u5177\u4e0a\u6309", " \u786e\u8ba4\u952e\u62165\u952e,\u53ef", " \u4ee5\u8bbe\u7f6e\u5feb\u6377\u952e\u3002\u5728", " \u6e38\u620f\u4e2d\u76f4\u63a5\u4f7f\u7528"},
            {" 1379\u952e\u3002", " \u5ba0\u7269:", " \u5c06\u6355\u5ba0\u7f51\u8bbe\u7f6e\u6210\u5feb", " \u6377\u952e\u540e,\u5bf9\u6ee1\u8840\u7684"},
            {" \u9b54\u7269\u6295\u63b7,\u5728\u6709\u6548", " \u65f6\u95f4\u5185\u5c06\u5176\u6253\u8d25,", " \u5373\u53ef\u83b7\u5f97\u5ba0\u7269\u86cb\u3002", " \u57ce\u5e02\u4e2d\u7684\u5ba0\u7269\u7ba1\u7406"},
            {" \u5458\u53ef\u4ee5\u5c06\u5176\u5b75\u5316,", " \u5e76\u8ba9\u5ba0\u7269\u8ddf\u968f\u73a9", " \u5bb6\u4e00\u540c\u6218\u6597\u3002", " "},
        };
    }

    /** Check if player is idle (can be interrupted) */
    public static boolean isIdle() {
        return !mainMenuOpen && !returnToTitle && gameState != 7;
    }

    /** Add a sprite to the moving list (at most three) */
    public static void addWalker(Sprite sprite) {
        // Only three slots are used; further sprites are ignored.
        if (walkingSpriteCount > 2) {
            return;
        }
        walkingSprites[walkingSpriteCount++] = sprite;
    }

    /** Draw map and sprites, then check whether the current wait has ended */
    private void updateGame() {
        // The camera is updated first so that the map and sprites are drawn at the new position.
        // Sprites are drawn after the map so they appear on top.
        GameCanvas.updateCamera();

        GameCanvas.drawMap(cameraX, cameraY);
        Sprite.drawAll(screenGraphics, cameraX, cameraY);

        switch (waitState) {
            // A one-shot reset: the player and every NPC-backed sprite get their idle state back,
            // and then the state drops to -1.
            case -2:
                if (hero != null) {
                    hero.actionState = 0;
                    hero.setStunned(false);
                    hero.resetState();
                    GameCanvas.resetPlayerAnim();
                }
                for (int i = 0; i < Sprite.spriteCount; i++) {
                    if (Sprite.sprites[i].enemyIndex >= 0) {
                        Npc npc = enemies[Sprite.sprites[i].enemyIndex];
                        npc.setDirection(npc.direction);
                    }
                }
                waitState = -1;
                break;

            case -1:
                break;

            case 1:   // Check if scroll animation is complete
                // The camera counts as arrived when it equals the target limited to the camera
                // bounds, so a target outside the bounds still finishes.
                int goalX = GameCanvas.clamp(cameraGoalX, minCameraX, maxCameraX);
                int goalY = GameCanvas.clamp(cameraGoalY, minCameraY, maxCameraY);
                if (cameraX == goalX && cameraY == goalY) {
                    waitDone = true;
                }
                break;

            case 2:   // Check if sprites reached their goals
                for (int i = 0; i < walkingSpriteCount; i++) {
                    final Sprite sprite = walkingSprites[i];
                    // moveArgs holds the goal x, the goal y, the step size, and a flag; a flag
                    // of 1 means arrival ends the wait.
                    if (sprite.moveArgs[0] == sprite.x && sprite.moveArgs[1] == sprite.y) {
                        if (sprite.moveArgs[3] == 1) {
                            waitDone = true;
                        }
                        // Remove the sprite from the list, shifting the rest down
                        if (i < walkingSpriteCount - 1) {
                            walkingSprites[i] = null;
                            System.arraycopy(walkingSprites, i + 1, walkingSprites, i, walkingSpriteCount - i - 1);
                            walkingSprites[walkingSpriteCount - 1] = null;
                            walkingSpriteCount--;
                        } else {
                            walkingSprites[i] = null;
                            walkingSpriteCount--;
                        }
                        // The arrived sprite hands its final position to whatever it stands for:
                        // the player's selection, its target, or its own idle animation.
                        if (sprite.equals(GameCanvas.hero.getSprite())) {
                            GameCanvas.hero.setPosition(sprite.x, sprite.y);
                            GameCanvas.edgeScrolling = false;
                            GameCanvas.resetPlayerAnim();
                        } else if (sprite.owner != null) {
                            sprite.owner.setPosition(sprite.x, sprite.y);
                            sprite.setAction(Npc.WALK + sprite.owner.direction, true);
                        } else if (sprite.type == 3) {
                            sprite.setAction(sprite.state % 4 + 4, true);
                        } else if (GameCanvas.hero.getSprite().equals(sprite)) {
                            GameCanvas.resetPlayerAnim();
                        }
                    }
                    // Step towards the goal by at most the step size
                    sprite.x = GameCanvas.clamp(sprite.moveArgs[0], sprite.x - sprite.moveArgs[2], sprite.x + sprite.moveArgs[2]);
                    // With the goal limited to one step either side of the current position, a
                    // sprite that has already arrived does not move.
                    sprite.y = GameCanvas.clamp(sprite.moveArgs[1], sprite.y - sprite.moveArgs[2], sprite.y + sprite.moveArgs[2]);
                }
                break;

            case 3:
                break;

            case 4:   // Check if the watched sprite is done
                // Either collision flag on the watched sprite ends the wait.
                Sprite watched = Sprite.sprites[watchedSpriteIndex];
                if (watched.finished || watched.needsRedraw) {
                    waitDone = true;
                }
                break;

            case 5:   // Wait for timer
                if (shakeTicks >= shakeLength) {
                    waitDone = true;
                }
                break;

            case 6:   // Wait for the fade
                if (fadeTicks >= fadeLength) {
                    waitDone = true;
                }
                break;
        }

        if (waitDone) {
            // Setting -1 stops the checks above. waitDone itself is left set.
            waitState = -1;
            GameCanvas.resumeScript();
        }
    }

    /** Fill entire canvas with solid color */
    private static void fillScreen(Graphics g, int color) {
        Overlay.resetClip(g);
        g.setColor(color);
        g.fillRect(0, 0, 128, 160);
    }

    /** Fill rectangle with black */
    private static void fillRect(Graphics g, int x, int y, int width, int height, int ignoredColor) {
        Overlay.resetClip(g);
        g.setColor(0);
        g.fillRect(x, y, width, height);
    }

    /** Draw the panel shown when the hero dies */
    private void drawDeathPanel(Graphics g) {
        // Draw title box
        GameMenu.drawFrame(g, 64 - (cellSize << 2) - 3, 40, (cellSize << 3) + 6, 40);
        g.setFont(font);
        g.setColor(0);
        // Anchor 17 is TOP | HCENTER, so the text is centred on x 64.
        g.drawString(deathPanelLabels[0], 64, 42, Graphics.TOP | Graphics.HCENTER);
        // Draw highlight bar behind selected entry
        for (int i = 0; i < 1; i++) {
            g.setColor(10447671);
            g.fillRect(64 - (cellSize << 2) + 2, 61, (cellSize << 3) - 4, lineHeight + 2);
            g.setColor(16777121);
            g.drawString(deathPanelLabels[1], 64, 62, Graphics.TOP | Graphics.HCENTER);
        }
        // Draw info box
        GameMenu.drawFrame(g, 64 - (cellSize << 2) - 3, 80, (cellSize << 3) + 6, 60);
        g.setColor(0);
        for (int i = 0; i < 3; i++) {
            if (i == 1) {
                // The middle line shows the hero's level times 100 followed by its label.
                g.drawString(hero.level * 100 + deathPenaltyLines[1], 64, 103, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(deathPenaltyLines[i], 64, 82 + i * 20, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /** Reset player data and create a new player */
    private void reset() {
        heroItems = new short[]{0, 1001, 1, 4, 11, 5};
        skillLevels = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        hero = new GameData();
        hero.clearAttacks();
    }

    /** Load the hero's items from triples of (slot, value, count) */
    private static void applyItemData(short[] data) {
        int len = data.length;
        // The data must hold whole triples, or reading data[i + 1] or data[i + 2] runs past the
        // end.
        for (int i = 0; i < len; i += 3) {
            short slot;
            // hero.emptySlot is overwritten on each triple, so it ends as the slot of the last
            // triple.
            hero.emptySlot = slot = data[i];
            int value = data[i + 1];
            // The value packs two numbers as value/1000 and value%1000. Example: 1001 gives (1, 1)
            // and 11 gives (0, 11).
            hero.placeItem(value / 1000, value % 1000);
            // The slot is used directly as an index into hero.slots.
            hero.slots[slot].setCount((byte) data[i + 2]);
        }
    }

    /** Called when app is backgrounded */
    protected final void hideNotify() {
        stopMusic();
        hidden = true;
    }

    /** Called when app resumes from background */
    protected final void showNotify() {
        startMusic(currentTrack);
        hidden = false;
        // Releases that happen while the canvas is hidden are never seen, so all key bits are
        // cleared on return.
        clearAllInput();
    }

    /** Handle key press event */
    protected final void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        keyMask |= mask;
        // keyToMask returns a single bit, so this gives its index. Example: 8192 gives 13. The
        // time arrays therefore need at least 19 entries to cover bit 18.
        int bit = floorLog2(mask);
        // Remember the time since this key was last pressed
        keyPressIntervals[bit] = tickCount - keyPressTicks[bit];
        keyPressTicks[bit] = tickCount;
    }

    protected final void keyReleased(int keyCode) {
        // A bit is set on press and cleared on release, so keyMask holds the keys that are
        // currently held.
        keyMask &= ~keyToMask(keyCode);
    }

    /** Check if key bit is currently held */
    public static boolean isKeyDown(int keyBit) {
        // This reads keyMask, the held keys.
        if ((keyMask & keyBit) != 0) {
            return true;
        }
        return false;
    }

    /** Check if key bit was just pressed this frame */
    public static boolean isKeyJustPressed(int keyBit) {
        // This reads justPressedMask, not keyMask.
        if ((justPressedMask & keyBit) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyActive(int keyBit) {
        if (((keyMask | justPressedMask) & keyBit) != 0) {
            return true;
        }
        return false;
    }

    /** Check if any key was just pressed */
    private static boolean anyKeyPressed() {
        if (justPressedMask != 0) {
            return true;
        }
        return false;
    }

    /** Clear all key state */
    public static void clearAllInput() {
        keyMask = 0;
        justPressedMask = 0;
        previousKeyMask = 0;
    }

    /**
     * Convert key code to bit mask.
     */
    private static int keyToMask(int keyCode) {
        // Bit layout: digits 0-9 use bits 0-9, # is bit 10, * is bit 11, left and right are bits
        // 12-13, up and down are bits 14-15, select is bit 16, and the soft keys are bits 17-18.
        // Unknown codes give 0.
        switch (keyCode) {
            case -7:   // right soft key
                return 262144;
            case -6:   // left soft key
                return 131072;
            case -5:   // select
                return 65536;
            case -4:   // right
                return 8192;
            case -3:   // left
                return 4096;
            case -2:   // down
                return 32768;
            case -1:   // up
                return 16384;
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /** Load the music tracks from /sd.hy */
    private static void loadMusicData() {
        try {
            // An absolute resource path, resolved from the root of the jar.
            DataInputStream stream = new DataInputStream("/sd.hy".getClass().getResourceAsStream("/sd.hy"));
            short entryCount = readShortValue(stream);
            // The file holds count+1 offsets, so entry i spans offsets[i] to offsets[i+1].
            // Example: offsets 0, 40, 100 give entries of 40 and 60 bytes.
            int[] offsets = new int[entryCount + 1];
            for (int i = 0; i <= entryCount; i++) {
                offsets[i] = stream.readUnsignedShort();
            }

            musicTracks = new byte[entryCount][];

            for (int i = 0; i < entryCount; i++) {
                // Any exception ends loading and leaves musicTracks as far as it got.
                final int length = offsets[i + 1] - offsets[i];
                musicTracks[i] = new byte[length];
                stream.read(musicTracks[i], 0, length);
            }
            stream.close();
        } catch (Exception e) {
            return;
        }
    }

    /** Start background music playback */
    public static void startMusic(int musicId) {
        if (musicId < 0) {
            return;
        }
        GameCanvas.currentTrack = musicId;
        if (!soundEnabled) {
            return;
        }
        // Playback that is already running is left alone.
        if (music != null && music.getState() == Player.STARTED) {
            return;
        }
        stopMusic();
        GameCanvas.musicPending = true;
    }

    /** Stop music playback */
    public static void stopMusic() {
        try {
            if (music == null) {
                return;
            }
            // Only a started player is stopped, but every player is closed. If a MediaException is
            // thrown, music stays set.
            if (music.getState() == Player.STARTED) {
                music.stop();
            }
            music.close();
            music = null;
        } catch (MediaException mediaexception) {
            return;
        }
    }

    /** Load map data including collision */
    private static void loadMap(int mapIndex) {
        try {
            DataInputStream dis = new DataInputStream(GameCanvas.openResource("/m/map" + mapIndex + ".hy"));
            byte idCount = dis.readByte();
            tilesetIdA = -1;
            tilesetIdB = -1;
            // Only the first two ids are kept. Any extra bytes are still read so that the width
            // and height stay aligned. An id that is not present stays -1.
            for (int i = 0; i < idCount; i++) {
                if (i == 0) {
                    tilesetIdA = dis.readByte();
                } else if (i == 1) {
                    tilesetIdB = dis.readByte();
                } else {
                    dis.readByte();
                }
            }
            // The images are loaded before the rest of the map is read because tilesetColumnsA
            // and tilesetColumnsB below depend on their widths.
            GameCanvas.loadMapImages(tilesetIdA, tilesetIdB);
            mapWidth = dis.readShort();
            mapHeight = dis.readShort();
            tileWidth = 16;
            tileHeight = 16;
            // A tile width of 16 gives a shift of 4. With this shift, a 128-pixel-wide tileset has
            // 8 tiles per row.
            tileShift = GameCanvas.floorLog2(tileWidth);
            tilesetColumnsA = tilesetImageA.getWidth() >> tileShift;
            tilesetColumnsB = tilesetImageB.getWidth() >> tileShift;
            // Two bytes per cell for the tile layers and one byte per cell for collision. Example:
            // a 20x15 map reads 600 bytes, then 300 bytes.
            tileLayers = new byte[mapWidth * mapHeight << 1];
            collisionData = new byte[mapWidth * mapHeight];
            dis.readFully(tileLayers);
            dis.readFully(collisionData);
            dis.close();
        } catch (Exception exception) {
            return;
        }
    }

    public static void unloadImages() {
        commandIconImage = null;
        fullImageB = null;
        fontImage = null;
        System.gc();
        // The map images are reloaded right after the collection so that the map can still be
        // drawn.
        GameCanvas.loadMapImages(tilesetIdA, tilesetIdB);
    }

    /** Load map tile images for drawing */
    private static void loadMapImages(int id1, int id2) {
        boolean swapped = false;
        int[] ids;

        // The ids are loaded in ascending order. swapped swaps the results back so that
        // tilesetImageA always comes from id1 and tilesetImageB from id2. Equal ids load a single
        // image that both fields share.
        if (id1 > id2) {
            ids = new int[]{id2, id1};
            swapped = true;
        } else if (id1 == id2) {
            ids = new int[]{id1};
        } else {
            ids = new int[]{id1, id2};
        }
        Image[] images = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            images[i] = loadPackedImage("/m/m" + ids[i] + ".p");
        }

        if (ids.length == 1) {
            GameCanvas.tilesetImageA = images[0];
            GameCanvas.tilesetImageB = images[0];
        } else if (swapped) {
            GameCanvas.tilesetImageB = images[0];
            GameCanvas.tilesetImageA = images[1];
        } else {
            GameCanvas.tilesetImageA = images[0];
            GameCanvas.tilesetImageB = images[1];
        }
    }

    /** Enter a zone: unlock its map point and show its name */
    private static void enterZone(int zoneIdx) {
        if (GameMenu.returnMapPending && !GameCanvas.needsRedraw) {
            GameMenu.returnMapPending = false;
            GameMenu.returnMapId = zoneIdx;
        }
        GameMenu.returnMapPending = false;
        // Column 1 of the zone table holds the type as a decimal string; column 0 holds the
        // prompt text.
        GameMenu.currentPoint = (byte) Integer.parseInt(GameMenu.zoneNames[zoneIdx][1]);
        // When a redraw is pending, the menu stays open. The flag is cleared once the prompt is
        // shown.
        if (!needsRedraw) {
            GameMenu.unlockCurrentPoint();
        }
        GameMenu.listUnlockedPoints();
        GameCanvas.showBubblePrompt(GameMenu.zoneNames[zoneIdx][0]);
        needsRedraw = false;
    }

    /** Create tile buffer for scrolling */
    private static void createBuffer() {
        if (bufferImage != null) {
            return;
        }

        // Round the screen size plus up to two tiles down to a multiple of the tile size, which
        // leaves at least one spare tile beyond the screen on each axis. With 16-pixel tiles,
        // 128+31 = 159 rounds to 144 and 160+31 = 191 rounds to 176. The mask only works when the
        // tile size is a power of two.
        bufferWidth = (128 + (tileWidth << 1) - 1) & ~(tileWidth - 1);
        bufferHeight = (160 + (tileHeight << 1) - 1) & ~(tileHeight - 1);
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        backBuffer = bufferImage.getGraphics();
        bufferReady = true;
    }

    /**
     * @param x Camera X
     * @param y Camera Y
     */
    private static void drawMap(int x, int y) {
        final int startTileX = x >> tileShift;
        final int startTileY = y >> tileShift;
        final int endTileX = (x + viewWidth) >> tileShift;
        final int endTileY = (y + viewHeight) >> tileShift;
        // A dirty buffer is redrawn in full and the visible tile range is recorded; later frames
        // draw only the tiles that became exposed.
        if (bufferReady) {
            bufferReady = false;
            drawTiles(startTileX, startTileY, endTileX, endTileY);
            viewX0 = startTileX;
            viewY0 = startTileY;
            viewX1 = endTileX;
            viewY1 = endTileY;
        } else {
            // Redraw edges if position changed
            if ((viewX0 != startTileX) || (viewX1 != endTileX)) {
                int tx1;
                int tx2;
                // If the tile range moved left, only the new columns from the new start up to the
                // old start minus one are drawn; otherwise only the columns after the old end.
                // Example: the camera moves from x 0 to x 16, the range goes from 0..8 to 1..9,
                // and only column 9 is drawn.
                if ((viewX0 >= startTileX) && (viewX1 >= endTileX)) {
                    tx1 = startTileX;
                    tx2 = viewX0 - 1;
                } else {
                    tx1 = viewX1 + 1;
                    tx2 = endTileX;
                }
                drawTiles(tx1, startTileY, tx2, endTileY);
                viewX0 = startTileX;
                viewX1 = endTileX;
            }
            // Rows are handled after columns and use the already updated column range, so a
            // diagonal move also fills the corner.
            if ((viewY0 != startTileY)
                    || (viewY1 != endTileY)) {
                int ty1;
                int ty2;
                if ((viewY0 >= startTileY)
                        && (viewY1 >= endTileY)) {
                    ty1 = startTileY;
                    ty2 = viewY0 - 1;
                } else {
                    ty1 = viewY1 + 1;
                    ty2 = endTileY;
                }
                drawTiles(startTileX, ty1, endTileX, ty2);
                viewY0 = startTileY;
                viewY1 = endTileY;
            }
        }

        // Calculate source rect in the wrapping buffer
        // The buffer wraps in both directions, so the camera position is taken modulo the buffer
        // size. When the end wraps past the start, the view is copied in two or four pieces.
        // Example: width 144 and x 100 give start 100 and end 84, so 44 columns are copied from x
        // 100 and 84 columns from x 0 to screen x 44.
        final int srcX = x % bufferWidth;
        final int srcY = y % bufferHeight;
        final int endX = (x + viewWidth) % bufferWidth;
        final int endY = (y + viewHeight) % bufferHeight;

        if (endX > srcX) {
            if (endY > srcY) {
                Overlay.drawRegion(screenGraphics, bufferImage, srcX, srcY, 128, 160, 0, 0, 0);
            } else {
                final int h1 = 160 - endY;
                Overlay.drawRegion(screenGraphics, bufferImage, srcX, srcY, 128, h1, 0, 0, 0);
                Overlay.drawRegion(
                        screenGraphics,
                        bufferImage,
                        srcX,
                        0,
                        128,
                        endY,
                        0,
                        0,
                        h1
                );
            }
        } else {
            if (endY > srcY) {
                final int w1 = 128 - endX;
                Overlay.drawRegion(screenGraphics, bufferImage, srcX, srcY, w1, 160, 0, 0, 0);
                Overlay.drawRegion(
                        screenGraphics,
                        bufferImage,
                        0,
                        srcY,
                        endX,
                        160,
                        0,
                        w1,
                        0
                );
            } else {
                final int w1 = 128 - endX;
                final int h1 = 160 - endY;
                Overlay.drawRegion(screenGraphics, bufferImage, srcX, srcY, w1, h1, 0, 0, 0);
                Overlay.drawRegion(
                        screenGraphics,
                        bufferImage,
                        srcX,
                        0,
                        w1,
                        endY,
                        0,
                        0,
                        h1
                );
                Overlay.drawRegion(
                        screenGraphics,
                        bufferImage,
                        0,
                        srcY,
                        endX,
                        h1,
                        0,
                        w1,
                        0
                );
                Overlay.drawRegion(
                        screenGraphics,
                        bufferImage,
                        0,
                        0,
                        endX,
                        endY,
                        0,
                        w1,
                        h1
                );
            }
        }

        // Fill black borders where the map is smaller than the screen
        if (centeredX == 1) {
            // With a negative camera offset the map is narrower than the screen, so -cameraX
            // pixels are blacked out on each side. Example: cameraX -8 gives bars at x 0 and x
            // 120.
            fillRect(screenGraphics, 0, 0, -cameraX, 160, 0);
            fillRect(
                    screenGraphics,
                    128 + cameraX,
                    0,
                    -cameraX,
                    160,
                    0
            );
        }
        if (centeredY == 1) {
            fillRect(screenGraphics, 0, 0, 128, -cameraY, 0);
            fillRect(
                    screenGraphics,
                    0,
                    160 + cameraY,
                    128,
                    -cameraY,
                    0
            );
        }
    }

    /** Draw partial map tiles to buffer */
    private static void drawTiles(int tileStartX,
                                  int tileStartY,
                                  int tileEndX,
                                  int tileEndY) {
        int screenX = 0;
        int screenY = 0;
        // Clamp negative tile coordinates
        int endX = (tileEndX < 0) ? 0 : tileEndX;
        // A negative start is clamped to zero and the end is moved right by the same amount, so
        // the number of tiles drawn stays the same. Example: start -2 and end 5 become 0 and 7.
        endX = (tileStartX < 0) ? (endX - tileStartX) : endX;
        int endY = (tileEndY < 0) ? 0 : tileEndY;
        endY = (tileStartY < 0) ? (endY - tileStartY) : endY;
        int startX = (tileStartX < 0) ? 0 : tileStartX;
        int startY = (tileStartY < 0) ? 0 : tileStartY;

        // Each map cell holds two bytes, one for layer A and one for layer B.
        int index = (startY * mapWidth + startX) << 1;
        // Bytes to skip from the last drawn cell of a row to the first cell of the next row, at
        // two bytes per cell. Example: map width 20 and columns 3..10 draw 8 cells, so 12 cells
        // (24 bytes) are skipped.
        int tileSkip = ((mapWidth - 1) - endX + startX) << 1;

        // Calculate screen position
        screenY = (startY << tileShift) % bufferHeight;
        // Buffer positions are the map positions modulo the buffer size, matching the wrap used by
        // drawMap.
        screenX = (startX << tileShift) % bufferWidth;

        int y = startY;
        while (y <= endY) {
            int startScreenX = screenX;
            int x = startX;

            while (x <= endX) {
                // Cells past the end of tileLayers are not drawn and the screen position is not
                // advanced.
                if (index < tileLayers.length) {
                    int tileA = tileLayers[index++] & 0xff;
                    if (index < tileLayers.length) {
                        int tileB = tileLayers[index++] & 0xff;

                        // Draw tile A (bits 7 and 6 are flip flags, the low six bits the tile number)
                        if (tileA != 255) {
                            // A byte of 255 leaves this layer empty for the cell.
                            final boolean flipV = (tileA & 0x80) != 0;
                            final boolean flipH = (tileA & 0x40) != 0;
                            final int flip = Overlay.transformOf(flipV, flipH);
                            // Only six bits hold the tile number, so each tileset can address at
                            // most 64 tiles.
                            tileA &= 0x3f;
                            final int regionX = (tileA % tilesetColumnsA) << tileShift;
                            final int regionY = (tileA / tilesetColumnsA) << tileShift;
                            Overlay.drawRegion(
                                    backBuffer,
                                    tilesetImageA,
                                    regionX,
                                    regionY,
                                    tileWidth,
                                    tileHeight,
                                    flip,
                                    startScreenX,
                                    screenY
                            );
                        }

                        // Draw tile B
                        if (tileB != 255) {
                            // Layer B is drawn after layer A, so it appears on top.
                            final boolean flipV = (tileB & 0x80) != 0;
                            final boolean flipH = (tileB & 0x40) != 0;
                            final int flip = Overlay.transformOf(flipV, flipH);
                            tileB &= 0x3f;
                            final int regionX = (tileB % tilesetColumnsB) << tileShift;
                            final int regionY = (tileB / tilesetColumnsB) << tileShift;
                            Overlay.drawRegion(
                                    backBuffer,
                                    tilesetImageB,
                                    regionX,
                                    regionY,
                                    tileWidth,
                                    tileHeight,
                                    flip,
                                    startScreenX,
                                    screenY
                            );
                        }

                        // The x position wraps within the buffer, the same way y does below.
                        startScreenX += tileWidth;
                        if (startScreenX >= bufferWidth) {
                            startScreenX -= bufferWidth;
                        }
                    }
                }
                x++;
            }
            index += tileSkip;
            screenY += tileHeight;
            if (screenY >= bufferHeight) {
                screenY -= bufferHeight;
            }
            y++;
        }
    }

    private static void initCamera() {
        minCameraX = 0;
        minCameraY = 0;
        // The screen is 128×160, so the largest camera position still leaves a full screen of map
        // to the right and below.
        maxCameraX = (mapWidth << tileShift) - 128 - 1;
        maxCameraY = (mapHeight << tileShift) - 160 - 1;
        // A map no wider than the screen is centred with a fixed negative camera X. For example, 6
        // tiles give 96 px and startX -16. Min equals max, so the camera never moves horizontally.
        if (mapWidth << 4 <= 128) {
            viewWidth = mapWidth << 4;
            final int startX = -(128 - viewWidth >> 1);
            maxCameraX = startX;
            minCameraX = startX;
            cameraX = startX;
            centeredX = 1;
        } else {
            viewWidth = 128;
            centeredX = 0;
        }
        // Same centring vertically, against 160 px.
        if (mapHeight << 4 <= 160) {
            viewHeight = mapHeight << 4;
            final int startY = -(160 - viewHeight >> 1);
            maxCameraY = startY;
            minCameraY = startY;
            cameraY = startY;
            centeredY = 1;
        } else {
            viewHeight = 160;
            centeredY = 0;
        }
        fillScreen(backBuffer, 0);
        Overlay.setClip(backBuffer, 0, 0, bufferWidth, bufferHeight);
    }

    private static void clampCamera() {
        cameraX = clamp(cameraX, minCameraX, maxCameraX);
        cameraY = clamp(cameraY, minCameraY, maxCameraY);
    }

    /**
     * offsetFacing turns on the facing look-ahead, and instant makes the next update snap.
     */
    public static void setCameraTarget(final Sprite target, final boolean offsetFacing, final boolean instant) {
        cameraMode = 0;
        cameraTarget = target;
        cameraLookAhead = offsetFacing;
        cameraSnapPending = instant;
    }

    public static void setCameraScroll(final int x, final int y, final int scrollSpeed, final boolean instant) {
        cameraMode = 1;
        cameraGoalX = x;
        cameraGoalY = y;
        cameraStep = scrollSpeed;
        cameraSnapPending = instant;
    }

    public static void resetScrollStep() {
        cameraStep = defaultCameraStep;
    }

    public static void setScrollStepBase(final int step) {
        defaultCameraStep = step;
    }

    private static void updateCamera() {
        if (cameraMode == 0) {
            // 64 and 80 are half the screen, so the target sits at the centre.
            cameraGoalX = cameraTarget.x - 64;
            cameraGoalY = cameraTarget.y - 80;
            // Follow mode resets the step on every update, so a step passed to setCameraScroll
            // only lasts in mode 1.
            cameraStep = defaultCameraStep;
            // The look-ahead is 10 px vertically and 21 px horizontally, in the direction of
            // hero.facing.
            if (cameraLookAhead) {
                // look ahead in the hero's facing direction
                switch (hero.facing) {
                    case 0: cameraGoalY -= 10; break;
                    case 1: cameraGoalY += 10; break;
                    case 2: cameraGoalX -= 21; break;
                    case 3: cameraGoalX += 21; break;
                }
            }
        }
        // An instant move snaps once and sets bufferReady; the flag is consumed here.
        if (cameraSnapPending) {
            cameraSnapPending = false;
            cameraX = cameraGoalX;
            cameraY = cameraGoalY;
            bufferReady = true;
        } else if (edgeScrollMode) {
            // While edgeScrollMode is set, the camera ignores the goal. Only when edgeScrolling is
            // also set does it move one step along hero.moveDir.
            if (edgeScrolling) {
                if (hero.moveDir == 2) {
                    cameraX -= cameraStep;
                } else if (hero.moveDir == 3) {
                    cameraX += cameraStep;
                } else if (hero.moveDir == 0) {
                    cameraY -= cameraStep;
                } else if (hero.moveDir == 1) {
                    cameraY += cameraStep;
                }
            }
        } else {
            // Moves toward the goal by at most one step. Camera 100, goal 140 and step 8 give 108.
            cameraX = clamp(cameraGoalX, cameraX - cameraStep, cameraX + cameraStep);
            cameraY = clamp(cameraGoalY, cameraY - cameraStep, cameraY + cameraStep);
        }
        // Every mode ends inside the limits set by initCamera.
        clampCamera();
    }

    private static short readShortBE(final byte[] data, final int index) {
        // Big-endian: bytes 0x01 0x02 give 258.
        return (short) (((data[index] & 255) << 8) | (data[index + 1] & 255));
    }

    public static int readIntValue(final DataInputStream reader) {
        try {
            return reader.readInt();
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    public static long readLongValue(final DataInputStream reader) {
        try {
            return reader.readLong();
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    public static short readShortValue(final DataInputStream reader) {
        try {
            return reader.readShort();
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    public static int readUnsignedShortValue(final DataInputStream reader) {
        try {
            return reader.readUnsignedShort();
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    public static byte readByteValue(final DataInputStream reader) {
        try {
            return reader.readByte();
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    public static int readUnsignedByteValue(final DataInputStream reader) {
        try {
            return reader.readUnsignedByte();
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    // Signed variable-length value: one byte for 6-bit values, two bytes otherwise.
    public static short readPackedShort(final DataInputStream reader) {
        try {
            int unsigned;
            if (((unsigned = reader.readUnsignedByte()) & 128) == 0) {
                if ((unsigned & 64) == 0) {
                    return (short) (unsigned & 63);
                }
                // Bit 6 is the sign bit. 65472 is 0xFFC0, so byte 0x45 gives -64 + 5 = -59, and
                // the one-byte range is -64..63.
                return (short) (65472 + (unsigned & 63));
            } else {
                // The two-byte form is 14-bit signed, because bit 6 lands at both 0x8000 and
                // 0x4000. So 0xC0 0x05 reads as -16379 and 0x81 0x02 as 258, with a range of
                // -16384..16383.
                return (short) (((unsigned & 64) << 9) + ((unsigned & 127) << 8) + reader.readUnsignedByte());
            }
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    // Unsigned variable-length value: one byte below 128, two bytes otherwise.
    public static short readCompactShort(final DataInputStream reader) {
        try {
            int unsigned;
            if (((unsigned = reader.readUnsignedByte()) & 128) == 0) {
                return (short) (unsigned & 127);
            } else {
                // The two-byte form keeps 15 bits, e.g. 0x85 0x10 reads as 1296. The largest value
                // is 32767.
                return (short) (((unsigned & 127) << 8) + reader.readUnsignedByte());
            }
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Reads a relative byte-offset entry from a packed binary stream and computes its length.
     *
     * @param reader the data input stream
     * @param entryIndex the index of the target entry
     * @return the byte length of the entry
     */
    public static int readOffsetDelta(final DataInputStream reader, final int entryIndex) {
        try {
            final short count = readCompactShort(reader);
            reader.skip(entryIndex << 1);
            final int startOffset = reader.readUnsignedShort();
            final int endOffset = reader.readUnsignedShort();
            // The table holds count + 1 offsets, since two are read at entryIndex. This skip lands
            // just after the table. Example: count 3 and entryIndex 1 skip 2 bytes, read 4 and
            // skip 2, which covers 8 bytes.
            reader.skip(count - entryIndex - 1 << 1);
            // Offsets count from the end of the table. The stream is left at the entry's first
            // byte for the caller to read.
            reader.skip(startOffset);
            return endOffset - startOffset;
        } catch (final Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    private static int clamp(final int value, final int min, final int max) {
        // max is tested first, so if min > max the result is max.
        if (value > max) {
            return max;
        } else if (value < min) {
            return min;
        }
        return value;
    }

    public static int randomRange(int min, int max) {
        if (max == min) {
            return min;
        } else {
            if (max < min) {
                final int swap = min;
                min = max;
                max = swap;
            }
            int r;
            if ((r = random.nextInt()) < 0) {
                r = -r;
            }
            // Both ends are inclusive, and the arguments may come in either order.
            return r % (max - min + 1) + min;
        }
    }

    /**
     * Computes floor(log2(value)) by binary search over bit positions. 1000 gives 9, and any value
     * below 2 gives 0.
     */
    private static int floorLog2(final int value) {
        int result;
        int bound;
        if (value >= 65536) {
            result = 16;
            bound = 16777216;
        } else {
            result = 0;
            bound = 256;
        }
        int shift;
        if (value >= bound) {
            result += 8;
            shift = bound << 4;
        } else {
            shift = bound >> 4;
        }
        int shift2;
        if (value >= shift) {
            result += 4;
            shift2 = shift << 2;
        } else {
            shift2 = shift >> 2;
        }
        int shift3;
        if (value >= shift2) {
            result += 2;
            shift3 = shift2 << 1;
        } else {
            shift3 = shift2 >> 1;
        }
        if (value >= shift3) {
            ++result;
        }
        return result;
    }

    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        final int minDiff = dx > dy ? dy : dx;
        // This is max + 3/8 of min, close to the true length. (30, 40) gives 70 - 15 - 7 + 3 = 51,
        // against 50.
        return dx + dy - (minDiff >> 1) - (minDiff >> 2) + (minDiff >> 3);
    }

    // Expands a 12-bit 0xRGB colour to opaque 0xFFRRGGBB.
    public static int expandRgb12(final short packed) {
        // Zero maps to fully transparent 0, not to opaque black. Any other value gets alpha 0xFF.
        if (packed == 0) {
            return 0;
        }
        // Each nibble is doubled, so 0x123 becomes 0xFF112233.
        return -16777216 + ((packed & 3840) << 12) + ((packed & 4080) << 8) + ((packed & 255) << 4) + (packed & 15);
    }

    private static void restoreDefaultKeys() {
        // keyCodes must be at least as long as defaultKeyCodes.
        System.arraycopy(defaultKeyCodes, 0, keyCodes, 0, defaultKeyCodes.length);
    }

    public static Image loadImage(final String resourceName) {
        try {
            Image img;
            img = Image.createImage(resourceName);
            // Each successful load is followed by a 5 ms sleep, and any failure returns null.
            sleep(5);
            return img;
        } catch (final Exception ex) {
            return null;
        }
    }

    /**
     * Channels 0, 1 and 2 pick red, green and blue from 0xRRGGBB; alpha is ignored.
     */
    private static byte colorByte(final int color, final int channel) {
        switch (channel) {
            case 0: {
                return (byte) (color >> 16 & 255);
            }
            case 1: {
                return (byte) (color >> 8 & 255);
            }
            case 2: {
                return (byte) (color & 255);
            }
            default: {
                return 0;
            }
        }
    }

    // Replaces palette colours in an indexed PNG and rewrites the PLTE chunk's CRC.
    public static Image recolorImage(final byte[] imageBytes, final int length, final int[] fromColors, final int[] toColors) {
        long crc = 0L;
        int idx = 0;
        int pltePt = 0;
        byte[] chunk = null;
        int i = 0;
        int plteLen = 0;
        // Byte 25 is the IHDR colour type. Only type 3 (indexed) has a PLTE chunk to edit;
        // anything else returns null.
        if (imageBytes[25] != 3) {
            return null;
        } else {
            for (i = 25; i < imageBytes.length; ++i) {
                // Matches the ASCII chunk type "PLTE". pltePt ends up pointing at its first
                // letter.
                if (imageBytes[i] == 80 && imageBytes[i + 1] == 76 && imageBytes[i + 2] == 84 && imageBytes[i + 3] == 69) {
                    pltePt = i;
                    break;
                }
            }
            // Only the low byte of the big-endian length is read, as a signed byte, so palette
            // data must stay under 128 bytes (42 entries). The extra 4 covers the chunk type,
            // which the CRC also spans.
            plteLen = imageBytes[pltePt - 1] + 4;
            chunk = new byte[plteLen];
            for (i = 0; i < chunk.length; ++i) {
                chunk[i] = imageBytes[pltePt + i];
            }
            for (i = pltePt + 4; i < pltePt + plteLen; i += 3) {
                for (int fromIdx = 0; fromIdx < fromColors.length; ++fromIdx) {
                    if (imageBytes[i] == colorByte(fromColors[fromIdx], 0) && imageBytes[i + 1] == colorByte(fromColors[fromIdx], 1) && imageBytes[i + 2] == colorByte(fromColors[fromIdx], 2)) {
                        idx = i - pltePt;
                        final byte repR = colorByte(toColors[fromIdx], 0);
                        final byte repG = colorByte(toColors[fromIdx], 1);
                        final byte repB = colorByte(toColors[fromIdx], 2);
                        chunk[idx] = repR;
                        // Edits go both into the CRC copy and into the caller's array in place.
                        imageBytes[pltePt + idx] = repR;
                        chunk[idx + 1] = repG;
                        imageBytes[pltePt + idx + 1] = repG;
                        chunk[idx + 2] = repB;
                        imageBytes[pltePt + idx + 2] = repB;
                        // Stops at the first matching fromColors entry, so each palette entry is
                        // replaced at most once and replacements never chain. toColors must be at
                        // least as long as fromColors.
                        fromIdx = fromColors.length + 1;
                    }
                }
            }
            i = pltePt + plteLen;
            crc = crc32(chunk, chunk.length);
            // The new CRC is written big-endian straight after the palette data, over the old one.
            imageBytes[i] = (byte) ((crc & -16777216L) >> 24);
            imageBytes[i + 1] = (byte) ((crc & 16711680L) >> 16);
            imageBytes[i + 2] = (byte) ((crc & 65280L) >> 8);
            imageBytes[i + 3] = (byte) (crc & 255L);
            return Image.createImage(imageBytes, 0, length);
        }
    }

    private static long crc32(final byte[] data, final int length) {
        long crc = 0xFFFFFFFFL;
        if (crcTableReady == 0) {
            for (int i = 0; i < 256; ++i) {
                long entry = i;
                for (int k = 0; k < 8; ++k) {
                    // 0xEDB88320 is the reflected CRC-32 polynomial used by PNG. The table is
                    // built once, on first use, and crcTable must already be a 256-entry array.
                    entry = (entry & 1L) != 0L ? 0xEDB88320L ^ entry >> 1 : entry >> 1;
                }
                crcTable[i] = entry;
            }
            crcTableReady = 1;
        }
        for (int n = 0; n < length; ++n) {
            // The & 255 masks off the sign extension of data[n].
            crc = crcTable[(int) (crc ^ data[n]) & 255] ^ crc >> 8;
        }
        return crc ^ 0xFFFFFFFFL;
    }

    private void resetLevel() {
        bannerImage = null;
        map = new Sprite();
        graphicSetMask = 0L;
        addGraphicSet(6);
        // Set 6 is the only bit set after a level reset.
        Overlay.loadOnly(0L | graphicSetMask);
        resetCredits();
    }

    private static void loadTitleImages() {
        numberImages[4] = loadImage("/num_level.png");
        titleImage = loadImage("/title.png");
    }

    private static void addGraphicSet(final int setId) {
        graphicSetMask |= 1L << setId;
    }

    private void loadResources() {
        try {
            DataInputStream reader;
            short count;
            int i;
            int j;
            // Layout: a short count, then a 2-byte-per-row table skipped here, then for each row a
            // compact length and that many compact values. A read failure is ignored and leaves
            // labelGlyphs partly filled.
            labelGlyphs = new short[count = (reader = new DataInputStream("/fo.hy".getClass().getResourceAsStream("/fo.hy"))).readShort()][];
            reader.skip(count << 1);
            for (i = 0; i < count; ++i) {
                short rowLength;
                labelGlyphs[i] = new short[rowLength = readCompactShort(reader)];
                for (j = 0; j < rowLength; ++j) {
                    short[] row = labelGlyphs[i];
                    row[j] = readCompactShort(reader);
                }
            }
            reader.close();
        } catch (final Exception ex) {
        }
        loadPathData();
        numberImages[0] = loadImage("/num_small.png");
        // Skips the load when loadTitleImages already filled this slot.
        if (numberImages[4] == null) {
            numberImages[4] = loadImage("/num_level.png");
        }
        iconImage = loadPackedImage("/p/pi.p");
        smallIconSheet = loadPackedImage("/p/si.p");
        // some emote sheets share the image of an earlier one
        for (int i = 1; i < 12; ++i) {
            // Ascending order matters because each shared slot points at one loaded earlier. Only
            // e1, e2, e3, e5, e8 and e10 are loaded. Slot 3 reuses 2, slots 5 and 6 reuse 4, slot
            // 8 reuses 7, and slot 10 reuses 9.
            if (i == 4) {
                emoteSheets[i - 1] = emoteSheets[2];
            } else if (i != 6 && i != 7) {
                if (i == 9) {
                    emoteSheets[i - 1] = emoteSheets[7];
                } else if (i == 11) {
                    emoteSheets[i - 1] = emoteSheets[9];
                } else {
                    emoteSheets[i - 1] = loadPackedImage("/p/e" + i + ".p");
                }
            } else {
                emoteSheets[i - 1] = emoteSheets[4];
            }
        }
        pointerSprite = new Sprite();
        uiSprite = new Sprite();
        actorD = new Sprite();
        Inventory.loadTable("/ed.hy");
        cursorSprite = new Sprite();
    }

    private static void releaseScratch() {
        commandIconImage = null;
        introLines = null;
        animCounters = null;
        // References are dropped before the gc call so their memory can be reclaimed. animCounters
        // comes back as five zeros.
        System.gc();
        sleep(100);
        animCounters = new int[5];
    }

    private static void handlePendingRefresh(final Graphics g) {
        // Redraws only once per dismissal, since the flag is cleared first.
        if (menuBackdropPending) {
            menuBackdropPending = false;
            GameCanvas.drawMap(cameraX, cameraY);
            Sprite.drawAll(g, cameraX, cameraY);
            tilesetImageA = null;
            tilesetImageB = null;
            System.gc();
            if (fontImage == null) {
                fontImage = GameCanvas.loadImage("/Font.png");
            }
        }
    }

    private static void drawPanel(final Graphics g, final int x, final int y, final int w, final int h, final int rows, final int contentWidth, final int accentColor) {
        Overlay.setClip(g, x, y, w, h);
        g.setColor(0x2F1F00);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFF41);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        for (int i = 0; i < rows; ++i) {
            // Each accent row is 30/256 darker than the one above: row 0 is at 255 and row 2 at
            // 195.
            g.setColor(shadeColor(accentColor, 255 - i * 30));
            g.fillRect(x + 2, y + 2 + i, contentWidth, 1);
        }
    }

    private static int shadeColor(final int color, final int brightness) {
        // brightness is out of 256, so 128 halves each channel. 256 or more returns the colour
        // unchanged.
        if (brightness < 256) {
            return ColorMath.rgb((color >> 16 & 255) * brightness >> 8, (color >> 8 & 255) * brightness >> 8, (color & 255) * brightness >> 8);
        }
        return color;
    }

    public static void drawIcon(final Graphics g, final int iconId, final int x, final int y) {
        g.setClip(x, y, 16, 16);
        // The sheet holds 6 icons per row in 16×16 cells. Icon 8 is column 2, row 1, so the sheet
        // shifts by (32, 16). 20 is TOP | LEFT. The clip is left set to the icon cell.
        g.drawImage(iconImage, x - (iconId % 6 << 4), y - (iconId / 6 << 4), Graphics.TOP | Graphics.LEFT);
    }

    public static void drawIconClipped(final Graphics g, final int iconId, final int x, final int y) {
        final int cx = g.getClipX();
        final int cy = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();
        // Intersects with the current clip and restores it afterwards, whereas drawIcon replaces
        // the clip.
        g.clipRect(x, y, 16, 16);
        g.drawImage(iconImage, x - (iconId % 6 << 4), y - (iconId / 6 << 4), Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    public static void drawSmallIcon(final Graphics g, final int iconId, final int x, final int y, final int transform) {
        // Small icons are 9×9 cells, 5 per row.
        Overlay.drawRegion(g, smallIconSheet, iconId % 5 * 9, iconId / 5 * 9, 9, 9, transform, x, y);
    }

    private static void clearEnemySpriteList() {
        enemySpriteIndices = null;
        enemySpriteIndices = new short[5];
        enemySpriteCapacity = 5;
        enemySpriteCount = 0;
    }

    public static void clearMonsterFlags() {
        // Does nothing until enemies has been created.
        if (enemies == null) {
            return;
        }
        for (int i = 0; i < enemies.length; ++i) {
            enemies[i].moved = false;
        }
    }

    public static int angleBetween(final Sprite from, final Sprite to) {
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        int absDx = dx;
        int absDy = dy;
        if (dx < 0) {
            absDx = -absDx;
        }
        if (absDy < 0) {
            absDy = -absDy;
        }
        int shorter;
        int longer;
        if (absDx < absDy) {
            shorter = absDx;
            longer = absDy;
        } else {
            shorter = absDy;
            longer = absDx;
        }
        // approximate distance from the larger and smaller components
        final int distance = (longer << 8) + (longer << 3) - (longer << 4) - (longer << 1) + (shorter << 7) - (shorter << 5) + (shorter << 3) - (shorter << 1) >> 8;
        final int baseAngle = ColorMath.angle(distance, dy);
        int result = 0;
        int quadrant;
        if (dx > 0 && dy < 0) {
            quadrant = 1;
        } else if (dx < 0 && dy < 0) {
            quadrant = 2;
        } else if (dx < 0 && dy > 0) {
            quadrant = 3;
        } else {
            // Points on an axis, where dx or dy is zero, fall into quadrant 0 and keep the base
            // angle unchanged.
            quadrant = dx > 0 && dy > 0 ? 4 : 0;
        }
        switch (quadrant) {
            case 0: case 1: result = baseAngle; break;
            case 2: result = 180 - baseAngle; break;
            case 3: result = baseAngle + 180; break;
            case 4: result = 360 - baseAngle; break;
        }
        return result;
    }

    /**
     * Spawns and registers NPC enemies for the given sprite indices.
     *
     * @param count the number of enemies to spawn
     * @param spriteIndices array of sprite table indices
     */
    private static void spawnMonsters(final int count, final short[] spriteIndices) {
        // Replaces the previous enemies array. spriteIndices must hold at least count entries.
        enemies = new Npc[count];
        for (int i = 0; i < enemies.length; ++i) {
            Sprite sprite;
            sprite = Sprite.sprites[spriteIndices[i]];
            sprite.active = true;
            sprite.index = (short) i;
            // Kinds 17, 18 and 19 become EliteMonster; every other sprite becomes a plain Npc in
            // mode 2.
            if (sprite.data != null && (sprite.data[0] == 17 || sprite.data[0] == 18 || sprite.data[0] == 19)) {
                enemies[i] = new EliteMonster(sprite, sprite.data[0]);
            } else {
                enemies[i] = new Npc(sprite);
                enemies[i].mode = 2;
            }
            // Facing comes from frame % 4, so it is in 0..3.
            enemies[i].setDirection(sprite.frame % 4);
            // The last sprite in the table is the hero's partner. It starts at party[0]'s
            // position and fills party[1]. It is hidden only when showTutorial and tutorialDone
            // are both set, and debugMode overrides that.
            if (spriteIndices[i] == Sprite.spriteCount - 1) {
                sprite.hidden = hero.showTutorial && GameData.tutorialDone ? true : false;
                EntityManager.addNpc(enemies[i]);
                enemies[i].reset();
                enemies[i].spawnFlag = 0;
                enemies[i].mode = 2;
                hero.partner = enemies[i];
                enemies[i].owner = hero;
                enemies[i].getSprite().lastHit = 0;
                enemies[i].setPosition(party[0].getX(), party[0].getY());
                enemies[i].onSpawn();
                party[1] = enemies[i];
                if (EntityManager.debugMode) {
                    party[1].getSprite().hidden = false;
                }
            } else {
                enemies[i].spawnFlag = 1;
                // A negative data[1] works as a flag: it sets rarity 4 and is rewritten as
                // |data[1] + 1|, so -3 becomes 2. After the first spawn it is never negative.
                if (enemies[i].getSprite().data[1] < 0) {
                    enemies[i].rarity = 4;
                    final Npc npc = enemies[i];
                    final Sprite npcSprite = npc.getSprite();
                    npcSprite.data[1] = (short) Math.abs(npcSprite.data[1] + 1);
                }
                enemies[i].setPosition(sprite.x, sprite.y);
                enemies[i].setKind(sprite.data[0]);
                enemies[i].setLevel(sprite.data[2]);
                enemies[i].setSpeed(sprite.data[5]);
                enemies[i].setRange(sprite.data[6]);
                if (enemies[i].mode != 4) {
                    final boolean intervalElapsed;
                    // 900000 ms is 15 minutes. The timer restarts when it fires, so at most one
                    // enemy per interval gets rarity 4.
                    if (System.currentTimeMillis() - startTime > 900000L) {
                        startTime = System.currentTimeMillis();
                        intervalElapsed = true;
                    } else {
                        intervalElapsed = false;
                    }
                    if (intervalElapsed) {
                        enemies[i].rarity = 4;
                    }
                }
                EntityManager.placeNpc(enemies[i], Npc.nextSlot(), sprite.data[1]);
                enemies[i].reset();
                enemies[i].setHomeFacing(enemies[i].getSprite().frame);
                final Npc enemy = enemies[i];
                short pathIndex;
                // A negative data[4] means no path.
                if ((pathIndex = sprite.data[4]) >= 0) {
                    enemy.path = npcPaths[pathIndex];
                }
            }
        }
    }

    private static void loadPathData() {
        try {
            DataInputStream reader;
            short count;
            int i;
            int j;
            int k;
            // Same layout as fo.hy with one more level: each sequence has a compact row count, and
            // each row a compact length followed by its values.
            npcPaths = new short[count = (reader = new DataInputStream("/ai.hy".getClass().getResourceAsStream("/ai.hy"))).readShort()][][];
            reader.skip(count << 1);
            for (i = 0; i < count; ++i) {
                short rowCount;
                npcPaths[i] = new short[rowCount = readCompactShort(reader)][];
                for (j = 0; j < rowCount; ++j) {
                    short rowLength;
                    npcPaths[i][j] = new short[rowLength = readCompactShort(reader)];
                    for (k = 0; k < rowLength; ++k) {
                        npcPaths[i][j][k] = readCompactShort(reader);
                    }
                }
            }
            reader.close();
        } catch (final Exception ex) {
        }
    }

    private static void spawnDrop(final Npc npc, final int eggDrop, final int dropRow, final int x, final int y) {
        // An item whose value is above the actor's level plus 5 is replaced by the first entry of
        // the same list. For example, level 3 caps values at 8.
        final int levelCap = npc.level + 5;
        final int roll = randomRange(0, 100);

        short itemId;
        // Type 4 draws from eliteDrops: row 1 if roll is under 5, otherwise row 0.
        if (npc.type == 4) {
            if (roll < 5) {
                itemId = GameCanvas.eliteDrops[1][randomRange(0, GameCanvas.eliteDrops[1].length - 1)];
                if (Inventory.levelOf(itemId) > levelCap) itemId = GameCanvas.eliteDrops[1][0];
            } else {
                itemId = GameCanvas.eliteDrops[0][randomRange(0, GameCanvas.eliteDrops[0].length - 1)];
                if (Inventory.levelOf(itemId) > levelCap) itemId = GameCanvas.eliteDrops[0][0];
            }
        } else {
            if (npc.kind == 4) {
                if (roll < 5) {
                    // monsterDrops is indexed by dropRow - 1, so dropRow must be at least 1.
                    itemId = monsterDrops[dropRow - 1][2][randomRange(0, monsterDrops[dropRow - 1][2].length - 1)];
                    if (Inventory.levelOf(itemId) > levelCap) itemId = monsterDrops[dropRow - 1][2][0];
                } else if (roll < 50) {
                    itemId = monsterDrops[dropRow - 1][1][randomRange(0, monsterDrops[dropRow - 1][1].length - 1)];
                    if (Inventory.levelOf(itemId) > levelCap) itemId = monsterDrops[dropRow - 1][1][0];
                } else {
                    itemId = monsterDrops[dropRow - 1][0][randomRange(0, monsterDrops[dropRow - 1][0].length - 1)];
                    if (Inventory.levelOf(itemId) > levelCap) itemId = monsterDrops[dropRow - 1][0][0];
                }
            } else if (roll < 10) {
                itemId = monsterDrops[dropRow - 1][1][randomRange(0, monsterDrops[dropRow - 1][1].length - 1)];
                if (Inventory.levelOf(itemId) > levelCap) itemId = monsterDrops[dropRow - 1][1][0];
            } else if (roll < 50) {
                itemId = monsterDrops[dropRow - 1][0][randomRange(0, monsterDrops[dropRow - 1][0].length - 1)];
                if (Inventory.levelOf(itemId) > levelCap) itemId = monsterDrops[dropRow - 1][0][0];
            } else {
                itemId = commonDrops[randomRange(0, commonDrops.length - 1)];
                if (Inventory.levelOf(itemId) > levelCap) itemId = commonDrops[0];
            }
        }

        int target;
        int moveType;
        byte attr;
        // An eggDrop of 1 stores dropRow - 1 and the actor's level. Other values store the chosen
        // item with a count of 1.
        if (eggDrop == 1) {
            target = dropRow + 0 - 1;
            moveType = 14;
            attr = (byte) npc.level;
        } else {
            target = itemId;
            moveType = 13;
            attr = 1;
        }

        npc.dropX = (short)x;
        npc.dropY = (short)y;
        npc.dropCode = (short)target;
        npc.dropType = (byte)moveType;
        npc.dropCount = attr;
        npc.hopFrames = 20;
        npc.dropTime = frameTime;
        npc.dropLifeSeconds = 17;
        npc.respawnSeconds = 17;
        npc.getSprite().hidden = false;

        final short id = npc.getSprite().enemyIndex;
        // Once 20 sprites are tracked, the oldest is released to make room, as if it expired.
        if (GameCanvas.groundDropCount == 20) {
            removeDropAt(0);
        }
        if (GameCanvas.groundDropCount < 20) {
            GameCanvas.groundDropIds[GameCanvas.groundDropCount] = id;
            ++GameCanvas.groundDropCount;
        }
    }

    public static void removeDrop(final int enemyIndex) {
        for (int i = 0; i < GameCanvas.groundDropCount; ++i) {
            if (enemyIndex == GameCanvas.groundDropIds[i]) {
                removeDropAt(i);
            }
        }
    }

    /**
     * Releases the actor first, then closes the gap by shifting the later ids left. The list holds
     * at most 20 ids, so slot 19 has nothing after it to shift.
     */
    private static void removeDropAt(final int index) {
        GameCanvas.enemies[GameCanvas.groundDropIds[index]].clearDrop();
        if (index < 19) {
            System.arraycopy(GameCanvas.groundDropIds, index + 1, GameCanvas.groundDropIds, index, 19 - index);
        }
        --GameCanvas.groundDropCount;
    }

    private void pickUpDrop() {
        for (int i = 0; i < GameCanvas.groundDropCount; ++i) {
            final Npc drop = GameCanvas.enemies[GameCanvas.groundDropIds[i]];
            System.arraycopy(hero.getSprite().animation.getBodyBox(hero.getSprite().frame), 0, GameCanvas.boxBuffer, 0, GameCanvas.boxBuffer.length);
            setPoint(GameCanvas.topLeft, hero.getSprite().x + GameCanvas.boxBuffer[0], hero.getSprite().y + GameCanvas.boxBuffer[1]);
            setPoint(GameCanvas.bottomRight, hero.getSprite().x + GameCanvas.boxBuffer[2], hero.getSprite().y + GameCanvas.boxBuffer[3]);
            // The sprite's box is 16 wide and 16 tall, centred on dropX with its bottom edge
            // at dropY.
            setPoint(GameCanvas.otherTopLeft, drop.dropX - 8, drop.dropY - 16);
            setPoint(GameCanvas.otherBottomRight, drop.dropX + 8, drop.dropY);
            if (rectsOverlap(GameCanvas.topLeft, GameCanvas.bottomRight, GameCanvas.otherTopLeft, GameCanvas.otherBottomRight)) {
                // dropCode packs two values: 2005 gives 2 and 5. Only the first overlapping sprite
                // is handled each call. If addItem refuses it, promptTexts[11] is shown and the
                // sprite stays.
                if (hero.addItem(drop.dropCode / 1000, drop.dropCode % 1000, drop.dropCount)) {
                    removeDropAt(i);
                    queueRewardMessage(drop.dropCode / 1000 > 0 ? 1 : -1, 0);
                    return;
                }
                showBubble(GameCanvas.promptTexts[11], 1);
                return;
            }
        }
    }

    public static void queueRewardMessage(final int kind, final int amount) {
        GameCanvas.rewardQueue.addElement(new int[] { kind, amount });
    }

    // High nibble of the low 16 bits is the direction (1 up, 2 down, 3 left, 4 right, as
    // computeMove encodes it), the low 12 bits the distance.
    public static void applyMovement(final Actor actor, final int moveCode) {
        final int dir = (moveCode & 0xF000) >> 12;
        final int distance = moveCode & 0xFFF;
        // Only directions 1 to 4 move the actor; any other value does nothing. For example, 0x2010
        // moves down by 16.
        switch (dir - 1) {
            case 0:
                actor.moveY(-distance);
                break;
            case 1:
                actor.moveY(distance);
                break;
            case 2:
                actor.moveX(-distance);
                break;
            case 3:
                actor.moveX(distance);
                break;
        }
    }

	/**
	 * This runs one frame in a fixed order: NPC AI (skipped while dialogOpen is set), camera, hero
	 * input, drawing, the locked move, then the hero lock flag.
	 */
	private void updateFrame() {
		if (!dialogOpen) {
			if (enemies != null) {
				for (int i = 0; i < enemies.length; i++) {
					enemies[i].tick(frameTime);
					Npc npc = enemies[i];
					byte action = npc.behaviour;
					npc.getSprite().dirty = true;
					// The action codes gate when a waiting NPC starts acting. Codes 2 and 8 wait
					// for the target's NPC to be ready. Codes 3 and 4 wait until that NPC is ready
					// and has arrived, and differ only in the setAnimation flag. Code 5 waits until
					// the hero has an open quest for eventId, code 6 waits until the hero lacks
					// that event, and code 7 waits until the hero has appearEventId.
					switch (action) {
					case 2: {
						short target;
						// Only target indexes of 1 or more are followed.
						if (npc.getSprite().waiting && (target = npc.linkIndex) >= 1) {
							short enemyIndex = Sprite.sprites[target].enemyIndex;
							if (enemies[enemyIndex].ready) {
								npc.ready = true;
								npc.aiState = 1;
							}
						}
						break;
					}
					case 3:
						if (!npc.dying && npc.getSprite().waiting) {
							short target = npc.linkIndex;
							short enemyIndex = Sprite.sprites[target].enemyIndex;
							if (enemies[enemyIndex].ready && enemies[enemyIndex].getSprite().finished) {
								npc.getSprite().waiting = false;
								npc.resetPath();
								npc.dying = false;
								npc.appearing = true;
								npc.setAnimation(npc.getSprite(), Npc.APPEAR, false);
								npc.aiState = 1;
							}
						}
						break;
					case 4:
						if (npc.getSprite().waiting) {
							short target = npc.linkIndex;
							short enemyIndex = Sprite.sprites[target].enemyIndex;
							if (enemies[enemyIndex].ready && enemies[enemyIndex].getSprite().finished) {
								npc.getSprite().waiting = false;
								npc.resetPath();
								npc.dying = false;
								npc.appearing = true;
								npc.setAnimation(npc.getSprite(), Npc.APPEAR, true);
								npc.aiState = 1;
							}
						}
						break;
					case 5: {
						int slot;
						if (!npc.dying && (slot = hero.indexOfQuest(npc.eventId)) >= 0 && !hero.isQuestDone(slot)) {
							npc.behaviour = 1;
							npc.getSprite().dirty = true;
							npc.getSprite().waiting = false;
							npc.resetPath();
							npc.dying = false;
							npc.appearing = true;
							npc.setAnimation(npc.getSprite(), Npc.APPEAR, false);
							npc.aiState = 2;
						}
						break;
					}
					case 6:
						if (!npc.dying && !npc.getSprite().waiting) {
							if (hero.indexOfCompleted(GameData.eventKey(npc.eventId)) < 0) {
								npc.behaviour = 1;
								npc.getSprite().dirty = true;
								npc.getSprite().waiting = false;
								npc.resetPath();
								npc.dying = false;
								npc.aiState = 2;
								break;
							}
							npc.getSprite().waiting = true;
						}
						break;
					case 7:
						if (hero.indexOfCompleted(npc.appearEventId) >= 0) {
							npc.behaviour = 1;
							npc.getSprite().dirty = true;
							npc.getSprite().waiting = false;
							npc.resetPath();
							npc.dying = false;
							npc.appearing = true;
							npc.setAnimation(npc.getSprite(), Npc.APPEAR, false);
							npc.aiState = 2;
						}
						break;
					case 8: {
						short target;
						if (npc.getSprite().waiting && (target = npc.linkIndex) >= 1) {
							short enemyIndex = Sprite.sprites[target].enemyIndex;
							if (enemies[enemyIndex].ready) {
								npc.ready = true;
								npc.aiState = 1;
							}
						}
						break;
					}
					default:
						break;
					}

					// This block sets skip on every path. A value of 1 stops the AI step for this
					// NPC in this frame.
					Npc current = enemies[i];
					current.tickDelay();
					// 0: run the AI step below this frame, 1: skip it
					int skip;
					handled: {
						if (current.hp <= 0 || current.dying) {
							if (current.hp <= 0) {
								// An enraged elite in aiState 4 keeps running its AI even at zero
								// hp, and is not marked dying.
								if (current.aiState == 4 && current instanceof EliteMonster
										&& ((EliteMonster) current).isEnraged()) {
									skip = 0;
								} else {
									// A team 0 death makes the entity list be sorted again.
									if (current.team == 0) {
										EntityManager.needsSort = true;
									}
									current.hp = (short) current.maxHp();
									current.dying = true;
									current.ready = false;
									current.clearTargets();
									current.clearPath();
									if (current.aiState == 4) {
										current.onDeath();
										current.getSprite().dirty = false;
									} else {
										current.getSprite().dirty = false;
										current.setAnimation(current.getSprite(), Npc.DEATH, false);
									}
									// The dialog reference is dropped so it no longer points at an
									// NPC that is being removed.
									if (current.equals(targetEnemy)) {
										targetEnemy = null;
									}
									skip = 1;
								}
							} else {
								if (current.getSprite().finished) {
									current.getSprite().waiting = true;
									// Clearing finished makes the reward and scene-switch steps
									// below run only once for each death.
									current.getSprite().finished = false;
									// Team 0 NPCs give no rewards and run no arrival actions.
									if (current.team == 0) {
										skip = 1;
										break handled;
									}
									// An aiState 4 NPC gives rewards only when it is the hero's
									// locked target and its own target is already dying.
									if (current.aiState == 4) {
										if (!current.equals(hero.lockedTarget)) {
											EliteMonster.endRage();
										}
										short enemyIndex = -1;
										if (current.linkIndex > -1) {
											enemyIndex = Sprite.sprites[current.linkIndex].enemyIndex;
										}
										if (!current.equals(hero.lockedTarget) || enemyIndex <= -1
												|| !enemies[enemyIndex].dying) {
											skip = 1;
											break handled;
										}
									}
									if (current.team == 1) {
										short item = current.getSprite().data[3];
										hero.progressQuest(item, 1);
										if (current.expReward > 0) {
											hero.gainKillExp(current.expReward);
										}
										int gold;
										// The gold is at least 1 even when randomRange returns
										// less, such as for a level 0 actor.
										if ((gold = randomRange(1, current.level)) < 1) {
											gold = 1;
										}
										queueRewardMessage(4, gold);
										hero.addGold(gold);
										if (current.eventId <= -1 || hero.indexOfCompleted(current.eventId) >= 0) {
											short dropKind = current.getSprite().data[1];
											int dropId = EntityManager.dropRowOf(current.getSprite().animId, dropKind);
											// A dropChance of -100 gives a guaranteed kind-1 hit in
											// addition to the roll below.
											if (current.dropChance == -100) {
												current.setLinkIndex(-1);
												spawnDrop(current, 1, dropId, current.getSprite().x, current.getSprite().y);
												if (tutorialMode) {
													hero.progressQuest(0, 1);
													autoPlay = true;
												}
											}
											// The drop roll passes when a value from
											// randomRange(0, 100) falls below dropChance + 10 per
											// hero level. For example, dropChance 20 at hero level 3
											// needs a roll below 50, and dropChance -100 needs hero
											// level 11 or more to drop anything here.
											if (randomRange(0, 100) < current.dropChance + hero.level * 10) {
												spawnDrop(current, 0, dropId, current.getSprite().x, current.getSprite().y);
											}
										}
									}
									short arrivalAction = current.getSprite().data[0];
									if (current.getSprite().data[0] == 6) {
										short partnerId = current.eventId;
										hero.facing = hero.getStateIndex();
										resetPlayerAnim();
										dashing = false;
										startEvent(0, partnerId);
									} else if (current.getSprite().data[0] == 17) {
										short partnerId = current.eventId;
										int index = hero.indexOfCompleted(GameData.eventKey(partnerId));
										if (partnerId > -1 && index < 0) {
											setScene(9);
											hero.facing = hero.getStateIndex();
											resetPlayerAnim();
											current.removeForGood();
											dashing = false;
											hero.actionState = 0;
											hero.setStunned(false);
											hero.clearDirection();
											resetPlayerAnim();
											startEvent(0, partnerId);
										}
									}
									// These arrival actions end this NPC's frame without
									// startRespawnTimer() or the respawn check.
									if (arrivalAction == 3 || arrivalAction == 4 || arrivalAction == 5
											|| arrivalAction == 6 || arrivalAction == 200) {
										skip = 1;
										break handled;
									}
									// In tutorial mode, arrival action 8 acts only until autoPlay is
									// set. Every other action restarts the NPC in state 17.
									if (tutorialMode) {
										if (arrivalAction == 8) {
											if (!autoPlay) {
												current.setDirection(3);
												current.startRespawnTimer(frameTime);
											}
											skip = 1;
											break handled;
										}
										current.stopMoving();
										current.resetPath();
										current.dying = false;
										current.appearing = true;
										current.setAnimation(current.getSprite(), Npc.APPEAR, false);
										skip = 1;
										break handled;
									}
									current.startRespawnTimer(frameTime);
								}
								// Respawn happens only after canRespawn and timeUp, and never in
								// aiState 4 or 9. respawnType 4 is set to -1 before sending, so
								// that send happens once.
								if (current.canRespawn() && current.timeUp(frameTime) && current.aiState != 4
										&& current.aiState != 9) {
									current.stopMoving();
									current.getSprite().waiting = false;
									current.resetPath();
									current.dying = false;
									current.appearing = true;
									current.setAnimation(current.getSprite(), Npc.APPEAR, false);
									if (current.respawnType == 4) {
										current.respawnType = -1;
										EntityManager.moveToSlot(current, Npc.nextId(), current.spawnPos);
									}
									skip = 0;
								} else {
									skip = 1;
								}
							}
						} else {
							skip = 0;
						}
					}

					// The AI step runs only when skip is 0, and a waiting NPC runs it only in
					// aiState 9.
					if (skip == 0 && (!enemies[i].getSprite().waiting || enemies[i].aiState == 9)) {
						if (enemies[i].appearing) {
							if (!enemies[i].getSprite().finished) {
								// A moving NPC that has not arrived skips its AI for this frame.
								// On arrival it gets its current action state back and is pushed
								// out of overlaps.
								continue;
							}
							enemies[i].appearing = false;
							enemies[i].getSprite().dirty = true;
							enemies[i].setAnimation(enemies[i].getSprite(), enemies[i].currentAction(), false);
							recordContacts(enemies[i]);
						}
						if (!enemies[i].dead && enemies[i].active) {
							if (enemies[i].stunTime > 0) {
								enemies[i].reduceStun();
							} else if (!enemies[i].isStunned()) {
								switch (enemies[i].aiState) {
								case 1: {
									Actor target;
									if ((target = enemies[i].findTarget()) != null
											&& enemies[i].tryAttack(this, target, 2, true) && gameState != 7) {
										enemies[i].approach(this, target, false);
										break;
									}
									if (enemies[i].team == 1) {
										// The path budget is the Manhattan distance between the
										// actor position and getX/getY. For example, (10, 20)
										// against (40, 5) gives 30 + 15 = 45.
										enemies[i].pathLen = Math.abs(enemies[i].getSprite().x - enemies[i].getX())
												+ Math.abs(enemies[i].getSprite().y - enemies[i].getY());
										enemies[i].setSpeed(2);
										enemies[i].aiState = 3;
									} else {
										enemies[i].pathLen = 0;
										enemies[i].setSpeed(1);
										enemies[i].aiState = 2;
									}
									enemies[i].ready = false;
									break;
								}
								case 2:
									// Team 0 NPCs are checked against enemies, and all others
									// against party.
									if (enemies[i].lookForFoe(this, enemies[i].team == 0 ? enemies : party, 2, false)) {
										enemies[i].aiState = 1;
										enemies[i].setSpeed(3);
										break;
									}
									if (enemies[i].team == 0) {
										enemies[i].approach(this, enemies[i].followTarget, true);
										break;
									}
									enemies[i].wander(this);
									break;
								case 3:
									if (enemies[i].pathLen <= 0) {
										enemies[i].aiState = 2;
										enemies[i].pathDirty = true;
										enemies[i].clearPathState();
										enemies[i].resetHome();
										recordContacts(enemies[i]);
										break;
									}
									enemies[i].walkHome(this);
									// The budget shrinks by stepCost each step. At 0 or below, the
									// NPC falls back to aiState 2 with a fresh home and path.
									enemies[i].pathLen -= enemies[i].stepCost();
									if (enemies[i].ready) {
										enemies[i].aiState = 1;
									}
									break;
								case 4:
									enemies[i].specialTurn();
									break;
								default:
									break;
								}
								enemies[i].markMoved();
							}
						} else if (enemies[i].getSprite().finished) {
							enemies[i].reviveAfter(enemies[i].respawnSeconds);
						}
					}
				}
			}
		}

		updateCamera();

		// Hero input, drawing and the locked move run only in game state 4. NPCs and the camera
		// update in every state.
		if (gameState != 4) {
			return;
		}

		hero.update(frameTime);

		input: {
			// Shortcut keys work only under the same conditions that leave hero.locked false at
			// the end of the frame, and only when hero.canAct is set.
			if (!dashing && !controlLocked && hero.actionState != -4 && hero.facing != -5 && hero.canAct) {
				// shortcut keys: the selected skill or item action, or -1
				int selected;
				shortcut: {
					int slot;
					if (isKeyJustPressed(keyCodes[5])) {
						slot = 0;
					} else if (isKeyJustPressed(keyCodes[6])) {
						slot = 1;
					} else if (isKeyJustPressed(keyCodes[7])) {
						slot = 2;
					} else {
						if (!isKeyJustPressed(keyCodes[8])) {
							selected = -1;
							break shortcut;
						}
						slot = 3;
					}
					// Each shortcuts row holds four slots, and shortcutPage only flips between 0
					// and 1, so rows 0 to 7 are used. For example, shortcutPage 1 and slot 2 read
					// row 6. Column 0 holds the type (1 skill, 2 item) and column 1 holds the
					// skill index or item data.
					int type = GameData.shortcuts[(hero.shortcutPage << 2) + slot][0];
					int data = GameData.shortcuts[(hero.shortcutPage << 2) + slot][1];
					if (type > 0) {
						if (type == 1) {
							if (!hero.canUseSkill) {
								showBubblePrompt("无法使用技能！");
								selected = -1;
							} else if (hero.skills[data].ready) {
								int cost = hero.getSkillCost(data);
								if (hero.mp >= cost) {
									// Points are taken and the skill is marked not ready before
									// handleAction runs it.
									hero.mp -= cost;
									hero.skills[data].ready = false;
									// A skill index maps to data + 1, so skill 0 still gives a
									// value above -1. Items use 11, 12 or 13 below.
									selected = data + 1;
								} else {
									showBubblePrompt("精力不足! <" + cost);
									selected = -1;
								}
							} else {
								// A skill that is not ready falls back to the same lock sequence
								// as the confirm key.
								if (!actionLocked) {
									if (GameData.firstAttackFlash) {
										GameData.firstAttackFlash = false;
										hero.playEffect(6, 6, true);
									}
									int strikeAction = hero.startComboStrike();
									hero.switchSprite(Sprite.sprites[0], strikeAction, true);
									actionLocked = true;
									edgeScrolling = false;
									hero.actionState = -4;
									if (hero.isLastComboStrike()) {
										hero.setEffectFlag(113);
									}
								}
								selected = -1;
							}
						} else if (type == 2) {
							if (!hero.canUseItems) {
								showBubblePrompt("无法使用道具！");
								selected = -1;
							} else if (Inventory.itemCooldownReady && hero.useShortcutItem(data)) {
								Inventory.itemCooldownReady = false;
								selected = hero.lastItemEffect == 41 ? 12 : hero.lastItemEffect == 39 ? 13 : 11;
							} else {
								selected = -1;
							}
						} else {
							selected = -1;
						}
					} else {
						selected = -1;
					}
				}
				currentAction = selected;
				if (selected > -1) {
					hero.setStunned(false);
					handleAction(currentAction);
					hero.clearDirection();
					break input;
				}
			}

			if (hero.canAttack && (isKeyActive(keyCodes[4]) || isKeyActive(65536)) && !hero.locked && hero.canAct) {
				if (!actionLocked) {
					if (GameData.firstAttackFlash) {
						GameData.firstAttackFlash = false;
						hero.playEffect(6, 6, true);
					}
					int strikeAction = hero.startComboStrike();
					hero.switchSprite(Sprite.sprites[0], strikeAction, true);
					actionLocked = true;
					edgeScrolling = false;
					hero.actionState = -4;
					if (hero.isLastComboStrike()) {
						hero.setEffectFlag(113);
					}
					pickUpDrop();
				}
			} else if ((isKeyDown(keyCodes[3]) || isKeyDown(8192)) && !hero.locked) {
				// A press in a new direction only turns the hero and places the matching sprite
				// frame. Walking needs the facing and animAction pair to already match: 3 and 6, 2
				// and 4, 0 and 0, 1 and 2.
				if (hero.facing == 3 && hero.getSprite().animAction == 6) {
					if (hero.canMoveNow) {
						// Within 64 px of the view edge in the walking direction, edgeScrolling is set
						// and moveDir recorded.
						if (cameraX + viewWidth - hero.getSprite().x <= 64) {
							edgeScrolling = true;
							hero.moveDir = 3;
						} else {
							edgeScrolling = false;
						}
						int moveCode = computeMove(hero.getSprite(), 3);
						applyMovement(hero, moveCode);
					} else {
						showBubblePrompt("无法移动！");
					}
				} else {
					hero.standFacing(3);
					actionLocked = false;
					edgeScrolling = false;
					hero.switchSprite(Sprite.sprites[0], 6, true);
				}
			} else if ((isKeyDown(keyCodes[2]) || isKeyDown(4096)) && !hero.locked) {
				if (hero.facing == 2 && hero.getSprite().animAction == 4) {
					if (hero.canMoveNow) {
						if (hero.getSprite().x - cameraX <= 64) {
							edgeScrolling = true;
							hero.moveDir = 2;
						} else {
							edgeScrolling = false;
						}
						int moveCode = computeMove(hero.getSprite(), 2);
						applyMovement(hero, moveCode);
					} else {
						showBubblePrompt("无法移动！");
					}
				} else {
					hero.standFacing(2);
					actionLocked = false;
					edgeScrolling = false;
					hero.switchSprite(Sprite.sprites[0], 4, true);
				}
			} else if ((isKeyDown(keyCodes[0]) || isKeyDown(16384)) && !hero.locked) {
				if (hero.facing == 0 && hero.getSprite().animAction == 0) {
					if (hero.canMoveNow) {
						// Here y is taken 32 px higher before it is measured against the top edge.
						if (hero.getSprite().y - 32 - cameraY <= 64) {
							edgeScrolling = true;
							hero.moveDir = 0;
						} else {
							edgeScrolling = false;
						}
						int moveCode = computeMove(hero.getSprite(), 0);
						applyMovement(hero, moveCode);
					} else {
						showBubblePrompt("无法移动！");
					}
				} else {
					hero.standFacing(0);
					actionLocked = false;
					edgeScrolling = false;
					hero.switchSprite(Sprite.sprites[0], 0, true);
				}
			} else if ((isKeyDown(keyCodes[1]) || isKeyDown(32768)) && !hero.locked) {
				if (hero.facing == 1 && hero.getSprite().animAction == 2) {
					if (hero.canMoveNow) {
						if (cameraY + viewHeight - hero.getSprite().y <= 64) {
							edgeScrolling = true;
							hero.moveDir = 1;
						} else {
							edgeScrolling = false;
						}
						int moveCode = computeMove(hero.getSprite(), 1);
						applyMovement(hero, moveCode);
					} else {
						showBubblePrompt("无法移动！");
					}
				} else {
					hero.standFacing(1);
					actionLocked = false;
					edgeScrolling = false;
					hero.switchSprite(Sprite.sprites[0], 2, true);
				}
			} else if (isKeyDown(keyCodes[9]) && !hero.locked) {
				if (hero.objectiveHint != null) {
					String message = "提示：" + hero.objectiveHint;
					dialogSource = -300;
					GameMenu.showDialog(null, message, -1);
					dialogOpen = true;
					controlLocked = true;
					if (GameData.debug) {
						hero.facing = 1;
						actionLocked = false;
						resetPlayerAnim();
					}
				}
			} else if (isKeyJustPressed(1024) && !hero.locked) {
				// The skill row flips between 0 and 1.
				hero.shortcutPage = 1 - hero.shortcutPage;
			} else if (isKeyJustPressed(keyCodes[10])) {
				EntityManager.toggleMode();
			} else {
				hero.getSprite().dirty = true;
				resetPlayerAnim();
				edgeScrolling = false;
			}
		}

		checkPlayerAttacks(screenGraphics);
		hero.animate();
		hero.tickTimers(System.currentTimeMillis());
		drawMap(cameraX, cameraY);
		Sprite.drawAll(screenGraphics, cameraX, cameraY);

		if (!dialogOpen) {
			if (hero.needsHitCheck()) {
				byte targetMoveType = GameData.heroActions[4][hero.getStateIndex()];
				if (!checkHits()) {
					checkShotHits();
				}
				if (hero.getSprite().animAction == targetMoveType && hero.getSprite().finished) {
					hero.setStunned(false);
				}
				if (hero.countRunningAttacks() == 0) {
					hero.clearAttacks();
				}
			}
		}

		renderActors();
		pruneContacts();

		hero.pruneAttacks();

		if (actionLocked) {
			if (dashing) {
				int duration;
				// The duration is kept at 1 or more because it divides the move progress.
				if ((duration = hero.getSprite().animation.getStepTicks(hero.getSprite().animAction, hero.getSprite().step)) < 1) {
					duration = 1;
				}
				// high bits: direction + 1, low bits: progress of the move
				switch (hero.getSprite().step) {
				case 1:
					applyMovement(hero, hero.heading + 1 << 12 | (dashDistance << 6) / (duration * 100));
					break;
				case 2:
				case 3:
					applyMovement(hero, hero.heading + 1 << 12 | (dashDistance << 4) / (duration * 100));
					break;
				case 4:
					applyMovement(hero, hero.heading + 1 << 12 | (dashDistance << 2) / (duration * 100));
					break;
				default:
					break;
				}

				int stepSize = dashDistance / hero.getSprite().animation.getDuration(hero.getSprite().animAction);

				switch (hero.heading) {
				case 0:
					// The camera steps toward its target by no more than stepSize per frame, then
					// is clamped.
					cameraY = clamp(cameraGoalY, cameraY - stepSize, cameraY + stepSize);
					clampCamera();
					if (hero.getSprite().y - 32 - cameraY <= 64) {
					}
					break;
				case 1:
					cameraY = clamp(cameraGoalY, cameraY - stepSize, cameraY + stepSize);
					clampCamera();
					break;
				case 2:
					cameraX = clamp(cameraGoalX, cameraX - stepSize, cameraX + stepSize);
					clampCamera();
					if (hero.getSprite().x - cameraX <= 64) {
					}
					break;
				case 3:
					cameraX = clamp(cameraGoalX, cameraX - stepSize, cameraX + stepSize);
					clampCamera();
					if (cameraX + 128 - hero.getSprite().x <= 64) {
					}
					break;
				default:
					break;
				}
			}

			// When the move ends, the lock is released, dashDistance goes back to 64, and the
			// camera follows the hero again.
			if (hero.getSprite().finished) {
				hero.stopAll();
				currentAction = -1;
				hero.lastItemEffect = -1;

				if (hero.actionState == -4) {
					hero.restoreMode();
				}

				hero.standFacing(hero.heading);
				actionLocked = false;
				resetPlayerAnim();
				hero.getSprite().dirty = true;

				if (dashing) {
					recordContacts(hero);
				}
				dashing = false;
				dashDistance = 64;
				edgeScrollMode = true;
				cameraStep = defaultCameraStep;
				setCameraTarget(hero.getSprite(), true, false);
			}
		}

		clearContacts();

		// The lock is worked out again every frame, so a busy or dashing hero blocks input for
		// the next frame.
		if (!dashing && !hero.isBusy() && !controlLocked && hero.actionState != -4 && hero.facing != -5) {
			hero.locked = false;
		} else {
			hero.locked = true;
		}
		hero.lateUpdate(frameTime);
	}

	
	/**
	 * Starts the hero action for a numbered action. Most actions only start when actionLocked is
	 * clear, and they set actionLocked and actionState -4 together. Input that arrives while the
	 * lock is held does nothing. Actions 6, 11 and 13 ignore the lock.
	 */
	private void handleAction(int action)
	{
		int spriteAction;
		switch (action)
		{
			case 1:
			{
				if (!actionLocked)
				{
					spriteAction = 0;
					// Facings 0 to 3 pick animations spaced 6 apart. Any other facing leaves
					// animation 0.
					switch (hero.facing)
					{
						case 0:
							spriteAction = 13;
							break;
						case 1:
							spriteAction = 19;
							break;
						case 2:
							spriteAction = 25;
							break;
						case 3:
							spriteAction = 31;
							break;
					}
					hero.switchSprite(Sprite.sprites[0], spriteAction, true);
					actionLocked = true;
					hero.actionState = -4;
					hero.startAction(1);
					return;
				}
				break;
			}
			
			case 2:
			{
				if (!actionLocked)
				{
					spriteAction = 0;
					switch (hero.facing)
					{
						case 0:
							spriteAction = 32;
							break;
						case 1:
							spriteAction = 33;
							break;
						case 2:
							spriteAction = 34;
							break;
						case 3:
							spriteAction = 35;
							break;
					}
					hero.switchSprite(Sprite.sprites[0], spriteAction, true);
					actionLocked = true;
					hero.actionState = -4;
					// While dashing is set, checkCollision applies no hits.
					dashing = true;
					
					// how far the move can go before it meets a wall tile or another sprite
					byte[] bounds = new byte[0x04];
					// Copies the hero's current body box as left, top, right, bottom offsets; the
					// other actions don't read it.
					System.arraycopy(hero.getSprite().animation.getBodyBox(hero.getSprite().frame), 0, bounds, 0, bounds.length);
					// Keeps the hero sprite's y from before the move starts.
					dashStartY = hero.getSprite().y;
					// The move travels at most 64 px (four 16 px tiles) along heading 2 (left), 3
					// (right), 0 (up) or 1 (down). It is cut short by the first wall tile (flag 1)
					// or by the nearest solid sprite in its path. dashDistance receives the
					// distance actually covered.
					if (hero.heading == 2)
					{
						int testX = hero.getPosX() + bounds[0];
						int testY = hero.getPosY() + bounds[3];
						int outX = hero.getPosX() + bounds[0] - 64;
						int outY = hero.getPosY() + bounds[1];
						if (outX < 0)
						{
							outX = 0;
						}
						int tx2 = outX / 16;
						int ty2 = outY / 16;
						int tx1 = testX / 16;
						// A bottom edge lying exactly on a tile boundary belongs to the tile
						// above. For example, testY 32 gives row 1, not row 2.
						int ty1 = (testY % 16 == 0) ? (testY / 16 - 1) : (testY / 16);
						boolean break_outer = false;
						// Columns are scanned from the hero outward, so the first wall found is
						// the nearest one. The move then stops at that tile's right edge.
						for (int x = tx1; x >= tx2; x--)
						{
							for (int y = ty1; y >= ty2; y--)
							{
								if (collisionData[x + y * mapWidth] == 1)
								{
									outX = (x + 1) << 4;
									break_outer = true;
									break;
								}
							}
							if (break_outer) break;
						}
						// secondBoxBuffer, topLeft to otherBottomRight and candidates are shared static scratch
						// buffers. Any call that writes them overwrites the values held here.
						candidateCount = 0;
						for (int idx = 0; idx < Sprite.spriteCount; idx++)
						{
							Sprite actorSprite;
							if (!(actorSprite = Sprite.sprites[idx]).removed && actorSprite.solid && !actorSprite.equals(hero.getSprite()))
							{
								System.arraycopy(actorSprite.animation.getBodyBox(actorSprite.frame), 0, secondBoxBuffer, 0, secondBoxBuffer.length);
								setPoint(topLeft, outX, outY);
								setPoint(bottomRight, testX, testY);
								setPoint(otherTopLeft, actorSprite.x + secondBoxBuffer[0], actorSprite.y + secondBoxBuffer[1]);
								setPoint(otherBottomRight, actorSprite.x + secondBoxBuffer[2], actorSprite.y + secondBoxBuffer[3]);
								if (!(otherTopLeft[0] == otherBottomRight[0] && otherTopLeft[1] == otherBottomRight[1]))
								{
									if (rectsOverlap(topLeft, bottomRight, otherTopLeft, otherBottomRight))
									{
										// The sprite's right edge is where a leftward move would
										// stop.
										candidates[candidateCount] = (short)(actorSprite.x + secondBoxBuffer[2]);
										candidateCount++;
									}
								}
							}
						}
						int minDiff = testX - outX;
						// The nearest blocker wins. For example, testX 100 with no wall gives outX
						// 36, and a sprite whose right edge is 70 then gives outX 70 and
						// dashDistance 30.
						for (int k = 0; k < candidateCount; k++)
						{
							short cx;
							int diff;
							if ((diff = Math.abs((cx = candidates[k]) - testX)) < minDiff)
							{
								minDiff = diff;
								outX = cx;
							}
						}
						dashDistance = testX - outX;
					}
					else if (hero.heading == 3)
					{
						int testX = hero.getPosX() + bounds[2];
						int testY = hero.getPosY() + bounds[1];
						int outX = hero.getPosX() + bounds[2] + 64;
						int outY = hero.getPosY() + bounds[3];
						if (outX > mapWidth << 4)
						{
							outX = mapWidth << 4;
						}
						// Right and bottom edges on a tile boundary are exclusive. For example,
						// outX 64 ends in tile 3, not tile 4.
						int tx2 = (outX % 16 == 0) ? (outX / 16 - 1) : (outX / 16);
						int ty2 = (outY % 16 == 0) ? (outY / 16 - 1) : (outY / 16);
						int tx1 = (testX % 16 == 0) ? (testX / 16 - 1) : (testX / 16);
						int ty1 = testY / 16;
						boolean break_outer = false;
						for (int x = tx1; x <= tx2; x++)
						{
							for (int y = ty1; y <= ty2; y++)
							{
								if (collisionData[x + y * mapWidth] == 1)
								{
									// A wall to the right stops the move at that tile's left edge.
									outX = x << 4;
									break_outer = true;
									break;
								}
							}
							if (break_outer) break;
						}
						candidateCount = 0;
						for (int idx = 0; idx < Sprite.spriteCount; idx++)
						{
							Sprite actorSprite;
							if (!(actorSprite = Sprite.sprites[idx]).removed && actorSprite.solid && !actorSprite.equals(hero.getSprite()))
							{
								System.arraycopy(actorSprite.animation.getBodyBox(actorSprite.frame), 0, secondBoxBuffer, 0, secondBoxBuffer.length);
								setPoint(topLeft, testX, testY);
								setPoint(bottomRight, outX, outY);
								setPoint(otherTopLeft, actorSprite.x + secondBoxBuffer[0], actorSprite.y + secondBoxBuffer[1]);
								setPoint(otherBottomRight, actorSprite.x + secondBoxBuffer[2], actorSprite.y + secondBoxBuffer[3]);
								if (!(otherTopLeft[0] == otherBottomRight[0] && otherTopLeft[1] == otherBottomRight[1]))
								{
									if (rectsOverlap(topLeft, bottomRight, otherTopLeft, otherBottomRight))
									{
										candidates[candidateCount] = (short)(actorSprite.x + secondBoxBuffer[0]);
										candidateCount++;
									}
								}
							}
						}
						int minDiff = outX - testX;
						for (int k = 0; k < candidateCount; k++)
						{
							short cx;
							int diff;
							if ((diff = Math.abs((cx = candidates[k]) - testX)) < minDiff)
							{
								minDiff = diff;
								outX = cx;
							}
						}
						dashDistance = outX - testX;
					}
					else if (hero.heading == 0)
					{
						int testX = hero.getPosX() + bounds[2];
						int testY = hero.getPosY() + bounds[1];
						int outX = hero.getPosX() + bounds[0];
						int outY = hero.getPosY() + bounds[1] - 64;
						if (outY < 0)
						{
							outY = 0;
						}
						int tx2 = outX / 16;
						int ty2 = outY / 16;
						int tx1 = (testX % 16 == 0) ? (testX / 16 - 1) : (testX / 16);
						int ty1 = testY / 16;
						boolean break_outer = false;
						// For vertical moves, rows are the outer loop, so the nearest blocking row
						// wins. candidates then holds y values rather than x values.
						for (int y = ty1; y >= ty2; y--)
						{
							for (int x = tx1; x >= tx2; x--)
							{
								if (collisionData[x + y * mapWidth] == 1)
								{
									// A wall above stops the move at the bottom edge of that tile.
									outY = (y + 1) << 4;
									break_outer = true;
									break;
								}
							}
							if (break_outer) break;
						}
						candidateCount = 0;
						for (int idx = 0; idx < Sprite.spriteCount; idx++)
						{
							Sprite actorSprite;
							if (!(actorSprite = Sprite.sprites[idx]).removed && actorSprite.solid && !actorSprite.equals(hero.getSprite()))
							{
								System.arraycopy(actorSprite.animation.getBodyBox(actorSprite.frame), 0, secondBoxBuffer, 0, secondBoxBuffer.length);
								setPoint(topLeft, outX, outY);
								setPoint(bottomRight, testX, testY);
								setPoint(otherTopLeft, actorSprite.x + secondBoxBuffer[0], actorSprite.y + secondBoxBuffer[1]);
								setPoint(otherBottomRight, actorSprite.x + secondBoxBuffer[2], actorSprite.y + secondBoxBuffer[3]);
								if (!(otherTopLeft[0] == otherBottomRight[0] && otherTopLeft[1] == otherBottomRight[1]))
								{
									if (rectsOverlap(topLeft, bottomRight, otherTopLeft, otherBottomRight))
									{
										// The bottom edge of the blocking sprite.
										candidates[candidateCount] = (short)(actorSprite.y + secondBoxBuffer[3]);
										candidateCount++;
									}
								}
							}
						}
						int minDiff = testY - outY;
						for (int k = 0; k < candidateCount; k++)
						{
							short cy;
							int diff;
							if ((diff = Math.abs((cy = candidates[k]) - testY)) < minDiff)
							{
								minDiff = diff;
								outY = cy;
							}
						}
						dashDistance = testY - outY;
					}
					else if (hero.heading == 1)
					{
						int testX = hero.getPosX() + bounds[0];
						int testY = hero.getPosY() + bounds[3];
						int outX = hero.getPosX() + bounds[2];
						int outY = hero.getPosY() + bounds[3] + 64;
						if (outY > mapHeight << 4)
						{
							outY = mapHeight << 4;
						}
						int tx2 = (outX % 16 == 0) ? (outX / 16 - 1) : (outX / 16);
						int ty2 = (outY % 16 == 0) ? (outY / 16 - 1) : (outY / 16);
						int tx1 = testX / 16;
						int ty1 = (testY % 16 == 0) ? (testY / 16 - 1) : (testY / 16);
						boolean break_outer = false;
						for (int y = ty1; y <= ty2; y++)
						{
							for (int x = tx1; x <= tx2; x++)
							{
								if (collisionData[x + y * mapWidth] == 1)
								{
									// A wall below stops the move at the top edge of that tile.
									outY = y << 4;
									break_outer = true;
									break;
								}
							}
							if (break_outer) break;
						}
						candidateCount = 0;
						for (int idx = 0; idx < Sprite.spriteCount; idx++)
						{
							Sprite actorSprite;
							if (!(actorSprite = Sprite.sprites[idx]).removed && actorSprite.solid && !actorSprite.equals(hero.getSprite()))
							{
								System.arraycopy(actorSprite.animation.getBodyBox(actorSprite.frame), 0, secondBoxBuffer, 0, secondBoxBuffer.length);
								setPoint(topLeft, testX, testY);
								setPoint(bottomRight, outX, outY);
								setPoint(otherTopLeft, actorSprite.x + secondBoxBuffer[0], actorSprite.y + secondBoxBuffer[1]);
								setPoint(otherBottomRight, actorSprite.x + secondBoxBuffer[2], actorSprite.y + secondBoxBuffer[3]);
								if (!(otherTopLeft[0] == otherBottomRight[0] && otherTopLeft[1] == otherBottomRight[1]))
								{
									if (rectsOverlap(topLeft, bottomRight, otherTopLeft, otherBottomRight))
									{
										// The top edge of the blocking sprite.
										candidates[candidateCount] = (short)(actorSprite.y + secondBoxBuffer[1]);
										candidateCount++;
									}
								}
							}
						}
						int minDiff = outY - testY;
						for (int k = 0; k < candidateCount; k++)
						{
							short cy;
							int diff;
							if ((diff = Math.abs((cy = candidates[k]) - testY)) < minDiff)
							{
								minDiff = diff;
								outY = cy;
							}
						}
						dashDistance = outY - testY;
					}
					hero.startAction(2);
					return;
				}
				break;
			}
			
			case 3:
			{
				if (!actionLocked)
				{
					hero.spawnSprite(3, 0, false);
					int animIdx = 0;
					spriteAction = GameData.heroActions[9][animIdx];
					hero.switchSprite(Sprite.sprites[0], spriteAction, true);
					actionLocked = true;
					edgeScrolling = false;
					hero.actionState = -4;
					return;
				}
				break;
			}
			
			case 4:
			{
				if (!actionLocked)
				{
					spriteAction = 0;
					switch (hero.facing)
					{
						case 0:
							spriteAction = 11;
							break;
						case 1:
							spriteAction = 17;
							break;
						case 2:
							spriteAction = 23;
							break;
						case 3:
							spriteAction = 29;
							break;
					}
					hero.switchSprite(Sprite.sprites[0], spriteAction, true);
					actionLocked = true;
					hero.actionState = -4;
					hero.startAction(4);
					return;
				}
				break;
			}
			
			case 5:
			{
				if (!actionLocked)
				{
					spriteAction = 0;
					switch (hero.facing)
					{
						case 0:
							spriteAction = 10;
							break;
						case 1:
							spriteAction = 16;
							break;
						case 2:
							spriteAction = 22;
							break;
						case 3:
							spriteAction = 28;
							break;
					}
					hero.switchSprite(Sprite.sprites[0], spriteAction, true);
					actionLocked = true;
					hero.actionState = -4;
					hero.spawnSprite(5, 7, true);
					hero.startAction(5);
					return;
				}
				break;
			}
			
			case 6:
			{
				hero.spawnSprite(6, 3, false);
				hero.playEffect(0, 12, true);
				return;
			}
			
			case 7:
			{
				if (!actionLocked)
				{
					hero.spawnSprite(7, 2, true);
					int animIdx = 0;
					spriteAction = GameData.heroActions[9][animIdx];
					hero.switchSprite(Sprite.sprites[0], spriteAction, true);
					actionLocked = true;
					edgeScrolling = false;
					hero.actionState = -4;
					if (enemies != null)
					{
						int idx = 0;
						while (idx < enemies.length)
						{
							// The skill reaches only enemies in mode 1 that are not stopped and
							// whose sprite has not been removed.
							if (enemies[idx].mode == 1 && !enemies[idx].stopped)
							{
								if (!enemies[idx].getSprite().removed)
								{
									// action - 1 is 6 here, so this uses the seventh skill value.
									enemies[idx].receiveAttack(this, hero, 7, 0, hero.skillValues[action - 1]);
								}
							}
							idx++;
						}
						return;
					}
				}
				break;
			}
			
			case 8:
			{
				if (!actionLocked)
				{
					hero.spawnSprite(8, 8, true);
					hero.spawnSprite(8, 9, false);
					int animIdx = 0;
					spriteAction = GameData.heroActions[9][animIdx];
					hero.switchSprite(Sprite.sprites[0], spriteAction, true);
					actionLocked = true;
					edgeScrolling = false;
					hero.actionState = -4;
					return;
				}
				break;
			}
			
			case 9:
			{
				if (!actionLocked)
				{
					hero.spawnSprite(9, 4, true);
					hero.spawnSprite(9, 5, false);
					int animIdx = 0;
					spriteAction = GameData.heroActions[9][animIdx];
					hero.switchSprite(Sprite.sprites[0], spriteAction, true);
					actionLocked = true;
					edgeScrolling = false;
					hero.actionState = -4;
					return;
				}
				break;
			}
			
			case 11:
			{
				hero.playEffect(0, 12, true);
				return;
			}
			
			case 12:
			{
				if (!actionLocked)
				{
					spriteAction = 0;
					switch (hero.facing)
					{
						case 0:
							spriteAction = GameData.heroActions[7][0];
							break;
						case 1:
							spriteAction = GameData.heroActions[7][1];
							break;
						case 2:
							spriteAction = GameData.heroActions[7][2];
							break;
						case 3:
							spriteAction = GameData.heroActions[7][3];
							break;
					}
					hero.switchSprite(Sprite.sprites[0], spriteAction, true);
					actionLocked = true;
					hero.actionState = -4;
					return;
				}
				break;
			}
			
			case 13:
			{
				hero.playEffect(0, 12, true);
				// Action 13 also resets the actor in slot 1 when that slot is filled.
				if (party[1] != null)
				{
					((Npc)party[1]).playEffect(0, 12, true);
					return;
				}
				return;
			}
			
			default:
			{
				return;
			}
		}
		return;
	}

	/**
	 * Draws all enemies first so that the hero is drawn over them. When enemies is null, nothing
	 * is drawn, hero included.
	 */
	private static void renderActors()
	{
		if (enemies == null)
		{
			return;
		}
		int idx = 0;
		while (idx < enemies.length)
		{
			enemies[idx].draw(screenGraphics, cameraX, cameraY);
			idx++;
		}
		hero.draw(screenGraphics, cameraX, cameraY);
		return;
	}

	/**
	 * Returns true if the attack sprite of any enemy on the hero's target list landed a hit this
	 * call.
	 */
	private boolean checkHits()
	{
		Npc enemy;
		boolean hit = false;
		int idx = 0;
		while (idx < hero.getAttackerCount())
		{
			Sprite sprite = (enemy = enemies[hero.getAttackerIndex(idx)]).getAttackSprite();
			if (checkCollision(enemy, sprite))
			{
				hit = true;
			}
			idx++;
		}
		return hit;
	}

	/**
	 * Finished shots are taken off the hero's shot list. The index steps back so the shot that
	 * moves into the freed slot is not skipped. Removing the shot at index 0 ends the scan for
	 * this call.
	 */
	private boolean checkShotHits()
	{
		Npc enemy;
		Sprite sprite;
		boolean hit = false;
		for (int idx = 0; idx < hero.getShotCount(); idx++)
		{
			if ((sprite = (enemy = enemies[hero.getShotIndex(idx)]).getAttackSprite()).finished)
			{
				if (!enemy.stopped)
				{
					enemy.finishAttack(enemy.facing);
					enemy.getSprite().expired = true;
				}
				enemy.setFinished(true);
				enemy.setRemoved(true);
				hero.removeShot(idx);
				if (idx <= 0)
				{
					return hit;
				}
				idx--;
			}
			if (checkCollision(enemy, sprite))
			{
				hit = true;
			}
		}
		return hit;
	}

	/**
	 * Tests one attack sprite against every live actor. Slot 0 of party is the hero. The return
	 * value is true if any target was hit.
	 */
	private boolean checkCollision(Npc enemy, Sprite sprite)
	{
		boolean hit = false;
		// hasHit limits an attack sprite to one landed hit, so the same frame cannot hit again on
		// later calls.
		if (sprite.hasHit)
		{
			return false;
		}
		System.arraycopy(sprite.animation.getAttackBox(sprite.frame), 0, secondBoxBuffer, 0, secondBoxBuffer.length);
		setPoint(topLeft, sprite.x + secondBoxBuffer[0], sprite.y + secondBoxBuffer[1]);
		setPoint(bottomRight, sprite.x + secondBoxBuffer[2], sprite.y + secondBoxBuffer[3]);
		// an empty attack box hits nothing
		if (topLeft[0] == bottomRight[0] && topLeft[1] == bottomRight[1])
		{
			return false;
		}
		int idx = 0;
		while (idx < party.length)
		{
			if (party[idx] != null)
			{
				if (!party[idx].getSprite().removed)
				{
					Sprite actorSprite = party[idx].getSprite();
					// Attack type 2 tests against the target's body box for its current frame.
					// Other attack types use the sprite's fixed box fields.
					if (enemy.getAttackType() == 2)
					{
						System.arraycopy(actorSprite.animation.getBodyBox(actorSprite.frame), 0, boxBuffer, 0, boxBuffer.length);
						setPoint(otherTopLeft, actorSprite.x + boxBuffer[0], actorSprite.y + boxBuffer[1]);
						setPoint(otherBottomRight, actorSprite.x + boxBuffer[2], actorSprite.y + boxBuffer[3]);
					}
					else
					{
						setPoint(otherTopLeft, actorSprite.x + actorSprite.boxLeft, actorSprite.y + actorSprite.boxTop);
						setPoint(otherBottomRight, actorSprite.x + actorSprite.boxRight, actorSprite.y + actorSprite.boxBottom);
					}
					// An attacker facing 0 can only hit a target whose box bottom is at or above
					// the attack sprite's y.
					if (enemy.facing != 0 || sprite.y >= otherBottomRight[1])
					{
						if (rectsOverlap(topLeft, bottomRight, otherTopLeft, otherBottomRight))
						{
							if (!dashing)
							{
								party[idx].onHit(this, enemy);
								party[idx].showHitEffect(actorSprite.x, actorSprite.y - 30);
								hit = true;
								sprite.hasHit = true;
								int hurtAction = party[idx].getHurtAnimation();
								if (idx == 0)
								{
									hero.playEffect(1, 1, true);
									// A guarding hero still takes the hurt call but is neither
									// stunned nor switched to the hurt animation.
									if (hero.isGuarding())
									{
										hero.onHurt();
									}
									else
									{
										hero.onHurt();
										hero.setStunned(true);
										party[idx].setAnimation(actorSprite, hurtAction, true);
									}
								}
								else
								{
									// Hits from a kind 4 enemy are credited to the hero's pet,
									// which becomes the NPC's attacker.
									if (enemy.kind == 4)
									{
										hero.pet.attackState = 2;
										((Npc)party[idx]).setAttacker(hero.pet);
									}
									else
									{
										enemy.attackState = 2;
										((Npc)party[idx]).setAttacker(enemy);
									}
									// The NPC stays hurt for as long as its hurt animation lasts.
									int hurtDuration = actorSprite.animation.getDuration(hurtAction);
									((Npc)party[idx]).setStunTime(hurtDuration);
									((Npc)party[idx]).stopMoving();
									((Npc)party[idx]).wasHit = true;
									((Npc)party[idx]).playEffect(1, 1, true);
									// A dead NPC keeps its current animation instead of playing
									// the hurt one.
									if (((Npc)party[idx]).isAlive())
									{
										party[idx].setAnimation(actorSprite, hurtAction, true);
									}
								}
							}
						}
					}
				}
			}
			idx++;
		}
		return hit;
	}

	private void checkPlayerAttacks(Graphics g)
	{
		int idx = 0;
		hero.updateProjectiles();
		while (idx < GameData.getSpriteList().size())
		{
			Sprite sprite;
			if ((sprite = (Sprite)GameData.getSpriteList().elementAt(idx)).removed)
			{
				GameData.getSpriteList().removeElementAt(idx--);
			}
			else
			{
				// Projectiles are passed with no owning actor.
				handleCollision(sprite, (Actor)null);
			}
			idx++;
		}
		handleCollision(hero.getSprite(), hero);
		if (hero.companion != null)
		{
			handleCollision(hero.companion.getAttackSprite(), hero.companion);
		}
	}

    private void handleCollision(Sprite sprite, Actor actor) {
        if (enemies == null) return;
        if (sprite == null) return;

        // These scratch arrays are shared statics. overlapsSprite also writes boxBuffer, otherTopLeft and
        // otherBottomRight, so it must not run between the setPoint calls below and their use.
        boolean hitLanded = false;
        System.arraycopy(sprite.animation.getAttackBox(sprite.frame), 0, attackBoxBuffer, 0, attackBoxBuffer.length);
        // A self-destructing sprite owned by an Npc ends that Npc without any hit test. A dead Npc
        // is still locked and stunned.
        if (!(actor == null || !(actor instanceof Npc) || !sprite.selfDestruct)) {
            Npc npc;
            if (!(npc = (Npc) actor).dead) {
                npc.startDeath(npc.direction);
                npc.getSprite().finished = true;
            }
            npc.setLocked(true);
            npc.setStunned(true);
            return;
        }

        // An attack box whose two corners coincide means this frame has no attack.
        if (!((attackBoxBuffer[0] == attackBoxBuffer[2]) && (attackBoxBuffer[1] == attackBoxBuffer[3]))) {
            if (dashing && actor != null && hero.equals(actor)) {
                // The reach scales with dashDistance. At the resetHeroState value of 64 it is 64*64/100
                // = 40 pixels. dashDistance must stay at or below 199 for the result to fit the
                // byte cast.
                int reach = (dashDistance << 6) / 100;
                // Each heading stretches one edge of the attack box: 0 the bottom, 1 the top
                // upward, 2 the right, 3 the left. For any other value, dashBoxShift keeps
                // whatever an earlier call stored.
                switch (hero.heading) {
                    case 0:
                        dashBoxShift[0] = 0;
                        dashBoxShift[1] = 0;
                        dashBoxShift[2] = 0;
                        dashBoxShift[3] = (byte) reach;
                        break;
                    case 1:
                        dashBoxShift[0] = 0;
                        dashBoxShift[1] = (byte) -reach;
                        dashBoxShift[2] = 0;
                        dashBoxShift[3] = 0;
                        break;
                    case 2:
                        dashBoxShift[0] = 0;
                        dashBoxShift[1] = 0;
                        dashBoxShift[2] = (byte) reach;
                        dashBoxShift[3] = 0;
                        break;
                    case 3:
                        dashBoxShift[0] = (byte) -reach;
                        dashBoxShift[1] = 0;
                        dashBoxShift[2] = 0;
                        dashBoxShift[3] = 0;
                        break;
                }
                setPoint(attackTopLeft, sprite.x + attackBoxBuffer[0] + dashBoxShift[0], sprite.y + attackBoxBuffer[1] + dashBoxShift[1]);
                setPoint(attackBottomRight, sprite.x + attackBoxBuffer[2] + dashBoxShift[2], sprite.y + attackBoxBuffer[3] + dashBoxShift[3]);
            } else {
                setPoint(attackTopLeft, sprite.x + attackBoxBuffer[0], sprite.y + attackBoxBuffer[1]);
                setPoint(attackBottomRight, sprite.x + attackBoxBuffer[2], sprite.y + attackBoxBuffer[3]);
            }

            for (int i = 0; i < enemies.length; i++) {
                Npc npc = enemies[i];
                Sprite npcSprite = npc.getSprite();
                if (npc.team != 0 && !sprite.hasHit && !npc.dead && !npcSprite.hidden && npcSprite.active) {
                    // Type 2 attackers are tested against the target's per-frame body box.
                    // Everyone else is tested against the sprite's fixed box.
                    if (actor != null && actor.getAttackType() == 2) {
                        System.arraycopy(npcSprite.animation.getBodyBox(npcSprite.frame), 0, boxBuffer, 0, boxBuffer.length);
                        setPoint(otherTopLeft, npcSprite.x + boxBuffer[0], npcSprite.y + boxBuffer[1]);
                        setPoint(otherBottomRight, npcSprite.x + boxBuffer[2], npcSprite.y + boxBuffer[3]);
                    } else {
                        setPoint(otherTopLeft, npcSprite.x + npcSprite.boxLeft, npcSprite.y + npcSprite.boxTop);
                        setPoint(otherBottomRight, npcSprite.x + npcSprite.boxRight, npcSprite.y + npcSprite.boxBottom);
                    }

                    // A hero swing with heading 0 only connects when its origin y (dashStartY while
                    // dashing) is at or below the target's bottom edge. Every other attacker
                    // only needs the boxes to overlap.
                    if ((!hero.getSprite().equals(sprite) || hero.heading != 0 || (dashing ? dashStartY >= otherBottomRight[1] : sprite.y >= otherBottomRight[1])) && rectsOverlap(attackTopLeft, attackBottomRight, otherTopLeft, otherBottomRight)) {
                        // 4 is the stun length when the target cannot play a hurt animation.
                        // Otherwise the stun lasts as long as the hurt action.
                        int stunTime = 4;
                        if (npc.aiState != 4 && npc.aiState != 9 && npc.canFlinch()) {
                            int hurtAction = npc.getHurtAnimation();
                            npcSprite.setAction(hurtAction, true);
                            stunTime = npcSprite.animation.getDuration(hurtAction);
                        }

                        npc.setStunTime(stunTime);
                        npc.stopMoving();
                        npc.wasHit = true;
                        if (actor != null && actor instanceof Npc) {
                            npc.knockBack(1, 1, true);
                        } else {
                            npc.knockBack(1, 0, true);
                        }

                        if (actor != null) {
                            actor.attackState = 2;
                            npc.setAttacker(actor);
                            targetEnemy = npc;
                        }

                        // Skill 41 counts as a hit for every overlap but deals damage only once
                        // comboCount reaches the combo limit; until then hasHit stays clear, so
                        // each frame of the throw counts. The break then stops testing the
                        // remaining enemies in this call.
                        if (hero.pendingStrikeEffect == 41 && actor != null && hero.equals(actor)) {
                            if (npc.comboCount == npc.getComboLimit() && npc.aiState != 4) {
                                hitLanded = true;
                                hero.pendingStrikeEffect = -1;
                                npc.receiveAttack(this, hero, 10, 0, hero.itemStrikeDamage);
                                break;
                            }
                        } else {
                            // With no attacker, damage is credited to the hero. currentAction 5
                            // uses damage level 4, otherwise level 2.
                            if (actor == null) {
                                if (currentAction == 5) {
                                    npc.receiveAttack(this, hero, 114, 0, hero.getSkillValue(4));
                                } else {
                                    npc.receiveAttack(this, hero, 3, 0, hero.getSkillValue(2));
                                    npc.showHitEffect(npcSprite.x, npcSprite.y - npc.getHeight());
                                }
                            } else {
                                npc.receiveHit(this, actor);
                                npc.showHitEffect(npcSprite.x, npcSprite.y - npc.getHeight());
                            }
                            hitLanded = true;
                        }
                    }
                }
            }

            // hasHit is set only after the loop, so one swing can damage every enemy it overlaps
            // in this call. On later calls the !sprite.hasHit test skips all of them; the item
            // strike's throw sets it only on the hit that reaches the combo limit.
            if (hitLanded) {
                sprite.hasHit = true;
            }
        }
    }

    public final void pushActor(Actor pusher, Actor pushed) {
        pushed.startAction(16);
        int movement = computeMove(pushed.getSprite(), pusher.getFacing());
        pushed.update();
        applyMovement(pushed, movement);
    }

    /**
     * Direction 3 maps to action 7, 2 to 5, 0 to 1 and 1 to 3. Any other direction, a busy hero or
     * action -4 leaves the animation unchanged.
     */
    public static void animateHero() {
        if (hero.isBusy()) return;
        if (hero.actionState == -4) return;
        if (hero.direction == 3) {
            hero.switchSprite(Sprite.sprites[0], 7, false);
        } else if (hero.direction == 2) {
            hero.switchSprite(Sprite.sprites[0], 5, false);
        } else if (hero.direction == 0) {
            hero.switchSprite(Sprite.sprites[0], 1, false);
        } else if (hero.direction == 1) {
            hero.switchSprite(Sprite.sprites[0], 3, false);
        }
    }

    /**
     * This only records the request and raises mapChangePending; nothing is loaded here. Values
     * outside the short range are truncated.
     */
    public static void requestMapChange(int mapId, int entryX, int entryY, int musicTrack, boolean mounted, boolean linked) {
        startTransition(false);
        mapChangePending = true;
        pendingMapId = (short) mapId;
        pendingEntryX = (short) entryX;
        pendingEntryY = (short) entryY;
        pendingMusicTrack = (short) musicTrack;
        GameCanvas.pendingMounted = mounted;
        pendingLinked = linked;
    }

    /**
     * The mask always includes flags 7 and 19 plus the stage's resource ids. Flag 15 and the
     * companion's resource are added only with a companion. A negative stage falls back to 0.
     */
    private static void loadStage() {
        graphicSetMask = 0L;
        addGraphicSet(7);
        addGraphicSet(19);
        if (Sprite.stage < 0) Sprite.stage = 0;
        int length = stageTable[Sprite.stage].length;
        for (int i = 1; i < length; i += 2) {
            addGraphicSet(stageTable[Sprite.stage][i]);
        }
        if (hero.withCompanion) {
            addGraphicSet(15);
            if (EntityManager.current() != null) {
                addGraphicSet(EntityManager.current().resourceId);
            }
        }
        Overlay.loadOnly(Sprite.baseSetMask | graphicSetMask);
        Sprite.reloadResources();
    }

    public static void switchStage(int stage) {
        if (stage == Sprite.stage) return;
        if (stage > stageTable.length - 1) {
            stage = 0;
        }
        // The old stage's resources are released before Sprite.stage changes, because this loop
        // reads the old row.
        int length = stageTable[Sprite.stage].length;
        for (int i = 1; i < length; i += 2) {
            Overlay.release(stageTable[Sprite.stage][i]);
        }

        Sprite.stage = stage;
        // Stage rows hold pairs, and each odd index is a resource id. A row of length 6 gives ids
        // at 1, 3 and 5, so 6/2 = 3 slots. An odd length like 5 gives 2 slots, which still fits.
        int[] resources = new int[(length = stageTable[Sprite.stage].length) / 2];
        int j = 0;
        for (int i = 1; i < length; i += 2) {
            resources[j] = stageTable[Sprite.stage][i];
            j++;
        }

        // The images are dropped and collected before the new stage loads, so old and new data are
        // never held together. They are reloaded after Overlay.load.
        fontImage = null;
        iconImage = null;
        smallIconSheet = null;
        numberImages[4] = null;
        System.gc();
        Overlay.load(resources);
        Sprite.reloadResources();
        iconImage = loadPackedImage("/p/pi.p");
        smallIconSheet = loadPackedImage("/p/si.p");
        fontImage = loadImage("/Font.png");
        numberImages[4] = loadImage("/num_level.png");
    }

    /**
     * enemySpriteCount is not reset here, so collected indices keep accumulating across calls. The array
     * grows five slots at a time when full.
     */
    private static void refreshUnits() {
        for (int i = 0; i < Sprite.spriteCount; i++) {
            if (hero.withCompanion && Sprite.sprites[i].inUse && Sprite.sprites[i].active && Sprite.sprites[i].kind != 0) {
                if (enemySpriteCount >= enemySpriteCapacity) {
                    // 扩容数组
                    short[] temp = new short[enemySpriteCount + 5];
                    System.arraycopy(enemySpriteIndices, 0, temp, 0, enemySpriteCount);
                    enemySpriteIndices = new short[enemySpriteCount + 5];
                    enemySpriteIndices = temp;
                    enemySpriteCapacity = enemySpriteCount + 5;
                }

                enemySpriteIndices[enemySpriteCount] = (short) i;
                enemySpriteCount++;
            }

            // For types 16, 15 and 11, a hidden sprite reappears while the hero lacks the linked
            // item, and -1 means no item. Type 11 also becomes type 1. Type 17 reappears only once
            // event data[5] is completed.
            if (Sprite.sprites[i].inUse && Sprite.sprites[i].hidden && Sprite.sprites[i].data != null) {
                if (Sprite.sprites[i].data[0] == 16) {
                    if (hero.indexOfCompleted(Sprite.sprites[i].data[6]) < 0 && Sprite.sprites[i].data[6] != -1) {
                        Sprite.sprites[i].hidden = false;
                    }
                } else if (Sprite.sprites[i].data[0] == 15) {
                    if (hero.indexOfCompleted(Sprite.sprites[i].data[3]) < 0 && Sprite.sprites[i].data[3] != -1) {
                        Sprite.sprites[i].hidden = false;
                    }
                } else if (Sprite.sprites[i].data[0] == 11) {
                    if (hero.indexOfCompleted(Sprite.sprites[i].data[2]) < 0 && Sprite.sprites[i].data[2] != -1) {
                        Sprite.sprites[i].data[0] = 1;
                        Sprite.sprites[i].hidden = false;
                    }
                } else if (Sprite.sprites[i].data[0] == 17 && hero.indexOfCompleted(GameData.eventKey(Sprite.sprites[i].data[5])) > -1) {
                    Sprite.sprites[i].hidden = false;
                }
            }

            if (Sprite.sprites[i].animation != null) {
                Sprite.sprites[i].setAction(Sprite.sprites[i].defaultAction, true);
            }
        }
    }

    private static void resetHeroState() {
        hero.setStunned(false);
        hero.setLocked(false);
        hero.stop();
        hero.resetState();
        actionLocked = false;
        dashing = false;
        dashDistance = 64;
        edgeScrollMode = true;
        cameraStep = defaultCameraStep;
    }

    /**
     * The first pair is top-left and bottom-right of one box, the second pair of the other. Edges
     * are inclusive, so boxes that only touch still count.
     */
    private static boolean rectsOverlap(short[] topLeftA, short[] bottomRightA, short[] topLeftB, short[] bottomRightB) {
        return bottomRightB[1] >= topLeftA[1] && topLeftB[1] <= bottomRightA[1] && bottomRightB[0] >= topLeftA[0] && topLeftB[0] <= bottomRightA[0];
    }

    public static void setWalkFacing(Sprite sprite, int direction) {
        if (hero.getSprite().equals(sprite)) {
            hero.setWalkDirection(direction);
            animateHero();
        } else {
            // Non-hero sprites keep their walk actions four slots after their stand actions.
            sprite.setAction(direction + 4, true);
        }
    }

    public static void setStandFacing(Sprite sprite, int direction) {
        if (hero.getSprite().equals(sprite)) {
            hero.standFacing(direction);
        } else {
            sprite.setAction(direction + 0, true);
        }
    }

    /**
     * (5,-2) gives 3, (-5,2) gives 2, (2,-5) gives 0 and (0,0) gives -1. When |dx| equals |dy| the
     * vertical axis wins, so (3,3) gives 1.
     */
    public static int directionOf(int dx, int dy) {
        if (!(dx == 0 && dy == 0)) {
            if (Math.abs(dx) > Math.abs(dy)) {
                if (dx > 0) {
                    return 3;
                }
                return 2;
            }

            if (dy > 0) {
                return 1;
            }

            return 0;
        }

        return -1;
    }

    private void addActor(Actor actor) {
        contactActors.addElement(actor);
    }

    private void removeActorAt(int index) {
        contactActors.removeElementAt(index);
    }

    private void clearContacts() {
        for (int i = 0; i < contactActors.size(); i++) {
            Actor actor = (Actor) contactActors.elementAt(i);
            for (int d = 0; d < actor.contacts.size(); d++) {
                Sprite sprite = (Sprite) actor.contacts.elementAt(d);
                actor.removeContactAt(d--);
                if (sprite.equals(hero.getSprite())) {
                    hero.removeContact(actor.getSprite());
                } else if (sprite.enemyIndex >= 0) {
                    enemies[sprite.enemyIndex].removeContact(actor.getSprite());
                }
            }
            removeActorAt(i--);

        }
    }

    private boolean containsActor(Actor actor) {
        for (int i = 0; i < contactActors.size(); i++) {
            Actor listedActor = (Actor) contactActors.elementAt(i);
            if (listedActor.equals(actor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Contacts that no longer overlap are removed on both sides. An actor leaves the list only
     * when it has no contacts left.
     */
    private void pruneContacts() {
        for (int i = 0; i < contactActors.size(); i++) {
            Actor actor = (Actor) contactActors.elementAt(i);
            for (int d = 0; d < actor.contacts.size(); d++) {
                Sprite sprite = (Sprite) actor.contacts.elementAt(d);
                if (!overlapsSprite(actor.getSprite(), sprite)) {
                    actor.removeContactAt(d--);
                    if (sprite.equals(hero.getSprite())) {
                        hero.removeContact(actor.getSprite());
                    } else if (sprite.enemyIndex >= 0) {
                        enemies[sprite.enemyIndex].removeContact(actor.getSprite());
                    }
                }
            }
            if (actor.contacts.size() == 0) {
                removeActorAt(i--);
            }
        }
    }

    private boolean overlapsSprite(Sprite spriteA, Sprite spriteB) {
        if (spriteA.hidden || spriteB.hidden) return false;

        System.arraycopy(spriteA.animation.getBodyBox(spriteA.frame), 0, boxBuffer, 0, boxBuffer.length);
        System.arraycopy(spriteB.animation.getBodyBox(spriteB.frame), 0, secondBoxBuffer, 0, secondBoxBuffer.length);

        setPoint(topLeft, spriteA.x + boxBuffer[0], spriteA.y + boxBuffer[1]);
        setPoint(bottomRight, spriteA.x + boxBuffer[2], spriteA.y + boxBuffer[3]);
        setPoint(otherTopLeft, spriteB.x + secondBoxBuffer[0], spriteB.y + secondBoxBuffer[1]);
        setPoint(otherBottomRight, spriteB.x + secondBoxBuffer[2], spriteB.y + secondBoxBuffer[3]);
        return rectsOverlap(topLeft, bottomRight, otherTopLeft, otherBottomRight);
    }

    private void recordContacts(Actor actor) {
        int found = 0;
        // Team 1 actors only register contact with the hero. Others register it with every visible
        // active sprite but their own. Contacts are always recorded on both sides, and each actor
        // enters contactActors once.
        if (actor.team != 1) {
            for (int j = 0; j < Sprite.activeCount; j++) {
                Sprite sprite;
                if ((sprite = Sprite.activeSprites[j]).inUse && sprite.active && !sprite.hidden && !sprite.equals(actor.getSprite())) {
                    if (overlapsSprite(actor.getSprite(), sprite)) {
                        actor.addContact(sprite);
                        if (sprite.equals(hero.getSprite())) {
                            hero.addContact(actor.getSprite());
                            if (!containsActor(hero)) {
                                addActor(hero);
                            }
                        } else {
                            if (sprite.enemyIndex >= 0) {
                                enemies[sprite.enemyIndex].addContact(actor.getSprite());
                                if (!containsActor(enemies[sprite.enemyIndex]))
                                    addActor(enemies[sprite.enemyIndex]);

                            }

                        }
                        found = 1;
                    }
                }

            }

        } else if (overlapsSprite(actor.getSprite(), hero.getSprite())) {
            actor.addContact(hero.getSprite());
            hero.addContact(actor.getSprite());
            if (!containsActor(hero)) {
                addActor(hero);
            }
            found = 1;
        }
        if (found != 0) {
            for (int j = 0; j < contactActors.size(); j++) {
                Actor listedActor = (Actor) contactActors.elementAt(j);
                if (listedActor.equals(actor)) {
                    return;
                }
            }
            addActor(actor);
        }
    }

    private static int getQuestMarkCount(Sprite sprite) {
        return sprite.marks == null ? 0 : sprite.marks.length;
    }

    /**
     * Each mark row is {quest index, mark type}. An existing row for the same index only has its
     * type replaced, otherwise the array grows by one. A null sprite is ignored, which happens
     * when no sprite matches a quest's npcId.
     */
    private static void addQuestMark(Sprite sprite, int questRow, int hitType) {
        if (sprite == null) return;

        if (sprite.marks == null) {
            sprite.marks = new byte[1][2];
            sprite.marks[0][0] = (byte) questRow;
            sprite.marks[0][1] = (byte) hitType;
        } else {
            int existingRow = -1;
            for (int idx = 0; idx < sprite.marks.length; idx++) {
                if (sprite.marks[idx][0] == questRow) {
                    existingRow = idx;
                    break;
                }
            }

            if (existingRow > -1) {
                sprite.marks[existingRow][1] = (byte) hitType;
            } else {
                byte[][] temp = new byte[sprite.marks.length + 1][2];
                System.arraycopy(sprite.marks, 0, temp, 0, sprite.marks.length);
                temp[sprite.marks.length][0] = (byte) questRow;
                temp[sprite.marks.length][1] = (byte) hitType;
                sprite.marks = null;
                sprite.marks = temp;
            }

        }
    }

    /**
     * Type 11 sprites count alongside type 1, since refreshUnits turns type 11 into type 1 when it
     * reveals them.
     */
    private static boolean isTalkSprite(Sprite sprite) {
        return (sprite.data[0] == 1 || sprite.data[0] == 11);
    }

    /**
     * Adds a type-0 mark to each attackable markable sprite for every quest row whose column 3
     * equals the sprite's data[1]. It does nothing without a quest table.
     */
    private static void assignQuestMarks() {
        if (GameData.questTable == null) return;

        for (int l = 0; l < Sprite.markableCount; l++) {
            Sprite sprite = Sprite.sprites[Sprite.markableIndices[l]];
            if (isTalkSprite(sprite)) {
                for (int k = 0; k < GameData.questTable.length; k++) {
                    if (GameData.questTable[k][3] == sprite.data[1]) {
                        addQuestMark(sprite, k, 0);
                    }
                }
            }
        }
    }

    public static void updateQuestMarks() {
        for (int i = 0; i < Sprite.markableCount; i++) {
            Sprite sprite = Sprite.sprites[Sprite.markableIndices[i]];
            if (isTalkSprite(sprite) && sprite.marks != null) {
                for (int k = 0; k < getQuestMarkCount(sprite); k++) {
                    byte questRow = sprite.marks[k][0];
                    short questId = GameData.questTable[questRow][0];
                    short prerequisite = GameData.questTable[questRow][1];
                    sprite.marks[k][1] = 0;
                    // A mark is removed once the hero has completed the quest. It becomes 3 when the
                    // prerequisite (column 1) is not completed. It becomes 1 when the quest has no
                    // record yet, and otherwise stays 0.
                    if ((prerequisite != -1 && hero.indexOfCompleted(prerequisite) <= -1) || hero.indexOfCompleted(questId) >= 0) {
                        if (hero.indexOfCompleted(questId) > -1) {
                            // drop the entry at k
                            int count;
                            if ((count = getQuestMarkCount(sprite)) == 1 && k == 0) {
                                sprite.marks = null;
                            } else {
                                byte[][] trimmed = new byte[count - 1][2];
                                System.arraycopy(sprite.marks, k + 1, sprite.marks, k, count - k - 1);
                                System.arraycopy(sprite.marks, 0, trimmed, 0, trimmed.length);
                                sprite.marks = null;
                                sprite.marks = trimmed;
                            }
                        } else {
                            sprite.marks[k][1] = 3;
                        }
                    } else if (hero.indexOfQuest(questId) < 0) {
                        sprite.marks[k][1] = 1;
                    }

                }
            }
        }

        // Active quests then mark the sprite whose data[1] equals their npcId with type 2.
        for (int i = 0; i < hero.questCount; i++) {
            if (hero.quests[i].done) {
                int npcId = hero.quests[i].handInNpcId;
                int j = 0;
                Sprite sprite = null;
                while (j < Sprite.markableCount) {
                    if (isTalkSprite(Sprite.sprites[Sprite.markableIndices[j]]) && npcId == Sprite.sprites[Sprite.markableIndices[j]].data[1]) {
                        sprite = Sprite.sprites[Sprite.markableIndices[j]];
                        break;
                    }
                    j++;
                }
                addQuestMark(sprite, hero.quests[i].id, 2);
            }
        }
    }

    public static void drawQuestMark(Graphics graphics, Sprite sprite, int x, int y) {
        if (sprite.marks == null) return;

        // The highest mark type wins, and type 3 never shows. Types {1,3,2} draw the active mark,
        // and only type 0 draws nothing.
        byte highestMark = 0;
        for (int i = 0; i < sprite.marks.length; i++) {
            if (highestMark < sprite.marks[i][1] && sprite.marks[i][1] != 3) {
                highestMark = sprite.marks[i][1];
            }
        }

        if (highestMark == 2) {
            GameMenu.drawQuestDoneMark(graphics, x, y);
        } else if (highestMark == 1) {
            GameMenu.drawQuestOfferMark(graphics, x, y, 1);
        }

    }

    private void updateSprites() {
        Sprite tempSprite;

        // If not waiting for input and menu not open
        if (!transitionActive && !GameMenu.menuOpened) {
            // Iterate through all sprites
            for (int i = 0; i < Sprite.spriteCount; i++) {
                // Check if sprite is active
                if (!(tempSprite = Sprite.sprites[Sprite.spriteOrder[i]]).active)
                    continue;

                // Handle different sprite types based on data[0]
                if (tempSprite.data[0] == 0) {
                    // Type 0: triggered by touching the sprite
                    if (collides(hero.getSprite(), tempSprite, 0)
                            && (tempSprite.data[3] == -1 || hero.indexOfCompleted(tempSprite.data[3]) >= 0)) {
                        // Sets the type to -1 before the target check. The trigger is used up even
                        // when the hero already holds the target, and -1 matches no branch, so the
                        // sprite is skipped from then on.
                        tempSprite.data[0] = -1;
                        if (hero.indexOfCompleted(GameData.eventKey(tempSprite.data[1])) < 0) {
                            GameData.triggerEventId = tempSprite.data[1];
                            hero.pendingAction = hero.currentAction();
                            resetHeroState();
                            GameCanvas.edgeScrolling = false;
                            GameCanvas.dashing = false;
                            startEvent(0, GameData.triggerEventId);
                            // Stops scanning the remaining sprites after a switch, so at most one
                            // hand-over happens per frame. canRepeat is still reset after the
                            // loop.
                            break;
                        }
                    }
                    continue;
                }

                // Unlike type 0, this trigger is not disarmed, so it can fire again on a later key
                // press.
                if (tempSprite.data[0] == 2) {
                    // Type 2: triggered by a key press while touching the sprite
                    if ((isKeyJustPressed(keyCodes[4]) || isKeyJustPressed(65536))
                            && collides(hero.getSprite(), tempSprite, 0)
                            && hero.indexOfCompleted(GameData.eventKey(tempSprite.data[1])) < 0) {
                        GameData.triggerEventId = tempSprite.data[1];
                        hero.pendingAction = hero.currentAction();
                        resetHeroState();
                        GameCanvas.edgeScrolling = false;
                        GameCanvas.dashing = false;
                        startEvent(0, GameData.triggerEventId);
                        break;
                    }
                    continue;
                }

                if (tempSprite.data[0] == 1) {
                    // Type 1: prompt on touch, task list on key press
                    if (collides(hero.getSprite(), tempSprite, 1)) {
                        // The task list is set up only when movement is not already under way
                        // and the current skill is ready.
                        if ((isKeyJustPressed(keyCodes[4]) || isKeyJustPressed(65536))
                                && !controlLocked && isReady(currentScriptSlot)) {
                            GameData.talkNpcId = tempSprite.data[1];
                            if (tempSprite.taskRows != null) {
                                // Sized for every move. taskCount counts only the kept entries, so
                                // taskRows may hold unused trailing slots.
                                taskRows = new byte[tempSprite.taskRows.length];
                                taskCount = 0;
                                // Filter out special moves
                                for (int j = 0; j < tempSprite.taskRows.length; j++) {
                                    if (tempSprite.taskRows[j][1] != 3)
                                        taskRows[taskCount++] = tempSprite.taskRows[j][0];
                                }
                                // Set up movement queue
                                if (taskCount > 1) {
                                    taskCursor = 0;
                                    taskListOpen = true;
                                    clearAllInput();
                                } else if (taskCount == 1)
                                    enterChapter(0);
                                else
                                    hero.stop();
                                hero.pendingSprite = tempSprite;
                                hero.pendingAction = hero.currentAction();
                            } else {
                                // A talk sprite without task rows says its eventTable line.
                                hero.stop();
                                GameData.eventIndex = GameData.talkNpcId;
                                hero.triggerEvent();
                            }
                        } else if (!controlLocked) {
                            // Show bubble prompt
                            bubbleHeld = true;
                            // bubbleHeld is raised on every touching frame, but the prompt opens
                            // only if no bubble is already showing, so it is not reopened each
                            // frame.
                            if (!bubbleOpen) {
                                GameData.talkNpcId = tempSprite.data[1];
                                showBubblePrompt(GameData.getRequestText());
                            }
                        }
                    }
                    continue;
                }

                if (tempSprite.data[0] == 3) {
                    // Type 3: animates while touched, then moves the camera
                    if (!collides(hero.getSprite(), tempSprite, 1)) {
                        // Not touching: the open animation states are handed back to their resting
                        // ones.
                        if (tempSprite.animId == 8 && tempSprite.animAction == 2) {
                            tempSprite.setAction(8, true);
                            continue;
                        }
                        if (tempSprite.animId == 17 && tempSprite.animAction == 3)
                            tempSprite.setAction(2, true);
                        continue;
                    }
                    // Animation changes while touching apply only when the hero has no pending
                    // action.
                    if (hero.pendingAction == 0) {
                        if (tempSprite.animId == 8 && tempSprite.animAction == 8) {
                            tempSprite.setAction(2, true);
                            tempSprite.moving = false;
                        } else if (tempSprite.animId == 17 && tempSprite.animAction == 2) {
                            tempSprite.setAction(3, true);
                            tempSprite.moving = false;
                        }
                    }
                    // Checks the collision again because the setAction calls above can change the
                    // frame, and type 1 collisions use the frame's own box.
                    if (!collides(hero.getSprite(), tempSprite, 1))
                        continue;
                } else {
                    if (tempSprite.data[0] == 7) {
                        // Type 7: animates while touched, opens the menu on key press
                        if (tempSprite.done) continue;
                        // While touched, the animation switches once from step 1. Leaving switches
                        // it back from step 2.
                        if (collides(hero.getSprite(), tempSprite, 1)) {
                            if (tempSprite.animId == 18 && tempSprite.animAction == 1) {
                                tempSprite.setAction(2, false);
                                tempSprite.moving = true;
                            }
                            if (!hero.locked && (isKeyJustPressed(keyCodes[4]) || isKeyJustPressed(65536))
                                    && !GameMenu.teleportOpen) {
                                GameMenu.openTeleportList();
                                clearAllInput();
                            }
                            continue;
                        }
                        if (tempSprite.animId == 18 && tempSprite.animAction == 2) {
                            tempSprite.setAction(1, false);
                            tempSprite.moving = true;
                        }
                        continue;
                    }

                    if (tempSprite.data[0] == 4 || tempSprite.data[0] == 40) {
                        // Type 4/40: Interactive object
                        if (!isKeyJustPressed(keyCodes[4]) && !isKeyJustPressed(65536))
                            continue;
                        if (!collides(hero.getSprite(), tempSprite, 0))
                            continue;
                        // Type 4 is consumed only when pickUpItem returns 1. Type 40 is consumed on
                        // any key press while touching.
                        if (tempSprite.data[0] == 4) {
                            if (hero.pickUpItem(tempSprite.data[1], 1) == 1) {
                                tempSprite.data[0] = -1;
                                tempSprite.setAction(1, true);
                                tempSprite.moving = false;
                            }
                        } else if (tempSprite.data[0] == 40) {
                            tempSprite.data[0] = -1;
                            tempSprite.setAction(1, true);
                            tempSprite.moving = false;
                        }
                        continue;
                    }

                    if (tempSprite.data[0] != 6 || tempSprite.done)
                        continue;
                    if (!collides(hero.getSprite(), tempSprite, 0))
                        continue;
                    // Shows the text once, then clears canRepeat and returns before the end of the
                    // pass, so canRepeat is not set back to true. On later frames the unlockPromptState
                    // check below returns early instead, and no type 6 sprite hands over to its
                    // target while unlockPromptState is not -1.
                    if (unlockPromptState != -1 && canRepeat) {
                        smsShopOpen = false;
                        storyUnlockOpen = true;
                        purchaseOpen = false;
                        // Any unlockProgress other than 0, 1 or 2, including negative values, takes
                        // the default pair.
                        switch (unlockProgress) {
                            case 0:
                                unlockLines = new String[] {
                                        "\u4e3a\u4e86\u8bf1\u4eba\u7684\u8d4f\u91d1\uff0c|\u51e1\u514b\u548c\u63d0\u5a1c\u4e00\u5bf9\u6b22|\u559c\u51a4\u5bb6\u5373\u5c06\u8e0f\u4e0a\u5192|\u9669\u4e4b\u8def\u3002\u4f60\u505a\u597d\u51c6|\u5907\u4e86\u5417\uff1f",
                                        "\u51e1\u514b\u53ef\u662f\u4e2a\u5f88\u6f47\u6d12|\u7684\u5c11\u5e74\uff0c\u5e26\u7740\u7f8e\u5973|\u53bb\u5192\u9669\u4e0d\u6b63\u662f\u6bcf\u4e2a|\u4eba\u7684\u68a6\u60f3\u5417\uff1f\u51c6\u5907|\u597d\u4e86\u5c31\u51fa\u57ce\u5427\uff01"
                                };
                                break;
                            case 1:
                                unlockLines = new String[] {
                                        "\u6027\u683c\u76f8\u5f02\u7684\u96ea\u513f\u548c|\u63d0\u5a1c\u5c06\u4e0e\u51e1\u514b\u64e6\u51fa|\u600e\u6837\u7684\u706b\u82b1\uff1f\u4f60\u662f|\u5426\u8981\u9009\u62e9\u4e00\u4f4d\u7f8e\u5973|\u966a\u4f34\u5728\u4f60\u7684\u8eab\u65c1\uff1f",
                                        "\u6216\u8bb8\u524d\u65b9\u7684\u7834\u788e\u9aa8|\u5854\u771f\u7684\u8ba9\u4f60\u5413\u7834\u4e86|\u80c6\uff0c\u4f46\u4e24\u4f4d\u7f8e\u5973\u4f9d|\u504e\u5728\u4f60\u8eab\u540e\uff0c\u9f13\u8d77|\u52c7\u6c14\u53d6\u5f97\u9b54\u77f3\u5427\uff01"
                                };
                                break;
                            case 2:
                                unlockLines = new String[] {
                                        "\u539f\u6765\u63d0\u5a1c\u7684\u6545\u4e61\u5c31|\u662f\u6d77\u4e4b\u6751\uff0c\u53ef\u6d77\u4e4b|\u6751\u4e5f\u51fa\u4e86\u4e8b\u60c5\uff0c\u4f60|\u662f\u5426\u5e0c\u671b\u6765\u4e00\u573a\u82f1|\u96c4\u6551\u7f8e\u5973\u7684\u6545\u4e8b\uff1f",
                                        "\u51e1\u514b\u4e0e\u63d0\u5a1c\u7ec8\u4e8e\u8981|\u5355\u72ec\u5728\u4e00\u8d77\u4e86\uff0c\u4f60|\u5c45\u7136\u8fd9\u4e48\u8f7b\u6613\u7684\u653e|\u5f03\uff01\u592a\u9057\u61be\u4e86\uff01"
                                };
                                break;
                            default:
                                unlockLines = new String[] {
                                        "\u600e\u4e48\u4f1a\u5728\u8fd9\u513f?",
                                        "\u8fd9\u4e0d\u53ef\u80fd!"
                                };
                                break;
                        }
                        setScene(30);
                        // Only the first string of the pair is shown here.
                        showBubble(unlockLines[0], 1);
                        canRepeat = false;
                        return;
                    }
                    if (unlockPromptState != -1)
                        return;
                }
                // Types 3 and 6: move the camera and hand over to the sprite's target
                GameCanvas.edgeScrolling = false;
                setCameraScroll(cameraX, cameraY, defaultCameraStep, false);
                hero.standFacing(tempSprite.data[4]);
                requestMapChange(tempSprite.data[1], tempSprite.data[2], tempSprite.data[3], tempSprite.data[5],
                        tempSprite.stopOnEnd, false);
            }
            // Runs only after a full pass or a break. The type 6 returns above skip it.
            canRepeat = true;
        }
    }

    /**
     * Type 0 tests spriteB's fixed hit fields. Any other type tests the box of spriteB's current
     * frame. Boxes hold {x1, y1, x2, y2} offsets from the sprite position. For example, a sprite
     * at (10, 20) with box {-4, -8, 4, 0} spans (6, 12) to (14, 20). The shared static buffers
     * make this method non-reentrant.
     */
    private boolean collides(Sprite spriteA, Sprite spriteB, int type) {
        // Copies secondBoxBuffer.length bytes, so the frame's box array must be at least that
        // long or arraycopy throws.
        System.arraycopy(spriteA.animation.getBodyBox(spriteA.frame), 0, secondBoxBuffer, 0, secondBoxBuffer.length);
        setPoint(topLeft, spriteA.x + secondBoxBuffer[0], spriteA.y + secondBoxBuffer[1]);
        setPoint(bottomRight, spriteA.x + secondBoxBuffer[2], spriteA.y + secondBoxBuffer[3]);
        if (topLeft[0] == bottomRight[0] && topLeft[1] == bottomRight[1])
            return false;
        if (type == 0) {
            setPoint(otherTopLeft, spriteB.x + spriteB.boxLeft, spriteB.y + spriteB.boxTop);
            setPoint(otherBottomRight, spriteB.x + spriteB.boxRight, spriteB.y + spriteB.boxBottom);
        } else {
            System.arraycopy(spriteB.animation.getAttackBox(spriteB.frame), 0, boxBuffer, 0, boxBuffer.length);
            setPoint(otherTopLeft, spriteB.x + boxBuffer[0], spriteB.y + boxBuffer[1]);
            setPoint(otherBottomRight, spriteB.x + boxBuffer[2], spriteB.y + boxBuffer[3]);
        }
        if (rectsOverlap(topLeft, bottomRight, otherTopLeft, otherBottomRight))
            return true;
        else
            return false;
    }

    /**
     * Each quest id is gated by the progress in unlockProgress: quest 0 while it is at most 0,
     * quest 1004 while at most 1, and quest 5 while at most 2. A match sets unlockPromptState to 1,
     * which arms the type 6 dialog in updateSprites. Any other quest id changes nothing.
     */
    public static void checkUnlock(int questId) {
        if (questId == 0 && unlockProgress <= 0) {
            unlockPromptState = 1;
            writeRecordStore("SMS_HYTX");
            return;
        }
        if (questId == 1004 && unlockProgress <= 1) {
            unlockPromptState = 1;
            writeRecordStore("SMS_HYTX");
            return;
        }
        if (questId == 5 && unlockProgress <= 2) {
            unlockPromptState = 1;
            writeRecordStore("SMS_HYTX");
        }
    }

    /**
     * Each frame first handles keys, then draws. The draw pass can change purchaseStep as well:
     * state 0 becomes 100 while it is drawn. When purchaseOpen is true, purchaseStep picks the
     * purchase screen. Otherwise unlockPromptState handles the map-side prompt.
     */
    private void updateAndDraw(Graphics g) {
        if (purchaseOpen) {
            switch (purchaseStep) {
                case -1:
                    // A nonzero first or last entry of sentCounts means a split purchase is
                    // already under way. The mode choice is skipped and that mode's page opens
                    // directly: the first entry leads to 20, the last entry to 10.
                    if (sentCounts[0] != 0 || sentCounts[sentCounts.length - 1] != 0) {
                        if (sentCounts[0] != 0) {
                            purchaseStep = 20;
                            // The cursor is kept in step with the mode. Cursor 0 goes with the
                            // 10/11 screens and cursor 1 with the 20/21 screens, and state 2
                            // relies on this pairing to return to the right page.
                            selectedOption = 1;
                            break;
                        } else if (sentCounts[sentCounts.length - 1] != 0) {
                            purchaseStep = 10;
                            selectedOption = 0;
                            break;
                        } else {
                            break;
                        }
                    } else {
                        if (isKeyJustPressed(49412)) {
                            // With two options, 1 - cursor flips between 0 and 1.
                            selectedOption = 1 - selectedOption;
                        } else if (isKeyJustPressed(0x40000)) {
                            purchaseOpen = false;
                            unlockPromptState = -2;
                            showBubble(unlockLines[1], 1);
                        } else if (isKeyJustPressed(196640)) {
                            if (selectedOption == 0) {
                                purchaseStep = 10;
                            } else {
                                purchaseStep = 20;
                            }
                        }
                    }
                    break;
                case 1:
                    if (!anyKeyPressed()) {
                        break;
                    }
                    unlockLines = null;
                    setScene(4);
                    break;
                // State 2 either goes back to the page chosen by the cursor, or retries by
                // re-entering state 0 with serviceNumber and storyUnlockCode as the message.
                case 2:
                    if (isKeyJustPressed(0x40000)) {
                        if (selectedOption == 0) {
                            purchaseStep = 10;
                            break;
                        } else {
                            purchaseStep = 20;
                            break;
                        }
                    } else if (isKeyJustPressed(196640)) {
                        purchaseStep = 0;
                        smsNumber = serviceNumber;
                        smsText = storyUnlockCode;
                        break;
                    } else {
                        break;
                    }
                // States 10 and 20 are information pages. Confirm moves them to 11 or 21. Once the
                // spending cap is reached (paidAmount >= spendingCap with spendingCap > 0), confirm goes
                // straight to state 0 and skips the count page.
                case 10:
                case 20:
                    if (isKeyJustPressed(0x40000)) {
                        purchaseOpen = false;
                        unlockPromptState = -2;
                        showBubble(unlockLines[1], 1);
                    } else if (isKeyJustPressed(196640)) {
                        if (paidAmount >= spendingCap && spendingCap > 0) {
                            purchaseStep = 0;
                        } else {
                            purchaseStep += 1;
                        }
                    }
                    break;
                case 11:
                case 21:
                    if (isKeyJustPressed(0x40000)) {
                        // From 11 or 21, back returns to the matching page, 10 or 20.
                        purchaseStep -= 1;
                    } else if (isKeyJustPressed(196640)) {
                        // Confirm here starts the send by entering state 0 with serviceNumber as
                        // the SMS number.
                        purchaseStep = 0;
                        smsNumber = serviceNumber;
                        smsText = storyUnlockCode;
                    }
                    break;
            }
        } else {
            // Case 1 falls into default, which only breaks. Both cases reopen the purchase flow at
            // purchaseStep -1 with cursor 0.
            switch (unlockPromptState) {
                case -2:
                    if (isKeyJustPressed(0x40000)) {
                        unlockLines = null;
                        setScene(4);
                        unlockPromptState = 1;
                    } else if (isKeyJustPressed(196640)) {
                        purchaseOpen = true;
                        purchaseStep = -1;
                        selectedOption = 0;
                        smsNumber = serviceNumber;
                    }
                    break;
                case 1:
                    if (isKeyJustPressed(0x40000)) {
                        unlockPromptState = -2;
                        showBubble(unlockLines[1], 1);
                    } else if (isKeyJustPressed(196640)) {
                        purchaseOpen = true;
                        purchaseStep = -1;
                        selectedOption = 0;
                        smsNumber = serviceNumber;
                    }

                default:
                    break;
            }

        }

        if (purchaseOpen) {
            fillScreen(g, 0);
            g.setColor(0xffffff);
            g.setFont(font);
            switch (purchaseStep) {
                case -1:
                    // Text is anchored TOP | HCENTER, so every x of 64 is a centre line.
                    drawConfirmKeys(g);
                    if (sentCounts[0] != 0 || sentCounts[sentCounts.length - 1] != 0) {
                        break;
                    } else {
                        g.setColor(2236962);
                        // The highlight bar is 40 pixels tall and covers an option's title and its
                        // price line. Cursor 0 gives y = 48 and cursor 1 gives y = 88.
                        g.fillRect(2, 50 + (40 * selectedOption) - 2, 124, 40);
                        g.setColor(16711680);
                        g.drawString("\u9009\u62e9\u8d2d\u4e70\u65b9\u5f0f", 64, 30, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(16777215);
                        g.drawString("\u4e00\u6b21\u6027\u8d2d\u4e70", 64, 50, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u5206\u6b21\u8d2d\u4e70", 64, 90, Graphics.TOP | Graphics.HCENTER);
                        // When spendingCap is 0 or less there is no cap, and the fixed amounts of 6
                        // and 8 are shown. With a cap, the shown amount is the remaining allowance
                        // clamped to those limits. For example, spendingCap 10 and paidAmount 7 give an
                        // allowance of 3, so both lines show 3.
                        if (paidAmount >= spendingCap && spendingCap > 0) {
                            g.drawString("\u514d\u8d39", 64, 70, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("\u514d\u8d39", 64, 110, Graphics.TOP | Graphics.HCENTER);
                            return;
                        } else if (spendingCap > 0) {
                            int allowance = (spendingCap - paidAmount);
                            g.drawString("\u5171\u9700" + ((allowance < 6) ? allowance : 6) + "\u5143", 64, 70, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("\u5171\u9700" + ((allowance < 8) ? allowance : 8) + "\u5143", 64, 110, Graphics.TOP | Graphics.HCENTER);
                            return;
                        } else {
                            g.drawString("\u5171\u97006\u5143", 64, 70, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("\u5171\u97008\u5143", 64, 110, Graphics.TOP | Graphics.HCENTER);
                            return;
                        }
                    }
                case 1:
                    g.drawString("\u5267\u60c5\u5f00\u542f\u6210\u529f", 64, 50, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("\u795d\u60a8\u6e38\u620f\u6109\u5feb", 64, 90, Graphics.TOP | Graphics.HCENTER);
                    drawConfirmKeys(g);
                    break;
                // Drawing state 0 rewrites it to 100. State 0 therefore lasts at most one frame,
                // and a check for 0 made after this draw no longer sees it.
                case 0:
                case 100:
                    if (paidAmount >= spendingCap && spendingCap > 0) {
                        g.drawString("\u8bf7\u7a0d\u5019", 64, 70, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawString("\u53d1\u9001\u4e2d,\u8bf7\u7a0d\u5019", 64, 70, Graphics.TOP | Graphics.HCENTER);
                    }
                    purchaseStep = 100;
                    break;
                case 2:
                    if (paidAmount >= spendingCap && spendingCap > 0) {
                        g.drawString("\u5f00\u542f\u5931\u8d25", 64, 50, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u518d\u6b21\u5f00\u542f?", 64, 90, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawString("\u53d1\u9001\u5931\u8d25", 64, 50, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u518d\u6b21\u53d1\u9001?", 64, 90, Graphics.TOP | Graphics.HCENTER);
                    }
                    drawConfirmKeys(g);
                    break;
                case 10:
                    drawPageKeys(g);
                    g.drawString("\u8d44\u8d39\u8bf4\u660e:\u4E00\u6B21\u6027", 64, 30, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("\u8d2d\u4E70\u5B8C\u6574\u6E38\u620F\u5267\u60C5", 64, 50, Graphics.TOP | Graphics.HCENTER);
                    if (paidAmount >= spendingCap && spendingCap > 0) {
                        g.drawString("\u60a8\u5df2\u8fbe\u6d88\u8d39\u4e0a\u7ebf", 64, 70, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(16711680);
                        g.drawString("\u4e3a\u60a8\u514d\u8d39\u5f00\u542f", 64, 90, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        // Each message counts as 2 when doublePriceNumber equals smsNumber, and as
                        // 1 otherwise. The message count is the amount divided by this price using
                        // integer division. For example, an amount of 6 at price 2 gives 3
                        // messages.
                        int pricePerSms = 1;
                        if (doublePriceNumber.equals(smsNumber)) {
                            pricePerSms = 2;
                        }

                        if (spendingCap > 0) {
                            int allowance = (spendingCap - paidAmount);
                            g.drawString("\u9700\u652f\u4ed8\u4fe1\u606f\u8d39" + ((allowance < 6) ? allowance : 6) + "\u5143", 64, 70, Graphics.TOP | Graphics.HCENTER);
                            g.setColor(16711680);
                            g.drawString("\u9700\u53d1\u9001" + ((allowance < 6) ? allowance : 6) / pricePerSms + "\u6761\u77ed\u4fe1", 64, 90, Graphics.TOP | Graphics.HCENTER);
                            g.drawString(pricePerSms + "\u5143/\u6761(\u4e0d\u542b\u4fe1\u606f\u8d39)", 64, 110, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawString("\u9700\u652f\u4ed8\u4fe1\u606f\u8d396\u5143", 64, 70, Graphics.TOP | Graphics.HCENTER);
                            g.setColor(16711680);
                            g.drawString("\u9700\u53d1\u9001" + 6 / pricePerSms + "\u6761\u77ed\u4fe1", 64, 90, Graphics.TOP | Graphics.HCENTER);
                            g.drawString(pricePerSms + "\u5143/\u6761(\u4e0d\u542b\u4fe1\u606f\u8d39)", 64, 110, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    break;
                case 11:
                    drawConfirmKeys(g);
                    int smsPrice = 1;
                    if (doublePriceNumber.equals(smsNumber)) {
                        smsPrice = 2;
                    }

                    if (spendingCap > 0) {
                        g.drawString("\u5df2\u6210\u529f\u53d1\u9001" + (sentCounts[(sentCounts.length - 1)] / smsPrice) + "\u6761", 64, 30, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u7acb\u5373\u53d1\u9001?", 64, 110, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(16711680);
                        // The remaining amount is the smaller of the cap allowance and what is
                        // still missing for the last sentCounts slot. For example, spendingCap 10 and
                        // paidAmount 6 give 4; target 6 with 4 sent gives 2; the minimum is 2,
                        // which at price 2 is 1 message.
                        int allowance = spendingCap - paidAmount;
                        int stillNeeded = targetCounts[sentCounts.length - 1] - sentCounts[sentCounts.length - 1];
                        g.drawString("\u8fd8\u9700" + ((allowance < stillNeeded) ? allowance : stillNeeded) / smsPrice + "\u6761,\u5373\u53ef\u83b7", 64, 50, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u5f97\u5b8c\u6574\u6e38\u620f\u5267\u60c5", 64, 70, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(smsPrice + "\u5143/\u6761(\u4e0d\u542b\u4fe1\u606f\u8d39)", 64, 90, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawString("\u5df2\u6210\u529f\u53d1\u9001" + (sentCounts[(sentCounts.length - 1)] / smsPrice) + "\u6761", 64, 30, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u7acb\u5373\u53d1\u9001?", 64, 110, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(16711680);
                        g.drawString("\u8fd8\u9700" + (targetCounts[sentCounts.length - 1] - sentCounts[sentCounts.length - 1]) / smsPrice + "\u6761,\u5373\u53ef\u83b7", 64, 50, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u5f97\u5b8c\u6574\u6e38\u620f\u5267\u60c5", 64, 70, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(smsPrice + "\u5143/\u6761(\u4e0d\u542b\u4fe1\u606f\u8d39)", 64, 90, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;

                case 20:
                    drawPageKeys(g);
                    g.setColor(16777215);
                    if (paidAmount >= spendingCap && spendingCap > 0) {
                        g.drawString("\u8d44\u8d39\u8bf4\u660e:\u5206\u6b21", 64, 30, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u8d2d\u4e70\u6e38\u620f\u5267\u60c5", 64, 50, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u60a8\u5df2\u8fbe\u6d88\u8d39\u4e0a\u7ebf", 64, 70, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(16711680);
                        g.drawString("\u4e3a\u60a8\u514d\u8d39\u5f00\u542f", 64, 90, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        int pricePerSms = 1;
                        if (doublePriceNumber.equals(smsNumber)) {
                            pricePerSms = 2;
                        }

                        if (spendingCap > 0) {
                            int amountDue = (spendingCap - paidAmount);
                            // In split mode, one step costs at most targetCounts[unlockProgress]. The
                            // remaining cap allowance can lower that amount further.
                            amountDue = (amountDue < targetCounts[unlockProgress]) ? amountDue : targetCounts[unlockProgress];
                            g.drawString("\u8d44\u8d39\u8bf4\u660e:\u5206\u6b21\u8d2d", 64, 30, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("\u4E70\u5267\u60c5,\u672c\u6B21\u9700\u652F", 64, 50, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("\u4ED8\u4FE1\u606F\u8D39" + amountDue + "\u5143", 64, 70, Graphics.TOP | Graphics.HCENTER);
                            g.setColor(16711680);
                            g.drawString("\u9700\u53d1\u9001" + (amountDue / pricePerSms) + "\u6761\u77ed\u4fe1", 64, 90, Graphics.TOP | Graphics.HCENTER);
                            g.drawString(pricePerSms + "\u5143/\u6761(\u4e0d\u542b\u4fe1\u606f\u8d39)", 64, 110, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawString("\u8d44\u8d39\u8bf4\u660e:\u5206\u6b21\u8d2d", 64, 30, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("\u4E70\u5267\u60c5,\u672c\u6B21\u9700\u652F", 64, 50, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("\u4ED8\u4FE1\u606F\u8D39" + targetCounts[unlockProgress] + "\u5143", 64, 70, Graphics.TOP | Graphics.HCENTER);
                            g.setColor(16711680);
                            g.drawString("\u9700\u53d1\u9001" + targetCounts[unlockProgress] / pricePerSms + "\u6761\u77ed\u4fe1", 64, 90, Graphics.TOP | Graphics.HCENTER);
                            g.drawString(pricePerSms + "\u5143/\u6761(\u4e0d\u542b\u4fe1\u606f\u8d39)", 64, 110, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    break;

                case 21:
                    drawConfirmKeys(g);

                    int unitPrice = 1;
                    if (doublePriceNumber.equals(smsNumber)) {
                        unitPrice = 2;
                    }

                    if (spendingCap > 0) {
                        g.drawString("\u5df2\u6210\u529f\u53d1\u9001" + (sentCounts[unlockProgress] / unitPrice) + "\u6761", 64, 30, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u7acb\u5373\u53d1\u9001?", 64, 110, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(16711680);
                        // This is the same calculation as state 11, but for the slot at
                        // unlockProgress instead of the last slot.
                        int allowance = spendingCap - paidAmount;
                        int stillNeeded = targetCounts[unlockProgress] - sentCounts[unlockProgress];
                        g.drawString("\u8fd8\u9700" + ((allowance < stillNeeded) ? allowance : stillNeeded) / unitPrice + "\u6761,\u5373\u53ef\u83b7", 64, 50, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u5f97\u540e\u7eed\u6e38\u620f\u5267\u60c5", 64, 70, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(unitPrice + "\u5143/\u6761(\u4e0d\u542b\u4fe1\u606f\u8d39)", 64, 90, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawString("\u5df2\u6210\u529f\u53d1\u9001" + (sentCounts[unlockProgress] / unitPrice) + "\u6761", 64, 30, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u7acb\u5373\u53d1\u9001?", 64, 110, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(16711680);
                        g.drawString("\u8fd8\u9700" + (targetCounts[unlockProgress] - sentCounts[unlockProgress]) / unitPrice + "\u6761,\u5373\u53ef\u83b7", 64, 50, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u5f97\u540e\u7eed\u6e38\u620f\u5267\u60c5", 64, 70, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(unitPrice + "\u5143/\u6761(\u4e0d\u542b\u4fe1\u606f\u8d39)", 64, 90, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
            }
        } else {
            drawMap(cameraX, cameraY);
            Sprite.drawAll(g, cameraX, cameraY);
        }
    }

    private static void drawConfirmKeys(Graphics g) {
        // BOTTOM | LEFT and BOTTOM | RIGHT pin the two labels to the lower corners.
        g.drawString("\u786E\u5B9A", 1, 159, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u8FD4\u56DE", 127, 159, Graphics.BOTTOM | Graphics.RIGHT);
    }


    private static void drawPageKeys(Graphics g) {
        g.drawString("\u7FFB\u9875", 1, 159, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u8FD4\u56DE", 127, 159, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Item shop drawn over the map. smsShopCursor is the highlighted row. When detailOpen is true, the
     * chosen item's detail box is shown instead of the list.
     */
    private static void drawItemMenu(Graphics g) {
        drawMap(cameraX, cameraY);
        Sprite.drawAll(g, cameraX, cameraY);
        int itemCount;
        int halfHeight;
        if (detailOpen) {
            // detailLines[0] is the title, drawn in its own 20-pixel frame. The remaining lines go
            // in a second frame that is 20 pixels per line.
            int lineCount = detailLineCount - 1;
            // Frames are 8 cells plus 6 pixels wide. They start 4 cells plus 3 pixels left of x =
            // 64, so they are centred on it.
            GameMenu.drawFrame(g, 64 - (cellSize << 2) - 3, 50, (cellSize << 3) + 6, 20);
            g.setFont(font);
            g.setColor(7287808);
            g.drawString(detailLines[0], 64, 52, Graphics.TOP | Graphics.HCENTER);
            // draw frame
            GameMenu.drawFrame(g, 64 - (cellSize << 2) - 3, 70, (cellSize << 3) + 6, lineCount * 20);
            // draw description lines
            g.setColor(0);
            for (int i = 0; i < lineCount; ++i) {
                g.drawString(detailLines[1 + i], 64, 82 + i * 20 - 10, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            itemCount = smsShopItemTypes.length;
            // Together these two lines give itemCount * 10, which is half the list height, so the
            // list is centred on y = 80. For example, 5 items give 20 * 2 + 10 = 50, a frame top
            // of 80 - 50 - 3 = 27, and a frame height of 5 * 20 + 6 = 106.
            halfHeight = 20 * (itemCount >> 1);
            halfHeight += (itemCount % 2) * 10;

            GameMenu.drawFrame(g, 64 - (cellSize << 2) - 3, 80 - halfHeight - 3, (cellSize << 3) + 6, itemCount * 20 + 6);
            g.setFont(font);
            for (int i = 0; i < itemCount; ++i) {
                if (smsShopCursor == i) {
                    g.setColor(10447671);
                    g.fillRect(64 - (cellSize << 2) + 2, 80 - halfHeight + i * 20 + 1, (cellSize << 3) - 4, lineHeight + 2);
                    g.setColor(16777121);
                } else {
                    g.setColor(7287808);
                }

                g.drawString(smsShopLabels[i], 64, 80 - halfHeight + 2 + i * 20, Graphics.TOP | Graphics.HCENTER);
            }
        }


        if (detailOpen) {
            if (isKeyJustPressed(0x40000)) {
                detailOpen = false;
            } else if (isKeyJustPressed(196640)) {
                purchaseOpen = true;
                purchaseStep = -1;
                // Confirm in the detail box starts the purchase flow at purchaseStep -1. The item type
                // then chooses purchaseReward and smsText.
                switch (smsShopItemTypes[smsShopCursor]) {
                    case 0:
                        purchaseReward = 0;
                        smsNumber = serviceNumber;
                        smsText = goldCode;
                        break;
                    case 1:
                        // An ownedFlags value of -1 marks the item as already held. In that case
                        // the flow is entered with purchaseStep -2 and messageLines set, and no
                        // smsText is chosen.
                        if (ownedFlags[1] == -1) {
                            messageLines = new String[]{"\u60A8\u5DF2\u62E5\u6709\u53CC\u500D\u7ECF\u9A8C", "\u65E0\u9700\u8D2D\u4E70"};
                            purchaseStep = -2;
                        } else {
                            purchaseReward = 1;
                            smsNumber = serviceNumber;
                            smsText = doubleExpCode;
                        }
                        break;
                    case 2:
                        purchaseReward = 4;
                        smsNumber = serviceNumber;
                        smsText = resetPointsCode;
                        break;
                    case 3:
                        break;
                    case 4:
                        if (EntityManager.current() == null) {
                            messageLines = new String[]{"\u60A8\u5F53\u524D\u6CA1\u6709\u5E26\u4EFB\u4F55", "\u5BA0\u7269,\u65E0\u9700\u8D2D\u4E70"};
                            purchaseStep = -2;
                        } else if (EntityManager.current().stage >= 7) {
                            messageLines = new String[]{"\u60A8\u5F53\u524D\u5BA0\u7269\u5DF2\u8FBE\u5230", "\u6700\u9AD8\u5FE0\u8BDA,\u65E0\u9700\u8D2D\u4E70"};
                            purchaseStep = -2;
                        } else {
                            purchaseReward = 6;
                            smsNumber = serviceNumber;
                            smsText = petLoyaltyCode;
                        }
                        break;
                    case 5:
                        if (ownedFlags[8] == -1) {
                            messageLines = new String[]{"\u60A8\u5DF2\u5F00\u542F\u5168\u90E8\u5BA0\u7269", "\u4ED3\u5E93,\u65E0\u9700\u8D2D\u4E70"};
                            purchaseStep = -2;
                            break;
                        } else {
                            purchaseReward = 8;
                            smsNumber = serviceNumber;
                            smsText = petStorageCode;
                            break;
                        }

                    default:
                        break;
                }
            } else if (isKeyJustPressed(49412) && detailCursor != -1) {
                detailCursor = 1 - detailCursor;
            }
        } else {
            if (isKeyJustPressed(0x40000)) {
                detailLines = null;
                setScene(4);
            } else if (isKeyJustPressed(196640)) {
                detailOpen = true;
                // detailLines is cleared before the switch. This means an item type with no text
                // (such as 3) leaves it null rather than keeping the previous item's lines.
                detailCursor = -1;
                detailLines = null;
                switch (smsShopItemTypes[smsShopCursor]) {
                    case 0:
                        detailLines = new String[]{"\u8d2d\u4e70\u91d1\u5e01", "\u6362\u53d610000\u91d1\u5e01"};
                        break;
                    case 1:
                        detailLines = new String[]{"\u7ecf\u9a8c\u52a0\u500d", "\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c"};
                        break;
                    case 2:
                        detailLines = new String[]{"\u6d17\u70b9", "\u9000\u8fd8\u5168\u90e8\u5df2\u52a0", "\u5c5e\u6027\u548c\u6280\u80fd\u70b9"};
                        break;
                    case 3:
                        break;
                    case 4:
                        detailLines = new String[]{"\u63d0\u9ad8\u5ba0\u7269\u5fe0\u8bda\u5ea6", "\u63d0\u5347\u5f53\u524d\u5ba0\u7269\u5fe0", "\u8bda\u5ea6\u5230\u6700\u5927\u503c"};
                        break;
                    case 5:
                        detailLines = new String[]{"\u6269\u5c55\u5ba0\u7269\u4ed3\u5e93", "\u5f00\u542f\u5168\u90e8\u5ba0\u7269\u4ed3\u5e93"};
                        break;
                    default:
                        break;
                }
                // detailLineCount is updated only when lines were set. Otherwise it keeps its
                // previous value.
                if (detailLines != null) {
                    detailLineCount = detailLines.length;
                }
            } else if (isKeyJustPressed(16388)) {
                // Moving up from the first row wraps to the last row, and moving down from the
                // last row wraps to the first.
                --smsShopCursor;
                if (smsShopCursor < 0) {
                    smsShopCursor = smsShopItemTypes.length - 1;
                }
            } else if (isKeyJustPressed(33024)) {
                ++smsShopCursor;
                if (smsShopCursor > smsShopItemTypes.length - 1) {
                    smsShopCursor = 0;
                }
            }
        }
    }

	private static void paintPrompt(Graphics g) {
	
	    if ( purchaseOpen ) {
	    	// 先处理按键, 再绘制当前步骤
	    	switch ( purchaseStep ) {
				case 2:
					// The dialog handles the key press before it draws, so a step changed here is
					// drawn in this same frame.
					if ( isKeyJustPressed( 262144 ) ) { 
						purchaseStep = -1;
						purchaseOpen = false;
						// When purchaseReward is 10, leaving the dialog always jumps to screen 7. That
						// holds whether the player cancels or the purchase succeeds.
						if ( purchaseReward == 10	){
							setScene( 7 );						
						}
						break;
					}
	
					if ( isKeyJustPressed( 196640 ) ) {
						purchaseStep = 0;
					}
	
					break;
				case -1:
					if ( isKeyJustPressed( 262144 ) ) { //取消
						purchaseOpen = false;
						if ( purchaseReward == 10	){
							setScene( 7 );						
						}
						break;
					}
	
					if ( isKeyJustPressed( 196640 ) ) {
						purchaseStep = 0;
					}
	
					break;
				case 1:
					// 458784 equals 196640 | 262144, so either key closes the success or message
					// screen.
					if ( isKeyJustPressed( 458784 ) ) {
						purchaseOpen  = false;
						if ( purchaseReward == 10	){
							setScene( 7 );						
						} else {
							detailLines = null;
							setScene( 4 );							
						}
					}
	
					break;
				case -2:
					if ( isKeyJustPressed( 458784 ) ) {
						purchaseStep = -1;
						purchaseOpen = false;
					}
	
					break;
				default:
					break;
			}

	        fillScreen(g, 0);
	        
			g.setColor( 0xFFFFFF );

			g.setFont( font );

			switch ( purchaseStep ) {
			case 0:
			case 100:
				// The "free" wording needs spendingCap above 0. With spendingCap at 0 the paid wording
				// is always shown.
				if ( paidAmount >= spendingCap && spendingCap>0  ) {
					g.drawString( "请稍候", 64, 70, Graphics.HCENTER | Graphics.TOP );
				} else {
					g.drawString(  "发送中,请稍候", 64, 70, Graphics.HCENTER | Graphics.TOP );
				}
				// Step 0 moves to 100 so the "sending" text stays up without restarting; only code
				// outside this method moves it on to 1 or 2.
				purchaseStep = 100;
				break;
			case 1:
				drawConfirmKeys( g );

				if ( paidAmount >= spendingCap && spendingCap>0 ) {
					g.drawString(  "免费获得成功", 64, 50, Graphics.HCENTER | Graphics.TOP );
				} else {
					g.drawString(  "购买成功", 64, 50, Graphics.HCENTER | Graphics.TOP );
				}
              
				g.setColor( 0xFF0000 );
				g.drawString( "请及时保存您的数", 64, 70, Graphics.HCENTER | Graphics.TOP );
				g.drawString(  "据,以免造成丢失", 64, 90, Graphics.HCENTER | Graphics.TOP );
				return;
			case 2:
				if ( paidAmount >= spendingCap && spendingCap>0 ) {
					g.drawString( "免费获得失败", 64, 50, Graphics.HCENTER | Graphics.TOP );
					g.drawString( "再次免费获得?", 64, 90, Graphics.HCENTER | Graphics.TOP );
				} else {
					g.drawString( "发送失败", 64, 50, Graphics.HCENTER | Graphics.TOP );
					g.drawString( "再次发送?", 64, 90, Graphics.HCENTER | Graphics.TOP );
				}

				
				drawConfirmKeys( g );
				
				return;
			case -1:
				if ( paidAmount >= spendingCap && spendingCap>0 ) {
					g.drawString( "资费说明:本次", 64, 50, Graphics.HCENTER | Graphics.TOP );
					g.drawString( "购买免费", 64, 70, Graphics.HCENTER | Graphics.TOP );
					g.drawString( "现在获得?", 64, 110, Graphics.HCENTER | Graphics.TOP );
					drawConfirmKeys( g );
				} else {
					int price = 1;
					// The price is 2 only when doublePriceNumber matches smsNumber, otherwise 1.
					// doublePriceNumber must not be null when step -1 is drawn.
					if ( doublePriceNumber.equals(smsNumber) ) {
						price = 2;
					}
					g.drawString( "资费说明:本次", 64, 50, Graphics.HCENTER | Graphics.TOP );
					g.drawString(  "购买信息费" + price + "元." , 64, 70, Graphics.HCENTER | Graphics.TOP );
					drawConfirmKeys( g );
					g.setColor( 0xFF0000 );	
					g.drawString( "需发送1条短信", 64, 90, Graphics.HCENTER | Graphics.TOP );
					g.drawString(  price + "元/条" + "(不含信息费)" , 64, 110, Graphics.HCENTER | Graphics.TOP );

				}
		
				return;
			case -2:
				drawConfirmKeys( g );

				for (int i = 0; i < messageLines.length; ++i ) {
					// This centers the lines around y 70 with 30 pixels between them. Three lines
					// land at 40, 70 and 100; four land at 10, 40, 70 and 100.
					g.drawString( messageLines[i], 64, 70 - ( messageLines.length >> 1 ) * 30 + i * 30, Graphics.HCENTER | Graphics.TOP );
				}
				return;
			default:
				break;
			}

			return;
		}
	    drawItemMenu(g);
	}
	
	private synchronized boolean sendSms( String phone, String text ) {
		smsSent = false;

		MessageConnection msgConn = null;

		try {
			msgConn = (MessageConnection)Connector.open("sms://" + phone);

			TextMessage msg = (TextMessage)msgConn.newMessage( "text" );
			msg.setPayloadText( text );
			// smsSent becomes true before send(), so it records that a send was tried even if
			// send() then throws.
			smsSent = !smsSent;
			msgConn.send( msg );
			int segmentCount = msgConn.numberOfSegments( msg );
			// A message that reports zero segments counts as not sent.
			if ( segmentCount == 0 ) {
				return false;
			}
			return true;
		} catch ( Exception e ) {
			return false;
		} finally {
			// The connection is closed on every path, and any error from close() is ignored.
			try {
				if ( msgConn != null ) {
					msgConn.close();
					msgConn = null;
				}
			} catch ( Exception e ) {
				;
			}
		}
	}

	private static boolean hasRecords( final String fileName ) {
		try {
			// Opening with create set to true makes an empty store when none exists, and that
			// reports false.
			recordStore = RecordStore.openRecordStore( fileName, true );
			
			if ( recordStore.getNumRecords() < 1 ) {
				return false;
			}
	
			return true;
		} catch ( Exception e ) {
			return false;
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch ( Exception e ) {
				;
			}
		}
	}

	/**
	 * This always returns true. Read errors are printed and whatever was already loaded stays.
	 */
	public static boolean loadStore( String fileName ) {
		try {
			recordStore = RecordStore.openRecordStore( fileName, true );
					
			if ( recordStore.getNumRecords() < 1 ) {
				if ( fileName.equals( "KeyValue_hytx" ) ) {
					restoreDefaultKeys(); 
				}
			} else {
				if ( fileName.equals( "KeyValue_hytx" ) ) {
					int size = recordStore.getRecordSize( 1 );
					if (  size != 0 ) {
						byte[] buf = recordStore.getRecord( 1 );
						try {
							ByteArrayInputStream bais = new ByteArrayInputStream( buf );
							DataInputStream dis = new DataInputStream( bais );
							// keyCodes must already hold at least 12 ints.
							for ( int i = 0; i < 12; ++i ) {
								keyCodes[ i ] = dis.readInt();
							}
							dis.close();
							bais.close();
							
						} catch ( IOException e ) {
							e.printStackTrace();
						}
					}
				} else if ( fileName.equals( "Loader_hytx" ) ) {
					int size = recordStore.getRecordSize( 1 );
					if (  size != 0 ) {
						byte[] buf = recordStore.getRecord( 1 );
						
						loadSlotLevels(buf);
					}
				}  else if ( fileName.equals( "SMS_HYTX" ) ) {
					int size = recordStore.getRecordSize( 1 );
					if (  size != 0 ) {
						byte[] buf = recordStore.getRecord( 1 );
						
						loadPurchaseState(buf);
					}
				} else if ( !fileName.equals( "SMS_STONE_HYTX" ) ) {
					// 每条记录对应一块存档数据
					for ( int recordId = 1; recordId < recordStore.getNumRecords() + 1; ++recordId ) {
						// Record ids start at 1, so the loop runs from 1 through getNumRecords().
						// An empty record is skipped.
						int size = recordStore.getRecordSize( recordId );
						if (  size != 0 ) {
							byte[] buf = recordStore.getRecord( recordId );
							switch ( recordId ) {
							case 1:
								loadItemData(buf);
								break;
							case 2:
								loadSkillLevels(buf);
								break;
							case 3:
								loadCompletedQuests(buf);
								break;
							case 4:
								loadQuests(buf);
								break;
							case 5:
								loadState(buf);
								break;
							case 6:
								loadShortcuts(buf);
								break;
							case 7:
								loadPets(buf);
								break;
							default:
								break;
							}
						}
					}
				} else {
					int size = recordStore.getRecordSize( 1 );
					if (  size != 0 ) {
						byte[] buf = recordStore.getRecord( 1 );
						loadOwnedFlags(buf);
					}
				}
			}

			recordStore.closeRecordStore();

			System.gc();

		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return true;
	}
	
	private static void loadItemData(byte[] values ) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream( values );
			DataInputStream dis = new DataInputStream( bais );
			
			// A count of 0 or less leaves the previous heroItems array in place.
			int count = dis.readInt();
			if ( count > 0 ) {
				heroItems =  new short[count];

				for ( int i = 0; i < count; ++i ) {
					GameCanvas.heroItems[i] = dis.readShort();
				}
			}
			
			dis.close();
			bais.close();
		} catch ( IOException ex ) {
			;
		}
	}

	private static byte[] buildItemData() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			int freeCount = hero.compactSlots();
			int filledCount = GameData.slotCount- freeCount;
			if (hero.slots[3]==null) {
				filledCount--;
			}
			if (hero.slots[2]==null) {
				filledCount--;
			}
			if (hero.slots[1]==null) {
				filledCount--;
			}
			if (hero.slots[0]==null) {
				filledCount--;
			}
			// 每个物品写入三个short
			int count = filledCount*3;
			dos.writeInt(count);
			for (int i = 0; i < GameData.slotCount; i++) {
				if (hero.slots[i]!=null) {
					dos.writeShort(i);
					// With index under 1000 the value decodes back as category and index. Category
					// 2 and index 15 give 2015, and the result must fit in a short.
					dos.writeShort(hero.slots[i].type()*1000+hero.slots[i].id());
					dos.writeShort(hero.slots[i].count());
				}
			}
			
			return baos.toByteArray();	
		} catch (Exception e) {
			;
		}
		return null;
	}
	
	private static void loadSkillLevels(byte[] values ) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream( values );
			DataInputStream dis = new DataInputStream( bais );
			
			for ( int i = 0; i < 9; ++i ) {
				// Nine shorts are read with no count, so skillLevels must hold at least 9 entries.
				GameCanvas.skillLevels[i] = dis.readShort();
			}

			dis.close();
			bais.close();
		} catch ( IOException ex ) {
			;
		}
	}

	
	private static byte[] buildSkillLevels()  {
		byte[] buf=null;
		ByteArrayOutputStream baos = null;
		try {
		
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// No length prefix is written, so a reader must already know how many ids there are.
			for (int i = 0; i < hero.skillLevels.length; i++) {
				dos.writeShort(hero.skillLevels[i]);
			}
	
		} catch (IOException ex) {
			;
		}
		buf = baos.toByteArray();
		return buf;
	}

	private static void loadCompletedQuests(byte[] values ) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream( values );
			DataInputStream dis = new DataInputStream( bais );
			int count = dis.readInt();
			// completedCount is set even when count is 0. The id array and capacity change only for
			// a positive count.
			hero.completedCount = count;
			if ( count > 0 ) {
				hero.completedCapacity = count;
				hero.completedQuests =  new short[count];

				for ( int i = 0; i < count; ++i ) {
					hero.completedQuests[i] = dis.readShort();
				}
			}
			
			dis.close();
			bais.close();
		} catch ( IOException ex ) {
			ex.printStackTrace();
		}
	}

	private static byte[] buildCompletedQuests() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			
			// Only the first completedCount ids are live; after loading, the capacity equals this
			// count.
			int count = hero.completedCount;
			dos.writeInt(count);
			for (int i = 0; i < count; i++) {
				dos.writeShort(hero.completedQuests[i]);
			}
			
			return baos.toByteArray();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static void loadQuests(byte[] values ) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream( values );
			DataInputStream dis = new DataInputStream( bais );
			int count = dis.readInt();
			hero.questCount = count;
			if ( count > 0 ) {
				hero.questCapacity = count;
				// The layout read here must match buildQuests field for field. A quest with no
				// goals or rewards keeps its arrays null.
				hero.quests =  new Quest[count];
				for ( int i = 0; i < count; ++i ) {
					hero.quests[i] = new Quest();
					hero.quests[i].id = dis.readInt();
					hero.quests[i].step = dis.readInt();
					hero.quests[i].title = dis.readUTF();
					hero.quests[i].description = dis.readUTF();
					hero.quests[i].handInNpcId = dis.readInt();

					hero.quests[i].done = dis.readBoolean();

					int rowCount = dis.readInt(); 
					hero.quests[i].requirementCount = rowCount;
					if ( rowCount > 0 ) {
						hero.quests[i].targetKinds = new int[rowCount];

						hero.quests[i].targetIds = new int[rowCount];
						hero.quests[i].required = new int[rowCount];
						hero.quests[i].collected = new int[rowCount];


						for ( int j = 0; j < rowCount; ++j ) {
							hero.quests[i].targetKinds[j] = dis.readInt();
							hero.quests[i].targetIds[j] = dis.readInt();
							hero.quests[i].required[j] = dis.readInt();
							hero.quests[i].collected[j] = dis.readInt();
						}
					}

					hero.quests[i].exp = dis.readInt();
					hero.quests[i].gold = dis.readInt();

					rowCount = dis.readInt();
					hero.quests[i].rewardCount = rowCount;
					if ( rowCount > 0 ) {
						hero.quests[i].rewards = new int[rowCount][3];
					}

					for ( int j = 0; j < rowCount; ++j ) {
						hero.quests[i].rewards[j][0] = dis.readInt();
						hero.quests[i].rewards[j][1] = dis.readInt();
						hero.quests[i].rewards[j][2] = dis.readInt();
					}
				}
			}
			
			dis.close();
			bais.close();
		} catch ( IOException ex ) {
			ex.printStackTrace();
		}
	}

	private static byte[] buildQuests() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			
			// Only the first questCount entries hold quests; the rest of the array is null.
			int questCount = hero.questCount;
			
			dos.writeInt(questCount);

			for (int i = 0; i < questCount; i++) {
				 
				dos.writeInt(hero.quests[i].id);

				dos.writeInt(hero.quests[i].step);

				dos.writeUTF(hero.quests[i].title);
				dos.writeUTF(hero.quests[i].description);
				dos.writeInt(hero.quests[i].handInNpcId);
				dos.writeBoolean( hero.quests[i].done );

				int count = hero.quests[i].requirementCount;
				dos.writeInt(count);
				for (int j = 0; j < count; j++) {
					dos.writeInt(hero.quests[i].targetKinds[j]);
					dos.writeInt(hero.quests[i].targetIds[j]);
					dos.writeInt(hero.quests[i].required[j]);
					dos.writeInt(hero.quests[i].collected[j]);

				}
				dos.writeInt(hero.quests[i].exp);

				dos.writeInt(hero.quests[i].gold);

				count = hero.quests[i].rewardCount;
				dos.writeInt(count);
				for (int j = 0; j < count; j++) {
					dos.writeInt(hero.quests[i].rewards[j][0]);
					dos.writeInt(hero.quests[i].rewards[j][1]);
					dos.writeInt(hero.quests[i].rewards[j][2]);
				}
				
				
			}
			
			return baos.toByteArray();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	private static void loadState( byte[] data ) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			DataInputStream dis = new DataInputStream( bais );

			GameCanvas.currentMapId = dis.readInt();
			savedHeroX = dis.readInt();
			GameCanvas.savedHeroY = dis.readInt();
			savedMounted = dis.readBoolean();
			savedHp = dis.readInt();
			savedMp = dis.readInt();
			// Fields must be read in the order buildState writes them. savedStats 0 to 5 receive
			// level, constitution, agility, power, attributePoints and skillPoints.
			savedStats[0] = dis.readInt();
			savedStats[1] = dis.readInt();
			savedStats[2] = dis.readInt();
			savedStats[3] = dis.readInt();
			savedStats[4] = dis.readInt();
			savedStats[5] = dis.readInt();
			savedExp = dis.readInt();
			hero.gold = dis.readInt();
			scriptId = dis.readInt();
			EntityManager.mode = dis.readInt();
			GameMenu.returnMapId = dis.readInt();
			hero.stage = dis.readInt();
			// 存档中的计数值读出后不使用
			dis.readInt();
			for ( int i = 0; i < 17; ++i ) {
				GameMenu.unlockedPoints[i] = dis.readBoolean();
			}
			savedObjectiveHint = dis.readUTF();
			// buildState writes "" for a null message, and this turns it back into null.
			if ( savedObjectiveHint.equals( "" ) ) {
				savedObjectiveHint = null;
			}

			dis.close();

			bais.close();

		} catch ( IOException ex ) {
			ex.printStackTrace();
		}
	}

		
	private static byte[] buildState( ) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeInt(GameCanvas.currentMapId);
			dos.writeInt(savedHeroX);
			dos.writeInt(GameCanvas.savedHeroY);
			dos.writeBoolean(GameCanvas.savedMounted);
			dos.writeInt(hero.hp);
			dos.writeInt(hero.mp);
			dos.writeInt(hero.level);
			dos.writeInt(hero.constitution);
			dos.writeInt(hero.agility);
			dos.writeInt(hero.power);
			dos.writeInt(hero.attributePoints);
			dos.writeInt(hero.skillPoints);
			dos.writeInt(hero.totalExp);
			dos.writeInt(hero.gold);
			
			dos.writeInt(scriptId);
			dos.writeInt(EntityManager.mode);
			dos.writeInt(GameMenu.returnMapId);
			dos.writeInt(hero.stage);
			dos.writeInt(GameCanvas.currentTrack);
			for ( int i = 0; i < 17; ++i ) {
				dos.writeBoolean( GameMenu.unlockedPoints[i] );
			}
			
			if (hero.objectiveHint!=null) {
				dos.writeUTF(hero.objectiveHint);
			} else {
				dos.writeUTF("");
			}
			return baos.toByteArray();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
	
	private static void loadShortcuts(byte[] values ) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream( values );
			DataInputStream dis = new DataInputStream( bais );
			
			// No count is stored, so GameData.shortcuts must have the same length when loading as
			// when saving.
			for ( int i = 0;i < GameData.shortcuts.length; i++) {
				(GameData.shortcuts[i])[0] = dis.readShort();
				(GameData.shortcuts[i])[1] = dis.readShort();
			}
			
			dis.close();
			bais.close();
		} catch ( IOException ex ) {
			ex.printStackTrace();
		}
	}

	private static byte[] buildShortcuts() {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
	
			for (int i = 0;i<GameData.shortcuts.length; i++) {
				dos.writeShort(GameData.shortcuts[i][0]);
				dos.writeShort(GameData.shortcuts[i][1]);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return baos.toByteArray();
	}

    private static void loadPets(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input;
            int count = (input = new DataInputStream(byteStream)).readInt();
            EntityManager.allocate(count);
            EntityManager.isDead = input.readBoolean();

            for (int index = 0; index < count; ++index) {
                if (input.readBoolean()) {
                    // Only a pet stored in slot 0 sets Actor.currentPetRestored; empty slots are
                    // left uncreated.
                    if (index == 0) {
                        Actor.currentPetRestored = true;
                    }

                    EntityManager.create(index);
                    EntityManager stage;
                    (stage = EntityManager.petAt(index)).kind = input.readInt();
                    stage.level = input.readInt();
                    stage.exp = input.readInt();
                    stage.stage = input.readInt();
                    stage.hp = input.readInt();
                    stage.attack = input.readInt();
                    stage.defense = input.readInt();
                    stage.hit = input.readInt();
                    stage.dodge = input.readInt();
                    stage.iconIndex = input.readInt();
                    stage.resourceId = input.readInt();
                    stage.feed = input.readInt();
                    stage.talent = input.readInt();
                    stage.name = input.readUTF();
                    int pairCount = input.readInt();
                    stage.bonuses = new int[pairCount][2];

                    for (int pair = 0; pair < pairCount; ++pair) {
                        stage.bonuses[pair][0] = input.readInt();
                        stage.bonuses[pair][1] = input.readInt();
                    }
                }
            }

            input.close();
            byteStream.close();
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] savePets() {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            // Every slot up to EntityManager.petCount gets a presence flag, so null slots stay null
            // after loading.
            output.writeInt(EntityManager.petCount);
            output.writeBoolean(EntityManager.isDead);

            for (int index = 0; index < EntityManager.petCount; ++index) {
                if (EntityManager.petAt(index) != null) {
                    output.writeBoolean(true);
                    output.writeInt(EntityManager.petAt(index).kind);
                    output.writeInt(EntityManager.petAt(index).level);
                    output.writeInt(EntityManager.petAt(index).exp);
                    output.writeInt(EntityManager.petAt(index).stage);
                    output.writeInt(EntityManager.petAt(index).hp);
                    output.writeInt(EntityManager.petAt(index).attack);
                    output.writeInt(EntityManager.petAt(index).defense);
                    output.writeInt(EntityManager.petAt(index).hit);
                    output.writeInt(EntityManager.petAt(index).dodge);
                    output.writeInt(EntityManager.petAt(index).iconIndex);
                    output.writeInt(EntityManager.petAt(index).resourceId);
                    output.writeInt(EntityManager.petAt(index).feed);
                    output.writeInt(EntityManager.petAt(index).talent);
                    output.writeUTF(EntityManager.petAt(index).name);
                    int[][] pairs = EntityManager.petAt(index).bonuses;
                    output.writeInt(pairs.length);

                    for (int pair = 0; pair < pairs.length; ++pair) {
                        output.writeInt(pairs[pair][0]);
                        output.writeInt(pairs[pair][1]);
                    }
                } else {
                    output.writeBoolean(false);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return byteStream.toByteArray();
    }

    private static byte[] saveKeyCodes() {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);

            // Always writes exactly 12 ints (48 bytes), so keyCodes needs at least 12 entries.
            for (int index = 0; index < 12; ++index) {
                output.writeInt(GameCanvas.keyCodes[index]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return byteStream.toByteArray();
    }

    private static void loadSlotLevels(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteStream);

            // Reads slotLevels.length ints, so the array length must match the one used when the
            // record was saved.
            for (int index = 0; index < slotLevels.length; ++index) {
                slotLevels[index] = input.readInt();
            }

            input.close();
            byteStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] saveSlotLevels() {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);

            for (int index = 0; index < slotLevels.length; ++index) {
                output.writeInt(GameCanvas.slotLevels[index]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return byteStream.toByteArray();
    }

    private static void loadPurchaseState(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteStream);
            // Each value is read back as a signed byte. Because writeByte keeps only the low 8
            // bits, an option of 200 loads back as -56.
            GameCanvas.unlockPromptState = input.readByte();
            GameCanvas.unlockProgress = input.readByte();
            GameCanvas.paidAmount = input.readByte();

            for (int index = 0; index < GameCanvas.sentCounts.length; ++index) {
                GameCanvas.sentCounts[index] = input.readByte();
            }

            input.close();
            byteStream.close();
        } catch (IOException e) {
        }
    }

    private static byte[] savePurchaseState() {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            output.writeByte(unlockPromptState);
            output.writeByte(unlockProgress);
            output.writeByte(paidAmount);

            for (int index = 0; index < GameCanvas.sentCounts.length; ++index) {
                output.writeByte(GameCanvas.sentCounts[index]);
            }
        } catch (IOException e) {
        }

        return byteStream.toByteArray();
    }

    private static void loadOwnedFlags(byte[] newData) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(newData);
            DataInputStream input = new DataInputStream(byteStream);

            for (int index = 0; index < ownedFlags.length; ++index) {
                ownedFlags[index] = input.readByte();
            }
            // 第9项已获得时，至少保留8个槽位
            if (ownedFlags[8] == -1 && 8 > EntityManager.petCount) {
                EntityManager.expand(8 - EntityManager.petCount);
            }

            input.close();
            byteStream.close();
        } catch (IOException e) {
        }
    }

    private static byte[] saveOwnedFlags() {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);

            for (int index = 0; index < GameCanvas.ownedFlags.length; ++index) {
                output.writeByte(GameCanvas.ownedFlags[index]);
            }
        } catch (IOException e) {
        }

        return byteStream.toByteArray();
    }

    public static boolean writeRecordStore(String storeName) {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            boolean isEmpty = false;
            byte[] data;
            int numRecords;
            // Decides between adding and overwriting. The single-record stores below always use
            // record 1.
            if ((numRecords = recordStore.getNumRecords()) < 1) {
                isEmpty = true;
            }

            if (storeName.equals("KeyValue_hytx")) {
                data = saveKeyCodes();
                if (isEmpty) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } else if (storeName.equals("Loader_hytx")) {
                data = saveSlotLevels();
                if (isEmpty) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } else if (storeName.equals("SMS_HYTX")) {
                data = savePurchaseState();
                if (isEmpty) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } else if (storeName.equals("SMS_STONE_HYTX")) {
                data = saveOwnedFlags();
                if (isEmpty) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } else {
                // 存档槽：第1到7条记录分别保存一个数据块
                for (int recordId = 1; recordId < 8; ++recordId) {
                    data = null;
                    switch (recordId) {
                        case 1:
                            data = buildItemData();
                            break;
                        case 2:
                            data = buildSkillLevels();
                            break;
                        case 3:
                            data = buildCompletedQuests();
                            break;
                        case 4:
                            data = buildQuests();
                            break;
                        case 5:
                            // Both values are assigned before buildState runs. The short cast
                            // keeps only the low 16 bits, so 70000 becomes 4464.
                            savedHeroX = (short) hero.getPosition().x;
                            savedHeroY = (short) hero.getPosition().y;
                            data = buildState();
                            break;
                        case 6:
                            data = buildShortcuts();
                            break;
                        case 7:
                            data = savePets();
                    }

                    if (data != null) {
                        if (recordId <= numRecords) {
                            recordStore.setRecord(recordId, data, 0, data.length);
                        } else {
                            recordStore.addRecord(data, 0, data.length);
                        }
                    }
                }
            }

            // Close before the recursive call below, which reopens and overwrites the shared
            // recordStore field.
            recordStore.closeRecordStore();
            // Save slots 1 and 2 copy the hero's level into slotLevels. "Loader_hytx" is then
            // rewritten, and since it takes its own branch the recursion stops after one level.
            if (storeName.equals("SaintStoneII_1_hytx")) {
                slotLevels[0] = hero.level;
                writeRecordStore("Loader_hytx");
            } else if (storeName.equals("SaintStoneII_2_hytx")) {
                slotLevels[1] = hero.level;
                writeRecordStore("Loader_hytx");
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            return false;
        }

        return true;
    }

	/**
	 * Starts a screen transition (paintTransition draws it). false closes the screen over the
	 * loading tip box (scene 22 until it has closed, then back to the scene before); true opens it
	 * again and drops the tip box. The story intro, the loaded game, map loads and the return to
	 * the title all go through here.
	 */
	public static void startTransition(boolean opening) {
		transitionActive = true;

		if(opening){
			GameMenu.reset();
		}else{
			// With storyMode 1 the story text is shown, and with -1 a random tip. Any other
			// value reuses the previous loadingTip.
			if (storyMode == 1) {
				loadingTip = storyText;
			} else if (storyMode == -1) {
				String[] tips = new String[]{"5键攻击魔物，按住可以连续攻击。", "1，3，7，9键可以使用技能和道具。", "0键切换宠物战斗状态。", "*键快速提示当前任务。", "#键切换快捷键组。", "体力增加生命力。", "力量增加攻击力。", "敏捷增加暴击力。", "技能耗费精力，精力会快速回复。", "技能需要一段冷却时间，期间无法使用。", "药水需要一段冷却时间，期间无法使用。", "药水分为快速回复药水和持续恢复药水。", "宠物提升忠诚度后，可以激活附加属性。", "可以在城市的传送水晶间传送。", "冰魔有几率使目标速度减半。", "火魔使目标持续燃烧。", "黄蜂有几率使目标无法战斗。", "石魔有几率使目标无法行动。", "邪蜘蛛有几率击退目标。", "封印蜘蛛有几率使目标无法移动。", "食人花可以穿透目标一定防御力。", "黑蘑古力有几率使目标持续中毒。", "吸血蜂可以吸取目标生命力", "蘑古力自动恢复生命力。", "寄居蟹有几率免疫状态攻击。", "读取进度或死亡后，从城市继续游戏。", "在药水上按0键，再按5键可以叠加药水。"};
				loadingTip = tips[randomRange(0, tips.length-1)];
			}

			GameMenu.showMessage("<圣石记II>", loadingTip, 5, 20, 118, 160, 0xFFFFFF, false);
			setScene(22);
		}
        // The direction is 0 for an opening transition and 1 for a closing one over the tip box.
        transitionDirection = (opening ? 0 : 1);

		transitionActive = true;
        transitionTicks = 0;

		// A new transitionType is drawn only when randomTransition is set; otherwise the
		// earlier type is kept.
		if (randomTransition){
			transitionType = randomRange(0,4);
		}

		// A transitionType of -1 leaves transitionLength unchanged; any other value must be a
		// valid index into transitionLengths.
		if (transitionType != -1){
			transitionLength = transitionLengths[transitionType];
		}
	}

    /**
     * Draws one frame of the active transition, then advances it. When a closing transition
     * (direction 1) passes its length, it performs the queued map load or the return to the menu.
     * When an opening transition passes its length, it ends the transition.
     */
    private void paintTransition(Graphics graphics) {
        if (transitionActive) {
            Overlay.resetClip(graphics);
            switch (transitionType) {
                case 0:
                    {
                        // grid of squares growing or shrinking
                        int size;
                        if (transitionDirection == 0) {
                            // Cells are 24px and the grid is 6x7 (144x168), so it covers the whole
                            // screen. With length 10 and frame 5 the size is 12, offset by
                            // (24-12)/2 = 6 so each square stays centred in its cell.
                            size = 24 * (transitionLength - transitionTicks) / transitionLength;
                        } else {
                            size = 24 * transitionTicks / transitionLength;
                        }
                        for (int row = 6; row >= 0; row--) {
                            for (int col = 5; col >= 0; col--) {
                                ColorMath.fillHighlight(graphics, col * 24 + (24 - size) / 2, row * 24 + (24 - size) / 2, size, size, transitionColor);
                            }
                        }
                        break;
                    }
                case 1:
                    {
                        // bars closing from top and bottom
                        int barHeight;
                        if (transitionDirection == 0) {
                            // At frame 0 each bar is 160*10/20+1 = 81 for length 10. The +1 makes
                            // the two bars overlap, so integer rounding never leaves a seam.
                            barHeight = 160 * (transitionLength - transitionTicks) / (transitionLength << 1) + 1;
                        } else {
                            barHeight = 160 * transitionTicks / (transitionLength << 1) + 1;
                        }
                        ColorMath.fillHighlight(graphics, 0, 0, 128, barHeight, transitionColor);
                        ColorMath.fillHighlight(graphics, 0, 160 - barHeight, 128, barHeight, transitionColor);
                        break;
                    }
                case 2:
                    {
                        // bars closing from left and right
                        int barWidth;
                        if (transitionDirection == 0) {
                            // Each bar is at most 64 wide, so at frame 0 the two bars meet exactly
                            // at x = 128/2.
                            barWidth = 128 * (transitionLength - transitionTicks) / (transitionLength << 1);
                        } else {
                            barWidth = 128 * transitionTicks / (transitionLength << 1);
                        }
                        ColorMath.fillHighlight(graphics, 0, 0, barWidth, 160, transitionColor);
                        ColorMath.fillHighlight(graphics, 128 - barWidth, 0, barWidth, 160, transitionColor);
                        break;
                    }
                case 3:
                    // horizontal blinds, each row delayed by one frame
                    for (int row = 0; row <= 10; row++) {
                        // Row r starts r frames late, and the divisor length-10 makes the last row
                        // (10) fill exactly when frame reaches length. With length 26, row 2 and
                        // frame 10, the height is 16*8/16 = 8. Eleven 16px rows cover 176 >= 160.
                        int height = 16 * (transitionTicks - row) / (transitionLength - 10);
                        if (transitionDirection == 0) {
                            ColorMath.fillHighlight(graphics, 0, (row << 4) + height, 128, 16 - height, transitionColor);
                        } else {
                            ColorMath.fillHighlight(graphics, 0, row << 4, 128, height, transitionColor);
                        }
                    }
                    break;
                case 4:
                    // vertical blinds, each column delayed by one frame
                    for (int col = 0; col <= 11; col++) {
                        // The same staggering as the rows: twelve 12px columns cover 144 >= 128,
                        // and the divisor length-11 lets column 11 finish at frame == length.
                        int width = 12 * (transitionTicks - col) / (transitionLength - 11);
                        if (transitionDirection == 0) {
                            ColorMath.fillHighlight(graphics, col * 12 + width, 0, 12 - width, 160, transitionColor);
                        } else {
                            ColorMath.fillHighlight(graphics, col * 12, 0, width, 160, transitionColor);
                        }
                    }
                    break;
                case 5:
                    {
                        // alpha fade
                        int alpha;
                        if (transitionDirection == 0) {
                            alpha = 255 * (transitionLength - transitionTicks) / transitionLength;
                        } else {
                            alpha = 255 * transitionTicks / transitionLength;
                        }
                        // The frame can pass length by up to one step before completion is
                        // detected, so alpha can fall outside 0..255 and is clamped here.
                        if (alpha < 0) {
                            alpha = 0;
                        } else if (alpha > 255) {
                            alpha = 255;
                        }
                        // Packs ARGB: alpha in the top byte, the colour's low 24 bits below. Alpha
                        // 128 on black gives 0x80000000.
                        ColorMath.fillHighlight(graphics, 0, 0, 128, 160, alpha << 24 | transitionColor & 0xffffff);
                        break;
                    }
                case 6:
                    {
                        // centred ellipse growing or shrinking
                        int arcWidth;
                        int arcHeight;
                        if (transitionDirection == 0) {
                            // At frame 0 the ellipse is 192x240, i.e. 1.5 times the screen. A
                            // screen corner at (64,80) from the centre gives (64/96)^2 +
                            // (80/120)^2 = 0.89 < 1, so the full ellipse covers the screen.
                            arcWidth = 384 * (transitionLength - transitionTicks) / (transitionLength << 1);
                            arcHeight = 480 * (transitionLength - transitionTicks) / (transitionLength << 1);
                        } else {
                            arcWidth = 384 * transitionTicks / (transitionLength << 1);
                            arcHeight = 480 * transitionTicks / (transitionLength << 1);
                        }
                        graphics.setColor(transitionColor);
                        // Shift binds looser than minus, so this is (128 - arcWidth) >> 1. That
                        // centres the ellipse even when it is wider than the screen and x goes
                        // negative.
                        graphics.fillArc(128 - arcWidth >> 1, 160 - arcHeight >> 1, arcWidth, arcHeight, 0, 360);
                        break;
                    }
                default:
                    // An unknown type jumps straight to the end, so the transition completes on
                    // the next frame instead of drawing nothing for its whole length.
                    transitionTicks = transitionLength;
                    break;
            }
            // Short transitions (length 8 or less) start showing the menu after 4 frames, longer
            // ones after 8.
            if (transitionDirection == 1 && transitionTicks > (transitionLength > 8 ? 8 : 4)) {
                Overlay.resetClip(graphics);
                GameMenu.render(graphics);
            }
            Overlay.resetClip(graphics);
            ColorMath.drawText(graphics, "\u8f7d\u5165\u4e2d...", 10357518, 0, 98, 130, 16, 1, 170, Graphics.TOP | Graphics.RIGHT);
            // Completion needs frame > length, so the fully covered frame (frame == length) is
            // always drawn once first.
            if (transitionTicks > transitionLength) {
                if (transitionDirection == 1) {
                    if (gameState == 22) {
                        setScene(previousGameState);
                    }
                    if (mapChangePending) {
                        // unload the current map and load the requested one
                        mapChangePending = false;
                        short mapId = pendingMapId;
                        short entryX = pendingEntryX;
                        short entryY = pendingEntryY;
                        // Keys are cleared before and after loading so presses made during the
                        // load do not act on the new map.
                        clearAllInput();
                        Sprite.clear();
                        groundDropCount = 0;
                        if (enemies != null) {
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i].dispose();
                            }
                        }
                        this.targetEnemy = null;
                        enemies = null;
                        hero.target = null;
                        hero.clearMapReferences();
                        hero.clearEffects();
                        tilesetImageA = null;
                        tilesetImageB = null;
                        tileLayers = null;
                        collisionData = null;
                        hero.unloadImages();
                        Overlay.clear();
                        // Every reference to the old map is dropped before this collection so the
                        // new map's images and data can be allocated.
                        System.gc();
                        hero.setActive(false);
                        currentMapId = mapId;
                        // Records the mounted state from before the load, because the next line
                        // overwrites it with the requested one.
                        savedMounted = hero.mounted;
                        // The 144x176 off-screen buffer is created once and kept across map loads.
                        // Only the return to the menu releases it.
                        if (bufferImage == null) {
                            bufferWidth = 144;
                            bufferHeight = 176;
                            backBuffer = (bufferImage = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
                            bufferReady = true;
                        }
                        GameData.refresh = true;
                        hero.mounted = pendingMounted;
                        Sprite.loadSet(mapId);
                        loadMap(mapId);
                        createBuffer();
                        clearEnemySpriteList();
                        initQuestMarks();
                        loadTiles(Sprite.tileSetId);
                        refreshUnits();
                        initTriggers();
                        if (party == null) {
                            party = new Actor[2];
                        }
                        party[0] = hero;
                        party[1] = null;
                        endingDelay = 0;
                        hero.enter(Sprite.entries[0]);
                        hero.getSprite().linked = pendingLinked;
                        // An entry of (-1,-1) means "use the start position of the stage's first
                        // entry".
                        if (entryX == -1 && entryY == -1) {
                            hero.setPosition(Sprite.entries[0].startX, Sprite.entries[0].startY);
                        } else {
                            hero.setPosition(entryX, entryY);
                        }
                        hero.facing = 0;
                        if (hero.mounted) {
                            hero.mount();
                        }
                        setCameraTarget(hero.getSprite(), false, true);
                        edgeScrollMode = false;
                        initCamera();
                        updateCamera();
                        enterCurrentZone();
                        spawnMonsters(enemySpriteCount, enemySpriteIndices);
                        clearMonsterFlags();
                        startTransition(true);
                        clearAllInput();
                        resetTimers();
                        changeMusic(pendingMusicTrack);
                        if (tutorialMode) {
                            tutorialMode = false;
                            startEvent(0, 0);
                            runScript(scriptSlots[0]);
                        }
                    }
                    if (returnToTitle) {
                        // release the game and return to the menu
                        returnToTitle = false;
                        resetTimers();
                        currentTrack = -1;
                        dialogOpen = false;
                        GameMenu.reset();
                        scriptVm.release();
                        scriptVm = null;
                        fullImageB = null;
                        fontImage = null;
                        smallIconSheet = null;
                        labelGlyphs = null;
                        npcPaths = null;
                        for (int i = 0; i < numberImages.length; i++) {
                            numberImages[i] = null;
                        }
                        for (int i = 0; i < emoteSheets.length; i++) {
                            emoteSheets[i] = null;
                        }
                        iconImage = null;
                        pointerSprite = null;
                        uiSprite = null;
                        actorD = null;
                        titleImage = null;
                        Overlay.clear();
                        Sprite.clear();
                        cameraTarget = null;
                        tilesetImageA = null;
                        tilesetImageB = null;
                        tileLayers = null;
                        collisionData = null;
                        groundDropCount = 0;
                        rewardQueue.removeAllElements();
                        for (int i = 0; i < enemies.length; i++) {
                            enemies[i].dispose();
                        }
                        enemies = null;
                        hero.clearAllState();
                        party = null;
                        hero = null;
                        backBuffer = null;
                        bufferImage = null;
                        bufferReady = false;
                        System.gc();
                        this.loadResources();
                        loadTitleImages();
                        changeMusic(0);
                        setScene(3);
                        this.resetCredits();
                        startProgress[0] = 0;
                        startProgress[1] = 0;
                        startProgress[2] = 0;
                        startProgress[3] = 0;
                        loadStore("Loader_hytx");
                        // A slot value of -1 means empty. animTick is set to 1 only if at least
                        // one slot holds a save.
                        if (slotLevels[0] != -1 || slotLevels[1] != -1) {
                            animTick = 1;
                        }
                        startTransition(true);
                    } else {
                        if (gameState == 7) {
                            startTransition(true);
                            setScene(4);
                        }
                        startProgress[3] = 2;
                        if (scriptReloadPending) {
                            this.loadScript(0);
                        }
                    }
                } else {
                    // An opening transition has finished. storyMode -1 means none is
                    // pending.
                    endTransition();
                    transitionActive = false;
                    storyMode = -1;
                    clearAllInput();
                }
            } else {
                transitionTicks += transitionStep;
            }
            sleep(20);
        }
    }

    /**
     * Replaces any current bubble unconditionally and starts it in the growing mode 0. Text is
     * split at '|': "ab|cd" gives two lines, "|ab" gives an empty first line, and an empty string
     * gives no lines and width 0.
     */
    public static void showBubble(String text, int priority) {
        bubbleLines.removeAllElements();
        bubblePriority = priority;
        bubbleTimer = 0;
        bubbleWidth = 0;
        bubbleOpen = true;
        char[] chars = text.toCharArray();
        int lineStart = 0;
        int w = 0;
        String line = null;
        int pos;
        // split the text into lines at '|'
        for (pos = 0; pos < chars.length; ++pos) {
            if (chars[pos] == '|') {
                line = String.valueOf(chars, lineStart, pos - lineStart);
                bubbleLines.addElement(line);
                if (ColorMath.textWidth(line) > w) {
                    w = ColorMath.textWidth(line);
                }
                // Without this break, a trailing '|' would fall into the end-of-text branch and
                // add an empty last line.
                if (pos >= chars.length - 1) {
                    break;
                }
                lineStart = pos + 1;
            }
            if (pos == chars.length - 1) {
                line = String.valueOf(chars, lineStart, pos - lineStart + 1);
                bubbleLines.addElement(line);
                if (ColorMath.textWidth(line) > w) {
                    w = ColorMath.textWidth(line);
                }
            }
        }
        bubbleMaxWidth = w;
        bubbleStartTick = 0;
        bubbleMode = 0;
    }

    /**
     * Bubble height is 20px per line plus 10, width is the widest line plus 10. Mode 1 sits at y =
     * 5 and is at least 75 wide. Mode 2 sits on the bottom edge. Mode 0 is centred on both axes.
     */
    private static void paintBubble(Graphics graphics) {
        int fullWidth = bubbleMaxWidth + 10;
        int height = 20 * bubbleLines.size() + 10;
        int y;
        int x;
        if (bubbleMode == 1) {
            int promptY = 5;
            y = fullWidth < 75 ? 75 : fullWidth;
            x = 128 - y >> 1;
            fullWidth = y;
            y = promptY;
            bubbleWidth = fullWidth;
        } else if (bubbleMode == 2) {
            y = 160 - height;
            x = 128 - fullWidth >> 1;
            bubbleWidth = fullWidth;
        } else {
            // widen the bubble a step each frame until it is fully open
            bubbleWidth += 8;
            if (bubbleWidth > bubbleMaxWidth) {
                bubbleWidth = fullWidth;
            }
            y = 160 - height >> 1;
            x = 128 - bubbleWidth >> 1;
        }
        int bubbleBgColor = 0xFFFFA1;
        int bubbleTextColor = 0x6F3400;
        GameMenu.drawButton(graphics, x, y, bubbleWidth, height, bubbleBgColor);
        Overlay.drawFrame(graphics, x, y, bubbleWidth, height);
        graphics.setColor(bubbleTextColor);
        graphics.setFont(font);
        for (int i = 0; i < bubbleLines.size(); ++i) {
            // Each line is vertically centred in its 20px row: a font
            // height of 12 gives a 4px offset.
            graphics.drawString((String) bubbleLines.elementAt(i), 64, y + 5 + i * 20 + (20 - ColorMath.fontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        }
        // A skip sets the timer to 30 but hides nothing this frame, because of !bubbleHeld below.
        // The bubble goes on the next frame, when the timer reaches 31.
        if (bubbleHeld) {
            bubbleTimer = 30;
        }
        if (bubbleWidth == fullWidth) {
            ++bubbleTimer;
        }
        // Pinning the timer at 30 keeps the bubble up for as long as this condition or the exit
        // request holds.
        if (gameState == 30 && unlockPromptState != -1 && !purchaseOpen) {
            bubbleTimer = 30;
            return;
        }
        if (communityPromptOpen) {
            bubbleTimer = 30;
            return;
        }
        if (bubbleTimer > 30 && !bubbleHeld) {
            hideBubble();
        }
        bubbleHeld = false;
    }

    private static void hideBubble() {
        bubbleTimer = 0;
        bubbleOpen = false;
        menuBackdropPending = true;
        bubblePriority = 0;
        bubbleLines.removeAllElements();
    }

    private static void dismissBubbleIfTapped() {
        // Only the growing bubble reacts. The first press completes its opening, the second hides
        // it. Keys are then cleared so the same press is not handled again.
        if (bubbleOpen && bubbleMode == 0 && (isKeyJustPressed(65568) || isKeyJustPressed(131072))) {
            if (bubbleWidth < bubbleMaxWidth + 10) {
                bubbleWidth = bubbleMaxWidth + 10;
            } else {
                hideBubble();
            }
            clearAllInput();
        }
    }

    public static void showBubblePrompt(String text) {
        // Prompts go in at priority 1 and never replace a bubble of priority 2 or 3. hideBubble
        // resets the priority to 0.
        if (bubblePriority == 3 || bubblePriority == 2) {
            return;
        }
        showBubble(text, 1);
        bubbleStartTick = 0;
        bubbleMode = 1;
    }

    public static void showBubbleAtPriority(String text, int priority) {
        // An equal priority replaces the current bubble, a lower one is ignored.
        if (priority >= bubblePriority) {
            showBubble(text, priority);
        }
    }

    /**
     * The shadow is drawn one pixel down and one
     * pixel right first, then the text on top.
     */
    private static void drawShadowedText(Graphics graphics, String text, Font font, int x, int y, int color, int shadowColor, int anchor) {
        graphics.setColor(shadowColor);
        graphics.setFont(font);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static void paintTitle(Graphics graphics) {
        fillScreen(graphics, 0);
        Overlay.drawImage(graphics, bannerImage, 0, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void resetCredits() {
        for (int i = 0; i < animCounters.length; i++) {
            animCounters[i] = 0;
        }
        creditsDone = false;
    }

    /**
     * Fills the whole screen but the clip limits paint to the given rectangle. The clip stays set
     * afterwards, so callers must reset it.
     */
    private static void clearRegion(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
    }

    private void paintMenuButtons(Graphics graphics) {
        String[] array = {"\u4ee5\u6e38\u620f\u4f1a\u53cb\uff0c", "\u5171\u540c\u4f53\u4f1a\u5fc3\u5f97\uff01", "\u8fdb\u5165\u73a9\u5bb6\u793e\u533a\uff1f", "(\u672c\u670d\u52a1\u5b8c\u5168\u514d\u8d39)"};
        graphics.setFont(font);
        graphics.setColor(0);
        for (int i = 0; i < array.length; ++i) {
            graphics.drawString(array[i], 64, 57 + i * 20, Graphics.TOP | Graphics.HCENTER);
        }
        Overlay.resetClip(graphics);
        graphics.setColor(65280);
        // The anchors put the two soft-key labels in the bottom
        // corners.
        graphics.drawString("\u8fdb\u5165", 1, 159, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString("\u8fd4\u56de", 127, 159, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void paintCredits(Graphics graphics) {
        // The credits show four lines per page. The two halves meet at x = 64 when animCounters[2]
        // = 64 - startOffset. Neither branch runs at exactly that point, which holds the page
        // still while animCounters[3] is 1.
        int startOffset = -(cellSize << 1);
        String[] lines = {"<\u6e38\u620f\u540d\u79f0>", "\u5723\u77f3\u8bb0II\u5047\u9762\u590d\u4ec7", "<\u7248\u672c>",
                "1.0.0", "<\u8fd0\u8425>", "Sample Operator",
                "Group", " ", "<\u63d0\u4f9b\u5546>",
                "Demo Studio", "Works", " ",
                "<\u5ba2\u670d\u7535\u8bdd>", "000-00000000-000", "<\u7f51\u5740>", "www.gamestudio.example"};
        // two halves slide in from opposite sides, pause in the middle, then slide out
        if (animCounters[2] + startOffset < 64) {
            animCounters[2] += 10;
            if (animCounters[2] + startOffset >= 64) {
                animCounters[2] = 64 - startOffset;
                animCounters[3] = 1;
            }
        } else if (animCounters[2] + startOffset > 64) {
            animCounters[2] += 10;
            if (animCounters[2] + startOffset > 128) {
                animCounters[2] = 0;
                // After the last page the credits reset and return to state 3.
                if ((animTick += 4) >= lines.length) {
                    resetCredits();
                    setScene(3);
                    animTick = 0;
                    return;
                }
            }
        }
        int row = 0;
        for (int line = animTick; line < 4 + animTick; line++) {
            if (line < lines.length) {
                drawCreditLine(graphics, lines[line], startOffset + animCounters[2], 51 + row * 20, 0);
                drawCreditLine(graphics, lines[line], 128 - startOffset - animCounters[2], 51 + row * 20, 1);
            }
            row++;
        }
        if (animCounters[3] == 1) {
            animCounters[4]++;
            // The pause lasts 51 frames. Setting the offset one past centre then sends both halves
            // into the outgoing branch.
            if (animCounters[4] > 50) {
                animCounters[4] = 0;
                animCounters[3] = 0;
                animCounters[2] = 64 - startOffset + 1;
            }
        }
    }

    private static void drawCreditLine(Graphics graphics, String text, int x, int y, int half) {
        // This is fontHeight/2 rounded up. A 13px font gives 7, so the two 7px clips cover 14 rows
        // and no glyph row is lost.
        int halfHeight = ColorMath.fontHeight % 2 == 0 ? ColorMath.fontHeight >> 1 : (ColorMath.fontHeight >> 1) + 1;
        graphics.setFont(font);
        graphics.setColor(0);
        // half 0 draws the upper half of the glyphs, half 1 the lower half
        if (half == 0) {
            graphics.setClip(0, y, 128, halfHeight);
        } else {
            graphics.setClip(0, y + halfHeight, 128, halfHeight);
        }
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawTitle(Graphics g, String title) {
        Overlay.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        // Opening: a white bar grows 2 pixels per frame, centred on the 26-pixel title strip. At
        // 10 it starts at y 9. Resetting animCounters[1] makes the window below reopen afterwards.
        if (animCounters[0] < 20) {
            animCounters[0] += 2;
            g.setColor(0xffffff);
            g.fillRect(0, 1 + ((26 - animCounters[0]) >> 1), 128, animCounters[0]);
            animCounters[1] = 0;
            return;
        }
        animCounters[0] = 26;
        // Colors use the offset from before this frame's update, which stays within 0 to 93. Blue
        // therefore peaks at exactly 255 and no channel passed to setColor exceeds 255.
        int red = 102 + titleWave;
        int green = 127 + titleWave;
        int blue = 162 + titleWave;
        // 标题栏颜色来回渐变
        if (titleRising) {
            titleWave += 2;
            // Once blue would reach 255, the offset is pinned at 93 and starts falling.
            if (162 + titleWave >= 255) {
                titleWave = 93;
                titleRising = false;
            }
        } else {
            titleWave -= 2;
            if (titleWave <= 0) {
                titleWave = 0;
                titleRising = true;
            }
        }
        Overlay.resetClip(g);
        g.setColor(4214121);
        g.fillRect(0, 1, 128, 26);
        g.setColor(red, green, blue);
        g.fillRect(0, 5, 128, 18);
        g.setColor(2367244);
        g.drawLine(0, 2, 128, 2);
        g.drawLine(0, 25, 128, 25);
        g.setColor(13292760);
        g.drawLine(0, 4, 128, 4);
        drawGradientBar(g, red, green, blue, 84, 5, 64, 18, 0);
        drawGradientBar(g, red, green, blue, 0, 5, 68, 18, 1);
        drawShadowedText(g, title, font, 64, 23 - ((20 - lineHeight) >> 1), 0x000000, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
        if (gameState == 11) {
            // The window grows 5 pixels per frame, taking 25 frames to reach its full 125.
            if (animCounters[1] < 125) {
                animCounters[1] += 5;
                drawWindowFrame(g, 0, 31, 128, animCounters[1], 13292760);
                return;
            }
            animCounters[1] = 125;
            drawWindowFrame(g, 0, 31, 128, animCounters[1], 13292760);
            Overlay.resetClip(g);
            String[] labels = {"声音", "按键设置", "恢复默认"};
            for (int i = 0; i < labels.length; i++) {
                int color = 0;
                if (subMenuCursor == i) {
                    color = 13565952;
                }
                if (i == 0) {
                    drawShadowedText(g, labels[i], font, 37, 56 + i * 30, color, 13027014, Graphics.TOP | Graphics.RIGHT);
                } else {
                    drawShadowedText(g, labels[i], font, 64, 56 + i * 30, color, 13027014, Graphics.TOP | Graphics.HCENTER);
                }
            }
            drawShadowedText(g, "开", font, 64 + cellSize, 56, soundEnabled ? 0 : 10985087, 0xffffff, Graphics.TOP | Graphics.LEFT);
            drawShadowedText(g, "关", font, 64 + cellSize * 3, 56, !soundEnabled ? 0 : 10985087, 0xffffff, Graphics.TOP | Graphics.LEFT);
            if (animTick == 2) {
                drawShadowedText(g, "恢复默认按键？", font, 64, 136, 13565952, 13027014, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        if (gameState == 13) {
            drawWindowFrame(g, 0, 31, 128, 125, 13292760);
            // The keypad grid with the cursor on subMenuCursor; once a key is picked, animTick names
            // the action it goes to.
            String keys = "123456789*0#";
            for (int i = 0; i < 12; i++) {
                drawShadowedText(g, keys.substring(i, i + 1), font, 34 + i % 3 * 30, 38 + i / 3 * 22, subMenuCursor == i ? 13565952 : 0, 13027014, Graphics.TOP | Graphics.HCENTER);
            }
            if (animTick >= 0) {
                drawShadowedText(g, "< " + actionNames[animTick] + " >", font, 64, 130, 13565952, 13027014, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        if (gameState == 15) {
            if (animCounters[1] < 125) {
                animCounters[1] += 5;
                drawWindowFrame(g, 0, 31, 128, animCounters[1], 13292760);
                return;
            }
            animCounters[1] = 125;
            drawWindowFrame(g, 0, 31, 128, animCounters[1], 13292760);
            // 以该行文字的宽度居中对齐帮助文本
            char[] chars = new char["当毁灭魔王即将冲破".length()];
            System.arraycopy("当毁灭魔王即将冲破".toCharArray(), 0, chars, 0, chars.length);
            // Every help line starts at the x that centres this sample line, so all lines share
            // one left edge.
            int textX = 64 - (font.charsWidth(chars, 0, chars.length) >> 1);
            String[][] pages = getHelpText();
            g.setFont(font);
            g.drawString("/", 64, 36, Graphics.TOP | Graphics.HCENTER);
            // The page number is shown 1-based, right of the centred slash. animTick must be a
            // valid index into pages.
            g.drawString("< " + (animTick + 1), 64 - (cellSize >> 1), 36, Graphics.TOP | Graphics.RIGHT);
            g.drawString("" + subMenuCursor + " >", 64 + (cellSize >> 1), 36, Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            for (int i = 0; i < pages[animTick].length; i++) {
                g.drawString(pages[animTick][i], textX, 56 + i * 20, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (gameState == 16) {
            if (animCounters[1] < 125) {
                animCounters[1] += 5;
                drawWindowFrame(g, 0, 31, 128, animCounters[1], 13292760);
                return;
            }
            animCounters[1] = 125;
            drawWindowFrame(g, 0, 31, 128, animCounters[1], 13292760);
            paintCredits(g);
            return;
        }
        if (gameState == 19) {
            if (animCounters[1] < 125) {
                animCounters[1] += 5;
                drawWindowFrame(g, 0, 31, 128, animCounters[1], 13292760);
                return;
            }
            animCounters[1] = 125;
            drawWindowFrame(g, 0, 31, 128, animCounters[1], 13292760);
            paintMenuButtons(g);
            return;
        }
        if (gameState == 12) {
            // Panels slide in 20 pixels per frame, the second only after the first stops at 103.
            // They end at x 25 and 50.
            if (animCounters[1] < 103) {
                animCounters[1] += 20;
            } else {
                animCounters[1] = 103;
                if (animCounters[2] < 103) {
                    animCounters[2] += 20;
                } else {
                    animCounters[2] = 103;
                }
            }
            int swapOffsetX = 0;
            int swapOffsetY = 0;
            // A nonzero animCounters[3] runs a five-step swap: the panels move apart by 5 across
            // and 8 down per step while their colors cross. At step 5 the first panel's
            // 114,143,155 and the second's 214,243,255 have traded. animCounters[4] then flips, so
            // the slots change places.
            if (animCounters[3] > 0) {
                swapOffsetX = 5 * animCounters[3];
                swapOffsetY = 8 * animCounters[3];
                animCounters[3]++;
                if (animCounters[3] > 5) {
                    animCounters[3] = 0;
                    animCounters[4] = 1 - animCounters[4];
                    swapOffsetX = 0;
                    swapOffsetY = 0;
                }
            }
            // animCounters[4] is only 0 or 1, so slotLevels needs at least two entries. Slot
            // labels are 1 and 2.
            drawSaveSlotPanel(g, 128 - animCounters[1] + swapOffsetX, swapOffsetY + 56, slotLevels[animCounters[4]], animCounters[4] + 1, animCounters[3] != 0 ? 214 - 20 * animCounters[3] : 255, animCounters[3] != 0 ? 243 - 20 * animCounters[3] : 255, animCounters[3] != 0 ? 255 - 20 * animCounters[3] : 255);
            drawSaveSlotPanel(g, 153 - animCounters[2] - swapOffsetX, 96 - swapOffsetY, slotLevels[1 - animCounters[4]], 1 - animCounters[4] + 1, 114 + 20 * animCounters[3], 143 + 20 * animCounters[3], 155 + 20 * animCounters[3]);
        }
    }

    /**
     * Draws a 128 by 26 slot panel at x, y. A level of -1 shows the slot as empty; otherwise the
     * label is followed by level drawn as a number.
     */
    private void drawSaveSlotPanel(Graphics g, int x, int y, int level, int slotNumber, int red, int green, int blue) {
        Overlay.resetClip(g);

        g.setColor(4214121);
        g.fillRect(x, y, 128, 26);

        g.setColor(red, green, blue);
        g.fillRect(x + 1, y + 4, 126, 18);

        g.setColor(2367244);
        // 上边框
        g.drawLine(x + 1, y + 1, x + 128 - 2, y + 1);
        // 下边框：从 y+26-2（画在最下面）
        g.drawLine(x + 1, y + 26 - 2, x + 128 - 2, y + 26 - 2);

        // 分界线（放在边框之间）
        g.setColor(13292760);
        g.drawLine(x + 1, y + 3, x + 128 - 2, y + 3);


        g.setColor(0);
        g.drawRect(x - 1, y - 1, 128 + 1, 26 + 1);

        if (level == -1) {
            drawShadowedText(g,
                    "<" + slotNumber + ">" + "< 空 >",
                    font, x + 51, y + 26 - 4, 0x000000, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        drawShadowedText(g,
                "<" + slotNumber + ">" + "等级 ",
                font, x + 51, y + 26 - 4, 0x000000, 0xffffff, Graphics.BOTTOM | Graphics.RIGHT);
        GameMenu.drawNumber(g, level, x + 51, y + 8, 4, 0);
    }

    private static void drawWindowFrame(Graphics g, int x, int y, int width, int height, int color) {
        Overlay.resetClip(g);

        g.setColor(4214121);
        g.fillRect(0, 0 + 31, 128, height);

        g.setColor(color);
        // For heights of 8 or less the inner fill height is zero or negative and nothing is drawn,
        // as on the first 5-pixel frame.
        g.fillRect(0 + 1, 0 + 31 + 4, 126, height - 8);

        g.setColor(2367244);
        g.drawLine(0 + 1, 0 + 31 + 1, 0 + 1 + (126 - 1), 0 + 31 + 1);
        g.drawLine(0 + 1, 0 + 31 + height - 2, 0 + 1 + 126 - 1, 0 + 31 + height - 2);

        g.setColor(13292760);
        g.drawLine(0 + 1, 0 + 31 + 3, 0 + 1 + 126 - 1, 0 + 31 + 3);

        g.setColor(0);
        g.drawRect(0 - 1, 0 + 31 - 1, 128 + 1, height + 1);
    }

    /**
     * Draws strips 3, 4, 5, ... pixels wide, each 10 darker per channel, then fills the rest with
     * the next shade. Direction 0 runs from x rightward, direction 1 from the right edge leftward.
     */
    private void drawGradientBar(Graphics g, int baseR, int baseG, int baseB, int x, int y, int width, int height, int direction) {
        int accumulatedWidth = 0;
        int weight;
        // accumulatedWidth is bumped in the test, so after the loop it includes the strip that did
        // not fit. accumulatedWidth - 3 - weight undoes that. For width 64, nine strips end at 63
        // and the last fill is 1 pixel.
        for (weight = 0; (accumulatedWidth += weight + 3) < width; weight++) {
            g.setColor(clampToZero(baseR - weight * 10), clampToZero(baseG - weight * 10), clampToZero(baseB - weight * 10));
            if (direction == 0) {
                g.fillRect(x + (accumulatedWidth - 3 - weight), y, weight + 3, height);
            } else {
                g.fillRect(x + width - accumulatedWidth, y, weight + 3, height);
            }
        }
        g.setColor(clampToZero(baseR - weight * 10), clampToZero(baseG - weight * 10), clampToZero(baseB - weight * 10));
        if (direction == 0) {
            g.fillRect(x + (accumulatedWidth - 3 - weight), y, width - (accumulatedWidth - 3 - weight), height);
        } else {
            g.fillRect(x, y, width - (accumulatedWidth - 3 - weight), height);
        }
    }

    /**
     * Keeps setColor components from going negative. Bases up to 255 stay in range.
     */
    private static int clampToZero(int a) {
        if (a > 0)
            return a;
        return 0;
    }

    private static void drawEpilogue(Graphics g) {
        String creditText[] = {
            "福瑞斯特大陆和法",
            "尔大陆摆脱了恶魔",
            "的侵略，最终恢复",
            "了原来的生机。在",
            "这个世界上，每个",
            "人都在努力的奋斗",
            "，为了共同的梦想",
            "，在所不辞得付出",
            "着。我们得到的，",
            "就是一次又一次战",
            "胜邪恶的进步..."
        };
        fillScreen(g, 0);
        // Lines start 130 pixels down, 20 pixels apart, and scroll up one pixel per frame, clipped
        // to the top 120 rows.
        int quoteY = 130 - animTick;
        g.setClip(0, 0, 128, 120);
        g.setFont(font);
        for (int line = 0; line < creditText.length; line++) {
            int y = quoteY + line * 20;
            // Above y 100 each channel loses 3 per pixel: y 90 gives 0xE1E1E1, and at y 15 or
            // above the line is black.
            int fade = 100 - y;
            if (fade <= 0)
                g.setColor(0xffffff);
            else if (fade * 3 < 255)
                g.setColor(0xffffff - fade * 3 - fade * 3 * 256 - fade * 3 * 256 * 256);
            else
                g.setColor(0);
            g.drawString(creditText[line], 64, y, Graphics.TOP | Graphics.HCENTER);
        }
        // The end comes at 11 lines × 20 + 50 = 270 frames. animTick stops there, so the end
        // actions run only once.
        if (animTick < (creditText.length * 20) + 50) {
            animTick++;
            if (animTick == (creditText.length * 20) + 50) {
                subMenuCursor = -1;
                returnToTitle = true;
                startTransition(false);
            }
        }
    }

    /**
     * Returns the stored row itself, so writes by the caller change labelGlyphs.
     */
    public static short[] getShortRow(int row) {
        return labelGlyphs[row];
    }

    public static final InputStream openResource(String name) {
        // Resolved through String's class, so a name without a leading slash is looked up relative
        // to that class's package.
        return name.getClass().getResourceAsStream(name);
    }

    public static Image loadPackedImage(String name) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream("/sc.hy".getClass().getResourceAsStream(name));
            int length = dis.readInt();
            // The buffer is length + 48 bytes: 41 built header bytes, the payload minus its own
            // 5-byte header, then a 12-byte IEND chunk. For length 100 that is 148 bytes.
            byte[] data = new byte[length - 5 + 53];
            // The payload lands at offset 36, so width, height and palette count are read from
            // bytes 36 to 40 before the PLTE length and type written at 33 and 37 overwrite them.
            dis.readFully(data, 36, length);
            short w = readShortBE(data, 36);
            short h = readShortBE(data, 38);
            // Each palette entry is three bytes, so a count of 16 gives a PLTE length of 48.
            int paletteLength = (data[40] & 0xff) * 3;
            // 拼出 PNG 文件头、IHDR、PLTE 与 IEND 块
            writeBigEndianInt(data, 0, -1991225785);
            writeBigEndianInt(data, 4, 218765834);
            writeBigEndianInt(data, 8, 13);
            writeBigEndianInt(data, 12, 1229472850);
            writeBigEndianInt(data, 16, w);
            writeBigEndianInt(data, 20, h);
            data[24] = 8;
            // Bytes 25 to 28 hold color type 3, an indexed palette, followed by zero compression,
            // filter and interlace methods.
            writeBigEndianInt(data, 25, 50331648);
            byte[] iHDR = buildHeaderBytes(w, h);
            // The IHDR CRC covers the chunk type and its 13 data bytes, so buildHeaderBytes must
            // produce exactly the bytes written at offsets 12 to 28.
            long crc32 = crc32(iHDR, iHDR.length);
            writeBigEndianInt(data, 29, (int) crc32);
            writeBigEndianInt(data, 33, paletteLength);
            writeBigEndianInt(data, 37, 1347179589);
            // The last 12 bytes form a zero-length IEND chunk with its fixed CRC.
            writeBigEndianInt(data, data.length - 12, 0);
            writeBigEndianInt(data, data.length - 8, 1229278788);
            writeBigEndianInt(data, data.length - 4, -1371381630);
            Image img = Image.createImage(data, 0, data.length);
            return img;

        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            // Callers get null when reading fails and must check for it.
            return null;
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    // 构造用于计算 CRC 的 IHDR 块类型与内容（17 字节）
    private static byte[] buildHeaderBytes(int width, int height) {
        byte[] iHDR = new byte[17];
        writeBigEndianInt(iHDR, 0, 1229472850);
        writeBigEndianInt(iHDR, 4, width);
        writeBigEndianInt(iHDR, 8, height);
        iHDR[12] = 8;
        writeBigEndianInt(iHDR, 13, 50331648);
        return iHDR;
    }

    // 辅助方法：大端序写入 int
    private static void writeBigEndianInt(byte[] arr, int off, int value) {
        // Needs off + 3 inside arr. The byte casts keep only the low eight bits of each shift.
        arr[off]   = (byte)(value >>> 24);
        arr[off+1] = (byte)(value >>> 16);
        arr[off+2] = (byte)(value >>> 8);
        arr[off+3] = (byte)value;
    }

    private static int getTile(int x, int y) {
        try {
            // Coordinates outside the map read as tile 0, so the map edge limits moves the same
            // way tiles 0 and 1 do. A failed read gives -1, which counts as neither.
            if (x < 0 || x > mapWidth - 1 || y < 0 || y > mapHeight - 1)
                return 0;
            else
                return collisionData[x + y * mapWidth];
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * The low four bits of lastMove are a phase. Phase 0 tries corner sliding. Every retry passes lastMove
     * | 1, which makes the phase nonzero, so recursion goes at most one level deeper.
     */
    private int chooseMoveLeft(Sprite sprite, int lastMove) {
        int phase = lastMove & 0xf;
        // When leftOffset already covers the whole step, the sprite moves its full speed without
        // checking the next column.
        if (leftOffset >= sprite.speed) {
            return resolveMove(sprite, sprite.speed, 12288, lastMove | 1);
        }
        if (phase == 0) {
            if ((topOffset == 0 && bottomOffset == 16)
                    || (topOffset <= splitLine && bottomOffset >= splitLine)) {
                return chooseMoveLeft(sprite, lastMove | 1);
            }
            // With both values below splitLine: if the cell beside bottomTile is 0 or 1 and no
            // scanned row holds 0 or 1, the sprite slides up instead.
            if (topOffset < splitLine && bottomOffset < splitLine) {
                int tile = getTile(leftTile - 1, bottomTile);
                if (tile == 1 || tile == 0) {
                    boolean allEmpty = true;
                    int count = bottomTile - topTile;
                    for (int i = 0; i < count; i++) {
                        tile = getTile(leftTile - 1, topTile + i);
                        if (tile == 1 || tile == 0) {
                            allEmpty = false;
                            break;
                        }
                    }
                    // A count of 0 means the sprite spans one row, so there is nothing to slide
                    // around.
                    if (allEmpty && count != 0)
                        return tryMoveUp(sprite, lastMove | 1);
                }
                return chooseMoveLeft(sprite, lastMove | 1);
            }
            // Mirror case. The cell beside topTile decides, and the sprite slides down.
            if (topOffset > splitLine && bottomOffset > splitLine) {
                int tile = getTile(leftTile - 1, topTile);
                int count = bottomTile - topTile;
                if (tile == 1 || tile == 0) {
                    boolean allEmpty = true;
                    for (int i = count; i > 0; i--) {
                        tile = getTile(leftTile - 1, bottomTile - 1 + i);
                        if (tile == 1 || tile == 0) {
                            allEmpty = false;
                            break;
                        }
                    }
                    if (allEmpty && count != 0)
                        return tryMoveDown(sprite, lastMove | 1);
                }
                return chooseMoveLeft(sprite, lastMove | 1);
            }
            int tile = getTile(leftTile - 1, topTile);
            if (tile == 1 || tile == 0) {
                boolean allEmpty = true;
                int count = bottomTile - topTile;
                for (int i = count; i > 0; i--) {
                    tile = getTile(leftTile - 1, bottomTile - 1 + i);
                    if (tile == 1 || tile == 0) {
                        allEmpty = false;
                        break;
                    }
                }
                if (allEmpty && count != 0)
                    return tryMoveDown(sprite, lastMove | 1);
                return chooseMoveLeft(sprite, lastMove | 1);
            }
            tile = getTile(leftTile - 1, bottomTile);
            if (tile == 1 || tile == 0) {
                boolean allEmpty = true;
                int count = bottomTile - topTile;
                for (int i = 0; i < count; i++) {
                    tile = getTile(leftTile - 1, topTile + i);
                    if (tile == 1 || tile == 0) {
                        allEmpty = false;
                        break;
                    }
                }
                if (allEmpty && count != 0)
                    return tryMoveUp(sprite, lastMove | 1);
                return chooseMoveLeft(sprite, lastMove | 1);
            }
            return chooseMoveLeft(sprite, lastMove | 1);
        }

        // phase != 0 的分支：检查 leftTile-1 列
        int col = leftTile - 1;
        // Checks rows topTile through bottomTile inclusive. Any 0 or 1 cell limits the step to
        // leftOffset.
        for (int i = 0; i < bottomTile - topTile + 1; i++) {
            int tile = getTile(col, topTile + i);
            if (tile == 1 || tile == 0) {
                return resolveMove(sprite, leftOffset, 12288, lastMove);
            }
        }
        return resolveMove(sprite, sprite.speed, 12288, lastMove);

    }

    private int chooseMoveRight(Sprite sprite, int lastMove) {
        int phase = lastMove & 0xf;
        // 16 - rightOffset is the room left before the next column. With rightOffset = 5, a step of up
        // to 11 fits.
        if (16 - rightOffset >= sprite.speed) {
            return resolveMove(sprite, sprite.speed, 16384, lastMove | 1);
        } else if (phase == 0) {
            if ((topOffset == 0 && bottomOffset == 16) || (topOffset <= splitLine && bottomOffset >= splitLine)) {
                return chooseMoveRight(sprite, lastMove | 1);
            } else if (topOffset < splitLine && bottomOffset < splitLine) {
                int tile = getTile(rightTile + 1, bottomTile);
                if (tile == 1 || tile == 0) {
                    boolean allEmpty = true;
                    int count = bottomTile - topTile;
                    for (int i = 0; i < count; ++i) {
                        tile = getTile(rightTile + 1, topTile + i);
                        if (tile == 1 || tile == 0) {
                            allEmpty = false;
                            break;
                        }
                    }
                    if (allEmpty && count != 0) {
                        return tryMoveUp(sprite, lastMove | 1);
                    }
                }
                return chooseMoveRight(sprite, lastMove | 1);
            } else if (topOffset > splitLine && bottomOffset > splitLine) {
                int tile = getTile(rightTile + 1, topTile);
                int count = bottomTile - topTile;
                if (tile == 1 || tile == 0) {
                    boolean allEmpty = true;
                    for (int i = count; i > 0; --i) {
                        tile = getTile(rightTile + 1, bottomTile - 1 + i);
                        if (tile == 1 || tile == 0) {
                            allEmpty = false;
                            break;
                        }
                    }
                    if (allEmpty && count != 0) {
                        return tryMoveDown(sprite, lastMove | 1);
                    }
                }
                return chooseMoveRight(sprite, lastMove | 1);
            }
            int tile = getTile(rightTile + 1, topTile);
            if (tile == 1 || tile == 0) {
                boolean allEmpty = true;
                int count = bottomTile - topTile;
                for (int i = count; i > 0; --i) {
                    tile = getTile(rightTile + 1, bottomTile - 1 + i);
                    if (tile == 1 || tile == 0) {
                        allEmpty = false;
                        break;
                    }
                }
                if (allEmpty && count != 0) {
                    return tryMoveDown(sprite, lastMove | 1);
                }
                return chooseMoveRight(sprite, lastMove | 1);
            }
            tile = getTile(rightTile + 1, bottomTile);
            if (tile == 1 || tile == 0) {
                boolean allEmpty = true;
                int count = bottomTile - topTile;
                for (int i = 0; i < count; ++i) {
                    tile = getTile(rightTile + 1, topTile + i);
                    if (tile == 1 || tile == 0) {
                        allEmpty = false;
                        break;
                    }
                }
                if (allEmpty && count != 0) {
                    return tryMoveUp(sprite, lastMove | 1);
                }
                return chooseMoveRight(sprite, lastMove | 1);
            }
            return chooseMoveRight(sprite, lastMove | 1);
        }
        // Same column check as moving left, with the step limited to 16 - rightOffset.
        for (int i = 0; i < bottomTile - topTile + 1; i++) {
            int tile = getTile(rightTile + 1, topTile + i);
            if (tile == 1 || tile == 0) {
                return resolveMove(sprite, 16 - rightOffset, 16384, lastMove);
            }
        }
        return resolveMove(sprite, sprite.speed, 16384, lastMove);
    }

    // Tiles 0 and 1 block movement.
    private int tryMoveUp(Sprite sprite, int lastMove)
    {
        // The low nibble of lastMove marks that the corner pass is done, and bit 0x10 marks that a
        // side step was already taken.
        int phase = lastMove & 15;

        // topOffset is the top edge's pixel offset inside its tile row; if a whole step of
        // sprite.speed fits before the row boundary, no tile needs checking.
        if (topOffset >= sprite.speed) {
            return this.resolveMove(sprite, sprite.speed, 4096, lastMove | 1);
        }

        if (phase == 0)
        {
            // With both edges on tile borders, or with the edges on either side of splitLine, no
            // corner nudge applies; the retry with bit 1 set checks the tiles straight on.
            if (leftOffset == 0 && rightOffset == 16 || leftOffset <= splitLine && rightOffset >= splitLine)
            {
                return this.tryMoveUp(sprite, lastMove | 1);
            }
            int pivot = topTile - 1;
            // Both edge offsets below splitLine: if the row above is blocked at rightTile but open
            // across the other columns, slide left around the corner instead of stopping.
            if (leftOffset < splitLine && rightOffset < splitLine)
            {
                int rightCornerTile = getTile(rightTile, pivot);
                if (rightCornerTile == 1 || rightCornerTile == 0)
                {
                    boolean allEmpty = true;
                    int diff = rightTile - leftTile;
                    for (int k = 0; k < diff; k++)
                    {
                        int tile = getTile(leftTile + k, pivot);
                        if (tile == 1 || tile == 0)
                        {
                            allEmpty = false;
                            break;
                        }
                    }
                    if (allEmpty && diff != 0)
                    {
                        return this.chooseMoveLeft(sprite, lastMove | 1);
                    }
                }
                return this.tryMoveUp(sprite, lastMove | 1);
            }
            // Mirror case: blocked at leftTile and open elsewhere slides right.
            if (leftOffset > splitLine && rightOffset > splitLine)
            {
                int leftCornerTile = getTile(leftTile, pivot);
                int diff = rightTile - leftTile;
                if (leftCornerTile == 1 || leftCornerTile == 0)
                {
                    boolean allEmpty = true;
                    for (int i = diff; i > 0; i--)
                    {
                        int tile = getTile(rightTile - 1 + i, pivot);
                        if (tile == 1 || tile == 0)
                        {
                            allEmpty = false;
                            break;
                        }
                    }
                    if (allEmpty && diff != 0)
                    {
                        return this.chooseMoveRight(sprite, lastMove | 1);
                    }
                }
                return this.tryMoveUp(sprite, lastMove | 1);
            }
            int leftCornerTile = getTile(leftTile, pivot);
            if (leftCornerTile == 1 || leftCornerTile == 0)
            {
                boolean allEmpty = true;
                int diff = rightTile - leftTile;
                for (int i = diff; i > 0; i--)
                {
                    int tile = getTile(rightTile - 1 + i, pivot);
                    if (tile == 1 || tile == 0)
                    {
                        allEmpty = false;
                        break;
                    }
                }
                if (allEmpty && diff != 0)
                {
                    return this.chooseMoveRight(sprite, lastMove | 1);
                }
            }
            else
            {
                int rightCornerTile = getTile(rightTile, pivot);
                if (rightCornerTile == 1 || rightCornerTile == 0)
                {
                    boolean allEmpty = true;
                    int diff = rightTile - leftTile;
                    for (int k = 0; k < diff; k++)
                    {
                        int tile = getTile(leftTile - 1 + k, pivot);
                        if (tile == 1 || tile == 0)
                        {
                            allEmpty = false;
                            break;
                        }
                    }
                    if (allEmpty && diff != 0)
                    {
                        return this.chooseMoveLeft(sprite, lastMove | 1);
                    }
                }
            }
            return this.tryMoveUp(sprite, lastMove | 1);
        }
        else
        {
            // Any blocking tile in the row above, from leftTile to rightTile inclusive, limits the
            // step to topOffset. Example: top edge at y=37 gives topTile 2 and topOffset 5, so the sprite
            // moves 5 and stops at the row border.
            for (int p = 0; p < rightTile - leftTile + 1; p++)
            {
                int tile = getTile(leftTile + p, topTile - 1);
                if (tile == 1 || tile == 0)
                {
                    return this.resolveMove(sprite, topOffset, 4096, lastMove);
                }
            }
            return this.resolveMove(sprite, sprite.speed, 4096, lastMove);
        }
    }

    private int tryMoveDown(Sprite sprite, int lastMove)
    {
        int phase = lastMove & 15;

        // 16 - bottomOffset is the gap below the bottom edge. Example: bottom edge at 45 gives
        // bottomOffset 13, so the gap is 3.
        if (16 - bottomOffset >= sprite.speed) {
            return this.resolveMove(sprite, sprite.speed, 8192, lastMove | 1);
        }

        if (phase == 0)
        {
            if (leftOffset == 0 && rightOffset == 16 || leftOffset <= splitLine && rightOffset >= splitLine)
            {
                return this.tryMoveDown(sprite, lastMove | 1);
            }
            int pivot = bottomTile + 1;
            if (leftOffset < splitLine && rightOffset < splitLine)
            {
                int rightCornerTile = getTile(rightTile, pivot);
                if (rightCornerTile == 1 || rightCornerTile == 0)
                {
                    boolean allEmpty = true;
                    int diff = rightTile - leftTile;
                    for (int k = 0; k < diff; k++)
                    {
                        int tile = getTile(leftTile - 1 + k, pivot);
                        if (tile == 1 || tile == 0)
                        {
                            allEmpty = false;
                            break;
                        }
                    }
                    if (allEmpty && diff != 0)
                    {
                        return this.chooseMoveLeft(sprite, lastMove | 1);
                    }
                }
                return this.tryMoveDown(sprite, lastMove | 1);
            }
            if (leftOffset > splitLine && rightOffset > splitLine)
            {
                int leftCornerTile = getTile(leftTile, pivot);
                int diff = rightTile - leftTile;
                if (leftCornerTile == 1 || leftCornerTile == 0)
                {
                    boolean allEmpty = true;
                    for (int i = diff; i > 0; i--)
                    {
                        int tile = getTile(rightTile - 1 + i, pivot);
                        if (tile == 1 || tile == 0)
                        {
                            allEmpty = false;
                            break;
                        }
                    }
                    if (allEmpty && diff != 0)
                    {
                        return this.chooseMoveRight(sprite, lastMove | 1);
                    }
                }
                return this.tryMoveDown(sprite, lastMove | 1);
            }
            int leftCornerTile = getTile(leftTile, pivot);
            if (leftCornerTile == 1 || leftCornerTile == 0)
            {
                boolean allEmpty = true;
                int diff = rightTile - leftTile;
                for (int i = diff; i > 0; i--)
                {
                    int tile = getTile(rightTile - 1 + i, pivot);
                    if (tile == 1 || tile == 0)
                    {
                        allEmpty = false;
                        break;
                    }
                }
                if (allEmpty && diff != 0)
                {
                    return this.chooseMoveRight(sprite, lastMove | 1);
                }
            }
            else
            {
                int rightCornerTile = getTile(rightTile, pivot);
                if (rightCornerTile == 1 || rightCornerTile == 0)
                {
                    boolean allEmpty = true;
                    int diff = rightTile - leftTile;
                    for (int k = 0; k < diff; k++)
                    {
                        int tile = getTile(leftTile - 1 + k, pivot);
                        if (tile == 1 || tile == 0)
                        {
                            allEmpty = false;
                            break;
                        }
                    }
                    if (allEmpty && diff != 0)
                    {
                        return this.chooseMoveLeft(sprite, lastMove | 1);
                    }
                }
            }
            return this.tryMoveDown(sprite, lastMove | 1);
        }
        else
        {
            for (int i = 0; i < rightTile - leftTile + 1; i++)
            {
                int tile = getTile(leftTile + i, bottomTile + 1);
                if (tile == 1 || tile == 0)
                {
                    return this.resolveMove(sprite, 16 - bottomOffset, 8192, lastMove);
                }
            }
            return this.resolveMove(sprite, sprite.speed, 8192, lastMove);
        }
    }

    /**
     * Returns baseDir OR-ed with the distance to move; baseDir alone means a zero-length move, and
     * 0 means no move at all.
     */
    private int resolveMove(Sprite sprite, int dist, int baseDir, int lastMove) {
		if (dist == 0) return (dist | baseDir);

		int stepX = 0, stepY = 0;
		// The direction `baseDir` is 0x1000 (up), 0x2000 (down), 0x3000 (left), or 0x4000 (right)
		switch (baseDir)
		{
		case 0x1000:
			stepY = -dist;
			break;
		case 0x2000:
			stepY = dist;
			break;
		case 0x3000:
			stepX = -dist;
			break;
		case 0x4000:
			stepX = dist;
			break;
		default:
			break;
		}

		int targetX = sprite.x + stepX;
		int targetY = sprite.y + stepY;

		candidateCount = 0;

		// Collect the sprites whose boxes overlap the sprite's box at the target position
		for (int i = 0; i < Sprite.spriteCount; i++)
		{
			Sprite other = Sprite.sprites[i];
			// Sprites that belong to the moving hero or to the moving sprite's own enemy never
			// block it.
			if (!other.disabled && !other.equals(sprite)
					&& (sprite.equals(hero.getSprite()) ? !hero.contains(other)
							: sprite.enemyIndex < 0 || !enemies[sprite.enemyIndex].contains(other)))
			{
				System.arraycopy(sprite.animation.getBodyBox(sprite.frame), 0, boxBuffer, 0, boxBuffer.length);
				System.arraycopy(other.animation.getBodyBox(other.frame), 0, secondBoxBuffer, 0, secondBoxBuffer.length);

				setPoint(topLeft, targetX + boxBuffer[0], targetY + boxBuffer[1]);
				setPoint(bottomRight, targetX + boxBuffer[2], targetY + boxBuffer[3]);
				setPoint(otherTopLeft, other.x + secondBoxBuffer[0], other.y + secondBoxBuffer[1]);
				setPoint(otherBottomRight, other.x + secondBoxBuffer[2], other.y + secondBoxBuffer[3]);
				if (!(otherTopLeft[0] == otherBottomRight[0] && otherTopLeft[1] == otherBottomRight[1]) && rectsOverlap(topLeft, bottomRight, otherTopLeft, otherBottomRight))
				{
					candidates[candidateCount] = (short)i;
					candidateCount++;
				}
			}
		}

		setPoint(targetPoint, targetX, targetY);

		for (int k = 0; k < candidateCount; k++)
		{
			Sprite other = Sprite.sprites[candidates[k]];
			// Blocking sprites always stop movement; non-blocking ones only do so under the team
			// rule below.
			if (!other.blocking)
			{
				if (!other.active) {
					continue;
				}
				// Active sprites only block members of another team
				if (!(sprite.team >= 1 && other.team >= 1 && sprite.team != other.team)) {
					continue;
				}
			}

			System.arraycopy(sprite.animation.getBodyBox(sprite.frame), 0, boxBuffer, 0, boxBuffer.length);
			System.arraycopy(other.animation.getBodyBox(other.frame), 0, secondBoxBuffer, 0, secondBoxBuffer.length);

			this.originX = targetPoint[0];
			this.originY = targetPoint[1];
			otherOriginX = other.x;
			otherOriginY = other.y;
			setPoint(topLeft, this.originX + boxBuffer[0], this.originY + boxBuffer[1]);
			setPoint(bottomRight, this.originX + boxBuffer[2], this.originY + boxBuffer[3]);
			setPoint(otherTopLeft, otherOriginX + secondBoxBuffer[0], otherOriginY + secondBoxBuffer[1]);
			setPoint(otherBottomRight, otherOriginX + secondBoxBuffer[2], otherOriginY + secondBoxBuffer[3]);

			// The arithmetic shift halves each extent, rounding down.
			halfDeltaX = bottomRight[0] - topLeft[0] >> 1;
			halfDeltaY = bottomRight[1] - topLeft[1] >> 1;
			otherHalfDeltaX = otherBottomRight[0] - otherTopLeft[0] >> 1;
			otherHalfDeltaY = otherBottomRight[1] - otherTopLeft[1] >> 1;

			centerX = topLeft[0] + halfDeltaX;
			centerY = topLeft[1] + halfDeltaY;
			otherCenterX = otherTopLeft[0] + otherHalfDeltaX;
			otherCenterY = otherTopLeft[1] + otherHalfDeltaY;
			// These hold distances between centers; sumDeltaX - centerDistanceX is the
			// overlap depth on X. Example: half-widths 8 and 6 with centers 10 apart give an
			// overlap of 4.
			centerDistanceX = Math.abs(otherCenterX - centerX);
			centerDistanceY = Math.abs(otherCenterY - centerY);
			sumDeltaX = halfDeltaX + otherHalfDeltaX;
			sumDeltaY = halfDeltaY + otherHalfDeltaY;
			setPoint(centerPoint, centerX, centerY);
			setPoint(otherCenterPoint, otherCenterX, otherCenterY);
			int centerDeltaX = otherCenterPoint[0] - centerPoint[0];
			int centerDeltaY = otherCenterPoint[1] - centerPoint[1];

			// Quadrant of the other sprite's center relative to this sprite's center
			int dir;
			// Other sprite up-right maps to 0x3000, up-left to 0x4000, down-left to 0x1000 and
			// down-right to 0x2000; a center on the same row or column gives 0.
			if (centerDeltaX > 0 && centerDeltaY < 0)
			{
				dir = 12288;
			}
			else if (centerDeltaX < 0 && centerDeltaY < 0)
			{
				dir = 16384;
			}
			else if (centerDeltaX < 0 && centerDeltaY > 0)
			{
				dir = 4096;
			}
			else if (centerDeltaX > 0 && centerDeltaY > 0)
			{
				dir = 8192;
			}
			else
			{
				dir = 0;
			}

			int blockResponse;
			int overlap;
			switch (baseDir)
			{
			case 0x1000:
				// Moving up
				overlap = otherBottomRight[1] - topLeft[1] + 1;
				// Partial overlap shortens the step so the sprite stops short of the other box.
				// Example: speed 4 and overlap 3 allow a move of 1. Deeper contact with a shallow
				// side overlap (below splitLine) turns into a side step away from the other
				// sprite.
				if (overlap < sprite.speed)
				{
					blockResponse = sprite.speed - overlap;
				}
				else if (dir == 12288 && (sumDeltaX - centerDistanceX) < splitLine)
				{
					blockResponse = 12288;
				}
				else if (dir == 16384 && (sumDeltaX - centerDistanceX) < splitLine)
				{
					blockResponse = 16384;
				}
				else
				{
					blockResponse = 0;
				}
				break;
			case 0x2000:
				// Moving down
				overlap = bottomRight[1] - otherTopLeft[1] + 1;
				if (overlap < sprite.speed)
				{
					blockResponse = sprite.speed - overlap;
				}
				else if (dir == 4096 && (sumDeltaX - centerDistanceX) < splitLine)
				{
					blockResponse = 16384;
				}
				else if (dir == 8192 && (sumDeltaX - centerDistanceX) < splitLine)
				{
					blockResponse = 12288;
				}
				else
				{
					blockResponse = 0;
				}
				break;
			case 0x3000:
				// Moving left
				overlap = otherBottomRight[0] - topLeft[0] + 1;
				if (overlap < sprite.speed)
				{
					blockResponse = sprite.speed - overlap;
				}
				else if (dir == 16384 && (sumDeltaY - centerDistanceY) < splitLine)
				{
					blockResponse = 8192;
				}
				else if (dir == 4096 && (sumDeltaY - centerDistanceY) < splitLine)
				{
					blockResponse = 4096;
				}
				else
				{
					blockResponse = 0;
				}
				break;
			case 0x4000:
				// Moving right
				overlap = bottomRight[0] - otherTopLeft[0] + 1;
				if (overlap < sprite.speed)
				{
					blockResponse = sprite.speed - overlap;
				}
				else if (dir == 12288 && (sumDeltaY - centerDistanceY) < splitLine)
				{
					blockResponse = 8192;
				}
				else if (dir == 8192 && (sumDeltaY - centerDistanceY) < splitLine)
				{
					blockResponse = 4096;
				}
				else
				{
					blockResponse = 0;
				}
				break;
			default:
				blockResponse = 0;
				break;
			}

			if (blockResponse != -1)
			{
				// A side step is only tried once
				if ((lastMove & 0xf0) == 16)
				{
					// Bit 0x10 means a side step was already taken, so no further side step is
					// chosen here.
					if (blockResponse == 0) return baseDir;
					return blockResponse | baseDir;
				}
				// A nonzero low nibble means blockResponse is a shortened distance, not a direction code.
				if ((blockResponse & 15) != 0)
				{
					return blockResponse | baseDir;
				}
				int nextMove = lastMove | 0x10;
				// Otherwise blockResponse names a side-step direction; the call carries bit 0x10 so the side
				// step cannot chain.
				if (blockResponse == 16384)
				{
					return chooseMoveRight(sprite, nextMove);
				}
				if (blockResponse == 12288)
				{
					return chooseMoveLeft(sprite, nextMove);
				}
				if (blockResponse == 4096)
				{
					return tryMoveUp(sprite, nextMove);
				}
				if (blockResponse == 8192)
				{
					return tryMoveDown(sprite, nextMove);
				}
				// Contact with no side step available leaves the sprite where it is.
				return 0;
			}
		}
		// Only reached when every candidate was skipped, so the full distance stands.
		return dist | baseDir;
	}

    public final int computeMove(Sprite sprite, int dir)
    {
        System.arraycopy(sprite.animation.getBodyBox(sprite.frame), 0, boxBuffer, 0, boxBuffer.length);
        // Tiles are 16 pixels, so >> 4 gives the tile index and & 0xf the offset within it.
        leftTile = (sprite.x + boxBuffer[0]) >> 4;
        leftOffset = (sprite.x + boxBuffer[0]) & 0xf;
        int rawRightOffset = (sprite.x + boxBuffer[2]) & 0xf;
        // An edge that lies exactly on a tile border belongs to the tile before it. Example: a
        // right edge at 48 gives rightTile 2 and rightOffset 16, not tile 3 with offset 0.
        rightTile = ((sprite.x + boxBuffer[2]) >> 4) + (rawRightOffset == 0 ? -1 : 0);
        rightOffset = rawRightOffset == 0 ? 16 : rawRightOffset;
        topTile = (sprite.y + boxBuffer[1]) >> 4;
        topOffset = (sprite.y + boxBuffer[1]) & 0xf;
        int rawBottomOffset = (sprite.y + boxBuffer[3]) & 0xf;
        bottomTile = ((sprite.y + boxBuffer[3]) >> 4) + (rawBottomOffset == 0 ? -1 : 0);
        bottomOffset = rawBottomOffset == 0 ? 16 : rawBottomOffset;

        // Direction codes are 0 up, 1 down, 2 left and 3 right; any other value returns 0.
        if (dir == 3) { // Move right
            return this.chooseMoveRight(sprite, 0);
        }
        if (dir == 2) { // Move left
            return this.chooseMoveLeft(sprite, 0);
        }
        if (dir == 0) { // Move up
            return this.tryMoveUp(sprite, 0);
        }
        if (dir == 1) { // Move down
            return this.tryMoveDown(sprite, 0);
        }
        return 0;
    }

	private static void setPoint(short[] pt, int x, int y) {
		// The short cast keeps only the low 16 bits of each coordinate.
		pt[0] = (short)x; pt[1] = (short)y;
	}

    /**
     * Most menu scenes end with clearAllInput() before breaking. The level-up branch of the play scene
     * returns early and skips every layer drawn after the switch for that frame.
     */
    protected final void paint(Graphics g) {
        // The base translation is captured once and restored at the top of every frame. A
        // translation left from the previous frame, such as the shake offset, therefore never adds
        // up.
        if (firstPaint) {
            firstPaint = false;
            baseTranslateX = g.getTranslateX();
            baseTranslateY = g.getTranslateY();
        }
        screenGraphics = g;
        // keys that went down since the previous frame
        justPressedMask = ~previousKeyMask & keyMask;
        // The held mask is stored only after the edge is computed, so a held key counts as pressed
        // for a single frame. Example: previous 0b0110 and held 0b0011 give pressed 0b0001.
        previousKeyMask = keyMask;
        int translateX = screenGraphics.getTranslateX();
        int translateY = screenGraphics.getTranslateY();
        screenGraphics.translate(baseTranslateX - translateX, baseTranslateY - translateY);
        // screen shake
        if (shakeTicks % 2 == 1) {
            screenGraphics.translate(0, 2);
        }
        // The counter steps up to shakeLength. The 2-pixel drop shows on every other frame
        // and stops once the counter catches up.
        if (shakeTicks < shakeLength) {
            shakeTicks++;
        }
        switch (gameState) {
            case 0:
                {
                    paintTitle(screenGraphics);
                    loadStore("KeyValue_hytx");
                    initSystem();
                    loadResources();
                    noticeImage = loadPackedImage("/cr.p");
                    scrollY = 0;
                    // The notice window is 130 pixels tall (clip at y 10, height 130), so the
                    // scroll limit is the image height minus 130. A 400-pixel image gives 270.
                    maxScrollY = noticeImage.getHeight() - 160 + 10 + 20;
                    setScene(31);
                    // These two values feed the shop ticker, which runs only while spendingCap is
                    // above zero.
                    spendingCap = 12;
                    paidAmount = 0;
                    smsNumber = "";
                    smsText = "";
                    serviceNumber = "10600000";
                    doublePriceNumber = "\u65e0";
                    goldCode = "PRODUCT_CODE_02";
                    doubleExpCode = "PRODUCT_CODE_02";
                    resetPointsCode = "PRODUCT_CODE_02";
                    petLoyaltyCode = "PRODUCT_CODE_02";
                    petStorageCode = "PRODUCT_CODE_02";
                    storyUnlockCode = "PRODUCT_CODE_01";
                    communityUrl = "http://bbs.example/wap/";
                    break;
                }
            case 1:
                setScene(2);
                break;
            case 2:
                setScene(3);
                break;
            case 3:
                {
                    fillScreen(screenGraphics, 0);
                    Overlay.resetClip(screenGraphics);
                    screenGraphics.drawImage(titleImage, 64, 31, Graphics.TOP | Graphics.HCENTER);
                    pointerSprite.setAction(4, false);
                    pointerSprite.active = true;
                    // Menu rows are 11 pixels apart, starting at y 31.
                    pointerSprite.draw(screenGraphics, 94, 31 + 11 * animTick, false, false, pointerSprite.frame, 0);
                    pointerSprite.update();
                    // Input is ignored while a dialog is up and on frames where either of the
                    // first two masks is pressed.
                    if (!transitionActive && !isKeyJustPressed(4112) && !isKeyJustPressed(8256)) {
                        if (isKeyJustPressed(16388)) {
                            // The menu has seven entries, 0 to 6, and the cursor wraps at both
                            // ends.
                            if (--animTick < 0) {
                                animTick = 6;
                            }
                        } else if (isKeyJustPressed(33024)) {
                            if (++animTick > 6) {
                                animTick = 0;
                            }
                        } else if (isKeyJustPressed(131072) || isKeyJustPressed(65568)) {
                            switch (animTick) {
                                case 0:
                                    {
                                        // All four story counters are reset so the intro starts at
                                        // its first line with nothing revealed.
                                        startProgress[0] = 0;
                                        startProgress[1] = 0;
                                        startProgress[2] = 0;
                                        startProgress[3] = 0;
                                        introLines = new String[]{"\u6bc1\u706d\u9b54\u738b\u88ab\u5973\u795e\u8f6c",
                                                "\u4e16\u5c01\u5370\u5728\u5723\u77f3\u91cc\uff0c",
                                                "\u7834\u788e\u9aa8\u5854\u6210\u4e3a\u4eba\u7c7b",
                                                "\u7981\u5730\u3002\u4e24\u767e\u5e74\u540e\uff0c",
                                                "\u4e00\u540d\u6697\u6cd5\u5e08\u4ece\u5c01\u6c89",
                                                "\u7684\u9b54\u6cd5\u4e66\u4e2d\u83b7\u5f97\u4e86",
                                                "\u53ec\u5524\u5723\u77f3\u7684\u529b\u91cf\u3002",
                                                "\u9b54\u754c\u7684\u590d\u4ec7\u9b54\u5973\u4e5f",
                                                "\u5728\u84c4\u610f\u4e00\u573a\u65b0\u7684\u6218",
                                                "\u4e89\u3002\u3002\u3002"};
                                        setScene(8);
                                        break;
                                    }
                                case 1:
                                    subMenuCursor = 0;
                                    setScene(12);
                                    resetCredits();
                                    break;
                                case 2:
                                    setScene(19);
                                    resetCredits();
                                    animTick = 0;
                                    break;
                                case 3:
                                    setScene(11);
                                    resetCredits();
                                    // In the options scene, -1 means the top-level option list is
                                    // active rather than the restore-defaults confirmation.
                                    animTick = -1;
                                    subMenuCursor = 0;
                                    break;
                                case 4:
                                    setScene(15);
                                    resetCredits();
                                    animTick = 0;
                                    // For help, subMenuCursor holds the page count that scene 15
                                    // wraps around.
                                    subMenuCursor = getHelpText().length;
                                    break;
                                case 5:
                                    setScene(16);
                                    resetCredits();
                                    animTick = 0;
                                    break;
                                case 6:
                                    // Entry 6 clears running instead of changing scene.
                                    running = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    clearAllInput();
                    break;
                }
            case 4:
                {
                    // In play, the open layers are checked in a fixed order: menu, system menu,
                    // more-games prompt, world map, task list. The first one that is open owns the
                    // frame, and the normal play update does not run.
                    updateEndingAndTriggers();
                    if (mainMenuOpen) {
                        GameMenu.update();
                        // GameMenu.update can close the menu itself. The frame then ends without
                        // drawing, and menuBackdropPending records the close.
                        if (!mainMenuOpen) {
                            menuBackdropPending = true;
                            break;
                        }
                        updateCamera();
                        handlePendingRefresh(screenGraphics);
                        GameMenu.drawStatus(screenGraphics);
                        break;
                    }
                    if (GameMenu.menuOpened) {
                        updateCamera();
                        handlePendingRefresh(screenGraphics);
                        GameMenu.drawMenu(screenGraphics);
                        break;
                    }
                    if (communityPromptOpen) {
                        if (isKeyJustPressed(131072)) {
                            hideBubble();
                            communityPromptOpen = false;
                            try {
                                // Under MIDP, platformRequest returns true when the MIDlet must
                                // exit before the request can be served, so running is cleared.
                                // Any exception is swallowed, and the prompt simply stays closed.
                                if (Midlet.instance.platformRequest(communityUrl)) {
                                    running = false;
                                }
                                break;
                            } catch (Exception ex) {
                                break;
                            }
                        }
                        if (isKeyJustPressed(262144)) {
                            hideBubble();
                            communityPromptOpen = false;
                        }
                        break;
                    }
                    if (GameMenu.teleportOpen) {
                        updateCamera();
                        drawMap(cameraX, cameraY);
                        Sprite.drawAll(screenGraphics, cameraX, cameraY);
                        GameMenu.drawTeleport(screenGraphics);
                        break;
                    }
                    if (taskListOpen) {
                        // The task cursor wraps from the last task to the first, but at the top it
                        // stops instead of wrapping.
                        if (!isKeyJustPressed(131072) && !isKeyJustPressed(65568)) {
                            if (isKeyJustPressed(262144)) {
                                taskCursor = 0;
                                taskListOpen = false;
                            } else if (isKeyJustPressed(33024)) {
                                taskCursor++;
                                // With taskCount 0 the limit is -1, so the cursor goes back to 0.
                                if (taskCursor > taskCount - 1) {
                                    taskCursor = 0;
                                }
                            } else if (isKeyJustPressed(16388)) {
                                taskCursor--;
                                if (taskCursor < 0) {
                                    taskCursor = 0;
                                }
                            }
                        } else {
                            enterChapter(taskCursor);
                            taskCursor = 0;
                            taskListOpen = false;
                        }
                        // The panel is eight cells plus a 20-pixel margin wide and centred on the
                        // 128-pixel screen. A shift binds looser than a minus, so this is (128 -
                        // width) / 2. With cellSize 12: width 116, x 6.
                        int panelWidth = (cellSize << 3) + 20;
                        // Each task row is 20 pixels, plus 10. Three tasks give a 70-pixel panel
                        // at y 45.
                        int panelHeight = 20 * taskCount + 10;
                        int panelX = 128 - panelWidth >> 1;
                        int panelY = 160 - panelHeight >> 1;
                        GameMenu.drawButton(screenGraphics, panelX, panelY, panelWidth, panelHeight, 16777121);
                        for (int row = 0; row < taskCount; row++) {
                            int color;
                            if (row == taskCursor) {
                                color = 16711680;
                            } else {
                                color = 0;
                            }
                            screenGraphics.setClip(panelX, panelY, panelWidth, panelHeight);
                            ColorMath.drawText(screenGraphics, "<\u4efb\u52a1>" + taskRows[row], color,
                                    16711680, panelX, panelY + 8 + row * ColorMath.fontHeight, panelWidth, ColorMath.fontHeight, 0, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        break;
                    }
                    // Reached only when no menu, prompt, map or task list is open.
                    GameMenu.updateInput();
                    // While talking, the play update is skipped and only the map, the sprites and
                    // the dialog are drawn.
                    if (!transitionActive) {
                        updateFrame();
                        // The HUD is shown only outside story sequences, when storyMode is -1.
                        if (storyMode == -1) {
                            int hudTop = cameraY + 160 - 30;
                            // It is also drawn only while the player's bottom edge is above the
                            // bottom 30-pixel band, so the bars never cover the player.
                            if (hero.getSprite().maxY <= hudTop) {
                                Overlay.resetClip(screenGraphics);
                                int levelExpSpan;
                                // Clamping the maximum to 1 keeps the division defined when it is
                                // zero or negative.
                                if ((levelExpSpan = hero.getLevelExpSpan()) < 1) {
                                    levelExpSpan = 1;
                                }
                                // 124 is the inner bar width. Level experience of 50 out of 200 fills 31
                                // pixels.
                                int expWidth = 124 * hero.getLevelExp() / levelExpSpan;
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 155, 128, 5);
                                screenGraphics.setColor(16770849);
                                screenGraphics.fillRect(1, 156, 126, 4);
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(2, 157, 124, 2);
                                screenGraphics.setColor(1699744);
                                screenGraphics.fillRect(2, 157, expWidth, 2);
                                uiSprite.setAction(0, true);
                                uiSprite.draw(screenGraphics, 0, 136, false, false, uiSprite.getActionFrame(1), 0);
                                int headFrame = hero.getSprite().getFrame(0, 42);
                                hero.getSprite().draw(screenGraphics, 2, 138, false, false, headFrame, 0);
                                hero.drawTasks(screenGraphics, 1, 127);
                                // These bars are 36 pixels wide. 30 HP out of 120 fills 9 pixels.
                                int hpWidth = 36 * hero.hp / hero.getMaxHp();
                                int mpWidth = 36 * hero.mp / hero.getMaxMp();
                                drawPanel(screenGraphics, 41, 139, 40, 6, 2, hpWidth, 14829126);
                                drawPanel(screenGraphics, 41, 150, 40, 6, 2, mpWidth, 2373611);
                                GameMenu.drawNumber(screenGraphics, hero.level, 20, 140, 4, 0);
                                GameMenu.drawNumber(screenGraphics, hero.hp, 78, 132, 0, 1);
                                GameMenu.drawNumber(screenGraphics, hero.mp, 78, 144, 0, 1);
                                if (GameData.partnerEnabled && EntityManager.current() != null && !EntityManager.isDead) {
                                    int partnerHp;
                                    int partnerMaxHp;
                                    // Without a second party member the partner bar is drawn full,
                                    // as 1 of 1.
                                    if (party[1] != null) {
                                        partnerHp = party[1].hp;
                                        partnerMaxHp = party[1].getMaxHp();
                                    } else {
                                        partnerHp = 1;
                                        partnerMaxHp = 1;
                                    }
                                    // This bar is 22 pixels wide. 5 HP out of 20 fills 5 pixels,
                                    // since 110 / 20 rounds down.
                                    int partnerHpWidth = partnerHp * 22 / partnerMaxHp;
                                    uiSprite.setAction(0, false);
                                    uiSprite.draw(screenGraphics, 2, 0, false, false, uiSprite.getActionFrame(1), 0);
                                    Overlay.setClip(screenGraphics, 4, 2, 16, 16);
                                    if (EntityManager.mode == 0) {
                                        screenGraphics.setColor(7213083);
                                    } else {
                                        screenGraphics.setColor(1800864);
                                    }
                                    screenGraphics.fillRect(4, 2, 16, 16);
                                    int iconIndex = EntityManager.current().iconIndex;
                                    // An icon may be null. The slot is then left as the plain
                                    // coloured square.
                                    if (emoteSheets[iconIndex] != null) {
                                        Overlay.drawImage(screenGraphics, emoteSheets[iconIndex], 0, 4, 2, Graphics.TOP | Graphics.LEFT);
                                    }
                                    drawPanel(screenGraphics, 2, 19, 26, 7, 3, partnerHpWidth, 2548037);
                                    GameMenu.drawNumber(screenGraphics, EntityManager.current().level, 2, 14, 0, 0);
                                }
                            }
                        }
                        if (targetEnemy != null) {
                            int targetLevel = targetEnemy.level;
                            int targetHp = targetEnemy.hp;
                            int targetMaxHp = targetEnemy.baseMaxHp;
                            GameMenu.drawFrame(screenGraphics, 74, 0, 54, 14);
                            GameMenu.drawPanel(screenGraphics, 77, 3, 17, 9, 7287808, 7287808);
                            GameMenu.drawNumber(screenGraphics, targetLevel, 85, 4, 0, 7);
                            // 28 is the inner fill width, from x 96 to 123. 40 HP out of 160 fills
                            // 7 pixels.
                            int barWidth = targetHp * 28 / targetMaxHp;
                            int barColor = 1832275;
                            Overlay.setClip(screenGraphics, 95, 4, 30, 6);
                            screenGraphics.setColor(3088128);
                            screenGraphics.drawRect(95, 4, 29, 5);
                            screenGraphics.setColor(8627642);
                            screenGraphics.fillRect(96, 5, 28, 4);
                            screenGraphics.setColor(15331057);
                            screenGraphics.fillRect(96, 6, 28, 1);
                            // The fill is drawn as four 1-pixel rows, each a different shade of
                            // the same colour.
                            int shade255 = shadeColor(barColor, 255);
                            int shade220 = shadeColor(barColor, 220);
                            int shade180 = shadeColor(barColor, 180);
                            int shade150 = shadeColor(barColor, 150);
                            screenGraphics.setColor(shade220);
                            screenGraphics.fillRect(96, 5, barWidth, 1);
                            screenGraphics.setColor(shade255);
                            screenGraphics.fillRect(96, 6, barWidth, 1);
                            screenGraphics.setColor(shade180);
                            screenGraphics.fillRect(96, 7, barWidth, 1);
                            screenGraphics.setColor(shade150);
                            screenGraphics.fillRect(96, 8, barWidth, 1);
                        }
                        // scrolling "obtained ..." messages at the bottom of the screen
                        if (rewardQueue.size() > 0) {
                            int[] entry;
                            // Each queue entry is an int pair: kind, then amount. Kinds 1 and 2
                            // share one label, and 3, 4 and 5 each have their own. Only kinds 4
                            // and 5 show the amount.
                            int kind = (entry = (int[]) rewardQueue.firstElement())[0];
                            int amount = entry[1];
                            screenGraphics.setClip(3, 128, 125, 32);
                            screenGraphics.setColor(65280);
                            screenGraphics.setFont(font);
                            screenGraphics.drawString(rewardLabels[0], 3, messageY, Graphics.TOP | Graphics.LEFT);
                            if (kind != 1 && kind != 2) {
                                if (kind == 3) {
                                    screenGraphics.drawString(rewardLabels[2], 3 + (cellSize << 1), messageY, Graphics.TOP | Graphics.LEFT);
                                } else if (kind == 4) {
                                    screenGraphics.drawString(rewardLabels[3], 3 + (cellSize << 1), messageY, Graphics.TOP | Graphics.LEFT);
                                    // The amount is drawn only while the line is still below y
                                    // 123, during its first 24 pixels of travel.
                                    if (messageY > 123) {
                                        GameMenu.drawNumber(screenGraphics, amount, 3 + (cellSize << 1 << 1) + 3, messageY + 3, 1, 0);
                                    }
                                } else if (kind == 5) {
                                    screenGraphics.drawString(rewardLabels[4], 3 + (cellSize << 1), messageY, Graphics.TOP | Graphics.LEFT);
                                    if (messageY > 123) {
                                        GameMenu.drawNumber(screenGraphics, amount, 3 + (cellSize << 1 << 1) + 3, messageY + 3, 1, 0);
                                    }
                                }
                            } else {
                                screenGraphics.drawString(rewardLabels[1], 3 + (cellSize << 1), messageY, Graphics.TOP | Graphics.LEFT);
                            }
                            // The line rises by the queue length each frame, so a backlog moves
                            // faster. A single entry rises from 147 to 115 in 32 frames and is
                            // removed on the next frame. With four entries queued it rises 4
                            // pixels per frame.
                            if (messageY > 115) {
                                messageY -= rewardQueue.size();
                            } else {
                                rewardQueue.removeElementAt(0);
                                messageY = 147;
                            }
                        } else {
                            // An empty queue keeps the start position ready for the next entry.
                            messageY = 147;
                        }
                    } else {
                        updateCamera();
                        drawMap(cameraX, cameraY);
                        Sprite.drawAll(screenGraphics, cameraX, cameraY);
                        drawDialog();
                    }
                    // The menu or the shop opens only on frames with no dialog, script or input
                    // block, and with none of the four masks tested first pressed.
                    if (!controlLocked && gameState == 4 && !dashing && !controlLocked && !transitionActive && !isKeyJustPressed(4112)
                            && !isKeyJustPressed(8256) && !isKeyJustPressed(16388) && !isKeyJustPressed(33024)) {
                        if (isKeyJustPressed(131072)) {
                            // A pending level-up keeps the menu closed so that the level-up block
                            // below runs.
                            if (!transitionActive && !hero.hasPendingLevels()) {
                                mainMenuOpen = true;
                                animTick = 0;
                                subMenuCursor = -1;
                                edgeScrolling = false;
                            }
                        } else if (isKeyJustPressed(262144)) {
                            // During the tutorial this key shows a tip instead of opening the
                            // shop.
                            if (tutorialMode) {
                                showBubble("\u6559\u7a0b\u540e\u70b9\u6211|\u6709\u60ca\u559c\u54e6!", 1);
                            } else {
                                smsShopOpen = true;
                                storyUnlockOpen = false;
                                detailOpen = false;
                                smsShopCursor = 0;
                                purchaseOpen = false;
                                setScene(30);
                            }
                        }
                    }
                    if (!transitionActive) {
                        GameMenu.draw(screenGraphics);
                    }
                    // The early return skips the overlay, fade, soft keys and paintTransition for
                    // this frame.
                    if (!dashing && hero.hasPendingLevels() && gameState == 4) {
                        if (hero.freshStart) {
                            hero.playEffect(0, 11, true);
                        }
                        byte levelUpAction = GameData.heroActions[9][0];
                        hero.switchSprite(Sprite.sprites[Sprite.HERO_INDEX], levelUpAction, true);
                        hero.stop();
                        // updateFrame worked out the lock before this; the next frame's input
                        // must not replace the level-up action.
                        hero.setLocked(true);
                        actionLocked = true;
                        edgeScrolling = false;
                        hero.actionState = -4;
                        showBubblePrompt("\u5347\u7ea7");
                        waitState = -2;
                        hero.levelUp();
                        hero.resetHpMp();
                        hero.playLevelUpEffect();
                        return;
                    }
                    // Death is checked after the level-up branch. On a frame with both, only the
                    // level-up is handled, and deathPending stays set.
                    if (deathPending) {
                        deathPending = false;
                        edgeScrolling = false;
                        actionCode = 0;
                        hero.onDeath();
                        setScene(7);
                    }
                    break;
                }
            case 5:
                {
                    Overlay.resetClip(screenGraphics);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 160);
                    // The loader shows fixed frames of actions 0 and 1 at the top and bottom
                    // edges, with action 2 animating in the middle.
                    int topFrame = pointerSprite.animation.frameIndex(0, 0);
                    pointerSprite.draw(screenGraphics, 64, 2, false, false, topFrame, 0);
                    int bottomFrame = pointerSprite.animation.frameIndex(1, 0);
                    pointerSprite.draw(screenGraphics, 64, 160, false, false, bottomFrame, 0);
                    pointerSprite.setAction(2, false);
                    pointerSprite.active = true;
                    pointerSprite.draw(screenGraphics, 64, 96, false, false, pointerSprite.frame, 0);
                    pointerSprite.update();
                    if (pointerSprite.finished) {
                        creditsDone = true;
                    }
                    // The loader is left only when both the data load and the animation have
                    // finished, whichever comes last.
                    if (isLoadingDone() && creditsDone) {
                        loadTitleImages();
                        setScene(3);
                        resetCredits();
                        loadStore("Loader_hytx");
                        // If either save slot holds a save, the title cursor starts on entry 1.
                        if (slotLevels[0] != -1 || slotLevels[1] != -1) {
                            animTick = 1;
                        }
                    }
                    clearAllInput();
                    break;
                }
            case 7:
                {
                    updateCamera();
                    drawMap(cameraX, cameraY);
                    Sprite.drawAll(screenGraphics, cameraX, cameraY);
                    // The first confirm only sets reviveConfirmed. The revive runs on the following
                    // frame.
                    if (!reviveConfirmed) {
                        drawDeathPanel(screenGraphics);
                        if (isKeyJustPressed(131072)) {
                            reviveConfirmed = true;
                        }
                        updateFrame();
                        break;
                    }
                    if (reviveConfirmed) {
                        // Actors, overlays and locks are cleared and the game is reset. The player
                        // is then revived and returned to the last scene before the penalties
                        // apply.
                        resetActors();
                        dialogOpen = false;
                        controlLocked = false;
                        GameMenu.reset();
                        edgeScrolling = false;
                        hero.actionState = 0;
                        resetHeroState();
                        reviveConfirmed = false;
                        hero.revive();
                        hero.resetCondition();
                        requestMapChange(GameMenu.returnMapId, -1, -1, -1, false, false);
                        // dying costs up to a third of the experience bar
                        int expLoss = hero.getLevelExpSpan() / 3;
                        int currentExp = hero.getLevelExp();
                        // The loss is capped at the current level experience. With a maximum of 300 the loss
                        // is 100, but with only 40 held the loss is 40.
                        hero.totalExp -= currentExp > expLoss ? expLoss : currentExp;
                        // The gold penalty is 100 per level, floored at zero. Level 5 with 300
                        // gold ends at 0.
                        hero.spendGold(hero.level * 100);
                        if (hero.gold < 0) {
                            hero.gold = 0;
                        }
                    }
                    break;
                }
            case 8:
                {
                    Overlay.resetClip(screenGraphics);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 160);
                    screenGraphics.setColor(13296895);
                    screenGraphics.setFont(font);
                    int line = 0;
                    // At most seven lines are drawn, starting from startProgress[2], 20 pixels apart
                    // from y 10.
                    for (int index = startProgress[2]; index < introLines.length; index++) {
                        screenGraphics.drawString(introLines[index], 64, 10 + line * 20, Graphics.TOP | Graphics.HCENTER);
                        line++;
                        if (index - startProgress[2] > 5) {
                            break;
                        }
                    }
                    // startProgress[0] is the reveal x on the current line and [1] the row from 0 to
                    // 6. [2] is the first visible line and [3] the phase: 0 revealing, 1 loading,
                    // 2 ready to start.
                    int coverX = 0 + startProgress[0];
                    int coverY = 10 + startProgress[1] * 20;
                    // One cover hides the unrevealed rest of the current line and the other hides
                    // every line below it.
                    clearRegion(screenGraphics, coverX, coverY, 128 - coverX, 20);
                    clearRegion(screenGraphics, 0, coverY + 20, 128, 160 - (coverY + 20));
                    if (startProgress[3] == 0) {
                        // The reveal advances 10 pixels per frame. Past x 120 it restarts at 8 on
                        // the next row.
                        startProgress[0] += 10;
                        if (startProgress[0] > 120) {
                            startProgress[0] = 8;
                            startProgress[1]++;
                            // Past row 6 the text moves up one line per finished row. Once fewer
                            // than six lines remain after the first visible one, it steps back one
                            // line and loading begins.
                            if (startProgress[1] > 6) {
                                startProgress[1] = 6;
                                startProgress[2]++;
                                if (startProgress[2] + 6 > introLines.length) {
                                    startProgress[2]--;
                                    startProgress[3] = 1;
                                    resetLevel();
                                    startTransition(false);
                                }
                            }
                        }
                    }
                    // Phase 2 builds a fresh game: resources are freed, level 39 is loaded, the
                    // player and party are set up, and script 0 runs.
                    if (startProgress[3] == 2) {
                        freeResources();
                        reset();
                        EntityManager.init();
                        loadStore("SMS_HYTX");
                        loadStore("SMS_STONE_HYTX");
                        tutorialMode = true;
                        autoPlay = false;
                        needsRedraw = true;
                        storyMode = -1;
                        dialogOpen = false;
                        controlLocked = false;
                        GameMenu.unlockedPoints = null;
                        GameMenu.unlockedPoints = new boolean[17];
                        Sprite.loadSet(39);
                        loadMap(39);
                        loadTiles(Sprite.tileSetId);
                        createBuffer();
                        clearEnemySpriteList();
                        GameData.refresh = true;
                        hero.freshStart = true;
                        if (hero == null) {
                            hero = new GameData(Sprite.sprites[Sprite.HERO_INDEX]);
                        } else {
                            hero.attachSprite(Sprite.sprites[Sprite.HERO_INDEX]);
                        }
                        initPlayerData();
                        initCamera();
                        resetActors();
                        hero.getSprite().mirrored = false;
                        hero.setPosition(134, 250);
                        if (hero.freshStart) {
                            hero.newGame();
                        }
                        (party = new Actor[2])[0] = hero;
                        endingDelay = 0;
                        EliteMonster.idCursor = 1;
                        setCameraTarget(Sprite.sprites[Sprite.HERO_INDEX], false, true);
                        refreshUnits();
                        spawnMonsters(enemySpriteCount, enemySpriteIndices);
                        clearMonsterFlags();
                        startMusic(0);
                        applyItemData(heroItems);
                        hero.initShortcuts();
                        hero.loadSkills();
                        hero.recalcStats();
                        hero.resetCondition();
                        hero.updateSkills();
                        setScene(4);
                        startTransition(true);
                        try {
                            // Both slots are reset to -1 before loadScriptFile. A failed load is
                            // printed, and setup continues with startEvent and runScript.
                            scriptSlots[0] = -1;
                            scriptSlots[1] = -1;
                            scriptId = 0;
                            loadScriptFile(0, 0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        startEvent(0, 35);
                        runScript(scriptSlots[0]);
                    }
                    // Skipping works only while the text is still being revealed.
                    if (isKeyJustPressed(262144) && startProgress[3] == 0) {
                        startProgress[3] = 1;
                        resetLevel();
                        startTransition(false);
                    }
                    clearAllInput();
                    break;
                }
            case 9:
                updateEndingAndTriggers();
                updateGame();
                GameMenu.render(screenGraphics);
                break;
            case 11:
                drawTitle(g, titleMenuLabels[2]);
                if (animTick == -1) {
                    // In the option list, entry 0 toggles sound with either of the first two masks
                    // or with confirm, and saves at once. Entry 1 opens key setup (scene 13), and
                    // entry 2 asks to restore the defaults.
                    if (isKeyJustPressed(4112)) {
                        if (subMenuCursor == 0) {
                            soundEnabled = !soundEnabled;
                            writeRecordStore("KeyValue_hytx");
                            if (!soundEnabled) {
                                stopMusic();
                            } else {
                                startMusic(currentTrack);
                            }
                        }
                    } else if (isKeyJustPressed(8256)) {
                        if (subMenuCursor == 0) {
                            soundEnabled = !soundEnabled;
                            writeRecordStore("KeyValue_hytx");
                            if (!soundEnabled) {
                                stopMusic();
                            } else {
                                startMusic(currentTrack);
                            }
                        }
                    } else if (isKeyJustPressed(16388)) {
                        if (--subMenuCursor < 0) {
                            subMenuCursor = 2;
                        }
                    } else if (isKeyJustPressed(33024)) {
                        if (++subMenuCursor > 2) {
                            subMenuCursor = 0;
                        }
                    } else if (!isKeyJustPressed(131072) && !isKeyJustPressed(65568)) {
                        if (isKeyJustPressed(262144)) {
                            animTick = 0;
                            subMenuCursor = 0;
                            setScene(3);
                        }
                    } else if (subMenuCursor == 1) {
                        subMenuCursor = 0;
                        setScene(13);
                        animTick = -1;
                    } else if (subMenuCursor == 2) {
                        animTick = 2;
                    } else if (subMenuCursor == 0) {
                        soundEnabled = !soundEnabled;
                        writeRecordStore("KeyValue_hytx");
                        if (!soundEnabled) {
                            stopMusic();
                        } else {
                            startMusic(currentTrack);
                        }
                    }
                } else if (!isKeyJustPressed(131072) && !isKeyJustPressed(65568)) {
                    if (isKeyJustPressed(262144)) {
                        animTick = -1;
                    }
                } else {
                    // Confirming restores the defaults and saves them before returning to the
                    // option list.
                    restoreDefaultKeys();
                    writeRecordStore("KeyValue_hytx");
                    animTick = -1;
                }
                clearAllInput();
                break;
            case 12:
                {
                    drawTitle(g, titleMenuLabels[1]);
                    if (startProgress[3] == 2) {
                        freeResources();
                        loadStore("SMS_HYTX");
                        loadStore("SMS_STONE_HYTX");
                        tutorialMode = false;
                        dialogOpen = false;
                        controlLocked = false;
                        applyItemData(heroItems);
                        hero.hp = savedHp;
                        // Saved HP, MP, stats and experience are copied in before recalcStats
                        // and updateSkills recompute. savedObjectiveHint is dropped once copied.
                        hero.mp = savedMp;
                        hero.level = savedStats[0];
                        hero.initStats(savedStats[1], savedStats[2], savedStats[3]);
                        hero.attributePoints = savedStats[4];
                        hero.skillPoints = savedStats[5];
                        hero.totalExp = savedExp;
                        hero.recalcStats();
                        hero.updateSkills();
                        hero.restoreState();
                        GameData.refresh = true;
                        hero.freshStart = false;
                        hero.objectiveHint = savedObjectiveHint;
                        savedObjectiveHint = null;
                        setScene(4);
                        try {
                            scriptSlots[0] = -1;
                            scriptSlots[1] = -1;
                            loadScriptFile(0, scriptId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        requestMapChange(GameMenu.returnMapId, -1, -1, -1, false, false);
                    }
                    if (startProgress[3] == 0) {
                        // Input waits until animCounters[2] reaches 20 and animCounters[3] is
                        // clear. Moving the cursor sets [3] again.
                        if (animCounters[3] == 0 && animCounters[2] >= 20) {
                            if (isKeyJustPressed(16388)) {
                                animCounters[3] = 1;
                                if (--subMenuCursor < 0) {
                                    subMenuCursor = 1;
                                }
                            } else if (isKeyJustPressed(33024)) {
                                animCounters[3] = 1;
                                if (++subMenuCursor > 1) {
                                    subMenuCursor = 0;
                                }
                            } else if (!isKeyJustPressed(131072) && !isKeyJustPressed(65568)) {
                                if (isKeyJustPressed(262144)) {
                                    resetCredits();
                                    setScene(3);
                                    animTick = 0;
                                }
                            } else {
                                String recordName;
                                if (subMenuCursor == 0) {
                                    recordName = "SaintStoneII_1_hytx";
                                } else {
                                    recordName = "SaintStoneII_2_hytx";
                                }
                                // Choosing a slot with no record does nothing.
                                if (hasRecords(recordName)) {
                                    animTick = 0;
                                    subMenuCursor = -1;
                                    // The phase is 1 while the record loads and 2 afterwards, so
                                    // the restore block at the top of this case runs on the next
                                    // frame.
                                    startProgress[3] = 1;
                                    resetLevel();
                                    reset();
                                    loadStore(recordName);
                                    startProgress[3] = 2;
                                }
                            }
                        }
                        clearAllInput();
                    }
                    break;
                }
            case 13:
                {
                    drawTitle(g, titleMenuLabels[2]);
                    if (animTick == -1) {
                        if (isKeyJustPressed(4112)) {
                            // The key grid is 3 columns by 4 rows, indices 0 to 11, and it wraps
                            // both ways. Index 3 wraps left to 5, and index 1 wraps up to 10.
                            if (subMenuCursor % 3 == 0) {
                                subMenuCursor += 2;
                            } else {
                                subMenuCursor--;
                            }
                        } else if (isKeyJustPressed(8256)) {
                            if (subMenuCursor % 3 == 2) {
                                subMenuCursor -= 2;
                            } else {
                                subMenuCursor++;
                            }
                        } else if (isKeyJustPressed(16388)) {
                            if (subMenuCursor / 3 == 0) {
                                subMenuCursor += 9;
                            } else {
                                subMenuCursor -= 3;
                            }
                        } else if (isKeyJustPressed(33024)) {
                            if (subMenuCursor / 3 == 3) {
                                subMenuCursor -= 9;
                            } else {
                                subMenuCursor += 3;
                            }
                        } else if (!isKeyJustPressed(131072) && !isKeyJustPressed(65568)) {
                            if (isKeyJustPressed(262144)) {
                                // Leaving this scene saves the bindings record.
                                writeRecordStore("KeyValue_hytx");
                                subMenuCursor = 0;
                                setScene(11);
                                animTick = -1;
                            }
                        } else {
                            // Confirm takes the key code at subMenuCursor. animTick then picks one
                            // of the 12 action slots, clamped at the ends rather than wrapped.
                            animTick = 0;
                        }
                    } else if (isKeyJustPressed(16388)) {
                        if (--animTick < 0) {
                            animTick = 0;
                        }
                    } else if (isKeyJustPressed(33024)) {
                        if (++animTick > 11) {
                            animTick = 11;
                        }
                    } else if (isKeyJustPressed(131072) || isKeyJustPressed(65568)) {
                        int key = keypadMasks[subMenuCursor];
                        // a key can be bound to one action only
                        for (int index = 0; index < keyCodes.length; index++) {
                            if (keyCodes[index] == key) {
                                keyCodes[index] = 0;
                            }
                        }
                        // The clearing runs before the assignment, so a key rebound to the slot it
                        // already holds stays bound. A cleared slot holds 0.
                        keyCodes[animTick] = key;
                        animTick = -1;
                    } else if (isKeyJustPressed(262144)) {
                        animTick = -1;
                    }
                    clearAllInput();
                    break;
                }
            case 15:
                {
                    drawTitle(g, titleMenuLabels[3]);
                    if (isKeyJustPressed(4112)) {
                        // subMenuCursor holds the help page count, so the pages wrap from 0 to the
                        // last and back.
                        if (--animTick < 0) {
                            animTick = subMenuCursor - 1;
                        }
                    } else if (isKeyJustPressed(8256)) {
                        if (++animTick > subMenuCursor - 1) {
                            animTick = 0;
                        }
                    } else if (!isKeyJustPressed(131072) && isKeyJustPressed(262144)) {
                        resetCredits();
                        setScene(3);
                        animTick = 0;
                    }
                    clearAllInput();
                    break;
                }
            case 16:
                {
                    drawTitle(g, titleMenuLabels[4]);
                    if (!isKeyJustPressed(4112) && !isKeyJustPressed(8256) && !isKeyJustPressed(131072) && isKeyJustPressed(262144)) {
                        resetCredits();
                        setScene(3);
                        animTick = 0;
                    }
                    clearAllInput();
                    break;
                }
            case 17:
                drawEpilogue(screenGraphics);
                break;
            case 18:
                bannerImage = loadImage("/logo.png");
                paintTitle(screenGraphics);
                break;
            case 19:
                {
                    drawTitle(g, titleMenuLabels[5]);
                    if (isKeyJustPressed(131072)) {
                        try {
                            if (Midlet.instance.platformRequest(communityUrl)) {
                                running = false;
                            }
                        } catch (Exception ex) {}
                    } else if (isKeyJustPressed(262144)) {
                        resetCredits();
                        setScene(3);
                        animTick = 0;
                    }
                    clearAllInput();
                    break;
                }
            case 23:
                {
                    fillScreen(screenGraphics, 0);
                    ColorMath.drawText(screenGraphics, promptTexts[6], 16777215, 0, 0, 0, 128, 160, 495, Graphics.VCENTER | Graphics.HCENTER);
                    ColorMath.drawText(screenGraphics, promptTexts[4], 16777215, 0, 0, 0, 128, 160, 495, Graphics.BOTTOM | Graphics.LEFT);
                    ColorMath.drawText(screenGraphics, promptTexts[5], 16777215, 0, 0, 0, 128, 160, 495, Graphics.BOTTOM | Graphics.RIGHT);
                    if (isKeyJustPressed(131072)) {
                        // Both answers start music track 0; only soundEnabled differs.
                        soundEnabled = true;
                        startMusic(0);
                        setScene(5);
                        break;
                    }
                    if (isKeyJustPressed(262144)) {
                        soundEnabled = false;
                        startMusic(0);
                        setScene(5);
                    }
                    break;
                }
            case 24:
                {
                    // equipTicks is read before it is incremented, so the equipment is applied
                    // once the value read exceeds 1. Counting from 0, that is the third frame. The
                    // scene then returns to the one stored in previousGameState.
                    int ticks = equipTicks++;
                    int panelWidth = cellSize * 5 + 20;
                    int panelX = 128 - panelWidth >> 1;
                    GameMenu.drawButton(screenGraphics, panelX, 65, panelWidth, 30, 16777121);
                    Overlay.resetClip(screenGraphics);
                    ColorMath.drawText(screenGraphics, "\u88c5\u5907\u4e2d...", 7287808, 16777121, panelX + 5, 70, panelWidth - 10, 20, 0, Graphics.VCENTER | Graphics.HCENTER);
                    if (ticks > 1) {
                        hero.recalcStats();
                        showBubblePrompt("\u6210\u529f\u88c5\u5907");
                        setScene(previousGameState);
                    }
                    break;
                }
            case 30:
                {
                    if (smsShopOpen) {
                        paintPrompt(g);
                    } else if (storyUnlockOpen) {
                        updateAndDraw(g);
                    }
                    // The ticker is drawn only with a positive spendingCap, in a 20-pixel black
                    // band at the top.
                    if (spendingCap > 0) {
                        Overlay.resetClip(g);
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 20);
                        if (paidAmount >= spendingCap) {
                            g.setColor(65280);
                            g.drawString("\u60a8\u5df2\u8fbe\u5230\u6700\u9ad8\u6d88\u8d39\u91d1\u989d,\u672c\u6e38\u620f\u5c06\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u5f62\u5f0f\u7684\u8d39\u7528.",
                                    128 - textOffset, 1, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.setColor(16711680);
                            g.drawString("\u6d88\u8d39\u4e0a\u9650:" + spendingCap
                                    + "\u5143,\u60a8\u5df2\u6d88\u8d39:" + paidAmount
                                    + "\u5143,\u8fbe\u5230\u6d88\u8d39\u4e0a\u9650\u540e\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u5f62\u5f0f\u7684\u8d39\u7528.",
                                    128 - textOffset, 1, Graphics.TOP | Graphics.LEFT);
                        }
                        // The text enters at the right edge and moves left 2 pixels per frame. It
                        // restarts after 528, which lets a line up to 400 pixels wide leave the
                        // screen first.
                        if ((textOffset += 2) > 528) {
                            textOffset = 0;
                        }
                    }
                    break;
                }
            case 31:
                {
                    fillScreen(g, 0);
                    g.setClip(0, 10, 128, 130);
                    g.drawImage(noticeImage, 64, 10 - scrollY, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(65280);
                    Overlay.resetClip(g);
                    // The arrows show only where more text lies in that direction.
                    if (scrollY > 0) {
                        g.fillTriangle(64, 3, 60, 7, 68, 7);
                    }
                    if (scrollY < maxScrollY) {
                        g.fillTriangle(60, 143, 64, 147, 68, 143);
                    }
                    // Each press moves 14 pixels, clamped to the range 0 to maxScrollY.
                    if (isKeyJustPressed(16388) && scrollY > 0) {
                        scrollY -= 14;
                        if (scrollY < 0) {
                            scrollY = 0;
                        }
                    } else if (isKeyJustPressed(33024) && scrollY < maxScrollY) {
                        scrollY += 14;
                        if (scrollY > maxScrollY) {
                            scrollY = maxScrollY;
                        }
                    } else if (isKeyJustPressed(131072) && scrollY == maxScrollY) {
                        // Moving on to the sound prompt is possible only once the notice has been
                        // scrolled to its end.
                        setScene(23);
                    }
                    Overlay.resetClip(g);
                    // The read marker appears once the end is reached.
                    if (maxScrollY <= scrollY) {
                        g.setColor(65280);
                        g.setFont(font);
                        g.drawString("\u5df2\u8bfb", 1, 159, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    break;
                }
            default:
                break;
        }
        if (bubbleOpen) {
            paintBubble(screenGraphics);
        }
        // fade in from white after a scene change
        if (fadeTicks < fadeLength) {
            // The shade is 255 minus twice the timer, floored at 0. Timers 0 to 3 give 255, 253,
            // 251 and 249.
            int shade;
            if ((shade = 255 - (fadeTicks << 1)) < 0) {
                shade = 0;
            }
            fillScreen(screenGraphics, shade << 16 | shade << 8 | shade);
            fadeTicks++;
        }
        // The soft-key labels are drawn after the fade so they stay visible through it.
        switch (gameState) {
            case 3:
                drawCommandIcon(screenGraphics, 0, 0);
                break;
            case 4:
                // In play, labels appear only with a menu open or the more-games prompt showing.
                if (!mainMenuOpen && !GameMenu.menuOpened) {
                    if (communityPromptOpen) {
                        drawCommandIcon(screenGraphics, 0, 0);
                        drawCommandIcon(screenGraphics, 1, 1);
                    }
                    break;
                }
                drawCommandIcon(screenGraphics, 0, 0);
                drawCommandIcon(screenGraphics, 1, 1);
                break;
            case 7:
                drawCommandIcon(screenGraphics, 0, 0);
                break;
            case 8:
                drawCommandIcon(screenGraphics, 2, 1);
                break;
            case 11:
            case 12:
            case 13:
                drawCommandIcon(screenGraphics, 0, 0);
                drawCommandIcon(screenGraphics, 1, 1);
                break;
            case 15:
            case 16:
                drawCommandIcon(screenGraphics, 1, 1);
                break;
            case 30:
                // The labels are hidden while the shop is busy.
                if (!purchaseOpen) {
                    drawCommandIcon(screenGraphics, 0, 0);
                    drawCommandIcon(screenGraphics, 1, 1);
                }
                break;
            default:
                break;
        }
        paintTransition(screenGraphics);
    }

    /**
     * updateGame calls this once the walk, slide, sprite, timer or fade a script waits for is
     * done. Activating the current slot again releases its hold (Menu.activate), so the script
     * goes on with its next call.
     */
    private static void resumeScript() {
        scriptVm.activate(currentScriptSlot);
    }

    /**
     * Gives the script in slot its first time slice in the frame that started it (right after
     * startEvent), so its first calls (scene, camera, dialogue) act before the screen opens rather
     * than one frame later. run() gives it the slices after that. Only the current slot runs, and
     * only while it has an entry to run.
     */
    private static void runScript(int slot) {
        if (scriptVm != null && slot == currentScriptSlot && !isReady(slot)) {
            scriptVm.update(10);
        }
    }

    /**
     * paintTransition calls this when an opening transition has finished. A script held for the
     * screen to open (h24 1, and the map change h27, which always holds) goes on from here. A
     * script that waits for something updateGame watches (waitState 1 to 6) is left to it.
     */
    private static void endTransition() {
        if (scriptVm != null && waitState <= 0) {
            resumeScript();
        }
    }

    /**
     * Script call h24 1 (CommandDispatcher op 23) opens the screen again after a cut. The camera
     * is put back on the hero at once, so the first opened frame shows him where the script left
     * him, and he stands idle. The script stays held until the opening ends (endTransition).
     */
    public static void snapCameraToHero() {
        setCameraTarget(hero.getSprite(), false, true);
        resetPlayerAnim();
    }

    /**
     * The hero's idle reset: he stands in the stand pose of the way he faces (action 2 x
     * direction on his body sprite, as standFacing sets it). As in animateHero, a hero busy with
     * an action (actionState -4) keeps his animation, and one already standing that way is left
     * alone, so the stand animation is not restarted on every idle frame.
     */
    private static void resetPlayerAnim() {
        if (hero.isBusy()) {
            return;
        }
        if (hero.actionState == -4) {
            return;
        }
        int dir = hero.getDirectionOrFacing();
        if (hero.facing == dir && hero.getSprite().animAction == dir << 1) {
            return;
        }
        hero.standFacing(dir);
    }

    /**
     * System start-up in scene 0, after the key bindings are read: the music tracks from /sd.hy,
     * which the sound prompt (scene 23) starts, and the clock of the rare-monster timer in
     * spawnMonsters.
     */
    private static void initSystem() {
        loadMusicData();
        startTime = System.currentTimeMillis();
    }

    /**
     * The loader (scene 5) goes on to the title once this is true and its animation has played:
     * no screen transition is running, and the music asked for at the sound prompt has been
     * handed to the player by run().
     */
    private static boolean isLoadingDone() {
        return !transitionActive && !musicPending;
    }

    /**
     * Start of a new or a loaded game: the title picture and the logo are dropped (the return to
     * the title reloads the title through loadTitleImages), then releaseScratch frees the story
     * lines and the soft-key strip and collects.
     */
    private static void freeResources() {
        titleImage = null;
        bannerImage = null;
        releaseScratch();
    }

    /**
     * For the read helpers, which catch any Throwable and rethrow it as `throw sneakyThrow(e)`:
     * an Error is thrown on and a RuntimeException returned unchanged; anything else (an
     * IOException at the end of a resource) comes back wrapped in a RuntimeException with its
     * text, which the loaders' catch (Exception) blocks take.
     */
    public static RuntimeException sneakyThrow(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t.toString());
    }

    /**
     * While a transition covers play (transitionActive), scene 4 draws the map and the sprites and then
     * this: the open dialogue or tip box, without taking keys.
     */
    private void drawDialog() {
        GameMenu.draw(screenGraphics);
    }

    /**
     * Clears the actor lists before a revive and at the start of a new game: the contact pairs
     * (contactActors, on both sides), the scripted walkers (walkingSprites) and the enemy shown in the target
     * box (targetEnemy).
     */
    private void resetActors() {
        for (int i = 0; i < contactActors.size(); i++) {
            Actor actor = (Actor) contactActors.elementAt(i);
            while (actor.contacts.size() > 0) {
                actor.removeContactAt(0);
            }
        }
        contactActors.removeAllElements();
        for (int i = 0; i < walkingSprites.length; i++) {
            walkingSprites[i] = null;
        }
        walkingSpriteCount = 0;
        targetEnemy = null;
    }

    /**
     * Called first in every frame of play (scene 4) and of the script scene (9).
     * <ul>
     * <li>The ending call (h28, CommandDispatcher op 27) is carried out here: after endingDelay
     * more frames the dialogue and bubble close and the epilogue (scene 17, drawEpilogue) starts.
     * At its end drawEpilogue sets returnToTitle and closes the screen, and paintTransition takes
     * the game back to the title.</li>
     * <li>In plain play (scene 4 with no menu, exit prompt, teleport list or task list open):
     * items a script granted (GameData.pendingItems, h18 mode 1) go into the bag once the script
     * has finished, and the map's trigger sprites (updateSprites: doors, talk, chests, teleport
     * crystals) react to the hero.</li>
     * </ul>
     */
    private void updateEndingAndTriggers() {
        if (endingPending) {
            if (endingDelay > 0) {
                endingDelay--;
                return;
            }
            endingPending = false;
            dialogOpen = false;
            controlLocked = false;
            edgeScrolling = false;
            GameMenu.reset();
            hideBubble();
            setScene(17);
            return;
        }
        if (gameState == 4 && !mainMenuOpen && !GameMenu.menuOpened && !communityPromptOpen
                && !GameMenu.teleportOpen && !taskListOpen) {
            if (isReady(currentScriptSlot)) {
                hero.flushPendingItems();
            }
            updateSprites();
        }
    }

    /**
     * New game, once the hero has his body sprite: his model goes back to the plain set (stage
     * row 0; recalcStats switches it for an equipped weapon), the progress kept outside the hero
     * is reset (the town a revive or a load returns to, the current teleport point, the map to
     * go back to after a task from another map), and the stage's NPCs get their quest marks for
     * the new hero.
     */
    private static void initPlayerData() {
        switchStage(0);
        GameMenu.returnMapId = 0;
        GameMenu.currentPoint = 0;
        previousScriptId = -1;
        initQuestMarks();
    }

    /**
     * Quest marks for the NPCs of the stage just loaded: assignQuestMarks gives every quest NPC its
     * quest rows, updateQuestMarks works out which mark each one shows for the hero's quests.
     */
    private static void initQuestMarks() {
        assignQuestMarks();
        updateQuestMarks();
    }

    /**
     * A map starts with no task list open and the story-gate trigger (type 6) armed again.
     */
    private void initTriggers() {
        taskListOpen = false;
        taskCursor = 0;
        canRepeat = true;
    }

    /**
     * Arrival on a map (currentMapId holds its id): its zone name shows in a bubble and its
     * teleport point is recorded (enterZone). Ids without a zone name show nothing.
     */
    private static void enterCurrentZone() {
        if (currentMapId >= 0 && currentMapId < GameMenu.zoneNames.length) {
            enterZone(currentMapId);
        }
    }

    /**
     * Graphics for the stage Sprite.loadSet has just read. setId (Sprite.tileSetId, a resource
     * id) joins the stage's base resource sets, and loadStage sets the resource mask to them plus
     * the hero's sets (7, 19, his model row, the companion's) and reloads the sprites' graphics.
     */
    private static void loadTiles(int setId) {
        Sprite.baseSetMask |= setId < 0 ? 0L : 1L << setId;
        loadStage();
    }

    /**
     * Background music for the map just entered (the fourth requestMapChange argument) or for the
     * title (0). A track other than the one playing starts from its beginning; -1 (a map entry
     * with no music of its own) keeps the current one.
     */
    private static void changeMusic(int track) {
        if (track >= 0 && track != currentTrack) {
            stopMusic();
        }
        startMusic(track);
    }

    /**
     * After a map load and on the return to the title: the per-key press times (keyPressed's
     * repeat timing) are cleared and a running screen shake or timed wait (startShake) is
     * stopped, so nothing carries over.
     */
    private static void resetTimers() {
        for (int i = 0; i < keyPressTicks.length; i++) {
            keyPressTicks[i] = 0L;
            keyPressIntervals[i] = 0L;
        }
        startShake(0);
    }

    /**
     * GameMenu calls this when the main menu, the shop or pet storage closes. The menu freed the
     * map's tile sets when it opened (handlePendingRefresh); unloadImages drops the menu-only
     * images and loads the tile sets again, and menuBackdropPending makes the next opening draw the
     * map under the menu again.
     */
    public static void closeMenu() {
        menuBackdropPending = true;
        unloadImages();
    }
}
