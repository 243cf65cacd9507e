/*
 * Draws a seven-day chart of orders for the user's owners: order count per day as a line on the
 * second Y axis and order amount per day as bars. bindData builds the date window, queries the
 * entity named by getForm grouped by creation day, and maps the rows onto fixed day slots so days
 * without orders show zero. initData runs on new data and again on the refreshFromGridContainer
 * custom event. getForm and getQFilterList are protected so the queried entity and filters can be
 * replaced.
 */
package kd.drp.dpa.formplugin.widget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.common.matetype.Dto;
import kd.drp.mdr.common.matetype.impl.BaseDto;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrFormPlugin;

public class AlterOrderedQtyChartWidgetPlugin extends MdrFormPlugin {

    public void preOpenForm(PreOpenFormEventArgs e) {

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        if(e.getKey().equals("refreshFromGridContainer"))
            initData();

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    public void initData() {
        CustomChart chart = this.getControl("chart");
        LocaleString name = new LocaleString(ResManager.loadKDString("近期订货情况","AlterOrderedQtyChartWidgetPlugin_0",
                "drp-dpa-formplugin", new Object[0]));
        chart.setName(name);
        //set the legend position
        chart.setShowLegend(true);
        //set the legend to right and top of the chart.
        chart.setLegendAlign(XAlign.right, YAlign.top);
        //set show title or not.
        chart.setShowTitle(false);
        //create a category x axis, and return the x axis instance.
        Axis x = chart.createXAxis("", AxisType.category);
        // The first Y axis, index 0, carries amounts; the second, index 1, carries counts and is
        // the one the line series selects.
        chart.createYAxis(ResManager.loadKDString("万元","AlterOrderedQtyChartWidgetPlugin_1",
                "drp-dpa-formplugin", new Object[0]), AxisType.value);
        chart.createYAxis(ResManager.loadKDString("数量","AlterOrderedQtyChartWidgetPlugin_2",
                "drp-dpa-formplugin", new Object[0]), AxisType.value);

        Map<String, Object> datas=bindData();

        // Categories and both series come from arrays of length seven in the same day order, so
        // index i of each refers to the same day.
        x.setCategorys((String[])datas.get("dates"));
        LineSeries line=chart.createLineSeries(ResManager.loadKDString("数量","AlterOrderedQtyChartWidgetPlugin_2",
                "drp-dpa-formplugin", new Object[0]));
        //set the line color
        line.setLineColor("#F8CC57");
        //set the data item color
        line.setItemColor("#F8CC57");
        line.setData((Number[])datas.get("qtys"));
        line.setYAxisIndex(1);
        // create the amount bar series.
        BarSeries bar=chart.createBarSeries(ResManager.loadKDString("金额","AlterOrderedQtyChartWidgetPlugin_3",
                "drp-dpa-formplugin", new Object[0]));
        bar.setData((Number[])datas.get("amounts"));
        //set the bar color
        bar.setColor("#88BFFF");
        //set show tooltip data
        chart.setShowTooltip(true);

        chart.bindData(null);

    }

    public Map<String, Object> bindData() {
        // The window covers today and the six days before it: for today D, enddate is midnight of
        // D+1 and begindate midnight of D-6.
        final int num=7;
        Calendar cal=Calendar.getInstance();
        cal.setTime(new Date());
        // Only yyyy, MM and dd are pattern letters here; 00:00:00 is copied literally, so every
        // string is midnight of its day.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        cal.add(Calendar.DATE, 1);
        String enddate=sdf.format(cal.getTime());
        cal.add(Calendar.DATE, 0-num);
        String begindate=sdf.format(cal.getTime());

        List<Object> ownerid=UserUtil.getOwnerIDs();
        Map<String, Object> data=new HashMap<String, Object>();
        QFilter[] filterList=getQFilterList(begindate,enddate,ownerid);
        ORM orm=ORM.create();


        // Each order row is keyed by its creation day as year-month-day; grouping counts rows as
        // ordercount and sums totalorderamount as orderamount per day.
        DataSet set = orm.queryDataSet(
                this.getClass().getName(),this.getForm(),
                "id," +
                        "CONCAT(CONCAT(YEAR(createtime),'-'),CONCAT(CONCAT(MONTH(createtime),'-'),DAYOFMONTH(createtime))) as x_index,"
                        + "totalorderamount",
                filterList
        )
                .orderBy(new String[] { "x_index" })
                .groupBy(new String[] {
                        "x_index"
                })
                .count("ordercount")
                .sum("totalorderamount", "orderamount")
                .finish()
                .select("x_index,ordercount,orderamount,TO_DATE(x_index,'yyyy-MM-dd') as x_date")
                .orderBy(new String[] { "x_date" });
        try {

            String[] dates=new String[num];
            Number[] qtys=new Number[num];
            Number[] amounts=new Number[num];
            Map<String, Dto> dataMap=new HashMap<String, Dto>();
            for(Row row:set) {
                Dto d=new BaseDto();
                d.put("ordercount", row.getBigDecimal("ordercount"));
                d.put("orderamount",row.getBigDecimal("orderamount"));
                // substring(5) drops the four-digit year and its dash, leaving a month-day key
                // that must match the unpadded M-d labels built below.
                dataMap.put(row.getString("x_index").substring(5), d);
            }
            sdf=new SimpleDateFormat("M-d");
            // The calendar is at D-6 after the window was built; stepping back one day lets the
            // loop add a day before each format, producing D-6 through D.
            cal.add(Calendar.DATE, -1);
            for(int i=0;i<num;i++) {
                cal.add(Calendar.DATE, 1);
                String date=sdf.format(cal.getTime());
                dates[i]=date;
                if(dataMap.get(date)!=null) {
                    Dto d=dataMap.get(date);
                    qtys[i]=d.getAsBigDecimal("ordercount");
                    // Amounts are scaled by 10000 to two decimals, half up: an order total of
                    // 123456 becomes 12.35.
                    amounts[i]=d.getAsBigDecimal("orderamount").divide(new BigDecimal("10000"),2,RoundingMode.HALF_UP);
                }else {
                    // Days with no orders get zero rather than null so each chart slot has a
                    // value.
                    qtys[i]=0;
                    amounts[i]=0;
                }
            }
            data.put("dates", dates);
            data.put("qtys", qtys);
            data.put("amounts", amounts);
        }finally {
            if(set!=null)
                set.close();
        }

        return data;
    }

    /**
     * Entity name passed to the query and used to resolve createtime, totalorderamount and
     * customer.id.
     */
    protected String getForm() {
        return "dpa_purorder";
    }

    /**
     * The start is inclusive and the end exclusive; a string that cannot be parsed raises
     * KDBizException.
     */
    protected QFilter[] getQFilterList(String begindate,String enddate,List<Object> ownerid) {
        // This pattern must match the strings built in bindData, whose literal time part parses as
        // midnight.
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startTime=null,endTime=null;
        try {
            startTime=simpleDateFormat.parse(begindate);
            endTime=simpleDateFormat.parse(enddate);
        }catch(Exception e) {
            throw new KDBizException(ResManager.loadKDString("日期转换异常","AlterOrderedQtyChartWidgetPlugin_4",
                    "drp-dpa-formplugin", new Object[0]));
        }


        QFilter qcreatetime=new QFilter("createtime",">=",startTime);
        QFilter qendtime=new QFilter("createtime","<",endTime);

        // Restricts orders to the owner IDs passed in, which bindData takes from getOwnerIDs.
        QFilter qownerid=new QFilter("customer.id","in",ownerid);

        return new QFilter[] {qcreatetime,qendtime,qownerid};
    }
}
