// Stand-in for MATLAB Runtime's Java API (com.mathworks.toolbox.javabuilder), which cannot be had
// here: the error that a MATLAB call or array conversion raises.
package com.mathworks.toolbox.javabuilder;

public class MWException extends Exception {

    public MWException(String message) {
        super(message);
    }
}
