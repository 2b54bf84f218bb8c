/*
 * Decides whether a position lies inside a protected radius around any of fourteen fixed sites,
 * using great-circle distance. calcDistance turns two latitude/longitude pairs in decimal degrees
 * into kilometres. areWeTooClose compares that distance for each site against a radius of 160 km
 * or 50 km, widened by the caller's accuracy value.
 */
package com.belsadex.xactcomms;

class RAS_Proximity {
    /**
     * Coordinates are in decimal degrees, with west longitudes negative. The two Green Bank points
     * lie about 1 km apart: about 0.31 km north and 1.02 km east.
     */
    private static final Double GREEN_BANK_LAT =
            38.433056;
    private static final Double GREEN_BANK_LON =
            -79.84;

    private static final Double GREEN_BANK_2_LAT =
            38.435833;
    private static final Double GREEN_BANK_2_LON =
            -79.828333;

    private static final Double VLA_LAT =
            34.078611;
    private static final Double VLA_LON =
            -107.617778;

    private static final Double OWENS_VALLEY_LAT =
            37.231667;
    private static final Double OWENS_VALLEY_LON =
            -118.293333;

    private static final Double OHS_LAT =
            40.251667;
    private static final Double OHS_LON =
            -83.048333;

    private static final Double PIE_TOWN_LAT =
            34.301111;
    private static final Double PIE_TOWN_LON =
            -108.118611;

    private static final Double LOS_ALAMOS_LAT =
            35.775;
    private static final Double LOS_ALAMOS_LON =
            -106.245;

    private static final Double KITT_PEAK_LAT =
            31.956111;
    private static final Double KITT_PEAK_LON =
            -111.611667;

    private static final Double FT_DAVIS_LAT =
            30.635;
    private static final Double FT_DAVIS_LON =
            -103.944167;

    private static final Double N_LIBERTY_LAT =
            41.771389;
    private static final Double N_LIBERTY_LON =
            -91.573889;

    private static final Double BREWSTER_LAT =
            48.131389;
    private static final Double BREWSTER_LON =
            -119.681944;

    private static final Double MAUNA_KEA_LAT =
            19.804444;
    private static final Double MAUNA_KEA_LON =
            -155.458056;

    private static final Double HANCOCK_LAT =
            42.933611;
    private static final Double HANCOCK_LON =
            -71.986667;

    private static final Double DOMINION_LAT =
            49.32;
    private static final Double DOMINION_LON =
            -119.62;

    private static final Double R = 6371.0;	//	km radius of earth

    /**
     * a is the squared half-chord length between the points on a unit sphere, and c is the central
     * angle in radians, so R * c gives kilometres. A null argument throws NullPointerException
     * when it is unboxed.
     */
    private static Double calcDistance( Double lat1, Double lon1, Double lat2, Double lon2 )  {
        // Returns the distance in km between points specified in
        // decimal degrees (Haversine formula)

        Double dLat = Math.toRadians(lat2 - lat1);
        Double dLon = Math.toRadians(lon2 - lon1);

        // Latitudes enter only through the cosine terms and dLat. Longitude enters only as the
        // difference dLon, so both points just need the same sign convention.
        Double rad1 = Math.toRadians(lat1);
        Double rad2 = Math.toRadians(lat2);

        Double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.sin(dLon / 2) * Math.sin(dLon / 2) *
                        Math.cos(rad1) * Math.cos(rad2);
        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }

    /**
     * Returns true on the first site within range, so site order changes only how many distances
     * are computed, not the result. theAccuracy is added directly to a kilometre radius and so is
     * treated as kilometres; for example, 5 turns a 50 km zone into 55 km. A NaN input makes every
     * comparison false, so the method returns false.
     */
    static boolean areWeTooClose( Double theLat, Double theLon, Double theAccuracy ) {
        //	Green Bank exclusion zone has a radius of 160 km

        if( calcDistance( theLat, theLon, GREEN_BANK_LAT, GREEN_BANK_LON) <= (160 + theAccuracy) ) return true;
        if( calcDistance( theLat, theLon, GREEN_BANK_2_LAT, GREEN_BANK_2_LON) <= (160 + theAccuracy) ) return true;
        if( calcDistance( theLat, theLon, VLA_LAT, VLA_LON) <= (160 + theAccuracy) ) return true;
        if( calcDistance( theLat, theLon, OWENS_VALLEY_LAT, OWENS_VALLEY_LON) <= (160 + theAccuracy) ) return true;
        if( calcDistance( theLat, theLon, OHS_LAT, OHS_LON) <= (160 + theAccuracy) ) return true;

        //	hardhat zones of 50 km

        if( calcDistance( theLat, theLon, PIE_TOWN_LAT, PIE_TOWN_LON) <= (50 + theAccuracy) ) return true;
        if( calcDistance( theLat, theLon, LOS_ALAMOS_LAT, LOS_ALAMOS_LON) <= (50 + theAccuracy) ) return true;
        if( calcDistance( theLat, theLon, KITT_PEAK_LAT, KITT_PEAK_LON) <= (50 + theAccuracy) ) return true;
        if( calcDistance( theLat, theLon, FT_DAVIS_LAT, FT_DAVIS_LON) <= (50 + theAccuracy) ) return true;
        if( calcDistance( theLat, theLon, N_LIBERTY_LAT, N_LIBERTY_LON) <= (50 + theAccuracy) ) return true;
        if( calcDistance( theLat, theLon, BREWSTER_LAT, BREWSTER_LON) <= (50 + theAccuracy) ) return true;
        if( calcDistance( theLat, theLon, MAUNA_KEA_LAT, MAUNA_KEA_LON) <= (50 + theAccuracy) ) return true;
        if( calcDistance( theLat, theLon, HANCOCK_LAT, HANCOCK_LON) <= (50 + theAccuracy) ) return true;
        if( calcDistance( theLat, theLon, DOMINION_LAT, DOMINION_LON) <= (50 + theAccuracy) ) return true;

        // Reached only when the point is outside all fourteen widened radii.
        return false;
    }
}
