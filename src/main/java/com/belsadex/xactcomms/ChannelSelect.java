package com.belsadex.xactcomms;

import java.util.ArrayList;

/**
 * Decides whether a position lies inside a fixed polygon of latitude and longitude pairs.
 */
class ChannelSelect {
    private static final double TWOPI = 6.283185307179586476925286766559;

    static boolean inChannelAPolygon(double lati, double longi) {
        return coordinate_is_inside_polygon(lati, longi, getGlobalstarChannelAPolygon());
    }

    /**
     * Build the polygon bounding the Globalstar channel A region.
     */
    private static ArrayList<Coordinates> getGlobalstarChannelAPolygon() {
        // The coordinates of the vertices are listed in counterclockwise order.
        ArrayList<Coordinates> ChannelAPolygon = new ArrayList<>();
        // Vertices are in degrees. The first and last lie at latitude 90, and the edge from the
        // last vertex back to the first closes the region along the pole.
        ChannelAPolygon.add(new Coordinates(90, -180));
        ChannelAPolygon.add(new Coordinates(8.73, -180));
        ChannelAPolygon.add(new Coordinates(8.73, -108.61));
        ChannelAPolygon.add(new Coordinates(8, -103.61));
        ChannelAPolygon.add(new Coordinates(7.93, -99));
        ChannelAPolygon.add(new Coordinates(8.13, -92.31));
        ChannelAPolygon.add(new Coordinates(8.82, -87.67));
        ChannelAPolygon.add(new Coordinates(11.07, -82.78));
        ChannelAPolygon.add(new Coordinates(11.67, -82.37));
        ChannelAPolygon.add(new Coordinates(19.07, -80.28));
        ChannelAPolygon.add(new Coordinates(24.02, -78.57));
        ChannelAPolygon.add(new Coordinates(23.74, -75.76));
        ChannelAPolygon.add(new Coordinates(25.11, -70.09));
        ChannelAPolygon.add(new Coordinates(25.77, -59.73));
        ChannelAPolygon.add(new Coordinates(26.19, -57.08));
        ChannelAPolygon.add(new Coordinates(27.89, -51.15));
        ChannelAPolygon.add(new Coordinates(29.89, -47.09));
        ChannelAPolygon.add(new Coordinates(31.52, -44.45));
        ChannelAPolygon.add(new Coordinates(33.59, -41.98));
        ChannelAPolygon.add(new Coordinates(36.18, -39.39));
        ChannelAPolygon.add(new Coordinates(38.83, -36.79));
        ChannelAPolygon.add(new Coordinates(55.98, -37.17));
        ChannelAPolygon.add(new Coordinates(62.51, -37.32));
        ChannelAPolygon.add(new Coordinates(90, -37.32));
        return ChannelAPolygon;
    }

    /**
     * Latitude and longitude class.
     */
    private static class Coordinates {
        public final double latitude;
        public final double longitude;

        Coordinates(double lati, double longi) {
            this.latitude = lati;
            this.longitude = longi;
        }
    }

    /**
     * Detect if the specified latitude and longitude is within the given
     * polygon.
     *
     * @param latitude the latitude to test.
     * @param longitude the longitude to test.
     * @param coordinatesArray an array of latitude and longitude representing the polygon.
     * @return true if the coordinate is within the polygon.
     */
    private static boolean coordinate_is_inside_polygon(
            double latitude, double longitude,
            ArrayList<Coordinates> coordinatesArray) {
        double angle = 0;
        double point1_lat;
        double point1_long;
        double point2_lat;
        double point2_long;
        int n = coordinatesArray.size();

        // Winding-angle test: sums the signed angle each edge subtends at the test point. Inside,
        // the total is about ±2π; outside, it is about 0. The π threshold separates the two. Edges
        // are straight lines in degree space, not great circles.
        for (int i = 0; i < n; i++) {
            point1_lat = coordinatesArray.get(i).latitude - latitude;
            point1_long = coordinatesArray.get(i).longitude - longitude;
            // The modulo wraps the last vertex back to the first, closing the polygon.
            point2_lat = coordinatesArray.get((i + 1) % n).latitude - latitude;
            point2_long = coordinatesArray.get((i + 1) % n).longitude - longitude;
            angle += Angle2D(point1_lat, point1_long, point2_lat, point2_long);
        }

        return Math.abs(angle) >= Math.PI;
    }


    /**
     * Calculate the signed angle between two points as seen from the origin,
     * normalized to the range -pi to pi.
     *
     * @param y1 the first latitude
     * @param x1 the first longitude
     * @param y2 the second latitude
     * @param x2 the second longitude
     * @return the angle in radians
     */
    private static double Angle2D(double y1, double x1, double y2, double x2) {
        double dtheta, theta1, theta2;

        theta1 = Math.atan2(y1, x1);
        theta2 = Math.atan2(y2, x2);
        dtheta = theta2 - theta1;
        // Brings the difference into the range -π to π so each edge adds its shorter turn. For
        // example, 3π/2 becomes -π/2.
        while (dtheta > Math.PI) {
            dtheta -= TWOPI;
        }
        while (dtheta < -Math.PI) {
            dtheta += TWOPI;
        }

        return dtheta;
    }

}
