/*
 * Stand-in for the host platform's form view: the screen of a bill form (with its model) or of a
 * list (with its selected ids). It records everything it shows as one line of text. Its host-side
 * calls, reply and close, pass the user's answers to the plugin.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class FormView {
    private static final int PAGE_SIZE = 100;
    private final AbstractFormPlugin plugin;
    private final String entity;
    private final String listFields;
    private DataModel model;
    private List<Long> selectedIds = new ArrayList<>();
    private final List<String> shown = new ArrayList<>();
    private ConfirmCallBackListener openConfirm;
    private CloseCallBack openForm;

    private FormView(AbstractFormPlugin plugin, String entity, String listFields) {
        this.plugin = plugin;
        this.entity = entity;
        this.listFields = listFields;
        plugin.setView(this);
    }

    /**
     * Opens the bill form on the stored record of this pk.
     */
    public static FormView openBill(AbstractFormPlugin plugin, String entity, Object pk) {
        FormView view = new FormView(plugin, entity, null);
        view.loadBill(pk);
        return view;
    }

    /**
     * Opens the list of an entity with these comma-separated columns and loads its first page.
     */
    public static FormView openList(AbstractTmcBillBaseList plugin, String entity, String listFields) {
        FormView view = new FormView(plugin, entity, listFields);
        view.loadRows();
        return view;
    }

    private void loadBill(Object pk) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(new Object[]{pk}, EntityMetadataCache.getDataEntityType(entity));
        if (bills.length == 0) {
            throw new IllegalArgumentException("no stored " + entity + " " + pk);
        }
        model = new DataModel(bills[0]);
    }

    private void loadRows() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(new ListDataProvider());
        ((AbstractTmcBillBaseList) plugin).beforeCreateListDataProvider(args);
        ListDataProvider provider = args.getListDataProvider();
        provider.setEntityId(entity);
        provider.setListFields(listFields);
        provider.getData(0, PAGE_SIZE).forEach(row -> shown.add("row " + row));
    }

    public DataModel getModel() {
        return model;
    }

    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
    }

    /**
     * Every line this view has shown, oldest first.
     */
    public List<String> getShown() {
        return shown;
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, options, ConfirmTypes.Default, listener);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
        openConfirm = listener;
        shown.add("confirm " + options + " " + listener.getCallBackId() + ": " + msg);
    }

    public void showForm(FormShowParameter parameter) {
        openForm = parameter.getCloseCallBack();
        StringBuilder line = new StringBuilder("form " + parameter.getFormId() + " " + parameter.getOpenStyle().getShowType());
        if (parameter instanceof BillShowParameter) {
            BillShowParameter billParameter = (BillShowParameter) parameter;
            line.append(" pk=").append(billParameter.getPkId()).append(" ").append(billParameter.getStatus());
        }
        StringJoiner params = new StringJoiner(", ", " {", "}");
        parameter.getCustomParams().forEach((name, value) -> params.add(name + "=" + DynamicObject.text(value)));
        shown.add(line.append(params).toString());
    }

    public void showSuccessNotification(String msg) {
        shown.add("success: " + msg);
    }

    public void showTipNotification(String msg) {
        shown.add("tip: " + msg);
    }

    public void updateView() {
        shown.add("update view");
    }

    /**
     * The host's pipeline: the plugin's beforeDoOperation, which may cancel; then "refresh" reloads
     * and any other key runs on the bill form's data entity or the list's selected ids; then the
     * plugin's afterDoOperation.
     */
    public void invokeOperation(String key) {
        shown.add("operation " + key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new AbstractOperate(key));
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            shown.add("operation " + key + " cancelled");
            return;
        }
        OperationResult result;
        if ("refresh".equals(key)) {
            if (model == null) {
                loadRows();
            } else {
                loadBill(model.getDataEntity().getPkValue());
            }
            result = new OperationResult(true, new ArrayList<>());
        } else {
            Object[] targets = model == null ? selectedIds.toArray() : new Object[]{model.getDataEntity(true)};
            result = OperationServiceHelper.executeOperate(key, entity, targets, OperateOption.create());
            if (!result.isSuccess()) {
                shown.add("operation " + key + " failed");
            }
        }
        plugin.afterDoOperation(new AfterDoOperationEventArgs(key, result));
    }

    /**
     * The user answers the open confirm.
     */
    public void reply(MessageBoxResult result) {
        ConfirmCallBackListener listener = openConfirm;
        if (listener == null) {
            throw new IllegalStateException("no open confirm");
        }
        openConfirm = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(listener.getCallBackId(), result));
    }

    /**
     * The user closes the open form, returning this data (a HashMap or null).
     */
    public void close(Object returnData) {
        CloseCallBack callBack = openForm;
        if (callBack == null) {
            throw new IllegalStateException("no open form");
        }
        openForm = null;
        callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
    }
}
