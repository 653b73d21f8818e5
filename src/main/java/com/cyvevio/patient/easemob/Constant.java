/*
 * Shared string keys: two reserved list-entry usernames and the message attribute that flags a
 * voice call.
 */
package com.cyvevio.patient.easemob;

public class Constant {
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    public static final String GROUP_USERNAME = "item_groups";
    
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
}
