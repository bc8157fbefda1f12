/*
 * Progression parameters for a location event, adding difficulty, source and duration to the
 * earned and spent maps and the success flag of the base class. toJSON extends the base object's
 * "params" section, and merge combines two instances field by field.
 */
package com.eltenix.core.data.metrics.aggregated.progression.params;

import com.eltenix.core.utils.encoding.UrlUtils;

import org.json.JSONObject;

public class LocationEventParams extends ProgressionEventParams {

    private static final long serialVersionUID = 1L;

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    private int difficulty;
    private String source;
    private long duration;

    public LocationEventParams() {
        super();
    }

    @Override
    public JSONObject toJSON() {
        // The base object holds a "params" object unless its own build failed; if it is missing,
        // the first put throws, is caught, and the base result is returned unchanged.
        JSONObject jProgressionParams = super.toJSON();
        JSONObject jParams = jProgressionParams.optJSONObject("params");
        try {
            jParams.put("difficulty", difficulty);
            jParams.put("duration", duration);
            if (source != null) {
                // Source is URL-encoded on output only; the field and toString keep the raw text.
                jParams.put("source", UrlUtils.encode(source, "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jProgressionParams;
    }

    @Override
    public void merge(ProgressionEventParams progressionEventParams) {
        super.merge(progressionEventParams);
        // The argument must be a LocationEventParams, or the cast throws ClassCastException.
        LocationEventParams params = (LocationEventParams) progressionEventParams;
        if (params != null) {
            // Each field takes the incoming value unless that value is empty (zero or null) while
            // the current one is set: difficulty 3 merged with 0 stays 3, while 3 merged with 5
            // becomes 5.
            if (this.difficulty == 0 || params.difficulty != 0) {
                this.difficulty = params.difficulty;
            }
            if (this.source == null || params.source != null) {
                this.source = params.source;
            }
            if (this.duration == 0 || params.duration != 0) {
                this.duration = params.duration;
            }
            // Acts as a logical OR: true stays true, and false takes the incoming flag.
            if (!this.isSuccess || params.isSuccess) {
                this.isSuccess = params.isSuccess;
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LocationEventParams{");
        sb.append("difficulty=").append(difficulty);
        sb.append(", source='").append(source).append('\'');
        sb.append(", duration=").append(duration);
        sb.append(", isSuccess=").append(isSuccess);
        sb.append(", resources=").append(super.toString());
        sb.append('}');
        return sb.toString();
    }
}
