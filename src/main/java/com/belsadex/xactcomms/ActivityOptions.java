/*
 * Serializable holder for customer, web-user and serial ids and two permission flags; the
 * constructor sets every id to -1 and both flags to false.
 */
package com.belsadex.xactcomms;

import java.io.Serializable;

class ActivityOptions implements Serializable {
    int customerId;
    boolean adminUser;
    int serialNumber;
    int webUserId;
    boolean firmwarePermission;

    ActivityOptions() {
        customerId = -1;
        adminUser = false;
        serialNumber = -1;
        webUserId = -1;
        firmwarePermission = false;
    }

}
