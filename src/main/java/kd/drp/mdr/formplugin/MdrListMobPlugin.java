package kd.drp.mdr.formplugin;

/**
 * 渠道移动端列表插件基类。
 */
public class MdrListMobPlugin extends MdrListPlugin {
}
