// Stand-in of the form platform: queries of the in-memory store as DataSets.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	/** How many records of the entity the filters let through. */
	public int count(String algoKey, String entityName, QFilter[] filters) {
		return QueryServiceHelper.query(entityName, "id", filters).size();
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
	}
}
