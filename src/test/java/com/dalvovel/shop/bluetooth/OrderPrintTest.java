package com.dalvovel.shop.bluetooth;

import com.alibaba.fastjson.JSON;
import com.dalvovel.shop.bean.Order;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OrderPrintTest {

    @After
    public void dropWriter() {
        PrintUtil.mmWriter = null;
        BlueToothUtils.printFontSize = 2;
    }

    private static String receipt(int index, int fontSize) throws Exception {
        List<Order> orders = JSON.parseArray(Files.readString(Paths.get("example/orders.json")), Order.class);
        ByteArrayOutputStream printer = new ByteArrayOutputStream();
        PrintUtil.mmWriter = new OutputStreamWriter(printer, "GBK");
        BlueToothUtils.printFontSize = fontSize;
        BlueToothUtils.ticketsHead = "Corner Shop";
        OrderPrint.printerGoodOrder(orders.get(index));
        return printer.toString("GBK");
    }

    @Test
    public void bookingSelfPickupReceipt() throws Exception {
        String receipt = receipt(0, 1);
        assertTrue(receipt.startsWith("\u001b@"));
        assertTrue(receipt.contains("Corner Shop  #12"));
        assertTrue(receipt.contains("* 预订单18:30送达 *"));
        assertTrue(receipt.contains("\u001d!\u000f备注：no chili"));
        assertTrue(receipt.contains("(large)"));
        assertTrue(receipt.contains("优惠金额\u001b$(\u00018.00"));
        assertTrue(receipt.contains("\u001bE\u0001\u001d!\u0000\u001ba\u0002实收:24.00元"));
        assertTrue(receipt.contains("自提订单\n取货时间：18:30"));
        assertTrue(receipt.contains("Li Lei  138****1234"));
    }

    @Test
    public void deliveryReceiptHasNoBookingOrPickupLines() throws Exception {
        String receipt = receipt(1, 3);
        assertFalse(receipt.contains("预订单"));
        assertFalse(receipt.contains("自提订单"));
        assertTrue(receipt.contains("备注：\n"));
        assertTrue(receipt.contains("\u001d!\u0003Noodles\u001b$\u0000\u0001X1"));
        assertTrue(receipt.contains("Han Mei  139****5678"));
    }
}
