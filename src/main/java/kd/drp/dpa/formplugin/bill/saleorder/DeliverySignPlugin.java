/*
 * Lists the unsigned delivery records for the order ids passed in the "orderList" custom
 * parameter, with one grid row for each delivery detail. The toolbar can refresh the grid, open a
 * modal form to edit the logistics of one record, or sign the selected records. Signing reloads
 * each selected record, copies the sign quantity and feedback typed into the grid onto the
 * matching details, and signs all records in one transaction. A cell click selects or clears every
 * row of the clicked record together, so a record is always handled as a whole.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.util.DeliveryUtil;
import kd.drp.mdr.formplugin.MdrFormPlugin;

/**
 * @Description: 签收界面
 */
public class DeliverySignPlugin extends MdrFormPlugin implements CellClickListener {
	/**
	 * Toolbar control key; its item clicks reach itemClick only because initialize registers it.
	 */
	public static final String TOOL_BARAP = "toolbarap";
	public static final String EDIT_LOGISTICS = "editlogistics";
	public static final String SIGN = "sign";
	public static final String REFRESH = "refresh";
	/**
	 * Key of the grid control and also the entry name in the model, which is why it is passed both
	 * to getControl and to getEntryRowCount.
	 */
	public static final String DELIVERY_RECORD_LIST = "deliveryrecordlist";

	/**
	 * Holds the record id that initTable writes; sign and editLogistics cast it to String and
	 * parse it with Long.valueOf.
	 */
	public static final String TB_DELIVERYRECORDID = "deliveryrecordid";
	public static final String TB_DELIVERYRECORDNO = "deliveryrecordno";
	public static final String TB_DELIVERYDATE = "deliverydate";
	public static final String TB_LOGISTICS = "logistics";
    public static final String TB_LOGISTICSBILL = "logisticsbill";
    public static final String TB_ITEM = "item";
    public static final String TB_UNIT = "unit";
    public static final String TB_ASSISTATTR = "assistattr";
    public static final String TB_DELIVERQTY = "deliverqty";
    /**
     * Serves as the name of the detail collection on bbc_delivery_record and as the grid field
     * that holds one detail id per row.
     */
    public static final String TB_DELIVERYDETAIL = "deliverydetail";

	/**
	 * sign copies this value onto the delivery detail under the same key, so the grid field and
	 * the record field must share the name.
	 */
	public static final String TB_SIGN_QTY = "signqty"; // 本次签收数量
	/**
	 * Copied onto the delivery detail under the same key, just like the sign quantity.
	 */
	public static final String TB_FEEDBACK = "feedback";
	
	@Override
	public void initialize() {
		super.initialize();
		this.addItemClickListeners(TOOL_BARAP);
		EntryGrid deliveryRecordList = this.getControl(DELIVERY_RECORD_LIST);
		// Without this registration cellClick never runs and the rows of a record could be
		// selected separately.
		deliveryRecordList.addCellClickListener(this);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if(EDIT_LOGISTICS.equals(evt.getItemKey())) {   // 修改物流
			editLogistics();
		} else if(SIGN.equals(evt.getItemKey())) {   	// 签收
			sign();
		} else if(REFRESH.equals(evt.getItemKey())) {    // 刷新
			// Rebuilds the grid from the database, so any sign quantities typed in but not signed
			// are lost.
			initTable();
		}
	}

