// Stand-in of the form platform: listens to hyperlink clicks in a list.
package kd.bos.form.events;

public interface HyperLinkClickListener {

	void hyperLinkClick(HyperLinkClickEvent e);
}
