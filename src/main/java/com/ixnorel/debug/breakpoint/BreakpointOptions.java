package com.ixnorel.debug.breakpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Breakpoint options.
 *
 * Apply layer:
 *   - threadId / classFilters / classExclusionFilters / suspendPolicy
 *     → JDI EventRequest filter (set in BreakpointFilterApplier)
 *   - hitCount / instanceFilters / suspend / logExpression
 *     → stored as EventRequest properties by BreakpointFilterApplier
 */
public class BreakpointOptions {

    /** BP を発火させるスレッドの id。null = 全スレッド適用。 */
    public Long threadId;

    /** hitCount — 0 以下は未指定扱い。 */
    public Integer hitCount;

    /** false → 停止しない BP (logpoint)。 */
    public boolean suspend = true;

    /** "ALL" (全停止) / null。 */
    public String suspendPolicy;

    /** logpoint の評価式。 */
    public String logExpression;

    /** class 名ワイルドカード群 (include)。例: "com.example.*"。 */
    public List<String> classFilters = new ArrayList<>();
    /** class 名除外群。 */
    public List<String> classExclusionFilters = new ArrayList<>();

    /** Instance filter expressions. */
    public List<String> instanceFilters = new ArrayList<>();

    /** 依存する他 BP。null = 無依存。 */
    public String dependsOn;
    /** true なら最初の発火後に解除 (1-shot BP)。 */
    public boolean temporary;

    /**
     * Builds options from a Map; returns null when the argument is not a Map.
     * null / 不正型は default のまま (lenient: 未知キーも無視)。
     */
    public static BreakpointOptions fromMap(Object o) {
        if (!(o instanceof Map<?, ?> m)) return null;
        BreakpointOptions b = new BreakpointOptions();
        if (m.get("threadId") instanceof Number n) b.threadId = n.longValue();
        if (m.get("hitCount") instanceof Number n) b.hitCount = n.intValue();
        if (m.get("suspend") instanceof Boolean s) b.suspend = s;
        if (m.get("suspendPolicy") instanceof String s && !s.isBlank()) b.suspendPolicy = s;
        if (m.get("logExpression") instanceof String s) b.logExpression = s;
        b.classFilters = parsePatterns(m.get("classFilters"));
        b.classExclusionFilters = parsePatterns(m.get("classExclusionFilters"));
        b.instanceFilters = parsePatterns(m.get("instanceFilters"));
        if (m.get("dependsOn") instanceof String s && !s.isBlank()) b.dependsOn = s;
        if (m.get("temporary") instanceof Boolean t) b.temporary = t;
        return b;
    }

    private static List<String> parsePatterns(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) {
            for (Object e : l) {
                if (e instanceof String s && !s.isBlank()) out.add(s);
            }
        }
        return out;
    }

    /** 全フィールドが default なら true (filter 適用 skip 判定用)。 */
    public boolean isEmpty() {
        return threadId == null
            && (hitCount == null || hitCount <= 0)
            && suspend
            && (suspendPolicy == null || suspendPolicy.isBlank())
            && (logExpression == null || logExpression.isBlank())
            && classFilters.isEmpty()
            && classExclusionFilters.isEmpty()
            && instanceFilters.isEmpty()
            && dependsOn == null
            && !temporary;
    }
}
