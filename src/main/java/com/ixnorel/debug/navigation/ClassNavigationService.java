/*
 * Lists the classes loaded in the target VM by a name filter, and the methods of one loaded class
 * with their first source lines.
 */
package com.ixnorel.debug.navigation;

import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.web.ApiException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.springframework.stereotype.Service;

/**
 * Both queries need a session whose VM has been set and read the loaded classes through JDI;
 * neither checks that the target is stopped, so they also answer while it runs.
 */
@Service
public class ClassNavigationService {

    private final SessionService sessionService;

    public ClassNavigationService(SessionService sessionService) {
        this.sessionService = sessionService;
    }

    /** {success, classes, count, truncated}: sorted names that contain filter, at most limit. */
    public Map<String, Object> listClasses(String sessionId, String filter, int limit) {
        // Throws NOT_ATTACHED 409 before any class is read.
        VirtualMachine vm = attachedVm(sessionId);
        // The TreeSet sorts the names and keeps each once, so one name loaded by two class loaders
        // is listed a single time.
        TreeSet<String> names = new TreeSet<>();
        for (ReferenceType type : vm.allClasses()) {
            // A null filter matches every class, and so does an empty one, since every name
            // contains the empty string; the match is case-sensitive.
            if (filter == null || type.name().contains(filter)) {
                names.add(type.name());
            }
        }
        // A negative limit counts as 0 and gives an empty list; with 120 matching names and limit
        // 50, the first 50 in sorted order are kept.
        List<String> classes = names.stream().limit(Math.max(limit, 0)).toList();
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("classes", classes);
        resp.put("count", classes.size());
        // True only when the limit cut names off: 50 < 120 gives true, while no matches and limit
        // 0 gives 0 < 0, false.
        resp.put("truncated", classes.size() < names.size());
        return resp;
    }

    /** {success, className, methods: [{name, signature, line}]}, line -1 where a method has none. */
    public Map<String, Object> listMethods(String sessionId, String className) {
        // Several loaders can load classes of the same name; only the first type returned is
        // described.
        List<ReferenceType> types = attachedVm(sessionId).classesByName(className);
        if (types.isEmpty()) {
            throw new ApiException(404, "CLASS_NOT_LOADED", "class not loaded: " + className);
        }
        List<Map<String, Object>> methods = new ArrayList<>();
        // Only methods the type itself declares, which in JDI include constructors and static
        // initializers.
        for (Method m : types.get(0).methods()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", m.name());
            entry.put("signature", m.signature());
            // JDI gives no location for abstract and native methods, hence the -1.
            Location loc = m.location();
            entry.put("line", loc == null ? -1 : loc.lineNumber());
            methods.add(entry);
        }
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("className", className);
        resp.put("methods", methods);
        return resp;
    }

    private VirtualMachine attachedVm(String sessionId) {
        DebugSession session = sessionService.get(sessionId);
        if (session.getVm() == null) {
            throw new ApiException(409, "NOT_ATTACHED", "session is not attached");
        }
        return session.getVm();
    }
}
