package cn.madeapps.android.library.movingdoctor.entity;

import cn.madeapps.android.library.movingdoctor.result.base.BaseResult;

/** {"code", "msg", "data": {"contents"}}: the introduction of the app (HTML). */
public class IntroduceResult extends BaseResult {
    private Introduce data;

    public Introduce getData() {
        return data;
    }

    public static class Introduce {
        private String contents;

        public String getContents() {
            return contents;
        }
    }
}
