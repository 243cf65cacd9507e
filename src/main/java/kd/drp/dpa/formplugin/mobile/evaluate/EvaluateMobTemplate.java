/*
 * Builds and runs a mobile evaluation form whose rating items and label buttons are generated in
 * code. The create methods return layout metadata: for each rating item a five-option combo keyed
 * tag<id>, a label and five stars keyed star<id>_<n>, and for each label a button keyed
 * button<id>. onGetControl supplies runtime controls for those keys, getEntityType adds an
 * unstored combo property for each key listed in the page cache, and click keeps stars and combo
 * values in step and toggles label rows. Image uploads and removals add and delete rows of the
 * picturelist entry.
 */
package kd.drp.dpa.formplugin.mobile.evaluate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.url.UrlService;
import kd.drp.mdr.common.StringUtils;
import kd.drp.mdr.formplugin.MdrFormMobPlugin;
import kd.drp.mdr.mobile.MobileControlUtils;

import net.sf.json.JSONArray;

public abstract  class EvaluateMobTemplate extends MdrFormMobPlugin implements UploadListener {
    /**
     * Key prefixes for generated controls; onGetControl, getEntityType and click recognise
     * generated controls only by these prefixes, so keys built elsewhere must use them.
     */
    protected static final String TAG = "tag";
    protected static final String STAR = "star";
    protected static final String BUTTON = "button";

    protected static final String EVALTAGFLEX = "evaltagflex";
    protected static final String EVALBUTTONFLEX = "evalbuttonflex";

