/*
 * An empty deprecated list plugin; all behaviour comes unchanged from MdrListPlugin.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import kd.drp.mdr.formplugin.MdrListPlugin;

@Deprecated
public class PurOrderListPlugin extends MdrListPlugin {

}
