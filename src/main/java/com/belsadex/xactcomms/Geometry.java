package com.belsadex.xactcomms;

/**
 * Static tank geometry helpers. Lengths are in mm and volumes in mm^3, so capacity in litres is
 * multiplied by 1,000,000 before it is compared with a volume.
 */
class Geometry {
	private static final String TAG = "Geometry!";
	private static final boolean D = false;
	
	// Relative volume difference below which the height iteration stops
	private static final double REVERSE_CALC_TOLERANCE_RATIO = 0.001;

    /**
     * id is the stored numeric code. The ratio is end-cap depth over tank radius: 1 for a
     * hemisphere, 0.5 for a half-depth ellipsoid, and 0 for a flat end, which adds no volume.
     */
    static enum TANK_END_TYPE {
    	NOT_SET(-1, -1.0),
    	HEMISPHERICAL(0, 1.0),
    	ELLIPTICAL(1, 0.5),
		FLAT(2, 0.0);

		public final int id;
		public final double majorToMinorRadiusRatio;

		private TANK_END_TYPE (final int theId, double theMajorToMinorRadiusRatio) {
			id = theId;
			majorToMinorRadiusRatio = theMajorToMinorRadiusRatio;
		}

		/**
		 * An unknown id gives NOT_SET, never null.
		 */
		public static TANK_END_TYPE getById(final int id) {
			for (TANK_END_TYPE type : values()) {
				if (type.id == id) {
					return type;
				}
			}
			return NOT_SET;
		}
	}

	// Finds the fill height for the given fraction full by iterating on the calculated volume
	static double calcHeight(final double pctFor, final XactUnit theUnit) {
		// 1 L = 1,000,000 mm^3, so a 1000 L tank has a target of 1e9 mm^3 at 100%.
		final double totalCapacity = theUnit.tankCapacityL*1000000;
		final double targetVolume = pctFor * totalCapacity;
		 // Start with guess of pct full times tank diameter
		double heightGuestimatemm = pctFor*theUnit.tankDiameter;
		 
		// Now iterate until we are close enough
		for (int i = 0; i < 25; i++) {
			double calcVol = calculateVolumeFromHeight(heightGuestimatemm, theUnit);
			double volDiff = targetVolume - calcVol;
			// This is the signed shortfall as a fraction of the target. The loop stops once it is
			// within 0.1%; an empty target stops it at once, at height 0.
			double adjustmentRatio = targetVolume == 0 ? 0 : volDiff/targetVolume;
			if (Math.abs(adjustmentRatio) < REVERSE_CALC_TOLERANCE_RATIO) {
				break;
			}
			// A ratio of -1 or less would scale the height to zero or below. Clamping to -0.8
			// keeps it positive: a ratio of -1.5 leaves 20% of the guess instead of -50%.
			if (adjustmentRatio <= -1) {
				adjustmentRatio = -0.8;
			}
			// The height is scaled by (1 + ratio). After 25 passes the last guess is returned even
			// if it is still outside the tolerance.
			heightGuestimatemm += adjustmentRatio*heightGuestimatemm;
		}
		return heightGuestimatemm;
	}

