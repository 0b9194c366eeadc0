/*
 * Collects validation messages keyed by bill id, entry key and row sequence, and flattens them
 * into one message list per bill. putBillEntryInfo files each message; putEntryDisplayName records
 * names that getValidateInfo looks up when it builds text, so names can be registered before or
 * after the messages.
 */
package kd.scmc.upm.business.masterfile;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

/**
 * 校验信息记录类
 *
 */
public class ValidateInfoLogger {
    // 某个单据id的单据体字段的校验结果集合

    private Map<String, Map<Integer, List<String>>> validateInfo = new HashMap<>();
    // entrykey与entryname的映射表
    private Map<String, String> entryKeyToDisplayName = new HashMap<>();

    /**
     * Blank messages are dropped. The key joins id and entry key, e.g. bill 1001 and entry
     * "billentry" become "1001.billentry".
     */
    public void putBillEntryInfo(Long billId, String entrykey, int seq, String entryValidateInfo) {
        if (StringUtils.isBlank(entryValidateInfo)) {
            return;
        }
        String indexKey = billId + "." + entrykey;
        Map<Integer, List<String>> validateInfosById = validateInfo.get(indexKey);

        if (validateInfosById == null) {
            // A TreeMap keeps sequences in ascending order, so output follows row order.
            validateInfosById = new TreeMap<>();
            validateInfo.put(indexKey, validateInfosById);
        }
        List<String> singleEntryInfo = validateInfosById.get(seq);
        if (singleEntryInfo == null) {
            singleEntryInfo = new LinkedList<>();
            validateInfosById.put(seq, singleEntryInfo);
        }
        singleEntryInfo.add(entryValidateInfo);
    }

    // 返回所有单据的提示信息
    public Map<Long, List<String>> getValidateInfo() {
        // 返回的校验集合
        Map<Long, List<String>> result = new HashMap<>();
        for (Map.Entry<String, Map<Integer, List<String>>> entries : validateInfo.entrySet()) {
            // key[1] is only the text between the first and second dot, so entry keys are expected
            // to contain no dot.
            String[] key = entries.getKey().split("\\.");
            Long billId = Long.valueOf(key[0]);
            String entryName = key[1];
            String displayName = entryKeyToDisplayName.get(entryName);
            // An unregistered entry key gets an empty name, so only the row number appears.
            if (displayName == null) {
                displayName = "";
            }
            Map<Integer, List<String>> valMesage = entries.getValue();
            // Several entries of one bill share one list; their order follows HashMap iteration.
            List<String> message = result.get(billId);
            if (message == null) {
                message = new LinkedList<>();
                result.put(billId, message);
            }
            for (Map.Entry<Integer, List<String>> singleLineValidateInfo : valMesage.entrySet()) {
                Integer seq = singleLineValidateInfo.getKey();
                List<String> entryValMessage = singleLineValidateInfo.getValue();
                String lineInfo = "";
                // A sequence of 0 or less adds no row prefix. With name "Details" and seq 3, each
                // message is prefixed with "Details第3行".
                if (seq > 0) {
                    // 第seq行
                    lineInfo = String.format(ResManager.loadKDString("%1$s第%2$s行",
                            "ValidateInfoLogger_0", "scmc-upm-form", new Object[0]), displayName, seq);
                }
                for (String sentryValMessage : entryValMessage) {
                    message.add(lineInfo + sentryValMessage);
                }

            }
        }
        return result;
    }

    // 记录单据体标识与显示名称的映射
    public void putEntryDisplayName(String entryKey, String entryDisplayName) {
        // A later call for the same key replaces the earlier name.
        entryKeyToDisplayName.put(entryKey, entryDisplayName);
    }
}
