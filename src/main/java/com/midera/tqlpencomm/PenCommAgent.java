/*
 * Turns Bluetooth LE pen notifications into pen events: command replies become listener callbacks,
 * and 10-byte stroke packets become dots. Live packets go from onReceiveData through parsePackets
 * to parsePacket. Offline packets are queued as hex text, and a reader thread feeds them to the
 * same parsePacket, so both paths share its field state. parsePacket tracks the code-block origin,
 * counters and recent points, drops or predicts points at stroke start and end, and packs the
 * points it keeps into gBufferU for parseDot. parseDot scales pressure, corrects for pen angle and
 * calls handleDot. Setup is a chain: services are discovered, three notifications are enabled in
 * turn, then timed queries run.
 */
package com.midera.tqlpencomm;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.midera.tqlpencomm.listener.CharacteristicListener;
import com.midera.tqlpencomm.listener.DescriptorListener;
import com.midera.tqlpencomm.listener.GattCallback;
import com.midera.tqlpencomm.listener.PenErrorListener;
import com.midera.tqlpencomm.listener.PenSignalListener;
import com.midera.tqlpencomm.util.FileUtils;
import com.midera.tqlpencomm.util.Logger;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <pre>
 *     说明       : Java实现的蓝牙笔主类。
 * </pre>
 */
public class PenCommAgent implements PenErrorListener, CharacteristicListener, DescriptorListener {
    /**
     * Also serves as the lock object for the double-checked creation in getInstance, so it must
     * stay a single shared constant.
     */
    private static final String TAG = "PenCommAgent";
    /**
     * 是否开启调试日志
     */
    private static boolean debugLog;
    /**
     * Application global object
     */
    private static Application app;
    /**
     * Only set by the pre-Lollipop branch of startScan and used again by stopScan on that same
     * path; on newer systems it stays null.
     */
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * 全局单列对象
     */
    private static PenCommAgent instance;
    /**
     * Static and shared by every callback below; most of them call it without checking, so
     * setPenSignalListener has to run before connecting or scanning results arrive.
     */
    private static PenSignalListener penListener;
    /**
     * Upper-cased address stored by connect; every command written from callbacks and timed
     * queries goes to this address.
     */
    private static String connectedAddress;
    /**
     * 默认存放路径
     */
    private static final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "";
    /**
     * Pen model code; the pen-type reply in onPenNotify overwrites it and re-applies the angle
     * correction. The initial 1 falls into applyPenType's default branch.
     */
    private static int penType = 1;
    /**
     * 默认笔尖状态
     */
    private static boolean penDown = false;
    /**
     * 2048 ten-byte buffers, allocated once in getInstance right after the singleton is built.
     */
    private static byte[][] offlinePacketPool = new byte[2048][];
    /**
     * 50 ten-byte buffers, allocated in the same block as offlinePacketPool.
     */
    private static byte[][] packetPool = new byte[50][];
    private static int packetPoolIndex = 0;

    // position correction derived from the pen angle
    private int gFlowCorrectPointX;
    /**
     * Fractional parts in hundredths, matching the 0..99 scale of Dot.fx/fy; parseDot sets them
     * together with the integer parts and subtracts both with borrow and carry.
     */
    private int gFlowCorrectPointFX;
    private int gFlowCorrectPointY;
    private int gFlowCorrectPointFY;
    // base coordinates of the current code block
    private int gPenX;
    private int gPenY;
    /**
     * Fine offsets as 7-bit values (0..127, units of 1/128); parsePacket converts them to
     * hundredths only when it builds a Dot.
     */
    private int gPenFx;
    private int gPenFy;
    /**
     * Previous stroke point in float units (integer plus fraction/128). PointX1 is the current
     * point and gPointX1 the pen-up point; their differences drive the direction checks and the
     * up-point extrapolation.
     */
    private float pointX1Adjust;
    private float PointX1;
    private float gPointX1;
    private float pointY1Adjust;
    private float PointY1;
    private float gPointY1;
    /**
     * Absolute integer coordinates of the dot being parsed: the block origin plus a signed offset,
     * or a predicted or corrected point written back by the filters.
     */
    private int gPointX;
    private int gPointY;
    /**
     * Last pressed position that passed the move path; up and predicted dots do not update it.
     */
    private int gEventPenX;
    private int gEventPenY;
    private int gEventPenFx;
    private int gEventPenFy;
    private String gEventNameBak;
    private int gFrameAngle;
    private int gSplitType;
    /**
     * Counter of the latest move dot; at pen-up it is compared with gUpCounter to count the frames
     * between them.
     */
    private int gLastCounter;
    private int gUpCounter;
    private double gAngleOffsetX;
    private double gAngleOffsetY;
    /**
     * Bit fields taken from two bytes of the online header; each pair is combined as high·width +
     * low into the section, owner, book and page ids.
     */
    private int sectionLow;
    private int ownerLow;
    private int bookLow;
    private int pageLow;
    private int sectionHigh;
    private int ownerHigh;
    private int bookHigh;
    private int pageHigh;
    /**
     * Paper identity of the current code block; it persists across dot packets until the next
     * header and is packed into every record.
     */
    private int gSectionId;
    private int gOwnerId;
    private int gBookId;
    private int gPageId;
    /**
     * Force after toLogForce, stored by parseDot for the last decoded dot.
     */
    private int filtPenForce;
    /**
     * Count of valid entries in adjustPointsX/Y; the move-dot branches cut it back to 2 or 3 so
     * the next move writes the following slot.
     */
    private int gAdjustPointCount;
    // point held back until the stroke direction is known
    private int gRegisterPointX;
    private int gRegisterPointY;
    private int gRegisterFx;
    private int gRegisterFy;
    /**
     * Raw force of the held-back point; the register record is sent right before the current one
     * when pendingRegisterPoint is set and the pen uses the isOnlinePen layout.
     */
    private int gRegisterForce;
    private int gRegisterAngle;
    private byte gRegisterCounter;
    private long gRegisterTimelong;
    /**
     * Replacement end point: used at pen-up instead of any prediction while hasPendingPoint is
     * set.
     */
    private float pendingPointX;
    private float pendingPointY;
    /**
     * Previous, current and pen-up positions for parseDotV2, in float units built from record
     * bytes 5..10.
     */
    private float v2PrevX;
    private float v2CurX;
    private float v2NewX;
    private float v2PrevY;
    private float v2CurY;
    private float v2NewY;
    private int v2PointCount;
    /**
     * Counters of the previous and current move dot. The delta is taken modulo 247: a counter that
     * goes from 245 to 2 gives 2 + 247 − 245 = 4 frames.
     */
    private int gCounterOld;
    private int gCounter;
    private int gCounterDelta;
    /**
     * 23-bit raw header fields assembled from the online header bytes, next to the individual id
     * bits taken from the same bytes.
     */
    private int gCodeHeader;
    private int gCodeTrailer;
    /**
     * Corrected or predicted point in float units; before dispatch it is turned back into an
     * integer plus a 7-bit fraction via hundredths.
     */
    private float gFixedPointX;
    private float gFixedPointY;
    private int v2LastCounter;
    private int v2UpCounter;
    private int v2CounterOld;
    private int v2Counter;
    private int v2CounterDelta;
    /**
     * Created lazily by writeData and reused for every later command.
     */
    private CommandWriter commandWriter;
    /**
     * Pen protocol processing
     */
    private PacketCodec codec;
    /**
     * Created on the first Lollipop-or-later scan and reused afterwards, with callback and period
     * replaced on each call.
     */
    private LeScanner scanner;
    private boolean useLeScan = true;
    /**
     * Receiver for legacy scan results; leScanCallback forwards each found device to it.
     */
    private LeScanner.ScanCallback scanCallback = null;
    /**
     * Accumulates values from the status replies; onReceivePenStatus receives this whole object.
     */
    private PenStatus penStatus = new PenStatus();
    private int pendingLed = 0;
    /**
     * Pressure scaling level read by toLogForce and updated by the sensitivity reply; the starting
     * level 2 leaves forces unchanged.
     */
    private byte sensitivity = 2;
    /**
     * Number of offline records the pen reported; it is the denominator of the transfer progress
     * in handleOfflineData.
     */
    private int offlineCount = 0;
    /**
     * Records processed so far in the current offline transfer; reset on start, at 100 percent and
     * on stop.
     */
    private int offlineProgress = 0;
    /**
     * When true, offline notifications are discarded instead of queued; writeOfflineTransfer and
     * the stop reply set it.
     */
    private Boolean stopped = false;
    /**
     * Angle-correction geometry: the offset vector has length gDPIDistance and points at pen angle
     * + gDPIAngleOffset degrees, and each axis is divided by its scale. applyPenType replaces the
     * first two.
     */
    private double gDPIDistance = 2.9431;
    private int gDPIAngleOffset = 180;
    private double gDPIXScale = 1.524;
    private double gDPIYScale = 1.524;
    /**
     * Angle last used for the offset, and a buffer that follows slowly changing angles; parseDot
     * redoes the offset only when the new angle is far from the first and close to the second.
     */
    private int gAnglePointLast = 0;
    private int gAngleOrigin = 0;
    private int gAngleBuffer = 0;
    /**
     * Set by the first zero-force dot after a header; later zero-force dots are dropped until the
     * next header's second half clears it.
     */
    private boolean penUpReceived = false;
    private int gParseReadByteCount = 0;
    private boolean pointPredicted = false;
    /**
     * Output record reused for every dispatched dot. dispatchPacket parses it synchronously, so
     * refilling it for the next record cannot disturb one still being decoded.
     */
    private byte[] gBufferU = new byte[62];
    /**
     * Sliding window of up to four recent stroke points in float units, used for the outlier,
     * speed and turn checks.
     */
    private float[] adjustPointsX = new float[4];
    private float[] adjustPointsY = new float[4];
    /**
     * Direction changes at the window's second and third points, in degrees from 0 to 180.
     */
    private int[] gAngleDiff = new int[2];
    private boolean pendingRegisterPoint = false;
    /**
     * Turn threshold picked from the latest step length: 30, 45 or 60 degrees.
     */
    private int gThresholdAngle = 30;
    /**
     * Limits for the move checks: the first bounds the speed ratio between consecutive steps, the
     * second the distance per counter frame.
     */
    private int gCompareAngleSpeedDSTimes123 = 6;
    private int gCompareAngleSpeedInstantSpeed123 = 10;
    private boolean gFirstSplit = false;
    private boolean gSecondSplit = false;
    private boolean gThirdSplit = false;
    private int gPenDotTailCountDiffOrder = 0;
    private boolean gSplitDetected = false;
    private int gSplitIndex = 0;
    /**
     * Three 65-byte buffers allocated in the constructor.
     */
    private byte[][] gPacketBuffers = new byte[3][];
    /**
     * Float copies of the first dots, filled by checkSplit4Points and checkSplit3Points before
     * their distance and turn tests.
     */
    private float[] pointX123 = new float[5];
    private float[] pointY123 = new float[5];
    private boolean gSplitChecked = false;
    /**
     * Whether the current stroke has seen its up record; a new pen-down without it makes
     * parsePacket resend the last record with zeroed force bytes first.
     */
    private boolean gUpReceived = false;
    private boolean gStrokeStarted = false;
    private int gTailCount = 0;
    private boolean gTailSplit = false;
    private boolean gTailEnabled = true;
    private double gTailRatio = 4.0;
    private int gNeedCountSplit = 0;
    private int gTailDelta = 0;
    /**
     * Page and book of the pen-down dot; handleDot rejects pressed dots from another page during
     * the stroke.
     */
    private int nPageID = -1;
    private int nBookID = -1;
    /**
     * 0 and 2 make parseDot fold book and page into the coordinates; other values keep them as
     * read.
     */
    private int xyDataFormat = 0;
    /**
     * Running time in milliseconds: set from the clock by each header's second half and advanced
     * by the tick byte of every dot packet.
     */
    private long gTimelong = 0L;
    /**
     * Which record layout the current packets use; set from the header and dot layout nibble and
     * passed on as the layout flag to parseDot.
     */
    private boolean isOnlinePen;
    private boolean gOfflineMode = false;
    private int gLastIndex = -1;
    private Boolean pendingLedFlag = false;
    /**
     * 离线缓存队列
     */
    private ConcurrentLinkedQueue offlineQueue = new ConcurrentLinkedQueue<>();
    /**
     * Splits each dot that handleDot accepts into the dots actually delivered to the listener.
     */
    private DotSplitter splitter = new DotSplitter();
    /**
     * Last pressed dot of the current stroke, used for the step sizes; null between strokes.
     */
    private Dot gLastDot = null;
    /**
     * Larger axis step of the last move plus one; compared with the pen-up step to detect a jump
     * at the end of a stroke.
     */
    private double gMoveSpeed = 1.0;
    private double gUpSpeed = 1.0;
    /**
     * The first four dots of a stroke (slot 0 is the pen-down), held back until checkSplit3Points
     * or checkSplit4Points decides which to drop.
     */
    private Dot[] gFirstDots = new Dot[5];
    /**
     * Marks first-dot slots that must not be sent; the flush loop in parsePacket skips every
     * marked slot.
     */
    private boolean[] gIsUsedPoint = new boolean[5];
    private int gDotCount = 0;
    /**
     * 0 while first dots are still being collected and nothing is sent, 1 when they should be
     * flushed, 2 after the flush.
     */
    private int gDotMode = 0;
    private boolean gCheckWithUp = false;
    private boolean hasPendingPoint = false;
    /**
     * Selects parseDotV2 instead of parseDot in dispatchPacket.
     */
    private boolean useV2Format = false;
    private float[] v2PointsX = new float[5];
    private float[] v2PointsY = new float[5];
    private int[] v2AngleDiff = new int[5];
    private boolean v2PendingSend = false;
    private int v2ThresholdAngle = 30;
    private int v2DSTimes = 6;
    private int v2InstantSpeed = 10;
    private int v2DotCount = 0;
    private boolean v2FirstSplit = false;
    private boolean v2SecondSplit = false;
    private int v2NeedCountSplit = 0;
    private int v2SplitIndex = 0;
    private boolean v2TailSplit = false;
    private boolean v2TailEnabled = false;
    /**
     * Copy of a held-back record; parseDotV2 sends it before the current record when v2PendingSend
     * is set.
     */
    private byte[] bufV2 = new byte[62];
    private boolean gStrokeMarked = false;
    /**
     * Turn in degrees at which a pen-up point is snapped back to the last move point instead of
     * being extrapolated.
     */
    private int angleLimit = 65;
    /**
     * Distance ratio above which checkSplit4Points treats the first two dots as detached from the
     * last two.
     */
    private double ratioLimit = 8.0;

    /**
     * Connection events from the GATT layer: a connect starts service discovery, discovery starts
     * the notification chain, and a failure resets the offline state.
     */
    private GattCallback gattCallback = new GattCallback() {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // First link of the notify chain; onDescriptorWrite continues it with the next two
            // notifications once each descriptor write completes.
            PenCommAgent.this.setCommandNotify(connectedAddress);
        }

        @Override
        public void onConnected(BluetoothGatt gatt, int status, int newState) {
            penListener.onConnected();
            // The result of discovery arrives in onServicesDiscovered above.
            gatt.discoverServices();
        }

