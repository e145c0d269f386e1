/*
 * Holds one watchpoint whose class or field was not found when it was set, until
 * WatchpointService.activatePending creates its request.
 */
package com.ixnorel.debug.watchpoint;

import com.sun.jdi.request.EventRequest;

/**
 * 待激活 watchpoint (内存态, 无持久化).
 *
 * <p>set_watchpoint 时若目标字段所在类未加载, 登记到本记录.
 */
public class PendingWatchpoint {
    /**
     * Drawn from the same counter as active watchpoints and reused as the active-map key after
     * activation.
     */
    public final String watchpointId;

    /** 完整类名, 例如 "com.example.app.UserService". */
    public final String className;

    /** 字段名, 例如 "currentUser". */
    public final String fieldName;

    /** 监视类型: "access" 或 "modification". */
    public final String kind;

    /** 激活后的 EventRequest; null = 尚未激活. */
    public EventRequest activated;

    public PendingWatchpoint(String watchpointId,
                              String className,
                              String fieldName,
                              String kind) {
        this.watchpointId = watchpointId;
        this.className    = className;
        this.fieldName    = fieldName;
        this.kind         = kind;
        this.activated    = null;
    }
}
