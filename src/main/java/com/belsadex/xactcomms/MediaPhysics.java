/*
 * Describes the liquids a sensor can measure, converts between echo time of flight and liquid
 * height, and packs a medium's density and speed coefficients into bytes for a unit. mediaList
 * builds a new list on every call, sorted by descending sort key, and getMedium searches it by id.
 * Speed of sound is a cubic in temperature from four coefficients, except for id 23, whose linear
 * coefficients are derived from the density stored through setDensity. Density must therefore be
 * set before converting or packing for that medium.
 */
package com.belsadex.xactcomms;

import android.content.Context;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("DuplicateStringLiteralInspection")
public class MediaPhysics {

    private static final double MICROSECONDS_PER_SECOND = 1000000d;
    private static final double MILLIMETERS_PER_METER = 1000d;
    /**
     * densityForUnit subtracts this from the density scaled by 1000, so 0.480 encodes as 0.
     */
    static final int BASE_GRAMS_PER_LITER_LPG_OFFSET = 480;                         // Equal to 0.480
    static final int MAX_GRAMS_PER_LITER_LPG_OFFSET = 735;                          // Equal to 0.735
    /**
     * Checked in setDensity, speedForUnit, calculateSpeedOfSound and the dialog listener to select
     * the density-based path.
     */
    static final int LPG_BY_DENSITY_CONTENTS_ID = 23;

    static Medium getDefaultMedium(Context theContext) {
        // Uses the same id and coefficients as the listed propane but sort 1095 instead of 1900;
        // getMedium(1) returns the listed entry instead.
        return new Medium(1, theContext.getResources().getString(R.string.item_n_american_propane), 0.0d, 0.0d, -6.434305541d, 879.7263691d, 1095);
    }