	/**
	 * 
	 * @param h Height of the medium in the tank
	 * @return Volume in mm^3
	 */
    static long calculateVolumeFromHeight(final double h, final XactUnit theUnit) {
        long retVal = 0;

        if ((theUnit.tankType == XactUnit.TANK_TYPE.LARGE)
				|| (theUnit.tankType == XactUnit.TANK_TYPE.SMALL_HORIZONTAL)
				|| (theUnit.tankType == XactUnit.TANK_TYPE.ELLIPTICAL_TRANSPORT)) {

			double r = 0.5* theUnit.tankDiameter;

			// (pi/3)(3rh^2 - h^3) is a spherical cap of height h. The two ends together fill like
			// one sphere, so at h = 2r this gives (4/3)pi r^3, scaled by the end ratio.
			long endCapVolume = (long) ( theUnit.tankEndType.majorToMinorRadiusRatio * (1D / 3D) * Math.PI * ((3D * r * Math.pow(h, 2D)) - (Math.pow(h, 3D))));
			// The circular segment area r^2 acos(1 - h/r) + (h - r)sqrt(2rh - h^2), times the
			// length. At h = r the area is pi r^2 / 2.
			long cylinderVolume = (long) (theUnit.tankLength * (Math.sqrt(((2*r)*h) - (Math.pow(h,2))) * (h - r) + (Math.pow(r, 2)*Math.acos(1 - h/r))));
			retVal = endCapVolume+cylinderVolume;
			if (theUnit.tankType == XactUnit.TANK_TYPE.ELLIPTICAL_TRANSPORT) {
				// We only have the ability to estimate slope corrected volume for dual circle shaped tanks, here we correct estimate for an oval, which is a modified dual circular slice
				retVal = (long)(retVal*(theUnit.tankWidth/(double)theUnit.tankDiameter));
			}
		} else if (theUnit.tankType == XactUnit.TANK_TYPE.RECTANGULAR) {
        	// A straight prism: a 2000 x 1000 mm base at h = 500 gives 1e9 mm^3.
        	retVal = Math.round((double) theUnit.tankLength*theUnit.tankWidth*h);
        } else if (theUnit.tankType == XactUnit.TANK_TYPE.VERTICAL) {
			// Radius of the cylindrical section
			double r = 0.5*theUnit.tankDiameter;
			// Minor radius of the end caps
			double minorR = r*theUnit.tankEndType.majorToMinorRadiusRatio;

			// The full height is tankLength + 2*minorR: a bottom cap, then the cylinder, then a
			// top cap.
			double bottom_vol = 0;
			double cylinder_vol = 0;
			double top_vol = 0;
			// Are we in the bottom ellipsoid?
			if ((h > 0) && (h <= minorR)) {
				// Partial ellipsoid cap. At h = minorR this equals the full half-ellipsoid on the
				// next branch, (2/3)pi r^2 minorR.
				bottom_vol = (Math.PI*Math.pow(r, 2))*((3*minorR)-h)*Math.pow(h, 2)/(3*Math.pow(minorR, 2));
			} else if (h > minorR) {
				bottom_vol = ((2D/3D)*Math.PI*Math.pow(r, 2))*(minorR);
			}

			// Are we in the cylindrical section?
			if ((h > minorR) && (h <= (theUnit.tankLength+minorR))) {
				cylinder_vol = Math.PI*Math.pow(r, 2)*(h-minorR);
			} else if (h > (theUnit.tankLength+minorR)) {
				cylinder_vol = Math.PI*Math.pow(r, 2)*(theUnit.tankLength);
			}

			// Are we in the top ellipsoid?
			if (h > (theUnit.tankLength+minorR)) {
				// The top cap is the full half-ellipsoid minus the empty cap, whose height is
				// measured down from the tank top.
				double unfill_height = (2*minorR) + theUnit.tankLength - h;
				top_vol = ((2D/3D)*Math.PI*Math.pow(r, 2))*(minorR) - (Math.PI*Math.pow(r, 2))*(((3D*minorR)-unfill_height)*(Math.pow(unfill_height, 2))/(3*Math.pow(minorR, 2)));
			}

			retVal = Math.round(bottom_vol+cylinder_vol+top_vol);
		} else if (theUnit.tankType == XactUnit.TANK_TYPE.HORIZONTAL_OBROUND) {
        	// tankDiameter is the overall height and tankWidth the width. Semicircles of radius
        	// tankWidth/2 sit above and below a rectangular middle that is tankDiameter -
        	// tankWidth tall.
        	double tb_r = (theUnit.tankWidth/2D);
        	
        	double bottom_vol = 0;
        	double cuboid_vol = 0;
        	double top_vol = 0;
        	// Are we in the bottom circular section?
        	if ((h > 0) && (h <= tb_r)) {
        		// Same circular segment formula as the horizontal cylinder, using radius tb_r.
        		bottom_vol = theUnit.tankLength*((Math.sqrt((2D*tb_r*h)-Math.pow(h, 2))*(h-tb_r)) + (Math.pow(tb_r, 2)*Math.acos(1-h/tb_r)));
        	} else if (h > tb_r) {
        		bottom_vol = theUnit.tankLength*Math.PI*Math.pow(tb_r, 2)/2D;
        	}
        	
        	// Are we in the central oblong section?
        	if ((h > tb_r) && (h <= (theUnit.tankDiameter-tb_r))) {
        		cuboid_vol = (h - tb_r)*theUnit.tankLength*theUnit.tankWidth; 
        	} else if (h > (theUnit.tankDiameter-tb_r)) {
        		cuboid_vol = ((theUnit.tankDiameter-theUnit.tankWidth)*theUnit.tankLength*theUnit.tankWidth); 
        	}
        	
        	// Are we in the top circular section?
        	if (h > (theUnit.tankDiameter-tb_r)) {
        		// circHeight is the fill height inside a full circle whose bottom lies at
        		// tankDiameter - tankWidth. At h = tankDiameter it equals tankWidth, which gives
        		// the whole circle.
        		double circHeight = h - (theUnit.tankDiameter-theUnit.tankWidth);
        		top_vol = theUnit.tankLength*((Math.sqrt((2D*tb_r*(circHeight))-Math.pow(circHeight, 2))*((circHeight)-tb_r)) + (Math.pow(tb_r, 2)*Math.acos(1-(circHeight)/tb_r)));
        		// The segment above already contains the lower semicircle, so the bottom term is
        		// dropped to avoid counting it twice.
        		bottom_vol = 0;
        	}
        	retVal = Math.round(bottom_vol + cuboid_vol + top_vol);
        } else if (theUnit.tankType == XactUnit.TANK_TYPE.RECTOVAL_TRANSPORT) {
        	// Cross section is built from side arcs, top/bottom arcs and corner arcs joining them
        	double r = 0; // Side radius
        	double R = 0; // Top/bottom radius
        	double s = 0; // Corner radius
        	double dTB = theUnit.tankDiameter;
        	
        	// Arc radii depend on the rectoval variant. Any other variant leaves them at 0.
        	if (theUnit.rectovalType == XactUnit.RECTOVAL_TYPE.TRANSPORT_7500) {
        		r = 7051D;
        		R = 10441D;
        		s = 250D;
        	} else if (theUnit.rectovalType == XactUnit.RECTOVAL_TYPE.TRANSPORT_15K) {
        		r = 1882D;
        		R = 6833D;
        		s = 250D;
        	}
        	
        	// With the origin at the tank centre, P0 is the centre of the side arc and P1 the
        	// centre of the bottom arc.
        	double P0x = 0.5*theUnit.tankWidth - r;
        	double P0y = 0;
        	double P1x = 0;
        	double P1y = -(0.5*theUnit.tankDiameter - R);
        	
        	// The corner arc touches both arcs from inside, so its centre lies r-s from P0 and R-s
        	// from P1.
        	double r0 = r-s;
        	double r1 = R-s;
        	
			// Intersection of the two circles on which the corner arc centre lies
			double p0x = P0x;
			double p0y = P0y;
			double p1x = P1x;
			double p1y = P1y;
        	
			double d = Math.sqrt(Math.pow(p1x-p0x, 2) + Math.pow(p1y-p0y, 2));
			// Heron's formula for the area of the triangle formed by the two centres and a circle
			// intersection.
			double L = 0.25*Math.sqrt((d+r0+r1)*(d+r0-r1)*(d-r0+r1)*(-d+r0+r1));
			
			double p2x = (p0x - p1x)/2D + (p1x - p0x)*(Math.pow(r0, 2)-Math.pow(r1, 2))/(2D*Math.pow(d,2)) - 2*((p0y - p1y)/Math.pow(d, 2))*L;
			double p2y = (p0y + p1y)/2D + (p1y - p0y)*(Math.pow(r0, 2)-Math.pow(r1, 2))/(2D*Math.pow(d,2)) + 2*((p0x - p1x)/Math.pow(d, 2))*L;
			
			// These angles mark where the bottom arc gives way to the corner arc, and the corner
			// arc to the side arc.
			double switchA = Math.asin(p2x/(R-s));
			double switchC = Math.asin((-p0x+p2x)/(r-s));
			double ACNorm = 0;
			// Sum the width of each 1 mm slice up to the fill height
			for (int currentHeight = 1; currentHeight <= h; currentHeight++) {
				double useH = currentHeight;
				// The section is symmetric top to bottom, so slices above mid-height reuse the
				// width of the mirrored slice.
				if (currentHeight > (0.5*theUnit.tankDiameter)) {
			        useH = dTB-currentHeight;
				}
				double a = Math.acos((R - useH)/R);
				double c = Math.acos(((0.5*theUnit.tankDiameter)-useH)/r);
				double thisLen = 0;
				if (a <= switchA) {
					thisLen = 2D*Math.sqrt(Math.pow(R, 2) - Math.pow(R-useH, 2));
				} else if ((a > switchA) && (c <= switchC)) {
					thisLen = 2D*(Math.sqrt(Math.pow(s, 2) - Math.pow(s-(useH-(0.5*theUnit.tankDiameter+p2y-s)), 2))+p2x);
				} else if (c > switchC) {
					thisLen = 2D*(Math.sqrt(Math.pow(r, 2) - Math.pow((0.5*theUnit.tankDiameter) - useH, 2))-(r-0.5*theUnit.tankWidth));
				}
				ACNorm+=thisLen;
			}			
			// ACNorm is the cross-section area in mm^2, rounded before it is multiplied by the
			// length.
			retVal = Math.round(ACNorm)*theUnit.tankLength;
        }
        
        return retVal;
    }

