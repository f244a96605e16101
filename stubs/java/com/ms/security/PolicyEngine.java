/*
 * Stand-in for Microsoft's JVM security API (com.ms.security.PolicyEngine).
 * This JVM has no such policy engine: there is nothing to assert.
 */
package com.ms.security;

public class PolicyEngine {
    /**
     * Never throws, unlike Microsoft's VM, which throws a security exception for a permission the
     * caller isn't granted.
     */
    public static void assertPermission(PermissionID permission) {
    }
}
