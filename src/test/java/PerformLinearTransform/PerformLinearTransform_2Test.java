/*
 * Checks Perform_Linear_Transform on small one-slice stacks. transform packs a 2D grid into the
 * column-major UINT16 data a MATLAB array holds, and passes position as a 1x3 row and b as a 3x1
 * column. slice unpacks the moved voxels back into a grid. Each test traces a simple A and b
 * through the nearest-voxel lookup, and checks both the moved voxels and the floored new corner.
 */
package PerformLinearTransform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

import org.junit.jupiter.api.Test;

import zenratro.RtTransform;

class PerformLinearTransform_2Test {

    /** pixels[i1][i2] of a one-slice stack, with x along i2 */
    private static Object[] transform(short[][] pixels, double[] position, double[][] A, double[] b) {
        // Column-major order puts i1 first: for {{1,2,3},{4,5,6}} the data is 1,4,2,5,3,6.
        short[] data = new short[pixels.length * pixels[0].length];
        for (int i2 = 0; i2 < pixels[0].length; i2++)
            for (int i1 = 0; i1 < pixels.length; i1++)
                data[i1 + pixels.length * i2] = pixels[i1][i2];
        // With pixels.length rows and pixels[0].length columns, the stack is 3 voxels wide in x
        // and 2 in y for the first test.
        MWNumericArray stack = MWNumericArray.newInstance(new int[] { pixels.length, pixels[0].length, 1 }, data, MWClassID.UINT16);
        return new PerformLinearTransform_2().Perform_Linear_Transform(2, stack,
                RtTransform.matrixToMWNumericArray(new double[][] { position }), RtTransform.matrixToMWNumericArray(A),
                RtTransform.matrixToMWNumericArray(new double[][] { { b[0] }, { b[1] }, { b[2] } }));
    }

    private static short[][] slice(Object result) {
        // toArray indexes [i1][i2][i3], and the only slice is i3 = 0.
        short[][][] voxels = (short[][][]) ((MWNumericArray) result).toArray();
        short[][] slice = new short[voxels.length][];
        for (int i = 0; i < voxels.length; i++) {
            slice[i] = new short[voxels[i].length];
            for (int j = 0; j < voxels[i].length; j++)
                slice[i][j] = voxels[i][j][0];
        }
        return slice;
    }

    @Test
    void scalingBoundsMovedCornersAndFloorsNewCorner() {
        short[][] pixels = { { 1, 2, 3 }, { 4, 5, 6 } };
        Object[] results = transform(pixels, new double[] { 1.5, 0, 0 },
                new double[][] { { 2, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } }, new double[] { 0.75, 0, 0 });
        // x corners 1.5 and 3.5 move to 3.75 and 7.75: voxels 3 to 7, each from the nearest one
        assertArrayEquals(new double[] { 3, 0, 0 }, ((MWNumericArray) results[1]).getDoubleData());
        // Moved voxel X comes from source x round((X - 0.75) / 2 - 1.5). For X = 3, 4, 5, 6 and 7
        // that gives 0, 0, 1, 1 and 2, so each row reads 1,1,2,2,3 (first row) and 4,4,5,5,6
        // (second row).
        assertArrayEquals(new short[][] { { 1, 1, 2, 2, 3 }, { 4, 4, 5, 5, 6 } }, slice(results[0]));
    }

    @Test
    void voxelsMovedFromOutsideTheStackAreZero() {
        // The corners (0,0), (1,0), (0,1) and (1,1) move to x = 0, 1, 1 and 2, so the moved box is
        // 3 wide and 2 high.
        short[][] pixels = { { 1, 2 }, { 3, 4 } };
        // shear x += y
        Object[] results = transform(pixels, new double[] { 0, 0, 0 },
                new double[][] { { 1, 1, 0 }, { 0, 1, 0 }, { 0, 0, 1 } }, new double[] { 0, 0, 0 });
        assertArrayEquals(new double[] { 0, 0, 0 }, ((MWNumericArray) results[1]).getDoubleData());
        // The inverse gives x = X - Y. So (2,0) reads x = 2 and (0,1) reads x = -1, both outside
        // the stack and left at 0.
        assertArrayEquals(new short[][] { { 1, 2, 0 }, { 0, 3, 4 } }, slice(results[0]));
    }
}
