// Stand-in of the form platform: queries of the in-memory store as DataSets.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
	}
}