	/**
	 * Returns mm^3 at full height. A vertical tank is full at tankLength plus both caps; every
	 * other shape is full at tankDiameter.
	 */
	static double calculateTankCapacity(final XactUnit theUnit) {
        double volume;
        if (theUnit.tankType == XactUnit.TANK_TYPE.VERTICAL) {
			// Radius of the cylindrical section
			double r = 0.5*theUnit.tankDiameter;
			// Minor radius of the end caps
			double minorR = r*theUnit.tankEndType.majorToMinorRadiusRatio;
        	volume = calculateVolumeFromHeight(theUnit.tankLength + 2*minorR, theUnit);
        } else {
            volume = calculateVolumeFromHeight(theUnit.tankDiameter, theUnit);
        }
        return volume;
    }

    /**
     * Starts as SUSPICIOUS. A wide elliptical transport tank stays SUSPICIOUS and a wide obround
     * FAILS. A transducer tank passes only with a length/diameter ratio of 1.12-12 and 120-350000
     * L. Other tanks pass at 120-350000 L, fail below 1 or above 4294967295, and are otherwise
     * suspicious.
     */
    static UnitConfigure.VALIDATION thisTankIsSane(final XactUnit theUnit) {
    	UnitConfigure.VALIDATION retVal = UnitConfigure.VALIDATION.SUSPICIOUS;
    	if ((theUnit.tankType == XactUnit.TANK_TYPE.ELLIPTICAL_TRANSPORT) && (theUnit.tankDiameter < theUnit.tankWidth)) {
    		// A tall ellipse is what we're after
    		retVal = UnitConfigure.VALIDATION.SUSPICIOUS;
		} else if ((theUnit.tankType == XactUnit.TANK_TYPE.HORIZONTAL_OBROUND) && (theUnit.tankDiameter < theUnit.tankWidth)) {
    		// A tall obround is what we're after
    		retVal = UnitConfigure.VALIDATION.FAILED;
    	} else if (theUnit.sensorType == XactUnit.SENSOR_TYPE.TRANSDUCER) {
    		if (theUnit.tankDiameter > 0) {
    			// TODO: Confirm ratio is correct and is OK for never taking a reading
            	if ((((double) theUnit.tankLength) / theUnit.tankDiameter >= 1.12)
                		&& (((double) theUnit.tankLength) / theUnit.tankDiameter <= 12)
                		&& (theUnit.tankCapacityL >= 120) && (theUnit.tankCapacityL <= 350000)) {
                	retVal = UnitConfigure.VALIDATION.PASSED;
            	}
    		} else {
    			retVal = UnitConfigure.VALIDATION.FAILED;
    		}
    	} else {
        	if ((theUnit.tankCapacityL >= 120) && (theUnit.tankCapacityL <= 350000)) {
            	retVal = UnitConfigure.VALIDATION.PASSED;
        	} else if ((theUnit.tankCapacityL < 1) || (theUnit.tankCapacityL > XactUnit.UNIT_MAXIMUM_TANK_CAPACITY_L)) {
        		retVal = UnitConfigure.VALIDATION.FAILED;
        	}
    	}
    	return retVal;
    }
}
