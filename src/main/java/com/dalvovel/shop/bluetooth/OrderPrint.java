/*
 * Polls the server for new orders, claims each one, and prints every claimed order as a receipt
 * through PrintUtil. printerGoodOrder issues a fixed sequence of PrintUtil formatting and text
 * calls in this order: header, shop contacts, order number and time, note, item table, fees,
 * totals, an optional pickup block, receiver details and footer. Font sizes come from
 * BlueToothUtils.printFontSize, mapped to three size codes, and the header text comes from
 * BlueToothUtils.ticketsHead.
 */
package com.dalvovel.shop.bluetooth;

import android.util.Log;

import com.dalvovel.shop.bean.Order;
import com.dalvovel.shop.bean.OrderItem;
import com.dalvovel.shop.util.DateUtils;
import com.dalvovel.shop.util.HttpUtil;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class OrderPrint {


    /**
     * A null list returns silently. Orders are claimed one at a time and printed only when the
     * result is 1; a result of 2 plays a sound and any other result is ignored. An exception from
     * HttpUtil or from printing stops the loop, and the remaining orders are left unhandled.
     */
    public static void getGoodOrder() throws Exception {
        List<Order> orderList = HttpUtil.getNewOrders();
        if(orderList == null){
            return;
        }
        Log.e("TAG",orderList.toString());
        for(Order order:orderList){
            Log.e("TAG","先接单");
            int takeOrderResult = HttpUtil.takeOrder(order.getId()+"");
            if(takeOrderResult == 1){ //接单成功就打印
                printerGoodOrder(order);
            }else if(takeOrderResult == 2){
                AudioUtils.playSound("https://media.example/audio/%E5%B7%B2%E8%A2%AB%E5%85%B6%E4%BB%96%E8%AE%BE%E5%A4%87%E6%8E%A5%E5%8D%95.mp3");
            }
        }
    }

    public static void printerGoodOrder(Order order) throws IOException {

        // Maps printFontSize to three size codes. For example, 3 gives big 3, middle 17 and small
        // 1. Any value outside 1–3 gets the same codes as 2, which is the default.
        int bigText;
        int middleText ;
        int smallText;
        int fontSize = BlueToothUtils.printFontSize;

        if(fontSize == 1){
            bigText = 0;
            middleText = 15;
            smallText = 0;
        }else if(fontSize == 2){
            bigText = 1;
            middleText = 17;
            smallText = 0;
        }else if(fontSize == 3){
            bigText = 3;
            middleText = 17;
            smallText = 1;
        }else{
            bigText = 1;
            middleText = 17;
            smallText = 0;
        }


        // Called before any formatting so the receipt starts from the printer's initial state.
        PrintUtil.initPrinter();
        //打印小票
        //设置打印字体大小
        PrintUtil.setFontSize(17);
        //设置打印居中
        PrintUtil.setAlignPosition(1);

        PrintUtil.setBold(1);

        //打印小票头部和当日单号
        PrintUtil.printText(BlueToothUtils.ticketsHead + "  #"+order.getDayNumber());
        //设置打印字体大小
        PrintUtil.setFontSize(1);
        //取消粗体
        PrintUtil.setBold(0);

        PrintUtil.nextLine();
        // Booking orders get an extra line with the expected time as HH:mm, parsed from expectTime
        // by DateUtils.strToDate.
        if(order.getBookingOrder()==1){
            //换行
            PrintUtil.nextLine();
            PrintUtil.printText("* 预订单" + DateUtils.format(DateUtils.strToDate(order.getExpectTime()),"HH:mm")+"送达 *");
            PrintUtil.nextLine();
        }

        //设置字体大小
        PrintUtil.setFontSize(smallText);
        //换行
        PrintUtil.nextLine();
        PrintUtil.printText("*" + order.getShopName() + "*");
        //换行
        PrintUtil.nextLine();
        PrintUtil.nextLine();
        //设置打印居左
        PrintUtil.setAlignPosition(0);
        PrintUtil.printText("商家客服：" + order.getShopPhone());
        //换行
        PrintUtil.nextLine();
        PrintUtil.printText("平台客服/投诉：" + order.getPlatformPhone());

        PrintUtil.nextLine();
        //打印分割线
        PrintUtil.printText("********************************");
        PrintUtil.nextLine();


        //设置打印居左
        PrintUtil.setAlignPosition(0);
        PrintUtil.printText("订单编号：" + order.getId());
        //换行
        PrintUtil.nextLine();
        // paymentTime must be an epoch-millisecond string. A null or non-numeric value throws
        // NumberFormatException, which stops the print partway through.
        PrintUtil.printText("下单时间：" + DateUtils.format(new Date(Long.parseLong(order.getPaymentTime())),"yyyy-MM-dd HH:mm:ss"));
        //换行
        PrintUtil.nextLine();


        PrintUtil.setFontSize(middleText);
        // A null note prints as an empty remark.
        PrintUtil.printText("备注：" + (order.getNote()==null?"":order.getNote()));
        //换行
        PrintUtil.nextLine();

        PrintUtil.setFontSize(smallText);
        //打印分割线
        PrintUtil.setAlignPosition(1);
        PrintUtil.printText("--------------------------------");
        //换行
        PrintUtil.nextLine();


        PrintUtil.setAlignPosition(0);
        PrintUtil.setBold(1);
        PrintUtil.printText("商品");
        // Header columns are placed with the same position calls the item rows use below, so the
        // quantity and price values line up under these titles.
        PrintUtil.setAbsolutePrintPosition(0, 1);
        PrintUtil.printText("数量");
        PrintUtil.setAbsolutePrintPosition(50, 1);
        PrintUtil.printText("单价");
        PrintUtil.nextLine();


        //取消粗体
        PrintUtil.setBold(0);

        PrintUtil.setFontSize(bigText);
        //商品明细
        for(OrderItem i : order.getOrderItemList()){
            String productName = i.getProductName();
            // Names longer than 10 characters are cut to 9 plus "..". A 12-character name
            // therefore prints as 11 characters, and a 10-character name prints unchanged. A null
            // name throws here.
            if(productName.length()>10){
                productName = productName.substring(0,9)+"..";
            }
            PrintUtil.printText(productName);
            PrintUtil.setAbsolutePrintPosition(0, 1);
            // Quantities above 1 are printed in bold.
            if(i.getProductQuantity()>1) {
                PrintUtil.setBold(1);
                PrintUtil.printText("X"+i.getProductQuantity());
                PrintUtil.setBold(0);
            }else {
                PrintUtil.printText("X"+i.getProductQuantity());
            }

            PrintUtil.setAbsolutePrintPosition(32+8, 1);
            PrintUtil.printText("￥" + i.getProductPrice().toString());
            PrintUtil.nextLine();
            // The attribute line is skipped when the value is null or the literal text "null".
            if(i.getProductAttr()== null || "null".equals(i.getProductAttr())){
            }else{
                PrintUtil.printText("(" + i.getProductAttr() + ")");
                PrintUtil.nextLine();
            }
        }

        PrintUtil.setFontSize(smallText);

        //打印分割线
        PrintUtil.setAlignPosition(1);
        PrintUtil.printText("--------------------------------");
        PrintUtil.nextLine();


        PrintUtil.setAlignPosition(0);
        PrintUtil.printText("餐盒费");
        //换列

        PrintUtil.setAbsolutePrintPosition(40, 1);
        PrintUtil.printText(order.getPackageFee().toString());
        PrintUtil.nextLine();

        PrintUtil.printText("配送费");
        PrintUtil.setAbsolutePrintPosition(40, 1);
        PrintUtil.printText(order.getFreightAmount().toString());
        PrintUtil.nextLine();


        PrintUtil.printText("优惠金额");
        PrintUtil.setAbsolutePrintPosition(40, 1);
        // The discount line is the promotion amount plus the coupon amount; a null in either one
        // throws.
        PrintUtil.printText(

                order.getPromotionAmount().add(
                        order.getCouponAmount()
                ).toString()
        );
        //换行
        PrintUtil.nextLine();

        //打印分割线
        PrintUtil.setAlignPosition(1);
        PrintUtil.printText("--------------------------------");
        PrintUtil.nextLine();

        PrintUtil.setFontSize(smallText);

        //设置打印居右
        PrintUtil.setAlignPosition(2);
        PrintUtil.printText("原价:"+order.getTotalAmount()+"元");
        PrintUtil.nextLine();

        PrintUtil.setBold(1);
        PrintUtil.setFontSize(bigText);

        //设置打印居右
        PrintUtil.setAlignPosition(2);
        PrintUtil.printText("实收:"+order.getPayAmount()+"元");
        PrintUtil.nextLine();

        PrintUtil.setBold(0);
        PrintUtil.setFontSize(smallText);

        //打印分割线
        PrintUtil.setAlignPosition(1);
        PrintUtil.printText("--------------------------------");
        PrintUtil.nextLine();

        // Send type 4 is a self-pickup order. The pickup time line is left out when it is null,
        // but the line break is still printed.
        if(order.getSendType() == 4){   //自提单
            PrintUtil.setBold(1);
            PrintUtil.setFontSize(bigText);

            PrintUtil.setAlignPosition(1);
            PrintUtil.printText("自提订单");
            PrintUtil.nextLine();

            if(order.getPickupTime()!=null){
                PrintUtil.printText("取货时间：" + order.getPickupTime());
            }
            PrintUtil.nextLine();
        }

        //设置打印居左
        PrintUtil.setAlignPosition(0);


        PrintUtil.setFontSize(bigText);

        // Any 11 consecutive digits are masked to their first 3 and last 4 digits, so 13812345678
        // becomes 138****5678. Shorter numbers print unchanged, and a null phone throws.
        String phone = order.getReceiverPhone().replaceAll("(\\d{3})\\d{4}(\\d{4})","$1****$2");

        PrintUtil.printText((order.getReceiverName() ==null?"":order.getReceiverName())+"  "+phone);
        PrintUtil.nextLine();
        PrintUtil.setAlignPosition(0);
        PrintUtil.setFontSize(bigText);
        PrintUtil.printText(order.getReceiverDetailAddress()==null?"":order.getReceiverDetailAddress());
        PrintUtil.nextLine();
        PrintUtil.nextLine();

        PrintUtil.setFontSize(smallText);
        PrintUtil.setAlignPosition(0);
        PrintUtil.printText("食品药品投诉电话：12331");
        PrintUtil.nextLine();
        PrintUtil.setAlignPosition(1);
        PrintUtil.printText("------------"+BlueToothUtils.ticketsHead+"------------");
        PrintUtil.nextLine();
        PrintUtil.printText("--让您足不出户，衣食住行全到家--");
        // Five blank lines end the receipt after the slogan.
        PrintUtil.nextLine();
        PrintUtil.nextLine();
        PrintUtil.nextLine();
        PrintUtil.nextLine();
        PrintUtil.nextLine();
    }


}
