/*
 * Stand-in for the host platform's ListDataProvider: a page of a list entity's rows with the
 * list's columns, always with "id".
 */
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private String listFields;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setListFields(String listFields) {
        this.listFields = listFields;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityId, "id," + listFields, new QFilter[0]);
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
        return page;
    }
}
