package com.nordemex.csrclassics;

/**
 * Holds an int handle, ptr, and forwards it with any arguments to the single static CSCaller
 * shared by all instances.
 */
public class CSFunction {
    private int ptr;

    static CSCaller caller = new CSCaller();

    public CSFunction(int function) {
        ptr = function;
    }

    public void Call() {
        caller.Call(ptr);
    }

    public void Call(Boolean arg1) {
        caller.Call(ptr, arg1);
    }

    public void Call(String arg1) {
        caller.Call(ptr, arg1);
    }

    public void Call(String arg1, String arg2) {
        caller.Call(ptr, arg1, arg2);
    }
}
