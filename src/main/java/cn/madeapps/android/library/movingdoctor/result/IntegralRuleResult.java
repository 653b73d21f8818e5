/*
 * Typed answer whose data is a nested holder carrying one contents string.
 */
package cn.madeapps.android.library.movingdoctor.result;

import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

/** {"code", "msg", "data": {"contents"}}: the coin rules (HTML). */
public class IntegralRuleResult extends BaseResult {
    private IntegralRule data;

    public IntegralRule getData() {
        return data;
    }

    /**
     * Same shape as the nested class of IntroduceResult, with a single contents string.
     */
    public static class IntegralRule {
        private String contents;

        public String getContents() {
            return contents;
        }
    }
}
