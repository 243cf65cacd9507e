/*
 * Holds the field, entry and control keys of a sale order form as protected string constants for
 * mobile form plugins that extend this class or share its package. The class adds no methods, so
 * its behaviour is exactly that of MdrFormMobPlugin and the constants matter only to code that
 * reads them.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import kd.drp.mdr.formplugin.MdrFormMobPlugin;

/**
 * Declared as a concrete class even though it adds only constants.
 */
public class AbstractPurOrderEditPlugIn extends MdrFormMobPlugin {

	/**
	 * Each value must equal the key defined in the form's metadata, because a changed value makes
	 * any getValue or setValue that uses it point at a different field.
	 */
	protected static final String BILLNO = "billno"; // 单据编号
	protected static final String ARRIVAL_DATE = "arrivaldate"; // 到货日期
	protected static final String F7_DIRECTCUSTOMER = "directcustomer"; // 收货客户-直营客户
	/**
	 * Key of the detail entry, not of a header field; entry-level fields such as the amount and
	 * quantity keys below live inside it.
	 */
	protected static final String ITEMENTRY = "itementry"; // 销售订单明细
	protected static final String TOTAL_PRIM_AMOUNT = "totalprimamount"; // 商品合计
	protected static final String TOTAL_ITEM_AMOUT = "totalitemamount"; // 优惠金额
	protected static final String TOTAL_ORDER_AMOUNT = "totalorderamount"; // 订单金额
	protected static final String F7_DISPATCHER = "dispatcher"; // 派发员
	protected static final String CUSTOMER_PHONE = "customerphone"; // 收货客户电话
	protected static final String TOTAL_QTY = "totalqty"; // 合计数量
	protected static final String TOTAL_ALTER_QTY = "totalalterqty"; // 合计辅助数量
	protected static final String TOTAL_BASE_QTY = "totalbaseqty"; // 合计基本数量
	protected static final String AMOUNT_TO_BE_PAID = "amounttobepaid"; // 待付款金额
	protected static final String CUST_CHANGE_PRICE = "custchangeprice"; // 客户商品合计
	protected static final String TRANSPORT_PRICE = "transportprice"; // 运费
	protected static final String TRANSPORT_AMOUNT = "transportamount"; // 运费合计
	protected static final String TEXT_CONSIGNEEPHONE = "consigneephone"; // 收货人手机号
	protected static final String TEXT_CONSIGNEE = "consignee"; // 收货人
	protected static final String TEXT_ADDRESS = "address"; // 收货人详细地址
	protected static final String NUMBER_LEADTIME = "leadtime"; // 交付用时
	protected static final String PRIM_AMOUNT = "primamount"; // 商品金额
	protected static final String ITEM_AMOUNT = "itemamount"; // 优惠金额
	protected static final String RECEIVED_AMOUNT = "receivedamount"; // 已收金额
	protected static final String AMOUNT = "amount"; // 订单金额
	protected static final String CURRENCY = "currency"; // 币别编码
	protected static final String CURRENCYNAME = "currencyname"; // 币别名称
	protected static final String ASSISTQTY = "assistqty"; // 辅数量
	protected static final String ORDER_NEED_NUM = "orderneednum"; // 数量
	protected static final String BASE_QTY = "baseqty"; // 基本数量
	protected static final String DATE_ENTRY_ARRIVAL_DATE = "entryarrivaldate"; // 明细-客户要求到货时间
	protected static final String DATE_ENTRY_CONFIRM_ARRIVAL_DATE = "entryconfirmarrivaldate"; // 到货日期
	protected static final String TEXT_ENTRY_CONSIGNEEPHONE = "entryconsigneephone"; // 收货人手机
	protected static final String TEXT_ENTRY_CONSIGNEE = "entryconsignee"; // 收货人
	protected static final String TEXT_ENTRY_ADDRESS = "entryaddress"; // 收货人地址
	protected static final String PRICE = "price"; // 成交价
	protected static final String BIZTYPE = "biztype"; // 业务类型
	protected static final String PAYRECORDCOUNT = "payrecordcount"; // 付款记录
	protected static final String DELIVERYCORDCOUNT = "deliverycordcount"; // 发货记录数
	protected static final String EVALUATECOUNT = "evaluatecount"; // 订单评价

	/**
	 * A toolbar or button control key rather than a data field, so it is used when handling
	 * clicks, not with the data model.
	 */
	protected static final String BTN_DEBT = "btndebt";   // 欠货按钮
}
