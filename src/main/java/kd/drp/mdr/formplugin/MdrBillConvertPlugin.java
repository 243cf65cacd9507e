/*
 * Base conversion plugin that stores the target main entity type's name in targetEntityNumber
 * during initialize, for later conversion steps to use.
 */
package kd.drp.mdr.formplugin;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;

/**
 * 渠道单据转换插件基类：targetEntityNumber 为目标单据的实体标识。
 */
public class MdrBillConvertPlugin extends AbstractConvertPlugIn {

	protected String targetEntityNumber;

	@Override
	public void initialize() {
		super.initialize();
		targetEntityNumber = getTgtMainType().getName();
	}
}
