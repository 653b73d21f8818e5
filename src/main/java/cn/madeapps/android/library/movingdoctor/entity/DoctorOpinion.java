package cn.madeapps.android.library.movingdoctor.entity;

/** EventBus event: the doctor reminders / notices changed, refresh. */
public class DoctorOpinion {
}
