/*
 * Wraps one nested count object. That object holds integer tallies under Total, Assign, Rush and
 * Random, and the field names match the keys in the sample JSON.
 */
package com.callelor.torrelia.entity;

public class RejectCount {

    /**
     * count : {"Total":384,"Assign":168,"Rush":127,"Random":89}
     */

    private Count count;

    public Count getCount() {
        return count;
    }

    public void setCount(Count count) {
        this.count = count;
    }

    /**
     * The fields are capitalized like the sample keys, so renaming a field changes which key a
     * name-based mapper matches it to.
     */
    public static class Count {
        /**
         * Total : 384
         * Assign : 168
         * Rush : 127
         * Random : 89
         */

        private int Total;
        private int Assign;
        private int Rush;
        private int Random;

        public int getTotal() {
            return Total;
        }

        public void setTotal(int total) {
            Total = total;
        }

        public int getAssign() {
            return Assign;
        }

        public void setAssign(int assign) {
            Assign = assign;
        }

        public int getRush() {
            return Rush;
        }

        public void setRush(int rush) {
            Rush = rush;
        }

        public int getRandom() {
            return Random;
        }

        public void setRandom(int random) {
            Random = random;
        }
    }
}
