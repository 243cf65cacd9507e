// Stand-in of the form platform: listens to a list creating the provider of its rows.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {

	void createListDataProvider(BeforeCreateListDataProviderArgs e);
}
