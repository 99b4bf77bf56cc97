/*
 * Serializable data holder for one camera row, filled by Gson from the JSON keys of the same names
 * in the device list reply. location is shown by the list adapter, and serialno holds the device
 * serial.
 */
package com.teltavik.remotevideo;

import java.io.Serializable;

public class VideoSourceModel implements Serializable {
    private String licValues1;
    private String licValues2;
    private String licValues3;
    private String licValues4;
    private String licValues5;

    private String licValues6;


    private String licValues7;
    private String serialno;

    private String location;



    public String getLicValues6() {
        return licValues6;
    }

    public void setLicValues6(String licValues6) {
        this.licValues6 = licValues6;
    }

    public String getLicValues7() {
        return licValues7;
    }

    public void setLicValues7(String licValues7) {
        this.licValues7 = licValues7;
    }

    public String getSerialno() {
        return serialno;
    }

    public void setSerialno(String serialno) {
        this.serialno = serialno;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLicValues1() {
        return licValues1;
    }

    public void setLicValues1(String licValues1) {
        this.licValues1 = licValues1;
    }

    public String getLicValues2() {
        return licValues2;
    }

    public void setLicValues2(String licValues2) {
        this.licValues2 = licValues2;
    }

    public String getLicValues3() {
        return licValues3;
    }

    public void setLicValues3(String licValues3) {
        this.licValues3 = licValues3;
    }

    public String getLicValues4() {
        return licValues4;
    }

    public void setLicValues4(String licValues4) {
        this.licValues4 = licValues4;
    }

    public String getLicValues5() {
        return licValues5;
    }

    public void setLicValues5(String licValues5) {
        this.licValues5 = licValues5;
    }
}
