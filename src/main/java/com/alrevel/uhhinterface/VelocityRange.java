/*
 * Lists the velocity range choices, each printing through toString as its label, such as "0 -
 * 1500".
 */
package com.alrevel.uhhinterface;

public enum VelocityRange {
    AUTO("Auto"),
    LOW("0 - 500"),
    MID_LOW("0 - 1500"),
    MID_HIGH("0 - 3000"),
    HIGHT("0 - 6000");
    
    private String _id;
    VelocityRange(String id){
        this._id = id;
    }
    
    @Override
    public String toString(){
        return this._id;
    }
}
