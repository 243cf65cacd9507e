package kd.drp.dpa.formplugin;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data through the stand-in host: an empty store, a signed-in user, records, forms opened.
 */
public final class Portal {

	private Portal() {
	}

	/** Empties the store and signs in a user (a bos_user named "user" and the id). */
	public static void signIn(long userId) {
		// The store is cleared before the user is set, so the user record is the first record
		// stored.
		DB.clear();
		RequestContext.get().setCurrUserId(userId);
		store("bos_user", "id", userId, "name", "user" + userId);
	}

	/** Stores a record of the entity from name and value pairs. */
	public static DynamicObject store(String entity, Object... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		// values alternate name and value. Names must be Strings, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	/** Stores a record again. */
	public static void store(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] { obj });
	}

	/** Adds a row from name and value pairs to an entry of a record, and stores the record again. */
	@SuppressWarnings("unchecked")
	public static DynamicObject row(DynamicObject obj, String entry, Object... values) {
		// The row takes the entry's item type, so only fields of that entry can be set.
		DynamicObject row = new DynamicObject(obj.getDynamicObjectType().getProperty(entry).getItemType());
		for (int i = 0; i < values.length; i += 2) {
			row.set((String) values[i], values[i + 1]);
		}
		((List<DynamicObject>) obj.get(entry)).add(row);
		// The whole record is saved again after adding the row, so the row gets stored with it.
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return row;
	}

	/** Stores a channel that the signed-in user acts for. */
	public static DynamicObject channel(String name, boolean isDefault) {
		DynamicObject channel = store("mdr_customer", "name", name, "enable", true);
		// The link marks the channel as one the signed-in user acts for, and whether it is the
		// user's default.
		store("mdr_customer_user", "user", RequestContext.get().getCurrUserId(), "customer", channel, "isdefault", isDefault);
		return channel;
	}

	/** Now less some days. */
	public static Date daysAgo(int days) {
		Calendar cal = Calendar.getInstance();
		// The current time of day is kept. Only the date moves back.
		cal.add(Calendar.DATE, -days);
		return cal.getTime();
	}

	/** Opens the list of an entity's records. */
	public static ListView list(String entity) {
		// This uses the standard bos_list form with a fresh parameter.
		return list(new ListShowParameter(), "bos_list", entity);
	}

	/** The pks of records. */
	public static List<Object> pks(List<DynamicObject> records) {
		return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
	}

	/** Opens a form with custom parameters given as name and value pairs. */
	public static FormView open(String formId, Object... customParams) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		for (int i = 0; i < customParams.length; i += 2) {
			// Parameters alternate name and value, as in store().
			parameter.setCustomParam((String) customParams[i], customParams[i + 1]);
		}
		return FormView.open(parameter);
	}

	/** Opens a list form (bos_list, bos_moblist or one of its own) of an entity, with custom parameters as name and value pairs. */
	public static ListView list(ListShowParameter parameter, String formId, String entity, Object... customParams) {
		parameter.setFormId(formId);
		parameter.setBillFormId(entity);
		for (int i = 0; i < customParams.length; i += 2) {
			parameter.setCustomParam((String) customParams[i], customParams[i + 1]);
		}
		// The opened view is cast to ListView.
		return (ListView) FormView.open(parameter);
	}

	/** The values that a list of records holds in a field. */
	public static List<Object> values(List<DynamicObject> records, String field) {
		return records.stream().map(record -> record.get(field)).collect(Collectors.toList());
	}

	/** Stores that a customer may order from a supplying channel. */
	public static void authorize(DynamicObject customer, DynamicObject owner) {
		// The authorization is stored as enabled.
		store("mdr_customer_authorize", "customer", customer, "authowner", owner, "enable", true);
	}

}
