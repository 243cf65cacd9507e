package kd.drp.dpa.formplugin.widget;

import kd.drp.mdr.formplugin.MdrFormPlugin;

/**
 * 
 * 描述：自定义卡片
 * 
 */
public class RebateWidgetPlugin extends  MdrFormPlugin {
}
