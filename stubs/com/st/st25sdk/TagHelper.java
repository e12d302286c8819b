/*
 * Stand-in for the tag SDK's product identification (the maker's SDK is not available here).
 * Only the members that this app calls.
 */
package com.st.st25sdk;

public class TagHelper {

    public enum ProductID {
        PRODUCT_ST_ST25DV04K_I,
        PRODUCT_ST_ST25DV04K_J,
        PRODUCT_ST_ST25DV64K_I, // ST25DV16K-I or ST25DV64K-I: same IC reference
        PRODUCT_ST_ST25DV64K_J, // ST25DV16K-J or ST25DV64K-J: same IC reference
        PRODUCT_UNKNOWN
    }

    private static final byte ISO15693_UID_FIRST_BYTE = (byte) 0xE0;
    private static final byte MANUFACTURER_CODE_ST = 0x02;

    /**
     * Tells the product from an ISO 15693 UID, most significant byte first:
     * E0, the manufacturer code, the IC reference, then the serial number.
     */
    public static ProductID identifyTypeVProduct(byte[] uid) {
        if (uid == null || uid.length != 8 || uid[0] != ISO15693_UID_FIRST_BYTE || uid[1] != MANUFACTURER_CODE_ST) {
            return ProductID.PRODUCT_UNKNOWN;
        }
        switch (uid[2]) {
            case 0x24:
                return ProductID.PRODUCT_ST_ST25DV04K_I;
            case 0x25:
                return ProductID.PRODUCT_ST_ST25DV04K_J;
            case 0x26:
                return ProductID.PRODUCT_ST_ST25DV64K_I;
            case 0x27:
                return ProductID.PRODUCT_ST_ST25DV64K_J;
            default:
                return ProductID.PRODUCT_UNKNOWN;
        }
    }
}