	/**
	 * 签收界面 签收
	 */
	private void sign() {
		EntryGrid deliveryRecordList = this.getControl(DELIVERY_RECORD_LIST);
		int[] rows = deliveryRecordList.getSelectRows();
		if(rows.length > 0) {	
			// The set removes duplicate ids, because several selected rows of one record give one
			// id and that record is signed only once.
			Set<Object> deliveryRecords = new HashSet<>(rows.length);
			Set<Integer> rowIndexSet = new HashSet<> ();
			for(int row : rows) {
				String deliveryRecordId = (String) this.getModel().getValue(TB_DELIVERYRECORDID, row);
				deliveryRecords.add(Long.valueOf(deliveryRecordId));
			}

			// Widens the selection to every row of the chosen records. For example, if a record
			// has rows 0 to 2 and only row 1 is selected, rowIndexSet becomes {0,1,2}, so all of
			// its details get their quantity and feedback.
			for(int i=0; i< this.getModel().getEntryRowCount(DELIVERY_RECORD_LIST); ++i) {
				String deliveryRecordId = (String) this.getModel().getValue(TB_DELIVERYRECORDID, i);
				if(deliveryRecords.contains(Long.valueOf(deliveryRecordId))) {
					rowIndexSet.add(i);
				}
			}

			// All records are signed in one transaction: any exception, including a missing
			// record, marks it for rollback and is rethrown, so no record stays signed while a
			// later one fails.
			try (TXHandle txHandle = TX.required()) {
				try {
					for (Object deliveryRecordId : deliveryRecords) {
						// Loads the stored record so that signing works on current data; the grid
						// rows only supply the quantity and feedback.
						DynamicObject deliveryRecord = BusinessDataServiceHelper.loadSingle(deliveryRecordId, "bbc_delivery_record");
						if (deliveryRecord == null) {
							throw new KDBizException(ResManager.loadKDString("签收失败，获取发货信息失败，请刷新后重试！", "DeliverySignPlugin_0", "drp-dpa-formplugin", new Object[0]));
						}
						DynamicObjectCollection deliveryDetails = deliveryRecord.getDynamicObjectCollection(TB_DELIVERYDETAIL);
						for (DynamicObject deliveryDetail : deliveryDetails) {
							// Matches rows to details by comparing the id strings; a detail that
							// no row matches keeps the signqty and feedback it was loaded with.
							for (Integer rowIndex : rowIndexSet) {
								int row = rowIndex;
								Object rowDeliveryDetailId = this.getModel().getValue(TB_DELIVERYDETAIL, row);
								if (rowDeliveryDetailId != null && rowDeliveryDetailId.toString().equals(deliveryDetail.get("id").toString())) {
									BigDecimal signQty = (BigDecimal) this.getModel().getValue(TB_SIGN_QTY, row);
									Object feedback = this.getModel().getValue(TB_FEEDBACK, row);
									deliveryDetail.set(TB_SIGN_QTY, signQty);
									deliveryDetail.set(TB_FEEDBACK, feedback);
								}
							}
						}
						DeliveryUtil.sign(deliveryRecord, true);
					}
				} catch (Throwable e) {
					txHandle.markRollback();
					throw e;
				}
			}
			// Runs only if no exception escaped the transaction; the grid is then reloaded and the
			// form closed.
			this.getView().showSuccessNotification(ResManager.loadKDString("签收成功", "DeliverySignPlugin_1", "drp-dpa-formplugin", new Object[0]));
			this.initTable();
			this.getView().close();
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先选中要签收的发货记录", "DeliverySignPlugin_2", "drp-dpa-formplugin", new Object[0]));
		}
	}

