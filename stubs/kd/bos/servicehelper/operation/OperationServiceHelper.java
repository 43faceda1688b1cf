/*
 * Stand-in for the host platform's OperationServiceHelper: runs an operation on records, or on the
 * stored records of pks. "save" and "drawbillsave" store the records; every other key changes
 * nothing. A pk with no stored record fails the operation.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, Object[] objects, OperateOption option) {
        List<DynamicObject> records = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (Object object : objects) {
            DynamicObject[] found = object instanceof DynamicObject ? new DynamicObject[]{(DynamicObject) object}
                    : BusinessDataServiceHelper.load(new Object[]{object}, EntityMetadataCache.getDataEntityType(entity));
            if (found.length == 0) {
                return new OperationResult(false, new ArrayList<>());
            }
            records.add(found[0]);
            ids.add(found[0].getPkValue());
        }
        if ("save".equals(operationKey) || "drawbillsave".equals(operationKey)) {
            BusinessDataServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        return new OperationResult(true, ids);
    }
}
