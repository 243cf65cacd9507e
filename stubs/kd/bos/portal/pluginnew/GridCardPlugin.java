// Stand-in of the form platform: the base of a portal card's plug-in; a click listener.
package kd.bos.portal.pluginnew;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GridCardPlugin extends AbstractFormPlugin implements ClickListener {
}
