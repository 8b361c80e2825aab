package PerformLinearTransform;

import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

/**
 * Moves a 16-bit stack by q = A*p + b in MATLAB's axis order: position, A and b are (x, y, z) with
 * x along the pixel array's second dimension and y along its first.
 */
public class PerformLinearTransform_2 {

    /**
     * rhs: pixels (UINT16, dims d1 x d2 x d3), stack position (1x3), A (3x3), b (3x1).
     * Returns the moved voxels (UINT16, same layout) in the box that bounds the moved corner
     * voxels, and that box's lowest corner, floored (1x3 DOUBLE). Voxels are taken from the
     * nearest stack voxel at A^-1*(q - b), or 0 where that lies outside the stack.
     */
    public Object[] Perform_Linear_Transform(int nargout, Object... rhs) {
        short[][][] pixels = (short[][][]) ((MWNumericArray) rhs[0]).toArray();
        double[] position = ((MWNumericArray) rhs[1]).getDoubleData();
        double[] a = ((MWNumericArray) rhs[2]).getDoubleData();        // column-major
        double[] b = ((MWNumericArray) rhs[3]).getDoubleData();
        double[][] A = { { a[0], a[3], a[6] }, { a[1], a[4], a[7] }, { a[2], a[5], a[8] } };
        double[][] inverse = invert(A);
        int[] size = { pixels[0].length, pixels.length, pixels[0][0].length };  // along x, y, z

        double[] min = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
        double[] max = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        for (int corner = 0; corner < 8; corner++) {
            double[] p = new double[3];
            for (int i = 0; i < 3; i++)
                p[i] = position[i] + ((corner >> i & 1) == 0 ? 0 : size[i] - 1);
            for (int i = 0; i < 3; i++) {
                double q = A[i][0] * p[0] + A[i][1] * p[1] + A[i][2] * p[2] + b[i];
                min[i] = Math.min(min[i], q);
                max[i] = Math.max(max[i], q);
            }
        }
        double[] corner = new double[3];
        int[] newSize = new int[3];
        for (int i = 0; i < 3; i++) {
            corner[i] = Math.floor(min[i]);
            newSize[i] = (int) (Math.floor(max[i]) - corner[i]) + 1;
        }

        // column-major d1 x d2 x d3: y fastest, then x, then z
        short[] moved = new short[newSize[0] * newSize[1] * newSize[2]];
        for (int z = 0; z < newSize[2]; z++)
            for (int x = 0; x < newSize[0]; x++)
                for (int y = 0; y < newSize[1]; y++) {
                    double[] q = { corner[0] + x - b[0], corner[1] + y - b[1], corner[2] + z - b[2] };
                    int[] source = new int[3];
                    boolean inside = true;
                    for (int i = 0; i < 3; i++) {
                        double p = inverse[i][0] * q[0] + inverse[i][1] * q[1] + inverse[i][2] * q[2];
                        source[i] = (int) Math.round(p - position[i]);
                        inside &= source[i] >= 0 && source[i] < size[i];
                    }
                    if (inside)
                        moved[y + newSize[1] * (x + newSize[0] * z)] = pixels[source[1]][source[0]][source[2]];
                }

        return new Object[] {
                MWNumericArray.newInstance(new int[] { newSize[1], newSize[0], newSize[2] }, moved, MWClassID.UINT16),
                MWNumericArray.newInstance(new int[] { 1, 3 }, corner, MWClassID.DOUBLE) };
    }

    private static double[][] invert(double[][] m) {
        double[][] inverse = new double[3][3];
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                // cofactor of m[c][r]
                inverse[r][c] = m[(c + 1) % 3][(r + 1) % 3] * m[(c + 2) % 3][(r + 2) % 3]
                        - m[(c + 1) % 3][(r + 2) % 3] * m[(c + 2) % 3][(r + 1) % 3];
        double determinant = m[0][0] * inverse[0][0] + m[0][1] * inverse[1][0] + m[0][2] * inverse[2][0];
        for (double[] row : inverse)
            for (int c = 0; c < 3; c++)
                row[c] /= determinant;
        return inverse;
    }
}
