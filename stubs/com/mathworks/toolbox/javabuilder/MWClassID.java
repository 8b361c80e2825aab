// Stand-in for MATLAB Runtime's Java API (com.mathworks.toolbox.javabuilder), which cannot be had
// here: the element classes that zenratro's MATLAB arrays use.
package com.mathworks.toolbox.javabuilder;

public enum MWClassID {
    DOUBLE, UINT16
}
