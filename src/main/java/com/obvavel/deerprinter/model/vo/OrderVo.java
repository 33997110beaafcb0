/*
 * Carries one order's data as a plain bean: identifiers, receiver details, amounts as BigDecimal,
 * status codes as Integer, timestamps as Date and lists of line items. Every field is boxed or an
 * object, so each starts null and stays null until set, and no setter validates or derives
 * anything. Fields are declared in several groups through the file, some after the methods.
 * SysAgentAddress.toString reads getCustomReceiverAddress from this class when it builds an
 * address.
 */
package com.obvavel.deerprinter.model.vo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class OrderVo {
    /**
     * id and outId are separate identifiers, one a Long and one a String; nothing here links them,
     * so a lookup must use the matching one.
     */
    private Long id;

    private String outId;

    /** 订单所属代理 */
    private Long sysAgentId;

    /** 订单所属商家 */
    private Long sysShopId;

    /** 是否预约订单 */
    private Boolean reserve;

    /** 预计送达时间（对应预约订单） */
    private Date expectArriveTime;

    /** 收件人账号id（用户在平台注册的账号的id）*/
    private Long sysReceiverAccountId;

    /** 收件人地址id*/
    private Long sysReceiverAddressId;

    /** 自填地址*/
    private String customReceiverAddress;

    /** 收件人电话号码*/
    private String receiverPhoneNum;

    /** 总价 */
    private BigDecimal totalPrice;

    /** 实际支付价格 */
    private BigDecimal realPrice;

    /** 优惠金额（代理+商家的优惠金额）*/
    private BigDecimal discountPrice;

    /** 代理优惠金额*/
    private BigDecimal agentDiscount;

    /** 商家优惠金额*/
    private BigDecimal shopDiscount;

    /** 优惠券金额（代理+商家的优惠券）*/
    private BigDecimal couponPrice;

    /** 代理优惠券金额*/
    private BigDecimal agentCoupon;

    /** 商家优惠券金额*/
    private BigDecimal shopCoupon;

    /** 平台总收入 */
    private BigDecimal agentPrice;

    /** 商家总收入 */
    private BigDecimal shopPrice;

    /** 平台净收入 */
    private BigDecimal agentIncome;

    /** 商家净收入 */
    private BigDecimal shopIncome;


    /** 顾客填备注*/
    private String customerPriceRemark;

    /** 管理员填备注*/
    private String sysPriceRemark;

    /** 顾客备注*/
    private String customerRemark;

    /** 商家备注*/
    private String shopRemark;

    /** 平台备注*/
    private String platRemark;

    /** 付款状态 */
    private Integer payStatus;

    /** 支付平台商家备注*/
    private String payRemark;

    /** 付款渠道*/
    private Integer payChannel;

    /** 付款流水号*/
    private String payNums;

    /** 订单状态 */
    private Integer orderStatus;

    /** 订单内状态 */
    private Integer status;

    /** 订单是否已被删除*/
    private Integer remove;

    /** 是否被用户删除*/
    private Integer userRemove;

    /** 创建人id */
    private Long cuid;

    /** 创建时间 */
    private Date ctime;

    /** 修改人id */
    private Long muid;

    /** 修改时间 */
    private Date mtime;

    /* 配送费 */
    private BigDecimal deliveryPrice;
    /**
     * deliveryRealPrice and the two fields after it hold delivery amounts that are set
     * independently of deliveryPrice; the class does not compute one from the others, so whoever
     * fills the object must keep them consistent.
     */
    private BigDecimal deliveryRealPrice;
    private BigDecimal totalDeliveryDiscount;
    private BigDecimal agentDeliveryDiscount; // 平台优惠
    private BigDecimal shopDeliveryDiscount; // 商家优惠

    /**
     * There are two separate item lists with different element types; both start null and are
     * stored by reference.
     */
    private List<SysCommodity> sysCommodityList;
    private List<SysOrderCommodity> sysOrderCommodityList;
    /**
     * useAgentDeliveryPrice is a Boolean, so testing it directly in an if unboxes it and throws
     * NullPointerException when it is unset; Boolean.TRUE.equals treats null as false.
     */
    private Boolean useAgentDeliveryPrice;

    /** 当天订单序号 */
    private Long todayNo;

    /* 收件人名字 */
    private String receiverName;

    /* 收件人地址 */
    private SysAgentAddress sysReceiverAddress;

    /**
     * getId returns the boxed Long; comparing two ids with == compares references, so use equals.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOutId() {
        return outId;
    }

    public void setOutId(String outId) {
        this.outId = outId;
    }

    public Long getSysAgentId() {
        return sysAgentId;
    }

    public void setSysAgentId(Long sysAgentId) {
        this.sysAgentId = sysAgentId;
    }

    public Long getSysShopId() {
        return sysShopId;
    }

    public void setSysShopId(Long sysShopId) {
        this.sysShopId = sysShopId;
    }

    /**
     * getReserve returns null when unset, so Boolean.TRUE.equals(getReserve()) treats null as
     * false, while if (getReserve()) throws.
     */
    public Boolean getReserve() {
        return reserve;
    }

    public void setReserve(Boolean reserve) {
        this.reserve = reserve;
    }

    /**
     * The Date is returned as the stored instance, not a copy, so calling setTime on the result
     * changes this order's value too; the same holds for every Date getter here.
     */
    public Date getExpectArriveTime() {
        return expectArriveTime;
    }

    public void setExpectArriveTime(Date expectArriveTime) {
        this.expectArriveTime = expectArriveTime;
    }

    /**
     * The receiver account id and address id are both Long and may each be null on their own;
     * getSysReceiverAddress returns a separate object that does not change when
     * sysReceiverAddressId is set.
     */
    public Long getSysReceiverAccountId() {
        return sysReceiverAccountId;
    }

    public void setSysReceiverAccountId(Long sysReceiverAccountId) {
        this.sysReceiverAccountId = sysReceiverAccountId;
    }

    public Long getSysReceiverAddressId() {
        return sysReceiverAddressId;
    }

    public void setSysReceiverAddressId(Long sysReceiverAddressId) {
        this.sysReceiverAddressId = sysReceiverAddressId;
    }

    /**
     * The custom address is read by SysAgentAddress.toString(order), which appends it after the
     * two address levels when it is non-null.
     */
    public String getCustomReceiverAddress() {
        return customReceiverAddress;
    }

    public void setCustomReceiverAddress(String customReceiverAddress) {
        this.customReceiverAddress = customReceiverAddress;
    }

    public String getReceiverPhoneNum() {
        return receiverPhoneNum;
    }

    public void setReceiverPhoneNum(String receiverPhoneNum) {
        this.receiverPhoneNum = receiverPhoneNum;
    }

    /**
     * All money values are BigDecimal; compare them with compareTo, since equals also compares
     * scale and treats 1.0 and 1.00 as different.
     */
    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
    }

    public BigDecimal getRealPrice() {
        return realPrice;
    }

    public void setRealPrice(BigDecimal realPrice) {
        this.realPrice = realPrice;
    }

    /**
     * discountPrice, agentDiscount and shopDiscount are stored separately; no setter updates the
     * total when a part changes.
     */
    public BigDecimal getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(BigDecimal discountPrice) {
        this.discountPrice = discountPrice;
    }

    public BigDecimal getAgentDiscount() {
        return agentDiscount;
    }

    public void setAgentDiscount(BigDecimal agentDiscount) {
        this.agentDiscount = agentDiscount;
    }

    public BigDecimal getShopDiscount() {
        return shopDiscount;
    }

    public void setShopDiscount(BigDecimal shopDiscount) {
        this.shopDiscount = shopDiscount;
    }

    /**
     * Likewise, couponPrice is not recomputed from agentCoupon and shopCoupon.
     */
    public BigDecimal getCouponPrice() {
        return couponPrice;
    }

    public void setCouponPrice(BigDecimal couponPrice) {
        this.couponPrice = couponPrice;
    }

    public BigDecimal getAgentCoupon() {
        return agentCoupon;
    }

    public void setAgentCoupon(BigDecimal agentCoupon) {
        this.agentCoupon = agentCoupon;
    }

    public BigDecimal getShopCoupon() {
        return shopCoupon;
    }

    public void setShopCoupon(BigDecimal shopCoupon) {
        this.shopCoupon = shopCoupon;
    }

    public BigDecimal getAgentPrice() {
        return agentPrice;
    }

    public void setAgentPrice(BigDecimal agentPrice) {
        this.agentPrice = agentPrice;
    }

    public BigDecimal getShopPrice() {
        return shopPrice;
    }

    public void setShopPrice(BigDecimal shopPrice) {
        this.shopPrice = shopPrice;
    }

    public BigDecimal getAgentIncome() {
        return agentIncome;
    }

    public void setAgentIncome(BigDecimal agentIncome) {
        this.agentIncome = agentIncome;
    }

    public BigDecimal getShopIncome() {
        return shopIncome;
    }

    public void setShopIncome(BigDecimal shopIncome) {
        this.shopIncome = shopIncome;
    }

    /**
     * The five remark strings are independent and none defaults to an empty string, so a null one
     * concatenated into text appears as the word null.
     */
    public String getCustomerPriceRemark() {
        return customerPriceRemark;
    }

    public void setCustomerPriceRemark(String customerPriceRemark) {
        this.customerPriceRemark = customerPriceRemark;
    }

    public String getSysPriceRemark() {
        return sysPriceRemark;
    }

    public void setSysPriceRemark(String sysPriceRemark) {
        this.sysPriceRemark = sysPriceRemark;
    }

    public String getCustomerRemark() {
        return customerRemark;
    }

    public void setCustomerRemark(String customerRemark) {
        this.customerRemark = customerRemark;
    }

    public String getShopRemark() {
        return shopRemark;
    }

    public void setShopRemark(String shopRemark) {
        this.shopRemark = shopRemark;
    }

    public String getPlatRemark() {
        return platRemark;
    }

    public void setPlatRemark(String platRemark) {
        this.platRemark = platRemark;
    }

    /**
     * The status and channel fields are raw Integer codes whose meanings are not defined in this
     * class; a null means the value was never set or was cleared.
     */
    public Integer getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(Integer payStatus) {
        this.payStatus = payStatus;
    }

    public String getPayRemark() {
        return payRemark;
    }

    public void setPayRemark(String payRemark) {
        this.payRemark = payRemark;
    }

    public Integer getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(Integer payChannel) {
        this.payChannel = payChannel;
    }

    public String getPayNums() {
        return payNums;
    }

    public void setPayNums(String payNums) {
        this.payNums = payNums;
    }

    public Integer getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(Integer orderStatus) {
        this.orderStatus = orderStatus;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * remove and userRemove are Integer, not boolean; null is possible and must be handled before
     * unboxing.
     */
    public Integer getRemove() {
        return remove;
    }

    public void setRemove(Integer remove) {
        this.remove = remove;
    }

    public Integer getUserRemove() {
        return userRemove;
    }

    public void setUserRemove(Integer userRemove) {
        this.userRemove = userRemove;
    }

    public Long getCuid() {
        return cuid;
    }

    public void setCuid(Long cuid) {
        this.cuid = cuid;
    }

    /**
     * ctime and mtime are separate Dates, and no setter here updates mtime or muid when other
     * fields change.
     */
    public Date getCtime() {
        return ctime;
    }

    public void setCtime(Date ctime) {
        this.ctime = ctime;
    }

    public Long getMuid() {
        return muid;
    }

    public void setMuid(Long muid) {
        this.muid = muid;
    }

    public Date getMtime() {
        return mtime;
    }

    public void setMtime(Date mtime) {
        this.mtime = mtime;
    }

    /**
     * The list is stored and returned by reference, so adding to the returned list changes this
     * order; the same applies to setSysOrderCommodityList.
     */
    public List<SysCommodity> getSysCommodityList() {
        return sysCommodityList;
    }

    public void setSysCommodityList(List<SysCommodity> sysCommodityList) {
        this.sysCommodityList = sysCommodityList;
    }

    public List<SysOrderCommodity> getSysOrderCommodityList() {
        return sysOrderCommodityList;
    }

    public void setSysOrderCommodityList(List<SysOrderCommodity> sysOrderCommodityList) {
        this.sysOrderCommodityList = sysOrderCommodityList;
    }

    /**
     * todayNo is a Long; unboxing a null from getTodayNo into a long throws NullPointerException.
     */
    public Long getTodayNo() {
        return todayNo;
    }

    public void setTodayNo(Long todayNo) {
        this.todayNo = todayNo;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    /**
     * Returns the SysAgentAddress object itself; to get a full address, call its toString(OrderVo)
     * with this order, since that class does not override the plain toString().
     */
    public SysAgentAddress getSysReceiverAddress() {
        return sysReceiverAddress;
    }

    public void setSysReceiverAddress(SysAgentAddress sysReceiverAddress) {
        this.sysReceiverAddress = sysReceiverAddress;
    }

    /**
     * The refund fields are declared here, after the earlier accessors; refundStatus is a String,
     * unlike the Integer status codes above.
     */
    private String outRefundId;
    /* 退款状态 */
    private String refundStatus;

    public String getOutRefundId() {
        return outRefundId;
    }

    public void setOutRefundId(String outRefundId) {
        this.outRefundId = outRefundId;
    }

    public String getRefundStatus() {
        return refundStatus;
    }

    public void setRefundStatus(String refundStatus) {
        this.refundStatus = refundStatus;
    }

    /* 开始备餐时间 */
    private Date startPrepareTime;

    /* 开始送餐时间 */
    private Date sendOutTime;

    /* 送达时间 */
    private Date sendFinishTime;

    /* 配送方式 */
    private Integer deliveryType;

    /**
     * The three timestamps follow the same rules as the other Dates: they are stored references,
     * null until set, and nothing checks that they fall in order.
     */
    public Date getStartPrepareTime() {
        return startPrepareTime;
    }

    public void setStartPrepareTime(Date startPrepareTime) {
        this.startPrepareTime = startPrepareTime;
    }

    public Date getSendOutTime() {
        return sendOutTime;
    }

    public void setSendOutTime(Date sendOutTime) {
        this.sendOutTime = sendOutTime;
    }

    public Date getSendFinishTime() {
        return sendFinishTime;
    }

    public void setSendFinishTime(Date sendFinishTime) {
        this.sendFinishTime = sendFinishTime;
    }

    public Integer getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(Integer deliveryType) {
        this.deliveryType = deliveryType;
    }

    /**
     * useAllWrapperPrice is a nullable Boolean declared next to allWrapperPrice, but nothing here
     * ties their values together.
     */
    private Boolean useAllWrapperPrice;

    public Boolean getUseAllWrapperPrice() {
        return useAllWrapperPrice;
    }

    public void setUseAllWrapperPrice(Boolean useAllWrapperPrice) {
        this.useAllWrapperPrice = useAllWrapperPrice;
    }


    private BigDecimal allWrapperPrice;

    public BigDecimal getAllWrapperPrice() {
        return allWrapperPrice;
    }

    public void setAllWrapperPrice(BigDecimal allWrapperPrice) {
        this.allWrapperPrice = allWrapperPrice;
    }

    public Boolean getUseAgentDeliveryPrice() {
        return useAgentDeliveryPrice;
    }

    public void setUseAgentDeliveryPrice(Boolean useAgentDeliveryPrice) {
        this.useAgentDeliveryPrice = useAgentDeliveryPrice;
    }


    /**
     * goodsRealPrice sits apart from realPrice and totalPrice, and no method derives it from them
     * or from the item lists.
     */
    private BigDecimal goodsRealPrice;

    public BigDecimal getGoodsRealPrice() {
        return goodsRealPrice;
    }

    public void setGoodsRealPrice(BigDecimal goodsRealPrice) {
        this.goodsRealPrice = goodsRealPrice;
    }

    /**
     * The delivery getters and setters at the end serve the delivery fields declared near the top
     * of the class.
     */
    public BigDecimal getDeliveryPrice() {
        return deliveryPrice;
    }

    public void setDeliveryPrice(BigDecimal deliveryPrice) {
        this.deliveryPrice = deliveryPrice;
    }

    public BigDecimal getDeliveryRealPrice() {
        return deliveryRealPrice;
    }

    public void setDeliveryRealPrice(BigDecimal deliveryRealPrice) {
        this.deliveryRealPrice = deliveryRealPrice;
    }

    public BigDecimal getTotalDeliveryDiscount() {
        return totalDeliveryDiscount;
    }

    public void setTotalDeliveryDiscount(BigDecimal totalDeliveryDiscount) {
        this.totalDeliveryDiscount = totalDeliveryDiscount;
    }

    public BigDecimal getAgentDeliveryDiscount() {
        return agentDeliveryDiscount;
    }

    public void setAgentDeliveryDiscount(BigDecimal agentDeliveryDiscount) {
        this.agentDeliveryDiscount = agentDeliveryDiscount;
    }

    public BigDecimal getShopDeliveryDiscount() {
        return shopDeliveryDiscount;
    }

    /**
     * Like every setter here, stores the value as given, including null or a negative amount.
     */
    public void setShopDeliveryDiscount(BigDecimal shopDeliveryDiscount) {
        this.shopDeliveryDiscount = shopDeliveryDiscount;
    }
}
