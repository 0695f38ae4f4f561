/*
 * Collects durations for each calling class and call name and turns them into a nested JSON
 * summary. recordCall and recordDuration both feed the same Figures for a name, and recordCall
 * also keeps the latest info text; summarize reads every entry and can then clear them. Every
 * public method is synchronized on the instance, so the shared maps are only touched under that
 * one lock.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call statistics: count, total, min, max and average duration in ms for each class and name,
 * and for recorded calls the info of the last one. Safe to use from several threads.
 */
public class RequestMetrics {

    /**
     * The outer key is the source class's simple name and the inner key is the call name;
     * LinkedHashMap keeps the order in which entries were first recorded when they are iterated.
     */
    private final Map<String, Map<String, Figures>> figuresByClass = new LinkedHashMap<>();

    public synchronized void recordCall(Class<?> source, String name, long durationMs, String infoJson) {
        Figures figures = figures(source, name);
        figures.add(durationMs);
        figures.lastInfo = infoJson;
    }

    public synchronized void recordDuration(Class<?> source, String name, long durationMs) {
        figures(source, name).add(durationMs);
    }

    /**
     * JSON text: {"ClassName": {"name": {"count", "total", "min", "max", "average", "lastInfo"}}}.
     * With reset true the figures start again from nothing afterwards.
     */
    public synchronized String summarize(boolean reset) {
        JSONObject summary = new JSONObject();
        try {
            for (Map.Entry<String, Map<String, Figures>> byClass : figuresByClass.entrySet()) {
                JSONObject names = new JSONObject();
                for (Map.Entry<String, Figures> byName : byClass.getValue().entrySet()) {
                    names.put(byName.getKey(), byName.getValue().toJson());
                }
                summary.put(byClass.getKey(), names);
            }
        } catch (JSONException e) {
            // Keys are never null and values are finite numbers; only a lastInfo that is not JSON
            // object text (callers pass CallInfo.toJsonString()) would end the summary here.
        }
        if (reset) {
            // Clearing comes after the text is built, so the returned summary still holds the
            // figures that were just reset.
            figuresByClass.clear();
        }
        return summary.toString();
    }

    private Figures figures(Class<?> source, String name) {
        // Keyed by simple name, so two classes with the same simple name in different packages
        // share one entry.
        return figuresByClass.computeIfAbsent(source.getSimpleName(), key -> new LinkedHashMap<>())
                .computeIfAbsent(name, key -> new Figures());
    }

    private static class Figures {
        long count;
        long total;
        /**
         * Starting at the extremes makes the first add set both values: one call of 10 ms gives
         * min 10 and max 10.
         */
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        String lastInfo;

        void add(long durationMs) {
            count++;
            total += durationMs;
            min = Math.min(min, durationMs);
            max = Math.max(max, durationMs);
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("count", count);
            json.put("total", total);
            json.put("min", min);
            json.put("max", max);
            // The cast keeps the fraction: a total of 5 over 2 calls gives 2.5 rather than 2.
            // count is never 0 here, because a Figures is only created just before an add.
            json.put("average", (double) total / count);
            if (lastInfo != null) {
                // lastInfo is parsed back into an object, so it nests in the summary as JSON
                // rather than as a quoted string.
                json.put("lastInfo", new JSONObject(lastInfo));
            }
            return json;
        }
    }
}
