/*
 * Drives a form on which a buyer scores a sales order and reviews its order lines. The order is
 * loaded once from the "orderid" show parameter and kept in a field. The owner's evaluation tags
 * and labels are written into the page cache as key lists, and those lists define extra
 * non-persisted properties in getEntityType and are read back when saving. loadCustomControlMetas
 * adds a score combo, a caption and five clickable stars per tag, plus one checkbox per label, and
 * onGetControl binds those keys to controls. An existing evaluation for the order is shown
 * read-only; otherwise scores start at 5, and the evaluate operation builds and submits a new
 * evaluation record, while line evaluations open in a modal form.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.StringUtils;
import kd.drp.mdr.common.util.EvaluateUtil;
import kd.drp.mdr.common.util.OperationUtil;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrFormPlugin;

import net.sf.json.JSONArray;

/**
 * 订单评分
 */
public class OrderEvaluatePlugin extends MdrFormPlugin {

    /**
     * Prefixes of the dynamic keys: "tag<id>" for a score combo, "label<id>" for a label checkbox
     * or a tag caption, and "star<id>_<n>" for the n-th star. Their lengths (3, 5 and 4) are what
     * the substring calls in click, saveEvalTag and saveEvalLabel strip off.
     */
    private static final String TAG = "tag";
    private static final String LABEL = "label";
    private static final String STAR = "star";
    private static final String EVALTAGFLEX = "evaltagflex";
    private static final String EVALLABELFLEX = "evallabelflex";
    /**
     * Font classes set on the star vectors: solid for stars up to the score, hollow for those
     * above it.
     */
    private static final String SOLID_STAR = "kdfont kdfont-xingxing_shixin";
    private static final String HOLLOW_STAR = "kdfont kdfont-xingxing_xianxing";

    /**
     * Key of the order-line grid; initEntryList rebuilds its rows from the order's itementry.
     */
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Keys of the five picture fields, copied one to one to picture1 through picture5 of the
     * evaluation record when loading and when saving.
     */
    private static final String PICTUREFILD = "picturefield";
    private static final String PICTUREFILD1 = "picturefield1";
    private static final String PICTUREFILD2 = "picturefield2";
    private static final String PICTUREFILD3 = "picturefield3";
    private static final String PICTUREFILD4 = "picturefield4";


    /**
     * Sales order loaded lazily by getOrder. Once set, every later getOrder call returns it as is,
     * and orderEvaluateSubmit also reads it directly.
     */
    private DynamicObject order = null;

    /**
     * Returns the cached order, or loads it by the "orderid" custom parameter with only the header
     * and line fields this form uses. A missing parameter, or an id with no matching order, raises
     * a business exception instead of returning null.
     */
    private DynamicObject getOrder(FormShowParameter param) {
        if (order == null) {
            Object orderId = param.getCustomParam("orderid");
            if (orderId == null)
                throw new KDBizException(ResManager.loadKDString("待评论订单ID为空，请刷新后重试！", "OrderEvaluatePlugin_0", "drp-dpa-formplugin", new Object[0]));
            order = BusinessDataServiceHelper.loadSingle(orderId, "bbc_saleorder",
                    "owner,billno,totalqty,totalorderamount,itementry.id,itementry.isevaluate,itementry.combitem,itementry.item,itementry.ispresent," +
                            "itementry.assistattr,itementry.qty,itementry.unit,itementry.assistqty,itementry.assistunit,itementry.actualtaxprice,itementry.taxamount," +
                            "itementry.entrywarehouse,itementry.entryremark");
            if (order == null) {
                throw new KDBizException(ResManager.loadKDString("订单不存在，请刷新后重试！", "OrderEvaluatePlugin_1", "drp-dpa-formplugin", new Object[0]));
            }
        }
        return order;
    }

