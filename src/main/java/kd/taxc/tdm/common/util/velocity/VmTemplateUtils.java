package kd.taxc.tdm.common.util.velocity;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Velocity 模板
 */
public class VmTemplateUtils {

    private static final VelocityEngine ENGINE = new VelocityEngine();

    static {
        ENGINE.init();
    }

    /**
     * Evaluates the template text with the given values; name only labels the template in error
     * messages.
     */
    public static StringBuilder generateFromTemplate(String content, String name, Map<String, Object> params) {
        StringWriter writer = new StringWriter();
        ENGINE.evaluate(new VelocityContext(params), writer, name, content);
        return new StringBuilder(writer.toString());
    }
}
