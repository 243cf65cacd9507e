/*
 * Sends SMS notices about a sales order to its customer's phone. Each public method builds a
 * localized text containing the order number, then a shared helper loads the order, finds its
 * customer and sends the text. Nothing is sent when there is no customer or no phone.
 */
package kd.drp.mdr.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.sms.SmsServiceHelper;

/**
 * 发给订单客户的短信：发到客户（mdr_customer）的手机号（phone）。
 */
public class ShortMessageUtil {

	/**
	 * 订单已分货，请客户确认。
	 */
	public static void sendDispatchOrderMsg(Object saleorderId) {
		// {0} is filled with the bill number. The order is loaded once here for the number and
		// once more in send.
		send(saleorderId, ResManager.loadKDString("您的订单{0}已分货，请确认。", "ShortMessageUtil_0", "drp-mdr-common", billno(saleorderId)));
	}

	/**
	 * 订单已收款，请客户确认。
	 */
	public static void sendAmountOrderMsg(Object saleorderId) {
		send(saleorderId, ResManager.loadKDString("您的订单{0}已收款，请确认。", "ShortMessageUtil_1", "drp-mdr-common", billno(saleorderId)));
	}

	private static String billno(Object saleorderId) {
		return BusinessDataServiceHelper.loadSingle(saleorderId, "bbc_saleorder").getString("billno");
	}

	private static void send(Object saleorderId, String content) {
		DynamicObject customer = BusinessDataServiceHelper.loadSingle(saleorderId, "bbc_saleorder").getDynamicObject("customer");
		if (customer != null && customer.getString("phone") != null) {
			SmsServiceHelper.send(customer.getString("phone"), content);
		}
	}
}
