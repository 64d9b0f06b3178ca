/*
 * Mobile edit form for a transfer bill stored as ococic_transbill. In view or edit mode it copies
 * a stored bill into the page header and item rows; in new mode it fills the header from the
 * logged-in channel. Picker lists are narrowed by channel, warehouse, location and unit, and
 * header changes cascade into owners, keepers, warehouses, currency, settle org and exchange rate.
 * Rows come from the item picker, code scanning or the serial picker, and each row keeps its
 * serials in mulserialnumber as a JSON map from serial number to serial id. After a page operation
 * succeeds, the page is written into a bill object and saved, then submit, audit and confirmpush
 * run through the operation service as the operation needs.
 */
package kd.occ.ocdma.formplugin.transbill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.flex.FlexService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.business.mobextends.MobExtendHelper;
import kd.occ.ocbase.common.enums.SnStatusEnum;
import kd.occ.ocbase.common.helper.CSerialHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;

/**
 * 调拨单手机端编辑界面插件
 *
 */
public class TransBillEditPlugin extends OcbaseFormMobPlugin implements BeforeF7SelectListener, RowClickEventListener {
    /**
     * Control keys. The add, reduce, select-item, select-serial, save and trans buttons get click
     * listeners only when the form is editable. The same strings for save and trans are also
     * matched as operation keys in beforeDoOperation and afterDoOperation.
     */
    private final static String				btnselectitem	= "btnselectitem";					// 选择商品
    private final static String				btnselectsn		= "btnselectsn";					// 选择序列号
    /**
     * Serves both as the custom event name that is compared after lower-casing and as the confirm
     * callback id that starts the next scan.
     */
    private final static String				op_scanqrcode	= "scanqrcode";						// 扫码
    private final static String				op_add			= "add";							// 数量+
    private final static String				op_reduce		= "reduce";							// 数量-
    private final static String				op_save			= "save";							// 保存
    private final static String				op_trans		= "trans";							// 一键调拨
    private final static String				btnmore			= "btnmore";						// 更多信息
    /**
     * Page field set to true when the request's user agent comes from WeChat. afterCreateNewData
     * is the only place that writes it.
     */
    private final static String				ISWX			= "iswx";							// 是否微信扫码
    /**
     * Id of the confirm box that checkSn shows when serial counts do not match. A Yes answer calls
     * auditBill directly instead of running the trans operation again.
     */
    private final static String				CALLBACK_AUDIT_CHECKSN	= "audit_checksn";		// 序列号校验确认
    /**
     * Row field that holds the primary key of the stored bill entry. saveBill uses it to find that
     * entry and update it in place; a value of 0 or no value makes saveBill add a new entry.
     */
    private static final String				KEY_ENTRYID			= "entryid";					// 明细标识


    /**
     * Editing buttons are wired only outside view mode, so in view mode only btnmore, row clicks
     * and pickers reach this plugin. Each listed F7 key is handled in beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (!isView())
            this.addClickListeners(new String[] { btnselectitem, btnselectsn, op_add, op_reduce, op_save, op_trans });
        this.addClickListeners(new String[] { btnmore });
        this.addRowClickListener(this, new String[] { "itementry" });
        this.addF7Listener(this, new String[] { "outchannelid", "outwarehouseid_h", "outwarehouseid", "inchannelid", "inwarehouseid_h", "inwarehouseid", "saleorgid", "itemid", "billtypeid", "unit", "outlocationid", "inlocationid" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Keeps the form status as text in the page cache under operationStatus, so that it is
        // still available on later requests of this page.
        this.getPageCache().put("operationStatus", this.getView().getFormShowParameter().getStatus().toString());//保存操作状态

        // View and edit both load the stored bill. The caller must pass its id as the billid
        // parameter; new mode builds the header instead.
        if (isView() || isEdit()) {
            Object billid = this.getParameter("billid");
            // The id is set before loading so that later saves take the existing-bill path in
            // saveBill, which reloads this bill rather than creating a new one.
            this.getModel().setValue("id", billid);
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billid, "ococic_transbill");
            this.viewOrder(bill);
        } else if (isAddNew())
            this.initNewBillHead();

        // The WeChat flag is set after the data is loaded, so it holds in every mode, including
        // view.
        boolean isWx = CommonUtils.isFromWeixin(RequestContext.get().getUserAgent());
        if (isWx)
            this.setValue(ISWX, Boolean.TRUE);
    }

    /*
    查看调拨单界面
     */
    private void viewOrder(DynamicObject bill) {
        // Header fields are copied one to one from the stored bill into page fields of the same
        // names.
        this.setValue("billno", bill.get("billno"));
        this.setValue("billtypeid", bill.get("billtypeid"));
        this.setValue("billtypedata", bill.get("billtypedata"));
        this.setValue("outchannelid", bill.get("outchannelid"));
        this.setValue("outwarehouseid_h", bill.get("outwarehouseid_h"));
        this.setValue("inchannelid", bill.get("inchannelid"));
        this.setValue("inwarehouseid_h", bill.get("inwarehouseid_h"));
        this.setValue("settleorgid", bill.get("settleorgid"));
        this.setValue("saleorgid", bill.get("saleorgid"));
        this.setValue("transbillchannelid", bill.get("transbillchannelid"));
        this.setValue("transbilldriver", bill.get("transbilldriver"));
        this.setValue("transbilltype", bill.get("transbilltype"));
        this.setValue("transmode", bill.get("transmode"));
        this.setValue("bizdate", bill.get("bizdate"));
        this.setValue("settlecurrencyid", bill.get("settlecurrencyid"));
        this.setValue("basecurrencyid", bill.get("basecurrencyid"));
        this.setValue("exchangeratetable", bill.get("exchangeratetable"));
        this.setValue("exchangerate", bill.get("exchangerate"));
        this.setValue("exratedate", bill.get("exratedate"));
        this.setValue("billstatus", bill.get("billstatus"));
        //加载拓展字段
        MobExtendHelper.loadMobExtend(this.getModel(), this.getView().getEntityId(), bill, "ococic_transbill");
        // A bill with no entries stops here, so the page ends up with a header only and no rows.
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("itementry");
        if (CollectionUtils.isEmpty(billEntry))
            return;

        //加载拓展字段
        MobExtendHelper.loadMobExtend(this.getModel(), this.getView().getEntityId(), bill, "ococic_transbill");
        //获取扩展字段配置
        Map<String, String> extColsMap = MobExtendHelper.getExtColsMap(this.getView().getEntityId(), "ococic_transbill");

        DynamicObjectCollection itemPageEntry = this.getModel().getEntryEntity("itementry");
        // All rows are created in one call. rowIndexes[i] is the page row for stored entry i, and
        // the loop relies on that one-to-one order.
        int[] rowIndexes = this.getModel().batchCreateNewEntryRow("itementry", billEntry.size());
        for (int i = 0; i < billEntry.size(); i++) {
            DynamicObject entry = billEntry.get(i);
            int rowIndex = rowIndexes[i];
            this.setValue("itemid", entry.get("itemid"), rowIndex);
            this.setValue("materialid", entry.get("materialid"), rowIndex);
            this.setValue("approveqty", entry.getBigDecimal("approveqty"), rowIndex);
            this.setValue("unit", entry.get("unit"), rowIndex);
            this.setValue("approvebaseqty", entry.getBigDecimal("approvebaseqty"), rowIndex);
            this.setValue("baseunit", entry.get("baseunit"), rowIndex);
            this.setValue("serialqty", entry.getBigDecimal("serialqty"), rowIndex);
            this.setValue("serialunitid", entry.get("serialunitid"), rowIndex);
            this.setValue("auxptyid", entry.get("auxptyid"), rowIndex);
            this.setValue("assistunitid", entry.get("assistunitid"), rowIndex);
            this.setValue("outwarehouseid", entry.get("outwarehouseid"), rowIndex);
            this.setValue("outlocationid", entry.get("outlocationid"), rowIndex);
            this.setValue("outstockstatusid", entry.get("outstockstatusid"), rowIndex);
            this.setValue("outstocktypeid", entry.get("outstocktypeid"), rowIndex);
            this.setValue("outownerid", entry.get("outownerid"), rowIndex);
            this.setValue("outownertype", entry.get("outownertype"), rowIndex);
            this.setValue("outkeeperid", entry.get("outkeeperid"), rowIndex);
            this.setValue("outkeepertype", entry.get("outkeepertype"), rowIndex);
            this.setValue("outprojectid", entry.get("outprojectid"), rowIndex);
            this.setValue("inwarehouseid", entry.get("inwarehouseid"), rowIndex);
            this.setValue("inlocationid", entry.get("inlocationid"), rowIndex);

            this.setValue("instockstatus", entry.get("instockstatus"), rowIndex);
            this.setValue("instocktype", entry.get("instocktype"), rowIndex);
            this.setValue("inownerid", entry.get("inownerid"), rowIndex);
            this.setValue("inownertype", entry.get("inownertype"), rowIndex);
            this.setValue("inkeeperid", entry.get("inkeeperid"), rowIndex);
            this.setValue("inkeepertype", entry.get("inkeepertype"), rowIndex);
            this.setValue("inprojectid", entry.get("inprojectid"), rowIndex);
            this.setValue("lotnumber", entry.get("lotnumber"), rowIndex);
            this.setValue("lotid", entry.get("lotid"), rowIndex);
            this.setValue("productdate", entry.get("productdate"), rowIndex);
            this.setValue("expiredate", entry.get("expiredate"), rowIndex);

            // The thumbnail is not copied from the entry. It is read from the item record on the
            // row, and stays unset when the row has no item.
            DynamicObject itemDynObj = this.getEntryF7Value("itementry", "itemid", rowIndex);
            if (itemDynObj != null)
                this.setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex);

            this.setValue("srcbillentity", entry.get("srcbillentity"), rowIndex);
            this.setValue("srcbillnumber", entry.get("srcbillnumber"), rowIndex);
            this.setValue("srcbillentryseq", entry.get("srcbillentryseq"), rowIndex);
            this.setValue("srcbillentryid", entry.get("srcbillentryid"), rowIndex);
            this.setValue("srcbillid", entry.get("srcbillid"), rowIndex);

            this.setValue("corebillentity", entry.get("corebillentity"), rowIndex);
            this.setValue("corebillnumber", entry.get("corebillnumber"), rowIndex);
            this.setValue("corebillentryseq", entry.get("corebillentryseq"), rowIndex);
            this.setValue("corebillid", entry.get("corebillid"), rowIndex);
            this.setValue("corebillentryid", entry.get("corebillentryid"), rowIndex);
            this.setValue("taxprice", entry.get("taxprice"), rowIndex);
            this.setValue("taxrateid", entry.get("taxrateid"), rowIndex);
            this.setValue("taxrate", entry.get("taxrate"), rowIndex);

            this.setValue("price", entry.get("price"), rowIndex);
            this.setValue("discount", entry.get("discount"), rowIndex);
            this.setValue("discounttype", entry.get("discounttype"), rowIndex);
            this.setValue("discountamount", entry.get("discountamount"), rowIndex);
            this.setValue("taxamount", entry.get("taxamount"), rowIndex);

            this.setValue("joinoutbaseqty", entry.get("joinoutbaseqty"), rowIndex);
            this.setValue("joininbaseqty", entry.get("joininbaseqty"), rowIndex);
            this.setValue("totaloutbaseqty", entry.get("totaloutbaseqty"), rowIndex);
            this.setValue("totalinbaseqty", entry.get("totalinbaseqty"), rowIndex);

            // Without this key, saveBill could not match the row to its stored entry: on every
            // save it would drop the entry and add a new one.
            this.setValue(KEY_ENTRYID, DynamicObjectUtils.getPkValue(entry), rowIndex); // 明细标识

            Iterator<Map.Entry<String, String>> iterator = extColsMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, String> extCols = iterator.next();
                //如果移动端实体包含属性，设置移动端的属性值
                if (itemPageEntry.get(0).containsProperty(extCols.getKey()) && entry.containsProperty(extCols.getValue())){
                    this.setValue(extCols.getKey(), entry.get(extCols.getValue()), rowIndex);
                }
            }

