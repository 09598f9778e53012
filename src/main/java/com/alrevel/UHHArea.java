package com.alrevel;

/**
 * Duct cross-section areas. Dimensions and results share one length unit (metres in, square
 * metres out).
 */
public class UHHArea {

    /**
     * Area of a round duct from its diameter.
     */
    public static float calcAreaCircle(float diameter) {
        return (float) (Math.PI * diameter * diameter / 4.0);
    }

    /**
     * Area of a flat-oval duct: two half circles of the minor dimension joined by a rectangle. The
     * two dimensions may come in either order.
     */
    public static float calcAreaOval(float dimension1, float dimension2) {
        float major = Math.max(dimension1, dimension2);
        float minor = Math.min(dimension1, dimension2);
        return calcAreaCircle(minor) + minor * (major - minor);
    }

    public static float calcAreaRectangle(float width, float height) {
        return width * height;
    }
}
