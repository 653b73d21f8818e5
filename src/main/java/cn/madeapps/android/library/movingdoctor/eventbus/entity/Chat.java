package cn.madeapps.android.library.movingdoctor.eventbus.entity;

/** EventBus event: a chat message has arrived. */
public class Chat {
}
