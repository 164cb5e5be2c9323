package com.dalvovel.shop.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintUtilTest {

    @Test
    public void pictureBecomesEscStarBands() {
        // A transparent picture with a black left half.
        Bitmap picture = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        new Canvas(picture).drawRect(0, 0, 50, 50, black);

        Bitmap scaled = PrintUtil.compressPic(picture);
        assertEquals(240, scaled.getWidth());
        assertEquals(240, scaled.getHeight());

        byte[] data = PrintUtil.draw2PxPoint(scaled);
        // ESC 3 0, then the first band's header: ESC * 33, width 240 as nL 240 and nH 0.
        assertEquals(0x1B, data[0]);
        assertEquals(0x33, data[1]);
        assertEquals(0, data[2]);
        assertEquals(0x1B, data[3]);
        assertEquals(0x2A, data[4]);
        assertEquals(33, data[5]);
        assertEquals((byte) 240, data[6]);
        assertEquals(0, data[7]);
        // The first column is black, the last one white (transparent areas print white).
        assertEquals((byte) 0xFF, data[8]);
        assertEquals(0, data[8 + 3 * 239]);
        // Ten bands of 5 + 3 * 240 + 1 bytes follow the 3 spacing bytes.
        assertEquals(10, data[3 + 10 * 726 - 1]);

        // 25 rows take two bands, the second padded to 24 rows: 2 * (5 + 3 * 384 + 1) bytes.
        byte[] overBoundary = PrintUtil.draw2PxPoint(Bitmap.createBitmap(384, 25, Bitmap.Config.ARGB_8888));
        assertEquals(10, overBoundary[3 + 2 * 1158 - 1]);
    }
}
