package com.alrevel;

/**
 * Cross-section shapes of a duct, used to work out its area for volume-flow calculations.
 */
public enum UHHDuctType {
    CIRCLE,
    OVAL,
    RECTANGLE
}
