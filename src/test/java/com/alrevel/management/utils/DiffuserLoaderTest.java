/*
 * Checks that a diffuser survives being written as a CSV record and read back. sample builds a
 * Diffuser with a distinct value in every field. csvOf prints a version line and then the record
 * from DiffuserLoader.createRecord into a string. The test checks the raw text for unit
 * abbreviations, feeds the same text as UTF-8 bytes to loadDiffusers, and compares every field of
 * the single result with the sample.
 */
package com.alrevel.management.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alrevel.management.types.CapPresent;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.Shape;
import com.alrevel.management.types.Type;
import com.alrevel.management.types.Units;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A diffuser written by createRecord (units by abbreviation) and read back by loadDiffusers.
 * Robolectric: loadDiffusers reads VelletiaFileUtils, whose static set-up asks android.os.Environment.
 */
@RunWith(RobolectricTestRunner.class)
public class DiffuserLoaderTest {

    /**
     * Each field gets its own value: inches and rectangle outside, millimetres and round at the
     * neck, and coefficient arrays of lengths 3, 4 and 4. A swapped or dropped column therefore
     * fails an assertion instead of passing by coincidence.
     */
    public static Diffuser sample() {
        Diffuser d = new Diffuser("Test Return 24x12", "test.png", Type.RETURN, CapPresent.CAP1,
                new Diffuser.Dimensions(24.0, 12.0, Units.INCHES, Shape.RECTANGLE),
                new Diffuser.NeckDimensions(300.0, 250.0, Units.MILLIMETERS, Shape.ROUND), 1500.0,
                new double[]{0.1, 0.2, 0.3}, 0.45, new double[]{1, 2, 3, 4}, new double[]{5, 6, 7, 8});
        // The id is set apart from the constructor, and the read-back expects 7, so the record
        // must carry the id as well.
        d.setId(7);
        return d;
    }

    /** The list file: a version line, then one record per diffuser. */
    public static String csvOf(Diffuser d) throws IOException {
        StringWriter out = new StringWriter();
        CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT);
        // The version is printed as a one-field record, so CSVPrinter ends it with the same record
        // separator as the data row.
        printer.printRecord("1");
        printer.printRecord(DiffuserLoader.createRecord(d));
        // Flushing pushes everything printed into the StringWriter before toString reads it.
        printer.flush();
        return out.toString();
    }

    @Test
    public void recordRoundTripKeepsUnitsShapeTypeDimensionsAndCoefficients() throws IOException {
        String csv = csvOf(sample());
        // The commas on both sides tie each abbreviation to its own field next to its shape, for
        // example ",in,RECTANGLE," for the outer dimensions.
        assertTrue("units are written by abbreviation", csv.contains(",in,RECTANGLE,") && csv.contains(",mm,ROUND,"));

        List<Diffuser> read = DiffuserLoader.loadDiffusers(
                new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
        // Exactly one result means the leading version line is not read as a diffuser.
        assertEquals(1, read.size());
        Diffuser d = read.get(0);
        assertEquals(7, d.getId());
        assertEquals("Test Return 24x12", d.getName());
        assertEquals("test.png", d.getImageName());
        // Enum constants are single instances, so assertSame confirms the parsed constant itself.
        assertSame(Type.RETURN, d.getType());
        assertSame(CapPresent.CAP1, d.getCapPresent());
        // A delta of 0 demands the exact doubles back, so whatever text form the record uses must
        // parse to the same value.
        assertEquals(24.0, d.getDimensions().getWidth(), 0);
        assertEquals(12.0, d.getDimensions().getHeight(), 0);
        assertSame(Units.INCHES, d.getDimensions().getUnits());
        assertSame(Shape.RECTANGLE, d.getDimensions().getShape());
        assertEquals(300.0, d.getNeckDimensions().getWidth(), 0);
        assertEquals(250.0, d.getNeckDimensions().getHeight(), 0);
        assertSame(Units.MILLIMETERS, d.getNeckDimensions().getUnits());
        assertSame(Shape.ROUND, d.getNeckDimensions().getShape());
        assertEquals(1500.0, d.getMaxFlow(), 0);
        assertEquals(0.45, d.getFlowInflectionCoefficient(), 0);
        // assertArrayEquals also compares lengths, so the record must keep each array's own
        // length, here 3 against 4.
        assertArrayEquals(new double[]{0.1, 0.2, 0.3}, d.getBackflowCoefficientsAsDoubles(), 0);
        assertArrayEquals(new double[]{1, 2, 3, 4}, d.getFlowHighCoefficientsAsDoubles(), 0);
        assertArrayEquals(new double[]{5, 6, 7, 8}, d.getFlowLowCoefficientsAsDoubles(), 0);
    }
}
