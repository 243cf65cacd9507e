/*
 * Runs when an OEM sales order is pushed into completion reports. After links are created, each
 * target report gets a bill number and loses every entry row whose nowcompleteqty is zero. A
 * report left with no rows stops the push with a KDBizException. Numbers come from the code rule
 * of bbc_oemcompletereport, or, without one, from a prefix plus a millisecond value that LAST_TIME
 * keeps increasing within the JVM.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.drp.mdr.formplugin.MdrBillConvertPlugin;

public class OEMSaleOrderPushCompleteReportPlugin extends MdrBillConvertPlugin{

    // The time last used in a number without a code rule.
    private static final AtomicLong LAST_TIME = new AtomicLong();

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        // targetEntityNumber comes from the base convert plugin and selects the generated report
        // entities.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(this.targetEntityNumber);
        //填充新增完工报告单的一些必要值
        for(ExtendedDataEntity billDataEntity : billDataEntitys) {
            // 获取生成单据的对象
            DynamicObject report = billDataEntity.getDataEntity();
            
            // 设置完工报告编号
            report.set("billno", initNumber());
            //清除本次完工数量为零的分录
            DynamicObjectCollection itementrys = report.getDynamicObjectCollection("itementry");
            
            // Rows are removed through the iterator so the collection can shrink while it is
            // walked; compareTo treats 0.00 as zero, and negative quantities are kept.
            Iterator<DynamicObject> it = itementrys.iterator();
            while (it.hasNext()) {
              DynamicObject row = it.next();
              if(row.getBigDecimal("nowcompleteqty").compareTo(BigDecimal.ZERO) == 0) {
                  it.remove();
              }
            }
            
            //如果没有OEM订单产品需要下达
            if (itementrys.size() == 0) {
                // The exception ends the whole push, including reports earlier in the loop that
                // were already numbered.
                throw new KDBizException( ResManager.loadKDString("OEM订单所有分录数据的下达数量已等于累计已完工数量,不允许下达", "OEMSaleOrderPushCompleteReportPlugin_0", "drp-dpa-formplugin", new Object[0]));
            }

        }
    }
    
    /**
     * 生成完工报告编码
     * @return
     */
    private String initNumber() {
        // 初始化DynamicObject用于获取单据编码值
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bbc_oemcompletereport");
        
        report.set("createtime", new Date());
        
        // The code rule is looked up with a null org id.
        String orgID=null;
        // 获取单据编码规则对象
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(report.getDataEntityType().getName(), report, orgID);
        if (codeRuleInfo == null) {
            // Without a code rule the number falls back to the prefix plus the current time in
            // milliseconds; a report made in the millisecond of the one before takes the next one.
            return "completereport-" + LAST_TIME.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
        }
        // 获取单据编码
        return CodeRuleServiceHelper.getNumber(codeRuleInfo, report);
    }

}
