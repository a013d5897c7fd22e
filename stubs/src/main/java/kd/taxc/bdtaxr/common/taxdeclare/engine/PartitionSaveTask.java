package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stand-in of the tax base library: saves records in partitions. */
public class PartitionSaveTask implements Runnable {
    private static final int PARTITION_SIZE = 1000;
    private final List<DynamicObject> records;

    public PartitionSaveTask(List<DynamicObject> records) {
        this.records = records;
    }

    @Override
    public void run() {
        for (int start = 0; start < records.size(); start += PARTITION_SIZE) {
            List<DynamicObject> part = records.subList(start, Math.min(start + PARTITION_SIZE, records.size()));
            SaveServiceHelper.save(part.toArray(new DynamicObject[0]));
        }
    }
}
