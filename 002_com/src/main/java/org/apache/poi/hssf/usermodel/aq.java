package org.apache.poi.hssf.usermodel;

public class aq {

    /** The default instance. */
    public static final aq fBO = new aq();

    private String _name = "";

    private int fBP = 0;

    private int fBQ = 0;

    private int fBR = 0;

    private int fBS = 0;

    private boolean fBT = false;


    /**
     * Creates an instance.
     */
    public aq() {

    }


    /**
     * Sets the name; null is stored as an empty string.
     */
    public void setName(String name) {

        if (name == null) {
            this._name = "";
        } else {
            this._name = name;
        }
    }
}
