/*
 * Holds the API base addresses, the network timeout, and enums whose getValue gives the integer
 * used with the server and in preferences. Three of the enums also map an integer back with
 * fromInteger, a linear search over values().
 */
package com.zaltania.ttandroid.global;

/**
 * App-wide values. The enums carry the integers the server and the "settings" preferences use.
 */
public class Constants {

    // The API server's two environments. Both point at this machine, where the API server listens;
    // HelperMethods.API_BASE picks one from TOW_ENVIRONMENT.
    public static final String API_BASE_PROD = "http://localhost:8765/api/";
    public static final String API_BASE_DEV = "http://localhost:8765/dev/api/";

    // Milliseconds, as Ion's setTimeout takes them.
    public static final int NETWORK_TIMEOUT = 30000;

    public enum GenderType {
        GenderTypeMale(1), GenderTypeFemale(2), GenderTypeBoth(3);

        /**
         * Fixed per constant and independent of the ordinal, so reordering the constants does not
         * change stored values.
         */
        private final int value;

        GenderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        // An unknown value gives null.
        public static GenderType fromInteger(int value) {
            for (GenderType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum AvailabilityStatusType {
        /**
         * Offline is 0, so a zero value maps to offline rather than to null.
         */
        AvailabilityStatusTypeOffline(0), AvailabilityStatusTypeOnline(1);

        private final int value;

        AvailabilityStatusType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown integers return null, so callers must handle a null result.
         */
        public static AvailabilityStatusType fromInteger(int value) {
            for (AvailabilityStatusType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum AppType {
        /**
         * The only constant; this enum has no fromInteger.
         */
        AppTypeTT(1);

        private final int value;

        AppType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CallType {
        CallTypeBlindCall(1), CallTypeRegularCall(2);

        private final int value;

        CallType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for any value other than 1 or 2.
         */
        public static CallType fromInteger(int value) {
            for (CallType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Stored as "RateStatus" in the "settings" preferences. An absent key (0) means the prompt has
     * never been answered.
     */
    public enum RateStatus {
        /**
         * isShowRate stops prompting for Done and SnoozeVersion; SnoozeCalls and an absent key
         * leave the choice to RateCallsCount.
         */
        RateStatusDone(1), RateStatusSnoozeVersion(2), RateStatusSnoozeCalls(3);

        private final int value;

        RateStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
