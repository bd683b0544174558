package cn.brarilin.components.maploc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The point-in-cell test of a grid cell, whose corners the grid file lists clockwise. */
public class Grid10KmTest {
    @Test
    public void aPointIsInTheCellOnlyWithinAllFourEdges() {
        // a cell turned 45 degrees: bottom, left, top, right corner
        Grid10Km cell = new Grid10Km("G", 1, 0, 0, 1, 1, 2, 2, 1);
        assertTrue(cell.contains(1, 1));
        assertTrue(cell.contains(1.5, 0.6));
        assertFalse(cell.contains(1.5, 0.4));   // below the bottom right edge
        assertFalse(cell.contains(0.2, 0.2));   // within the corners' box, outside the cell
        assertFalse(cell.contains(0.5, 1.5 + 1e-9));
        assertFalse(cell.contains(1, 0));       // a corner lies on two edges
    }
}
