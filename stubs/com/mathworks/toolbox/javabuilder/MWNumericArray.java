// Stand-in for MATLAB Runtime's Java API (com.mathworks.toolbox.javabuilder), which cannot be had
// here: a MATLAB numeric array held as its column-major data (double[] for DOUBLE, short[] for
// UINT16) and its dimensions.
package com.mathworks.toolbox.javabuilder;

import java.lang.reflect.Array;

public class MWNumericArray {
    private final int[] dims;
    private final Object data;
    private final MWClassID classID;

    private MWNumericArray(int[] dims, Object data, MWClassID classID) {
        this.dims = dims.clone();
        this.data = data;
        this.classID = classID;
    }

    public static MWNumericArray newInstance(int[] dims, Object columnMajorData, MWClassID classID) {
        return new MWNumericArray(dims, columnMajorData, classID);
    }

    /** the elements in column-major order; UINT16 elements are read as unsigned */
    public double[] getDoubleData() {
        double[] values = new double[Array.getLength(data)];
        for (int i = 0; i < values.length; i++)
            values[i] = classID == MWClassID.UINT16 ? Short.toUnsignedInt(Array.getShort(data, i))
                    : Array.getDouble(data, i);
        return values;
    }

    /** a nested Java array indexed like the MATLAB array, [i1][i2]...[in] */
    public Object toArray() {
        Object nested = Array.newInstance(data.getClass().getComponentType(), dims);
        for (int i = 0; i < Array.getLength(data); i++) {
            Object row = nested;
            int rest = i;
            for (int d = 0; d < dims.length - 1; d++) {
                row = Array.get(row, rest % dims[d]);
                rest /= dims[d];
            }
            Array.set(row, rest, Array.get(data, i));
        }
        return nested;
    }
}