    /**
     * Fills the header labels with the owner's name and the bill number. It then writes the
     * owner's tag keys and label keys as JSON arrays into the page cache, under the page id plus
     * "tag" or "label". getEntityType, the default scores and both save methods read these arrays
     * through getEvalTags and getEvalLabels. For an owner whose tags have ids 7 and 9, the tag
     * array is ["tag7","tag9"].
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        //本店拥有者
        DynamicObject order = getOrder(this.getView().getFormShowParameter());
        Object ownerId = order.getDynamicObject("owner").get("id");
        DynamicObject owner =  order.getDynamicObject("owner");
        Label ownertag=this.getControl("owner");
        ownertag.setText(owner.getString("name"));
        Label billnotag=this.getControl("billno");
        billnotag.setText(order.getString("billno"));
        this.addEntryPackageDataListener();
        List<Map<String,Object>> tags = EvaluateUtil.getEvaluateTagsByOwnerId(ownerId);
        // With no tags the tag list is cached empty, and the labels below are still read and
        // cached, so getEntityType registers the properties of the label checkboxes.
        if(tags==null) tags = new ArrayList<>();
        JSONArray tagids = new JSONArray();
        for(int i=0;i<tags.size();i++){
            Map<String,Object> tag = tags.get(i);
            tagids.add(TAG+tag.get("id"));
        }
        String pageid = this.getView().getPageId();
        this.getPageCache().put(pageid+TAG, tagids.toString());
        //本店标签
        List<Map<String,Object>> labels = EvaluateUtil.getEvaluateLabelsByOwnerId(ownerId);
        // Without labels, nothing is cached under the label key, so getEvalLabels yields an empty
        // array and no checkbox properties are registered or saved.
        if(labels==null||labels.isEmpty()) return ;
        JSONArray labelids = new JSONArray();
        for(int i=0;i<labels.size();i++){
            Map<String,Object> label = labels.get(i);
            labelids.add(LABEL+label.get("id"));
        }
        this.getPageCache().put(pageid+LABEL, labelids.toString());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the closing of the line-evaluation dialog opened by toItemEvaluate leads here. The
        // listener is added again and the grid rows are rebuilt from the order that getOrder
        // returns, then the grid is refreshed.
        if ("toitemevaluate".equals(e.getActionId())) {
            this.addEntryPackageDataListener();
            //重新加载分录
            DynamicObject order = this.getOrder(this.getView().getFormShowParameter());
            this.initEntryList(order);
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * Registers a cell-formatting listener on the line grid. For operation-column cells,
     * "toitemevaluate" is shown only when the row's isevaluate is "0", and "viewitemevaluate" only
     * when it is "1"; any other value hides both.
     */
    private void addEntryPackageDataListener() {
        //分录操作列：按是否已评价显示评价或查看评价
        EntryGrid entryentity = this.getView().getControl(ENTRYENTITY);
        entryentity.addPackageDataListener(evt -> {
            Object formatValue = evt.getFormatValue();
            Object source = evt.getSource();
            DynamicObject rowData = evt.getRowData();
            // Cells of other types pass through unchanged; for an operation column, the format
            // value is its list of items.
            if (source instanceof OperationColumn) {
                List<OperationColItem> items = (List<OperationColItem>) formatValue;
                for (OperationColItem item : items) {
                    String isevaluate = rowData.getString("isevaluate");
                    if (item.getOperationKey().equals("toitemevaluate")) {
                        item.setVisible("0".equals(isevaluate));
                    }
                    if (item.getOperationKey().equals("viewitemevaluate")) {
                        item.setVisible("1".equals(isevaluate));
                    }
                }
            }

        });

    }

