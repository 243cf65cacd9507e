/*
 * Shows a sale order on a mobile page so the user can grade its evaluation tags with stars, pick
 * labels, write text, attach up to five pictures and submit an order evaluation bill; it also
 * lists the order lines with a per-line item evaluation. The order is loaded once by getOrder and
 * kept in the order field, which the later steps reuse. createNewData fills the header and caches
 * the tag keys, and afterCreateNewData fills labels, grades and line rows. Clicks on a line open
 * the item evaluation page, and closing that page rebuilds the rows. The "evaluate" operation
 * submits the bill. The page is in view-only mode whenever an "orderevalid" custom parameter is
 * present.
 */
package kd.drp.dpa.formplugin.mobile.evaluate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.util.EvaluateUtil;
import kd.drp.mdr.common.util.ObjectUtil;
import kd.drp.mdr.common.util.OperationUtil;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.mobile.model.FormModel;

import net.sf.json.JSONArray;

public class OrderEvaluate extends EvaluateMobTemplate implements UploadListener {
    /**
     * Key of the per-line button that opens a new item evaluation; click() reads the current
     * entryentity row when it is pressed.
     */
    private static final String EVALUATE = "evaluate";
    /**
     * Key of the per-line button that opens an existing item evaluation; pressing it also passes
     * the saved evaluation id.
     */
    private static final String CHECK_EVALUATE = "checkevaluate";

    /**
     * Holds the sale order loaded by getOrder, so it is queried only once per plugin instance.
     * orderEvaluateSubmit and the close callback reuse it instead of reloading it.
     */
    protected DynamicObject order = null;

    /**
     * Loads the order only on the first call; later calls return the cached object even if a
     * different parameter is passed. Throws when the "orderid" custom parameter is missing or no
     * bbc_saleorder matches it. Only the listed header and itementry fields are loaded, so other
     * fields are not available on the result.
     */
    protected DynamicObject getOrder(FormShowParameter param) {
        if (order == null) {
            Object orderId = param.getCustomParam("orderid");
            if (orderId == null)
                throw new KDBizException(ResManager.loadKDString("待评论订单ID为空，请刷新后重试！", "OrderEvaluate_0", "drp-dpa-formplugin", new Object[0]));
            order = BusinessDataServiceHelper.loadSingle(orderId, "bbc_saleorder",
                    "owner,billno,totalqty,totalorderamount,itementry.id,itementry.isevaluate,itementry.combitem,itementry.item,itementry.ispresent,itementry.assistattr,itementry.qty,itementry.unit,itementry.assistqty,itementry.assistunit,itementry.actualtaxprice,itementry.taxamount,itementry.entrywarehouse,itementry.entryremark");
            if (order == null) {
                throw new KDBizException(ResManager.loadKDString("订单不存在，请刷新后重试！", "OrderEvaluate_1", "drp-dpa-formplugin", new Object[0]));
            }
        }
        return order;
    }

    /**
     * Both button keys must be registered here, or click() never receives their events.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{CHECK_EVALUATE, EVALUATE});
    }

    /**
     * Fills the owner name and bill number labels. It then builds a JSON array of tag control
     * keys, each being TAG followed by the tag id, so tags with ids 10 and 11 give two keys ending
     * in 10 and 11. The array is stored in the page cache under the page id plus "tag".
     */
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        DynamicObject order = getOrder(getView().getFormShowParameter());

        DynamicObject owner = order.getDynamicObject("owner");
        Label ownertag = getControl("owner");
        ownertag.setText(owner.getString("name"));

        Label billnotag = getControl("billno");
        billnotag.setText(order.getString("billno"));

