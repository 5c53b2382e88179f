/*
 * Indexes every class carrying PermissionRequired annotations when this class loads, using
 * ClassIndex's build-time index. Each annotation is recorded per class in PERMISSIONS_INFO, and
 * one instance of each named builder class is created in BUILDERS. getPermissions later returns
 * the list from the annotation whose builder matches the caller's class. Both maps are public
 * mutable statics, and only the static block fills them.
 */
package com.fennoza.protocol.security.access_control;

import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.atteo.classindex.ClassIndex;

public class PermissionLookup {

    public static Map<Class, List<PermissionRequired>> PERMISSIONS_INFO = new HashMap<>();
    public static Map<Class, PermissionBuilder<? extends ProtocolUnit>> BUILDERS = new HashMap<>();

    static {
        // Java wraps two or more repeated @PermissionRequired in the container annotation. A class
        // with one annotation therefore shows up in the first index and a class with several in
        // the second, so both loops are needed.
        Iterable<Class<?>> prIter = ClassIndex.getAnnotated(PermissionRequired.class);
        Iterable<Class<?>> rprIter = ClassIndex.getAnnotated(RepeatablePermissionRequired.class);

        for (Class<?> clss: prIter) {
            PermissionRequired rp = clss.getAnnotation(PermissionRequired.class);
            // The index can list a class whose loaded form lacks the annotation; such classes are
            // logged and skipped.
            if (rp == null ) {
                Slf4jLoggerManager.getSystemLogger().warn("Class listed as having PermissionRequired but annotation not found '{}'.", clss.getName());
                continue;
            }

            if (!PERMISSIONS_INFO.containsKey(clss)) {
                PERMISSIONS_INFO.put(clss, new ArrayList<>());
            }

            PERMISSIONS_INFO.get(clss).add(rp);

            checkPermissionBuilderInstances(rp);
        }

        for (Class<?> clss: rprIter) {

            RepeatablePermissionRequired rpr = clss.getAnnotation(RepeatablePermissionRequired.class);
            if (rpr == null) {
                Slf4jLoggerManager.getSystemLogger().warn("Class listed as having RepeatablePermissionRequired but annotation not found '{}'.", clss.getName());
                continue;
            }

            PermissionRequired[] pra = rpr.value();
            for (PermissionRequired pr: pra) {

                if (!PERMISSIONS_INFO.containsKey(clss)) {
                    PERMISSIONS_INFO.put(clss, new ArrayList<>());
                }

                PERMISSIONS_INFO.get(clss).add(pr);

                checkPermissionBuilderInstances(pr);
            }
        }

    }

    public static Permission.PermissionType[] getPermissions(Class clz, PermissionBuilder builder) {

        List<PermissionRequired> permissionRequireds = PERMISSIONS_INFO.get(clz);
        // clz must have been registered; an unregistered class gives a null list and this loop
        // throws NullPointerException.
        for (PermissionRequired permissionRequired: permissionRequireds) {
            // Exact class equality: a subclass of the named builder does not match, the first
            // matching annotation wins, and no match yields an empty array.
            if (builder.getClass().equals(permissionRequired.builder())) {
                return permissionRequired.list();
            }
        }

        return new Permission.PermissionType[0];
    }

    /**
     * Keeps one shared instance per builder class. newInstance needs an accessible no-argument
     * constructor; on failure the error is only printed and the builder stays absent from
     * BUILDERS.
     */
    public static void checkPermissionBuilderInstances(PermissionRequired pr) {
        if (!BUILDERS.containsKey(pr.builder())) {
            try {
                BUILDERS.put(pr.builder(), pr.builder().newInstance());
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

}
