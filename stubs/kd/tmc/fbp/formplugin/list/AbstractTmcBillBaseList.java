/*
 * Stand-in for the foundation library's AbstractTmcBillBaseList, the base of bill list plugins.
 */
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractTmcBillBaseList extends AbstractFormPlugin {

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    /**
     * The ids of the rows selected in the list view.
     */
    public List<Long> getSelectedIdList() {
        return new ArrayList<>(getView().getSelectedIds());
    }
}
