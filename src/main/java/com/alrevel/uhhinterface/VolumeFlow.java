/*
 * Abstract sensor that keeps duct geometry and k-factor settings in the inherited _params map
 * under string keys and derives the duct's cross-section area from them. The constructor seeds
 * every key, setters overwrite single entries, and getters cast entries back, so each key must
 * hold the type its getter expects. calculateArea picks the UHHArea formula that matches the
 * stored duct type.
 */
package com.alrevel.uhhinterface;

import com.alrevel.UHHArea;
import com.alrevel.UHHDuctType;
import com.alrevel.UHHUnits;

import java.io.Serializable;

public abstract class VolumeFlow extends Sensor implements Serializable{
    
    private static final long serialVersionUID = 1L;

    public static final String KFACTOR_MODE = "kFactorMode";
    public static final String KFACTOR = "kFactor";
    public static final String DUCT_TYPE = "ductType";
    public static final String LENGTH_UNITS = "lengthUnits";
    public static final String DIAMETER = "diameter";
    public static final String DIMENSION_X = "dimensionX";
    public static final String DIMENSION_Y = "dimensionY";
    public static final String CORRECTION = "correction";
    
    /**
     * Defaults give a rectangle in inches with every size, the k-factor and the correction at 1;
     * the f suffix makes each default box to Float, which the getters cast back to.
     */
    public VolumeFlow(Probe daddy, String netName) {
        super(daddy, netName);
        _params.put(KFACTOR_MODE, KFactor.MANUAL);
        _params.put(KFACTOR, 1f);
        _params.put(DUCT_TYPE, UHHDuctType.RECTANGLE);
        _params.put(LENGTH_UNITS, UHHUnits.INCHES);
        _params.put(DIAMETER, 1f);
        _params.put(DIMENSION_X, 1f);
        _params.put(DIMENSION_Y, 1f);
        _params.put(CORRECTION, 1f);
    }
    
    public Float getArea(){
        return this.calculateArea();
    }
    
    public void setDuctType(UHHDuctType ductType) {
        _params.put(DUCT_TYPE, ductType);
    }

    public void setDiameter(float diameter) {
        _params.put(DIAMETER, diameter);
        this.recalculateRawMaxMinValues();
    }

    /**
     * Height goes under DIMENSION_X and width under DIMENSION_Y, the order calculateArea passes to
     * the oval and rectangle formulas.
     */
    public void setHeight(float height) {
        _params.put(DIMENSION_X, height);
        this.recalculateRawMaxMinValues();
    }

    public void setWidth(float width) {
        _params.put(DIMENSION_Y, width);
        this.recalculateRawMaxMinValues();
    }

    public void setLengthUnits(UHHUnits lengthUnits) {
        _params.put(LENGTH_UNITS, lengthUnits);
    }

    protected float getDimensionX(){
        // Unboxes the stored Float, so a missing entry throws NullPointerException.
        return (Float)_params.get(DIMENSION_X);
    }
    
    protected float getDimensionY(){
        return (Float)_params.get(DIMENSION_Y);
    }
    
    public UHHDuctType getDuctType(){
        UHHDuctType val = (UHHDuctType)_params.get(DUCT_TYPE);
        return val;
    }
    
    public float getDiameter() {
       return (Float)_params.get(DIAMETER);
    }

    public float getHeight() {
        return (Float)_params.get(DIMENSION_X);
    }

    public float getWidth() {
        return (Float)_params.get(DIMENSION_Y);
    }

    public UHHUnits getLengthUnits() {
        return (UHHUnits) _params.get(LENGTH_UNITS);
    }

    /**
     * A null duct type throws NullPointerException at the switch, and a type not listed leaves the
     * area at 0. recalculateRawMaxMinValues runs after every computation, so each getArea call
     * triggers it as well.
     */
    protected Float calculateArea(){
        Float area = 0f;
        switch(this.getDuctType()){
            case CIRCLE:
                area = UHHArea.calcAreaCircle(this.getDiameter());
                break;
            case OVAL:
                area = UHHArea.calcAreaOval(this.getDimensionX(), this.getDimensionY());
                break;
            case RECTANGLE:
                area = UHHArea.calcAreaRectangle(this.getDimensionX(), this.getDimensionY());
                break;
        }
        this.recalculateRawMaxMinValues();
        return area;
    }
}