        @Override
        public void onConnectFailure(BluetoothGatt gatt, PenError err, int status) {
            if (gatt != null) {
                // Any failure that comes with a gatt object drops the connection for the stored
                // address.
                PenCommAgent.this.disconnect(connectedAddress);
            }
            // Reports the failure to the listener only when the failing device is the one last
            // connected, compared case-insensitively.
            if (gatt != null && gatt.getDevice().getAddress().toUpperCase()
                    .equals(connectedAddress.toUpperCase())) {
                Logger.error(TAG, "onConnectFailure");
                penListener.onConnectFailed();
            }
            // Discards a half-received offline transfer so the next one starts at zero progress.
            offlineQueue.clear();
            offlineProgress = 0;
            penListener.onOfflineDataProgress(0);
        }
    };

    /**
     * 扫描回调
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Legacy scan results go to the callback that startScan stored; results arriving
            // before any scan call are ignored.
            if (scanCallback != null) {
                scanCallback.onDeviceFound(device, rssi, scanRecord);
            }
        }
    };

    /**
     * Handler that queues offline notify data
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Main-thread route for offline bytes, queued in the same hex form as onReceiveData
            // uses; a length that is not a multiple of 10 becomes an empty line.
            byte[] data = (byte[]) msg.obj;
            Log.i(TAG, "handler msg len=" + data.length + "");
            // Bytes arriving after a stop are discarded instead of queued.
            if (!stopped) {
                offlineQueue.add(formatPacketHex(data));
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 离线线程
     */
    private Runnable readerRunnable = new Runnable() {
        @Override
        public void run() {
            // Offline consumer started once by the constructor; it polls with 1 ms sleeps and
            // never leaves its loop, so offline parsing runs on this thread while live packets are
            // parsed on the Bluetooth callback thread.
            while (true) {
                if (!offlineQueue.isEmpty()) {
                    Log.i(TAG, "queue is not empty!");
                    // Each poll parses one notification's worth of packets.
                    handleOfflineData((String) offlineQueue.poll());
                } else {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Handler for the thread that calls getInstance; it runs the legacy scan timeout and the timed
     * queries after setup.
     */
    private Handler uiHandler;

    /**
     * 初始化并创建离线线程
     */
    private PenCommAgent(Application application) {
        app = application;

        // determine whether using Android Lollipop system API
        useLeScan = isLollipopOrAbove();
        // Three 65-byte scratch buffers for gPacketBuffers.
        for (int i = 0; i < 3; i++) {
            gPacketBuffers[i] = new byte[65];
        }
        for (int i = 0; i < 5; i++) {
            // Pre-allocates the first-dot slots; parsePacket overwrites their fields in place
            // instead of creating new Dots per stroke.
            gFirstDots[i] = new Dot();
        }

        // 创建Codec对象
        createCodec();

        // Created here so later posts from Bluetooth callbacks run on the constructing thread.
        uiHandler = new Handler();

        // Sets the angle correction for the default pen type until the pen reports its own type.
        applyPenType(penType);

        // getInstance builds a single instance, so one reader thread serves the whole process.
        new Thread(this.readerRunnable).start();
    }

    /**
     * 计算两点间的角度
     * Calculate the angle between two points
     *
     * @param x0 P0点X坐标   The X coordinate of point P0
     * @param y0 P0点Y坐标   The Y coordinate of point P0
     * @param x1 P1点X坐标   The X coordinate of point P1
     * @param y1 P1点Y坐标   The Y coordinate of point P1
     * @return 角度 The angle
     */
    private int angleOf(float x0, float y0, float x1, float y1) {
        // atan2 returns radians in −π..π; this converts to whole degrees truncated toward zero, so
        // (0,0) to (1,1) gives 45 and (0,0) to (−1,−0.01) gives −179.
        return (int) (Math.atan2(y1 - y0, x1 - x0) / Math.PI * 180.0);
    }

    /**
     * Maps a failed command byte to the SDK error code, -1 when unknown.
     */
    private int toPenCode(int data, int errType) {
        // A write with status 0 has no error code; failed writes map the command byte, read as a
        // signed byte, to a fixed code, and unlisted commands fall through to −1.
        if (errType != 0) {
            switch (data) {
                case -96:
                    return 0;
                case -94:
                    return 48;
                case -92:
                    return 1;
                case -90:
                    return 3;
                case -88:
                    return 6;
                case -86:
                    return 4;
                case -84:
                    return 49;
                case -80:
                    return 16;
                case -78:
                    return 50;
                case -76:
                    return 51;
                case -74:
                    return 7;
                case -72:
                    return 8;
                case -70:
                    return 52;
                case -68:
                    return 9;
                case -66:
                    return 53;
                case -64:
                    return 80;
                case -62:
                    return 81;
                case -58:
                    return 83;
                case -56:
                    return 84;
                case -48:
                    return 19;
                case -46:
                    return 54;
                case -44:
                    return 23;
                case -42:
                    return 55;
                case -38:
                    return 17;
                case -36:
                    return 18;
                case -28:
                    return 20;
                case -26:
                    return 21;
                case -24:
                    return 56;
                case -22:
                    return 22;
                case -20:
                    return 24;
                case -18:
                    return 57;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * 获取PenCommAgent对象
     * getInstance get the PenCommAgent object
     *
     * @param application the Application object of global
     * @return PenCommAgent object.
     */
    public static PenCommAgent getInstance(Application application) {
        // Creates the singleton under a lock on TAG; the application passed on later calls is
        // ignored once the instance exists.
        if (instance == null) {
            synchronized (TAG) {
                if (instance == null) {
                    instance = new PenCommAgent(application);
                    // Pools are static and filled only when the instance is first created.
                    for (int i = 0; i < 2048; i++) {
                        offlinePacketPool[i] = new byte[10];
                    }
                    for (int j = 0; j < 50; j++) {
                        packetPool[j] = new byte[10];
                    }
                }
            }
        }
        return instance;
    }

    /**
     * @param data 以16进制数表现的原始笔数据
     * @return 截取后的原始笔数据
     * @Title: formatPacketHex
     * @Description: 将笔数据以16进制表现，并将每个笔数据组之间用空格截取开
     */
    private String formatPacketHex(byte[] data) {
        int packetCount = 0;
        int packetSize = 10;
        String packetHex = "";
        int len = data.length;
        // Only whole 10-byte packets are formatted; any other length yields an empty string that
        // handleOfflineData skips.
        if (len % packetSize == 0) {
            packetCount = len / packetSize;
            for (int i = 0; i < packetCount; i++) {
                byte[] tmpBuffer = new byte[packetSize];
                System.arraycopy(data, i * packetSize, tmpBuffer, 0, packetSize);
                // Hex digits are lowercase and unpadded, so 0x0A prints as a and 0xFF as ff;
                // handleOfflineData parses with radix 16, which accepts both widths.
                String data1 = Integer.toHexString(tmpBuffer[0] & 0xff);
                String data2 = Integer.toHexString(tmpBuffer[1] & 0xff);
                String data3 = Integer.toHexString(tmpBuffer[2] & 0xff);
                String data4 = Integer.toHexString(tmpBuffer[3] & 0xff);
                String data5 = Integer.toHexString(tmpBuffer[4] & 0xff);
                String data6 = Integer.toHexString(tmpBuffer[5] & 0xff);
                String data7 = Integer.toHexString(tmpBuffer[6] & 0xff);
                String data8 = Integer.toHexString(tmpBuffer[7] & 0xff);
                String data9 = Integer.toHexString(tmpBuffer[8] & 0xff);
                String data10 = Integer.toHexString(tmpBuffer[9] & 0xff);

                // A single space separates packets as well as bytes, so the text is one flat token
                // list: 20 bytes give 20 tokens.
                if (i > 0)
                    packetHex += " ";
                packetHex += data1 + " " + data2 + " " + data3 + " " + data4 + " " + data5 + " "
                        + data6 + " " + data7 + " " + data8 + " " + data9 + " " + data10;
            }
        }
        Log.e(TAG, "offline data is " + packetHex);

        return packetHex;
    }

    /**
     * @param data      MAC地址的byte格式
     * @param dataLenth 截取MAC的长度
     * @return MAC地址
     * @Title: toMacString
     * @Description: 截取MAC地址
     */
    private String toMacString(byte[] data, int dataLenth) {
        StringBuilder builder = new StringBuilder("");
        if (data != null && data.length > 0) {
            // Reads at most the shorter of the requested length and the array.
            int addrByteLen = dataLenth < data.length ? dataLenth
                    : data.length;
            for (int i = 0; i < addrByteLen; i++) {
                String dataStr = Integer.toHexString(data[i] & 0xFF);
                // Pads one-digit hex with a leading zero, so 0x0B becomes 0b.
                if (dataStr.length() < 2) {
                    builder.append(0);
                }
                builder.append(dataStr);
                // Colons follow only the first five bytes, giving aa:bb:cc:dd:ee:ff for six; any
                // bytes past the sixth are appended with no separator.
                if (i < 5) {
                    builder.append(":");
                }
            }
            return builder.toString();
        }

        // Null or empty input gives null, which onPenNotify stores and reports as the MAC.
        return null;
    }

    /**
     * Debug trace of each dot, written only when debugLog is set; the coordinate is printed as
     * integer plus hundredths.
     */
    private void logDot(Dot dot) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        String timer_now;
        try {
            Date date = sdf.parse("");
            timer_now = sdf.format(new Date(date.getTime() + dot.timelong));
        } catch (ParseException e) {
            e.printStackTrace();
            timer_now = "";
        }
        FileUtils.appendLine("timer: " + timer_now + " BookID: " + dot.BookID + " PageID: " + dot.PageID
                + " Counter: " + dot.Counter + "  pointX: " + ((float) (dot.fx / 100.0) + dot.x) + "  pointY: "
                + ((float) (dot.fy / 100.0) + dot.y) + "  force: " + dot.force + "  angle: " + dot.angle, "", "dot.txt");
    }

    /**
     * Applies pen-down, move and up state to a decoded dot, then passes it through the splitter to
     * the live or offline listener callback.
     */
    private void handleDot(Dot dot, boolean isRealtime) {
        if (debugLog)
            logDot(dot);
        // A positive force is a pen-down when the pen is up and a move otherwise; zero force while
        // down ends the stroke, and zero force while up falls through untyped.
        if (dot.force > 0) {
            if (!penDown) {
                // down
                if (dot.x <= 0 || dot.y <= 0) {
                    // A pen-down at a non-positive coordinate is ignored entirely, so the stroke
                    // starts at the next valid pressed dot.
                    return;
                }
                penDown = true;
                // Remembers the paper of the stroke so moves on another page can be rejected.
                nBookID = dot.BookID;
                nPageID = dot.PageID;

                dot.type = Dot.DotType.PEN_DOWN;
                penListener.onPenDownChanged(penDown);

                // Starts the speed reference at 1, so an up right after the down is compared with
                // a step of 1.
                gLastDot = dot;

                gMoveSpeed = 1.0;
                gStrokeMarked = false;
            } else {
                // KO Dot（Dual Paper case)
                if (nPageID != dot.PageID || nBookID != dot.BookID) {
                    return;
                }
                nBookID = dot.BookID;
                nPageID = dot.PageID;
                dot.type = Dot.DotType.PEN_MOVE;

                // Step size is the larger axis difference plus one, so an unmoved dot gives 1 and
                // the later ratio cannot divide by zero. Example: 3 in x and 1 in y give 4.
                gMoveSpeed = Math.max(Math.abs(dot.x + dot.fx / 100 - gLastDot.x - gLastDot.fx / 100),
                        Math.abs(dot.y + dot.fy / 100 - gLastDot.y - gLastDot.fy / 100)) + 1;
                gLastDot = dot;
            }
        } else if (penDown) {
            // PEN_UP
            gUpSpeed = Math.max(Math.abs(dot.x + dot.fx / 100 - gLastDot.x - gLastDot.fx / 100),
                    Math.abs(dot.y + dot.fy / 100 - gLastDot.y - gLastDot.fy / 100)) + 1;
            // An up dot more than five times farther than the last move step is treated as a jump
            // and placed on the last dot. Example: move speed 2 and up speed 12 give 6, so the up
            // reuses the last position.
            if (gUpSpeed / gMoveSpeed > 5.0) {
                dot.x = gLastDot.x;
                dot.fx = gLastDot.fx;
                dot.y = gLastDot.y;
                dot.fy = gLastDot.fy;
            }
            penDown = false;

            penListener.onPenDownChanged(penDown);
            dot.type = Dot.DotType.PEN_UP;
            penListener.onPenDownChanged(penDown);

            // Clears the reference so the next stroke starts fresh.
            gLastDot = null;
        }

        // Zero-force dots that did not end a stroke stop here and reach neither splitter nor
        // listener.
        if (dot.type == null && dot.force == 0) {
            return;
        }

        // isRealtime picks the live or the offline callback for every dot the splitter returns.
        for (Dot d : splitter.split(dot)) {
            if (isRealtime) {
                penListener.onReceiveDot(d);
                continue;
            }
            penListener.onReceiveOfflineDot(d);
        }
    }

    /**
     * Splits one notification into 10-byte packets, each parsed on its own copy.
     */
    private void parsePackets(byte[] bytes, int dataLen, Boolean isRealtime) {
        int packetCount;
        int packetSize = 10;
        // Notifications whose length is not a multiple of 10 are dropped whole: 30 bytes give
        // three packets, 25 give none.
        if (dataLen % packetSize == 0) {
            packetCount = dataLen / packetSize;
            for (int i = 0; i < packetCount; i++) {
                byte[] buffer = new byte[packetSize];
                System.arraycopy(bytes, i * packetSize, buffer, 0, packetSize);
                parsePacket(buffer, isRealtime);
            }
        }
    }

    /**
     * Decodes one 10-byte packet. Headers (first byte 254) set the code-block origin and paper ids
     * and restart stroke tracking; dot packets (252) give a signed offset from that origin plus
     * force, angle and counter. The labelled blocks work as jumps: the label left decides whether
     * result is true and whether force, angle and counter keep their values or are zeroed. Each
     * path ending with result true builds a Dot and may dispatch several records through
     * dispatchPacket.
     */
    private void parsePacket(byte[] packet, Boolean isRealtime) {
        Dot dot = new Dot();
        String originalData = Integer.toHexString(packet[0] & 0xff) + " " + Integer.toHexString(packet[1] & 0xff) + " "
                + Integer.toHexString(packet[2] & 0xff) + " " + Integer.toHexString(packet[3] & 0xff) + " "
                + Integer.toHexString(packet[4] & 0xff) + " " + Integer.toHexString(packet[5] & 0xff) + " "
                + Integer.toHexString(packet[6] & 0xff) + " " + Integer.toHexString(packet[7] & 0xff) + " "
                + Integer.toHexString(packet[8] & 0xff) + " " + Integer.toHexString(packet[9] & 0xff);

        // Debug trace of the raw packet bytes as hex, written only when debugLog is set.
        if (debugLog)
            FileUtils.appendLine(originalData, storageDir, "data1.txt");

        // Packet kind: 254 for headers, 252 for dot packets; anything else yields no dot.
        int flag = packet[0] & 0xff;
        short force;
        boolean result;
        String werr;
        short angle;
        byte counter;
        parsed:
        {
            emptyDot:
            {
                otherType:
                {
                    boolean online;
                    codeType:
                    {
                        if (flag != 252) {
                            if (flag == 254) {
                                // The low nibble of byte 1 splits a header in two halves: 1
                                // carries origin and paper ids, 2 carries the rest of the y
                                // fraction plus force, angle and counter.
                                switch (packet[1] & 0xf) {
                                    case 1: {
                                        // code block header: paper unit and base coordinates
                                        byte last;
                                        // The high nibble of byte 2 picks the layout: 0x60 holds a
                                        // 14-bit x and y origin and no paper ids; 0xA0 spreads
                                        // section, owner, book and page bits over bytes 3..8; 0x40
                                        // and 0x80 only set the online flag; other values give a
                                        // zero-force record.
                                        if ((packet[2] & 0xf0) == 96) {
                                            isOnlinePen = false;
                                            gPenX = ((packet[4] & 0x3f) << 8) + (packet[5] & 0xff);
                                            // x fraction: the top seven bits of byte 6, 0..127 in
                                            // units of 1/128.
                                            gPenFx = (packet[6] & 0xfe) >> 1;
                                            gPenY = ((packet[8] & 0xff) << 6) + ((0xfc & packet[9]) >> 2);
                                            last = packet[9];
                                        } else {
                                            if ((packet[2] & 0xf0) == 64) {
                                                // Leaving codeType copies this flag into isOnlinePen
                                                // and ends with result true and force, angle and
                                                // counter zeroed.
                                                online = false;
                                                break codeType;
                                            }
                                            if ((packet[2] & 0xf0) == 128) {
                                                online = true;
                                                break codeType;
                                            }
                                            if ((packet[2] & 0xf0) != 160) {
                                                // Leaving otherType skips the flag but still ends
                                                // with result true and zeroed values.
                                                break otherType;
                                            }
                                            isOnlinePen = true;
                                            gCodeHeader = ((packet[3] & 0x7f) << 16) + ((packet[4] & 0xff) << 8) + (packet[5] & 0xff);
                                            gCodeTrailer = ((packet[6] & 1) << 22) + ((packet[7] & 0xff) << 14)
                                                    + ((packet[8] & 0xff) << 6) + ((packet[9] & 0xfc) >> 2);
                                            // Section is byte 6 bit 0 times 2 plus byte 3 bit 6;
                                            // owner is byte 7's high nibble times 16 plus bits
                                            // 2..5 of byte 3. Example: both section bits set give
                                            // section 3.
                                            sectionLow = (packet[3] & 0x40) >> 6;
                                            sectionHigh = packet[6] & 1;
                                            ownerLow = (packet[3] & 0x3c) >> 2;
                                            ownerHigh = (packet[7] & 0xf0) >> 4;
                                            gOwnerId = ownerHigh * 16 + ownerLow;
                                            gSectionId = sectionHigh * 2 + sectionLow;
                                            // Section 3 gives fewer bits to the book (4 instead of
                                            // 10) and more to the origin: 12-bit x and y instead
                                            // of 9-bit; the page keeps 8 bits in both.
                                            switch (gSectionId) {
                                                case 0:
                                                case 1:
                                                case 2:
                                                    bookLow = ((packet[3] & 3) << 3) + ((packet[4] & 0xe0) >> 5);
                                                    bookHigh = ((packet[7] & 0xf) << 1) + ((packet[8] & 0x80) >> 7);
                                                    pageLow = (packet[4] & 0x1e) >> 1;
                                                    pageHigh = (packet[8] & 0x78) >> 3;
                                                    gBookId = bookHigh * 32 + bookLow;
                                                    gPageId = pageHigh * 16 + pageLow;
                                                    gPenX = ((packet[4] & 1) << 8) + (packet[5] & 0xff);
                                                    gPenY = ((packet[8] & 7) << 6) + ((0xfc & packet[9]) >> 2);
                                                    break;
                                                case 3:
                                                    bookLow = packet[3] & 3;
                                                    bookHigh = (packet[7] & 0xc) >> 2;
                                                    pageLow = (packet[4] & 0xf0) >> 4;
                                                    pageHigh = ((packet[7] & 3) << 2) + ((packet[8] & 0xc0) >> 6);
                                                    gBookId = bookHigh * 4 + bookLow;
                                                    gPageId = pageHigh * 16 + pageLow;
                                                    gPenX = ((packet[4] & 0xf) << 8) + (packet[5] & 0xff);
                                                    gPenY = ((packet[8] & 0x3f) << 6) + ((0xfc & packet[9]) >> 2);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            gPenFx = (packet[6] & 0xfe) >> 1;
                                            last = packet[9];
                                        }
                                        // Only the top two bits of the 7-bit y fraction are here;
                                        // the second header half adds the lower five, so the
                                        // halves must arrive in order. Example: last & 3 = 2 gives
                                        // 64, then 5 from the second half gives 69/128.
                                        gPenFy = (last & 3) << 5;
                                        // The first dot of a block sits at the origin itself.
                                        gPointX = gPenX;
                                        gPointY = gPenY;
                                        // Leaves the switch to result false, so the first header
                                        // half produces no dot.
                                        break;
                                    }
                                    case 2: {
                                        // PC Time
                                        gPenFy += (packet[2] & 0xf8) >> 3;
                                        // Angle is 9 bits (byte 2 low three, byte 3 top six) and
                                        // force 10 bits (byte 3 low two, byte 4).
                                        angle = (short) (((packet[2] & 7) << 6) + ((0xfc & packet[3]) >> 2));
                                        force = (short) (((packet[3] & 3) << 8) + (packet[4] & 0xff));
                                        counter = packet[5];
                                        gEventNameBak = "";
                                        // Restarts stroke tracking: the next zero-force dot is
                                        // accepted once more as the up point.
                                        penUpReceived = false;
                                        gParseReadByteCount = 0;
                                        pointPredicted = false;
                                        // Stroke time base in milliseconds; the try block adjusts
                                        // it by a reference date, and on an exception the raw
                                        // clock value is kept.
                                        gTimelong = System.currentTimeMillis();
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        try {
                                            Date date = sdf.parse("");
                                            gTimelong -= date.getTime();
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                        Log.i(TAG, "" + gTimelong);
                                        result = true;
                                        werr = "";
                                        // Skips the zeroing blocks, so this header half yields a
                                        // dot at the origin with its force, angle and counter.
                                        break parsed;
                                    }
                                    default:
                                        break;
                                }
                            }
                            // Any other first byte or header subtype ends with result false and no
                            // dot.
                            werr = "";
                            result = false;
                            break emptyDot;
                        }
                        // Time offset for 2.0 agreement
                        byte tick = (byte) (packet[1] & 0xff);
                        // The tick is added as a signed byte before the layout of the packet is
                        // examined, so dropped packets still advance the time.
                        gTimelong += (long) tick;
                        accepted:
                        {
                            upPoint:
                            {
                                movePoint:
                                {
                                    // High nibble of byte 2: 0x60 and 0xA0 are relative dots, 0x70
                                    // and 0xB0 predicted up dots, 0x40 and 0x80 only set the
                                    // online flag, and anything else gives a zero-force record.
                                    if ((packet[2] & 0xf0) != 96) {
                                        if ((packet[2] & 0xf0) == 112) {
                                            isOnlinePen = false;
                                            // The 0x70 form only carries counter, angle and force;
                                            // a positive force drops the packet.
                                            counter = packet[9];
                                            angle = (short) (((packet[6] & 7) << 6) + ((0xfc & packet[7]) >> 2));
                                            force = (short) (((packet[7] & 3) << 8) + (packet[8] & 0xff));
                                            if (force > 0) {
                                                werr = "";
                                                result = false;
                                                break parsed;
                                            }
                                            if (force != 0) {
                                                werr = "";
                                                break accepted;
                                            }
                                            // Only the first zero-force packet after a header
                                            // becomes the up point; repeats are dropped.
                                            if (penUpReceived) {
                                                werr = "";
                                                result = false;
                                                break parsed;
                                            }
                                            penUpReceived = true;
                                            gParseReadByteCount = 3;
                                            pointPredicted = true;
                                            // Extrapolates one step past the last move point as
                                            // 2·current − previous. Example: previous 10.0 and
                                            // current 10.5 give 11.0.
                                            gFixedPointX = PointX1 * 2.0F - pointX1Adjust;
                                            gFixedPointY = PointY1 * 2.0F - pointY1Adjust;
                                        } else {
                                            if ((packet[2] & 0xf0) == 64) {
                                                online = false;
                                                break codeType;
                                            }
                                            if ((packet[2] & 0xf0) == 128) {
                                                online = true;
                                                break codeType;
                                            }
                                            if ((packet[2] & 0xf0) == 160) {
                                                isOnlinePen = true;
                                                if ((packet[2] & 4) == 4) {
                                                    // Offset magnitude is 8 bits (byte 2 low two, byte 3
                                                    // top six) and byte 2 bit 2 is its sign. Example:
                                                    // byte 2 = 0xA5, byte 3 = 0x28 give 64 + 10 = 74,
                                                    // added because bit 2 is set.
                                                    gPointX = gPenX + ((packet[2] & 3) << 6) + ((packet[3] & 0xfc) >> 2);
                                                } else if ((packet[2] & 4) == 0) {
                                                    gPointX = gPenX - (((packet[2] & 3) << 6) + ((packet[3] & 0xfc) >> 2));
                                                }
                                                // x fraction: byte 3 low two bits and byte 4 top
                                                // five, 7 bits in all.
                                                gPenFx = ((packet[3] & 3) << 5) + ((packet[4] & 0xf8) >> 3);
                                                if ((packet[4] & 4) == 4) {
                                                    gPointY = gPenY + ((packet[4] & 3) << 6) + ((packet[5] & 0xfc) >> 2);
                                                } else if ((packet[4] & 4) == 0) {
                                                    gPointY = gPenY - (((packet[4] & 3) << 6) + ((packet[5] & 0xfc) >> 2));
                                                }
                                                gPenFy = ((packet[5] & 3) << 5) + ((packet[6] & 0xf8) >> 3);
                                                angle = (short) (((packet[6] & 7) << 6) + ((0xfc & packet[7]) >> 2));
                                                force = (short) (((packet[7] & 3) << 8) + (packet[8] & 0xff));
                                                counter = packet[9];
                                                if (gEventNameBak == "" && force > 0) {
                                                    return;
                                                }
                                                // The first zero-force dot becomes the up point;
                                                // later ones end with result false.
                                                if (force == 0) {
                                                    if (!penUpReceived) {
                                                        penUpReceived = true;
                                                        gParseReadByteCount = 3;
                                                        werr = "";
                                                        break upPoint;
                                                    }
                                                    werr = "";
                                                    result = false;
                                                    break parsed;
                                                }
                                                // A pressed dot leaves movePoint and records itself
                                                // as the last event position below.
                                                break movePoint;
                                            }
                                            if ((packet[2] & 0xf0) != 176) {
                                                break otherType;
                                            }
                                            isOnlinePen = true;
                                            counter = packet[9];
                                            angle = (short) (((packet[6] & 7) << 6) + ((0xfc & packet[7]) >> 2));
                                            force = (short) (((packet[7] & 3) << 8) + (packet[8] & 0xff));
                                            if (force > 0) {
                                                werr = "";
                                                result = false;
                                                break parsed;
                                            }
                                            if (force != 0) {
                                                werr = "";
                                                break accepted;
                                            }
                                            if (penUpReceived) {
                                                werr = "";
                                                result = false;
                                                break parsed;
                                            }
                                            penUpReceived = true;
                                            gParseReadByteCount = 3;
                                            pointPredicted = true;
                                            // The 0xB0 form reuses the last move point instead of
                                            // extrapolating.
                                            gFixedPointX = PointX1;
                                            gFixedPointY = PointY1;
                                        }
                                        // Float to integer plus 7-bit fraction via hundredths.
                                        // Example: 11.37 gives 1137, so x 11 and fraction
                                        // 37·128/100 = 47.
                                        int fixedX = (int) (gFixedPointX * 100.0F);
                                        gPointX = fixedX / 100;
                                        gPenFx = fixedX % 100 * 128 / 100;
                                        int fixedY = (int) (gFixedPointY * 100.0F);
                                        gPointY = fixedY / 100;
                                        gPenFy = fixedY % 100 * 128 / 100;
                                        werr = "";
                                        break accepted;
                                    }
                                    // 0x60 relative dot: the same bit layout as 0xA0 but marked as
                                    // isOnlinePen false.
                                    isOnlinePen = false;
                                    if ((packet[2] & 4) == 4) {
                                        gPointX = gPenX + ((packet[2] & 3) << 6) + ((packet[3] & 0xfc) >> 2);
                                    } else if ((packet[2] & 4) == 0) {
                                        gPointX = gPenX - (((packet[2] & 3) << 6) + ((packet[3] & 0xfc) >> 2));
                                    }
                                    gPenFx = ((packet[3] & 3) << 5) + ((packet[4] & 0xf8) >> 3);
                                    if ((packet[4] & 4) == 4) {
                                        gPointY = gPenY + ((packet[4] & 3) << 6) + ((packet[5] & 0xfc) >> 2);
                                    } else if ((packet[4] & 4) == 0) {
                                        gPointY = gPenY - (((packet[4] & 3) << 6) + ((packet[5] & 0xfc) >> 2));
                                    }
                                    gPenFy = ((packet[5] & 3) << 5) + ((packet[6] & 0xf8) >> 3);
                                    angle = (short) (((packet[6] & 7) << 6) + ((0xfc & packet[7]) >> 2));
                                    force = (short) (((packet[7] & 3) << 8) + (packet[8] & 0xff));
                                    counter = packet[9];
                                    if (force == 0) {
                                        if (!penUpReceived) {
                                            penUpReceived = true;
                                            gParseReadByteCount = 3;
                                            werr = "";
                                            break upPoint;
                                        }
                                        werr = "";
                                        result = false;
                                        break parsed;
                                    }
                                }
                                // Reached only by pressed relative dots; up and predicted points
                                // skip this copy.
                                gEventPenX = gPointX;
                                gEventPenY = gPointY;
                                gEventPenFx = gPenFx;
                                gEventPenFy = gPenFy;
                                werr = "";
                            }
                        }
                        result = true;
                        break parsed;
                    }
                    isOnlinePen = online;
                }
                werr = "";
                result = true;
            }
            // Header paths that end here yield a record with force, angle and counter all zero.
            force = 0;
            angle = 0;
            counter = 0;
        }
        Log.i(TAG, "-------bValidate-------" + result + "=====Force=====" + (int) force + "" + isOnlinePen);
        // Builds the Dot only for packets that survived; fractions go from 1/128 units to
        // hundredths, so 47 becomes 36.
        if (result) {
            dot.Counter = counter & 0xff;
            dot.SectionID = gSectionId;
            dot.OwnerID = gOwnerId;
            dot.BookID = gBookId;
            dot.PageID = gPageId;
            dot.x = gPointX;
            dot.fx = gPenFx * 100 / 128;
            dot.y = gPointY;
            dot.fy = gPenFy * 100 / 128;
            dot.force = force;
            dot.angle = angle;

            String eventName = "";
            if (werr.equals("")) {
                eventName = "";
            } else if (werr.equals("")) {
                eventName = "";
            } else if (werr.equals("")) {
                eventName = "";
            }

            String strDotXY = dot.PageID + "," + dot.Counter + "," + dot.force
                    + "," + dot.x + "," + dot.y + "," + dot.fx + "," + dot.fy
                    + "," + dot.angle + "," + eventName;

            if (debugLog)
                FileUtils.appendLine(strDotXY, storageDir, "log.ptdata");

            int event = -1;
            int hashCode = werr.hashCode();
            if (hashCode != -1908049086) {
                if (hashCode != 315360137) {
                    if (hashCode == 315628216 && werr.equals("")) {
                        event = 1;
                    }
                } else if (werr.equals("")) {
                    event = 0;
                }
            } else if (werr.equals("")) {
                event = 2;
            }

            // Each case updates the stroke bookkeeping for one kind of dot; a return inside a case
            // holds the record back or drops it, while break goes on to the dispatch code after
            // the switch.
            switch (event) {
                case 0: {
                    // pen down
                    gPenDotTailCountDiffOrder = 0;
                    // −1 marks that no earlier move counter exists yet.
                    gCounterOld = -1;
                    gCounter = counter;
                    gLastCounter = counter;

                    // A new stroke while the last one never got its up record: the last gBufferU
                    // record is sent again with bytes 11 and 12 (force in the isOnlinePen layout)
                    // zeroed and the counter byte bumped.
                    if (gStrokeStarted && !gUpReceived) {
                        gBufferU[11] = 0;
                        gBufferU[12] = 0;
                        gBufferU[0]++;
                        if (gBufferU[0] > 246) {
                            gBufferU[0] = 0;
                        }
                        dispatchPacket(gBufferU, isRealtime, Boolean.valueOf(isOnlinePen));
                    }
                    // Restarts first-dot collection; gDotMode 0 keeps everything unsent until the
                    // first dots are checked.
                    gDotCount = 0;
                    gDotMode = 0;

                    gCheckWithUp = false;

                    for (int i = 0; i < 5; i++) {
                        gIsUsedPoint[i] = false;
                    }

                    // Slot 0 keeps the pen-down dot with its raw 7-bit fractions.
                    gFirstDots[0].Counter = counter;
                    gFirstDots[0].x = gPointX;
                    gFirstDots[0].fx = gPenFx;
                    gFirstDots[0].y = gPointY;
                    gFirstDots[0].fy = gPenFy;
                    gFirstDots[0].force = force;
                    gFirstDots[0].angle = angle;
                    gFirstDots[0].timelong = gTimelong;
                    gDotCount++;

                    gStrokeStarted = true;
                    gUpReceived = false;
                    // Current point in float units; the previous point is set to the same place so
                    // the first move has a defined step.
                    PointX1 = gPointX + gPenFx / 128.0F;
                    PointY1 = gPointY + gPenFy / 128.0F;
                    pointX1Adjust = PointX1;
                    pointY1Adjust = PointY1;
                    // The window starts with just the down point.
                    gAdjustPointCount = 1;
                    pendingRegisterPoint = false;
                    adjustPointsX[gAdjustPointCount - 1] = PointX1;
                    adjustPointsY[gAdjustPointCount - 1] = PointY1;
                    gEventNameBak = "";
                    break;
                }
                case 1: {
                    // pen move
                    gPenDotTailCountDiffOrder++;
                    gLastCounter = counter;
                    gCounterOld = gCounter;
                    gCounter = counter;
                    // Counters run modulo 247; an equal counter counts as a full 247 frames.
                    gCounterDelta = (gCounter > gCounterOld ? gCounter : gCounter + 247) - gCounterOld;

                    pointX1Adjust = PointX1;
                    pointY1Adjust = PointY1;

                    PointX1 = gPointX + gPenFx / 128.0F;
                    PointY1 = gPointY + gPenFy / 128.0F;

                    // Step length since the previous point, floored at 1e-6 so later ratios stay
                    // finite.
                    double dis = Math.sqrt((PointX1 - pointX1Adjust) * (PointX1 - pointX1Adjust) + (PointY1 - pointY1Adjust) * (PointY1 - pointY1Adjust));
                    if (dis == 0.0) {
                        dis = 1e-06;
                    }
                    // Longer steps tolerate bigger turns: a step of 2.0 gives a 45-degree
                    // threshold, 4.0 gives 60.
                    gThresholdAngle = dis > 3.2 ? 60 : dis > 1.6 ? 45 : 30;

                    gAdjustPointCount++;
                    adjustPointsX[gAdjustPointCount - 1] = PointX1;
                    adjustPointsY[gAdjustPointCount - 1] = PointY1;

                    // Moves 1..3 fill first-dot slots 1..3; with the down that makes four, and the
                    // fourth runs checkSplit4Points.
                    if (gPenDotTailCountDiffOrder <= 3) {
                        gFirstDots[gPenDotTailCountDiffOrder].Counter = counter;
                        gFirstDots[gPenDotTailCountDiffOrder].x = gPointX;
                        gFirstDots[gPenDotTailCountDiffOrder].fx = gPenFx;
                        gFirstDots[gPenDotTailCountDiffOrder].y = gPointY;
                        gFirstDots[gPenDotTailCountDiffOrder].fy = gPenFy;
                        gFirstDots[gPenDotTailCountDiffOrder].force = force;
                        gFirstDots[gPenDotTailCountDiffOrder].angle = angle;
                        gFirstDots[gPenDotTailCountDiffOrder].timelong = gTimelong;
                        gDotCount++;
                        if (gDotCount == 4) {
                            gCheckWithUp = false;
                            gDotMode = 1;
                            checkSplit4Points();
                            // Slot 3 is marked so the flush sends at most slots 0..2; the current
                            // record itself goes out through the normal path below.
                            gIsUsedPoint[3] = true;
                        }
                    }

                    // Outlier checks start once the window holds three points and the stroke has
                    // had at least three moves.
                    if (gAdjustPointCount > 2 && gPenDotTailCountDiffOrder >= 3) {
                        if (gAdjustPointCount == 3) {
                            // Three-point window: the turn at point 1 and the speed of the second
                            // step relative to the first.
                            gAngleDiff[0] = angleDiff(
                                    angleOf(adjustPointsX[0], adjustPointsY[0], adjustPointsX[1], adjustPointsY[1]),
                                    angleOf(adjustPointsX[1], adjustPointsY[1], adjustPointsX[2], adjustPointsY[2]));
                            double dist01 = Math.sqrt((adjustPointsX[1] - adjustPointsX[0]) * (adjustPointsX[1] - adjustPointsX[0])
                                    + (adjustPointsY[1] - adjustPointsY[0]) * (adjustPointsY[1] - adjustPointsY[0]));
                            if (dist01 == 0.0) {
                                dist01 = 1e-06;
                            }
                            double dist12 = Math.sqrt((adjustPointsX[2] - adjustPointsX[1]) * (adjustPointsX[2] - adjustPointsX[1])
                                    + (adjustPointsY[2] - adjustPointsY[1]) * (adjustPointsY[2] - adjustPointsY[1]));
                            // density is distance per frame of the newest step and ratio divides
                            // it by the previous step. Example: 0.1 then 8.0 over 2 frames give
                            // 4.0 / 0.1 = 40.
                            double frames = gCounterDelta;
                            double density = dist12 / frames;
                            if (density == 0.0) {
                                density = 1e-06;
                            }
                            double ratio = density / dist01;
                            // A huge jump after a short step with a real turn, or an extreme jump:
                            // the record is not dispatched, the window drops its oldest point, and
                            // the current point goes back to the middle one.
                            if (ratio > 60.0 && dist01 > 1e-06 && gAngleDiff[0] >= 20 || ratio > 2E06 && dist01 >= 1e-06) {
                                pointX1Adjust = adjustPointsX[0];
                                pointY1Adjust = adjustPointsY[0];
                                PointX1 = adjustPointsX[1];
                                PointY1 = adjustPointsY[1];
                                adjustPointsX[0] = adjustPointsX[1];
                                adjustPointsY[0] = adjustPointsY[1];
                                adjustPointsX[1] = adjustPointsX[2];
                                adjustPointsY[1] = adjustPointsY[2];
                                gAdjustPointCount = 2;
                                Log.i(TAG, "split: remove 1");
                                return;
                            }
                            // Same outcome for a near reversal of at least 150 degrees with a
                            // smaller speed jump.
                            if (ratio > 15.0 && dist01 > 0.1 && gAngleDiff[0] >= 150
                                    || ratio > 30.0 && dist01 > 0.05 && gAngleDiff[0] >= 150) {
                                pointX1Adjust = adjustPointsX[0];
                                pointY1Adjust = adjustPointsY[0];
                                PointX1 = adjustPointsX[1];
                                PointY1 = adjustPointsY[1];
                                adjustPointsX[0] = adjustPointsX[1];
                                adjustPointsY[0] = adjustPointsY[1];
                                adjustPointsX[1] = adjustPointsX[2];
                                adjustPointsY[1] = adjustPointsY[2];
                                gAdjustPointCount = 2;
                                return;
                            }
                            // And for a large speed jump with no turn condition.
                            if (ratio > 20.0 && dist01 > 0.1 || ratio > 40.0 && dist01 > 0.05) {
                                pointX1Adjust = adjustPointsX[0];
                                pointY1Adjust = adjustPointsY[0];
                                PointX1 = adjustPointsX[1];
                                PointY1 = adjustPointsY[1];
                                adjustPointsX[0] = adjustPointsX[1];
                                adjustPointsY[0] = adjustPointsY[1];
                                adjustPointsX[1] = adjustPointsX[2];
                                adjustPointsY[1] = adjustPointsY[2];
                                gAdjustPointCount = 2;
                                return;
                            }
                            // Below the turn threshold the step is judged by speed alone.
                            if (gAngleDiff[0] < gThresholdAngle) {
                                // Fast and dense (ratio at least 6, at least 10 per frame): the
                                // window's newest point becomes the straight continuation 2·p1 −
                                // p0, and the real record is not sent.
                                if (!(ratio < gCompareAngleSpeedDSTimes123) && !(density < gCompareAngleSpeedInstantSpeed123)) {
                                    gAdjustPointCount = 2;
                                    adjustPointsX[2] = adjustPointsX[1] * 2.0F - adjustPointsX[0];
                                    adjustPointsY[2] = adjustPointsY[1] * 2.0F - adjustPointsY[0];
                                    adjustPointsX[0] = adjustPointsX[1];
                                    adjustPointsY[0] = adjustPointsY[1];
                                    adjustPointsX[1] = adjustPointsX[2];
                                    adjustPointsY[1] = adjustPointsY[2];
                                    PointX1 = adjustPointsX[1];
                                    PointY1 = adjustPointsY[1];
                                    Log.i(TAG, "split: remove 3");
                                    return;
                                }
                                // A ratio above twice the limit after a first step over 0.1 is
                                // treated the same way.
                                if (ratio > gCompareAngleSpeedDSTimes123 * 2 && dist01 > 0.1) {
                                    gAdjustPointCount = 2;
                                    adjustPointsX[2] = adjustPointsX[1] * 2.0F - adjustPointsX[0];
                                    adjustPointsY[2] = adjustPointsY[1] * 2.0F - adjustPointsY[0];
                                    adjustPointsX[0] = adjustPointsX[1];
                                    adjustPointsY[0] = adjustPointsY[1];
                                    adjustPointsX[1] = adjustPointsX[2];
                                    adjustPointsY[1] = adjustPointsY[2];
                                    PointX1 = adjustPointsX[1];
                                    PointY1 = adjustPointsY[1];
                                    Log.i(TAG, "split: remove 2");
                                    return;
                                }
                                // A moderate speed-up is saved in the register fields and not sent
                                // now.
                                if (ratio > gCompareAngleSpeedDSTimes123) {
                                    gRegisterCounter = counter;
                                    gRegisterPointX = gPointX;
                                    gRegisterFx = gPenFx;
                                    gRegisterPointY = gPointY;
                                    gRegisterFy = gPenFy;
                                    gRegisterForce = force;
                                    gRegisterAngle = angle;
                                    gRegisterTimelong = gTimelong;
                                    return;
                                }
                                // An ordinary step: the window drops its oldest point and the
                                // record is dispatched.
                                adjustPointsX[0] = adjustPointsX[1];
                                adjustPointsY[0] = adjustPointsY[1];
                                adjustPointsX[1] = adjustPointsX[2];
                                adjustPointsY[1] = adjustPointsY[2];
                                gAdjustPointCount = 2;
                                break;
                            }
                            // At or above the turn threshold the ratio is multiplied by the frame
                            // count before the same fast-and-dense test.
                            double tmpThreshX3 = gCounterDelta;
                            if (!(ratio * tmpThreshX3 < gCompareAngleSpeedDSTimes123) && !(density < gCompareAngleSpeedInstantSpeed123)) {
                                gAdjustPointCount = 2;
                                adjustPointsX[2] = adjustPointsX[1] * 2.0F - adjustPointsX[0];
                                adjustPointsY[2] = adjustPointsY[1] * 2.0F - adjustPointsY[0];
                                adjustPointsX[0] = adjustPointsX[1];
                                adjustPointsY[0] = adjustPointsY[1];
                                adjustPointsX[1] = adjustPointsX[2];
                                adjustPointsY[1] = adjustPointsY[2];
                                PointX1 = adjustPointsX[1];
                                PointY1 = adjustPointsY[1];
                                return;
                            }
                            // A slower turning step is saved in the register fields and not sent
                            // now.
                            gRegisterCounter = counter;
                            gRegisterPointX = gPointX;
                            gRegisterFx = gPenFx;
                            gRegisterPointY = gPointY;
                            gRegisterFy = gPenFy;
                            gRegisterForce = force;
                            gRegisterAngle = angle;
                            gRegisterTimelong = gTimelong;
                            return;
                        }
                        // Four-point window: the same tests on the turn at point 2 and the step
                        // from 2 to 3. Setting the count back to 3 discards the newest point from
                        // the window while the record is held back.
                        if (gAdjustPointCount == 4) {
                            gAngleDiff[1] = angleDiff(
                                    angleOf(adjustPointsX[1], adjustPointsY[1], adjustPointsX[2], adjustPointsY[2]),
                                    angleOf(adjustPointsX[2], adjustPointsY[2], adjustPointsX[3], adjustPointsY[3]));
                            double dist12 = Math.sqrt((adjustPointsX[2] - adjustPointsX[1]) * (adjustPointsX[2] - adjustPointsX[1])
                                    + (adjustPointsY[2] - adjustPointsY[1]) * (adjustPointsY[2] - adjustPointsY[1]));
                            if (dist12 == 0.0) {
                                dist12 = 1e-06;
                            }
                            double dist23 = Math.sqrt((adjustPointsX[3] - adjustPointsX[2]) * (adjustPointsX[3] - adjustPointsX[2])
                                    + (adjustPointsY[3] - adjustPointsY[2]) * (adjustPointsY[3] - adjustPointsY[2]));
                            double frames = gCounterDelta;
                            double density = dist23 / frames;
                            if (density == 0.0) {
                                density = 1e-06;
                            }
                            double ratio = density / dist12;
                            if (ratio > 60.0 && dist12 > 1e-06 && gAngleDiff[1] >= 20 || ratio > 2E06 && dist12 >= 1e-06
                                    || ratio > 12.0 && dist12 >= 0.1 && gAngleDiff[1] >= 60) {
                                gAdjustPointCount = 3;
                                // Marks that the window was cut on a speed jump; the pen-up branch
                                // clears it.
                                gNeedCountSplit = 1;
                                Log.i(TAG, "split: remove 66");
                                return;
                            }
                            gNeedCountSplit = 0;
                            if (ratio > 15.0 && dist12 > 0.1 && gAngleDiff[1] >= 150
                                    || ratio > 30.0 && dist12 > 0.05 && gAngleDiff[1] >= 150) {
                                gAdjustPointCount = 3;
                                return;
                            }
                            if (ratio > 20.0 && dist12 > 0.1 || ratio > 40.0 && dist12 > 0.05) {
                                gAdjustPointCount = 3;
                                return;
                            }
                            // A turn at or above the threshold with no speed anomaly: the window
                            // restarts from the continuation of p0→p1 and the newest point, and
                            // the record is dispatched.
                            if (gAngleDiff[1] >= gThresholdAngle) {
                                double counterDelta = gCounterDelta;
                                double dtimes = ratio * counterDelta;
                                if (!(dtimes < gCompareAngleSpeedDSTimes123) && !(density < gCompareAngleSpeedInstantSpeed123)) {
                                    gAdjustPointCount = 3;
                                    Log.i(TAG, "split: remove 88");
                                    return;
                                }
                                if (dtimes > gCompareAngleSpeedDSTimes123 * 2 && dist12 > 0.1) {
                                    gAdjustPointCount = 3;
                                    return;
                                }
                                pendingRegisterPoint = false;
                                adjustPointsX[2] = adjustPointsX[1] * 2.0F - adjustPointsX[0];
                                adjustPointsY[2] = adjustPointsY[1] * 2.0F - adjustPointsY[0];
                                adjustPointsX[0] = adjustPointsX[2];
                                adjustPointsY[0] = adjustPointsY[2];
                                adjustPointsX[1] = adjustPointsX[3];
                                adjustPointsY[1] = adjustPointsY[3];
                                gAdjustPointCount = 2;
                                Log.i(TAG, "split: remove 77 dtimes=" + dtimes + ",dist2=" + density + ",gAngleDiff[1]="
                                        + gAngleDiff[1] + ",gThresholdAngle=" + gThresholdAngle);
                                break;
                            }
                            // Small turn: a fast, dense step is dropped; otherwise the window
                            // keeps its last two points and pendingRegisterPoint sends the saved
                            // register record ahead of this one.
                            if (!(ratio < gCompareAngleSpeedDSTimes123) && !(density < gCompareAngleSpeedInstantSpeed123)) {
                                gAdjustPointCount = 3;
                                Log.i(TAG, "split: remove 99");
                                return;
                            }
                            adjustPointsX[0] = adjustPointsX[2];
                            adjustPointsY[0] = adjustPointsY[2];
                            adjustPointsX[1] = adjustPointsX[3];
                            adjustPointsY[1] = adjustPointsY[3];
                            pendingRegisterPoint = true;
                            gAdjustPointCount = 2;
                        }
                    }
                    break;
                }
                case 2: {
                    // pen up
                    Log.i(TAG, "" + gPointX + ", " + gPenFx + ", " + gPointY + ", " + gPenFy);
                    // The up counts as one more dot of the stroke.
                    gPenDotTailCountDiffOrder++;
                    // A stroke of a lone down: nothing is stored, and the flush sends the down dot
                    // before this up record.
                    if (gPenDotTailCountDiffOrder == 1) {
                        gUpReceived = true;
                        gDotMode = 1;
                        gIsUsedPoint[2] = true;
                        gIsUsedPoint[3] = true;
                        break;
                    }
                    // Up within the first four dots: it joins the first dots, and the short-stroke
                    // check runs with gCheckWithUp set, so it may also move the up point.
                    if (gPenDotTailCountDiffOrder <= 3) {
                        gUpReceived = true;
                        gFirstDots[gPenDotTailCountDiffOrder].Counter = counter;
                        gFirstDots[gPenDotTailCountDiffOrder].x = gPointX;
                        gFirstDots[gPenDotTailCountDiffOrder].fx = gPenFx;
                        gFirstDots[gPenDotTailCountDiffOrder].y = gPointY;
                        gFirstDots[gPenDotTailCountDiffOrder].fy = gPenFy;
                        gFirstDots[gPenDotTailCountDiffOrder].force = force;
                        gFirstDots[gPenDotTailCountDiffOrder].angle = angle;
                        gFirstDots[gPenDotTailCountDiffOrder].timelong = gTimelong;
                        gDotMode = 1;
                        gCheckWithUp = true;
                        gDotCount++;
                        if (gDotCount == 3) {
                            checkSplit3Points();
                        } else if (gDotCount == 4) {
                            checkSplit4Points();
                        }
                        gIsUsedPoint[3] = true;
                        break;
                    }
                    // Longer strokes: the up point is checked against the last two move points.
                    gUpReceived = true;
                    gUpCounter = counter;
                    gPointX1 = gPointX + gPenFx / 128.0F;
                    gPointY1 = gPointY + gPenFy / 128.0F;
                    // After a cut, the up point takes the free slot, and the turn decides whether
                    // the middle point survives.
                    if (gAdjustPointCount == 3) {
                        adjustPointsX[3] = gPointX1;
                        adjustPointsY[3] = gPointY1;
                        gAngleDiff[1] = angleDiff(
                                angleOf(adjustPointsX[1], adjustPointsY[1], adjustPointsX[2], adjustPointsY[2]),
                                angleOf(adjustPointsX[2], adjustPointsY[2], adjustPointsX[3], adjustPointsY[3]));
                        if (gAngleDiff[1] >= gThresholdAngle) {
                            pointX1Adjust = adjustPointsX[0];
                            pointY1Adjust = adjustPointsY[0];
                            PointX1 = adjustPointsX[1];
                            PointY1 = adjustPointsY[1];
                            pendingRegisterPoint = false;
                            adjustPointsX[0] = adjustPointsX[1];
                            adjustPointsY[0] = adjustPointsY[1];
                            adjustPointsX[1] = adjustPointsX[3];
                            adjustPointsY[1] = adjustPointsY[3];
                        } else {
                            adjustPointsX[0] = adjustPointsX[2];
                            adjustPointsY[0] = adjustPointsY[2];
                            adjustPointsX[1] = adjustPointsX[3];
                            adjustPointsY[1] = adjustPointsY[3];
                            pendingRegisterPoint = true;
                        }
                    }
                    // Clears the cut marker left by the four-point check.
                    if (gAdjustPointCount == 3 && !pendingRegisterPoint || gNeedCountSplit == 1) {
                        gNeedCountSplit = 0;
                    }
                    // A stored pending point overrides any prediction.
                    if (hasPendingPoint) {
                        gFixedPointX = pendingPointX;
                        gFixedPointY = pendingPointY;
                        int fixedX = (int) (gFixedPointX * 100.0F);
                        gPointX = fixedX / 100;
                        gPenFx = fixedX % 100 * 128 / 100;
                        int fixedY = (int) (gFixedPointY * 100.0F);
                        gPointY = fixedY / 100;
                        gPenFy = fixedY % 100 * 128 / 100;
                        hasPendingPoint = false;
                        break;
                    }
                    // Turn between the last move step and the step to the up point, both measured
                    // from the previous point.
                    int gFrameAngleDiff1 = angleDiff(
                            angleOf(pointX1Adjust, pointY1Adjust, PointX1, PointY1),
                            angleOf(pointX1Adjust, pointY1Adjust, gPointX1, gPointY1));
                    double dist01 = Math.sqrt((PointX1 - pointX1Adjust) * (PointX1 - pointX1Adjust)
                            + (PointY1 - pointY1Adjust) * (PointY1 - pointY1Adjust));
                    if (dist01 == 0.0) {
                        dist01 = 1e-06;
                    }
                    double dist12 = Math.sqrt((gPointX1 - PointX1) * (gPointX1 - PointX1)
                            + (gPointY1 - PointY1) * (gPointY1 - PointY1));
                    if (dist12 == 0.0) {
                        dist12 = 1e-06;
                    }
                    // Frames between the last move and the up record, modulo 247.
                    int frames = (gUpCounter > gLastCounter ? gUpCounter : gUpCounter + 247) - gLastCounter;
                    double framesD = frames;
                    double density = dist12 / framesD / dist01;
                    // A far, straight up point is replaced by extrapolating the last step over the
                    // elapsed frames, (frames+1)·p1 − frames·p0. Example: p0 10, p1 11, 2 frames
                    // give 3·11 − 2·10 = 13.
                    if (density > 15.0 && gFrameAngleDiff1 < 30 && dist01 > 0.1
                            || density > 6.0 && gFrameAngleDiff1 < 30 && dist12 > 3.0) {
                        float next = frames + 1;
                        float current = PointX1 * next;
                        float steps = frames;
                        gFixedPointX = current - pointX1Adjust * steps;
                        gFixedPointY = next * PointY1 - steps * pointY1Adjust;
                        int fixedX = (int) (gFixedPointX * 100.0F);
                        gPointX = fixedX / 100;
                        gPenFx = fixedX % 100 * 128 / 100;
                        int fixedY = (int) (gFixedPointY * 100.0F);
                        gPointY = fixedY / 100;
                        gPenFy = fixedY % 100 * 128 / 100;
                    }
                    // A sharp turn (angleLimit degrees or more) snaps the up point to the last
                    // move point; this runs after the extrapolation and overrides it.
                    if (gFrameAngleDiff1 >= angleLimit) {
                        gFixedPointX = PointX1;
                        gFixedPointY = PointY1;
                        int fixedX = (int) (gFixedPointX * 100.0F);
                        gPointX = fixedX / 100;
                        gPenFx = fixedX % 100 * 128 / 100;
                        int fixedY = (int) (gFixedPointY * 100.0F);
                        gPointY = fixedY / 100;
                        gPenFy = fixedY % 100 * 128 / 100;
                    }
                    break;
                }
                default:
                    break;
            }

            // Nothing is sent while the first dots are still being collected.
            if (gDotMode == 0)
                return;

            if (gDotMode == 1) {
                // send the first dots that were not dropped
                for (int i = 0; i < gDotCount; i++) {
                    if (!gIsUsedPoint[i]) {
                        // Timestamp split into whole seconds and the millisecond remainder, both
                        // stored little-endian below.
                        int dt = (int) (gFirstDots[i].timelong % 1000L);
                        long timelong = gFirstDots[i].timelong / 1000L;
                        // Section and book share two bytes as section·1024 + book, split again by
                        // parseDot. Example: section 1, book 5 give 1029, stored as 4 and 5.
                        int nBookId1 = gSectionId * 1024 + gBookId;

                        // Layout read by parseDot's online branch: counter, book high byte, owner,
                        // book low byte, page, x low/high, x fraction, y low/high, y fraction,
                        // force low/high, four second bytes, two millisecond bytes, angle
                        // low/high.
                        gBufferU[0] = (byte) gFirstDots[i].Counter;
                        gBufferU[1] = (byte) (nBookId1 / 256);
                        gBufferU[2] = (byte) gOwnerId;
                        gBufferU[3] = (byte) (nBookId1 % 256);
                        gBufferU[4] = (byte) gPageId;
                        gBufferU[5] = (byte) (gFirstDots[i].x % 256);
                        gBufferU[6] = (byte) (gFirstDots[i].x / 256);
                        gBufferU[7] = (byte) gFirstDots[i].fx;
                        gBufferU[8] = (byte) (gFirstDots[i].y % 256);
                        gBufferU[9] = (byte) (gFirstDots[i].y / 256);
                        gBufferU[10] = (byte) gFirstDots[i].fy;
                        // pressure
                        gBufferU[11] = (byte) (gFirstDots[i].force % 256);
                        gBufferU[12] = (byte) (gFirstDots[i].force / 256);
                        // time
                        gBufferU[13] = (byte) (timelong % 256L);
                        long timelong2 = timelong / 256L;
                        gBufferU[14] = (byte) (timelong2 % 256L);
                        long timelong3 = timelong2 / 256L;
                        gBufferU[15] = (byte) (timelong3 % 256L);
                        gBufferU[16] = (byte) (timelong3 / 256L);
                        gBufferU[17] = (byte) (dt % 256);
                        gBufferU[18] = (byte) (dt / 256);
                        // angle
                        gBufferU[19] = (byte) (gFirstDots[i].angle % 256);
                        gBufferU[20] = (byte) (gFirstDots[i].angle / 256);

                        gEventNameBak = werr;
                        dispatchPacket(gBufferU, isRealtime, Boolean.valueOf(isOnlinePen));
                    }
                }
                // The flush runs only once per stroke.
                gDotMode = 2;
            }
            // A saved register record goes out before the current one, and only in the isOnlinePen
            // layout.
            if (pendingRegisterPoint && isOnlinePen) {
                int dt = (int) (gRegisterTimelong % 1000L);
                long timelong = gRegisterTimelong / 1000L;
                int nBookId1 = gSectionId * 1024 + gBookId;

                gBufferU[0] = gRegisterCounter;
                gBufferU[1] = (byte) (nBookId1 / 256);
                gBufferU[2] = (byte) gOwnerId;
                gBufferU[3] = (byte) (nBookId1 % 256);
                gBufferU[4] = (byte) gPageId;
                gBufferU[5] = (byte) (gRegisterPointX % 256);
                gBufferU[6] = (byte) (gRegisterPointX / 256);
                gBufferU[7] = (byte) gRegisterFx;
                gBufferU[8] = (byte) (gRegisterPointY % 256);
                gBufferU[9] = (byte) (gRegisterPointY / 256);
                gBufferU[10] = (byte) gRegisterFy;
                // pressure
                gBufferU[11] = (byte) (gRegisterForce % 256);
                gBufferU[12] = (byte) (gRegisterForce / 256);
                // time
                gBufferU[13] = (byte) (timelong % 256L);
                long timelong2 = timelong / 256L;
                gBufferU[14] = (byte) (timelong2 % 256L);
                long timelong3 = timelong2 / 256L;
                gBufferU[15] = (byte) (timelong3 % 256L);
                gBufferU[16] = (byte) (timelong3 / 256L);
                gBufferU[17] = (byte) (dt % 256);
                gBufferU[18] = (byte) (dt / 256);
                // angle
                gBufferU[19] = (byte) (gRegisterAngle % 256);
                gBufferU[20] = (byte) (gRegisterAngle / 256);

                gEventNameBak = "";
                dispatchPacket(gBufferU, isRealtime, Boolean.valueOf(isOnlinePen));
                pendingRegisterPoint = false;
            }
            // Time split for the current record.
            int dt = (int) (gTimelong % 1000L);
            long timelong = gTimelong / 1000L;
            // isOnlinePen false: x and y become a cell index on a 221 by 217 grid with 74 cells
            // per row plus the offset inside the cell. Example: x 500, y 300 give column 2, row 1,
            // index 76, offsets 58 and 83; parseDot rebuilds 500 and 300 when xyDataFormat is 0.
            if (!isOnlinePen) {
                int pageX = gPointX / 221;
                int pageIndex = gPointY / 217 * 74 + pageX;
                byte bookByte = (byte) (pageIndex / 256);
                byte pageByte = (byte) (pageIndex % 256);
                byte xByte = (byte) (gPointX % 221);
                byte yByte = (byte) (gPointY % 217);
                gBufferU[0] = counter;
                gBufferU[1] = bookByte;
                gBufferU[2] = pageByte;
                gBufferU[3] = xByte;
                gBufferU[4] = (byte) gPenFx;
                gBufferU[5] = yByte;
                gBufferU[6] = (byte) gPenFy;
                gBufferU[7] = (byte) (force % 256);
                gBufferU[8] = (byte) (force / 256);
                gBufferU[9] = 0;
                gBufferU[10] = 0;
                gBufferU[11] = 0;
                gBufferU[12] = 0;
                gBufferU[13] = 0;
                gBufferU[14] = 0;
                // In this layout the angle sits in bytes 15 and 16, where parseDot's offline
                // branch reads it.
                gBufferU[15] = (byte) (angle % 256);
                gBufferU[16] = (byte) (angle / 256);
            } else {
                int nBookId1 = gSectionId * 1024 + gBookId;
                gBufferU[0] = counter;
                gBufferU[1] = (byte) (nBookId1 / 256);
                gBufferU[2] = (byte) gOwnerId;
                gBufferU[3] = (byte) (nBookId1 % 256);
                gBufferU[4] = (byte) gPageId;
                gBufferU[5] = (byte) (gPointX % 256);
                gBufferU[6] = (byte) (gPointX / 256);
                gBufferU[7] = (byte) gPenFx;
                gBufferU[8] = (byte) (gPointY % 256);
                gBufferU[9] = (byte) (gPointY / 256);
                gBufferU[10] = (byte) gPenFy;
                // pressure
                gBufferU[11] = (byte) (force % 256);
                gBufferU[12] = (byte) (force / 256);
                // time
                gBufferU[13] = (byte) (timelong % 256L);
                long timelong2 = timelong / 256L;
                gBufferU[14] = (byte) (timelong2 % 256L);
                long timelong3 = timelong2 / 256L;
                gBufferU[15] = (byte) (timelong3 % 256L);
                gBufferU[16] = (byte) (timelong3 / 256L);
                gBufferU[17] = (byte) (dt % 256);
                gBufferU[18] = (byte) (dt / 256);
                // angle
                gBufferU[19] = (byte) (angle % 256);
                gBufferU[20] = (byte) (angle / 256);

                Log.i(TAG, "" + gPointX + ", " + gPenFx + ", " + gPointY + ", " + gPenFy);
            }
            gEventNameBak = werr;
            // The current record is sent last, after any flushed first dots and register record.
            dispatchPacket(gBufferU, isRealtime, Boolean.valueOf(isOnlinePen));
        }
    }

    /**
     * Routes a packed record to the V2 filter or straight to parseDot; outData carries the
     * isOnlinePen layout flag.
     */
    private void dispatchPacket(byte[] bytes, Boolean isRealtime, Boolean outData) {
        int len = bytes.length;
        if (useV2Format) {
            parseDotV2(bytes, isRealtime, outData);
        } else {
            parseDot(bytes, isRealtime, outData);
        }
    }

    /**
     * 计算角度差      * Calculate the angle difference
     *
     * @param gAngleAdjust 角度一   The angle 1
     * @param gAnglePenDot 角度二   The angle 2
     * @return 角度差        The angle difference
     */
    private int angleDiff(int gAngleAdjust, int gAnglePenDot) {
        // Folds the absolute difference into 0..180, so 170 and −170 give 340, folded to 20.
        int diff = Math.abs(gAngleAdjust - gAnglePenDot);
        return diff > 180 ? 360 - diff : diff;
    }

    /**
     * 音笔时间同步指令WritePenTime
     * Pen time synchronization command
     *
     * @param timelong 音笔的本地时间
     *                 Pen local time
     */
    private void writePenTime(long timelong) {
        Logger.info(TAG, "WritePenTime ...");
        byte[] data = {};
        writeData(connectedAddress, "", "", data);
    }

    /**
     * 音笔指示灯亮灭指令
     * Pen LED
     *
     * @param enable  控制状态 打开为1 关闭为0
     *                ON/OFF: 1 ON 0 OFF
     */
    private void writePenLed(Boolean enable) {
        Logger.info(TAG, "writePenEnableLED ..." + enable);
        // Three-byte command: command byte, a one, then 1 to enable or 0 to disable.
        byte[] data = new byte[3];
        data[0] = -18;
        data[1] = 0x01;
        if (enable) {
            data[2] = 0x01;
        } else {
            data[2] = 0x00;
        }
        writeData(connectedAddress, "", "", data);
    }

    /**
     * 音笔离线数据传输标志（启动/关闭）
     * Starts or stops the offline data transfer
     *
     * @param start true or false
     */
    private void writeOfflineTransfer(boolean start) {
        Logger.info(TAG, "WritePenOffLineTransfer ..." + start);
        byte[] data;
        // Starting clears the stop flag so offline notifications are queued again; stopping also
        // discards lines the reader has not reached.
        if (start) {
            stopped = false;
            data = new byte[]{};
        } else {
            stopped = true;
            offlineQueue.clear();
            data = new byte[]{};
        }
        writeData(connectedAddress, "", "", data);
    }

    /**
     * 笔命令回调处理
     * Pen handling callback
     *
     * @param bytes 笔回调的格式化消息
     *              Pen callback formatted message
     */
    private void onPenNotify(byte[] bytes) {
        // The first byte picks the reply kind; for variable-length replies byte 1 is the payload
        // length and the payload starts at byte 2.
        byte datatype = bytes[0];
        Log.i(TAG, "penNotifyCommand ======= " + (int) datatype);
        if (penListener != null) {
            String dataString;
            switch (datatype) {
                case -95: {
                    // The length is capped by the bytes actually present after the two-byte
                    // prefix.
                    int datalen = Math.min(bytes[1] & 0xff, bytes.length - 2);
                    byte[] nameBytes = new byte[datalen];
                    System.arraycopy(bytes, 2, nameBytes, 0, datalen);
                    String data = null;
                    try {
                        data = new String(nameBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.e(TAG, "NOTIFY_NAME:" + data);
                    penStatus.name = data;
                    penListener.onReceivePenName(data);
                    return;
                }
                case -93: {
                    // Status replies use 0 in byte 2 for success.
                    boolean bl = bytes[2] == 0;
                    Log.e(TAG, "NOTIFY_NAME_STATUS:" + bl);
                    penListener.onPenNameSetStatus(bl);
                    return;
                }
                case -91: {
                    int datalen = Math.min(bytes[1] & 0xff, bytes.length - 2);
                    byte[] macBytes = new byte[datalen];
                    System.arraycopy(bytes, 2, macBytes, 0, datalen);
                    String data = toMacString(macBytes, datalen);
                    Log.e(TAG, "NOTIFY_MAC:" + data);
                    penStatus.mac = data;
                    penListener.onReceivePenMac(data);
                    return;
                }
                case -89: {
                    int datalen = Math.min(bytes[1] & 0xff, bytes.length - 2);
                    byte[] firmwareBytes = new byte[datalen];
                    System.arraycopy(bytes, 2, firmwareBytes, 0, datalen);
                    String data = new String(firmwareBytes);
                    Log.e(TAG, "NOTIFY_FIRMWARE:" + data);
                    penStatus.firmware = data;
                    penListener.onReceivePenFirmware(data);
                    return;
                }
                case -87: {
                    byte capacity = (byte) (bytes[2] & 0xFF);
                    // Capacity in byte 2; charging when byte 3 is 1.
                    Boolean isCharging = bytes[3] == 1;
                    Log.e(TAG, "NOTIFY_BATTERY:" + (int) capacity + ",PEN_CHARGING:" + isCharging);
                    penStatus.battery = capacity;
                    penListener.onReceivePenBattery(capacity, isCharging);
                    return;
                }
                case -85: {
                    // Pen time is a 32-bit little-endian value in bytes 2..5.
                    int low = bytes[2] & 0xff | bytes[3] << 8 & 0xff00 | bytes[4] << 16 & 0xff0000;
                    long timeNotify = bytes[5] << 24 & 0xff000000 | low;
                    Log.e(TAG, "NOTIFY_TIME:" + timeNotify);
                    penStatus.time = timeNotify;
                    penListener.onReceivePenTime(timeNotify);
                    return;
                }
                case -83: {
                    boolean timeNotifystaus = bytes[2] == 0;
                    Log.e(TAG, "NOTIFY_TIME_STATUS:" + timeNotifystaus);
                    penListener.onPenTimeSetStatus(timeNotifystaus);
                    return;
                }
                case -79: {
                    byte[] pentime = new byte[2];
                    System.arraycopy(bytes, 2, pentime, 0, 2);
                    byte penautotime = (byte) (pentime[0] & 0xFF | pentime[1] << 8 & 0xFF00);
                    Log.e(TAG, "NOTIFY_AUTOOFFTIME:" + (int) penautotime);
                    penStatus.autoOffTime = penautotime;
                    penListener.onReceivePenAutoOffTime(penautotime);
                    return;
                }
                case -77: {
                    boolean penautoflag = bytes[2] == 0;
                    Log.e(TAG, "NOTIFY_AUTOOFFTIME_STATUS:" + penautoflag);
                    penListener.onPenAutoOffTimeSetStatus(penautoflag);
                    return;
                }
                case -75: {
                    boolean factoryResetflag = bytes[2] == 0;
                    Log.e(TAG, "NOTIFY_FACTORYRESET_STATUS:" + factoryResetflag);
                    penListener.onPenFactoryResetStatus(factoryResetflag);
                    return;
                }
                case -73: {
                    byte usedmem = (byte) (bytes[2] & 0xFF);
                    Log.e(TAG, "NOTIFY_USEDMEM:" + (int) usedmem);
                    penStatus.usedMemory = usedmem;
                    penListener.onReceivePenUsedMemory(usedmem);
                    return;
                }
                case -71: {
                    Boolean autoOnModeFlag = bytes[2] == 1;
                    Log.e(TAG, "NOTIFY_AUTOONMODE:" + autoOnModeFlag);
                    penStatus.autoOnMode = autoOnModeFlag;
                    penListener.onReceivePenAutoOnMode(autoOnModeFlag);
                    return;
                }
                case -69: {
                    boolean autoonModestaus = bytes[2] == 0;
                    Log.e(TAG, "NOTIFY_AUTOONMODE_STATUS:" + autoonModestaus);
                    penListener.onPenAutoOnModeSetStatus(autoonModestaus);
                    return;
                }
                case -67: {
                    Boolean penBeep = bytes[2] == 1;
                    Log.e(TAG, "NOTIFY_BEEP:" + penBeep);
                    penStatus.beep = penBeep;
                    penListener.onReceivePenBeep(penBeep);
                    return;
                }
                case -65: {
                    boolean beepstaus = bytes[2] == 0;
                    Log.e(TAG, "NOTIFY_BEEP_STATUS:" + beepstaus);
                    penListener.onPenBeepSetStatus(beepstaus);
                    return;
                }
                case -63: {
                    byte[] byteinfo = new byte[4];
                    System.arraycopy(bytes, 2, byteinfo, 0, 4);
                    // each offline record is 10 bytes long
                    int offlineNum = (byteinfo[0] & 0xFF | byteinfo[1] << 8 & 0xFF00
                            | byteinfo[2] << 16 & 0xFF0000 | byteinfo[3] << 24 & 0xFF000000) / 10;
                    // offlineCount becomes the progress denominator; a count of 100 bytes gives 10
                    // records.
                    offlineCount = offlineNum;
                    Log.e(TAG, "NOTIFY_OFFLINE_INFO PEN_OFFLINELIST:" + offlineNum);
                    penListener.onReceiveOfflineDataCount(offlineNum);
                    return;
                }
                case -61: {
                    boolean isUpLoadSuccess = bytes[2] == 0x00;
                    Log.e(TAG, "NOTIFY_OFFLINE_UPLOAD_STATUS:" + isUpLoadSuccess);
                    // A successful start resets queue and progress so the new transfer counts from
                    // zero.
                    if (isUpLoadSuccess) {
                        stopped = false;
                        offlineProgress = 0;
                        offlineQueue.clear();
                        Log.e(TAG, "OFFLINE Start Success");
                    } else {
                        Log.e(TAG, "OFFLINE Start Failure");
                    }
                    penListener.onOfflineUploadStatus(isUpLoadSuccess);
                    return;
                }
                case -60: {
                    boolean isStopSend = bytes[2] == 0x00;
                    Log.e(TAG, "NOTIFY_OFFLINE_STOP_STATUS:" + isStopSend);
                    if (isStopSend) {
                        // Blocks the thread that delivered this reply for one second before
                        // setting stopped.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        stopped = true;
                        // A helper thread keeps clearing the queue every 100 ms until it stays
                        // empty, then resets progress and reports 100.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (!offlineQueue.isEmpty()) {
                                    offlineQueue.clear();
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Log.i(TAG, "queuequeue is empty");
                                offlineProgress = 0;
                                penListener.onOfflineDataProgress(100);
                            }
                        }).start();
                        dataString = "NOTIFY_OFFLINE_STOP_STATUS Success";
                    } else {
                        dataString = "NOTIFY_OFFLINE_STOP_STATUS Failure";
                    }
                    break;
                }
                case -59: {
                    boolean isTransFini = bytes[2] == 0x00;
                    Log.e(TAG, "NOTIFY_OFFLINE_END_STATUS:" + isTransFini);
                    Log.e(TAG, isTransFini ? "OFFLINE Transfer END" : "OFFLINE Transfer Failure");
                    penListener.onOfflineTransferEnd(isTransFini);
                    return;
                }
                case -57: {
                    boolean isOfflineCheck = bytes[2] == 0x00;
                    Log.e(TAG, "NOTIFY_OFFLINE_COMFIRM_STATUS:" + isOfflineCheck);
                    penListener.onOfflineConfirmStatus(isOfflineCheck);
                    return;
                }
                case -55: {
                    boolean isDeleteData = bytes[2] == 0x00;
                    Log.e(TAG, "NOTIFY_OFFLINE_DELET_STATUS:" + isDeleteData);
                    if (isDeleteData) {
                        Log.e(TAG, "OFFLINE DELET DATA Success");
                        // Deleted data leaves nothing to count.
                        offlineCount = 0;
                    } else {
                        Log.e(TAG, "OFFLINE DELET DATA Failure");
                    }
                    penListener.onOfflineDeleteStatus(isDeleteData);
                    return;
                }
                case -47: {
                    byte notifySen = (byte) (bytes[2] & 0xFF);
                    Log.e(TAG, "NOTIFY_SENSITIVITY:" + (int) notifySen);
                    // Kept both for toLogForce and for the status snapshot.
                    sensitivity = notifySen;
                    penStatus.sensitivity = notifySen;
                    penListener.onReceivePenSensitivity(notifySen);
                    return;
                }
                case -45: {
                    boolean statusSen = bytes[2] == 0x00;
                    Log.e(TAG, "NOTIFY_SENSITIVITY_STATUS:" + statusSen);
                    penListener.onPenSensitivitySetStatus(statusSen);
                    return;
                }
                case -43: {
                    byte penled = (byte) (bytes[2] & 0xFF);
                    Log.e(TAG, "NOTIFY_LED:" + (int) penled);
                    penStatus.led = penled;
                    penListener.onReceivePenLed(penled);
                    // The full status is reported here only while both pending LED markers are
                    // set; they are then cleared.
                    if (pendingLed > 0 && pendingLedFlag) {
                        pendingLedFlag = false;
                        pendingLed = 0;
                        penListener.onReceivePenStatus(penStatus);
                    }
                    return;
                }
                case -41: {
                    boolean statusled = bytes[2] == 0x00;
                    Log.e(TAG, "NOTIFY_LED_STATUS:" + statusled);
                    penListener.onPenLedSetStatus(statusled);
                    return;
                }
                case -39: {
                    // Two 16-bit big-endian values, bytes 2..3 and 4..5.
                    int penTwenpressure = (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
                    int highThree = (bytes[4] & 0xff) << 8;
                    int penThreepressure = bytes[5] & 0xff | highThree;
                    Log.e(TAG, "NOTIFY_PRESSURE_VALUE penTwenpressure:" + penTwenpressure + ",penThreepressure:" + penThreepressure);
                    penStatus.twentyPressure = penTwenpressure;
                    penStatus.threePressure = penThreepressure;
                    return;
                }
                case -37: {
                    // Version digits sit in bytes 4 and 5; byte 2 selects how they are joined.
                    int major = bytes[4] & 0xff;
                    int minor = bytes[5] & 0xff;
                    Log.i(TAG, "========" + (int) bytes[1] + ", " + (int) bytes[2] + ", " + (int) bytes[3] + ", "
                            + (int) bytes[4] + ", " + (int) bytes[5] + ", " + (int) bytes[6] + ", " + (int) bytes[7]);
                    int mcuType = bytes[2] & 0xff;
                    int tail;
                    StringBuilder builder;
                    String separator;
                    // For types other than 1 the builder gets major·10 + minor, then an underscore
                    // and byte 7; e.g. 1, 2 and 5 give 12, then _5. Type 1 appends only major·10 +
                    // minor.
                    if (mcuType != 1) {
                        Log.i(TAG, "-----confirm MCU type of version----" + mcuType);
                        tail = bytes[7] & 0xff;
                        int version = major * 10 + minor;
                        String prefix;
                        if (major == 0) {
                            builder = new StringBuilder();
                            prefix = "";
                        } else {
                            builder = new StringBuilder();
                            prefix = "";
                        }
                        builder.append(prefix);
                        builder.append(version);
                        separator = "_";
                    } else {
                        Log.i(TAG, "-----confirm MCU type of version----" + mcuType);
                        tail = major * 10 + minor;
                        if (major == 0) {
                            builder = new StringBuilder();
                            separator = "";
                        } else {
                            builder = new StringBuilder();
                            separator = "";
                        }
                    }
                    String mcuFirmware = builder.append(separator).append(tail).toString();
                    Log.e(TAG, "NOTIFY_MCUFIRMWARE:" + mcuFirmware);
                    penStatus.mcuFirmware = mcuFirmware;
                    penListener.onReceivePenMcuFirmware(mcuFirmware);
                    return;
                }
                case -35: {
                    // Two little-endian 16-bit values written in decimal with a space between.
                    int appone = bytes[2] & 0xff | bytes[3] << 8 & 0xff00;
                    int apptwoLow = bytes[4] & 0xff;
                    int apptwo = bytes[5] << 8 & 0xff00 | apptwoLow;
                    String appid = Integer.toString(appone) + " " + Integer.toString(apptwo);
                    Log.e(TAG, "NOTIFY_CUSTOMER_ID:" + appid);
                    penStatus.customerId = appid;
                    penListener.onReceivePenCustomerId(appid);
                    return;
                }
                case -33: {
                    boolean stausappid = bytes[2] == 0;
                    dataString = new StringBuilder().append("NOTIFY_WRITE_CUSTOMERID:").append(stausappid).toString();
                    break;
                }
                case -31: {
                    // Bit 7 of byte 2 picks the width: set gives a 46-bit value from bytes 8..13,
                    // clear a 28-bit value from bytes 10..13, both big-endian.
                    int first = bytes[2] >> 7 & 1;
                    long oidformat = 0L;
                    if (first == 1) {
                        long high = (long) (bytes[8] & 0x3f) << 40 | (long) (bytes[9] & 0xff) << 32 | (long) (bytes[10] & 0xff) << 24 | (bytes[11] & 0xff) << 16 | (bytes[12] & 0xff) << 8;
                        byte last = bytes[13];
                        oidformat = last & 0xff | high;
                    } else if (first != 0) {
                        Log.e(TAG, "" + first);
                    } else {
                        int high = (bytes[10] & 0xf) << 24 | (bytes[11] & 0xff) << 16 | (bytes[12] & 0xff) << 8;
                        byte last = bytes[13];
                        oidformat = last & 0xff | high;
                    }
                    Log.e(TAG, "NOTIFY_READ_OIDFORMAT:" + oidformat);
                    penListener.onReceiveOidFormat(oidformat);
                    return;
                }
                case -29:
                    return;
                case -27: {
                    byte pentype = (byte) (bytes[2] & 0xFF);
                    // Updates the static pen type and switches the angle correction at once, so
                    // following dots use the new geometry.
                    penType = pentype;
                    applyPenType(penType);
                    Log.e(TAG, "NOTIFY_PEN_TYPE penType:" + (int) pentype);
                    penStatus.penType = pentype;
                    penListener.onReceivePenType(pentype);
                    return;
                }
                case -25: {
                    byte dottype = (byte) (bytes[2] & 0xFF);
                    Log.e(TAG, "NOTIFY_PEN_DOTTYPE :" + (int) dottype);
                    penStatus.dotType = dottype;
                    penListener.onReceivePenDotType(dottype);
                    return;
                }
                case -23: {
                    boolean pendatatype = bytes[2] == 0x00;
                    Log.e(TAG, "NOTIFY_WRITE_PEN_DATATYPE :" + pendatatype);
                    penListener.onPenDataTypeSetStatus(pendatatype);
                    return;
                }
                case -21: {
                    byte readdfpentype = (byte) (bytes[2] & 0xFF);
                    Log.e(TAG, "NOTIFY_READ_PEN_DATATYPE :" + (int) readdfpentype);
                    penStatus.dataType = readdfpentype;
                    penListener.onReceivePenDataType(readdfpentype);
                    return;
                }
                case -19: {
                    Boolean penledstatus = bytes[2] == 1;
                    Log.e(TAG, "NOTIFY_PENENABLE_LED :" + penledstatus);
                    penStatus.enableLed = penledstatus;
                    penListener.onReceivePenEnableLed(penledstatus);
                    penListener.onReceivePenStatus(penStatus);
                    if (pendingLed > 0 && pendingLedFlag) {
                        pendingLedFlag = false;
                        pendingLed = 0;
                    }
                    return;
                }
                case -17: {
                    boolean writeenled = bytes[2] == 0x00;
                    Log.e(TAG, "NOTIFY_WRIYE_PENENABLE_LED :" + writeenled);
                    penListener.onPenEnableLedSetStatus(writeenled);
                    return;
                }
                case -16: {
                    byte changedappled = (byte) (bytes[2] & 0xFF);
                    Log.e(TAG, "NOTIFY_WRIYE_CHANGE_APPLED :" + (int) changedappled);
                    penListener.onReceiveAppLedChange(changedappled);
                    return;
                }
                case -13: {
                    boolean penpointpara = bytes[2] == 0x00;
                    dataString = new StringBuilder().append("NOTIFY_WRIYE_PENPOINT_PARA :").append(penpointpara).toString();
                    break;
                }
                default:
                    dataString = "";
                    break;
            }
            // Replies that only set dataString are logged here; the others returned after
            // notifying the listener.
            Log.e(TAG, dataString);
        } else {
            Logger.error(TAG, "penSignal Callback is null");
        }
    }

    /**
     * Decodes one packed record into a Dot. isOnline picks the layout parsePacket wrote: grid
     * cells when false, full paper ids when true. It then folds the page into coordinates if
     * configured, scales force, applies the pen-angle offset and hands the dot to handleDot, with
     * isXydata passed on as the live/offline flag.
     */
    private void parseDot(byte[] data, Boolean isXydata, Boolean isOnline) {
        Dot dot = new Dot();
        int forceHigh;
        byte forceLow;
        if (!isOnline) {
            dot.Counter = data[0] & 0xff;
            dot.BookID = data[1] & 0xff;
            dot.PageID = data[2] & 0xff;

            dot.x = data[3] & 0xff;
            // Fractions go from 1/128 units to hundredths, so 64 becomes 50.
            dot.fx = (data[4] & 0xff) * 100 / 128;
            dot.y = data[5] & 0xff;
            dot.fy = (data[6] & 0xff) * 100 / 128;
            dot.force = data[8] & 0xff;
            dot.force <<= 8;
            forceHigh = dot.force;
            forceLow = data[7];
        } else {
            // Rebuilds section·1024 + book from its two bytes; 1029 splits into section 1, book 5.
            int nPageIDx = (data[1] & 0xff) * 256 + (data[3] & 0xff);
            dot.SectionID = nPageIDx / 1024;
            dot.OwnerID = data[2] & 0xff;
            dot.BookID = nPageIDx % 1024;
            dot.Counter = data[0] & 0xff;
            dot.PageID = data[4] & 0xff;

            dot.x = (data[5] & 0xff) + (data[6] & 0xff) * 256;
            dot.fx = (data[7] & 0xff) * 100 / 128;
            dot.y = (data[8] & 0xff) + (data[9] & 0xff) * 256;
            dot.fy = (data[10] & 0xff) * 100 / 128;
            dot.force = data[12] & 0xff;
            dot.force <<= 8;
            forceHigh = dot.force;
            forceLow = data[11];
        }
        // Force is high byte·256 plus low byte, so 1 and 44 give 300.
        dot.force = forceHigh + (forceLow & 0xff);
        if (dot.PageID >= 0 && dot.BookID >= 0) {
            // Formats 0 and 2 use a grid with 74 cells per row, each 221 wide and 217 tall, which
            // inverts the packing parsePacket applies to the isOnlinePen-false layout.
            if (xyDataFormat == 0 || xyDataFormat == 2) {
                // Single-byte pen: fold BookID * 256 + PageID into the coordinates
                int pageIndex = dot.BookID * 256 + dot.PageID;
                // Example: index 76 gives row 1 and column 2, adding 442 to x and 217 to y.
                int row = pageIndex / 74;
                int column = pageIndex % 74;
                dot.x += column * 221;
                dot.y += row * 217;
                dot.BookID = 0;
                dot.PageID = 0;
                // Format 2 re-cuts the plane into cells 315 by 309, 52 per row, stored as book and
                // page. Example: x 500, y 300 give cell 1, so book 0, page 1, x 185, y 300.
                if (xyDataFormat == 2) {
                    int pageX = dot.x / 315;
                    int nValue = dot.y / 309 * 52 + pageX;
                    dot.BookID = nValue / 256;
                    dot.PageID = nValue % 256;
                    dot.x %= 315;
                    dot.y %= 309;
                }
            }
            // Time: bytes 13..16 are little-endian seconds and bytes 17..18 the millisecond
            // remainder.
            dot.timelong = ((long) (data[13] & 0xff) + ((data[14] & 0xff) << 8) + ((data[15] & 0xff) << 16)
                    + ((data[16] & 0xff) << 24)) * 1000L + (data[17] & 0xff) + ((data[18] & 0xff) << 8);
            // Force is rescaled by the sensitivity level before handleDot tests it.
            dot.force = toLogForce(dot.force);
            filtPenForce = dot.force;
            int angleLow;
            byte angleHigh;
            if (!isOnline) {
                angleLow = data[15] & 0xff;
                angleHigh = data[16];
            } else {
                angleLow = data[19] & 0xff;
                angleHigh = data[20];
            }
            int offAngle = angleLow + (angleHigh & 0xff) * 256;
            dot.angle = offAngle;

            // The first pressed dot while the pen is up sets the angle offset directly.
            if (!penDown && dot.force > 0) {
                gAngleOffsetX = cosOffset(offAngle);
                gAngleOffsetY = sinOffset(offAngle);
                gAnglePointLast = offAngle;
                gAngleBuffer = offAngle;
            } else {
                // During a stroke the offset is redone only when the angle is more than 45 degrees
                // from the one last applied and within 5 of the buffer; the buffer follows changes
                // under 10 degrees per dot, so gradual drift is adopted and single jumps are not.
                int angleCompare1 = angleDiff(offAngle, gAnglePointLast);
                int angleCompare2 = angleDiff(offAngle, gAngleBuffer);
                if (angleCompare1 > 45 && angleCompare2 < 5) {
                    gAngleOffsetX = cosOffset(offAngle);
                    gAngleOffsetY = sinOffset(offAngle);
                    gAnglePointLast = offAngle;
                }
                if (angleCompare2 < 10) {
                    gAngleBuffer = offAngle;
                }
            }

            // Splits the offset into whole units and hundredths, both truncated toward zero.
            // Example: the default type at angle 0 gives about −1.93, so −1 and −93.
            gFlowCorrectPointX = (int) gAngleOffsetX;
            gFlowCorrectPointFX = (int) ((gAngleOffsetX - (float) gFlowCorrectPointX) * 100.0);
            gFlowCorrectPointY = (int) gAngleOffsetY;
            gFlowCorrectPointFY = (int) ((gAngleOffsetY - (float) gFlowCorrectPointY) * 100.0);

            // Subtracting a negative offset adds: x.20 minus (−1, −93) gives x+1 with fraction
            // 113, carried to x+2 and 13, a shift of +1.93.
            dot.x -= gFlowCorrectPointX;
            dot.fx -= gFlowCorrectPointFX;
            if (dot.fx < 0) {
                dot.fx += 100;
                dot.x--;
            } else if (dot.fx >= 100) {
                dot.fx -= 100;
                dot.x++;
            }

            // Same borrow and carry for y.
            dot.y -= gFlowCorrectPointY;
            dot.fy -= gFlowCorrectPointFY;
            if (dot.fy < 0) {
                dot.fy += 100;
                dot.y--;
            } else if (dot.fy >= 100) {
                dot.fy -= 100;
                dot.y++;
            }
            // isXydata chooses the live or offline listener path in handleDot.
            handleDot(dot, isXydata.booleanValue());
        }
    }

    /**
     * x part of the offset: length gDPIDistance at (angle + gDPIAngleOffset) mod 360 degrees,
     * divided by gDPIXScale. Default parameters at angle 0: 2.9431·cos 180° / 1.524 ≈ −1.93.
     */
    private double cosOffset(int angle) {
        double dis = (angle + gDPIAngleOffset) % 360;
        return gDPIDistance * Math.cos(dis * Math.PI / 180.0) / gDPIXScale;
    }

    /**
     * Second variant of the move and up filter, working on packed records instead of packets. It
     * reads the event kind from byte 21, runs a reduced form of parsePacket's window checks on the
     * v2 fields, may rewrite gPointX and gPenFx at pen-up, and finally sends a held copy from
     * bufV2 if one is pending, then the current record, through parseDot.
     */
    private void parseDotV2(byte[] data, Boolean isXydata, Boolean isOnline) {
        String eventName = "";
        switch (data[21]) {
            case 1:
                eventName = "";
                break;
            case 2:
                eventName = "";
                break;
            case 3:
                eventName = "";
                break;
            default:
                break;
        }
        int event = -1;
        int hashCode = eventName.hashCode();
        if (hashCode != -1908049086) {
            if (hashCode != 315360137) {
                if (hashCode == 315628216 && eventName.equals("")) {
                    event = 1;
                }
            } else if (eventName.equals("")) {
                event = 0;
            }
        } else if (eventName.equals("")) {
            event = 2;
        }

        switch (event) {
            case 0:
                v2DotCount = 0;
                v2CounterOld = -1;
                // Down record: the v2 window restarts with the single down point.
                v2Counter = data[0];
                v2LastCounter = data[0];
                // Float position: x low byte + high byte·256 + fraction/128.
                v2CurX = (float) (data[5] & 0xff) + (data[6] & 0xff) * 256 + (data[7] & 0xff) / 128.0F;
                v2CurY = (float) (data[8] & 0xff) + (data[9] & 0xff) * 256 + (data[10] & 0xff) / 128.0F;
                v2PrevX = v2CurX;
                v2PrevY = v2CurY;
                v2PointCount = 1;
                v2PendingSend = false;
                v2PointsX[v2PointCount - 1] = v2CurX;
                v2PointsY[v2PointCount - 1] = v2CurY;
                gEventNameBak = "";
                break;
            case 1: {
                v2DotCount++;
                v2LastCounter = data[0];
                v2CounterOld = v2Counter;
                v2Counter = data[0];
                // Frames since the previous record, modulo 247.
                v2CounterDelta = (v2Counter > v2CounterOld ? v2Counter : v2Counter + 247) - v2CounterOld;
                v2PrevX = v2CurX;
                v2PrevY = v2CurY;
                v2CurX = (float) (data[5] & 0xff) + (data[6] & 0xff) * 256 + (data[7] & 0xff) / 128.0F;
                v2CurY = (float) (data[8] & 0xff) + (data[9] & 0xff) * 256 + (data[10] & 0xff) / 128.0F;
                double dis10 = Math.sqrt((v2CurX - v2PrevX) * (v2CurX - v2PrevX) + (PointY1 - v2PrevY) * (PointY1 - v2PrevY));
                if (dis10 == 0.0) {
                    dis10 = 1e-06;
                }
                // Same step-length thresholds as parsePacket: 30, 45 or 60 degrees.
                v2ThresholdAngle = dis10 > 3.2 ? 60 : dis10 > 1.6 ? 45 : 30;
                v2PointCount++;
                v2PointsX[v2PointCount - 1] = v2CurX;
                v2PointsY[v2PointCount - 1] = v2CurY;
                if (v2PointCount > 2) {
                    if (v2PointCount == 3) {
                        v2AngleDiff[0] = angleDiff(
                                angleOf(v2PointsX[0], v2PointsY[0], v2PointsX[1], v2PointsY[1]),
                                angleOf(v2PointsX[1], v2PointsY[1], v2PointsX[2], v2PointsY[2]));
                        double dist01 = Math.sqrt((v2PointsX[1] - v2PointsX[0]) * (v2PointsX[1] - v2PointsX[0])
                                + (v2PointsY[1] - v2PointsY[0]) * (v2PointsY[1] - v2PointsY[0]));
                        if (dist01 == 0.0) {
                            dist01 = 1e-06;
                        }
                        double dist12 = Math.sqrt((v2PointsX[2] - v2PointsX[1]) * (v2PointsX[2] - v2PointsX[1])
                                + (v2PointsY[2] - v2PointsY[1]) * (v2PointsY[2] - v2PointsY[1]));
                        double frames = v2CounterDelta;
                        double a3 = dist12 / frames;
                        if (a3 == 0.0) {
                            a3 = 1e-06;
                        }
                        double angle_bc = a3 / dist01;
                        // Extreme jump: the window drops its oldest point and the current record
                        // is not sent.
                        if (angle_bc > 60.0 && dist01 > 1e-06 && v2AngleDiff[0] >= 20 || angle_bc > 2E06 && dist01 >= 1e-06) {
                            v2PointsX[0] = v2PointsX[1];
                            v2PointsY[0] = v2PointsY[1];
                            v2PointsX[1] = v2PointsX[2];
                            v2PointsY[1] = v2PointsY[2];
                            v2CurX = v2PointsX[1];
                            v2CurY = v2PointsY[1];
                            v2PointCount = 2;
                            return;
                        }
                        // Turning step: fast and dense replaces the newest point by the
                        // continuation 2·p1 − p0; otherwise the record is copied to bufV2 and not
                        // sent now.
                        if (v2AngleDiff[0] >= v2ThresholdAngle) {
                            double tmpThreshX3 = v2CounterDelta;
                            if (!(angle_bc * tmpThreshX3 < v2DSTimes) && !(a3 < v2InstantSpeed)) {
                                v2PointCount = 2;
                                v2PointsX[2] = v2PointsX[1] * 2.0F - v2PointsX[0];
                                v2PointsY[2] = v2PointsY[1] * 2.0F - v2PointsY[0];
                                v2PointsX[0] = v2PointsX[1];
                                v2PointsY[0] = v2PointsY[1];
                                v2PointsX[1] = v2PointsX[2];
                                v2PointsY[1] = v2PointsY[2];
                                v2CurX = v2PointsX[1];
                                v2CurY = v2PointsY[1];
                                return;
                            }
                            // Copies record bytes 0..20; byte 21 is not copied.
                            for (int i = 0; i < 21; i++) {
                                bufV2[i] = data[i];
                            }
                            return;
                        }
                        // Straight step: the continuation for fast steps, a copy into bufV2 for
                        // moderate ones, else the window shifts and the record is sent.
                        if (!(angle_bc < v2DSTimes) && !(a3 < v2InstantSpeed)) {
                            v2PointCount = 2;
                            v2PointsX[2] = v2PointsX[1] * 2.0F - v2PointsX[0];
                            v2PointsY[2] = v2PointsY[1] * 2.0F - v2PointsY[0];
                            v2PointsX[0] = v2PointsX[1];
                            v2PointsY[0] = v2PointsY[1];
                            v2PointsX[1] = v2PointsX[2];
                            v2PointsY[1] = v2PointsY[2];
                            v2CurX = v2PointsX[1];
                            v2CurY = v2PointsY[1];
                            return;
                        }
                        if (angle_bc > v2DSTimes * 2 && dist01 > 0.1) {
                            v2PointCount = 2;
                            v2PointsX[2] = v2PointsX[1] * 2.0F - v2PointsX[0];
                            v2PointsY[2] = v2PointsY[1] * 2.0F - v2PointsY[0];
                            v2PointsX[0] = v2PointsX[1];
                            v2PointsY[0] = v2PointsY[1];
                            v2PointsX[1] = v2PointsX[2];
                            v2PointsY[1] = v2PointsY[2];
                            v2CurX = v2PointsX[1];
                            v2CurY = v2PointsY[1];
                            return;
                        }
                        if (angle_bc > v2DSTimes) {
                            for (int i = 0; i < 21; i++) {
                                bufV2[i] = data[i];
                            }
                            return;
                        }
                        v2PointsX[0] = v2PointsX[1];
                        v2PointsY[0] = v2PointsY[1];
                        v2PointsX[1] = v2PointsX[2];
                        v2PointsY[1] = v2PointsY[2];
                    } else {
                        // Windows of other sizes skip the four-point test and the record is sent
                        // as is.
                        if (v2PointCount != 4) {
                            break;
                        }
                        v2AngleDiff[1] = angleDiff(
                                angleOf(v2PointsX[1], v2PointsY[1], v2PointsX[2], v2PointsY[2]),
                                angleOf(v2PointsX[2], v2PointsY[2], v2PointsX[3], v2PointsY[3]));
                        double dist12 = Math.sqrt((v2PointsX[2] - v2PointsX[1]) * (v2PointsX[2] - v2PointsX[1])
                                + (v2PointsY[2] - v2PointsY[1]) * (v2PointsY[2] - v2PointsY[1]));
                        if (dist12 == 0.0) {
                            dist12 = 1e-06;
                        }
                        double dist23 = Math.sqrt((v2PointsX[3] - v2PointsX[2]) * (v2PointsX[3] - v2PointsX[2])
                                + (v2PointsY[3] - v2PointsY[2]) * (v2PointsY[3] - v2PointsY[2]));
                        double frames = v2CounterDelta;
                        double a4 = dist23 / frames;
                        if (a4 == 0.0) {
                            a4 = 1e-06;
                        }
                        double angle_bc = a4 / dist12;
                        if (angle_bc > 60.0 && dist12 > 1e-06 && v2AngleDiff[1] >= 20 || angle_bc > 2E06 && dist12 >= 1e-06
                                || angle_bc > 12.0 && dist12 >= 0.1 && v2AngleDiff[1] >= 60) {
                            // Cut on a speed jump: the newest point leaves the window and the
                            // record is not sent.
                            v2PointCount = 3;
                            v2NeedCountSplit = 1;
                            return;
                        }
                        v2NeedCountSplit = 0;
                        if (v2AngleDiff[1] < v2ThresholdAngle) {
                            if (!(angle_bc < v2DSTimes) && !(a4 < v2InstantSpeed)) {
                                v2PointCount = 3;
                                return;
                            }
                            // Small ordinary turn: the window keeps its last two points, and
                            // v2PendingSend makes the bufV2 record go out before this one.
                            v2PointsX[0] = v2PointsX[2];
                            v2PointsY[0] = v2PointsY[2];
                            v2PointsX[1] = v2PointsX[3];
                            v2PointsY[1] = v2PointsY[3];
                            v2PendingSend = true;
                            v2PointCount = 2;
                            break;
                        }
                        double counterDelta = v2CounterDelta;
                        double dtimes = angle_bc * counterDelta;
                        if (!(dtimes < v2DSTimes) && !(a4 < v2InstantSpeed)) {
                            v2PointCount = 3;
                            return;
                        }
                        if (dtimes > v2DSTimes * 2 && dist12 > 0.1) {
                            v2PointCount = 3;
                            return;
                        }
                        // Larger turn: restart from the continuation point and the newest point.
                        v2PendingSend = false;
                        v2PointsX[2] = v2PointsX[1] * 2.0F - v2PointsX[0];
                        v2PointsY[2] = v2PointsY[1] * 2.0F - v2PointsY[0];
                        v2PointsX[0] = v2PointsX[2];
                        v2PointsY[0] = v2PointsY[2];
                        v2PointsX[1] = v2PointsX[3];
                        v2PointsY[1] = v2PointsY[3];
                    }
                    v2PointCount = 2;
                }
                break;
            }
            case 2: {
                v2DotCount++;
                // Reads parsePacket's dot counter: an up after a lone down gets no correction
                // here.
                if (gPenDotTailCountDiffOrder == 1) {
                    break;
                }
                gUpReceived = true;
                v2UpCounter = data[0];
                v2NewX = (float) (data[5] & 0xff) + (data[6] & 0xff) * 256 + (data[7] & 0xff) / 128.0F;
                v2NewY = (float) (data[8] & 0xff) + (data[9] & 0xff) * 256 + (data[10] & 0xff) / 128.0F;
                // After a cut, the up point fills slot 3 and the turn decides whether the middle
                // point survives.
                if (v2PointCount == 3) {
                    v2PointsX[3] = v2NewX;
                    v2PointsY[3] = v2NewY;
                    v2AngleDiff[1] = angleDiff(
                            angleOf(v2PointsX[1], v2PointsY[1], v2PointsX[2], v2PointsY[2]),
                            angleOf(v2PointsX[2], v2PointsY[2], v2PointsX[3], v2PointsY[3]));
                    if (v2AngleDiff[1] >= v2ThresholdAngle) {
                        v2PendingSend = false;
                        v2PointsX[0] = v2PointsX[1];
                        v2PointsY[0] = v2PointsY[1];
                        v2PointsX[1] = v2PointsX[3];
                        v2PointsY[1] = v2PointsY[3];
                    } else {
                        v2PointsX[0] = v2PointsX[2];
                        v2PointsY[0] = v2PointsY[2];
                        v2PointsX[1] = v2PointsX[3];
                        v2PointsY[1] = v2PointsY[3];
                        v2PendingSend = true;
                    }
                }
                // After a cut the current point becomes the midpoint of the previous point and the
                // up point.
                if (v2PointCount == 3 && !v2PendingSend || v2NeedCountSplit == 1) {
                    v2CurX = (v2PrevX + v2NewX) / 2.0F;
                    v2CurY = (v2PrevY + v2NewY) / 2.0F;
                    v2NeedCountSplit = 0;
                }
                int turn = angleDiff(angleOf(v2PrevX, v2PrevY, v2CurX, v2CurY), angleOf(v2PrevX, v2PrevY, v2NewX, v2NewY));
                double dist01 = Math.sqrt((v2CurX - v2PrevX) * (v2CurX - v2PrevX) + (v2CurY - v2PrevY) * (v2CurY - v2PrevY));
                if (dist01 == 0.0) {
                    dist01 = 1e-06;
                }
                double rawDist12 = Math.sqrt((v2NewX - v2CurX) * (v2NewX - v2CurX) + (v2NewY - v2CurY) * (v2NewY - v2CurY));
                double dist12 = rawDist12 == 0.0 ? 1e-06 : rawDist12;
                int frames = (v2UpCounter > v2LastCounter ? v2UpCounter : v2UpCounter + 247) - v2LastCounter;
                double framesD = frames;
                // Same extrapolation as parsePacket's pen-up branch, with a fixed 30-degree turn
                // limit, written into gPointX and gPenFx.
                if (dist12 / framesD / dist01 > 15.0 && turn < 30 && dist01 > 0.1) {
                    float next = frames + 1;
                    float current = v2CurX * next;
                    float steps = frames;
                    gFixedPointX = current - v2PrevX * steps;
                    gFixedPointY = next * v2CurY - steps * v2PrevY;
                    int fixedX = (int) (gFixedPointX * 100.0F);
                    gPointX = fixedX / 100;
                    gPenFx = fixedX % 100 * 128 / 100;
                    int fixedY = (int) (gFixedPointY * 100.0F);
                    gPointY = fixedY / 100;
                    gPenFy = fixedY % 100 * 128 / 100;
                }
                // A turn of 30 degrees or more snaps to the current point instead.
                if (turn >= 30) {
                    gFixedPointX = v2CurX;
                    gFixedPointY = v2CurY;
                    int fixedX = (int) (gFixedPointX * 100.0F);
                    gPointX = fixedX / 100;
                    gPenFx = fixedX % 100 * 128 / 100;
                    int fixedY = (int) (gFixedPointY * 100.0F);
                    gPointY = fixedY / 100;
                    gPenFy = fixedY % 100 * 128 / 100;
                }
                break;
            }
            default:
                break;
        }
        // The held record is sent before the current one.
        if (v2PendingSend) {
            parseDot(bufV2, isXydata, isOnline);
            v2PendingSend = false;
        }
        parseDot(data, isXydata, isOnline);
    }

    private double sinOffset(int angle) {
        double dis = (angle + gDPIAngleOffset) % 360;
        return gDPIDistance * Math.sin(dis * Math.PI / 180.0) * -1.0 / gDPIYScale;
    }

    /**
     * Parses one queued line of offline hex data and reports the transfer progress.
     */
    private void handleOfflineData(String hexData) {
        // A notification that is not whole 10-byte packets was queued as "" and holds no data.
        if (hexData.isEmpty()) {
            return;
        }
        // Rebuilds bytes from the hex tokens; radix-16 parsing accepts the one-digit tokens
        // formatPacketHex writes.
        String[] parts = hexData.split(" ");
        int length = parts.length;
        int[] values = new int[length];
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            values[i] = Integer.parseInt(parts[i], 16);
            data[i] = (byte) values[i];
        }
        // Progress counts records across lines against offlineCount. Example: 50 records reported
        // and 20 bytes processed so far give 2 records, 4 percent; any positive count under one
        // percent reports 1.
        if (penListener != null && offlineCount > 0) {
            offlineProgress += length / 10;
            int progress = (int) ((float) offlineProgress / offlineCount * 100.0F);
            if (progress <= 0) {
                progress = 1;
            }
            Log.i(TAG, "gOfflineNum=" + offlineCount + ",gProgressNum=" + offlineProgress + ",progress=" + progress);
            penListener.onOfflineDataProgress(progress);
            // Resets at exactly 100 so the next transfer starts from zero.
            if (progress == 100) {
                offlineProgress = 0;
            }
        }
        // Packets are parsed after the progress report, with isRealtime false so handleDot
        // delivers them as offline dots.
        if (length % 10 == 0) {
            for (int i = 0; i < length / 10; i++) {
                byte[] buffer = new byte[10];
                System.arraycopy(data, i * 10, buffer, 0, 10);
                parsePacket(buffer, Boolean.valueOf(false));
            }
        }
    }

    /**
     * Scales force by sensitivity: level 0 multiplies by 4 and level 1 by 2, giving 1023 when the
     * input exceeds 255 or 511; level 3 halves and level 4 quarters, keeping any nonzero force at
     * least 1; level 2 and others leave it. Examples: level 0 turns 200 into 800 and 300 into
     * 1023; level 4 turns 3 into 1.
     */
    private int toLogForce(int force) {
        Log.i(TAG, "outputForce----------" + (int) sensitivity);
        switch (sensitivity) {
            case 0:
                if (force > 255) {
                    break;
                }
                force *= 4;
                return force;
            case 1:
                if (force > 511) {
                    break;
                }
                force *= 2;
                return force;
            case 3:
                if (force != 0) {
                    force /= 2;
                    if (force == 0) {
                        force = 1;
                        return force;
                    }
                }
                return force;
            case 4:
                if (force != 0) {
                    force /= 4;
                    if (force == 0) {
                        force = 1;
                        return force;
                    }
                }
                return force;
            default:
                return force;
        }
        // Reached only through the break in levels 0 and 1, when the input is too large to scale.
        force = 1023;
        return force;
    }

    /**
     * Each of these three helpers enables one notification; onDescriptorWrite calls the next once
     * the previous descriptor write completes.
     */
    private void setStrokeNotify(String address) {
        Logger.info(TAG, "setStrokeNotify ...");
        setNotify(address, "", "", "");
    }

    private void setCommandNotify(String address) {
        Logger.info(TAG, "setCommandNotify ...");
        setNotify(address, "", "", "");
    }

    private void setOfflineNotify(String address) {
        Logger.info(TAG, "setOfflineNotify ...");
        setNotify(address, "", "", "");
    }

    private void createCodec() {
        // Holds the gatt connection and callback per address for connect, setNotify and writeData.
        codec = new PacketCodec();
    }

    private static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Status queries posted in sequence after setup; their replies arrive through onPenNotify.
     */
    private void requestPenMac() {
        Logger.info(TAG, "ReqPenMac ...");
        writeData(connectedAddress, "", "", new byte[]{});
    }

    private void requestPenBattery() {
        Logger.info(TAG, "ReqPenBattery ...");
        writeData(connectedAddress, "", "", new byte[]{});
    }

    private void requestPenType() {
        Logger.info(TAG, "ReqPenType ...");
        writeData(connectedAddress, "", "", new byte[]{});
    }

    private void requestOfflineDataList() {
        Logger.info(TAG, "ReqPenOffLineDataList ...");
        writeData(connectedAddress, "", "", new byte[]{});
    }

    private void deleteOfflineData() {
        Logger.info(TAG, "DeleteOfflineData ...");
        writeData(connectedAddress, "", "", new byte[]{});
    }

    /**
     * Validates the first four dots of a stroke and marks those to be dropped.
     */
    private void checkSplit4Points() {
        // Works on the four first-dot slots: down plus three moves, or fewer moves plus the up
        // point when gCheckWithUp is set. It marks slots to suppress, may move dot 0 onto the line
        // of the next two, gives one kept dot the most stable pen angle, and rebuilds the point
        // window so later moves continue from the kept points.
        int[] angles = new int[4];
        Log.i(TAG, "CheckFirstPtValidate_SplitData_4P: pointX123=" + pointX123.length + ",gFirstDots=" + gFirstDots.length);
        // Float positions from the raw 7-bit fractions; every slot starts unmarked.
        for (int i = 0; i < 4; i++) {
            pointX123[i] = gFirstDots[i].x + gFirstDots[i].fx / 128.0F;
            pointY123[i] = gFirstDots[i].y + gFirstDots[i].fy / 128.0F;
            angles[i] = gFirstDots[i].angle;
            gIsUsedPoint[i] = false;
        }
        int diff01 = angleDiff(angles[0], angles[1]);
        int diff12 = angleDiff(angles[1], angles[2]);
        int diff23 = angleDiff(angles[2], angles[3]);
        // Angle of the neighbouring pair whose pen angles differ least: angles 10, 40, 42, 90 give
        // differences 30, 2, 48, so angles[1] = 40.
        int bestAngle = diff01 <= diff12 ? diff01 <= diff23 ? angles[0] : angles[3] : diff12 <= diff23 ? angles[1] : angles[3];
        // turn012 is the turn at dot 1; turn013 and turn023 measure how far dot 3 doubles back
        // against the first steps.
        int turn012 = angleDiff(angleOf(pointX123[0], pointY123[0], pointX123[1], pointY123[1]),
                angleOf(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));
        int turn013 = angleDiff(angleOf(pointX123[0], pointY123[0], pointX123[1], pointY123[1]),
                angleOf(pointX123[1], pointY123[1], pointX123[3], pointY123[3]));
        int turn023 = angleDiff(angleOf(pointX123[0], pointY123[0], pointX123[2], pointY123[2]),
                angleOf(pointX123[2], pointY123[2], pointX123[3], pointY123[3]));
        angleDiff(angleOf(pointX123[1], pointY123[1], pointX123[2], pointY123[2]),
                angleOf(pointX123[2], pointY123[2], pointX123[3], pointY123[3]));
        double dist01 = Math.sqrt((pointX123[1] - pointX123[0]) * (pointX123[1] - pointX123[0]) + (pointY123[1] - pointY123[0]) * (pointY123[1] - pointY123[0]));
        if (dist01 == 0.0) {
            dist01 = 1e-06;
        }
        double dist02 = Math.sqrt((pointX123[2] - pointX123[0]) * (pointX123[2] - pointX123[0]) + (pointY123[2] - pointY123[0]) * (pointY123[2] - pointY123[0]));
        if (dist02 == 0.0) {
            dist02 = 1e-06;
        }
        double dist03 = Math.sqrt((pointX123[3] - pointX123[0]) * (pointX123[3] - pointX123[0]) + (pointY123[3] - pointY123[0]) * (pointY123[3] - pointY123[0]));
        if (dist03 == 0.0) {
            dist03 = 1e-06;
        }
        double dist12 = Math.sqrt((pointX123[2] - pointX123[1]) * (pointX123[2] - pointX123[1]) + (pointY123[2] - pointY123[1]) * (pointY123[2] - pointY123[1]));
        if (dist12 == 0.0) {
            dist12 = 1e-06;
        }
        double dist13 = Math.sqrt((pointX123[3] - pointX123[1]) * (pointX123[3] - pointX123[1]) + (pointY123[3] - pointY123[1]) * (pointY123[3] - pointY123[1]));
        if (dist13 == 0.0) {
            dist13 = 1e-06;
        }
        double dist23 = Math.sqrt((pointX123[3] - pointX123[2]) * (pointX123[3] - pointX123[2]) + (pointY123[3] - pointY123[2]) * (pointY123[3] - pointY123[2]));
        if (dist23 == 0.0) {
            dist23 = 1e-06;
        }
        // Hook at the start: dot 3 comes back nearer dot 0 than dots 1 and 2 are, and the middle
        // step is short against the others; dots 1 and 2 are suppressed and the window becomes dot
        // 0 then dot 3.
        if (turn013 > 135 && turn023 > 135 && dist03 < dist01 && dist03 < dist02 && dist23 / dist12 >= 3.0 && dist13 / dist12 >= 3.0) {
            gIsUsedPoint[1] = true;
            gIsUsedPoint[2] = true;
            adjustPointsX[1] = adjustPointsX[3];
            adjustPointsY[1] = adjustPointsY[3];
            gAdjustPointCount = 2;
            gFirstDots[0].angle = bestAngle;
            pointX1Adjust = adjustPointsX[0];
            pointY1Adjust = adjustPointsY[0];
            PointX1 = adjustPointsX[3];
            PointY1 = adjustPointsY[3];
            return;
        }
        double ratio02 = dist02 / dist01;
        double ratio12 = dist12 / dist01;
        // Two detached pairs: dots 0–1 and dots 2–3 are each close, and every cross distance
        // exceeds ratioLimit times either; dots 0 and 1 are suppressed and the stroke starts at
        // dot 2.
        if (ratio02 > ratioLimit && dist03 / dist01 > ratioLimit && ratio12 > ratioLimit && dist13 / dist01 > ratioLimit
                && dist02 / dist23 > ratioLimit && dist03 / dist23 > ratioLimit
                && dist12 / dist23 > ratioLimit && dist13 / dist23 > ratioLimit && dist01 > 0.001 && dist23 > 0.001) {
            gIsUsedPoint[0] = true;
            gIsUsedPoint[1] = true;
            adjustPointsX[0] = adjustPointsX[2];
            adjustPointsY[0] = adjustPointsY[2];
            adjustPointsX[1] = adjustPointsX[3];
            adjustPointsY[1] = adjustPointsY[3];
            gAdjustPointCount = 2;
            gFirstDots[2].angle = bestAngle;
            pointX1Adjust = adjustPointsX[0];
            pointY1Adjust = adjustPointsY[0];
            PointX1 = adjustPointsX[1];
            PointY1 = adjustPointsY[1];
            return;
        }
        // Return near dot 0 with comparable later steps: unless the first three share an x or a y
        // or dots 1 and 2 coincide, and with a turn at dot 1 between 20 and 160, dot 0 is
        // projected onto the line through dots 1 and 2; otherwise dot 0 is dropped.
        if (turn013 > 135 && turn023 > 135 && dist03 < dist01 && dist03 < dist02 && dist23 / dist12 < 3.0 && dist13 / dist12 < 3.0) {
            if ((pointX123[0] != pointX123[1] || pointX123[1] != pointX123[2])
                    && (pointY123[0] != pointY123[1] || pointY123[1] != pointY123[2])
                    && (pointX123[1] != pointX123[2] || pointY123[1] != pointY123[2]) && (turn012 >= 20 && turn012 <= 160)) {
                // project the first dot onto the line through dots 1 and 2
                double slope;
                // A vertical line gets a very steep slope instead of a division by zero.
                if (pointX123[1] == pointX123[2]) {
                    double rise = pointY123[2] - pointY123[1];
                    slope = rise / 1e-06;
                } else {
                    slope = (pointY123[2] - pointY123[1]) / (pointX123[2] - pointX123[1]);
                }
                double startY = pointY123[1];
                double startX = pointX123[1];
                double intercept = startY - startX * slope;
                double firstX = pointX123[0];
                double lineY = firstX * slope + intercept;
                double firstY = pointY123[0];
                double lineX = (firstY - intercept) / slope;
                // Moves dot 0 along whichever axis needs the shorter move to reach the line.
                // Example: the line through (0,0) and (1,2) has slope 2; dot 0 at (3,1) would need
                // y 6 or x 0.5, so x becomes 0.5.
                if (Math.abs(firstX - lineX) > Math.abs(firstY - lineY)) {
                    int newY = (int) lineY;
                    double newYD = (float) newY;
                    gFirstDots[0].y = newY;
                    gFirstDots[0].fy = (int) ((lineY - newYD) * 128.0);
                } else {
                    int newX = (int) lineX;
                    double newXD = (float) newX;
                    gFirstDots[0].x = newX;
                    gFirstDots[0].fx = (int) ((lineX - newXD) * 128.0);
                }
                float movedX = gFirstDots[0].x + gFirstDots[0].fx / 128.0F;
                float movedY = gFirstDots[0].y + gFirstDots[0].fy / 128.0F;
                Dot dot;
                // If the moved dot ends up more than three middle-step lengths from dot 1 it is
                // suppressed too, and dot 1 takes the stable angle instead.
                if (Math.sqrt((pointX123[1] - movedX) * (pointX123[1] - movedX) + (pointY123[1] - movedY) * (pointY123[1] - movedY)) / dist12 > 3.0) {
                    gIsUsedPoint[0] = true;
                    dot = gFirstDots[1];
                } else {
                    dot = gFirstDots[0];
                }
                dot.angle = bestAngle;
                gSplitChecked = true;
            } else {
                gIsUsedPoint[0] = true;
                adjustPointsX[0] = adjustPointsX[1];
                adjustPointsY[0] = adjustPointsY[1];
                adjustPointsX[1] = adjustPointsX[2];
                adjustPointsY[1] = adjustPointsY[2];
                adjustPointsX[2] = adjustPointsX[3];
                adjustPointsY[2] = adjustPointsY[3];
                gAdjustPointCount = 3;
                if (gCheckWithUp) {
                    pointX1Adjust = adjustPointsX[0];
                    pointY1Adjust = adjustPointsY[0];
                    PointX1 = adjustPointsX[1];
                    PointY1 = adjustPointsY[1];
                    gPointX1 = adjustPointsX[2];
                    gPointY1 = adjustPointsY[2];
                } else {
                    pointX1Adjust = adjustPointsX[1];
                    pointY1Adjust = adjustPointsY[1];
                    PointX1 = adjustPointsX[2];
                    PointY1 = adjustPointsY[2];
                }
                gFirstDots[1].angle = bestAngle;
                gSplitChecked = true;
            }
            // Either way the window is rebuilt from the last three points; with gCheckWithUp the
            // last one becomes the up point gPointX1.
            gAdjustPointCount = 3;
            if (gCheckWithUp) {
                pointX1Adjust = adjustPointsX[1];
                pointY1Adjust = adjustPointsY[1];
                PointX1 = adjustPointsX[2];
                PointY1 = adjustPointsY[2];
                gPointX1 = adjustPointsX[3];
                gPointY1 = adjustPointsY[3];
            } else {
                pointX1Adjust = adjustPointsX[2];
                pointY1Adjust = adjustPointsY[2];
                PointX1 = adjustPointsX[3];
                PointY1 = adjustPointsY[3];
            }
            adjustPointsX[0] = adjustPointsX[1];
            adjustPointsY[0] = adjustPointsY[1];
            adjustPointsX[1] = adjustPointsX[2];
            adjustPointsY[1] = adjustPointsY[2];
            adjustPointsX[2] = adjustPointsX[3];
            adjustPointsY[2] = adjustPointsY[3];
            return;
        }
        // None of the shape cases applied: fall back to speed rules on dots 0..2, then a check on
        // dot 2.
        int angleDiff01 = angleDiff(angles[0], angles[1]);
        int angleDiff12 = angleDiff(angles[1], angles[2]);
        int angleDiff20 = angleDiff(angles[2], angles[0]);
        gFrameAngle = angleDiff(angleOf(pointX123[0], pointY123[0], pointX123[1], pointY123[1]),
                angleOf(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));
        // Frames between dots 0 and 1, modulo 247.
        int frames = (gFirstDots[1].Counter + 247 - gFirstDots[0].Counter) % 247;
        int stableAngle;
        // Stable angle from dots 0..2; ties between pairs prefer the earlier dot.
        if (angleDiff01 <= angleDiff12) {
            if (angleDiff01 <= angleDiff20) {
                stableAngle = angles[0];
            } else {
                stableAngle = angles[2];
            }
        } else if (angleDiff12 <= angleDiff20) {
            stableAngle = angles[1];
        } else {
            stableAngle = angles[0];
        }
        gSplitDetected = false;
        double firstDist = Math.sqrt((pointX123[1] - pointX123[0]) * (pointX123[1] - pointX123[0]) + (pointY123[1] - pointY123[0]) * (pointY123[1] - pointY123[0]));
        double secondDist = Math.sqrt((pointX123[2] - pointX123[1]) * (pointX123[2] - pointX123[1]) + (pointY123[2] - pointY123[1]) * (pointY123[2] - pointY123[1]));
        double spanDist = Math.sqrt((pointX123[2] - pointX123[0]) * (pointX123[2] - pointX123[0]) + (pointY123[2] - pointY123[0]) * (pointY123[2] - pointY123[0]));
        if (firstDist == 0.0) {
            firstDist = 1e-06;
        }
        if (secondDist == 0.0) {
            secondDist = 1e-06;
        }
        if (spanDist == 0.0) {
            spanDist = 1e-06;
        }
        double framesD = frames;
        // firstSpeed is the first step per frame, and the ratios set it and the span against the
        // second step. Example: a first step of 6 in 1 frame and a second of 1 give speedRatio 6;
        // a span of 6.1 gives spanRatio 6.1.
        double firstSpeed = firstDist / framesD;
        double speedRatio = firstSpeed / secondDist;
        double spanRatio = spanDist / secondDist;
        double speedSpanRatio = firstSpeed / spanDist;
        double secondSpanRatio = secondDist / spanDist;
        double lastDist;
        // Dot 0 far from a tight pair 1–2: project it onto their line when the shape allows and
        // stop, otherwise suppress it.
        if (speedRatio > 3.0 && spanRatio > 3.0 && gFrameAngle > 45 && secondDist > 0.08
                || speedRatio > 15.0 && spanRatio > 15.0 && secondDist > 0.08
                || speedRatio > 10.0 && spanRatio > 10.0 && secondDist > 0.6) {
            if ((pointX123[0] != pointX123[1] || pointX123[1] != pointX123[2])
                    && (pointY123[0] != pointY123[1] || pointY123[1] != pointY123[2])
                    && (pointX123[1] != pointX123[2] || pointY123[1] != pointY123[2]) && gFrameAngle >= 20 && gFrameAngle <= 160) {
                double slope;
                if (pointX123[1] == pointX123[2]) {
                    double rise = pointY123[2] - pointY123[1];
                    slope = rise / 1e-06;
                } else {
                    slope = (pointY123[2] - pointY123[1]) / (pointX123[2] - pointX123[1]);
                }
                double startY = pointY123[1];
                double startX = pointX123[1];
                double intercept = startY - startX * slope;
                double firstX = pointX123[0];
                double lineY = firstX * slope + intercept;
                double firstY = pointY123[0];
                double lineX = (firstY - intercept) / slope;
                if (Math.abs(firstX - lineX) > Math.abs(firstY - lineY)) {
                    int newY = (int) lineY;
                    double newYD = (float) newY;
                    gFirstDots[0].y = newY;
                    gFirstDots[0].fy = (int) ((lineY - newYD) * 128.0);
                } else {
                    int newX = (int) lineX;
                    double newXD = (float) newX;
                    gFirstDots[0].x = newX;
                    gFirstDots[0].fx = (int) ((lineX - newXD) * 128.0);
                }
                float movedX = gFirstDots[0].x + gFirstDots[0].fx / 128.0F;
                float movedY = gFirstDots[0].y + gFirstDots[0].fy / 128.0F;
                Dot dot;
                if (Math.sqrt((pointX123[1] - movedX) * (pointX123[1] - movedX) + (pointY123[1] - movedY) * (pointY123[1] - movedY)) / dist12 > 3.0) {
                    gIsUsedPoint[0] = true;
                    dot = gFirstDots[1];
                } else {
                    dot = gFirstDots[0];
                }
                dot.angle = stableAngle;
                gSplitChecked = true;
                gAdjustPointCount = 3;
                if (gCheckWithUp) {
                    pointX1Adjust = adjustPointsX[1];
                    pointY1Adjust = adjustPointsY[1];
                    PointX1 = adjustPointsX[2];
                    PointY1 = adjustPointsY[2];
                    gPointX1 = adjustPointsX[3];
                    gPointY1 = adjustPointsY[3];
                } else {
                    pointX1Adjust = adjustPointsX[2];
                    pointY1Adjust = adjustPointsY[2];
                    PointX1 = adjustPointsX[3];
                    PointY1 = adjustPointsY[3];
                }
                adjustPointsX[0] = adjustPointsX[1];
                adjustPointsY[0] = adjustPointsY[1];
                adjustPointsX[1] = adjustPointsX[2];
                adjustPointsY[1] = adjustPointsY[2];
                adjustPointsX[2] = adjustPointsX[3];
                adjustPointsY[2] = adjustPointsY[3];
                return;
            }
            // Starting value for the up-point smoothing below.
            lastDist = 1e-06;
            gIsUsedPoint[0] = true;
            if (gCheckWithUp) {
                pointX1Adjust = adjustPointsX[1];
                pointY1Adjust = adjustPointsY[1];
                PointX1 = adjustPointsX[2];
                PointY1 = adjustPointsY[2];
                gPointX1 = adjustPointsX[3];
                gPointY1 = adjustPointsY[3];
            } else {
                pointX1Adjust = adjustPointsX[2];
                pointY1Adjust = adjustPointsY[2];
                PointX1 = adjustPointsX[3];
                PointY1 = adjustPointsY[3];
            }
            adjustPointsX[0] = adjustPointsX[1];
            adjustPointsY[0] = adjustPointsY[1];
            adjustPointsX[1] = adjustPointsX[2];
            adjustPointsY[1] = adjustPointsY[2];
            adjustPointsX[2] = adjustPointsX[3];
            adjustPointsY[2] = adjustPointsY[3];
            gAdjustPointCount = 3;
        } else {
            lastDist = 1e-06;
        }
        // Dot 1 sticks out: dots 0 and 2 are close while dot 1 is far from both, so dot 1 is
        // suppressed.
        if (secondSpanRatio > 3.0 && speedSpanRatio > 3.0 && gFrameAngle > 45 && spanDist > 0.08
                || secondSpanRatio > 15.0 && speedSpanRatio > 15.0 && spanDist > 0.06) {
            gIsUsedPoint[1] = true;
        }
        // Neither marked but the path reverses at dot 1 by over 135 degrees: looser tests drop one
        // of them.
        if (!gIsUsedPoint[0] && !gIsUsedPoint[1]) {
            gFrameAngle = angleDiff(angleOf(pointX123[0], pointY123[0], pointX123[1], pointY123[1]),
                    angleOf(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));
            if (gFrameAngle > 135) {
                if (speedRatio > 3.0 && secondSpanRatio > 3.0 && secondDist > 0.08) {
                    gIsUsedPoint[0] = true;
                } else if (secondSpanRatio > 3.0 && speedSpanRatio > 3.0 && spanDist > 0.08) {
                    gIsUsedPoint[1] = true;
                }
            }
        }
        // Dot 2 sticks out from dots 0 and 1: it is suppressed and dot 3 takes its window slot.
        if (ratio12 > 3.0 && ratio02 > 3.0 && turn012 > 45 && dist01 > 0.2 || ratio12 > 15.0 && ratio02 > 15.0 && dist01 > 0.02) {
            gIsUsedPoint[2] = true;
            gAdjustPointCount = 3;
            if (gCheckWithUp) {
                pointX1Adjust = adjustPointsX[0];
                pointY1Adjust = adjustPointsY[0];
                PointX1 = adjustPointsX[1];
                PointY1 = adjustPointsY[1];
                gPointX1 = adjustPointsX[3];
                gPointY1 = adjustPointsY[3];
            } else {
                pointX1Adjust = adjustPointsX[1];
                pointY1Adjust = adjustPointsY[1];
                PointX1 = adjustPointsX[3];
                PointY1 = adjustPointsY[3];
            }
            adjustPointsX[2] = adjustPointsX[3];
            adjustPointsY[2] = adjustPointsY[3];
        }
        // The next blocks rebuild the window for each marked slot in turn, each working on the
        // result of the one before.
        if (gIsUsedPoint[0]) {
            adjustPointsX[0] = adjustPointsX[1];
            adjustPointsY[0] = adjustPointsY[1];
            adjustPointsX[1] = adjustPointsX[2];
            adjustPointsY[1] = adjustPointsY[2];
            adjustPointsX[2] = adjustPointsX[3];
            adjustPointsY[2] = adjustPointsY[3];
            gAdjustPointCount = 3;
            if (gCheckWithUp) {
                pointX1Adjust = adjustPointsX[0];
                pointY1Adjust = adjustPointsY[0];
                PointX1 = adjustPointsX[1];
                PointY1 = adjustPointsY[1];
                gPointX1 = adjustPointsX[2];
                gPointY1 = adjustPointsY[2];
            } else {
                pointX1Adjust = adjustPointsX[1];
                pointY1Adjust = adjustPointsY[1];
                PointX1 = adjustPointsX[2];
                PointY1 = adjustPointsY[2];
            }
        }
        if (gIsUsedPoint[1]) {
            adjustPointsX[1] = adjustPointsX[2];
            adjustPointsY[1] = adjustPointsY[2];
            adjustPointsX[2] = adjustPointsX[3];
            adjustPointsY[2] = adjustPointsY[3];
            if (gCheckWithUp) {
                pointX1Adjust = adjustPointsX[0];
                pointY1Adjust = adjustPointsY[0];
                PointX1 = adjustPointsX[1];
                PointY1 = adjustPointsY[1];
                gPointX1 = adjustPointsX[2];
                gPointY1 = adjustPointsY[2];
            } else {
                pointX1Adjust = adjustPointsX[1];
                pointY1Adjust = adjustPointsY[1];
                PointX1 = adjustPointsX[2];
                PointY1 = adjustPointsY[2];
            }
            gAdjustPointCount = 3;
        }
        if (gIsUsedPoint[2]) {
            adjustPointsX[2] = adjustPointsX[3];
            adjustPointsY[2] = adjustPointsY[3];
            gAdjustPointCount = 3;
            if (gCheckWithUp) {
                pointX1Adjust = adjustPointsX[0];
                pointY1Adjust = adjustPointsY[0];
                PointX1 = adjustPointsX[1];
                PointY1 = adjustPointsY[1];
                gPointX1 = adjustPointsX[2];
                gPointY1 = adjustPointsY[2];
            } else {
                pointX1Adjust = adjustPointsX[1];
                pointY1Adjust = adjustPointsY[1];
                PointX1 = adjustPointsX[2];
                PointY1 = adjustPointsY[2];
            }
        }
        // The first kept slot receives the stable angle.
        for (int i = 0; i < 4; i++) {
            if (!gIsUsedPoint[i]) {
                gFirstDots[i].angle = stableAngle;
                break;
            }
        }
        // Nothing suppressed: the window keeps the last three points.
        if (!gIsUsedPoint[0] && !gIsUsedPoint[1] && !gIsUsedPoint[2]) {
            gAdjustPointCount = 3;
            adjustPointsX[0] = adjustPointsX[1];
            adjustPointsY[0] = adjustPointsY[1];
            adjustPointsX[1] = adjustPointsX[2];
            adjustPointsY[1] = adjustPointsY[2];
            adjustPointsX[2] = adjustPointsX[3];
            adjustPointsY[2] = adjustPointsY[3];
            if (gCheckWithUp) {
                pointX1Adjust = adjustPointsX[0];
                pointY1Adjust = adjustPointsY[0];
                PointX1 = adjustPointsX[1];
                PointY1 = adjustPointsY[1];
                gPointX1 = adjustPointsX[2];
                gPointY1 = adjustPointsY[2];
            } else {
                pointX1Adjust = adjustPointsX[1];
                pointY1Adjust = adjustPointsY[1];
                PointX1 = adjustPointsX[2];
                PointY1 = adjustPointsY[2];
            }
        }
        if (gCheckWithUp) {
            // the stroke ends within the first four dots: smooth the last point
            float x0 = pointX123[1];
            float y0 = pointY123[1];
            float x1 = pointX123[2];
            float y1 = pointY123[2];
            float x2 = pointX123[3];
            float y2 = pointY123[3];
            // Counters of the last two kept dots, used for the frame count of the last step.
            int counterEnd = gFirstDots[3].Counter;
            int counterStart = gFirstDots[2].Counter;
            // Skips a suppressed dot 1 or 2 so the smoothing uses the last two kept steps.
            if (gIsUsedPoint[2]) {
                x0 = pointX123[0];
                y0 = pointY123[0];
                x1 = pointX123[1];
                y1 = pointY123[1];
                x2 = pointX123[3];
                y2 = pointY123[3];
                counterStart = gFirstDots[1].Counter;
            } else if (gIsUsedPoint[1]) {
                x0 = pointX123[0];
                y0 = pointY123[0];
                x1 = pointX123[2];
                y1 = pointY123[2];
                x2 = pointX123[3];
                y2 = pointY123[3];
                counterStart = gFirstDots[2].Counter;
            }
            int turn = angleDiff(angleOf(x0, y0, x1, y1), angleOf(x0, y0, x2, y2));
            float dx1 = x1 - x0;
            float dy1 = y1 - y0;
            double seg1 = Math.sqrt(dx1 * dx1 + dy1 * dy1);
            if (seg1 == 0.0) {
                seg1 = 1e-06;
            }
            float dx2 = x2 - x1;
            float dy2 = y2 - y1;
            double seg2 = Math.sqrt(dx2 * dx2 + dy2 * dy2);
            if (seg2 != 0.0) {
                lastDist = seg2;
            }
            // Frames modulo 247; equal counters count as 247.
            int counterFrames = (counterEnd <= counterStart ? counterEnd + 247 : counterEnd) - counterStart;
            double counterFramesD = counterFrames;
            double ratio = lastDist / counterFramesD / seg1;
            // Same rule as the long-stroke pen-up: a far, straight last step is extrapolated, e.g.
            // x0 10, x1 11 over 2 frames give 13; the result goes into gPointX for the up record.
            if (ratio > 15.0 && turn < 30 && seg1 > 0.1 || ratio > 6.0 && turn < 30 && lastDist > 3.0) {
                float next = counterFrames + 1;
                float steps = counterFrames;
                float predictedY = next * y1 - steps * y0;
                int fixedX = (int) ((next * x1 - x0 * steps) * 100.0F);
                gPointX = fixedX / 100;
                gPenFx = fixedX % 100 * 128 / 100;
                int fixedY = (int) (predictedY * 100.0F);
                gPointY = fixedY / 100;
                gPenFy = fixedY % 100 * 128 / 100;
            }
            // A turn of angleLimit or more snaps the up point to x1, overriding the extrapolation.
            if (turn >= angleLimit) {
                int fixedX = (int) (x1 * 100.0F);
                gPointX = fixedX / 100;
                gPenFx = fixedX % 100 * 128 / 100;
                int fixedY = (int) (y1 * 100.0F);
                gPointY = fixedY / 100;
                gPenFy = fixedY % 100 * 128 / 100;
            }
        }
        // Marks the first-dot check done.
        gSplitChecked = true;
    }

    /**
     * Validates the first three dots of a short stroke and marks those to be dropped.
     */
    private void checkSplit3Points() {
        // Three-dot version, called from the pen-up branch when a stroke has one move: it marks
        // slots, records the rule that fired in gSplitType (1, 2 or 3), and may project dot 0 onto
        // the line of dots 1 and 2.
        int[] angles = new int[3];
        // Slot 3 is marked so the flush skips it.
        gIsUsedPoint[3] = true;
        for (int i = 0; i < 3; i++) {
            pointX123[i] = gFirstDots[i].x + gFirstDots[i].fx / 128.0F;
            pointY123[i] = gFirstDots[i].y + gFirstDots[i].fy / 128.0F;
            angles[i] = gFirstDots[i].angle;
            gIsUsedPoint[i] = false;
        }
        int diff01 = angleDiff(angles[0], angles[1]);
        int diff12 = angleDiff(angles[1], angles[2]);
        int diff20 = angleDiff(angles[2], angles[0]);
        gFrameAngle = angleDiff(angleOf(pointX123[0], pointY123[0], pointX123[1], pointY123[1]),
                angleOf(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));
        int frames = (gFirstDots[1].Counter + 247 - gFirstDots[0].Counter) % 247;
        int stableAngle = diff01 <= diff12 ? diff01 <= diff20 ? angles[0] : angles[2] : diff12 <= diff20 ? angles[1] : angles[0];
        gSplitDetected = false;
        gSplitType = 0;
        double dist01 = Math.sqrt((pointX123[1] - pointX123[0]) * (pointX123[1] - pointX123[0]) + (pointY123[1] - pointY123[0]) * (pointY123[1] - pointY123[0]));
        double dist12 = Math.sqrt((pointX123[2] - pointX123[1]) * (pointX123[2] - pointX123[1]) + (pointY123[2] - pointY123[1]) * (pointY123[2] - pointY123[1]));
        double dist02 = Math.sqrt((pointX123[2] - pointX123[0]) * (pointX123[2] - pointX123[0]) + (pointY123[2] - pointY123[0]) * (pointY123[2] - pointY123[0]));
        if (dist01 == 0.0) {
            dist01 = 1e-06;
        }
        if (dist12 == 0.0) {
            dist12 = 1e-06;
        }
        if (dist02 == 0.0) {
            dist02 = 1e-06;
        }
        double framesD = frames;
        double firstSpeed = dist01 / framesD;
        double speedRatio = firstSpeed / dist12;
        double spanRatio = dist02 / dist12;
        double speedSpanRatio = firstSpeed / dist02;
        double secondSpanRatio = dist12 / dist02;
        // Dot 0 far from dots 1–2: project it if the shape allows, else suppress it (type 1).
        if (speedRatio > 3.0 && spanRatio > 3.0 && gFrameAngle > 45 && dist12 > 0.08 || speedRatio > 15.0 && spanRatio > 15.0 && dist12 > 0.08) {
            if ((pointX123[0] != pointX123[1] || pointX123[1] != pointX123[2])
                    && (pointY123[0] != pointY123[1] || pointY123[1] != pointY123[2])
                    && (pointX123[1] != pointX123[2] || pointY123[1] != pointY123[2]) && gFrameAngle >= 20 && gFrameAngle <= 160) {
                // project the first dot onto the line through dots 1 and 2
                double slope;
                if (pointX123[1] == pointX123[2]) {
                    double rise = pointY123[2] - pointY123[1];
                    slope = rise / 1e-06;
                } else {
                    slope = (pointY123[2] - pointY123[1]) / (pointX123[2] - pointX123[1]);
                }
                double startY = pointY123[1];
                double startX = pointX123[1];
                double intercept = startY - startX * slope;
                double firstX = pointX123[0];
                double lineY = firstX * slope + intercept;
                double firstY = pointY123[0];
                double lineX = (firstY - intercept) / slope;
                if (Math.abs(firstX - lineX) > Math.abs(firstY - lineY)) {
                    int newY = (int) lineY;
                    double newYD = (float) newY;
                    gFirstDots[0].y = newY;
                    gFirstDots[0].fy = (int) ((lineY - newYD) * 128.0);
                } else {
                    int newX = (int) lineX;
                    double newXD = (float) newX;
                    gFirstDots[0].x = newX;
                    gFirstDots[0].fx = (int) ((lineX - newXD) * 128.0);
                }
                float movedX = gFirstDots[0].x + gFirstDots[0].fx / 128.0F;
                float movedY = gFirstDots[0].y + gFirstDots[0].fy / 128.0F;
                Dot dot;
                if (Math.sqrt((pointX123[1] - movedX) * (pointX123[1] - movedX) + (pointY123[1] - movedY) * (pointY123[1] - movedY)) / dist12 > 3.0) {
                    gIsUsedPoint[0] = true;
                    dot = gFirstDots[1];
                } else {
                    dot = gFirstDots[0];
                }
                dot.angle = stableAngle;
                // After a projection the first kept slot also gets the stable angle, and the
                // method returns.
                for (int i = 0; i < 3; i++) {
                    if (!gIsUsedPoint[i]) {
                        gFirstDots[i].angle = stableAngle;
                        break;
                    }
                }
                gSplitChecked = true;
                return;
            }
            gSplitType = 1;
            gIsUsedPoint[0] = true;
        }
        double secondToSpeed = dist12 / firstSpeed;
        // Dot 1 far from dots 0 and 2: suppressed (type 2).
        if (secondSpanRatio > 3.0 && speedSpanRatio > 3.0 && gFrameAngle > 45 || secondSpanRatio > 15.0 && speedSpanRatio > 15.0) {
            gSplitType = 2;
            gIsUsedPoint[1] = true;
        }
        if (!gIsUsedPoint[0] && !gIsUsedPoint[1]) {
            gFrameAngle = angleDiff(angleOf(pointX123[0], pointY123[0], pointX123[1], pointY123[1]),
                    angleOf(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));
            if (gFrameAngle > 135) {
                if (speedRatio > 3.0 && secondSpanRatio > 3.0 && dist12 > 0.08) {
                    gIsUsedPoint[0] = true;
                } else if (secondSpanRatio > 3.0 && speedSpanRatio > 3.0 && dist02 > 0.08) {
                    gIsUsedPoint[1] = true;
                }
            }
        }
        double spanToSpeed = dist02 / firstSpeed;
        // Dot 2, the up point here, far relative to the first speed: suppressed (type 3).
        if ((secondToSpeed > 3.0 && spanToSpeed > 3.0 && gFrameAngle > 45 || secondToSpeed > 15.0 && spanToSpeed > 15.0) && gCheckWithUp) {
            gSplitType = 3;
            gIsUsedPoint[2] = true;
        }
        // Each suppressed slot shifts the window down to two points.
        if (gIsUsedPoint[0]) {
            adjustPointsX[0] = adjustPointsX[1];
            adjustPointsY[0] = adjustPointsY[1];
            adjustPointsX[1] = adjustPointsX[2];
            adjustPointsY[1] = adjustPointsY[2];
            gAdjustPointCount = 2;
        }
        if (gIsUsedPoint[1]) {
            adjustPointsX[1] = adjustPointsX[2];
            adjustPointsY[1] = adjustPointsY[2];
            gAdjustPointCount = 2;
        }
        if (gIsUsedPoint[2] && gCheckWithUp) {
            gAdjustPointCount = 2;
        }
        for (int i = 0; i < 3; i++) {
            if (!gIsUsedPoint[i]) {
                gFirstDots[i].angle = stableAngle;
                break;
            }
        }
        // Nothing suppressed: the three-point speed test on the window may still suppress the up
        // point.
        if (!gIsUsedPoint[0] && !gIsUsedPoint[1] && !gIsUsedPoint[2] && gCheckWithUp) {
            gAdjustPointCount = 3;
            gAngleDiff[0] = angleDiff(angleOf(adjustPointsX[0], adjustPointsY[0], adjustPointsX[1], adjustPointsY[1]),
                    angleOf(adjustPointsX[1], adjustPointsY[1], adjustPointsX[2], adjustPointsY[2]));
            double adjustDist01 = Math.sqrt((adjustPointsX[1] - adjustPointsX[0]) * (adjustPointsX[1] - adjustPointsX[0]) + (adjustPointsY[1] - adjustPointsY[0]) * (adjustPointsY[1] - adjustPointsY[0]));
            if (adjustDist01 == 0.0) {
                adjustDist01 = 1e-06;
            }
            double adjustDist12 = Math.sqrt((adjustPointsX[2] - adjustPointsX[1]) * (adjustPointsX[2] - adjustPointsX[1]) + (adjustPointsY[2] - adjustPointsY[1]) * (adjustPointsY[2] - adjustPointsY[1]));
            double counterDelta = gCounterDelta;
            double density = adjustDist12 / counterDelta;
            if (density == 0.0) {
                density = 1e-06;
            }
            double ratio = density / adjustDist01;
            // A straight step that is fast and dense, or whose ratio exceeds twice the limit after
            // a step over 0.1, suppresses dot 2; a turn at or above the threshold does as well.
            if (gAngleDiff[0] < gThresholdAngle) {
                if (!(ratio < gCompareAngleSpeedDSTimes123) && !(density < gCompareAngleSpeedInstantSpeed123)) {
                    gSplitChecked = true;
                    gIsUsedPoint[2] = true;
                    gAdjustPointCount = 2;
                    return;
                }
                if (ratio > gCompareAngleSpeedDSTimes123 * 2 && adjustDist01 > 0.1) {
                    gSplitChecked = true;
                    gIsUsedPoint[2] = true;
                    gAdjustPointCount = 2;
                    return;
                }
                gIsUsedPoint[2] = false;
                gAdjustPointCount = 3;
            } else {
                gIsUsedPoint[2] = true;
                gAdjustPointCount = 2;
            }
        }
        gSplitChecked = true;
    }

    /**
     * Takes effect for the next record parseDot decodes.
     */
    public void setXYDataFormat(int format) {
        Logger.info(TAG, "------setXYDataFormat-----");
        this.xyDataFormat = format;
    }

    public void startScan(int scanTime, LeScanner.ScanCallback callback) {
        // Lollipop and later reuse one LeScanner, replacing its callback and period on each call.
        if (useLeScan) {
            if (scanner == null) {
                scanner = new LeScanner(scanTime, callback);
            }
            scanner.setCallback(callback);
            scanner.setScanPeriod(scanTime);
            scanner.startScan();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                Logger.info(TAG, "Scan for Android 4.4");
                this.scanCallback = callback;
                bluetoothAdapter.startLeScan(leScanCallback);
                // The legacy scan runs until stopLeScan, so uiHandler stops it after scanTime
                // milliseconds.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.error(TAG, "Scan TimeOut Stop");
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                }, scanTime);
            }
        }
    }

    public void setPenTime(long time) {
        // Clears pendingLedFlag like the other public requests, then sends the time command.
        pendingLedFlag = false;
        writePenTime(time);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Reports every command write: 0 on success, otherwise toPenCode's mapping of the command
        // byte.
        byte[] value = characteristic.getValue();
        int command = value[0];
        if (status == 0) {
            penListener.onCommandWriteResult(0);
        } else {
            int code = toPenCode(command, status);
            penListener.onCommandWriteResult(code);
        }
        // Two command bytes also get their own request-status callback.
        if (value[0] == -64) {
            if (status == 0) {
                penListener.onOfflineInfoRequestStatus(true);
            } else {
                penListener.onOfflineInfoRequestStatus(false);
            }
        } else if (value[0] == -62) {
            if (status == 0) {
                penListener.onOfflineUploadRequestStatus(true);
            } else {
                penListener.onOfflineUploadRequestStatus(false);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Each branch matches one characteristic and starts the next step of the notify chain; the
        // last branch queues the status queries.
        if ("".equals(descriptor.getCharacteristic().getUuid().toString())) {
            Log.i(TAG, "onWriteDescriptorSuccess: COMMAND_NOTIFY ");
            setStrokeNotify(connectedAddress);
        } else if ("".equals(descriptor.getCharacteristic().getUuid().toString())) {
            Log.i(TAG, "onWriteDescriptorSuccess: STROKE_NOTIFY ");
            setOfflineNotify(connectedAddress);
        } else if ("".equals(descriptor.getCharacteristic().getUuid().toString())) {
            Log.i(TAG, "onWriteDescriptorSuccess: OFFLINE_NOTIFY ");
            // all notifications are enabled: query the pen state step by step
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPenMac();
                }
            }, 200L);
            // Each further query is posted 200 ms after the previous one: battery, time sync,
            // offline count, then pen type.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPenBattery();
                }
            }, 400L);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "ReqAdjustRTC-----");
                    syncPenTime();
                }
            }, 600L);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestOfflineDataList();
                }
            }, 800L);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPenType();
                }
            }, 1000L);
        }
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        Log.i(TAG, "onReceiveData: " + value + ",gProgressNum=" + offlineProgress);
        if (uuid.equals(PenUuids.STROKE_NOTIFY)) {
            // Live stroke packets are skipped while queued offline data remains, since both feed
            // parsePacket's shared fields from different threads.
            if (offlineQueue.isEmpty()) {
                parsePackets(value, value.length, Boolean.valueOf(true));
            } else {
                Log.i(TAG, "offline queue is not empty!");
            }
        } else if (uuid.equals(PenUuids.COMMAND_NOTIFY)) {
            onPenNotify(value);
        } else if (uuid.equals(PenUuids.OFFLINE_NOTIFY) && !stopped) {
            // Offline packets are queued as hex text for the reader thread unless a stop is in
            // effect.
            offlineQueue.add(formatPacketHex(value));
        }
    }

    public void requestEnableBluetooth(Context context) {
        // Asks the system to show its enable-Bluetooth prompt from the given context.
        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        intent.addFlags(268435456);
        context.startActivity(intent);
    }

    public void setPenSignalListener(PenSignalListener listener) {
        // Stored statically, so it replaces the listener for every callback path.
        penListener = listener;
    }

    @Override
    public void onError(PenError error) {
    }

    public void setPenEnableLed(Boolean enable) {
        writePenLed(enable);
    }

    public void setNotify(String address, String serviceUuid, String characteristicUuid, String descriptorUuid) {
        // No callback for the address means no connection; the request is dropped without notice.
        PenGattCallback callback = codec.getGattCallback(address);
        if (callback == null) {
            return;
        }
        callback.setDescriptorListener((DescriptorListener) this);
        // If enabling fails, onNotifyError restarts the chain from its first notification.
        if (!new NotifyEnabler().enable(codec.getGatt(address), serviceUuid, characteristicUuid, descriptorUuid)) {
            onNotifyError(new PenError(""));
        }
    }

    public void writeData(String address, String serviceUuid, String characteristicUuid, byte[] data) {
        // The writer is created once and registers this object as its listener before each write.
        PenGattCallback callback = codec.getGattCallback(address);
        Logger.info(TAG, "writeData ...");
        if (commandWriter == null) {
            commandWriter = new CommandWriter(this);
        }
        Logger.info(TAG, "writeData1");
        commandWriter.setListener(this);
        commandWriter.setListener(this);
        Logger.info(TAG, "writeData2");
        commandWriter.write(codec.getGatt(address), callback, serviceUuid, characteristicUuid, data);
        Logger.info(TAG, "writeData3");
    }

    public void setOfflineTransfer(boolean start) {
        Logger.info(TAG, "Start/Stop transfer:" + start);
        writeOfflineTransfer(start);
    }

    public boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isConnected(String address) {
        return codec.isConnected(address);
    }

    /**
     * Selects the angle correction parameters for the given pen type.
     */
    public void applyPenType(int type) {
        double distance;
        // Types 0 and 3 use their own offset length with a 17-degree angle offset; every other
        // type uses 2.9431 with 180.
        switch (type) {
            case 0:
                distance = 3.3641;
                break;
            case 3:
                distance = 4.3841;
                break;
            default:
                gDPIDistance = 2.9431;
                gDPIAngleOffset = 180;
                return;
        }
        gDPIDistance = distance;
        gDPIAngleOffset = 17;
    }

    @Override
    public void onNotifyError(PenError error) {
        // Retries the whole notify chain from its first step.
        setCommandNotify(connectedAddress);
    }

    public boolean isBleSupported() {
        return app.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
    }

    public boolean connect(String address) {
        // Stops scanning first; the address is upper-cased so lookups match connectedAddress.
        stopScan();
        String upperAddress = address.toUpperCase();
        PenGattCallback callback = codec.getGattCallback(upperAddress);
        if (callback == null) {
            callback = new PenGattCallback();
        }
        callback.setGattCallback(gattCallback);
        BluetoothGatt gatt = codec.getGatt(upperAddress);
        Log.i(TAG, "bleScanner======bluetoothGatt====" + gatt);
        // No existing gatt: connect fresh and register this object for data and errors before
        // storing the connection.
        if (gatt == null) {
            try {
                BluetoothGatt newGatt = new GattConnector().connect(app.getApplicationContext(), upperAddress, callback);
                if (newGatt == null) {
                    penListener.onConnectFailed();
                    return false;
                }
                connectedAddress = upperAddress;
                callback.setCharacteristicListener((CharacteristicListener) this);
                callback.setErrorListener((PenErrorListener) this);
                codec.addConnection(upperAddress, newGatt, callback);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "connect gatt not null----" + e.toString());
                return false;
            }
        } else {
            // Existing gatt: it is closed and replaced by a new connection that reuses the same
            // callback.
            connectedAddress = upperAddress;
            try {
                gatt.close();
                codec.addConnection(upperAddress, new GattConnector().connect(app.getApplicationContext(), upperAddress, callback), callback);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "==connect error==" + e.toString());
                return false;
            }
        }
    }

    public synchronized void disconnect(String address) {
        // Lookups use the upper-cased address, as connect stored it.
        codec.disconnect(address.toUpperCase());
    }

    public boolean isBluetoothEnabled() {
        if (isBluetoothSupported()) {
            return BluetoothAdapter.getDefaultAdapter().isEnabled();
        }
        return false;
    }

    public int checkBluetooth() {
        int code;
        // Returns 0 when Bluetooth LE is available (asking to enable the adapter if it is off),
        // 30002 with Bluetooth but no LE, and 30001 without Bluetooth.
        if (isBluetoothSupported()) {
            if (isBleSupported()) {
                if (!isBluetoothEnabled()) {
                    requestEnableBluetooth(app.getApplicationContext());
                }
                code = 0;
            } else {
                Logger.info(TAG, "No Suppert BLE");
                code = 30002;
            }
        } else {
            Logger.info(TAG, "No Suppert Bluetooth");
            code = 30001;
        }
        return code;
    }

    public void stopScan() {
        if (useLeScan) {
            if (scanner != null) {
                scanner.stopScan();
            }
        } else if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    public void syncPenTime() {
        // Formats now to whole seconds, parses it back and sends the seconds elapsed since a
        // reference date parsed with the same pattern; a parse failure is only logged.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = sdf.format(new Date());
        try {
            Date date = sdf.parse(now);
            Date start = sdf.parse("");
            setPenTime((date.getTime() - start.getTime()) / 1000L);
        } catch (Exception e) {
            Log.e(TAG, "error:" + e.getMessage());
        }
    }

    public void readPenBattery() {
        // Clears pendingLedFlag so a later LED reply does not also report the full status.
        pendingLedFlag = false;
        requestPenBattery();
    }

    public void readOfflineDataCount() {
        Logger.info(TAG, "Check Pen Offline data Count...");
        pendingLedFlag = false;
        requestOfflineDataList();
    }

    public void finishOfflineUpload() {
        Logger.info(TAG, "UpLoad Offline data Success...");
        // Sends the delete request; a success reply resets offlineCount to 0.
        deleteOfflineData();
    }
}
