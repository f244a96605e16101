/*
 * Stand-in for Microsoft's JVM security API (com.ms.security.PermissionID):
 * the permission names that the applet asserts.
 */
package com.ms.security;

public class PermissionID {
    public static final PermissionID FILEIO = new PermissionID();
    public static final PermissionID NETIO = new PermissionID();
    public static final PermissionID PROPERTY = new PermissionID();
    public static final PermissionID SECURITY = new PermissionID();
    public static final PermissionID SYSSTREAMS = new PermissionID();
    public static final PermissionID USERFILEIO = new PermissionID();
}
