/*
 * Drives a mobile page where a buyer rates one purchased item (or a combined item) from an order,
 * or views a rating already saved. When the page loads, the item's rating tags and labels are
 * fetched and turned into dynamic controls. The tag field keys are cached per page, and the item
 * header, label list and any saved rating are then filled in. Changing any tag score recomputes
 * the overall star grade. The "evaluate" operation copies the tag scores, chosen labels, text,
 * pictures and order-entry details into an mdr_item_evaluate record, numbers it by code rule and
 * submits it. The record's id in the "evalid" parameter switches the page into read-only view
 * mode.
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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.drp.mdr.common.StringUtils;
import kd.drp.mdr.common.util.EvaluateUtil;
import kd.drp.mdr.common.util.OperationUtil;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.mobile.MobileControlUtils;

import net.sf.json.JSONArray;

public class ItemEvaluate extends EvaluateMobTemplate {

    /**
     * Field key holding each tag's score, both on the page and in the saved tag entries.
     */
    private static final String SCORE = "score";
    private static final String EVALUATEGRADE = "evaluategrade";
    /**
     * Relative image path shown when the caller passes no item picture.
     */
    private static final String DEFAULT_URL = "images/pc/emotion/No_picture.png";

    /**
     * Builds the field key of every tag control as TAG plus the tag id and stores the keys as a
     * JSON array in the page cache under the page id plus "tag". saveEvalTag reads this list later
     * to know which fields hold scores, so the order and ids must match the controls built by
     * loadCustomControlMetas; both take them from getTagList with the same show parameter.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Map<String, Object>> tags = getTagList(showParameter);
        JSONArray tagids = new JSONArray();
        for (int i = 0; i < tags.size(); i++) {
            Map<String, Object> tag = tags.get(i);
            tagids.add(TAG + tag.get("id"));
        }
        String pageid = this.getView().getPageId();
        this.getPageCache().put(pageid + "tag", tagids.toString());
    }

    /**
     * The order matters: the header and label list are filled before loadSavedItemEvaluate, which
     * overwrites fields and marks labels from the saved record. The text, picture list and submit
     * button are locked only after that, in view mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        ItemEntryInfo entryinfo = new ItemEntryInfo(showParameter.getCustomParams());
        initItemInfo(entryinfo);
        fillEvaluateLabelList(getLabelList(showParameter));
        loadSavedItemEvaluate(entryinfo);
        if (isView()) {
            setUnEnable(new String[]{"evaltext"});
            setUnEnable(new String[]{"imagelistap"});
            setDisVisible(new String[]{"btnsubmit"});
        }
    }

    /**
     * Shows the item picture and header. A present "itemid" parameter means a single item, whose
     * name and optional attribute name are shown in the item panel. Otherwise the "combitem"
     * parameter is used and only the combined-item panel is visible. An "attrid" of 0 is treated
     * like no attribute, and the attribute label is blanked.
     */
    private void initItemInfo(ItemEntryInfo entryinfo) {
        Object url = entryinfo.getItempic();
        // A null or empty picture path falls back to DEFAULT_URL, so the image control always gets
        // a URL.
        if ((url == null) || (StringUtils.isEmpty(url))) {
            url = DEFAULT_URL;
        }
        this.setValue("image", url);
        Image pic = this.getControl("imageap");
        pic.setUrl(UrlService.getImageFullUrl(url.toString()));

        // The item name is read back from the "item" field after setting it by id, so the label
        // shows the name of the loaded base data.
        Object itemid = this.getParameter("itemid");
        if (itemid != null) {
            this.setValue("item", itemid);
            MobileControlUtils.LabelSetValue(this.getControl("itemlabel"), ((DynamicObject) this.getValue("item")).get("name"));
            Object attrid = this.getParameter("attrid");
            if (attrid != null) {
                this.setValue("attr", attrid);
            }

            Label attrlabel = this.getControl("attrlabel");
            if ((attrid != null) && (!attrid.equals(0L))) {
                MobileControlUtils.LabelSetValue(this.getControl("attrlabel"), ((DynamicObject) this.getValue("attr")).get("name"));
            } else {
                MobileControlUtils.LabelSetValue(attrlabel, "");
            }

            this.setVisible(new String[]{"iteminfoflex"});
            this.setDisVisible(new String[]{"combiteminfoflex"});
        } else {
            this.setValue("combitem", this.getParameter("combitem"));
            MobileControlUtils.LabelSetValue(this.getControl("combitemlabel"), ((DynamicObject) this.getValue("combitem")).get("name"));
            this.setDisVisible(new String[]{"iteminfoflex"});
            this.setVisible(new String[]{"combiteminfoflex"});
        }
    }

    /**
     * Copies a saved evaluation into the page; with no "evalid", or an "evalid" of 0, it does
     * nothing and the page starts blank.
     */
    private void loadSavedItemEvaluate(ItemEntryInfo entryinfo) {
        Object evalid = this.getParameter("evalid");
        if ((evalid == null) || (evalid.equals(0L))) {
            return;
        }

        DynamicObject itemEvaluate = BusinessDataServiceHelper.loadSingle(evalid, "mdr_item_evaluate");
        BigDecimal evaluategrade = itemEvaluate.getBigDecimal(EVALUATEGRADE);
        this.setValue(EVALUATEGRADE, evaluategrade);
        // Fills the first N of the five header stars, where N is the integer part of the grade; a
        // grade of 3 makes score_1 to score_3 solid and score_4 and score_5 hollow.
        for (int i = 1; i <= 5; i++) {
            Vector v = this.getControl("score_" + i);
            if (i <= evaluategrade.intValue()) {
                v.setFontClass(SOLID_STAR);
            } else {
                v.setFontClass(HOLLOW_STAR);
            }
        }
        this.setValue("evaltext", itemEvaluate.get("evaluatecontent"));

        // Collects only non-blank picture1..picture5 values, so gaps close up: if picture1 and
        // picture3 are set, they land in rows 0 and 1 of the picture list.
        List<String> pics = new ArrayList<>(5);
        for (int i = 1; i <= 5; i++) {
            String pic = itemEvaluate.getString("picture" + i);
            if ((pic != null) && (!pic.trim().equals(""))) {
                pics.add(pic);
            }
        }

        if (pics.size() != 0) {
            this.getModel().batchCreateNewEntryRow("picturelist", pics.size());
            for (int i = 0; i < pics.size(); i++) {
                this.setValue("picture", pics.get(i), i);
            }

            ImageList imagelistap = this.getControl("imagelistap");
            imagelistap.setImageUrls(pics.toArray(new String[pics.size()]));
        }

        // Restores each saved tag score and its five stars. Tags without a matching control on the
        // page are skipped, so a tag removed from the layout does not break loading.
        DynamicObjectCollection tagsentrys = itemEvaluate.getDynamicObjectCollection("entryentity");
        for (DynamicObject tagsentry : tagsentrys) {
            DynamicObject evaluateTag = tagsentry.getDynamicObject("evaluatetag");
            String tagId = evaluateTag.get("id").toString();
            BigDecimal score = tagsentry.getBigDecimal(SCORE);
            Control tagControl = this.getControl(TAG + tagId);
            if (tagControl != null) {
                this.setValue(tagControl.getKey(), score.toString());
                for (int i = 1; i <= 5; i++) {
                    String starKey = STAR + tagId + "_" + i;
                    Vector v = this.getControl(starKey);
                    if (i <= score.intValue()) {
                        v.setFontClass(SOLID_STAR);
                    } else {
                        v.setFontClass(HOLLOW_STAR);
                    }
                }
            }
        }

        // Each saved label is marked selected in the label list by its base data id.
        DynamicObjectCollection evaluatelabels = itemEvaluate.getDynamicObjectCollection("evaluatelabels");
        for (DynamicObject evaluatelabel : evaluatelabels) {
            Object labelId = evaluatelabel.get("fbasedataid_id");
            setLabelSelected(labelId);
        }
    }

    /**
     * Any change to a field whose name starts with TAG is a tag score change and triggers a new
     * overall grade.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key.startsWith(TAG)) {
            refreshTotalScore();
        }
    }

    /**
     * Sets the overall grade to the average of all tag scores, rounded half-up to a whole number,
     * and redraws the five header stars. For scores 4, 5 and 4 the sum is 13, 13/3 = 4.33 gives 4;
     * for 4 and 5, 9/2 = 4.5 gives 5. With no tags the grade defaults to 5.
     */
    protected void refreshTotalScore()
    {
        JSONArray array = getEvalTags();
        int score = 5;
        if ((array != null) && (!array.isEmpty())) {
            BigDecimal totalscore = BigDecimal.ZERO;
            for (int i = 0; i < array.size(); i++) {
                // Each tag value is turned into text and parsed as a BigDecimal, so every tag
                // field must hold a numeric value when this runs.
                totalscore = totalscore.add(new BigDecimal(getValue(array.get(i).toString()).toString()));
            }
            score = totalscore.divide(new BigDecimal(array.size()), 0, RoundingMode.HALF_UP).intValue();
            this.setValue(EVALUATEGRADE, Integer.valueOf(score));
        } else {
            this.setValue(EVALUATEGRADE, Integer.valueOf(score));
        }

        for (int i = 1; i <= 5; i++) {
            String starKey = "score_" + i;
            Vector v = this.getControl(starKey);
            if (i <= score) {
                v.setFontClass(SOLID_STAR);
            } else {
                v.setFontClass(HOLLOW_STAR);
            }
        }
    }

    /**
     * Only the "evaluate" operation is handled here; every other operation key passes through
     * unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();

        switch (opKey) {
            case "evaluate":
                itemEvaluateSubmit();
        }
    }

    /**
     * Builds or updates the evaluation record from the page and submits it. A missing or 0
     * "evalid" creates a new record; otherwise the saved one is loaded and its tag and label
     * entries are rebuilt, not appended. The order and item fields come from the show parameters,
     * not from page fields.
     */
    private void itemEvaluateSubmit() {
        DynamicObject eval = null;
        Object evalid = this.getParameter("evalid");
        //若为新建
        if (evalid == null || evalid.equals(0L)) {
            eval = BusinessDataServiceHelper.newDynamicObject("mdr_item_evaluate");
        }
        //若已存在评价
        else {
            eval = BusinessDataServiceHelper.loadSingle(evalid, "mdr_item_evaluate");
        }

        ItemEntryInfo entryinfo = new ItemEntryInfo(this.getView().getFormShowParameter().getCustomParams());
        //评价基础标签
        saveEvalTag(eval);
        //评价自定义标签
        saveEvalLabel(eval);
        //评价内容
        eval.set("evaluatecontent", this.getValue("evaltext"));
        //保存图片
        saveEvalPic(eval);
        //是否匿名
        eval.set("isanonymity", this.getValue("isanonymity"));
        //评价状态
        eval.set("billstatus", 'B');
        //评价人
        eval.set("creator", UserUtil.getUserID());
        //评价时间
        eval.set("createtime", new Date());
        //是否可见
        eval.set("evaluateshoworhide", '1');
        //平均得分
        eval.set(EVALUATEGRADE, this.getValue(EVALUATEGRADE));
        //订单id
        eval.set("ordernumber", BusinessDataServiceHelper.loadSingle(entryinfo.getOrderid(), "mdr_order_f7", "id"));
        //订单分录id
        eval.set("orderentryid", entryinfo.getEntryid());
        //商品ID
        eval.set("item", entryinfo.getItemid());
        //单位ID
        eval.set("unit", entryinfo.getUnitid());
        //属性ID
        eval.set("assistattr", entryinfo.getAttrid());
        //数量
        eval.set("qty", entryinfo.getQty());
        //价格
        eval.set("price", entryinfo.getPrice());
        //金额
        eval.set("amount", entryinfo.getAmount());

        //单据编号
        String number = CodeRuleServiceHelper.getNumber("mdr_item_evaluate", eval, null);
        // With no code rule for mdr_item_evaluate there is no bill number, so the exception stops
        // the submit before anything is saved.
        if (number == null) {
            throw new KDBizException(ResManager.loadKDString("请设置商品评价的编码规则", "ItemEvaluate_0", "drp-dpa-formplugin", new Object[0]));
        }
        eval.set("billno", number);

        //提交
        OperationResult result = OperationUtil.invokeOperation(eval, "submit");
        // On failure the page stays open with the operation's message, so the user can try again.
        if (result.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "ItemEvaluate_1", "drp-dpa-formplugin", new Object[0]));
            this.getView().close();
        } else {
            this.getView().showErrorNotification(result.getMessage());
        }
    }

    /**
     * Rewrites the record's tag entries from the cached tag keys, one row per key, using the
     * current field value as the score. If the cache holds no keys, it returns before clearing, so
     * any existing tag rows stay as they were.
     */
    private void saveEvalTag(DynamicObject eval) {
        String pageid = this.getView().getPageId();
        JSONArray tagids = JSONArray.fromObject(this.getPageCache().get(pageid + "tag"));
        if (tagids.isEmpty()) {
            return;
        }

        DynamicObjectCollection entryEntity = eval.getDynamicObjectCollection("entryentity");
        // Clearing first keeps a loaded evaluation from collecting duplicate tag rows when it is
        // submitted again.
        entryEntity.clear();
        for (int i = 0; i < tagids.size(); i++) {
            DynamicObject entry = entryEntity.addNew();
            String tagKey = tagids.get(i).toString();

            // The tag id is taken by dropping the first three characters of the key, which relies
            // on the TAG prefix added in createNewData being three characters long.
            entry.set("evaluatetag", tagKey.substring(3, tagKey.length()));
            entry.set(SCORE, this.getValue(tagKey));
        }
    }

    /**
     * Replaces the record's label entries with only the rows ticked in the page's label list. Each
     * entry is given both the label object and its id.
     */
    private void saveEvalLabel(DynamicObject eval) {
        DynamicObjectCollection evaluateLabelList = this.getModel().getEntryEntity("evaluatelabellist");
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

    /**
     * Copies at most five picture rows into picture1..picture5 in row order. Rows past the fifth
     * are ignored, and slots above the row count are not written here.
     */
    private void saveEvalPic(DynamicObject itemEvaluate) {
        DynamicObjectCollection picturelist = this.getModel().getEntryEntity("picturelist");
        int size = picturelist.size() < 5 ? picturelist.size() : 5;
        for (int i = 0; i < size; i++) {
            itemEvaluate.set("picture" + (i + 1), picturelist.get(i).get("picture"));
        }
    }


    /**
     * Adds controls built at runtime into two containers, evaltagflex for the tag score rows and
     * evalbuttonflex for the label buttons. A container is left untouched when its builder returns
     * null. The show parameter comes from the event source, because the tag and label lists depend
     * on its custom parameters.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter showParameter = (FormShowParameter) e.getSource();

        List<Map<String, Object>> tags = getTagList(showParameter);
        FlexPanelAp tagap = createEvalTagsAp(tags);

        if (tagap != null) {
            Map<String, Object> mapHead = new HashMap<>();
            mapHead.put("id", "evaltagflex");
            mapHead.put("items", tagap.createControl().get("items"));
            e.getItems().add(mapHead);
        }

        List<Map<String, Object>> labels = getLabelList(showParameter);
        FlexPanelAp buttonap = createEvalButtonsAp(labels);

        if (buttonap != null) {
            Map<String, Object> mapHead = new HashMap<>();
            mapHead.put("id", "evalbuttonflex");
            mapHead.put("items", buttonap.createControl().get("items"));
            e.getItems().add(mapHead);
        }
    }

    /**
     * In view mode the tags, with their saved scores, come from the saved evaluation's tag
     * entries, so the page shows exactly what was rated. Otherwise the tags are the ones set up
     * for the item in "itemid".
     */
    private List<Map<String, Object>> getTagList(FormShowParameter param) {
        List<Map<String, Object>> list = null;
        if (isView(param)) {
            list = new ArrayList<>();
            Object evalid = param.getCustomParam("evalid");
            // The flattened query returns one row per tag entry of the evaluation, which is why
            // each row becomes one tag map.
            DynamicObjectCollection evalcol = QueryServiceHelper.query("mdr_item_evaluate", "entryentity.evaluatetag.id,entryentity.evaluatetag.number,entryentity.evaluatetag.name,entryentity.score", new QFilter("id", "=", evalid).toArray());

            for (DynamicObject eval : evalcol) {
                Map<String, Object> tag = new HashMap<>();
                tag.put("id", eval.get("entryentity.evaluatetag.id"));
                tag.put("name", eval.get("entryentity.evaluatetag.name"));
                tag.put("number", eval.get("entryentity.evaluatetag.number"));
                tag.put(SCORE, eval.get("entryentity.score"));
                list.add(tag);
            }
        } else {
            list = EvaluateUtil.getEvaluateTagsByItemId(param.getCustomParam("itemid"));
        }
        return list;
    }

    /**
     * In view mode the list is only the labels stored on the saved evaluation. Otherwise it is
     * every label available for the item, so the user can choose from all of them.
     */
    private List<Map<String, Object>> getLabelList(FormShowParameter param) {
        List<Map<String, Object>> list = null;
        if (isView(param)) {
            list = new ArrayList<>();
            Object evalid = param.getCustomParam("evalid");
            DynamicObject eval = BusinessDataServiceHelper.loadSingle("mdr_item_evaluate", "evaluatelabels", new QFilter("id", "=", evalid).toArray());
            for (DynamicObject evallabel : eval.getDynamicObjectCollection("evaluatelabels")) {
                Map<String, Object> tag = new HashMap<>();
                tag.put("id", evallabel.getDynamicObject("fbasedataid").getPkValue());
                tag.put("name", evallabel.getDynamicObject("fbasedataid").getString("name"));
                tag.put("number", evallabel.getDynamicObject("fbasedataid").getString("number"));
                list.add(tag);
            }
        } else {
            list = EvaluateUtil.getEvaluateLabelsByItemId(param.getCustomParam("itemid"));
        }
        return list;
    }

    /**
     * Checks view mode against the current view's show parameters.
     */
    @Override
    public boolean isView() {
        FormShowParameter param = this.getView().getFormShowParameter();
        return isView(param);
    }

    /**
     * View mode means a saved evaluation is given: "evalid" is present and not 0.
     */
    private boolean isView(FormShowParameter param) {
        Object evalid = param.getCustomParam("evalid");
        return evalid != null && !evalid.equals(0L);
    }

    /**
     * Holds the order-entry details passed in the page's custom parameters, read once per use and
     * copied onto the evaluation on submit.
     */
    private static class ItemEntryInfo {
        private Object orderid;
        private Object entryid;
        private Object itemid;
        private Object unitid;
        private Object attrid;
        private BigDecimal qty;
        private BigDecimal price;
        private BigDecimal amount;
        private Object itempic;
        private Object combitem;

        /**
         * The quantity, price and amount parameters are cast to BigDecimal, so passing them as any
         * other type throws a ClassCastException here.
         */
        private ItemEntryInfo(Map<String, Object> params) {
            this.orderid = params.get("orderid");
            this.entryid = params.get("entryid");
            this.itemid = params.get("itemid");
            this.unitid = params.get("unitid");
            this.attrid = params.get("attrid");
            this.qty = ((BigDecimal) params.get("qty"));
            this.price = ((BigDecimal) params.get("price"));
            this.amount = ((BigDecimal) params.get("amount"));
            this.itempic = params.get("itempic");
            this.combitem = params.get("combitem");
        }

        public Object getCombitem() {
            return this.combitem;
        }

        public Object getOrderid() {
            return this.orderid;
        }

        public Object getEntryid() {
            return this.entryid;
        }

        public Object getItemid() {
            return this.itemid;
        }

        public Object getUnitid() {
            return this.unitid;
        }

        public Object getAttrid() {
            return this.attrid;
        }

        public BigDecimal getQty() {
            return this.qty;
        }

        public BigDecimal getPrice() {
            return this.price;
        }

        public BigDecimal getAmount() {
            return this.amount;
        }

        public Object getItempic() {
            return this.itempic;
        }
    }
}