            //序列号
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
            if (!CollectionUtils.isEmpty(subEntryEntity)) {
                // Rebuilds the serial map from the entry's serial sub-rows. For example, sub-rows
                // (S1, 11) and (S2, 12) give {"S1":11,"S2":12}, and S1 with 11 also go into the
                // single serialnumber and serialid fields. A repeated serial number overwrites the
                // earlier id and leaves one key.
                JSONObject snJson = new JSONObject();
                boolean isFirstRow = true;
                for (DynamicObject subEntry : subEntryEntity) {
                    String serialnumber = subEntry.getString("serialnumber");
                    long serialid = DynamicObjectUtils.getPkValue(subEntry, "serialid");
                    snJson.put(serialnumber, serialid);
                    if (isFirstRow) {
                        this.setValue("serialnumber", serialnumber, rowIndex);
                        this.setValue("serialid", serialid, rowIndex);
                        isFirstRow = false;
                    }
                }
                this.setValue("mulserialnumber", snJson, rowIndex);
                // viewserialnumber is written without a row index, so once loading ends it shows
                // the serials of the last row that had any.
                this.viewIndexSerialNumber(rowIndex);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {

        // Clicking a row refreshes the shown serial text for that row.
        int rowIndex = e.getRow();
        this.viewIndexSerialNumber(rowIndex);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // After an item row is deleted, the serial text follows the new current row.
        // viewIndexSerialNumber clears the text when the index is below zero.
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "itementry":
                int rowIndex = this.getCurrentRowIndex("itementry");
                this.viewIndexSerialNumber(rowIndex);
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // The current row index is read once. Add and reduce use it directly, while the picker
        // branches read the current row again.
        int index = this.getModel().getEntryCurrentRowIndex("itementry");

        switch (key) {
            case op_add:
                this.addQty(index);
                break;
            case op_reduce:
                this.reduceQty(index);
                break;
            case btnselectitem:
                // The item picker opens floating with two parameters: selected, the item ids
                // already on rows, and ids, the items allowed for the sale org and out channel.
                // Its result comes back to closedCallBack under btnselectitem.
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("ocdbd_itemmobf7");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                HashMap<String, Object> hashMap = new HashMap<String, Object>(2);
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("itementry");

                List<Long> list = entryentity.stream().map(r -> r.getLong("itemid_id")).collect(Collectors.toList());
                hashMap.put("selected", list);

                // The allowed ids come from getMarketItemIds, which builds the sale-control filter
                // from the header sale org and out channel. So these two fields shape what can be
                // picked.
                List<Object> marketItemIds = this.getMarketItemIds();
                hashMap.put("ids", marketItemIds);

                showParameter.setCustomParams(hashMap);// 设置打开页面参数
                CloseCallBack closeCallBack = new CloseCallBack(this, btnselectitem);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            case btnselectsn:
                // The serial picker gets the current row's item, unit, quantity, thumbnail and
                // existing serial map, plus the out channel id. It returns a JSON map from serial
                // number to id, which closedCallBack applies to the current row.
                showParameter = new MobileFormShowParameter();
                showParameter.setFormId("ocdma_transbill_sn");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                hashMap = new HashMap<String, Object>(5);
                // A current item row must exist: getRowInfo is called with the current index and
                // its fields are read without a null check.
                DynamicObject rowEntry = this.getRowInfo("itementry", this.getCurrentRowIndex("itementry"));
                hashMap.put("itemid", rowEntry.getLong("itemid_id"));
                hashMap.put("unitid", rowEntry.getLong("unit_id"));
                DynamicObject outchannel = this.getValue("outchannelid");
                hashMap.put("outchannelid", DynamicObjectUtils.getPkValue(outchannel));
                hashMap.put("qty", rowEntry.getBigDecimal("approveqty"));
                hashMap.put("mulserialnumber", rowEntry.get("mulserialnumber"));
                hashMap.put("thumbnail", rowEntry.get("thumbnail"));
                showParameter.setCustomParams(hashMap);// 设置打开页面参数
                closeCallBack = new CloseCallBack(this, btnselectsn);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            case btnmore:
                // The more-info form receives the current row's stock dimensions as ids (the _id
                // fields) and the row id. It returns the edited values as JSON, which
                // closedCallBack writes back field by field.
                showParameter = new MobileFormShowParameter();
                showParameter.setFormId("ocdma_transbill_more");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                hashMap = new HashMap<String, Object>(30);
                rowEntry = this.getRowInfo("itementry", this.getCurrentRowIndex("itementry"));
                outchannel = this.getValue("outchannelid");
                hashMap.put("outchannelid", DynamicObjectUtils.getPkValue(outchannel));
                hashMap.put("itemid", rowEntry.getLong("itemid_id"));
                hashMap.put("materialid", rowEntry.getLong("materialid_id"));
                hashMap.put("unitid", rowEntry.getLong("unit_id"));
                hashMap.put("qty", rowEntry.getBigDecimal("approveqty"));
                hashMap.put("thumbnail", rowEntry.get("thumbnail"));
                hashMap.put("auxptyid", rowEntry.get("auxptyid_id"));
                hashMap.put("lotnumber", rowEntry.get("lotnumber"));
                hashMap.put("lotid", rowEntry.get("lotid_id"));
                hashMap.put("productdate", rowEntry.get("productdate"));
                hashMap.put("expiredate", rowEntry.get("expiredate"));

                hashMap.put("outwarehouseid", rowEntry.get("outwarehouseid_id"));
                hashMap.put("outlocationid", rowEntry.get("outlocationid_id"));
                hashMap.put("outstocktypeid", rowEntry.get("outstocktypeid_id"));
                hashMap.put("outstockstatusid", rowEntry.get("outstockstatusid_id"));
                hashMap.put("outownertype", rowEntry.get("outownertype"));
                hashMap.put("outownerid", rowEntry.get("outownerid_id"));
                hashMap.put("outkeepertype", rowEntry.get("outkeepertype"));
                hashMap.put("outkeeperid", rowEntry.get("outkeeperid_id"));
                hashMap.put("outprojectid", rowEntry.get("outprojectid_id"));
                hashMap.put("inwarehouseid", rowEntry.get("inwarehouseid_id"));
                hashMap.put("inlocationid", rowEntry.get("inlocationid_id"));
                hashMap.put("instocktype", rowEntry.get("instocktype_id"));
                hashMap.put("instockstatus", rowEntry.get("instockstatus_id"));
                hashMap.put("inownertype", rowEntry.get("inownertype"));
                hashMap.put("inownerid", rowEntry.get("inownerid_id"));
                hashMap.put("inkeepertype", rowEntry.get("inkeepertype"));
                hashMap.put("inkeeperid", rowEntry.get("inkeeperid_id"));
                hashMap.put("inprojectid", rowEntry.get("inprojectid_id"));
                hashMap.put("id", rowEntry.get("id"));
                showParameter.setCustomParams(hashMap);// 设置打开页面参数
                closeCallBack = new CloseCallBack(this, btnmore);
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        // Each picker key adds a filter or cancels the picker. When a picker is cancelled, the
        // isNull... helpers have already shown a tip that names the missing field.
        String key = e.getProperty().getName();

        switch (key) {
            case "billtypeid":
                // Bill types are limited to the enabled ones that getTransbillTypeQfilter keeps.
                F7Utils.addF7Filter(e, this.getTransbillTypeQfilter()); // 单据类型过滤
                break;
            case "outchannelid":
                // Out channels are limited to the channels the current user is authorised for.
                F7Utils.addF7Filter(e, this.getCommonOwnerFitler());
                break;
            case "inchannelid":
                if (this.isNullOutChannel()) {
                    e.setCancel(true);
                    return;
                }
                // With transbilltype 0, the in channel can only be the out channel itself.
                // Otherwise the list covers the authorised channels, the transfer-party channel
                // and all their sub-channels, without the out channel. For example, a set {5, 6,
                // 7} with out channel 5 offers only 6 and 7.
                long outchannelid = DynamicObjectUtils.getPkValue(this.getF7Value("outchannelid"));
                Object transBillType = this.getValue("transbilltype");
                if ("0".equals(transBillType)) { // 0 - 移库
                    QFilter qFilter = new QFilter("id", "=", outchannelid);
                    F7Utils.addF7Filter(e, qFilter);
                } else {
                    Set<Long> channelIdSet = this.getUnderChannelIds();
                    // getUnderChannelIds returns a new HashSet, so removing the out channel here
                    // does not change any shared list.
                    channelIdSet.remove(outchannelid);
                    QFilter qFilter = new QFilter("id", "in", channelIdSet);
                    F7Utils.addF7Filter(e, qFilter);
                }
                break;
            case "unit":
                // Unit choices depend on the row's item, so the picker is cancelled until an item
                // is set.
                int rowIndex = e.getRow();
                setUnitIdF7Select(e, rowIndex);
                break;
            case "outwarehouseid_h":
            case "outwarehouseid":
                // The header and row out warehouses share one filter: warehouses whose owner
                // channel is the header out channel.
                if (this.isNullOutChannel()) {
                    e.setCancel(true);
                    return;
                }
                F7Utils.addF7Filter(e, new QFilter("ownerchannelid", "=", DynamicObjectUtils.getPkValue(this.getF7Value("outchannelid"))));
                break;
            case "inwarehouseid_h":
            case "inwarehouseid":
                // The in-side warehouse pickers mirror the out side, keyed on the header in
                // channel.
                if (this.isNullInChannel()) {
                    e.setCancel(true);
                    return;
                }
                F7Utils.addF7Filter(e, new QFilter("ownerchannelid", "=", DynamicObjectUtils.getPkValue(this.getF7Value("inchannelid"))));
                break;
            case "outlocationid":
                rowIndex = e.getRow();
                // A location is only offered inside the row's own warehouse, so the row warehouse
                // must be set first.
                if (this.isNullOutWarehouse(rowIndex)) {
                    e.setCancel(true);
                    return;
                }
                F7Utils.addF7Filter(e, new QFilter("warehouseid", "=", DynamicObjectUtils.getPkValue(this.getF7Value("outwarehouseid", rowIndex))));
                break;
            case "inlocationid":
                rowIndex = e.getRow();

                if (this.isNullInWarehouse(rowIndex)) {
                    e.setCancel(true);
                    return;
                }

                F7Utils.addF7Filter(e, new QFilter("warehouseid", "=", DynamicObjectUtils.getPkValue(this.getF7Value("inwarehouseid", rowIndex))));
                break;
        }
    }

    public QFilter getTransbillTypeQfilter() {
        // Keeps bill types of ococic_transbill that have status C and enable 1, and whose
        // transbilltype parameter, read per type, is not the text 2. A missing parameter becomes
        // the text null through String.valueOf and is kept.
        Set<Long> bizTypeIdSet = new HashSet<>(10);
        QFilter qFilter = new QFilter("billformid", "=", "ococic_transbill");
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        List<Object> billTypeList = QueryServiceHelper.queryPrimaryKeys("bos_billtype", qFilter.toArray(), null, -1);
        // The cast assumes the primary keys of bos_billtype come back as Long.
        List<Long> billTypeIdList = billTypeList.stream().map(r -> (Long) r).collect(Collectors.toList());
        for (Long billTypeId : billTypeIdList) {
            Object transbilltype = BillTypeParameterHelper.getBillTypeParameterValue("ococic_transbill", "ococic_transbill_btparam", billTypeId, "transbilltype");
            if (!StringUtils.equals(String.valueOf(transbilltype), "2"))
                bizTypeIdSet.add(billTypeId);
        }

        // When no type is left, the filter from F7Utils.getEveFalseFilter is returned instead of
        // an id in-list over an empty set.
        if (CollectionUtils.isEmpty(bizTypeIdSet))
            return F7Utils.getEveFalseFilter();
        return new QFilter("id", "in", bizTypeIdSet);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changes are ignored while triggerChangeEvent is false. The row-level handlers below set
        // it back to true when they finish.
        if (!triggerChangeEvent)
            return;

        String key = e.getProperty().getName();
        int rowIndex = getRowIndex(e);
        switch (key) {
            case "saleorgid":
                // Settle org, and then exchange rate table, rate and base currency, are all
                // derived from the new sale org through setSettleOrg.
                this.setSettleOrg((long) this.getModel().getValue("saleorgid_id"));
                break;
            case "billtypeid":
                // A new bill type copies that type's parameters to the header and clears every
                // item row.
                this.setBillTransBillType();
                break;
            case "outchannelid":
                // A new out channel becomes the out owner and out keeper on every row, and each
                // row's out warehouse is cleared. If the channel is cleared, owners and keepers
                // become null and currency, sale org and default warehouse fall back to 0 or null.
                DynamicObject channelDynObj = this.getF7Value("outchannelid");
                //清空货主与保管方
                DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
                int size = entryColl.size();
                for (int i = 0; i < size; i++) {
                    this.setValue("outownerid", channelDynObj, i);
                    this.setValue("outkeeperid", channelDynObj, i);
                    this.setValue("outwarehouseid", null, i);//清空行上的调出仓库
                }

                long settleCurrencyId = 0, saleOrgId = 0, stockId = 0, outChannelId = 0;
                if (channelDynObj != null) {
                    outChannelId = channelDynObj.getLong("id");
                    settleCurrencyId = channelDynObj.getLong("currency_id"); // 结算币别
                    saleOrgId = channelDynObj.getLong("saleorg_id");
                    // Reads the channel's default stock with the flag pattern false, true, false;
                    // the in-channel branch uses true, false, false. A result of 0 means no
                    // default and is stored as null.
                    stockId = ChannelHelper.getChannelDefaultDeliveryStockId(outChannelId, false, true, false);
                }

                this.setValue("settlecurrencyid", settleCurrencyId); //设置结算币别
                this.setValue("outwarehouseid_h", stockId == 0 ? null : stockId);
                this.setValue("saleorgid", saleOrgId);
                // Called last so that the transfer party reflects the out channel just set, when
                // the driver selects the out side.
                this.setTransBillChannel();
                break;
            case "inchannelid":
                // The in-channel default stock overwrites the in warehouse on every row, not only
                // on empty ones. The in owner and keeper on every row become the new channel.
                DynamicObject inChannelDynObj = this.getF7Value("inchannelid");
                long inStockId = 0;
                if (inChannelDynObj != null)
                    inStockId = ChannelHelper.getChannelDefaultDeliveryStockId(inChannelDynObj.getLong("id"),
                            true, false, false);

                this.setValue("inwarehouseid_h", inStockId == 0 ? null : inStockId);
                //清空货主与保管方
                entryColl = this.getModel().getEntryEntity("itementry");
                size = entryColl.size();
                for (int i = 0; i < size; i++) {
                    this.setValue("inownerid", inChannelDynObj, i);
                    this.setValue("inkeeperid", inChannelDynObj, i);
                    this.setValue("inwarehouseid", inStockId == 0 ? null : inStockId, i);//清空行上的调入仓库
                }
                this.setTransBillChannel();
                break;
            case "outwarehouseid_h":
            case "inwarehouseid_h":
                // Either header warehouse change runs the same fill. It writes both header
                // warehouses into rows whose matching warehouse is empty and leaves chosen ones
                // alone.
                this.batchSetEntryWarehouseId();
                break;
            case "outwarehouseid":
                // Locations are filtered by warehouse, so changing a row warehouse clears that
                // row's location.
                this.setValue("outlocationid", null, rowIndex);
                break;
            case "inwarehouseid":
                this.setValue("inlocationid", null, rowIndex);
                break;
            case "transbilldriver":
                // The driver decides which channel the transfer party is derived from, so a new
                // driver recomputes it.
                setTransBillChannel();
                break;
            case "itemid":
                itemidValueChanged(rowIndex);
                break;
            case "approveqty":
                qtyValueChanged(rowIndex);
                break;
            case "serialid":
                serialidValueChanged(rowIndex);
                break;
            default:
                // Auxiliary property subfields arrive under keys such as $$auxptyid__x. When the
                // part before the first __ is $$auxptyid, the flex values are saved and the
                // resulting id is written to the current row.
                if (key.startsWith("$$") && key.split("__")[0].equals("$$auxptyid")) {
                    this.getAuxptyId();
                }
                break;
        }
    }


    /**
     * 自定义事件，处理扫码回传结果
     *
     * @param e
     */
    public void customEvent(CustomEventArgs e) {

        // Two scan sources are handled. In the app, the callappmethod key with the scanqrcode
        // event carries JSON with qrcode_str. In the WeChat mini program, the wxscanqrcode key
        // with the scancode event carries JSON with value. Keys and event names are lower-cased
        // first, so the match ignores case.
        String eventName = e.getEventName();
        String value = e.getEventArgs();
        String customKey = e.getKey();
        if (StringUtils.equals(customKey.toLowerCase(), "callappmethod")) { // APP扫码，非小程序

            if (StringUtils.equals(eventName.toLowerCase(), op_scanqrcode)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> result = SerializationUtils.fromJsonString(value, Map.class);
                String scanQRCode = CommonUtils.convertObjectToString(result.get("qrcode_str"));
                boolean isAddSuccess = this.scanFillItemEntry(scanQRCode);

                // Only the app path asks whether to go on; a Yes leads confirmCallBack to invoke
                // the scan operation again. The WeChat path adds the row without asking.
                if (isAddSuccess) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(op_scanqrcode, this);
                    this.getView().showConfirm(ResManager.loadKDString("扫码成功，继续？", "TransBillEditPlugin_0", "occ-ocdma-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                }
            }

        } else if (StringUtils.equals(customKey.toLowerCase(), "wxscanqrcode")) { //微信小程序扫码
            if (StringUtils.equals(eventName.toLowerCase(), "scancode")) {
                JSONObject result = SerializationUtils.fromJsonString(value, JSONObject.class);
                String qrCode = CommonUtils.convertObjectToString(result.get("value"));
                this.scanFillItemEntry(qrCode);
            }
        }

    }


    private boolean scanFillItemEntry(String scanQRCode) {

        // Reads the header out channel and out warehouse. The serial lookup is scoped to the out
        // channel, and both values are used again when a new row has to be created.
        DynamicObject outchannel = this.getValue("outchannelid");
        DynamicObject outwarehouseid = this.getValue("outwarehouseid_h");

        long outchannelid = DynamicObjectUtils.getPkValue(outchannel);
        JSONObject data = scanQRCode(scanQRCode, outchannelid);
        // scanQRCode returns null when the code is empty or no out channel is set, so both cases
        // end here with a tip.
        if (data == null) {
            getView().showTipNotification(ResManager.loadKDString("获取序列号查询结果为空", "TransBillEditPlugin_1", "occ-ocdma-formplugin", new Object[0]));
            return false;
        }
        // Only the first record of data is used. An empty array means no in-stock serial with that
        // number was found in the out channel.
        JSONArray dataArray = data.getJSONArray("data");
        if (dataArray == null || dataArray.isEmpty()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("序列号【%s】不存在或非在库状态", "TransBillEditPlugin_2", "occ-ocdma-formplugin", new Object[0]), scanQRCode));
            return false;
        }
        JSONObject itemJson = (JSONObject) dataArray.get(0);
        // enableserial, serialid and itemid must be in the record, since they are unboxed into
        // primitives.
        boolean enableSerial = itemJson.getBoolean("enableserial");

        String serialNo = itemJson.getString("serialno");
        long serialId = itemJson.getLong("serialid");
        long itemid = itemJson.getLong("itemid");

        // Builds a key from 15 stock dimensions of the serial record. The row key below must use
        // the same order: channelstockid matches outwarehouseid, channellocationid matches
        // outlocationid, retailunit matches unit and effectivedate matches expiredate. Changing
        // one side alone stops all matches.
        StringBuilder scanBuilder = new StringBuilder();
        scanBuilder.append(itemJson.getLong("itemid"));
        scanBuilder.append(itemJson.getLong("auxptyid"));
        scanBuilder.append(itemJson.getString("lotnum"));
        scanBuilder.append(itemJson.getLong("channelstockid"));
        scanBuilder.append(itemJson.getLong("channellocationid"));
        scanBuilder.append(itemJson.getLong("retailunit"));
        scanBuilder.append(itemJson.getLong("channelstockstatusid"));
        scanBuilder.append(itemJson.getLong("channelstocktypeid"));
        scanBuilder.append(itemJson.getString("keepertype"));
        scanBuilder.append(itemJson.getLong("keeperid"));
        scanBuilder.append(itemJson.getString("ownertype"));
        scanBuilder.append(itemJson.getLong("ownerid"));
        scanBuilder.append(itemJson.getDate("productdate"));//生产日期
        scanBuilder.append(itemJson.getDate("effectivedate"));
        scanBuilder.append(itemJson.getLong("projectid"));

        String scanKey = scanBuilder.toString();

        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
        // Counts rows as the loop walks, so tips can show the 1-based row number rowIndex + 1.
        int rowIndex = 0;
        for (DynamicObject entry : entryColl) {
            StringBuilder sb = new StringBuilder();
            sb.append(entry.getLong("itemid_id"));
            sb.append(entry.getLong("auxptyid_id"));
            sb.append(entry.getString("lotnumber"));
            sb.append(entry.getLong("outwarehouseid_id"));
            sb.append(entry.getLong("outlocationid_id"));
            sb.append(entry.getLong("unit_id"));
            sb.append(entry.getLong("outstockstatusid_id"));
            sb.append(entry.getLong("outstocktypeid_id"));
            sb.append(entry.getString("outkeepertype"));
            sb.append(entry.getLong("outkeeperid_id"));
            sb.append(entry.getString("outownertype"));
            sb.append(entry.getLong("outownerid_id"));
            sb.append(entry.getDate("productdate"));
            sb.append(entry.getDate("expiredate"));
            sb.append(entry.getLong("outprojectid_id"));

            // Only the first row whose key matches is considered; the method returns from inside
            // this branch.
            if (StringUtils.equals(scanKey, sb.toString())) {
                if (enableSerial) {
                    // A serial already in the matched row's map is refused and the tip names that
                    // row. Nothing is added and no continue-scanning prompt is shown.
                    JSONObject snJson = JSONObject.parseObject(entry.getString("mulserialnumber"));
                    if (snJson != null && snJson.containsKey(serialNo)) {
                        getView().showTipNotification(String.format(
                                ResManager.loadKDString("序列号【%s】在第%d行已存在。", "TransBillEditPlugin_3", "occ-ocdma-formplugin", new Object[0]),
                                serialNo,
                                rowIndex + 1));
                        return false;
                    }
                    // A new serial on a matching row is added to that row's map, and the quantity
                    // becomes the map size.
                    updateSerialNumberFields(serialNo, serialId, rowIndex);
                    return true;
                }
                // An item without serial numbers that matches an existing row is refused. So
                // scanning never raises the quantity of a row without serials.
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("商品在第%d行已存在。", "TransBillEditPlugin_4", "occ-ocdma-formplugin", new Object[0]),
                        rowIndex + 1));
                return false;
            }
            rowIndex += 1;
        }

        DynamicObject inchannel = this.getValue("inchannelid");
        DynamicObject inwarehouseid = this.getValue("inwarehouseid_h");

        // With no match, a new row gets quantity 1, the header warehouses, and the channels as
        // owner and keeper on each side. A serial item also gets a one-entry serial map.
        rowIndex = this.getModel().createNewEntryRow("itementry");
        this.setValue("itemid", itemid, rowIndex);
        this.setValue("approveqty", BigDecimal.ONE, rowIndex);

        this.setValue("outwarehouseid", outwarehouseid, rowIndex);
        this.setValue("outownerid", outchannel, rowIndex);
        this.setValue("outkeeperid", outchannel, rowIndex);
        this.setValue("inwarehouseid", inwarehouseid, rowIndex);
        this.setValue("inownerid", inchannel, rowIndex);
        this.setValue("inkeeperid", inchannel, rowIndex);
        if (enableSerial) {
            JSONObject snJson = new JSONObject();
            snJson.put(serialNo, serialId);
            this.setValue("serialid", serialId, rowIndex);
            this.setValue("serialnumber", serialNo, rowIndex);
            this.setValue("mulserialnumber", snJson, rowIndex);
            this.viewIndexSerialNumber(rowIndex);
        }
        return true;
    }

