package cn.madeapps.android.library.movingdoctor.entity;

/** An appointment time (only the type is used). */
public class OrderTime {
}
