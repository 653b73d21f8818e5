package cn.madeapps.android.library.movingdoctor.result.base;

/** The envelope of every answer: {"code": 0 ok / 40001 token expired / other error, "msg": text}. */
public class BaseResult {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
