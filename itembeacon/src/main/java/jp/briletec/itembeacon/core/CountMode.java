package jp.briletec.itembeacon.core;

/** How a stack count is compared with the configured count settings. */
public enum CountMode {
    /** The count equals the configured value. */
    EXACT,

    /** The count is equal to or above the configured value. */
    AT_LEAST,

    /** The count is equal to or below the configured value. */
    AT_MOST,

    /** The count lies within minimum..maximum, both ends inclusive. */
    RANGE
}
