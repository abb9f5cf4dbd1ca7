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

  private static long tickCount = 0L;

  public static long frameTime;

  private static int idleTicks;

  public static int frameCount;

  private static long startTime;

  private static Menu levelData;

  public static boolean paused2 = false;

  /**
   * Index 0 holds the handle of the per-map script and index 1 the handle of COMMON.XSE, both
   * returned by Menu.load.
   */
  private static int[] keyBits = new int[2];

  private byte[] actionQueue;

  private byte direction;

  private int queueIndex;

  private static int currentSkill;

  public static int gold = 0;

  /**
   * -1 means there is no earlier map id to restore; enterChapter sets it and restorePrevious
   * clears it.
   */
  private static int previousGold = -1;

  private static Graphics screenGraphics;

  /**
   * Starting state. run sees 18, blocks for 2000 ms, then moves to scene 0, so this wait happens
   * once.
   */
  public static int gameState = 18;

  private static int phase;

  private static int spareInt = 0;

  private static int lastAction = 0;

  private int state;

  private int cursorIndex2;

  private boolean menuOpen = false;

  private static int counterU = 4;

  private static int counterV = 4;

  private static Image backgroundImage;

  public static final Font font;

  private static int lineHeight;

  public static final int cellSize;

  private static final String[] menuLabels;

  public static final String[] helpLines;

  private static String[] itemNames;

  private static String[] menuLabels2;

  private static String statusText;

  public static String currentText;

  private static int animTick;

  private static int counter2;

  public static int frameDelay;

  public static boolean isPaused;

  private static Sprite[] actors;

  private static int actorCount;

  public static int difficulty;

  public static boolean canContinue;

  private static boolean sceneEntered;

  public static boolean busy;

  private boolean spareFlag = false;

  private byte actionCode = 0;

  private Image backgroundImage2 = null;

  private int scrollY = 0;

  private int frameCounter = 0;

  private static long[] timers;

  private static long[] assetChecksums;

  private static int keyMask;

  private static int cursorRow;

  private static int cursorCol;

  public static boolean soundEnabled;

  private static byte[][] tileData;

  private static Player music;

  public static int counter;

  private static boolean musicPending;

  private static byte[] saveData;

  private static byte[] flagData;

  private static int fadeIn;

  private static int mapWidth;

  private static int mapHeight;

  private static int currentLevel;

  private static int cameraX;

  private static Image bgImage;

  private static int menuCursor;

  private static Image cacheImageB;

  private static int pendingItem;

  private static int mapIdA;

  private static int mapIdB;

  private static Image iconImage2;

  private static Graphics backBuffer;

  private static int bufferWidth;

  private static int bufferHeight;

  private static boolean bufferReady;

  private static int viewX0;

  private static int viewY0;

  private static int viewX1;

  private static int turnCount;

  private static int viewWidth;

  private static int viewHeight;

  private static int centeredX;

  private static int centeredY;

  private static int cameraX2;

  private static int cameraY;

  private static int minCameraX;

  private static int maxCameraX;

  private static int minCameraY;

  private static int maxCameraY;

  private static int cameraMode;

  private static boolean confirmed;

  private static Sprite cameraTarget;

  private static boolean exitRequested2;

  private static int minCameraX2;

  private static int minCameraY2;

  private static int savedCameraX;

  private static int defaultMode;

  private static Random random;

  public static Sprite map;

  public static Sprite actorB;

  public static Sprite activeMap;

  public static Sprite actorD;

  public static Sprite actorE;

  private static Image bannerImage;

  public static Image iconImage;

  public static Image smallIconSheet;

  public static Image cachedImage;

  public static Image fullImageB;

  public static Image[] emoteSheets;

  public static Image[] animImages;

  private static Image iconImage3;

  private static int[] savedSlots;
  
  private static int[] keyCodes;
  
  private static int[] slotValues;
  
  public static boolean inDialog;
  
  private static boolean isMultiStep;
  
  private static int crcTableReady;
  
  private static long[] crcTable;
  
  private static long crcValue;

  public static Player2 hero;

  public static int difficulty2;

  public static boolean needsRedraw;

  public static boolean autoBattle;

  private static boolean autoPlay;

  private static boolean bubbleDismissed;

  private Actor currentDialog;

  public static Actor[] actors2;

  public static Npc[] enemies;

  private static short[] hitUnitIndices;

  private static int hitCapacity;

  private static int counterA;

  private static short[][][] frameSequences;

  private static short[] spawnTable;

  private static short[][][] tileTable;

  private static short[][] comboTable;

  private static short[] activeIds;

  private static int activeCount;

  private static Vector eventQueue;

  private String[] sectionNames = {"\u83b7\u5f97", "\u88c5\u5907", "\u836f\u54c1", "\u91d1\u5e01", "\u7ecf\u9a8c"};

  private static int messageY;

  public static boolean isIntro;

  public static boolean busy2;

  private static boolean actionLocked;

  private static boolean cancelled;

  private int cutsceneStep;

  private byte[] offset = new byte[4];

  private static boolean reloadPending;

  private static short savedStageId;

  private static short savedX2;

  private static short savedY;

  public static short selectedCell;

  private static boolean fadeIn2;

  private static boolean cheatFlag;

  /**
   * Pairs in which the second value is always the first plus 26, for example {4, 30}.
   */
  public static final byte[][] stageTable=new byte[][] { { 1, 27 }, 
    { 2, 28 }, { 3, 29 }, { 4, 30 }, { 5, 31 }, 
    { 6, 32 }, { 7, 33 }, { 8, 34 }, { 9, 35 }, 
    { 10, 36 } };

  private Vector actors3 = new Vector<>();

  private static int attackPower;

  private static int anchorY;

  private boolean canRepeat = true;

  private static boolean isTalking;

  private static boolean isEnding;

  private static int dialogStep;

  private static boolean flagL;

  private static String[] messageLines;

  private static String[] dialogButtons;

  private static int selectedOption;

  private static String currentPayCode;

  private static String currentChannel;

  private static String baseChannelCode;

  private static String enteredCode;

  private static String firstPurchaseCode;

  private static String doubleExpCode;

  private static String hintText;

  private static String petLoyaltyCode;

  private static String lastMessage;

  private static String cancelText;

  private static String footerText;

  private static int textOffset;

  private static byte nextAction;

  private static String[] menuLabels3;

  private static byte[] menuItemTypes;

  private static byte maxSends;

  private static byte paidAmount;

  private static boolean detailOpen;

  private static int endTimer;

  private static int detailCursor;

  private static String[] detailLines;

  private static int detailLineCount;

  private static boolean smsSent;

  private static int chosenOption;

  private static byte activeIndex;

  private static byte[] sentCounts;

  private static byte[] targetCounts;

  public static byte[] ownedFlags;

  private static RecordStore recordStore;

  private static short[] partyConfig;

  public static short[] alertCodes;

  private static int savedScore;

  private static int savedX;

  private static int lives;

  private static boolean paused;

  private static int offsetX;

  private static int offsetY;

  private static int[] counters2;

  private static int savedGold;

  private static String pendingText;

  public static int[] pendingSlots;

  private static final byte[] sizeTable;

  private static boolean tipsReady;

  private static int tipChoice;

  private static int cursorIndex;

  private static int tipValue;

  private static int transitionStep;

  private static int transitionColor;

  private static int tipCounter;

  private static boolean hintReady;

  private static int bubbleTimer;

  private static int bubbleWidth;

  private static boolean bubbleOpen;

  public static boolean canPlace;

  public static boolean canMove;

  public static boolean flagM;

  public static boolean flagN;

  public static int alertTimer;

  public static boolean isSaving;

  public static boolean exitRequested;

  private static Vector bubbleLines;

  private static int bubbleMaxWidth;

  private static int bubblePriority;

  private static int bubbleMode;

  private static int bubbleStartTick;

  private static boolean bubbleSkip;

  private boolean creditsDone = false;

  private static int[] animCounters;

  private static String[] scratchStrings;

  private static int[] keyStates;

  private int titleWave = 0;

  private boolean titleRising = true;

  private static short[][] shortRows;

  public static int candidateCount;

  public static short[] candidateX;

  private int splitLine = 10;

  private static int leftTile;

  private static int leftOffset;

  private static int colStart;

  private static int minX;

  private static int bottomTile;

  private static int bottomOffset;

  private static int rightTile;

  private static int offsetX2;

  private static byte[] buffer;

  private static byte[] frameBufB;

  private static byte[] frameData;

  private static short[] cornerA;

  private static short[] cornerB;

  private static short[] cornerC;

  private static short[] cornerD;

  private static short[] attackBoxA;

  private static short[] attackBoxB;

  private static short[] pointBuffer;

  private static short[] minBox;

  private static short[] maxBox;

  private int originX;

  private int originY;

  private int otherOriginX;

  private int otherOriginY;

  private int halfDeltaX;

  private int halfDeltaY;

  private int otherHalfDeltaX;

  private int otherHalfDeltaY;

  private int centerX1;

  private int centerY1;

  private int centerX2;

  private int centerY2;

  private int overlapWidth;

  private int overlapHeight;

  private int sumDeltaX;

  private int sumDeltaY;

  public static int loadCount;

  static 
  {
    Font.getDefaultFont();
    // Face 0, style 0 and size 8 are the MIDP system face, plain style and small size. The other
    // getFont calls discard their results.
    font = Font.getFont(0, 0, 8);
    Font.getFont(0, 0, 0);
    Font.getFont(0, 0, 16);
    lineHeight = font.getHeight();
    // Width of one CJK glyph, used as the cell size for text layout.
    cellSize = font.charWidth('\u6211');
    menuLabels=new String[] { 
      "\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u8bbe\u7f6e",
      "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u73a9\u5bb6\u793e\u533a",
      "\u9000\u51fa\u6e38\u620f" };

    helpLines=new String[] { "\u63d0\u793a\uff1a\u6ca1\u6709\u8db3\u591f\u7684|\u5ba0\u7269\u5c4b",
      "\u63d0\u793a\uff1a\u7b49\u7ea7\u4e0d\u591f",
      "\u63d0\u793a\uff1a\u9009\u62e9\u5ba0\u7269\u86cb|\u624d\u53ef\u4ee5\u5b75\u5316", "\u4e22\u5f03\uff1f",
      "\u662f", "\u5426", "\u5f00\u542f\u97f3\u4e50", "\u8d2d\u4e70\u7269\u54c1", "\u51fa\u552e\u7269\u54c1",
      "\u786e\u5b9a\u8981\u5356\uff1f", "\u786e\u5b9a\u8981\u4e70\u5165?",
      "\u63d0\u793a\uff1a\u80cc\u5305\u5df2\u6ee1", "\u63d0\u793a\uff1a\u91d1\u94b1\u4e0d\u591f",
      "\u8fd8\u6709\u5269\u4f59\u7684\u70b9\u6570", "\u662f\u5426\u4f7f\u7528\uff1f",
      "\u51c6\u5907\u51fa\u53d1\uff1f", "\u4fdd\u5b58\u6210\u529f", "\u662f\u5426\u786e\u8ba4?" };

    itemNames=new String[] { "\u4eba\u7269\u6b7b\u4ea1", "\u7acb\u5373\u56de\u57ce", "\u539f\u5730\u590d\u6d3b" };

    menuLabels2=new String[] { "\u7acb\u5373\u56de\u57ce\u60a8\u5c06\u635f\u5931", "\u91d1\u5e01\u548c",
      "\u5f53\u524d\u7b49\u7ea71/3\u7ecf\u9a8c", "\u539f\u5730\u590d\u6d3b\u6ca1\u6709\u60e9\u7f5a",
      "\u9700\u82b1\u8d39", "\u91d1\u5e01" };

    statusText = null;
    currentText="\u4e0e\u6b64\u540c\u65f6\uff0c\u5728\u79bb\u7687\u5bab\u4e0d\u8fdc\u7684\u574e\u83ab\u5c14\u57ce\u91cc...";
    animTick = 0;
    counter2 = -1;
    frameDelay = -1;
    isPaused = false;
    actors = new Sprite[3];
    actorCount = 0;
    canContinue = false;
    sceneEntered = false;
    busy = false;
    timers = new long[19];
    assetChecksums = new long[19];
    keyMask = 0;
    cursorRow = 0;
    cursorCol = 0;
    soundEnabled = true;
    counter = -1;
    defaultMode = 4;
    random = new Random();
    emoteSheets = new Image[11];
    animImages = new Image[5];
    // Holds the same twelve single-bit values as slotValues (1 to 2048) in a different order;
    // keyCodes has a matching length of 12.
    savedSlots=new int[] { 4, 256, 16, 64, 32, 
      2, 8, 128, 512, 2048, 1, 1024 };

    keyCodes = new int[12];
    slotValues=new int[] { 2, 4, 8, 16, 32, 64, 128, 
      256, 512, 2048, 1, 1024 };

    inDialog = false;
    isMultiStep = false;
    crcTableReady = 0;
    crcTable = new long[256];
    difficulty2 = -1;
    needsRedraw = false;
    autoBattle = false;
    autoPlay = false;
    bubbleDismissed = true;
    // hitCapacity must stay equal to the length of this array.
    hitUnitIndices = new short[5];
    hitCapacity = 5;
    spawnTable=new short[] { 1000, 1001, 1007, 1009, 
      1010, 1011, 1017, 1019, 1020, 1021, 1027, 
      1029, 1030, 1031, 1037, 1039, 1040, 1041, 1047, 
      1049, 2000, 2008, 2016, 2024, 2032, 3000, 3008, 
      3016, 3024, 3032 };

    // Eleven entries, each with three id lists. Entries 5 and 6, and 9 and 10, share their first
    // two lists.
    tileTable=new short[][][] { 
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

    comboTable=new short[][] { 
      { 1005, 1006, 1008, 1015, 1016, 1018, 1025, 1026, 1028, 1035, 1036, 1038, 1045, 1046, 1048,
        1055, 1056, 1058, 1065, 1066, 1068, 1075, 1076, 1078, 1085, 1086, 1088, 1095, 1096, 1098,
        2004, 2005, 2012, 2013, 2020, 2021, 2036, 3005, 3013, 3021, 2028, 2029, 2037, 3004, 3020,
        3021, 3028, 3029, 3036, 3037, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 4009,
        4010, 4011 },
      { 4012, 1067, 1069, 2015, 2023, 3015, 3023, 4013, 4014, 4015, 1057, 1059, 1077, 1079, 2007,
        2031, 3007, 3031, 4016, 4017, 4018, 4019 } };

    activeIds = new short[20];
    activeCount = 0;
    eventQueue = new Vector<>();
    isIntro = true;
    busy2 = false;
    actionLocked = false;
    cancelled = false;
    reloadPending = false;
    cheatFlag = false;
    attackPower = 64;
    isTalking = false;
    isEnding = false;
    dialogStep = -1;
    flagL = false;
    messageLines = null;
    dialogButtons = null;
    selectedOption = 0;
    currentPayCode="";
    currentChannel="";
    // When currentPayCode equals enteredCode, a successful send adds 2 to paidAmount and
    // sentCounts instead of 1.
    baseChannelCode="1";
    enteredCode="2";
    firstPurchaseCode="";
    doubleExpCode="";
    hintText="";
    petLoyaltyCode="";
    lastMessage="";
    cancelText="";
    footerText="";
    textOffset = 0;
    nextAction = -1;
    menuLabels3=new String[] { "\u8d2d\u4e70\u91d1\u5e01", "\u7ecf\u9a8c\u52a0\u500d", "\u6d17\u70b9",
      "\u63d0\u9ad8\u5ba0\u7269\u5fe0\u8bda\u5ea6", "\u6269\u5c55\u5ba0\u7269\u4ed3\u5e93" };

    menuItemTypes=new byte[] { 0, 1, 2, 4, 5 };

    // paidAmount stops growing once it reaches this cap. From then on every purchase result is
    // applied even when sending fails.
    maxSends = 12;
    paidAmount = 0;
    detailOpen = false;
    endTimer = 0;
    detailCursor = 0;
    detailLines=new String[] { "" };

    detailLineCount = 0;
    smsSent = false;
    chosenOption = -1;
    activeIndex = 0;
    // Parallel to targetCounts: slot i is complete once sentCounts[i] >= targetCounts[i]. Example:
    // target 4 with the double-count code needs two sends.
    sentCounts=new byte[] { 0, 0, 0, 0 };

    targetCounts=new byte[] { 2, 4, 2, 6 };

    ownedFlags = new byte[20];
    counters2 = new int[6];
    pendingSlots=new int[] { -1, -1 };

    sizeTable=new byte[] { 8, 10, 10, 16, 16, 8, 
      8 };

    tipsReady = true;
    tipChoice = -2;
    tipValue = 16;
    transitionStep = 1;
    // Equals 0xFF000000, opaque black in ARGB.
    transitionColor = -16777216;
    hintReady = false;
    bubbleTimer = 0;
    bubbleWidth = 0;
    bubbleOpen = false;
    canPlace = false;
    canMove = false;
    flagM = false;
    flagN = false;
    isSaving = false;
    exitRequested = false;
    bubbleLines = new Vector<>();
    bubbleMaxWidth = 0;
    bubbleMode = 0;
    bubbleStartTick = 0;
    bubbleSkip = false;
    animCounters = new int[5];
    keyStates = new int[4];
    buffer = new byte[4];
    frameBufB = new byte[4];
    frameData = new byte[4];
    cornerA = new short[2];
    cornerB = new short[2];
    cornerC = new short[2];
    cornerD = new short[2];
    attackBoxA = new short[2];
    attackBoxB = new short[2];
    pointBuffer = new short[2];
    minBox = new short[2];
    maxBox = new short[2];
    loadCount = 0;
  }

  public GameCanvas()
  {
    menuOpen = true;
  }

  public final void run()
  {
    while (running) {
      if (hidden)
      {
        Thread.yield();
      } else {
        // pending purchase: apply the result once the message has gone out
        if (dialogStep==100) {
          // sendSms is evaluated first on every pass. The cap test only decides what happens when
          // it fails or smsSent is false.
          if (sendSms(currentPayCode, currentChannel) && smsSent || paidAmount >= maxSends && maxSends > 0) {
            // Increments can overshoot the cap: 11 + 2 gives 13 with a cap of 12. Values stay far
            // below the byte limit.
            if (paidAmount<maxSends) {
              if (enteredCode.equals(currentPayCode)) {
                paidAmount+=2;
              } else {
                paidAmount++;
              }
            }
            // nextAction picks the reward. Values other than 0, 1, 4, 6 and 8 grant nothing but
            // still save and finish.
            if (isEnding) {
              switch (nextAction) {
              case 0: 
                hero.addGold(10000);
                break;
              case 1: 
                // -1 is the marker written into ownedFlags for a bought item.
                ownedFlags[1]=-1;
                break;
              case 4: 
                hero.applyReward();
                break;
              case 6: 
                EntityManager.getInstance().restore(EntityManager.getInstance().getCapacity());
                hero.refreshStats();
                break;
              case 8: 
                ownedFlags[8]=-1;
                // Passes the difference between 8 and the current EntityManager.size.
                EntityManager.expand(8 - EntityManager.size);
                break;
              default:
                break;
              }

              // This path writes this record and then also the SMS_HYTX record below.
              writeRecordStore("SMS_STONE_HYTX");
              dialogStep=1;
            } else if (isTalking) {
              if (selectedOption==0) {
                if (enteredCode.equals(currentPayCode)) {
                  sentCounts[(sentCounts.length - 1)]=(byte)(sentCounts[(sentCounts.length - 1)] + 2);
                } else {
                  sentCounts[(sentCounts.length - 1)]=(byte)(sentCounts[(sentCounts.length - 1)] + 1);
                }
                if ((paidAmount >= maxSends) && (maxSends > 0)) {
                  // 100 exceeds every target, so reaching the cap forces this slot to complete.
                  sentCounts[(sentCounts.length - 1)]=100;
                }
                if (sentCounts[(sentCounts.length - 1)]>=targetCounts[(sentCounts.length - 1)]) {
                  dialogStep=1;
                  // 4 equals the array length, so it points past every slot.
                  activeIndex=4;
                  chosenOption=-1;
                } else {
                  dialogStep=11;
                }
              } else {
                // Requires activeIndex below 4. Completing slot 3 leaves it at 4.
                if (enteredCode.equals(currentPayCode)) {
                  sentCounts[activeIndex]=(byte)(sentCounts[activeIndex] + 2);
                } else {
                  sentCounts[activeIndex]=(byte)(sentCounts[activeIndex] + 1);
                }
                if ((paidAmount >= maxSends) && (maxSends > 0)) {
                  sentCounts[activeIndex]=100;
                }
                if (sentCounts[activeIndex]>=targetCounts[activeIndex]) {
                  dialogStep=1;
                  activeIndex = (byte)(activeIndex + 1);
                  chosenOption=-1;
                } else {
                  dialogStep=21;
                }
              }
            }
            writeRecordStore("SMS_HYTX");
          } else {
            // 2 marks a failed send; success leaves 1, 11 or 21.
            dialogStep=2;
          }
        }

        // The script VM only gets update time while the current script slot is busy.
        if ((levelData!=null) && (!isReady(currentSkill))) {
          levelData.update(10);
        }
        // each frame lasts at least 40 ms
        long frameEnd = (frameTime = System.currentTimeMillis()) + 40L;

        // serviceRepaints blocks until paint returns, so drawing time counts toward the 40 ms. A
        // slower frame skips the wait entirely.
        repaint();
        serviceRepaints();
        // counter must already index a valid entry of tileData; it starts at -1.
        if (musicPending) {
          try {
            byte[] midiData = tileData[counter];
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
    if (previousGold != -1) {
      gold = previousGold;
      previousGold = -1;
      loadScript(0);
    }
  }

  /**
   * Activates the current script slot only when one exists and it is not busy.
   */
  public static void flushCurrent() {
    if (isReady(currentSkill)) {
      int oldSlot = currentSkill;
      levelData.activate(oldSlot);
    }
  }

  /**
   * false when no script VM exists yet; otherwise ready means Menu.isBusy reports the slot as
   * idle.
   */
  private static boolean isReady(int slot) {
    if (levelData==null) {
      return false;
    }
    return !Menu.isBusy(slot);
  }

  /**
   * Does nothing until the script VM exists.
   */
  private static void releaseSlot(int slot) {
    if (levelData==null) {
      return;
    }
    levelData.stop(slot);
  }

  /**
   * The argument is ignored. Always loads the map script for the id in gold, and any load error is
   * printed and swallowed.
   */
  private void loadScript(int unused) {
    paused2 = false;
    try {
      loadScriptFile(0, gold); return;
    } catch (Exception ex) {
      ex.printStackTrace(); return;
    }
  }

  /**
   * Creates and starts the script VM on first use. kind 0 replaces the map script, for example
   * gold 3 loads "/SCRIPT_3.XSE". kind 1 loads COMMON.XSE. Other kinds only ensure the VM exists.
   */
  private void loadScriptFile(int kind, int scriptId)
    throws IOException
  {
    if (levelData==null) {
      levelData = new Menu(this);
      levelData.init();
      levelData.start();
    }

    Menu vm = levelData;

    if (kind==0) {
      // The old map script is stopped before it is unloaded.
      if (keyBits[0] > -1) {
        vm.stop(keyBits[0]);
        vm.unload(keyBits[0]);
      }

      keyBits[0] = vm.load(new StringBuffer().append("/SCRIPT_").append(scriptId).append(".XSE").toString(), 0);
      // New scripts are left stopped; switchTo or enterChapter activates them.
      vm.stop(keyBits[0]);
      return;
    }
    if (kind==1) {
      keyBits[1] = vm.load("/COMMON.XSE", 0);
      vm.stop(keyBits[1]);
    }
  }

  /**
   * chapterId and frameDelay are set even when there is no VM to run the script.
   */
  private static void switchTo(int slot, int chapterId) {
    Player2.eventId = chapterId;
    frameDelay = -2;
    if (levelData==null) {
      return;
    }
    // Order matters: stop the old slot, make the map script current, activate it, then execute the
    // chapter's script.
    releaseSlot(currentSkill);
    currentSkill = keyBits[0];
    levelData.activate(keyBits[0]);
    levelData.execute(keyBits[0], Player2.scriptForEvent(chapterId));
  }

  /**
   * actionQueue[index] selects a row of Player2.eventTable: column 0 is the event id and column 2
   * the map id. Unlike switchTo there is no null check, so the script VM must already exist.
   */
  private void enterChapter(int index)
  {
    Player2.eventId = Player2.eventTable[actionQueue[index]][0];
    short mapId = Player2.eventTable[actionQueue[index]][2];

    // The script is reloaded only when the map changes. The old id is kept so restorePrevious can
    // return to it.
    if (gold != mapId) {
      previousGold = gold;
      gold = mapId;
      loadScript(0);
    }

    releaseSlot(currentSkill);
    currentSkill = keyBits[0];
    levelData.activate(keyBits[0]);
    levelData.execute(keyBits[0], Player2.scriptForEntry(actionQueue[index]));
  }

  /**
   * Keeps the outgoing state in phase and restarts the scene animation tick.
   */
  public static void setScene(int sceneId)
  {
    phase = gameState;

    gameState = sceneId;
    animTick = 0;
  }
}
