// Stand-in of the form platform: called before an F7 lookup offers its rows.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

	void beforeF7Select(BeforeF7SelectEvent e);
}
