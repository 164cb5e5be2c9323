/*
 * Turns receipt content into printer control bytes. Text and formatting methods write short escape
 * sequences through the shared static mmWriter and flush after each call. mmWriter must therefore
 * be assigned before any of them runs, or they throw NullPointerException. Images take a separate
 * path: compressPic stretches a bitmap onto a white 240x240 canvas. draw2PxPoint then turns that
 * bitmap into a byte array of 24-dot bands, thresholding each pixel through px2Byte and RGB2Gray,
 * and returns the array instead of writing it.
 */
package com.dalvovel.shop.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.IOException;
import java.io.OutputStreamWriter;

public class PrintUtil {
    /**
     * Every write method uses this field, and nothing in this class assigns it, so the caller must
     * set it before printing.
     */
    public static OutputStreamWriter mmWriter;

    /**
     * 将图片转换为ESC *位图打印指令，每24行像素为一个打印行
     *
     * @param bitmap 要打印的图片
     * @return 打印指令数据
     */
    public static byte[] draw2PxPoint(Bitmap bitmap) {
        //打印图片的指令
        byte[] data = new byte[3 + (bitmap.getHeight() + 23) / 24 * (5 + bitmap.getWidth() * 3 + 1)];
        // The 3 spacing bytes, then for each band, the last one padded to 24 rows, 5 header bytes,
        // 3 bytes per column and a newline.
        int k = 0;
        // 行间距设为0
        data[k++] = 0x1B;
        // Zero spacing lets consecutive 24-dot bands touch, with no white gap between image
        // strips.
        data[k++] = 0x33;
        data[k++] = 0x00;
        // Float division makes the loop count a partial last band: height 50 gives 2.08, so j runs
        // 0, 1, 2, three bands, matching (50 + 23) / 24 in the array size.
        float area_rows = bitmap.getHeight() / 24f;
        // A height of 0 gives no bands, and the result is just the 3 spacing bytes.
        for (int j = 0; j < area_rows; j++) {
            // Each band header is ESC * with mode 33 and the width split into low and high bytes;
            // width 300 gives nL 44 and nH 1, and width 240 gives 240 and 0.
            data[k++] = 0x1B;
            data[k++] = 0x2A;// 24-dot double-density
            data[k++] = 33; // m
            data[k++] = (byte) (bitmap.getWidth() % 256); // nL
            data[k++] = (byte) (bitmap.getWidth() / 256); // nH
            for (int i = 0; i < bitmap.getWidth(); i++) {
                // 每列24个点，分3个字节，每位1个像素点
                for (int m = 0; m < 3; m++) {
                    for (int n = 0; n < 8; n++) {
                        // In the last band, rows below the bitmap come back 0 from px2Byte, which
                        // pads the band with blank dots.
                        byte b = px2Byte(i, j * 24 + m * 8 + n, bitmap);
                        // Adding the byte to itself plus the bit is a shift left by one, so after
                        // 8 passes n = 0, the top pixel of the group, sits in the high bit; bits
                        // 1,0,0,0,0,0,0,0 give 0x80. Compound assignment narrows to byte, so sums
                        // over 127 wrap to negative values with the same bit pattern.
                        data[k] += data[k] + b;
                    }
                    // k advances only after all 8 bits, so each slot starts from the zero it got
                    // at array creation.
                    k++;
                }
            }
            data[k++] = 10;// 换行
        }
        return data;
    }

    /**
     * ESC @ resets the printer's modes, so sending it first keeps earlier formatting from carrying
     * over.
     */
    public static void initPrinter() throws IOException {
        mmWriter.write(0x1B);
        mmWriter.write(0x40);
        mmWriter.flush();
    }

    public static void nextLine() throws IOException {
        mmWriter.write("\n");
        mmWriter.flush();
    }

    /**
     * A number of zero or less writes no tab but still flushes.
     */
    public static void printTab(int number) throws IOException {
        for (int i = 0; i < number; i++) {
            mmWriter.write("\t");
        }
        mmWriter.flush();
    }

    /**
     * 打印文本
     *
     * @param text 要打印的文本
     * @throws IOException
     */
    public static void printText(String text) throws IOException {
        mmWriter.write(text);
        mmWriter.flush();
    }

