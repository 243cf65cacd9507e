// Stand-in of the form platform: gives a list its rows: getData, the records of the list's entity
// that the list's filters and getQFilters() let through.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

	private final List<QFilter> qFilters = new ArrayList<>();
	private DynamicObjectType entityType;
	private List<QFilter> listFilters = new ArrayList<>();

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	/** What the host queries: the list's entity and its filters. */
	public void setQuery(DynamicObjectType entityType, List<QFilter> listFilters) {
		this.entityType = entityType;
		this.listFilters = listFilters;
	}

	/**
	 * Ignores rowOffset and rowLimit, unlike the platform, which returns only that page.
	 */
	public DynamicObjectCollection getData(int rowOffset, int rowLimit) {
		List<QFilter> all = new ArrayList<>(listFilters);
		all.addAll(getQFilters());
		DynamicObjectCollection rows = new DynamicObjectCollection(entityType);
		for (DynamicObject row : DB.loadAll(entityType)) {
			if (QFilter.testAll(all.toArray(new QFilter[0]), row)) {
				rows.add(row);
			}
		}
		return rows;
	}
}