	/**
	 * 物流修改界面 编辑物流
	 */
	private void editLogistics() {
		EntryGrid deliveryRecordList = this.getControl(DELIVERY_RECORD_LIST);
		int[] rows = deliveryRecordList.getSelectRows();
		if(rows.length == 0) {  // 未选中
			this.getView().showTipNotification(ResManager.loadKDString("请先选中要修改物流信息的发货记录！", "DeliverySignPlugin_3", "drp-dpa-formplugin", new Object[0]));
		} else if(Arrays.stream(rows).mapToObj(row -> this.getModel().getValue(TB_DELIVERYRECORDID, row)).distinct().count() > 1) {     // 选中多行
			this.getView().showTipNotification(ResManager.loadKDString("物流信息暂不支持批量修改，请只选中要修改物流信息的发货记录！", "DeliverySignPlugin_4", "drp-dpa-formplugin", new Object[0]));
		} else {
			// Only the rows of a single record reach here; its record id is sent to the logistics
			// form as a Long.
			String deliveryRecordId = (String) this.getModel().getValue(TB_DELIVERYRECORDID, rows[0]);
			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId("mdr_logistics_change");  // 物流修改界面
			// The record id goes to the logistics form as the custom parameter "deliveryRecord",
			// which that form has to read.
			parameter.setStatus(OperationStatus.ADDNEW);
			parameter.setCustomParam("deliveryRecord", Long.valueOf(deliveryRecordId));
			this.getView().showForm(parameter);
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The grid is built as soon as the form data is created, so this form has to be opened
		// with "orderList" set or it throws right away.
		this.initTable();
	}
	
	private void initTable() {
		// Clears the old rows first so that a refresh does not add the same records twice.
		this.getModel().deleteEntryData(DELIVERY_RECORD_LIST);
		// 从签收界面获取
		@SuppressWarnings("unchecked")
		List<Long> orderList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("orderList");
		if(orderList == null) {
			throw new KDBizException(ResManager.loadKDString("传输订单数据有误，请重新操作！", "DeliverySignPlugin_5", "drp-dpa-formplugin", new Object[0]));
		}
		// The filter is (detail srcbillid in orderList OR detail mainbillid in orderList) AND
		// signstatus = "0", so a record drops out of the list once its status changes from "0".
		QFilter filter = new QFilter(TB_DELIVERYDETAIL + ".srcbillid", "in", orderList);
		filter.or(TB_DELIVERYDETAIL + ".mainbillid", "in", orderList);
		filter = new QFilter("signstatus", "=", "0").and(filter);
		// Loads only the listed fields, which are all the fields that the row-filling loop below
		// reads.
		DynamicObject[] deliveryRecords = BusinessDataServiceHelper.load("bbc_delivery_record",
				"id,billno,deliverdate," + TB_LOGISTICS + "," + TB_LOGISTICSBILL + "," + 
				   TB_DELIVERYDETAIL + ".id" + "," + TB_DELIVERYDETAIL + "." + TB_ITEM + "," + TB_DELIVERYDETAIL + "." + TB_UNIT + "," + 
				   TB_DELIVERYDETAIL + "." + TB_ASSISTATTR + "," + TB_DELIVERYDETAIL + "." + TB_DELIVERQTY,
				filter.toArray());
		DynamicObjectCollection entrys = null;
		IDataModel model = this.getModel();
		Object id = null;
		for(DynamicObject deliveryRecord : deliveryRecords) {  // 按发货单循环，一个发货单对应多个分录
			id = deliveryRecord.get("id");
			entrys = deliveryRecord.getDynamicObjectCollection(TB_DELIVERYDETAIL);
			for(DynamicObject detail : entrys) {
				int i = model.createNewEntryRow(DELIVERY_RECORD_LIST);
				model.setValue(TB_DELIVERYRECORDID, id, i);  // 发货单id
				model.setValue(TB_DELIVERYRECORDNO, deliveryRecord.get("billno"), i);  // 发货单号
				model.setValue(TB_DELIVERYDATE, deliveryRecord.get("deliverdate"), i);  // 发货日期
				model.setValue(TB_LOGISTICS, deliveryRecord.get(TB_LOGISTICS), i); 		// 物流公司
				model.setValue(TB_LOGISTICSBILL, deliveryRecord.get(TB_LOGISTICSBILL), i);  // 物流单号
				model.setValue(TB_DELIVERYDETAIL, detail.get("id"), i);  // 发货单分录id
				model.setValue(TB_ITEM, detail.get(TB_ITEM), i);  // 商品
				model.setValue(TB_UNIT, detail.get(TB_UNIT), i);  // 单位
				model.setValue(TB_ASSISTATTR, detail.get(TB_ASSISTATTR), i);  // 辅助属性
				model.setValue(TB_DELIVERQTY, detail.get(TB_DELIVERQTY), i);  // 发货数量
				model.setValue(TB_SIGN_QTY, detail.get(TB_DELIVERQTY), i);    // 本次签收数量 (默认发货数量，可修改)
			}
		}
	}

	/**
	 * Left empty; it exists only to meet the CellClickListener interface.
	 */
	public void cellDoubleClick(CellClickEvent e) {

	}

	public void cellClick(CellClickEvent e) {
		EntryGrid deliveryRecordList = this.getControl(DELIVERY_RECORD_LIST);
		// The return value is discarded.
		deliveryRecordList.getEntryState().getFocusField();
		int onfocusRow = e.getRow();
		// 选中或取消一行时，同一发货单的所有分录行一起选中或取消
		if(!TB_SIGN_QTY.equals(e.getFieldKey()) &&
				!TB_FEEDBACK.equals(e.getFieldKey())&&!("0".equals(e.getFieldKey())&&onfocusRow==-1)){
			int[] rows = deliveryRecordList.getSelectRows();
			Set<Integer> rowIndexSet = new HashSet<> ();
			// True when the clicked row is in the selection after the click. All rows of its
			// record are then added; otherwise they are all removed. For example, if rows 3 and 4
			// belong to one record and row 3 is clicked into the selection, the result holds both
			// 3 and 4.
			boolean hasSelect = false;
			if(rows.length > 0) {
				for(int row : rows) {
					rowIndexSet.add(row);
					if(onfocusRow == row) {
						hasSelect = true;
					}
				}
			}
			String deliveryRecordId = (String) this.getModel().getValue(TB_DELIVERYRECORDID, onfocusRow);
			for(int i=0; i< this.getModel().getEntryRowCount(DELIVERY_RECORD_LIST); ++i) {
				String rowRecordId = (String) this.getModel().getValue(TB_DELIVERYRECORDID, i);
				if(deliveryRecordId.equals(rowRecordId)) {
					if(hasSelect) {
						rowIndexSet.add(i);
					} else {
						rowIndexSet.remove(i);
					}
				}
			}
			List<Integer> rowIndexList = new ArrayList<>(rowIndexSet);
			int[] selectedRows = new int[rowIndexList.size()];
			for(int i=0; i<rowIndexList.size(); ++i) {
            selectedRows[i] = rowIndexList.get(i);
        }
			// Applies the widened or narrowed selection and keeps the focus on the clicked row.
			deliveryRecordList.selectRows(selectedRows, onfocusRow);
		}
	}


}