        //设置评价标签Key缓存
        List<Map<String, Object>> tags = getTagList(getView().getFormShowParameter());
        // With no tags, nothing is written to the page cache.
        if (tags == null || tags.isEmpty()) return;
        JSONArray tagids = new JSONArray();
        for (int i = 0; i < tags.size(); i++) {
            Map<String, Object> tag = tags.get(i);
            tagids.add(TAG + tag.get("id"));
        }
        String pageid = getView().getPageId();
        getPageCache().put(pageid + "tag", tagids.toString());
    }

    /**
     * The label list is filled before the saved evaluation is loaded, because loading marks saved
     * labels as selected. The line rows are built last, from the cached order.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject order = getOrder(getView().getFormShowParameter());
        Object orderId = order.get("id");

        fillEvaluateLabelList(getLabelList(getView().getFormShowParameter()));

        loadSavedOrderEvaluate(orderId);
        initEntryList(order);

        // In view mode the content, the image upload and the submit bar are locked, so a saved
        // evaluation can only be read.
        if (isView()) {
            setUnEnable(new String[]{"evaluatecontent"});//设置评价内容不可编辑
            setUnEnable(new String[]{"imagelistap"});//设置评价内容不可上传图片
            setDisVisible(new String[]{"bar_submit"});//隐藏
        }

    }

    /**
     * Deletes and recreates one entryentity row per order line, so row i always matches itementry
     * line i. It collects the ids of already-evaluated lines with their row index. It then loads
     * their item evaluations in one query by orderentryid and fills those rows.
     */
    private void initEntryList(DynamicObject order) {
        Map<String, Integer> evaluatedItems = new HashMap<String, Integer>();//订单中已评价商品
        getModel().deleteEntryData("entryentity");
        DynamicObjectCollection itementry = order.getDynamicObjectCollection("itementry");
        getModel().batchCreateNewEntryRow("entryentity", itementry.size());
        for (int i = 0; i < itementry.size(); i++) {
            DynamicObject entry = itementry.get(i);
            Boolean isEvaluated = entry.getBoolean("isevaluate");
            if (isEvaluated) {
                evaluatedItems.put(entry.get("id").toString(), i);
            }
            handleItemEntry(entry, i);
        }
        // When no line is evaluated yet, the query is skipped.
        if (evaluatedItems.size() == 0)
            return;
        QFilter filter = new QFilter("orderentryid", "in", evaluatedItems.keySet());
        DynamicObject[] itemEvaluates = BusinessDataServiceHelper.load("mdr_item_evaluate", "orderentryid,id,evaluatecontent,createtime,picture1,picture2,picture3,picture4,picture5", filter.toArray());
        for (DynamicObject itemEvaluate : itemEvaluates) {
            Object id = itemEvaluate.get("orderentryid");
            handleEvaluatedEntry(itemEvaluate, evaluatedItems.get(id));
        }
    }

    /**
     * Copies one order line into card row i. An evaluated line shows its evaluation content
     * instead of the evaluate button. A line with an item shows the item panel, and a line with
     * only a combination item shows the combination panel. If neither is set, panel visibility is
     * left unchanged.
     */
    protected void handleItemEntry(DynamicObject entry, int i) {
        CardEntry cardEntry = getControl("entryentity");
        Object entryId = entry.get("id");
        setValue("entryid", entryId, i);
        Boolean isEvaluated = entry.getBoolean("isevaluate");
        if (isEvaluated) {
            cardEntry.setChildVisible(false, i, new String[]{"evaluatebutton"});
            cardEntry.setChildVisible(true, i, new String[]{"itemevaluatecontent"});
        } else {
            cardEntry.setChildVisible(true, i, new String[]{"evaluatebutton"});
            cardEntry.setChildVisible(false, i, new String[]{"itemevaluatecontent"});
        }
        setValue("isevaluate", isEvaluated, i);
        DynamicObject item = entry.getDynamicObject("item");
        DynamicObject combitem = entry.getDynamicObject("combitem");
        if (item != null) {
            setValue("item", item.getPkValue(), i);
            setValue("itempic", item.get("thumbnail"), i);

            cardEntry.setChildVisible(true, i, new String[]{"itemflex"});
            cardEntry.setChildVisible(false, i, new String[]{"combitemflex"});
        } else if (combitem != null) {
            setValue("combitem", combitem, i);
            cardEntry.setChildVisible(false, i, new String[]{"itemflex"});
            cardEntry.setChildVisible(true, i, new String[]{"combitemflex"});
        }
        setValue("ispresent", entry.get("ispresent"), i);
        Object assistattr = entry.get("assistattr");
        // An empty auxiliary attribute is stored as either null or 0L. In that case the field is
        // hidden on this row.
        if (assistattr == null || assistattr.equals(0L)) {
            cardEntry.setChildVisible(false, i, new String[]{"assistattr"});
        } else {
            setValue("assistattr", entry.get("assistattr"), i);
        }
        setValue("qty", entry.get("qty"), i);
        setValue("unit", entry.get("unit"), i);

        setValue("assistqty", entry.get("assistqty"), i);
        setValue("assistunit", entry.get("assistunit"), i);

        setValue("actualtaxprice", entry.get("actualtaxprice"), i);
        setValue("taxamount", entry.get("taxamount"), i);
        setValue("entrywarehouse", entry.get("entrywarehouse"), i);
        setValue("entryremark", entry.get("entryremark"), i);
    }

    /**
     * Fills an evaluated row with the item evaluation text and time. It sets each of its five
     * picture slots, and an empty picture hides its image control, so a row with only picture1 and
     * picture2 shows two images.
     */
    protected void handleEvaluatedEntry(DynamicObject evaluate, Integer index) {
        CardEntry cardEntry = getControl("entryentity");
        setValue("itemevaluatecontenttext", evaluate.get("evaluatecontent"), index.intValue());
        setValue("itemevaluatecreatetime", evaluate.get("createtime"), index.intValue());
        for (int i = 1; i <= 5; i++) {
            Object pic = evaluate.get("picture" + i);
            if (ObjectUtil.isEmpty(pic)) {
                cardEntry.setChildVisible(false, index, new String[]{"itemevaluatepic" + i});
            } else {
                setValue("itemevaluatepic" + i, pic, index.intValue());
            }
        }
    }

    /**
     * A missing or 0 "orderevalid" means a new evaluation, and every tag then starts at grade "5".
     * Otherwise the saved bill fills in the content, pictures, selected labels, and each tag's
     * grade and stars.
     */
    private void loadSavedOrderEvaluate(Object orderId) {
        Object orderEvalid = getParameter("orderevalid");
        if (orderEvalid == null || orderEvalid.equals(0L)) {
            JSONArray evalTags = getEvalTags();
            for (Object tagKey : evalTags) {
                String id = tagKey.toString();
                this.setValue(id, "5");
            }
            return;
        }
        DynamicObject orderEvaluate = BusinessDataServiceHelper.loadSingle(orderEvalid, "mdr_bill_evaluate_manage");
        setValue("evaluatecontent", orderEvaluate.get("evaluatecontent"));

        List<String> pics = new ArrayList<String>(5);
        for (int i = 1; i <= 5; i++) {
            String pic = orderEvaluate.getString("picture" + i);
            // Blank picture fields are skipped, so the rows are compacted; for example, saved
            // picture1 and picture3 become rows 0 and 1.
            if (pic == null || pic.trim().equals("")) continue;
            pics.add(pic);
        }
        if (pics.size() != 0) {
            getModel().batchCreateNewEntryRow("picturelist", pics.size());
            for (int i = 0; i < pics.size(); i++) {
                setValue("picture", pics.get(i), i);
            }
            ImageList imagelistap = getControl("imagelistap");
            imagelistap.setImageUrls(pics.toArray(new String[pics.size()]));
        }

        DynamicObjectCollection evaluatelabels = orderEvaluate.getDynamicObjectCollection("evaluatelabels");
        for (DynamicObject evaluatelabel : evaluatelabels) {
            Object labelId = evaluatelabel.get("fbasedataid_id");
            setLabelSelected(labelId);
        }
        DynamicObjectCollection tagsentrys = orderEvaluate.getDynamicObjectCollection("entryentity");
        for (DynamicObject tagsentry : tagsentrys) {
            DynamicObject evaluateTag = tagsentry.getDynamicObject("evaluatenumber");
            String tagId = evaluateTag.get("id").toString();
            BigDecimal evaluategrade = tagsentry.getBigDecimal("evaluategrade");

            Control tagControl = getControl(TAG + tagId);
            // Tags whose control is not on the page are skipped, so grades for tags no longer
            // configured are ignored.
            if (tagControl != null) {
                setValue(tagControl.getKey(), evaluategrade.toString());

                for (int i = 1; i <= 5; i++) {
                    String starKey = STAR + tagId + "_" + i;
                    Vector v = getControl(starKey);
                    // intValue truncates the grade: 3 gives solid stars 1–3 and hollow stars 4–5,
                    // and 3.6 also gives three solid stars.
                    if (i <= evaluategrade.intValue()) {
                        v.setFontClass(SOLID_STAR);
                    } else {
                        v.setFontClass(HOLLOW_STAR);
                    }
                }
            }
        }
    }

    /**
     * Both buttons act on the current entryentity row. EVALUATE opens the item page for a new
     * evaluation, and CHECK_EVALUATE opens it to view an existing one.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        int index = 0;
        switch (key) {
            case EVALUATE:
                index = (getModel().getEntryCurrentRowIndex("entryentity"));
                toItemEvaluate(index, Boolean.FALSE);
                break;
            case CHECK_EVALUATE:
                index = (getModel().getEntryCurrentRowIndex("entryentity"));
                toItemEvaluate(index, Boolean.TRUE);
        }
    }

    /**
     * Builds the custom parameters for the item evaluation page from row i. An item line passes
     * the item, unit and optional auxiliary attribute ids, while a combination line passes the
     * combination item object. When isCheck is true, the evaluation id is looked up by the line's
     * entry id.
     */
    protected void toItemEvaluate(int i, Boolean isCheck) {
        Map<String, Object> map = new HashMap<>();
        map.put("orderid", getParameter("orderid"));
        map.put("entryid", getValue("entryid", i));
        Object combItem = getValue("combitem", i);
        Object item = getValue("item", i);
        if (item != null) {
            map.put("itemid", ((DynamicObject) item).getPkValue());
            map.put("unitid", ((DynamicObject) getValue("unit", i)).getPkValue());
            Object attr = getValue("assistattr", i);
            if (attr != null)
                map.put("attrid", ((DynamicObject) attr).getPkValue());
        } else if (combItem != null) {
            map.put("combitem", combItem);
        }
        map.put("qty", getValue("qty", i));
        map.put("price", getValue("actualtaxprice", i));
        map.put("amount", getValue("taxamount", i));
        if (isCheck) {
            map.put("evalid", EvaluateUtil.getItemEvaluateIDByEntryId(getValue("entryid", i)));
        }
        map.put("itempic", getValue("itempic"));
        // Opens bbc_item_evaluate_edit_mo with these parameters; closedCallBack reacts to that
        // same id when the page closes.
        FormModel formModel = new FormModel("bbc_item_evaluate_edit_mo", ResManager.loadKDString("商品评价", "OrderEvaluate_2", "drp-dpa-formplugin", new Object[0]), "5", Boolean.valueOf(true));
        formModel.setCustomParam(map);
        formModel.showPage(this);
    }

    /**
     * Only the item evaluation page's action id is handled; other close events do nothing here.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        switch (e.getActionId()) {
            case "bbc_item_evaluate_edit_mo":
                evalutateCloseCallBack(e);
                break;
        }
    }

    /**
     * Rebuilds every line row from the order object cached in the order field, which is not
     * reloaded here.
     */
    protected void evalutateCloseCallBack(ClosedCallBackEvent e) {
        DynamicObject order = getOrder(getView().getFormShowParameter());
        initEntryList(order);
    }

    /**
     * Only the "evaluate" operation triggers saving the evaluation bill; other operations just
     * pass through to the parent.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (opKey) {
            case "evaluate":
                orderEvaluateSubmit();
                break;
        }
    }

    /**
     * Reuses the evaluation bill whose billnumber is the order, or creates a new one, so an order
     * has at most one bill written from this page. It overwrites the header, labels, tag grades
     * and pictures from the page, then runs the "submit" operation on the bill.
     */
    protected void orderEvaluateSubmit() {
        Object orderId = getParameter("orderid");
        QFilter qFilter = new QFilter("billnumber", "=", orderId);
        DynamicObject orderEvaluate = BusinessDataServiceHelper.loadSingle("mdr_bill_evaluate_manage",
                "id,billnumber,amount,billstatus,goodqty,amount,billstatus,creator,createtime,evaluateshoworhide,evaluatecontent,evaluatetype,evaluatetype,replystatus,billno,evalutategrade,entryentity.evaluatenumber,entryentity.evaluategrade,picture1,picture2,picture3,picture4,picture5,evaluatelabels.fbasedataid,evaluatelabels.fbasedataid_id",
                qFilter.toArray());
        if (orderEvaluate == null)
            orderEvaluate = BusinessDataServiceHelper.newDynamicObject("mdr_bill_evaluate_manage");
        DynamicObject saleorder = this.order;
        // The cached order is used when present. Otherwise it falls back to loading mdr_order_f7
        // with only the fields needed below.
        if (saleorder == null)
            saleorder = BusinessDataServiceHelper.loadSingle(orderId, "mdr_order_f7", "id,number,totalqty,totalorderamount");
        orderEvaluate.set("billnumber", saleorder);
        orderEvaluate.set("goodqty", saleorder.get("totalqty"));
        orderEvaluate.set("amount", saleorder.get("totalorderamount"));
        orderEvaluate.set("billstatus", "A");
        orderEvaluate.set("creator", UserUtil.getUserID());
        orderEvaluate.set("createtime", new Date());
        orderEvaluate.set("evaluateshoworhide", "1");
        Object evaluatecontent = getValue("evaluatecontent");
        orderEvaluate.set("evaluatecontent", evaluatecontent);
        orderEvaluate.set("evaluatetype", "0");
        orderEvaluate.set("replystatus", "0");
        saveEvalLabel(orderEvaluate);
        saveEvalTag(orderEvaluate);
        saveEvalPic(orderEvaluate);

        // The number is taken after all fields are set, because the code rule receives the filled
        // bill. An existing bill keeps its number.
        if (ObjectUtil.isEmpty(orderEvaluate.get("billno"))) {
            String number = CodeRuleServiceHelper.getNumber("mdr_bill_evaluate_manage", orderEvaluate, null);
            orderEvaluate.set("billno", number);
        }

        OperationResult result = OperationUtil.invokeOperation(orderEvaluate, "submit");

        // The view closes only on success. On failure the page stays open with the entered data
        // and the operation's message.
        if (result.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "OrderEvaluate_3", "drp-dpa-formplugin", new Object[0]));
            this.getView().close();
        } else {
            this.getView().showErrorNotification(result.getMessage());
        }

    }


    /**
     * Rebuilds the tag grade rows and stores the average grade. With no tags, the grade is 5 and
     * the rows are left untouched. Each key loses its first three characters to give the evaluate
     * content id, and its control value is parsed as the grade. The average is rounded half-up to
     * a whole number: 5, 4 and 4 give 13/3 = 4.33, stored as 4, while 5 and 4 give 4.5, stored as
     * 5.
     */
    private void saveEvalTag(DynamicObject eval) {
        BigDecimal evalutategrade = BigDecimal.ZERO;
        JSONArray tagids = getEvalTags();
        if (tagids.isEmpty()) {
            eval.set("evalutategrade", 5);
            return;
        }
        DynamicObjectCollection entryEntity = eval.getDynamicObjectCollection("entryentity");
        entryEntity.clear();
        for (int i = 0; i < tagids.size(); i++) {
            DynamicObject entry = entryEntity.addNew();
            String tagKey = tagids.get(i).toString();
            entry.set("evaluatenumber", getEvaluateContentById(tagKey.substring(3, tagKey.length())));
            BigDecimal grade = new BigDecimal((String) this.getValue(tagKey));
            evalutategrade = evalutategrade.add(grade);
            entry.set("evaluategrade", grade);
        }
        // A total of zero skips the division and stays 0.
        if (evalutategrade.compareTo(BigDecimal.ZERO) != 0) {
            evalutategrade = evalutategrade.divide(new BigDecimal(tagids.size()), 0, RoundingMode.HALF_UP);
        }
        eval.set("evalutategrade", evalutategrade);
    }

    /**
     * Clears the bill's label collection and adds one entry per selected row of evaluatelabellist.
     * Each entry sets both the label object and its id, so unselected or previously saved labels
     * do not remain.
     */
    private void saveEvalLabel(DynamicObject eval) {
        DynamicObjectCollection evaluateLabelList = getModel().getEntryEntity("evaluatelabellist");
        DynamicObjectCollection evaluateLabels = eval.getDynamicObjectCollection("evaluatelabels");
        evaluateLabels.clear();
        DynamicObject evaluate = null;
        for (int i = 0; i < evaluateLabelList.size(); i++) {
            evaluate = evaluateLabelList.get(i);
            Boolean isSelected = evaluate.getBoolean("isselected");
            if (isSelected) {
                DynamicObject label = evaluate.getDynamicObject("evaluatelabel");
                DynamicObject entry = evaluateLabels.addNew();
                entry.set("fbasedataid", label);
                entry.set("fbasedataid_id", label.get("id"));
            }
        }
    }

    private void saveEvalPic(DynamicObject orderEvaluate) {
        //addpic
        DynamicObjectCollection picturelist = getModel().getEntryEntity("picturelist");
        // The evaluation bill has only five picture fields, so any images beyond the fifth are
        // dropped. Fields past the current image count are cleared, so a reused bill keeps none of
        // its earlier pictures.
        int size = picturelist.size() < 5 ? picturelist.size() : 5;

        for (int i = 0; i < 5; i++) {
            orderEvaluate.set("picture" + (i + 1), i < size ? picturelist.get(i).get("picture") : null);
        }
    }

    /**
     * Builds the star tag panel and the label button panel from the show parameter and injects
     * their items into the evaltagflex and evalbuttonflex containers. A panel is skipped when its
     * builder returns null.
     */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        List<Map<String, Object>> tags = getTagList(showParameter);
        FlexPanelAp tagap = createEvalTagsAp(tags);
        if (tagap != null) {
            Map<String, Object> mapHead = new HashMap<String, Object>();
            mapHead.put("id", "evaltagflex");
            mapHead.put("items", tagap.createControl().get("items"));
            e.getItems().add(mapHead);
        }
        List<Map<String, Object>> labels = getLabelList(showParameter);
        FlexPanelAp buttonap = createEvalButtonsAp(labels);
        if (buttonap != null) {
            Map<String, Object> mapHead = new HashMap<String, Object>();
            mapHead.put("id", "evalbuttonflex");
            mapHead.put("items", buttonap.createControl().get("items"));
            e.getItems().add(mapHead);
        }

    }

    /**
     * Loads the full mdr_evaluate_content record for the id taken from a tag key.
     */
    protected DynamicObject getEvaluateContentById(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "mdr_evaluate_content");
    }

    /**
     * In view mode, the tags and their saved scores come from the evaluation bill, one map per tag
     * entry row. Otherwise they are the owner's configured tags. Both createNewData and
     * loadCustomControlMetas call this method, so the lookup runs once for each.
     */
    private List<Map<String, Object>> getTagList(FormShowParameter param) {
        List<Map<String, Object>> list = null;
        if (isView(param)) {
            list = new ArrayList<>();
            Object evalid = param.getCustomParam("orderevalid");
            DynamicObjectCollection evalcol = QueryServiceHelper.query("mdr_bill_evaluate_manage", "entryentity.evaluatenumber.id,entryentity.evaluatenumber.number,entryentity.evaluatenumber.name,entryentity.evaluategrade", new QFilter("id", "=", evalid).toArray());
            for (DynamicObject eval : evalcol) {
                Map<String, Object> tag = new HashMap<>();
                tag.put("id", eval.get("entryentity.evaluatenumber.id"));
                tag.put("name", eval.get("entryentity.evaluatenumber.name"));
                tag.put("number", eval.get("entryentity.evaluatenumber.number"));
                tag.put("score", eval.get("entryentity.evaluategrade"));
                list.add(tag);
            }
        } else {
            Object ownerId = param.getCustomParam("ownerid");
            list = EvaluateUtil.getEvaluateTagsByOwnerId(ownerId);
        }
        return list;
    }

    /**
     * In view mode, the labels are the ones saved on the evaluation bill. Otherwise they are the
     * owner's configured labels. Each map carries the label's id, name and number.
     */
    private List<Map<String, Object>> getLabelList(FormShowParameter param) {
        List<Map<String, Object>> list = null;
        if (isView(param)) {
            list = new ArrayList<>();
            Object evalid = param.getCustomParam("orderevalid");
            DynamicObject eval = BusinessDataServiceHelper.loadSingle("mdr_bill_evaluate_manage", "evaluatelabels", new QFilter("id", "=", evalid).toArray());

            DynamicObjectCollection evallabels = eval.getDynamicObjectCollection("evaluatelabels");
            for (DynamicObject evallabel : evallabels) {
                Map<String, Object> tag = new HashMap<>();
                tag.put("id", evallabel.getDynamicObject("fbasedataid").getPkValue());
                tag.put("name", evallabel.getDynamicObject("fbasedataid").getString("name"));
                tag.put("number", evallabel.getDynamicObject("fbasedataid").getString("number"));
                list.add(tag);
            }
        } else {
            Object ownerId = param.getCustomParam("ownerid");
            list = EvaluateUtil.getEvaluateLabelsByOwnerId(ownerId);
        }
        return list;
    }

    public boolean isView() {
        FormShowParameter param = getView().getFormShowParameter();
        return isView(param);
    }

    /**
     * Any non-null "orderevalid", including 0, counts as view mode here.
     */
    private boolean isView(FormShowParameter param) {
        return param.getCustomParam("orderevalid") != null;
    }

}
