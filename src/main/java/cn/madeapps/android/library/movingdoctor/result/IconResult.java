/*
 * Typed answer whose data is a small nested holder carrying only the coin balance.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

/** {"code", "msg", "data": {"hcoin"}}: the coin balance. */
public class IconResult extends BaseResult {
    private Icon data;

    public Icon getData() {
        return data;
    }

    public static class Icon {
        /**
         * A String here, although MyDoctorIcon keeps hcoin as an int; it must be parsed before any
         * arithmetic.
         */
        private String hcoin;

        public String getHcoin() {
            return hcoin;
        }
    }
}