    private void updateSerialNumberFields(String serialNo, Object serialId, int rowIndex) {
        // A row with no map yet yields null after parsing and starts from an empty map.
        JSONObject snJson = JSONObject.parseObject(String.valueOf((Object) this.getValue("mulserialnumber", rowIndex)));
        if (snJson == null)
            snJson = new JSONObject();
        Object serialnumber = this.getValue("serialnumber", rowIndex);
        // The single serialnumber and serialid fields keep the first serial ever added to the row;
        // later serials only go into the map.
        if (ObjectUtils.isEmpty(serialnumber)) {
            this.setValue("serialid", serialId, rowIndex); // 仅保存单一列表的的第一个
            this.setValue("serialnumber", serialNo, rowIndex);
        }
        snJson.put(serialNo, serialId);
        // 序列号视为出库、入库数量1:1，因此需先更新商品数量再更新序列号明细。
        this.setValue("approveqty", snJson.size(), rowIndex); // 更新商品数量
        this.setValue("mulserialnumber", snJson, rowIndex); // 更新多条序列号
        // 更新序列号文本信息
        this.viewIndexSerialNumber(rowIndex);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only trans has a pre-check. When checkSn fails it has already shown a tip or a confirm
        // box, and the operation is cancelled.
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (key) {
            case op_trans:
                if (!checkSn())
                    e.setCancel(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After a page operation succeeds, the page is written to the stored bill here: save only
        // saves, submit saves and submits, and trans runs auditBill, which saves only a bill that
        // has no id yet. A failed operation skips all of this.
        String key = e.getOperateKey();

        switch (key) {
            case op_save:
                boolean result = e.getOperationResult().isSuccess();
                if (result) {
                    // The id field must hold a number. It is 0 for a bill that was never saved,
                    // which makes saveBill create a new object.
                    long billid = Long.parseLong(String.valueOf((Object) this.getValue("id")));
                    this.saveBill(billid);
                }
                break;
            case "submit":
                result = e.getOperationResult().isSuccess();
                if (result) {
                    this.submitBill();
                }
                break;
            case op_trans:

                result = e.getOperationResult().isSuccess();
                if (result) {
                    //保存后自动提交、审核
                    this.auditBill();

                }
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A picker closed without a result returns null and changes nothing.
        if (returnData == null)
            return;
        switch (key) {
            case btnselectitem:
                // The item picker returns an array of item ids. Each id gets its own new row with
                // quantity 1, owners and keepers from the header channels, and any empty warehouse
                // filled from the header.
                Object[] selectIds = (Object[]) returnData;
                if (selectIds == null || selectIds.length == 0)
                    return;
                DynamicObject outchannel = this.getValue("outchannelid");
                DynamicObject inChannelDynObj = this.getF7Value("inchannelid");

                for (Object itemId : selectIds) {
                    int rowIndex = this.getModel().createNewEntryRow("itementry");
                    this.setValue("itemid", itemId, rowIndex);
                    this.setValue("approveqty", BigDecimal.ONE, rowIndex);
                    this.setValue("outownerid", outchannel, rowIndex);
                    this.setValue("outkeeperid", outchannel, rowIndex);
                    this.setValue("inownerid", inChannelDynObj, rowIndex);
                    this.setValue("inkeeperid", inChannelDynObj, rowIndex);
                    this.setEntryWarehouseId(rowIndex);
                }
                break;
            case btnselectsn:
                // The serial picker returns a map from serial number to id. The single fields take
                // the first entry whose id is above 0; if none is, the last entry's values remain.
                // Example: {"A":0,"B":9} gives serialid 9 and serialnumber B. The quantity is set
                // to the map size. A null map leaves the quantity unchanged and clears the single
                // fields.
                JSONObject snJson = JSONObject.parseObject(String.valueOf(returnData));
                int rowIndex = this.getCurrentRowIndex("itementry");
                long serialid = 0;
                String serialnumber = "";
                if (snJson != null) {
                    Set<Entry<String, Object>> snNumbers = snJson.entrySet();

                    for (Entry<String, Object> entry : snNumbers) {
                        // Each map value must be numeric text once String.valueOf is applied, or
                        // parseLong throws.
                        serialid = Long.parseLong(String.valueOf(entry.getValue()));
                        serialnumber = entry.getKey();
                        if (serialid > 0)
                            break;
                    }
                    // 序列号视为出库、入库数量1:1，因此需先更新商品数量再更新序列号明细。
                    this.setValue("approveqty", snNumbers.size(), rowIndex); // 更新商品数量
                }
                this.setValue("serialid", serialid, rowIndex);
                this.setValue("serialnumber", serialnumber, rowIndex); // 更新单一序列号
                this.setValue("mulserialnumber", snJson, rowIndex); // 更新多条序列号
                // 更新序列号文本信息
                this.viewIndexSerialNumber(rowIndex);
                break;
            case btnmore:
                // Values from the more-info form go to the current row. The dates go through
                // getDate, and the other fields are set as returned.
                JSONObject resultJson = JSONObject.parseObject(String.valueOf(returnData));
                rowIndex = this.getCurrentRowIndex("itementry");
                this.setValue("auxptyid", resultJson.get("auxptyid"), rowIndex);
                this.setValue("lotnumber", resultJson.get("lotnumber"), rowIndex);
                this.setValue("lotid", resultJson.get("lotid"), rowIndex);
                this.setValue("productdate", resultJson.getDate("productdate"), rowIndex);
                this.setValue("expiredate", resultJson.getDate("expiredate"), rowIndex);
                this.setValue("outwarehouseid", resultJson.get("outwarehouseid"), rowIndex);
                this.setValue("outlocationid", resultJson.get("outlocationid"), rowIndex);

                this.setValue("outstocktypeid", resultJson.get("outstocktypeid"), rowIndex);
                this.setValue("outstockstatusid", resultJson.get("outstockstatusid"), rowIndex);
                this.setValue("outownertype", resultJson.get("outownertype"), rowIndex);
                this.setValue("outownerid", resultJson.get("outownerid"), rowIndex);
                this.setValue("outkeepertype", resultJson.get("outkeepertype"), rowIndex);
                this.setValue("outkeeperid", resultJson.get("outkeeperid"), rowIndex);
                this.setValue("outprojectid", resultJson.get("outprojectid"), rowIndex);

                this.setValue("inwarehouseid", resultJson.get("inwarehouseid"), rowIndex);
                this.setValue("inlocationid", resultJson.get("inlocationid"), rowIndex);

                this.setValue("instocktype", resultJson.get("instocktype"), rowIndex);
                this.setValue("instockstatus", resultJson.get("instockstatus"), rowIndex);
                this.setValue("inownertype", resultJson.get("inownertype"), rowIndex);
                this.setValue("inownerid", resultJson.get("inownerid"), rowIndex);
                this.setValue("inkeepertype", resultJson.get("inkeepertype"), rowIndex);
                this.setValue("inkeeperid", resultJson.get("inkeeperid"), rowIndex);
                this.setValue("inprojectid", resultJson.get("inprojectid"), rowIndex);
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // A No answer ends the callback for every prompt, so nothing is scanned or audited.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.No)
            return;
        switch (callBackId) {
            case op_scanqrcode:
                // Runs the scanqrcode operation again so the user can scan the next code.
                this.getView().invokeOperation(op_scanqrcode);
                break;
            case CALLBACK_AUDIT_CHECKSN:
                // Confirming a serial-count mismatch goes straight to auditBill, without the trans
                // operation that checkSn had cancelled.
                this.auditBill();
                break;
        }
    }

    private JSONObject scanQRCode(String serialNo, long channelId) {
        // Only a non-empty code with a channel id above 0 is looked up, and only among serials of
        // the INSTOCK status in that channel.
        if (StringUtils.isNotEmpty(serialNo) && channelId > 0) {
            return CSerialHelper.getSerialDataByNumber(Collections.singletonList(serialNo), channelId, SnStatusEnum.INSTOCK.getValue());
        }
        return null;
    }

    private void viewIndexSerialNumber(int rowIndex) {
        // Joins the row's serial numbers (the map keys) with CRLF, in the map's iteration order. A
        // negative index or an empty map gives empty text.
        StringBuilder sb = new StringBuilder();
        if (rowIndex >= 0) {
            // String.valueOf turns a missing value into text before parsing, and the null check
            // below covers a parse that yields nothing.
            JSONObject snJson = JSONObject.parseObject(String.valueOf((Object) this.getValue("mulserialnumber", rowIndex)));
            if (snJson != null) {
                Set<String> snNumbers = snJson.keySet();//序列号
                for (String snNumber : snNumbers) {
                    if (sb.length() > 0)
                        sb.append("\r\n");
                    sb.append(snNumber);
                }
            }
        }
        this.setValue("viewserialnumber", sb.toString());
    }

    private void submitBill() {
        // Saves first and then reads the id again, because saveBill writes the new primary key
        // into the page for a bill that had none.
        long billid = Long.parseLong(String.valueOf((Object) this.getValue("id")));
        boolean saved = this.saveBill(billid);
        billid = Long.parseLong(String.valueOf((Object) this.getValue("id")));
        // Submit is skipped when the save did not go through.
        if (saved && billid > 0) {
            Object[] objectIds = new Object[] { billid };
            OperateOption option = CommonUtils.getOperateOption();
            OperationResult result = OperationServiceHelper.executeOperate("submit", "ococic_transbill", objectIds, option);
            if (!result.isSuccess()) {
                // On failure the operation result is shown and the page status stays as it was. On
                // success only the page's billstatus becomes B.
                getView().showOperationResult(result);
            } else
                this.setValue("billstatus", "B");
        }
        // nextsubmittime is reset to 0 on every path, whether the save or submit passed or failed.
        this.getPageCache().put("nextsubmittime", "0");
    }

    private void auditBill() {
        // Only a bill without an id is saved here. A bill that already has an id is submitted and
        // audited from its stored data, so unsaved page edits are not written first.
        long billid = Long.parseLong(String.valueOf((Object) this.getValue("id")));
        if (billid == 0)
            this.saveBill(billid);
        billid = Long.parseLong(String.valueOf((Object) this.getValue("id")));
        if (billid > 0) {
            Object[] objectIds = new Object[] { billid };
            OperateOption option = CommonUtils.getOperateOption();
            // The path depends on the page status. From A it runs submit, audit and then
            // confirmpush; from B it runs audit and then confirmpush; any other status does
            // nothing. Each chain stops at the first failed step and shows that result.
            String billstatus = String.valueOf((Object) this.getValue("billstatus"));
            switch (billstatus) {
                case "A":
                    OperationResult result = OperationServiceHelper.executeOperate("submit", "ococic_transbill", objectIds, option);

                    if (!result.isSuccess()) {
                        getView().showOperationResult(result);
                    } else {
                        // The page status moves step by step. Example: from A with a successful
                        // submit and a failed audit, the page shows B together with the audit
                        // errors.
                        this.setValue("billstatus", "B");
                        result = OperationServiceHelper.executeOperate("audit", "ococic_transbill", objectIds, option);

                        if (!result.isSuccess()) {
                            getView().showOperationResult(result);
                        } else {
                            this.setValue("billstatus", "C");
                            result = OperationServiceHelper.executeOperate("confirmpush", "ococic_transbill", objectIds, option);
                            if (!result.isSuccess()) {
                                getView().showOperationResult(result);
                            } else
                                getView().showSuccessNotification(ResManager.loadKDString("一键调拨成功", "TransBillEditPlugin_5", "occ-ocdma-formplugin", new Object[0]));
                        }
                    }
                    break;

                case "B":
                    result = OperationServiceHelper.executeOperate("audit", "ococic_transbill", objectIds, option);

                    if (!result.isSuccess()) {
                        getView().showOperationResult(result);
                        break;
                    } else {

                        this.setValue("billstatus", "C");
                        result = OperationServiceHelper.executeOperate("confirmpush", "ococic_transbill", objectIds, option);

                        if (!result.isSuccess()) {
                            getView().showOperationResult(result);
                        } else
                            getView().showSuccessNotification(ResManager.loadKDString("一键调拨成功", "TransBillEditPlugin_5", "occ-ocdma-formplugin", new Object[0]));
                    }
                    break;
            }

        }
        // The same page-cache reset as in submitBill; it runs whatever the status or result.
        this.getPageCache().put("nextsubmittime", "0");
    }

    /**
     * Writes the page into ococic_transbill. A billid of 0 gives a new object; otherwise the
     * stored bill is reloaded and its status is copied back to the page. Every failed check below
     * returns before the save operation, so nothing is written and the page id is left unchanged.
     * Returns whether the bill was saved.
     */
    private boolean saveBill(long billid) {
        // sumqty collects the row quantities while the rows are validated, and is stored on the
        // header after the loop.
        DynamicObject bill = null;
        BigDecimal sumqty = BigDecimal.ZERO;
        // A new bill gets the current user as creator and status A. An existing bill is reloaded,
        // and its stored status is copied to the page before the page values overwrite the other
        // header fields.
        if (billid == 0) {
            bill = BusinessDataServiceHelper.newDynamicObject("ococic_transbill");
            bill.set("creator", UserUtil.getUserInfo());
            bill.set("billstatus", "A"); // 新增状态为暂存
        } else {
            bill = BusinessDataServiceHelper.loadSingle(billid, "ococic_transbill");
            this.setValue("billstatus", bill.getString("billstatus"));
        }
        bill.set("billno", this.getValue("billno"));
        bill.set("billtypeid", this.getValue("billtypeid"));
        bill.set("outchannelid", this.getValue("outchannelid"));
        bill.set("outwarehouseid_h", this.getValue("outwarehouseid_h"));
        bill.set("inchannelid", this.getValue("inchannelid"));
        bill.set("inwarehouseid_h", this.getValue("inwarehouseid_h"));
        bill.set("settleorgid", this.getValue("settleorgid"));
        bill.set("saleorgid", this.getValue("saleorgid"));
        bill.set("transbilltype", this.getValue("transbilltype"));
        bill.set("transbilldriver", this.getValue("transbilldriver"));
        bill.set("transmode", this.getValue("transmode"));
        bill.set("bizdate", this.getValue("bizdate"));
        bill.set("transbillchannelid", this.getValue("transbillchannelid"));
        bill.set("basecurrencyid", this.getValue("basecurrencyid"));
        bill.set("exchangeratetable", this.getValue("exchangeratetable"));
        bill.set("exchangerate", this.getValue("exchangerate"));
        bill.set("exratedate", this.getValue("exratedate"));
        bill.set("settlecurrencyid", this.getValue("settlecurrencyid"));

        //拓展字段
        MobExtendHelper.setMobExtToOrmExt(this.getModel().getDataEntity(), bill, this.getView().getEntityId(), "ococic_transbill");

        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("itementry");

        // The page entity is taken in full, so that every item row is included.
        DynamicObjectCollection mobEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
        if (CollectionUtils.isEmpty(mobEntryEntity)) {
            getView().showTipNotification(ResManager.loadKDString("商品明细不能为空。", "TransBillEditPlugin_6", "occ-ocdma-formplugin", new Object[0]));
            return false;
        }
        // Collects the stored-entry keys held by page rows. Stored entries whose key no page row
        // holds are then removed, so rows deleted on the page also disappear from the bill.
        Set<Long> entryIds = mobEntryEntity.stream()
                .filter(x -> DynamicObjectUtils.getLong(x, KEY_ENTRYID) > 0)
                .map(x -> DynamicObjectUtils.getLong(x, KEY_ENTRYID))
                .collect(Collectors.toSet());

        entryEntity.removeIf(x->! entryIds.contains(DynamicObjectUtils.getPkValue(x)));  // 仅保留页面原有行。

        // seq is 1-based in page order. It becomes the entry seq and is the row number shown in
        // tips. Validation stops at the first bad row, and nothing is saved in that case.
        int seq = 0;
        for (DynamicObject mobEntry : mobEntryEntity) {
            seq++;
            DynamicObject item = mobEntry.getDynamicObject("itemid");
            if (item == null) {
                getView().showTipNotification(ResManager.loadKDString("商品不能为空。", "TransBillEditPlugin_7", "occ-ocdma-formplugin", new Object[0]));
                return false;
            }

            BigDecimal serialqty = mobEntry.getBigDecimal("serialqty");
            BigDecimal qty = mobEntry.getBigDecimal("approveqty");
            // A quantity of exactly zero is refused; reduceQty can bring a row down to zero.
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                getView().showTipNotification(String.format(ResManager.loadKDString("第%d行商品数量不能为0。", "TransBillEditPlugin_8", "occ-ocdma-formplugin", new Object[0]), seq));
                return false;
            }
            // Example: rows with 2 and 3 give sumqty 5 on the header.
            sumqty = sumqty.add(qty);

            DynamicObject entry = null;
            long entryId = DynamicObjectUtils.getLong(mobEntry, KEY_ENTRYID); // 获取明细标识
            if (entryId > 0) {
                // A row keeps its stored entry only when the key still exists after the removal
                // above. Otherwise a new entry is added.
                entry = entryEntity.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == entryId).findFirst().orElse(null);
            }
            if (entry == null)
                entry = entryEntity.addNew(); // 新增

            entry.set("seq", seq);
            entry.set("materialid", mobEntry.get("materialid"));
            entry.set("itemid", item);
            entry.set("unit", mobEntry.get("unit"));
            entry.set("auxptyid", mobEntry.get("auxptyid"));
            entry.set("assistunitid", mobEntry.get("assistunitid"));

            entry.set("approveqty", qty);
            entry.set("baseunit", mobEntry.get("baseunit"));
            entry.set("approvebaseqty", mobEntry.get("approvebaseqty"));

            entry.set("serialqty", serialqty);
            entry.set("serialunitid", mobEntry.get("serialunitid"));

            entry.set("outwarehouseid", mobEntry.get("outwarehouseid"));
            entry.set("outlocationid", mobEntry.get("outlocationid"));

            entry.set("outstockstatusid", mobEntry.get("outstockstatusid"));
            entry.set("outstocktypeid", mobEntry.get("outstocktypeid"));
            entry.set("outownerid", mobEntry.get("outownerid"));
            entry.set("outownertype", mobEntry.get("outownertype"));
            entry.set("outkeeperid", mobEntry.get("outkeeperid"));
            entry.set("outkeepertype", mobEntry.get("outkeepertype"));
            entry.set("outprojectid", mobEntry.get("outprojectid"));

            entry.set("inwarehouseid", mobEntry.get("inwarehouseid"));
            entry.set("inlocationid", mobEntry.get("inlocationid"));
            entry.set("instockstatus", mobEntry.get("instockstatus"));
            entry.set("instocktype", mobEntry.get("instocktype"));
            entry.set("inownerid", mobEntry.get("inownerid"));
            entry.set("inownertype", mobEntry.get("inownertype"));
            entry.set("inkeeperid", mobEntry.get("inkeeperid"));
            entry.set("inkeepertype", mobEntry.get("inkeepertype"));
            entry.set("inprojectid", mobEntry.get("inprojectid"));

            entry.set("lotnumber", mobEntry.get("lotnumber"));
            entry.set("lotid", mobEntry.get("lotid"));
            entry.set("productdate", mobEntry.get("productdate"));
            entry.set("expiredate", mobEntry.get("expiredate"));

            // 拓展字段
            MobExtendHelper.setMobExtToOrmExt(mobEntry, entry, this.getView().getEntityId(), "ococic_transbill");

            // Serial sub-rows are written only for serial-enabled items whose row has a single
            // serial number. The path is chosen by serialqty, the quantity converted to the serial
            // unit: exactly 1 keeps one sub-row for that number, and above 1 syncs the sub-rows
            // with the row's map.
            boolean enableserial = item.getBoolean("enableserial");
            if (enableserial) {
                String serialnumber = mobEntry.getString("serialnumber");
                if (!StringUtils.isEmpty(serialnumber)) {
                    DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");

                    if (serialqty.compareTo(BigDecimal.ONE) == 0) {
                        // With one serial, every other sub-row is dropped. The sub-row for that
                        // number is reused or added, and it takes the row's serialid.
                        subentryentity.removeIf(x -> ! x.getString("serialnumber").equals(serialnumber));    // 先删除其它序列号行。
                        DynamicObject subEntry = subentryentity.stream().filter(x -> x.getString("serialnumber").equals(serialnumber)).findFirst().orElse(null);
                        if (subEntry == null)
                            subEntry = subentryentity.addNew();
                        subEntry.set("serialid", mobEntry.get("serialid"));
                        subEntry.set("serialnumber", serialnumber);
                    } else if (serialqty.compareTo(BigDecimal.ONE) > 0) {
                        JSONObject snJson = JSONObject.parseObject(mobEntry.getString("mulserialnumber"));
                        if (snJson != null) {
                            // With several serials, sub-rows whose number is no longer in the map
                            // are dropped first. Each map entry then updates or adds its sub-row,
                            // and its id is loaded from ococic_snmainfile when present.
                            subentryentity.removeIf(x -> ! snJson.containsKey(x.getString("serialnumber")));    // 先删除移除的序列号行。

                            Set<Entry<String, Object>> snNumbers = snJson.entrySet();
                            for (Entry<String, Object> snEntry : snNumbers) {
                                String snnumber = snEntry.getKey();
                                DynamicObject subEntry = subentryentity.stream().filter(x -> x.getString("serialnumber").equals(snnumber)).findFirst().orElse(null);
                                if (subEntry == null)
                                    subEntry = subentryentity.addNew();

                                Object snId = snEntry.getValue();
                                if (ObjectUtils.isEmpty(snId))
                                    subEntry.set("serialid", null);
                                else {
                                    DynamicObject snObject = BusinessDataServiceHelper.loadSingle(snId, "ococic_snmainfile");
                                    subEntry.set("serialid", snObject);
                                }
                                subEntry.set("serialid_id", snEntry.getValue());
                                subEntry.set("serialnumber", snEntry.getKey());
                            }
                        }
                    }
                }
            }

        }
        // The header quantity is the sum taken over all rows that passed the checks.
        bill.set("sumqty", sumqty);
        OperateOption saveOption = CommonUtils.getOperateOption();
        // The save operation runs on the built object. A failure shows the operation result, but
        // the id and bill number are still written back below.
        OperationResult result = OperationServiceHelper.executeOperate(op_save, "ococic_transbill", new DynamicObject[] { bill }, saveOption);
        if (!result.isSuccess())
            getView().showOperationResult(result);
        List<Object> successPkIds = result.getSuccessPkIds();
        // Only a bill that had no id takes the first primary key that the save reports. An
        // existing bill keeps its id.
        if (billid == 0 && (successPkIds != null && successPkIds.size() > 0)) {
            billid = (long) successPkIds.get(0);
        }
        this.setValue("id", billid);
        this.setValue("billno", bill.getString("billno"));

        if (result.isSuccess()) {
            // After a successful save the view switches to EDIT status.
            this.getView().setStatus(OperationStatus.EDIT);
        }
        return result.isSuccess();
    }

    /**
     * 初始化新增的调拨单基础信息
     */
    private void initNewBillHead() {


        // Bill-type parameters are applied before the out channel is set, because they may clear
        // the in channel and the rows.
        this.setBillTransBillType();//设置单据类型关联的调拨类型
        this.setValue("billtypedata", this.getF7Value("billtypeid"));
        // The channel id must load to a channel, since saleorg is read from it without a null
        // check.
        long channelId = this.getChannelId();
        this.setValue("outchannelid", channelId);
        DynamicObject outchannel = this.getValue("outchannelid");
        DynamicObject saleorg = outchannel.getDynamicObject("saleorg");
        this.setValue("saleorgid", saleorg);
        // setSettleOrg also recomputes the exchange rate table, the rate and the base currency.
        this.setSettleOrg(DynamicObjectUtils.getPkValue(outchannel, "saleorg"));
        this.setValue("exratedate", DateUtil.getNowDate()); // 汇率日期
        this.setValue("settlecurrencyid", DynamicObjectUtils.getPkValue(outchannel, "currency")); // 结算币别
        this.setValue("billstatus", "A");
        // A default out warehouse is looked up only for a real channel id. A result of 0 leaves
        // the header warehouse empty.
        if (channelId > 0) {
            long stockId = ChannelHelper.getChannelDefaultDeliveryStockId(channelId, false, true, false);
            this.setValue("outwarehouseid_h", stockId == 0 ? null : stockId);
        }
        this.setTransBillChannel(); // 调拨方
    }

    private boolean checkSn() {
        // Checks the page data, not stored data. Empty rows or a row without an item stop the
        // check with a tip.
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("itementry");
        if (CollectionUtils.isEmpty(entryEntity)) {
            getView().showTipNotification(ResManager.loadKDString("商品明细不能为空。", "TransBillEditPlugin_6", "occ-ocdma-formplugin", new Object[0]));
            return false;
        }

        DynamicObject channel = bill.getDynamicObject("outchannelid");
        int seq = 0;
        for (DynamicObject entry : entryEntity) {
            seq++;
            DynamicObject item = entry.getDynamicObject("itemid");
            if (item == null) {
                getView().showTipNotification(ResManager.loadKDString("商品不能为空。", "TransBillEditPlugin_7", "occ-ocdma-formplugin", new Object[0]));
                return false;
            }

            BigDecimal serialqty = entry.getBigDecimal("serialqty");
            JSONObject snJson = JSONObject.parseObject(entry.getString("mulserialnumber"));
            // A row passes when its map has exactly serialqty entries, after serialqty is cut to
            // an int (2.5 counts as 2). Other rows go on to the item and channel check.
            if (snJson != null && serialqty.intValue() == snJson.size())
                continue;

            boolean enableserial = item.getBoolean("enableserial");
            // The out channel must be set on the page, since its snmanager is read without a null
            // check.
            String snmanager = channel.getString("snmanager");
            // Only a serial-enabled item on a channel whose snmanager is C raises the prompt;
            // other mismatches pass. Only the first such row prompts, and the method returns false
            // right away.
            if (enableserial && snmanager.equals("C")) {

                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACK_AUDIT_CHECKSN, this);
                this.getView().showConfirm(String.format(ResManager.loadKDString("第%d行商品序列号数量和序列号条数不一致，请确认是否继续？", "TransBillEditPlugin_16", "occ-ocdma-formplugin", new Object[0]), seq)
                        , MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                return false;
            }
        }
        return true;
    }

    /**
     * 获取辅助属性属性ID
     *
     * @return
     */
    private long getAuxptyId() {
        // Reads the flex model behind the auxptyid control and stores its values through
        // FlexService. The returned id goes into the current item row's auxptyid.
        FlexEdit flexEdit = this.getControl("auxptyid");

        IDataModel flexModel = flexEdit.getFlexModel();

        DynamicObject dataEntity = flexModel.getDataEntity();

        MainEntityType dataEntityType = flexModel.getDataEntityType();
        FlexEntireData flexEntireData = new FlexEntireData();

        //设置属性值
        flexEntireData.setFlexData(dataEntityType, dataEntity);

        //保存辅助属性
        long id = FlexService.saveFlexData(dataEntityType, flexEntireData);
        this.setValue("auxptyid", id, this.getCurrentRowIndex("itementry"));
        return id;
    }

    /**
     * 获取登录的渠道ID
     *
     * @return
     */
    private long getChannelId() {
        // A channelId in the parent view's page cache wins over the login channel. The cached text
        // must be numeric, and the form needs a parent view.
        IPageCache parentPageCache = this.getView().getParentView().getPageCache();
        String cacheChannelId = parentPageCache.get("channelId");
        long channelId;
        if (cacheChannelId != null)
            channelId = Long.parseLong(cacheChannelId);
        else
            channelId = B2BUserHelper.getLoginChannelId();
        return channelId;
    }

    /**
     * 增加数量
     *
     * @param index
     */
    protected void addQty(int index) {
        // A missing quantity counts as 0, so null becomes 1. Setting the value through the model
        // runs propertyChanged, which recomputes the base and serial quantities when change events
        // are on.
        Object qtyObj = this.getModel().getValue("approveqty", index);// 默认值
        BigDecimal qty = qtyObj == null ? BigDecimal.ZERO : (BigDecimal) qtyObj;
        BigDecimal newQty = qty.add(BigDecimal.ONE);
        this.getModel().setValue("approveqty", newQty, index);
    }

    /**
     * 减少数量
     *
     * @param index
     */
    protected void reduceQty(int index) {
        // The quantity never drops below 0: 1 becomes 0 and 0 stays 0.
        Object qtyObj = this.getModel().getValue("approveqty", index);// 默认值
        BigDecimal qty = qtyObj == null ? BigDecimal.ZERO : (BigDecimal) qtyObj;
        BigDecimal newQty = qty.subtract(BigDecimal.ONE);
        if (newQty.compareTo(BigDecimal.ZERO) < 0)
            newQty = BigDecimal.ZERO;
        this.getModel().setValue("approveqty", newQty, index);
    }

    /**
     * 商品值改变 联动
     *
     * @param rowIndex
     */
    private void itemidValueChanged(int rowIndex) {
        // Copies the item's material, stock unit (as the row unit), base, serial and assist units
        // and thumbnail onto the row. A cleared item clears them all.
        DynamicObject itemDynObj = this.getEntryF7Value("itementry", "itemid", rowIndex);
        DynamicObject material = null;
        DynamicObject stockunit = null;
        DynamicObject baseunit = null;
        DynamicObject serialunit = null;
        DynamicObject assistunit = null;
        Object thumbnail  = null;
        if (itemDynObj != null) {
            material = itemDynObj.getDynamicObject("material");
            stockunit = itemDynObj.getDynamicObject("stockunit");
            baseunit = itemDynObj.getDynamicObject("baseunit");
            serialunit = itemDynObj.getDynamicObject("serialunit");
            assistunit = itemDynObj.getDynamicObject("assistunit");
            thumbnail = itemDynObj.get("thumbnail");
        }
        this.setValue("materialid", material, rowIndex);
        this.setValue("unit", stockunit, rowIndex);
        this.setValue("baseunit", baseunit, rowIndex);
        this.setValue("serialunitid", serialunit, rowIndex);
        this.setValue("assistunitid", assistunit, rowIndex);
        this.setValue("thumbnail", thumbnail, rowIndex);

        triggerChangeEvent = true;
    }

    /**
     * 数量值改变 联动
     *
     * @param rowIndex
     */
    private void qtyValueChanged(int rowIndex) {
        // Converts approveqty from the row unit into the base unit and the serial unit of the
        // row's material. Example: if one unit is 12 base units, qty 2 gives approvebaseqty 24.
        // serialqty is what checkSn and saveBill compare with the serial map.
        DynamicObject rowEntry = this.getRowInfo("itementry", rowIndex);
        long materialId = DynamicObjectUtils.getPkValue(rowEntry, "materialid");
        long unitId = DynamicObjectUtils.getPkValue(rowEntry, "unit");
        long baseUnitId = DynamicObjectUtils.getPkValue(rowEntry, "baseunit");
        long serialunitId = DynamicObjectUtils.getPkValue(rowEntry, "serialunitid");

        BigDecimal qty = this.getValue("approveqty", rowIndex);
        BigDecimal baseQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId, baseUnitId);
        BigDecimal serialQty = UnitConvertHelper.calculateDestQty(qty, materialId, unitId, serialunitId);
        this.setValue("approvebaseqty", baseQty, rowIndex);
        this.setValue("serialqty", serialQty, rowIndex);

        triggerChangeEvent = true;
    }

    /**
     * 仓库变化时，联动行上的仓库字段
     */
    private void batchSetEntryWarehouseId() {
        // Runs setEntryWarehouseId on each row index in turn, so only empty row warehouses are
        // filled.
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
        int size = entryColl.size();
        for (int i = 0; i < size; i++) {
            setEntryWarehouseId(i);
        }
    }

    /**
     * 仓库明细赋值
     *
     * @param rowIndex
     */
    private void setEntryWarehouseId(int rowIndex) {
        // Both header warehouse ids are read before any row is touched, and each row side is
        // filled only while it is empty.
        Object outWarehouseId = this.getF7PKValue("outwarehouseid_h");
        Object inWarehouseId = this.getF7PKValue("inwarehouseid_h");

        if (getF7PKValue("outwarehouseid", rowIndex) == null) // 行上之前未选择时才赋值
            this.setValue("outwarehouseid", outWarehouseId, rowIndex);
        if (getF7PKValue("inwarehouseid", rowIndex) == null) // 行上之前未选择时才赋值
            this.setValue("inwarehouseid", inWarehouseId, rowIndex);

    }

    /**
     * 设置结算组织
     */
    private void setSettleOrg(long saleOrgId) {

        // A sale org of 0 clears the settle org. Otherwise the settle org is the id from the
        // company map of that org, or null when the map is empty.
        Object settleorgId = null;
        if (saleOrgId != 0) {
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgId, Boolean.FALSE, Boolean.TRUE);
            if (!CollectionUtils.isEmpty(map))
                settleorgId = map.get("id");
        }

        this.setValue("settleorgid", settleorgId);
        // The exchange rate depends on the settle org, so it is recomputed right after.
        this.setExRateTable();
    }

