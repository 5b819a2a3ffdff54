/*
 * Builds a printer job as one byte buffer that the caller then sends. There is a single shared
 * instance, and most public methods append command bytes built by Command to one shared
 * ByteArrayOutputStream and return this, so calls can be chained. Nothing reaches the printer
 * until execute() passes the whole buffer to Connector and then clears it. Bitmaps are first
 * fitted to a width that is a multiple of 8, then reduced to packed 1-bit rows, and can be
 * deflate-compressed in bands of up to 80 rows. Connecting, init, OTA and backpressure go straight
 * to the Connector singleton without using the buffer.
 */
package com.pelrotor.ctprinter.ctpl;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.pelrotor.ctprinter.ctpl.param.BarCode;
import com.pelrotor.ctprinter.ctpl.param.Direction;
import com.pelrotor.ctprinter.ctpl.param.Mirror;
import com.pelrotor.ctprinter.ctpl.param.PaperType;
import com.pelrotor.ctprinter.ctpl.param.PrintMode;
import com.pelrotor.ctprinter.ctpl.param.QREncodeMode;
import com.pelrotor.ctprinter.ctpl.param.QRLevel;
import com.pelrotor.ctprinter.ctpl.param.Rotate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

/**
 * Callers share one buffer because there is only one instance, so commands from different callers
 * mix until execute() or clean() runs.
 */
public final class CTPL {
    static int num=1;
    private CTPL() {
    }

    /**
     * 单例持有者
     */
    private static class Holder {
        /**
         * Created when Holder is first touched, which is the first getInstance() call; JVM class
         * initialization makes that creation happen once even across threads.
         */
        private static final CTPL INSTANCE = new CTPL();
    }


