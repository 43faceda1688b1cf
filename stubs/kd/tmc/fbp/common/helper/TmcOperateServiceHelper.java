/*
 * Stand-in for the foundation library's TmcOperateServiceHelper: hands on to the host's operations.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operationKey, String entity, Object[] objectsOrPks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entity, objectsOrPks, option);
    }
}
