/*
 * Turns orders into product lines and into an ordered list of print entries, and replays those
 * entries onto an ESC/POS command builder. buildEscPrintCommand lays out a delivery label from one
 * order. It calls the two-list convert to resolve each ordered item to a product name, and also
 * reads the shop name from StoreHistoryService. addPrintCommand then writes each entry as an
 * optional character size, then text or barcode, then an optional line feed, then layout settings.
 * The single-order convert reads the prices already stored on the order lines instead.
 */
package com.obvavel.deerprinter.util;

import com.printer.command.EscCommand;
import com.obvavel.deerprinter.model.EscPrintCommand;
import com.obvavel.deerprinter.model.Store;
import com.obvavel.deerprinter.model.vo.GoodsVo;
import com.obvavel.deerprinter.model.vo.OrderVo;
import com.obvavel.deerprinter.model.vo.SysAgentAddress;
import com.obvavel.deerprinter.model.vo.SysCommodity;
import com.obvavel.deerprinter.model.vo.SysCommodityProduction;
import com.obvavel.deerprinter.model.vo.SysOrderCommodity;
import com.obvavel.deerprinter.service.StoreHistoryService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConvertUtil {

    /**
     * A null list adds nothing; otherwise entries are written in list order, and every setting an
     * entry carries goes into the one shared builder.
     */
    public static void addPrintCommand(EscCommand esc, List<EscPrintCommand> escPrintCommands) {
        if (escPrintCommands == null)
            return;

        for (EscPrintCommand escPrintCommand : escPrintCommands) {
            Integer fontSize = escPrintCommand.getFontSize();
            if (fontSize != null) {
                // Font sizes map to zoom steps: 0 gives 1x, 1 to 10 give 2x, 11 to 17 give 3x, 18
                // to 50 give 4x, so 15 gives 3x; negative values or values above 50 add no size
                // command, and the previous size stays in force.
                if (fontSize == 0) {
                    esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
                }
                if (fontSize > 0 && fontSize <= 10) {
                    esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_2);
                }
                if (fontSize > 10 && fontSize <= 17) {
                    esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_3, EscCommand.HEIGHT_ZOOM.MUL_3);
                }
                if (fontSize >= 18 && fontSize <= 50) {
                    esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_4, EscCommand.HEIGHT_ZOOM.MUL_4);
                }
            }
            if (escPrintCommand.isBarCode()) {
                esc.addCODE39(escPrintCommand.getText());
            } else {
                esc.addText(escPrintCommand.getText());
            }
            // Entries with singleLine false add no line feed, so the next entry's text goes on the
            // same printed line.
            if (escPrintCommand.isSingleLine()) {
                esc.addPrintAndLineFeed();
            }

            // Alignment, absolute position and line spacing are emitted after this entry's text,
            // so in the stream they come before the next entry's text.
            if (escPrintCommand.getJustification() != null) {
                esc.addSelectJustification(escPrintCommand.getJustification());
            }
            if (escPrintCommand.getSetAbsolutePrintPosition() != null) {
                esc.addSetAbsolutePrintPosition(escPrintCommand.getSetAbsolutePrintPosition());
            }
            if (escPrintCommand.getRowSpace() != null) {
                esc.addSetLineSpacing(escPrintCommand.getRowSpace());
            }

            if (escPrintCommand.getPrintAndFeed() != null) {
                esc.addPrintAndFeedLines(escPrintCommand.getPrintAndFeed());
            }

        }
    }

    /**
     * Builds one GoodsVo for each order line, in order. The cost is the discount price when
     * inDiscount is Boolean.TRUE; a null or false flag uses the current price, which must then be
     * non-null. Both the cost and the wrapper cost are rounded to 2 places half up, so 3.455
     * becomes 3.46.
     */
    public static List<GoodsVo> convert(OrderVo order) {
        List<GoodsVo> ret = new ArrayList<>();
        for (SysOrderCommodity orderCommodity : order.getSysOrderCommodityList()) {
            GoodsVo goods = new GoodsVo();
            ret.add(goods);
            goods.setName(orderCommodity.getCommodityName());
            goods.setCount(orderCommodity.getAmount());
            BigDecimal costPrice = Boolean.TRUE.equals(orderCommodity.getInDiscount()) ? orderCommodity.getDiscountPrice() : BigDecimal.valueOf(orderCommodity.getCurrentPrice().doubleValue());
            goods.setTotalCost(costPrice);
            goods.setInDiscount(Boolean.TRUE.equals(orderCommodity.getInDiscount()));
            goods.setUseAllWrapper(Boolean.TRUE.equals(order.getUseAllWrapperPrice()));
            goods.setWrapperCost(orderCommodity.getWrapperPrice());
            if (goods.getTotalCost() != null) {
                goods.setTotalCost(goods.getTotalCost().setScale(2, RoundingMode.HALF_UP));
            }
            if (goods.getWrapperCost() != null) {
                goods.setWrapperCost(goods.getWrapperCost().setScale(2, RoundingMode.HALF_UP));
            }
        }

        return ret;
    }

    /**
     * Indexes every production by its id, with the commodity that owns it; commodities with a null
     * production list are skipped, and a repeated id keeps the last one put.
     */
    public static List<GoodsVo> convert(List<SysCommodity> commodities, List<SysOrderCommodity> sysOrderCommodities) {
        Map<Long, SysCommodity> sysCommodityMap = new HashMap<>();
        Map<Long, SysCommodityProduction> sysCommodityProductionMap = new HashMap<>();
        for (SysCommodity sysCommodity : commodities) {
            List<SysCommodityProduction> productions = sysCommodity.getProductions();
            if (productions == null) {
                continue;
            }
            for (SysCommodityProduction production : productions) {
                sysCommodityMap.put(production.getId(), sysCommodity);
                sysCommodityProductionMap.put(production.getId(), production);
            }
        }
        List<GoodsVo> goodsVos = new ArrayList<>();
        for (SysOrderCommodity sysOrderCommodity : sysOrderCommodities) {
            // Unboxing to long throws if an order line has no production id.
            long sysCommodityProductionId = sysOrderCommodity.getSysCommodityProductionId();
            GoodsVo goods = new GoodsVo();
            SysCommodity sysCommodity = sysCommodityMap.get(sysCommodityProductionId);
            SysCommodityProduction sysCommodityProduction = sysCommodityProductionMap.get(sysCommodityProductionId);
            // An id found in neither map gives the placeholder name 商品已删除 and a cost of -1.
            goods.setName(sysCommodity == null ? "商品已删除" : sysCommodity.getTitle());
            goods.setCount(sysOrderCommodity.getAmount());
            if (sysCommodityProduction != null) {
                // Cost is unit price times amount, e.g. 2.5 × 3 = 7.5, computed in double before
                // it becomes a BigDecimal.
                goods.setTotalCost(BigDecimal.valueOf(sysCommodityProduction.getCurrentPrice().doubleValue() * sysOrderCommodity.getAmount().longValue()));
            } else {
                goods.setTotalCost(BigDecimal.valueOf(-1L));
            }
            goodsVos.add(goods);
        }
        return goodsVos;
    }

    /**
     * Layout, top to bottom: receiver address, name and phone tail, a fold marker, today's number
     * with the shop name, the arrival deadline, the item lines between star rules, then the phone,
     * full address, order time and outer order id, the order id entry, and trailing blank entries.
     */
    public static List<EscPrintCommand> buildEscPrintCommand(OrderVo order) {

        List<EscPrintCommand> escPrintCommands = new ArrayList<>();
        SysAgentAddress sysReceiverAddress = order.getSysReceiverAddress();
        String address0 = sysReceiverAddress.getFirstAddress() + sysReceiverAddress.getSecondAddress();
        //地址0
        escPrintCommands.add(new EscPrintCommand(address0, 15)
                .setJustification(EscCommand.JUSTIFICATION.CENTER)
                .setRowSpace((byte) 65)
        );

        String customerName = order.getReceiverName();
        //用户信息
        escPrintCommands.add(new EscPrintCommand(customerName)
                .setJustification(EscCommand.JUSTIFICATION.CENTER)
                .setRowSpace((byte) 20));

        String phoneEnd = order.getReceiverPhoneNum();
        try {
            // Only numbers longer than 5 characters are cut to their last 4, e.g. 13800138000
            // becomes 8000; shorter ones are kept whole. A null number throws inside the try, and
            // the catch keeps the value as it was.
            if (phoneEnd.length() > 5) {
                phoneEnd = phoneEnd.substring(phoneEnd.length() - 4);
            }
        } catch (Exception e) {

        }
        // 电话区间
        escPrintCommands.add(new EscPrintCommand(phoneEnd)
                .setJustification(EscCommand.JUSTIFICATION.CENTER)
                .setRowSpace((byte) 0)
                .setPrintAndFeed((byte) 2)
        );

        List<String> splitLine = Arrays.asList(
                "--------------------------------",
                "*******折  叠  分  界  处*******",
                "--------------------------------"
        );

        for (String s : splitLine) {
            escPrintCommands.add(new EscPrintCommand(s, 0));
        }

        // Concatenation always yields a non-null string, and the fallback text is used only when
        // that string is empty.
        String code = "" + order.getTodayNo();
        if (code == null || code.equals("")) {
            code = "获取失败";
        }
        escPrintCommands.add(new EscPrintCommand("", 0)
                .setPrintAndFeed((byte) 0));

        Store lastStore = StoreHistoryService.getLastStore();

        // With no stored shop the label shows 店铺未设置.
        String storeName = lastStore == null ? "店铺未设置" : lastStore.getName();
        //订单Id
        escPrintCommands.add(new EscPrintCommand("#" + code + " " + storeName, 5).setRowSpace((byte) 60));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String print = "请在" + sdf.format(order.getExpectArriveTime()) + "前送达";
        escPrintCommands.add(new EscPrintCommand(print));
        escPrintCommands.add(new EscPrintCommand("********************************", 0)
                .setJustification(EscCommand.JUSTIFICATION.LEFT)
                .setRowSpace((byte) 30)
                .setSetAbsolutePrintPosition((short) 10));

        // 订单信息
        List<GoodsVo> goods = convert(order.getSysCommodityList(), order.getSysOrderCommodityList());
        // Each name sets absolute position 350 after its text and skips the line feed, so the
        // x-count that follows prints at that position on the same line.
        for (GoodsVo good : goods) {
            String name = good.getName();
            escPrintCommands.add(new EscPrintCommand(name).setSetAbsolutePrintPosition((short) 350)
                    .setSingleLine(false));
            String count = "x" + good.getCount();
            escPrintCommands.add(new EscPrintCommand(count));
        }

        String customerRemark = order.getCustomerRemark();

        if (!"无".equals(customerRemark)) {
        }

        // 打印空行
        escPrintCommands.add(new EscPrintCommand("********************************", 0));
        escPrintCommands.add(new EscPrintCommand("", 0));

        // 小结
        String userPhone = order.getReceiverPhoneNum();

        escPrintCommands.add(new EscPrintCommand("手机:" + userPhone));
        // The delivery address joins both address parts with the customer's own address text, with
        // no separator.
        String arriveAddress = sysReceiverAddress.getFirstAddress() + sysReceiverAddress.getSecondAddress() + order.getCustomReceiverAddress();
        escPrintCommands.add(new EscPrintCommand("地址:" + arriveAddress));

        String orderTime = sdf.format(order.getCtime());
        if (orderTime == null) {
            orderTime = "未知";
        }
        escPrintCommands.add(new EscPrintCommand("下单时间:" + orderTime));

        // Printed centred at size 0.
        String orderId = order.getOutId();
        escPrintCommands.add(new EscPrintCommand("订单ID:" + orderId, 0)
                .setJustification(EscCommand.JUSTIFICATION.CENTER));
        escPrintCommands.add(new EscPrintCommand("", 0)
                .setPrintAndFeed((byte) 0));

        // The null second argument means addPrintCommand adds no character size command for this
        // entry.
        escPrintCommands.add(new EscPrintCommand(order.getId() + "", null, true, true));
        escPrintCommands.add(new EscPrintCommand("", 0));
        escPrintCommands.add(new EscPrintCommand("", 0));
        escPrintCommands.add(new EscPrintCommand("", 0));
        escPrintCommands.add(new EscPrintCommand("", 0));

        return escPrintCommands;
    }

}
