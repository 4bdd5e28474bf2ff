/*
 * Repoints workflow task rows in wf_hitaskinst from the resignation request a proof application
 * was raised from to the proof application itself, by writing the proof application's id into
 * businesskey. updateBusinessKeyInNewTx maps each bill's bizbillid to its id. doUpdateBusinessKey
 * turns those bizbillids into htm_quitapply bill numbers, finds task rows with those numbers and
 * entitynumber hrom_proofapply, and saves the new keys. The work runs in its own transaction, so a
 * failure is logged and rolled back there and is not thrown to the caller.
 */
package kd.hros.hrom.opplugin.web.proof.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hros.hrom.business.helper.ProofApplyDBServiceHelper;

/**
 * 流程任务业务主键更新工具类
 * <p>
 * 将 wf_hitaskinst 表中的 businesskey 从离职申请单ID更新为离职证明申请单ID
 * 使用独立事务执行，更新失败时仅回滚该独立事务
 */
public class WfTaskBusinessKeyUpdateUtil {

    private static final Log LOG = LogFactory.getLog(WfTaskBusinessKeyUpdateUtil.class);

    private static final String ENTITY_WF_HITASKINST = "wf_hitaskinst";
    private static final String ENTITY_HTM_QUITAPPLY = "htm_quitapply";
    private static final String ENTITY_NUMBER_HROM_PROOFAPPLY = "hrom_proofapply";

    /**
     * Bound to wf_hitaskinst and used only for the final save; every read goes through
     * ProofApplyDBServiceHelper instead.
     */
    private static final HRBaseServiceHelper WF_TASK_SERVICE_HELPER =
            new HRBaseServiceHelper(ENTITY_WF_HITASKINST);

    private WfTaskBusinessKeyUpdateUtil() {
    }

    /**
     * 在独立事务中更新流程实例任务表的businesskey
     * <p>
     * 将 businesskey 从离职申请单ID更新为离职证明申请单ID
     * 使用 TX.requiresNew() 创建独立事务，更新失败时标记该事务回滚
     *
     * @param bills 离职证明申请单数组
     */
    public static void updateBusinessKeyInNewTx(DynamicObject[] bills) {
        // Null or empty input returns before any query or transaction is opened.
        if (bills == null || bills.length == 0) {
            return;
        }

        // 1. 提取离职证明申请单的bizbillid和id
        Map<Long, Long> bizbillidToIdMap = Arrays.stream(bills)
                .filter(dy -> dy.containsProperty("bizbillid") && dy.getLong("bizbillid") != 0)
                .collect(Collectors.toMap(
                        dy -> dy.getLong("bizbillid"),
                        dy -> dy.getLong("id"),
                        (existing, replacement) -> existing
                ));

        // Bills with no bizbillid property or a bizbillid of 0 never reach the map, and when two
        // bills share a bizbillid the first one's id is kept; if nothing remains, no transaction
        // is opened.
        if (bizbillidToIdMap.isEmpty()) {
            LOG.info("No valid bizbillid found, skip updating wf_hitaskinst businesskey");
            return;
        }

        List<Long> bizbillidList = bizbillidToIdMap.keySet().stream().collect(Collectors.toList());

        // 2. 使用独立事务执行更新，失败时记录日志并回滚独立事务
        try (TXHandle txHandle = TX.requiresNew()) {
            // The catch marks rollback and then swallows the exception, so the caller's own
            // transaction carries on and never sees the failure; only an exception from opening or
            // closing the handle escapes.
            try {
                // Example: a bill with id 501 and bizbillid 9001, where quitapply 9001 has billno
                // Q-01, gives every hrom_proofapply task row with billno Q-01 a businesskey of
                // 501.
                doUpdateBusinessKey(bizbillidList, bizbillidToIdMap);
            } catch (Exception ex) {
                LOG.error("Failed to update wf_hitaskinst businesskey", ex);
                txHandle.markRollback();
            }
        }
    }

    /**
     * 执行更新业务主键的逻辑（在独立事务中被调用）
     *
     * @param bizbillidList    离职申请单ID列表
     * @param bizbillidToIdMap 离职申请单ID -> 离职证明申请单ID 映射
     */
    private static void doUpdateBusinessKey(List<Long> bizbillidList, Map<Long, Long> bizbillidToIdMap) {
        // 查询离职申请单，获取 billno
        DynamicObject[] quitapplys = ProofApplyDBServiceHelper.query(
                ENTITY_HTM_QUITAPPLY,
                "id,billno",
                new QFilter[]{new QFilter("id", "in", bizbillidList)}
        );

        // No matching resignation requests means there are no bill numbers to match tasks by, so
        // nothing is written.
        if (quitapplys == null || quitapplys.length == 0) {
            LOG.info("No quitapply records found for bizbillid list, skip updating");
            return;
        }

        // 建立 离职申请单billno -> 离职申请单ID 映射
        Map<String, Long> billnoToQuitIdMap = Arrays.stream(quitapplys)
                .filter(dy -> dy.getString("billno") != null)
                .collect(Collectors.toMap(
                        dy -> dy.getString("billno"),
                        dy -> dy.getLong("id"),
                        (existing, replacement) -> existing
                ));

        // Requests with a null billno are dropped, and a duplicated billno keeps the first
        // request's id.
        if (billnoToQuitIdMap.isEmpty()) {
            return;
        }

        // 查询流程实例任务表，通过 billno 匹配离职申请单
        List<String> billnoList = billnoToQuitIdMap.keySet().stream().collect(Collectors.toList());
        // Task rows are tied to the resignation request only through the shared billno, which is
        // why the quitapply lookup above is needed at all.
        DynamicObject[] wfHitaskinst = ProofApplyDBServiceHelper.query(
                ENTITY_WF_HITASKINST,
                "id,businesskey,billno",
                new QFilter("billno", "in", billnoList)
                        .and(new QFilter("entitynumber", "=", ENTITY_NUMBER_HROM_PROOFAPPLY))
                        .toArray()
        );

        if (wfHitaskinst == null || wfHitaskinst.length == 0) {
            return;
        }

        // 更新每条记录的 businesskey
        for (DynamicObject wfTask : wfHitaskinst) {
            String billno = wfTask.getString("billno");
            // Both lookups normally succeed because the queries were filtered on these same keys;
            // a miss leaves the row unchanged, but the row is still passed to the batch update
            // after the loop.
            Long quitId = billnoToQuitIdMap.get(billno);
            if (quitId != null) {
                Long proofApplyId = bizbillidToIdMap.get(quitId);
                if (proofApplyId != null) {
                    wfTask.set("businesskey", proofApplyId);
                }
            }
        }

        // 保存更新
        WF_TASK_SERVICE_HELPER.update(wfHitaskinst);
    }
}