    /**
     * Every call creates new Medium objects, so a density set on one returned medium does not
     * carry into a later call.
     */
    static List<Medium> mediaList(Context theContext)  {
        List<Medium> theMediaList = new ArrayList<>();
        theMediaList.add(new Medium(1, theContext.getResources().getString(R.string.item_n_american_propane), 0.0d, 0.0d, -6.434305541d, 879.7263691d, 1900));
        theMediaList.add(new Medium(22, theContext.getResources().getString(R.string.item_diesel), 0.0d, 0.0d, -3.6275d, 1445.3d, 1800));
        theMediaList.add(new Medium(23, theContext.getResources().getString(R.string.item_lpg_by_density), 0.0d, 0.0d, 0.0d, 0.0d, 1700));   // Coefficients come from the density instead
        theMediaList.add(new Medium(2, theContext.getResources().getString(R.string.item_80_pct_propane), 0.0d, 0.0d, -6.3789d, 914d, 1080));
        theMediaList.add(new Medium(3, theContext.getResources().getString(R.string.item_65_pct_propane), 0.0d, 0.0d, -6.1661d, 936.9d, 1065));
        theMediaList.add(new Medium(4, theContext.getResources().getString(R.string.item_50_pct_propane), 0.0d, 0.0d, -5.9691d, 959.82d, 1050));
        theMediaList.add(new Medium(5, theContext.getResources().getString(R.string.item_35_pct_propane), 0.0d, 0.0d, -5.7853d, 982.74d, 1035));
        theMediaList.add(new Medium(6, theContext.getResources().getString(R.string.item_butane), 0.0d, 0.0d, -5.4953d, 1020.9d, 1000));
        theMediaList.add(new Medium(7, theContext.getResources().getString(R.string.item_20_pct_propane), 0.0d, 0.0d, -5.6126d, 1005.6d, 1020));
        theMediaList.add(new Medium(8, theContext.getResources().getString(R.string.item_60_pct_propane), 0.0d, 0.0d, -6.0988d, 944.54d, 1060));
        theMediaList.add(new Medium(9, theContext.getResources().getString(R.string.item_70_pct_propane), 0.0d, 0.0d, -6.2354d, 929.28d, 1070));
        theMediaList.add(new Medium(10, theContext.getResources().getString(R.string.item_75_pct_propane), 0.0d, 0.0d, -6.3062d, 921.64d, 1075));
        theMediaList.add(new Medium(11, theContext.getResources().getString(R.string.item_85_pct_propane), 0.0d, 0.0d, -6.4534d, 906.34d, 1085));
        theMediaList.add(new Medium(12, theContext.getResources().getString(R.string.item_90_pct_propane), 0.0d, 0.0d, -6.5303d, 898.7d, 1090));
        theMediaList.add(new Medium(13, theContext.getResources().getString(R.string.item_55_pct_propane), 0.0d, 0.0d, -6.0332d, 952.18d, 1055));
        theMediaList.add(new Medium(14, theContext.getResources().getString(R.string.item_45_pct_propane), 0.0d, 0.0d, -5.9063d, 967.46d, 1045));
        theMediaList.add(new Medium(15, theContext.getResources().getString(R.string.item_40_pct_propane), 0.0d, 0.0d, -5.8449d, 975.09d, 1040));
        theMediaList.add(new Medium(16, theContext.getResources().getString(R.string.item_30_pct_propane), 0.0d, 0.0d, -5.7262d, 990.35d, 1030));
        theMediaList.add(new Medium(17, theContext.getResources().getString(R.string.item_25_pct_propane), 0.0d, 0.0d, -5.6691d, 998d, 1025));
        theMediaList.add(new Medium(18, theContext.getResources().getString(R.string.item_15_pct_propane), 0.0d, 0.0d, -5.5573d, 1013.2d, 1015));
        theMediaList.add(new Medium(19, theContext.getResources().getString(R.string.item_10_pct_propane), 0.0d, 0.0d, -5.5028d, 1020.8d, 1010));
        theMediaList.add(new Medium(20, theContext.getResources().getString(R.string.item_5_pct_propane), 0.0d, 0.0d, -5.4497d, 1028.4d, 1005));
        // Arguments run id, name, cA, cB, cC, cD, sort; water is the only entry with a nonzero cB.
        theMediaList.add(new Medium(21, theContext.getResources().getString(R.string.item_water), 0.0d, -0.0345d, 4.472d, 1405.9d, 800));
        theMediaList.add(new Medium(27, theContext.getResources().getString(R.string.item_ammonia), 0.0d, 0.0d, -7.402d, 1526.6d, 700));
        theMediaList.add(new Medium(28, theContext.getResources().getString(R.string.item_jeta), 0.0d, 0.0d, -3.7913d, 1402.5d, 880));
        // Orders by descending sort, so propane (1900), diesel (1800) and LPG by density (1700)
        // come first and ammonia (700) last.
        Collections.sort(theMediaList);
        
        return theMediaList;
        
    }
    
