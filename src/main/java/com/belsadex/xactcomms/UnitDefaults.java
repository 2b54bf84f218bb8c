/*
 * Serializable holder of default settings for a unit, each field starting at a fixed initial
 * value. Every field has a plain getter and setter. The fields also keep package access, so code
 * in the package can read them directly.
 */
package com.belsadex.xactcomms;

import java.io.Serializable;

class UnitDefaults implements Serializable{

    int critical_alarm = 20;
    int gauge_type = 0;
    public String location = "";
    int refill_alarm = 40;
    // Scheduled starts (system scheduled transmissions)
    int scheduled_days = 127; // Sunday is LSB
    int scheduled_extra_hours = 0;
    int scheduled_hours = 65600;
    // Small tank specific monitor type, N=none, U=Ultrasonic, M=manual
    String smallTankMonType = "U";

    public int getCritical_alarm() {
        return critical_alarm;
    }

    public void setCritical_alarm(int critical_alarm) {
        this.critical_alarm = critical_alarm;
    }

    public int getGauge_type() {
        return gauge_type;
    }

    public void setGauge_type(int gauge_type) {
        this.gauge_type = gauge_type;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getRefill_alarm() {
        return refill_alarm;
    }

    public void setRefill_alarm(int refill_alarm) {
        this.refill_alarm = refill_alarm;
    }

    public int getScheduled_days() {
        return scheduled_days;
    }

    public void setScheduled_days(int scheduled_days) {
        this.scheduled_days = scheduled_days;
    }

    public int getScheduled_extra_hours() {
        return scheduled_extra_hours;
    }

    public void setScheduled_extra_hours(int scheduled_extra_hours) {
        this.scheduled_extra_hours = scheduled_extra_hours;
    }

    public int getScheduled_hours() {
        return scheduled_hours;
    }

    public void setScheduled_hours(int scheduled_hours) {
        this.scheduled_hours = scheduled_hours;
    }

    public String getSmallTankMonType() {
        return smallTankMonType;
    }

    public void setSmallTankMonType(String smallTankMonType) {
        this.smallTankMonType = smallTankMonType;
    }
}
