// Stand-in of the form platform: listens to the fuzzy searches of basedata fields.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {

	void handleData(BasedataFuzzySearchEvent e);
}
