/*
 * Recomputes amounts on return bills converted from sale orders. Source row quantities are first
 * recorded by source entry ID from each bill's ConvertSource rows. Missing local currency, rate
 * table and exchange rate are then filled in from the sale org and the bill date. Target rows
 * whose quantity differs from their source row are repriced through AmountHelper, and the others
 * keep their converted amounts. Per-bill sums then overwrite the header totals, and returnstatus
 * is cleared.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.drp.dbd.business.helper.AmountHelper;
import kd.drp.dbd.business.helper.CurrencyHelper;
import kd.drp.mdr.common.StringUtils;
import kd.drp.mdr.formplugin.MdrBillConvertPlugin;

public class SaleOrderReturnConvertPlugin extends MdrBillConvertPlugin {


	@Override
	public void afterCreateLink(AfterCreateLinkEventArgs e) {
			// Declared outside the bill loop, so source quantities from every bill in the batch
			// share one map keyed by source entry ID.
			Map<Long,BigDecimal> srcQtys=new HashMap<Long,BigDecimal>();
			ExtendedDataEntity[] billDataEntitys=e.getTargetExtDataEntitySet().FindByEntityKey(this.targetEntityNumber);
		    for (ExtendedDataEntity billDataEntity : billDataEntitys) {
		    	  DynamicObject order=billDataEntity.getDataEntity();
		          List<DynamicObject> srcRows = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
		          // 记录源单各分录的数量
		           for(int k=0; k < srcRows.size(); k++){
	            	    // Source values are read through the conversion's field properties,
	            	    // because the source rows are raw rows rather than bill objects.
	            	    long entryid = (long)e.getFldProperties().get("itementry.id").getValue(srcRows.get(k));
	            	    BigDecimal srcQty = (BigDecimal) e.getFldProperties().get("qty").getValue(srcRows.get(k));
	          
	            	    srcQtys.put(entryid, srcQty);
	          
		           }
		          
		           DynamicObjectCollection itementrys=order.getDynamicObjectCollection("itementry");
		           BigDecimal taxAndPriceSum = BigDecimal.ZERO;// 价税合计
		    	   BigDecimal amountSum = BigDecimal.ZERO;// 无税金额
		    	   BigDecimal taxamountSum = BigDecimal.ZERO;// 税额合计
		    	   BigDecimal rebAmountSum = BigDecimal.ZERO;// 参照返利合计
		           boolean isTax = order.getBoolean("hastax");// 含税
		           BigDecimal exChangeRate = null;// 汇率
		           // 10 stays in force when there is no sale org or no currency to read a
		           // precision from.
		           int settlePrecision = 10;// 结算币别精度
		           int currencyPrecision = 10;// 本位币精度

		           exChangeRate = order.getBigDecimal("exchangerate");// 汇率
		           DynamicObject currency = order.getDynamicObject("currency");// 币别
		           DynamicObject localcurrency = order.getDynamicObject("localcurrency");// 本位币
		           DynamicObject exRateTable = order.getDynamicObject("exratetable");// 汇率表
				   DynamicObject org = order.getDynamicObject("saleorg");
				   if (org != null) {
					   Long orgId = (Long) org.getPkValue();
					   if (localcurrency == null) {
						   localcurrency = CurrencyHelper.getCurrency(orgId);
						   order.set("localcurrency", localcurrency);
					   }
					   if (localcurrency != null) {
						   currencyPrecision = localcurrency.getInt("amtprecision");
					   }
					   if (currency != null) {
						   settlePrecision = currency.getInt("amtprecision");// 结算币别精度
					   }
					   if (exRateTable == null) {
						   exRateTable = CurrencyHelper.getExRateTable(orgId);
						   order.set("exratetable", exRateTable);
					   }
				   }
				   // A rate is looked up only when it is missing or zero and all four inputs
				   // exist; otherwise whatever value is there, even null, goes to AmountHelper.
				   if (exChangeRate == null || exChangeRate.compareTo(BigDecimal.ZERO) == 0) {
					   Date bizTime = order.getDate("billdate");// 业务日期
					   if (localcurrency != null && currency != null && exRateTable != null && bizTime != null) {
						   Long curId = (Long) localcurrency.getPkValue();
						   Long settleCurId = (Long) currency.getPkValue();
						   Long exRateTableId = (Long) exRateTable.getPkValue();
						   exChangeRate = CurrencyHelper.getExChangeRate(settleCurId, curId, exRateTableId, bizTime);
						   order.set("exchangerate", exChangeRate);
					   }
				   }
						   
				   for (DynamicObject itementry : itementrys) {
					   // srcbillentryid links this row to its source row's key in srcQtys.
					   long srcid = (long) itementry.get("srcbillentryid");
					  
					   String discountType = itementry.getString("discounttype");
		    		   
		    		   if (StringUtils.isEmpty(discountType)) {
		    			   // The default is written back before the type is read again below, so
		    			   // the amount calculation sees "A".
		    			   itementry.set("discounttype", "A");// 默认按金额折扣
		    		   }
		    		   
		    		   BigDecimal qty = itementry.getBigDecimal("qty");//数量
		    		   BigDecimal baseqty = itementry.getBigDecimal("baseqty");//基本单位数量
		    		   BigDecimal taxprice = itementry.getBigDecimal("taxprice");//含税单价
		    		   BigDecimal price = itementry.getBigDecimal("itemprice");//无税单价
		    		   discountType = itementry.getString("discounttype");//折扣方式
		    		   // 计算金额
		    		   BigDecimal discount = itementry.getBigDecimal("discount");// 折扣金额
		    		   BigDecimal taxRate = itementry.getBigDecimal("taxrate");//税率字段
		    		   //回退抵扣金额
		    		   BigDecimal rebprice = itementry.getBigDecimal("rebbackdeductamount");
		    		   // Added for every row, repriced or not: baseqty times rebbackdeductamount,
		    		   // rounded half-up to settlement precision; 3 × 1.255 = 3.765 becomes 3.77
		    		   // at precision 2.
		    		   rebAmountSum = rebAmountSum.add( baseqty.multiply(rebprice).setScale(settlePrecision, RoundingMode.HALF_UP));//汇总回退抵扣金额
		    		   // Repriced only when the quantity changed, for example source 10 and return
		    		   // 4; compareTo treats 10 and 10.00 as equal, so those rows keep their
		    		   // amounts.
		    		   if (qty != null && srcQtys.get(srcid).compareTo(qty) != 0){
			               
							// The result map supplies amount, taxamount, amountandtax and
							// discountamount, in settlement precision and currency precision.
							Map<String,Object> amountMap = AmountHelper.getAmount(qty, isTax, price, taxprice, taxRate, discountType, discount, exChangeRate, settlePrecision, currencyPrecision);
								
			    			
			    			BigDecimal amount = (BigDecimal) amountMap.get("amount");
			    			BigDecimal taxAmount = (BigDecimal) amountMap.get("taxamount");
			    			BigDecimal amountAndTax = (BigDecimal) amountMap.get("amountandtax");
			    			
			    			itementry.set("amount", amount);//无税金额
			    			itementry.set("taxamount", taxAmount);
			    			itementry.set("amountandtax", amountAndTax);
			    			itementry.set("discountamount", amountMap.get("discountamount"));
			                   // 汇总整单进行更新结算零售币别数据金额
			    			amountSum = amountSum.add(amount);
			                taxamountSum = taxamountSum.add(taxAmount);
			                taxAndPriceSum = taxAndPriceSum.add(amountAndTax);
			                
							 
		    		   }else {
		    			   // Quantity unchanged: amounts carried over by the conversion are summed
		    			   // as they are.
		    			   BigDecimal amount = itementry.getBigDecimal("amount");
		    			   BigDecimal taxamount = itementry.getBigDecimal("taxamount");
		    			   BigDecimal amountandtax = itementry.getBigDecimal("amountandtax");
		    			   
		    			   amountSum = amountSum.add(amount);
			                taxamountSum = taxamountSum.add(taxamount);
			                taxAndPriceSum = taxAndPriceSum.add(amountandtax);  
		    		   }
				   }
				   // The sums start at zero for each bill, so each header gets only its own rows'
				   // totals.
				   order.set("currentbackrebamount", rebAmountSum);//参照返利合计
				   
				   order.set("totalamountandtax", taxAndPriceSum);//价税合计
				   order.set("totaltaxamount", taxamountSum);//总税额
				   order.set("totalamount", amountSum);//金额合计
				   order.set("returnstatus", null);
	       }
	}
	
}
