/*
 * Fills in the bill number of each target bill built by a conversion once its links exist, using
 * the code rule of the dpa_purorder entity evaluated against that bill.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.drp.mdr.common.StringUtils;
import kd.drp.mdr.formplugin.MdrBillConvertPlugin;

public class SaleOrderBillnoConvertPlugin extends MdrBillConvertPlugin {


	@Override
	public void afterCreateLink(AfterCreateLinkEventArgs e) {
		ExtendedDataEntity[] billDataEntitys=e.getTargetExtDataEntitySet().FindByEntityKey(this.targetEntityNumber);
	    for (ExtendedDataEntity billDataEntity : billDataEntitys) {
	    	 DynamicObject order=billDataEntity.getDataEntity();
	    	 
	    	 String orgID=null;
	    	 // No org ID is given to the rule lookup; when no rule comes back the bill is left as
	    	 // it is.
	    	 CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("dpa_purorder",
	    			 order, orgID);//编码规则
	    	 if (codeRuleInfo!=null) {
	    		 String number=CodeRuleServiceHelper.getNumber(codeRuleInfo, order);
	    		 String billNo=order.getString("billno");
	    		 // A bill number the conversion already filled in is kept, and an empty generated
	    		 // number never overwrites anything.
	    		 if(!StringUtils.isEmpty(number)&&StringUtils.isEmpty(billNo)) {
	    			 order.set("billno", number);
	    		 }
	    		
	    	 }
	    	
		}
	}
}
