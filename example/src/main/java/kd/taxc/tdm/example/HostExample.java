package kd.taxc.tdm.example;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the host: loads the records of data.json into the store, then runs the task class named
 * on the command line with the parameters given as JSON, as the scheduler would. The task's
 * feedback prints to standard output.
 */
public class HostExample {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: HostExample <task class> <parameters as JSON>");
            System.exit(2);
        }
        try (InputStream in = HostExample.class.getResourceAsStream("/data.json")) {
            JSONObject data = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
            for (String entity : data.keySet()) {
                for (Object record : data.getJSONArray(entity)) {
                    DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
                    fill(object, (JSONObject) record);
                    SaveServiceHelper.save(new DynamicObject[]{object});
                }
            }
        }
        AbstractTask task = (AbstractTask) Class.forName(args[0]).newInstance();
        Map<String, Object> parameters = JSON.parseObject(args[1]);
        task.execute(RequestContext.get(), parameters);
    }

    private static void fill(DynamicObject object, JSONObject values) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (value.getValue() instanceof JSONArray) {
                for (Object row : (JSONArray) value.getValue()) {
                    fill(object.getDynamicObjectCollection(value.getKey()).addNew(), (JSONObject) row);
                }
            } else {
                object.set(value.getKey(), value.getValue());
            }
        }
    }
}
