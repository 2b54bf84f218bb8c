package com.belsadex.xactcomms;

/**
 * Provides direct access to specific items that are defined in the Manifest but not propagated to
 * the R file.
 */
@SuppressWarnings({"unused", "InnerClassNamingConvention"})
public final class Manifest {

    // Must equal the permission name declared in the manifest, character for character.
    public static final class permission {
        public static final String C2D_MESSAGE = "com.belsadex.xactcomms.permission.C2D_MESSAGE";
    }
}
