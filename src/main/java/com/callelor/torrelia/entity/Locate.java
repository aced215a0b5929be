/*
 * Holds three string lists, locate_1 through locate_3, each reachable through a getter and setter
 * that pass the list reference straight through. toString prints all three lists.
 */
package com.callelor.torrelia.entity;

import java.util.List;

public class Locate {
    private List<String> locate_1;
    private List<String> locate_2;
    private List<String> locate_3;

    public List<String> getLocate_1() {
        return locate_1;
    }

    public void setLocate_1(List<String> locate_1) {
        this.locate_1 = locate_1;
    }

    public List<String> getLocate_2() {
        return locate_2;
    }

    public void setLocate_2(List<String> locate_2) {
        this.locate_2 = locate_2;
    }

    public List<String> getLocate_3() {
        return locate_3;
    }

    public void setLocate_3(List<String> locate_3) {
        this.locate_3 = locate_3;
    }

    @Override
    public String toString() {
        // String concatenation prints an unset list as the text null.
        return "Locate{" +
                "locate_1=" + locate_1 +
                ", locate_2=" + locate_2 +
                ", locate_3=" + locate_3 +
                '}';
    }

}
