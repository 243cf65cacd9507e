package kd.drp.mdr.formplugin;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 渠道表单插件基类：门户卡片等表单插件继承它，它自身即可作为控件的点击监听。
 */
public class MdrFormPlugin extends AbstractFormPlugin implements ClickListener {
}