    /**
     * 像素点转byte，返回0或1
     *
     * @param x x轴上的0-width
     * @param y y轴上的0-height
     * @return 灰度低于128时为1，否则为0
     */
    public static byte px2Byte(int x, int y, Bitmap bitmap) {
        // Pixels outside the bitmap stay 0, which is how draw2PxPoint pads its last band.
        int value = 0;
        if (x < bitmap.getWidth() && y < bitmap.getHeight()) {
            int pixel = bitmap.getPixel(x, y);
            // The alpha bits are masked off, so a transparent pixel counts only by its RGB:
            // transparent black becomes gray 0 and prints as a dot. compressPic paints white
            // before drawing, so transparency in its output turns white.
            int r = (pixel & 0x00ff0000) >> 16;
            int g = (pixel & 0x0000ff00) >> 8;
            int b = pixel & 0x000000ff;
            // 以上，得到了像素RGB分量，下面是计算灰度值
            int gray = RGB2Gray(r, g, b);
            // Pure red 255,0,0 gives gray 76, below 128, so it prints; light gray 200,200,200
            // gives about 200 and stays blank.
            if (gray < 128) {
                // 像素点为有效点
                value = 1;
            } else {
                // 否则为无效点
                value = 0;
            }
        }
        return (byte) value;
    }

    /**
     * ESC $ takes the position as low byte then high byte, meaning position1 + 256 * position2;
     * 300 is sent as 44, 1.
     */
    public static void setAbsolutePrintPosition(int position1, int position2) throws IOException {
        mmWriter.write(0x1B);
        mmWriter.write(0x24);
        mmWriter.write(position1);
        mmWriter.write(position2);
        mmWriter.flush();
    }

    /**
     * 设置行在纸里面的的对齐方式
     *
     * @param way 0左，1中，2右
     * @throws IOException
     */
    public static void setAlignPosition(int way) throws IOException {
        mmWriter.write(0x1B);
        mmWriter.write(0x61);
        mmWriter.write(way);
        mmWriter.flush();
    }

    /**
     * 设置加粗模式
     *
     * @param select 1是选择，0是解除
     * @throws IOException
     */
    public static void setBold(int select) throws IOException {
        mmWriter.write(0x1B);
        mmWriter.write(0x45);
        mmWriter.write(select);
        mmWriter.flush();
    }

    /**
     * 设置字体的倍数
     *
     * @param way 字体大小参数
     * @throws IOException
     */
    public static void setFontSize(int way) throws IOException {
        // GS ! keeps the width multiple in the high four bits and the height multiple in the low
        // four, each as multiple minus one, so 0x11 doubles both and 0 is normal size.
        mmWriter.write(0x1D);
        mmWriter.write(0x21);
        mmWriter.write(way);
        mmWriter.flush();
    }

    /**
     * 设置正常模式的行间距
     *
     * @throws IOException
     */
    public static void setLineGap(int gap) throws IOException {
        // draw2PxPoint's data sends this same ESC 3 command with 0, so text printed after image
        // data keeps zero spacing until this or initPrinter changes it.
        mmWriter.write(0x1B);
        mmWriter.write(0x33);
        mmWriter.write(gap);
        mmWriter.flush();
    }

    /**
     * 设置行在纸里面的的对齐方式
     *
     * @param way 0左，1中，2右
     * @throws IOException
     */
    public static void setRowSpacing(int way) throws IOException {
        // Sends ESC a, the exact bytes of setAlignPosition, so way takes the same 0, 1 and 2
        // values.
        mmWriter.write(0x1B);
        mmWriter.write(0x61);
        mmWriter.write(way);
        mmWriter.flush();
    }

    /**
     * 设置打印的模式
     *
     * @param mode 打印模式参数
     * @throws IOException
     */
    public static void setTextMode(int mode) throws IOException {
        mmWriter.write(0x1C);
        mmWriter.write(0x33);
        mmWriter.write(mode);
        mmWriter.flush();
    }

    /**
     * RGB2Gray 彩色图为转灰度图
     *
     * @param r 0-255
     * @param g 0-255
     * @param b 0-255
     * @return 0-255
     */
    private static int RGB2Gray(int r, int g, int b) {
        // The weights add up to 1, so inputs in 0-255 stay in 0-255; the cast truncates toward
        // zero.
        return (int) (0.299 * r + 0.587 * g + 0.114 * b);
    }

    /**
     * Stretches the whole source to 240x240 without keeping its aspect ratio, so a 480x240 image
     * is squeezed to half its width.
     */
    public static Bitmap compressPic(Bitmap bitmap) {
        // 获取这个图片的宽和高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 指定调整后的宽度和高度
        int newWidth = 240;
        // A 240x240 result gives draw2PxPoint 10 bands and a 3 + 10 * (5 + 720 + 1) = 7263-byte
        // array.
        int newHeight = 240;
        Bitmap newBitMap = Bitmap.createBitmap(newWidth, newHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitMap);
        // Filling white first leaves transparent source areas white, which px2Byte reads as no
        // dot.
        canvas.drawColor(Color.WHITE);

        canvas.drawBitmap(bitmap, new Rect(0, 0, width, height), new Rect(0, 0,
                newWidth, newHeight), null);
        return newBitMap;
    }
}
