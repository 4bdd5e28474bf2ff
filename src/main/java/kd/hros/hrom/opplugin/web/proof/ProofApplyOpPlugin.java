/*
 * Marked deprecated, this operation plugin loads every field of the proof application entity and
 * offers helpers that write access and delivery logs. Both logging helpers look up the HR employee
 * linked to the current user and build one map per proof application. They then insert those maps
 * in one batch into hrom_certaccesslogs or hrom_certdeliverylogs. getAttRelativeUrl is a static
 * string helper independent of the rest.
 */
package kd.hros.hrom.opplugin.web.proof;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hros.common.constants.ProofApplyConstants;
import kd.hros.hrom.business.helper.ProofApplyDBServiceHelper;

/**
 * 证明申请单 <br>
 * 服务端操作插件
 */
@Deprecated
public final class ProofApplyOpPlugin extends AbstractOperationServicePlugIn implements ProofApplyConstants {
    private static final Log LOG = LogFactory.getLog(ProofApplyOpPlugin.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hrom_proofapply");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // Every field key of hrom_proofapply is requested, so later handlers can read any field of
        // the bills without naming it.
        args.getFieldKeys().addAll(new ArrayList<>(allFields.keySet()));
    }



    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // Adds nothing beyond the superclass behaviour.
        super.beforeExecuteOperationTransaction(args);
    }

    public static String getAttRelativeUrl(String versionUrl) {
        // Keeps only the text after "path=", so "a?path=x/y" gives "x/y"; without "path=" the
        // input is returned unchanged. A null input throws, since contains is called on it.
        if (versionUrl.contains("path=")) {
            String[] split = versionUrl.split("path=");
            versionUrl = split[1];
        }
        return versionUrl;
    }

    /**
     * 证明文件下载/打印记录
     *
     * @param proofApplyIds 证明申请单id
     * @param type          操作类型，0：下载
     */
    public void fileDownloadPrintRecord(Object[] proofApplyIds, String type) {
        // A LinkedHashSet drops duplicate ids while keeping their first-seen order, so each
        // application is logged once.
        Set<Long> uniqueInstanceIdSet = new LinkedHashSet<>(10);
        for (Object id : proofApplyIds) {
            // Each element must be a String holding a long, such as "123"; any other type or
            // format throws instead of being skipped.
            Long instanceId = Long.valueOf((String) id);
            if (instanceId != null) {
                uniqueInstanceIdSet.add(instanceId);
            }
        }
        Object[] uniqueInstanceId = uniqueInstanceIdSet.toArray();
        // 插入到档案证明日志表/批量插入
        List<Map<String, Object>> data = new ArrayList<>(10);
        long userId = UserServiceHelper.getCurrentUserId();
        // 获取当前员工
        DynamicObject currentEmployee = ProofApplyDBServiceHelper.getCurrentEmployee(userId);
        // Without a linked HR employee nothing is inserted and the message is set on the operation
        // result; otherwise one record is built per unique id.
        if (StringUtils.isBlank(currentEmployee)) {
            String errorMsg = ResManager.loadKDString("当前用户没有关联HR员工", "proofApplyOpPlugin_2", "hros-hrom-opplugin");
            LOG.info(errorMsg);
            this.operationResult.setMessage(errorMsg);
        } else {
            // 设置插入到【档案证明日志表】的批量数据
            for (int i = 0; i < uniqueInstanceId.length; i++) {
                Map<String, Object> record = new HashMap<>(10);
                record.put("operatedtime", new Date());
                // The type is stored as given; the documented value "0" marks a download.
                record.put("operatortype", type);
                record.put("proofapplyid", uniqueInstanceId[i]);
                record.put("employeename", currentEmployee);
                data.add(record);
            }
            if (!data.isEmpty()) {
                ProofApplyDBServiceHelper.insertBatch("hrom_certaccesslogs", data);
            }
        }
    }

    /**
     * 证明文件发送记录
     *
     * @param idAndEmail 证明申请单id-邮箱
     */
    public void createSendRecord(Map<String, Object> idAndEmail) {
        // 插入到档案证明送达日志表/批量插入
        List<Map<String, Object>> data = new ArrayList<>(10);
        long userId = UserServiceHelper.getCurrentUserId();
        // 获取当前员工
        DynamicObject currentEmployee = ProofApplyDBServiceHelper.getCurrentEmployee(userId);
        // Unlike the download log, a missing employee is only logged and not reported in the
        // operation result; data stays empty, so no insert happens.
        if (StringUtils.isBlank(currentEmployee)) {
            LOG.info(ResManager.loadKDString("当前用户没有关联HR员工", "proofApplyOpPlugin_2", "hros-hrom-opplugin"));
        } else {
            // Each map entry yields one record, with the key as the application id and the value
            // as the receiving email.
            idAndEmail.forEach((id, email) -> {
                Map<String, Object> record = new HashMap<>();
                record.put("sendtime", new Date());
                record.put("proofapplyid", id);
                record.put("employeename", currentEmployee);
                record.put("receiveemail", email);
                data.add(record);
            });
        }
        if (!data.isEmpty()) {
            ProofApplyDBServiceHelper.insertBatch("hrom_certdeliverylogs", data);
        }
    }
}