    /**
     * 汇率联动
     */
    private void setExRateTable() {
        // The exchange rate table and base currency come from the settle org's accounting system.
        // The rate converts the settle currency to the base currency on bizdate.
        DynamicObject settleOrgDynObj = this.getF7Value("settleorgid");
        long exratetableId = 0;
        long basecurrrencyId = 0;
        DynamicObject accountingSysDynObj = SaleOrderBusinessHelper.getAccountingSysbase(DynamicObjectUtils.getPkValue(settleOrgDynObj));
        if (accountingSysDynObj != null) {
            exratetableId = accountingSysDynObj.getLong("exratetable");
            basecurrrencyId = accountingSysDynObj.getLong("basecurrrency");

        }

        long settleCurId = DynamicObjectUtils.getPkValue(this.getF7Value("settlecurrencyid"));

        BigDecimal exchangeRate = SaleOrderBusinessHelper.getExchangeRate(settleCurId,
                basecurrrencyId,
                exratetableId, (Date) this.getModel().getValue("bizdate"));

        // Ids of 0 are stored as null, so a settle org without an accounting system leaves both
        // fields empty.
        this.setValue("exchangeratetable", exratetableId > 0 ? exratetableId : null);
        this.setValue("exchangerate", exchangeRate);
        this.setValue("basecurrencyid", basecurrrencyId > 0 ? basecurrrencyId : null);

    }

