// Stand-in of the form platform: the data of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

	Object getValue(String key);

	void setValue(String key, Object value);

	Object getValue(String key, int row);

	void setValue(String key, Object value, int row);

	DynamicObject getDataEntity();

	/** The data; with its entries (here always). */
	DynamicObject getDataEntity(boolean includeEntry);

	DynamicObjectType getDataEntityType();

	void setDataChanged(boolean dataChanged);

	int getEntryRowCount(String entryKey);

	int createNewEntryRow(String entryKey);

	void deleteEntryData(String entryKey);

	DynamicObjectCollection getEntryEntity(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, int count);

	void deleteEntryRow(String entryKey, int row);

	void deleteEntryRows(String entryKey, int[] rows);

	DynamicObject getEntryRowEntity(String entryKey, int row);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int row);
}
