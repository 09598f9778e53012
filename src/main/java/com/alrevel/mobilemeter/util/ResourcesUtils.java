package com.alrevel.mobilemeter.util;

import android.content.Context;

import com.alrevel.UHHUnitConverter;
import com.alrevel.UHHUnits;
import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.Dimensions;
import com.alrevel.management.types.Shape;
import com.alrevel.mobilemeter.DefaultUnits;

import java.text.DecimalFormat;

/**
 * This class contains logic operations for the technical resources or
 * information.
 */

public class ResourcesUtils {
    /** Relative path only. **/
    private static final String IMAGE_PATH = "RegisterAndDiffuserLists" + "/" +
            "DiffuserList" + "/" + "DiffuserImages" + "/";

    /**
     * Gets a {@link String} that represents the {@link Diffuser}
     * {@link Dimensions}.
     *
     * @param context is the calling context (normally the activity).
     * @param defaultUnits are the user default units.
     * @param dimensions is the {@link Diffuser} {@link Dimensions}.
     * @return A {@link String} which represents the {@link Diffuser}
     * {@link Dimensions}.
     */
    public static String getDimensionsString(Context context, DefaultUnits
            defaultUnits, Dimensions dimensions) {
        String dimensionsString = "";
        // The length unit follows the user's volume flow unit: CFM selects inches, and every other
        // flow unit selects millimeters. getNeckDimensionsString applies the same rule, so change
        // both together.
        UHHUnits targetUnit;

        // Change dimensions units
        if (defaultUnits.getDefaultVolumeFlowUnit() == UHHUnits
                .CUBIC_FEET_PER_MINUTE) {
            // Convert values to inches if CFM is selected
            targetUnit = UHHUnits.INCHES;
        } else {
            // For all other units use millimeters
            targetUnit = UHHUnits.MILLIMETERS;
        }

        // Set the dimensions
        if (dimensions.getShape().toString().equals(Shape.ROUND.toString())) {
            // Convert value to the selected units
            UHHUnits sourceUnit = UHHUnits.lookup(dimensions.getUnits()
                    .toString());
            // A round shape shows a single diameter taken from the width, and the height is not
            // read. getShape(), getUnits() and getWidth() are dereferenced without null checks, so
            // all three must be set.
            float diameterConverted = UHHUnitConverter.convertLength(dimensions
                    .getWidth().floatValue(), sourceUnit, targetUnit);

            // The pattern "#" prints whole numbers only, with no grouping separator, using
            // DecimalFormat's default HALF_EVEN rounding: 6.5 gives "6", 7.5 gives "8", and 1200.4
            // gives "1200".
            DecimalFormat decimalFormat = new DecimalFormat("#");
            // Round, no decimal places
            String diameterStringFormatted = decimalFormat.format
                    (diameterConverted);

            String widthString = context.getString(R.string
                    .diffuser_filter_round_abr);
            // add diameter units
            String unitsString = " " + targetUnit + " ";

            // The result reads as diameter, unit text, then abbreviation, separated by single
            // spaces. The unit text is whatever targetUnit.toString() returns.
            dimensionsString = diameterStringFormatted + unitsString +
                    widthString;

        } else if (dimensions.getShape().toString().equals
                (Shape.SQUARE.toString
                ())) {
            // Convert value to the selected units
            UHHUnits sourceUnit = UHHUnits.lookup(dimensions.getUnits()
                    .toString());
            Double width = dimensions.getWidth();
            Double height = dimensions.getHeight();
            float widthConverted = UHHUnitConverter.convertLength(width
                    .floatValue(), sourceUnit, targetUnit);

            // A square shows one side only, taken from the width. The height does not appear in
            // the output.
            DecimalFormat decimalFormat = new DecimalFormat("#");
            // Round, no decimal places
            String widthStringFormatted = decimalFormat.format(widthConverted);

            String widthString = context.getString(R.string
                    .diffuser_filter_square_abr);
            // add width units
            String unitsString = " " + targetUnit + " ";

            dimensionsString = widthStringFormatted + unitsString + widthString;

        } else if (dimensions.getShape().toString().equals(Shape.RECTANGLE
                .toString())) {
            // Convert value to the selected units
            UHHUnits sourceUnit = UHHUnits.lookup(dimensions.getUnits()
                    .toString());
            Double width = dimensions.getWidth();
            Double height = dimensions.getHeight();
            float widthConverted = UHHUnitConverter.convertLength(width
                    .floatValue(), sourceUnit, targetUnit);
            float heightConverted = UHHUnitConverter.convertLength(height
                    .floatValue(), sourceUnit, targetUnit);

            // One formatter serves both values, so width and height are rounded the same way.
            DecimalFormat decimalFormat = new DecimalFormat("#");
            // Round, no decimal places
            String widthStringFormatted = decimalFormat.format(widthConverted);
            // Round, no decimal places
            String heightStringFormatted = decimalFormat.format(heightConverted);

            String heightWidthDiv = " " + context.getString(R.string
                    .height_by_width_symbol) + " ";

            String widthString = context.getString(R.string
                    .diffuser_filter_rectangle_abr);
            // add height units
            String unitsString = " " + targetUnit + " ";

            // Two-dimension output puts width first, then the padded separator, then height. Width
            // 24 and height 12 give "24 <separator> 12 <unit> <abbreviation>". Both width and
            // height must be non-null here.
            dimensionsString = widthStringFormatted + heightWidthDiv +
                    heightStringFormatted + unitsString + widthString;

        } else if (dimensions.getShape().toString().equals(Shape.OVAL
                .toString())) {
            // Convert value to the selected units
            UHHUnits sourceUnit = UHHUnits.lookup(dimensions.getUnits()
                    .toString());
            Double width = dimensions.getWidth();
            Double height = dimensions.getHeight();
            // Width must be non-null, since only the height has a fallback here.
            float widthConverted = UHHUnitConverter.convertLength(width
                    .floatValue(), sourceUnit, targetUnit);
            // Fall back to the width when no height is given
            float heightConverted = UHHUnitConverter.convertLength((height != null
                    ? height : width).floatValue(), sourceUnit, targetUnit);

            DecimalFormat decimalFormat = new DecimalFormat("#");
            // Round, no decimal places
            String widthStringFormatted = decimalFormat.format(widthConverted);
            // Round, no decimal places
            String heightStringFormatted = decimalFormat.format(heightConverted);

            String heightWidthDiv = " " + context.getString(R.string
                    .height_by_width_symbol) + " ";

            String widthString = context.getString(R.string
                    .diffuser_filter_oval_abr);
            // add height units
            String unitsString = " " + targetUnit + " ";

            dimensionsString = widthStringFormatted + heightWidthDiv +
                    heightStringFormatted + unitsString + widthString;

        } else {
            // Convert value to the selected units
            UHHUnits sourceUnit = UHHUnits.lookup(dimensions.getUnits()
                    .toString());
            // Any shape other than round, square, rectangle or oval lands here. Width and height
            // are both unboxed for conversion, so neither may be null.
            Double width = dimensions.getWidth();
            Double height = dimensions.getHeight();
            float widthConverted = UHHUnitConverter.convertLength(width
                    .floatValue(), sourceUnit, targetUnit);
            float heightConverted = UHHUnitConverter.convertLength(height
                    .floatValue(), sourceUnit, targetUnit);

            DecimalFormat decimalFormat = new DecimalFormat("#");
            // Round, no decimal places
            String widthStringFormatted = decimalFormat.format(widthConverted);
            // Round, no decimal places
            String heightStringFormatted = decimalFormat.format(heightConverted);

            String heightWidthDiv = " " + context.getString(R.string
                    .height_by_width_symbol) + " ";

            String widthString = context.getString(R.string
                    .diffuser_filter_rectangle_abr);
            // add height units
            String unitsString = " " + targetUnit + " ";

            // Equality is checked on the raw Double values before conversion and rounding, so 12.0
            // and 12.4 count as different even though both print as "12". Different values give
            // the two-dimension form with the rectangle abbreviation. Equal values give only the
            // width with the square abbreviation.
            if (!width.equals(height)) {
                dimensionsString = widthStringFormatted + heightWidthDiv +
                        heightStringFormatted + unitsString + widthString;

            } else {
                String abrString = context.getString(R.string
                        .diffuser_filter_square_abr);

                dimensionsString = widthStringFormatted + unitsString +
                        abrString;
            }
        }

        return dimensionsString;
    }