    /**
     * Returns null when no medium has the given id.
     */
    static Medium getMedium(int mediumID, Context theContext) {
        List<Medium> theList = mediaList(theContext);
        Medium retMedium = null;
        for (int i=0; i<theList.size(); i++) {
            if (theList.get(i).id == mediumID) {
                retMedium = theList.get(i);
                break;
            }
        }
        return retMedium;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static class Medium implements Comparable<Medium> {
        final int id;
        final int sort;
        final String contentsName;

        /**
         * Coefficients of the speed of sound polynomial in the temperature (degrees Celsius).
         */
        final double cA, cB, cD, cC;
        /**
         * Stays 0 unless setDensity is called on the id 23 medium, because setDensity ignores all
         * other media.
         */
        private double density;

        Medium(int theId, String theContentsName, double thecA, double thecB, double thecC, double thecD, int theSort) {
            id = theId;
            contentsName = theContentsName;
            cA = thecA; cB = thecB; cC = thecC; cD = thecD;
            sort = theSort;
        }

        /**
         * A value outside 0.480 to 0.735 is replaced by 0.48, not by the nearest bound: 0.80
         * becomes 0.48.
         */
        public void setDensity(double theDensity) { if (id == LPG_BY_DENSITY_CONTENTS_ID) {
            if ((theDensity > 0.735d) 
                || (theDensity < 0.48d)) {
                density = 0.48d;
            } else {
                density = theDensity;
            }
        } }
        
        public double getDensity() { return density; }
        
        byte densityForUnit() {
            // Example: 0.508 rounds to 508, minus 480 gives 28. After setDensity the result lies
            // in 0 to 255, which fits in one byte; values above 127 keep their bits but read
            // negative as a Java byte.
            int tmpDensity = (int) Math.round(density * 1000d);
            tmpDensity = tmpDensity - BASE_GRAMS_PER_LITER_LPG_OFFSET;
            return tmpDensity >= 0 && tmpDensity <= 0xFF ? (byte) tmpDensity : (byte) 0;
            
        }
        
        /**
         * Linear temperature coefficient from density; at 0.5 it gives -12.484 + 35.512 - 29.844 =
         * -6.816.
         */
        private double getSpeedCoeffC(double density) {
            return -49.937 * Math.pow(density, 2) + 71.024 * density - 29.844;
        }
        
        /**
         * Constant term from density; at 0.5 it gives 988.7 - 117.94 = 870.76 m/s.
         */
        private double getSpeedCoeffD(double density) {
            return 1977.4 * density - 117.94;
        }
        
        /**
         * Sixteen bytes holding four big-endian floats A, B, C, D; the density medium sends zero
         * for A and B and its derived C and D.
         */
        byte[] speedForUnit() { return id == LPG_BY_DENSITY_CONTENTS_ID 
                ? ByteBuffer.allocate(16).putFloat(0f).putFloat(0f).putFloat((float) getSpeedCoeffC(density))
                    .putFloat((float) getSpeedCoeffD(density)).array()
                : ByteBuffer.allocate(16).putFloat((float) cA).putFloat((float) cB)
                    .putFloat((float) cC).putFloat((float) cD).array();
        }
        
        /**
         * Calculates the height using the time of flight (TOF) for the pulse to travel from the
         * unit to the target surface and back.
         * @param timeOfFlightUS time (microseconds) of flight returned from a sensor
         * @param temperatureC the temperature (degrees Celsius)
         * @return height (millimeters)
         */
        int calculateHeightFromTOF(int timeOfFlightUS, double temperatureC) {
            double soundSpeed = calculateSpeedOfSound(temperatureC);
            double timeOfFlightSec = timeOfFlightUS / MICROSECONDS_PER_SECOND;
            // Halved because the pulse travels down and back. Example for propane at 20 °C: speed
            // is -6.4343 × 20 + 879.73 = 751.04 m/s, so 2000 µs gives 0.002 × 751.04 × 1000 / 2 =
            // 751 mm.
            return (int) Math.round(timeOfFlightSec * soundSpeed * MILLIMETERS_PER_METER / 2);
        }

        short calculateTOFfromHeight(int heightMM, double temperatureC) {
            double soundSpeed = calculateSpeedOfSound(temperatureC);
            double heightM = heightMM / MILLIMETERS_PER_METER;
            double timeSec = heightM / soundSpeed;
            // Inverse of calculateHeightFromTOF: 751 mm at 20 °C gives about 2000 µs. The rounded
            // result is narrowed to short, so it stays intact only up to 32767 µs.
            return (short) Math.round(timeSec * MICROSECONDS_PER_SECOND * 2d);
        }
        
        double calculateSpeedOfSound(double temperatureC) {
            double theSpeed;
            if (id == LPG_BY_DENSITY_CONTENTS_ID) {
                theSpeed = getSpeedCoeffC(density) * temperatureC + getSpeedCoeffD(density);
            } else {
                // For the listed media cA is zero, so the cubic term drops out.
                theSpeed = cA * Math.pow(temperatureC, 3) + cB * Math.pow(temperatureC, 2) + cC * temperatureC + cD;
            }
            return theSpeed;
        }

        @Override
        public int compareTo(@NonNull Medium m2) {
            // Reversed comparison puts the higher sort value first: 1900 against 1800 returns -1.
            return sort < m2.sort ? 1 : sort == m2.sort ? 0 : -1;
        }
    }

}