    //已选为实心星
    protected static final String SOLID_STAR = "kdfont kdfont-xingxing_shixin";
    //未选择为空心星
    protected static final String HOLLOW_STAR = "kdfont kdfont-xingxing_xianxing";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ImageList imageList = this.getControl("imagelistap");
        imageList.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Rows are created first so that url i is written into the row at indexes[i]; each address
        // is expanded to a full image url before it is stored.
        int[] indexes = this.getModel().batchCreateNewEntryRow("picturelist", urls.length);
        this.getView().sendFormAction(this.getView());
        for (int i = 0; i < urls.length; i++) {
            Object url = urls[i];
            int index = indexes[i];
            this.setValue("picture", UrlService.getImageFullUrl(url.toString()), index);
        }
    }

    @Override
    public void remove(UploadEvent evt) {
        Object[] indexes = evt.getIndexes();
        // Rows are deleted from the highest index down, so each delete leaves the rows still to
        // be deleted where they were.
        Arrays.sort(indexes, Collections.reverseOrder());
        for (Object object : indexes) {
            this.getModel().deleteEntryRow("picturelist", (Integer)object);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // The three checks are separate ifs, but no key can start with more than one of these
        // prefixes, so at most one control is set; any key with one of these prefixes is claimed
        // here, whatever declared it.
        if(key.startsWith(TAG)){
            ComboEdit combo = new ComboEdit();
            combo.setKey(key);
            combo.setView(this.getView());
            e.setControl(combo);
        }
        if(key.startsWith(STAR)){
            Vector star = new Vector();
            star.setKey(key);
            star.setView(this.getView());
            e.setControl(star);
            // In view mode stars get no click listener, so the displayed rating cannot be changed
            // by tapping.
            if (!isView()) {
                star.addClickListener(this);
            }
        }
        if(key.startsWith(BUTTON)){
            Button button = new Button();
            button.setKey(key);
            button.setView(this.getView());
            if (!isView()) {
                button.addClickListener(this);
            }
            e.setControl(button);
        }
    }

    /**
     * 创建评价项流式布局
     * @param tags 评价项目
     * @return
     */
    protected FlexPanelAp createEvalTagsAp(List<Map<String, Object>> tags) {
        FlexPanelAp evaltagflex = new FlexPanelAp();
        // With null or empty input the panel holds only the placeholder label notag, and no tag,
        // star or label keys are laid out.
        evaltagflex.setKey("head" + EVALTAGFLEX);
        if (tags == null || tags.isEmpty()) {
            evaltagflex.getItems().add(createNoContentLabel("notag", ResManager.loadKDString("无评价项", "EvaluateMobTemplate_0", "drp-dpa-formplugin", new Object[0])));
            return evaltagflex;
        }
        JSONArray tagids = new JSONArray();
        for (int i = 0; i < tags.size(); i++) {
            Map<String, Object> tag = tags.get(i);
            FlexPanelAp singleTagevaltagflex = new FlexPanelAp();
            //添加新的整体容器
            singleTagevaltagflex.setWidth(new LocaleString("40%"));
            // Each tag map must carry a non-null id, since it is turned into keys with toString;
            // for id 12 the row is singlehead12 holding singletag12 (combo tag12 and label12, 40%)
            // and singlestar12 (star12_1 to star12_5, 60%).
            singleTagevaltagflex.setKey("singletag" + tag.get("id"));
            singleTagevaltagflex.setShrink(0);
            FieldAp field = createTagField(tag.get("id").toString(), (String) tag.get("name"));
            singleTagevaltagflex.getItems().add(field);
            tagids.add(TAG + tag.get("id"));
            LabelAp label = createTagLabel(tag.get("id").toString(), (String) tag.get("name"));
            singleTagevaltagflex.getItems().add(label);
            FlexPanelAp singleStarevaltagflex = new FlexPanelAp();
            singleStarevaltagflex.setKey("singlestar" + tag.get("id"));
            singleStarevaltagflex.setShrink(0);
            singleStarevaltagflex.setWidth(new LocaleString("60%"));
            // Stars are numbered 1 to 5, the same range as the combo options, so star n stands for
            // rating n.
            for (int j = 1; j <= 5; j++) {
                VectorAp v = createTagStar(tag.get("id").toString(), (String) tag.get("name"), j);
                singleStarevaltagflex.getItems().add(v);
            }
            FlexPanelAp singleevaltagflex = new FlexPanelAp();
            singleevaltagflex.setWidth(new LocaleString("50%"));
            singleevaltagflex.setKey("singlehead"+tag.get("id"));
            singleevaltagflex.setShrink(0);
            singleevaltagflex.setGrow(0);
            singleevaltagflex.setAlignItems("center");
            Style style=new Style();
            Margin margin = new Margin();
            margin.setTop("8px");
            style.setMargin(margin);
            singleevaltagflex.setStyle(style);
            singleevaltagflex.getItems().add(singleTagevaltagflex);
            singleevaltagflex.getItems().add(singleStarevaltagflex);
            evaltagflex.getItems().add(singleevaltagflex);
        }
        return evaltagflex;
    }
    /**
     * 创建评价标签流式布局
     * @param labels 评价标签
     * @return
     */
    protected FlexPanelAp createEvalButtonsAp(List<Map<String, Object>> labels) {
        FlexPanelAp evalbuttonApFlex = new FlexPanelAp();
        // The placeholder label nolabel replaces the buttons when there are no labels; otherwise
        // one button is added per label map, in list order.
        evalbuttonApFlex.setKey("head" + EVALBUTTONFLEX);
        if (labels == null || labels.isEmpty()) {
            evalbuttonApFlex.getItems().add(createNoContentLabel("nolabel", ResManager.loadKDString("无评价标签", "EvaluateMobTemplate_1", "drp-dpa-formplugin", new Object[0])));
            return evalbuttonApFlex;
        }
        JSONArray labelids = new JSONArray();
        for (int i = 0; i < labels.size(); i++) {
            Map<String, Object> label = labels.get(i);
            ButtonAp buttonfield = createButtonField(label.get("id").toString(), (String) label.get("name"));
            evalbuttonApFlex.getItems().add(buttonfield);
            labelids.add("BUTTON" + label.get("id"));
        }
        return evalbuttonApFlex;
    }

    /**
     * 创建每一个评价项目的每个星标
     * @param id 评价项目ID
     * @param name 评价项目名称
     * @param j 星标的序号
     * @return
     */
    protected VectorAp createTagStar(String id, String name, int j){
        VectorAp v = new VectorAp();
        // Every star starts solid, matching the combo default of 5; click switches stars between
        // solid and hollow afterwards.
        v.setfontClass(SOLID_STAR);
        // Id and key are star<id>_<j>, e.g. star12_3; click splits this at the underscore to get
        // back 12 and 3, so an item id must not itself contain an underscore.
        v.setId(STAR + id + "_" + j);
        v.setKey(STAR + id + "_" +  j);
        v.setClickable(true);
        v.setForeColor("#ffaa56");
        v.setFontSize(13);
        Style style=new Style();
        Margin margin = new Margin();
        margin.setBottom("0px");
        margin.setLeft("5px");
        style.setMargin(margin);
        v.setStyle(style);
        return v;
    }

    /**
     * 创建每一个评价项目的Label
     * @param id 评价项目ID
     * @param name 评价项目名称
     * @return
     */
    protected LabelAp createTagLabel(String id, String name){
        LabelAp label = new LabelAp();
        label.setName(new LocaleString(name));
        label.setId("label"+id);
        label.setKey("label"+id);
        label.setFontSize(13);
        Style style=new Style();
        label.setStyle(style);
        return label;
    }

    /**
     * 创建每一个评价项目的字段（包括名称与字段）
     * @param id 评价项目ID
     * @param name 评价项目名称
     * @return
     *
     */
    protected FieldAp createTagField(String id, String name){
        FieldAp field = new FieldAp();
        ComboField combo = new ComboField();
        combo.setItems(buildComboItems());
        // The combo key tag<id> is the same key getEntityType registers as a property and click
        // writes the rating into; with default 5 and input required, every item starts rated five.
        combo.setKey(EvaluateMobTemplate.TAG + id);
        combo.setDefValue("5");
        combo.setMustInput(true);
        field.setId(EvaluateMobTemplate.TAG + id);
        field.setKey(EvaluateMobTemplate.TAG + id);
        field.setField(combo);
        field.setName(new LocaleString(name));
        field.setLabelDirection("h");
        field.setWidth(new LocaleString("150px"));
        field.setLabelWidth(new LocaleString("160px"));
        field.setComboShowStyle(0);
        field.setComboShowType(0);
        field.setFireUpdEvt(true);
        Style style=new Style();
        Margin margin = new Margin();
        margin.setBottom("0px");
        margin.setLeft("20px");
        style.setMargin(margin);
        field.setStyle(style);
        field.setVisible("");
        return field;
    }

    /**
     * 构造评价项目可选项
     * @return
     */
    protected List<ComboItem> buildComboItems(){
        List<ComboItem> list = new ArrayList<ComboItem>(16);
        // Options 1 to 5 use the number as both caption and stored value, so the values are the
        // strings "1" to "5".
        for(int i = 1; i <= 5; i++){
            ComboItem item = new ComboItem();
            String value = String.valueOf(i);
            item.setCaption(new LocaleString(value));
            item.setValue(value);
            list.add(item);
        }
        return list;
    }

    /**
     * 创建每一个标签的按钮
     * @param id 标签ID
     * @param name 标签名称
     * @return
     */
    protected ButtonAp createButtonField(String id, String name){
        ButtonAp button = new ButtonAp();
        // Key button<id>, e.g. button7; click strips the prefix and parses 7 as a Long, so label
        // ids must be numeric.
        button.setKey(EvaluateMobTemplate.BUTTON + id);
        button.setName(new LocaleString(name));
        button.setHeight(new LocaleString("28px"));
        button.setFontSize(11);
        button.setTextAlign("center");
        button.setForeColor("#666666");
        button.setRadius("100px");
        Style buttonstyle = new Style();
        Margin buttonmargin = new Margin();
        buttonmargin.setRight("12px");
        buttonmargin.setTop("15px");
        buttonstyle.setMargin(buttonmargin);
        button.setStyle(buttonstyle);
        return button;
    }

    /**
     * 无内容Label
     *
     * @param id
     * @param text
     * @return
     */
    protected LabelAp createNoContentLabel(String id, String text) {
        LabelAp label = new LabelAp();
        label.setId(id);
        label.setKey(id);
        label.setName(new LocaleString(text));
        label.setFontSize(15);
        label.setForeColor("#E5E5E5");
        return label;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        //首先，从事件参数中获取原始实体对象（即不带自定义属性的实体）。
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        //然后，调用Clone方法拷贝一个新的对象用于自定义属性，防止原有的实体对象遭到破坏。
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // 如果报错则抛出异常。
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        //最后向新建的实体对象中添加一个通过代码创建的属性即可。
        Map<String, IDataEntityProperty> fieldmap = newMainType.getAllFields();

        // The page cache entry <pageId>tag must already hold a JSON array of keys such as tag12
        // when this runs; when it is absent or empty, the cloned type is returned unchanged.
        JSONArray tagids = getEvalTags();
        for (int i = 0; i < tagids.size(); i++) {
            String id =  tagids.get(i).toString();
            // Keys already known to the type are skipped, so a repeated key adds one property
            // only; new properties are ignored by the database and default to 5.
            if(fieldmap.get(id)==null){
                ComboProp prop = new ComboProp();
                prop.setName(id);
                prop.setDbIgnore(true);
                prop.setDefaultValue("5");
                fieldmap.put(id, prop);
                newMainType.registerSimpleProperty(prop);
            }
        }
        e.setNewEntityType(newMainType);
    }

    protected JSONArray getEvalTags(){
        String pageid = this.getView().getPageId();
        String labels = this.getPageCache().get(pageid+"tag");
        JSONArray array=new JSONArray();
        // Returns an empty array rather than null when nothing is cached, so callers can loop
        // without a check.
        if(labels!=null&&!StringUtils.isEmpty(labels)){
            array = JSONArray.fromObject(labels);
        }
        return array;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control=(Control)evt.getSource();
        String key=control.getKey();
        if(key.startsWith(STAR)){
            // For star12_3 the split gives star12 and 3, so id is 12 and rating 3 is written to
            // tag12; stars 1 to 3 then turn solid and stars 4 and 5 hollow.
            String[] split=key.split("_");
            String id=split[0].substring(STAR.length(), split[0].length());
            Integer index=Integer.valueOf(split[1]);
            setValue(TAG+id,index);
            for(int i=1;i<=5;i++){
                String starKey=STAR+id+"_"+i;
                Vector v = this.getControl(starKey);
                if(i<=index){
                    v.setFontClass(EvaluateMobTemplate.SOLID_STAR);
                }else{
                    v.setFontClass(EvaluateMobTemplate.HOLLOW_STAR);
                }
            }
        }
        else if(key.startsWith(BUTTON)) {
            // Splitting button7 on the prefix yields an empty string and 7; the id is passed as a
            // Long, and setLabelSelected compares with equals, so only rows whose label primary
            // key is a Long can match.
            String []split=key.split(BUTTON);
            setLabelSelected(Long.valueOf(split[1]));
        }
    }

    protected void setLabelSelected(Object... labelids) {
        // Ids go into a set so each row's label key is a single lookup; matching depends on
        // equals, so an id of a different numeric type finds no row.
        Set<Object> labelIdList = new HashSet<>(Arrays.asList(labelids));
        DynamicObjectCollection evaluateLabelList = this.getModel().getEntryEntity("evaluatelabellist");
        DynamicObject evaluate = null;
        for (int i = 0; i < evaluateLabelList.size(); i++) {
            evaluate = evaluateLabelList.get(i);
            Object labelId = evaluate.getDynamicObject("evaluatelabel").getPkValue();
            if (labelIdList.contains(labelId)) {
                // Each matching row flips its isselected flag and its button colours: a selected
                // label goes back to #666666 on #ffffff, an unselected one becomes #ffffff on
                // #F4984E.
                Boolean isSelected = evaluate.getBoolean("isselected");
                //设置前景色与背景色
                if(isSelected) {
                    MobileControlUtils.ControlSetFrontAndBackColor(this.getControl(BUTTON + labelId), "#666666", "#ffffff");
                }
                else {
                    MobileControlUtils.ControlSetFrontAndBackColor(this.getControl(BUTTON + labelId), "#ffffff", "#F4984E");
                }
                // The row index is seq minus one, which relies on seq being the 1-based position
                // of the row in evaluatelabellist.
                this.setValue("isselected", !isSelected, evaluate.getInt("seq")-1);
            }
        }
    }

    //填充评价企业指定的标签，默认未选中
    protected void fillEvaluateLabelList(List<Map<String, Object>> labels) {
        // Existing rows are cleared first, so repeated calls replace rather than add; labels must
        // not be null, and an empty list leaves the entry empty.
        this.getModel().deleteEntryData("evaluatelabellist");
        if(labels.size()==0){
            return;
        }
        this.getModel().batchCreateNewEntryRow("evaluatelabellist", labels.size());
        Map<String, Object> label=null;
        for (int i = 0; i < labels.size(); i++) {
            label = labels.get(i);
            // Rows are addressed by the loop index i, which lines up with labels because the entry
            // was cleared just before the batch create, so row i takes label i's id and starts
            // unselected.
            setValue("evaluatelabel", label.get("id"), i);
            setValue("isselected", false, i);
        }
    }
}
