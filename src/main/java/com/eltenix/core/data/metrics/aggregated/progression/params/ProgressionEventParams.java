/*
 * Carries the resources earned and spent during a progression event plus a success flag, and turns
 * them into JSON with URL-encoded resource names. Two instances combine through merge, which
 * subclasses extend with their own fields.
 */
package com.eltenix.core.data.metrics.aggregated.progression.params;

import com.eltenix.core.data.metrics.JSONable;
import com.eltenix.core.utils.encoding.UrlUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ProgressionEventParams implements JSONable, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Maps resource name to amount; public and assigned by reference in setEarned, so the caller's
     * own map is the one later changed by merge.
     */
    public HashMap<String, Number> earned = new HashMap<String, Number>();
    public HashMap<String, Number> spent = new HashMap<String, Number>();
    public boolean isSuccess;

    /**
     * A null argument is ignored, keeping the current map so later reads through this setter never
     * see null.
     */
    public void setEarned(HashMap<String, Number> earned) {
        if (earned != null) {
            this.earned = earned;
        }
    }

    public void setSpent(HashMap<String, Number> spent) {
        if (spent != null) {
            this.spent = spent;
        }
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    @Override
    @SuppressWarnings("unchecked")
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            JSONObject jParams;

            // An empty map leaves the "earned" or "spent" key out entirely, while "params" with
            // "success" is always written.
            if (earned != null && earned.size() > 0) {
                jParams = new JSONObject();
                Iterator earnedIterator = earned.entrySet().iterator();
                while (earnedIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry<String, Number>) earnedIterator.next();
                    // Only keys are encoded; amounts are written as the Number values themselves.
                    jParams.put(UrlUtils.encode((String) entry.getKey(), "UTF-8"), entry.getValue());
                }
                result.put("earned", jParams);
            }

            if (spent != null && spent.size() > 0) {
                jParams = new JSONObject();
                Iterator spentIterator = spent.entrySet().iterator();
                while (spentIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry<String, Number>) spentIterator.next();
                    jParams.put(UrlUtils.encode((String) entry.getKey(), "UTF-8"), entry.getValue());
                }
                result.put("spent", jParams);
            }

            JSONObject jParamsProperties = new JSONObject();
            jParamsProperties.put("success", isSuccess);
            result.put("params", jParamsProperties);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void merge(ProgressionEventParams params) {
        // Incoming amounts replace existing ones for the same key rather than being added: earned
        // {gold=5} merged with {gold=3} gives {gold=3}.
        earned.putAll(params.earned);
        spent.putAll(params.spent);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ProgressionEventParams{");
        sb.append("earned=").append(earned);
        sb.append(", spent=").append(spent);
        sb.append('}');
        return sb.toString();
    }
}