    /**
     * Gets a {@link String} that represents the {@link Diffuser}
     * {@link Diffuser.NeckDimensions}.
     *
     * @param context is the calling context (normally the activity).
     * @param defaultUnits are the user default units.
     * @param neckDimensions is the {@link Diffuser} {@link Diffuser
     *                      .NeckDimensions}.
     * @return A {@link String} which represents the {@link Diffuser}
     * {@link Diffuser.NeckDimensions}.
     */
    public static String getNeckDimensionsString(Context context,
                                                 DefaultUnits defaultUnits,
                                                 Diffuser.NeckDimensions
                                                         neckDimensions) {
        String neckDimensionsString = "";
        // Same unit rule as getDimensionsString: CFM selects inches, and anything else selects
        // millimeters.
        UHHUnits targetUnit;

        // Change dimensions units
        if (defaultUnits.getDefaultVolumeFlowUnit() == UHHUnits
                .CUBIC_FEET_PER_MINUTE) {
            // Convert values to inches if CFM is selected
            targetUnit = UHHUnits.INCHES;
        } else {
            // For all other units use millimeters
            targetUnit = UHHUnits.MILLIMETERS;
        }

        // Set the dimensions
        if (neckDimensions.getShape().toString().equals(Shape.ROUND.toString
                ())) {
            // Convert value to the selected units
            UHHUnits sourceUnit = UHHUnits.lookup(neckDimensions.getUnits()
                    .toString());
            // A round neck shows only the width as its diameter. Shape, units and width must be
            // non-null.
            float diameterConverted = UHHUnitConverter.convertLength
                    (neckDimensions
                    .getWidth().floatValue(), sourceUnit, targetUnit);

            DecimalFormat decimalFormat = new DecimalFormat("#");
            // Round, no decimal places
            String diameterStringFormatted = decimalFormat.format
                    (diameterConverted);

            String widthString = context.getString(R.string
                    .diffuser_filter_round_abr);
            // add diameter units
            String unitsString = " " + targetUnit + " ";

            neckDimensionsString = diameterStringFormatted + unitsString +
                    widthString;

        } else if (neckDimensions.getShape().toString().equals(Shape.SQUARE
                .toString())) {
            // Convert value to the selected units
            UHHUnits sourceUnit = UHHUnits.lookup(neckDimensions.getUnits()
                    .toString());
            // A square neck shows one side taken from the width, and the height is never read.
            float widthConverted = UHHUnitConverter.convertLength
                    (neckDimensions.getWidth().floatValue(), sourceUnit,
                            targetUnit);

            DecimalFormat decimalFormat = new DecimalFormat("#");
            // Round, no decimal places
            String widthStringFormatted = decimalFormat.format
                    (widthConverted);

            String widthString = context.getString(R.string
                    .diffuser_filter_square_abr);
            // add width units
            String unitsString = " " + targetUnit + " ";

            neckDimensionsString = widthStringFormatted + unitsString +
                    widthString;

        } else if (neckDimensions.getShape().toString().equals(Shape.RECTANGLE
                .toString())) {
            // Convert value to the selected units
            UHHUnits sourceUnit = UHHUnits.lookup(neckDimensions.getUnits()
                    .toString());
            Double width = neckDimensions.getWidth();
            Double height = neckDimensions.getHeight();
            float widthConverted = UHHUnitConverter.convertLength(width
                    .floatValue(), sourceUnit, targetUnit);
            float heightConverted = UHHUnitConverter.convertLength(height
                    .floatValue(), sourceUnit, targetUnit);

            DecimalFormat decimalFormat = new DecimalFormat("#");
            // Round, no decimal places
            String widthStringFormatted = decimalFormat.format(widthConverted);
            // Round, no decimal places
            String heightStringFormatted = decimalFormat.format(heightConverted);

            String heightWidthDiv = " " + context.getString(R.string
                    .height_by_width_symbol) + " ";

            String widthString = context.getString(R.string
                    .diffuser_filter_rectangle_abr);
            // add height units
            String unitsString = " " + targetUnit + " ";

            neckDimensionsString = widthStringFormatted + heightWidthDiv +
                    heightStringFormatted + unitsString + widthString;

        } else if (neckDimensions.getShape().toString().equals(Shape.OVAL
                .toString())) {
            // Convert value to the selected units
            UHHUnits sourceUnit = UHHUnits.lookup(neckDimensions.getUnits()
                    .toString());
            Double width = neckDimensions.getWidth();
            Double height = neckDimensions.getHeight();
            float widthConverted = UHHUnitConverter.convertLength(width
                    .floatValue(), sourceUnit, targetUnit);
            // Both width and height are unboxed here, so an oval neck needs a non-null height.
            float heightConverted = UHHUnitConverter.convertLength(height
                    .floatValue(), sourceUnit, targetUnit);

            DecimalFormat decimalFormat = new DecimalFormat("#");
            // Round, no decimal places
            String widthStringFormatted = decimalFormat.format(widthConverted);
            // Round, no decimal places
            String heightStringFormatted = decimalFormat.format(heightConverted);

            String heightWidthDiv = " " + context.getString(R.string
                    .height_by_width_symbol) + " ";

            String widthString = context.getString(R.string
                    .diffuser_filter_oval_abr);
            // add height units
            String unitsString = " " + targetUnit + " ";

            neckDimensionsString = widthStringFormatted + heightWidthDiv +
                    heightStringFormatted + unitsString + widthString;

        } else {
            // Convert value to the selected units
            UHHUnits sourceUnit = UHHUnits.lookup(neckDimensions.getUnits()
                    .toString());
            // Fallback for any other neck shape. Width and height must both be non-null.
            Double width = neckDimensions.getWidth();
            Double height = neckDimensions.getHeight();
            float widthConverted = UHHUnitConverter.convertLength(width
                    .floatValue(), sourceUnit, targetUnit);
            float heightConverted = UHHUnitConverter.convertLength(height
                    .floatValue(), sourceUnit, targetUnit);

            DecimalFormat decimalFormat = new DecimalFormat("#");
            // Round, no decimal places
            String widthStringFormatted = decimalFormat.format(widthConverted);
            // Round, no decimal places
            String heightStringFormatted = decimalFormat.format(heightConverted);

            String heightWidthDiv = " " + context.getString(R.string
                    .height_by_width_symbol) + " ";

            String widthString = context.getString(R.string
                    .diffuser_filter_rectangle_abr);
            // add height units
            String unitsString = " " + targetUnit + " ";

            // As in getDimensionsString, equality is checked on the unconverted Double values.
            // Equal gives the two-dimension rectangle form, and unequal gives the width alone with
            // the square abbreviation.
            if (width.equals(height)) {
                neckDimensionsString = widthStringFormatted + heightWidthDiv +
                        heightStringFormatted + unitsString + widthString;

            } else {
                String abrString = context.getString(R.string
                        .diffuser_filter_square_abr);

                neckDimensionsString = widthStringFormatted + unitsString +
                        abrString;
            }
        }

        return neckDimensionsString;
    }
}
