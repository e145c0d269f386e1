/*
 * Offers read-only class and method discovery for a session over GET. Query parameters go straight
 * to the navigation service, and its map is returned unchanged.
 */
package com.ixnorel.debug.web;

import com.ixnorel.debug.navigation.ClassNavigationService;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/session")
public class NavigationController {

    private final ClassNavigationService service;

    public NavigationController(ClassNavigationService service) {
        this.service = service;
    }

    @GetMapping(value = "/{sessionId}/classes")
    public Map<String, Object> listClasses(@PathVariable String sessionId,
                                            @RequestParam(value = "filter", defaultValue = "") String filter,
                                            @RequestParam(value = "limit", defaultValue = "1000") int limit) {
        return service.listClasses(sessionId, filter, limit);
    }

    @GetMapping(value = "/{sessionId}/methods")
    public Map<String, Object> listMethods(@PathVariable String sessionId,
                                            @RequestParam("className") String className) {
        return service.listMethods(sessionId, className);
    }
}