    /**
     * 序列号改变联动
     *
     * @param rowIndex
     */
    private void serialidValueChanged(int rowIndex) {
        // Fills the row's out side from the chosen serial: lot, dates (effectivedate goes to
        // expiredate), owner, keeper, auxiliary property, stock type and status, warehouse and
        // location. With no serial, these become null or empty text.
        DynamicObject serialDynObj = this.getEntryF7Value("itementry", "serialid", rowIndex);
        DynamicObject lotid = null;
        String lotnum = "";
        Date productdate = null;
        Date effectivedate = null;
        String ownertype = "";
        DynamicObject ownerid = null;
        String keepertype = "";
        DynamicObject keeperid = null;
        DynamicObject auxptyid = null;
        DynamicObject channelstocktypeid = null;
        DynamicObject channelstockstatusid = null;
        DynamicObject channelstockid = null;
        DynamicObject channellocationid = null;
        if (serialDynObj != null) {
            lotid = serialDynObj.getDynamicObject("lotid");
            lotnum = serialDynObj.getString("lotnum");
            productdate = serialDynObj.getDate("productdate");
            effectivedate = serialDynObj.getDate("effectivedate");
            ownertype = serialDynObj.getString("ownertype");
            ownerid = serialDynObj.getDynamicObject("ownerid");
            keepertype = serialDynObj.getString("keepertype");
            keeperid = serialDynObj.getDynamicObject("keeperid");
            auxptyid = serialDynObj.getDynamicObject("auxptyid");

            channelstocktypeid = serialDynObj.getDynamicObject("channelstocktypeid");
            channelstockstatusid = serialDynObj.getDynamicObject("channelstockstatusid");
            channelstockid = serialDynObj.getDynamicObject("channelstockid");
            channellocationid = serialDynObj.getDynamicObject("channellocationid");
        }
        this.setValue("lotid", lotid, rowIndex);
        this.setValue("lotnumber", lotnum, rowIndex);
        this.setValue("productdate", productdate, rowIndex);
        this.setValue("expiredate", effectivedate, rowIndex);
        this.setValue("outownertype", ownertype, rowIndex);
        this.setValue("outownerid", ownerid, rowIndex);
        this.setValue("outkeepertype", keepertype, rowIndex);
        this.setValue("outkeeperid", keeperid, rowIndex);
        this.setValue("auxptyid", auxptyid, rowIndex);

        this.setValue("outstocktypeid", channelstocktypeid, rowIndex);
        this.setValue("outstockstatusid", channelstockstatusid, rowIndex);

        this.setValue("outwarehouseid", channelstockid, rowIndex);
        this.setValue("outlocationid", channellocationid, rowIndex);

        triggerChangeEvent = true;

    }

