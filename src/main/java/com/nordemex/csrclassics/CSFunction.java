package com.nordemex.csrclassics;

import com.nordemex.cscaller.CSCaller;

/**
 * Holds an int handle, ptr, and forwards it as the message, with any arguments, to the single
 * static CSCaller shared by all instances.
 */
public class CSFunction {
    private int ptr;

    static CSCaller caller = new CSCaller();

    public CSFunction(int function) {
        ptr = function;
    }

    public void Call() {
        caller.Call(String.valueOf(ptr));
    }

    public void Call(Boolean arg1) {
        caller.Call(String.valueOf(ptr), new Object[] { arg1 });
    }

    public void Call(String arg1) {
        caller.Call(String.valueOf(ptr), new Object[] { arg1 });
    }

    public void Call(String arg1, String arg2) {
        caller.Call(String.valueOf(ptr), new Object[] { arg1, arg2 });
    }
}
