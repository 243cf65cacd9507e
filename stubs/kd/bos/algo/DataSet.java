// Stand-in of the form platform: the rows of a query, read in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row> {

	private final List<Row> rows = new ArrayList<>();

	public DataSet(List<DynamicObject> records) {
		for (DynamicObject record : records) {
			rows.add(new Row(record.toStored()));
		}
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}
}