    /**
     * Fills the grid, then checks for an evaluation whose billnumber equals this order's id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject order = this.getOrder(this.getView().getFormShowParameter());
        this.initEntryList(order);
        // 如果存在评价，则显示评价内容
        QFilter qFilter = new QFilter("billnumber", "=", order.get("id"));
        boolean exists = QueryServiceHelper.exists("mdr_bill_evaluate_manage", qFilter.toArray());
        // An existing evaluation is replayed read-only. The "hasevaluat" flag keeps onGetControl
        // from attaching star click listeners, and the content and pictures are copied back.
        // Stored labels are ticked, and stored grades set both the combo and the star fonts. The
        // submit button is hidden, and the content, label and picture areas are disabled.
        if (exists) {
            this.getPageCache().put("hasevaluat", "true");
            DynamicObject orderEvaluate = BusinessDataServiceHelper.loadSingle("mdr_bill_evaluate_manage",
                    "id,evaluatecontent,picture1,picture2,picture3,picture4,picture5,evaluatelabels.fbasedataid,evaluatelabels.fbasedataid_id,entryentity.evaluatenumber,entryentity.evaluategrade",
                    qFilter.toArray());
            //设置基本数据
            this.setValue("evaluatecontent", orderEvaluate.get("evaluatecontent"));
            this.setValue(PICTUREFILD, orderEvaluate.get("picture1"));
            this.setValue(PICTUREFILD1, orderEvaluate.get("picture2"));
            this.setValue(PICTUREFILD2, orderEvaluate.get("picture3"));
            this.setValue(PICTUREFILD3, orderEvaluate.get("picture4"));
            this.setValue(PICTUREFILD4, orderEvaluate.get("picture5"));
            //设置本店标签

            DynamicObjectCollection evaluatelabels = orderEvaluate.getDynamicObjectCollection("evaluatelabels");
            for (DynamicObject evaluatelabel : evaluatelabels) {
                Object labelId = evaluatelabel.get("fbasedataid_id");
                Control label = this.getControl(LABEL + labelId);
                // When no control is found for a stored label, that label is skipped.
                if (label != null) {
                    this.setValue(label.getKey(), true);
                }
            }
            //标签评分
            DynamicObjectCollection tagsentrys = orderEvaluate.getDynamicObjectCollection("entryentity");

            for (DynamicObject tagsentry : tagsentrys) {
                // Each stored grade row points to its tag's content record, and the tag's score
                // combo is keyed by that record's id.
                DynamicObject evaluateTag = tagsentry.getDynamicObject("evaluatenumber");
                String tagId = evaluateTag.get("id").toString();
                BigDecimal evaluategrade = tagsentry.getBigDecimal("evaluategrade");
                Control tagControl = this.getControl(TAG + tagId);
                if (tagControl != null) {
                    this.setValue(tagControl.getKey(), evaluategrade.toString());
                    // For a stored grade of 3, stars 1 to 3 get the solid class and stars 4 and 5
                    // the hollow one; intValue drops any fraction of the grade.
                    for (int i = 1; i <= 5; i++) {
                        String starKey = STAR + tagId + "_" + i;
                        Vector v = this.getControl(starKey);
                        if (i <= evaluategrade.intValue()) {
                            v.setFontClass(SOLID_STAR);
                        } else {
                            v.setFontClass(HOLLOW_STAR);
                        }
                    }
                }

            }

            //隐藏提交按钮，设置控件，不能修改
            this.setDisVisible(new String[]{"bar_submit"});
            this.setUnEnable(new String[]{"evaluatecontent"});
            this.setUnEnable(new String[]{EVALLABELFLEX});
            this.setUnEnable(new String[]{"evalpicflex"});
        } else {
            //设置默认分数
            JSONArray evalTags = this.getEvalTags();
            // For a new evaluation, every cached tag score starts at "5", matching the five solid
            // stars that createTagStar draws by default.
            for (Object tag : evalTags) {
                String id = tag.toString();
                this.setValue(id, "5");
            }
        }

    }

    /**
     * 初始化订单分录
     **/
    private void initEntryList(DynamicObject order) {
        // Clears the grid first, so repeated calls such as the one from closedCallBack do not add
        // rows twice. Row i then receives the fields of order line i, and an order with no lines
        // leaves the grid empty.
        this.getModel().deleteEntryData(ENTRYENTITY);
        DynamicObjectCollection itementry = order.getDynamicObjectCollection("itementry");
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, itementry.size());
        for (int i = 0; i < itementry.size(); i++) {
            DynamicObject entry = itementry.get(i);
            this.setValue("entryid", entry.get("id"), i);
            this.setValue("isevaluate", entry.get("isevaluate"), i);
            this.setValue("combitem", entry.get("combitem"), i);
            this.setValue("item", entry.get("item"), i);
            this.setValue("ispresent", entry.get("ispresent"), i);
            this.setValue("assistattr", entry.get("assistattr"), i);
            this.setValue("qty", entry.get("qty"), i);
            this.setValue("unit", entry.get("unit"), i);
            this.setValue("assistqty", entry.get("assistqty"), i);
            this.setValue("assistunit", entry.get("assistunit"), i);
            this.setValue("actualtaxprice", entry.get("actualtaxprice"), i);
            this.setValue("taxamount", entry.get("taxamount"), i);
            this.setValue("entrywarehouse", entry.get("entrywarehouse"), i);
            this.setValue("entryremark", entry.get("entryremark"), i);
        }
    }

    /**
     * 动态页面
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The source of this event is the form's show parameter, from which getOrder reads the
        // order id.
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        //本店拥有者
        DynamicObject order = this.getOrder(showParameter);
        Object ownerId = order.getDynamicObject("owner").get("id");
        //创建动态的评分标签
        FlexPanelAp tagap = this.createEvalTagsAp(ownerId);
        // Each panel's items are attached to the existing container with the matching id
        // (evaltagflex or evallabelflex). A null panel means the owner has no tags or no labels,
        // and then nothing is added.
        if (tagap != null) {
            Map<String, Object> mapHead = new HashMap<>();
            mapHead.put("id", EVALTAGFLEX);
            mapHead.put("items", tagap.createControl().get("items"));
            e.getItems().add(mapHead);
        }
        //创建动态的本店标签
        FlexPanelAp labelap = this.createEvalLabelsAp(ownerId);
        if (labelap != null) {
            Map<String, Object> mapHead = new HashMap<>();
            mapHead.put("id", EVALLABELFLEX);
            mapHead.put("items", labelap.createControl().get("items"));
            e.getItems().add(mapHead);
        }
    }

    /**
     * 评分和用户标签字段自定义！
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies control objects for dynamic keys that have no static metadata: a combo editor
        // for "tag" keys, a field editor for "label" keys and a vector for "star" keys.
        super.onGetControl(e);
        String key = e.getKey();
        if (key.startsWith(TAG)) {
            ComboEdit co = new ComboEdit();
            co.setKey(key);
            co.setView(this.getView());
            e.setControl(co);
        }
        if (key.startsWith(LABEL)) {
            FieldEdit fe = new FieldEdit();
            fe.setKey(key);
            fe.setView(this.getView());
            e.setControl(fe);
        }
        if (key.startsWith(STAR)) {
            Vector star = new Vector();
            star.setKey(key);
            star.setView(this.getView());
            e.setControl(star);
            // Stars get a click listener only while the page cache holds no "hasevaluat" flag of
            // "true", so a replayed evaluation cannot be re-scored.
            String hasevaluat = this.getPageCache().get("hasevaluat");
            if (StringUtils.isEmpty(hasevaluat) || !"true".equals(hasevaluat)) {
                star.addClickListener(this);
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        // Turns a click on a star into a score for its tag.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.startsWith(STAR)) {
            // For the key "star42_3", split gives "star42" and "3", so the id is "42" and the
            // index is 3. "tag42" is then set to 3, stars 1 to 3 turn solid, and stars 4 and 5
            // turn hollow. The parsing requires that the id itself contains no underscore.
            String[] split = key.split("_");
            String id = split[0].substring(4, split[0].length());
            Integer index = Integer.valueOf(split[1]);
            this.setValue(TAG + id, index);
            for (int i = 1; i <= 5; i++) {
                String starKey = STAR + id + "_" + i;
                Vector v = this.getControl(starKey);
                if (i <= index) {
                    v.setFontClass(SOLID_STAR);
                } else {
                    v.setFontClass(HOLLOW_STAR);
                }
            }

        }
    }

    /**
     * 数据模型
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Extends a clone of the form's entity type with one non-persisted property per cached
        // key, so setValue and getValue work on the dynamic controls. Tag keys become combo
        // properties with a default of "5", and label keys become boolean properties with a
        // default of true. Keys already in the field map are left as they are, so no key is
        // registered twice.
        super.getEntityType(e);
        final MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The original entity type is cloned rather than changed; a clone failure is wrapped
            // in a platform exception.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        Map<String, IDataEntityProperty> fieldmap = newMainType.getAllFields();
        //根据Ap注册属性
        //标签评分
        JSONArray tagids = this.getEvalTags();
        for (int i = 0; i < tagids.size(); i++) {
            String id = tagids.get(i).toString();
            if (fieldmap.get(id) == null) {
                ComboProp prop = new ComboProp();
                prop.setName(id);
                prop.setDbIgnore(true);
                prop.setDefaultValue("5");
                fieldmap.put(id, prop);
                newMainType.registerSimpleProperty(prop);
            }
        }
        //本店标签
        JSONArray labelids = this.getEvalLabels();
        for (int i = 0; i < labelids.size(); i++) {
            String id = (String) labelids.get(i);
            if (fieldmap.get(id) == null) {
                BooleanProp prop = new BooleanProp();
                prop.setName(id);
                prop.setDbIgnore(true);
                prop.setDefaultValue(true);
                fieldmap.put(id, prop);
                newMainType.registerSimpleProperty(prop);
            }
        }

        e.setNewEntityType(newMainType);
    }

    /**
     * Reads the cached tag-key array for this page. When nothing is cached, it returns an empty
     * array rather than null.
     */
    private JSONArray getEvalTags() {
        String pageid = this.getView().getPageId();
        String tags = this.getPageCache().get(pageid + TAG);
        JSONArray array = new JSONArray();
        if (tags != null) {
            array = JSONArray.fromObject(tags);
        }
        return array;
    }

    /**
     * Reads the cached label-key array for this page. When nothing is cached, it returns an empty
     * array rather than null.
     */
    private JSONArray getEvalLabels() {
        String pageid = this.getView().getPageId();
        String labels = this.getPageCache().get(pageid + LABEL);
        JSONArray array = new JSONArray();
        if (labels != null) {
            array = JSONArray.fromObject(labels);
        }
        return array;
    }


    /**
     * Adds one entry row per tag, holding the tag's content record and its grade, then stores the
     * rounded mean as the overall grade. With no tags, the overall grade is set to 5 and no rows
     * are added.
     */
    private void saveEvalTag(DynamicObject eval) {
        BigDecimal evalutategrade = BigDecimal.ZERO;
        JSONArray tagids = this.getEvalTags();
        if (tagids.isEmpty()) {
            eval.set("evalutategrade", 5);
            return;
        }
        for (int i = 0; i < tagids.size(); i++) {
            DynamicObject entry = eval.getDynamicObjectCollection("entryentity").addNew();
            String number = tagids.get(i).toString();
            // substring(3) removes the "tag" prefix, leaving the content id.
            entry.set("evaluatenumber", this.getEvaluateContentById(number.substring(3, number.length())));
            // The combo value is read as a String, so each tag's model value must hold a numeric
            // string such as "4".
            BigDecimal grade = new BigDecimal((String) this.getValue(number));
            evalutategrade = evalutategrade.add(grade);
            entry.set("evaluategrade", grade);
        }
        // Scores 5, 4 and 4 sum to 13, and 13 divided by 3 is 4.33, stored as 4. Scores 4 and 5
        // give 4.5, which rounds half up to 5. A zero sum skips the division and stays 0.
        if (evalutategrade.compareTo(BigDecimal.ZERO)!=0) evalutategrade = evalutategrade.divide(new BigDecimal(tagids.size()), 0, RoundingMode.HALF_UP);
        eval.set("evalutategrade", evalutategrade);
    }

    /**
     * Adds a label row only for checkboxes whose value is true. Each "label<id>" key is resolved
     * to its content record after the five-character prefix is removed. With no cached labels,
     * nothing is added.
     */
    private void saveEvalLabel(DynamicObject eval) {
        JSONArray labelids = this.getEvalLabels();
        if (labelids.isEmpty()) return;
        for (int i = 0; i < labelids.size(); i++) {
            String number = labelids.getString(i);
            // getEntityType gives each label property a default of true, so a checkbox the user
            // never touches counts as ticked.
            if ((Boolean) this.getModel().getValue(number)) {
                DynamicObject entry = eval.getDynamicObjectCollection("evaluatelabels").addNew();
                DynamicObject label = this.getEvaluateContentById(number.substring(5, number.length()));
                entry.set("fbasedataid", label);
                entry.set("fbasedataid_id", label.get("id"));
            }
        }
    }

    /**
     * Builds the panel of label checkboxes for the owner, one per label in list order. Returns
     * null when the owner has no labels.
     */
    private FlexPanelAp createEvalLabelsAp(Object ownerId) {
        List<Map<String, Object>> labels = EvaluateUtil.getEvaluateLabelsByOwnerId(ownerId);
        if (labels == null || labels.isEmpty())
            return null;

        FlexPanelAp evallabelflex = new FlexPanelAp();
        evallabelflex.setKey("headevallabelflex");
        JSONArray labelids = new JSONArray();
        for (int i = 0; i < labels.size(); i++) {
            Map<String, Object> label = labels.get(i);
            FieldAp field = this.createLabelField(label.get("id").toString(), (String) label.get("name"));
            evallabelflex.getItems().add(field);
            labelids.add(LABEL + label.get("id"));
        }
        return evallabelflex;
    }

    /**
     * Checkbox for one label, keyed "label<id>" so that onGetControl, getEntityType and
     * saveEvalLabel all find it. It starts ticked and shows the label name beside it in a 120px
     * cell.
     */
    private FieldAp createLabelField(String id, String name) {
        FieldAp field = new FieldAp();
        CheckBoxField co = new CheckBoxField();
        co.setKey(LABEL + id);
        co.setMustInput(true);
        co.setName(new LocaleString(name));
        co.setDefValue(true);
        co.setShowStyle(1);

        field.setId(LABEL + id);
        field.setKey(LABEL + id);
        field.setField(co);
        field.setName(new LocaleString(name));
        field.setLabelDirection("h");
        field.setWidth(new LocaleString("120px"));
        field.setLabelWidth(new LocaleString("120px"));
        field.setComboShowStyle(0);
        field.setComboShowType((byte) 0);
        field.setFireUpdEvt(true);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("0px");
        margin.setLeft("20px");
        style.setMargin(margin);
        field.setStyle(style);

        return field;
    }

    /**
     * Builds the scoring panel. For each tag, in list order, it adds the score combo, a caption
     * with the tag's name, then five stars numbered 1 to 5. Returns null when the owner has no
     * tags.
     */
    private FlexPanelAp createEvalTagsAp(Object ownerId) {
        List<Map<String, Object>> tags = EvaluateUtil.getEvaluateTagsByOwnerId(ownerId);
        if (tags == null || tags.isEmpty()) return null;
        FlexPanelAp evaltagflex = new FlexPanelAp();
        evaltagflex.setKey("headevaltagflex");
        JSONArray tagids = new JSONArray();
        for (int i = 0; i < tags.size(); i++) {
            Map<String, Object> tag = tags.get(i);
            FieldAp field = this.createTagField(tag.get("id").toString(), (String) tag.get("name"));
            evaltagflex.getItems().add(field);
            tagids.add(TAG + tag.get("id"));
            LabelAp label = this.createTagLabel(tag.get("id").toString(), (String) tag.get("name"));
            evaltagflex.getItems().add(label);

            for (int j = 1; j <= 5; j++) {
                VectorAp v = this.createTagStar(tag.get("id").toString(), (String) tag.get("name"), j);
                evaltagflex.getItems().add(v);
            }

        }
        return evaltagflex;
    }

    /**
     * One star keyed "star<id>_<j>", the key format that click parses. It starts solid, so an
     * untouched tag shows five stars, matching the default score of 5.
     */
    private VectorAp createTagStar(String id, String name, int j) {
        VectorAp v = new VectorAp();
        v.setfontClass(SOLID_STAR);
        v.setId(STAR + id + "_" + j);
        v.setKey(STAR + id + "_" + j);
        v.setClickable(true);
        v.setForeColor("#ffaa56");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("0px");
        margin.setLeft("3px");
        style.setMargin(margin);
        v.setStyle(style);
        return v;
    }

    /**
     * Caption showing the tag's name; its key uses the "label" prefix with the tag's id.
     */
    private LabelAp createTagLabel(String id, String name) {
        LabelAp label = new LabelAp();
        label.setName(new LocaleString(name));
        label.setId(LABEL + id);
        label.setKey(LABEL + id);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("0px");
        margin.setLeft("30px");
        margin.setRight("5px");
        style.setMargin(margin);
        label.setStyle(style);
        return label;
    }

    /**
     * Score combo keyed "tag<id>", with choices "1" to "5" and a default of "5". Clicking a star
     * sets its value.
     */
    private FieldAp createTagField(String id, String name) {
        FieldAp field = new FieldAp();
        ComboField co = new ComboField();
        co.setItems(this.buildComboItems());
        co.setKey(TAG + id);
        co.setDefValue("5");
        co.setMustInput(true);
        field.setId(TAG + id);
        field.setKey(TAG + id);
        field.setField(co);
        field.setName(new LocaleString(name));
        field.setLabelDirection("h");
        field.setWidth(new LocaleString("150px"));
        field.setLabelWidth(new LocaleString("160px"));
        field.setComboShowStyle(0);
        field.setComboShowType((byte) 0);
        field.setFireUpdEvt(true);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("0px");
        margin.setLeft("20px");
        style.setMargin(margin);
        field.setStyle(style);
        field.setVisible("");
        return field;
    }

    /**
     * Builds the five combo choices, whose values and captions are "1" to "5".
     */
    private List<ComboItem> buildComboItems() {
        List<ComboItem> list = new ArrayList<>(16);
        for (int i = 1; i <= 5; i++) {
            ComboItem item = new ComboItem();
            String value = String.valueOf(i);
            item.setCaption(new LocaleString(value));
            item.setValue(value);
            list.add(item);
        }
        return list;
    }

    /**
     * Routes the three form operations to their handlers before they run; other operation keys get
     * no extra handling here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opKey = this.getOpKey(e);
        switch (opKey) {
            case "toitemevaluate":
                this.toItemEvaluate();
                break;
            case "evaluate":
                this.orderEvaluateSubmit();
                break;
            case "viewitemevaluate":
                this.toViewEvaluate();
                break;
        }
    }

    /**
     * Collects the entered content and pictures, builds a new evaluation record linked to the
     * order, fills in the label and tag-grade rows, numbers the record by the code rule and
     * submits it.
     */
    private void orderEvaluateSubmit() {
        //评论内容
        Object evaluatecontent = this.getValue("evaluatecontent");
        //晒图1-5
        Object picture1 = this.getValue(PICTUREFILD);
        Object picture2 = this.getValue(PICTUREFILD1);
        Object picture3 = this.getValue(PICTUREFILD2);
        Object picture4 = this.getValue(PICTUREFILD3);
        Object picture5 = this.getValue(PICTUREFILD4);
        //保存评论
        DynamicObject orderEvaluate = BusinessDataServiceHelper.newDynamicObject("mdr_bill_evaluate_manage");
        // Uses the order already held in the field. Only when the field is still null is a smaller
        // order record loaded by the same id.
        DynamicObject saleorder = this.order;
        if (saleorder == null) {
            Object orderId = this.getView().getFormShowParameter().getCustomParam("orderid");
            saleorder = BusinessDataServiceHelper.loadSingle(orderId, "mdr_order_f7", "id,number,totalqty,totalorderamount");
        }
        orderEvaluate.set("billnumber", saleorder);
        orderEvaluate.set("goodqty", saleorder.get("totalqty"));
        orderEvaluate.set("amount", saleorder.get("totalorderamount"));
        orderEvaluate.set("billstatus", "A");
        orderEvaluate.set("creator", UserUtil.getUserID());
        orderEvaluate.set("createtime", new Date());
        orderEvaluate.set("evaluateshoworhide", "1");//显示
        orderEvaluate.set("evaluatecontent", evaluatecontent);
        // Label rows and tag grades are added before the bill number is generated, so the record
        // is fully filled when it is handed to the code rule service.
        this.saveEvalLabel(orderEvaluate);
        this.saveEvalTag(orderEvaluate);
        orderEvaluate.set("evaluatetype", "0");//一般评论

        orderEvaluate.set("picture1", picture1);
        orderEvaluate.set("picture2", picture2);
        orderEvaluate.set("picture3", picture3);
        orderEvaluate.set("picture4", picture4);
        orderEvaluate.set("picture5", picture5);

        orderEvaluate.set("replystatus", "0");//回复状态-
        String number = CodeRuleServiceHelper.getNumber("mdr_bill_evaluate_manage", orderEvaluate, null);
        orderEvaluate.set("billno", number);

        // Runs the submit operation on the new record; on success the user sees a notification and
        // the form closes.
        OperationResult result = OperationUtil.invokeOperation(orderEvaluate, "submit");
        // On failure the form stays open and shows the operation's message.
        if (result.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "OrderEvaluatePlugin_2", "drp-dpa-formplugin", new Object[0]));
            this.getView().close();
        } else {
            this.getView().showErrorNotification(result.getMessage());
        }


    }

    /**
     * 查询评论内容
     */
    protected DynamicObject getEvaluateContentById(Object id) {
        // Both tag ids and label ids are resolved against the evaluation-content entity by primary
        // key.
        return BusinessDataServiceHelper.loadSingle(id, "mdr_evaluate_content");
    }


    /**
     * 物品评论
     */
    protected void toItemEvaluate() {
        EntryGrid entry = this.getControl(ENTRYENTITY);
        // Uses the grid's focused row as the line to evaluate. A row with no item opens nothing.
        int i = entry.getEntryState().getFocusRow();
        Map<String, Object> map = new HashMap<>();
        map.put("orderid", this.getView().getFormShowParameter().getCustomParam("orderid"));
        map.put("entryid", this.getValue("entryid", i));
        DynamicObject combitem = (DynamicObject) this.getValue("combitem", i);
        map.put("combitem", combitem);
        DynamicObject item = (DynamicObject) this.getValue("item", i);
        if (item == null) {
            return;
        }
        map.put("itemid", item.getPkValue());
        DynamicObject unit = (DynamicObject) this.getValue("unit", i);
        // A missing unit or attribute is passed as 0.
        map.put("unitid", unit == null ? 0 : unit.getPkValue());
        map.put("qty", this.getValue("qty", i));
        DynamicObject assistattr = (DynamicObject) this.getValue("assistattr", i);
        map.put("attrid", assistattr == null ? 0 : assistattr.getPkValue());
        map.put("price", this.getValue("actualtaxprice", i));
        map.put("amount", this.getValue("taxamount", i));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bbc_item_evaluate_edit");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback with action "toitemevaluate" makes closedCallBack rebuild the grid
        // after the dialog closes.
        parameter.setCloseCallBack(new CloseCallBack(this, "toitemevaluate"));
        parameter.setCustomParams(map);
        this.getView().showForm(parameter);

    }

    /**
     * 查看评论
     */
    protected void toViewEvaluate() {
        EntryGrid entry = this.getControl(ENTRYENTITY);
        // Finds the stored evaluation of the focused line by its entry id and opens it in the same
        // edit form. No close callback is set, so the grid is not rebuilt afterwards.
        int i = entry.getEntryState().getFocusRow();
        Map<String, Object> map = new HashMap<>();
        Object evalid = EvaluateUtil.getItemEvaluateIDByEntryId(this.getValue("entryid", i));
        map.put("evalid", evalid);
        map.put("itemid", ((DynamicObject) this.getValue("item", i)).getPkValue());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bbc_item_evaluate_edit");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(map);
        this.getView().showForm(parameter);

    }


}
