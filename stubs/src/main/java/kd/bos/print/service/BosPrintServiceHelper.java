// Stand-in of the host platform: printing. A bill prints as a plain text rendering of its fields
// and entry rows, one file per bill under <temp>/standin-print/<task id>/.
package kd.bos.print.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import standin.Forms;
import standin.Store;

public class BosPrintServiceHelper {

    public static String getTplIdByNum(String number) {
        List<Map<String, Object>> found = Store.get().sql("SELECT fid FROM t_bos_printtemplate WHERE fnumber = ?", number);
        return found.isEmpty() ? null : String.valueOf(found.get(0).get("fid"));
    }

    /**
     * The export type is never read here: each bill comes out as a plain .txt file, where the
     * platform renders the template into the requested export type.
     */
    public static PrtAttach doPrint(PrintWork work) {
        PrtAttach attach = new PrtAttach(String.valueOf(Store.get().nextIds(1)[0]));
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "standin-print", attach.getTaskId());
        for (PrintTask task : work.getTaskList()) {
            DynamicObject tpl = task.getTplId() == null ? null : Store.get().loadRef("bos_printtemplate", task.getTplId());
            if (tpl == null) {
                throw new KDBizException("No print template " + task.getTplId());
            }
            for (Object pk : task.getPkIds()) {
                DynamicObject bill = Store.get().loadRef(task.getFormId(), pk);
                if (bill == null) {
                    throw new KDBizException("No " + task.getFormId() + " #" + pk);
                }
                StringBuilder text = new StringBuilder(tpl.getString("name") + " [" + work.getPrintLang() + "]\n")
                    .append(Forms.describe(bill));
                for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
                    if (p instanceof EntryProp) {
                        text.append('\n').append(p.getName()).append(':');
                        bill.getDynamicObjectCollection(p.getName()).forEach(r -> text.append("\n  ").append(Forms.describe(r)));
                    }
                }
                String name = task.getFormId() + "-" + pk + ".txt";
                try {
                    Files.createDirectories(dir);
                    Files.write(dir.resolve(name), text.append('\n').toString().getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new KDBizException("Cannot print " + name + ": " + e.getMessage());
                }
                attach.getAttachDetail().add(new PrtAttach.AttachDetail(name));
            }
        }
        return attach;
    }
}