    /**
     * 压缩算法
     *
     * @param bmpData
     * @return
     */
    private byte[] convertCompress(byte[] bmpData) {
        // The true argument (nowrap) makes this emit a raw deflate stream, with no zlib header and
        // no checksum.
        Deflater compresser = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        compresser.reset();
        compresser.setInput(bmpData);
        // finish() marks the end of input, so the deflate loop below drains all of the output and
        // then reports finished().
        compresser.finish();
        // The initial capacity is the input length; the stream grows if the compressed output is
        // larger.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bmpData.length);
        try {
            byte[] buf = new byte[1024];
            while (!compresser.finished()) {
                int i = compresser.deflate(buf);
                bos.write(buf, 0, i);
            }
            // bmpData is replaced only here, so if deflating throws, the caller gets the
            // uncompressed input back.
            bmpData = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Frees the Deflater's native memory; it runs after the try/finally, whether or not
        // compression succeeded.
        compresser.end();
        return bmpData;
    }

    /**
     * 二值化：灰度不大于阈值的像素在 darkAsOne 为 true 时记为1，否则记为0；其余像素取相反值
     *
     * @param bitmap
     * @param threshold
     * @param darkAsOne
     * @return
     */
    private byte[] convertSatur(Bitmap bitmap, int threshold, boolean darkAsOne) {
        // Any threshold outside 1..254 becomes 128; for example, 0 or 255 both give 128.
        if (threshold <= 0 || threshold >= 255) {
            threshold = 128;
        }
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // Each row packs into width/8 bytes, and any columns past the last full group of 8 are
        // dropped. A 100-pixel row gives 12 bytes and loses 4 pixels, which is why callers first
        // widen bitmaps to a multiple of 8.
        byte[] bits = new byte[width / 8 * height];
        int trueValue = darkAsOne ? 1 : 0;
        int falseValue = darkAsOne ? 0 : 1;
        final int[] pixels = new int[8];
        for (int h = 0; h < height; ++h) {
            for (int w = 0; w < width / 8; ++w) {
                for (int i = 0; i < 8; ++i) {
                    int pixel = bitmap.getPixel(w * 8 + i, h);
                    // Gray is the 0.299/0.587/0.114 weighted sum of red, green and blue; alpha is
                    // masked off. Pure white gives 255 and pure black gives 0.
                    int gval = (int) (((pixel & 0x00FF0000) >> 16) * 0.299 + ((pixel & 0x0000FF00) >> 8) * 0.587
                            + (pixel & 0x000000FF) * 0.114);
                    // A pixel at or below the threshold counts as dark. With darkAsOne true, dark
                    // pixels become 1; with darkAsOne false, the polarity is reversed.
                    pixels[i] = gval <= threshold ? trueValue : falseValue;
                }
                // The leftmost pixel goes into the top bit. Pixels 1,0,0,0,0,0,0,1 give 128+1 =
                // 129, which the byte cast stores as -127.
                bits[w + width / 8 * h] = (byte) (
                        pixels[0] * 128 +
                                pixels[1] * 64 +
                                pixels[2] * 32 +
                                pixels[3] * 16 +
                                pixels[4] * 8 +
                                pixels[5] * 4 +
                                pixels[6] * 2 +
                                pixels[7]);
            }
        }
        return bits;
    }

    /**
     * 取指定像素的灰度值
     *
     * @param pixel
     * @return
     */
    private int grayPixel(int pixel) {
        // 步骤一：先求出像素的 R、G、B 值
        int red = (pixel & 0x00FF0000) >> 16;
        int green = (pixel & 0x0000FF00) >> 8;
        int blue = (pixel & 0x000000FF);

        // 步骤二：求心理灰度
        int gray = (int) (red * 0.3F + green * 0.59F + blue * 0.11F);

        return gray;
    }

    /**
     * 获取实例
     *
     * @return
     */
    public static CTPL getInstance() {
        return Holder.INSTANCE;
    }

    /*********************************************************************************************************************************************/
    private volatile ByteArrayOutputStream baos = new ByteArrayOutputStream();

    private CTPL setOffset(int x, int y) {
        try {
            baos.write(Command.offset(x, y));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 离线时打印位图
     * <br/>打印份数限制在 1 ~ 10，任务名为空时使用 "NULL"，最长 10 个字符
     *
     * @param printNumber
     * @param startMode
     * @param endMode
     * @param taskName
     * @param bitmap
     * @return this
     */
    public CTPL addBitmapOffline(int printNumber, int startMode, int endMode, String taskName, Bitmap bitmap) {
        // A bitmap whose width is not a multiple of 8 is redrawn onto a white canvas with the
        // width rounded up, for example 100 to 104. The destination rect fills the whole canvas,
        // so the image is stretched to the new width rather than padded.
        if (bitmap.getWidth() % 8 != 0) {
            Bitmap tmp = Bitmap.createBitmap(
                    (bitmap.getWidth() + 7) / 8 * 8,
                    bitmap.getHeight(),
                    Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(tmp);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap,
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new Rect(0, 0, tmp.getWidth(), tmp.getHeight()),
                    null);
            bitmap = tmp;
        }
        // Copies are clamped to 1..10, so 0 becomes 1 and 15 becomes 10.
        printNumber = Math.min(10, Math.max(1, printNumber));
        taskName = (taskName == null || taskName.length() == 0) ? "NULL" : taskName;
        // A longer name keeps only its first 10 characters; "ABCDEFGHIJKL" is sent as
        // "ABCDEFGHIJ".
        taskName = taskName.length() > 10 ? taskName.substring(0, 10) : taskName;
        try {
            // The offline header goes in first and the bitmap bits follow it directly. Those bits
            // use threshold 150 with dark pixels as 1.
            baos.write(Command.bitmapOffline(printNumber, startMode, endMode, taskName));
            //数据
            baos.write(convertSatur(bitmap, 150, true));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 拼接某命令
     *
     * @param cmd
     */
    public CTPL append(byte[] cmd) {
        // A null or empty array is ignored and the buffer is left as it was.
        if (cmd != null && cmd.length > 0) {
            try {
                baos.write(cmd);
            } catch (IOException e) {
                // Here a write failure is rethrown as unchecked; most other methods in this class
                // only print the stack trace.
                throw new RuntimeException(e);
            }
        }
        return this;
    }

    /**
     * 清空命令暂存区
     */
    public void clean() {
        // Drops every buffered byte; execute() calls this after a send.
        baos.reset();
    }

    /**
     * 连接某个设备
     *
     * @param device
     */
    public void connect(Device device) {
        Connector.getInstance().connect(device);
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        Connector.getInstance().disconnect();
    }

    /**
     * 绘制条形码
     *
     * @param startPoint
     * @param height
     * @param type
     * @param hriPos
     * @param rotate
     * @param narrow
     * @param wide
     * @param content
     */
    public CTPL drawBarCode(Point startPoint, int height, BarCode type, Paint.Align hriPos
            , Rotate rotate, int narrow, int wide, String content) {
        // The HRI position code is LEFT=1, CENTER=2, RIGHT=3; a null hriPos gives 0.
        int pos = 0;
        if (hriPos != null) {
            switch (hriPos) {
                case LEFT:
                    pos = 1;
                    break;
                case CENTER:
                    pos = 2;
                    break;
                case RIGHT:
                    pos = 3;
                    break;
            }
        }
        // A null rotate is sent as 0.
        int r = rotate == null ? 0 : rotate.getValue();
        try {
            // startPoint and type are dereferenced here, so neither may be null.
            baos.write(Command.barCode(startPoint.x, startPoint.y, type.getValue(), height, pos, r, narrow, wide, content));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 打印图片(与 print 命令配合使用)
     *
     * @param offset
     * @param bitmap
     * @param withCompress
     * @param grayThreshold
     * @return
     */
    public CTPL drawBitmap(Rect offset, Bitmap bitmap, boolean withCompress, Integer grayThreshold) {
        // Same as drawBitmapSplit with enableNeg false.
        return drawBitmapSplit(offset, bitmap, withCompress, false, grayThreshold);
    }

    /**
     * 打印图片(与 print 命令配合使用)
     *
     * @param offset
     * @param bitmap
     * @param withCompress
     * @param enableNeg
     * @param grayThreshold
     * @return
     */
    public CTPL drawBitmapSplit(Rect offset, Bitmap bitmap, boolean withCompress, boolean enableNeg, Integer grayThreshold) {
        // A null threshold becomes 150. Values outside 1..254 are changed to 128 later, inside
        // convertSatur.
        Integer threshold = grayThreshold == null ? 150 : grayThreshold;
        // The bitmap is redrawn when its size differs from offset or offset's width is not a
        // multiple of 8. The whole bitmap is scaled into a white canvas whose width is rounded up;
        // for example, offset 100x50 with a 200x100 bitmap gives a 104x50 canvas.
        if (!(offset.width() == bitmap.getWidth() && offset.height() == bitmap.getHeight()) || offset.width() % 8 != 0) {
            final Bitmap newBitmap = Bitmap.createBitmap(
                    (offset.width() + 7) / 8 * 8,
                    offset.height(),
                    Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap,
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight()),
                    null);
            bitmap = newBitmap;
        }

        //阈值范围: 1 ~ 254, 超出则按128处理
        //将位图转换为一维底片形式的数据
        /*开始转换*/
        byte[] data = convertSatur(bitmap, threshold, withCompress);
        /*压缩数据*/
        if (!withCompress) {
            // In this branch data was built with darkAsOne equal to withCompress, which is false
            // here, so dark pixels are 0 in the uncompressed payload.
            try {
                baos.write(Command.bitmap(offset.left, offset.top, offset.width(), offset.height(), data));
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        } else {
            // In compressed mode each band holds at most 80 rows, and each band gets its own
            // header and deflate stream.
            int maxHeightPerBatch = 80;
            // blockCount/10 works out to ceil(height/80). For example, height 200 gives 25+9 = 34
            // and so 3 bands; height 80 gives 19 and so 1 band; height 81 gives 20 and so 2 bands.
            int blockCount = (bitmap.getHeight() + 7) / 8 + 9;
            int count = blockCount / 10;
            // A zero-height bitmap gives count 0, which is raised to 1 so one header is still
            // written.
            count = Math.max(count, 1);
            if (count == 1) {
                // With a single band, the whole bitmap is packed with dark pixels as 1 and then
                // compressed. The header is built after this because it carries the compressed
                // length.
                data = convertCompress(convertSatur(bitmap, threshold, true));
                byte[] hdr = Command.compressedBitmapHeader(offset.left, offset.top, offset.width(), offset.height(), data.length, enableNeg);
                try {
                    baos.write(OtaCrypto.Codec.combine(hdr, data));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                int imagePosY = 0;
                Bitmap fragBmp = null;
                for (int i = 0; i < count; i++) {
                    if (fragBmp != null && !fragBmp.isRecycled()) {
                        fragBmp.recycle();
                    }
                    int batchOffsetY = imagePosY;
                    // Every band is 80 rows except the last, which takes what remains; height 200
                    // gives bands of 80, 80 and 40.
                    int batchHeight = Math.min(maxHeightPerBatch, bitmap.getHeight() - imagePosY);
                    imagePosY += batchHeight;
                    // Each band is a new bitmap cut from rows batchOffsetY to
                    // batchOffsetY+batchHeight at full width. The band from the previous pass is
                    // recycled at the top of the loop.
                    fragBmp = Bitmap.createBitmap(bitmap, 0, batchOffsetY, bitmap.getWidth(), batchHeight, null, false);
                    data = convertSatur(fragBmp, threshold, true);
                    data = convertCompress(data);
                    // The band's y position is offset.top plus its row offset, so with height 200
                    // the bands are placed at top+0, top+80 and top+160, one below another.
                    byte[] hdr = Command.compressedBitmapHeader(offset.left, offset.top + batchOffsetY, offset.width(), batchHeight, data.length, enableNeg);
                    try {
                        baos.write(OtaCrypto.Codec.combine(hdr, data));
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        return this;
    }

    /**
     * 绘制一条直线
     *
     * @param startPoint
     * @param endX
     * @param endY
     * @return
     */
    public CTPL drawLine(Point startPoint, int endX, int endY) {
        try {
            // startPoint must be non-null, and the last argument is always 1 whatever the caller
            // passes.
            baos.write(Command.line(startPoint.x, startPoint.y, endX, endY, 1));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 生成二维码
     *
     * @param startPoint
     * @param errorLevel
     * @param unitWidth
     * @param encodingMode
     * @param content
     */
    public CTPL drawQRCode(Point startPoint, QRLevel errorLevel, int unitWidth, QREncodeMode encodingMode, String content) {
        try {
            // startPoint, errorLevel and encodingMode are all dereferenced, so none of them may be
            // null.
            baos.write(Command.qrCode(startPoint.x, startPoint.y, errorLevel.getValue(), unitWidth, encodingMode.getValue(), content));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 绘制矩形
     *
     * @param area
     * @param isFill
     * @param fillWidth
     * @return
     */
    public CTPL drawRect(Rect area, boolean isFill, int fillWidth) {
        try {
            // A filled rectangle is sent as left, top, width and height. An outline is sent as its
            // corners (left, top, right, bottom) plus fillWidth.
            if (isFill) {
                baos.write(Command.fillRect(area.left, area.top, area.width(), area.height()));
            } else {
                baos.write(Command.rect(area.left, area.top, area.right, area.bottom, fillWidth));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 绘制文本
     *
     * @param startPoint
     * @param rotate
     * @param xMulti
     * @param yMulti
     * @param text
     * @return
     */
    public CTPL drawText(Point startPoint, Rotate rotate, int xMulti, int yMulti, String text) {
        // A null rotate falls back to Rotate.Degree0.
        int r = rotate == null ? Rotate.Degree0.getValue() : rotate.getValue();
        try {
            // The font name is always the fixed string shown, and the trailing 0 argument is fixed
            // as well.
            baos.write(Command.text(startPoint.x, startPoint.y, "TSS24.BF2", r, xMulti, yMulti, 0, text));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 执行打印命令
     */
    public void execute() {
        // When not connected, nothing is sent and the buffer keeps its commands, so a later
        // execute() after connecting sends them.
        if (!Connector.getInstance().isConnected() || baos == null) {
            return;
        }

        try {
            baos.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // An empty buffer sends nothing.
        if (baos.size() > 0) {
            byte[] data = baos.toByteArray();
            // clean() runs only after write2 returns, so if write2 throws, the buffered bytes stay
            // queued.
            Connector.getInstance().write2(data);
            //发送后清除缓存
            clean();
        }
    }

    /**
     * 获取当前已连接设备的蓝牙 mac 地址
     *
     * @return
     */
    public String getConnectedBLEMac() {
        return Connector.getInstance().getDeviceAddress();
    }

    /**
     * 获取当前已连接的蓝牙名称（返回的是设备地址）
     *
     * @return
     */
    public String getConnectedBLEName() {
        // This returns the device address, exactly the same value as getConnectedBLEMac(), not a
        // separate name.
        return Connector.getInstance().getDeviceAddress();
    }

    /**
     * 获取当前 SDK 版本
     *
     * @return
     */
    public String getSdkVersion() {
        return "1.1.7";
    }

    /***************** 事件相关 ********************/

    /**
     * 初始化
     *
     * @param application
     * @param respEvent
     */
    public void init(Application application, RespCallback respEvent) {
        // Passes the application and callback to Connector. Connection calls and execute() all go
        // through that same Connector instance.
        Connector.getInstance().init(application, respEvent);
    }

    /**
     * 是否已连接
     *
     * @return
     */
    public boolean isConnected() {
        return Connector.getInstance().isConnected();
    }


    /*********************** 具体功能相关命令 *************************************************************************************************************************************************************************************************************
    /*****************************************************************************************************************************************************************************************************************************/


    /**
     * 打印
     *
     * @param count 份数
     */
    public CTPL print(int count) {
        try {
            // The first argument is always 1, and count is passed through without a range check.
            baos.write(Command.print(1, count));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /***
     * 查询自动关机时间
     * @return
     */
    public CTPL queryAutoShutdown() {
        // Like every query and set method below, this only appends the command; it reaches the
        // printer only on the next execute().
        try {
            baos.write(Command.queryAutoShutdown());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 查询打印机电量状态
     * @return
     */
    public CTPL queryBattery() {
        // Only appends the battery query; the printer does not see it until execute().
        try {
            baos.write(Command.queryBattery());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 查询二进制信息
     * @return
     */
    public CTPL queryBinaryInfo() {
        try {
            baos.write(Command.queryBinaryInfo());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 查询压缩打印
     * @return
     */
    public CTPL queryCompressPrint() {
        try {
            baos.write(Command.queryCompressPrint());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 查询浓度设置值.
     * @return
     */
    public CTPL queryDensity() {
        // Only appends the density query; the printer does not see it until execute().
        try {
            baos.write(Command.queryDensity());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 查询打印机屏幕状态.
     * @return
     */
    public CTPL queryDisplayInfo() {
        try {
            baos.write(Command.queryDisplayInfo());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 查询固件信息
     * @return
     */
    public CTPL queryFirmwareInfo() {
        try {
            baos.write(Command.queryFirmwareInfo());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 查询硬件设置
     * @return
     */
    public CTPL queryHardwareConfig() {
        try {
            baos.write(Command.queryHardwareConfig());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 查询打印机型号
     * @return
     */
    public CTPL queryHardwareModel() {
        try {
            baos.write(Command.queryHardwareModel());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 查询硬件版本号
     * @return
     */
    public CTPL queryHardwareVersion() {
        try {
            baos.write(Command.queryHardwareVersion());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 查询缓存打印
     * @return
     */
    public CTPL queryMemoryPrint() {
        try {
            baos.write(Command.queryMemoryPrint());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 查询纸张类型
     * @return
     */
    public CTPL queryPaperType() {
        try {
            baos.write(Command.queryPaperType());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 查询打印模式
     * @return
     */
    public CTPL queryPrintMode() {
        // Only appends the print-mode query; the printer does not see it until execute().
        try {
            baos.write(Command.queryPrintMode());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 查询打印机状态
     * @return
     */
    public CTPL queryPrintState() {
        try {
            baos.write(Command.queryPrintState());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 查看传输速度
     * @return
     */
    public CTPL querySpeed() {
        try {
            baos.write(Command.querySpeed());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 查询 VID PID
     */
    public CTPL queryVidAndPid() {
        // Only appends the VID/PID query; the printer does not see it until execute().
        try {
            baos.write(Command.queryVidAndPid());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 请求 OTA 升级
     *
     * @param firmware 固件数据
     */
    public void requestOTA(byte[] firmware) {
        // A null or empty firmware array is ignored.
        if ((firmware == null || firmware.length <= 0)) {
            return;
        }

        // OTA goes straight to Connector, not through the buffer, so execute() is not needed and
        // any buffered commands stay where they are.
        Connector.getInstance().startOta(firmware);
    }

    /**
     * 重置固件
     */
    public void resetFirmware() {
        try {
            // This appends like the query methods, but it returns void, so it cannot be chained.
            baos.write(Command.resetFirmware());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 保存日志（追加到外部缓存目录下的文件）
     *
     * @param fileName 文件名
     * @param data     二进制数据
     */
    void saveLog(String fileName, byte[] data) {
        // The file is resolved in the external cache directory of the context held by Connector.
        File dir = Connector.getInstance().context.getExternalCacheDir();
        File file = new File(dir, fileName);
        FileOutputStream fos = null;
        try {
            // Append mode, so repeated calls with the same fileName add to the end of one file.
            fos = new FileOutputStream(file, true);
            fos.write(data);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 打印机自检
     */
    public CTPL selfTest() {
        try {
            baos.write(Command.selfTest());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 设置自动关机时间
     *
     * @param minutes 分钟数
     */
    public CTPL setAutoShutdown(int minutes) {
        try {
            // Minutes are clamped to 0..60, so 90 is sent as 60 and -5 as 0.
            baos.write(Command.setAutoShutdown(Math.max(0, Math.min(60, minutes))));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 背压调节
     *
     * @param enabled 是否启用
     */
    public void setBackpressure(boolean enabled) {
        // This sets a static flag on Connector right away; it is not buffered and it applies to
        // all later writes.
        Connector.writeLocked = enabled;
    }

    /**
     * 进纸
     */
    public CTPL setFormFeed() {
        try {
            baos.write(Command.setFormFeed());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }



    /**
     * 启用/禁用缓存打印
     */
    public CTPL setMemoryPrint(boolean enable) {
        try {
            baos.write(Command.setMemoryPrint(enable));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 设置打印方向
     * @param direction
     * @param mirror
     * @return
     */
    public CTPL setOrientation(Direction direction, Mirror mirror) {
        try {
            // direction and mirror are dereferenced, so both must be non-null.
            baos.write(Command.setOrientation(direction.getValue(), mirror.getValue()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }


    /**
     * 设置纸类型
     *
     * @param paperType 纸张类型（枚举）
     */
    public CTPL setPaperType(PaperType paperType) {
        try {
            baos.write(Command.setPaperType(paperType));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 设置打印密度
     *
     * @param density 密度
     */
    public CTPL setPrintDensity(int density) {
        try {
            baos.write(Command.setPrintDensity(density));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 设置打印模式
     *
     * @param printMode 打印模式（枚举）
     */
    public CTPL setPrintMode(PrintMode printMode) {
        try {
            baos.write(Command.setPrintMode(printMode));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 设置打印速度
     */
    public CTPL setPrintSpeed(int speed) {
        try {
            baos.write(Command.setPrintSpeed(speed));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }


    /**
     * 设置反转区域
     *
     * @param rect
     */
    public CTPL setReverse(Rect rect) {
        try {
            // Like fillRect, this is sent as left, top, width and height.
            baos.write(Command.setReverse(rect.left, rect.top, rect.width(), rect.height()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }


    /**
     * 设置位移
     *
     * @param x 横向位移
     * @param y 纵向位移
     */
    public CTPL setShift(int x, int y) {
        try {
            baos.write(Command.setShift(x, y));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }



    /**
     * 设置纸张尺寸
     *
     * @param width
     * @param height
     */
    public CTPL setSize(int width, int height) {
        try {
            // The size-reset command is always written just before the new size, so each call
            // appends both commands.
            baos.write(Command.resetSize());
            baos.write(Command.setSize(width, height));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 设置 VID PID
     *
     * @param vid 厂商 ID
     * @param pid 产品 ID
     */
    public CTPL setVidAndPid(int vid, int pid) {
        try {
            baos.write(Command.setVidAndPid(vid, pid));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }


    /**
     * Device.port holds one of these values to tell which transport a device uses.
     */
    public enum Port {
        /**
         * 未知
         */
        UNKNOW,
        /**
         * 传统蓝牙/经典蓝牙/SPP 蓝牙
         */
        SPP,
        /**
         * 低功耗蓝牙
         */
        BLE,
        /**
         * 无线网络
         */
        WIFI,
        /**
         * USB 连接
         */
        USB,
        /**
         * COM 口连接
         */
        COM
    }

}