    /**
     * 获取市场渠道关联下的商品id
     *
     * @return
     */
    private List<Object> getMarketItemIds() {
        // Returns at most 99999 item ids that match the sale-control filter.
        List<QFilter> filters = this.getItemFilter();
        return QueryServiceHelper.queryPrimaryKeys("ocdbd_iteminfo", filters.toArray(new QFilter[filters.size()]), null, 99999);
    }

    /**
     * 获取当前用户授权渠道的过滤条件
     */
    private QFilter getCommonOwnerFitler() {
        // The same filter limits the out-channel picker to the user's authorised channels.
        return CUserHelper.getAuthorizedChannelFilter();
    }

    /**
     * 是否为null调入渠道
     *
     * @return
     */
    private boolean isNullInChannel() {
        // Shows a tip and returns true when no in channel is set, so callers can cancel their
        // picker.
        DynamicObject dynObj = this.getF7Value("inchannelid");
        if (dynObj == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择调入渠道。", "TransBillEditPlugin_11", "occ-ocdma-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 是否为null调出渠道
     *
     * @return
     */
    public boolean isNullOutChannel() {
        // Shows a tip and returns true when no out channel is set, so callers can cancel their
        // picker.
        DynamicObject dynObj = this.getF7Value("outchannelid");
        if (dynObj == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择调出渠道。", "TransBillEditPlugin_12", "occ-ocdma-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 计量单位过滤，根据物料
     *
     * @param e
     * @param rowIndex
     */
    private void setUnitIdF7Select(BeforeF7SelectEvent e, int rowIndex) {
        // Units are offered from QueryUtil.getAssistMUListResult for the row's material and base
        // unit. A missing id is passed as 0.
        if (isNullItemId(rowIndex)) {
            e.setCancel(true);
            return;
        }
        Object materialId = this.getF7PKValue("materialid", rowIndex);
        Object baseUnitId = this.getF7PKValue("baseunit", rowIndex);
        List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(materialId == null ? 0L : Long.valueOf(materialId.toString()),
                baseUnitId == null ? 0L : Long.valueOf(baseUnitId.toString()), "1");
        QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
        F7Utils.addF7Filter(e, fixconFilter);
    }

    /**
     * 是否为null商品id
     *
     * @param rowIndex
     * @return
     */
    private boolean isNullItemId(int rowIndex) {
        // Shows a tip and returns true when the row has no item.
        DynamicObject dynObj = this.getF7Value("itemid", rowIndex);
        if (dynObj == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择商品编码。", "TransBillEditPlugin_13", "occ-ocdma-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 是否为null调出仓库
     *
     * @param rowIndex
     * @return
     */
    private boolean isNullOutWarehouse(int rowIndex) {
        // Shows a tip and returns true when the row has no out warehouse.
        DynamicObject dynObj = this.getF7Value("outwarehouseid", rowIndex);
        if (dynObj == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择调出仓库。", "TransBillEditPlugin_14", "occ-ocdma-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 是否为null调入仓库
     *
     * @param rowIndex
     * @return
     */
    private boolean isNullInWarehouse(int rowIndex) {
        // Shows a tip and returns true when the row has no in warehouse.
        DynamicObject dynObj = this.getF7Value("inwarehouseid", rowIndex);
        if (dynObj == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择调入仓库。", "TransBillEditPlugin_15", "occ-ocdma-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    private List<QFilter> getItemFilter() {
        // Builds the sale-control filter from the header sale org and out channel. When the helper
        // returns null, a single filter on id equal to 0 is used instead.
        long saleOrgId = DynamicObjectUtils.getPkValue(this.getF7Value("saleorgid"));
        long channelId = DynamicObjectUtils.getPkValue(this.getF7Value("outchannelid"));
        List<QFilter> allQFilters = ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId, 0L, channelId);
        if (allQFilters == null) {
            allQFilters = new ArrayList<QFilter>(1);
            allQFilters.add(new QFilter("id", "=", 0));
        }
        return allQFilters;
    }

    private Set<Long> getUnderChannelIds() {
        // Adds the transfer-party channel to the authorised ids. remove(0L) boxes its argument and
        // removes the first 0 by value, so an empty transfer party is dropped.
        List<Long> channelIdList = CUserHelper.getAuthorizedChannelIdList();
        long transChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("transbillchannelid"));
        channelIdList.add(transChannelId);
        channelIdList.remove(0L);
        QFilter qFilter = new QFilter("id", "in", channelIdList);
        DynamicObjectCollection channels = QueryServiceHelper.query("ocdbd_channel", "longid", qFilter.toArray());
        List<String> channelLongIds = channels.stream().map(r -> r.getString("longid")).collect(Collectors.toList());

        QFilter underFilter = null;
        int count = 0;
        Set<Long> channelIdSet = new HashSet<Long>(0); // 返回数据集
        // The result starts with the authorised channels and the transfer party, and then gets
        // each of their sub-channels, found by longid prefix.
        channelIdSet.addAll(channelIdList); // 包含授权渠道及调拨方渠道自身

        // 按批查询各渠道的下级渠道
        for (String channelLongId : channelLongIds) {
            if (underFilter == null)
                underFilter = new QFilter("longid", "like", channelLongId + ".%");
            else
                underFilter.or("longid", "like", channelLongId + ".%");

            // OR-ed filters are queried in batches. The first query runs once 101 prefixes are
            // joined, and the counter resets after it. Example: 250 prefixes give batches of 101
            // and 101, and the last 48 are queried after the loop.
            if (count++ < 100)
                continue;

            List<Object> underchannelIdList = QueryServiceHelper.queryPrimaryKeys("ocdbd_channel", underFilter.toArray(), null, -1);
            Set<Long> underChannelIdSet = underchannelIdList.stream().map(r -> (Long) r).collect(Collectors.toSet());
            channelIdSet.addAll(underChannelIdSet);
            count = 0;
            underFilter = null;
        }

        // Queries the prefixes that are left over after the last full batch.
        if (underFilter != null) {
            List<Object> underchannelIdList = QueryServiceHelper.queryPrimaryKeys("ocdbd_channel", underFilter.toArray(), null, -1);
            Set<Long> underChannelIdSet = underchannelIdList.stream().map(r -> (Long) r).collect(Collectors.toSet());
            channelIdSet.addAll(underChannelIdSet);
        }

        return channelIdSet;
    }

    /**
     * 设置调拨类型
     */
    protected void setBillTransBillType() {
        // Copies transbilltype, transmode, datasources and a non-blank transbilldriver from the
        // parameters of the selected bill type. Any transbilltype other than 0 clears the in
        // channel.
        DynamicObject billType = this.getF7Value("billtypeid");
        if (null != billType) {
            //根据单据类型ID
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ococic_transbill", billType.getLong("id"));
            if (billTypeParam != null) {
                //业务类型
                String transbilltype = billTypeParam.getString("transbilltype");
                if (transbilltype != null) {
                    this.setValue("transbilltype", transbilltype);

                    if (!"0".equals(transbilltype))
                        this.setValue("inchannelid", null);
                }
                //调拨方式
                String transmode = billTypeParam.getString("transmode");
                if (transmode != null) {
                    this.setValue("transmode", transmode);
                }
                //数据来源
                DynamicObject datasources = billTypeParam.getDynamicObject("datasources");
                if (datasources != null) {
                    this.setValue("datasources", datasources);
                }
                //调拨人
                String transbillDriver = billTypeParam.getString("transbilldriver");
                if (StringUtils.isNotBlank(transbillDriver)) {
                    this.setValue("transbilldriver", transbillDriver);
                }
            }
            // Rows are cleared whenever a bill type is selected, even when that type has no
            // parameters.
            this.getModel().deleteEntryData("itementry"); // 当单据类型变化时清空商品
        }
    }

    /**
     * 设置调拨方
     * 调拨人为调入方时取调入渠道，否则取调出渠道；渠道有上级时取上级渠道
     */
    private void setTransBillChannel() {
        // Driver B uses the in channel; A and any other value use the out channel. The driver must
        // not be null, since a switch on a null String throws NullPointerException.
        String transbillDriver = (String) this.getModel().getValue("transbilldriver");
        long transbillChannelId = 0;
        long parent = 0;
        switch (transbillDriver) {
            case "B":   // 调入方
                DynamicObject inChannel = this.getF7Value("inchannelid");
                long inChannelId = 0;
                if (inChannel != null) {
                    inChannelId = inChannel.getLong("id");
                    parent = inChannel.getLong("parent_id");
                }
                // Example: a channel 7 with parent 3 gives party 3, a channel 7 without a parent
                // gives 7, and no channel gives null.
                transbillChannelId = parent == 0 ? inChannelId : parent;    // 有上级渠道时取上级渠道
                break;
            case "A":   // 调出方
            default:
                DynamicObject outChannel = this.getF7Value("outchannelid");
                long outChannelId = 0;
                if (outChannel != null) {
                    outChannelId = outChannel.getLong("id");
                    parent = outChannel.getLong("parent_id");
                }
                transbillChannelId = parent == 0 ? outChannelId : parent;
        }
        this.setValue("transbillchannelid", transbillChannelId == 0 ? null : transbillChannelId);
    }
}
