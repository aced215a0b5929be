/*
 * Role codes, and a lazily loaded cached role for the current user.
 */
package com.callelor.torrelia.common;

import com.callelor.torrelia.EwApplication;

public class Role {
    public static final int REVIEW = 4;
    public static final int DISTRIBUTION = 5;
    public static final int MONITORING = 6;
    public static final int MAINTENANCESUPERVISOR = 95;
    public static final int REPAIRMAN = 96;

    private static int role = 0;

    public synchronized static int get() {
        // Zero means not yet loaded: the first get reads the role from UserCache and keeps it.
        // Calling setRole(0) makes the next get read it again.
        if (role == 0) {
            role = UserCache.role(EwApplication.getInstance());
        }

        return role;
    }

    public static void setRole(int r) {
        role = r;
    }
}
